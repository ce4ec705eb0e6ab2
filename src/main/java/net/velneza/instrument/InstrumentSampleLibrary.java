/*
 * Declares fixed tables of sampled instrument roots, bass roots and drum hits, each with a
 * sound-event id and a resource path. It then keeps only the ones whose resource file the current
 * resource manager can find. load() fills volatile immutable maps from those tables, and only when
 * a marker resource is present. It runs lazily through ensureLoaded() on first lookup and again on
 * every resource reload through the registered listener. The lookups then read those maps: resolve
 * and resolveBass pick the root nearest to a note clamped to 21..108, and resolveDrum turns a
 * numbered kit and a lane name into a drum slug.
 */
package net.velneza.instrument;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.EnumMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.fabricmc.fabric.api.resource.ResourceManagerHelper;
import net.fabricmc.fabric.api.resource.SimpleSynchronousResourceReloadListener;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_3264;
import net.minecraft.class_3300;
import net.minecraft.class_3414;

/**
 * Maps MIDI notes to the closest available root sample of the instrument, bass and drum packs.
 */
final class InstrumentSampleLibrary {
    private static final class_2960 RELOAD_ID = class_2960.method_60655("velneza", "instrument_samples");
    /**
     * When the manager lacks this marker, load treats every declared sample as missing, even if
     * that sample's own file exists.
     */
    private static final class_2960 PACK_MARKER = class_2960.method_60655("velneza", "instruments/samples_v1.json");
    /**
     * These three declared tables are built once during class initialisation, and every loaded
     * list or map is a subset of them.
     */
    private static final Map<InstrumentType, List<RootSample>> DECLARED = declaredSamples();
    private static final Map<String, List<RootSample>> BASS_DECLARED = declaredBassSamples();
    private static final List<DrumSample> DRUM_DECLARED = declaredDrumSamples();
    /**
     * Each of these maps is replaced as a whole by load, never changed in place, so a reader holds
     * a complete immutable map.
     */
    private static volatile Map<InstrumentType, List<RootSample>> loaded = Map.of();
    private static volatile Map<String, List<RootSample>> loadedBass = Map.of();
    private static volatile Map<String, DrumSample> loadedDrums = Map.of();
    /**
     * This is set only at the end of load and never cleared, so ensureLoaded stops trying once any
     * load has finished.
     */
    private static volatile boolean initialized;

    private InstrumentSampleLibrary() {
    }

    /**
     * Each reload the listener receives calls load with that reload's manager, so all three loaded
     * maps are rebuilt from scratch.
     */
    static void registerReloadListener() {
        ResourceManagerHelper.get(class_3264.field_14188)
                .registerReloadListener(new SimpleSynchronousResourceReloadListener() {
                    public class_2960 getFabricId() {
                        return RELOAD_ID;
                    }

                    public void method_14491(class_3300 manager) {
                        load(manager);
                    }
                });
    }

    /**
     * The preset goes through InstrumentPreferences.normalizePreset and must then equal a sample's
     * preset string exactly. Example: for preset piano_2 and note 65, root 60 is 5 away and root
     * 72 is 7 away, so the sample for 60 is returned.
     */
    static Playback resolve(InstrumentType instrument, String preset, int midiNote) {
        ensureLoaded();
        String normalizedPreset = InstrumentPreferences.normalizePreset(preset);
        List<RootSample> samples = loaded.getOrDefault(instrument, List.of()).stream()
                .filter(sample -> sample.preset().equals(normalizedPreset)).toList();
        if (samples.isEmpty())
            return null;
        // Notes are clamped into 21..108, so 120 plays as 108 and 10 plays as 21.
        int audibleNote = Math.max(21, Math.min(108, midiNote));
        RootSample closest = null;
        int closestDistance = Integer.MAX_VALUE;
        for (RootSample candidate : samples) {
            if (audibleNote < candidate.minNote() || audibleNote > candidate.maxNote())
                continue;
            int distance = Math.abs(audibleNote - candidate.rootNote());
            // Strict less-than keeps the earlier list entry on a tie, so note 66 between roots 60
            // and 72 keeps 60.
            if (distance < closestDistance) {
                closest = candidate;
                closestDistance = distance;
            }
        }
        // Every declared sample covers 21..108 and the note is already clamped, so this null comes
        // only from the empty check above in practice.
        if (closest == null)
            return null;
        return new Playback(closest.soundEvent(), closest.rootNote(), audibleNote, closest.loopWhileHeld());
    }

