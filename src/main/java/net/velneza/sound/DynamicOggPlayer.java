/*
 * Plays an OGG file through one owned audio source at a time. Decoding runs off the client thread
 * and source setup runs on it. play bumps a shared generation counter, stops whatever Playback
 * sits in `active`, then opens and seeks the stream on HttpExecutor. It then schedules start on
 * the client, which installs a new Playback and asks the channel for a source asynchronously.
 * Every asynchronous hop compares its captured generation with the counter, so a later play or
 * stop makes older work close its stream and stay silent. ACTIVE_LOCK guards the single `active`
 * slot, and each Playback's ownership object decides who closes the stream.
 */
package net.velneza.sound;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.Consumer;

import javax.sound.sampled.AudioFormat;

import net.velneza.VelneZaMod;
import net.velneza.mixin.accessor.MinecraftSoundManagerAccessor;
import net.velneza.mixin.accessor.SoundSystemAccessor;
import net.velneza.util.HttpExecutor;
import net.velneza.util.VelneZaDiagnostics;
import net.minecraft.class_1140;
import net.minecraft.class_1144;
import net.minecraft.class_310;
import net.minecraft.class_3419;
import net.minecraft.class_4224;
import net.minecraft.class_4225;
import net.minecraft.class_4228;
import net.minecraft.class_4234;
import net.minecraft.class_4235;

/**
 * Plays VelneZa's owned OGG attachments through Vanilla's OGG stream and current master volume.
 */
public final class DynamicOggPlayer {
    /**
     * Bumped by every play and stop; a callback whose captured value differs from the current one
     * treats itself as superseded.
     */
    private static final AtomicLong GENERATION = new AtomicLong();
    private static final Object ACTIVE_LOCK = new Object();
    /**
     * The newest started playback, or null; replaced and cleared only under ACTIVE_LOCK.
     */
    private static Playback active;

    private DynamicOggPlayer() {}

    /** Starts validated OGG audio, or reports a video-facing fail-closed error. */
    public static void play(File file, float volume, float offsetSeconds, Consumer<String> error) {
        // The counter is bumped before stopping, so late callbacks of the stopped playback already
        // compare as stale.
        long generation = GENERATION.incrementAndGet();
        detachActiveAndStop();
        // A missing file, a directory or anything under 16 bytes fails before decoding; for
        // example, a 10-byte file reports video_audio_file_missing.
        if (file == null || !file.isFile() || file.length() < 16L) {
            fail(error, "video_audio_file_missing");
            return;
        }

        CompletableFuture.supplyAsync(() -> open(file, offsetSeconds), HttpExecutor.INSTANCE)
            .thenAccept(prepared -> {
                // open returns null after any decode failure; the error is reported only if no
                // newer play or stop has happened since.
                if (prepared == null) {
                    if (generation == GENERATION.get()) {
                        fail(error, "video_audio_decode_failed");
                    }
                    return;
                }
                class_310 client = class_310.method_1551();
                // Without a client there is no thread to run start on, so the decoded stream is
                // closed instead of left open.
                if (client == null) {
                    close(prepared);
                    return;
                }
                // start re-checks the generation because another play may have run while this task
                // was queued.
                client.execute(() -> start(client, prepared, volume, generation, error));
            })
            .exceptionally(exception -> {
                if (generation == GENERATION.get()) {
                    VelneZaMod.LOGGER.warn("[PhoneVideo] Dynamic Ogg decode failed for {}", file, exception);
                    fail(error, "video_audio_decode_failed");
                }
                return null;
            });
    }

    /** Stops only sources owned by this bridge; never touches Vanilla or mod sounds. */
    public static void stop() {
        GENERATION.incrementAndGet();
        detachActiveAndStop();
    }

    /**
     * Returns a stream positioned at the offset, or null after logging; whoever receives a
     * non-null result must close it.
     */
    private static class_4234 open(File file, float offsetSeconds) {
        try {
            InputStream input = new BufferedInputStream(Files.newInputStream(file.toPath()), 64 * 1024);
            class_4228 stream;
            try {
                stream = new class_4228(input);
            } catch (Throwable error) {
                // A malformed OGG can fail construction; the input is closed here.
                input.close();
                throw error;
            }
            // The offset is clamped to 0..30 seconds before seeking: 45 becomes 30, and -3 becomes
            // 0, which skips nothing.
            skip(stream, Math.max(0.0F, Math.min(30.0F, offsetSeconds)));
            return stream;
        } catch (Throwable error) {
            // Runtime/linkage failures are part of VelneZa's fail-closed decode contract.
            VelneZaMod.LOGGER.warn("[PhoneVideo] Cannot open dynamic Ogg {}: {}", file, error.toString());
            return null;
        }
    }

