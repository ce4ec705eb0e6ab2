/*
 * Sends Portal Teams group actions to a REST backend and returns results through success and error
 * callbacks. Each public method builds a URL under getBaseUrl, plus a JSON body where needed, then
 * calls getAsync, postAsync or patchAsync (all of which go through executeAsync) or deleteAsync.
 * Before sending, both paths check that the session is validated and, if not, wait on the shared
 * refresh future from refreshSessionOnce. The blocking send runs on HttpExecutor through
 * sendWithSessionRetry, which reattaches the current session headers and retries once after a 401
 * if a refresh succeeds. Responses are unwrapped from the success/data envelope, errors become
 * localized messages, and every callback is handed to scheduleOnRenderThread.
 */
package net.velneza.portalteams;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;

import java.io.IOException;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.function.Consumer;

import net.velneza.client.session.SessionManager;
import net.velneza.config.VelneZaConfig;
import net.velneza.util.HttpExecutor;
import net.velneza.util.VelneZaHttpRequests;
import net.velneza.util.SharedHttpClient;
import net.minecraft.class_310;

/**
 * Service global REST pour les groupes.
 * Toutes les actions passent par l'API REST.
 */
public class GroupApiService {

    /**
     * Get the current base URL from config, or the default one if none is set.
     */
    private String getBaseUrl() {
        String url = VelneZaConfig.getResolvedBackendUrl();
        // A trailing slash is stripped before the API path is appended, so a configured base of
        // "X/" and one of "X" both give "X/api/v1/portalteams". A null or empty setting falls back
        // to the fixed default host.
        if (url != null && !url.isEmpty()) {
            if (url.endsWith("/")) {
                url = url.substring(0, url.length() - 1);
            }
            return url + "/api/v1/portalteams";
        }
        return "https://api.backend.example/api/v1/portalteams";
    }
    
    /**
     * Applied to each new request. It is also the fallback when a rebuilt request carries no
     * timeout of its own.
     */
    private static final Duration TIMEOUT = Duration.ofSeconds(10);
    /**
     * Created lazily by get() and then shared by every caller of the service.
     */
    private static GroupApiService INSTANCE;
    /**
     * Guards sessionRefreshInFlight, so concurrent callers that need a session refresh join one
     * future instead of each starting a sync.
     */
    private static final Object SESSION_REFRESH_LOCK = new Object();
    /**
     * Holds the most recent session sync future. It is replaced only after it has completed.
     */
    private static CompletableFuture<Boolean> sessionRefreshInFlight;
    
    private final HttpClient http;
    private final Gson gson;
    
    private GroupApiService() {
        // Every request goes through the shared HttpClient instead of a per-service client.
        this.http = SharedHttpClient.INSTANCE;
        this.gson = new GsonBuilder().create();
    }
    
    /**
     * Returns the single service instance, creating it on the first call.
     */
    public static GroupApiService get() {
        if (INSTANCE == null) {
            INSTANCE = new GroupApiService();
        }
        return INSTANCE;
    }
    
    // ===== LISTINGS =====
    
    /**
     * Récupère les listings avec filtres optionnels.
     */
    public void fetchListings(
        GroupListing.ActivityType typeFilter,
        GroupListing.EntryMode modeFilter,
        String searchQuery,
        int page,
        Consumer<GroupListing.ListResponse> onSuccess,
        Consumer<String> onError
    ) {
        // Page size is fixed at 20, and filters are appended only when set. For example, page 2
        // with RAID, no mode and query "a b" gives "/listings?page=2&limit=20&type=raid&q=a+b".
        // Enum names are lowercased to match their serialized names, and URLEncoder turns the
        // space into a plus sign.
        StringBuilder url = new StringBuilder(getBaseUrl() + "/listings?page=" + page + "&limit=20");
        if (typeFilter != null) url.append("&type=").append(typeFilter.name().toLowerCase());
        if (modeFilter != null) url.append("&mode=").append(modeFilter.name().toLowerCase());
        if (searchQuery != null && !searchQuery.isBlank()) url.append("&q=").append(urlEncode(searchQuery));
        
        getAsync(url.toString(), GroupListing.ListResponse.class, onSuccess, onError);
    }
    
    /**
     * Récupère un listing spécifique.
     */
    public void fetchListing(String id, Consumer<GroupListing> onSuccess, Consumer<String> onError) {
        getAsync(getBaseUrl() + "/listings/" + id, GroupListing.class, onSuccess, onError);
    }

