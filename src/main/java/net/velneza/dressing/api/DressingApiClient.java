/*
 * Singleton HTTP client for the backend's dressing, progression, items and admin endpoints. Every
 * URL is built from the configured backend URL plus "/api/<module>". Player calls check the local
 * session first and short-circuit with a fallback value when it is not validated. Admin calls
 * authenticate with the configured admin secret header. Each request is sent with sendAsync and
 * returns a CompletableFuture. Once a request is sent, HTTP errors, parse errors and transport
 * failures resolve to null, false, an empty string, an empty list or a failed result object, and
 * the future does not complete exceptionally.
 */
package net.velneza.dressing.api;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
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
import java.util.List;
import java.util.Objects;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;

import net.fabricmc.api.EnvType;
import net.fabricmc.loader.api.FabricLoader;
import net.velneza.config.VelneZaConfig;
import net.velneza.dressing.data.DressingCategory;
import net.velneza.dressing.data.DressingItem;
import net.velneza.dressing.data.PlayerData;
import net.velneza.network.BackendSync;
import net.velneza.util.VelneZaHttpRequests;
import net.velneza.util.SharedHttpClient;
import net.minecraft.class_2960;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Client HTTP pour l'API du système de dressing.
 * Base URL resolved at runtime from the backend configuration.
 */
public class DressingApiClient {

    private static final Logger LOGGER = LoggerFactory.getLogger("DressingApiClient");

    private String getBaseUrl(String module) {
        String baseUrl = VelneZaConfig.getResolvedBackendUrl();
        if (baseUrl.endsWith("/")) {
            baseUrl = baseUrl.substring(0, baseUrl.length() - 1);
        }
        return baseUrl + "/api/" + module;
    }

    private String getDressingUrl() {
        return getBaseUrl("dressing");
    }

    private String getAdminUrl() {
        return getBaseUrl("admin");
    }

    /**
     * Starts empty until setAuthToken is called. Only buildGet and buildPost read it, sending it
     * as a Bearer Authorization header; the other request builders never include it.
     */
    private String authToken = "";
    /**
     * Comes from SharedHttpClient rather than being built here, so every request from this class
     * goes through that one instance.
     */
    private final HttpClient httpClient = SharedHttpClient.INSTANCE;

    // ==================== Singleton ====================

    private static final DressingApiClient INSTANCE = new DressingApiClient();

    /**
     * Eager singleton: the instance is created when the class loads, and the private constructor
     * below stops any other instance being made.
     */
    public static DressingApiClient getInstance() {
        return INSTANCE;
    }

    private DressingApiClient() {}

    // ==================== Auth Token ====================

    public void setAuthToken(String token) {
        // Stored as given, with no check. A null token would be concatenated as the text "null"
        // into the Bearer header.
        this.authToken = token;
    }

    /**
     * Builder shared by the equip and unequip calls. X-Player-UUID is the uuid with dashes removed
     * and lowercased, so "AB-CD" becomes "abcd", and a null uuid becomes an empty header.
     * X-Session-Key is added only when BackendSync reports a non-blank key, so callers get a
     * request with or without it and must still add the method, timeout and build.
     */
    private HttpRequest.Builder authenticatedPlayerRequest(String url, String playerUuid) {
        HttpRequest.Builder builder = VelneZaHttpRequests.newBuilder()
                .uri(URI.create(url))
                .header("Content-Type", "application/json")
                .header("X-Player-UUID", playerUuid == null ? "" : playerUuid.replace("-", "").toLowerCase());
        String session = BackendSync.getActiveSessionKey();
        if (session != null && !session.isBlank()) {
            builder.header("X-Session-Key", session);
        }
        return builder;
    }

    // ==================== API Calls ====================

    /**
     * Récupère les données joueur (niveaux + équipement).
     */
    public CompletableFuture<PlayerData> fetchPlayerData(String playerUuid, String username) {
        // No request is sent without a validated session. The future completes with null, so
        // callers must null-check the result.
        if (!isClientValidated()) {
            return CompletableFuture.completedFuture(null);
        }

        // playerUuid goes into the path as given, without URL encoding; only the username query
        // value is encoded.
        String url = getDressingUrl() + "/player/" + playerUuid;
        if (username != null && !username.isEmpty()) {
            // UTF-8 is always a supported charset, so the catch only satisfies the checked
            // exception. If it ever fired, the URL would be sent without the username parameter.
            try { url += "?username=" + URLEncoder.encode(username, "UTF-8"); } catch (Exception ignored) {}
        }

        // Plain GET with no session or player header, unlike the mutation calls that use
        // authenticatedPlayerRequest.
        HttpRequest request = VelneZaHttpRequests.newBuilder()
                .uri(URI.create(url))
                .header("Content-Type", "application/json")
                .GET()
                .timeout(Duration.ofSeconds(10))
                .build();

        // A non-200 status and a transport failure both give null. A body that fails to parse also
        // gives null, through parsePlayerData.
        return httpClient.sendAsync(request, HttpResponse.BodyHandlers.ofString())
                .thenApply(response -> {
                    if (response.statusCode() != 200) {
                        LOGGER.error("[Dressing] fetchPlayerData HTTP {}", response.statusCode());
                        return null;
                    }
                    return parsePlayerData(playerUuid, response.body());
                })
                .exceptionally(ex -> {
                    LOGGER.error("[Dressing] fetchPlayerData error: {}", ex.getMessage());
                    return null;
                });
    }

