/*
 * Client for a remote announcements backend. Each public method builds a path and, for writes, a
 * JSON body, then goes through get, post, patch or delete into sendRequest. sendRequest checks the
 * session, sends the request on HttpExecutor, and hands the parsed reply or an error text back
 * through mc().execute. The URL and admin key are read from VelneZaConfig on every call, so a
 * config change applies to the next request. parseBoard and parseAnnonce turn reply objects into
 * AnnonceBoard and Annonce, filling defaults for missing fields. The only shared state is the
 * client and the Gson instance.
 */
package net.velneza.annonces;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.time.Instant;
import java.time.LocalDateTime;
import java.time.OffsetDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.function.Consumer;

import net.velneza.VelneZaMod;
import net.velneza.client.session.SessionManager;
import net.velneza.config.VelneZaConfig;
import net.velneza.util.HttpExecutor;
import net.velneza.util.VelneZaHttpRequests;
import net.velneza.util.SharedHttpClient;
import net.minecraft.class_310;

public class AnnoncesApi {

    /**
     * One client shared with the rest of the program; the per-request five-second timeout is set
     * on each request, not here.
     */
    private static final HttpClient HTTP = SharedHttpClient.INSTANCE;
    /**
     * Used only to turn tag lists into JSON arrays for request bodies.
     */
    private static final Gson GSON = new Gson();

    /**
     * Resolved on every call, so the path is appended to the current backend URL; for example
     * "/boards" becomes the resolved URL plus "/api/annonces/boards".
     */
    private static String getBaseUrl() {
        return VelneZaConfig.getResolvedBackendUrl() + "/api/annonces";
    }

    /**
     * Read per request and sent as the x-admin-key header on every call, not only on admin
     * actions.
     */
    private static String getAdminKey() {
        return VelneZaConfig.getNpcAdminToken();
    }

    // ---- Boards Management ----

    public static void getBoards(Consumer<List<AnnonceBoard>> cb) {
        get("/boards", json -> {
            // Any failure reaches here as JsonNull through get, which is not an array, so the
            // callback then receives an empty list.
            List<AnnonceBoard> list = new ArrayList<>();
            if (json.isJsonArray()) for (JsonElement e : json.getAsJsonArray()) {
                list.add(parseBoard(e.getAsJsonObject()));
            }
            cb.accept(list);
        });
    }

    public static void getBoard(String boardId, Consumer<AnnonceBoard> cb) {
        get("/boards/" + boardId, json -> {
            // Both a failed request (JsonNull) and a reply that is not an object lead to a null
            // board.
            if (json.isJsonObject()) {
                cb.accept(parseBoard(json.getAsJsonObject()));
            } else {
                cb.accept(null);
            }
        });
    }

    public static void createBoard(String boardId, String displayName, String location, String type, String postPermission, String description, Consumer<AnnonceBoard> cb) {
        JsonObject body = new JsonObject();
        body.addProperty("id", boardId);
        // The board id is sent twice, so parseBoard falls back to the id when display_name is
        // missing.
        body.addProperty("name", boardId); // Internal name = ID
        body.addProperty("display_name", displayName);
        body.addProperty("location", location);
        body.addProperty("type", type);
        body.addProperty("post_permission", postPermission);
        body.addProperty("description", description);
        // Only the error path maps to null; a successful reply is passed straight to parseBoard,
        // and an empty 2xx body arrives as an empty object, which yields a board built entirely
        // from defaults.
        post("/boards", body, json -> cb.accept(parseBoard(json.getAsJsonObject())), err -> cb.accept(null));
    }

    public static void updateBoard(String boardId, String displayName, String location, String type, String postPermission, String description, Runnable onSuccess) {
        JsonObject body = new JsonObject();
        // Null arguments are left out of the body, so only the given fields are changed; with
        // every argument null the body is "{}".
        if (displayName != null) body.addProperty("display_name", displayName);
        if (location != null) body.addProperty("location", location);
        if (type != null) body.addProperty("type", type);
        if (postPermission != null) body.addProperty("post_permission", postPermission);
        if (description != null) body.addProperty("description", description);
        // Errors are dropped: onSuccess is simply not run, and the caller gets no signal of
        // failure.
        patch("/boards/" + boardId, body, json -> onSuccess.run(), err -> {});
    }

