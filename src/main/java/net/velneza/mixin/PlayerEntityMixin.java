/*
 * Forces isPartVisible to true for every NpcRenderer.FakePlayerEntity, and, during the night
 * "loups" or "infect_pere" sub-phase, for wolf-camp players as seen by a wolf-camp or petite_fille
 * viewer. Every other case keeps the original result.
 */
package net.velneza.mixin;

import net.velneza.loupgarou.LoupGarouState;
import net.velneza.npc.NpcRenderer;
import net.minecraft.class_1657;
import net.minecraft.class_1664;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(class_1657.class)
public abstract class PlayerEntityMixin {

    @Inject(method = "isPartVisible", at = @At("HEAD"), cancellable = true)
    private void forceWerewolfLayers(class_1664 part, CallbackInfoReturnable<Boolean> cir) {
        if ((Object)this instanceof NpcRenderer.FakePlayerEntity) {
            cir.setReturnValue(true);
            return;
        }

        LoupGarouState.GameSnapshot snapshot = LoupGarouState.getSnapshot();
        if (snapshot.currentGameId() == null) return;

        String phase = snapshot.phaseInfo().phase;
        String subPhase = snapshot.phaseInfo().subPhase;

        // Only during the wolves' night turn
        boolean isNight = "night".equals(phase) && ("loups".equals(subPhase) || "infect_pere".equals(subPhase));
        if (!isNight) return;

        String myRole = snapshot.playerRole();
        boolean isWolfCamp = "loup".equals(myRole) || "loup_blanc".equals(myRole) || "infect_pere".equals(myRole) || snapshot.isInfected();
        boolean isPetiteFille = "petite_fille".equals(myRole);

        if (!isWolfCamp && !isPetiteFille) return;

        class_1657 player = (class_1657)(Object)this;
        // Dashes are removed and letters lower-cased to match playerLookup keys, e.g. "AB12-CD34"
        // becomes "ab12cd34"; an unknown player keeps the original result.
        String targetUuid = player.method_5667().toString().replace("-", "").toLowerCase();
        LoupGarouState.GamePlayer gp = snapshot.playerLookup().get(targetUuid);

        if (gp != null && ("loup".equals(gp.role) || "loup_blanc".equals(gp.role) || "infect_pere".equals(gp.role) || gp.isInfected)) {
            cir.setReturnValue(true);
        }
    }
}
