/*
 * Wraps the backend's structure editor HTTP endpoints as static methods returning
 * CompletableFuture<JsonObject>. Each call builds a request through request(), which adds JSON
 * headers, the session key and a player UUID. It then hands the request to send(), which turns
 * every response, unparsable body, network failure or timeout into a JSON object carrying
 * http_status and, on failure, an error code. Callers therefore inspect those fields instead of
 * handling exceptional futures; non-2xx statuses are returned like any other response. Lease-based
 * editing calls live under /api/structures/{id}/editor, while deletion and identity-group calls
 * use sibling paths.
 */
package net.velneza.arena;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import net.velneza.client.session.SessionManager;
import net.velneza.config.VelneZaConfig;
import net.velneza.network.BackendSync;
import net.velneza.util.VelneZaHttpRequests;
import net.velneza.util.SharedHttpClient;
import net.minecraft.class_310;

/** REST client for the backend structure editor endpoints. */
public final class StructureEditorApi {
    private static final Gson GSON = new Gson();
    private StructureEditorApi() {}

    /**
     * URLEncoder produces form encoding, so the '+' it emits for spaces is turned into %20 for use
     * in path and query parts. A literal '+' in the input was already encoded as %2B, so only
     * spaces are affected. Example: "my arena" becomes "my%20arena". A null value is sent as the
     * text "null".
     */
    private static String enc(String v) { return URLEncoder.encode(String.valueOf(v), StandardCharsets.UTF_8).replace("+", "%20"); }
    private static String base() {
        String u = VelneZaConfig.getResolvedBackendUrl();
        // Only one trailing slash is removed, so that base() + "/api/..." does not produce a
        // double slash.
        return u.endsWith("/") ? u.substring(0, u.length()-1) : u;
    }

    private static HttpRequest.Builder request(String path) {
        // Each request has its own 15-second timeout, shorter than the 18-second limit send() puts
        // on the whole future.
        HttpRequest.Builder b = VelneZaHttpRequests.newBuilder(URI.create(base() + path))
                .timeout(Duration.ofSeconds(15))
                .header("Content-Type", "application/json").header("Accept", "application/json");
        String key = BackendSync.getActiveSessionKey();
        // The session header is simply omitted when there is no active key.
        if (key != null) b.header("X-Session-Key", key);
        // Prefer the authenticated account UUID, falling back to the local player's.
        class_310 client = class_310.method_1551();
        String fabricUuid = SessionManager.getAuthenticatedPlayerUuid();
        // Both UUID sources are normalised the same way, dashes stripped and lowercased, e.g.
        // "AB12-CD34" becomes "ab12cd34". If neither an authenticated UUID nor a local player
        // exists, no X-Player-UUID header is sent.
        if (fabricUuid != null && !fabricUuid.isBlank()) {
            b.header("X-Player-UUID", fabricUuid.replace("-", "").toLowerCase());
        } else if (client != null && client.field_1724 != null) {
            b.header("X-Player-UUID", client.field_1724.method_5845().replace("-", "").toLowerCase());
        }
        return b;
    }

    private static CompletableFuture<JsonObject> send(HttpRequest request) {
        return SharedHttpClient.INSTANCE.sendAsync(request, HttpResponse.BodyHandlers.ofString()).thenApply(r -> {
            JsonObject o;
            // A body that is not valid JSON, or is JSON but not an object, is replaced by an
            // object holding only the invalid-response error.
            try { o = JsonParser.parseString(r.body()).getAsJsonObject(); } catch (Exception ignored) {
                o = new JsonObject(); o.addProperty("error", "structure_editor_invalid_backend_response");
            }
            // http_status is written last, so it overrides any field of that name in the backend
            // body.
            o.addProperty("http_status", r.statusCode()); return o;
        }).orTimeout(18, TimeUnit.SECONDS).exceptionally(ex -> {
            // The loop walks to the root cause, unwrapping CompletionException layers, so the
            // error type and message describe the real failure.
            JsonObject o = new JsonObject(); Throwable c = ex; while (c.getCause() != null) c = c.getCause();
            // A status of 0 marks that no HTTP response was received at all.
            o.addProperty("http_status", 0);
            // The HTTP client's own 15-second timeout raises HttpTimeoutException, which is an
            // IOException, so it is reported as a network error. Only the 18-second orTimeout
            // yields structure_editor_request_timeout.
            o.addProperty("error", c instanceof TimeoutException ? "structure_editor_request_timeout" : "structure_editor_network_error");
            o.addProperty("network_detail", c.getMessage() == null ? c.getClass().getSimpleName() : c.getMessage());
            return o;
        });
    }

