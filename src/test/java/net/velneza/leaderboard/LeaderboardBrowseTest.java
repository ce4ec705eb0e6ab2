/*
 * Opens the player's profile from the side menu, goes into the Expertises tab and its General row,
 * and follows the top-10 ranking through to the full LeaderboardScreen. It seeds the progression
 * and general-leaderboard responses first, so every panel has known values to look for.
 */
package net.velneza.leaderboard;

import static org.junit.jupiter.api.Assertions.assertTrue;

import net.velneza.Play;
import org.junit.jupiter.api.Test;

class LeaderboardBrowseTest {
    static {
        Play.joinServer("alpha.example");
    }

    /** Profile, Expertises, General: the top ranking from the backend, then its full leaderboard screen. */
    @Test
    void profileExpertiseOpensTheFullLeaderboard() throws InterruptedException {
        // The 340 XP seeded here is what screenUntil waits for below, so it confirms the profile
        // has loaded from the backend.
        Play.put("/api/progression/f3d28cb072253cb1baeb2dadd2be89ae", "{\"global\":{\"level\":12,\"xp_current\":340,\"xp_required\":600}}");
        Play.put("/api/leaderboards/general", "[{\"rank\":1,\"username\":\"Ondine\",\"score\":900},{\"rank\":2,\"username\":\"Pierre\",\"score\":340}]");
        // Lets the client settle for 120 ticks, then steps through and closes the screens shown
        // after joining, so the side-menu key reaches the world.
        Play.type(":tick 120", ":click 22 231", ":click Next ➔", ":tick 2", ":esc");
        Play.type(":key open_side_menu", ":tick 1", ":click Profile");
        Play.screenUntil("XP: 340");
        Thread.sleep(400); // the panel's opening slide ends before it is clicked
        Play.type(":screen");
        // the Expertises tab, its General row, then down to the ranking's button
        Play.type(":click 90 25", ":click 100 60", ":scroll 100 150 -10");
        String profile = Play.screenUntil("[text] Pierre");
        assertTrue(profile.contains("🏆 TOP 10 RANKING") && profile.contains("[text] Ondine"), profile);
        // Repeated :screen calls give the scrolled list time to settle before the button at
        // 100,165 is clicked.
        String board = Play.type(":screen", ":screen", ":screen", ":click 100 165", ":screen");
        assertTrue(board.contains("[screen] net.velneza.leaderboard.LeaderboardScreen") && board.contains("[text] §fPierre"), board);
    }
}