    public static void deleteBoard(String boardId, Runnable onSuccess) {
        // As with updateBoard, a failed delete is silent and onSuccess does not run.
        delete("/boards/" + boardId, json -> onSuccess.run(), err -> {});
    }

    // ---- Whitelist ----

    public static void addToWhitelist(String boardId, String playerUuid, String playerName, Runnable onSuccess) {
        JsonObject body = new JsonObject();
        body.addProperty("player_uuid", playerUuid);
        body.addProperty("player_name", playerName);
        // A failed add is ignored; only success is reported.
        post("/boards/" + boardId + "/whitelist", body, json -> onSuccess.run(), err -> {});
    }

    public static void removeFromWhitelist(String boardId, String playerUuid, Runnable onSuccess) {
        delete("/boards/" + boardId + "/whitelist/" + playerUuid, json -> onSuccess.run(), err -> {});
    }

    /**
     * Unlike addToWhitelist, failures reach onError with the response body, the exception message,
     * or "Session not validated".
     */
    public static void addToWhitelistByName(String boardId, String username, Runnable onSuccess, Consumer<String> onError) {
        JsonObject body = new JsonObject();
        body.addProperty("username", username);
        post("/boards/" + boardId + "/whitelist/add-by-name", body, json -> onSuccess.run(), onError);
    }

    public static void removeFromWhitelistByName(String boardId, String username, Runnable onSuccess, Consumer<String> onError) {
        // The username goes into the path as given, with no encoding step in this method.
        delete("/boards/" + boardId + "/whitelist/remove-by-name/" + username, json -> onSuccess.run(), onError);
    }

    // ---- Annonces Logic ----

    public static void getAnnonces(String boardId, int page, Consumer<JsonObject> cb, Consumer<String> onError) {
        // "NONE" is sent when mc().field_1724 is null, so the request still goes out without a
        // player value.
        String uuid = mc().field_1724 != null ? mc().field_1724.method_5667().toString() : "NONE";
        // limit=9 fixes the page size; the page number is passed through unchanged.
        sendRequest("GET", "/boards/" + boardId + "/annonces?page=" + page + "&limit=9&player_uuid=" + uuid, null, json -> {
            if (json.isJsonObject()) {
                cb.accept(json.getAsJsonObject());
            } else if (onError != null) {
                onError.accept("invalid_response");
            }
        }, onError);
    }

    public static void getAnnonces(String boardId, int page, Consumer<JsonObject> cb) {
        // In this overload, failures arrive as JsonNull through get, so cb receives null both on
        // error and on a non-object reply.
        String uuid = mc().field_1724 != null ? mc().field_1724.method_5667().toString() : "NONE";
        get("/boards/" + boardId + "/annonces?page=" + page + "&limit=9&player_uuid=" + uuid,
                json -> cb.accept(json.isJsonObject() ? json.getAsJsonObject() : null));
    }

    public static void postAnnonce(String boardId, String title, String content, List<String> tags, Consumer<Boolean> cb) {
        var mc = mc();
        // Without mc().field_1724 no request is made and false is delivered at once on the
        // caller's thread, not through mc().execute.
        if (mc.field_1724 == null) {
            cb.accept(false);
            return;
        }

        JsonObject body = new JsonObject();
        body.addProperty("title", title);
        body.addProperty("content", content);
        body.addProperty("player_uuid", mc.field_1724.method_5667().toString());
        body.addProperty("player_name", mc.field_1724.method_5477().getString());
        body.add("tags", GSON.toJsonTree(tags));

        post("/boards/" + boardId + "/annonces", body, json -> {
            cb.accept(true);
        }, err -> {
            cb.accept(false);
        });
    }

