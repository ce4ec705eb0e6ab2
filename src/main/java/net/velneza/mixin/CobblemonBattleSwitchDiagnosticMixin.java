/*
 * Records diagnostic entries around the handle method of two Cobblemon client battle handlers: the
 * incoming packet before the handler runs, and a plain snapshot after it finishes, so a switch or
 * replacement can be compared before and after.
 */
package net.velneza.mixin;

import net.velneza.client.debug.BattleDiagnosticRecorder;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Coerce;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Diagnostic snapshots around Cobblemon battle switches/replacements.
 */
@Pseudo
@Mixin(
        targets = {
                "com.cobblemon.mod.common.client.net.battle.BattleSwitchPokemonHandler",
                "com.cobblemon.mod.common.client.net.battle.BattleReplacePokemonHandler"
        },
        remap = false
)
public class CobblemonBattleSwitchDiagnosticMixin {
    // require = 0 lets the mixin apply without error when a target class has no matching handle
    // method.
    @Inject(method = "handle", at = @At("HEAD"), require = 0, remap = false)
    private void velneza$recordSwitchHead(@Coerce Object packet, @Coerce Object client, CallbackInfo ci) {
        BattleDiagnosticRecorder.recordBattlePacket(
                "BATTLE_SWITCH_BEFORE",
                packet
        );
    }

    @Inject(method = "handle", at = @At("TAIL"), require = 0, remap = false)
    private void velneza$recordSwitchTail(@Coerce Object packet, @Coerce Object client, CallbackInfo ci) {
        // TAIL sits before the method's final return, so a handler that throws leaves a BEFORE
        // entry with no AFTER.
        BattleDiagnosticRecorder.snapshotNow("BATTLE_SWITCH_AFTER");
    }
}