    /**
     * Retrieves a remote player's public cosmetic loadout using a minecraft uuid or username.
     */
    public CompletableFuture<JsonObject> fetchPublicCosmetics(String identifier) {
        // A null or empty identifier is rejected before the session check. Both cases complete
        // with null without contacting the backend.
        if (identifier == null || identifier.isEmpty() || !isClientValidated()) {
            return CompletableFuture.completedFuture(null);
        }

        String url = getDressingUrl() + "/player/";
        // Encoding keeps a username with spaces or special characters inside a single path
        // segment. For example, "a b" becomes "a+b". The raw fallback is only reached if encoding
        // throws.
        try {
            url += URLEncoder.encode(identifier, "UTF-8") + "/cosmetics";
        } catch (Exception ignored) {
            url += identifier + "/cosmetics";
        }

        HttpRequest request = VelneZaHttpRequests.newBuilder()
                .uri(URI.create(url))
                .header("Content-Type", "application/json")
                .GET()
                .timeout(Duration.ofSeconds(10))
                .build();

        return httpClient.sendAsync(request, HttpResponse.BodyHandlers.ofString())
                .thenApply(response -> {
                    if (response.statusCode() != 200) {
                        LOGGER.error("[Dressing] fetchPublicCosmetics HTTP {}", response.statusCode());
                        return null;
                    }
                    try {
                        // The body must be a JSON object. An array or primitive makes
                        // getAsJsonObject throw, which is logged here and turned into null.
                        return JsonParser.parseString(response.body()).getAsJsonObject();
                    } catch (Exception e) {
                        LOGGER.error("[Dressing] fetchPublicCosmetics parsing error: {}", e.getMessage());
                        return null;
                    }
                })
                .exceptionally(ex -> {
                    LOGGER.error("[Dressing] fetchPublicCosmetics error: {}", ex.getMessage());
                    return null;
                });
    }

    /** Resolve battle music for the local player and an optional opponent. */
    public CompletableFuture<JsonObject> resolveBattleMusic(
            String localIdentifier, String opponentIdentifier, String battleId) {
        // The local identifier always comes first; the opponent is appended only when non-blank.
        // For example, ("x", " ", id) sends participants ["x"].
        List<String> participants = new ArrayList<>();
        participants.add(localIdentifier);
        if (opponentIdentifier != null && !opponentIdentifier.isBlank()) {
            participants.add(opponentIdentifier);
        }
        return resolveBattleMusic(localIdentifier, participants, battleId);
    }

    public CompletableFuture<JsonObject> resolveBattleMusic(
            String localIdentifier, List<String> participantIdentifiers, String battleId) {
        // localIdentifier is required even though it is also sent separately from the participant
        // list. Without it there is nothing to put in the X-Player-UUID header below.
        if (localIdentifier == null || localIdentifier.isBlank() || !isClientValidated()) {
            return CompletableFuture.completedFuture(null);
        }

        JsonObject body = new JsonObject();
        body.addProperty("localIdentifier", localIdentifier);
        JsonArray participantArray = new JsonArray();
        // A null list gives an empty participant array. Null and blank entries are dropped, and
        // duplicates are kept in their original order.
        if (participantIdentifiers != null) {
            participantIdentifiers.stream()
                .filter(Objects::nonNull)
                .filter(identifier -> !identifier.isBlank())
                .forEach(participantArray::add);
        }
        body.add("participantIdentifiers", participantArray);
        // Client wall-clock time in milliseconds at the moment the body is built, not when the
        // request actually leaves.
        body.addProperty("clientRequestAtMs", System.currentTimeMillis());
        // battleId is omitted from the body entirely when null or blank, instead of being sent
        // empty.
        if (battleId != null && !battleId.isBlank()) {
            body.addProperty("battleId", battleId);
        }

        // The header is normalized the same way as in authenticatedPlayerRequest, but without a
        // session key. A username identifier is only lowercased: "Steve" becomes "steve".
        HttpRequest request = VelneZaHttpRequests.newBuilder()
                .uri(URI.create(getDressingUrl() + "/battle-music/resolve"))
                .header("Content-Type", "application/json")
                .header("X-Player-UUID", localIdentifier.replace("-", "").toLowerCase())
                .POST(HttpRequest.BodyPublishers.ofString(body.toString()))
                .timeout(Duration.ofSeconds(10))
                .build();

        return httpClient.sendAsync(request, HttpResponse.BodyHandlers.ofString())
                .thenApply(response -> {
                    if (response.statusCode() != 200) {
                        // Unlike the other calls, this logs the response body as well as the
                        // status.
                        LOGGER.error("[Dressing] resolveBattleMusic HTTP {}: {}", response.statusCode(), response.body());
                        return null;
                    }
                    try {
                        return JsonParser.parseString(response.body()).getAsJsonObject();
                    } catch (Exception e) {
                        LOGGER.error("[Dressing] resolveBattleMusic parsing error: {}", e.getMessage());
                        return null;
                    }
                })
                .exceptionally(ex -> {
                    LOGGER.error("[Dressing] resolveBattleMusic error: {}", ex.getMessage());
                    return null;
                });
    }

