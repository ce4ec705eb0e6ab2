/*
 * Adds OffsettableSound state to class_1102: a start offset, a spatial-speaker flag, a stopped
 * flag and a volume multiplier, each set from outside. The sound-system hooks read the first
 * three. Only the multiplier changes class_1102's own behaviour, by scaling what getVolume
 * returns.
 */
package net.velneza.mixin.sound;

import net.velneza.sound.OffsettableSound;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(net.minecraft.class_1102.class)
public class SoundInstanceMixin implements OffsettableSound {
    @Unique private float velneza$offsetSec = 0.0f;
    @Unique private float velneza$volumeMultiplier = 1.0f;
    /**
     * Set by the first setVolumeMultiplier call and never cleared, so getVolume is altered only
     * once a multiplier has been given, even if that multiplier is 1.0.
     */
    @Unique private boolean velneza$hasCustomMultiplier = false;
    @Unique private boolean velneza$stopped = false;
    @Unique private boolean velneza$spatialSpeaker = false;

    @Override public boolean velneza$isSpatialSpeaker() { return velneza$spatialSpeaker; }
    @Override public void velneza$setSpatialSpeaker(boolean spatialSpeaker) { this.velneza$spatialSpeaker = spatialSpeaker; }

    @Override public boolean velneza$isStopped() { return velneza$stopped; }
    @Override public void velneza$setStopped(boolean stopped) { this.velneza$stopped = stopped; }

    @Override public float velneza$getOffsetSec() { return velneza$offsetSec; }
    @Override public void velneza$setOffsetSec(float offset) { this.velneza$offsetSec = offset; }

    @Override public float velneza$getVolumeMultiplier() { return velneza$volumeMultiplier; }
    @Override public void velneza$setVolumeMultiplier(float multiplier) {
        this.velneza$volumeMultiplier = multiplier;
        this.velneza$hasCustomMultiplier = true;
    }

    /**
     * Applied at RETURN so it scales the value getVolume already computed; for example, 0.8 with a
     * multiplier of 0.5 returns 0.4.
     */
    @Inject(method = "getVolume", at = @At("RETURN"), cancellable = true)
    private void applyDynamicMultiplier(CallbackInfoReturnable<Float> cir) {
        if (velneza$hasCustomMultiplier) {
            cir.setReturnValue(cir.getReturnValue() * velneza$volumeMultiplier);
        }
    }
}
