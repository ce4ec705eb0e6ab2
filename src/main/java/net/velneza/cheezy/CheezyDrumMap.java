/*
 * Maps the twelve named drum voices to list positions and to fixed pitch numbers, comparing names
 * after trimming them and upper-casing them.
 */
package net.velneza.cheezy;

import java.util.List;
import java.util.Locale;

public final class CheezyDrumMap {
    private static final List<String> NAMES = List.of(
            "KICK", "SNARE", "CLAP", "RIMSHOT", "HIHAT_CLOSED", "HIHAT_OPEN",
            "TOM_LOW", "TOM_MID", "TOM_HIGH", "CRASH", "RIDE", "PERC");

    private CheezyDrumMap() {}

    public static List<String> names() {
        return NAMES;
    }

    public static int index(String drum) {
        // Returns -1 for names not in the list, including null.
        return NAMES.indexOf(normalize(drum));
    }

    public static String name(int index) {
        // Out-of-range indexes fall back to KICK.
        return index >= 0 && index < NAMES.size() ? NAMES.get(index) : "KICK";
    }

    public static int pitch(String drum) {
        return switch (normalize(drum)) {
            case "KICK" -> 36;
            case "RIMSHOT" -> 37;
            case "SNARE" -> 38;
            case "CLAP" -> 39;
            case "HIHAT_CLOSED" -> 42;
            case "TOM_LOW" -> 45;
            case "HIHAT_OPEN" -> 46;
            case "TOM_MID" -> 47;
            case "CRASH" -> 49;
            case "TOM_HIGH" -> 50;
            case "RIDE" -> 51;
            case "PERC" -> 55;
            // Unknown, empty or null names get 35.
            default -> 35;
        };
    }

    public static String fromPitch(int pitch) {
        for (String name : NAMES) {
            // Scans for the first name whose pitch matches; any other pitch, including 35, gives
            // PERC, so an unknown name does not survive a round trip through pitch.
            if (pitch(name) == pitch) return name;
        }
        return "PERC";
    }

    private static String normalize(String value) {
        return String.valueOf(value == null ? "" : value).trim().toUpperCase(Locale.ROOT);
    }
}
