/*
 * Picks which pending capture candidate an observed capture belongs to, returning its list index
 * or -1. A row matching both the pokemon UUID and the context wins whatever its age. Otherwise the
 * first row with the same context and species, observed within the last 12 seconds, is chosen.
 */
package net.velneza.client.mastery;

import java.util.List;
import java.util.Set;
import java.util.UUID;

/** Pure correlation that finds the pending rare-capture candidate matching an observed capture. */
public final class RareCaptureCorrelation {
    private static final long MAX_SKEW_MS = 12_000L;

    public record Candidate(
            UUID pokemonUuid,
            String species,
            String context,
            long observedAt,
            boolean hasRareAnnouncement,
            Set<String> channels) {}

    private RareCaptureCorrelation() {}

    public static int match(
            List<Candidate> pending, String species, String context, UUID pokemonUuid, long now, String channel) {
        if (pokemonUuid != null) {
            for (int i = 0; i < pending.size(); i++) {
                Candidate row = pending.get(i);
                if (pokemonUuid.equals(row.pokemonUuid) && context.equals(row.context)) return i;
            }
        }
        for (int i = 0; i < pending.size(); i++) {
            Candidate row = pending.get(i);
            // The window is inclusive: with observedAt at 1000, a now of 13000 is accepted, while
            // 13001 or any now before 1000 is rejected.
            if (now < row.observedAt || now - row.observedAt > MAX_SKEW_MS) continue;
            if (!context.equals(row.context) || !species.equals(row.species)) continue;
            if (pokemonUuid != null && row.pokemonUuid != null && !pokemonUuid.equals(row.pokemonUuid)) continue;
            // Skips a row whose rare announcement already lists this channel.
            if (row.hasRareAnnouncement && row.channels.contains(channel)) continue;
            return i;
        }
        return -1;
    }
}
