/*
 * Holds a whole project as mutable public fields and converts it to and from JSON. The project
 * covers timing, tracks with notes, drum steps and effect chains, clips that place tracks on the
 * timeline, and a master bus. toJson writes every field under snake_case keys that fromJson reads
 * back. fromJson clamps each value into a fixed range, caps list sizes with the MAX_ constants,
 * and falls back to defaults for missing or mistyped values. Tick math comes from ppq and the time
 * signature through barTicks and lengthTicks, so fromJson reads timing before anything measured in
 * ticks. playbackSnapshot builds a copy with its own lists under the same caps, and
 * ensureDefaultClips gives each clip-less track one clip spanning the project.
 */
package net.velneza.cheezy;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

/** Versioned JSON project model for complete DAW state persistence. */
public final class CheezyProject {
    /**
     * Written into every saved file. A file whose schema is lower, or missing and therefore read
     * as 1, gets default clips added by fromJson.
     */
    public static final int SCHEMA = 2;
    public static final int MAX_TRACKS = 32;
    /**
     * The per-track note and step caps are enforced while parsing. MAX_PROJECT_EVENTS counts notes
     * and steps together across all tracks, both in fromJson and in playbackSnapshot.
     */
    public static final int MAX_NOTES_PER_TRACK = 8192;
    public static final int MAX_STEPS_PER_TRACK = 8192;
    public static final int MAX_EFFECTS_PER_CHAIN = 16;
    public static final int MAX_CLIPS = 128;
    public static final int MAX_BARS = 512;
    public static final int MAX_PPQ = 3840;
    public static final int MAX_PROJECT_EVENTS = 50_000;

    public enum Type { MIDI, DRUM, AUTOMATION }
    public enum PlaybackMode { SEQUENCER, ARRANGER }

    /**
     * Each new Track gets a random UUID id, which fromJson replaces with the stored id when one is
     * present. notes, steps and effects are final lists that are filled in place rather than
     * reassigned.
     */
    public static final class Track {
        public String id = UUID.randomUUID().toString();
        public String name = "Track";
        public Type type = Type.MIDI;
        public String instrument = "PIANO";
        public String preset = "studio";
        public float gain = .8f;
        public float pan = 0f;
        public boolean muted = false;
        public boolean solo = false;
        public int patternBars = 1;
        public int stepsPerBar = 16;
        public final List<Note> notes = new ArrayList<>();
        public final List<Step> steps = new ArrayList<>();
        public final List<Effect> effects = new ArrayList<>();
    }

    /**
     * These records have only int and String components, so instances are immutable and
     * playbackSnapshot can share them between the source and the copy.
     */
    public record Note(int tick, int duration, int note, int velocity, int channel) {}
    public record Step(int tick, String drum, int velocity) {}

    /**
     * readEffects stores type uppercased. params is a free-form JSON object owned by this
     * instance, and its values are deep-copied whenever an effect is copied, read or written.
     */
    public static final class Effect {
        public String type;
        public boolean enabled = true;
        public final JsonObject params = new JsonObject();
        public Effect(String type) { this.type = type; }
    }

    /**
     * A clip points at a track through trackId, and the default lengthTicks of 1920 is one 4/4 bar
     * at 480 ppq. fromJson keeps a clip only if trackId names a parsed track. It also limits fades
     * to half the clip length and gain to 0..2.
     */
    public static final class Clip {
        public String id = UUID.randomUUID().toString();
        public String trackId = "";
        public String name = "Clip";
        public int startTick = 0;
        public int sourceOffsetTick = 0;
        public int lengthTicks = 1920;
        public boolean loop = true;
        public int fadeInTicks = 0;
        public int fadeOutTicks = 0;
        public float gain = 1f;
    }

    public static final class Master {
        public float gain = .9f;
        public boolean muted = false;
        public final List<Effect> effects = new ArrayList<>();
    }

