/*
 * Drives a joined client through Play's scripted commands to check jobs reached past the first
 * screens. Every backend answer is seeded with Play.put before the step that reads it. The static
 * block joins the server when the class loads, so the shared setup runs against a live client: it
 * seeds the session, progression, installed apps and wiki, then opens and unlocks the phone. Only
 * the first test depends on order, because it needs the phone left open. The later tests each
 * start with Escape to get back to the world.
 */
package net.velneza.client;

import static net.velneza.client.phone.PhoneTaps.after;
import static org.junit.jupiter.api.Assertions.assertTrue;

import net.velneza.Play;
import net.velneza.client.phone.PhoneTaps;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

/** Client jobs reached past the first screens: the phone's second home page, the masteries hub, the side menu's history and Discord link. */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class ClientLeftoversTest {
    static {
        // Java runs the static initializer before any static method of the class, so the join
        // happens before the @BeforeAll setup below.
        Play.joinServer("alpha.example");
    }

    /**
     * The client asks for progression paths under this id, as the masteries-hub request assertion
     * shows. Seeded answers reach the client only because they are put under the same id.
     */
    private static final String TESTER = "f3d28cb072253cb1baeb2dadd2be89ae";
    @BeforeAll
    static void phoneSetUpAndUnlocked() throws InterruptedException {
        Play.put("/api/sessions/sync", "{\"validated\":true,\"session_key\":\"test-session\",\"progression_allowed\":true}");
        // One farmer expertise entry, the same domain the masteries test opens later.
        Play.put("/api/progression/" + TESTER, "{\"global\":{\"level\":12,\"xp_current\":340,\"xp_required\":600},"
                + "\"expertise\":[{\"domain\":\"farmer\",\"level\":7,\"xp_current\":20,\"xp_required\":100,\"xp_total\":720,\"title_current\":\"Gatherer\"}]}");
        // Three installed apps, which the first test expects on the second home page rather than
        // the first.
        Play.put("/api/social/apps", "[{\"app_id\":\"NOTES\",\"installed\":1},{\"app_id\":\"WIKI\",\"installed\":1},{\"app_id\":\"SHINY_HUNT\",\"installed\":1}]");
        Play.put("/api/wiki/catalog", "{\"categories\":[{\"id\":\"c1\",\"title\":\"Gyms\",\"articles\":[{\"id\":\"a1\",\"title\":\"Pewter Gym\",\"content\":\"Rock type\"}]}]}");
        // Sixty ticks let the client take in the seeded answers. Escape then closes any open
        // screen, so the phone opens from the world.
        Play.type(":tick 60", ":esc");
        // Nothing closes the phone after this, and the Order(1) test relies on that by starting on
        // its home page.
        PhoneTaps.openAndUnlock();
    }

    /** Taps the icon at X Y and answers the app once it draws the text, then closes it by its bottom bar. */
    private static String app(int x, int y, String text) {
        // Callers pass one icon row at y 90, with x stepping by 22 (180, 202, 224) across the
        // second page.
        Play.type(":click " + x + " " + y);
        String shown = Play.screenUntil(text);
        // The tap at 213 220 hits the bottom bar, which closes the app; :screen dumps the result
        // for the wait below.
        Play.type(":click 213 220", ":screen");
        // Waiting for a second-page label makes sure the home page is back before the next tap, so
        // the next icon tap does not land on a closing app.
        Play.screenUntil("[text] Shiny Hunt");
        return shown;
    }

    /**
     * Apps installed from the backend's catalog land on the second home page; a leftward swipe reaches it, and its
     * Wiki shows the backend's articles, Notes and Shiny Hunt their empty lists.
     */
    @Test
    @Order(1) // the phone, unlocked before all, is still open
    void secondPageAppsOpenAfterASwipe() throws InterruptedException {
        // The tap at 246 121 opens a screen whose text, read through after(1500), must mention
        // Installed.
        Play.type(":click 246 121", ":screen");
        assertTrue(after(1500).contains("Installed"));
        Play.type(":click 213 220", ":screen");
        Play.screenUntil("[text] Poké-Apps");
        // Dragging from x 280 to x 150 at the same height is the leftward swipe.
        Play.type(":drag 280 140 150 140");
        String page2 = after(1000);
        // Settings sits on the first page, so its absence shows the page really changed.
        assertTrue(page2.contains("[text] Wiki Velne…") && page2.contains("[text] Notes") && page2.contains("[text] Shiny Hunt") && !page2.contains("[text] Settings"), page2);
        // The seeded category title "Gyms" is drawn upper-cased and bold as GYMS.
        assertTrue(app(180, 90, "§fPewter Gym").contains("§7§lGYMS"));
        assertTrue(app(202, 90, "No personal notes").contains("NOTES"));
        assertTrue(app(224, 90, "No active hunts").contains("Click [+] to create one"));
    }

    /** From a domain's masteries, the Masteries Hub button opens the hub with every domain's summary from the backend. */
    @Test
    void masteriesHubShowsEachDomainsSummary() throws InterruptedException {
        // the backend stand-in answers the one masteries path whatever the domain asked, so one object holds both answers
        Play.put("/api/progression/" + TESTER + "/masteries", "{\"success\":true,\"domain\":\"farmer\",\"activities\":[{\"key\":\"harvest_wheat\",\"domain\":\"farmer\","
                + "\"name_en\":\"Wheat harvest\",\"level\":3,\"mastery_points\":40,\"daily_used\":5,\"daily_cap\":100}],"
                + "\"domains\":[{\"domain\":\"farmer\",\"summary\":{\"activities\":4,\"mastered\":1,\"total_mastery_points\":40,\"daily_used\":5,\"daily_cap\":100}}]}");
        // Two Escapes leave the phone, then the side menu opens. One tick lets it draw before
        // Profile is clicked.
        Play.type(":esc", ":esc", ":key open_side_menu", ":tick 1", ":click Profile");
        Thread.sleep(500); // the panel slides into place on the wall clock; its tabs are where it was last drawn
        Play.type(":screen", ":click 90 25", ":screen");
        // These taps select the farmer domain's masteries, confirmed by the heading awaited below.
        Play.type(":click 100 150", ":screen", ":click 60 112");
        Play.screenUntil("✦ FARMER");
        // The tap at 320 30 is the Masteries Hub button.
        Play.type(":click 320 30");
        assertTrue(Play.screenUntil("MasteryHubScreen").contains("MASTERIES HUB"));
        assertTrue(Play.requestUntil("masteries?domain=all").startsWith("HTTP GET /api/progression/" + TESTER + "/masteries?domain=all"));
        // Two ticks let the hub take its answer. The summary's 1 mastered out of 4 activities is
        // shown as 25%.
        String hub = Play.type(":tick 2") + Play.screenUntil("Farmer");
        // The yield 5/100 comes from daily_used and daily_cap. The description line is not in the
        // seeded answer, so the client supplies it.
        assertTrue(hub.contains("[text] Farmer\n[text] Crops, Berries & Aprijuice\n[text] 1/4 activities (25%)\n[text] Yield: 5/100 PM") && hub.contains("1 / 4 (25%)"), hub);
        Play.type(":esc", ":esc", ":esc");
    }

    /** The side menu's battle history shows the backend's fights; its Discord button asks first, then opens the invite link. */
    @Test
    void sideMenuHistoryAndDiscordLink() {
        // The entry has no date field, so it reads Unknown date. duration_seconds 95 is shown as
        // 1m 35s (60 + 35).
        Play.put("/api/arenas/history", "{\"entries\":[{\"attempt_id\":\"h1\",\"arena_name\":\"Cerulean Gym\",\"arena_type\":\"water\",\"challenger_name\":\"Tester\","
                + "\"champion_name\":\"Misty\",\"result\":\"WIN\",\"duration_seconds\":95,\"badge_awarded\":1}],\"summary\":{\"total\":1,\"wins\":1,\"win_rate\":100},\"total\":1}");
        Play.type(":esc", ":esc", ":key open_side_menu", ":tick 1", ":click History");
        String history = Play.screenUntil("Cerulean Gym");
        assertTrue(history.contains("[screen] net.velneza.arena.gui.ArenaBattleHistoryScreen") && history.contains("[text] Win rate\n[text] 100%") && history.contains("§7Champion: Misty\n[text] Unknown date\n[text] 1m 35s"), history);
        // The side menu is reopened from the world to reach its Discord entry.
        Play.type(":esc", ":esc", ":key open_side_menu", ":tick 1", ":click Discord");
        String popup = Play.screenUntil("DISCORD COMMUNITY");
        assertTrue(popup.contains("[text] 💬 DISCORD COMMUNITY"), popup);
        // The tap at 150 148 confirms the popup; the output returned must show the invite link
        // being opened.
        String opened = Play.type(":click 150 148");
        assertTrue(opened.contains("[open] https://chat.example/invite"), opened);
        Play.type(":esc");
    }

    /** As a banker: a refund the backend authorizes is told in chat and sent as its plain /pay (one already authorized sends nothing);
     * the server's payment line of that amount is sent as evidence and completes the transaction. */
    @Test
    void bankRefundPaysBackWhatIsAuthorized() {
        // These fields are shared by both seeded answers and both pushed events, so every message
        // names the same transaction and challenge.
        String tx = "\"transactionId\":\"tx3\",\"challenge\":\"c3\",\"player_name\":\"Alice\",\"banker_name\":\"Tester\"";
        // A null command leads to the already-authorized message, and no /pay is sent.
        Play.put("/api/pokecrypto/bank/tx3/authorize-refund", "{" + tx + ",\"command\":null}");
        // Pushing BANK_REFUND_READY makes the client call authorize-refund; the seeded answer
        // decides what follows.
        Play.backend().push("{\"event\":\"BANK_REFUND_READY\",\"payload\":{" + tx + "}}");
        String refused = Play.tickUntil("Refund already authorized");
        assertTrue(!refused.contains("[to server] /pay"), refused);
        // The answer is reseeded before the second push. This time the command is sent as /pay,
        // and the amount 15000 is written as 15,000 in chat.
        Play.put("/api/pokecrypto/bank/tx3/authorize-refund", "{" + tx + ",\"command\":\"pay Alice 15000\",\"refund\":{\"amount_p$\":15000}}");
        Play.backend().push("{\"event\":\"BANK_REFUND_READY\",\"payload\":{" + tx + "}}");
        String paid = Play.tickUntil("[to server] /pay");
        assertTrue(paid.contains("secured refund of §615,000 Pokédollars") && paid.contains("[to server] /pay Alice 15000"), paid);
        // The authorize call carries the challenge taken from the event payload.
        assertTrue(Play.requestUntil("POST /api/pokecrypto/bank/tx3/authorize-refund").contains("\"challenge\":\"c3\""));
        // the server's payment line is the evidence: a wrong amount is refused, the authorized one is sent and completes it
        Play.put("/api/pokecrypto/bank/tx3/evidence", "{" + tx + ",\"state\":\"COMPLETED\"}");
        // 14 000 P$ differs from the authorized 15000, so the line is refused instead of being
        // sent as evidence.
        assertTrue(Play.type(":server [Poké-Phone] Vous avez payé 14 000 P$ à Alice", ":tick 2").contains("Unexpected payment amount"));
        Play.type(":server [Poké-Phone] Vous avez payé 15 000 P$ à Alice");
        assertTrue(Play.tickUntil("Transaction completed").contains("Transaction completed and written to the ledger."));
        String evidence = Play.requestUntil("POST /api/pokecrypto/bank/tx3/evidence");
        // The evidence carries the REFUND_PAYMENT stage, with the amount as the decimal 15000.0.
        assertTrue(evidence.contains("\"stage\":\"REFUND_PAYMENT\"") && evidence.contains("\"payment_amount_p$\":15000.0"), evidence);
    }
}
