/*
 * After Cobblemon sets the client's full Pokédex data, queues three resets on the client executor
 * in this order: the Pokevent capture baseline, the mastery capture baseline and the sync
 * coordinator's full-sync handler. require = 0 leaves the hook optional, and a null client skips
 * all three.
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
@Mixin(targets = "com.cobblemon.mod.common.client.CobblemonClient", remap = false)
public class PokeventCobblemonCaptureMixin {

    @Inject(
            method = "setClientPokedexData",
            at = @At("TAIL"),
            require = 0,
            remap = false
    )
    private void pokevent$onFullPokedexSync(CallbackInfo ci) {
        class_310 mc = class_310.method_1551();
        if (mc == null) return;
        mc.execute(PokeventTicker::resetCaptureBaseline);
        mc.execute(MasteryCaptureTracker::resetBaseline);
        mc.execute(PokedexSyncCoordinator::onFullPokedexSync);
    }
}
