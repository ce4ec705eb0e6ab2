/*
 * Keeps the client's copy of a player's card collection in static state. loadFromJson turns a
 * server JSON payload into four things: the template list, registered cards keyed by template id,
 * recent booster receipts and per-rarity progress counters. It then re-runs applyFilters with the
 * remembered settings. applyFilters rebuilds the filtered list from all templates using the rarity
 * filter, the obtained-state filter and the search text, then sorts it by catalog or rarity order;
 * getPage cuts that list into pages of twelve. Templates are parsed before registered cards
 * because each card copies its display name and rarity from them.
 */
package net.velneza.client.carddex;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.velneza.util.LanguageUtil;
import net.velneza.util.VelneZaDiagnostics;
import net.minecraft.class_310;

/**
 * Donnees du Card Dex — miroir local du classeur joueur.
 *
 * Format du Dex :
 *   { "templates": [...], "registered": [...], "recentBoosters": [...], "progress": { "byRarity": {...} } }
 *
 * Types de tri supportes cote client (tri local depuis les donnees chargees).
 */
public class CardDexData {

    /**
     * Shared parser with default settings; loadFromJson only uses it to build a JsonObject tree
     * from the payload.
     */
    private static final Gson GSON = new GsonBuilder().create();

    // ── Rarete ───────────────────────────────────────────────
    /** Helper : verifie si le locale en cours est anglais. Robuste aux exceptions. */
    public static boolean isEnglish() {
        // Any Throwable from the language lookup yields false, so names and labels fall back to
        // French.
        try { return LanguageUtil.isEnglish(); }
        catch (Throwable t) { return false; }
    }

    public static String getRarityLabel(String r, boolean isEnglish) {
        // Matching lowercases r with the default locale. Any unrecognised value, including an
        // empty string, gets the Common label. A null r throws at toLowerCase.
        return switch (r.toLowerCase()) {
            case "uncommon"  -> isEnglish ? "Uncommon" : "Peu commun";
            case "rare"      -> isEnglish ? "Rare"     : "Rare";
            case "epic"      -> isEnglish ? "Epic"     : "\u00c9pique";
            case "legendary" -> isEnglish ? "Legendary": "L\u00e9gendaire";
            case "shiny"     -> isEnglish ? "Shiny"    : "Shiny";
            default          -> isEnglish ? "Common"   : "Commun";
        };
    }

    // ── Structures de donnees ────────────────────────────────

    public static class CardTemplate {
        /**
         * Key looked up in registeredCards and the final tie-breaker in CATALOG_ORDER.
         */
        public final String templateId;
        public final String nameEn;
        public final String nameFr;
        /**
         * Compared case-insensitively by the rarity filter and rarityRank; "common" when the
         * payload omits it.
         */
        public final String rarity;
        /**
         * Primary catalog sort key, 0 when absent, so templates without one sort first and among
         * themselves by id.
         */
        public final int    sortOrder;
        /**
         * icon, model and catalogVersion are empty strings when absent; xpReward is 0.
         */
        public final String icon;
        public final String model;
        public final String catalogVersion;
        public final int    xpReward;

        public CardTemplate(String templateId, String nameEn, String nameFr, String rarity,
                            int sortOrder, String icon, String model, String catalogVersion, int xpReward) {
            this.templateId     = templateId;
            this.nameEn         = nameEn;
            this.nameFr         = nameFr;
            this.rarity         = rarity;
            this.sortOrder      = sortOrder;
            this.icon           = icon;
            this.model          = model;
            this.catalogVersion = catalogVersion;
            this.xpReward       = xpReward;
        }

        /** Nom localise selon la langue (detection centralisee LanguageUtil). */
        public String getDisplayName() {
            // The language is checked on every call, so template names follow a language change
            // without a reload; the search filter matches against this name.
            return CardDexData.isEnglish() ? nameEn : nameFr;
        }
    }

    /**
     * One registered card built from a "registered" element of the payload. Identity fields are
     * final; grade, flags, counters and timestamps are public and mutable.
     */
    public static class CardEntry {
        public final String templateId;
        /**
         * Falls back to the raw template id when no template matches, and keeps the language in
         * force at load time.
         */
        public final String displayName; // Resolu au chargement depuis les templates
        /**
         * Falls back to "common" when no template matches.
         */
        public final String rarity;    // idem
        public double bestGrade;
        /**
         * True means obtained; an entry with false means only seen. The obtained filter and
         * getOfficialCompletionCount rely on this split.
         */
        public boolean isPacked;
        /**
         * Defaults to 1 when the payload omits it, since an entry implies at least one card.
         */
        public int  copies;
        public int  discoveryXp;
        public int  seenXp;
        public int  boosterXp;
        /**
         * Each timestamp is 0 when absent from the payload.
         */
        public long seenAt;
        public long boosterObtainedAt;
        public long registeredAt;
        public long lastReceivedAt;

