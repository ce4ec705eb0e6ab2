/*
 * Skips drawing any entity that TargetedEntityCullingManager.shouldCull accepts by cancelling
 * class_761's renderEntity at its start, before anything of that entity is drawn.
 */
package net.velneza.mixin;

import net.velneza.client.culling.TargetedEntityCullingManager;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(net.minecraft.class_761.class)
public abstract class WorldRendererEntityCullingMixin {

    @Inject(
            method = "renderEntity",
            at = @At("HEAD"),
            cancellable = true
    )
    private void velneza$cullTargetedEntity(net.minecraft.class_1297 entity, double cameraX, double cameraY, double cameraZ,
                                              float tickDelta, net.minecraft.class_4587 matrices,
                                              net.minecraft.class_4597 vertexConsumers,
                                              CallbackInfo ci) {
        // Only the decision is delegated; when shouldCull returns false the original renderEntity
        // runs unchanged.
        if (TargetedEntityCullingManager.shouldCull(entity)) {
            ci.cancel();
        }
    }
}
