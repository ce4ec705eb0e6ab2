package net.velneza.pokevent;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import java.net.http.WebSocket;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletionStage;
import java.util.concurrent.atomic.AtomicLong;
import net.velneza.client.phone.PhoneDataManager;
import net.velneza.util.VelneZaDiagnostics;
import net.velneza.util.ReconnectCoordinator;
import net.minecraft.class_1657;
import net.minecraft.class_1799;
import net.minecraft.class_310;
import net.minecraft.class_7923;

/**
 * WebSocket listener for the Pokevent transport. The static senders all follow one pattern. A
 * checkData object holding the player's uuid and the action's fields is HMAC-signed. Only the
 * action fields and the signature go into the packet.
 */
public class PokeventWebSocketClient implements WebSocket.Listener {
    private static final Gson gson = new Gson();
    private static volatile boolean isInitialized = false;
    private static volatile WebSocket activeWebSocket = null;
    /**
     * Bumped whenever the active connection is torn down. Each listener keeps the value it was
     * created with, so callbacks from an older socket can tell they are stale.
     */
    private static final AtomicLong CONNECTION_GENERATION = new AtomicLong();
    /**
     * This is shared across listeners and never reset on reconnect, so the 5 second PokéCheck
     * cooldown also spans connections.
     */
    private static long lastPartyCheckTime = 0;
    private final long connectionGeneration;

