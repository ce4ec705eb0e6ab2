/*
 * Draws a fake computer monitor that first plays a timed boot animation, then shows a desktop with
 * a browser window holding either a home page or a list of lessons. The state field drives
 * rendering: init starts the boot timer, and the boot renderer itself switches to the desktop and
 * creates the window buttons once the boot time has passed. Button callbacks change currentPage
 * and reset scrolling. Each desktop frame recomputes maxScroll from the height of the drawn page,
 * and the scroll handler uses it to clamp scrollY.
 */
package net.velneza.client.gui;

import java.util.ArrayList;
import java.util.List;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_2561;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_332;
import net.minecraft.class_3532;
import net.minecraft.class_4185;
import net.minecraft.class_437;

@Environment(EnvType.CLIENT)
public class LeaguePokeTeachScreen extends class_437 {

    /**
     * The state starts at BOOTING and only ever moves forward to DESKTOP; nothing sets it back.
     */
    private enum ScreenState { BOOTING, DESKTOP }
    private ScreenState state = ScreenState.BOOTING;

    // Timing Boot
    private long bootStartTime;
    /**
     * Length of the boot animation in milliseconds, compared against System.currentTimeMillis
     * differences.
     */
    private static final long BOOT_DURATION = 3000;

    // Dimensions
    private static final int MONITOR_W = 460;
    private static final int MONITOR_H = 320;
    
    // Zone d'écran (Le bureau OS)
    private static final int SCREEN_W = 440;
    /**
     * The screen area is 20 pixels smaller than the monitor in each dimension, so centring both
     * leaves a 10-pixel frame on every side.
     */
    private static final int SCREEN_H = 300;

    // Fenêtre du navigateur (Webpage)
    private static final int WINDOW_W = 400;
    private static final int WINDOW_H = 240;
    private static final int TITLE_BAR_H = 22;
    private static final int URL_BAR_H = 20;
    private static final int CONTENT_MARGIN = 15;

    // Palette moderne
    private static final int C_MONITOR_FRAME  = 0xFF2D2D2D;
    private static final int C_MONITOR_BEZEL  = 0xFF1A1A1A;
    private static final int C_OS_BG          = 0xFFF0F0F0; // Gris très clair moderne
    private static final int C_TITLE_BAR      = 0xFFD8D8D8;
    private static final int C_URL_BAR        = 0xFFFFFFFF;

    // État du navigateur
    private double scrollY = 0;
    /**
     * Written by renderWebPage on every desktop frame and read by the scroll handler, so it stays
     * 0 until the first desktop frame and scrolling before then clamps to 0.
     */
    private int maxScroll = 0;
    private String currentPage = "home";

    private static final class_2960 TEX_LOGO = class_2960.method_60655("velneza", "textures/gui/casino/evee_sprite.png");
    
    // Faux contenu
    private static final List<Lesson> LESSONS = new ArrayList<>();
    static {
        LESSONS.add(new Lesson("Cours 1 : Les Types", "Maîtrisez le tableau des types Cobblemon."));
        LESSONS.add(new Lesson("Cours 2 : Capture Élite", "Techniques avancées pour les légendaires."));
        LESSONS.add(new Lesson("Cours 3 : Breeding 101", "Optimisez les IV et la nature."));
        LESSONS.add(new Lesson("Cours 4 : Objets Tenus", "L'importance des Restes et Orbe Vie."));
        LESSONS.add(new Lesson("Cours 5 : Z-Moves & Mega", "Guide des mécaniques spéciales."));
    }

    public LeaguePokeTeachScreen() {
        super(class_2561.method_43470("Poké-OS"));
    }

    @Override
    protected void method_25426() {
        // Widgets are cleared first because init runs again when the screen is resized, and this
        // stops the buttons being added twice; if still booting, the boot timer restarts instead.
        this.method_37067();
        if (state == ScreenState.DESKTOP) initDesktop();
        else bootStartTime = System.currentTimeMillis();
    }