    public String name = "Untitled";
    public double bpm = 120;
    public int numerator = 4;
    public int denominator = 4;
    public int ppq = 480;
    public int bars = 8;
    public int loopStartTick = 0;
    /**
     * Computed once from the default field values at construction: 8 * 4 * 480 = 15360, which
     * equals lengthTicks() for the default 4/4 project. It does not follow later changes to bars,
     * numerator or ppq.
     */
    public int loopEndTick = bars * numerator * ppq;
    public PlaybackMode playbackMode = PlaybackMode.SEQUENCER;
    public final List<Track> tracks = new ArrayList<>();
    public final List<Clip> clips = new ArrayList<>();
    public final Master master = new Master();

    /**
     * Builds a one-bar drum track and a piano track whose pattern spans all 8 bars, then adds one
     * clip per track. With the defaults each clip is 15360 ticks long, and only the drum clip
     * loops.
     */
    public static CheezyProject empty() {
        CheezyProject project = new CheezyProject();
        Track drums = new Track();
        drums.type = Type.DRUM;
        drums.name = "Drums";
        drums.preset = "velneza_drums_1";
        drums.patternBars = 1;
        project.tracks.add(drums);
        Track piano = new Track();
        piano.name = "Piano";
        piano.type = Type.MIDI;
        piano.instrument = "PIANO";
        piano.patternBars = project.bars;
        project.tracks.add(piano);
        project.ensureDefaultClips();
        return project;
    }

    /** Copies the project, applying the track, clip, event and effect limits. */
    static CheezyProject playbackSnapshot(CheezyProject source) {
        // A null source yields null rather than an empty project.
        if (source == null) return null;
        CheezyProject copy = new CheezyProject();
        copy.name = source.name;
        copy.bpm = source.bpm;
        copy.numerator = source.numerator;
        copy.denominator = source.denominator;
        copy.ppq = source.ppq;
        copy.bars = source.bars;
        copy.loopStartTick = source.loopStartTick;
        copy.loopEndTick = source.loopEndTick;
        copy.playbackMode = source.playbackMode;
        // Notes and steps of all tracks draw from one shared MAX_PROJECT_EVENTS budget, with notes
        // taken first. Example: with 49,990 events already copied and a next track of 30 notes and
        // 40 steps, that track keeps 10 notes and no steps. The loop then stops before any further
        // track, even an empty one.
        int copiedEvents = 0;
        for (Track track : source.tracks) {
            if (copy.tracks.size() >= MAX_TRACKS || copiedEvents >= MAX_PROJECT_EVENTS) break;
            Track next = new Track();
            next.id = track.id;
            next.name = track.name;
            next.type = track.type;
            next.instrument = track.instrument;
            next.preset = track.preset;
            next.gain = track.gain;
            next.pan = track.pan;
            next.muted = track.muted;
            next.solo = track.solo;
            next.patternBars = track.patternBars;
            next.stepsPerBar = track.stepsPerBar;
            int remaining = MAX_PROJECT_EVENTS - copiedEvents;
            int notes = Math.min(remaining, track.notes.size());
            // subList keeps the leading entries, so events past the budget are dropped from the
            // end of each list.
            next.notes.addAll(track.notes.subList(0, notes));
            copiedEvents += notes;
            remaining = MAX_PROJECT_EVENTS - copiedEvents;
            int steps = Math.min(remaining, track.steps.size());
            next.steps.addAll(track.steps.subList(0, steps));
            copiedEvents += steps;
            copyEffects(track.effects, next.effects);
            copy.tracks.add(next);
        }
        // Clips are capped by count only. Their trackId is copied as is, even when the track it
        // names was left out by the track or event limit.
        for (Clip clip : source.clips) {
            if (copy.clips.size() >= MAX_CLIPS) break;
            Clip next = new Clip();
            next.id = clip.id;
            next.trackId = clip.trackId;
            next.name = clip.name;
            next.startTick = clip.startTick;
            next.sourceOffsetTick = clip.sourceOffsetTick;
            next.lengthTicks = clip.lengthTicks;
            next.loop = clip.loop;
            next.fadeInTicks = clip.fadeInTicks;
            next.fadeOutTicks = clip.fadeOutTicks;
            next.gain = clip.gain;
            copy.clips.add(next);
        }
        copy.master.gain = source.master.gain;
        copy.master.muted = source.master.muted;
        copyEffects(source.master.effects, copy.master.effects);
        return copy;
    }

