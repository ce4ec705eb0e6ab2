/*
 * Drives the client through a werewolf game that Tester is already in when he joins, using answers
 * stubbed on the backend with Play.put. The @BeforeAll step stubs the config, his stats, the game
 * he is in and that game's page, then ticks so the client can pick the game up. The launcher test
 * opens /werewolf, reads the statistics screen and warps with Join. The in-game test lists the
 * players, chats, toggles the HUD and leaves the game. Both tests depend on the game state set up
 * in @BeforeAll.
 */
package net.velneza.loupgarou;

import static org.junit.jupiter.api.Assertions.assertTrue;

import net.minecraft.class_310;
import net.minecraft.class_437;
import net.velneza.Play;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class LoupGarouJobsTest {
    static {
        // A static initializer runs when the class loads, so the client is on the server before
        // @BeforeAll stubs anything.
        Play.joinServer("alpha.example");
    }

    private static final String TESTER = "f3d28cb0-7225-3cb1-baeb-2dadd2be89ae";

    /** The backend has Tester in a game under way, as the join-time resync finds it. */
    @BeforeAll
    static void joinedDuringAGame() {
        Play.put("/api/loupgarou/config", "{\"success\":true}");
        Play.put("/api/loupgarou/stats/" + TESTER, "{\"success\":true,\"stats\":{\"games_played\":7,\"wins\":3}}");
        Play.put("/api/loupgarou/player-game/" + TESTER, "{\"success\":true,\"gameId\":\"g1\"}");
        Play.put("/api/loupgarou/game/g1", "{\"success\":true,\"game\":{\"id\":\"g1\",\"status\":\"playing\",\"phase\":\"day\","
                + "\"sub_phase\":\"discussion\",\"day_count\":1,\"players\":[{\"player_uuid\":\"" + TESTER + "\",\"player_username\":\"Tester\","
                + "\"is_alive\":true},{\"player_uuid\":\"u2\",\"player_username\":\"Ash\",\"is_alive\":true}]}}");
        // The 120 ticks give the client time to find Tester's game; :esc then closes whatever
        // screen is open, so the tests start with none.
        Play.type(":tick 120", ":esc");
    }

    /** A click on the launcher's n-th button (its panel is centred, 12 px above the middle). */
    private static String clickLauncherButton(int n) {
        class_437 screen = class_310.method_1551().field_1755;
        // The offsets are read from the screen's own size, so the click follows any window size:
        // with field_22789 = 427 and field_22790 = 240, x = 147 / 2 + 140 = 73 + 140 = 213 and y =
        // 20 - 12 + 65 + 50n, which is 173 for the statistics button (n = 2).
        int x = (screen.field_22789 - 280) / 2 + 30 + 110;
        int y = (screen.field_22790 - 200) / 2 - 12 + 45 + n * 50 + 20;
        return Play.type(":click " + x + " " + y, ":tick 1", ":screen");
    }

    /** /werewolf opens the launcher on the next tick; its statistics button shows the backend's stats; Join warps to the lobby. */
    @Test
    void launcherShowsStatisticsAndJoinWarps() throws InterruptedException {
        String launcher = Play.type("/werewolf", ":tick 1", ":screen");
        assertTrue(launcher.contains("[screen] net.velneza.loupgarou.LoupGarouLauncherScreen") && launcher.contains("JOIN THE GAME"), launcher);
        String stats = clickLauncherButton(2);
        assertTrue(stats.contains("[screen] net.velneza.loupgarou.LoupGarouMenuScreen"), stats);
        assertTrue(Play.requestUntil("GET /api/loupgarou/stats/" + TESTER).contains("-> 200"));

        // The statistics screen is closed and the launcher reopened, because clickLauncherButton
        // reads the screen that is showing now.
        Play.type(":esc", "/werewolf", ":tick 1");
        assertTrue(clickLauncherButton(0).contains("[to server] /warp game14"));
    }

    /** In a game, /werewolf list shows its players, chat goes to the game, the HUD toggles and leaving reaches the backend. */
    @Test
    void inAGameChatListHudAndLeave() throws InterruptedException {
        String list = "";
        // The player list is retried for up to 100 rounds of 100 ms, until the game page stubbed
        // in @BeforeAll has been read and the list shows both players.
        for (int i = 0; i < 100 && !list.contains("L.G. PLAYERS (2/32)"); i++) {
            Thread.sleep(100);
            list = Play.type(":tick 1", "/werewolf list");
        }
        assertTrue(list.contains("L.G. PLAYERS (2/32)") && list.contains("• Ash §a[ALIVE]"), list);

        String chat = Play.type("hello village");
        // In a game, chat must not reach the server's chat; it is posted to the backend instead.
        assertTrue(!chat.contains("[to server] hello village"), chat);
        assertTrue(Play.requestUntil("POST /api/loupgarou/chat").contains("hello village"));

        // The first toggle turns the HUD off and the second turns it back on, so the HUD ends as
        // it began.
        assertTrue(Play.type("/werewolf hud").contains("Global HUD §cdisabled"));
        assertTrue(Play.type("/werewolf hud").contains("Global HUD §aenabled"));

        assertTrue(Play.type("/werewolf leave").contains("You have left the game."));
        assertTrue(Play.requestUntil("POST /api/loupgarou/leave").contains("\"game_id\":\"g1\""));
        assertTrue(Play.type("/werewolf list").contains("You are not in a game."));
    }
}
