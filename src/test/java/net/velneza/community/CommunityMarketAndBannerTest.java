/*
 * Drives the community market and banner screens end to end against a backend whose answers Play
 * seeds per path and whose requests it logs. Each test acts through typed commands and pixel
 * clicks, then checks the logged request bodies and the dumped screen text. One @BeforeAll seeds
 * three NPCs, community c1 owned by ME, two market dashboards and the success answers each action
 * needs. Click positions are computed here from the open screen's width and height, so they only
 * land while this arithmetic matches the screens' layout. All tests share one joined session, and
 * they open screens through CommunityRemainingTest's rightClickNpc and hubTab.
 */
package net.velneza.community;

import static org.junit.jupiter.api.Assertions.assertTrue;

import net.minecraft.class_310;
import net.minecraft.class_332;
import net.velneza.Play;
import net.velneza.community.gui.CommunityMarketLayout;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The community owner's hub (hub NPC two blocks north), its market NPC (two blocks east) and a second community's market NPC (two blocks west). */
class CommunityMarketAndBannerTest {
    /**
     * The player's id as the backend holds it: it is the seller in c2's sale and listing, the
     * owner among c1's members, and part of the inventory path, so it has to be the id the client
     * asks with.
     */
    static final String ME = "f3d28cb072253cb1baeb2dadd2be89ae";

    @BeforeAll
    static void seed() {
        Play.joinServer("alpha.example");
        Play.put("/api/sessions/sync", "{\"validated\":true,\"session_key\":\"test-session\",\"progression_allowed\":true}");
        // Hub at z=-2, Trader at x=2 and Broker at x=-2, all at y=0, so from 0,0,0 each NPC is two
        // blocks away and rightClickNpc picks one by yaw alone: 180, -90 or 90.
        Play.put("/api/npcs/zone", "[{\"id\":\"hub\",\"name\":\"Hub\",\"is_active\":true,\"dimension\":\"minecraft:overworld\",\"x\":0,\"y\":0,\"z\":-2,"
                + "\"interaction_type\":\"menu\",\"interaction_target\":\"community_hub\"},"
                + "{\"id\":\"mkt\",\"name\":\"Trader\",\"is_active\":true,\"dimension\":\"minecraft:overworld\",\"x\":2,\"y\":0,\"z\":0,"
                + "\"interaction_type\":\"community_market\",\"interaction_target\":\"private:c1\"},"
                + "{\"id\":\"mkt2\",\"name\":\"Broker\",\"is_active\":true,\"dimension\":\"minecraft:overworld\",\"x\":-2,\"y\":0,\"z\":0,"
                + "\"interaction_type\":\"community_market\",\"interaction_target\":\"private:c2\"}]");
        // c1 starts at revision 3, which bannerSave expects back as expected_revision, and its
        // banner_data is empty.
        String community = "{\"id\":\"c1\",\"name\":\"North Alliance\",\"tag\":\"NA\",\"type\":\"open\",\"my_role\":\"owner\",\"level\":3,\"members_count\":1,\"revision\":3,\"banner_data\":\"\"}";
        Play.put("/api/community/communities/mine", "[" + community + "]");
        Play.put("/api/community/communities/c1", community); // the server keeps banner_data as the JSON text of the pixels
        Play.put("/api/community/communities/c1/members", "[{\"player_uuid\":\"" + ME + "\",\"username\":\"Tester\",\"role\":\"owner\"}]");
        Play.put("/api/community/active", "{\"community_id\":\"c1\"}");
        // c1's dashboard has no orders or listings, so its market opens empty; only c2's has sale
        // o2 (buyer already confirmed, revision 6) and listing l3 awaiting revalidation (revision
        // 2).
        Play.put("/api/community/communities/c1/market/dashboard", "{\"community_id\":\"c1\"}");
        Play.put("/api/community/communities/c2/market/dashboard", "{\"community_id\":\"c2\",\"my_sales\":[{\"order_id\":\"o2\",\"status\":\"WAITING_CONFIRMATION\","
                + "\"seller_uuid\":\"" + ME + "\",\"buyer_name\":\"Bob\",\"display_name\":\"Diamond\",\"quantity\":1,\"buyer_confirmed\":1,\"revision\":6}],"
                + "\"my_listings\":[{\"listing_id\":\"l3\",\"status\":\"REVALIDATION_REQUIRED\",\"seller_uuid\":\"" + ME + "\",\"display_name\":\"Emerald\",\"quantity\":1,\"revision\":2}]}");
        Play.put("/api/community/market/listings/l3/revalidate", "{\"success\":true}");
        Play.put("/api/community/market/orders/o2/confirm-delivery", "{\"success\":true}");
        Play.put("/api/community/communities/c1/market/listings", "{\"success\":true,\"listing_id\":\"l7\"}");
        // A stack of two tradeable Ruby Gems, so a typed quantity of 15 is over the stock while 1
        // is accepted.
        Play.put("/api/items/player/" + ME + "/inventory", "[{\"instance_id\":\"gem-1\",\"template_id\":\"gem\",\"name\":\"Ruby Gem\",\"category\":\"ITEMS\","
                + "\"item_type\":\"normal\",\"quantity\":2,\"rarity\":\"rare\",\"effective_tradeable\":1}]");
        // Waits until the client has fetched the NPC zone, so the NPCs exist before any test faces
        // them.
        Play.requestUntil("GET /api/npcs/zone");
        Play.type(":tick 50", ":esc"); // the first-join onboarding opens 40 ticks after joining
    }

