/*
 * Shows a paged grid of crates from BackendSync, six per page in three columns, and opens a
 * LeagueCasinoCase for the crate clicked. method_25426 rebuilds every widget each time it runs: on
 * first entry it starts the crate fetch, and the fetch callbacks queue method_25426 again through
 * field_22787 once data or an error arrives. Each crate card has two halves: an invisible CardBtn
 * placed by method_25426 takes the click, while method_25420 paints the card face with
 * drawCrateCard at the same coordinates, so both grid computations must stay in step. The token
 * balance comes from the parent when there is one, otherwise from a single backend request.
 */
package net.velneza.client.gui;

import java.util.ArrayList;
import java.util.List;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.velneza.client.phone.rendering.ModernRenderer;
import net.velneza.network.BackendSync;
import net.minecraft.class_1144;
import net.minecraft.class_2561;
import net.minecraft.class_310;
import net.minecraft.class_332;
import net.minecraft.class_4185;
import net.minecraft.class_437;

@Environment(EnvType.CLIENT)
public class LeagueCasinoCaseSelect extends class_437 {

    /**
     * May be null; then the back button calls method_25419 instead of switching to it, and the
     * balance comes from a backend request instead of from the parent.
     */
    private final LeagueCasinoScreen parent;

    /**
     * Panel size shared by method_25426 and method_25420 to centre the panel on the window;
     * buttons and grid are placed relative to its top-left corner.
     */
    private static final int PANEL_W = 380;
    private static final int PANEL_H = 240;

    private static final int C_PANEL = 0xFF171C2B;
    private static final int C_BORDER = 0xFF353D58;
    private static final int C_GOLD = 0xFFF5C842;
    private static final int C_WHITE = 0xFFECEAE2;

    private static final int CARD_W = 150;
    private static final int CARD_H = 160;
    private static final int CARD_GAP = 30;

    private List<BackendSync.CrateInfo> crateData = new ArrayList<>();
    /**
     * loading keeps fetchData from starting a second request; loaded becomes true only on success,
     * so a failed fetch leaves it false with error set.
     */
    private boolean loading = false;
    private boolean loaded = false;
    private String error = null;
    private int currentPage = 0;
    /**
     * -1 means the balance is not known yet; fetchBalance does nothing once it holds any other
     * value, and method_25420 shows 0 while it is -1.
     */
    private int localTokens = -1;

    public LeagueCasinoCaseSelect(LeagueCasinoScreen parent) {
        super(class_2561.method_43470("Choix de Caisse"));
        this.parent = parent;
    }

    /**
     * Fills localTokens once. With a parent it copies parent.getPlayerTokens() at once; otherwise
     * it sends the player's UUID, without dashes and in lower case, plus the name, and stores
     * res.tokens on reply. Errors are ignored, so localTokens stays -1 and the next method_25426
     * call asks again.
     */
    private void fetchBalance() {
        if (localTokens != -1)
            return;

        if (parent != null) {
            localTokens = parent.getPlayerTokens();
        } else {
            String uuid = class_310.method_1551().method_1548().method_44717().toString().replace("-", "")
                    .toLowerCase();
            String name = class_310.method_1551().method_1548().method_1676();
            BackendSync.fetchBalanceAsync(uuid, name, res -> {
                localTokens = res.tokens;
            }, err -> {
            });
        }
    }

    /**
     * Both callbacks clear loading and then queue method_25426 through field_22787.execute so the
     * widgets match the new state; on failure loaded stays false and error is set, so the rebuild
     * stops after the back button instead of fetching again.
     */
    private void fetchData() {
        if (loading)
            return;
        loading = true;
        error = null;

        BackendSync.fetchCratesAsync(data -> {
            this.crateData = data;
            this.loaded = true;
            this.loading = false;
            if (field_22787 != null)
                field_22787.execute(this::method_25426);
        }, err -> {
            this.error = err;
            this.loading = false;
            if (field_22787 != null)
                field_22787.execute(this::method_25426);
        });
    }

