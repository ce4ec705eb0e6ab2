/*
 * Keeps one client-wide link to the item backend: a WebSocket that pushes named events, plus REST
 * calls for inventory, wallet, market, bank, launch, staking and admin actions. Connection starts
 * from the lifecycle hooks registered in init, passes through onSessionValidated and
 * requestConnection to connectWebSocket, and any loss is handed to ReconnectCoordinator. Incoming
 * text is reassembled by WsListener and routed by handleServerMessage, which mostly defers the
 * work through class_310.method_1551().execute to the matching cache, manager or registered
 * listener. REST calls share post, get or put plus sendAsync, which stamp the player identity and
 * session key and deliver results through the same execute hop. Outbound socket packets wait in
 * three bounded priority queues, with only one send in flight at a time.
 */
package net.velneza.items;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.net.http.WebSocket;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayDeque;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionStage;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Consumer;

import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientLifecycleEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents;
import net.velneza.adminmagic.AdminMagicApi;
import net.velneza.adminmagic.AdminMagicEffects;
import net.velneza.adminmagic.AdminMagicState;
import net.velneza.adminmagic.AdminMagicTransientEffects;
import net.velneza.arena.ArenaCache;
import net.velneza.arena.ArenaDefinition;
import net.velneza.arena.StructureCampaignState;
import net.velneza.arena.StructureComponentGroupState;
import net.velneza.arena.StructureEditMode;
import net.velneza.arena.StructureEditorSelection;
import net.velneza.arena.gui.StructureBindingActionScreen;
import net.velneza.cheezy.CheezySpeakerLiveClient;
import net.velneza.cheezy.CheezySpeakerLiveReceiver;
import net.velneza.client.gui.GlobalXpBoostAnnouncementHud;
import net.velneza.client.onyx.OnyxAccessPolicy;
import net.velneza.client.phone.PhoneDataManager;
import net.velneza.client.phone.apps.MusicApp;
import net.velneza.client.pokecrypto.BankChatScraper;
import net.velneza.client.security.IllegalItemMonitor;
import net.velneza.client.session.SessionManager;
import net.velneza.client.skin.VanillaSkinStabilityCache;
import net.velneza.client.tickets.SupportTicketClient;
import net.velneza.config.VelneZaConfig;
import net.velneza.dressing.DressingCategoryPolicy;
import net.velneza.dressing.RemoteDressingCache;
import net.velneza.dressing.data.DressingCategory;
import net.velneza.dressing.manager.DressingManager;
import net.velneza.instrument.InstrumentBandManager;
import net.velneza.instrument.InstrumentEquipmentClient;
import net.velneza.instrument.InstrumentManager;
import net.velneza.npc.NpcCache;
import net.velneza.safari.SafariNpcClient;
import net.velneza.speaker.SpeakerPlaybackManager;
import net.velneza.util.HttpExecutor;
import net.velneza.util.LanguageUtil;
import net.velneza.util.VelneZaDiagnostics;
import net.velneza.util.VelneZaHttpRequests;
import net.velneza.util.ReconnectCoordinator;
import net.velneza.util.SharedHttpClient;
import net.velneza.util.WebSocketMessageAccumulator;
import net.velneza.world.WorldObjectCache;

public class ItemBackendClient {
    /**
     * Single instance, built when the class loads. The private constructor leaves get() as the
     * only way in, so every hook and caller shares the same socket, queues and listener lists.
     */
    private static final ItemBackendClient INSTANCE = new ItemBackendClient();
    public static ItemBackendClient get() { return INSTANCE; }

    /**
     * Last full inventory, written by both the INVENTORY_UPDATE push and fetchInventory. Each
     * writer builds a complete new list and then swaps the reference, so a reader sees either the
     * old list or the new one whole. The list starts empty, so hasItemInBackpack answers false
     * until the first inventory arrives.
     */
    private static java.util.List<BackendItem> cachedInventory = new java.util.ArrayList<>();
    public static java.util.List<BackendItem> getCachedInventory() { return cachedInventory; }

    /**
     * Template ids are matched ignoring case, and the quantity must be positive, so a stack with
     * quantity 0 counts as absent. A null id returns false at once. Only the cached list is read,
     * so the answer can lag behind the backend until the next update lands.
     */
    public static boolean hasItemInBackpack(String templateId) {
        if (templateId == null) {
            return false;
        }
        for (BackendItem item : cachedInventory) {
            if (templateId.equalsIgnoreCase(item.templateId) && item.quantity > 0) {
                return true;
            }
        }
        return false;
    }

    /**
     * Default Gson, used only to serialize request bodies (plain maps become JSON objects) and
     * outbound socket packets.
     */
    private static final Gson GSON = new GsonBuilder().create();
    private final HttpClient http = SharedHttpClient.INSTANCE;
    /**
     * The current socket, or null when there is none. It is volatile because the connect thread
     * and the socket callbacks write it, while senders and the state checks read it. It is only
     * assigned after the identity recheck in connectWebSocket.
     */
    private volatile WebSocket ws;

    
    /**
     * Player id. When taken from class_310 it is stripped of dashes and lower-cased, so
     * "123E4567-E89B-12D3-A456-426614174000" becomes "123e4567e89b12d3a456426614174000".
     * onSessionValidated overwrites it with the authenticated UUID exactly as SessionManager
     * returns it. It stays null until a hook fills it, and several REST calls return early while
     * it is null.
     */
    private String playerUuid;
    private String playerUsername;

    
    /**
     * These are CopyOnWriteArrayList, so every dispatch loop iterates over a snapshot. A listener
     * may add or remove itself during dispatch without a ConcurrentModificationException, and
     * registrations from other threads cannot disturb a running loop.
     */
    private final java.util.List<Consumer<java.util.List<BackendItem>>> inventoryListeners = new CopyOnWriteArrayList<>();
    private final java.util.List<Consumer<JsonObject>> walletListeners = new CopyOnWriteArrayList<>();
    private final java.util.List<Consumer<TradeEvent>> tradeEventListeners = new CopyOnWriteArrayList<>();
    /**
     * Market and history use one replaceable slot instead of a list. Registering a new callback
     * drops the previous one, and null turns delivery off.
     */
    private Consumer<JsonObject> marketUpdateCallback;
    private Consumer<java.util.List<JsonObject>> historyUpdateCallback;
    private final java.util.List<Consumer<JsonObject>> musicSyncListeners = new CopyOnWriteArrayList<>();
    private final java.util.List<Consumer<SocialEvent>> socialEventListeners = new CopyOnWriteArrayList<>();
    /**
     * Set by compareAndSet in connectWebSocket, so only one handshake runs at a time.
     * requestConnection and ensureRealtimeConnection read it to avoid queuing a second attempt,
     * and realtimeConnectionState reports CONNECTING while it is set.
     */
    private final AtomicBoolean connecting = new AtomicBoolean();
    /**
     * Guards the three queues, outboundInFlight and outboundSendGeneration. Every read and write
     * of those fields happens inside a synchronized block on this object.
     */
    private final Object outboundLock = new Object();
    /**
     * Pending outbound JSON texts, split by priority. drainOutboundLocked always takes from the
     * first non-empty queue in the order control, phone audio, realtime.
     */
    private final ArrayDeque<String> outboundControl = new ArrayDeque<>();
    private final ArrayDeque<String> outboundPhoneAudio = new ArrayDeque<>();
    private final ArrayDeque<String> outboundRealtime = new ArrayDeque<>();
    /**
     * True while one sendText is outstanding. The java.net.http WebSocket allows only one send to
     * be pending at a time, so the drain waits for that send to complete before starting the next.
     */
    private boolean outboundInFlight;
    /**
     * Increased on every send and on every clear. A completion callback compares its captured
     * value with this field, so a send that finishes after clearOutboundQueue cannot reset the
     * in-flight flag or drain queues that now belong to a newer connection.
     */
    private long outboundSendGeneration;
    /**
     * The queues use different policies when full. Control refuses new packets once 256 are
     * waiting. Phone audio (6) and realtime (32) drop their oldest entry to make room, so they
     * keep only the freshest data.
     */
    private static final int MAX_OUTBOUND_CONTROL = 256;
    private static final int MAX_OUTBOUND_PHONE_AUDIO = 6;
    private static final int MAX_OUTBOUND_REALTIME = 32;
    /**
     * False after disconnect or client stop. While it is false, requestConnection and
     * connectWebSocket do nothing, and scheduleReconnect returns without telling
     * ReconnectCoordinator. JOIN, onSessionValidated and ensureRealtimeConnection set it back to
     * true.
     */
    private volatile boolean shouldReconnect = true;
    /**
     * Counts consecutive failures since the last onOpen. Only the first three
     * (MAX_VERBOSE_FAILURES) are logged, so a long outage does not flood the debug log. The count
     * does not limit how many retries happen.
     */
    private int reconnectAttempts = 0;
    private static final int MAX_VERBOSE_FAILURES = 3;
    private ItemBackendClient() {}
        /**
         * Flat view of one inventory row. parseItem writes every field once. canUse starts as
         * true, so an item built without a can_use value stays usable.
         */
        public static class BackendItem {
        public String instanceId, templateId;
        public String name, nameFr, nameEn;
        public String descriptionFr, descriptionEn;
        public String rarity, textureUrl, category, itemType, mcItemId;
        public int quantity, slotIndex;
        public JsonObject stats, metadata;
        public boolean locked;
        public boolean isTradeable;
        public boolean isEquippedCosmetic;
        public boolean isEquippedInstrument;
        public boolean permanentUntradeable;
        public boolean effectiveTradeable;
        public boolean canUse = true;
    }
                    /**
                     * Trade and payment push, wrapped for tradeEventListeners. type is the raw
                     * event name, the string fields are null when the payload lacks them, and
                     * payload is a deep copy of the whole message body.
                     */
                    public static class TradeEvent {
        public String type;
        public String sessionId;
        public String fromUuid;
        public String fromName;
        public String txHash;
        public JsonObject payload;
    }

    /**
     * Phone, social, quiz and similar pushes, passed to socialEventListeners as the raw event name
     * plus a deep-copied payload. Each listener does its own parsing.
     */
    public static class SocialEvent {
        public String type;
        public JsonObject payload;
    }

    
    /**
     * Registers three lifecycle hooks. Calling it twice would add a second set of handlers.
     * CLIENT_STARTED connects only if the session is already validated. JOIN also resets the
     * reconnect state and runs the full onSessionValidated path. CLIENT_STOPPING closes the socket
     * and clears the shared admin-magic, skin and dressing caches.
     */
    public void init() {
        ClientLifecycleEvents.CLIENT_STARTED.register(client -> {
            if (client.method_1548() != null) {
                // The id is normalized to lower-case hex without dashes, the same form used for
                // the socket URL and the REST paths of this class.
                playerUuid = client.method_1548().method_44717().toString().replace("-", "").toLowerCase();
                playerUsername = client.method_1548().method_1676();
                if (SessionManager.isValidated()) requestConnection();
            }
        });
        ClientPlayConnectionEvents.JOIN.register((handler, sender, client) -> {
            if (client.method_1548() != null) {
                playerUuid = client.method_1548().method_44717().toString().replace("-", "").toLowerCase();
                playerUsername = client.method_1548().method_1676();
                // A fresh world join undoes an earlier disconnect, so a client that had
                // reconnection turned off connects again, and the failure-log count starts over.
                shouldReconnect = true; reconnectAttempts = 0;
                if (SessionManager.isValidated()) onSessionValidated();
            }
        });
        ClientLifecycleEvents.CLIENT_STOPPING.register(client -> {
            // Reconnection is turned off before the close, so the onClose callback that follows
            // does not report the loss to ReconnectCoordinator during shutdown.
            shouldReconnect = false;
            if (ws != null) ws.sendClose(1000, "disconnect");
            AdminMagicState.clearAll();
            VanillaSkinStabilityCache.clear();
            RemoteDressingCache.clear();
        });
    }

    /**
     * Reconciles identity after the session is validated. The authenticated UUID wins over the
     * locally derived one, a socket opened for a different UUID is closed, and a half-closed
     * socket is forgotten. Then a connection is requested and declarePlayer runs. declarePlayer
     * runs on every call, even when the socket is already open, so inventory and market are
     * fetched again on each validation.
     */
    public void onSessionValidated() {
        String previousUuid = playerUuid;
        String authenticatedUuid = SessionManager.getAuthenticatedPlayerUuid();
        if (authenticatedUuid != null && !authenticatedUuid.isBlank()) playerUuid = authenticatedUuid;
        var mc = net.minecraft.class_310.method_1551();
        if (mc.field_1724 != null) playerUsername = mc.field_1724.method_5477().getString();
        // Without any id there is nothing to connect or fetch for, so the rest is skipped.
        if (playerUuid == null) return;
        // The comparison uses the id captured before the override. A socket opened for the
        // previous player is closed, so that player's events stop arriving.
        if (ws != null && previousUuid != null && !previousUuid.equalsIgnoreCase(playerUuid)) {
            try { ws.sendClose(WebSocket.NORMAL_CLOSURE, "authenticated identity changed"); } catch (Exception ignored) {}
            ws = null;
        }
        WebSocket currentSocket = ws;
        // A socket whose input or output side has closed can no longer carry events. Dropping the
        // reference lets requestConnection build a new one, since it refuses while ws is non-null.
        if (currentSocket != null && (currentSocket.isInputClosed() || currentSocket.isOutputClosed())) ws = null;
        shouldReconnect = true;
        if (ws == null) requestConnection();
        declarePlayer();
    }

