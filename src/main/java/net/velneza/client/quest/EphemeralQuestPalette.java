/*
 * Maps a quest type, compared case-insensitively under Locale.ROOT, to the colour for daily,
 * weekly and monthly quests: an ARGB int for drawing, or a section-sign code for chat text. Any
 * other type, or null, is not ephemeral and gets the caller's fallback or §7.
 */
package net.velneza.client.quest;

import java.util.Locale;

public final class EphemeralQuestPalette {
    /**
     * The alpha byte is FF in all three constants, so each colour is fully opaque.
     */
    public static final int DAILY = 0xFF4FC3F7;
    public static final int WEEKLY = 0xFF2979FF;
    public static final int MONTHLY = 0xFF3F51B5;

    private EphemeralQuestPalette() {}

    public static boolean isEphemeral(String type) {
        if (type == null) return false;
        return switch (type.toLowerCase(Locale.ROOT)) {
            case "daily", "weekly", "monthly" -> true;
            default -> false;
        };
    }

    public static int color(String type, int fallback) {
        if (type == null) return fallback;
        return switch (type.toLowerCase(Locale.ROOT)) {
            case "daily" -> DAILY;
            case "weekly" -> WEEKLY;
            case "monthly" -> MONTHLY;
            default -> fallback;
        };
    }

    public static String chatColor(String type) {
        if (type == null) return "§7";
        return switch (type.toLowerCase(Locale.ROOT)) {
            case "daily" -> "§b";
            case "weekly" -> "§9";
            case "monthly" -> "§1";
            default -> "§7";
        };
    }
}
