/*
 * Client for the backend wiki endpoints under /api/wiki, reached through the singleton returned by
 * get. Each public method picks an HTTP verb and a path with encoded segments, then hands them to
 * request. request requires a session, sends JSON asynchronously, parses the reply and reports
 * either the parsed body or a short error code. Both outcomes reach the caller's consumers through
 * class_310.method_1551().execute rather than on the HTTP threads. Public calls return at once,
 * and no state is kept between requests.
 */
package net.velneza.client.wiki;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.function.Consumer;

import net.velneza.client.session.SessionManager;
import net.velneza.config.VelneZaConfig;
import net.velneza.util.HttpExecutor;
import net.velneza.util.VelneZaHttpRequests;
import net.velneza.util.SharedHttpClient;
import net.minecraft.class_310;

public final class WikiApi {
    private static final WikiApi INSTANCE = new WikiApi();
    private static final Gson GSON = new Gson();

    private WikiApi() {}

    public static WikiApi get() {
        return INSTANCE;
    }

    /**
     * The ok consumer gets the body through getAsJsonObject, so these wrappers expect an object
     * reply. A null language is encoded as the text "null".
     */
    public void catalog(String language, Consumer<JsonObject> ok, Consumer<String> error) {
        request(
                "GET",
                "/catalog?lang=" + encode(language),
                null,
                json -> ok.accept(json.getAsJsonObject()),
                error
        );
    }

    public void article(String slug, String language, Consumer<JsonObject> ok, Consumer<String> error) {
        request(
                "GET",
                "/articles/" + encode(slug) + "?lang=" + encode(language),
                null,
                json -> ok.accept(json.getAsJsonObject()),
                error
        );
    }

    /**
     * Both query and language are form-encoded: a search for "gym leader" is sent as q=gym+leader.
     */
    public void search(String query, String language, Consumer<JsonObject> ok, Consumer<String> error) {
        request(
                "GET",
                "/search?q=" + encode(query) + "&lang=" + encode(language),
                null,
                json -> ok.accept(json.getAsJsonObject()),
                error
        );
    }

    public void adminCatalog(Consumer<JsonObject> ok, Consumer<String> error) {
        request(
                "GET",
                "/admin/catalog",
                null,
                json -> ok.accept(json.getAsJsonObject()),
                error
        );
    }

    public void createCategory(JsonObject body, Consumer<JsonObject> ok, Consumer<String> error) {
        request(
                "POST",
                "/admin/categories",
                body,
                json -> ok.accept(json.getAsJsonObject()),
                error
        );
    }

    public void updateCategory(String id, JsonObject body, Consumer<JsonObject> ok, Consumer<String> error) {
        request(
                "PATCH",
                "/admin/categories/" + encode(id),
                body,
                json -> ok.accept(json.getAsJsonObject()),
                error
        );
    }

    public void createArticle(JsonObject body, Consumer<JsonObject> ok, Consumer<String> error) {
        request(
                "POST",
                "/admin/articles",
                body,
                json -> ok.accept(json.getAsJsonObject()),
                error
        );
    }

    public void updateArticle(String id, JsonObject body, Consumer<JsonObject> ok, Consumer<String> error) {
        request(
                "PATCH",
                "/admin/articles/" + encode(id),
                body,
                json -> ok.accept(json.getAsJsonObject()),
                error
        );
    }

    /**
     * Sends an empty JSON object, so the request body is "{}" rather than empty.
     */
    public void duplicateArticle(String id, Consumer<JsonObject> ok, Consumer<String> error) {
        request(
                "POST",
                "/admin/articles/" + encode(id) + "/duplicate",
                new JsonObject(),
                json -> ok.accept(json.getAsJsonObject()),
                error
        );
    }

    private void request(
            String method,
            String path,
            JsonObject body,
            Consumer<JsonElement> ok,
            Consumer<String> error
    ) {
        // The session check runs before any URL is built. Without both a player UUID and a session
        // key, the error consumer gets "session_required" and nothing is sent.
        String actor = SessionManager.getAuthenticatedPlayerUuid();
        String session = SessionManager.getSessionKey();
        if (actor == null || actor.isBlank() || session == null || session.isBlank()) {
            fail(error, "session_required");
            return;
        }

        try {
            // URI.create throws on a malformed backend URL, and the outer catch reports that as
            // "network_error". Each request gives up after 15 seconds.
            var builder = VelneZaHttpRequests.newBuilder()
                    .uri(URI.create(VelneZaConfig.getResolvedBackendUrl() + "/api/wiki" + path))
                    .timeout(Duration.ofSeconds(15))
                    .header("Accept", "application/json")
                    .header("Content-Type", "application/json")
                    .header("X-Player-UUID", actor)
                    .header("X-Session-Key", session);

            // A null body becomes an empty string; the GET branch never uses it.
            String serialized = body == null ? "" : GSON.toJson(body);
            // Only POST, PATCH and DELETE carry a body. Any other method string is sent as GET.
            switch (method) {
                case "POST" -> builder.POST(HttpRequest.BodyPublishers.ofString(serialized));
                case "PATCH" -> builder.method("PATCH", HttpRequest.BodyPublishers.ofString(serialized));
                case "DELETE" -> builder.method("DELETE", HttpRequest.BodyPublishers.ofString(serialized));
                default -> builder.GET();
            }

            // Response handling runs on HttpExecutor.INSTANCE rather than on the thread that
            // completed the send.
            SharedHttpClient.INSTANCE.sendAsync(builder.build(), HttpResponse.BodyHandlers.ofString())
                    .thenAcceptAsync(response -> {
                        try {
                            // A missing or blank body becomes JsonNull instead of failing to
                            // parse, so an empty 2xx reply reaches success as JsonNull.
                            JsonElement parsed = response.body() == null || response.body().isBlank()
                                    ? JsonNull.INSTANCE
                                    : JsonParser.parseString(response.body());
                            // Any status outside 200–299 is an error. The backend's "error" value
                            // is preferred; otherwise the code is "http_" plus the status, for
                            // example "http_404".
                            if (response.statusCode() < 200 || response.statusCode() >= 300) {
                                String message = parsed.isJsonObject() && parsed.getAsJsonObject().has("error")
                                        ? parsed.getAsJsonObject().get("error").getAsString()
                                        : "http_" + response.statusCode();
                                fail(error, message);
                                return;
                            }
                            success(ok, parsed);
                        } catch (RuntimeException invalid) {
                            fail(error, "invalid_backend_response");
                        }
                    }, HttpExecutor.INSTANCE)
                    .exceptionally(problem -> {
                        fail(error, "network_error");
                        return null;
                    });
        } catch (RuntimeException invalidUrl) {
            fail(error, "network_error");
        }
    }

    /**
     * Uses form encoding: spaces become '+' and reserved characters are percent-escaped. A null
     * value is encoded as "null".
     */
    private static String encode(String value) {
        return URLEncoder.encode(String.valueOf(value), StandardCharsets.UTF_8);
    }

    /**
     * success and fail drop the result when the callback is null or no client instance is
     * returned; otherwise they queue the callback with execute.
     */
    private static void success(Consumer<JsonElement> callback, JsonElement value) {
        if (callback == null) return;
        class_310 client = class_310.method_1551();
        if (client != null) client.execute(() -> callback.accept(value));
    }

    private static void fail(Consumer<String> callback, String code) {
        if (callback == null) return;
        class_310 client = class_310.method_1551();
        if (client != null) client.execute(() -> callback.accept(code));
    }
}
