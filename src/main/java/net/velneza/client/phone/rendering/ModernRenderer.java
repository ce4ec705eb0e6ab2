/*
 * Draws rounded rectangles, outlines, gradients, circles, shadows and scrolling text from
 * one-pixel rows or banded method_25294 calls, and packs ARGB colors with alpha in the top byte.
 * Higher-level pieces such as cards, docks, pills, badges and progress bars compose
 * drawRoundedRect and drawRoundedRectWithBorder with PhoneTheme colors and fixed alphas. Rounded
 * shapes are built from a middle column, two side strips and four corners traced row by row from a
 * circle. No state is kept between calls, and only drawScrollingText calls method_44379 and
 * method_44380, bracketing its own text draw.
 */
package net.velneza.client.phone.rendering;

import net.minecraft.class_327;
import net.minecraft.class_332;

public class ModernRenderer {

    /**
     * Fills the rounded shape, then adds a faint white line on the top row (alpha 24) and a darker
     * one on the bottom row (alpha 48). Both lines stop short of the corners by radius.
     */
    public static void drawGlassRect(class_332 ctx, int x, int y, int width, int height, int radius, int color) {
        drawRoundedRect(ctx, x, y, width, height, radius, color);

        int highlightColor = addAlpha(0xFFFFFFFF, 24);
        ctx.method_25294(x + radius, y, x + width - radius, y + 1, highlightColor);

        int shadowColor = addAlpha(0xFF000000, 48);
        ctx.method_25294(x + radius, y + height - 1, x + width - radius, y + height, shadowColor);
    }

    /**
     * A radius of 0 or less gives a plain rectangle. Otherwise a full-height middle column spans
     * x+radius to x+width-radius, two side strips cover the rows between the corners, and
     * drawCorner fills each remaining radius-by-radius square.
     */
    public static void drawRoundedRect(class_332 ctx, int x, int y, int width, int height, int radius, int color) {
        if (radius <= 0) {
            ctx.method_25294(x, y, x + width, y + height, color);
            return;
        }

        ctx.method_25294(x + radius, y, x + width - radius, y + height, color);
        ctx.method_25294(x, y + radius, x + radius, y + height - radius, color);
        ctx.method_25294(x + width - radius, y + radius, x + width, y + height - radius, color);

        drawCorner(ctx, x + radius, y + radius, radius, color, true, true);
        drawCorner(ctx, x + width - radius, y + radius, radius, color, false, true);
        drawCorner(ctx, x + radius, y + height - radius, radius, color, true, false);
        drawCorner(ctx, x + width - radius, y + height - radius, radius, color, false, false);
    }

    /**
     * Draws r one-pixel rows, where row i reaches h = round(sqrt(r² − (r−1−i)²)) away from cx. For
     * r = 4 the widths are 3, 3, 4, 4, starting at the outer edge (the top row for top corners,
     * the bottom row for bottom ones) and growing toward the straight edge.
     */
    private static void drawCorner(class_332 ctx, int cx, int cy, int r, int color, boolean left, boolean top) {
        for (int i = 0; i < r; i++) {
            int h = (int) Math.round(Math.sqrt(r * r - (r - 1 - i) * (r - 1 - i)));
            int x1 = left ? cx - h : cx;
            int x2 = left ? cx : cx + h;
            int y1 = top ? cy - r + i : cy + r - i - 1;
            ctx.method_25294(x1, y1, x2, y1 + 1, color);
        }
    }

    public static void drawRoundedRectWithBorder(class_332 ctx, int x, int y, int width, int height, int radius,
                                                  int fillColor, int borderColor, int borderWidth) {
        // Fill and border are each skipped when their alpha byte is 0, so a fillColor of
        // 0x00000000 draws the outline alone, as several callers below do.
        if (width <= 0 || height <= 0) return;
        
        int fillAlpha = (fillColor >> 24) & 0xFF;
        if (fillAlpha > 0) {
            drawRoundedRect(ctx, x, y, width, height, radius, fillColor);
        }
        
        if (borderWidth > 0 && ((borderColor >> 24) & 0xFF) > 0) {
            drawRoundedOutline(ctx, x, y, width, height, radius, borderColor, borderWidth);
        }
    }

