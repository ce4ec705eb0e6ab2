/*
 * Talks to the backend's backpack and cosmetics endpoints over HTTP and turns the JSON replies
 * into BackpackEntry objects. Each public call checks SessionManager.isValidated() first. It then
 * builds a URL from the configured base and a normalized player UUID, and runs the blocking send
 * on HttpExecutor.INSTANCE. The result or error message goes back through
 * class_310.method_1551().execute. All calls share one singleton whose bearer token comes from
 * setAuthToken, and every request also carries player UUID and session key headers when those are
 * known. List replies go through parseEntries and jsonToEntry, which map loose field names onto
 * fixed enums.
 */
package net.velneza.backpack;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CompletableFuture;
import java.util.function.Consumer;

import net.velneza.client.session.SessionManager;
import net.velneza.config.VelneZaConfig;
import net.velneza.util.HttpExecutor;
import net.velneza.util.VelneZaHttpRequests;
import net.velneza.util.SharedHttpClient;
import net.minecraft.class_310;

/**
 * Client REST pour le sac à dos du joueur.
 * GET  /api/v1/backpack/{uuid}            → liste des items
 * POST /api/v1/backpack/{uuid}/use        → utiliser un item
 */
public class BackpackApiClient {

    /**
     * Strips one trailing slash before appending "/api/v1", so a base ending in "/" gives base +
     * "/api/v1" with no double slash. Only a single slash is removed.
     */
    private static String getBaseUrl() {
        String base = VelneZaConfig.getResolvedBackendUrl();
        if (base.endsWith("/")) base = base.substring(0, base.length() - 1);
        return base + "/api/v1";
    }
    /**
     * Resolved once, when the singleton below is built at class load. A later change to the
     * configured backend URL does not reach requests made through this instance.
     */
    private final String BASE_URL = getBaseUrl();
    private static final Duration TIMEOUT   = Duration.ofSeconds(10);
    /**
     * Used by parseEntries and useEntry for parsing only. Pretty printing affects serialization,
     * which this class does not do with it.
     */
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();
    private static final HttpClient HTTP = SharedHttpClient.INSTANCE;

    /**
     * Declared after TIMEOUT, GSON and HTTP, so those statics are already set when this
     * constructor runs the field initializers.
     */
    private static final BackpackApiClient instance = new BackpackApiClient();
    public  static BackpackApiClient getInstance()   { return instance; }

    /**
     * Stays empty until setAuthToken is called. Until then buildGet and buildPost send the bare
     * prefix "Bearer ".
     */
    private String authToken = "";
    public void setAuthToken(String token) { this.authToken = token; }

    /** Récupère la liste des items du sac à dos du joueur. */
    public void fetchBackpack(String playerUUID,
                              Consumer<List<BackpackEntry>> onSuccess,
                              Consumer<String> onError) {
        // Fails before any network work. Here onError runs synchronously on the caller's thread,
        // and only if it is non-null, unlike the asynchronous error path below.
        if (!SessionManager.isValidated()) { if (onError != null) onError.accept("Session not validated"); return; }
        // authenticatedUuid prefers the session's UUID, so playerUUID is only a fallback. The path
        // segment is lower case with no dashes.
        String url = BASE_URL + "/backpack/" + authenticatedUuid(playerUUID);
        // The blocking send runs on HttpExecutor.INSTANCE. The success and error callbacks are
        // then handed to class_310.method_1551().execute rather than called directly on the worker
        // thread.
        CompletableFuture.supplyAsync(() -> {
            try {
                HttpRequest req = buildGet(url);
                HttpResponse<String> res = HTTP.send(req, HttpResponse.BodyHandlers.ofString());
                // Any status other than 200 becomes an exception, so onError gets a message
                // carrying, for example, "HTTP 404" instead of onSuccess getting an empty list.
                if (res.statusCode() != 200) throw new RuntimeException("HTTP " + res.statusCode());
                // parseEntries never throws, so a 200 with an unreadable body still reaches
                // onSuccess, as an empty or partial list.
                return parseEntries(res.body());
            } catch (Exception e) { throw new RuntimeException(e.getMessage(), e); }
        }, HttpExecutor.INSTANCE).thenAcceptAsync(entries ->
                class_310.method_1551().execute(() -> onSuccess.accept(entries))
        ).exceptionally(ex -> {
            // Also catches failures raised in the success stage. Returning null only ends the
            // chain.
            class_310.method_1551().execute(() -> onError.accept(ex.getMessage()));
            return null;
        });
    }

