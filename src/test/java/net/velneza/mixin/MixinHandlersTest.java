/*
 * Calls the private handlers of several mixins directly by reflection and checks what they decide:
 * dropping particle packets for unloaded entities, registering edited warp signs, masking login
 * commands, filtering one known command ambiguity, enforcing event rules for ender chests,
 * minimap, screens and whisper voice, and recording battle packets to a journal. Small records
 * stand in for the packets these handlers receive as Object. Each helper builds a fresh handler
 * instance and a CallbackInfo, and reads cancellation or the return value as the handler's
 * verdict. The event test sets shared PokeventState flags and restores several of them at its end.
 */
package net.velneza.mixin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.mojang.brigadier.AmbiguityConsumer;
import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.builder.RequiredArgumentBuilder;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import net.minecraft.class_1269;
import net.minecraft.class_1657;
import net.minecraft.class_1937;
import net.minecraft.class_2338;
import net.minecraft.class_2680;
import net.minecraft.class_3965;
import net.minecraft.class_408;
import net.minecraft.class_437;
import net.minecraft.class_310;
import net.velneza.Play;
import net.velneza.client.debug.BattleDiagnosticRecorder;
import net.velneza.client.gui.OnyxLeagueWelcomeScreen;
import net.velneza.pokevent.PokeventState;
import net.velneza.ranks.WarpSignManager;
import net.velneza.util.PasswordMasker;
import org.junit.jupiter.api.Test;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/** The mod's own work behind the mixin handlers, called as the handlers call it (the stand-in game weaves none). */
class MixinHandlersTest {
    /** A Cobblemon snowstorm particle packet names its entity by an int id or a UUID field. */
    public record ParticleById(int entityId, double x) {
    }

    /**
     * The second packet shape, naming its entity by targetUuid instead of an int id.
     */
    public record ParticleByUuid(UUID targetUuid) {
    }

    /** Crash guard: a particle packet for an entity the client has not loaded is dropped, one for a loaded entity passes. */
    @Test
    void snowstormPacketForAnUnloadedEntityIsDropped() throws Exception {
        Play.game();
        var player = class_310.method_1551().field_1724;
        // The local player is loaded, so packets naming it by id or by UUID must pass uncancelled.
        assertFalse(guard(new ParticleById(player.method_5628(), 3.5)));
        assertFalse(guard(new ParticleByUuid(player.method_5667())));
        // Id 987654 and a random UUID match no loaded entity, so both packets must be dropped.
        assertTrue(guard(new ParticleById(987654, 3.5)));
        assertTrue(guard(new ParticleByUuid(UUID.randomUUID())));
    }

    /**
     * Returns true when the handler cancelled, meaning the packet was dropped; the second handler
     * argument is passed as null.
     */
    private static boolean guard(Object packet) throws Exception {
        Method handler = SpawnSnowstormEntityParticleHandlerMixin.class.getDeclaredMethod(
                "pokevent$preventSnowstormCrash", Object.class, Object.class, CallbackInfo.class);
        handler.setAccessible(true);
        CallbackInfo ci = new CallbackInfo("handle", true);
        handler.invoke(new SpawnSnowstormEntityParticleHandlerMixin(), packet, null, ci);
        return ci.isCancelled();
    }

    /** Warp signs: a finished sign edit registers the sign with the backend; a marker sign tells the player the outcome. */
    @Test
    void editedWarpSignIsRegistered() {
        Play.game();
        // A front-side edit at (10, 64, -3) whose first line is a warp marker and whose other
        // three lines are empty.
        WarpSignManager.onSignEdited(new class_2338(10, 64, -3), new String[] {"<w:spawn>", "", "", ""}, true);
        // Advances ticks until the chat shows the Warp Library reply, returning everything seen,
        // which is reused for the message text below.
        String seen = Play.tickUntil("[Warp Library]");
        assertTrue(seen.contains("[chat] §a[Warp Library] Sign registered."), seen);
        // The register request must carry the scope, dimension, coordinates, side and lines; the
        // check stops partway through the lines array.
        assertTrue(seen.contains("POST /api/warp-library/signs/register -> 200 {\"server_scope\":\"singleplayer\","
                + "\"dimension\":\"minecraft:overworld\",\"x\":10,\"y\":64,\"z\":-3,\"front\":true,\"lines\":[\"<w:spawn>\""), seen);

        // Changes the stubbed answer to a failure so the second edit reports the backend's error
        // code to the player.
        Play.put("/api/warp-library/signs/register", "{\"success\":false,\"error\":\"scope_locked\"}");
        WarpSignManager.onSignEdited(new class_2338(10, 64, -3), new String[] {"<w:spawn>", "", "", ""}, true);
        assertTrue(Play.tickUntil("[Warp Library]").contains("Sign inactive: scope_locked"));
    }