    public static void drawRoundedOutline(class_332 ctx, int x, int y, int width, int height, int radius,
                                           int borderColor, int borderWidth) {
        if (width <= 0 || height <= 0 || borderWidth <= 0) return;
        int bAlpha = (borderColor >> 24) & 0xFF;
        if (bAlpha == 0) return;
        
        // The radius is clamped to half the smaller side: width 20, height 10 and radius 8 give r
        // = 5.
        int r = Math.min(radius, Math.min(width / 2, height / 2));
        // When the corner is no wider than the border, the outline becomes four plain strips. The
        // side strips run only between the top and bottom ones, so no pixel is drawn twice.
        if (r <= borderWidth) {
            ctx.method_25294(x, y, x + width, y + borderWidth, borderColor);
            ctx.method_25294(x, y + height - borderWidth, x + width, y + height, borderColor);
            ctx.method_25294(x, y + borderWidth, x + borderWidth, y + height - borderWidth, borderColor);
            ctx.method_25294(x + width - borderWidth, y + borderWidth, x + width, y + height - borderWidth, borderColor);
            return;
        }
        
        ctx.method_25294(x + r, y, x + width - r, y + borderWidth, borderColor);
        ctx.method_25294(x + r, y + height - borderWidth, x + width - r, y + height, borderColor);
        ctx.method_25294(x, y + r, x + borderWidth, y + height - r, borderColor);
        ctx.method_25294(x + width - borderWidth, y + r, x + width, y + height - r, borderColor);
        
        drawCornerOutline(ctx, x + r, y + r, r, borderWidth, borderColor, true, true);
        drawCornerOutline(ctx, x + width - r, y + r, r, borderWidth, borderColor, false, true);
        drawCornerOutline(ctx, x + r, y + height - r, r, borderWidth, borderColor, true, false);
        drawCornerOutline(ctx, x + width - r, y + height - r, r, borderWidth, borderColor, false, false);
    }

    /**
     * Each row spans the outer arc minus an inner arc of radius r − bw, whose rows begin bw rows
     * further in. For r = 4 and bw = 1, row 0 is 3 px wide because no inner arc exists yet, and
     * rows 1 to 3 are 1 px each (outer 3, 4, 4 minus inner 2, 3, 3).
     */
    private static void drawCornerOutline(class_332 ctx, int cx, int cy, int r, int bw, int color, boolean left, boolean top) {
        int rInner = r - bw;
        for (int i = 0; i < r; i++) {
            int hOuter = (int) Math.round(Math.sqrt(r * r - (r - 1 - i) * (r - 1 - i)));
            int y1 = top ? cy - r + i : cy + r - i - 1;
            
            int hInner = 0;
            if (rInner > 0) {
                int innerIdx = i - bw;
                if (innerIdx >= 0 && innerIdx < rInner) {
                    hInner = (int) Math.round(Math.sqrt(rInner * rInner - (rInner - 1 - innerIdx) * (rInner - 1 - innerIdx)));
                }
            }
            
            if (left) {
                int xOuter = cx - hOuter;
                int xInner = cx - hInner;
                // A row is drawn only where the ring has positive width.
                if (xInner > xOuter) {
                    ctx.method_25294(xOuter, y1, xInner, y1 + 1, color);
                }
            } else {
                int xInner = cx + hInner;
                int xOuter = cx + hOuter;
                if (xOuter > xInner) {
                    ctx.method_25294(xInner, y1, xOuter, y1 + 1, color);
                }
            }
        }
    }

    public static void drawVerticalGradient(class_332 ctx, int x, int y, int width, int height,
                                            int colorTop, int colorBottom) {
        drawVerticalGradient(ctx, x, y, width, height, 0, colorTop, colorBottom);
    }

    public static void drawVerticalGradient(class_332 ctx, int x, int y, int width, int height, int topRadius,
                                            int colorTop, int colorBottom) {
        if (width <= 0 || height <= 0) return;
        if (topRadius <= 0) {
            // Uses up to 32 bands whose edges are truncated from a float step, so neighbouring
            // bands share a boundary and together cover height exactly. Height 50 gives steps of
            // 1.5625, so band 1 runs from y+1 up to y+3. The last band's ratio is 31/32, not 1.
            int steps = Math.min(height, 32);
            float stepH = (float) height / steps;
            
            for (int i = 0; i < steps; i++) {
                float ratio = (float) i / steps;
                int color = blendColors(colorTop, colorBottom, ratio);
                ctx.method_25294(x, y + (int)(i * stepH), x + width, y + (int)((i + 1) * stepH), color);
            }
            return;
        }
        // r is capped by height and by half the width. Each of the first r rows is inset by r − h
        // on both sides using drawCorner's arc. Its ratio is the row index over the full height,
        // so the bands below continue the same gradient.
        int r = Math.min(topRadius, Math.min(height, width / 2));
        for (int i = 0; i < r; i++) {
            float ratio = (float) i / Math.max(1, height);
            int color = blendColors(colorTop, colorBottom, ratio);
            int h = (int) Math.round(Math.sqrt(r * r - (r - 1 - i) * (r - 1 - i)));
            int inset = r - h;
            ctx.method_25294(x + inset, y + i, x + width - inset, y + i + 1, color);
        }
        int remHeight = height - r;
        if (remHeight > 0) {
            // The remaining height is split into at most 24 bands, each colored by its top offset
            // (r + i·stepH) / height.
            int steps = Math.min(remHeight, 24);
            float stepH = (float) remHeight / steps;
            for (int i = 0; i < steps; i++) {
                float ratio = (r + i * stepH) / height;
                int color = blendColors(colorTop, colorBottom, ratio);
                int y1 = y + r + (int)(i * stepH);
                int y2 = y + r + (int)((i + 1) * stepH);
                ctx.method_25294(x, y1, x + width, y2, color);
            }
        }
    }

