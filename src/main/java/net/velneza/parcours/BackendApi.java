/*
 * Sends the parcours client's HTTP requests to a backend and hands the parsed JSON back to
 * callers. Public methods build a path and JSON body, then go through getPublic, postPublic,
 * postWithKey or deleteWithKey. Those helpers run the request on HttpExecutor.INSTANCE and attach
 * the session key and player identity headers. Each callback is delivered through runOnMain. Admin
 * writes are refused locally, with no network call, unless hasAdminAccess passes. The volatile
 * lastError field is shared by all helpers and holds the text of the most recent recorded failure,
 * or "" after the most recent recorded success.
 */
package net.velneza.parcours;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.function.Consumer;

import net.velneza.client.commands.VelneZaCommands;
import net.velneza.client.session.SessionManager;
import net.velneza.pokevent.PokeventState;
import net.velneza.util.HttpExecutor;
import net.velneza.util.VelneZaDiagnostics;
import net.velneza.util.VelneZaHttpRequests;
import net.velneza.util.SharedHttpClient;
import net.minecraft.class_310;

/**
 * Couche de communication Client -> Backend.
 *
 * - GET : liste, lb, ranking, getParcours, score perso
 * - POST : submit run, start, progress, abort
 * - POST/DELETE admin (x-admin-key) : creation, suppression, sets de points
 */
public class BackendApi {

    /**
     * Single client reused by every helper below; each request sets its own timeout of 10 seconds.
     */
    private static final HttpClient HTTP = SharedHttpClient.INSTANCE;
    private static final Gson GSON = new Gson();
    /**
     * Written from HttpExecutor worker tasks and read from any thread, hence volatile. Concurrent
     * requests race on it, so it reflects whichever request wrote last. Only some outcomes write
     * it: postPublic with a null callback leaves it untouched on a non-2xx reply.
     */
    private static volatile String lastError = "";

    public static String getLastError() {
        return lastError;
    }

    /**
     * Strips an optional leading "/" and "warp" command word, case-insensitively, before the name.
     * For example "/warp Spawn " becomes "Spawn", "WARP  hub" becomes "hub", "spawn" stays
     * "spawn", and null becomes "".
     */
    static String normalizeWarpName(String raw) {
        if (raw == null) return "";
        return raw.trim().replaceFirst("(?i)^/?warp\\s+", "").trim();
    }

    // ===========================================
    //  GET - Parcours
    // ===========================================

    public static void listParcours(Consumer<List<JsonObject>> callback) {
        // The callback receives null when the request fails or the reply is not a JSON array.
        // Otherwise it receives a new list that holds only the object elements.
        getPublic("/", json -> {
            if (json == null || !json.isJsonArray()) { callback.accept(null); return; }
            JsonArray arr = json.getAsJsonArray();
            List<JsonObject> list = new ArrayList<>();
            for (JsonElement e : arr) {
                // Null and non-object entries such as strings or numbers are dropped silently, so
                // the list can be shorter than the array.
                if (e != null && e.isJsonObject()) list.add(e.getAsJsonObject());
            }
            callback.accept(list);
        });
    }

    public static void getParcours(String name, Consumer<JsonObject> callback) {
        // The name is appended raw, with no URL encoding, so it must already be a valid path
        // segment.
        getPublic("/" + name, json -> {
            if (json == null) { callback.accept(null); return; }
            callback.accept(json.getAsJsonObject());
        });
    }

    // ===========================================
    //  POST - Administration des parcours (admin key)
    // ===========================================

    public static void saveParcours(String name, String displayName,
                                     List<Map<String, Object>> rings,
                                     Consumer<Boolean> callback) {
        // Passing a null playlist means the body carries no "playlist" key at all, rather than an
        // empty array.
        saveParcours(name, displayName, rings, null, callback);
    }

    /**
     * Fills difficulty, types, mobility, ring colour and time limit from VelneZaCommands at the
     * moment of the call, then delegates to the seven-option overload chain.
     */
    public static void saveParcours(String name, String displayName,
                                     List<Map<String, Object>> rings,
                                     List<String> playlist,
                                     Consumer<Boolean> callback) {
        // Missing options are read from the current VelneZaCommands editing state at call time.
        // The lists are copied so that later edits to that state do not alter this request.
        saveParcours(name, displayName, rings, playlist,
                VelneZaCommands.editingDifficulty,
                new ArrayList<>(VelneZaCommands.editingParcoursType),
                new ArrayList<>(VelneZaCommands.editingMobility),
                VelneZaCommands.editingRingColor,
                VelneZaCommands.editingMaxTimeMs,
                callback);
    }