    /**
     * Récupère les items d'une catégorie.
     */
    public CompletableFuture<List<DressingItem>> fetchItems(String playerUuid, DressingCategory category) {
        if (!isClientValidated()) {
            return CompletableFuture.completedFuture(new ArrayList<>());
        }

        // The category id is URL-encoded into the query; playerUuid is inserted into the path raw.
        String url = getDressingUrl() + "/player/" + playerUuid + "/items?category=";
        try { url += URLEncoder.encode(category.id, "UTF-8"); } catch (Exception e) { url += category.id; }

        HttpRequest request = VelneZaHttpRequests.newBuilder()
                .uri(URI.create(url))
                .header("Content-Type", "application/json")
                .GET()
                .timeout(Duration.ofSeconds(10))
                .build();

        return httpClient.sendAsync(request, HttpResponse.BodyHandlers.ofString())
                .thenApply(response -> {
                    if (response.statusCode() != 200) {
                        LOGGER.error("[Dressing] fetchItems HTTP {}", response.statusCode());
                        // Failures give a fresh empty list, never null, so callers can iterate the
                        // result directly.
                        return new ArrayList<DressingItem>();
                    }
                    return parseItems(response.body(), category);
                })
                .exceptionally(ex -> {
                    LOGGER.error("[Dressing] fetchItems error: {}", ex.getMessage());
                    return new ArrayList<>();
                });
    }

    /**
     * Result of an equipment mutation request: success flag, HTTP status,
     * backend code and error message.
     */
    public static final class MutationResult {
        /**
         * Immutable outcome of an equip or unequip. status is 200 on success, the HTTP status on
         * rejection, 401 for the local no-session case and 0 when no HTTP response arrived.
         */
        public final boolean success;
        public final int status;
        public final String code;
        public final String error;

        public MutationResult(boolean success, int status, String code, String error) {
            this.success = success;
            this.status = status;
            // code and error are normalized from null to "", so readers can compare them without
            // null checks. For example, a network exception with a null message yields error "".
            this.code = code == null ? "" : code;
            this.error = error == null ? "" : error;
        }
    }

    /**
     * Équipe un item.
     */
    public CompletableFuture<Boolean> equipItem(String playerUuid, String username, String itemId, String categoryId, int slotIndex) {
        // Collapses the detailed result to its success flag, so status, code and error are
        // discarded.
        return equipItemDetailed(playerUuid, username, itemId, categoryId, slotIndex)
                .thenApply(result -> result.success);
    }

    /** Same as {@link #equipItem} but exposes the HTTP outcome (status + code). */
    public CompletableFuture<MutationResult> equipItemDetailed(String playerUuid, String username, String itemId, String categoryId, int slotIndex) {
        if (!isClientValidated()) {
            // Synthesized locally, with no request sent. It mirrors an HTTP 401 so callers can
            // handle a missing session the same way as a server rejection.
            return CompletableFuture.completedFuture(new MutationResult(false, 401, "session_required", "Session not validated"));
        }

        String url = getDressingUrl() + "/player/" + playerUuid + "/equip";
        // The username, when present, travels as a query parameter. The JSON body carries only the
        // item, category and slot.
        if (username != null && !username.isEmpty()) {
            try { url += "?username=" + URLEncoder.encode(username, "UTF-8"); } catch (Exception ignored) {}
        }
        JsonObject body = new JsonObject();
        body.addProperty("itemId", itemId);
        body.addProperty("category", categoryId);
        body.addProperty("slot", slotIndex);

        // Goes through authenticatedPlayerRequest, so the session key header is attached when one
        // exists.
        HttpRequest request = authenticatedPlayerRequest(url, playerUuid)
                .POST(HttpRequest.BodyPublishers.ofString(body.toString()))
                .timeout(Duration.ofSeconds(10))
                .build();

        return httpClient.sendAsync(request, HttpResponse.BodyHandlers.ofString())
                .thenApply(response -> {
                    if (response.statusCode() == 200) {
                        return new MutationResult(true, 200, "", "");
                    }
                    // Status-based defaults, overridden by the body's "code" and "error" fields
                    // when present and non-null. For example, a 409 response with
                    // {"code":"locked"} yields code "locked" and error "Server error (HTTP 409)".
                    String code = "http_" + response.statusCode();
                    String error = "Server error (HTTP " + response.statusCode() + ")";
                    // The code assignment can succeed before a later field throws. In that case
                    // the overridden code is kept while error stays at its default.
                    try {
                        JsonObject json = JsonParser.parseString(response.body()).getAsJsonObject();
                        if (json.has("code") && !json.get("code").isJsonNull()) {
                            code = json.get("code").getAsString();
                        }
                        if (json.has("error") && !json.get("error").isJsonNull()) {
                            error = json.get("error").getAsString();
                        }
                    } catch (Exception ignored) {
                        // Body was not JSON: keep status-based code.
                    }
                    return new MutationResult(false, response.statusCode(), code, error);
                })
                .exceptionally(ex -> {
                    LOGGER.error("[Dressing] equipItem error: {}", ex.getMessage());
                    // Status 0 marks that no HTTP response was received, which separates transport
                    // failures from server rejections.
                    return new MutationResult(false, 0, "network_error", ex.getMessage());
                });
    }

    /**
     * Enlève un item d'un slot.
     */
    public CompletableFuture<Boolean> unequipItem(String playerUuid, String username, String categoryId, int slotIndex) {
        // Username variant of the boolean unequip. It sends the same request as
        // unequipItemDetailed but keeps only whether the status was 200.
        if (!isClientValidated()) {
            return CompletableFuture.completedFuture(false);
        }

        String url = getDressingUrl() + "/player/" + playerUuid + "/unequip";
        if (username != null && !username.isEmpty()) {
            try { url += "?username=" + URLEncoder.encode(username, "UTF-8"); } catch (Exception ignored) {}
        }
        JsonObject body = new JsonObject();
        body.addProperty("category", categoryId);
        body.addProperty("slot", slotIndex);

        HttpRequest request = authenticatedPlayerRequest(url, playerUuid)
                .POST(HttpRequest.BodyPublishers.ofString(body.toString()))
                .timeout(Duration.ofSeconds(10))
                .build();

        // Only status 200 counts as success, and the response body is never read.
        return httpClient.sendAsync(request, HttpResponse.BodyHandlers.ofString())
                .thenApply(response -> response.statusCode() == 200)
                .exceptionally(ex -> {
                    LOGGER.error("[Dressing] unequipItem error: {}", ex.getMessage());
                    return false;
                });
    }