    /**
     * Turns reconnection off before closing, so the close callback stays quiet. It then clears
     * queued packets and marks dependent state unavailable at once, instead of waiting for
     * onClose.
     */
    public void disconnect() {
        shouldReconnect = false;
        if (ws != null) { try { ws.sendClose(WebSocket.NORMAL_CLOSURE, "disconnect"); } catch (Exception ignored) {} ws = null; }
        clearOutboundQueue();
        markBackendUnavailable();
    }
                    /**
                     * Looser than isRealtimeConnected. It only checks that a socket reference
                     * exists, reconnection is on and the session is validated. It does not check
                     * whether either direction of the socket has closed.
                     */
                    public boolean isConnected()         { return ws != null && shouldReconnect
            && SessionManager.isValidated(); }

    /**
     * Does not connect by itself. It turns reconnection back on and asks ReconnectCoordinator to
     * schedule the ITEMS transport. It returns at once if already online, if a handshake is
     * running, or if the session is not validated.
     */
    public void ensureRealtimeConnection() {
        if (isRealtimeConnected() || connecting.get() || !SessionManager.isValidated()) return;
        shouldReconnect = true;
        ReconnectCoordinator.ensureScheduled(ReconnectCoordinator.Transport.ITEMS);
    }

    /**
     * Shared teardown for every loss path: connect failure, error, close and explicit disconnect.
     * It drops admin-magic authority, remote dressing data and the live speaker transport, so none
     * of them keep showing data the backend can no longer update.
     */
    private void markBackendUnavailable() {
        AdminMagicState.markAuthorityUnavailable();
        RemoteDressingCache.clear();
        CheezySpeakerLiveClient.onTransportLost();
    }
    /**
     * Checks the session's authenticated UUID on every call, so callers get that id even before
     * onSessionValidated has copied it into playerUuid.
     */
    public String getPlayerUuid()        { String authenticatedUuid = SessionManager.getAuthenticatedPlayerUuid(); return authenticatedUuid != null && !authenticatedUuid.isBlank() ? authenticatedUuid : playerUuid; }

    
        private String getBaseUrl() { return VelneZaConfig.getResolvedBackendUrl(); }
    private String getWsUrl() {
        // Utilise http → ws remplacé automatiquement pour http://
        String url = getBaseUrl().replaceFirst("http", "ws") + "/ws?uuid=" + playerUuid;
        if (playerUsername != null) {
            url += "&username=" + java.net.URLEncoder.encode(playerUsername, StandardCharsets.UTF_8);
        }
        return url;
    }

    /**
     * A quick pre-check before handing the work to HttpExecutor, since connectWebSocket blocks
     * during the handshake. connectWebSocket checks the same conditions again because they can
     * change before the task runs.
     */
    private void requestConnection() {
        if (!shouldReconnect || ws != null || connecting.get()) return;
        CompletableFuture.runAsync(this::connectWebSocket, HttpExecutor.INSTANCE);
    }

    /**
     * Runs on an executor thread and blocks up to 15 seconds for the handshake; the builder's own
     * connect timeout is 10 seconds. The player id and session key are captured before the
     * handshake and compared again afterwards. If the player, the session or the reconnect flag
     * changed meanwhile, the new socket is closed instead of kept. Any exception, including a
     * timeout, marks the backend unavailable and reports the loss to ReconnectCoordinator.
     */
    private void connectWebSocket() {
        // compareAndSet lets exactly one thread through. The finally block resets the flag,
        // including after the early returns inside the try.
        if (!connecting.compareAndSet(false, true)) return;
        try {
        if (!shouldReconnect || ws != null || playerUuid == null || !SessionManager.isValidated()) return;
        String expectedUuid = playerUuid;
        String expectedSession = SessionManager.getSessionKey();
        // A validated session without a key cannot fill the socket's x-session-key header, so no
        // attempt is made and no reconnect is scheduled.
        if (expectedSession == null || expectedSession.isBlank()) return;
        VelneZaDiagnostics.info("[VelneZa] Connecting WebSocket Items to " + getWsUrl());
        WebSocket connected = http.newWebSocketBuilder()
            .header("x-player-uuid", expectedUuid)
            .header("x-session-key", expectedSession)
            .connectTimeout(Duration.ofSeconds(10))
            .buildAsync(URI.create(getWsUrl()), new WsListener())
            .get(15, TimeUnit.SECONDS);
        // Read again after the handshake. If the key changed from K1 to K2 while connecting,
        // expectedSession no longer equals currentSession, and the socket built with K1 is closed
        // as stale.
        String currentSession = SessionManager.getSessionKey();
        if (!shouldReconnect || !expectedUuid.equalsIgnoreCase(playerUuid)
            || currentSession == null || !expectedSession.equals(currentSession)) {
            connected.sendClose(WebSocket.NORMAL_CLOSURE, "stale authenticated connection");
            return;
        }
        // The socket is published only now. WsListener.onOpen receives the socket as a parameter
        // and does not depend on this field.
        ws = connected;
        // Admin-magic and dressing state are cleared before fetchStateSnapshot runs, so after a
        // reconnect the fresh snapshot is the only source and entries from the previous connection
        // cannot linger.
        net.minecraft.class_310.method_1551().execute(() -> {
            AdminMagicState.clearAll();
            RemoteDressingCache.clear();
            AdminMagicApi.fetchStateSnapshot();
        });
        } catch (Exception e) {
            // A failed attempt leaves ws null, so requestConnection's non-null check does not
            // block the next attempt.
            ws = null; markBackendUnavailable();
            reconnectAttempts++;
            if (reconnectAttempts <= MAX_VERBOSE_FAILURES) {
                VelneZaDiagnostics.debug("[VelneZa] WS Item connection failed: {}", e.getMessage());
            }
            scheduleReconnect();
        } finally {
            connecting.set(false);
        }
    }

        private void scheduleReconnect() {
        scheduleReconnect(0);
    }

    /**
     * The status code is passed on to ReconnectCoordinator. Connect failures and errors pass 0
     * through the no-argument overload; closes pass the real close code. Nothing is reported while
     * reconnection is off.
     */
    private void scheduleReconnect(int statusCode) {
        if (!shouldReconnect)                  return;
        ReconnectCoordinator.transportLost(ReconnectCoordinator.Transport.ITEMS, statusCode);
    }

    
    
        /**
         * Socket callbacks for one connection. Each WsListener owns its own accumulator, so
         * fragments from different connections are never mixed.
         */
        private class WsListener implements WebSocket.Listener {
        /**
         * Joins fragmented text frames into one message. The limit is 4 * 1024 * 1024 = 4,194,304;
         * a larger message comes back with status TOO_LARGE.
         */
        private final WebSocketMessageAccumulator buf = new WebSocketMessageAccumulator(4 * 1024 * 1024);

