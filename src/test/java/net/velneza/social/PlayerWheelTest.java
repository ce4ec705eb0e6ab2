/*
 * Puts a second player, Bob, two blocks ahead of the client and scans him with a red Pokédex to
 * open the interaction wheel. The tests then click through its nodes to the LWC transfer, LWC
 * request, secure trade and community invite flows. scan returns the centre and radius, and pick
 * turns them into a click point. wallet pushes a balance over the items socket and waits until
 * ItemManager holds it, so each form's balance check sees exactly that value. Each flow ends by
 * reading the sent request for Bob's id and the amount in micro-LWC.
 */
package net.velneza.social;

import static org.junit.jupiter.api.Assertions.assertTrue;

import net.minecraft.class_310;
import net.minecraft.class_332;
import net.velneza.Play;
import net.velneza.items.ItemManager;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * A player holds use with a Pokédex aimed at another player (Bob, two blocks ahead): the scan opens the interaction
 * wheel, whose actions reach the trade and LWC payment routes.
 */
class PlayerWheelTest {
    static final String BOB = "faa5dca3c3d4354bae1bdde9e5a14b3b"; // the id the game derives for Bob offline

    @BeforeAll
    static void seed() {
        Play.joinServer("alpha.example");
        Play.put("/api/sessions/sync", "{\"validated\":true,\"session_key\":\"test-session\",\"progression_allowed\":true}");
        Play.put("/api/payment-requests/send", "{\"success\":true}");
        Play.put("/api/payment-requests", "{\"success\":true}");
        Play.put("/api/community/communities/mine", "[{\"id\":\"c1\",\"name\":\"North Alliance\",\"tag\":\"NA\",\"my_role\":\"owner\"}]");
        Play.put("/api/community/communities/c1/invite", "{\"id\":\"inv3\"}");
        Play.put("/api/trade-v2/invite", "{\"success\":true,\"trade\":{\"id\":\"t5\"}}");
        // Bob as invitee and revision 1 are what the trade test later expects in the confirm body.
        Play.put("/api/trade-v2/state/t5", "{\"success\":true,\"trade\":{\"id\":\"t5\",\"status\":\"PENDING\",\"revision\":1,"
                + "\"inviter\":{\"uuid\":\"f3d28cb072253cb1baeb2dadd2be89ae\",\"username\":\"Tester\"},\"invitee\":{\"uuid\":\"" + BOB + "\",\"username\":\"Bob\"}}}");
        Play.requestUntil("client=community");
        Play.type(":tick 50", ":esc"); // the first-join onboarding opens 40 ticks after joining
        Play.type(":player Bob 0 0 2", ":give cobblemon:pokedex_red");
    }

    /** Holds use on Bob until the wheel opens; answers the wheel's centre and radius. */
    static int[] scan() {
        class_310 client = class_310.method_1551();
        // Each call starts from the same place and facing, so Bob, spawned at 0 0 2, is the player
        // scanned.
        Play.type(":esc", ":tp 0 0 0", ":look 0 0");
        Play.type(":hold key.mouse.right");
        String wheel = Play.screenUntil("PlayerInteractionWheelScreen");
        Play.type(":release key.mouse.right");
        assertTrue(wheel.contains("Bob"), wheel);
        int w = client.field_1755.field_22789, h = client.field_1755.field_22790;
        // The radius is a third of the smaller side, clamped to 82..132. An 854×480 screen gives
        // min(132, 160) = 132, and a 300×200 one gives max(82, 66) = 82.
        return new int[] {w / 2, h / 2, Math.max(82, Math.min(132, Math.min(w, h) / 3))};
    }

    /** The items socket tells the player's real LWC balance; ticks until the mod holds it. */
    static void wallet(double lwc) {
        Play.backend().push("{\"event\":\"WALLET_UPDATE\",\"payload\":{\"wallet\":{\"lwc_balance\":" + lwc + "}}}");
        // Compares with == against the same double that was pushed, so the wait ends only once the
        // parsed balance matches exactly.
        Play.waitFor(() -> ItemManager.get().getCryptoBalance() == lwc);
    }

