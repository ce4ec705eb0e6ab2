/*
 * Client for the battle spectator HTTP endpoints, and relay for spectator websocket events. Each
 * call builds a request from the current session and sends it on the shared client. It yields the
 * parsed JSON object, or fails with the server's error string. A single shared instance holds at
 * most one Sink, and handleWebSocket forwards only BATTLE_SPECTATOR_ events to it.
 */
package net.velneza.arena;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Supplier;

import net.velneza.client.session.SessionManager;
import net.velneza.config.VelneZaConfig;
import net.velneza.util.VelneZaHttpRequests;
import net.velneza.util.SharedHttpClient;

public final class BattleSpectatorClient {
    public interface Sink {
        void onSpectatorUpdate(String event, JsonObject payload);
    }

    private static final BattleSpectatorClient INSTANCE = new BattleSpectatorClient();

    private final AtomicReference<Sink> sink = new AtomicReference<>();

    private BattleSpectatorClient() {}

    public static BattleSpectatorClient get() {
        return INSTANCE;
    }

    public void attach(Sink value) {
        sink.set(value);
    }

    public void detach(Sink value) {
        // Clears the sink only if the given sink is still the attached one. A late detach of an
        // older sink therefore cannot drop a newer one set by attach.
        sink.compareAndSet(value, null);
    }

    public void handleWebSocket(String event, JsonObject payload) {
        if (!event.startsWith("BATTLE_SPECTATOR_")) {
            return;
        }
        Sink value = sink.get();
        if (value != null) {
            // The sink receives its own deep copy, so changes it makes never reach the caller's
            // object. A null payload arrives as an empty object.
            value.onSpectatorUpdate(event, payload == null ? new JsonObject() : payload.deepCopy());
        }
    }

    private HttpRequest.Builder request(String path) {
        String actor = SessionManager.getAuthenticatedPlayerUuid();
        String session = SessionManager.getSessionKey();
        // A validated session with both a player UUID and a session key is required. Otherwise
        // this throws.
        if (!SessionManager.isValidated() || actor == null || session == null) {
            throw new IllegalStateException("battle_session_required");
        }
        return VelneZaHttpRequests
            .newBuilder(URI.create(VelneZaConfig.getResolvedBackendUrl().replaceAll("/$", "") + path))
            .timeout(Duration.ofSeconds(10))
            .header("Accept", "application/json")
            .header("Content-Type", "application/json")
            .header("X-Player-UUID", actor.replace("-", "").toLowerCase())
            .header("X-Session-Key", session);
    }

    private CompletableFuture<JsonObject> send(HttpRequest request) {
        return SharedHttpClient.INSTANCE
            .sendAsync(request, HttpResponse.BodyHandlers.ofString())
            .thenApply(response -> {
                JsonObject body;
                try {
                    // The body is parsed before the status is checked. A non-JSON or non-object
                    // reply therefore fails as battle_invalid_response, even on an error status.
                    body = JsonParser.parseString(response.body()).getAsJsonObject();
                } catch (Exception error) {
                    throw new IllegalStateException("battle_invalid_response");
                }
                if (response.statusCode() < 200 || response.statusCode() >= 300) {
                    // A non-2xx reply fails with the body's "error" string when present, else with
                    // spectator_request_failed.
                    throw new IllegalStateException(body.has("error") ? body.get("error").getAsString() : "spectator_request_failed");
                }
                return body;
            });
    }

    private CompletableFuture<JsonObject> send(Supplier<HttpRequest> factory) {
        HttpRequest built;
        try {
            // Building inside the supplier turns the missing-session exception from request into a
            // failed future, so join and state never throw to their caller.
            built = factory.get();
        } catch (RuntimeException buildFailure) {
            return CompletableFuture.failedFuture(buildFailure);
        }
        return send(built);
    }

    private static String encode(String value) {
        // Form encoding writes a space as "+", which is wrong in a path, so "a b" becomes "a%20b"
        // here. A null value is encoded as "null".
        return URLEncoder.encode(String.valueOf(value), StandardCharsets.UTF_8).replace("+", "%20");
    }

    public CompletableFuture<JsonObject> join(String spawnId) {
        return send(() -> request("/api/battles/spectators/safari/" + encode(spawnId) + "/join")
            .POST(HttpRequest.BodyPublishers.ofString("{}"))
            .build());
    }

    public CompletableFuture<JsonObject> state(String id, String token, long after) {
        // A negative cursor is sent as zero: after=-5 requests after=0.
        return send(() -> request("/api/battles/spectators/" + encode(id) + "/state?after=" + Math.max(0, after))
            .header("X-Battle-Spectator-Token", token)
            .GET()
            .build());
    }

    public CompletableFuture<JsonObject> leave(String id, String token) {
        // leave never fails. Blank input, a missing session or any request error all yield an
        // empty JSON object.
        if (id == null || id.isBlank() || token == null || token.isBlank()) {
            return CompletableFuture.completedFuture(new JsonObject());
        }
        try {
            return send(request("/api/battles/spectators/" + encode(id))
                .header("X-Battle-Spectator-Token", token)
                .DELETE()
                .build())
                    .exceptionally(error -> new JsonObject());
        } catch (RuntimeException ignored) {
            return CompletableFuture.completedFuture(new JsonObject());
        }
    }
}