    @Override
    protected void method_25426() {
        // method_37067 comes first because this method runs again after each fetch and page
        // change, and every widget below is added anew.
        method_37067();

        // Centre is half of field_22789 and field_22790, and the panel corner sits half the panel
        // size up and left of it: with 800 and 480, px = 400 - 190 = 210 and py = 240 - 120 = 120.
        int cx = field_22789 / 2, cy = field_22790 / 2;
        int px = cx - PANEL_W / 2, py = cy - PANEL_H / 2;

        if (localTokens == -1)
            fetchBalance();

        // With a parent the screen switches back to it; otherwise method_25419 runs, which also
        // plays the door sound.
        method_37063(new LBtn(px + 8, py + 8, 60, 18, class_2561.method_43470("← Retour"), btn -> {
            if (parent != null)
                field_22787.method_1507(parent);
            else
                method_25419();
        }));

        // There are three outcomes. With nothing loaded and no error, a fetch starts and only the
        // back button exists. With an error or an empty result and no data, building also stops
        // here and method_25420 shows any message. Otherwise the full grid is built.
        if (!loaded && error == null) {
            fetchData();
            return;
        } else if (crateData.isEmpty()) {
            return;
        }

        // Universal Inventory Button
        method_37063(new LBtn(px + PANEL_W - 80, py + 8, 70, 18, class_2561.method_43470("Inventaire"), btn -> {
            // The inventory is reached through a LeagueCasinoCase built for the first crate's id;
            // crateData cannot be empty here because that case returned above.
            LeagueCasinoCase screen = new LeagueCasinoCase(parent, crateData.get(0).id);
            screen.openInventory();
            field_22787.method_1507(screen);
        }));

        // Pagination: 6 crates per page
        int totalPages = (crateData.size() + 5) / 6;
        if (currentPage >= totalPages)
            currentPage = Math.max(0, totalPages - 1);

        // First and one-past-last index for the page: page index 1 with 8 crates covers indices 6
        // and 7.
        int startIdx = currentPage * 6;
        int endIdx = Math.min(crateData.size(), startIdx + 6);

        // Grid config
        int cardW = 100, cardH = 75, gapX = 15, gapY = 10;
        // Three 100-wide cards and two 15-wide gaps span 330, so the grid starts 165 left of
        // centre. method_25420 and drawCrateCard repeat these numbers, and clicks only hit the
        // drawn cards while they match.
        int gridStartX = cx - (cardW * 3 + gapX * 2) / 2;

        for (int i = startIdx; i < endIdx; i++) {
            int gridIdx = i - startIdx;
            int col = gridIdx % 3;
            int row = gridIdx / 3;

            int cardX = gridStartX + col * (cardW + gapX);
            // Slot 4 of a page lands in column 1, row 1: x = gridStartX + 115, y = py + 35 + 85.
            int cardY = py + 35 + row * (cardH + gapY);
            BackendSync.CrateInfo crate = crateData.get(i);

            // crate is a fresh local on each pass, so each lambda opens its own crate id.
            method_37063(new CardBtn(cardX, cardY, cardW, cardH, btn -> {
                field_22787.method_1507(new LeagueCasinoCase(parent, crate.id));
            }));
        }

        // Navigation UI
        LBtn prevBtn = method_37063(new LBtn(cx - 60, py + 205, 20, 18, class_2561.method_43470("<"), btn -> {
            if (currentPage > 0) {
                currentPage--;
                method_25426();
            }
        }));
        // Both arrows are always added; field_22763 is false for prev on the first page and for
        // next on the last, and each handler rechecks the bound before changing currentPage and
        // rebuilding.
        prevBtn.field_22763 = (currentPage > 0);

        LBtn nextBtn = method_37063(new LBtn(cx + 40, py + 205, 20, 18, class_2561.method_43470(">"), btn -> {
            if (currentPage < totalPages - 1) {
                currentPage++;
                method_25426();
            }
        }));
        nextBtn.field_22763 = (currentPage < totalPages - 1);
    }

