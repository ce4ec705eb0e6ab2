/*
 * Keeps one WebSocket connection to the backend for the Pokévent features and carries traffic in
 * both directions. A global generation counter ties every connect attempt, listener and close to a
 * single connection, so callbacks from a superseded socket change nothing. Outgoing text goes
 * through two bounded queues under one lock: control packets go before location updates, and only
 * one send is in flight at a time. The game loop calls tick, which asks the reconnect coordinator
 * for a new attempt while no connection is up, reports a death once per occurrence and pushes a
 * location packet every 30 calls. Incoming frames are reassembled per listener and handed to
 * handleEvent on the client thread.
 */
package net.velneza.pokevent;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.WebSocket;
import java.time.Duration;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletionStage;
import java.util.concurrent.atomic.AtomicLong;
import net.velneza.auction.AuctionManager;
import net.velneza.client.phone.PhoneDataManager;
import net.velneza.client.pokecrypto.BankChatScraper;
import net.velneza.client.session.SessionManager;
import net.velneza.config.VelneZaConfig;
import net.velneza.util.LanguageUtil;
import net.velneza.util.VelneZaDiagnostics;
import net.velneza.util.ReconnectCoordinator;
import net.velneza.util.SharedHttpClient;
import net.velneza.util.WebSocketMessageAccumulator;
import net.minecraft.class_1799;
import net.minecraft.class_1887;
import net.minecraft.class_2487;
import net.minecraft.class_2561;
import net.minecraft.class_310;
import net.minecraft.class_5455;
import net.minecraft.class_6880;
import net.minecraft.class_7923;
import net.minecraft.class_9279;
import net.minecraft.class_9280;
import net.minecraft.class_9290;
import net.minecraft.class_9304;
import net.minecraft.class_9334;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import com.google.gson.JsonElement;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;
import net.velneza.arena.AuthoritativeBattleClient;
import net.velneza.arena.BattleSpectatorClient;
import net.velneza.client.gui.LeagueBattleStartScreen;
import net.velneza.client.keybind.KeyBindings;
import net.velneza.dressing.RemoteDressingCache;
import net.velneza.pokeadventure.PokeAdventureGroupClient;
import net.velneza.pokeadventure.PokeAdventureHttp;
import net.velneza.ranks.WarpSignManager;
import net.velneza.safari.SafariNpcClient;
import net.velneza.tournament.EventRuntimeClient;
import net.velneza.util.HttpExecutor;
import net.velneza.world.VirtualDoorIndex;
import net.minecraft.class_1293;
import net.minecraft.class_1294;
import net.minecraft.class_2338;
import net.minecraft.class_243;
import net.minecraft.class_2558;
import net.minecraft.class_2568;
import net.minecraft.class_3414;
import net.minecraft.class_3417;
import net.minecraft.class_3419;
import net.minecraft.class_408;
import net.minecraft.class_433;
import net.minecraft.class_437;
import net.minecraft.class_5250;
import java.nio.ByteBuffer;
import net.minecraft.class_1657;

/**
 * Listener for the Pokévent WebSocket. Events are routed by name in handleEvent. Most handlers
 * write PokeventState directly on the calling thread and defer chat, sound, screen and command
 * work through mc.execute, so state can already have changed when a deferred task runs.
 * <p>
 * WebSocket listener for the Pokevent transport. The static senders all follow one pattern. A
 * checkData object holding the player's uuid and the action's fields is HMAC-signed. Only the
 * action fields and the signature go into the packet.
 */
public class PokeventWebSocketClient implements WebSocket.Listener {

    private static final Logger LOGGER = LoggerFactory.getLogger("Pokevent-WS");
    private static final Gson gson = new Gson();
    private static final HttpClient httpClient = SharedHttpClient.INSTANCE;
    private static final String DEFAULT_SECRET = "CHANGE_ME_POKEVENT_SECRET";
    /**
     * Set to true as soon as init starts a connect attempt, before the handshake completes. It
     * therefore means "an attempt is pending or live", not "connected". tick schedules a reconnect
     * only while this is false, so a pending handshake is never doubled by the coordinator. It is
     * reset by close, by a failed current attempt, by a blank session key, and by onClose or
     * onError of the current connection.
     */
    private static volatile boolean isInitialized = false;
    /**
     * Published only when the connect future of the current generation completes, and cleared by
     * close, onClose and onError. queueText, drainOutboundLocked and the listener callbacks
     * compare sockets against this field to tell the live connection from a stale one.
     */
    private static volatile WebSocket activeWebSocket = null;
    /**
     * Incremented by every init, by every close, and by onClose or onError of the current
     * connection. Each listener and each connect callback captures the value that was current when
     * it was created. A mismatch later means a newer attempt or a close has happened, and that
     * callback must leave shared state alone.
     */
    private static final AtomicLong CONNECTION_GENERATION = new AtomicLong();
    /**
     * Counted only for failures of the current generation and used only in the failure log line.
     * It is reset to 0 on a successful connect, in forceInit and in close.
     */
    private static int failedConnectionAttempts = 0;
    /**
     * Time in milliseconds of the last reconnect chat notice shown by POKEVENT_JOINED. Starting at
     * 0 means the first reconnect after launch always shows the notice.
     */
    private static long lastReconnectNoticeAt = 0L;
    /**
     * Generation value captured when this listener was built. Every listener callback compares it
     * with CONNECTION_GENERATION before touching shared state.
     */
    private final long connectionGeneration;
    /**
     * 4_194_304 is 4 × 1024 × 1024 characters. It caps both an inbound message (through the
     * accumulator) and a single outbound text in queueText.
     */
    private static final int MAX_MESSAGE_CHARS = 4_194_304;
    /**
     * Control packets beyond 256 pending are rejected, not dropped silently: queueText returns
     * false and logs a warning.
     */
    private static final int MAX_OUTBOUND_CONTROL = 256;
    /**
     * At most 4 location updates wait at once. When the queue is full, the oldest is discarded
     * instead of the new one, so the packets that do get sent are the most recent positions.
     */
    private static final int MAX_OUTBOUND_REALTIME = 4;
    /**
     * Guards both deques, outboundInFlight and outboundGeneration. Every method whose name ends in
     * Locked must be entered while holding this monitor.
     */
    private static final Object OUTBOUND_LOCK = new Object();
    private static final ArrayDeque<String> OUTBOUND_CONTROL = new ArrayDeque<>();
    private static final ArrayDeque<String> OUTBOUND_REALTIME = new ArrayDeque<>();
    /**
     * True while a sendText future is pending. java.net.http.WebSocket does not allow a new
     * sendText before the previous one completes, so drainOutboundLocked starts the next send only
     * from the completion callback.
     */
    private static boolean outboundInFlight;
    /**
     * Bumped for every send started and for every clear. A completion callback compares it with
     * the value it captured, so a callback that finishes after a clear or a newer send leaves the
     * queues alone.
     */
    private static long outboundGeneration;
    /**
     * Belongs to this listener instance, so fragments of one connection never mix with those of
     * another. Each inbound message is capped at MAX_MESSAGE_CHARS.
     */
    private final WebSocketMessageAccumulator messageBuffer = new WebSocketMessageAccumulator(MAX_MESSAGE_CHARS);

    /**
     * Private because only init creates listeners, and always with the generation it has just
     * claimed.
     */
    private PokeventWebSocketClient(long connectionGeneration) {
        this.connectionGeneration = connectionGeneration;
    }

    /**
     * True only after a handshake has completed for the current generation and before close,
     * onClose or onError clears the socket. During a pending handshake isInitialized is already
     * true but the socket is still null.
     */
    public static boolean isConnected() { return activeWebSocket != null && isInitialized; }
    /**
     * Discards the queued/rejected result. Callers that need it, such as sendLeave and
     * sendReportCapture, call queueText directly.
     */
    public static void sendText(String text) { queueText(text); }

    /**
     * Returns false without queueing when there is no socket, its output is closed, the text is
     * null, or the text is longer than MAX_MESSAGE_CHARS. Otherwise it queues the text and tries
     * to start a send right away. True means "queued", not "delivered".
     */
    private static boolean queueText(String text) {
        WebSocket socket = activeWebSocket;
        if (socket == null || socket.isOutputClosed()
                || text == null || text.length() > MAX_MESSAGE_CHARS) return false;
        // Matches on the serialized type field with no spaces around the colon, which is how
        // Gson's compact toJson writes the packet built in tick. A location packet serialized with
        // extra spaces would go to the control queue instead.
        boolean realtime = text.contains("\"type\":\"POKEVENT_SYNC_LOCATION\"");
        synchronized (OUTBOUND_LOCK) {
            if (realtime) {
                // Location updates only matter when fresh: drop the oldest ones
                while (OUTBOUND_REALTIME.size() >= MAX_OUTBOUND_REALTIME) OUTBOUND_REALTIME.pollFirst();
                OUTBOUND_REALTIME.addLast(text);
            } else {
                // With 256 control packets waiting, the new one is refused and the caller sees
                // false. Location packets never reach this branch, so a full control queue does
                // not block them.
                if (OUTBOUND_CONTROL.size() >= MAX_OUTBOUND_CONTROL) {
                    VelneZaDiagnostics.warn("[Pokevent-WS] Outbound control queue is full; packet rejected.");
                    return false;
                }
                OUTBOUND_CONTROL.addLast(text);
            }
            // Called while still holding the lock, so the queue contents and the in-flight flag
            // are checked and changed together.
            drainOutboundLocked();
        }
        return true;
    }

    /**
     * Must be called holding OUTBOUND_LOCK. It sends at most one packet and returns at once if a
     * send is already pending. Control packets always win: a location packet is sent only when the
     * control queue is empty. Example: control [A, B] and realtime [L1] go out as A, then B, then
     * L1, each started from the previous send's callback.
     */
    private static void drainOutboundLocked() {
        if (outboundInFlight) return;
        WebSocket socket = activeWebSocket;
        // When there is no socket or its output is closed, the queues are left as they are. The
        // next init clears them once a new socket is published.
        if (socket == null || socket.isOutputClosed()) return;
        String next = OUTBOUND_CONTROL.pollFirst();
        if (next == null) next = OUTBOUND_REALTIME.pollFirst();
        if (next == null) return;
        // The flag and the new generation are set before sendText is called, so even a callback
        // that runs at once sees state that belongs to this send.
        outboundInFlight = true;
        long generation = ++outboundGeneration;
        try {
            // If the returned future is already complete, whenComplete runs the action on this
            // thread while it still holds OUTBOUND_LOCK. Java monitors are reentrant, so the
            // nested synchronized block does not deadlock.
            socket.sendText(next, true).whenComplete((ignored, sendError) -> {
                synchronized (OUTBOUND_LOCK) {
                    // A different generation means clearOutboundLocked or a newer send has run
                    // since this send began. The state no longer belongs to this callback, so it
                    // returns without touching anything.
                    if (generation != outboundGeneration) return;
                    outboundInFlight = false;
                    // On a send error, or when the socket is no longer the active one or its
                    // output has closed, every waiting packet is discarded rather than carried
                    // over to another connection.
                    if (sendError != null || socket != activeWebSocket || socket.isOutputClosed()) {
                        clearOutboundLocked();
                        if (sendError != null) VelneZaDiagnostics.info(
                                "[Pokevent-WS] Outbound send ended safely: {}", sendError.getMessage());
                        return;
                    }
                    // On success the next packet, if any, is started from this callback. This
                    // keeps sends strictly one at a time.
                    drainOutboundLocked();
                }
            });
        } catch (RuntimeException error) {
            // A synchronous exception from sendText would otherwise leave outboundInFlight stuck
            // at true and block every later send. Resetting it and clearing the queues lets
            // queueText send again.
            outboundInFlight = false;
            clearOutboundLocked();
        }
    }

    /**
     * Takes the lock for callers outside the queue code, namely init and close.
     */
    private static void clearOutbound() {
        synchronized (OUTBOUND_LOCK) { clearOutboundLocked(); }
    }

    /**
     * The generation bump makes any pending completion callback ignore its result. The queues are
     * emptied and the in-flight flag is dropped, so the next queued packet starts a send at once.
     */
    private static void clearOutboundLocked() {
        outboundGeneration++;
        OUTBOUND_CONTROL.clear();
        OUTBOUND_REALTIME.clear();
        outboundInFlight = false;
    }

    /**
     * Starts an asynchronous connect. It does nothing unless the session is validated, no live
     * socket exists, field_1724 is set and a non-blank session key exists. The result arrives
     * later in the thenAccept or exceptionally stage below. Calling it again while a handshake is
     * pending starts a newer attempt, and the older one closes itself as superseded when it
     * completes.
     */
    public static void init() {
        if (!SessionManager.isValidated()) return;
        // Returns only when a socket is already live. During a pending handshake activeWebSocket
        // is still null, so execution continues and a second attempt with a newer generation is
        // made.
        if (isInitialized && activeWebSocket != null) return;

        class_310 mc = class_310.method_1551();
        if (mc.field_1724 == null) return;

        // Set before the async work starts, so tick sees an attempt in progress and does not ask
        // the coordinator for another one.
        isInitialized = true;
        // The player id without dashes and in lower case. The same form is used in the query
        // string, the x-player-uuid header and every signed checkData.
        String uuid = mc.field_1724.method_5845().replace("-", "").toLowerCase();
        String backendUrl = VelneZaConfig.getResolvedBackendUrl();
        String wsUrl = backendUrl.replaceFirst("^http", "ws").replaceAll("/$", "") + "/ws?uuid=" + uuid;

        VelneZaDiagnostics.info("[Pokevent-WS] Initiating connection for player: {} to {}", uuid, wsUrl);

        // Claims a fresh generation before the async call. The listener and both callbacks below
        // capture it to recognize themselves later.
        long generation = CONNECTION_GENERATION.incrementAndGet();
        String sessionKey = SessionManager.getSessionKey();
        // With no session key, the attempt is abandoned and isInitialized goes back to false, so
        // the next tick asks the reconnect coordinator to try again. The generation has already
        // been bumped, which also invalidates any older pending attempt.
        if (sessionKey == null || sessionKey.isBlank()) {
            isInitialized = false;
            return;
        }
        // The uuid and session key travel as headers. The connect times out after 10 seconds, and
        // a timeout ends in the exceptionally stage.
        httpClient.newWebSocketBuilder()
                .header("x-player-uuid", uuid)
                .header("x-session-key", sessionKey)
                .connectTimeout(Duration.ofSeconds(10))
                .buildAsync(URI.create(wsUrl), new PokeventWebSocketClient(generation))
                .thenAccept(ws -> {
                    // A newer init or a close ran while this handshake was in progress. The socket
                    // it produced is closed at once and never published.
                    if (generation != CONNECTION_GENERATION.get()) {
                        ws.sendClose(WebSocket.NORMAL_CLOSURE, "Superseded connection");
                        return;
                    }
                    // Publishing the socket here is what makes queueText accept packets. Before
                    // this point, every send attempt returns false.
                    activeWebSocket = ws;
                    // Bumps the outbound generation and empties the queues, so completion
                    // callbacks left over from an earlier socket ignore their results.
                    clearOutbound();
                    failedConnectionAttempts = 0;
                    ReconnectCoordinator.connected(ReconnectCoordinator.Transport.POKEVENT);
                    VelneZaDiagnostics.info("[Pokevent-WS] Connected successfully!");
                    class_310 client = class_310.method_1551();
                    // The refresh work runs on the client thread, after the socket is published,
                    // so any packets it sends can be queued.
                    if (client != null) client.execute(() -> {
                        PokeventTicker.resetCaptureBaselineOnReconnect();
                        BankChatScraper.reconcilePendingTransaction();
                        AuctionManager.refreshAll();
                        AuctionManager.refreshJoined();
                    });
                })
                .exceptionally(e -> {
                    // A failure from a superseded attempt is ignored entirely, so it cannot clear
                    // the flag or count against a newer attempt.
                    if (generation == CONNECTION_GENERATION.get()) {
                        isInitialized = false;
                        failedConnectionAttempts++;
                        LOGGER.error("[Pokevent-WS] Connection failed (Attempt {}): {}", failedConnectionAttempts, e.getMessage());
                        // The failure is passed to the coordinator with status code 0, the same
                        // code onError uses. onClose passes the server's real close code instead.
                        ReconnectCoordinator.transportLost(ReconnectCoordinator.Transport.POKEVENT, 0);
                    }
                    // Returning null completes this stage normally, so the failure is not
                    // propagated further.
                    return null;
                });
    }

    /**
     * close bumps the generation, drops the socket and clears the queues. The counter and flag are
     * then reset, so the following init always starts a fresh connection, even if one was live
     * before.
     */
    public static void forceInit() {
        close();
        failedConnectionAttempts = 0;
        isInitialized = false;
        init();
    }

    /**
     * Incrementing the generation first makes the onClose triggered by the sendClose below see a
     * mismatch. The coordinator is therefore not told the transport was lost, and no reconnect is
     * scheduled from this path. Besides the socket, the method also resets the tick state and
     * PokeventState.
     */
    public static void close() {
        CONNECTION_GENERATION.incrementAndGet();
        WebSocket socket = activeWebSocket;
        activeWebSocket = null;
        isInitialized = false;
        clearOutbound();
        if (socket != null) {
            // Any exception from sendClose is ignored; the socket reference has already been
            // dropped.
            try { socket.sendClose(WebSocket.NORMAL_CLOSURE, "Player logout"); } catch (Exception ignored) { /* Ferme en silence */ }
        }
        failedConnectionAttempts = 0;
        // Setting the timer to 0 makes the first tick of a new session send a location packet at
        // once, because 0 % 30 == 0.
        positionSyncTimer = 0;
        lastSyncWorldName = null;
        hasSentDeath = false;
        PokeventState.clear();
    }

    /**
     * Incremented once per connected tick that reaches the sync check. A packet is sent when the
     * value before the increment is a multiple of 30. The timer is reset to 0 on a world change
     * and in close.
     */
    private static int positionSyncTimer = 0;
    /**
     * Registry key text of the last world seen. A change resets the sync timer so the new world is
     * reported on the next connected tick.
     */
    private static String lastSyncWorldName = null;
    /**
     * Latch that lets tick send sendDeath once per death. It is reset when the death condition
     * clears, in close, and on POKEVENT_LEFT and GAME_RESET.
     */
    private static boolean hasSentDeath = false;
    /**
     * Time in milliseconds of the last accepted party-check reply. It enforces the 5-second
     * cooldown in respondToPartyCheck.
     */
    private static long lastPartyCheckTime = 0;

    private static final JsonObject locationCheckData = new JsonObject();
    private static final JsonObject locationPacket = new JsonObject();

