/*
 * Checks that right-clicking a werewolf NPC opens the lobby menu and that the menu is filled from
 * the backend's list of waiting games. The session sync, an NPC zone with a menu NPC at 0,0,2
 * whose target is loup_garou, and one waiting game are all stubbed before the client is ticked and
 * turned toward the NPC.
 */
package net.velneza.loupgarou;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import net.velneza.Play;
import org.junit.jupiter.api.Test;

class LoupGarouLobbyTest {
    static {
        Play.joinServer("alpha.example");
    }

    /**
     * Right-clicking the werewolf NPC opens the lobby, which reads the backend's waiting games.
     */
    @Test
    void theWerewolfNpcOpensTheLobbyWithWaitingGames() throws InterruptedException {
        Play.put("/api/sessions/sync", "{\"validated\":true,\"session_key\":\"test-session\",\"progression_allowed\":true}");
        Play.put("/api/npcs/zone", "[{\"id\":\"lg\",\"name\":\"Narrator\",\"is_active\":true,\"dimension\":\"minecraft:overworld\","
                + "\"x\":0,\"y\":0,\"z\":2,\"interaction_type\":\"menu\",\"interaction_target\":\"loup_garou\"}]");
        Play.put("/api/loupgarou/games", "{\"success\":true,\"games\":[{\"id\":\"g5\",\"host_username\":\"Ash\",\"player_count\":3,"
                + "\"max_players\":12,\"status\":\"waiting\"}]}");
        // Waits until the client has fetched the NPC zone; before that there is no NPC to click.
        Play.tickUntil("/api/npcs/zone");
        // :look 0 turns the player so that the NPC stubbed at z = 2 is in view when he
        // right-clicks.
        Play.type(":tick 120", ":esc", ":tick 2", ":look 0");
        String clicked = Play.type(":rightclick");
        // The right-click must print no line tagged [game].
        assertFalse(clicked.contains("[game]"), clicked);
        String lobby = "";
        // The lobby fills in only after the games list is read, so the screen is polled for up to
        // 100 rounds of 100 ms until its JOIN button shows.
        for (int i = 0; i < 100 && !lobby.contains("§aJOIN"); i++) {
            Thread.sleep(100);
            lobby = Play.type(":tick 1", ":screen");
        }
        assertTrue(lobby.contains("[screen] net.velneza.loupgarou.LoupGarouMenuScreen") && lobby.contains("§eWAITING"), lobby);
        assertTrue(Play.requested("GET /api/loupgarou/games -> 200"));
    }
}
