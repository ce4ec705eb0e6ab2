/*
 * Drives the client end to end against a scripted backend. seed() joins a server once and
 * registers canned JSON answers per API path, then each test types commands and clicks into
 * auction screens, waits for screen text, and inspects the requests the backend logged. The
 * answers for house h1, session s1 and lot l1 are shared by all tests, so the revisions asserted
 * in requests (2 for the lot, 4 for the session, 7 for the house) all come from that seed.
 * openPicker and clickFirstRow hold the shared path into the asset picker and its row click, and
 * skips() reads the log to count skip requests.
 */
package net.velneza.auction;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import net.minecraft.class_310;
import net.velneza.Play;
import net.velneza.items.ItemManager;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The owner of house h1 adds assets to lot l1 (revision 2) through the asset picker, and edits the lot and its session. */
class AuctionAssetPickerTest {
    /**
     * Endpoint that receives asset adds for lot l1; openPicker registers its answer before each
     * visit, so a test chooses between success and refusal.
     */
    static final String ASSETS = "/api/auctions/lots/l1/assets";

    /**
     * Runs once before any test, so every test sees the same registered answers;
     * lotAndSessionEdits and manageScreenSkipAndDeleteLot register further paths themselves.
     */
    @BeforeAll
    static void seed() {
        Play.joinServer("alpha.example");
        Play.put("/api/sessions/sync", "{\"validated\":true,\"session_key\":\"test-session\",\"progression_allowed\":true}");
        // House h1's management view: one scheduled session s1 at state version 4 holding lot l1
        // at revision 2 with no assets; screens wait for its title "Rare lots", and the lot and
        // session edits send these values back.
        Play.put("/api/auctions/houses/h1/manage", "{\"success\":true,\"house\":{\"house_id\":\"h1\",\"revision\":7,\"session\":{\"session_id\":\"s1\",\"status\":\"LIVE\",\"state_version\":4},\"sessions\":[{\"session_id\":\"s1\",\"house_id\":\"h1\","
                + "\"title_en\":\"Rare lots\",\"status\":\"SCHEDULED\",\"state_version\":4,\"scheduled_at_ms\":1893456000000,\"lots\":[{\"lot_id\":\"l1\","
                + "\"title_en\":\"Shiny Eevee\",\"revision\":2,\"assets\":[]}]}]}}");
        // Snapshot revision 7, which the house transfer command later sends as expected_revision.
        Play.put("/api/auctions/houses/h1", "{\"success\":true,\"snapshot\":{\"house_id\":\"h1\",\"revision\":7}}");
        // Active community c1 with the manage capability, so "/community manage auctions" lists
        // the row h2 "Guild Hall" from the next answer.
        Play.put("/api/community/active/context", "{\"community\":{\"id\":\"c1\",\"name\":\"North Alliance\",\"tag\":\"NA\"},\"capabilities\":{\"manage\":true}}");
        Play.put("/api/community/communities/c1/manage", "{\"rows\":[{\"id\":\"h2\",\"name\":\"Guild Hall\"}]}");
        // House h2 has its own session s2 and lot l2 at revision 5, with an accepting assets
        // endpoint below, so communityHouseReopensAfterAnAdd never posts to l1.
        Play.put("/api/auctions/houses/h2/manage", "{\"success\":true,\"house\":{\"house_id\":\"h2\",\"sessions\":[{\"session_id\":\"s2\",\"house_id\":\"h2\","
                + "\"title_en\":\"Guild sale\",\"status\":\"SCHEDULED\",\"state_version\":1,\"lots\":[{\"lot_id\":\"l2\",\"title_en\":\"Signed card\",\"revision\":5,\"assets\":[]}]}]}}");
        Play.put("/api/auctions/lots/l2/assets", "{\"success\":true}");
        // Blocks until the client has requested the NPC zone, used here as the sign that joining
        // has finished.
        Play.tickUntil("GET /api/npcs/zone");
        Play.type(":tick 50", ":esc"); // the first-join onboarding opens 40 ticks after joining
    }

