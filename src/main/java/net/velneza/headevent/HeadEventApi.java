/*
 * Wraps the backend's head-hunt event endpoints under the resolved backend URL plus /api/events:
 * categories, spawn points, skin lists, event lifecycle, head claims and HUD state. Every public
 * method follows one path: build a request, add identity headers through attachHeaders, send it
 * synchronously on an HttpExecutor thread, parse a 200 JSON body with Gson, and hand the result to
 * the callback through runOnMain. Failures never throw to the caller; they become a sentinel value
 * instead (an empty list, null, false or -1), and only fetchActiveEvent reports why. Results
 * arrive only through callbacks, and separate calls run independently with no ordering between
 * them.
 */
package net.velneza.headevent;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CompletableFuture;
import java.util.function.Consumer;

import net.velneza.client.session.SessionManager;
import net.velneza.config.VelneZaConfig;
import net.velneza.util.HttpExecutor;
import net.velneza.util.VelneZaHttpRequests;
import net.velneza.util.SharedHttpClient;
import net.minecraft.class_310;

public final class HeadEventApi {
    /**
     * All requests share this one client, and each call blocks an HttpExecutor thread inside send
     * rather than using sendAsync.
     */
    private static final HttpClient HTTP = SharedHttpClient.INSTANCE;

    private HeadEventApi() {}

    /**
     * The backend URL is re-resolved on every request, so a config change applies from the next
     * call on; for example, a resolved base B gives B/api/events/head-hunt/points.
     */
    private static String getBaseUrl() {
        return VelneZaConfig.getResolvedBackendUrl() + "/api/events";
    }

    /**
     * Must run after the HTTP method is chosen and before build(), so every request carries the
     * same identity headers.
     */
    private static void attachHeaders(HttpRequest.Builder builder) {
        class_310 mc = class_310.method_1551();
        String sessionKey = SessionManager.getSessionKey();
        String adminKey = VelneZaConfig.getParcoursAdminToken();
        String uuid = SessionManager.getAuthenticatedPlayerUuid();
        // Falls back to method_5845 of field_1724 only when there is no authenticated UUID, at
        // least one of the session key or admin token is non-blank, and both method_1551 and
        // field_1724 are non-null. With no credentials at all, no UUID header is sent.
        if ((uuid == null || uuid.isBlank())
            && ((sessionKey != null && !sessionKey.isBlank()) || (adminKey != null && !adminKey.isBlank()))
            && mc != null && mc.field_1724 != null) {
            uuid = mc.field_1724.method_5845();
        }
        if (uuid != null && !uuid.isBlank()) {
            // Strips dashes and lowercases with Locale.ROOT, so
            // "123E4567-E89B-12D3-A456-426614174000" is sent as "123e4567e89b12d3a456426614174000"
            // whatever the default locale is.
            uuid = uuid.replace("-", "").toLowerCase(Locale.ROOT);
            builder.header("X-Player-UUID", uuid);
        }
        if (sessionKey != null && !sessionKey.isBlank()) {
            builder.header("X-Session-Key", sessionKey);
        }
        if (adminKey != null && !adminKey.isBlank()) {
            // The same admin token goes out under both header names.
            builder.header("x-admin-key", adminKey)
                   .header("x-lw-admin-secret", adminKey);
        }
        // JSON Content-Type is set even on GET and DELETE requests that have no body.
        builder.header("Content-Type", "application/json");
    }

    // ── Data types ────────────────────────────────────────────────────

    public record Category(int id, String name, String instanceType, String dimension, int pointsCount) {}

    /**
     * Coordinates are doubles while yaw and pitch are floats; when parsed, placement defaults to
     * "FLOOR" and both angles default to 0.
     */
    public record Point(int id, int categoryId, double x, double y, double z, float yaw, float pitch, String placement) {}

    /**
     * Its id decides whether saveSkinList sends an id key, and skins keeps the order of the JSON
     * array it was read from or written to.
     */
    public record SkinList(int id, String name, List<String> skins) {}

    // ── Categories ────────────────────────────────────────────────────

