/*
 * Holds the client-side community state for one session in a lazily created singleton: the
 * player's memberships, the active community with its members and chat channels, per-channel
 * message caches and unread counts, and caches for the community list, the leaderboard and
 * progression. REST reads through CommunityApiClient fill this state, while messages and events
 * from CommunityWebSocketClient update it in place or trigger a membership refresh. Most
 * asynchronous results are posted to the client thread via execute and checked against a revision
 * counter or the current active id, so late answers for superseded requests are dropped.
 * Membership refreshes are coalesced, and they are deferred while an active-community selection
 * waits for backend confirmation. Listeners are notified after changes are applied, and read
 * failures are kept per scope for display and rate-limited logging.
 */
package net.velneza.community;

import com.google.gson.JsonObject;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.Consumer;

import net.velneza.client.session.SessionManager;
import net.velneza.community.gui.CommunityBannerRenderer;
import net.velneza.community.gui.CommunityHubScreen;
import net.velneza.community.gui.CommunityMarketScreen;
import net.velneza.community.model.ChatChannel;
import net.velneza.community.model.ChatMessage;
import net.velneza.community.model.CommunityData;
import net.velneza.community.model.CommunityMember;
import net.velneza.config.VelneZaConfig;
import net.velneza.ranks.RankDisplayCache;
import net.velneza.util.LanguageUtil;
import net.velneza.util.VelneZaDiagnostics;
import net.minecraft.class_2561;
import net.minecraft.class_310;
import net.minecraft.class_437;
import net.minecraft.class_5250;

public class CommunityManager {
    /**
     * Created by the first get() call; the constructor also registers the WebSocket listeners, so
     * each instance adds its own set of them.
     */
    private static CommunityManager INSTANCE;
    private final CommunityApiClient api;
    /**
     * Loads snapshots through api::fetchProgression; fetchProgression below adds caching and
     * failure tracking around it.
     */
    private final CommunityProgressionController progressionController;

    /**
     * Loads the snapshot for the authenticated player and the given community. A non-empty
     * snapshot clears the "progression" failure and goes through updateCachedProgression, which
     * may also apply it to the active community. An error is recorded, and a null or empty
     * snapshot without error changes nothing. whenComplete does not alter the result, so the
     * caller's future still holds the original snapshot or error.
     */
    public CompletableFuture<JsonObject> fetchProgression(String communityId) {
        return progressionController.load(SessionManager.getAuthenticatedPlayerUuid(), communityId)
                .whenComplete((snapshot, error) -> {
                    if (error == null && snapshot != null && snapshot.size() > 0) {
                        clearReadFailure("progression");
                        updateCachedProgression(communityId, snapshot);
                    } else if (error != null) {
                        recordReadFailure("progression", error);
                    }
                });
    }
    
    // Memberships and members of the active community
    private java.util.List<CommunityData> myCommunities = new java.util.ArrayList<>();
    /**
     * Null when the player has no memberships, and after clearSessionState.
     */
    private CommunityData activeCommunity;
    /**
     * loadMembers replaces this list rather than filling it, so a reference taken earlier keeps
     * the old members.
     */
    private java.util.List<CommunityMember> myMembers = new java.util.ArrayList<>();
    
    // Sub-channels in chatrooms
    private java.util.List<ChatChannel> myChannels = new java.util.ArrayList<>();
    /**
     * Switched by switchChannel; loadChannels selects the first channel when this is null.
     */
    private ChatChannel activeChannel;
    /**
     * The same list instance is given to getChatHistory and to chat listeners, so it is always
     * cleared and refilled, never replaced. It holds at most 100 messages, and the oldest are
     * removed first.
     */
    private final java.util.List<ChatMessage> activeChatHistory = new java.util.ArrayList<>();
    /**
     * Keyed by community id; loadChannels fills entries and each applied membership refresh
     * empties the whole map.
     */
    private final Map<String, java.util.List<ChatChannel>> communityChannelsCache = new ConcurrentHashMap<>();
    /**
     * Keyed by channel id; each deque keeps at most the newest 100 messages, and channelCacheOrder
     * decides which channels stay.
     */
    private final Map<String, ArrayDeque<ChatMessage>> channelMessageCache = new ConcurrentHashMap<>();
    /**
     * Counts messages that arrived for channels other than the active one; switchChannel removes a
     * channel's count, as does eviction from the channel cache.
     */
    private final Map<String, Integer> unreadByChannel = new ConcurrentHashMap<>();
    private static final int MAX_CACHED_CHANNELS = 64;
    /**
     * Channel ids from least to most recently touched, guarded by synchronizing on this. Once it
     * holds more than MAX_CACHED_CHANNELS ids, the oldest id loses its messages and unread count.
     */
    private final ArrayDeque<String> channelCacheOrder = new ArrayDeque<>();
    
    // Listeners and request state
    private final java.util.List<Consumer<CommunityData>> updateListeners = new java.util.concurrent.CopyOnWriteArrayList<>();
    /**
     * Passed to public-profile listeners when the backend reports a profile change; revision is 0
     * when the event carries none.
     */
    public record PublicProfileUpdate(String communityId, long revision) {}
    private final java.util.List<Consumer<PublicProfileUpdate>> publicProfileListeners = new java.util.concurrent.CopyOnWriteArrayList<>();
    private final java.util.List<Consumer<java.util.List<ChatMessage>>> chatUpdateListeners = new java.util.concurrent.CopyOnWriteArrayList<>();
    /**
     * Incremented by every refresh and every local active-community change. A refresh whose number
     * is no longer current applies nothing, so a selection made during a refresh wins over the
     * refresh's result.
     */
    private final AtomicLong communityRequestRevision = new AtomicLong();
    /**
     * Identifies the newest selection, so clearSessionState can discard a response that arrives
     * after a reset.
     */
    private final AtomicLong activeSelectionRevision = new AtomicLong();
    /**
     * Set while a selection waits for the backend: a second selection fails at once and membership
     * refreshes are deferred.
     */
    private final AtomicBoolean activeSelectionInFlight = new AtomicBoolean();
    /**
     * Last selection revision reported by the backend, -1 when none is known; it is sent with each
     * selection request.
     */
    private volatile long activeSelectionServerRevision = -1L;
    /**
     * Identifies the newest switchChannel fetch; answers to older fetches are ignored.
     */
    private final AtomicLong channelRequestRevision = new AtomicLong();
    /**
     * Lets one membership refresh run at a time. refreshPending records that another was requested
     * meanwhile, pendingRefreshPlayer holds the latest player id for it, and
     * lastRefreshCompletedAt sets the delay before that deferred refresh runs.
     */
    private final AtomicBoolean refreshInFlight = new AtomicBoolean();
    private final AtomicBoolean refreshPending = new AtomicBoolean();
    private volatile long lastRefreshCompletedAt = 0L;
    private volatile String pendingRefreshPlayer = "";
    /**
     * Latest failure per read scope, such as memberships, members, channels, messages or
     * progression; most scopes are removed again by their next successful read.
     */
    private final ConcurrentHashMap<String, ReadFailure> readFailures = new ConcurrentHashMap<>();