    static boolean hasSamples(InstrumentType instrument) {
        ensureLoaded();
        return instrument != null && !loaded.getOrDefault(instrument, List.of()).isEmpty();
    }

    /**
     * Sizes can be compared because loaded lists are filtered subsets of the declared ones. Each
     * InstrumentType constant needs a DECLARED entry, because that get is not defaulted.
     */
    static boolean hasCompletePack() {
        ensureLoaded();
        for (InstrumentType instrument : InstrumentType.values())
            if (loaded.getOrDefault(instrument, List.of()).size() != DECLARED.get(instrument).size())
                return false;
        for (Map.Entry<String, List<RootSample>> entry : BASS_DECLARED.entrySet())
            if (loadedBass.getOrDefault(entry.getKey(), List.of()).size() != entry.getValue().size())
                return false;
        return loadedDrums.size() == DRUM_DECLARED.size();
    }

    static int availableSampleCount() {
        ensureLoaded();
        return loaded.values().stream().mapToInt(List::size).sum()
                + loadedBass.values().stream().mapToInt(List::size).sum()
                + loadedDrums.size();
    }

    /**
     * This reads only the declared tables, so no load is needed. With the tables as written it is
     * 97 instrument roots plus 32 bass roots plus 44 drums, 173 in all.
     */
    static int expectedSampleCount() {
        return DECLARED.values().stream().mapToInt(List::size).sum()
                + BASS_DECLARED.values().stream().mapToInt(List::size).sum()
                + DRUM_DECLARED.size();
    }

    /**
     * This uses its own alias mapping instead of normalizePreset and counts declared samples, not
     * loaded ones. Examples: "Piano-2" becomes piano_2 and gives 8, "epiano" becomes e_piano and
     * gives 8, and "studio" gives 6 for PIANO.
     */
    static int declaredSampleCount(InstrumentType instrument, String preset) {
        String value = String.valueOf(preset == null ? "" : preset).trim().toLowerCase(Locale.ROOT);
        String normalized = value.equals("piano2") || value.equals("piano-2") ? "piano_2"
                : value.equals("epiano") || value.equals("e-piano") ? "e_piano" : value;
        return (int) DECLARED.getOrDefault(instrument, List.of()).stream()
                .filter(sample -> sample.preset().equals(normalized)).count();
    }

    /**
     * With no client or no resource manager yet, this returns without loading. Lookups then see
     * the empty starting maps and answer null, false or 0, and the next call tries again.
     */
    private static void ensureLoaded() {
        if (initialized)
            return;
        class_310 client = class_310.method_1551();
        if (client == null || client.method_1478() == null)
            return;
        load(client.method_1478());
    }

    /**
     * This is synchronized so two loads cannot interleave their checks. A null manager counts as a
     * missing marker, which leaves every list empty but still marks the library initialized.
     */
    private static synchronized void load(class_3300 manager) {
        EnumMap<InstrumentType, List<RootSample>> found = new EnumMap<>(InstrumentType.class);
        boolean markerPresent = manager != null && manager.method_14486(PACK_MARKER).isPresent();
        for (InstrumentType instrument : InstrumentType.values()) {
            List<RootSample> available = new ArrayList<>();
            if (markerPresent) {
                for (RootSample sample : DECLARED.getOrDefault(instrument, List.of())) {
                    if (manager.method_14486(sample.resource()).isPresent())
                        available.add(sample);
                }
            }
            // Every instrument gets an entry, possibly an empty list, so later lookups find a list
            // rather than relying on their defaults.
            found.put(instrument, List.copyOf(available));
        }
        loaded = Map.copyOf(found);
        Map<String, List<RootSample>> foundBass = new LinkedHashMap<>();
        for (Map.Entry<String, List<RootSample>> entry : BASS_DECLARED.entrySet()) {
            List<RootSample> available = new ArrayList<>();
            if (markerPresent)
                for (RootSample sample : entry.getValue())
                    if (manager.method_14486(sample.resource()).isPresent())
                        available.add(sample);
            foundBass.put(entry.getKey(), List.copyOf(available));
        }
        Map<String, DrumSample> foundDrums = new LinkedHashMap<>();
        if (markerPresent)
            for (DrumSample sample : DRUM_DECLARED)
                if (manager.method_14486(sample.resource()).isPresent())
                    foundDrums.put(sample.slug(), sample);
        loadedBass = Map.copyOf(foundBass);
        loadedDrums = Map.copyOf(foundDrums);
        initialized = true;
    }

