/*
 * A client for a backend REST API that reads and writes NPCs, dialogues, dialogue variables,
 * visibility flags, quest progress, menus and sounds, using Gson for JSON and one shared
 * HttpClient. Nearly every request gets its bearer token and optional session and player headers
 * from requestBuilder; the world-object visibility PATCH is the one request that builds its own
 * headers. Most methods return an empty or null result at once when SessionManager.isValidated()
 * is false. Zone fetches share per-instance throttle, deduplication and failure-count state, and
 * that failure count also gates plain dialogue fetches. Dialogues are cached per ID in a static
 * LRU map guarded by per-ID generation counters, and failures are logged and mostly turned into
 * empty lists, null or error objects rather than failed futures.
 */
package net.velneza.npc;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;

import net.velneza.network.BackendSync;
import net.velneza.util.VelneZaHttpRequests;
import net.velneza.util.VelneZaTime;
import net.velneza.util.SharedHttpClient;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * An instance holds the normalized base URL, the admin token, and mutable zone-fetch and
 * circuit-breaker fields. The dialogue cache, the in-flight map and the generation map are static,
 * so every instance shares them, while each instance keeps its own failure count and breaker
 * deadline.
 */
public class NpcRestClient {
    private static final Logger LOGGER = LoggerFactory.getLogger("NpcRest");
    private static final Gson GSON = new Gson();
    /**
     * Every method sends through this one shared client with sendAsync, so none of them blocks the
     * calling thread on the network.
     */
    private static final HttpClient CLIENT = SharedHttpClient.INSTANCE;

    private final String baseUrl;
    private final String adminToken;

    public NpcRestClient(String baseUrl, String adminToken) {
        this.baseUrl = baseUrl.endsWith("/") ? baseUrl.substring(0, baseUrl.length() - 1) : baseUrl;
        this.adminToken = adminToken;
    }

    public String getBaseUrl() {
        return baseUrl;
    }

    /**
     * URLEncoder applies form encoding, which writes a space as '+'. In a URL path '+' is a
     * literal plus, so it is rewritten to %20: "my npc" becomes "my%20npc". A real '+' in the
     * input was already encoded as %2B, so the replace does not touch it. A null segment yields an
     * empty string, which leaves an empty path segment in the URL.
     */
    private static String encodePathSegment(String segment) {
        if (segment == null) return "";
        return URLEncoder.encode(segment, StandardCharsets.UTF_8).replace("+", "%20");
    }

    /**
     * Builds the common part of a request: the URI plus an Authorization bearer header. The
     * session and player headers are re-read on each call, so a request picks up whatever session
     * is current when it is built, not when the client was created.
     */
    private HttpRequest.Builder requestBuilder(String url) {
        HttpRequest.Builder builder = VelneZaHttpRequests.newBuilder()
                .uri(URI.create(url))
                .header("Authorization", "Bearer " + adminToken);

        // Header de sécurité pour la session active
        String sessionKey = BackendSync.getActiveSessionKey();
        if (sessionKey != null && !sessionKey.isEmpty()) {
            builder.header("X-Session-Key", sessionKey);
        }

        // Dévoile l'UUID de la session active pour authentifier les requêtes Client-Side (ex: visibilité)
        net.minecraft.class_310 mc = net.minecraft.class_310.method_1551();
        // X-Player-UUID is added only when method_1551() returns non-null and its field_1724 is
        // non-null. The value from method_5845() has every dash removed and is lowercased, so
        // "AB-CD" would be sent as "abcd".
        if (mc != null && mc.field_1724 != null) {
            builder.header("X-Player-UUID", mc.field_1724.method_5845().replace("-", "").toLowerCase());
        }

        return builder;
    }

    /**
     * Monotonic time at which the last zone request was started, whether forced or not. Zero means
     * none has started yet and disables the 5-second throttle.
     */
    private long lastFetchTime = 0;
    /**
     * The most recent zone request, handed back to same-context callers while it is still running.
     * It is replaced by each new request and never cleared.
     */
    private CompletableFuture<List<NpcData>> activeFetch = null;
    /**
     * Context key of activeFetch. A running request is shared only with callers whose dimension
     * and instance give the same key.
     */
    private String activeFetchContext = "";

    // ---------------- Circuit Breaker state ----------------
    private int consecutiveFailures = 0;
    /**
     * Monotonic deadline before which zone fetches and fetchDialogue skip the network; 0 means
     * closed. consecutiveFailures counts failures since the last success or dimension change.
     */
    private long circuitOpenUntil = 0L;
    /**
     * Last non-null dimension seen by a zone fetch. A change to a different dimension resets the
     * breaker.
     */
    private String lastDimension = "";

    /**
     * Called on any 200, and on a 404 for dialogue lookups, so a single good response fully closes
     * the breaker.
     */
    private void handleSuccess() {
        consecutiveFailures = 0;
        circuitOpenUntil = 0L;
    }

    /**
     * Trace: the first failure only increments the count; the second sets a 30-second window; the
     * third and fourth leave the deadline as it is; the fifth and every later one each set a fresh
     * two-minute window from now. Only handleSuccess or a dimension change brings the count back
     * to zero.
     */
    private void handleFailure(String context) {
        consecutiveFailures++;
        if (consecutiveFailures == 2) {
            circuitOpenUntil = VelneZaTime.monotonicMillis() + 30000; // 30s cooldown
            LOGGER.warn("[{}] Circuit breaker opened for 30s due to 2 consecutive failures.", context);
        } else if (consecutiveFailures >= 5) {
            circuitOpenUntil = VelneZaTime.monotonicMillis() + 120000; // 2m cooldown
            LOGGER.error("[{}] Circuit breaker locked for 2 minutes (5 failures). Will retry after cooldown.", context);
        }
    }

    /**
     * Synchronized on the instance so that the throttle, deduplication and breaker checks and
     * updates in fetchZoneInternal run as one step per caller. Throttled or deduplicated calls may
     * return an empty list or a shared future rather than fresh data.
     */
    public synchronized CompletableFuture<List<NpcData>> fetchZone(String dimension, double x, double y, double z,
            double radius) {
        return fetchZoneInternal(dimension, x, y, z, radius, false);
    }

    /**
     * Like fetchZone, but skips request deduplication and throttling, and fails the
     * future on an open circuit or HTTP error instead of returning an empty list.
     */
    public synchronized CompletableFuture<List<NpcData>> forceFetchZone(String dimension, double x, double y, double z,
            double radius) {
        return fetchZoneInternal(dimension, x, y, z, radius, true);
    }

