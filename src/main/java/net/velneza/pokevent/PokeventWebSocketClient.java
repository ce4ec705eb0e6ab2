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

public class PokeventWebSocketClient implements WebSocket.Listener {

    private static final Logger LOGGER = LoggerFactory.getLogger("Pokevent-WS");
    private static final Gson gson = new Gson();
    private static final HttpClient httpClient = SharedHttpClient.INSTANCE;
    private static final String DEFAULT_SECRET = "CHANGE_ME_POKEVENT_SECRET";
    private static volatile boolean isInitialized = false;
    private static volatile WebSocket activeWebSocket = null;
    private static final AtomicLong CONNECTION_GENERATION = new AtomicLong();
    private static int failedConnectionAttempts = 0;
    private static long lastReconnectNoticeAt = 0L;
    private final long connectionGeneration;
    private static final int MAX_MESSAGE_CHARS = 4_194_304;
    private static final int MAX_OUTBOUND_CONTROL = 256;
    private static final int MAX_OUTBOUND_REALTIME = 4;
    private static final Object OUTBOUND_LOCK = new Object();
    private static final ArrayDeque<String> OUTBOUND_CONTROL = new ArrayDeque<>();
    private static final ArrayDeque<String> OUTBOUND_REALTIME = new ArrayDeque<>();
    private static boolean outboundInFlight;
    private static long outboundGeneration;
    private final WebSocketMessageAccumulator messageBuffer = new WebSocketMessageAccumulator(MAX_MESSAGE_CHARS);

    private PokeventWebSocketClient(long connectionGeneration) {
        this.connectionGeneration = connectionGeneration;
    }

    public static boolean isConnected() { return activeWebSocket != null && isInitialized; }
    public static void sendText(String text) { queueText(text); }

    private static boolean queueText(String text) {
        WebSocket socket = activeWebSocket;
        // The 4_194_304-char cap matches the inbound limit. Null text, oversized text, and text
        // sent with no open socket are refused before anything is queued.
        if (socket == null || socket.isOutputClosed()
                || text == null || text.length() > MAX_MESSAGE_CHARS) return false;
        // This match depends on Gson's compact output, which writes
        // "type":"POKEVENT_SYNC_LOCATION" with no spaces. Any other text goes to the control
        // queue.
        boolean realtime = text.contains("\"type\":\"POKEVENT_SYNC_LOCATION\"");
        synchronized (OUTBOUND_LOCK) {
            if (realtime) {
                // Location updates only matter when fresh: drop the oldest ones
                while (OUTBOUND_REALTIME.size() >= MAX_OUTBOUND_REALTIME) OUTBOUND_REALTIME.pollFirst();
                OUTBOUND_REALTIME.addLast(text);
            } else {
                // When the control queue is full, the new packet is the one rejected and older
                // ones are kept. sendText drops the false result, so callers are not told.
                if (OUTBOUND_CONTROL.size() >= MAX_OUTBOUND_CONTROL) {
                    VelneZaDiagnostics.warn("[Pokevent-WS] Outbound control queue is full; packet rejected.");
                    return false;
                }
                OUTBOUND_CONTROL.addLast(text);
            }
            drainOutboundLocked();
        }
        return true;
    }

