/*
 * Holds a private 64x64 ARGB pixel copy, and each render call both draws the modal and applies
 * that frame's click, in this order: close cross, canvas painting, palette swatches, brush size,
 * undo, save, then close-without-saving. Painting first pushes a whole-canvas snapshot onto a
 * bounded undo stack and then writes pixels; undo copies a snapshot back into the same array. Save
 * runs the close callback and then gives the consumer a fresh clone. Each control acts directly on
 * click, so a click left true across frames would repeat its action on every frame.
 */
package net.velneza.client.phone.apps;

import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.function.Consumer;

import net.velneza.client.phone.rendering.ModernRenderer;
import net.velneza.util.LanguageUtil;
import net.minecraft.class_327;
import net.minecraft.class_332;

/** Modal pixel editor for a 64x64 community banner. */
final class CommunityMobileBannerEditor {
    /**
     * Always 4096 entries, indexed row * 64 + col. Arrays.copyOf pads a short source with 0
     * (transparent) and truncates a long one, and the caller's array is never written.
     */
    private final int[] pixels;
    private final Runnable close;
    private final Consumer<int[]> save;
    /**
     * Holds the snapshots taken before each canvas click, newest first. Render drops the oldest
     * once more than 20 are held.
     */
    private final ArrayDeque<int[]> undo = new ArrayDeque<>();
    // The last entry (0) is the transparent eraser.
    private static final int[] PALETTE = {0xFFFFFFFF, 0xFF111827, 0xFFEF4444, 0xFFF97316, 0xFFFACC15, 0xFF22C55E,
            0xFF38BDF8, 0xFF6366F1, 0xFFA855F7, 0xFFEC4899, 0xFF94A3B8, 0};
    /**
     * Starts equal to a palette entry, so one swatch shows as selected from the first frame.
     */
    private int ink = 0xFF38BDF8;
    /**
     * Side length of the square stamp, in cells. The brush button cycles it 1, 4, 8, then back to
     * 1.
     */
    private int brush = 4;

    CommunityMobileBannerEditor(int[] source, Runnable close, Consumer<int[]> save) {
        this.pixels = Arrays.copyOf(source, 64 * 64);
        this.close = close; this.save = save;
    }

