/*
 * Builds a token shop panel. On setup it asks BackendSync for the player's P$ and LWC balances,
 * the market price and the token count, then lays out eight pack buttons in a three-column grid.
 * Each pack is priced in P$ and converted to LWC by dividing by the market price. A purchase goes
 * ahead only when the locally held LWC balance covers it. The screen keeps its own copies of
 * balance, price and tokens, and pushes every token change into the parent LeagueCasinoScreen,
 * which the back button reopens.
 */
package net.velneza.client.gui;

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
public class LeagueCasinoStore extends class_437 {
    /**
     * Source of the starting token count and target of every token update made on this screen.
     */
    private final LeagueCasinoScreen parent;
    
    private static final int PANEL_W = 300;
    private static final int PANEL_H = 200;
    private static final int C_PANEL  = 0xFF171C2B;
    private static final int C_BORDER = 0xFF353D58;
    private static final int C_GOLD   = 0xFFF5C842;
    private static final int C_WHITE  = 0xFFECEAE2;
    private static final int C_GREEN  = 0xFF4DDB8A;
    private static final int C_MUTED  = 0xFF8A8F9E;
    
    /**
     * Until the fetch answers, LWC is 0, so every pack draws as unaffordable.
     */
    private double pPokeDollars = 0;
    private double pLwcBalance = 0;
    /**
     * Divisor for every P$-to-LWC conversion, 100 until the fetch replaces it. A market price of 0
     * would make the LWC cost Infinity, which no finite balance can afford.
     */
    private double mPrice = 100;
    private int playerTokens = 0;
    
    public LeagueCasinoStore(LeagueCasinoScreen parent) {
        super(class_2561.method_43470("Boutique de Jetons"));
        this.parent = parent;
        // Seeds the count from the parent so a number shows before the backend reply arrives.
        this.playerTokens = parent.getPlayerTokens();
    }
    
    @Override
    protected void method_25426() {
        method_37067();
        // Player id as a lowercase string with the UUID dashes removed. It is the form passed to
        // both backend calls here.
        String uuid = field_22787.method_1548().method_44717().toString().replace("-", "").toLowerCase();
        String name = field_22787.method_1548().method_1676();
        // Each run of method_25426 starts a fresh fetch. The response overwrites all four local
        // values and copies the tokens into the parent. The error callback is empty, so on failure
        // the defaults stay.
        BackendSync.fetchBalanceAsync(uuid, name, res -> {
            pPokeDollars = res.pokedollar_balance;
            pLwcBalance = res.lwc_balance;
            mPrice = res.market_price;
            playerTokens = res.tokens;
            parent.setPlayerTokens(res.tokens);
        }, err -> {});
        
        int centerX = field_22789 / 2;
        int centerY = field_22790 / 2;
        // The panel is centred: on a 400-wide screen, panelX = 200 - 150 = 50. method_25420
        // repeats this math, so the two must change together.
        int panelX = centerX - PANEL_W / 2;
        int panelY = centerY - PANEL_H / 2;
        
        method_37063(new LeagueButton(panelX + 10, panelY + 10, 60, 20, class_2561.method_43470("← Retour"), btn -> field_22787.method_1507(parent)));
        
        int gX = panelX + 30, gY = panelY + 50;
        int bw = 70, bh = 30, xSpacing = 80, ySpacing = 40;
        
        // Packs de jetons : {coût en P$, jetons}
        // Avec un prix de base de 100, 50 jetons coûtent 5000 P$.
        // Jackpot : 1M P$ pour 11000 tokens.
        int[][] packs = {
            {5000, 50}, {10000, 100}, {25000, 250},    // Starters
            {50000, 500}, {100000, 1000}, {250000, 2550}, // Mid-range
            {500000, 5200}, {1000000, 11000}            // High-tier (Jackpot)
        };
        
        for (int i = 0; i < packs.length; i++) {
            // Pack i goes to row i / 3 and column i % 3. For example, i = 4 gives x = gX + 80 and
            // y = gY + 40. The eight packs fill rows of 3, 3 and 2.
            int row = i / 3, col = i % 3;
            int cost = packs[i][0];
            int tokens = packs[i][1];
            method_37063(new PackButton(gX + col * xSpacing, gY + row * ySpacing, bw, bh, cost, tokens, btn -> {
                // The price is read at click time, so a price that arrived after the button was
                // built is used. For example, 5000 P$ at price 100 costs 50.0 LWC.
                double lwcCost = cost / mPrice;
                // When the balance is too low, the click does nothing.
                if (pLwcBalance >= lwcCost) {
                    // Balance and tokens change locally and in the parent before buyTokensAsync
                    // answers. Both of its callbacks are empty, so the reply never adjusts these
                    // values.
                    pLwcBalance -= lwcCost;
                    playerTokens += tokens;
                    parent.setPlayerTokens(playerTokens);
                    // Only the P$ cost is sent; the token amount is not part of the request.
                    BackendSync.buyTokensAsync(uuid, cost, res -> {}, err -> {});
                }
            }));
        }
    }
    
