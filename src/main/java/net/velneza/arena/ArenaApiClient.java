/*
 * Every call goes through send. It builds the request with request(), serializes JSON bodies with
 * ArenaJson.GSON, parses the reply leniently and turns transport failures into Reply(0, null), so
 * no future fails at the transport level. Thin wrappers shape the Reply: ok gives a boolean,
 * object gives a 2xx body or null, answer gives the body whatever the status, and array and list
 * fail their future on refusal. Public methods only choose the method, a path built from
 * enc-encoded segments and a body made by json. A few also update ArenaCache or the
 * ArenaDefinition passed in after success.
 */
package net.velneza.arena;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.function.Function;

import net.minecraft.class_2561;
import net.minecraft.class_310;
import net.velneza.client.session.SessionManager;
import net.velneza.network.BackendSync;
import net.velneza.util.SharedHttpClient;
import net.velneza.util.VelneZaHttpRequests;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * REST client for arenas and structures. Definitions, permits, requests, ratings, history and
 * admin tools live under {@code /api/arenas}; attempts and the passive runtime live under
 * {@code /api/structures/{id}/attempt/...} and {@code /api/structures/{id}/runtime/...}, beside
 * the other structure APIs.
 *
 * <p>Boolean calls answer whether the status was 2xx. List calls, and submitRating, complete
 * exceptionally when the backend refuses or cannot be reached (their callers report that through
 * {@code exceptionally}). Other JSON calls answer the body on 2xx and null otherwise, except those
 * whose callers show the backend's error text (start, participation, door codes), which get the
 * body whatever its status.
 */
public class ArenaApiClient {
    /**
     * One logger for every request; only non-2xx statuses, transport failures and skipped list
     * rows are logged.
     */
    private static final Logger LOGGER = LoggerFactory.getLogger("ArenaApi");

    private final String baseUrl;
    private final String adminToken;

    public ArenaApiClient(String baseUrl, String adminToken) {
        this.baseUrl = baseUrl.endsWith("/") ? baseUrl.substring(0, baseUrl.length() - 1) : baseUrl;
        this.adminToken = adminToken;
    }

    // ---------------------------------------------------------------- transport

    private record Reply(int status, JsonElement body) {
        /**
         * Status 0 from a transport failure is never ok, so every wrapper treats it as a refusal.
         */
        boolean ok() { return status >= 200 && status < 300; }
        /**
         * Null when there is no body or the body is an array or a primitive.
         */
        JsonObject object() { return body != null && body.isJsonObject() ? body.getAsJsonObject() : null; }
        String error() {
            JsonObject o = object();
            // The "error" key takes priority over "message". Only primitive values count, and
            // anything else gives "".
            for (String key : new String[] {"error", "message"}) {
                if (o != null && o.has(key) && o.get(key).isJsonPrimitive()) return o.get(key).getAsString();
            }
            return "";
        }
    }

    private static String enc(String value) {
        // URLEncoder encodes a space as "+", which is right for forms but not for path segments,
        // so "+" becomes %20: "my arena" turns into "my%20arena". A literal "+" has already become
        // %2B, so the replacement cannot touch it. Null is encoded as an empty string.
        return URLEncoder.encode(value == null ? "" : value, StandardCharsets.UTF_8).replace("+", "%20");
    }

    /** Admin bearer token on every request; session and player headers when they exist. */
    private HttpRequest.Builder request(String path) {
        // The JSON content and accept headers are sent even on GET and DELETE without a body.
        HttpRequest.Builder builder = VelneZaHttpRequests.newBuilder(URI.create(baseUrl + path))
                .header("Authorization", "Bearer " + adminToken)
                .header("Content-Type", "application/json")
                .header("Accept", "application/json");
        String sessionKey = BackendSync.getActiveSessionKey();
        // Sent only when BackendSync has a non-empty key.
        if (sessionKey != null && !sessionKey.isEmpty()) builder.header("X-Session-Key", sessionKey);
        class_310 mc = class_310.method_1551();
        if (mc != null && mc.field_1724 != null) {
            // Only when mc and its field_1724 exist. The id from method_5845 is sent without
            // dashes and in lower case.
            builder.header("X-Player-UUID", mc.field_1724.method_5845().replace("-", "").toLowerCase());
        }
        return builder;
    }

