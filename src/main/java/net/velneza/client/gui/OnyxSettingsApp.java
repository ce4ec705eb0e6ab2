/*
 * Draws a two-pane settings screen for a desktop PC view and turns clicks and wheel input into
 * edits of the shared PhoneState. render paints a sidebar of Category entries, then one of three
 * category pages inside a clipped content area, reading state from PhoneDataManager on each call.
 * mouseClicked repeats the same layout arithmetic to hit-test those widgets, so every offset in a
 * page renderer has a matching offset in the click handler. Edits are written into the PhoneState
 * object and followed by PhoneDataManager.saveAsync, while the reset button goes through
 * BackendSync. Scrolling is split between a target set by mouseScrolled and a displayed offset
 * that render eases toward it.
 */
package net.velneza.client.gui;

import net.velneza.client.phone.PhoneDataManager;
import net.velneza.client.phone.PhoneState;
import net.velneza.client.phone.rendering.ModernRenderer;
import net.velneza.network.BackendSync;
import net.velneza.util.LanguageUtil;
import net.minecraft.class_310;
import net.minecraft.class_327;
import net.minecraft.class_332;
import net.minecraft.class_3532;

/**
 * Onyx Settings app for the desktop PC.
 */
public class OnyxSettingsApp {

    /**
     * Sidebar order and click indices both come from values(), so reordering the constants
     * reorders the menu and its hit boxes together; the label field holds only the French text,
     * and displayed text comes from getLabel.
     */
    public enum Category {
        APPEARANCE("\uD83C\uDFA8", "Apparence"), // 🎨
        SOUNDS("\uD83D\uDD0A", "Sons & Animations"), // 🔊
        SYSTEM("\u2699", "Système"); // ⚙

        public final String icon;
        public final String label;

        Category(String icon, String label) {
            this.icon = icon;
            this.label = label;
        }

        /**
         * Picks English or French at call time, so a language change shows on the next frame.
         */
        public String getLabel() {
            boolean isEn = LanguageUtil.isEnglish();
            return switch (this) {
                case APPEARANCE -> isEn ? "Appearance" : "Apparence";
                case SOUNDS -> isEn ? "Sounds & Animations" : "Sons & Animations";
                case SYSTEM -> isEn ? "System" : "Système";
            };
        }
    }

    /**
     * Decides which page render draws and which hit boxes mouseClicked tests; only a sidebar click
     * changes it.
     */
    private Category currentCategory = Category.APPEARANCE;

    // Scroll state
    private float scrollOffset = 0;
    /**
     * Wheel input sets this target, and scrollOffset eases toward it; render and click code both
     * subtract the displayed offset truncated to int.
     */
    private float targetScrollOffset = 0;

    /**
     * Each call moves scrollOffset 15% of the remaining distance: from 0 toward 100 it reads 15,
     * then 27.75, so the view settles over several frames.
     */
    public void render(class_332 ctx, class_327 tr, int x, int y, int w, int h, double mx, double my) {
        // Animate scroll with lerp
        scrollOffset = class_3532.method_16439(0.15f, scrollOffset, targetScrollOffset);

        PhoneState state = PhoneDataManager.getState();

        // Background
        ctx.method_25294(x, y, x + w, y + h, 0xFF0D0D12);

        // 1. SIDEBAR
        int sidebarW = 140;
        renderSidebar(ctx, tr, x, y, sidebarW, h, mx, my);

        // 2. MAIN CONTENT AREA
        int cx = x + sidebarW + 15;
        // Content starts 15 pixels right of the 140-pixel sidebar and 15 below the top;
        // mouseClicked recomputes these values the same way, so change both together.
        int cy = y + 15;
        // Width and height lose 30 for the margins: w=500 gives cw=330.
        int cw = w - sidebarW - 30;
        int ch = h - 30;

        // Scissor for scrolling contents
        ctx.method_44379(cx - 5, cy, cx + cw + 5, cy + ch);

        switch (currentCategory) {
            case APPEARANCE -> renderAppearance(ctx, tr, cx, cy, cw, ch, mx, my, state);
            case SOUNDS -> renderSounds(ctx, tr, cx, cy, cw, ch, mx, my, state);
            case SYSTEM -> renderSystem(ctx, tr, cx, cy, cw, ch, mx, my, state);
        }

        // Ends the clip region opened before the switch, pairing with it.
        ctx.method_44380();
    }

