/*
 * Receives sound instances through method_4884 after start registers it with method_4878, and
 * mixes each one into a PhoneVideoRecorder. It computes volume, distance fade and left/right pan
 * per sound. Each sound file is decoded to 16-bit PCM once on HttpExecutor and cached as a future
 * keyed by location. Later plays of that file reuse the cached decode. close unregisters the
 * listener and stops any decodes still in flight from being mixed.
 */
package net.velneza.client.phone.gui;

import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.sound.sampled.AudioFormat;

import net.velneza.util.HttpExecutor;
import net.minecraft.class_1111;
import net.minecraft.class_1113;
import net.minecraft.class_1145;
import net.minecraft.class_1146;
import net.minecraft.class_243;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_3419;
import net.minecraft.class_4228;

final class PhoneCameraAudioCapture implements class_1145, AutoCloseable {
    /**
     * Once 64 locations are cached, sounds from new locations are skipped while cached ones still
     * play.
     */
    private static final int MAX_CACHED_CLIPS = 64;
    /**
     * Decoding reads at most this many bytes, so longer sounds are cut short.
     */
    private static final int MAX_DECODED_BYTES = 1536000;

    private final PhoneVideoRecorder recorder;
    private final class_310 client;
    private final Map<class_2960, CompletableFuture<PcmClip>> clips = new ConcurrentHashMap<>();
    private final AtomicBoolean closed = new AtomicBoolean();

    private PhoneCameraAudioCapture(PhoneVideoRecorder recorder, class_310 client) {
        this.recorder = recorder;
        this.client = client;
    }

    static PhoneCameraAudioCapture start(PhoneVideoRecorder recorder) {
        class_310 client = class_310.method_1551();
        // Returns null when there is no recorder, client or method_1483 result, so callers must
        // check.
        if (recorder == null || client == null || client.method_1483() == null) return null;
        PhoneCameraAudioCapture capture = new PhoneCameraAudioCapture(recorder, client);
        client.method_1483().method_4878(capture);
        return capture;
    }

    @Override
    public void method_4884(class_1113 instance, class_1146 soundSet, float range) {
        if (closed.get() || instance == null || instance.method_4776() == null
                || instance.method_4775() == null) return;
        String event = instance.method_4775().toString();
        // Skip the phone's own UI and social video sounds.
        if (event.startsWith("velneza:phone.") || event.startsWith("velneza:x_social_")
                || event.startsWith("velneza:social_video")) return;

        class_1111 selected = instance.method_4776();
        class_2960 location = selected.method_4766();
        // Skips when the location is null, or when the cache is full and this location is not in
        // it.
        if (location == null || clips.size() >= MAX_CACHED_CLIPS && !clips.containsKey(location)) return;

        float master = client.field_1690.method_1630(class_3419.field_15250);
        float category = client.field_1690.method_1630(instance.method_4774());
        // Instance volume times master and category levels, clamped to 0..2.
        float gain = Math.max(0f, Math.min(2f, instance.method_4781() * master * category));
        float left = gain;
        float right = gain;

        // Only for sounds where method_4787 is false and method_4777 returns field_5476 do camera
        // distance and x offset shape the gains.
        if (!instance.method_4787() && instance.method_4777() == class_1113.class_1114.field_5476) {
            class_243 listener = client.field_1773.method_19418().method_19326();
            double dx = instance.method_4784() - listener.field_1352;
            double dy = instance.method_4779() - listener.field_1351;
            double dz = instance.method_4778() - listener.field_1350;
            double max = Math.max(1.0, range);
            double distance = Math.sqrt(dx * dx + dy * dy + dz * dz);
            // Linear fade to zero at range (at least 1); range 16, distance 8, dx 8 gives
            // attenuation 0.5 and pan 0.5, so left ×0.3375 and right ×0.5.
            float attenuation = (float) Math.max(0.0, 1.0 - (distance / max));
            float pan = (float) Math.max(-1.0, Math.min(1.0, dx / max));
            left *= attenuation * (pan > 0 ? 1f - pan * 0.65f : 1f);
            right *= attenuation * (pan < 0 ? 1f + pan * 0.65f : 1f);
        }
        // Effectively silent sounds are not mixed or decoded.
        if (left <= 0.001f && right <= 0.001f) return;

        float leftGain = left;
        float rightGain = right;
        float pitch = Math.max(0.0625f, Math.min(16f, instance.method_4782()));
        // Taken before the asynchronous decode and passed to mixPcm, so the value reflects when
        // the sound started, not when decoding finished.
        long soundAt = System.nanoTime();
        // A failed decode caches a null clip, so that location is never retried or mixed.
        clips.computeIfAbsent(location, this::decode).thenAccept(clip -> {
            if (!closed.get() && clip != null) {
                recorder.mixPcm(clip.samples(), clip.sampleRate(), clip.channels(),
                        pitch, leftGain, rightGain, soundAt);
            }
        });
    }

    private CompletableFuture<PcmClip> decode(class_2960 location) {
        return CompletableFuture.supplyAsync(() -> {
            if (closed.get()) return null;
            try (InputStream input = client.method_1478().open(location);
                 class_4228 stream = new class_4228(input)) {
                AudioFormat format = stream.method_19719();
                ByteBuffer bytes = stream.method_19720(MAX_DECODED_BYTES).order(ByteOrder.LITTLE_ENDIAN);
                // Channels are clamped to 1..2 and the buffer read as little-endian 16-bit
                // samples, two bytes each.
                int channels = Math.max(1, Math.min(2, format.getChannels()));
                int samples = bytes.remaining() / 2;
                short[] pcm = new short[samples];
                for (int i = 0; i < samples; i++) pcm[i] = bytes.getShort();
                return new PcmClip(pcm, Math.round(format.getSampleRate()), channels);
            } catch (Exception ignored) {
                return null;
            }
        }, HttpExecutor.INSTANCE);
    }

    @Override
    public void close() {
        // Only the first call unregisters; repeated close calls return early.
        if (!closed.compareAndSet(false, true)) return;
        if (client != null && client.method_1483() != null) client.method_1483().method_4866(this);
        // Futures already running still complete, but the closed check stops them from mixing.
        clips.clear();
    }

    private record PcmClip(short[] samples, int sampleRate, int channels) {}
}
