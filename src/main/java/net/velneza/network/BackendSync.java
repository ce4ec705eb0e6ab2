/*
 * Client-side gateway to the backend services: each public method builds a JSON body or a query
 * path, sends it with sendAsync on the shared HttpClient, and reports the outcome only through the
 * callbacks it was given, never through a return value. Most calls pass through a few private
 * senders (sendGetRequest, sendPostRequest, the admin-token pair and the identity pair), which
 * refuse to send until SessionManager reports a validated session and which attach the static
 * activeSessionKey as X-Session-Key. syncSessionAsync is the one POST allowed through before
 * validation, and its response is what writes activeSessionKey, so later calls carry a key only
 * after a sync has succeeded. The event-registration calls build their URLs from the event backend
 * setting and decode errors themselves. The nested classes are plain shapes that Gson fills from,
 * or writes to, JSON, and callbacks are invoked from the HTTP future's stages rather than on the
 * caller's thread.
 */
package net.velneza.network;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonSyntaxException;

import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import net.velneza.client.phone.QuestManager;
import net.velneza.client.session.SessionManager;
import net.velneza.community.model.ChatChannel;
import net.velneza.community.model.ChatMessage;
import net.velneza.community.model.CommunityData;
import net.velneza.community.model.CommunityMember;
import net.velneza.config.VelneZaConfig;
import net.velneza.pokevent.PokeventCrateCache;
import net.velneza.util.VelneZaDiagnostics;
import net.velneza.util.VelneZaHttpRequests;
import net.velneza.util.SharedHttpClient;
import net.minecraft.class_2561;
import net.minecraft.class_310;

/**
 * Holds only static members; callers never create an instance, and the shared state is the session
 * key plus the HTTP client and Gson instances below.
 */
public class BackendSync {

    // ── Session key set after a successful POST /api/sessions/sync ─────────────
    public static volatile String activeSessionKey = null;
    /**
     * activeSessionKey is volatile because the sync callback writes it on an HTTP completion
     * thread while request builders read it from whatever thread starts a call. Every sender turns
     * a null key into an empty X-Session-Key header, except updateBioAsync, which leaves the
     * header out.
     */
    public static String getActiveSessionKey() { return activeSessionKey; }

    /**
     * Every request in this class goes through this one client, so connection pooling and executor
     * settings come from SharedHttpClient, not from here.
     */
    private static final HttpClient HTTP_CLIENT = SharedHttpClient.INSTANCE;
    /**
     * Gson is built with default settings. Fields map one-to-one to JSON keys by their exact Java
     * names, which is why the model fields below use snake_case. Unknown keys are ignored. Missing
     * keys leave Java defaults (0, false, null) or a field's own initializer, and null values are
     * left out when a request object is serialised.
     */
    private static final Gson GSON = new GsonBuilder().create();

    // ── Data Models ──────────────────────────────────────────────────────────────

    public static class LotteryReward {
        /**
         * Fields are named to match the lottery JSON keys exactly; image_id stays snake_case for
         * that reason.
         */
        public int id;
        public String name;
        public String image_id;
        public int payout;
    }

    /**
     * One scratch-zone outcome inside LotteryResponse.results. zone_id and index are passed
     * through exactly as the backend sends them.
     */
    public static class LotteryResult {
        public int zone_id;
        public int index;
        public LotteryReward reward;
    }

    /**
     * Deserialised from a 2xx body by playLotteryAsync. sendPostRequest routes non-2xx replies to
     * onError, so the error field here is only seen when the backend reports a failure inside a
     * success response.
     */
    public static class LotteryResponse {
        public String ticketId;
        public List<LotteryResult> results;
        public int payout;
        public int tokens;
        public String error;
    }

    /**
     * Result of openCrateAsync. tokens and category_keys carry the balances after the opening, so
     * the UI can refresh without a separate fetchBalanceAsync call.
     */
    public static class CrateOpenResponse {
        public CrateItem item;
        public List<CrateItem> reel;
        public int winIndex;
        public int tokens;
        public Map<String, Integer> category_keys;
        /** True si le drop a été crédité automatiquement. */
        public boolean auto_claimed;
        public String error;
    }

    /**
     * One quest change reported by the ephemeral event endpoint. sendEphemeralEventAsync builds
     * these from the "updates" array and hands the list to QuestManager.applyEphemeralUpdates.
     * Example: previous_progress 3 and progress 5 would come with delta 2, but the values are
     * taken from the server as they are.
     */
    public static class EphemeralQuestUpdate {
        public String player_uuid;
        public String quest_id;
        public int previous_progress;
        public int progress;
        public int delta;
        public int goal;
        public boolean completed;
        public boolean newly_completed;
    }

    /**
     * Per-activity mastery state inside MasteryResponse.activities. The *_used and *_cap pairs
     * hold the daily and weekly counters. next_reset_at_ms is an epoch-millisecond timestamp sent
     * by the server, to be read against MasteryResponse.server_time_ms rather than the local
     * clock.
     */
    public static class MasteryActivityState {
        public String key;
        public String domain;
        public String name_fr;
        public String name_en;
        public String description_fr;
        public String description_en;
        public String icon_item;
        public MasteryVisualState visual;
        public int level;
        public int mastery_points;
        public int level_points_start;
        public int next_level_points;
        public double mastery_percent;
        public int xp_per_unit;
        public int pm_per_unit;
        public int next_level_xp_per_unit;
        public int daily_used;
        public int daily_cap;
        public int next_level_daily_cap;
        public int weekly_used;
        public int weekly_cap;
        public int next_level_weekly_cap;
        public boolean cap_reached;
        public boolean exceptional;
        public long next_reset_at_ms;
        public long coin_credit_units;
        public long coin_pending_yields;
        public int coin_credit_remainder;
        public int coin_credit_denominator;
    }

    /**
     * Describes how a mastery activity is drawn. cards is a plain array, so it stays null when the
     * key is absent.
     */
    public static class MasteryVisualState {
        public String type;
        public String item_id;
        public String skin_url;
        public String texture_id;
        public int tint_color;
        public boolean show_star;
        public long rotate_ms;
        public MasteryVisualCard[] cards;
    }

    /**
     * A card entry inside MasteryVisualState.cards. Gson leaves grade at 0 when the key is
     * missing.
     */
    public static class MasteryVisualCard {
        public String template_id;
        public String icon;
        public String rarity;
        public int grade;
    }

    /**
     * Totals for one domain, or for the whole hub. The cap fields mirror the per-activity daily
     * and weekly limits.
     */
    public static class MasterySummary {
        public int activities;
        public int mastered;
        public int total_mastery_points;
        public int daily_used;
        public int daily_cap;
        public int weekly_used;
        public int weekly_cap;
    }

    /**
     * Localised display text for a mastery domain, with paired _fr and _en fields so the client
     * can choose by language without a new request.
     */
    public static class MasteryDomainMeta {
        public String icon;
        public int color;
        public String name_fr;
        public String name_en;
        public String description_fr;
        public String description_en;
        public String progress_fr;
        public String progress_en;
        public String mastery_description_fr;
        public String mastery_description_en;
    }

    /**
     * Response of fetchMasteriesAsync. That method passes it on only when success is true, so a
     * body without "success" (Gson default false) is treated as an error.
     */
    public static class MasteryResponse {
        public boolean success;
        public int catalog_version;
        public long revision;
        public String domain;
        public String lang;
        public String reset_period;
        public MasteryDomainMeta domain_meta;
        public long server_time_ms;
        public long next_reset_at_ms;
        public MasterySummary summary;
        public MasteryActivityState[] activities;
    }

    /**
     * One domain's entry in the hub view, i.e. a MasteryResponse without the activity list.
     */
    public static class MasteryDomainSummary {
        public String domain;
        public long revision;
        public MasteryDomainMeta domain_meta;
        public MasterySummary summary;
        public long next_reset_at_ms;
    }

    /**
     * Response of fetchMasteryHubAsync, requested with domain=all. Like MasteryResponse, it is
     * rejected unless success is true.
     */
    public static class MasteryHubResponse {
        public boolean success;
        public int catalog_version;
        public long revision;
        public String lang;
        public String reset_period;
        public long server_time_ms;
        public long next_reset_at_ms;
        public MasteryDomainSummary[] domains;
    }

    /**
     * Shared shape for crate pool entries, the player's inventory and admin claim views. Flags
     * such as is_claimed, is_unique, is_dropped, auto_granted and claimable are kept as int, so
     * the backend must send them as numbers, and they read 0 when absent.
     */
    public static class CrateItem {
        public int id;
        public String name;
        public String name_en;
        public long color;
        public int price;
        public int sellPrice;
        public String tier;
        public String item_id;
        public String image_url;
        public String crate;
        public int is_claimed;
        public String nbt; // Item NBT data
        public int quantity; // Quantity of the item
        // Probability fields
        public double weight;
        public double drop_probability_pct;
        public long weight_units;
        public String reward_family;
        public String catalog_version;
        public String probability_error;
        // Uniqueness
        public int is_unique;
        public int is_dropped;
        public int auto_granted;
        // Distribution fields
        public int claim_retry_seconds;
        public int claim_request_count;
        public String reward_kind;
        public String delivery_mode;
        public String delivery_status;
        public int claimable;
        public String delivered_at;
        // Template PokeVent (inventaire / claim)
        public String obtained_at;
        public String template_id;
        public String template_category;
        public String template_type;
        public String dressing_category;
        public String template_rarity;

        /** Livré si le statut de livraison est DELIVERED. */
        public boolean isDelivered() {
            // The comparison ignores case and is written with the literal first, so a null
            // delivery_status gives false instead of throwing. An item with no status therefore
            // counts as not delivered.
            return "DELIVERED".equalsIgnoreCase(delivery_status);
        }

        /** True tant que l'item n'est pas livré. */
        public boolean isPending() {
            // The exact negation of isDelivered, so any status other than DELIVERED counts as
            // pending, including null and unknown values.
            return !isDelivered();
        }
    }

    /**
     * Result of one clickTreasureCellAsync call. gridCompleted tells the UI the map is finished,
     * and tokens is the balance after the click was paid for.
     */
    public static class TreasureClickResponse {
        public TreasureCell cell;
        public int tokens;
        public boolean gridCompleted;
        public String error;
    }

    /**
     * A revealed or hidden cell. reward reuses CrateItem, so it stays null when the cell has no
     * prize.
     */
    public static class TreasureCell {
        public boolean revealed;
        public CrateItem reward;
        public int color;
    }

    /**
     * Pixel rectangle of one scratch zone. All four ints default to 0 when a key is missing.
     */
    public static class ScratchZoneConfig {
        public int x, y, width, height;
    }

    /**
     * A lottery ticket type from fetchLotteryTypesAsync. zones_count is sent separately from the
     * zones list, and nothing here checks that the two agree.
     */
    public static class LotteryType {
        public String id;
        public String name;
        public int cost;
        public String image_url;

        public int zones_count;
        public List<ScratchZoneConfig> zones;
        public List<LotteryRewardRef> rewards;
    }

    /**
     * Reward summary shown on a ticket. payout and winrate are integers as sent by the server.
     */
    public static class LotteryRewardRef {
        public String name;
        public int payout;
        public int winrate;
    }

    /**
     * A crate from the public or admin crate lists. items may be absent from list responses, which
     * leaves it null, and active is kept as an int flag.
     */
    public static class CrateInfo {
        public String id;
        public String name;
        public String name_en;
        public int cost;
        public String image_url;
        public String category;
        public String key_category;
        public int active;
        public int item_count;
        public String catalog_version;
        public List<CrateItem> items;
    }

    /**
     * Treasure map listing entry. cost_per_click and grid_size come from the server and are not
     * checked here.
     */
    public static class TreasureMapInfo {
        public String id;
        public String name;
        public int cost_per_click;
        public int grid_size;
        public String image_url;
    }

    /**
     * Vault listing entry used before playVaultAsync.
     */
    public static class VaultInfo {
        public String id;
        public String name;
        public int cost;
        public int chest_count;
    }

    /**
     * Result of playVaultAsync. rewards reuses CrateItem, and tokens is the balance afterwards.
     */
    public static class VaultOpenResponse {
        public int tokens;
        public List<CrateItem> rewards;
        public String error;
    }

    /**
     * Returned both by fetchBalanceAsync and by sellItemAsync, so a sale hands the caller a full
     * refreshed balance. category_keys is null when the key is absent, not an empty map.
     */
    public static class BalanceResponse {
        public int tokens;
        public Map<String, Integer> category_keys; // key_category -> count
        public String uuid;                        // player UUID
        public double pokedollar_balance;          // PokéDollar balance from backend
        public double lwc_balance;
        public double market_price;
    }

    /**
     * Slot spin result. reelTargets, symbols and symbolNames are parallel lists as sent by the
     * server.
     */
    public static class SlotResponse {
        public List<Integer> reelTargets;
        public List<Integer> symbols;
        public List<String> symbolNames;
        public String resultType;
        public int payout;
        public boolean bonusTriggered;
        public int tokens;
        public String error;
    }

    /**
     * Roulette spin result. betType is an int on the request side and is echoed by no field here.
     */
    public static class RouletteResponse {
        public int finalNumber;
        public boolean won;
        public int payout;
        public int tokens;
        public String error;
    }

    // ── Session sync ──────────────────────────────────────────────────────────────

    public static class SessionSyncRequest {
        /**
         * Request body for syncSessionAsync, turned into JSON by GSON.toJsonTree. Because Gson
         * skips nulls by default, a null instance_number or any null string field is left out of
         * the body entirely rather than sent as null.
         */
        public String uuid;
        public String username;
        public String instance_name;
        public String instance_type;
        public Integer instance_number;
        public String dimension;
        public int player_count;
        public boolean is_cracked;
        public boolean is_on_server;
        public String connection_kind;
        public String version;
    }

    /** @noinspection unused fields are populated by GSON deserialisation */
    public static class SessionSyncResponse {
        /**
         * Response of POST /api/sessions/sync. The Boolean fields progression_allowed and
         * quest_accounting_ok stay null when missing, which lets callers tell "not sent" apart
         * from false. syncSessionAsync copies session_key into activeSessionKey.
         */
        public boolean validated;
        /** Null until a response supplies it. */
        public Boolean progression_allowed;
        public String canonical_instance_type;
        public Integer canonical_instance_number;
        public boolean wild_equivalent;
        public boolean is_dev_mode;
        public String required_version;
        public String mod_name;
        public String failure_reason;
        public String session_key;
        public List<EphemeralQuestUpdate> quest_updates;
        public boolean presence_heartbeat_required;
        public Boolean quest_accounting_ok;
        public String quest_accounting_error_code;
        public String quest_observation_proof;
        public long server_time_ms;
        public long quest_revision;
        public String error;
    }

    // ── API Calls ──────────────────────────────────────────────────────────────

    public static void fetchLotteryTypesAsync(Consumer<List<LotteryType>> onSuccess, Consumer<String> onError) {
        // The body must be a JSON array. The same pattern is used by fetchCratesAsync,
        // fetchTreasureMapsAsync and fetchVaultsAsync: parse inside the success lambda and wrap
        // the array with List.of, which gives an unmodifiable list. A parse exception is not
        // caught in these lambdas, so it surfaces in sendGetRequest's exceptionally stage.
        sendGetRequest("/api/casino/lottery/types", body -> {
            LotteryType[] types = GSON.fromJson(body, LotteryType[].class);
            onSuccess.accept(List.of(types));
        }, onError);
    }

    public static void fetchCratesAsync(Consumer<List<CrateInfo>> onSuccess, Consumer<String> onError) {
        sendGetRequest("/api/casino/crates/list", body -> {
            CrateInfo[] crates = GSON.fromJson(body, CrateInfo[].class);
            onSuccess.accept(List.of(crates));
        }, onError);
    }

    public static void fetchTreasureMapsAsync(Consumer<List<TreasureMapInfo>> onSuccess, Consumer<String> onError) {
        sendGetRequest("/api/casino/treasure/list", body -> {
            TreasureMapInfo[] maps = GSON.fromJson(body, TreasureMapInfo[].class);
            onSuccess.accept(List.of(maps));
        }, onError);
    }

