/*
 * Draws a small badge in the top-left corner with the active XP boost's multiplier and remaining
 * time, read each frame from PhoneDataManager's state. It is skipped while suppressedByBadgeRow is
 * set, while the HUD is hidden, with no player, during an active battle, or when the boost has no
 * time left. The badge stacks a rounded panel, a centred icon tile, a title and a
 * multiplier-and-timer line, with both text lines drawn scaled down.
 */
package net.velneza.client.gui;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.fabricmc.fabric.api.client.rendering.v1.HudRenderCallback;
import net.velneza.client.phone.PhoneDataManager;
import net.velneza.client.phone.PhoneState;
import net.minecraft.class_332;
import net.minecraft.class_9779;

@Environment(EnvType.CLIENT)
public class XpBoostHud implements HudRenderCallback {

    // Texture du badge
    private static final net.minecraft.class_2960 TEX_BADGE_XP_BOOST =
            net.minecraft.class_2960.method_60655("velneza", "textures/gui/badges/xp_boost.png");

    /** Masque ce HUD lorsqu'il vaut true. */
    public static boolean suppressedByBadgeRow = false;

    private static final int BADGE_W = 56;
    private static final int BADGE_H = 50;
    private static final int CORNER_R = 6;
    private static final int ICON_SIZE = 16;
    private static final int BG_NORMAL = 0xDA080E18;
    private static final int COL_GOLD = 0xFFF5C842;

    public static void register() {
        HudRenderCallback.EVENT.register(new XpBoostHud());
    }

    @Override
    public void onHudRender(class_332 ctx, class_9779 tickCounter) {
        if (suppressedByBadgeRow) return;

        net.minecraft.class_310 mc = net.minecraft.class_310.method_1551();

        if (mc.field_1690.field_1842 || mc.field_1724 == null) return;
        if (CombatHudVisibility.isBattleActive(mc)) return;

        PhoneState state = PhoneDataManager.getState();

        if (state == null || state.activeBoost == null || state.activeBoost.seconds_left <= 0) return;

        // ── CONFIGURATION DE LA BOÎTE ──
        int x = 8;
        int y = 6;
        int w = 56;  // Largeur
        int h = 50;  // Hauteur ajustée pour contenir les deux textes
        int br = 6;  // Rayon des coins

        // Locale.ROOT keeps a dot as the decimal separator whatever the system locale; 1.5 becomes
        // "×1.5".
        String multiplierText = String.format(java.util.Locale.ROOT, "×%.1f", state.activeBoost.multiplier);
        String timeLeft = formatTime(state.activeBoost.seconds_left);

        // Couleur de bordure légère (or translucide)
        int borderCol = 0x45F5C842;

        // ── RENDU DE LA BOÎTE ──
        // Rectangle arrondi avec bordure
        net.velneza.client.phone.rendering.ModernRenderer.drawRoundedRectWithBorder(ctx, x, y, w, h, br, BG_NORMAL, borderCol, 1);

        // Ligne de lueur en haut
        net.velneza.client.phone.rendering.ModernRenderer.drawVerticalGradient(ctx, x + 2, y + 1, w - 4, 12, 0x1AFFFFFF, 0x00FFFFFF);

        // ── RENDU DE LA TUILE ICON (centrée) ──
        int podSize = 20;
        // The 20 px tile is centred in the 56 px box: (56 − 20) / 2 = 18, so it sits at x + 18.
        int podX = x + (w - podSize) / 2;
        int podY = y + 4;

        // Fond du pod (plus sombre)
        net.velneza.client.phone.rendering.ModernRenderer.drawRoundedRectWithBorder(ctx, podX, podY, podSize, podSize, 4, 0x40000000, 0x30F5C842, 1);

        // Icône 16x16 au centre du pod
        ctx.method_25293(TEX_BADGE_XP_BOOST, podX + 2, podY + 2, 16, 16, 0f, 0f, 256, 256, 256, 256);

        // The title line sits at y + 26 and the value line below it at y + 35.
        drawCenteredSmall(ctx, mc, "§6§lBOOST XP", x, y + podSize + 6, w, 0.78f);

        // Texte du multiplicateur et timer en dessous
        drawCenteredSmall(ctx, mc, "§e" + multiplierText + "  §b" + timeLeft, x, y + podSize + 15, w, 0.72f);

        // Ligne dorée discrète au bas
        net.velneza.client.phone.rendering.ModernRenderer.drawRoundedRect(ctx, x + 7, y + h - 3, w - 14, 2, 1, COL_GOLD);
    }

    /**
     * Translates to the box's horizontal centre before scaling, so text centred at the origin
     * stays centred at the smaller size; the push and pop restore the matrix.
     */
    private void drawCenteredSmall(net.minecraft.class_332 ctx, net.minecraft.class_310 mc,
                                   String text, int x, int y, int w, float scale) {
        ctx.method_51448().method_22903();
        ctx.method_51448().method_22904(x + w / 2.0, y, 0);
        ctx.method_51448().method_22905(scale, scale, 1.0f);
        ctx.method_27534(mc.field_1772, net.minecraft.class_2561.method_43470(text), 0, 0, 0xFFFFFFFF);
        ctx.method_51448().method_22909();
    }

    /**
     * For example, 3725 s gives "1h02m", 125 s gives "2m05s" and 42 s gives "42s"; seconds are
     * dropped once hours are shown.
     */
    private String formatTime(int seconds) {
        int h = seconds / 3600;
        int m = (seconds % 3600) / 60;
        int s = seconds % 60;
        if (h > 0) return String.format("%dh%02dm", h, m);
        if (m > 0) return String.format("%dm%02ds", m, s);
        return String.format("%ds", s);
    }
}