    /** Draws the open screen once, as a frame does: the market takes its clickable zones from the last frame. */
    static String drawAndClick(int x, int y) {
        class_310 client = class_310.method_1551();
        // Renders one frame with the mouse at 0,0 and a zero partial tick; without it the click
        // below would be matched against the zones of a stale frame or of none.
        client.field_1755.method_25394(new class_332(client), 0, 0, 0f);
        // Returns the screen dump taken after the click, so callers can look for the status text
        // the click produced.
        return Play.type(":click " + x + " " + y, ":screen");
    }

    /**
     * Market NPC → Sell (backpack mode): nothing picked is refused, then more than the stack; the picked backpack
     * item is published with its instance, quantity and P$ price.
     */
    @Test
    void backpackListing() {
        class_310 client = class_310.method_1551();
        CommunityRemainingTest.rightClickNpc(-90f);
        Play.screenUntil("CommunityMarketScreen");
        // Example with w=500: panelW = max(380, min(1080, 488)) = 488, panelX = 6, tabW = (488 -
        // 46) / 4 = 110; a screen narrower than 392 keeps the 380 minimum and gets a negative
        // panelX.
        int w = client.field_1755.field_22789, h = client.field_1755.field_22790;
        int panelW = Math.max(380, Math.min(1080, w - 12)), panelH = Math.max(260, Math.min(600, h - 12));
        int panelX = (w - panelW) / 2, panelY = (h - panelH) / 2, tabW = (panelW - 28 - 18) / 4;
        int bodyX = panelX + 14, bodyY = panelY + 76, bodyW = panelW - 28, bodyH = panelH - 98;
        // The left backpack area takes 58% of the body, at least 180 px, and its grid starts 28 px
        // below bodyY.
        int leftW = Math.max(180, bodyW * 58 / 100), areaY = bodyY + 28;
        // The publish button lies 32 px right of the left area, and publishY works out to bodyY +
        // bodyH - 18.
        int publishX = bodyX + leftW + 12 + 20, publishY = areaY + bodyH - 28 - 30 + 12;
        // Clicks the second tab (i=1, 20 px in) up to 100 times, one tick apart, until the Secured
        // Backpack view shows; drawing before each click keeps the tab zones current.
        for (int i = 0; i < 100 && !drawAndClick(panelX + 14 + tabW + 6 + 20, panelY + 56).contains("Secured Backpack"); i++) Play.type(":tick 1");
        // the tab's refresh is awaited (a good refresh clears an error status), then errors are read at once
        String sell = "";
        // Polls for up to 200 ticks until the gem is listed and the synchronizing notice is gone.
        for (int i = 0; i < 200 && !(sell.contains("Ruby Gem") && !sell.contains("Synchronizing")); i++) sell = Play.type(":tick 1", ":screen");
        // Publishing with nothing picked must be refused with this status text.
        assertTrue(drawAndClick(publishX, publishY).contains("Select an item."));
        // Picks the first cell of the backpack grid, 18 px into the area.
        drawAndClick(bodyX + 8 + 10, areaY + 8 + 10);
        // The form column is the right 40% of the body, at least 160 px wide, and the quantity
        // field lies 200 px below bodyY.
        int formX = bodyX + bodyW - Math.max(160, bodyW * 40 / 100) + 10, qtyY = bodyY + 28 + 116 + 56;
        // The field holds 1, so typing 5 makes 15, more than the stack of 2.
        Play.type(":click " + (formX + 4) + " " + (qtyY + 5), ":type 5");
        assertTrue(drawAndClick(publishX, publishY).contains("Quantity exceeds stock."));
        Play.type(":press backspace"); // back to 1
        drawAndClick(publishX, publishY);
        // No price is typed, so the 1000 checked below comes from the form itself, and the
        // quantity is the 1 left after the backspace.
        String sent = Play.requestUntil("POST /api/community/communities/c1/market/listings");
        assertTrue(sent.contains("\"kind\":\"BACKPACK\"") && sent.contains("\"instance_id\":\"gem-1\"") && sent.contains("\"quantity\":1")
                && sent.contains("\"price_pokedollar\":1000"), sent);
        // The success text appears only once the publish answer has been read.
        assertTrue(Play.screenUntil("Listing published").contains("Listing published with secured LWC price."));
    }