    /**
     * Gates run in this order: session check, breaker reset on dimension change, open breaker,
     * in-flight deduplication, then the 5-second throttle. Only a call that passes all of them
     * sends a request. The shared fields are touched without their own lock, so both public entry
     * points hold the instance lock while calling this.
     */
    private CompletableFuture<List<NpcData>> fetchZoneInternal(String dimension, double x, double y, double z,
            double radius, boolean force) {
        // Returns before any state is touched, so unvalidated calls neither start the throttle
        // window nor replace activeFetch.
        if (!net.velneza.client.session.SessionManager.isValidated()) {
            return CompletableFuture.completedFuture(new ArrayList<>());
        }

        long now = VelneZaTime.monotonicMillis();

        String instType = net.velneza.client.session.SessionManager.getCurrentInstanceType();
        Integer instNum = net.velneza.client.session.SessionManager.getCurrentInstanceNumber();
        // Example: dimension "Overworld", instance type " Dungeon " and instance number 3 give
        // "overworld|dungeon|3". A null type or number appears as the text "null", so null and
        // missing instances still give a stable key.
        String contextKey = String.valueOf(dimension).toLowerCase(java.util.Locale.ROOT)
                + "|" + String.valueOf(instType).trim().toLowerCase(java.util.Locale.ROOT)
                + "|" + instNum;

        // A null dimension leaves both the breaker and lastDimension alone. The first non-null
        // dimension always counts as a change, because lastDimension starts empty.
        if (dimension != null && !dimension.equals(lastDimension)) {
            consecutiveFailures = 0;
            circuitOpenUntil = 0L;
            lastDimension = dimension;
        }

        // While the breaker is open, normal calls get an empty list and forced calls a failed
        // future. Neither counts as another failure, and neither touches the throttle.
        if (now < circuitOpenUntil) {
            return force
                    ? CompletableFuture.failedFuture(new IllegalStateException("npc_circuit_open"))
                    : CompletableFuture.completedFuture(new ArrayList<>());
        }

        // Deduplication is checked before the throttle. A same-context caller within 5 seconds of
        // a still-running request therefore gets that request's future, not an empty list. A
        // forced call never joins and always sends.
        if (!force && activeFetch != null && !activeFetch.isDone() && contextKey.equals(activeFetchContext)) {
            return activeFetch;
        }

        // Example: a request started at 10000 ms and a call at 13000 ms gives 3000 < 5000, so the
        // caller gets a new empty list, not the earlier results. At 15000 ms or later a new
        // request goes out.
        if (!force && lastFetchTime > 0 && (now - lastFetchTime) < 5000) {
            return CompletableFuture.completedFuture(new ArrayList<>());
        }

        // Both fields are set before the request is sent. Every started request opens a new
        // throttle window even if it later fails, and a forced fetch also restarts the window for
        // normal callers.
        lastFetchTime = now;
        activeFetchContext = contextKey;

        // Locale.ROOT keeps '.' as the decimal separator, and %.3f rounds: x = 12.34567 is sent as
        // "12.346" and radius 32 as "32.000". A null instance type or number becomes an empty
        // query value. The instance type is form-encoded, while the dimension is inserted as is.
        String url = String.format(java.util.Locale.ROOT,
                "%s/api/npcs/zone?dimension=%s&x=%.3f&y=%.3f&z=%.3f&radius=%.3f&instance_type=%s&instance_number=%s",
                baseUrl, dimension, x, y, z, radius,
                instType != null ? URLEncoder.encode(instType, StandardCharsets.UTF_8) : "",
                instNum != null ? instNum.toString() : "");

        net.velneza.util.VelneZaDiagnostics.debug("[NPC] fetchZone URL: {}", url);

        HttpRequest request = requestBuilder(url)
                .GET()
                .build();

        // One pipeline per request: thenApply handles the HTTP status and parsing, and
        // exceptionally converts transport errors, parse errors and forced HTTP errors into either
        // an empty list or a failed future.
        CompletableFuture<List<NpcData>> requestFuture = CLIENT
                .sendAsync(request, HttpResponse.BodyHandlers.ofString())
                .thenApply(response -> {
                    // For a normal call a non-200 status counts one failure here and yields an
                    // empty list. The exceptionally stage is not entered, so the failure is not
                    // counted twice.
                    if (response.statusCode() != 200) {
                        // Forced calls rethrow below, and the exceptionally branch counts them.
                        if (!force) handleFailure("NPC");
                        LOGGER.error("Failed to fetch NPCs: {}", response.statusCode());
                        if (force) {
                            throw new java.util.concurrent.CompletionException(
                                    new IllegalStateException("npc_http_" + response.statusCode()));
                        }
                        return new ArrayList<NpcData>();
                    }
                    // handleSuccess runs before parsing. A 200 whose body is not a JSON array
                    // resets the breaker, then throws during parsing, and exceptionally counts one
                    // failure, which leaves the count at 1.
                    handleSuccess();
                    JsonArray arr = JsonParser.parseString(response.body()).getAsJsonArray();
                    List<NpcData> list = new ArrayList<>();
                    for (JsonElement el : arr) {
                        // Any element that is not an object makes getAsJsonObject throw. The whole
                        // response is then discarded as an error, not just that element.
                        list.add(NpcData.fromJson(el.getAsJsonObject()));
                    }
                    return list;
                })
                .exceptionally(e -> {
                    handleFailure("NPC");
                    LOGGER.error("Error fetching NPCs: {}", e.getMessage());
                    if (force) {
                        throw new java.util.concurrent.CompletionException(e);
                    }
                    return new ArrayList<>();
                });

        // Stored after the full chain is built, so later same-context callers share the future
        // that already includes the error handling.
        activeFetch = requestFuture;
        return requestFuture;
    }

    /**
     * Upper bound for DIALOGUE_CACHE, enforced by removeEldestEntry after each insertion.
     */
    private static final int MAX_DIALOGUE_CACHE = 512;
    /**
     * The third LinkedHashMap argument (true) orders entries by access, so every get in
     * fetchDialogue counts as a use. Inserting the 513th distinct ID evicts the least recently
     * used one. synchronizedMap locks each single call, but not a sequence of calls.
     */
    private static final Map<String, DialogueData> DIALOGUE_CACHE = java.util.Collections
            .synchronizedMap(new java.util.LinkedHashMap<String, DialogueData>(128, 0.75f, true) {
                @Override
                protected boolean removeEldestEntry(Map.Entry<String, DialogueData> eldest) {
                    return size() > MAX_DIALOGUE_CACHE;
                }
            });
    /**
     * Pending fetchDialogue requests by ID, so concurrent callers for one dialogue share a single
     * HTTP request instead of each sending one.
     */
    private static final Map<String, CompletableFuture<DialogueData>> IN_FLIGHT_DIALOGUE = new ConcurrentHashMap<>();
    /**
     * Per-ID counter bumped by every invalidation. A fetch or save records the value before
     * sending and caches its result only if the value is still the same on completion. IDs never
     * invalidated read as 0.
     */
    private static final Map<String, Long> DIALOGUE_GENERATION = new ConcurrentHashMap<>();