    /**
     * The first call builds the instance, and with it the API client and all WebSocket listener
     * registrations.
     */
    public static CommunityManager get() {
        if (INSTANCE == null) INSTANCE = new CommunityManager();
        return INSTANCE;
    }

    /**
     * Builds the API client from the configured backend URL, then registers the chat message
     * handler and three event listeners on the WebSocket client.
     */
    private CommunityManager() {
        this.api = new CommunityApiClient(VelneZaConfig.get().npcBackendUrl);
        this.progressionController = new CommunityProgressionController(api::fetchProgression);
        VelneZaGlobalChat.initialize();


        // S'inscrit pour traiter les messages recus via WebSocket
        CommunityWebSocketClient.get().onMessage(this::handleIncomingMessage);
        
        // S'inscrit pour traiter les evenements de communaute
        CommunityWebSocketClient.get().onEvent(json -> {
            // This listener and handleStateEvent both receive every event; this one only prints
            // COMMUNITY_EVENT messages, which handleStateEvent skips.
            if (json.get("event").getAsString().equals("COMMUNITY_EVENT")) {
                JsonObject payload = json.getAsJsonObject("payload");
                String message = payload.get("message").getAsString();
                
                // Afficher une notification en jeu
                class_310 client = class_310.method_1551();
                // The notification is printed only when field_1724 is non-null; otherwise the
                // message is dropped.
                if (client.field_1724 != null) {
                    client.field_1724.method_7353(class_2561.method_43470("§5[Onyx-Com] §f" + message), false);
                }
            }
        });
        // stateEventListener and inviteNotifications are field initializers. Java runs them before
        // the constructor body, so both are already set when these lines register them.
        CommunityWebSocketClient.get().onEvent(stateEventListener);
        CommunityWebSocketClient.get().onEvent(inviteNotifications::onEvent);
    }

    private final java.util.function.Consumer<JsonObject> stateEventListener = this::handleStateEvent;
    private final CommunityInviteNotifications inviteNotifications = new CommunityInviteNotifications();

    /**
     * Dispatches state events by name. Prefix, public-profile, transport-ready and chat-rejection
     * events are handled right away, while ACK, shop and participation events and any name without
     * the COMMUNITY_ prefix are ignored. The remaining COMMUNITY_ events run on the client thread,
     * and only when field_1724 is non-null: market, progression and treasury updates are applied
     * in place, and any other event triggers a full membership refresh.
     */
    private void handleStateEvent(JsonObject json) {
        if (json == null || !json.has("event")) {
            return;
        }
        String event = json.get("event").getAsString();

        if ("PLAYER_PUBLIC_PREFIX_CHANGED".equals(event)) {
            // A public tag or rank prefix changed; drop the cached displays.
            RankDisplayCache.invalidateNow();
            // A missing or non-object payload becomes an empty object, so the lookups below find
            // nothing instead of failing.
            JsonObject payload = json.has("payload") && json.get("payload").isJsonObject()
                ? json.getAsJsonObject("payload") : new JsonObject();
            // A single player_uuid, a player_uuids array, or both may be present; each id's cache
            // entry is invalidated.
            if (payload.has("player_uuid")) {
                CommunityCache.invalidate(payload.get("player_uuid").getAsString());
            }
            if (payload.has("player_uuids") && payload.get("player_uuids").isJsonArray()) {
                payload.getAsJsonArray("player_uuids").forEach(element ->
                    CommunityCache.invalidate(element.getAsString()));
            }
            return;
        }

        if ("COMMUNITY_PUBLIC_PROFILE_UPDATED".equals(event)) {
            JsonObject payload = json.has("payload") && json.get("payload").isJsonObject()
                ? json.getAsJsonObject("payload") : new JsonObject();
            // Without a community_id the id is empty and the event is dropped after parsing;
            // without a revision the listeners receive 0.
            String communityId = payload.has("community_id") ? payload.get("community_id").getAsString() : "";
            long revision = payload.has("revision") ? payload.get("revision").getAsLong() : 0L;
            if (communityId.isBlank()) {
                return;
            }
            // Banner textures and the community's cache entry are cleared before the listeners
            // run.
            CommunityBannerRenderer.clear();
            CommunityCache.invalidateCommunity(communityId);
            PublicProfileUpdate update = new PublicProfileUpdate(communityId, revision);
            publicProfileListeners.forEach(listener -> listener.accept(update));

            class_310 client = class_310.method_1551();
            // Memberships are refreshed only when the updated community is one of the player's
            // own.
            if (client != null
                && client.field_1724 != null
                && myCommunities.stream().anyMatch(value -> communityId.equals(value.id))) {
                client.execute(() -> refreshMyCommunities(client.field_1724.method_5845()));
            }
            return;
        }

        // When the transport reports ready, rank displays are dropped, moderation data is
        // refreshed, memberships are reloaded on the client thread and the player's invites are
        // passed to the invite notifier. An invite fetch failure is recorded under "invites".
        if ("COMMUNITY_TRANSPORT_READY".equals(event)) {
            class_310 client = class_310.method_1551();
            if (client != null && client.field_1724 != null) {
                RankDisplayCache.invalidateNow();
                CommunityChatModeration.refreshAsync();
                client.execute(() -> refreshMyCommunities(client.field_1724.method_5845()));
                api.fetchMyInvites().thenAccept(invites -> invites.forEach(element -> {
                    if (element != null && element.isJsonObject()) {
                        inviteNotifications.onPayload(element.getAsJsonObject());
                    }
                })).exceptionally(error -> { recordReadFailure("invites", error); return null; });
            }
            return;
        }

        if ("COMMUNITY_CHAT_ACK".equals(event)) {
            return;
        }
        // A rejection without an error code shows the generic failure message.
        if ("COMMUNITY_CHAT_REJECTED".equals(event)) {
            JsonObject payload = json.has("payload") && json.get("payload").isJsonObject()
                ? json.getAsJsonObject("payload") : new JsonObject();
            showChatError(
                payload.has("error") ? payload.get("error").getAsString() : "community_message_failed",
                payload
            );
            return;
        }

        if (!event.startsWith("COMMUNITY_") || "COMMUNITY_EVENT".equals(event)) {
            return;
        }
        JsonObject eventPayload = json.has("payload") && json.get("payload").isJsonObject()
            ? json.getAsJsonObject("payload") : new JsonObject();
        // A missing or null community_id becomes an empty string, which the progression and
        // treasury handlers below treat as matching every community.
        String eventCommunityId = eventPayload.has("community_id")
            && !eventPayload.get("community_id").isJsonNull()
            ? eventPayload.get("community_id").getAsString() : "";

        // Shop and participation updates don't trigger a community refresh.
        if ("COMMUNITY_SHOP_UPDATED".equals(event)
            || "COMMUNITY_PARTICIPATION_UPDATED".equals(event)) {
            return;
        }

        class_310 client = class_310.method_1551();
        if (client != null && client.field_1724 != null) {
            client.execute(() -> {
                // Market updates only refresh an open market screen for the same community;
                // nothing else is reloaded.
                if ("COMMUNITY_MARKET_UPDATED".equals(event)) {
                    class_437 currentScreen = client.field_1755;
                    if (currentScreen instanceof CommunityMarketScreen market
                        && market.isForCommunity(eventCommunityId)) {
                        market.refreshNow();
                    }
                    return;
                }
                // Progression changes only drop the cached snapshot and notify listeners.
                if ("COMMUNITY_PROGRESS_UPDATED".equals(event)
                    || "COMMUNITY_PROGRESSION_UPDATED".equals(event)) {
                    if (!eventCommunityId.isBlank()) {
                        cachedProgressionMap.remove(eventCommunityId);
                    }
                    if (activeCommunity != null
                        && (eventCommunityId.isBlank() || eventCommunityId.equals(activeCommunity.id))) {
                        notifyUpdate();
                    }
                    return;
                }
                // The payload itself is the new treasury. Each matching membership and the active
                // community get their own deep copy before unpackTreasury runs, so no two of them
                // share one JsonObject. Only a match on the active community notifies listeners.
                if ("COMMUNITY_TREASURY_UPDATED".equals(event)) {
                    for (CommunityData membership : myCommunities) {
                        if (membership != null
                            && (eventCommunityId.isBlank() || eventCommunityId.equals(membership.id))) {
                            membership.treasury = eventPayload.deepCopy();
                            membership.unpackTreasury();
                        }
                    }
                    if (activeCommunity != null
                        && (eventCommunityId.isBlank() || eventCommunityId.equals(activeCommunity.id))) {
                        activeCommunity.treasury = eventPayload.deepCopy();
                        activeCommunity.unpackTreasury();
                        notifyUpdate();
                    }
                    return;
                }
                // Any other COMMUNITY_ event reloads the whole membership state.
                refreshMyCommunities(client.field_1724.method_5845());
            });
        }
    }

