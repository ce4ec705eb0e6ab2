/*
 * Walks a player's first steps into PokéAdventure in a fixed order: refused access, then a first
 * entry with the TV intro and the naming, then the co-op invitations screen. Each test changes the
 * access, groups and status stubs that the next one builds on, so the @Order values must stay in
 * this sequence. Every request needs the signed-in session that the @BeforeAll waits for.
 */
package net.velneza.pokeadventure;

import static org.junit.jupiter.api.Assertions.assertTrue;

import net.minecraft.class_310;
import net.minecraft.class_437;
import net.velneza.Play;
import net.velneza.client.session.SessionManager;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class PokeAdventureJobsTest {
    /** The adventure's requests belong to the signed-in session: the player waits until the join's session sync is answered. */
    @BeforeAll
    static void signedIn() {
        Play.game();
        Play.waitFor(() -> SessionManager.getAuthenticatedPlayerUuid() != null);
    }

    /** Without access the laboratory stays shut and the player is told why. */
    @Test
    @Order(1)
    void closedAccessIsRefused() {
        // can_play false: the command may only report the error and must leave no screen open.
        Play.put("/api/poke-adventure/access", "{\"can_play\":false}");
        Play.type("/velneza poke-adventure");
        String said = Play.tickUntil("[error]");
        assertTrue(said.contains("[error] PokéAdventure is closed or you are not on its beta whitelist."), said);
        assertTrue(Play.type(":screen").contains("[screen] none"));
    }

    /** A new trainer opening PokéAdventure lands in the lab, watches the TV intro and names themselves on the backend. */
    @Test
    @Order(2)
    void firstEntryNamesTheTrainer() {
        Play.put("/api/poke-adventure/access", "{\"can_play\":true}");
        Play.put("/api/poke-adventure/groups", "{\"group\":null}");
        // tutorial_completed 0 and no Pokémon send the entry to the TV intro.
        Play.put("/api/poke-adventure/status", "{\"player\":{\"username\":\"Trainer\",\"tutorial_completed\":0},\"pokemons\":[]}");
        Play.type("/velneza poke-adventure");
        Play.screenUntil("PokeAdventureTvIntroScreen");
        class_437 tv = class_310.method_1551().field_1755;
        // Centre of the intro screen; the confirming click is made 65 units below it, so that
        // offset follows the intro's layout.
        int x = tv.field_22789 / 2;
        int y = tv.field_22790 / 2;
        // the screen turns on, then each click completes a line or moves to the next one
        Play.type(":tick 50", ":click 5 5", ":click 5 5", ":click 5 5", ":click 5 5", ":click 5 5", ":click Votre Nom", ":type Sacha");
        Play.type(":click " + x + " " + (y + 65), ":click 5 5", ":click 5 5");
        // Waits for the request first, then checks its logged answer, and prints the whole backend
        // log if the check fails.
        Play.waitFor(() -> Play.requested("POST /api/poke-adventure/set-username"));
        assertTrue(Play.requested("POST /api/poke-adventure/set-username -> 200 {\"uuid\":\"f3d28cb0-7225-3cb1-baeb-2dadd2be89ae\",\"username\":\"Sacha\"}"),
                String.join("\n", Play.backend().log()));
    }

    /** /velneza poke-adventure invitations opens the co-op screen with the backend's groups. */
    @Test
    @Order(3)
    void invitationsOpenTheCoopScreen() {
        // Two escapes close what the intro left open before the invitations command is typed.
        Play.type(":esc", ":esc", "/velneza poke-adventure invitations");
        String shown = Play.screenUntil("PokeAdventureMultiplayerScreen");
        assertTrue(shown.contains("[screen] net.velneza.pokeadventure.PokeAdventureMultiplayerScreen")
                && shown.contains("[text] CO-OP — host save"), shown);
        assertTrue(Play.requested("GET /api/poke-adventure/groups"));
    }
}
