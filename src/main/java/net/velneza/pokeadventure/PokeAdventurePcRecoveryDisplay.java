package net.velneza.pokeadventure;

/** Maps missing HP to a capped PC recovery countdown. */
public final class PokeAdventurePcRecoveryDisplay {
  /** Upper bound of a recovery countdown (20 minutes). */
  public static final long MAX_RECOVERY_MS = 20L * 60L * 1000L;

  private PokeAdventurePcRecoveryDisplay() {}

  /** Recovery duration from HP alone; full HP means no recovery. */
  public static long durationMs(int currentHp, int maxHp) {
    return durationMs(currentHp, maxHp, false);
  }

  /** A full-HP Pokémon still gets the full duration when status or PP needs rest. */
  public static long durationMs(int currentHp, int maxHp, boolean statusOrPpNeedsRest) {
    // A non-positive maximum gives no countdown.
    if (maxHp <= 0) return 0L;
    if (currentHp == 0) return MAX_RECOVERY_MS;
    if (currentHp > 0 && currentHp < maxHp) {
      // The countdown is proportional to missing HP, rounded up, with a minimum of one second. For
      // example, 30/100 HP gives 70% of 20 minutes, which is 14 minutes.
      return Math.max(1_000L, Math.min(
        MAX_RECOVERY_MS,
        (long) Math.ceil((double) (maxHp - currentHp) / maxHp * MAX_RECOVERY_MS)));
    }
    // Full or out-of-range HP lands here.
    return statusOrPpNeedsRest ? MAX_RECOVERY_MS : 0L;
  }
}