    /** Management → "+ Assets" → "Add asset", with the backend's answer to the add. */
    static void openPicker(String answer) {
        Play.put(ASSETS, answer);
        // Runs method_1507(null) through client.execute and lets one tick pass before the manage
        // command, the same reset the other tests use before opening a screen.
        class_310 client = class_310.method_1551();
        client.execute(() -> client.method_1507(null));
        Play.type(":tick 1", "/velneza auction manage h1");
        // Each screenUntil waits for the screen of the previous step before the next click, so no
        // click lands before its screen has opened.
        Play.screenUntil("Rare lots");
        Play.type(":click + Assets");
        Play.screenUntil("AuctionLotAssetsScreen");
        Play.type(":click Add asset");
        Play.screenUntil("AuctionAssetPickerScreen");
    }

    /** Clicks the picker's first row. */
    static void clickFirstRow() {
        class_310 client = class_310.method_1551();
        // Example with field_1755 dimensions 854 by 480: w = min(700, 834) = 700, h = min(450,
        // 464) = 450, then x = 77 and y = 15.
        int w = Math.min(700, client.field_1755.field_22789 - 20), h = Math.min(450, client.field_1755.field_22790 - 16);
        int x = (client.field_1755.field_22789 - w) / 2, y = (client.field_1755.field_22790 - h) / 2;
        // Clicks 60 to the right of the box's left edge and 104 + 18 below its top; with the
        // example sizes this is (137, 137).
        Play.type(":click " + (x + 60) + " " + (y + 104 + 18));
    }

    /** A backpack item picked: added with its instance id, quantity and the lot's revision; management reopens. */
    @Test
    void backpackItemAdded() {
        // Pushes an inventory update carrying a stack of two Ruby Gems; the waitFor makes sure
        // ItemManager holds the item before the picker reads it.
        Play.backend().push("{\"event\":\"INVENTORY_UPDATE\",\"payload\":{\"items\":[{\"instance_id\":\"gem-1\",\"template_id\":\"gem\","
                + "\"name\":\"Ruby Gem\",\"category\":\"ITEMS\",\"item_type\":\"normal\",\"quantity\":2,\"rarity\":\"rare\"}]}}");
        Play.waitFor(() -> !ItemManager.get().getAllItems().isEmpty());
        openPicker("{\"success\":true}");
        Play.screenUntil("Ruby Gem");
        clickFirstRow();
        String sent = Play.requestUntil("\"kind\":\"BACKPACK_ITEM\"");
        // Quantity 1 is sent although the stack holds 2, and expected_revision 2 is lot l1's
        // seeded revision.
        assertTrue(sent.contains("POST " + ASSETS) && sent.contains("\"instance_id\":\"gem-1\"") && sent.contains("\"quantity\":1")
                && sent.contains("\"expected_revision\":2"), sent);
        // A successful add returns to the management screen, not to the lot's assets screen.
        assertTrue(Play.screenUntil("AuctionManageScreen").contains("AuctionManageScreen"));
    }

    /** The Pokémon tab sends the party Pokémon's snapshot; the Physical tab caps the quantity at the stack; the Text tab sends both texts. */
    @Test
    void pokemonPhysicalAndTextTabs() {
        // Puts a level 15 Eevee in the party, which the Pokémon tab lists as "Lv.15".
        Play.type(":capture eevee 15");
        openPicker("{\"success\":true}");
        Play.type(":click Pokémon");
        Play.screenUntil("Lv.15");
        clickFirstRow();
        String pokemon = Play.requestUntil("\"kind\":\"POKEMON\"");
        assertTrue(pokemon.contains("\"level\":15") && pokemon.contains("\"manual_transfer_required\":true") && pokemon.contains("\"expected_revision\":2"), pokemon);
        Play.screenUntil("AuctionManageScreen");

        Play.type(":give gold_ingot 3");
        openPicker("{\"success\":true}");
        Play.type(":click Physical");
        Play.screenUntil("x3");
        // Typing 9 into Quantity for a stack of 3 must still send quantity 3; observed_count and
        // slot 0 describe the stack that was found.
        Play.type(":click Quantity", ":type 9");
        clickFirstRow();
        String physical = Play.requestUntil("\"kind\":\"PHYSICAL_MC_ITEM\"");
        assertTrue(physical.contains("\"quantity\":3") && physical.contains("\"observed_count\":3") && physical.contains("\"slot\":0"), physical);
        Play.screenUntil("AuctionManageScreen");

        openPicker("{\"success\":true}");
        // The field labels differ by language ("Texte FR", "Text EN") and are clicked by those
        // exact labels.
        Play.type(":click Text", ":click Texte FR", ":type Livraison en main propre", ":click Text EN", ":type Hand delivery", ":click Add text");
        String text = Play.requestUntil("Hand delivery");
        assertTrue(text.contains("\"text_fr\":\"Livraison en main propre\"") && text.contains("\"text_en\":\"Hand delivery\""), text);
        Play.screenUntil("AuctionManageScreen");
    }