    /**
     * Unknown bass presets fall back to acoustic. Unlike resolve, no preset filter or note range
     * check applies, and looping is always false. Example: note 40 is 4 from root 36 and 8 from
     * root 48, so c2 is chosen.
     */
    static Playback resolveBass(String preset, int midiNote) {
        ensureLoaded();
        String normalized = normalizeBassPreset(preset);
        List<RootSample> samples = loadedBass.getOrDefault(normalized, List.of());
        if (samples.isEmpty())
            return null;
        int audibleNote = Math.max(21, Math.min(108, midiNote));
        RootSample closest = samples.stream().min(Comparator.comparingInt(sample -> Math.abs(audibleNote - sample.rootNote()))).orElse(null);
        return closest == null ? null : new Playback(closest.soundEvent(), closest.rootNote(), audibleNote, false);
    }

    /**
     * This returns null for a preset that is not a numbered kit, for an unknown lane name
     * (including a null drum, which becomes "NULL"), and for a mapped slug whose file was not
     * loaded.
     */
    static class_3414 resolveDrum(String preset, String drum) {
        ensureLoaded();
        int kit = drumKitIndex(preset);
        if (kit < 0)
            return null;
        String slug = drumSlug(kit, String.valueOf(drum).trim().toUpperCase(Locale.ROOT));
        DrumSample sample = loadedDrums.get(slug);
        return sample == null ? null : class_3414.method_47908(sample.soundEvent());
    }

    /**
     * " Slap " becomes slap, while null, empty or unknown values become acoustic.
     */
    static String normalizeBassPreset(String preset) {
        String value = String.valueOf(preset == null ? "" : preset).trim().toLowerCase(Locale.ROOT);
        return switch (value) {
            case "detroit", "sicko", "slap" -> value;
            default -> "acoustic";
        };
    }

    static String normalizeDrumPreset(String preset) {
        int index = drumKitIndex(preset);
        // " Velneza_Drums_3 " becomes "velneza_drums_3", and anything that is not a numbered
        // kit becomes "classic".
        return index < 0 ? "classic" : "velneza_drums_" + (index + 1);
    }

    /**
     * This maps a name without checking what was loaded. Unlike resolveDrum it does not trim the
     * drum name, so " kick " maps to "" rather than to a kick.
     */
    static String mappedDrumSlug(String preset, String drum) {
        int kit = drumKitIndex(preset);
        return kit < 0 ? "" : drumSlug(kit, String.valueOf(drum).toUpperCase(Locale.ROOT));
    }

    /**
     * Piano carries three presets (studio, e_piano and piano_2); the three-argument sample
     * overload files its entries under studio.
     */
    private static Map<InstrumentType, List<RootSample>> declaredSamples() {
        EnumMap<InstrumentType, List<RootSample>> samples = new EnumMap<>(InstrumentType.class);
        samples.put(InstrumentType.PIANO, List.of(
                sample("studio", "piano", "b_minus1", 23),
                sample("piano", "cs1", 37), sample("piano", "c3", 60), sample("piano", "f5", 77),
                sample("piano", "cs5", 85), sample("piano", "c6", 96),
                sample("e_piano", "epiano", "c1", 24), sample("e_piano", "epiano", "c2", 36),
                sample("e_piano", "epiano", "c3", 48),
                sample("e_piano", "epiano", "c4", 60), sample("e_piano", "epiano", "c5", 72),
                sample("e_piano", "epiano", "c6", 84), sample("e_piano", "epiano", "c7", 96),
                sample("e_piano", "epiano", "c8", 108)));
        // The list is copied because List.of is immutable. noteName turns 24..108 into c1..c8 for
        // the piano_2 files.
        List<RootSample> piano = new ArrayList<>(samples.get(InstrumentType.PIANO));
        for (int note : new int[]{24, 36, 48, 60, 72, 84, 96, 108})
            piano.add(sample("piano_2", "piano2", noteName(note), note));
        samples.put(InstrumentType.PIANO, List.copyOf(piano));
        samples.put(InstrumentType.FLUTE, List.of(sample("flute", "c4", 60), sample("flute", "fs5", 78),
                sample("flute", "a6", 93)));
        // The studio and warm presets each have E2 to E5 roots at 40, 52, 64 and 76.
        samples.put(InstrumentType.GUITAR, List.of(
                sample("guitar", "e2", 40), sample("guitar", "e3", 52), sample("guitar", "e4", 64), sample("guitar", "e5", 76),
                sample("warm", "guitar_warm", "e2", 40), sample("warm", "guitar_warm", "e3", 52), sample("warm", "guitar_warm", "e4", 64), sample("warm", "guitar_warm", "e5", 76)));

        // Studio octave roots plus an "acoustic" preset set for each remaining instrument.
        samples.put(InstrumentType.KALIMBA, withAcousticRoots("kalimba", false));
        // Ocarina and organ roots loop while held, while kalimba and harp play once.
        samples.put(InstrumentType.OCARINA, withAcousticRoots("ocarina", true));
        samples.put(InstrumentType.ORGAN, withAcousticRoots("organ", true));
        samples.put(InstrumentType.HARP, withAcousticRoots("harp", false));
        return Map.copyOf(samples);
    }

