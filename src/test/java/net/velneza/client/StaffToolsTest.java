/*
 * Runs admin commands as a staff player and checks the result in two ways: the screen each command
 * opens, or the request it sends to the mocked backend and the chat line that confirms it. The
 * class joins the server once, then seeds the backend before any test runs. Later asserts depend
 * on these seeded answers: the staff rights, the illegal-item report and the mute target.
 */
package net.velneza.client;

import static org.junit.jupiter.api.Assertions.assertTrue;

import net.velneza.Play;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Staff jobs under /velneza admin, for a player the backend grants global, PokÉvent and event-maker rights. */
class StaffToolsTest {
    static {
        // The join runs when the class loads, so the server is reached before the @BeforeAll
        // seeding puts any responses.
        Play.joinServer("alpha.example");
    }

    @BeforeAll
    static void signedInAsStaff() {
        Play.put("/api/sessions/sync", "{\"validated\":true,\"session_key\":\"test-session\",\"progression_allowed\":true}");
        // The path ends in the same id as the tower's ownerUUID in StructurePlayTest, written
        // without dashes; granting all three rights lets every /velneza admin branch below run.
        Play.put("/api/pokevent/admin/check-session/f3d28cb072253cb1baeb2dadd2be89ae",
                "{\"loggedIn\":true,\"permissions\":{\"globalAdmin\":true,\"pokeventAdmin\":true,\"eventMaker\":true}}");
        // The single report's player name and item id are what the illegal-items test later waits
        // for and checks on screen.
        Play.put("/api/illegal-items/admin/reports", "{\"reports\":[{\"report_id\":\"r1\",\"player_name\":\"Griefer\",\"warning_number\":2,\"item_id\":\"velneza:master_key\",\"custom_name\":\"Master\"}]}");
        // Blocks until the rights check has been answered with 200, so commands issued later are
        // not judged before the rights are known.
        Play.tickUntil("check-session/f3d28cb072253cb1baeb2dadd2be89ae -> 200");
        // Sixty ticks let any screen that opens on join appear, and Escape then closes it before
        // the tests start.
        Play.type(":tick 60", ":esc");
    }

    /** The screen a command opens, once its deferred open and background load ran. */
    private static String opened(String command, String loaded) throws InterruptedException {
        // Escape first, so a screen left open by an earlier call does not hide the new one.
        Play.type(":esc", command);
        String shown = "";
        // Polls at most 20 times, about two seconds, one tick each; it returns the last screen
        // text even on timeout so the caller's assert message shows it.
        for (int i = 0; i < 20 && !shown.contains(loaded); i++) {
            Thread.sleep(100);
            shown = Play.type(":tick 1", ":screen");
        }
        return shown;
    }

    @Test
    void staffScreensOpenFromTheirCommands() throws InterruptedException {
        // "[screen] net" matches as soon as any of the mod's screens is shown; the assert then
        // checks the exact class.
        String events = opened("/velneza admin event menu", "[screen] net");
        assertTrue(events.contains("[screen] net.velneza.client.gui.LeagueAdminEventScreen"), events);
        assertTrue(opened("/velneza admin clstudio", "[screen] net").contains("[screen] net.velneza.client.gui.OnyxOsScreen"));
        assertTrue(opened("/velneza admin ticket menu", "SupportTicketAdminScreen").contains("[screen] net.velneza.client.tickets.SupportTicketAdminScreen"));
        String illegal = opened("/velneza admin illegal-items", "Griefer");
        assertTrue(illegal.contains("IllegalItemAdminScreen") && illegal.contains("velneza:master_key"), illegal);
        assertTrue(opened("/velneza admin eph-quest list Bob", "[screen] net").contains("[screen] net.velneza.client.quest.EphemeralQuestAdminScreen"));
        assertTrue(opened("/velneza admin carddex collection cobblemon_academy menu", "[screen] net").contains("[screen] net.velneza.client.carddex.CardDexAdminScreen"));
        assertTrue(opened("/velneza admin pokecrypto menu", "[screen] net").contains("[screen] net.velneza.client.pokecrypto.PokeCryptoAdminScreen"));
        assertTrue(opened("/velneza admin cases pending menu", "AdminPendingCasesScreen").contains("[screen] net.velneza.client.admin.AdminPendingCasesScreen"));
        Play.type(":esc", ":esc");
    }

    /** In the CardDex admin, what is typed goes to the field clicked last, not to one clicked before. */
    @Test
    void cardDexFieldTakesTypingOnceClicked() throws InterruptedException {
        opened("/velneza admin carddex collection cobblemon_academy menu", "[screen] net");
        // Both texts must appear: had focus stayed on the first field, "xyz" would have been
        // appended to "abc".
        String form = Play.type(":click 220 66", ":type abc", ":click 220 96", ":type xyz", ":screen");
        assertTrue(form.contains("[text] abc") && form.contains("[text] xyz"), form);
        Play.type(":esc");
    }

    /** Staff commands that act on the backend send their request with its body and confirm in chat. */
    @Test
    void onyxPcGateAndBroadcastReachTheBackend() {
        String gate = Play.type("/velneza admin onyx-pc block-quest true");
        gate += Play.tickUntil("[Onyx PC]");
        assertTrue(gate.contains("Quest gate: §eenabled"), gate);
        String sent = Play.type("/velneza admin msg-all Server restarts soon");
        sent += Play.tickUntil("[Admin]");
        assertTrue(sent.contains("[Admin] Message envoyé"), sent);
        // The whole request log is joined so one contains check can match the method, path, status
        // and body in one line.
        String log = String.join("\n", Play.backend().log());
        assertTrue(log.contains("PUT /api/admin/onyx-pc/block-quest -> 200 {\"enabled\":true}"), log);
        assertTrue(log.contains("POST /api/admin/msg-all -> 200 {\"message\":\"Server restarts soon\"}"), log);
    }

    /** A chat mute goes to the backend with its length and reason, and the player's state it answers is told. */
    @Test
    void chatMuteReachesTheBackend() {
        Play.put("/api/community/admin/moderation/mutes/Griefer", "{\"target\":{\"username\":\"Griefer\"}}");
        String said = Play.type("/velneza admin lw-chat mute Griefer 24 spam") + Play.tickUntil("est mute LW");
        assertTrue(said.contains("Griefer §fest mute LW pendant §e24 h"), said);
        // Passes only if a single logged request holds the path and both body fields together.
        assertTrue(Play.backend().log().stream().anyMatch(l -> l.contains("POST /api/community/admin/moderation/mutes/Griefer")
                && l.contains("\"hours\":24") && l.contains("\"reason\":\"spam\"")), said);
    }
}