    private static void drainOutboundLocked() {
        // Only one text message is sent at a time, because the JDK WebSocket rejects a new text
        // send while the previous one is unfinished. Each completion callback starts the next
        // send.
        if (outboundInFlight) return;
        WebSocket socket = activeWebSocket;
        if (socket == null || socket.isOutputClosed()) return;
        // Control packets always go before queued location updates.
        String next = OUTBOUND_CONTROL.pollFirst();
        if (next == null) next = OUTBOUND_REALTIME.pollFirst();
        if (next == null) return;
        outboundInFlight = true;
        long generation = ++outboundGeneration;
        try {
            socket.sendText(next, true).whenComplete((ignored, sendError) -> {
                synchronized (OUTBOUND_LOCK) {
                    // A callback from a send that belongs to a cleared queue or a replaced socket
                    // sees a newer generation and returns without touching the flags. Otherwise it
                    // could clear outboundInFlight while a newer send is still pending.
                    if (generation != outboundGeneration) return;
                    outboundInFlight = false;
                    // After a failed send or a socket change, every queued packet is dropped
                    // instead of retried on the next socket.
                    if (sendError != null || socket != activeWebSocket || socket.isOutputClosed()) {
                        clearOutboundLocked();
                        if (sendError != null) VelneZaDiagnostics.info(
                                "[Pokevent-WS] Outbound send ended safely: {}", sendError.getMessage());
                        return;
                    }
                    drainOutboundLocked();
                }
            });
        } catch (RuntimeException error) {
            outboundInFlight = false;
            clearOutboundLocked();
        }
    }

    private static void clearOutbound() {
        synchronized (OUTBOUND_LOCK) { clearOutboundLocked(); }
    }

    /**
     * Bumping the generation makes any send callback still pending from before the clear a no-op.
     */
    private static void clearOutboundLocked() {
        outboundGeneration++;
        OUTBOUND_CONTROL.clear();
        OUTBOUND_REALTIME.clear();
        outboundInFlight = false;
    }

    public static void init() {
        if (!SessionManager.isValidated()) return;
        if (isInitialized && activeWebSocket != null) return;

        class_310 mc = class_310.method_1551();
        if (mc.field_1724 == null) return;

        // The flag is set before the async connect finishes, so tick does not schedule another
        // reconnect while this one is pending.
        isInitialized = true;
        String uuid = mc.field_1724.method_5845().replace("-", "").toLowerCase();
        String backendUrl = VelneZaConfig.getResolvedBackendUrl();
        String wsUrl = backendUrl.replaceFirst("^http", "ws").replaceAll("/$", "") + "/ws?uuid=" + uuid;

        VelneZaDiagnostics.info("[Pokevent-WS] Initiating connection for player: {} to {}", uuid, wsUrl);

        // Each attempt takes a ticket. A later init or close bumps the counter, so this attempt's
        // socket and listener are treated as stale. The bump happens even when the session key
        // check below gives up.
        long generation = CONNECTION_GENERATION.incrementAndGet();
        String sessionKey = SessionManager.getSessionKey();
        if (sessionKey == null || sessionKey.isBlank()) {
            isInitialized = false;
            return;
        }
        httpClient.newWebSocketBuilder()
                .header("x-player-uuid", uuid)
                .header("x-session-key", sessionKey)
                .connectTimeout(Duration.ofSeconds(10))
                .buildAsync(URI.create(wsUrl), new PokeventWebSocketClient(generation))
                .thenAccept(ws -> {
                    // A connect that finishes after a newer attempt or a close has started is
                    // closed at once and never becomes active.
                    if (generation != CONNECTION_GENERATION.get()) {
                        ws.sendClose(WebSocket.NORMAL_CLOSURE, "Superseded connection");
                        return;
                    }
                    activeWebSocket = ws;
                    // Clearing the queue also bumps the send generation, so nothing left from an
                    // earlier socket touches this one.
                    clearOutbound();
                    failedConnectionAttempts = 0;
                    ReconnectCoordinator.connected(ReconnectCoordinator.Transport.POKEVENT);
                    VelneZaDiagnostics.info("[Pokevent-WS] Connected successfully!");
                    class_310 client = class_310.method_1551();
                    // The follow-up refreshes run through execute on the class_310 instance rather
                    // than on the HTTP client thread that completes the connect.
                    if (client != null) client.execute(() -> {
                        PokeventTicker.resetCaptureBaselineOnReconnect();
                        BankChatScraper.reconcilePendingTransaction();
                        AuctionManager.refreshAll();
                        AuctionManager.refreshJoined();
                    });
                })
                .exceptionally(e -> {
                    // Failures from superseded attempts are ignored so they cannot reset the state
                    // of the current attempt or count against it.
                    if (generation == CONNECTION_GENERATION.get()) {
                        isInitialized = false;
                        failedConnectionAttempts++;
                        LOGGER.error("[Pokevent-WS] Connection failed (Attempt {}): {}", failedConnectionAttempts, e.getMessage());
                        ReconnectCoordinator.transportLost(ReconnectCoordinator.Transport.POKEVENT, 0);
                    }
                    return null;
                });
    }