    public static void drawHorizontalGradient(class_332 ctx, int x, int y, int width, int height,
                                              int colorLeft, int colorRight) {
        // Uses the same banding along x as the vertical gradient. A width of 0 or less gives no
        // positive step count, so nothing is drawn.
        int steps = Math.min(width, 32);
        float stepW = (float) width / steps;
        for (int i = 0; i < steps; i++) {
            float ratio = (float) i / steps;
            int color = blendColors(colorLeft, colorRight, ratio);
            ctx.method_25294(x + (int)(i * stepW), y, x + (int)((i + 1) * stepW), y + height, color);
        }
    }

    public static void drawCircularProgress(class_332 ctx, int centerX, int centerY, int radius,
                                             float progress, int color, int bgColor) {
        drawCircle(ctx, centerX, centerY, radius, bgColor);
        // Progress is truncated to whole degrees, so 0.25 gives 90.
        int segments = (int) (progress * 360);
        for (int y = -radius; y <= radius; y++) {
            int halfChord = (int) Math.sqrt(radius * radius - y * y);
            for (int x = -halfChord; x <= halfChord; x++) {
                // atan2(x, −y) measures each pixel's angle from straight up, growing clockwise
                // with y pointing down: a pixel above the centre is at 0° and one to the right is
                // at 90°. With 90, the top-right quarter is drawn, excluding the pixels exactly on
                // the right horizontal.
                double angle = Math.toDegrees(Math.atan2(x, -y));
                if (angle < 0) angle += 360;
                if (angle < segments) {
                    ctx.method_25294(centerX + x, centerY + y, centerX + x + 1, centerY + y + 1, color);
                }
            }
        }
    }

    public static void drawCircle(class_332 ctx, int centerX, int centerY, int radius, int color) {
        // Each row spans 2·halfChord + 1 pixels using the truncated square root, so a radius of 0
        // draws a single pixel.
        for (int row = -radius; row <= radius; row++) {
            int halfChord = (int) Math.sqrt(radius * radius - row * row);
            ctx.method_25294(centerX - halfChord, centerY + row, centerX + halfChord + 1, centerY + row + 1, color);
        }
    }

    public static void drawShadow(class_332 ctx, int x, int y, int width, int height, int blur, int color) {
        // Draws blur rows below the bottom edge, each one pixel lower and one pixel wider on both
        // sides, with alpha falling linearly from the color's own. Blur 4 with alpha 200 gives
        // 200, 150, 100 and 50.
        for (int i = 0; i < blur; i++) {
            int alpha = (int) ((1 - (float) i / blur) * getAlpha(color));
            int shadowColor = setAlpha(color, alpha);
            ctx.method_25294(x - i, y + height + i, x + width + i, y + height + i + 1, shadowColor);
        }
    }

    public static void drawModernCard(class_332 ctx, int x, int y, int width, int height, int alpha) {
        // The alpha argument replaces the theme color's alpha byte.
        int cardColor = addAlpha(PhoneTheme.bgSecondary(), alpha);
        drawGlassRect(ctx, x, y, width, height, 12, cardColor);
    }

    public static void drawPremiumIcon(class_332 ctx, int x, int y, int size, int color, boolean hovered) {
        int radius = 8;
        drawRoundedRect(ctx, x, y, size, size, radius, color);
        // Hovering adds a white overlay at alpha 64 and a 1 px border one pixel outside the icon,
        // with the radius grown by 1 to match.
        if (hovered) {
            drawRoundedRect(ctx, x, y, size, size, radius, addAlpha(0xFFFFFFFF, 64));
            drawRoundedRectWithBorder(ctx, x - 1, y - 1, size + 2, size + 2, radius + 1, 0x00000000, 0x80FFFFFF, 1);
        }
    }