    private static String root(String structureId) {
        return "/api/structures/" + enc(structureId) + "/editor";
    }

    private static JsonObject contextBody() {
        JsonObject o = new JsonObject(); class_310 c = class_310.method_1551();
        // Without both a player and a world the body stays empty, so no anchor, dimension or
        // instance fields are sent. The anchor is the player's current position, and the instance
        // fields are added only when the session knows them.
        if (c != null && c.field_1724 != null && c.field_1687 != null) {
            JsonObject a = new JsonObject();
            a.addProperty("x", c.field_1724.method_23317()); a.addProperty("y", c.field_1724.method_23318()); a.addProperty("z", c.field_1724.method_23321());
            o.add("anchor", a);
            o.addProperty("dimension", c.field_1687.method_27983().method_29177().toString());
            String type = SessionManager.getCurrentInstanceType();
            if (type != null) o.addProperty("instance_type", type);
            Integer num = SessionManager.getCurrentInstanceNumber();
            if (num != null) o.addProperty("instance_number", num);
        }
        return o;
    }

    private static CompletableFuture<JsonObject> startOnce(String structureId, String requestId) {
        JsonObject o = contextBody(); o.addProperty("client_request_id", requestId);
        return send(request(root(structureId) + "/start").POST(HttpRequest.BodyPublishers.ofString(GSON.toJson(o))).build());
    }

    /** True when the backend rejected the session itself (401 or invalid/expired session). */
    private static boolean sessionRetryable(JsonObject result) {
        // A null result reads as status 0 with an empty error, so it never triggers a retry.
        int status = result != null && result.has("http_status") ? result.get("http_status").getAsInt() : 0;
        String error = result != null && result.has("error") ? result.get("error").getAsString() : "";
        // The message match is case-insensitive, since the error text is lowercased before the
        // contains check.
        return status == 401 || "authenticated_session_required".equals(error)
                || error.toLowerCase().contains("invalid or expired session");
    }

    public static CompletableFuture<JsonObject> start(String structureId) {
        // The same request id is reused for the single retry after a session refresh.
        String requestId = UUID.randomUUID().toString();
        // At most one retry is made. If the renewal fails, exceeds 10 seconds or yields anything
        // other than TRUE, the first response is returned unchanged. Otherwise the second
        // attempt's result is returned as is, even if it is again a session error.
        return startOnce(structureId, requestId).thenCompose(first -> {
            if (!sessionRetryable(first)) return CompletableFuture.completedFuture(first);
            return SessionManager.syncSessionFuture().orTimeout(10, TimeUnit.SECONDS)
                    .handle((renewed, ex) -> ex != null || !Boolean.TRUE.equals(renewed))
                    .thenCompose(renewFailed -> renewFailed
                            ? CompletableFuture.completedFuture(first) : startOnce(structureId, requestId));
        });
    }
    public static CompletableFuture<JsonObject> status(String structureId) {
        return send(request(root(structureId) + "/status").GET().build());
    }
    public static CompletableFuture<JsonObject> conditionCatalog(String structureId, String kind, String query, String cursor) {
        // A null query is sent as an empty q parameter. The cursor is left out when null or blank,
        // and the page size is fixed at 50.
        String path = root(structureId) + "/condition-catalog?kind=" + enc(kind) + "&q=" + enc(query == null ? "" : query) + "&limit=50" + (cursor == null || cursor.isBlank() ? "" : "&cursor=" + enc(cursor));
        return send(request(path).GET().build());
    }
    public static CompletableFuture<JsonObject> heartbeat(String structureId, String leaseId) {
        JsonObject o = new JsonObject(); o.addProperty("lease_id", leaseId);
        return send(request(root(structureId) + "/heartbeat").POST(HttpRequest.BodyPublishers.ofString(GSON.toJson(o))).build());
    }
    public static CompletableFuture<JsonObject> commit(String structureId, String leaseId, int rev, JsonArray ops, String nonce) {
        JsonObject o = new JsonObject(); o.addProperty("lease_id", leaseId); o.addProperty("expected_structure_revision", rev);
        // Null operations are sent as an empty array, and the client protocol number is always 3.
        o.addProperty("client_nonce", nonce); o.addProperty("client_protocol", 3); o.add("operations", ops == null ? new JsonArray() : ops.deepCopy());
        return send(request(root(structureId) + "/commit").POST(HttpRequest.BodyPublishers.ofString(GSON.toJson(o))).build());
    }
    public static CompletableFuture<JsonObject> release(String structureId, String leaseId) {
        JsonObject o = new JsonObject(); o.addProperty("lease_id", leaseId);
        // method("DELETE", ...) is used because HttpRequest.Builder.DELETE() cannot carry the JSON
        // body with the lease id.
        return send(request(root(structureId) + "/session").method("DELETE", HttpRequest.BodyPublishers.ofString(GSON.toJson(o))).build());
    }
    public static CompletableFuture<JsonObject> takeover(String structureId) {
        // Unlike start, takeover sends confirm=true, gets a fresh request id on every call and has
        // no session-refresh retry.
        JsonObject o = contextBody(); o.addProperty("confirm", true); o.addProperty("client_request_id", UUID.randomUUID().toString());
        return send(request(root(structureId) + "/takeover").POST(HttpRequest.BodyPublishers.ofString(GSON.toJson(o))).build());
    }

