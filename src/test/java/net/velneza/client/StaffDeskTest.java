/*
 * Checks the admin subcommands of /velneza for a player the backend reports as global and PokÉvent
 * administrator: each must send the right request with its body, and then tell the backend's
 * answer in chat or open its screen. The setup waits for the admin check-session 200 so the rights
 * are known before any command runs. requested searches the backend log for one line holding every
 * given part, and Play.said is given a command together with the phrase its chat answer must hold.
 */
package net.velneza.client;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import net.velneza.Play;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Staff desk work under /velneza admin for a global administrator: phones, SMS, chat reports, illegal items, tickets, quests, cases, the treasury, the PokÉvent console. */
class StaffDeskTest {
    static {
        // Runs when the class loads, so the server is joined before the setup runs.
        Play.joinServer("alpha.example");
    }

    @BeforeAll
    static void signedInAsGlobalAdmin() {
        Play.put("/api/sessions/sync", "{\"validated\":true,\"session_key\":\"test-session\",\"progression_allowed\":true}");
        Play.put("/api/pokevent/admin/check-session/f3d28cb072253cb1baeb2dadd2be89ae",
                "{\"loggedIn\":true,\"permissions\":{\"globalAdmin\":true,\"pokeventAdmin\":true}}");
        // Commands are typed only after the rights answer arrived, otherwise they would run
        // without admin rights.
        Play.tickUntil("check-session/f3d28cb072253cb1baeb2dadd2be89ae -> 200");
        Play.type(":tick 60", ":esc");
    }

    private static boolean requested(String... parts) {
        // All parts must appear in the same log line, so method, path and body fields match only
        // together.
        return Play.backend().log().stream().anyMatch(l -> Arrays.stream(parts).allMatch(l::contains));
    }

    /** Phone blocks are listed and set, an illegal item report is resolved, ticket notices are switched on. */
    @Test
    void phoneBlocksReportsAndTicketNoticesReachTheBackend() {
        // The stored number 0612345678 is expected back grouped in pairs, 06 12 34 56 78.
        Play.put("/api/social/phone/admin/blocks", "{\"blocked\":[{\"username\":\"Griefer\",\"phone_number\":\"0612345678\",\"reason\":\"spam\"}]}");
        String list = Play.said("/velneza admin phone block list", "Griefer");
        assertTrue(list.contains("Globally blocked phones §7— §f1") && list.contains("§fGriefer §8(06 12 34 56 78) §7— §espam"), list);
        // The words after the player's name become the block reason.
        String block = Play.said("/velneza admin phone block add Troll insults", "can no longer use");
        assertTrue(block.contains("Troll can no longer use VelneZa calls or messages."), block);
        assertTrue(requested("POST /api/social/phone/admin/blocks", "\"target_name\":\"Troll\"", "\"reason\":\"insults\""));

        String resolved = Play.said("/velneza admin illegal-items resolve r1 returned", "Rapport");
        assertTrue(resolved.contains("Rapport résolu : returned"), resolved);
        // The resolution word typed in the command is sent as the body's resolution.
        assertTrue(requested("POST /api/illegal-items/admin/reports/r1/resolve", "\"resolution\":\"returned\""));
        assertTrue(Play.said("/velneza admin ticket notifications on", "[VelneZa Support]").contains("Ticket notifications enabled."));
        assertTrue(requested("PUT /api/tickets/admin/preferences", "\"notifications_enabled\":true"));
    }

    /** A quest slot is reset through the assignment the backend holds in that slot; an empty slot is refused. */
    @Test
    void ephemeralQuestSlotIsResetByItsAssignment() {
        // Slot 2 holds assignment 77, so resetting slot 2 must post assignment 77 rather than the
        // slot number.
        Play.put("/api/progression/admin/ephemeral/Bob", "{\"assignments\":[{\"slot\":1,\"assignment_id\":41},{\"slot\":2,\"assignment_id\":77}]}");
        Play.put("/api/progression/admin/ephemeral/Bob/action", "{\"success\":true}");
        Play.type("/velneza admin eph-quest reset 2 Bob");
        assertTrue(Play.requestUntil("POST /api/progression/admin/ephemeral/Bob/action").contains("{\"assignment_id\":77,\"action\":\"reset\"}"));
        // The answer has only slots 1 and 2, so slot 5 is refused and named in the message.
        String refused = Play.said("/velneza admin eph-quest reset 5 Bob", "Unknown ephemeral quest slot");
        assertTrue(refused.contains("Unknown ephemeral quest slot #5"), refused);
    }

    /** The treasury's figures from the backend are told; a player's case lots open in their screen. */
    @Test
    void treasuryStatusAndPlayerCases() {
        Play.put("/api/pokecrypto/admin/treasury", "{\"treasury\":{\"sales_treasury_lwc\":12.5,\"fee_treasury_pokedollar\":3400,\"available_banker_count\":2}}");
        String treasury = Play.said("/velneza admin pokecrypto treasury status", "available banker");
        // Of the figures, only the banker count of 2 is checked.
        assertTrue(treasury.contains("Secured administrator treasury") && treasury.contains("§b2 §7available banker(s)"), treasury);
        Play.type("/velneza admin cases menu Bob");
        String cases = Play.screenUntil("AdminPlayerCasesScreen");
        assertTrue(cases.contains("[screen] net.velneza.client.admin.AdminPlayerCasesScreen") && cases.contains("Bob"), cases);
        Play.type(":esc");
    }

    /** SMS is closed with a reason and its state read back; messages the chat filter blocked are listed with their rule. */
    @Test
    void smsClosingAndBlockedMessages() {
        Play.put("/api/social/sms/admin/close", "{\"open\":false,\"reason\":\"maintenance\"}");
        Play.type("/velneza admin sms close maintenance");
        // The reason typed after close goes into the request body.
        assertTrue(Play.requestUntil("POST /api/social/sms/admin/close").contains("\"reason\":\"maintenance\""));
        Play.put("/api/social/sms/admin/state", "{\"open\":false,\"reason\":\"maintenance\"}");
        String state = Play.said("/velneza admin sms status", "Closed");
        assertTrue(state.contains("§5[§fSMS§5] §cClosed §7— §emaintenance"), state);

        // Page 1 of 3 is shown as 1/3, and the twelve-character row id is cut to its first eight,
        // 01234567, in the listing.
        Play.put("/api/community/admin/moderation/blocked", "{\"page\":1,\"pages\":3,\"rows\":[{\"id\":\"0123456789ab\",\"username\":\"Griefer\","
                + "\"scope\":\"lw\",\"matched_rule\":\"insult\",\"severity\":\"high\"}]}");
        String blocked = Play.said("/velneza admin player-msg-blocked list", "Griefer");
        assertTrue(blocked.contains("Blocked messages §7— §f1/3") && blocked.contains("§bGriefer §8[lw · high] §cinsult §7— §f§n01234567"), blocked);
    }

    /** A right-click with the PokÉvent administration console in hand opens the quick admin menu for a PokÉvent admin. */
    @Test
    void pokeventConsoleOpensTheQuickAdminMenu() {
        // The console is a feather bearing this custom name; :clear feather takes it away again so
        // later tests hold nothing.
        String shown = Play.screenAfter("PokeventQuickAdminScreen", ":give feather Console d'Administration Pokévent", ":rightclick");
        assertTrue(shown.contains("[screen] net.velneza.pokevent.PokeventQuickAdminScreen"), shown);
        Play.type(":esc", ":clear feather");
    }
}