    public static void saveParcours(String name, String displayName,
                                     List<Map<String, Object>> rings,
                                     List<String> playlist,
                                     int difficulty,
                                     List<String> parcoursType,
                                     List<String> mobility,
                                     Consumer<Boolean> callback) {
        // Only the ring colour and time limit come from the shared editing state here; the caller
        // supplies the other options.
        saveParcours(name, displayName, rings, playlist, difficulty, parcoursType, mobility,
                VelneZaCommands.editingRingColor, VelneZaCommands.editingMaxTimeMs, callback);
    }

    public static void saveParcours(String name, String displayName,
                                     List<Map<String, Object>> rings,
                                     List<String> playlist,
                                     int difficulty,
                                     List<String> parcoursType,
                                     List<String> mobility,
                                     String ringColor,
                                     Consumer<Boolean> callback) {
        // The time limit still comes from VelneZaCommands.editingMaxTimeMs; this overload goes on
        // to the fixed metadata defaults.
        saveParcours(name, displayName, rings, playlist, difficulty, parcoursType, mobility, ringColor,
                VelneZaCommands.editingMaxTimeMs, callback);
    }

    public static void saveParcours(String name, String displayName,
                                     List<Map<String, Object>> rings,
                                     List<String> playlist,
                                     int difficulty,
                                     List<String> parcoursType,
                                     List<String> mobility,
                                     String ringColor,
                                     long maxTimeMs,
                                     Consumer<Boolean> callback) {
        // Fixed defaults for the metadata fields: an empty warp name, the elytra item id, an empty
        // description, and enabled set to true.
        saveParcours(name, displayName, rings, playlist, difficulty, parcoursType, mobility, ringColor,
                maxTimeMs, "", "minecraft:elytra", "", true, callback);
    }

    public static void saveParcours(String name, String displayName,
                                     List<Map<String, Object>> rings,
                                     List<String> playlist,
                                     int difficulty,
                                     List<String> parcoursType,
                                     List<String> mobility,
                                     String ringColor,
                                     long maxTimeMs,
                                     String warpName,
                                     String itemId,
                                     String description,
                                     boolean enabled,
                                     Consumer<Boolean> callback) {
        // Builds the body with snake_case keys, except name and displayName. Each optional field
        // is sent only when meaningful, so the backend's own defaults apply to the ones left out.
        JsonObject body = new JsonObject();
        body.addProperty("name", name);
        body.addProperty("displayName", displayName);
        body.add("rings", GSON.toJsonTree(rings));
        if (playlist != null) {
            body.add("playlist", GSON.toJsonTree(playlist));
        }
        // A difficulty of 0 or below leaves the key out, rather than sending it.
        if (difficulty > 0) {
            body.addProperty("difficulty", difficulty);
        }
        // Null and empty type or mobility lists are both omitted, so an admin cannot send an
        // explicit empty list through this method.
        if (parcoursType != null && !parcoursType.isEmpty()) {
            body.add("parcours_type", GSON.toJsonTree(parcoursType));
        }
        if (mobility != null && !mobility.isEmpty()) {
            body.add("mobility", GSON.toJsonTree(mobility));
        }
        // A null colour is sent as "green", whereas savePokeKart falls back to "cyan".
        body.addProperty("ring_color", ringColor != null ? ringColor : "green");
        body.addProperty("warp_name", normalizeWarpName(warpName));
        body.addProperty("item_id", itemId != null ? itemId : "minecraft:elytra");
        body.addProperty("description", description != null ? description : "");
        body.addProperty("enabled", enabled);
        // Non-positive limits become the 300000 ms default and are then clamped to 10000..3600000.
        // For example 0 becomes 300000, 5000 becomes 10000, and 4000000 becomes 3600000.
        long requestedMaxTimeMs = maxTimeMs > 0 ? maxTimeMs : 300000L;
        requestedMaxTimeMs = Math.min(Math.max(requestedMaxTimeMs, 10000L), 3600000L);
        body.addProperty("max_time_ms", requestedMaxTimeMs);
        // Captured as a final copy because the reassigned local cannot be used inside the lambda
        // below.
        final long expectedMaxTimeMs = requestedMaxTimeMs;

        postAdmin("/", body, resp -> {
            // Counts as success only when there is no "error", "success" is absent or true, and
            // the backend echoes max_time_ms equal to the clamped value. A reply with no
            // max_time_ms fails even if it reports no error; sending 5000 expects 10000 back.
            boolean success = resp != null
                && !resp.has("error")
                && (!resp.has("success") || resp.get("success").getAsBoolean())
                && resp.has("max_time_ms")
                && !resp.get("max_time_ms").isJsonNull()
                && resp.get("max_time_ms").getAsLong() == expectedMaxTimeMs;
            if (success) {
                VelneZaDiagnostics.info("[Parcours] Sauvegardé : " + name
                    + " (limite " + expectedMaxTimeMs + " ms)");
            } else {
                ParcoursMod.LOGGER.error("[Parcours] Échec sauvegarde ou timer non confirmé : "
                    + name + " (attendu " + expectedMaxTimeMs + " ms)");
            }
            // A null callback is allowed; the outcome is then only logged.
            if (callback != null) runOnMain(() -> callback.accept(success));
        });
    }


