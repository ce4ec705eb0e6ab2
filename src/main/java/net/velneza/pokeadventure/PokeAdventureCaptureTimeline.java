/*
 * Builds a fixed list of back-to-back segments at construction time and answers, for any
 * wall-clock time, which segment is running and how far into it. tick walks the segments to the
 * first one that hasn't ended and caches its phase, shake index, start and length. progress calls
 * tick first, so the cached start and length always match the time it is given. Once the time
 * passes the last segment the phase is DONE.
 */
package net.velneza.pokeadventure;

import java.util.ArrayList;
import java.util.List;

/**
 * Capture animation clock in milliseconds, on the tick timings of PokeAdventureBattlePresentation
 * (50 ms a tick): the throw (FLIGHT, ABSORB, REST) takes THROW_TICKS, each shake (WOBBLE then
 * PAUSE) takes WOBBLE_TICKS, then RESULT is held CAUGHT_TICKS before DONE.
 */
public final class PokeAdventureCaptureTimeline {

    public enum Phase { FLIGHT, ABSORB, REST, PAUSE, WOBBLE, RESULT, DONE }

    private static final long TICK_MS = 50L;

    private record Segment(Phase phase, int wobble, long startMs, long lengthMs) {}

    private final long startMillis;
    private final List<Segment> segments = new ArrayList<>();
    private Phase phase = Phase.FLIGHT;
    private int wobble;
    private long segmentStart;
    /**
     * Starts at 1 and is then set to the first segment's length; every segment is at least one
     * tick, so progress never divides by zero.
     */
    private long segmentLength = 1L;

    /** Wobbles are clamped to 0..3 like the presentation timings. */
    public PokeAdventureCaptureTimeline(long startMillis, int wobbles) {
        this.startMillis = startMillis;
        int shakes = Math.max(0, Math.min(3, wobbles));
        // The throw's 22 ticks: 10 of flight, 6 of absorption and 6 at rest.
        add(Phase.FLIGHT, 0, 10);
        add(Phase.ABSORB, 0, 6);
        // THROW_TICKS − 16 gives REST whatever the throw has beyond the 16 ticks above; add raises
        // a count of zero or less to one tick.
        add(Phase.REST, 0, PokeAdventureBattlePresentation.THROW_TICKS - 16);
        // Each 17-tick shake: 10 of wobble, then a still pause.
        for (int i = 0; i < shakes; i++) {
            add(Phase.WOBBLE, i, 10);
            // The pause gets the rest of WOBBLE_TICKS after the 10 ticks of wobble, raised to one
            // tick by add if nothing is left.
            add(Phase.PAUSE, i, PokeAdventureBattlePresentation.WOBBLE_TICKS - 10);
        }
        // The outcome is not known here, so the result is held for the longer, caught, duration.
        add(Phase.RESULT, Math.max(0, shakes - 1), PokeAdventureBattlePresentation.CAUGHT_TICKS);
        segmentLength = segments.get(0).lengthMs();
    }

    private void add(Phase phase, int wobble, int ticks) {
        // Each segment starts where the previous one ends, so the list stays contiguous and
        // ordered: FLIGHT 0–500 ms, ABSORB 500–800 ms, REST from 800 ms.
        long start = segments.isEmpty() ? 0L
                : segments.get(segments.size() - 1).startMs() + segments.get(segments.size() - 1).lengthMs();
        segments.add(new Segment(phase, wobble, start, Math.max(1, ticks) * TICK_MS));
    }

    public Phase phase() {
        return phase;
    }

    /** Index of the current (or last) shake, from 0. */
    public int wobble() {
        return wobble;
    }

    /** Moves the phase to the one the clock is in at nowMillis. */
    public void tick(long nowMillis) {
        // A time before startMillis counts as 0 elapsed, the start of FLIGHT.
        long elapsed = Math.max(0L, nowMillis - startMillis);
        for (Segment segment : segments) {
            // A segment's end is exclusive, so at exactly 500 ms the clock is already in ABSORB.
            if (elapsed < segment.startMs() + segment.lengthMs()) {
                phase = segment.phase();
                wobble = segment.wobble();
                segmentStart = segment.startMs();
                segmentLength = segment.lengthMs();
                return;
            }
        }
        // wobble and the cached bounds keep the values of the last segment found.
        phase = Phase.DONE;
    }

    /** Progress 0..1 within the phase at nowMillis (the phase is moved there first); 1 once DONE. */
    public float progress(long nowMillis) {
        tick(nowMillis);
        if (phase == Phase.DONE) return 1.0F;
        // Example: at 650 ms elapsed, ABSORB starts at 500 and lasts 300, which gives 0.5.
        long inPhase = Math.max(0L, nowMillis - startMillis) - segmentStart;
        return Math.max(0.0F, Math.min(1.0F, inPhase / (float) segmentLength));
    }
}
