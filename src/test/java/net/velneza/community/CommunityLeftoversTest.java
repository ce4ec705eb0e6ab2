/*
 * Checks what a community owner does from the hub (treasury donation, technology upgrade, audit
 * log, market listing), the admin editors for NPCs, dialogues and world objects, the auction
 * editors, and the trade and phone actions of the interaction wheel. seed registers the backend
 * answers, waits for the zone NPC request, dismisses the onboarding, places Bob south of the
 * origin and hands over the scanning item; every test relies on that shared world. Hub tests go
 * through hubTab and then click at coordinates computed from the panel rectangle it returns. Wheel
 * tests go through scan and pick, which turn an index into a point on a circle.
 */
package net.velneza.community;

import static org.junit.jupiter.api.Assertions.assertTrue;

import net.minecraft.class_310;
import net.minecraft.class_332;
import net.velneza.Play;
import net.velneza.community.gui.CommunityHubNavigation;
import net.velneza.items.ItemManager;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The community owner's treasury donation and audit log from the hub (hub NPC two blocks north), and the PokéPhone
 * actions of the interaction wheel (Bob two blocks south, scanned with a Pokédex).
 */
class CommunityLeftoversTest {
    static final String BOB = "faa5dca3c3d4354bae1bdde9e5a14b3b"; // the id the game derives for Bob offline
    /**
     * My player id, used for the membership, the admin session check and the trade's inviter; the
     * donation request shows it in dashed form.
     */
    static final String ME = "f3d28cb072253cb1baeb2dadd2be89ae";

