/*
 * Records up to seven seconds of frames and audio into one file. capture queues each frame onto a
 * single future chain that encodes on HttpExecutor one at a time, writing length-prefixed,
 * timestamped image records after a fixed header. Audio from mixMono and mixPcm is summed into a
 * shared stereo buffer, placed by capture time. finish waits for the chain, appends the limited
 * 16-bit audio trailer and delivers the file, or deletes it on failure; abort waits the same way
 * and deletes it.
 */
package net.velneza.client.phone.gui;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BiConsumer;

import net.velneza.util.HttpExecutor;
import net.minecraft.class_1011;

/** Encodes a short Minecraft capture into a compact local video container. */
final class PhoneVideoRecorder {
    static final int FPS = 15;
    static final long MAX_DURATION_MS = 7_000;
    static final long MAX_DURATION_NANOS = MAX_DURATION_MS * 1_000_000L;
    /**
     * The ceiling of 7000 ms times 15 fps over 1000, which is 105 frames.
     */
    static final int MAX_FRAMES = (int) ((MAX_DURATION_MS * FPS + 999) / 1000);
    static final long FRAME_INTERVAL_NANOS = 1_000_000_000L / FPS;
    static final int AUDIO_SAMPLE_RATE = 48_000;
    static final int AUDIO_CHANNELS = 2;
    /**
     * 336,000 stereo frames; audioMix holds two ints per frame, left then right.
     */
    private static final int MAX_AUDIO_FRAMES = (int) (AUDIO_SAMPLE_RATE * (MAX_DURATION_MS / 1000.0));
    private static final int MAX_FRAME_BYTES = 2_500_000;
    private static final long MAX_CONTAINER_BYTES = 60L * 1024L * 1024L;
    private static final byte[] MAGIC = "LWVIDEO4".getBytes(StandardCharsets.US_ASCII);

    private final File output;
    private final int targetWidth;
    private final int targetHeight;
    private final DataOutputStream stream;
    /**
     * Frames queued but not yet encoded; encode decrements it in finally, so a failed frame never
     * blocks later captures.
     */
    private final AtomicInteger pending = new AtomicInteger();
    private final Object audioLock = new Object();
    private final int[] audioMix = new int[MAX_AUDIO_FRAMES * AUDIO_CHANNELS];
    private final long startedAtNanos = System.nanoTime();
    /**
     * Tail of the encode chain, guarded by this so that capture and finish see the same tail.
     */
    private CompletableFuture<Void> chain = CompletableFuture.completedFuture(null);
    private volatile boolean accepting = true;
    private volatile int frames;
    /**
     * Header size: 8 magic bytes plus five 4-byte ints.
     */
    private long encodedBytes = 28;
    private volatile boolean capacityReached;
    /**
     * One past the furthest audio frame mixed, guarded by audioLock; the trailer writes silence
     * beyond it.
     */
    private int highestAudioFrame;
    private volatile long stoppedAtNanos;
    private volatile Throwable failure;

    PhoneVideoRecorder(File output, int width, int height) throws Exception {
        this.output = output;
        this.targetWidth = width;
        this.targetHeight = height;
        Files.createDirectories(output.getParentFile().toPath());
        // Header order: magic, fps, width, height, sample rate, channels.
        this.stream = new DataOutputStream(new BufferedOutputStream(Files.newOutputStream(output.toPath()), 128 * 1024));
        stream.write(MAGIC);
        stream.writeInt(FPS);
        stream.writeInt(width);
        stream.writeInt(height);
        stream.writeInt(AUDIO_SAMPLE_RATE);
        stream.writeInt(AUDIO_CHANNELS);
    }

    int frames() { return frames; }
    boolean capacityReached() { return capacityReached; }
    /**
     * At most two encodes in flight, and never more than MAX_FRAMES written plus queued.
     */
    boolean canCapture() { return accepting && !capacityReached && frames + pending.get() < MAX_FRAMES && pending.get() < 2; }

    /** Takes a centre crop matching the target aspect ratio and scales it to the video frame size. */
    void capture(class_1011 frame, double captureZoom) {
        if (frame == null) return;
        if (!canCapture()) {
            // A rejected frame is closed here and an accepted one is closed by encode, so the
            // caller gives up the image either way.
            frame.close();
            return;
        }
        pending.incrementAndGet();
        double safeZoom = Math.max(1.0, Math.min(4.0, captureZoom));
        long capturedAtMs = Math.max(0, Math.min(MAX_DURATION_MS,
                Math.round((System.nanoTime() - startedAtNanos) / 1_000_000.0)));
        synchronized (this) {
            // Each encode starts after the previous one finishes, so records are written in
            // capture order and frames and encodedBytes have one writer at a time.
            chain = chain.thenRunAsync(() -> encode(frame, safeZoom, capturedAtMs), HttpExecutor.INSTANCE)
                    .exceptionally(error -> { failure = error; return null; });
        }
    }

