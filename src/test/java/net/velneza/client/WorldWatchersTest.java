package net.velneza.client;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import abeshutt.staracademy.item.CardItem;
import abeshutt.staracademy.item.data.card.CardData;
import abeshutt.staracademy.item.data.card.CardRarity;
import abeshutt.staracademy.screen.BoosterPackScreen;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import net.minecraft.class_1661;
import net.minecraft.class_1799;
import net.minecraft.class_1802;
import net.minecraft.class_2487;
import net.minecraft.class_2561;
import net.minecraft.class_310;
import net.minecraft.class_9279;
import net.minecraft.class_9334;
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
    private static final String ME = "f3d28cb072253cb1baeb2dadd2be89ae";

    static {
        Play.joinServer("alpha.example");
    }

    @BeforeAll
    static void signedIn() {
        Play.put("/api/sessions/sync", "{\"validated\":true,\"session_key\":\"test-session\",\"progression_allowed\":true}");
        Play.put("/api/carddex/cobblemon_academy", "{\"templates\":[],\"registered\":[]}");
        Play.put("/api/progression/" + ME + "/ephemeral/event", "{\"accepted\":true}");
        Play.type(":tick 40", ":esc");
    }

    private static class_1661 inventory() {
        return class_310.method_1551().field_1724.method_31548();
    }

    private static class_1799 card(String icon, CardRarity rarity, int grade) {
        return CardItem.of(new CardData(icon, rarity, grade, List.of()));
    }

    /** A Cobblemon battle message packet, as the battle hooks read it. */
    public record BattleMessages(List<class_2561> messages) {
        public List<class_2561> getMessages() {
            return messages;
        }
    }

    private static void battleMessages(String... lines) throws Exception {
        Method hook = PokeventCobblemonBattleMessageMixin.class.getDeclaredMethod("pokevent$onBattleMessage", Object.class,
                Object.class, CallbackInfo.class);
        hook.setAccessible(true);
        hook.invoke(new PokeventCobblemonBattleMessageMixin(),
                new BattleMessages(java.util.Arrays.stream(lines).map(l -> (class_2561) class_2561.method_43470(l)).toList()),
                null, new CallbackInfo("handle", false));
    }

    /**
     * J15: the Academy cards in the inventory are reported once per card (the higher grade of two copies), and the
     * backend's award is told in the action bar.
     */
    @Test
    @Order(1)
    void academyCardsSeenInTheInventoryAreRegistered() {
        Play.put("/api/carddex/cobblemon_academy/seen", "{\"success\":true,\"newSeen\":2,\"seenXpAwarded\":30,\"gradeXpAwarded\":25,"
                + "\"gradeMilestones\":[8]}");
        inventory().method_5447(10, card("pikachu", CardRarity.RARE, 9));
        inventory().method_5447(11, card("eevee", CardRarity.COMMON, 3));
        inventory().method_5447(12, card("pikachu", CardRarity.RARE, 5));
        String told = Play.tickUntil("+25 XP");
        assertTrue(told.contains("[action bar] §b✦ §f2 card(s) seen §7(¼ XP): §b+30 XP")
                && told.contains("[action bar] §6✦ §fGrade 8 recorded §7· Bonus §e+25% §7: §b+25 XP"), told);
        String seen = Play.requests("POST /api/carddex/cobblemon_academy/seen");
        assertTrue(seen.contains("{\"cards\":[{\"templateId\":\"eevee|common\",\"icon\":\"eevee\",\"rarity\":\"common\",\"grade\":3},"
                + "{\"templateId\":\"pikachu|rare\",\"icon\":\"pikachu\",\"rarity\":\"rare\",\"grade\":9}]}"), seen);
    }

    /**
     * J15: while the Academy's booster screen is open, the cards the opened booster puts in the inventory are taken;
     * once it is closed with the booster gone, they are registered as one receipt and the result is told.
     */
    @Test
    @Order(2)
    void anOpenedAcademyBoosterRegistersItsCards() {
        Play.put("/api/carddex/cobblemon_academy/booster-receipt", "{\"success\":true,\"registered\":3,\"discoveries\":2,\"xpAwarded\":45}");
        class_310 mc = class_310.method_1551();
        inventory().method_5447(20, new class_1799(class_1802.standinAcademyBoosterPack));
        mc.method_1507(new BoosterPackScreen());
        Play.type(":tick 2");
        inventory().method_5447(20, class_1799.field_8037);
        inventory().method_5447(21, card("charmander", CardRarity.COMMON, 0));
        inventory().method_5447(22, card("pikachu", CardRarity.RARE, 9));
        inventory().method_5447(23, card("mew", CardRarity.LEGENDARY, 10));
        String told = Play.type(":tick 2", ":esc");
        if (!told.contains("+45 XP"))
            told = Play.tickUntil("+45 XP");
        assertTrue(told.contains("[action bar] §6✦ §aAcademy booster registered: §f3 cards§7, §e2 new§7, §b+45 XP"), told);
        String receipt = Play.requests("POST /api/carddex/cobblemon_academy/booster-receipt");
        assertTrue(receipt.contains("\"receiptId\":\"academy:" + ME + ":"), receipt);
        assertTrue(receipt.contains("\"templateId\":\"charmander|common\"") && receipt.contains("\"templateId\":\"pikachu|rare\"")
                && receipt.contains("\"templateId\":\"mew|legendary\",\"icon\":\"mew\",\"rarity\":\"legendary\",\"grade\":10"), receipt);
        assertFalse(receipt.contains("eevee"), receipt);
    }

    /**
     * J15 rules: a booster screen closed while its booster is still there keeps the receipt open, and the cards of the
     * resumed opening join it; a receipt the backend fails is sent again, with the same id, until it is registered.
     */
    @Test
    @Order(3)
    void aResumedBoosterKeepsItsReceiptAndAFailedOneIsSentAgain() {
        Play.put("/api/carddex/cobblemon_academy/booster-receipt", "{\"success\":false,\"error\":\"busy\"}");
        int before = Play.requests("booster-receipt").split("\n").length;
        class_310 mc = class_310.method_1551();
        inventory().method_5447(24, new class_1799(class_1802.standinAcademyBoosterPack));
        mc.method_1507(new BoosterPackScreen());
        Play.type(":tick 2");
        inventory().method_5447(25, card("bulbasaur", CardRarity.UNCOMMON, 4));
        Play.type(":tick 2", ":esc", ":tick 30");
        assertTrue(Play.requests("booster-receipt").split("\n").length == before);
        mc.method_1507(new BoosterPackScreen());
        Play.type(":tick 2");
        inventory().method_5447(24, class_1799.field_8037);
        inventory().method_5447(26, card("squirtle", CardRarity.EPIC, 6));
        Play.type(":tick 2", ":esc");
        String failed = Play.requestUntil("\"templateId\":\"squirtle|epic\"");
        assertTrue(failed.contains("\"templateId\":\"bulbasaur|uncommon\""), failed);
        String receiptId = failed.replaceAll(".*\"receiptId\":\"([^\"]+)\".*", "$1");
        Play.put("/api/carddex/cobblemon_academy/booster-receipt", "{\"success\":true,\"registered\":2,\"discoveries\":2,\"xpAwarded\":20}");
        String told = Play.tickUntil("+20 XP");
        assertTrue(told.contains("Academy booster registered: §f2 cards"), told);
        assertTrue(Play.requests("\"receiptId\":\"" + receiptId + "\"").split("\n").length >= 2);
    }

    /** J15: an Onyx booster (custom data OnyxBooster) that leaves the inventory registers the new Onyx cards. */
    @Test
    @Order(4)
    void anOpenedOnyxBoosterRegistersItsNewCards() {
        Play.put("/api/carddex/cobblemon_academy/booster", "{\"success\":true}");
        class_1799 booster = new class_1799(class_1802.field_8407);
        class_2487 boosterData = new class_2487();
        boosterData.method_10566("OnyxBooster", new class_2487());
        booster.method_57379(class_9334.field_49628, class_9279.method_57456(boosterData));
        inventory().method_5447(30, booster);
        Play.type(":tick 2");
        class_1799 onyxCard = new class_1799(class_1802.field_8407);
        class_2487 cardData = new class_2487();
        class_2487 onyx = new class_2487();
        onyx.method_10582("template_id", "onyx_dragon");
        onyx.method_10569("grade", 7);
        onyx.method_10582("instance_uuid", "c-1");
        cardData.method_10566("OnyxCard", onyx);
        onyxCard.method_57379(class_9334.field_49628, class_9279.method_57456(cardData));
        inventory().method_5447(30, onyxCard);
        String told = Play.tickUntil("PACKED");
        assertTrue(told.contains("[action bar] §6✦ §l§aPACKED !§r §6✦ §e1 carte(s) enregistrée(s) dans votre Classeur !"), told);
        String sent = Play.requests("POST /api/carddex/cobblemon_academy/booster ");
        assertTrue(sent.contains("{\"cards\":[{\"templateId\":\"onyx_dragon\",\"grade\":7.0,\"instanceUuid\":\"c-1\"}]}"), sent);
    }

    /**
     * J14: the battle messages telling of a capture, a Safari hunt's progress and a Dungeon stake found by the player
     * reach the backend as activity events through the outbox.
     */
    @Test
    @Order(5)
    void battleMessagesReportTheActivities() throws Exception {
        battleMessages("§aGotcha! Pikachu was caught!", "Safari hunt progress updated!", "§6[DUNGEONS] A stake has been found by Tester!");
        String capture = Play.requestUntil("\"event_type\":\"mastery_capture_confirmed\"");
        assertTrue(capture.contains("POST /api/progression/" + ME + "/ephemeral/event") && capture.contains("\"species\":\"pikachu\"")
                && capture.contains("\"signals\":[\"server_capture_message\"]"), capture);
        assertFalse(Play.requestUntil("\"event_type\":\"safari_hunt_capture\"").isEmpty());
        String stake = Play.requestUntil("\"event_type\":\"dungeon_stake_found\"");
        assertTrue(stake.contains("\"metadata\":{\"activity\":\"dungeon\",\"signal\":\"dungeon_stake_found\"}"), stake);
    }

    /**
     * J14 outbox rule: an event the backend does not accept is kept in the outbox file and sent again, with the same
     * id, until it is accepted; then it leaves the outbox.
     */
    @Test
    @Order(6)
    void anUnacceptedActivityStaysInTheOutboxUntilAccepted() throws Exception {
        Play.put("/api/progression/" + ME + "/ephemeral/event", "{\"accepted\":false}");
        battleMessages("[DUNGEONS] A guardian has been defeated by Tester!");
        String first = Play.requestUntil("\"event_type\":\"instance_grunt_defeat\"");
        assertTrue(first.contains("\"metadata\":{\"activity\":\"dungeon\",\"signal\":\"instance_grunt_defeat\"}"), first);
        String id = first.replaceAll(".*\"event_id\":\"([^\"]+)\".*", "$1");
        Path outbox = class_310.method_1551().field_1697.toPath().resolve("config").resolve("velneza_ephemeral_outbox.json");
        Play.type(":tick 5");
        assertTrue(Files.readString(outbox).contains(id));
        Play.put("/api/progression/" + ME + "/ephemeral/event", "{\"accepted\":true}");
        long end = System.currentTimeMillis() + 10_000;
        while (Files.readString(outbox).contains(id) && System.currentTimeMillis() < end) {
            Play.type(":tick 1");
            Thread.sleep(20);
        }
        assertFalse(Files.readString(outbox).contains(id));
        assertTrue(Play.requests("\"event_id\":\"" + id + "\"").split("\n").length >= 2);
    }
}
