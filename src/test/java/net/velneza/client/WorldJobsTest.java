/*
 * Drives one signed-in client through in-world features in a fixed order and checks what it
 * prints, what it sends to the server and which backend requests it makes. The static block joins
 * the server when the class loads. The @BeforeAll method then installs the backend answers with
 * Play.put, dismisses the welcome and waits for the event socket. Each test changes answers with
 * Play.put or pushes socket events with Play.backend().push, then drives the client with Play.type
 * and its wait helpers. Every test shares the client, the stubs and the one request log, so the
 * @Order numbers matter: later tests rely on the wallet, progression and group answers set up
 * front, and requested() searches the log of the whole run.
 */
package net.velneza.client;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import net.minecraft.class_310;
import net.velneza.Play;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

/** Jobs a signed-in player meets in the world: quest bonus, warp signs, proximity chat, cards, Pokédex, the bank (as a player
 *  and as a banker), a battle intro, the party bridge, the carried speaker, the Swiss tool, PokÉvent rules. */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class WorldJobsTest {
    /**
     * The player's id in the hex form that the per-player backend paths and the socket query below
     * are built from.
     */
    private static final String UUID_HEX = "f3d28cb072253cb1baeb2dadd2be89ae";

    static {
        // Runs when the class loads, so the client has already joined when @BeforeAll installs its
        // answers.
        Play.joinServer("alpha.example");
    }

    @BeforeAll
    static void signedInPastTheWelcome() {
        // Every answer is put before the first tick below, so each one is in place when the client
        // starts calling the backend.
        Play.put("/api/sessions/sync", "{\"validated\":true,\"session_key\":\"test-session\",\"progression_allowed\":true}");
        // A daily grant worth 120 and 40 XP; test 1 checks these exact figures in its chat line,
        // so the two must change together.
        Play.put("/api/ephemeral-rewards/pending", "{\"success\":true,\"pending\":true,\"grant_id\":\"g1\",\"period_type\":\"daily\",\"xp_awarded\":120,\"expertise_xp_awarded\":40}");
        Play.put("/api/ephemeral-rewards/ack", "{\"success\":true}");
        // is_banker 1 is what lets test 7 open the banker desk.
        Play.put("/api/pokecrypto/wallet/" + UUID_HEX, "{\"is_banker\":1}");
        Play.put("/api/pokecrypto/market", "{\"current_price\":250.0}");
        // These counts give the 14.7% that test 6 expects: 151 / 1025 = 0.1473.
        Play.put("/api/progression/" + UUID_HEX, "{\"global\":{\"level\":3,\"pokedex_count\":151,\"pokedex_total\":1025}}");
        // Tester leads group L1 with Bob as the second member; test 12 relies on Bob being in it
        // and Zed not.
        Play.put("/api/v1/portalteams/players/" + UUID_HEX + "/group", "{\"id\":\"L1\",\"leader_uuid\":\"" + UUID_HEX + "\",\"leader_name\":\"Tester\","
                + "\"members\":[{\"uuid\":\"" + UUID_HEX + "\",\"name\":\"Tester\"},{\"uuid\":\"0000000000000000000000000000b0b0\",\"name\":\"Bob\"}]}");
        // Sixty ticks let the join settle, then :esc dismisses the welcome.
        Play.type(":tick 60", ":esc");
        // Blocks until the event socket is open, so the events pushed by later tests have a socket
        // to arrive on.
        Play.requestUntil("WS open /ws?uuid=" + UUID_HEX + " ("); // the PokÉvent socket
    }

    /**
     * True when a single logged request line holds every part, so parts split across two requests
     * don't count; the log covers the whole run, so a match may come from an earlier test.
     */
    private static boolean requested(String... parts) {
        return Play.backend().log().stream().anyMatch(l -> java.util.Arrays.stream(parts).allMatch(l::contains));
    }

    /** A pending daily bonus grant is told in chat and acknowledged; another grant spins the reward reel, acknowledged once closed. */
    @Test
    @Order(1)
    void questBonusGrantsAreShownAndAcknowledged() {
        // Waits for the chat line that the g1 grant produces; its XP figures come from the pending
        // answer set up front.
        String said = Play.tickUntil("[Onyx Quest]");
        assertTrue(said.contains("All Daily quests completed! §f+120 General XP §7+ §f40 Pro Trainer XP"), said);
        assertFalse(Play.requestUntil("POST /api/ephemeral-rewards/ack").isEmpty());
        // The ack must carry the id of the grant it answers, so g1 is checked in the same logged
        // line.
        assertTrue(requested("POST /api/ephemeral-rewards/ack", "\"grant_id\":\"g1\""));

        // A weekly grant carrying an item instead of XP takes the reward reel path rather than a
        // chat line.
        Play.put("/api/ephemeral-rewards/pending", "{\"success\":true,\"pending\":true,\"grant_id\":\"g2\",\"period_type\":\"weekly\","
                + "\"item\":{\"name_en\":\"Master Ball\",\"tier_en\":\"Legendary\"}}");
        String reel = Play.screenUntil("Master Ball");
        assertTrue(reel.contains("[screen] net.velneza.client.quest.EphemeralBonusRewardScreen") && reel.contains("Master Ball"), reel);
        // Pending turns false before the reel is closed, so no further grant is served while the
        // loop below runs.
        Play.put("/api/ephemeral-rewards/pending", "{\"success\":true,\"pending\":false}");
        // Up to 40 rounds of :esc then :screen; the loop ends as soon as the reported screen is no
        // longer the reel, and each round otherwise waits until no screen shows.
        for (int i = 0; i < 40 && Play.type(":esc", ":screen").contains("EphemeralBonusRewardScreen"); i++) {
            Play.screenUntil("[screen] none"); // the reel closes once it stopped spinning
        }
        // The g2 ack is only looked for after the reel is gone, and it must have been answered
        // with 200.
        assertFalse(Play.requestUntil("POST /api/ephemeral-rewards/ack -> 200 {\"grant_id\":\"g2\"}").isEmpty());
    }

    /** A right-clicked warp sign sends its warp once; a click right after is held back and not passed on. */
    @Test
    @Order(2)
    void warpSignSendsItsWarpOnce() {
        // The <w:spawn> marker in the sign's text names the warp; one use and one tick send /warp
        // spawn.
        String first = Play.type(":block 1 64 2 minecraft:oak_sign <w:spawn>||", ":use 1 64 2", ":tick 1");
        assertTrue(first.contains("[to server] /warp spawn"), first);
        // The same use repeated on the next tick falls inside the hold-back: nothing reaches the
        // server and nothing is passed on as a block interaction.
        String second = Play.type(":use 1 64 2", ":tick 1");
        assertFalse(second.contains("[to server]") || second.contains("[game] the block"), second);
        // A plain warp sign never asks the backend to resolve it; the trailing comma keeps x 1
        // from matching x values such as 10.
        assertFalse(requested("/api/warp-library/signs/resolve", "\"x\":1,"));
    }

    /** A warp library sign asks the backend what it leads to and opens that library. */
    @Test
    @Order(3)
    void warpLibrarySignOpensTheLibrary() {
        // The resolve answer names a LIBRARY action owned by this player at row 2, and that is
        // what opens the library screen.
        Play.put("/api/warp-library/signs/resolve", "{\"success\":true,\"active\":true,\"action\":\"LIBRARY\",\"owner_uuid\":\"" + UUID_HEX + "\",\"row\":2}");
        Play.type(":block 4 64 2 minecraft:oak_sign <wl:Tester:2>||", ":use 4 64 2");
        String shown = Play.screenUntil("WarpLibraryScreen");
        assertTrue(shown.contains("[screen] net.velneza.ranks.WarpLibraryScreen"), shown);
        // The resolve request carries the sign's marker text exactly as written.
        assertTrue(requested("POST /api/warp-library/signs/resolve", "\"marker\":\"<wl:Tester:2>\""));
        Play.type(":esc");
    }

    /** Proximity chat whispers a message to each player within its radius only. */
    @Test
    @Order(4)
    void proximityChatWhispersToNearbyPlayersOnly() {
        // Bob stands 3 blocks away and Carl 60, so the listing must separate them on the radius.
        String list = Play.type(":player Bob 3 0 0", ":player Carl 60 0 0", "/pxc list");
        assertTrue(list.contains("§8- §fBob") && !list.contains("Carl"), list);
        // The whisper goes out on a later tick, so the typed output and the tick output are joined
        // before checking.
        String sent = Play.type("/pxc chat hi all") + Play.tickUntil("[to server] /msg");
        assertTrue(sent.contains("[to server] /msg Bob hi all") && !sent.contains("/msg Carl"), sent);
        // A radius of 300 is answered with an error.
        assertTrue(Play.type("/pxc config 300").contains("[error]"));
    }

    /** /carddex analyse registers the card held in hand; an empty hand or a plain item is refused; refresh reloads. */
    @Test
    @Order(5)
    void cardDexAnalyseRegistersTheHeldCard() {
        // With nothing in hand, the command is refused.
        assertTrue(Play.type(":clear", "/carddex analyse", ":tick 1").contains("Tiens une carte dans ta main"));
        // A gold ingot carrying no card data is refused as not a card.
        assertTrue(Play.type(":give gold_ingot", "/carddex analyse", ":tick 1").contains("pas une carte reconnaissable"));

        // The same item becomes a card through its OnyxCard custom data; the integer grade 9
        // reaches the backend as 9.0.
        Play.type(":clear", ":give gold_ingot[custom_data={OnyxCard:{template_id:\"pika01\",grade:9}}]");
        Play.put("/api/carddex/cobblemon_academy/register", "{\"success\":true}");
        String said = Play.type("/carddex analyse") + Play.tickUntil("enregistrée");
        assertTrue(said.contains("§eCarte §fpika01 §eenregistrée dans ton classeur !"), said);
        assertTrue(requested("POST /api/carddex/cobblemon_academy/register", "\"templateId\":\"pika01\"", "\"grade\":9.0"));
        // Refresh reloads from this endpoint; empty template and registration lists are enough for
        // the success line.
        Play.put("/api/carddex/cobblemon_academy", "{\"templates\":[],\"registered\":[]}");
        String refreshed = Play.type("/carddex refresh") + Play.tickUntil("[CardDex]");
        assertTrue(refreshed.contains("[CardDex] §eDonnées actualisées"), refreshed);
        Play.type(":clear", "/carddex");
        String binder = Play.screenUntil("CardDexScreen");
        // /carddex with no argument opens the binder on the client and is not forwarded to the
        // server.
        assertTrue(binder.contains("[screen] net.velneza.client.carddex.CardDexScreen") && !binder.contains("[to server] /carddex"), binder);
        Play.type(":esc");
    }

    /** /pokedex tells the Pokédex progress the backend's progression holds. */
    @Test
    @Order(6)
    void pokedexCommandTellsTheProgress() {
        String said = Play.type("/pokedex");
        // 151 / 1025 = 0.14732, shown to one decimal as 14.7.
        assertTrue(said.contains("§6[Pokédex] §f151§7/§f1025 §7caught (§e14.7%§7)"), said);
    }

    /** /pokecrypto bal prints the wallet; the banker desk exists only once the wallet says the player is a banker. */
    @Test
    @Order(7)
    void bankerDeskOpensOnceTheWalletSaysBanker() {
        // Waiting for the Address line collects the balance lines printed after the command.
        String bal = Play.type("/pokecrypto bal") + Play.tickUntil("Address");
        assertTrue(bal.contains("--- Your VelneZa balances ---"), bal);
        // This only works because the wallet answer set is_banker 1.
        Play.type("/pokecrypto banker");
        String shown = Play.screenUntil("PokeCryptoBankerScreen");
        assertTrue(shown.contains("[screen] net.velneza.client.pokecrypto.PokeCryptoBankerScreen"), shown);
        Play.type(":esc", ":esc");
    }

    /** A confirmed withdrawal is started on the backend, which assigns a banker: the player is teleported to them by /tpa. */
    @Test
    @Order(8)
    void bankWithdrawalTeleportsToTheAssignedBanker() {
        // A quote with a banker available is what makes the confirm screen offer automatic
        // assignment.
        Play.put("/api/pokecrypto/bank/quote", "{\"banker_available\":true,\"expires_at\":4102444800}");
        // Initiate answers ASSIGNED with the banker's name, and that name becomes the /tpa target.
        Play.put("/api/pokecrypto/bank/initiate", "{\"transactionId\":\"tx1\",\"challenge\":\"c1\",\"state\":\"ASSIGNED\",\"banker_name\":\"Banker\"}");
        Play.type("/pokecrypto retrait 15000");
        String quote = Play.screenUntil("A banker can be assigned");
        assertTrue(quote.contains("BankTransactionConfirmScreen") && quote.contains("A banker can be assigned automatically."), quote);
        String started = Play.type(":click Confirm") + Play.tickUntil("[to server] /tpa Banker");
        assertTrue(started.contains("Assigned banker: §eBanker") && started.contains("[to server] /tpa Banker"), started);
        // The typed 15000 goes out as 15000.0 under amount_p$, with type WITHDRAW.
        assertTrue(requested("POST /api/pokecrypto/bank/initiate", "\"type\":\"WITHDRAW\"", "\"amount_p$\":15000.0"));
    }

    /** A deposit starts only from the balance the server answers to /bal: too low is refused, enough starts it with that balance. */
    @Test
    @Order(9)
    void bankDepositChecksTheServerBalanceFirst() {
        Play.type(":server Balance: 10,000 P$"); // the server's answer to the silent /bal sent on joining
        // Initiate is answered with tx3 for the deposits below.
        Play.put("/api/pokecrypto/bank/initiate", "{\"transactionId\":\"tx3\",\"challenge\":\"c3\",\"state\":\"ASSIGNED\",\"banker_name\":\"Banker\"}");
        Play.type("/pokecrypto depot 6000");
        Play.screenUntil("A banker can be assigned");
        // Confirming does not start the deposit at once: the client first asks the server for its
        // balance.
        assertTrue((Play.type(":click Confirm") + Play.tickUntil("[to server] /bal")).contains("[to server] /bal pokedollar"));
        // 100 P$ is below the 6000 asked for, so the deposit stops on an error screen.
        Play.type(":server Balance: 100 P$");
        String low = Play.screenUntil("Insufficient");
        assertTrue(low.contains("Insufficient PokéDollar balance."), low);
        Play.type(":esc");

        // Second try with the same amount; this time the balance answer is enough.
        Play.type("/pokecrypto depot 6000");
        Play.screenUntil("A banker can be assigned");
        Play.type(":click Confirm");
        Play.tickUntil("[to server] /bal");
        // "10,000", thousands separator included, is read as 10000, and that figure (not the 6000
        // asked for) goes out as observed_balance_p$.
        String started = Play.type(":server Balance: 10,000 P$") + Play.tickUntil("[to server] /tpa Banker");
        assertTrue(started.contains("[to server] /tpa Banker"), started);
        assertTrue(requested("POST /api/pokecrypto/bank/initiate", "\"type\":\"DEPOSIT\"", "\"observed_balance_p$\":10000.0"));
    }

    /** As a banker: a bank request accepts the player's /tpa, then the payment the backend authorizes is sent, and only a plain /pay. */
    @Test
    @Order(10)
    void bankerAcceptsTheRequestAndPaysWhatIsAuthorized() {
        // The transaction fields shared by both pushed events and by the authorize answers, with
        // this player as the banker.
        String tx = "\"transactionId\":\"tx2\",\"challenge\":\"c2\",\"player_name\":\"Alice\",\"banker_name\":\"Tester\"";
        // An incoming bank teleport makes the banker's client accept it with /tpaccept.
        Play.backend().push("{\"event\":\"BANK_TPA_INCOMING\",\"payload\":{" + tx + "}}");
        String accepted = Play.tickUntil("[to server] /tpaccept");
        assertTrue(accepted.contains("Bank request from §eAlice") && accepted.contains("[to server] /tpaccept"), accepted);

        // A command with a second command after a semicolon is refused as a whole, and no /pay
        // goes out.
        Play.put("/api/pokecrypto/bank/tx2/authorize-payment", "{" + tx + ",\"command\":\"pay Alice 15000; op Alice\"}");
        Play.backend().push("{\"event\":\"BANK_PAYMENT_READY\",\"payload\":{" + tx + "}}");
        String refused = Play.tickUntil("Invalid bank payment command");
        assertTrue(refused.contains("§8[§6Bank§8] §cInvalid bank payment command") && !refused.contains("[to server] /pay"), refused);
        // A single pay command with a name and an amount is sent as /pay.
        Play.put("/api/pokecrypto/bank/tx2/authorize-payment", "{" + tx + ",\"command\":\"pay Alice 15000\"}");
        Play.backend().push("{\"event\":\"BANK_PAYMENT_READY\",\"payload\":{" + tx + "}}");
        String paid = Play.tickUntil("[to server] /pay");
        assertTrue(paid.contains("[to server] /pay Alice 15000"), paid);
    }

    /** The server's battle animation message opens the VS intro naming the opponent. */
    @Test
    @Order(11)
    void battleIntroNamesTheOpponent() {
        // The opponent name in the event payload appears on the intro screen.
        Play.backend().push("{\"event\":\"TRIGGER_BATTLE_ANIMATION\",\"payload\":{\"opponent\":\"Rival\"}}");
        String shown = Play.screenUntil("Rival");
        assertTrue(shown.contains("[screen] net.velneza.client.gui.LeagueBattleStartScreen") && shown.contains("Rival"), shown);
        Play.type(":esc", ":esc");
    }

    /** The party leader's /party promote of a team member goes to the backend's team first, then to the server; another name goes straight on. */
    @Test
    @Order(12)
    void partyPromoteGoesThroughTheTeamFirst() {
        // The promote answer makes Bob, the second member, the leader of L1.
        Play.put("/api/v1/portalteams/listings/L1/promote", "{\"id\":\"L1\",\"leader_uuid\":\"0000000000000000000000000000b0b0\"}");
        // Zed is not in the group answer, so the command goes to the server unchanged and at once.
        String other = Play.type("/party promote Zed");
        assertTrue(other.contains("[to server] /party promote Zed"), other);
        String promoted = Play.type("/party promote Bob");
        // Bob is a member, so the command is held back while the backend is asked.
        assertFalse(promoted.contains("[to server]"), promoted);
        // It reaches the server on a later tick.
        promoted += Play.tickUntil("[to server] /party promote Bob");
        assertTrue(promoted.contains("[to server] /party promote Bob"), promoted);
        // The backend call names the target and marks its source as the party command.
        assertTrue(requested("POST /api/v1/portalteams/listings/L1/promote", "\"target_name\":\"Bob\"", "\"source\":\"party_command\""));
    }

    /** A speaker the backend says the player carries shows the carry hint until it is returned. */
    @Test
    @Order(13)
    void carriedSpeakerHintShowsUntilReturned() throws InterruptedException {
        // CARRIED placement with this player as owner is what shows the hint.
        String speaker = "{\"speaker_id\":\"s1\",\"placement_mode\":\"CARRIED\",\"owner_uuid\":\"" + UUID_HEX + "\"}";
        Play.backend().push("{\"event\":\"MUSIC_SYNC\",\"payload\":{\"type\":\"carried\",\"speaker\":" + speaker + "}}");
        String hud = hudUntil(true);
        assertTrue(hud.contains("§bOnyx Speaker  §7•  §fSneak + F §7place"), hud);
        // carried_returned for the same speaker clears the hint.
        Play.backend().push("{\"event\":\"MUSIC_SYNC\",\"payload\":{\"type\":\"carried_returned\",\"speaker\":" + speaker + "}}");
        hud = hudUntil(false);
        assertFalse(hud.contains("Onyx Speaker"), hud);
    }

    /**
     * Ticks and reads the HUD up to 101 times, 20 ms apart, until the presence of the speaker hint
     * equals carried. It returns the last read either way, so on a timeout the caller's assertion
     * reports the final HUD.
     */
    private static String hudUntil(boolean carried) throws InterruptedException {
        String hud = Play.type(":tick 1", ":hud");
        for (int i = 0; i < 100 && hud.contains("Onyx Speaker") != carried; i++) {
            Thread.sleep(20);
            hud = Play.type(":tick 1", ":hud");
        }
        return hud;
    }

    /** The Swiss tool's interaction logger, switched on from its dashboard, logs the blocks the player uses; its battle recorder arms on the HUD. */
    @Test
    @Order(14)
    void swissToolLoggerAndBattleRecorder() {
        Play.type(":key dev_probe", ":tick 1");
        // The screen that the dev_probe key opened; its field_22789 and field_22790 feed the
        // layout sums below.
        net.minecraft.class_437 tool = class_310.method_1551().field_1755;
        // Clicking by coordinates needs these sums to follow the tool's own layout. Example: with
        // field_22789 800 and field_22790 500, guiWidth is 760, guiHeight 470, colWidth 350, x 20
        // + 30 + 350 + 5 = 405 and y 15 + 470 - 30 = 455.
        int guiWidth = Math.min(760, tool.field_22789 - 12);
        int guiHeight = Math.min(470, tool.field_22790 - 12);
        int colWidth = (guiWidth - 60) / 2;
        int x = (tool.field_22789 - guiWidth) / 2 + 30 + colWidth + 5;
        int y = (tool.field_22790 - guiHeight) / 2 + guiHeight - 30;
        // That point is the logger's toggle, and one click enables it.
        assertTrue(Play.type(":click " + x + " " + y).contains("Interaction Logger: §aENABLED"));
        // A barrier placed at 5 64 5 gives a fixed log line to check.
        String used = Play.type(":esc", ":block 5 64 5 minecraft:barrier", ":use 5 64 5");
        assertTrue(used.contains("§b[Log] §eBLOCK: §fminecraft:barrier @ 5, 64, 5"), used);
        // Reopens the tool and clicks the same toggle again, so the logger does not stay on for
        // later tests.
        Play.type(":key dev_probe", ":tick 1", ":click " + x + " " + y);

        // Battle REC tab (third of four tabs), then its start button: the recorder waits for a battle on the HUD
        int guiX = (tool.field_22789 - guiWidth) / 2;
        int guiY = (tool.field_22790 - guiHeight) / 2;
        // Tab width comes from the tab strip. With guiWidth 760 the strip is min(400, 550) = 400,
        // so (400 - 15) / 4 = 96; below 610 the strip is guiWidth - 40, and the width never drops
        // below 44.
        int tabWidth = Math.max(44, ((guiWidth >= 610 ? Math.min(400, guiWidth - 210) : guiWidth - 40) - 15) / 4);
        int start = guiY + guiHeight - 45;
        // The third tab sits two steps of tabWidth + 5 in from guiX + 20, which is guiX + 227 with
        // tabWidth 96; the second click hits the start button 45 above the panel's bottom edge.
        Play.type(":click " + (guiX + 20 + (tabWidth + 5) * 2 + 5) + " " + (guiY + 15), ":click " + (guiX + 25) + " " + start);
        String hud = Play.type(":esc", ":hud");
        assertTrue(hud.contains("§c● §fBATTLE ARMED"), hud);
        // Reopens the tool and clicks the same button again before closing.
        Play.type(":key dev_probe", ":tick 1", ":click " + (guiX + 25) + " " + start, ":esc");
    }

    /** In a running PokÉvent, a living participant's Ender chest, chest, travel and private message commands stay on the client;
     *  an Hermès teleport warning makes the matching teleport request line accepted on its own. */
    @Test
    @Order(15)
    void pokeventLockdownAndHermesAutoAccept() {
        // Joining, then a reported INGAME state with living players, is what turns the lockdown
        // on.
        Play.backend().push("{\"event\":\"POKEVENT_JOINED\",\"payload\":{}}");
        Play.backend().push("{\"event\":\"POKEVENT_GAME_STATE\",\"payload\":{\"gameState\":\"INGAME\",\"aliveCount\":5,\"deadCount\":0}}");
        // The state is applied on a tick, so ticks run until PokeventState.gameState reads INGAME
        // or 5 s pass.
        long end = System.currentTimeMillis() + 5_000;
        while (!"INGAME".equals(net.velneza.pokevent.PokeventState.gameState) && System.currentTimeMillis() < end) Play.type(":tick 1");
        // Using an ender chest is stopped on the client: a message shows and no block interaction
        // follows.
        String chest = Play.type(":block 0 64 5 minecraft:ender_chest", ":use 0 64 5");
        assertTrue(chest.contains("L'Ender Chest est interdit pendant le Pokévent") && !chest.contains("[game] the block"), chest);
        // Three commands give three refusal lines, and none is forwarded.
        String blocked = Play.type("/ec", "/spawn", "/msg Bob hi");
        assertFalse(blocked.contains("[to server]"), blocked);
        assertTrue(blocked.contains("La commande /ec est interdite pendant le Pokévent") && blocked.contains("(/warp, /spawn, etc.)")
                && blocked.contains("Les messages privés entre participants sont interdits"), blocked);

        // The warning names Hermes as the sender; only a request line from that name is accepted.
        Play.backend().push("{\"event\":\"POKEVENT_TELEPORT_WARN\",\"payload\":{\"senderName\":\"Hermes\"}}");
        Play.tickUntil("teleports to you in 5 seconds");
        // Zeus was not announced, so his request is left alone.
        assertFalse(Play.type(":server Zeus has requested to teleport to you.", ":tick 1").contains("/tpaccept"));
        String accepted = Play.type(":server Hermes has requested to teleport to you.", ":tick 1");
        assertTrue(accepted.contains("[to server] /tpaccept") && accepted.contains("acceptée automatiquement"), accepted);
    }
}