    private void renderSidebar(class_332 ctx, class_327 tr, int x, int y, int w, int h, double mx, double my) {
        ModernRenderer.drawGlassRect(ctx, x, y, w, h, 0, 0x15FFFFFF);
        ctx.method_25294(x + w, y + 10, x + w + 1, y + h - 10, 0x10FFFFFF);

        boolean isEn = LanguageUtil.isEnglish();
        ctx.method_51433(tr, isEn ? "SETTINGS" : "PARAMÈTRES", x + 15, y + 15, 0xFF64748B, false);

        int itemH = 32;
        int sy = y + 40;
        for (int i = 0; i < Category.values().length; i++) {
            Category cat = Category.values()[i];
            // Rows are 32 high with a 5-pixel gap, so row i starts at sy+37i; row 2 starts at
            // y+114, matching the spacing in mouseClicked.
            int ty = sy + i * (itemH + 5);
            boolean active = currentCategory == cat;
            // Hover uses a 10-pixel inset on each side, narrower than the full-width click test.
            boolean hovered = mx >= x + 10 && mx <= x + w - 10 && my >= ty && my <= ty + itemH;

            if (active) {
                ModernRenderer.drawGlassRect(ctx, x + 8, ty, w - 16, itemH, 10, 0x30FFFFFF);
                ctx.method_25294(x + 12, ty + 8, x + 14, ty + itemH - 8, 0xFF06B6D4);
            } else if (hovered) {
                ModernRenderer.drawGlassRect(ctx, x + 10, ty + 2, w - 20, itemH - 4, 8, 0x10FFFFFF);
            }

            ctx.method_51433(tr, cat.icon + "  " + cat.getLabel(), x + 18, ty + (itemH - 8) / 2, active ? 0xFFFFFFFF : 0xFF94A3B8, false);
        }
    }

    private void renderAppearance(class_332 ctx, class_327 tr, int x, int y, int w, int h, double mx, double my, PhoneState state) {
        // Blocks are laid out from a running sy that starts at the scrolled top and advances by
        // each block's height plus gap.
        int sy = y - (int) scrollOffset;
        boolean isEn = LanguageUtil.isEnglish();

        // --- Theme selector ---
        ctx.method_51433(tr, isEn ? "§lSYSTEM STYLE" : "§lSTYLE DU SYSTÈME", x, sy, 0xFFFFFFFF, true);
        sy += 20;

        ModernRenderer.drawGlassRect(ctx, x, sy, w, 45, 12, 0x15FFFFFF);
        ctx.method_51433(tr, isEn ? "Dark Mode" : "Mode Sombre", x + 15, sy + 17, 0xFFFFFFFF, false);

        // Any themeMode other than "DARK", including null, shows the toggle off.
        boolean isDark = "DARK".equals(state.themeMode);
        renderToggle(ctx, x + w - 45, sy + 15, isDark);

        sy += 55;

        // --- Wallpapers ---
        ctx.method_51433(tr, isEn ? "§lDESKTOP WALLPAPER" : "§lARRIÈRE-PLAN DU BUREAU", x, sy, 0xFFFFFFFF, true);
        sy += 20;

        // Two columns with a 10-pixel gutter: w=300 gives 145-wide thumbnails, and index 2 lands
        // at row 1, column 0, 75 pixels lower.
        int thumbW = (w - 10) / 2;
        int thumbH = 65;
        // Keys and labels pair by index, and mouseClicked keeps its own copy of the keys in the
        // same order.
        String[] bgs = { "default_home", "cyber_neon", "abstract_onyx" };
        String[] bgLabels = { "Onyx Default", "Cyber Neon", "Abstract Onyx" };

        for (int i = 0; i < bgs.length; i++) {
            int row = i / 2;
            int col = i % 2;
            int bx = x + col * (thumbW + 10);
            int by = sy + row * (thumbH + 10);

            // A null pcWallpaper counts as "default_home", so the first thumbnail is highlighted
            // until a choice is saved.
            boolean selected = bgs[i].equals(state.pcWallpaper != null ? state.pcWallpaper : "default_home");

            ModernRenderer.drawGlassRect(ctx, bx, by, thumbW, thumbH, 12, selected ? 0x4000FFEE : 0x15FFFFFF);
            ctx.method_25300(tr, bgLabels[i], bx + thumbW / 2, by + thumbH / 2 - 4, selected ? 0xFFFFFFFF : 0xFF94A3B8);

            if (selected) {
                ctx.method_25294(bx + thumbW - 15, by + thumbH - 15, bx + thumbW - 5, by + thumbH - 5, 0xFF00FFEE);
            }
        }
        sy += (thumbH + 10) * 2;
    }

