/*
 * Chooses French or English text by calling LanguageUtil.isFrench on every call, so the output
 * follows the current language setting. tr picks one of two literals and ordinal formats ranks.
 * item, parcoursType and mobility turn stored French labels into English and pass unknown values
 * through unchanged.
 */
package net.velneza.pokekart;

import net.velneza.util.LanguageUtil;

public final class PokeKartI18n {
    private PokeKartI18n() {}

    public static boolean fr() { return LanguageUtil.isFrench(); }

    public static String tr(String french, String english) {
        return fr() ? french : english;
    }

    public static String ordinal(int value) {
        // Ranks below 1 are shown as 1, so 0 gives "1st" or "1er".
        int rank = Math.max(1, value);
        if (fr()) return rank == 1 ? "1er" : rank + "e";
        int mod100 = rank % 100;
        // 11, 12 and 13 take "th" whatever their last digit: 112 gives "112th", while 122 gives
        // "122nd".
        String suffix = (mod100 >= 11 && mod100 <= 13) ? "th" : switch (rank % 10) {
            case 1 -> "st";
            case 2 -> "nd";
            case 3 -> "rd";
            default -> "th";
        };
        return rank + suffix;
    }

    public static String item(PokeKartItemType item) {
        // null falls back to the labels of NONE.
        if (item == null) item = PokeKartItemType.NONE;
        return fr() ? item.labelFr : item.labelEn;
    }

    public static String parcoursType(String stored) {
        if (stored == null) return "";
        // The stored values are already French, so French mode returns them as they are.
        if (fr()) return stored;
        return switch (stored) {
            case "Aériens" -> "Aerial";
            case "Terrestre" -> "Ground";
            case "Aquatique" -> "Aquatic";
            case "Jump" -> "Jump";
            default -> stored;
        };
    }

    public static String mobility(String stored) {
        if (stored == null) return "";
        if (fr()) return stored;
        return switch (stored) {
            case "Vitesses" -> "Speed";
            case "Contrôles" -> "Controls";
            case "À Pied (Jump)" -> "On Foot (Jump)";
            default -> stored;
        };
    }
}
