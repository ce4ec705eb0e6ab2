/*
 * Sends PokéAdventure backend requests with session, group and save-generation headers, and
 * rejects replies that arrive after that context has moved on. Generations are kept per backend
 * URL plus player UUID, and in a group also per save owner; builders stamp the current values and
 * sendAsync checks the reply headers against the maps when the reply completes. Only successful
 * GET status and access replies raise the global generation, while a higher generation on any
 * other reply runs handleReset, which raises the map and tears down adventure screens on the
 * client thread. json adds JSON parsing and HttpFailure on top of sendAsync.
 */
package net.velneza.pokeadventure;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.net.URI;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.util.concurrent.ConcurrentHashMap;

import net.velneza.arena.gui.AuthoritativeBattleScreen;
import net.velneza.client.session.SessionManager;
import net.velneza.config.VelneZaConfig;
import net.velneza.util.LanguageUtil;
import net.velneza.util.VelneZaHttpRequests;
import net.velneza.util.SharedHttpClient;
import net.minecraft.class_2561;
import net.minecraft.class_310;
import net.minecraft.class_437;

/** HTTP client with global and per-owner save generation fences. */
public final class PokeAdventureHttp {

    /**
     * Keyed by context(); values only grow, because every write merges with Math::max.
     */
    private static final ConcurrentHashMap<String, Long> GENERATIONS = new ConcurrentHashMap<>();
    /**
     * Keyed by context() plus "|" plus a save owner UUID; raised only by successful GET replies
     * that name an owner.
     */
    private static final ConcurrentHashMap<String, Long> OWNER_GENERATIONS = new ConcurrentHashMap<>();

    private PokeAdventureHttp() {}

    /** Failure that preserves the HTTP status. */
    public static final class HttpFailure extends IllegalStateException {
        private final int statusCode;
        public HttpFailure(int statusCode, String message) {
            super(message);
            this.statusCode = statusCode;
        }
        public int statusCode() { return statusCode; }
    }

    /**
     * Changing the backend or the logged-in player gives a new key that starts at generation 0,
     * and older keys stay in the map.
     */
    private static String context() {
        return VelneZaConfig.getResolvedBackendUrl() + "|" + SessionManager.getAuthenticatedPlayerUuid();
    }
    public static long generation() {
        return GENERATIONS.getOrDefault(context(), 0L);
    }

    /** Accept a newer server generation and stop the current adventure. */
    public static void handleReset(long generation) {
        // Math::max stops a late reset from lowering the stored value: with 5 stored, a reset
        // carrying 3 leaves 5.
        GENERATIONS.merge(context(), generation, Math::max);
        handleReset();
    }

    /** Stop the current adventure, close its screens and notify the player. */
    public static void handleReset() {
        final class_310 client = class_310.method_1551();
        // Runs on the client thread, since HTTP futures complete on other threads.
        client.execute(() -> {
            PokeAdventureMusicSession.stop();
            final class_437 current = client.field_1755;
            // The battle screen aborts its presentation first, and only then is the screen closed.
            if (current instanceof net.velneza.arena.gui.AuthoritativeBattleScreen battle
                && battle.isPokeAdventureBattle()) {
                battle.abortAdventurePresentationForReset();
            }
            // Reads field_1755 again because the abort may have changed the screen; any screen
            // whose class is in this package is closed.
            if (client.field_1755 != null
                && ((Object) client.field_1755).getClass().getPackageName().equals(
                    PokeAdventureHttp.class.getPackageName())) {
                client.method_1507(null);
            }
            // With no player, for example on a menu, no chat message is sent.
            if (client.field_1724 != null) {
                client.field_1724.method_7353(class_2561.method_43470(LanguageUtil.isEnglish()
                    ? "§ePokéAdventure was reset. Reopen the laboratory to start again."
                    : "§ePokéAdventure a été réinitialisé. Rouvrez le laboratoire pour recommencer."), false);
            }
        });
    }

    /** Request builder carrying the session, current save generation and group headers. */
    public static HttpRequest.Builder newBuilder() {
        // The header carries the generation known when the builder is made; sendAsync compares
        // replies against the map itself, not this header.
        HttpRequest.Builder builder = VelneZaHttpRequests.newBuilder()
            .header("X-PokeAdventure-Generation",
                Long.toString(GENERATIONS.getOrDefault(context(), 0L)))
            .header("X-PokeAdventure-Protocol", "3");
        String uuid = SessionManager.getAuthenticatedPlayerUuid();
        String key = SessionManager.getSessionKey();
        // Null or blank values leave the header out instead of sending it empty.
        if (uuid != null && !uuid.isBlank()) builder.header("X-Player-UUID", uuid);
        if (key != null && !key.isBlank()) builder.header("X-Session-Key", key);
        if (PokeAdventureGroupClient.joined()) {
            builder.header("X-PokeAdventure-Group",
                PokeAdventureGroupClient.text(PokeAdventureGroupClient.group(), "id"));
            // Each builder gets a fresh random operation id.
            builder.header("X-PokeAdventure-Operation", java.util.UUID.randomUUID().toString());
            // In coop the owner generation follows the host's save, otherwise the player's own,
            // matching the ownerKey that sendAsync builds from the reply's owner.
            String owner = PokeAdventureGroupClient.coop()
                ? PokeAdventureGroupClient.text(PokeAdventureGroupClient.group(), "host_uuid") : uuid;
            builder.header("X-PokeAdventure-Owner-Generation",
                Long.toString(OWNER_GENERATIONS.getOrDefault(context() + "|" + owner, 0L)));
        }
        return builder;
    }

