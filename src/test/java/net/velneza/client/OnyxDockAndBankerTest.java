/*
 * Drives a joined client through the in-game PC's desktop and through a bank deposit where this
 * player is the banker, checking what appears on screen and which requests reach the stubbed
 * backend. The static block joins the server before anything else runs. seed then registers the
 * backend's answers for session sync, world objects, progression, Onyx access and mail, and waits
 * until the zone's objects were requested so the PC head exists when the first test right-clicks
 * it. The deposit test reads the local pending-deposit journal through journalUntil to know when a
 * pushed bank state has been taken in.
 */
package net.velneza.client;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import net.fabricmc.loader.api.FabricLoader;
import net.velneza.Play;
import net.velneza.client.phone.PhoneTaps;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The Onyx OS desktop's dock apps (Browser, Mail, League) and the banker's side of a deposit (the received payment line). */
class OnyxDockAndBankerTest {
    static {
        // Runs when the class loads, so the server is joined before seed registers any backend
        // answer.
        Play.joinServer("alpha.example");
    }

    /**
     * Id under which the progression and Onyx access answers are registered, so both paths must
     * use exactly this value.
     */
    private static final String TESTER = "f3d28cb072253cb1baeb2dadd2be89ae";

    @BeforeAll
    static void seed() {
        // Answers the session sync as validated, with progression allowed.
        Play.put("/api/sessions/sync", "{\"validated\":true,\"session_key\":\"test-session\",\"progression_allowed\":true}");
        // A single active head at x 0, y 1, z -2 whose menu interaction targets onyx_os; the first
        // test turns 180 degrees and right-clicks it.
        Play.put("/api/world_objects/zone", "[{\"id\":\"pc1\",\"object_id\":\"school_pc\",\"name\":\"PC\",\"type\":\"head\",\"is_active\":true,\"dimension\":\"minecraft:overworld\","
                + "\"x\":0,\"y\":1,\"z\":-2,\"scale\":2,\"interaction_type\":\"menu\",\"interaction_target\":\"onyx_os\"}]");
        // Level 3 and the bio are the values the League dashboard is later expected to show.
        Play.put("/api/progression/" + TESTER, "{\"global\":{\"level\":3,\"bio_epopee\":\"A trainer from Pallet\"},\"onboarding_step\":7,\"onyx_os_initialized\":true}");
        // DESKTOP mode with the tour completed and the quest gate off is the state under which the
        // right-click is expected to reach the bare desktop.
        Play.put("/api/progression/" + TESTER + "/onyx-access", "{\"mode\":\"DESKTOP\",\"block_quest\":false,\"initialized\":true,\"tour_completed\":true}");
        // The inbox entry carries a short body, while the by-id answer on the next line has the
        // long one, so seeing "first badge" proves the mail was fetched by its id.
        Play.put("/api/social/mail", "[{\"id\":\"1\",\"subject\":\"Welcome trainer\",\"sender_name\":\"Prof. Oak\",\"body_markdown\":\"Hello\",\"created_at_ms\":1}]");
        Play.put("/api/social/mail/1", "{\"id\":\"1\",\"subject\":\"Welcome trainer\",\"sender_name\":\"Prof. Oak\",\"body_markdown\":\"Your first badge awaits in Pewter\",\"created_at_ms\":1}");
        // Waits until the zone request was made, so the PC object is known before any test runs;
        // the ticks and Escape then let the client settle.
        Play.tickUntil("/api/world_objects/zone");
        Play.type(":tick 50", ":esc");
    }

    /**
     * The dock (Browser, Mail, League at 192, 234, 276 × 182) shows on the bare desktop; once a window is open and the pointer
     * leaves it, it slides away until the pointer rests at the bottom edge. Browser shows its search page, Mail the inbox and
     * the opened mail, League the player's dashboard, all from the backend.
     */
    @Test
    void dockAppsOpenFromTheBottomOfTheDesktop() throws InterruptedException {
        Thread.sleep(150); // clicks closer than 100 ms to the last one are swallowed
        // The right-click must be taken by the PC object; output saying it was used as the game
        // would means it fell through to vanilla handling.
        assertTrue(!Play.type(":look 180", ":tick 2", ":rightclick").contains("used as the game would"));
        Play.screenUntil("[text] Settings");
        Thread.sleep(300); // the boot animation runs on the wall clock
        // Clicks the Browser slot, the first of the three dock slots at 192, 234 and 276 on row
        // 182.
        Play.type(":screen", ":click 192 182");
        String browser = Play.screenUntil("ONYX SEARCH");
        assertTrue(browser.contains("[text] §7https://onyxsearch.com/minecraft") && browser.contains("[text] §8Search Poké-League..."), browser);
        // Moves the pointer up to 200, 100, away from the bottom edge, and waits a second for the
        // dock to slide away.
        Play.type(":click 200 100");
        PhoneTaps.after(1000);
        // With the dock hidden, a click on the Mail slot at 234, 182 must not open the inbox.
        assertTrue(!Play.type(":click 234 182", ":tick 2", ":screen").contains("PokéMail"), "a hidden dock opens nothing");
        // Rests the pointer low at 60, 210 for 1.2 s, the condition under which the hidden dock
        // comes back, before Mail is clicked.
        Play.type(":click 60 210");
        PhoneTaps.after(1200);
        Play.type(":click 234 182");
        String inbox = Play.screenUntil("Welcome trainer");
        // The unread marker and the sender on the line right under the subject show the row was
        // built from the inbox answer.
        assertTrue(inbox.contains("[text] §b📧 §f§lPokéMail") && inbox.contains("[text] §b● §f§lWelcome trainer\n[text] §7Prof. Oak"), inbox);
        // Clicks the first inbox row to open that mail.
        Play.type(":click 200 130");
        String mail = Play.screenUntil("first badge");
        assertTrue(mail.contains("Your first badge awaits in Pewter"), mail);
        // The mail must also have been fetched by its id and answered 200.
        assertTrue(Play.requestUntil("GET /api/social/mail/1").endsWith("-> 200"));
        Play.type(":click 60 210");
        PhoneTaps.after(1200);
        Play.type(":click 276 182");
        String league = Play.screenUntil("LEVEL 3");
        // TESTER in capitals is the player's name as the dashboard renders it; the bio comes from
        // the seeded progression.
        assertTrue(league.contains("[text] ONYX LEAGUE WAY") && league.contains("[text] §lTESTER") && league.contains("[text] §7A trainer from Pallet"), league);
        Play.type(":esc", ":esc", ":tick 2");
    }

