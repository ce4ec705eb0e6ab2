/*
 * Tests the arena card reached from the player's profile. The class joins a server address, seeds
 * a progression record on the backend and walks the game's screens to the first badge's card. Each
 * test then clicks one of the card's buttons and checks both the message printed and the request
 * the backend logged.
 */
package net.velneza.arena;

import static org.junit.jupiter.api.Assertions.assertTrue;

import net.velneza.Play;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class GymProfileCardTest {
    static {
        // A static initializer runs when the class is loaded, before @BeforeAll starts the game,
        // so the address is set when game() reads it.
        Play.joinServer("alpha.example");
    }

    @BeforeAll
    static void openTheGymCard() throws InterruptedException {
        Play.put("/api/progression/f3d28cb072253cb1baeb2dadd2be89ae", "{\"global\":{\"level\":12,\"xp_current\":340,\"xp_required\":600},"
                + "\"official_arenas\":[{\"arena_id\":\"gym1\",\"display_name\":\"Arène Feu\",\"badge_value\":1,\"status\":\"online\","
                + "\"master_name\":\"Pierre\",\"current_schedule\":\"Lundi\",\"description\":\"Feu\",\"rules\":\"Aucune\",\"warp_structure\":\"feu\"}],"
                + "\"won_arenas\":[{\"arena_id\":\"gym1\",\"display_name\":\"Arène Feu\",\"badge_value\":1}]}");
        Play.type(":tick 120", ":click 22 231", ":click Next ➔", ":tick 2", ":esc");
        Play.type(":key open_side_menu", ":tick 1", ":click Profile");
        String shown = "";
        // Polls up to 100 times, 50 ms apart, until the profile shows the seeded xp_current of
        // 340.
        for (int i = 0; i < 100 && !shown.contains("XP: 340"); i++) {
            Thread.sleep(50);
            shown = Play.type(":tick 1", ":screen");
        }
        Thread.sleep(400); // the panel's opening slide ends before it is clicked
        // the Badges tab, the first badge's card, then down to its buttons
        Play.type(":screen", ":click 200 25", ":click 45 75", ":scroll 100 150 -20", ":screen", ":screen", ":screen", ":screen");
    }

    /** The card's Send Request asks the gym's master for a duel; a refused request is told as such. */
    @Test
    void sendParticipationRequest() {
        // Nothing is stored yet at this arena's requests path, so the first click is refused;
        // after the PUT the same click succeeds.
        String refused = Play.type(":click 90 224") + Play.tickUntil("Failed to send request");
        assertTrue(refused.contains("Failed to send request"), refused);
        Play.put("/api/arenas/gym1/requests", "{\"success\":true}");
        String sent = Play.type(":click 90 224") + Play.tickUntil("Request sent successfully");
        assertTrue(sent.contains("Request sent successfully"), sent);
        // The exact log line checks the method, the path, the status and the player name Tester
        // sent in the body.
        assertTrue(Play.backend().log().contains("HTTP POST /api/arenas/gym1/requests -> 200 {\"player_name\":\"Tester\"}"));
    }

    /** Rate opens the stars; four stars are sent and the profile comes back. */
    @Test
    void rateTheGym() {
        assertTrue(Play.type(":click 200 224", ":screen").contains("[screen] net.velneza.arena.gui.ArenaRateScreen"));
        // The first click picks the stars and the second submits them; the logged body checked
        // below must carry 4.0.
        String rated = Play.type(":click 240 100", ":click 160 170") + Play.tickUntil("Rating submitted");
        assertTrue(rated.contains("Rating submitted! Thank you"), rated);
        assertTrue(Play.backend().log().contains("HTTP POST /api/arenas/gym1/rating -> 200 {\"rating\":4.0}"));
        // After the rating is submitted, the open screen is the profile again.
        assertTrue(Play.type(":screen").contains("[screen] net.velneza.client.gui.LeagueProfileScreen"));
    }
}