    private void encode(class_1011 source, double captureZoom, long capturedAtMs) {
        try (source) {
            double ratio = targetWidth / (double) targetHeight;
            int sw = source.method_4307(), sh = source.method_4323();
            // Largest centred crop with the target ratio, shrunk by the zoom. A 1920x1080 source
            // for a 360x640 target gives ch 3413, which is over 1080, so the crop is 608x1080.
            // Zoom 2 then makes it 304x540, taken from (808, 270).
            int cw = sw, ch = Math.max(1, (int) Math.round(cw / ratio));
            if (ch > sh) { ch = sh; cw = Math.max(1, (int) Math.round(ch * ratio)); }
            cw = Math.max(1, (int) Math.round(cw / captureZoom));
            ch = Math.max(1, (int) Math.round(ch / captureZoom));
            try (class_1011 resized = new class_1011(targetWidth, targetHeight, false)) {
                source.method_4300(Math.max(0, (sw - cw) / 2), Math.max(0, (sh - ch) / 2), cw, ch, resized);
                byte[] png = resized.method_24036();
                // An empty or oversized frame is recorded as a failure, which later makes finish
                // delete the file.
                if (png.length <= 0 || png.length > MAX_FRAME_BYTES) throw new IllegalStateException("video_frame_too_large");
                // Once the 60 MiB cap would be passed, the frame is dropped and capacityReached
                // stops further captures.
                if (encodedBytes + 12L + png.length > MAX_CONTAINER_BYTES) {
                    capacityReached = true;
                    return;
                }
                synchronized (stream) {
                    // Record layout: a 4-byte length, an 8-byte millisecond timestamp, then the
                    // encoded bytes, hence the 12 extra bytes counted per frame.
                    stream.writeInt(png.length);
                    stream.writeLong(capturedAtMs);
                    stream.write(png);
                }
                frames++;
                encodedBytes += 12L + png.length;
            }
        } catch (Throwable throwable) {
            failure = throwable;
        } finally {
            pending.decrementAndGet();
        }
    }

    /** Mixes a mono block ending at the current video position. */
    void captureAudio(short[] monoSamples) { mixMono(monoSamples, 1.0F, 1.0F, System.nanoTime()); }

    void mixMono(short[] monoSamples, float leftGain, float rightGain, long capturedAtNanos) {
        if (!accepting || monoSamples == null || monoSamples.length == 0) return;
        long elapsedNanos = Math.max(0L, capturedAtNanos - startedAtNanos);
        // The block is placed so it ends at the capture time: at 250 ms the end is frame 12,000,
        // so 4,800 samples start at 7,200.
        int end = (int) Math.min(MAX_AUDIO_FRAMES,
                Math.round(elapsedNanos * (AUDIO_SAMPLE_RATE / 1_000_000_000.0)));
        int start = end - monoSamples.length;
        int sourceOffset = 0;
        // Samples that would fall before the recording started are skipped: at 50 ms, 4,800
        // samples give start -2,400, so the first 2,400 are dropped.
        if (start < 0) { sourceOffset = -start; start = 0; }
        int length = Math.min(monoSamples.length - sourceOffset, MAX_AUDIO_FRAMES - start);
        if (length <= 0) return;
        // Gains are clamped to 0..2; overlapping sources add up as ints and are only limited when
        // the trailer is written.
        float lg = Math.max(0.0F, Math.min(2.0F, leftGain));
        float rg = Math.max(0.0F, Math.min(2.0F, rightGain));
        synchronized (audioLock) {
            // Re-checked under the lock, so a block arriving after finish or abort has cleared
            // accepting is dropped.
            if (!accepting) return;
            for (int i = 0; i < length; i++) {
                int sample = monoSamples[sourceOffset + i];
                int frame = (start + i) * AUDIO_CHANNELS;
                audioMix[frame] += Math.round(sample * lg);
                audioMix[frame + 1] += Math.round(sample * rg);
            }
            highestAudioFrame = Math.max(highestAudioFrame, start + length);
        }
    }

    /** Resamples a mono or stereo PCM block and mixes it into the stereo audio track. */
    void mixPcm(short[] source, int sourceRate, int sourceChannels, float pitch,
                float leftGain, float rightGain, long capturedAtNanos) {
        if (!accepting || source == null || source.length == 0 || sourceRate <= 0
                || sourceChannels < 1 || sourceChannels > AUDIO_CHANNELS) return;
        int sourceFrames = source.length / sourceChannels;
        if (sourceFrames <= 0) return;
        // Source frames advanced per output frame. At 44,100 Hz and pitch 1 this is 0.91875, so a
        // 4,410-frame block becomes ceil(4410 / 0.91875) = 4,800 frames; pitch is clamped to
        // 1/16..16.
        double step = Math.max(1.0 / 16.0, Math.min(16.0, pitch)) * sourceRate / (double) AUDIO_SAMPLE_RATE;
        // Unlike mixMono, this block starts at the capture time rather than ending there.
        int start = (int) Math.max(0, Math.min(MAX_AUDIO_FRAMES,
                Math.round(Math.max(0L, capturedAtNanos - startedAtNanos)
                        * (AUDIO_SAMPLE_RATE / 1_000_000_000.0))));
        int outputFrames = Math.min(MAX_AUDIO_FRAMES - start, (int) Math.ceil(sourceFrames / step));
        if (outputFrames <= 0) return;
        float lg = Math.max(0.0F, Math.min(2.0F, leftGain));
        float rg = Math.max(0.0F, Math.min(2.0F, rightGain));
        synchronized (audioLock) {
            if (!accepting) return;
            for (int out = 0; out < outputFrames; out++) {
                // Takes the nearest earlier source frame with no interpolation; mono input is
                // copied to both channels.
                int in = Math.min(sourceFrames - 1, (int) (out * step));
                int left = source[in * sourceChannels];
                int right = sourceChannels == 2 ? source[in * sourceChannels + 1] : left;
                int frame = (start + out) * AUDIO_CHANNELS;
                audioMix[frame] += Math.round(left * lg);
                audioMix[frame + 1] += Math.round(right * rg);
            }
            highestAudioFrame = Math.max(highestAudioFrame, start + outputFrames);
        }
    }