    // ── Dependency-aware deletion ───────────────────────────────────────────
    public static CompletableFuture<JsonObject> deletionPreview(String structureId, String nodeId) {
        JsonObject o = new JsonObject(); o.addProperty("node_id", nodeId);
        // Deletion endpoints sit beside the editor root rather than under it and send no lease id.
        return send(request("/api/structures/" + enc(structureId) + "/deletion/preview")
                .POST(HttpRequest.BodyPublishers.ofString(GSON.toJson(o))).build());
    }
    public static CompletableFuture<JsonObject> deletionCommit(String structureId, String nodeId, String policy,
                                                               int revision, String dependencyHash) {
        JsonObject o = new JsonObject();
        o.addProperty("node_id", nodeId); o.addProperty("policy", policy);
        o.addProperty("expected_revision", revision); o.addProperty("dependency_hash", dependencyHash);
        // Each call gets a new request_id, so calling again produces a distinct request rather
        // than reusing the first one's id.
        o.addProperty("request_id", UUID.randomUUID().toString());
        return send(request("/api/structures/" + enc(structureId) + "/deletion/commit")
                .POST(HttpRequest.BodyPublishers.ofString(GSON.toJson(o))).build());
    }

    // ── NPC identity groups ─────────────────────────────────────────────────
    private static String identityRoot(String structureId) {
        return "/api/structures/" + enc(structureId) + "/identity-groups";
    }

    public static CompletableFuture<JsonObject> identityGroups(String structureId) {
        return send(request(identityRoot(structureId)).GET().build());
    }

    public static CompletableFuture<JsonObject> identityCatalog(String structureId) {
        return send(request(identityRoot(structureId) + "/catalog").GET().build());
    }

    public static CompletableFuture<JsonObject> createIdentityGroup(String structureId, JsonObject body) {
        // The caller-supplied body is serialised exactly as given, with no fields added.
        return send(request(identityRoot(structureId))
                .POST(HttpRequest.BodyPublishers.ofString(GSON.toJson(body))).build());
    }

    public static CompletableFuture<JsonObject> updateIdentityGroup(String structureId, String groupId,
                                                                    JsonObject body) {
        return send(request(identityRoot(structureId) + "/" + enc(groupId))
                .method("PATCH", HttpRequest.BodyPublishers.ofString(GSON.toJson(body))).build());
    }

    public static CompletableFuture<JsonObject> archiveIdentityGroup(String structureId, String groupId,
                                                                     int expectedRevision) {
        JsonObject body = new JsonObject();
        body.addProperty("expected_revision", expectedRevision);
        // Archiving uses DELETE with a body that carries only the expected revision.
        return send(request(identityRoot(structureId) + "/" + enc(groupId))
                .method("DELETE", HttpRequest.BodyPublishers.ofString(GSON.toJson(body))).build());
    }
}
