/*
 * Wraps each warp library HTTP endpoint as a static call that builds a path, and for writes a JSON
 * body, then hands it to the matching RankApi get, put, post or delete along with the caller's
 * callback. Personal endpoints are keyed by row and slot, and community ones also carry a
 * URL-encoded community ID in the path. Row and slot numbers go into paths exactly as given. Sign
 * calls share one body builder that adds the server scope, dimension, block position, side and
 * text lines.
 */
package net.velneza.ranks;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.function.Consumer;

/** Endpoints HTTP de la bibliothèque de Warp. */
public final class WarpLibraryApi {
    private WarpLibraryApi() {}

    public static void fetch(String owner, int row, Consumer<JsonObject> callback) {
        // A negative row is clamped to 0, so -3 requests row 0; an owner is added only when it is
        // non-blank.
        String query = "/api/warp-library?row=" + Math.max(0, row);
        if (owner != null && !owner.isBlank()) query += "&owner=" + encode(owner);
        RankApi.get(query, callback);
    }

    public static void saveRow(int row, String name, Consumer<JsonObject> callback) {
        JsonObject body = new JsonObject();
        body.addProperty("display_name", name);
        RankApi.put("/api/warp-library/rows/" + row, body, callback);
    }

    public static void saveEntry(int row, int slot, String name, String warp, String description, String itemId, Consumer<JsonObject> callback) {
        JsonObject body = new JsonObject();
        body.addProperty("display_name", name);
        body.addProperty("warp_name", warp);
        body.addProperty("description", description);
        body.addProperty("item_id", itemId);
        RankApi.put("/api/warp-library/entries/" + row + "/" + slot, body, callback);
    }

    public static void deleteEntry(int row, int slot, Consumer<JsonObject> callback) {
        JsonObject body = new JsonObject();
        // Both delete calls send an explicit confirm flag in the body, alongside the path that
        // identifies the slot.
        body.addProperty("confirm", true);
        RankApi.delete("/api/warp-library/entries/" + row + "/" + slot, body, callback);
    }

    public static void useEntry(String owner, int row, int slot, Consumer<JsonObject> callback) {
        JsonObject body = new JsonObject();
        // A blank owner is left out of the body entirely rather than sent as an empty string.
        if (owner != null && !owner.isBlank()) body.addProperty("owner", owner);
        RankApi.post("/api/warp-library/entries/" + row + "/" + slot + "/use", body, callback);
    }

    public static void useCommunityEntry(String communityId, int row, int slot, Consumer<JsonObject> callback) {
        // Sends an empty JSON body, since the path alone names the community, row and slot.
        RankApi.post("/api/warp-library/community/" + encode(communityId) + "/entries/" + row + "/" + slot + "/use", new JsonObject(), callback);
    }

    public static void fetchCommunity(String communityId, Consumer<JsonObject> callback) {
        RankApi.get("/api/warp-library/community/" + encode(communityId), callback);
    }

    public static void saveCommunityRow(String communityId, int row, String name, boolean remote, Consumer<JsonObject> callback) {
        JsonObject body = new JsonObject();
        body.addProperty("display_name", name);
        // remote_enabled is the per-row switch that the edit screen's tooltip names as a condition
        // for REMOTE destinations.
        body.addProperty("remote_enabled", remote);
        RankApi.put("/api/warp-library/community/" + encode(communityId) + "/rows/" + row, body, callback);
    }

    public static void saveCommunityEntry(String communityId, int row, int slot, String name, String warp,
                                          String description, String scope, String itemId, Consumer<JsonObject> callback) {
        JsonObject body = new JsonObject();
        body.addProperty("display_name", name);
        body.addProperty("warp_name", warp);
        body.addProperty("description", description);
        body.addProperty("destination_scope", scope);
        // Item associé au Warp dans la bibliothèque communautaire (ender pearl par défaut).
        body.addProperty("item_id", itemId == null || itemId.isBlank() ? "minecraft:ender_pearl" : itemId.trim().toLowerCase());
        RankApi.put("/api/warp-library/community/" + encode(communityId) + "/entries/" + row + "/" + slot, body, callback);
    }

    /** Surcharge sans item_id : utilise l'ender pearl par défaut. */
    public static void saveCommunityEntry(String communityId, int row, int slot, String name, String warp,
                                          String description, String scope, Consumer<JsonObject> callback) {
        // Delegates with the ender pearl ID, which the full overload then only trims and
        // lowercases.
        saveCommunityEntry(communityId, row, slot, name, warp, description, scope, "minecraft:ender_pearl", callback);
    }

    public static void deleteCommunityEntry(String communityId, int row, int slot, Consumer<JsonObject> callback) {
        JsonObject body = new JsonObject();
        body.addProperty("confirm", true);
        RankApi.delete("/api/warp-library/community/" + encode(communityId) + "/entries/" + row + "/" + slot, body, callback);
    }

    public static void publishCommunityRow(String communityId, int row, Consumer<JsonObject> callback) {
        RankApi.post("/api/warp-library/community/" + encode(communityId) + "/rows/" + row + "/publish", new JsonObject(), callback);
    }

    public static void registerSign(String serverScope, String dimension, int x, int y, int z, boolean front, String[] lines, java.util.function.Consumer<JsonObject> callback) {
        JsonObject body = signBody(serverScope, dimension, x, y, z, front, lines);
        RankApi.post("/api/warp-library/signs/register", body, callback);
    }

    public static void resolveSign(String serverScope, String dimension, int x, int y, int z, boolean front, String marker, java.util.function.Consumer<JsonObject> callback) {
        // The marker is sent twice, once as the only sign line and once as its own field.
        JsonObject body = signBody(serverScope, dimension, x, y, z, front, new String[]{marker});
        body.addProperty("marker", marker);
        RankApi.post("/api/warp-library/signs/resolve", body, callback);
    }

    public static void fetchSignSnapshot(String serverScope, String dimension, java.util.function.Consumer<JsonObject> callback) {
        // Both values are encoded for the query string, and both must be non-null before they
        // reach encode.
        RankApi.get("/api/warp-library/signs/snapshot?server_scope=" + encode(serverScope) + "&dimension=" + encode(dimension), callback);
    }

    private static JsonObject signBody(String scope, String dimension, int x, int y, int z, boolean front, String[] lines) {
        JsonObject body = new JsonObject();
        body.addProperty("server_scope", scope);
        body.addProperty("dimension", dimension);
        body.addProperty("x", x);
        body.addProperty("y", y);
        body.addProperty("z", z);
        body.addProperty("front", front);
        JsonArray jsonLines = new JsonArray();
        // A null array gives an empty lines list, and each null line is sent as an empty string,
        // so the array always holds strings.
        if (lines != null) for (String line : lines) jsonLines.add(line == null ? "" : line);
        body.add("lines", jsonLines);
        return body;
    }

    /**
     * Uses form encoding with UTF-8, so a space becomes "+" and a slash becomes "%2F", which keeps
     * a value inside a single path segment.
     */
    private static String encode(String value) { return URLEncoder.encode(value, StandardCharsets.UTF_8); }
}
