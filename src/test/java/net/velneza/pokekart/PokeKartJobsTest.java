/*
 * Tests of the player-facing PokeKart commands and screens, run in a fixed order because the
 * backend stubs persist from one test to the next. The menu helper writes one JSON state to both
 * the menu and sync endpoints, so the client sees the same state whichever it fetches. Each test
 * puts the state it needs, opens /pokekart or types a command, then checks the screen, chat and
 * outgoing requests. The reward stub is turned back off after the first test, so later /pokekart
 * calls open the normal screens.
 */
package net.velneza.pokekart;

import static org.junit.jupiter.api.Assertions.assertTrue;

import net.velneza.Play;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class PokeKartJobsTest {
    private static final String MENU = "/api/pokekart/menu";

    /**
     * Both endpoints get the same JSON, so a client that fetches either one sees the same queue
     * and match.
     */
    private static void menu(String json) {
        Play.put(MENU, json);
        Play.put("/api/pokekart/sync", json);
    }

    /** /pokekart opens the lobby with the backend's menu; a pending cup reward is claimed into the reward reel. */
    @Test
    @Order(1)
    void lobbyOpensAndAPendingRewardIsClaimed() {
        // This menu lists no equipped Revavroom; test 2 relies on that, as it puts no menu of its
        // own.
        menu("{\"version\":1,\"queue\":{\"joined\":false},\"maps\":[{\"name\":\"c1\",\"display_name\":\"Volcano Ring\"}]}");
        Play.put("/api/pokekart/reward/pending", "{\"pending\":true}");
        Play.put("/api/pokekart/reward/claim", "{\"item\":{\"name\":\"Golden Kart\"},\"reel\":[{\"name\":\"Golden Kart\"}]}");
        Play.type("/pokekart");
        String shown = Play.screenUntil("PokeKartRewardScreen");
        assertTrue(shown.contains("[screen] net.velneza.pokekart.PokeKartRewardScreen"), shown);
        assertTrue(Play.requested("GET /api/pokekart/menu?player_uuid="));
        assertTrue(Play.requested("POST /api/pokekart/reward/claim"));
        // Turns off the pending reward so later /pokekart calls do not open the reward reel again.
        Play.put("/api/pokekart/reward/pending", "{\"pending\":false}");
        Play.type(":esc", ":esc");
    }

    /** Finding a match needs exactly one Revavroom: with none, no queue request goes out and the player is told. */
    @Test
    @Order(2)
    void findMatchWithoutARevavroomIsRefused() {
        Play.type("/pokekart");
        Play.screenUntil("Find Quick Match");
        String said = Play.type(":click §b✦ Find Quick Match ✦");
        assertTrue(said.contains("[chat] §b[PokeKart] §cYou must equip exactly 1 Revavroom"), said);
        // The refusal happens in the client, so no queue request may have gone out.
        assertTrue(!Play.requested("/api/pokekart/queue/join"));
        Play.type(":esc");
    }

    /** A player in the queue leaves it with /pokekart leave: the request reaches the backend and chat says so. */
    @Test
    @Order(3)
    void leavingTheQueue() {
        // The player is shown already in the QUICK queue, so the lobby offers Leave.
        menu("{\"version\":2,\"queue\":{\"joined\":true,\"mode\":\"QUICK\",\"count\":1}}");
        Play.type("/pokekart");
        Play.screenUntil("Leave");
        Play.type(":esc");
        String said = Play.type("/pokekart leave");
        assertTrue(said.contains("[PokeKart] Matchmaking queue left."), said);
        assertTrue(Play.requestUntil("POST /api/pokekart/queue/leave").contains("POST /api/pokekart/queue/leave"));
    }

    /** A match the backend starts rolling opens the map-roll screen; /pokekart leave then forfeits the match. */
    @Test
    @Order(4)
    void raceStartsWithTheMapRollAndLeaveForfeits() {
        menu("{\"version\":3,\"queue\":{\"joined\":false},\"match\":{\"id\":\"m1\",\"status\":\"ROLLING\",\"player_status\":\"RACING\","
                + "\"map_name\":\"c1\",\"roulette\":[\"c1\",\"c2\"],\"roll_ends_at_ms\":" + (System.currentTimeMillis() + 60_000) + "}}");
        Play.type("/pokekart");
        String shown = Play.screenUntil("PokeKartMapRollScreen");
        assertTrue(shown.contains("[screen] net.velneza.pokekart.PokeKartMapRollScreen"), shown);
        String said = Play.type("/pokekart leave");
        assertTrue(said.contains("[PokeKart] Leaving the match."), said);
        assertTrue(Play.requestUntil("POST /api/pokekart/match/leave").contains("POST /api/pokekart/match/leave"));
    }

    /** The PokeKart admin tools do not exist for a player who is no parcours moderator: nothing reaches the backend. */
    @Test
    @Order(5)
    void adminToolsAreRefusedToAPlayer() {
        String said = Play.type("/velneza admin parcours pokekart start quick");
        // Position 14 is just past "velneza admin ", meaning the admin branch rejects the next
        // argument for this player.
        assertTrue(said.contains("[error] Incorrect argument for command at position 14: ...eza admin <--[HERE]"), said);
        assertTrue(!Play.requested("/api/pokekart/admin/"));
    }

    /** A finished cup opens the results with the standings; closing them acknowledges the result on the backend. */
    @Test
    @Order(6)
    void cupResultsAreShownAndAcknowledged() {
        menu("{\"version\":5,\"queue\":{\"joined\":false},\"match\":{\"id\":\"m9\",\"status\":\"FINISHED\",\"player_status\":\"FINISHED\","
                + "\"final_result\":true,\"placement\":1,\"player_count\":2,\"map_name\":\"c1\",\"standings\":["
                + "{\"uuid\":\"f3d28cb072253cb1baeb2dadd2be89ae\",\"name\":\"Tester\",\"placement\":1,\"points\":15},"
                + "{\"uuid\":\"x\",\"name\":\"Rival\",\"placement\":2,\"points\":12}]}}");
        // The first escape leaves the previous test's map-roll screen before /pokekart reopens on
        // the finished match.
        Play.type(":esc", "/pokekart");
        String shown = Play.screenUntil("PokeKartResultScreen");
        assertTrue(shown.contains("[screen] net.velneza.pokekart.PokeKartResultScreen") && shown.contains("Rival"), shown);
        Play.type(":esc");
        // Closing the results screen is what sends the acknowledgement.
        assertTrue(Play.requestUntil("POST /api/pokekart/match/ack-result").contains("POST /api/pokekart/match/ack-result"));
    }
}
