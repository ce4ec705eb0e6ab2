/*
 * Sends way-pad requests for a structure to the configured backend as asynchronous JSON HTTP
 * calls: runtime reads state, reserve acts on a pad, and complete and cancel address a journey by
 * id. request() builds each call with the base URL, JSON headers, a 10-second timeout and optional
 * session and player headers. send() turns every outcome into a JsonObject, so callers check its
 * "error" key instead of handling a failed future.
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
import java.util.concurrent.CompletableFuture;

import net.velneza.config.VelneZaConfig;
import net.velneza.network.BackendSync;
import net.velneza.util.VelneZaHttpRequests;
import net.velneza.util.SharedHttpClient;
import net.minecraft.class_310;

public final class StructureWayPadApi {
    private static final Gson GSON = new Gson();
    private StructureWayPadApi() {}

    /**
     * Encodes one path or query segment; spaces become %20 instead of +, and null becomes the text
     * "null".
     */
    private static String enc(String value) {
        return URLEncoder.encode(String.valueOf(value), StandardCharsets.UTF_8).replace("+", "%20");
    }

    /**
     * Strips one trailing slash so paths starting with "/" don't produce a double slash.
     */
    private static String base() {
        String value = VelneZaConfig.getResolvedBackendUrl();
        return value.endsWith("/") ? value.substring(0, value.length() - 1) : value;
    }

    private static HttpRequest.Builder request(String path) {
        HttpRequest.Builder builder = VelneZaHttpRequests.newBuilder(URI.create(base() + path))
                .timeout(Duration.ofSeconds(10))
                .header("Content-Type", "application/json")
                .header("Accept", "application/json");
        String session = BackendSync.getActiveSessionKey();
        // The session header is added only when a session key exists.
        if (session != null) builder.header("X-Session-Key", session);
        class_310 client = class_310.method_1551();
        // The player header carries the UUID string with dashes removed and lowercased, and is
        // omitted when client.field_1724 is null.
        if (client.field_1724 != null) builder.header("X-Player-UUID", client.field_1724.method_5845().replace("-", "").toLowerCase());
        return builder;
    }

    private static CompletableFuture<JsonObject> send(HttpRequest request) {
        return SharedHttpClient.INSTANCE.sendAsync(request, HttpResponse.BodyHandlers.ofString())
                .thenApply(response -> {
                    JsonObject body;
                    // A body that is empty or not a JSON object becomes an empty object rather
                    // than an error.
                    try { body = JsonParser.parseString(response.body()).getAsJsonObject(); } catch (Exception ignored) { body = new JsonObject(); }
                    // For non-2xx replies the server's own error text is kept if present;
                    // otherwise a 404 yields "structure_way_pad_http_404", and http_status is
                    // added either way.
                    if (response.statusCode() < 200 || response.statusCode() >= 300) {
                        body.addProperty("error", body.has("error") ? body.get("error").getAsString() : "structure_way_pad_http_" + response.statusCode());
                        body.addProperty("http_status", response.statusCode());
                    }
                    return body;
                })
                .exceptionally(error -> {
                    JsonObject body = new JsonObject();
                    body.addProperty("error", "structure_way_pad_transport_error");
                    body.addProperty("transport_error", true);
                    return body;
                });
    }

    private static String root(String structureId) { return "/api/structures/" + enc(structureId); }

    public static CompletableFuture<JsonObject> runtime(String structureId, String attemptId) {
        // A null or blank attempt id omits the query parameter entirely.
        String query = attemptId == null || attemptId.isBlank() ? "" : "?attempt_id=" + enc(attemptId);
        return send(request(root(structureId) + "/way-pads/runtime" + query).GET().build());
    }

    public static CompletableFuture<JsonObject> reserve(String structureId, String padId, JsonObject body) {
        return send(request(root(structureId) + "/way-pads/" + enc(padId) + "/reserve")
                .POST(HttpRequest.BodyPublishers.ofString(GSON.toJson(body))).build());
    }

    public static CompletableFuture<JsonObject> complete(String structureId, String journeyId, JsonObject body) {
        return send(request(root(structureId) + "/way-pad-journeys/" + enc(journeyId) + "/complete")
                .POST(HttpRequest.BodyPublishers.ofString(GSON.toJson(body))).build());
    }

    /**
     * The reason is sent as the only field of the JSON body.
     */
    public static CompletableFuture<JsonObject> cancel(String structureId, String journeyId, String reason) {
        JsonObject body = new JsonObject();
        body.addProperty("reason", reason);
        return send(request(root(structureId) + "/way-pad-journeys/" + enc(journeyId) + "/cancel")
                .POST(HttpRequest.BodyPublishers.ofString(GSON.toJson(body))).build());
    }
}
