/*
 * Runs minigame admin commands against a backend whose check-session stub grants global and
 * Pokévent admin rights. @BeforeAll waits until the client has fetched that answer, so every test
 * acts as an admin. Each test issues a chat command through Play.said or Play.type and checks both
 * the chat reply and the logged request, including the signature field that signed actions carry.
 * The class does not join the game's server, so the Pokévent socket stays closed here.
 */
package net.velneza.pokevent;

import static org.junit.jupiter.api.Assertions.assertTrue;

import net.velneza.Play;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The staff tools of Pokévent, PokéAdventure and PokeKart, for a player the backend knows as a global and Pokévent admin. */
class MinigameAdminJobsTest {
    @BeforeAll
    static void asAnAdmin() {
        Play.put("/api/pokevent/admin/check-session/f3d28cb072253cb1baeb2dadd2be89ae",
                "{\"loggedIn\":true,\"permissions\":{\"globalAdmin\":true,\"pokeventAdmin\":true}}");
        Play.game();
        // Waits for the logged 200 answer, so the admin rights are in place before any test runs.
        Play.waitFor(() -> Play.requested("GET /api/pokevent/admin/check-session/f3d28cb072253cb1baeb2dadd2be89ae -> 200"));
        Play.type(":tick 2");
    }

    /** A global ban goes to the backend signed, with the player's name, and the admin is told it was done. */
    @Test
    void globalBanIsSignedAndSent() {
        String said = Play.said("/velneza admin ban Griefer", "Action administrative exécutée avec succès");
        assertTrue(said.contains("§2Action administrative exécutée avec succès !"), said);
        // The log line must be the 200 answer and carry the sender's uuid, a signature field and
        // the target's name.
        assertTrue(Play.backend().log().stream().anyMatch(l -> l.startsWith("HTTP POST /api/pokevent/admin/global-ban -> 200")
                && l.contains("\"uuid\":\"f3d28cb072253cb1baeb2dadd2be89ae\",\"signature\":\"") && l.contains("\"targetUsername\":\"Griefer\"")));
    }

    /** A permit of a known type is granted on the backend; an unknown type is refused before any request. */
    @Test
    void permitsAreGrantedOnlyForKnownTypes() {
        String refused = Play.type("/velneza admin permit grant Steve GOLD");
        // GOLD is not a known permit type, so the refusal comes before any request.
        assertTrue(refused.contains("Type de permis invalide"), refused);
        String granted = Play.said("/velneza admin permit grant Steve ARENA-UNLIMITED", "Le permis a été accordé");
        assertTrue(granted.contains("§aLe permis a été accordé."), granted);
        assertTrue(Play.backend().log().stream().anyMatch(l -> l.startsWith("HTTP POST /api/pokevent/admin/permit/grant")
                && l.contains("Steve") && l.contains("ARENA-UNLIMITED")));
        // No logged line mentions GOLD at all, which proves no request was sent for it.
        assertTrue(!Play.requested("GOLD"));
    }

    /** The Pokévent socket switch reports the socket's state (no socket opens outside the game's server). */
    @Test
    void pokeventSocketStatus() {
        String said = Play.type("/velneza admin pokevent ws status");
        // Outside the game's server the socket reports disconnected while Pokévent itself stays
        // active.
        assertTrue(said.contains("§7WebSocket : §cdéconnecté §7| Pokévent : §aactif"), said);
    }

    /** PokéAdventure's group-play rollout stage is read from the backend. */
    @Test
    void pokeAdventureRolloutStatus() {
        Play.put("/api/poke-adventure/groups/rollout", "{\"stage\":\"beta\"}");
        String said = Play.said("/velneza admin pokeadventure rollout status", "stage: §fbeta");
        assertTrue(said.contains("§6Group play · stage: §fbeta"), said);
    }

    /** PokeKart: an admin force-starts a quick cup on the backend. */
    @Test
    void pokeKartForceStart() {
        Play.put("/api/pokekart/admin/force-form", "{\"success\":true,\"player_count\":3}");
        // The stub's player_count 3 must appear in the reply, along with the quick mode from the
        // command.
        String said = Play.said("/velneza admin parcours pokekart start quick", "force-started");
        assertTrue(said.contains("§a[PokeKart] quick Cup force-started with §f3 §aplayer(s). Map roll started."), said);
        assertTrue(Play.requested("POST /api/pokekart/admin/force-form"));
    }

    /** /pokevent admin start sends the signed start action. */
    @Test
    void pokeventAdminActionIsSigned() {
        String said = Play.said("/pokevent admin start", "exécutée");
        assertTrue(said.contains("§aAction §estart §aexécutée."), said);
        assertTrue(Play.backend().log().stream().anyMatch(l -> l.startsWith("HTTP POST /api/pokevent/admin/start -> 200")
                && l.contains("\"signature\":\"")));
    }

    /** The PokéAdventure admin screen lists the backend's maps, one without a zone too; the PokeKart admin screen lists its circuits. */
    @Test
    void adminScreensListTheBackendsMaps() {
        // The second map has zone_id null and no size, and the list must still show it.
        Play.put("/api/poke-adventure/maps", "{\"success\":true,\"maps\":[{\"id\":\"route_1\",\"name_fr\":\"Route Une\",\"width\":20,\"height\":15},"
                + "{\"id\":\"route_2\",\"name_fr\":\"Route Deux\",\"zone_id\":null}]}");
        Play.type("/velneza admin pokeadventure menu");
        String shown = Play.screenUntil("Route Une");
        assertTrue(shown.contains("[screen] net.velneza.pokeadventure.PokeAdventureAdminScreen") && shown.contains("Route Une")
                && shown.contains("Route Deux"), shown);
        // Two presses of Escape leave no screen open before the PokeKart admin command.
        Play.type(":esc", ":esc");
        Play.put("/api/pokekart/admin/maps", "{\"maps\":[{\"name\":\"volcano\",\"display_name\":\"Volcano Ring\"}]}");
        Play.type("/velneza admin parcours pokekart");
        shown = Play.screenUntil("Volcano");
        assertTrue(shown.contains("[screen] net.velneza.pokekart.AdminPokeKartListScreen") && shown.contains("Volcano"), shown);
        Play.type(":esc");
    }
}