    /** Password masking: a text field holding a login command is drawn masked; other commands are drawn as typed. */
    @Test
    void loginCommandIsMaskedWhileDrawn() {
        String typed = "/velneza login Tester hunter2";
        assertTrue(PasswordMasker.isSensitiveCommand(typed));
        // Masking must remove the password from the drawn text.
        assertFalse(PasswordMasker.maskIfLoginCommand(typed).contains("hunter2"));
        assertFalse(PasswordMasker.isSensitiveCommand("/velneza help"));
        // A command that is not sensitive comes back exactly as typed.
        assertEquals("/velneza help", PasswordMasker.maskIfLoginCommand("/velneza help"));
    }

    /** Command ambiguities: the one known "glow clear" / "glow <uuid>" overlap is not logged; others still are. */
    @Test
    @SuppressWarnings("unchecked")
    void knownGlowAmbiguityIsDropped() throws Exception {
        CommandDispatcher<Object> dispatcher = new CommandDispatcher<>();
        // Both roots get the same overlap: the word argument "uuid" also accepts the literal
        // "clear", so Brigadier reports one ambiguity per root.
        for (String root : List.of("glow", "tag")) {
            dispatcher.register(LiteralArgumentBuilder.literal(root)
                    .then(LiteralArgumentBuilder.literal("clear"))
                    .then(RequiredArgumentBuilder.argument("uuid", StringArgumentType.word())));
        }
        List<String> logged = new ArrayList<>();
        // Records each reported ambiguity as parent name then child name, such as "glow clear".
        AmbiguityConsumer<Object> log = (parent, child, sibling, inputs) -> logged.add(parent.getName() + " " + child.getName());
        Method handler = CommandDispatcherMixin.class.getDeclaredMethod("wrapConsumer", AmbiguityConsumer.class);
        handler.setAccessible(true);
        // Runs the search through the wrapped consumer, so only what the wrapper lets through
        // reaches the list.
        dispatcher.findAmbiguities((AmbiguityConsumer<Object>) handler.invoke(new CommandDispatcherMixin(), log));
        // Only the tag overlap remains; the identical glow overlap was filtered out by the
        // wrapper.
        assertEquals(List.of("tag clear"), logged);
    }

    /**
     * PokéVent rules: while the game runs, a living player may not open an Ender Chest, a dead one may, and the
     * minimap is hidden; in the starting lobby the minimap shows, and a player who is no admin talks in whisper only
     * and may open the chat but not the mod's other screens.
     */
    @Test
    void pokeventRulesForEnderChestAndLobbyVoice() throws Exception {
        Play.game();
        var player = class_310.method_1551().field_1724;
        // Static event state read by all the handlers below; the test sets it directly rather than
        // through backend events.
        PokeventState.hasJoined = true;
        PokeventState.gameState = "INGAME";
        Method use = EnderChestBlockMixin.class.getDeclaredMethod("blockEnderChestInPokevent", class_2680.class,
                class_1937.class, class_2338.class, class_1657.class, class_3965.class, CallbackInfoReturnable.class);
        use.setAccessible(true);
        CallbackInfoReturnable<class_1269> living = new CallbackInfoReturnable<>("onUse", true);
        // Block state and hit result are passed as null; the handler's outcome depends on the
        // player and the event state.
        use.invoke(new EnderChestBlockMixin(), null, player.method_37908(), class_2338.field_10980, player, null, living);
        // A living player in a running game gets class_1269.field_21466 set as the use result.
        assertEquals(class_1269.field_21466, living.getReturnValue());
        assertTrue(minimapHidden());
        // Marking "tester" as dead makes the handler leave the ender chest use alone.
        PokeventState.deadPlayers.add("tester");
        CallbackInfoReturnable<class_1269> dead = new CallbackInfoReturnable<>("onUse", true);
        use.invoke(new EnderChestBlockMixin(), null, player.method_37908(), class_2338.field_10980, player, null, dead);
        assertFalse(dead.isCancelled());

        // The starting lobby reverses the minimap rule and forces whisper for a player who is no
        // admin.
        PokeventState.gameState = "STARTING";
        assertFalse(minimapHidden());
        assertTrue(whisperForced());
        // A positive lobby countdown is set before the screen checks; the chat screen stays
        // allowed while the mod's welcome screen is refused.
        PokeventState.lobbyCountdown = 30;
        assertTrue(screenRefused(new OnyxLeagueWelcomeScreen()));
        assertFalse(screenRefused(new class_408("")));
        PokeventState.isAdmin = true;
        assertFalse(whisperForced());
        // Restores the shared flags so later tests in the same run do not inherit lobby rules.
        PokeventState.isAdmin = false;
        PokeventState.hasJoined = false;
        PokeventState.lobbyCountdown = -1;
    }

