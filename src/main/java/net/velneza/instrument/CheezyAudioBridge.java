/*
 * Routes note and drum events to InstrumentSoundEngine and the client sound manager. Bass notes
 * are resolved to samples through InstrumentSampleLibrary.resolveBass and played with
 * noteOnSample; other instrument names go through InstrumentType.fromWire and noteOn. Notes are
 * either player-relative, offset beside client.field_1724 by pan, or speaker notes placed at a
 * given source with a distance normalized against range. ACTIVE_VOICES records each started voice
 * key so noteOff, stopVoice, stopSource and stopAll can find it again; engine ids always carry a
 * "cheezy:" prefix that the set's keys lack, while drums are fire-and-forget and never enter the
 * set.
 */
package net.velneza.instrument;

import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.class_1109;
import net.minecraft.class_1113;
import net.minecraft.class_243;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_3414;
import net.minecraft.class_3417;
import net.minecraft.class_3419;
import net.minecraft.class_5819;

public final class CheezyAudioBridge {
    /**
     * Keys are bare voice names for player-relative notes and "speaker:<sourceId>:<voice>" for
     * positioned ones; a concurrent key set allows adds, removals and snapshot copies without
     * external locking.
     */
    private static final Set<String> ACTIVE_VOICES = ConcurrentHashMap.newKeySet();

    private CheezyAudioBridge() {
    }

    /**
     * Returns silently if field_1724 is null, the bass sample cannot be resolved, or fromWire does
     * not know the instrument name; the voice joins ACTIVE_VOICES only after those checks pass, so
     * a failed start leaves nothing behind to stop.
     */
    public static void noteOn(String voice, String instrumentName, String preset, int note, int velocity, float gain,
                              float pan, float sustain, float reverb) {
        class_310 client = class_310.method_1551();
        // Bass is matched case-insensitively and skips InstrumentType, playing a library sample
        // with its own root and audible note; its sustain, reverb and gain reach the engine as
        // given, while the branch below clamps them.
        if ("BASS".equalsIgnoreCase(instrumentName)) {
            if (client.field_1724 == null) {
                return;
            }
            InstrumentSampleLibrary.Playback sample = InstrumentSampleLibrary.resolveBass(preset, note);
            if (sample == null) {
                return;
            }
            ACTIVE_VOICES.add(voice);
            // The start point is field_1724's position raised by 0.55 times method_17682.
            class_243 source = client.field_1724.method_19538().method_1031(0.0, client.field_1724.method_17682() * 0.55, 0.0);
            class_243 lookVector = client.field_1724.method_5828(1.0F);
            // Side vector built from the look vector, with its middle component zeroed.
            class_243 right = new class_243(-lookVector.field_1350, 0.0, lookVector.field_1352);
            // The offset is skipped when that vector is almost zero, so method_1029 never gets a
            // degenerate vector; pan is clamped to [-1, 1] and scaled by 1.2, so pan 0.5 shifts
            // 0.6 along it and pan 3 is capped at 1.2.
            if (right.method_1027() > 0.0001) {
                source = source.method_1019(right.method_1029().method_1021(Math.max(-1.0F, Math.min(1.0F, pan)) * 1.2));
            }
            // Passes distance 0.0, whereas noteOnAt passes a normalized distance.
            InstrumentSoundEngine.noteOnSample(
                "cheezy:" + voice,
                sample.soundEvent(),
                sample.rootNote(),
                sample.audibleNote(),
                velocity,
                source,
                0.0,
                sustain,
                reverb,
                gain
            );
            return;
        }
        InstrumentType instrument = InstrumentType.fromWire(instrumentName);
        if (client.field_1724 == null || instrument == null) {
            return;
        }
        ACTIVE_VOICES.add(voice);
        class_243 source = client.field_1724.method_19538().method_1031(0.0, client.field_1724.method_17682() * 0.55, 0.0);
        class_243 lookVector = client.field_1724.method_5828(1.0F);
        class_243 right = new class_243(-lookVector.field_1350, 0.0, lookVector.field_1352);
        if (right.method_1027() > 0.0001) {
            source = source.method_1019(right.method_1029().method_1021(Math.max(-1.0F, Math.min(1.0F, pan)) * 1.2));
        }
        // The preset goes through InstrumentPreferences.normalizePreset, and sustain, reverb and
        // gain are clamped to [0, 1].
        InstrumentSoundEngine.noteOn(
            "cheezy:" + voice,
            instrument,
            InstrumentPreferences.normalizePreset(preset),
            note,
            velocity,
            source,
            0.0,
            Math.max(0.0F, Math.min(1.0F, sustain)),
            Math.max(0.0F, Math.min(1.0F, reverb)),
            Math.max(0.0F, Math.min(1.0F, gain))
        );
    }

