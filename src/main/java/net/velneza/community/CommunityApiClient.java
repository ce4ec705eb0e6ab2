/*
 * Wraps the community backend's HTTP endpoints as asynchronous calls that return
 * CompletableFutures of typed models or raw Gson trees. Each public method builds a URL from the
 * normalized baseUrl plus path segments and query parameters. It then either sends the request
 * itself and parses the body inline, or hands off to getJson, getArray or sendJson, the last
 * reached through postJson and patchJson. Every network path first checks
 * SessionManager.isValidated; when that check fails, an already failed future is returned and
 * nothing is sent. newRequest puts the current session key and player UUID on each request,
 * non-2xx responses become RuntimeExceptions carrying the backend's error code, and malformed
 * bodies become IllegalStateExceptions with fixed codes.
 */
package net.velneza.community;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;

import net.velneza.client.session.SessionManager;
import net.velneza.community.model.ChatChannel;
import net.velneza.community.model.ChatMessage;
import net.velneza.community.model.CommunityData;
import net.velneza.community.model.CommunityExpertise;
import net.velneza.community.model.CommunityMember;
import net.velneza.network.BackendSync;
import net.velneza.util.VelneZaHttpRequests;
import net.velneza.util.SharedHttpClient;

/**
 * The only per-instance state is the immutable baseUrl. The Gson instance and the HTTP client are
 * static and shared by all instances.
 */
public class CommunityApiClient {
    private static final Gson GSON = new Gson();
    /**
     * Some methods send through CLIENT.sendAsync with a string body handler and others through
     * SharedHttpClient.sendStringAsync. Both paths yield an HttpResponse<String> that the same
     * status and parse helpers consume.
     */
    private static final HttpClient CLIENT = SharedHttpClient.INSTANCE;

    /**
     * Holds no trailing slash, because every path appended below starts with "/"; this keeps the
     * built URLs free of a doubled slash.
     */
    private final String baseUrl;

    public CommunityApiClient(String baseUrl) {
        // A null or empty argument falls back to the built-in default backend address instead of
        // failing construction.
        if (baseUrl == null || baseUrl.isEmpty()) {
            baseUrl = "https://api.backend.example";
        }
        // Strips at most one slash: a value ending in "x/" becomes "x", while one ending in "x//"
        // keeps "x/".
        this.baseUrl = baseUrl.endsWith("/") ? baseUrl.substring(0, baseUrl.length() - 1) : baseUrl;
    }

    // ── Communities ──

    public CompletableFuture<List<CommunityData>> fetchCommunities(String filter) {
        // Fails fast with community_session_not_validated instead of sending a request without a
        // validated session. The same guard appears in each inline network method and in each
        // shared send helper.
        if (!SessionManager.isValidated()) {
            return unavailableSession();
        }
        // A null filter still sends the parameter with an empty value, as "?filter=". A non-null
        // filter is UTF-8 form-encoded, so a space travels as "+".
        String url = baseUrl + "/api/community/communities?filter="
                + (filter != null ? URLEncoder.encode(filter, StandardCharsets.UTF_8) : "");
        HttpRequest request = newRequest(url).GET().build();

        return CLIENT.sendAsync(request, HttpResponse.BodyHandlers.ofString())
            .thenApply(resp -> {
                // The status check runs before any parsing, so an error body never reaches the
                // JSON parser here. The thrown exception becomes the future's failure, and
                // CompletableFuture wraps it in a CompletionException for dependent stages.
                requireSuccess(resp.statusCode(), resp.body());
                // Unlike getArray, parse errors here are not rewrapped: a non-array body fails the
                // future with Gson's own exception.
                JsonArray arr = JsonParser.parseString(resp.body()).getAsJsonArray();
                List<CommunityData> list = new ArrayList<>();
                for (JsonElement el : arr) {
                    // Each element goes through parseCommunity, so a single entry whose id is
                    // missing or blank fails the whole list.
                    list.add(parseCommunity(el));
                }
                return list;
            });
    }

    /**
     * Turns one JSON element into CommunityData: it validates the id first and then calls
     * unpackTreasury, so callers receive the treasury already unpacked. A null reference or a
     * JsonNull element yields null rather than an exception.
     */
    public static CommunityData parseCommunity(JsonElement el) {
        if (el == null || el.isJsonNull()) return null;
        CommunityData cd = GSON.fromJson(el, CommunityData.class);
        // Validation comes before unpackTreasury, so unpackTreasury is never reached for a payload
        // without an id.
        requireCommunityIdentity(cd);
        cd.unpackTreasury();
        return cd;
    }

    /**
     * String overload for bodies holding a single object. Null, blank text and the exact text
     * "null" all yield null, which matches how the element overload treats JsonNull.
     */
    public static CommunityData parseCommunity(String json) {
        if (json == null || json.isBlank() || "null".equals(json)) return null;
        CommunityData cd = GSON.fromJson(json, CommunityData.class);
        requireCommunityIdentity(cd);
        cd.unpackTreasury();
        return cd;
    }

    private static void requireCommunityIdentity(CommunityData community) {
        // A missing object, a null id or an id made only of whitespace all count as a malformed
        // payload and throw invalid_community_payload.
        if (community == null || community.id == null || community.id.isBlank()) {
            throw new IllegalStateException("invalid_community_payload");
        }
    }

    public CompletableFuture<int[]> fetchDefaultBanner() {
        if (!SessionManager.isValidated()) {
            return unavailableSession();
        }
        // Fetches the default community banner as a list of colour strings and turns it into a
        // packed ARGB pixel buffer.
        String url = baseUrl + "/api/community/default-banner";
        HttpRequest request = newRequest(url).GET().build();
        return SharedHttpClient.sendStringAsync(request).thenApply(resp -> {
            requireSuccess(resp.statusCode(), resp.body());
            try {
                JsonArray arr = JsonParser.parseString(resp.body()).getAsJsonArray();
                // The result is always 64 × 64 = 4096 pixels whatever the array length. Entries
                // past 4096 are ignored, and missing entries stay 0, which is fully transparent
                // black.
                int[] result = new int[64 * 64];
                for (int i = 0; i < Math.min(result.length, arr.size()); i++) {
                    String c = arr.get(i).getAsString();
                    // Entries that do not start with "#" are also left at 0.
                    if (c.startsWith("#")) {
                        // The digits after "#" decide the format. Eight digits are read as ARGB;
                        // any other length is read as RGB with alpha forced to FF, so "#00FF00"
                        // becomes 0xFF00FF00.
                        String hex = c.substring(1);
                        // Eight-digit values are parsed as a long because values such as FF00FF00
                        // exceed Integer.MAX_VALUE. The int cast keeps the low 32 bits, so
                        // "#80FF0000" yields 0x80FF0000.
                        if (hex.length() == 8) result[i] = (int) Long.parseLong(hex, 16);
                        else result[i] = 0xFF000000 | Integer.parseInt(hex, 16);
                    }
                }
                return result;
            } catch (Exception e) {
                // Any parse failure, including a bad hex digit, becomes
                // invalid_community_default_banner_response. HTTP errors from requireSuccess are
                // thrown outside this try and keep their own message.
                throw new IllegalStateException("invalid_community_default_banner_response", e);
            }
        });
    }