    /**
     * Resolves in order: session, empty ID, cache, in-flight request, breaker, then a new request.
     * Absent, failed, skipped and unparseable dialogues all complete with null, so callers that
     * must tell these apart use fetchDialogueForEditing.
     */
    public CompletableFuture<DialogueData> fetchDialogue(String id) {
        if (!net.velneza.client.session.SessionManager.isValidated()) {
            return java.util.concurrent.CompletableFuture.completedFuture(null);
        }
        if (id == null || id.isEmpty())
            return java.util.concurrent.CompletableFuture.completedFuture(null);

        // The cache and in-flight lookups come before the breaker check, so known dialogues are
        // still served while the breaker is open.
        DialogueData cached = DIALOGUE_CACHE.get(id);
        if (cached != null) {
            return java.util.concurrent.CompletableFuture.completedFuture(cached);
        }

        CompletableFuture<DialogueData> inFlight = IN_FLIGHT_DIALOGUE.get(id);
        if (inFlight != null)
            return inFlight;

        // Returns null without recording anything in IN_FLIGHT_DIALOGUE, so the next call after
        // the deadline sends a request.
        if (VelneZaTime.monotonicMillis() < circuitOpenUntil) {
            return CompletableFuture.completedFuture(null);
        }

        String url = String.format("%s/api/dialogues/%s", baseUrl, encodePathSegment(id));
        // Example: the generation is 0 when the request is sent. If invalidateDialogueCache(id)
        // runs before the reply, the generation becomes 1, the check at put time fails, and the
        // now-stale reply is returned to this caller but not cached.
        long requestGeneration = DIALOGUE_GENERATION.getOrDefault(id, 0L);
        HttpRequest request = requestBuilder(url)
                .GET()
                .build();

        CompletableFuture<DialogueData> future = CLIENT.sendAsync(request, HttpResponse.BodyHandlers.ofString())
                .thenApply(response -> {
                    // A 404 means the dialogue does not exist, not a failure, so it closes the
                    // breaker. The null result is not cached, so every later call asks the server
                    // again.
                    if (response.statusCode() == 404) {
                        handleSuccess();
                        return null;
                    }
                    if (response.statusCode() != 200) {
                        handleFailure("NPC-Dialogue");
                        LOGGER.error("Failed to fetch dialogue ID: {}: {}", id, response.statusCode());
                        return null;
                    }
                    handleSuccess();
                    DialogueData data = DialogueData
                            .fromJson(JsonParser.parseString(response.body()).getAsJsonObject());
                    // fromJson can return null, and a null would otherwise be stored as if it were
                    // a found dialogue.
                    if (data != null && requestGeneration == DIALOGUE_GENERATION.getOrDefault(id, 0L)) {
                        DIALOGUE_CACHE.put(id, data);
                    }
                    return data;
                })
                .exceptionally(e -> {
                    handleFailure("NPC-Dialogue");
                    LOGGER.error("Error fetching dialogue ID: {}: {}", id, e.getMessage());
                    return null;
                });

        // Registered before whenComplete. If the future is already complete, the removal runs at
        // once and still finds this entry. The two-argument remove deletes the entry only while it
        // still maps to this future, so it never drops a newer request for the same ID.
        IN_FLIGHT_DIALOGUE.put(id, future);
        future.whenComplete((r, e) -> IN_FLIGHT_DIALOGUE.remove(id, future));

        return future;
    }

    /**
     * Static, so it also affects every instance's cached reads. A null ID does nothing. Bumping
     * the generation stops pending requests from caching their reply. Removing the in-flight entry
     * makes the next fetchDialogue start a new request instead of joining the old one, whose
     * holders still receive its result.
     */
    public static void invalidateDialogueCache(String id) {
        if (id != null) {
            DIALOGUE_GENERATION.merge(id, 1L, Long::sum);
            DIALOGUE_CACHE.remove(id);
            IN_FLIGHT_DIALOGUE.remove(id);
            // Pruning runs only after the map exceeds 1024 IDs. It drops every ID that is neither
            // cached nor in flight, which resets that ID's generation to the default 0.
            if (DIALOGUE_GENERATION.size() > 1024) {
                DIALOGUE_GENERATION.keySet().removeIf(key -> !DIALOGUE_CACHE.containsKey(key) && !IN_FLIGHT_DIALOGUE.containsKey(key));
            }
        }
    }

    /** Distinguishes an intentionally absent dialogue from a transport/parse failure. */
    public record DialogueLoad(DialogueData data, boolean absent, boolean failed) {
        /**
         * Three shapes: of carries data, missing sets absent, and broken sets failed. In the shown
         * code of is only called after a null check, so a load with data never has either flag
         * set.
         */
        static DialogueLoad of(DialogueData data) {
            return new DialogueLoad(data, false, false);
        }
        static DialogueLoad missing() {
            return new DialogueLoad(null, true, false);
        }
        static DialogueLoad broken() {
            return new DialogueLoad(null, false, true);
        }
    }

    /**
     * Editing path: always revalidates against the backend and only caches
     * a fully parsed success.
     */
    public CompletableFuture<DialogueLoad> fetchDialogueForEditing(String id) {
        // The ID check comes first, so an empty ID reports missing even without a validated
        // session, while a valid ID without a session reports broken.
        if (id == null || id.isEmpty()) {
            return CompletableFuture.completedFuture(DialogueLoad.missing());
        }
        if (!net.velneza.client.session.SessionManager.isValidated()) {
            return CompletableFuture.completedFuture(DialogueLoad.broken());
        }
        // Invalidates before sending, so the editor never sees a cached copy, and any pending
        // fetchDialogue reply for this ID is kept out of the cache.
        invalidateDialogueCache(id);
        String url = String.format("%s/api/dialogues/%s", baseUrl, encodePathSegment(id));
        HttpRequest request = requestBuilder(url).GET().build();
        return CLIENT.sendAsync(request, HttpResponse.BodyHandlers.ofString())
                .thenApply(response -> {
                    // Like fetchDialogue, a 404 closes the breaker, but here it is reported as
                    // missing rather than null, so an editor can start a new dialogue.
                    if (response.statusCode() == 404) {
                        handleSuccess();
                        return DialogueLoad.missing();
                    }
                    // Any other non-200 status counts toward the breaker and reports broken. The
                    // breaker deadline is not consulted on this path, so editing always reaches
                    // the server.
                    if (response.statusCode() != 200) {
                        handleFailure("NPC-Dialogue");
                        LOGGER.error("Failed to fetch dialogue ID: {}: {}", id, response.statusCode());
                        return DialogueLoad.broken();
                    }
                    handleSuccess();
                    DialogueData data = DialogueData.fromJson(JsonParser.parseString(response.body()).getAsJsonObject());
                    // A 200 that parses to no dialogue is treated as broken and is not cached.
                    if (data == null) return DialogueLoad.broken();
                    // Stored directly, with no generation comparison, since this request's
                    // invalidation happened just before it was sent.
                    DIALOGUE_CACHE.put(id, data);
                    return DialogueLoad.of(data);
                })
                .exceptionally(error -> {
                    handleFailure("NPC-Dialogue");
                    LOGGER.error("Error fetching dialogue ID: {}: {}", id, error.getMessage());
                    return DialogueLoad.broken();
                });
    }

    /**
     * Invalidation removes both the cached entry and any in-flight request, so fetchDialogue sends
     * a new request unless there is no session, the ID is empty, or the breaker is open. A null ID
     * makes both steps no-ops and yields null.
     */
    public CompletableFuture<DialogueData> fetchDialogueFresh(String id) {
        invalidateDialogueCache(id);
        return fetchDialogue(id);
    }

