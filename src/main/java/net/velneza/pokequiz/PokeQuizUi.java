/*
 * Static helpers that draw the quiz screens' shared pieces: color constants, modal sizing, panels,
 * headers, answer cards, podium rows and chips. A caller sizes a modal with modalW/modalH, centers
 * it with modalX/modalY, then draws background, panel and drawHeader inside that rectangle. Every
 * drawing helper takes the draw context, the text object and, where hover matters, the mouse
 * position on each call, so hover looks are recomputed per frame and no state is kept between
 * calls. Click handling is separate: isCloseClicked must test the same rectangle that
 * drawCloseButton paints.
 */
package net.velneza.pokequiz;

import java.util.List;

import net.velneza.client.phone.rendering.ModernRenderer;
import net.velneza.util.LanguageUtil;
import net.minecraft.class_2561;
import net.minecraft.class_2960;
import net.minecraft.class_327;
import net.minecraft.class_332;
import net.minecraft.class_5481;

/**
 * Holds only constants and static methods; the private constructor blocks instances.
 */
public final class PokeQuizUi {
    public static final int BG_TOP = 0xFF0A152E;
    public static final int BG_BOT = 0xFF030712;
    public static final int PANEL = 0xF50B1226;
    public static final int PANEL_BORDER = 0x3538BDF8;
    public static final int TEXT = 0xFFF8FAFC;
    public static final int MUTED = 0xFF94A3B8;
    public static final int CYAN = 0xFF38BDF8;
    public static final int GOLD = 0xFFFBBF24;
    public static final int GREEN = 0xFF10B981;
    public static final int RED = 0xFFEF4444;
    public static final int PURPLE = 0xFFA855F7;

    /** 4 answer slots = the 4 shapes: triangle, diamond, circle, square. */
    public static final int[] ANSWERS = { 0xFFE11D48, 0xFF2563EB, 0xFFD97706, 0xFF059669 };
    /**
     * Indexed in step with ANSWERS, so slot i always pairs one color with one glyph.
     */
    public static final String[] SHAPES = { "▲", "◆", "●", "■" };

    private PokeQuizUi() {}

    /**
     * Covers the whole width by height area with one translucent color, behind any modal.
     */
    public static void background(class_332 ctx, int width, int height) {
        ctx.method_25294(0, 0, width, height, 0xD0030712);
    }

    /**
     * Takes 82% of the screen width, clamped to 480..680: a 1000 px screen gives 820, cut to 680;
     * a 500 px screen gives 410, raised to 480.
     */
    public static int modalW(int screenW) { return Math.max(480, Math.min(680, (int) (screenW * 0.82f))); }
    public static int modalH(int screenH) { return Math.max(280, Math.min(420, (int) (screenH * 0.82f))); }
    /**
     * Centers the modal; if the screen is narrower than the 480 minimum, the result is negative
     * and the modal overflows both edges equally.
     */
    public static int modalX(int screenW, int modalW) { return (screenW - modalW) / 2; }
    public static int modalY(int screenH, int modalH) { return (screenH - modalH) / 2; }

    /**
     * The border pass draws after the glass pass with a fully transparent fill, so it only
     * outlines the glass with the same 12 px radius.
     */
    public static void panel(class_332 ctx, int x, int y, int w, int h) {
        ModernRenderer.drawGlassRect(ctx, x, y, w, h, 12, PANEL);
        ModernRenderer.drawRoundedRectWithBorder(ctx, x, y, w, h, 12, 0x00000000, PANEL_BORDER, 1);
    }

    /** Standard top bar: title and optional subtitle (left), rounded close button (right). */
    public static void drawHeader(class_332 ctx, class_327 tr, String title, String subtitle, int x, int y, int w, int mx, int my) {
        ctx.method_25303(tr, title, x + 16, y + 10, PokeQuizUi.TEXT);
        // A null or whitespace-only subtitle draws nothing, leaving only the title line.
        if (subtitle != null && !subtitle.isBlank()) {
            ctx.method_51433(tr, subtitle, x + 16, y + 22, PokeQuizUi.MUTED, false);
        }
        drawCloseButton(ctx, tr, x, y, w, mx, my);
    }

