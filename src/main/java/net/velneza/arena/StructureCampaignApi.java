/*
 * Wraps the structure campaign backend endpoints in asynchronous calls that never complete
 * exceptionally. Each call builds a request from the configured backend URL with JSON headers,
 * adding session and player identity headers when they are available. It sends the request on the
 * shared HTTP client and parses the reply. POST and PATCH bodies pass through mutation to gain a
 * fresh request_id, but the admin reward PUT does not. Calls that take a revision send it as
 * expected_revision.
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

/** JSON client for the structure campaign endpoints.
 *
 * <p>Every response is returned as a JSON object with an added {@code http_status};
 * transport failures yield an {@code error} entry and status 0.
 */
public final class StructureCampaignApi {
    private static final Gson GSON = new Gson();

    private StructureCampaignApi() {
    }

    /**
     * Strips a single trailing slash, so paths that begin with a slash don't produce a double
     * slash.
     */
    private static String base() {
        String value = VelneZaConfig.getResolvedBackendUrl();
        return value.endsWith("/") ? value.substring(0, value.length() - 1) : value;
    }

    /**
     * Percent-encodes one path segment. URLEncoder uses form encoding, which turns spaces into +,
     * so those are rewritten as %20: "my camp" becomes "my%20camp". A literal plus is already %2B
     * and is unaffected, and null encodes as an empty segment.
     */
    private static String enc(String value) {
        return URLEncoder.encode(value == null ? "" : value, StandardCharsets.UTF_8)
                .replace("+", "%20");
    }

    /**
     * Every request gets a 10-second timeout. The session key header is added only when a
     * non-blank key exists. The player UUID header, lowercased without dashes, is added only while
     * a player is present.
     */
    private static HttpRequest.Builder request(String path) {
        HttpRequest.Builder builder = VelneZaHttpRequests.newBuilder(URI.create(base() + path))
                .timeout(Duration.ofSeconds(10L))
                .header("Content-Type", "application/json")
                .header("Accept", "application/json");
        String key = BackendSync.getActiveSessionKey();
        if (key != null && !key.isBlank()) {
            builder.header("X-Session-Key", key);
        }
        class_310 mc = class_310.method_1551();
        if (mc.field_1724 != null) {
            builder.header("X-Player-UUID", mc.field_1724.method_5845().replace("-", "").toLowerCase());
        }
        return builder;
    }

    /**
     * Any HTTP status yields a JSON object. A body that is not a JSON object is replaced by an
     * empty one, and http_status is always added, overwriting any server field of that name.
     * Transport failures become an object with the exception message as error and status 0.
     */
    private static CompletableFuture<JsonObject> send(HttpRequest request) {
        return SharedHttpClient.INSTANCE
                .sendAsync(request, HttpResponse.BodyHandlers.ofString())
                .thenApply(response -> {
                    JsonObject body;
                    try {
                        body = JsonParser.parseString(response.body()).getAsJsonObject();
                    } catch (Exception error) {
                        body = new JsonObject();
                    }
                    body.addProperty("http_status", response.statusCode());
                    return body;
                })
                .exceptionally(error -> {
                    JsonObject body = new JsonObject();
                    body.addProperty("error", error.getMessage());
                    body.addProperty("http_status", 0);
                    return body;
                });
    }

    /**
     * Works on a deep copy, so the caller's object is not changed, and adds a random UUID
     * request_id, so each call carries a distinct id. A null body yields an object holding only
     * request_id.
     */
    private static JsonObject mutation(JsonObject body) {
        JsonObject value = body == null ? new JsonObject() : body.deepCopy();
        value.addProperty("request_id", UUID.randomUUID().toString());
        return value;
    }

    private static CompletableFuture<JsonObject> post(String path, JsonObject body) {
        return send(request(path)
                .POST(HttpRequest.BodyPublishers.ofString(GSON.toJson(mutation(body))))
                .build());
    }

    public static CompletableFuture<JsonObject> publicCampaigns() {
        return send(request("/api/structures/campaigns/public").GET().build());
    }

    public static CompletableFuture<JsonObject> mine() {
        return send(request("/api/structures/campaigns/mine").GET().build());
    }

    public static CompletableFuture<JsonObject> get(String campaignId) {
        return send(request("/api/structures/campaigns/" + enc(campaignId)).GET().build());
    }

