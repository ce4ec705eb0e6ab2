/*
 * Wraps a game backend's HTTP API: each public method builds a JSON body or query from the current
 * player's identity plus call-specific fields, sends it on HttpExecutor through SharedHttpClient,
 * and hands the parsed reply back on the class_310 instance via execute. Every request records
 * TRANSPORT_GENERATION when it starts, and resetTransport bumps that counter so replies still in
 * flight are dropped rather than delivered. SYNC_PENDING allows only one sync long-poll at a time.
 * Ring-crossing batches fall back to posting crossings one by one through the single-crossing
 * route for 60 seconds after the batch route answers 404 or 405.
 */
package net.velneza.pokekart;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.Consumer;

import net.velneza.client.session.SessionManager;
import net.velneza.config.VelneZaConfig;
import net.velneza.util.HttpExecutor;
import net.velneza.util.VelneZaDiagnostics;
import net.velneza.util.VelneZaHttpRequests;
import net.velneza.util.SharedHttpClient;
import net.minecraft.class_243;
import net.minecraft.class_310;

public final class PokeKartApiClient {
    /**
     * statusCode stays 0 when no response arrived. transportError is set by any exception, so a
     * 200 whose body fails to parse reports statusCode 200 with transportError true. success()
     * needs a 2xx status and a "success" field that reads as true.
     */
    public record ApiResult(int statusCode, JsonObject body, boolean transportError) {
        public boolean is2xx() { return statusCode >= 200 && statusCode < 300; }
        public boolean success() {
            return is2xx() && body != null && body.has("success") && body.get("success").getAsBoolean();
        }
    }
    /**
     * One queued ring crossing. eventId is sent as event_id in batch rows and as nonce on the
     * single-crossing route.
     */
    public record ProgressCrossing(String eventId, int lap, int ringIndex, class_243 position, String dimension, long capturedAtMs, boolean mounted, String mountSpecies) {}

    /**
     * True while a sync request is outstanding. It is cleared by that request's callback, by the
     * blank-uuid early return, or by resetTransport.
     */
    private static final AtomicBoolean SYNC_PENDING = new AtomicBoolean(false);
    /**
     * Requests capture this value at start, and callbacks run only if it is unchanged, so
     * incrementing it cancels delivery of every earlier request.
     */
    private static final AtomicLong TRANSPORT_GENERATION = new AtomicLong();
    /**
     * Wall-clock millis until which batch progress posts are skipped. It starts at 0, so the batch
     * route is tried first. It is volatile because it is written in a callback and read by
     * callers.
     */
    private static volatile long batchUnsupportedUntilMs;

    private PokeKartApiClient() {}

    private static String baseUrl() {
        String base = VelneZaConfig.getResolvedBackendUrl();
        // Drops one trailing slash so the joined path has no double slash. A base ending in "api/"
        // becomes "api" + "/api/pokekart".
        if (base.endsWith("/")) base = base.substring(0, base.length() - 1);
        return base + "/api/pokekart";
    }

    private static String playerUuid() {
        class_310 mc = class_310.method_1551();
        // Dashes are removed and the result lower-cased. The empty string means there is no
        // field_1724, and public methods test for blank to detect that.
        return mc.field_1724 != null
                ? mc.field_1724.method_5845().replace("-", "").toLowerCase()
                : "";
    }

    private static String playerName() {
        class_310 mc = class_310.method_1551();
        // Falls back to method_1548().method_1676() when field_1724 is null, so a name is sent
        // even without a player.
        return mc.field_1724 != null
                ? mc.field_1724.method_5477().getString()
                : mc.method_1548().method_1676();
    }

    private static HttpRequest.Builder requestBuilder(String path, Duration timeout) {
        // baseUrl() is read on every request, so a changed backend URL takes effect on the next
        // call.
        HttpRequest.Builder b = VelneZaHttpRequests.newBuilder()
                .uri(URI.create(baseUrl() + path))
                .timeout(timeout)
                .header("Content-Type", "application/json");
        String sessionKey = SessionManager.getSessionKey();
        // Each identity header is added only when non-blank, so a request without a session or
        // player goes out without that header.
        if (sessionKey != null && !sessionKey.isBlank()) b.header("X-Session-Key", sessionKey);
        String uuid = playerUuid();
        if (!uuid.isBlank()) b.header("X-Player-UUID", uuid);
        return b;
    }