    private void renderSounds(class_332 ctx, class_327 tr, int x, int y, int w, int h, double mx, double my, PhoneState state) {
        int sy = y - (int) scrollOffset;
        boolean isEn = LanguageUtil.isEnglish();

        ctx.method_51433(tr, isEn ? "§lVOLUME & FEEDBACK" : "§lVOLUME ET RÉACTION", x, sy, 0xFFFFFFFF, true);
        sy += 20;

        // Volume Slider
        ModernRenderer.drawGlassRect(ctx, x, sy, w, 50, 12, 0x15FFFFFF);
        ctx.method_51433(tr, isEn ? "OS Master Volume" : "Volume Principal OS", x + 15, sy + 12, 0xFF94A3B8, false);
        // volume is a percent divided by 100 for the bar fraction: 40 fills 0.4 of the bar.
        ModernRenderer.drawProgressBar(ctx, x + 15, sy + 30, w - 30, 6, state.volume / 100f, 0xFF06B6D4, 0x15FFFFFF);
        ctx.method_51433(tr, state.volume + "%", x + w - 40, sy + 12, 0xFFFFFFFF, false);

        sy += 60;

        ctx.method_51433(tr, isEn ? "§lANIMATIONS" : "§lANIMATIONS", x, sy, 0xFFFFFFFF, true);
        sy += 20;

        ModernRenderer.drawGlassRect(ctx, x, sy, w, 45, 12, 0x15FFFFFF);
        ctx.method_51433(tr, isEn ? "Glass Effects (Glow)" : "Effets de Verre (Glow)", x + 15, sy + 17, 0xFFFFFFFF, false);
        renderToggle(ctx, x + w - 45, sy + 15, state.dynamicIslandEnabled); // Shows the dynamic island flag

        sy += 55;

        ModernRenderer.drawGlassRect(ctx, x, sy, w, 45, 12, 0x15FFFFFF);
        ctx.method_51433(tr, isEn ? "App Sound Effects" : "Effets Sonores d'App", x + 15, sy + 17, 0xFFFFFFFF, false);
        renderToggle(ctx, x + w - 45, sy + 15, true); // Always shown as on

        sy += 55;
    }

    /**
     * Advances by 20, 80, 20 and 60 before the reset button, 180 in total below the scrolled top,
     * which mouseClicked relies on.
     */
    private void renderSystem(class_332 ctx, class_327 tr, int x, int y, int w, int h, double mx, double my, PhoneState state) {
        int sy = y - (int) scrollOffset;
        boolean isEn = LanguageUtil.isEnglish();

        ctx.method_51433(tr, isEn ? "§lSYSTEM INFORMATION" : "§lINFORMATIONS SYSTÈME", x, sy, 0xFFFFFFFF, true);
        sy += 20;

        ModernRenderer.drawGlassRect(ctx, x, sy, w, 70, 12, 0x15FFFFFF);
        ctx.method_51433(tr, "ONYX OS PC - VERSION 1.2.5", x + 15, sy + 15, 0xFFFFFFFF, true);
        ctx.method_51433(tr, isEn ? "§7Developed by Northwind Studio" : "§7Développé par Northwind Studio", x + 15, sy + 30, 0xFF94A3B8, false);
        ctx.method_51433(tr, isEn ? "§7Active license: PRO_MAX_BETA" : "§7Licence active : PRO_MAX_BETA", x + 15, sy + 45, 0xFF94A3B8, false);

        sy += 80;

        ctx.method_51433(tr, "§lCLOUD SYNC", x, sy, 0xFFFFFFFF, true);
        sy += 20;

        ModernRenderer.drawGlassRect(ctx, x, sy, w, 45, 12, 0x15FFFFFF);
        ctx.method_51433(tr, isEn ? "§8Cloud Sync (Not available)" : "§8Synchronisation Cloud (Non dispo.)", x + 15, sy + 17, 0xFF64748B, false);

        sy += 60;

        // RESET PC BUTTON
        int btnW = 160;
        int btnH = 24;
        // Centers the 160-wide button: w=330 puts it 85 pixels in.
        int bx = x + (w - btnW) / 2;
        int by = sy;
        boolean hov = mx >= bx && mx <= bx + btnW && my >= by && my <= by + btnH;
        ModernRenderer.drawGlassRect(ctx, bx, by, btnW, btnH, 10, hov ? 0x60FF4444 : 0x30FF4444);
        ctx.method_25300(tr, isEn ? "RESET OS" : "REINITIALISER L'OS", bx + btnW / 2, by + (btnH - 8) / 2, 0xFFFFFFFF);
    }