    /**
     * Drops the request when there is no socket, the connection is not initialized, or
     * mc.field_1724 is null. Every sender below uses the same three guards.
     */
    public static void sendJoinEvent(String username) {
        if (activeWebSocket == null || !isInitialized) return;
        class_310 mc = class_310.method_1551();
        if (mc.field_1724 == null) return;
        // Dashes are removed and the text is lowercased, so the uuid becomes 32 lowercase hex
        // characters. The uuid is signed but never sent, so verifying the signature requires
        // rebuilding checkData with the same uuid and fields on the receiving side.
        String uuid = mc.field_1724.method_5845().replace("-", "").toLowerCase();
        
        JsonObject checkData = new JsonObject();
        checkData.addProperty("uuid", uuid);
        checkData.addProperty("username", username);
        
        String secret = PhoneDataManager.getState().securitySecret;
        // Null, empty, or the literal "security-secret" all fall back to the same fixed secret
        // before signing. Each sender repeats this check.
        if (secret == null || secret.isEmpty() || "security-secret".equals(secret)) secret = "POKEVENT_SECRET_PLACEHOLDER";
        String signature = PokeventCrypto.calculateHMAC(checkData, secret);

        JsonObject packet = new JsonObject();
        packet.addProperty("type", "POKEVENT_JOIN");
        packet.addProperty("username", username);
        packet.addProperty("signature", signature);
        boolean hasIllegal = PokeventTranslation.hasItemsOrPokemonOrBackpack(mc.field_1724);
        // Sent as 1 or 0 rather than a JSON boolean. Like the party below, it is outside the
        // signed data.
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
        // Each entry here carries species and level, while the PokéCheck response sends species
        // and uuid.
        packet.add("equipped_party_json", partyArray);
        
        sendText(gson.toJson(packet));
        VelneZaDiagnostics.info("[Pokevent-WS] Sent Join event request for: " + username);
    }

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
     * This uses queueText and returns whether the message was queued. False means either a failed
     * guard or a refused queue.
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
     * Returns false on a failed guard or when queueText refuses the message. The types array is
     * sent but is not part of the signed data.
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
        // An empty ivs object goes into both checkData and packet, so the signed and sent values
        // agree for that field.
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
     * Answers a PokéCheck request with the current party. Only the socket is checked here, not
     * isInitialized.
     */
    private void respondToPartyCheck() {
        if (activeWebSocket == null) return;

        long now = System.currentTimeMillis();
        // Requests within 5000 ms of the last accepted one are ignored. For example, with requests
        // at t=0 and t=3000 ms, only the first is answered.
        if (now - lastPartyCheckTime < 5000) {
            VelneZaDiagnostics.info("[Pokevent-WS] Ignored redundant PokéCheck request (cooldown).");
            return;
        }
        // The timestamp is stored before the player check, so a request arriving while
        // mc.field_1724 is null still starts the cooldown.
        lastPartyCheckTime = now;

        class_310 mc = class_310.method_1551();
        if (mc.field_1724 == null) return;

        String uuid = mc.field_1724.method_5845().replace("-", "").toLowerCase();
        List<PokeventCobblemonBridge.PartyPokemon> party = PokeventCobblemonBridge.getParty(mc.field_1724);

        JsonArray partyArray = new JsonArray();
        for (PokeventCobblemonBridge.PartyPokemon pokemon : party) {
            JsonObject pokeObj = new JsonObject();
            pokeObj.addProperty("species", pokemon.species);
            // A party member without a uuid is sent with an empty string, so every entry has the
            // same two fields.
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
        // Returns an empty list, not null, when there is no player.
        if (client.field_1724 == null) return speciesList;
        for (PokeventCobblemonBridge.PartyPokemon pokemon : PokeventCobblemonBridge.getParty(client.field_1724)) {
            speciesList.add(pokemon.species);
        }
        return speciesList;
    }

    private static boolean checkPartyFaintedLocal(class_310 client) {
        if (client == null || client.field_1724 == null) return false;
        String myName = client.field_1724.method_5477().getString().toLowerCase();
        // A player already listed in deadPlayers under their lowercased name is reported as not
        // fainted, so the wipe is not counted again.
        if (PokeventState.deadPlayers.contains(myName)) return false;
        return PokeventCobblemonBridge.isPartyFainted(client.field_1724);
    }

    /**
     * An empty stack is never a system item. Matching first checks the lowercased registry id by
     * substring or prefix, then the lowercased display name. A renamed item whose name contains
     * one of the listed words therefore also counts.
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
     * A null player counts as holding nothing. A bag or card album is disallowed in every game
     * state.
     */
    public static boolean hasAnyIllegalItems(class_1657 player) {
        if (player == null) return false;

        if (PokeventTranslation.hasBagOrCardAlbum(player)) {
            return true;
        }

        // WAITING and STARTING, compared case-insensitively, count as the lobby. Any other state,
        // including null, uses the per-slot check below.
        boolean isLobby = "WAITING".equalsIgnoreCase(PokeventState.gameState) || 
                          "STARTING".equalsIgnoreCase(PokeventState.gameState);
        if (isLobby) {
            if (PokeventTranslation.hasItemsOrPokemonOrBackpack(player)) {
                return true;
            }
        } else {
            // Outside the lobby, any non-empty stack that isSystemItem rejects, in any slot the
            // inventory reports, counts as illegal.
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
        
        // Normalization is only used for matching, and the packet carries the original command
        // text. For example, "  /Pokevent start" gives cmdName "pokevent".
        String cleanCmd = command.trim().toLowerCase();
        if (cleanCmd.startsWith("/")) cleanCmd = cleanCmd.substring(1);
        String[] parts = cleanCmd.split("\\s+");
        // Splitting an empty string yields a single empty element, so a bare "/" or blank input
        // stops here.
        if (parts.length == 0 || parts[0].isEmpty()) return;
        String cmdName = parts[0];

        boolean shouldSend = cmdName.equals("werewolf") || cmdName.equals("pokevent") || 
                             cmdName.equals("velneza") || cmdName.equals("annonce") || 
                             cmdName.equals("portalteams") || cmdName.equals("pokecrypto") || 
                             cmdName.equals("parcours");

        if (!shouldSend) return;

        class_310 mc = class_310.method_1551();
        if (mc.field_1724 == null) return;

        // Any failure while building or sending is swallowed, so command logging never interrupts
        // the command itself.
        try {
            JsonObject packet = new JsonObject();
            packet.addProperty("type", "POKEVENT_LOG_COMMAND");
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
            sendText(packet.toString());
        } catch (Exception ignored) {}
    }

    @Override
    public CompletionStage<?> onPing(WebSocket webSocket, ByteBuffer message) {
        // The pong echoes the ping payload. The default implementation then requests the next
        // message.
        webSocket.sendPong(message);
        return WebSocket.Listener.super.onPing(webSocket, message);
    }

    @Override
    public CompletionStage<?> onClose(WebSocket webSocket, int statusCode, String reason) {
        // Only the listener of the current generation tears down shared state, and only if its
        // socket is the active one or none is set. A late close from an older connection therefore
        // cannot clear a newer one.
        if (connectionGeneration == CONNECTION_GENERATION.get()
                && (activeWebSocket == null || webSocket == activeWebSocket)) {
            // Bumping the generation makes a later close or error from this same socket fail the
            // first check, so transportLost is reported once.
            CONNECTION_GENERATION.compareAndSet(connectionGeneration, connectionGeneration + 1L);
            isInitialized = false;
            activeWebSocket = null;
            ReconnectCoordinator.transportLost(ReconnectCoordinator.Transport.POKEVENT, statusCode);
        }
        VelneZaDiagnostics.info("[Pokevent-WS] Closed: " + reason);
        return WebSocket.Listener.super.onClose(webSocket, statusCode, reason);
    }

    @Override
    public void onError(WebSocket webSocket, Throwable error) {
        if (connectionGeneration == CONNECTION_GENERATION.get()
                && (activeWebSocket == null || webSocket == activeWebSocket)) {
            CONNECTION_GENERATION.compareAndSet(connectionGeneration, connectionGeneration + 1L);
            isInitialized = false;
            activeWebSocket = null;
            // An error carries no close status, so 0 is passed.
            ReconnectCoordinator.transportLost(ReconnectCoordinator.Transport.POKEVENT, 0);
        }
        VelneZaDiagnostics.error("[Pokevent-WS] Error: " + error.getMessage());
    }
}