    public CompletableFuture<CommunityData> fetchPlayerCommunity(String playerUuid) {
        if (!SessionManager.isValidated()) {
            return unavailableSession();
        }
        // Uses the same endpoint as fetchPlayerCommunities, but this method keeps only the first
        // community. playerUuid is appended as given.
        String url = baseUrl + "/api/community/communities/mine?player_uuid=" + playerUuid;
        HttpRequest request = newRequest(url).GET().build();

        return CLIENT.sendAsync(request, HttpResponse.BodyHandlers.ofString())
            .thenApply(resp -> {
                requireSuccess(resp.statusCode(), resp.body());
                // A body of exactly "null" means the player has no community, and the method
                // returns null before any parsing.
                if (resp.body().equals("null")) return null;
                try {
                    // Accepts two response shapes. For an array, the first element wins and an
                    // empty array gives null. If anything in this array path throws, the body is
                    // re-read as a single object.
                    JsonArray arr = JsonParser.parseString(resp.body()).getAsJsonArray();
                    if (arr.size() > 0) {
                        return parseCommunity(arr.get(0));
                    }
                    return null;
                } catch (Exception e) {
                    // If the single-object parse also fails, its exception becomes the cause of
                    // invalid_community_response and the first exception is dropped.
                    try {
                        return parseCommunity(resp.body());
                    } catch (Exception ex) {
                        throw new IllegalStateException("invalid_community_response", ex);
                    }
                }
            });
    }

    public CompletableFuture<CommunityData> fetchCommunityDetail(String communityId) {
        if (!SessionManager.isValidated()) {
            return unavailableSession();
        }
        String url = baseUrl + "/api/community/communities/" + communityId;
        HttpRequest request = newRequest(url).GET().build();

        return SharedHttpClient.sendStringAsync(request)
            .thenApply(resp -> {
                requireSuccess(resp.statusCode(), resp.body());
                // A "null" body gives null. Any other body must be one community object with an
                // id, and its parse errors propagate without wrapping.
                if (resp.body().equals("null")) return null;
                return parseCommunity(resp.body());
            });
    }

    public CompletableFuture<Map<String, CommunityData>> fetchCommunitiesBatch(List<String> uuids) {
        if (!SessionManager.isValidated()) {
            return unavailableSession();
        }
        String url = baseUrl + "/api/community/communities/batch";
        JsonArray array = new JsonArray();
        // Sends all UUIDs in one POST as {"uuids":[...]}. An empty list sends an empty array; a
        // null list throws before any request is built.
        for (String u : uuids) array.add(u);
        JsonObject body = new JsonObject();
        body.add("uuids", array);

        HttpRequest request = newRequest(url)
            .header("Content-Type", "application/json")
            .POST(HttpRequest.BodyPublishers.ofString(GSON.toJson(body)))
            .build();

        return CLIENT.sendAsync(request, HttpResponse.BodyHandlers.ofString())
            .thenApply(resp -> {
                // The map is keyed by the response's own keys, not by the request list, so any
                // UUID the backend leaves out is simply absent from the result.
                Map<String, CommunityData> map = new HashMap<>();
                requireSuccess(resp.statusCode(), resp.body());
                try {
                    JsonObject obj = JsonParser.parseString(resp.body()).getAsJsonObject();
                    for (String key : obj.keySet()) {
                        JsonArray comms = obj.getAsJsonArray(key);
                        // Only the first community per key is kept, and a key with an empty array
                        // gets no entry. A key whose value is not an array, or an entry that fails
                        // validation, turns the whole response into
                        // invalid_community_batch_response.
                        if (comms != null && comms.size() > 0) {
                            CommunityData data = parseCommunity(comms.get(0));
                            map.put(key, data);
                        }
                    }
                    return map;
                } catch (Exception e) {
                    throw new IllegalStateException("invalid_community_batch_response", e);
                }
            });
    }

    public CompletableFuture<List<CommunityData>> fetchPlayerCommunities(String playerUuid) {
        if (!SessionManager.isValidated()) {
            return unavailableSession();
        }
        String url = baseUrl + "/api/community/communities/mine?player_uuid=" + playerUuid;
        HttpRequest request = newRequest(url).GET().build();

        return CLIENT.sendAsync(request, HttpResponse.BodyHandlers.ofString())
            .thenApply(resp -> {
                requireSuccess(resp.statusCode(), resp.body());
                // Returns an empty list rather than null for a "null" body, which differs from
                // fetchPlayerCommunity.
                if (resp.body().equals("null")) return new ArrayList<>();
                try {
                    // Any exception in the array path, including a community without an id, drops
                    // through to the single-object attempt below.
                    JsonArray arr = JsonParser.parseString(resp.body()).getAsJsonArray();
                    List<CommunityData> list = new ArrayList<>();
                    for (JsonElement el : arr) list.add(parseCommunity(el));
                    return list;
                } catch (Exception e) {
                    List<CommunityData> list = new ArrayList<>();
                    // Exceptions from this attempt are not wrapped and fail the future directly. A
                    // body that the String overload reads as null gives an empty list.
                    CommunityData single = parseCommunity(resp.body());
                    if (single != null) list.add(single);
                    return list;
                }
            });
    }

    // ── Members ──

    public CompletableFuture<List<CommunityMember>> fetchMembers(String communityId) {
        if (!SessionManager.isValidated()) {
            return unavailableSession();
        }
        String url = baseUrl + "/api/community/communities/" + communityId + "/members";
        HttpRequest request = newRequest(url).GET().build();

        return CLIENT.sendAsync(request, HttpResponse.BodyHandlers.ofString())
            .thenApply(resp -> {
                requireSuccess(resp.statusCode(), resp.body());
                JsonArray arr = JsonParser.parseString(resp.body()).getAsJsonArray();
                List<CommunityMember> list = new ArrayList<>();
                for (JsonElement el : arr) {
                    // Members are deserialized as they arrive with no identity check, unlike
                    // communities, so null or partial fields pass straight through to callers.
                    list.add(GSON.fromJson(el, CommunityMember.class));
                }
                return list;
            });
    }

    // ── Chat ──

    public CompletableFuture<List<ChatChannel>> fetchChannels(String communityId) {
        if (!SessionManager.isValidated()) {
            return unavailableSession();
        }
        String url = baseUrl + "/api/community/communities/" + communityId + "/channels";
        HttpRequest request = newRequest(url).GET().build();

        return CLIENT.sendAsync(request, HttpResponse.BodyHandlers.ofString())
            .thenApply(resp -> {
                requireSuccess(resp.statusCode(), resp.body());
                JsonArray arr = JsonParser.parseString(resp.body()).getAsJsonArray();
                List<ChatChannel> list = new ArrayList<>();
                for (JsonElement el : arr) {
                    list.add(GSON.fromJson(el, ChatChannel.class));
                }
                return list;
            });
    }