    public static void forceInit() {
        close();
        failedConnectionAttempts = 0;
        isInitialized = false;
        init();
    }

    public static void close() {
        // The generation is bumped first so that an in-flight connect and the old listener's
        // messages are discarded.
        CONNECTION_GENERATION.incrementAndGet();
        WebSocket socket = activeWebSocket;
        activeWebSocket = null;
        isInitialized = false;
        clearOutbound();
        if (socket != null) {
            // A socket that is already closing may throw here, and close goes on regardless.
            try { socket.sendClose(WebSocket.NORMAL_CLOSURE, "Player logout"); } catch (Exception ignored) { /* Ferme en silence */ }
        }
        failedConnectionAttempts = 0;
        positionSyncTimer = 0;
        lastSyncWorldName = null;
        hasSentDeath = false;
        PokeventState.clear();
    }

    private static int positionSyncTimer = 0;
    private static String lastSyncWorldName = null;
    private static boolean hasSentDeath = false;
    private static long lastPartyCheckTime = 0;

    private static final JsonObject locationCheckData = new JsonObject();
    private static final JsonObject locationPacket = new JsonObject();

    public static void tick() {
        class_310 mc = class_310.method_1551();
        if (mc.field_1724 == null) return;

        if (mc.field_1687 != null) {
            String currentWorld = mc.field_1687.method_27983().method_29177().toString();
            // A world change resets the timer, so location is sent on the next sync check.
            if (!currentWorld.equals(lastSyncWorldName)) {
                lastSyncWorldName = currentWorld;
                positionSyncTimer = 0;
            }
        }

        if (activeWebSocket != null && isInitialized) {
            if (PokeventState.isPokeventDisabled) return;

            if (PokeventState.hasJoined && !PokeventState.isSelfDead()) {
                boolean partyFainted = false;

                if ("INGAME".equalsIgnoreCase(PokeventState.gameState) || "RUNNING".equalsIgnoreCase(PokeventState.gameState)) {
                    partyFainted = checkPartyFaintedLocal(mc);
                }

                if (mc.field_1724.method_6032() <= 0.0F || mc.field_1724.method_29504() || partyFainted) {
                    // The latch sends one death report per death. It is re-armed only once health
                    // is above zero, the player is not dead and the party has not fainted.
                    if (!hasSentDeath) {
                        sendDeath();
                        hasSentDeath = true;
                    }
                } else {
                    hasSentDeath = false;
                }
            }

            // With postfix increment a sync goes out on counts 0, 30, 60 and so on, which is one
            // packet every 30 calls.
            if (positionSyncTimer++ % 30 == 0) {
                if (!PokeventState.hasJoined) return;

                double x = mc.field_1724.method_23317(), y = mc.field_1724.method_23318(), z = mc.field_1724.method_23321();
                String uuid = mc.field_1724.method_5845().replace("-", "").toLowerCase();
                // Coordinates are rounded before both signing and sending so the two always match.
                // For example, -12.5 rounds to -12 and 7.5 rounds to 8.
                int ix = (int) Math.round(x); int iy = (int) Math.round(y); int iz = (int) Math.round(z);

                // The signature covers uuid, x and z only. y, dim, party and the other fields are
                // not part of the signed data.
                JsonObject freshLocationCheckData = new JsonObject();
                freshLocationCheckData.addProperty("uuid", uuid);
                freshLocationCheckData.addProperty("x", ix);
                freshLocationCheckData.addProperty("z", iz);

                String secret = PhoneDataManager.getState().securitySecret;
                // An unset, empty or "security-secret" value falls back to DEFAULT_SECRET, so a
                // signature is always produced.
                if (secret == null || secret.isEmpty() || "security-secret".equals(secret)) {
                    secret = DEFAULT_SECRET;
                }
                String signature = PokeventCrypto.calculateHMAC(freshLocationCheckData, secret);

                JsonObject freshLocationPacket = new JsonObject();
                freshLocationPacket.addProperty("type", "POKEVENT_SYNC_LOCATION");
                freshLocationPacket.addProperty("x", ix); freshLocationPacket.addProperty("y", iy); freshLocationPacket.addProperty("z", iz);
                freshLocationPacket.addProperty("dim", mc.field_1687.method_27983().method_29177().toString());
                freshLocationPacket.addProperty("signature", signature);
                freshLocationPacket.addProperty("in_battle", PokeventCobblemonBridge.isParticipantInActiveBattle(
                        mc.field_1724.method_5477().getString()) ? 1 : 0);

                List<PokeventCobblemonBridge.PartyPokemon> party = PokeventCobblemonBridge.getParty(mc.field_1724);
                JsonArray partyArray = new JsonArray();
                for (PokeventCobblemonBridge.PartyPokemon p : party) {
                    JsonObject pokeObj = new JsonObject();
                    pokeObj.addProperty("species", p.species);
                    pokeObj.addProperty("level", p.level);
                    partyArray.add(pokeObj);
                }
                freshLocationPacket.add("equipped_party_json", partyArray);

                boolean hasIllegal = hasAnyIllegalItems(mc.field_1724);
                freshLocationPacket.addProperty("has_illegal_items", hasIllegal ? 1 : 0);

                sendText(gson.toJson(freshLocationPacket));
            }
        } else if (!isInitialized) {
            ReconnectCoordinator.ensureScheduled(ReconnectCoordinator.Transport.POKEVENT);
        }
    }

