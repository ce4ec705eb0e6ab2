/*
 * Records each packet passed to the client battle health-change handler's handle method, before it
 * runs, under the BATTLE_HEALTH_CHANGE tag. The target is named by string, left unmapped and made
 * optional through require = 0, and no snapshot is taken.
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
@Mixin(targets = "com.cobblemon.mod.common.client.net.battle.BattleHealthChangeHandler", remap = false)
public class CobblemonBattleHealthDiagnosticMixin {

    @Inject(method = "handle", at = @At("HEAD"), require = 0, remap = false)
    private void velneza$recordHealth(@Coerce Object packet, @Coerce Object client, CallbackInfo ci) {
        BattleDiagnosticRecorder.recordBattlePacket("BATTLE_HEALTH_CHANGE", packet);
    }
}
