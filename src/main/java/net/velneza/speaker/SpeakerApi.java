/*
 * Wraps a speaker service's HTTP endpoints as static calls. Each call builds a URL path and, for
 * writes, a JSON body, then passes both and the caller's callback unchanged to RankApi's get,
 * post, put or delete. Every string value placed into a URL goes through path(), so it stays a
 * single encoded segment. Integer slots and the fixed scope flags are appended directly. Bodies
 * are built inline or by the shared builders playBody, accessBody and communityBody. The class
 * keeps no state, so calls need no particular order.
 */
package net.velneza.speaker;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.UUID;
import java.util.function.Consumer;

import net.velneza.ranks.RankApi;

public final class SpeakerApi {
    /**
     * The private constructor keeps the class from being instantiated, leaving only the static
     * entry points.
     */
    private SpeakerApi() {}

    // Percent-encodes a path/query segment, using %20 instead of '+' for spaces.
    private static String path(String value) {
        // URLEncoder form-encodes, turning a space into '+' and a literal '+' into %2B, so the
        // replace touches only spaces: "Main Hall+1" becomes "Main%20Hall%2B1". A null value
        // becomes an empty segment, so state(null, cb) requests "/api/speakers/" with nothing
        // after the slash.
        return URLEncoder.encode(value == null ? "" : value, StandardCharsets.UTF_8).replace("+", "%20");
    }

    public static void library(Consumer<JsonObject> callback) {
        RankApi.get("/api/speakers/library", callback);
    }

    public static void active(String dimension, Consumer<JsonObject> callback) {
        // A null dimension is encoded as empty, giving "?dimension=" with no value rather than
        // dropping the parameter.
        RankApi.get("/api/speakers/active?dimension=" + path(dimension), callback);
    }

    public static void liveOutputs(Consumer<JsonObject> callback) {
        RankApi.get("/api/speakers/live-outputs", callback);
    }

    public static void startLive(String speakerId, String projectName, String clientNonce,
            Consumer<JsonObject> callback) {
        JsonObject body = new JsonObject();
        // A null project name falls back to "CL Studio Live" and a null nonce to an empty string,
        // so both keys appear in every start body.
        body.addProperty("project_name", projectName == null ? "CL Studio Live" : projectName);
        body.addProperty("client_nonce", clientNonce == null ? "" : clientNonce);
        RankApi.post("/api/speakers/" + path(speakerId) + "/live/start", body, callback);
    }

    public static void stopLive(String speakerId, String liveSessionId, String reason, Consumer<JsonObject> callback) {
        JsonObject body = new JsonObject();
        body.addProperty("live_session_id", liveSessionId == null ? "" : liveSessionId);
        // A null session id is sent as an empty string and a null reason as "CLIENT_STOP", so both
        // keys are always present.
        body.addProperty("reason", reason == null ? "CLIENT_STOP" : reason);
        RankApi.post("/api/speakers/" + path(speakerId) + "/live/stop", body, callback);
    }

    public static void state(String speakerId, Consumer<JsonObject> callback) {
        RankApi.get("/api/speakers/" + path(speakerId), callback);
    }

    public static void mine(boolean all, Consumer<JsonObject> callback) {
        // With all set, the query "?scope=ALL" is added; otherwise no scope parameter is sent.
        // worldList and groupList use the same pattern.
        RankApi.get("/api/speakers/mine" + (all ? "?scope=ALL" : ""), callback);
    }

    public static void accessList(String scope, String speakerId, Consumer<JsonObject> callback) {
        // A null scope becomes "ALL", and a null or blank speakerId adds no speaker filter:
        // accessList(null, " ", cb) requests "/api/speakers/access?scope=ALL".
        String query = "?scope=" + path(scope == null ? "ALL" : scope);
        if (speakerId != null && !speakerId.isBlank()) {
            query += "&speaker_id=" + path(speakerId);
        }
        RankApi.get("/api/speakers/access" + query, callback);
    }

