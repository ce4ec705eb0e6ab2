package net.velneza.pokeadventure;

/** Small stateless policy for server-authoritative movement progression. */
public final class PokeAdventureStepPolicy {
    private PokeAdventureStepPolicy() {
    }

    /**
     * Advancing needs all three to be false: not moving, no request in flight, no pending
     * interaction.
     */
    public static boolean canAdvance(boolean moving, boolean requestInFlight, boolean pendingInteraction) {
        return !moving && !requestInFlight && !pendingInteraction;
    }

    public static boolean canResolve(boolean acknowledged, boolean moving) {
        return acknowledged && !moving;
    }

    public static boolean showSynchronization(long started, long now, boolean pending) {
        // Strictly more than 750 ms, so short waits never flash the indicator.
        return pending && now - started > 750L;
    }

    /** Reconcile while loading, or once the last applied state is older than five seconds. */
    public static boolean needsReconciliation(long lastApplied, long now, String session, String state, boolean mutationPending) {
        // session must not be null, since isBlank throws on null. While a mutation is pending,
        // reconciliation is always skipped, even during LOADING.
        return !mutationPending && !session.isBlank() && ("LOADING".equals(state) || now - lastApplied > 5_000L);
    }

    /** Accepts a response only for the same session, built on the current revision and moving it forward. */
    public static boolean accepts(String session, long revision, String responseSession,
                                  long base, long next) {
        // responseSession may be null, but session may not. The response is accepted only if it
        // was built on the current revision and moves it forward. With revision 7, base 7 and next
        // 8 it is accepted. Base 6, or next 7, is rejected.
        return session.equals(responseSession)
                && revision == base
                && next > base;
    }
}