    /**
     * True when the handler cancelled the map draw, meaning the minimap is hidden.
     */
    private static boolean minimapHidden() throws Exception {
        Method draw = MiniMapMixin.class.getDeclaredMethod("disableMinimapInGame", CallbackInfo.class);
        draw.setAccessible(true);
        CallbackInfo ci = new CallbackInfo("drawMap", true);
        draw.invoke(new MiniMapMixin(), ci);
        return ci.isCancelled();
    }

    /**
     * True when the handler cancelled opening the given screen.
     */
    private static boolean screenRefused(class_437 screen) throws Exception {
        Method open = MinecraftClientMixin.class.getDeclaredMethod("blockPokeventLobbyScreen", class_437.class, CallbackInfo.class);
        open.setAccessible(true);
        CallbackInfo ci = new CallbackInfo("setScreen", true);
        open.invoke(new MinecraftClientMixin(), screen, ci);
        return ci.isCancelled();
    }

    /**
     * Forced whisper needs both a cancelled call and a returned true; cancellation alone does not
     * count.
     */
    private static boolean whisperForced() throws Exception {
        Method whisper = PTTKeyHandlerMixin.class.getDeclaredMethod("onIsWhisperDown", CallbackInfoReturnable.class);
        whisper.setAccessible(true);
        CallbackInfoReturnable<Boolean> cir = new CallbackInfoReturnable<>("isWhisperDown", true);
        whisper.invoke(new PTTKeyHandlerMixin(), cir);
        return cir.isCancelled() && cir.getReturnValue();
    }

    /** Cobblemon's battle start and health change packets, as the diagnostic hooks read them. */
    public record BattleStart(String battleId, String battleFormat) {
        /**
         * Getter-style names alongside the record accessors, for hooks that read the packet
         * through these names.
         */
        public String getBattleId() {
            return battleId;
        }

        public String getBattleFormat() {
            return battleFormat;
        }
    }

    /**
     * A health change for battle position "p2a", the value searched for in the journal below.
     */
    public record HealthChange(String pnx, float newHealth) {
    }

    /** Battle diagnostics: once recording is started, the battle packets the hooks see are in the saved journal. */
    @Test
    void battlePacketsGoToTheRecordedJournal() throws Exception {
        Play.game();
        // Recording must start; the journal path is captured now because stopping may end the
        // current file.
        assertTrue(BattleDiagnosticRecorder.startRecording());
        Path journal = BattleDiagnosticRecorder.getCurrentFile();
        hook(CobblemonBattleInitializeDiagnosticMixin.class, "velneza$recordInitializeHead", new BattleStart("b-42", "singles"));
        hook(CobblemonBattleHealthDiagnosticMixin.class, "velneza$recordHealth", new HealthChange("p2a", 0.5f));
        // The battle id comes from the initialize packet, so it is read before the recording
        // stops.
        assertEquals("b-42", BattleDiagnosticRecorder.getDetectedBattleId());
        BattleDiagnosticRecorder.stopAndSave("test");
        // Saving completes after stopAndSave returns, so the test waits up to 5 seconds for the
        // recorder to go inactive before reading the file.
        long end = System.currentTimeMillis() + 5_000;
        while (BattleDiagnosticRecorder.isActive() && System.currentTimeMillis() < end) Thread.sleep(20);
        String lines = Files.readString(journal);
        assertTrue(lines.contains("BATTLE_HEALTH_CHANGE") && lines.contains("p2a") && lines.contains("RECORDING_SUMMARY"), lines);
    }

    /**
     * Both diagnostic hooks share the signature (packet, second object, callback), so one
     * reflective helper drives either; the callback is not cancellable.
     */
    private static void hook(Class<?> mixin, String handler, Object packet) throws Exception {
        Method method = mixin.getDeclaredMethod(handler, Object.class, Object.class, CallbackInfo.class);
        method.setAccessible(true);
        method.invoke(mixin.getDeclaredConstructor().newInstance(), packet, null, new CallbackInfo("handle", false));
    }
}
