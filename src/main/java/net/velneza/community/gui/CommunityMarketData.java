/*
 * Reads guild market rows from Gson objects defensively. The object and array lookups return empty
 * containers instead of failing on a null row, a missing key or a wrong type. statLines builds its
 * short display lines from the row's stats object on top of them.
 */
package net.velneza.community.gui;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/** Pure JSON helpers for the guild market without Minecraft/render dependencies. */
public final class CommunityMarketData {
    private CommunityMarketData() {}

    public static JsonObject object(JsonObject row, String key) {
        JsonElement value = row == null ? null : row.get(key);
        // The empty object is new and is not stored in the row.
        return value != null && value.isJsonObject() ? value.getAsJsonObject() : new JsonObject();
    }

    public static JsonArray array(JsonObject row, String key) {
        JsonElement value = row == null ? null : row.get(key);
        return value != null && value.isJsonArray() ? value.getAsJsonArray() : new JsonArray();
    }

    /** Keep readable codenames while hiding description blobs and internal payload keys. */
    public static List<String> statLines(JsonObject row) {
        List<String> result = new ArrayList<>();
        // Entries are taken in the object's iteration order.
        for (Map.Entry<String, JsonElement> entry : object(row, "stats").entrySet()) {
            // Caps the output at six lines; skipped entries do not count toward it.
            if (result.size() >= 6) break;
            String key = entry.getKey();
            JsonElement raw = entry.getValue();
            if (key.startsWith("_") || List.of("description", "description_fr", "description_en").contains(key)
                    || raw == null || raw.isJsonNull()) continue;
            // Arrays and objects are shown as their JSON text.
            String value = raw.isJsonPrimitive() ? raw.getAsString() : raw.toString();
            // Longer values keep 45 characters plus an ellipsis.
            if (value.length() > 48) value = value.substring(0, 45) + "…";
            result.add("§8" + key.replace('_', ' ') + " : §7" + value);
        }
        return List.copyOf(result);
    }
}