    /**
     * Fire-and-forget: the future from sendAsync is dropped, so the status code and any error are
     * never observed, logged, or counted toward the breaker.
     */
    public void updateNpcPosition(String npcId, String dimension, double x, double y, double z, float yaw, float pitch) {
        if (!net.velneza.client.session.SessionManager.isValidated()) {
            return;
        }
        String url = String.format("%s/api/npcs/%s/position", baseUrl, encodePathSegment(npcId));
        JsonObject body = new JsonObject();
        body.addProperty("dimension", dimension);
        body.addProperty("x", x);
        body.addProperty("y", y);
        body.addProperty("z", z);
        body.addProperty("yaw", yaw);
        body.addProperty("pitch", pitch);

        HttpRequest request = requestBuilder(url)
                .header("Content-Type", "application/json")
                .method("PATCH", HttpRequest.BodyPublishers.ofString(GSON.toJson(body)))
                .build();

        // BodyHandlers.discarding() reads and drops the response body, so nothing is parsed.
        CLIENT.sendAsync(request, HttpResponse.BodyHandlers.discarding());
    }

    /**
     * Outcomes: an unvalidated session or a transport error gives null; a non-200 gives the
     * server's JSON object, or {"error": "HTTP <status>"} when the body is not a JSON object; a
     * 200 gives the parsed object, or {"success": true} when it cannot be parsed. On success the
     * server's revision and structure ID are copied back into npc.
     */
    public CompletableFuture<JsonObject> saveNpc(NpcData npc) {
        if (!net.velneza.client.session.SessionManager.isValidated()) {
            return CompletableFuture.completedFuture(null);
        }
        String url = String.format("%s/api/npcs", baseUrl);

        JsonObject body = new JsonObject();
        body.addProperty("id", npc.id);
        body.addProperty("name", npc.name);
        body.addProperty("display_name", npc.displayName);
        body.addProperty("display_name_en", npc.displayNameEn);
        body.addProperty("is_active", npc.isActive);
        body.addProperty("dimension", npc.dimension);
        body.addProperty("x", npc.x);
        body.addProperty("y", npc.y);
        body.addProperty("z", npc.z);
        body.addProperty("yaw", npc.yaw);
        body.addProperty("pitch", npc.pitch);
        body.addProperty("skin_mode", npc.skinMode);
        body.addProperty("skin_url", npc.skinUrl);
        body.addProperty("player_uuid", npc.playerUuid);
        body.addProperty("player_name", npc.playerName);
        body.addProperty("appearance_mode", npc.appearanceMode);
        body.addProperty("pokemon_species", npc.pokemonSpecies);
        body.addProperty("pokemon_form", npc.pokemonForm);
        // The aspects are converted with toJsonTree so they are sent as a JSON structure, not as a
        // string.
        body.add("pokemon_aspects", GSON.toJsonTree(npc.pokemonAspects));
        body.addProperty("pokemon_random_shiny", npc.pokemonRandomShiny);
        body.addProperty("pokemon_scale", npc.pokemonScale);
        body.addProperty("random_trainer_name", npc.randomTrainerName);
        body.addProperty("identity_group_id", npc.identityGroupId);
        // A null pose is sent as "standing", so the payload always has a pose ID.
        body.addProperty("pose", npc.pose != null ? npc.pose.id : "standing");
        // custom_pose is left out entirely when customPose is null. Within it, each null limb is
        // omitted, and the keys are all lowercase ("leftarm", "rightleg").
        if (npc.customPose != null) {
            JsonObject pose = new JsonObject();
            if (npc.customPose.head != null) pose.add("head", GSON.toJsonTree(npc.customPose.head));
            if (npc.customPose.body != null) pose.add("body", GSON.toJsonTree(npc.customPose.body));
            if (npc.customPose.leftArm != null) pose.add("leftarm", GSON.toJsonTree(npc.customPose.leftArm));
            if (npc.customPose.rightArm != null) pose.add("rightarm", GSON.toJsonTree(npc.customPose.rightArm));
            if (npc.customPose.leftLeg != null) pose.add("leftleg", GSON.toJsonTree(npc.customPose.leftLeg));
            if (npc.customPose.rightLeg != null) pose.add("rightleg", GSON.toJsonTree(npc.customPose.rightLeg));
            body.add("custom_pose", pose);
        }

        body.addProperty("interaction_type", npc.interactionType);
        body.addProperty("interaction_target", npc.interactionTarget);
        body.addProperty("animation_pose", npc.animationPose);
        body.addProperty("on_load_anim", npc.onLoadAnim);
        body.addProperty("timed_anim", npc.timedAnim);
        body.addProperty("timed_interval", npc.timedInterval);
        body.addProperty("proximity_anim", npc.proximityAnim);
        body.addProperty("proximity_anim_time", npc.proximityAnimTime);
        body.addProperty("instance_type", npc.instanceType);
        body.addProperty("instance_number", npc.instanceNumber);
        body.addProperty("structure_id", npc.structureId);
        body.addProperty("global_interaction", npc.globalInteraction);
        body.addProperty("component_revision", npc.componentRevision);
        body.addProperty("visibility_default", npc.visibilityDefault);
        body.addProperty("visibility_cond_var", npc.visibilityCondVar);
        body.addProperty("visibility_cond_op", npc.visibilityCondOp);
        body.addProperty("visibility_cond_val", npc.visibilityCondVal);
        body.addProperty("leaderboard_type", npc.leaderboardType);
        body.addProperty("leaderboard_rank", npc.leaderboardRank);

        HttpRequest request = requestBuilder(url)
                .header("Content-Type", "application/json")
                .POST(HttpRequest.BodyPublishers.ofString(GSON.toJson(body)))
                .build();

        return CLIENT.sendAsync(request, HttpResponse.BodyHandlers.ofString())
                .thenApply(response -> {
                    // The error body is logged and, when it is a JSON object, returned as is, so
                    // callers can read the server's own error fields.
                    if (response.statusCode() != 200) {
                        LOGGER.error("API error ({}): {}", response.statusCode(), response.body());
                        try {
                            return JsonParser.parseString(response.body()).getAsJsonObject();
                        } catch (Exception e) {
                            com.google.gson.JsonObject err = new com.google.gson.JsonObject();
                            err.addProperty("error", "HTTP " + response.statusCode());
                            return err;
                        }
                    }
                    try {
                        com.google.gson.JsonObject result = JsonParser.parseString(response.body()).getAsJsonObject();
                        // Written back into the same NpcData instance, so a later save sends the
                        // revision the server now expects.
                        if (result.has("component_revision")) {
                            npc.componentRevision = result.get("component_revision").getAsInt();
                        }
                        // A JSON null structure_id leaves the local value unchanged instead of
                        // clearing it.
                        if (result.has("structure_id") && !result.get("structure_id").isJsonNull()) {
                            npc.structureId = result.get("structure_id").getAsString();
                        }
                        return result;
                    } catch (Exception e) {
                        com.google.gson.JsonObject success = new com.google.gson.JsonObject();
                        success.addProperty("success", true);
                        return success;
                    }
                })
                .exceptionally(e -> {
                    // Only transport failures reach here, since both status branches catch their
                    // own parse errors.
                    LOGGER.error("Error in POST {}: {}", url, e.getMessage());
                    return null;
                });
    }

    /**
     * Any 2xx counts as deleted, so 200 and 204 both give true. Transport errors give false after
     * logging, and the local dialogue cache is not touched.
     */
    public CompletableFuture<Boolean> deleteNpc(String id) {
        if (!net.velneza.client.session.SessionManager.isValidated()) {
            return CompletableFuture.completedFuture(false);
        }
        String url = String.format("%s/api/npcs/%s", baseUrl, encodePathSegment(id));
        HttpRequest request = requestBuilder(url).DELETE().build();
        return CLIENT.sendAsync(request, HttpResponse.BodyHandlers.discarding())
                .thenApply(response -> response.statusCode() >= 200 && response.statusCode() < 300)
                .exceptionally(error -> {
                    LOGGER.error("Unable to delete NPC {}: {}", id, error.getMessage());
                    return false;
                });
    }