    private static JsonObject identityBody() {
        // Every POST body starts from this object. player_uuid can be empty when there is no
        // player.
        JsonObject b = new JsonObject();
        b.addProperty("player_uuid", playerUuid());
        b.addProperty("player_name", playerName());
        return b;
    }

    private static void deliver(long generation, Consumer<JsonObject> cb, JsonObject response) {
        // The generation is checked twice: once before scheduling, and again when the task runs on
        // the class_310 thread. This catches a resetTransport that lands between scheduling and
        // execution. A null callback or a missing class_310 instance drops the response.
        if (cb != null && generation == TRANSPORT_GENERATION.get()) {
            class_310 mc = class_310.method_1551();
            if (mc != null) mc.execute(() -> {
                if (generation == TRANSPORT_GENERATION.get()) cb.accept(response);
            });
        }
    }

    private static void deliver(Consumer<JsonObject> cb, JsonObject response) {
        // Uses the current generation, for replies built without any request, such as the
        // blank-uuid early returns.
        deliver(TRANSPORT_GENERATION.get(), cb, response);
    }

    private static void get(String path, Duration timeout, Consumer<JsonObject> cb) {
        // Captured on the calling thread before going async. If it were read inside the task, a
        // reset made after the call would not cancel it.
        long generation = TRANSPORT_GENERATION.get();
        CompletableFuture.runAsync(() -> {
            JsonObject result = null;
            try {
                HttpRequest req = requestBuilder(path, timeout).GET().build();
                HttpResponse<String> resp = SharedHttpClient.INSTANCE.send(req, HttpResponse.BodyHandlers.ofString());
                // Non-2xx replies and any thrown exception both leave result null. GET callers
                // receive only the body or null and never the status.
                if (resp.statusCode() / 100 == 2) result = JsonParser.parseString(resp.body()).getAsJsonObject();
            } catch (Exception e) {
                VelneZaDiagnostics.debug("[PokeKart] GET {} failed: {}", path, e.getMessage());
            }
            deliver(generation, cb, result);
        }, HttpExecutor.INSTANCE);
    }

    private static void post(String path, JsonObject body, Consumer<JsonObject> cb) {
        postDetailed(path, body, result -> {
            // Reduces the ApiResult to its body. The callback receives null when the request
            // failed or the reply was not a JSON object.
            if (cb != null) cb.accept(result == null ? null : result.body());
        });
    }

    private static void postDetailed(String path, JsonObject body, Consumer<ApiResult> cb) {
        postDetailed(path, body, Duration.ofSeconds(10), cb);
    }

    private static void postDetailed(String path, JsonObject body, Duration timeout, Consumer<ApiResult> cb) {
        long generation = TRANSPORT_GENERATION.get();
        CompletableFuture.runAsync(() -> {
            JsonObject result = null;
            int status = 0;
            boolean transportError = false;
            try {
                HttpRequest req = requestBuilder(path, timeout)
                        .POST(HttpRequest.BodyPublishers.ofString(body.toString(), StandardCharsets.UTF_8))
                        .build();
                HttpResponse<String> resp = SharedHttpClient.INSTANCE.send(req, HttpResponse.BodyHandlers.ofString());
                status = resp.statusCode();
                // Only bodies whose trimmed text starts with "{" are parsed. A plain-text error
                // page or a JSON array yields a null body while keeping the real status.
                if (!resp.body().isBlank() && resp.body().trim().startsWith("{"))
                    result = JsonParser.parseString(resp.body()).getAsJsonObject();
            } catch (Exception e) {
                transportError = true;
                VelneZaDiagnostics.debug("[PokeKart] POST {} failed: {}", path, e.getMessage());
            }
            ApiResult out = new ApiResult(status, result, transportError);
            // Same two-step generation check as deliver(), but carrying the whole ApiResult so
            // callers can see status and transport failure.
            if (cb != null && generation == TRANSPORT_GENERATION.get()) {
                class_310 mc = class_310.method_1551();
                if (mc != null) mc.execute(() -> {
                    if (generation == TRANSPORT_GENERATION.get()) cb.accept(out);
                });
            }
        }, HttpExecutor.INSTANCE);
    }