            @Override
        public void onOpen(WebSocket ws) {
            VelneZaDiagnostics.info("[VelneZa] WS Item Connected.");
            reconnectAttempts = 0;
            ReconnectCoordinator.connected(ReconnectCoordinator.Transport.ITEMS);
            ws.request(1);
            fetchMarket("24h");
            net.minecraft.class_310.method_1551().execute(() -> {
                net.velneza.client.phone.social.PhoneSocialState.get().reconcile();
                SpeakerPlaybackManager.refreshActive();
            });
        }
        @Override
        public CompletionStage<?> onText(WebSocket ws, CharSequence data, boolean last) {
            // Each fragment calls request(1) again, so messages arrive one at a time and
            // handleServerMessage runs on this callback thread before the next fragment is
            // delivered. On TOO_LARGE the socket is closed with 1009, the WebSocket close code for
            // a message too big, and nothing more is requested.
            WebSocketMessageAccumulator.Result accumulated = buf.append(data, last);
            if (accumulated.status() == WebSocketMessageAccumulator.Status.TOO_LARGE) {
                ws.sendClose(1009, "VelneZa payload too large");
                return null;
            }
            // Partial fragments only accumulate. The message is dispatched once the accumulator
            // reports it complete.
            if (accumulated.status() == WebSocketMessageAccumulator.Status.COMPLETE) {
                handleServerMessage(accumulated.message());
            }
            ws.request(1);
            return null;
        }
        @Override
        public void onError(WebSocket webSocket, Throwable err) {
            // Callbacks from an old socket are ignored while a different socket is current, so a
            // late error from a replaced connection cannot tear down the live one. When ws is null
            // the teardown still runs.
            if (ws != null && ws != webSocket) return;
            ws = null;
            clearOutboundQueue();
            markBackendUnavailable();
            reconnectAttempts++;
            if (reconnectAttempts <= MAX_VERBOSE_FAILURES) {
                VelneZaDiagnostics.debug("[VelneZa] WS Item Error: {}", err.getMessage());
            }
            scheduleReconnect();
        }
        @Override
        public CompletionStage<?> onClose(WebSocket webSocket, int status, String reason) {
            // Same stale-socket check as onError. The full teardown runs even when reconnection is
            // off; only scheduleReconnect then does nothing, which is what the second half of the
            // log message says.
            if (ItemBackendClient.this.ws != null && ItemBackendClient.this.ws != webSocket) return null;
            boolean reconnecting = shouldReconnect;
            VelneZaDiagnostics.info("[VelneZa] WS Item Closed (" + status + ")"
                + (reconnecting ? " — reconnecting..." : " — reconnect disabled."));
            ws = null;
            clearOutboundQueue();
            markBackendUnavailable();
            scheduleReconnect(status);
            return null;
        }
    }

    
        /**
         * Each message must be a JSON object with a string "event" and an optional object
         * "payload", which defaults to an empty object. Most fields are read here on the socket
         * thread, and the work is then deferred via execute. A missing required field throws
         * inside this try, so that message is logged and dropped before anything is queued. Errors
         * thrown later inside a deferred lambda are outside this try. Unknown event names match no
         * case and are ignored.
         */
        private void handleServerMessage(String raw) {
        try {
            JsonObject msg     = JsonParser.parseString(raw).getAsJsonObject();
            String     event   = msg.get("event").getAsString();
            JsonObject payload = msg.has("payload") ? msg.getAsJsonObject("payload") : new JsonObject();

            switch (event) {
                case "STRUCTURE_REVISION" -> {
                    // Missing fields default to "" and 0. With revision 0 the strict greater-than
                    // test can never warn, so a bare notice only evicts the cache entry.
                    String arenaId = payload.has("arena_id") ? payload.get("arena_id").getAsString() : "";
                    int revision = payload.has("revision") ? payload.get("revision").getAsInt() : 0;
                    net.minecraft.class_310.method_1551().execute(() -> {
                        // The cached arena is removed whatever the revision, so the next read
                        // fetches it again.
                        ArenaCache.remove(arenaId);
                        ArenaDefinition selected = StructureEditorSelection.selectedArena;
                        // Warns only for the arena currently selected in the editor, and only when
                        // the incoming revision is strictly newer. With selected.revision 4, an
                        // incoming 5 warns and an incoming 4 does not.
                        if (selected != null && selected.matchesId(arenaId) && revision > selected.revision
                            && net.minecraft.class_310.method_1551().field_1724 != null) {
                            boolean en = LanguageUtil.isEnglish();
                            net.minecraft.class_310.method_1551().field_1724.method_7353(net.minecraft.class_2561.method_43470(en
                                ? "§e[Structure] This structure changed elsewhere. Save is blocked until you reload it."
                                : "§e[Structure] Cette structure a changé ailleurs. Recharge-la avant de sauvegarder."), false);
                        }
                    });
                }
                // Component change. The edit mode is updated first. Then, if a player and a world
                // are loaded, the NPC and world-object caches are emptied and fetched again around
                // the player's current position.
                case "STRUCTURE_COMPONENT_REVISION" -> net.minecraft.class_310.method_1551().execute(() -> {
                    net.minecraft.class_310 mc = net.minecraft.class_310.method_1551();
                    StructureEditMode.onBackendComponentRevision(payload);
                    if (mc.field_1724 == null || mc.field_1687 == null) return;
                    String dimension = mc.field_1687.method_27983().method_29177().toString();
                    double x = mc.field_1724.method_23317();
                    double y = mc.field_1724.method_23318();
                    double z = mc.field_1724.method_23321();
                    NpcCache.clear();
                    WorldObjectCache.clear();
                    // The epochs and the content revision are read after the clears, so the values
                    // passed to the IfCurrent calls belong to the emptied caches. The fetch
                    // results arrive on another thread and are re-queued through mc.execute.
                    long npcEpoch = NpcCache.getEpoch();
                    long objectEpoch = WorldObjectCache.getEpoch();
                    long objectRevision = WorldObjectCache.getContentRevision();
                    net.velneza.npc.NpcRestClient npcClient = net.velneza.VelneZaMod.getNpcRestClient();
                    net.velneza.world.WorldObjectRestClient objectClient = net.velneza.VelneZaMod.getWorldObjectRestClient();
                    // Either REST client may be null. In that case its cache stays empty until
                    // something else fills it.
                    if (npcClient != null) npcClient.forceFetchZone(dimension, x, y, z, 128.0)
                        .thenAccept(rows -> mc.execute(() -> NpcCache.putAllIfCurrent(rows, npcEpoch)));
                    if (objectClient != null) objectClient.forceFetchZone(dimension, x, y, z, 128.0)
                        .thenAccept(rows -> mc.execute(() -> WorldObjectCache.replaceAllIfCurrent(rows, objectEpoch, objectRevision)));
                });
                case "STRUCTURE_EDIT_STATE" -> net.minecraft.class_310.method_1551()
                    .execute(() -> StructureEditMode.onBackendEditState(payload));
                case "STRUCTURE_BINDING_ACTION" -> net.minecraft.class_310.method_1551()
                    .execute(() -> StructureBindingActionScreen.dispatch(payload));
                case "STRUCTURE_COMPONENT_GROUP" -> net.minecraft.class_310.method_1551()
                    .execute(() -> StructureComponentGroupState.apply(payload));
                // Runs directly on the socket thread, with no execute hop, unlike the cases around
                // it.
                case "STRUCTURE_CAMPAIGN_TRANSITION" ->
                    StructureCampaignState.handleTransition(payload);

                                // The whole list is parsed before it replaces cachedInventory, so
                                // a row that fails parseItem aborts the update and leaves the old
                                // cache in place. The cache swap happens on the socket thread;
                                // only the listener calls are deferred.
                                case "INVENTORY_UPDATE" -> {
                    java.util.List<BackendItem> items = new java.util.ArrayList<>();
                    payload.getAsJsonArray("items").forEach(el -> items.add(parseItem(el.getAsJsonObject())));
                    cachedInventory = items;
                    net.minecraft.class_310.method_1551().execute(() -> {
                        for (Consumer<java.util.List<BackendItem>> l : inventoryListeners) l.accept(items);
                    });
                }

                                // Wallet pushes reach listeners as the raw payload, while
                                // fetchWallet wraps its REST reply as {"wallet": …}, so listeners
                                // receive both shapes.
                                case "WALLET_UPDATE" -> net.minecraft.class_310.method_1551().execute(() -> {
                    for (Consumer<JsonObject> l : walletListeners) l.accept(payload);
                });

                // ── Global XP Boost Update ─────
                case "GLOBAL_XP_BOOST_UPDATE" -> {
                    // Defaults are multiplier 1.0, seconds_left 0, duration_seconds falling back
                    // to seconds_left, and an empty activator. The activator UUID is normalized
                    // like playerUuid so it can be compared with the local player's id.
                    double mult     = payload.has("multiplier")      ? payload.get("multiplier").getAsDouble()      : 1.0;
                    int secondsLeft = payload.has("seconds_left")    ? payload.get("seconds_left").getAsInt()       : 0;
                    int durationSeconds = payload.has("duration_seconds")
                        ? payload.get("duration_seconds").getAsInt()
                        : secondsLeft;
                    String by       = payload.has("activated_by")    ? payload.get("activated_by").getAsString()    : "";
                    String byUuid   = payload.has("activated_by_uuid")
                        ? payload.get("activated_by_uuid").getAsString().replace("-", "").toLowerCase()
                        : "";
                    // Without an activation_id, the id is built from its parts. uuid "ab12",
                    // multiplier 2.0 and 3600 seconds give "ab12:2.0:3600", so repeats of the same
                    // boost get the same id.
                    String activationId = payload.has("activation_id")
                        ? payload.get("activation_id").getAsString()
                        : byUuid + ":" + mult + ":" + durationSeconds;
                    net.minecraft.class_310.method_1551().execute(() -> {
                        // Update the client-side boost cache
                        PhoneDataManager.applyGlobalBoost(mult, secondsLeft, by);
                        // The HUD card appears for every named activation, including the
                        // activator's own. Only the chat line below is skipped for the activator.
                        if (!by.isBlank()) {
                            GlobalXpBoostAnnouncementHud.show(
                                activationId,
                                by,
                                mult,
                                durationSeconds
                            );
                        }
                        net.minecraft.class_310 mc = net.minecraft.class_310.method_1551();
                        if (mc.field_1724 == null || by.isBlank()) return;
                        String localPlayerUuid = mc.field_1724.method_5845()
                            .replace("-", "")
                            .toLowerCase();
                        // When activated_by_uuid is missing the self-check cannot match, so the
                        // activator also gets the chat line.
                        if (!byUuid.isBlank() && byUuid.equals(localPlayerUuid)) return;

                        // Hours are shown whole when exact and with one decimal otherwise. 7200 s
                        // gives 2.0 h, printed "2"; 5400 s gives 1.5 h, printed "1.5". Negative
                        // durations are clamped to 0. Locale.ROOT keeps the dot as decimal
                        // separator in any client locale.
                        double hours = Math.max(0, durationSeconds) / 3600.0;
                        String durationText = Math.rint(hours) == hours
                            ? String.format(java.util.Locale.ROOT, "%.0f", hours)
                            : String.format(java.util.Locale.ROOT, "%.1f", hours);
                        // The multiplier follows the same rule: 2.0 prints "2" and 1.5 prints
                        // "1.5". %.1f rounds, so 1.25 prints as "1.3".
                        String xpText = Math.rint(mult) == mult
                            ? String.format(java.util.Locale.ROOT, "%.0f", mult)
                            : String.format(java.util.Locale.ROOT, "%.1f", mult);
                        boolean en = LanguageUtil.isEnglish();
                        String announcement = en
                            ? "§6[VelneZa] §e" + by + " §factivated a global VelneZa XP boost §6x" + xpText + " §ffor §b" + durationText + "h§f!"
                            : "§6[VelneZa] §e" + by + " §fa activé un boost XP global VelneZa §6x" + xpText + " §fpendant §b" + durationText + " h§f !";
                        mc.field_1705.method_1743().method_1812(net.minecraft.class_2561.method_43470(announcement));
                    });
                }

                // applyTrainerGlobalBoost runs for every message. The active check only gates the
                // HUD card and the chat line, so an inactive update still reaches the phone data.
                case "TRAINER_GLOBAL_BOOST_UPDATE" -> net.minecraft.class_310.method_1551().execute(() -> {
                    PhoneDataManager.applyTrainerGlobalBoost(payload);
                    if (!payload.has("active") || !payload.get("active").getAsBoolean()) return;
                    net.minecraft.class_310 mc = net.minecraft.class_310.method_1551();
                    if (mc.field_1724 == null) return;
                    String by = payload.has("activated_by")
                        ? payload.get("activated_by").getAsString()
                        : "";
                    String byUuid = payload.has("activated_by_uuid")
                        ? payload.get("activated_by_uuid").getAsString().replace("-", "").toLowerCase()
                        : "";
                    String scopeToken = payload.has("scope")
                        ? payload.get("scope").getAsString()
                        : "ALL";
                    double mult = payload.has("multiplier")
                        ? payload.get("multiplier").getAsDouble()
                        : 1.0;
                    // Duration prefers duration_seconds, then seconds_left, then 0. The fallback
                    // activation id also includes the scope, for example "ab12:WILD:1.5:600".
                    int durationSeconds = payload.has("duration_seconds")
                        ? payload.get("duration_seconds").getAsInt()
                        : payload.has("seconds_left")
                            ? payload.get("seconds_left").getAsInt()
                            : 0;
                    String activationId = payload.has("activation_id")
                        ? payload.get("activation_id").getAsString()
                        : byUuid + ":" + scopeToken + ":" + mult + ":" + durationSeconds;
                    if (!by.isBlank()) {
                        GlobalXpBoostAnnouncementHud.showTrainer(
                            activationId, by, scopeToken, mult, durationSeconds);
                    }
                    if (!byUuid.isBlank() && byUuid.equals(mc.field_1724.method_5845().replace("-", "").toLowerCase())) return;
                    boolean en = LanguageUtil.isEnglish();
                    // Any scope other than SAFARI or WILD, including the default ALL, gets the
                    // combined label.
                    String scopeFr = "SAFARI".equalsIgnoreCase(scopeToken) ? "Safari"
                        : "WILD".equalsIgnoreCase(scopeToken) ? "Wild" : "Safari & Wild (Général)";
                    String scopeEn = "SAFARI".equalsIgnoreCase(scopeToken) ? "Safari"
                        : "WILD".equalsIgnoreCase(scopeToken) ? "Wild" : "Safari & Wild (General)";
                    String label = en ? scopeEn : scopeFr;
                    String activatorName = by.isBlank() ? (en ? "A player" : "Un joueur") : by;
                    // Whole minutes with a floor of one: 600 s shows 10, 90 s shows 1, and 30 s or
                    // 0 s also show 1.
                    int minutes = Math.max(1, durationSeconds / 60);
                    // String.valueOf keeps the raw double text, so 2.0 shows as "2.0" here, while
                    // the XP announcement above prints "2".
                    String multText = String.valueOf(mult);
                    String announcement = en
                        ? "§6[VelneZa] §e" + activatorName + " §factivated a global " + label + " Trainer boost §6×" + multText + " §ffor §b" + minutes + " minutes§f!"
                        : "§6[VelneZa] §e" + activatorName + " §fa activé un boost global Dresseurs " + label + " §6×" + multText + " §fpendant §b" + minutes + " minutes§f !";
                    mc.field_1705.method_1743().method_1812(net.minecraft.class_2561.method_43470(announcement));
                });

                case "TRAINER_PERSONAL_BOOST_UPDATE" -> net.minecraft.class_310.method_1551().execute(() -> {
                    PhoneDataManager.applyTrainerPersonalBoost(payload);
                });

                case "NPC_TRAINER_EVENT_UPDATED" -> net.minecraft.class_310.method_1551().execute(net.velneza.client.gui.LeagueEventHud::requestImmediateRefresh);

                case "ADMIN_MAGIC_SNAPSHOT" -> net.minecraft.class_310.method_1551().execute(() -> AdminMagicApi.applyAuthoritativeSnapshot(payload));

                // targetUuid is required. If the key is missing, get returns null and the outer
                // catch drops the message.
                case "ADMIN_MAGIC_STATE_CHANGED" -> {
                    String targetUuid = payload.get("targetUuid").getAsString();
                    net.minecraft.class_310.method_1551().execute(() -> AdminMagicApi.applySnapshotObject(payload, targetUuid));
                }

                // mode is optional, but both uuids, both scales, the seed and the start time are
                // required and read before queuing. acceptAction may refuse the action. Accepted
                // MINIMIZE and MAXIMIZE play the scale animation from fromScale to toScale; any
                // other mode, even an empty one, goes to playModeEffect.
                case "ADMIN_MAGIC_ACTION" -> {
                    String mode = payload.has("mode") ? payload.get("mode").getAsString() : "";
                    String casterUuid = payload.get("casterUuid").getAsString();
                    String targetUuid = payload.get("targetUuid").getAsString();
                    float fromScale = payload.get("fromScale").getAsFloat();
                    float toScale = payload.get("toScale").getAsFloat();
                    long seed = payload.get("seed").getAsLong();
                    long startsAtMs = payload.get("startsAtMs").getAsLong();
                    net.minecraft.class_310.method_1551().execute(() -> {
                        if (!AdminMagicTransientEffects.acceptAction(payload)) return;
                        if ("MINIMIZE".equals(mode) || "MAXIMIZE".equals(mode)) {
                            AdminMagicEffects.playActionEffect(casterUuid, targetUuid,
                                fromScale, toScale, seed, startsAtMs);
                        } else {
                            AdminMagicEffects.playModeEffect(mode, casterUuid, targetUuid, seed);
                        }
                    });
                }

                case "ADMIN_MAGIC_ENTITY_STATE_CHANGED" ->
                    net.minecraft.class_310.method_1551().execute(() ->
                        AdminMagicApi.applyEntityScaleSnapshotObject(payload));

                // Unlike ADMIN_MAGIC_ACTION, every field here is optional: the uuids default to
                // empty strings and the seed to 0.
                case "ADMIN_MAGIC_ENTITY_ACTION" -> {
                    String casterUuid = payload.has("casterUuid") ? payload.get("casterUuid").getAsString() : "";
                    String entityUuid = payload.has("entityUuid") ? payload.get("entityUuid").getAsString() : "";
                    long seed = payload.has("seed") ? payload.get("seed").getAsLong() : 0L;
                    net.minecraft.class_310.method_1551().execute(() -> {
                        if (!AdminMagicTransientEffects.acceptAction(payload)) return;
                        AdminMagicEffects.playEntityScaleEffect(casterUuid, entityUuid, seed);
                    });
                }

                case "ADMIN_MAGIC_TRANSIENT" ->
                    net.minecraft.class_310.method_1551().execute(() -> AdminMagicTransientEffects.handle(payload));

                // Released and reset carry the same three required fields and end in the same
                // removeState call.
                case "ADMIN_MAGIC_RELEASED" -> {
                    String targetUuid = payload.get("targetUuid").getAsString();
                    int revision = payload.get("revision").getAsInt();
                    long updatedAtMs = payload.get("updatedAtMs").getAsLong();
                    net.minecraft.class_310.method_1551().execute(() -> AdminMagicState.removeState(targetUuid, revision, updatedAtMs));
                }

                case "ADMIN_MAGIC_RESET" -> {
                    String targetUuid = payload.get("targetUuid").getAsString();
                    int revision = payload.get("revision").getAsInt();
                    long updatedAtMs = payload.get("updatedAtMs").getAsLong();
                    net.minecraft.class_310.method_1551().execute(() -> AdminMagicState.removeState(targetUuid, revision, updatedAtMs));
                }

                // Has its own try because it runs in a deferred lambda, outside the message-level
                // catch. The revision is a non-null resetRevision if present, else updatedAtMs,
                // else the local clock.
                case "ADMIN_MAGIC_RESET_ALL" -> net.minecraft.class_310.method_1551().execute(() -> {
                    try {
                        long resetRevision = payload.has("resetRevision") && !payload.get("resetRevision").isJsonNull()
                            ? payload.get("resetRevision").getAsLong()
                            : payload.has("updatedAtMs") ? payload.get("updatedAtMs").getAsLong()
                                : System.currentTimeMillis();
                        AdminMagicState.resetAllAuthoritative(resetRevision);
                    } catch (Throwable error) {
                        net.velneza.VelneZaMod.LOGGER.error(
                            "[AdminMagic] RESET_ALL client handling failed safely", error);
                    }
                });

                                // With no trade listener registered, break leaves the switch at
                                // once, so no copy is made and nothing is queued.
                                case "TRADE_REQUEST", "TRADE_UPDATE", "TRADE_COMPLETE",
                     "TRADE_CANCELLED", "TRADE_DECLINED", "TRADE_EXPIRED",
                         "PAYMENT_REQUEST", "PAYMENT_REQUEST_UPDATE",
             "LWC_PAYMENT_REQUEST", "LWC_PAYMENT_REQUEST_UPDATE",
                     "LWC_PAYMENT_SENT", "LWC_PAYMENT_RECEIVED" -> {
                    if (tradeEventListeners.isEmpty()) break;
                    TradeEvent te = new TradeEvent();
                    te.type        = event;
                    te.sessionId   = payload.has("session_id") ? payload.get("session_id").getAsString() : null;
                    te.fromUuid    = payload.has("from")       ? payload.get("from").getAsString()       : null;
                    te.fromName    = payload.has("from_name")  ? payload.get("from_name").getAsString()  : null;
                    te.txHash      = payload.has("tx_hash")    ? payload.get("tx_hash").getAsString()    : null;
                                        // The deep copy gives listeners a separate JSON tree,
                                        // detached from the payload object this method parsed.
                                        te.payload     = payload.deepCopy();
                    net.minecraft.class_310.method_1551().execute(() -> {
                        for (Consumer<TradeEvent> l : tradeEventListeners) l.accept(te);
                    });
                }

                // Music, speaker, instrument and most other events below pass the shared payload
                // object without copying it.
                case "MUSIC_SYNC" -> {
                    net.minecraft.class_310.method_1551().execute(() -> {
                        for (Consumer<JsonObject> l : musicSyncListeners) l.accept(payload);
                    });
                }

                case "SAFARI_TRAINER_DEFEAT_NOTICE" -> net.minecraft.class_310.method_1551().execute(() ->
                    SafariNpcClient.get().handleWebSocket(event, payload));

                case "SPEAKER_ACCESS_UPDATE", "SPEAKER_ACCESS_REVOKED",
                     "SPEAKER_GROUP_ACCESS_UPDATE", "SPEAKER_GROUP_ACCESS_REVOKED" ->
                    net.minecraft.class_310.method_1551().execute(() -> MusicApp.handleSpeakerAccessEvent(event, payload));

                // Social and phone events are always copied and queued, even when no listener is
                // registered.
                case "PHONE_CONTACT_REQUEST", "PHONE_CONTACT_RESPONSE", "PHONE_CONTACT_REMOVED",
                     "PHONE_SMS_THREAD", "PHONE_SMS_MESSAGE", "PHONE_SMS_REACTION",
                     "PHONE_CALL_INCOMING", "PHONE_CALL_UPDATE", "PHONE_CALL_AUDIO",
                     "PHONE_CALL_MODE", "PHONE_SPEAKER_AUDIO", "PHONE_RINGTONE_START",
                     "PHONE_RINGTONE_STOP", "PHONE_CAMERA_SHUTTER", "PHONE_STORY_CALL",
                     "PHONE_MAIL_RECEIVED", "PHONE_PIN_RESET", "QUEST_LWRC_SETTLED",
                     "SOCIAL_X_POST", "SOCIAL_X_POST_CREATED", "SOCIAL_X_POST_DELETED", "SOCIAL_X_REACTION_UPDATED",
                     "SOCIAL_X_STORY_CREATED", "SOCIAL_X_STORY_DELETED", "SOCIAL_X_STORIES_EXPIRED",
                     "SOCIAL_X_NOTIFICATION", "SOCIAL_X_FOLLOW_UPDATED",
                     "POKESNAP_STATE", "POKESNAP_RESET",
                     "LW_COMMUNICATION_MUTE_STATE", "LW_CHAT_MODERATION_ALERT",
                     "PHONE_GLOBAL_RESET", "SMS_STATE", "PHONE_NUMBER_CHANGED",
                     "COMMUNITY_INVITE", "COMMUNITY_INVITE_RESPONSE",
                     "ACADEMY_PROGRESS", "POKEMAP_REVISION",
                     "POKEQUIZ_STATE", "POKEQUIZ_ROSTER", "POKEQUIZ_QUESTION_OPEN", "POKEQUIZ_REVEAL",
                     "POKEQUIZ_RESPONSE_COUNT", "POKEQUIZ_ROUND_RESULT", "POKEQUIZ_FINAL_RESULT",
                     "POKEQUIZ_START_ANNOUNCED", "POKEQUIZ_ROUND_RESUME_ANNOUNCED", "POKEQUIZ_READY_WAIT",
                     "WIKI_REVISION" -> {
					SocialEvent socialEvent = new SocialEvent();
					socialEvent.type = event;
					socialEvent.payload = payload.deepCopy();
					net.minecraft.class_310.method_1551().execute(() -> {
						for (Consumer<SocialEvent> listener : socialEventListeners) listener.accept(socialEvent);
					});
				}

				                case "INSTRUMENT_NOTES" -> net.minecraft.class_310.method_1551().execute(
                    () -> InstrumentManager.onRemoteNotes(payload));
                case "INSTRUMENT_STOP" -> net.minecraft.class_310.method_1551().execute(
                    () -> InstrumentManager.onRemoteStop(payload));
                case "CHEEZY_LIVE_EVENTS" -> net.minecraft.class_310.method_1551().execute(
                    () -> CheezySpeakerLiveReceiver.onEvents(payload));
                case "CHEEZY_LIVE_STOP" -> net.minecraft.class_310.method_1551().execute(
                    () -> CheezySpeakerLiveReceiver.onStop(payload));
                case "CHEEZY_LIVE_REJECTED" -> net.minecraft.class_310.method_1551().execute(
                    () -> CheezySpeakerLiveReceiver.onRejected(payload));
                                case "INSTRUMENT_EQUIPMENT_UPDATED" -> net.minecraft.class_310.method_1551().execute(
                    () -> InstrumentEquipmentClient.apply(payload));
                case "INSTRUMENT_EQUIPMENT_SNAPSHOT" -> net.minecraft.class_310.method_1551().execute(
                    () -> InstrumentEquipmentClient.applySnapshot(payload));
                                case "ILLEGAL_ITEM_REPORT", "ILLEGAL_ITEM_WARNING", "ILLEGAL_ITEM_REPORT_RESOLVED" ->
                    net.minecraft.class_310.method_1551().execute(() -> IllegalItemMonitor.onBackendEvent(event, payload));
                case "VELNEZA_TICKET_ADMIN_NEW", "VELNEZA_TICKET_ADMIN_SUMMARY",
                     "VELNEZA_TICKET_UPDATED", "VELNEZA_TICKET_CLOSED",
                     "VELNEZA_TICKET_CATEGORIES_UPDATED" ->
                    net.minecraft.class_310.method_1551().execute(() -> SupportTicketClient.onBackendEvent(event, payload));
                case "ONYX_PC_POLICY_UPDATED" ->
                    net.minecraft.class_310.method_1551().execute(() -> OnyxAccessPolicy.onPolicyUpdated(payload));
                case "DRESSING_CATEGORY_POLICY_UPDATED" ->
                    net.minecraft.class_310.method_1551().execute(() -> DressingCategoryPolicy.applyBackendSnapshot(payload));
                case "DRESSING_PUBLIC_UPDATED" ->
                    net.minecraft.class_310.method_1551().execute(() -> RemoteDressingCache.onBackendUpdated(payload));
                case "DRESSING_PUBLIC_RESET" ->
                    net.minecraft.class_310.method_1551().execute(RemoteDressingCache::onBackendReset);
                // A rarity change triggers an inventory refetch and forces the dressing player
                // data and the BATTLE_SOUND category to reload, the latter with true as the last
                // argument.
                case "BATTLE_MUSIC_RARITIES_UPDATED" ->
                    net.minecraft.class_310.method_1551().execute(() -> {
                        fetchInventory();
                        DressingManager dressingManager = DressingManager.getInstance();
                        dressingManager.forceSyncPlayerData();
                        dressingManager.loadItemsForCategory(
                            DressingCategory.BATTLE_SOUND, null, true);
                    });
                // Handled on the socket thread, with the wall clock and nanoTime captured when the
                // message is received instead of after a queued hop.
                case "INSTRUMENT_BAND_CLOCK" -> InstrumentBandManager.onClockPong(
                    payload, System.currentTimeMillis(), System.nanoTime());
                case "INSTRUMENT_BAND_INVITE", "INSTRUMENT_BAND_INVITE_SENT",
                     "INSTRUMENT_BAND_STATE", "INSTRUMENT_BAND_START",
                     "INSTRUMENT_BAND_CANCELLED", "INSTRUMENT_BAND_INVITE_DECLINED",
                     "INSTRUMENT_BAND_INVITE_EXPIRED",
                     "INSTRUMENT_BAND_ERROR" ->
                    net.minecraft.class_310.method_1551().execute(() -> InstrumentBandManager.onEvent(event, payload));

                // ── Admin Onyx broadcast global ───────────────────────────────────────
                case "ADMIN_BROADCAST" -> {
                    // An empty or missing message is dropped. Otherwise the text goes out through
                    // three field_1705 calls, all skipped when field_1705 is null.
                    String message = payload.has("message") ? payload.get("message").getAsString() : "";
                    if (!message.isEmpty()) {
                        net.minecraft.class_310.method_1551().execute(() -> {
                            var mc = net.minecraft.class_310.method_1551();
                            if (mc.field_1705 != null) {
                                mc.field_1705.method_34004(net.minecraft.class_2561.method_43470("§c§lAdmin Onyx"));
                                mc.field_1705.method_34002(net.minecraft.class_2561.method_43470("§f" + message));
                                mc.field_1705.method_1743().method_1812(net.minecraft.class_2561.method_43470("§c§l[Admin Onyx] §f" + message));
                            }
                        });
                    }
                }

                // ── Événements bancaires (lecture du chat) ─────
                case "BANK_TPA_REQUIRED", "BANK_TPA_INCOMING", "BANK_BALANCE_SCAN", "BANK_PAYMENT_READY", "BANK_REFUND_READY", "BANK_STATE" ->
                    net.minecraft.class_310.method_1551().execute(() -> BankChatScraper.handleBackendEvent(event, payload));

                // ── Alertes de participation Champion du Poké-Phone ───────────────────
                case "ARENA_PARTICIPATION_ALERT" -> {
                    // All three fields are required. The request id goes into both click commands:
                    // id "r42" gives "/velneza arena respond-participation r42 ACCEPTED" and the
                    // same command ending in REFUSED.
                    String requestId = payload.get("request_id").getAsString();
                    String arenaName = payload.get("arena_name").getAsString();
                    String challengerName = payload.get("challenger_name").getAsString();

                    net.minecraft.class_310.method_1551().execute(() -> {
                        boolean isEn = LanguageUtil.isEnglish();
                        net.minecraft.class_5250 prefix = net.minecraft.class_2561.method_43470("§d[Poke-Phone] ");
                        net.minecraft.class_5250 alertMsg = net.minecraft.class_2561.method_43470(isEn
                            ? "§eChallenger §b" + challengerName + " §ewants to enter your gym §b\"" + arenaName + "\"§e. "
                            : "§eLe challenger §b" + challengerName + " §esouhaite entrer dans votre arène §b\"" + arenaName + "\"§e. ");

                        net.minecraft.class_5250 acceptBtn = net.minecraft.class_2561.method_43470(isEn ? "§a§l[ACCEPT] " : "§a§l[ACCEPTER] ")
                            .method_27694(style -> style
                                .method_10958(new net.minecraft.class_2558(
                                    net.minecraft.class_2558.class_2559.field_11750,
                                    "/velneza arena respond-participation " + requestId + " ACCEPTED"))
                                .method_10949(new net.minecraft.class_2568(
                                    net.minecraft.class_2568.class_5247.field_24342,
                                    net.minecraft.class_2561.method_43470(isEn ? "§aClick to accept request" : "§aCliquer pour accepter la demande"))));

                        net.minecraft.class_5250 refuseBtn = net.minecraft.class_2561.method_43470(isEn ? "§c§l[REFUSE]" : "§c§l[REFUSER]")
                            .method_27694(style -> style
                                .method_10958(new net.minecraft.class_2558(
                                    net.minecraft.class_2558.class_2559.field_11750,
                                    "/velneza arena respond-participation " + requestId + " REFUSED"))
                                .method_10949(new net.minecraft.class_2568(
                                    net.minecraft.class_2568.class_5247.field_24342,
                                    net.minecraft.class_2561.method_43470(isEn ? "§cClick to refuse request" : "§cCliquer pour refuser la demande"))));

                        net.minecraft.class_310.method_1551().field_1705.method_1743().method_1812(
                            prefix.method_10852(alertMsg).method_10852(acceptBtn).method_10852(refuseBtn)
                        );

                        if (net.minecraft.class_310.method_1551().field_1724 != null) {
                            net.minecraft.class_310.method_1551().field_1724.method_5783(net.minecraft.class_3417.field_14725.comp_349(), 1.0f, 1.0f);
                        }
                    });
                }

                case "ARENA_PARTICIPATION_RESPONSE" -> {
                    String arenaName = payload.get("arena_name").getAsString();
                    String status = payload.get("status").getAsString();

                    net.minecraft.class_310.method_1551().execute(() -> {
                        boolean isEn = LanguageUtil.isEnglish();
                        // Only ACCEPTED, in any letter case, counts as accepted. Every other
                        // status string, unexpected ones included, is shown as refused.
                        String statusValue = "ACCEPTED".equalsIgnoreCase(status)
                            ? (isEn ? "§aaccepted" : "§aacceptée")
                            : (isEn ? "§crefused" : "§crefusée");
                        String responseMsg = isEn
                            ? "§d[Poke-Phone] §eYour participation request for gym §b\"" + arenaName + "\" §ehas been " + statusValue + "."
                            : "§d[Poke-Phone] §eVotre demande de participation pour la structure §b\"" + arenaName + "\" §aa été " + statusValue + ".";
                        net.minecraft.class_310.method_1551().field_1705.method_1743().method_1812(net.minecraft.class_2561.method_43470(responseMsg));
                        // A response also forces a phone data sync after the chat line.
                        PhoneDataManager.forceSync();
                        if (net.minecraft.class_310.method_1551().field_1724 != null) {
                            net.minecraft.class_310.method_1551().field_1724.method_5783(net.minecraft.class_3417.field_14725.comp_349(), 1.0f, 1.0f);
                        }
                    });
                }
            }
        } catch (Exception e) {
            VelneZaDiagnostics.error("[VelneZa] Error parsing WS Item message: " + e.getMessage());
        }
    }