    public static void fetchCategories(Consumer<List<Category>> callback) {
        // On a 200 response the result comes from the "categories" array. Missing instance_type,
        // dimension or points_count fall back to "Spawn", "minecraft:overworld" and 0, but a
        // missing id or name throws and discards the whole list, not just that entry.
        CompletableFuture.runAsync(() -> {
            try {
                var builder = VelneZaHttpRequests.newBuilder(URI.create(getBaseUrl() + "/head-hunt/categories"))
                    .GET();
                attachHeaders(builder);
                HttpResponse<String> resp = HTTP.send(builder.build(), HttpResponse.BodyHandlers.ofString());
                if (resp.statusCode() == 200) {
                    JsonObject json = JsonParser.parseString(resp.body()).getAsJsonObject();
                    JsonArray arr = json.getAsJsonArray("categories");
                    List<Category> list = new ArrayList<>();
                    // A 200 body without a "categories" array yields an empty list, which the
                    // callback cannot tell apart from the failure value below.
                    if (arr != null) {
                        for (JsonElement el : arr) {
                            JsonObject obj = el.getAsJsonObject();
                            list.add(new Category(
                                obj.get("id").getAsInt(),
                                obj.get("name").getAsString(),
                                obj.has("instance_type") ? obj.get("instance_type").getAsString() : "Spawn",
                                obj.has("dimension") ? obj.get("dimension").getAsString() : "minecraft:overworld",
                                obj.has("points_count") ? obj.get("points_count").getAsInt() : 0
                            ));
                        }
                    }
                    runOnMain(() -> callback.accept(list));
                    // The return keeps the fallback below from sending a second, empty result
                    // after the real list.
                    return;
                }
            } catch (Exception ignored) {}
            // Reached on any non-200 status or any exception above, including Gson's when a
            // required field is missing or has the wrong type; List.of() is immutable, unlike the
            // ArrayList from a success.
            runOnMain(() -> callback.accept(List.of()));
        }, HttpExecutor.INSTANCE);
    }

    /**
     * Posts name, instance_type and dimension, then rebuilds the category from the response's
     * "category" object. Unlike fetchCategories there are no defaults here, so a missing
     * instance_type or dimension throws and the callback gets null; pointsCount is always 0
     * because the response count is not read.
     */
    public static void createCategory(String name, String instanceType, String dimension, Consumer<Category> callback) {
        CompletableFuture.runAsync(() -> {
            try {
                JsonObject body = new JsonObject();
                body.addProperty("name", name);
                body.addProperty("instance_type", instanceType);
                body.addProperty("dimension", dimension);
                var builder = VelneZaHttpRequests.newBuilder(URI.create(getBaseUrl() + "/head-hunt/categories"))
                    .POST(HttpRequest.BodyPublishers.ofString(body.toString(), StandardCharsets.UTF_8));
                attachHeaders(builder);
                HttpResponse<String> resp = HTTP.send(builder.build(), HttpResponse.BodyHandlers.ofString());
                if (resp.statusCode() == 200) {
                    JsonObject json = JsonParser.parseString(resp.body()).getAsJsonObject();
                    if (json.has("category")) {
                        JsonObject c = json.getAsJsonObject("category");
                        Category cat = new Category(
                            c.get("id").getAsInt(),
                            c.get("name").getAsString(),
                            c.get("instance_type").getAsString(),
                            c.get("dimension").getAsString(),
                            0
                        );
                        runOnMain(() -> callback.accept(cat));
                        return;
                    }
                }
            } catch (Exception ignored) {}
            runOnMain(() -> callback.accept(null));
        }, HttpExecutor.INSTANCE);
    }

    /**
     * Success means status exactly 200; any other code, other 2xx codes included, reports false,
     * as does an exception.
     */
    public static void deleteCategory(int id, Consumer<Boolean> callback) {
        CompletableFuture.runAsync(() -> {
            try {
                var builder = VelneZaHttpRequests.newBuilder(URI.create(getBaseUrl() + "/head-hunt/categories/" + id))
                    .DELETE();
                attachHeaders(builder);
                HttpResponse<String> resp = HTTP.send(builder.build(), HttpResponse.BodyHandlers.ofString());
                runOnMain(() -> callback.accept(resp.statusCode() == 200));
            } catch (Exception ignored) {
                runOnMain(() -> callback.accept(false));
            }
        }, HttpExecutor.INSTANCE);
    }

    // ── Points ────────────────────────────────────────────────────────