    // ── Public API ────────────────────────────────────────────────────────────

    public static void fetchMenu(Consumer<JsonObject> cb) {
        String uuid = playerUuid();
        // With no player, null is still delivered asynchronously on the class_310 thread rather
        // than calling back inline.
        if (uuid.isBlank()) { deliver(cb, null); return; }
        get("/menu?player_uuid=" + uuid, Duration.ofSeconds(8), cb);
    }

    public static void sync(long knownVersion, Consumer<JsonObject> cb) {
        // A second sync while one is pending returns at once, and its callback is never called.
        if (!SYNC_PENDING.compareAndSet(false, true)) return;
        String uuid = playerUuid();
        if (uuid.isBlank()) {
            // Releases the flag taken above. Otherwise every later sync would return early
            // forever.
            SYNC_PENDING.set(false);
            return;
        }
        // Negative versions are sent as 0. The 20-second client timeout is longer than the 15000
        // ms timeout_ms in the query, so the client does not give up first.
        String path = "/sync?player_uuid=" + uuid + "&version=" + Math.max(0, knownVersion) + "&timeout_ms=15000";
        get(path, Duration.ofSeconds(20), body -> {
            // Cleared before the callback so the callback can start the next sync. If a reset
            // drops this callback, resetTransport has already cleared the flag.
            SYNC_PENDING.set(false);
            if (cb != null) cb.accept(body);
        });
    }

    public static void joinQueue(Consumer<JsonObject> cb) { joinQueue("QUICK", cb); }

    public static void joinQueue(String mode, Consumer<JsonObject> cb) {
        joinQueue(mode, List.of(), cb);
    }

    public static void joinQueue(String mode, Iterable<String> partySpecies, Consumer<JsonObject> cb) {
        JsonObject b = identityBody();
        // Any mode other than "COMPETITIVE" in any case, including null, is sent as QUICK.
        b.addProperty("mode", "COMPETITIVE".equalsIgnoreCase(mode) ? "COMPETITIVE" : "QUICK");
        JsonArray species = new JsonArray();
        if (partySpecies != null) {
            for (String value : partySpecies) {
                // Null and blank entries are skipped and the rest trimmed. For example, [" a ",
                // "", null] sends ["a"].
                if (value != null && !value.isBlank()) species.add(value.trim());
            }
        }
        b.add("party_species", species);
        post("/queue/join", b, cb);
    }

    public static void leaveQueue(Consumer<JsonObject> cb) {
        post("/queue/leave", identityBody(), cb);
    }

    public static void heartbeat(class_243 pos, Consumer<JsonObject> cb) {
        JsonObject b = identityBody();
        // Coordinates are omitted entirely when pos is null. The identity fields are still posted.
        if (pos != null) {
            b.addProperty("x", pos.field_1352);
            b.addProperty("y", pos.field_1351);
            b.addProperty("z", pos.field_1350);
        }
        post("/heartbeat", b, cb);
    }

    /**
     * pos must be non-null. mounted and mount_species are fixed, and no match id, dimension or
     * nonce is sent.
     */
    public static void passRing(int ringIdx, class_243 pos, Consumer<JsonObject> cb) {
        JsonObject b = identityBody();
        b.addProperty("ring_index", ringIdx);
        b.addProperty("x", pos.field_1352);
        b.addProperty("y", pos.field_1351);
        b.addProperty("z", pos.field_1350);
        b.addProperty("mounted", true);
        b.addProperty("mount_species", "revavroom");
        post("/progress", b, cb);
    }

    public static void passRingDetailed(String matchId, int ringIdx, class_243 pos, String dimension,
                                        String nonce, Consumer<ApiResult> cb) {
        // Defaults to mounted with species "revavroom" and a 10-second timeout.
        passRingDetailed(matchId, ringIdx, pos, dimension, nonce, true, "revavroom", Duration.ofSeconds(10), cb);
    }