    /**
     * Seeks forward by reading and discarding decoded bytes in chunks of at most 64 KiB.
     */
    private static void skip(class_4234 stream, float seconds) throws Exception {
        if (seconds <= 0.001F) {
            return;
        }
        AudioFormat format = stream.method_19719();
        // Bytes to drop = seconds × frame rate × frame size. For example, 2.5 s at 44100 frames/s
        // with 4-byte frames gives 441000 bytes, read as six 65536-byte chunks and then 47784
        // bytes.
        long remaining = Math.max(0L, Math.round(seconds * format.getFrameRate() * format.getFrameSize()));
        while (remaining > 0L) {
            ByteBuffer skipped = stream.method_19720((int)Math.min(remaining, 64 * 1024));
            int consumed = skipped == null ? 0 : skipped.remaining();
            // A null or empty read means the stream ended before the offset, so the loop stops
            // rather than spinning.
            if (consumed <= 0) {
                break;
            }
            remaining -= consumed;
        }
    }

    private static void start(
        class_310 client,
        class_4234 stream,
        float requestedVolume,
        long generation,
        Consumer<String> error
    ) {
        // Early exit for a superseded request, before any Playback is built.
        if (generation != GENERATION.get()) {
            close(stream);
            return;
        }
        Playback playback = new Playback(generation, stream, error);
        Playback previous;
        synchronized (ACTIVE_LOCK) {
            // Re-check under the ownership lock so a stop cannot lose against a stale client turn.
            if (generation != GENERATION.get()) {
                close(stream);
                return;
            }
            previous = active;
            active = playback;
        }
        // The previous playback is stopped after the lock is released, so its synchronized
        // requestStop and source call never run while ACTIVE_LOCK is held.
        if (previous != null) {
            previous.requestStop();
        }

        try {
            class_1144 manager = client.method_1483();
            class_1140 system = ((MinecraftSoundManagerAccessor)manager).velneza$getSoundSystem();
            class_4235 channel = ((SoundSystemAccessor)system).velneza$getChannel();
            float master = client.field_1690.method_1630(class_3419.field_15250);
            // The requested volume is scaled by the master category volume and clamped: 0.8 × 0.5
            // gives 0.4, and 2.0 × 1.0 is capped at 1.0.
            float volume = Math.max(0.0F, Math.min(1.0F, requestedVolume * master));
            // The source arrives later. Each failure branch reports through the Playback and frees
            // the slot only if it still holds this playback.
            channel.method_19723(class_4225.class_4105.field_18353).thenAccept(source -> {
                if (source == null) {
                    playback.sourceUnavailable("video_audio_device_failed");
                    clearActive(playback);
                    return;
                }
                playback.attachAndConfigure(source, volume);
            }).exceptionally(exception -> {
                playback.sourceUnavailable("video_audio_device_failed");
                clearActive(playback);
                if (generation == GENERATION.get()) {
                    VelneZaMod.LOGGER.warn("[PhoneVideo] Cannot allocate dynamic Ogg source", exception);
                }
                return null;
            });
        } catch (Throwable throwable) {
            // Immediate channel/device failures are reported instead of thrown.
            playback.sourceUnavailable("video_audio_device_failed");
            clearActive(playback);
            VelneZaMod.LOGGER.warn("[PhoneVideo] Cannot start dynamic Ogg", throwable);
        }
    }

    private static void detachActiveAndStop() {
        Playback playback;
        synchronized (ACTIVE_LOCK) {
            playback = active;
            active = null;
        }
        if (playback != null) {
            playback.requestStop();
        }
    }

    /**
     * Compares by identity, so a failing older playback cannot clear a newer one.
     */
    private static void clearActive(Playback playback) {
        synchronized (ACTIVE_LOCK) {
            if (active == playback) {
                active = null;
            }
        }
    }