    /**
     * playerUuid is put into the path without encoding, while the optional username is URL-encoded
     * as a query value. Example: a username "a b" yields
     * "/api/casino/<uuid>/balance?username=a+b", because URLEncoder encodes spaces as '+'.
     */
    public static void fetchBalanceAsync(String playerUuid, String username, Consumer<BalanceResponse> onSuccess,
            Consumer<String> onError) {
        String path = "/api/casino/" + playerUuid + "/balance";
        if (username != null && !username.isEmpty()) {
            path += "?username=" + URLEncoder.encode(username, StandardCharsets.UTF_8);
        }
        sendGetRequest(path, body -> {
            BalanceResponse res = GSON.fromJson(body, BalanceResponse.class);
            onSuccess.accept(res);
        }, onError);
    }

    public static void fetchVaultsAsync(Consumer<List<VaultInfo>> onSuccess, Consumer<String> onError) {
        sendGetRequest("/api/casino/vault/list", body -> {
            VaultInfo[] vaults = GSON.fromJson(body, VaultInfo[].class);
            onSuccess.accept(List.of(vaults));
        }, onError);
    }

    /**
     * The response is passed on as a raw JsonObject, leaving its interpretation to the caller.
     */
    public static void buyTokensAsync(String playerUuid, int pokeDollarCost, Consumer<JsonObject> onSuccess,
            Consumer<String> onError) {
        String url = "/api/casino/" + playerUuid + "/buy-tokens";
        JsonObject payload = new JsonObject();
        payload.addProperty("pokeDollarCost", pokeDollarCost);
        sendPostRequest(url, payload, body -> {
            onSuccess.accept(GSON.fromJson(body, JsonObject.class));
        }, onError);
    }

    /**
     * Like sendGetRequest but also sends the x-lw-admin-secret header for admin PokeVent endpoints.
     */
    private static void sendGetRequestWithAdminToken(String path, Consumer<String> onSuccess, Consumer<String> onError) {
        // Same guard as sendGetRequest. Unlike it, this method sends no Accept-Language and no
        // X-Player-UUID header, and a null admin token from the configuration is sent as an empty
        // header value.
        if (!SessionManager.isValidated()) {
            if (onError != null) onError.accept("Session not validated");
            return;
        }
        String baseUrl = VelneZaConfig.getResolvedBackendUrl();
        String adminToken = VelneZaConfig.getPokeventAdminToken();
        HttpRequest request = VelneZaHttpRequests.newBuilder()
                .uri(URI.create(baseUrl + path))
                .header("Accept", "application/json")
                .header("X-Session-Key", activeSessionKey != null ? activeSessionKey : "")
                .header("x-lw-admin-secret", adminToken != null ? adminToken : "")
                .timeout(Duration.ofSeconds(15))
                .GET()
                .build();

        // Non-2xx replies are turned into text by readHttpError, while any exception, including
        // one thrown by onSuccess inside thenAccept, becomes the fixed text "Connection Error"
        // with no detail. onSuccess is called without a null check, so callers must pass one.
        HTTP_CLIENT.sendAsync(request, HttpResponse.BodyHandlers.ofString())
                .thenAccept(response -> {
                    if (response.statusCode() >= 200 && response.statusCode() < 300) {
                        onSuccess.accept(response.body());
                    } else {
                        if (onError != null) onError.accept(readHttpError(response.statusCode(), response.body()));
                    }
                })
                .exceptionally(e -> {
                    if (onError != null) onError.accept("Connection Error");
                    return null;
                });
    }

    /**
     * Like sendPostRequest but also sends the x-lw-admin-secret header for admin PokeVent endpoints.
     * Guards on session validation first.
     */
    private static void sendPostRequestWithAdminToken(String path, JsonObject payload, Consumer<String> onSuccess, Consumer<String> onError) {
        // POST twin of sendGetRequestWithAdminToken. The body is written with payload.toString()
        // instead of GSON.toJson, and the same admin header is attached.
        if (!SessionManager.isValidated()) {
            if (onError != null) onError.accept("Session not validated");
            return;
        }
        String baseUrl = VelneZaConfig.getResolvedBackendUrl();
        String adminToken = VelneZaConfig.getPokeventAdminToken();
        HttpRequest request = VelneZaHttpRequests.newBuilder()
                .uri(URI.create(baseUrl + path))
                .header("Content-Type", "application/json")
                .header("Accept", "application/json")
                .header("X-Session-Key", activeSessionKey != null ? activeSessionKey : "")
                .header("x-lw-admin-secret", adminToken != null ? adminToken : "")
                .timeout(Duration.ofSeconds(15))
                .POST(HttpRequest.BodyPublishers.ofString(payload.toString()))
                .build();

        HTTP_CLIENT.sendAsync(request, HttpResponse.BodyHandlers.ofString())
                .thenAccept(response -> {
                    if (response.statusCode() >= 200 && response.statusCode() < 300) {
                        onSuccess.accept(response.body());
                    } else {
                        if (onError != null) onError.accept(readHttpError(response.statusCode(), response.body()));
                    }
                })
                .exceptionally(e -> {
                    if (onError != null) onError.accept("Connection Error");
                    return null;
                });
    }

    /**
     * Convenience overload that leaves delivered claims out by passing includeDelivered false.
     */
    public static void fetchPendingClaimsAsync(String usernameFilter, Consumer<JsonObject> onSuccess, Consumer<String> onError) {
        fetchPendingClaimsAsync(usernameFilter, false, onSuccess, onError);
    }

    /**
     * Builds the query string only from the parameters that apply. Example: includeDelivered true
     * with filter " abc " gives "?include_delivered=true&username=abc", since the filter is
     * trimmed before encoding. A null or blank filter adds nothing, and with neither parameter the
     * path has no "?".
     */
    public static void fetchPendingClaimsAsync(String usernameFilter, boolean includeDelivered,
                                                Consumer<JsonObject> onSuccess, Consumer<String> onError) {
        String url = "/api/casino/admin/pending-claims";
        java.util.List<String> params = new java.util.ArrayList<>();
        if (includeDelivered) params.add("include_delivered=true");
        if (usernameFilter != null && !usernameFilter.trim().isEmpty()) {
            params.add("username=" + java.net.URLEncoder.encode(usernameFilter.trim(), java.nio.charset.StandardCharsets.UTF_8));
        }
        if (!params.isEmpty()) url += "?" + String.join("&", params);

        // The body is parsed inside a try block, and a failure calls onError directly, so onError
        // must be non-null for this method even though the sender itself checks it for null.
        sendGetRequestWithAdminToken(url, body -> {
            try {
                JsonObject json = GSON.fromJson(body, JsonObject.class);
                onSuccess.accept(json);
            } catch (Exception e) {
                onError.accept(e.getMessage());
            }
        }, onError);
    }

    /**
     * A 2xx body is still checked for "success": true. Only then is a message chosen, and anything
     * else goes to onError with the server's "error" or "Unknown error".
     */
    public static void claimItemAsync(String playerUuid, int inventoryId, Consumer<String> onSuccess,
            Consumer<String> onError) {
        String url = "/api/casino/" + playerUuid + "/claim-item";
        JsonObject payload = new JsonObject();
        payload.addProperty("itemId", inventoryId);

        sendPostRequest(url, payload, body -> {
            try {
                JsonObject json = GSON.fromJson(body, JsonObject.class);
                if (json.has("success") && json.get("success").getAsBoolean()) {
                    // Picks the message in order: a non-null "message", then "itemName", then the
                    // empty string. Example: {"success":true,"itemName":"X"} delivers "X".
                    String msg = json.has("message") && !json.get("message").isJsonNull()
                            ? json.get("message").getAsString()
                            : (json.has("itemName") ? json.get("itemName").getAsString() : "");
                    onSuccess.accept(msg);
                } else {
                    onError.accept(json.has("error") ? json.get("error").getAsString() : "Unknown error");
                }
            } catch (Exception e) {
                onError.accept(e.getMessage());
            }
        }, onError);
    }

    /**
     * Admin pool request without a crateId. The body must be an object with an "items" array; an
     * object without that key is reported as "Invalid response format" instead of an empty list.
     */
    public static void fetchCratePoolAsync(Consumer<List<CrateItem>> onSuccess, Consumer<String> onError) {
        String url = "/api/casino/admin/crates/pokevent";
        sendGetRequestWithAdminToken(url, body -> {
            try {
                JsonObject json = GSON.fromJson(body, JsonObject.class);
                if (json.has("items")) {
                    CrateItem[] items = GSON.fromJson(json.get("items"), CrateItem[].class);
                    onSuccess.accept(List.of(items));
                } else {
                    onError.accept("Invalid response format");
                }
            } catch (Exception e) {
                onError.accept(e.getMessage());
            }
        }, onError);
    }

    /**
     * The admin crate list arrives as a bare JSON array, not wrapped in an object, so it is parsed
     * straight into CrateInfo[].
     */
    public static void fetchAdminCratesAsync(Consumer<List<CrateInfo>> onSuccess, Consumer<String> onError) {
        String url = "/api/casino/admin/crates";
        sendGetRequestWithAdminToken(url, body -> {
            try {
                CrateInfo[] items = GSON.fromJson(body, CrateInfo[].class);
                onSuccess.accept(List.of(items));
            } catch (Exception e) {
                onError.accept(e.getMessage());
            }
        }, onError);
    }

    /**
     * On a confirmed success the crate cache is cleared before onSuccess runs, so anything
     * onSuccess triggers finds the cache already emptied.
     */
    public static void saveAdminCrateAsync(JsonObject payload, Runnable onSuccess, Consumer<String> onError) {
        String url = "/api/casino/admin/crates";
        sendPostRequestWithAdminToken(url, payload, body -> {
            try {
                JsonObject json = GSON.fromJson(body, JsonObject.class);
                if (json.has("success") && json.get("success").getAsBoolean()) {
                    PokeventCrateCache.invalidateCrates();
                    onSuccess.run();
                } else {
                    onError.accept(json.has("error") ? json.get("error").getAsString() : "Unknown error");
                }
            } catch (Exception e) {
                onError.accept(e.getMessage());
            }
        }, onError);
    }

    /**
     * crateId is URL-encoded into the path, and an empty JSON object is posted as the body. The
     * cache is cleared the same way as in saveAdminCrateAsync.
     */
    public static void deleteAdminCrateAsync(String crateId, Runnable onSuccess, Consumer<String> onError) {
        String url = "/api/casino/admin/crates/" + java.net.URLEncoder.encode(crateId, java.nio.charset.StandardCharsets.UTF_8) + "/delete";
        JsonObject payload = new JsonObject();
        sendPostRequestWithAdminToken(url, payload, body -> {
            try {
                JsonObject json = GSON.fromJson(body, JsonObject.class);
                if (json.has("success") && json.get("success").getAsBoolean()) {
                    PokeventCrateCache.invalidateCrates();
                    onSuccess.run();
                } else {
                    onError.accept(json.has("error") ? json.get("error").getAsString() : "Unknown error");
                }
            } catch (Exception e) {
                onError.accept(e.getMessage());
            }
        }, onError);
    }

    /**
     * Same endpoint as fetchCratePoolAsync, narrowed by an encoded crateId. There is no separate
     * check for the "items" key here, so any failure to read it ends in the catch and reaches
     * onError.
     */
    public static void fetchAdminCrateLootpoolAsync(String crateId, Consumer<List<CrateItem>> onSuccess, Consumer<String> onError) {
        String url = "/api/casino/admin/crates/pokevent?crateId=" + java.net.URLEncoder.encode(crateId, java.nio.charset.StandardCharsets.UTF_8);
        sendGetRequestWithAdminToken(url, body -> {
            try {
                JsonObject json = GSON.fromJson(body, JsonObject.class);
                CrateItem[] items = GSON.fromJson(json.get("items"), CrateItem[].class);
                onSuccess.accept(List.of(items));
            } catch (Exception e) {
                onError.accept(e.getMessage());
            }
        }, onError);
    }

    /**
     * After a confirmed add, only the affected crate's lootpool is cleared. Its id is taken from
     * the "crate" property of the payload that was sent, and it is null when the payload has no
     * such key.
     */
    public static void addCratePoolItemAsync(JsonObject itemData, Consumer<String> onSuccess, Consumer<String> onError) {
        String url = "/api/casino/admin/crates/pokevent/add";
        sendPostRequestWithAdminToken(url, itemData, body -> {
            try {
                JsonObject json = GSON.fromJson(body, JsonObject.class);
                if (json.has("success") && json.get("success").getAsBoolean()) {
                    String cid = itemData != null && itemData.has("crate") ? itemData.get("crate").getAsString() : null;
                    PokeventCrateCache.invalidateLootpool(cid);
                    onSuccess.accept("Success");
                } else {
                    onError.accept(json.has("error") ? json.get("error").getAsString() : "Unknown error");
                }
            } catch (Exception e) {
                onError.accept(e.getMessage());
            }
        }, onError);
    }

    /**
     * Mirrors addCratePoolItemAsync, including reading the crate id from the payload's "crate" key
     * for the cache invalidation.
     */
    public static void updateCratePoolItemAsync(JsonObject itemData, Consumer<String> onSuccess, Consumer<String> onError) {
        String url = "/api/casino/admin/crates/pokevent/update";
        sendPostRequestWithAdminToken(url, itemData, body -> {
            try {
                JsonObject json = GSON.fromJson(body, JsonObject.class);
                if (json.has("success") && json.get("success").getAsBoolean()) {
                    String cid = itemData != null && itemData.has("crate") ? itemData.get("crate").getAsString() : null;
                    PokeventCrateCache.invalidateLootpool(cid);
                    onSuccess.accept("Success");
                } else {
                    onError.accept(json.has("error") ? json.get("error").getAsString() : "Unknown error");
                }
            } catch (Exception e) {
                onError.accept(e.getMessage());
            }
        }, onError);
    }

    /**
     * The crate id is both sent in the body and reused for invalidation, so the caller's crateId
     * decides which lootpool cache is cleared.
     */
    public static void removeCratePoolItemAsync(String crateId, int itemId, Consumer<String> onSuccess, Consumer<String> onError) {
        String url = "/api/casino/admin/crates/pokevent/remove";
        JsonObject payload = new JsonObject();
        payload.addProperty("id", itemId);
        payload.addProperty("crateId", crateId);
        sendPostRequestWithAdminToken(url, payload, body -> {
            try {
                JsonObject json = GSON.fromJson(body, JsonObject.class);
                if (json.has("success") && json.get("success").getAsBoolean()) {
                    PokeventCrateCache.invalidateLootpool(crateId);
                    onSuccess.accept("Success");
                } else {
                    onError.accept(json.has("error") ? json.get("error").getAsString() : "Unknown error");
                }
            } catch (Exception e) {
                onError.accept(e.getMessage());
            }
        }, onError);
    }

    /**
     * The username is URL-encoded into the path, and the response is a bare array of CrateItem.
     */
    public static void fetchPlayerCaseInventoryAsync(String username, Consumer<List<CrateItem>> onSuccess, Consumer<String> onError) {
        String url = "/api/casino/admin/players/" + java.net.URLEncoder.encode(username, java.nio.charset.StandardCharsets.UTF_8) + "/cases-inventory";
        sendGetRequestWithAdminToken(url, body -> {
            try {
                CrateItem[] items = GSON.fromJson(body, CrateItem[].class);
                onSuccess.accept(List.of(items));
            } catch (Exception e) {
                onError.accept(e.getMessage());
            }
        }, onError);
    }

    /**
     * Delivers the server's "removedItemName" when present, otherwise the literal "Success".
     */
    public static void resolveClaimAsync(String username, int itemId, Consumer<String> onSuccess, Consumer<String> onError) {
        String url = "/api/casino/admin/crates/pokevent/claim-resolve";
        JsonObject payload = new JsonObject();
        payload.addProperty("username", username);
        payload.addProperty("itemId", itemId);

        sendPostRequestWithAdminToken(url, payload, body -> {
            try {
                JsonObject json = GSON.fromJson(body, JsonObject.class);
                if (json.has("success") && json.get("success").getAsBoolean()) {
                    onSuccess.accept(json.has("removedItemName") ? json.get("removedItemName").getAsString() : "Success");
                } else {
                    onError.accept(json.has("error") ? json.get("error").getAsString() : "Unknown error");
                }
            } catch (Exception e) {
                onError.accept(e.getMessage());
            }
        }, onError);
    }

