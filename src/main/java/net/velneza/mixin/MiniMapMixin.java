/*
 * Cancels drawMap of the targeted minimap class during a Loup-Garou game, and for a joined
 * PokéVent player who counts as alive while gameState is INGAME, RUNNING or SUDDEN_DEATH. @Pseudo
 * and require = 0 let loading proceed when that class or method is absent.
 */
package net.velneza.mixin;

import net.velneza.loupgarou.LoupGarouState;
import net.velneza.pokevent.PokeventState;
import net.minecraft.class_310;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Pseudo
@Mixin(targets = "journeymap.client.ui.minimap.MiniMap", remap = false)
public class MiniMapMixin {

    @Inject(method = "drawMap", at = @At("HEAD"), cancellable = true, remap = false, require = 0)
    private void disableMinimapInGame(CallbackInfo ci) {

        // =========================
        // Loup-Garou => toujours bloqué
        // =========================
        if (LoupGarouState.isInGame()) {
            ci.cancel();
            return;
        }

        // =========================
        // Pokevent => on bloque UNIQUEMENT si le joueur est VIVANT
        // =========================
        class_310 mc = class_310.method_1551();

        // A null client or field_1724 counts as not alive, as does method_5805() false or
        // method_7325() true, so those players keep the map.
        boolean playerIsAlive =
                mc != null
                        && mc.field_1724 != null
                        && mc.field_1724.method_5805()
                        && !mc.field_1724.method_7325();

        boolean inActivePokevent = PokeventState.hasJoined
                && playerIsAlive
                && (
                "INGAME".equals(PokeventState.gameState)
                        || "RUNNING".equals(PokeventState.gameState)
                        || "SUDDEN_DEATH".equals(PokeventState.gameState)
        );

        if (inActivePokevent) {
            ci.cancel();
        }
    }

}