    /**
     * Utilise un item du sac à dos.
     *
     * @param entryId  L'identifiant de l'item à utiliser.
     * @param params   Paramètres optionnels, ajoutés au corps de la requête.
     * @param onResult Callback avec la réponse JSON du serveur.
     * @param onError  Callback en cas d'erreur.
     */
    public void useEntry(String playerUUID,
                         String entryId,
                         JsonObject params,
                         Consumer<JsonObject> onResult,
                         Consumer<String> onError) {
        if (!SessionManager.isValidated()) { if (onError != null) onError.accept("Session not validated"); return; }
        // Same UUID rule as fetchBackpack, with "/use" appended.
        String url = BASE_URL + "/backpack/" + authenticatedUuid(playerUUID) + "/use";
        JsonObject body = new JsonObject();
        body.addProperty("entry_id", entryId);
        // params keys are added after entry_id, so a params key named "entry_id" replaces the
        // given entryId.
        if (params != null) for (String k : params.keySet()) body.add(k, params.get(k));

        CompletableFuture.supplyAsync(() -> {
            try {
                HttpRequest req = buildPost(url, body.toString());
                HttpResponse<String> res = HTTP.send(req, HttpResponse.BodyHandlers.ofString());
                // Unlike the GET calls, the status is not checked. An empty body becomes
                // {"success": true} only for 200 and false otherwise. A non-empty body is parsed
                // and returned whatever the status.
                if (res.body() == null || res.body().isEmpty()) {
                    JsonObject empty = new JsonObject();
                    empty.addProperty("success", res.statusCode() == 200);
                    return empty;
                }
                // Malformed JSON throws here and reaches onError instead of onResult.
                return GSON.fromJson(res.body(), JsonObject.class);
            } catch (Exception e) { throw new RuntimeException(e.getMessage(), e); }
        }, HttpExecutor.INSTANCE).thenAcceptAsync(json ->
                class_310.method_1551().execute(() -> onResult.accept(json))
        ).exceptionally(ex -> {
            class_310.method_1551().execute(() -> onError.accept(ex.getMessage()));
            return null;
        });
    }

    // ─────────────────────────────────────────────────────────────────────────
    //  Cosmétiques du joueur
    // ─────────────────────────────────────────────────────────────────────────

    /**
     * Récupère les cosmétiques du joueur.
     * Appelle GET /api/v1/cosmetics/{uuid}
     *
     * @param playerUUID UUID du joueur (avec ou sans tirets)
     * @param onSuccess  Callback avec la liste des cosmétiques
     * @param onError    Callback en cas d'erreur
     */
    public void fetchCosmetics(String playerUUID,
                               Consumer<List<BackpackEntry>> onSuccess,
                               Consumer<String> onError) {
        if (!SessionManager.isValidated()) { if (onError != null) onError.accept("Session not validated"); return; }
        // Same flow as fetchBackpack but against /cosmetics/, and parsed by the same parseEntries,
        // so cosmetics follow the same category mapping.
        String url = BASE_URL + "/cosmetics/" + authenticatedUuid(playerUUID);
        CompletableFuture.supplyAsync(() -> {
            try {
                HttpRequest req = buildGet(url);
                HttpResponse<String> res = HTTP.send(req, HttpResponse.BodyHandlers.ofString());
                if (res.statusCode() != 200) throw new RuntimeException("HTTP " + res.statusCode());
                return parseEntries(res.body());
            } catch (Exception e) { throw new RuntimeException(e.getMessage(), e); }
        }, HttpExecutor.INSTANCE).thenAcceptAsync(entries ->
                class_310.method_1551().execute(() -> onSuccess.accept(entries))
        ).exceptionally(ex -> {
            class_310.method_1551().execute(() -> onError.accept(ex.getMessage()));
            return null;
        });
    }

    // ─────────────────────────────────────────────────────────────────────────
    //  Parsing JSON → BackpackEntry
    // ─────────────────────────────────────────────────────────────────────────

    private List<BackpackEntry> parseEntries(String json) {
        // Entries are added one by one, so an exception partway through still returns those
        // already collected.
        List<BackpackEntry> list = new ArrayList<>();
        try {
            JsonObject root = GSON.fromJson(json, JsonObject.class);
            // Expects a top-level object with a "data" array. A missing "data", an empty body or a
            // non-object root lands in the catch and returns what was gathered, usually nothing.
            JsonArray data = root.getAsJsonArray("data");
            for (JsonElement el : data) {
                // A non-object element throws here and stops the loop, dropping every element
                // after it.
                JsonObject obj = el.getAsJsonObject();
                BackpackEntry entry = jsonToEntry(obj);
                // A null from jsonToEntry skips just that element.
                if (entry != null) list.add(entry);
            }
        } catch (Exception ignored) {}
        return list;
    }

