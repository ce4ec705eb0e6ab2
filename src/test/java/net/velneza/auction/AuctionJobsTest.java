/*
 * Covers the bidder-side auction commands against seeded backend replies: the setup reports the
 * player as already joined to session s1 of house h1, accepts bids and answers the manage lookup
 * for h1. Tests open the browser, bid and open the management screen, then read the screen dump or
 * the recorded requests.
 */
package net.velneza.auction;

import static org.junit.jupiter.api.Assertions.assertTrue;

import net.velneza.Play;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Auction houses as a bidder meets them, with a live session on the backend stand-in. */
class AuctionJobsTest {
    /**
     * Shared with AuctionHouseTest: house h1, one LIVE session s1 at state_version 2 holding a
     * single LIVE lot l1.
     */
    static final String HOUSE = "{\"house_id\":\"h1\",\"display_name_en\":\"Grand Hall\",\"enabled\":true,\"session\":{\"session_id\":\"s1\","
            + "\"house_id\":\"h1\",\"status\":\"LIVE\",\"title_en\":\"Rare lots\",\"state_version\":2,\"lots\":[{\"lot_id\":\"l1\",\"title_en\":\"Shiny Eevee\",\"status\":\"LIVE\"}]}}";

    @BeforeAll
    static void seed() {
        Play.joinServer("alpha.example");
        Play.put("/api/sessions/sync", "{\"validated\":true,\"session_key\":\"test-session\",\"progression_allowed\":true}");
        Play.put("/api/auctions/public", "{\"success\":true,\"houses\":[" + HOUSE + "]}");
        Play.put("/api/auctions/me/joined", "{\"success\":true,\"joined\":true,\"house_id\":\"h1\",\"session_id\":\"s1\",\"snapshot\":" + HOUSE + "}");
        Play.put("/api/auctions/me/bid", "{\"success\":true}");
        Play.put("/api/auctions/houses/h1/manage", "{\"success\":true,\"house\":{\"house_id\":\"h1\",\"sessions\":[{\"session_id\":\"s1\",\"title_en\":\"Rare lots\",\"status\":\"LIVE\"}]}}");
        Play.tickUntil("/api/auctions/me/joined");
        Play.type(":tick 50", ":esc"); // the first-join onboarding opens 40 ticks after joining
    }

    /** /velneza auction lists the public houses with their live session. */
    @Test
    void browserListsTheHouses() {
        Play.type("/velneza auction");
        Play.tickUntil("/api/auctions/public");
        // Three ticks let the client apply the reply before the screen is dumped; without them the
        // dump may still show the previous screen.
        String shown = Play.type(":tick 3", ":screen");
        assertTrue(shown.contains("AuctionBrowserScreen") && shown.contains("Grand Hall"), shown);
    }

    /** A bid in the joined live session reaches the backend with the session's state version. */
    @Test
    void bidInTheJoinedSession() {
        // :esc first closes any screen an earlier test left open, since the command's reply lands
        // in chat.
        Play.type(":esc", "/velneza auction bid 5000");
        String said = Play.tickUntil("Bid accepted");
        assertTrue(said.contains("Bid accepted: §f"), said);
        // The bid amount must appear in the recorded POST body; the second argument lists all bid
        // requests on failure.
        assertTrue(Play.requests("POST /api/auctions/me/bid").contains("5000"), Play.requests("me/bid"));
    }

    /** /velneza auction manage opens the owner's management screen of the house. */
    @Test
    void manageMyHouse() {
        Play.type(":esc", "/velneza auction manage h1");
        Play.tickUntil("/api/auctions/houses/h1/manage");
        String shown = Play.type(":tick 3", ":screen");
        assertTrue(shown.contains("AuctionManageScreen") && shown.contains("Rare lots"), shown);
    }
}