    /**
     * Recharge les communautes du joueur courant.
     */
    public void init(String playerUuid) {
        // Same as refreshMyCommunities, including its coalescing and its deferral during a
        // selection.
        refreshMyCommunities(playerUuid);
    }

    /**
     * Recharge l'ensemble des communautes auxquelles le joueur appartient.
     */
    public void refreshMyCommunities(String playerUuid) {
        // The id is stored before either early return, so a deferred refresh always uses the
        // latest caller's id. Null becomes empty, and an empty id is never replayed.
        pendingRefreshPlayer = playerUuid == null ? "" : playerUuid;
        // Do not replace the source of truth while the user's explicit active
        // selection is being persisted by the backend.
        if (activeSelectionInFlight.get()) {
            refreshPending.set(true);
            return;
        }
        // Coalesce concurrent refresh requests into one deferred refresh.
        if (!refreshInFlight.compareAndSet(false, true)) {
            refreshPending.set(true);
            return;
        }
        // setActiveCommunityLocal also increments this counter, so if the user selects a community
        // before this refresh finishes, its result is discarded.
        long request = communityRequestRevision.incrementAndGet();
        // handle turns the active-selection read into an ActiveRead, so its failure does not stop
        // the refresh: the membership list is still fetched and the error is recorded on its own.
        // A failed membership fetch instead skips the apply step and is recorded in whenComplete.
        api.fetchActiveCommunity()
            .handle(ActiveRead::new)
            .thenCompose(active -> api.fetchPlayerCommunities(playerUuid)
                .thenApply(list -> new RefreshBundle(active.value(), list, active.error())))
            .thenAccept(bundle -> class_310.method_1551().execute(() -> {
                // A newer refresh or local selection has happened. Nothing is applied, but
                // whenComplete below still releases the in-flight flag.
                if (request != communityRequestRevision.get()) return;
                clearReadFailure("memberships");
                if (bundle.activeError() == null) clearReadFailure("active-selection");
                else recordReadFailure("active-selection", bundle.activeError());
                List<CommunityData> list = bundle.communities;
                this.myCommunities = list;
                // All cached channel lists are dropped; loadChannels refills the active
                // community's entry.
                communityChannelsCache.clear();

                if (!list.isEmpty()) {
                    // The server's selection, or an empty string when its read failed or returned
                    // no id.
                    String activeId = bundle.active != null
                        && bundle.active.has("community_id")
                        && !bundle.active.get("community_id").isJsonNull()
                        ? bundle.active.get("community_id").getAsString() : "";

                    if (bundle.active != null && bundle.active.has("revision")
                            && !bundle.active.get("revision").isJsonNull()) {
                        activeSelectionServerRevision = bundle.active.get("revision").getAsLong();
                    }
                    for (CommunityData cd : list) {
                        if (cd != null) {
                            cd.unpackTreasury();
                        }
                    }

                    // Keep the current active community if it is still a membership
                    // and matches the server's selection.
                    if (activeCommunity != null
                            && !list.stream().noneMatch(c -> c.id.equals(activeCommunity.id))
                            && (activeId.isBlank() || activeId.equals(activeCommunity.id))) {
                        // Reached when the current active community is still a membership and the
                        // server selected it or nothing. For example, with B active, memberships A
                        // and B, and a server selection of B or none, B's fresh object replaces
                        // the old one. If the server selected A, the else branch switches to A.
                        CommunityData fresh = list.stream()
                            .filter(c -> c.id.equals(activeCommunity.id))
                            .findFirst().get();
                        if (activeCommunity != null) {
                            // A positive local balance carries over when the fresh treasury lacks
                            // that field, the same rule the else branch applies.
                            if (!hasTreasuryField(fresh, "balance_lwc")
                                    && activeCommunity.lwcTreasuryBalance > 0d) {
                                fresh.lwcTreasuryBalance = activeCommunity.lwcTreasuryBalance;
                            }
                            if (!hasTreasuryField(fresh, "lwrc_balance")
                                    && activeCommunity.lwrcTreasuryBalance > 0d) {
                                fresh.lwrcTreasuryBalance = activeCommunity.lwrcTreasuryBalance;
                            }
                        }
                        // Unlike setActiveCommunityLocal, this path keeps activeChannel and the
                        // chat history, and it does not increment the revision. The current
                        // channel therefore stays selected, because loadChannels switches channels
                        // only when none is active.
                        activeCommunity = fresh;
                        loadChannels(activeCommunity.id);
                        loadMembers(activeCommunity.id);
                    } else {
                        // Takes the first membership in list order whose id is the server's
                        // selection or whose active flag is set, and otherwise the first
                        // membership. For example, with list [A flagged active, B] and server id
                        // B, the result is A; with no id and no flag it is A as the first entry.
                        CommunityData preferred = list.stream()
                            .filter(c -> activeId.equals(c.id) || c.active)
                            .findFirst().orElse(list.get(0));
                        if (activeCommunity != null && preferred.id != null
                                && preferred.id.equals(activeCommunity.id)) {
                            // Keep positive local balances when the fresh data
                            // carries no treasury value for them.
                            if (!hasTreasuryField(preferred, "balance_lwc")
                                    && activeCommunity.lwcTreasuryBalance > 0d) {
                                preferred.lwcTreasuryBalance = activeCommunity.lwcTreasuryBalance;
                            }
                            if (!hasTreasuryField(preferred, "lwrc_balance")
                                    && activeCommunity.lwrcTreasuryBalance > 0d) {
                                preferred.lwrcTreasuryBalance = activeCommunity.lwrcTreasuryBalance;
                            }
                        }
                        // This increments communityRequestRevision again, but this callback
                        // already passed its revision check, so it still finishes and notifies
                        // listeners.
                        setActiveCommunityLocal(preferred);
                    }
                } else {
                    // With no memberships, all active-community state is emptied, and listeners
                    // below are notified with null.
                    activeCommunity = null;
                    myMembers.clear();
                    myChannels.clear();
                    activeChannel = null;
                    activeChatHistory.clear();
                }
                notifyUpdate();
            }))
            .whenComplete((ignored, error) -> {
                // Runs on success, failure and stale results alike, so the in-flight flag is
                // always released.
                if (error != null) recordReadFailure("memberships", error);
                refreshInFlight.set(false);
                long now = System.currentTimeMillis();
                long previousFinish = lastRefreshCompletedAt;
                lastRefreshCompletedAt = now;
                // A refresh requested meanwhile is replayed after at least 1.5 s, and never sooner
                // than 2 s after the previous refresh finished. For example, with the previous
                // finish at 10,000 ms and now at 11,000 ms, the delay is max(0, 12,000 - 11,000) =
                // 1,000, raised to 1,500 ms. With an empty queued id, the request is dropped.
                if (refreshPending.getAndSet(false)) {
                    String queued = pendingRefreshPlayer;
                    if (!queued.isBlank()) {
                        long delay = Math.max(0L, previousFinish + 2_000L - now);
                        long safeDelay = Math.max(delay, 1_500L);
                        CompletableFuture.delayedExecutor(
                            safeDelay,
                            java.util.concurrent.TimeUnit.MILLISECONDS
                        ).execute(() -> refreshMyCommunities(queued));
                    }
                }
            });
    }