    /** Status 0 with a null body stands for a transport failure. */
    private CompletableFuture<Reply> send(String method, String path, JsonElement body) {
        // A null body becomes an empty body, which is how GET and the DELETE calls are sent.
        HttpRequest.BodyPublisher publisher = body == null
                ? HttpRequest.BodyPublishers.noBody()
                : HttpRequest.BodyPublishers.ofString(ArenaJson.GSON.toJson(body));
        // GET has its own builder call; every other verb goes through method(name, publisher),
        // which also covers PATCH.
        HttpRequest request = "GET".equals(method)
                ? request(path).GET().build()
                : request(path).method(method, publisher).build();
        return SharedHttpClient.sendStringAsync(request)
                .thenApply((HttpResponse<String> response) -> {
                    JsonElement parsed = null;
                    try {
                        // A body that fails to parse, such as an HTML error page, leaves body null
                        // while the status is kept.
                        parsed = JsonParser.parseString(response.body());
                    } catch (Exception ignored) {
                    }
                    Reply reply = new Reply(response.statusCode(), parsed);
                    // Logged with the backend's error text when there is one.
                    if (!reply.ok()) LOGGER.warn("{} {} -> HTTP {} {}", method, path, reply.status, reply.error());
                    return reply;
                })
                .exceptionally(error -> {
                    LOGGER.warn("{} {} failed: {}", method, path, error.getMessage());
                    return new Reply(0, null);
                });
    }

    private CompletableFuture<Boolean> ok(String method, String path, JsonElement body) {
        // False for any non-2xx status and for transport failures.
        return send(method, path, body).thenApply(Reply::ok);
    }

    /** The body on 2xx (an empty object when there was none), else null. */
    private CompletableFuture<JsonObject> object(String method, String path, JsonElement body) {
        // Example: 204 with no body gives an empty object, 404 gives null, and a 2xx array body
        // gives an empty object.
        return send(method, path, body).thenApply(r -> !r.ok() ? null : r.object() != null ? r.object() : new JsonObject());
    }

    /** The body whatever the status; a transport failure or a body that is no object gives {"error":...}. */
    private CompletableFuture<JsonObject> answer(String method, String path, JsonElement body) {
        return send(method, path, body).thenApply(r -> {
            if (r.object() != null) return r.object();
            JsonObject error = new JsonObject();
            // The fallback object keeps callers' key checks uniform: a 2xx without an object gives
            // success true, status 0 gives backend_unreachable, and a 500 with a non-object body
            // gives "HTTP 500".
            if (r.ok()) error.addProperty("success", true);
            else error.addProperty("error", r.status == 0 ? "backend_unreachable" : "HTTP " + r.status);
            return error;
        });
    }

    /** The failure a refused or unreachable call completes with. */
    private static CompletionException failure(String path, Reply r) {
        // The backend's text comes first, then backend_unreachable for status 0, then "HTTP" and
        // the status.
        String reason = !r.error().isBlank() ? r.error() : r.status == 0 ? "backend_unreachable" : "HTTP " + r.status;
        // Thrown inside thenApply as a CompletionException, it reaches exceptionally handlers with
        // the IllegalStateException as its cause and is not wrapped again.
        return new CompletionException(new IllegalStateException(path + ": " + reason));
    }

    /** The 2xx JSON array the backend answered; any other answer fails the future. */
    private CompletableFuture<JsonArray> array(String path) {
        return send("GET", path, null).thenApply(r -> {
            // A 2xx that is not a JSON array also fails, with the same reason rules.
            if (!r.ok() || r.body == null || !r.body.isJsonArray()) throw failure(path, r);
            return r.body.getAsJsonArray();
        });
    }