    void render(class_332 ctx, class_327 tr, int x, int y, int w, int h, double mx, double my, boolean click) {
        boolean en = LanguageUtil.isEnglish();
        ctx.method_25294(x, y, x + w, y + h, 0xD8050914);
        int px = 6;
        int dx = x + px;
        int dy = y + 4;
        int dw = w - px * 2;
        int dh = h - 8;
        ModernRenderer.drawRoundedRectWithBorder(ctx, dx, dy, dw, dh, 8, 0xF80B1220, 0x5038BDF8, 1);
        ctx.method_25294(dx + 10, dy, dx + dw - 10, dy + 1, 0x4038BDF8);

        int headerHeight = 26;
        ModernRenderer.drawRoundedRect(ctx, dx, dy, dw, headerHeight, 8, 0x90111D30);
        ctx.method_25294(dx, dy + headerHeight - 1, dx + dw, dy + headerHeight, 0x2538BDF8);
        ModernRenderer.drawCircle(ctx, dx + 12, dy + headerHeight / 2, 3, 0xFFA855F7);
        ctx.method_51433(tr, "§f§l" + tr.method_27523(en ? "Community banner" : "Bannière communautaire", dw - 44), dx + 20, dy + 8, 0xFFFFFFFF, false);
        int bx = dx + dw - 23, by = dy + 3;
        boolean hoverClose = inside(mx, my, bx, by, 20, 20);
        ModernRenderer.drawRoundedRect(ctx, bx, by, 20, 20, 4, hoverClose ? 0xFFEF4444 : 0x401E293B);
        ctx.method_25300(tr, "×", bx + 10, by + 5, hoverClose ? 0xFFFFFFFF : 0xFF94A3B8);
        // Returning here skips drawing and input for the rest of the modal on the closing frame.
        if (click && hoverClose) { close.run(); return; }

        // The canvas is square and leaves 160 px below it for controls. For dw = 200 and dh = 400
        // it is min(180, 240) = 180.
        int size = Math.min(dw - 20, dh - 160);
        int gx = dx + (dw - size) / 2;
        int gy = dy + headerHeight + 6;
        ModernRenderer.drawRoundedRectWithBorder(ctx, gx - 2, gy - 2, size + 4, size + 4, 3, 0xFF000000, 0x5038BDF8, 1);
        for (int row = 0; row < 64; row++) for (int col = 0; col < 64; col++) {
            // Fully transparent pixels are shown as a checkerboard of 4x4-cell squares rather than
            // the stored value.
            int color = pixels[row * 64 + col]; if ((color >>> 24) == 0) color = ((row / 4 + col / 4) % 2 == 0) ? 0xFF2A3441 : 0xFF18202C;
            // Cell edges come from col * size / 64 with integer division, so cells differ by at
            // most one pixel and still tile the canvas exactly.
            ctx.method_25294(gx + col * size / 64, gy + row * size / 64, gx + (col + 1) * size / 64, gy + (row + 1) * size / 64, color);
        }
        if (click && inside(mx, my, gx, gy, size, size)) {
            // A snapshot is pushed on every canvas click, even when the stamp changes nothing, and
            // each one is a full 4096-int copy.
            undo.push(pixels.clone()); if (undo.size() > 20) undo.removeLast();
            // Maps the pointer to a cell: with size 128 and mx - gx = 50, col = 25.
            int col = (int) ((mx - gx) * 64.0 / size), row = (int) ((my - gy) * 64.0 / size);
            for (int yy = 0; yy < brush; yy++) for (int xx = 0; xx < brush; xx++) {
                // The stamp is offset by brush / 2, so brush 4 at col 25 covers cols 23 to 26.
                // Cells outside the grid are skipped, not wrapped.
                int pxx = col + xx - brush / 2, pyy = row + yy - brush / 2;
                if (pxx >= 0 && pxx < 64 && pyy >= 0 && pyy < 64) pixels[pyy * 64 + pxx] = ink;
            }
        }

        int py = gy + size + 7;
        for (int i = 0; i < PALETTE.length; i++) {
            // Six swatches per row, so the twelve entries fill two rows 19 px apart. Each swatch
            // is drawn 3 px narrower than its slot to leave a gap.
            int sw = (dw - 24) / 6, sx = dx + 12 + i % 6 * sw, sy = py + (i / 6) * 19;
            boolean selected = ink == PALETTE[i], hover = inside(mx, my, sx, sy, sw - 3, 16);
            // An entry of 0 would draw nothing, so the eraser swatch gets a dark fill. Selection
            // is tested by colour value, not by index.
            ModernRenderer.drawRoundedRectWithBorder(ctx, sx, sy, sw - 3, 16, 4, PALETTE[i] == 0 ? 0xFF1E293B : PALETTE[i], selected ? 0xFFFFFFFF : hover ? 0xCCD1D5DB : 0x4064748B, selected ? 2 : 1);
            if (i == PALETTE.length - 1) ctx.method_25300(tr, "×", sx + (sw - 3) / 2, sy + 3, 0xFFFFFFFF);
            if (click && hover) ink = PALETTE[i];
        }

        // 41 is two swatch rows of 19 px plus a 3 px gap.
        int y2 = py + 41, buttonHeight = 21;
        String brushText = "🖌 " + (en ? "Brush " : "Pinceau ") + brush + " px";
        if (button(ctx, tr, dx + 12, y2, dw - 24, brushText, 0xFF0284C7, mx, my, click)) brush = brush == 1 ? 4 : brush == 4 ? 8 : 1;
        y2 += 24;
        int half = (dw - 28) / 2;
        String undoText = "↩ " + (en ? "Undo" : "Annuler") + (undo.isEmpty() ? "" : " (" + undo.size() + ")");
        // The button is drawn even when the stack is empty, but the pop is guarded. Copying into
        // the existing array keeps pixels the same object.
        if (button(ctx, tr, dx + 12, y2, half, undoText, undo.isEmpty() ? 0xFF1E293B : 0xFF2A3D54, mx, my, click) && !undo.isEmpty()) System.arraycopy(undo.pop(), 0, pixels, 0, pixels.length);
        // Close runs first, then the consumer receives its own clone of the pixels.
        if (button(ctx, tr, dx + 16 + half, y2, half, "💾 " + (en ? "Save" : "Enregistrer"), 0xFF16A34A, mx, my, click)) { close.run(); save.accept(pixels.clone()); }
        y2 += buttonHeight + 3;
        if (button(ctx, tr, dx + 12, y2, dw - 24, en ? "Close without saving" : "Fermer sans enregistrer", 0xFF1E293B, mx, my, click)) close.run();
    }

    /**
     * Draws a button with a fixed height of 21 px and returns true only when this frame's click
     * lands on it.
     */
    private static boolean button(class_332 ctx, class_327 tr, int x, int y, int w, String label, int color, double mx, double my, boolean click) {
        boolean hover = inside(mx, my, x, y, w, 21);
        ModernRenderer.drawRoundedRectWithBorder(ctx, x, y, w, 21, 5, hover ? ModernRenderer.addAlpha(color, 0xDD) : ModernRenderer.addAlpha(color, 0x88), hover ? 0xFFFFFFFF : ModernRenderer.addAlpha(color, 0xAA), 1);
        ctx.method_25300(tr, tr.method_27523(label, w - 8), x + w / 2, y + 6, 0xFFFFFFFF);
        return click && hover;
    }
    /**
     * Bounds are half-open: a point on the right or bottom edge counts as outside.
     */
    private static boolean inside(double mx, double my, int x, int y, int w, int h) { return mx >= x && mx < x + w && my >= y && my < y + h; }
}