    public static void drawCloseButton(class_332 ctx, class_327 tr, int x, int y, int w, int mx, int my) {
        // The painted square starts at bx - 2, by - 2, which is x + w - 26, y + 6, 20 px wide;
        // with x = 100 and w = 480 it spans 554..574 horizontally.
        int bx = x + w - 24;
        int by = y + 8;
        boolean hovered = inside(mx, my, bx - 2, by - 2, 20, 20);
        int bg = hovered ? RED : 0x30EF4444;
        int border = hovered ? 0xFFFFA0A0 : 0x80EF4444;
        ModernRenderer.drawRoundedRectWithBorder(ctx, bx - 2, by - 2, 20, 20, 5, bg, border, 1);
        ctx.method_25300(tr, "✕", bx + 8, by + 4, 0xFFFFFFFF);
    }

    /**
     * Must stay in sync with drawCloseButton: both use x + w - 26, y + 6 and a 20 px square, so
     * moving one without the other makes clicks miss the button.
     */
    public static boolean isCloseClicked(double mx, double my, int x, int y, int w) {
        return inside(mx, my, x + w - 26, y + 6, 20, 20);
    }

    /**
     * Left and top edges are inclusive and right and bottom exclusive, so adjacent rectangles
     * never both claim a point.
     */
    public static boolean inside(double mx, double my, int x, int y, int w, int h) {
        return mx >= x && mx < x + w && my >= y && my < y + h;
    }

    public static void glassCard(class_332 ctx, int x, int y, int w, int h, int radius, int border) {
        ModernRenderer.drawGlassRect(ctx, x, y, w, h, radius, 0x30000000);
        ModernRenderer.drawRoundedRectWithBorder(ctx, x, y, w, h, radius, 0x00000000, border, 1);
    }

    public static void centered(class_332 ctx, class_327 tr, String value, int center, int y, int color) {
        // Shifts x left by half of tr.method_1727(value), so center marks the horizontal middle of
        // the string.
        ctx.method_25303(tr, value, center - tr.method_1727(value) / 2, y, color);
    }

    public static int wrap(class_332 ctx, class_327 tr, String value, int x, int y, int width, int color, int lines) {
        // A null value is treated as empty, so nothing is drawn and y comes back unchanged.
        List<class_5481> wrapped = tr.method_1728(class_2561.method_43470(value == null ? "" : value), width);
        int count = 0;
        for (class_5481 line : wrapped) {
            // At most lines rows are drawn; extra wrapped rows are dropped with no ellipsis, and
            // lines of 0 draws nothing.
            if (count++ >= lines) break;
            ctx.method_51430(tr, line, x, y, color, true);
            y += 12;
        }
        // Returns the y just below the last drawn row, y + 12 per row, so callers can stack
        // content under the text.
        return y;
    }

    /** Small pill/badge. */
    public static void badge(class_332 ctx, class_327 tr, String text, int x, int y, int bg, int border, int fg) {
        int tw = tr.method_1727(text);
        // Width is the text measure plus 6 px padding on each side, matching the text offset of x
        // + 6.
        int bw = tw + 12;
        int bh = 14;
        ModernRenderer.drawRoundedRectWithBorder(ctx, x, y, bw, bh, 6, bg, border, 1);
        ctx.method_25303(tr, text, x + 6, y + 3, fg);
    }

