/*
 * Helpers that recognise the two balloon species by id, detect a chest aspect, and decide whether
 * a kill counts based on a recent sword hit.
 */
package net.velneza.client.mastery;

import java.util.Locale;

public final class DriflootKillPolicy {
    public static final long ATTRIBUTION_MS = 2500L;
    public static final String CHEST_ASPECT = "chest";

    private DriflootKillPolicy() {}

    public static String driflootSpecies(String raw) {
        if (raw == null) return "";
        String value = raw.trim().toLowerCase(Locale.ROOT);
        int namespace = value.lastIndexOf(':');
        // Drops any namespace, so " Mod:Drifblim " becomes drifblim; any other species yields
        // empty.
        if (namespace >= 0) value = value.substring(namespace + 1);
        return (value.equals("drifloon") || value.equals("drifblim")) ? value : "";
    }

    public static boolean hasChestAspect(Iterable<String> aspects) {
        if (aspects == null) return false;
        for (String aspect : aspects) {
            if (aspect != null && CHEST_ASPECT.equals(aspect.trim().toLowerCase(Locale.ROOT))) {
                return true;
            }
        }
        return false;
    }

    public static boolean attributable(boolean lastHitWithSword, long hitAgeMs) {
        // Both ends are inclusive: ages 0 and 2500 ms count, while 2501 ms or a negative age do
        // not.
        return lastHitWithSword && hitAgeMs >= 0L && hitAgeMs <= ATTRIBUTION_MS;
    }
}
