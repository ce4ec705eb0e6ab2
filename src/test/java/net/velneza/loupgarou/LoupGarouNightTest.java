/*
 * Follows a seer's night turn from start to end. The game page puts Tester in a night game in the
 * voyante sub-phase as the seer, with a house at 40,64,40 and one other player, Ash. The action
 * endpoint answers with Ash's role. The test waits for the action screen to open by itself, checks
 * the mark-home report, then clicks Ash and reads the action that is sent.
 */
package net.velneza.loupgarou;

import static org.junit.jupiter.api.Assertions.assertTrue;

import net.velneza.Play;
import org.junit.jupiter.api.Test;

class LoupGarouNightTest {
    static {
        Play.joinServer("alpha.example");
    }

    private static final String TESTER = "f3d28cb0-7225-3cb1-baeb-2dadd2be89ae";

    /** At night the client tells whether the player is home; the seer's turn opens her action screen by itself; picking a player sends the action. */
    @Test
    void theSeersTurnOpensHerActionAndSendsIt() throws InterruptedException {
        Play.put("/api/loupgarou/config", "{\"success\":true}");
        Play.put("/api/loupgarou/player-game/" + TESTER, "{\"success\":true,\"gameId\":\"g1\"}");
        Play.put("/api/loupgarou/narrator-events/g1", "{\"success\":true,\"events\":[]}");
        Play.put("/api/loupgarou/game/g1", "{\"success\":true,\"game\":{\"id\":\"g1\",\"status\":\"playing\",\"phase\":\"night\","
                + "\"sub_phase\":\"voyante\",\"day_count\":1,\"timer\":60,\"players\":[{\"player_uuid\":\"" + TESTER + "\",\"player_username\":\"Tester\","
                + "\"is_alive\":true,\"role\":\"voyante\",\"house_coords\":\"40,64,40\"},{\"player_uuid\":\"u2\",\"player_username\":\"Ash\",\"is_alive\":true}]}}");
        // The action answer stubs what the seer learns about her target, here the role loup.
        Play.put("/api/loupgarou/action", "{\"success\":true,\"role\":\"loup\"}");
        Play.type(":tick 120", ":esc");
        String shown = "";
        // The night action screen opens only after the client reads the voyante sub-phase, so the
        // screen is polled for up to 10 seconds.
        for (int i = 0; i < 100 && !shown.contains("The Seer"); i++) {
            Thread.sleep(100);
            shown = Play.type(":tick 1", ":screen");
        }
        assertTrue(shown.contains("[screen] net.velneza.loupgarou.LoupGarouNightActionScreen") && shown.contains("§fAsh"), shown);

        // Tester has not been moved to 40,64,40 in this test, so the client reports him as not
        // home.
        assertTrue(Play.requestUntil("POST /api/loupgarou/mark-home").contains("\"is_home\":false"));

        // This click at fixed coordinates is expected to land on Ash's button; the action sent
        // below shows that it did.
        Play.type(":click 143 115");
        String action = Play.requestUntil("POST /api/loupgarou/action");
        // The target sent is Ash's id u2, and the seer's action type is see.
        assertTrue(action.contains("\"action_type\":\"see\",\"target_uuid\":\"u2\""), action);
    }
}
