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
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import net.minecraft.class_2338;
import net.minecraft.class_310;
import net.velneza.Play;
import net.velneza.ranks.WarpSignManager;
import net.velneza.util.PasswordMasker;
import org.junit.jupiter.api.Test;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/** The mod's own work behind the mixin handlers, called as the handlers call it (the stand-in game weaves none). */
class MixinHandlersTest {
    /** A Cobblemon snowstorm particle packet names its entity by an int id or a UUID field. */
    public record ParticleById(int entityId, double x) {
    }

    public record ParticleByUuid(UUID targetUuid) {
    }

    /** Crash guard: a particle packet for an entity the client has not loaded is dropped, one for a loaded entity passes. */
    @Test
    void snowstormPacketForAnUnloadedEntityIsDropped() throws Exception {
        Play.game();
        var player = class_310.method_1551().field_1724;
        assertFalse(guard(new ParticleById(player.method_5628(), 3.5)));
        assertFalse(guard(new ParticleByUuid(player.method_5667())));
        assertTrue(guard(new ParticleById(987654, 3.5)));
        assertTrue(guard(new ParticleByUuid(UUID.randomUUID())));
    }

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
        WarpSignManager.onSignEdited(new class_2338(10, 64, -3), new String[] {"<w:spawn>", "", "", ""}, true);
        String seen = Play.tickUntil("[Warp Library]");
        assertTrue(seen.contains("[chat] §a[Warp Library] Sign registered."), seen);
        assertTrue(seen.contains("POST /api/warp-library/signs/register -> 200 {\"server_scope\":\"singleplayer\","
                + "\"dimension\":\"minecraft:overworld\",\"x\":10,\"y\":64,\"z\":-3,\"front\":true,\"lines\":[\"<w:spawn>\""), seen);

        Play.put("/api/warp-library/signs/register", "{\"success\":false,\"error\":\"scope_locked\"}");
        WarpSignManager.onSignEdited(new class_2338(10, 64, -3), new String[] {"<w:spawn>", "", "", ""}, true);
        assertTrue(Play.tickUntil("[Warp Library]").contains("Sign inactive: scope_locked"));
    }

    /** Password masking: a text field holding a login command is drawn masked; other commands are drawn as typed. */
    @Test
    void loginCommandIsMaskedWhileDrawn() {
        String typed = "/velneza login Tester hunter2";
        assertTrue(PasswordMasker.isSensitiveCommand(typed));
        assertFalse(PasswordMasker.maskIfLoginCommand(typed).contains("hunter2"));
        assertFalse(PasswordMasker.isSensitiveCommand("/velneza help"));
        assertEquals("/velneza help", PasswordMasker.maskIfLoginCommand("/velneza help"));
    }

    /** Command ambiguities: the one known "glow clear" / "glow <uuid>" overlap is not logged; others still are. */
    @Test
    @SuppressWarnings("unchecked")
    void knownGlowAmbiguityIsDropped() throws Exception {
        CommandDispatcher<Object> dispatcher = new CommandDispatcher<>();
        for (String root : List.of("glow", "tag")) {
            dispatcher.register(LiteralArgumentBuilder.literal(root)
                    .then(LiteralArgumentBuilder.literal("clear"))
                    .then(RequiredArgumentBuilder.argument("uuid", StringArgumentType.word())));
        }
        List<String> logged = new ArrayList<>();
        AmbiguityConsumer<Object> log = (parent, child, sibling, inputs) -> logged.add(parent.getName() + " " + child.getName());
        Method handler = CommandDispatcherMixin.class.getDeclaredMethod("wrapConsumer", AmbiguityConsumer.class);
        handler.setAccessible(true);
        dispatcher.findAmbiguities((AmbiguityConsumer<Object>) handler.invoke(new CommandDispatcherMixin(), log));
        assertEquals(List.of("tag clear"), logged);
    }
}
