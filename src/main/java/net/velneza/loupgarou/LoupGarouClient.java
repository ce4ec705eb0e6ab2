/*
 * Wraps the Loup-Garou backend's JSON HTTP API as static methods. Each method builds a path and,
 * for POST calls, a JSON body, then hands it to one shared helper, requestAsync. That helper
 * checks the session and builds the request against the URL derived from configuration. It
 * fast-fails while recent failures hold the failure counter open, and it reports failures as a
 * JsonObject with success false and an error text rather than failing the future. The failure
 * counter and last-failure timestamp are static state shared by every call. formatErrorMessage is
 * the display companion: it strips the wrapper text that requestAsync error messages can carry
 * and, in English mode, maps known French backend messages to English.
 */
package net.velneza.loupgarou;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.atomic.AtomicInteger;

import net.velneza.VelneZaMod;
import net.velneza.client.session.SessionManager;
import net.velneza.config.VelneZaConfig;
import net.velneza.util.LanguageUtil;
import net.velneza.util.VelneZaDiagnostics;
import net.velneza.util.VelneZaHttpRequests;
import net.velneza.util.SharedHttpClient;
import net.minecraft.class_310;

/**
 * Client HTTP pour communiquer avec le backend Loup-Garou
 */
public class LoupGarouClient {

    /**
     * All requests are sent through the single instance held by SharedHttpClient.
     */
    private static final HttpClient httpClient = SharedHttpClient.INSTANCE;
    
    // Diminue les logs lors des pannes (Circuit Breaker)
    private static final AtomicInteger consecutiveFailures = new AtomicInteger(0);
    /**
     * Millisecond wall-clock time of the most recent failure; the cooldown window is measured from
     * here. Starting at 0 does no harm because the breaker also needs at least MAX_SILENT_FAILURES
     * recorded failures.
     */
    private static long lastFailureTime = 0;
    /**
     * Both the number of failures still logged one by one and the count at which the breaker
     * opens. Failure number MAX_SILENT_FAILURES + 1 logs a single warning, and later ones log
     * nothing.
     */
    private static final int MAX_SILENT_FAILURES = 2;
    /**
     * With 2 or more recorded failures, requests fast-fail until 30000 ms have passed since
     * lastFailureTime.
     */
    private static final long CIRCUIT_BREAKER_COOLDOWN = 30000; // 30s

    /**
     * Récupère l'URL du backend Loup-Garou via configuration
     */
    public static String getBackendUrl() {
        // Example: a resolved value of root gives root/api/loupgarou, and root/ also gives
        // root/api/loupgarou because the slash is added only when missing. root/api/loupgarou
        // comes back unchanged.
        String configUrl = VelneZaConfig.getResolvedLoupGarouBackendUrl();
        
        // Si l'URL contient déjà le suffixe, ne pas l'ajouter
        if (configUrl.endsWith("/api/loupgarou")) {
            // Returned as is, so a value that already ends in the suffix does not get it twice.
            return configUrl;
        }
        
        // Sinon, on ajoute le suffixe
        return configUrl + (configUrl.endsWith("/") ? "" : "/") + "api/loupgarou";
    }
    
    /**
     * Vérifie si le backend semble injoignable (Circuit Breaker)
     */
    public static boolean isBackendUnreachable() {
        // Open needs both conditions: at least 2 counted failures and the last one under 30 s ago.
        // Example: failures at t=0 and t=5 s keep it open until t=35 s. Fast-failed calls skip the
        // exceptionally handler, so the count stays at 2 and the window is not extended until a
        // real request fails again.
        return consecutiveFailures.get() >= MAX_SILENT_FAILURES && 
               (System.currentTimeMillis() - lastFailureTime < CIRCUIT_BREAKER_COOLDOWN);
    }
    
    /**
     * URL de base (sans le suffixe /api/loupgarou)
     */
    public static String getBaseUrl() {
        // Enlève le suffixe /api/loupgarou pour avoir la racine
        String url = getBackendUrl();
        // String.replace removes every occurrence of the suffix, not only a trailing one; for a
        // value built by getBackendUrl that is the appended suffix.
        return url.replace("/api/loupgarou", "");
    }
    