    /**
     * Reports how many claims the server resolved. A success response without "count" is delivered
     * as 0, not as an error.
     */
    public static void resolveAllClaimsAsync(String username, Consumer<Integer> onSuccess, Consumer<String> onError) {
        String url = "/api/casino/admin/crates/pokevent/claim-resolve-all";
        JsonObject payload = new JsonObject();
        payload.addProperty("username", username);

        sendPostRequestWithAdminToken(url, payload, body -> {
            try {
                JsonObject json = GSON.fromJson(body, JsonObject.class);
                if (json.has("success") && json.get("success").getAsBoolean()) {
                    int count = json.has("count") ? json.get("count").getAsInt() : 0;
                    onSuccess.accept(count);
                } else {
                    onError.accept(json.has("error") ? json.get("error").getAsString() : "Unknown error");
                }
            } catch (Exception e) {
                onError.accept(e.getMessage());
            }
        }, onError);
    }

    /**
     * Public variant, sent through sendGetRequest, so it carries the player's session, language
     * and UUID headers rather than the admin secret. The body is a bare CrateItem array.
     */
    public static void fetchCrateLootpoolAsync(String crateId, Consumer<List<CrateItem>> onSuccess, Consumer<String> onError) {
        // Falls back to the default PokeVent crate when no crate id is given.
        String url = "/api/casino/crates/pokevent/lootpool?crateId="
                + java.net.URLEncoder.encode(crateId != null ? crateId : "crate_pokevent", java.nio.charset.StandardCharsets.UTF_8);
        sendGetRequest(url, body -> {
            try {
                CrateItem[] items = GSON.fromJson(body, CrateItem[].class);
                onSuccess.accept(List.of(items));
            } catch (Exception e) {
                onError.accept(e.getMessage());
            }
        }, onError);
    }

    /**
     * Same endpoint as resetCrateItemStockAsync, but with "global": true and no item id, so the
     * reset applies to the whole crate.
     */
    public static void resetCrateGlobalStockAsync(String crateId, Consumer<String> onSuccess, Consumer<String> onError) {
        String url = "/api/casino/admin/crates/pokevent/reset-stock";
        JsonObject payload = new JsonObject();
        payload.addProperty("global", true);
        payload.addProperty("crateId", crateId);

        sendPostRequestWithAdminToken(url, payload, body -> {
            try {
                JsonObject json = GSON.fromJson(body, JsonObject.class);
                if (json.has("success") && json.get("success").getAsBoolean()) {
                    PokeventCrateCache.invalidateLootpool(crateId);
                    onSuccess.accept("Success");
                } else {
                    onError.accept(json.has("error") ? json.get("error").getAsString() : "Unknown error");
                }
            } catch (Exception e) {
                onError.accept(e.getMessage());
            }
        }, onError);
    }

    /**
     * "global": false together with the item id limits the reset to one pool entry. The crate's
     * lootpool cache is cleared after success, as in the global variant.
     */
    public static void resetCrateItemStockAsync(String crateId, int itemId, Consumer<String> onSuccess, Consumer<String> onError) {
        String url = "/api/casino/admin/crates/pokevent/reset-stock";
        JsonObject payload = new JsonObject();
        payload.addProperty("id", itemId);
        payload.addProperty("global", false);
        payload.addProperty("crateId", crateId);

        sendPostRequestWithAdminToken(url, payload, body -> {
            try {
                JsonObject json = GSON.fromJson(body, JsonObject.class);
                if (json.has("success") && json.get("success").getAsBoolean()) {
                    PokeventCrateCache.invalidateLootpool(crateId);
                    onSuccess.accept("Success");
                } else {
                    onError.accept(json.has("error") ? json.get("error").getAsString() : "Unknown error");
                }
            } catch (Exception e) {
                onError.accept(e.getMessage());
            }
        }, onError);
    }

    /**
     * Overload without a category: passing null makes the full method leave the "category" key out
     * of the body.
     */
    public static void giveTokensAsync(String username, int quantity, Consumer<String> onSuccess, Consumer<String> onError) {
        giveTokensAsync(username, quantity, null, onSuccess, onError);
    }

    /**
     * The category is trimmed and sent only when non-blank, so "  " and null both give a body with
     * just "quantity".
     */
    public static void giveTokensAsync(String username, int quantity, String category, Consumer<String> onSuccess, Consumer<String> onError) {
        String url = "/api/casino/admin/players/" + java.net.URLEncoder.encode(username, java.nio.charset.StandardCharsets.UTF_8) + "/give-tokens";
        JsonObject payload = new JsonObject();
        payload.addProperty("quantity", quantity);
        if (category != null && !category.trim().isEmpty()) {
            payload.addProperty("category", category.trim());
        }

        sendPostRequestWithAdminToken(url, payload, body -> {
            try {
                JsonObject json = GSON.fromJson(body, JsonObject.class);
                if (json.has("success") && json.get("success").getAsBoolean()) {
                    onSuccess.accept("Success");
                } else {
                    onError.accept(json.has("error") ? json.get("error").getAsString() : "Unknown error");
                }
            } catch (Exception e) {
                onError.accept(e.getMessage());
            }
        }, onError);
    }

    /**
     * action is forwarded to the server as given; this method does not check which values are
     * valid.
     */
    public static void clearOrClaimAllCasesAsync(String username, String action, Consumer<String> onSuccess, Consumer<String> onError) {
        String url = "/api/casino/admin/players/" + java.net.URLEncoder.encode(username, java.nio.charset.StandardCharsets.UTF_8) + "/cases-clear-or-claim";
        JsonObject payload = new JsonObject();
        payload.addProperty("action", action);

        sendPostRequestWithAdminToken(url, payload, body -> {
            try {
                JsonObject json = GSON.fromJson(body, JsonObject.class);
                if (json.has("success") && json.get("success").getAsBoolean()) {
                    onSuccess.accept("Success");
                } else {
                    onError.accept(json.has("error") ? json.get("error").getAsString() : "Unknown error");
                }
            } catch (Exception e) {
                onError.accept(e.getMessage());
            }
        }, onError);
    }

    /**
     * Sends an unauthenticated GET request to a path on the backend URL.
     *
     * @param path The absolute path to the resource.
     */
    public static void sendPublicGetRequest(String path, Consumer<String> onSuccess, Consumer<String> onError) {
        // Unlike sendGetRequest, this method has no session guard and sends no X-Session-Key, so
        // it works before a session sync. Non-2xx replies report only the status code, and
        // failures report err.getMessage(), which can be null.
        String baseUrl = VelneZaConfig.getResolvedBackendUrl();
        HttpRequest request = VelneZaHttpRequests.newBuilder()
                .uri(URI.create(baseUrl + path))
                .header("Accept", "application/json")
                .header("User-Agent", "VelneZaMod/1.0 Minecraft/1.21.1")
                .timeout(Duration.ofSeconds(15))
                .GET()
                .build();

        HTTP_CLIENT.sendAsync(request, HttpResponse.BodyHandlers.ofString())
                .thenAccept(response -> {
                    if (response.statusCode() >= 200 && response.statusCode() < 300) {
                        onSuccess.accept(response.body());
                    } else {
                        if (onError != null)
                            onError.accept("HTTP Error: " + response.statusCode());
                    }
                })
                .exceptionally(err -> {
                    if (onError != null)
                        onError.accept(err.getMessage());
                    return null;
                });
    }

    /**
     * Sends an unauthenticated GET request to the Portal API host.
     *
     * @param path The absolute path starting with /
     */
    public static void sendPortalGetRequest(String path, Consumer<String> onSuccess, Consumer<String> onError) {
        // Same request shape as sendPublicGetRequest but aimed at the portal base URL. Connection
        // failures are reported as the fixed text "Connection Error".
        String baseUrl = VelneZaConfig.getResolvedPortalUrl();
        HttpRequest request = VelneZaHttpRequests.newBuilder()
                .uri(URI.create(baseUrl + path))
                .header("Accept", "application/json")
                .header("User-Agent", "VelneZaMod/1.0 Minecraft/1.21.1")
                .timeout(Duration.ofSeconds(15))
                .GET()
                .build();

        HTTP_CLIENT.sendAsync(request, HttpResponse.BodyHandlers.ofString())
                .thenAccept(response -> {
                    if (response.statusCode() >= 200 && response.statusCode() < 300) {
                        onSuccess.accept(response.body());
                    } else {
                        if (onError != null)
                            onError.accept("HTTP Error: " + response.statusCode());
                    }
                })
                .exceptionally(err -> {
                    if (onError != null)
                        onError.accept("Connection Error");
                    return null;
                });
    }

    /**
     * Main authenticated GET path. Besides the session key, it sends Accept-Language derived from
     * LanguageUtil and, when SessionManager has one, the authenticated player UUID.
     */
    private static void sendGetRequest(String path, Consumer<String> onSuccess, Consumer<String> onError) {
        // Guard: block requests until the session is validated
        if (!SessionManager.isValidated()) {
            if (onError != null) onError.accept("Session not validated");
            return;
        }
        String baseUrl = VelneZaConfig.getResolvedBackendUrl();
        HttpRequest.Builder requestBuilder = VelneZaHttpRequests.newBuilder()
                .uri(URI.create(baseUrl + path))
                .header("Accept", "application/json")
                .header("Accept-Language",
                        net.velneza.util.LanguageUtil.isFrench() ? "fr" : "en")
                .header("X-Session-Key", activeSessionKey != null ? activeSessionKey : "")
                .timeout(Duration.ofSeconds(15));

        // The UUID header is added only when it is non-blank, so before authentication the request
        // simply goes without it instead of sending an empty value.
        String authenticatedUuid = SessionManager.getAuthenticatedPlayerUuid();
        if (authenticatedUuid != null && !authenticatedUuid.isBlank()) {
            requestBuilder.header("X-Player-UUID", authenticatedUuid);
        }

        HttpRequest request = requestBuilder.GET().build();

        // Since onSuccess runs inside thenAccept, an exception it throws (for example a Gson parse
        // error in a caller's lambda) also lands in the exceptionally stage below and is reported
        // to onError as a connection error.
        HTTP_CLIENT.sendAsync(request, HttpResponse.BodyHandlers.ofString())
                .thenAccept(response -> {
                    if (response.statusCode() >= 200 && response.statusCode() < 300) {
                        onSuccess.accept(response.body());
                    } else {
                        if (onError != null) onError.accept(readHttpError(response.statusCode(), response.body()));
                    }
                })
                .exceptionally(e -> {
                    // The stage exception is usually a CompletionException, so the cause is
                    // unwrapped to get a readable message. Example: a cause with message "timed
                    // out" gives "Connection Error: timed out", and a null or blank message gives
                    // just "Connection Error".
                    Throwable cause = e.getCause() != null ? e.getCause() : e;
                    String detail = cause.getMessage();
                    if (onError != null)
                        onError.accept("Connection Error" + (detail != null && !detail.isBlank() ? ": " + detail : ""));
                    return null;
                });
    }

    /**
     * Builds a short error text from a non-2xx body. It looks at "error_code", then "error", then
     * "details", and only the first key present and non-null is tried. A body that is not a JSON
     * object, or a chosen value that is not a primitive, leaves the detail empty. An empty body
     * parses to null and also leaves it empty.
     */
    private static String readHttpError(int statusCode, String body) {
        String detail = "";
        try {
            JsonObject json = GSON.fromJson(body, JsonObject.class);
            if (json != null) {
                if (json.has("error_code") && !json.get("error_code").isJsonNull()) {
                    detail = json.get("error_code").getAsString();
                } else if (json.has("error") && !json.get("error").isJsonNull()) {
                    detail = json.get("error").getAsString();
                } else if (json.has("details") && !json.get("details").isJsonNull()) {
                    detail = json.get("details").getAsString();
                }
            }
        } catch (Exception ignored) {
        }

        // Runs of CR, LF and tab become single spaces, and the text is cut to 120 characters.
        // Example: status 409 with {"error_code":"busy"} returns "HTTP 409 · busy", while an
        // unreadable body returns "HTTP 409".
        detail = detail == null ? "" : detail.replaceAll("[\\r\\n\\t]+", " ").trim();
        if (detail.length() > 120) {
            detail = detail.substring(0, 120);
        }
        return "HTTP " + statusCode + (detail.isEmpty() ? "" : " · " + detail);
    }

    /**
     * The casino play calls that follow (lottery, crate, treasure, vault, slots, roulette) all
     * post to a path containing the raw playerUuid, include the username in the body, and hand
     * back the typed response without catching parse errors.
     */
    public static void playLotteryAsync(String playerUuid, String username, String ticketId, Consumer<LotteryResponse> onSuccess,
            Consumer<String> onError) {
        String url = "/api/casino/" + playerUuid + "/lottery";
        JsonObject payload = new JsonObject();
        payload.addProperty("ticketId", ticketId);
        payload.addProperty("username", username);
        sendPostRequest(url, payload, body -> onSuccess.accept(GSON.fromJson(body, LotteryResponse.class)), onError);
    }

    public static void openCrateAsync(String playerUuid, String username, String crateId,
            Consumer<CrateOpenResponse> onSuccess, Consumer<String> onError) {
        String url = "/api/casino/" + playerUuid + "/case";
        JsonObject payload = new JsonObject();
        payload.addProperty("crateId", crateId);
        payload.addProperty("username", username);

        sendPostRequest(url, payload, body -> {
            onSuccess.accept(GSON.fromJson(body, CrateOpenResponse.class));
        }, onError);
    }

    /**
     * Fire-and-forget: both callbacks are no-ops, so a failed announcement, or one blocked by the
     * session guard, is silently dropped.
     */
    public static void announceCrateWinAsync(String playerUuid, String username,
            String crateName, String itemName, String itemTier) {
        String url = "/api/casino/" + playerUuid + "/case/announce";
        JsonObject payload = new JsonObject();
        payload.addProperty("username", username);
        payload.addProperty("crateName", crateName);
        payload.addProperty("itemName", itemName);
        payload.addProperty("itemTier", itemTier);
        sendPostRequest(url, payload, res -> {}, err -> {});
    }

    /**
     * mapId is concatenated into the path without encoding, and the cell index is sent in the body
     * as "cell_index".
     */
    public static void clickTreasureCellAsync(String playerUuid, String username, String mapId, int cellIdx,
            Consumer<TreasureClickResponse> onSuccess, Consumer<String> onError) {
        String url = "/api/casino/" + playerUuid + "/treasure/" + mapId + "/click";
        JsonObject payload = new JsonObject();
        payload.addProperty("cell_index", cellIdx);
        payload.addProperty("username", username);
        sendPostRequest(url, payload, body -> onSuccess.accept(GSON.fromJson(body, TreasureClickResponse.class)),
                onError);
    }

    /**
     * vaultId goes into the path unencoded, and the body carries only the username.
     */
    public static void playVaultAsync(String playerUuid, String username, String vaultId,
            Consumer<VaultOpenResponse> onSuccess, Consumer<String> onError) {
        String url = "/api/casino/" + playerUuid + "/vault/" + vaultId + "/open";
        JsonObject payload = new JsonObject();
        payload.addProperty("username", username);
        sendPostRequest(url, payload, body -> {
            onSuccess.accept(GSON.fromJson(body, VaultOpenResponse.class));
        }, onError);
    }

    /**
     * bet is sent as an int. The reply's tokens field carries the balance after the spin.
     */
    public static void playSlotsAsync(String playerUuid, String username, int bet, Consumer<SlotResponse> onSuccess,
            Consumer<String> onError) {
        String url = "/api/casino/" + playerUuid + "/slots";
        JsonObject payload = new JsonObject();
        payload.addProperty("bet", bet);
        payload.addProperty("username", username);

        sendPostRequest(url, payload, body -> {
            onSuccess.accept(GSON.fromJson(body, SlotResponse.class));
        }, onError);
    }

    /**
     * betType is sent as an int code. This client gives the numbers no meaning; the server decides
     * what each one is.
     */
    public static void playRouletteAsync(String playerUuid, String username, int bet, int betType,
            Consumer<RouletteResponse> onSuccess, Consumer<String> onError) {
        String url = "/api/casino/" + playerUuid + "/roulette";
        JsonObject payload = new JsonObject();
        payload.addProperty("bet", bet);
        payload.addProperty("betType", betType);
        payload.addProperty("username", username);

        sendPostRequest(url, payload, body -> {
            onSuccess.accept(GSON.fromJson(body, RouletteResponse.class));
        }, onError);
    }

    /**
     * The inventory arrives as a bare CrateItem array, and parse errors are not caught in this
     * lambda.
     */
    public static void fetchInventoryAsync(String playerUuid, Consumer<List<CrateItem>> onSuccess,
            Consumer<String> onError) {
        String url = "/api/casino/" + playerUuid + "/inventory";
        sendGetRequest(url, body -> {
            CrateItem[] items = GSON.fromJson(body, CrateItem[].class);
            onSuccess.accept(List.of(items));
        }, onError);
    }

