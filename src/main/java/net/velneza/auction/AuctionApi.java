/*
 * Wraps the auction backend's HTTP endpoints. Each public method builds a path and JSON body, and
 * send adds an idempotency key for writes, builds the request with player and session headers and
 * passes it to execute. execute runs the blocking call on HttpExecutor, turns any reply or failure
 * into a JsonObject carrying success and http_status, and delivers it on the client thread. Before
 * the caller's callback runs, send releases or keeps the key, invalidates house suggestions on
 * successful writes and applies returned snapshots to AuctionManager. Methods needing
 * expected_revision get it through withHouseRevision, from the cache or a prior fetch.
 */
package net.velneza.auction;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;

import net.velneza.client.session.SessionManager;
import net.velneza.config.VelneZaConfig;
import net.velneza.util.HttpExecutor;
import net.velneza.util.VelneZaHttpRequests;
import net.velneza.util.SharedHttpClient;
import net.minecraft.class_310;

public final class AuctionApi {
    /**
     * Maps an operation string (method, path and body without the key) to its idempotency key. An
     * entry stays until a response with a releasing status arrives, so a retried identical request
     * sends the same key, while a changed body gets a new one.
     */
    private static final ConcurrentHashMap<String, String> PENDING_IDEMPOTENCY = new ConcurrentHashMap<>();

    private AuctionApi() {}

    /**
     * Strips one trailing slash so root() plus a path starting with "/" has no doubled slash. Two
     * trailing slashes would still leave one.
     */
    private static String root() {
        String value = VelneZaConfig.getResolvedBackendUrl();
        return value.endsWith("/") ? value.substring(0, value.length() - 1) : value;
    }

    /** Prefer the authenticated session UUID over the local player's UUID. */
    private static String actorUuid() {
        String authenticated = SessionManager.getAuthenticatedPlayerUuid();
        if (authenticated != null && !authenticated.isBlank()) return authenticated;
        // Fallback is the local player's UUID with dashes removed and lower-cased, so a
        // 36-character UUID string becomes 32 characters. With no local player, the header carries
        // an empty string.
        class_310 client = class_310.method_1551();
        return client.field_1724 == null ? "" : client.field_1724.method_5845().replace("-", "").toLowerCase();
    }

    private static HttpRequest.Builder request(String path) {
        // Every request gets a 15-second timeout, JSON Accept and Content-Type headers and
        // X-Player-UUID. X-Session-Key is added only when a non-blank key exists.
        HttpRequest.Builder builder = VelneZaHttpRequests.newBuilder()
                .uri(URI.create(root() + path))
                .timeout(Duration.ofSeconds(15))
                .header("Accept", "application/json")
                .header("Content-Type", "application/json")
                .header("X-Player-UUID", actorUuid());
        String key = SessionManager.getSessionKey();
        if (key != null && !key.isBlank()) builder.header("X-Session-Key", key);
        return builder;
    }

    private static void execute(HttpRequest request, Consumer<JsonObject> callback) {
        CompletableFuture.runAsync(() -> {
            // The callback always receives an object, never an exception.
            JsonObject result = new JsonObject();
            try {
                HttpResponse<String> response = SharedHttpClient.INSTANCE.send(request,
                        HttpResponse.BodyHandlers.ofString());
                // Only bodies starting with "{" are parsed, so empty, array or plain-text replies
                // leave an empty object that gets only the status fields below.
                if (response.body() != null && response.body().trim().startsWith("{")) {
                    result = JsonParser.parseString(response.body()).getAsJsonObject();
                }
                result.addProperty("http_status", response.statusCode());
                // A server-sent success field is kept. Otherwise success means a 2xx status: 204
                // gives true, while 302 or 404 give false.
                if (!result.has("success")) {
                    result.addProperty("success", response.statusCode() / 100 == 2);
                }
            } catch (Exception error) {
                // Any failure, including a parse error after a reply, is reported as success false
                // with http_status 0 and the exception message, or "network_error" when it has
                // none.
                result.addProperty("success", false);
                result.addProperty("http_status", 0);
                result.addProperty("error", error.getMessage() == null
                        ? "network_error" : error.getMessage());
            }
            JsonObject completed = result;
            class_310 client = class_310.method_1551();
            // The callback is posted to the client thread and is skipped entirely when method_1551
            // returns null.
            if (client != null) client.execute(() -> callback.accept(completed));
        }, HttpExecutor.INSTANCE);
    }