    @BeforeAll
    static void seed() {
        Play.joinServer("alpha.example");
        Play.put("/api/sessions/sync", "{\"validated\":true,\"session_key\":\"test-session\",\"progression_allowed\":true}");
        // The only zone NPC: it stands at z -2 and its menu interaction opens community_hub, which
        // is what hubTab right-clicks.
        Play.put("/api/npcs/zone", "[{\"id\":\"hub\",\"name\":\"Hub\",\"is_active\":true,\"dimension\":\"minecraft:overworld\",\"x\":0,\"y\":0,\"z\":-2,"
                + "\"interaction_type\":\"menu\",\"interaction_target\":\"community_hub\"}]");
        // The owner role with level 3 is what the hub's technology and management tabs are opened
        // with.
        Play.put("/api/community/communities/mine", "[{\"id\":\"c1\",\"name\":\"North Alliance\",\"tag\":\"NA\",\"type\":\"open\",\"my_role\":\"owner\",\"level\":3,\"members_count\":2}]");
        Play.put("/api/community/communities/c1", "{\"id\":\"c1\",\"name\":\"North Alliance\",\"tag\":\"NA\",\"type\":\"open\",\"level\":3,\"members_count\":2}");
        Play.put("/api/community/communities/c1/members", "[{\"player_uuid\":\"" + ME + "\",\"username\":\"Tester\",\"role\":\"owner\"}]");
        Play.put("/api/community/active", "{\"community_id\":\"c1\"}");
        Play.put("/api/community/communities/c1/audit", "[{\"action\":\"TREASURY_DONATION\",\"actor_name\":\"Bob\",\"created_at_ms\":1700000000000}]");
        Play.put("/api/community/communities/c1/treasury/donate", "{\"treasury\":{\"balance_lwc\":5}}");
        // Combat is at level 0 with a quote to level 1, and the treasury of 500 is the text
        // technologyUpgrade waits for.
        Play.put("/api/community/communities/c1/progression", "{\"technologies\":[{\"domain\":\"commerce\",\"level\":1},{\"domain\":\"combat\",\"level\":0,"
                + "\"next_quote\":{\"to_level\":1,\"cost_lwc\":100}}],\"treasury\":{\"balance_lwc\":500}}");
        // The quote id and signature must be echoed unchanged in the upgrade request.
        Play.put("/api/community/communities/c1/technologies/combat/quote", "{\"quote_id\":\"q7\",\"signature\":\"sig7\"}");
        Play.put("/api/community/communities/c1/expertise/upgrade", "{\"success\":true}");
        Play.put("/api/community/communities/c1/market", "[]");
        Play.put("/api/community/communities/c1/market/dashboard", "{\"community_id\":\"c1\"}");
        Play.put("/api/community/communities/c1/market/listings", "{\"success\":true,\"listing_id\":\"l9\"}");
        // The admin session check for my id grants globalAdmin; the admin tests wait for this
        // request before opening admin menus.
        Play.put("/api/pokevent/admin/check-session/" + ME, "{\"loggedIn\":true,\"permissions\":{\"globalAdmin\":true}}");
        // The existing NPC oak must still be listed next to the one adminCreatesAnNpc adds.
        Play.put("/api/npcs", "[{\"id\":\"oak\",\"name\":\"Oak\",\"is_active\":true,\"dimension\":\"minecraft:overworld\",\"x\":0,\"y\":0,\"z\":9}]");
        Play.put("/api/dialogues", "{\"success\":true}");
        Play.put("/api/world_objects", "{\"success\":true,\"id\":\"wo5\"}");
        // Session s1's state_version 4 is what lot creation sends as its expected_revision.
        Play.put("/api/auctions/houses/h1/manage", "{\"success\":true,\"house\":{\"house_id\":\"h1\",\"sessions\":[{\"session_id\":\"s1\","
                + "\"house_id\":\"h1\",\"title_en\":\"Rare lots\",\"status\":\"SCHEDULED\",\"state_version\":4}]}}");
        Play.put("/api/auctions/houses/h1", "{\"success\":true,\"snapshot\":{\"house_id\":\"h1\",\"revision\":7}}");
        Play.put("/api/auctions/houses/h1/sessions", "{\"success\":true}");
        Play.put("/api/auctions/sessions/s1/lots", "{\"success\":true}");
        Play.put("/api/trade-v2/invite", "{\"success\":true,\"trade\":{\"id\":\"t5\"}}");
        // The trade's revision 3 and offer hash h3 must come back in both the item offer and the
        // commit.
        Play.put("/api/trade-v2/state/t5", "{\"success\":true,\"trade\":{\"id\":\"t5\",\"status\":\"PENDING\",\"revision\":3,\"offer_hash\":\"h3\","
                + "\"inviter\":{\"uuid\":\"" + ME + "\",\"username\":\"Tester\"},\"invitee\":{\"uuid\":\"" + BOB + "\",\"username\":\"Bob\"}}}");
        Play.put("/api/trade-v2/t5/offer/items", "{\"success\":true}");
        Play.put("/api/trade-v2/t5/commit", "{\"success\":true}");
        Play.put("/api/social/contacts/request", "{\"id\":\"cr1\"}");
        Play.put("/api/social/calls", "{\"call_id\":\"call1\",\"status\":\"RINGING\"}");
        // Waits for the zone NPC request so that the hub NPC exists before any test right-clicks
        // it.
        Play.requestUntil("GET /api/npcs/zone");
        Play.type(":tick 50", ":esc"); // the first-join onboarding opens 40 ticks after joining
        Play.type(":player Bob 0 0 2", ":give cobblemon:pokedex_red");
    }