    /**
     * Sells by inventory row id and returns the refreshed balance in the same BalanceResponse
     * shape as fetchBalanceAsync.
     */
    public static void sellItemAsync(String playerUuid, int inventoryId, Consumer<BalanceResponse> onSuccess,
            Consumer<String> onError) {
        String url = "/api/casino/" + playerUuid + "/sell-item";
        JsonObject payload = new JsonObject();
        payload.addProperty("itemId", inventoryId);

        sendPostRequest(url, payload, body -> {
            onSuccess.accept(GSON.fromJson(body, BalanceResponse.class));
        }, onError);
    }

    /**
     * Main authenticated POST path. The guard bypass compares the whole path string, so only the
     * exact "/api/sessions/sync" skips validation; any query suffix would be blocked. The payload
     * is serialised with GSON.toJson.
     */
    private static void sendPostRequest(String path, JsonObject payload, Consumer<String> onSuccess, Consumer<String> onError) {
        // Session sync endpoint bypasses validation guard (chicken-and-egg:
        // it IS the endpoint that establishes the session key)
        if (!"/api/sessions/sync".equals(path) && !SessionManager.isValidated()) {
            if (onError != null) onError.accept("Session not validated");
            return;
        }
        String baseUrl = VelneZaConfig.getResolvedBackendUrl();

        HttpRequest request = VelneZaHttpRequests.newBuilder()
                .uri(URI.create(baseUrl + path))
                .header("Content-Type", "application/json")
                .header("Accept", "application/json")
                .header("X-Session-Key", activeSessionKey != null ? activeSessionKey : "")
                .timeout(Duration.ofSeconds(15))
                .POST(HttpRequest.BodyPublishers.ofString(GSON.toJson(payload)))
                .build();

        HTTP_CLIENT.sendAsync(request, HttpResponse.BodyHandlers.ofString())
                .thenAccept(response -> {
                    if (response.statusCode() >= 200 && response.statusCode() < 300) {
                        onSuccess.accept(response.body());
                    } else {
                        // Parse the error body for a specific error_code
                        JsonObject err = null;
                        try {
                            err = GSON.fromJson(response.body(), JsonObject.class);
                        } catch (Exception ignored) {
                        }
                        // Error text differs from readHttpError: it is the bare "error_code", then
                        // the bare "error", then "HTTP Error: <status>", with no truncation.
                        // Example: a 400 with {"error":"not_enough_tokens"} gives onError
                        // "not_enough_tokens".
                        String msg = (err != null && err.has("error_code"))
                                ? err.get("error_code").getAsString()
                                : (err != null && err.has("error"))
                                ? err.get("error").getAsString()
                                : "HTTP Error: " + response.statusCode();
                        if (onError != null)
                            onError.accept(msg);
                    }
                })
                .exceptionally(e -> {
                    // Failures are also logged with the full target URL before the caller is told.
                    // The message prefers the cause's text and falls back to the exception's
                    // simple class name when no message exists.
                    VelneZaDiagnostics.error("[VelneZa-Sync] Connection failed to: " + baseUrl + path);
                    VelneZaDiagnostics.exception("Unhandled VelneZa exception", e);
                    String causeMsg = e.getCause() != null ? e.getCause().getMessage() : e.getMessage();
                    if (onError != null) onError.accept("Connection Error: " + (causeMsg != null ? causeMsg : e.getClass().getSimpleName()));
                    return null;
                });
    }

    // ── PROGRESSION API MODELS ──────────────────────────────────────────────────
    public static class ProgressionResponse {
        /**
         * Full progression snapshot returned by fetchProgressionAsync. Arrays stay null when their
         * key is absent, so callers must check expertise, quests and the other arrays before
         * looping over them.
         */
        public long progression_revision;
        public GlobalData global;
        public ExpertiseData[] expertise;
        public QuestProgress[] quests;
        public ProgressionSummary progression;
        public String tracked_quest_id;
        public BattlePassReward[] battle_pass_rewards;
        public TitleMilestone[] title_milestones;
        public TitleData[] unlocked_titles;
        public BPClaim[] bp_claims;
        public boolean auto_track_quests;
        public boolean onyx_os_initialized;
        public boolean onyx_initialized_without_quest;
        public boolean onyx_tour_completed;
        public String gender;
        public String trainer_sprite;
        public int onboarding_step;
        public OfficialArenaInfo[] official_arenas;
        public WonArenaInfo[] won_arenas;
        public String[] allowed_arenas;
        public java.util.Map<String, String> arena_request_statuses;
    }

    /**
     * Arena entry from ProgressionResponse.won_arenas. The rating fields are server aggregates,
     * and linked_warps is null when absent.
     */
    public static class WonArenaInfo {
        public String arena_id;
        public String display_name;
        public String badge_name;
        public String badge_img_url;
        public String type;
        public String master_name;
        public int badge_value;
        public String pokemon_type;
        public String description;
        public String difficulty;
        public String rules;
        public String warp_start;
        public String warp_structure;
        public List<String> linked_warps;
        public double avg_rating;
        public int rating_count;
        public String absent_mode;
        public String status;
    }

    /**
     * Arena entry from official_arenas. Because Gson uses the implicit no-argument constructor,
     * revision keeps its initial value 1 when the JSON has no "revision" key.
     */
    public static class OfficialArenaInfo {
        public String arena_id;
        public String display_name;
        public String badge_name;
        public String badge_img_url;
        public String master_name;
        public String discord_id;
        public boolean has_signaled_absence;
        public String absence_reason;
        public long absence_start_time;
        public long absence_end_time;
        public int badge_value;
        public String status;
        public String current_schedule;
        public String pokemon_type;
        public String description;
        public String difficulty;
        public String rules;
        public String warp_start;
        public String warp_structure;
        public List<String> linked_warps;
        public double avg_rating;
        public int rating_count;
        public String absent_mode;
        public int revision = 1;
    }

    /**
     * Every factor starts at its neutral value (1.0, or 0.0 for the additive global_bonus), and
     * Gson keeps those initial values for any factor the server leaves out.
     */
    public static class XpMultiplierBreakdown {
        public double server = 1.0;
        public double streak = 1.0;
        public double grade = 1.0;
        public double personal_chip = 1.0;
        public double global_multiplier = 1.0;
        public double global_bonus = 0.0;
        public double portal_team = 1.0;
        public double total = 1.0;
    }

    /**
     * A timed XP boost. seconds_left is a count taken at response time, not a deadline.
     */
    public static class XpBoost {
        public double multiplier;
        public int seconds_left;
        public String activated_by;
    }

    /**
     * Trainer boost state, used for both the global and the personal slot in GlobalData. active is
     * false by default when the key is missing.
     */
    public static class TrainerBoost {
        public boolean active;
        public String scope;
        public double multiplier;
        public int seconds_left;
        public int duration_seconds;
        public String activation_id;
        public String activated_by;
        public String source_type;
    }

    /**
     * Title definition. Both name and name_en are carried so the client can choose by language
     * locally.
     */
    public static class TitleData {
        public String id;
        public String name;
        public String name_en;
        public String color;
        public String rarity;
        public String description;
        public String source;
    }

    /**
     * One battle pass claim, identified by track type and level.
     */
    public static class BPClaim {
        public String bp_type;
        public int level;
    }

    /**
     * The "global" block of the progression snapshot, holding level and XP, multipliers, profile
     * statistics and counters. xp_multiplier_breakdown and the boost objects are null when absent.
     */
    public static class GlobalData {
        public int level;
        public int xp_current;
        public int xp_required;
        public int xp_total;
        public int banked_xp;
        public double xp_percent;
        public String rank;
        public int xp_today;
        public int xp_this_week;
        public int streak_days;
        public double streak_bonus_multiplier;
        public double xp_multiplier;
        public double xp_multiplier_total;
        public XpMultiplierBreakdown xp_multiplier_breakdown;
        public String bio_epopee;
        public String username;
        public double winrate;
        public int total_wins;
        public int win_streak;
        public int pokedex_count;
        public int pokedex_total;
        public double pokedex_percentage;
        public int tokens;
        public String selected_title;
        public List<String> selected_titles;
        public XpBoost active_boost;
        public XpBoost global_boost;
        public TrainerBoost trainer_global_boost;
        public TrainerBoost trainer_personal_boost;
        public int events_participated;
        public int events_total_score;
        public int arena_wins;
        public int arena_attempts_onyx;
        public int arena_attempts_total;
        public int quests_completed_total;
        public int ephemeral_quests_completed;
        public double story_progress_main;
        public double story_progress_secondary;
        public double story_progress_total;
        public int parcours_completed;
        public int parcours_available;
        public int parcours_finished;
        public int parcours_attempts;
        public int parcours_score;
        public int pokekart_quick_cups;
        public int pokekart_ranked_cups;
        public int carddex_obtained;
        public int carddex_seen;
        public int carddex_graded;
        public double carddex_average_grade;
    }

    /**
     * Per-domain expertise progress. title_next_at_level is an Integer so it can stay null, for
     * instance when there is no next title.
     */
    public static class ExpertiseData {
        public String domain;
        public int level;
        public int xp_current;
        public int xp_required;
        public int xp_total;
        public int banked_xp;
        public double xp_percent;
        public String title_current;
        public String title_next;
        public Integer title_next_at_level;
        public boolean is_maxed;
        public int prestige_count;
    }

    /**
     * One quest with its progress. steps is null for quests without steps, and next_reset_at_ms is
     * an epoch-millisecond timestamp.
     */
    public static class QuestProgress {
        public String id;
        public String name;
        public String description;
        public String name_en;
        public String description_en;
        public String quest_type;
        public int goal;
        public int xp_reward;
        public double reward_pokedollar;
        public double reward_lwrc_estimate;
        public String reward_lwrc_state;
        public double reward_lwrc_granted;
        public double reward_lwrc_price;
        public String domain;
        public String metric_key;
        public String period_key;
        public String notification_mode;
        public int notification_interval;
        public int progress;
        public boolean completed;
        public boolean claimed;
        public boolean auto_track;
        public long next_reset_at_ms;
        public QuestStep[] steps;
    }

    /**
     * A quest step. The coordinates and instance_number are boxed types so that a step without a
     * location keeps them null rather than 0.
     */
    public static class QuestStep {
        public int step_index;
        public String name;
        public String description;
        public int goal;
        public Double x;
        public Double y;
        public Double z;
        public String dimension;
        public String instance_type;
        public Integer instance_number;
        public double radius;
        public boolean go_to_location;
        public boolean circle_on;
    }

    /**
     * Counters for the quest and badge summaries. badges is a raw int array as sent.
     */
    public static class ProgressionSummary {
        public int daily_quests_completed;
        public int daily_quests_total;
        public int weekly_quests_completed;
        public int weekly_quests_total;
        public int badges_obtained;
        public int badges_total;
        public int[] badges;
        public int c4_grace_period;
        public String c4_registered_team;
    }

    /**
     * A reward row for one battle pass level, with paired localised names.
     */
    public static class BattlePassReward {
        public String bp_type;
        public int level;
        public String template_id;
        public int quantity;
        public String name;
        public String name_en;
        public String ui_image_url;
        public String texture_url;
        public String mc_item_id;
    }

    /**
     * A title unlocked at a domain level. kind is passed through as a string.
     */
    public static class TitleMilestone {
        public String domain;
        public int level;
        public String id;
        public String name;
        public String name_en;
        public String kind;
    }

    /**
     * Reply to the quest progress calls. The level-up fields are ints, not booleans, and are
     * passed through exactly as the server sends them.
     */
    public static class QuestUpdateResponse {
        public boolean success;
        public int progress;
        public int goal;
        public boolean completed;
        public int xp_granted;
        public int global_level_up;
        public int expertise_level_up;
        public boolean rewards_available;
        public List<String> available_reward_types;
        public String error;
    }

    // ── LEADERBOARDS ─────────────────────────────────────────────────────────────
    public static class LeaderboardEntry {
        /**
         * Filled field by field by parseLeaderboardEntries rather than by Gson, so each value
         * below has already been clamped or defaulted by the safeLeaderboard* helpers.
         */
        public int rank;
        public String username;
        public String player_uuid;
        public String skin_url;
        public long score;
        public String value_label;
        public double pokedollar_balance;
        public double lwc_balance;
        public double lwrc_balance;
        public double market_price;
        // Pokédex dimension—champs pour classement type pokedex
        public int pokedex_caught;
        public int pokedex_total;
        public double pokedex_percentage;
        // Carddex collection fields.
        public int carddex_obtained;
        public int carddex_seen;
        public int carddex_graded;
        public double carddex_average_grade;
    }

    /**
     * type is concatenated into the path unencoded. When onError is null, both parse failures and
     * request failures fall back to an empty list, so such a caller still gets a reply.
     */
    public static void fetchLeaderboardAsync(String type, int limit,
            Consumer<List<LeaderboardEntry>> onSuccess, Consumer<String> onError) {
        String url = "/api/leaderboards/" + type + "?limit=" + limit;
        sendGetRequest(url, body -> {
            try {
                onSuccess.accept(parseLeaderboardEntries(body));
            } catch (Exception error) {
                if (onError != null) onError.accept("Invalid leaderboard response: " + error.getMessage());
                else onSuccess.accept(new ArrayList<>());
            }
        }, err -> {
            if (onError != null) onError.accept(err);
            else onSuccess.accept(new ArrayList<>());
        });
    }

    /**
     * Parses one JSON object at a time instead of deserializing the whole array into
     * a GSON-managed array first. Numeric strings become long values (never
     * double/float values), and malformed numbers fall back only for the affected field.
     */
    static List<LeaderboardEntry> parseLeaderboardEntries(String body) {
        // Throws when the body is not valid JSON or not an array. fetchLeaderboardAsync catches
        // that and reports it as an invalid response.
        JsonElement root = JsonParser.parseString(body);
        if (!root.isJsonArray()) throw new JsonSyntaxException("leaderboard root is not an array");

        List<LeaderboardEntry> result = new ArrayList<>();
        // fallbackRank counts only accepted rows. Example: [A without "rank", a non-object, a row
        // with blank uuid and name, B without "rank"] gives A rank 1 and B rank 2, because skipped
        // elements do not advance it.
        int fallbackRank = 1;
        for (JsonElement element : root.getAsJsonArray()) {
            if (!element.isJsonObject()) continue;
            JsonObject value = element.getAsJsonObject();
            LeaderboardEntry entry = new LeaderboardEntry();
            entry.rank = safeLeaderboardInt(value, "rank", fallbackRank);
            entry.username = safeLeaderboardString(value, "username", "");
            entry.player_uuid = safeLeaderboardString(value, "player_uuid", "");
            entry.skin_url = safeLeaderboardString(value, "skin_url", "");
            entry.score = safeLeaderboardLong(value, "score");
            entry.value_label = safeLeaderboardString(value, "value_label", null);
            entry.pokedex_caught = safeLeaderboardInt(value, "pokedex_caught", 0);
            entry.pokedex_total = safeLeaderboardInt(value, "pokedex_total", 0);
            entry.pokedex_percentage = safeLeaderboardDouble(value, "pokedex_percentage");
            entry.carddex_obtained = safeLeaderboardInt(value, "carddex_obtained", 0);
            entry.carddex_seen = safeLeaderboardInt(value, "carddex_seen", 0);
            entry.carddex_graded = safeLeaderboardInt(value, "carddex_graded", 0);
            entry.carddex_average_grade = safeLeaderboardDouble(value, "carddex_average_grade");
            entry.pokedollar_balance = safeLeaderboardDouble(value, "pokedollar_balance");
            entry.lwc_balance = safeLeaderboardDouble(value, "lwc_balance");
            entry.lwrc_balance = safeLeaderboardDouble(value, "lwrc_balance");
            entry.market_price = safeLeaderboardDouble(value, "market_price");
            // A row with neither a UUID nor a username is dropped after parsing. The check happens
            // before fallbackRank is incremented, so it does not use up a rank.
            if (entry.player_uuid.isBlank() && entry.username.isBlank()) continue;
            result.add(entry);
            fallbackRank++;
        }
        return result;
    }