    public static void savePokeKart(String name, String displayName,
                                    List<Map<String, Object>> rings,
                                    List<Map<String, Object>> startSlots,
                                    List<Map<String, Object>> itemBoxes,
                                    List<Map<String, Object>> boostPads,
                                    List<Map<String, Object>> rocketGuides,
                                    List<String> slowSurfaceBlocks,
                                    List<Map<String, Object>> recoveryZones,
                                    List<String> playlist,
                                    int laps,
                                    String warpName,
                                    int maxPlayers,
                                    long maxTimeMs,
                                    String ringColor,
                                    Consumer<Boolean> callback) {
        JsonObject body = new JsonObject();
        body.addProperty("name", name);
        body.addProperty("displayName", displayName);
        // The game_mode tag is what the success check below requires the backend to echo back as
        // "pokekart".
        body.addProperty("game_mode", "pokekart");
        body.add("rings", GSON.toJsonTree(rings));
        body.add("start_slots", GSON.toJsonTree(startSlots));
        // Null lists are sent as empty JSON arrays so that every key is always present, unlike
        // saveParcours, which omits keys.
        body.add("item_boxes", GSON.toJsonTree(itemBoxes != null ? itemBoxes : List.of()));
        body.add("boost_pads", GSON.toJsonTree(boostPads != null ? boostPads : List.of()));
        body.add("rocket_guides", GSON.toJsonTree(rocketGuides != null ? rocketGuides : List.of()));
        body.add("slow_surface_blocks", GSON.toJsonTree(slowSurfaceBlocks != null ? slowSurfaceBlocks : List.of()));
        body.add("recovery_zones", GSON.toJsonTree(recoveryZones != null ? recoveryZones : List.of()));
        body.add("playlist", GSON.toJsonTree(playlist != null ? playlist : List.of()));
        // Laps are clamped to 1..99, so 0 becomes 1 and 150 becomes 99. Players are clamped to
        // 2..16 two lines below.
        body.addProperty("laps", Math.max(1, Math.min(99, laps)));
        body.addProperty("warp_name", normalizeWarpName(warpName));
        body.addProperty("max_players", Math.max(2, Math.min(16, maxPlayers)));
        // Sent as given, without the default or clamping that saveParcours applies.
        body.addProperty("max_time_ms", maxTimeMs);
        body.addProperty("ring_color", ringColor == null ? "cyan" : ringColor);
        body.addProperty("enabled", true);

        postAdmin("/", body, resp -> {
            // Success needs no error, a success flag that is absent or true, and a game_mode that
            // equals "pokekart" ignoring case. A reply without game_mode is a failure.
            boolean success = resp != null && !resp.has("error")
                && (!resp.has("success") || resp.get("success").getAsBoolean())
                && resp.has("game_mode") && "pokekart".equalsIgnoreCase(resp.get("game_mode").getAsString());
            if (!success) {
                ParcoursMod.LOGGER.error("[PokeKart] Le backend n'a pas confirmé le type PokeKart pour : " + name);
            }
            if (callback != null) runOnMain(() -> callback.accept(success));
        });
    }

    public static void deleteParcours(String name, Consumer<Boolean> callback) {
        // Goes through deleteWithKey, so the hasAdminAccess gate applies. A blocked call still
        // calls back with false.
        deleteWithKey("/" + name, ParcoursMod.getAdminKey(), resp -> {
            // Any object that carries "error" counts as failure, whether it comes from the backend
            // or from the helper's own errorResponse.
            boolean success = resp != null && !resp.has("error");
            if (success) VelneZaDiagnostics.info("[Parcours] Supprimé : " + name);
            else ParcoursMod.LOGGER.error("[Parcours] Échec suppression : " + name);
            if (callback != null) runOnMain(() -> callback.accept(success));
        });
    }

