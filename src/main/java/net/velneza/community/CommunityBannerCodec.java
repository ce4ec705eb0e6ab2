/*
 * Decodes a JSON array of colour strings into a 64×64 pixel grid, filled row by row from the
 * top-left corner. decode parses each entry with parseColor. It then calls isTransparent to check
 * the result. If the JSON cannot be used or every pixel has a zero top byte, it returns
 * defaultShield, a shield drawn in the given accent colour. copy wraps decode and returns an array
 * of exactly PIXELS entries.
 */
package net.velneza.community;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;

import java.util.Arrays;

/**
 * Decode de la banniere communaute : 4 096 valeurs couleur indexees
 * haut-gauche → bas-droite. Format invalide ou entierement transparent →
 * bouclier par defaut dans la couleur communaute.
 */
public final class CommunityBannerCodec {

    /**
     * Side length of the square grid; PIXELS (64 × 64 = 4 096) is the length of every array this
     * class returns.
     */
    public static final int SIDE = 64;
    public static final int PIXELS = SIDE * SIDE;

    /**
     * Accent used by defaultShield when the caller passes 0 as fallbackAccent.
     */
    private static final int FALLBACK_ACCENT = 0xA855F7;

    private CommunityBannerCodec() {
    }

    /**
     * Only the first PIXELS entries are read, and any extra entries are ignored. If the array is
     * shorter, the remaining pixels stay 0. Entries that are not primitives also stay 0. Input
     * that is blank, not an array, or throws while parsing leaves valid false, so the shield is
     * returned.
     */
    public static int[] decode(String json, int fallbackAccent) {
        int[] pixels = new int[PIXELS];
        boolean valid = false;
        if (json != null && !json.isBlank()) {
            try {
                JsonElement element = JsonParser.parseString(json);
                if (element.isJsonArray()) {
                    JsonArray array = element.getAsJsonArray();
                    for (int i = 0; i < Math.min(PIXELS, array.size()); i++) {
                        JsonElement v = array.get(i);
                        if (v != null && v.isJsonPrimitive()) {
                            pixels[i] = parseColor(v.getAsString());
                        }
                    }
                    // An empty array still counts as valid here, but every pixel is then 0, so
                    // isTransparent sends it to the shield anyway.
                    valid = true;
                }
            } catch (RuntimeException ignored) {
                // format invalide : tombe sur le bouclier par defaut
            }
        }
        if (!valid || isTransparent(pixels)) {
            return defaultShield(fallbackAccent);
        }
        return pixels;
    }

    public static int[] copy(String json, int fallbackAccent) {
        return Arrays.copyOf(decode(json, fallbackAccent), PIXELS);
    }

    private static int parseColor(String value) {
        String raw = value == null ? "" : value.trim();
        // Accepts only '#' followed by 6 or 8 hex digits, with surrounding spaces trimmed;
        // anything else becomes 0. For example, "#FF0000" becomes 0xFFFF0000, with the top byte
        // forced to FF.
        if (!raw.matches("#[0-9A-Fa-f]{6}(?:[0-9A-Fa-f]{2})?")) {
            return 0x00000000;
        }
        String hex = raw.substring(1);
        try {
            if (hex.length() == 8) {
                // Uses Long because values such as "FF000000" overflow Integer.parseInt. The cast
                // keeps the low 32 bits, so the first two digits become the top byte that
                // isTransparent reads.
                return (int) Long.parseLong(hex, 16);
            }
            return 0xFF000000 | Integer.parseInt(hex, 16);
        } catch (NumberFormatException ignored) {
            return 0x00000000;
        }
    }

    private static boolean isTransparent(int[] pixels) {
        for (int pixel : pixels) {
            // A pixel counts as visible as soon as its top byte is non-zero.
            if ((pixel >>> 24) != 0) {
                return false;
            }
        }
        return true;
    }

    private static int[] defaultShield(int fallbackAccent) {
        int[] pixels = new int[PIXELS];
        int accent = fallbackAccent == 0 ? FALLBACK_ACCENT : fallbackAccent;
        // Forces the top byte to FF so the shield is never judged transparent, whatever top byte
        // the accent carries.
        int border = 0xFF000000 | (accent & 0xFFFFFF);
        int center = 0xFFF4F0FF;
        for (int y = 0; y < SIDE; y++) {
            for (int x = 0; x < SIDE; x++) {
                // Forme de bouclier simple, retrecie vers la pointe
                int narrow = Math.max(0, y - 43) / 2;
                boolean inside = y >= 7 && y <= 57 && x >= 10 + narrow && x <= 53 - narrow;
                if (!inside) {
                    continue;
                }
                // The centre fill starts 4 columns in from each edge and at row 11. The accent
                // therefore forms a border only on the sides and the top, and the fill runs down
                // to the point.
                boolean cross = x >= 14 + narrow && x <= 49 - narrow && y >= 11;
                pixels[y * SIDE + x] = cross ? center : border;
            }
        }
        return pixels;
    }
}