    public static void fetchPoints(int categoryId, Consumer<List<Point>> callback) {
        // Reads the "points" array with the same fallback rules as fetchCategories; id,
        // category_id, x, y and z are required, while yaw, pitch and placement have defaults.
        CompletableFuture.runAsync(() -> {
            try {
                var builder = VelneZaHttpRequests.newBuilder(URI.create(getBaseUrl() + "/head-hunt/categories/" + categoryId + "/points"))
                    .GET();
                attachHeaders(builder);
                HttpResponse<String> resp = HTTP.send(builder.build(), HttpResponse.BodyHandlers.ofString());
                if (resp.statusCode() == 200) {
                    JsonObject json = JsonParser.parseString(resp.body()).getAsJsonObject();
                    JsonArray arr = json.getAsJsonArray("points");
                    List<Point> list = new ArrayList<>();
                    if (arr != null) {
                        for (JsonElement el : arr) {
                            JsonObject obj = el.getAsJsonObject();
                            list.add(new Point(
                                obj.get("id").getAsInt(),
                                obj.get("category_id").getAsInt(),
                                obj.get("x").getAsDouble(),
                                obj.get("y").getAsDouble(),
                                obj.get("z").getAsDouble(),
                                obj.has("yaw") ? obj.get("yaw").getAsFloat() : 0f,
                                obj.has("pitch") ? obj.get("pitch").getAsFloat() : 0f,
                                obj.has("placement") ? obj.get("placement").getAsString() : "FLOOR"
                            ));
                        }
                    }
                    runOnMain(() -> callback.accept(list));
                    return;
                }
            } catch (Exception ignored) {}
            runOnMain(() -> callback.accept(List.of()));
        }, HttpExecutor.INSTANCE);
    }

    /**
     * The category id travels only in the URL and the body carries position, angles and placement.
     * The callback gets the new id from point_id, or -1 when the status is not 200, point_id is
     * absent, or anything throws.
     */
    public static void addPoint(int categoryId, double x, double y, double z,
            float yaw, float pitch, String placement, Consumer<Integer> callback) {
        CompletableFuture.runAsync(() -> {
            try {
                JsonObject body = new JsonObject();
                body.addProperty("x",         x);
                body.addProperty("y",         y);
                body.addProperty("z",         z);
                body.addProperty("yaw",       yaw);
                body.addProperty("pitch",     pitch);
                body.addProperty("placement", placement);
                var builder = VelneZaHttpRequests.newBuilder(URI.create(getBaseUrl() + "/head-hunt/categories/" + categoryId + "/points"))
                    .POST(HttpRequest.BodyPublishers.ofString(body.toString(), StandardCharsets.UTF_8));
                attachHeaders(builder);
                HttpResponse<String> resp = HTTP.send(builder.build(), HttpResponse.BodyHandlers.ofString());
                if (resp.statusCode() == 200) {
                    JsonObject json = JsonParser.parseString(resp.body()).getAsJsonObject();
                    if (json.has("point_id")) {
                        int pointId = json.get("point_id").getAsInt();
                        runOnMain(() -> callback.accept(pointId));
                        return;
                    }
                }
            } catch (Exception ignored) {}
            runOnMain(() -> callback.accept(-1));
        }, HttpExecutor.INSTANCE);
    }

    /**
     * Deletes by point id alone, with no category in the path.
     */
    public static void deletePoint(int id, Consumer<Boolean> callback) {
        CompletableFuture.runAsync(() -> {
            try {
                var builder = VelneZaHttpRequests.newBuilder(URI.create(getBaseUrl() + "/head-hunt/points/" + id))
                    .DELETE();
                attachHeaders(builder);
                HttpResponse<String> resp = HTTP.send(builder.build(), HttpResponse.BodyHandlers.ofString());
                runOnMain(() -> callback.accept(resp.statusCode() == 200));
            } catch (Exception ignored) {
                runOnMain(() -> callback.accept(false));
            }
        }, HttpExecutor.INSTANCE);
    }