    public static CompletableFuture<JsonObject> create(String anchorId, JsonObject body) {
        return post("/api/structures/" + enc(anchorId) + "/campaigns", body);
    }

    /**
     * PATCH goes through method() because the builder has no dedicated helper for it; like post,
     * it adds a request_id.
     */
    public static CompletableFuture<JsonObject> update(String campaignId, JsonObject body) {
        return send(request("/api/structures/campaigns/" + enc(campaignId))
                .method("PATCH", HttpRequest.BodyPublishers.ofString(GSON.toJson(mutation(body))))
                .build());
    }

    public static CompletableFuture<JsonObject> publish(String campaignId, int revision) {
        JsonObject body = new JsonObject();
        body.addProperty("expected_revision", revision);
        return post("/api/structures/campaigns/" + enc(campaignId) + "/publish", body);
    }

    public static CompletableFuture<JsonObject> addNode(String campaignId, JsonObject body) {
        return post("/api/structures/campaigns/" + enc(campaignId) + "/nodes", body);
    }

    public static CompletableFuture<JsonObject> updateNode(
            String campaignId,
            String nodeId,
            JsonObject body
    ) {
        return send(request(
                "/api/structures/campaigns/" + enc(campaignId) + "/nodes/" + enc(nodeId)
        )
                .method("PATCH", HttpRequest.BodyPublishers.ofString(GSON.toJson(mutation(body))))
                .build());
    }

    public static CompletableFuture<JsonObject> addEdge(String campaignId, JsonObject body) {
        return post("/api/structures/campaigns/" + enc(campaignId) + "/edges", body);
    }

    public static CompletableFuture<JsonObject> updateEdge(
            String campaignId,
            String edgeId,
            JsonObject body
    ) {
        return send(request(
                "/api/structures/campaigns/" + enc(campaignId) + "/edges/" + enc(edgeId)
        )
                .method("PATCH", HttpRequest.BodyPublishers.ofString(GSON.toJson(mutation(body))))
                .build());
    }

    /**
     * The PUT body is built here and serialized directly, so unlike the other mutations it carries
     * no request_id.
     */
    public static CompletableFuture<JsonObject> setReward(
            String campaignId,
            int revision,
            boolean verified,
            int xp
    ) {
        JsonObject body = new JsonObject();
        body.addProperty("expected_revision", revision);
        body.addProperty("verified", verified);
        body.addProperty("final_xp", xp);
        return send(request("/api/structures/campaigns/" + enc(campaignId) + "/admin/reward")
                .PUT(HttpRequest.BodyPublishers.ofString(GSON.toJson(body)))
                .build());
    }

    public static CompletableFuture<JsonObject> pendingApprovals() {
        return send(request("/api/structures/campaigns/approvals/pending").GET().build());
    }

    public static CompletableFuture<JsonObject> respondNode(
            String nodeId,
            String decision,
            int revision
    ) {
        JsonObject body = new JsonObject();
        body.addProperty("decision", decision);
        body.addProperty("expected_revision", revision);
        return post("/api/structures/campaigns/nodes/" + enc(nodeId) + "/respond", body);
    }

    /**
     * The empty body still gains a request_id through post.
     */
    public static CompletableFuture<JsonObject> startRun(String campaignId) {
        return post("/api/structures/campaigns/" + enc(campaignId) + "/runs/start", new JsonObject());
    }

    /**
     * Fetches the run by id with a GET, so no body or request_id is sent.
     */
    public static CompletableFuture<JsonObject> resume(String runId) {
        return send(request("/api/structures/campaign-runs/" + enc(runId)).GET().build());
    }

    public static CompletableFuture<JsonObject> choose(String runId, String edgeId, int revision) {
        JsonObject body = new JsonObject();
        body.addProperty("edge_id", edgeId);
        body.addProperty("expected_revision", revision);
        return post("/api/structures/campaign-runs/" + enc(runId) + "/choose", body);
    }

    public static CompletableFuture<JsonObject> abandon(String runId, int revision) {
        JsonObject body = new JsonObject();
        body.addProperty("expected_revision", revision);
        return post("/api/structures/campaign-runs/" + enc(runId) + "/abandon", body);
    }
}
