/*
 * Wraps the backend's structure item, item-link and binding endpoints as asynchronous HTTP calls
 * that each return a JsonObject. Each public method builds a path on base() with ids escaped by
 * enc(). request() adds the timeout, the JSON headers and the session and player headers, and
 * send() turns the reply or a send failure into an object carrying http_status. Editor mutations
 * pass their body through mutation() to get a fresh request_id. The runtime activate and submit
 * calls and the test start do not. Callers should branch on http_status and "error" rather than on
 * exceptional completion.
 */
package net.velneza.arena;

import com.google.gson.Gson;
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

import net.velneza.config.VelneZaConfig;
import net.velneza.network.BackendSync;
import net.velneza.util.VelneZaHttpRequests;
import net.velneza.util.SharedHttpClient;
import net.minecraft.class_310;

/** HTTP client for structure items, item links and bindings. */
public final class StructureItemApi {

    private static final Gson GSON = new Gson();

    private StructureItemApi() {}

    /**
     * Strips one trailing slash, because every path here starts with "/" and would otherwise
     * produce "//".
     */
    private static String base() {
        String b = VelneZaConfig.getResolvedBackendUrl();
        return b.endsWith("/") ? b.substring(0, b.length() - 1) : b;
    }

    /**
     * URLEncoder form-encodes a space as '+', which a path segment would keep literally. Replacing
     * it gives "my item" → "my%20item". A real '+' was already encoded as %2B, so it is
     * unaffected.
     */
    private static String enc(String value) { return URLEncoder.encode(value, StandardCharsets.UTF_8).replace("+", "%20"); }

    private static HttpRequest.Builder request(String path) {
        HttpRequest.Builder b = VelneZaHttpRequests.newBuilder(URI.create(base() + path))
            .timeout(Duration.ofSeconds(8))
            .header("Content-Type", "application/json")
            .header("Accept", "application/json");
        // The session header is sent only when a key exists, so calls made before a session still
        // go out without it.
        String key = BackendSync.getActiveSessionKey();
        if (key != null) b.header("X-Session-Key", key);
        class_310 mc = class_310.method_1551();
        // The header is added only when field_1724 is non-null. Its method_5845 string is sent
        // with the dashes removed and in lower case.
        if (mc.field_1724 != null) b.header("X-Player-UUID", mc.field_1724.method_5845().replace("-", "").toLowerCase());
        return b;
    }

    private static CompletableFuture<JsonObject> send(HttpRequest req) {
        return SharedHttpClient.INSTANCE
            .sendAsync(req, HttpResponse.BodyHandlers.ofString())
            .thenApply(r -> {
                JsonObject body;
                // An empty, non-JSON or non-object reply becomes an empty object, so the status
                // can still be attached.
                try { body = JsonParser.parseString(r.body()).getAsJsonObject(); } catch (Exception e) { body = new JsonObject(); }
                // Overwrites any http_status field the server itself returned.
                body.addProperty("http_status", r.statusCode());
                return body;
            })
            .exceptionally(e -> {
                // Status 0 marks a send failure or timeout, which no real HTTP reply produces, and
                // "error" carries the exception message.
                JsonObject o = new JsonObject(); o.addProperty("error", e.getMessage()); o.addProperty("http_status", 0); return o;
            });
    }

    /**
     * Adds the field to the caller's own object and returns it. Each call makes a new UUID, so
     * reusing one body object for a retry replaces the earlier request_id.
     */
    private static JsonObject mutation(JsonObject body) {
        if (body == null) body = new JsonObject();
        body.addProperty("request_id", UUID.randomUUID().toString());
        return body;
    }

    public static CompletableFuture<JsonObject> list(String structureId) { return send(request("/api/structures/" + enc(structureId) + "/items").GET().build()); }

    public static CompletableFuture<JsonObject> create(String structureId, JsonObject body) {
        return send(request("/api/structures/" + enc(structureId) + "/items").POST(HttpRequest.BodyPublishers.ofString(GSON.toJson(mutation(body)))).build());
    }

    public static CompletableFuture<JsonObject> update(String structureId, String id, JsonObject body) {
        return send(request("/api/structures/" + enc(structureId) + "/items/" + enc(id)).method("PATCH", HttpRequest.BodyPublishers.ofString(GSON.toJson(mutation(body)))).build());
    }

    public static CompletableFuture<JsonObject> duplicate(String structureId, String id) {
        return send(request("/api/structures/" + enc(structureId) + "/items/" + enc(id) + "/duplicate")
            .POST(HttpRequest.BodyPublishers.ofString(GSON.toJson(mutation(new JsonObject())))).build());
    }

    /**
     * expected_revision lets the server refuse the archive if the item changed since the caller
     * read it. Purge differs only by the /purge path suffix.
     */
    public static CompletableFuture<JsonObject> archive(String structureId, String id, int revision) {
        JsonObject b = new JsonObject(); b.addProperty("expected_revision", revision);
        return send(request("/api/structures/" + enc(structureId) + "/items/" + enc(id)).method("DELETE", HttpRequest.BodyPublishers.ofString(GSON.toJson(mutation(b)))).build());
    }