    // ── REST Actions ─────────────────────────────────────────────────────────

    private String appendUsername(String path) {
        // Adds the username as a query parameter, using "&" when the path already has a query.
        // "/api/pokecrypto/market?period=24h" becomes "…?period=24h&username=Steve", and
        // "/api/items/give" becomes "/api/items/give?username=Steve". With no username, or if
        // encoding fails, the path is returned unchanged.
        if (playerUsername == null || playerUsername.isEmpty()) return path;
        String sep = path.contains("?") ? "&" : "?";
        try {
            return path + sep + "username=" + java.net.URLEncoder.encode(playerUsername, "UTF-8");
        } catch (Exception e) {
            return path;
        }
    }

    /**
     * Sets the actor id, preferring the authenticated UUID as getPlayerUuid does, and the session
     * key. Each header is left out when its value is null or blank, instead of being sent empty.
     */
    private HttpRequest.Builder withPlayerAuth(HttpRequest.Builder builder) {
        String sessionKey = SessionManager.getSessionKey();
        String authenticatedUuid = SessionManager.getAuthenticatedPlayerUuid();
        String actorUuid = authenticatedUuid != null && !authenticatedUuid.isBlank() ? authenticatedUuid : playerUuid;
        if (actorUuid != null && !actorUuid.isBlank()) builder.header("X-Player-UUID", actorUuid);
        if (sessionKey != null && !sessionKey.isBlank()) builder.header("X-Session-Key", sessionKey);
        return builder;
    }