        public CardEntry(String templateId, String displayName, String rarity,
                         double bestGrade, boolean isPacked,
                         int copies, int discoveryXp, int seenXp, int boosterXp,
                         long seenAt, long boosterObtainedAt, long registeredAt, long lastReceivedAt) {
            this.templateId       = templateId;
            this.displayName      = displayName;
            this.rarity           = rarity;
            this.bestGrade        = bestGrade;
            this.isPacked         = isPacked;
            this.copies           = copies;
            this.discoveryXp      = discoveryXp;
            this.seenXp           = seenXp;
            this.boosterXp        = boosterXp;
            this.seenAt           = seenAt;
            this.boosterObtainedAt= boosterObtainedAt;
            this.registeredAt     = registeredAt;
            this.lastReceivedAt   = lastReceivedAt;
        }
    }

    /**
     * Summary of one opened booster; missing fields become an empty receipt id or 0.
     */
    public record RecentBooster(
            String receiptId,
            int    cardCount,
            int    discoveryCount,
            int    xpAwarded,
            long   openedAtMs
    ) {}

    // ── Etat interne ─────────────────────────────────────────

    private static final List<CardTemplate>        allTemplates     = new ArrayList<>();
    /**
     * Subset of allTemplates rebuilt by each applyFilters call; getPage and getTotalPages read
     * only this list.
     */
    private static final List<CardTemplate>        filteredTemplates= new ArrayList<>();
    /**
     * Keeps payload order; a repeated templateId in the payload replaces the earlier entry.
     */
    private static final Map<String, CardEntry>    registeredCards  = new LinkedHashMap<>();
    private static final List<RecentBooster>       recentBoosters   = new ArrayList<>();
    /**
     * Empty until a payload carrying progress.byRarity is loaded; then holds exactly the six known
     * rarities.
     */
    private static final Map<String, int[]>        rarityProgress   = new LinkedHashMap<>(); // {seen, obtained, total}

    /**
     * Last filter arguments, stored by applyFilters so loadFromJson can reapply the same view
     * after new data arrives.
     */
    private static String activeRarityFilter  = "all";
    private static String activeObtainedFilter= "all"; // "all", "obtained", "seen", "not_obtained"
    private static String activeSearch         = "";
    private static SortMode activeSortMode     = SortMode.CATALOG;
    /**
     * Ascending sortOrder, ties broken by templateId string order; e.g. (3,"b"), (3,"c"), (5,"a")
     * stay in that order.
     */
    private static final Comparator<CardTemplate> CATALOG_ORDER = Comparator
            .comparingInt((CardTemplate card) -> card.sortOrder)
            .thenComparing(card -> card.templateId);
    /**
     * Groups by rarityRank (common 0 up to shiny 5, unknown 6), then catalog order inside each
     * group.
     */
    private static final Comparator<CardTemplate> RARITY_ORDER = Comparator
            .comparingInt((CardTemplate card) -> rarityRank(card.rarity))
            .thenComparing(CATALOG_ORDER);

    /**
     * Set only when a parse runs to the end without an exception; clear() resets it.
     */
    private static boolean loaded = false;

    // Pagination
    public static final int CARDS_PER_PAGE = 12;

    // ── API publique ─────────────────────────────────────────

    // Collection active globale
    private static String currentCollection = "cobblemon_academy";

    public static String getCurrentCollection() {
        return currentCollection;
    }

    /**
     * Not validated; refreshDex and the analyse command read it for their server requests.
     */
    public static void setCurrentCollection(String col) {
        currentCollection = col;
    }

    /**
     * Filter, search, sort mode and current collection survive, so the next load shows the same
     * view.
     */
    public static void clear() {
        allTemplates.clear();
        filteredTemplates.clear();
        registeredCards.clear();
        recentBoosters.clear();
        rarityProgress.clear();
        loaded = false;
    }