    /**
     * Removes whichever point the backend treats as the category's last and reports its
     * deleted_id; a 200 without deleted_id still gives -1.
     */
    public static void deleteLastPoint(int categoryId, Consumer<Integer> callback) {
        CompletableFuture.runAsync(() -> {
            try {
                var builder = VelneZaHttpRequests.newBuilder(URI.create(getBaseUrl() + "/head-hunt/categories/" + categoryId + "/points/last"))
                    .DELETE();
                attachHeaders(builder);
                HttpResponse<String> resp = HTTP.send(builder.build(), HttpResponse.BodyHandlers.ofString());
                if (resp.statusCode() == 200) {
                    JsonObject json = JsonParser.parseString(resp.body()).getAsJsonObject();
                    if (json.has("deleted_id")) {
                        int deletedId = json.get("deleted_id").getAsInt();
                        runOnMain(() -> callback.accept(deletedId));
                        return;
                    }
                }
            } catch (Exception ignored) {}
            runOnMain(() -> callback.accept(-1));
        }, HttpExecutor.INSTANCE);
    }

    // ── Cross-category point management ──────────────────────────────

    /** Fetches all points across all categories in a single request. */
    public static void fetchAllPoints(Consumer<List<Point>> callback) {
        // Parses exactly like fetchPoints from the same "points" key; each point's category_id is
        // the only way to group the combined result.
        CompletableFuture.runAsync(() -> {
            try {
                var builder = VelneZaHttpRequests.newBuilder(URI.create(getBaseUrl() + "/head-hunt/points"))
                    .GET();
                attachHeaders(builder);
                HttpResponse<String> resp = HTTP.send(builder.build(), HttpResponse.BodyHandlers.ofString());
                if (resp.statusCode() == 200) {
                    JsonObject json = JsonParser.parseString(resp.body()).getAsJsonObject();
                    JsonArray arr = json.getAsJsonArray("points");
                    List<Point> list = new ArrayList<>();
                    if (arr != null) {
                        for (JsonElement el : arr) {
                            JsonObject obj = el.getAsJsonObject();
                            list.add(new Point(
                                obj.get("id").getAsInt(),
                                obj.get("category_id").getAsInt(),
                                obj.get("x").getAsDouble(),
                                obj.get("y").getAsDouble(),
                                obj.get("z").getAsDouble(),
                                obj.has("yaw") ? obj.get("yaw").getAsFloat() : 0f,
                                obj.has("pitch") ? obj.get("pitch").getAsFloat() : 0f,
                                obj.has("placement") ? obj.get("placement").getAsString() : "FLOOR"
                            ));
                        }
                    }
                    runOnMain(() -> callback.accept(list));
                    return;
                }
            } catch (Exception ignored) {}
            runOnMain(() -> callback.accept(List.of()));
        }, HttpExecutor.INSTANCE);
    }

    /** Reassigns a spawn point to a different category. */
    public static void reassignPoint(int pointId, int targetCategoryId, Consumer<Boolean> callback) {
        // Only the target category_id is sent in the body; the result is true only on status 200.
        CompletableFuture.runAsync(() -> {
            try {
                JsonObject body = new JsonObject();
                body.addProperty("category_id", targetCategoryId);
                var builder = VelneZaHttpRequests.newBuilder(URI.create(getBaseUrl() + "/head-hunt/points/" + pointId + "/reassign"))
                    .POST(HttpRequest.BodyPublishers.ofString(body.toString(), StandardCharsets.UTF_8));
                attachHeaders(builder);
                HttpResponse<String> resp = HTTP.send(builder.build(), HttpResponse.BodyHandlers.ofString());
                runOnMain(() -> callback.accept(resp.statusCode() == 200));
            } catch (Exception ignored) {
                runOnMain(() -> callback.accept(false));
            }
        }, HttpExecutor.INSTANCE);
    }

    // ── Skin Lists ────────────────────────────────────────────────────