    /**
     * Runs once per game tick. World tracking happens even while disconnected. With a live socket
     * it runs the death check and then the periodic location sync. Without a live socket it asks
     * the coordinator for a reconnect, but only when no attempt is pending.
     */
    public static void tick() {
        class_310 mc = class_310.method_1551();
        if (mc.field_1724 == null) return;

        if (mc.field_1687 != null) {
            // Compared as text. Any change of registry key, including the first world after
            // startup, resets the timer.
            String currentWorld = mc.field_1687.method_27983().method_29177().toString();
            if (!currentWorld.equals(lastSyncWorldName)) {
                lastSyncWorldName = currentWorld;
                positionSyncTimer = 0;
            }
        }

        if (activeWebSocket != null && isInitialized) {
            // Returning here skips both the death check and the location sync while Pokévent is
            // disabled. The sync timer does not advance in the meantime.
            if (PokeventState.isPokeventDisabled) return;

            // Deaths are reported only for a joined player not already marked dead. isSelfDead
            // stops repeat reports once the server has marked the player dead.
            if (PokeventState.hasJoined && !PokeventState.isSelfDead()) {
                boolean partyFainted = false;

                // The party-fainted check runs only in the INGAME or RUNNING states, so a fainted
                // party in the lobby does not count as a death.
                if ("INGAME".equalsIgnoreCase(PokeventState.gameState) || "RUNNING".equalsIgnoreCase(PokeventState.gameState)) {
                    partyFainted = checkPartyFaintedLocal(mc);
                }

                // Any one of three signs counts as a death: health at or below zero, the
                // method_29504 check, or an all-fainted party during a game.
                if (mc.field_1724.method_6032() <= 0.0F || mc.field_1724.method_29504() || partyFainted) {
                    // With the latch set, the death stays reported until the condition clears.
                    // Example: ticks 1–40 dead send one report, tick 41 alive resets the latch,
                    // and a new death at tick 90 sends again.
                    if (!hasSentDeath) {
                        sendDeath();
                        hasSentDeath = true;
                    }
                } else {
                    hasSentDeath = false;
                }
            }

            // Post-increment means the value tested is the one before incrementing. After a reset,
            // the calls that see 0, 30, 60… send, so one packet goes out every 30 ticks.
            if (positionSyncTimer++ % 30 == 0) {
                // Returning here leaves tick entirely. The timer has already advanced, so a player
                // who is not joined simply skips sync slots.
                if (!PokeventState.hasJoined) return;

                double x = mc.field_1724.method_23317(), y = mc.field_1724.method_23318(), z = mc.field_1724.method_23321();
                String uuid = mc.field_1724.method_5845().replace("-", "").toLowerCase();
                // Math.round rounds halves up before the int cast. Example: x = 10.5 gives 11, x =
                // -10.5 gives -10, y = 63.4 gives 63.
                int ix = (int) Math.round(x); int iy = (int) Math.round(y); int iz = (int) Math.round(z);

                // The signed checkData holds only uuid, x and z. The packet below adds y,
                // dimension, battle flag, party and item flag next to the signature.
                JsonObject freshLocationCheckData = new JsonObject();
                freshLocationCheckData.addProperty("uuid", uuid);
                freshLocationCheckData.addProperty("x", ix);
                freshLocationCheckData.addProperty("z", iz);

                String secret = PhoneDataManager.getState().securitySecret;
                if (secret == null || secret.isEmpty() || "security-secret".equals(secret)) {
                    secret = DEFAULT_SECRET;
                }
                String signature = PokeventCrypto.calculateHMAC(freshLocationCheckData, secret);

                JsonObject freshLocationPacket = new JsonObject();
                freshLocationPacket.addProperty("type", "POKEVENT_SYNC_LOCATION");
                freshLocationPacket.addProperty("x", ix); freshLocationPacket.addProperty("y", iy); freshLocationPacket.addProperty("z", iz);
                freshLocationPacket.addProperty("dim", mc.field_1687.method_27983().method_29177().toString());
                freshLocationPacket.addProperty("signature", signature);
                // Sent as 1 or 0 rather than a boolean. The lookup is done by the player's display
                // name from method_5477.
                freshLocationPacket.addProperty("in_battle", PokeventCobblemonBridge.isParticipantInActiveBattle(
                        mc.field_1724.method_5477().getString()) ? 1 : 0);

                // Each party entry becomes an object holding only species and level.
                List<PokeventCobblemonBridge.PartyPokemon> party = PokeventCobblemonBridge.getParty(mc.field_1724);
                JsonArray partyArray = new JsonArray();
                for (PokeventCobblemonBridge.PartyPokemon p : party) {
                    JsonObject pokeObj = new JsonObject();
                    pokeObj.addProperty("species", p.species);
                    pokeObj.addProperty("level", p.level);
                    partyArray.add(pokeObj);
                }
                freshLocationPacket.add("equipped_party_json", partyArray);

                // Evaluated on every sync, so the item flag follows the game state.
                // hasAnyIllegalItems applies a different rule in the lobby than in a running game.
                boolean hasIllegal = hasAnyIllegalItems(mc.field_1724);
                freshLocationPacket.addProperty("has_illegal_items", hasIllegal ? 1 : 0);

                // The type field sends this packet to the realtime queue, so at most four unsent
                // positions wait at any time.
                sendText(gson.toJson(freshLocationPacket));
            }
        } else if (!isInitialized) {
            // Reached only when the socket is null and isInitialized is false. A pending handshake
            // (isInitialized true, socket null) schedules nothing.
            ReconnectCoordinator.ensureScheduled(ReconnectCoordinator.Transport.POKEVENT);
        }
    }

    /**
     * Builds a bracketed list of key=value pairs from selected item components, in this order:
     * custom_data, custom_model_data, custom_name, item_name, lore, enchantments. Each component
     * is read in its own try block, so one that fails to read is left out and the rest still
     * appear. Example: an item with only custom model data 5 and one enchantment at level 3 gives
     * "[custom_model_data=5,enchantments={levels:{'<id>':3}}]".
     */
    public static String getComponentBracketString(class_1799 stack) {
        if (stack.method_7960()) return "";
        class_310 mc = class_310.method_1551();
        // Without a world there are no registries to serialize text with, so the whole string is
        // empty.
        if (mc.field_1687 == null) return "";
        // The text components below are serialized to JSON with these registries.
        class_5455 registries = mc.field_1687.method_30349();

        List<String> components = new ArrayList<>();

        try {
            class_9279 customData = stack.method_57824(class_9334.field_49628);
            if (customData != null) {
                class_2487 nbt = customData.method_57461();
                // Empty NBT is skipped, so an item whose custom data holds nothing adds no entry.
                if (nbt != null && !nbt.method_33133()) {
                    components.add("custom_data=" + nbt.toString());
                }
            }
        } catch (Throwable ignored) {}

        try {
            class_9280 cmd = stack.method_57824(class_9334.field_49637);
            if (cmd != null) {
                components.add("custom_model_data=" + cmd.comp_2382());
            }
        } catch (Throwable ignored) {}

        try {
            class_2561 customName = stack.method_57824(class_9334.field_49631);
            if (customName != null) {
                String json = class_2561.class_2562.method_10867(customName, registries);
                // Single quotes inside the JSON are escaped with a backslash, so the value can sit
                // between single quotes. Example: a name containing it's is written as it\'s.
                components.add("custom_name='" + json.replace("'", "\\'") + "'");
            }
        } catch (Throwable ignored) {}

        try {
            class_2561 itemName = stack.method_57824(class_9334.field_50239);
            if (itemName != null) {
                String json = class_2561.class_2562.method_10867(itemName, registries);
                components.add("item_name='" + json.replace("'", "\\'") + "'");
            }
        } catch (Throwable ignored) {}

        try {
            class_9290 lore = stack.method_57824(class_9334.field_49632);
            // A lore component with no lines adds nothing. Otherwise each line is quoted and
            // escaped like the names above, and the lines are joined by commas inside square
            // brackets.
            if (lore != null && !lore.comp_2400().isEmpty()) {
                List<String> loreLines = new ArrayList<>();
                for (class_2561 line : lore.comp_2400()) {
                    String json = class_2561.class_2562.method_10867(line, registries);
                    loreLines.add("'" + json.replace("'", "\\'") + "'");
                }
                components.add("lore=[" + String.join(",", loreLines) + "]");
            }
        } catch (Throwable ignored) {}

        try {
            class_9304 enchants = stack.method_57824(class_9334.field_49633);
            if (enchants != null && !enchants.method_57543()) {
                List<String> enchantList = new ArrayList<>();
                for (class_6880<class_1887> entry : enchants.method_57534()) {
                    // An entry whose holder has no registry key maps to an empty id and is skipped
                    // by the next line.
                    String id = entry.method_40230().map(key -> key.method_29177().toString()).orElse("");
                    if (id.isEmpty()) continue;
                    int level = enchants.method_57536(entry);
                    // Each entry is written as quoted id, a colon, and the level, such as
                    // 'ns:name':2.
                    enchantList.add("'" + id + "':" + level);
                }
                // Added even when every entry was skipped, which yields enchantments={levels:{}}
                // for a non-empty component.
                components.add("enchantments={levels:{" + String.join(",", enchantList) + "}}");
            }
        } catch (Throwable ignored) {}

        // No readable components gives an empty string, never "[]".
        if (components.isEmpty()) return "";
        return "[" + String.join(",", components) + "]";
    }

    /**
     * Sends a signed death report holding the inventory snapshot. Signing covers only uuid and
     * username. The inventory array, with id, count and component string per occupied slot, is
     * sent next to the signature. It does nothing without a live connection or without field_1724.
     */
    public static void sendDeath() {
        if (activeWebSocket == null || !isInitialized) return;
        class_310 mc = class_310.method_1551();
        if (mc.field_1724 == null) return;

        String uuid = mc.field_1724.method_5845().replace("-", "").toLowerCase();
        JsonObject checkData = new JsonObject();
        checkData.addProperty("uuid", uuid);
        checkData.addProperty("username", mc.field_1724.method_5477().getString());

        JsonArray invArray = new JsonArray();
        // Walks every slot index from 0 to the size reported by method_5439. Empty stacks are
        // skipped, so array positions do not match slot numbers.
        for (int i = 0; i < mc.field_1724.method_31548().method_5439(); i++) {
            class_1799 stack = mc.field_1724.method_31548().method_5438(i);
            if (!stack.method_7960()) {
                JsonObject itemObj = new JsonObject();
                // The item's registry id as text, taken from the registry in
                // class_7923.field_41178.
                String itemId = class_7923.field_41178.method_10221(stack.method_7909()).toString();
                itemObj.addProperty("id", itemId);
                itemObj.addProperty("count", stack.method_7947());
                // The component string from getComponentBracketString. It is empty for an item
                // with none of the listed components.
                itemObj.addProperty("nbt", getComponentBracketString(stack));
                invArray.add(itemObj);
            }
        }

        String secret = PhoneDataManager.getState().securitySecret;
        if (secret == null || secret.isEmpty() || "security-secret".equals(secret)) {
            secret = DEFAULT_SECRET;
        }
        String signature = PokeventCrypto.calculateHMAC(checkData, secret);

        JsonObject packet = new JsonObject();
        packet.addProperty("type", "POKEVENT_DEATH_REPORT");
        packet.addProperty("username", mc.field_1724.method_5477().getString());
        packet.addProperty("signature", signature);
        packet.add("inventory", invArray);

        // Sent through the control queue, so it goes ahead of any waiting location updates.
        sendText(gson.toJson(packet));
        VelneZaDiagnostics.info("[Pokevent-WS] Sent Death Report event packet.");
    }