    /** A refused add (the lot changed meanwhile) leaves the picker open with the server's reason. */
    @Test
    void refusedAddStaysOnThePicker() {
        // The server's AUCTION_REVISION_CONFLICT must be shown as "Auction changed; refresh and
        // retry." while the picker stays open, unlike the successful adds.
        openPicker("{\"success\":false,\"error\":\"AUCTION_REVISION_CONFLICT\"}");
        Play.type(":click Text", ":click Text EN", ":type Late", ":click Add text");
        // Waiting for the request ensures the refused add was sent before the screen is read; text
        // with only the English part goes out with a name_en field.
        Play.requestUntil("\"name_en\":\"Late\"");
        String shown = Play.screenUntil("refresh and retry");
        assertTrue(shown.contains("Auction changed; refresh and retry.") && shown.contains("AuctionAssetPickerScreen"), shown);
    }

    /** "Edit lot" saves the lot with its revision (PATCH); "Edit session" saves the session with its state version. */
    @Test
    void lotAndSessionEdits() {
        // Accepting answers for the two paths that the PATCH requests target.
        Play.put("/api/auctions/lots/l1", "{\"success\":true}");
        Play.put("/api/auctions/sessions/s1", "{\"success\":true}");
        class_310 client = class_310.method_1551();
        client.execute(() -> client.method_1507(null));
        Play.type(":tick 1", "/velneza auction manage h1");
        Play.screenUntil("Rare lots");
        Play.type(":click Edit lot");
        assertTrue(Play.screenUntil("AuctionLotEditorScreen").contains("Save lot"));
        Play.type(":click Description EN", ":type Level 30", ":click Save lot");
        String lot = Play.requestUntil("PATCH /api/auctions/lots/l1");
        // The saved lot carries the unchanged title and the seeded revision 2 alongside the edited
        // description.
        assertTrue(lot.contains("\"description_en\":\"Level 30\"") && lot.contains("\"title_en\":\"Shiny Eevee\"") && lot.contains("\"revision\":2"), lot);
        Play.screenUntil("AuctionManageScreen");
        Play.type(":click Edit session");
        assertTrue(Play.screenUntil("AuctionSessionEditorScreen").contains("Save changes"));
        Play.type(":click One-time auction", ":click Save changes");
        String session = Play.requestUntil("PATCH /api/auctions/sessions/s1");
        // The session save sends the seeded state_version 4 as expected_revision, together with
        // the existing title and the recurrence kind asserted here.
        assertTrue(session.contains("\"title_en\":\"Rare lots\"") && session.contains("\"recurrence_kind\":\"WEEKLY\"")
                && session.contains("\"expected_revision\":4"), session);
        assertTrue(Play.screenUntil("AuctionManageScreen").contains("AuctionManageScreen"));
    }

    /** A community's house opened from its management screen ("⚙ Manage"): after an asset is added, that house's management reopens. */
    @Test
    void communityHouseReopensAfterAnAdd() {
        class_310 client = class_310.method_1551();
        client.execute(() -> client.method_1507(null));
        // Opens through the community path rather than "/velneza auction manage", so the house
        // comes from the c1 manage answer.
        Play.type(":tick 1", "/community manage auctions");
        Play.screenUntil("Guild Hall");
        Play.type(":click ⚙ Manage");
        Play.screenUntil("Guild sale");
        Play.type(":click + Assets");
        Play.screenUntil("AuctionLotAssetsScreen");
        Play.type(":click Add asset");
        Play.screenUntil("AuctionAssetPickerScreen");
        Play.type(":click Text", ":click Text EN", ":type Autograph", ":click Add text");
        assertTrue(Play.requestUntil("Autograph").contains("POST /api/auctions/lots/l2/assets"));
        String shown = Play.screenUntil("AuctionManageScreen");
        // "Guild sale" on the reopened screen shows that it is h2's management, not h1's.
        assertTrue(shown.contains("AuctionManageScreen") && shown.contains("Guild sale"), shown);
    }