    public static void grantAccess(String target, String scope, String speakerId, Consumer<JsonObject> callback) {
        // Grant and revoke share accessBody, so both send the same fields. They differ only in the
        // HTTP method, POST here and DELETE in revokeAccess.
        JsonObject body = accessBody(target, scope, speakerId);
        RankApi.post("/api/speakers/access", body, callback);
    }

    public static void revokeAccess(String target, String scope, String speakerId, Consumer<JsonObject> callback) {
        JsonObject body = accessBody(target, scope, speakerId);
        RankApi.delete("/api/speakers/access", body, callback);
    }

    public static void reset(String speakerId, Consumer<JsonObject> callback) {
        // Action endpoints that need no parameters beyond the id in the path send an empty
        // JsonObject as the body.
        RankApi.post("/api/speakers/" + path(speakerId) + "/reset", new JsonObject(), callback);
    }

    public static void worldList(boolean all, Consumer<JsonObject> callback) {
        RankApi.get("/api/speakers/world" + (all ? "?scope=ALL" : ""), callback);
    }

    public static void worldPlace(String name, double x, double y, double z, float yaw, String dimension,
            Consumer<JsonObject> callback) {
        JsonObject body = new JsonObject();
        body.addProperty("name", name);
        body.addProperty("x", x);
        body.addProperty("y", y);
        body.addProperty("z", z);
        body.addProperty("yaw", yaw);
        body.addProperty("dimension", dimension);
        RankApi.post("/api/speakers/world", body, callback);
    }

    public static void worldRemove(String speakerId, Consumer<JsonObject> callback) {
        RankApi.delete("/api/speakers/world/" + path(speakerId), new JsonObject(), callback);
    }

    public static void communityList(String communityId, Consumer<JsonObject> callback) {
        RankApi.get("/api/speakers/community/" + path(communityId) + "/list", callback);
    }

    public static void communityState(String communityId, int slot, Consumer<JsonObject> callback) {
        // The slot is appended as a plain number: communityId "north" and slot 3 give
        // "/api/speakers/community/north/3".
        RankApi.get("/api/speakers/community/" + path(communityId) + "/" + slot, callback);
    }

    public static void communityPlay(String communityId, int slot, String sourceType, String sourceId,
            long offsetMs, float volume, float range, Consumer<JsonObject> callback) {
        // playBody applies no clamping, unlike play(). The slot is added to the same body after
        // the shared fields.
        JsonObject body = playBody(sourceType, sourceId, offsetMs, volume, range);
        body.addProperty("slot", slot);
        RankApi.post("/api/speakers/community/" + path(communityId) + "/play", body, callback);
    }

    public static void communityPause(String communityId, int slot, Consumer<JsonObject> callback) {
        JsonObject body = new JsonObject();
        body.addProperty("slot", slot);
        RankApi.post("/api/speakers/community/" + path(communityId) + "/pause", body, callback);
    }

    public static void communityResume(String communityId, int slot, Consumer<JsonObject> callback) {
        JsonObject body = new JsonObject();
        body.addProperty("slot", slot);
        RankApi.post("/api/speakers/community/" + path(communityId) + "/resume", body, callback);
    }

    public static void communityConfigure(String communityId, int slot, float volume, float range,
            Consumer<JsonObject> callback) {
        JsonObject body = new JsonObject();
        body.addProperty("slot", slot);
        body.addProperty("volume", volume);
        body.addProperty("range", range);
        // Volume and range go out unclamped here, while configure() and configureGroupAudio()
        // clamp the same fields.
        RankApi.put("/api/speakers/community/" + path(communityId) + "/config", body, callback);
    }

    public static void communityPlace(String communityId, int slot, double x, double y, double z, float yaw,
            String dimension, Consumer<JsonObject> callback) {
        // Passing -1 makes communityBody leave out expected_revision, so placing sends no revision
        // check. communityMove forwards the caller's revision instead. The slot appears both in
        // the path and in the body.
        JsonObject body = communityBody(slot, x, y, z, yaw, dimension, -1L);
        RankApi.post("/api/speakers/community/" + path(communityId) + "/" + slot, body, callback);
    }