    private static void send(String method, String path, JsonObject body, Consumer<JsonObject> callback) {
        // A null body becomes a fresh object; otherwise the caller's own object is changed in
        // place and gains the idempotency_key. Any earlier key is removed first so it cannot alter
        // the operation string and split identical operations.
        JsonObject payload = body == null ? new JsonObject() : body;
        payload.remove("idempotency_key");
        // Example: a POST to /api/auctions/me/bid with amount 5 and revision 3 yields
        // "POST:/api/auctions/me/bid:" plus that JSON. Two clicks before the first reply therefore
        // share one key.
        String operation = method + ":" + path + ":" + payload.toString();
        // GET requests get no key and no map entry, though their responses pass through the same
        // release check.
        if (!"GET".equals(method)) {
            payload.addProperty("idempotency_key",
                    PENDING_IDEMPOTENCY.computeIfAbsent(operation,
                            ignored -> "auction-action-" + UUID.randomUUID()));
        }
        String serialized = payload.toString();
        HttpRequest.Builder builder = request(path);
        // GET sends no body; POST, PATCH and DELETE all carry the serialized payload including the
        // key.
        switch (method) {
            case "GET" -> builder.GET();
            case "POST" -> builder.POST(HttpRequest.BodyPublishers.ofString(serialized, StandardCharsets.UTF_8));
            case "PATCH" -> builder.method("PATCH",
                    HttpRequest.BodyPublishers.ofString(serialized, StandardCharsets.UTF_8));
            case "DELETE" -> builder.method("DELETE",
                    HttpRequest.BodyPublishers.ofString(serialized, StandardCharsets.UTF_8));
            default -> throw new IllegalArgumentException("Unsupported auction HTTP method: " + method);
        }
        execute(builder.build(), response -> {
            int status = 0;
            // A missing or unreadable http_status counts as 0, the same as a network failure, so
            // the key is kept.
            try { status = response.has("http_status") ? response.get("http_status").getAsInt() : 0; }
            catch (Exception ignored) {}
            // Statuses below 500 and 501 release the idempotency key; network
            // failures and other server errors keep it so a retry reuses it.
            if ((status >= 200 && status < 500) || status == 501) {
                PENDING_IDEMPOTENCY.remove(operation);
            }
            // Only successful writes invalidate the house suggestions held by AuctionCommands.
            if (!"GET".equals(method) && AuctionManager.success(response)) {
                AuctionCommands.invalidateHouseSuggestions();
            }
            // Apply any snapshot or house object returned in the response to the local cache.
            try {
                // Both keys are applied, in this order, before the callback runs, so the callback
                // already sees the updated AuctionManager state. A malformed value is ignored.
                if (response.has("snapshot") && response.get("snapshot").isJsonObject()) {
                    AuctionManager.applySnapshot(response.getAsJsonObject("snapshot"));
                }
                if (response.has("house") && response.get("house").isJsonObject()) {
                    AuctionManager.applySnapshot(response.getAsJsonObject("house"));
                }
            } catch (Exception ignored) {}
            callback.accept(response);
        });
    }

    /**
     * Runs the action with the cached house revision, fetching the house first
     * when it is not cached. If no revision can be loaded, the callback
     * receives the fetch response instead.
     */
    private static void withHouseRevision(String houseId,
                                          java.util.function.Consumer<Long> action,
                                          Consumer<JsonObject> callback) {
        // With a cached house, action runs at once on the caller's thread with the stored
        // revision. Otherwise it runs later on the client thread, after the GET returns.
        AuctionState cached = AuctionManager.get(houseId);
        if (cached != null) {
            action.accept(cached.revision());
            return;
        }
        house(houseId, response -> {
            JsonObject snapshot = null;
            try { snapshot = response.has("snapshot") ? response.getAsJsonObject("snapshot") : null; }
            catch (Exception ignored) {}
            // When there is no snapshot object, or applying it still leaves no cached entry for
            // houseId, the caller's callback gets the fetch response and action never runs.
            if (snapshot == null) {
                callback.accept(response);
                return;
            }
            AuctionManager.applySnapshot(snapshot);
            AuctionState loaded = AuctionManager.get(houseId);
            if (loaded == null) {
                callback.accept(response);
                return;
            }
            action.accept(loaded.revision());
        });
    }

    public static void publicHouses(Consumer<JsonObject> callback) {
        // Read-only endpoints pass a null body to send, so they carry no idempotency key.
        send("GET", "/api/auctions/public", null, callback);
    }

    public static void house(String houseId, Consumer<JsonObject> callback) {
        // houseId goes into the path through enc, so reserved characters cannot add path segments.
        send("GET", "/api/auctions/houses/" + enc(houseId), null, callback);
    }

    public static void managedHouses(Consumer<JsonObject> callback) {
        send("GET", "/api/auctions/manage/houses", null, callback);
    }

    public static void managedHouse(String houseId, Consumer<JsonObject> callback) {
        send("GET", "/api/auctions/houses/" + enc(houseId) + "/manage", null, callback);
    }

