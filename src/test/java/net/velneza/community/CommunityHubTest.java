/*
 * Walks a player with no community through three NPCs from the backend's zone list, in the fixed
 * order the Order annotations set. First the hub: browse, join an open community and apply to one
 * that takes applications. Then the founder: get a quote and create a community. Last a market
 * NPC: get a quote and buy another community's offer. seed joins the world, registers every
 * backend answer and waits out the onboarding screen. click walks to an NPC's x and right-clicks
 * it.
 */
package net.velneza.community;

import static org.junit.jupiter.api.Assertions.assertTrue;

import net.minecraft.class_310;
import net.minecraft.class_437;
import net.velneza.Play;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

/** A player without a community meets the hub NPC and the founder NPC: browse, join, apply, create. */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class CommunityHubTest {
    @BeforeAll
    static void seed() {
        Play.joinServer("alpha.example");
        Play.put("/api/sessions/sync", "{\"validated\":true,\"session_key\":\"test-session\",\"progression_allowed\":true}");
        // The NPCs stand 20 blocks apart on x and two blocks ahead on z. click teleports to an
        // NPC's x at z 0 and looks straight ahead, so the right-click lands on that one NPC.
        Play.put("/api/npcs/zone", "[{\"id\":\"hub\",\"name\":\"Hub\",\"is_active\":true,\"dimension\":\"minecraft:overworld\",\"x\":0,\"y\":0,\"z\":2,"
                + "\"interaction_type\":\"menu\",\"interaction_target\":\"community_hub\"},"
                + "{\"id\":\"founder\",\"name\":\"Founder\",\"is_active\":true,\"dimension\":\"minecraft:overworld\",\"x\":20,\"y\":0,\"z\":2,"
                + "\"interaction_type\":\"menu\",\"interaction_target\":\"community_create\"},"
                + "{\"id\":\"trader\",\"name\":\"Trader\",\"is_active\":true,\"dimension\":\"minecraft:overworld\",\"x\":40,\"y\":0,\"z\":2,"
                + "\"interaction_type\":\"community_market\",\"interaction_target\":\"public:c2\"}]");
        Play.put("/api/community/communities/c2/market/public", "{\"community_id\":\"c2\",\"offers\":[{\"listing_id\":\"L1\",\"seller_uuid\":\"b0b\","
                + "\"seller_name\":\"Bob\",\"quantity\":1,\"price_pokedollar\":5000,\"price_lwc\":0.5,\"display_name\":\"Rare Candy\",\"kind\":\"BACKPACK\"}],"
                + "\"viewer_wallet\":{\"balance_lwc\":3}}");
        Play.put("/api/community/market/listings/L1/quote", "{\"quote_id\":\"mq1\",\"price_lwc\":0.5,\"price_pokedollar\":5000,\"expires_at_ms\":4102444800000}");
        Play.put("/api/community/communities/mine", "[]");
        // Card order matters: the open community is the first card and is joined directly; the
        // apply-only one is the second card, 38 px lower.
        Play.put("/api/community/communities", "[{\"id\":\"c2\",\"name\":\"South Wind\",\"tag\":\"SW\",\"type\":\"open\",\"level\":2,\"members_count\":5},"
                + "{\"id\":\"c3\",\"name\":\"East Guard\",\"tag\":\"EG\",\"type\":\"apply\",\"level\":4,\"members_count\":9}]");
        Play.put("/api/community/communities/creation-quote", "{\"quote_id\":\"q1\",\"sufficient\":true,\"expires_at_ms\":4102444800000}");
        Play.requestUntil("GET /api/npcs/zone");
        Play.type(":tick 50", ":esc"); // the first-join onboarding opens 40 ticks after joining
    }

    /**
     * Waits past the window in which clicks are swallowed, teleports in front of the NPC, faces it
     * and right-clicks. It then gives three ticks for the menu to open and returns the screen
     * dump.
     */
    static String click(int npcX) throws InterruptedException {
        Thread.sleep(150); // clicks closer than 100 ms to the last one are swallowed
        assertTrue(!Play.type(":esc", ":tp " + npcX + " 0 0", ":look 0 0", ":tick 2", ":rightclick").contains("[game]")); // no screen kept the click, and the game didn't use it itself
        return Play.type(":tick 3", ":screen");
    }

    @Test
    @Order(1)
    void browseAndJoin() throws InterruptedException {
        click(0);
        class_437 hub = class_310.method_1551().field_1755;
        // The screen size read here feeds the dialog coordinates below, so those clicks follow the
        // centred layout at any size.
        int w = hub.field_22789, h = hub.field_22790;
        int[] p = HubLayout.panel();
        int px = p[0], py = p[1], panelW = p[2];
        // Picks tab index 1 of 3, the list in which South Wind is awaited on the next line.
        HubLayout.clickTab(p, 1, 3);
        String browse = Play.screenUntil("South Wind");
        // The content area starts 117 px right of the panel's left edge and 45 px below its top,
        // and is 132 px narrower than the panel.
        int contentX = px + 117, contentY = py + 45, contentW = panelW - 132;
        // 40 px in from the content's right edge and 65 px down is the first card's button, here
        // the open community.
        Play.type(":click " + (contentX + contentW - 40) + " " + (contentY + 65));
        // This point in a centred 200 x 100 box, 55 px in and 77 px down, confirms the join that
        // the chat line below reports.
        Play.type(":click " + ((w - 200) / 2 + 55) + " " + ((h - 100) / 2 + 77));
        assertTrue(Play.tickUntil("You have joined").contains("You have joined South Wind!"), browse);
        assertTrue(Play.requestUntil("/c2/join").contains("POST"));
        // The second card, 38 px lower, is apply-only, so its button opens the application screen
        // instead of joining.
        Play.type(":click " + (contentX + contentW - 40) + " " + (contentY + 65 + 38));
        String apply = Play.screenUntil("SUBMIT");
        assertTrue(apply.contains("CommunityApplicationScreen") && apply.contains("East Guard"), apply);
        Play.type(":click ✔ SUBMIT");
        // Submitting an empty message keeps the screen up with this prompt instead of sending an
        // application.
        assertTrue(Play.screenUntil("Write a short message").contains("Write a short message"), "an empty application is refused");
        // Clicking 60, 90 focuses the message field before typing; the request check below shows
        // the text that was sent.
        Play.type(":click 60 90", ":type I build farms", ":click ✔ SUBMIT");
        assertTrue(Play.tickUntil("Application submitted").contains("Application submitted successfully to §dEast Guard"));
        assertTrue(Play.requestUntil("/c3/applications").contains("I build farms"));
    }

    /** The founder NPC opens the creation form; a quote is asked, then the community is created with it. */
    @Test
    @Order(2)
    void createACommunity() throws InterruptedException {
        assertTrue(click(20).contains("CREATE A COMMUNITY"));
        // Fills the name and tag fields; the tag typed as "it" goes out upper-cased as IT in the
        // create request.
        Play.type(":click 70 8", ":type Iron Tide", ":click 270 8", ":type it", ":click §6§l✦ GET QUOTE");
        String quote = Play.screenUntil("CONFIRM & PAY");
        assertTrue(quote.contains("Quote ready") && !Play.requestUntil("POST /api/community/communities/creation-quote").isEmpty(), quote);
        // Replaces the browse-list answer on the same path, so the creation POST gets the new
        // community back.
        Play.put("/api/community/communities", "{\"community\":{\"id\":\"c9\",\"name\":\"Iron Tide\"}}");
        Play.type(":click §a§l✔ CONFIRM & PAY");
        assertTrue(Play.tickUntil("was created").contains("Community Iron Tide was created!"));
        // The trailing space matches the create call itself, not longer paths under /communities
        // such as /creation-quote.
        String created = Play.requestUntil("POST /api/community/communities ");
        assertTrue(created.contains("\"name\":\"Iron Tide\"") && created.contains("\"tag\":\"IT\"") && created.contains("\"quote_id\":\"q1\""), created);
    }

    /** A market NPC shows another community's public offers; a card asks a quote, and the purchase is made with it. */
    @Test
    @Order(3)
    void buyOnAPublicMarket() throws InterruptedException {
        click(40);
        Play.screenUntil("Rare Candy");
        class_437 market = class_310.method_1551().field_1755;
        int w = market.field_22789, h = market.field_22790;
        // The panel is clamped to 380 to 1080 px wide and 260 to 600 px tall, with a 6 px margin
        // on each side; on a 426 x 240 screen it is 414 x 260, so its top sits 10 px above the
        // screen.
        int panelW = Math.max(380, Math.min(1080, w - 12)), panelH = Math.max(260, Math.min(600, h - 12));
        // This point falls on the first offer card, 14 + 20 px into the panel and 76 + 56 px down;
        // clicking it asks for the quote awaited next.
        Play.type(":click " + ((w - panelW) / 2 + 14 + 20) + " " + ((h - panelH) / 2 + 76 + 56));
        assertTrue(!Play.requestUntil("POST /api/community/market/listings/L1/quote").isEmpty());
        String confirm = Play.screenUntil("BUY NOW");
        assertTrue(confirm.contains("SECURE PURCHASE CONFIRMATION") && confirm.contains("Rare Candy"), confirm);
        int cw = Math.min(440, w - 20);
        // The confirmation card is at most 440 px wide and 246 tall, centred. Its buy button sits
        // 24 + 80 px in from the left and 38 - 12 = 26 px above the card's bottom.
        Play.type(":click " + ((w - cw) / 2 + 24 + 80) + " " + ((h - 246) / 2 + 246 - 38 + 12));
        String bought = Play.requestUntil("/api/community/market/listings/L1/buy");
        // The buy request must carry mq1, the quote id from the quote answer, which ties the
        // purchase to that quote.
        assertTrue(bought.contains("\"quote_id\":\"mq1\""), bought);
    }
}