    public static CompletableFuture<JsonObject> purge(String structureId, String id, int revision) {
        JsonObject b = new JsonObject(); b.addProperty("expected_revision", revision);
        return send(request("/api/structures/" + enc(structureId) + "/items/" + enc(id) + "/purge").method("DELETE", HttpRequest.BodyPublishers.ofString(GSON.toJson(mutation(b)))).build());
    }

    /**
     * definitionId names the item being consumed; the proposal is posted to its consumers
     * collection.
     */
    public static CompletableFuture<JsonObject> propose(String structureId, String definitionId, JsonObject body) {
        return send(request("/api/structures/" + enc(structureId) + "/items/" + enc(definitionId) + "/consumers").POST(HttpRequest.BodyPublishers.ofString(GSON.toJson(mutation(body)))).build());
    }

    public static CompletableFuture<JsonObject> pending() { return send(request("/api/structures/item-links/pending").GET().build()); }

    /**
     * decision is passed through as given, together with the link revision the caller last saw.
     */
    public static CompletableFuture<JsonObject> respond(String linkId, String decision, int revision) {
        JsonObject b = new JsonObject(); b.addProperty("decision", decision); b.addProperty("expected_revision", revision);
        return send(request("/api/structures/item-links/" + enc(linkId) + "/respond").POST(HttpRequest.BodyPublishers.ofString(GSON.toJson(mutation(b)))).build());
    }

    public static CompletableFuture<JsonObject> revoke(String linkId, int revision) {
        JsonObject b = new JsonObject(); b.addProperty("expected_revision", revision);
        return send(request("/api/structures/item-links/" + enc(linkId)).method("DELETE", HttpRequest.BodyPublishers.ofString(GSON.toJson(mutation(b)))).build());
    }

    /** Starts a private test attempt for the structure. */
    public static CompletableFuture<JsonObject> startPrivateTest(String structureId) {
        // Sends a literal empty JSON object, so no request_id is attached.
        return send(request("/api/structures/" + enc(structureId) + "/attempt/test-start")
            .POST(HttpRequest.BodyPublishers.ofString("{}")).build());
    }

    public static CompletableFuture<JsonObject> runtimeBindings(String structureId, String attemptId) {
        // A null attempt id is sent as an empty query value, so the server always receives an
        // attempt_id parameter.
        return send(request("/api/structures/" + enc(structureId) + "/bindings/runtime?attempt_id=" + enc(attemptId == null ? "" : attemptId)).GET().build());
    }

    public static CompletableFuture<JsonObject> bindings(String structureId) {
        return send(request("/api/structures/" + enc(structureId) + "/bindings").GET().build());
    }

    public static CompletableFuture<JsonObject> createBinding(String structureId, JsonObject body) {
        return send(request("/api/structures/" + enc(structureId) + "/bindings")
            .POST(HttpRequest.BodyPublishers.ofString(GSON.toJson(mutation(body)))).build());
    }

    public static CompletableFuture<JsonObject> updateBinding(String structureId, String bindingId, JsonObject body) {
        return send(request("/api/structures/" + enc(structureId) + "/bindings/" + enc(bindingId))
            .method("PATCH", HttpRequest.BodyPublishers.ofString(GSON.toJson(mutation(body)))).build());
    }

    public static CompletableFuture<JsonObject> archiveBinding(String structureId, String bindingId, int revision) {
        JsonObject b = new JsonObject(); b.addProperty("expected_revision", revision);
        return send(request("/api/structures/" + enc(structureId) + "/bindings/" + enc(bindingId))
            .method("DELETE", HttpRequest.BodyPublishers.ofString(GSON.toJson(mutation(b)))).build());
    }

    /**
     * This body is built fresh and not passed through mutation(). Uniqueness rests on the
     * interaction token and sequence the caller supplies.
     */
    public static CompletableFuture<JsonObject> activateBinding(String bindingId, String attemptId, String token, long sequence, JsonObject evidence) {
        JsonObject b = new JsonObject();
        b.addProperty("attempt_id", attemptId); b.addProperty("interaction_token", token);
        b.addProperty("sequence", sequence); b.add("evidence", evidence);
        return send(request("/api/structures/runtime/bindings/" + enc(bindingId) + "/activate")
            .POST(HttpRequest.BodyPublishers.ofString(GSON.toJson(b))).build());
    }

    /**
     * Carries the caller's answer for the given challenge as a plain string, again without a
     * request_id.
     */
    public static CompletableFuture<JsonObject> submitBinding(String bindingId, String attemptId, String challengeId, String value) {
        JsonObject b = new JsonObject();
        b.addProperty("attempt_id", attemptId); b.addProperty("challenge_id", challengeId); b.addProperty("value", value);
        return send(request("/api/structures/runtime/bindings/" + enc(bindingId) + "/submit")
            .POST(HttpRequest.BodyPublishers.ofString(GSON.toJson(b))).build());
    }
}
