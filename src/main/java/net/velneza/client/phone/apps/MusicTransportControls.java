package net.velneza.client.phone.apps;

import java.util.function.IntPredicate;

/** Pure transport behavior for the music player. */
public final class MusicTransportControls {
    public enum PreviousAction { RESTART_CURRENT, PLAY_PREVIOUS }
    public record PreviousDecision(PreviousAction action, long nextClickAtMs, String nextTrackKey) {}

    private MusicTransportControls() {}

    /** The first click restarts the current song; a second click on the same track within the window plays the previous one. */
    public static PreviousDecision previousClick(long lastClickAtMs, String lastTrackKey, long nowMs,
                                                 String currentTrackKey, long doubleClickWindowMs) {
        String trackKey = currentTrackKey == null ? "" : currentTrackKey;
        // Needs the same non-blank track, a clock that hasn't gone backwards and a gap within the
        // window, inclusive. Window 3000, last 1000, now 4000 counts.
        boolean secondClick = !trackKey.isBlank() && trackKey.equals(lastTrackKey)
                && nowMs >= lastClickAtMs && nowMs - lastClickAtMs <= doubleClickWindowMs;
        // A second click resets the state to (0, ""), so a third click restarts the track again.
        return secondClick
                ? new PreviousDecision(PreviousAction.PLAY_PREVIOUS, 0L, "")
                : new PreviousDecision(PreviousAction.RESTART_CURRENT, nowMs, trackKey);
    }

    /** Scan cyclically from the requested start, stepping by the sign of direction, and return the first available index. */
    public static int availableIndex(int size, int start, int direction, IntPredicate available) {
        // Returns -1 for an empty list, a missing predicate, or when no index is available.
        if (size <= 0 || available == null) return -1;
        int step = direction < 0 ? -1 : 1;
        // Normalizes out-of-range starts: start -1 with size 5 begins at 4.
        int index = Math.floorMod(start, size);
        for (int checked = 0; checked < size; checked++) {
            if (available.test(index)) return index;
            index = Math.floorMod(index + step, size);
        }
        return -1;
    }
}