    /**
     * Entry point for text frames. Stale listeners defer to the default implementation, which
     * requests the next message without handling this one. Frames of the current connection are
     * accumulated until the final fragment. A complete message is parsed as an object with "event"
     * and "payload" fields. Object payloads go to handleEvent on the client thread, and string
     * payloads are shown only for the two error events.
     */
    @Override
    public CompletionStage<?> onText(WebSocket webSocket, CharSequence data, boolean last) {
        // A listener from an older generation, or one whose socket is not the active one, must not
        // dispatch events. The default onText still requests one more message, so that socket
        // keeps draining until it closes.
        if (connectionGeneration != CONNECTION_GENERATION.get()
                || (activeWebSocket != null && webSocket != activeWebSocket)) {
            return WebSocket.Listener.super.onText(webSocket, data, last);
        }
        WebSocketMessageAccumulator.Result accumulated = messageBuffer.append(data, last);
        if (accumulated.status() == WebSocketMessageAccumulator.Status.TOO_LARGE) {
            // 1009 is the WebSocket close code for a message too big to process. The method
            // returns without request(1), so no further messages are delivered to this listener.
            webSocket.sendClose(1009, "VelneZa payload too large");
            return null;
        }
        // A partial status falls through to request(1) without dispatching, so the next fragment
        // can arrive.
        if (accumulated.status() == WebSocketMessageAccumulator.Status.COMPLETE) {
            String message = accumulated.message();
            try {
                JsonObject json = gson.fromJson(message, JsonObject.class);
                // Messages without both fields are dropped without a log line.
                if (json.has("event") && json.has("payload")) {
                    String event = json.get("event").getAsString();
                    if (json.get("payload").isJsonObject()) {
                        JsonObject payload = json.get("payload").getAsJsonObject();
                        // The payload object is captured in the lambda and handled later on the
                        // client thread, not on the WebSocket thread.
                        class_310.method_1551().execute(() -> handleEvent(event, payload));
                    } else {
                        // For a non-object payload, getAsString throws on an array or object-like
                        // value, and the catch below logs it. Events other than the two error
                        // names are ignored.
                        String payloadStr = json.get("payload").getAsString();
                        if ("ERROR".equals(event) || "POKEVENT_ERROR".equals(event)) {
                            class_310.method_1551().execute(() -> {
                                class_310 mc = class_310.method_1551();
                                if (mc.field_1724 != null) {
                                    boolean isEn = LanguageUtil.isEnglish();
                                    mc.field_1724.method_7353(class_2561.method_43470((isEn ? "§c§l[Pokévent Error] §e" : "§c§l[Pokévent Erreur] §e") + (isEn ? PokeventTranslation.translateServerString(payloadStr) : payloadStr)), false);
                                    // When the error text contains any of the three French
                                    // keywords checked here, the chest whose prompt is open is
                                    // removed from activeChests and the prompt fields are cleared.
                                    // The payload is tested in its untranslated form.
                                    if (payloadStr != null && (payloadStr.contains("déjà") || payloadStr.contains("coffre") || payloadStr.contains("pillé"))) {
                                        String activeChestId = PokeventChestSpawn.activeChestPromptId;
                                        if (activeChestId != null) {
                                            PokeventState.activeChests.removeIf(c -> c.id.equals(activeChestId));
                                            PokeventChestSpawn.activeChestPromptId = null;
                                            PokeventChestSpawn.activeChestPromptRarity = null;
                                        }
                                    }
                                }
                            });
                        }
                    }
                }
            } catch (Exception e) {
                // Only the message length and the parse error are logged, never the message text.
                VelneZaDiagnostics.error("[Pokevent-WS] Invalid payload ({} chars): {}", message.length(), e.getMessage());
            }
        }

        // java.net.http.WebSocket delivers one message per request. Without this call the listener
        // would stop receiving frames after this one.
        webSocket.request(1);
        return null;
    }

    
    // Routes a named server WebSocket event to the matching state update
    // in PokeventState, chat message, sound or screen.
    private void handleEvent(String event, JsonObject payload) {
        // Events that arrive with no player are dropped, not deferred.
        class_310 mc = class_310.method_1551();
        if (mc.field_1724 == null) return;
        
        switch (event) {
            // Each event name goes to exactly one branch. Names not listed reach the empty default
            // and are ignored.
            case "EVENT_RUNTIME_UPDATED" -> EventRuntimeClient.invalidate();
            case "DRESSING_PUBLIC_UPDATED" -> RemoteDressingCache.onBackendUpdated(payload);
            case "DRESSING_PUBLIC_RESET" -> RemoteDressingCache.onBackendReset();
            case "TOURNAMENT_ROUND_READY" -> EventRuntimeClient.showNotice(payload);
            // Every auction event is forwarded with its name, so the auction manager tells them
            // apart itself.
            case "AUCTION_STATE_UPDATED", "AUCTION_BID_ACCEPTED", "AUCTION_TIMER_EXTENDED",
                 "AUCTION_RESULT", "AUCTION_ANNOUNCEMENT", "AUCTION_HOUSE_REMOVED" ->
                AuctionManager.handleWebSocket(event, payload);
            case "WARP_SIGN_UPDATED" -> WarpSignManager.handleWebSocket(payload);
            // Battle lifecycle events go to the authoritative client first and then to the
            // spectator client, so both see the same sequence.
            case "BATTLE_STARTED", "BATTLE_REQUEST", "BATTLE_EVENT_BATCH", "BATTLE_SNAPSHOT",
                 "BATTLE_RECONNECTING", "BATTLE_ENDED", "BATTLE_UNAVAILABLE" -> {
                AuthoritativeBattleClient.get().handleWebSocket(event, payload);
                BattleSpectatorClient.get().handleWebSocket(event, payload);
            }
            // Spectator-only events skip the authoritative client.
            case "BATTLE_SPECTATOR_SNAPSHOT", "BATTLE_SPECTATOR_ENDED" ->
                BattleSpectatorClient.get().handleWebSocket(event, payload);
            case "SAFARI_TRAINER_SPAWNED", "SAFARI_TRAINER_CLAIMED", "SAFARI_TRAINER_REMOVED",
                 "SAFARI_TRAINER_ANNOUNCE", "SAFARI_TRAINER_REWARD_ANNOUNCEMENT", "SAFARI_TRAINER_DEFEAT_NOTICE",
                 "SAFARI_BATTLE_RECOVERY_EXPIRED", "SAFARI_INSTRUMENT_DROP",
                 "SAFARI_INSTRUMENT_DROP_REMOVED", "SAFARI_CRAFT_NPC_UPDATED" ->
                SafariNpcClient.get().handleWebSocket(event, payload);
            // These share the handler of the safari group above; the event name is passed along to
            // distinguish them.
            case "WILD_TRAINER_ANNOUNCE", "WILD_MERCHANT_SPAWNED", "WILD_MERCHANT_REMOVED",
                 "WILD_WANDERER_TOKEN_DROP", "WILD_WANDERER_TOKEN_DROP_REMOVED" ->
                SafariNpcClient.get().handleWebSocket(event, payload);
            case "POKEADVENTURE_MOVE_LEARNING" -> {
                // The count is the size of the "requests" array, or 1 when it is missing or not an
                // array. Example: three requests give "3 move-learning choice(s)…".
                int pendingMoves = payload.has("requests") && payload.get("requests").isJsonArray()
                        ? payload.getAsJsonArray("requests").size()
                        : 1;
                boolean en = LanguageUtil.isEnglish();
                mc.field_1724.method_7353(class_2561.method_43470(en
                        ? "§5[§fVelneZa§5] §6" + pendingMoves + " move-learning choice(s) are waiting in PokéAdventure PC."
                        : "§5[§fVelneZa§5] §6" + pendingMoves + " choix d’apprentissage vous attend(ent) dans le PC PokéAdventure."), false);
            }
            case "POKEADVENTURE_GROUP_UPDATED" -> {
                // The refresh is requested at once. The chat notice is a separate deferred task
                // that also re-checks field_1724.
                PokeAdventureGroupClient.refreshSoon();
                mc.execute(() -> {
                    if (mc.field_1724 == null || !payload.has("event")) return;
                    String actor = payload.has("player_name") && !payload.get("player_name").isJsonNull()
                            ? payload.get("player_name").getAsString() : "?";
                    boolean en = LanguageUtil.isEnglish();
                    // Only JOINED and LEFT produce text. Any other value gives an empty string,
                    // and nothing is shown.
                    String msg = switch (payload.get("event").getAsString()) {
                        case "JOINED" -> en ? actor + " joined the party." : actor + " a rejoint la partie.";
                        case "LEFT" -> en ? actor + " left the party." : actor + " a quitté la partie.";
                        default -> "";
                    };
                    if (!msg.isBlank()) {
                        mc.field_1724.method_7353(class_2561.method_43470("§5[§fVelneZa§5] §a" + msg), true);
                    }
                });
            }
            case "POKEADVENTURE_GROUP_TRAVEL", "POKEADVENTURE_GROUP_SCENE" ->
                    PokeAdventureGroupClient.refreshSoon();
            case "POKEADVENTURE_COOP_LAB_UPDATED" -> PokeAdventureGroupClient.handleCoopLabUpdate(payload);
            // The whole handler is deferred. The host name falls back to a generic phrase when it
            // is missing or null.
            case "POKEADVENTURE_INVITATION" -> mc.execute(() -> {
                if (mc.field_1724 == null) return;
                boolean en = LanguageUtil.isEnglish();
                String host = payload.has("host_name") && !payload.get("host_name").isJsonNull()
                        ? payload.get("host_name").getAsString()
                        : (en ? "A player" : "Un joueur");
                mc.field_1724.method_7353(class_2561.method_43470(en
                        ? "§5[§fVelneZa§5] §6" + host + " invites you to a PokéAdventure party."
                        : "§5[§fVelneZa§5] §6" + host + " vous invite dans sa partie PokéAdventure."), false);
                // The second line is sent separately so that only it carries the click action.
                // Clicking it issues "/velneza poke-adventure invitations".
                mc.field_1724.method_7353(class_2561.method_43470(en
                        ? "§a▶ Click here to open the party menu and accept."
                        : "§a▶ Cliquez ici pour ouvrir le menu et accepter.")
                        .method_27694(style -> style.method_10958(new class_2558(
                                class_2558.class_2559.field_11750,
                                "/velneza poke-adventure invitations"))), false);
            });
            // When "generation" is present it is passed as a long to the reset handler; otherwise
            // the no-argument form runs.
            case "POKEADVENTURE_RESET" -> {
                if (payload.has("generation")) {
                    PokeAdventureHttp.handleReset(payload.get("generation").getAsLong());
                } else {
                    PokeAdventureHttp.handleReset();
                }
            }
            case "POKEVENT_ADMIN_LOG" -> {
                // Checked when the event is handled, not when the log line is shown. A missing
                // "admin" or "action" field throws and is swallowed, so nothing is shown.
                if (PokeventState.isAdmin) {
                    try {
                        String admin = payload.get("admin").getAsString();
                        String action = payload.get("action").getAsString();
                        mc.execute(() -> {
                            mc.field_1724.method_7353(class_2561.method_43470("§8[§cStaff Log§8] §eAdmin §b" + admin + " §7a exécuté : §f" + action), false);
                        });
                    } catch (Exception ignored) {}
                }
            }
            case "POKEVENT_PARTY_CHECK_REQUEST" -> {
                // The 5-second cooldown and the socket check are inside respondToPartyCheck.
                // Repeated requests in quick succession get one reply.
                respondToPartyCheck();
            }
            case "POKEVENT_STATUS" -> {
                // "enabled" wins over "active", and with neither field present the event counts as
                // enabled. Example: {"active":false} disables Pokévent; {} enables it.
                boolean enabled = payload.has("enabled") ? payload.get("enabled").getAsBoolean()
                        : (payload.has("active") ? payload.get("active").getAsBoolean() : true);
                PokeventState.isPokeventDisabled = !enabled;
                // Disabling also drops the joined flag, both safezone radii, the admin circle
                // override, the POI list and the chest list. Re-enabling restores none of them, so
                // they must come back through later state events.
                if (!enabled) {
                    PokeventState.hasJoined = false;
                    PokeventState.safezoneRadius = 0.0;
                    PokeventState.visualSafezoneRadius = 0.0;
                    PokeventState.adminCircleVisibilityOverride = false;
                    PokeventState.pois.clear();
                    PokeventState.activeChests.clear();
                }
            }
            case "POKEVENT_JOINED" -> {
                PokeventState.hasJoined = true;
                // Clear local dead flag
                if (mc.field_1724 != null) {
                    // The own name is removed in lower case, matching how POKEVENT_DEATH stores
                    // dead players.
                    PokeventState.deadPlayers.remove(mc.field_1724.method_5477().getString().toLowerCase());
                }
                // A reconnect never warps to the lobby.
                boolean isReconnect = payload.has("reconnect") && payload.get("reconnect").getAsBoolean();
                // A first join that carries "lobbyWarp" stores it and sends the warp command
                // through field_3944. A reconnect skips the warp even when the field is present.
                if (!isReconnect && payload.has("lobbyWarp")) {
                    String warpName = payload.get("lobbyWarp").getAsString();
                    PokeventState.lobbyWarp = warpName;
                    if (mc.field_1724 != null && mc.field_1724.field_3944 != null) {
                        mc.field_1724.field_3944.method_45731("warp " + warpName);
                        boolean isEn = LanguageUtil.isEnglish();
                        mc.field_1724.method_7353(class_2561.method_43470(isEn
                                ? "§a§l[Pokévent] §eTeleporting to lobby warp: §6" + warpName
                                : "§a§l[Pokévent] §eTéléportation vers le warp lobby : §6" + warpName), false);
                    }
                } else if (isReconnect) {
                    // Chat notice at most once every 5 minutes; otherwise only a diagnostics line.
                    long nowMs = System.currentTimeMillis();
                    // 300_000 ms is five minutes. Example: reconnects at 0 min and 3 min show one
                    // notice and one log line; a third at 6 min shows a notice again.
                    if (nowMs - lastReconnectNoticeAt > 300_000L) {
                        lastReconnectNoticeAt = nowMs;
                        boolean isEn = LanguageUtil.isEnglish();
                        mc.field_1724.method_7353(class_2561.method_43470(isEn
                                ? "§8[§6Pokévent§8] §7Reconnected to server — Pokévent state restored."
                                : "§8[§6Pokévent§8] §7Reconnexion au serveur — état Pokévent restauré."), false);
                    } else {
                        VelneZaDiagnostics.info("[Pokevent-WS] Reconnected — state restored (chat notice throttled).");
                    }
                }
            }
            case "POKEVENT_LEFT" -> {
                // Read before PokeventState.clear() runs, so whether the notice appears depends on
                // the state before clearing.
                boolean wasJoined = PokeventState.hasJoined;
                PokeventState.clear();
                // Resetting the death latch means a later join can report a new death.
                hasSentDeath = false;
                // Only players who had joined get the chat notice.
                if (wasJoined) {
                    mc.execute(() -> {
                        if (mc.field_1724 != null) {
                            boolean isEn = LanguageUtil.isEnglish();
                            mc.field_1724.method_7353(class_2561.method_43470(isEn 
                                ? "§8[§6Pokévent§8] §2You have left the Pokévent!" 
                                : "§8[§6Pokévent§8] §2Vous avez quitté le Pokévent !"), false);
                        }
                    });
                }
            }
            case "POKEVENT_GIVE_ITEM" -> {
                // The event is logged at warn level and nothing is delivered.
                LOGGER.warn("[Pokevent-WS] Received deprecated POKEVENT_GIVE_ITEM — ignored (automatic delivery disabled).");
            }
            case "GAME_RESET" -> {
                // State and the main-menu cache are reset immediately. Closing screens and the
                // chat notice wait for the deferred task.
                PokeventState.clear();
                PokeventMainMenuScreen.clearCache();
                hasSentDeath = false;
                mc.execute(() -> {
                    // Only the Pokévent screens listed here are closed; any other open screen
                    // stays.
                    if (mc.field_1755 instanceof PokeventMainMenuScreen || 
                        mc.field_1755 instanceof PokeventStarterSelectScreen || 
                        mc.field_1755 instanceof PokeventAdminMenuScreen || 
                        mc.field_1755 instanceof PokeventAdminScreen ||
                        mc.field_1755 instanceof PokeventQuestDialogueScreen ||
                        mc.field_1755 instanceof PokeventShopScreen ||
                        mc.field_1755 instanceof PokeventAbilityWheelScreen ||
                        mc.field_1755 instanceof PokeventTrackerTargetSelectScreen) {
                        mc.method_1507(null);
                    }
                    if (mc.field_1724 != null) {
                        boolean isEn = LanguageUtil.isEnglish();
                        mc.field_1724.method_7353(class_2561.method_43470(isEn 
                            ? "§8[§6Pokévent§8] §c🔄 The event has been reset!" 
                            : "§8[§6Pokévent§8] §c🔄 L'événement a été réinitialisé !"), false);
                    }
                });
            }
            case "POKEVENT_REVIVE" -> {
                if (payload.has("player")) {
                    String revivedPlayer = payload.get("player").getAsString();
                    // The revived name is removed in lower case, to match how deaths are recorded.
                    PokeventState.deadPlayers.remove(revivedPlayer.toLowerCase());
                    PokeventState.aliveCount++;
                    // The dead count never goes below 0; the alive count is incremented with no
                    // upper bound. Example: deadCount 0 stays 0, while aliveCount 5 becomes 6.
                    PokeventState.deadCount = Math.max(0, PokeventState.deadCount - 1);
                    mc.execute(() -> {
                        if (!PokeventState.shouldShowGameMessages()) return;
                        if (mc.field_1724 != null) {
                            boolean isEn = LanguageUtil.isEnglish();
                            mc.field_1724.method_7353(class_2561.method_43470(isEn 
                                ? "§8[§6Pokévent§8] §a😇 §l" + revivedPlayer + " §ehas been revived by staff!" 
                                : "§8[§6Pokévent§8] §a😇 §l" + revivedPlayer + " §ea été réanimé par le staff !"), false);
                        }
                    });
                }
            }
            // The counters and the dead list are updated right away. Messages, quest progress, the
            // steal screen and the self-elimination steps run later in one deferred task. "killer"
            // missing or null means an environment death, and "coords" defaults to "?".
            case "POKEVENT_DEATH" -> {
                if (payload.has("player")) {
                    String deadPlayer = payload.get("player").getAsString();
                    String killerPlayer = payload.has("killer") && !payload.get("killer").isJsonNull() 
                            ? payload.get("killer").getAsString() : null;
                    JsonArray victimPartyArr = payload.has("victimParty") && payload.get("victimParty").isJsonArray() 
                            ? payload.get("victimParty").getAsJsonArray() : null;
                    String deathCoords = payload.has("coords") ? payload.get("coords").getAsString() : "?";

                    PokeventState.deadPlayers.add(deadPlayer.toLowerCase());
                    // Floored at 0 like deadCount on revive. Example: aliveCount 0 stays 0 while
                    // deadCount still rises.
                    PokeventState.aliveCount = Math.max(0, PokeventState.aliveCount - 1);
                    PokeventState.deadCount++;

                    mc.execute(() -> {
                        boolean isEn = LanguageUtil.isEnglish();
                        boolean shouldShowGeneral = PokeventState.shouldShowGameMessages();
                        // Hidden game messages also skip the killer's quest progress and steal
                        // screen, because both sit inside this block.
                        if (shouldShowGeneral) {
                            if (killerPlayer != null) {
                                mc.field_1724.method_7353(class_2561.method_43470(isEn
                                    ? "§8[§6Pokévent§8] §c☠ §l" + deadPlayer + " §ewas eliminated by §6§l" + killerPlayer + "!"
                                    : "§8[§6Pokévent§8] §c☠ §l" + deadPlayer + " §ea été éliminé par §6§l" + killerPlayer + " §e!"), false);

                                // Client-side quest tracker for local kills
                                if (killerPlayer.equalsIgnoreCase(mc.field_1724.method_5477().getString())) {
                                    for (PokeventState.ActiveQuest q : PokeventState.activeQuestsList) {
                                        if ("PVP_KILLS".equalsIgnoreCase(q.type) && !q.completed) {
                                            // Progress is capped at the target. Example: target 3,
                                            // progress 2 becomes 3, the quest is marked completed
                                            // and the celebration plays; a further kill leaves it
                                            // at 3, and the completed check stops further updates.
                                            q.progress = Math.min(q.target, q.progress + 1);
                                            boolean isEnQuest = LanguageUtil.isEnglish();
                                            mc.field_1724.method_7353(class_2561.method_43470(isEnQuest 
                                                ? "§8[§bQuest§8] §f" + PokeventTranslation.translateServerString(q.title) + " §7— Kills: §b" + q.progress + "§7/§b" + q.target 
                                                : "§8[§bQuête§8] §f" + q.title + " §7— Kills : §b" + q.progress + "§7/§b" + q.target), false);
                                            if (q.progress >= q.target) {
                                                q.completed = true;
                                                mc.field_1724.method_7353(class_2561.method_43470(isEnQuest 
                                                    ? "§8[§bQuest§8] §a§lObjective reached! Return to the quest NPC to validate." 
                                                    : "§8[§bQuête§8] §a§lObjectif atteint ! Retournez voir le PNJ de quête pour valider."), false);
                                                mc.field_1724.method_5783(class_3417.field_15195, 0.5f, 1.0f);
                                                PokeventTicker.spawnFireworkParticles(mc, mc.field_1724.method_23317(), mc.field_1724.method_23318(), mc.field_1724.method_23321(), "commun");
                                            }
                                        }
                                    }

                                    // Gather defeated pokémons details for stealing GUI
                                    List<String> partyList = new ArrayList<>();
                                    List<String> displayList = new ArrayList<>();
                                    // Object entries give species and level; a missing species
                                    // shows as "Unknown" or "Inconnu" and a missing level as 1.
                                    // Plain string entries are used as both name and display text.
                                    // Example: {"species":"Foo","level":12} becomes "Foo" and "Foo
                                    // Lvl 12".
                                    if (victimPartyArr != null && victimPartyArr.size() > 0) {
                                        for (int pi = 0; pi < victimPartyArr.size(); pi++) {
                                            JsonElement el = victimPartyArr.get(pi);
                                            if (el.isJsonObject()) {
                                                JsonObject o1 = el.getAsJsonObject();
                                                String species = o1.has("species") ? o1.get("species").getAsString() : (isEn ? "Unknown" : "Inconnu");
                                                int lvl = o1.has("level") ? o1.get("level").getAsInt() : 1;
                                                partyList.add(species);
                                                displayList.add(species + " Lvl " + lvl);
                                            } else {
                                                String val1 = el.getAsString();
                                                partyList.add(val1);
                                                displayList.add(val1);
                                            }
                                        }
                                    }

                                    // Set even when the victim's party list is empty, so the steal
                                    // screen opens with no entries in that case.
                                    PokeventState.pendingPokemonSteal = partyList;
                                    PokeventState.pendingPokemonStealDisplay = displayList;
                                    PokeventState.pendingPokemonStealVictim = deadPlayer;

                                    // Chat notice for the killer
                                    String titleMsg = isEn 
                                            ? "§6§l[Pokévent] §eYou eliminated §f" + deadPlayer + "§e. Opening reward selection..." 
                                            : "§6§l[Pokévent] §eVous avez éliminé §f" + deadPlayer + "§e. Ouverture de la sélection...";
                                    mc.field_1724.method_7353(class_2561.method_43470(titleMsg), false);

                                    // Open the Pokémon steal screen
                                    mc.method_1507(new PokeventPokemonStealScreen(deadPlayer, displayList));
                                }
                            } else {
                                mc.field_1724.method_7353(class_2561.method_43470(isEn 
                                    ? "§8[§6Pokévent§8] §c☠ §l" + deadPlayer + " §ewas eliminated by the environment!" 
                                    : "§8[§6Pokévent§8] §c☠ §l" + deadPlayer + " §ea été éliminé par l'environnement !"), false);
                            }
    
                            // Plays for both the killer and the environment branches, but only
                            // while game messages are shown.
                            mc.field_1724.method_5783(class_3417.field_14865, 1.0f, 1.0f);
                        }
                        
                        // Admin UX: death alert with clickable teleport and inventory view buttons
                        if (PokeventState.isAdmin) {
                            String baseAlert = isEn 
                                ? "§8[§cAdmin Alert§8] §c☠ §l" + deadPlayer + " §cwas eliminated " + (killerPlayer != null ? "by §6§l" + killerPlayer : "by the env.")
                                : "§8[§cAdmin Alert§8] §c☠ §l" + deadPlayer + " §ca été éliminé " + (killerPlayer != null ? "par §6§l" + killerPlayer : "par l'env.");
                            
                            class_5250 adminMsg = class_2561.method_43470(baseAlert + " §7— §f" + deathCoords + "   ");
                            
                            // Button: teleport to the player
                            class_5250 tpBtn = class_2561.method_43470("§a[TP]")
                                .method_27694(s1 -> s1.method_10958(new class_2558(class_2558.class_2559.field_11750, "/tp " + deadPlayer))
                                    .method_10949(new class_2568(class_2568.class_5247.field_24342, class_2561.method_43470("§eTéléportation vers " + deadPlayer))));
                            
                            // Button: view the player's inventory
                            class_5250 invBtn = class_2561.method_43470(" §e[Inv]")
                                .method_27694(s1 -> s1.method_10958(new class_2558(class_2558.class_2559.field_11750, "/view inv " + deadPlayer))
                                    .method_10949(new class_2568(class_2568.class_5247.field_24342, class_2561.method_43470("§eOuvrir inventaire de " + deadPlayer))));
                                
                            // Both buttons are appended to the alert text, so they appear on the
                            // same chat line.
                            adminMsg.method_10852(tpBtn).method_10852(invBtn);
                            mc.field_1724.method_7353(adminMsg, false);
                        }

                        // Player death handling logic for self
                        if (deadPlayer.equalsIgnoreCase(mc.field_1724.method_5477().getString())) {
                            PokeventState.deadPlayers.add(deadPlayer.toLowerCase());
    
                            // Close any open container and screen
                            try {
                                // Closes any open container and screen. A failure here is ignored
                                // so the warp still happens.
                                mc.field_1724.method_7346();
                                mc.method_1507(null);
                            } catch (Exception ignored) {}
    
                            // method_7331 is called only when the same method_29504 check that
                            // tick uses for deaths reports true. Errors are ignored.
                            if (mc.field_1724.method_29504()) {
                                try {
                                    mc.field_1724.method_7331();
                                } catch (Exception ignored) {}
                            }
    
                            // The payload's "lobbyWarp" is used first; otherwise the value stored
                            // by POKEVENT_JOINED.
                            String warpName = payload.has("lobbyWarp") ? payload.get("lobbyWarp").getAsString() : PokeventState.lobbyWarp;
                            mc.field_1724.field_3944.method_45731("warp " + warpName);
    
                            mc.field_1724.method_7353(class_2561.method_43470(isEn 
                                ? "§c§l☠ ELIMINATION ☠ §eYou have been eliminated from the Pokévent UHC. Warping to lobby..." 
                                : "§c§l☠ ÉLIMINATION ☠ §eVous avez été éliminé du Pokévent UHC. Warp vers le lobby..."), false);
    
                            // Played after the warp command and the chat notice.
                            PokeventTicker.spawnDeathFirework(mc);
                        }
                    });
                }
            }
            // Performs the same close, respawn and warp steps as a self-elimination, but does not
            // touch deadPlayers or the counters. Only the read of "lobbyWarp" happens before
            // deferring.
            case "POKEVENT_FORCE_WARP" -> {
                try {
                    String warpName = payload.has("lobbyWarp") ? payload.get("lobbyWarp").getAsString() : PokeventState.lobbyWarp;
                    mc.execute(() -> {
                        if (mc.field_1724 != null) {
                            // Close any open container and screen
                            try {
                                mc.field_1724.method_7346();
                                mc.method_1507(null);
                            } catch (Exception ignored) {}

                            if (mc.field_1724.method_29504()) {
                                try {
                                    mc.field_1724.method_7331();
                                } catch (Exception ignored) {}
                            }
                            
                            // Unlike the self-death branch, the command is sent only when
                            // field_3944 is set.
                            if (mc.field_1724.field_3944 != null) {
                                mc.field_1724.field_3944.method_45731("warp " + warpName);
                            }

                            boolean isEn = LanguageUtil.isEnglish();
                            mc.field_1724.method_7353(class_2561.method_43470(isEn 
                                ? "§c§l☠ ELIMINATION ☠ §eWarping to lobby..." 
                                : "§c§l☠ ÉLIMINATION ☠ §eWarp vers le lobby..."), false);
                        }
                    });
                } catch (Exception e) {
                    LOGGER.error("Error handling POKEVENT_FORCE_WARP", e);
                }
            }
            case "POKEVENT_VICTORY" -> {
                if (payload.has("winner")) {
                    String winner = payload.get("winner").getAsString();
                    mc.execute(() -> {
                        if (!PokeventState.shouldShowGameMessages()) return;
                        boolean isEn = LanguageUtil.isEnglish();
                        mc.field_1724.method_7353(class_2561.method_43470(isEn 
                            ? "§8[§6Pokévent§8] §6§l👑 VICTORY! Player " + winner + " won the Pokévent!" 
                            : "§8[§6Pokévent§8] §6§l👑 VICTOIRE ! Le joueur " + winner + " a remporté le Pokévent !"), false);
                        // The announcement stays for 5000 ms, alongside the chat line and the
                        // sound.
                        PokeventState.showCustomAnnouncement(isEn ? "§6§l👑 VICTORY 👑" : "§6§l👑 VICTOIRE 👑", isEn ? "§e" + winner + " won the game!" : "§e" + winner + " a gagné la partie !", 5000);
                        mc.field_1724.method_5783(class_3417.field_15195, 1.0f, 1.0f);
                    });
                }
            }
            case "POKEVENT_ANNOUNCE" -> {
                if (payload.has("title") && payload.has("subtitle")) {
                    String titleStr = payload.get("title").getAsString();
                    String subtitleStr = payload.get("subtitle").getAsString();
                    // An absent "sound" becomes an empty key, which selects the default sound
                    // below.
                    String soundKey = payload.has("sound") ? payload.get("sound").getAsString() : "";

                    // Translation happens before the onlyJoined filter and before the keyword
                    // checks, so in English those checks see the translated text.
                    if (LanguageUtil.isEnglish()) {
                        titleStr = PokeventTranslation.translateServerString(titleStr);
                        subtitleStr = PokeventTranslation.translateServerString(subtitleStr);
                    }
                    
                    // With onlyJoined true, only joined players and admins see the announcement.
                    if (payload.has("onlyJoined") && payload.get("onlyJoined").getAsBoolean()) {
                        if (!PokeventState.hasJoined && !PokeventState.isAdmin) return;
                    }
                    
                    String finalTitle = titleStr;
                    String finalSubtitle = subtitleStr;

                    mc.execute(() -> {
                        String lowerTitle = finalTitle.toLowerCase();
                        String lowerSubtitle = finalSubtitle.toLowerCase();
                        // Keyword matches on the lower-cased title or subtitle mark an opening or
                        // help announcement. These are shown even while game messages are hidden.
                        // Example: the title "Inscriptions ouvertes" becomes "inscriptions
                        // ouvertes", contains "inscription", and is shown.
                        boolean isOpening = lowerTitle.contains("inscription") || lowerTitle.contains("ouvert") ||
                                           lowerTitle.contains("open") || lowerTitle.contains("lobby") ||
                                           lowerTitle.contains("rejoindre") || lowerTitle.contains("join") ||
                                           lowerTitle.contains("/pokevent") || lowerTitle.contains("rules") ||
                                           lowerTitle.contains("règles") || lowerTitle.contains("tuto") ||
                                           lowerTitle.contains("tutorial") || lowerTitle.contains("help") ||
                                           lowerTitle.contains("aide") ||
                                           lowerSubtitle.contains("inscription") || lowerSubtitle.contains("ouvert") ||
                                           lowerSubtitle.contains("open") || lowerSubtitle.contains("lobby") ||
                                           lowerSubtitle.contains("rejoindre") || lowerSubtitle.contains("join") ||
                                           lowerSubtitle.contains("/pokevent") || lowerSubtitle.contains("rules") ||
                                           lowerSubtitle.contains("règles") || lowerSubtitle.contains("tuto") ||
                                           lowerSubtitle.contains("tutorial") || lowerSubtitle.contains("help") ||
                                           lowerSubtitle.contains("aide");

                        if (!isOpening && !PokeventState.shouldShowGameMessages()) return;
                        
                        String displayTitle = finalTitle;
                        String displaySubtitle = finalSubtitle;
                        // Titles carrying either staff marker swap places: the subtitle becomes
                        // the headline and a fixed staff label becomes the subtitle.
                        if (finalTitle.contains("Staff Onyx") || finalTitle.contains("Onyx Staff")) {
                            displayTitle = finalSubtitle;
                            displaySubtitle = "§c§l📢 Onyx Staff";
                        } else if (PokeventState.hasJoined && "INGAME".equalsIgnoreCase(PokeventState.gameState)) {
                            // These checks are case-sensitive. Example: "ZONE" collapses the
                            // announcement to its subtitle, but "Zone" does not. The collapse
                            // applies only to joined players in INGAME.
                            if (finalTitle.contains("ADMIN") || finalTitle.contains("Annonce") || finalTitle.contains("ANNONCE") || 
                                finalTitle.contains("ZONE") || finalTitle.contains("BORDURE")) {
                                displayTitle = finalSubtitle;
                                displaySubtitle = "";
                            }
                        }
                        
                        PokeventState.showCustomAnnouncement(displayTitle, displaySubtitle, 5000);
                        
                        // The chat line takes one of two formats, chosen by the same marker test
                        // as above.
                        if (finalTitle.contains("Staff Onyx") || finalTitle.contains("Onyx Staff")) {
                            mc.field_1724.method_7353(class_2561.method_43470("§8[§cOnyx Staff§8] §f" + finalSubtitle), false);
                        } else {
                            mc.field_1724.method_7353(class_2561.method_43470("§8[§6Pokévent§8] §e§l" + finalTitle + " §8» §f" + finalSubtitle), false);
                        }

                        // The sound is chosen by substring of the key, with "wither" checked
                        // first. Example: "ender_dragon_growl" contains no "wither" but does
                        // contain "growl", so it gets the third sound.
                        class_3414 soundEvent = class_3417.field_14709;
                        if (soundKey.contains("wither")) {
                            soundEvent = class_3417.field_14792;
                        } else if (soundKey.contains("ender_dragon") || soundKey.contains("growl")) {
                            soundEvent = class_3417.field_14671;
                        }
                        
                        mc.field_1724.method_5783(soundEvent, 1.0f, 1.0f);
                    });
                }
            }
            case "POKEVENT_CHAT_MESSAGE" -> {
                try {
                    // A missing sender or message becomes an empty string. In English both are
                    // translated before the deferred task runs.
                    String sender = payload.has("sender") ? payload.get("sender").getAsString() : "";
                    String msg = payload.has("message") ? payload.get("message").getAsString() : "";

                    if (LanguageUtil.isEnglish()) {
                        sender = PokeventTranslation.translateServerString(sender);
                        msg = PokeventTranslation.translateServerString(msg);
                    }

                    String finalSender = sender;
                    String finalMsg = msg;
                    mc.execute(() -> {
                        if (!PokeventState.shouldShowGameMessages()) return;
                        // With a sender, the line reads sender, then §r (which resets formatting),
                        // then the message. Without one, only the message is shown.
                        if (finalSender != null && !finalSender.isEmpty()) {
                            mc.field_1724.method_7353(class_2561.method_43470(finalSender + " §r" + finalMsg), false);
                        } else {
                            mc.field_1724.method_7353(class_2561.method_43470(finalMsg), false);
                        }
                    });
                } catch (Exception ignored) {}
            }
            case "CONFIG_UPDATE" -> {
                // Only events carrying both "key" and "value" are applied; values arrive as
                // strings and are parsed per key. Unknown keys are ignored.
                if (payload.has("key") && payload.has("value")) {
                    String key = payload.get("key").getAsString();
                    String value = payload.get("value").getAsString();
                    
                    if ("safezone_center".equals(key)) {
                        // Accepts "x,z" or "x,y,z". Example: "100,-50" sets X to 100 and Z to -50
                        // and leaves Y unchanged; "100,70,-50" also sets Y to 70. With four or
                        // more parts the second value goes to Z. A parse error stops at that
                        // point, so "10,abc" sets X but not Z.
                        String[] parts = value.split(",");
                        try {
                            if (parts.length >= 2) {
                                PokeventState.safezoneCenterX = Double.parseDouble(parts[0]);
                                if (parts.length == 3) {
                                    PokeventState.safezoneCenterY = Double.parseDouble(parts[1]);
                                    PokeventState.safezoneCenterZ = Double.parseDouble(parts[2]);
                                } else {
                                    PokeventState.safezoneCenterZ = Double.parseDouble(parts[1]);
                                }
                            }
                        } catch (NumberFormatException ignored) {}
                    } else if ("safezone_radius".equals(key)) {
                        try {
                            PokeventState.safezoneRadius = Double.parseDouble(value);
                        } catch (NumberFormatException ignored) {}
                    } else if ("circle_visibility".equals(key)) {
                        PokeventState.circleVisibility = "true".equalsIgnoreCase(value);
                    } else if ("mute_vocal".equals(key)) {
                        PokeventState.voiceMutedByAdmin = "true".equalsIgnoreCase(value);
                    } else if ("state".equals(key)) {
                        PokeventState.gameState = value;
                        // Assigning the state also recomputes isEventOpen: only STARTING or INGAME
                        // count as open. A later isEventOpen key can override it.
                        PokeventState.isEventOpen = "STARTING".equalsIgnoreCase(value) || "INGAME".equalsIgnoreCase(value);
                    } else if ("isEventOpen".equals(key) || "is_open".equals(key) || "lobby_open".equals(key)) {
                        PokeventState.isEventOpen = "true".equalsIgnoreCase(value);
                    } else if ("alpha_player".equals(key)) {
                        PokeventState.alphaPlayer = value;
                    } else if ("pvp_active".equals(key)) {
                        // Both "1" and any case of "true" turn PvP on; any other value turns it
                        // off.
                        PokeventState.pvpActive = "1".equals(value) || "true".equalsIgnoreCase(value);
                    } else if ("pvp_start_time".equals(key)) {
                        try {
                            long val = Long.parseLong(value);
                            // Convertir les millisecondes en secondes si nécessaire
                            if (val > 9999999999L) val /= 1000; 
                            PokeventState.pvpStartTime = val;
                        } catch (NumberFormatException ignored) {}
                    } else if ("start_time".equals(key)) {
                        try {
                            long val = Long.parseLong(value);
                            // Uses the same millisecond detection as pvp_start_time.
                            if (val > 9999999999L) val /= 1000; 
                            PokeventState.gameStartTime = val;
                        } catch (NumberFormatException ignored) {}
                    } else if ("pvp_start_delay".equals(key)) {
                        try {
                            PokeventState.pvpStartDelay = Integer.parseInt(value);
                        } catch (NumberFormatException ignored) {}
                    }
                }
            }
            case "POKEVENT_COUNTDOWN" -> {
                if (payload.has("seconds")) {
                    int seconds = payload.get("seconds").getAsInt();
                    // Stored for every value, including values for which no sound or message
                    // branch below applies.
                    PokeventState.lobbyCountdown = seconds;

                    // During the countdown, close non-essential screens for joined non-admin players
                    if (seconds >= 0 && PokeventState.hasJoined && !PokeventState.isAdmin) {
                        mc.execute(() -> {
                            if (mc.field_1755 != null) {
                                String className = mc.field_1755.getClass().getName();
                                // class_408, class_433 and screens whose full class name contains
                                // one of these tokens may stay open. Because getName includes the
                                // package, a token in the package name also matches.
                                boolean isAllowed = mc.field_1755 instanceof class_408
                                    || mc.field_1755 instanceof class_433
                                    || className.contains("Option")
                                    || className.contains("Disconnect")
                                    || className.contains("Title")
                                    || className.contains("Connect")
                                    || className.contains("Confirm")
                                    || className.contains("Death")
                                    || className.contains("FatalError")
                                    || className.contains("Credits");
                                if (!isAllowed) {
                                    mc.method_1507(null);
                                }
                            }
                        });
                    }

                    boolean isEn = LanguageUtil.isEnglish();
                    // 15 shows the rules block and plays two sounds; 6–14 play one low tick; 1–5
                    // show the number in large text with a higher tick; 0 shows the start message.
                    // Other values, such as 20 or -1, only store the number.
                    if (seconds == 15) {
                        mc.execute(() -> {
                            if (!PokeventState.shouldShowGameMessages()) return;
                            PokeventState.showCustomAnnouncement(isEn ? "§6§lPOKÉVENT START" : "§6§lDÉPART DU POKÉVENT", isEn ? "§eThe game starts in §c§l15 seconds §e!" : "§eLa partie commence dans §c§l15 secondes §e!", 15000);
                            mc.field_1724.method_5783(class_3417.field_15195, 1.0f, 1.0f);
                            mc.field_1724.method_5783(class_3417.field_14622.comp_349(), 1.0f, 0.6f);
                            
                            mc.field_1724.method_7353(class_2561.method_43470(""), false);
                            mc.field_1724.method_7353(class_2561.method_43470("§8§m========================================"), false);
                            mc.field_1724.method_7353(class_2561.method_43470(isEn ? "§6§l🏆 POKÉVENT UHC & BATTLE ROYALE RULES 🏆" : "§6§l🏆 RÈGLES DU POKÉVENT UHC & BATTLE ROYALE 🏆"), false);
                            mc.field_1724.method_7353(class_2561.method_43470(""), false);
                            mc.field_1724.method_7353(class_2561.method_43470(isEn ? "§e1. §lObjective §7: Be the last trainer alive!" : "§e1. §lObjectif §7: Soyez le dernier dresseur en vie !"), false);
                            mc.field_1724.method_7353(class_2561.method_43470(isEn ? "§e2. §lCombat §7: Catch wild Cobblemon to build your team." : "§e2. §lCombat §7: Capturez des Cobblemon sauvages pour composer votre équipe."), false);
                            mc.field_1724.method_7353(class_2561.method_43470(isEn ? "§e3. §lBorder §7: Stay inside the Safezone or suffer repeated damage." : "§e3. §lFrontière §7: Restez dans la Safezone sous peine de dégâts répétés."), false);
                            mc.field_1724.method_7353(class_2561.method_43470(isEn ? "§e4. §lNPC Shop & POIs §7: Collect Pokévent $ to purchase epic abilities!" : "§e4. §lBoutique NPC & Points d'Interaction §7: Récoltez des Pokévent $ pour acheter des capacités épiques !"), false);
                            mc.field_1724.method_7353(class_2561.method_43470(isEn ? "§e5. §lTracking §7: Beware of nearby players and use your abilities wisely." : "§e5. §lTraque §7: Méfiez-vous des joueurs à proximité et activez vos compétences judicieusement."), false);
                            mc.field_1724.method_7353(class_2561.method_43470("§8§m========================================"), false);
                            mc.field_1724.method_7353(class_2561.method_43470(""), false);
                        });
                    } else if (seconds > 5 && seconds < 15) {
                        mc.execute(() -> {
                            if (!PokeventState.shouldShowGameMessages()) return;
                            mc.field_1724.method_5783(class_3417.field_14622.comp_349(), 1.0f, 0.6f);
                        });
                    } else if (seconds <= 5 && seconds > 0) {
                        mc.execute(() -> {
                            if (!PokeventState.shouldShowGameMessages()) return;
                            PokeventState.showCustomAnnouncement("§c§l" + seconds, "", 1000);
                            mc.field_1724.method_5783(class_3417.field_14622.comp_349(), 1.0f, 1.0f);
                        });
                    } else if (seconds == 0) {
                        mc.execute(() -> {
                            if (PokeventState.shouldShowGameMessages()) {
                                PokeventState.showCustomAnnouncement(isEn ? "§a§lLET'S GO !" : "§a§lC'EST PARTI !", isEn ? "§6May the best trainer win!" : "§6Que le meilleur dresseur gagne !", 5000);
                                mc.field_1724.method_5783(class_3417.field_14709, 1.0f, 1.0f);
                            }
                            // Runs even when game messages are hidden, so the countdown always
                            // ends at -1 once 0 arrives.
                            PokeventState.lobbyCountdown = -1;
                        });
                    }
                }
            }
            case "GAME_STARTED" -> {
                // Returning here also skips the warp below, so a player with hidden game messages
                // is neither moved nor has screens closed.
                if (!PokeventState.shouldShowGameMessages()) return;
                mc.execute(() -> {
                    if (mc.field_1724 != null) {
                        // Close any open container and screen before the game starts
                        mc.field_1724.method_7346();
                        mc.method_1507(null);
                    }
                });
                // The assigned warp is sent in its own deferred task, which runs after the one
                // closing screens.
                if (payload.has("warp")) {
                    String assignedWarp = payload.get("warp").getAsString();
                    mc.execute(() -> {
                        if (mc.field_1724 != null && mc.field_1724.field_3944 != null) {
                            mc.field_1724.field_3944.method_45731("warp " + assignedWarp);
                        }
                    });
                }
            }
            case "POKEVENT_ADMIN_CHAT_ALERT" -> {
                try {
                    String alertSender = payload.has("targetUsername") ? payload.get("targetUsername").getAsString() : "Système";
                    // Non-admins see the alert only when the sender text contains "Duel". Admins
                    // see every alert.
                    boolean isDuel = alertSender != null && alertSender.contains("Duel");
                    if (!PokeventState.isAdmin && !isDuel) return;
                    
                    boolean isEn = LanguageUtil.isEnglish();
                    if (isEn) {
                        alertSender = PokeventTranslation.translateServerString(alertSender);
                    }

                    // Branche A : Violation PokeCheck
                    if (payload.has("illegalPokemons") && payload.get("illegalPokemons").isJsonArray()) {
                        JsonArray pokesJson = payload.get("illegalPokemons").getAsJsonArray();
                        List<String> illegalList = new ArrayList<>();
                        for (int i = 0; i < pokesJson.size(); i++) {
                            illegalList.add(pokesJson.get(i).getAsString());
                        }
                        mc.field_1724.method_7353(class_2561.method_43470("§c§l[PokeCheck ALERT] §6§l" + alertSender + " §eutilise des Pokémon non capturés : §f§n" + String.join(", ", illegalList) + "§r"), false);
                        mc.field_1724.method_5783(class_3417.field_14624.comp_349(), 1.0f, 0.5f);
                        return;
                    }

                    // Branche B : Annonce / Alerte / Duel
                    if (payload.has("message")) {
                        String alertMsg = payload.get("message").getAsString();
                        if (isEn) {
                            alertMsg = PokeventTranslation.translateServerString(alertMsg);
                        }
                        
                        class_5250 msgComponent;
                        // Admins see the sender and the message; a non-admin, who is here only for
                        // duels, sees the message under a duel label.
                        if (PokeventState.isAdmin) {
                            msgComponent = class_2561.method_43470("§8[§cAdmin§8] §7" + alertSender + " §8» §f" + alertMsg);
                        } else {
                            msgComponent = class_2561.method_43470("§8[§d§lDuel§8] §f" + alertMsg);
                        }
                        
                        // Si on a un gagnant stealer sous la main
                        if (payload.has("stealer")) {
                            String stealerName = payload.get("stealer").getAsString();
                            String labelG = isEn ? " §a§l[TP Winner]" : " §a§l[TP Gagnant]";
                            String hoverG = isEn ? "§eTeleport to " + stealerName : "§eTéléportation vers " + stealerName;
                            class_5250 tpBtn = class_2561.method_43470(labelG)
                                .method_27694(s1 -> s1.method_10958(new class_2558(class_2558.class_2559.field_11750, "/pokevent tp-to-player " + stealerName))
                                    .method_10949(new class_2568(class_2568.class_5247.field_24342, class_2561.method_43470(hoverG))));
                            msgComponent.method_10852(tpBtn);
                        }
                        
                        // Si on a un perdant victim sous la main
                        if (payload.has("victim")) {
                            String victimName = payload.get("victim").getAsString();
                            String labelP = isEn ? " §c§l[TP Loser]" : " §c§l[TP Perdant]";
                            String hoverP = isEn ? "§eTeleport to " + victimName : "§eTéléportation vers " + victimName;
                            class_5250 tpVictimBtn = class_2561.method_43470(labelP)
                                .method_27694(s1 -> s1.method_10958(new class_2558(class_2558.class_2559.field_11750, "/pokevent tp-to-player " + victimName))
                                    .method_10949(new class_2568(class_2568.class_5247.field_24342, class_2561.method_43470(hoverP))));
                            msgComponent.method_10852(tpVictimBtn);
                        }
                        
                        mc.field_1724.method_7353(msgComponent, false);
                        
                        // The special sound plays only when both names are present; otherwise a
                        // higher-pitched tick plays.
                        if (payload.has("stealer") && payload.has("victim")) {
                            // Son spécial de duel
                            mc.field_1724.method_5783(class_3417.field_14709, 1.0f, 1.0f);
                        } else {
                            mc.field_1724.method_5783(class_3417.field_14622.comp_349(), 1.0f, 1.2f);
                        }
                    }
                } catch (Exception ignored) {}
            }
            case "POKEVENT_DEATH_DROP_CREATED" -> {
                try {
                    // Without an id the event is dropped. x and z are required, and a missing one
                    // throws into the catch below. y defaults to 64, the dimension to the
                    // overworld, and the creation time to now.
                    String dId = payload.has("id") && !payload.get("id").isJsonNull() ? payload.get("id").getAsString() : null;
                    if (dId == null) return;
                    String victim = payload.has("victim") && !payload.get("victim").isJsonNull() ? payload.get("victim").getAsString() : null;
                    String killer = payload.has("killer") && !payload.get("killer").isJsonNull() ? payload.get("killer").getAsString() : null;
                    double dx = payload.get("x").getAsDouble();
                    double dy = payload.has("y") && !payload.get("y").isJsonNull() ? payload.get("y").getAsDouble() : 64.0;
                    double dz = payload.get("z").getAsDouble();
                    String dim = payload.has("dimension") && !payload.get("dimension").isJsonNull() ? payload.get("dimension").getAsString() : "minecraft:overworld";
                    long createdAt = payload.has("createdAt") && !payload.get("createdAt").isJsonNull() ? payload.get("createdAt").getAsLong() : System.currentTimeMillis();

                    mc.execute(() -> {
                        // Éviter les doublons
                        PokeventState.activeDeathDrops.removeIf(d1 -> d1.id.equalsIgnoreCase(dId));
                        PokeventState.activeDeathDrops.add(new PokeventState.DeathDrop(dId, victim, killer, dx, dy, dz, dim, createdAt));
                    });
                } catch (Exception e) {
                    VelneZaDiagnostics.error("[Pokevent-WS] Error handling POKEVENT_DEATH_DROP_CREATED: " + e.getMessage());
                }
            }
            case "POKEVENT_DEATH_DROP_CLAIMED" -> {
                try {
                    String dId = payload.get("id").getAsString();
                    // Removal is deferred to the client thread, like the add in the created event,
                    // so both run in the order they were received.
                    mc.execute(() -> PokeventState.activeDeathDrops.removeIf(d1 -> d1.id.equalsIgnoreCase(dId)));
                } catch (Exception e) {
                    VelneZaDiagnostics.error("[Pokevent-WS] Error handling POKEVENT_DEATH_DROP_CLAIMED: " + e.getMessage());
                }
            }
            case "POKEVENT_ANTI_CHEAT_ALERT" -> {
                // Only admins see anti-cheat alerts; the check happens before any field is read.
                if (!PokeventState.isAdmin) return;
                try {
                    String suspectPlayer = payload.has("player") ? payload.get("player").getAsString() : "Joueur";
                    String reason = payload.has("reason") ? payload.get("reason").getAsString() : "Comportement Suspect";
                    String detail = payload.has("detail") ? payload.get("detail").getAsString() : "";

                    mc.execute(() -> {
                        if (mc.field_1724 != null) {
                            class_5250 prefix = class_2561.method_43470("§c§l[ANTI-CHEAT] §7(" + reason + ") » ");
                            // Clicking the suspect's name runs "/pokevent tp-to-player" for that
                            // player. The detail text is appended after the name in grey.
                            class_5250 playerText = class_2561.method_43470("§e§l" + suspectPlayer)
                                .method_27694(style -> style.method_10958(new class_2558(class_2558.class_2559.field_11750, "/pokevent tp-to-player " + suspectPlayer))
                                    .method_10949(new class_2568(class_2568.class_5247.field_24342, class_2561.method_43470("§6Cliquez pour vous TP à §b" + suspectPlayer))));
                            prefix.method_10852(playerText).method_27693(" §7" + detail);
                            
                            mc.field_1724.method_7353(prefix, false);
                            mc.field_1724.method_5783(class_3417.field_14624.comp_349(), 1.0f, 0.5f);
                        }
                    });
                } catch (Exception e) {}
            }
            case "TRIGGER_BATTLE_ANIMATION" -> {
                if (payload.has("opponent")) {
                    String opponent = payload.get("opponent").getAsString();
                    // The current screen is passed to the new screen.
                    mc.execute(() -> mc.method_1507(new LeagueBattleStartScreen(opponent, mc.field_1755)));
                }
            }
            case "POKEVENT_ABILITY_BROADCAST" -> {
                if (payload.has("ability")) {
                    String ability = payload.get("ability").getAsString();
                    // "senderName" is preferred, then "casterName", then a generic label.
                    String senderName = payload.has("senderName") ? payload.get("senderName").getAsString() : 
                                        payload.has("casterName") ? payload.get("casterName").getAsString() : "Un joueur";
                    
                    if ("SLOW".equals(ability)) {
                        mc.execute(() -> {
                            if (!PokeventState.shouldShowGameMessages()) return;
                            // Two status effects are applied for 100 ticks each, with amplifiers 1
                            // and 0. At 20 ticks per second that is 5 seconds.
                            mc.field_1724.method_6092(new class_1293(class_1294.field_5909, 100, 1));
                            mc.field_1724.method_6092(new class_1293(class_1294.field_5919, 100, 0));
                            
                            boolean isEn = LanguageUtil.isEnglish();
                            mc.field_1724.method_7353(class_2561.method_43470(isEn 
                                ? "§c§l⚠ You were hit by " + senderName + "'s Shockwave!" 
                                : "§c§l⚠ Vous avez été touché par l'Onde de Choc de " + senderName + " !"), false);
                            mc.field_1724.method_5783(class_3417.field_14833, 1.0f, 0.8f);
                        });
                    } else if ("TP".equals(ability) || "SMOKE".equals(ability)) {
                        // Brume d'Éclipse pour les capacités TP et SMOKE
                        double tx = payload.has("x") ? payload.get("x").getAsDouble() : 0;
                        double ty = payload.has("y") ? payload.get("y").getAsDouble() : 64;
                        double tz = payload.has("z") ? payload.get("z").getAsDouble() : 0;
                        int duration = payload.has("duration") ? payload.get("duration").getAsInt() : 30;
                        
                        mc.execute(() -> {
                            // The expiry is an absolute time in milliseconds. Example: a duration
                            // of 30 ends the cloud 30,000 ms after it was received. The 1000L
                            // keeps the product in long arithmetic.
                            PokeventState.activeSmokeClouds.add(new PokeventState.ActiveSmokeCloud(tx, ty, tz, System.currentTimeMillis() + (duration * 1000L)));
                            
                            if (PokeventState.shouldShowGameMessages()) {
                                boolean isEn = LanguageUtil.isEnglish();
                                mc.field_1724.method_7353(class_2561.method_43470(isEn 
                                    ? "§8[§6Pokévent§8] §f" + senderName + " §7deployed an §dEclipse Mist §7!" 
                                    : "§8[§6Pokévent§8] §f" + senderName + " §7a déployé une §dBrume d'Éclipse §7!"), false);
                            }
                                
                            // Le lanceur lui-même reçoit un effet pendant 300 ticks
                            if (senderName != null && mc.field_1724 != null && senderName.equalsIgnoreCase(mc.field_1724.method_5477().getString())) {
                                mc.field_1724.method_6092(new class_1293(class_1294.field_5904, 300, 1));
                            }
                                
                            if (mc.field_1687 != null && PokeventState.shouldShowGameMessages()) {
                                // Son local de déploiement
                                double dist = mc.field_1724.method_19538().method_1022(new class_243(tx, ty, tz));
                                // Within 20 blocks of the cloud, a positional sound plays at the
                                // cloud. Farther away, a different sound plays at the player.
                                if (dist <= 20.0) {
                                    mc.field_1687.method_8486(tx, ty, tz, class_3417.field_15152.comp_349(), class_3419.field_15248, 1.0f, 1.0f, false);
                                } else {
                                    mc.field_1724.method_5783(class_3417.field_14934, 1.0f, 0.5f);
                                }
                            }
                        });
                    }
                }
            }
            case "POKEVENT_TELEPORT_WARN" -> {
                if (payload.has("senderName")) {
                    String senderName = payload.get("senderName").getAsString();
                    mc.execute(() -> {
                        if (!PokeventState.shouldShowGameMessages()) return;
                        boolean isEn = LanguageUtil.isEnglish();
                        mc.field_1724.method_7353(class_2561.method_43470(isEn 
                            ? "§c§l⚠ ALERT: §6" + senderName + " §c§lteleports to you in 5 seconds!" 
                            : "§c§l⚠ ALERTE : §6" + senderName + " §c§lse téléporte sur vous dans 5 secondes !"), false);
                        PokeventState.showCustomAnnouncement(isEn ? "§4§lATTENTION" : "§4§lATTENTION", isEn ? "§c" + senderName + " is coming for you!" : "§c" + senderName + " arrive sur vous !", 5000);
                        mc.field_1724.method_5783(class_3417.field_14792, 1.0f, 1.5f);
                        
                        // Enregistrer l'envoyeur dans PokeventState pour l'accept auto
                        PokeventState.pendingTpaSender = senderName;
                        // The sender and time are recorded so the delayed check below can tell
                        // whether the request is still pending.
                        PokeventState.pendingTpaTime = System.currentTimeMillis();
                        
                        // Auto-accept client : après 5.5s, on répond automatiquement par /tpaccept
                        CompletableFuture.delayedExecutor(5500, TimeUnit.MILLISECONDS, HttpExecutor.INSTANCE).execute(() -> {
                            if (mc.field_1724 != null && PokeventState.pendingTpaSender != null && System.currentTimeMillis() - PokeventState.pendingTpaTime < 10000) {
                                mc.execute(() -> {
                                    mc.field_1724.field_3944.method_45731("tpaccept");
                                    mc.field_1724.method_7353(class_2561.method_43470(isEn 
                                        ? "§a§l[Teleport] Hermes request auto-accepted!" 
                                        : "§a§l[Téléportation] Demande d'Hermès acceptée automatiquement !"), false);
                                });
                                // Cleared from the executor thread right after the accept is
                                // queued, so a second delayed check for the same warning finds
                                // nothing pending.
                                PokeventState.pendingTpaSender = null;
                            }
                        });
                    });
                }
            }
            case "POKEVENT_TELEPORT_EXECUTE" -> {
                if (payload.has("targetName")) {
                    String targetName = payload.get("targetName").getAsString();
                    mc.execute(() -> {
                        if (!PokeventState.shouldShowGameMessages()) return;
                        // Sends "tpa" followed by the target's name; the chat line and sound
                        // confirm it to the player.
                        mc.field_1724.field_3944.method_45731("tpa " + targetName);
                        boolean isEn = LanguageUtil.isEnglish();
                        mc.field_1724.method_7353(class_2561.method_43470(isEn 
                            ? "§a§l[Teleport] Hermes blessing active! /tpa request sent to §6" + targetName 
                            : "§a§l[Téléportation] Bénédiction d'Hermès activée ! Demande de /tpa envoyée à §6" + targetName), false);
                        mc.field_1724.method_5783(class_3417.field_14879, 1.0f, 1.0f);
                    });
                }
            }
            case "POKEVENT_TELEPORT_COORDS" -> {
                if (payload.has("x") && payload.has("y") && payload.has("z")) {
                    double tx = payload.get("x").getAsDouble();
                    double ty = payload.get("y").getAsDouble();
                    double tz = payload.get("z").getAsDouble();
                    mc.execute(() -> {
                        if (!PokeventState.shouldShowGameMessages()) return;
                        // Coordinates are printed with Java's double formatting. Example: 10
                        // arrives as 10.0 and the command reads "tp 10.0 64.0 -5.0".
                        mc.field_1724.field_3944.method_45731("tp " + tx + " " + ty + " " + tz);
                        boolean isEn = LanguageUtil.isEnglish();
                        mc.field_1724.method_7353(class_2561.method_43470(isEn 
                            ? "§a§l[Teleport] Admin teleport to: §6" + tx + ", " + ty + ", " + tz 
                            : "§a§l[Téléportation] Téléportation administrative vers : §6" + tx + ", " + ty + ", " + tz), false);
                        mc.field_1724.method_5783(class_3417.field_14879, 1.0f, 1.0f);
                    });
                }
            }
            // A full state snapshot applied field by field. gameState, safezone (centerX, centerZ,
            // radius), beingTracked and trackerCount are required. If one is missing or malformed,
            // an exception reaches the catch, and every assignment before it stays while
            // everything after it is skipped. Example: a payload without beingTracked still
            // updates gameState, the counts and the safezone, but not the target, the lists or the
            // quests.
            case "POKEVENT_GAME_STATE" -> {
                try {
                    PokeventState.gameState = payload.get("gameState").getAsString();
                    if (payload.has("isEventOpen")) {
                        PokeventState.isEventOpen = payload.get("isEventOpen").getAsBoolean();
                    } else if (payload.has("isOpen")) {
                        PokeventState.isEventOpen = payload.get("isOpen").getAsBoolean();
                    } else {
                        // Without an explicit flag, only STARTING and INGAME count as open.
                        PokeventState.isEventOpen = "STARTING".equalsIgnoreCase(PokeventState.gameState) || "INGAME".equalsIgnoreCase(PokeventState.gameState);
                    }
                    if (payload.has("gameStartTime")) {
                        long val = payload.get("gameStartTime").getAsLong();
                        // Same millisecond detection as CONFIG_UPDATE: more than ten digits means
                        // the value is divided by 1000.
                        if (val > 9999999999L) val /= 1000;
                        PokeventState.gameStartTime = val;
                    }
                    if (payload.has("aliveCount")) PokeventState.aliveCount = payload.get("aliveCount").getAsInt();
                    if (payload.has("deadCount")) PokeventState.deadCount = payload.get("deadCount").getAsInt();
                    if (payload.has("pvpActive")) PokeventState.pvpActive = payload.get("pvpActive").getAsBoolean();
                    if (payload.has("pvpStartTime")) {
                        long val = payload.get("pvpStartTime").getAsLong();
                        if (val > 9999999999L) val /= 1000;
                        PokeventState.pvpStartTime = val;
                    }
                    if (payload.has("pvpStartDelay")) PokeventState.pvpStartDelay = payload.get("pvpStartDelay").getAsInt();

                    JsonObject safezone = payload.get("safezone").getAsJsonObject();
                    PokeventState.safezoneCenterX = safezone.get("centerX").getAsDouble();
                    // centerY is optional; when absent the previous Y stays.
                    if (safezone.has("centerY")) {
                        PokeventState.safezoneCenterY = safezone.get("centerY").getAsDouble();
                    }
                    PokeventState.safezoneCenterZ = safezone.get("centerZ").getAsDouble();
                    PokeventState.safezoneRadius = safezone.get("radius").getAsDouble();
                    
                    PokeventState.beingTracked = payload.get("beingTracked").getAsBoolean();
                    PokeventState.trackerCount = payload.get("trackerCount").getAsInt();
                    
                    // A null or absent target clears only the name. targetX and targetZ keep their
                    // last values.
                    if (payload.has("trackedTarget") && !payload.get("trackedTarget").isJsonNull()) {
                        JsonObject target = payload.get("trackedTarget").getAsJsonObject();
                        PokeventState.targetName = target.get("username").getAsString();
                        PokeventState.targetX = target.get("x").getAsDouble();
                        PokeventState.targetZ = target.get("z").getAsDouble();
                    } else {
                        PokeventState.targetName = null;
                    }
                    
                    // Built in a temporary list and swapped in as a new CopyOnWriteArrayList, so a
                    // parse error part-way leaves the previous beacons in place. The POI,
                    // merchant, trial, vault, PC, card, reader, door and hotel lists below use the
                    // same build-then-swap pattern.
                    if (payload.has("beacons")) {
                        JsonArray beaconsArr = payload.get("beacons").getAsJsonArray();
                        List<PokeventState.BeaconData> list = new ArrayList<>();
                        for (int i = 0; i < beaconsArr.size(); i++) {
                            JsonObject b = beaconsArr.get(i).getAsJsonObject();
                            list.add(new PokeventState.BeaconData(
                                b.get("name").getAsString(),
                                b.get("x").getAsDouble(),
                                b.get("y").getAsDouble(),
                                b.get("z").getAsDouble(),
                                b.get("difficulty").getAsString(),
                                b.get("color").getAsString()
                            ));
                        }
                        PokeventState.beacons = new CopyOnWriteArrayList<>(list);
                    }
                    
                    if (payload.has("isAdmin")) {
                        PokeventState.isAdmin = payload.get("isAdmin").getAsBoolean();
                    }
                    if (payload.has("admins") && payload.get("admins").isJsonArray()) {
                        JsonArray adminsArr = payload.get("admins").getAsJsonArray();
                        // The admin list is cleared before parsing, so a failure part-way leaves
                        // only the entries read so far. Names are stored lower-cased and trimmed.
                        PokeventState.pokeventAdmins.clear();
                        for (int i = 0; i < adminsArr.size(); i++) {
                            PokeventState.pokeventAdmins.add(adminsArr.get(i).getAsString().toLowerCase().trim());
                        }
                    }
                    if (payload.has("balance")) {
                        PokeventState.balance = payload.get("balance").getAsInt();
                    }
                    if (payload.has("credits")) {
                        PokeventState.credits = payload.get("credits").getAsInt();
                    }
                    if (payload.has("kills")) {
                        PokeventState.kills = payload.get("kills").getAsInt();
                    }
                    
                    if (payload.has("activeQuestName")) {
                        // A null name clears the name, the position and the end time together. A
                        // non-null name requires activeQuestPos and activeQuestEndTime.
                        if (!payload.get("activeQuestName").isJsonNull()) {
                            PokeventState.activeQuestName = payload.get("activeQuestName").getAsString();
                            JsonObject qPos = payload.getAsJsonObject("activeQuestPos");
                            PokeventState.activeQuestPos = new class_2338(qPos.get("x").getAsInt(), qPos.get("y").getAsInt(), qPos.get("z").getAsInt());
                            PokeventState.activeQuestEndTime = payload.get("activeQuestEndTime").getAsLong();
                        } else {
                            PokeventState.activeQuestName = null;
                            PokeventState.activeQuestPos = null;
                            PokeventState.activeQuestEndTime = 0;
                        }
                    }

                    if (payload.has("hasAbilitySlow")) PokeventState.hasAbilitySlow = payload.get("hasAbilitySlow").getAsBoolean();
                    if (payload.has("hasAbilityVision")) PokeventState.hasAbilityVision = payload.get("hasAbilityVision").getAsBoolean();
                    if (payload.has("hasAbilityTp")) PokeventState.hasAbilityTp = payload.get("hasAbilityTp").getAsBoolean();
                    if (payload.has("hasMap")) PokeventState.hasMapUnlocked = payload.get("hasMap").getAsBoolean();
                    
                    if (payload.has("slowCooldown")) PokeventState.slowCooldown = payload.get("slowCooldown").getAsLong();
                    if (payload.has("visionCooldown")) PokeventState.visionCooldown = payload.get("visionCooldown").getAsLong();
                    if (payload.has("tpCooldown")) PokeventState.tpCooldown = payload.get("tpCooldown").getAsLong();
                    
                    if (payload.has("activeQuests") && payload.get("activeQuests").isJsonArray()) {
                        JsonArray questsArr = payload.getAsJsonArray("activeQuests");
                        List<PokeventState.ActiveQuest> quests = new ArrayList<>();
                        for (int i = 0; i < questsArr.size(); i++) {
                            JsonObject q = questsArr.get(i).getAsJsonObject();
                            // Each missing or null field takes a default. Example: the third entry
                            // without an id becomes "quest_2", with title "Quête", type "CUSTOM"
                            // and target 1.
                            PokeventState.ActiveQuest quest = new PokeventState.ActiveQuest(
                                    q.has("id") && !q.get("id").isJsonNull() ? q.get("id").getAsString() : "quest_" + i,
                                    q.has("title") && !q.get("title").isJsonNull() ? q.get("title").getAsString() : "Quête",
                                    q.has("description") && !q.get("description").isJsonNull() ? q.get("description").getAsString() : "",
                                    q.has("type") && !q.get("type").isJsonNull() ? q.get("type").getAsString() : "CUSTOM",
                                    q.has("target") && !q.get("target").isJsonNull() ? q.get("target").getAsInt() : 1,
                                    q.has("extra") && !q.get("extra").isJsonNull() ? q.get("extra").getAsString() : "",
                                    q.has("rewardDollars") && !q.get("rewardDollars").isJsonNull() ? q.get("rewardDollars").getAsInt() : 0,
                                    q.has("rewardCredits") && !q.get("rewardCredits").isJsonNull() ? q.get("rewardCredits").getAsInt() : 0
                            );
                            quest.progress = q.has("progress") && !q.get("progress").isJsonNull() ? q.get("progress").getAsInt() : 0;
                            quest.completed = q.has("completed") && !q.get("completed").isJsonNull() ? q.get("completed").getAsBoolean() : false;
                            
                            // Optional quest coordinates
                            if (q.has("x") && !q.get("x").isJsonNull()) quest.x = q.get("x").getAsDouble();
                            if (q.has("y") && !q.get("y").isJsonNull()) quest.y = q.get("y").getAsDouble();
                            if (q.has("z") && !q.get("z").isJsonNull()) quest.z = q.get("z").getAsDouble();
                            
                            quests.add(quest);
                        }
                        PokeventState.activeQuestsList = new CopyOnWriteArrayList<>(quests);

                        // Automatically follow the first event quest
                        for (PokeventState.ActiveQuest active : quests) {
                            if (active.id != null && (active.id.equalsIgnoreCase("event_poc") || active.id.equalsIgnoreCase("event_loot") ||
                                (active.type != null && active.type.toUpperCase().startsWith("EVENT_")))) {
                                if (PokeventState.followedQuestId == null || !PokeventState.followedQuestId.equalsIgnoreCase(active.id)) {
                                    PokeventState.followedQuestId = active.id;
                                    VelneZaDiagnostics.info("[Pokevent-Client] Auto-following event quest: " + active.id);
                                }
                                break;
                            }
                        }
                    }
                    
                    if (payload.has("completedQuestIds") && payload.get("completedQuestIds").isJsonArray()) {
                        JsonArray completedArr = payload.getAsJsonArray("completedQuestIds");
                        Set<String> completed = new HashSet<>();
                        for (int i = 0; i < completedArr.size(); i++) {
                            completed.add(completedArr.get(i).getAsString());
                        }
                        // Replaced with a new set each time, so ids missing from the snapshot are
                        // no longer completed.
                        PokeventState.completedQuestIds = completed;
                    }
                    
                    if (payload.has("circle_visibility")) {
                        // Read as a string and compared with "true" without case, so a JSON
                        // boolean true also counts.
                        PokeventState.circleVisibility = payload.get("circle_visibility").getAsString().equalsIgnoreCase("true");
                    }
                    
                    if (payload.has("pois")) {
                        JsonArray poisArr = payload.get("pois").getAsJsonArray();
                        List<PokeventState.PoiData> list = new ArrayList<>();
                        for (int i = 0; i < poisArr.size(); i++) {
                            JsonObject p = poisArr.get(i).getAsJsonObject();
                            // Only an is_zone value of exactly 1 marks a zone; an absent field
                            // counts as not a zone. The color defaults to "#00E5FF".
                            boolean isZone = p.has("is_zone") && p.get("is_zone").getAsInt() == 1;
                            list.add(new PokeventState.PoiData(
                                p.get("name").getAsString(),
                                p.get("x").getAsDouble(),
                                p.get("y").getAsDouble(),
                                p.get("z").getAsDouble(),
                                p.get("radius").getAsDouble(),
                                p.has("color") && !p.get("color").isJsonNull() ? p.get("color").getAsString() : "#00E5FF",
                                isZone
                            ));
                        }
                        PokeventState.pois = new CopyOnWriteArrayList<>(list);
                    }
                    
                    if (payload.has("spawnpoints")) {
                        JsonArray spawnsArr = payload.get("spawnpoints").getAsJsonArray();
                        List<class_2338> list = new ArrayList<>();
                        for (int i = 0; i < spawnsArr.size(); i++) {
                            JsonObject s = spawnsArr.get(i).getAsJsonObject();
                            list.add(new class_2338(
                                s.get("x").getAsInt(), 
                                s.get("y").isJsonNull() ? 64 : s.get("y").getAsInt(), 
                                s.get("z").getAsInt()
                            ));
                        }
                        PokeventState.randomSpawnpoints = new CopyOnWriteArrayList<>(list);
                    }
                    
                    if (payload.has("merchants")) {
                        JsonArray merchantsArr = payload.get("merchants").getAsJsonArray();
                        List<PokeventState.MerchantData> list = new ArrayList<>();
                        for (int i = 0; i < merchantsArr.size(); i++) {
                            JsonObject m = merchantsArr.get(i).getAsJsonObject();
                            PokeventState.MerchantData md = new PokeventState.MerchantData(
                                m.get("id").getAsString(),
                                m.get("name").getAsString(),
                                m.get("x").getAsDouble(),
                                m.get("y").getAsDouble(),
                                m.get("z").getAsDouble(),
                                m.has("skin_name") && !m.get("skin_name").isJsonNull() ? m.get("skin_name").getAsString() : "Steve",
                                m.has("interaction_type") && !m.get("interaction_type").isJsonNull() ? m.get("interaction_type").getAsString() : "shop",
                                m.has("interaction_target") && !m.get("interaction_target").isJsonNull() ? m.get("interaction_target").getAsString() : "shop_pokevent",
                                m.has("quest_rarity") && !m.get("quest_rarity").isJsonNull() ? m.get("quest_rarity").getAsString() : "Commun",
                                m.has("reward_dollars") && !m.get("reward_dollars").isJsonNull() ? m.get("reward_dollars").getAsInt() : 100,
                                m.has("reward_credits") && !m.get("reward_credits").isJsonNull() ? m.get("reward_credits").getAsInt() : 20,
                                m.has("dialogue_json") && !m.get("dialogue_json").isJsonNull() ? m.get("dialogue_json").getAsString() : null
                            );
                            // A merchant counts as active when is_active is absent, null or 1; any
                            // other number makes it inactive.
                            md.isActive = !m.has("is_active") || m.get("is_active").isJsonNull() || m.get("is_active").getAsInt() == 1;
                            list.add(md);
                        }
                        PokeventState.merchants = new CopyOnWriteArrayList<>(list);
                    }
                    
                    if (payload.has("trials")) {
                        JsonArray trialsArr = payload.get("trials").getAsJsonArray();
                        List<PokeventState.TrialData> list = new ArrayList<>();
                        for (int i = 0; i < trialsArr.size(); i++) {
                            JsonObject t = trialsArr.get(i).getAsJsonObject();
                            list.add(new PokeventState.TrialData(
                                t.get("id").getAsString(),
                                t.get("name").getAsString(),
                                t.get("x").getAsDouble(),
                                t.get("y").getAsDouble(),
                                t.get("z").getAsDouble(),
                                t.has("dimension") && !t.get("dimension").isJsonNull() ? t.get("dimension").getAsString() : "minecraft:overworld"
                            ));
                        }
                        PokeventState.trials = new CopyOnWriteArrayList<>(list);
                    }
                    
                    if (payload.has("vaults") && payload.get("vaults").isJsonArray()) {
                        JsonArray vaultsArr = payload.get("vaults").getAsJsonArray();
                        List<PokeventState.VaultData> list = new ArrayList<>();
                        for (int i = 0; i < vaultsArr.size(); i++) {
                            JsonObject v = vaultsArr.get(i).getAsJsonObject();
                            list.add(new PokeventState.VaultData(
                                v.get("poi_name").getAsString(),
                                v.get("x").getAsDouble(),
                                v.get("y").getAsDouble(),
                                v.get("z").getAsDouble(),
                                v.get("yaw").getAsFloat(),
                                v.get("rarity").getAsString(),
                                v.get("is_opened").getAsBoolean(),
                                v.has("code") && !v.get("code").isJsonNull() ? v.get("code").getAsString() : null
                            ));
                        }
                        PokeventState.activeVaults = new CopyOnWriteArrayList<>(list);
                    }
                    
                    if (payload.has("pcs") && payload.get("pcs").isJsonArray()) {
                        JsonArray pcsArr = payload.get("pcs").getAsJsonArray();
                        List<PokeventState.PcData> list = new ArrayList<>();
                        for (int i = 0; i < pcsArr.size(); i++) {
                            JsonObject p = pcsArr.get(i).getAsJsonObject();
                            list.add(new PokeventState.PcData(
                                p.get("poi_name").getAsString(),
                                p.get("x").getAsDouble(),
                                p.get("y").getAsDouble(),
                                p.get("z").getAsDouble(),
                                p.get("yaw").getAsFloat(),
                                p.get("game_type").getAsString(),
                                p.get("is_resolved").getAsBoolean(),
                                p.has("code") && !p.get("code").isJsonNull() ? p.get("code").getAsString() : null,
                                p.has("lockout_until") && !p.get("lockout_until").isJsonNull() ? p.get("lockout_until").getAsLong() : 0L
                            ));
                        }
                        PokeventState.activePcs = new CopyOnWriteArrayList<>(list);
                    }
                    
                    if (payload.has("cards") && payload.get("cards").isJsonArray()) {
                        JsonArray cardsArr = payload.getAsJsonArray("cards");
                        List<PokeventState.CardData> list = new ArrayList<>();
                        for (int i = 0; i < cardsArr.size(); i++) {
                            JsonObject c = cardsArr.get(i).getAsJsonObject();
                            list.add(new PokeventState.CardData(
                                c.get("id").getAsInt(),
                                c.get("access_id").getAsString(),
                                c.get("x").getAsDouble(),
                                c.get("y").getAsDouble(),
                                c.get("z").getAsDouble(),
                                c.get("is_collected").getAsBoolean()
                            ));
                        }
                        PokeventState.activeCards = new CopyOnWriteArrayList<>(list);
                    }
                    
                    if (payload.has("readers") && payload.get("readers").isJsonArray()) {
                        JsonArray readersArr = payload.getAsJsonArray("readers");
                        List<PokeventState.ReaderData> list = new ArrayList<>();
                        for (int i = 0; i < readersArr.size(); i++) {
                            JsonObject r = readersArr.get(i).getAsJsonObject();
                            list.add(new PokeventState.ReaderData(
                                r.get("poi_name").getAsString(),
                                r.get("access_id").getAsString(),
                                r.get("x").getAsDouble(),
                                r.get("y").getAsDouble(),
                                r.get("z").getAsDouble(),
                                r.get("yaw").getAsFloat()
                            ));
                        }
                        PokeventState.activeReaders = new CopyOnWriteArrayList<>(list);
                    }
                    
                    if (payload.has("door_pcs") && payload.get("door_pcs").isJsonArray()) {
                        JsonArray doorPcsArr = payload.getAsJsonArray("door_pcs");
                        List<PokeventState.DoorPcData> list = new ArrayList<>();
                        for (int i = 0; i < doorPcsArr.size(); i++) {
                            JsonObject p = doorPcsArr.get(i).getAsJsonObject();
                            list.add(new PokeventState.DoorPcData(
                                p.get("poi_name").getAsString(),
                                p.get("access_id").getAsString(),
                                p.get("x").getAsDouble(),
                                p.get("y").getAsDouble(),
                                p.get("z").getAsDouble(),
                                p.get("yaw").getAsFloat(),
                                p.get("game_type").getAsString(),
                                p.has("lockout_until") && !p.get("lockout_until").isJsonNull() ? p.get("lockout_until").getAsLong() : 0L
                            ));
                        }
                        PokeventState.activeDoorPcs = new CopyOnWriteArrayList<>(list);
                    }
                    
                    if (payload.has("doors") && payload.get("doors").isJsonArray()) {
                        JsonArray doorsArr = payload.getAsJsonArray("doors");
                        List<PokeventState.DoorData> list = new ArrayList<>();
                        for (int i = 0; i < doorsArr.size(); i++) {
                            JsonObject d = doorsArr.get(i).getAsJsonObject();
                            list.add(new PokeventState.DoorData(
                                d.get("id").getAsInt(),
                                d.get("poi_name").getAsString(),
                                d.get("access_id").getAsString(),
                                d.get("x").getAsDouble(),
                                d.get("y").getAsDouble(),
                                d.get("z").getAsDouble(),
                                d.get("yaw").getAsFloat(),
                                d.get("is_open").getAsBoolean()
                            ));
                        }
                        PokeventState.activeDoors = new CopyOnWriteArrayList<>(list);
                        // Called after the new door list is in place, so the index is marked stale
                        // only once the doors it depends on have changed.
                        VirtualDoorIndex.markDirty();
                    }
                    
                    if (payload.has("hotels") && payload.get("hotels").isJsonArray()) {
                        JsonArray hotelsArr = payload.getAsJsonArray("hotels");
                        List<PokeventState.HotelData> list = new ArrayList<>();
                        for (int i = 0; i < hotelsArr.size(); i++) {
                            JsonObject h = hotelsArr.get(i).getAsJsonObject();
                            list.add(new PokeventState.HotelData(
                                h.get("id").getAsString(),
                                h.get("x").getAsDouble(),
                                h.get("y").getAsDouble(),
                                h.get("z").getAsDouble(),
                                h.has("poi_name") && !h.get("poi_name").isJsonNull() ? h.get("poi_name").getAsString() : null
                            ));
                        }
                        PokeventState.activeHotels = new CopyOnWriteArrayList<>(list);
                    }

                    if (payload.has("deathDrops") && payload.get("deathDrops").isJsonArray()) {
                        JsonArray dropsArr = payload.getAsJsonArray("deathDrops");
                        List<PokeventState.DeathDrop> list = new ArrayList<>();
                        for (int i = 0; i < dropsArr.size(); i++) {
                            JsonObject d = dropsArr.get(i).getAsJsonObject();
                            // Every drop field is required except y, which may be null and then
                            // gives 64.0, and killer_username, which may be absent or null for an
                            // environment death. The list is built first, so a parse error leaves
                            // the existing drops untouched.
                            list.add(new PokeventState.DeathDrop(
                                d.get("id").getAsString(),
                                d.get("victim_username").getAsString(),
                                d.has("killer_username") && !d.get("killer_username").isJsonNull() ? d.get("killer_username").getAsString() : null,
                                d.get("x").getAsDouble(),
                                d.get("y").isJsonNull() ? 64.0 : d.get("y").getAsDouble(),
                                d.get("z").getAsDouble(),
                                d.get("dimension").getAsString(),
                                d.get("created_at").getAsLong()
                            ));
                        }
                        // The existing list object is emptied and refilled in place rather than
                        // replaced, unlike the other lists above.
                        PokeventState.activeDeathDrops.clear();
                        PokeventState.activeDeathDrops.addAll(list);
                    }

                } catch (Exception e) {
                    VelneZaDiagnostics.error("[Pokevent-WS] Error parsing game state: " + e.getMessage());
                }
            }
            // Parses POIs exactly as the full game state does and swaps them in the same way. A
            // malformed entry keeps the previous list.
            case "POIS_UPDATE" -> {
                try {
                    if (payload.has("pois")) {
                        JsonArray poisArr = payload.get("pois").getAsJsonArray();
                        List<PokeventState.PoiData> list = new ArrayList<>();
                        for (int i = 0; i < poisArr.size(); i++) {
                            JsonObject p = poisArr.get(i).getAsJsonObject();
                            boolean isZone = p.has("is_zone") && p.get("is_zone").getAsInt() == 1;
                            list.add(new PokeventState.PoiData(
                                p.get("name").getAsString(),
                                p.get("x").getAsDouble(),
                                p.get("y").getAsDouble(),
                                p.get("z").getAsDouble(),
                                p.get("radius").getAsDouble(),
                                p.has("color") && !p.get("color").isJsonNull() ? p.get("color").getAsString() : "#00E5FF",
                                isZone
                            ));
                        }
                        PokeventState.pois = new CopyOnWriteArrayList<>(list);
                    }
                } catch (Exception e) {
                    VelneZaDiagnostics.error("[Pokevent-WS] Error parsing POIS_UPDATE: " + e.getMessage());
                }
            }
            // Same trial parsing as the full game state, including the overworld default for the
            // dimension.
            case "TRIALS_UPDATE" -> {
                try {
                    if (payload.has("trials")) {
                        JsonArray trialsArr = payload.get("trials").getAsJsonArray();
                        List<PokeventState.TrialData> list = new ArrayList<>();
                        for (int i = 0; i < trialsArr.size(); i++) {
                            JsonObject t = trialsArr.get(i).getAsJsonObject();
                            list.add(new PokeventState.TrialData(
                                t.get("id").getAsString(),
                                t.get("name").getAsString(),
                                t.get("x").getAsDouble(),
                                t.get("y").getAsDouble(),
                                t.get("z").getAsDouble(),
                                t.has("dimension") && !t.get("dimension").isJsonNull() ? t.get("dimension").getAsString() : "minecraft:overworld"
                            ));
                        }
                        PokeventState.trials = new CopyOnWriteArrayList<>(list);
                    }
                } catch (Exception e) {
                    VelneZaDiagnostics.error("[Pokevent-WS] Error parsing TRIALS_UPDATE: " + e.getMessage());
                }
            }
            case "POKEVENT_CLAIM_ALERT" -> {
                try {
                    // Admins only. The item id defaults to -1 and is shown as is, next to the item
                    // name.
                    if (PokeventState.isAdmin) {
                        class_310 clientInstance = class_310.method_1551();
                        if (clientInstance.field_1724 == null) return;
                        String username = payload.has("username") ? payload.get("username").getAsString() : "Inconnu";
                        String itemName = payload.has("itemName") ? payload.get("itemName").getAsString() : "un objet";
                        int itemId = payload.has("itemId") ? payload.get("itemId").getAsInt() : -1;
                        
                        clientInstance.execute(() -> {
                            boolean isEn = LanguageUtil.isEnglish();
                            clientInstance.field_1724.method_7353(class_2561.method_43470(isEn 
                                ? "§d[Pokévent Crate] §a" + username + " §fclaimed their reward: §e" + PokeventTranslation.translateServerString(itemName) + " §7(ID: " + itemId + "). Give it to them in game!" 
                                : "§d[Pokévent Caisse] §a" + username + " §fa réclamé son lot: §e" + itemName + " §7(ID: " + itemId + "). Remettez-lui en jeu !"), false);
                            clientInstance.field_1724.method_5783(class_3417.field_14622.comp_349(), 1.0f, 1.0f);
                        });
                    }
                } catch (Exception e) {
                    VelneZaDiagnostics.error("[Pokevent-WS] Error handling POKEVENT_CLAIM_ALERT: " + e.getMessage());
                }
            }
            case "POKEVENT_CHESTS_SYNC" -> {
                try {
                    if (payload.has("chests")) {
                        JsonArray chestsArr = payload.get("chests").getAsJsonArray();
                        List<PokeventState.ChestData> list = new ArrayList<>();
                        for (int i = 0; i < chestsArr.size(); i++) {
                            JsonObject c = chestsArr.get(i).getAsJsonObject();
                            String chestId = c.get("id").getAsString();
                            double x = c.get("x").getAsDouble();
                            double y = c.get("y").getAsDouble();
                            double z = c.get("z").getAsDouble();
                            String rarity = c.get("rarity").getAsString();
                            String lootName = "";
                            // The loot name is taken from the nested "loot" object when present
                            // and non-null; otherwise it stays empty.
                            if (c.has("loot") && !c.get("loot").isJsonNull()) {
                                JsonObject lootObj = c.getAsJsonObject("loot");
                                lootName = lootObj.has("name") ? lootObj.get("name").getAsString() : "";
                            }
                            list.add(new PokeventState.ChestData(chestId, x, y, z, rarity, lootName));
                        }
                        // The whole chest list is replaced; chests absent from the sync disappear.
                        PokeventState.activeChests = new CopyOnWriteArrayList<>(list);
                    }
                } catch (Exception e) {
                    VelneZaDiagnostics.error("[Pokevent-WS] Error parsing POKEVENT_CHESTS_SYNC: " + e.getMessage());
                }
            }
            case "POKEVENT_CHEST_REMOVED" -> {
                try {
                    if (payload.has("chestId")) {
                        String chestId = payload.get("chestId").getAsString();
                        // The id is matched exactly, with case, unlike death drops, which ignore
                        // case.
                        PokeventState.activeChests.removeIf(c -> c.id.equals(chestId));
                    }
                } catch (Exception e) {
                    VelneZaDiagnostics.error("[Pokevent-WS] Error parsing POKEVENT_CHEST_REMOVED: " + e.getMessage());
                }
            }
            case "MAP_UNLOCKED" -> {
                try {
                    if (payload.has("unlocked")) {
                        boolean unlocked = payload.get("unlocked").getAsBoolean();
                        // The flag is stored for both true and false; only true also shows the
                        // notice.
                        PokeventState.hasMapUnlocked = unlocked;
                        if (unlocked) {
                            class_310.method_1551().execute(() -> {
                                if (!PokeventState.shouldShowGameMessages()) return;
                                if (mc.field_1724 != null) {
                                    boolean isEn = LanguageUtil.isEnglish();
                                    String keyName = "V";
                                    try {
                                        // The bound key's name is used in the message. If the
                                        // lookup throws, "V" is shown instead.
                                        keyName = KeyBindings.OPEN_POKEVENT_ABILITIES.method_16007().getString();
                                    } catch (Throwable ignored) {}
                                    String chatMsg = isEn 
                                        ? "§6§l[Pokévent] §aYou have unlocked the Arena Map! Press \"§b" + keyName + "§a\" (to open the Pokévent/ability menu) to open the map."
                                        : "§6§l[Pokévent] §aVous avez débloqué le plan de la map ! Appuyez sur \"§b" + keyName + "§a\" (pour ouvrir le menu Pokévent/Capacité) pour ouvrir la carte.";
                                    mc.field_1724.method_7353(class_2561.method_43470(chatMsg), false);
                                    mc.field_1724.method_5783(class_3417.field_14622.comp_349(), 1.0f, 1.0f);
                                }
                            });
                        }
                    }
                } catch (Exception e) {
                    VelneZaDiagnostics.error("[Pokevent-WS] Error parsing MAP_UNLOCKED: " + e.getMessage());
                }
            }
            case "POKEVENT_PC_RESOLVED" -> {
                try {
                    String code = payload.get("code").getAsString();
                    String poiName = payload.get("poi_name").getAsString();
                    class_310.method_1551().execute(() -> {
                        // The chat message respects the game-message filter, but the open terminal
                        // screen is updated either way.
                        if (class_310.method_1551().field_1724 != null && PokeventState.shouldShowGameMessages()) {
                            boolean isEn = LanguageUtil.isEnglish();
                            class_310.method_1551().field_1724.method_7353(class_2561.method_43470(isEn 
                                ? "§8[§6Terminal§8] §aTerminal hacked successfully! The Vault code for §e" + PokeventTranslation.translateServerString(poiName) + "§a is: §6§l" + code
                                : "§8[§6Terminal§8] §aTerminal piraté avec succès ! Le code du Coffre-Fort de §e" + poiName + "§a est : §6§l" + code), false);
                        }
                        class_437 current = class_310.method_1551().field_1755;
                        // Only a terminal screen for the same POI, compared without case, receives
                        // the code and is marked solved.
                        if (current instanceof PokeventTerminalScreen screen
                                && screen.getPoiName().equalsIgnoreCase(poiName)) {
                            screen.setSecretCode(code);
                            screen.setSolved(true);
                        }
                    });
                } catch (Exception e) {
                    VelneZaDiagnostics.error("[Pokevent-WS] Error parsing POKEVENT_PC_RESOLVED: " + e.getMessage());
                }
            }
            case "POKEVENT_CHEST_TRACKER_SELECT" -> {
                try {
                    if (payload.has("opponents")) {
                        JsonArray arr = payload.getAsJsonArray("opponents");
                        List<PokeventTrackerTargetSelectScreen.Opponent> ops = new ArrayList<>();
                        for (int i = 0; i < arr.size(); i++) {
                            JsonObject o = arr.get(i).getAsJsonObject();
                            // Every opponent needs both player_uuid and username; one missing
                            // field aborts the whole event.
                            ops.add(new PokeventTrackerTargetSelectScreen.Opponent(
                                o.get("player_uuid").getAsString(),
                                o.get("username").getAsString()
                            ));
                        }
                        mc.execute(() -> {
                            mc.method_1507(new PokeventTrackerTargetSelectScreen(ops));
                        });
                    }
                } catch (Exception e) {
                    VelneZaDiagnostics.error("[Pokevent-WS] Error parsing POKEVENT_CHEST_TRACKER_SELECT: " + e.getMessage());
                }
            }
            case "TRACKER_ACTIVATED" -> {
                try {
                    if (payload.has("targetUuid")) {
                        // Once targetUuid is present, targetName and endTime are required too. A
                        // missing one throws after the uuid has already been stored.
                        PokeventState.trackerTargetUuid = payload.get("targetUuid").getAsString();
                        PokeventState.trackerTargetName = payload.get("targetName").getAsString();
                        PokeventState.trackerEndTime = payload.get("endTime").getAsLong();
                    }
                } catch (Exception e) {
                    VelneZaDiagnostics.error("[Pokevent-WS] Error parsing TRACKER_ACTIVATED: " + e.getMessage());
                }
            }
            case "POKEVENT_BALANCE_UPDATE" -> {
                try {
                    if (payload.has("balance")) {
                        PokeventState.balance = payload.get("balance").getAsInt();
                    }
                } catch (Exception e) {
                    VelneZaDiagnostics.error("[Pokevent-WS] Error parsing POKEVENT_BALANCE_UPDATE: " + e.getMessage());
                }
            }
            case "POKEVENT_CREDITS_UPDATE" -> {
                try {
                    if (payload.has("credits")) {
                        PokeventState.credits = payload.get("credits").getAsInt();
                    }
                } catch (Exception e) {
                    VelneZaDiagnostics.error("[Pokevent-WS] Error parsing POKEVENT_CREDITS_UPDATE: " + e.getMessage());
                }
            }
            case "POKEVENT_KILLS_UPDATE" -> {
                try {
                    if (payload.has("kills")) {
                        PokeventState.kills = payload.get("kills").getAsInt();
                    }
                } catch (Exception e) {
                    VelneZaDiagnostics.error("[Pokevent-WS] Error parsing POKEVENT_KILLS_UPDATE: " + e.getMessage());
                }
            }
            case "POKEVENT_ZONE_CAPTURE_EVENT" -> {
                try {
                    // Missing fields default to "Zone", "Commun", position 0, 64, 0, and radius
                    // 20. The capture timer and flag are reset, so a new event starts from zero.
                    String poiName = payload.has("poiName") ? payload.get("poiName").getAsString() : "Zone";
                    String rarity  = payload.has("rarity")  ? payload.get("rarity").getAsString()  : "Commun";
                    double evtX    = payload.has("x")       ? payload.get("x").getAsDouble()       : 0;
                    double evtY    = payload.has("y")       ? payload.get("y").getAsDouble()       : 64;
                    double evtZ    = payload.has("z")       ? payload.get("z").getAsDouble()       : 0;
                    double evtR    = payload.has("radius")  ? payload.get("radius").getAsDouble()  : 20;
                    PokeventState.activeZoneCaptureEvent = new PokeventState.ZoneCaptureEvent(poiName, rarity, evtX, evtY, evtZ, evtR);
                    PokeventState.zoneCaptureStartTime = 0L;
                    PokeventState.zoneCaptured = false;
                    // Couleur selon la rareté
                    String rc = switch (rarity.toLowerCase()) {
                        case "legendaire" -> "§6"; case "epique" -> "§d"; case "rare" -> "§a"; default -> "§f";
                    };
                    // The int casts truncate toward zero. Example: x = -12.7 is shown as -12.
                    String coordStr = "§8(§7" + (int)evtX + ", " + (int)evtZ + "§8)";
                    mc.execute(() -> {
                        if (mc.field_1724 == null) return;
                        if (!PokeventState.shouldShowGameMessages()) return;
                        boolean isEn = LanguageUtil.isEnglish();
                        mc.field_1724.method_7353(class_2561.method_43470(isEn 
                            ? "§8[§6Pokévent§8] " + rc + "§l⚑ EVENT: Capture Zone §8— §f" + PokeventTranslation.translateServerString(poiName) + " " + coordStr 
                            : "§8[§6Pokévent§8] " + rc + "§l⚑ ÉVÉNEMENT : Zone de Capture §8— §f" + poiName + " " + coordStr), false);
                        mc.field_1724.method_7353(class_2561.method_43470(isEn 
                            ? "§7Stay §e25 seconds §7in the zone to capture the DropPoints " + rc + "(" + PokeventTranslation.translateServerString(rarity) + ")§7!" 
                            : "§7Restez §e25 secondes §7dans la zone pour capturer les DropPoints " + rc + "(" + rarity + ")§7 !"), false);
                        PokeventState.showCustomAnnouncement(
                            isEn ? rc + "§l⚑ Capture Zone Activated" : rc + "§l⚑ Zone de Capture Activée",
                            isEn ? "§f" + PokeventTranslation.translateServerString(poiName) + " " + coordStr + " §8— §e25s to capture" : "§f" + poiName + " " + coordStr + " §8— §e25s pour capturer",
                            5000);
                        mc.field_1724.method_5783(class_3417.field_14671, 1f, 1f);
                    });
                } catch (Exception e) { VelneZaDiagnostics.error("[Pokevent-WS] Error parsing POKEVENT_ZONE_CAPTURE_EVENT: " + e.getMessage()); }
            }

            case "POKEVENT_DISCOVER_CONFIRM" -> {
                try {
                    // The defaults are 50 dollars and 10 credits when the fields are absent.
                    int dollars = payload.has("dollars") ? payload.get("dollars").getAsInt() : 50;
                    int credits = payload.has("credits") ? payload.get("credits").getAsInt() : 10;
                    PokeventTicker.lastDiscoverDollars = dollars;
                    PokeventTicker.lastDiscoverCredits = credits;
                } catch (Exception e) { VelneZaDiagnostics.error("[Pokevent-WS] Error parsing POKEVENT_DISCOVER_CONFIRM: " + e.getMessage()); }
            }

            case "POKEVENT_ZONE_CAPTURED" -> {
                try {
                    String capturer = payload.has("player")   ? payload.get("player").getAsString()   : "Un joueur";
                    String captRarity = payload.has("rarity") ? payload.get("rarity").getAsString()   : "Commun";
                    String captPoi    = payload.has("poiName") ? payload.get("poiName").getAsString() : "Zone";
                    double captX      = payload.has("x") ? payload.get("x").getAsDouble() : 0;
                    double captZ      = payload.has("z") ? payload.get("z").getAsDouble() : 0;
                    // Clear the capture event
                    PokeventState.activeZoneCaptureEvent = null;
                    PokeventState.zoneCaptureStartTime = 0L;
                    PokeventState.zoneCaptured = false;
                    String rc2 = switch (captRarity.toLowerCase()) {
                        case "legendaire" -> "§6"; case "epique" -> "§d"; case "rare" -> "§a"; default -> "§f";
                    };
                    final String rcFinal = rc2;
                    mc.execute(() -> {
                        if (mc.field_1724 == null) return;
                        if (!PokeventState.shouldShowGameMessages()) return;
                        boolean isEn = LanguageUtil.isEnglish();
                        mc.field_1724.method_7353(class_2561.method_43470(isEn 
                            ? "§8[§6Pokévent§8] " + rcFinal + "§l⚑ " + capturer + " §fcaptured the zone §e" + PokeventTranslation.translateServerString(captPoi) + " §8(§7" + (int)captX + ", " + (int)captZ + "§8)§f! §e5 DropPoints have been generated!" 
                            : "§8[§6Pokévent§8] " + rcFinal + "§l⚑ " + capturer + " §fa capturé la zone §e" + captPoi + " §8(§7" + (int)captX + ", " + (int)captZ + "§8)§f ! §e5 DropPoints ont été générés !"), false);
                        PokeventState.showCustomAnnouncement(
                            isEn ? rcFinal + "§l⚑ ZONE CAPTURED!" : rcFinal + "§l⚑ ZONE CAPTURÉE !",
                            isEn ? "§f" + capturer + " §fcaptured §e" + PokeventTranslation.translateServerString(captPoi) : "§f" + capturer + " §aa capturé §e" + captPoi,
                            5000);
                        mc.field_1724.method_5783(class_3417.field_15195, 1f, 1f);
                        // Fireworks are spawned at the zone's x and z with y fixed at 64, coloured
                        // by the captured rarity.
                        PokeventTicker.spawnFireworkParticles(mc, captX, 64.0, captZ, captRarity);
                    });
                } catch (Exception e) { VelneZaDiagnostics.error("[Pokevent-WS] Error parsing POKEVENT_ZONE_CAPTURED: " + e.getMessage()); }
            }

            case "POKEVENT_SHOP_PURCHASE_ALERT" -> {
                // Admins only; the check happens before any field is read.
                if (!PokeventState.isAdmin) return;
                try {
                    String buyer    = payload.has("buyer")    ? payload.get("buyer").getAsString()    : "?";
                    String itemName = payload.has("itemName") ? payload.get("itemName").getAsString() : "?";
                    String mcItemId = payload.has("mcItemId") ? payload.get("mcItemId").getAsString() : "";
                    int qty         = payload.has("quantity") ? payload.get("quantity").getAsInt()    : 1;
                    mc.execute(() -> {
                        if (mc.field_1724 == null) return;
                        boolean isEn = LanguageUtil.isEnglish();
                        class_5250 alert = class_2561.method_43470((isEn ? "§8[§6Shop§8] §e" + buyer + " §fbought §b" + itemName : "§8[§6Boutique§8] §e" + buyer + " §fa acheté §b" + itemName)
                            + (qty > 0 ? " §7x" + qty : "")
                            + "   ");
                        // The [Give] button exists only when an item id was sent. Its command
                        // always includes the quantity, even though the label hides quantities of
                        // zero or less.
                        if (!mcItemId.isEmpty()) {
                            String giveCmd = "/give " + buyer + " " + mcItemId + " " + qty;
                            class_5250 giveBtn = class_2561.method_43470(isEn ? "§a[Give]" : "§a[Donner]")
                                .method_27694(s1 -> s1.method_10958(new class_2558(class_2558.class_2559.field_11750, giveCmd))
                                    .method_10949(new class_2568(class_2568.class_5247.field_24342, class_2561.method_43470(isEn ? "§eClick to execute: §f" + giveCmd : "§eCliquez pour exécuter : §f" + giveCmd))));
                            alert.method_10852(giveBtn);
                        }
                        mc.field_1724.method_7353(alert, false);
                        mc.field_1724.method_5783(class_3417.field_14622.comp_349(), 1f, 1.5f);
                    });
                } catch (Exception e) { VelneZaDiagnostics.error("[Pokevent-WS] Error parsing POKEVENT_SHOP_PURCHASE_ALERT: " + e.getMessage()); }
            }
            case "POKEVENT_TRACKER_UPDATE" -> {
                try {
                    // trackers = liste des joueurs qui traquent LE JOUEUR LOCAL
                    if (payload.has("trackers") && payload.get("trackers").isJsonArray()) {
                        JsonArray trackersArr = payload.get("trackers").getAsJsonArray();
                        List<PokeventState.TrackerEntry> entries = new ArrayList<>();
                        for (int i = 0; i < trackersArr.size(); i++) {
                            JsonObject t = trackersArr.get(i).getAsJsonObject();
                            String tName  = t.has("name")    ? t.get("name").getAsString()    : "?";
                            long   tEnd   = t.has("endTime") ? t.get("endTime").getAsLong()   : 0L;
                            entries.add(new PokeventState.TrackerEntry(tName, tEnd));
                        }
                        PokeventState.trackerEntries = entries;
                        PokeventState.beingTracked   = !entries.isEmpty();
                        PokeventState.trackerCount   = entries.size();
                    }
                    // targets = liste des joueurs suivis
                    if (payload.has("targets") && payload.get("targets").isJsonArray()) {
                        JsonArray targetsArr = payload.get("targets").getAsJsonArray();
                        List<PokeventState.TrackTargetEntry> targets = new ArrayList<>();
                        for (int i = 0; i < targetsArr.size(); i++) {
                            JsonObject t = targetsArr.get(i).getAsJsonObject();
                            String tName  = t.has("name")    ? t.get("name").getAsString()    : "?";
                            double tX     = t.has("x")       ? t.get("x").getAsDouble()       : 0;
                            double tZ     = t.has("z")       ? t.get("z").getAsDouble()       : 0;
                            long   tEnd   = t.has("endTime") ? t.get("endTime").getAsLong()   : 0L;
                            targets.add(new PokeventState.TrackTargetEntry(tName, tX, tZ, tEnd));

                        }
                        PokeventState.trackTargets = targets;
                        
                        // The first target also fills the single-target fields. An empty array
                        // leaves those fields as they were.
                        if (!targets.isEmpty()) {
                            PokeventState.TrackTargetEntry first = targets.get(0);
                            PokeventState.targetName   = first.name;
                            PokeventState.targetX      = first.x;
                            PokeventState.targetZ      = first.z;
                            PokeventState.trackerEndTime = first.endTime;
                        }
                    }
                } catch (Exception e) { VelneZaDiagnostics.error("[Pokevent-WS] Error parsing POKEVENT_TRACKER_UPDATE: " + e.getMessage()); }
            }

            case "POKEVENT_QUEST_ASSIGNED" -> {
                try {
                    // The id defaults to "event_unknown", the title to "Quête", and the type to
                    // "CUSTOM"; a missing position becomes 0, 64, 0.
                    String qId = payload.has("id") ? payload.get("id").getAsString() : "event_unknown";
                    String qTitle = payload.has("title") ? payload.get("title").getAsString() : "Quête";
                    String qDesc = payload.has("description") ? payload.get("description").getAsString() : "";
                    String qType = payload.has("type") ? payload.get("type").getAsString() : "CUSTOM";
                    int qTgt = payload.has("target") ? payload.get("target").getAsInt() : 1;
                    String qExtra = payload.has("extra") ? payload.get("extra").getAsString() : "";
                    int qRwd = payload.has("rewardDollars") ? payload.get("rewardDollars").getAsInt() : 0;
                    int qRwdC = payload.has("rewardCredits") ? payload.get("rewardCredits").getAsInt() : 0;
                    double qX = payload.has("x") ? payload.get("x").getAsDouble() : 0.0;
                    double qY = payload.has("y") ? payload.get("y").getAsDouble() : 64.0;
                    double qZ = payload.has("z") ? payload.get("z").getAsDouble() : 0.0;
                    
                    PokeventState.ActiveQuest newQuest = new PokeventState.ActiveQuest(qId, qTitle, qDesc, qType, qTgt, qExtra, qRwd, qRwdC);
                    newQuest.progress = 0;
                    newQuest.completed = false;
                    newQuest.x = qX;
                    newQuest.y = qY;
                    newQuest.z = qZ;
                    
                    // Works on a copy: any quest with the same id (ignoring case) is removed, the
                    // new one is appended, and a new list is swapped in. Readers never see a
                    // half-updated list.
                    List<PokeventState.ActiveQuest> updatedQuestList = new ArrayList<>(PokeventState.activeQuestsList);
                    updatedQuestList.removeIf(q1 -> qId.equalsIgnoreCase(q1.id));
                    updatedQuestList.add(newQuest);
                    PokeventState.activeQuestsList = new CopyOnWriteArrayList<>(updatedQuestList);
                    
                    // Automatically follow newly assigned event quests
                    String qTypeFinal = qType;
                    // An event quest always becomes the followed quest here, even when another one
                    // was followed before.
                    if (qId.equalsIgnoreCase("event_poc") || qId.equalsIgnoreCase("event_loot") ||
                        (qTypeFinal != null && qTypeFinal.toUpperCase().startsWith("EVENT_"))) {
                        // Always overwrite followed quest for event quests
                        PokeventState.followedQuestId = qId;
                        VelneZaDiagnostics.info("[Pokevent-Client] Auto-following newly assigned event quest: " + qId);
                    }
                    
                    String qTitleFinal = qTitle;
                    mc.execute(() -> {
                        if (!PokeventState.shouldShowGameMessages()) return;
                        if (mc.field_1724 != null) {
                            boolean isEn = LanguageUtil.isEnglish();
                            mc.field_1724.method_7353(class_2561.method_43470(isEn 
                                    ? "§8[§6Pokévent§8] §e§l📋 NEW QUEST: §f" + PokeventTranslation.translateServerString(qTitleFinal) 
                                    : "§8[§6Pokévent§8] §e§l📋 NOUVELLE QUÊTE : §f" + qTitleFinal), false);
                            mc.field_1724.method_5783(class_3417.field_15195, 0.5f, 1.2f);
                        }
                    });
                } catch (Exception e) {
                    VelneZaDiagnostics.error("[Pokevent-WS] Error parsing POKEVENT_QUEST_ASSIGNED: " + e.getMessage());
                }
            }
            case "POKEVENT_QUEST_FAILED" -> {
                try {
                    String qId = payload.has("id") ? payload.get("id").getAsString() : "";
                    if (!qId.isEmpty()) {
                        // The default title is used only when no active quest has the id. The
                        // lookup runs before the removal below so the real title can still be
                        // found.
                        String qTitle = "Quête Événementielle";
                        for (PokeventState.ActiveQuest q : PokeventState.activeQuestsList) {
                            if (qId.equalsIgnoreCase(q.id)) {
                                qTitle = q.title;
                                break;
                            }
                        }
                        
                        List<PokeventState.ActiveQuest> updatedQuestList = new ArrayList<>(PokeventState.activeQuestsList);
                        updatedQuestList.removeIf(q1 -> qId.equalsIgnoreCase(q1.id));
                        PokeventState.activeQuestsList = new CopyOnWriteArrayList<>(updatedQuestList);
                        
                        // The followed id is cleared only when it is the failed quest, compared
                        // without case.
                        if (qId.equalsIgnoreCase(PokeventState.followedQuestId)) {
                            PokeventState.followedQuestId = null;
                        }
                        
                        String finalTitle = qTitle;
                        mc.execute(() -> {
                            if (!PokeventState.shouldShowGameMessages()) return;
                            if (mc.field_1724 != null) {
                                boolean isEn = LanguageUtil.isEnglish();
                                String translatedTitle = isEn ? PokeventTranslation.translateServerString(finalTitle) : finalTitle;
                                mc.field_1724.method_7353(class_2561.method_43470(isEn 
                                        ? "§8[§6Pokévent§8] §c☠ QUEST FAILED: §f" + translatedTitle 
                                        : "§8[§6Pokévent§8] §c☠ ÉCHEC DE LA QUÊTE : §f" + finalTitle), false);
                                mc.field_1724.method_5783(class_3417.field_15008, 1.0f, 1.0f);
                            }
                        });
                    }
                } catch (Exception e) {
                    VelneZaDiagnostics.error("[Pokevent-WS] Error parsing POKEVENT_QUEST_FAILED: " + e.getMessage());
                }
            }
            case "POKEVENT_LOG_PUSH" -> {
                // Refresh the admin menu's log view if it is open
                mc.execute(() -> {
                    // Only an open admin menu is refreshed; otherwise the push is ignored.
                    if (mc.field_1755 instanceof PokeventAdminMenuScreen s) {
                        s.onLogPushed();
                    }
                });
            }
            default -> {
            }
        }
    }