    /** Same as the boolean variant but exposes the HTTP status and backend code. */
    public CompletableFuture<MutationResult> unequipItemDetailed(String playerUuid, String username, String categoryId, int slotIndex) {
        if (!isClientValidated()) {
            return CompletableFuture.completedFuture(new MutationResult(false, 401, "session_required", "Session not validated"));
        }
        // Builds the same request as the boolean variant. The response body is not parsed here, so
        // on failure the code is always "http_<status>".
        String url = getDressingUrl() + "/player/" + playerUuid + "/unequip";
        if (username != null && !username.isEmpty()) {
            try { url += "?username=" + URLEncoder.encode(username, "UTF-8"); } catch (Exception ignored) {}
        }
        JsonObject body = new JsonObject();
        body.addProperty("category", categoryId);
        body.addProperty("slot", slotIndex);

        HttpRequest request = authenticatedPlayerRequest(url, playerUuid)
                .POST(HttpRequest.BodyPublishers.ofString(body.toString()))
                .timeout(Duration.ofSeconds(10)).build();
        return httpClient.sendAsync(request, HttpResponse.BodyHandlers.ofString())
                .thenApply(response -> response.statusCode() == 200
                        ? new MutationResult(true, 200, "", "")
                        : new MutationResult(false, response.statusCode(), "http_" + response.statusCode(),
                                "Server error (HTTP " + response.statusCode() + ")"))
                .exceptionally(ex -> {
                    LOGGER.error("[Dressing] unequipItem error: {}", ex.getMessage());
                    return new MutationResult(false, 0, "network_error", ex.getMessage());
                });
    }

    /**
     * Enlève un item d'un slot.
     */
    public CompletableFuture<Boolean> unequipItem(String playerUuid, String categoryId, int slotIndex) {
        // Overload without a username, so the URL has no query string. The rest matches the
        // username variant.
        if (!isClientValidated()) {
            return CompletableFuture.completedFuture(false);
        }

        JsonObject body = new JsonObject();
        body.addProperty("category", categoryId);
        body.addProperty("slot", slotIndex);

        HttpRequest request = authenticatedPlayerRequest(getDressingUrl() + "/player/" + playerUuid + "/unequip", playerUuid)
                .POST(HttpRequest.BodyPublishers.ofString(body.toString()))
                .timeout(Duration.ofSeconds(10))
                .build();

        return httpClient.sendAsync(request, HttpResponse.BodyHandlers.ofString())
                .thenApply(response -> response.statusCode() == 200)
                .exceptionally(ex -> {
                    LOGGER.error("[Dressing] unequipItem error: {}", ex.getMessage());
                    return false;
                });
    }

    // ==================== HTTP Helpers ====================

    private HttpRequest buildGet(String path) {
        // GET against the dressing module. This and buildPost are the only builders that add the
        // Bearer token from setAuthToken.
        return VelneZaHttpRequests.newBuilder()
                .uri(URI.create(getDressingUrl() + path))
                .header("Content-Type", "application/json")
                .header("Authorization", "Bearer " + authToken)
                .GET()
                .timeout(Duration.ofSeconds(10))
                .build();
    }

    /**
     * POST counterpart of buildGet: same headers, with jsonBody sent as a string.
     */
    private HttpRequest buildPost(String path, String jsonBody) {
        return VelneZaHttpRequests.newBuilder()
                .uri(URI.create(getDressingUrl() + path))
                .header("Content-Type", "application/json")
                .header("Authorization", "Bearer " + authToken)
                .POST(HttpRequest.BodyPublishers.ofString(jsonBody))
                .timeout(Duration.ofSeconds(10))
                .build();
    }

    // ==================== Admin / Role API ====================

    /**
     * Vérifie le rôle d'un joueur via le backend.
     * Retourne le rôle, ou "" si aucun.
     */
    public CompletableFuture<String> checkStaffRole(String playerUuid) {
        // An empty string means no role, no session or any failure. The 5 second timeout is
        // shorter than most calls here.
        if (!isClientValidated()) return CompletableFuture.completedFuture("");
        HttpRequest req = VelneZaHttpRequests.newBuilder()
                .uri(URI.create(getAdminUrl() + "/check/" + playerUuid))
                .header("Content-Type", "application/json")
                .GET()
                .timeout(Duration.ofSeconds(5))
                .build();

        return httpClient.sendAsync(req, HttpResponse.BodyHandlers.ofString())
                .thenApply(response -> {
                    if (response.statusCode() != 200) return "";
                    // A non-object body, or a "role" that is JSON null or not a primitive, makes
                    // these calls throw inside thenApply. The exceptionally stage below turns that
                    // into "".
                    JsonObject obj = JsonParser
                            .parseString(response.body()).getAsJsonObject();
                    return obj.has("role") ? obj.get("role").getAsString() : "";
                })
                .exceptionally(ex -> "");
    }

