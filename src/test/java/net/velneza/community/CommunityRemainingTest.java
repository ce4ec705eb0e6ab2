package net.velneza.community;

import static org.junit.jupiter.api.Assertions.assertTrue;

import net.minecraft.class_310;
import net.velneza.Play;
import net.velneza.community.gui.CommunityHubNavigation;
import net.velneza.community.gui.CommunityMarketLayout;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The community owner's hub (hub NPC two blocks north) and the community's representative NPC (two blocks south), and its market NPC (two blocks east). */
class CommunityRemainingTest {
    static final String ME = "f3d28cb072253cb1baeb2dadd2be89ae";

    @BeforeAll
    static void seed() {
        Play.joinServer("alpha.example");
        Play.put("/api/sessions/sync", "{\"validated\":true,\"session_key\":\"test-session\",\"progression_allowed\":true}");
        Play.put("/api/npcs/zone", "[{\"id\":\"hub\",\"name\":\"Hub\",\"is_active\":true,\"dimension\":\"minecraft:overworld\",\"x\":0,\"y\":0,\"z\":-2,"
                + "\"interaction_type\":\"menu\",\"interaction_target\":\"community_hub\"},"
                + "{\"id\":\"rep\",\"name\":\"Envoy\",\"is_active\":true,\"dimension\":\"minecraft:overworld\",\"x\":0,\"y\":0,\"z\":2,"
                + "\"interaction_type\":\"menu\",\"interaction_target\":\"community_npc_hub\",\"community_id\":\"c1\"},"
                + "{\"id\":\"mkt\",\"name\":\"Trader\",\"is_active\":true,\"dimension\":\"minecraft:overworld\",\"x\":2,\"y\":0,\"z\":0,"
                + "\"interaction_type\":\"community_market\",\"interaction_target\":\"private:c1\"}]");
        Play.put("/api/community/communities/mine", "[{\"id\":\"c1\",\"name\":\"North Alliance\",\"tag\":\"NA\",\"type\":\"open\",\"my_role\":\"owner\",\"level\":3,\"members_count\":1,\"revision\":3,\"description\":\"We trade.\",\"color\":\"#22aa44\"}]");
        Play.put("/api/community/communities/c1", "{\"id\":\"c1\",\"name\":\"North Alliance\",\"tag\":\"NA\",\"type\":\"open\",\"level\":3,\"members_count\":1,\"revision\":3,\"description\":\"We trade.\",\"color\":\"#22aa44\"}");
        Play.put("/api/community/communities/c1/members", "[{\"player_uuid\":\"" + ME + "\",\"username\":\"Tester\",\"role\":\"owner\"}]");
        Play.put("/api/community/active", "{\"community_id\":\"c1\"}");
        Play.put("/api/community/communities/c1/channels", "[{\"id\":\"ch1\",\"name\":\"general\",\"type\":\"general\",\"revision\":1},"
                + "{\"id\":\"ch2\",\"name\":\"trade\",\"type\":\"text\",\"revision\":5}]");
        Play.put("/api/community/communities/c1/progression", "{\"masteries\":[],\"social\":{\"mastery_percentage\":40}}");
        Play.put("/api/community/communities/c1/community-quests", "[{\"id\":\"cq1\",\"name\":\"Catch 50 Pokémon\",\"name_en\":\"Catch 50 Pokémon\",\"progress\":12,\"goal\":50}]");
        Play.put("/api/community/communities/c1/quests", "[{\"domain\":\"combat\",\"node_level\":1,\"name\":\"Win 10 battles\",\"progress\":3,\"goal\":10}]");
        Play.put("/api/community/communities/c1/market/dashboard", "{\"community_id\":\"c1\",\"my_orders\":[{\"order_id\":\"o1\",\"status\":\"WAITING_CONFIRMATION\","
                + "\"seller_uuid\":\"0000b0b0000040008000000000000001\",\"seller_name\":\"Bob\",\"display_name\":\"Diamond\",\"quantity\":1,\"revision\":2}],"
                + "\"my_listings\":[{\"listing_id\":\"l1\",\"status\":\"ACTIVE\",\"seller_uuid\":\"" + ME + "\",\"display_name\":\"Golden Apple\",\"quantity\":2,\"revision\":4}]}");
        Play.put("/api/community/market/listings/l1", "{\"success\":true}");
        Play.put("/api/community/market/orders/o1/cancel", "{\"success\":true}");
        Play.put("/api/pokevent/admin/check-session/" + ME, "{\"loggedIn\":true,\"permissions\":{\"globalAdmin\":true}}");
        Play.put("/api/dialogues", "{\"success\":true}");
        Play.put("/api/world_objects/zone", "[{\"id\":\"wo1\",\"object_id\":\"crest\",\"name\":\"crest\",\"type\":\"head\",\"is_active\":true,"
                + "\"dimension\":\"minecraft:overworld\",\"x\":20,\"y\":0,\"z\":20}]");
        Play.put("/api/auctions/houses/h1/manage", "{\"success\":true,\"house\":{\"house_id\":\"h1\",\"sessions\":[{\"session_id\":\"s1\",\"house_id\":\"h1\","
                + "\"title_en\":\"Rare lots\",\"status\":\"SCHEDULED\",\"state_version\":4,\"lots\":[{\"lot_id\":\"l1\",\"title_en\":\"Shiny Eevee\",\"revision\":2,"
                + "\"assets\":[{\"asset_id\":\"a1\",\"kind\":\"ITEM\",\"name_en\":\"Master Ball\",\"name_fr\":\"Master Ball\"}]}]}]}}");
        Play.put("/api/auctions/houses/h1", "{\"success\":true,\"snapshot\":{\"house_id\":\"h1\",\"revision\":7}}");
        Play.put("/api/auctions/assets/a1", "{\"success\":true}");
        Play.put("/api/community/communities/c1/channels/reorder", "{\"success\":true}");
        Play.requestUntil("GET /api/npcs/zone");
        Play.type(":tick 50", ":esc"); // the first-join onboarding opens 40 ticks after joining
    }