    /**
     * post, get and put share the base URL plus the username-suffixed path, a 5 second timeout and
     * the same identity headers. post and put serialize the body with GSON.
     */
    private HttpRequest.Builder post(String path, Object body) {
        return withPlayerAuth(VelneZaHttpRequests.newBuilder()
            .uri(URI.create(getBaseUrl() + appendUsername(path))).timeout(Duration.ofSeconds(5))
            .header("Content-Type", "application/json")
            .header("X-LW-Admin-Secret", VelneZaConfig.getItemAdminToken())
            .POST(HttpRequest.BodyPublishers.ofString(GSON.toJson(body))));
    }

    private HttpRequest.Builder get(String path) {
        return withPlayerAuth(VelneZaHttpRequests.newBuilder()
            .uri(URI.create(getBaseUrl() + appendUsername(path))).timeout(Duration.ofSeconds(5))
            .header("X-LW-Admin-Secret", VelneZaConfig.getItemAdminToken())
            .GET());
    }

    private HttpRequest.Builder put(String path, Object body) {
        return withPlayerAuth(VelneZaHttpRequests.newBuilder()
            .uri(URI.create(getBaseUrl() + appendUsername(path))).timeout(Duration.ofSeconds(5))
            .header("Content-Type", "application/json")
            .header("X-LW-Admin-Secret", VelneZaConfig.getItemAdminToken())
            .PUT(HttpRequest.BodyPublishers.ofString(GSON.toJson(body))));
    }

    private void sendAsync(HttpRequest req, Consumer<JsonElement> onSuccess) { sendAsync(req, onSuccess, null); }
    /**
     * Single REST path for most calls. Without a validated session the request is never sent, and
     * onError, if given, receives "Session not validated". A 2xx body is parsed as JSON, and a
     * parse failure reports "Erreur JSON". Other statuses report "Erreur <code>", such as "Erreur
     * 404", unless the body is an object with an "error" string, which is reported instead.
     * Transport failures pass the exception message. Every callback goes through execute, never
     * directly from the HTTP thread.
     */
    private void sendAsync(HttpRequest req, Consumer<JsonElement> onSuccess, Consumer<String> onError) {
        if (!SessionManager.isValidated()) {
            if (onError != null)
                net.minecraft.class_310.method_1551().execute(() -> onError.accept("Session not validated"));
            return;
        }
        http.sendAsync(req, HttpResponse.BodyHandlers.ofString())
            .thenAccept(res -> {
                if (res.statusCode() >= 200 && res.statusCode() < 300) {
                    try {
                        JsonElement json = JsonParser.parseString(res.body());
                        // onSuccess may be null for fire-and-forget calls such as moveItem; the
                        // body is still parsed.
                        if (onSuccess != null) net.minecraft.class_310.method_1551().execute(() -> onSuccess.accept(json));
                    } catch (Exception e) {
                        if (onError != null) net.minecraft.class_310.method_1551().execute(() -> onError.accept("Erreur JSON"));
                    }
                } else {
                    String errMsg = "Erreur " + res.statusCode();
                    try {
                        com.google.gson.JsonObject obj = JsonParser.parseString(res.body()).getAsJsonObject();
                        if (obj.has("error")) errMsg = obj.get("error").getAsString();
                    } catch (Exception ignored) {}
                    String finalErr = errMsg;
                    if (onError != null) net.minecraft.class_310.method_1551().execute(() -> onError.accept(finalErr));
                }
            }).exceptionally(e -> {
                if (onError != null) net.minecraft.class_310.method_1551().execute(() -> onError.accept(e.getMessage()));
                return null;
            });
    }

        /**
         * Sends no declaration of its own. It logs, then refreshes inventory and market, two REST
         * reads that carry the player's identity headers.
         */
        public void declarePlayer() {
        if (playerUuid == null) return;
        VelneZaDiagnostics.info("[VelneZa] Declaring player to backend: " + playerUsername + " (" + playerUuid + ")");
        fetchInventory(); fetchMarket("24h");
    }

    /**
     * Replaces cachedInventory with the REST result and notifies the inventory listeners.
     * sendAsync already deferred this callback via execute, so the listeners run there too. A
     * reply that is not an array is ignored and the old cache stays.
     */
    public void fetchInventory() {
        if (playerUuid == null) return;
        if (!SessionManager.isValidated()) return;
        sendAsync(get("/api/items/player/" + playerUuid + "/inventory").build(), json -> {
            if (json.isJsonArray()) {
                java.util.List<BackendItem> items = new java.util.ArrayList<>();
                json.getAsJsonArray().forEach(el -> items.add(parseItem(el.getAsJsonObject())));
                cachedInventory = items;
                for (Consumer<java.util.List<BackendItem>> l : inventoryListeners) l.accept(items);
            }
        });
    }

    public void giveBackpackItem(String playerUuid, String templateId, int qty, JsonObject meta) {
        giveBackpackItem(playerUuid, templateId, qty, meta, null);
    }
    /**
     * Items given through this call are always marked permanent_untradeable, and a null meta is
     * sent as an empty object. On success the inventory is fetched again and callback receives
     * true. On any sendAsync error, including an unvalidated session, callback receives false.
     */
    public void giveBackpackItem(String playerUuid, String templateId, int qty, JsonObject meta, Consumer<Boolean> callback) {
        java.util.Map<String, Object> body = new java.util.HashMap<>();
        body.put("player_uuid", playerUuid);
        body.put("template_id", templateId);
        body.put("quantity", qty);
        body.put("metadata", meta != null ? meta : new JsonObject());
        body.put("permanent_untradeable", true);
        sendAsync(post("/api/items/give", body).build(), res -> {
            VelneZaDiagnostics.info("[ItemBackend] Item given successfully: " + templateId);
            fetchInventory();
            if (callback != null) callback.accept(true);
        }, err -> {
            VelneZaDiagnostics.error("[ItemBackend] Error giving item: " + err);
            if (callback != null) callback.accept(false);
        });
    }

    /**
     * Sends only the target player id. On success the local inventory is fetched again; the
     * callback receives true or false, as in giveBackpackItem.
     */
    public void giveAllMusicChips(String playerUuid, Consumer<Boolean> callback) {
        java.util.Map<String, Object> body = new java.util.HashMap<>();
        body.put("player_uuid", playerUuid);
        sendAsync(post("/api/items/give-all-music-chips", body).build(), res -> {
            VelneZaDiagnostics.info("[ItemBackend] All music chips given successfully.");
            fetchInventory();
            if (callback != null) callback.accept(true);
        }, err -> {
            VelneZaDiagnostics.error("[ItemBackend] Error giving all music chips: " + err);
            if (callback != null) callback.accept(false);
        });
    }

    /**
     * Takes no callback: the outcome is only logged, and the inventory is fetched again after
     * success.
     */
    public void takeBackpackItem(String playerUuid, String templateId, int qty) {
        java.util.Map<String, Object> body = new java.util.HashMap<>();
        body.put("player_uuid", playerUuid);
        body.put("template_id", templateId);
        body.put("quantity", qty);
        sendAsync(post("/api/items/take-template", body).build(), res -> {
            VelneZaDiagnostics.info("[ItemBackend] Item taken successfully: " + templateId);
            fetchInventory();
        }, err -> VelneZaDiagnostics.error("[ItemBackend] Error taking item: " + err));
    }

    /**
     * Built without post, get or put, so it gets no username query and no player or session
     * headers; only the header from VelneZaConfig.getItemAdminToken is set. sendAsync still
     * refuses it without a validated session.
     */
    public void removeTemporaryArenaItems(String uuid) {
        HttpRequest req = VelneZaHttpRequests.newBuilder()
            .uri(URI.create(getBaseUrl() + "/api/items/player/" + uuid + "/temporary"))
            .timeout(Duration.ofSeconds(5))
            .header("X-LW-Admin-Secret", VelneZaConfig.getItemAdminToken())
            .DELETE().build();
        sendAsync(req, res -> {
            VelneZaDiagnostics.info("[ItemBackend] Temporary items cleared!");
            fetchInventory();
        }, err -> VelneZaDiagnostics.error("[ItemBackend] Error clearing temporary items: " + err));
    }

    /**
     * Fire-and-forget with no success or error callback, so a refused move stays silent until the
     * next inventory refresh.
     */
    public void moveItem(String instanceId, int newSlot) {
        sendAsync(post("/api/items/player/" + playerUuid + "/inventory/move", java.util.Map.of("instance_id", instanceId, "new_slot", newSlot)).build(), null);
    }

    /**
     * Logs only on success. Failures are dropped because no error callback is passed; the same
     * applies to the two cosmetic calls below.
     */
    public void initiateTrade(String otherPlayerUuid) {
        sendAsync(post("/api/items/trade/init", java.util.Map.of("player_a", playerUuid, "player_b", otherPlayerUuid)).build(), 
            json -> VelneZaDiagnostics.info("[VelneZa] Trade started!"));
    }

    public void equipCosmetic(String instanceId) {
        sendAsync(post("/api/items/player/" + playerUuid + "/equip-cosmetic", java.util.Map.of("instance_id", instanceId)).build(), 
            json -> VelneZaDiagnostics.info("[VelneZa] Cosmetic equipped!"));
    }

    public void unequipCosmetic(String instanceId) {
        sendAsync(post("/api/items/player/" + playerUuid + "/unequip-cosmetic", java.util.Map.of("instance_id", instanceId)).build(), 
            json -> VelneZaDiagnostics.info("[VelneZa] Cosmetic unequipped!"));
    }

    
    /**
     * Wall-clock time of the last wallet request, shared by fetchWallet and fetchWalletSnapshot.
     */
    private long lastWalletFetchTime = 0;
    private static final long WALLET_FETCH_COOLDOWN = 10_000L; 
    public void fetchWallet() { fetchWallet(false); }
    /**
     * Limited to one request per 10 seconds unless forced. After a request at t = 0 ms, a call at
     * t = 4000 returns at once and a call at t = 10000 goes through. The timestamp is set before
     * sending, so a failed request still starts the cooldown. Listeners receive the reply wrapped
     * as {"wallet": …}.
     */
    public void fetchWallet(boolean force) {
        if (playerUuid == null) return;
        long now = System.currentTimeMillis();
        if (!force && (now - lastWalletFetchTime) < WALLET_FETCH_COOLDOWN) return; 
        lastWalletFetchTime = now;
        sendAsync(get("/api/pokecrypto/wallet/" + playerUuid).build(), json -> {
            com.google.gson.JsonObject payload = new com.google.gson.JsonObject();
            payload.add("wallet", json);
            for (Consumer<JsonObject> l : walletListeners) l.accept(payload);
        });
    }

