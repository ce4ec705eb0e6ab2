/*
 * Hooks the handled screen so that AdminCaseClaimTracker is called after each slot is drawn and
 * once more after the whole screen has rendered.
 */
package net.velneza.mixin;

import net.velneza.client.admin.AdminCaseClaimTracker;
import net.minecraft.class_1735;
import net.minecraft.class_332;
import net.minecraft.class_465;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(class_465.class)
public abstract class HandledScreenMixin {
    @Inject(method = "drawSlot", at = @At("TAIL"))
    private void velneza$onDrawSlot(class_332 context, class_1735 slot, CallbackInfo ci) {
        // Runs at TAIL, so anything the tracker draws here comes after the slot's own rendering.
        AdminCaseClaimTracker.onDrawSlot(context, slot);
    }

    @Inject(method = "render", at = @At("TAIL"))
    private void velneza$onRender(class_332 context, int mouseX, int mouseY, float delta, CallbackInfo ci) {
        AdminCaseClaimTracker.renderHud(context);
    }
}