    /**
     * Track is 30 by 15; the radius-5 dot sits at tx+22 when on and tx+8 when off, centered at
     * ty+7.
     */
    private void renderToggle(class_332 ctx, int tx, int ty, boolean enabled) {
        // Toggle track: cyan when ON, faint white when OFF
        ModernRenderer.drawGlassRect(ctx, tx, ty, 30, 15, 7, enabled ? 0xFF00FFEE : 0x20FFFFFF);
        // Add white dot to indicate position
        ModernRenderer.drawCircle(ctx, enabled ? tx + 22 : tx + 8, ty + 7, 5, 0xFFFFFFFF);
    }

    /**
     * Returns true once a widget took the click and false otherwise; each match returns at once,
     * so at most one action runs per click.
     */
    public boolean mouseClicked(double mx, double my, int x, int y, int w, int h) {
        PhoneState state = PhoneDataManager.getState();

        // 1. SIDEBAR
        int sidebarW = 140;
        // Covers the full 140-pixel width with the same row layout as renderSidebar; a click
        // between rows falls through to the content checks.
        if (mx >= x && mx <= x + sidebarW) {
            int sy = y + 40;
            int itemH = 32;
            for (int i = 0; i < Category.values().length; i++) {
                int ty = sy + i * (itemH + 5);
                if (my >= ty && my <= ty + itemH) {
                    currentCategory = Category.values()[i];
                    // Both values are zeroed so the new page starts at the top without easing from
                    // the old position.
                    targetScrollOffset = 0; // Reset scroll on category change
                    scrollOffset = 0;
                    return true;
                }
            }
        }

        // 2. CONTENT
        int cx = x + sidebarW + 15;
        int cw = w - sidebarW - 30;
        // Same top as render's cy minus the truncated scroll, then advanced by the same steps as
        // the page renderers.
        int sy = y + 15 - (int) scrollOffset;

        if (currentCategory == Category.APPEARANCE) {
            sy += 20;
            // Toggle Dark Mode
            if (mx >= cx + cw - 50 && mx <= cx + cw - 10 && my >= sy + 10 && my <= sy + 30) {
                // Any value other than "DARK", including null, becomes "DARK".
                state.themeMode = "DARK".equals(state.themeMode) ? "LIGHT" : "DARK";
                PhoneDataManager.saveAsync();
                return true;
            }
            sy += 55;

            // Wallpapers
            sy += 20;
            int thumbW = (cw - 10) / 2;
            int thumbH = 65;
            String[] bgs = { "default_home", "cyber_neon", "abstract_onyx" };
            for (int i = 0; i < bgs.length; i++) {
                int row = i / 2;
                int col = i % 2;
                int bx = cx + col * (thumbW + 10);
                int by = sy + row * (thumbH + 10);
                if (mx >= bx && mx <= bx + thumbW && my >= by && my <= by + thumbH) {
                    state.pcWallpaper = bgs[i];
                    PhoneDataManager.saveAsync();
                    return true;
                }
            }
        }

        if (currentCategory == Category.SOUNDS) {
            sy += 20;
            // Volume slider
            if (mx >= cx + 15 && mx <= cx + cw - 15 && my >= sy + 25 && my <= sy + 40) {
                // Maps the click's position along the bar to 0..100, truncated: with cw=300 the
                // bar is 270 wide, so a click 135 pixels in gives 50.
                state.volume = (int) (((mx - (cx + 15)) / (cw - 30)) * 100);
                PhoneDataManager.saveAsync();
                return true;
            }
        }

        if (currentCategory == Category.SYSTEM) {
            sy += 180; // Offset of the reset button below the sync section
            // RESET PC
            int btnW = 160;
            int btnH = 24;
            int bx = cx + (cw - btnW) / 2;
            int by = sy;
            if (mx >= bx && mx <= bx + btnW && my >= by && my <= by + btnH) {
                // The UUID text has its dashes removed and is lowercased before it is sent.
                String uuid = class_310.method_1551().field_1724.method_5667().toString().replace("-", "").toLowerCase();
                // The reset runs asynchronously; success triggers a forced sync, and failure does
                // nothing here.
                BackendSync.resetPcAsync(uuid, success -> {
                    if (success) PhoneDataManager.forceSync();
                });
                return true;
            }
        }

        return false;
    }

    public void mouseScrolled(double amount) {
        // Each unit of amount moves the target 35 pixels, and the result never drops below 0: a
        // target of 70 with amount 1 becomes 35.
        targetScrollOffset = Math.max(0, targetScrollOffset - (float)amount * 35);
    }
}
