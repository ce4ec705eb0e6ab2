/*
 * Drives the client through the parcours features against stubbed backend answers. The static
 * block joins a server and grants the moderator permission before anything else runs, courses()
 * seeds the course list, the course, its leaderboard and the tester's scores, and joined() ticks
 * past the first-join onboarding and closes it. Each test reads the output of typed commands, the
 * HUD, the screen and the recorded requests. No method order is set, so every test leaves the
 * player outside any course, and courses() is called again wherever a test changed those stubs.
 */
package net.velneza.parcours;

import static org.junit.jupiter.api.Assertions.assertTrue;

import net.velneza.Play;
import net.velneza.client.permissions.ClientAdminPermissions;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class ParcoursJobsTest {
    static {
        // Runs when the class loads, before any @BeforeAll, so the session check granting
        // parcoursModerator is answered before the admin test waits on canManageParcours.
        Play.joinServer("alpha.example");
        Play.put("/api/pokevent/admin/check-session/f3d28cb072253cb1baeb2dadd2be89ae", "{\"loggedIn\":true,\"permissions\":{\"parcoursModerator\":true}}");
    }

    /**
     * The tester's id in dashed form, used by the scores path; the session-check path carries the
     * same digits without dashes.
     */
    private static final String TESTER = "f3d28cb0-7225-3cb1-baeb-2dadd2be89ae";

    /**
     * Also called from tests to put back stubs they overwrote, since a later Play.put for a path
     * is what the client gets from then on.
     */
    @BeforeAll
    static void courses() {
        Play.put("/api/parcours/", "[{\"name\":\"volcan\",\"display_name\":\"Volcan Express\",\"warp_name\":\"volcan_start\"}]");
        // Two rings of radius 3, at z 0 and z 5, so a full run reports ringsPassed 2 and the HUD
        // counts up to 2.
        Play.put("/api/parcours/volcan", "{\"name\":\"volcan\",\"parcours_type\":[\"jump\"],"
                + "\"rings\":[{\"x\":0,\"y\":0,\"z\":0,\"radius\":3},{\"x\":0,\"y\":1,\"z\":5,\"radius\":3}]}");
        Play.put("/api/parcours/volcan/leaderboard", "[{\"player_name\":\"Ash\",\"time_ms\":61000,\"points\":40,\"completed_count\":2,\"total_count\":3}]");
        Play.put("/api/parcours/scores/" + TESTER, "{\"points\":40,\"completed_count\":2,\"total_count\":3}");
    }

    @BeforeAll
    static void joined() {
        // 120 ticks outlast the onboarding that opens 40 ticks after joining, and :esc then closes
        // it so commands reach the game.
        Play.type(":tick 120", ":esc");
    }

    /** The HUD once the backend confirmed the start and the run is timed (20 s at most). */
    private static String timing() {
        return Play.hudUntil("Ring: §f0§a / §f2");
    }

    /** /parcours opens the course browser with the backend's courses; /velneza parcours warps to the parcours hub. */
    @Test
    void browseCoursesAndWarp() throws InterruptedException {
        Play.type("/parcours");
        String menu = Play.screenUntil("Volcan Express");
        // The stub lists one course, hence "1 courses available".
        assertTrue(menu.contains("[screen] net.velneza.parcours.ParcoursMenuScreen") && menu.contains("1 courses available"), menu);
        Play.type(":esc");
        assertTrue(Play.type("/velneza parcours").contains("[to server] /warp OnyxParcours"));
    }

    /** A started course counts down in the start circle, times the run through its rings and submits it; leaving aborts. */
    @Test
    void runACourseToTheFinishThenLeaveAnother() throws InterruptedException {
        String started = Play.said("/parcours start volcan", "started!");
        assertTrue(started.contains("Course §fvolcan §astarted! §7(2 rings)"), started);
        assertTrue(Play.requestUntil("POST /api/parcours/start").contains("\"parcoursName\":\"volcan\""));
        assertTrue(timing().contains("⏱"), started); // timed once the countdown's GO! is past
        // Each teleport is followed by a tick so the client sees both positions, past the rings at
        // z 0 and z 5, before the run is submitted.
        Play.type(":tp 0 1 3", ":tick 1", ":tp 0 1 7", ":tick 1");
        String run = Play.requestUntil("POST /api/parcours/volcan/leaderboard");
        assertTrue(run.contains("\"playerName\":\"Tester\"") && run.contains("\"ringsPassed\":2"), run);

        // Back to the start circle, with 120 ticks so the finished run is over before the second
        // start.
        Play.type(":tp 0 0 0", ":tick 120");
        Play.said("/parcours start volcan", "started!");
        assertTrue(timing().contains("⏱"));
        assertTrue(Play.type("/parcours leave").contains("You left the course."));
        assertTrue(Play.requestUntil("POST /api/parcours/abort").contains("\"parcoursName\":\"volcan\""));
    }

    /** Stepping out of the start circle during the countdown: the HUD calls the player back, and the countdown is gone. */
    @Test
    void leavingTheCircleDuringTheCountdown() {
        // Starts inside the circle at the origin so the countdown begins; the later teleport to 10
        // 0 10 is outside it.
        Play.type(":tp 0 0 0");
        Play.said("/parcours start volcan", "started!");
        Play.hudUntil("Starting in");
        String hud = Play.type(":tp 10 0 10", ":tick 1", ":hud");
        assertTrue(hud.contains("RETURN TO THE CIRCLE!") && !hud.contains("Starting in"), hud);
        // Returns and leaves so no course is running when the next test starts.
        Play.type(":tp 0 0 0", "/parcours leave");
    }

    /** An admin's unsaved edit of a course stays in its editor across a visit to its rings, and the save sends it. */
    @Test
    void courseEditKeepsTheTypedTextAcrossTheRingsScreen() {
        Play.waitFor(ClientAdminPermissions::canManageParcours);
        Play.type("/velneza admin parcours menu");
        Play.screenUntil("Volcan Express");
        // Clicks by screen coordinates, so it follows the menu's row layout.
        Play.type(":click 14 60"); // the course's row
        Play.screenUntil("ÉDITER : VOLCAN");
        // " Nord" is appended to the display name; going to the rings screen and escaping back
        // must keep that text for the save.
        Play.type(":click Nom affiché", ":type  Nord", ":click ⭕ Anneaux", ":esc", ":click 💾 Sauvegarder");
        String saved = Play.requestUntil("POST /api/parcours/ ");
        assertTrue(saved.contains("\"displayName\":\"Volcan Express Nord\""), saved);
        Play.type(":esc");
        // Puts the course stubs back for the other tests.
        courses();
    }

    /** The course list, a course's leaderboard and my points reach chat; a failed list is told, not thrown. */
    @Test
    void scoresAndLeaderboardsInChat() {
        courses();
        String chat = Play.said("/parcours list", "Volcan Express") + Play.said("/parcours leaderboard volcan", "Ash")
                + Play.said("/parcours score", "Your points");
        assertTrue(chat.contains("1. §eAsh §7(40 pts (2/3))"), chat);
        assertTrue(chat.contains("Your points: §f40 §6pts §7(2/3)"), chat);
        assertTrue(chat.contains("§eVolcan Express §7(volcan)"), chat);

        // An object where a list is expected: the command still reports that it is loading, then
        // tells that there are no courses instead of throwing.
        Play.put("/api/parcours/", "{}");
        assertTrue(Play.type("/parcours list").contains("Loading courses"));
        assertTrue(Play.tickUntil("No courses available.").contains("No courses available."));
        courses();
    }
}
