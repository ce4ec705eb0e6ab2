/*
 * Exercises showcase, trade and payment flows that start either from a typed command or from an
 * event pushed over the items socket. seed answers each route these flows hit, and the ids chain
 * together. Bob's showcase names uuid b0b, which the public profile route uses. Trade t1 is both
 * the pushed session and the accept and state routes. Each test reads the chat, the dumped screen
 * or the request log.
 */
package net.velneza.social;

import static org.junit.jupiter.api.Assertions.assertTrue;

import net.velneza.Play;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Showcases, secure trades and notice boards, on the official server, with their data on the backend stand-in. */
class SocialJobsTest {
    @BeforeAll
    static void seed() {
        Play.joinServer("alpha.example");
        Play.put("/api/sessions/sync", "{\"validated\":true,\"session_key\":\"test-session\",\"progression_allowed\":true}");
        Play.put("/api/showcase/Bob", "{\"success\":true,\"profile\":{\"uuid\":\"b0b\",\"username\":\"Bob\",\"grade\":{\"tier\":2}},"
                + "\"showcase\":{\"slots\":{\"pokemon\":[{\"name\":\"Pikachu\",\"species\":\"pikachu\"}]}}}");
        Play.put("/api/showcase/profile/b0b", "{\"success\":true,\"profile\":{\"uuid\":\"b0b\",\"username\":\"Bob\",\"grade\":{\"tier\":2}}}");
        Play.put("/api/showcase/options/me", "{\"success\":true,\"profile\":{\"username\":\"Tester\",\"grade\":{\"tier\":1}}}");
        Play.put("/api/trade-v2/t1/accept", "{\"success\":true}");
        Play.put("/api/trade-v2/state/t1", "{\"success\":true,\"trade\":{\"id\":\"t1\",\"status\":\"OPEN\",\"revision\":3,"
                + "\"inviter\":{\"uuid\":\"b0b\",\"username\":\"Bob\",\"offer\":{\"lwc_micro\":2500000}},"
                + "\"invitee\":{\"uuid\":\"f3d28cb072253cb1baeb2dadd2be89ae\",\"username\":\"Tester\"}}}");
        // Waits until a request containing client=community is logged before typing anything.
        Play.tickUntil("client=community");
        Play.type(":tick 50", ":esc"); // the first-join onboarding opens 40 ticks after joining
    }

    @Test
    void showcaseOfAPlayer() {
        Play.type("/showcase Bob");
        Play.tickUntil("/api/showcase/Bob");
        // Three ticks after the request let the screen fill from the response before it is dumped.
        // Grade 2 comes from grade tier 2.
        String shown = Play.type(":tick 3", ":screen");
        assertTrue(shown.contains("ShowcaseScreen") && shown.contains("[text] §lBob") && shown.contains("Grade 2"), shown);
        Play.type(":click ← Public profile");
        // The profile is fetched by b0b, the uuid in the showcase response, not by name.
        Play.tickUntil("/api/showcase/profile/b0b");
        String profile = Play.type(":tick 3", ":screen");
        assertTrue(profile.contains("PublicPlayerProfileScreen") && !profile.contains("unavailable") && profile.contains("Bob"), profile);
    }

    /** A trade request from the items socket asks the player; accepting opens the trade with both offers. */
    @Test
    void tradeRequestAcceptedOpensTheTrade() {
        Play.type(":esc");
        Play.backend().push("{\"event\":\"TRADE_REQUEST\",\"payload\":{\"session_id\":\"t1\",\"from_name\":\"Bob\"}}");
        String asked = Play.screenUntil("TradeInvitationScreen");
        assertTrue(asked.contains("TradeInvitationScreen") && asked.contains("Bob"), asked);
        Play.type(":click Accept");
        Play.tickUntil("/api/trade-v2/state/t1");
        String trade = Play.type(":tick 3", ":screen");
        // On failure the message lists every trade-v2 request, which shows whether accept was sent
        // at all.
        assertTrue(Play.requests("/api/trade-v2/t1/accept").contains("POST"), Play.requests("trade-v2"));
        // Bob's lwc_micro of 2500000 is shown as 2.500000, with six decimals.
        assertTrue(trade.contains("TradeScreen") && trade.contains("Bob") && trade.contains("LWC §e2.500000"), trade);
    }

    /** A payment request from the items socket is offered in chat and paid by command. */
    @Test
    void paymentRequestPaid() {
        Play.backend().push("{\"event\":\"PAYMENT_REQUEST\",\"payload\":{\"request_id\":\"p1\",\"from_name\":\"Bob\",\"amount_micro\":2500000}}");
        String offered = Play.tickUntil("requests");
        // amount_micro 2500000 is written as 2.500000 LWC, followed by the clickable pay and
        // decline labels.
        assertTrue(offered.contains("Bob §7requests §e2.500000 LWC§7. §a§l[PAY] §c§l[DECLINE]"), offered);
        // The request_id p1 from the pushed event goes into the command, and from there into the
        // accept path.
        Play.type("/velneza trade payment accept p1");
        Play.tickUntil("/api/payment-requests/p1/accept");
        assertTrue(Play.requests("/api/payment-requests/p1/accept").contains("POST"), Play.requests("payment"));
    }

    /** /showcase opens the editor of the player's own showcase with the options the backend offers. */
    @Test
    void ownShowcaseEditor() {
        Play.type(":esc", "/showcase");
        Play.tickUntil("/api/showcase/options/me");
        String editor = Play.type(":tick 3", ":screen");
        assertTrue(editor.contains("ShowcaseEditorScreen") && !editor.contains("Unable to update"), editor);
        Play.type(":click Sync current party");
        // The team sync route is not seeded. The test only needs a POST to it to appear in the
        // log.
        assertTrue(!Play.requestUntil("POST /api/showcase/team/sync").isEmpty(), Play.requests("showcase"));
    }
}