    private void writeAudioTrailer() throws Exception {
        long ended = stoppedAtNanos > 0 ? stoppedAtNanos : System.nanoTime();
        // The track length follows the stop time, not the mixed audio: stopping at 3.5 s gives
        // 168,000 frames, capped at seven seconds and never below one.
        int durationFrames = Math.min(MAX_AUDIO_FRAMES, Math.max(1, (int) Math.round(
                Math.max(0L, ended - startedAtNanos) * (AUDIO_SAMPLE_RATE / 1_000_000_000.0))));
        int frameCount;
        byte[] pcm;
        synchronized (audioLock) {
            // The trailer always holds at least one frame, even when nothing was mixed.
            frameCount = Math.max(1, durationFrames);
            pcm = new byte[frameCount * AUDIO_CHANNELS * 2];
            int peak = 1;
            for (int i = 0; i < frameCount * AUDIO_CHANNELS; i++) peak = Math.max(peak, Math.abs(audioMix[i]));
            // One gain for the whole track: a peak of 65,534 halves every sample, which avoids
            // clipping without changing the balance.
            double limiter = peak > Short.MAX_VALUE ? Short.MAX_VALUE / (double) peak : 1.0;
            for (int frame = 0; frame < frameCount; frame++) {
                for (int channel = 0; channel < AUDIO_CHANNELS; channel++) {
                    // Frames past the furthest mixed frame are written as silence.
                    int mixed = frame < highestAudioFrame ? audioMix[frame * AUDIO_CHANNELS + channel] : 0;
                    mixed = (int) Math.round(mixed * limiter);
                    short sample = (short) Math.max(Short.MIN_VALUE, Math.min(Short.MAX_VALUE, mixed));
                    int at = (frame * AUDIO_CHANNELS + channel) * 2;
                    // Little-endian 16-bit samples, interleaved left then right.
                    pcm[at] = (byte) (sample & 0xFF);
                    pcm[at + 1] = (byte) ((sample >>> 8) & 0xFF);
                }
            }
        }
        synchronized (stream) {
            stream.writeInt(0); // trailer marker: no video frame
            stream.writeInt(frameCount);
            stream.write(pcm);
        }
    }

    /** Waits for pending frames, writes the audio trailer and hands the file or the failure to the callback. */
    void finish(BiConsumer<File, Throwable> callback) {
        // The stop time is set before accepting is cleared, so the trailer length matches the
        // moment of stopping.
        stoppedAtNanos = System.nanoTime();
        accepting = false;
        CompletableFuture<Void> completion;
        // Read under the same lock capture uses, so every frame queued before this point is
        // awaited.
        synchronized (this) { completion = chain; }
        completion.whenCompleteAsync((ignored, error) -> {
            Throwable problem = failure != null ? failure : error;
            // The trailer is written only when nothing failed, while the stream is closed in every
            // case.
            try { if (problem == null) writeAudioTrailer(); } catch (Throwable trailer) { if (problem == null) problem = trailer; }
            try { synchronized (stream) { stream.flush(); stream.close(); } } catch (Throwable close) { if (problem == null) problem = close; }
            // Fewer than two written frames counts as a failure.
            if (frames < 2 && problem == null) problem = new IllegalStateException("video_too_short");
            if (problem != null) try { Files.deleteIfExists(output.toPath()); } catch (Exception ignore) {}
            // The callback runs on HttpExecutor and gets either the file with a null error, or
            // null and the error once the file has been deleted.
            callback.accept(problem == null ? output : null, problem);
        }, HttpExecutor.INSTANCE);
    }

    /** Stops without leaving a partial file. */
    void abort() {
        stoppedAtNanos = System.nanoTime();
        accepting = false;
        CompletableFuture<Void> completion;
        synchronized (this) { completion = chain; }
        completion.whenCompleteAsync((ignored, error) -> {
            // Waits for queued encodes before closing, then deletes the file whatever the outcome.
            try { synchronized (stream) { stream.close(); } } catch (Exception ignore) {}
            try { Files.deleteIfExists(output.toPath()); } catch (Exception ignore) {}
        }, HttpExecutor.INSTANCE);
    }
}