    /** Pill with a pulsing green dot in front of the text. */
    public static void pulseChip(class_332 ctx, class_327 tr, String text, int x, int y, int fg) {
        long time = System.currentTimeMillis();
        // The sine input grows by one radian every 250 ms, so one full pulse takes about 1.57 s;
        // the value only animates if the chip is redrawn every frame.
        float pulse = (float) ((Math.sin(time / 250.0) + 1.0) / 2.0); // 0.0 to 1.0
        int dotAlpha = (int) (140 + 115 * pulse); // pulsier entre 140 et 255
        // Puts the alpha in the top byte over a fixed RGB; at pulse 0.5 the alpha is 140 + 57 =
        // 197.
        int dotColor = (dotAlpha << 24) | 0x10B981; // vert émeraude pulsant

        int tw = tr.method_1727(text);
        // The 22 px covers the 6 px dot at x + 6..12, a gap, and the text starting at x + 16.
        int bw = tw + 22; // extra space for the pulsing dot
        int bh = 16;
        ModernRenderer.drawRoundedRectWithBorder(ctx, x, y, bw, bh, 8, 0x50051E14, 0x6010B981, 1);
        
        // Dessiner le petit point pulsant
        ctx.method_25294(x + 6, y + 5, x + 12, y + 11, dotColor);
        
        // Dessiner le texte
        ctx.method_25303(tr, text, x + 16, y + 4, fg);
    }

    /** The shape-colored answer card used by the quiz screen. */
    public static void drawAnswerCard(class_332 ctx, class_327 tr, int x, int y, int w, int h, int index, String text, boolean hovered, boolean picked, boolean reveal, boolean isCorrect) {
        // Single-choice form; forwards with multiple set to false.
        drawAnswerCard(ctx, tr, x, y, w, h, index, text, hovered, picked, reveal, isCorrect, false);
    }

    public static void drawAnswerCard(class_332 ctx, class_327 tr, int x, int y, int w, int h, int index, String text, boolean hovered, boolean picked, boolean reveal, boolean isCorrect, boolean multiple) {
        // index must be non-negative, because a negative remainder would fall outside ANSWERS and
        // SHAPES; index 5 reuses slot 1.
        int baseColor = ANSWERS[index % 4];
        String shape = SHAPES[index % 4];
        int bg, border, bw = 1;

        // During reveal, correctness wins over the pick: a correct card is green whether or not it
        // was picked, and only a wrong pick turns red.
        if (reveal) {
            if (isCorrect) {
                bg = 0xD8059669;      // green (correct answer)
                border = 0xFF34D399;
                bw = 2;
            } else if (picked) {
                bg = 0xD8DC2626;      // red (wrong pick)
                border = 0xFFF87171;
                bw = 2;
            } else {
                bg = 0x401E293B;      // dimmed
                border = 0x3064748B;
            }
        } else if (picked) {
            // Before reveal, picked beats hovered, so a picked card keeps its stronger fill under
            // the mouse; multi-select picks get the green border.
            bg = ModernRenderer.addAlpha(baseColor, 238);
            border = multiple ? 0xFF34D399 : 0xFFFFFFFF;
            bw = 2;
        } else if (hovered) {
            bg = ModernRenderer.addAlpha(baseColor, 221);
            border = 0xAAFFFFFF;
            bw = 1;
        } else {
            bg = ModernRenderer.addAlpha(baseColor, 136);
            border = 0x40FFFFFF;
        }

        ModernRenderer.drawRoundedRectWithBorder(ctx, x, y, w, h, 10, bg, border, bw);

        // "Shape" chip (left)
        int shapeW = 22;
        // The shape chip leaves a 6 px margin at top and bottom, so it shrinks with the card
        // height.
        int shapeH = h - 12;
        ModernRenderer.drawRoundedRect(ctx, x + 6, y + 6, shapeW, shapeH, 6, 0x35000000);
        centered(ctx, tr, shape, x + 6 + shapeW / 2, y + h / 2 - 4, 0xFFFFFFFF);

        // Text, wrapped over several lines to fit
        int rightMargin = multiple ? 32 : picked ? 24 : 12;
        // The text starts 14 px past the chip's width, which keeps clear of the chip at x + 6..28.
        int textX = x + shapeW + 14;
        // rightMargin reserves room for the checkbox or check mark; with w = 200 in single-choice,
        // unpicked, the text gets 200 - (36 + 12) = 152 px.
        int maxTextW = w - (shapeW + 14 + rightMargin);
        String prefix = "";
        if (reveal && isCorrect) {
            prefix = "§e★ §f";
        }
        // Rows fit at 12 px each after 14 px of padding, but at least two: h = 50 gives 3, and h =
        // 30 still gives 2.
        int maxLines = Math.max(2, (h - 14) / 12);
        // Only unpicked wrong answers are muted once revealed; cards of 38 px or less start text
        // higher to stay centered.
        wrap(ctx, tr, prefix + text, textX, y + (h <= 38 ? 8 : 11), maxTextW, reveal && !isCorrect && !picked ? MUTED : 0xFFFFFFFF, maxLines);

        // Status icon (right)
        if (multiple) {
            int boxSize = 16;
            // The checkbox sits 8 px from the right edge and is centered vertically.
            int boxX = x + w - boxSize - 8;
            int boxY = y + (h - boxSize) / 2;
            // In reveal, an unpicked wrong answer gets no box at all, so only correct answers and
            // wrong picks show an icon.
            if (reveal) {
                if (isCorrect) {
                    ModernRenderer.drawRoundedRectWithBorder(ctx, boxX, boxY, boxSize, boxSize, 4, 0xEE059669, 0xFF34D399, 1);
                    centered(ctx, tr, "§f✔", boxX + boxSize / 2, boxY + 4, 0xFFFFFFFF);
                } else if (picked) {
                    ModernRenderer.drawRoundedRectWithBorder(ctx, boxX, boxY, boxSize, boxSize, 4, 0xEEDC2626, 0xFFF87171, 1);
                    centered(ctx, tr, "§f✕", boxX + boxSize / 2, boxY + 4, 0xFFFFFFFF);
                }
            } else {
                if (picked) {
                    ModernRenderer.drawRoundedRectWithBorder(ctx, boxX, boxY, boxSize, boxSize, 4, 0xEE059669, 0xFF34D399, 1);
                    centered(ctx, tr, "§f✔", boxX + boxSize / 2, boxY + 4, 0xFFFFFFFF);
                } else {
                    ModernRenderer.drawRoundedRectWithBorder(ctx, boxX, boxY, boxSize, boxSize, 4, 0x30000000, 0x60FFFFFF, 1);
                }
            }
        } else if (picked && !reveal) {
            // Single-choice cards show a check only while picked and not yet revealed; after
            // reveal, the card colors carry the result.
            ctx.method_25303(tr, "§a✔", x + w - 18, y + h / 2 - 4, 0xFFFFFFFF);
        }
    }