    private static void passRingDetailed(String matchId, int ringIdx, class_243 pos, String dimension,
                                         String eventId, boolean mounted, String mountSpecies,
                                         Duration timeout, Consumer<ApiResult> cb) {
        JsonObject b = identityBody();
        // Null strings are sent as "". pos must be non-null because its fields are read directly.
        b.addProperty("match_id", matchId == null ? "" : matchId);
        b.addProperty("ring_index", ringIdx);
        b.addProperty("x", pos.field_1352);
        b.addProperty("y", pos.field_1351);
        b.addProperty("z", pos.field_1350);
        b.addProperty("dimension", dimension == null ? "" : dimension);
        // The crossing's event id travels in the "nonce" field on this route.
        b.addProperty("nonce", eventId == null ? "" : eventId);
        b.addProperty("mounted", mounted);
        b.addProperty("mount_species", mountSpecies == null ? "" : mountSpecies);
        postDetailed("/progress", b, timeout, cb);
    }

    public static void passRingBatchDetailed(String matchId, String batchId,
                                             List<ProgressCrossing> crossings,
                                             Consumer<ApiResult> cb) {
        List<ProgressCrossing> entries = crossings == null ? List.of()
                : List.copyOf(crossings.subList(0, Math.min(16, crossings.size())));
        if (entries.isEmpty()) {
            JsonObject empty = new JsonObject();
            empty.addProperty("success", true);
            empty.addProperty("batch_id", batchId == null ? "" : batchId);
            empty.addProperty("accepted_count", 0);
            // An empty batch never reaches the network. A synthetic success with accepted_count 0
            // is delivered on the class_310 thread, using deliver only to schedule the wrapped
            // callback.
            if (cb != null) deliver(ignored -> cb.accept(new ApiResult(200, empty, false)), empty);
            return;
        }
        if (System.currentTimeMillis() < batchUnsupportedUntilMs) {
            // While the fallback window is open, only the first crossing is posted, through the
            // single-crossing route. A batch of 5 reports at most 1 accepted.
            passLegacyBatch(matchId, batchId, entries.subList(0, 1), 0,
                    new ArrayList<>(), null, cb);
            return;
        }
        JsonObject b = identityBody();
        b.addProperty("match_id", matchId == null ? "" : matchId);
        b.addProperty("batch_id", batchId == null ? "" : batchId);
        JsonArray rows = new JsonArray();
        for (ProgressCrossing crossing : entries) rows.add(progressCrossingJson(crossing));
        b.add("crossings", rows);
        // Shorter 5-second timeout than the 10-second default.
        postDetailed("/progress/batch", b, Duration.ofSeconds(5), result -> {
            if (result != null && (result.statusCode() == 404 || result.statusCode() == 405)) {
                // Batch route unavailable: use the single-crossing route for the next minute,
                // starting with the first pending crossing.
                batchUnsupportedUntilMs = System.currentTimeMillis() + 60_000L;
                passLegacyBatch(matchId, batchId, entries.subList(0, 1), 0,
                        new ArrayList<>(), null, cb);
                return;
            }
            // Other outcomes, including transport errors and rejections, reach the caller
            // unchanged.
            if (cb != null) cb.accept(result);
        });
    }

    public static boolean prefersLegacyProgress() {
        // Lets callers know that batch calls currently post only one crossing each.
        return System.currentTimeMillis() < batchUnsupportedUntilMs;
    }

    private static JsonObject progressCrossingJson(ProgressCrossing crossing) {
        JsonObject row = new JsonObject();
        row.addProperty("event_id", crossing.eventId() == null ? "" : crossing.eventId());
        row.addProperty("lap", crossing.lap());
        row.addProperty("ring_index", crossing.ringIndex());
        class_243 pos = crossing.position();
        // A null position is written as 0.0 for each coordinate rather than failing.
        row.addProperty("x", pos == null ? 0.0 : pos.field_1352);
        row.addProperty("y", pos == null ? 0.0 : pos.field_1351);
        row.addProperty("z", pos == null ? 0.0 : pos.field_1350);
        row.addProperty("dimension", crossing.dimension() == null ? "" : crossing.dimension());
        row.addProperty("captured_at_ms", crossing.capturedAtMs());
        row.addProperty("mounted", crossing.mounted());
        row.addProperty("mount_species", crossing.mountSpecies() == null ? "" : crossing.mountSpecies());
        return row;
    }