    /**
     * Draws the panel and header in every state, then stops with a loading or error message;
     * otherwise adds the balance, the page label and the card faces for the current page.
     */
    @Override
    public void method_25420(class_332 ctx, int mx, int my, float delta) {
        // Global scrim
        LeagueUI.scrim(ctx, field_22789, field_22790);

        int cx = field_22789 / 2, cy = field_22790 / 2;
        int px = cx - PANEL_W / 2, py = cy - PANEL_H / 2;

        // Panel background
        ModernRenderer.drawRoundedRectWithBorder(ctx, px, py, PANEL_W, PANEL_H, 10, 0xF2060912, 0x5038BDF8, 1);
        ModernRenderer.drawVerticalGradient(ctx, px + 1, py + 1, PANEL_W - 2, 32,
                9, 0xFF141F36, 0xFF0E1626);
        ctx.method_25294(px + 1, py + 33, px + PANEL_W - 1, py + 34, 0x4038BDF8);
        ctx.method_25300(this.field_22793, "CHOISISSEZ VOTRE CAISSE", cx - 40, py + 13, C_GOLD);

        if (loading) {
            ctx.method_25300(this.field_22793, "Chargement...", cx, cy, C_WHITE);
            return;
        }

        if (error != null) {
            ctx.method_25300(this.field_22793, "Erreur: " + error, cx, cy, 0xFFFF4444);
            return;
        }

        // Balance
        String bal = "T: " + (parent != null ? parent.getPlayerTokens() : (localTokens == -1 ? 0 : localTokens));
        ctx.method_51433(this.field_22793, bal, px + PANEL_W - 160, py + 13, C_GOLD, false);

        // Page indicator
        int pTotal = (crateData.size() + 5) / 6;
        if (pTotal > 0) {
            String pageStr = "Page " + (currentPage + 1) + " / " + pTotal;
            ctx.method_25300(field_22793, pageStr, cx - 10, py + 210, C_WHITE);
        }

        // Grid rendering (3 columns)
        int startIdx = currentPage * 6;
        int endIdx = Math.min(crateData.size(), startIdx + 6);

        int cardW = 100, cardH = 75, gapX = 15, gapY = 10;
        int gridStartX = cx - (cardW * 3 + gapX * 2) / 2;

        for (int i = startIdx; i < endIdx; i++) {
            int gridIdx = i - startIdx;
            int col = gridIdx % 3;
            int row = gridIdx / 3;
            int cardX = gridStartX + col * (cardW + gapX);
            int cardY = py + 35 + row * (cardH + gapY);
            drawCrateCard(ctx, cardX, cardY, crateData.get(i), mx, my);
        }
    }

    /**
     * Hover is tested against the same 100x75 rectangle the matching CardBtn covers. Ids
     * containing "elite" get the alternate accent and the ELITE badge; all others read STANDARD.
     */
    private void drawCrateCard(class_332 ctx, int x, int y, BackendSync.CrateInfo crate, int mx, int my) {
        int cardW = 100, cardH = 75;
        boolean hovered = mx >= x && mx < x + cardW && my >= y && my < y + cardH;

        int accent = crate.id.contains("elite") ? 0xFFFF4444 : 0xFF38BDF8;
        int bg = hovered ? 0xFF1E2D48 : 0xFF101928;
        int border = hovered ? C_GOLD : (accent | 0x88000000);

        ModernRenderer.drawRoundedRectWithBorder(ctx, x, y, cardW, cardH, 6, bg, border, hovered ? 2 : 1);

        // Accent
        ctx.method_25294(x + 4, y + 2, x + cardW - 4, y + 4, accent);

        // Name
        String name = crate.name;
        // Names over 14 characters are cut to 12 plus "..", so a 20-character name is shown as its
        // first 12 characters and two dots.
        if (name.length() > 14)
            name = name.substring(0, 12) + "..";
        ctx.method_25300(this.field_22793, name, x + cardW / 2, y + 10, C_WHITE);

        // Cost
        String costUnit = crate.cost > 1 ? " Jetons Itinérants" : " Jeton Itinérant";
        ctx.method_25300(this.field_22793, crate.cost + costUnit, x + cardW / 2, y + 28, C_GOLD);

        // Items count
        ctx.method_25300(this.field_22793, crate.item_count + " Objets", x + cardW / 2, y + 42, 0xFF8A8F9E);

        // Tiny status badge
        String badge = crate.id.contains("elite") ? "ELITE" : "STANDARD";
        ctx.method_25300(this.field_22793, badge, x + cardW / 2, y + 56, accent);
    }