    /**
     * Charge les templates + registered depuis une chaine JSON :
     *   { "templates": [...], "registered": [...], "progress": { "byRarity": {...} } }
     */
    public static void loadFromJson(String json) {
        // Any error (malformed JSON, a missing required field, a wrong type) is logged and stops
        // the load part-way. Sections handled before the failure keep their new contents, and
        // loaded keeps its previous value.
        try {
            JsonObject root = GSON.fromJson(json, JsonObject.class);

            // Templates
            if (root.has("templates")) {
                // Only replaced when the key is present; a payload without templates keeps the
                // previous list, and registered cards still resolve names against it.
                allTemplates.clear();
                for (JsonElement el : root.getAsJsonArray("templates")) {
                    JsonObject t = el.getAsJsonObject();
                    // id, nameEn and nameFr are required; a missing one throws and aborts the rest
                    // of the load.
                    allTemplates.add(new CardTemplate(
                            t.get("id").getAsString(),
                            t.get("nameEn").getAsString(),
                            t.get("nameFr").getAsString(),
                            t.has("rarity") ? t.get("rarity").getAsString() : "common",
                            t.has("sortOrder") ? t.get("sortOrder").getAsInt() : 0,
                            t.has("icon") ? t.get("icon").getAsString() : "",
                            t.has("model") ? t.get("model").getAsString() : "",
                            t.has("catalogVersion") ? t.get("catalogVersion").getAsString() : "",
                            t.has("xpReward") ? t.get("xpReward").getAsInt() : 0
                    ));
                }
                // Sorted here so getAllTemplates follows catalog order and findTemplateName sees
                // the first match in that order.
                allTemplates.sort(CATALOG_ORDER);
            }

            // Cartes enregistrées — clé = templateId
            if (root.has("registered")) {
                // Must come after the templates block: each entry's name and rarity are looked up
                // by scanning allTemplates, so loading costs entries × templates comparisons.
                registeredCards.clear();
                for (JsonElement el : root.getAsJsonArray("registered")) {
                    JsonObject r = el.getAsJsonObject();
                    String tid = r.get("templateId").getAsString();
                    // A repeated templateId overwrites the earlier entry.
                    registeredCards.put(tid, new CardEntry(
                            tid,
                            findTemplateName(tid),
                            findTemplateRarity(tid),
                            r.has("bestGrade") ? r.get("bestGrade").getAsDouble() : 0.0,
                            readBoolean(r, "isPacked"),
                            r.has("copies") ? r.get("copies").getAsInt() : 1,
                            r.has("discoveryXp") ? r.get("discoveryXp").getAsInt() : 0,
                            r.has("seenXp") ? r.get("seenXp").getAsInt() : 0,
                            r.has("boosterXp") ? r.get("boosterXp").getAsInt() : 0,
                            r.has("seenAt") ? r.get("seenAt").getAsLong() : 0L,
                            r.has("boosterObtainedAt") ? r.get("boosterObtainedAt").getAsLong() : 0L,
                            r.has("registeredAt") ? r.get("registeredAt").getAsLong() : 0L,
                            r.has("lastReceivedAt") ? r.get("lastReceivedAt").getAsLong() : 0L
                    ));
                }
            }

            // Unlike templates and registered cards, boosters are cleared even when the key is
            // absent, so omitting the list empties it.
            recentBoosters.clear();
            if (root.has("recentBoosters")) {
                for (JsonElement el : root.getAsJsonArray("recentBoosters")) {
                    JsonObject b = el.getAsJsonObject();
                    recentBoosters.add(new RecentBooster(
                            b.has("receiptId") ? b.get("receiptId").getAsString() : "",
                            b.has("cardCount") ? b.get("cardCount").getAsInt() : 0,
                            b.has("discoveryCount") ? b.get("discoveryCount").getAsInt() : 0,
                            b.has("xpAwarded") ? b.get("xpAwarded").getAsInt() : 0,
                            b.has("openedAtMs") ? b.get("openedAtMs").getAsLong() : 0L
                    ));
                }
            }

            // Progression par rareté
            rarityProgress.clear();
            // Without progress.byRarity the map stays empty and getRarityProgress returns zeros
            // for every rarity.
            if (root.has("progress") && root.getAsJsonObject("progress").has("byRarity")) {
                JsonObject byRarity = root.getAsJsonObject("progress").getAsJsonObject("byRarity");
                // Only these six rarities are read; extra keys in byRarity are ignored, and
                // missing ones become an empty object, giving {0,0,0}.
                for (String rarity : java.util.List.of("common", "uncommon", "rare", "epic", "legendary", "shiny")) {
                    JsonObject value = byRarity.has(rarity) ? byRarity.getAsJsonObject(rarity) : new JsonObject();
                    // seen falls back to obtained when absent: {"obtained":4,"total":10} is stored
                    // as {4,4,10}.
                    rarityProgress.put(rarity, new int[]{
                        value.has("seen") ? value.get("seen").getAsInt()
                            : value.has("obtained") ? value.get("obtained").getAsInt() : 0,
                        value.has("obtained") ? value.get("obtained").getAsInt() : 0,
                        value.has("total") ? value.get("total").getAsInt() : 0
                    });
                }
            }

            loaded = true;
            // Refilters with the stored settings so the visible list reflects the new data without
            // any caller having to ask.
            applyFilters(activeRarityFilter, activeObtainedFilter, activeSearch, activeSortMode);

        } catch (Exception e) {
            VelneZaDiagnostics.error("[VelneZa|CardDex] Erreur parsing JSON : " + e.getMessage());
        }
    }