    /**
     * Appends effects until target holds MAX_EFFECTS_PER_CHAIN, counting what it already contains.
     * Each params value is deep-copied, so later edits to the source do not reach the copy.
     */
    private static void copyEffects(List<Effect> source, List<Effect> target) {
        for (Effect effect : source) {
            if (target.size() >= MAX_EFFECTS_PER_CHAIN) break;
            Effect next = new Effect(effect.type);
            next.enabled = effect.enabled;
            for (Map.Entry<String, JsonElement> entry : effect.params.entrySet()) {
                next.params.add(entry.getKey(), entry.getValue().deepCopy());
            }
            target.add(next);
        }
    }

    /**
     * Scales quarter-note ppq by numerator and by 4/denominator, then rounds. For example, 480 ppq
     * in 6/8 gives round(480 * 6 * 4 / 8) = 1440. A denominator below 1 is treated as 1, and the
     * result is never below 1.
     */
    public int barTicks() { return Math.max(1, Math.round(ppq * numerator * 4f / Math.max(1, denominator))); }
    /**
     * Never shorter than one quarter note. 8 bars of 4/4 at 480 ppq give 8 * 1920 = 15360.
     */
    public int lengthTicks() { return Math.max(ppq, bars * barTicks()); }
    /**
     * A null track, or patternBars below 1, counts as one bar, so the result is at least one bar.
     * patternBars 2 in 4/4 at 480 ppq gives 3840.
     */
    public int patternLengthTicks(Track track) { return Math.max(barTicks(), Math.max(1, track == null ? 1 : track.patternBars) * barTicks()); }
    /**
     * Linear search that returns the first track whose id matches. It returns null for a null id
     * or when nothing matches.
     */
    public Track track(String id) { if (id == null) return null; for (Track t : tracks) if (id.equals(t.id)) return t; return null; }

    /**
     * Adds a clip only for tracks that no existing clip references, so repeated calls add no
     * duplicates. Each new clip starts at 0, spans lengthTicks() at the time of the call, and
     * loops only for drum tracks.
     */
    public void ensureDefaultClips() {
        for (Track track : tracks) {
            if (clips.stream().anyMatch(c -> track.id.equals(c.trackId))) continue;
            Clip clip = new Clip();
            clip.trackId = track.id;
            clip.name = track.name;
            clip.startTick = 0;
            clip.lengthTicks = lengthTicks();
            clip.loop = track.type == Type.DRUM;
            clips.add(clip);
        }
    }

    public JsonObject toJson() {
        JsonObject root = new JsonObject();
        root.addProperty("schema", SCHEMA);
        root.addProperty("name", name);
        root.addProperty("bpm", bpm);
        root.addProperty("time_signature_num", numerator);
        root.addProperty("time_signature_den", denominator);
        root.addProperty("ppq", ppq);
        root.addProperty("bars", bars);
        root.addProperty("loop_start_tick", loopStartTick);
        // A loop end of zero or below is written as the full project length.
        root.addProperty("loop_end_tick", loopEndTick > 0 ? loopEndTick : lengthTicks());
        root.addProperty("playback_mode", playbackMode.name());
        JsonArray trackArray = new JsonArray();
        for (Track track : tracks) trackArray.add(trackJson(track));
        root.add("tracks", trackArray);
        JsonArray clipArray = new JsonArray();
        for (Clip clip : clips) {
            JsonObject value = new JsonObject();
            value.addProperty("id", clip.id);
            value.addProperty("track_id", clip.trackId);
            value.addProperty("name", clip.name);
            value.addProperty("start_tick", clip.startTick);
            value.addProperty("source_offset_tick", clip.sourceOffsetTick);
            value.addProperty("length_ticks", clip.lengthTicks);
            value.addProperty("loop", clip.loop);
            value.addProperty("fade_in_ticks", clip.fadeInTicks);
            value.addProperty("fade_out_ticks", clip.fadeOutTicks);
            value.addProperty("gain", clip.gain);
            clipArray.add(value);
        }
        root.add("clips", clipArray);
        JsonObject masterJson = new JsonObject();
        masterJson.addProperty("gain", master.gain);
        masterJson.addProperty("muted", master.muted);
        masterJson.add("effects", effectsJson(master.effects));
        root.add("master", masterJson);
        return root;
    }

