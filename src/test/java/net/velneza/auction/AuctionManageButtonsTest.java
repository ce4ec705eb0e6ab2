/*
 * Exercises the management and admin actions against seeded houses whose revisions differ on
 * purpose: h4 revision 9 with session s4 at state_version 3, h5 revision 3, h6 revision 11, h7
 * revision 1, h9 not found. Each assert checks the expected_revision, so a wrong revision source
 * shows up as a wrong number. manage() reopens h4's screen and computes its panel rectangle for
 * clicks by coordinate, and idle() waits out a request in flight before the next click. The
 * setup's admin check-session reply grants globalAdmin, which the admin commands and menu need.
 */
package net.velneza.auction;

import static org.junit.jupiter.api.Assertions.assertTrue;

import net.minecraft.class_310;
import net.velneza.Play;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The owner of house h4 (revision 9) uses the management's remaining buttons; a global admin runs official houses. */
class AuctionManageButtonsTest {
    /**
     * Path prefix of house h4, shared by the seeded replies and the request matchers.
     */
    static final String H4 = "/api/auctions/houses/h4";

    @BeforeAll
    static void seed() {
        Play.joinServer("alpha.example");
        Play.put("/api/sessions/sync", "{\"validated\":true,\"session_key\":\"test-session\",\"progression_allowed\":true}");
        Play.put("/api/pokevent/admin/check-session/f3d28cb072253cb1baeb2dadd2be89ae", "{\"loggedIn\":true,\"permissions\":{\"globalAdmin\":true}}");
        // The house revision (9) and the session state_version (3) differ, so deleteSession can
        // tell a session action (3) from a house action (9).
        Play.put(H4 + "/manage", "{\"success\":true,\"house\":{\"house_id\":\"h4\",\"revision\":9,\"sessions\":[{\"session_id\":\"s4\",\"house_id\":\"h4\","
                + "\"title_en\":\"Spring sale\",\"status\":\"SCHEDULED\",\"state_version\":3,\"lots\":[]}]}}");
        Play.put("/api/auctions/houses/h5", "{\"success\":true,\"snapshot\":{\"house_id\":\"h5\",\"revision\":3}}");
        Play.put("/api/auctions/houses/h6", "{\"success\":true,\"snapshot\":{\"house_id\":\"h6\",\"revision\":11}}");
        Play.put("/api/auctions/admin/houses/h6", "{\"success\":true}");
        // h9's lookup fails, so the transfer to h9 must stop before any admin write.
        Play.put("/api/auctions/houses/h9", "{\"success\":false,\"error\":\"AUCTION_HOUSE_NOT_FOUND\"}");
        Play.put("/api/auctions/houses/h7", "{\"success\":true,\"snapshot\":{\"house_id\":\"h7\",\"revision\":1}}");
        Play.put("/api/auctions/houses/h7/manage", "{\"success\":true,\"house\":{\"house_id\":\"h7\",\"sessions\":[{\"session_id\":\"s7\",\"title_en\":\"Opening night\",\"lots\":[]}]}}");
        Play.put("/api/auctions/admin/houses/h7", "{\"success\":true}");
        Play.requestUntil("check-session");
        Play.type(":tick 50", ":esc"); // the first-join onboarding opens 40 ticks after joining
    }

    /** Opens house h4's management; answers its panel's x, y, w, h. */
    static int[] manage() {
        class_310 client = class_310.method_1551();
        // Passing null to method_1507 on the client thread closes any open screen, so screenUntil
        // waits for the freshly opened management and not a leftover one.
        client.execute(() -> client.method_1507(null));
        Play.type(":tick 1", "/velneza auction manage h4");
        Play.screenUntil("Spring sale");
        // The panel is at most 920 by 540, 12 pixels narrower and 10 shorter than the window; on
        // 854x480 that gives w=842, h=470 and corner (6, 5).
        int w = Math.min(920, client.field_1755.field_22789 - 12), h = Math.min(540, client.field_1755.field_22790 - 10);
        return new int[] {(client.field_1755.field_22789 - w) / 2, (client.field_1755.field_22790 - h) / 2, w, h};
    }

