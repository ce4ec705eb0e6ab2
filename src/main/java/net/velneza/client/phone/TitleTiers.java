/*
 * Holds fixed French and English names for domain title tiers and general ranks, filled once in
 * the static block. It looks them up by domain and exact level in the current language. Domain
 * keys are matched after lowercasing, and getMilestones treats "general" as the rank table.
 * Milestones come out sorted by level, and nextLevel finds the smallest defined level above a
 * given one. Unknown domains or levels give null, an empty list or -1 instead of an exception.
 */
package net.velneza.client.phone;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.velneza.util.LanguageUtil;

public final class TitleTiers {

    private record LocalizedTitle(String fr, String en) {
    }

    public record Milestone(int level, String name) {
    }

    /**
     * Maps each domain key to its own level-to-title table; only the exact levels listed have a
     * name, so getTitleAt("farmer", 20) returns null.
     */
    private static final Map<String, Map<Integer, LocalizedTitle>> DOMAIN_TITLES = new HashMap<>();
    private static final Map<Integer, LocalizedTitle> RANK_NAMES = new HashMap<>();

    static {
        // --- BANC SAFARI ---
        addTitles("safari_hunter",
                5, "Safari-Kid", "Safari Kid",
                15, "Scout", "Scout",
                26, "Pisteur", "Tracker",
                40, "Ranger", "Ranger",
                50, "Gardien d'Onyx", "Guardian of Onyx",
                75, "Maître des Terres", "Master of the Lands",
                100, "Légende du Safari", "Safari Legend");

        // --- BANC FERMIER ---
        addTitles("farmer",
                5, "Cueilleur", "Gatherer",
                15, "Jardinier", "Gardener",
                26, "Fermier", "Farmer",
                40, "Agriculteur", "Agriculturist",
                50, "Maître des Saisons", "Master of Seasons",
                75, "Grand Propriétaire", "Great Landowner",
                100, "Baron des Terres", "Baron of the Lands");

        // --- BANC COLLECTIONNEUR ---
        addTitles("collector",
                5, "Amateur", "Enthusiast",
                15, "Collectionneur", "Collector",
                26, "Traqueur de Reflets", "Shimmer Tracker",
                40, "As des Cartes", "Card Ace",
                50, "Conservateur", "Curator",
                75, "Chasseur de Mythes", "Myth Hunter",
                100, "Légende Vivante", "Living Legend");

        // --- BANC DRESSEUR PRO ---
        addTitles("dresseur_pro",
                5, "Amateur", "Enthusiast",
                15, "Compétiteur", "Competitor",
                26, "Poké-Expert", "Poké Expert",
                40, "Vétéran de Ligue", "League Veteran",
                50, "Maître émérite", "Distinguished Master",
                75, "Dresseur de Légendes", "Trainer of Legends",
                100, "Dieu Dresseur", "Trainer Deity");

        // --- BANC EXPLORATEUR ---
        addTitles("explorateur",
                5, "Voyageur", "Traveler",
                15, "Explorateur", "Explorer",
                26, "Aventurier", "Adventurer",
                40, "Baroudeur", "Trailblazer",
                50, "Pionnier", "Pioneer",
                75, "Éclaireur de l'Infini", "Scout of Infinity",
                100, "Maître du Monde", "Master of the World");

        // --- BANC CHALLENGER ---
        addTitles("challenger",
                5, "Challenger", "Challenger",
                15, "Combattant", "Fighter",
                26, "Gladiateur", "Gladiator",
                40, "Stratège", "Strategist",
                50, "Vétéran de l'Arène", "Arena Veteran",
                75, "Guerrier Invaincu", "Undefeated Warrior",
                100, "Titan des Combats", "Battle Titan");

        // --- RANGS PRINCIPAUX ---
        addRank(1, "Apprenti Dresseur", "Apprentice Trainer");
        addRank(10, "Dresseur Novice", "Novice Trainer");
        addRank(25, "Dresseur Confirmé", "Experienced Trainer");
        addRank(50, "Dresseur Élite", "Elite Trainer");
        addRank(75, "Légende d’Onyx", "Onyx Legend");
        addRank(100, "Maître Absolu d’Onyx", "Absolute Master of Onyx");
    }

    private TitleTiers() {
    }

    /**
     * data is read as repeated triples of level, French name and English name; a length that is
     * not a multiple of three, or values of other types, make the class fail to load.
     */
    private static void addTitles(String domain, Object... data) {
        Map<Integer, LocalizedTitle> map = new HashMap<>();
        for (int i = 0; i < data.length; i += 3) {
            map.put((Integer) data[i], new LocalizedTitle((String) data[i + 1], (String) data[i + 2]));
        }
        // Adding the same domain again replaces its whole table.
        DOMAIN_TITLES.put(domain, map);
    }

    private static void addRank(int level, String fr, String en) {
        RANK_NAMES.put(level, new LocalizedTitle(fr, en));
    }

    private static String localized(LocalizedTitle title) {
        if (title == null) return null;
        // The language is checked on every call, so names follow the current setting.
        return LanguageUtil.isEnglish() ? title.en() : title.fr();
    }

    public static String getTitleAt(String domain, int level) {
        if (domain == null) return null;
        Map<Integer, LocalizedTitle> map = DOMAIN_TITLES.get(domain.toLowerCase());
        return map == null ? null : localized(map.get(level));
    }

    public static String getRankAt(int level) {
        return localized(RANK_NAMES.get(level));
    }

    public static List<Milestone> getMilestones(String domain) {
        // "general" is matched ignoring case, and a null domain becomes "", which has no table, so
        // it yields an empty list.
        Map<Integer, LocalizedTitle> source = "general".equalsIgnoreCase(domain)
                ? RANK_NAMES
                : DOMAIN_TITLES.get(domain == null ? "" : domain.toLowerCase());
        if (source == null) return List.of();
        List<Milestone> result = new ArrayList<>();
        source.entrySet().stream()
                .sorted(Map.Entry.comparingByKey())
                .forEach(entry -> result.add(new Milestone(entry.getKey(), localized(entry.getValue()))));
        // The returned list cannot be modified, and its names are resolved now, so it does not
        // follow a later language change.
        return List.copyOf(result);
    }

    public static int getNextTitleLevel(String domain, int currentLevel) {
        Map<Integer, LocalizedTitle> map = DOMAIN_TITLES.get(domain == null ? "" : domain.toLowerCase());
        return nextLevel(map, currentLevel);
    }

    public static int getNextRankLevel(int currentLevel) {
        return nextLevel(RANK_NAMES, currentLevel);
    }

    /**
     * With the rank table, currentLevel 30 gives 50 and currentLevel 0 gives 1; currentLevel 100
     * leaves next at 101 and returns -1, as does an unknown domain.
     */
    private static int nextLevel(Map<Integer, LocalizedTitle> map, int currentLevel) {
        if (map == null) return -1;
        // Levels above 100 are never reported as a next level
        int next = 101;
        for (int level : map.keySet()) {
            if (level > currentLevel && level < next) {
                next = level;
            }
        }
        return next > 100 ? -1 : next;
    }
}
