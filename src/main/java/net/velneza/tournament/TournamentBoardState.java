package net.velneza.tournament;

/** Tracks the live board's event id and when it expires locally. */
public final class TournamentBoardState {
    private String eventId = "";
    private long version = -1L;
    /**
     * Long.MAX_VALUE means no expiry until apply sets one.
     */
    private long expiresAt = Long.MAX_VALUE;

    /**
     * State is overwritten even by an older revision. For example, a remaining time of 900000 ms
     * is capped to localNow + 600000; a negative one expires at localNow.
     */
    public boolean apply(String id, long revision, long until, long serverNow, long localNow) {
        String next = id == null ? "" : id;
        boolean changed = !next.equals(eventId) || revision > version;
        eventId = next;
        version = revision;
        // Remaining server-side lifetime, capped at ten minutes, mapped onto the local clock.
        expiresAt = until <= 0 ? Long.MAX_VALUE
            : localNow + Math.max(0, Math.min(600_000, until - serverNow));
        return changed;
    }

    public String eventId(long now) {
        return now < expiresAt ? eventId : "";
    }

    public void clear() {
        eventId = "";
        version = -1;
        // An expiry of 0 makes eventId return "" for any positive time.
        expiresAt = 0;
    }
}