    /**
     * A non-200 gives null silently. A transport error, or a 200 body that is not a JSON object,
     * gives null after logging.
     */
    public CompletableFuture<JsonObject> fetchSound(String id) {
        if (!net.velneza.client.session.SessionManager.isValidated()) {
            return CompletableFuture.completedFuture(null);
        }
        String url = String.format("%s/api/sounds/%s", baseUrl, encodePathSegment(id));

        HttpRequest request = requestBuilder(url)
                .GET()
                .build();

        return CLIENT.sendAsync(request, HttpResponse.BodyHandlers.ofString())
                .thenApply(response -> {
                    if (response.statusCode() != 200)
                        return null;
                    return JsonParser.parseString(response.body()).getAsJsonObject();
                })
                .exceptionally(e -> {
                    LOGGER.error("Error fetching sound {}: {}", id, e.getMessage());
                    return null;
                });
    }

    /**
     * postJson checks the session and returns null on any HTTP or transport error, or an empty
     * object without a session. player_uuid is omitted when null.
     */
    public CompletableFuture<com.google.gson.JsonObject> setVariable(String scope, String key, String value,
            String playerUuid) {
        String url = String.format("%s/api/dialogue-vars/set", baseUrl);
        JsonObject body = new JsonObject();
        body.addProperty("scope", scope);
        body.addProperty("var_key", key);
        body.addProperty("var_value", value);
        if (playerUuid != null)
            body.addProperty("player_uuid", playerUuid);

        // Durée de vie de 5 minutes pour les variables temporaires
        if ("temp".equals(scope)) {
            body.addProperty("ttl_seconds", 300);
        }

        return postJson(url, body);
    }

    /**
     * The amount is sent as a string, so parsing and validating the number is left to the server.
     * The same body shape is used by subtractVariable.
     */
    public CompletableFuture<com.google.gson.JsonObject> addVariable(String scope, String key, String amount,
            String playerUuid) {
        String url = String.format("%s/api/dialogue-vars/add", baseUrl);
        JsonObject body = new JsonObject();
        body.addProperty("scope", scope);
        body.addProperty("var_key", key);
        body.addProperty("amount", amount);
        if (playerUuid != null)
            body.addProperty("player_uuid", playerUuid);
        return postJson(url, body);
    }

    /**
     * Same payload as addVariable, posted to the subtract endpoint. The sign of the amount is not
     * changed on the client.
     */
    public CompletableFuture<com.google.gson.JsonObject> subtractVariable(String scope, String key, String amount,
            String playerUuid) {
        String url = String.format("%s/api/dialogue-vars/subtract", baseUrl);
        JsonObject body = new JsonObject();
        body.addProperty("scope", scope);
        body.addProperty("var_key", key);
        body.addProperty("amount", amount);
        if (playerUuid != null)
            body.addProperty("player_uuid", playerUuid);
        return postJson(url, body);
    }

    /**
     * The server decides which branch applies. branches must be non-null, since iterating a null
     * list throws NullPointerException before any future is returned.
     */
    public CompletableFuture<com.google.gson.JsonObject> evaluateConditionBranches(String playerUuid, java.util.List<net.velneza.npc.DialogueData.ConditionBranch> branches) {
        String url = String.format("%s/api/dialogue-vars/eval-branches", baseUrl);
        JsonObject body = new JsonObject();
        body.addProperty("player_uuid", playerUuid);
        JsonArray arr = new JsonArray();
        for (net.velneza.npc.DialogueData.ConditionBranch b : branches) {
            JsonObject branchObj = new JsonObject();
            // Gson's addProperty writes a null condition or next node ID as JSON null rather than
            // leaving the key out.
            branchObj.addProperty("condition", b.condition);
            branchObj.addProperty("next_node_id", b.nextNodeId);
            arr.add(branchObj);
        }
        body.add("branches", arr);
        return postJson(url, body);
    }

    /**
     * Per-player visibility goes through postJson as a POST, unlike the global variant, which
     * sends a PATCH to the NPC's own resource.
     */
    public CompletableFuture<com.google.gson.JsonObject> setNpcVisibility(String npcId, boolean visible, String playerUuid) {
        String url = String.format("%s/api/dialogue-vars/npc-visibility", baseUrl);
        JsonObject body = new JsonObject();
        body.addProperty("npc_id", npcId);
        body.addProperty("player_uuid", playerUuid);
        body.addProperty("visible", visible);
        return postJson(url, body);
    }

    /**
     * Without a validated session this returns an empty object, not null. A non-200 or a transport
     * error gives null.
     */
    public CompletableFuture<com.google.gson.JsonObject> setGlobalNpcVisibility(String npcId, boolean visible) {
        if (!net.velneza.client.session.SessionManager.isValidated()) {
            return CompletableFuture.completedFuture(new com.google.gson.JsonObject());
        }
        String url = String.format("%s/api/npcs/%s/visibility", baseUrl, encodePathSegment(npcId));
        JsonObject body = new JsonObject();
        body.addProperty("visible", visible);
        
        HttpRequest request = requestBuilder(url)
                .header("Content-Type", "application/json")
                .method("PATCH", HttpRequest.BodyPublishers.ofString(GSON.toJson(body)))
                .build();
        
        return CLIENT.sendAsync(request, HttpResponse.BodyHandlers.ofString())
                .thenApply(response -> {
                    if (response.statusCode() != 200) {
                        LOGGER.error("API error ({}): {}", response.statusCode(), response.body());
                        return null;
                    }
                    return JsonParser.parseString(response.body()).getAsJsonObject();
                })
                .exceptionally(e -> {
                    LOGGER.error("Error in PATCH {}: {}", url, e.getMessage());
                    return null;
                });
    }

    /**
     * Per-player visibility for a world object, posted like setNpcVisibility with wo_id in place
     * of npc_id.
     */
    public CompletableFuture<com.google.gson.JsonObject> setWoVisibility(String woId, boolean visible, String playerUuid) {
        String url = String.format("%s/api/dialogue-vars/wo-visibility", baseUrl);
        JsonObject body = new JsonObject();
        body.addProperty("wo_id", woId);
        body.addProperty("player_uuid", playerUuid);
        body.addProperty("visible", visible);
        return postJson(url, body);
    }

    public CompletableFuture<com.google.gson.JsonObject> setGlobalWoVisibility(String woId, boolean visible) {
        if (!net.velneza.client.session.SessionManager.isValidated()) {
            return CompletableFuture.completedFuture(new com.google.gson.JsonObject());
        }
        String url = String.format("%s/api/world_objects/%s/visibility", baseUrl, encodePathSegment(woId));
        JsonObject body = new JsonObject();
        body.addProperty("visible", visible);
        
        // Built directly rather than through requestBuilder, so this request carries only
        // Content-Type and Authorization, without X-Session-Key or X-Player-UUID.
        HttpRequest request = net.velneza.util.VelneZaHttpRequests.newBuilder()
                .uri(java.net.URI.create(url))
                .header("Content-Type", "application/json")
                .header("Authorization", "Bearer " + adminToken)
                .method("PATCH", HttpRequest.BodyPublishers.ofString(GSON.toJson(body)))
                .build();
        
        return CLIENT.sendAsync(request, HttpResponse.BodyHandlers.ofString())
                .thenApply(response -> {
                    if (response.statusCode() != 200) {
                        LOGGER.error("API error ({}): {}", response.statusCode(), response.body());
                        return null;
                    }
                    return JsonParser.parseString(response.body()).getAsJsonObject();
                })
                .exceptionally(e -> {
                    LOGGER.error("Error in PATCH {}: {}", url, e.getMessage());
                    return null;
                });
    }