    /**
     * Bass ids follow cheezy.bass.<preset>.<cN> with files under sounds/cheezy/bass. Each preset
     * has eight C roots from 24 to 108.
     */
    private static Map<String, List<RootSample>> declaredBassSamples() {
        Map<String, List<RootSample>> presets = new LinkedHashMap<>();
        for (String preset : List.of("acoustic", "detroit", "sicko", "slap")) {
            List<RootSample> roots = new ArrayList<>();
            for (int note : new int[]{24, 36, 48, 60, 72, 84, 96, 108})
                roots.add(new RootSample(preset, note, false,
                        class_2960.method_60655("velneza", "cheezy.bass." + preset + "." + noteName(note)),
                        class_2960.method_60655("velneza", "sounds/cheezy/bass/" + preset + "/" + noteName(note) + ".ogg"),
                        21, 108));
            presets.put(preset, List.copyOf(roots));
        }
        return Map.copyOf(presets);
    }

    /**
     * A drum resolves only if drumSlug can produce its slug from the lists below, which repeat
     * these names.
     */
    private static List<DrumSample> declaredDrumSamples() {
        List<String> values = new ArrayList<>();
        values.addAll(List.of("kick_1080p", "kick_arturo", "kick_ayo", "kick_chick", "kick_death", "kick_killcam", "kick_rack", "kick_vla"));
        values.addAll(List.of("clap_cam", "clap_perfect", "clap_snap_1", "clap_theory", "clap_time"));
        values.addAll(List.of("hat_19", "hat_blur", "hat_doli", "hat_sten"));
        values.addAll(List.of("oh_another", "oh_element", "oh_sub", "oh_vision"));
        values.addAll(List.of("perc_4k", "perc_bellll", "perc_clue", "perc_dirt_1", "perc_dirt_3", "perc_drill_background", "perc_fly", "perc_info", "perc_killcam", "perc_life", "perc_morning", "perc_phone_call", "perc_roll", "perc_scam", "perc_scorpion", "perc_scratch", "perc_sensible", "perc_sktlz", "perc_spray_2", "perc_take_care", "perc_tom", "perc_vinyl", "perc_zappp"));
        return values.stream().map(slug -> new DrumSample(slug,
                class_2960.method_60655("velneza", "cheezy.drums." + slug),
                class_2960.method_60655("velneza", "sounds/cheezy/drums/" + slug + ".ogg"))).toList();
    }

    /**
     * KICKS is indexed by kit without a modulo, so it needs eight entries for kit indexes 0..7.
     */
    private static final List<String> KICKS = List.of("kick_1080p", "kick_arturo", "kick_ayo", "kick_chick", "kick_death", "kick_killcam", "kick_rack", "kick_vla");
    private static final List<String> CLAPS = List.of("clap_cam", "clap_perfect", "clap_snap_1", "clap_theory", "clap_time");
    private static final List<String> HATS = List.of("hat_19", "hat_blur", "hat_doli", "hat_sten");
    private static final List<String> OPEN_HATS = List.of("oh_another", "oh_element", "oh_sub", "oh_vision");
    private static final List<String> PERC_LANES = List.of("SNARE", "RIMSHOT", "TOM_LOW", "TOM_MID", "TOM_HIGH", "CRASH", "RIDE", "PERC");
    private static final List<String> PERCS = List.of("perc_4k", "perc_bellll", "perc_clue", "perc_dirt_1", "perc_dirt_3", "perc_drill_background", "perc_fly", "perc_info", "perc_killcam", "perc_life", "perc_morning", "perc_phone_call", "perc_roll", "perc_scam", "perc_scorpion", "perc_scratch", "perc_sensible", "perc_sktlz", "perc_spray_2", "perc_take_care", "perc_tom", "perc_vinyl", "perc_zappp");