    /**
     * Posts with fixed author values instead of reading mc().field_1724, so it works even when
     * that field is null.
     */
    public static void adminPostAnnonce(String boardId, String title, String content, List<String> tags, boolean isPinned, String priority, int expiresInDays, Consumer<Boolean> cb) {
        JsonObject body = new JsonObject();
        body.addProperty("title", title);
        body.addProperty("content", content);
        body.addProperty("player_uuid", "SYSTEM");
        body.addProperty("player_name", "§6Admin");
        body.add("tags", GSON.toJsonTree(tags));
        body.addProperty("pinned", isPinned);
        body.addProperty("priority", priority);
        // Zero or a negative count leaves the field out of the body entirely.
        if (expiresInDays > 0) {
            body.addProperty("expires_in_days", expiresInDays);
        }

        post("/boards/" + boardId + "/annonces", body, json -> cb.accept(true), err -> cb.accept(false));
    }

    public static void deleteAnnonce(String boardId, String annonceId, Runnable onSuccess) {
        String uuid = mc().field_1724 != null ? mc().field_1724.method_5667().toString() : "NONE";
        // Failures are only logged, and onSuccess is not run.
        delete("/boards/" + boardId + "/annonces/" + annonceId + "?player_uuid=" + uuid,
                json -> onSuccess.run(), err -> VelneZaMod.LOGGER.error("[Annonces] Delete failed: " + err));
    }

    public static void updateAnnonce(String boardId, String annonceId, String title, String content, List<String> tags, Consumer<Boolean> cb) {
        String uuid = mc().field_1724 != null ? mc().field_1724.method_5667().toString() : "NONE";
        JsonObject body = new JsonObject();
        body.addProperty("title", title);
        body.addProperty("content", content);
        body.addProperty("player_uuid", uuid);
        body.add("tags", GSON.toJsonTree(tags));

        // The player value is sent both in the query string and in the body.
        patch("/boards/" + boardId + "/annonces/" + annonceId + "?player_uuid=" + uuid, body, json -> cb.accept(true), err -> cb.accept(false));
    }

    // ---- Common Actions ----

    public static void checkPermissions(String boardId, Consumer<JsonElement> cb) {
        // The raw reply is passed on, so on failure cb receives JsonNull rather than an object.
        String uuid = mc().field_1724 != null ? mc().field_1724.method_5667().toString() : "NONE";
        get("/boards/" + boardId + "/permissions?player_uuid=" + uuid, cb);
    }

    public static void recordView(String boardId, String annonceId) {
        // The empty body still makes post send "{}" with a body publisher.
        JsonObject body = new JsonObject();
        // Both results are discarded, so a failed view count is never reported.
        post("/boards/" + boardId + "/annonces/" + annonceId + "/view", body, json -> {}, err -> {});
    }

    public static void purgeExpired(Consumer<Integer> cb) {
        post("/admin/purge", new JsonObject(), json -> {
            // Any failure, a reply that is not an object, or a reply without deletedCount all give
            // 0, so 0 cannot tell a failure from an empty purge.
            if (json.isJsonObject() && json.getAsJsonObject().has("deletedCount")) {
                cb.accept(json.getAsJsonObject().get("deletedCount").getAsInt());
            } else {
                cb.accept(0);
            }
        }, err -> cb.accept(0));
    }

    // ---- Parsers ----

    public static AnnonceBoard parseBoard(JsonObject o) {
        // A missing typeInfo becomes an empty object, so each lookup below takes its default.
        JsonObject typeInfo = o.has("typeInfo") ? o.getAsJsonObject("typeInfo") : new JsonObject();
        String hexColor = typeInfo.has("color") ? typeInfo.get("color").getAsString() : "#4A90D9";

        AnnonceBoard.PostPermission perm;
        try {
            String pStr = o.has("post_permission") ? o.get("post_permission").getAsString() : "ADMIN";
            // An unknown name or a value that is not a string throws, and the catch falls back to
            // ADMIN.
            perm = AnnonceBoard.PostPermission.valueOf(pStr);
        } catch (Exception e) { perm = AnnonceBoard.PostPermission.ADMIN; }

        List<AnnonceBoard.AnnoncePlacement> placements = new ArrayList<>();
        // Each placement entry must hold id, x, y, z and dimension; a missing one makes get return
        // null, and the resulting exception is thrown to the caller because this loop has no
        // catch.
        if (o.has("placements") && o.get("placements").isJsonArray()) {
            for (JsonElement ple : o.getAsJsonArray("placements")) {
                JsonObject po = ple.getAsJsonObject();
                placements.add(new AnnonceBoard.AnnoncePlacement(
                    po.get("id").getAsInt(), po.get("x").getAsDouble(), po.get("y").getAsDouble(), po.get("z").getAsDouble(), po.get("dimension").getAsString()
                ));
            }
        }

        // Display name prefers display_name, then name, then "?"; is_multiple counts as false when
        // absent.
        return new AnnonceBoard(
                o.has("id") ? o.get("id").getAsString() : "?",
                o.has("display_name") ? o.get("display_name").getAsString() : (o.has("name") ? o.get("name").getAsString() : "?"),
                o.has("location") ? o.get("location").getAsString() : "",
                o.has("type") ? o.get("type").getAsString() : "GENERAL",
                typeInfo.has("label") ? typeInfo.get("label").getAsString() : "Général",
                typeInfo.has("icon") ? typeInfo.get("icon").getAsString() : "📢",
                AnnonceBoard.parseHexColor(hexColor),
                perm,
                o.has("is_multiple") && o.get("is_multiple").getAsBoolean(),
                placements,
                o.has("description") ? o.get("description").getAsString() : ""
        );
    }

