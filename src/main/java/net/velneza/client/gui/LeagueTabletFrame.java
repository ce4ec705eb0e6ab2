/*
 * Draws a tablet-style frame with a drop shadow, a rounded chassis and a gradient title bar. It
 * also draws an inner screen panel inset by bezel, a title, an optional status line and a home
 * indicator bar. It holds no state; callers can use bezel to find where the inner area starts, 38
 * px below the top and ending 10 px above the bottom.
 */
package net.velneza.client.gui;

import net.velneza.client.phone.rendering.ModernRenderer;
import net.minecraft.class_327;
import net.minecraft.class_332;

public final class LeagueTabletFrame {
    private static final int C_CHASSIS_BG = 0xF2060912;
    private static final int C_CHASSIS_BORDER = 0x5038BDF8;
    private static final int C_INNER_BG = 0xFF0B101B;
    private static final int C_ACCENT = 0xFF38BDF8;
    private static final int C_SUCCESS = 0xFF10B981;

    private LeagueTabletFrame() {}

    public static void render(class_332 ctx, class_327 textRenderer, int x, int y, int w, int h,
                              String title, String status) {
        // The shadow is offset 3 px right and 4 px down, and it is drawn first so the chassis
        // covers most of it.
        ModernRenderer.drawRoundedRect(ctx, x + 3, y + 4, w, h, 14, 0x80000000);
        ModernRenderer.drawRoundedRectWithBorder(ctx, x, y, w, h, 12, C_CHASSIS_BG, C_CHASSIS_BORDER, 1);
        ModernRenderer.drawVerticalGradient(ctx, x + 1, y + 1, w - 2, 32, 11, 0xFF141F36, 0xFF0E1626);
        ctx.method_25294(x + 1, y + 33, x + w - 1, y + 34, 0x4038BDF8);

        int bezel = bezel(w);
        int screenX = x + bezel;
        int screenY = y + 38;
        // Clamped to at least 1 px, so very small frames still get a drawable inner panel.
        int screenW = Math.max(1, w - bezel * 2);
        int screenH = Math.max(1, h - 48);

        ModernRenderer.drawRoundedRectWithBorder(ctx, screenX, screenY, screenW, screenH, 8,
                C_INNER_BG, 0x3038BDF8, 1);
        ModernRenderer.drawCircle(ctx, x + 14, y + 16, 2, C_ACCENT);
        ctx.method_25303(textRenderer, "✦ " + title, x + 24, y + 12, 0xFFFFFFFF);

        // The status line is only shown on wide frames
        if (status != null && !status.isBlank() && w > 440) {
            // The status is trimmed to a third of the width, with a minimum of 30 px, and is
            // right-aligned 38 px from the frame's edge.
            String visibleStatus = textRenderer.method_27523(status, Math.max(30, w / 3));
            ctx.method_51433(textRenderer, visibleStatus,
                    x + w - textRenderer.method_1727(visibleStatus) - 38, y + 12,
                    C_SUCCESS, false);
        }

        // The home bar is a tenth of the width, clamped to 28..60 px. For example, a 500 px frame
        // gives 50.
        int homeW = Math.min(60, Math.max(28, w / 10));
        ModernRenderer.drawRoundedRect(ctx, x + (w - homeW) / 2, y + h - 6, homeW, 2, 1, 0x6038BDF8);
    }

    /**
     * The bezel is 6 px on frames narrower than 400 px and 8 px otherwise.
     */
    public static int bezel(int width) {
        return width < 400 ? 6 : 8;
    }
}
