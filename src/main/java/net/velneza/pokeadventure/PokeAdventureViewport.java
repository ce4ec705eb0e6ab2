/*
 * Fits a logical layout of at least 720x520 onto the real screen. fit picks one uniform scale no
 * larger than 1 and the logical size that scale covers, and the other methods convert coordinates
 * between logical and screen space.
 */
package net.velneza.pokeadventure;

/** Scales the PokeAdventure interface down to keep at least a 720x520 logical area, centered on the real screen. */
public record PokeAdventureViewport(int width, int height, double scale, double left, double top) {
    public static PokeAdventureViewport fit(int screenWidth, int screenHeight) {
        int safeWidth = Math.max(1, screenWidth);
        int safeHeight = Math.max(1, screenHeight);
        // For 1080x480 the scale is 480/520 ≈ 0.923, giving a logical size of 1170x520. Screens at
        // least 720x520 keep a scale of 1.
        double scale = Math.min(1, Math.min(safeWidth / 720.0, safeHeight / 520.0));
        // The small epsilon stops a quotient like 519.9999999 from flooring to 519.
        int logicalWidth = (int) Math.floor(safeWidth / scale + 0.000001);
        int logicalHeight = (int) Math.floor(safeHeight / scale + 0.000001);
        return new PokeAdventureViewport(logicalWidth, logicalHeight, scale,
                (safeWidth - logicalWidth * scale) / 2, (safeHeight - logicalHeight * scale) / 2);
    }

    public double logicalX(double actual) { return (actual - left) / scale; }
    public double logicalY(double actual) { return (actual - top) / scale; }
    public double actualX(double logical) { return left + logical * scale; }
    public double actualY(double logical) { return top + logical * scale; }
    /**
     * Left and top use floor, while right and bottom use ceil, so the clip rectangle covers every
     * partly covered screen pixel.
     */
    public int clipLeft(int logical) { return (int) Math.floor(actualX(logical)); }
    public int clipTop(int logical) { return (int) Math.floor(actualY(logical)); }
    public int clipRight(int logical) { return (int) Math.ceil(actualX(logical)); }
    public int clipBottom(int logical) { return (int) Math.ceil(actualY(logical)); }
}