    /**
     * Selects the community and records any selection failure.
     */
    public void setActiveCommunity(CommunityData comm) {
        // Fire-and-forget form of selectActiveCommunity. Every failure, including a selection
        // rejected because another is pending, is recorded under active-selection.
        selectActiveCommunity(comm).exceptionally(error -> {
            recordReadFailure("active-selection", error);
            return null;
        });
    }

    /**
     * Selects the community locally at once and reverts to the previous one if
     * the backend does not confirm it. A response for a superseded selection is
     * ignored.
     */
    public java.util.concurrent.CompletableFuture<CommunityData> selectActiveCommunity(CommunityData comm) {
        // Only one selection may wait for the backend at a time; a second call fails with
        // community_selection_pending and changes nothing.
        if (!activeSelectionInFlight.compareAndSet(false, true)) {
            return java.util.concurrent.CompletableFuture.failedFuture(
                new IllegalStateException("community_selection_pending"));
        }
        // Kept so an unconfirmed selection can be rolled back.
        CommunityData previous = activeCommunity;

        // Keep the quick instant UI feedback
        long selectionRevision = activeSelectionRevision.incrementAndGet();
        // The local switch also increments communityRequestRevision, which discards any membership
        // refresh already running.
        setActiveCommunityLocal(comm);

        java.util.concurrent.CompletableFuture<CommunityData> outcome =
            new java.util.concurrent.CompletableFuture<>();

        // Notify the backend
        api.setActiveCommunity(comm == null ? null : comm.id, activeSelectionServerRevision).whenComplete((response, error) -> {
            class_310 client = class_310.method_1551();
            // Without a client instance nothing can be applied on the client thread, so the flag
            // is released and the outcome fails; the local switch stays in place.
            if (client == null) {
                activeSelectionInFlight.set(false);
                outcome.completeExceptionally(error != null ? error
                    : new IllegalStateException("minecraft_client_unavailable"));
                return;
            }
            client.execute(() -> {
                // clearSessionState increments this counter, so a response arriving after a
                // session reset fails its own future without touching the new session.
                if (selectionRevision != activeSelectionRevision.get()) {
                    activeSelectionInFlight.set(false);
                    outcome.completeExceptionally(
                        new IllegalStateException("community_selection_superseded"));
                    return;
                }
                String confirmed = response != null
                    && response.has("community_id")
                    && !response.get("community_id").isJsonNull()
                    ? response.get("community_id").getAsString() : "";
                // The backend must echo the requested id. For example, asking for A and getting B,
                // or sending null and getting any non-blank id, counts as unconfirmed.
                boolean mismatch = comm != null && !comm.id.equals(confirmed)
                    || comm == null && !confirmed.isBlank();
                // On failure the previous community is restored and the error recorded. The
                // selection flag is released before the refresh so the refresh is not deferred
                // again, and the pending flag is reset because this refresh replaces any queued
                // one. The refresh runs only when field_1724 is non-null.
                if (error != null || mismatch) {
                    setActiveCommunityLocal(previous);
                    recordReadFailure(
                        "active-selection",
                        error != null ? error
                            : new IllegalStateException("community_selection_not_confirmed"));
                    activeSelectionInFlight.set(false);
                    if (client.field_1724 != null) {
                        refreshPending.set(false);
                        refreshMyCommunities(client.field_1724.method_5845());
                    }
                    outcome.completeExceptionally(error != null ? error
                        : new IllegalStateException("community_selection_not_confirmed"));
                    return;
                }
                // On confirmation, the server's new revision is kept for the next selection
                // request, and any refresh deferred during the selection then runs.
                clearReadFailure("active-selection");
                if (response.has("revision") && !response.get("revision").isJsonNull()) {
                    activeSelectionServerRevision = response.get("revision").getAsLong();
                }
                activeSelectionInFlight.set(false);
                outcome.complete(comm);
                runDeferredRefreshIfNeeded();
            });
        });
        return outcome;
    }