    /**
     * Notifies only when the response has quest_name. A missing quest_type defaults to "main", and
     * the empty object returned without a session never triggers a notification.
     */
    public CompletableFuture<com.google.gson.JsonObject> startQuest(String playerUuid, String questId) {
        String url = String.format("%s/api/progression/%s/quest/%s/start", baseUrl, playerUuid, encodePathSegment(questId));
        return postJson(url, new JsonObject()).thenApply(resp -> {
            if (resp != null && resp.has("quest_name")) {
                String type = resp.has("quest_type") ? resp.get("quest_type").getAsString() : "main";
                net.velneza.client.quest.QuestNotifier.notifyStart(resp.get("quest_name").getAsString(), type);
            }
            return resp;
        });
    }

    /**
     * stepIdx is formatted with %d into the path. A completed quest triggers notifyFinish.
     * Otherwise the response must carry integer progress and goal, or getAsInt on a missing member
     * throws and the returned future completes exceptionally.
     */
    public CompletableFuture<com.google.gson.JsonObject> advanceQuestStep(String playerUuid, String questId, int stepIdx,
            int increment) {
        String url = String.format("%s/api/progression/%s/quest/%s/step/%d/progress", baseUrl, playerUuid, encodePathSegment(questId),
                stepIdx);
        JsonObject body = new JsonObject();
        body.addProperty("increment", increment);
        return postJson(url, body).thenApply(resp -> {
            if (resp != null && resp.has("quest_name")) {
                String qName = resp.get("quest_name").getAsString();
                String type = resp.has("quest_type") ? resp.get("quest_type").getAsString() : "main";
                if (resp.has("quest_completed") && resp.get("quest_completed").getAsBoolean()) {
                    net.velneza.client.quest.QuestNotifier.notifyFinish(qName, type);
                } else {
                    net.velneza.client.quest.QuestNotifier.notifyProgress(qName, type, resp.get("progress").getAsInt(), resp.get("goal").getAsInt());
                }
            }
            return resp;
        });
    }

    /**
     * The completion flag here is "completed", not "quest_completed". progress and goal are read
     * as doubles and truncated for the notification, so 2.7 of 5.0 is shown as 2 of 5.
     */
    public CompletableFuture<com.google.gson.JsonObject> progressQuest(String playerUuid, String questId, double progress) {
        String url = String.format("%s/api/progression/%s/quest/%s/progress", baseUrl, playerUuid, encodePathSegment(questId));
        JsonObject body = new JsonObject();
        body.addProperty("progress", progress);
        return postJson(url, body).thenApply(resp -> {
            if (resp != null && resp.has("quest_name")) {
                String qName = resp.get("quest_name").getAsString();
                String type = resp.has("quest_type") ? resp.get("quest_type").getAsString() : "main";
                if (resp.has("completed") && resp.get("completed").getAsBoolean()) {
                    net.velneza.client.quest.QuestNotifier.notifyFinish(qName, type);
                } else {
                    net.velneza.client.quest.QuestNotifier.notifyProgress(qName, type, (int) resp.get("progress").getAsDouble(), (int) resp.get("goal").getAsDouble());
                }
            }
            return resp;
        });
    }

    /**
     * The server may adjust the step, so the notification uses the response's current_step rather
     * than the stepIdx that was sent.
     */
    public CompletableFuture<com.google.gson.JsonObject> setQuestStep(String playerUuid, String questId, int stepIdx) {
        String url = String.format("%s/api/progression/%s/quest/%s/set-step", baseUrl, playerUuid, encodePathSegment(questId));
        JsonObject body = new JsonObject();
        body.addProperty("step_index", stepIdx);
        return postJson(url, body).thenApply(resp -> {
            if (resp != null && resp.has("quest_name")) {
                String qName = resp.get("quest_name").getAsString();
                String type = resp.has("quest_type") ? resp.get("quest_type").getAsString() : "main";
                net.velneza.client.quest.QuestNotifier.notifySetStep(qName, type, resp.get("current_step").getAsInt());
            }
            return resp;
        });
    }

    /**
     * Notifies completion only when the response names the quest. Without a session, or on
     * failure, resp is empty or null and no notification fires.
     */
    public CompletableFuture<com.google.gson.JsonObject> finishQuest(String playerUuid, String questId) {
        String url = String.format("%s/api/progression/%s/quest/%s/finish", baseUrl, playerUuid, encodePathSegment(questId));
        return postJson(url, new JsonObject()).thenApply(resp -> {
            if (resp != null && resp.has("quest_name")) {
                String type = resp.has("quest_type") ? resp.get("quest_type").getAsString() : "main";
                net.velneza.client.quest.QuestNotifier.notifyFinish(resp.get("quest_name").getAsString(), type);
            }
            return resp;
        });
    }

    /**
     * A non-200 gives null silently. A transport error, or a body that is not a JSON object, gives
     * null after logging.
     */
    public CompletableFuture<com.google.gson.JsonObject> fetchPlayerVisibility(String playerUuid) {
        if (!net.velneza.client.session.SessionManager.isValidated()) {
            return CompletableFuture.completedFuture(null);
        }
        String url = String.format("%s/api/dialogue-vars/%s", baseUrl, playerUuid);
        HttpRequest request = requestBuilder(url)
                .GET()
                .build();

        return CLIENT.sendAsync(request, HttpResponse.BodyHandlers.ofString())
                .thenApply(response -> {
                    if (response.statusCode() != 200)
                        return null;
                    return JsonParser.parseString(response.body()).getAsJsonObject();
                })
                .exceptionally(e -> {
                    LOGGER.error("Error fetching player visibility: {}", e.getMessage());
                    return null;
                });
    }

    /**
     * Bypasses the throttle, deduplication and breaker used by fetchZone, and does not count
     * failures. Any element that is not an object throws, and the caller gets an empty list.
     */
    public CompletableFuture<List<NpcData>> fetchAllNpcs() {
        if (!net.velneza.client.session.SessionManager.isValidated()) {
            return java.util.concurrent.CompletableFuture.completedFuture(new java.util.ArrayList<>());
        }
        String url = baseUrl + "/api/npcs";
        HttpRequest request = requestBuilder(url)
                .GET()
                .build();

        return CLIENT.sendAsync(request, HttpResponse.BodyHandlers.ofString())
                .thenApply(response -> {
                    if (response.statusCode() != 200) {
                        LOGGER.error("Failed to fetch all NPCs: {}", response.statusCode());
                        return new java.util.ArrayList<NpcData>();
                    }
                    JsonArray arr = JsonParser.parseString(response.body()).getAsJsonArray();
                    List<NpcData> list = new java.util.ArrayList<>();
                    for (JsonElement el : arr) {
                        list.add(NpcData.fromJson(el.getAsJsonObject()));
                    }
                    return list;
                })
                .exceptionally(e -> {
                    LOGGER.error("Error fetching all NPCs: {}", e.getMessage());
                    return new java.util.ArrayList<>();
                });
    }

