/*
 * Keeps one live WebSocket to the backend for Portal Teams and routes its JSON events to the group
 * session manager, the party bridge and other client state. init opens the socket with player and
 * session headers, close tears it down, and both bump a shared generation counter. Each listener
 * remembers the generation it was built for, so callbacks from a superseded socket neither clear
 * the current one nor report a loss. Text fragments are joined up to a size limit, parsed as an
 * event/payload envelope, and dispatched through class_310.method_1551().execute. Losses of the
 * current connection are reported to ReconnectCoordinator with their close status.
 */
package net.velneza.portalteams;

import com.google.gson.Gson;
import com.google.gson.JsonObject;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.WebSocket;
import java.util.concurrent.CompletionStage;
import java.util.concurrent.atomic.AtomicLong;

import net.velneza.client.mastery.MasteryClientState;
import net.velneza.client.phone.PhoneDataManager;
import net.velneza.client.phone.QuestManager;
import net.velneza.client.progression.ProgressionLevelUpEffects;
import net.velneza.client.session.SessionManager;
import net.velneza.config.VelneZaConfig;
import net.velneza.ranks.RankPromotionEffects;
import net.velneza.util.VelneZaDiagnostics;
import net.velneza.util.ReconnectCoordinator;
import net.velneza.util.SharedHttpClient;
import net.velneza.util.WebSocketMessageAccumulator;
import net.minecraft.class_310;

/** Bounded Portal Teams real-time transport with generation-safe reconnect ownership. */
public class PortalTeamsWebSocketClient implements WebSocket.Listener {
    /**
     * One parser serves both the envelope and the payload mapping; Gson instances are thread-safe.
     */
    private static final Gson gson = new Gson();
    private static final HttpClient httpClient = SharedHttpClient.INSTANCE;

    /**
     * Set before the async connect starts, so repeated init calls do nothing while a connection is
     * pending or open. The failure, close and error paths of the current connection reset it.
     */
    private static volatile boolean isInitialized = false;
    /**
     * Set only once a handshake completes for the still-current generation. close reads it to send
     * the logout frame.
     */
    private static volatile WebSocket activeWebSocket = null;
    /**
     * Incremented by each init that reaches the connect step and by every close. The latest value
     * identifies the one connection allowed to publish itself and report losses.
     */
    private static final AtomicLong CONNECTION_GENERATION = new AtomicLong();

    /**
     * The generation this listener was created for, compared against CONNECTION_GENERATION in
     * onClose and onError.
     */
    private final long generation;
    /**
     * 4 * 1024 * 1024 characters: the limit given to the accumulator for one reassembled message.
     */
    private static final int MAX_MESSAGE_CHARS = 4194304;

    private PortalTeamsWebSocketClient(long generation) {
        this.generation = generation;
    }

    /**
     * Returns quietly, leaving the flag false so a later call can retry, when the session is not
     * validated, when class_310.method_1551().field_1724 is null, or when the session key is
     * missing or blank.
     */
    public static void init() {
        if (isInitialized) return;
        if (!SessionManager.isValidated()) return;
        class_310 mc = class_310.method_1551();
        if (mc.field_1724 == null) return;
        isInitialized = true;

        String uuid = PortalTeamsIdentity.currentUuid();
        String backendUrl = VelneZaConfig.getResolvedBackendUrl();
        // A backend URL starting with https becomes one starting with wss (http becomes ws), and
        // one trailing slash is dropped. Then /ws?uuid=<uuid>&client=portalteams is appended.
        String wsUrl = backendUrl.replaceFirst("^http", "ws").replaceAll("/$", "") + "/ws?uuid=" + uuid + "&client=portalteams";
        String sessionKey = SessionManager.getSessionKey();
        if (sessionKey == null || sessionKey.isBlank()) {
            isInitialized = false;
            return;
        }
        // Claimed just before connecting; both the listener and the completion callback capture
        // this value.
        long generation = CONNECTION_GENERATION.incrementAndGet();

        httpClient.newWebSocketBuilder()
            .header("x-player-uuid", uuid)
            .header("x-session-key", sessionKey)
            .buildAsync(URI.create(wsUrl), new PortalTeamsWebSocketClient(generation))
            .thenAccept(ws -> {
                // A close or a newer init ran while this handshake was pending. The new socket is
                // therefore closed with the normal-closure code 1000 instead of being published,
                // and its listener's onClose then sees a stale generation.
                if (generation != CONNECTION_GENERATION.get()) {
                    ws.sendClose(1000, "Superseded connection");
                    return;
                }
                activeWebSocket = ws;
                ReconnectCoordinator.connected(ReconnectCoordinator.Transport.PORTAL_TEAMS);
                VelneZaDiagnostics.info("[PortalTeams-WS] Connected and registered: " + uuid);
            })
            .exceptionally(e -> {
                // Runs when the handshake fails or the accept step throws. The flag is cleared so
                // init can run again, and the loss is reported with status 0 because there is no
                // close code.
                isInitialized = false;
                VelneZaDiagnostics.error("[PortalTeams-WS] Connection failed: " + e.getMessage());
                scheduleReconnect();
                return null;
            });
    }