    /**
     * Effectue une requête HTTP asynchrone
     */
    private static CompletableFuture<JsonObject> requestAsync(String method, String endpoint, JsonObject body) {
        // Vérification de la session
        if (!SessionManager.isValidated()) {
            // Checked before the URL is built or the breaker consulted, so an unvalidated session
            // sends nothing and leaves the failure counter alone. Callers still get the same
            // success/error shape as a backend failure.
            JsonObject error = new JsonObject();
            error.addProperty("success", false);
            error.addProperty("error", "Session not validated");
            return CompletableFuture.completedFuture(error);
        }
        
        try {
            // endpoint is appended verbatim, including any query string the caller built, so it
            // has to start with a slash.
            String urlStr = getBackendUrl() + endpoint;
            // Each request gets a 10 second timeout. A timeout completes the send exceptionally
            // and is counted by the exceptionally handler below.
            HttpRequest.Builder builder = VelneZaHttpRequests.newBuilder()
                    .uri(URI.create(urlStr))
                    .timeout(Duration.ofSeconds(10))
                    .header("Content-Type", "application/json; charset=UTF-8")
                    .header("Accept", "application/json");
            
            // Only POST and PUT with a non-null body carry a payload; GET, DELETE, or a POST with
            // a null body go out with no body.
            if (body != null && (method.equals("POST") || method.equals("PUT"))) {
                String jsonBody = body.toString();
                builder.method(method, HttpRequest.BodyPublishers.ofString(jsonBody, java.nio.charset.StandardCharsets.UTF_8));
            } else {
                builder.method(method, HttpRequest.BodyPublishers.noBody());
            }

            // The request is built before the breaker check, so a malformed URL still ends in the
            // outer catch while the breaker is open.
            HttpRequest request = builder.build();
            
            // Fast-fail si le backend est injoignable
            if (isBackendUnreachable()) {
                // This result is returned without touching the counter or timestamp, so
                // fast-failing does not extend the cooldown.
                JsonObject error = new JsonObject();
                error.addProperty("success", false);
                error.addProperty("error", "Circuit breaker active");
                return CompletableFuture.completedFuture(error);
            }
            
            // The response body is decoded as UTF-8, matching the charset declared on the request.
            return httpClient.sendAsync(request, HttpResponse.BodyHandlers.ofString(java.nio.charset.StandardCharsets.UTF_8))
                    .thenApply(response -> {
                        // For status 400 and above, a JSON object body with an error or success
                        // key is passed back as the result, with success set to false if absent.
                        // In that case the counter is neither reset nor incremented.
                        if (response.statusCode() >= 400) {
                            // Tenter de parser une erreur JSON même en cas d'erreur HTTP
                            try {
                                // getAsJsonObject throws when the body is not a JSON object, for
                                // example plain text or an array; the catch then falls through to
                                // the throw below.
                                JsonObject obj = com.google.gson.JsonParser.parseString(response.body()).getAsJsonObject();
                                if (obj.has("error") || obj.has("success")) {
                                    if (!obj.has("success")) obj.addProperty("success", false);
                                    return obj;
                                }
                            } catch (Exception ignored) {}
                            
                            // Throwing routes the response into exceptionally. There the exception
                            // arrives wrapped, so its message reads like
                            // java.lang.RuntimeException: HTTP 500: body, which the cleanup below
                            // and formatErrorMessage both take apart.
                            throw new RuntimeException("HTTP " + response.statusCode() + ": " + response.body());
                        }
                        
                        // Succès = reset du circuit breaker
                        consecutiveFailures.set(0);
                        
                        // The reset above runs before parsing, so a 2xx body that is not valid
                        // JSON still closes the breaker but yields a Parse error result.
                        try {
                            return com.google.gson.JsonParser.parseString(response.body()).getAsJsonObject();
                        } catch (Exception e) {
                            JsonObject error = new JsonObject();
                            error.addProperty("success", false);
                            error.addProperty("error", "Parse error: " + e.getMessage());
                            return error;
                        }
                    })
                    .exceptionally(throwable -> {
                        // Runs for network errors, timeouts and the HTTP error thrown above; each
                        // one increments the counter and stamps the time, which is what opens the
                        // breaker.
                        int currentFailures = consecutiveFailures.incrementAndGet();
                        lastFailureTime = System.currentTimeMillis();
                        
                        String msg = throwable.getMessage();
                        // isTimeout only chooses the log level: connection-type messages go to
                        // debug for the first failures, and anything else is logged as an error.
                        boolean isTimeout = msg != null && (msg.contains("timeout") || msg.contains("timed out") || msg.contains("ConnectException") || msg.contains("Circuit breaker"));
                        
                        // With MAX_SILENT_FAILURES = 2, failures 1 and 2 are logged and failure 3
                        // logs the single warning. Failure 4 and later log nothing until a success
                        // resets the count.
                        if (currentFailures <= MAX_SILENT_FAILURES) {
                            if (isTimeout) {
                                VelneZaDiagnostics.debug("[LoupGarou] Timeout HTTP (attendu si backend down): {}", msg);
                            } else {
                                VelneZaMod.LOGGER.error("[LoupGarou] Erreur HTTP critique: {}", msg);
                            }
                        } else if (currentFailures == MAX_SILENT_FAILURES + 1) {
                            VelneZaMod.LOGGER.warn("[LoupGarou] Backend Loup-Garou injoignable. Passage en mode silencieux (30s).");
                        }
                        
                        // Nettoyage du message pour extraire l'erreur backend
                        String cleanMsg = msg;
                        // Example: msg java.lang.RuntimeException: HTTP 404: {"error":"Partie non
                        // trouvée"} gives bodyCandidate {"error":"Partie non trouvée"} and
                        // cleanMsg Partie non trouvée. A non-JSON body leaves the raw body text,
                        // and a JSON object without error keeps the whole msg.
                        if (cleanMsg != null) {
                            // Essayer d'extraire "HTTP xxx: {json}"
                            int httpIdx = cleanMsg.indexOf("HTTP ");
                            // Messages without HTTP in them, such as connection errors, skip
                            // extraction and are passed on whole.
                            if (httpIdx != -1) {
                                int bodyIdx = cleanMsg.indexOf(": ", httpIdx);
                                if (bodyIdx != -1) {
                                    String bodyCandidate = cleanMsg.substring(bodyIdx + 2).trim();
                                    try {
                                        JsonObject obj = com.google.gson.JsonParser.parseString(bodyCandidate).getAsJsonObject();
                                        if (obj.has("error")) {
                                            cleanMsg = obj.get("error").getAsString();
                                        }
                                    } catch (Exception e) {
                                        // Garder le bodyCandidate si ce n'est pas du JSON valide
                                        cleanMsg = bodyCandidate;
                                    }
                                }
                            }
                        }

                        // The handler returns this object, so the future completes normally with
                        // success false instead of exceptionally.
                        JsonObject error = new JsonObject();
                        error.addProperty("success", false);
                        error.addProperty("error", cleanMsg != null ? cleanMsg : "Unknown error");
                        return error;
                    });
        } catch (Exception e) {
            // Synchronous failures while building the request, such as URI.create rejecting a
            // malformed URL, come back as an already completed error result.
            JsonObject error = new JsonObject();
            error.addProperty("success", false);
            error.addProperty("error", e.getMessage());
            return CompletableFuture.completedFuture(error);
        }
    }