    /**
     * True from a selection request until its response has been handled on the client thread.
     */
    public boolean isActiveSelectionPending() {
        return activeSelectionInFlight.get();
    }

    /**
     * Takes the pending flag and runs the queued refresh at once, without the delay used after a
     * refresh completes.
     */
    private void runDeferredRefreshIfNeeded() {
        if (!refreshPending.getAndSet(false)) return;
        String queued = pendingRefreshPlayer;
        if (!queued.isBlank()) refreshMyCommunities(queued);
    }

    /**
     * Switches the active community without contacting the backend. It increments the refresh
     * revision; for the same community it keeps positive old balances that the new object reports
     * as exactly 0. It then flags the chosen membership, clears members, channels and chat,
     * reloads members and channels and notifies listeners. For example, re-selecting A whose new
     * object shows a balance of 0 while the old one showed 250 keeps 250.
     */
    private void setActiveCommunityLocal(CommunityData comm) {
        communityRequestRevision.incrementAndGet();
        if (comm != null) {
            comm.unpackTreasury();
            if (activeCommunity != null
                    && comm.id != null
                    && comm.id.equals(activeCommunity.id)) {
                if (comm.lwcTreasuryBalance == 0d
                        && activeCommunity.lwcTreasuryBalance > 0d) {
                    comm.lwcTreasuryBalance = activeCommunity.lwcTreasuryBalance;
                }
                if (comm.lwrcTreasuryBalance == 0d
                        && activeCommunity.lwrcTreasuryBalance > 0d) {
                    comm.lwrcTreasuryBalance = activeCommunity.lwrcTreasuryBalance;
                }
            }
        }
        String selectedId = comm == null ? "" : comm.id;
        // Sets the active flag on the selected membership and clears it on every other one.
        for (CommunityData membership : myCommunities) {
            if (membership != null) {
                membership.active = membership.id != null
                    && membership.id.equals(selectedId);
            }
        }
        this.activeCommunity = comm;
        myMembers.clear();
        myChannels = new ArrayList<>();
        activeChannel = null;
        activeChatHistory.clear();
        if (comm != null) {
            loadMembers(comm.id);
            loadChannels(comm.id);
        }
        notifyUpdate();
    }

    /**
     * True only when the treasury is a JSON object with a non-null value for the field; the
     * refresh uses it to tell a missing balance from a real zero.
     */
    private static boolean hasTreasuryField(CommunityData community, String field) {
        return community != null
                && community.treasury != null
                && community.treasury.isJsonObject()
                && community.treasury.has(field)
                && !community.treasury.get(field).isJsonNull();
    }

    /**
     * Errors are recorded off the client thread, and the current members stay as they are. A
     * result is applied on the client thread only if its community is still active, so a late
     * answer for an earlier community is dropped. No listener is notified when members arrive.
     */
    private void loadMembers(String communityId) {
        api.fetchMembers(communityId).whenComplete((members, error) -> {
            if (error != null) {
                recordReadFailure("members", error);
                return;
            }
            clearReadFailure("members");
            class_310.method_1551().execute(() -> {
                if (activeCommunity != null && communityId.equals(activeCommunity.id)) {
                    myMembers = members;
                }
            });
        });
    }

    /**
     * The channel list is cached for any community but becomes myChannels only while that
     * community is active. If no channel is selected yet, the first one is chosen, which starts
     * its message fetch.
     */
    private void loadChannels(String communityId) {
        api.fetchChannels(communityId).whenComplete((channels, error) -> {
            if (error != null) {
                recordReadFailure("channels", error);
                return;
            }
            clearReadFailure("channels");
            class_310.method_1551().execute(() -> {
                communityChannelsCache.put(communityId, channels);
                if (activeCommunity != null && communityId.equals(activeCommunity.id)) {
                    myChannels = channels;
                    // Basculer automatiquement sur le premier conduit par defaut
                    if (activeChannel == null && !channels.isEmpty()) {
                        switchChannel(channels.get(0));
                    }
                }
            });
        });
    }

    /**
     * Ignored for null or for a channel not in the current list. The switch takes effect at once:
     * the unread count is removed and the history shows the cached messages. The last 50 messages
     * are then fetched and merged in.
     */
    public void switchChannel(ChatChannel c) {
        if (c == null || myChannels.stream().noneMatch(x -> x.id.equals(c.id))) return;
        long request = channelRequestRevision.incrementAndGet();
        activeChannel = c;
        unreadByChannel.remove(c.id);
        activeChatHistory.clear();

        ArrayDeque<ChatMessage> cached = channelMessageCache.get(c.id);
        if (cached != null) {
            activeChatHistory.addAll(cached);
        }
        
        // On error the cached messages stay on screen and only the failure is recorded.
        api.fetchMessages(c.id, 50).whenComplete((messages, error) -> {
            if (error != null) {
                recordReadFailure("messages", error);
                return;
            }
            clearReadFailure("messages");
            class_310.method_1551().execute(() -> {
                // Seule la reponse de la derniere demande pour le conduit
                // actif est appliquee.
                if (request != channelRequestRevision.get()
                    || activeChannel == null
                    || !c.id.equals(activeChannel.id)) {
                    return;
                }
                activeChatHistory.clear();
                // Messages are merged by id. Cached messages older than the first fetched one come
                // first. A real-time copy with the same id replaces the fetched one but keeps its
                // place, while new ids are appended. For example, 50 fetched plus 60 cached with 20
                // shared ids gives 90 entries, and the oldest are trimmed only beyond 100.
                LinkedHashMap<String, ChatMessage> merged = new LinkedHashMap<>();
                for (ChatMessage message : messages) {
                    if (message != null && message.id != null) {
                        normalizeSender(message);
                        merged.put(message.id, message);
                    }
                }
                // older collects cached messages that come before the first one also present in
                // the fetch.
                LinkedHashMap<String, ChatMessage> older = new LinkedHashMap<>();
                ArrayDeque<ChatMessage> realtime = channelMessageCache.get(c.id);
                if (realtime != null) {
                    // reached turns on at the first cached message whose id was fetched. From then
                    // on cached messages go into merged, and those before it stay in older. If no
                    // cached id was fetched, every cached message lands in older, ahead of the
                    // whole fetched batch.
                    boolean reached = false;
                    for (ChatMessage message : realtime) {
                        if (message != null && message.id != null) {
                            reached |= merged.containsKey(message.id);
                            (reached ? merged : older).put(message.id, message);
                        }
                    }
                }
                // older now receives the fetched and later entries after its own, so its order is
                // the final history order.
                older.putAll(merged);
                activeChatHistory.addAll(older.values());
                while (activeChatHistory.size() > 100) activeChatHistory.remove(0);
                // The merged history replaces the channel's cache, so switching back later shows
                // it before the next fetch returns.
                cacheChannelHistory(c.id, activeChatHistory);
                notifyChatUpdate();
            });
        });
    }

