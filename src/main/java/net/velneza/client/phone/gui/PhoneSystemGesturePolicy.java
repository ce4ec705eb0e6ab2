/*
 * Converts pointer positions from screen space into the phone's own coordinates and turns them
 * into gesture decisions. These are whether a press lands on the top pull-down edge, how far a
 * drag has revealed a panel, whether it passes the open threshold, and what a slider reads. Every
 * method is static and keeps no state.
 */
package net.velneza.client.phone.gui;

/**
 * Pure coordinate and gesture rules, free of Minecraft classes.
 */
public final class PhoneSystemGesturePolicy {
    private PhoneSystemGesturePolicy() {}

    public record Point(double x, double y) {}

    public static Point toLocal(double globalX, double globalY,
                                double centerX, double centerY, double scale,
                                int phoneWidth, int phoneHeight) {
        // The scale is floored at 0.01 so a zero scale cannot divide by zero. Example: global
        // (300,200), centre (250,150), scale 2 and a 200x400 phone give local (125, 225).
        double safeScale = Math.max(0.01, scale);
        return new Point((globalX - centerX) / safeScale + phoneWidth / 2.0,
                (globalY - centerY) / safeScale + phoneHeight / 2.0);
    }

    public static boolean isTopEdge(double x, double y, int screenX, int screenY, int screenWidth,
                                    int phoneWidth, int notchWidth) {
        // The band runs from 3 px above to 22 px below the screen top, while the notch is centred
        // on the phone width, so coordinates are expected in local phone space.
        boolean insideEdge = x >= screenX && x <= screenX + screenWidth
                && y >= screenY - 3 && y <= screenY + 22;
        boolean insideNotch = x >= phoneWidth / 2.0 - notchWidth / 2.0
                && x <= phoneWidth / 2.0 + notchWidth / 2.0;
        return insideEdge && !insideNotch;
    }

    public static float reveal(float initialReveal, float initialPointerY,
                               double currentPointerY, float maximumReveal) {
        // The reveal follows the drag: starting at 10 with the pointer at 100, a pointer at 140
        // gives 50, clamped to 0..max.
        return Math.max(0f, Math.min(maximumReveal, initialReveal + (float) currentPointerY - initialPointerY));
    }

    public static boolean shouldOpen(float reveal, float maximumReveal) {
        // Opens at 35% of the maximum or more; a maximum of zero never opens.
        return maximumReveal > 0f && reveal >= maximumReveal * 0.35f;
    }

    public static int sliderValue(double pointerX, int sliderX, int sliderWidth) {
        if (sliderWidth <= 0) return 0;
        // Percent of the width, rounded and clamped: 50 px into a 200 px slider gives 25.
        return Math.max(0, Math.min(100, (int) Math.round((pointerX - sliderX) * 100.0 / sliderWidth)));
    }
}
