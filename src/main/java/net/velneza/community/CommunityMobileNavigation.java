/*
 * Lists the community pages, splits some into a primary bar and a "more" group, says which pages
 * need membership, and maps a pointer x position to one of five equal bottom-bar slots.
 */
package net.velneza.community;

import java.util.List;

/** Defines the compact community IA without coupling it to Minecraft widget classes. */
public final class CommunityMobileNavigation {
    public enum Page {
        HOME, COMMUNITY, PROGRESSION, SOCIAL, EXPLORE,
        TECHNOLOGY, SHOP, LEADERBOARD, MANAGEMENT, MISSIONS, MASTERIES, QUESTS, MARKET, AUDIT
    }

    public static final List<Page> PRIMARY = List.of(Page.HOME, Page.COMMUNITY, Page.PROGRESSION, Page.SOCIAL);
    public static final List<Page> MORE = List.of(Page.EXPLORE, Page.TECHNOLOGY, Page.SHOP, Page.LEADERBOARD, Page.MANAGEMENT);

    private CommunityMobileNavigation() {}

    public static boolean requiresMembership(Page page) {
        return switch (page) {
            case HOME, EXPLORE, LEADERBOARD -> false;
            default -> true;
        };
    }

    public static int bottomSlot(int width, double mouseX, int originX) {
        int relative = (int) Math.floor(mouseX - originX);
        if (relative < 0 || relative >= width) return -1;
        // Example: width 100, originX 10, mouseX 55.7 gives relative 45 and slot 45 * 5 / 100 = 2;
        // min caps the result at slot 4.
        return Math.min(4, relative * 5 / Math.max(1, width));
    }
}
