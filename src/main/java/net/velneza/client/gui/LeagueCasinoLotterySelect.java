/*
 * Shows a lottery ticket chooser on top of the casino screen. On its first layout it asks
 * BackendSync for the lottery types, then shows at most two clickable cards, each opening a
 * LeagueCasinoLottery for that type. Fetching and layout are linked through the loading, loaded
 * and error fields. Each backend callback re-runs the layout through the client, when one is set,
 * so the cards or the error appear once the answer arrives. Card art is painted in the background
 * pass, while invisible buttons laid over the same rectangles take the clicks.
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
public class LeagueCasinoLotterySelect extends class_437 {
    private final LeagueCasinoScreen parent;

    private static final int PANEL_W=380, PANEL_H=220;
    private static final int C_PANEL=0xFF171C2B, C_BORDER=0xFF353D58, C_GOLD=0xFFF5C842, C_WHITE=0xFFECEAE2;
    private static final int CARD_W=150, CARD_H=140, CARD_GAP=30;
    
    /**
     * Filled only by the fetch callback and empty until then; a loaded but empty list shows no
     * cards.
     */
    private List<BackendSync.LotteryType> ticketData = new ArrayList<>();
    private boolean loading = false;
    private boolean loaded = false;
    private String error = null;

    public LeagueCasinoLotterySelect(LeagueCasinoScreen parent) { super(class_2561.method_43470("Choix de Ticket")); this.parent = parent; }

    /**
     * The loading flag stops a second layout pass from starting another request while one is
     * pending. Both callbacks clear loading and pass method_25426 to the client's execute, so the
     * widgets are rebuilt there rather than inside the callback. If the client field is null, the
     * fields are still updated but no rebuild happens.
     */
    private void fetchData() {
        if (loading) return;
        loading = true;
        error = null;
        BackendSync.fetchLotteryTypesAsync(data -> {
            this.ticketData = data;
            this.loaded = true;
            this.loading = false;
            if (field_22787 != null) field_22787.execute(this::method_25426);
        }, err -> {
            this.error = err;
            this.loading = false;
            if (field_22787 != null) field_22787.execute(this::method_25426);
        });
    }

    @Override protected void method_25426() {
        // Clearing the old widgets first lets this method run again after a fetch or a resize
        // without stacking duplicate buttons.
        method_37067();
        int cx = field_22789/2, cy = field_22790/2, px = cx-PANEL_W/2, py = cy-PANEL_H/2;
        this.method_37063(new LBtn(px+8, py+8, 55, 18, class_2561.method_43470("← Retour"), b -> field_22787.method_1507(parent)));
        
        // Only the first pass fetches, because error is set after a failure and loaded after a
        // success, so a later rebuild never refetches. Returning here leaves just the back button
        // while the request is pending.
        if (!loaded && ticketData.isEmpty() && error == null) { fetchData(); return; }
        if (ticketData.isEmpty()) return;

        // This layout must match the one in method_25420, since the buttons are invisible and the
        // cards are drawn there. With two types, totalW = 2*150 + 30 = 330, so the cards start at
        // cx-165 and fit inside the 380-wide panel; sy works out to cy-60.
        int cardsToShow = Math.min(2, ticketData.size());
        int totalW = cardsToShow * CARD_W + (cardsToShow - 1) * CARD_GAP;
        int sx = cx - totalW/2;
        int sy = cy - 70 + 10;

        int i = 0;
        for (net.velneza.network.BackendSync.LotteryType type : ticketData) {
            if (i >= 2) break;
            int x = sx + i * (CARD_W + CARD_GAP);
            // The lambda captures this loop's type, so each card opens the lottery for its own
            // entry and passes the same parent screen for the way back.
            this.method_37063(new CardBtn(x, sy, CARD_W, CARD_H, b -> field_22787.method_1507(new LeagueCasinoLottery(parent, type))));
            i++;
        }
    }

    @Override public void method_25420(class_332 ctx, int mx, int my, float d) {
        int cx = field_22789/2, cy = field_22790/2, px = cx - PANEL_W/2, py = cy - PANEL_H/2;
        ctx.method_25294(px, py, px+PANEL_W, py+PANEL_H, C_PANEL);
        LeagueCasinoScreen.renderGlobalBackground(ctx, px, py, PANEL_W, PANEL_H);
        ctx.method_25294(px, py, px+PANEL_W, py+1, C_BORDER); ctx.method_25294(px, py+PANEL_H-1, px+PANEL_W, py+PANEL_H, C_BORDER); ctx.method_25294(px, py, px+1, py+PANEL_H, C_BORDER); ctx.method_25294(px+PANEL_W-1, py, px+PANEL_W, py+PANEL_H, C_BORDER);
        ctx.method_25300(field_22793, "LOTERIE - CHOIX DU TICKET", cx, py + 12, C_GOLD);

        // Loading takes precedence over an error, and an error replaces the cards. A loaded but
        // empty list reaches the last branch with cardsToShow 0 and draws nothing.
        if (loading) {
            ctx.method_25300(field_22793, "Chargement...", cx, cy, C_WHITE);
        } else if (error != null) {
            ctx.method_25300(field_22793, "Erreur: " + error, cx, cy, 0xFFFF4444);
        } else {
            int cardsToShow = Math.min(2, ticketData.size());
            int totalW = cardsToShow * CARD_W + (cardsToShow - 1) * CARD_GAP;
            int sx = cx - totalW/2;
            int sy = cy - 70 + 10;

            for(int i=0; i<cardsToShow; i++) {
                drawTicketCard(ctx, sx + i * (CARD_W + CARD_GAP), sy, ticketData.get(i));
            }
        }
    }

    private void drawTicketCard(class_332 ctx, int x, int y, net.velneza.network.BackendSync.LotteryType type) {
        // Any id containing "premium" gets a gold frame and title; every other type is blue.
        int color = type.id.contains("premium") ? 0xFFFFD700 : 0xFF3BAFFF;
        ctx.method_25294(x, y, x+CARD_W, y+CARD_H, 0xFF11141E);
        ctx.method_25294(x, y, x+CARD_W, y+1, color); ctx.method_25294(x, y+CARD_H-1, x+CARD_W, y+CARD_H, color); ctx.method_25294(x, y, x+1, y+CARD_H, color); ctx.method_25294(x+CARD_W-1, y, x+CARD_W, y+CARD_H, color);
        ctx.method_25300(field_22793, type.name, x + CARD_W/2, y + 10, color);
        ctx.method_25300(field_22793, "Coût: " + type.cost + "T", x + CARD_W/2, y + 25, C_WHITE);
        
        int oy = y + 45;
        ctx.method_25300(field_22793, "Lots variés", x + CARD_W/2, oy, 0xFF4DDB8A); oy += 12;
        ctx.method_25300(field_22793, type.zones_count + " Zones à gratter", x + CARD_W/2, oy, 0xFF8A8F9E); oy += 12;
        
        ctx.method_25300(field_22793, "CLIQUEZ POUR JOUER", x + CARD_W/2, y + CARD_H - 15, C_GOLD);
    }

    /**
     * A plain button that only swaps the default click sound for the mod's own.
     */
    private static class LBtn extends class_4185 {
        protected LBtn(int x,int y,int w,int h,class_2561 m,class_4185.class_4241 p){super(x,y,w,h,m,p,field_40754);}
        @Override public void method_25354(class_1144 sm){sm.method_4873(class_1109.method_4757(ModSounds.BUTTON_CLICK, 1.0f, 0.12f));}
    }
    /**
     * It has an empty label and draws nothing but a translucent white overlay while hovered, so
     * the card painted underneath stays visible.
     */
    private static class CardBtn extends class_4185 {
        protected CardBtn(int x,int y,int w,int h,class_4185.class_4241 p){super(x,y,w,h,class_2561.method_43473(),p,field_40754);}
        @Override public void method_25354(class_1144 sm){sm.method_4873(class_1109.method_4757(ModSounds.BUTTON_CLICK, 1.0f, 0.12f));}
        @Override protected void method_48579(class_332 ctx,int mx,int my,float d){if(this.method_49606())ctx.method_25294(method_46426(),method_46427(),method_46426()+field_22758,method_46427()+field_22759,0x30FFFFFF);}
    }
}