    /** Opens the hub from its NPC and clicks the sidebar tab i; answers {px, py, panelW, panelH}. */
    static int[] hubTab(int i, String title) {
        // The cap of five escapes keeps the loop finite if a screen keeps reopening another one.
        for (int esc = 0; esc < 5 && class_310.method_1551().field_1755 != null; esc++) Play.type(":esc"); // a screen may go back to the one it came from
        // Stands at the origin facing the hub NPC at z -2, and ticks twice so the new pose applies
        // before the click.
        Play.type(":tp 0 0 0", ":look 180 0", ":tick 2");
        // as a player does, clicks again while the hub hasn't opened (a click within 100 ms of the last one is swallowed)
        for (int tries = 0; tries < 3; tries++) {
            try {
                // Sleeping 150 ms puts each try more than 100 ms after the previous click.
                Thread.sleep(150);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            assertTrue(!Play.type(":rightclick").contains("[game]")); // no screen kept the click, and the game didn't use it itself
            // Stops at the first try that opens the hub; after three tries it goes on and lets the
            // title wait below decide.
            if (Play.screenUntil("CommunityHubScreen").contains("CommunityHubScreen")) {
                break;
            }
        }
        // The hub panel's rectangle as {px, py, panelW, panelH}, which every coordinate below is
        // derived from.
        int[] p = HubLayout.panel();
        // The tab count comes from CommunityHubNavigation.tabs(true), so the click follows the
        // number of tabs it lists.
        HubLayout.clickTab(p, i, CommunityHubNavigation.tabs(true).size());
        // Waiting for the tab's title ensures callers click in a tab that has been drawn.
        Play.screenUntil(title);
        return p;
    }

    /** Technology tab → Donate: the amount over the wallet is refused, then the donation reaches the treasury. */
    @Test
    void treasuryDonation() {
        // Tab 3 is the technology tab, whose details column is titled DETAILS.
        int[] p = hubTab(3, "DETAILS");
        // The content area starts 117 right of and 70 below the panel corner and is 132 narrower;
        // for a panel at (10, 20) that is 500 wide, contentX is 127, contentY is 90 and contentW
        // is 368.
        int contentX = p[0] + 117, contentY = p[1] + 70, contentW = p[2] - 132;
        // The details column is the last 140 pixels of the content, and its button row lies 26
        // above the bottom of a tree that is panelH minus 80 tall; with panelH 300 and contentY
        // 90, donBy is 90 + 220 - 26 = 284.
        int dX = contentX + contentW - 140, donBy = contentY + p[3] - 80 - 26;
        Play.type(":click " + (dX + 20) + " " + (donBy + 5));
        class_310 client = class_310.method_1551();
        // The donation menu is 280 by 215 and centred on the screen.
        int menuX = (client.field_1755.field_22789 - 280) / 2, menuY = (client.field_1755.field_22790 - 215) / 2;
        // A wallet of 2 with an amount of 5 must be refused before anything is posted.
        wallet(2);
        // The confirm button sits 20 in from the menu's left edge and 20 above its bottom.
        String confirm = ":click " + (menuX + 20) + " " + (menuY + 215 - 20);
        // The refusal shows the wallet with four decimals.
        assertTrue(Play.type(":type 5", confirm).contains("Insufficient real LWC balance (you have 2.0000 LWC)"));
        // Raising the wallet to 10 lets the same confirm click go through, with the amount still
        // typed in.
        wallet(10);
        Play.type(confirm);
        assertTrue(Play.tickUntil("Donation of").contains("Donation of 5.000000 LWC sent successfully!"));
        String sent = Play.requestUntil("POST /api/community/communities/c1/treasury/donate");
        // The request carries my dashed id in its query, the amount 5.0 and a key that starts with
        // community-donation-.
        assertTrue(sent.contains("player_uuid=f3d28cb0-7225") && sent.contains("\"amount\":5.0") && sent.contains("community-donation-"), sent);
    }

    /** Technology tab → the Combat branch → its next tier's upgrade: quoted, then paid from the treasury. */
    @Test
    void technologyUpgrade() {
        int[] p = hubTab(3, "DETAILS");
        Play.screenUntil("500.0000 LWC"); // the treasury comes with the community's progression
        int contentX = p[0] + 117, contentY = p[1] + 70, treeH = p[3] - 80, dX = contentX + p[2] - 132 - 140;
        // Clicks the Combat branch in the tree; with treeH 220 the row is (220 - 28) / 12 = 16
        // pixels further down, at contentY + 20.
        Play.type(":click " + (contentX + 30) + " " + (contentY + 4 + (treeH - 28) / 12));
        // The same spot as the donate button in treasuryDonation, clicked now that the Combat
        // branch is selected.
        Play.type(":click " + (dX + 20) + " " + (contentY + treeH - 26 + 5));
        assertTrue(Play.tickUntil("Technology upgraded").contains("§aTechnology upgraded!"));
        // The quote is requested with the branch's current level 0 as expected_level.
        assertTrue(Play.requestUntil("GET /api/community/communities/c1/technologies/combat/quote").contains("expected_level=0"));
        String sent = Play.requestUntil("POST /api/community/communities/c1/expertise/upgrade");
        // The upgrade is paid with the quote exactly as the backend issued it.
        assertTrue(sent.contains("\"quote_id\":\"q7\"") && sent.contains("\"signature\":\"sig7\""), sent);
    }

    /** Management tab → the audit button opens the staff audit log with its entries. */
    @Test
    void auditLog() {
        // Tab 8 is the management tab.
        int[] p = hubTab(8, "MANAGEMENT & SECURITY");
        // The content is split into two columns, each at least 95 wide, with an 8-pixel gap; with
        // a content width of 368, colW is (368 - 8) / 2 = 180.
        int contentX = p[0] + 117, top = p[1] + 70 + 17, colW = Math.max(95, (p[2] - 132 - 8) / 2);
        // The audit button lies in the right column, 151 below the top of the columns.
        Play.type(":click " + (contentX + colW + 8 + 20) + " " + (top + 81 + 70));
        String audit = Play.screenUntil("STAFF AUDIT LOG");
        assertTrue(audit.contains("CommunityAuditScreen") && Play.screenUntil("Bob").contains("Bob"), audit);
        // The audit log is fetched with a limit of 100 entries.
        assertTrue(Play.requestUntil("GET /api/community/communities/c1/audit").contains("limit=100"));
    }

    /**
     * Management tab → Community Market → Sell → Minecraft item (manual delivery): without the declaration the listing
     * is refused; with it, the item, name, quantity and P$ price are published.
     */
    @Test
    void marketListingCreation() {
        int[] p = hubTab(8, "MANAGEMENT & SECURITY");
        int top = p[1] + 70 + 17;
        class_310 client = class_310.method_1551();
        // the market opens once the hub holds the community's progression (Commerce I)
        for (int i = 0; i < 100 && !(client.field_1755 instanceof net.velneza.community.gui.CommunityMarketScreen); i++) {
            // Clicks the left column's button at the same height as the audit button, ticking
            // twice between tries, for up to 100 tries until the market screen is open.
            Play.type(":click " + (p[0] + 117 + 20) + " " + (top + 81 + 70), ":tick 2");
        }
        Play.screenUntil("CommunityMarketScreen");
        int w = client.field_1755.field_22789, h = client.field_1755.field_22790;
        // The panel is the window less a 12-pixel margin, clamped between 380 and 1080 wide and
        // between 260 and 600 tall. On an 854 by 480 window, panelW is 842 and panelH is 468, the
        // panel sits at (6, 6), and four tabs share 842 - 28 - 18, so tabW is 199.
        int panelW = Math.max(380, Math.min(1080, w - 12)), panelH = Math.max(260, Math.min(600, h - 12));
        int panelX = (w - panelW) / 2, panelY = (h - panelH) / 2, tabW = (panelW - 28 - 18) / 4;
        int bodyX = panelX + 14, bodyY = panelY + 76, bodyW = panelW - 28, bodyH = panelH - 98;
        // The left pane takes 58% of the body and is at least 180 wide; with bodyW 814 it is 472
        // wide, and areaY is 82 + 28 = 110.
        int leftW = Math.max(180, bodyW * 58 / 100), areaY = bodyY + 28;
        // The publish button is in the right pane near the bottom; on the window above it is at
        // (524, 434).
        String publish = ":click " + (bodyX + leftW + 12 + 20) + " " + (areaY + bodyH - 28 - 30 + 12);
        // The second tab, which is Sell.
        clickUntil(panelX + 14 + tabW + 6 + 20, panelY + 56, "§b§l📦 Sell");
        // The item-type choice in the right half of the body row.
        clickUntil(bodyX + (bodyW - 12) / 2 + 12 + 20, bodyY + 11, "§b§l📦 Minecraft Item");
        // The form column is the body's right 40%, at least 160 wide; its first field is 160 below
        // the top of the body.
        int formX = bodyX + bodyW - Math.max(160, bodyW * 40 / 100) + 10 + 10, fieldY = bodyY + 28 + 116 + 16;
        // on the stand-in's small window the publish button overlaps the id field's top, so the fields are clicked low
        Play.type(":click " + formX + " " + fieldY, ":type minecraft:diamond", ":click " + formX + " " + (fieldY + 28));
        // read at once: the next good refresh clears an error status
        String refused = Play.type(":type Diamonds", publish, ":screen");
        assertTrue(refused.contains("Accept the manual-delivery declaration."), refused);
        // Ticks the manual-delivery declaration, 36 in and 123 below the top of the area.
        Play.type(":click " + (bodyX + 36) + " " + (areaY + 123));
        // Drawing once records the screen's clickable zones for its current state before publish
        // is clicked.
        draw();
        Play.type(publish);
        assertTrue(Play.screenUntil("Listing published").contains("Listing published with secured LWC price."));
        String sent = Play.requestUntil("POST /api/community/communities/c1/market/listings");
        // The price of 1000 is whatever the form already held, since the test never types a price.
        assertTrue(sent.contains("\"kind\":\"MANUAL_MC\"") && sent.contains("\"item_id\":\"minecraft:diamond\"")
                && sent.contains("\"display_name\":\"Diamonds\"") && sent.contains("\"price_pokedollar\":1000"), sent);
    }

    /** Admin NPC menu → + New NPC → an id → Save: the NPC is sent at the admin's position, back to the list, which holds it. */
    @Test
    void adminCreatesAnNpc() {
        // Admin menus need the admin session check to have been answered first.
        Play.requestUntil("check-session");
        Play.type(":tp 0 0 30", ":look 0 0"); // the new NPC stands where the admin stands
        Play.type(":esc", "/velneza admin npc menu");
        Play.screenUntil("Oak");
        Play.type(":click + Nouveau PNJ");
        Play.screenUntil("AdminNpcEditScreen");
        // The id bad id contains a space and must be refused without sending anything.
        Play.type(":click ID", ":type bad id", ":click Sauvegarder");
        assertTrue(Play.screenUntil("Erreur: ID invalide").contains("Erreur: ID invalide ou vide"), "an id with a space is refused");
        Play.type(":click ID");
        // Six backspaces erase the six characters of bad id.
        for (int i = 0; i < 6; i++) Play.type(":press backspace");
        Play.type(":type guide_1", ":click Sauvegarder");
        // The trailing space limits the match to POST /api/npcs itself and excludes paths such as
        // /api/npcs/zone.
        String sent = Play.requestUntil("POST /api/npcs ");
        assertTrue(sent.contains("\"id\":\"guide_1\"") && sent.contains("\"display_name\":\"Nouveau NPC\""), sent);
        String list = Play.screenUntil("(guide_1)");
        // The list after saving holds both the seeded oak and the new guide_1.
        assertTrue(list.contains("AdminNpcListScreen") && list.contains("(oak)") && list.contains("(guide_1)"), list);
    }

    /** Admin dialogue menu → + Nouveau: the new dialogue (one START node) is stored, its graph editor opens and saves it again. */
    @Test
    void adminCreatesADialogue() {
        Play.requestUntil("check-session");
        Play.type(":esc", "/velneza admin dialogue menu");
        Play.screenUntil("AdminDialogueListScreen");
        Play.type(":click + Nouveau");
        String created = Play.requestUntil("POST /api/dialogues");
        // Creating a dialogue posts it at once, with one START node as its entry.
        assertTrue(created.contains("\"name\":\"Nouveau Dialogue\"") && created.contains("\"entry_node_id\":\"START\""), created);
        assertTrue(Play.screenUntil("AdminDialogueGraphScreen").contains("AdminDialogueGraphScreen"));
        // Creation has already posted once, so the save is recognised by the count going above
        // this value.
        int before = (int) Play.backend().log().stream().filter(l -> l.contains("POST /api/dialogues")).count();
        Play.type(":click \uD83D\uDCBE Sauvegarder");
        // Waits up to 500 ticks of 20 ms each for one more dialogue POST.
        for (int i = 0; i < 500 && Play.backend().log().stream().filter(l -> l.contains("POST /api/dialogues")).count() == before; i++) {
            Play.type(":tick 1");
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        assertTrue(Play.backend().log().stream().filter(l -> l.contains("POST /api/dialogues")).count() > before, "the editor saves the dialogue");
        Play.screenUntil("AdminDialogueListScreen"); // the editor goes back to the list once the save is answered
    }

    /** Admin world-object menu → + Head → Save: the object is sent and takes the id the backend gives it. */
    @Test
    void adminCreatesAWorldObject() {
        Play.requestUntil("check-session");
        Play.type(":esc", "/velneza admin wo menu");
        Play.screenUntil("AdminWorldObjectListScreen");
        Play.type(":click + Head");
        Play.screenUntil("AdminWorldObjectEditScreen");
        Play.type(":click Sauvegarder");
        String sent = Play.requestUntil("POST /api/world_objects");
        // Without any editing, the object goes out with the default object id pnj_head and a
        // default name.
        assertTrue(sent.contains("\"object_id\":\"pnj_head\"") && sent.contains("\"name\":\"Nouveau HEAD\""), sent);
        assertTrue(Play.screenUntil("AdminWorldObjectListScreen").contains("AdminWorldObjectListScreen"));
    }

    /** My auction house's management: + Lot in the selected session, then + Session, each created from its editor. */
    @Test
    void auctionLotAndSessionEditors() {
        Play.type(":esc", "/velneza auction manage h1");
        Play.screenUntil("Rare lots");
        Play.type(":click + Lot");
        Play.screenUntil("AuctionLotEditorScreen");
        Play.type(":click Title EN", ":type Shiny Eevee", ":click Create lot");
        String lot = Play.requestUntil("POST /api/auctions/sessions/s1/lots");
        // The lot is created in the selected session s1 and sends its state_version 4 as
        // expected_revision.
        assertTrue(lot.contains("\"title_en\":\"Shiny Eevee\"") && lot.contains("\"expected_revision\":4"), lot);
        Play.screenUntil("AuctionManageScreen");
        Play.type(":click + Session");
        Play.screenUntil("AuctionSessionEditorScreen");
        Play.type(":click Title EN", ":type Sunday sale", ":click Create schedule");
        String session = Play.requestUntil("POST /api/auctions/houses/h1/sessions");
        // A schedule created without choosing a recurrence is sent with NONE.
        assertTrue(session.contains("\"title_en\":\"Sunday sale\"") && session.contains("\"recurrence_kind\":\"NONE\""), session);
        assertTrue(Play.screenUntil("AuctionManageScreen").contains("AuctionManageScreen"));
    }

    /** Wheel → Trade → Add asset: a backpack item picked and added to my offer, then the trade completed. */
    @Test
    void tradeItemPickerAndCommit() {
        int[] wheel = scan();
        // Trade is the entry at index 0 of the wheel's 7 entries.
        pick(wheel, 0, 7); // Trade
        Play.screenUntil("Bob");
        // A pushed inventory update fills the backpack with one tradeable item.
        Play.backend().push("{\"event\":\"INVENTORY_UPDATE\",\"payload\":{\"items\":[{\"instance_id\":\"gem-1\",\"template_id\":\"gem\","
                + "\"name\":\"Ruby Gem\",\"category\":\"ITEMS\",\"item_type\":\"normal\",\"quantity\":2,\"rarity\":\"rare\",\"effective_tradeable\":1}]}}");
        // Waits up to 250 ticks for ItemManager to hold the pushed item before the picker is
        // opened.
        for (int i = 0; i < 250 && ItemManager.get().getAllItems().isEmpty(); i++) Play.type(":tick 1");
        Play.type(":click Add asset");
        Play.screenUntil("Ruby Gem");
        class_310 client = class_310.method_1551();
        // The picker is at most 560 by 410, keeps a 24-pixel margin inside the screen and is
        // centred.
        int w = Math.min(560, client.field_1755.field_22789 - 24), h = Math.min(410, client.field_1755.field_22790 - 24);
        int sx = (client.field_1755.field_22789 - w) / 2, sy = (client.field_1755.field_22790 - h) / 2;
        // Clicks the first item row, then the add button near the picker's bottom-right corner.
        Play.type(":click " + (sx + 40) + " " + (sy + 98 + 10), ":click " + (sx + w - 100) + " " + (sy + h - 20));
        String items = Play.requestUntil("POST /api/trade-v2/t5/offer/items");
        // The offer carries the picked instance and the trade's revision 3.
        assertTrue(items.contains("\"instance_id\":\"gem-1\"") && items.contains("\"expected_revision\":3"), items);
        Play.screenUntil("PENDING");
        Play.type(":click Complete");
        String commit = Play.requestUntil("POST /api/trade-v2/t5/commit");
        // Completing the trade sends back the offer hash and revision that the trade state gave.
        assertTrue(commit.contains("\"offer_hash\":\"h3\"") && commit.contains("\"expected_revision\":3"), commit);
    }

    /** The wheel's PokéPhone → Contact sends a contact request for Bob; → Message opens the phone's SMS app; → Call calls Bob. */
    @Test
    void pokePhoneFromTheWheel() {
        int[] wheel = scan();
        // Index 4 of 7 opens the phone submenu, whose 4 entries are picked on the same circle.
        pick(wheel, 4, 7); // PokéPhone
        pick(wheel, 0, 4); // Contact
        assertTrue(Play.tickUntil("Contact request sent").contains("Contact request sent to Bob."));
        assertTrue(Play.requestUntil("POST /api/social/contacts/request").contains(BOB));
        // Each phone action starts from a fresh scan, with the wheel reopened on Bob.
        wheel = scan();
        pick(wheel, 4, 7);
        pick(wheel, 1, 4); // Message
        assertTrue(Play.screenUntil("ModernLeaguePhoneScreen").contains("ModernLeaguePhoneScreen"));
        wheel = scan();
        pick(wheel, 4, 7);
        pick(wheel, 2, 4); // Call
        assertTrue(Play.requestUntil("POST /api/social/calls").contains("\"target_uuid\":\"" + BOB));
        assertTrue(Play.screenUntil("ModernLeaguePhoneScreen").contains("ModernLeaguePhoneScreen"));
    }

    /** Draws the open screen once, as a frame does: the market takes its clickable zones from the last frame. */
    static void draw() {
        class_310 client = class_310.method_1551();
        // Renders once with the mouse at (0, 0) and a partial tick of 0.
        client.field_1755.method_25394(new class_332(client), 0, 0, 0f);
    }

    /** Clicks the drawn control at x y until the screen shows the text (the market draws nothing while loading). */
    static void clickUntil(int x, int y, String text) {
        // Tries up to 100 times, drawing before each click so the click lands on zones from the
        // screen's current state.
        for (int i = 0; i < 100; i++) {
            draw();
            Play.type(":click " + x + " " + y);
            if (Play.type(":tick 1", ":screen").contains(text)) break;
        }
        // A last draw so that the caller's next click sees the zones of the screen that now shows.
        draw();
    }

    /**
     * Closes up to five screens, stands at the origin facing Bob at z 2, and holds the right mouse
     * button to open the interaction wheel. It returns the wheel's centre and a radius of a third
     * of the shorter side, clamped between 82 and 132; on an 854 by 480 screen, 480 / 3 = 160 is
     * clamped to 132.
     */
    static int[] scan() {
        class_310 client = class_310.method_1551();
        for (int i = 0; i < 5 && client.field_1755 != null; i++) Play.type(":esc");
        Play.type(":tp 0 0 0", ":look 0 0");
        Play.type(":hold key.mouse.right");
        String wheel = Play.screenUntil("PlayerInteractionWheelScreen");
        Play.type(":release key.mouse.right");
        assertTrue(wheel.contains("Bob"), wheel);
        int w = client.field_1755.field_22789, h = client.field_1755.field_22790;
        return new int[] {w / 2, h / 2, Math.max(82, Math.min(132, Math.min(w, h) / 3))};
    }

    /**
     * Entry i of n lies on the wheel's circle, starting at the top and stepping clockwise by 2π /
     * n. For i 4, n 7 and radius 132, the angle is about 2.02 rad, giving x = cx - 57 and y = cy +
     * 119.
     */
    static void pick(int[] wheel, int i, int n) {
        double angle = -Math.PI / 2 + i * Math.PI * 2 / n;
        int x = wheel[0] + (int) Math.round(Math.cos(angle) * wheel[2]), y = wheel[1] + (int) Math.round(Math.sin(angle) * wheel[2]);
        class_310 client = class_310.method_1551();
        // Draws with the mouse at the target point so it is hovered before the click.
        client.field_1755.method_25394(new class_332(client), x, y, 0f);
        Play.type(":click " + x + " " + y);
    }

    /**
     * Pushes a wallet update and waits until ItemManager reports exactly this balance, which holds
     * because the same double value travels through the pushed JSON.
     */
    static void wallet(double lwc) {
        Play.backend().push("{\"event\":\"WALLET_UPDATE\",\"payload\":{\"wallet\":{\"lwc_balance\":" + lwc + "}}}");
        Play.waitFor(() -> ItemManager.get().getCryptoBalance() == lwc);
    }
}