    /**
     * Posts crossings one at a time: each success callback recurses with index + 1, so requests
     * run strictly in order and stop at the first failure. accepted is shared and mutated across
     * the chain. lastBody is the most recent successful reply.
     */
    private static void passLegacyBatch(String matchId, String batchId,
                                        List<ProgressCrossing> crossings, int index,
                                        List<String> accepted, JsonObject lastBody,
                                        Consumer<ApiResult> cb) {
        if (index >= crossings.size()) {
            // The last reply is deep-copied so the fields added below do not alter the object
            // handed to that reply's own callback.
            JsonObject response = lastBody == null ? new JsonObject() : lastBody.deepCopy();
            response.addProperty("success", true);
            response.addProperty("batch_id", batchId == null ? "" : batchId);
            response.addProperty("accepted_count", accepted.size());
            JsonArray ids = new JsonArray();
            accepted.forEach(ids::add);
            response.add("accepted_event_ids", ids);
            // Status is reported as 200 no matter which status the individual posts returned.
            response.addProperty("legacy_fallback", true);
            if (response.has("match") && response.get("match").isJsonObject()) {
                JsonObject match = response.getAsJsonObject("match");
                // Hoists lap, next ring and finish state from the nested "match" object to the top
                // level, matching the field names used for batch results.
                if (match.has("current_lap")) response.add("current_lap", match.get("current_lap"));
                if (match.has("next_ring_index")) response.add("next_ring_index", match.get("next_ring_index"));
                String status = match.has("player_status") ? match.get("player_status").getAsString() : "";
                // A missing player_status reads as "", so finished is false. Only FINISHED and DNF
                // count as finished.
                response.addProperty("finished", "FINISHED".equals(status) || "DNF".equals(status));
            }
            if (cb != null) cb.accept(new ApiResult(200, response, false));
            return;
        }
        ProgressCrossing crossing = crossings.get(index);
        passRingDetailed(matchId, crossing.ringIndex(), crossing.position(), crossing.dimension(),
                crossing.eventId(), crossing.mounted(), crossing.mountSpecies(), Duration.ofSeconds(5), result -> {
            if (result == null || !result.success()) {
                // The rejection reply keeps the server's body, when there is one, and marks the
                // batch as failed with the crossings accepted so far.
                JsonObject response = result == null || result.body() == null
                        ? new JsonObject() : result.body().deepCopy();
                response.addProperty("success", false);
                response.addProperty("batch_id", batchId == null ? "" : batchId);
                response.addProperty("accepted_count", accepted.size());
                JsonArray ids = new JsonArray();
                accepted.forEach(ids::add);
                response.add("accepted_event_ids", ids);
                JsonObject rejected = new JsonObject();
                // offset is the position of the failing crossing within the list being walked.
                rejected.addProperty("offset", index);
                // The server's own "code" is kept when present. Otherwise "legacy_rejected" is
                // used.
                String code = response.has("code") ? response.get("code").getAsString() : "legacy_rejected";
                rejected.addProperty("code", code);
                // Transport failures, 401, 403, 429 and 5xx count as retriable. For example, 503
                // gives true and 409 gives false.
                rejected.addProperty("retriable", result == null || result.transportError()
                        || result.statusCode() == 401 || result.statusCode() == 403
                        || result.statusCode() == 429 || result.statusCode() >= 500);
                response.add("rejected", rejected);
                int status = result == null ? 0 : result.statusCode();
                boolean transportError = result == null || result.transportError();
                if (cb != null) cb.accept(new ApiResult(status, response, transportError));
                return;
            }
            accepted.add(crossing.eventId());
            // Passes this reply forward so the final response reflects the latest server state.
            passLegacyBatch(matchId, batchId, crossings, index + 1, accepted, result.body(), cb);
        });
    }

