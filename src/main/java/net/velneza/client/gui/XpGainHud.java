package net.velneza.client.gui;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.fabricmc.fabric.api.client.rendering.v1.HudRenderCallback;
import net.minecraft.class_310;
import net.minecraft.class_332;
import net.minecraft.class_9779;

/**
 * HUD XP — affiche une barre en bas de l'écran quand le joueur gagne de l'XP.
 *
 * Format complet (XP Parcours + Bonus Top 3) :
 *   ✨ +250 XP  +50 Bonus Top3
 *   🏅 Fort-Gémeaux
 *
 * Format simple (XP Parcours seul) :
 *   ✨ +250 XP Parcours
 *   🏅 Fort-Gémeaux
 *
 * Format bonus seul :
 *   ✨ +50 XP Bonus Top3
 *   🏅 Fort-Gémeaux
 *
 * Discret : affiché pendant 100 rendus, fade-out sur les 20 derniers.
 * Aucun son.
 */
@Environment(EnvType.CLIENT)
public class XpGainHud implements HudRenderCallback {

    // ── Couleurs du thème ─────────────────────────────────────────────────────
    private static final int COLOR_BG        = 0xCC0A0A1A;
    /**
     * The accent stripe and the border use full-alpha colors, but applyAlpha swaps in the fade
     * alpha anyway.
     */
    private static final int COLOR_ACCENT    = 0xFF7C3AED;
    private static final int COLOR_XP_TEXT   = 0xFFF5C842;
    private static final int COLOR_SUB_TEXT  = 0xFFCCCCFF;
    private static final int COLOR_BORDER    = 0xFF4F46E5;

    // ── État interne — thread-safe ────────────────────────────────────────────
    private static final int DISPLAY_TICKS = 100;
    private static final int FADE_TICKS    = 20;

    /**
     * Display state is static and shared. show() writes it and the render callback reads it.
     */
    private static volatile int     ticksLeft  = 0;
    private static volatile int     totalXp    = 0;
    private static volatile int     bonusXp    = 0;
    private static volatile String  domainLabel = "";
    private static volatile boolean eventActive = false;

    private static XpGainHud INSTANCE;

    public static void register() {
        INSTANCE = new XpGainHud();
        HudRenderCallback.EVENT.register(INSTANCE);
    }

    /**
     * Affiche le HUD avec la séparation XP Parcours / XP Bonus.
     *
     * Variantes :
     *   show(250, 0, domain, false)  → "+250 XP Parcours" / domain
     *   show(250, 50, domain, false) → "+250 XP  +50 Bonus Top3" / domain
     *   show(0, 50, domain, false)   → "+50 XP Bonus Top3" / domain
     */
    public static void show(int xpAmount, int bonusAmount, String domain, boolean isEvent) {
        totalXp    = xpAmount;
        bonusXp    = bonusAmount;
        // A null domain falls back to "Explorateur" so the second line is never built from null.
        domainLabel = domain != null ? domain : "Explorateur";
        eventActive = isEvent;
        // ticksLeft is written last. A render that sees the reset countdown also sees the new
        // amounts, because all of these fields are volatile.
        ticksLeft  = DISPLAY_TICKS;
    }

    /** Variante simple. */
    public static void show(int xpAmount, String domain) {
        show(xpAmount, 0, domain, false);
    }

    @Override
    public void onHudRender(class_332 ctx, class_9779 tickCounter) {
        if (ticksLeft <= 0) return;

        class_310 client = class_310.method_1551();

        // Ne pas afficher quand le HUD est désactivé (F1) ou sans joueur
        if (client.field_1690.field_1842 || client.field_1724 == null) {
            // This return comes before the decrement, so the countdown pauses while the HUD is
            // hidden or there is no player.
            return;
        }

        // The count drops once per drawn frame, not once per game tick. After this line it runs
        // from 99 down to 0.
        ticksLeft--;

        // ── Alpha fade-out sur les 20 derniers ticks ──────────────────────────
        float alpha = 1.0f;
        if (ticksLeft < FADE_TICKS) {
            // With 10 frames left, alpha is 10 / 20 = 0.5 and a is 127. The final drawn frame has
            // a = 0.
            alpha = ticksLeft / (float) FADE_TICKS;
        }
        int a = (int)(alpha * 255);

        int sw = client.method_22683().method_4486();
        int sh = client.method_22683().method_4502();

        // ── Construction du texte ─────────────────────────────────────────────
        String mainXpStr;
        // If both amounts are zero or negative, the last branch shows the bonus wording with that
        // value.
        if (totalXp > 0 && bonusXp > 0) {
            // Les deux parties
            mainXpStr = "✨ +" + totalXp + " XP" +
                (bonusXp > 0 ? "  +§e" + bonusXp + " §fBonus Top3" : "");
        } else if (totalXp > 0) {
            // XP Parcours seul
            mainXpStr = "✨ +" + totalXp + " XP Parcours";
        } else {
            // Bonus Top3 seul (0 XP parcours)
            mainXpStr = "✨ +" + bonusXp + " XP Bonus Top3";
        }

        String subStr = "§7🏅 " + domainLabel + (eventActive ? "  §6[×2 Événement]" : "");

        // ── Layout ────────────────────────────────────────────────────────────
        int mainW  = client.field_1772.method_1727(mainXpStr);
        int subW   = client.field_1772.method_1727(subStr);
        // The box is the wider line plus 24 px. For widths 120 and 90 on a 480 px screen, boxW is
        // 144 and x is 168.
        int boxW   = Math.max(mainW, subW) + 24;
        int boxH   = 30;
        int x      = (sw - boxW) / 2;
        // The 30 px box ends 25 px above the bottom edge.
        int y      = sh - 55;

        // ── Fond ──────────────────────────────────────────────────────────────
        int bgColor     = applyAlpha(COLOR_BG, a);
        int accentColor = applyAlpha(COLOR_ACCENT, a);
        int borderColor = applyAlpha(COLOR_BORDER, a);

        ctx.method_25294(x, y, x + boxW, y + boxH, bgColor);
        ctx.method_25294(x, y, x + boxW, y + 1, borderColor);
        ctx.method_25294(x, y + boxH - 1, x + boxW, y + boxH, borderColor);
        ctx.method_25294(x, y, x + 3, y + boxH, accentColor); // bande gauche accent

        // ── Textes ────────────────────────────────────────────────────────────
        // Ligne 1 : XP principale (+ bonus si présent)
        int xpColor  = applyAlpha(COLOR_XP_TEXT, a);
        int subColor = applyAlpha(COLOR_SUB_TEXT, a);

        ctx.method_51433(client.field_1772, mainXpStr, x + 10, y + 6, xpColor, true);

        // Ligne 2 : Domaine (+ marqueur événement)
        ctx.method_51433(client.field_1772, subStr, x + 10, y + 18, subColor, true);
    }

    /** Applique un alpha à une couleur ARGB. */
    private static int applyAlpha(int color, int alpha) {
        // The color's own alpha byte is dropped. COLOR_BG's 0xCC is replaced, so the background is
        // fully opaque at a = 255.
        int r = (color >> 16) & 0xFF;
        int g = (color >>  8) & 0xFF;
        int b =  color        & 0xFF;
        return (alpha << 24) | (r << 16) | (g << 8) | b;
    }
}
