/*
 * Shows a panel of treasure maps fetched from BackendSync as up to two clickable cards, each of
 * which opens a LeagueCasinoTreasure for its map. The first run of method_25426 only starts the
 * fetch. When the fetch succeeds or fails, the callback schedules method_25426 again, which now
 * sees fetched or error set and builds the card buttons. Drawing chooses between a loading line,
 * an error line and the cards. The card text is painted by method_25420, while CardBtn only adds a
 * hover tint over the same rectangle.
 */
package net.velneza.client.gui;

import java.util.ArrayList;
import java.util.List;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.velneza.network.BackendSync;
import net.velneza.sound.ModSounds;
import net.minecraft.class_1109;
import net.minecraft.class_1144;
import net.minecraft.class_2561;
import net.minecraft.class_332;
import net.minecraft.class_4185;
import net.minecraft.class_437;

@Environment(EnvType.CLIENT)
public class LeagueCasinoTreasureSelect extends class_437 {

    private final LeagueCasinoScreen parent;
    
    private static final int PANEL_W = 380;
    private static final int PANEL_H = 220;
    private static final int C_PANEL  = 0xFF171C2B;
    private static final int C_BORDER = 0xFF353D58;
    private static final int C_GOLD   = 0xFFF5C842;
    private static final int C_WHITE  = 0xFFECEAE2;
    private static final int CARD_W   = 150;
    private static final int CARD_H   = 140;
    private static final int CARD_GAP = 30;

    /**
     * Replaced wholesale by the fetch result; only its first two entries are shown.
     */
    private List<BackendSync.TreasureMapInfo> mapData = new ArrayList<>();
    /**
     * loading blocks overlapping fetches. fetched and error together decide whether method_25426
     * fetches or builds cards.
     */
    private boolean loading = false;
    private String error = null;
    private boolean fetched = false;

    public LeagueCasinoTreasureSelect(LeagueCasinoScreen parent) {
        super(class_2561.method_43470("Chasse au Trésor"));
        this.parent = parent;
    }

    private void fetchData() {
        // A call made while a request is pending returns at once.
        if (loading) return;
        loading = true;
        error = null;
        BackendSync.fetchTreasureMapsAsync(data -> {
            mapData = data;
            fetched = true;
            loading = false;
            // Re-running method_25426 through execute rebuilds the widgets now that data is
            // present.
            if (field_22787 != null) field_22787.execute(this::method_25426);
        }, err -> {
            // After an error, fetched stays false but error is set, so the rerun does not fetch
            // again and the error stays on screen.
            error = err;
            loading = false;
            if (field_22787 != null) field_22787.execute(this::method_25426);
        });
    }

    @Override
    protected void method_25426() {
        method_37067();
        int cx = field_22789 / 2;
        int cy = field_22790 / 2;
        int px = cx - PANEL_W / 2;
        int py = cy - PANEL_H / 2;
        
        method_37063(new LBtn(px + 8, py + 8, 55, 18, class_2561.method_43470("← Retour"), btn -> field_22787.method_1507(parent)));

        // With no data and no error yet, the fetch starts and only the back button exists for now.
        if (!fetched && error == null) { 
            fetchData(); 
            return; 
        }
        // An error or an empty list leaves no cards to add.
        if (mapData.isEmpty()) return;

        // Cards are centred as a group: two give totalW = 150 * 2 + 30 = 330, so sx = cx - 165,
        // and one gives 150 with no gap.
        int cardsToShow = Math.min(2, mapData.size());
        int totalW = (CARD_W * cardsToShow) + (CARD_GAP * (cardsToShow - 1));
        int sx = cx - totalW / 2;
        int sy = cy - CARD_H / 2 + 10;

        for (int i = 0; i < cardsToShow; i++) {
            BackendSync.TreasureMapInfo map = mapData.get(i);
            int x = sx + i * (CARD_W + CARD_GAP);
            // Each button captures its own map and passes the same parent to the map screen.
            method_37063(new CardBtn(x, sy, CARD_W, CARD_H, b -> field_22787.method_1507(new LeagueCasinoTreasure(parent, map))));
        }
    }