    /**
     * Reads the wallet, notifies the wallet listeners and hands it to onSuccess.
     * Failures are reported through onError with a stable error code.
     */
    public void fetchWalletSnapshot(Consumer<JsonObject> onSuccess, Consumer<String> onError) {
        // SESSION_NOT_READY is reported synchronously on the caller's thread. Every later callback
        // arrives through sendAsync's execute hop.
        if (playerUuid == null) {
            onError.accept("SESSION_NOT_READY");
            return;
        }

        // This call always sends and ignores the cooldown, but it restarts the timer, so a plain
        // fetchWallet() within the next 10 seconds is skipped.
        lastWalletFetchTime = System.currentTimeMillis();
        sendAsync(get("/api/pokecrypto/wallet/" + playerUuid).build(), json -> {
            if (!json.isJsonObject()) {
                onError.accept("INVALID_WALLET_RESPONSE");
                return;
            }

            JsonObject wallet = json.getAsJsonObject();
            JsonObject payload = new JsonObject();
            payload.add("wallet", wallet);
            // Listeners are notified before onSuccess, with the same wrapped shape fetchWallet
            // uses.
            for (Consumer<JsonObject> l : walletListeners) l.accept(payload);
            onSuccess.accept(wallet);
        }, onError);
    }

    public void depositPokdollar(double amount) {
        sendAsync(post("/api/pokecrypto/deposit", java.util.Map.of("uuid", playerUuid, "amountPokdollar", amount)).build(),
            j -> VelneZaDiagnostics.info("[VelneZa] Deposit success!"));
    }

    public void withdrawLwc(double amount) {
        sendAsync(post("/api/pokecrypto/withdraw", java.util.Map.of("uuid", playerUuid, "amountLwc", amount)).build(),
            j -> VelneZaDiagnostics.info("[VelneZa] Withdraw success!"));
    }

    public void transferLwc(String toAddress, double amount) {
        sendAsync(post("/api/pokecrypto/transfer", java.util.Map.of("from_uuid", playerUuid, "to_address", toAddress, "amount", amount)).build(),
            j -> VelneZaDiagnostics.info("[VelneZa] Transfer success!"));
    }

    /**
     * Passes no-op callbacks, so failures are silent and market data reaches callers only through
     * marketUpdateCallback.
     */
    public void fetchMarket(String period) {
        fetchMarketSnapshot(period, ignored -> { }, ignored -> { });
    }

    /**
     * A JSON object is delivered twice: to marketUpdateCallback through a second execute, and
     * directly to onSuccess. Any other JSON shape reports INVALID_MARKET_RESPONSE.
     */
    public void fetchMarketSnapshot(String period, Consumer<JsonObject> onSuccess, Consumer<String> onError) {
        sendAsync(get("/api/pokecrypto/market?period=" + period).build(), json -> {
            if (marketUpdateCallback != null && json.isJsonObject())
                net.minecraft.class_310.method_1551().execute(() -> marketUpdateCallback.accept(json.getAsJsonObject()));
            if (json.isJsonObject()) onSuccess.accept(json.getAsJsonObject());
            else onError.accept("INVALID_MARKET_RESPONSE");
        }, onError);
    }

    /**
     * Does not use sendAsync, so there is no session check. Non-2xx statuses and bad JSON are
     * ignored, and only historyUpdateCallback receives the list. A reply that is not an array of
     * objects is dropped in the catch.
     */
    public void fetchHistory() {
        if (playerUuid == null) return;
        http.sendAsync(get("/api/pokecrypto/history/" + playerUuid).build(), HttpResponse.BodyHandlers.ofString())
            .thenAccept(res -> {
                if (res.statusCode() >= 200 && res.statusCode() < 300) {
                    try {
                        JsonArray arr = JsonParser.parseString(res.body()).getAsJsonArray();
                        java.util.List<JsonObject> list = new java.util.ArrayList<>();
                        for (JsonElement el : arr) list.add(el.getAsJsonObject());
                        if (historyUpdateCallback != null) net.minecraft.class_310.method_1551().execute(() -> historyUpdateCallback.accept(list));
                    } catch (Exception ignored) {}
                }
            }).exceptionally(e -> null);
    }

    /**
     * A reply that is not a JSON object calls neither callback.
     */
    public void fetchBalanceByName(String username, Consumer<com.google.gson.JsonObject> onSuccess, Consumer<String> onError) {
        sendAsync(get("/api/pokecrypto/balance/" + username).build(), json -> {
            if (json.isJsonObject()) onSuccess.accept(json.getAsJsonObject());
        }, onError);
    }

    /**
     * Only the presence of a "success" key is tested. Any other reply, object or not, reports
     * "Échec du transfert".
     */
    public void transferLwcByName(String toUsername, double amount, Consumer<com.google.gson.JsonObject> onSuccess, Consumer<String> onError) {
        sendAsync(post("/api/pokecrypto/transfer-by-name", java.util.Map.of("from_uuid", playerUuid, "to_username", toUsername, "amount", amount)).build(), json -> {
            if (json.isJsonObject() && json.getAsJsonObject().has("success")) {
                onSuccess.accept(json.getAsJsonObject());
            } else {
                onError.accept("Échec du transfert");
            }
        }, onError);
    }

    /**
     * bankInstanceName is not sent; the list comes from one fixed path. A reply that is not an
     * array calls neither callback.
     */
    public void getAvailableBankers(String bankInstanceName, Consumer<com.google.gson.JsonArray> onSuccess, Consumer<String> onError) {
        sendAsync(get("/api/pokecrypto/bank/available").build(), json -> {
            if (json.isJsonArray()) onSuccess.accept(json.getAsJsonArray());
        }, onError);
    }

    /**
     * bankerUuid and bankInstanceName are not used. The call forwards with an observed balance of
     * -1.0 and a new random idempotency key each time.
     */
    public void initiateBankTransaction(String playerUuid, String bankerUuid, String type, double amount, String bankInstanceName, Consumer<com.google.gson.JsonObject> onSuccess, Consumer<String> onError) {
        initiateBankTransaction(playerUuid, type, amount, -1.0, java.util.UUID.randomUUID().toString(), onSuccess, onError);
    }

    /**
     * Forwards with no expected price or fee, so neither key appears in the body.
     */
    public void initiateBankTransaction(String playerUuid, String type, double amount, double observedP$,
                                       String idempotencyKey, Consumer<com.google.gson.JsonObject> onSuccess,
                                       Consumer<String> onError) {
        initiateBankTransaction(playerUuid, type, amount, observedP$, idempotencyKey, null, null, onSuccess, onError);
    }


    /**
     * Requests a quote before starting a player-to-player bank flow
     * (POST /api/pokecrypto/bank/quote).
     */
    public void quoteBankTransaction(String type, double amountP, Consumer<JsonObject> onSuccess, Consumer<String> onError) {
        // Uses the stored playerUuid, while initiateBankTransaction takes the player id as an
        // argument. A reply that is not an object reports INVALID_BANK_QUOTE.
        Map<String, Object> body = new HashMap<>();
        body.put("player_uuid", playerUuid);
        body.put("type", type);
        body.put("amount_p$", amountP);
        sendAsync(post("/api/pokecrypto/bank/quote", body).build(), json -> {
            if (json.isJsonObject()) {
                onSuccess.accept(json.getAsJsonObject());
            } else {
                onError.accept("INVALID_BANK_QUOTE");
            }
        }, onError);
    }

    /**
     * Starts the Pokédollar ↔ LWC bank flow (POST /api/pokecrypto/bank/initiate).
     * The expected price and fee are only sent when provided.
     */
    public void initiateBankTransaction(String playerUuid, String type, double amountP, double observedP$,
                                        String idempotencyKey, Long expectedPriceMicros,
                                        Double expectedFeeP$, Consumer<com.google.gson.JsonObject> onSuccess,
                                        Consumer<String> onError) {
        Map<String, Object> body = new HashMap<>();
        body.put("player_uuid", playerUuid);
        body.put("type", type);
        body.put("amount_p$", amountP);
        // observed_balance_p$ is always sent. Through the shortest overload it is -1.0.
        body.put("observed_balance_p$", observedP$);
        body.put("idempotency_key", idempotencyKey);
        if (expectedPriceMicros != null) body.put("expected_price_micros", expectedPriceMicros);
        if (expectedFeeP$ != null) body.put("expected_fee_p$", expectedFeeP$);
        sendAsync(post("/api/pokecrypto/bank/initiate", body).build(), json -> {
            if (json.isJsonObject()) onSuccess.accept(json.getAsJsonObject());
            else onError.accept("Échec de l'initialisation");
        }, onError);
    }

    /**
     * Success needs a "success" key in the reply object. Anything else reports "Échec de la
     * confirmation".
     */
    public void confirmBankTransaction(int transactionId, String bankerUuid, Consumer<com.google.gson.JsonObject> onSuccess, Consumer<String> onError) {
        sendAsync(post("/api/pokecrypto/bank/confirm", java.util.Map.of("transactionId", transactionId, "banker_uuid", bankerUuid)).build(), json -> {
            if (json.isJsonObject() && json.getAsJsonObject().has("success")) {
                onSuccess.accept(json.getAsJsonObject());
            } else {
                onError.accept("Échec de la confirmation");
            }
        }, onError);
    }

    /**
     * The bank step calls below differ only in the action name and the body; bankPost builds
     * /api/pokecrypto/bank/{transactionId}/{action}. Each step carries the challenge string
     * supplied by the caller.
     */
    public void bankTpaSent(String transactionId, String challenge, Consumer<JsonObject> ok, Consumer<String> error) {
        bankPost(transactionId, "tpa-sent", Map.of("challenge", challenge), ok, error);
    }

    public void bankCheckLocation(String transactionId, String challenge, Consumer<JsonObject> ok, Consumer<String> error) {
        bankPost(transactionId, "check-location", Map.of("challenge", challenge), ok, error);
    }

    /**
     * The optional balances are left out when null, and a null message is sent as an empty string.
     */
    public void submitBankEvidence(String transactionId, String challenge, String stage,
                                   Double observedP$, Double paymentAmountP$, String message,
                                   Consumer<JsonObject> ok, Consumer<String> error) {
        Map<String, Object> body = new HashMap<>();
        body.put("challenge", challenge);
        body.put("stage", stage);
        if (observedP$ != null) body.put("observed_balance_p$", observedP$);
        if (paymentAmountP$ != null) body.put("payment_amount_p$", paymentAmountP$);
        body.put("message", message != null ? message : "");
        bankPost(transactionId, "evidence", body, ok, error);
    }

    public void authorizeBankPayment(String transactionId, String challenge, Consumer<JsonObject> ok, Consumer<String> error) {
        bankPost(transactionId, "authorize-payment", Map.of("challenge", challenge), ok, error);
    }

    public void authorizeBankRefund(String transactionId, String challenge, Consumer<JsonObject> ok, Consumer<String> error) {
        bankPost(transactionId, "authorize-refund", Map.of("challenge", challenge), ok, error);
    }

    public void cancelBankTransaction(String transactionId, String challenge, Consumer<JsonObject> ok, Consumer<String> error) {
        bankPost(transactionId, "cancel", Map.of("challenge", challenge), ok, error);
    }

    /**
     * A reply that is not a JSON object reports "Invalid bank response" through error.
     */
    private void bankPost(String transactionId, String action, Object body,
                          Consumer<JsonObject> ok, Consumer<String> error) {
        sendAsync(post("/api/pokecrypto/bank/" + transactionId + "/" + action, body).build(), json -> {
            if (json.isJsonObject()) ok.accept(json.getAsJsonObject());
            else error.accept("Invalid bank response");
        }, error);
    }

    public void fetchActiveCryptoLaunch(Consumer<JsonObject> ok, Consumer<String> error) {
        sendAsync(get("/api/pokecrypto/launch/active").build(), json -> {
            if (json.isJsonObject()) ok.accept(json.getAsJsonObject());
            else error.accept("Invalid launch response");
        }, error);
    }

    public void fetchCryptoLaunchRounds(Consumer<JsonObject> ok, Consumer<String> error) {
        sendAsync(get("/api/pokecrypto/launch/admin/rounds").build(), json -> {
            if (json.isJsonObject()) ok.accept(json.getAsJsonObject());
            else error.accept("Invalid launch rounds response");
        }, error);
    }

    /**
     * The commitment is for the stored player. The caller supplies the observed balance and the
     * idempotency key.
     */
    public void commitCryptoLaunch(String roundId, double amountP, double observedP$,
                                   String idempotencyKey, Consumer<JsonObject> ok, Consumer<String> error) {
        Map<String, Object> body = new HashMap<>();
        body.put("player_uuid", playerUuid);
        body.put("amount_p$", amountP);
        body.put("observed_balance_p$", observedP$);
        body.put("idempotency_key", idempotencyKey);
        sendAsync(post("/api/pokecrypto/launch/" + roundId + "/commit", body).build(), json -> {
            if (json.isJsonObject()) ok.accept(json.getAsJsonObject());
            else error.accept("Invalid launch commitment response");
        }, error);
    }