    /**
     * Unlike fetchAllNpcs, elements that are not objects are skipped, so [{"id":"a"}, 3] yields a
     * one-element list instead of an empty one.
     */
    public CompletableFuture<java.util.List<com.google.gson.JsonObject>> fetchDialogues() {
        if (!net.velneza.client.session.SessionManager.isValidated()) {
            return java.util.concurrent.CompletableFuture.completedFuture(new java.util.ArrayList<>());
        }
        String url = baseUrl + "/api/dialogues";
        HttpRequest request = requestBuilder(url)
                .GET()
                .build();

        return CLIENT.sendAsync(request, HttpResponse.BodyHandlers.ofString())
                .thenApply(response -> {
                    if (response.statusCode() != 200) {
                        LOGGER.error("Failed to fetch dialogues: {}", response.statusCode());
                        return new java.util.ArrayList<JsonObject>();
                    }
                    JsonArray arr = JsonParser.parseString(response.body()).getAsJsonArray();
                    java.util.List<com.google.gson.JsonObject> list = new java.util.ArrayList<>();
                    for (JsonElement el : arr) {
                        if (el.isJsonObject())
                            list.add(el.getAsJsonObject());
                    }
                    return list;
                })
                .exceptionally(e -> {
                    LOGGER.error("Error fetching dialogues: {}", e.getMessage());
                    return new java.util.ArrayList<>();
                });
    }

    /**
     * Same handling as fetchDialogues: a non-200, a transport error, or a body that is not an
     * array gives an empty list, and non-object elements are skipped.
     */
    public CompletableFuture<java.util.List<com.google.gson.JsonObject>> fetchMenus() {
        if (!net.velneza.client.session.SessionManager.isValidated()) {
            return java.util.concurrent.CompletableFuture.completedFuture(new java.util.ArrayList<>());
        }
        String url = baseUrl + "/api/menus";
        HttpRequest request = requestBuilder(url)
                .GET()
                .build();

        return CLIENT.sendAsync(request, HttpResponse.BodyHandlers.ofString())
                .thenApply(response -> {
                    if (response.statusCode() != 200) {
                        LOGGER.error("Failed to fetch menus: {}", response.statusCode());
                        return new java.util.ArrayList<JsonObject>();
                    }
                    JsonArray arr = JsonParser.parseString(response.body()).getAsJsonArray();
                    java.util.List<com.google.gson.JsonObject> list = new java.util.ArrayList<>();
                    for (JsonElement el : arr) {
                        if (el.isJsonObject())
                            list.add(el.getAsJsonObject());
                    }
                    return list;
                })
                .exceptionally(e -> {
                    LOGGER.error("Error fetching menus: {}", e.getMessage());
                    return new java.util.ArrayList<>();
                });
    }

    /**
     * Reads from the admin quest endpoint, with the same empty-list fallbacks and skipping of
     * non-object elements as fetchMenus.
     */
    public CompletableFuture<java.util.List<com.google.gson.JsonObject>> fetchQuests() {
        if (!net.velneza.client.session.SessionManager.isValidated()) {
            return java.util.concurrent.CompletableFuture.completedFuture(new java.util.ArrayList<>());
        }
        String url = baseUrl + "/api/progression/admin/quests";
        HttpRequest request = requestBuilder(url)
                .GET()
                .build();

        return CLIENT.sendAsync(request, HttpResponse.BodyHandlers.ofString())
                .thenApply(response -> {
                    if (response.statusCode() != 200) {
                        LOGGER.error("Failed to fetch quests: {}", response.statusCode());
                        return new java.util.ArrayList<JsonObject>();
                    }
                    JsonArray arr = JsonParser.parseString(response.body()).getAsJsonArray();
                    java.util.List<com.google.gson.JsonObject> list = new java.util.ArrayList<>();
                    for (JsonElement el : arr) {
                        if (el.isJsonObject())
                            list.add(el.getAsJsonObject());
                    }
                    return list;
                })
                .exceptionally(e -> {
                    LOGGER.error("Error fetching quests: {}", e.getMessage());
                    return new java.util.ArrayList<>();
                });
    }

    /**
     * Passing a null structureId makes the full overload fall back to data.structureId.
     */
    public CompletableFuture<JsonObject> saveDialogue(String id, String name, String description, String entryNodeId,
            DialogueData data) {
        return saveDialogue(id, name, description, entryNodeId, data, null);
    }

    /**
     * Saves the dialogue and links it to the NPC in a single request, sending the
     * expected NPC and dialogue revisions for concurrency checks.
     */
    public CompletableFuture<JsonObject> saveParcoursDialogue(
            NpcData npc,
            String dialogueId,
            String name,
            String description,
            String entryNodeId,
            DialogueData data) {
        // Fails the future at once, before any cache or network work, when there is no NPC ID to
        // post to.
        if (npc == null || npc.id == null || npc.id.isBlank()) {
            return CompletableFuture.failedFuture(new IllegalArgumentException("parcours_npc_required"));
        }
        JsonObject dialogue = new JsonObject();
        if (dialogueId != null && !dialogueId.isBlank()) dialogue.addProperty("id", dialogueId);
        dialogue.addProperty("name", name);
        dialogue.addProperty("description", description);
        dialogue.addProperty("entry_node_id", entryNodeId);
        // Only the nodes array from the dialogue's own serialization is sent. Name, description
        // and entry node come from the parameters.
        dialogue.add("nodes", data.toJsonObject().getAsJsonArray("nodes"));

        JsonObject body = new JsonObject();
        body.add("dialogue", dialogue);
        // Revisions for the server's concurrency check. A new dialogue (null or blank ID) is
        // always sent with expected revision 0, whatever data.componentRevision holds.
        body.addProperty("expected_npc_revision", npc.componentRevision);
        body.addProperty("expected_dialogue_revision", dialogueId == null || dialogueId.isBlank()
                ? 0 : data.componentRevision);

        String target = dialogueId == null ? "" : dialogueId;
        // Invalidates the existing ID before sending, so no pending fetch can cache a version
        // older than this save.
        if (!target.isBlank()) invalidateDialogueCache(target);
        return postJsonVerbose(baseUrl + "/api/npcs/" + encodePathSegment(npc.id) + "/parcours-dialogue", body)
                .thenApply(response -> {
                    // postJsonVerbose returns success false with the status on HTTP errors, and
                    // null on transport errors, so the local objects change only on an explicit
                    // success.
                    if (response != null && response.has("success") && response.get("success").getAsBoolean()) {
                        String storedId = response.get("dialogue_id").getAsString();
                        data.dialogueId = storedId;
                        data.componentRevision = response.get("dialogue_revision").getAsInt();
                        npc.componentRevision = response.get("npc_revision").getAsInt();
                        npc.interactionType = "dialogue";
                        npc.interactionTarget = storedId;
                        // The server may assign a new ID. Invalidating it bumps its generation so
                        // pending fetches for it cannot overwrite the entry put just after.
                        invalidateDialogueCache(storedId);
                        DIALOGUE_CACHE.put(storedId, data);
                    }
                    return response;
                });
    }