    /**
     * Formate les messages d'erreur pour être plus lisibles (Français/Anglais)
     */
    public static String formatErrorMessage(String raw) {
        // Null or blank input gives a generic message in the current language instead of an empty
        // string.
        if (raw == null || raw.isBlank()) {
            return LanguageUtil.isEnglish() ? "An error occurred." : "Une erreur est survenue.";
        }
        
        String clean = raw.trim();
        
        // 1. Nettoyage des préfixes Java/HTTP
        if (clean.startsWith("java.lang.RuntimeException:")) {
            // Removes the prefix carried by the wrapped exception message when requestAsync
            // reports an HTTP error.
            clean = clean.substring("java.lang.RuntimeException:".length()).trim();
        }

        // 2. Extraction JSON si présent "msg { ... }"
        if (clean.contains("{") && clean.contains("}")) {
            // Takes the first { and the last } so nested braces stay inside the span. If parsing
            // fails or there is no error key, clean is left unchanged.
            int start = clean.indexOf('{');
            int end = clean.lastIndexOf('}');
            if (end > start) {
                try {
                    String jsonBody = clean.substring(start, end + 1);
                    JsonObject obj = com.google.gson.JsonParser.parseString(jsonBody).getAsJsonObject();
                    if (obj.has("error")) {
                        clean = obj.get("error").getAsString();
                    }
                } catch (Exception ignored) {}
            }
        }

        // 3. Retrait du préfixe "HTTP xxx: "
        if (clean.startsWith("HTTP ") && clean.contains(": ")) {
            // Applies when no JSON was pulled out, e.g. HTTP 502: Bad Gateway becomes Bad Gateway;
            // the cut is at the first colon-space.
            clean = clean.substring(clean.indexOf(": ") + 2).trim();
        }
        
        // 4. Traduction des messages connus
        if (LanguageUtil.isEnglish()) {
            // Matching is by substring on the lowercased text, with accented and unaccented
            // spellings of each phrase, and the checks run top to bottom with the first match
            // winning. Example: Partie complète becomes partie complète and returns The game is
            // full.
            String lower = clean.toLowerCase();
            
            // Messages connus du backend (en français)
            if (lower.contains("déjà commencé") || lower.contains("deja commence")) return "The game has already started";
            if (lower.contains("partie complète") || lower.contains("partie complete")) return "The game is full";
            if (lower.contains("partie non trouvée") || lower.contains("partie non trouvee")) return "Game not found";
            if (lower.contains("déjà en cours") || lower.contains("deja en cours")) return "A game is already in progress";
            if (lower.contains("fermé par un administrateur") || lower.contains("ferme par un administrateur")) return "The game is currently closed by an administrator";
            if (lower.contains("minimum 4")) return "Minimum 4 players required";
            if (lower.contains("seul l'hôte") || lower.contains("seul l'hote")) return "Only the host can start the game";
            if (lower.contains("non autorisé") || lower.contains("non autorise")) return "Unauthorized";
            if (lower.contains("permission refusée") || lower.contains("permission refusee")) return "Permission denied";
            if (lower.contains("non connecté") || lower.contains("non connecte")) return "Not connected. Please use /velneza login";
            // Also covers the transport messages passed through by requestAsync when there was no
            // backend text to extract.
            if (lower.contains("circuit breaker") || lower.contains("timeout") || lower.contains("connectexception")) return "Game server unreachable";
            if (lower.contains("on ne vote que le jour")) return "Voting is only allowed during the day";
            if (lower.contains("ne pouvez pas voter")) return "You cannot vote";
            if (lower.contains("action non autorisée") || lower.contains("action non autorisee")) return "Action not allowed";
            if (lower.contains("perdu vos pouvoirs")) return "You have lost your powers!";
            if (lower.contains("sans action spéciale")) return "Role has no special action";
            if (lower.contains("pas le moment")) return "It is not the right time";
            if (lower.contains("déjà utilisé") || lower.contains("deja utilise")) return "Power already used";
            if (lower.contains("déjà morte") || lower.contains("deja morte")) return "Target invalid or already dead";
            if (lower.contains("cible invalide")) return "Invalid target";
            if (lower.contains("en sécurité dans sa maison") || lower.contains("en securite dans sa maison")) return "The target is safe inside their house!";
        }
        
        // In French mode, or when nothing matched, the cleaned text is returned untranslated.
        return clean;
    }
    
