/*
 * Sends admin requests about one target player's ephemeral quests to the backend and returns the
 * JSON answer or an error text through callbacks. Each public method builds a path from the target
 * player. execute runs the request on HttpExecutor, renews the session once on a 401, parses the
 * body, and hands the result back on the client thread. mutateSlot chains two requests: it fetches
 * the assignment list to turn a slot number into an assignment id, then calls mutate.
 */
package net.velneza.client.quest;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;
import java.util.function.Supplier;

import net.velneza.client.session.SessionManager;
import net.velneza.config.VelneZaConfig;
import net.velneza.util.HttpExecutor;
import net.velneza.util.VelneZaHttpRequests;
import net.velneza.util.SharedHttpClient;
import net.minecraft.class_310;

public final class EphemeralQuestAdminApi {

    private EphemeralQuestAdminApi() {}

    private static final Duration TIMEOUT = Duration.ofSeconds(10);

    public static void fetch(String player, Consumer<JsonObject> success, Consumer<String> error) {
        String path = path(player);
        execute(() -> request(path).GET().build(), success, error);
    }

    public static void diagnose(String player, Consumer<JsonObject> success, Consumer<String> error) {
        String path = path(player) + "/diagnostics";
        execute(() -> request(path).GET().build(), success, error);
    }

    public static void mutate(
        String player,
        long assignmentId,
        String action,
        Consumer<JsonObject> success,
        Consumer<String> error
    ) {
        JsonObject body = new JsonObject();
        // The body is {"assignment_id": id, "action": action}, with the action text sent exactly
        // as given.
        body.addProperty("assignment_id", assignmentId);
        body.addProperty("action", action);
        String path = path(player) + "/action";
        String json = body.toString();
        execute(
            () -> request(path)
                .POST(HttpRequest.BodyPublishers.ofString(json))
                .build(),
            success,
            error
        );
    }

    public static void resetAll(String player, Consumer<JsonObject> success, Consumer<String> error) {
        JsonObject body = new JsonObject();
        // Uses the same body shape as mutate, but with the string all in place of a numeric id.
        body.addProperty("assignment_id", "all");
        body.addProperty("action", "reset");
        String path = path(player) + "/action";
        String json = body.toString();
        execute(
            () -> request(path)
                .POST(HttpRequest.BodyPublishers.ofString(json))
                .build(),
            success,
            error
        );
    }

    public static void mutateSlot(
        String player,
        int oneBasedSlot,
        String action,
        Consumer<JsonObject> success,
        Consumer<String> error
    ) {
        // This takes two round trips. The snapshot is fetched first, so the match uses the
        // server's current slot numbers.
        fetch(player, snapshot -> {
            if (!snapshot.has("assignments") || !snapshot.get("assignments").isJsonArray()) {
                if (error != null) error.accept("No ephemeral assignments");
                return;
            }

            for (JsonElement element : snapshot.getAsJsonArray("assignments")) {
                if (!element.isJsonObject()) continue;
                JsonObject row = element.getAsJsonObject();
                // Rows without a slot count as slot 0, so only a request for slot 0 can match
                // them. The first matching row that has an assignment_id wins.
                int slot = row.has("slot") ? row.get("slot").getAsInt() : 0;
                if (slot == oneBasedSlot && row.has("assignment_id")) {
                    mutate(player, row.get("assignment_id").getAsLong(), action, success, error);
                    return;
                }
            }
            if (error != null) error.accept("Unknown ephemeral quest slot #" + oneBasedSlot);
        }, error);
    }

    private static String path(String player) {
        // String.valueOf turns null into the text null. Encoding makes names with spaces or
        // symbols path-safe; for example, red fox becomes red+fox.
        String safe = URLEncoder.encode(String.valueOf(player), StandardCharsets.UTF_8);
        return "/api/progression/admin/ephemeral/" + safe;
    }

