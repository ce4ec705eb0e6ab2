/*
 * Drives an in-world arena trial and a PC object against a stubbed backend. The class joins a
 * server when it loads. seed() then stubs the session, two zone objects, an arena with one Simon
 * puzzle step, the progression and the attempt start, and ticks until the zone objects have been
 * fetched. Each test turns the player toward one object with rightClickObject and reads screens,
 * chat and the backend's request log. The statue sits at z 2 and the PC at z -2, so the yaw alone
 * picks which one is hit.
 */
package net.velneza.client.gui;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Random;
import net.velneza.Play;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Jobs started from the world: an arena's reception banner, the puzzle objects of its trial, and the in-world PCs,
 * right-clicked (`:rightclick`) with the player looking at the object.
 */
class ArenaTrialTest {
    static {
        // Runs when the class loads, so the player is connected before seed() stubs anything or
        // waits on a request.
        Play.joinServer("alpha.example");
    }

    private static final String ARENA = "22222222-2222-2222-2222-222222222222";
    private static final String STEP = "33333333-3333-3333-3333-333333333333";

    @BeforeAll
    static void seed() {
        Play.put("/api/sessions/sync", "{\"validated\":true,\"session_key\":\"test-session\",\"progression_allowed\":true}");
        // Both objects share x 0 and y 1: yaw 0 faces +z and meets the statue pz1, while yaw 180
        // faces -z and meets the PC.
        Play.put("/api/world_objects/zone", "[{\"id\":\"pz1\",\"object_id\":\"sol_statue\",\"name\":\"Statue\",\"type\":\"head\",\"is_active\":true,"
                + "\"dimension\":\"minecraft:overworld\",\"x\":0,\"y\":1,\"z\":2,\"scale\":2},"
                + "{\"id\":\"pc1\",\"object_id\":\"school_pc\",\"name\":\"PC\",\"type\":\"head\",\"is_active\":true,\"dimension\":\"minecraft:overworld\","
                + "\"x\":0,\"y\":1,\"z\":-2,\"scale\":2,\"interaction_type\":\"menu\",\"interaction_target\":\"onyx_os\"}]");
        // completionCondition is a JSON string inside the JSON, hence the double escaping;
        // simonLength 2 gives the "Repeat: 0 / 2" title, and sourceMaps ties the step to the
        // statue pz1.
        Play.put("/api/arenas/arena_sol", "{\"arenaId\":\"" + ARENA + "\",\"rawId\":\"arena_sol\",\"name\":\"Sol Arena\",\"type\":\"OFFICIAL\",\"published\":true,\"active\":true,"
                + "\"questSteps\":[{\"stepId\":\"" + STEP + "\",\"type\":\"PUZZLE\",\"label\":\"Memory\","
                + "\"completionCondition\":\"{\\\"puzzleType\\\":\\\"SIMON\\\",\\\"simonLength\\\":2,\\\"sourceMaps\\\":[{\\\"woId\\\":\\\"pz1\\\"}]}\"}]}");
        Play.put("/api/progression/f3d28cb072253cb1baeb2dadd2be89ae", "{\"global\":{\"level\":3}}");
        // The attemptId att1 returned here is the one the completion URL has to carry later.
        Play.put("/api/structures/" + ARENA + "/attempt/start", "{\"attemptId\":\"att1\"}");
        Play.tickUntil("/api/world_objects/zone");
        // Fifty ticks let the client settle, and :esc closes whatever screen the join opened.
        Play.type(":tick 50", ":esc");
    }

    /** Turns the player to the yaw and right-clicks; true when something of the mod took the click. */
    private static boolean rightClickObject(float yaw) throws InterruptedException {
        Thread.sleep(150); // clicks closer than 100 ms to the last one are swallowed
        // The click counts as taken unless the output says it fell through to the game's own
        // handling.
        return !Play.type(":look " + yaw, ":tick 2", ":rightclick").contains("used as the game would");
    }