    /**
     * The second market NPC (two blocks west) → My sales: the seller confirms a manual delivery the buyer already confirmed,
     * and an old listing's button revalidates it (with the manual-delivery declaration, for 7 days).
     */
    @Test
    void mySalesConfirmAndRevalidate() {
        class_310 client = class_310.method_1551();
        // Yaw 90 faces the Broker at x=-2, whose market belongs to c2.
        CommunityRemainingTest.rightClickNpc(90f);
        Play.screenUntil("CommunityMarketScreen");
        int w = client.field_1755.field_22789, h = client.field_1755.field_22790;
        int panelW = Math.max(380, Math.min(1080, w - 12)), panelH = Math.max(260, Math.min(600, h - 12));
        int panelX = (w - panelW) / 2, panelY = (h - panelH) / 2, tabW = (panelW - 28 - 18) / 4;
        int bodyX = panelX + 14, bodyY = panelY + 76, bodyW = panelW - 28, bodyH = panelH - 98;
        // Clicks the fourth tab (i=3), My sales, 10 px into it.
        Play.type(":click " + (panelX + 14 + 3 * (tabW + 6) + 10) + " " + (panelY + 49));
        // Waiting for the buyer's name makes sure the sale row is drawn before its button is
        // clicked.
        String sales = Play.screenUntil("Buyer: §eBob");
        // one row of listings: the settlements start below its grid
        int listingH = Math.min(Math.max(80, bodyH * 45 / 100), 110);
        // Example with h=480: panelH = 468 and bodyH = 370; 45% of that is 166, which the 80..110
        // clamp cuts to listingH = 110. The click lands 10 px into the 96-wide button that ends 10
        // px from the body's right edge, in the first settlement row below the listing grid.
        Play.type(":click " + (bodyX + bodyW - 96 - 10 + 10) + " " + (bodyY + 22 + listingH + 10 + 17 + 36 + 5));
        String sent = Play.requestUntil("POST /api/community/market/orders/o2/confirm-delivery");
        // 6 is o2's seeded revision; the failure message includes the screen as well.
        assertTrue(sent.contains("\"expected_revision\":6"), sales + sent);
        assertTrue(Play.screenUntil("Confirmation recorded").contains("Confirmation recorded."));
        // The listing's action button sits 12 px left of the first card's right edge and 10 px
        // below the grid top at bodyY + 22; the card size comes from
        // CommunityMarketLayout.cardSize.
        int card = CommunityMarketLayout.cardSize(bodyW, 6);
        Play.type(":click " + (bodyX + card - 12) + " " + (bodyY + 22 + 10));
        String revalidated = Play.requestUntil("POST /api/community/market/listings/l3/revalidate");
        assertTrue(revalidated.contains("\"manual_delivery_ack\":true") && revalidated.contains("\"expires_days\":7"), revalidated);
        assertTrue(Play.screenUntil("Listing revalidated").contains("Listing revalidated."));
    }

