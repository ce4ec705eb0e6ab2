/*
 * Checks the client's inventory and battle-message watchers against stubbed card-dex and
 * progression endpoints, in a fixed order. Academy cards are given as stacks carrying custom data,
 * booster screens are opened directly, and battle messages are fed to the mixin hook by reflection
 * inside a BattleMessages record. The tests share one client, inventory and request log, so they
 * tell their own requests apart by card names, receipt ids and event ids. The last two tests read
 * the outbox file under the config folder, to see that an event stays there until the backend
 * accepts it.
 */
package net.velneza.client;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import abeshutt.staracademy.screen.BoosterPackScreen;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import net.minecraft.class_2561;
import net.minecraft.class_310;
import net.velneza.Play;
import net.velneza.mixin.PokeventCobblemonBattleMessageMixin;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * The mod's background watchers in the world: Academy cards seen in the inventory and Academy boosters opened (the
 * Academy mod's stand-in keeps a card's data on its stack), Onyx boosters, and the activities Cobblemon's battle
 * messages report (the message hook is not woven in the stand-in game: the tests call it as the woven game would).
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class WorldWatchersTest {
    /**
     * The player id that the progression paths are built from; it also opens each booster receipt
     * id.
     */
    private static final String ME = "f3d28cb072253cb1baeb2dadd2be89ae";

    static {
        Play.joinServer("alpha.example");
    }

    @BeforeAll
    static void signedIn() {
        // The event endpoint starts out accepting, so the events of the first battle test go
        // through.
        Play.put("/api/sessions/sync", "{\"validated\":true,\"session_key\":\"test-session\",\"progression_allowed\":true}");
        Play.put("/api/carddex/cobblemon_academy", "{\"templates\":[],\"registered\":[]}");
        Play.put("/api/progression/" + ME + "/ephemeral/event", "{\"accepted\":true}");
        // Forty ticks to settle, then :esc closes whatever opened on joining.
        Play.type(":tick 40", ":esc");
    }

    /** The line that gives an Academy card, its data in its custom data as the Academy mod keeps it. */
    private static String card(String icon, String rarity, int grade) {
        // Icon and rarity sit under academy:card in the custom data, with an integer grade; the
        // requests below carry templateId as icon|rarity in lower case.
        return ":give academy:card[custom_data={\"academy:card\":{icon:\"" + icon + "\",rarity:\"" + rarity + "\",grade:" + grade + "}}]";
    }

    /** A Cobblemon battle message packet, as the battle hooks read it. */
    public record BattleMessages(List<class_2561> messages) {
        public List<class_2561> getMessages() {
            return messages;
        }
    }

    private static void battleMessages(String... lines) throws Exception {
        // Found by name and exact parameter types; the second argument is passed as null.
        Method hook = PokeventCobblemonBattleMessageMixin.class.getDeclaredMethod("pokevent$onBattleMessage", Object.class,
                Object.class, CallbackInfo.class);
        hook.setAccessible(true);
        // Each line becomes a literal text, and the CallbackInfo is not cancellable.
        hook.invoke(new PokeventCobblemonBattleMessageMixin(),
                new BattleMessages(java.util.Arrays.stream(lines).map(l -> (class_2561) class_2561.method_43470(l)).toList()),
                null, new CallbackInfo("handle", false));
    }

    /**
     * The Academy cards in the inventory are reported once per card (the higher grade of two copies), and the
     * backend's award is told in the action bar.
     */
    @Test
    @Order(1)
    void academyCardsSeenInTheInventoryAreRegistered() {
        // newSeen 2 and the two XP figures feed the two action-bar lines checked below.
        Play.put("/api/carddex/cobblemon_academy/seen", "{\"success\":true,\"newSeen\":2,\"seenXpAwarded\":30,\"gradeXpAwarded\":25,"
                + "\"gradeMilestones\":[8]}");
        // pikachu appears twice, with grades 9 and 5; only the grade 9 copy is reported.
        Play.type(card("pikachu", "RARE", 9), card("eevee", "COMMON", 3), card("pikachu", "RARE", 5));
        String told = Play.tickUntil("+25 XP");
        assertTrue(told.contains("[action bar] §b✦ §f2 card(s) seen §7(¼ XP): §b+30 XP")
                && told.contains("[action bar] §6✦ §fGrade 8 recorded §7· Bonus §e+25% §7: §b+25 XP"), told);
        String seen = Play.requests("POST /api/carddex/cobblemon_academy/seen");
        // eevee comes before pikachu, and rarity is lower-cased both in templateId and in rarity.
        assertTrue(seen.contains("{\"cards\":[{\"templateId\":\"eevee|common\",\"icon\":\"eevee\",\"rarity\":\"common\",\"grade\":3},"
                + "{\"templateId\":\"pikachu|rare\",\"icon\":\"pikachu\",\"rarity\":\"rare\",\"grade\":9}]}"), seen);
    }

    /**
     * While the Academy's booster screen is open, the cards the opened booster puts in the inventory are taken;
     * once it is closed with the booster gone, they are registered as one receipt and the result is told.
     */
    @Test
    @Order(2)
    void anOpenedAcademyBoosterRegistersItsCards() {
        // 3 registered, 2 new and 45 XP are the figures in the action-bar line.
        Play.put("/api/carddex/cobblemon_academy/booster-receipt", "{\"success\":true,\"registered\":3,\"discoveries\":2,\"xpAwarded\":45}");
        class_310 mc = class_310.method_1551();
        Play.type(":give academy:booster_pack");
        // The booster screen is opened directly, not by using the pack.
        mc.method_1507(new BoosterPackScreen());
        // The pack is removed and three cards arrive while the screen is open, which is what marks
        // them as the booster's.
        Play.type(":tick 2", ":clear academy:booster_pack", card("charmander", "COMMON", 0), card("pikachu", "RARE", 9), card("mew", "LEGENDARY", 10));
        String told = Play.type(":tick 2", ":esc");
        // The line may come after the :esc output, so ticks continue until it shows.
        if (!told.contains("+45 XP"))
            told = Play.tickUntil("+45 XP");
        assertTrue(told.contains("[action bar] §6✦ §aAcademy booster registered: §f3 cards§7, §e2 new§7, §b+45 XP"), told);
        String receipt = Play.requests("POST /api/carddex/cobblemon_academy/booster-receipt");
        // The receipt id begins with academy: followed by the player id.
        assertTrue(receipt.contains("\"receiptId\":\"academy:" + ME + ":"), receipt);
        assertTrue(receipt.contains("\"templateId\":\"charmander|common\"") && receipt.contains("\"templateId\":\"pikachu|rare\"")
                && receipt.contains("\"templateId\":\"mew|legendary\",\"icon\":\"mew\",\"rarity\":\"legendary\",\"grade\":10"), receipt);
        // eevee, in the inventory since test 1, is left out of the receipt.
        assertFalse(receipt.contains("eevee"), receipt);
    }

    /**
     * A booster screen closed while its booster is still there keeps the receipt open, and the cards of the
     * resumed opening join it; a receipt the backend fails is sent again, with the same id, until it is registered.
     */
    @Test
    @Order(3)
    void aResumedBoosterKeepsItsReceiptAndAFailedOneIsSentAgain() {
        // Every receipt fails until the answer changes below.
        Play.put("/api/carddex/cobblemon_academy/booster-receipt", "{\"success\":false,\"error\":\"busy\"}");
        // Counts the receipt requests so far, to show that none goes out while the booster is
        // still held.
        int before = Play.requests("booster-receipt").split("\n").length;
        class_310 mc = class_310.method_1551();
        Play.type(":give academy:booster_pack");
        mc.method_1507(new BoosterPackScreen());
        // The pack is still in the inventory when the screen closes, so the receipt stays open
        // with bulbasaur in it.
        Play.type(":tick 2", card("bulbasaur", "UNCOMMON", 4), ":tick 2", ":esc", ":tick 30");
        assertTrue(Play.requests("booster-receipt").split("\n").length == before);
        mc.method_1507(new BoosterPackScreen());
        // Reopened, the pack is removed and squirtle arrives, which closes the receipt with both
        // cards.
        Play.type(":tick 2", ":clear academy:booster_pack", card("squirtle", "EPIC", 6), ":tick 2", ":esc");
        String failed = Play.requestUntil("\"templateId\":\"squirtle|epic\"");
        assertTrue(failed.contains("\"templateId\":\"bulbasaur|uncommon\""), failed);
        // Pulls the receiptId value out of the logged request.
        String receiptId = failed.replaceAll(".*\"receiptId\":\"([^\"]+)\".*", "$1");
        // Now the backend accepts, so the retried receipt registers.
        Play.put("/api/carddex/cobblemon_academy/booster-receipt", "{\"success\":true,\"registered\":2,\"discoveries\":2,\"xpAwarded\":20}");
        String told = Play.tickUntil("+20 XP");
        assertTrue(told.contains("Academy booster registered: §f2 cards"), told);
        // Two or more requests carry the same receipt id: the failed send and its retry.
        assertTrue(Play.requests("\"receiptId\":\"" + receiptId + "\"").split("\n").length >= 2);
    }

    /** An Onyx booster (custom data OnyxBooster) that leaves the inventory registers the new Onyx cards. */
    @Test
    @Order(4)
    void anOpenedOnyxBoosterRegistersItsNewCards() {
        Play.put("/api/carddex/cobblemon_academy/booster", "{\"success\":true}");
        // Losing the paper that carries OnyxBooster data and then gaining an OnyxCard stack is the
        // opening the watcher looks for.
        Play.type(":give paper[custom_data={OnyxBooster:{}}]", ":tick 2", ":clear paper",
                ":give paper[custom_data={OnyxCard:{template_id:\"onyx_dragon\",grade:7,instance_uuid:\"c-1\"}}]");
        String told = Play.tickUntil("PACKED");
        assertTrue(told.contains("[action bar] §6✦ §l§aPACKED !§r §6✦ §e1 carte(s) enregistrée(s) dans votre Classeur !"), told);
        String sent = Play.requests("POST /api/carddex/cobblemon_academy/booster ");
        // Grade 7 goes out as 7.0, along with the instance uuid from the card's data.
        assertTrue(sent.contains("{\"cards\":[{\"templateId\":\"onyx_dragon\",\"grade\":7.0,\"instanceUuid\":\"c-1\"}]}"), sent);
    }

    /**
     * The battle messages telling of a capture, a Safari hunt's progress and a Dungeon stake found by the player
     * reach the backend as activity events through the outbox.
     */
    @Test
    @Order(5)
    void battleMessagesReportTheActivities() throws Exception {
        // One call with three lines, and each line gives its own activity event.
        battleMessages("§aGotcha! Pikachu was caught!", "Safari hunt progress updated!", "§6[DUNGEONS] A stake has been found by Tester!");
        String capture = Play.requestUntil("\"event_type\":\"mastery_capture_confirmed\"");
        // The species is lower-cased from the caught message.
        assertTrue(capture.contains("POST /api/progression/" + ME + "/ephemeral/event") && capture.contains("\"species\":\"pikachu\"")
                && capture.contains("\"signals\":[\"server_capture_message\"]"), capture);
        assertFalse(Play.requestUntil("\"event_type\":\"safari_hunt_capture\"").isEmpty());
        String stake = Play.requestUntil("\"event_type\":\"dungeon_stake_found\"");
        assertTrue(stake.contains("\"metadata\":{\"activity\":\"dungeon\",\"signal\":\"dungeon_stake_found\"}"), stake);
    }

    /**
     * An event the backend does not accept is kept in the outbox file and sent again, with the same
     * id, until it is accepted; then it leaves the outbox.
     */
    @Test
    @Order(6)
    void anUnacceptedActivityStaysInTheOutboxUntilAccepted() throws Exception {
        // From here on the backend rejects events, so the next one stays in the outbox.
        Play.put("/api/progression/" + ME + "/ephemeral/event", "{\"accepted\":false}");
        battleMessages("[DUNGEONS] A guardian has been defeated by Tester!");
        String first = Play.requestUntil("\"event_type\":\"instance_grunt_defeat\"");
        assertTrue(first.contains("\"metadata\":{\"activity\":\"dungeon\",\"signal\":\"instance_grunt_defeat\"}"), first);
        // The event id is read back so that this one event can be followed.
        String id = first.replaceAll(".*\"event_id\":\"([^\"]+)\".*", "$1");
        // The outbox file sits in the config folder under class_310.method_1551().field_1697.
        Path outbox = class_310.method_1551().field_1697.toPath().resolve("config").resolve("velneza_ephemeral_outbox.json");
        Play.type(":tick 5");
        // After a rejected send, the event is still written in the file.
        assertTrue(Files.readString(outbox).contains(id));
        // Accepting now lets the retry clear it.
        Play.put("/api/progression/" + ME + "/ephemeral/event", "{\"accepted\":true}");
        long end = System.currentTimeMillis() + 10_000;
        // Ticks every 20 ms for up to 10 s, until the id leaves the file.
        while (Files.readString(outbox).contains(id) && System.currentTimeMillis() < end) {
            Play.type(":tick 1");
            Thread.sleep(20);
        }
        assertFalse(Files.readString(outbox).contains(id));
        // At least the rejected send and the accepted retry, both with the same id.
        assertTrue(Play.requests("\"event_id\":\"" + id + "\"").split("\n").length >= 2);
    }

    /** An event the backend accepts with a null reason leaves the outbox, sent once. */
    @Test
    @Order(7)
    void anActivityAcceptedWithANullReasonLeavesTheOutbox() throws Exception {
        // accepted true alongside a null reason must still count as accepted.
        Play.put("/api/progression/" + ME + "/ephemeral/event", "{\"accepted\":true,\"reason\":null}");
        battleMessages("[HIDEOUTS] A Grunt has been defeated by Tester!");
        // The hideout event is found by its activity, and its id is read from that line.
        String id = Play.requestUntil("\"activity\":\"hideout\"").replaceAll(".*\"event_id\":\"([^\"]+)\".*", "$1");
        Path outbox = class_310.method_1551().field_1697.toPath().resolve("config").resolve("velneza_ephemeral_outbox.json");
        long end = System.currentTimeMillis() + 5_000;
        while (Files.readString(outbox).contains(id) && System.currentTimeMillis() < end) {
            Play.type(":tick 1");
            Thread.sleep(20);
        }
        assertFalse(Files.readString(outbox).contains(id));
        // Exactly one logged request carries the id: it was accepted the first time and never sent
        // again.
        assertTrue(Play.requests("\"event_id\":\"" + id + "\"").split("\n").length == 1);
    }
}