    public static void communityMove(String communityId, int slot, double x, double y, double z, float yaw,
            String dimension, long revision, Consumer<JsonObject> callback) {
        JsonObject body = communityBody(slot, x, y, z, yaw, dimension, revision);
        // A move uses PUT on the same path that communityPlace POSTs to. The caller's revision is
        // sent as expected_revision whenever it is zero or greater.
        RankApi.put("/api/speakers/community/" + path(communityId) + "/" + slot, body, callback);
    }

    public static void communityRemove(String communityId, int slot, long revision, Consumer<JsonObject> callback) {
        JsonObject body = new JsonObject();
        body.addProperty("slot", slot);
        body.addProperty("expected_revision", revision);
        // Like communityBody, each call creates a fresh random request_id with the
        // "community-speaker-" prefix, so a repeated call carries a different id.
        body.addProperty("request_id", "community-speaker-" + UUID.randomUUID());
        RankApi.delete("/api/speakers/community/" + path(communityId) + "/" + slot, body, callback);
    }

    /**
     * Builds the shared body for place and move. Because the check is revision >= 0, a revision of
     * 0 is still sent as an explicit expected_revision; only negative values omit it.
     */
    private static JsonObject communityBody(int slot, double x, double y, double z, float yaw, String dimension,
            long revision) {
        JsonObject body = new JsonObject();
        body.addProperty("slot", slot);
        body.addProperty("x", x);
        body.addProperty("y", y);
        body.addProperty("z", z);
        body.addProperty("yaw", yaw);
        body.addProperty("dimension", dimension);
        // A negative revision means no expected revision is sent.
        if (revision >= 0L) body.addProperty("expected_revision", revision);
        body.addProperty("request_id", "community-speaker-" + UUID.randomUUID());
        return body;
    }

    public static void retrieve(String speakerId, Consumer<JsonObject> callback) {
        RankApi.post("/api/speakers/" + path(speakerId) + "/retrieve", new JsonObject(), callback);
    }

    public static void carry(String speakerId, Consumer<JsonObject> callback) {
        RankApi.post("/api/speakers/" + path(speakerId) + "/carry", new JsonObject(), callback);
    }

    public static void carryHeartbeat(String speakerId, Consumer<JsonObject> callback) {
        RankApi.post("/api/speakers/" + path(speakerId) + "/carry/heartbeat", new JsonObject(), callback);
    }

    public static void drop(String speakerId, double x, double y, double z, float yaw, String dimension,
            double playerX, double playerY, double playerZ, Consumer<JsonObject> callback) {
        // The body carries both the drop target (x, y, z, yaw, dimension) and the player's own
        // position, under separate player_ keys.
        JsonObject body = new JsonObject();
        body.addProperty("x", x);
        body.addProperty("y", y);
        body.addProperty("z", z);
        body.addProperty("yaw", yaw);
        body.addProperty("dimension", dimension);
        body.addProperty("player_x", playerX);
        body.addProperty("player_y", playerY);
        body.addProperty("player_z", playerZ);
        RankApi.post("/api/speakers/" + path(speakerId) + "/drop", body, callback);
    }

    public static void releaseCarried(String reason, Consumer<JsonObject> callback) {
        JsonObject body = new JsonObject();
        // A null reason becomes "CONTEXT_CHANGED". No speaker id is sent, and the path is fixed.
        body.addProperty("reason", reason == null ? "CONTEXT_CHANGED" : reason);
        RankApi.post("/api/speakers/carried/release", body, callback);
    }