    /**
     * Sends the join request with a signature over uuid and username. It adds an item flag from
     * hasItemsOrPokemonOrBackpack and the current party's species and levels. It does nothing
     * without a live connection or without field_1724.
     */
    public static void sendJoinEvent(String username) {
        if (activeWebSocket == null || !isInitialized) return;
        class_310 mc = class_310.method_1551();
        if (mc.field_1724 == null) return;
        String uuid = mc.field_1724.method_5845().replace("-", "").toLowerCase();
        
        JsonObject checkData = new JsonObject();
        checkData.addProperty("uuid", uuid);
        checkData.addProperty("username", username);
        
        String secret = PhoneDataManager.getState().securitySecret;
        if (secret == null || secret.isEmpty() || "security-secret".equals(secret)) secret = "POKEVENT_SECRET_PLACEHOLDER";
        String signature = PokeventCrypto.calculateHMAC(checkData, secret);

        JsonObject packet = new JsonObject();
        packet.addProperty("type", "POKEVENT_JOIN");
        packet.addProperty("username", username);
        packet.addProperty("signature", signature);
        boolean hasIllegal = PokeventTranslation.hasItemsOrPokemonOrBackpack(mc.field_1724);
        packet.addProperty("has_illegal_items", hasIllegal ? 1 : 0);
        
        // Fetch active Pokémon party through the Cobblemon bridge
        List<PokeventCobblemonBridge.PartyPokemon> party = PokeventCobblemonBridge.getParty(mc.field_1724);
        JsonArray partyArray = new JsonArray();
        for (PokeventCobblemonBridge.PartyPokemon p : party) {
            JsonObject pokeObj = new JsonObject();
            pokeObj.addProperty("species", p.species);
            pokeObj.addProperty("level", p.level);
            partyArray.add(pokeObj);
        }
        packet.add("equipped_party_json", partyArray);
        
        sendText(gson.toJson(packet));
        VelneZaDiagnostics.info("[Pokevent-WS] Sent Join event request for: " + username);
    }

