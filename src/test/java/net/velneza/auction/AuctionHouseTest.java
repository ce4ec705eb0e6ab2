/*
 * Drives the auction flow through the Play helper: the setup joins a server, seeds canned backend
 * replies for the session sync, the public house list, the join of session s1 and the leave, waits
 * for the client's joined query and closes the onboarding. Each test types commands or clicks,
 * waits for screen text, chat or a recorded request, and asserts on it. The seeded house is
 * AuctionJobsTest.HOUSE, so editing that fixture (house h1, session s1 at state_version 2, lot
 * Shiny Eevee) changes what these tests expect.
 */
package net.velneza.auction;

import static org.junit.jupiter.api.Assertions.assertTrue;

import net.minecraft.class_310;
import net.minecraft.class_437;
import net.velneza.Play;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** A bidder joins and leaves a live auction; the house's owner runs it with the short commands. */
class AuctionHouseTest {
    static final String HOUSE = AuctionJobsTest.HOUSE;

    @BeforeAll
    static void seed() {
        Play.joinServer("alpha.example");
        Play.put("/api/sessions/sync", "{\"validated\":true,\"session_key\":\"test-session\",\"progression_allowed\":true}");
        Play.put("/api/auctions/public", "{\"success\":true,\"houses\":[" + HOUSE + "]}");
        Play.put("/api/auctions/sessions/s1/join", "{\"success\":true,\"snapshot\":" + HOUSE + "}");
        Play.put("/api/auctions/me/leave", "{\"success\":true}");
        // Blocks until the client has sent its joined query, so that check has already run before
        // any test opens a screen.
        Play.requestUntil("/api/auctions/me/joined");
        Play.type(":tick 50", ":esc"); // the first-join onboarding opens 40 ticks after joining
    }

    @Test
    void joinAndLeave() {
        Play.type("/velneza auction");
        Play.screenUntil("Grand Hall");
        class_437 browser = class_310.method_1551().field_1755;
        // Mirrors the browser panel's size: at most 600 by 410 and 12 pixels clear of each window
        // edge; on an 854x480 window w=600 and h=410, so the panel's corner is at (127, 35).
        int w = Math.min(600, browser.field_22789 - 24), h = Math.min(410, browser.field_22790 - 24);
        // Clicks 50 right and 54 down from the panel corner, the first house row; on 854x480 that
        // is (177, 89).
        Play.type(":click " + ((browser.field_22789 - w) / 2 + 50) + " " + ((browser.field_22790 - h) / 2 + 54));
        String house = Play.screenUntil("Join auction");
        assertTrue(house.contains("AuctionScreen") && house.contains("Shiny Eevee"), house);
        Play.type(":click Join auction");
        assertTrue(Play.tickUntil("Auction joined").contains("Auction joined"));
        // requestUntil answers the matching recorded requests, so a non-empty answer proves the
        // join POST was sent.
        assertTrue(!Play.requestUntil("POST /api/auctions/sessions/s1/join").isEmpty());
        Play.type(":esc", "/velneza auction leave");
        // §7 is the gray colour code; the exact string checks the message's colour as well as its
        // words.
        assertTrue(Play.tickUntil("Auction left").contains("§7Auction left."));
        assertTrue(!Play.requestUntil("POST /api/auctions/me/leave").isEmpty());
    }

    /** A live session that has moved past its first lot shows the lot it names as current. */
    @Test
    void liveSessionShowsItsCurrentLot() {
        // Re-seeds the list with a second house whose session names l3 as current while l2, listed
        // first, is already SOLD; the screen must show l3's title and not l2's.
        Play.put("/api/auctions/public", "{\"success\":true,\"houses\":[" + HOUSE + ",{\"house_id\":\"h2\",\"display_name_en\":\"Second Hall\",\"enabled\":true,"
                + "\"session\":{\"session_id\":\"s2\",\"house_id\":\"h2\",\"status\":\"LIVE\",\"current_lot_id\":\"l3\",\"state_version\":4,"
                + "\"lots\":[{\"lot_id\":\"l2\",\"title_en\":\"Sold Snorlax\",\"status\":\"SOLD\"},{\"lot_id\":\"l3\",\"title_en\":\"Golden Pikachu\",\"status\":\"LIVE\"}]}}]}");
        Play.type("/velneza auction");
        Play.screenUntil("Second Hall");
        class_437 browser = class_310.method_1551().field_1755;
        int w = Math.min(600, browser.field_22789 - 24), h = Math.min(410, browser.field_22790 - 24);
        // The extra 48 pixels aim one row below the first, at the second house.
        Play.type(":click " + ((browser.field_22789 - w) / 2 + 50) + " " + ((browser.field_22790 - h) / 2 + 54 + 48));
        String house = Play.screenUntil("LIVE AUCTION");
        assertTrue(house.contains("Golden Pikachu") && !house.contains("Sold Snorlax"), house);
    }

    /** The owner drives the live session, names a co-manager, places the house's NPC and opens a community house by command. */
    @Test
    void ownerControls() {
        // Joins the chat replies of both commands with the text tickUntil waited for, so both
        // confirmations are checked in one string.
        String said = Play.type("/velneza auction control h1 next", "/velneza auction manager h1 add Bob") + Play.tickUntil("ACL updated");
        assertTrue(said.contains("§aAuction action completed.") && said.contains("§aAuction manager ACL updated."), said);
        // 2 is the state_version of the seeded HOUSE session, the value the control call must
        // carry.
        assertTrue(Play.requests("POST /api/auctions/houses/h1/control/next").contains("\"expected_revision\":2"));
        assertTrue(Play.requests("POST /api/auctions/houses/h1/managers").contains("\"player\":\"Bob\""));
        Play.type("/velneza auction npc h1 spawn");
        assertTrue(Play.tickUntil("entity updated").contains("§aAuction entity updated."));
        // The second argument prints every recorded entity request when the assert fails.
        assertTrue(Play.requests("/api/auctions/houses/h1/entities/npc").contains("\"dimension\":\"minecraft:overworld\""), Play.requests("entities"));
        Play.type("/velneza auction community create h3 c1");
        assertTrue(Play.tickUntil("house created").contains("§aCommunity auction house created."));
        assertTrue(Play.requests("POST /api/auctions/community/houses").contains("\"community_id\":\"c1\""), Play.requests("community/houses"));
    }
}
