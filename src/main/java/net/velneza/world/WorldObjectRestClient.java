/*
 * Talks to the backend's world object REST endpoints to fetch objects in a zone, fetch all
 * objects, save one, move one and delete one. Each call returns an empty list, null or false, or
 * sends nothing, when the session manager reports no validated session. Every request is built by
 * requestBuilder, which adds the bearer token and, when present, session and player headers. Only
 * the zone fetches share state: a 10-second throttle, reuse of a request still in flight for the
 * same context, and a failure counter that opens a circuit breaker. JSON responses become
 * WorldObjectData through its fromJson method.
 */
package net.velneza.world;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.Locale;
import java.util.concurrent.CompletableFuture;

import net.velneza.network.BackendSync;
import net.velneza.util.VelneZaHttpRequests;
import net.velneza.util.VelneZaTime;
import net.velneza.util.SharedHttpClient;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class WorldObjectRestClient {
    private static final Logger LOGGER = LoggerFactory.getLogger("WorldObjectRest");
    private static final Gson GSON = new Gson();
    /**
     * One HttpClient instance is shared by every WorldObjectRestClient, so all requests from this
     * class go through the same connection handling.
     */
    private static final HttpClient CLIENT = SharedHttpClient.INSTANCE;

    private final String baseUrl;
    private final String adminToken;

    public WorldObjectRestClient(String baseUrl, String adminToken) {
        this.baseUrl = baseUrl.endsWith("/") ? baseUrl.substring(0, baseUrl.length() - 1) : baseUrl;
        this.adminToken = adminToken;
    }

    public String getBaseUrl() {
        return baseUrl;
    }

    /**
     * Builds the common request for every endpoint: the URI plus the bearer token. The optional
     * headers are added only when their source values exist, so requests made before a session or
     * player is available still go out without them.
     */
    private HttpRequest.Builder requestBuilder(String url) {
        HttpRequest.Builder builder = VelneZaHttpRequests.newBuilder()
                .uri(URI.create(url))
            .header("Authorization", "Bearer " + adminToken);

        String sessionKey = BackendSync.getActiveSessionKey();
        if (sessionKey != null && !sessionKey.isEmpty()) {
            builder.header("X-Session-Key", sessionKey);
        }

        // When the instance from method_1551 and its field_1724 are both non-null, the value of
        // method_5845 is sent with hyphens removed and lowercased, for example "AB-CD" becomes
        // "abcd".
        net.minecraft.class_310 mc = net.minecraft.class_310.method_1551();
        if (mc != null && mc.field_1724 != null) {
            builder.header("X-Player-UUID", mc.field_1724.method_5845().replace("-", "").toLowerCase());
        }

        return builder;
    }

    /**
     * Monotonic time of the last zone fetch that went out, forced or not; 0 means none yet, which
     * skips the throttle.
     */
    private long lastFetchTime = 0;
    /**
     * The most recent zone request future, handed back to non-forced callers while it is still
     * running for the same context.
     */
    private CompletableFuture<java.util.List<WorldObjectData>> activeFetch = null;
    private String activeFetchContext = "";
    /**
     * Zone-fetch failures since the last success; this count decides when the breaker opens and
     * for how long.
     */
    private int consecutiveFailures = 0;
    /**
     * Monotonic deadline before which zone fetches are refused; 0 or any past value means the
     * breaker is closed.
     */
    private long circuitOpenUntil = 0;
    /**
     * Starts empty, so the first non-null dimension always counts as a change and resets the
     * breaker.
     */
    private String lastDimension = "";

    /**
     * Any successful zone response closes the breaker at once and restarts the failure count.
     */
    private void handleSuccess() {
        consecutiveFailures = 0;
        circuitOpenUntil = 0;
    }

    /**
     * Trace: the first failure changes nothing, the second opens a 30s window, the third and
     * fourth leave the existing deadline as it is, and the fifth and every later one push the
     * deadline to 120s from now, until a success resets the count.
     */
    private void handleFailure(String context) {
        consecutiveFailures++;
        if (consecutiveFailures == 2) {
            circuitOpenUntil = VelneZaTime.monotonicMillis() + 30_000;
            LOGGER.warn("[{}] Circuit breaker opened for 30s due to 2 consecutive failures.", context);
        } else if (consecutiveFailures >= 5) {
            circuitOpenUntil = VelneZaTime.monotonicMillis() + 120_000;
            LOGGER.error("[{}] Circuit breaker locked for 2 minutes (5 failures). Will retry after cooldown.", context);
        }
    }

    /**
     * Throttled fetch: it may return the in-flight future or an empty list without calling the
     * backend. It is synchronized so that the checks and updates of the shared fetch state happen
     * as one step.
     */
    public synchronized CompletableFuture<java.util.List<WorldObjectData>> fetchZone(String dimension, double x, double y, double z, double radius) {
        return fetchZoneInternal(dimension, x, y, z, radius, false);
    }
    /**
     * Skips the throttle and in-flight reuse, and reports an open breaker or an error as a failed
     * future instead of an empty list.
     */
    public synchronized CompletableFuture<java.util.List<WorldObjectData>> forceFetchZone(String dimension, double x, double y, double z, double radius) {
        return fetchZoneInternal(dimension, x, y, z, radius, true);
    }

    private CompletableFuture<java.util.List<WorldObjectData>> fetchZoneInternal(String dimension, double x, double y, double z, double radius, boolean force) {
        if (!net.velneza.client.session.SessionManager.isValidated()) {
            return CompletableFuture.completedFuture(new java.util.ArrayList<>());
        }

        long now = VelneZaTime.monotonicMillis();
        String instType = net.velneza.client.session.SessionManager.getCurrentInstanceType();
        Integer instNum = net.velneza.client.session.SessionManager.getCurrentInstanceNumber();
        // Identifies which instance a fetch belongs to; dimension "Overworld", instance type "
        // Main " and number 2 give "overworld|main|2", and null parts appear as "null".
        String contextKey = String.valueOf(dimension).toLowerCase(java.util.Locale.ROOT)
                + "|" + String.valueOf(instType).trim().toLowerCase(java.util.Locale.ROOT)
                + "|" + instNum;

        // Entering another dimension clears the breaker, so failures recorded in one dimension do
        // not block fetches in the next; a null dimension leaves the state unchanged.
        if (dimension != null && !dimension.equals(lastDimension)) {
            consecutiveFailures = 0;
            circuitOpenUntil = 0;
            lastDimension = dimension;
        }

        if (now < circuitOpenUntil) {
            return force
                    ? CompletableFuture.failedFuture(new IllegalStateException("world_object_circuit_open"))
                    : CompletableFuture.completedFuture(new java.util.ArrayList<>());
        }

        // A same-context request still running is shared rather than duplicated; a request for a
        // different context does not reuse it and falls through to the throttle.
        if (!force && activeFetch != null && !activeFetch.isDone() && contextKey.equals(activeFetchContext)) {
            return activeFetch;
        }
        // Within 10s of the previous send, a non-forced call gets an empty list, for example a
        // call at 12,000 ms after one at 5,000 ms.
        if (!force && lastFetchTime > 0 && (now - lastFetchTime) < 10_000) {
            return CompletableFuture.completedFuture(new java.util.ArrayList<>());
        }
        // Stamped before sending, so a forced fetch also delays the next non-forced one by 10s.
        lastFetchTime = now;
        activeFetchContext = contextKey;

        // Locale.ROOT keeps a dot as the decimal separator, so x=12.5 is sent as "12.500". Only
        // the instance type is URL-encoded, and null instance values are sent as empty parameters.
        String url = String.format(Locale.ROOT, "%s/api/world_objects/zone?dimension=%s&x=%.3f&y=%.3f&z=%.3f&radius=%.3f&instance_type=%s&instance_number=%s",
                baseUrl, dimension, x, y, z, radius,
                instType != null ? java.net.URLEncoder.encode(instType, StandardCharsets.UTF_8) : "",
                instNum != null ? instNum.toString() : "");

        net.velneza.util.VelneZaDiagnostics.debug("[WorldObj] fetchZone URL: {}", url);

        HttpRequest request = requestBuilder(url)
                .GET()
                .build();

        // The callbacks run when the response arrives, not under this method's lock, and they
        // update the breaker state from there.
        CompletableFuture<java.util.List<WorldObjectData>> requestFuture = CLIENT.sendAsync(request, HttpResponse.BodyHandlers.ofString())
                .thenApply(response -> {
                    if (response.statusCode() != 200) {
                        // Forced calls rethrow below, and the exceptionally branch counts them.
                        if (!force) {
                            handleFailure("WorldObj");
                        }
                        LOGGER.warn("[WorldObj] fetchZone HTTP {}", response.statusCode());
                        if (force) {
                            throw new java.util.concurrent.CompletionException(
                                    new IllegalStateException("world_object_http_" + response.statusCode())
                            );
                        }
                        return new java.util.ArrayList<WorldObjectData>();
                    }
                    handleSuccess();
                    // A body that is not a JSON array, or an element that is not an object, throws
                    // here and lands in the exceptionally branch below as a failure.
                    JsonArray arr = JsonParser.parseString(response.body()).getAsJsonArray();
                    java.util.List<WorldObjectData> list = new java.util.ArrayList<>();
                    for (JsonElement el : arr) {
                        list.add(WorldObjectData.fromJson(el.getAsJsonObject()));
                    }
                    return list;
                })
                .exceptionally(e -> {
                    handleFailure("WorldObj");
                    String msg = e.getMessage();
                    // Connection refusals and timeouts are only written to debug diagnostics, so a
                    // backend that is down does not fill the error log.
                    boolean isCommon = msg != null && (msg.contains("ConnectException") || msg.contains("timeout") || msg.contains("timed out"));
                    if (!isCommon) {
                        LOGGER.error("[WorldObj] fetchZone error: {}", msg);
                    } else {
                        net.velneza.util.VelneZaDiagnostics.debug("[WorldObj] fetchZone connection error (expected if backend down): {}", msg);
                    }
                    // Forced callers see the error; others get an empty list so that render or
                    // update code can carry on.
                    if (force) {
                        throw new java.util.concurrent.CompletionException(e);
                    }
                    return new java.util.ArrayList<>();
                });
        // Recorded only after the futures are chained, so a later non-forced call in the same
        // context receives this parsed and handled future.
        activeFetch = requestFuture;
        return requestFuture;
    }

    /**
     * Sends the whole object as JSON and completes with the server's JSON reply, or null when
     * there is no session, a non-200 status, an unparsable body or a transport error. On success
     * it writes the server's component revision and structure id back into obj.
     */
    public java.util.concurrent.CompletableFuture<com.google.gson.JsonObject> saveObject(WorldObjectData obj) {
        if (!net.velneza.client.session.SessionManager.isValidated()) {
            return CompletableFuture.completedFuture(null);
        }

        String url = baseUrl + "/api/world_objects";
        
        JsonObject body = new JsonObject();
        body.addProperty("id", obj.id);
        body.addProperty("object_id", obj.objectId);
        body.addProperty("name", obj.name);
        body.addProperty("display_name", obj.displayName);
        body.addProperty("display_name_en", obj.displayNameEn);
        body.addProperty("type", obj.type);
        body.addProperty("sub_type", obj.subType);
        body.addProperty("player_name", obj.playerName);
        body.addProperty("player_uuid", obj.playerUuid);
        // A null skin URL is sent as an empty string rather than being dropped.
        body.addProperty("skin_url", obj.skinUrl != null ? obj.skinUrl : "");
        body.addProperty("placement", obj.placement.name().toLowerCase());
        body.addProperty("dimension", obj.dimension);
        body.addProperty("x", obj.x);
        body.addProperty("y", obj.y);
        body.addProperty("z", obj.z);
        body.addProperty("yaw", obj.yaw);
        body.addProperty("is_active", obj.isActive);
        body.addProperty("is_invisible", obj.isInvisible);
        body.addProperty("is_true_block", obj.isTrueBlock);
        body.addProperty("allow_outside_attempt", obj.allowOutsideAttempt);
        body.addProperty("interaction_type", obj.interactionType);
        body.addProperty("interaction_target", obj.interactionTarget);
        body.addProperty("instance_type", obj.instanceType);
        body.addProperty("instance_number", obj.instanceNumber);
        body.addProperty("structure_id", obj.structureId);
        body.addProperty("component_revision", obj.componentRevision);
        body.addProperty("width", obj.width);
        body.addProperty("height", obj.height);
        body.addProperty("depth", obj.depth);
        body.addProperty("alpha", obj.alpha);
        body.addProperty("scale", obj.scale);
        body.addProperty("custom_block_mode", obj.customBlockMode);
        body.addProperty("custom_block_snap_mode", obj.customBlockSnapMode);
        body.addProperty("block_model_id", obj.blockModelId);
        body.addProperty("bound_block_id", obj.boundBlockId);
        body.addProperty("solid_hitbox", obj.solidHitbox);
        body.addProperty("global_interaction", obj.globalInteraction);
        body.addProperty("cauldron_preset", obj.cauldronPreset);
        // Nested JSON fields are deep-copied, so later changes to obj cannot alter the body being
        // serialized; a null field is sent as an empty object.
        body.add("cauldron_recipe", obj.cauldronRecipe == null ? new com.google.gson.JsonObject() : obj.cauldronRecipe.deepCopy());
        body.add("structure_note", obj.structureNote == null ? new com.google.gson.JsonObject() : obj.structureNote.deepCopy());
        body.add("structure_ground_item", obj.structureGroundItem == null ? new com.google.gson.JsonObject() : obj.structureGroundItem.deepCopy());

        // Conditional visibility
        body.addProperty("visibility_default", obj.visibilityDefault);
        body.addProperty("visibility_cond_var", obj.visibilityCondVar);
        body.addProperty("visibility_cond_op", obj.visibilityCondOp);
        body.addProperty("visibility_cond_val", obj.visibilityCondVal);

        // Leaderboard remote fields
        body.addProperty("leaderboard_type", obj.leaderboardType);
        body.addProperty("leaderboard_limit", obj.leaderboardLimit);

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
                    JsonObject result = JsonParser.parseString(response.body()).getAsJsonObject();
                    // The server's revision and structure id are copied back so that the next save
                    // from the same object carries the values the server assigned.
                    if (result.has("component_revision")) {
                        obj.componentRevision = result.get("component_revision").getAsInt();
                    }
                    if (result.has("structure_id") && !result.get("structure_id").isJsonNull()) {
                        obj.structureId = result.get("structure_id").getAsString();
                    }
                    return result;
                })
                .exceptionally(e -> {
                    LOGGER.error("Error in POST {}: {}", url, e.getMessage());
                    return null;
                });
    }

    /**
     * Sends the move and does not wait: the returned future and the response are ignored, so
     * failures are not reported to the caller.
     */
    public void updatePosition(String id, String dimension, double x, double y, double z, float yaw, WorldObjectData.Placement placement) {
        if (!net.velneza.client.session.SessionManager.isValidated()) return;

        // The id goes into the path as given, without encoding.
        String url = String.format("%s/api/world_objects/%s/position", baseUrl, id);
        
        JsonObject body = new JsonObject();
        body.addProperty("dimension", dimension);
        body.addProperty("x", x);
        body.addProperty("y", y);
        body.addProperty("z", z);
        body.addProperty("yaw", yaw);
        body.addProperty("placement", placement.name().toLowerCase());

        HttpRequest request = requestBuilder(url)
                .header("Content-Type", "application/json")
                .method("PATCH", HttpRequest.BodyPublishers.ofString(GSON.toJson(body)))
                .build();

        CLIENT.sendAsync(request, HttpResponse.BodyHandlers.discarding());
    }

    /**
     * Unlike fetchZone, this has no throttle or circuit breaker; every call sends a request, and
     * any failure gives an empty list.
     */
    public java.util.concurrent.CompletableFuture<java.util.List<WorldObjectData>> fetchAllObjects() {
        if (!net.velneza.client.session.SessionManager.isValidated()) {
            return CompletableFuture.completedFuture(new java.util.ArrayList<>());
        }

        String url = baseUrl + "/api/world_objects";
        HttpRequest request = requestBuilder(url)
                .GET()
                .build();

        return CLIENT.sendAsync(request, HttpResponse.BodyHandlers.ofString())
                .thenApply(response -> {
                    if (response.statusCode() != 200) {
                        LOGGER.error("Failed to fetch all world objects: {}", response.statusCode());
                        return new java.util.ArrayList<WorldObjectData>();
                    }
                    JsonArray arr = JsonParser.parseString(response.body()).getAsJsonArray();
                    java.util.List<WorldObjectData> list = new java.util.ArrayList<>();
                    for (JsonElement el : arr) {
                        list.add(WorldObjectData.fromJson(el.getAsJsonObject()));
                    }
                    return list;
                })
                .exceptionally(e -> {
                    LOGGER.error("Error fetching all world objects: {}", e.getMessage());
                    return new java.util.ArrayList<>();
                });
    }

    /**
     * Completes with true for any 2xx status, and with false when there is no session, another
     * status or a transport error.
     */
    public java.util.concurrent.CompletableFuture<Boolean> deleteObject(String id) {
        if (!net.velneza.client.session.SessionManager.isValidated()) {
            return CompletableFuture.completedFuture(false);
        }

        String url = String.format("%s/api/world_objects/%s", baseUrl, id);
        HttpRequest request = requestBuilder(url)
                .DELETE()
                .build();
        return CLIENT.sendAsync(request, HttpResponse.BodyHandlers.discarding())
                .thenApply(response -> response.statusCode() >= 200 && response.statusCode() < 300)
                .exceptionally(error -> {
                    LOGGER.error("Unable to delete World Object {}: {}", id, error.getMessage());
                    return false;
                });
    }
}