    /**
     * Récupère le groupe actuel d'un joueur.
     */
    public void fetchPlayerGroup(String uuid, Consumer<GroupListing> onSuccess, Consumer<String> onError) {
        getAsync(getBaseUrl() + "/players/" + uuid + "/group", GroupListing.class, onSuccess, onError);
    }

    public void fetchOnlinePlayers(Consumer<OnlinePlayersResponse> onSuccess, Consumer<String> onError) {
        getAsync(getBaseUrl() + "/players/online", OnlinePlayersResponse.class, onSuccess, onError);
    }

    /**
     * Response shape for fetchOnlinePlayers. The list starts empty, so it is non-null when the
     * backend omits the players field.
     */
    public static final class OnlinePlayersResponse {
        public List<OnlinePlayer> players = new ArrayList<>();
    }

    public static final class OnlinePlayer {
        /**
         * Empty-string defaults keep uuid and name non-null when they are absent from the JSON.
         */
        public String uuid = "";
        public String name = "";
    }

    // ===== LISTINGS ACTIONS =====

    /**
     * Crée un nouveau listing de groupe.
     */
    public void createListing(
        GroupListing.CreateRequest request,
        Consumer<GroupListing> onSuccess,
        Consumer<String> onError
    ) {
        // Gson leaves null strings and lists out of the body by default, but ints and booleans
        // from the request are always sent.
        postAsync(getBaseUrl() + "/listings", gson.toJson(request), GroupListing.class, onSuccess, onError);
    }
    
    /**
     * Demande de rejoindre un groupe (Apply).
     */
    public void requestToJoin(
        String listingId,
        GroupListing.JoinRequest request,
        Consumer<Boolean> onSuccess,
        Consumer<String> onError
    ) {
        // The Boolean result is true when an enveloped response has non-null data, or when a 2xx
        // body lacks the envelope (see executeAsync).
        postAsync(getBaseUrl() + "/listings/" + listingId + "/request", gson.toJson(request), Boolean.class, onSuccess, onError);
    }

    /**
     * Répond à une demande pour rejoindre le groupe (accepter ou refuser).
     */
    public void respondToRequest(
        String listingId,
        GroupListing.RespondRequest request,
        Consumer<GroupListing> onSuccess,
        Consumer<String> onError
    ) {
        postAsync(getBaseUrl() + "/listings/" + listingId + "/respond", gson.toJson(request), GroupListing.class, onSuccess, onError);
    }

    /**
     * Le chef/capitaine de groupe invite un joueur Minecraft à rejoindre son groupe.
     */
    public void invitePlayer(
        String listingId,
        String leaderUuid,
        String targetName,
        Consumer<Boolean> onSuccess,
        Consumer<String> onError
    ) {
        JsonObject body = new JsonObject();
        // The inviter goes in as requester_uuid, and the target is identified by name only, not by
        // UUID.
        body.addProperty("requester_uuid", leaderUuid);
        body.addProperty("target_name", targetName);
        postAsync(getBaseUrl() + "/listings/" + listingId + "/invite", gson.toJson(body), Boolean.class, onSuccess, onError);
    }


    /**
     * Promeut un membre (par UUID et/ou nom) comme chef du groupe.
     * La source est "party_command" ou, par défaut, "portal_team".
     */
    public void promoteMember(
        String listingId,
        String targetUuid,
        String targetName,
        String source,
        Consumer<GroupListing> onSuccess,
        Consumer<String> onError
    ) {
        JsonObject body = new JsonObject();
        // UUID and name are each sent only when non-blank, so the backend may receive one of them,
        // both, or neither.
        if (targetUuid != null && !targetUuid.isBlank()) body.addProperty("target_uuid", targetUuid);
        if (targetName != null && !targetName.isBlank()) body.addProperty("target_name", targetName);
        // The comparison is exact and case-sensitive: "party_command" passes through, while null,
        // "PARTY_COMMAND" or any other value is sent as "portal_team".
        body.addProperty("source", "party_command".equals(source) ? "party_command" : "portal_team");
        postAsync(getBaseUrl() + "/listings/" + listingId + "/promote", gson.toJson(body), GroupListing.class, onSuccess, onError);
    }
    /**
     * Refuse une invitation Minecraft reçue dans Portal Teams.
     */
    public void refuseInvite(
        String listingId,
        String playerUuid,
        Consumer<Boolean> onSuccess,
        Consumer<String> onError
    ) {
        // Hand-built JSON holding the single player_uuid field instead of a Gson-serialized
        // object.
        String body = "{\"player_uuid\":\"" + playerUuid + "\"}";
        postAsync(getBaseUrl() + "/listings/" + listingId + "/invites/refuse", body, Boolean.class, onSuccess, onError);
    }