    /**
     * Returns the fallback for missing or JSON-null keys, and also when getAsString throws, for
     * example on a nested object or array.
     */
    private static String safeLeaderboardString(JsonObject value, String key, String fallback) {
        try {
            JsonElement element = value.get(key);
            return element == null || element.isJsonNull() ? fallback : element.getAsString();
        } catch (Exception ignored) {
            return fallback;
        }
    }

    /**
     * The fallback is used only when the key is entirely absent and the value read is 0. An
     * explicit "rank": 0 or "rank": null still yields 0, because JsonObject.has is true for a key
     * holding null. Values above Integer.MAX_VALUE are clamped to it.
     */
    private static int safeLeaderboardInt(JsonObject value, String key, int fallback) {
        long number = safeLeaderboardLong(value, key);
        if (number < Integer.MIN_VALUE) return Integer.MIN_VALUE;
        if (number > Integer.MAX_VALUE) return Integer.MAX_VALUE;
        return (int) (number == 0L && !value.has(key) ? fallback : number);
    }

    /**
     * Reads through getAsString so that numbers and numeric strings are handled the same way.
     * Negatives and unparseable values give 0, values above Long.MAX_VALUE give Long.MAX_VALUE,
     * and fractions round half up. Example: "12.5" gives 13, "-4" gives 0 and "abc" gives 0.
     */
    private static long safeLeaderboardLong(JsonObject value, String key) {
        try {
            JsonElement element = value.get(key);
            if (element == null || element.isJsonNull()) return 0L;
            java.math.BigDecimal number = new java.math.BigDecimal(element.getAsString());
            if (number.signum() < 0) return 0L;
            java.math.BigDecimal maximum = java.math.BigDecimal.valueOf(Long.MAX_VALUE);
            if (number.compareTo(maximum) > 0) return Long.MAX_VALUE;
            return number.setScale(0, java.math.RoundingMode.HALF_UP).longValue();
        } catch (Exception ignored) {
            return 0L;
        }
    }

    /**
     * Accepts numbers and numeric strings. NaN, infinities and negatives all become 0, so the
     * displayed percentages and balances never go below zero.
     */
    private static double safeLeaderboardDouble(JsonObject value, String key) {
        try {
            JsonElement element = value.get(key);
            if (element == null || element.isJsonNull()) return 0D;
            double number = element.getAsDouble();
            return Double.isFinite(number) ? Math.max(0D, number) : 0D;
        } catch (Exception ignored) {
            return 0D;
        }
    }

    /**
     * Master statistics row. last_session_date stays a string exactly as the server formats it.
     */
    public static class OnyxMasterStats {
        public String player_uuid;
        public String username;
        public String skin_url;
        public int master_points;
        public int fights_as_master;
        public int wins_as_master;
        public String last_session_date;
    }

    /**
     * Changelog row built by fetchChangelogsAsync. date is always set to an empty string there.
     */
    public static class ChangelogEntry {
        public String category;
        public String version;
        public String date;
        public String content;
    }

    /**
     * Looks at "species", "items", "moves" and "abilities" in that order and uses the first one
     * that is an array. Non-primitive elements are skipped. Example: {"moves":["a","b"]} gives "
     * [a, b]" with a leading space, so callers can append it straight after a colon.
     */
    private static String joinDetails(JsonObject json) {
        JsonArray arr = null;
        if (json.has("species") && json.get("species").isJsonArray()) arr = json.getAsJsonArray("species");
        else if (json.has("items") && json.get("items").isJsonArray()) arr = json.getAsJsonArray("items");
        else if (json.has("moves") && json.get("moves").isJsonArray()) arr = json.getAsJsonArray("moves");
        else if (json.has("abilities") && json.get("abilities").isJsonArray()) arr = json.getAsJsonArray("abilities");
        if (arr == null || arr.size() == 0) return "";
        java.util.List<String> list = new java.util.ArrayList<>();
        for (JsonElement el : arr) if (el.isJsonPrimitive()) list.add(el.getAsString());
        return " [" + String.join(", ", list) + "]";
    }

    /**
     * Returns null whenever the caller should keep the server's own "error" text. A non-blank
     * error_en or error_fr (chosen by language) wins first. In French there is no local table, so
     * null follows. In English, a known "code" maps to a fixed sentence and unknown codes give
     * null.
     */
    private static String localiseRegistrationError(JsonObject json) {
        String localeField = net.velneza.util.LanguageUtil.isEnglish() ? "error_en" : "error_fr";
        if (json != null && json.has(localeField) && json.get(localeField).isJsonPrimitive()) {
            String message = json.get(localeField).getAsString();
            if (!message.isBlank()) return message;
        }
        if (!net.velneza.util.LanguageUtil.isEnglish()) return null;
        if (json == null || !json.has("code") || json.get("code").isJsonNull()) return null;
        String code = json.get("code").getAsString();
        String details = joinDetails(json);
        return switch (code) {
            case "event_not_found" -> "Event not found.";
            case "event_draft" -> "Registrations are not open yet for this event (draft).";
            case "event_completed" -> "This event is already over.";
            case "registration_closed" -> "This event does not require registration.";
            case "team_required" -> "An active Pokémon party is required to register for this event.";
            case "discord_link_required" -> "You must link your Discord account before registering in game (/velneza discord link).";
            case "discord_link_required_web" -> "The Minecraft account must already be linked and verified with Discord to register from the website.";
            case "team_registration_game_only" -> "Team tournaments must be pre-registered in game by the team captain.";
            case "not_pre_registered", "pre_registration_required" -> "You must pre-register for this tournament before submitting your Pokémon party.";
            case "registration_not_verified" -> "Confirm your website pre-registration through Discord before submitting your Pokémon party.";
            case "roster_locked" -> "Pokémon parties are locked because the bracket has already been generated.";
            case "captain_required" -> "Only the team captain can pre-register the team.";
            case "team_incomplete" -> "Your tournament team is incomplete.";
            case "natdex_banned_species" -> "Pokémon banned in NatDex:" + details;
            case "natdex_species_clause" -> "NatDex Species Clause violated:" + details;
            case "natdex_banned_ability" -> "Ability banned in NatDex:" + details;
            case "natdex_banned_item" -> "Held item banned in NatDex:" + details;
            case "natdex_banned_move" -> "Move banned in NatDex:" + details;
            case "restricted_species_quota" -> {
                int found = json.has("found") ? json.get("found").getAsInt() : 0;
                int limit = json.has("limit") ? json.get("limit").getAsInt() : 0;
                String scope = json.has("scope") ? json.get("scope").getAsString() : "";
                String scopeStr = "team".equals(scope) ? "team" : "player";
                yield "REG I limit exceeded (" + found + "/" + limit + ", " + scopeStr + "):" + details;
            }
            case "reg_i_species_clause" -> "Duplicate Pokémon species forbidden in REG I:" + details;
            case "reg_i_item_clause" -> "Duplicate held item forbidden in REG I:" + details;
            case "custom_blacklist" -> "Pokémon banned by blacklist:" + details;
            case "shiny_required" -> "Shiny/Radiant Pokémon required only:" + details;
            case "ubers_banned_species" -> "Pokémon banned in Ubers:" + details;
            case "showdown_format_snapshot_missing" -> "The organizer must confirm the tournament's Showdown format again.";
            case "showdown_format_revision_changed" -> "The installed Showdown rules changed; the organizer must confirm the format again.";
            // At most six primitive entries from "problems" are kept and joined with " · ". An
            // absent or empty list falls back to the generic sentence.
            case "showdown_team_rejected" -> {
                java.util.List<String> p = new java.util.ArrayList<>();
                if (json.has("problems") && json.get("problems").isJsonArray())
                    for (JsonElement e : json.getAsJsonArray("problems"))
                        if (e.isJsonPrimitive() && p.size() < 6) p.add(e.getAsString());
                yield p.isEmpty() ? "Your party is not legal in the selected Showdown format."
                        : "Party rejected by Showdown: " + String.join(" · ", p);
            }
            // With "maximum": true, required is read as an upper bound; otherwise the message
            // reports both the required count and the player's current count.
            case "team_size" -> {
                int required = json.has("required") ? json.get("required").getAsInt() : 0;
                int have = json.has("have") ? json.get("have").getAsInt() : 0;
                if (json.has("maximum") && json.get("maximum").getAsBoolean()) {
                    yield "An active party cannot contain more than " + required + " Pokémon.";
                }
                yield "This event requires " + required + " Pokémon in your active party (you have " + have + ").";
            }
            default -> null;
        };
    }

    /**
     * Sends directly instead of through sendPostRequest, so there is no session guard and errors
     * are decoded here. Only status 200 counts as success.
     */
    public static void registerToEventAsync(String eventId, String playerUuid, String teamJson, Runnable onSuccess, Consumer<String> onError) {
        // URL normalisation: a base ending in "/api/loupgarou" has that suffix removed, then one
        // trailing slash is dropped. Example: "base/api/loupgarou" becomes "base", then
        // "base/api/events/42/register".
        String url = VelneZaConfig.getResolvedLoupGarouBackendUrl();
        if (url.endsWith("/api/loupgarou"))
            url = url.replace("/api/loupgarou", "");
        if (url.endsWith("/"))
            url = url.substring(0, url.length() - 1);
        url += "/api/events/" + eventId + "/register";

        com.google.gson.JsonObject body = new com.google.gson.JsonObject();
        body.addProperty("player_uuid", playerUuid);
        // teamJson is parsed and embedded as real JSON, not as a string. A malformed teamJson
        // throws here, on the caller's thread, before any request is sent.
        if (teamJson != null)
            body.add("team_json", com.google.gson.JsonParser.parseString(teamJson));

        HttpRequest request = VelneZaHttpRequests.newBuilder()
                .uri(URI.create(url))
                .header("X-Session-Key", activeSessionKey != null ? activeSessionKey : "")
                .header("Content-Type", "application/json")
                .timeout(java.time.Duration.ofSeconds(5))
                .POST(HttpRequest.BodyPublishers.ofString(body.toString()))
                .build();

        HTTP_CLIENT.sendAsync(request, HttpResponse.BodyHandlers.ofString())
                .thenAccept(response -> {
                    if (response.statusCode() == 200) {
                        onSuccess.run();
                    } else {
                        // The error text is chosen in layers: a localised default, then the
                        // server's "error", then the localised code message when
                        // localiseRegistrationError returns one. A body that cannot be parsed
                        // keeps whichever value was set last.
                        String errMsg = net.velneza.util.LanguageUtil.isEnglish()
                                ? "Server error" : "Erreur serveur";
                        try {
                            com.google.gson.JsonObject json =
                                    com.google.gson.JsonParser.parseString(response.body()).getAsJsonObject();
                            if (json.has("error"))
                                errMsg = json.get("error").getAsString();
                            String localised = localiseRegistrationError(json);
                            if (localised != null)
                                errMsg = localised;
                        } catch (Exception ignored) {}
                        onError.accept(errMsg);
                    }
                })
                .exceptionally(ex -> {
                    onError.accept(ex.getMessage());
                    return null;
                });
    }

    /** Submits the tournament roster for an event. */
    public static void submitTournamentRosterAsync(
            String eventId, String playerUuid, String teamJson, Runnable onSuccess, Consumer<String> onError) {
        // Same URL normalisation and error layering as registerToEventAsync, with an 8-second
        // timeout. teamJson is parsed without a null check, so a roster must always be supplied.
        String url = VelneZaConfig.getResolvedLoupGarouBackendUrl();
        if (url.endsWith("/api/loupgarou"))
            url = url.replace("/api/loupgarou", "");
        if (url.endsWith("/"))
            url = url.substring(0, url.length() - 1);
        url += "/api/events/" + eventId + "/roster";
        com.google.gson.JsonObject body = new com.google.gson.JsonObject();
        body.addProperty("player_uuid", playerUuid);
        body.add("team_json", com.google.gson.JsonParser.parseString(teamJson));
        HttpRequest request = VelneZaHttpRequests.newBuilder()
                .uri(URI.create(url))
                .header("X-Session-Key", activeSessionKey != null ? activeSessionKey : "")
                .header("Content-Type", "application/json")
                .timeout(java.time.Duration.ofSeconds(8))
                .POST(HttpRequest.BodyPublishers.ofString(body.toString()))
                .build();
        HTTP_CLIENT.sendAsync(request, HttpResponse.BodyHandlers.ofString()).thenAccept(response -> {
            if (response.statusCode() == 200) {
                onSuccess.run();
                return;
            }
            String errMsg = net.velneza.util.LanguageUtil.isEnglish()
                    ? "Server error"
                    : "Erreur serveur";
            try {
                com.google.gson.JsonObject json =
                        com.google.gson.JsonParser.parseString(response.body()).getAsJsonObject();
                if (json.has("error"))
                    errMsg = json.get("error").getAsString();
                String localised = localiseRegistrationError(json);
                if (localised != null)
                    errMsg = localised;
            } catch (Exception ignored) {
            }
            onError.accept(errMsg);
        }).exceptionally(ex -> {
            onError.accept(ex.getMessage());
            return null;
        });
    }

    /**
     * Only two codes get English text here ("registration_locked" and "leader_only"). In French,
     * or for other codes, the server's "error" replaces the generic withdrawal message when one is
     * present.
     */
    public static void unregisterFromEventAsync(String eventId, String playerUuid, Runnable onSuccess, Consumer<String> onError) {
        String url = VelneZaConfig.getResolvedLoupGarouBackendUrl();
        if (url.endsWith("/api/loupgarou")) url = url.replace("/api/loupgarou", "");
        if (url.endsWith("/")) url = url.substring(0, url.length() - 1);
        url += "/api/events/" + eventId + "/unregister";

        com.google.gson.JsonObject body = new com.google.gson.JsonObject();
        body.addProperty("player_uuid", playerUuid);

        HttpRequest request = VelneZaHttpRequests.newBuilder()
                .uri(URI.create(url))
                .header("X-Session-Key", activeSessionKey != null ? activeSessionKey : "")
                .header("Content-Type", "application/json")
                .timeout(java.time.Duration.ofSeconds(5))
                .POST(HttpRequest.BodyPublishers.ofString(body.toString()))
                .build();

        HTTP_CLIENT.sendAsync(request, HttpResponse.BodyHandlers.ofString())
                .thenAccept(response -> {
                    if (response.statusCode() == 200) {
                        onSuccess.run();
                    } else {
                        String error = net.velneza.util.LanguageUtil.isEnglish()
                                ? "Could not withdraw the registration." : "Erreur lors de la désinscription.";
                        try {
                            com.google.gson.JsonObject json = com.google.gson.JsonParser.parseString(response.body()).getAsJsonObject();
                            String code = json.has("code") ? json.get("code").getAsString() : "";
                            if (net.velneza.util.LanguageUtil.isEnglish()) {
                                if ("registration_locked".equals(code)) {
                                    error = "Registration is locked because the bracket has already been generated.";
                                } else if ("leader_only".equals(code)) {
                                    error = "Only the team captain can withdraw the team.";
                                } else if (json.has("error")) {
                                    error = json.get("error").getAsString();
                                }
                            } else if (json.has("error")) {
                                error = json.get("error").getAsString();
                            }
                        } catch(Exception ignored) {}
                        onError.accept(error);
                    }
                })
                .exceptionally(ex -> {
                    onError.accept(ex.getMessage());
                    return null;
                });
    }

    /**
     * Has a single callback: null means no registration or any failure (a non-200 status, a
     * literal "null" body, an empty body, unparseable JSON or a connection error), so callers
     * cannot tell those cases apart. playerUuid is appended to the query unencoded.
     */
    public static void fetchMyRegistrationAsync(String eventId, String playerUuid, java.util.function.Consumer<com.google.gson.JsonObject> onSuccess) {
        String url = VelneZaConfig.getResolvedLoupGarouBackendUrl();
        if (url.endsWith("/api/loupgarou"))
            url = url.replace("/api/loupgarou", "");
        if (url.endsWith("/"))
            url = url.substring(0, url.length() - 1);
        url += "/api/events/" + eventId + "/registrations/my?player_uuid=" + playerUuid;

        HttpRequest request = VelneZaHttpRequests.newBuilder()
                .uri(URI.create(url))
                .header("X-Session-Key", activeSessionKey != null ? activeSessionKey : "")
                .timeout(java.time.Duration.ofSeconds(5))
                .GET()
                .build();

        HTTP_CLIENT.sendAsync(request, HttpResponse.BodyHandlers.ofString())
                .thenAccept(response -> {
                    if (response.statusCode() == 200 && !response.body().equals("null") && !response.body().isEmpty()) {
                        try {
                            onSuccess.accept(
                                    com.google.gson.JsonParser.parseString(response.body()).getAsJsonObject());
                        } catch (Exception e) {
                            onSuccess.accept(null);
                        }
                    } else {
                        onSuccess.accept(null);
                    }
                })
                .exceptionally(ex -> {
                    onSuccess.accept(null);
                    return null;
                });
    }