    /**
     * Runs each pushed chat message on the client thread. Messages without an id or channel id are
     * dropped. Others are cached per channel, deduplicated by id, with the newest 100 kept. A
     * message for the active channel joins the history and is printed to field_1724's chat; any
     * other message counts as unread.
     */
    private void handleIncomingMessage(ChatMessage msg) {
        class_310.method_1551().execute(() -> {
            if (msg == null || msg.id == null || msg.channelId == null) {
                return;
            }
            normalizeSender(msg);

            ArrayDeque<ChatMessage> cached =
                channelMessageCache.computeIfAbsent(msg.channelId, ignored -> new ArrayDeque<>());
            // Touching may evict other channels, but this one becomes the most recent, so the
            // deque taken above stays in the map.
            touchChannelCache(msg.channelId);
            if (cached.stream().noneMatch(existing -> msg.id.equals(existing.id))) {
                cached.addLast(msg);
            }
            while (cached.size() > 100) {
                cached.removeFirst();
            }

            // Messages for the active channel never add to the unread count.
            if (activeChannel != null && activeChannel.id.equals(msg.channelId)) {
                if (activeChatHistory.stream().noneMatch(existing -> msg.id.equals(existing.id))) {
                    activeChatHistory.add(msg);
                }
                // One add can exceed the cap by at most one entry, so one removal restores it.
                if (activeChatHistory.size() > 100) {
                    activeChatHistory.remove(0);
                }
                notifyChatUpdate();

                class_310 client = class_310.method_1551();
                if (client.field_1724 != null) {
                    // Tag and rank keep only ASCII letters and digits, upper-cased and cut to 6
                    // characters, and an empty result leaves out that bracket. For example, a rank
                    // token "vip+ plus" becomes "VIPPLU".
                    String tag = safePublicToken(msg.communityTag, 6);
                    String rank = safePublicToken(msg.rankToken, 6);
                    class_5250 formatted = class_2561.method_43473()
                        .method_10852(class_2561.method_43470("[COMM:" + activeChannel.name + "] ").method_54663(0xB15CFF));
                    if (!tag.isBlank()) formatted.method_10852(class_2561.method_43470("[" + tag + "] ").method_54663(msg.getCommunityColor()));
                    if (!rank.isBlank()) {
                        formatted.method_10852(class_2561.method_43470("[").method_54663(0x3FB2E1))
                            .method_10852(class_2561.method_43470(rank).method_54663(0xFFFFFF))
                            .method_10852(class_2561.method_43470("] ").method_54663(0x3FB2E1));
                    }
                    formatted
                        .method_10852(class_2561.method_43470(msg.senderName + ": ").method_54663(0x38BDF8))
                        .method_10852(class_2561.method_43470(msg.content).method_54663(0xFFFFFF));

                    client.field_1724.method_7353(formatted, false);
                }
            } else {
                // merge starts an unseen channel at 1 and adds 1 for each later message.
                unreadByChannel.merge(msg.channelId, 1, Integer::sum);
            }
        });
    }

    /**
     * Rebuilds a channel's cache from any collection. It skips null or id-less messages and later
     * duplicates of an id and keeps the newest 100. The new deque replaces the old one instead of
     * merging with it.
     */
    private void cacheChannelHistory(String channelId, java.util.Collection<ChatMessage> messages) {
        ArrayDeque<ChatMessage> cache = new ArrayDeque<>();
        for (ChatMessage message : messages) {
            if (message == null || message.id == null) continue;
            if (cache.stream().noneMatch(existing -> message.id.equals(existing.id))) {
                cache.addLast(message);
            }
            while (cache.size() > 100) cache.removeFirst();
        }
        channelMessageCache.put(channelId, cache);
        touchChannelCache(channelId);
    }

    /**
     * Synchronized because ArrayDeque has no thread safety of its own, and clearSessionState takes
     * the same lock. For example, with 64 ids already cached, touching a new id evicts the least
     * recently touched channel's messages and unread count.
     */
    private synchronized void touchChannelCache(String channelId) {
        channelCacheOrder.remove(channelId);
        channelCacheOrder.addLast(channelId);
        while (channelCacheOrder.size() > MAX_CACHED_CHANNELS) {
            String evicted = channelCacheOrder.removeFirst();
            channelMessageCache.remove(evicted);
            unreadByChannel.remove(evicted);
        }
    }

    /**
     * Null gives an empty string; maxLength limits the cleaned text, not the raw input.
     */
    private static String safePublicToken(String value, int maxLength) {
        String clean = value == null
            ? ""
            : value.replaceAll("[^A-Za-z0-9]", "").toUpperCase(Locale.ROOT);
        return clean.substring(0, Math.min(maxLength, clean.length()));
    }

    /**
     * senderName and username fill each other when one is null or blank, and "Trainer" is used
     * when both are null. For example, a blank senderName with username "alpha" gives both
     * "alpha". Two blank values stay blank, because the fallback only applies to null.
     */
    private static void normalizeSender(ChatMessage message) {
        if (message == null) return;
        if (message.senderName == null || message.senderName.isBlank()) {
            message.senderName = message.username;
        }
        if (message.username == null || message.username.isBlank()) {
            message.username = message.senderName;
        }
        if (message.senderName == null) {
            message.senderName = "Trainer";
        }
        if (message.username == null) message.username = message.senderName;
    }

    private void showChatError(String code) {
        showChatError(code, null);
    }