    /**
     * Permet à un joueur d'annuler sa propre demande.
     */
    public void cancelJoinRequest(
        String listingId,
        String playerUuid,
        Consumer<Boolean> onSuccess,
        Consumer<String> onError
    ) {
        // Removes the player's own request by DELETE. Success is reported as true without parsing
        // a body.
        deleteAsync(getBaseUrl() + "/listings/" + listingId + "/requests/" + playerUuid, onSuccess, onError);
    }

    /**
     * Signale au backend une phase de synchronisation de la Party (avec cible et raison optionnelles).
     */
    public void reportPartyPhase(
        String listingId,
        String phase,
        String targetUuid,
        String reason,
        Consumer<GroupListing> onSuccess,
        Consumer<String> onError
    ) {
        JsonObject body = new JsonObject();
        body.addProperty("phase", phase);
        // The actor is always the current identity, not a parameter. Target and reason are left
        // out of the body when null.
        body.addProperty("actor_uuid", PortalTeamsIdentity.currentUuid());
        if (targetUuid != null) body.addProperty("target_uuid", targetUuid);
        if (reason != null) body.addProperty("reason", reason);
        postAsync(getBaseUrl() + "/listings/" + listingId + "/party-sync", gson.toJson(body), GroupListing.class, onSuccess, onError);
    }

    /**
     * Signale au backend une phase de synchronisation du leadership.
     */
    public void reportLeadershipPhase(
        String listingId,
        JsonObject body,
        Consumer<JsonObject> onSuccess,
        Consumer<String> onError
    ) {
        // A null body is replaced by an empty object. Otherwise the caller's own object is changed
        // in place when actor_uuid is added before sending.
        if (body == null) body = new JsonObject();
        body.addProperty("actor_uuid", PortalTeamsIdentity.currentUuid());
        // The result stays a raw JsonObject, so callers read its fields themselves.
        postAsync(getBaseUrl() + "/listings/" + listingId + "/leadership-sync", gson.toJson(body), JsonObject.class, onSuccess, onError);
    }

    /**
     * Modifie un listing (titre/expiration/description).
     */
    public void editListing(
        String listingId,
        GroupListing.EditRequest request,
        Consumer<GroupListing> onSuccess,
        Consumer<String> onError
    ) {
        // PATCH on the listing itself. Fields left null in EditRequest are omitted from the body
        // under Gson's default null handling.
        patchAsync(getBaseUrl() + "/listings/" + listingId, gson.toJson(request), GroupListing.class, onSuccess, onError);
    }
    
    /**
     * Quitte un groupe.
     */
    public void leaveListing(String listingId, String playerUuid, Consumer<Boolean> onSuccess, Consumer<String> onError) {
        // Leaving is a member removal where the requester is the player themself. kickMember uses
        // the same path with the leader as requester.
        deleteAsync(getBaseUrl() + "/listings/" + listingId + "/members/" + playerUuid + "?requester=" + playerUuid, onSuccess, onError);
    }
    
    /**
     * Expulse un membre (leader only).
     */
    public void kickMember(String listingId, String targetUuid, String leaderUuid, Consumer<Boolean> onSuccess, Consumer<String> onError) {
        deleteAsync(getBaseUrl() + "/listings/" + listingId + "/members/" + targetUuid + "?requester=" + leaderUuid, onSuccess, onError);
    }
    
    /**
     * Ferme un listing (leader only).
     */
    public void closeListing(String listingId, String leaderUuid, Consumer<Boolean> onSuccess, Consumer<String> onError) {
        deleteAsync(getBaseUrl() + "/listings/" + listingId + "?requester=" + leaderUuid, onSuccess, onError);
    }
    