    /**
     * Integer.parseInt also accepts a leading sign, so "velneza_drums_+2" gives 1 and
     * "velneza_drums_-1" gives -1.
     */
    private static int drumKitIndex(String preset) {
        String value = String.valueOf(preset == null ? "" : preset).trim().toLowerCase(Locale.ROOT);
        if (!value.startsWith("velneza_drums_"))
            return -1;
        try {
            // "velneza_drums_1" to "velneza_drums_8" map to 0..7, and "velneza_drums_03"
            // also gives 2. Zero, 9 and non-numbers give -1.
            int index = Integer.parseInt(value.substring("velneza_drums_".length())) - 1;
            return index >= 0 && index < 8 ? index : -1;
        } catch (NumberFormatException ignored) {
            return -1;
        }
    }

    /**
     * Kit 5 maps CLAP to index 0 (clap_cam) and HIHAT_CLOSED to index 1 (hat_blur). Kit 2's
     * TOM_MID, lane 3, gives (16 + 3) mod 23 = 19, which is perc_take_care. Unknown lane names
     * give "", which matches no drum.
     */
    private static String drumSlug(int kit, String drum) {
        return switch (drum) {
            case "KICK" -> KICKS.get(kit);
            case "CLAP" -> CLAPS.get(kit % CLAPS.size());
            case "HIHAT_CLOSED" -> HATS.get(kit % HATS.size());
            case "HIHAT_OPEN" -> OPEN_HATS.get(kit % OPEN_HATS.size());
            // Remaining lanes rotate through the percussion samples, offset per kit.
            default -> { int lane = PERC_LANES.indexOf(drum); yield lane < 0 ? "" : PERCS.get((kit * PERC_LANES.size() + lane) % PERCS.size()); }
        };
    }

    /**
     * These are studio-preset C roots from C1 (24) to C8 (108), twelve semitones apart.
     */
    private static List<RootSample> octaveRoots(String instrument, boolean loopWhileHeld) {
        return List.of(sample("studio", instrument, "c1", 24, loopWhileHeld),
                sample("studio", instrument, "c2", 36, loopWhileHeld),
                sample("studio", instrument, "c3", 48, loopWhileHeld),
                sample("studio", instrument, "c4", 60, loopWhileHeld),
                sample("studio", instrument, "c5", 72, loopWhileHeld),
                sample("studio", instrument, "c6", 84, loopWhileHeld),
                sample("studio", instrument, "c7", 96, loopWhileHeld),
                sample("studio", instrument, "c8", 108, loopWhileHeld));
    }

    /**
     * This adds an acoustic preset read from the "<instrument>_acoustic" folder, giving sixteen
     * roots per instrument.
     */
    private static List<RootSample> withAcousticRoots(String instrument, boolean loopWhileHeld) {
        List<RootSample> roots = new ArrayList<>(octaveRoots(instrument, loopWhileHeld));
        for (int note : new int[]{24, 36, 48, 60, 72, 84, 96, 108})
            roots.add(sample("acoustic", instrument + "_acoustic", noteName(note), note, loopWhileHeld));
        return List.copyOf(roots);
    }

    /**
     * Only C names are produced: 60 becomes c4 and 108 becomes c8. Every caller passes one of
     * 24..108 in steps of 12.
     */
    private static String noteName(int note) {
        return "c" + (note / 12 - 1);
    }

    private static RootSample sample(String instrument, String name, int rootNote) {
        return sample("studio", instrument, name, rootNote);
    }

    private static RootSample sample(String preset, String instrument, String name, int rootNote) {
        return sample(preset, instrument, name, rootNote, false);
    }

    /**
     * Ids follow instrument.<instrument>.<name> with files under sounds/instruments. Every root
     * covers the playable range 21..108.
     */
    private static RootSample sample(String preset, String instrument, String name, int rootNote, boolean loopWhileHeld) {
        return new RootSample(preset, rootNote, loopWhileHeld,
                class_2960.method_60655("velneza", "instrument." + instrument + "." + name),
                class_2960.method_60655("velneza", "sounds/instruments/" + instrument + "/" + name + ".ogg"),
                21, 108);
    }

    /**
     * This pairs the chosen sample's sound event and root with the clamped note that was asked
     * for.
     */
    record Playback(class_2960 soundEvent, int rootNote, int audibleNote, boolean loopWhileHeld) {
    }

    private record DrumSample(String slug, class_2960 soundEvent, class_2960 resource) {
    }

    /**
     * minNote and maxNote are inclusive bounds that resolve checks and resolveBass ignores.
     */
    private record RootSample(String preset, int rootNote, boolean loopWhileHeld, class_2960 soundEvent, class_2960 resource, int minNote,
                              int maxNote) {
    }
}
