/*
 * Plays the tournament features against seeded event routes, from a player's side and from an
 * event maker's side. seed grants eventMaker and pokeventAdmin to ME and gives ME an active
 * tournament ev1, with match m7 against Ondine. That active tournament supplies ev1 to the alert,
 * bracket, generate and override requests, so tests that need the event id open /velneza
 * tournament first. ONDINE's id is the same in the seeded match, the spawned player and the
 * assertions, which lets the Pokédex scan and the winner override be checked by uuid.
 */
package net.velneza.tournament;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.util.UUID;
import net.velneza.Play;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class TournamentJobsTest {
    static {
        Play.joinServer("alpha.example");
    }

    private static final String ME = "f3d28cb072253cb1baeb2dadd2be89ae";
    /**
     * nameUUIDFromBytes gives a type 3, MD5-based id, so the same name always yields the same
     * UUID.
     */
    private static final UUID ONDINE = UUID.nameUUIDFromBytes("OfflinePlayer:Ondine".getBytes(StandardCharsets.UTF_8)); // her id offline

    @BeforeAll
    static void seed() {
        Play.put("/api/pokevent/admin/check-session/" + ME, "{\"loggedIn\":true,\"permissions\":{\"eventMaker\":true,\"pokeventAdmin\":true}}");
        // current_round is a string here, and the screen shows it as Round : 2.
        Play.put("/api/events/player-active-tournament/" + ME, "{\"active\":true,\"event_id\":\"ev1\",\"event_title\":\"Coupe Hiver\","
                + "\"status\":\"running\",\"current_round\":\"2\",\"my_match\":{\"id\":\"m7\",\"opponent_name\":\"Ondine\",\"opponent_uuid\":\"" + ONDINE + "\",\"status\":\"pending\"}}");
        Play.put("/api/events/ev1/tournament/alerts", "{\"now\":5,\"alerts\":[{\"id\":1,\"kind\":\"disputed\","
                + "\"payload\":{\"p1\":\"Ondine\",\"p2\":\"Pierre\"}}]}");
        // Match m1 pairs Ondine and Pierre, and the winner command checks its argument against
        // these two names.
        Play.put("/api/events/ev1/tournament", "{\"bracket_type\":\"single\",\"status\":\"running\",\"current_round\":1,"
                + "\"matches\":[{\"id\":\"m1\",\"player1_name\":\"Ondine\",\"player1_uuid\":\"" + ONDINE + "\",\"player2_name\":\"Pierre\","
                + "\"player2_uuid\":\"u-pierre\",\"round\":1,\"status\":\"pending\"}]}");
        // reset_downstream 1 is what the chat reports as one dependent match set back to waiting.
        Play.put("/api/events/ev1/tournament/match/m1/override", "{\"match\":{\"winner_name\":\"Ondine\"},\"reset_downstream\":1}");
        Play.put("/api/teams/my", "{\"team\":{\"name\":\"Les Flammes\",\"members\":[{\"player_name\":\"Tester\",\"role\":\"leader\"}]}}");
    }

    /** /velneza tournament shows my event, round, opponent and match status. */
    @Test
    void myTournamentShowsMyMatch() {
        Play.type("/velneza tournament");
        String shown = Play.screenUntil("Ondine");
        assertTrue(shown.contains("LeagueTournamentScreen") && shown.contains("[text] §bÉvénement : §fCoupe Hiver")
                && shown.contains("[text] §bRound : §f2"), shown);
        Play.type(":esc");
    }

    /** Once my tournament is known, its alerts reach the chat. */
    @Test
    void tournamentAlertsReachTheChat() {
        Play.type("/velneza tournament");
        // The disputed alert's payload fields p1 and p2 become the Ondine vs Pierre line.
        String alerts = Play.tickUntil("Pierre");
        assertTrue(alerts.contains("Disputed match") && alerts.contains("§fOndine §7vs §fPierre"), alerts);
        Play.type(":esc");
    }

    /** Team commands print my team and send a new team's name to the backend. */
    @Test
    void teamInfoAndCreate() {
        // Typed output and later ticks are joined, since the reply can land in either.
        String info = Play.type("/velneza tournament team info") + Play.tickUntil("Tester §6(");
        assertTrue(info.contains("[chat]   §7• §fTester §6(leader)"), info);
        String created = Play.type("/velneza tournament team create Les Braises") + Play.tickUntil("Team created");
        assertTrue(created.contains("Team created: §fLes Braises"), created);
        // The backend log shows the new team's name as the POST body.
        assertTrue(Play.backend().log().contains("HTTP POST /api/teams/create -> 200 {\"name\":\"Les Braises\"}"));
    }

    /** An event maker opens the management panel, generates the bracket, mutes event microphones and kicks a player. */
    @Test
    void eventMakerRunsTheTournament() {
        // Waits up to 100 ticks, each followed by 50 ms, until the permission check has granted
        // eventMaker. An interrupt ends the sleep and restores the thread's interrupted flag.
        for (int i = 0; i < 100 && !net.velneza.client.permissions.ClientAdminPermissions.canEventMaker(); i++) {
            Play.type(":tick 1");
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        Play.type("/velneza admin tournament");
        String panel = Play.screenUntil("PANEL DE GESTION");
        assertTrue(panel.contains("[widget] LeagueButton \"Lancer Tournoi\""), panel);
        Play.type(":esc", "/velneza admin tournament generate");
        Play.tickUntil("Bracket généré");

        // ev1 in the generate path comes from the player's active tournament, not from the
        // command.
        assertTrue(Play.backend().log().stream().anyMatch(l -> l.startsWith("HTTP POST /api/events/ev1/tournament/generate")));
        Play.type("/velneza admin tournament bracket");
        String bracket = Play.screenUntil("Pierre");
        assertTrue(bracket.contains("EventBracketScreen") && bracket.contains("Ondine"), bracket);
        Play.type(":esc");
        String muted = Play.type("/velneza admin event mute-vocal on ev1") + Play.tickUntil("microphones muted");
        assertTrue(muted.contains("Event microphones muted — ev1"), muted);
        // Seeded just before the kick, because only this step uses the route.
        Play.put("/api/events/admin/kick", "{\"player_name\":\"Pierre\"}");
        String kicked = Play.type("/velneza admin event kick Pierre") + Play.tickUntil("removed from the event");
        assertTrue(kicked.contains("Participant removed from the event: §fPierre"), kicked);
    }

    /** Holding a Pokédex on my opponent, three blocks ahead, for a second and a half challenges her to our match's battle. */
    @Test
    void pokedexScanChallengesMyOpponent() {
        Play.type("/velneza tournament");
        Play.screenUntil("Ondine"); // my tournament and its match, read from the backend
        Play.type(":esc");
        // Ondine stands at 0 0 3, in line with the player's look. Holding use keeps the scan
        // running until the force battle payload goes out.
        Play.type(":give cobblemon:pokedex_red", ":player Ondine 0 0 3", ":look 0 0", ":hold key.mouse.right");
        String sent = Play.tickUntil("c2s_force_battle");
        Play.type(":release key.mouse.right", ":clear");
        // The payload targets ONDINE, the opponent_uuid of my match, which is also the spawned
        // player's id.
        assertTrue(sent.contains("[to server] payload academy:c2s_force_battle target=" + ONDINE), sent);
    }

    /** An event maker names a match's winner; a player outside the match is refused before any request. */
    @Test
    void eventMakerSetsAMatchWinner() {
        // Same wait as above, without the sleep between ticks.
        for (int i = 0; i < 100 && !net.velneza.client.permissions.ClientAdminPermissions.canEventMaker(); i++) {
            Play.type(":tick 1");
        }
        Play.type("/velneza tournament");
        Play.screenUntil("Ondine"); // my tournament, read from the backend, names the event
        Play.type(":esc");
        String outsider = Play.type("/velneza admin tournament match winner m1 Sacha") + Play.tickUntil("ne fait pas partie");
        // Sacha is in neither player slot of m1, so the reply lists the two names it expects.
        assertTrue(outsider.contains("Ce participant ou cette équipe ne fait pas partie du match. Attendus : §fOndine §7ou §fPierre"), outsider);
        String set = Play.type("/velneza admin tournament match winner m1 Ondine") + Play.tickUntil("Vainqueur admin");
        assertTrue(set.contains("Vainqueur admin définitif : §fOndine") && set.contains("1 match(s) dépendant(s) remis en attente"), set);
        String sent = Play.requestUntil("POST /api/events/ev1/tournament/match/m1/override");
        // action correct and winner_uuid ONDINE come from the command and from the bracket's
        // player1_uuid.
        assertTrue(sent.contains("\"action\":\"correct\"") && sent.contains("\"winner_uuid\":\"" + ONDINE + "\""), sent);
    }
}