    private BackpackEntry jsonToEntry(JsonObject obj) {
        try {
            String id          = getString(obj, "id");
            // entryId falls back to id. Gson's getAsString throws on a JSON null, which drops the
            // element through the catch below.
            String entryId     = obj.has("entryId") ? obj.get("entryId").getAsString() : id;
            // name_fr/name_en en plus du nom générique — on les extrait
            String name        = getString(obj, "name");
            // Fallback chain: name_fr defaults to name, and name_en defaults to name_fr. For
            // example, only {"name":"Sword"} gives "Sword" in both languages.
            String nameFr      = obj.has("name_fr") ? getString(obj, "name_fr") : name;
            String nameEn      = obj.has("name_en") ? getString(obj, "name_en") : nameFr;
            String desc        = getString(obj, "description");
            // Descriptions use the same chain as names.
            String descFr      = obj.has("description_fr") ? getString(obj, "description_fr") : desc;
            String descEn      = obj.has("description_en") ? getString(obj, "description_en") : descFr;
            String catStr      = getString(obj, "category");
            // subType, item_type, itemType ou sub_type → c'est le subType
            String sub         = obj.has("subType")   ? getString(obj, "subType")
                               : obj.has("item_type") ? getString(obj, "item_type")
                               : obj.has("itemType")  ? getString(obj, "itemType")
                               : obj.has("sub_type")  ? getString(obj, "sub_type")
                               : "";
            // quantity defaults to 1 when absent. A non-numeric value throws and drops the entry.
            int qty            = obj.has("quantity") ? obj.get("quantity").getAsInt() : 1;
            boolean locked     = obj.has("locked") && obj.get("locked").getAsBoolean();
            // isTradable par défaut true si absent
            boolean tradable   = !obj.has("isTradable") || obj.get("isTradable").getAsBoolean();
            boolean isEqCos    = obj.has("isEquippedCosmetic") && obj.get("isEquippedCosmetic").getAsBoolean();
            // canUse : true par défaut (null = usable, false = non usable)
            boolean canUse     = !obj.has("canUse") || obj.get("canUse").isJsonNull()
                               || obj.get("canUse").getAsBoolean();
            // A missing mcItemId or rarity gives "", and parseRarity maps "" to COMMON.
            String mcId        = getString(obj, "mcItemId");
            BackpackEntry.Rarity rarity = parseRarity(getString(obj, "rarity"));

            // Mapping categoryName API → enum (insensible à la casse)
            BackpackCategory cat;
            // Locale.ROOT keeps these comparisons independent of the system locale.
            String catNorm = catStr.toLowerCase(Locale.ROOT);
            String subNorm = sub.toLowerCase(Locale.ROOT);
            // Tests run in order: an equipment category wins first, then any cosmetic match, then
            // music. For example, category "EQUIPMENT" gives EQUIPMENTS even if the subtype
            // contains "music".
            if (catNorm.equals("equipments") || catNorm.equals("equipment")) {
                cat = BackpackCategory.EQUIPMENTS;
            } else if (catNorm.contains("cosmetic")
                    || BackpackDataManager.isCosmeticItemType(catNorm)
                    || BackpackDataManager.isCosmeticItemType(subNorm)) {
                cat = BackpackCategory.COSMETICS;
            } else if (catNorm.contains("music") || catNorm.contains("disc")
                    || subNorm.contains("music") || subNorm.contains("chip")) {
                // Matches "music" or "disc" anywhere in the category, or "music" or "chip"
                // anywhere in the subtype.
                cat = BackpackCategory.MUSIC_DISC;
            } else {
                // Défaut : ITEMS — inclut "ITEM", "items", toute valeur inconnue
                cat = BackpackCategory.ITEMS;
            }

            // For cosmetics the subtype becomes the canonical form of whichever value
            // BackpackDataManager recognizes: the subtype first, then the category. If neither is
            // recognized, the raw, non-lower-cased subtype is used.
            if (cat == BackpackCategory.COSMETICS) {
                if (BackpackDataManager.isCosmeticItemType(subNorm))
                    sub = BackpackDataManager.canonicalizeCosmeticSubType(subNorm);
                else if (BackpackDataManager.isCosmeticItemType(catNorm))
                    sub = BackpackDataManager.canonicalizeCosmeticSubType(catNorm);
                else
                    sub = BackpackDataManager.canonicalizeCosmeticSubType(sub);
            }

            // The last constructor argument is a fixed false for every parsed entry. Tradability
            // is applied separately right after.
            BackpackEntry entry = new BackpackEntry(entryId, id, nameFr, nameEn, descFr, descEn,
                    cat, rarity, qty, canUse, locked, sub, mcId, isEqCos, false);
            entry.setTradable(tradable);
            // Stocker les données brutes
            if (obj.has("extraData")) entry.setExtraData(obj.get("extraData").toString());
            return entry;
        } catch (Exception e) {
            // Any wrongly typed field drops only this entry.
            return null;
        }
    }

