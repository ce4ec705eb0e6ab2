/*
 * Hooks the end of Cobblemon's incremental Pokédex update and queues three follow-ups on the
 * client executor: an immediate Pokevent capture check, then the mastery tracker's and the sync
 * coordinator's incremental handlers. It mirrors the full-sync hook, which resets baselines
 * instead of checking them. require = 0 lets loading continue when the target is absent, and a
 * null client skips everything.
 */
package net.velneza.mixin;

import net.velneza.client.mastery.MasteryCaptureTracker;
import net.velneza.client.phone.PokedexSyncCoordinator;
import net.velneza.pokevent.PokeventTicker;
import net.minecraft.class_310;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Pseudo
@Mixin(targets = "com.cobblemon.mod.common.api.storage.player.client.ClientPokedexManager$Companion", remap = false)
public class PokeventCobblemonIncrementalMixin {

    @Inject(
            method = "runIncremental",
            at = @At("TAIL"),
            require = 0,
            remap = false
    )
    private void pokevent$onIncrementalUpdate(CallbackInfo ci) {
        class_310 mc = class_310.method_1551();
        if (mc == null) return;
        mc.execute(PokeventTicker::triggerImmediateCaptureCheck);
        mc.execute(MasteryCaptureTracker::onIncrementalPokedexUpdate);
        mc.execute(PokedexSyncCoordinator::onIncrementalPokedexUpdate);
    }
}