    /**
     * Notes and steps are written as flat objects whose keys match the ones fromJson reads for
     * each field.
     */
    private static JsonObject trackJson(Track track) {
        JsonObject value = new JsonObject();
        value.addProperty("id", track.id);
        value.addProperty("name", track.name);
        value.addProperty("type", track.type.name());
        value.addProperty("instrument", track.instrument);
        value.addProperty("preset", track.preset);
        value.addProperty("gain", track.gain);
        value.addProperty("pan", track.pan);
        value.addProperty("muted", track.muted);
        value.addProperty("solo", track.solo);
        value.addProperty("pattern_bars", track.patternBars);
        value.addProperty("steps_per_bar", track.stepsPerBar);
        JsonArray notes = new JsonArray();
        for (Note note : track.notes) {
            JsonObject object = new JsonObject();
            object.addProperty("tick", note.tick());
            object.addProperty("duration", note.duration());
            object.addProperty("note", note.note());
            object.addProperty("velocity", note.velocity());
            object.addProperty("channel", note.channel());
            notes.add(object);
        }
        value.add("notes", notes);
        JsonArray steps = new JsonArray();
        for (Step step : track.steps) {
            JsonObject object = new JsonObject();
            object.addProperty("tick", step.tick());
            object.addProperty("drum", step.drum());
            object.addProperty("velocity", step.velocity());
            steps.add(object);
        }
        value.add("steps", steps);
        value.add("effects", effectsJson(track.effects));
        return value;
    }

    private static JsonArray effectsJson(List<Effect> values) {
        JsonArray effects = new JsonArray();
        for (Effect effect : values) {
            JsonObject object = new JsonObject();
            object.addProperty("type", effect.type);
            object.addProperty("enabled", effect.enabled);
            // The deep copy keeps the returned JSON from sharing params objects with the live
            // model.
            object.add("params", effect.params.deepCopy());
            effects.add(object);
        }
        return effects;
    }