    private <T> CompletableFuture<List<T>> list(String path, Function<JsonElement, T> read) {
        // Rows are read one at a time. A row that reads as null or throws is left out and logged,
        // so one bad row never fails the whole list.
        return array(path).thenApply(rows -> {
            List<T> out = new ArrayList<>();
            for (JsonElement element : rows) {
                try {
                    T value = read.apply(element);
                    if (value != null) out.add(value);
                } catch (RuntimeException error) {
                    LOGGER.warn("Skipped an unreadable row of {}: {}", path, error.getMessage());
                }
            }
            return out;
        });
    }

    private static JsonObject json(Object... pairs) {
        JsonObject o = new JsonObject();
        // Keys sit at even indices and values at odd ones, and a trailing key without a value is
        // ignored. Null values are left out, which is how optional fields such as campaign_run_id
        // or step_id are omitted: json("a", 1, "b", null) gives {"a":1}.
        for (int i = 0; i + 1 < pairs.length; i += 2) {
            Object v = pairs[i + 1];
            if (v == null) continue;
            // Numbers and booleans keep their JSON types, JsonElements are nested as they are, and
            // anything else is sent as its toString text.
            if (v instanceof Number n) o.addProperty((String) pairs[i], n);
            else if (v instanceof Boolean b) o.addProperty((String) pairs[i], b);
            else if (v instanceof JsonElement e) o.add((String) pairs[i], e);
            else o.addProperty((String) pairs[i], v.toString());
        }
        return o;
    }

    private static ArenaDefinition definition(JsonElement element) {
        // Non-object rows give null, which list then drops.
        return element != null && element.isJsonObject() ? ArenaJson.GSON.fromJson(element, ArenaDefinition.class) : null;
    }

    /**
     * The id is encoded as a single path segment, so a "/" in it cannot reach another route.
     */
    private static String arenas(String id) { return "/api/arenas/" + enc(id); }

    private static String attempt(String arenaId, String attemptId) {
        return "/api/structures/" + enc(arenaId) + "/attempt/" + enc(attemptId);
    }

    private static String step(String arenaId, String attemptId, String stepId) {
        return attempt(arenaId, attemptId) + "/steps/" + enc(stepId);
    }

    // ---------------------------------------------------------------- definitions

    /** Every arena the backend lists; each one is also put in ArenaCache. */
    public CompletableFuture<List<ArenaDefinition>> fetchArenas() {
        // The cache is filled only after the whole list was read, and only with the rows that
        // parsed.
        return list("/api/arenas", ArenaApiClient::definition).thenApply(rows -> {
            rows.forEach(ArenaCache::put);
            return rows;
        });
    }

    public CompletableFuture<List<ArenaDefinition>> fetchOwnedArenas() {
        return list("/api/arenas/mine", ArenaApiClient::definition);
    }

    /** Null when the arena does not exist or the backend cannot be reached. */
    public CompletableFuture<ArenaDefinition> fetchArena(String id) {
        // Any non-2xx status or a non-object body gives null.
        return send("GET", arenas(id), null).thenApply(r -> r.ok() ? definition(r.body) : null);
    }

    /**
     * Creates or replaces the definition. On success the revision the backend answers is kept and
     * the cache updated; a refusal is shown in chat with the backend's reason.
     */
    public CompletableFuture<Boolean> saveArena(ArenaDefinition arena) {
        // The path comes from canonicalId and the body is the definition serialized with
        // ArenaJson.GSON.
        return send("PUT", arenas(arena.canonicalId()), ArenaJson.GSON.toJsonTree(arena)).thenApply(r -> {
            if (r.ok()) {
                JsonObject body = r.object();
                // The passed definition is changed in place, so the caller's object carries the
                // new revision for its next save.
                if (body != null && body.has("revision") && body.get("revision").isJsonPrimitive()) {
                    arena.revision = body.get("revision").getAsInt();
                }
                ArenaCache.put(arena);
                return true;
            }
            // Same reason rules as failure(): backend text, then backend_unreachable, then the
            // HTTP status.
            String reason = r.error().isBlank() ? (r.status == 0 ? "backend_unreachable" : "HTTP " + r.status) : r.error();
            class_310 mc = class_310.method_1551();
            // The future's callback may run off the client thread, so the chat message is posted
            // through mc.execute, which re-checks field_1724 when it runs.
            if (mc != null) mc.execute(() -> {
                if (mc.field_1724 != null) {
                    mc.field_1724.method_7353(class_2561.method_43470("§c[Structure] " + reason), false);
                }
            });
            return false;
        });
    }

