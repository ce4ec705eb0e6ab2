/*
 * Drives a joined client through the global admin commands and checks what each one shows. seed
 * answers the session sync and the admin check with globalAdmin granted, and fills the community,
 * trade log, NPC and dialogue routes. Each test then types a command and reads either the chat or
 * the dumped screen. screenAfter is the shared path for commands that open a screen fed by one
 * backend request.
 */
package net.velneza.social;

import static org.junit.jupiter.api.Assertions.assertTrue;

import net.velneza.Play;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The global admin's tools for communities, trades, auctions, NPCs, dialogues and world objects. */
class AdminToolsTest {
    @BeforeAll
    static void seed() {
        Play.joinServer("alpha.example");
        Play.put("/api/sessions/sync", "{\"validated\":true,\"session_key\":\"test-session\",\"progression_allowed\":true}");
        Play.put("/api/pokevent/admin/check-session/f3d28cb072253cb1baeb2dadd2be89ae", "{\"loggedIn\":true,\"permissions\":{\"globalAdmin\":true}}");
        Play.put("/api/community/admin/communities", "{\"communities\":[{\"id\":\"c1\",\"name\":\"North Alliance\",\"tag\":\"NA\",\"owner_name\":\"Bob\",\"members_count\":7}]}");
        Play.put("/api/trade-v2/admin/logs", "{\"success\":true,\"logs\":[{\"id\":\"t1\",\"status\":\"COMPLETED\",\"player_a_name\":\"Bob\",\"player_b_name\":\"Tester\"}]}");
        Play.put("/api/npcs", "[{\"id\":\"oak\",\"name\":\"Oak\",\"is_active\":true,\"dimension\":\"minecraft:overworld\",\"x\":0,\"y\":0,\"z\":2}]");
        Play.put("/api/dialogues", "[{\"id\":\"welcome\",\"name\":\"Welcome\",\"nodes\":[]}]");
        // Waits until the client has asked for its session permissions, so the admin commands
        // typed later already see globalAdmin granted.
        Play.tickUntil("check-session");
        Play.type(":tick 50", ":esc"); // the first-join onboarding opens 40 ticks after joining
    }

    /**
     * Escapes any open screen and types the command, then ticks until the request appears, unless
     * the typed output already shows it. Three more ticks let the screen fill from the response
     * before it is dumped.
     */
    private static String screenAfter(String command, String request) {
        if (!Play.type(":esc", command).contains(request)) {
            Play.tickUntil(request);
        }
        return Play.type(":tick 3", ":screen");
    }

    @Test
    void communityList() {
        Play.type("/velneza admin community list");
        String listed = Play.tickUntil("North Alliance");
        // The count 1 and the line for c1 come straight from the seeded list: tag NA, owner Bob
        // and members_count 7.
        assertTrue(listed.contains("Communities §7— §f1") && listed.contains("North Alliance §5[NA] §7— §fBob §8• §b7"), listed);
    }

    @Test
    void tradeLogs() {
        String shown = screenAfter("/velneza admin trade logs", "/api/trade-v2/admin/logs");
        assertTrue(shown.contains("TradeAdminLogsScreen") && shown.contains("§bt1 §7• §fBob §7⇄ §fTester"), shown);
    }

    @Test
    void npcAndDialogueMenus() {
        String npcs = screenAfter("/velneza admin npc menu", "GET /api/npcs");
        assertTrue(npcs.contains("AdminNpcListScreen") && npcs.contains("Oak"), npcs);
        String dialogues = screenAfter("/velneza admin dialogue menu", "GET /api/dialogues");
        assertTrue(dialogues.contains("AdminDialogueListScreen") && dialogues.contains("Welcome"), dialogues);
    }

    @Test
    void auctionAndWorldObjectMenus() {
        Play.type(":esc", "/velneza admin auction menu"); // a form: it asks the backend nothing until submitted
        String auctions = Play.screenUntil("AuctionAdminScreen");
        assertTrue(auctions.contains("AuctionAdminScreen"), auctions);
        // No world objects are seeded, so only the request and the screen class are checked.
        String objects = screenAfter("/velneza admin wo menu", "/api/world_objects");
        assertTrue(objects.contains("AdminWorldObjectListScreen"), objects);
    }
}