    public static void fetchSkinLists(Consumer<List<SkinList>> callback) {
        // Reads the "lists" array. A missing or non-array skins field gives an empty skins list
        // instead of an error, but a skins entry that is itself an object or array throws on
        // getAsString and discards the whole result.
        CompletableFuture.runAsync(() -> {
            try {
                var builder = VelneZaHttpRequests.newBuilder(URI.create(getBaseUrl() + "/head-hunt/skin-lists"))
                    .GET();
                attachHeaders(builder);
                HttpResponse<String> resp = HTTP.send(builder.build(), HttpResponse.BodyHandlers.ofString());
                if (resp.statusCode() == 200) {
                    JsonObject json = JsonParser.parseString(resp.body()).getAsJsonObject();
                    JsonArray arr = json.getAsJsonArray("lists");
                    List<SkinList> list = new ArrayList<>();
                    if (arr != null) {
                        for (JsonElement el : arr) {
                            JsonObject obj = el.getAsJsonObject();
                            List<String> skins = new ArrayList<>();
                            if (obj.has("skins") && obj.get("skins").isJsonArray()) {
                                for (JsonElement s : obj.getAsJsonArray("skins")) {
                                    skins.add(s.getAsString());
                                }
                            }
                            list.add(new SkinList(obj.get("id").getAsInt(), obj.get("name").getAsString(), skins));
                        }
                    }
                    runOnMain(() -> callback.accept(list));
                    return;
                }
            } catch (Exception ignored) {}
            runOnMain(() -> callback.accept(List.of()));
        }, HttpExecutor.INSTANCE);
    }

    public static void saveSkinList(SkinList list, Consumer<SkinList> callback) {
        CompletableFuture.runAsync(() -> {
            try {
                JsonObject body = new JsonObject();
                // The id key is sent only when positive, so SkinList(0, "A", ["x"]) posts
                // {"name":"A","skins":["x"]}, while an id of 7 adds "id":7.
                if (list.id() > 0) body.addProperty("id", list.id());
                body.addProperty("name", list.name());
                JsonArray skinsArr = new JsonArray();
                // A null skins list throws here, inside the try, so the callback ends up with
                // null.
                for (String s : list.skins()) skinsArr.add(s);
                body.add("skins", skinsArr);
                var builder = VelneZaHttpRequests.newBuilder(URI.create(getBaseUrl() + "/head-hunt/skin-lists"))
                    .POST(HttpRequest.BodyPublishers.ofString(body.toString(), StandardCharsets.UTF_8));
                attachHeaders(builder);
                HttpResponse<String> resp = HTTP.send(builder.build(), HttpResponse.BodyHandlers.ofString());
                if (resp.statusCode() == 200) {
                    JsonObject json = JsonParser.parseString(resp.body()).getAsJsonObject();
                    // The saved list is rebuilt from the response, so the callback sees the
                    // backend's id and name, not the ones passed in.
                    if (json.has("list")) {
                        JsonObject obj = json.getAsJsonObject("list");
                        List<String> skins = new ArrayList<>();
                        if (obj.has("skins") && obj.get("skins").isJsonArray()) {
                            for (JsonElement s : obj.getAsJsonArray("skins")) {
                                skins.add(s.getAsString());
                            }
                        }
                        SkinList saved = new SkinList(obj.get("id").getAsInt(), obj.get("name").getAsString(), skins);
                        runOnMain(() -> callback.accept(saved));
                        return;
                    }
                }
            } catch (Exception ignored) {}
            runOnMain(() -> callback.accept(null));
        }, HttpExecutor.INSTANCE);
    }

    /**
     * True only on status 200; an exception reports false.
     */
    public static void deleteSkinList(int id, Consumer<Boolean> callback) {
        CompletableFuture.runAsync(() -> {
            try {
                var builder = VelneZaHttpRequests.newBuilder(URI.create(getBaseUrl() + "/head-hunt/skin-lists/" + id))
                    .DELETE();
                attachHeaders(builder);
                HttpResponse<String> resp = HTTP.send(builder.build(), HttpResponse.BodyHandlers.ofString());
                runOnMain(() -> callback.accept(resp.statusCode() == 200));
            } catch (Exception ignored) {
                runOnMain(() -> callback.accept(false));
            }
        }, HttpExecutor.INSTANCE);
    }

    // ── Events ────────────────────────────────────────────────────────