    /**
     * Start and close times are sent as given, under starts_at and closes_at.
     */
    public void createCryptoLaunch(double supplyLwc, double walletCapLwc, long startsAtMillis,
                                   long closesAtMillis, Consumer<JsonObject> ok, Consumer<String> error) {
        Map<String, Object> body = new HashMap<>();
        body.put("supply_lwc", supplyLwc);
        body.put("wallet_cap_lwc", walletCapLwc);
        body.put("starts_at", startsAtMillis);
        body.put("closes_at", closesAtMillis);
        sendAsync(post("/api/pokecrypto/launch/admin/rounds", body).build(), json -> {
            if (json.isJsonObject()) ok.accept(json.getAsJsonObject());
            else error.accept("Invalid launch creation response");
        }, error);
    }

    /**
     * Every close carries a new random client_nonce, so no two calls share one.
     */
    public void closeCryptoLaunch(String roundId, Consumer<JsonObject> ok, Consumer<String> error) {
        sendAsync(post("/api/pokecrypto/launch/admin/rounds/" + roundId + "/close",
                Map.of("client_nonce", UUID.randomUUID().toString())).build(), json -> {
            if (json.isJsonObject()) ok.accept(json.getAsJsonObject());
            else error.accept("Invalid launch closing response");
        }, error);
    }

    public void createCryptoTestLaunch(double supplyLwc, Consumer<JsonObject> ok, Consumer<String> error) {
        sendAsync(post("/api/pokecrypto/launch/admin/test-rounds", Map.of("supply_lwc", supplyLwc)).build(), json -> {
            if (json.isJsonObject()) ok.accept(json.getAsJsonObject());
            else error.accept("Invalid test launch response");
        }, error);
    }

    /**
     * The round is chosen by the path, and the fixed strings FORCE_FINISH here and RESET_TEST
     * below are sent as the confirmation value.
     */
    public void forceFinishCryptoLaunch(String roundId, Consumer<JsonObject> ok, Consumer<String> error) {
        sendAsync(post("/api/pokecrypto/launch/admin/rounds/" + roundId + "/force-finish",
                Map.of("confirmation", "FORCE_FINISH")).build(), json -> {
            if (json.isJsonObject()) ok.accept(json.getAsJsonObject());
            else error.accept("Invalid force-finish response");
        }, error);
    }

    public void resetCryptoTestLaunch(String roundId, Consumer<JsonObject> ok, Consumer<String> error) {
        sendAsync(post("/api/pokecrypto/launch/admin/rounds/" + roundId + "/test-reset",
                Map.of("confirmation", "RESET_TEST")).build(), json -> {
            if (json.isJsonObject()) ok.accept(json.getAsJsonObject());
            else error.accept("Invalid test reset response");
        }, error);
    }

    /**
     * The staking read expects a JSON array, unlike the other crypto reads here, which expect
     * objects.
     */
    public void fetchCryptoStaking(Consumer<JsonArray> ok, Consumer<String> error) {
        sendAsync(get("/api/pokecrypto/staking/" + playerUuid).build(), json -> {
            if (json.isJsonArray()) ok.accept(json.getAsJsonArray());
            else error.accept("Invalid staking response");
        }, error);
    }

    public void lockCryptoStake(double amountLwc, int days, String idempotencyKey,
                                Consumer<JsonObject> ok, Consumer<String> error) {
        Map<String, Object> body = new HashMap<>();
        body.put("uuid", playerUuid);
        body.put("amount_lwc", amountLwc);
        body.put("days", days);
        body.put("idempotency_key", idempotencyKey);
        sendAsync(post("/api/pokecrypto/staking/lock", body).build(), json -> {
            if (json.isJsonObject()) ok.accept(json.getAsJsonObject());
            else error.accept("Invalid staking response");
        }, error);
    }

    public void claimCryptoStake(String stakeId, Consumer<JsonObject> ok, Consumer<String> error) {
        sendAsync(post("/api/pokecrypto/staking/" + stakeId + "/claim", Map.of()).build(), json -> {
            if (json.isJsonObject()) ok.accept(json.getAsJsonObject());
            else error.accept("Invalid staking claim response");
        }, error);
    }

    public void fetchBankerProfile(Consumer<JsonObject> ok, Consumer<String> error) {
        sendAsync(get("/api/pokecrypto/banker/me").build(), json -> {
            if (json.isJsonObject()) ok.accept(json.getAsJsonObject());
            else error.accept("Invalid banker response");
        }, error);
    }

    public void fetchCryptoAdminDashboard(Consumer<JsonObject> ok, Consumer<String> error) {
        sendAsync(get("/api/pokecrypto/bank/logs").build(), json -> {
            if (json.isJsonObject()) ok.accept(json.getAsJsonObject());
            else error.accept("Invalid admin dashboard response");
        }, error);
    }

    public void fetchCryptoTreasury(Consumer<JsonObject> ok, Consumer<String> error) {
        sendAsync(get("/api/pokecrypto/admin/treasury").build(), json -> {
            if (json.isJsonObject()) ok.accept(json.getAsJsonObject());
            else error.accept("Invalid treasury response");
        }, error);
    }

    public void withdrawCryptoTreasury(long amountPokedollar, String clientNonce,
                                       Consumer<JsonObject> ok, Consumer<String> error) {
        Map<String, Object> body = new HashMap<>();
        body.put("amount_pokedollar", amountPokedollar);
        body.put("client_nonce", clientNonce);
        sendAsync(post("/api/pokecrypto/admin/treasury/withdraw", body).build(), json -> {
            if (json.isJsonObject()) ok.accept(json.getAsJsonObject());
            else error.accept("Invalid treasury withdrawal response");
        }, error);
    }

    /**
     * A null player or community name is sent as an empty string, and other names are trimmed. The
     * caller supplies the nonce.
     */
    public void grantAdminLwrc(String player, double amountLwrc, String clientNonce,
                               Consumer<JsonObject> ok, Consumer<String> error) {
        Map<String, Object> body = new HashMap<>();
        body.put("player", player == null ? "" : player.trim());
        body.put("amount_lwrc", amountLwrc);
        body.put("client_nonce", clientNonce);
        sendAsync(post("/api/pokecrypto/admin/lwrc/grant", body).build(), json -> {
            if (json.isJsonObject()) ok.accept(json.getAsJsonObject());
            else error.accept("Invalid LWRC grant response");
        }, error);
    }

    public void grantAdminCommunityLwrc(String community, double amountLwrc, String clientNonce,
                                        Consumer<JsonObject> ok, Consumer<String> error) {
        Map<String, Object> body = new HashMap<>();
        body.put("community", community == null ? "" : community.trim());
        body.put("amount_lwrc", amountLwrc);
        body.put("client_nonce", clientNonce);
        sendAsync(post("/api/pokecrypto/admin/lwrc/community/grant", body).build(), json -> {
            if (json.isJsonObject()) ok.accept(json.getAsJsonObject());
            else error.accept("Invalid community LWRC grant response");
        }, error);
    }

    public void updateCryptoRewardPolicy(double daily, double weekly, double monthly,
                                         int resumeMultiplier, int pauseMultiplier, boolean manualPause,
                                         Consumer<JsonObject> ok, Consumer<String> error) {
        // Boxing the boolean means this overload always sends manual_paused.
        updateCryptoRewardPolicy(daily, weekly, monthly, resumeMultiplier, pauseMultiplier,
            Boolean.valueOf(manualPause), ok, error);
    }

    /**
     * The only call in this class sent with put.
     */
    public void updateCryptoRewardPolicy(double daily, double weekly, double monthly,
                                         int resumeMultiplier, int pauseMultiplier, Boolean manualPause,
                                         Consumer<JsonObject> ok, Consumer<String> error) {
        Map<String, Object> body = new HashMap<>();
        body.put("daily_pokedollar", daily);
        body.put("weekly_pokedollar", weekly);
        body.put("monthly_pokedollar", monthly);
        body.put("resume_multiplier", resumeMultiplier);
        body.put("pause_multiplier", pauseMultiplier);
        // L'état est facultatif: il n'est envoyé que s'il est fourni.
        if (manualPause != null) body.put("manual_paused", manualPause);
        // A new nonce is made on every call, so even a retry with identical values sends a
        // different one.
        body.put("client_nonce", UUID.randomUUID().toString());
        sendAsync(put("/api/pokecrypto/admin/reward-policy", body).build(), json -> {
            if (json.isJsonObject()) ok.accept(json.getAsJsonObject());
            else error.accept("Invalid reward policy response");
        }, error);
    }

    public void fetchQuestLwrcRewardStatus(Consumer<JsonObject> ok, Consumer<String> error) {
        sendAsync(get("/api/pokecrypto/admin/quest-rewards").build(), json -> {
            if (json.isJsonObject()) ok.accept(json.getAsJsonObject());
            else error.accept("Invalid quest reward status response");
        }, error);
    }

    /**
     * The path carries the toggle, ending in enable or disable; the body holds only the nonce.
     */
    public void setQuestLwrcRewardsEnabled(boolean enabled, String clientNonce,
                                           Consumer<JsonObject> ok, Consumer<String> error) {
        Map<String, Object> body = new HashMap<>();
        body.put("client_nonce", clientNonce);
        sendAsync(post("/api/pokecrypto/admin/quest-rewards/" + (enabled ? "enable" : "disable"), body)
            .build(), json -> {
            if (json.isJsonObject()) ok.accept(json.getAsJsonObject());
            else error.accept("Invalid quest reward control response");
        }, error);
    }

    public void setBankerRole(String identity, boolean isBanker, Consumer<JsonObject> ok, Consumer<String> error) {
        Map<String, Object> body = new HashMap<>();
        // A null identity is sent as an empty string, and others are trimmed.
        body.put("identity", identity == null ? "" : identity.trim());
        body.put("is_banker", isBanker);
        sendAsync(post("/api/pokecrypto/bankers/toggle", body).build(), json -> {
            if (json.isJsonObject()) ok.accept(json.getAsJsonObject());
            else error.accept("Invalid banker update response");
        }, error);
    }

    /**
     * The source identity is URL-encoded as a path segment, so "Steve Two" becomes "Steve+Two".
     * The target goes in the body, trimmed, and each call makes a new idempotency key.
     */
    public void transferBankerCustody(String fromIdentity, String toIdentity,
                                      Consumer<JsonObject> ok, Consumer<String> error) {
        Map<String, Object> body = new HashMap<>();
        body.put("to_identity", toIdentity == null ? "" : toIdentity.trim());
        body.put("idempotency_key", UUID.randomUUID().toString());
        String from = fromIdentity == null ? "" : fromIdentity.trim();
        sendAsync(post("/api/pokecrypto/bankers/"
            + java.net.URLEncoder.encode(from, StandardCharsets.UTF_8) + "/transfer-custody", body).build(),
            json -> {
                if (json.isJsonObject()) ok.accept(json.getAsJsonObject());
                else error.accept("Invalid custody transfer response");
            }, error);
    }

    /**
     * A new idempotency key is made on every call. accept is sent as accept_as_managed.
     */
    public void reconcileBanker(String bankerUuid, double observedP$, boolean accept,
                                Consumer<JsonObject> ok, Consumer<String> error) {
        Map<String, Object> body = new HashMap<>();
        body.put("observed_balance_p$", observedP$);
        body.put("accept_as_managed", accept);
        body.put("idempotency_key", UUID.randomUUID().toString());
        sendAsync(post("/api/pokecrypto/bankers/" + bankerUuid + "/reconcile", body).build(), json -> {
            if (json.isJsonObject()) ok.accept(json.getAsJsonObject());
            else error.accept("Invalid reconciliation response");
        }, error);
    }

    public void resolveBankReview(String transactionId, String resolution, double bankerBalance,
                                  Double playerBalance, String note,
                                  Consumer<JsonObject> ok, Consumer<String> error) {
        Map<String, Object> body = new HashMap<>();
        body.put("resolution", resolution);
        body.put("banker_balance_after_p$", bankerBalance);
        // The player balance is optional and left out when null; the banker balance is always
        // sent.
        if (playerBalance != null) body.put("player_balance_after_p$", playerBalance);
        body.put("note", note == null ? "" : note);
        sendAsync(post("/api/pokecrypto/bank/" + transactionId + "/admin-resolve", body).build(), json -> {
            if (json.isJsonObject()) ok.accept(json.getAsJsonObject());
            else error.accept("Invalid review response");
        }, error);
    }

    /** Charge une page de revues, vingt revues par page. */
    public void fetchBankReviews(int page, Consumer<JsonObject> ok, Consumer<String> error) {
        fetchBankReviews(page, 20, ok, error);
    }

    /** Limite la taille de page entre une et cinquante revues. */
    public void fetchBankReviews(int page, int limit, Consumer<JsonObject> ok, Consumer<String> error) {
        // A page below 1 becomes 1. For the limit, 0 sends 1, 100 sends 50 and 20 stays 20.
        int safeLimit = Math.max(1, Math.min(50, limit));
        sendAsync(get("/api/pokecrypto/bank/admin-reviews?page=" + Math.max(1, page) + "&limit=" + safeLimit).build(), json -> {
            if (json.isJsonObject()) ok.accept(json.getAsJsonObject());
            else error.accept("Invalid bank review response");
        }, error);
    }