    /** A podium row (Leaderboard/Podium screen) with medal or rank, name and score bar. */
    public static void drawPodiumRow(class_332 ctx, class_327 tr, int x, int y, int w, int h, int rank, String name, int score, int maxScore, boolean isSelf) {
        // Variant without a head texture; passes null so the name starts at x + 38.
        drawPodiumRow(ctx, tr, x, y, w, h, rank, name, score, maxScore, null, isSelf);
    }

    public static void drawPodiumRow(class_332 ctx, class_327 tr, int x, int y, int w, int h, int rank, String name, int score, int maxScore, class_2960 head, boolean isSelf) {
        // Base fill and border
        int bg = isSelf ? 0x600284C7 : (rank % 2 == 0 ? 0x301E293B : 0x200F172A);
        // Highlighted rows for the viewer override both the rank-parity fill and the top-three
        // border.
        int border = isSelf ? 0xA038BDF8 : (rank <= 3 ? 0x50FBBF24 : 0x20334155);
        ModernRenderer.drawRoundedRectWithBorder(ctx, x, y, w, h, 8, bg, border, 1);

        // Rank medals or number
        String medal = switch (rank) {
            case 1 -> "🥇";
            case 2 -> "🥈";
            case 3 -> "🥉";
            default -> "§7#" + rank;
        };
        // Ranks past 3 fall back to a numbered label.
        ctx.method_25303(tr, medal, x + 10, y + (h - 8) / 2, 0xFFFFFFFF);

        int nameX = x + 38;
        // Optional player head next to the name
        if (head != null) {
            int headSize = Math.max(12, Math.min(20, h - 4));
            // Both passes draw the same 8×8 region size from a 64×64 texture, at u 8 and u 40,
            // into one square; the second pass is layered over the first.
            ctx.method_25293(head, x + 38, y + (h - headSize) / 2, headSize, headSize, 8f, 8f, 8, 8, 64, 64);
            ctx.method_25293(head, x + 38, y + (h - headSize) / 2, headSize, headSize, 40f, 8f, 8, 8, 64, 64);
            // The name moves right by the head size plus a 4 px gap.
            nameX += headSize + 4;
        }

        // Player name cut to the width left before the score
        String nameFormatted = (isSelf ? "§b★ " : "§f") + tr.method_27523(name, Math.max(20, w - (nameX - x) - 160));
        // The name gets the row width minus its left offset and 160 px for bar and score, at least
        // 20; w = 400 with no head gives 202.
        ctx.method_25303(tr, nameFormatted, nameX, y + (h - 8) / 2, isSelf ? CYAN : TEXT);

        // Progress bar of the score
        int barW = 70;
        int barH = 5;
        // The bar spans x + w - 135 to x + w - 65, left of the right-aligned score text.
        int barX = x + w - barW - 65;
        int barY = y + (h - barH) / 2;
        // Scores above maxScore clamp to a full bar; a maxScore of zero or less draws only the
        // track.
        float ratio = maxScore > 0 ? Math.min(1.0f, (float) score / (float) maxScore) : 0f;
        
        ctx.method_25294(barX, barY, barX + barW, barY + barH, 0x40334155); // bar track
        if (ratio > 0) {
            // Any nonzero ratio fills at least 2 px; score 30 of 120 gives 70 × 0.25 = 17 px.
            int fillW = Math.max(2, (int) (barW * ratio));
            int barColor = rank == 1 ? GOLD : (isSelf ? CYAN : GREEN);
            ctx.method_25294(barX, barY, barX + fillW, barY + barH, barColor);
        }

        // Score points("pts")
        String scoreStr = score + " pts";
        int scoreW = tr.method_1727(scoreStr);
        // Ranks 1 to 3 get their own score colors; every other rank uses MUTED.
        int scoreColor = rank == 1 ? GOLD : (rank == 2 ? 0xFFE2E8F0 : (rank == 3 ? 0xFFCD7F32 : MUTED));
        ctx.method_25303(tr, scoreStr, x + w - scoreW - 12, y + (h - 8) / 2, scoreColor);
    }