    public static void createEvent(JsonObject payload, Consumer<JsonObject> callback) {
        // Posts the caller's payload unchanged and passes the whole 200 response object through,
        // or null on failure, so callers read its fields themselves.
        CompletableFuture.runAsync(() -> {
            try {
                var builder = VelneZaHttpRequests.newBuilder(URI.create(getBaseUrl() + "/head-hunt/create"))
                    .POST(HttpRequest.BodyPublishers.ofString(payload.toString(), StandardCharsets.UTF_8));
                attachHeaders(builder);
                HttpResponse<String> resp = HTTP.send(builder.build(), HttpResponse.BodyHandlers.ofString());
                if (resp.statusCode() == 200) {
                    JsonObject json = JsonParser.parseString(resp.body()).getAsJsonObject();
                    runOnMain(() -> callback.accept(json));
                    return;
                }
            } catch (Exception ignored) {}
            runOnMain(() -> callback.accept(null));
        }, HttpExecutor.INSTANCE);
    }

    /**
     * Unlike the other methods, this one always answers with a JsonObject and never null: on a
     * non-200 status or an exception it receives requestFailure's object with "_request_failed"
     * set to true, so callers must check that key before reading event fields.
     */
    public static void fetchActiveEvent(Consumer<JsonObject> callback) {
        CompletableFuture.runAsync(() -> {
            try {
                var builder = VelneZaHttpRequests.newBuilder(URI.create(getBaseUrl() + "/head-hunt/active"))
                    .GET();
                // Asks for revalidation instead of a cached copy of the active-event response.
                builder.header("Cache-Control", "no-cache");
                attachHeaders(builder);
                HttpResponse<String> resp = HTTP.send(builder.build(), HttpResponse.BodyHandlers.ofString());
                if (resp.statusCode() == 200) {
                    JsonObject json = JsonParser.parseString(resp.body()).getAsJsonObject();
                    runOnMain(() -> callback.accept(json));
                } else {
                    JsonObject failure = requestFailure(resp.statusCode(), resp.body(), null);
                    runOnMain(() -> callback.accept(failure));
                }
            } catch (Exception ex) {
                JsonObject failure = requestFailure(0, "", ex);
                runOnMain(() -> callback.accept(failure));
            }
        }, HttpExecutor.INSTANCE);
    }

    /**
     * Picks the reason in order: the body's "error" string, then the trimmed raw body when it
     * cannot be read that way, then the exception's simple name and message, then "HTTP n" or
     * "connection_error". For example, 403 with {"error":"forbidden"} gives
     * {"_request_failed":true,"http_status":403,"error":"forbidden"}.
     */
    static JsonObject requestFailure(int statusCode, String responseBody, Throwable error) {
        JsonObject failure = new JsonObject();
        failure.addProperty("_request_failed", true);
        // Exceptions pass 0, so their failure objects carry no http_status key.
        if (statusCode > 0) failure.addProperty("http_status", statusCode);
        String reason = "";
        if (responseBody != null && !responseBody.isBlank()) {
            try {
                JsonObject parsed = JsonParser.parseString(responseBody).getAsJsonObject();
                // An object with no "error" key, or a JSON null there, leaves reason blank for the
                // later fallbacks; for example, status 500 with body {} ends as "HTTP 500".
                if (parsed.has("error") && !parsed.get("error").isJsonNull()) {
                    reason = parsed.get("error").getAsString();
                }
            } catch (Exception ignored) {
                // Reached when the body is not JSON, is JSON but not an object, or has an "error"
                // that is an object or array, for which getAsString throws.
                reason = responseBody.trim();
            }
        }
        if (reason.isBlank() && error != null) {
            // For example, a ConnectException with message "refused" gives "ConnectException:
            // refused", and one with no message gives just "ConnectException".
            reason = error.getClass().getSimpleName()
                + ((error.getMessage() == null || error.getMessage().isBlank()) ? "" : ": " + error.getMessage());
        }
        if (reason.isBlank()) reason = statusCode > 0 ? "HTTP " + statusCode : "connection_error";
        // Caps the reason at its first 240 characters, so a 300-character HTML error page keeps
        // only 240.
        failure.addProperty("error", reason.length() > 240 ? reason.substring(0, 240) : reason);
        return failure;
    }