    private void initDesktop() {
        int cx = this.field_22789 / 2;
        int cy = this.field_22790 / 2;
        // With width 800 and height 600, wx = 400 - 200 = 200 and wy = 300 - 120 + 10 = 190.
        // renderDesktop gets the same values from sx + 20 and sy + 40, so the buttons line up with
        // the drawn window.
        int wx = cx - WINDOW_W / 2;
        int wy = cy - WINDOW_H / 2 + 10;

        // Navigation Buttons (Dans la barre d'URL)
        this.method_37063(new NavButton(wx + 100, wy + TITLE_BAR_H + 2, 50, 16, class_2561.method_43470("Home"), btn -> {
            // Scroll returns to the top so the new page does not open part-way down.
            currentPage = "home"; scrollY = 0;
        }));
        
        this.method_37063(new NavButton(wx + 155, wy + TITLE_BAR_H + 2, 50, 16, class_2561.method_43470("Docs"), btn -> {
            currentPage = "lessons"; scrollY = 0;
        }));

        // Boutons de fenêtre (Rouge/Close)
        this.method_37063(new DotButton(wx + 8, wy + 6, 0xFFFF5F57, btn -> this.method_25419()));
        this.method_37063(new DotButton(wx + 22, wy + 6, 0xFFFFBD2E, btn -> {})); // Min
        this.method_37063(new DotButton(wx + 36, wy + 6, 0xFF28C840, btn -> {})); // Max
    }

    /**
     * Left empty so no default background is drawn behind the monitor.
     */
    @Override
    public void method_25420(class_332 ctx, int mx, int my, float delta) {}

    @Override
    public void method_25394(class_332 ctx, int mx, int my, float delta) {
        int cx = this.field_22789 / 2;
        int cy = this.field_22790 / 2;

        // 1. Monitor Physique
        int frameX = cx - MONITOR_W / 2;
        int frameY = cy - MONITOR_H / 2;
        ctx.method_25294(frameX, frameY, frameX + MONITOR_W, frameY + MONITOR_H, C_MONITOR_FRAME);
        // The bezel is inset 5 pixels on the top and sides but 15 at the bottom, leaving a thicker
        // chin under the screen.
        ctx.method_25294(frameX + 5, frameY + 5, frameX + MONITOR_W - 5, frameY + MONITOR_H - 15, C_MONITOR_BEZEL);
        
        // Pied moderne
        ctx.method_25294(cx - 30, frameY + MONITOR_H, cx + 30, frameY + MONITOR_H + 20, C_MONITOR_FRAME);
        // The stand is a 60-pixel-wide neck, 20 tall, under the frame, with a 100-pixel-wide,
        // 5-pixel base below it.
        ctx.method_25294(cx - 50, frameY + MONITOR_H + 20, cx + 50, frameY + MONITOR_H + 25, C_MONITOR_FRAME);

        // 2. Zone Écran
        int sx = cx - SCREEN_W / 2;
        int sy = cy - SCREEN_H / 2;
        // Clips all boot or desktop drawing to the 440x300 screen area.
        ctx.method_44379(sx, sy, sx + SCREEN_W, sy + SCREEN_H);

        if (state == ScreenState.BOOTING) renderBoot(ctx, sx, sy);
        else renderDesktop(ctx, sx, sy);

        ctx.method_44380();
        // The parent render draws the buttons after clipping is switched off, so they are not cut
        // by the screen area.
        super.method_25394(ctx, mx, my, delta);
    }

    private void renderBoot(class_332 ctx, int x, int y) {
        ctx.method_25294(x, y, x + SCREEN_W, y + SCREEN_H, 0xFF000000);
        long elapsed = System.currentTimeMillis() - bootStartTime;
        // For example, 1500 ms elapsed gives 0.5, so 50 of the bar's 100 pixels turn white; the
        // value is clamped so the bar never overflows.
        float progress = class_3532.method_15363(elapsed / (float) BOOT_DURATION, 0.0f, 1.0f);
        
        int cx = x + SCREEN_W / 2;
        int cy = y + SCREEN_H / 2;

        // Logo Evee centré doucement
        int size = 64;
        ctx.method_25290(TEX_LOGO, cx - size/2, cy - size/2 - 20, 0, 0, size, size, size, size);

        // Barre de chargement épurée
        int barW = 100;
        int bx = cx - barW / 2;
        int by = cy + 40;
        ctx.method_25294(bx, by, bx + barW, by + 3, 0xFF333333);
        ctx.method_25294(bx, by, bx + (int)(barW * progress), by + 3, 0xFFFFFFFF);

        // The desktop buttons are created here, during a render call, the first frame the bar is
        // full.
        if (progress >= 1.0f) { state = ScreenState.DESKTOP; initDesktop(); }
    }