    // ==================== Game API ====================
    
    public static CompletableFuture<JsonObject> getGames() {
        // GET wrappers like this return whatever JSON object the backend sends; no fields are
        // checked here.
        return requestAsync("GET", "/games", null);
    }

    public static CompletableFuture<JsonObject> fetchConfig() {
        return requestAsync("GET", "/config", null);
    }
    
    public static CompletableFuture<JsonObject> getGame(String gameId) {
        // The UUID is read through the class_310.method_1551() call chain at call time and put
        // straight into the query string as uuid, after gameId in the path.
        String uuid = net.minecraft.class_310.method_1551().method_1548().method_44717().toString();
        return requestAsync("GET", "/game/" + gameId + "?uuid=" + uuid, null);
    }
    
    /**
     * host_uuid, host_username and max_players form the body; maxPlayers is sent as given, with no
     * range check here.
     */
    public static CompletableFuture<JsonObject> createGame(String hostUuid, String hostUsername, int maxPlayers) {
        JsonObject body = new JsonObject();
        body.addProperty("host_uuid", hostUuid);
        body.addProperty("host_username", hostUsername);
        body.addProperty("max_players", maxPlayers);
        return requestAsync("POST", "/create", body);
    }
    
    public static CompletableFuture<JsonObject> joinGame(String gameId, String playerUuid, String playerUsername) {
        JsonObject body = new JsonObject();
        body.addProperty("game_id", gameId);
        body.addProperty("player_uuid", playerUuid);
        body.addProperty("player_username", playerUsername);
        return requestAsync("POST", "/join", body);
    }
    