    /**
     * Sends a normal close (1000) if a socket is published, ignoring send failures. It then bumps
     * the generation, so that socket's own onClose, and any handshake still pending, are treated
     * as stale and report no loss.
     */
    public static void close() {
        if (activeWebSocket != null) {
            try { activeWebSocket.sendClose(1000, "Player logout"); } catch (Exception ignored) {}
            activeWebSocket = null;
        }
        isInitialized = false;
        CONNECTION_GENERATION.incrementAndGet();
    }

    /**
     * One buffer per listener, so fragments from different sockets never mix.
     */
    private final WebSocketMessageAccumulator messageBuffer =
            new WebSocketMessageAccumulator(MAX_MESSAGE_CHARS);

    @Override
    public CompletionStage<?> onText(WebSocket webSocket, CharSequence data, boolean last) {
        // Fragments are appended until last is true, and only then does the result carry COMPLETE
        // with the joined text. Any other status apart from TOO_LARGE just falls through to
        // request the next fragment.
        WebSocketMessageAccumulator.Result accumulated = messageBuffer.append(data, last);
        if (accumulated.status() == WebSocketMessageAccumulator.Status.TOO_LARGE) {
            // 1009 is the standard message-too-big close code. Returning without request(1) asks
            // for no further messages on this socket.
            webSocket.sendClose(1009, "VelneZa payload too large");
            return null;
        }
        if (accumulated.status() == WebSocketMessageAccumulator.Status.COMPLETE) {
            String message = accumulated.message();
            try {
                JsonObject json = gson.fromJson(message, JsonObject.class);
                // Messages lacking either key are dropped silently. Malformed JSON or a payload
                // that is not a JSON object throws and is only logged with the message length.
                if (json.has("event") && json.has("payload")) {
                    String event = json.get("event").getAsString();
                    JsonObject payload = json.get("payload").getAsJsonObject();
                    // Parsing stays on the WebSocket callback thread, while the event itself is
                    // handled through class_310.method_1551().execute, so the managers are updated
                    // on that executor.
                    class_310.method_1551().execute(() -> handleEvent(event, payload));
                }
            } catch (Exception e) {
                VelneZaDiagnostics.error(
                        "[PortalTeams-WS] Invalid payload ({} chars): {}",
                        message.length(),
                        e.getMessage());
            }
        }
        // The Java WebSocket API delivers messages only as they are requested, so without this the
        // listener stops receiving after the current fragment. It also runs after a parse error.
        webSocket.request(1);
        return null;
    }