    public CompletableFuture<List<ChatMessage>> fetchMessages(String channelId, int limit) {
        if (!SessionManager.isValidated()) {
            return unavailableSession();
        }
        // limit is placed in the query as given, with no clamping, unlike the paged methods
        // further down.
        String url = baseUrl + "/api/community/channels/" + channelId + "/messages?limit=" + limit;
        HttpRequest request = newRequest(url).GET().build();

        return CLIENT.sendAsync(request, HttpResponse.BodyHandlers.ofString())
            .thenApply(resp -> {
                requireSuccess(resp.statusCode(), resp.body());
                JsonArray arr = JsonParser.parseString(resp.body()).getAsJsonArray();
                List<ChatMessage> list = new ArrayList<>();
                for (JsonElement el : arr) {
                    list.add(GSON.fromJson(el, ChatMessage.class));
                }
                return list;
            });
    }

    // ── Leaderboard ──

    public CompletableFuture<List<CommunityData>> fetchLeaderboard() {
        if (!SessionManager.isValidated()) {
            return unavailableSession();
        }
        String url = baseUrl + "/api/community/communities/leaderboard";
        HttpRequest request = newRequest(url).GET().build();

        return CLIENT.sendAsync(request, HttpResponse.BodyHandlers.ofString())
            .thenApply(resp -> {
                requireSuccess(resp.statusCode(), resp.body());
                JsonArray arr = JsonParser.parseString(resp.body()).getAsJsonArray();
                List<CommunityData> list = new ArrayList<>();
                for (JsonElement el : arr) {
                    // As in fetchCommunities, each leaderboard entry is validated and has its
                    // treasury unpacked, so a single bad entry fails the whole list.
                    list.add(parseCommunity(el));
                }
                return list;
            });
    }

    // ── Actions ──

    public CompletableFuture<JsonObject> joinCommunity(String communityId, String playerUuid) {
        // Sends an empty JSON object as the body. The player appears in the query string as well
        // as in the X-Player-UUID header that newRequest adds.
        String url = baseUrl + "/api/community/communities/" + communityId + "/join?player_uuid=" + playerUuid;
        return postJson(url, new JsonObject());
    }

    public CompletableFuture<JsonObject> leaveCommunity(String communityId, String playerUuid) {
        // Generates a new request_id on each call and passes -1, which tells the four-argument
        // overload to leave out expected_membership_revision.
        return leaveCommunity(communityId, playerUuid, "community-leave-" + UUID.randomUUID(), -1L);
    }

    public CompletableFuture<JsonObject> leaveCommunity(String communityId, String playerUuid,
            String requestId, long membershipRevision) {
        String url = baseUrl + "/api/community/communities/" + communityId + "/leave?player_uuid=" + playerUuid;
        JsonObject body = new JsonObject();
        // requestId is passed through unchanged. Only the shorter overload makes up a random one.
        body.addProperty("request_id", requestId);
        // Any negative revision, not only -1, omits the field, while zero is still sent.
        if (membershipRevision >= 0L) {
            body.addProperty("expected_membership_revision", membershipRevision);
        }
        return postJson(url, body);
    }

    public CompletableFuture<JsonObject> kickMember(String communityId, String targetUuid, String actorUuid) {
        // The acting player goes in the query string, and the member being removed goes in the
        // body under "uuid".
        String url = baseUrl + "/api/community/communities/" + communityId + "/kick?player_uuid=" + actorUuid;
        JsonObject body = new JsonObject();
        body.addProperty("uuid", targetUuid);
        return postJson(url, body);
    }

    public CompletableFuture<JsonObject> fetchCreationQuote() {
        return postJson(baseUrl + "/api/community/communities/creation-quote", new JsonObject());
    }

    public CompletableFuture<JsonObject> createCommunityConfirmed(JsonObject body) {
        String url = baseUrl + "/api/community/communities";
        return postJson(url, body);
    }

    public CompletableFuture<JsonObject> fetchActiveCommunity() {
        return getJson(baseUrl + "/api/community/active");
    }

    public CompletableFuture<JsonObject> fetchActiveCommunityContext() {
        return getJson(baseUrl + "/api/community/active/context");
    }

    public CompletableFuture<JsonObject> fetchEventManagers(String communityId) {
        // encodePath keeps an id containing reserved characters inside a single path segment.
        return getJson(baseUrl + "/api/community/communities/" + encodePath(communityId) + "/event-managers");
    }

    public CompletableFuture<JsonObject> setEventManager(
            String communityId,
            String player,
            boolean enabled,
            long revision
    ) {
        JsonObject body = new JsonObject();
        // A new request_id is made on every call, and a negative revision leaves expected_revision
        // out.
        body.addProperty("request_id", "community-event-manager-" + UUID.randomUUID());
        if (revision >= 0L) body.addProperty("expected_revision", revision);
        // enabled picks PUT to grant or DELETE to revoke. Both use the same URL and the same body.
        return sendJson(
                baseUrl + "/api/community/communities/" + encodePath(communityId)
                        + "/event-managers/" + encodePath(player),
                enabled ? "PUT" : "DELETE",
                body);
    }

    public CompletableFuture<JsonObject> setActiveCommunity(String communityId) {
        // -1 means no revision check, so the body carries only community_id.
        return setActiveCommunity(communityId, -1L);
    }

    public CompletableFuture<JsonObject> setActiveCommunity(String communityId, long expectedRevision) {
        JsonObject body = new JsonObject();
        // A null id is stored as a JsonNull member instead of a string property.
        if (communityId == null) {
            body.add("community_id", JsonNull.INSTANCE);
        } else {
            body.addProperty("community_id", communityId);
        }
        if (expectedRevision >= 0L) {
            body.addProperty("expected_revision", expectedRevision);
        }
        return sendJson(baseUrl + "/api/community/active", "PUT", body);
    }

    public CompletableFuture<JsonObject> applyToCommunity(String communityId, String message) {
        JsonObject body = new JsonObject();
        // A null message becomes an empty string.
        body.addProperty("message", message == null ? "" : message);
        return postJson(baseUrl + "/api/community/communities/" + communityId + "/applications", body);
    }

    public CompletableFuture<JsonArray> fetchMyApplications() {
        return getArray(baseUrl + "/api/community/applications/mine");
    }

    public CompletableFuture<JsonArray> fetchApplications(String communityId) {
        return getArray(baseUrl + "/api/community/communities/" + communityId + "/applications");
    }

    public CompletableFuture<JsonObject> respondApplication(String applicationId, boolean accept) {
        JsonObject body = new JsonObject();
        body.addProperty("accept", accept);
        return postJson(baseUrl + "/api/community/applications/" + applicationId + "/respond", body);
    }

