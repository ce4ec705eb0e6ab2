/*
 * Maps between song ticks and screen x for a viewport that is width pixels wide and shows
 * visibleTicks from startTick. The compact constructor clamps every input so the divisions below
 * never see zero.
 */
package net.velneza.cheezy;

import java.util.Locale;

/** Viewport mathematics for the piano-roll/timeline widgets. */
public record CheezyTimelineTransform(int x, int width, int startTick, int visibleTicks, int totalTicks) {

    public CheezyTimelineTransform {
        width = Math.max(1, width);
        visibleTicks = Math.max(1, visibleTicks);
        totalTicks = Math.max(1, totalTicks);
        // Example: 1,000 total ticks, 300 visible and a start of 900 clamp the start to 700.
        startTick = Math.max(0, Math.min(Math.max(0, totalTicks - visibleTicks), startTick));
    }

    public int endTick() { return Math.min(totalTicks, startTick + visibleTicks); }

    public int tickToX(int tick) {
        // The long product avoids int overflow. With start 0, 384 visible ticks and width 192,
        // tick 96 lands at x + 48.
        return x + (int) Math.round((double) ((long) (tick - startTick) * width) / visibleTicks);
    }

    /** Converts a point to a valid floor-based tick; the result is clamped within the song. */
    public int xToTick(double screenX) {
        double ratio = Math.max(0D, Math.min(1D, (screenX - x) / Math.max(1D, width)));
        return Math.max(0, Math.min(totalTicks - 1, startTick + (int) Math.floor(ratio * visibleTicks)));
    }

    public int pixelsToTicks(double pixels) {
        return (int) Math.round(pixels * visibleTicks / Math.max(1D, width));
    }

    public int firstGridTick(int spacing) {
        spacing = Math.max(1, spacing);
        // Rounds startTick up to a multiple of spacing: a start of 100 with spacing 96 gives 192.
        return Math.max(0, Math.floorDiv(startTick + spacing - 1, spacing) * spacing);
    }

    /** Keeps the viewport inside the song and preserves the anchor's relative screen position. */
    public static int zoomedStart(int oldStart, int oldVisible, int newVisible, int anchorTick, int totalTicks) {
        oldVisible = Math.max(1, oldVisible);
        newVisible = Math.max(1, newVisible);
        totalTicks = Math.max(1, totalTicks);
        double anchorRatio = (anchorTick - oldStart) / (double) oldVisible;
        // Example: start 0, 400 visible and anchor 100 give a ratio of 0.25, so zooming to 200
        // visible gives 100 - 50 = 50.
        int requested = (int) Math.round(anchorTick - anchorRatio * newVisible);
        return Math.max(0, Math.min(Math.max(0, totalTicks - newVisible), requested));
    }

    /** Formats an absolute tick as a 1-based measure/beat plus the remaining sub-tick. */
    public static String position(int tick, CheezyProject project) {
        int barTicks = Math.max(1, project.barTicks());
        // A beat is the note value of the denominator: ppq 96 with denominator 8 gives 48 ticks.
        int beatTicks = Math.max(1, Math.round(project.ppq * 4f / Math.max(1, project.denominator)));
        int safe = Math.max(0, tick);
        int bar = safe / barTicks + 1;
        int withinBar = safe % barTicks;
        int beat = withinBar / beatTicks + 1;
        int subTick = withinBar % beatTicks;
        return String.format(Locale.ROOT, "M%d · T%d · %d", bar, beat, subTick);
    }
}
