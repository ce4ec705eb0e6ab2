/*
 * Makes isGlowing report true for entities that EntityLookManager asks to outline.
 */
package net.velneza.mixin;

import net.velneza.client.debug.EntityLookManager;
import net.minecraft.class_1297;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(class_1297.class)
public abstract class EntityGlowingMixin {
    @Inject(method = "isGlowing", at = @At("RETURN"), cancellable = true)
    private void velneza$entityLookOutline(CallbackInfoReturnable<Boolean> cir) {
        // Only a false result is overridden, and shouldForceGlow is asked only then, so an entity
        // that already glows is never turned off here.
        if (!cir.getReturnValue() && EntityLookManager.shouldForceGlow((class_1297) (Object) this)) {
            cir.setReturnValue(true);
        }
    }
}
