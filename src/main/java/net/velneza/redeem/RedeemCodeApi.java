/*
 * Builds JSON requests for the backend's /api/redeem routes and runs them off the calling thread.
 * Each public method assembles a path, a query or a body carrying the local player's UUID, passes
 * the builder from request() to execute(), and gets a JsonObject back through its callback.
 * execute() always delivers an object with "success" and "http_status" set. Callers can branch on
 * those two fields whether the server answered, sent an empty body or the call threw.
 */
package net.velneza.redeem;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.net.URI;
import java.net.URLEncoder;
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

/** Client HTTP binding to the backend /api/redeem routes for players and administrators. */
public final class RedeemCodeApi {
    private RedeemCodeApi() {}

    /**
     * Removes one trailing slash from the configured URL, so appending "/api/redeem" never
     * produces a double slash. A URL ending in "host/" becomes "host/api/redeem".
     */
    private static String base() {
        String value = VelneZaConfig.getResolvedBackendUrl();
        if (value.endsWith("/")) value = value.substring(0, value.length() - 1);
        return value + "/api/redeem";
    }
    /**
     * Returns the player's UUID with dashes removed and lower-cased. When mc.field_1724 is null it
     * returns an empty string, so the header, body and query values built from it are empty too.
     */
    private static String selfUuid() {
        class_310 mc = class_310.method_1551();
        return mc.field_1724 == null ? "" : mc.field_1724.method_5845().replace("-", "").toLowerCase();
    }

    /**
     * Shared starting point for every route: a 12-second timeout, JSON headers and the player UUID
     * header. Callers add the method and body, then call build().
     */
    private static HttpRequest.Builder request(String path) {
        HttpRequest.Builder builder = VelneZaHttpRequests.newBuilder()
            .uri(URI.create(base() + path))
            .timeout(Duration.ofSeconds(12))
            .header("Accept", "application/json")
            .header("Content-Type", "application/json")
            .header("X-Player-UUID", selfUuid());
        // The session key is only sent when one is available.
        String session = SessionManager.getSessionKey();
        if (session != null && !session.isBlank()) builder.header("X-Session-Key", session);
        return builder;
    }

    /**
     * Runs the blocking send on HttpExecutor.INSTANCE, so the caller returns at once and the
     * result arrives only through the callback.
     */
    private static void execute(HttpRequest req, Consumer<JsonObject> callback) {
        CompletableFuture.runAsync(() -> {
            JsonObject result = new JsonObject();
            try {
                HttpResponse<String> response = SharedHttpClient.INSTANCE.send(req, HttpResponse.BodyHandlers.ofString());
                // A blank or missing body keeps the fresh empty object. A body that is not a JSON
                // object makes getAsJsonObject throw, which lands in the catch.
                if (response.body() != null && !response.body().isBlank()) result = JsonParser.parseString(response.body()).getAsJsonObject();
                result.addProperty("http_status", response.statusCode());
                // A success flag sent by the server wins. Otherwise any 2xx status counts: 204
                // gives 204 / 100 == 2, which is true, while 404 gives false.
                if (!result.has("success")) result.addProperty("success", response.statusCode() / 100 == 2);
            } catch (Exception error) {
                // Network, timeout and parse failures all end here with http_status 0, which sets
                // them apart from any real HTTP status.
                result.addProperty("success", false);
                result.addProperty("http_status", 0);
                result.addProperty("error", error.getMessage() == null ? "Network error" : error.getMessage());
            }
            // Copied into an effectively final local because result is reassigned above and cannot
            // be captured by the lambda.
            JsonObject completed = result;
            // The callback is handed to class_310.method_1551().execute instead of running on the
            // executor thread.
            class_310.method_1551().execute(() -> callback.accept(completed));
        }, HttpExecutor.INSTANCE);
    }

    public static void claim(String code, Consumer<JsonObject> callback) {
        JsonObject body = new JsonObject();
        body.addProperty("player_uuid", selfUuid());
        // A null code is sent as an empty string and other codes are trimmed, so surrounding
        // whitespace never reaches the server.
        body.addProperty("code", code == null ? "" : code.trim());
        execute(request("/claim").POST(HttpRequest.BodyPublishers.ofString(body.toString())).build(), callback);
    }
    public static void fetchAdminData(Consumer<JsonObject> callback) {
        String query = "?admin_uuid=" + URLEncoder.encode(selfUuid(), StandardCharsets.UTF_8);
        execute(request("/admin/codes" + query).GET().build(), callback);
    }
    public static void fetchCatalog(Consumer<JsonObject> callback) {
        String query = "?admin_uuid=" + URLEncoder.encode(selfUuid(), StandardCharsets.UTF_8);
        execute(request("/admin/catalog" + query).GET().build(), callback);
    }
    public static void create(JsonObject definition, Consumer<JsonObject> callback) {
        // Adds admin_uuid to the caller's own definition object before serializing it, so the
        // caller sees that property afterwards.
        definition.addProperty("admin_uuid", selfUuid());
        execute(request("/admin/codes").POST(HttpRequest.BodyPublishers.ofString(definition.toString())).build(), callback);
    }
    public static void update(String code, JsonObject definition, Consumer<JsonObject> callback) {
        definition.addProperty("admin_uuid", selfUuid());
        // The code is URL-encoded before being placed in the path, so a '/' or '?' inside it
        // cannot change the route.
        String safe = URLEncoder.encode(code, StandardCharsets.UTF_8);
        execute(request("/admin/codes/" + safe).PUT(HttpRequest.BodyPublishers.ofString(definition.toString())).build(), callback);
    }
    public static void archive(String code, Consumer<JsonObject> callback) {
        String safe = URLEncoder.encode(code, StandardCharsets.UTF_8);
        String query = "?admin_uuid=" + URLEncoder.encode(selfUuid(), StandardCharsets.UTF_8);
        // DELETE carries no body here, so admin_uuid travels in the query string instead.
        execute(request("/admin/codes/" + safe + query).DELETE().build(), callback);
    }
}