    /**
     * Builds a bracketed list of selected item components, such as
     * [lore=['...'],enchantments={levels:{'ns:id':3}}]. It returns "" for an empty stack, when
     * there is no world, or when no component is present.
     */
    public static String getComponentBracketString(class_1799 stack) {
        if (stack.method_7960()) return "";
        class_310 mc = class_310.method_1551();
        if (mc.field_1687 == null) return "";
        class_5455 registries = mc.field_1687.method_30349();

        List<String> components = new ArrayList<>();

        // Each component has its own try so one failure drops only that entry.
        try {
            class_9279 customData = stack.method_57824(class_9334.field_49628);
            if (customData != null) {
                class_2487 nbt = customData.method_57461();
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
                // Single quotes inside the text JSON are escaped because the value is wrapped in
                // single quotes.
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
                    String id = entry.method_40230().map(key -> key.method_29177().toString()).orElse("");
                    // Enchantment entries with no registry key are skipped rather than written
                    // with an empty id.
                    if (id.isEmpty()) continue;
                    int level = enchants.method_57536(entry);
                    enchantList.add("'" + id + "':" + level);
                }
                components.add("enchantments={levels:{" + String.join(",", enchantList) + "}}");
            }
        } catch (Throwable ignored) {}

        if (components.isEmpty()) return "";
        return "[" + String.join(",", components) + "]";
    }

    public static void sendDeath() {
        if (activeWebSocket == null || !isInitialized) return;
        class_310 mc = class_310.method_1551();
        if (mc.field_1724 == null) return;

        String uuid = mc.field_1724.method_5845().replace("-", "").toLowerCase();
        JsonObject checkData = new JsonObject();
        checkData.addProperty("uuid", uuid);
        checkData.addProperty("username", mc.field_1724.method_5477().getString());

        JsonArray invArray = new JsonArray();
        // Every non-empty slot is listed with its id, count and component string.
        for (int i = 0; i < mc.field_1724.method_31548().method_5439(); i++) {
            class_1799 stack = mc.field_1724.method_31548().method_5438(i);
            if (!stack.method_7960()) {
                JsonObject itemObj = new JsonObject();
                String itemId = class_7923.field_41178.method_10221(stack.method_7909()).toString();
                itemObj.addProperty("id", itemId);
                itemObj.addProperty("count", stack.method_7947());
                itemObj.addProperty("nbt", getComponentBracketString(stack));
                invArray.add(itemObj);
            }
        }

        String secret = PhoneDataManager.getState().securitySecret;
        if (secret == null || secret.isEmpty() || "security-secret".equals(secret)) {
            secret = DEFAULT_SECRET;
        }
        // The signature covers only uuid and username, and the inventory is sent unsigned.
        String signature = PokeventCrypto.calculateHMAC(checkData, secret);

        JsonObject packet = new JsonObject();
        packet.addProperty("type", "POKEVENT_DEATH_REPORT");
        packet.addProperty("username", mc.field_1724.method_5477().getString());
        packet.addProperty("signature", signature);
        packet.add("inventory", invArray);

        // The death report goes through the control queue, so it is never dropped as a stale
        // location update. It can still be rejected when that queue is full.
        sendText(gson.toJson(packet));
        VelneZaDiagnostics.info("[Pokevent-WS] Sent Death Report event packet.");
    }

    @Override
    public CompletionStage<?> onText(WebSocket webSocket, CharSequence data, boolean last) {
        // Messages from a stale listener or another socket are handed to the default handler,
        // which only requests the next message. A null activeWebSocket is let through for messages
        // that arrive before thenAccept stores the socket.
        if (connectionGeneration != CONNECTION_GENERATION.get()
                || (activeWebSocket != null && webSocket != activeWebSocket)) {
            return WebSocket.Listener.super.onText(webSocket, data, last);
        }
        // Fragments are accumulated until last is true.
        WebSocketMessageAccumulator.Result accumulated = messageBuffer.append(data, last);
        if (accumulated.status() == WebSocketMessageAccumulator.Status.TOO_LARGE) {
            // 1009 is the WebSocket close code for a message too big. No further message is
            // requested after it.
            webSocket.sendClose(1009, "VelneZa payload too large");
            return null;
        }
        if (accumulated.status() == WebSocketMessageAccumulator.Status.COMPLETE) {
            String message = accumulated.message();
            try {
                // An empty message parses to null, and a payload that is neither an object nor a
                // primitive makes getAsString throw. Both end in the catch below.
                JsonObject json = gson.fromJson(message, JsonObject.class);
                if (json.has("event") && json.has("payload")) {
                    String event = json.get("event").getAsString();
                    if (json.get("payload").isJsonObject()) {
                        JsonObject payload = json.get("payload").getAsJsonObject();
                        // Events are handled on the client thread, not the WebSocket thread.
                        class_310.method_1551().execute(() -> handleEvent(event, payload));
                    } else {
                        String payloadStr = json.get("payload").getAsString();
                        if ("ERROR".equals(event) || "POKEVENT_ERROR".equals(event)) {
                            class_310.method_1551().execute(() -> {
                                class_310 mc = class_310.method_1551();
                                if (mc.field_1724 != null) {
                                    boolean isEn = LanguageUtil.isEnglish();
                                    mc.field_1724.method_7353(class_2561.method_43470((isEn ? "§c§l[Pokévent Error] §e" : "§c§l[Pokévent Erreur] §e") + (isEn ? PokeventTranslation.translateServerString(payloadStr) : payloadStr)), false);
                                    // Server error text containing any of these words removes the
                                    // chest behind the current prompt and clears that prompt.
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
                VelneZaDiagnostics.error("[Pokevent-WS] Invalid payload ({} chars): {}", message.length(), e.getMessage());
            }
        }

        // Without this demand the socket delivers no more onText calls.
        webSocket.request(1);
        return null;
    }

}