    private static HttpRequest.Builder request(String path) {
        class_310 client = class_310.method_1551();
        // The acting admin is identified by the local player's UUID in lower case without dashes,
        // or by an empty string when no player is loaded.
        String player = client.field_1724 == null
            ? ""
            : client.field_1724.method_5845().replace("-", "").toLowerCase();
        String session = SessionManager.getSessionKey();
        // Paths built by path() contain no '?', so every shown caller gets '?'. '&' covers a path
        // that already has a query.
        String separator = path.contains("?") ? "&" : "?";
        String authenticatedPath =
            path
            + separator
            + "admin_uuid="
            + URLEncoder.encode(player, StandardCharsets.UTF_8);
        // A trailing slash on the backend URL is stripped so it does not double up with the path's
        // leading slash.
        HttpRequest.Builder builder = VelneZaHttpRequests.newBuilder()
            .uri(URI.create(VelneZaConfig.getResolvedBackendUrl().replaceAll("/$", "") + authenticatedPath))
            .timeout(TIMEOUT)
            .header("Content-Type", "application/json")
            .header("x-player-uuid", player);
        // Session headers are added only when a key exists. Without one, the request carries only
        // x-player-uuid and admin_uuid.
        if (session != null && !session.isBlank()) {
            builder.header("x-session-key", session).header("Authorization", "Bearer " + session);
        }
        return builder;
    }

    /**
     * Takes a supplier rather than a built request so that the retry after a session refresh reads
     * the renewed session key into its headers.
     */
    private static void execute(
        Supplier<HttpRequest> supplier,
        Consumer<JsonObject> success,
        Consumer<String> error
    ) {
        CompletableFuture
            .supplyAsync(() -> {
                try {
                    HttpResponse<String> response =
                        SharedHttpClient.INSTANCE.send(
                            supplier.get(),
                            HttpResponse.BodyHandlers.ofString()
                        );
                    // On 401, refresh the session once and retry with a freshly built request.
                    if (response.statusCode() == 401) {
                        // Waits up to 12 seconds for the refresh; a timeout or failure becomes an
                        // exception and reaches exceptionally. If the refresh reports false, the
                        // original 401 response is passed on and ends in the error callback.
                        boolean refreshed =
                            SessionManager.syncSessionFuture().get(12, TimeUnit.SECONDS);
                        if (refreshed) {
                            response =
                                SharedHttpClient.INSTANCE.send(
                                    supplier.get(),
                                    HttpResponse.BodyHandlers.ofString()
                                );
                        }
                    }
                    return response;
                } catch (Exception e) {
                    // Restores the interrupt flag before wrapping, so the executor thread still
                    // sees the interruption.
                    if (e instanceof InterruptedException) Thread.currentThread().interrupt();
                    throw new CompletionException(e);
                }
            }, HttpExecutor.INSTANCE)
            .thenAccept(response -> {
                JsonObject json;
                try {
                    // A body that is not a JSON object, including an empty body, becomes an empty
                    // object so the status-code branch below still runs.
                    json = JsonParser.parseString(response.body()).getAsJsonObject();
                } catch (Exception ignored) {
                    json = new JsonObject();
                }
                JsonObject result = json;
                class_310 client = class_310.method_1551();
                // Callbacks are queued on the client thread because they update screens and client
                // state.
                client.execute(() -> {
                    if (response.statusCode() >= 200 && response.statusCode() < 300) {
                        if (success != null) success.accept(result);
                    } else if (error != null) {
                        // For example, a 403 reply with no error field gives the message HTTP 403.
                        error.accept(result.has("error")
                            ? result.get("error").getAsString()
                            : "HTTP " + response.statusCode());
                    }
                });
            })
            .exceptionally(e -> {
                class_310 client = class_310.method_1551();
                client.execute(() -> {
                    // For a wrapped failure, the message is the cause's toString, that is, its
                    // class name followed by its own message.
                    if (error != null) error.accept(e.getMessage());
                });
                return null;
            });
    }
}