    /**
     * Débloque un item pour un joueur (admin uniquement).
     */
    public CompletableFuture<Boolean> unlockItem(String playerUuid, String username, String itemId) {
        if (!isClientValidated()) {
            return CompletableFuture.completedFuture(false);
        }

        // Both playerUuid and itemId go into the path raw; only the username query value is
        // encoded.
        String url = getDressingUrl() + "/player/" + playerUuid + "/unlock/" + itemId;
        if (username != null && !username.isEmpty()) {
            try { url += "?username=" + URLEncoder.encode(username, "UTF-8"); } catch (Exception ignored) {}
        }
        // The secret is read from config on every call and sent as-is in the x-lw-admin-secret
        // header. No session check protects this call besides the isClientValidated test above.
        String adminToken = VelneZaConfig.getItemAdminToken();
        HttpRequest request = VelneZaHttpRequests.newBuilder()
                .uri(URI.create(url))
                .header("Content-Type", "application/json")
                .header("x-lw-admin-secret", adminToken)
                .POST(HttpRequest.BodyPublishers.noBody())
                .timeout(Duration.ofSeconds(10))
                .build();

        return httpClient.sendAsync(request, HttpResponse.BodyHandlers.ofString())
                .thenApply(response -> {
                    // 403 is the only status that is logged. Any other non-200 status returns
                    // false silently.
                    if (response.statusCode() == 403) {
                        LOGGER.error("[Dressing] unlockItem: Forbidden (admin token invalide ou absent)");
                        return false;
                    }
                    return response.statusCode() == 200;
                })
                .exceptionally(ex -> false);
    }

    // ==================== Parsing ====================

    private PlayerData parsePlayerData(String uuid, String json) {
        try {
            JsonObject obj = JsonParser.parseString(json).getAsJsonObject();

            // globalLevel and expertiseLevel are required. If either is missing, get returns null,
            // the resulting exception is caught below and the whole result becomes null. The XP
            // fields default to 0, 100 and 0 percent.
            int globalLevel = obj.get("globalLevel").getAsInt();
            int expertiseLevel = obj.get("expertiseLevel").getAsInt();
            int globalXp = obj.has("globalXp") ? obj.get("globalXp").getAsInt() : 0;
            int globalXpRequired = obj.has("globalXpRequired") ? obj.get("globalXpRequired").getAsInt() : 100;
            double globalXpPercent = obj.has("globalXpPercent") ? obj.get("globalXpPercent").getAsDouble() : 0;

            PlayerData data = new PlayerData(uuid, globalLevel, expertiseLevel);
            // The levels are passed to the constructor and then again, together with the XP
            // values, through updateLevels.
            data.updateLevels(globalLevel, expertiseLevel, globalXp, globalXpRequired, globalXpPercent);

            if (obj.has("equipped")) {
                JsonObject equipped = obj.getAsJsonObject("equipped");
                // For each category, the first key that matches wins, tried in this order: apiKey,
                // enum name, id, then a case-insensitive scan of every key. Categories with no
                // matching key are skipped and stay unequipped.
                for (DressingCategory cat : DressingCategory.values()) {
                    JsonArray slotsArray;

                    String matchedKey = null;
                    if (equipped.has(cat.apiKey)) {
                        matchedKey = cat.apiKey;
                    } else if (equipped.has(cat.name())) {
                        matchedKey = cat.name();
                    } else if (equipped.has(cat.id)) {
                        matchedKey = cat.id;
                    } else {
                        // Clé avec variations de casse
                        for (String key : equipped.keySet()) {
                            if (key.equalsIgnoreCase(cat.apiKey)
                                    || key.equalsIgnoreCase(cat.name())
                                    || key.equalsIgnoreCase(cat.id)) {
                                matchedKey = key;
                                break;
                            }
                        }
                    }

                    // getAsJsonArray casts the value. A matched key holding a non-array value
                    // throws, and that fails the whole parsePlayerData call rather than just this
                    // category.
                    if (matchedKey != null) slotsArray = equipped.getAsJsonArray(matchedKey);
                    else continue;

                    // Each slot entry must have a numeric "slot"; a missing one aborts the whole
                    // parse. An item that parseItem rejects is skipped only for its own slot.
                    for (JsonElement el : slotsArray) {
                        JsonObject slotObj = el.getAsJsonObject();
                        int slotIndex = slotObj.get("slot").getAsInt();
                        DressingItem item = parseItem(slotObj.getAsJsonObject("item"), cat);
                        if (item != null) {
                            data.equip(cat, slotIndex, item);
                        }
                    }
                }
            }

            return data;
        } catch (Exception e) {
            LOGGER.error("[Dressing] parsePlayerData error: {}", e.getMessage());
            return null;
        }
    }

    /**
     * The list is filled as items are parsed. A malformed element or a non-array body stops the
     * loop, but the items collected so far are still returned.
     */
    private List<DressingItem> parseItems(String json, DressingCategory category) {
        List<DressingItem> list = new ArrayList<>();
        try {
            JsonArray array = JsonParser.parseString(json).getAsJsonArray();
            for (JsonElement el : array) {
                DressingItem item = parseItem(el.getAsJsonObject(), category);
                if (item != null) list.add(item);
            }
        } catch (Exception e) {
            LOGGER.error("[Dressing] parseItems error: {}", e.getMessage());
        }
        return list;
    }

