/*
 * A modal chooser that lists the pending Pokémon names for one victim and turns a click into a
 * call to PokeventPokemonStealController.submit. Rendering recomputes the panel and list geometry
 * every frame and stores it in fields. The click and scroll handlers read those fields, so they
 * rely on a render having run first. Rows are 34 pixels apart with 28-pixel boxes, shifted by the
 * scroll offset and clipped to the list area. A separate take-nothing button below the list
 * submits index -1.
 */
package net.velneza.pokevent;

import java.util.List;

import net.velneza.client.phone.rendering.ModernRenderer;
import net.velneza.util.LanguageUtil;
import net.minecraft.class_2561;
import net.minecraft.class_332;
import net.minecraft.class_437;

public final class PokeventPokemonStealScreen extends class_437 {

    private final String victim;
    private final List<String> entries;
    private double scroll;
    /**
     * Set while a submission is in progress so that further clicks are ignored.
     */
    private boolean submitted;
    private int panelX;
    private int panelY;
    private int panelW;
    private int panelH;
    private int listY;
    private int listH;

    public PokeventPokemonStealScreen(String victim, List<String> entries) {
        super(class_2561.method_43470("Pokévent"));
        this.victim = victim == null ? "?" : victim;
        // Immutable copy, so later changes to the caller's list can't shift the indexes sent on
        // click.
        this.entries = entries == null ? List.of() : List.copyOf(entries);
    }

    private boolean english() {
        return LanguageUtil.isEnglish();
    }

    private String tr(String fr, String en) {
        return english() ? en : fr;
    }

    @Override
    public void method_25394(class_332 context, int mouseX, int mouseY, float delta) {
        // The panel is the screen size minus a 16-pixel margin on each side, clamped to 250–390
        // wide and 210–330 tall. On a 300-wide screen the width is 268.
        panelW = Math.min(390, Math.max(250, this.field_22789 - 32));
        panelH = Math.min(330, Math.max(210, this.field_22790 - 32));
        panelX = (this.field_22789 - panelW) / 2;
        panelY = (this.field_22790 - panelH) / 2;

        ModernRenderer.drawRoundedRectWithBorder(context, panelX, panelY, panelW, panelH, 12,
                0xF20A0D18, 0xFF24344D, 1);
        ModernRenderer.drawVerticalGradient(context, panelX + 1, panelY + 1, panelW - 2, 38, 11,
                0xFF141F36, 0xFF0E1626);
        ModernRenderer.drawGlassRect(context, panelX + 1, panelY + 1, panelW - 2, 38, 11, 0x15FFFFFF);
        context.method_25294(panelX + 14, panelY + 38, panelX + panelW - 14, panelY + 39, 0x4038BDF8);
        context.method_25300(field_22793, "✦ POKÉVENT REWARD", this.field_22789 / 2, panelY + 10, 0xFFFFB830);
        context.method_25300(field_22793, tr("Choisissez votre récupération sur ", "Choose your reward from ") + "§f" + victim,
                this.field_22789 / 2, panelY + 24, 0xFFCBD5E1);

        listY = panelY + 48;
        // The list leaves 48 pixels above for the header and 47 below for the take-nothing button.
        // With panelH 330, the list is 235 tall.
        listH = panelH - 95;
        context.method_44379(panelX + 10, listY, panelX + panelW - 10, listY + listH);
        int rowY = listY - (int) scroll;
        if (entries.isEmpty()) {
            context.method_25300(field_22793, tr("Aucun Pokémon disponible", "No Pokémon available"), this.field_22789 / 2, rowY + 14, 0xFF94A3B8);
        }
        for (int i = 0; i < entries.size(); i++) {
            int y = rowY + i * 34;
            // Rows wholly outside the visible band are skipped. Partly visible rows are drawn and
            // cut by the scissor set above.
            if (y + 29 < listY || y > listY + listH) continue;
            boolean hover = inside(mouseX, mouseY, panelX + 18, y, panelW - 36, 28);
            int bg = hover ? 0xFF1E2D44 : 0xFF151D2E;
            int border = hover ? 0xFF38BDF8 : 0xFF24344D;
            ModernRenderer.drawRoundedRectWithBorder(context, panelX + 18, y, panelW - 36, 28, 6, bg, border, 1);
            context.method_51433(field_22793, "§b✦ §f" + entries.get(i), panelX + 29, y + 10, 0xFFFFFFFF, false);
        }
        context.method_44380();

        int noY = panelY + panelH - 38;
        boolean noHover = inside(mouseX, mouseY, panelX + 18, noY, panelW - 36, 26);
        int noBg = noHover ? 0xE6D97706 : 0xCCB45309;
        int noBorder = noHover ? 0xFFFBBF24 : 0xFFD97706;
        ModernRenderer.drawRoundedRectWithBorder(context, panelX + 18, noY, panelW - 36, 26, 6, noBg, noBorder, 1);
        context.method_25300(field_22793, tr("Ne rien prendre  ·  +$450 & +50 PokéCrypto", "Take nothing  ·  +$450 & +50 PokéCrypto"),
                this.field_22789 / 2, noY + 9, 0xFFFFFFFF);
    }

    @Override
    public void method_25420(class_332 context, int mouseX, int mouseY, float delta) {
    }

    @Override
    public boolean method_25402(double mouseX, double mouseY, int button) {
        if (button != 0 || submitted) return true;
        int rowY = listY - (int) scroll;
        for (int i = 0; i < entries.size(); i++) {
            int y = rowY + i * 34;
            // A click counts only if the row overlaps the visible band and the pointer itself is
            // inside that band, so the clipped-away parts of a row can't be clicked.
            if (y >= listY - 28 && y <= listY + listH && mouseY >= listY && mouseY <= listY + listH
                    && inside(mouseX, mouseY, panelX + 18, y, panelW - 36, 28)) {
                submit(i);
                return true;
            }
        }
        int noY = panelY + panelH - 43;
        if (inside(mouseX, mouseY, panelX + 18, noY, panelW - 36, 27)) {
            submit(-1);
            return true;
        }
        return true;
    }

    @Override
    public boolean method_25401(double mouseX, double mouseY, double horizontalAmount, double verticalAmount) {
        int content = entries.size() * 34;
        // Scroll is clamped between 0 and the content height minus the list height, and each wheel
        // step moves 22 pixels. With 10 entries (340 pixels) and listH 235, scrolling stops at
        // 105.
        scroll = Math.max(0, Math.min(Math.max(0, content - listH), scroll - verticalAmount * 22));
        return true;
    }

    @Override
    public boolean method_25404(int keyCode, int scanCode, int modifiers) {
        // 256 is GLFW's Escape key. Consuming it keeps the screen from closing without a choice.
        if (keyCode == 256) return true;
        return super.method_25404(keyCode, scanCode, modifiers);
    }

    @Override
    public boolean method_25421() {
        // Returning false keeps the game from pausing behind this screen.
        return false;
    }

    private void submit(int index) {
        submitted = true;
        // The screen closes only after a successful send. On failure, submitted is cleared so
        // another choice can be tried.
        if (PokeventPokemonStealController.submit(victim, index) && this.field_22787 != null) {
            this.field_22787.method_1507(null);
        } else {
            submitted = false;
        }
    }

    /**
     * Edges are inclusive, so the hit box spans w+1 by h+1 pixels.
     */
    private static boolean inside(double mx, double my, int x, int y, int w, int h) {
        return mx >= x && mx <= x + w && my >= y && my <= y + h;
    }
}
