/*
 * Records diagnostics for the client battle initialize handler, which is named by string, left
 * unmapped and made optional through require = 0. The packet is recorded before handle runs and
 * again afterwards, followed by a snapshot, so the state is captured once handling has finished.
 * TAIL injects only at the method's final return.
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
@Mixin(targets = "com.cobblemon.mod.common.client.net.battle.BattleInitializeHandler", remap = false)
public class CobblemonBattleInitializeDiagnosticMixin {

    @Inject(method = "handle", at = @At("HEAD"), require = 0, remap = false)
    private void velneza$recordInitializeHead(@Coerce Object packet, @Coerce Object client, CallbackInfo ci) {
        BattleDiagnosticRecorder.recordBattlePacket("BATTLE_INITIALIZE_BEFORE", packet);
    }

    @Inject(method = "handle", at = @At("TAIL"), require = 0, remap = false)
    private void velneza$recordInitializeTail(@Coerce Object packet, @Coerce Object client, CallbackInfo ci) {
        BattleDiagnosticRecorder.recordBattlePacket("BATTLE_INITIALIZE_AFTER", packet);
        BattleDiagnosticRecorder.snapshotNow("BATTLE_INITIALIZE_AFTER");
    }
}