    /** The short controls act on the house last opened for management; the owner hands the house over by command. */
    @Test
    void shortControlsAndHouseTransfer() {
        Play.type("/velneza auction manage h1");
        Play.screenUntil("AuctionManageScreen");
        // The backend log keeps skips from earlier tests, so the count taken here indexes the
        // first skip this test causes.
        int before = skips().size();
        // Leaves the management screen so that the skip goes through the chat command, which acts
        // on h1 because it was opened last.
        Play.type(":esc", "/velneza auction skip confirm");
        Play.tickUntil("Auction action completed");
        assertTrue(skips().get(before).contains("\"confirm\":true"), String.join("\n", skips()));
        Play.type("/velneza auction award 2");
        // The rank comes from the command's argument.
        assertTrue(Play.requestUntil("POST /api/auctions/houses/h1/control/award").contains("\"rank\":2"));
        Play.type("/velneza auction house transfer h1 Bob");
        assertTrue(Play.tickUntil("admin action completed").contains("§aAuction admin action completed."));
        String sent = Play.requestUntil("POST /api/auctions/houses/h1/transfer");
        // expected_revision 7 matches the revision seeded for h1.
        assertTrue(sent.contains("\"owner\":\"Bob\"") && sent.contains("\"expected_revision\":7"), sent);
    }

    /** The management screen's Skip asks for a second click before it confirms; "Delete lot" deletes the selected lot with its revision. */
    @Test
    void manageScreenSkipAndDeleteLot() {
        Play.put("/api/auctions/lots/l1", "{\"success\":true}");
        class_310 client = class_310.method_1551();
        client.execute(() -> client.method_1507(null));
        Play.type(":tick 1", "/velneza auction manage h1");
        Play.screenUntil("Rare lots");
        int before = skips().size();
        Play.type(":click Skip");
        // The first click only arms the skip and sends it without confirm; the second click,
        // within the window, must send confirm true.
        assertTrue(Play.screenUntil("Click Skip again").contains("Click Skip again within 5 seconds"));
        Play.waitFor(() -> skips().size() > before && !Play.type(":tick 1", ":screen").contains("§7…")); // answered and refreshed
        Play.type(":click Skip");
        Play.waitFor(() -> skips().size() > before + 1 && !Play.type(":tick 1", ":screen").contains("§7…"));
        List<String> skips = skips();
        // Indexing from before separates this test's two skips from the ones logged by earlier
        // tests.
        assertTrue(!skips.get(before).contains("\"confirm\"") && skips.get(before + 1).contains("\"confirm\":true"), String.join("\n", skips));
        // the button's left end: on the stand-in's small window the lot cards overlap the rest of it
        int w = Math.min(920, client.field_1755.field_22789 - 12), h = Math.min(540, client.field_1755.field_22790 - 10);
        // Example with field_1755 dimensions 854 by 480: w = 842, h = 470, x = 6, y = 5, so the
        // click lands at (716, 406).
        int x = (client.field_1755.field_22789 - w) / 2, y = (client.field_1755.field_22790 - h) / 2;
        Play.type(":click " + (x + w - 132) + " " + (y + h - 69));
        assertTrue(Play.requestUntil("DELETE /api/auctions/lots/l1").contains("\"expected_revision\":2"));
    }

    /**
     * Filters the backend request log down to h1's skip control posts, in logged order; each call
     * reads the log afresh, so it includes requests made since the previous call.
     */
    static List<String> skips() {
        return Play.backend().log().stream().filter(l -> l.contains("POST /api/auctions/houses/h1/control/skip")).toList();
    }
}