    /**
     * A null root yields a default project with no tracks. Every scalar goes through helpers that
     * return the fallback on a missing key or a failed conversion, and most are then clamped.
     */
    public static CheezyProject fromJson(JsonObject root) {
        CheezyProject project = new CheezyProject();
        int schema = integer(root, "schema", 1);
        project.name = boundedString(root, "name", "Untitled", 96);
        // Tempo is limited to 40..300 BPM, and a missing or unreadable value becomes 120.
        project.bpm = Math.max(40, Math.min(300, decimal(root, "bpm", 120)));
        project.numerator = clamp(integer(root, "time_signature_num", 4), 2, 12);
        project.denominator = clamp(integer(root, "time_signature_den", 4), 1, 64);
        project.ppq = clamp(integer(root, "ppq", 480), 24, MAX_PPQ);
        project.bars = clamp(integer(root, "bars", 8), 1, MAX_BARS);
        // Loop bounds are clamped after ppq, time signature and bars because lengthTicks() depends
        // on them. With the defaults both may reach 15360, and the end must be at least 1.
        project.loopStartTick = clamp(integer(root, "loop_start_tick", 0), 0, project.lengthTicks());
        project.loopEndTick = clamp(integer(root, "loop_end_tick", project.lengthTicks()), 1, project.lengthTicks());
        // Matching is case-insensitive through the uppercasing. An unknown name makes valueOf
        // throw, which falls back to SEQUENCER.
        try { project.playbackMode = PlaybackMode.valueOf(string(root, "playback_mode", "SEQUENCER").toUpperCase(Locale.ROOT)); }
        catch (IllegalArgumentException ignored) { project.playbackMode = PlaybackMode.SEQUENCER; }
        // This counter spans all tracks, so early tracks can use up the event budget for later
        // ones.
        int parsedEvents = 0;
        for (JsonElement element : array(root, "tracks")) {
            if (project.tracks.size() >= MAX_TRACKS) break;
            // Entries that are not objects are skipped and do not count toward MAX_TRACKS.
            if (!element.isJsonObject()) continue;
            JsonObject value = element.getAsJsonObject();
            Track track = new Track();
            // A missing id keeps the random UUID the new Track was created with. Ids longer than
            // 96 characters are cut.
            track.id = boundedString(value, "id", track.id, 96);
            track.name = boundedString(value, "name", "Track", 96);
            try { track.type = Type.valueOf(string(value, "type", "MIDI").toUpperCase(Locale.ROOT)); }
            catch (IllegalArgumentException ignored) { track.type = Type.MIDI; }
            track.instrument = string(value, "instrument", "PIANO").toUpperCase(Locale.ROOT);
            track.preset = string(value, "preset", "studio").toLowerCase(Locale.ROOT);
            track.gain = (float) decimal(value, "gain", .8);
            track.pan = (float) decimal(value, "pan", 0);
            track.muted = bool(value, "muted", false);
            track.solo = bool(value, "solo", false);
            // The default is one bar for drum tracks and the project's bar count otherwise. The
            // cap is MAX_BARS for MIDI and 64 for drum and automation tracks, so a drum track with
            // pattern_bars 100 is stored as 64.
            track.patternBars = clamp(integer(value, "pattern_bars", track.type == Type.DRUM ? 1 : project.bars), 1, track.type == Type.MIDI ? MAX_BARS : 64);
            track.stepsPerBar = normalizedSteps(integer(value, "steps_per_bar", 16));
            for (JsonElement noteElement : array(value, "notes")) {
                // Either the per-track cap or the project-wide cap stops reading. Skipped
                // non-object entries count toward neither.
                if (track.notes.size() >= MAX_NOTES_PER_TRACK || parsedEvents >= MAX_PROJECT_EVENTS) break;
                if (!noteElement.isJsonObject()) continue;
                JsonObject note = noteElement.getAsJsonObject();
                // Tick is at least 0 and duration at least 1 (default 120). Pitch is 0..127
                // (default 60), velocity is 1..127 (default 96), and channel is 0..15.
                track.notes.add(new Note(Math.max(0, integer(note, "tick", 0)), Math.max(1, integer(note, "duration", 120)),
                        clamp(integer(note, "note", 60), 0, 127), clamp(integer(note, "velocity", 96), 1, 127),
                        clamp(integer(note, "channel", 0), 0, 15)));
                parsedEvents++;
            }
            for (JsonElement stepElement : array(value, "steps")) {
                if (track.steps.size() >= MAX_STEPS_PER_TRACK || parsedEvents >= MAX_PROJECT_EVENTS) break;
                if (!stepElement.isJsonObject()) continue;
                JsonObject step = stepElement.getAsJsonObject();
                // Drum names are uppercased, and a missing name becomes KICK.
                track.steps.add(new Step(Math.max(0, integer(step, "tick", 0)), string(step, "drum", "KICK").toUpperCase(Locale.ROOT),
                        clamp(integer(step, "velocity", 100), 1, 127)));
                parsedEvents++;
            }
            readEffects(array(value, "effects"), track.effects);
            project.tracks.add(track);
        }
        // Clips are read after tracks because each one must reference a track that has already
        // been parsed.
        for (JsonElement element : array(root, "clips")) {
            if (project.clips.size() >= MAX_CLIPS) break;
            if (!element.isJsonObject()) continue;
            JsonObject value = element.getAsJsonObject();
            Clip clip = new Clip();
            clip.id = string(value, "id", clip.id);
            clip.trackId = string(value, "track_id", "");
            // A clip whose track is unknown is dropped without error.
            if (project.track(clip.trackId) == null) continue;
            clip.name = string(value, "name", "Clip");
            // Start is clamped to the project length. Length defaults to one bar and is limited to
            // 1..lengthTicks().
            clip.startTick = clamp(integer(value, "start_tick", 0), 0, project.lengthTicks());
            clip.sourceOffsetTick = Math.max(0, integer(value, "source_offset_tick", 0));
            clip.lengthTicks = clamp(integer(value, "length_ticks", project.barTicks()), 1, project.lengthTicks());
            clip.loop = bool(value, "loop", true);
            // Each fade is limited to half the clamped length using integer division. A 1-tick
            // clip therefore allows no fades, and a 1920-tick clip allows at most 960 ticks on
            // each side.
            clip.fadeInTicks = clamp(integer(value, "fade_in_ticks", 0), 0, clip.lengthTicks / 2);
            clip.fadeOutTicks = clamp(integer(value, "fade_out_ticks", 0), 0, clip.lengthTicks / 2);
            clip.gain = (float) Math.max(0, Math.min(2, decimal(value, "gain", 1)));
            project.clips.add(clip);
        }
        // When master is absent or not an object, the defaults of gain .9, unmuted and no effects
        // remain.
        if (root != null && root.has("master") && root.get("master").isJsonObject()) {
            JsonObject masterJson = root.getAsJsonObject("master");
            project.master.gain = (float) Math.max(0, Math.min(2, decimal(masterJson, "gain", .9)));
            project.master.muted = bool(masterJson, "muted", false);
            readEffects(array(masterJson, "effects"), project.master.effects);
        }
        // Older schemas, and files left with no valid clips, get one default clip per clip-less
        // track. A current-schema file that keeps some clips leaves any other tracks without one.
        if (schema < SCHEMA || project.clips.isEmpty()) project.ensureDefaultClips();
        return project;
    }

