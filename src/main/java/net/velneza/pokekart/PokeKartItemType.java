/*
 * Lists the race items, each with a lowercase id, French and English labels, a display glyph and a
 * colour value. fromId trims its input and lowercases it in the root locale, then scans the
 * constants in declaration order, so " Red_Shell " resolves to RED_SHELL. null and any id that
 * matches no constant give NONE.
 */
package net.velneza.pokekart;

import java.util.Locale;

public enum PokeKartItemType {
    BANANA("banana", "Banane", "Banana", "🍌", 0xFFFFD84A),
    TRIPLE_BANANA("triple_banana", "Triple banane", "Triple Banana", "🍌×3", 0xFFFFD84A),
    GREEN_SHELL("green_shell", "Carapace verte", "Green Shell", "●", 0xFF36D36E),
    TRIPLE_GREEN_SHELL("triple_green_shell", "Triple carapace verte", "Triple Green Shell", "●×3", 0xFF36D36E),
    RED_SHELL("red_shell", "Carapace rouge", "Red Shell", "●", 0xFFFF4D55),
    BLUE_SHELL("blue_shell", "Carapace bleue", "Blue Shell", "●", 0xFF43A8FF),
    LIGHTNING("lightning", "Éclair", "Lightning", "ϟ", 0xFFFFE45C),
    BLOOPER("blooper", "Bloups", "Blooper", "♟", 0xFFF3F4F6),
    STAR("star", "Étoile", "Star", "★", 0xFFFFE45C),
    MUSHROOM("mushroom", "Champignon", "Mushroom", "▲", 0xFFFF5159),
    TRIPLE_MUSHROOM("triple_mushroom", "Triple champignon", "Triple Mushroom", "▲×3", 0xFFFF5159),
    ROCKET("rocket", "Fusée", "Rocket", "➤", 0xFFFF8A24),
    /**
     * Fallback returned by fromId, and used by PokeKartI18n.item when given null.
     */
    NONE("", "Aucun objet", "No item", "?", 0xFF9CA3AF);

    public final String id, labelFr, labelEn, glyph;
    public final int color;

    PokeKartItemType(String id, String labelFr, String labelEn, String glyph, int color) {
        this.id = id; this.labelFr = labelFr; this.labelEn = labelEn; this.glyph = glyph; this.color = color;
    }

    public static PokeKartItemType fromId(String id) {
        String normalized = id == null ? "" : id.trim().toLowerCase(Locale.ROOT);
        // Linear scan over values(), and the first equal id wins.
        for (PokeKartItemType type : values()) if (type.id.equals(normalized)) return type;
        return NONE;
    }
}