    public CompletableFuture<JsonArray> fetchMyInvites() {
        return getArray(baseUrl + "/api/community/invites/mine");
    }

    public CompletableFuture<JsonObject> fetchModerationRules() {
        return getJson(baseUrl + "/api/community/moderation/rules");
    }

    public CompletableFuture<JsonObject> reportLocalModerationBlock(
            String scope,
            String channelId,
            String content,
            String clientNonce
    ) {
        JsonObject body = new JsonObject();
        // A null scope defaults to "GLOBAL", channel_id is added only when it is non-blank, and a
        // null content becomes an empty string.
        body.addProperty("scope", scope == null ? "GLOBAL" : scope);
        if (channelId != null && !channelId.isBlank()) {
            body.addProperty("channel_id", channelId);
        }
        body.addProperty("content", content == null ? "" : content);
        body.addProperty("client_nonce", clientNonce);
        return postJson(baseUrl + "/api/community/moderation/client-block", body);
    }

    public CompletableFuture<JsonObject> fetchBlockedMessages(String player, int page) {
        // Pages below 1 are raised to 1. The optional player filter is trimmed and form-encoded
        // before it is appended with "&".
        String query = "?page=" + Math.max(1, page);
        if (player != null && !player.isBlank()) {
            query += "&player=" + URLEncoder.encode(player.trim(), StandardCharsets.UTF_8);
        }
        return getJson(baseUrl + "/api/community/admin/moderation/blocked" + query);
    }

    public CompletableFuture<JsonObject> fetchBlockedMessage(String id) {
        // The id is form-encoded, so a space becomes "+" here rather than the "%20" that
        // encodePath produces. The id must be non-null.
        return getJson(baseUrl + "/api/community/admin/moderation/blocked/"
                + URLEncoder.encode(id, StandardCharsets.UTF_8));
    }

    public CompletableFuture<JsonObject> fetchCommunicationMuteState() {
        return getJson(baseUrl + "/api/community/moderation/state");
    }

    public CompletableFuture<JsonObject> adminMuteLwChat(String player, int hours, String reason) {
        JsonObject body = new JsonObject();
        // hours is sent without clamping, and each call gets a fresh client_nonce with an
        // "admin-mute-" prefix.
        body.addProperty("hours", hours);
        body.addProperty("reason", reason == null ? "" : reason);
        body.addProperty("client_nonce", "admin-mute-" + UUID.randomUUID());
        return postJson(
                baseUrl + "/api/community/admin/moderation/mutes/" + encodePath(player),
                body);
    }

    public CompletableFuture<JsonObject> adminUnmuteLwChat(String player, String reason) {
        JsonObject body = new JsonObject();
        body.addProperty("reason", reason == null ? "" : reason);
        body.addProperty("client_nonce", "admin-unmute-" + UUID.randomUUID());
        // Unmuting uses DELETE on the same URL that mute and status use, with reason and nonce
        // sent in the body.
        return sendJson(
                baseUrl + "/api/community/admin/moderation/mutes/" + encodePath(player),
                "DELETE",
                body);
    }

    public CompletableFuture<JsonObject> fetchLwChatMuteStatus(String player) {
        return getJson(baseUrl + "/api/community/admin/moderation/mutes/" + encodePath(player));
    }

    public CompletableFuture<JsonObject> fetchActiveLwChatMutes() {
        return getJson(baseUrl + "/api/community/admin/moderation/mutes");
    }

    public CompletableFuture<JsonObject> fetchAdminCommunities(String filter) {
        // A null or blank filter sends no query string at all, unlike fetchCommunities, which
        // always sends "?filter=".
        String query = filter == null || filter.isBlank()
                ? ""
                : "?filter=" + URLEncoder.encode(filter.trim(), StandardCharsets.UTF_8);
        return getJson(baseUrl + "/api/community/admin/communities" + query);
    }

    public CompletableFuture<JsonObject> adminChangeCommunityOwner(String communityId, String target) {
        JsonObject body = new JsonObject();
        body.addProperty("target", target == null ? "" : target.trim());
        // The confirmation carries the raw communityId, while the path uses encodePath's trimmed
        // and encoded form; reset and delete below follow the same pattern.
        body.addProperty("confirmation", communityId);
        return postJson(
                baseUrl + "/api/community/admin/communities/" + encodePath(communityId) + "/owner",
                body);
    }

    public CompletableFuture<JsonObject> adminResetCommunityProgression(String communityId) {
        JsonObject body = new JsonObject();
        body.addProperty("confirmation", communityId);
        return postJson(
                baseUrl + "/api/community/admin/communities/" + encodePath(communityId) + "/reset",
                body);
    }

    public CompletableFuture<JsonObject> adminDeleteCommunity(String communityId) {
        JsonObject body = new JsonObject();
        body.addProperty("confirmation", communityId);
        return postJson(
                baseUrl + "/api/community/admin/communities/" + encodePath(communityId) + "/delete",
                body);
    }

    private static String encodePath(String value) {
        // URLEncoder does form encoding, so spaces come out as "+", and swapping them for "%20"
        // suits a path segment. A literal "+" in the input has already become "%2B", so the
        // replace only touches encoded spaces. Example: " my id " trims to "my id" and becomes
        // "my%20id". Null becomes an empty segment.
        return URLEncoder.encode(value == null ? "" : value.trim(), StandardCharsets.UTF_8).replace("+", "%20");
    }

    public CompletableFuture<JsonObject> inviteMember(String communityId, String usernameOrUuid) {
        JsonObject body = new JsonObject();
        // The key is "username", but it carries whatever the caller passes, trimmed, with null
        // becoming "".
        body.addProperty("username", usernameOrUuid == null ? "" : usernameOrUuid.trim());
        return postJson(baseUrl + "/api/community/communities/" + communityId + "/invite", body);
    }

    public CompletableFuture<JsonArray> inviteSuggestions(String communityId, String prefix) {
        // Both the path segment and the query value use encodePath, so a space in the prefix
        // travels as "%20".
        return getArray(baseUrl + "/api/community/communities/" + encodePath(communityId)
                + "/invite-suggestions?q=" + encodePath(prefix));
    }

    public CompletableFuture<JsonObject> adminResetTechnologyMissions(
            boolean confirm, String operationId) {
        JsonObject body = new JsonObject();
        body.addProperty("confirm", confirm);
        // confirmation and operation_id are added only when confirm is true. With confirm false
        // the body is just {"confirm":false}.
        if (confirm) {
            body.addProperty("confirmation", "RESET_TECHNOLOGY_MISSIONS_ALL");
            body.addProperty("operation_id", operationId);
        }
        return postJson(baseUrl + "/api/community/admin/technology-missions/reset", body);
    }

    public CompletableFuture<JsonObject> respondInvite(String inviteId, boolean accept) {
        JsonObject body = new JsonObject();
        body.addProperty("accept", accept);
        return postJson(baseUrl + "/api/community/invites/" + inviteId + "/respond", body);
    }