    public void forceResolveBankReview(String transactionId, String resolution, String note,
                                       Consumer<JsonObject> ok, Consumer<String> error) {
        Map<String, Object> body = new HashMap<>();
        body.put("resolution", resolution);
        // The transaction id is sent both in the path and as the confirmation value.
        body.put("confirmation", transactionId);
        body.put("note", note == null ? "" : note);
        sendAsync(post("/api/pokecrypto/bank/" + transactionId + "/admin-force-resolve", body).build(), json -> {
            if (json.isJsonObject()) ok.accept(json.getAsJsonObject());
            else error.accept("Invalid forced review response");
        }, error);
    }

    
    /**
     * A callback already in the list is not added again; lambdas compare by identity, so
     * re-registering the same reference never causes a second dispatch. Removing an absent
     * callback does nothing. The trade and social variants also ignore null.
     */
    public void onInventoryUpdate(Consumer<java.util.List<BackendItem>> cb) { if (!inventoryListeners.contains(cb)) inventoryListeners.add(cb); }
    public void removeInventoryListener(Consumer<java.util.List<BackendItem>> cb) { inventoryListeners.remove(cb); }
    public void onWalletUpdate(Consumer<JsonObject> cb)          { if (!walletListeners.contains(cb)) walletListeners.add(cb); }
    public void removeWalletListener(Consumer<JsonObject> cb)    { walletListeners.remove(cb); }
    public void onTradeEvent(Consumer<TradeEvent> cb)            { if (cb != null && !tradeEventListeners.contains(cb)) tradeEventListeners.add(cb); }
    public void removeTradeEventListener(Consumer<TradeEvent> cb){ tradeEventListeners.remove(cb); }
    /**
     * Single-slot setters: each call replaces the previous callback instead of adding one.
     */
    public void onMarketUpdate(Consumer<JsonObject> cb)          { marketUpdateCallback = cb; }
    public void onHistoryUpdate(Consumer<java.util.List<JsonObject>> cb) { historyUpdateCallback = cb; }
        public void onMusicSync(Consumer<JsonObject> cb) { if (!musicSyncListeners.contains(cb)) musicSyncListeners.add(cb); }
    public void removeMusicSyncListener(Consumer<JsonObject> cb) { musicSyncListeners.remove(cb); }

    public void onSocialEvent(Consumer<SocialEvent> cb) {
        if (cb != null && !socialEventListeners.contains(cb)) socialEventListeners.add(cb);
    }

    public void removeSocialEventListener(Consumer<SocialEvent> cb) {
        socialEventListeners.remove(cb);
    }

         /**
          * Queues one JSON packet for the socket. It returns true once the packet is queued, even
          * if it has not been sent yet. It returns false for a null packet, no socket, a closed
          * output, a serialization failure or a full control queue. The packet's type chooses the
          * queue: PHONE_CALL_AUDIO goes to phone audio, INSTRUMENT_NOTES and CHEEZY_LIVE_EVENTS go
          * to realtime, and anything else, including a missing type, goes to control.
          */
         public boolean sendInstrumentPacket(JsonObject packet) {
        WebSocket socket = ws;
        if (packet == null || socket == null || socket.isOutputClosed()) return false;
        final String serialized;
        try {
            serialized = GSON.toJson(packet);
        } catch (RuntimeException error) {
            return false;
        }
        // The type is read from the packet itself; a packet without one gets "" and counts as
        // control.
        String packetType = getStr(packet, "type", "");
        boolean phoneAudio = "PHONE_CALL_AUDIO".equals(packetType);
        boolean realtime = "INSTRUMENT_NOTES".equals(packetType) || "CHEEZY_LIVE_EVENTS".equals(packetType);
        synchronized (outboundLock) {
            if (phoneAudio) {
                // Keeps only the latest 6 audio frames. With 6 already queued, the oldest is
                // dropped before the new one is added, so a stalled socket keeps the newest audio
                // instead of the oldest.
                while (outboundPhoneAudio.size() >= MAX_OUTBOUND_PHONE_AUDIO) {
                    outboundPhoneAudio.pollFirst();
                }
                outboundPhoneAudio.addLast(serialized);
            } else if (realtime) {
                while (outboundRealtime.size() >= MAX_OUTBOUND_REALTIME) {
                    outboundRealtime.pollFirst();
                }
                outboundRealtime.addLast(serialized);
            } else {
                // Control packets are never dropped to make room. While 256 are waiting, the next
                // one is refused.
                if (outboundControl.size() >= MAX_OUTBOUND_CONTROL) return false;
                outboundControl.addLast(serialized);
            }
            // The drain runs under the same lock. A packet added while a send is in flight waits
            // until that send completes and picks it up.
            drainOutboundLocked();
            return true;
        }
    }

    /**
     * Must be called with outboundLock held. It sends at most one text and returns; the completion
     * callback calls it again for the next one, so the queues empty one send at a time in priority
     * order. It does nothing while a send is pending or when there is no open socket.
     */
    private void drainOutboundLocked() {
        if (outboundInFlight) return;
        WebSocket socket = ws;
        if (socket == null || socket.isOutputClosed()) return;
        String next = outboundControl.pollFirst();
        if (next == null) next = outboundPhoneAudio.pollFirst();
        if (next == null) next = outboundRealtime.pollFirst();
        if (next == null) return;
        outboundInFlight = true;
        // Captured for the callback. With generation 7 in flight, a clear raises the field to 8,
        // and the late completion for 7 returns without touching the new state.
        final long generation = ++outboundSendGeneration;
        try {
            // If the future is already complete, whenComplete runs at once on this thread. The
            // nested synchronized block is re-entrant, so the drain can recurse while still
            // holding the lock.
            socket.sendText(next, true).whenComplete((ignored, sendError) -> {
                synchronized (outboundLock) {
                    if (generation != outboundSendGeneration) return;
                    outboundInFlight = false;
                    // A failed send, a replaced socket or a closed output discards everything
                    // still queued, since those texts were meant for a connection that is gone.
                    if (sendError != null || socket != ws || socket.isOutputClosed()) {
                        outboundControl.clear();
                        outboundPhoneAudio.clear();
                        outboundRealtime.clear();
                        if (sendError != null) {
                            VelneZaDiagnostics.debug(
                                "[VelneZa] Realtime WebSocket send failed safely: {}",
                                sendError.getMessage());
                        }
                    } else {
                        drainOutboundLocked();
                    }
                }
            });
        } catch (RuntimeException error) {
            // A synchronous throw from sendText is treated like a failed send: the flag is reset
            // and all three queues are emptied.
            outboundInFlight = false;
            outboundControl.clear();
            outboundPhoneAudio.clear();
            outboundRealtime.clear();
        }
    }

    /**
     * Called on every loss path. Raising the generation orphans any send still pending, and
     * resetting outboundInFlight lets the first packet on the next connection go out at once.
     */
    private void clearOutboundQueue() {
        synchronized (outboundLock) {
            outboundSendGeneration++;
            outboundControl.clear();
            outboundPhoneAudio.clear();
            outboundRealtime.clear();
            outboundInFlight = false;
        }
    }

    /**
     * Stricter than isConnected: both directions of the current socket must still be open.
     */
    public boolean isRealtimeConnected() {
        WebSocket socket = ws;
        return socket != null && !socket.isInputClosed() && !socket.isOutputClosed();
    }

    /**
     * While reconnection is on, anything short of online reports CONNECTING, including the gap
     * between attempts. LOCAL_ONLY appears only after reconnection was turned off.
     */
    public RealtimeConnectionState realtimeConnectionState() {
        if (isRealtimeConnected()) return RealtimeConnectionState.ONLINE;
        if (connecting.get()) return RealtimeConnectionState.CONNECTING;
        return shouldReconnect
            ? RealtimeConnectionState.CONNECTING
            : RealtimeConnectionState.LOCAL_ONLY;
    }

    public enum RealtimeConnectionState { ONLINE, CONNECTING, RETRY_WAIT, LOCAL_ONLY }

    
        /**
         * Required keys are instance_id, template_id, name, rarity and quantity; a missing one
         * throws, and both callers then drop the whole inventory. Names fall back in a chain,
         * name_en to name_fr to name, so a row with only name "Potion" gets "Potion" in all three.
         * descriptionEn falls back to descriptionFr, which falls back to an empty string.
         */
        public static BackendItem parseItem(JsonObject o) {
        BackendItem i = new BackendItem();
        i.instanceId  = o.get("instance_id").getAsString();
        i.templateId  = o.get("template_id").getAsString();
        i.name        = o.get("name").getAsString();
        i.nameFr      = getStr(o, "name_fr", i.name);
        i.nameEn      = getStr(o, "name_en", i.nameFr);
        i.descriptionFr = getStr(o, "description_fr", "");
        i.descriptionEn = getStr(o, "description_en", i.descriptionFr);
        i.rarity      = o.get("rarity").getAsString();
        i.textureUrl  = o.has("texture_url") && !o.get("texture_url").isJsonNull() ? o.get("texture_url").getAsString() : null;
        i.quantity    = o.get("quantity").getAsInt();
        // A missing or null slot_index becomes -1.
        i.slotIndex   = (o.has("slot_index") && !o.get("slot_index").isJsonNull()) ? o.get("slot_index").getAsInt() : -1;
        // Flags arrive as integers, with 1 meaning true. locked, equipped cosmetic, permanent and
        // effective tradeability default to false when absent, while is_tradeable defaults to
        // true.
        i.locked      = o.has("locked") && o.get("locked").getAsInt() == 1;
        // stats and metadata arrive as JSON text inside a string field and are parsed into objects
        // here. A missing or null field becomes an empty object, so the structure branch below
        // falls back to its getStr defaults.
        i.stats       = o.has("stats") && !o.get("stats").isJsonNull() ? JsonParser.parseString(o.get("stats").getAsString()).getAsJsonObject() : new JsonObject();
        i.metadata    = o.has("metadata") && !o.get("metadata").isJsonNull() ? JsonParser.parseString(o.get("metadata").getAsString()).getAsJsonObject() : new JsonObject();
        i.category    = getStr(o, "category", "misc");
        i.itemType    = getStr(o, "item_type", "generic");
        i.mcItemId    = getStr(o, "mc_item_id", null);
        i.isTradeable = !o.has("is_tradeable") || o.get("is_tradeable").getAsInt() == 1;
        i.isEquippedCosmetic = o.has("is_equipped_cosmetic") && o.get("is_equipped_cosmetic").getAsInt() == 1;
        // Accepts either a JSON boolean or a 0/1 number.
        i.isEquippedInstrument = o.has("is_equipped_instrument")
            && (o.getAsJsonPrimitive("is_equipped_instrument").isBoolean()
                ? o.get("is_equipped_instrument").getAsBoolean()
                : o.get("is_equipped_instrument").getAsInt() == 1);
        i.permanentUntradeable = o.has("permanent_untradeable") && o.get("permanent_untradeable").getAsInt() == 1;
        i.effectiveTradeable = o.has("effective_tradeable") && o.get("effective_tradeable").getAsInt() == 1;
        // An absent can_use means usable and an explicit null means not usable. Any other value is
        // read as a boolean, or as the number 1 for true.
        i.canUse = !o.has("can_use") || (!o.get("can_use").isJsonNull()
            && (o.getAsJsonPrimitive("can_use").isBoolean()
                ? o.get("can_use").getAsBoolean()
                : o.get("can_use").getAsInt() == 1));

        // Structure items take their names, descriptions and appearance from metadata, and are
        // forced untradeable in the ITEMS category. name is picked by the client language at parse
        // time and stays that way until the next parse.
        if ("structure_virtual_item".equalsIgnoreCase(i.templateId)) {
            i.nameFr  = getStr(i.metadata, "name_fr", "Objet de Structure");
            i.nameEn  = getStr(i.metadata, "name_en", "Structure Item");
            i.name    = LanguageUtil.isEnglish() ? i.nameEn : i.nameFr;
            i.descriptionFr = getStr(i.metadata, "description_fr", "Objet utilitaire de Structure.");
            i.descriptionEn = getStr(i.metadata, "description_en", "Structure utility item.");
            String appearanceKind = getStr(i.metadata, "appearance_kind", "MC_ITEM");
            String appearanceValue = getStr(i.metadata, "appearance_value", "minecraft:tripwire_hook");
            // ASSET puts the value in both textureUrl and mcItemId. Any other kind, MC_ITEM by
            // default, sets only mcItemId and keeps the row's texture_url.
            if ("ASSET".equalsIgnoreCase(appearanceKind)) {
                i.textureUrl = appearanceValue;
                i.mcItemId   = appearanceValue;
            } else {
                i.mcItemId   = appearanceValue;
            }
            i.itemType = "structure_virtual";
            i.category = "ITEMS";
            i.isTradeable = false;
            i.effectiveTradeable = false;
            i.permanentUntradeable = true;
            String retention = getStr(i.metadata, "retention_state", "ATTEMPT_SCOPED");
            // Only REVOKED_ARCHIVED changes anything: the item becomes locked and unusable, and
            // both descriptions get a red marker. The default ATTEMPT_SCOPED and any other state
            // leave the item as parsed.
            if ("REVOKED_ARCHIVED".equalsIgnoreCase(retention)) {
                i.locked = true;
                i.canUse = false;
                i.descriptionFr += " §c[Structure archivée]";
                i.descriptionEn += " §c[Archived Structure]";
            }
        }

        return i;
    }
    /**
     * A missing key and a JSON null both return the default. Other values go through getAsString,
     * so a nested object or array throws.
     */
    private static String getStr(JsonObject o, String key, String def) {
        return (o.has(key) && !o.get(key).isJsonNull()) ? o.get(key).getAsString() : def;
    }
}
