/*
 * Checks, from a client signed in on the joined server, that keys and slash commands open the
 * client's own screens, send the expected backend requests, or stay local instead of reaching the
 * server. The static block joins before signedInPastTheWelcome registers the session and CardDex
 * answers. shownAfter covers screens that appear some time after their command. Each test reads
 * the text Play.type returns or the backend's request log, and presses Escape afterwards so no
 * screen stays open for the next.
 */
package net.velneza.client;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import net.velneza.Play;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Jobs a signed-in player starts by key or command on the server: CardDex, phone, League menu, support ticket, proximity chat, shortcuts. */
class PlayerToolsTest {
    static {
        // Runs when the class loads, so the server is joined before any answer is registered.
        Play.joinServer("alpha.example");
    }

    @BeforeAll
    static void signedInPastTheWelcome() {
        Play.put("/api/sessions/sync", "{\"validated\":true,\"session_key\":\"test-session\",\"progression_allowed\":true}");
        // One template in the cobblemon_academy collection, registered with a best grade of 9.5;
        // the binder check looks for its English name.
        Play.put("/api/carddex/cobblemon_academy", "{\"templates\":[{\"id\":\"pika01\",\"nameEn\":\"Thunder Pikachu\",\"nameFr\":\"Pikachu Tonnerre\",\"rarity\":\"rare\"}],\"registered\":[{\"templateId\":\"pika01\",\"bestGrade\":9.5}]}");
        // Sixty ticks give the sync and collection requests time to run before Escape is pressed.
        Play.type(":tick 60", ":esc");
    }

    /**
     * Sleeps on the wall clock, then renders twice and returns that output, for screens that show
     * up only after a delay.
     */
    private static String shownAfter(long millis, String... lines) throws InterruptedException {
        Play.type(lines);
        Thread.sleep(millis);
        return Play.type(":tick 2", ":screen", ":screen"); // a render moves the screen on, the next shows it
    }

    @Test
    void cardDexKeyShowsTheBackendCollection() {
        // Escape is part of the same call, after the dump, so the binder is closed whatever the
        // assertions find.
        String binder = Play.type(":key carddex", ":tick 3", ":screen", ":esc");
        assertTrue(binder.contains("[screen] net.velneza.client.carddex.CardDexScreen"), binder);
        assertTrue(binder.contains("Thunder Pik"), binder);
    }

    /** The phone boots from the side menu to its first setup; the phone key alone needs the PokéPhone item. */
    @Test
    void phoneBootsToSetupAndItsKeyNeedsThePhoneItem() throws InterruptedException {
        // With no PokéPhone item the phone key opens nothing, leaving no screen.
        assertTrue(Play.type(":key open_phone", ":tick 2", ":screen").contains("[screen] none"));
        // The side menu's Phone entry opens the phone without needing the item.
        Play.type(":key open_side_menu", ":tick 1", ":click Phone");
        // 2.3 s of wall time covers the phone's boot before the PIN setup shows.
        String phone = shownAfter(2300, ":tick 1");
        assertTrue(phone.contains("[screen] net.velneza.client.phone.gui.ModernLeaguePhoneScreen"), phone);
        assertTrue(phone.contains("Set your PIN (4 digits)"), phone);
        Play.type(":esc");
    }

    @Test
    void leagueMenuKeyOpensTheBadgesAndGyms() {
        String menu = Play.type(":key open_menu", ":tick 3", ":screen", ":esc");
        assertTrue(menu.contains("[screen] net.velneza.client.gui.LeagueMenuScreen"), menu);
    }

    @Test
    void supportTicketReachesTheBackendWithItsMessage() {
        // Everything after the ticket type makes up the message, here "The warp is broken" under
        // type bug.
        String said = Play.type("/velneza ticket new bug The warp is broken");
        said += Play.tickUntil("Ticket created");
        assertTrue(said.contains("Ticket created"), said);
        // On failure the whole backend log is printed, to show what was posted instead.
        assertTrue(Play.backend().log().stream().anyMatch(l -> l.contains("POST /api/tickets/")
                && l.contains("\"type\":\"bug\"") && l.contains("\"message\":\"The warp is broken\"")), String.join("\n", Play.backend().log()));
    }

    /** While proximity chat is on, typed chat is kept from the server chat; with nobody near, the player is told. */
    @Test
    void proximityChatSwallowsChatUntilToggledOff() {
        // The first /pxc turns it on; the chat line typed next must reach neither the server nor
        // the chat.
        String on = Play.type("/pxc", "Hello neighbours");
        assertTrue(on.contains("[PXC]") && on.contains("ACTIVÉ"), on);
        assertFalse(on.contains("[to server] Hello") || on.contains("[chat] <Tester> Hello"), on);
        // The second /pxc turns it off again.
        String off = Play.type("/pxc", "Hello again");
        assertTrue(off.contains("DÉSACTIVÉ"), off);
    }