    public CompletableFuture<JsonObject> adminUpdateIdentity(
            String communityId, String field, String value, long revision) {
        JsonObject body = new JsonObject();
        // field becomes the JSON key itself, so the caller picks which identity attribute changes.
        // expected_revision is always sent, negative values included.
        body.addProperty(field, value);
        body.addProperty("expected_revision", revision);
        return postJson(baseUrl + "/api/community/admin/communities/"
                + encodePath(communityId) + "/identity", body);
    }

    public CompletableFuture<JsonObject> fetchTreasury(String communityId) {
        return getJson(baseUrl + "/api/community/communities/" + communityId + "/treasury");
    }

    public CompletableFuture<JsonArray> fetchMarket(String communityId) {
        return getArray(baseUrl + "/api/community/communities/" + communityId + "/market");
    }

    public CompletableFuture<JsonArray> fetchMarketOrders(String communityId) {
        return getArray(baseUrl + "/api/community/communities/" + communityId + "/market/orders");
    }

    public CompletableFuture<JsonObject> fetchManagedEvent(String eventId) {
        return getJson(baseUrl + "/api/events/" + encodePath(eventId));
    }

    public CompletableFuture<JsonObject> fetchManagement(
            String cid, String section, String after) {
        // Defaults eventScope to false, which leaves the scope parameter off the URL.
        return fetchManagement(cid, section, after, false);
    }

    public CompletableFuture<JsonObject> fetchManagement(
            String cid, String section, String after, boolean eventScope) {
        // section and after both go through encodePath, and a null after becomes an empty value,
        // giving "&after=" with nothing following.
        return getJson(baseUrl + "/api/community/communities/" + encodePath(cid)
                + "/manage?section=" + encodePath(section) + "&after="
                + encodePath(after == null ? "" : after)
                + (eventScope ? "&scope=event" : ""));
    }

    public CompletableFuture<JsonObject> manageEquipment(String cid, JsonObject body) {
        return postJson(baseUrl + "/api/community/communities/" + encodePath(cid)
                + "/manage/equipment", body);
    }

    public CompletableFuture<JsonObject> fetchCommunityBoard(String boardId) {
        return getJson(baseUrl + "/api/community/boards/" + encodePath(boardId));
    }

    public CompletableFuture<JsonObject> fetchCommunityBoardPosts(
            String boardId, int page, int limit) {
        // page and limit are each raised to at least 1, and limit has no upper bound here.
        return getJson(communityBoardPath(boardId) + "/posts?page="
                + Math.max(1, page) + "&limit=" + Math.max(1, limit));
    }

    public CompletableFuture<JsonObject> createCommunityBoardPost(
            String boardId, JsonObject body) {
        return postJson(communityBoardPath(boardId) + "/posts", body);
    }

    public CompletableFuture<JsonObject> updateCommunityBoardPost(
            String boardId, String postId, JsonObject body) {
        return patchJson(communityBoardPath(boardId) + "/posts/"
                + encodePath(postId), body);
    }

    public CompletableFuture<JsonObject> deleteCommunityBoardPost(
            String boardId, String postId) {
        // Sends an empty JSON object because sendJson always attaches a body, even to a DELETE.
        return sendJson(communityBoardPath(boardId) + "/posts/"
                + encodePath(postId), "DELETE", new JsonObject());
    }

    public CompletableFuture<JsonObject> recordCommunityBoardPostView(
            String boardId, String postId) {
        // Records a view as a POST with an empty body.
        return postJson(communityBoardPath(boardId) + "/posts/"
                + encodePath(postId) + "/view", new JsonObject());
    }

    private String communityBoardPath(String boardId) {
        // Every board call builds on this prefix, so boardId is always encoded the same way.
        return baseUrl + "/api/community/boards/" + encodePath(boardId);
    }

    public CompletableFuture<JsonObject> createCommunityAuction(String cid, String slot) {
        JsonObject body = new JsonObject();
        body.addProperty("community_id", cid);
        body.addProperty("slot", slot);
        // The idempotency key is random on each call, so repeating this method sends a new key
        // every time.
        body.addProperty("idempotency_key", UUID.randomUUID().toString());
        // Builds house_id from cid and slot: cid "abc" with slot "North" gives
        // "community_abc_north". Locale.ROOT keeps the lower-casing independent of the system
        // language, and slot must be non-null.
        body.addProperty("house_id", "community_" + cid + "_" + slot.toLowerCase(Locale.ROOT));
        return postJson(baseUrl + "/api/auctions/community/houses", body);
    }

    public CompletableFuture<JsonObject> fetchPublicMarket(String cid, String after) {
        // after goes through encodePath, so a null cursor is sent as an empty value.
        return getJson(baseUrl + "/api/community/communities/" + encodePath(cid)
                + "/market/public?after=" + encodePath(after));
    }

    public CompletableFuture<JsonObject> fetchMarketDashboard(String communityId) {
        return getJson(baseUrl + "/api/community/communities/" + encodePath(communityId)
                + "/market/dashboard");
    }

    public CompletableFuture<JsonArray> fetchAudit(String communityId) {
        // The audit request always asks for 100 entries.
        return getArray(baseUrl + "/api/community/communities/" + communityId + "/audit?limit=100");
    }

    public CompletableFuture<JsonObject> createManualListing(String communityId, String itemId,
                                                             String displayName, int quantity, double priceLwc,
                                                             JsonObject descriptor) {
        JsonObject body = new JsonObject();
        // Manual listings are priced in LWC as a double. A null descriptor is replaced by an empty
        // object, so the key is always present.
        body.addProperty("kind", "MANUAL_MC");
        body.addProperty("item_id", itemId);
        body.addProperty("display_name", displayName);
        body.addProperty("quantity", quantity);
        body.addProperty("price_lwc", priceLwc);
        body.add("descriptor", descriptor == null ? new JsonObject() : descriptor);
        return postJson(baseUrl + "/api/community/communities/" + communityId + "/market/listings", body);
    }

    public CompletableFuture<JsonObject> createManualListingPokedollar(
            String communityId, String itemId, String displayName, int quantity,
            long pricePokedollar, JsonObject descriptor) {
        JsonObject body = new JsonObject();
        body.addProperty("kind", "MANUAL_MC");
        body.addProperty("item_id", itemId);
        body.addProperty("display_name", displayName);
        body.addProperty("quantity", quantity);
        // Same body shape as the LWC variant, but the price is a whole long under
        // price_pokedollar, and the path encodes communityId with encodePath.
        body.addProperty("price_pokedollar", pricePokedollar);
        body.add("descriptor", descriptor == null ? new JsonObject() : descriptor);
        return postJson(baseUrl + "/api/community/communities/"
                + encodePath(communityId) + "/market/listings", body);
    }

