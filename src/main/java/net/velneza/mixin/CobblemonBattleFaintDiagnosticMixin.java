/*
 * Adds diagnostics to the client battle faint handler. The target is named by string, not
 * remapped, and skipped silently through require = 0 if handle cannot be found. The packet is
 * recorded as handle starts, and only a state snapshot is taken at its tail, once handle has run.
 */
package net.velneza.mixin;

import net.velneza.client.debug.BattleDiagnosticRecorder;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Coerce;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Pseudo
@Mixin(targets = "com.cobblemon.mod.common.client.net.battle.BattleFaintHandler", remap = false)
public class CobblemonBattleFaintDiagnosticMixin {

    @Inject(method = "handle", at = @At("HEAD"), require = 0, remap = false)
    private void velneza$recordFaintHead(@Coerce Object packet, @Coerce Object client, CallbackInfo ci) {
        BattleDiagnosticRecorder.recordBattlePacket("BATTLE_FAINT_BEFORE", packet);
    }

    @Inject(method = "handle", at = @At("TAIL"), require = 0, remap = false)
    private void velneza$recordFaintTail(@Coerce Object packet, @Coerce Object client, CallbackInfo ci) {
        BattleDiagnosticRecorder.snapshotNow("BATTLE_FAINT_AFTER");
    }
}
