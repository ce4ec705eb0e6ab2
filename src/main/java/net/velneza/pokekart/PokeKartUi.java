/*
 * Drawing helpers for the kart screens: an animated backdrop, framed panels with an accent header,
 * cards, pills and progress bars. All are built from ModernRenderer shapes, with colours whose
 * alpha is set through tint. HoloButton draws buttons from the same accent palette, choosing fill,
 * border and text colour from the button's flags, its selected supplier and hover state.
 */
package net.velneza.pokekart;

import java.util.function.BooleanSupplier;

import net.velneza.client.phone.rendering.ModernRenderer;
import net.minecraft.class_2561;
import net.minecraft.class_310;
import net.minecraft.class_332;
import net.minecraft.class_4185;

final class PokeKartUi {
    /**
     * Opaque ARGB accents; callers pass them through tint to pick a transparency.
     */
    static final int CYAN = 0xFF38BDF8;
    static final int BLUE = 0xFF60A5FA;
    static final int GOLD = 0xFFFFB830;
    static final int PINK = 0xFFF472D0;
    static final int GREEN = 0xFF10B981;
    static final int RED = 0xFFEF4444;
    static final int DIM = 0xFF64748B;

    private PokeKartUi() {
    }

    static void backdrop(class_332 ctx, int width, int height, long now) {
        ModernRenderer.drawVerticalGradient(ctx, 0, 0, width, height, 0xF2060912, 0xF20B1322);
        // Grid lines every 28 px drift one pixel per 70 ms and wrap after 28 steps, or 1960 ms.
        // Starting at -28 + drift keeps the left and top edges covered at every offset.
        int drift = (int) ((now / 70) % 28);
        for (int x = -28 + drift; x < width + 28; x += 28)
            ctx.method_25294(x, 0, x + 1, height, 0x0D38BDF8);
        for (int y = -28 + drift; y < height + 28; y += 28)
            ctx.method_25294(0, y, width, y + 1, 0x0922D3EE);
        // Side glows each span a third of the width, at least 1 px, and fade toward the middle.
        ModernRenderer.drawHorizontalGradient(ctx, 0, 0, Math.max(1, width / 3), height, 0x280284C7, 0x000284C7);
        ModernRenderer.drawHorizontalGradient(ctx, width - Math.max(1, width / 3), 0, Math.max(1, width / 3), height, 0x00D946EF, 0x24D946EF);
    }

    static void panel(class_332 ctx, int x, int y, int w, int h, int accent) {
        ModernRenderer.drawShadow(ctx, x + 6, y + 6, w - 12, h, 8, 0x80000000);
        ModernRenderer.drawRoundedRectWithBorder(ctx, x, y, w, h, 10, 0xF2070D18, tint(accent, 0x55), 1);
        // The header band fills the top 33 px. The accent underline at y+32 to y+34 sits over its
        // lower edge, inset 12 px on each side.
        ModernRenderer.drawVerticalGradient(ctx, x + 1, y + 1, w - 2, 33, 9, 0xFF141F36, 0xFF0E1626);
        ctx.method_25294(x + 1, y + 33, x + w - 1, y + 34, 0x4038BDF8);
        ctx.method_25294(x + 12, y + 32, x + w - 12, y + 34, tint(accent, 0xCC));
    }

    static void card(class_332 ctx, int x, int y, int w, int h, int accent, boolean emphasized) {
        int bg = emphasized ? 0xDD121D2F : 0xBB0E1626;
        int border = emphasized ? tint(accent, 0x80) : 0x3038BDF8;
        ModernRenderer.drawRoundedRectWithBorder(ctx, x, y, w, h, 6, bg, border, 1);
        // Accent stripe inside the left border, inset 4 px top and bottom, fully opaque only when
        // emphasized.
        ctx.method_25294(x + 1, y + 4, x + 3, y + h - 4, tint(accent, emphasized ? 0xFF : 0xAA));
    }

    static void pill(class_332 ctx, int x, int y, int w, int h, int accent) {
        // A corner radius of half the height gives fully rounded ends.
        ModernRenderer.drawRoundedRectWithBorder(ctx, x, y, w, h, h / 2, 0x30101928, tint(accent, 0x80), 1);
    }

    static void progress(class_332 ctx, int x, int y, int w, double value, int accent) {
        double progress = Math.max(0.0, Math.min(1.0, value));
        ModernRenderer.drawRoundedRect(ctx, x, y, w, 5, 2, 0xFF080D18);
        // Any non-zero progress shows at least 3 px: with w 100 and value 0.01, the fill rounds to
        // 1 px and is raised to 3.
        int filled = Math.max(progress > 0 ? 3 : 0, (int) Math.round(w * progress));
        if (filled > 0) ctx.method_25296(x, y, x + filled, y + 5, tint(CYAN, 0xE0), tint(accent, 0xFF));
    }

    /**
     * Replaces the alpha byte, clamped to 0..255, and keeps the RGB: tint(0xFF38BDF8, 0x55) gives
     * 0x5538BDF8.
     */
    static int tint(int color, int alpha) {
        return (Math.max(0, Math.min(255, alpha)) << 24) | (color & 0x00FFFFFF);
    }

    static final class HoloButton extends class_4185 {
        private final int accent;
        private final BooleanSupplier selected;

        HoloButton(int x, int y, int width, int height, class_2561 message, class_4185.class_4241 action, int accent, BooleanSupplier selected) {
            super(x, y, width, height, message, action, field_40754);
            this.accent = accent;
            // A null supplier means the button is never selected.
            this.selected = selected == null ? () -> false : selected;
        }

        @Override
        public void method_48579(class_332 ctx, int mouseX, int mouseY, float delta) {
            if (!this.field_22764) return;
            boolean on = selected.getAsBoolean();
            // Colour precedence: field_22763 false first, then selected, then method_49606, then
            // idle.
            int bg = !this.field_22763 ? 0x14101824 : on ? PokeKartUi.tint(accent, 0x48) : this.method_49606() ? PokeKartUi.tint(accent, 0x32) : 0xFF101928;
            int border = !this.field_22763 ? 0x2038BDF8 : on ? PokeKartUi.tint(accent, 0xFF) : this.method_49606() ? PokeKartUi.tint(accent, 0xBB) : 0x3538BDF8;
            ModernRenderer.drawRoundedRectWithBorder(ctx, this.method_46426(), this.method_46427(), this.field_22758, this.field_22759, 5, bg, border, 1);
            if (on) ctx.method_25294(this.method_46426() + 4, this.method_46427() + this.field_22759 - 2, this.method_46426() + this.field_22758 - 4, this.method_46427() + this.field_22759, PokeKartUi.tint(accent, 0xFF));
            int textColor = !this.field_22763 ? 0xFF475569 : this.method_49606() || on ? 0xFFFFFFFF : 0xFFCBD5E1;
            ctx.method_27534(class_310.method_1551().field_1772, this.method_25369(), this.method_46426() + this.field_22758 / 2, this.method_46427() + (this.field_22759 - 8) / 2, textColor);
        }
    }
}
