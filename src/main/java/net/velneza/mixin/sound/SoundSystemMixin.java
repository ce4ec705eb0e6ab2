/*
 * Hooks class_1140 at two points. Before reloadSounds it stops the mod's own players and clears
 * SoundSyncGlobal's transient loading state. At the start of play it drops sounds with no id or
 * marked stopped. Otherwise it records the id, any positive offset and the speaker flag in
 * SoundSyncGlobal for the stream decoder to read.
 */
package net.velneza.mixin.sound;

import net.velneza.sound.BattleMusicManager;
import net.velneza.sound.DynamicOggPlayer;
import net.velneza.sound.OffsettableSound;
import net.velneza.sound.SoundManager;
import net.velneza.sound.SoundSyncGlobal;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(net.minecraft.class_1140.class)
public class SoundSystemMixin {

    @Inject(method = "reloadSounds()V", at = @At("HEAD"))
    private void onReloadSounds(CallbackInfo ci) {
        // Stop all custom playback before the sounds are reloaded
        try {
            DynamicOggPlayer.stop();
        } catch (Throwable ignored) {
        }
        try {
            SoundManager.stopSounds();
        } catch (Throwable ignored) {
        }
        try {
            BattleMusicManager.stop();
        } catch (Throwable ignored) {
        }

        // Clear transient loading state
        SoundSyncGlobal.clearTransientLoadingState();
    }

    @Inject(
        method = "play(Lnet/minecraft/client/sound/SoundInstance;)V",
        at = @At("HEAD"),
        cancellable = true
    )
    private void captureLoadingSound(net.minecraft.class_1113 sound, CallbackInfo ci) {
        if (sound == null || sound.method_4775() == null) {
            ci.cancel();
            return;
        }
        if (sound instanceof OffsettableSound os && os.velneza$isStopped()) {
            ci.cancel();
            return;
        }
        // Stored ahead of the original play body so the values exist before any loading it
        // triggers.
        SoundSyncGlobal.CURRENT_LOADING_ID.set(sound.method_4775());
        if (sound instanceof OffsettableSound offsettable) {
            float offset = offsettable.velneza$getOffsetSec();
            if (offset > 0.0f) {
                SoundSyncGlobal.registerOffset(sound.method_4775(), offset);
            }
        }
        // Written for every played sound, including false, so a flag from an earlier sound cannot
        // carry over.
        SoundSyncGlobal.SPEAKER_NEARBY_FOR_NEXT_LOAD.set(
                sound instanceof OffsettableSound os && os.velneza$isSpatialSpeaker());
    }
}
