package net.velneza.pokeadventure;

/** Timing and easing for the travel wheel animation. */
public final class PokeAdventureTravelAnimation {
    public static final int WINNING_CARD = 42;
    public static final int CARD_COUNT = 49;
    public static final int ROLL_TICKS = 100;
    public static final int HOLD_TICKS = 16;
    public static final int FADE_TICKS = 16;

    public static final int TOTAL_TICKS = ROLL_TICKS + HOLD_TICKS + FADE_TICKS;

    private PokeAdventureTravelAnimation() {}

    /** Wheel position in cards, eased out over the roll; progress is clamped to [0, 1]. */
    public static double offset(double ticks) {
        double progress = Math.max(0.0, Math.min(1.0, ticks / ROLL_TICKS));
        // Quartic ease-out from card 2 to card 42, the winning card. For example, progress 0.5
        // gives 39.5.
        return 2.0 + 40.0 * (1.0 - Math.pow(1.0 - progress, 4.0));
    }

    /** Alpha from 0 to 255 during the final fade. */
    public static int fade(double ticks) {
        // Fade runs from tick 116 to tick 132, which is TOTAL_TICKS.
        double progress = Math.max(0.0, Math.min(1.0, (ticks - ROLL_TICKS - HOLD_TICKS) / FADE_TICKS));
        return (int) Math.round(255.0 * progress);
    }
}
