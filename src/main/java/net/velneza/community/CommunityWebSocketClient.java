/*
 * Keeps one shared websocket connection to the backend for community and global chat, built from
 * the configured backend URL and the validated session key. connect builds an authenticated URL
 * and headers, and a generation counter makes any handshake that finishes after a newer connect or
 * disconnect close its socket instead of installing it. While no socket is open, outgoing JSON
 * waits in a backlog capped at 50. Once connected, messages move to a second bounded queue that
 * writes one text frame at a time. Inbound frames are reassembled, parsed as JSON events and
 * passed to registered listeners through dispatchOnClient, and closes or errors on the current
 * socket are reported to ReconnectCoordinator.
 */
package net.velneza.community;

import com.google.gson.Gson;
import com.google.gson.JsonObject;

import java.net.URI;
import java.net.URLEncoder;
import java.net.http.WebSocket;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayDeque;
import java.util.List;
import java.util.Objects;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionStage;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.Consumer;

import net.velneza.client.session.SessionManager;
import net.velneza.community.model.ChatMessage;
import net.velneza.config.VelneZaConfig;
import net.velneza.util.VelneZaDiagnostics;
import net.velneza.util.ReconnectCoordinator;
import net.velneza.util.SharedHttpClient;
import net.velneza.util.WebSocketMessageAccumulator;
import net.minecraft.class_310;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CommunityWebSocketClient implements WebSocket.Listener {
    private static final Logger LOGGER = LoggerFactory.getLogger("CommunityWebSocketClient");
    private static final Gson GSON = new Gson();
    /**
     * Cap for a reassembled inbound message in characters: 4 * 1024 * 1024 = 4,194,304; when the
     * accumulator reports TOO_LARGE, onText closes the socket with status 1009.
     */
    private static final int MAX_MESSAGE_CHARS = 4 * 1024 * 1024;

    private static final CommunityWebSocketClient INSTANCE = new CommunityWebSocketClient();
    public static CommunityWebSocketClient get() { return INSTANCE; }

    /**
     * Socket currently accepted as live. It is volatile because handshake callbacks replace it and
     * listener callbacks clear it on other threads, and callbacks compare their socket argument
     * with it so a superseded socket cannot tear down a newer one.
     */
    private volatile WebSocket webSocket;
    private String lastUrl;
    private String lastToken;
    /**
     * Set while a handshake is pending, so a second connect during that time returns an already
     * completed future and does nothing.
     */
    private final AtomicBoolean connecting = new AtomicBoolean(false);
    /**
     * Incremented by every connect and disconnect; a handshake keeps the value it started with and
     * installs its socket only if the counter is unchanged.
     */
    private final AtomicLong connectionGeneration = new AtomicLong();
    /**
     * Messages sent while no open socket exists. The senders keep it at 50 by dropping the oldest,
     * and it is flushed in order after a successful handshake.
     */
    private final ConcurrentLinkedQueue<String> outboundQueue = new ConcurrentLinkedQueue<>();
    private final Object connectedOutboundLock = new Object();
    /**
     * Messages waiting to be written to the open socket, guarded by connectedOutboundLock and
     * holding at most MAX_CONNECTED_OUTBOUND entries, oldest dropped first.
     */
    private final ArrayDeque<String> connectedOutbound = new ArrayDeque<>();
    private static final int MAX_CONNECTED_OUTBOUND = 256;
    /**
     * True while a sendText is outstanding, so frames are written strictly one after another.
     */
    private boolean connectedOutboundInFlight;
    /**
     * Token for the current send chain; clearing the queue increments it, so a completion callback
     * from an older send sees a mismatch and does nothing.
     */
    private long connectedOutboundGeneration;

    private final List<Consumer<ChatMessage>> messageListeners = new CopyOnWriteArrayList<>();
    private final List<Consumer<JsonObject>> eventListeners = new CopyOnWriteArrayList<>();

    private CommunityWebSocketClient() {}

    public CompletableFuture<Void> connect(String url, String token) {
        // Before the session is validated, connecting is refused and reported as an already
        // completed success.
        if (!SessionManager.isValidated()) return CompletableFuture.completedFuture(null);
        return connect(url, token, false);
    }

    /** Connects to the backend websocket with the current session key. */
    public CompletableFuture<Void> onSessionValidated() {
        String base = VelneZaConfig.getResolvedBackendUrl();
        String url = base.replaceFirst("^http", "ws") + "/ws";
        return connect(url, SessionManager.getSessionKey());
    }

    private CompletableFuture<Void> connect(String url, String token, boolean isReconnect) {
        WebSocket current = webSocket;
        // An open socket already bound to the same URL and token is reused; a change in either
        // forces a new handshake.
        if (current != null && !current.isOutputClosed()
                && Objects.equals(lastUrl, url)
                && Objects.equals(lastToken, token)) {
            return CompletableFuture.completedFuture(null);
        }
        // compareAndSet lets only one caller proceed, so every early return after this point must
        // reset the flag or all later connects would be blocked.
        if (!connecting.compareAndSet(false, true)) return CompletableFuture.completedFuture(null);
        String sessionKey = SessionManager.getSessionKey();
        var clientPlayer = class_310.method_1551().method_1548();
        // Compact UUID: dashes removed and lower-cased, e.g. 123E4567-E89B-... becomes
        // 123e4567e89b...; empty when method_44717 returns null, which stops the connect below.
        String playerUuid = clientPlayer.method_44717() != null
                ? clientPlayer.method_44717().toString().replace("-", "").toLowerCase() : "";
        if (playerUuid.isBlank() || sessionKey == null || sessionKey.isBlank()) {
            connecting.set(false);
            return CompletableFuture.completedFuture(null);
        }
        // Appends the query parameters with & when the URL already has a query, otherwise starts
        // one with ?.
        String separator = url.contains("?") ? "&" : "?";
        String authenticatedUrl = url
                + separator + "uuid=" + URLEncoder.encode(playerUuid, StandardCharsets.UTF_8)
                + "&client=community";
        // A still-open socket being replaced is closed first. A failed close is only logged, and
        // the field is cleared so callbacks from that socket no longer match it.
        if (current != null && !current.isOutputClosed()) {
            try { current.sendClose(1000, "authenticated session changed"); }
            catch (Exception error) {
                VelneZaDiagnostics.warnRateLimited("community-ws-close", 30_000,
                        "[Community WS] Unable to close superseded socket cleanly: {}", error.getMessage());
            }
            webSocket = null;
        }
        this.lastUrl = url;
        this.lastToken = token;
        // Partial frames from the previous socket are dropped so they cannot be joined to the new
        // stream.
        messageBuffer.clear();
        // Captured by the callbacks below to detect that this handshake has been superseded.
        long generation = connectionGeneration.incrementAndGet();

        return SharedHttpClient.INSTANCE.newWebSocketBuilder()
                .connectTimeout(Duration.ofSeconds(10))
                .header("Authorization", "Bearer " + token)
                .header("x-player-uuid", playerUuid)
                .header("x-session-key", sessionKey != null ? sessionKey : "")
                .buildAsync(URI.create(authenticatedUrl), this)
                .thenAccept(ws -> {
                    // A stale generation, or a disconnect that cleared lastUrl while the handshake
                    // ran, means this socket is unwanted, so it is closed rather than installed.
                    if (generation != connectionGeneration.get() || lastUrl == null) {
                        ws.sendClose(WebSocket.NORMAL_CLOSURE, "Superseded connection");
                        connecting.set(false);
                        return;
                    }
                    // The socket is published and the flag released before the offline backlog is
                    // moved into the connected send queue.
                    this.webSocket = ws;
                    ReconnectCoordinator.connected(ReconnectCoordinator.Transport.COMMUNITY);
                    connecting.set(false);
                    String queued;
                    while ((queued = outboundQueue.poll()) != null) queueConnected(ws, queued);
                    // Listeners receive a synthetic COMMUNITY_TRANSPORT_READY event with an empty
                    // payload once the socket is installed.
                    JsonObject ready = new JsonObject();
                    ready.addProperty("event", "COMMUNITY_TRANSPORT_READY");
                    ready.add("payload", new JsonObject());
                    dispatchOnClient(() -> eventListeners.forEach(listener -> listener.accept(ready)));
                })
                .exceptionally(ex -> { connecting.set(false); if (generation == connectionGeneration.get()) {
                    LOGGER.error("[Community WS] Handshake connection failed: {}", ex.getMessage());
                    scheduleReconnect();
                } return null; });
    }

    private void scheduleReconnect() { scheduleReconnect(0); }

    private void scheduleReconnect(int statusCode) {
        // After disconnect lastUrl is null, so nothing is reported and an intentional disconnect
        // causes no reconnection.
        if (lastUrl == null) return;
        ReconnectCoordinator.transportLost(ReconnectCoordinator.Transport.COMMUNITY, statusCode);
    }

    public void disconnect() {
        // Invalidate pending handshakes by making their result stale.
        connectionGeneration.incrementAndGet();
        // Clearing lastUrl makes scheduleReconnect a no-op and makes an in-flight handshake close
        // its socket on arrival.
        lastUrl = null;
        lastToken = null;
        connecting.set(false);
        outboundQueue.clear();
        clearConnectedOutbound();
        messageBuffer.clear();
        if (webSocket != null) {
            webSocket.sendClose(WebSocket.NORMAL_CLOSURE, "Disconnecting");
            webSocket = null;
        }
    }

    public void onMessage(Consumer<ChatMessage> listener) { messageListeners.add(listener); }
    public void removeMessageListener(Consumer<ChatMessage> listener) { messageListeners.remove(listener); }
    public void onEvent(Consumer<JsonObject> listener) { eventListeners.add(listener); }
    public void removeEventListener(Consumer<JsonObject> listener) { eventListeners.remove(listener); }

    public void sendMessage(String channelId, String content) {
        // Uses a random nonce prefixed with community- when the caller supplies none.
        sendMessage(channelId, content, "community-" + UUID.randomUUID());
    }

    public void sendMessage(String channelId, String content, String clientNonce) {
        JsonObject msg = new JsonObject();
        msg.addProperty("type", "COMMUNITY_CHAT");
        msg.addProperty("channel_id", channelId);
        msg.addProperty("content", content);
        msg.addProperty("client_nonce", clientNonce);
        String encoded = GSON.toJson(msg);
        if (webSocket != null && !webSocket.isOutputClosed()) queueConnected(webSocket, encoded);
        else {
            while (outboundQueue.size() >= 50) outboundQueue.poll();
            outboundQueue.offer(encoded);
        }
    }

    public String sendGlobalMessage(String content) {
        // The generated nonce is put into the message and returned to the caller.
        String clientNonce = "lw-" + UUID.randomUUID();
        JsonObject message = new JsonObject();
        message.addProperty("type", "VELNEZA_GLOBAL_CHAT_SEND");
        message.addProperty("content", content);
        message.addProperty("client_nonce", clientNonce);
        sendEncoded(GSON.toJson(message));
        return clientNonce;
    }

    /**
     * Same routing as sendMessage: straight to the connected queue when a socket is open,
     * otherwise into the offline backlog capped at 50.
     */
    private void sendEncoded(String encoded) {
        if (webSocket != null && !webSocket.isOutputClosed()) queueConnected(webSocket, encoded);
        else {
            while (outboundQueue.size() >= 50) outboundQueue.poll();
            outboundQueue.offer(encoded);
        }
    }

    /**
     * Null messages or a closed socket are ignored. At the 256 cap the oldest waiting message is
     * dropped, so a 257th pending message pushes out the first.
     */
    private void queueConnected(WebSocket socket, String encoded) {
        if (socket == null || socket.isOutputClosed() || encoded == null) return;
        synchronized (connectedOutboundLock) {
            if (connectedOutbound.size() >= MAX_CONNECTED_OUTBOUND) connectedOutbound.pollFirst();
            connectedOutbound.addLast(encoded);
            drainConnectedOutboundLocked(socket);
        }
    }

    /**
     * Must be called holding connectedOutboundLock. It sends one message, and the completion
     * callback re-enters under the lock to send the next, so frames go out one at a time in queue
     * order. A send error, a replaced or closed socket, or a synchronous exception empties the
     * queue instead of retrying.
     */
    private void drainConnectedOutboundLocked(WebSocket socket) {
        if (connectedOutboundInFlight || socket == null || socket.isOutputClosed()) return;
        String next = connectedOutbound.pollFirst();
        if (next == null) return;
        connectedOutboundInFlight = true;
        long generation = ++connectedOutboundGeneration;
        try {
            socket.sendText(next, true).whenComplete((ignored, error) -> {
                synchronized (connectedOutboundLock) {
                    // A clear or a newer send has happened since this send started, so this
                    // callback must leave the state alone.
                    if (generation != connectedOutboundGeneration) return;
                    connectedOutboundInFlight = false;
                    if (error != null || socket != webSocket || socket.isOutputClosed()) {
                        clearConnectedOutboundLocked();
                        return;
                    }
                    drainConnectedOutboundLocked(socket);
                }
            });
        } catch (RuntimeException error) {
            connectedOutboundInFlight = false;
            clearConnectedOutboundLocked();
        }
    }

    private void clearConnectedOutbound() {
        synchronized (connectedOutboundLock) { clearConnectedOutboundLocked(); }
    }

    private void clearConnectedOutboundLocked() {
        // Incrementing the generation orphans any send still in flight, so its completion does not
        // resume draining.
        connectedOutboundGeneration++;
        connectedOutbound.clear();
        connectedOutboundInFlight = false;
    }

    /**
     * Reassembles fragmented text frames up to MAX_MESSAGE_CHARS and is reset on every connect and
     * disconnect.
     */
    private final WebSocketMessageAccumulator messageBuffer =
            new WebSocketMessageAccumulator(MAX_MESSAGE_CHARS);

    @Override
    public CompletionStage<?> onText(WebSocket webSocket, CharSequence data, boolean last) {
        // Fragments are buffered until last is true, and only a COMPLETE result is parsed.
        var accumulated = messageBuffer.append(data, last);
        if (accumulated.status() == WebSocketMessageAccumulator.Status.TOO_LARGE) {
            // An oversized message closes the socket with 1009 and returns without request(1), so
            // no further frames are read from it.
            if (this.webSocket == webSocket) this.webSocket = null;
            webSocket.sendClose(1009, "VelneZa payload too large");
            return null;
        }
        if (accumulated.status() == WebSocketMessageAccumulator.Status.COMPLETE) {
            String msg = accumulated.message();
            try {
                JsonObject json = GSON.fromJson(msg, JsonObject.class);
                if (json.has("event")) {
                    String event = json.get("event").getAsString();
                    // Events without a payload use the whole envelope as payload; a payload that
                    // is not an object throws and is handled by the catch below.
                    JsonObject payload = json.has("payload") ? json.getAsJsonObject("payload") : json;
                    // COMMUNITY_CHAT events are decoded into ChatMessage for message listeners,
                    // every other event goes to event listeners as the full envelope, and messages
                    // with no event field are dropped.
                    if (event.equals("COMMUNITY_CHAT")) {
                        ChatMessage chatMsg = GSON.fromJson(payload, ChatMessage.class);
                        dispatchOnClient(() -> messageListeners.forEach(l -> l.accept(chatMsg)));
                    } else {
                        dispatchOnClient(() -> eventListeners.forEach(l -> l.accept(json)));
                    }
                }
            } catch (Exception e) {
                VelneZaDiagnostics.warnRateLimited("community-ws-payload", 30_000,
                        "[Community WS] Invalid inbound payload ignored: {}", e.getMessage());
            }
        }
        // Asks for the next message; without this call the listener gets no further onText calls.
        webSocket.request(1);
        return null;
    }

    @Override
    public void onError(WebSocket webSocket, Throwable error) {
        LOGGER.error("[Community WS] Error: {}", error.getMessage());
        // Only the current socket clears state and reports a loss; errors from a superseded socket
        // are only logged.
        if (this.webSocket == webSocket) {
            this.webSocket = null;
            clearConnectedOutbound();
            scheduleReconnect();
        }
    }

    @Override
    public CompletionStage<?> onClose(WebSocket webSocket, int statusCode, String reason) {
        VelneZaDiagnostics.info("[Community WS] Closed: {} (status: {})", reason, statusCode);
        if (this.webSocket == webSocket) {
            this.webSocket = null;
            clearConnectedOutbound();
            // The close status code is passed on to ReconnectCoordinator.
            scheduleReconnect(statusCode);
        }
        return null;
    }

    /**
     * Runs the action inline when method_18854 returns true, otherwise hands it to execute; does
     * nothing when method_1551 returns null.
     */
    private static void dispatchOnClient(Runnable action) {
        class_310 client = class_310.method_1551();
        if (client == null || action == null) return;
        if (client.method_18854()) action.run();
        else client.execute(action);
    }
}
