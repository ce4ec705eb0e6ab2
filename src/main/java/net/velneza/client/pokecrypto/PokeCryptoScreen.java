/*
 * Hosts a PokeCryptoApp inside a tablet frame and asks the item backend for wallet, 24h market and
 * history data each time the screen initialises. Layout and the app viewport are recomputed from
 * the current screen size on every render and input call rather than stored. A left click inside
 * the viewport is recorded and handed to the app once, on the next render pass, together with the
 * click position. Wheel input over the viewport moves the app's scroll offset, and the only widget
 * is a close button in the frame's top-right corner.
 */
package net.velneza.client.pokecrypto;

import net.velneza.client.gui.LeagueButton;
import net.velneza.client.gui.LeagueTabletFrame;
import net.velneza.client.gui.LeagueUI;
import net.velneza.client.phone.apps.PokeCryptoApp;
import net.velneza.items.ItemBackendClient;
import net.velneza.util.LanguageUtil;
import net.minecraft.class_2561;
import net.minecraft.class_332;
import net.minecraft.class_437;

public final class PokeCryptoScreen extends class_437 {
    private final PokeCryptoApp app = new PokeCryptoApp();

    /**
     * Set by the mouse handler and cleared at the end of the next render, so each click reaches
     * the app once; a second click before that render overwrites the stored position.
     */
    private boolean appClickPending;
    private double pendingClickX;
    private double pendingClickY;

    public PokeCryptoScreen() {
        super(class_2561.method_43470("PokéCrypto"));
    }

    private boolean en() {
        return LanguageUtil.isEnglish();
    }

    @Override
    protected void method_25426() {
        super.method_25426();
        Layout l = layout();
        // The close button is 18 px square, 27 px in from the frame's right edge, so its right
        // side sits 9 px inside the frame.
        method_37063(new LeagueButton(
                l.x + l.w - 27, l.y + 7, 18, 18,
                class_2561.method_43470("×"), button -> method_25419(), 1
        ));
        refresh();
    }

    private void refresh() {
        ItemBackendClient.get().fetchWallet(true);
        ItemBackendClient.get().fetchMarket("24h");
        ItemBackendClient.get().fetchHistory();
    }

    @Override
    public void method_25394(class_332 ctx, int mouseX, int mouseY, float delta) {
        Layout l = layout();

        LeagueUI.scrim(ctx, this.field_22789, this.field_22790);
        LeagueTabletFrame.render(
                ctx, this.field_22793, l.x, l.y, l.w, l.h, "POKÉCRYPTO",
                en() ? "● SECURE LINK" : "● LIAISON SÉCURISÉE"
        );

        View v = view(l);
        // A pending click is handed to the app during the next render pass.
        double appMouseX = appClickPending ? pendingClickX : mouseX;
        double appMouseY = appClickPending ? pendingClickY : mouseY;

        // Clips the app's drawing to the viewport so content scrolled past it is not drawn over
        // the frame.
        ctx.method_44379(v.x, v.y, v.x + v.w, v.y + v.h);
        app.render(ctx, this.field_22793, v.x, v.y, v.w, v.h, appMouseX, appMouseY, appClickPending);
        ctx.method_44380();
        appClickPending = false;

        super.method_25394(ctx, mouseX, mouseY, delta);
    }

    @Override
    public void method_25420(class_332 ctx, int mouseX, int mouseY, float delta) {
        // The background is drawn by the tablet scrim in render.
    }

    @Override
    public boolean method_25402(double mouseX, double mouseY, int button) {
        // Widgets get the click first, so a click on the close button never reaches the app.
        if (super.method_25402(mouseX, mouseY, button)) return true;
        View v = view(layout());
        // Only button 0 is captured, and `inside` counts the edge pixels as part of the viewport.
        if (button == 0 && inside(mouseX, mouseY, v.x, v.y, v.w, v.h)) {
            appClickPending = true;
            pendingClickX = mouseX;
            pendingClickY = mouseY;
            return true;
        }
        return false;
    }

    @Override
    public boolean method_25401(double mouseX, double mouseY, double horizontalAmount, double verticalAmount) {
        View v = view(layout());
        if (inside(mouseX, mouseY, v.x, v.y, v.w, v.h)) {
            // Each wheel unit moves the offset by 40; one step with verticalAmount 1 lowers it by
            // 40.
            app.setScrollOffset(app.getScrollOffset() - ((float) verticalAmount * 40f));
            return true;
        }
        return super.method_25401(mouseX, mouseY, horizontalAmount, verticalAmount);
    }

    @Override
    public boolean method_25421() {
        return false;
    }

    private Layout layout() {
        // Example: on an 854x480 screen the margin is 10, giving a 834x460 frame at (10, 10); on
        // 400x300 the margin drops to 4 and the frame is 392x292.
        int margin = (this.field_22789 >= 420 && this.field_22790 >= 280) ? 10 : 4;
        int w = Math.max(1, Math.min(980, this.field_22789 - margin * 2));
        int h = Math.max(1, Math.min(650, this.field_22790 - margin * 2));
        return new Layout((this.field_22789 - w) / 2, (this.field_22790 - h) / 2, w, h);
    }

    private View view(Layout l) {
        // The viewport is inset by the bezel on both sides, 34 px at the top and 9 px at the
        // bottom, and clamped to at least 1x1.
        int bezel = LeagueTabletFrame.bezel(l.w);
        int x = l.x + bezel;
        int y = l.y + 34;
        int w = l.w - bezel * 2;
        int h = l.h - 43;
        return new View(x, y, Math.max(1, w), Math.max(1, h));
    }

    private static boolean inside(double mx, double my, int x, int y, int w, int h) {
        return mx >= x && mx <= x + w && my >= y && my <= y + h;
    }

    private record Layout(int x, int y, int w, int h) {}
    private record View(int x, int y, int w, int h) {}
}