    /**
     * pos must be non-null. dimension defaults to "".
     */
    private static void addRacePosition(JsonObject b, class_243 pos, float yaw, String dimension) {
        b.addProperty("x", pos.field_1352);
        b.addProperty("y", pos.field_1351);
        b.addProperty("z", pos.field_1350);
        b.addProperty("yaw", yaw);
        b.addProperty("dimension", dimension == null ? "" : dimension);
    }

    public static void raceState(class_243 pos, float yaw, String dimension, Consumer<JsonObject> cb) {
        raceState(pos, null, yaw, dimension, cb);
    }

    public static void raceState(class_243 mountPos, class_243 groundPos, float yaw, String dimension,
                                 Consumer<JsonObject> cb) {
        JsonObject b = identityBody();
        addRacePosition(b, mountPos, yaw, dimension);
        // Ground coordinates are sent only when a separate groundPos is given. The two-argument
        // overload never sends them.
        if (groundPos != null) {
            b.addProperty("ground_x", groundPos.field_1352);
            b.addProperty("ground_y", groundPos.field_1351);
            b.addProperty("ground_z", groundPos.field_1350);
        }
        post("/race-state", b, cb);
    }

    public static void pickupItemBox(int boxIndex, String nonce, class_243 pos, class_243 contact,
                                     float yaw, String dimension, Consumer<JsonObject> cb) {
        JsonObject b = identityBody();
        b.addProperty("box_index", boxIndex);
        // Gson stores a null nonce as JSON null rather than omitting it.
        b.addProperty("nonce", nonce);
        addRacePosition(b, pos, yaw, dimension);
        // Contact coordinates are optional and sent only when contact is non-null.
        if (contact != null) {
            b.addProperty("contact_x", contact.field_1352);
            b.addProperty("contact_y", contact.field_1351);
            b.addProperty("contact_z", contact.field_1350);
        }
        post("/item-box/pickup", b, cb);
    }

    public static void hitBoostPad(int padIndex, String nonce, class_243 pos, float yaw,
                                   String dimension, Consumer<JsonObject> cb) {
        JsonObject b = identityBody();
        b.addProperty("pad_index", padIndex);
        b.addProperty("nonce", nonce);
        addRacePosition(b, pos, yaw, dimension);
        post("/boost-pad/hit", b, cb);
    }

    public static void useItem(String nonce, class_243 pos, class_243 deployedAt, float yaw,
                               String dimension, boolean launchBackward,
                               Consumer<JsonObject> cb) {
        JsonObject b = identityBody();
        b.addProperty("nonce", nonce);
        b.addProperty("launch_backward", launchBackward);
        addRacePosition(b, pos, yaw, dimension);
        // deploy_* fields are sent only when deployedAt is non-null.
        if (deployedAt != null) {
            b.addProperty("deploy_x", deployedAt.field_1352);
            b.addProperty("deploy_y", deployedAt.field_1351);
            b.addProperty("deploy_z", deployedAt.field_1350);
        }
        post("/item/use", b, cb);
    }

    public static void updateProjectile(String id, String action, class_243 pos, class_243 direction,
                                        String targetUuid, String dimension,
                                        Consumer<JsonObject> cb) {
        JsonObject b = identityBody();
        b.addProperty("projectile_id", id);
        b.addProperty("action", action);
        // target_uuid is omitted when null or blank.
        if (targetUuid != null && !targetUuid.isBlank()) b.addProperty("target_uuid", targetUuid);
        // Yaw is always 0 for projectile updates.
        addRacePosition(b, pos, 0f, dimension);
        // Only field_1352 and field_1350 of direction are sent, as dx and dz.
        if (direction != null) { b.addProperty("dx", direction.field_1352); b.addProperty("dz", direction.field_1350); }
        post("/item/projectile/update", b, cb);
    }

    public static void reportProjectileHazardHit(String id, String hazardId, class_243 projectilePos,
                                                 class_243 direction, String dimension,
                                                 Consumer<JsonObject> cb) {
        JsonObject b = identityBody();
        b.addProperty("projectile_id", id);
        b.addProperty("hazard_id", hazardId);
        // Shares the projectile update endpoint, with the action fixed to BREAK_HAZARD.
        b.addProperty("action", "BREAK_HAZARD");
        addRacePosition(b, projectilePos, 0f, dimension);
        if (direction != null) { b.addProperty("dx", direction.field_1352); b.addProperty("dz", direction.field_1350); }
        post("/item/projectile/update", b, cb);
    }