    public static void joined(Consumer<JsonObject> callback) {
        send("GET", "/api/auctions/me/joined", null, callback);
    }

    public static void join(String sessionId, Consumer<JsonObject> callback) {
        // Empty body, so repeated joins of the same session while one is pending share one key.
        send("POST", "/api/auctions/sessions/" + enc(sessionId) + "/join", new JsonObject(), callback);
    }

    public static void leave(Consumer<JsonObject> callback) {
        send("POST", "/api/auctions/me/leave", new JsonObject(), callback);
    }

    /**
     * The caller supplies expected_revision here; no withHouseRevision lookup is made.
     */
    public static void bid(long amountPokedollar, long expectedRevision, Consumer<JsonObject> callback) {
        JsonObject body = new JsonObject();
        body.addProperty("amount_pokedollar", amountPokedollar);
        body.addProperty("expected_revision", expectedRevision);
        send("POST", "/api/auctions/me/bid", body, callback);
    }

    public static void createOfficial(String houseId, String owner, Consumer<JsonObject> callback) {
        JsonObject body = new JsonObject();
        body.addProperty("house_id", houseId);
        body.addProperty("owner", owner);
        send("POST", "/api/auctions/admin/houses", body, callback);
    }

    public static void transferOfficial(String houseId, String owner, Consumer<JsonObject> callback) {
        // The body holds only the new owner and the revision; the house id travels in the path.
        withHouseRevision(houseId, revision -> {
            JsonObject body = new JsonObject();
            body.addProperty("owner", owner);
            body.addProperty("expected_revision", revision);
            send("POST", "/api/auctions/admin/houses/" + enc(houseId) + "/transfer", body, callback);
        }, callback);
    }

    public static void deleteOfficial(String houseId, Consumer<JsonObject> callback) {
        withHouseRevision(houseId, revision -> {
            JsonObject body = new JsonObject();
            // confirm repeats the same house id that is encoded into the path.
            body.addProperty("confirm", houseId);
            body.addProperty("expected_revision", revision);
            send("DELETE", "/api/auctions/admin/houses/" + enc(houseId), body, callback);
        }, callback);
    }

    public static void transferOwned(String houseId, String owner, Consumer<JsonObject> callback) {
        withHouseRevision(houseId, revision -> {
            JsonObject body = new JsonObject();
            body.addProperty("owner", owner);
            body.addProperty("expected_revision", revision);
            // Same body as transferOfficial, sent to the non-admin houses path.
            send("POST", "/api/auctions/houses/" + enc(houseId) + "/transfer", body, callback);
        }, callback);
    }

    public static void deleteOwned(String houseId, Consumer<JsonObject> callback) {
        withHouseRevision(houseId, revision -> {
            JsonObject body = new JsonObject();
            body.addProperty("confirm", houseId);
            body.addProperty("expected_revision", revision);
            // Same confirm-plus-revision body as deleteOfficial, on the non-admin path.
            send("DELETE", "/api/auctions/houses/" + enc(houseId), body, callback);
        }, callback);
    }

    public static void createCommunity(String houseId, String communityId,
                                       String nameFr, String nameEn,
                                       Consumer<JsonObject> callback) {
        // Defaults slot to "PRIMARY".
        createCommunity(houseId, communityId, "PRIMARY", nameFr, nameEn, callback);
    }

    public static void createCommunity(String houseId, String communityId,
                                       String slot, String nameFr, String nameEn,
                                       Consumer<JsonObject> callback) {
        // Unlike most house writes, no revision is looked up; the body carries only the ids, slot
        // and both display names.
        JsonObject body = new JsonObject();
        body.addProperty("house_id", houseId);
        body.addProperty("community_id", communityId);
        body.addProperty("slot", slot);
        body.addProperty("display_name_fr", nameFr);
        body.addProperty("display_name_en", nameEn);
        send("POST", "/api/auctions/community/houses", body, callback);
    }

    public static void setManager(String houseId, String player, boolean enabled,
                                  Consumer<JsonObject> callback) {
        withHouseRevision(houseId, revision -> {
            JsonObject body = new JsonObject();
            body.addProperty("player", player);
            body.addProperty("expected_revision", revision);
            String path = "/api/auctions/houses/" + enc(houseId) + "/managers";
            // enabled adds the player with POST; disabled sends DELETE with the player also
            // encoded into the path.
            if (enabled) send("POST", path, body, callback);
            else send("DELETE", path + "/" + enc(player), body, callback);
        }, callback);
    }