    /**
     * Sends the chosen starter with a signature over uuid and starter_id.
     */
    public static void sendSelectStarter(String starterId) {
        if (activeWebSocket == null || !isInitialized) return;
        class_310 mc = class_310.method_1551();
        if (mc.field_1724 == null) return;
        String uuid = mc.field_1724.method_5845().replace("-", "").toLowerCase();
        
        JsonObject checkData = new JsonObject();
        checkData.addProperty("uuid", uuid);
        checkData.addProperty("starter_id", starterId);
        
        String secret = PhoneDataManager.getState().securitySecret;
        if (secret == null || secret.isEmpty() || "security-secret".equals(secret)) secret = "POKEVENT_SECRET_PLACEHOLDER";
        String signature = PokeventCrypto.calculateHMAC(checkData, secret);

        JsonObject packet = new JsonObject();
        packet.addProperty("type", "POKEVENT_SELECT_STARTER");
        packet.addProperty("starter_id", starterId);
        packet.addProperty("signature", signature);
        sendText(gson.toJson(packet));
        VelneZaDiagnostics.info("[Pokevent-WS] Sent Select Starter request: " + starterId);
    }

    /**
     * Sends an ability use with a signature over uuid and ability name. The unrounded player
     * coordinates are added to the packet beside the signature.
     */
    public static void sendUseAbility(String ability) {
        if (activeWebSocket == null || !isInitialized) return;
        class_310 mc = class_310.method_1551();
        if (mc.field_1724 == null) return;
        String uuid = mc.field_1724.method_5845().replace("-", "").toLowerCase();
        
        JsonObject checkData = new JsonObject();
        checkData.addProperty("uuid", uuid);
        checkData.addProperty("ability", ability);
        
        String secret = PhoneDataManager.getState().securitySecret;
        if (secret == null || secret.isEmpty() || "security-secret".equals(secret)) secret = "POKEVENT_SECRET_PLACEHOLDER";
        String signature = PokeventCrypto.calculateHMAC(checkData, secret);

        JsonObject packet = new JsonObject();
        packet.addProperty("type", "POKEVENT_USE_ABILITY");
        packet.addProperty("ability", ability);
        packet.addProperty("signature", signature);
        
        // Include player coordinates
        packet.addProperty("x", mc.field_1724.method_23317());
        packet.addProperty("y", mc.field_1724.method_23318());
        packet.addProperty("z", mc.field_1724.method_23321());
        
        sendText(gson.toJson(packet));
        VelneZaDiagnostics.info("[Pokevent-WS] Sent Pokévent use ability: " + ability);
    }