    /**
     * Plays at the given position without reading field_1724, and scopes the voice by sourceId so
     * two sources can reuse the same voice name without their keys clashing.
     */
    public static void noteOnAt(String sourceId, String voice, String instrumentName, String preset, int note, int velocity,
                                float gain, float sustain, float reverb, class_243 source, double distance, double range) {
        if ("BASS".equalsIgnoreCase(instrumentName)) {
            InstrumentSampleLibrary.Playback sample = InstrumentSampleLibrary.resolveBass(preset, note);
            if (sample == null || source == null) {
                return;
            }
            String scopedVoice = "speaker:" + sourceId + ":" + voice;
            ACTIVE_VOICES.add(scopedVoice);
            // Distance is rescaled to a 25-unit scale relative to range, with range floored at 1:
            // distance 8 in range 32 gives 6.25, and range 0.5 counts as 1, so distance 2 gives
            // 50.
            double normalizedDistance = (distance * 25.0) / Math.max(1.0, range);
            InstrumentSoundEngine.noteOnSample(
                "cheezy:" + scopedVoice,
                sample.soundEvent(),
                sample.rootNote(),
                sample.audibleNote(),
                velocity,
                source,
                normalizedDistance,
                sustain,
                reverb,
                gain
            );
            return;
        }
        InstrumentType instrument = InstrumentType.fromWire(instrumentName);
        if (instrument == null || source == null) {
            return;
        }
        String scopedVoice = "speaker:" + sourceId + ":" + voice;
        ACTIVE_VOICES.add(scopedVoice);
        double normalizedDistance = (distance * 25.0) / Math.max(1.0, range);
        InstrumentSoundEngine.noteOn(
            "cheezy:" + scopedVoice,
            instrument,
            InstrumentPreferences.normalizePreset(preset),
            note,
            velocity,
            source,
            normalizedDistance,
            Math.max(0.0F, Math.min(1.0F, sustain)),
            Math.max(0.0F, Math.min(1.0F, reverb)),
            Math.max(0.0F, Math.min(1.0F, gain))
        );
    }

    /**
     * The sourceId and voice must match the ones given to noteOnAt so the same key is rebuilt; the
     * key is removed whatever note is passed.
     */
    public static void noteOffAt(String sourceId, String voice, int note) {
        String scopedVoice = "speaker:" + sourceId + ":" + voice;
        InstrumentSoundEngine.noteOff("cheezy:" + scopedVoice, note);
        ACTIVE_VOICES.remove(scopedVoice);
    }

    public static void noteOff(String voice, int note) {
        InstrumentSoundEngine.noteOff("cheezy:" + voice, note);
        ACTIVE_VOICES.remove(voice);
    }

    public static void stopVoice(String voice) {
        InstrumentSoundEngine.stopVoice("cheezy:" + voice);
        ACTIVE_VOICES.remove(voice);
    }

    /**
     * Falls back to the "classic" preset.
     */
    public static void drum(String drum, int velocity, float gain) {
        drum("classic", drum, velocity, gain);
    }

    /**
     * Returns when method_1483 is null. A sample from resolveDrum takes priority and plays at
     * pitch 1.0; otherwise drumSound and drumPitch pick a built-in sound by name.
     */
    public static void drum(String preset, String drum, int velocity, float gain) {
        class_310 client = class_310.method_1551();
        if (client.method_1483() == null) {
            return;
        }
        class_3414 custom = InstrumentSampleLibrary.resolveDrum(preset, drum);
        class_2960 sound = custom == null ? drumSound(drum).method_14833() : custom.method_14833();
        // Volume scales with velocity over 127 and stays in [0.02, 1]: gain 1 at velocity 64 gives
        // about 0.504, and velocity 0 still gives 0.02.
        float volume = Math.max(0.02F, Math.min(1.0F, gain * velocity / 127.0F));
        float pitch = custom == null ? drumPitch(drum) : 1.0F;
        // Passes zeroed coordinates and a true final flag, unlike drumAt, which passes the source
        // coordinates and false.
        client.method_1483().method_4873(new class_1109(
            sound,
            class_3419.field_15248,
            volume,
            pitch,
            class_5819.method_43047(),
            false,
            0,
            class_1113.class_1114.field_5478,
            0.0,
            0.0,
            0.0,
            true
        ));
    }