    public static void resetParcoursLeaderboard(String name, Consumer<Boolean> callback) {
        // An empty JSON object is posted because the path alone identifies the leaderboard to
        // reset.
        postAdmin("/" + name + "/reset", new JsonObject(), resp -> {
            boolean success = resp != null && !resp.has("error");
            if (success) VelneZaDiagnostics.info("[Parcours] Leaderboard réinitialisé : " + name);
            else ParcoursMod.LOGGER.error("[Parcours] Échec réinitialisation : " + name);
            if (callback != null) runOnMain(() -> callback.accept(success));
        });
    }

    // ===========================================
    //  GET - Leaderboard
    // ===========================================

    public static void getLeaderboard(String parcoursName, int limit, Consumer<JsonArray> callback) {
        // The callback receives null on failure. The global variant below returns an empty array
        // instead, so callers must handle the two cases differently.
        getPublic("/" + parcoursName + "/leaderboard?limit=" + limit, json -> {
            if (json == null || !json.isJsonArray()) { callback.accept(null); return; }
            callback.accept(json.getAsJsonArray());
        });
    }

    public static void getGlobalLeaderboard(int limit, Consumer<JsonArray> callback) {
        getPublic("/scores/ranking?limit=" + limit, json -> {
            // A failure and a non-array reply both become an empty array, so callers never see
            // null from this method.
            if (json == null || !json.isJsonArray()) { callback.accept(new JsonArray()); return; }
            callback.accept(json.getAsJsonArray());
        });
    }

    // ===========================================
    //  POST - Métadonnées parcours (admin key)
    // ===========================================

    public static void saveParcoursMetadata(String name, String displayName,
                                             String warpName, String itemId,
                                             String description, boolean enabled,
                                             Consumer<Boolean> callback) {
        JsonObject body = new JsonObject();
        // This endpoint uses camelCase keys (warpName, itemId), whereas saveParcours sends
        // warp_name and item_id for the same data.
        body.addProperty("displayName", displayName != null ? displayName : "");
        body.addProperty("warpName", normalizeWarpName(warpName));
        body.addProperty("itemId", itemId != null ? itemId : "minecraft:elytra");
        body.addProperty("description", description != null ? description : "");
        body.addProperty("enabled", enabled);
        // The outcome is not logged here; callers learn it only through the callback.
        postAdmin("/" + name + "/metadata", body, resp -> {
            boolean success = resp != null && !resp.has("error") && (!resp.has("success") || resp.get("success").getAsBoolean());
            if (callback != null) runOnMain(() -> callback.accept(success));
        });
    }

    // ===========================================
    //  POST - Session
    // ===========================================

    public static void startSession(String parcoursName, Runnable callback) {
        class_310 mc = class_310.method_1551();
        // When field_1724 is null the method returns without sending anything and without calling
        // back, so callers must not wait on the callback.
        if (mc.field_1724 == null) return;
        JsonObject body = new JsonObject();
        body.addProperty("playerUuid", mc.field_1724.method_5667().toString());
        body.addProperty("parcoursName", parcoursName);
        // The reply is ignored. The callback runs after any reply, including an error object or a
        // connection failure.
        postPublic("/start", body, resp -> {
            if (callback != null) runOnMain(callback);
        });
    }

    public static void reportProgress(String parcoursName, int ringsPassed, boolean mounted) {
        class_310 mc = class_310.method_1551();
        if (mc.field_1724 == null) return;
        JsonObject body = new JsonObject();
        body.addProperty("playerUuid", mc.field_1724.method_5667().toString());
        body.addProperty("parcoursName", parcoursName);
        // Negative counts are raised to 0, so -3 is sent as 0.
        body.addProperty("ringsPassed", Math.max(0, ringsPassed));
        body.addProperty("mounted", mounted);
        // A null callback makes postPublic skip parsing and success handling, so this progress
        // report is fire-and-forget.
        postPublic("/progress", body, null);
    }

    public static void abortSession(String parcoursName) {
        class_310 mc = class_310.method_1551();
        // Blank or null parcours names are rejected here, unlike startSession and reportProgress,
        // which send whatever name they get.
        if (mc.field_1724 == null || parcoursName == null || parcoursName.isBlank()) return;
        JsonObject body = new JsonObject();
        body.addProperty("playerUuid", mc.field_1724.method_5667().toString());
        body.addProperty("parcoursName", parcoursName);
        postPublic("/abort", body, null);
    }