    private void renderDesktop(class_332 ctx, int sx, int sy) {
        // Wallpaper moderne
        ctx.method_25294(sx, sy, sx + SCREEN_W, sy + SCREEN_H, 0xFF353D58);
        ctx.method_25294(sx, sy + SCREEN_H - 1, sx + SCREEN_W, sy + SCREEN_H, 0xFF171C2B);

        // Barre de Menu (Top)
        ctx.method_25294(sx, sy, sx + SCREEN_W, sy + 18, 0xDDFFFFFF);
        ctx.method_51433(this.field_22793, "§0\uf8ff Poké-OS", sx + 8, sy + 5, 0x000000, false);


        // --- FENÊTRE DU NAVIGATEUR ---
        int winX = sx + 20;
        // The window sits 40 pixels below the top of the screen area, below the 18-pixel menu bar.
        int winY = sy + 30 + 10; // Un peu plus bas que le haut
        
        // Ombre portée
        ctx.method_25294(winX + 2, winY + 2, winX + WINDOW_W + 2, winY + WINDOW_H + 2, 0x88000000);
        
        // Corps de fenêtre
        ctx.method_25294(winX, winY, winX + WINDOW_W, winY + WINDOW_H, C_OS_BG);
        
        // Barre de titre (avec les boutons déjà positionnés sur la gauche par les DotButton)
        ctx.method_25294(winX, winY, winX + WINDOW_W, winY + TITLE_BAR_H, C_TITLE_BAR);
        
        // Barre d'URL (Address Bar)
        int urlY = winY + TITLE_BAR_H;
        ctx.method_25294(winX, urlY, winX + WINDOW_W, urlY + URL_BAR_H, C_TITLE_BAR);
        ctx.method_25294(winX + 220, urlY + 3, winX + WINDOW_W - 10, urlY + URL_BAR_H - 3, C_URL_BAR);
        ctx.method_51433(this.field_22793, "§8poké-teach.cobble", winX + 225, urlY + 6, 0x000000, false);

        // --- CONTENU DE LA PAGE (Scissor Test) ---
        int contentY = urlY + URL_BAR_H;
        int contentH = WINDOW_H - TITLE_BAR_H - URL_BAR_H;
        
        // A second clip, 1 pixel inside the window edges and starting under the address bar, hides
        // page content that scrolls past the bars.
        ctx.method_44379(winX + 1, contentY, winX + WINDOW_W - 1, winY + WINDOW_H - 1);
        
        // On dessine la page avec le décalage de scroll
        renderWebPage(ctx, winX, contentY - (int)scrollY, WINDOW_W);
        
        ctx.method_44380();

        // Scrollbar minimaliste (à droite de la fenêtre)
        if (maxScroll > 0) {
            int sbW = 2;
            // The thumb height shrinks with the hidden amount: on the home page, 198 * 198 / (198
            // + 14) gives about 184.9 pixels.
            double sbH = (double) contentH * contentH / (contentH + maxScroll);
            // The thumb travels over contentH - sbH pixels in proportion to scrollY / maxScroll,
            // reaching the bottom when scrollY equals maxScroll.
            int sbY = contentY + (int)(scrollY * (contentH - sbH) / maxScroll);
            ctx.method_25294(winX + WINDOW_W - sbW - 1, sbY, winX + WINDOW_W - 1, sbY + (int)sbH, 0xAA888888);
        }
    }