    /**
     * Only "id" and "name" are required; any failure returns null and the caller skips the entry.
     * Missing optional fields default as follows: tradable true, owned true, equipped false, slot
     * -1, rarity "COMMON", author "Soon" and type taken from the category display name.
     */
    private DressingItem parseItem(JsonObject obj, DressingCategory category) {
        try {
            String id = obj.get("id").getAsString();
            String name = obj.get("name").getAsString();
            String nameEn = obj.has("name_en") && !obj.get("name_en").isJsonNull()
                    ? obj.get("name_en").getAsString() : "";
            String rarityStr = obj.has("rarity") ? obj.get("rarity").getAsString() : "COMMON";
            String desc = obj.has("description") ? obj.get("description").getAsString() : "";
            String descEn = obj.has("description_en") && !obj.get("description_en").isJsonNull()
                    ? obj.get("description_en").getAsString() : "";
            String author = obj.has("author") ? obj.get("author").getAsString() : "Soon";
            String type = obj.has("itemType") ? obj.get("itemType").getAsString() : category.getDisplayName();
            boolean tradable = !obj.has("isTradable") || obj.get("isTradable").getAsBoolean();
            boolean owned = !obj.has("owned") || obj.get("owned").getAsBoolean();
            boolean equipped = obj.has("equipped") && obj.get("equipped").getAsBoolean();
            int slot = obj.has("equippedSlot") ? obj.get("equippedSlot").getAsInt() : -1;

            // The rarity text is converted by DressingItem.Rarity.fromApi. "COMMON" is passed when
            // the field is absent.
            DressingItem.Rarity rarity = DressingItem.Rarity.fromApi(rarityStr);

            // Texture dérivée de l'id dans textures/gui/dressing/
            String idSafe = id.replace(":", "_").replace("/", "_");
            // Colons and slashes become underscores before the id is used as a file name. For
            // example, id "hats:red/cap" maps to textures/gui/dressing/hats_red_cap.png in the
            // "velneza" namespace.
            class_2960 texture = class_2960.method_60655("velneza", "textures/gui/dressing/" + idSafe + ".png");

            return new DressingItem(id, name, nameEn, category, rarity,
                    texture, desc, descEn, author, type, tradable, owned, equipped, slot);
        } catch (Exception e) {
            LOGGER.error("[Dressing] parseItem error: {}", e.getMessage());
            return null;
        }
    }

    // ==================== Progression Admin ====================

    /**
     * Accorde de l'XP à un joueur via l'endpoint admin du backend progression.
     * POST /api/progression/admin/grant-xp
     */
    public CompletableFuture<BackendSync.QuestUpdateResponse> grantXp(
            String playerUuid, String username, int amount, String xpType, String domain) {
        // Passes a null admin uuid, which makes the overload fall back to the local player's uuid.
        return grantXp(playerUuid, username, amount, xpType, domain, null);
    }

    /** Overload avec UUID admin explicite. */
    public CompletableFuture<BackendSync.QuestUpdateResponse> grantXp(
            String playerUuid, String username, int amount, String xpType, String domain, String adminUuid) {
        if (!isClientValidated()) {
            return CompletableFuture.completedFuture(null);
        }

        // Targets the progression module rather than dressing, with the username as an optional
        // query parameter. The fixed reason text is sent in the body.
        String url = getBaseUrl("progression") + "/admin/grant-xp";
        if (username != null && !username.isEmpty()) {
            try { url += "?username=" + URLEncoder.encode(username, "UTF-8"); } catch (Exception ignored) {}
        }
        JsonObject body = new JsonObject();
        body.addProperty("uuid", playerUuid);
        body.addProperty("amount", amount);
        body.addProperty("xp_type", xpType);
        body.addProperty("domain", domain);
        body.addProperty("reason", "Commande Admin");

        // An explicit non-empty adminUuid wins. Otherwise the local player's normalized uuid is
        // used, which is "" on a dedicated server or when no player is loaded.
        String selfUuid = (adminUuid != null && !adminUuid.isEmpty()) ? adminUuid : getClientPlayerUuid();
        String adminToken = VelneZaConfig.getItemAdminToken();
        HttpRequest request = VelneZaHttpRequests.newBuilder()
                .uri(URI.create(url))
                .header("Content-Type", "application/json")
                .header("x-lw-admin-secret", adminToken)
                .header("x-player-uuid", selfUuid)
                .POST(HttpRequest.BodyPublishers.ofString(body.toString()))
                .timeout(Duration.ofSeconds(10))
                .build();

        return httpClient.sendAsync(request, HttpResponse.BodyHandlers.ofString())
                .thenApply(response -> {
                    if (response.statusCode() == 403) {
                        LOGGER.error("[Dressing] grantXp: Forbidden (admin token invalide ou absent)");
                        return null;
                    }
                    // A non-200 status gives null. A body Gson cannot map throws inside thenApply,
                    // and the exceptionally stage below also turns that into null.
                    if (response.statusCode() != 200) return null;
                    return new Gson().fromJson(response.body(), BackendSync.QuestUpdateResponse.class);
                })
                .exceptionally(ex -> null);
    }

    // ==================== Admin Item Browser ====================

    /** Résumé léger d'un item depuis l'API admin. */
    public static class DressingItemSummary {
        /**
         * Lightweight catalogue row. Category and rarity are kept as the raw strings from the API
         * rather than converted to the enums used by DressingItem.
         */
        public final String id;
        public final String name;
        public final String nameEn;
        public final String category;
        public final String rarity;
        public final String description;
        public final String author;
        public final boolean active;

        public DressingItemSummary(String id, String name, String nameEn, String category,
                                   String rarity, String description, String author, boolean active) {
            this.id = id;
            this.name = name;
            this.nameEn = nameEn;
            this.category = category;
            this.rarity = rarity;
            this.description = description;
            this.author = author;
            this.active = active;
        }
    }

