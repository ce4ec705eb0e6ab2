/*
 * Wraps the backend's rank endpoints in asynchronous JSON calls. Each endpoint helper builds a
 * body and passes a path to get, post, put or delete. Those build a request through request(),
 * using the configured root, the player UUID and an optional session key, and hand it to
 * execute(). execute() sends the request on HttpExecutor.INSTANCE and folds the response, or any
 * exception, into one JsonObject that always carries success and http_status. It then hands that
 * object to the callback through the class_310 instance's execute, so callers never see an
 * exception and must read success instead of assuming a body.
 */
package net.velneza.ranks;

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

public final class RankApi {
    private RankApi() {}

    /**
     * Strips a single trailing slash from the configured backend URL so that paths, which all
     * begin with '/', join without doubling it; for example 'base/' plus '/api/ranks/state' gives
     * 'base/api/ranks/state'.
     */
    private static String root() {
        String base = VelneZaConfig.getResolvedBackendUrl();
        return base.endsWith("/") ? base.substring(0, base.length() - 1) : base;
    }

    /**
     * Prefers the session's authenticated UUID and falls back to field_1724's method_5845 value,
     * normalising either to lowercase without hyphens. When neither exists the result is an empty
     * string, so the header is still sent, with an empty value.
     */
    private static String playerUuid() {
        String authenticated = SessionManager.getAuthenticatedPlayerUuid();
        if (authenticated != null && !authenticated.isBlank()) {
            return authenticated.replace("-", "").toLowerCase();
        }

        class_310 client = class_310.method_1551();
        return client.field_1724 == null ? "" : client.field_1724.method_5845().replace("-", "").toLowerCase();
    }

    /**
     * Every call shares the 12-second timeout and the JSON headers; X-Session-Key is added only
     * when a non-blank key exists, so calls without a session go out without it.
     */
    private static HttpRequest.Builder request(String path) {
        HttpRequest.Builder builder = VelneZaHttpRequests.newBuilder()
            .uri(URI.create(root() + path))
            .timeout(Duration.ofSeconds(12))
            .header("Accept", "application/json")
            .header("Content-Type", "application/json")
            .header("X-Player-UUID", playerUuid());

        String key = SessionManager.getSessionKey();
        if (key != null && !key.isBlank()) {
            builder.header("X-Session-Key", key);
        }
        return builder;
    }

    /**
     * The blocking send runs on HttpExecutor.INSTANCE, never on the caller's thread.
     */
    private static void execute(HttpRequest request, Consumer<JsonObject> callback) {
        CompletableFuture.runAsync(() -> {
            JsonObject result = new JsonObject();
            try {
                HttpResponse<String> response = SharedHttpClient.INSTANCE.send(request, HttpResponse.BodyHandlers.ofString());
                // Only a body whose trimmed text starts with '{' is parsed; an empty, array or
                // HTML body leaves the empty object, so a non-JSON 502 still reaches the callback
                // as success false with http_status 502. A body that starts with '{' but fails to
                // parse lands in the catch instead.
                if (response.body() != null && response.body().trim().startsWith("{")) {
                    result = JsonParser.parseString(response.body()).getAsJsonObject();
                }
                result.addProperty("http_status", response.statusCode());
                // A success field sent by the server wins; otherwise it comes from the status
                // class, e.g. 204 / 100 == 2 gives true and 404 gives false.
                if (!result.has("success")) {
                    result.addProperty("success", response.statusCode() / 100 == 2);
                }
            } catch (Exception error) {
                result.addProperty("success", false);
                result.addProperty("http_status", 0);
                result.addProperty("error", error.getMessage() == null ? "network_error" : error.getMessage());
            }

            // Copied into an effectively final local so the lambda below can capture it.
            JsonObject completed = result;
            class_310 client = class_310.method_1551();

            // If method_1551 returns null, the callback is never run and the result is dropped.
            if (client != null) {
                client.execute(() -> callback.accept(completed));
            }
        }, HttpExecutor.INSTANCE);
    }

    public static void get(String path, Consumer<JsonObject> callback) {
        execute(request(path).GET().build(), callback);
    }

    public static void post(String path, JsonObject body, Consumer<JsonObject> callback) {
        // A null body is sent as '{}', so the body always matches the JSON Content-Type header.
        execute(request(path).POST(HttpRequest.BodyPublishers.ofString(body == null ? "{}" : body.toString(), StandardCharsets.UTF_8)).build(), callback);
    }

    public static void put(String path, JsonObject body, Consumer<JsonObject> callback) {
        execute(request(path).PUT(HttpRequest.BodyPublishers.ofString(body == null ? "{}" : body.toString(), StandardCharsets.UTF_8)).build(), callback);
    }

    public static void delete(String path, JsonObject body, Consumer<JsonObject> callback) {
        // HttpRequest.Builder's DELETE() takes no body, so method() is used to send one.
        execute(request(path).method("DELETE", HttpRequest.BodyPublishers.ofString(body == null ? "{}" : body.toString(), StandardCharsets.UTF_8)).build(), callback);
    }

    public static void fetchState(Consumer<JsonObject> callback) {
        get("/api/ranks/state", callback);
    }

    public static void promote(int expectedTier, Consumer<JsonObject> callback) {
        JsonObject body = new JsonObject();
        body.addProperty("expected_tier", expectedTier);
        post("/api/ranks/promote", body, callback);
    }

    public static void fetchPromotionDepositQuote(int expectedTier, Consumer<JsonObject> callback) {
        JsonObject body = new JsonObject();
        body.addProperty("expected_tier", expectedTier);
        post("/api/ranks/promotion/deposit-quote", body, callback);
    }

    public static void fetchLatestPromotionRewards(Consumer<JsonObject> callback) {
        get("/api/ranks/promotion/rewards", callback);
    }

    public static void claimKit(String type, int expectedTier, Consumer<JsonObject> callback) {
        JsonObject body = new JsonObject();
        body.addProperty("type", type);
        body.addProperty("expected_tier", expectedTier);
        post("/api/ranks/kits/claim", body, callback);
    }

    public static void fetchPermits(Consumer<JsonObject> callback) {
        get("/api/ranks/permits/catalog", callback);
    }

    public static void buyPermit(String type, Consumer<JsonObject> callback) {
        JsonObject body = new JsonObject();
        body.addProperty("type", type);
        post("/api/ranks/permits/buy", body, callback);
    }

    public static void setCommunityException(String player, boolean active, Consumer<JsonObject> callback) {
        JsonObject body = new JsonObject();
        body.addProperty("player", player);
        body.addProperty("active", active);
        post("/api/ranks/admin/community-exception", body, callback);
    }

    /**
     * request_id is forwarded as given; a null value is stored by Gson's addProperty as JSON null,
     * not omitted.
     */
    public static void setAdminTier(String player, int tier, String requestId, Consumer<JsonObject> callback) {
        JsonObject body = new JsonObject();
        body.addProperty("player", player);
        body.addProperty("tier", tier);
        body.addProperty("request_id", requestId);
        post("/api/ranks/admin/set", body, callback);
    }
}
