/*
 * Turns the highest technology tier and any explicit cap into the collective level cap, treating
 * 1000 or more as unlimited.
 */
package net.velneza.community.model;

/**
 * Cap collectif de progression : 20 de base, puis 30, 40, 50 et 100 selon le rang
 * de technologie le plus élevé, et illimité à partir du rang 10.
 */
public final class CommunityProgressionCapPolicy {
    public static final int BASE_GENERAL_CAP = 20;
    public static final int UNLIMITED_CAP = Integer.MAX_VALUE;

    private CommunityProgressionCapPolicy() {
    }

    public static boolean isUnlimitedTier(int highestTechnologyTier) {
        return highestTechnologyTier >= 10;
    }

    public static boolean isUnlimitedCap(int cap) {
        return cap >= 1000 || cap == Integer.MAX_VALUE;
    }

    public static int capForTechnologyTier(int highestTechnologyTier) {
        if (highestTechnologyTier >= 10) return UNLIMITED_CAP;
        if (highestTechnologyTier >= 4) return 100;
        if (highestTechnologyTier >= 3) return 50;
        if (highestTechnologyTier >= 2) return 40;
        if (highestTechnologyTier >= 1) return 30;
        return BASE_GENERAL_CAP;
    }

    /**
     * The result is never below the current level: level 45, explicit cap 30 and tier 2 give a
     * tier cap of 40, base max(30, 40) = 40, and result 45.
     */
    public static int resolveCap(int currentLevel, int explicitCap, int highestTechnologyTier) {
        if (isUnlimitedTier(highestTechnologyTier) || isUnlimitedCap(explicitCap)) return UNLIMITED_CAP;
        int tierCap = capForTechnologyTier(highestTechnologyTier);
        int base = explicitCap > 0 ? Math.max(explicitCap, tierCap) : tierCap;
        if (base <= 0) base = BASE_GENERAL_CAP;
        return Math.max(currentLevel, base);
    }

    /**
     * Unlimited caps print as the infinity sign.
     */
    public static String formatCapDisplay(int cap) {
        return isUnlimitedCap(cap) ? "∞" : String.valueOf(cap);
    }
}
