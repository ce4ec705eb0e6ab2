/*
 * Builds Showdown-style team text from plain Entry objects. titleCase turns ids for species,
 * items, abilities, tera types, natures and moves into display words. toPaste(Entry) writes one
 * block: a header line, optional attribute lines, IVs, EVs and moves. toPaste(List) joins the
 * non-empty blocks with a blank line.
 */
package net.velneza.util;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Export d'équipe au format texte Showdown.
 */
public final class ShowdownExport {
    private ShowdownExport() {}

    /** Vue neutre d'un Pokémon pour l'export. */
    public static final class Entry {
        /**
         * All fields are public with neutral defaults: empty strings, level 0 and null maps cause
         * their lines to be left out.
         */
        public String nickname = "";
        public String species = "";
        public String heldItemId = "";
        public String heldItemName = "";
        public String ability = "";
        public int level = 0;
        public boolean shiny = false;
        public String teraType = "";
        public String nature = "";
        public Map<String, Integer> ivs = null;
        public Map<String, Integer> evs = null;
        public List<String> moves = new ArrayList<>();
    }

    /** Clés d'ordre canonique attendues dans les maps ivs/evs. */
    private static final String[] IV_KEYS = {"hp", "attack", "defense", "special_attack", "special_defense", "speed"};
    /**
     * The labels pair with IV_KEYS by index. The EV arrays are the same array objects, so
     * reordering one changes both outputs.
     */
    private static final String[] IV_LABELS = {"HP", "Atk", "Def", "SpA", "SpD", "Spe"};
    private static final String[] EV_KEYS = IV_KEYS;
    private static final String[] EV_LABELS = IV_LABELS;

    /** « Swords Dance » depuis « swords_dance » / « modern:swords_dance ». */
    public static String titleCase(String raw) {
        if (raw == null) return "";
        String s = raw.trim();
        // Everything up to the first colon is dropped as a namespace, so "modern:swords_dance"
        // becomes "Swords Dance".
        int colon = s.indexOf(':');
        if (colon >= 0) s = s.substring(colon + 1);
        s = s.replace('_', ' ').replace('-', ' ').trim();
        if (s.isEmpty()) return "";
        StringBuilder sb = new StringBuilder(s.length());
        boolean upper = true;
        // The first character after each space is upper-cased and all others are lower-cased;
        // "U-TURN" becomes "U Turn", and repeated inner spaces are kept.
        for (char c : s.toCharArray()) {
            if (c == ' ') {
                upper = true;
                sb.append(c);
            } else {
                sb.append(upper ? Character.toUpperCase(c) : Character.toLowerCase(c));
                upper = false;
            }
        }
        return sb.toString();
    }

    private static String itemName(Entry p) {
        // An item id wins over an item name; the id is title-cased, while the name is used exactly
        // as given.
        if (p.heldItemId != null && !p.heldItemId.isEmpty()) return titleCase(p.heldItemId);
        if (p.heldItemName != null && !p.heldItemName.isEmpty()) return p.heldItemName;
        return "";
    }

    private static boolean has(String s) { return s != null && !s.trim().isEmpty(); }

    /** Bloc de texte pour un seul Pokémon. Vide si l'espèce est absente. */
    public static String toPaste(Entry p) {
        // A blank species gives an empty block, which the team version skips.
        if (p == null || !has(p.species)) return "";
        StringBuilder sb = new StringBuilder();
        String species = titleCase(p.species);
        // Ligne d'en-tête = ce que le joueur a donné en surnom.
        // Sans surnom (ou surnom identique à l'espèce) : juste "Espèce @ Objet".
        if (has(p.nickname) && !p.nickname.trim().equalsIgnoreCase(species)) {
            // The nickname is compared case-insensitively with the title-cased species, so a
            // nickname "pikachu" on species "pikachu" gives a header of just "Pikachu".
            sb.append(p.nickname.trim()).append(" (").append(species).append(')');
        } else {
            sb.append(species);
        }
        String item = itemName(p);
        if (!item.isEmpty()) sb.append(" @ ").append(item);
        sb.append('\n');
        if (has(p.ability)) sb.append("Ability: ").append(titleCase(p.ability)).append('\n');
        if (p.level > 0) sb.append("Level: ").append(p.level).append('\n');
        if (p.shiny) sb.append("Shiny: Yes\n");
        if (has(p.teraType)) sb.append("Tera Type: ").append(titleCase(p.teraType)).append('\n');
        if (has(p.nature)) sb.append(titleCase(p.nature)).append(" Nature\n");
        if (p.ivs != null && !p.ivs.isEmpty()) {
            StringBuilder ivs = new StringBuilder();
            for (int i = 0; i < IV_KEYS.length; i++) {
                if (ivs.length() > 0) ivs.append(" / ");
                // Once the map has any entry, all six stats are printed and missing keys default
                // to 31, so {speed: 0} gives "31 HP / 31 Atk / 31 Def / 31 SpA / 31 SpD / 0 Spe".
                ivs.append(p.ivs.getOrDefault(IV_KEYS[i], 31)).append(' ').append(IV_LABELS[i]);
            }
            sb.append("IVs: ").append(ivs).append('\n');
        }
        if (p.evs != null && !p.evs.isEmpty()) {
            boolean anyNonZero = false;
            // The EV line appears only if some stat is non-zero, and zero stats are omitted, so
            // {hp: 0, attack: 252, speed: 252} gives "252 Atk / 252 Spe".
            for (String k : EV_KEYS) if (p.evs.getOrDefault(k, 0) != 0) { anyNonZero = true; break; }
            if (anyNonZero) {
                StringBuilder evs = new StringBuilder();
                for (int i = 0; i < EV_KEYS.length; i++) {
                    int val = p.evs.getOrDefault(EV_KEYS[i], 0);
                    if (val == 0) continue;
                    if (evs.length() > 0) evs.append(" / ");
                    evs.append(val).append(' ').append(EV_LABELS[i]);
                }
                if (evs.length() > 0) sb.append("EVs: ").append(evs).append('\n');
            }
        }
        if (p.moves != null) {
            for (String m : p.moves) {
                if (!has(m)) continue;
                // Null or blank moves are skipped; each remaining move gets its own line.
                sb.append('-').append(titleCase(m)).append('\n');
            }
        }
        return sb.toString();
    }

    /** Texte complet pour une équipe (séparateur = une ligne vide). */
    public static String toPaste(List<Entry> team) {
        if (team == null) return "";
        StringBuilder sb = new StringBuilder();
        for (Entry p : team) {
            String block = toPaste(p);
            if (block.isEmpty()) continue;
            // The newline goes before each block after the first; since every block already ends
            // in a newline, this leaves one blank line between blocks and none at the end.
            if (sb.length() > 0) sb.append('\n');
            sb.append(block);
        }
        return sb.toString();
    }
}