    /**
     * Maps event names to handlers; unknown names reach the empty default and are ignored.
     */
    private void handleEvent(String event, JsonObject payload) {
        GroupSessionManager manager = GroupSessionManager.get();
        switch (event) {
            case "JOIN_REQUEST" -> manager.addRequest(gson.fromJson(payload, GroupListing.JoinRequestNotification.class));
            // Missing ids become empty strings, not null, before reaching resolveRequest.
            case "JOIN_REQUEST_RESOLVED" -> manager.resolveRequest(
                    payload.has("request_id") ? payload.get("request_id").getAsString() : "",
                    payload.has("listing_id") ? payload.get("listing_id").getAsString() : "",
                    payload.has("player_uuid") ? payload.get("player_uuid").getAsString() : "");
            case "GROUP_UPDATE" -> manager.setCurrentGroup(gson.fromJson(payload, GroupListing.class));
            case "STATE_CLEARED" -> manager.handleStateCleared(payload.has("reason") ? payload.get("reason").getAsString() : "unknown");
            case "JOIN_ACCEPTED" -> manager.handleJoinAccepted(gson.fromJson(payload, GroupListing.class));
            case "JOIN_REFUSED" -> manager.handleJoinRefused(payload.get("leader_name").getAsString());
            // Without a title, the localized Unknown is shown. The player counts as leader only
            // when their current uuid equals leader_uuid, which is an empty string when absent.
            case "GROUP_CLOSED" -> {
                String title = payload.has("title")
                        ? payload.get("title").getAsString()
                        : PortalTeamsI18n.tr("Inconnu", "Unknown");
                String leaderUuid = payload.has("leader_uuid") ? payload.get("leader_uuid").getAsString() : "";
                String myUuid = PortalTeamsIdentity.currentUuid();
                manager.handleGroupClosed(title, myUuid.equals(leaderUuid));
            }
            case "TEAM_INVITE" -> manager.handleInvite(
                    payload.get("listing_id").getAsString(),
                    payload.get("title").getAsString(),
                    payload.get("leader_name").getAsString());
            case "KICKED" -> manager.handleKicked(payload.has("reason") ? payload.get("reason").getAsString() : "kicked");
            // The party bridge handles the transfer before the session manager does.
            case "OWNER_TRANSFERRED" -> {
                PortalTeamPartyBridge.handleOwnerTransferred(payload);
                manager.handleOwnerTransferred(payload);
            }
            case "OWNER_RESTORED" -> manager.handleOwnerRestored(payload);
            case "PARTY_LEADER_PROBE_REQUIRED" -> PortalTeamPartyBridge.handleLeadershipProbe(payload);
            case "PARTY_LEADERSHIP_REBUILD_REQUIRED" -> PortalTeamPartyBridge.handleLeadershipRebuild(payload);
            case "PARTY_OWNER_RESTORE_REQUIRED" -> PortalTeamPartyBridge.handleOwnerRestoreRequired(payload);
            case "PARTY_OWNER_INVITE_REQUIRED" -> PortalTeamPartyBridge.handleOwnerInviteRequired(payload);
            case "PARTY_OWNER_ACCEPT_REQUIRED" -> PortalTeamPartyBridge.handleOwnerAcceptRequired(payload);
            case "PARTY_OWNER_PROMOTE_REQUIRED" -> PortalTeamPartyBridge.handleOwnerPromoteRequired(payload);
            case "LISTING_CREATED" -> PortalTeamNotifications.onListingCreated(gson.fromJson(payload, GroupListing.class));
            case "PARTY_PREPARE" -> PortalTeamPartyBridge.handlePrepare(payload);
            case "PARTY_INVITE_REQUIRED" -> PortalTeamPartyBridge.handleInviteRequired(payload);
            case "PARTY_ACCEPT_REQUIRED" -> PortalTeamPartyBridge.handleAcceptRequired(payload);
            case "PARTY_LEAVE_REQUIRED" -> PortalTeamPartyBridge.handleLeaveRequired(payload);
            case "PARTY_KICK_REQUIRED" -> PortalTeamPartyBridge.handleKickRequired(payload);
            case "PARTY_RECONCILE_REQUIRED" -> PortalTeamPartyBridge.handleReconcileRequired(payload);
            case "PARTY_SYNC_COMPLETE" -> manager.sendSystemMessage(PortalTeamsI18n.tr(
                    "§a[PortalTeams] Groupe et /party synchronisés.", "§a[PortalTeams] Group and /party synchronized."));
            case "PARTY_SYNC_FAILED" -> manager.sendSystemMessage(PortalTeamsI18n.tr(
                    "§c[PortalTeams] La synchronisation /party a échoué. Utilisez §e/portal-teams party retry§c.",
                    "§c[PortalTeams] /party synchronization failed. Use §e/portal-teams party retry§c."));
            case "QUESTS_REFRESH_REQUIRED" -> {
                // The refresh runs only while class_310.method_1551().field_1724 is non-null, the
                // same check init makes before connecting.
                class_310 mc = class_310.method_1551();
                if (mc.field_1724 != null) {
                    String playerUuid = PortalTeamsIdentity.currentUuid();
                    QuestManager.refreshAfterEphemeralEvent(playerUuid);
                }
            }
            case "MASTERY_PROGRESS" -> MasteryClientState.onProgress(payload);
            case "PROGRESSION_SNAPSHOT" ->
                    PhoneDataManager.applyProgressionSnapshot(payload);
            case "PROGRESSION_LEVEL_UP" ->
                    ProgressionLevelUpEffects.onEvent(payload);
            case "RANK_PROMOTION_ANNOUNCEMENT" ->
                    RankPromotionEffects.onPromotionEvent(payload);
            default -> {
            }
        }
    }

    @Override
    public CompletionStage<?> onClose(WebSocket webSocket, int statusCode, String reason) {
        // For a stale generation, such as a socket closed by close() or superseded during its
        // handshake, only the default behaviour runs. For the current one, the flag and the
        // published socket are cleared and the close status is passed on.
        if (generation != CONNECTION_GENERATION.get()) {
            return WebSocket.Listener.super.onClose(webSocket, statusCode, reason);
        }
        isInitialized = false;
        activeWebSocket = null;
        VelneZaDiagnostics.info("[PortalTeams-WS] Closed: " + reason);
        scheduleReconnect(statusCode);
        return WebSocket.Listener.super.onClose(webSocket, statusCode, reason);
    }

    @Override
    public void onError(WebSocket webSocket, Throwable error) {
        // Same generation guard as onClose. Errors carry no close code, so the loss is reported
        // with status 0.
        if (generation != CONNECTION_GENERATION.get()) {
            return;
        }
        isInitialized = false;
        activeWebSocket = null;
        VelneZaDiagnostics.error("[PortalTeams-WS] Error: " + error.getMessage());
        scheduleReconnect();
    }

    private static void scheduleReconnect() {
        scheduleReconnect(0);
    }

    /**
     * Every connection loss ends here. This client never reconnects itself; it only reports
     * PORTAL_TEAMS and the status to ReconnectCoordinator.
     */
    private static void scheduleReconnect(int statusCode) {
        ReconnectCoordinator.transportLost(ReconnectCoordinator.Transport.PORTAL_TEAMS, statusCode);
    }
}