    // ===========================================
    //  POST - Submit Run
    // ===========================================

    public static void submitRun(String parcoursName, long timeMs, boolean vehicleCompliant,
                                  int ringsPassed, Consumer<JsonObject> onDone) {
        class_310 mc = class_310.method_1551();
        // Nothing is sent and onDone is never called when field_1724 is null.
        if (mc.field_1724 == null) return;
        JsonObject body = new JsonObject();
        body.addProperty("playerUuid", mc.field_1724.method_5667().toString());
        body.addProperty("playerName", mc.field_1724.method_5477().getString());
        body.addProperty("timeMs", timeMs);
        body.addProperty("vehicleCompliant", vehicleCompliant);
        body.addProperty("ringsPassed", Math.max(0, ringsPassed));
        // Posting to the parcours leaderboard path records the run; the player name travels with
        // the UUID.
        postPublic("/" + parcoursName + "/leaderboard", body, resp -> {
            if (resp != null) VelneZaDiagnostics.info("[Parcours] Run soumis : " + ParcoursManager.formatTime(timeMs));
            // onDone receives either the parsed reply or an object holding "error", never null
            // from postPublic.
            if (onDone != null) runOnMain(() -> onDone.accept(resp));
        });
    }

    // ===========================================
    //  GET - Score
    // ===========================================

    public static void getMyScore(Consumer<JsonObject> callback) {
        class_310 mc = class_310.method_1551();
        // As in startSession, a null field_1724 means no request and no callback.
        if (mc.field_1724 == null) return;
        String uuid = mc.field_1724.method_5667().toString();
        // Uses method_5667's string form in the path, which is a different source from the
        // X-Player-UUID header, since that header prefers the SessionManager value and strips
        // dashes.
        getPublic("/scores/" + uuid, json -> {
            if (json == null) { callback.accept(null); return; }
            callback.accept(json.getAsJsonObject());
        });
    }

    // ===========================================
    //  POST - Admin scores
    // ===========================================

    public static void adminSetPoints(String uuid, int points) {
        JsonObject body = new JsonObject();
        body.addProperty("points", points);
        body.addProperty("reason", "admin-command");
        // The reply is not inspected; the log line is written for every response, including error
        // objects.
        postAdmin("/scores/" + uuid + "/set", body, resp ->
            VelneZaDiagnostics.info("[Parcours] Set " + points + " pts -> " + uuid));
    }

    public static void adminAddPoints(String uuid, int points) {
        JsonObject body = new JsonObject();
        body.addProperty("points", points);
        body.addProperty("reason", "admin-command");
        postAdmin("/scores/" + uuid + "/add", body, resp ->
            VelneZaDiagnostics.info("[Parcours] Add " + points + " pts -> " + uuid));
    }

    public static void addModoParcours(String username, Consumer<Boolean> callback) {
        JsonObject body = new JsonObject();
        body.addProperty("username", username);
        // Sent through postAdmin, so it is subject to the local admin gate and carries the admin
        // key headers.
        postAdmin("/add-modo", body, resp -> {
            boolean ok = resp != null && !resp.has("error");
            if (callback != null) runOnMain(() -> callback.accept(ok));
        });
    }

    // ===========================================
    //  HTTP core
    // ===========================================

    private static boolean hasAdminAccess() {
        // A validated session alone grants access. Otherwise either PokeventState flag is enough.
        // This is a local check; the backend decides separately.
        if (SessionManager.isValidated()) {
            return true;
        }
        return PokeventState.isModoParcours || PokeventState.isGlobalAdmin;
    }

