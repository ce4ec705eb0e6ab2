/*
 * Queues an ArenaManager.tick with mc.execute at the start of every BattleMessageHandler.handle
 * call. When ArenaCobblemonBattleMixin also applies, it ticks again at the end, so each handled
 * message queues two ticks.
 */
package net.velneza.mixin;

import net.velneza.arena.ArenaManager;
import net.minecraft.class_310;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Coerce;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Déclenche le tick de l'ArenaManager au début du traitement de chaque message de combat.
 */
@Pseudo
@Mixin(targets = "com.cobblemon.mod.common.client.net.battle.BattleMessageHandler", remap = false)
public class ArenaCobblemonTrainerBattleMixin {

    @Inject(method = "handle", at = @At("HEAD"), require = 0, remap = false)
    private void arena$onTrainerBattleUpdate(@Coerce Object packet, @Coerce Object client, CallbackInfo ci) {
        class_310 mc = class_310.method_1551();
        // With no instance from method_1551, nothing is queued.
        if (mc != null) mc.execute(() -> ArenaManager.tick(mc));
    }
}