    /** Archives the arena; restoreArena brings it back. */
    public CompletableFuture<Boolean> deleteArena(String id) {
        return ok("DELETE", arenas(id), null).thenApply(done -> {
            // The cache entry is dropped only after the backend confirms.
            if (done) ArenaCache.remove(id);
            return done;
        });
    }

    /** Deletes the arena for good. */
    public CompletableFuture<Boolean> purgeArena(String id) {
        return ok("DELETE", arenas(id) + "/purge", null).thenApply(done -> {
            if (done) ArenaCache.remove(id);
            return done;
        });
    }

    /** Brings an archived arena back as a draft. */
    public CompletableFuture<Boolean> restoreArena(String id) {
        return ok("POST", arenas(id) + "/restore", new JsonObject());
    }

    public CompletableFuture<Boolean> restoreArena(ArenaDefinition arena) {
        // This overload also updates the passed definition. lifecycle_status comes from the reply,
        // or is "DRAFT" when the reply lacks it, including an empty 2xx body.
        return object("POST", arenas(arena.canonicalId()) + "/restore", new JsonObject()).thenApply(body -> {
            if (body == null) return false;
            arena.lifecycleStatus = body.has("lifecycle_status") ? body.get("lifecycle_status").getAsString() : "DRAFT";
            return true;
        });
    }

    // ---------------------------------------------------------------- permits

    public CompletableFuture<List<ArenaPermit>> fetchPermits() {
        return list("/api/arenas/permits", element -> ArenaJson.GSON.fromJson(element, ArenaPermit.class));
    }

    private CompletableFuture<Boolean> permit(String arenaId, String kind, boolean assign) {
        // Assigning posts an empty object and unassigning deletes with no body. The kind is one of
        // the fixed names below, so it is not encoded.
        return ok(assign ? "POST" : "DELETE", arenas(arenaId) + "/permits/" + kind, assign ? new JsonObject() : null);
    }

    public CompletableFuture<Boolean> assignFeaturePermit(String arenaId) { return permit(arenaId, "feature", true); }
    public CompletableFuture<Boolean> unassignFeaturePermit(String arenaId) { return permit(arenaId, "feature", false); }
    public CompletableFuture<Boolean> assignCinematicPermit(String arenaId) { return permit(arenaId, "cinematic", true); }
    public CompletableFuture<Boolean> unassignCinematicPermit(String arenaId) { return permit(arenaId, "cinematic", false); }
    public CompletableFuture<Boolean> assignAudioPermit(String arenaId) { return permit(arenaId, "audio", true); }
    public CompletableFuture<Boolean> unassignAudioPermit(String arenaId) { return permit(arenaId, "audio", false); }
    public CompletableFuture<Boolean> assignPuzzlePermit(String arenaId) { return permit(arenaId, "puzzle", true); }
    public CompletableFuture<Boolean> unassignPuzzlePermit(String arenaId) { return permit(arenaId, "puzzle", false); }

    // ---------------------------------------------------------------- discs, rewards, state

    /** Moves a music disc from the owner's bag onto the arena. */
    public CompletableFuture<Boolean> associateDisc(String arenaId, String instanceId) {
        return ok("POST", arenas(arenaId) + "/discs/" + enc(instanceId), new JsonObject());
    }

    /** Gives an associated disc back to the owner's bag. */
    public CompletableFuture<Boolean> retrieveDisc(String arenaId, String instanceId) {
        return ok("DELETE", arenas(arenaId) + "/discs/" + enc(instanceId), null);
    }