    public static Annonce parseAnnonce(JsonObject o) {
        List<String> tags = new ArrayList<>();
        // Tags that are not an array are ignored, leaving an empty list.
        if (o.has("tags") && o.get("tags").isJsonArray()) {
            for (JsonElement t : o.getAsJsonArray("tags")) tags.add(t.getAsString());
        }

        // can_edit falls back to can_manage when absent, and null or missing dates become 0
        // through the same rule as an unparseable date.
        return new Annonce(
                o.has("id") ? o.get("id").getAsString() : "?",
                o.has("board_id") ? o.get("board_id").getAsString() : "?",
                o.has("title") ? o.get("title").getAsString() : "",
                o.has("content") ? o.get("content").getAsString() : "",
                o.has("player_uuid") ? o.get("player_uuid").getAsString() : "?",
                o.has("player_name") ? o.get("player_name").getAsString() : "?",
                tags,
                o.has("priority") ? o.get("priority").getAsString() : "NORMAL",
                o.has("pinned") && o.get("pinned").getAsBoolean(),
                o.has("expires_at") && !o.get("expires_at").isJsonNull() ? parseIsoDate(o.get("expires_at").getAsString()) : 0L,
                o.has("created_at") && !o.get("created_at").isJsonNull() ? parseIsoDate(o.get("created_at").getAsString()) : 0L,
                o.has("views") ? o.get("views").getAsInt() : 0,
                o.has("can_manage") && o.get("can_manage").getAsBoolean(),
                o.has("can_edit") ? o.get("can_edit").getAsBoolean() : (o.has("can_manage") && o.get("can_manage").getAsBoolean())
        );
    }

    /**
     * Parse une date renvoyée par le serveur en millisecondes epoch.
     * Formats acceptés :
     *   - ISO avec offset ou Z, millisecondes comprises
     *   - ISO sans fuseau (interprétée dans le fuseau système)
     *   - avec espace au lieu de T
     *
     * Si aucun format ne convient, on retourne 0 (aucune date).
     */
    private static long parseIsoDate(String iso) {
        // Missing and unparseable dates both return 0, so callers cannot tell them apart.
        if (iso == null || iso.isEmpty()) return 0L;

        // Tentative 1 : OffsetDateTime avec ISO_DATE_TIME (gère offsets + Z + ms)
        try {
            // Needs an offset or Z; a string without a zone fails here because OffsetDateTime
            // cannot be built without an offset.
            return OffsetDateTime.parse(iso, DateTimeFormatter.ISO_DATE_TIME)
                    .toInstant().toEpochMilli();
        } catch (Exception ignored) {}

        // Tentative 2 : Instant direct
        try {
            // Instant.parse also requires a zone, so a zoneless string falls through to the third
            // attempt.
            return Instant.parse(iso).toEpochMilli();
        } catch (Exception ignored) {}

        // Tentative 3 : LocalDateTime (sans tz), interprétée en TZ système
        try {
            // Tolérance pour le format avec espace au lieu de T
            String withT = iso.replace(" ", "T");
            // Every space is replaced, so a "date time" form with a space becomes the T form; the
            // result depends on the machine's default zone.
            return LocalDateTime.parse(withT)
                    .atZone(ZoneId.systemDefault())
                    .toInstant().toEpochMilli();
        } catch (Exception ignored) {}

        // Échec total : la date est inexploitable, on retourne 0
        return 0L;
    }

