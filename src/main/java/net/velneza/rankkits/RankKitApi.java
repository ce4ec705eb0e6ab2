/*
 * Sends the rank-kit backend calls (confirm a kit, fetch pending grants, acknowledge a grant) as
 * JSON requests. request builds each one with the resolved backend URL, the player's UUID and, if
 * present, the session key. execute sends it on HttpExecutor and turns every outcome, including
 * exceptions, into a JsonObject that always holds success and http_status. It then hands that
 * object to the callback through the client's execute method.
 */
package net.velneza.rankkits;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.net.URI;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.concurrent.CompletableFuture;
import java.util.function.Consumer;

import net.velneza.client.session.SessionManager;
import net.velneza.config.VelneZaConfig;
import net.velneza.util.HttpExecutor;
import net.velneza.util.VelneZaHttpRequests;
import net.velneza.util.SharedHttpClient;
import net.minecraft.class_310;

public final class RankKitApi {
    private RankKitApi() {
    }

    private static String baseUrl() {
        String base = VelneZaConfig.getResolvedBackendUrl();
        // Drops one trailing slash so the appended path does not produce a double slash.
        if (base.endsWith("/")) {
            base = base.substring(0, base.length() - 1);
        }
        return base + "/api/rank-kits";
    }

    private static String playerUuid() {
        class_310 client = class_310.method_1551();
        // Gives the UUID without hyphens and in lower case, or an empty string when field_1724 is
        // null.
        return client.field_1724 == null ? "" : client.field_1724.method_5845().replace("-", "").toLowerCase();
    }

    private static HttpRequest.Builder request(String path) {
        HttpRequest.Builder builder = VelneZaHttpRequests.newBuilder()
                .uri(URI.create(baseUrl() + path))
                .timeout(Duration.ofSeconds(12))
                .header("Accept", "application/json")
                .header("Content-Type", "application/json")
                .header("X-Player-UUID", playerUuid());
        String session = SessionManager.getSessionKey();
        // The session header is left out when the key is null or blank.
        if (session != null && !session.isBlank()) {
            builder.header("X-Session-Key", session);
        }
        return builder;
    }

    private static void execute(HttpRequest request, Consumer<JsonObject> callback) {
        CompletableFuture.runAsync(() -> {
            JsonObject result = new JsonObject();
            try {
                HttpResponse<String> response = SharedHttpClient.INSTANCE.send(request, HttpResponse.BodyHandlers.ofString());
                // Only a body that starts with "{" after trimming is parsed; any other body leaves
                // the object empty. Malformed JSON throws and lands in the catch, so success
                // becomes false and status 0 even though a response arrived.
                if (response.body() != null && !response.body().isBlank() && response.body().trim().startsWith("{")) {
                    result = JsonParser.parseString(response.body()).getAsJsonObject();
                }
                result.addProperty("http_status", response.statusCode());
                // A success flag sent by the server is kept. Otherwise any 2xx status counts as
                // success: 204 / 100 == 2 gives true, and 404 gives false.
                if (!result.has("success")) {
                    result.addProperty("success", response.statusCode() / 100 == 2);
                }
            } catch (Exception error) {
                result.addProperty("success", false);
                result.addProperty("http_status", 0);
                result.addProperty("error", error.getMessage() == null ? "network_error" : error.getMessage());
            }
            // Copied into an effectively final local so the lambda can capture it.
            JsonObject completed = result;
            class_310 client = class_310.method_1551();
            // If no client instance exists the callback never runs; otherwise it runs through the
            // client's execute rather than on the HTTP worker.
            if (client != null) {
                client.execute(() -> callback.accept(completed));
            }
        }, HttpExecutor.INSTANCE);
    }

    /**
     * Posts kit_name and event_id to /confirm.
     */
    public static void confirm(String kitName, String eventId, Consumer<JsonObject> callback) {
        JsonObject body = new JsonObject();
        body.addProperty("kit_name", kitName);
        body.addProperty("event_id", eventId);
        execute(request("/confirm")
                .POST(HttpRequest.BodyPublishers.ofString(body.toString(), StandardCharsets.UTF_8))
                .build(), callback);
    }

    public static void fetchPending(Consumer<JsonObject> callback) {
        execute(request("/pending").GET().build(), callback);
    }

    /**
     * Posts grant_id to /ack.
     */
    public static void acknowledge(String grantId, Consumer<JsonObject> callback) {
        JsonObject body = new JsonObject();
        body.addProperty("grant_id", grantId);
        execute(request("/ack")
                .POST(HttpRequest.BodyPublishers.ofString(body.toString(), StandardCharsets.UTF_8))
                .build(), callback);
    }
}