    /**
     * Met à jour le statut.
     */
    public void updateStatus(
        String listingId,
        GroupListing.Status newStatus,
        String leaderUuid,
        Consumer<GroupListing> onSuccess,
        Consumer<String> onError
    ) {
        // The status name is lowercased to its wire form, so RUNNING becomes "running". newStatus
        // must be non-null because name() is called on it.
        String body = "{\"status\":\"" + newStatus.name().toLowerCase() + "\",\"requester\":\"" + leaderUuid + "\"}";
        patchAsync(getBaseUrl() + "/listings/" + listingId + "/status", body, GroupListing.class, onSuccess, onError);
    }
    
    /**
     * Builds a JSON request with auth headers read from the session and identity at build time.
     * sendWithSessionRetry replaces those headers again just before sending.
     */
    private HttpRequest.Builder newRequestBuilder(String url) {
        HttpRequest.Builder builder = VelneZaHttpRequests.newBuilder()
            .uri(URI.create(url))
            .timeout(TIMEOUT)
            .header("Content-Type", "application/json");

        // La clé de session est envoyée à la fois en x-session-key et en Authorization Bearer.
        String sessionKey = SessionManager.getSessionKey();
        // Both auth headers are added only for a non-empty key, so without a session the request
        // carries no credentials.
        if (sessionKey != null && !sessionKey.isEmpty()) {
            builder.header("x-session-key", sessionKey);
            builder.header("Authorization", "Bearer " + sessionKey);
        }

        String playerUuid = PortalTeamsIdentity.currentUuid();
        // isBlank is called directly on the result of currentUuid, so this code relies on that
        // result being non-null.
        if (!playerUuid.isBlank()) {
            builder.header("x-player-uuid", playerUuid);
        }
        return builder;
    }
    
    // ===== HTTP HELPERS =====
    
    private <T> void getAsync(String url, Class<T> type, Consumer<T> onSuccess, Consumer<String> onError) {
        // The three typed helpers differ only in HTTP method and body. Session gating, parsing and
        // callback dispatch all happen in executeAsync.
        HttpRequest req = newRequestBuilder(url).GET().build();
        executeAsync(req, type, onSuccess, onError);
    }
    
    private <T> void postAsync(String url, String body, Class<T> type, Consumer<T> onSuccess, Consumer<String> onError) {
        HttpRequest req = newRequestBuilder(url)
            .POST(HttpRequest.BodyPublishers.ofString(body))
            .build();
        executeAsync(req, type, onSuccess, onError);
    }
    
    private <T> void patchAsync(String url, String body, Class<T> type, Consumer<T> onSuccess, Consumer<String> onError) {
        HttpRequest req = newRequestBuilder(url)
            .method("PATCH", HttpRequest.BodyPublishers.ofString(body))
            .build();
        executeAsync(req, type, onSuccess, onError);
    }
    