    private static void getPublic(String path, Consumer<JsonElement> callback) {
        // Runs the blocking send on HttpExecutor.INSTANCE so that the calling thread is not held
        // for up to the 10 s timeout.
        CompletableFuture.runAsync(() -> {
            try {
                HttpRequest.Builder builder = VelneZaHttpRequests.newBuilder()
                        .uri(URI.create(ParcoursMod.getBackendUrl() + path))
                        .header("Content-Type", "application/json")
                        .timeout(Duration.ofSeconds(10))
                        .GET();
                // The identity header is added before the session key here. postWithKey adds it
                // after, but header order does not change the request's meaning.
                attachAuthenticatedIdentity(builder);

                String sessionKey = SessionManager.getSessionKey();
                if (sessionKey != null && !sessionKey.isEmpty()) {
                    builder.header("X-Session-Key", sessionKey);
                }

                HttpResponse<String> resp = HTTP.send(builder.build(), HttpResponse.BodyHandlers.ofString());
                // Only exactly 200 counts as success for GETs. A 204 or 201 takes the error
                // branch, and the callback gets null.
                if (resp.statusCode() == 200) {
                    lastError = "";
                    // A body that is not valid JSON throws, so the catch below sets lastError and
                    // calls back with null.
                    JsonElement json = JsonParser.parseString(resp.body());
                    runOnMain(() -> callback.accept(json));
                } else {
                    lastError = responseError(resp.statusCode(), resp.body());
                    ParcoursMod.LOGGER.error("[Parcours] GET(public) error path {}: {}", path, resp.statusCode());
                    runOnMain(() -> callback.accept(null));
                }
            } catch (Exception e) {
                // Covers timeouts, connection failures and parse errors alike. lastError gets the
                // exception type and message, for example "HttpTimeoutException: request timed
                // out".
                lastError = connectionError(e);
                ParcoursMod.LOGGER.error("[Parcours] GET(public) error path {}: {}", path, e.getMessage());
                runOnMain(() -> callback.accept(null));
            }
        }, HttpExecutor.INSTANCE);
    }

    private static void get(String path, Consumer<JsonElement> callback) {
        if (!SessionManager.isValidated()) {
            if (callback != null) runOnMain(() -> callback.accept(null));
            return;
        }
        CompletableFuture.runAsync(() -> {
            try {
                HttpRequest.Builder builder = VelneZaHttpRequests.newBuilder()
                        .uri(URI.create(ParcoursMod.getBackendUrl() + path))
                        .header("Content-Type", "application/json")
                        .timeout(Duration.ofSeconds(10))
                        .GET();
                attachAuthenticatedIdentity(builder);

                String sessionKey = SessionManager.getSessionKey();
                if (sessionKey != null && !sessionKey.isEmpty()) {
                    builder.header("X-Session-Key", sessionKey);
                }
                HttpRequest req = builder.build();
                HttpResponse<String> resp = HTTP.send(req, HttpResponse.BodyHandlers.ofString());
                if (resp.statusCode() == 200) {
                    lastError = "";
                    JsonElement json = JsonParser.parseString(resp.body());
                    runOnMain(() -> callback.accept(json));
                } else {
                    lastError = responseError(resp.statusCode(), resp.body());
                    ParcoursMod.LOGGER.error("[Parcours] GET error path {}: {}", path, resp.statusCode());
                    runOnMain(() -> callback.accept(null));
                }
            } catch (Exception e) {
                lastError = connectionError(e);
                ParcoursMod.LOGGER.error("[Parcours] GET error path {}: {}", path, e.getMessage());
                runOnMain(() -> callback.accept(null));
            }
        }, HttpExecutor.INSTANCE);
    }

    private static void postPublic(String path, JsonObject body, Consumer<JsonObject> callback) {
        // Unlike postWithKey, there is no admin gate, so session and progress calls work for every
        // player.
        CompletableFuture.runAsync(() -> {
            try {
                HttpRequest.Builder builder = VelneZaHttpRequests.newBuilder()
                        .uri(URI.create(ParcoursMod.getBackendUrl() + path))
                        .header("Content-Type", "application/json")
                        .timeout(Duration.ofSeconds(10))
                        .POST(HttpRequest.BodyPublishers.ofString(body.toString(), StandardCharsets.UTF_8));
                attachAuthenticatedIdentity(builder);

                String sessionKey = SessionManager.getSessionKey();
                if (sessionKey != null && !sessionKey.isEmpty()) {
                    builder.header("X-Session-Key", sessionKey);
                }

                HttpResponse<String> resp = HTTP.send(builder.build(), HttpResponse.BodyHandlers.ofString());
                // With a null callback the status is never examined and lastError is not cleared
                // or set for HTTP errors. Only exceptions update it.
                if (callback != null) {
                    // Any 2xx passes: 201 / 100 and 204 / 100 both equal 2.
                    if (resp.statusCode() / 100 == 2) {
                        lastError = "";
                        // An empty or non-object body makes getAsJsonObject throw, and the catch
                        // turns that into an error object for the callback.
                        JsonObject json = JsonParser.parseString(resp.body()).getAsJsonObject();
                        runOnMain(() -> callback.accept(json));
                    } else {
                        JsonObject error = errorResponse(resp.statusCode(), resp.body());
                        ParcoursMod.LOGGER.error("[Parcours] POST(public) error path {}: {}", path, resp.statusCode());
                        runOnMain(() -> callback.accept(error));
                    }
                }
            } catch (Exception e) {
                lastError = connectionError(e);
                ParcoursMod.LOGGER.error("[Parcours] POST(public) error path {}: {}", path, e.getMessage());
                if (callback != null) {
                    // Passing 0 as the status makes errorResponse use lastError as the message, so
                    // the callback sees the exception text under "error" with no http_status.
                    JsonObject error = errorResponse(0, lastError);
                    runOnMain(() -> callback.accept(error));
                }
            }
        }, HttpExecutor.INSTANCE);
    }

