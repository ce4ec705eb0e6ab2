/*
 * Exercises the Grade features of the client against answers set per backend path: the /rank
 * progression screen, the /wl Warp Library with its paging and entry use, the promotion deposit
 * flow and Grade kit commands. Each test sets the JSON a path returns, types commands or clicks,
 * then waits for text on screen, in chat or in the request log. All tests share one joined client,
 * so screens are closed with :esc, and the session set in the @BeforeAll step holds throughout.
 */
package net.velneza.ranks;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.List;
import net.minecraft.class_310;
import net.minecraft.class_437;
import net.velneza.Play;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Grade progression, Grade kits and the Warp Library, started by their commands on the official server. */
class RankJobsTest {
    static {
        Play.joinServer("alpha.example");
    }

    @BeforeAll
    static void signedInPastTheWelcome() {
        // A validated session with progression allowed is set first, so the Grade tests run as a
        // signed-in player; the 60 ticks let the sync finish, and :esc closes whatever opened
        // meanwhile.
        Play.put("/api/sessions/sync", "{\"validated\":true,\"session_key\":\"test-session\",\"progression_allowed\":true}");
        Play.type(":tick 60", ":esc");
    }

    @Test
    void rankOpensTheProgressionWithTheBackendState() throws InterruptedException {
        Play.put("/api/ranks/state", "{\"success\":true,\"grade\":{\"tier\":1},\"next_grade\":{\"tier\":2},"
                + "\"all_grades\":[{\"tier\":1,\"name_en\":\"Trainer\",\"roman\":\"I\",\"abbreviation\":\"TRN\"},"
                + "{\"tier\":2,\"name_en\":\"Explorer\",\"roman\":\"II\",\"abbreviation\":\"EXP\"}]}");
        String screen = Play.screenAfter("Current:", "/rank");
        assertTrue(screen.contains("[screen] net.velneza.ranks.RankProgressionScreen"), screen);
        // The 7 in 1/7 doesn't come from all_grades, which lists only two grades; the screen's
        // total stays at seven.
        assertTrue(screen.contains("Current: I • Trainer [TRN]  •  1/7"), screen);
        Play.type(":esc");
    }

    /** /wl shows the backend's rows; clicking an entry asks the backend and runs the warp command it answers. */
    @Test
    void warpLibraryShowsRowsAndUsesAnEntry() throws InterruptedException {
        Play.put("/api/warp-library", "{\"success\":true,\"owner_name\":\"Tester\",\"max_rows\":1,\"rows\":[{\"row_index\":1,\"display_name\":\"Cities\"}],"
                + "\"entries\":[{\"row_index\":1,\"slot_index\":0,\"display_name\":\"Spawn\",\"warp_name\":\"spawn\",\"item_id\":\"minecraft:compass\"}]}");
        Play.put("/api/warp-library/entries/1/0/use", "{\"success\":true,\"command\":\"warp spawn\"}");
        String screen = Play.screenAfter("1. Cities", "/wl");
        assertTrue(screen.contains("[screen] net.velneza.ranks.WarpLibraryScreen") && screen.contains("Shared by Tester"), screen);
        // The click at 30,72 lands on the Spawn entry; the command the use endpoint answers is
        // sent with a leading slash, so "warp spawn" becomes /warp spawn.
        String used = Play.type(":click 30 72") + Play.tickUntil("[to server]");
        assertTrue(used.contains("[to server] /warp spawn"), used);
    }

    /** With seven rows, Next turns the Warp Library's pages up to the third. */
    @Test
    void warpLibraryNextReachesTheLastPage() {
        // Seven rows over three pages means three rows a page: rows 1-3, 4-6, then 7 alone on page
        // 3, where the only named row, Caves, appears.
        Play.put("/api/warp-library", "{\"success\":true,\"owner_name\":\"Tester\",\"max_rows\":7,\"rows\":[{\"row_index\":7,\"display_name\":\"Caves\"}],\"entries\":[]}");
        // Closes any screen left open, since warpLibraryShowsRowsAndUsesAnEntry ends without :esc.
        Play.type(":esc");
        Play.screenAfter("Page 1 / 3", "/wl");
        String last = Play.type(":click Next →", ":click Next →", ":screen");
        assertTrue(last.contains("7. Caves") && last.contains("Page 3 / 3"), last);
        Play.type(":esc");
    }