    private BackpackEntry.Rarity parseRarity(String s) {
        // toUpperCase uses the default locale, unlike the category mapping. Any unlisted value,
        // including "COMMON" itself, falls to COMMON.
        return switch (s.toUpperCase()) {
            case "UNCOMMON"  -> BackpackEntry.Rarity.UNCOMMON;
            case "RARE"      -> BackpackEntry.Rarity.RARE;
            case "EPIC"      -> BackpackEntry.Rarity.EPIC;
            case "LEGENDARY" -> BackpackEntry.Rarity.LEGENDARY;
            case "MYTHIC"    -> BackpackEntry.Rarity.MYTHIC;
            default          -> BackpackEntry.Rarity.COMMON;
        };
    }

    // ─────────────────────────────────────────────────────────────────────────
    //  Requêtes HTTP
    // ─────────────────────────────────────────────────────────────────────────

    private HttpRequest buildGet(String url) {
        // The builder goes through addPlayerAuth before GET() and build(), so each request carries
        // the bearer token plus the identity headers when known.
        return addPlayerAuth(VelneZaHttpRequests.newBuilder()
                .uri(URI.create(url))
                .timeout(TIMEOUT)
                .header("Content-Type",   "application/json")
                .header("Authorization",  "Bearer " + authToken))
                .GET().build();
    }

    private HttpRequest buildPost(String url, String body) {
        // Same headers as buildGet, with the body sent as a string.
        return addPlayerAuth(VelneZaHttpRequests.newBuilder()
                .uri(URI.create(url))
                .timeout(TIMEOUT)
                .header("Content-Type",   "application/json")
                .header("Authorization",  "Bearer " + authToken))
                .POST(HttpRequest.BodyPublishers.ofString(body))
                .build();
    }

    private HttpRequest.Builder addPlayerAuth(HttpRequest.Builder builder) {
        // authenticatedUuid(null) never returns null. It gives "" when neither the session nor
        // class_310 data yields a UUID.
        String uuid = authenticatedUuid(null);
        if (uuid == null || uuid.isBlank()) {
            class_310 client = class_310.method_1551();
            if (client.field_1724 != null) uuid = client.field_1724.method_5845().replace("-", "").toLowerCase();
        }
        String key = SessionManager.getSessionKey();
        // Each header is added only when its value is non-blank, so a missing session key sends no
        // X-Session-Key header at all.
        if (uuid != null && !uuid.isBlank()) builder.header("X-Player-UUID", uuid);
        if (key != null && !key.isBlank()) builder.header("X-Session-Key", key);
        return builder;
    }

    private String authenticatedUuid(String fallback) {
        // Order of priority: the session UUID, then the fallback argument, then
        // class_310.method_1551().field_1724.method_5845(). For example, a session UUID "AB-CD"
        // wins over any fallback and comes back as "abcd".
        String uuid = SessionManager.getAuthenticatedPlayerUuid();
        if (uuid == null || uuid.isBlank()) uuid = fallback;
        if (uuid == null || uuid.isBlank()) {
            class_310 client = class_310.method_1551();
            if (client.field_1724 != null) uuid = client.field_1724.method_5845();
        }
        // Returns "" when no source gives a value.
        return uuid == null ? "" : uuid.replace("-", "").toLowerCase();
    }

    private String getString(JsonObject obj, String key) {
        // A missing key gives "" so callers can compare without null checks. A JSON null value
        // throws instead.
        return obj.has(key) ? obj.get(key).getAsString() : "";
    }
}
