package net.velneza.client.gui;

import net.minecraft.class_2561;
import net.minecraft.class_327;
import net.minecraft.class_332;

// Countdown timer banner drawn at the top of the screen.
//
// API:
//   PuzzleTimerHud.start(30)  // start / restart a 30-second countdown
//   PuzzleTimerHud.stop()     // stop the timer
//   PuzzleTimerHud.render(drawContext, tr, screenW)
//   PuzzleTimerHud.isExpired()
public final class PuzzleTimerHud {

    /**
     * Static state, so there is a single countdown for the whole client.
     */
    private static boolean active = false;
    private static long endMs = 0L;
    private static boolean expired = false;

    /**
     * Non-positive durations are ignored and leave any running timer untouched. The long multiply
     * keeps large second counts from overflowing int.
     */
    public static void start(int seconds) {
        if (seconds <= 0) return;
        active = true;
        expired = false;
        endMs = System.currentTimeMillis() + seconds * 1000L;
    }

    public static void stop() {
        active = false;
        expired = false;
        endMs = 0L;
    }

    /**
     * expired is only set inside render, so it stays false until a frame is drawn after the
     * deadline. stop() and start() clear it.
     */
    public static boolean isExpired() { return expired; }
    public static boolean isActive()  { return active; }

    public static void render(class_332 ctx, class_327 tr, int screenW) {
        if (!active && !expired) return;

        long now = System.currentTimeMillis();
        long remaining = endMs - now;

        // Clearing active marks the countdown as finished; the expiry banner keeps being drawn
        // while expired is set, until stop() or start() clears it.
        if (remaining <= 0) {
            if (!expired) {
                expired = true;
                active = false;
            }
            // Expiry banner
            String msg = "⏱ TEMPS ÉCOULÉ !";
            int tw = tr.method_1727(msg);
            int bannerW = tw + 20;
            int bx = (screenW - bannerW) / 2;
            ctx.method_25294(bx, 0, bx + bannerW, 14, 0xFF660000);
            ctx.method_25294(bx + 1, 1, bx + bannerW - 1, 13, 0xFF990000);
            ctx.method_51439(tr, class_2561.method_43470("§c§l" + msg), bx + 10, 3, 0xFFFFFF, true);
            return;
        }

        // Under one minute the display shows tenths: 9450 ms reads "9.4", and 75000 ms reads
        // "1:15".
        int secs = (int)(remaining / 1000);
        int millis = (int)((remaining % 1000) / 100);
        int mins = secs / 60;
        int s = secs % 60;

        String timeStr;
        if (mins > 0) {
            timeStr = String.format("%d:%02d", mins, s);
        } else {
            timeStr = String.format("%d.%d", s, millis);
        }

        // Couleur selon le temps restant
        int textColor;
        int bgColor;
        int borderColor;
        boolean pulse = secs < 10;

        // Colour bands are 30 s and up, 10 to 29 s, and below 10 s.
        if (secs >= 30) {
            // Normal
            textColor = 0xFFD4AF37;
            bgColor = 0xE0101820;
            borderColor = 0xFF2A3A50;
        } else if (secs >= 10) {
            // Attention (warning)
            textColor = 0xFFFF9933;
            bgColor = 0xE0180E00;
            borderColor = 0xFF8B5E00;
        } else {
            // Critique (danger) - clignote toutes les 250 ms
            long tick = now / 250L;
            // The colours alternate on each 250 ms tick because the even/odd tick index flips.
            boolean bright = (tick % 2 == 0);
            textColor = bright ? 0xFFFF4444 : 0xFFFF0000;
            bgColor = bright ? 0xE0200010 : 0xE0100010;
            borderColor = bright ? 0xFFFF2222 : 0xFF880000;
        }

        String label = "⏱ " + timeStr;
        int tw = tr.method_1727(label);
        int pads = 10;
        int bannerW = tw + pads * 2;
        int bx = (screenW - bannerW) / 2;
        int bannerH = 14;

        // Border
        ctx.method_25294(bx - 1, -1, bx + bannerW + 1, bannerH + 1, borderColor);

        // Bar background
        ctx.method_25294(bx, 0, bx + bannerW, bannerH, bgColor);

        // Bottom accent line
        ctx.method_25294(bx + 2, bannerH - 1, bx + bannerW - 2, bannerH, borderColor);

        // Text
        ctx.method_51439(tr, class_2561.method_43470("§l" + label), bx + pads, 3, textColor, true);
    }
}
