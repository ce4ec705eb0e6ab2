/*
 * Wraps the backend's Safari-Hunt endpoints, found under the configured backend URL plus
 * "/api/events". Each public call builds a request, adds identity and admin headers through
 * attachHeaders, sends it blocking on HttpExecutor, and hands the outcome to the caller's callback
 * through runOnMain. The outcomes differ: createEvent passes the parsed body or null,
 * fetchActiveEvent and claimPokemon pass the parsed body or an object from requestFailure, and the
 * finish and reroll calls pass whether the status was 200.
 */
package net.velneza.safarihunt;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.Locale;
import java.util.concurrent.CompletableFuture;
import java.util.function.Consumer;

import net.velneza.client.session.SessionManager;
import net.velneza.config.VelneZaConfig;
import net.velneza.util.HttpExecutor;
import net.velneza.util.VelneZaHttpRequests;
import net.velneza.util.SharedHttpClient;
import net.minecraft.class_310;

public final class SafariHuntApi {

    private static final HttpClient HTTP = SharedHttpClient.INSTANCE;

    private SafariHuntApi() {}

    private static String getBaseUrl() {
        return VelneZaConfig.getResolvedBackendUrl() + "/api/events";
    }

    /**
     * The player UUID comes from SessionManager. Only when it is blank and a session key or admin
     * token exists is it taken from field_1724 through method_5845 instead. It is sent with dashes
     * removed and in lower case, so "AB-CD" becomes "abcd". A blank key adds no header.
     */
    private static void attachHeaders(HttpRequest.Builder builder) {
        class_310 mc = class_310.method_1551();
        String sessionKey = SessionManager.getSessionKey();
        String adminKey = VelneZaConfig.getParcoursAdminToken();
        String uuid = SessionManager.getAuthenticatedPlayerUuid();
        if ((uuid == null || uuid.isBlank())
                && ((sessionKey != null && !sessionKey.isBlank()) || (adminKey != null && !adminKey.isBlank()))
                && mc != null && mc.field_1724 != null) {
            uuid = mc.field_1724.method_5845();
        }
        if (uuid != null && !uuid.isBlank()) {
            uuid = uuid.replace("-", "").toLowerCase(Locale.ROOT);
            builder.header("X-Player-UUID", uuid);
        }
        if (sessionKey != null && !sessionKey.isBlank()) {
            builder.header("X-Session-Key", sessionKey);
        }
        if (adminKey != null && !adminKey.isBlank()) {
            // The same admin token is sent under two header names.
            builder.header("x-admin-key", adminKey);
            builder.header("x-lw-admin-secret", adminKey);
        }
        // This header is set on every request, including GETs and POSTs with no body.
        builder.header("Content-Type", "application/json");
    }

    /**
     * Creates a new Safari-Hunt event on the backend.
     */
    public static void createEvent(JsonObject payload, Consumer<JsonObject> callback) {
        // Any non-200 status, an unparsable body or a thrown exception ends at the final line and
        // delivers null, unlike the other JSON calls, which deliver a failure object.
        CompletableFuture.runAsync(() -> {
            try {
                HttpRequest.Builder builder = VelneZaHttpRequests.newBuilder(URI.create(getBaseUrl() + "/safari-hunt/create"))
                        .POST(HttpRequest.BodyPublishers.ofString(payload.toString(), StandardCharsets.UTF_8));
                attachHeaders(builder);

                HttpResponse<String> resp = HTTP.send(builder.build(), HttpResponse.BodyHandlers.ofString());
                if (resp.statusCode() == 200) {
                    JsonObject json = JsonParser.parseString(resp.body()).getAsJsonObject();
                    runOnMain(() -> callback.accept(json));
                    // Returning here keeps the success path from also delivering the null below.
                    return;
                }
            } catch (Exception ignored) {
            }
            runOnMain(() -> callback.accept(null));
        }, HttpExecutor.INSTANCE);
    }

