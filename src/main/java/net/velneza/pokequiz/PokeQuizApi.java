/*
 * Asynchronous JSON client for the quiz backend routes. Each verb helper hands off to send, which
 * refuses to make a call without a validated session. It then builds the URL with a language
 * parameter, adds the auth headers and attaches a body. The response is parsed into a JsonObject,
 * and any non-2xx status turns into a PokeQuizException carrying the server's error code and body.
 */
package net.velneza.pokequiz;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.net.URI;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.time.Duration;
import java.util.concurrent.CompletableFuture;

import net.velneza.client.session.SessionManager;
import net.velneza.config.VelneZaConfig;
import net.velneza.util.LanguageUtil;
import net.velneza.util.VelneZaHttpRequests;
import net.velneza.util.SharedHttpClient;

public final class PokeQuizApi {
    private PokeQuizApi() {}

    public static CompletableFuture<JsonObject> get(String path) {
        return send("GET", path, null);
    }

    public static CompletableFuture<JsonObject> post(String path, JsonObject body) {
        return send("POST", path, body);
    }

    public static CompletableFuture<JsonObject> patch(String path, JsonObject body) {
        return send("PATCH", path, body);
    }

    public static CompletableFuture<JsonObject> put(String path, JsonObject body) {
        return send("PUT", path, body);
    }

    public static CompletableFuture<JsonObject> delete(String path) {
        return send("DELETE", path, null);
    }

    /**
     * Removes at most one trailing slash, so "host/" becomes "host" and appending "/api/pokequiz"
     * never gives a double slash.
     */
    public static String baseUrl() {
        String base = VelneZaConfig.getResolvedBackendUrl();
        return base.endsWith("/") ? base.substring(0, base.length() - 1) : base;
    }

    private static CompletableFuture<JsonObject> send(String method, String path, JsonObject body) {
        if (!SessionManager.isValidated()) {
            // Fails at once with status 401 and makes no request, so callers see the same
            // exception type as a server rejection.
            return CompletableFuture.failedFuture(new PokeQuizException("authentication_required", 401));
        }
        // Appends lang with the right joiner: "/admin/policy" gets "?lang=fr" and "/x?id=3" gets
        // "&lang=fr".
        String separator = path.contains("?") ? "&" : "?";
        String lang = LanguageUtil.isEnglish() ? "en" : "fr";
        HttpRequest.Builder builder = VelneZaHttpRequests.newBuilder()
                .uri(URI.create(baseUrl() + "/api/pokequiz" + path + separator + "lang=" + lang))
                .timeout(Duration.ofSeconds(12))
                .header("Accept", "application/json")
                .header("Content-Type", "application/json")
                .header("X-Player-UUID", String.valueOf(SessionManager.getAuthenticatedPlayerUuid()))
                .header("X-Session-Key", String.valueOf(SessionManager.getSessionKey()));
        // A missing body is sent as "{}" for POST, PATCH and PUT, and GET and DELETE send no body
        // at all.
        String payload = body == null ? "{}" : body.toString();
        switch (method) {
            case "POST" -> builder.POST(HttpRequest.BodyPublishers.ofString(payload));
            // The builder has no PATCH shortcut, so the generic method call is used.
            case "PATCH" -> builder.method("PATCH", HttpRequest.BodyPublishers.ofString(payload));
            case "PUT" -> builder.PUT(HttpRequest.BodyPublishers.ofString(payload));
            case "DELETE" -> builder.DELETE();
            // Any verb not listed, GET included, becomes a GET.
            default -> builder.GET();
        }
        return SharedHttpClient.INSTANCE.sendAsync(builder.build(), HttpResponse.BodyHandlers.ofString())
                .thenApply(response -> {
                    JsonObject parsed;
                    try { parsed = JsonParser.parseString(response.body()).getAsJsonObject(); }
                    catch (Exception ignored) { parsed = new JsonObject(); }
                    if (response.statusCode() >= 200 && response.statusCode() < 300) return parsed;
                    String code = parsed.has("error") ? parsed.get("error").getAsString() : "pokequiz_network_error";
                    // Throwing inside thenApply completes the future exceptionally, and the
                    // exception arrives wrapped in a CompletionException. Timeouts after 12
                    // seconds and connection errors fail the future without passing through this
                    // branch.
                    throw new PokeQuizException(code, response.statusCode(), parsed);
                });
    }

    /**
     * The message is the error code, and details is never null, so callers can read fields from it
     * without a null check.
     */
    public static final class PokeQuizException extends RuntimeException {
        public final int status;
        public final JsonObject details;
        public PokeQuizException(String code, int status) { this(code, status, new JsonObject()); }
        public PokeQuizException(String code, int status, JsonObject details) {
            super(code); this.status = status; this.details = details == null ? new JsonObject() : details;
        }
    }
}