    private void deleteAsync(String url, Consumer<Boolean> onSuccess, Consumer<String> onError) {
        // When the session is not validated, this waits for the shared refresh and then re-enters
        // with the same URL, so the request is built with the new session. If the refresh yields
        // false, the error callback receives the localized "session not validated" message.
        if (!SessionManager.isValidated()) {
            refreshSessionOnce().thenAccept(valid -> {
                if (valid) {
                    deleteAsync(url, onSuccess, onError);
                } else if (onError != null) {
                    scheduleOnRenderThread(() -> onError.accept(PortalTeamsI18n.tr("Session non validée", "Session not validated")));
                }
            });
            return;
        }
        HttpRequest req = newRequestBuilder(url).DELETE().build();
        // Runs the blocking send on HttpExecutor. Any status outside 200 to 299 is turned into an
        // exception that carries a readable message.
        CompletableFuture.supplyAsync(() -> {
            try {
                HttpResponse<String> resp = sendWithSessionRetry(req);
                if (resp.statusCode() < 200 || resp.statusCode() >= 300) {
                    String message = resp.body();
                    // For a JSON error body, the "error" field (or the raw body if that field is
                    // absent) and "error_code" go to PortalTeamsI18n.apiError. If the body does
                    // not parse, the raw body is kept as the message.
                    try {
                        JsonObject json = gson.fromJson(resp.body(), JsonObject.class);
                        String fallback = json.has("error") ? json.get("error").getAsString() : message;
                        String code = json.has("error_code") ? json.get("error_code").getAsString() : null;
                        message = PortalTeamsI18n.apiError(code, fallback);
                    } catch (Exception ignored) {
                    }
                    throw new RuntimeException(message);
                }
                return true;
            } catch (Exception e) {
                // Every failure, including the one thrown just above, is rewrapped with only its
                // message. The exceptionally handler then reads it from getCause() beneath
                // supplyAsync's CompletionException.
                throw new RuntimeException(e.getMessage());
            }
        }, HttpExecutor.INSTANCE).thenAccept(result -> scheduleOnRenderThread(() -> {
            if (onSuccess != null) onSuccess.accept(result);
        })).exceptionally(ex -> {
            // The cause is preferred because supplyAsync wraps whatever the supplier throws.
            final String err = ex.getCause() != null ? ex.getCause().getMessage() : ex.getMessage();
            scheduleOnRenderThread(() -> { if (onError != null) onError.accept(err); });
            return null;
        });
    }
    
    
    private <T> void executeAsync(HttpRequest req, Class<T> type, Consumer<T> onSuccess, Consumer<String> onError) {
        // Same session gate as deleteAsync, but the retry passes the request through
        // rebuildAuthenticatedRequest. Method and body are kept while the auth headers are
        // renewed.
        if (!SessionManager.isValidated()) {
            refreshSessionOnce().thenAccept(valid -> {
                if (valid) {
                    executeAsync(rebuildAuthenticatedRequest(req), type, onSuccess, onError);
                } else if (onError != null) {
                    scheduleOnRenderThread(() -> onError.accept(PortalTeamsI18n.tr("Session non validée", "Session not validated")));
                }
            });
            return;
        }
        CompletableFuture.supplyAsync(() -> {
            try {
                HttpResponse<String> resp = sendWithSessionRetry(req);
                if (resp.statusCode() >= 200 && resp.statusCode() < 300) {
                    String raw = resp.body();
                    // Enveloppe de réponse: { success, data, message, error }
                    if (raw.contains("\"success\":") && raw.contains("\"data\":")) {
                        GroupListing.ApiResponse<T> wrapper = gson.fromJson(
                            raw,
                            new TypeToken<GroupListing.ApiResponse<T>>(){}.getType()
                        );
                        // A Boolean caller gets whether data is non-null, so
                        // {"success":true,"data":null} gives false. Any other type gets data
                        // re-serialized to JSON and parsed as the requested class.
                        if (wrapper != null && wrapper.success) {
                            if (type == Boolean.class) {
                                @SuppressWarnings("unchecked")
                                T unchecked = (T) Boolean.valueOf(wrapper.data != null);
                                return unchecked;
                            }
                            return gson.fromJson(gson.toJson(wrapper.data), type);
                        }
                        // A success:false envelope is still a failure even on a 2xx status. It is
                        // reported with that 2xx code and the whole raw body.
                        if (wrapper != null && !wrapper.success) {
                            throw new RuntimeException("HTTP " + resp.statusCode() + ": " + raw);
                        }
                    }
                    // Reached for 2xx bodies without the envelope markers.
                    // Boolean callers then get true; other callers get the raw body parsed as
                    // type.
                    if (type == Boolean.class) {
                        @SuppressWarnings("unchecked")
                        T unchecked = (T) Boolean.TRUE;
                        return unchecked;
                    }
                    return gson.fromJson(raw, type);
                } else {
                    // The message embeds the status and body, so the exceptionally handler can
                    // pull JSON out of it.
                    throw new RuntimeException("HTTP " + resp.statusCode() + ": " + resp.body());
                }
            } catch (IOException | InterruptedException e) {
                // Only I/O errors and interruption are caught here. JSON parse errors and the
                // RuntimeExceptions above propagate unchanged.
                throw new RuntimeException(e.getMessage());
            }
        }, HttpExecutor.INSTANCE).thenAcceptAsync(result -> scheduleOnRenderThread(() -> {
            if (onSuccess != null) onSuccess.accept(result);
        })).exceptionally(ex -> {
            String error = ex.getCause() != null ? ex.getCause().getMessage() : ex.getMessage();
            // Parse JSON error bodies if present (e.g. "HTTP 403: {"error": "..."})
            if (error != null && error.contains("HTTP ")) {
                try {
                    // For example, "HTTP 403: {"message":"m","error":"e","error_code":"c"}" yields
                    // apiError("c", "m"), since message wins over error. If the text from the
                    // first "{" does not parse, or no "{" exists and substring throws, only the
                    // "HTTP nnn: " prefix is stripped.
                    String body = error.substring(error.indexOf("{"));
                    JsonObject json = gson.fromJson(body, JsonObject.class);
                    String errorCode = json.has("error_code") ? json.get("error_code").getAsString() : null;
                    if (json.has("message")) error = json.get("message").getAsString();
                    else if (json.has("error")) error = json.get("error").getAsString();
                    error = PortalTeamsI18n.apiError(errorCode, error);
                } catch (Exception ignored) {
                    // Clean up generic "HTTP 403: " if JSON fails
                    error = error.replaceAll("^HTTP \\d+: ", "");
                }
            }
            final String finalErr = error;
            scheduleOnRenderThread(() -> { if (onError != null) onError.accept(finalErr); });
            return null;
        });
    }


