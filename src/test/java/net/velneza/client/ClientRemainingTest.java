package net.velneza.client;

import static org.junit.jupiter.api.Assertions.assertTrue;

import net.minecraft.class_1268;
import net.minecraft.class_310;
import net.velneza.Play;
import net.velneza.world.WorldObjectInteractionHandler;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Client jobs left after the first screens: the Onyx OS desktop's apps, the locked phone apps, the League events' links, the other arenas' trials and puzzles, the bank's polling. */
class ClientRemainingTest {
    static {
        Play.joinServer("alpha.example");
    }

    private static final String TESTER = "f3d28cb072253cb1baeb2dadd2be89ae";

    @BeforeAll
    static void seed() {
        Play.put("/api/sessions/sync", "{\"validated\":true,\"session_key\":\"test-session\",\"progression_allowed\":true}");
        Play.put("/api/world_objects/zone", "[{\"id\":\"pc1\",\"object_id\":\"school_pc\",\"name\":\"PC\",\"type\":\"head\",\"is_active\":true,\"dimension\":\"minecraft:overworld\","
                + "\"x\":0,\"y\":1,\"z\":-2,\"scale\":2,\"interaction_type\":\"menu\",\"interaction_target\":\"onyx_os\"}]");
        Play.put("/api/progression/" + TESTER, "{\"global\":{\"level\":3}}");
        Play.put("/api/progression/" + TESTER + "/onyx-access", "{\"mode\":\"DESKTOP\",\"block_quest\":false,\"initialized\":true,\"tour_completed\":true}");
        Play.tickUntil("/api/world_objects/zone");
        Play.type(":tick 50", ":esc");
    }

    /** Right-clicks the world object the player looks at (yaw), as the client's use mixin does. */
    private static boolean rightClickObject(float yaw) throws InterruptedException {
        Thread.sleep(150); // clicks closer than 100 ms to the last one are swallowed
        class_310 client = class_310.method_1551();
        client.field_1724.method_36456(yaw);
        Play.type(":tick 2");
        return WorldObjectInteractionHandler.onInteract(client, class_1268.field_5808);
    }

    /** Opens the desktop from its PC, taps the icon at X Y and answers the app's window once it draws the text. */
    private static String desktopApp(int x, int y, String text) throws InterruptedException {
        assertTrue(rightClickObject(180f));
        Play.screenUntil("[text] Settings");
        Thread.sleep(300); // the boot animation runs on the wall clock
        Play.type(":screen", ":click " + x + " " + y);
        String shown = Play.screenUntil(text);
        Play.type(":esc", ":esc", ":tick 2");
        return shown;
    }

    /** The desktop's School, Cheezer and A&S windows show the backend's courses, released tracks and arenas. */
    @Test
    void desktopAppsShowTheBackendsData() throws InterruptedException {
        Play.put("/api/academy/catalog", "{\"courses\":[{\"id\":\"types\",\"title\":\"Type matchups\"}],\"progress\":{\"revision\":1}}");
        Play.put("/api/cheezy/releases", "{\"success\":true,\"releases\":[{\"release_id\":\"r1\",\"title\":\"Night Drive\",\"owner_name\":\"Alice\",\"duration_ms\":125000,\"plays\":3}]}");
        Play.put("/api/arenas", "[{\"arenaId\":\"44444444-4444-4444-4444-444444444444\",\"rawId\":\"arena_eau\",\"name\":\"Cerulean Gym\",\"type\":\"OFFICIAL\",\"published\":true,\"active\":true}]");
        String school = desktopApp(172, 60, "Type matchups");
        assertTrue(school.contains("[text] §lCourses\n[text] Type matchups\n[text] §lONYX SCHOOL"), school);
        String cheezer = desktopApp(94, 130, "Night Drive");
        assertTrue(cheezer.contains("[text] 🔥 Popular Tracks") && cheezer.contains("[text] Night Drive\n[text] Alice · 3 ▶\n[text] 2:05"), cheezer);
        String arenas = desktopApp(250, 130, "Cerulean Gym");
        assertTrue(arenas.contains("[text] §lCerulean Gym\n[text] OFFICIAL • ARENA") && arenas.contains("§a● Active"), arenas);
    }
}