    public static void reportHazardHit(String hazardId, class_243 pos, String dimension,
                                       Consumer<JsonObject> cb) {
        JsonObject b = identityBody();
        b.addProperty("hazard_id", hazardId);
        // Yaw is fixed at 0.
        addRacePosition(b, pos, 0f, dimension);
        post("/item/hazard-hit", b, cb);
    }

    public static void reportStarHit(String targetUuid, class_243 pos, String dimension,
                                     Consumer<JsonObject> cb) {
        JsonObject b = identityBody();
        b.addProperty("target_uuid", targetUuid);
        // Yaw is fixed at 0, and targetUuid is sent as given, null included.
        addRacePosition(b, pos, 0f, dimension);
        post("/item/star-hit", b, cb);
    }

    public static void reportRocketHit(String targetUuid, class_243 pos, String dimension,
                                       Consumer<JsonObject> cb) {
        JsonObject b = identityBody();
        b.addProperty("target_uuid", targetUuid);
        // Same shape as reportStarHit, posted to the rocket endpoint.
        addRacePosition(b, pos, 0f, dimension);
        post("/item/rocket-hit", b, cb);
    }

    public static void leaveMatch(Consumer<JsonObject> cb) { post("/match/leave", identityBody(), cb); }

    public static void acknowledgeResult(String matchId, Consumer<JsonObject> cb) {
        JsonObject b = identityBody();
        // Gson writes a null matchId as JSON null.
        b.addProperty("match_id", matchId);
        post("/match/ack-result", b, cb);
    }

    public static void fetchPendingReward(Consumer<JsonObject> cb) {
        String uuid = playerUuid();
        // Same blank-player guard as fetchMenu. null is delivered asynchronously.
        if (uuid.isBlank()) {
            deliver(cb, null);
            return;
        }
        get("/reward/pending?player_uuid=" + uuid, Duration.ofSeconds(8), cb);
    }

    public static void claimPendingReward(Consumer<JsonObject> cb) {
        post("/reward/claim", identityBody(), cb);
    }

    // ── Admin ─────────────────────────────────────────────────────────────────

    public static void adminForceStart(Consumer<JsonObject> cb) {
        adminForceStart("QUICK", cb);
    }

    public static void adminForceStart(String mode, Consumer<JsonObject> cb) {
        JsonObject b = identityBody();
        // Same mode normalisation as joinQueue, posted to the force-form endpoint.
        b.addProperty("mode", "COMPETITIVE".equalsIgnoreCase(mode) ? "COMPETITIVE" : "QUICK");
        post("/admin/force-form", b, cb);
    }

    public static void adminSetNumberPartyMax(int value, Consumer<JsonObject> cb) {
        JsonObject b = identityBody();
        // The value is sent unchecked. Any range rules are left to the server.
        b.addProperty("value", value);
        post("/admin/number-party-max", b, cb);
    }

    public static void adminSetRocketItems(boolean enabled, Consumer<JsonObject> cb) {
        JsonObject b = identityBody();
        b.addProperty("enabled", enabled);
        post("/admin/rocket-items", b, cb);
    }

    public static void adminQueueOverride(String queue, boolean forceClosed, Consumer<JsonObject> cb) {
        // true maps to the "close" action and false to "schedule".
        adminQueueOverride(queue, forceClosed ? "close" : "schedule", cb);
    }

    public static void adminQueueOverride(String queue, String action, Consumer<JsonObject> cb) {
        JsonObject b = identityBody();
        b.addProperty("queue", queue);
        // A null action becomes "schedule". Any other string is passed through unchanged.
        b.addProperty("action", action == null ? "schedule" : action);
        post("/admin/queue-override", b, cb);
    }

    public static void fetchAdminConfig(Consumer<JsonObject> cb) {
        get("/admin/config", Duration.ofSeconds(8), cb);
    }

    public static void adminCancelMatch(Consumer<JsonObject> cb) {
        // The empty id means session_id is omitted from the body.
        adminCancelMatch("", cb);
    }