    /** Moves the pointer onto the wheel's node i of n (the wheel highlights it as it is drawn) and clicks it. */
    static void pick(int[] wheel, int i, int n) {
        // Node 0 sits straight up at −π/2, because y grows downward, and the nodes go clockwise.
        // For i = 3 of n = 7 the angle is about 1.12 rad, so with radius 132 the point lands about
        // 57 right and 119 below the centre.
        double angle = -Math.PI / 2 + i * Math.PI * 2 / n;
        int x = wheel[0] + (int) Math.round(Math.cos(angle) * wheel[2]), y = wheel[1] + (int) Math.round(Math.sin(angle) * wheel[2]);
        class_310 client = class_310.method_1551();
        // Drawing once with the pointer at (x, y) sets the highlighted node, so the click that
        // follows lands on it.
        client.field_1755.method_25394(new class_332(client), x, y, 0f);
        Play.type(":click " + x + " " + y);
    }

    /** PokéCrypto → Send opens the transfer form; more than the wallet holds is refused, then the transfer goes. */
    @Test
    void scanOpensTheWheelAndSendsLwc() {
        int[] wheel = scan();
        pick(wheel, 3, 7); // PokéCrypto
        pick(wheel, 0, 3); // Send
        wallet(1);
        assertTrue(Play.screenUntil("1.0000 LWC").contains("LwcInteractionScreen"));
        // The click at 60 99 focuses the amount field. 2.5 exceeds the 1 LWC pushed just before,
        // so the transfer must be refused.
        Play.type(":click 60 99", ":type 2.5", ":click Confirm transfer");
        assertTrue(Play.screenUntil("Insufficient").contains("Insufficient real LWC balance."), "no more than the wallet holds is sent");
        wallet(10);
        Play.type(":click Confirm transfer");
        assertTrue(Play.tickUntil("[LWC]").contains("§a[LWC] Transfer completed."));
        String sent = Play.requestUntil("POST /api/payment-requests/send");
        // 2.5 LWC travels as 2500000, six decimal places of micro-LWC, addressed to Bob's id.
        assertTrue(sent.contains("2500000") && sent.contains(BOB), sent);
    }

    /** Trade invites Bob; the secure trade opens, the player escrows LWC and confirms the offer. */
    @Test
    void tradeFromTheWheel() {
        int[] wheel = scan();
        pick(wheel, 0, 7); // Trade
        assertTrue(Play.requestUntil("POST /api/trade-v2/invite").contains("\"target_uuid\":\"" + BOB + "\""));
        String trade = Play.screenUntil("Bob");
        assertTrue(trade.contains("social.TradeScreen") && trade.contains("Bob"), trade);
        wallet(10);
        Play.type(":click LWC");
        assertTrue(Play.screenUntil("Update escrow").contains("TradeLwcOfferScreen"));
        for (int i = 0; i < 8; i++) {
            Play.type(":press backspace"); // clears the prefilled amount
        }
        Play.type(":type 1.5", ":click Update escrow");
        // The 1.5 typed becomes 1500000 micro-LWC in the escrow update for t5.
        assertTrue(Play.requestUntil("PUT /api/trade-v2/t5/offer/lwc").contains("1500000"));
        Play.screenUntil("PENDING • revision 1");
        Play.type(":click Confirm");
        // The confirm carries revision 1, the one the seeded state of t5 reports.
        assertTrue(Play.requestUntil("POST /api/trade-v2/t5/confirm").contains("\"expected_revision\":1"));
    }

    /** The owner of a community invites the scanned player from the wheel. */
    @Test
    void communityInvitationFromTheWheel() {
        int[] wheel = scan();
        pick(wheel, 5, 7); // Community, shown to staff of a community
        assertTrue(Play.tickUntil("invitation sent").contains("Community invitation sent to Bob."));
        // The invite goes to c1, the community seeded with my_role owner, and names Bob's id.
        assertTrue(Play.requestUntil("POST /api/community/communities/c1/invite").contains(BOB));
    }

    /** PokéCrypto → Request asks Bob for LWC with a note, whatever the player's own balance. */
    @Test
    void requestLwcFromTheWheel() {
        int[] wheel = scan();
        pick(wheel, 3, 7); // PokéCrypto
        pick(wheel, 1, 3); // Request
        String form = Play.screenUntil("Send request");
        assertTrue(form.contains("Request LWC") && form.contains("Bob"), form);
        Play.type(":click 60 99", ":type 4", ":click 60 128", ":type For the ticket", ":click Send request");
        assertTrue(Play.tickUntil("[LWC]").contains("§a[LWC] Payment request sent."));
        // The trailing space keeps this from matching the earlier /send request, whose path
        // continues past payment-requests.
        String asked = Play.requestUntil("POST /api/payment-requests ");
        // 4 LWC becomes 4000000, and the note travels as typed.
        assertTrue(asked.contains("4000000") && asked.contains("For the ticket"), asked);
    }
}
