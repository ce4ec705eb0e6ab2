/*
 * Client for the backend ephemeral-rewards endpoints: fetchPending GETs "/pending", and
 * acknowledge POSTs a JSON body with grant_id to "/ack". Both build requests with the shared
 * headers from request. execute sends each request on HttpExecutor and hands a JsonObject to the
 * callback through client.execute. That object carries success and http_status in every path,
 * network errors included, but the callback is not called if class_310.method_1551() returns null.
 */
package net.velneza.client.quest;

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

public final class EphemeralBonusApi {
    private EphemeralBonusApi() {
    }

    private static String baseUrl() {
        String base = VelneZaConfig.getResolvedBackendUrl();
        // Removes one trailing slash so the joined URL does not contain "//"; a second trailing
        // slash would remain.
        if (base.endsWith("/")) {
            base = base.substring(0, base.length() - 1);
        }
        return base + "/api/ephemeral-rewards";
    }

    private static String playerUuid() {
        class_310 client = class_310.method_1551();
        // Dashes are removed and the value lowercased; when client.field_1724 is null the header
        // is sent empty.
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
        // The session header is added only when a non-blank key exists, so requests without a
        // session go out without it.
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
                // Only bodies starting with "{" are parsed; any other body leaves an empty object.
                // A body that starts with "{" but fails to parse throws into the catch, which
                // reports http_status 0 even though a response arrived.
                if (response.body() != null && !response.body().isBlank() && response.body().trim().startsWith("{")) {
                    result = JsonParser.parseString(response.body()).getAsJsonObject();
                }
                result.addProperty("http_status", response.statusCode());
                // A success field sent by the server wins; otherwise any 2xx means success, e.g.
                // 204 gives true and 404 gives false.
                if (!result.has("success")) {
                    result.addProperty("success", response.statusCode() / 100 == 2);
                }
            } catch (Exception error) {
                result.addProperty("success", false);
                result.addProperty("http_status", 0);
                result.addProperty("error", error.getMessage() == null ? "network_error" : error.getMessage());
            }
            // The lambda below needs an effectively final copy, because result is reassigned
            // above.
            JsonObject completed = result;
            class_310 client = class_310.method_1551();
            if (client != null) {
                // The callback runs through client.execute rather than on the HttpExecutor thread.
                client.execute(() -> callback.accept(completed));
            }
        }, HttpExecutor.INSTANCE);
    }

    public static void fetchPending(Consumer<JsonObject> callback) {
        execute(request("/pending").GET().build(), callback);
    }

    public static void acknowledge(String grantId, Consumer<JsonObject> callback) {
        JsonObject body = new JsonObject();
        body.addProperty("grant_id", grantId);
        execute(request("/ack")
                .POST(HttpRequest.BodyPublishers.ofString(body.toString(), StandardCharsets.UTF_8))
                .build(), callback);
    }
}
