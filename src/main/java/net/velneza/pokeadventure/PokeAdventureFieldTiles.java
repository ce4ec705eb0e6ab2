/*
 * Reads tile data from a field JSON object by grid coordinates and parses Mini-Field markers.
 * Missing or null values become defaults: 0 for numbers, LOCKED for state, and an empty
 * construction key. Every per-tile getter goes through tile, which scans the tiles array. number
 * and text apply the same defaults when a value cannot be read as the wanted type.
 */
package net.velneza.pokeadventure;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.Locale;

/** Reads field tiles and Mini-Field markers from field JSON. */
public final class PokeAdventureFieldTiles {
    private PokeAdventureFieldTiles() {}

    public static boolean marker(String raw) {
        if (raw == null) return false;
        String value = raw.toUpperCase(Locale.ROOT);
        // Only the bare marker, or a marker after a single prefix, counts;
        // values such as "M:minecraft:river" and anything "MULTI:" do not.
        if (value.equals("M") || value.equals("MINI_FIELD")) return true;
        if (value.startsWith("MULTI:")) return false;
        // Only the text after the first colon is compared. "tile:mini_field" uppercases to
        // "TILE:MINI_FIELD" and matches, but "a:b:m" leaves "B:M" and fails.
        int colon = value.indexOf(':');
        if (colon >= 0) value = value.substring(colon + 1);
        return value.equals("M") || value.equals("MINI_FIELD");
    }

    public static JsonObject tile(JsonObject field, int x, int y) {
        if (field == null || !field.has("tiles") || !field.get("tiles").isJsonArray()) return null;
        // Linear scan that returns the first tile whose coordinates match. A tile without x or y
        // reads as 0 and can answer for those coordinates.
        for (JsonElement value : field.getAsJsonArray("tiles")) {
            JsonObject tile = value.getAsJsonObject();
            if (number(tile, "x") == x && number(tile, "y") == y) return tile;
        }
        return null;
    }

    public static String state(JsonObject field, int x, int y) {
        JsonObject tile = tile(field, x, y);
        return text(tile, "state", "LOCKED");
    }

    public static int plot(JsonObject field, int x, int y) {
        JsonObject tile = tile(field, x, y);
        return tile == null || !tile.has("plot_number") || tile.get("plot_number").isJsonNull()
                ? 0 : number(tile, "plot_number");
    }

    public static String constructionKey(JsonObject field, int x, int y) {
        JsonObject tile = tile(field, x, y);
        return text(tile, "construction_key", "");
    }

    public static int built(JsonObject field) { return number(field, "built_count"); }

    private static int number(JsonObject object, String name) {
        // Absent, null or unreadable values all read as 0, so callers cannot tell them apart from
        // a real 0.
        try { return object == null || !object.has(name) || object.get(name).isJsonNull() ? 0
                : object.get(name).getAsInt(); } catch (Exception ignored) { return 0; }
    }

    private static String text(JsonObject object, String name, String fallback) {
        try { return object == null || !object.has(name) || object.get(name).isJsonNull() ? fallback
                : object.get(name).getAsString(); } catch (Exception ignored) { return fallback; }
    }
}