    /**
     * The local copy changes only after a 2xx, both on the arena and on its rewardPolicy when
     * there is one.
     */
    public CompletableFuture<Boolean> updateRewardPolicy(ArenaDefinition arena, boolean verified, int xpReward, String reason) {
        return ok("PATCH", arenas(arena.canonicalId()) + "/reward-policy",
                json("verified", verified, "xp_reward", xpReward, "reason", reason)).thenApply(done -> {
            if (done) {
                arena.verified = verified;
                if (arena.rewardPolicy != null) arena.rewardPolicy.verified = verified;
            }
            return done;
        });
    }

    /** A null flag is left as it is. The answer carries the new revision; null on refusal. */
    public CompletableFuture<JsonObject> updateStructureState(String arenaId, int revision, Boolean active, Boolean available) {
        // json leaves out a null Boolean, so that flag is not sent, while expected_revision is
        // always sent.
        return object("PATCH", arenas(arenaId) + "/state",
                json("expected_revision", revision, "active", active, "available", available));
    }

    // ---------------------------------------------------------------- history

    public static class HistorySummary {
        public int total;
        public int wins;
        public int losses;
        public int abandoned;
        public double win_rate;
    }

    public static class HistoryEntry {
        public String attempt_id;
        public String arena_name;
        public String arena_type;
        public String challenger_name;
        public String champion_name;
        public String result;
        public String owner_result;
        public String end_reason;
        public String badge_name;
        public String started_at;
        public String fought_at;
        public String completed_at;
        public int duration_seconds;
        public int badge_awarded;
        public int legacy;
    }

    /**
     * The field initializers give empty defaults, but a JSON null can still overwrite them, which
     * fetchHistory corrects after parsing.
     */
    public static class HistoryResponse {
        public List<HistoryEntry> entries = new ArrayList<>();
        public HistorySummary summary = new HistorySummary();
        public int total;
        public boolean has_more;
        public boolean has_owned_structures;
    }

    /** Null when the backend cannot answer. An empty arena filter means every arena. */
    public CompletableFuture<HistoryResponse> fetchHistory(String perspective, String type, String result,
                                                           String arenaFilter, int offset, int limit) {
        // Every filter is always sent. An empty value encodes to nothing, so the query reads
        // "&arena_id=&offset=20&limit=10" for all arenas from the 21st entry.
        String path = "/api/arenas/history?perspective=" + enc(perspective) + "&type=" + enc(type)
                + "&result=" + enc(result) + "&arena_id=" + enc(arenaFilter)
                + "&offset=" + offset + "&limit=" + limit;
        return send("GET", path, null).thenApply(r -> {
            // Both a refusal and a non-object body give null, so the screen tells failure apart
            // from an empty page.
            if (!r.ok() || r.object() == null) return null;
            HistoryResponse response = ArenaJson.GSON.fromJson(r.body, HistoryResponse.class);
            if (response.entries == null) response.entries = new ArrayList<>();
            if (response.summary == null) response.summary = new HistorySummary();
            return response;
        });
    }

    // ---------------------------------------------------------------- participation and ratings

    /** Participation requests sent to the player's arenas. */
    public CompletableFuture<JsonArray> fetchMyRequests() {
        return array("/api/arenas/requests");
    }

    /** An empty object means the answer was refused. */
    public CompletableFuture<JsonObject> respondToRequest(String requestId, String status) {
        return send("POST", "/api/arenas/requests/" + enc(requestId) + "/respond", json("status", status))
                .thenApply(r -> {
                    // A refusal gives an empty object, and a 2xx with an empty or missing body
                    // gives {"success":true}, so an empty result always means refused.
                    if (!r.ok()) return new JsonObject();
                    JsonObject body = r.object() != null ? r.object() : new JsonObject();
                    if (body.size() == 0) body.addProperty("success", true);
                    return body;
                });
    }

    public CompletableFuture<JsonObject> requestParticipation(String arenaId, String playerName) {
        // Uses answer so the caller can show the backend's reason on refusal.
        return answer("POST", arenas(arenaId) + "/requests", json("player_name", playerName));
    }

    /** Fails when the rating is refused, so the rating screen stays open. */
    public CompletableFuture<JsonObject> submitRating(String arenaId, double rating) {
        String path = arenas(arenaId) + "/rating";
        return send("POST", path, json("rating", rating)).thenApply(r -> {
            // Throwing here fails the future with failure()'s reason.
            if (!r.ok()) throw failure(path, r);
            return r.object() != null ? r.object() : new JsonObject();
        });
    }