    public static void loadFromJsonOnClientThread(String json) {
        loadFromJsonOnClientThread(json, null);
    }

    /**
     * Does nothing if no client instance exists. Otherwise, parsing and then afterLoad are queued
     * through client.execute and run after this method returns.
     */
    public static void loadFromJsonOnClientThread(String json, Runnable afterLoad) {
        class_310 client = class_310.method_1551();
        if (client == null) return;
        client.execute(() -> {
            loadFromJson(json);
            if (afterLoad != null) afterLoad.run();
        });
    }

    /**
     * Clears the search text, since it passes an empty string rather than the remembered one.
     */
    public static void applyFilters(String rarityFilter, String obtainedFilter) {
        applyFilters(rarityFilter, obtainedFilter, "");
    }

    /**
     * Keeps the current sort mode.
     */
    public static void applyFilters(String rarityFilter, String obtainedFilter, String search) {
        applyFilters(rarityFilter, obtainedFilter, search, activeSortMode);
    }

    /**
     * A null argument falls back to "all", "all", an empty search or CATALOG; the resolved values
     * are stored for later reloads.
     */
    public static void applyFilters(String rarityFilter, String obtainedFilter, String search, SortMode sortMode) {
        activeRarityFilter   = rarityFilter   == null ? "all" : rarityFilter;
        activeObtainedFilter = obtainedFilter == null ? "all" : obtainedFilter;
        activeSearch         = search         == null ? "" : search;
        activeSortMode       = sortMode == null ? SortMode.CATALOG : sortMode;

        // Rebuilt from scratch on each call and sorted after the loop with the mode's comparator,
        // so the result never depends on the previous filtered order.
        filteredTemplates.clear();
        // Trimmed and lowercased with Locale.ROOT; a blank search matches every card.
        String needle = activeSearch.trim().toLowerCase(Locale.ROOT);

        // Each template is checked in turn against rarity (case-insensitive equality unless
        // "all"), obtained state and search text, and is kept only if it passes all three.
        for (CardTemplate t : allTemplates) {
            // Filtre rarity
            if (!activeRarityFilter.equalsIgnoreCase("all") &&
                    !t.rarity.equalsIgnoreCase(activeRarityFilter)) continue;

            CardEntry entry = registeredCards.get(t.templateId);
            boolean registered = entry != null;

            // Filtre obtenu / vu / non obtenu
            if (!activeObtainedFilter.equalsIgnoreCase("all")) {
                // "obtained" keeps packed entries, "seen" keeps registered but unpacked ones, and
                // "not_obtained" keeps templates with no entry; any other filter value removes
                // nothing.
                if (activeObtainedFilter.equalsIgnoreCase("obtained") && (!registered || !entry.isPacked)) continue;
                if (activeObtainedFilter.equalsIgnoreCase("seen") && (!registered || entry.isPacked)) continue;
                if (activeObtainedFilter.equalsIgnoreCase("not_obtained") && registered) continue;
            }

            // Filtre recherche textuelle (nom ou ID)
            if (!needle.isEmpty()) {
                // Substring match on the current-language name or the id, e.g. search "ar" matches
                // id "card_rare".
                if (!t.getDisplayName().toLowerCase(Locale.ROOT).contains(needle) &&
                        !t.templateId.toLowerCase(Locale.ROOT).contains(needle)) continue;
            }

            filteredTemplates.add(t);
        }

        // Tri local depuis les données chargées en mémoire (sans requête serveur)
        filteredTemplates.sort(activeSortMode == SortMode.RARITY ? RARITY_ORDER : CATALOG_ORDER);
    }

    // ── Getters ──────────────────────────────────────────────

