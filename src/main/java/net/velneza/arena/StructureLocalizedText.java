package net.velneza.arena;

import net.velneza.util.LanguageUtil;

/** Picks French or English text for the selected language, falling back to the other when blank. */
public final class StructureLocalizedText {
    private StructureLocalizedText() {}

    public static String resolve(String french, String english) {
        return resolve(french, english, LanguageUtil.isEnglish());
    }

    /**
     * Text is trimmed, and blank counts as absent. When both texts are blank the result is "".
     */
    public static String resolve(String french, String english, boolean englishSelected) {
        String fr = clean(french);
        String en = clean(english);
        return englishSelected ? (en.isBlank() ? fr : en) : (fr.isBlank() ? en : fr);
    }

    /** True when only one of the two translations is filled in. */
    public static boolean translationMissing(String french, String english) {
        // Both filled and both blank both count as not missing.
        return clean(french).isBlank() != clean(english).isBlank();
    }

    private static String clean(String value) {
        return value == null ? "" : value.trim();
    }
}