    // ---- Internal HTTP Helpers ----

    private static void get(String path, Consumer<JsonElement> cb) {
        // Failures are turned into JsonNull, so get callbacks are always called and must check the
        // element type instead of having an error path.
        sendRequest("GET", path, null, cb, err -> cb.accept(JsonNull.INSTANCE));
    }

    private static void post(String path, JsonObject body, Consumer<JsonElement> onSuccess, Consumer<String> onError) {
        sendRequest("POST", path, body, onSuccess, onError);
    }

    private static void patch(String path, JsonObject body, Consumer<JsonElement> onSuccess, Consumer<String> onError) {
        sendRequest("PATCH", path, body, onSuccess, onError);
    }

    private static void delete(String path, Consumer<JsonElement> onSuccess, Consumer<String> onError) {
        sendRequest("DELETE", path, null, onSuccess, onError);
    }

    /**
     * Either callback may be null; both are run through mc().execute, never on the HttpExecutor
     * thread.
     */
    private static void sendRequest(String method, String path, JsonObject body, Consumer<JsonElement> onSuccess, Consumer<String> onError) {
        // No request is sent without a validated session; onError gets "Session not validated",
        // which get turns into JsonNull.
        if (!SessionManager.isValidated()) {
            if (onError != null) runMain(() -> onError.accept("Session not validated"));
            return;
        }

        // Blocking send runs on HttpExecutor, so the calling thread returns immediately.
        CompletableFuture.runAsync(() -> {
            try {
                HttpRequest.Builder builder = VelneZaHttpRequests.newBuilder()
                        .uri(URI.create(getBaseUrl() + path))
                        .timeout(Duration.ofSeconds(5))
                        .header("Content-Type", "application/json")
                        .header("x-admin-key", getAdminKey());

                // mc().field_1724 is read again here on the worker thread; the header value has
                // dashes removed and is lowercased, so "AB-CD" becomes "abcd".
                if (mc().field_1724 != null) {
                    builder.header("X-Player-UUID", mc().field_1724.method_5845().replace("-", "").toLowerCase());
                }

                // GET and DELETE pass a null body and are sent with noBody; the others send the
                // body as UTF-8 JSON.
                if (body != null) {
                    builder.method(method, HttpRequest.BodyPublishers.ofString(body.toString(), StandardCharsets.UTF_8));
                } else {
                    builder.method(method, HttpRequest.BodyPublishers.noBody());
                }

                HttpResponse<String> resp = HTTP.send(builder.build(), HttpResponse.BodyHandlers.ofString());
                // Integer division keeps only the hundreds digit, so 200 through 299 give 2 and
                // count as success; for example 204 / 100 is 2, while 304 / 100 is 3.
                if (resp.statusCode() / 100 == 2) {
                    // An empty 2xx body becomes an empty object; an unparseable body throws and
                    // reaches onError through the catch.
                    JsonElement json = resp.body().isEmpty() ? new JsonObject() : JsonParser.parseString(resp.body());
                    if (onSuccess != null) runMain(() -> onSuccess.accept(json));
                } else {
                    // The raw response body becomes the error text, which may be empty.
                    if (onError != null) runMain(() -> onError.accept(resp.body()));
                }
            } catch (Exception e) {
                // The exception message may be null, and onError then receives null.
                VelneZaMod.LOGGER.error("[Annonces] " + method + " error: " + e.getMessage());
                if (onError != null) runMain(() -> onError.accept(e.getMessage()));
            }
        }, HttpExecutor.INSTANCE);
    }

    /**
     * Looked up on every call, so no client reference is held in a field.
     */
    private static class_310 mc() {
        return class_310.method_1551();
    }

    /**
     * Every asynchronous callback goes through mc().execute rather than running on the
     * HttpExecutor thread.
     */
    private static void runMain(Runnable r) {
        mc().execute(r);
    }
}