    public static CompletableFuture<JsonObject> leaveGame(String gameId, String playerUuid) {
        JsonObject body = new JsonObject();
        body.addProperty("game_id", gameId);
        body.addProperty("player_uuid", playerUuid);
        return requestAsync("POST", "/leave", body);
    }

    /**
     * Same game_id/player_uuid body as leaveGame, sent to a different endpoint.
     */
    public static CompletableFuture<JsonObject> dieOutOfBounds(String gameId, String playerUuid) {
        JsonObject body = new JsonObject();
        body.addProperty("game_id", gameId);
        body.addProperty("player_uuid", playerUuid);
        return requestAsync("POST", "/die_out_of_bounds", body);
    }

    public static CompletableFuture<JsonObject> markHome(String gameId, String playerUuid) {
        // The two-argument form always reports the player as at home.
        return markHome(gameId, playerUuid, true);
    }

    public static CompletableFuture<JsonObject> markHome(String gameId, String playerUuid, boolean isHome) {
        JsonObject body = new JsonObject();
        body.addProperty("game_id", gameId);
        body.addProperty("player_uuid", playerUuid);
        body.addProperty("is_home", isHome);
        return requestAsync("POST", "/mark-home", body);
    }

    public static CompletableFuture<JsonObject> getActiveItem(String gameId) {
        // gameId is used as a path segment, not a query parameter.
        return requestAsync("GET", "/active-item/" + gameId, null);
    }

    public static CompletableFuture<JsonObject> pickupItem(String gameId, String playerUuid, String itemId) {
        JsonObject body = new JsonObject();
        body.addProperty("game_id", gameId);
        body.addProperty("player_uuid", playerUuid);
        body.addProperty("item_id", itemId);
        return requestAsync("POST", "/pickup-item", body);
    }

    /**
     * Admin calls send the acting admin's UUID under player_uuid and the affected player, where
     * there is one, under target_uuid.
     */
    public static CompletableFuture<JsonObject> adminKick(String gameId, String adminUuid, String targetUuid) {
        JsonObject body = new JsonObject();
        body.addProperty("game_id", gameId);
        body.addProperty("player_uuid", adminUuid);
        body.addProperty("target_uuid", targetUuid);
        return requestAsync("POST", "/admin/kick", body);
    }

    public static CompletableFuture<JsonObject> adminSetRole(String gameId, String adminUuid, String targetUuid, String role) {
        JsonObject body = new JsonObject();
        body.addProperty("game_id", gameId);
        body.addProperty("player_uuid", adminUuid);
        body.addProperty("target_uuid", targetUuid);
        body.addProperty("role", role);
        return requestAsync("POST", "/admin/set-role", body);
    }