    @Override
    public void method_25394(class_332 ctx, int mx, int my, float delta) {
        super.method_25394(ctx, mx, my, delta);
    }

    @Override
    public void method_25419() {
        // The sound is skipped when field_22787 is null; closing still goes through the
        // superclass.
        if (field_22787 != null) {
            field_22787.method_1483().method_4873(
                net.minecraft.class_1109.method_4757(net.velneza.sound.ModSounds.POKEMON_DOOR, 1.0f, 0.12f));
        }
        super.method_25419();
    }

    @Override
    public boolean method_25421() {
        return false;
    }

    /**
     * Rounded button used by this screen. It plays BUTTON_CLICK in place of the default click,
     * draws nothing when field_22764 is false, uses dim colours when field_22763 is false, and
     * hover colours when method_25367 or method_49606 is true. Text is centred and placed (height
     * - 8) / 2 from the top, so an 18-high button puts it 5 down.
     */
    private static class LBtn extends class_4185 {
        LBtn(int x, int y, int w, int h, class_2561 t, class_4185.class_4241 onPress) {
            super(x, y, w, h, t, onPress, class_4185.field_40754);
        }

        @Override
        public void method_25354(class_1144 sm) {
            sm.method_4873(
                net.minecraft.class_1109.method_4758(net.velneza.sound.ModSounds.BUTTON_CLICK, 1.0f));
        }

        @Override
        public void method_48579(class_332 ctx, int mouseX, int mouseY, float delta) {
            if (!field_22764)
                return;
            boolean hovered = method_25367() || method_49606();
            boolean active = field_22763;
            int bg = active ? (hovered ? 0xFF1E2D48 : 0xFF101928) : 0xFF0B101B;
            int border = active ? (hovered ? C_GOLD : 0x4038BDF8) : 0x2038BDF8;
            ModernRenderer.drawRoundedRectWithBorder(ctx, method_46426(), method_46427(), field_22758, field_22759, 4,
                    bg, border, 1);
            net.minecraft.class_2561 text = method_25369();
            if (text != null && !text.getString().isEmpty()) {
                int textColor = active ? (hovered ? 0xFFFFFFFF : 0xFFCBD5E1) : 0xFF475569;
                ctx.method_27534(net.minecraft.class_310.method_1551().field_1772, text,
                        method_46426() + field_22758 / 2, method_46427() + (field_22759 - 8) / 2, textColor);
            }
        }
    }

    /**
     * Click-only widget with empty text: its method_48579 draws nothing because method_25420
     * paints the card in the same place.
     */
    private static class CardBtn extends class_4185 {
        CardBtn(int x, int y, int w, int h, class_4185.class_4241 onPress) {
            super(x, y, w, h, class_2561.method_43473(), onPress, class_4185.field_40754);
        }

        @Override
        public void method_48579(class_332 ctx, int mx, int my, float delta) {
            // Handled manually in screen
        }

        @Override
        public void method_25354(class_1144 sm) {
            sm.method_4873(
                net.minecraft.class_1109.method_4757(net.velneza.sound.ModSounds.BUTTON_CLICK, 1.0f, 0.12f));
        }
    }
}
