/*
 * Keeps the instrument settings in one in-memory Data object, read from velneza-instruments.json
 * in the Fabric config directory when the class first loads. Getters return clamped or normalized
 * values. Every setter except setVolumeTransient writes the whole object back at once, while
 * setVolumeTransient changes volume only in memory until saveNow persists it. Read and write
 * failures are logged and never thrown, so the defaults or the in-memory values stay in use.
 */
package net.velneza.instrument;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.nio.charset.StandardCharsets;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import net.fabricmc.loader.api.FabricLoader;
import net.velneza.VelneZaMod;

/** Durable instrument-studio preferences. */
public final class InstrumentPreferences {
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();
    private static final Path FILE = FabricLoader.getInstance().getConfigDir()
            .resolve("velneza-instruments.json");
    /**
     * Declared after GSON and FILE because static fields initialize in textual order and load
     * needs both.
     */
    private static final Data DATA = load();

    private InstrumentPreferences() {}

    public static float volume() {
        // Clamped again on read because the loaded file can hold any number; 1.7 reads as 1.0.
        return Math.max(0.0F, Math.min(1.0F, DATA.volume));
    }

    public static void setVolume(float value) {
        DATA.volume = Math.max(0.0F, Math.min(1.0F, value));
        save();
    }

    /** Update the live audio level without touching disk. */
    public static void setVolumeTransient(float value) {
        DATA.volume = Math.max(0.0F, Math.min(1.0F, value));
    }

    /** Persist the current preferences. */
    public static void saveNow() { save(); }
    public static float sourceVolume() {
        // Boxed so an explicit JSON null can be told apart from a value; null reads as 0.65.
        return DATA.sourceVolume == null ? 0.65F : clamp(DATA.sourceVolume);
    }
    public static void setSourceVolume(float value) {
        DATA.sourceVolume = clamp(value);
        save();
    }

    public static boolean receiveNearby() { return DATA.receiveNearby; }
    public static void setReceiveNearby(boolean value) {
        DATA.receiveNearby = value;
        save();
    }
    public static boolean continueMidiInBackground() {
        return DATA.continueMidiInBackground;
    }

    public static void setContinueMidiInBackground(boolean value) {
        DATA.continueMidiInBackground = value;
        save();
    }

    public static float sustain() { return clamp(DATA.sustain); }
    public static void setSustain(float value) {
        DATA.sustain = clamp(value);
        save();
    }
    public static float reverb() { return clamp(DATA.reverb); }
    public static void setReverb(float value) {
        DATA.reverb = clamp(value);
        save();
    }

    public static InstrumentKeyboardLayout keyboardLayout() {
        return InstrumentKeyboardLayout.parse(DATA.keyboardLayout);
    }
    public static void cycleKeyboardLayout() {
        // Toggles between the two layouts; any layout other than AZERTY becomes "azerty".
        DATA.keyboardLayout = keyboardLayout() == InstrumentKeyboardLayout.AZERTY ? "qwerty" : "azerty";
        save();
    }
    public static String selectedMidiDevice() {
        // A null device id, whether from the file or from a caller, is reported and stored as the
        // empty string.
        return DATA.selectedMidiDevice == null ? "" : DATA.selectedMidiDevice;
    }
    public static void setSelectedMidiDevice(String stableId) {
        DATA.selectedMidiDevice = stableId == null ? "" : stableId;
        save();
    }

    public static String preset(InstrumentType instrument) {
        if (instrument == null) return "studio";
        // A presets map set to null in the file is recreated before lookup. Keys are the enum name
        // lower-cased with Locale.ROOT.
        if (DATA.presets == null) DATA.presets = new HashMap<>();
        String stored = DATA.presets.get(instrument.name().toLowerCase(Locale.ROOT));
        // With nothing stored, HARP, KALIMBA, OCARINA and ORGAN default to "acoustic", and every
        // other instrument gets normalizePreset(null), which is "studio".
        if (stored == null) return switch (instrument) {
            case HARP, KALIMBA, OCARINA, ORGAN -> "acoustic";
            default -> normalizePreset(stored);
        };
        return normalizePreset(stored);
    }