    /** Faces the NPC at that yaw and right-clicks it (after the handler's 100 ms debounce). */
    static void rightClickNpc(float yaw) {
        class_310 client = class_310.method_1551();
        client.execute(() -> client.method_1507(null));
        Play.type(":tp 0 0 0", ":look " + yaw + " 0", ":tick 2");
        try {
            Thread.sleep(150);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        assertTrue(!Play.type(":rightclick").contains("[game]")); // no screen kept the click, and the game didn't use it itself
    }

    /** Opens the hub from its NPC and clicks the sidebar tab i; answers {px, py, panelW, panelH}. */
    static int[] hubTab(int i, String title) {
        class_310 client = class_310.method_1551();
        rightClickNpc(180f);
        Play.screenUntil("CommunityHubScreen");
        int[] p = HubLayout.panel();
        HubLayout.clickTab(p, i, CommunityHubNavigation.tabs(true).size());
        Play.screenUntil(title);
        return p;
    }

    /** Social tab → "+" creates a root channel with its name, listed once the hub reloads; a channel row's "up" arrow reorders it with its revision. */
    @Test
    void channelCreateAndReorder() {
        int[] p = hubTab(6, "# Trade");
        class_310 client = class_310.method_1551();
        int contentX = p[0] + 117, contentY = p[1] + 70, cardW = (p[2] - 132) / 2 - 8, cardX = contentX + 5;
        Play.type(":click " + (cardX + cardW - 20) + " " + (contentY + 10));
        // the name field takes its place when the dialog is drawn
        int menuX = (client.field_1755.field_22789 - 160) / 2, menuY = (client.field_1755.field_22790 - 110) / 2;
        Play.type(":screen", ":type events", ":click " + (menuX + 20) + " " + (menuY + 70));
        String sent = Play.requestUntil("POST /api/community/communities/c1/channels?");
        assertTrue(sent.contains("\"name\":\"events\"") && !sent.contains("parent_id"), sent);
        // the hub reloads its channels from the backend, which gave the created one its id
        assertTrue(Play.screenUntil("# Events").contains("# Trade"));
        Play.type(":click " + (cardX + cardW - 48) + " " + (contentY + 30 + 13 + 2));
        String moved = Play.requestUntil("\"channelId\":\"ch2\"");
        assertTrue(moved.contains("POST /api/community/communities/c1/channels/reorder") && moved.contains("\"direction\":\"up\"") && moved.contains("\"expected_revision\":5"), moved);
    }

    /** Channels stored out of their order: the row drawn as "# Expeditions", once clicked, selects it, and its "up" arrow sends its id and revision. */
    @Test
    void channelRowsActOnTheChannelDrawnThere() {
        // general and trade keep rows 1 and 2 for channelCreateAndReorder
        Play.put("/api/community/communities/c1/channels", "[{\"id\":\"ch1\",\"name\":\"general\",\"type\":\"general\",\"revision\":1},"
                + "{\"id\":\"ch2\",\"name\":\"trade\",\"type\":\"text\",\"revision\":5},"
                + "{\"id\":\"mt\",\"name\":\"market-talk\",\"type\":\"text\",\"order_index\":2,\"revision\":7},"
                + "{\"id\":\"ex\",\"name\":\"expeditions\",\"type\":\"text\",\"order_index\":1,\"revision\":9}]");
        Play.put("/api/community/channels/ex/messages", "[]");
        int[] p = hubTab(6, "# Market-talk");
        String drawn = Play.type(":screen");
        assertTrue(drawn.indexOf("# Trade") < drawn.indexOf("# Expeditions") && drawn.indexOf("# Expeditions") < drawn.indexOf("# Market-talk"), drawn);
        int contentX = p[0] + 117, rowY = p[1] + 70 + 30 + 2 * 13 + 2, cardX = contentX + 5, cardW = (p[2] - 132) / 2 - 8;
        Play.type(":click " + (contentX + 20) + " " + rowY);
        assertTrue(Play.screenUntil("§b§l# Expeditions").contains("§b§l# Expeditions"));
        assertTrue(Play.requestUntil("GET /api/community/channels/ex/messages").contains("-> 200"));
        long reorders = Play.requests("/channels/reorder").lines().count();
        Play.type(":click " + (cardX + cardW - 48) + " " + rowY);
        Play.waitFor(() -> Play.requests("/channels/reorder").lines().count() > reorders);
        String moved = Play.requests("/channels/reorder").lines().reduce((a, b) -> b).orElse("");
        assertTrue(moved.contains("\"channelId\":\"ex\"") && moved.contains("\"expected_revision\":9"), moved);
    }

    /** Community tab → the crest opens the banner editor, whose Save refuses a bad tag; "Edit" saves the profile (description, colour). */
    @Test
    void bannerAndProfileEditors() {
        int[] p = hubTab(2, "North Alliance");
        int contentX = p[0] + 117, contentY = p[1] + 70, contentW = p[2] - 132;
        Play.type(":click " + (contentX + 25) + " " + (contentY + 25));
        Play.screenUntil("CommunityBannerEditorScreen");
        class_310 client = class_310.method_1551();
        int cx = client.field_1755.field_22789 / 2, cy = client.field_1755.field_22790 / 2;
        Play.type(":click " + (cx + 60) + " " + (cy + 85), ":type !", ":click Save", ":screen");
        assertTrue(Play.screenUntil("Tag must contain").contains("Tag must contain 2 to 6 letters/digits."));
        assertTrue(!Play.requested("PATCH /api/community/communities/c1?"));
        Play.type(":click Back");
        Play.screenUntil("CommunityHubScreen");
        Play.type(":click " + (contentX + contentW - 80) + " " + (contentY + 32));
        String editor = Play.screenUntil("CommunityProfileEditorScreen");
        int w = Math.min(380, client.field_1755.field_22789 - 32), x = (client.field_1755.field_22789 - w) / 2, y = (client.field_1755.field_22790 - 230) / 2;
        Play.type(":click " + (x + 20) + " " + (y + 230 - 20));
        String profile = Play.requestUntil("PATCH /api/community/communities/c1?");
        assertTrue(profile.contains("\"description\":\"We trade.\"") && profile.contains("\"color\":\"#22AA44\"") && profile.contains("\"expected_revision\":3"), editor + profile);
    }

    /** Progression tab → the Mastery card shows the community's mastery share; the Quests card lists its quests. */
    @Test
    void masteryAndQuestScreens() {
        int[] p = hubTab(4, "Progression");
        int contentX = p[0] + 117, cardTop = p[1] + 70 + 26, colW = (p[2] - 132 - 16) / 3;
        Play.type(":click " + (contentX + colW + 8 + 10) + " " + (cardTop + 20));
        assertTrue(Play.screenUntil("Mastery sharing 40%").contains("CommunityMasteryScreen"));
        assertTrue(Play.requestUntil("GET /api/community/communities/c1/progression").contains("-> 200"));
        Play.type(":esc");
        Play.screenUntil("CommunityHubScreen");
        Play.type(":click " + (contentX + 2 * (colW + 8) + 10) + " " + (cardTop + 20));
        assertTrue(Play.screenUntil("Catch 50 Pokémon").contains("CommunityQuestScreen"));
    }

    /** The community's representative NPC: its menu's Quests, Tech Missions and Info tabs, and the link to the hub. */
    @Test
    void representativeNpcMenuTabs() {
        class_310 client = class_310.method_1551();
        rightClickNpc(0f);
        String menu = Play.screenUntil("COMMUNITY STATUS");
        assertTrue(menu.contains("CommunityNpcMenuScreen"), menu);
        int w = client.field_1755.field_22789, h = client.field_1755.field_22790;
        int panelW = Math.min(560, w - 12), panelH = Math.min(340, h - 12), px = (w - panelW) / 2, py = (h - panelH) / 2;
        Play.type(":click " + (px + 20) + " " + (py + 42 + 27 + 5));
        assertTrue(Play.screenUntil("12 / 50").contains("Catch 50 Pokémon"));
        Play.type(":click " + (px + 20) + " " + (py + 42 + 2 * 27 + 5));
        assertTrue(Play.screenUntil("3 / 10").contains("Win 10 battles"));
        Play.type(":click " + (px + 20) + " " + (py + 42 + 4 * 27 + 5));
        assertTrue(Play.screenUntil("COMMUNITY REPRESENTATIVE").contains("CommunityNpcMenuScreen"));
        Play.type(":click " + (px + 20) + " " + (py + 42 + 5), ":click " + (px + panelW / 2) + " " + (py + panelH - 40));
        assertTrue(Play.screenUntil("CommunityHubScreen").contains("CommunityHubScreen"));
    }

    /**
     * The market NPC (two blocks east) → My orders: an open manual-delivery order is cancelled; My sales: an own active listing is withdrawn; both with their revision.
     */
    @Test
    void marketOrderAndListingCancel() {
        class_310 client = class_310.method_1551();
        rightClickNpc(-90f);
        Play.screenUntil("CommunityMarketScreen");
        int w = client.field_1755.field_22789, h = client.field_1755.field_22790;
        int panelW = Math.max(380, Math.min(1080, w - 12)), panelH = Math.max(260, Math.min(600, h - 12));
        int panelX = (w - panelW) / 2, panelY = (h - panelH) / 2, tabW = (panelW - 28 - 18) / 4;
        Play.type(":click " + (panelX + 14 + 2 * (tabW + 6) + 10) + " " + (panelY + 49));
        assertTrue(Play.screenUntil("Seller: §bBob").contains("Diamond"));
        int bodyX = panelX + 14, bodyY = panelY + 76, bodyW = panelW - 28;
        Play.type(":click " + (bodyX + bodyW - 96 - 10 - 96 - 6 + 10) + " " + (bodyY + 36 + 5));
        String sent = Play.requestUntil("POST /api/community/market/orders/o1/cancel");
        assertTrue(sent.contains("\"expected_revision\":2"), sent);
        Play.type(":click " + (panelX + 14 + 3 * (tabW + 6) + 10) + " " + (panelY + 49));
        assertTrue(Play.screenUntil("Golden Apple").contains("ACTIVE LISTINGS"));
        int card = CommunityMarketLayout.cardSize(bodyW, 6);
        Play.type(":click " + (bodyX + card - 12) + " " + (bodyY + 22 + 10));
        String withdrawn = Play.requestUntil("DELETE /api/community/market/listings/l1");
        assertTrue(withdrawn.contains("\"expected_revision\":4"), withdrawn);
    }

    /**
     * Admin dialogue menu → + Nouveau → the graph's list view → the START node's editor: the character
     * name typed there is in the dialogue the graph then saves.
     */
    @Test
    void adminEditsADialogueNode() {
        Play.requestUntil("check-session");
        class_310 client = class_310.method_1551();
        client.execute(() -> client.method_1507(null));
        Play.type(":tick 1", "/velneza admin dialogue menu");
        Play.screenUntil("AdminDialogueListScreen");
        Play.type(":click + Nouveau");
        Play.screenUntil("AdminDialogueGraphScreen");
        int w = client.field_1755.field_22789;
        Play.type(":click " + (w - 260 + 85 + 10) + " 15", ":screen");
        Play.type(":click " + (w - 40 + 20 - 12) + " " + (45 + 14));
        assertTrue(Play.screenUntil("AdminDialogueNodeEditScreen").contains("Nom Personnage"));
        Play.type(":click 150 88", ":type Oakwood", ":click Sauvegarder");
        Play.screenUntil("AdminDialogueGraphScreen");
        Play.type(":click \uD83D\uDCBE Sauvegarder");
        String saved = Play.requestUntil("Oakwood");
        assertTrue(saved.contains("POST /api/dialogues") && saved.contains("\"id\":\"START\""), saved);
    }

    /** `/velneza admin npc move`: an unknown NPC is refused; a known one is saved at the admin's place and facing. */
    @Test
    void adminMovesAnNpc() {
        Play.requestUntil("check-session");
        class_310 client = class_310.method_1551();
        client.execute(() -> client.method_1507(null));
        // on the market NPC's own spot, so it stays there
        assertTrue(Play.type(":tp 2 0 0", ":look 90 0", ":tick 1", "/velneza admin npc move nobody").contains("ID ou Nom NPC inconnu: nobody"));
        assertTrue(Play.type("/velneza admin npc move mkt").contains("NPC 'Trader' déplacé et orienté avec succès !"));
        String sent = Play.requestUntil("POST /api/npcs -> 200 {\"id\":\"mkt\"");
        assertTrue(sent.contains("\"yaw\":90.0") && sent.contains("\"x\":2.0"), sent);
        Play.type(":tp 0 0 0", ":look 0 0");
    }

    /** `/velneza admin wo move` saves the object at the admin's place; `wo place <id> wall` changes its placement. */
    @Test
    void adminMovesAndPlacesAWorldObject() {
        Play.requestUntil("GET /api/world_objects/zone");
        class_310 client = class_310.method_1551();
        client.execute(() -> client.method_1507(null));
        assertTrue(Play.type(":tp 21 0 20", ":look 45 0", ":tick 1", "/velneza admin wo move crest").contains("Objet 'crest' déplacé !"));
        String moved = Play.requestUntil("PATCH /api/world_objects/wo1/position");
        assertTrue(moved.contains("\"x\":21.0") && moved.contains("\"yaw\":45.0"), moved);
        assertTrue(Play.type("/velneza admin wo place crest wall").contains("Placement de 'crest' → wall"));
        assertTrue(Play.requestUntil("\"placement\":\"wall\"").contains("PATCH /api/world_objects/wo1/position"));
        Play.type(":tp 0 0 0", ":look 0 0");
    }

    /**
     * `/velneza auction manage h1` → the first lot's "+ Assets" lists its assets; "Remove" deletes one with the lot's revision
     * and reopens the management on the refreshed house.
     */
    @Test
    void auctionLotAssets() {
        class_310 client = class_310.method_1551();
        client.execute(() -> client.method_1507(null));
        Play.type(":tick 1", "/velneza auction manage h1");
        Play.screenUntil("Rare lots");
        Play.type(":click + Assets");
        assertTrue(Play.screenUntil("AuctionLotAssetsScreen").contains("Remove"));
        Play.type(":click Remove");
        String sent = Play.requestUntil("DELETE /api/auctions/assets/a1");
        assertTrue(sent.contains("\"expected_revision\":2"), sent);
        assertTrue(Play.screenUntil("AuctionManageScreen").contains("Rare lots")); // reopened on the refreshed house
    }

    /** `/velneza admin npc edit <id>` opens its edit screen; "Se téléporter ici" saves the NPC at the admin's place; "Sauvegarder" saves its edited name and skin. */
    @Test
    void adminEditsAnNpc() {
        Play.requestUntil("check-session");
        class_310 client = class_310.method_1551();
        client.execute(() -> client.method_1507(null));
        Play.type(":tp 0 0 2", ":look 30 0"); // on the representative's own spot, so it stays there; the NPC takes the admin's head yaw
        String typed = Play.type(":tick 1", "/velneza admin npc edit rep");
        assertTrue(Play.screenUntil("AdminNpcScreen").contains("Se téléporter ici"), typed);
        Play.type(":click Se téléporter ici");
        String sent = Play.requestUntil("/api/npcs/rep/position");
        assertTrue(sent.contains("\"z\":2.0") && sent.contains("\"yaw\":30.0"), sent);
        Play.type(":click Nom", ":type  North", ":click Skin URL/Pseudo", ":type Ash", ":click Sauvegarder");
        String saved = Play.requestUntil("\"name\":\"Envoy North\"");
        assertTrue(saved.contains("POST /api/npcs ") && saved.contains("\"z\":2.0") && saved.contains("\"player_name\":\"Ash\""), saved);
        Play.type(":tp 0 0 0", ":look 0 0");
    }
}