    public static void drumAt(String sourceId, String drum, int velocity, float gain, class_243 source, double distance, double range) {
        drumAt(sourceId, "classic", drum, velocity, gain, source, distance, range);
    }

    public static void drumAt(String sourceId, String preset, String drum, int velocity, float gain, class_243 source,
                              double distance, double range) {
        class_310 client = class_310.method_1551();
        // A drum beyond range is dropped entirely instead of being played quietly.
        if (client.method_1483() == null || source == null || distance > range) {
            return;
        }
        class_3414 custom = InstrumentSampleLibrary.resolveDrum(preset, drum);
        class_2960 sound = custom == null ? drumSound(drum).method_14833() : custom.method_14833();
        // Attenuation falls linearly with distance but never below 0.05: distance 24 in range 32
        // gives 0.25, so gain 1 at velocity 127 yields volume 0.25, and the result is kept in
        // [0.01, 1].
        float attenuation = (float) Math.max(0.05, 1.0 - (distance / Math.max(1.0, range)));
        float volume = Math.max(0.01F, Math.min(1.0F, gain * velocity / 127.0F * attenuation));
        float pitch = custom == null ? drumPitch(drum) : 1.0F;
        client.method_1483().method_4873(new class_1109(
            sound,
            class_3419.field_15248,
            volume,
            pitch,
            class_5819.method_43047(),
            false,
            0,
            class_1113.class_1114.field_5476,
            source.field_1352,
            source.field_1351,
            source.field_1350,
            false
        ));
    }

    /**
     * Several drums share one sound and are told apart only by drumPitch; unknown or null names
     * get the default sound.
     */
    private static class_3414 drumSound(String drum) {
        return switch (normalizedDrum(drum)) {
            case "KICK" -> class_3417.field_15047.comp_349();
            case "SNARE" -> class_3417.field_14708.comp_349();
            case "CLAP", "RIMSHOT", "HIHAT_CLOSED", "HIHAT_OPEN" -> class_3417.field_15204.comp_349();
            case "TOM_LOW", "TOM_MID", "TOM_HIGH" -> class_3417.field_18311.comp_349();
            case "CRASH", "RIDE" -> class_3417.field_14793.comp_349();
            default -> class_3417.field_14776.comp_349();
        };
    }

    private static float drumPitch(String drum) {
        return switch (normalizedDrum(drum)) {
            case "HIHAT_OPEN" -> 0.8F;
            case "TOM_LOW" -> 0.65F;
            case "TOM_HIGH" -> 1.35F;
            case "CRASH" -> 0.9F;
            case "RIDE" -> 1.15F;
            default -> 1.0F;
        };
    }

    /**
     * Null becomes empty, and Locale.ROOT keeps upper-casing independent of the user's locale, so
     * " hihat_open " matches HIHAT_OPEN.
     */
    private static String normalizedDrum(String drum) {
        return drum == null ? "" : drum.trim().toUpperCase(Locale.ROOT);
    }

    /**
     * Loops over a snapshot so removing from ACTIVE_VOICES mid-loop is allowed; the trailing colon
     * keeps source "a" from matching keys of source "ab".
     */
    public static void stopSource(String sourceId) {
        String prefix = "speaker:" + sourceId + ":";
        for (String voice : List.copyOf(ACTIVE_VOICES)) {
            if (!voice.startsWith(prefix)) {
                continue;
            }
            InstrumentSoundEngine.stopVoice("cheezy:" + voice);
            ACTIVE_VOICES.remove(voice);
        }
    }

    /**
     * Stops each voice from a snapshot, then empties the set in one step.
     */
    public static void stopAll() {
        for (String voice : List.copyOf(ACTIVE_VOICES)) {
            InstrumentSoundEngine.stopVoice("cheezy:" + voice);
        }
        ACTIVE_VOICES.clear();
    }
}
