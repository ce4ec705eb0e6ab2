/*
 * Calls the client's mixin handlers directly by reflection, with hand-built arguments, while the
 * game runs, then checks chat, screens, textures and backend requests. The arena attempt restored
 * at join, the battles started by script, and the skin and harvest caches all live in one shared
 * client. The tests therefore run in @Order: the arena's final battle is settled first, then the
 * tournament and versus-screen battles follow. The battle message hooks are fed with the
 * BattleMessages record in place of a packet, and cobblemonSaysTesterWon lets two tournament tests
 * reuse the same winning message.
 */
package net.velneza.mixin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.cobblemon.mod.common.client.gui.battle.BattleGUI;
import com.mojang.authlib.GameProfile;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.lang.reflect.Method;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.util.List;
import java.util.UUID;
import javax.imageio.ImageIO;
import net.minecraft.class_1309;
import net.minecraft.class_2338;
import net.minecraft.class_2561;
import net.minecraft.class_630;
import net.minecraft.class_742;
import net.minecraft.class_2960;
import net.minecraft.class_437;
import net.minecraft.class_310;
import net.velneza.Play;
import net.velneza.client.mastery.MasteryHarvestTracker;
import net.velneza.dressing.RemoteDressingCache;
import net.velneza.npc.NpcData;
import net.velneza.npc.NpcPose;
import net.velneza.npc.NpcRenderer;
import net.velneza.npc.NpcSkinLoader;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Hooks whose work needs the game's running state: the Cobblemon battle message hooks during an arena or a
 * tournament battle (the stand-in game's :battle; the arena's attempt ends with its battle, before the tournament's),
 * and the custom skin hook with a skin image served by the backend.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class BattleAndSkinHooksTest {
    static {
        // Joins in the static initializer, so the @BeforeAll answers are set for an already joined
        // session.
        Play.joinServer("alpha.example");
    }

    /**
     * The player's id as 32 hex digits without dashes; it builds the progression and tournament
     * paths and is the winner_uuid that the reports must carry.
     */
    private static final String ME = "f3d28cb072253cb1baeb2dadd2be89ae";

    /** Tester's attempt at the Volcan arena, whose final PvP battle against Koga is next, is restored on join. */
    @BeforeAll
    static void arenaAttempt() {
        // An active attempt att5 whose only quest step is a FINAL_BATTLE against Koga in PVP mode,
        // restored when the player joins.
        Play.put("/api/structures/attempts/active", "{\"active\":true,\"attemptId\":\"att5\",\"definition\":{"
                + "\"arenaId\":\"22222222-2222-2222-2222-222222222222\",\"name\":\"Arène Volcan\",\"type\":\"Volcan\",\"structure_kind\":\"STRUCTURE\","
                + "\"published\":true,\"active\":true,\"finalBattleMode\":\"PVP\",\"questSteps\":[{\"stepId\":\"33333333-3333-3333-3333-333333333333\",\"type\":\"FINAL_BATTLE\","
                + "\"targetNpcId\":\"Koga\"}]}}");
        // Progression events are accepted, so the attempt's steps can be sent during the tests.
        Play.put("/api/progression/" + ME + "/ephemeral/event", "{\"accepted\":true}");
        Play.put("/api/sessions/sync", "{\"validated\":true,\"session_key\":\"test-session\",\"progression_allowed\":true}");
    }

    /** A Cobblemon battle message packet, as the battle hooks read it. */
    public record BattleMessages(List<class_2561> messages) {
        /**
         * Gives a getter named getMessages next to the record's own messages() accessor; both
         * return the same list.
         */
        public List<class_2561> getMessages() {
            return messages;
        }
    }

    /**
     * Arena: during the final battle against Koga, Cobblemon's message that Koga won (read by the arena's
     * battle hook) gives the verdict once the battle ends, over the guess from the player's standing party: the loss
     * reaches the backend and is announced.
     */
    @Test
    @Order(1)
    void anArenaFinalBattleLostInTheMessagesIsALoss() throws Exception {
        Play.type(":tick 1");
        // Waits for the restoration message, so the attempt exists before the battle starts.
        Play.tickUntil("Tentative en cours restaurée");
        // Captures a level 20 charmander for the party, then starts the battle against Koga.
        Play.type(":capture charmander 20", ":battle Koga weezing 22", ":tick 12");
        // The hook takes the packet and a second argument as Object; null is passed for the
        // second.
        Method hook = ArenaCobblemonBattleMixin.class.getDeclaredMethod("arena$onBattleUpdate", Object.class, Object.class, CallbackInfo.class);
        hook.setAccessible(true);
        // A green-coded message that Koga won; the CallbackInfo is not cancellable because the
        // hook only reads the message.
        hook.invoke(new ArenaCobblemonBattleMixin(), new BattleMessages(List.of(class_2561.method_43470("§aKoga won the battle against Tester!"))),
                null, new CallbackInfo("handle", false));
        // The loss is announced only after the battle ends, so the ending comes before waiting for
        // "Défaite".
        String lost = Play.type(":tick 2", ":battle end") + Play.tickUntil("Défaite");
        assertTrue(lost.contains("[chat] §c[Arène] Défaite ! Vous n'avez pas réussi l'épreuve de l'arène."), lost);
        String result = Play.requestUntil("/attempt/att5/result");
        // The attempt result sent to the backend has to be LOSE.
        assertTrue(result.contains("\"result\":\"LOSE\""), result);
    }

    /**
     * Tournament: during my pending match's battle against Ondine, Cobblemon's message that Tester won
     * (read by the battle message hook) decides the verdict once the battle ends; the result reaches the backend.
     */
    @Test
    @Order(2)
    void aTournamentBattleWonInTheMessagesIsReported() throws Exception {
        // A pending match m7 against Ondine in running event ev1.
        Play.put("/api/events/player-active-tournament/" + ME, "{\"active\":true,\"event_id\":\"ev1\",\"event_title\":\"Coupe\","
                + "\"status\":\"running\",\"my_match\":{\"id\":\"m7\",\"opponent_name\":\"Ondine\",\"opponent_uuid\":\"0a0b\",\"status\":\"pending\"}}");
        Play.put("/api/events/ev1/tournament/match/m7/report-result", "{\"success\":true}");
        // Opening the tournament view makes the client fetch the active tournament; the wait below
        // makes sure the match is known before the battle.
        Play.type("/velneza tournament");
        Play.requestUntil("GET /api/events/player-active-tournament/");
        Play.type(":tick 5", ":esc", ":battle Ondine staryu 18", ":tick 2");
        cobblemonSaysTesterWon();
        Play.type(":battle end", ":tick 1");
        String report = Play.requestUntil("POST /api/events/ev1/tournament/match/m7/report-result");
        // verdict_source chat shows that the verdict came from the battle message rather than from
        // another source.
        assertTrue(report.contains("\"winner_uuid\":\"" + ME + "\"") && report.contains("\"self_result\":\"win\"")
                && report.contains("\"verdict_source\":\"chat\""), report);
    }

    /**
     * Battle screen: when Cobblemon opens its battle screen for a battle against another player, the
     * versus screen opens in its place (the battle screen is kept to open after it) and asks for the battle music of
     * both players.
     */
    @Test
    @Order(3)
    void aBattleAgainstAPlayerOpensTheVersusScreenFirst() throws Exception {
        Play.type(":battle Rival eevee 15");
        // Calls the setScreen redirect handler directly with a new battle screen and a cancellable
        // CallbackInfo.
        Method hook = MinecraftClientMixin.class.getDeclaredMethod("redirectCobblemonBattleScreen", class_437.class, CallbackInfo.class);
        hook.setAccessible(true);
        CallbackInfo ci = new CallbackInfo("setScreen", true);
        hook.invoke(new MinecraftClientMixin(), new BattleGUI(), ci);
        String shown = Play.screenUntil("[screen] net.velneza.client.gui.LeagueBattleStartScreen");
        String music = Play.requestUntil("POST /api/dressing/battle-music/resolve");
        Play.type(":esc", ":battle end", ":tick 1", ":esc");
        // Cancellation means the battle screen was not set directly and the versus screen was
        // shown in its place.
        assertTrue(ci.isCancelled() && shown.contains("[screen] net.velneza.client.gui.LeagueBattleStartScreen"), shown);
        // Only the opponent's identifier is sent for the music lookup.
        assertTrue(music.contains("\"participantIdentifiers\":[\"Rival\"]"), music);
    }

    /**
     * Custom skin: another player's custom skin from the backend (a path on the backend) is downloaded,
     * registered as a texture and then given in place of the vanilla skin; an empty arm column (42,48) gives the slim model.
     */
    @Test
    @Order(4)
    void anotherPlayersCustomSkinIsLoadedFromTheBackend() throws Exception {
        UUID rival = UUID.randomUUID();
        // The cosmetics batch lists the random player's uuid without dashes, pointing to a skin
        // path on the backend.
        Play.put("/api/dressing/public/cosmetics/batch", "{\"players\":[{\"uuid\":\"" + rival.toString().replace("-", "")
                + "\",\"custom_skin\":\"/skins/rival.png\"}]}");
        // A fully transparent 64 × 64 image whose only opaque pixel is at (50, 16), so the arm
        // column named above stays empty.
        BufferedImage skin = new BufferedImage(64, 64, BufferedImage.TYPE_INT_ARGB);
        skin.setRGB(50, 16, 0xFF336699);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(skin, "png", png);
        // Uploads the PNG with an HTTP PUT, so that a GET of /skins/rival.png returns it.
        HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + Play.backend().httpPort() + "/skins/rival.png"))
                .header("Content-Type", "image/png").PUT(HttpRequest.BodyPublishers.ofByteArray(png.toByteArray())).build(),
                HttpResponse.BodyHandlers.discarding());
        class_2960 vanilla = class_2960.method_60655("minecraft", "textures/entity/player/wide/steve.png");
        // The loop compares by reference, so it ends as soon as getOrDefault returns anything
        // other than this vanilla object, or after 10 seconds.
        class_2960 shown = vanilla;
        long end = System.currentTimeMillis() + 10_000;
        while (shown == vanilla && System.currentTimeMillis() < end) {
            // As the skin hook does on each draw of that player.
            RemoteDressingCache.RemoteEquipment equipment = RemoteDressingCache.get(rival);
            if (equipment != null && equipment.getCustomSkin() != null) {
                shown = NpcSkinLoader.getOrDefault(equipment.getCustomSkin(), vanilla);
            }
            Play.type(":tick 1");
            Thread.sleep(20);
        }
        // A loaded skin gets an id whose path starts with npc_skin_.
        assertTrue(shown.method_12832().startsWith("npc_skin_"), shown.toString());
        // The texture has to be registered with the client's texture manager.
        assertTrue(class_310.method_1551().method_1531().method_4619(shown) != null);
        // The model chosen for this skin path has to be the constant named field_41122.
        assertEquals("field_41122", NpcSkinLoader.getModel("/skins/rival.png").name());
    }

    /** A skin the backend does not hold leaves the vanilla skin, and is not asked for again at once. */
    @Test
    @Order(5)
    void aMissingSkinKeepsTheVanillaSkin() throws InterruptedException {
        class_2960 vanilla = class_2960.method_60655("minecraft", "textures/entity/player/wide/steve.png");
        // For 1.5 seconds the missing skin is asked for every tick; each call has to keep
        // returning the vanilla skin.
        long end = System.currentTimeMillis() + 1_500;
        while (System.currentTimeMillis() < end) {
            assertEquals(vanilla, NpcSkinLoader.getOrDefault("/skins/missing.png", vanilla));
            Play.type(":tick 1");
            Thread.sleep(20);
        }
        // Only one GET is logged for the missing skin across all those calls, so it is not asked
        // for again within the window.
        assertEquals(1, Play.backend().log().stream().filter(line -> line.startsWith("HTTP GET /skins/missing.png")).count());
    }

    /**
     * Harvest tracker: a tumblestone cluster the player breaks (observed as the attack-block hook does) counts
     * once a tumblestone reaches the inventory; sixteen harvests make one batch reported to the backend.
     */
    @Test
    @Order(6)
    void sixteenHarvestedTumblestoneClustersAreReported() {
        for (int i = 0; i < 16; i++) {
            // Sixteen clusters, 2 blocks apart along x from 20 to 50 at y 64.
            class_2338 pos = new class_2338(20 + 2 * i, 64, 20);
            Play.type(":block " + pos.method_10263() + " 64 20 cobblemon:tumblestone_cluster");
            // The break is recorded while the cluster is still in place, before it is replaced by
            // air.
            MasteryHarvestTracker.observeBreak(pos);
            // Clearing and then giving i + 1 grows the stack by one each time (1 after the first
            // harvest, 16 after the last), which is how each harvest shows up in the inventory.
            Play.type(":block " + pos.method_10263() + " 64 20 minecraft:air", ":clear cobblemon:tumblestone",
                    ":give cobblemon:tumblestone " + (i + 1), ":tick 1"); // the harvested one joins the stack
        }
        String batch = Play.requestUntil("\"event_type\":\"mastery_harvest\"");
        assertTrue(batch.contains("\"kind\":\"tumblestones\"") && batch.contains("\"result_item_id\":\"cobblemon:tumblestone\""), batch);
    }

    /**
     * NPC poses: the player model's pose hook seats an NPC whose pose is a chair (legs forward and apart,
     * head at the NPC's pitch, outer layers following), and leaves a real player's model as it was posed.
     */
    @Test
    @Order(7)
    void aSittingNpcIsPosedOnAChair() throws Exception {
        NpcData data = new NpcData("n1");
        data.pose = NpcPose.SITTING_CHAIR;
        data.pitch = 30;
        // The NPC entity is built in the client's current world with a fresh profile and the chair
        // pose data.
        class_742 npc = new NpcRenderer.FakePlayerEntity(class_310.method_1551().field_1687, new GameProfile(UUID.randomUUID(), "Sage"), data);
        // The anonymous subclass fills five part fields with fresh parts, so the hook has
        // something to write to.
        PlayerEntityModelMixin<class_742> model = new PlayerEntityModelMixin<>(new class_630()) {
            {
                field_3483 = new class_630();
                field_3482 = new class_630();
                field_3479 = new class_630();
                field_3484 = new class_630();
                field_3486 = new class_630();
            }
        };
        Method hook = PlayerEntityModelMixin.class.getDeclaredMethod("applyNpcPose", class_1309.class, float.class, float.class, float.class,
                float.class, float.class, CallbackInfo.class);
        hook.setAccessible(true);
        // A marker value: posing the client's own player must leave it as it is.
        model.field_3392.field_3654 = 0.5f;
        hook.invoke(model, class_310.method_1551().field_1724, 0f, 0f, 0f, 0f, 0f, new CallbackInfo("setAngles", false));
        assertEquals(0.5f, model.field_3392.field_3654);
        hook.invoke(model, npc, 0f, 0f, 0f, 0f, 0f, new CallbackInfo("setAngles", false));
        // The expected angles are in radians: -1.4137167 is -81 times 0.017453292 and 0.31415927
        // is 18 times that factor; the two values at 513 and 514 are mirrored.
        assertEquals(-1.4137167f, model.field_3392.field_3654);
        assertEquals(0.31415927f, model.field_3392.field_3675);
        assertEquals(-0.31415927f, model.field_3397.field_3675);
        // The angle here is the NPC's 30-degree pitch converted with the same factor.
        assertEquals(30 * 0.017453292f, model.field_3398.field_3654);
        // This part has to follow field_3392 and get the same angle.
        assertEquals(-1.4137167f, model.field_3479.field_3654);
    }

    /**
     * Tournament: an ordinary chat line in which the player says "fled" is no forfeit, so Cobblemon's
     * message that Tester won still decides the verdict of the match against Pierre.
     */
    @Test
    @Order(8)
    void aChatLineSayingFledIsNoForfeit() throws Exception {
        // A new pending match m8 against Pierre in the same event.
        Play.put("/api/events/player-active-tournament/" + ME, "{\"active\":true,\"event_id\":\"ev1\",\"event_title\":\"Coupe\","
                + "\"status\":\"running\",\"my_match\":{\"id\":\"m8\",\"opponent_name\":\"Pierre\",\"opponent_uuid\":\"0c0d\",\"status\":\"pending\"}}");
        Play.put("/api/events/ev1/tournament/match/m8/report-result", "{\"success\":true}");
        Play.type("/velneza tournament");
        // Waits for the opponent's name on screen, so the match is known before the battle.
        Play.screenUntil("Pierre");
        // The server chat line says "fled", but it has to be read as ordinary chat, not as the
        // battle ending in a forfeit.
        Play.type(":esc", ":battle Pierre onix 18", ":tick 2", ":server <Tester> my abra fled, oops");
        cobblemonSaysTesterWon();
        Play.type(":battle end", ":tick 1");
        String report = Play.requestUntil("POST /api/events/ev1/tournament/match/m8/report-result");
        // The report still names this player as winner with self_result win.
        assertTrue(report.contains("\"winner_uuid\":\"" + ME + "\"") && report.contains("\"self_result\":\"win\""), report);
    }

    /** Cobblemon's battle message that Tester won, read by the battle message hook. */
    static void cobblemonSaysTesterWon() throws Exception {
        // Calls the tournament battle message hook directly by reflection; it is shared by the two
        // tournament tests.
        Method hook = PokeventCobblemonBattleMessageMixin.class.getDeclaredMethod("pokevent$onBattleMessage", Object.class,
                Object.class, CallbackInfo.class);
        hook.setAccessible(true);
        // The message names this player as the winner, and the CallbackInfo is not cancellable.
        hook.invoke(new PokeventCobblemonBattleMessageMixin(), new BattleMessages(List.of(class_2561.method_43470("§aTester won the battle!"))),
                null, new CallbackInfo("handle", false));
    }
}
