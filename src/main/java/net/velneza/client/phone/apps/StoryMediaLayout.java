/*
 * Fits media of a given size inside a box, keeping its aspect ratio and centring it.
 */
package net.velneza.client.phone.apps;

public final class StoryMediaLayout {
    public record Frame(int x, int y, int width, int height) {}

    private StoryMediaLayout() {}

    /**
     * Every size is clamped to at least 1, so zero or negative input cannot divide by zero or
     * yield an empty frame.
     */
    public static Frame contain(int sourceWidth, int sourceHeight, int boxX, int boxY, int boxWidth, int boxHeight) {
        int safeBoxWidth = Math.max(1, boxWidth);
        int safeBoxHeight = Math.max(1, boxHeight);
        int safeSourceWidth = Math.max(1, sourceWidth);
        int safeSourceHeight = Math.max(1, sourceHeight);
        // The smaller ratio makes the whole source fit: a 200×100 source in a 100×100 box at (0,0)
        // gives scale 0.5, size 100×50 and frame (0, 25, 100, 50).
        double scale = Math.min(
                (double) safeBoxWidth / safeSourceWidth,
                (double) safeBoxHeight / safeSourceHeight);
        // Rounding can overshoot by a pixel, so each side is capped at the box.
        int width = Math.max(1, Math.min(safeBoxWidth, (int) Math.round(safeSourceWidth * scale)));
        int height = Math.max(1, Math.min(safeBoxHeight, (int) Math.round(safeSourceHeight * scale)));
        return new Frame(
                boxX + (safeBoxWidth - width) / 2,
                boxY + (safeBoxHeight - height) / 2,
                width,
                height);
    }
}
