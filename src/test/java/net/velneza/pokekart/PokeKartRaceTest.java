/*
 * Drives a client through a PokeKart match against a scripted backend. Each test stubs the menu
 * and sync endpoints with one JSON state, then sends input through Play and checks the HUD, the
 * screens and the logged requests. The order annotations run the event leaderboard first (Order
 * 0), then queueing, racing, the backward shell and the round results. The later tests rely on
 * what earlier ones leave behind, such as match m1 still running and the player racing. The
 * polling helpers tick the client until a status, a screen text or a new logged request appears,
 * each bounded by a count or a deadline.
 */
package net.velneza.pokekart;

import static org.junit.jupiter.api.Assertions.assertTrue;

import net.velneza.Play;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

/** A PokeKart match the backend runs: the race, its items and the round results, with the state from the menu and its sync. */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class PokeKartRaceTest {
    /** The race's requests go out only on the game's server, with the session validated. */
    @BeforeAll
    static void onTheServer() {
        Play.joinServer("alpha.example");
        // The item-use stub is set before the game starts, so every use request in the later tests
        // is answered with success.
        Play.put("/api/pokekart/item/use", "{\"success\":true}");
        Play.game();
        // Escape then closes that onboarding screen, so later input reaches the game instead.
        Play.type(":tick 50", ":esc"); // the first-join onboarding opens 40 ticks after joining
    }

    /**
     * Serves the same JSON from both the menu and the sync endpoint, so either read gives the
     * client the same match, and it always reports no pending reward. The tests pass rising
     * versions (1, 5, 6, 7), one per new state.
     */
    private static void state(String json) {
        Play.put("/api/pokekart/menu", json);
        Play.put("/api/pokekart/sync", json);
        Play.put("/api/pokekart/reward/pending", "{\"pending\":false}");
    }

    /**
     * Ticks one tick about every 20 ms until PokeKartState.match() is non-null and carries the
     * status, or until 10 s have passed. On timeout it returns silently, and the caller's next
     * assertion reports the failure.
     */
    private static void waitForStatus(String status) {
        long end = System.currentTimeMillis() + 10_000;
        // The null check short-circuits before the second match() call reads status.
        while ((PokeKartState.match() == null || !status.equals(PokeKartState.match().status)) && System.currentTimeMillis() < end) {
            Play.type(":tick 1");
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                // The flag is restored, so every later sleep throws at once and the loop keeps
                // ticking without pause until its deadline.
                Thread.currentThread().interrupt();
            }
        }
    }

    /** Clicks Find Quick Match until a join reaches the backend (the menu rebuilds its buttons as the state arrives). */
    private static void findQuickMatch() {
        Play.screenUntil("Find Quick Match");
        // Counts the joins already logged, so the loop ends on the first new queue/join POST and
        // not on one from an earlier call.
        long joins = Play.backend().log().stream().filter(l -> l.contains("POST /api/pokekart/queue/join")).count();
        // The log is recounted before each click. There are at most 50 clicks, 50 ms apart (about
        // 2.5 s), and the method returns without error if no join ever arrives.
        for (int i = 0; i < 50 && joins == Play.backend().log().stream().filter(l -> l.contains("POST /api/pokekart/queue/join")).count(); i++) {
            Play.type(":click §b✦ Find Quick Match ✦", ":tick 1");
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
    }

    /** With one Revavroom in the party, Find Quick Match joins the queue on the backend with the party's species; a ban is told. */
    @Test
    @Order(1)
    void queueWithARevavroom() {
        // Version 1 with an unjoined queue and one map is the state the menu starts from.
        state("{\"version\":1,\"queue\":{\"joined\":false},\"maps\":[{\"name\":\"c1\",\"display_name\":\"Volcano Ring\"}]}");
        // a banned player is told why the backend refused
        Play.put("/api/pokekart/queue/join", "{\"success\":false,\"code\":\"POKEKART_BANNED\",\"reason\":\"Rammed at the start\"}");
        // The captured Revavroom is the species the join body must name.
        Play.type(":capture revavroom 30", "/pokekart");
        findQuickMatch();
        String refused = Play.screenUntil("Rammed at the start");
        assertTrue(refused.contains("Your PokéKart access is suspended.") && refused.contains("Reason: Rammed at the start"), refused);
        // The join stub is swapped for success before the second try, so the last logged join is
        // the accepted one.
        Play.put("/api/pokekart/queue/join", "{\"success\":true,\"version\":1,\"queue\":{\"joined\":true,\"mode\":\"QUICK\",\"count\":1}}");
        Play.type(":esc", "/pokekart");
        findQuickMatch();
        // reduce((a, b) -> b) keeps the last matching log line; with none it yields an empty
        // string, which fails the assertion.
        String sent = Play.backend().log().stream().filter(l -> l.contains("POST /api/pokekart/queue/join")).reduce((a, b) -> b).orElse("");
        assertTrue(sent.contains("QUICK") && sent.toLowerCase().contains("revavroom"), sent);
        Play.type(":esc", ":esc");
    }

    /** While racing, the HUD shows the race and the item key uses the held item on the backend. */
    @Test
    @Order(2)
    void raceAndUseTheHeldItem() {
        // The player is racing on lap 2 of 3 with a mushroom held and ring 3 of 8 next.
        state("{\"version\":5,\"queue\":{\"joined\":false},\"match\":{\"id\":\"m1\",\"status\":\"RUNNING\",\"player_status\":\"RACING\","
                + "\"session_id\":\"s1\",\"map_name\":\"c1\",\"map_display_name\":\"Volcano Ring\",\"held_item\":\"mushroom\",\"current_lap\":2,\"laps\":3,"
                + "\"ring_count\":8,\"next_ring_index\":3,\"round_index\":1}}");
        Play.type("/pokekart", ":tick 5");
        waitForStatus("RUNNING");
        String hud = "";
        // Up to 100 rounds of Escape, tick and HUD dump until the lap line shows. The lap line is
        // current_lap 2 over laps 3, and held_item mushroom is shown as [F] Mushroom.
        for (int i = 0; i < 100 && !hud.contains("§bLAP"); i++) {
            hud = Play.type(":esc", ":tick 1", ":hud"); // the kart menu may still be open or come back
        }
        assertTrue(hud.contains("§bLAP §f2§7/§f3") && hud.contains("§f[F] Mushroom"), hud);
        assertTrue(Play.requestUntil("POST /api/pokekart/heartbeat").contains("\"player_name\":\"Tester\""));
        String sent = "";
        // Up to five presses; the loop stops once an item-use request is logged.
        for (int i = 0; i < 5 && sent.isEmpty(); i++) {
            Play.type(":esc", ":key use_lg_item"); // with a screen open the key is taken without a use
            sent = Play.requestUntil("POST /api/pokekart/item/use");
        }
        // No back key was held, so launch_backward must be false.
        assertTrue(sent.contains("\"nonce\":\"use_") && sent.contains("\"launch_backward\":false"), sent);
    }

    /** A green shell used while S is held on the window is fired backwards. */
    @Test
    @Order(3)
    void aShellUsedWithSHeldGoesBackwards() {
        state("{\"version\":6,\"queue\":{\"joined\":false},\"match\":{\"id\":\"m1\",\"status\":\"RUNNING\",\"player_status\":\"RACING\","
                + "\"session_id\":\"s1\",\"map_name\":\"c1\",\"held_item\":\"green_shell\",\"current_lap\":2,\"laps\":3,"
                + "\"ring_count\":8,\"next_ring_index\":3,\"round_index\":1}}");
        // Waits until sync has replaced the mushroom from the previous test, so the press below
        // uses the shell.
        Play.waitFor(() -> PokeKartState.match() != null && "green_shell".equals(PokeKartState.match().heldItem));
        // The uses already logged (one from the previous test) are counted so that only a new one
        // ends the loop.
        long uses = Play.backend().log().stream().filter(l -> l.contains("POST /api/pokekart/item/use")).count();
        // At most 50 tries 200 ms apart, about 10 s, recounting the uses each time.
        for (int i = 0; i < 50 && Play.backend().log().stream().filter(l -> l.contains("POST /api/pokekart/item/use")).count() == uses; i++) {
            // the item's roll and an open kart menu take the key without a use
            Play.type(":esc", ":hold s", ":key use_lg_item", ":release s");
            try {
                Thread.sleep(200);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        String sent = Play.backend().log().stream().filter(l -> l.contains("POST /api/pokekart/item/use")).reduce((a, b) -> b).orElse("");
        // The last use is the one sent while S was held, so it must fire backwards.
        assertTrue(sent.contains("\"launch_backward\":true"), sent);
    }

    /** A finished round during the cup's intermission opens the round results. */
    @Test
    @Order(4)
    void roundResultsAtTheIntermission() {
        // The round is finished with the player placed 2nd of 2 on 12 points, behind a rival on
        // 15, during the session's intermission.
        state("{\"version\":7,\"queue\":{\"joined\":false},\"match\":{\"id\":\"m1\",\"status\":\"FINISHED\",\"player_status\":\"FINISHED\","
                + "\"session_id\":\"s1\",\"session_status\":\"INTERMISSION\",\"map_name\":\"c1\",\"round_index\":1,\"placement\":2,\"player_count\":2,"
                + "\"standings\":[{\"uuid\":\"x\",\"name\":\"Rival\",\"placement\":1,\"points\":15},"
                + "{\"uuid\":\"f3d28cb072253cb1baeb2dadd2be89ae\",\"name\":\"Tester\",\"placement\":2,\"points\":12}]}}");
        waitForStatus("FINISHED");
        String shown = Play.screenUntil("STANDING");
        assertTrue(shown.contains("[screen] net.velneza.pokekart.PokeKartRoundResultScreen") && shown.contains("ROUND 1§7/§f1 FINISHED"), shown);
    }

    /** A PokeKart event of the events screen (side menu) opens its leaderboard with the backend's standings. */
    @Test
    @Order(0)
    void eventLeaderboard() {
        // One scheduled event whose event_type is pokekart; its id 9 becomes evt_9 in the
        // leaderboard path stubbed next.
        Play.put("/api/events", "[{\"id\":9,\"title\":\"Kart Grand Prix\",\"description\":\"Race!\",\"start_date\":\"2026-12-20\","
                + "\"start_time\":\"18:00\",\"type\":\"event\",\"event_type\":\"pokekart\",\"status\":\"scheduled\"}]");
        Play.put("/api/pokekart/events/evt_9/leaderboard", "{\"leaderboard\":[{\"rank\":1,\"player_name\":\"Rival\",\"points\":42,\"wins\":3,\"games\":4}]}");
        Play.type(":key open_side_menu", ":tick 1", ":click Events");
        Play.screenUntil("Kart Grand Prix");
        var screen = net.minecraft.class_310.method_1551().field_1755;
        int panelX = (screen.field_22789 - 420) / 2;
        int panelY = (screen.field_22790 - 280) / 2;
        // The click lands 12 + 96 = 108 px right of and 84 + 27 = 111 px below the panel's corner.
        // With field_22789 854 and field_22790 480, the panel corner is (217, 100) and the click
        // is at (325, 211).
        Play.type(":click " + (panelX + 12 + 96) + " " + (panelY + 84 + 27));
        Play.screenUntil("Rankings");
        Play.type(":click 🏆 Rankings");
        String shown = Play.screenUntil("Rival");
        assertTrue(shown.contains("[screen] net.velneza.pokekart.PokeKartEventLeaderboardScreen") && shown.contains("Rival"), shown);
        // Three presses of Escape back out of the screens opened here before the Order 1 test
        // starts.
        Play.type(":esc", ":esc", ":esc");
    }
}
