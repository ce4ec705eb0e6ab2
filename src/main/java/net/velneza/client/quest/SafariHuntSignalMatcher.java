/*
 * Tells whether a chat line announces a Safari hunt progress update: either the exact phrase or a
 * looser spaced form.
 */
package net.velneza.client.quest;

import java.util.regex.Pattern;

public final class SafariHuntSignalMatcher {
    /**
     * Lowercase-only with no case flag, so it finds e.g. "[safari] hunt - progress updated" but
     * not capitalised text; the lookarounds stop matches inside longer words.
     */
    private static final Pattern FORMATTED_FALLBACK = Pattern.compile(
            "(?<![a-z0-9])safari[^a-z0-9]+hunt[^a-z0-9]+progress[^a-z0-9]+updated"
                    + "(?![a-z0-9])");

    private SafariHuntSignalMatcher() {}

    public static boolean matches(String folded) {
        if (folded == null) return false;
        String normalized = folded.trim();
        return normalized.equals("safari hunt progress updated")
                || normalized.equals("safari hunt progress updated!")
                || normalized.equals("safari hunt progress updated.")
                || FORMATTED_FALLBACK.matcher(normalized).find();
    }
}