    /** Community tab → the crest → banner editor → a new tag and Save: the pixels and tag are sent, the hub comes back. */
    @Test
    void bannerSave() {
        class_310 client = class_310.method_1551();
        // The crest sits 25 px into the content area, whose corner is (px + 117, py + 70).
        int[] p = CommunityRemainingTest.hubTab(2, "North Alliance");
        int px = p[0], py = p[1];
        Play.type(":click " + (px + 117 + 25) + " " + (py + 70 + 25));
        Play.screenUntil("CommunityBannerEditorScreen");
        int cx = client.field_1755.field_22789 / 2, cy = client.field_1755.field_22790 / 2;
        // Clicking 135 px right of centre, past the tag's text, puts the cursor after "NA", so
        // typing B gives "NAB".
        Play.type(":click " + (cx + 135) + " " + (cy + 85), ":type B", ":click Save"); // past the text: the cursor goes to its end
        String sent = Play.requestUntil("PATCH /api/community/communities/c1?");
        // The pixels are sent as an array of strings starting with #, not as the empty text that
        // was seeded.
        assertTrue(sent.contains("\"banner_data\":[\"#"), sent);
        String stored = Play.get("/api/community/communities/c1"); // the log cuts the 4096 pixels short; the store has the whole body
        // The store at this path now holds the PATCH body. 3 is c1's seeded revision, and the
        // failure message is cut to 150 characters, or fewer for a shorter body.
        assertTrue(stored.contains("\"tag\":\"NAB\"") && stored.contains("\"expected_revision\":3"), stored.substring(0, Math.min(150, stored.length())));
        assertTrue(Play.screenUntil("CommunityHubScreen").contains("CommunityHubScreen")); // the editor closes once the answer is read
    }
    /** COMMUNITY_MARKET_UPDATED for the open market's community reloads it at once (well before its 5 s refresh); one for another community doesn't. */
    @Test
    void marketReloadsOnItsSocketMessage() throws InterruptedException {
        CommunityRemainingTest.rightClickNpc(-90f);
        Play.screenUntil("CommunityMarketScreen");
        // Waits for the first dashboard load so the count taken next comes after it.
        Play.requestUntil("GET /api/community/communities/c1/market/dashboard");
        long loads = marketLoads();
        // An update for c2 while c1's market is open.
        Play.backend().push("{\"event\":\"COMMUNITY_MARKET_UPDATED\",\"payload\":{\"community_id\":\"c2\"}}");
        // Ten rounds of 50 ms plus one tick give the message at least half a second to arrive and
        // be handled.
        for (int i = 0; i < 10; i++) {
            Thread.sleep(50);
            Play.type(":tick 1");
        }
        assertTrue(marketLoads() == loads, "another community's update leaves this market alone");
        Play.backend().push("{\"event\":\"COMMUNITY_MARKET_UPDATED\",\"payload\":{\"community_id\":\"c1\"}}");
        // Up to 40 rounds, about two seconds plus tick time, stopping as soon as a new load is
        // logged; this is shorter than the 5 s refresh.
        for (int i = 0; i < 40 && marketLoads() == loads; i++) {
            Thread.sleep(50);
            Play.type(":tick 1");
        }
        assertTrue(marketLoads() > loads, Play.requests("market"));
        // Closes the market so no screen is left open for the next test.
        Play.type(":esc");
    }

    private static long marketLoads() {
        // Each logged c1 dashboard request takes one line, so the line count is the number of
        // loads.
        return Play.requests("GET /api/community/communities/c1/market/dashboard").lines().count();
    }
}
