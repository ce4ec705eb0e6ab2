/*
 * Draws a static placeholder page: a background, a bold title at a fixed offset, a localized
 * message centered just above the middle, and a localized badge pill. It ignores mouse position
 * and clicks.
 */
package net.velneza.client.phone.apps;

import net.velneza.client.phone.rendering.ModernRenderer;
import net.velneza.client.phone.rendering.PhoneTheme;
import net.velneza.util.LanguageUtil;
import net.minecraft.class_327;
import net.minecraft.class_332;

public class DonjonsHelperApp {
    public void render(class_332 ctx, class_327 tr, int x, int y, int w, int h, double mouseX, double mouseY, boolean click) {
        ctx.method_25294(x, y, x + w, y + h, PhoneTheme.bgPrimary());
        
        ctx.method_51433(tr, "§lDonjon's Helper", x + 15, y + 15, PhoneTheme.textPrimary(), false);
        
        String msg = LanguageUtil.isEnglish() ? "Adventure help..." : "Aide à l'aventure...";
        int tw = tr.method_1727(msg);
        // Centered horizontally by its measured width; h / 2 - 20 places it above the badge.
        ctx.method_51433(tr, msg, x + (w - tw) / 2, y + h / 2 - 20, PhoneTheme.textSecondary(), false);
        
        String soon = LanguageUtil.isEnglish() ? "COMING SOON" : "À VENIR";
        int tw2 = tr.method_1727(soon);
        // The pill is 20 px wider than the text, so text drawn at (w - tw2) / 2 sits 10 px in from
        // each side.
        ModernRenderer.drawRoundedRect(ctx, x + (w - tw2 - 20) / 2, y + h / 2, tw2 + 20, 20, 10, 0xFF4B5563);
        ctx.method_51433(tr, soon, x + (w - tw2) / 2, y + h / 2 + 6, 0xFFFFFFFF, false);
    }
}
