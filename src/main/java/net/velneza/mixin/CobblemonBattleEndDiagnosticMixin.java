/*
 * Records diagnostics around the client battle end handler without a compile-time dependency on
 * it: the target is named by string and marked pseudo, names are not remapped, and require = 0
 * skips the hooks silently if handle does not match. Before handle runs, it takes a snapshot and
 * then records the packet. Afterwards it records the packet and then takes a snapshot, so the two
 * snapshots enclose both packet records.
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
@Mixin(targets = "com.cobblemon.mod.common.client.net.battle.BattleEndHandler", remap = false)
public class CobblemonBattleEndDiagnosticMixin {

    @Inject(method = "handle", at = @At("HEAD"), require = 0, remap = false)
    private void velneza$recordEndHead(@Coerce Object packet, @Coerce Object client, CallbackInfo ci) {
        BattleDiagnosticRecorder.snapshotNow("BATTLE_END_BEFORE");
        BattleDiagnosticRecorder.recordBattlePacket("BATTLE_END_BEFORE", packet);
    }

    @Inject(method = "handle", at = @At("TAIL"), require = 0, remap = false)
    private void velneza$recordEndTail(@Coerce Object packet, @Coerce Object client, CallbackInfo ci) {
        BattleDiagnosticRecorder.recordBattlePacket("BATTLE_END_AFTER", packet);
        BattleDiagnosticRecorder.snapshotNow("BATTLE_END_AFTER");
    }
}