    /**
     * Immutable result of fetchEventPublicDataAsync. registrations is never null because a missing
     * array is replaced by an empty one.
     */
    public static final class PublicEventData {
        public final com.google.gson.JsonArray registrations;
        public final com.google.gson.JsonObject tournament; // nullable
        public final boolean bracketGenerated;

        public PublicEventData(com.google.gson.JsonArray registrations, com.google.gson.JsonObject tournament, boolean bracketGenerated) {
            this.registrations = registrations;
            this.tournament = tournament;
            this.bracketGenerated = bracketGenerated;
        }
    }

    /** Fetches public registrations and tournament metadata for an event. */
    public static void fetchEventPublicDataAsync(String eventId,
            java.util.function.Consumer<PublicEventData> onSuccess,
            java.util.function.Consumer<String> onError) {
        // Uses getResolvedLoupGarouSafeUrl, which applies the same normalisation the other event
        // calls write out inline. Any status other than 200 is reported as "HTTP <status>".
        String url = getResolvedLoupGarouSafeUrl() + "/api/events/" + eventId + "/public";
        HttpRequest request = VelneZaHttpRequests.newBuilder()
                .uri(URI.create(url)).header("X-Session-Key", activeSessionKey != null ? activeSessionKey : "")
                .timeout(java.time.Duration.ofSeconds(5)).GET().build();
        HTTP_CLIENT.sendAsync(request, HttpResponse.BodyHandlers.ofString())
                .thenAccept(response -> {
                    if (response.statusCode() != 200) { onError.accept("HTTP " + response.statusCode()); return; }
                    try {
                        com.google.gson.JsonObject obj = com.google.gson.JsonParser.parseString(response.body()).getAsJsonObject();
                        com.google.gson.JsonArray regs = obj.has("registrations") && obj.get("registrations").isJsonArray()
                                ? obj.getAsJsonArray("registrations") : new com.google.gson.JsonArray();
                        com.google.gson.JsonObject tourn = obj.has("tournament") && obj.get("tournament").isJsonObject()
                                ? obj.getAsJsonObject("tournament") : null;
                        // bracket_generated is false when the key is missing. A present value is
                        // read with getAsBoolean, and a value that cannot be read that way ends in
                        // the catch below.
                        boolean bracketGen = obj.has("bracket_generated") && obj.get("bracket_generated").getAsBoolean();
                        onSuccess.accept(new PublicEventData(regs, tourn, bracketGen));
                    } catch (Exception e) { onError.accept("Format de réponse invalide."); }
                })
                .exceptionally(ex -> { onError.accept(ex.getMessage()); return null; });
    }

    /** Retourne uniquement le tableau de participants. */
    public static void fetchEventPublicParticipantsAsync(String eventId,
            java.util.function.Consumer<com.google.gson.JsonArray> onSuccess,
            java.util.function.Consumer<String> onError) {
        // Thin wrapper that keeps only the registrations array, which is never null, from the
        // public data.
        fetchEventPublicDataAsync(eventId, data -> onSuccess.accept(data.registrations), onError);
    }

    /**
     * Helper form of the base-URL normalisation. Example: "base/api/loupgarou" and "base/" both
     * come back as "base".
     */
    private static String getResolvedLoupGarouSafeUrl() {
        String url = VelneZaConfig.getResolvedLoupGarouBackendUrl();
        if (url.endsWith("/api/loupgarou"))
            url = url.replace("/api/loupgarou", "");
        if (url.endsWith("/"))
            url = url.substring(0, url.length() - 1);
        return url;
    }

    /**
     * Organiser-side list: a 200 body must be a JSON array. Error bodies contribute only their
     * "error" text, and the fallback messages are French-only.
     */
    public static void fetchEventRegistrationsAsync(String eventId, String playerUuid,
            java.util.function.Consumer<com.google.gson.JsonArray> onSuccess,
            java.util.function.Consumer<String> onError) {
        String url = VelneZaConfig.getResolvedLoupGarouBackendUrl();
        if (url.endsWith("/api/loupgarou"))
            url = url.replace("/api/loupgarou", "");
        if (url.endsWith("/"))
            url = url.substring(0, url.length() - 1);
        url += "/api/events/" + eventId + "/registrations?player_uuid=" + playerUuid;

        HttpRequest request = VelneZaHttpRequests.newBuilder()
                .uri(URI.create(url))
                .header("X-Session-Key", activeSessionKey != null ? activeSessionKey : "")
                .timeout(java.time.Duration.ofSeconds(5))
                .GET()
                .build();

        HTTP_CLIENT.sendAsync(request, HttpResponse.BodyHandlers.ofString())
                .thenAccept(response -> {
                    if (response.statusCode() == 200) {
                        try {
                            onSuccess.accept(com.google.gson.JsonParser.parseString(response.body()).getAsJsonArray());
                        } catch (Exception e) {
                            onError.accept("Format de réponse invalide.");
                        }
                    } else {
                        String errMsg = "Erreur serveur";
                        try {
                            com.google.gson.JsonObject json = com.google.gson.JsonParser.parseString(response.body()).getAsJsonObject();
                            if (json.has("error")) errMsg = json.get("error").getAsString();
                        } catch (Exception ignored) {}
                        onError.accept(errMsg);
                    }
                })
                .exceptionally(ex -> {
                    onError.accept(ex.getMessage());
                    return null;
                });
    }

    /**
     * The acting player goes in the body and the removed participant in the path. Both are used as
     * given, without encoding.
     */
    public static void kickEventParticipantAsync(String eventId, String playerUuid, String targetUuid, Runnable onSuccess, Consumer<String> onError) {
        String url = VelneZaConfig.getResolvedLoupGarouBackendUrl();
        if (url.endsWith("/api/loupgarou")) url = url.replace("/api/loupgarou", "");
        if (url.endsWith("/")) url = url.substring(0, url.length() - 1);
        url += "/api/events/" + eventId + "/kick/" + targetUuid;

        com.google.gson.JsonObject body = new com.google.gson.JsonObject();
        body.addProperty("player_uuid", playerUuid);

        HttpRequest request = VelneZaHttpRequests.newBuilder()
                .uri(URI.create(url))
                .header("X-Session-Key", activeSessionKey != null ? activeSessionKey : "")
                .header("Content-Type", "application/json")
                .timeout(java.time.Duration.ofSeconds(5))
                .POST(HttpRequest.BodyPublishers.ofString(body.toString()))
                .build();

        HTTP_CLIENT.sendAsync(request, HttpResponse.BodyHandlers.ofString())
                .thenAccept(response -> {
                    if (response.statusCode() == 200) {
                        onSuccess.run();
                    } else {
                        String errMsg = "Erreur serveur";
                        try {
                            com.google.gson.JsonObject json = com.google.gson.JsonParser.parseString(response.body()).getAsJsonObject();
                            if (json.has("error")) errMsg = json.get("error").getAsString();
                        } catch(Exception ignored) {}
                        onError.accept(errMsg);
                    }
                })
                .exceptionally(ex -> {
                    onError.accept(ex.getMessage());
                    return null;
                });
    }

    /**
     * The language is sent both as the lang query value and, through sendGetRequest, as
     * Accept-Language.
     */
    public static void fetchProgressionAsync(String playerUuid, Consumer<ProgressionResponse> onSuccess,
            Consumer<String> onError) {
        String lang = net.velneza.util.LanguageUtil.isFrench() ? "fr" : "en";
        sendGetRequest("/api/progression/" + playerUuid + "?lang=" + lang, body -> {
            ProgressionResponse res = GSON.fromJson(body, ProgressionResponse.class);
            onSuccess.accept(res);
        }, onError);
    }

    /**
     * A null domain is sent as an empty value rather than being left out of the query. A parsed
     * response with success false is reported as "Invalid mastery response".
     */
    public static void fetchMasteriesAsync(String playerUuid, String domain, Consumer<MasteryResponse> onSuccess, Consumer<String> onError) {
        String lang = net.velneza.util.LanguageUtil.isFrench() ? "fr" : "en";
        String safeDomain = java.net.URLEncoder.encode(domain == null ? "" : domain, java.nio.charset.StandardCharsets.UTF_8);
        sendGetRequest("/api/progression/" + playerUuid + "/masteries?domain=" + safeDomain + "&lang=" + lang, body -> {
            try {
                MasteryResponse response = GSON.fromJson(body, MasteryResponse.class);
                if (response == null || !response.success) {
                    if (onError != null) onError.accept("Invalid mastery response");
                    return;
                }
                onSuccess.accept(response);
            } catch (Exception error) {
                if (onError != null) onError.accept(error.getMessage());
            }
        }, onError);
    }

    /**
     * Hub view of every domain, requested with domain=all from the same masteries endpoint as
     * fetchMasteriesAsync.
     */
    public static void fetchMasteryHubAsync(String playerUuid, Consumer<MasteryHubResponse> onSuccess, Consumer<String> onError) {
        String lang = net.velneza.util.LanguageUtil.isFrench() ? "fr" : "en";
        sendGetRequest("/api/progression/" + playerUuid + "/masteries?domain=all&lang=" + lang, body -> {
            try {
                MasteryHubResponse response = GSON.fromJson(body, MasteryHubResponse.class);
                if (response == null || !response.success) {
                    if (onError != null) onError.accept("Invalid mastery hub response");
                    return;
                }
                onSuccess.accept(response);
            } catch (Exception error) {
                if (onError != null) onError.accept(error.getMessage());
            }
        }, onError);
    }

    /**
     * The team is sent as one JSON string value via addProperty, unlike registerToEventAsync,
     * which embeds it as parsed JSON. The callback only tells success from failure and drops the
     * error text.
     */
    public static void registerElite4TeamAsync(String playerUuid, String teamJson, Consumer<Boolean> callback) {
        String url = "/api/progression/" + playerUuid + "/conseil4/register";
        JsonObject payload = new JsonObject();
        payload.addProperty("team", teamJson);
        sendPostRequest(url, payload, body -> callback.accept(true), err -> callback.accept(false));
    }

    /**
     * Posts an empty object; the callback gets true on any 2xx and false otherwise.
     */
    public static void challengeElite4Async(String playerUuid, Consumer<Boolean> callback) {
        String url = "/api/progression/" + playerUuid + "/conseil4/challenge";
        JsonObject payload = new JsonObject();
        sendPostRequest(url, payload, body -> callback.accept(true), err -> callback.accept(false));
    }

    // ── CONSEIL 4 API ────────────────────────────────────────────────────────────
    public static class C4Member {
        /**
         * Member row from the portal's public data. The absence times are longs exactly as the
         * portal sends them.
         */
        public int id;
        public String display_name;
        public String status;
        public String discord_id;
        public boolean has_signaled_absence;
        public String absence_reason;
        public long absence_start_time;
        public long absence_end_time;
    }

    /**
     * One member's availability for a day of a week. Each slot_* field is an int taken as sent,
     * one per fixed half-hour start.
     */
    public static class C4Slot {
        public int member_id;
        public String week_start;
        public String day;
        public int slot_1600;
        public int slot_1630;
        public int slot_1700;
        public int slot_1730;
        public int slot_1800;
        public int slot_1830;
        public int slot_1900;
        public int slot_1930;
        public int slot_2000;
        public int slot_2030;
    }

    /**
     * A scheduled session with date and times kept as strings.
     */
    public static class C4Session {
        public String session_date;
        public String start_time;
        public String end_time;
    }

    /**
     * Response of fetchPublicOnyxAsync. The lists are null when their keys are absent.
     */
    public static class PublicOnyxResponse {
        public List<C4Member> conseil4Members;
        public List<C4Slot> conseil4Slots;
        public List<C4Session> sessions;
    }

    /**
     * Goes through sendPortalGetRequest, so it needs no session. Parse failures are prefixed with
     * "JSON Parse Error: ".
     */
    public static void fetchPublicOnyxAsync(Consumer<PublicOnyxResponse> onSuccess, Consumer<String> onError) {
        sendPortalGetRequest("/api/portal/public/onyx-data", body -> {
            try {
                PublicOnyxResponse res = GSON.fromJson(body, PublicOnyxResponse.class);
                onSuccess.accept(res);
            } catch (Exception e) {
                if (onError != null)
                    onError.accept("JSON Parse Error: " + e.getMessage());
            }
        }, onError);
    }

    // ── CHANGELOGS API ───────────────────────────────────────────────────────────
    public static void fetchChangelogsAsync(Consumer<List<ChangelogEntry>> callback) {
        // The callback is always called exactly once: with the parsed list, or with an empty list
        // on any request failure or parse exception. One element that is not an object aborts the
        // whole parse, so the result is empty rather than partial.
        sendPortalGetRequest("/api/patches", body -> {
            try {
                JsonArray array = com.google.gson.JsonParser.parseString(body).getAsJsonArray();
                List<ChangelogEntry> list = new ArrayList<>();
                boolean isEnglish = net.velneza.util.LanguageUtil.isEnglish();

                for (JsonElement el : array) {
                    JsonObject obj = el.getAsJsonObject();
                    ChangelogEntry entry = new ChangelogEntry();
                    entry.version = obj.has("version") && !obj.get("version").isJsonNull() ? obj.get("version").getAsString()
                            : "";

                    // The tag decides the category shown, compared without case. A missing or
                    // JSON-null tag becomes "general", and any tag not listed also maps to
                    // "General".
                    String tag = obj.has("tag") && !obj.get("tag").isJsonNull() ? obj.get("tag").getAsString() : "general";
                    if (tag.equalsIgnoreCase("werewolf"))
                        entry.category = "Werewolf";
                    else if (tag.equalsIgnoreCase("pokevent"))
                        entry.category = "Pokevent UHC/BR";
                    else if (tag.equalsIgnoreCase("ligue"))
                        entry.category = "Onyx League";
                    else
                        entry.category = "General";

                    // In English, description_en is preferred and the base "description" is the
                    // fallback. In French only "description" is read, because both lookups name
                    // the same field.
                    String descField = isEnglish ? "description_en" : "description";
                    String desc = "";
                    if (obj.has(descField) && !obj.get(descField).isJsonNull())
                        desc = obj.get(descField).getAsString();
                    else if (obj.has("description") && !obj.get("description").isJsonNull())
                        desc = obj.get("description").getAsString();
                    entry.content = desc;
                    entry.date = "";

                    // Skip entries marked as hidden
                    if (obj.has("visible") && !obj.get("visible").isJsonNull() && obj.get("visible").getAsInt() == 0)
                        continue;

                    list.add(entry);
                }
                callback.accept(list);
            } catch (Exception e) {
                net.velneza.util.VelneZaDiagnostics.error("Failed to parse changelogs: " + e.getMessage());
                callback.accept(new ArrayList<>());
            }
        }, err -> callback.accept(new ArrayList<>()));
    }

    /**
     * questId is concatenated into the path unencoded, and the server's QuestUpdateResponse is
     * passed back as parsed.
     */
    public static void reportQuestProgressAsync(String playerUuid, String questId,
            int increment, Consumer<QuestUpdateResponse> onSuccess, Consumer<String> onError) {
        String url = "/api/progression/" + playerUuid + "/quest/" + questId + "/progress";
        JsonObject payload = new JsonObject();
        payload.addProperty("increment", increment);

        sendPostRequest(url, payload, body -> {
            onSuccess.accept(GSON.fromJson(body, QuestUpdateResponse.class));
        }, onError);
    }

    /**
     * Same as reportQuestProgressAsync, but aimed at one step index of the quest.
     */
    public static void incrementQuestStepProgressAsync(String playerUuid, String questId, int stepIdx, int increment,
            Consumer<QuestUpdateResponse> onSuccess, Consumer<String> onError) {
        String url = "/api/progression/" + playerUuid + "/quest/" + questId + "/step/" + stepIdx + "/progress";
        JsonObject payload = new JsonObject();
        payload.addProperty("increment", increment);
        sendPostRequest(url, payload, body -> {
            onSuccess.accept(GSON.fromJson(body, QuestUpdateResponse.class));
        }, onError);
    }