    /**
     * The same x, y and z are sent under both the plain keys and the player_ keys. The callback
     * receives the full 200 response or null, with no failure reason, unlike fetchActiveEvent.
     */
    public static void claimHead(String eventId, int spawnId, double x, double y, double z,
            Consumer<JsonObject> callback) {
        CompletableFuture.runAsync(() -> {
            try {
                JsonObject body = new JsonObject();
                body.addProperty("event_id", eventId);
                body.addProperty("spawn_id", spawnId);
                body.addProperty("x", x);
                body.addProperty("y", y);
                body.addProperty("z", z);
                body.addProperty("player_x", x);
                body.addProperty("player_y", y);
                body.addProperty("player_z", z);
                var builder = VelneZaHttpRequests.newBuilder(URI.create(getBaseUrl() + "/head-hunt/claim"))
                    .POST(HttpRequest.BodyPublishers.ofString(body.toString(), StandardCharsets.UTF_8));
                attachHeaders(builder);
                HttpResponse<String> resp = HTTP.send(builder.build(), HttpResponse.BodyHandlers.ofString());
                if (resp.statusCode() == 200) {
                    JsonObject json = JsonParser.parseString(resp.body()).getAsJsonObject();
                    runOnMain(() -> callback.accept(json));
                    return;
                }
            } catch (Exception ignored) {}
            runOnMain(() -> callback.accept(null));
        }, HttpExecutor.INSTANCE);
    }

    /**
     * eventId becomes the path segment between /admin/ and /finish, and no body is sent; true only
     * on status 200.
     */
    public static void finishEvent(String eventId, Consumer<Boolean> callback) {
        CompletableFuture.runAsync(() -> {
            try {
                var builder = VelneZaHttpRequests.newBuilder(URI.create(getBaseUrl() + "/admin/" + eventId + "/finish"))
                    .POST(HttpRequest.BodyPublishers.noBody());
                attachHeaders(builder);
                HttpResponse<String> resp = HTTP.send(builder.build(), HttpResponse.BodyHandlers.ofString());
                runOnMain(() -> callback.accept(resp.statusCode() == 200));
            } catch (Exception ignored) {
                runOnMain(() -> callback.accept(false));
            }
        }, HttpExecutor.INSTANCE);
    }

    /**
     * Identical to finishEvent apart from the force-finish path segment.
     */
    public static void forceFinishEvent(String eventId, Consumer<Boolean> callback) {
        CompletableFuture.runAsync(() -> {
            try {
                var builder = VelneZaHttpRequests.newBuilder(URI.create(getBaseUrl() + "/admin/" + eventId + "/force-finish"))
                    .POST(HttpRequest.BodyPublishers.noBody());
                attachHeaders(builder);
                HttpResponse<String> resp = HTTP.send(builder.build(), HttpResponse.BodyHandlers.ofString());
                runOnMain(() -> callback.accept(resp.statusCode() == 200));
            } catch (Exception ignored) {
                runOnMain(() -> callback.accept(false));
            }
        }, HttpExecutor.INSTANCE);
    }

    /**
     * A non-blank instance is URL-encoded into the query, so "Spawn 2" becomes
     * "?instance=Spawn+2"; a null or blank instance leaves the query off. The callback gets the
     * 200 body or null.
     */
    public static void fetchHudState(String instance, Consumer<JsonObject> callback) {
        CompletableFuture.runAsync(() -> {
            try {
                String url = getBaseUrl() + "/hud-state" +
                    (instance != null && !instance.isBlank()
                        ? "?instance=" + URLEncoder.encode(instance, StandardCharsets.UTF_8) : "");
                var builder = VelneZaHttpRequests.newBuilder(URI.create(url))
                    .GET();
                attachHeaders(builder);
                HttpResponse<String> resp = HTTP.send(builder.build(), HttpResponse.BodyHandlers.ofString());
                if (resp.statusCode() == 200) {
                    JsonObject json = JsonParser.parseString(resp.body()).getAsJsonObject();
                    runOnMain(() -> callback.accept(json));
                    return;
                }
            } catch (Exception ignored) {}
            runOnMain(() -> callback.accept(null));
        }, HttpExecutor.INSTANCE);
    }

    /**
     * When method_18854 returns true the runnable runs at once on the calling thread; otherwise it
     * is handed to execute. If method_1551 returns null the runnable is dropped and the callback
     * never fires at all, so a caller waiting for a reply gets none.
     */
    private static void runOnMain(Runnable r) {
        class_310 mc = class_310.method_1551();
        if (mc == null || r == null) {
            return;
        }
        if (mc.method_18854()) {
            r.run();
        } else {
            mc.execute(r);
        }
    }
}
