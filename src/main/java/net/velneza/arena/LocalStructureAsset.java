/*
 * Validates bundled-texture references and converts them to and from velneza identifiers:
 * "asset:velneza:textures/cinematic/intro.png" maps to velneza:textures/cinematic/intro.png.
 */
package net.velneza.arena;

import java.util.List;
import java.util.Locale;

import net.minecraft.class_2960;

/**
 * References of the form "asset:velneza:<path>.png" to bundled textures, restricted to the
 * listed root folders.
 */
public final class LocalStructureAsset {
    public static final String PREFIX = "asset:velneza:";
    private static final List<String> ALLOWED_ROOTS = List.of(
            "textures/cinematic/",
            "textures/gui/dialogue/",
            "textures/gui/arena/pokemon/front/",
            "textures/gui/pc/trainers/",
            "textures/gui/structures/");

    private LocalStructureAsset() {}

    public static boolean isSafe(String value) {
        if (value == null) return false;
        String normalized = value.trim().toLowerCase(Locale.ROOT);
        // Checks run on a trimmed, lowercased copy, so case differences pass here. Any "..",
        // backslash or NUL rejects the value outright.
        if (!normalized.startsWith(PREFIX) || !normalized.endsWith(".png") || normalized.contains("..")
                || normalized.contains("\\") || normalized.indexOf('\0') >= 0) return false;
        String path = normalized.substring(PREFIX.length());
        // Only lowercase letters, digits, underscore, dot, slash and hyphen may appear, ending in
        // .png.
        if (!path.matches("[a-z0-9_./-]+\\.png")) return false;
        return ALLOWED_ROOTS.stream().anyMatch(path::startsWith);
    }

    public static boolean isSafeCinematic(String value) {
        if (!isSafe(value)) return false;
        // Narrows isSafe to the textures/cinematic/ root alone.
        return value.trim().toLowerCase(Locale.ROOT).startsWith(PREFIX + "textures/cinematic/");
    }

    public static class_2960 identifier(String value) {
        if (!isSafe(value)) return null;
        return class_2960.method_12829("velneza:" + value.trim().substring(PREFIX.length()));
    }

    public static String fromIdentifier(class_2960 identifier) {
        if (identifier == null || !"velneza".equals(identifier.method_12836())) return "";
        String value = PREFIX + identifier.method_12832();
        // Gives an empty string for another namespace or a path that isSafe rejects, so only
        // accepted references round-trip.
        return isSafe(value) ? value : "";
    }
}