    /**
     * Returns queueText's result. False means no live connection, no field_1724, or a full control
     * queue; true means only queued.
     */
    public static boolean sendLeave() {
        if (activeWebSocket == null || !isInitialized) return false;
        class_310 mc = class_310.method_1551();
        if (mc.field_1724 == null) return false;
        String uuid = mc.field_1724.method_5845().replace("-", "").toLowerCase();
        
        JsonObject checkData = new JsonObject();
        checkData.addProperty("uuid", uuid);
        
        String secret = PhoneDataManager.getState().securitySecret;
        if (secret == null || secret.isEmpty() || "security-secret".equals(secret)) secret = "POKEVENT_SECRET_PLACEHOLDER";
        String signature = PokeventCrypto.calculateHMAC(checkData, secret);

        JsonObject packet = new JsonObject();
        packet.addProperty("type", "POKEVENT_LEAVE");
        packet.addProperty("signature", signature);
        boolean queued = queueText(gson.toJson(packet));
        VelneZaDiagnostics.info("[Pokevent-WS] Leave request queued: {}", queued);
        return queued;
    }

    /**
     * Asks the server to resend the state; the signature covers only the uuid, and the reply
     * arrives as a normal event.
     */
    public static void requestSync() {
        if (activeWebSocket == null || !isInitialized) return;
        class_310 mc = class_310.method_1551();
        if (mc.field_1724 == null) return;
        String uuid = mc.field_1724.method_5845().replace("-", "").toLowerCase();
        
        JsonObject checkData = new JsonObject();
        checkData.addProperty("uuid", uuid);
        
        String secret = PhoneDataManager.getState().securitySecret;
        if (secret == null || secret.isEmpty() || "security-secret".equals(secret)) secret = "POKEVENT_SECRET_PLACEHOLDER";
        String signature = PokeventCrypto.calculateHMAC(checkData, secret);

        JsonObject packet = new JsonObject();
        packet.addProperty("type", "POKEVENT_REQUEST_SYNC");
        packet.addProperty("signature", signature);
        sendText(gson.toJson(packet));
        VelneZaDiagnostics.info("[Pokevent-WS] Requested manual game state sync.");
    }

