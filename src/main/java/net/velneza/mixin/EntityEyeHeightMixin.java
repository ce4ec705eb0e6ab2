/*
 * Adjusts the eye height returned for the client's own player by multiplying it by the admin magic
 * scale and adding the current camera shake offset. The pose-based and standing eye height methods
 * share one helper, and every other entity keeps its original value.
 */
package net.velneza.mixin;

import net.velneza.adminmagic.AdminMagicState;
import net.velneza.adminmagic.AdminMagicTransientEffects;
import net.minecraft.class_1297;
import net.minecraft.class_1657;
import net.minecraft.class_310;
import net.minecraft.class_4050;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(class_1297.class)
public abstract class EntityEyeHeightMixin {
    @Inject(method = "getEyeHeight", at = @At("RETURN"), cancellable = true)
    private void velneza$scaledPoseEyeHeight(class_4050 pose, CallbackInfoReturnable<Float> cir) {
        apply(cir);
    }

    @Inject(method = "getStandingEyeHeight", at = @At("RETURN"), cancellable = true)
    private void velneza$scaledStandingEyeHeight(CallbackInfoReturnable<Float> cir) {
        apply(cir);
    }

    private void apply(CallbackInfoReturnable<Float> cir) {
        class_1297 entity = (class_1297) (Object) this;
        class_310 mc = class_310.method_1551();
        // Only the entity that is the client's field_1724 player is changed; other players and
        // entities return early.
        if (!(entity instanceof class_1657 player) || mc.field_1724 != player) return;

        float scale = AdminMagicState.getScale(player.method_5667());
        double shake = AdminMagicTransientEffects.cameraShakeY();
        // A scale within 0.001 of 1 together with a shake within 0.0001 of 0 leaves the original
        // value untouched.
        if (Math.abs(scale - 1.0f) <= 0.001f && Math.abs(shake) <= 0.0001) return;

        // Example: 1.62 at scale 0.5 with no shake gives 0.81, and at scale 0.05 it would be
        // 0.081, so the 0.12 floor applies.
        cir.setReturnValue(Math.max(0.12f, cir.getReturnValue() * scale + (float) shake));
    }
}