    /**
     * Does nothing unless field_1724 is non-null, and prints on the client thread. The mute code
     * prints the remaining time and reason from payload.mute. Other codes map to translation keys,
     * and unknown codes fall back to the generic failure key.
     */
    private void showChatError(String code, JsonObject payload) {
        class_310 client = class_310.method_1551();
        if (client == null || client.field_1724 == null) {
            return;
        }
        if ("velneza_communication_muted".equals(code)) {
            JsonObject mute = payload != null && payload.has("mute") && payload.get("mute").isJsonObject()
                ? payload.getAsJsonObject("mute") : new JsonObject();
            long remaining = mute.has("remaining_ms") ? mute.get("remaining_ms").getAsLong() : 0L;
            // Milliseconds are rounded up to whole minutes with a minimum of 1. For example,
            // 3,700,000 ms gives (3,700,000 + 59,999) / 60,000 = 62 minutes, shown as "1 h 2 min";
            // exactly 60 minutes shows "1 h", and 0 or a missing value shows "1 min".
            long minutes = Math.max(1L, (remaining + 59_999L) / 60_000L);
            long hours = minutes / 60L;
            long rest = minutes % 60L;
            String duration = hours > 0
                ? hours + " h" + (rest > 0 ? " " + rest + " min" : "")
                : rest + " min";
            String reason = mute.has("reason") ? mute.get("reason").getAsString() : "";
            client.execute(() -> client.field_1724.method_7353(class_2561.method_43470(
                (LanguageUtil.isEnglish() ? "§cLW communications muted — remaining " : "§cCommunications LW suspendues — reste ")
                    + duration + (reason.isBlank() ? "" : " §7— " + reason)
            ), false));
            return;
        }
        // Any code not listed, including the default "community_message_failed", uses the generic
        // failure key.
        String key = switch (code) {
            case "chat_rate_limited" -> "velneza.community.chat.rate_limited";
            case "community_channel_access_denied" -> "velneza.community.chat.denied";
            case "community_announce_write_denied" -> "velneza.community.chat.announce_denied";
            case "community_chat_blocked_term" -> "velneza.community.chat.blocked";
            default -> "velneza.community.chat.failed";
        };
        client.execute(() -> client.field_1724.method_7353(
            class_2561.method_43471(key), false
        ));
    }

    /**
     * Does nothing without an active channel. The stripped text goes to moderation. When
     * blockAndReport returns true, nothing is sent and the blocked-term error is shown; otherwise
     * the original, unstripped content is sent over the WebSocket.
     */
    public void sendMessage(String content) {
        if (activeChannel != null) {
            String clean = content == null ? "" : content.strip();
            if (CommunityChatModeration.blockAndReport(
                "COMMUNITY", activeChannel.id, clean
            )) {
                showChatError("community_chat_blocked_term");
                return;
            }
            CommunityWebSocketClient.get().sendMessage(activeChannel.id, content);
        }
    }

    /**
     * These return the live fields, not copies, and the list fields may later be swapped for new
     * lists by loads and resets.
     */
    public CommunityData getActiveCommunity() { return activeCommunity; }
    public java.util.List<CommunityData> getMyCommunities() { return myCommunities; }
    public java.util.List<CommunityMember> getMembers() { return myMembers; }
    public java.util.List<ChatChannel> getChannels() { return myChannels; }
    public ChatChannel getActiveChannel() { return activeChannel; }
    public java.util.List<ChatMessage> getChatHistory() { return activeChatHistory; }

    public java.util.Map<String, java.util.List<ChatChannel>> getCommunityChannelsCache() {
        return communityChannelsCache;
    }

    /**
     * Unread message count of a channel, never negative.
     */
    public int getUnreadCount(String channelId) {
        // Clamped so a missing or negative count reads as 0.
        return Math.max(0, unreadByChannel.getOrDefault(channelId, 0));
    }

    public CommunityApiClient getApi() {
        return api;
    }

    // ---- Community list cache ----
    private final java.util.concurrent.CopyOnWriteArrayList<CommunityData> cachedCommunities =
        new java.util.concurrent.CopyOnWriteArrayList<>();
    /**
     * 0 until the first update, and again after invalidation or a session reset.
     */
    private volatile long lastCommunitiesFetchMs = 0L;

    /**
     * Returns a copy, so callers may sort or change it freely.
     */
    public java.util.List<CommunityData> getCachedCommunities() {
        return new java.util.ArrayList<>(cachedCommunities);
    }

    public boolean hasCachedCommunities() {
        return !cachedCommunities.isEmpty();
    }

    /**
     * A null list is ignored, leaving cache and timestamp unchanged; an empty list empties the
     * cache but still records the time.
     */
    public void updateCachedCommunities(java.util.List<CommunityData> list) {
        if (list == null) return;
        cachedCommunities.clear();
        cachedCommunities.addAll(list);
        lastCommunitiesFetchMs = System.currentTimeMillis();
    }

    /**
     * Resetting the timestamp to 0 marks the list as never fetched.
     */
    public void invalidateCachedCommunities() {
        cachedCommunities.clear();
        lastCommunitiesFetchMs = 0L;
    }

    public long getLastCommunitiesFetchMs() {
        return lastCommunitiesFetchMs;
    }

    // ---- Leaderboard cache ----
    private final java.util.concurrent.CopyOnWriteArrayList<CommunityData> cachedLeaderboard =
        new java.util.concurrent.CopyOnWriteArrayList<>();
    private volatile long lastLeaderboardFetchMs = 0L;

    public java.util.List<CommunityData> getCachedLeaderboard() {
        return new java.util.ArrayList<>(cachedLeaderboard);
    }

    public boolean hasCachedLeaderboard() {
        return !cachedLeaderboard.isEmpty();
    }

    /**
     * Same replace-and-timestamp rule as updateCachedCommunities.
     */
    public void updateCachedLeaderboard(java.util.List<CommunityData> list) {
        if (list == null) return;
        cachedLeaderboard.clear();
        cachedLeaderboard.addAll(list);
        lastLeaderboardFetchMs = System.currentTimeMillis();
    }

    public long getLastLeaderboardFetchMs() {
        return lastLeaderboardFetchMs;
    }

    // ---- Progression cache ----
    private final java.util.concurrent.ConcurrentHashMap<String, JsonObject> cachedProgressionMap =
        new java.util.concurrent.ConcurrentHashMap<>();
    /**
     * When a new community would push the map past this size, one existing snapshot is evicted
     * first.
     */
    static final int MAX_CACHED_PROGRESSIONS = 64;
    private volatile long lastProgressionFetchMs = 0L;

    /**
     * A deep copy keeps callers from changing the cached snapshot; blank ids and missing entries
     * give null.
     */
    public JsonObject getCachedProgression(String communityId) {
        if (communityId == null || communityId.isBlank()) return null;
        JsonObject json = cachedProgressionMap.get(communityId);
        return json != null ? json.deepCopy() : null;
    }