    /**
     * Reports an NPC interaction with a signature over uuid and npcId.
     */
    public static void sendNpcInteract(String npcId) {
        if (activeWebSocket == null || !isInitialized) return;
        class_310 mc = class_310.method_1551();
        if (mc.field_1724 == null) return;
        String uuid = mc.field_1724.method_5845().replace("-", "").toLowerCase();
        
        JsonObject checkData = new JsonObject();
        checkData.addProperty("uuid", uuid);
        checkData.addProperty("npcId", npcId);
        
        String secret = PhoneDataManager.getState().securitySecret;
        if (secret == null || secret.isEmpty() || "security-secret".equals(secret)) secret = "POKEVENT_SECRET_PLACEHOLDER";
        String signature = PokeventCrypto.calculateHMAC(checkData, secret);

        JsonObject packet = new JsonObject();
        packet.addProperty("type", "POKEVENT_NPC_INTERACT");
        packet.addProperty("npcId", npcId);
        packet.addProperty("signature", signature);
        sendText(gson.toJson(packet));
        VelneZaDiagnostics.info("[Pokevent-WS] Sent NPC interact request for: " + npcId);
    }

    /**
     * Asks the server to validate a zone quest with a signature over uuid and questId.
     */
    public static void sendZoneQuestValidate(String questId) {
        if (activeWebSocket == null || !isInitialized) return;
        class_310 mc = class_310.method_1551();
        if (mc.field_1724 == null) return;
        String uuid = mc.field_1724.method_5845().replace("-", "").toLowerCase();
        
        JsonObject checkData = new JsonObject();
        checkData.addProperty("uuid", uuid);
        checkData.addProperty("questId", questId);
        
        String secret = PhoneDataManager.getState().securitySecret;
        if (secret == null || secret.isEmpty() || "security-secret".equals(secret)) secret = "POKEVENT_SECRET_PLACEHOLDER";
        String signature = PokeventCrypto.calculateHMAC(checkData, secret);

        JsonObject packet = new JsonObject();
        packet.addProperty("type", "POKEVENT_ZONE_QUEST_VALIDATE");
        packet.addProperty("questId", questId);
        packet.addProperty("signature", signature);
        sendText(gson.toJson(packet));
        VelneZaDiagnostics.info("[Pokevent-WS] Sent Zone Quest Validate request for: " + questId);
    }