    /**
     * Sets the tracked quest on the server; the callback is true only on a 2xx reply.
     */
    public static void trackQuestAsync(String playerUuid, String questId, Consumer<Boolean> callback) {
        String url = "/api/progression/" + playerUuid + "/track";
        JsonObject payload = new JsonObject();
        payload.addProperty("quest_id", questId);
        sendPostRequest(url, payload, body -> callback.accept(true), err -> callback.accept(false));
    }

    /**
     * Sends the auto-track flag; only success or failure is reported back.
     */
    public static void toggleAutoTrackAsync(String playerUuid, boolean enabled, Consumer<Boolean> callback) {
        String url = "/api/progression/" + playerUuid + "/auto-track";
        JsonObject payload = new JsonObject();
        payload.addProperty("enabled", enabled);
        sendPostRequest(url, payload, body -> callback.accept(true), err -> callback.accept(false));
    }

    /**
     * The callback is true on any 2xx, even when the reward details cannot be parsed, because the
     * catch is empty and callback.accept(true) comes after it. It is false only when
     * sendPostRequest reports an error.
     */
    public static void claimQuestRewardAsync(String playerUuid, String questId, Consumer<Boolean> callback) {
        String url = "/api/progression/" + playerUuid + "/quest/" + questId + "/claim";
        JsonObject payload = new JsonObject();
        sendPostRequest(url, payload, body -> {
            try {
                JsonObject result = JsonParser.parseString(body).getAsJsonObject();
                double target = result.has("reward_pokedollar") ? result.get("reward_pokedollar").getAsDouble() : 0D;
                // A chat line is produced only for a positive P$ amount. A missing lwrc_state is
                // read as "PENDING", which selects the queued message rather than the granted one.
                if (target > 0D) {
                    String state = result.has("lwrc_state") ? result.get("lwrc_state").getAsString() : "PENDING";
                    double granted = result.has("lwrc_granted") ? result.get("lwrc_granted").getAsDouble() : 0D;
                    // The message is built inside a task handed to
                    // class_310.method_1551().execute, and the task does nothing when field_1705
                    // is null.
                    class_310.method_1551().execute(() -> {
                        class_310 mc = class_310.method_1551();
                        if (mc.field_1705 == null) return;
                        boolean en = net.velneza.util.LanguageUtil.isEnglish();
                        // Formatting uses Locale.ROOT, so grouping always uses commas and decimals
                        // always use a dot. Example: target 12500 and granted 0.125 give "12,500
                        // P$ = 0.1250 LWRC" in the granted message.
                        String message = "GRANTED".equalsIgnoreCase(state)
                                ? String.format(java.util.Locale.ROOT,
                                        en ? "§aQuest reward: §e%,.0f P$ §7= §b%.4f LWRC"
                                                : "§aRécompense de quête : §e%,.0f P$ §7= §b%.4f LWRC",
                                        target,
                                        granted)
                                : String.format(java.util.Locale.ROOT,
                                        en ? "§eQuest reward queued: §f%,.0f P$ §7(LWRC when an admin resumes rewards)"
                                                : "§eRécompense en attente : §f%,.0f P$ §7(LWRC à la réactivation administrateur)",
                                        target);
                        mc.field_1705.method_1743().method_1812(class_2561.method_43470("§8[§bVelneZa§8] " + message));
                    });
                }
            } catch (Exception ignored) {
            }
            callback.accept(true);
        }, err -> callback.accept(false));
    }

    /**
     * Outcome of an ephemeral event delivery attempt.
     */
    public static final class EphemeralEventDelivery {
        /**
         * The constructor normalises every field: a null disposition becomes "retryable_network",
         * a null reason becomes "" and a negative retry delay becomes 0. The predicates below can
         * therefore rely on non-null values.
         */
        public final String disposition;
        public final String reason;
        public final long retryAfterMs;

        private EphemeralEventDelivery(String disposition, String reason, long retryAfterMs) {
            this.disposition = disposition == null ? "retryable_network" : disposition;
            this.reason = reason == null ? "" : reason;
            this.retryAfterMs = Math.max(0L, retryAfterMs);
        }

        /**
         * "accepted" and "duplicate" both count as delivered, so a resend the server already
         * recorded is treated as done and not retried.
         */
        public boolean delivered() {
            return "accepted".equals(disposition) || "duplicate".equals(disposition);
        }

        /**
         * A prefix check, so "retryable", "retryable_network" and "retryable_session" all return
         * true.
         */
        public boolean retryable() {
            return disposition.startsWith("retryable");
        }

        /**
         * True only for "retryable_session", the value set for HTTP 401 and for the local session
         * guard.
         */
        public boolean sessionIssue() {
            return "retryable_session".equals(disposition);
        }
    }

    /**
     * Reports every outcome through one EphemeralEventDelivery and never through an error
     * callback. A missing uuid, type or id fails permanently without a request. An unvalidated
     * session returns retryable_session with a 2750 ms delay, also without a request.
     */
    public static void sendEphemeralEventAsync(String playerUuid,
            String eventType,
            String eventId,
            JsonObject metadata,
            long observedAtMs,
            String observationProof,
            Consumer<EphemeralEventDelivery> callback) {
        if (playerUuid == null || eventType == null || eventId == null) {
            if (callback != null) callback.accept(new EphemeralEventDelivery("permanent_rejection", "invalid_event", 0));
            return;
        }
        if (!SessionManager.isValidated()) {
            if (callback != null) callback.accept(new EphemeralEventDelivery("retryable_session", "session_not_validated", 2750));
            return;
        }

        JsonObject payload = new JsonObject();
        payload.addProperty("event_type", eventType);
        payload.addProperty("event_id", eventId);
        payload.add("metadata", metadata == null ? new JsonObject() : metadata);
        payload.addProperty("observed_at_ms", observedAtMs);
        // The proof is added only when non-blank, so a null or blank proof leaves the key out of
        // the body instead of sending it empty.
        if (observationProof != null && !observationProof.isBlank())
            payload.addProperty("observation_proof", observationProof);

        String path = "/api/progression/" + playerUuid + "/ephemeral/event";
        String baseUrl = VelneZaConfig.getResolvedBackendUrl();
        HttpRequest request = VelneZaHttpRequests.newBuilder()
                .uri(URI.create(baseUrl + path))
                .header("Content-Type", "application/json")
                .header("Accept", "application/json")
                .header("X-Session-Key", activeSessionKey != null ? activeSessionKey : "")
                .timeout(Duration.ofSeconds(15))
                .POST(HttpRequest.BodyPublishers.ofString(GSON.toJson(payload)))
                .build();

        HTTP_CLIENT.sendAsync(request, HttpResponse.BodyHandlers.ofString())
                .thenAccept(http -> {
                    // An unparseable or non-object body leaves this empty object in place, so the
                    // disposition then depends only on the status code.
                    JsonObject response = new JsonObject();
                    try {
                        response = JsonParser.parseString(http.body()).getAsJsonObject();
                    } catch (Exception ignored) {
                    }

                    String reason = response.has("reason") && !response.get("reason").isJsonNull() ? response.get("reason").getAsString()
                            : response.has("error") && !response.get("error").isJsonNull() ? response.get("error").getAsString() : "";
                    // A missing retry_after_ms defaults to 2750 ms, and negative values are raised
                    // to 0.
                    long retryAfter = response.has("retry_after_ms") ? Math.max(0L, response.get("retry_after_ms").getAsLong()) : 2750L;
                    String disposition;
                    // The status checks come before the body: 401 and any 5xx override whatever
                    // disposition the body names. Then come the body's "disposition", "duplicate"
                    // and "accepted", in that order. With none of them, 2xx gives "retryable" and
                    // any other status, such as 400 or 429, gives "permanent_rejection".
                    if (http.statusCode() == 401) {
                        disposition = "retryable_session";
                    } else if (http.statusCode() >= 500) {
                        disposition = "retryable_network";
                    } else if (response.has("disposition")) {
                        disposition = response.get("disposition").getAsString();
                    } else if (response.has("duplicate") && response.get("duplicate").getAsBoolean()) {
                        disposition = "duplicate";
                    } else if (response.has("accepted") && response.get("accepted").getAsBoolean()) {
                        disposition = "accepted";
                    } else {
                        disposition = http.statusCode() >= 200 && http.statusCode() < 300
                                ? "retryable" : "permanent_rejection";
                    }

                    List<EphemeralQuestUpdate> updates = new ArrayList<>();
                    if (response.has("updates") && response.get("updates").isJsonArray()) {
                        for (JsonElement element : response.getAsJsonArray("updates")) {
                            if (element.isJsonObject()) updates.add(GSON.fromJson(element, EphemeralQuestUpdate.class));
                        }
                    }
                    com.google.gson.JsonArray masteryUpdates = response.has("mastery_updates")
                            && response.get("mastery_updates").isJsonArray()
                            ? response.getAsJsonArray("mastery_updates")
                            : new com.google.gson.JsonArray();
                    boolean creditChanged = response.has("mastery_credit_changed")
                            && response.get("mastery_credit_changed").getAsBoolean();
                    int coinNotificationMilestones = response.has("coin_notification_milestones")
                            ? Math.max(0, response.get("coin_notification_milestones").getAsInt()) : 0;
                    int coinNotificationProgress = response.has("coin_notification_progress")
                            ? Math.max(0, response.get("coin_notification_progress").getAsInt()) : 0;
                    // The coin counters are clamped to at least 0. A denominator of 0 later skips
                    // the local coin progress update.
                    int coinCreditDenominator = response.has("coin_credit_denominator")
                            ? Math.max(0, response.get("coin_credit_denominator").getAsInt()) : 0;

                    EphemeralEventDelivery delivery = new EphemeralEventDelivery(
                            disposition.startsWith("retryable") ? disposition : disposition, reason, retryAfter);

                    // Quest and mastery changes are applied only for delivered events, and through
                    // client.execute. The callback below runs on the HTTP thread right after
                    // scheduling, so it can run before that work has happened.
                    if (delivery.delivered()) {
                        List<EphemeralQuestUpdate> authoritativeUpdates = updates;
                        boolean authoritativeCreditChanged = creditChanged;
                        int authoritativeCoinMilestones = coinNotificationMilestones;
                        int authoritativeCoinProgress = coinNotificationProgress;
                        int authoritativeCoinDenominator = coinCreditDenominator;
                        class_310 client = class_310.method_1551();
                        if (client != null)
                            client.execute(() -> {
                                QuestManager.applyEphemeralUpdates(playerUuid, authoritativeUpdates);
                                QuestManager.refreshAfterEphemeralEvent(playerUuid);
                                if (authoritativeCreditChanged)
                                    net.velneza.client.mastery.MasteryClientState.invalidate("explorateur");
                                // Progress is capped at the denominator before being shown.
                                // Example: progress 7 with denominator 5 is reported as 5/5.
                                if (authoritativeCoinMilestones > 0 && authoritativeCoinDenominator > 0) {
                                    net.velneza.client.mastery.MasteryClientState.onLocalBatchProgress(
                                            "explorateur", "collect_pokedollar_coins",
                                            "Récolter des pièces Pokédollars", "Collect Pokédollar Coins",
                                            Math.min(authoritativeCoinDenominator, authoritativeCoinProgress), authoritativeCoinDenominator);
                                }
                                if (!masteryUpdates.isEmpty()) {
                                    JsonObject push = new JsonObject();
                                    // deepCopy gives MasteryClientState its own tree instead of a
                                    // branch of the parsed response.
                                    push.add("updates", masteryUpdates.deepCopy());
                                    net.velneza.client.mastery.MasteryClientState.onProgress(push);
                                }
                            });
                    }
                    if (callback != null) callback.accept(delivery);
                })
                .exceptionally(error -> {
                    if (callback != null)
                        callback.accept(new EphemeralEventDelivery("retryable_network", "connection_error", 2750L));
                    return null;
                });
    }

    /**
     * Uses PUT with its own session guard. It differs from the shared senders by leaving
     * X-Session-Key out when no key is held and by sending no Accept header. Success is always
     * reported as "OK", and errors report only the status code.
     */
    public static void updateBioAsync(String playerUuid, String bio, Consumer<String> onSuccess,
            Consumer<String> onError) {
        if (!SessionManager.isValidated()) {
            if (onError != null) onError.accept("Session not validated");
            return;
        }
        String url = "/api/progression/" + playerUuid + "/bio";
        String baseUrl = VelneZaConfig.getResolvedBackendUrl();
        JsonObject payload = new JsonObject();
        payload.addProperty("bio_epopee", bio);

        HttpRequest.Builder builder = VelneZaHttpRequests.newBuilder()
                .uri(URI.create(baseUrl + url))
                .header("Content-Type", "application/json")
                .timeout(Duration.ofSeconds(15));
        if (activeSessionKey != null && !activeSessionKey.isEmpty()) {
            builder.header("X-Session-Key", activeSessionKey);
        }
        HttpRequest request = builder.PUT(HttpRequest.BodyPublishers.ofString(GSON.toJson(payload))).build();

        HTTP_CLIENT.sendAsync(request, HttpResponse.BodyHandlers.ofString())
                .thenAccept(response -> {
                    if (response.statusCode() >= 200 && response.statusCode() < 300) {
                        if (onSuccess != null)
                            onSuccess.accept("OK");
                    } else {
                        if (onError != null)
                            onError.accept("HTTP Error: " + response.statusCode());
                    }
                })
                .exceptionally(e -> {
                    if (onError != null)
                        onError.accept("Connection Error");
                    return null;
                });
    }

    /**
     * The titles keep their list order in the JSON array, and an empty list sends "titles": [].
     */
    public static void selectTitlesAsync(String playerUuid, List<String> titles, Consumer<Boolean> callback) {
        String url = "/api/progression/" + playerUuid + "/titles/select";
        JsonObject payload = new JsonObject();
        JsonArray array = new JsonArray();
        for (String t : titles) {
            array.add(t);
        }
        payload.add("titles", array);
        sendPostRequest(url, payload, body -> callback.accept(true), err -> callback.accept(false));
    }

    /**
     * The raw response body is handed to onSuccess unparsed, and error text comes from
     * sendPostRequest's error_code/error rules.
     */
    public static void claimBattlePassRewardAsync(String playerUuid, String bpType, int level,
            Consumer<String> onSuccess, Consumer<String> onError) {
        String url = "/api/progression/" + playerUuid + "/battlepass/claim";
        JsonObject payload = new JsonObject();
        payload.addProperty("bp_type", bpType);
        payload.addProperty("level", level);
        sendPostRequest(url, payload, body -> onSuccess.accept(body), onError);
    }

    /**
     * Targets the /api/v1/backpack prefix, but still through sendPostRequest, so the session guard
     * and error decoding are the same as for the other POSTs.
     */
    public static void useItemAsync(String playerUuid, String entryId, boolean force, Consumer<JsonObject> onSuccess, Consumer<String> onError) {
        String url = "/api/v1/backpack/" + playerUuid + "/use";
        JsonObject payload = new JsonObject();
        payload.addProperty("entry_id", entryId);
        payload.addProperty("force", force);
        sendPostRequest(url, payload, body -> onSuccess.accept(GSON.fromJson(body, JsonObject.class)), onError);
    }

    // ── SESSION SYNC ─────────────────────────────────────────────────────────────

    public static void syncSessionAsync(SessionSyncRequest request,
            Consumer<SessionSyncResponse> onSuccess,
            Consumer<String> onError) {
        // This path is the one sendPostRequest lets through before validation. toJsonTree of a
        // plain object gives a JsonObject, which makes the cast valid.
        String url = "/api/sessions/sync";
        sendPostRequest(url, (JsonObject) GSON.toJsonTree(request), body -> {
            SessionSyncResponse res = GSON.fromJson(body, SessionSyncResponse.class);
            // Any non-null response overwrites the key, including one without session_key, which
            // clears it so later requests send an empty X-Session-Key. The key is stored before
            // onSuccess runs, so requests started from onSuccess already carry it.
            if (res != null) {
                activeSessionKey = res.session_key; // persist for future requests
            }
            onSuccess.accept(res);
        }, onError);
    }

    /**
     * Overload that sends an empty access grant.
     */
    public static void saveOnyxInitializationAsync(String playerUuid, String gender, String trainerSprite, Consumer<Boolean> callback) {
        saveOnyxInitializationAsync(playerUuid, gender, trainerSprite, "", callback);
    }