    public static CompletableFuture<JsonObject> adminForceStart(String gameId, String adminUuid) {
        JsonObject body = new JsonObject();
        body.addProperty("game_id", gameId);
        body.addProperty("player_uuid", adminUuid);
        return requestAsync("POST", "/admin/start", body);
    }

    /**
     * The only admin call without game_id: the body carries just the admin UUID.
     */
    public static CompletableFuture<JsonObject> adminSwitchStates(String adminUuid) {
        JsonObject body = new JsonObject();
        body.addProperty("player_uuid", adminUuid);
        return requestAsync("POST", "/admin/switch-states", body);
    }

    public static CompletableFuture<JsonObject> adminReset(String gameId, String adminUuid) {
        JsonObject body = new JsonObject();
        body.addProperty("game_id", gameId);
        body.addProperty("player_uuid", adminUuid);
        return requestAsync("POST", "/admin/reset", body);
    }

    public static CompletableFuture<JsonObject> adminDelete(String gameId, String adminUuid) {
        // requestAsync sends DELETE without a body, so the admin UUID travels as the player_uuid
        // query parameter.
        return requestAsync("DELETE", "/admin/game/" + gameId + "?player_uuid=" + adminUuid, null);
    }

    /**
     * Coordinates are sent as JSON numbers taken from the doubles as given.
     */
    public static CompletableFuture<JsonObject> adminItemSpawn(String gameId, String adminUuid, String itemId, double x, double y, double z) {
        JsonObject body = new JsonObject();
        body.addProperty("game_id", gameId);
        body.addProperty("player_uuid", adminUuid);
        body.addProperty("item_id", itemId);
        body.addProperty("x", x);
        body.addProperty("y", y);
        body.addProperty("z", z);
        return requestAsync("POST", "/admin/item-spawn", body);
    }

    /**
     * adminGiveWolfPoint and adminSetWolfPoint send identical bodies; only the endpoint differs.
     */
    public static CompletableFuture<JsonObject> adminGiveWolfPoint(String gameId, String adminUuid, int amount) {
        JsonObject body = new JsonObject();
        body.addProperty("game_id", gameId);
        body.addProperty("player_uuid", adminUuid);
        body.addProperty("amount", amount);
        return requestAsync("POST", "/admin/give-wolf-point", body);
    }

    public static CompletableFuture<JsonObject> adminSetWolfPoint(String gameId, String adminUuid, int amount) {
        JsonObject body = new JsonObject();
        body.addProperty("game_id", gameId);
        body.addProperty("player_uuid", adminUuid);
        body.addProperty("amount", amount);
        return requestAsync("POST", "/admin/set-wolf-point", body);
    }

    public static CompletableFuture<JsonObject> adminAddLootSpawn(String gameId, String adminUuid, double x, double y, double z) {
        JsonObject body = new JsonObject();
        body.addProperty("game_id", gameId);
        body.addProperty("player_uuid", adminUuid);
        body.addProperty("x", x);
        body.addProperty("y", y);
        body.addProperty("z", z);
        return requestAsync("POST", "/admin/add-loot-spawn", body);
    }

    /**
     * The house is described by name, radius and centre coordinates, all sent as given.
     */
    public static CompletableFuture<JsonObject> adminAddHouse(String gameId, String adminUuid, String name, double radius, double x, double y, double z) {
        JsonObject body = new JsonObject();
        body.addProperty("game_id", gameId);
        body.addProperty("player_uuid", adminUuid);
        body.addProperty("name", name);
        body.addProperty("radius", radius);
        body.addProperty("x", x);
        body.addProperty("y", y);
        body.addProperty("z", z);
        return requestAsync("POST", "/admin/add-house", body);
    }

    public static CompletableFuture<JsonObject> adminSkipStep(String gameId, String adminUuid) {
        JsonObject body = new JsonObject();
        body.addProperty("game_id", gameId);
        body.addProperty("player_uuid", adminUuid);
        return requestAsync("POST", "/admin/skip-step", body);
    }

