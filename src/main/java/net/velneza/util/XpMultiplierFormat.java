/*
 * Combines XP multipliers and formats them for display. total adds up the factors, multiplier
 * prints one decimal in Locale.ROOT, and breakdown lists only the non-neutral factors joined by a
 * middle dot, with French or English labels.
 */
package net.velneza.util;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Local, read-only multiplier presentation.
 */
public final class XpMultiplierFormat {
    private XpMultiplierFormat() {}

    /**
     * Factors add rather than multiply: each one contributes its excess over 1, and a non-positive
     * factor counts as a neutral 1. For example, server 1.5 and grade 2, with the others 1 and
     * globalBonus 0, give 1 + 0.5 + 1 = 2.5.
     */
    public static double total(double server, double streak, double grade, double personalChip, double globalBonus) {
        double sum = 1.0
                + (positive(server) - 1.0)
                + (positive(streak) - 1.0)
                + (positive(grade) - 1.0)
                + (positive(personalChip) - 1.0)
                + Math.max(0.0, globalBonus);
        return Math.max(0.0, sum);
    }

    public static String multiplier(double value) {
        return String.format(Locale.ROOT, "%.1f", Math.max(0.0, value));
    }

    public static String breakdown(double server, double streak, double grade, double personalChip, double globalBonus, boolean english) {
        return breakdown(server, streak, grade, personalChip, globalBonus, english, false);
    }

    /** Renders only the multipliers that differ from neutral. */
    public static String breakdown(double server, double streak, double grade, double personalChip, double globalBonus, boolean english, boolean includeStreak) {
        List<String> parts = new ArrayList<>();
        if (grade > 1.0001) parts.add((english ? "Rank x" : "Palier x") + multiplier(grade));
        if (includeStreak && streak > 1.0001) parts.add((english ? "Streak x" : "Série x") + multiplier(streak));
        if (personalChip > 1.0001) parts.add("Boost x" + multiplier(personalChip));
        if (globalBonus > 0.0001) {
            // globalBonus is an added amount, so exactly 1.0 is shown as x2. The server factor is
            // listed whenever it sits above or below 1.
            if (Math.abs(globalBonus - 1.0) < 0.0001) parts.add("Global x2");
            else parts.add("Global +" + multiplier(globalBonus));
        }
        if (server > 1.0001 || server < 0.9999) {
            parts.add((english ? "Server x" : "Serveur x") + multiplier(server));
        }
        return String.join(" · ", parts);
    }

    private static double positive(double value) { return value > 0.0 ? value : 1.0; }
}