    private static void post(String path, JsonObject body, Consumer<JsonObject> callback) {
        postWithKey(path, body, null, callback);
    }

    private static void postAdmin(String path, JsonObject body, Consumer<JsonObject> callback) {
        postWithKey(path, body, ParcoursMod.getAdminKey(), callback);
    }

    private static void postWithKey(String path, JsonObject body, String adminKey, Consumer<JsonObject> callback) {
        // The check runs on the calling thread before any task is scheduled. A blocked call still
        // reaches the callback through runOnMain with {"error":"admin_access_required"}.
        if (!hasAdminAccess()) {
            lastError = "admin_access_required";
            ParcoursMod.LOGGER.warn("[Parcours] POST blocked (no admin access) path: {}", path);
            if (callback != null) {
                JsonObject error = errorResponse(0, lastError);
                runOnMain(() -> callback.accept(error));
            }
            return;
        }
        CompletableFuture.runAsync(() -> {
            try {
                HttpRequest.Builder builder = VelneZaHttpRequests.newBuilder()
                        .uri(URI.create(ParcoursMod.getBackendUrl() + path))
                        .header("Content-Type", "application/json")
                        .timeout(Duration.ofSeconds(10))
                        .POST(HttpRequest.BodyPublishers.ofString(body.toString(), StandardCharsets.UTF_8));
                // The same key is sent under both header names. A null key, as from the unkeyed
                // path, sends neither header.
                if (adminKey != null) {
                    builder.header("x-admin-key", adminKey);
                    builder.header("x-lw-admin-secret", adminKey);
                }
                String sessionKey = SessionManager.getSessionKey();
                if (sessionKey != null && !sessionKey.isEmpty()) {
                    builder.header("X-Session-Key", sessionKey);
                }
                // The identity header is attached last, after the admin and session headers.
                attachAuthenticatedIdentity(builder);
                HttpResponse<String> resp = HTTP.send(builder.build(), HttpResponse.BodyHandlers.ofString());
                if (callback != null) {
                    // The same 2xx rule and error-object contract as postPublic, so callers only
                    // need to test for an "error" key.
                    if (resp.statusCode() / 100 == 2) {
                        lastError = "";
                        JsonObject json = JsonParser.parseString(resp.body()).getAsJsonObject();
                        runOnMain(() -> callback.accept(json));
                    } else {
                        JsonObject error = errorResponse(resp.statusCode(), resp.body());
                        ParcoursMod.LOGGER.error("[Parcours] POST error path {}: {}", path, resp.statusCode());
                        runOnMain(() -> callback.accept(error));
                    }
                }
            } catch (Exception e) {
                lastError = connectionError(e);
                ParcoursMod.LOGGER.error("[Parcours] POST error path {}: {}", path, e.getMessage());
                if (callback != null) {
                    JsonObject error = errorResponse(0, lastError);
                    runOnMain(() -> callback.accept(error));
                }
            }
        }, HttpExecutor.INSTANCE);
    }

