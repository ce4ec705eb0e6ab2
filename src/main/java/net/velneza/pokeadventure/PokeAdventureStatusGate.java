package net.velneza.pokeadventure;

/** Lets only the newest status request complete; one request runs at a time. */
public final class PokeAdventureStatusGate {
    private int sequence;
    private boolean busy;

    /**
     * Returns -1 while a request is running. Real tokens start at 1, so -1 never completes
     * anything.
     */
    public int begin() {
        if (busy) return -1;
        busy = true;
        return ++sequence;
    }

    public boolean complete(int token) {
        // A stale token leaves busy set until the current token completes or invalidate runs.
        if (token != sequence) return false;
        busy = false;
        return true;
    }

    public void invalidate() {
        // Bumping the sequence turns any in-flight token stale, so its later completion is
        // ignored.
        sequence++;
        busy = false;
    }
}
