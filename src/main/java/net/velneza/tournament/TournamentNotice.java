/*
 * Deduplicates notice ids over the most recent 256 and builds localized round-ready or
 * bracket-ready titles.
 */
package net.velneza.tournament;

import java.util.LinkedHashSet;

/** Remembers recently seen notice ids so each notice is accepted only once. */
public final class TournamentNotice {
    private final LinkedHashSet<String> seen = new LinkedHashSet<>();

    public boolean accept(String id) {
        if (id == null || id.isBlank() || !seen.add(id)) return false;
        // Evicts the oldest inserted id once 257 are held, so a long-evicted id can be accepted
        // again.
        if (seen.size() > 256) seen.remove(seen.iterator().next());
        return true;
    }

    public void clear() { seen.clear(); }

    public static String title(boolean english, boolean generated, int round) {
        return generated ? english ? "Tournament bracket ready!" : "Tableau du tournoi prêt !"
            : english ? "Round " + round + " is ready!" : "Ronde " + round + " prête !";
    }
}