    public CompletableFuture<JsonObject> createBackpackListing(String communityId, String instanceId,
                                                               int quantity, double priceLwc) {
        JsonObject body = new JsonObject();
        // Backpack listings point to an owned item through instance_id and send no descriptor.
        body.addProperty("kind", "BACKPACK");
        body.addProperty("instance_id", instanceId);
        body.addProperty("quantity", quantity);
        body.addProperty("price_lwc", priceLwc);
        return postJson(baseUrl + "/api/community/communities/" + communityId + "/market/listings", body);
    }

    public CompletableFuture<JsonObject> createBackpackListingPokedollar(
            String communityId, String instanceId, int quantity, long pricePokedollar) {
        JsonObject body = new JsonObject();
        body.addProperty("kind", "BACKPACK");
        body.addProperty("instance_id", instanceId);
        body.addProperty("quantity", quantity);
        body.addProperty("price_pokedollar", pricePokedollar);
        return postJson(baseUrl + "/api/community/communities/"
                + encodePath(communityId) + "/market/listings", body);
    }

    public CompletableFuture<JsonObject> buyListing(String listingId) {
        // Delegates with no quote, which leaves quote_id out of the body.
        return buyListing(listingId, null);
    }

    public CompletableFuture<JsonObject> buyListing(String listingId, String quoteId) {
        JsonObject body = new JsonObject();
        // A fresh idempotency key is made on every call, and quote_id is added only when it is
        // non-blank.
        body.addProperty("idempotency_key", "community-market-buy-" + UUID.randomUUID());
        if (quoteId != null && !quoteId.isBlank()) {
            body.addProperty("quote_id", quoteId);
        }
        return postJson(baseUrl + "/api/community/market/listings/" + listingId + "/buy", body);
    }

    public CompletableFuture<JsonObject> quoteMarketListing(String listingId) {
        return postJson(
                baseUrl + "/api/community/market/listings/" + listingId + "/quote",
                new JsonObject());
    }

    public CompletableFuture<JsonObject> cancelListing(String listingId, long expectedRevision) {
        JsonObject body = new JsonObject();
        // Cancelling always sends expected_revision with no sentinel check, inside the body of a
        // DELETE.
        body.addProperty("expected_revision", expectedRevision);
        return sendJson(baseUrl + "/api/community/market/listings/" + listingId, "DELETE", body);
    }

    public CompletableFuture<JsonObject> revalidateLegacyListing(String listingId, JsonObject descriptor) {
        JsonObject body = new JsonObject();
        body.add("descriptor", descriptor == null ? new JsonObject() : descriptor);
        // Revalidation always asks for a seven-day expiry.
        body.addProperty("expires_days", 7);
        return postJson(baseUrl + "/api/community/market/listings/" + listingId + "/revalidate", body);
    }

    public CompletableFuture<JsonObject> confirmMarketDelivery(String orderId, long expectedRevision) {
        JsonObject body = new JsonObject();
        // expected_revision is always sent here and in cancelMarketOrder below, with no check for
        // negative values.
        body.addProperty("expected_revision", expectedRevision);
        return postJson(baseUrl + "/api/community/market/orders/" + orderId + "/confirm-delivery", body);
    }

    public CompletableFuture<JsonObject> cancelMarketOrder(String orderId, long expectedRevision) {
        JsonObject body = new JsonObject();
        body.addProperty("expected_revision", expectedRevision);
        return postJson(baseUrl + "/api/community/market/orders/" + orderId + "/cancel", body);
    }

    public CompletableFuture<JsonObject> transferOwnership(String communityId, String targetUuid) {
        JsonObject body = new JsonObject();
        body.addProperty("target_uuid", targetUuid);
        return postJson(baseUrl + "/api/community/communities/" + communityId + "/transfer-owner", body);
    }

    public CompletableFuture<JsonObject> updateMemberRole(String communityId, String targetUuid, String newRole, String actorUuid) {
        // The target member is in the path, the actor in the query and the community in the body,
        // all sent as a PATCH.
        String url = baseUrl + "/api/community/members/" + targetUuid + "/role?player_uuid=" + actorUuid;
        JsonObject body = new JsonObject();
        body.addProperty("community_id", communityId);
        body.addProperty("role", newRole);
        return patchJson(url, body);
    }

    public CompletableFuture<JsonObject> updateCommunity(String communityId, JsonObject data, String actorUuid) {
        // data is sent as the PATCH body exactly as the caller built it.
        String url = baseUrl + "/api/community/communities/" + communityId + "?player_uuid=" + actorUuid;
        return patchJson(url, data);
    }

    public CompletableFuture<JsonObject> createChannel(String communityId, String name, String parentId, String actorUuid, String roleRequired) {
        String url = baseUrl + "/api/community/communities/" + communityId + "/channels?player_uuid=" + actorUuid;
        JsonObject body = new JsonObject();
        body.addProperty("name", name);
        // parent_id and role_required are left out when null, so a top-level channel with no role
        // requirement sends only name.
        if (parentId != null) body.addProperty("parent_id", parentId);
        if (roleRequired != null) body.addProperty("role_required", roleRequired);
        return postJson(url, body);
    }

    public CompletableFuture<JsonObject> reorderChannel(String communityId, String channelId,
            String direction, String actorUuid, long expectedRevision) {
        String url = baseUrl + "/api/community/communities/" + communityId
                + "/channels/reorder?player_uuid=" + actorUuid;
        JsonObject body = new JsonObject();
        // This key is camelCase "channelId" while the other keys are snake_case; renaming it
        // changes the request the backend receives.
        body.addProperty("channelId", channelId);
        body.addProperty("direction", direction);
        body.addProperty("expected_revision", expectedRevision);
        return postJson(url, body);
    }

    // ── Leveling & Expertise ──

    public CompletableFuture<List<CommunityExpertise>> fetchCommunityExpertise(String communityId) {
        if (!SessionManager.isValidated()) {
            return unavailableSession();
        }
        String url = baseUrl + "/api/community/communities/" + communityId + "/expertise";
        HttpRequest request = newRequest(url).GET().build();

        return CLIENT.sendAsync(request, HttpResponse.BodyHandlers.ofString())
                .thenApply(resp -> {
                    requireSuccess(resp.statusCode(), resp.body());
                    // Follows the same pattern as members and channels: any parse error fails the
                    // future without wrapping.
                    com.google.gson.JsonArray arr = JsonParser.parseString(resp.body()).getAsJsonArray();
                    List<CommunityExpertise> list = new ArrayList<>();
                    for (JsonElement el : arr) {
                        list.add(GSON.fromJson(el, CommunityExpertise.class));
                    }
                    return list;
                });
    }

    public CompletableFuture<JsonObject> fetchProgression(String communityId) {
        return getJson(baseUrl + "/api/community/communities/" + communityId + "/progression");
    }

    public CompletableFuture<JsonObject> fetchPublicProgression(String communityId) {
        return getJson(baseUrl + "/api/community/communities/" + communityId + "/public-progression");
    }

