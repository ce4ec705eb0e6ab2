/*
 * Reports whether a player should be drawn shrunk: only during a RUNNING match, and only while
 * that player's lightning effect ends after the server clock. The value comes from the match
 * effects for the local player, or else from the standings.
 */
package net.velneza.pokekart;

import java.util.Locale;
import java.util.UUID;

public final class PokeKartVisualEffects {
    private PokeKartVisualEffects() {
    }

    public static boolean shouldShrink(UUID playerUuid) {
        if (playerUuid == null) return false;
        PokeKartState.MatchData match = PokeKartState.match();
        if (match == null || !"RUNNING".equals(match.status)) return false;
        long now = PokeKartState.serverNowMs();
        // Dashless and lowercase, so it can match the local uuid and the standing ids.
        String uuid = playerUuid.toString().replace("-", "").toLowerCase(Locale.ROOT);
        if (uuid.equals(PokeKartState.localUuid()) && match.effects.lightningUntilMs > now) return true;
        for (PokeKartState.Standing standing : match.standings)
            if (uuid.equals(standing.uuid()))
                return standing.effects().lightningUntilMs > now;
        return false;
    }
}