    /**
     * Récupère tous les items du catalogue (admin uniquement).
     * GET /api/dressing/admin/list
     */
    public CompletableFuture<List<DressingItemSummary>> fetchAllItems() {
        // Unlike the player calls, there is no session check here; the request relies only on the
        // admin secret header.
        String url = getDressingUrl() + "/admin/list";
        String adminToken = VelneZaConfig.getItemAdminToken();
        HttpRequest request = VelneZaHttpRequests.newBuilder()
                .uri(URI.create(url))
                .header("Content-Type", "application/json")
                .header("x-lw-admin-secret", adminToken)
                .GET()
                .timeout(Duration.ofSeconds(5))
                .build();

        return httpClient.sendAsync(request, HttpResponse.BodyHandlers.ofString())
                .thenApply(response -> {
                    List<DressingItemSummary> items = new ArrayList<>();
                    // A non-200 status gives an empty list, and a parse failure part way through
                    // keeps the rows already collected.
                    if (response.statusCode() != 200) return items;
                    try {
                        JsonArray arr = JsonParser.parseString(response.body()).getAsJsonArray();
                        for (JsonElement el : arr) {
                            JsonObject obj = el.getAsJsonObject();
                            // Rows without "id" or "name" are skipped. is_active is read as an
                            // integer: an absent value or any non-zero value means active, and 0
                            // means inactive.
                            if (obj.has("id") && obj.has("name")) {
                                items.add(new DressingItemSummary(
                                        obj.get("id").getAsString(),
                                        obj.get("name").getAsString(),
                                        stringOrEmpty(obj, "name_en"),
                                        stringOrEmpty(obj, "category"),
                                        stringOrDefault(obj, "rarity", "COMMON"),
                                        stringOrEmpty(obj, "description"),
                                        stringOrDefault(obj, "author", "Soon"),
                                        !obj.has("is_active") || obj.get("is_active").getAsInt() != 0
                                ));
                            }
                        }
                    } catch (Exception e) {
                        LOGGER.error("[Dressing] fetchAllItems parse error: {}", e.getMessage());
                    }
                    return items;
                })
                .exceptionally(ex -> new ArrayList<>());
    }

    /**
     * Récupère tous les items backpack.
     * GET /api/items/templates
     */
    public CompletableFuture<List<DressingItemSummary>> fetchAllBackpackItems() {
        // Same summary shape, but read from the items module. template_id serves as the id,
        // description and author are always empty, and every row is marked active.
        String url = getBaseUrl("items") + "/templates";
        String adminToken = VelneZaConfig.getItemAdminToken();
        HttpRequest request = VelneZaHttpRequests.newBuilder()
                .uri(URI.create(url))
                .header("Content-Type", "application/json")
                .header("x-lw-admin-secret", adminToken)
                .GET()
                .timeout(Duration.ofSeconds(5))
                .build();

        return httpClient.sendAsync(request, HttpResponse.BodyHandlers.ofString())
                .thenApply(response -> {
                    List<DressingItemSummary> items = new ArrayList<>();
                    if (response.statusCode() != 200) return items;
                    try {
                        JsonArray arr = JsonParser.parseString(response.body()).getAsJsonArray();
                        for (JsonElement el : arr) {
                            JsonObject obj = el.getAsJsonObject();
                            if (obj.has("template_id") && obj.has("name")) {
                                items.add(new DressingItemSummary(
                                        obj.get("template_id").getAsString(),
                                        obj.get("name").getAsString(),
                                        stringOrEmpty(obj, "name_en"),
                                        stringOrEmpty(obj, "category"),
                                        stringOrDefault(obj, "rarity", "COMMON"),
                                        "",
                                        "",
                                        true
                                ));
                            }
                        }
                    } catch (Exception e) {
                        LOGGER.error("[Dressing] fetchAllBackpackItems parse error: {}", e.getMessage());
                    }
                    return items;
                })
                .exceptionally(ex -> new ArrayList<>());
    }

    /** Renomme un cosmétique existant. PUT /api/dressing/admin/{id}. */
    public CompletableFuture<Boolean> updateCosmeticDisplayName(String itemId, String displayName) {
        // Both arguments must be non-blank. The id is encoded with the Charset overload, which
        // throws no checked exception, and the name is trimmed before sending.
        if (itemId == null || itemId.isBlank() || displayName == null || displayName.isBlank()) {
            return CompletableFuture.completedFuture(false);
        }
        String encodedId = URLEncoder.encode(itemId, StandardCharsets.UTF_8);
        JsonObject body = new JsonObject();
        body.addProperty("name", displayName.trim());
        HttpRequest request = VelneZaHttpRequests.newBuilder()
                .uri(URI.create(getDressingUrl() + "/admin/" + encodedId))
                .header("Content-Type", "application/json")
                .header("x-lw-admin-secret", VelneZaConfig.getItemAdminToken())
                .PUT(HttpRequest.BodyPublishers.ofString(body.toString()))
                .timeout(Duration.ofSeconds(8))
                .build();
        return httpClient.sendAsync(request, HttpResponse.BodyHandlers.ofString())
                .thenApply(response -> response.statusCode() == 200)
                .exceptionally(ex -> false);
    }

    /** Résultat du déblocage global {@link #unlockAllItems}. */
    public record UnlockAllResult(boolean success, int added, int alreadyOwned, int total) {
    }

