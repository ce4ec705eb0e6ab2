/*
 * Drives the mod through scripted input against seeded backend responses and checks four things: a
 * studio live stream to a speaker, the Swiss tool's dump and registry export, an admin command,
 * and how instance names are cleaned. The class joins a server once in its static initialiser, and
 * signedIn seeds the shared responses. The tests then run in their @Order sequence on that one
 * client. Each test ends with :esc or a clear, so the next one starts back in the world. The
 * focusedContent helper turns the focused window's bounds into the click coordinates used by the
 * studio test.
 */
package net.velneza.items;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.file.Files;
import net.minecraft.class_310;
import net.velneza.Play;
import net.velneza.client.permissions.ClientAdminPermissions;
import net.velneza.portalteams.PortalTeamsDevTool;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

/** Leftovers of the items area: the sender side of a Cheezy Loops live stream, the Swiss tool's dump and registry export, and an admin's community-creation exception. */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class ItemLeftoversTest {
    static {
        // Runs when the class loads, so the client is already on the server before @BeforeAll
        // seeds responses or any test types input.
        Play.joinServer("alpha.example");
    }

    /**
     * Built into the progression and admin-check paths below, so those seeded responses answer
     * only requests made for exactly this id.
     */
    private static final String TESTER = "f3d28cb072253cb1baeb2dadd2be89ae";

    @BeforeAll
    static void signedIn() {
        Play.put("/api/sessions/sync", "{\"validated\":true,\"session_key\":\"test-session\",\"progression_allowed\":true}");
        Play.put("/api/npcs/zone", "[{\"id\":\"npc-daw\",\"name\":\"Producer\",\"dimension\":\"minecraft:overworld\",\"x\":2,\"y\":0,\"z\":0,"
                + "\"interaction_type\":\"menu\",\"interaction_target\":\"cheezy\"}]");
        Play.put("/api/cheezy/drives", "{\"success\":true,\"drives\":[]}");
        Play.put("/api/progression/" + TESTER + "/onyx-access", "{\"success\":true,\"block_quest\":false}");
        Play.put("/api/progression/" + TESTER, "{\"success\":true}");
        Play.put("/api/pokevent/admin/check-session/" + TESTER, "{\"loggedIn\":true,\"permissions\":{\"globalAdmin\":true}}");
        // Sixty ticks outlast the 40-tick delay before the first-join onboarding opens, so the
        // following :esc closes it instead of leaving it over the first test's screen.
        Play.type(":tick 60", ":esc");
    }

    /** The content area of the focused Onyx OS window, as the window hands it to its app: {x, y, w, h}. */
    private static int[] focusedContent() throws ReflectiveOperationException {
        // Reads the private focusedWindow field by reflection from the object held in field_1755,
        // so it fails if no screen is open or the window type lacks public x, y, w and h fields.
        Object screen = class_310.method_1551().field_1755;
        Field focused = screen.getClass().getDeclaredField("focusedWindow");
        focused.setAccessible(true);
        Object win = focused.get(screen);
        int x = win.getClass().getField("x").getInt(win), y = win.getClass().getField("y").getInt(win);
        int w = win.getClass().getField("w").getInt(win), h = win.getClass().getField("h").getInt(win);
        // Takes a 2 px border off each side and a 22 px title bar off the top: a window at x 100,
        // y 50, 400 by 300 gives {102, 74, 396, 274}.
        return new int[] {x + 2, y + 22 + 2, w - 4, h - 22 - 4};
    }

    /** Scratch session → "◉ Output: Local" → the placed speaker (a busy speaker is told and the picker stays) → the backend's live session; the studio then beats it over the realtime socket and stops it on closing. */
    @Test
    @Order(1)
    void studioStreamsToAPlacedSpeaker() throws ReflectiveOperationException {
        Play.put("/api/speakers/live-outputs", "{\"success\":true,\"outputs\":[{\"speaker_id\":\"spk9\",\"capabilities\":{\"access_scope\":\"OWNER\"}}]}");
        // The first start is answered as busy, so the first click on the speaker row must show the
        // busy message and leave the picker open.
        Play.put("/api/speakers/spk9/live/start", "{\"success\":false,\"error\":\"SPEAKER_LIVE_BUSY\"}");
        // Yaw -90 faces +X in Minecraft, toward the seeded NPC at x 2, and the reply must not say
        // the click fell through to vanilla handling.
        assertTrue(!Play.type(":look -90", ":tick 2", ":rightclick").contains("used as the game would"));
        Play.screenUntil("Scratch session");
        int[] c = focusedContent();
        Play.type(":click " + (c[0] + 25) + " " + (c[1] + c[3] - 25));
        Play.screenUntil("◉ Output: Loca"); // the label is cut to its button
        // The output button's width is a quarter of the content width, clamped to 92..160: 396
        // gives 99, 300 gives 92, 800 gives 160.
        int outputW = Math.max(92, Math.min(160, c[2] / 4));
        Play.type(":click " + (c[0] + c[2] - outputW) + " " + (c[1] + 12));
        Play.screenUntil("Onyx Speaker #spk9 · Owner");
        // The picker is centred in the content and capped at 360 by 285. With content 396 by 274,
        // that gives ow 360, oh 250 and ox 120.
        int ow = Math.min(360, c[2] - 28), oh = Math.min(285, c[3] - 24);
        int ox = c[0] + (c[2] - ow) / 2, oy = c[1] + (c[3] - oh) / 2;
        // Built once and reused, so the retry after the busy answer clicks exactly the same
        // speaker row, 75 px below the picker's top.
        String row = ":click " + (ox + 20) + " " + (oy + 34 + 31 + 10);
        Play.type(row);
        Play.screenUntil("This speaker already has another live session.");
        // The response is swapped before the retry, so the second click on the same row starts the
        // session as live-1.
        Play.put("/api/speakers/spk9/live/start", "{\"success\":true,\"live_session_id\":\"live-1\"}");
        Play.type(row);
        assertTrue(Play.requestUntil("POST /api/speakers/spk9/live/start").contains("\"project_name\""), String.join("\n", Play.backend().log()));
        Play.screenUntil("Speaker #spk9");
        // Ticks for up to 8 seconds of wall time until a heartbeat goes out, then requestUntil
        // fails the test if none was sent.
        long end = System.currentTimeMillis() + 8_000;
        while (!Play.requested("CHEEZY_LIVE_HEARTBEAT") && System.currentTimeMillis() < end) Play.type(":tick 2");
        String beat = Play.requestUntil("CHEEZY_LIVE_HEARTBEAT");
        assertTrue(beat.contains("live-1"), beat);
        // Closing the studio is what must send the stop request, tagged with the closing reason.
        Play.type(":esc");
        assertTrue(Play.requestUntil("POST /api/speakers/spk9/live/stop").contains("\"reason\":\"STUDIO_CLOSED\""), String.join("\n", Play.backend().log()));
    }

    /** Swiss tool → Dump: the held item is registered and described with the world and instance; Registry → Export All writes it to the export file. */
    @Test
    @Order(2)
    void swissToolDumpsTheHeldItemAndExportsTheRegistry() throws IOException {
        class_310 client = class_310.method_1551();
        Play.type(":give chest", ":key dev_probe", ":tick 2");
        // The click lands on the tool's Dump control, opened by the dev_probe key while the given
        // chest is held.
        String dump = Play.type(":click 100 205");
        assertTrue(dump.contains("--- [SwissTool Full Dump] ---") && dump.contains("Deep data registered for: §f")
                && dump.contains("§eWorld: §fminecraft:overworld") && dump.contains("§aItem: §fminecraft:chest"), dump);
        File export = new File(client.field_1697, "config/velneza/dev_registry_export.txt");
        // Removes any export from an earlier run, so the read below sees only what this click
        // wrote. The path is resolved against the directory in field_1697.
        export.delete();
        // Switches to the registry tab, waits a tick for it to draw, then clicks Export All.
        String exported = Play.type(":click 150 20", ":tick 1", ":click 300 210");
        assertTrue(exported.contains("Registry exported to §edev_registry_export.txt"), exported);
        String text = Files.readString(export.toPath());
        assertTrue(text.contains("Category: ITEM | ID/UUID: minecraft:chest"), text);
        Play.type(":esc", ":clear chest");
    }

    /** A global admin grants a player the community-creation exception on the backend; a state other than on/off is refused before any request. */
    @Test
    @Order(3)
    void adminGrantsTheCommunityCreationException() throws InterruptedException {
        // Waits up to 100 ticks, about 5 s with the sleeps, for the admin check-session response
        // to grant global admin. Without it the command below would be refused.
        for (int i = 0; i < 100 && !ClientAdminPermissions.canGlobalAdmin(); i++) {
            Play.type(":tick 1");
            Thread.sleep(50);
        }
        Play.put("/api/ranks/admin/community-exception", "{\"success\":true}");
        // Joins the command's immediate output to what follows up to the ranks prefix, since the
        // confirmation comes back only after the backend answers.
        String granted = Play.type("/velneza admin ranks community-exception Sacha on") + Play.tickUntil("[Grades]");
        assertTrue(granted.contains("Sacha."), granted);
        assertTrue(Play.requestUntil("POST /api/ranks/admin/community-exception").contains("{\"player\":\"Sacha\",\"active\":true}"),
                String.join("\n", Play.backend().log()));
        String refused = Play.type("/velneza admin ranks community-exception Sacha maybe");
        assertTrue(refused.contains("[error]") && (refused.contains("on ou off") || refused.contains("on or off")), refused);
        // Exactly one POST in the log shows that the refused "maybe" state never reached the
        // backend.
        assertTrue(Play.backend().log().stream().filter(l -> l.contains("POST /api/ranks/admin/community-exception")).count() == 1, String.join("\n", Play.backend().log()));
    }

    /**
     * The instance name the tab list yields (read there through a mixin accessor the stand-in game does not weave: the
     * test hands the name on as that read does) is cleaned before the Swiss tool's dump shows it: colours and a plain
     * trailing number go, a numbered wild instance keeps its number.
     */
    @Test
    @Order(4)
    void instanceNameIsCleanedForTheDump() {
        // "§6Lobby 2" should show as "Lobby", with the colour code and the trailing number
        // removed. "§aWild 3" below keeps its number.
        PortalTeamsDevTool.setLastInstanceName("§6Lobby 2");
        Play.type(":key dev_probe", ":tick 2");
        assertTrue(Play.type(":click 100 205").contains("§eInstance: §fLobby §7("), "Lobby");
        PortalTeamsDevTool.setLastInstanceName("§aWild 3");
        String wild = Play.type(":click 100 205");
        assertTrue(wild.contains("§eInstance: §fWild 3 §7("), wild);
        Play.type(":esc");
    }
}