    /**
     * Reports a capture and returns whether it was queued. checkData and the packet both hold the
     * capture id, species, level, an empty ivs object, the coordinates and the method. The types
     * array goes only into the packet.
     */
    public static boolean sendReportCapture(String captureId, String species, int level, JsonArray types, String coords, String method) {
        if (activeWebSocket == null || !isInitialized) return false;
        class_310 mc = class_310.method_1551();
        if (mc.field_1724 == null) return false;
        String uuid = mc.field_1724.method_5845().replace("-", "").toLowerCase();
        
        JsonObject checkData = new JsonObject();
        checkData.addProperty("uuid", uuid);
        checkData.addProperty("captureId", captureId);
        checkData.addProperty("species", species);
        checkData.addProperty("level", level);
        checkData.add("ivs", new JsonObject());
        checkData.addProperty("coords", coords);
        checkData.addProperty("method", method);
        
        String secret = PhoneDataManager.getState().securitySecret;
        if (secret == null || secret.isEmpty() || "security-secret".equals(secret)) secret = "POKEVENT_SECRET_PLACEHOLDER";
        String signature = PokeventCrypto.calculateHMAC(checkData, secret);

        JsonObject packet = new JsonObject();
        packet.addProperty("type", "POKEVENT_REPORT_CAPTURE");
        packet.addProperty("captureId", captureId);
        packet.addProperty("species", species);
        packet.addProperty("level", level);
        packet.add("ivs", new JsonObject());
        packet.addProperty("coords", coords);
        packet.add("types", types);
        packet.addProperty("method", method);
        packet.addProperty("signature", signature);
        boolean queued = queueText(gson.toJson(packet));
        VelneZaDiagnostics.info("[Pokevent-WS] Capture report queued for {} via {}: {}", species, method, queued);
        return queued;
    }

    /**
     * Reports a discovered place, with the name and zone flag signed along with the uuid. The
     * server's reply, POKEVENT_DISCOVER_CONFIRM, stores the reward amounts.
     */
    public static void sendDiscover(String name, boolean isZone) {
        if (activeWebSocket == null || !isInitialized) return;
        class_310 mc = class_310.method_1551();
        if (mc.field_1724 == null) return;
        String uuid = mc.field_1724.method_5845().replace("-", "").toLowerCase();
        
        JsonObject checkData = new JsonObject();
        checkData.addProperty("uuid", uuid);
        checkData.addProperty("name", name);
        checkData.addProperty("isZone", isZone);
        
        String secret = PhoneDataManager.getState().securitySecret;
        if (secret == null || secret.isEmpty() || "security-secret".equals(secret)) secret = "POKEVENT_SECRET_PLACEHOLDER";
        String signature = PokeventCrypto.calculateHMAC(checkData, secret);

        JsonObject packet = new JsonObject();
        packet.addProperty("type", "POKEVENT_DISCOVER");
        packet.addProperty("name", name);
        packet.addProperty("isZone", isZone);
        packet.addProperty("signature", signature);
        sendText(gson.toJson(packet));
        VelneZaDiagnostics.info("[Pokevent-WS] Sent Discover report for: " + name + " (isZone: " + isZone + ")");
    }

    /**
     * Announces a battle start with a signature over uuid and opponent.
     */
    public static void sendBattleStart(String opponent) {
        if (activeWebSocket == null || !isInitialized) return;
        class_310 mc = class_310.method_1551();
        if (mc.field_1724 == null) return;
        String uuid = mc.field_1724.method_5845().replace("-", "").toLowerCase();
        
        JsonObject checkData = new JsonObject();
        checkData.addProperty("uuid", uuid);
        checkData.addProperty("opponent", opponent);
        
        String secret = PhoneDataManager.getState().securitySecret;
        if (secret == null || secret.isEmpty() || "security-secret".equals(secret)) secret = "POKEVENT_SECRET_PLACEHOLDER";
        String signature = PokeventCrypto.calculateHMAC(checkData, secret);

        JsonObject packet = new JsonObject();
        packet.addProperty("type", "POKEVENT_BATTLE_START");
        packet.addProperty("opponent", opponent);
        packet.addProperty("signature", signature);
        sendText(gson.toJson(packet));
        VelneZaDiagnostics.info("[Pokevent-WS] Sent Battle Start for: " + opponent);
    }

    /**
     * Reports a battle win with a signature over uuid and opponent.
     */
    public static void sendReportBattleVictory(String opponent) {
        if (activeWebSocket == null || !isInitialized) return;
        class_310 mc = class_310.method_1551();
        if (mc.field_1724 == null) return;
        String uuid = mc.field_1724.method_5845().replace("-", "").toLowerCase();
        
        JsonObject checkData = new JsonObject();
        checkData.addProperty("uuid", uuid);
        checkData.addProperty("opponent", opponent);
        
        String secret = PhoneDataManager.getState().securitySecret;
        if (secret == null || secret.isEmpty() || "security-secret".equals(secret)) secret = "POKEVENT_SECRET_PLACEHOLDER";
        String signature = PokeventCrypto.calculateHMAC(checkData, secret);

        JsonObject packet = new JsonObject();
        packet.addProperty("type", "POKEVENT_REPORT_BATTLE_VICTORY");
        packet.addProperty("opponent", opponent);
        packet.addProperty("signature", signature);
        sendText(gson.toJson(packet));
        VelneZaDiagnostics.info("[Pokevent-WS] Sent Battle Victory report: opponent=" + opponent);
    }

    /**
     * Replies to a server party check with each party member's species and uuid (empty text when
     * null). The party array is both signed and sent. Only the socket is checked, not
     * isInitialized.
     */
    private void respondToPartyCheck() {
        if (activeWebSocket == null) return;

        long now = System.currentTimeMillis();
        // Requests within 5000 ms of the last accepted one are logged and ignored. Example:
        // requests at 0 s and 3 s produce one reply; a third at 6 s produces another.
        if (now - lastPartyCheckTime < 5000) {
            VelneZaDiagnostics.info("[Pokevent-WS] Ignored redundant PokéCheck request (cooldown).");
            return;
        }
        // The timestamp is recorded before the player check, so a request that finds no player
        // still starts the cooldown.
        lastPartyCheckTime = now;

        class_310 mc = class_310.method_1551();
        if (mc.field_1724 == null) return;

        String uuid = mc.field_1724.method_5845().replace("-", "").toLowerCase();
        List<PokeventCobblemonBridge.PartyPokemon> party = PokeventCobblemonBridge.getParty(mc.field_1724);

        JsonArray partyArray = new JsonArray();
        for (PokeventCobblemonBridge.PartyPokemon pokemon : party) {
            JsonObject pokeObj = new JsonObject();
            pokeObj.addProperty("species", pokemon.species);
            pokeObj.addProperty("uuid", pokemon.uuid != null ? pokemon.uuid.toString() : "");
            partyArray.add(pokeObj);
        }

        JsonObject checkData = new JsonObject();
        checkData.addProperty("uuid", uuid);
        checkData.add("party", partyArray);

        String secret = PhoneDataManager.getState().securitySecret;
        if (secret == null || secret.isEmpty() || "security-secret".equals(secret)) {
            secret = "POKEVENT_SECRET_PLACEHOLDER";
        }
        String signature = PokeventCrypto.calculateHMAC(checkData, secret);

        JsonObject packet = new JsonObject();
        packet.addProperty("type", "POKEVENT_PARTY_CHECK_RESPONSE");
        packet.addProperty("username", mc.field_1724.method_5477().getString());
        packet.add("party", partyArray);
        packet.addProperty("signature", signature);

        sendText(gson.toJson(packet));
        VelneZaDiagnostics.info("[Pokevent-WS] Responded to PokeCheck with " + party.size() + " pokemon.");
    }

    private static List<String> getCobblemonPartySpecies() {
        ArrayList<String> speciesList = new ArrayList<>();
        class_310 client = class_310.method_1551();
        if (client.field_1724 == null) return speciesList;
        for (PokeventCobblemonBridge.PartyPokemon pokemon : PokeventCobblemonBridge.getParty(client.field_1724)) {
            speciesList.add(pokemon.species);
        }
        return speciesList;
    }

    /**
     * Returns false when the client or field_1724 is missing, or when the local name is already in
     * deadPlayers. In that last case, a player already marked dead is not reported again through
     * the fainted party.
     */
    private static boolean checkPartyFaintedLocal(class_310 client) {
        if (client == null || client.field_1724 == null) return false;
        String myName = client.field_1724.method_5477().getString().toLowerCase();
        if (PokeventState.deadPlayers.contains(myName)) return false;
        return PokeventCobblemonBridge.isPartyFainted(client.field_1724);
    }

    /**
     * An item counts as a system item when its registry id, lower-cased, contains one of the
     * listed words or starts with one of the listed prefixes. Failing that, it counts when its
     * display name contains one of the listed words. Example: "minecraft:potion" matches a prefix,
     * and a stack renamed to contain "badge" matches by name.
     */
    public static boolean isSystemItem(class_1799 stack) {
        if (stack.method_7960()) return false;
        String idStr = class_7923.field_41178.method_10221(stack.method_7909()).toString().toLowerCase();
        if (idStr.contains("phone") || 
            idStr.contains("badge_case") || 
            idStr.contains("pokedex_red") || 
            idStr.contains("compass") || 
            idStr.startsWith("cobblemon:") || 
            idStr.startsWith("simpletms:") ||
            idStr.startsWith("minecraft:splash_potion") ||
            idStr.startsWith("minecraft:potion") ||
            idStr.startsWith("minecraft:lingering_potion") ||
            idStr.startsWith("minecraft:ominous_bottle") ||
            idStr.startsWith("minecraft:diamond_boots") ||
            idStr.startsWith("minecraft:diamond_chestplate") ||
            idStr.startsWith("minecraft:totem_of_undying") ||
            idStr.startsWith("minecraft:elytra") ||
            idStr.startsWith("minecraft:compass") ||
            idStr.startsWith("minecraft:map") ||
            idStr.startsWith("minecraft:filled_map") ||
            idStr.startsWith("farmersdelight:")) {
            return true;
        }
        String name = stack.method_7964().getString().toLowerCase();
        if (name.contains("téléphone") || 
            name.contains("telephone") || 
            name.contains("badge") || 
            name.contains("console d'administration") ||
            name.contains("pokédex") || 
            name.contains("pokedex") || 
            name.contains("boussole")) {
            return true;
        }
        return false;
    }

    /**
     * Bag or card-album items are always illegal. In the WAITING and STARTING states the broader
     * check of items, party or backpack applies. In any other state, every non-empty slot that is
     * not a system item counts. Example: in INGAME a slot holding dirt makes this true, while one
     * holding a potion does not.
     */
    public static boolean hasAnyIllegalItems(class_1657 player) {
        if (player == null) return false;

        if (PokeventTranslation.hasBagOrCardAlbum(player)) {
            return true;
        }

        boolean isLobby = "WAITING".equalsIgnoreCase(PokeventState.gameState) || 
                          "STARTING".equalsIgnoreCase(PokeventState.gameState);
        if (isLobby) {
            if (PokeventTranslation.hasItemsOrPokemonOrBackpack(player)) {
                return true;
            }
        } else {
            for (int i = 0; i < player.method_31548().method_5439(); i++) {
                class_1799 stack = player.method_31548().method_5438(i);
                if (!stack.method_7960() && !isSystemItem(stack)) {
                    return true;
                }
            }
        }

        return false;
    }

    public static void logCommand(String command) {
        if (activeWebSocket == null || !isInitialized || command == null) return;
        
        // The name is taken from the trimmed, lower-cased text after one leading slash. Example:
        // "/PokeVent  join" gives the parts "pokevent" and "join".
        String cleanCmd = command.trim().toLowerCase();
        if (cleanCmd.startsWith("/")) cleanCmd = cleanCmd.substring(1);
        String[] parts = cleanCmd.split("\\s+");
        // An empty or all-blank command splits into one empty part and is ignored here.
        if (parts.length == 0 || parts[0].isEmpty()) return;
        String cmdName = parts[0];

        // Only these seven command roots are logged; any other command returns without sending.
        boolean shouldSend = cmdName.equals("werewolf") || cmdName.equals("pokevent") || 
                             cmdName.equals("velneza") || cmdName.equals("annonce") || 
                             cmdName.equals("portalteams") || cmdName.equals("pokecrypto") || 
                             cmdName.equals("parcours");

        if (!shouldSend) return;

        class_310 mc = class_310.method_1551();
        if (mc.field_1724 == null) return;

        try {
            JsonObject packet = new JsonObject();
            packet.addProperty("type", "POKEVENT_LOG_COMMAND");
            // The command text is sent and signed as typed, not in its lower-cased form.
            packet.addProperty("command", command);
            packet.addProperty("username", mc.field_1724.method_5477().getString());
            
            String uuid = mc.field_1724.method_5845().replace("-", "").toLowerCase();
            JsonObject checkData = new JsonObject();
            checkData.addProperty("uuid", uuid);
            checkData.addProperty("command", command);
            
            String secret = PhoneDataManager.getState().securitySecret;
            if (secret == null || secret.isEmpty() || "security-secret".equals(secret)) secret = "POKEVENT_SECRET_PLACEHOLDER";
            String signature = PokeventCrypto.calculateHMAC(checkData, secret);
            packet.addProperty("signature", signature);
            // JsonObject.toString gives compact JSON, like gson.toJson, so the packet takes the
            // control queue.
            sendText(packet.toString());
        } catch (Exception ignored) {}
    }

    @Override
    public CompletionStage<?> onPing(WebSocket webSocket, ByteBuffer message) {
        // The default onPing called next requests the following message, so delivery continues
        // after the pong.
        webSocket.sendPong(message);
        return WebSocket.Listener.super.onPing(webSocket, message);
    }

    @Override
    public CompletionStage<?> onClose(WebSocket webSocket, int statusCode, String reason) {
        // Only the current connection resets shared state. A socket closed by close(), or
        // superseded by a newer init, only logs.
        if (connectionGeneration == CONNECTION_GENERATION.get()
                && (activeWebSocket == null || webSocket == activeWebSocket)) {
            // compareAndSet bumps the generation only if no other thread has already moved it, so
            // a newer attempt's claim is not overwritten.
            CONNECTION_GENERATION.compareAndSet(connectionGeneration, connectionGeneration + 1L);
            isInitialized = false;
            activeWebSocket = null;
            // The server's close code goes to the coordinator, which decides when to reconnect.
            // The outbound queues are not cleared here; the next successful init clears them.
            ReconnectCoordinator.transportLost(ReconnectCoordinator.Transport.POKEVENT, statusCode);
        }
        VelneZaDiagnostics.info("[Pokevent-WS] Closed: " + reason);
        // The default implementation returns null, which lets the closing handshake complete as
        // soon as this method returns.
        return WebSocket.Listener.super.onClose(webSocket, statusCode, reason);
    }

    @Override
    public void onError(WebSocket webSocket, Throwable error) {
        // Same generation and socket test as onClose. A stale listener's error is only logged.
        if (connectionGeneration == CONNECTION_GENERATION.get()
                && (activeWebSocket == null || webSocket == activeWebSocket)) {
            CONNECTION_GENERATION.compareAndSet(connectionGeneration, connectionGeneration + 1L);
            isInitialized = false;
            activeWebSocket = null;
            // Reported with status code 0, the same code the failed-connect path uses.
            ReconnectCoordinator.transportLost(ReconnectCoordinator.Transport.POKEVENT, 0);
        }
        VelneZaDiagnostics.error("[Pokevent-WS] Error: " + error.getMessage());
    }
}
