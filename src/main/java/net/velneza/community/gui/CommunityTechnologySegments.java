/*
 * Maps a technology domain to its number of progress segments and decides which segments are lit
 * for a level.
 */
package net.velneza.community.gui;

final class CommunityTechnologySegments {
    private CommunityTechnologySegments() {
    }

    /**
     * Matching ignores case, and a null domain becomes "null" and gets 5.
     */
    static int maximum(String domain) {
        String value = String.valueOf(domain);
        if ("social".equalsIgnoreCase(value)) {
            return 10;
        }
        if ("combat".equalsIgnoreCase(value) || "evenementiel".equalsIgnoreCase(value)) {
            return 7;
        }
        return 5;
    }

    static int clampedLevel(String domain, int level) {
        return Math.max(0, Math.min(maximum(domain), level));
    }

    /**
     * Segments count from 1; combat at level 9 clamps to 7, so segment 7 is filled and 8 is not.
     */
    static boolean filled(String domain, int level, int oneBasedSegment) {
        return oneBasedSegment >= 1
                && oneBasedSegment <= maximum(domain)
                && oneBasedSegment <= clampedLevel(domain, level);
    }
}