    @Override
    public void method_25420(class_332 ctx, int mx, int my, float delta) {
        int cx = field_22789 / 2;
        int cy = field_22790 / 2;
        int px = cx - PANEL_W / 2;
        int py = cy - PANEL_H / 2;
        
        ctx.method_25294(px, py, px + PANEL_W, py + PANEL_H, C_PANEL);
        LeagueCasinoScreen.renderGlobalBackground(ctx, px, py, PANEL_W, PANEL_H);
        ctx.method_25294(px, py, px + PANEL_W, py + 1, C_BORDER);
        ctx.method_25294(px, py + PANEL_H - 1, px + PANEL_W, py + PANEL_H, C_BORDER);
        ctx.method_25294(px, py, px + 1, py + PANEL_H, C_BORDER);
        ctx.method_25294(px + PANEL_W - 1, py, px + PANEL_W, py + PANEL_H, C_BORDER);
        
        ctx.method_25300(field_22793, "CHASSE AU TRÉSOR", cx, py + 12, C_GOLD);
        
        // The loading and error states return early, so no cards are painted under them.
        if (loading) {
            ctx.method_25300(field_22793, "Chargement...", cx, cy, C_WHITE);
            return;
        }
        if (error != null) {
            ctx.method_25300(field_22793, "Erreur: " + error, cx, cy, 0xFFFF4444);
            return;
        }

        // Same layout math as method_25426, so painted cards line up with their CardBtn areas. An
        // empty list gives zero cards and skips the loop.
        int cardsToShow = Math.min(2, mapData.size());
        int totalW = (CARD_W * cardsToShow) + (CARD_GAP * (cardsToShow - 1));
        int sx = cx - totalW / 2;
        int sy = cy - CARD_H / 2 + 10;

        for (int i = 0; i < cardsToShow; i++) {
            drawMapCard(ctx, sx + i * (CARD_W + CARD_GAP), sy, mapData.get(i));
        }
    }
    
    private void drawMapCard(class_332 ctx, int x, int y, BackendSync.TreasureMapInfo map) {
        // Any map whose id contains "premium" gets the alternate frame and title colour.
        int color = map.id.contains("premium") ? 0xFFFFD700 : 0xFF4DDB8A;
        ctx.method_25294(x, y, x + CARD_W, y + CARD_H, 0xFF11141E);
        ctx.method_25294(x, y, x + CARD_W, y + 1, color);
        ctx.method_25294(x, y + CARD_H - 1, x + CARD_W, y + CARD_H, color);
        ctx.method_25294(x, y, x + 1, y + CARD_H, color);
        ctx.method_25294(x + CARD_W - 1, y, x + CARD_W, y + CARD_H, color);
        
        ctx.method_25300(field_22793, map.name, x + CARD_W / 2, y + 10, color);
        ctx.method_25300(field_22793, "Clic: " + map.cost_per_click + "T", x + CARD_W / 2, y + 25, C_WHITE);
        // grid_size is shown as received, even when it is 0 or less, although the map screen then
        // falls back to 10.
        ctx.method_25300(field_22793, "Grille: " + map.grid_size + "x" + map.grid_size, x + CARD_W / 2, y + 45, 0xFF8A8F9E);
        
        ctx.method_25300(field_22793, "Explorez la carte !", x + CARD_W / 2, y + 60, 0xFF3BAFFF);
        
        ctx.method_25300(field_22793, "CLIQUEZ POUR JOUER", x + CARD_W / 2, y + CARD_H - 15, C_GOLD);
    }

    private static class LBtn extends class_4185 {
        protected LBtn(int x, int y, int w, int h, class_2561 msg, class_4185.class_4241 press) {
            super(x, y, w, h, msg, press, field_40754);
        }
        @Override public void method_25354(class_1144 sm) {
            sm.method_4873(class_1109.method_4757(ModSounds.BUTTON_CLICK, 1.0F, 0.12F));
        }
    }

    /**
     * An empty label and a draw method that only tints on hover leave the card's look to
     * drawMapCard.
     */
    private static class CardBtn extends class_4185 {
        protected CardBtn(int x, int y, int w, int h, class_4185.class_4241 press) {
            super(x, y, w, h, class_2561.method_43473(), press, field_40754);
        }
        @Override public void method_25354(class_1144 sm) {
            sm.method_4873(class_1109.method_4757(ModSounds.BUTTON_CLICK, 1.0F, 0.12F));
        }
        @Override protected void method_48579(class_332 ctx, int mx2, int my2, float delta) {
            if (method_49606()) ctx.method_25294(method_46426(), method_46427(), method_46426() + field_22758, method_46427() + field_22759, 0x30FFFFFF);
        }
    }
}