    private static void deleteWithKey(String path, String adminKey, Consumer<JsonObject> callback) {
        // Mirrors the gate in postWithKey, so deletes are refused locally with the same error
        // object.
        if (!hasAdminAccess()) {
            lastError = "admin_access_required";
            ParcoursMod.LOGGER.warn("[Parcours] DELETE blocked (no admin access) path: {}", path);
            if (callback != null) {
                JsonObject error = errorResponse(0, lastError);
                runOnMain(() -> callback.accept(error));
            }
            return;
        }
        CompletableFuture.runAsync(() -> {
            try {
                HttpRequest.Builder builder = VelneZaHttpRequests.newBuilder()
                        .uri(URI.create(ParcoursMod.getBackendUrl() + path))
                        .header("Content-Type", "application/json")
                        .timeout(Duration.ofSeconds(10))
                        .DELETE();
                // The admin key goes in both headers, as for admin POSTs.
                if (adminKey != null) {
                    builder.header("x-admin-key", adminKey);
                    builder.header("x-lw-admin-secret", adminKey);
                }
                String sessionKey = SessionManager.getSessionKey();
                if (sessionKey != null && !sessionKey.isEmpty()) {
                    builder.header("X-Session-Key", sessionKey);
                }
                attachAuthenticatedIdentity(builder);
                HttpResponse<String> resp = HTTP.send(builder.build(), HttpResponse.BodyHandlers.ofString());
                if (callback != null) {
                    if (resp.statusCode() / 100 == 2) {
                        lastError = "";
                        JsonObject json = JsonParser.parseString(resp.body()).getAsJsonObject();
                        runOnMain(() -> callback.accept(json));
                    } else {
                        JsonObject error = errorResponse(resp.statusCode(), resp.body());
                        ParcoursMod.LOGGER.error("[Parcours] DELETE error path {}: {}", path, resp.statusCode());
                        runOnMain(() -> callback.accept(error));
                    }
                }
            } catch (Exception e) {
                lastError = connectionError(e);
                ParcoursMod.LOGGER.error("[Parcours] DELETE error path {}: {}", path, e.getMessage());
                if (callback != null) {
                    JsonObject error = errorResponse(0, lastError);
                    runOnMain(() -> callback.accept(error));
                }
            }
        }, HttpExecutor.INSTANCE);
    }

    private static void attachAuthenticatedIdentity(HttpRequest.Builder builder) {
        // Prefers the UUID from SessionManager. Only when that is null or blank does it fall back
        // to method_5845 on field_1724.
        String uuid = SessionManager.getAuthenticatedPlayerUuid();
        class_310 mc = class_310.method_1551();
        // The mc null check lets this run even when method_1551 returns null. The header is then
        // omitted if SessionManager had no UUID.
        if ((uuid == null || uuid.isBlank()) && mc != null && mc.field_1724 != null) {
            uuid = mc.field_1724.method_5845();
        }
        if (uuid != null && !uuid.isBlank()) {
            // Normalised to lowercase without dashes, so "AB-CD" is sent as "abcd".
            builder.header("X-Player-UUID", uuid.replace("-", "").toLowerCase(Locale.ROOT));
        }
    }


    private static JsonObject errorResponse(int statusCode, String responseBody) {
        // Sets lastError as a side effect. A positive status is resolved through responseError; 0
        // takes the body text itself, or "connection_error" when it is blank.
        lastError = statusCode > 0
            ? responseError(statusCode, responseBody)
            : (responseBody != null && !responseBody.isBlank() ? responseBody : "connection_error");
        JsonObject error = new JsonObject();
        error.addProperty("error", lastError);
        // http_status is present only for real HTTP replies. With status 0, as for blocked or
        // failed connections, the key is absent, which lets callers tell the two apart.
        if (statusCode > 0) error.addProperty("http_status", statusCode);
        return error;
    }

    /**
     * Prefers the backend's own "error" string. For example 404 with {"error":" not_found "} gives
     * "not_found", while 404 with an HTML body gives "HTTP 404".
     */
    private static String responseError(int statusCode, String responseBody) {
        if (responseBody != null && !responseBody.isBlank()) {
            try {
                JsonObject parsed = JsonParser.parseString(responseBody).getAsJsonObject();
                // A non-string "error" such as an object makes getAsString throw. The catch then
                // falls through to the "HTTP nnn" text.
                if (parsed.has("error") && !parsed.get("error").isJsonNull()) {
                    String detail = parsed.get("error").getAsString().trim();
                    if (!detail.isBlank()) return detail;
                }
            } catch (Exception ignored) {
                // Corps non JSON : on retombe sur le code HTTP
            }
        }
        return "HTTP " + statusCode;
    }

    /**
     * Builds "SimpleClassName: message", or just the class name when the message is null or blank.
     * A null throwable gives "connection_error".
     */
    private static String connectionError(Throwable error) {
        if (error == null) return "connection_error";
        String message = error.getMessage();
        return error.getClass().getSimpleName() + (message == null || message.isBlank() ? "" : ": " + message);
    }

    private static void runOnMain(Runnable r) {
        class_310 mc = class_310.method_1551();
        // Nothing runs when method_1551 returns null or r is null, so a callback can be dropped
        // silently.
        if (mc == null || r == null) return;
        // When method_18854 returns true the runnable runs at once on the current thread.
        // Otherwise it is queued through execute. That is why helpers that are already inside a
        // runOnMain callback can call runOnMain again without a second hop.
        if (mc.method_18854()) r.run();
        else mc.execute(r);
    }
}