    /**
     * Débloque tous les items du catalogue dressing pour un joueur.
     * POST /player/{uuid}/unlock-all
     */
    public CompletableFuture<UnlockAllResult> unlockAllItems(String playerUuid, String username) {
        // The username goes in the JSON body here rather than the query string. When it is blank
        // the body is just {}.
        JsonObject body = new JsonObject();
        if (username != null && !username.isBlank()) {
            body.addProperty("username", username);
        }
        HttpRequest request = VelneZaHttpRequests.newBuilder()
                .uri(URI.create(getDressingUrl() + "/player/" + playerUuid + "/unlock-all"))
                .header("Content-Type", "application/json")
                .header("x-lw-admin-secret", VelneZaConfig.getItemAdminToken())
                .POST(HttpRequest.BodyPublishers.ofString(body.toString()))
                .timeout(Duration.ofSeconds(15))
                .build();
        // A non-200 status, an unparsable body and a transport failure all produce the same
        // result: success false with all counts 0. success is true only when the body contains
        // "success": true.
        return httpClient.sendAsync(request, HttpResponse.BodyHandlers.ofString())
                .thenApply(response -> {
                    if (response.statusCode() != 200) {
                        return new UnlockAllResult(false, 0, 0, 0);
                    }
                    try {
                        JsonObject json = JsonParser.parseString(response.body()).getAsJsonObject();
                        return new UnlockAllResult(
                                json.has("success") && json.get("success").getAsBoolean(),
                                json.has("added") ? json.get("added").getAsInt() : 0,
                                json.has("already_owned") ? json.get("already_owned").getAsInt() : 0,
                                json.has("total") ? json.get("total").getAsInt() : 0);
                    } catch (Exception e) {
                        return new UnlockAllResult(false, 0, 0, 0);
                    }
                })
                .exceptionally(ex -> new UnlockAllResult(false, 0, 0, 0));
    }

    /**
     * Shorthand for stringOrDefault with "" as the fallback.
     */
    private static String stringOrEmpty(JsonObject obj, String key) {
        return stringOrDefault(obj, key, "");
    }

    private static String stringOrDefault(JsonObject obj, String key, String fallback) {
        // An absent key or a JSON null both yield the fallback. A non-primitive value makes
        // getAsString throw to the caller, which the fetch methods catch around their parse loop.
        return obj.has(key) && !obj.get(key).isJsonNull() ? obj.get(key).getAsString() : fallback;
    }

    /**
     * Récupère tous les IDs d'items (débloqués ou non).
     * GET /api/dressing/admin/list
     */
    public CompletableFuture<List<String>> fetchAllItemIds() {
        // Same endpoint as fetchAllItems, but collects only ids and keeps rows that have no name.
        String url = getDressingUrl() + "/admin/list";
        String adminToken = VelneZaConfig.getItemAdminToken();
        HttpRequest request = VelneZaHttpRequests.newBuilder()
                .uri(URI.create(url))
                .header("Content-Type", "application/json")
                .header("x-lw-admin-secret", adminToken)
                .GET()
                .timeout(Duration.ofSeconds(5))
                .build();

        return httpClient.sendAsync(request, HttpResponse.BodyHandlers.ofString())
                .thenApply(response -> {
                    List<String> ids = new ArrayList<>();
                    if (response.statusCode() != 200) return ids;
                    try {
                        JsonArray arr = JsonParser.parseString(response.body()).getAsJsonArray();
                        for (JsonElement el : arr) {
                            JsonObject obj = el.getAsJsonObject();
                            if (obj.has("id")) ids.add(obj.get("id").getAsString());
                        }
                    } catch (Exception e) {
                        LOGGER.error("[Dressing] fetchAllItemIds parse error: {}", e.getMessage());
                    }
                    return ids;
                })
                .exceptionally(ex -> new ArrayList<>());
    }

    // ==================== Validation ====================

    /**
     * Vérifie si la session du joueur a été validée.
     * Sur le serveur dédié, cette méthode retourne toujours true.
     * Sur le client, SessionManager gère la validation.
     */
    private static boolean isClientValidated() {
        // On a dedicated server this always passes. On the client it calls the static isValidated
        // through reflection. A missing class, missing method or null result (the unboxing throws)
        // all fall through to false.
        try {
            if (FabricLoader.getInstance().getEnvironmentType() == EnvType.SERVER) {
                return true;
            }
            // On client: use reflection to avoid ClassNotFoundException on server
            Class<?> smClass = Class.forName("net.velneza.client.session.SessionManager");
            return (Boolean) smClass.getMethod("isValidated").invoke(null);
        } catch (Exception e) {
            return false; // Fallback: treat the session as not validated if the lookup fails
        }
    }

    /**
     * Récupère l'UUID du joueur local via client Minecraft (via reflection).
     * Utilisé comme x-player-uuid sur les endpoints admin.
     */
    private static String getClientPlayerUuid() {
        // Returns "" on the server, when no player is loaded or on any reflection failure.
        // Otherwise it returns the uuid without dashes and lowercased, for example "123E-45"
        // becomes "123e45", matching the X-Player-UUID format.
        try {
            if (FabricLoader.getInstance().getEnvironmentType() == EnvType.SERVER) {
                return "";
            }
            Class<?> mcClass = Class.forName("net.minecraft.client.MinecraftClient");
            Object mc = mcClass.getMethod("getInstance").invoke(null);
            Object player = mcClass.getField("player").get(mc);
            if (player == null) return "";
            UUID uuid = (UUID) player.getClass().getMethod("getUuid").invoke(player);
            return uuid.toString().replace("-", "").toLowerCase();
        } catch (Exception e) {
            return "";
        }
    }
}