    public static void play(String speakerId, String sourceType, String sourceId, long offsetMs, float volume,
            float range, Consumer<JsonObject> callback) {
        JsonObject body = new JsonObject();
        body.addProperty("source_type", sourceType);
        body.addProperty("source_id", sourceId);
        // play clamps before sending. A negative offset becomes 0, volume is held to [0, 1] and
        // range to [6, 35]. For example, volume 1.4 becomes 1.0, range 50 becomes 35 and range 2
        // becomes 6.
        body.addProperty("offset_ms", Math.max(0L, offsetMs));
        body.addProperty("volume", Math.max(0.0f, Math.min(1.0f, volume)));
        body.addProperty("range", Math.max(6.0f, Math.min(35.0f, range)));
        RankApi.post("/api/speakers/" + path(speakerId) + "/play", body, callback);
    }

    public static void playWorld(String speakerId, String sourceType, String sourceId, long offsetMs,
            float volume, float range, Consumer<JsonObject> callback) {
        // Unlike play(), the world variant builds its body with playBody, so offset, volume and
        // range are sent unclamped.
        JsonObject body = playBody(sourceType, sourceId, offsetMs, volume, range);
        RankApi.post("/api/speakers/world/" + path(speakerId) + "/play", body, callback);
    }

    public static void pause(String speakerId, Consumer<JsonObject> callback) {
        RankApi.post("/api/speakers/" + path(speakerId) + "/pause", new JsonObject(), callback);
    }

    public static void pauseWorld(String speakerId, Consumer<JsonObject> callback) {
        RankApi.post("/api/speakers/world/" + path(speakerId) + "/pause", new JsonObject(), callback);
    }

    public static void resume(String speakerId, Consumer<JsonObject> callback) {
        RankApi.post("/api/speakers/" + path(speakerId) + "/resume", new JsonObject(), callback);
    }

    public static void resumeWorld(String speakerId, Consumer<JsonObject> callback) {
        RankApi.post("/api/speakers/world/" + path(speakerId) + "/resume", new JsonObject(), callback);
    }

    public static void configure(String speakerId, float volume, float range, Consumer<JsonObject> callback) {
        JsonObject body = new JsonObject();
        // Uses the same bounds as play(): volume within [0, 1] and range within [6, 35].
        body.addProperty("volume", Math.max(0.0f, Math.min(1.0f, volume)));
        body.addProperty("range", Math.max(6.0f, Math.min(35.0f, range)));
        RankApi.put("/api/speakers/" + path(speakerId) + "/config", body, callback);
    }

    public static void configureWorld(String speakerId, float volume, float range, Consumer<JsonObject> callback) {
        JsonObject body = new JsonObject();
        // The world config sends volume and range as given, without the clamping that configure()
        // applies.
        body.addProperty("volume", volume);
        body.addProperty("range", range);
        RankApi.put("/api/speakers/world/" + path(speakerId) + "/config", body, callback);
    }

    public static void groupList(boolean all, Consumer<JsonObject> callback) {
        RankApi.get("/api/speakers/world-groups" + (all ? "?scope=ALL" : ""), callback);
    }

    public static void controllableGroups(Consumer<JsonObject> callback) {
        RankApi.get("/api/speakers/world-groups/controllable", callback);
    }

    public static void groupControlState(String groupId, Consumer<JsonObject> callback) {
        RankApi.get("/api/speakers/world-groups/" + path(groupId) + "/control", callback);
    }

    public static void groupControllers(String groupId, Consumer<JsonObject> callback) {
        RankApi.get("/api/speakers/world-groups/" + path(groupId) + "/controllers", callback);
    }

    public static void grantGroupController(String groupId, String target, Consumer<JsonObject> callback) {
        JsonObject body = new JsonObject();
        body.addProperty("target", target);
        // Grant sends the target in the JSON body. revokeGroupController instead percent-encodes
        // the target into the path and sends an empty body.
        RankApi.post("/api/speakers/world-groups/" + path(groupId) + "/controllers", body, callback);
    }

    public static void revokeGroupController(String groupId, String target, Consumer<JsonObject> callback) {
        RankApi.delete("/api/speakers/world-groups/" + path(groupId) + "/controllers/" + path(target),
                new JsonObject(), callback);
    }