    public static void cyclePreset(InstrumentType instrument, int direction) {
        if (instrument == null) return;
        if (DATA.presets == null) DATA.presets = new HashMap<>();
        // Presets offered for each instrument, in cycling order.
        String[] options = switch (instrument) {
            case PIANO -> new String[] { "studio", "e_piano", "piano_2", "classic" };
            case GUITAR -> new String[] { "studio", "warm", "classic" };
            case HARP, KALIMBA, OCARINA, ORGAN -> new String[] { "acoustic", "studio", "classic" };
            default -> new String[] { "studio", "classic" };
        };
        String current = preset(instrument);
        int currentIndex = 0;
        // A current preset missing from this instrument's list, such as "warm" on a piano, counts
        // as index 0.
        for (int i = 0; i < options.length; i++) if (options[i].equals(current)) { currentIndex = i; break; }
        // A negative direction steps back and any other value, including 0, steps forward,
        // wrapping with floorMod: PIANO at "studio" stepping back gives floorMod(-1, 4) = 3, which
        // is "classic".
        String next = options[Math.floorMod(currentIndex + (direction < 0 ? -1 : 1), options.length)];
        DATA.presets.put(instrument.name().toLowerCase(Locale.ROOT), next);
        save();
    }

    public static String normalizePreset(String value) {
        // Trims and lower-cases with Locale.ROOT before matching aliases; null, blank and unknown
        // names all become "studio".
        String normalized = value == null ? "" : value.trim().toLowerCase(Locale.ROOT);
        return switch (normalized) {
            case "classic" -> "classic";
            case "warm" -> "warm";
            case "acoustic", "acoustique" -> "acoustic";
            case "e_piano", "e-piano", "epiano" -> "e_piano";
            case "piano_2", "piano-2", "piano2" -> "piano_2";
            default -> "studio";
        };
    }

    private static float clamp(float value) {
        return Math.max(0.0F, Math.min(1.0F, value));
    }

    private static Data load() {
        try {
            // A missing file, unreadable JSON, or JSON that parses to null all yield a fresh Data
            // with its defaults. Keys absent from the file keep Data's field initializers, since
            // Gson builds the object through its no-argument constructor.
            if (Files.isRegularFile(FILE)) {
                Data value = GSON.fromJson(Files.readString(FILE, StandardCharsets.UTF_8), Data.class);
                if (value != null) return value;
            }
        } catch (Exception error) {
            VelneZaMod.LOGGER.warn("[Instruments] Preferences could not be read: {}",
                    error.getMessage());
        }
        return new Data();
    }

    private static void save() {
        try {
            Files.createDirectories(FILE.getParent());
            // The full JSON is written to a .tmp sibling and then moved over the real file, so a
            // failed write leaves the existing file intact. An atomic move is tried first, with a
            // plain replacing move as the fallback.
            Path temporary = FILE.resolveSibling(FILE.getFileName() + ".tmp");
            Files.writeString(temporary, GSON.toJson(DATA), StandardCharsets.UTF_8);
            try {
                Files.move(temporary, FILE, StandardCopyOption.REPLACE_EXISTING,
                        StandardCopyOption.ATOMIC_MOVE);
            } catch (AtomicMoveNotSupportedException ignored) {
                Files.move(temporary, FILE, StandardCopyOption.REPLACE_EXISTING);
            }
        } catch (Exception error) {
            VelneZaMod.LOGGER.warn("[Instruments] Preferences could not be saved: {}",
                    error.getMessage());
        }
    }

    /**
     * Field initializers serve as the defaults both for a missing file and for keys absent from
     * it.
     */
    private static final class Data {
        float volume = 0.65F;
        Float sourceVolume = 0.65F;
        boolean receiveNearby = true;
        boolean continueMidiInBackground = false;
        float sustain = 0.25F;
        float reverb = 0.12F;
        String keyboardLayout = "azerty";
        String selectedMidiDevice = "";
        Map<String, String> presets = new HashMap<>();
    }
}