    public static void entity(String houseId, String kind, String action,
                              JsonObject position, Consumer<JsonObject> callback) {
        withHouseRevision(houseId, revision -> {
            // The position object itself becomes the body and gains expected_revision and the
            // idempotency key. A position from currentPosition with no player or world is empty,
            // leaving only those fields.
            JsonObject body = position == null ? new JsonObject() : position;
            body.addProperty("expected_revision", revision);
            String base = "/api/auctions/houses/" + enc(houseId) + "/entities/" + enc(kind);
            // action is lower-cased, so "Spawn" and "SPAWN" match. spawn posts, move patches the
            // position sub-path, and delete targets the entity path itself.
            switch (action.toLowerCase()) {
                case "spawn" -> send("POST", base + "/spawn", body, callback);
                case "move" -> send("PATCH", base + "/position", body, callback);
                case "delete" -> send("DELETE", base, body, callback);
                default -> throw new IllegalArgumentException("Unknown auction entity action: " + action);
            }
        }, callback);
    }

    public static void createSession(String houseId, JsonObject body,
                                     Consumer<JsonObject> callback) {
        withHouseRevision(houseId, revision -> {
            // The caller's body object receives expected_revision in place.
            body.addProperty("expected_revision", revision);
            send("POST", "/api/auctions/houses/" + enc(houseId) + "/sessions", body, callback);
        }, callback);
    }

    public static void updateSession(String sessionId, JsonObject body,
                                     Consumer<JsonObject> callback) {
        // The caller's body is sent as given, with whatever revision the caller put in it;
        // updateLot does the same.
        send("PATCH", "/api/auctions/sessions/" + enc(sessionId), body, callback);
    }

    public static void deleteSession(String sessionId, long expectedRevision,
                                     Consumer<JsonObject> callback) {
        JsonObject body = new JsonObject();
        body.addProperty("expected_revision", expectedRevision);
        send("DELETE", "/api/auctions/sessions/" + enc(sessionId), body, callback);
    }

    public static void addLot(String sessionId, JsonObject body,
                              Consumer<JsonObject> callback) {
        send("POST", "/api/auctions/sessions/" + enc(sessionId) + "/lots", body, callback);
    }

    public static void updateLot(String lotId, JsonObject body,
                                 Consumer<JsonObject> callback) {
        send("PATCH", "/api/auctions/lots/" + enc(lotId), body, callback);
    }

    public static void deleteLot(String lotId, long expectedRevision,
                                 Consumer<JsonObject> callback) {
        JsonObject body = new JsonObject();
        body.addProperty("expected_revision", expectedRevision);
        send("DELETE", "/api/auctions/lots/" + enc(lotId), body, callback);
    }

    public static void addAsset(String lotId, JsonObject body,
                                Consumer<JsonObject> callback) {
        send("POST", "/api/auctions/lots/" + enc(lotId) + "/assets", body, callback);
    }

    public static void deleteAsset(String assetId, long expectedRevision,
                                   Consumer<JsonObject> callback) {
        JsonObject body = new JsonObject();
        body.addProperty("expected_revision", expectedRevision);
        send("DELETE", "/api/auctions/assets/" + enc(assetId), body, callback);
    }

    public static void control(String houseId, String action, long expectedRevision,
                               Integer rank, boolean confirm, Consumer<JsonObject> callback) {
        JsonObject body = new JsonObject();
        body.addProperty("expected_revision", expectedRevision);
        // rank is added only when non-null and confirm only when true, so omitted values are
        // absent from the body rather than sent as null or false.
        if (rank != null) body.addProperty("rank", rank);
        if (confirm) body.addProperty("confirm", true);
        send("POST", "/api/auctions/houses/" + enc(houseId) + "/control/" + enc(action), body, callback);
    }

    public static JsonObject currentPosition() {
        JsonObject body = new JsonObject();
        class_310 client = class_310.method_1551();
        // Returns an empty object when the player or world is missing. Otherwise it fills
        // dimension, x, y, z, yaw, pitch and the session's instance type and number.
        if (client.field_1724 == null || client.field_1687 == null) return body;
        body.addProperty("dimension", client.field_1687.method_27983().method_29177().toString());
        body.addProperty("x", client.field_1724.method_23317());
        body.addProperty("y", client.field_1724.method_23318());
        body.addProperty("z", client.field_1724.method_23321());
        body.addProperty("yaw", client.field_1724.method_36454());
        body.addProperty("pitch", client.field_1724.method_36455());
        body.addProperty("instance_type", SessionManager.getCurrentInstanceType());
        body.addProperty("instance_number", SessionManager.getCurrentInstanceNumber());
        return body;
    }

    private static String enc(String value) {
        // Uses form encoding: null becomes an empty segment, spaces become "+" and a slash becomes
        // "%2F". Example: "a b/c" turns into "a+b%2Fc".
        return URLEncoder.encode(value == null ? "" : value, StandardCharsets.UTF_8);
    }
}