    public static void groupCreate(String name, String dimension, Consumer<JsonObject> callback) {
        JsonObject body = new JsonObject();
        body.addProperty("name", name);
        body.addProperty("dimension", dimension);
        // New groups are always created with scope mode "EXACT_INSTANCE". groupScope is the call
        // that changes it afterwards.
        body.addProperty("scope_mode", "EXACT_INSTANCE");
        RankApi.post("/api/speakers/world-groups", body, callback);
    }

    public static void groupScope(String groupId, String scopeMode, List<String> types, Consumer<JsonObject> callback) {
        JsonObject body = new JsonObject();
        body.addProperty("scope_mode", scopeMode);
        JsonArray array = new JsonArray();
        // A null list still sends an empty instance_types array. A non-null list is copied in its
        // own order.
        if (types != null) types.forEach(array::add);
        body.add("instance_types", array);
        RankApi.put("/api/speakers/world-groups/" + path(groupId), body, callback);
    }

    public static void groupLink(String groupId, String speakerId, Consumer<JsonObject> callback) {
        RankApi.post("/api/speakers/world-groups/" + path(groupId) + "/members/" + path(speakerId),
                new JsonObject(), callback);
    }

    public static void groupUnlink(String groupId, String speakerId, Consumer<JsonObject> callback) {
        RankApi.delete("/api/speakers/world-groups/" + path(groupId) + "/members/" + path(speakerId),
                new JsonObject(), callback);
    }

    public static void groupDelete(String groupId, Consumer<JsonObject> callback) {
        RankApi.delete("/api/speakers/world-groups/" + path(groupId), new JsonObject(), callback);
    }

    public static void playGroup(String groupId, String sourceType, String sourceId, long offsetMs,
            float volume, float range, Consumer<JsonObject> callback) {
        // Group play uses playBody unclamped, while configureGroupAudio clamps volume and range
        // for the same group.
        RankApi.post("/api/speakers/world-groups/" + path(groupId) + "/play",
                playBody(sourceType, sourceId, offsetMs, volume, range), callback);
    }

    public static void pauseGroup(String groupId, Consumer<JsonObject> callback) {
        RankApi.post("/api/speakers/world-groups/" + path(groupId) + "/pause", new JsonObject(), callback);
    }

    public static void resumeGroup(String groupId, Consumer<JsonObject> callback) {
        RankApi.post("/api/speakers/world-groups/" + path(groupId) + "/resume", new JsonObject(), callback);
    }

    public static void configureGroupAudio(String groupId, float volume, float range, Consumer<JsonObject> callback) {
        JsonObject body = new JsonObject();
        // The same clamping as configure() applies, for example range 40 becomes 35.
        body.addProperty("volume", Math.max(0.0f, Math.min(1.0f, volume)));
        body.addProperty("range", Math.max(6.0f, Math.min(35.0f, range)));
        RankApi.put("/api/speakers/world-groups/" + path(groupId) + "/control-config", body, callback);
    }

    /**
     * Shared by communityPlay, playWorld and playGroup. It copies all five values as given, with
     * no clamping and no null defaults.
     */
    private static JsonObject playBody(String sourceType, String sourceId, long offsetMs, float volume, float range) {
        JsonObject body = new JsonObject();
        body.addProperty("source_type", sourceType);
        body.addProperty("source_id", sourceId);
        body.addProperty("offset_ms", offsetMs);
        body.addProperty("volume", volume);
        body.addProperty("range", range);
        return body;
    }

    private static JsonObject accessBody(String target, String scope, String speakerId) {
        JsonObject body = new JsonObject();
        body.addProperty("target", target);
        body.addProperty("scope", scope);
        // speaker_id is left out when null or blank, matching the query rule in accessList. Scope,
        // however, is sent as given, without accessList's "ALL" fallback.
        if (speakerId != null && !speakerId.isBlank()) body.addProperty("speaker_id", speakerId);
        return body;
    }
}