    /**
     * Appends at most MAX_EFFECTS_PER_CHAIN effects. Entries that are not objects, or whose
     * uppercased type is blank, are skipped and not counted. params is read only when it is a JSON
     * object.
     */
    private static void readEffects(JsonArray array, List<Effect> target) {
        for (JsonElement effectElement : array) {
            if (target.size() >= MAX_EFFECTS_PER_CHAIN) break;
            if (!effectElement.isJsonObject()) continue;
            JsonObject effectJson = effectElement.getAsJsonObject();
            Effect effect = new Effect(string(effectJson, "type", "").toUpperCase(Locale.ROOT));
            if (effect.type.isBlank()) continue;
            effect.enabled = bool(effectJson, "enabled", true);
            if (effectJson.has("params") && effectJson.get("params").isJsonObject()) {
                for (Map.Entry<String, JsonElement> entry : effectJson.getAsJsonObject("params").entrySet()) {
                    effect.params.add(entry.getKey(), entry.getValue().deepCopy());
                }
            }
            target.add(effect);
        }
    }

    /**
     * Rounds up to the nearest of 8, 16, 32 or 64. Zero and negative values become 8, 12 becomes
     * 16, and 100 becomes 64.
     */
    public static int normalizedSteps(int value) { if (value <= 8) return 8; if (value <= 16) return 16; if (value <= 32) return 32; return 64; }
    private static int clamp(int value, int min, int max) { return Math.max(min, Math.min(max, value)); }
    /**
     * A missing key or a non-array value yields a fresh empty array, so callers can loop without
     * null checks.
     */
    private static JsonArray array(JsonObject root, String key) { return root != null && root.has(key) && root.get(key).isJsonArray() ? root.getAsJsonArray(key) : new JsonArray(); }
    /**
     * Any exception from the conversion, such as a JSON null or a nested object under the key,
     * returns the fallback.
     */
    private static String string(JsonObject root, String key, String fallback) { try { return root == null || !root.has(key) ? fallback : root.get(key).getAsString(); } catch (Exception ignored) { return fallback; } }
    /**
     * Truncates to the first maxLength characters, so a 100-character name keeps its first 96.
     */
    private static String boundedString(JsonObject root, String key, String fallback, int maxLength) { String value = string(root, key, fallback); return value.length() <= maxLength ? value : value.substring(0, maxLength); }
    /**
     * A value that cannot convert to int returns the fallback, which the caller then clamps.
     */
    private static int integer(JsonObject root, String key, int fallback) { try { return root == null || !root.has(key) ? fallback : root.get(key).getAsInt(); } catch (Exception ignored) { return fallback; } }
    private static double decimal(JsonObject root, String key, double fallback) { try { return root == null || !root.has(key) ? fallback : root.get(key).getAsDouble(); } catch (Exception ignored) { return fallback; } }
    private static boolean bool(JsonObject root, String key, boolean fallback) { try { return root == null || !root.has(key) ? fallback : root.get(key).getAsBoolean(); } catch (Exception ignored) { return fallback; } }
}