    public CompletableFuture<JsonArray> fetchCommunityQuests(String communityId) {
        return getArray(baseUrl + "/api/community/communities/" + communityId + "/community-quests");
    }

    public CompletableFuture<JsonObject> createCommunityEventRewardPlan(
            String communityId,
            String eventId,
            int specialKeys,
            int normalKeys,
            JsonArray allocations,
            String actorUuid
    ) {
        String url = baseUrl + "/api/events/community/" + communityId + "/" + eventId
                + "/reward-plan?player_uuid=" + actorUuid;
        JsonObject body = new JsonObject();
        body.addProperty("special_keys", specialKeys);
        body.addProperty("normal_keys", normalKeys);
        // A null allocations array becomes an empty one, so the key is always present.
        body.add("allocations", allocations == null ? new JsonArray() : allocations);
        return postJson(url, body);
    }

    public CompletableFuture<JsonObject> settleCommunityEventRewardPlan(
            String communityId,
            String eventId,
            String actorUuid
    ) {
        String url = baseUrl + "/api/events/community/" + communityId + "/" + eventId
                + "/reward-plan/settle?player_uuid=" + actorUuid;
        // Settling posts an empty body, and every parameter travels in the URL.
        return postJson(url, new JsonObject());
    }

    public CompletableFuture<JsonObject> addCommunityExpertise(String communityId, String domain, int xp, String actorUuid) {
        String url = baseUrl + "/api/community/communities/" + communityId + "/expertise?player_uuid=" + actorUuid;
        JsonObject body = new JsonObject();
        body.addProperty("domain", domain);
        body.addProperty("xp", xp);
        return postJson(url, body);
    }

    public CompletableFuture<JsonObject> donateToTreasury(String communityId, double amount, String actorUuid) {
        // Convenience overload that makes a "community-donation-" key on each call. Use the
        // four-argument form to reuse one key across retries.
        return donateToTreasury(communityId, amount, actorUuid,
                "community-donation-" + UUID.randomUUID());
    }

    public CompletableFuture<JsonObject> donateToTreasury(
            String communityId, double amount, String actorUuid, String idempotencyKey) {
        String url = baseUrl + "/api/community/communities/" + communityId + "/treasury/donate?player_uuid=" + actorUuid;
        JsonObject body = new JsonObject();
        body.addProperty("amount", amount);
        body.addProperty("idempotency_key", idempotencyKey);
        return postJson(url, body);
    }

    public CompletableFuture<JsonObject> upgradeExpertise(String communityId, String domain, String actorUuid, int expectedLevel) {
        String url = baseUrl + "/api/community/communities/" + communityId + "/expertise/upgrade?player_uuid=" + actorUuid;
        JsonObject body = new JsonObject();
        body.addProperty("domain", domain);
        body.addProperty("expected_level", expectedLevel);
        // Sends the domain with the level the caller expects to upgrade from, plus a fresh key on
        // each call.
        body.addProperty("idempotency_key", "community-tech-" + UUID.randomUUID());
        return postJson(url, body);
    }

    public CompletableFuture<JsonObject> fetchTechnologyQuote(
            String communityId, String domain, int expectedLevel) {
        // domain and expectedLevel are placed in the path and query as given.
        return getJson(baseUrl + "/api/community/communities/" + communityId
                + "/technologies/" + domain + "/quote?expected_level=" + expectedLevel);
    }

    public CompletableFuture<JsonObject> upgradeTechnology(
            String communityId, String quoteId, String actorUuid) {
        // Delegates with a null signature, which leaves signature out of the body.
        return upgradeTechnology(communityId, quoteId, null, actorUuid);
    }

    public CompletableFuture<JsonObject> upgradeTechnology(
            String communityId, String quoteId, String signature, String actorUuid) {
        // Posts to the same expertise/upgrade endpoint as upgradeExpertise, but sends quote_id
        // instead of domain and expected_level.
        String url = baseUrl + "/api/community/communities/" + communityId
                + "/expertise/upgrade?player_uuid=" + actorUuid;
        JsonObject body = new JsonObject();
        body.addProperty("quote_id", quoteId);
        if (signature != null && !signature.isBlank()) {
            body.addProperty("signature", signature);
        }
        body.addProperty("idempotency_key", "community-tech-" + UUID.randomUUID());
        return postJson(url, body);
    }

    // ── Quests ──

    public CompletableFuture<JsonArray> fetchQuests(String communityId) {
        if (!SessionManager.isValidated()) {
            return unavailableSession();
        }
        String url = baseUrl + "/api/community/communities/" + communityId + "/quests";
        HttpRequest request = newRequest(url).GET().build();

        // Does the same as getArray but fails with its own code,
        // invalid_community_quests_response.
        return SharedHttpClient.sendStringAsync(request).thenApply(resp -> {
            requireSuccess(resp.statusCode(), resp.body());
            try {
                return JsonParser.parseString(resp.body()).getAsJsonArray();
            } catch (Exception e) {
                throw new IllegalStateException("invalid_community_quests_response", e);
            }
        });
    }

    public CompletableFuture<JsonObject> fetchRepresentativeNpcs(String communityId, String actorUuid) {
        return getJson(baseUrl + "/api/community/communities/" + communityId
                + "/representative-npcs?player_uuid=" + actorUuid);
    }

    public CompletableFuture<JsonObject> upsertRepresentativeNpc(
            String communityId, String kind, double x, double y, double z, float yaw, float pitch,
            long expectedRevision, String actorUuid) {
        JsonObject body = new JsonObject();
        // Position and angles are always sent, with yaw and pitch widened from float.
        body.addProperty("x", x); body.addProperty("y", y); body.addProperty("z", z);
        body.addProperty("yaw", yaw); body.addProperty("pitch", pitch);
        body.addProperty("request_id", "community-npc-" + UUID.randomUUID());
        // A negative revision leaves expected_revision out. Here kind and actorUuid are joined as
        // given, while deleteRepresentativeNpc encodes them.
        if (expectedRevision >= 0L) body.addProperty("expected_revision", expectedRevision);
        return sendJson(baseUrl + "/api/community/communities/" + communityId
                + "/representative-npcs/" + kind + "?player_uuid=" + actorUuid, "PUT", body);
    }

    public CompletableFuture<JsonObject> deleteRepresentativeNpc(
            String communityId, String kind, long expectedRevision, String actorUuid) {
        JsonObject body = new JsonObject();
        body.addProperty("request_id", "community-npc-delete-" + UUID.randomUUID());
        body.addProperty("expected_revision", expectedRevision);
        // Deletion always sends expected_revision and encodes every path and query piece.
        return sendJson(baseUrl + "/api/community/communities/" + encodePath(communityId)
                + "/representative-npcs/" + encodePath(kind)
                + "?player_uuid=" + encodePath(actorUuid), "DELETE", body);
    }