    /**
     * State of one playback: its stream, its error callback, the source once delivered, and the
     * ownership object consulted before any close.
     */
    private static final class Playback {
        private final long generation;
        private final class_4234 stream;
        private final Consumer<String> error;
        private final DynamicAudioOwnership ownership = new DynamicAudioOwnership();
        /**
         * Null until the channel delivers a source; written and read inside synchronized methods.
         */
        private class_4235.class_4236 source;

        private Playback(long generation, class_4234 stream, Consumer<String> error) {
            this.generation = generation;
            this.stream = stream;
            this.error = error;
        }

        private synchronized void attachAndConfigure(class_4235.class_4236 allocated, float volume) {
            source = allocated;
            if (!ownership.queueConfiguration()) {
                // A stop won while the channel allocated the source; stop it and close the stream here.
                requestSourceStop(allocated);
                closeOwnedStreamIfNeeded();
                return;
            }
            allocated.method_19735(openAl -> configure(openAl, volume));
        }

        /**
         * Runs inside the source callback. handOffToSource is called just before the stream is
         * attached, and configurationFailed in the catch lets closeOwnedStreamIfNeeded decide
         * whether the player still closes it.
         */
        private void configure(class_4224 openAl, float volume) {
            try {
                openAl.method_19649(true);
                openAl.method_19657();
                openAl.method_19645(false);
                openAl.method_19639(1.0F);
                openAl.method_19647(volume);
                ownership.handOffToSource();
                openAl.method_19643(stream);
                openAl.method_19650();
            } catch (Throwable throwable) {
                // OpenAL/native faults must collapse to owned cleanup, never escape this lambda.
                try {
                    openAl.method_19655();
                } catch (Throwable ignored) {
                    // Cooperative close below owns the remaining stream even if stop also fails.
                }
                ownership.configurationFailed();
                closeOwnedStreamIfNeeded();
                if (generation == GENERATION.get()) {
                    VelneZaMod.LOGGER.warn("[PhoneVideo] Cannot configure dynamic Ogg source", throwable);
                    fail(error, "video_audio_device_failed");
                }
                // Frees the slot so a later play or stop does not try to stop this failed source
                // again.
                clearActive(this);
            }
        }

        private synchronized void requestStop() {
            // When ownership reports this is not the first request, nothing further is done.
            boolean firstRequest = ownership.requestStop();
            if (!firstRequest) {
                return;
            }
            class_4235.class_4236 allocated = source;
            if (allocated != null) {
                requestSourceStop(allocated);
            }
            // If the source callback is still pending, whichever side is active closes the stream.
            closeOwnedStreamIfNeeded();
        }

        /**
         * Used when no source could be obtained; the code is reported only if this playback is
         * still current.
         */
        private synchronized void sourceUnavailable(String code) {
            ownership.sourceUnavailable();
            closeOwnedStreamIfNeeded();
            if (generation == GENERATION.get()) {
                fail(error, code);
            }
        }

        /**
         * The stream is closed only when claimVelneZaClose grants it; otherwise it is left to its
         * other holder.
         */
        private void closeOwnedStreamIfNeeded() {
            if (ownership.claimVelneZaClose()) {
                close(stream);
            }
        }
    }

    /**
     * A null source does nothing, and a rejected stop request is only logged at debug level.
     */
    private static void requestSourceStop(class_4235.class_4236 source) {
        if (source == null) {
            return;
        }
        try {
            // The stop runs on the channel's side; nothing waits for it.
            source.method_19735(class_4224::method_19655);
        } catch (Throwable throwable) {
            VelneZaDiagnostics.debug("[PhoneVideo] Dynamic source stop request was rejected: {}", throwable.toString());
        }
    }

    private static void close(class_4234 stream) {
        if (stream != null) {
            try {
                stream.close();
            } catch (Exception ignored) {
                // Shutdown is intentionally best-effort.
            }
        }
    }

    /**
     * With a null callback, failures go unreported.
     */
    private static void fail(Consumer<String> error, String code) {
        if (error != null) {
            class_310 client = class_310.method_1551();
            // Callbacks run on the client thread when a client is available.
            if (client != null) {
                client.execute(() -> error.accept(code));
            } else {
                error.accept(code);
            }
        }
    }
}