    /**
     * Fetches the currently active Safari-Hunt event.
     * Failed requests yield a structured error object.
     */
    public static void fetchActiveEvent(Consumer<JsonObject> callback) {
        CompletableFuture.runAsync(() -> {
            try {
                HttpRequest.Builder builder = VelneZaHttpRequests.newBuilder(URI.create(getBaseUrl() + "/safari-hunt/active"))
                        .GET();
                // This asks intermediaries not to answer from a cached copy, so the reported
                // active event is current.
                builder.header("Cache-Control", "no-cache");
                attachHeaders(builder);

                HttpResponse<String> resp = HTTP.send(builder.build(), HttpResponse.BodyHandlers.ofString());
                if (resp.statusCode() == 200) {
                    // A 200 body that is not a JSON object throws here, and the catch below then
                    // reports the exception as a failure with no http_status.
                    JsonObject json = JsonParser.parseString(resp.body()).getAsJsonObject();
                    runOnMain(() -> callback.accept(json));
                } else {
                    JsonObject failure = requestFailure(resp.statusCode(), resp.body(), null);
                    runOnMain(() -> callback.accept(failure));
                }
            } catch (Exception e) {
                JsonObject failure = requestFailure(0, "", e);
                runOnMain(() -> callback.accept(failure));
            }
        }, HttpExecutor.INSTANCE);
    }

    /**
     * Builds an object with "_request_failed" set to true, with "http_status" only when the status
     * is positive, and with an "error" reason. The reason is taken in this order: the body's
     * "error" field; the trimmed raw body if parsing or reading that field throws; the exception's
     * simple name and message; and last "HTTP <status>" or "connection_error". For example, status
     * 503 with an empty body and no exception gives "HTTP 503".
     */
    static JsonObject requestFailure(int statusCode, String responseBody, Throwable error) {
        JsonObject failure = new JsonObject();
        failure.addProperty("_request_failed", true);
        if (statusCode > 0) {
            failure.addProperty("http_status", statusCode);
        }
        String reason = "";
        if (responseBody != null && !responseBody.isBlank()) {
            try {
                JsonObject parsed = JsonParser.parseString(responseBody).getAsJsonObject();
                if (parsed.has("error") && !parsed.get("error").isJsonNull()) {
                    reason = parsed.get("error").getAsString();
                }
            } catch (Exception ignored) {
                // A non-JSON body, such as a plain-text error page, or an "error" value that
                // cannot be read as a string, is used as is after trimming. A JSON object without
                // "error" leaves the reason blank instead.
                reason = responseBody.trim();
            }
        }
        if (reason.isBlank() && error != null) {
            reason = error.getClass().getSimpleName()
                    + (error.getMessage() == null || error.getMessage().isBlank() ? "" : ": " + error.getMessage());
        }
        if (reason.isBlank()) {
            reason = statusCode > 0 ? "HTTP " + statusCode : "connection_error";
        }
        // Reasons are cut to their first 240 characters.
        failure.addProperty("error", reason.length() > 240 ? reason.substring(0, 240) : reason);
        return failure;
    }

    /**
     * Sends a capture claim to the backend.
     */
    public static void claimPokemon(String eventId, String species, boolean shiny, boolean radiant,
                                     String pokemonUuid, String instanceType,
                                     Consumer<JsonObject> callback) {
        CompletableFuture.runAsync(() -> {
            try {
                JsonObject body = new JsonObject();
                body.addProperty("event_id", eventId);
                body.addProperty("species", species);
                body.addProperty("shiny", shiny);
                body.addProperty("radiant", radiant);
                // A null or blank pokemonUuid leaves the key out, while a null instanceType is
                // still sent, as an empty string.
                if (pokemonUuid != null && !pokemonUuid.isBlank()) {
                    body.addProperty("pokemon_uuid", pokemonUuid);
                }
                body.addProperty("instance_type", instanceType != null ? instanceType : "");

                HttpRequest.Builder builder = VelneZaHttpRequests.newBuilder(URI.create(getBaseUrl() + "/safari-hunt/claim"))
                        .POST(HttpRequest.BodyPublishers.ofString(body.toString(), StandardCharsets.UTF_8));
                attachHeaders(builder);

                HttpResponse<String> resp = HTTP.send(builder.build(), HttpResponse.BodyHandlers.ofString());
                if (resp.statusCode() == 200) {
                    JsonObject json = JsonParser.parseString(resp.body()).getAsJsonObject();
                    runOnMain(() -> callback.accept(json));
                } else {
                    JsonObject failure = requestFailure(resp.statusCode(), resp.body(), null);
                    runOnMain(() -> callback.accept(failure));
                }
            } catch (Exception e) {
                JsonObject failure = requestFailure(0, "", e);
                runOnMain(() -> callback.accept(failure));
            }
        }, HttpExecutor.INSTANCE);
    }