    /** Local shortcuts and hub warps: /safari and /pokeschool become warps, /rank opens the rank screen without reaching the server. */
    @Test
    void shortcutsWarpOrOpenScreensInsteadOfReachingTheServer() throws InterruptedException {
        // /safari keeps its name as a warp, while /pokeschool is sent as the warp onyxschool.
        String sent = Play.type("/safari", "/pokeschool");
        assertTrue(sent.contains("[to server] /warp safari") && !sent.contains("[to server] /safari"), sent);
        assertTrue(sent.contains("[to server] /warp onyxschool"), sent);
        String rank = shownAfter(300, "/rank");
        assertTrue(rank.contains("[screen] net.velneza.ranks.RankProgressionScreen") && !rank.contains("[to server] /rank"), rank);
        Play.type(":esc");
    }

    /** /pokecrypto opens the wallet; a deposit under 5000 is refused, a larger one asks for confirmation; a transfer reaches the backend. */
    @Test
    void pokeCryptoWalletDepositRuleAndTransfer() throws InterruptedException {
        Play.put("/api/pokecrypto/transfer-by-name", "{\"success\":true}");
        assertTrue(shownAfter(300, "/pokecrypto").contains("[screen] net.velneza.client.pokecrypto.PokeCryptoScreen"));
        Play.type(":esc");
        // 100 is below the 5000 floor, so the command's argument parser rejects it with
        // Brigadier's lower-bound message.
        assertTrue(Play.type("/pokecrypto depot 100").contains("[error] Double must not be less than 5000.0"));
        // 6000 passes the floor and opens the confirmation screen; Cancel then leaves without
        // confirming.
        assertTrue(shownAfter(300, "/pokecrypto depot 6000").contains("[screen] net.velneza.client.pokecrypto.BankTransactionConfirmScreen"));
        Play.type(":click Cancel", ":esc");
        // The amount is sent as a double, 50 becoming 50.0.
        String sent = Play.type("/pokecrypto send Bob 50") + Play.tickUntil("Bob");
        assertTrue(Play.backend().log().stream().anyMatch(l -> l.contains("POST /api/pokecrypto/transfer-by-name")
                && l.contains("\"to_username\":\"Bob\"") && l.contains("\"amount\":50.0")), sent);
    }

    /** The Discord link code the backend hands out is shown; a second request right after is held back by the cooldown. */
    @Test
    void discordLinkCodeThenCooldown() {
        Play.put("/api/players/discord-link-code", "{\"code\":\"LINK-4821\"}");
        String first = Play.type("/velneza discord-link") + Play.tickUntil("LINK-4821");
        assertTrue(first.contains("Send this code in a DM to the bot Velneza: §6LINK-4821"), first);
        // Asked again at once, the command answers with the cooldown notice instead of a code.
        assertTrue(Play.type("/velneza discord-link").contains("before requesting a new code"));
    }

    @Test
    void boostsAndStaffCommandsForAPlayer() {
        String boosts = Play.type("/velneza boosts");
        assertTrue(boosts.contains("ACTIVE BOOSTS") && boosts.contains("No active boost"), boosts);
        assertTrue(Play.type("/velneza admin clstudio", ":tick 2").contains("Global administrator permission required."));
    }

    /** /velneza tournament shows the player's current match from the backend's active tournament. */
    @Test
    void tournamentScreenShowsMyMatch() throws InterruptedException {
        // The path ends with the test player's id; the opponent's name is what the screen must
        // show in bold yellow.
        Play.put("/api/events/player-active-tournament/f3d28cb072253cb1baeb2dadd2be89ae",
                "{\"active\":true,\"my_match\":{\"id\":\"m1\",\"opponent_uuid\":\"0000000000000000000000000000abcd\",\"opponent_name\":\"Rival\",\"status\":\"pending\"}}");
        String screen = shownAfter(500, "/velneza tournament");
        assertTrue(screen.contains("[screen] net.velneza.client.gui.LeagueTournamentScreen") && screen.contains("§e§lRival"), screen);
        Play.type(":esc");
    }

    @Test
    void devProbeKeyOpensTheSwissTool() {
        // The Swiss tool screen must show its item inspector section.
        String tool = Play.type(":key dev_probe", ":tick 2", ":screen", ":esc");
        assertTrue(tool.contains("[screen] net.velneza.client.gui.SwissToolScreen") && tool.contains("ITEM INSPECTOR"), tool);
    }

    /** /structures is taken locally and opens the owned structures hub. */
    @Test
    void structuresCommandOpensTheHubLocally() throws InterruptedException {
        String hub = shownAfter(300, "/structures");
        // The screen must open and the command must not be forwarded to the server.
        assertTrue(hub.contains("[screen] net.velneza.client.gui.LeagueStructureManagementScreen") && !hub.contains("[to server] /structures"), hub);
        Play.type(":esc");
    }
}