    /**
     * Ignores blank ids and null or empty snapshots, and stores its own deep copy. When a new id
     * would exceed the limit, it evicts whichever key the map's key enumeration returns first,
     * which is not necessarily the oldest. For the active community, progression and treasury are
     * also applied: posted via execute when method_18854() is false, and applied directly
     * otherwise.
     */
    public synchronized void updateCachedProgression(String communityId, JsonObject snapshot) {
        if (communityId == null || communityId.isBlank() || snapshot == null || snapshot.size() == 0) return;
        JsonObject copy = snapshot.deepCopy();
        if (!cachedProgressionMap.containsKey(communityId)
                && cachedProgressionMap.size() >= MAX_CACHED_PROGRESSIONS) {
            String evicted = cachedProgressionMap.keys().hasMoreElements()
                ? cachedProgressionMap.keys().nextElement()
                : null;
            if (evicted != null) cachedProgressionMap.remove(evicted);
        }
        cachedProgressionMap.put(communityId, copy);
        lastProgressionFetchMs = System.currentTimeMillis();
        if (activeCommunity != null && communityId.equals(activeCommunity.id)) {
            class_310 mc = class_310.method_1551();
            if (mc != null && !mc.method_18854()) {
                mc.execute(() -> {
                    // Checked again because another community may have become active before the
                    // posted task runs.
                    if (activeCommunity != null && communityId.equals(activeCommunity.id)) {
                        CommunityHubScreen.applyGeneralProgression(activeCommunity, copy);
                        // Only a treasury object replaces the active treasury; unpackTreasury runs
                        // in both cases.
                        if (copy.has("treasury") && copy.get("treasury").isJsonObject()) {
                            activeCommunity.treasury = copy.getAsJsonObject("treasury");
                        }
                        activeCommunity.unpackTreasury();
                    }
                });
            } else {
                CommunityHubScreen.applyGeneralProgression(activeCommunity, copy);
                if (copy.has("treasury") && copy.get("treasury").isJsonObject()) {
                    activeCommunity.treasury = copy.getAsJsonObject("treasury");
                }
                activeCommunity.unpackTreasury();
            }
        }
    }

    public long getLastProgressionFetchMs() {
        return lastProgressionFetchMs;
    }

    /**
     * Resets every community-derived value. Any asynchronous response carrying
     * an older revision is ignored.
     */
    public void clearSessionState() {
        // All three revisions are incremented first, so any refresh, selection or channel fetch
        // still running drops its result when it lands.
        communityRequestRevision.incrementAndGet();
        activeSelectionRevision.incrementAndGet();
        channelRequestRevision.incrementAndGet();
        myCommunities = new ArrayList<>();
        activeCommunity = null;
        activeSelectionServerRevision = -1L;
        // Releasing the selection flag lets a new selection start at once; the old response only
        // fails its own future.
        activeSelectionInFlight.set(false); myMembers = new ArrayList<>();
        myChannels = new ArrayList<>();
        activeChannel = null;
        activeChatHistory.clear();
        communityChannelsCache.clear();
        channelMessageCache.clear();
        unreadByChannel.clear();
        // Locked because touchChannelCache changes the same deque under this lock.
        synchronized (this) { channelCacheOrder.clear(); }
        // refreshInFlight is left alone; a refresh still running releases it in its own
        // whenComplete, and with no pending flag it replays nothing.
        refreshPending.set(false);
        pendingRefreshPlayer = "";
        inviteNotifications.clear();
        cachedCommunities.clear();
        lastCommunitiesFetchMs = 0L;
        cachedLeaderboard.clear();
        lastLeaderboardFetchMs = 0L;
        cachedProgressionMap.clear();
        lastProgressionFetchMs = 0L;
        readFailures.clear();
        VelneZaGlobalChat.clearSessionState();
    }

    /**
     * Returns the current player's own member object.
     */
    public net.velneza.community.model.CommunityMember getSelfMember() {
        // Returns null when field_1724 is null or when members have not loaded. The id from
        // method_5845() has its dashes removed and is lower-cased, then compared exactly with each
        // member's playerUuid, so stored ids must use that form to match.
        if (class_310.method_1551().field_1724 == null) return null;
        String uuid = class_310.method_1551().field_1724.method_5845()
            .replace("-", "").toLowerCase();
        return myMembers.stream()
            .filter(m -> m.playerUuid.equals(uuid))
            .findFirst()
            .orElse(null);
    }

    /**
     * Stores the innermost cause's message under the scope, with a blank scope becoming "unknown",
     * and hands a warning to warnRateLimited with a 30,000 ms interval under a per-scope key. For
     * example, a CompletionException wrapping an IOException stores the IOException's message.
     */
    public void recordReadFailure(String scope, Throwable error) {
        String key = scope == null || scope.isBlank() ? "unknown" : scope;
        Throwable cause = error;
        while (cause != null && cause.getCause() != null) {
            cause = cause.getCause();
        }
        // String.valueOf turns a null message into the text "null"; a null error becomes
        // "unknown_error".
        String message = cause == null ? "unknown_error" : String.valueOf(cause.getMessage());
        readFailures.put(key, new ReadFailure(message, System.currentTimeMillis()));
        VelneZaDiagnostics.warnRateLimited(
            "community-read-" + key, 30_000L,
            "[Community] {} refresh failed: {}", key, message
        );
    }

    public void clearReadFailure(String scope) {
        if (scope != null) {
            readFailures.remove(scope);
        }
    }

    /**
     * Returns "scope: message" for the newest failure from the last 30 s, or an empty string. For
     * example, members failing 5 s ago and channels failing 40 s ago gives the members entry.
     */
    public String recentReadFailure() {
        if (readFailures.isEmpty()) return "";
        long threshold = System.currentTimeMillis() - 30_000L;
        return readFailures.entrySet().stream()
            .filter(entry -> entry.getValue().atMs() >= threshold)
            .max(Map.Entry.comparingByValue(Comparator.comparingLong(ReadFailure::atMs)))
            .map(entry -> entry.getKey() + ": " + entry.getValue().message())
            .orElse("");
    }

    /**
     * Carries the active-selection read's value or error through handle, so the membership fetch
     * still runs when that read fails.
     */
    private record ActiveRead(JsonObject value, Throwable error) {}
    private record ReadFailure(String message, long atMs) {}

    /**
     * Pairs both reads of one refresh for the apply step on the client thread.
     */
    private record RefreshBundle(
        JsonObject active, java.util.List<CommunityData> communities, Throwable activeError
    ) {}

    /**
     * Listeners run on whichever thread makes the change, most often the client thread.
     */
    public void addUpdateListener(Consumer<CommunityData> l) { updateListeners.add(l); }
    public void addPublicProfileListener(Consumer<PublicProfileUpdate> l) {
        publicProfileListeners.add(l);
    }
    public void addChatUpdateListener(Consumer<java.util.List<ChatMessage>> l) { chatUpdateListeners.add(l); }
    public void removeUpdateListener(Consumer<CommunityData> l) { updateListeners.remove(l); }
    public void removePublicProfileListener(Consumer<PublicProfileUpdate> l) {
        publicProfileListeners.remove(l);
    }
    public void removeChatUpdateListener(Consumer<java.util.List<ChatMessage>> l) { chatUpdateListeners.remove(l); }

    /**
     * Listeners receive the active community, or null when there is none.
     */
    private void notifyUpdate() { updateListeners.forEach(l -> l.accept(activeCommunity)); }
    /**
     * Listeners receive the live history list itself, not a copy.
     */
    private void notifyChatUpdate() { chatUpdateListeners.forEach(l -> l.accept(activeChatHistory)); }
}