    public static void adminCancelMatch(String sessionId, Consumer<JsonObject> cb) {
        JsonObject b = identityBody();
        // session_id is trimmed and sent only when non-blank.
        if (sessionId != null && !sessionId.isBlank()) b.addProperty("session_id", sessionId.trim());
        post("/admin/cancel-match", b, cb);
    }

    public static void adminGiveItem(String target, String item, boolean force,
                                     Consumer<JsonObject> cb) {
        JsonObject b = identityBody();
        b.addProperty("target", target == null ? "" : target.trim());
        // Locale.ROOT keeps lower-casing independent of the default locale, for example a Turkish
        // default locale would otherwise change "I".
        b.addProperty("item", item == null ? "" : item.trim().toLowerCase(Locale.ROOT));
        b.addProperty("force", force);
        post("/admin/give-item", b, cb);
    }

    public static void adminKickPlayer(String target, String reason, Consumer<JsonObject> cb) {
        adminModeratePlayer("kick-player", target, reason, cb);
    }

    public static void adminBanPlayer(String target, String reason, Consumer<JsonObject> cb) {
        adminModeratePlayer("ban-player", target, reason, cb);
    }

    public static void adminUnbanPlayer(String target, Consumer<JsonObject> cb) {
        adminModeratePlayer("unban-player", target, "", cb);
    }

    private static void adminModeratePlayer(String endpoint, String target, String reason,
                                            Consumer<JsonObject> cb) {
        JsonObject b = identityBody();
        b.addProperty("target", target == null ? "" : target.trim());
        // reason is trimmed and omitted when blank, so unban never sends one.
        if (reason != null && !reason.isBlank()) b.addProperty("reason", reason.trim());
        post("/admin/" + endpoint, b, cb);
    }

    public static void fetchAdminBans(Consumer<JsonObject> cb) {
        get("/admin/bans", Duration.ofSeconds(8), cb);
    }

    // ── Stats & History ───────────────────────────────────────────────────────

    public static void fetchStats(Consumer<JsonObject> cb) {
        // The uuid goes into both the path and the query. There is no blank-player check here.
        String uuid = playerUuid();
        get("/stats/" + uuid + "?player_uuid=" + uuid, Duration.ofSeconds(8), cb);
    }

    public static void fetchHistory(int limit, Consumer<JsonObject> cb) {
        String uuid = playerUuid();
        get("/history/" + uuid + "?player_uuid=" + uuid + "&limit=" + Math.max(1, limit), Duration.ofSeconds(8), cb);
    }

    public static void fetchLeaderboard(String mapKey, Consumer<JsonObject> cb) {
        fetchLeaderboard(mapKey, "general", cb);
    }

    public static void fetchLeaderboard(String mapKey, String queueName, Consumer<JsonObject> cb) {
        // The map filter is added only when non-blank and is form-encoded, so spaces become "+".
        String mapParam = mapKey != null && !mapKey.isBlank()
                ? "&map=" + URLEncoder.encode(mapKey, StandardCharsets.UTF_8) : "";
        // A null queue falls back to "general". The row limit is fixed at 50.
        String encodedQueue = queueName == null ? "general" : URLEncoder.encode(queueName, StandardCharsets.UTF_8);
        get("/leaderboard?limit=50&mode=" + encodedQueue + mapParam, Duration.ofSeconds(8), cb);
    }
    public static void fetchActiveEvent(Consumer<JsonObject> cb) {
        get("/events/active", Duration.ofSeconds(8), cb);
    }

    public static void fetchEventLeaderboard(String eventId, Consumer<JsonObject> cb) {
        // A null eventId is encoded as "", giving an empty path segment. URLEncoder form-encodes,
        // so spaces become "+".
        String encoded = URLEncoder.encode(eventId == null ? "" : eventId, StandardCharsets.UTF_8);
        get("/events/" + encoded + "/leaderboard", Duration.ofSeconds(8), cb);
    }

    public static void resetTransport() {
        // Requests already started still run to completion. Only their callbacks are dropped.
        TRANSPORT_GENERATION.incrementAndGet();
        // Cleared here because the dropped sync callback will never clear it.
        SYNC_PENDING.set(false);
    }
}
