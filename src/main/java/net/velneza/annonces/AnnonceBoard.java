/*
 * An announcement board record with its colour held as an ARGB int. parseHexColor turns the
 * backend's hex text into that int and falls back to one opaque default whenever the text cannot
 * be used.
 */
package net.velneza.annonces;

import java.util.List;

/**
 * An announcement board as the screens and commands read it: built from the backend's board JSON
 * ({@link AnnoncesApi#parseBoard}) or from a community board.
 */
public record AnnonceBoard(String id, String displayName, String location, String type, String typeLabel,
                           String typeIcon, int color, PostPermission postPermission, boolean isMultiple,
                           List<AnnoncePlacement> placements, String description) {

    /** Colour used when the board has none or it can't be read (the server's default "#4A90D9"). */
    private static final int DEFAULT_COLOR = 0xFF4A90D9;

    /** Who may post on the board ({@code post_permission}). */
    public enum PostPermission { ADMIN, ALL, WHITELIST }

    /** One place where a multiple board stands in the world. */
    public record AnnoncePlacement(int id, double x, double y, double z, String dimension) {}

    /** "#RRGGBB" (or "RRGGBB") to an opaque ARGB colour; anything else gives the default colour. */
    public static int parseHexColor(String hex) {
        // Whitespace around the text is trimmed, and at most one leading # is removed.
        if (hex == null) return DEFAULT_COLOR;
        String s = hex.trim();
        if (s.startsWith("#")) s = s.substring(1);
        // Only exactly six hex digits are accepted: a three-digit "#FFF" or an eight-digit value
        // with alpha both give the default.
        if (s.length() != 6) return DEFAULT_COLOR;
        try {
            // Alpha is forced to opaque: "4A90D9" parses to 0x4A90D9 and becomes 0xFF4A90D9.
            return 0xFF000000 | Integer.parseInt(s, 16);
        } catch (NumberFormatException e) {
            return DEFAULT_COLOR;
        }
    }
}
