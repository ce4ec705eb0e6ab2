/*
 * Checks that the HUD quest card draws the quest the backend marks as tracked, and no other quest.
 * The test serves a session sync and a progression answer listing two quests. It waits until the
 * client's progression request has been answered, then polls the HUD until the tracked quest's
 * upper-cased title appears.
 */
package net.velneza.client.quest;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import net.velneza.Play;
import org.junit.jupiter.api.Test;

class QuestHudTest {
    static {
        Play.joinServer("alpha.example");
    }

    /** The quest the backend says is tracked is drawn on the HUD with its objective, type and reward. */
    @Test
    void trackedQuestFromTheBackendIsOnTheHud() {
        Play.put("/api/sessions/sync", "{\"validated\":true,\"session_key\":\"test-session\",\"progression_allowed\":true}");
        // The list has two quests, so the card must choose by tracked_quest_id q1 rather than take
        // the first entry. Progress 2 of goal 5 is drawn as "2 / 5" with colour codes between the
        // parts.
        Play.put("/api/progression/f3d28cb072253cb1baeb2dadd2be89ae", "{\"global\":{\"level\":3},\"tracked_quest_id\":\"q1\",\"quests\":["
                + "{\"id\":\"q0\",\"name_en\":\"Win a battle\",\"quest_type\":\"weekly\",\"goal\":1,\"progress\":0},"
                + "{\"id\":\"q1\",\"name_en\":\"Catch 5 Pokemon\",\"description_en\":\"Catch them\",\"quest_type\":\"daily\",\"goal\":5,\"progress\":2,\"xp_reward\":50}]}");
        Play.tickUntil("GET /api/progression/f3d28cb072253cb1baeb2dadd2be89ae?lang=en -> 200");
        String hud = Play.hudUntil("CATCH 5 POKEMON"); // the answer is applied on a later tick
        assertTrue(hud.contains("CATCH 5 POKEMON") && hud.contains("2 §7/ §f5") && hud.contains("DAILY") && hud.contains("+50 XP"), hud);
        assertFalse(hud.contains("WIN A BATTLE"), hud);
    }
}