    public CompletableFuture<JsonObject> deleteChannel(String communityId, String channelId, String actorUuid, long expectedRevision) {
        if (!SessionManager.isValidated()) {
            return unavailableSession();
        }
        // expected_revision travels in the query because this DELETE is built with no body, unlike
        // the DELETE calls that go through sendJson.
        String url = baseUrl + "/api/community/communities/" + communityId + "/channels/" + channelId
                + "?player_uuid=" + actorUuid + "&expected_revision=" + expectedRevision;
        HttpRequest request = newRequest(url).header("Content-Type", "application/json").DELETE().build();
        return CLIENT.sendAsync(request, HttpResponse.BodyHandlers.ofString())
                .thenApply(resp -> parseObjectResponse(resp.statusCode(), resp.body()));
    }

    // ── Helpers ──

    private CompletableFuture<JsonObject> postJson(String url, JsonObject body) {
        return sendJson(url, "POST", body);
    }

    // ── Community Shop ──

    public CompletableFuture<JsonObject> fetchShop(String communityId) {
        return getJson(shopPath(communityId) + "/shop");
    }

    public CompletableFuture<JsonObject> fetchParticipation(String communityId) {
        return getJson(shopPath(communityId) + "/participation");
    }

    public CompletableFuture<JsonObject> fetchParticipationHistory(
            String communityId, int page) {
        // History pages are clamped at 0, not at 1 as in the board and moderation paging methods.
        return getJson(shopPath(communityId)
                + "/participation/history?page=" + Math.max(0, page));
    }

    public CompletableFuture<JsonObject> purchaseShopOffer(
            String communityId, String rotationId, String offerId, String requestKey) {
        JsonObject body = new JsonObject();
        body.addProperty("rotation_id", rotationId);
        body.addProperty("offer_id", offerId);
        // requestKey is sent as given, so the caller decides whether a repeated purchase reuses
        // it, unlike the methods that make a key on each call.
        body.addProperty("request_key", requestKey);
        return postJson(shopPath(communityId) + "/shop/purchases", body);
    }

    private String shopPath(String communityId) {
        // Calls URLEncoder directly, so unlike encodePath there is no trim and spaces become "+".
        // A null communityId throws NullPointerException synchronously rather than returning a
        // failed future.
        return baseUrl + "/api/community/communities/"
                + URLEncoder.encode(communityId, StandardCharsets.UTF_8);
    }

    private CompletableFuture<JsonObject> getJson(String url) {
        if (!SessionManager.isValidated()) {
            return unavailableSession();
        }
        CompletableFuture<HttpResponse<String>> request =
                SharedHttpClient.sendStringAsync(newRequest(url).GET().build());
        // The returned future is this thenApply stage, not the HTTP future, so cancelling it would
        // not reach request without the hook below.
        CompletableFuture<JsonObject> result = request.thenApply(resp ->
                parseObjectResponse(resp.statusCode(), resp.body()));
        // Cancelling the returned future also cancels the underlying HTTP request.
        result.whenComplete((value, error) -> {
            // whenComplete runs on every completion, whether success, failure or cancel, but only
            // a cancelled result is passed on with cancel(true).
            if (result.isCancelled()) request.cancel(true);
        });
        return result;
    }

    private CompletableFuture<JsonArray> getArray(String url) {
        if (!SessionManager.isValidated()) {
            return unavailableSession();
        }
        // Checks the status before parsing, and a non-array body or a syntax error becomes
        // invalid_community_array_response.
        return SharedHttpClient.sendStringAsync(newRequest(url).GET().build()).thenApply(resp -> {
            requireSuccess(resp.statusCode(), resp.body());
            try {
                return JsonParser.parseString(resp.body()).getAsJsonArray();
            } catch (Exception error) {
                throw new IllegalStateException("invalid_community_array_response", error);
            }
        });
    }

    private CompletableFuture<JsonObject> patchJson(String url, JsonObject body) {
        return sendJson(url, "PATCH", body);
    }

    /**
     * The one send path for POST, PATCH, PUT and DELETE with a body. The session guard here also
     * covers every action method that does not check the session itself.
     */
    private CompletableFuture<JsonObject> sendJson(String url, String method, JsonObject body) {
        if (!SessionManager.isValidated()) {
            return unavailableSession();
        }
        // The method string is used verbatim, so even DELETE requests carry a serialized JSON body
        // and a Content-Type header.
        HttpRequest request = newRequest(url)
                .header("Content-Type", "application/json")
                .method(method, HttpRequest.BodyPublishers.ofString(GSON.toJson(body)))
                .build();
        return CLIENT.sendAsync(request, HttpResponse.BodyHandlers.ofString())
            .thenApply(resp -> parseObjectResponse(resp.statusCode(), resp.body()));
    }

    private JsonObject parseObjectResponse(int statusCode, String body) {
        // Only 2xx counts as success, and anything else goes to apiException. A success body that
        // is not an object, such as an array or empty text, becomes
        // invalid_community_api_response.
        if (statusCode >= 200 && statusCode < 300) {
            try {
                return JsonParser.parseString(body).getAsJsonObject();
            } catch (Exception e) {
                throw new IllegalStateException("invalid_community_api_response", e);
            }
        }
        throw apiException(statusCode, body);
    }

    private void requireSuccess(int statusCode, String body) {
        // Applies the same 2xx rule as parseObjectResponse but leaves parsing to the caller.
        if (statusCode >= 200 && statusCode < 300) {
            return;
        }
        throw apiException(statusCode, body);
    }

    /**
     * Generic so every return type can share it. The future is already failed, so dependent stages
     * run at once and no request is built.
     */
    private static <T> CompletableFuture<T> unavailableSession() {
        return CompletableFuture.failedFuture(
                new IllegalStateException("community_session_not_validated"));
    }

    private RuntimeException apiException(int statusCode, String body) {
        // Starts from community_api_error and uses the body's "error" string when it can be read.
        // Any parse failure is ignored, so even a non-JSON body yields an exception. Example:
        // status 409 with {"error":"revision_conflict"} gives "revision_conflict [HTTP 409]".
        String code = "community_api_error";
        try {
            JsonObject obj = JsonParser.parseString(body).getAsJsonObject();
            if (obj.has("error")) {
                code = obj.get("error").getAsString();
            }
        } catch (Exception ignored) {
        }
        return new RuntimeException(code + " [HTTP " + statusCode + "]");
    }

    private HttpRequest.Builder newRequest(String url) {
        // Reads the session key and player UUID when each request is built, so a request carries
        // the values current at that moment.
        String key = BackendSync.activeSessionKey;
        String actorUuid = SessionManager.getAuthenticatedPlayerUuid();
        // Null session values become empty header values, and each request times out after 10
        // seconds.
        return VelneZaHttpRequests.newBuilder()
                .uri(URI.create(url))
                .header("X-Session-Key", key != null ? key : "")
                .header("X-Player-UUID", actorUuid != null ? actorUuid : "")
                .timeout(Duration.ofSeconds(10));
    }

}