    /** {"rated": bool, "rating": number}; null on failure. */
    public CompletableFuture<JsonObject> fetchMyRating(String arenaId) {
        // object gives an empty object on a 2xx without a body and null on refusal.
        return object("GET", arenas(arenaId) + "/rating", null);
    }

    // ---------------------------------------------------------------- attempts

    /** Body whatever the status: an attempt has "attemptId", a refusal "message" or "error". */
    public CompletableFuture<JsonObject> startAttempt(String arenaId) {
        return startAttempt(arenaId, null, null);
    }

    public CompletableFuture<JsonObject> startAttempt(String arenaId, String campaignRunId, String campaignNodeId) {
        // With null campaign values both fields are left out by json, which is what the
        // one-argument overload sends.
        return answer("POST", "/api/structures/" + enc(arenaId) + "/attempt/start",
                json("campaign_run_id", campaignRunId, "campaign_node_id", campaignNodeId));
    }

    public CompletableFuture<Boolean> completeStep(String arenaId, String attemptId, String stepId) {
        // Posts an empty object instead of no body.
        return ok("POST", step(arenaId, attemptId, stepId) + "/complete", new JsonObject());
    }

    public CompletableFuture<Boolean> completeStepChoice(String arenaId, String attemptId, String stepId, String choice) {
        return ok("POST", step(arenaId, attemptId, stepId) + "/choice", json("choice", choice));
    }

    /** Checks required items and unlocks the final PvP battle of a step. */
    public CompletableFuture<Boolean> prepareBattleStep(String arenaId, String attemptId, String stepId) {
        return ok("POST", step(arenaId, attemptId, stepId) + "/prepare-battle", new JsonObject());
    }

    /** {"config": trigger config, "mutation": {key, value}}; null when refused. */
    public CompletableFuture<JsonObject> activateStructureTrigger(String arenaId, String attemptId, String stepId) {
        return object("POST", step(arenaId, attemptId, stepId) + "/trigger", new JsonObject());
    }

    /** The receipt lists "steps_completed"; null when refused. */
    public CompletableFuture<JsonObject> enterEventZone(String arenaId, String attemptId, String stepId, String dimension,
                                                        double x, double y, double z, String entryId) {
        // Coordinates are sent as JSON numbers and a null entryId is left out.
        return object("POST", step(arenaId, attemptId, stepId) + "/zone-entry",
                json("dimension", dimension, "x", x, "y", y, "z", z, "entry_id", entryId));
    }

    /** Null until the backend has accepted the result, so the outbox retries. */
    public CompletableFuture<JsonObject> reportBattleResult(String arenaId, String attemptId, String result,
                                                            String championName, String championUuid,
                                                            String challengerName, long durationSeconds) {
        // Passes a null step id, which json then leaves out of the body.
        return reportBattleResult(arenaId, attemptId, result, championName, championUuid, challengerName, durationSeconds, null);
    }

    public CompletableFuture<JsonObject> reportBattleResult(String arenaId, String attemptId, String result,
                                                            String championName, String championUuid,
                                                            String challengerName, long durationSeconds, String stepId) {
        // Any non-2xx status or a transport failure gives null.
        return object("POST", attempt(arenaId, attemptId) + "/result",
                json("result", result, "champion_name", championName, "champion_uuid", championUuid,
                        "challenger_name", challengerName, "duration_seconds", durationSeconds, "step_id", stepId));
    }

    // ---------------------------------------------------------------- passive runtime

    /** Zones, door links, variables and actions for where the player stands; null on failure. */
    public CompletableFuture<JsonObject> structureRuntimePresence(String arenaId, String attemptId, String dimension,
                                                                  double x, double y, double z, String requestId) {
        // A null attemptId or requestId is left out of the body.
        return object("POST", "/api/structures/" + enc(arenaId) + "/runtime/presence",
                json("attempt_id", attemptId, "dimension", dimension, "x", x, "y", y, "z", z, "request_id", requestId));
    }