    public CompletableFuture<JsonObject> saveDialogue(String id, String name, String description, String entryNodeId,
            DialogueData data, String structureId) {
        String url = baseUrl + "/api/dialogues";

        JsonObject body = new JsonObject();
        body.addProperty("id", id);
        body.addProperty("name", name);
        body.addProperty("description", description);
        body.addProperty("entry_node_id", entryNodeId);
        // A non-blank structureId argument wins; otherwise data.structureId is used. For example,
        // null with data.structureId "s1" sends "s1". The key is omitted when both are null or
        // blank.
        String canonicalStructure = structureId != null && !structureId.isBlank()
                ? structureId : data.structureId;
        if (canonicalStructure != null && !canonicalStructure.isBlank()) {
            body.addProperty("structure_id", canonicalStructure);
        }
        // Sends the revision the client last saw so the server can detect a concurrent edit.
        body.addProperty("component_revision", data.componentRevision);

        JsonObject serialized = data.toJsonObject();
        body.add("nodes", serialized.getAsJsonArray("nodes"));

        // Bump the per-ID generation; the saved data is cached only if no newer
        // invalidation happened while the request was in flight.
        invalidateDialogueCache(id);
        // Captured after this call's own bump. Example: if the generation becomes 4 and another
        // invalidation moves it to 5 before the reply, the saved data is not cached and the local
        // revision and structure are not updated.
        long saveGeneration = DIALOGUE_GENERATION.getOrDefault(id, 0L);
        return postJsonVerbose(url, body).thenApply(response -> {
            // A failed or stale save leaves data untouched and returns the response unchanged, so
            // the caller can read success, status and any server error fields.
            if (response != null && response.has("success") && response.get("success").getAsBoolean()
                    && saveGeneration == DIALOGUE_GENERATION.getOrDefault(id, 0L)) {
                if (response.has("component_revision")) {
                    data.componentRevision = response.get("component_revision").getAsInt();
                }
                if (response.has("structure_id") && !response.get("structure_id").isJsonNull()) {
                    data.structureId = response.get("structure_id").getAsString();
                }
                DIALOGUE_CACHE.put(id, data);
            }
            return response;
        });
    }

    /**
     * The cache entry is dropped before the request is sent, whatever the outcome. Only status 200
     * counts as deleted, unlike deleteNpc, which accepts any 2xx.
     */
    public CompletableFuture<Boolean> deleteDialogue(String id) {
        if (!net.velneza.client.session.SessionManager.isValidated()) {
            return java.util.concurrent.CompletableFuture.completedFuture(false);
        }
        String url = String.format("%s/api/dialogues/%s", baseUrl, encodePathSegment(id));
        HttpRequest request = requestBuilder(url)
                .DELETE()
                .build();

        invalidateDialogueCache(id);
        return CLIENT.sendAsync(request, HttpResponse.BodyHandlers.discarding())
                .thenApply(response -> response.statusCode() == 200)
                .exceptionally(e -> {
                    LOGGER.error("Error deleting dialogue {}: {}", id, e.getMessage());
                    return false;
                });
    }

    /**
     * Differs from postJson in error reporting. A non-200 yields the server's JSON fields merged
     * with success false and the numeric status. A transport error, or a 200 body that is not a
     * JSON object, yields null, and no validated session yields an empty object.
     */
    private CompletableFuture<com.google.gson.JsonObject> postJsonVerbose(String url, JsonObject body) {
        if (!net.velneza.client.session.SessionManager.isValidated()) {
            return CompletableFuture.completedFuture(new JsonObject());
        }
        HttpRequest request = requestBuilder(url)
                .header("Content-Type", "application/json")
                .POST(HttpRequest.BodyPublishers.ofString(GSON.toJson(body)))
                .build();

        return CLIENT.sendAsync(request, HttpResponse.BodyHandlers.ofString())
                .thenApply(response -> {
                    if (response.statusCode() == 200) {
                        return JsonParser.parseString(response.body()).getAsJsonObject();
                    }
                    LOGGER.error("API error ({}): {}", response.statusCode(), response.body());
                    JsonObject failure = new JsonObject();
                    try {
                        // Server fields are copied first, so success and status below overwrite
                        // any keys of the same name sent by the server.
                        JsonObject parsed = JsonParser.parseString(response.body()).getAsJsonObject();
                        for (String key : parsed.keySet()) failure.add(key, parsed.get(key));
                    } catch (Exception ignored) {
                    }
                    failure.addProperty("success", false);
                    failure.addProperty("status", response.statusCode());
                    return failure;
                })
                .exceptionally(error -> {
                    LOGGER.error("API call failed: {}", error.getMessage());
                    return null;
                });
    }

    /**
     * Returns the parsed object only for a 200. Any other status, a transport error, or a 200 body
     * that is not a JSON object gives null, and no validated session gives an empty object.
     */
    private CompletableFuture<com.google.gson.JsonObject> postJson(String url,
            com.google.gson.JsonObject body) {
        if (!net.velneza.client.session.SessionManager.isValidated()) {
            return CompletableFuture.completedFuture(new JsonObject());
        }
        HttpRequest request = requestBuilder(url)
                .header("Content-Type", "application/json")
                .POST(HttpRequest.BodyPublishers.ofString(GSON.toJson(body)))
                .build();

        return CLIENT.sendAsync(request, HttpResponse.BodyHandlers.ofString())
                .thenApply(response -> {
                    if (response.statusCode() != 200) {
                        LOGGER.error("API error ({}): {}", response.statusCode(), response.body());
                        return null;
                    }
                    return com.google.gson.JsonParser.parseString(response.body()).getAsJsonObject();
                })
                .exceptionally(e -> {
                    LOGGER.error("Error in POST {}: {}", url, e.getMessage());
                    return null;
                });
    }

    /**
     * Same handling as fetchDialogues: a non-200, a transport error, or a body that is not an
     * array gives an empty list, and non-object elements are skipped.
     */
    public CompletableFuture<java.util.List<com.google.gson.JsonObject>> fetchSounds() {
        if (!net.velneza.client.session.SessionManager.isValidated()) {
            return java.util.concurrent.CompletableFuture.completedFuture(new java.util.ArrayList<>());
        }
        String url = baseUrl + "/api/sounds";
        HttpRequest request = requestBuilder(url)
                .GET()
                .build();

        return CLIENT.sendAsync(request, HttpResponse.BodyHandlers.ofString())
                .thenApply(response -> {
                    if (response.statusCode() != 200) {
                        LOGGER.error("Failed to fetch sounds: {}", response.statusCode());
                        return new java.util.ArrayList<JsonObject>();
                    }
                    JsonArray arr = JsonParser.parseString(response.body()).getAsJsonArray();
                    java.util.List<com.google.gson.JsonObject> list = new java.util.ArrayList<>();
                    for (JsonElement el : arr) {
                        if (el.isJsonObject())
                            list.add(el.getAsJsonObject());
                    }
                    return list;
                })
                .exceptionally(e -> {
                    LOGGER.error("Error fetching sounds: {}", e.getMessage());
                    return new java.util.ArrayList<>();
                });
    }
}