    @Override
    public void method_25420(class_332 ctx, int mx, int my, float delta) {
        int centerX = field_22789 / 2, centerY = field_22790 / 2;
        int panelX = centerX - PANEL_W / 2, panelY = centerY - PANEL_H / 2;
        
        ctx.method_25294(panelX, panelY, panelX + PANEL_W, panelY + PANEL_H, C_PANEL);
        LeagueCasinoScreen.renderGlobalBackground(ctx, panelX, panelY, PANEL_W, PANEL_H);
        ctx.method_25294(panelX, panelY, panelX + PANEL_W, panelY + 1, C_BORDER);
        ctx.method_25294(panelX, panelY + PANEL_H - 1, panelX + PANEL_W, panelY + PANEL_H, C_BORDER);
        ctx.method_25294(panelX, panelY, panelX + 1, panelY + PANEL_H, C_BORDER);
        ctx.method_25294(panelX + PANEL_W - 1, panelY, panelX + PANEL_W, panelY + PANEL_H, C_BORDER);
        
        ctx.method_25300(field_22793, "ECHANGE DE JETONS", centerX, panelY + 15, C_GOLD);
        
        // LWC is shown to four decimals, and its P$ worth is balance times price. For example, 2.5
        // LWC at 100 shows "(250 P$)".
        String lwcStr = String.format("%.4f LWC", pLwcBalance);
        String p$Str = String.format("(%.0f P$)", pLwcBalance * mPrice);
        int rightX = panelX + PANEL_W - 15;
        // Each string is right-aligned 15 px inside the panel edge by subtracting its measured
        // width.
        ctx.method_51433(field_22793, lwcStr, rightX - field_22793.method_1727(lwcStr), panelY + 10, C_GOLD, false);
        ctx.method_51433(field_22793, p$Str, rightX - field_22793.method_1727(p$Str), panelY + 20, C_MUTED, false);
        
        String tStr = playerTokens + " Tokens";
        ctx.method_51433(field_22793, tStr, panelX + 80, panelY + 15, C_GREEN, false);
    }
    
    @Override
    public void method_25394(class_332 ctx, int mx, int my, float delta) {
        super.method_25394(ctx, mx, my, delta);
    }
    
    /**
     * An inner class, so that each frame reads the outer screen's current balance and price. Cost
     * and tokens are fixed per button.
     */
    private class PackButton extends class_4185 {
        private final int cost, tokens;
        public PackButton(int x, int y, int width, int height, int cost, int tokens, class_4185.class_4241 onPress) {
            // The label given here is not drawn by method_48579, which writes its own three lines.
            super(x, y, width, height, class_2561.method_43470(tokens + "T"), onPress, field_40754);
            this.cost = cost;
            this.tokens = tokens;
        }
        @Override
        public void method_25354(class_1144 soundManager) {
            soundManager.method_4873(class_1109.method_4757(ModSounds.BUTTON_CLICK, 1.0F, 0.12F));
        }
        @Override
        public void method_48579(class_332 ctx, int mx, int my, float delta) {
            boolean hovered = method_25367() || method_49606();
            double lwcCost = cost / mPrice;
            boolean canAfford = pLwcBalance >= lwcCost;
            // Hover lightens the fill only when the pack is affordable. The next check then
            // replaces any fill with the darkest one when it is not.
            int bg = hovered && canAfford ? 0xFF2A334C : 0xFF1E2638;
            if (!canAfford) bg = 0xFF11141E; // Plus sombre si pas assez
            
            // Painting the full rectangle in the border colour and then the fill inset by 1 px
            // leaves a 1 px frame.
            ctx.method_25294(method_46426(), method_46427(), method_46426() + field_22758, method_46427() + field_22759, C_BORDER);
            ctx.method_25294(method_46426()+1, method_46427()+1, method_46426() + field_22758-1, method_46427() + field_22759-1, bg);
            // Three centred lines at offsets 2, 12 and 21 px show tokens, P$ cost and the LWC cost
            // to three decimals.
            ctx.method_25300(LeagueCasinoStore.this.field_22787.field_1772, tokens + " Tokens", method_46426() + field_22758 / 2, method_46427() + 2, canAfford ? C_GOLD : C_MUTED);
            ctx.method_25300(LeagueCasinoStore.this.field_22787.field_1772, cost + " P$", method_46426() + field_22758 / 2, method_46427() + 12, canAfford ? C_GREEN : 0xFF880000);
            ctx.method_25300(LeagueCasinoStore.this.field_22787.field_1772, String.format("%.3f LWC", lwcCost), method_46426() + field_22758 / 2, method_46427() + 21, 0xFF707070);
        }
    }

    @Override public void method_25419() {
        // Plays the door sound before the base close runs.
        if (field_22787 != null) field_22787.method_1483().method_4873(class_1109.method_4757(ModSounds.POKEMON_DOOR, 1.0F, 0.12F));
        super.method_25419();
    }
    @Override public boolean method_25421() { return false; }

    /**
     * Back button whose click sound omits the pitch argument that PackButton passes.
     */
    private static class LeagueButton extends class_4185 {
        protected LeagueButton(int x, int y, int width, int height, class_2561 message, class_4185.class_4241 onPress) {
            super(x, y, width, height, message, onPress, field_40754);
        }
        @Override
        public void method_25354(class_1144 soundManager) {
            soundManager.method_4873(class_1109.method_4758(ModSounds.BUTTON_CLICK, 1.0F));
        }
    }
}
