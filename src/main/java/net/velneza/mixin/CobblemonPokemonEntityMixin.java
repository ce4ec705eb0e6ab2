package net.velneza.mixin;

import net.velneza.pokekart.PokeKartMountSpeedController;
import net.minecraft.class_243;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.ModifyVariable;

/**
 * Scales the desired ride velocity computed in the Pokemon travel method.
 */
@Pseudo
@Mixin(targets = "com.cobblemon.mod.common.entity.pokemon.PokemonEntity", remap = false)
public abstract class CobblemonPokemonEntityMixin {
    // require=0 so a missing or changed target does not fail mixin application.
    @ModifyVariable(
            method = {"travel", "method_6091"},
            at = @At("STORE"),
            index = 4,
            require = 0
    )
    private class_243 velneza$limitLocalRideVelocity(class_243 desired) {
        // Every store into local slot 4 of travel passes through the controller. With require = 0,
        // a changed local layout skips scaling instead of failing.
        return PokeKartMountSpeedController.scaleDesiredVelocity(this, desired);
    }
}