    public CompletableFuture<JsonObject> revealStructureDoorCode(String arenaId, String contextId, String attemptId,
                                                                 String linkId, String dimension,
                                                                 double x, double y, double z, String requestId) {
        // Uses answer so the backend's error text reaches the caller even on refusal.
        return answer("POST", "/api/structures/" + enc(arenaId) + "/runtime/door-links/" + enc(linkId) + "/reveal",
                json("context_id", contextId, "attempt_id", attemptId, "dimension", dimension,
                        "x", x, "y", y, "z", z, "request_id", requestId));
    }

    public CompletableFuture<JsonObject> submitStructureDoorCode(String arenaId, String contextId, String attemptId,
                                                                 String linkId, String code, String dimension,
                                                                 double x, double y, double z, String requestId) {
        // The code is sent as text; like reveal, the body is returned whatever the status.
        return answer("POST", "/api/structures/" + enc(arenaId) + "/runtime/door-links/" + enc(linkId) + "/submit",
                json("context_id", contextId, "attempt_id", attemptId, "code", code, "dimension", dimension,
                        "x", x, "y", y, "z", z, "request_id", requestId));
    }

    // ---------------------------------------------------------------- admin

    /** Outcome of an admin structure call; error is never null and status is the HTTP status. */
    public record AdminStructureResult(boolean success, boolean unchanged, String arenaId, String ownerName,
                                       String ownerUuid, int revision, String error, int status) {
        static AdminStructureResult of(Reply r) {
            // A non-object body is read as an empty object, so every field falls back to its
            // default.
            JsonObject b = r.object() != null ? r.object() : new JsonObject();
            // Success needs a 2xx with no error or message text, so a 2xx that carries an "error"
            // counts as a failure.
            boolean success = r.ok() && r.error().isBlank();
            return new AdminStructureResult(success,
                    b.has("unchanged") && b.get("unchanged").getAsBoolean(),
                    text(b, "arena_id"), text(b, "owner_name"), text(b, "owner_uuid"),
                    b.has("revision") && b.get("revision").isJsonPrimitive() ? b.get("revision").getAsInt() : 0,
                    success ? "" : !r.error().isBlank() ? r.error() : r.status == 0 ? "backend_unreachable" : "", r.status);
        }

        private static String text(JsonObject b, String key) {
            // A missing key or JSON null gives "".
            return b.has(key) && !b.get(key).isJsonNull() ? b.get(key).getAsString() : "";
        }
    }

    /** Creates an unpublished world-structure draft in the instance the player stands in. */
    public CompletableFuture<AdminStructureResult> createAdminWorldStructure(String id, String ownerName, String name) {
        class_310 mc = class_310.method_1551();
        // Null when mc.field_1687 is null, and json then leaves dimension out. Otherwise it is the
        // text of method_29177 on method_27983.
        String dimension = mc.field_1687 == null ? null : mc.field_1687.method_27983().method_29177().toString();
        // Instance type and number come from SessionManager.
        JsonObject body = json("arena_id", id, "owner_name", ownerName, "name", name, "dimension", dimension,
                "instance_type", SessionManager.getCurrentInstanceType(),
                "instance_number", SessionManager.getCurrentInstanceNumber());
        return send("POST", "/api/arenas/admin/world-structures", body).thenApply(AdminStructureResult::of);
    }

    public CompletableFuture<AdminStructureResult> transferAdminStructureOwner(String arenaId, String ownerName) {
        return send("POST", arenas(arenaId) + "/admin/owner", json("owner_name", ownerName))
                .thenApply(AdminStructureResult::of);
    }

    /** Player names the backend knows that match the query. */
    public CompletableFuture<List<String>> fetchAdminOwnerSuggestions(String query) {
        // The query is lower-cased with Locale.ROOT so the player's locale cannot change the
        // letters. Rows that getAsString rejects throw and are skipped by list.
        return list("/api/arenas/admin/owners?q=" + enc(query.toLowerCase(Locale.ROOT)), JsonElement::getAsString);
    }
}
