/*
 * Turns available space into tab rows and selector button widths as plain integers, with no
 * drawing involved. rowHeight and rowY share the same 8px top padding and 3px row gap, so rows
 * placed by rowY at a height from rowHeight fit the space given. selectorWidths shrinks preferred
 * button widths to fit a given width.
 */
package net.velneza.community.gui;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** Pure navigation metrics used by the guild hub selector. */
public final class CommunityHubNavigation {
    public static final int SELECTOR_GAP = 6;

    private CommunityHubNavigation() {}

    /** Tab ids shown to members and to visitors. */
    public static List<Integer> tabs(boolean member) {
        // Members get nine tab ids in this display order, visitors only three.
        return member
                ? List.of(0, 2, 1, 5, 7, 8, 3, 4, 6)
                : List.of(0, 2, 4);
    }

    /** Height that fits count rows in the available space, clamped between 10 and 22. */
    public static int rowHeight(int availableHeight, int count) {
        // Example: 200px for 9 rows gives (200 - 8 - 24) / 9 = 18. A count of 0 or less divides by
        // 1.
        return Math.max(10, Math.min(22, (availableHeight - 8 - Math.max(0, count - 1) * 3) / Math.max(1, count)));
    }

    public static int rowY(int top, int height, int index) {
        // Row i starts after i rows plus their 3px gaps, below the 8px padding that rowHeight also
        // reserves.
        return top + 8 + index * (height + 3);
    }

    /** Fit the complete localized button set without ever overlapping a neighbouring pill. */
    public static List<Integer> selectorWidths(List<Integer> preferredWidths, int availableWidth) {
        if (preferredWidths == null || preferredWidths.isEmpty()) return List.of();
        int count = preferredWidths.size();
        // Room left for the pills after the gaps between them, never negative.
        int pillSpace = Math.max(0, availableWidth - SELECTOR_GAP * Math.max(0, count - 1));
        List<Integer> preferred = preferredWidths.stream()
                .map(value -> Math.max(1, value == null ? 1 : value))
                .toList();
        long preferredTotal = preferred.stream().mapToLong(Integer::longValue).sum();
        if (preferredTotal <= pillSpace) return preferred;

        List<Integer> result = new ArrayList<>(Collections.nCopies(count, 0));
        boolean[] resolved = new boolean[count];
        int remaining = pillSpace;
        int unresolved = count;
        // Each pass fixes every pill whose preferred width fits the fair share, which is computed
        // once per pass; the loop stops when a pass fixes none.
        while (unresolved > 0) {
            int share = remaining / unresolved;
            boolean foundShort = false;
            for (int i = 0; i < count; i++) {
                if (resolved[i] || preferred.get(i) > share) continue;
                result.set(i, preferred.get(i));
                remaining -= preferred.get(i);
                resolved[i] = true;
                unresolved--;
                foundShort = true;
            }
            if (!foundShort) break;
        }
        // The remaining pills split what is left, each capped at its preference, and an uneven
        // remainder rounds earlier ones up. E.g. [40, 100, 120] in 200px: pillSpace is 188, 40
        // fits the share of 62, then 148 splits as 74 and 74.
        for (int i = 0; i < count; i++) {
            if (resolved[i]) continue;
            int width = unresolved > 0 ? remaining / unresolved : 0;
            if (unresolved > 0 && remaining % unresolved != 0) width++;
            width = Math.max(0, Math.min(preferred.get(i), width));
            result.set(i, width);
            remaining -= width;
            unresolved--;
        }
        return List.copyOf(result);
    }
}