    /** Ticks (at most ten seconds) until the management has no request in flight (its "…" mark gone); answers the last showing. */
    static String idle() {
        String shown = Play.type(":tick 1", ":screen");
        // Polls every 20 ms while the "…" busy mark shows; after ten seconds it gives up and
        // returns the last dump, busy or not.
        for (long end = System.currentTimeMillis() + 10_000; shown.contains("[text] §7…") && System.currentTimeMillis() < end; ) {
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                // Restores the interrupt flag; the loop still runs on until the deadline or until
                // the mark is gone.
                Thread.currentThread().interrupt();
            }
            shown = Play.type(":tick 1", ":screen");
        }
        return shown;
    }

    /** "Delete session" deletes the selected session with its state version and an idempotency key. */
    @Test
    void deleteSession() {
        Play.put("/api/auctions/sessions/s4", "{\"success\":true}");
        manage();
        Play.type(":click Delete session");
        String sent = Play.requestUntil("DELETE /api/auctions/sessions/s4");
        // The session delete carries 3, the session's state_version, not the house revision 9, and
        // must be answered 200.
        assertTrue(sent.contains("-> 200") && sent.contains("\"expected_revision\":3") && sent.contains("\"idempotency_key\":\"auction-action-"), sent);
    }

    /** The NPC and board buttons place, move and remove the house's entities where the owner stands; a refusal shows its reason. */
    @Test
    void npcAndBoardButtons() {
        // The board endpoint refuses with a revision conflict, so both board actions fail and the
        // screen must show the refusal text checked at the end.
        Play.put(H4 + "/entities/board", "{\"success\":false,\"error\":\"AUCTION_REVISION_CONFLICT\"}");
        manage();
        Play.type(":click PNJ +");
        String spawn = Play.requestUntil("POST " + H4 + "/entities/npc/spawn");
        assertTrue(spawn.contains("\"dimension\":\"minecraft:overworld\"") && spawn.contains("\"yaw\":") && spawn.contains("\"expected_revision\":9"), spawn);
        // Waits for the spawn request to finish so the next click is not made while the screen is
        // busy.
        idle();
        Play.type(":click Board ↕");
        assertTrue(Play.requestUntil("PATCH " + H4 + "/entities/board/position").contains("\"expected_revision\":9"));
        idle();
        Play.type(":click Board ×");
        assertTrue(Play.requestUntil("DELETE " + H4 + "/entities/board").contains("\"expected_revision\":9"));
        assertTrue(Play.screenUntil("refresh and retry").contains("Auction changed; refresh and retry."));
    }

    /** A player named in the field is granted, then revoked (the player in the path); the field empties after each. */
    @Test
    void grantAndRevokeManagers() {
        Play.put(H4 + "/managers/Bob", "{\"success\":true}");
        int[] p = manage();
        // Row of the manager field and its buttons: 54 up from the panel bottom plus 9; with
        // corner (6, 5) and h=470, fy=430.
        int fy = p[1] + p[3] - 54 + 9;
        // on the stand-in's small window the NPC/board buttons overlap the field and both buttons: their free ends are clicked
        Play.type(":click " + (p[0] + p[2] - 251) + " " + fy, ":type Bob", ":click " + (p[0] + p[2] - 172) + " " + fy);
        String grant = Play.requestUntil("POST " + H4 + "/managers");
        assertTrue(grant.contains("\"player\":\"Bob\"") && grant.contains("\"expected_revision\":9"), grant);
        // The field must be empty once the grant completes, so the revoke types into a fresh
        // field.
        assertTrue(!idle().contains("[text] Bob"));
        // The third click, 93 from the right edge (755 on 854x480), is the revoke button.
        Play.type(":click " + (p[0] + p[2] - 251) + " " + fy, ":type Bob", ":click " + (p[0] + p[2] - 93) + " " + fy);
        String revoke = Play.requestUntil("DELETE " + H4 + "/managers/Bob");
        assertTrue(revoke.contains("-> 200") && revoke.contains("\"player\":\"Bob\"") && revoke.contains("\"expected_revision\":9"), revoke);
        assertTrue(!idle().contains("[text] Bob"));
    }

    /** The owner deletes a house only by typing its id again; the delete carries it as confirmation with the house's revision. */
    @Test
    void ownerDeletesAHouse() {
        // The confirmation is compared case-sensitively: "H5" is refused locally with an error
        // line.
        assertTrue(Play.type("/velneza auction house delete h5 H5").contains("[error] Confirmation must exactly match the house ID."));
        Play.type("/velneza auction house delete h5 h5");
        assertTrue(Play.tickUntil("admin action completed").contains("§aAuction admin action completed."));
        String sent = Play.requestUntil("DELETE /api/auctions/houses/h5");
        assertTrue(sent.contains("\"confirm\":\"h5\"") && sent.contains("\"expected_revision\":3"), sent);
        // Exactly one DELETE is recorded, proving the refused confirmation sent nothing.
        assertTrue(Play.requests("DELETE /api/auctions/houses/h5").lines().count() == 1);
    }

    /** The admin hands an official house over, then deletes it with its id repeated, each with the house's revision; an unknown house is refused before any write. */
    @Test
    void adminTransfersAndDeletes() {
        Play.type("/velneza admin auction transfer h9 Eve");
        assertTrue(Play.tickUntil("not found").contains("§cAuction house not found."));
        // No admin request for h9 may exist: the failed lookup must stop the transfer.
        assertTrue(Play.requests("/admin/houses/h9").isEmpty());
        Play.type("/velneza admin auction transfer h6 Eve");
        Play.tickUntil("admin action completed");
        String transfer = Play.requestUntil("POST /api/auctions/admin/houses/h6/transfer");
        // 11 is h6's revision from its seeded snapshot.
        assertTrue(transfer.contains("\"owner\":\"Eve\"") && transfer.contains("\"expected_revision\":11"), transfer);
        Play.type("/velneza admin auction delete h6 h6");
        assertTrue(Play.tickUntil("admin action completed").contains("§aAuction admin action completed."));
        String delete = Play.requestUntil("DELETE /api/auctions/admin/houses/h6");
        assertTrue(delete.contains("\"confirm\":\"h6\"") && delete.contains("\"expected_revision\":11"), delete);
    }

    /** The admin menu's form: create needs an owner; then create, place the board, manage and delete house h7. */
    @Test
    void adminMenuForm() {
        Play.type(":esc", "/velneza admin auction menu");
        Play.screenUntil("AuctionAdminScreen");
        // :click house_id focuses the field of that name; the owner is left empty on purpose.
        Play.type(":click house_id", ":type h7", ":click Create official");
        assertTrue(Play.screenUntil("are required").contains("House id and owner are required."));
        Play.type(":click owner", ":type Zoe", ":click Create official");
        // The trailing space keeps the matcher from taking requests whose path continues, such as
        // /admin/houses/h7.
        assertTrue(Play.requestUntil("POST /api/auctions/admin/houses ").contains("\"house_id\":\"h7\",\"owner\":\"Zoe\""));
        Play.screenUntil("Admin action completed.");
        Play.type(":click Place board here");
        // 1 is h7's revision from its snapshot.
        assertTrue(Play.requestUntil("POST /api/auctions/houses/h7/entities/board/spawn").contains("\"expected_revision\":1"));
        Play.screenUntil("Placed at your current position.");
        Play.type(":click Delete house");
        String delete = Play.requestUntil("DELETE /api/auctions/admin/houses/h7");
        assertTrue(delete.contains("\"confirm\":\"h7\"") && delete.contains("\"expected_revision\":1"), delete);
        Play.screenUntil("Admin action completed.");
        // h7's manage reply is still seeded, so the management screen opens even after the delete.
        Play.type(":click Manage house");
        String shown = Play.screenUntil("Opening night");
        assertTrue(shown.contains("AuctionManageScreen"), shown);
    }
}
