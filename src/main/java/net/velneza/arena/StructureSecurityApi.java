/*
 * Sends JSON requests to the backend's structure endpoints and turns every reply into a JsonObject
 * future. Each public call builds a path from percent-encoded ids and goes through get or post.
 * These share request for the base URL, timeout and identity headers, and send for turning the
 * reply into an object. Attempt-scoped calls sit under the structure and attempt path built by
 * attempt, so both ids must be known before a guard, PC or monitor call.
 */
package net.velneza.arena;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpRequest;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.concurrent.CompletableFuture;

import net.minecraft.class_310;
import net.velneza.config.VelneZaConfig;
import net.velneza.network.BackendSync;
import net.velneza.util.SharedHttpClient;
import net.velneza.util.VelneZaHttpRequests;

/**
 * JSON client for the security side of structure attempts: attempt recovery and disconnects,
 * guard detections and documentary PCs and monitors.
 *
 * <p>Every answer is a JSON object with an added {@code http_status}; it never completes
 * exceptionally. A transport failure gives {@code error} and status 0, and a non-2xx answer
 * without an {@code error} of its own gets {@code "http_<status>"}.
 */
public final class StructureSecurityApi {
    private StructureSecurityApi() {}

    private static String base() {
        String value = VelneZaConfig.getResolvedBackendUrl();
        // Strips one trailing slash so base() + "/api/..." never gives a double slash; a URL
        // ending in two slashes keeps one of them.
        return value.endsWith("/") ? value.substring(0, value.length() - 1) : value;
    }

    private static String enc(String value) {
        // A null id becomes an empty path segment. URLEncoder writes spaces as "+", which are
        // turned into %20 for paths, so "pc 1" becomes "pc%201"; a literal "+" is already encoded
        // as %2B and is not affected.
        return URLEncoder.encode(value == null ? "" : value, StandardCharsets.UTF_8).replace("+", "%20");
    }

    private static String attempt(String structureId, String attemptId) {
        return "/api/structures/" + enc(structureId) + "/attempt/" + enc(attemptId);
    }

    private static HttpRequest.Builder request(String path) {
        // Every request gets a ten-second timeout and declares JSON in both directions, including
        // GETs with no body.
        HttpRequest.Builder builder = VelneZaHttpRequests.newBuilder(URI.create(base() + path))
                .timeout(Duration.ofSeconds(10L))
                .header("Content-Type", "application/json")
                .header("Accept", "application/json");
        String key = BackendSync.getActiveSessionKey();
        // The session key header is added only when a non-blank key exists.
        if (key != null && !key.isBlank()) builder.header("X-Session-Key", key);
        class_310 mc = class_310.method_1551();
        if (mc.field_1724 != null) {
            // The player id string is sent with dashes removed and lower-cased; with no player the
            // header is omitted.
            builder.header("X-Player-UUID", mc.field_1724.method_5845().replace("-", "").toLowerCase());
        }
        return builder;
    }

    private static CompletableFuture<JsonObject> send(HttpRequest request) {
        return SharedHttpClient.sendStringAsync(request)
                .thenApply(response -> {
                    JsonObject body;
                    try {
                        // An empty body, HTML or a JSON array fails here and leaves an empty
                        // object. A 404 with an HTML page therefore ends as
                        // {"error":"http_404","http_status":404}, and an unparseable 2xx body
                        // carries only http_status.
                        body = JsonParser.parseString(response.body()).getAsJsonObject();
                    } catch (Exception error) {
                        body = new JsonObject();
                    }
                    int status = response.statusCode();
                    // An error field sent by the backend is kept unchanged rather than replaced by
                    // the status code.
                    if ((status < 200 || status >= 300) && !body.has("error")) body.addProperty("error", "http_" + status);
                    body.addProperty("http_status", status);
                    return body;
                })
                .exceptionally(error -> {
                    JsonObject body = new JsonObject();
                    // String.valueOf turns a missing message into the text "null", so the error
                    // field is always present.
                    body.addProperty("error", String.valueOf(error.getMessage()));
                    body.addProperty("http_status", 0);
                    return body;
                });
    }