    /**
     * As the banker of a deposit: the server's "[Poké-Phone] <player> vous a payé <n> P$" line is sent as the payment's evidence
     * once the backend has verified the player's balance, and only from the deposit's player for its amount; a line seen
     * before that is kept and sent when the backend's state allows it.
     */
    @Test
    void bankerSendsTheReceivedDepositPaymentAsEvidence() {
        // Fields shared by every tx6 state: the expected payer, a 20000 P$ amount, and this
        // client's player as banker.
        String tx6 = "\"transactionId\":\"tx6\",\"challenge\":\"c6\",\"type\":\"DEPOSIT\",\"player_name\":\"Alice\",\"banker_name\":\"Tester\",\"amount_p$\":20000";
        // The answer to the evidence post reports the transaction COMPLETED; the completion line
        // checked below follows it.
        Play.put("/api/pokecrypto/bank/tx6/evidence", "{" + tx6 + ",\"state\":\"COMPLETED\"}");
        // PRE_BALANCE_VERIFIED is the state in which a matching payment line may be posted at
        // once.
        Play.backend().push("{\"event\":\"BANK_STATE\",\"payload\":{" + tx6 + ",\"state\":\"PRE_BALANCE_VERIFIED\"}}");
        // Waits until tx6 sits in the pending journal, so the lines below are matched against a
        // known deposit.
        journalUntil("\"tx6\"");
        // The first line has the right amount but another payer, the second the right payer but 15
        // 000 instead of 20 000; neither may be posted.
        Play.type(":server [Poké-Phone] Bob vous a payé 20 000 P$", ":server [Poké-Phone] Alice vous a payé 15 000 P$", ":tick 5");
        assertTrue(Play.backend().log().stream().noneMatch(l -> l.startsWith("HTTP POST /api/pokecrypto/bank/tx6/evidence")), "another payer or amount is no evidence");
        // Only this line matches both payer and amount; the chat groups thousands with a space, 20
        // 000, while the body below carries 20000.0.
        Play.type(":server [Poké-Phone] Alice vous a payé 20 000 P$");
        assertTrue(Play.tickUntil("Transaction completed").contains("Transaction completed and written to the ledger."));
        String evidence = Play.requestUntil("POST /api/pokecrypto/bank/tx6/evidence");
        assertTrue(evidence.contains("\"stage\":\"PAYMENT\"") && evidence.contains("\"payment_amount_p$\":20000.0") && evidence.contains("\"challenge\":\"c6\"")
                && evidence.contains("Alice vous a payé 20 000 P$"), evidence);

        String tx7 = "\"transactionId\":\"tx7\",\"challenge\":\"c7\",\"type\":\"DEPOSIT\",\"player_name\":\"Alice\",\"banker_name\":\"Tester\",\"amount_p$\":30000";
        Play.put("/api/pokecrypto/bank/tx7/evidence", "{" + tx7 + ",\"state\":\"COMPLETED\"}");
        // Waits for the journal file to be gone after tx6 completed, so tx7 starts with no other
        // deposit pending.
        journalUntil(null);
        // COLOCATED comes before the balance check, so a payment line seen now must be kept rather
        // than posted.
        Play.backend().push("{\"event\":\"BANK_STATE\",\"payload\":{" + tx7 + ",\"state\":\"COLOCATED\"}}");
        journalUntil("\"tx7\"");
        Play.type(":server [Poké-Phone] Alice vous a payé 30 000 P$", ":tick 5");
        assertTrue(Play.backend().log().stream().noneMatch(l -> l.startsWith("HTTP POST /api/pokecrypto/bank/tx7/evidence")), "no evidence before the balance is verified");
        // No new chat line is typed after this push, so the 30000.0 in the post can only come from
        // the line kept while COLOCATED.
        Play.backend().push("{\"event\":\"BANK_STATE\",\"payload\":{" + tx7 + ",\"state\":\"PRE_BALANCE_VERIFIED\"}}");
        assertTrue(Play.requestUntil("POST /api/pokecrypto/bank/tx7/evidence").contains("\"payment_amount_p$\":30000.0"));
    }

    /** Ticks (at most for ten seconds) until the deposit's local journal holds the text, or is gone when the text is null. */
    private static void journalUntil(String text) {
        // The journal is a fixed file name in the Fabric config directory.
        Path journal = FabricLoader.getInstance().getConfigDir().resolve("velneza-bank-pending.json");
        Play.waitFor(() -> {
            try {
                // With text 30 and a journal holding it this returns true; with null text an
                // existing file gives false, so waiting goes on until reading fails.
                return text != null && Files.readString(journal).contains(text);
            } catch (IOException e) {
                // A missing or unreadable file counts as done only when waiting for the journal to
                // be gone.
                return text == null;
            }
        });
    }
}