    /** The Sol arena's banner opens its reception; the trial starts on the backend, and its Simon statue's pattern, repeated, completes the step (a wrong press starts the input over). */
    @Test
    void receptionBannerStartsTheTrialAndItsPuzzleCompletesTheStep() throws InterruptedException {
        Play.type(":esc", ":block 3 1 0 white_banner sol_menu");
        String reception = Play.screenAfter("Sol Arena", ":use 3 1 0");
        assertTrue(reception.contains("[screen] net.velneza.arena.gui.ArenaReceptionistScreen"), reception);

        // The click's output and the ticks' output are joined, so the chat line is found in
        // either.
        String started = Play.type(":click Trial (VS Clone)") + Play.tickUntil("Gym trial started");
        assertTrue(started.contains("Gym trial started: Sol Arena"), started);
        assertTrue(Play.backend().log().stream().anyMatch(l -> l.startsWith("HTTP POST /api/structures/" + ARENA + "/attempt/start")), started);

        // Yaw 0 faces +z, toward the statue at z 2.
        assertTrue(rightClickObject(0f));
        String puzzle = Play.screenAfter("Repeat: 0 / 2", ":tick 1");
        assertTrue(puzzle.contains("[screen] net.velneza.client.gui.LeagueSimonPuzzleScreen"), puzzle);
        Random pattern = new Random(STEP.hashCode()); // the pattern the screen plays, the same for every opening of the step
        // Draws in the screen's order: the first nextInt is the first flash and the second is the
        // next; each is 0 to 3 and the two may repeat.
        int first = pattern.nextInt(4), second = pattern.nextInt(4);
        // Quadrant index to click point: 0 top-left, 1 top-right, 2 bottom-left, 3 bottom-right.
        String[] quadrants = {"173 75", "253 75", "173 130", "253 130"};
        // (first + 1) % 4 always differs from first (first 3 presses quadrant 0, for example), so
        // this press is wrong in every run.
        assertTrue(Play.type(":click " + quadrants[(first + 1) % 4], ":screen").contains("§c§lWRONG SEQUENCE"));
        assertTrue(!Play.requested("/steps/" + STEP + "/complete"), "a wrong press completes nothing");
        Thread.sleep(1300); // the wrong-sequence overlay holds clicks back for 1.2 s (wall clock)
        Play.type(":screen", ":click " + quadrants[first], ":click " + quadrants[second]); // a frame clears the overlay first
        assertTrue(Play.type(":screen").contains("§a§lSolved!"));
        Play.requestUntil("/steps/" + STEP + "/complete");
        // The path is built from ARENA, from att1 out of the start stub, and from STEP.
        assertTrue(Play.backend().log().stream().anyMatch(l -> l.startsWith("HTTP POST /api/structures/" + ARENA + "/attempt/att1/steps/" + STEP + "/complete")));
        Play.type(":esc");
    }

    /** A PC object whose menu is the Onyx OS opens it: locked while the backend grants no access, the desktop once it does; its Wiki shows the backend's catalog. */
    @Test
    void pcObjectOpensTheOnyxDesktop() throws InterruptedException {
        // LOCKED with block_quest true is the access state under which the PC shows its denied
        // page.
        Play.put("/api/progression/f3d28cb072253cb1baeb2dadd2be89ae/onyx-access", "{\"mode\":\"LOCKED\",\"block_quest\":true}");
        Play.type(":esc");
        // Yaw 180 faces -z, toward the PC at z -2.
        assertTrue(rightClickObject(180f));
        String locked = Play.screenUntil("ACCESS DENIED");
        // The access stub is swapped before the second click, so reopening the PC fetches the
        // DESKTOP mode.
        Play.put("/api/progression/f3d28cb072253cb1baeb2dadd2be89ae/onyx-access", "{\"mode\":\"DESKTOP\",\"block_quest\":false,\"initialized\":true,\"tour_completed\":true}");
        Play.type(":esc");
        assertTrue(rightClickObject(180f));
        String desktop = Play.screenUntil("§lONYX OS");
        // The locked screen's text was kept in a variable and is checked only here, after the
        // desktop has already opened.
        assertTrue(locked.contains("[screen] net.velneza.client.gui.OnyxOsScreen") && locked.contains("⚠ ACCESS DENIED"), locked);
        // Stubbed before the Wiki is clicked, so the catalog fetch meets it.
        Play.put("/api/wiki/catalog", "{\"categories\":[{\"title\":\"Guides\",\"articles\":[{\"slug\":\"starters\",\"title\":\"Choosing a starter\"}]}]}");
        String wiki = Play.type(":click 94 60") + Play.screenUntil("Choosing a starter");
        assertTrue(wiki.contains("§lWIKI VELNEZA") && wiki.contains("§7§lGUIDES") && wiki.contains("§fChoosing a starter"), wiki);
        assertTrue(desktop.contains("§lONYX OS") && desktop.contains("Onyx School") && desktop.contains("Cheezy Loops") && !desktop.contains("ACCESS DENIED"), desktop);
        Play.type(":esc");
    }
}