    /**
     * Asks the backend to finish a Safari-Hunt event.
     */
    public static void finishEvent(String eventId, Consumer<Boolean> callback) {
        CompletableFuture.runAsync(() -> {
            try {
                // The callback gets true only for status 200. Other statuses and thrown exceptions
                // both give false, so the caller cannot tell the causes apart.
                HttpRequest.Builder builder = VelneZaHttpRequests.newBuilder(URI.create(getBaseUrl() + "/admin/" + eventId + "/finish"))
                        .POST(HttpRequest.BodyPublishers.noBody());
                attachHeaders(builder);

                HttpResponse<String> resp = HTTP.send(builder.build(), HttpResponse.BodyHandlers.ofString());
                runOnMain(() -> callback.accept(resp.statusCode() == 200));
            } catch (Exception e) {
                runOnMain(() -> callback.accept(false));
            }
        }, HttpExecutor.INSTANCE);
    }

    public static void forceFinishEvent(String eventId, Consumer<Boolean> callback) {
        CompletableFuture.runAsync(() -> {
            try {
                HttpRequest.Builder builder = VelneZaHttpRequests.newBuilder(URI.create(getBaseUrl() + "/admin/" + eventId + "/force-finish"))
                        .POST(HttpRequest.BodyPublishers.noBody());
                attachHeaders(builder);
                HttpResponse<String> resp = HTTP.send(builder.build(), HttpResponse.BodyHandlers.ofString());
                runOnMain(() -> callback.accept(resp.statusCode() == 200));
            } catch (Exception e) {
                runOnMain(() -> callback.accept(false));
            }
        }, HttpExecutor.INSTANCE);
    }

    public static void rerollEvent(String eventId, Consumer<Boolean> callback) {
        CompletableFuture.runAsync(() -> {
            try {
                // A null or blank eventId switches to "/safari-hunt/admin/reroll", a path that
                // carries no id.
                String path = eventId != null && !eventId.isBlank()
                        ? "/admin/" + eventId + "/reroll"
                        : "/safari-hunt/admin/reroll";
                HttpRequest.Builder builder = VelneZaHttpRequests.newBuilder(URI.create(getBaseUrl() + path))
                        .POST(HttpRequest.BodyPublishers.noBody());
                attachHeaders(builder);
                HttpResponse<String> resp = HTTP.send(builder.build(), HttpResponse.BodyHandlers.ofString());
                runOnMain(() -> callback.accept(resp.statusCode() == 200));
            } catch (Exception e) {
                runOnMain(() -> callback.accept(false));
            }
        }, HttpExecutor.INSTANCE);
    }

    // ───── helpers ─────

    private static void runOnMain(Runnable r) {
        // When method_1551 returns null, or r is null, nothing runs, so the caller's callback is
        // dropped and never called. Otherwise r runs inline when method_18854 is true and is
        // queued through execute when it is not.
        class_310 mc = class_310.method_1551();
        if (mc == null || r == null) return;
        if (mc.method_18854()) {
            r.run();
        } else {
            mc.execute(r);
        }
    }
}
