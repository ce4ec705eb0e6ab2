/*
 * Times a return animation from a start time. With collapse, rotation ramps from 0 to 90 over 300
 * ms; rendered() records the first frame at 90, and opacity ramps over 500 ms starting 1000 ms
 * after that frame. Without collapse, the fade starts at once. canSwap becomes true after a frame
 * renders at full opacity, so callers must call rendered on every frame.
 */
package net.velneza.pokeadventure;

/** Fixed two-phase return animation: 0.3s collapse + 1s lying hold + 0.5s fade, then 0.8s wake. */
public final class PokeAdventureReturnTimeline {
    public static final long FALL_MS = 300, HOLD_MS = 1000, FADE_MS = 500, WAKE_MS = 800;
    private final long started; private final boolean collapse;
    private boolean blackRendered; private long lyingRenderedAt = -1;

    public PokeAdventureReturnTimeline(long now, boolean collapse) { this.started = now; this.collapse = collapse; }
    /**
     * Example: 150 ms after the start, rotation is 45.
     */
    public float rotation(long now) { return collapse ? 90f*Math.min(1f, Math.max(0,now-started)/300f) : 0f; }
    public float opacity(long now) {
        if (collapse && lyingRenderedAt < 0) return 0f;
        // Example: if the lying pose was first rendered at 1300, the fade runs from 2300 and
        // reaches full opacity at 2800.
        long fadeStart = collapse ? lyingRenderedAt+1000 : started;
        return Math.max(0f, Math.min(1f, (now-fadeStart)/500f));
    }
    public void rendered(long now) {
        if (collapse && lyingRenderedAt < 0 && rotation(now) >= 90f) lyingRenderedAt = now;
        if (opacity(now) >= 1f) blackRendered = true;
    }
    public boolean canSwap() { return blackRendered; }
}