    /** Silhouette stadium / platform with a light beam. */
    public static void drawSilhouetteStadium(class_332 ctx, int cx, int cy, int size, boolean reveal, float animTime) {
        // Pedestal podium
        int rx = cx - size / 2 - 8;
        // The pedestal sits below the area of height size that starts at cy, overlapping its
        // bottom by 6 px, and is 16 px wider than size.
        int ry = cy + size - 6;
        int rw = size + 16;
        int rh = 12;
        
        int ringColor = reveal ? 0x8010B981 : 0x8038BDF8;
        ModernRenderer.drawRoundedRectWithBorder(ctx, rx, ry, rw, rh, 6, 0x40000000, ringColor, 1);

        // Spotlight beam above the podium.
        int beamColor = reveal ? 0x2010B981 : 0x1538BDF8;
        // The beam is inset 10 px per side from the pedestal and runs from cy + 10 downward for
        // size - 16 px, using the reveal color.
        ModernRenderer.drawVerticalGradient(ctx, rx + 10, cy + 10, rw - 20, size - 16, 0x00000000, beamColor);
    }

    /**
     * Returns en when LanguageUtil.isEnglish() is true, otherwise fr.
     */
    public static String tr(String fr, String en) {
        return LanguageUtil.isEnglish() ? en : fr;
    }
}
