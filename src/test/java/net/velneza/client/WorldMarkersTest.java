package net.velneza.client;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import net.minecraft.class_310;
import net.velneza.Play;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

/** What the world's drawing and the held item start: the tracked quest's go-to marker, Entity Look, the Insect arena's audio horns. */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class WorldMarkersTest {
    private static final String ME = "f3d28cb072253cb1baeb2dadd2be89ae";

    static {
        Play.joinServer("alpha.example");
    }

    @BeforeAll
    static void signedIn() {
        Play.put("/api/sessions/sync", "{\"validated\":true,\"session_key\":\"test-session\",\"progression_allowed\":true}");
        Play.put("/api/progression/" + ME, "{\"global\":{\"level\":3},\"tracked_quest_id\":\"q7\",\"quests\":[{\"id\":\"q7\",\"name_en\":\"Visit the lighthouse\","
                + "\"quest_type\":\"main\",\"goal\":2,\"progress\":0,\"steps\":[{\"step_index\":0,\"name\":\"Reach the lighthouse\",\"goal\":1,"
                + "\"x\":30.0,\"y\":0.0,\"z\":30.0,\"radius\":5.0,\"go_to_location\":true,\"circle_on\":true},{\"step_index\":1,\"name\":\"Talk\",\"goal\":1}]}]}");
        Play.put("/api/progression/" + ME + "/quest/q7/step/0/progress", "{\"success\":true}");
        Play.screenUntil("OnyxOnboardingScreen"); // the first join's onboarding, set aside
        Play.type(":esc");
        Play.tickUntil("GET /api/progression/" + ME + "?lang=en -> 200");
    }

    /** The tracked quest's go-to step advances on the backend once the player stands inside its radius as the world is drawn, not before. */
    @Test
    @Order(1)
    void goToStepAdvancesInsideItsRadius() {
        class_310 mc = class_310.method_1551();
        for (int i = 0; i < 100 && net.velneza.client.phone.QuestManager.getTrackedQuest() == null; i++) Play.type(":tick 1");
        Play.type(":world", ":tick 20");
        assertTrue(Play.requests("POST /api/progression/" + ME + "/quest/q7").isEmpty(), "outside the radius, nothing advances");
        mc.field_1724.method_5814(31, 0, 30);
        Play.type(":world");
        String sent = Play.requestUntil("POST /api/progression/" + ME + "/quest/q7/step/0/progress");
        assertTrue(sent.contains("\"increment\":1"), sent);
    }
}