    /**
     * Sends with current auth headers. On a 401 it waits up to 12 seconds for the shared session
     * refresh and resends once. A refresh that fails, times out or yields false returns the
     * original 401 response. The second response is returned whatever its status, so there is at
     * most one retry. An interrupt while waiting propagates to the caller.
     */
    private HttpResponse<String> sendWithSessionRetry(HttpRequest request) throws IOException, InterruptedException {
        // The request is rebuilt even for the first send, so its headers reflect session state at
        // send time rather than at build time.
        HttpResponse<String> response = http.send(rebuildAuthenticatedRequest(request), HttpResponse.BodyHandlers.ofString());
        if (response.statusCode() != 401) return response;

        boolean recovered;
        try {
            recovered = refreshSessionOnce().get(12, TimeUnit.SECONDS);
        } catch (TimeoutException | ExecutionException e) {
            recovered = false;
        }
        if (!recovered) return response;

        return http.send(rebuildAuthenticatedRequest(request), HttpResponse.BodyHandlers.ofString());
    }

    /**
     * Copies the URI, timeout, method, body publisher and every other header. It drops
     * x-session-key, x-player-uuid and authorization whatever their case, then re-adds them from
     * the current session and identity. A stale key is therefore replaced, and no auth headers are
     * added when the key is blank.
     */
    private HttpRequest rebuildAuthenticatedRequest(HttpRequest original) {
        HttpRequest.Builder builder = VelneZaHttpRequests.newBuilder(original.uri())
            .timeout(original.timeout().orElse(TIMEOUT));

        original.headers().map().forEach((name, values) -> {
            if (name.equalsIgnoreCase("x-session-key") || name.equalsIgnoreCase("x-player-uuid") || name.equalsIgnoreCase("authorization")) {
                return;
            }
            values.forEach(value -> builder.header(name, value));
        });

        String sessionKey = SessionManager.getSessionKey();
        if (sessionKey != null && !sessionKey.isBlank()) {
            builder.header("x-session-key", sessionKey);
            builder.header("Authorization", "Bearer " + sessionKey);
        }
        String uuid = PortalTeamsIdentity.currentUuid();
        if (!uuid.isBlank()) builder.header("x-player-uuid", uuid);

        return builder.method(
            original.method(),
            original.bodyPublisher().orElse(HttpRequest.BodyPublishers.noBody())
        ).build();
    }

    /**
     * A new sync starts only when none exists or the last one has finished. Callers arriving while
     * one is running get the same future, so a burst of unauthenticated requests triggers a single
     * sync.
     */
    private static CompletableFuture<Boolean> refreshSessionOnce() {
        synchronized (SESSION_REFRESH_LOCK) {
            if (sessionRefreshInFlight == null || sessionRefreshInFlight.isDone()) {
                sessionRefreshInFlight = SessionManager.syncSessionFuture();
            }
            return sessionRefreshInFlight;
        }
    }

    /**
     * Hands r to the client object's execute when method_1551 returns non-null. Otherwise r runs
     * immediately on the calling thread.
     */
    private void scheduleOnRenderThread(Runnable r) {
        class_310 client = class_310.method_1551();
        if (client != null) client.execute(r);
        else r.run();
    }
    
    /**
     * UTF-8 form encoding, so spaces become "+". If encoding throws, the value is used unencoded.
     */
    private String urlEncode(String value) {
        try {
            return URLEncoder.encode(value, StandardCharsets.UTF_8.toString());
        } catch (Exception e) {
            return value;
        }
    }
}