    public static CompletableFuture<JsonObject> adminGiveItem(String gameId, String adminUuid, String targetUuid, String itemId) {
        JsonObject body = new JsonObject();
        body.addProperty("game_id", gameId);
        body.addProperty("player_uuid", adminUuid);
        body.addProperty("target_uuid", targetUuid);
        body.addProperty("item_id", itemId);
        return requestAsync("POST", "/admin/give-item", body);
    }

    /**
     * is_ready is sent as a JSON boolean, so the same call both sets and clears readiness.
     */
    public static CompletableFuture<JsonObject> setReady(String gameId, String playerUuid, boolean isReady) {
        JsonObject body = new JsonObject();
        body.addProperty("game_id", gameId);
        body.addProperty("player_uuid", playerUuid);
        body.addProperty("is_ready", isReady);
        return requestAsync("POST", "/ready", body);
    }
    
    /**
     * Uses host_uuid rather than player_uuid, unlike the other game calls.
     */
    public static CompletableFuture<JsonObject> startGame(String gameId, String hostUuid) {
        JsonObject body = new JsonObject();
        body.addProperty("game_id", gameId);
        body.addProperty("host_uuid", hostUuid);
        return requestAsync("POST", "/start", body);
    }
    
    public static CompletableFuture<JsonObject> vote(String gameId, String playerUuid, String targetUuid) {
        JsonObject body = new JsonObject();
        body.addProperty("game_id", gameId);
        body.addProperty("player_uuid", playerUuid);
        body.addProperty("target_uuid", targetUuid);
        return requestAsync("POST", "/vote", body);
    }
    
    /**
     * The voter goes under voter_uuid, not player_uuid. A null target is sent as an empty string
     * so the key is always present, and is_locked is passed through.
     */
    public static CompletableFuture<JsonObject> voteTemp(String gameId, String playerUuid, String targetUuid, String voteType, boolean isLocked) {
        JsonObject body = new JsonObject();
        body.addProperty("game_id", gameId);
        body.addProperty("voter_uuid", playerUuid);
        body.addProperty("target_uuid", targetUuid != null ? targetUuid : "");
        body.addProperty("vote_type", voteType);
        body.addProperty("is_locked", isLocked);
        return requestAsync("POST", "/vote-temp", body);
    }
    
    public static CompletableFuture<JsonObject> liveVotes(String gameId, String voteType) {
        // voteType is appended as the vote_type query parameter.
        return requestAsync("GET", "/live-votes/" + gameId + "?vote_type=" + voteType, null);
    }
    
    /**
     * A null target becomes an empty string, as in voteTemp.
     */
    public static CompletableFuture<JsonObject> doAction(String gameId, String playerUuid, String actionType, String targetUuid) {
        JsonObject body = new JsonObject();
        body.addProperty("game_id", gameId);
        body.addProperty("player_uuid", playerUuid);
        body.addProperty("action_type", actionType);
        body.addProperty("target_uuid", targetUuid != null ? targetUuid : "");
        return requestAsync("POST", "/action", body);
    }
    
    /**
     * The body carries only the game and the phase name, with no player UUID.
     */
    public static CompletableFuture<JsonObject> changePhase(String gameId, String newPhase) {
        JsonObject body = new JsonObject();
        body.addProperty("game_id", gameId);
        body.addProperty("new_phase", newPhase);
        return requestAsync("POST", "/phase", body);
    }
    
    // ==================== Roles & Stats API ====================
    
    public static CompletableFuture<JsonObject> getRolesConfig() {
        return requestAsync("GET", "/roles-config", null);
    }
    
    public static CompletableFuture<JsonObject> getRole(String gameId, String playerUuid) {
        // gameId and playerUuid are two consecutive path segments.
        return requestAsync("GET", "/role/" + gameId + "/" + playerUuid, null);
    }
    
    public static CompletableFuture<JsonObject> getStats(String playerUuid) {
        return requestAsync("GET", "/stats/" + playerUuid, null);
    }
    
    public static CompletableFuture<JsonObject> getPlayerGame(String playerUuid) {
        return requestAsync("GET", "/player-game/" + playerUuid, null);
    }
    