    /**
     * A null accessGrant is sent as "" so the key is always present in the body.
     */
    public static void saveOnyxInitializationAsync(String playerUuid, String gender, String trainerSprite, String accessGrant, Consumer<Boolean> callback) {
        String url = "/api/progression/" + playerUuid + "/onyx-init";
        JsonObject payload = new JsonObject();
        payload.addProperty("gender", gender);
        payload.addProperty("trainer_sprite", trainerSprite);
        payload.addProperty("access_grant", accessGrant == null ? "" : accessGrant);
        sendPostRequest(url, payload, body -> callback.accept(true), err -> callback.accept(false));
    }

    /**
     * Marks the tour as finished with an empty body; only success or failure comes back.
     */
    public static void completeOnyxTourAsync(String playerUuid, java.util.function.Consumer<Boolean> callback) {
        String url = "/api/progression/" + playerUuid + "/onyx-tour-complete";
        sendPostRequest(url, new com.google.gson.JsonObject(), body -> callback.accept(true), err -> callback.accept(false));
    }

    /**
     * Sends the step number as given; the server decides what each step means.
     */
    public static void updateOnboardingStepAsync(String playerUuid, int step, Consumer<Boolean> callback) {
        String url = "/api/progression/" + playerUuid + "/onboarding";
        JsonObject payload = new JsonObject();
        payload.addProperty("onboarding_step", step);
        sendPostRequest(url, payload, body -> callback.accept(true), err -> callback.accept(false));
    }

    /**
     * Empty-body reset request; the callback receives true only for a 2xx reply.
     */
    public static void resetPcAsync(String playerUuid, Consumer<Boolean> callback) {
        String url = "/api/progression/" + playerUuid + "/reset-pc";
        sendPostRequest(url, new JsonObject(), body -> callback.accept(true), err -> callback.accept(false));
    }

    /**
     * Delegates with total 0, which the full method treats as "no total" and leaves out of the
     * body.
     */
    public static void syncPokedexCountAsync(String playerUuid, int pokedexCount, Consumer<Boolean> callback) {
        syncPokedexCountAsync(playerUuid, pokedexCount, 0, callback);
    }

    /** Syncs the dex count. A non-positive total is omitted. */
    public static void syncPokedexCountAsync(String playerUuid, int pokedexCount, int pokedexTotal,
            Consumer<Boolean> callback) {
        // The callback is optional here and in syncPokedollarBalanceAsync: both branches check it
        // for null, so callers may fire and forget.
        String url = "/api/progression/" + playerUuid + "/pokedex";
        JsonObject payload = new JsonObject();
        payload.addProperty("pokedex_count", pokedexCount);
        if (pokedexTotal > 0) payload.addProperty("pokedex_total", pokedexTotal);
        sendPostRequest(url, payload, body -> {
            if (callback != null) {
                callback.accept(true);
            }
        }, err -> {
            if (callback != null) {
                callback.accept(false);
            }
        });
    }

    /**
     * Posts the balance as a double to the wallet sync path, with the same optional callback as
     * syncPokedexCountAsync.
     */
    public static void syncPokedollarBalanceAsync(String playerUuid, double pokedollarBalance, Consumer<Boolean> callback) {
        String url = "/api/pokecrypto/wallet/" + playerUuid + "/sync-pokedollar";
        JsonObject payload = new JsonObject();
        payload.addProperty("pokedollar_balance", pokedollarBalance);
        sendPostRequest(url, payload, body -> {
            if (callback != null) {
                callback.accept(true);
            }
        }, err -> {
            if (callback != null) {
                callback.accept(false);
            }
        });
    }

    /**
     * Two chained requests: the first finds the player's active community id, the second fetches
     * its details with the id URL-encoded. A missing, JSON-null or blank id ends with
     * onSuccess(null), meaning no community. onError is called directly on a parse failure, so it
     * must be non-null.
     */
    public static void fetchMyCommunityAsync(String playerUuid,
                                             Consumer<CommunityData> onSuccess,
                                             Consumer<String> onError) {
        sendGetWithIdentity("/api/community/active", playerUuid, activeBody -> {
            JsonObject active;
            try {
                active = com.google.gson.JsonParser.parseString(activeBody).getAsJsonObject();
            } catch (Exception ignored) {
                onError.accept("invalid_active_community_response");
                return;
            }
            if (!active.has("community_id")
                    || active.get("community_id").isJsonNull()
                    || active.get("community_id").getAsString().isBlank()) {
                onSuccess.accept(null);
                return;
            }
            String id = java.net.URLEncoder.encode(
                    active.get("community_id").getAsString(), StandardCharsets.UTF_8);
            sendGetWithIdentity("/api/community/communities/" + id, playerUuid,
                    detail -> onSuccess.accept(GSON.fromJson(detail, CommunityData.class)),
                    onError);
        }, onError);
    }

    /**
     * A body of literal "null" makes Gson return null, which becomes an empty list instead of a
     * List.of failure.
     */
    public static void fetchCommunityLeaderboardAsync(Consumer<List<CommunityData>> onSuccess,
                                                      Consumer<String> onError) {
        sendGetRequest("/api/community/communities/leaderboard", body -> {
            CommunityData[] rows = GSON.fromJson(body, CommunityData[].class);
            onSuccess.accept(rows == null ? java.util.List.of() : java.util.List.of(rows));
        }, onError);
    }

    /**
     * communityId goes into the path unencoded, and the identity header uses the authenticated
     * UUID from SessionManager rather than a parameter.
     */
    public static void fetchCommunityMembersAsync(String communityId,
                                                  Consumer<List<CommunityMember>> onSuccess,
                                                  Consumer<String> onError) {
        // Sends the authenticated player as the identity header.
        String actor = net.velneza.client.session.SessionManager.getAuthenticatedPlayerUuid();
        sendGetWithIdentity("/api/community/communities/" + communityId + "/members", actor, body -> {
            CommunityMember[] members = GSON.fromJson(body, CommunityMember[].class);
            onSuccess.accept(java.util.List.of(members));
        }, onError);
    }

    /**
     * Same identity pattern as fetchCommunityMembersAsync; the body must be a ChatChannel array.
     */
    public static void fetchCommunityChannelsAsync(String communityId,
                                                   Consumer<java.util.List<ChatChannel>> onSuccess,
                                                   Consumer<String> onError) {
        String actor = net.velneza.client.session.SessionManager.getAuthenticatedPlayerUuid();
        sendGetWithIdentity("/api/community/communities/" + communityId + "/channels", actor, body -> {
            ChatChannel[] channels = GSON.fromJson(body, ChatChannel[].class);
            onSuccess.accept(java.util.List.of(channels));
        }, onError);
    }

    /**
     * Fetches a channel's messages as the authenticated player; channelId is used as given.
     */
    public static void fetchChannelMessagesAsync(String channelId,
                                                 Consumer<java.util.List<ChatMessage>> onSuccess,
                                                 Consumer<String> onError) {
        String actor = net.velneza.client.session.SessionManager.getAuthenticatedPlayerUuid();
        sendGetWithIdentity("/api/community/channels/" + channelId + "/messages", actor, body -> {
            ChatMessage[] msgs = GSON.fromJson(body, ChatMessage[].class);
            onSuccess.accept(java.util.List.of(msgs));
        }, onError);
    }

    /**
     * The callback only reports success or failure; the error text from sendPostWithIdentity is
     * dropped.
     */
    public static void leaveCommunityAsync(String playerUuid, String communityId, Consumer<Boolean> callback) {
        sendPostWithIdentity("/api/community/communities/" + communityId + "/leave", playerUuid, new JsonObject(),
                body -> callback.accept(true), err -> callback.accept(false));
    }

    /**
     * Same as leaveCommunityAsync, but against the join endpoint.
     */
    public static void joinCommunityAsync(String playerUuid, String communityId, Consumer<Boolean> callback) {
        sendPostWithIdentity("/api/community/communities/" + communityId + "/join", playerUuid, new JsonObject(),
                body -> callback.accept(true), err -> callback.accept(false));
    }

    /**
     * Returns the raw invites array. A body that is not a JSON array is reported as
     * "invalid_invites_response".
     */
    public static void fetchCommunityInvitesAsync(Consumer<JsonArray> onSuccess, Consumer<String> onError) {
        String actor = net.velneza.client.session.SessionManager.getAuthenticatedPlayerUuid();
        sendGetWithIdentity("/api/community/invites/mine", actor, body -> {
            try {
                onSuccess.accept(com.google.gson.JsonParser.parseString(body).getAsJsonArray());
            } catch (Exception ignored) {
                onError.accept("invalid_invites_response");
            }
        }, onError);
    }

    /**
     * inviteId is URL-encoded, and the decision travels in the body as "accept".
     */
    public static void respondCommunityInviteAsync(String inviteId, boolean accept, Consumer<Boolean> callback) {
        String actor = net.velneza.client.session.SessionManager.getAuthenticatedPlayerUuid();
        JsonObject body = new JsonObject();
        body.addProperty("accept", accept);
        sendPostWithIdentity("/api/community/invites/" + java.net.URLEncoder.encode(inviteId, StandardCharsets.UTF_8) + "/respond",
                actor, body, ok -> callback.accept(true), error -> callback.accept(false));
    }

    /**
     * Unlike the members and channels calls, communityId is URL-encoded here. A non-array body
     * becomes "invalid_applications_response".
     */
    public static void fetchCommunityApplicationsAsync(String communityId,
                                                       Consumer<JsonArray> onSuccess,
                                                       Consumer<String> onError) {
        String actor = net.velneza.client.session.SessionManager.getAuthenticatedPlayerUuid();
        sendGetWithIdentity("/api/community/communities/" + java.net.URLEncoder.encode(communityId, StandardCharsets.UTF_8)
                + "/applications", actor, body -> {
            try {
                onSuccess.accept(com.google.gson.JsonParser.parseString(body).getAsJsonArray());
            } catch (Exception ignored) {
                onError.accept("invalid_applications_response");
            }
        }, onError);
    }

    /**
     * Like sendGetRequest but with an explicit x-player-uuid header. HttpRequest.Builder.header
     * rejects null values, so playerUuid must be non-null. Errors report only the status code or
     * "Connection Error", without body detail.
     */
    private static void sendGetWithIdentity(String path, String playerUuid,
                                            Consumer<String> onSuccess,
                                            Consumer<String> onError) {
        if (!SessionManager.isValidated()) {
            if (onError != null) onError.accept("Session not validated");
            return;
        }
        String baseUrl = VelneZaConfig.getResolvedBackendUrl();
        HttpRequest request = VelneZaHttpRequests.newBuilder()
                .uri(URI.create(baseUrl + path))
                .header("Accept", "application/json")
                .header("x-player-uuid", playerUuid)
                .header("X-Session-Key", activeSessionKey != null ? activeSessionKey : "")
                .timeout(Duration.ofSeconds(15))
                .GET()
                .build();
        HTTP_CLIENT.sendAsync(request, HttpResponse.BodyHandlers.ofString())
                .thenAccept(response -> {
                    if (response.statusCode() >= 200 && response.statusCode() < 300) {
                        onSuccess.accept(response.body());
                    } else if (onError != null) {
                        onError.accept("HTTP Error: " + response.statusCode());
                    }
                })
                .exceptionally(error -> {
                    if (onError != null) onError.accept("Connection Error");
                    return null;
                });
    }

    /**
     * POST counterpart of sendGetWithIdentity, with the same non-null playerUuid requirement and
     * the same plain error texts.
     */
    private static void sendPostWithIdentity(String path, String playerUuid, JsonObject payload,
                                             Consumer<String> onSuccess,
                                             Consumer<String> onError) {
        if (!SessionManager.isValidated()) {
            if (onError != null) onError.accept("Session not validated");
            return;
        }
        String baseUrl = VelneZaConfig.getResolvedBackendUrl();
        HttpRequest request = VelneZaHttpRequests.newBuilder()
                .uri(URI.create(baseUrl + path))
                .header("Content-Type", "application/json")
                .header("Accept", "application/json")
                .header("x-player-uuid", playerUuid)
                .header("X-Session-Key", activeSessionKey != null ? activeSessionKey : "")
                .timeout(Duration.ofSeconds(15))
                .POST(HttpRequest.BodyPublishers.ofString(GSON.toJson(payload)))
                .build();
        HTTP_CLIENT.sendAsync(request, HttpResponse.BodyHandlers.ofString())
                .thenAccept(response -> {
                    if (response.statusCode() >= 200 && response.statusCode() < 300) {
                        onSuccess.accept(response.body());
                    } else if (onError != null) {
                        onError.accept("HTTP Error: " + response.statusCode());
                    }
                })
                .exceptionally(error -> {
                    if (onError != null) onError.accept("Connection Error");
                    return null;
                });
    }

    /**
     * Returns the raw response body unparsed; reading the code out of it is left to the caller.
     */
    public static void requestDiscordLinkCodeAsync(String playerUuid, Consumer<String> onSuccess, Consumer<String> onError) {
        sendPostWithIdentity("/api/players/discord-link-code", playerUuid, new JsonObject(), onSuccess, onError);
    }

    /**
     * Delivers the linked account id, or "" when it is absent, null or unreadable. HTTP and
     * connection failures still go to onError, so "" means the account is not linked, not that the
     * request failed.
     */
    public static void checkDiscordLinkStatusAsync(String playerUuid, Consumer<String> onSuccess, Consumer<String> onError) {
        sendGetWithIdentity("/api/players/" + playerUuid, playerUuid, body -> {
            try {
                JsonObject obj = GSON.fromJson(body, JsonObject.class);
                if (obj.has("discord_id") && !obj.get("discord_id").isJsonNull()) {
                    onSuccess.accept(obj.get("discord_id").getAsString());
                } else {
                    onSuccess.accept("");
                }
            } catch (Exception e) {
                onSuccess.accept("");
            }
        }, onError);
    }

    // ── GYM AVAILABILITY ─────────────────────────────────────────────────────────
    public static void setGymAvailableAsync(String playerUuid, Boolean available, Consumer<Boolean> callback) {
        // A null available leaves the key out of the body. The callback gets the server's
        // resulting "available" state, and false also stands for a parse failure or a failed
        // request, so false alone does not tell the two apart.
        String url = "/api/progression/" + playerUuid + "/gym-available";
        JsonObject payload = new JsonObject();
        if (available != null) payload.addProperty("available", available);
        sendPostRequest(url, payload, body -> {
            try {
                JsonObject resp = GSON.fromJson(body, JsonObject.class);
                boolean newState = resp.has("available") && resp.get("available").getAsBoolean();
                if (callback != null) callback.accept(newState);
            } catch(Exception e) { if (callback != null) callback.accept(false); }
        }, err -> { if (callback != null) callback.accept(false); });
    }

    // ── GYM AVAILABILITY PER ARENA ───────────────────────────────────────────────
    public static void setGymAvailableAsync(String playerUuid, String arenaId, Boolean available, Consumer<Boolean> callback) {
        // Per-arena variant: arena_id and available are each sent only when non-null, and the
        // reply is read the same way as in the single-argument version.
        String url = "/api/progression/" + playerUuid + "/gym-available";
        JsonObject payload = new JsonObject();
        if (arenaId != null) payload.addProperty("arena_id", arenaId);
        if (available != null) payload.addProperty("available", available);
        sendPostRequest(url, payload, body -> {
            try {
                JsonObject resp = GSON.fromJson(body, JsonObject.class);
                boolean newState = resp.has("available") && resp.get("available").getAsBoolean();
                if (callback != null) callback.accept(newState);
            } catch (Exception e) { if (callback != null) callback.accept(false); }
        }, err -> { if (callback != null) callback.accept(false); });
    }

    /**
     * Built by its constructor rather than by Gson; the fields are public and mutable after
     * construction.
     */
    public static class ArenaRequestItem {
        public String requestId;
        public String playerName;
        public String arenaName;
        public String status;
        public long timestamp;

        public ArenaRequestItem(String requestId, String playerName, String arenaName, String status, long timestamp) {
            this.requestId = requestId;
            this.playerName = playerName;
            this.arenaName = arenaName;
            this.status = status;
            this.timestamp = timestamp;
        }
    }

    /**
     * Simple constructor-built record of one arena attempt; timestamp is a long whose unit is set
     * by whoever creates it.
     */
    public static class ArenaAttemptHistoryItem {
        public String playerName;
        public String result;
        public long timestamp;

        public ArenaAttemptHistoryItem(String playerName, String result, long timestamp) {
            this.playerName = playerName;
            this.result = result;
            this.timestamp = timestamp;
        }
    }
}
