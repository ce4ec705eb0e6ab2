/*
 * Lets class_4228 play a multi-channel stream as mono and start partway through. At construction
 * it reads two values that the play hook stored in SoundSyncGlobal: whether a speaker is nearby,
 * and a registered offset. With a speaker, method_19719 reports a one-channel format and read
 * keeps every other sample. The offset is applied by decoding and discarding samples up front.
 */
package net.velneza.mixin.sound;

import it.unimi.dsi.fastutil.floats.FloatConsumer;

import java.io.IOException;
import java.io.InputStream;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Overwrite;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(net.minecraft.class_4228.class)
public abstract class OggAudioStreamMixin {
    @Shadow @Final private javax.sound.sampled.AudioFormat field_18908; // format
    /**
     * Null unless downmixing was set up, so method_19719 falls back to the decoded format.
     */
    private javax.sound.sampled.AudioFormat velneza$spoofedFormat;
    private boolean velneza$isDownmixing;
    /**
     * The read hook calls method_59758 itself; if that call reaches read again, this flag lets the
     * original body run instead of wrapping a second time.
     */
    private boolean velneza$inRead;
    /**
     * Alternates per sample and persists across reads: for interleaved L0 R0 L1 R1 the consumer
     * gets L0 and L1.
     */
    private boolean velneza$isRightChannel;
    @Shadow private long field_51456;

    @Overwrite
    public javax.sound.sampled.AudioFormat method_19719() {
        return velneza$spoofedFormat != null ? velneza$spoofedFormat : this.field_18908;
    }

    @Inject(method = "read(Lit/unimi/dsi/fastutil/floats/FloatConsumer;)Z", at = @At("HEAD"), cancellable = true)
    private void downmixRead(FloatConsumer consumer, CallbackInfoReturnable<Boolean> cir) {
        if (velneza$isDownmixing && !velneza$inRead) {
            velneza$inRead = true;
            try {
                cir.setReturnValue(this.method_59758(f -> {
                    if (!velneza$isRightChannel) {
                        consumer.accept(f);
                        velneza$isRightChannel = true;
                    } else {
                        velneza$isRightChannel = false;
                    }
                }));
            } catch (IOException e) {
                cir.setReturnValue(false);
            } finally {
                // Reset in finally so a thrown error cannot leave later reads passing through
                // without downmixing.
                velneza$inRead = false;
            }
        }
    }

    @Shadow public abstract boolean method_59758(FloatConsumer consumer) throws IOException;

    @Inject(
        method = "<init>(Ljava/io/InputStream;)V",
        at = @At("RETURN")
    )
    private void setupDownmixer(InputStream inputStream, CallbackInfo ci) {
        int channels = this.field_18908.getChannels();
        net.minecraft.class_2960 id = net.velneza.sound.SoundSyncGlobal.CURRENT_LOADING_ID.get();
        String idStr = id != null ? id.toString() : "unknown";
        // getAndSet consumes the flag so it applies to this one load only.
        boolean speakerPlayback = net.velneza.sound.SoundSyncGlobal.SPEAKER_NEARBY_FOR_NEXT_LOAD.getAndSet(false);

        if (channels > 1) {
            if (speakerPlayback) {
                velneza$isDownmixing = true;
                // Halve the frame size so the stream is reported to Minecraft as mono
                velneza$spoofedFormat = new javax.sound.sampled.AudioFormat(
                    this.field_18908.getEncoding(),
                    this.field_18908.getSampleRate(),
                    this.field_18908.getSampleSizeInBits(),
                    1,
                    this.field_18908.getFrameSize() / 2,
                    this.field_18908.getFrameRate(),
                    this.field_18908.isBigEndian()
                );
            }
        }

        // Skip ahead to the registered playback offset
        float offsetSec = net.velneza.sound.SoundSyncGlobal.consumeOffset(id);
        if (offsetSec > 0.05f) {
            try {
                int sampleRate = (int) this.field_18908.getSampleRate();
                // For example, 2.5 s at 44100 Hz gives a target of 110250, while a 60 s offset is
                // capped at 1323000.
                long targetSample = (long) (offsetSec * sampleRate);

                // Cap the skip duration to a maximum of 30 seconds
                long MAX_SKIP_SAMPLES = (long) sampleRate * 30L;
                long capTarget = Math.min(targetSample, MAX_SKIP_SAMPLES);

                // Stops only when field_51456 reaches the cap or a read returns false at stream
                // end.
                while (this.field_51456 < capTarget) {
                    if (!this.method_59758(f -> {})) {
                        break;
                    }
                }
            } catch (IOException e) {
                // Stream read errors while skipping are ignored
            }
        }

        // Removed after use so a stream built later without a new play call does not pick up this
        // id.
        net.velneza.sound.SoundSyncGlobal.CURRENT_LOADING_ID.remove();
    }
}