    private void renderWebPage(class_332 ctx, int x, int y, int w) {
        // py is a running vertical cursor, and each block of content moves it down by a fixed
        // amount.
        int py = y + CONTENT_MARGIN;
        
        // Titre de la page
        ctx.method_51433(this.field_22793, currentPage.equals("home") ? "§lBienvenue sur Poké-Teach" : "§lCatalogue des Cours", x + CONTENT_MARGIN, py, 0x000000, false);
        py += 22;

        // Any page name other than "home" shows the lesson catalogue.
        if (currentPage.equals("home")) {
            ctx.method_51440(this.field_22793, class_2561.method_43470("Le portail officiel des dresseurs. Ici vous apprendrez à maîtriser vos Cobblemons."), x + CONTENT_MARGIN, py, w - CONTENT_MARGIN * 2, 0x444444);
            py += 40;
            ctx.method_25294(x + CONTENT_MARGIN, py, x + w - CONTENT_MARGIN, py + 1, 0xFFCCCCCC);
            // The page total is 22 + 40 + 150 = 212 pixels below the top margin. Against 198
            // pixels of content area this gives maxScroll 14.
            py += 150; // Espace arbitraire pour le scroll
        } else {
            for (Lesson l : LESSONS) {
                ctx.method_51433(this.field_22793, "§b» " + l.title, x + CONTENT_MARGIN, py, 0x000000, false);
                ctx.method_51433(this.field_22793, "§8" + l.desc, x + CONTENT_MARGIN + 10, py + 12, 0x000000, false);
                py += 30;
            }
            // The lessons page totals 22 + 5 * 30 + 50 = 222 pixels, so maxScroll is 222 - 198 =
            // 24. An empty list would total 72 and give maxScroll 0.
            py += 50; // Padding final
        }

        // Calcul de la hauteur réelle pour le scroll
        this.maxScroll = Math.max(0, py - y - CONTENT_MARGIN - (WINDOW_H - TITLE_BAR_H - URL_BAR_H));
    }

    @Override
    public boolean method_25401(double mx, double my, double horizontalAmount, double verticalAmount) {
        // Each wheel step moves the page by 25 pixels, and scrolling up lowers scrollY. The result
        // is clamped between 0 and the maxScroll from the last frame.
        this.scrollY = class_3532.method_15350(this.scrollY - verticalAmount * 25, 0, this.maxScroll);
        return true;
    }

    /**
     * Returning false keeps the game running while this screen is open.
     */
    @Override
    public boolean method_25421() { return false; }

    /**
     * Immutable pair of display strings, drawn as a highlighted title line with the description 12
     * pixels below it.
     */
    private static class Lesson {
        String title, desc;
        Lesson(String t, String d) { title = t; desc = d; }
    }

    private static class NavButton extends class_4185 {
        protected NavButton(int x, int y, int w, int h, class_2561 msg, class_4241 onPress) {
            super(x, y, w, h, msg, onPress, field_40754);
        }
        @Override
        public void method_48579(class_332 ctx, int mx, int my, float delta) {
            // The button brightens to white while hovered.
            int color = this.method_49606() ? 0xFFFFFFFF : 0xFFE0E0E0;
            ctx.method_25294(this.method_46426(), this.method_46427(), this.method_46426() + this.field_22758, this.method_46427() + this.field_22759, color);
            // The label is centred horizontally, and (16 - 8) / 2 places it 4 pixels down inside
            // the 16-pixel-high buttons.
            ctx.method_27534(class_310.method_1551().field_1772, this.method_25369(), this.method_46426() + this.field_22758 / 2, this.method_46427() + (this.field_22759 - 8) / 2, 0x444444);
        }
    }

    private static class DotButton extends class_4185 {
        private final int color;
        protected DotButton(int x, int y, int color, class_4241 onPress) {
            // A fixed 10x10 button with an empty label, drawn only as a solid square of its
            // colour.
            super(x, y, 10, 10, class_2561.method_43473(), onPress, field_40754);
            this.color = color;
        }
        @Override
        public void method_48579(class_332 ctx, int mx, int my, float delta) {
            ctx.method_25294(this.method_46426(), this.method_46427(), this.method_46426() + this.field_22758, this.method_46427() + this.field_22759, color);
        }
    }
}
