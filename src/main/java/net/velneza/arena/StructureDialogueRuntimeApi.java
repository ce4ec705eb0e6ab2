/*
 * Client calls to the backend's structure dialogue runtime. start, transition and cancel each POST
 * a JSON body to a path under root(), which is built from the current arena id and attempt id.
 * request adds the JSON headers, a ten-second timeout, the session key when BackendSync has one,
 * and the player UUID when field_1724 is set. send runs the request on the shared HTTP client and
 * turns every response into a JsonObject.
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

public final class StructureDialogueRuntimeApi {
    private static final Gson GSON = new Gson();
    private StructureDialogueRuntimeApi() { }

    /**
     * URLEncoder encodes in form style, so a space becomes '+' and a literal '+' becomes %2B.
     * Replacing '+' therefore only touches spaces, which makes the result fit a path segment. For
     * example, "a b+c" becomes "a+b%2Bc", then "a%20b%2Bc". A null value becomes the text "null".
     */
    private static String encodeSegment(String value) {
        return URLEncoder.encode(String.valueOf(value), StandardCharsets.UTF_8).replace("+", "%20");
    }

    private static String base() {
        String value = VelneZaConfig.getResolvedBackendUrl();
        // Strips a single trailing slash so that base() + path has no double slash. Two trailing
        // slashes still leave one.
        return value.endsWith("/") ? value.substring(0, value.length() - 1) : value;
    }

    private static HttpRequest.Builder request(String path) {
        HttpRequest.Builder builder = VelneZaHttpRequests.newBuilder(URI.create(base() + path))
            .timeout(Duration.ofSeconds(10))
            .header("Content-Type", "application/json")
            .header("Accept", "application/json");
        String session = BackendSync.getActiveSessionKey();
        if (session != null) builder.header("X-Session-Key", session);
        class_310 client = class_310.method_1551();
        // The header value is method_5845's string with hyphens removed and lowercased, so a
        // 36-character hyphenated UUID becomes 32 characters.
        if (client.field_1724 != null) builder.header(
            "X-Player-UUID", client.field_1724.method_5845().replace("-", "").toLowerCase());
        return builder;
    }

    private static CompletableFuture<JsonObject> send(HttpRequest request) {
        return SharedHttpClient.INSTANCE
            .sendAsync(request, HttpResponse.BodyHandlers.ofString())
            .thenApply(response -> {
                JsonObject body;
                // A body that is empty, not JSON, or not an object becomes an empty object, so the
                // status check below still runs.
                try { body = JsonParser.parseString(response.body()).getAsJsonObject(); }
                catch (Exception ignored) { body = new JsonObject(); }
                // Non-2xx responses keep any server error string, otherwise they get
                // dialogue_runtime_http_<status> (e.g. dialogue_runtime_http_404), and the numeric
                // http_status is added. 2xx bodies pass through unchanged.
                if (response.statusCode() < 200 || response.statusCode() >= 300) {
                    body.addProperty("error", body.has("error")
                        ? body.get("error").getAsString()
                        : "dialogue_runtime_http_" + response.statusCode());
                    body.addProperty("http_status", response.statusCode());
                }
                return body;
            }).exceptionally(error -> {
                JsonObject body = new JsonObject();
                body.addProperty("error", "dialogue_runtime_transport_error");
                body.addProperty("transport_error", true);
                return body;
            });
    }

    /**
     * Both ids are read at call time, so the attempt state must be set before any request is
     * built. A null id turns into the segment "null".
     */
    private static String root() {
        return "/api/structures/" + encodeSegment(ArenaAttemptState.current.currentArenaId)
            + "/attempt/" + encodeSegment(ArenaAttemptState.current.attemptId);
    }

    public static CompletableFuture<JsonObject> start(
            String dialogueId, String npcId, String requestId) {
        JsonObject body = new JsonObject();
        body.addProperty("npc_id", npcId);
        body.addProperty("request_id", requestId);
        class_310 client = class_310.method_1551();
        // player_position is sent only when field_1724 is set, with method_23317, method_23318 and
        // method_23321 as x, y and z.
        if (client.field_1724 != null) {
            JsonObject position = new JsonObject();
            position.addProperty("x", client.field_1724.method_23317());
            position.addProperty("y", client.field_1724.method_23318());
            position.addProperty("z", client.field_1724.method_23321());
            body.add("player_position", position);
        }
        return send(request(
            root() + "/dialogues/" + encodeSegment(dialogueId) + "/start")
            .POST(HttpRequest.BodyPublishers.ofString(GSON.toJson(body))).build());
    }

    public static CompletableFuture<JsonObject> transition(
            String sessionId, long cursor, String event, String choiceId, String requestId) {
        JsonObject body = new JsonObject();
        body.addProperty("request_id", requestId);
        body.addProperty("cursor_revision", cursor);
        body.addProperty("event", event);
        // choice_id is left out entirely when null rather than sent as a JSON null.
        if (choiceId != null) body.addProperty("choice_id", choiceId);
        return send(request(
            root() + "/dialogue-sessions/" + encodeSegment(sessionId) + "/transition")
            .POST(HttpRequest.BodyPublishers.ofString(GSON.toJson(body))).build());
    }

    public static CompletableFuture<JsonObject> cancel(String sessionId) {
        JsonObject body = new JsonObject();
        // cancel generates its own random request_id, while start and transition take one from the
        // caller.
        body.addProperty("request_id", UUID.randomUUID().toString());
        return send(request(
            root() + "/dialogue-sessions/" + encodeSegment(sessionId) + "/cancel")
            .POST(HttpRequest.BodyPublishers.ofString(GSON.toJson(body))).build());
    }
}
