/*
 * Defines the four fixed backpack tabs, each holding an index, a French label, an icon glyph and
 * two colour ints. Labels shown to the player come from LanguageUtil.isEnglish() at call time.
 */
package net.velneza.backpack;

import net.velneza.util.LanguageUtil;

/**
 * Les 4 catégories fixes du sac à dos.
 */
public enum BackpackCategory {
    EQUIPMENTS (0, "Équipements",  "⚙",  0xFF3A7BD5, 0xFF00D2FF),
    ITEMS      (1, "Items",        "◈",  0xFF11998E, 0xFF38EF7D),
    COSMETICS  (2, "Cosmétiques",  "✦",  0xFFDA22FF, 0xFF9733EE),
    MUSIC_DISC (3, "Disques",      "♪",  0xFFFF416C, 0xFFFF4B2B);

    private final int    index;
    private final String displayName;
    private final String icon;
    private final int    colorStart;
    private final int    colorEnd;

    BackpackCategory(int index, String displayName, String icon, int colorStart, int colorEnd) {
        this.index       = index;
        this.displayName = displayName;
        this.icon        = icon;
        this.colorStart  = colorStart;
        this.colorEnd    = colorEnd;
    }

    public int    getIndex()      { return index; }
    /**
     * The stored displayName is never read. The label comes from this switch, evaluated per call
     * so a language change shows at once.
     */
    public String getDisplayName(){ boolean isEn = LanguageUtil.isEnglish();      
            return switch (this) { case EQUIPMENTS -> isEn ? "Equipments" : "Équipements";
            case ITEMS -> isEn ? "Items" : "Items";
            case COSMETICS -> isEn ? "Cosmetics" : "Cosmétiques";
            case MUSIC_DISC -> isEn ? "Music Discs" : "Disques"; }; }
    public String getIcon()       { return icon; }
    public int    getColorStart() { return colorStart; }
    public int    getColorEnd()   { return colorEnd; }

    /**
     * Linear search over values(). Any index outside 0–3, such as -1 or 7, falls back to
     * EQUIPMENTS.
     */
    public static BackpackCategory fromIndex(int index) {
        for (BackpackCategory c : values()) if (c.index == index) return c;
        return EQUIPMENTS;
    }
}
