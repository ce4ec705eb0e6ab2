/*
 * Decides whether a capture message repeats an earlier one: same species within three seconds, but
 * arriving in a different format or channel.
 */
package net.velneza.client.mastery;

public final class CaptureMessageSiblingPolicy {
    public static final long SIBLING_WINDOW_MS = 3000L;

    private CaptureMessageSiblingPolicy() {}

    public static boolean isSibling(String previousSpecies, String previousFormat,
            String previousChannel, long previousAtMs, String species, String format,
            String channel, long nowMs) {
        // A negative age or one over 3000 ms rejects; e.g. 2000 ms apart with the same species and
        // a different channel is a sibling, while an identical format and channel is not.
        // String.valueOf lets null values compare as text.
        long age = nowMs - previousAtMs;
        if (age < 0 || age > SIBLING_WINDOW_MS || !sameSpecies(previousSpecies, species)) return false;
        return !String.valueOf(previousFormat).equals(String.valueOf(format))
                || !String.valueOf(previousChannel).equals(String.valueOf(channel));
    }

    static boolean sameSpecies(String left, String right) {
        if (left == null || right == null || left.isBlank() || right.isBlank()) return false;
        // A shiny prefix on either side still matches, e.g. shinyeevee and eevee; blank names
        // never match.
        return left.equals(right) || left.equals("shiny" + right) || right.equals("shiny" + left);
    }
}