    public static void drawGlassDock(class_332 ctx, int x, int y, int width, int height) {
        boolean dark = PhoneTheme.isDark();
        // Tint and border follow PhoneTheme.isDark, and addAlpha supplies the alpha for the 24-bit
        // colors.
        int dockColor = dark ? addAlpha(0x000000, 64) : addAlpha(0xFFFFFF, 117);
        drawRoundedRect(ctx, x, y, width, height, 12, dockColor);
        int borderColor = dark ? 0x15FFFFFF : 0x20000000;
        drawRoundedRectWithBorder(ctx, x, y, width, height, 12, 0x00000000, borderColor, 1);
    }

    public static void drawPill(class_332 ctx, int x, int y, int width, int height, int color) {
        drawRoundedRect(ctx, x, y, width, height, height / 2, color);
    }

    public static void drawLayeredGlassCard(class_332 ctx, int x, int y, int width, int height, int radius, int baseColor) {
        drawRoundedRect(ctx, x, y, width, height, radius, baseColor);

        drawRoundedRectWithBorder(ctx, x, y, width, height, radius, 0x00000000, 0x25FFFFFF, 1);

        // A faint glow line sits one row below the top, inset by radius.
        int innerGlow = addAlpha(0xFFFFFFFF, 8);
        ctx.method_25294(x + radius, y + 1, x + width - radius, y + 2, innerGlow);
    }

    public static void drawAppIconBg(class_332 ctx, int x, int y, int size, int color) {
        // The corner radius is 22.5% of size, truncated, so size 40 gives 9.
        drawRoundedRect(ctx, x, y, size, size, (int)(size * 0.225), color);
    }

    public static void drawProgressBar(class_332 ctx, int x, int y, int width, int height,
                                       float progress, int color, int bgColor) {
        drawRoundedRect(ctx, x, y, width, height, height / 2, bgColor);
        // Progress is capped at 1 but has no lower bound, and a zero or negative width skips the
        // fill. Width 100 with progress 0.37 gives 37.
        int fillWidth = (int) (width * Math.min(1, progress));
        if (fillWidth > 0) {
            // The fill radius is capped at half the fill width, so a short fill keeps its corners
            // within it. The shine line runs 2 px in from each end.
            drawRoundedRect(ctx, x, y, fillWidth, height, Math.min(height / 2, fillWidth / 2), color);
            int shineColor = addAlpha(0xFFFFFFFF, 64);
            ctx.method_25294(x + 2, y + 1, x + fillWidth - 2, y + 2, shineColor);
        }
    }

    public static void drawNotificationBadge(class_332 ctx, class_327 textRenderer, int x, int y, int count) {
        // Counts above 99 show "99+". The badge is at least 18 px wide, or text width plus 8, and
        // the text is centred horizontally 5 px down.
        String text = count > 99 ? "99+" : String.valueOf(count);
        int textWidth = textRenderer.method_1727(text);
        int badgeWidth = Math.max(18, textWidth + 8);
        int badgeHeight = 18;
        
        drawRoundedRect(ctx, x, y, badgeWidth, badgeHeight, badgeHeight / 2, PhoneTheme.error());
        // Drawing the larger white shape before the final red one leaves a 1 px white rim.
        drawRoundedRect(ctx, x - 1, y - 1, badgeWidth + 2, badgeHeight + 2, (badgeHeight + 2) / 2, 0xFFFFFFFF);
        drawRoundedRect(ctx, x, y, badgeWidth, badgeHeight, badgeHeight / 2, PhoneTheme.error());
        ctx.method_51433(textRenderer, text, x + (badgeWidth - textWidth) / 2, y + 5, 0xFFFFFFFF, false);
    }

    public static void drawBlurredBackground(class_332 ctx, int x, int y, int width, int height) {
        // Draws three layers, each inset one pixel further, with alphas 0xCC, 0x66 and 0x44.
        ctx.method_25294(x, y, x + width, y + height, addAlpha(PhoneTheme.bgPrimary(), 0xCC));
        ctx.method_25294(x + 1, y + 1, x + width - 1, y + height - 1, addAlpha(PhoneTheme.bgSecondary(), 0x66));
        ctx.method_25294(x + 2, y + 2, x + width - 2, y + height - 2, addAlpha(PhoneTheme.bgPrimary(), 0x44));
    }