    public static List<CardTemplate>       getAllTemplates()      { return Collections.unmodifiableList(allTemplates); }
    /**
     * These getters return read-only views of the live collections, which change whenever data is
     * reloaded or refiltered.
     */
    public static List<CardTemplate>       getFilteredTemplates() { return Collections.unmodifiableList(filteredTemplates); }
    public static Map<String, CardEntry>   getRegisteredCards()   { return Collections.unmodifiableMap(registeredCards); }
    public static List<RecentBooster>      getRecentBoosters()    { return Collections.unmodifiableList(recentBoosters); }
    /**
     * Returns a copy so callers cannot alter stored counters; unknown or lookups in a different
     * case give {0,0,0}, because keys are the lowercase rarity names.
     */
    public static int[]                    getRarityProgress(String rarity) {
        int[] v = rarityProgress.getOrDefault(rarity, new int[]{0, 0, 0});
        return new int[]{v[0], v[1], v[2]};
    }
    public static boolean                  isRegistered(String tid) { return registeredCards.containsKey(tid); }
    public static boolean                  isLoaded()             { return loaded; }
    public static SortMode                 getActiveSortMode()    { return activeSortMode; }

    /**
     * Counts every registered entry, seen-only ones included.
     */
    public static int getCompletionCount() {
        return registeredCards.size();
    }

    /**
     * Counts only entries with isPacked set.
     */
    public static int getOfficialCompletionCount() {
        return (int) registeredCards.values().stream().filter(entry -> entry.isPacked).count();
    }

    public static int getTotalCount() {
        return allTemplates.size();
    }

    /**
     * Never returns 0, so an empty result still has one page; 25 cards give ceil(25/12) = 3.
     */
    public static int getTotalPages() {
        if (filteredTemplates.isEmpty()) return 1;
        return (int) Math.ceil((double) filteredTemplates.size() / CARDS_PER_PAGE);
    }

    /**
     * Zero-based page: with 25 cards, page 2 covers indexes 24 to 25, which is one card. Negative
     * or past-the-end pages give an empty list. The result is a view over filteredTemplates and
     * should not be used after the next applyFilters.
     */
    public static List<CardTemplate> getPage(int page) {
        int from = page * CARDS_PER_PAGE;
        int to   = Math.min(from + CARDS_PER_PAGE, filteredTemplates.size());
        if (from >= filteredTemplates.size() || from < 0) return Collections.emptyList();
        return Collections.unmodifiableList(filteredTemplates.subList(from, to));
    }

    // ── Helpers ──────────────────────────────────────────────

    private static String findTemplateName(String id) {
        // The first match in list order wins; with no match the id itself is returned.
        return allTemplates.stream()
                .filter(t -> t.templateId.equals(id))
                .map(CardTemplate::getDisplayName)
                .findFirst()
                .orElse(id);
    }

    /**
     * Accepts a JSON boolean, a number whose int value is nonzero (0.5 reads as 0, so false), or
     * the strings "1" and "true" in any case. Missing, null or other values give false; an object
     * or array value throws.
     */
    private static boolean readBoolean(JsonObject object, String key) {
        if (object == null || !object.has(key) || object.get(key).isJsonNull()) return false;
        JsonPrimitive value = object.getAsJsonPrimitive(key);
        if (value.isBoolean()) return value.getAsBoolean();
        if (value.isNumber()) return value.getAsInt() != 0;
        String text = value.getAsString();
        return "1".equals(text) || Boolean.parseBoolean(text);
    }

    /**
     * No match gives "common", the same default used for templates.
     */
    private static String findTemplateRarity(String id) {
        return allTemplates.stream()
                .filter(t -> t.templateId.equals(id))
                .map(t -> t.rarity)
                .findFirst()
                .orElse("common");
    }

    // ── Modes de tri ─────────────────────────────────────────

    public enum SortMode {
        /** Tri de catalogue : sortOrder puis templateId. */
        CATALOG,
        /** Tri par rareté (common → shiny), puis ordre de catalogue. */
        RARITY
    }
    /**
     * Rank for a null or unknown rarity, which places such cards after shiny in RARITY_ORDER.
     */
    private static final int RARITIES_FALLBACK_RANK = 6;

    private static int rarityRank(String rarity) {
        if (rarity == null) return RARITIES_FALLBACK_RANK;
        return switch (rarity.toLowerCase(Locale.ROOT)) {
            case "common" -> 0;
            case "uncommon" -> 1;
            case "rare" -> 2;
            case "epic" -> 3;
            case "legendary" -> 4;
            case "shiny" -> 5;
            default -> RARITIES_FALLBACK_RANK;
        };
    }
}
