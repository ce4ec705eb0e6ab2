/*
 * Assigns a species the rarity categories legendary, mythical, ultra_beast and paradox from two
 * sources. One source is the category labels attached to the species, matched in English or French
 * spellings. The other is fixed lists of species names. Names and labels both pass through
 * normalizeSpecies, so case, accents, spacing, punctuation and a lower-case namespace prefix make
 * no difference. categoriesFor merges both sources into one ordered set, isRare and enrichLabels
 * build on it, and the class keeps no state beyond the constant lists.
 */
package net.velneza.client.mastery;

import java.text.Normalizer;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * Rarity categories of a species: legendary, mythical, ultra_beast and paradox, taken from the
 * species labels Cobblemon gives and from the species lists below, so a bare name is enough.
 */
public final class RarePokemonClassifier {
    private RarePokemonClassifier() {}

    /**
     * Keys are the category names returned to callers, and values hold normalized names, so "hooh"
     * matches "Ho-Oh". koraidon and miraidon sit under both legendary and paradox, so they get
     * both categories. Map.of has no fixed iteration order, so categories found through the lists
     * come out in no set order among themselves.
     */
    private static final Map<String, Set<String>> SPECIES = Map.of(
            "legendary", Set.of("articuno", "zapdos", "moltres", "mewtwo", "raikou", "entei", "suicune",
                    "lugia", "hooh", "regirock", "regice", "registeel", "latias", "latios", "kyogre",
                    "groudon", "rayquaza", "uxie", "mesprit", "azelf", "dialga", "palkia", "heatran",
                    "regigigas", "giratina", "cresselia", "cobalion", "terrakion", "virizion", "tornadus",
                    "thundurus", "reshiram", "zekrom", "landorus", "kyurem", "xerneas", "yveltal",
                    "zygarde", "typenull", "silvally", "tapukoko", "tapulele", "tapubulu", "tapufini",
                    "cosmog", "cosmoem", "solgaleo", "lunala", "necrozma", "zacian", "zamazenta",
                    "eternatus", "kubfu", "urshifu", "regieleki", "regidrago", "glastrier", "spectrier",
                    "calyrex", "enamorus", "wochien", "chienpao", "tinglu", "chiyu", "koraidon",
                    "miraidon", "okidogi", "munkidori", "fezandipiti", "ogerpon", "terapagos"),
            "mythical", Set.of("mew", "celebi", "jirachi", "deoxys", "phione", "manaphy", "darkrai",
                    "shaymin", "arceus", "victini", "keldeo", "meloetta", "genesect", "diancie", "hoopa",
                    "volcanion", "magearna", "marshadow", "zeraora", "meltan", "melmetal", "zarude",
                    "pecharunt"),
            "ultra_beast", Set.of("nihilego", "buzzwole", "pheromosa", "xurkitree", "celesteela",
                    "kartana", "guzzlord", "poipole", "naganadel", "stakataka", "blacephalon"),
            "paradox", Set.of("greattusk", "screamtail", "brutebonnet", "fluttermane", "slitherwing",
                    "sandyshocks", "roaringmoon", "walkingwake", "gougingfire", "ragingbolt",
                    "irontreads", "ironbundle", "ironhands", "ironjugulis", "ironmoth", "ironthorns",
                    "ironvaliant", "ironleaves", "ironboulder", "ironcrown", "koraidon", "miraidon"));

    /** Canonical species key: no namespace, colour codes, accents, case, spaces or punctuation. */
    public static String normalizeSpecies(String raw) {
        if (raw == null) return "";
        String value = raw.replaceAll("§.", "").trim();
        // The namespace test runs before lower-casing, so only an all-lower-case prefix is
        // removed: "Cobblemon:hooh" keeps its prefix and ends as "cobblemonhooh".
        int colon = value.indexOf(':');
        // "cobblemon:hooh" loses its namespace; "Type: Null" is a name, not a namespace.
        if (colon > 0 && value.substring(0, colon).matches("[a-z0-9_.-]+")
                && colon + 1 < value.length() && !Character.isWhitespace(value.charAt(colon + 1))) {
            value = value.substring(colon + 1);
        }
        // NFD splits accented letters into a base letter plus combining marks, and the marks are
        // then removed, so "Flabébé" ends as "flabebe".
        value = Normalizer.normalize(value, Normalizer.Form.NFD).replaceAll("\\p{M}+", "");
        // Example: "Type: Null" becomes "typenull" and "Tapu Koko" becomes "tapukoko". A null
        // input gives an empty string, which matches no list.
        return value.toLowerCase(Locale.ROOT).replaceAll("[^a-z0-9]", "");
    }

    /** The rarity categories of the species, from its labels and from the lists. */
    public static Set<String> categoriesFor(String species, Collection<String> labels) {
        // Labels are read first, so their categories lead the insertion order. The set keeps a
        // category only once when both a label and a list find it.
        Set<String> categories = new LinkedHashSet<>();
        if (labels != null) {
            for (String label : labels) {
                String category = category(label);
                if (category != null) categories.add(category);
            }
        }
        String key = normalizeSpecies(species);
        for (Map.Entry<String, Set<String>> entry : SPECIES.entrySet()) {
            if (entry.getValue().contains(key)) categories.add(entry.getKey());
        }
        return categories;
    }

    public static boolean isRare(String species, Collection<String> labels) {
        return !categoriesFor(species, labels).isEmpty();
    }

    /** Adds the species' rarity categories to its labels. */
    public static void enrichLabels(String species, Set<String> labels) {
        // categoriesFor finishes reading labels and returns a fresh set before addAll writes, so
        // the same set can safely be both source and target. A null labels set is left alone.
        if (labels != null) labels.addAll(categoriesFor(species, labels));
    }

    /**
     * Labels get the same normalization as species, so "Ultra Beast" or "ultra-beast" yield
     * ultra_beast and "Légendaire" yields legendary. A null label or any other label gives null
     * and is ignored.
     */
    private static String category(String label) {
        if (label == null) return null;
        String key = normalizeSpecies(label);
        return switch (key) {
            case "legendary", "legendaire" -> "legendary";
            case "mythical", "mythic", "mythique" -> "mythical";
            case "ultrabeast", "ultrachimere" -> "ultra_beast";
            case "paradox", "paradoxe" -> "paradox";
            default -> null;
        };
    }
}