    /**
     * Interpolates each ARGB channel linearly and truncates, so 0xFF000000 and 0xFFFFFFFF at 0.5
     * give 0xFF7F7F7F.
     */
    public static int blendColors(int color1, int color2, float ratio) {
        int r1 = (color1 >> 16) & 0xFF;
        int g1 = (color1 >> 8) & 0xFF;
        int b1 = color1 & 0xFF;
        int a1 = (color1 >> 24) & 0xFF;

        int r2 = (color2 >> 16) & 0xFF;
        int g2 = (color2 >> 8) & 0xFF;
        int b2 = color2 & 0xFF;
        int a2 = (color2 >> 24) & 0xFF;

        int r = (int) (r1 + (r2 - r1) * ratio);
        int g = (int) (g1 + (g2 - g1) * ratio);
        int b = (int) (b1 + (b2 - b1) * ratio);
        int a = (int) (a1 + (a2 - a1) * ratio);

        return (a << 24) | (r << 16) | (g << 8) | b;
    }

    /**
     * Replaces the alpha byte rather than adding to it, so addAlpha(0xFFFFFFFF, 24) gives
     * 0x18FFFFFF. Only the low 8 bits of alpha survive the shift.
     */
    public static int addAlpha(int color, int alpha) {
        return (alpha << 24) | (color & 0x00FFFFFF);
    }

    public static int setAlpha(int color, int alpha) {
        return (alpha << 24) | (color & 0x00FFFFFF);
    }

    public static int getAlpha(int color) {
        return (color >> 24) & 0xFF;
    }

    /**
     * The scaled alpha is clamped to 0–255 before it is stored.
     */
    public static int multiplyAlpha(int color, float multiplier) {
        int alpha = (int) (getAlpha(color) * multiplier);
        return setAlpha(color, Math.min(255, Math.max(0, alpha)));
    }

    /**
     * Components are not masked, so each must lie within 0–255 or it spills into the neighbouring
     * byte.
     */
    public static int rgba(int r, int g, int b, int a) {
        return (a << 24) | (r << 16) | (g << 8) | b;
    }

    public static void drawScrollingText(class_332 ctx, class_327 textRenderer, String text,
                                          int x, int y, int maxW, int color, boolean shadow) {
        // Null or empty text draws nothing. Text that fits maxW is drawn in place, with shadow
        // choosing method_25303 over method_51433.
        if (text == null || text.isEmpty()) return;
        int textW = textRenderer.method_1727(text);
        if (textW <= maxW) {
            if (shadow) ctx.method_25303(textRenderer, text, x, y, color);
            else ctx.method_51433(textRenderer, text, x, y, color, false);
            return;
        }

        // Overflowing text loops through four phases: 1.5 s still, a scroll for max(1400,
        // overflow·38) ms, 1.6 s still, then a scroll back for max(900, overflow·22) ms. An
        // overflow of 50 px gives 1500 + 1900 + 1600 + 1100 = 6100 ms per cycle.
        int overflow = textW - maxW;
        long pauseStartMs = 1500L;
        long scrollMs = Math.max(1400L, (long) overflow * 38L);
        long pauseEndMs = 1600L;
        long scrollBackMs = Math.max(900L, (long) overflow * 22L);
        long totalCycleMs = pauseStartMs + scrollMs + pauseEndMs + scrollBackMs;
        // The clock is shifted by position so texts at different places move out of step. floorMod
        // keeps the phase non-negative even for negative coordinates.
        long time = Math.floorMod(System.currentTimeMillis() + (long) x * 37L + (long) y * 13L,
                totalCycleMs);

        float offset;
        if (time < pauseStartMs) {
            offset = 0f;
        } else if (time < pauseStartMs + scrollMs) {
            float progress = (float) (time - pauseStartMs) / scrollMs;
            // Smoothstep easing (3p² − 2p³) starts and ends each scroll slowly.
            progress = progress * progress * (3f - 2f * progress);
            offset = progress * overflow;
        } else if (time < pauseStartMs + scrollMs + pauseEndMs) {
            offset = overflow;
        } else {
            float progress = (float) (time - pauseStartMs - scrollMs - pauseEndMs) / scrollBackMs;
            progress = progress * progress * (3f - 2f * progress);
            offset = (1f - progress) * overflow;
        }

        // The shifted text is bracketed by method_44379 over x to x+maxW, and from 2 px above y
        // (not below 0) to 3 px past a 9 px line height.
        int fontH = 9;
        ctx.method_44379(x, Math.max(0, y - 2), x + maxW, y + fontH + 3);
        if (shadow) {
            ctx.method_25303(textRenderer, text, Math.round(x - offset), y, color);
        } else {
            ctx.method_51433(textRenderer, text, Math.round(x - offset), y, color, false);
        }
        ctx.method_44380();
    }
}