    /** Cancelling a Grade deposit while the server's balance is awaited starts no deposit when the balance then comes. */
    @Test
    void aDepositCancelledDuringTheBalanceCheckStartsNothing() throws Exception {
        Play.type(":esc", ":server Balance: 10,000 P$"); // the server's answer to the silent /bal sent on joining
        // Level and missions are met, and spendable_lwc 0 against a price of 5 leaves a shortfall;
        // the deposit-quote answer then requires a deposit and offers the banker.
        Play.put("/api/ranks/state", "{\"success\":true,\"grade\":{\"tier\":1},\"next_grade\":{\"tier\":2},\"level_requirement_met\":true,"
                + "\"missions_complete\":true,\"spendable_lwc\":0,\"promotion_quote\":{\"price_lwc\":5},"
                + "\"all_grades\":[{\"tier\":1,\"roman\":\"I\"},{\"tier\":2,\"roman\":\"II\"}]}");
        Play.put("/api/ranks/promotion/deposit-quote", "{\"success\":true,\"deposit_required\":true,\"target_tier\":2,"
                + "\"deposit_quote\":{\"banker_available\":true,\"gross_pokedollar\":6000}}");
        Play.screenAfter("Current:", "/rank");
        // The tier tiles have no label to click by text, so the test reads the screen's private
        // gradeHitboxes list by reflection and clicks 5 pixels inside the tile whose tier() is 2;
        // each element must have tier(), x() and y() methods returning int.
        class_437 screen = class_310.method_1551().field_1755;
        Field boxes = screen.getClass().getDeclaredField("gradeHitboxes");
        boxes.setAccessible(true);
        for (Object box : (List<?>) boxes.get(screen)) {
            Method tier = box.getClass().getDeclaredMethod("tier"), x = box.getClass().getDeclaredMethod("x"), y = box.getClass().getDeclaredMethod("y");
            tier.setAccessible(true); x.setAccessible(true); y.setAccessible(true);
            if ((int) tier.invoke(box) == 2) Play.type(":click " + ((int) x.invoke(box) + 5) + " " + ((int) y.invoke(box) + 5));
        }
        Play.type(":click Deposit & unlock ↗");
        Play.screenUntil("SECURE PROMOTION DEPOSIT");
        // Continuing sends /bal pokedollar to the server and waits for its answer; Cancel is
        // clicked before the balance line arrives.
        Play.said(":click Deposit & continue ✦", "[to server] /bal pokedollar");
        Play.type(":click Cancel", ":server Balance: 10,000 P$");
        // Half a second plus five ticks gives a late deposit start time to reach the backend, so
        // an absent initiate request means nothing started, and the client must be back on the
        // progression screen.
        Thread.sleep(500);
        Play.type(":tick 5");
        assertFalse(Play.requested("/api/pokecrypto/bank/initiate"));
        assertTrue(Play.type(":screen").contains("[screen] net.velneza.ranks.RankProgressionScreen"));
        Play.type(":esc");
    }

    /** A Grade kit command claims on the backend and lists the rewards; a cooldown is told with its wait. */
    @Test
    void gradeKitClaimListsRewardsOrTheCooldown() {
        // One item of quantity 3 and two rank_case rewards, which the chat lists as Rare Candy x3
        // and a merged Rank Case x2.
        Play.put("/api/ranks/kits/claim", "{\"success\":true,\"grade_tier\":1,\"kit_type\":\"daily\","
                + "\"rewards\":[{\"type\":\"item\",\"name_en\":\"Rare Candy\",\"quantity\":3},{\"type\":\"rank_case\"},{\"type\":\"rank_case\"}]}");
        String claimed = Play.type("/Kit TRNDaily") + Play.tickUntil("Rank Case");
        assertTrue(Play.requested("POST /api/ranks/kits/claim -> 200 {\"type\":\"daily\",\"expected_tier\":1}"));
        assertTrue(claimed.contains("Daily Grade Kit (Trainer I) redeemed") && claimed.contains("Rare Candy §7x3")
                && claimed.contains("Rank Case §7x2"), claimed);
        assertFalse(claimed.contains("[to server]"), claimed);

        // next_available_at_ms is 90 minutes ahead of now, and the message shows that wait as 2 h;
        // the kit typed doesn't matter, since the answer is fixed.
        Play.put("/api/ranks/kits/claim", "{\"success\":false,\"error\":\"grade_kit_cooldown\",\"next_available_at_ms\":"
                + (System.currentTimeMillis() + 90 * 60_000L) + "}");
        String cooldown = Play.type("/kit explorermonthly") + Play.tickUntil("cooldown");
        assertTrue(cooldown.contains("This Grade kit is still on cooldown. §7(2 h)"), cooldown);
    }

    /** Starter kits and the paid monthly kits Shining/Brilliant lack are answered locally; paid daily kits go to the server. */
    @Test
    void kitsAnsweredLocallyOrLeftToTheServer() {
        // The log size taken before the commands lets the check look only at requests these two
        // commands could have made.
        int before = Play.backend().log().size();
        assertTrue(Play.type("/kit starterdaily").contains("Grade kits are available from Trainer I"));
        assertTrue(Play.type("/kit shiningmonthly").contains("do not have a monthly kit"));
        assertFalse(Play.backend().log().subList(before, Play.backend().log().size()).stream().anyMatch(l -> l.contains("kits/claim")));
        // A daily kit of the same paid rank isn't answered locally and passes to the server
        // unchanged.
        assertTrue(Play.type("/kit shiningdaily").contains("[to server] /kit shiningdaily"));
    }
}