    private static CompletableFuture<JsonObject> get(String path) {
        return send(request(path).GET().build());
    }

    private static CompletableFuture<JsonObject> post(String path, JsonObject body) {
        // The body is serialised with the shared ArenaJson Gson.
        return send(request(path).POST(HttpRequest.BodyPublishers.ofString(ArenaJson.GSON.toJson(body))).build());
    }

    /** The player's attempt still open on the backend: active, expired, attemptId, definition. */
    public static CompletableFuture<JsonObject> activeAttempt() {
        return get("/api/structures/attempts/active");
    }

    /** Starts the backend's reconnect window for the attempt; the answer is not needed. */
    public static CompletableFuture<JsonObject> markAttemptDisconnected(String attemptId) {
        // Posts an empty JSON object as the body.
        return post("/api/structures/attempts/" + enc(attemptId) + "/disconnect", new JsonObject());
    }

    /** Reserves a guard detection: pending, guard_id, detection_id, sequence. */
    public static CompletableFuture<JsonObject> detect(String arenaId, String attemptId, String guardId, String runtimeToken,
                                                       long sequence, JsonObject guardPos, JsonObject playerPos) {
        JsonObject body = new JsonObject();
        // The token, sequence and both positions are forwarded exactly as the caller gives them.
        body.addProperty("runtime_token", runtimeToken);
        body.addProperty("sequence", sequence);
        body.add("guard_position", guardPos);
        body.add("player_position", playerPos);
        return post(attempt(arenaId, attemptId) + "/guards/" + enc(guardId) + "/detect", body);
    }

    /** Ends a guard encounter: an event to play, or attempt_failed. */
    public static CompletableFuture<JsonObject> resolveGuard(String arenaId, String attemptId, String guardId,
                                                             String runtimeToken, String detectionId, long sequence) {
        JsonObject body = new JsonObject();
        body.addProperty("runtime_token", runtimeToken);
        // Posted to the same guard path as detect, with /resolve instead of /detect; the detection
        // id and sequence are sent back as given.
        body.addProperty("detection_id", detectionId);
        body.addProperty("sequence", sequence);
        return post(attempt(arenaId, attemptId) + "/guards/" + enc(guardId) + "/resolve", body);
    }

    private static String pcPath(String structureId, String attemptId, String pcId) {
        return attempt(structureId, attemptId) + "/document-pcs/" + enc(pcId);
    }

    /** The PC as the attempt sees it: pc{unlocked, lock_mode, ...}. */
    public static CompletableFuture<JsonObject> pc(String structureId, String attemptId, String pcId) {
        return get(pcPath(structureId, attemptId, pcId));
    }

    public static CompletableFuture<JsonObject> code(String structureId, String attemptId, String pcId, String code) {
        JsonObject body = new JsonObject();
        // The code travels as a single string field in the JSON body.
        body.addProperty("code", code);
        return post(pcPath(structureId, attemptId, pcId) + "/code", body);
    }

    /** A new hack challenge, or the PC itself when it is already open. */
    public static CompletableFuture<JsonObject> startHack(String structureId, String attemptId, String pcId) {
        return post(pcPath(structureId, attemptId, pcId) + "/hack", new JsonObject());
    }

    public static CompletableFuture<JsonObject> submitHack(String structureId, String attemptId, String pcId,
                                                           String challengeId, JsonObject answer) {
        JsonObject body = new JsonObject();
        body.addProperty("challenge_id", challengeId);
        // The answer object is embedded as given, next to the challenge id.
        body.add("answer", answer);
        return post(pcPath(structureId, attemptId, pcId) + "/hack/submit", body);
    }

    /** The code a monitor world object shows in this attempt. */
    public static CompletableFuture<JsonObject> resolveMonitor(String structureId, String attemptId, String worldObjectId) {
        // A GET keyed by the world object id under the attempt path, with no body.
        return get(attempt(structureId, attemptId) + "/monitors/" + enc(worldObjectId));
    }
}