    // ==================== Narrator API ====================
    
    public static CompletableFuture<JsonObject> fetchNarratorEvents(String gameId, long sinceId) {
        String uuid = net.minecraft.class_310.method_1551().method_1548().method_44717().toString();
        // sinceId and the local UUID from the class_310 chain go into the query string; the value
        // of since is chosen by the caller.
        return requestAsync("GET", "/narrator-events/" + gameId + "?since=" + sinceId + "&uuid=" + uuid, null);
    }
    
    public static CompletableFuture<JsonObject> fetchNightTurn(String gameId) {
        String uuid = net.minecraft.class_310.method_1551().method_1548().method_44717().toString();
        // Same local UUID lookup as getGame, sent as the uuid query parameter.
        return requestAsync("GET", "/night-turn/" + gameId + "?uuid=" + uuid, null);
    }

    public static CompletableFuture<JsonObject> nightActionDone(String gameId, String playerUuid) {
        JsonObject body = new JsonObject();
        body.addProperty("game_id", gameId);
        body.addProperty("player_uuid", playerUuid);
        return requestAsync("POST", "/night-action-done", body);
    }
    
    // ==================== Player List API ====================
    
    public static CompletableFuture<JsonObject> getPlayers(String gameId) {
        return requestAsync("GET", "/players/" + gameId, null);
    }
    
    // ==================== Admin API ====================
    
    public static CompletableFuture<JsonObject> checkAdmin(String playerUuid) {
        return requestAsync("GET", "/admin/is-admin/" + playerUuid, null);
    }
    
    // ==================== Lifecycle ====================
    
    public static void leaveGameIfInGame(net.minecraft.class_310 client) {
        // Does nothing unless LoupGarouState reports a current game and client.field_1724 is
        // non-null, since the player UUID is read from it.
        if (LoupGarouState.isInGame() && client.field_1724 != null) {
            String gameId = LoupGarouState.getCurrentGameId();
            String playerUuid = client.field_1724.method_5667().toString();
            
            VelneZaDiagnostics.info("[LoupGarou] Auto-leave triggered for game: {}", gameId);
            // Local state is updated before the request is sent and the returned future is
            // discarded. The client therefore leaves locally even if the leave request fails or
            // the session is not validated.
            LoupGarouState.registerManualLeave();
            LoupGarouState.clearGame();
            
            leaveGame(gameId, playerUuid);
        }
    }

    public static CompletableFuture<JsonObject> adminSaveSettings(String adminUuid, JsonObject settings) {
        JsonObject body = new JsonObject();
        body.addProperty("player_uuid", adminUuid);
        // settings is nested as a JSON object under the settings key rather than flattened.
        body.add("settings", settings);
        return requestAsync("POST", "/admin/settings", body);
    }

    public static CompletableFuture<JsonObject> adminGetSettings(String adminUuid) {
        // GET has no body here, so the admin UUID goes in the query string.
        return requestAsync("GET", "/admin/settings?player_uuid=" + adminUuid, null);
    }

    public static CompletableFuture<JsonObject> adminAddPlayer(String gameId, String adminUuid, String botUuid, String botName) {
        JsonObject body = new JsonObject();
        body.addProperty("game_id", gameId);
        // Unlike the other admin calls, player_uuid here holds the added bot's UUID and the admin
        // goes under admin_uuid.
        body.addProperty("player_uuid", botUuid); // Target UUID
        body.addProperty("player_username", botName);
        body.addProperty("admin_uuid", adminUuid);
        return requestAsync("POST", "/admin/add-player", body);
    }

    // ==================== Chat API ====================

    public static CompletableFuture<JsonObject> sendChat(String gameId, String playerUuid, String message) {
        JsonObject body = new JsonObject();
        // Chat uses the camelCase keys gameId and playerUuid, unlike the snake_case keys of every
        // other body in this class.
        body.addProperty("gameId", gameId);
        body.addProperty("playerUuid", playerUuid);
        body.addProperty("message", message);
        return requestAsync("POST", "/chat", body);
    }
}