    public static HttpRequest.Builder newBuilder(URI uri) {
        return newBuilder().uri(uri);
    }

    /** Authenticated JSON exchange with the PokéAdventure API. */
    public static java.util.concurrent.CompletableFuture<JsonObject> json(String path, JsonObject body) {
        HttpRequest.Builder builder = newBuilder(URI.create(VelneZaConfig.getResolvedBackendUrl()
            + "/api/poke-adventure" + path));
        // A null body means GET; otherwise the JSON text is POSTed.
        if (body == null) builder.GET();
        else builder.header("Content-Type", "application/json")
            .POST(HttpRequest.BodyPublishers.ofString(body.toString()));
        return sendAsync(builder.build(), HttpResponse.BodyHandlers.ofString()).thenApply(response -> {
            // Parsing happens before the status check, so a non-JSON error body fails with a parse
            // exception rather than HttpFailure.
            JsonObject json = JsonParser.parseString(response.body()).getAsJsonObject();
            // For a non-2xx reply the message is the server's "error" field, or "HTTP 404" for a
            // 404 without one.
            if (response.statusCode() < 200 || response.statusCode() >= 300) {
                throw new HttpFailure(response.statusCode(),
                    json.has("error") ? json.get("error").getAsString() : "HTTP " + response.statusCode());
            }
            return json;
        });
    }

    /** Reject a response that completes after the login/save context changed. */
    public static java.util.concurrent.CompletableFuture<HttpResponse<String>> sendAsync(
            HttpRequest request, HttpResponse.BodyHandler<String> handler) {
        // These values are captured at send time and compared with the live ones once the reply
        // arrives.
        String requestedContext = context();
        String requestedSession = SessionManager.getSessionKey();
        String requestedGroup = PokeAdventureGroupClient.text(PokeAdventureGroupClient.group(), "id");
        return SharedHttpClient.INSTANCE.sendAsync(request, handler)
            .thenApply(response -> {
                if (!requestedContext.equals(context())
                    || !java.util.Objects.equals(requestedSession, SessionManager.getSessionKey())) {
                    throw new IllegalStateException("pokeadventure_session_changed");
                }
                // Group routes are exempt from the group check because they are the calls that
                // change membership.
                boolean groupRoute = request.uri().getPath().startsWith("/api/poke-adventure/groups");
                if (!groupRoute && !requestedGroup.equals(
                    PokeAdventureGroupClient.text(PokeAdventureGroupClient.group(), "id"))) {
                    throw new IllegalStateException("pokeadventure_group_changed");
                }
                String owner = response.headers().firstValue("X-PokeAdventure-Save-Owner").orElse("");
                long ownerGeneration = response.headers().firstValueAsLong("X-PokeAdventure-Owner-Generation").orElse(0L);
                String ownerKey = requestedContext + "|" + owner;
                // A reply older than the stored owner generation is rejected: with 4 stored, a
                // reply carrying 3 fails. A missing header counts as 0, so it fails once anything
                // above 0 is stored.
                if (!owner.isBlank() && ownerGeneration
                    < OWNER_GENERATIONS.getOrDefault(ownerKey, 0L)) {
                    throw new IllegalStateException("pokeadventure_save_changed");
                }
                // Only a successful GET may raise the owner generation, which keeps the check
                // above from ever lowering it.
                if (!owner.isBlank() && request.method().equals("GET") && response.statusCode() == 200) {
                    OWNER_GENERATIONS.merge(ownerKey, ownerGeneration, Math::max);
                }
                long generation = response.headers().firstValueAsLong(
                    "X-PokeAdventure-Generation").orElse(0L);
                long known = GENERATIONS.getOrDefault(requestedContext, 0L);
                // A missing generation header reads as 0, so it fails whenever a generation above
                // 0 is known for this context.
                if (generation < known) throw new IllegalStateException("pokeadventure_save_changed");
                boolean status = request.method().equals("GET")
                    && request.uri().getPath().equals("/api/poke-adventure/status");
                boolean access = request.method().equals("GET")
                    && request.uri().getPath().equals("/api/poke-adventure/access");
                // Only successful status and access replies may advance the known generation.
                if ((status || access) && response.statusCode() == 200) {
                    GENERATIONS.merge(requestedContext, generation, Math::max);
                    // A laboratory_catalog in the reply updates the laboratory availability.
                    final JsonObject envelope = JsonParser.parseString(response.body()).getAsJsonObject();
                    if (envelope.has("laboratory_catalog") && envelope.get("laboratory_catalog").isJsonObject()) {
                        PokeAdventureLaboratoryCatalog.accept(
                            envelope.getAsJsonObject("laboratory_catalog"));
                    }
                } else if (generation > known) {
                    // A newer save generation from any other reply resets the adventure.
                    handleReset(generation);
                    // After the reset is queued, the exception fails the future so that callers
                    // never act on this reply.
                    throw new IllegalStateException("pokeadventure_save_changed_reopen_menu");
                }
                return response;
            });
    }
}
