/*
 * Runs a three-rock guessing game against the casino screen's token balance. The player sets a
 * stake and pays it to deal a round that hides the winning sprite under one random rock, then
 * picks a rock to reveal all three. Tokens are read and changed only through the parent screen.
 * Round state lives in pikaPos, selectedPos and revealed, where a pikaPos of -1 means no round has
 * been dealt yet. startNewGame and select flip which buttons are active, and method_25426 derives
 * the same active flags from that state whenever the widgets are rebuilt.
 */
package net.velneza.client.gui;

import java.util.Random;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.velneza.sound.ModSounds;
import net.minecraft.class_1109;
import net.minecraft.class_1144;
import net.minecraft.class_2561;
import net.minecraft.class_2960;
import net.minecraft.class_332;
import net.minecraft.class_4185;
import net.minecraft.class_437;

@Environment(EnvType.CLIENT)
public class LeagueCasinoPikaFind extends class_437 {
    private final LeagueCasinoScreen parent;

    private static final int PANEL_W = 360, PANEL_H = 240;
    private static final int CARD_W = 320, CARD_H = 180;
    private static final int C_PANEL = 0xFF171C2B, C_BORDER = 0xFF353D58, C_GOLD = 0xFFF5C842, C_WHITE = 0xFFECEAE2, C_RED = 0xFFE85555;

    /**
     * The stake moves in steps of 500 between MIN_BET and MAX_BET. The minus button acts only
     * above 500 and the plus button only below 20000, so starting from 500 the amount stays a
     * multiple of 500 in that range.
     */
    private int betAmount = 500;
    private final int MIN_BET = 500;
    private final int MAX_BET = 20000;
    private final int BET_STEP = 500;
    /**
     * Applied to the stake in select. Because startNewGame already took the stake, a winning 500
     * bet pays back 1250, a net gain of 750.
     */
    private final double MULTIPLIER = 2.5;
    private final Random random = new Random();

    /**
     * Index 0 to 2 of the winning rock once a round is dealt; -1 before the first round.
     */
    private int pikaPos = -1;
    private int selectedPos = -1;
    private boolean revealed = false;
    /**
     * Empty until a round is settled and cleared again when a new one is dealt; method_25420 shows
     * it in preference to the pick prompt.
     */
    private String lastResult = "";
    private int resultColor = C_WHITE;

    private class_4185 buyBtn, btnMinus, btnPlus;
    /**
     * Kept so each ChoiceBtn can find its own index by identity, and so round changes can toggle
     * all three buttons at once.
     */
    private ChoiceBtn[] choiceBtns = new ChoiceBtn[3];

    public LeagueCasinoPikaFind(LeagueCasinoScreen parent) {
        super(class_2561.method_43470("Pika-Find"));
        this.parent = parent;
    }

    @Override
    protected void method_25426() {
        method_37067();
        int cx = field_22789 / 2, cy = field_22790 / 2, px = cx - PANEL_W / 2, py = cy - PANEL_H / 2;

        this.method_37063(new LBtn(px + 10, py + 10, 60, 20, class_2561.method_43470("← Retour"), b -> field_22787.method_1507(parent)));

        // Hitboxes are 44 by 44 while each rock is drawn 84 by 70 around the same centre, so only
        // the middle of a rock takes clicks. The rock centres sit 75 apart, at cx-75, cx and
        // cx+75.
        int visualH = 70, clkW = 44, clkH = 44;
        int cardY = cy - 95;
        int sx1 = cx - 75, sx2 = cx, sx3 = cx + 75;
        // Hitbox vertically centered on the rocks
        int sy = cardY + 152;
        // With cardY = cy-95, sy is cy+57 and centerY is cy+22. That puts the buttons in the lower
        // part of the card, which is drawn from cy-95 to cy+85.
        int centerY = sy - visualH/2;
        choiceBtns[0] = this.method_37063(new ChoiceBtn(sx1 - clkW/2, centerY - clkH/2, clkW, clkH, class_2561.method_43470("?"), b -> { if(!revealed) select(0); }));
        choiceBtns[1] = this.method_37063(new ChoiceBtn(sx2 - clkW/2, centerY - clkH/2, clkW, clkH, class_2561.method_43470("?"), b -> { if(!revealed) select(1); }));
        choiceBtns[2] = this.method_37063(new ChoiceBtn(sx3 - clkW/2, centerY - clkH/2, clkW, clkH, class_2561.method_43470("?"), b -> { if(!revealed) select(2); }));
        // The choices are live only mid-round, when a round is dealt but not yet revealed. A
        // rebuild during a round therefore keeps them clickable.
        for (ChoiceBtn b : choiceBtns) b.field_22763 = !revealed && pikaPos != -1;

        btnMinus = this.method_37063(new LBtn(cx - 100, py + PANEL_H - 35, 30, 20, class_2561.method_43470("-"), b -> { if(betAmount > MIN_BET) betAmount -= BET_STEP; updateBetUI(); }));
        btnPlus = this.method_37063(new LBtn(cx + 70, py + PANEL_H - 35, 30, 20, class_2561.method_43470("+"), b -> { if(betAmount < MAX_BET) betAmount += BET_STEP; updateBetUI(); }));
        buyBtn = this.method_37063(new LBtn(cx - 60, py + PANEL_H - 35, 120, 20, class_2561.method_43470("Jouer (" + betAmount + "T)"), b -> startNewGame()));
        // Play is enabled before the first round and after a reveal, and disabled while a pick is
        // pending.
        buyBtn.field_22763 = revealed || pikaPos == -1;

        // Sets the play label to the current stake and applies the bet-button rules. Both need
        // buyBtn, btnMinus and btnPlus, which are created above.
        updateBetUI();
    }

    private void updateBetUI() {
        // The stake can be changed only while pikaPos is -1 and nothing is revealed.
        btnMinus.field_22763 = betAmount > MIN_BET && !revealed && pikaPos == -1;
        btnPlus.field_22763 = betAmount < MAX_BET && !revealed && pikaPos == -1;
        buyBtn.method_25355(class_2561.method_43470("Jouer (" + betAmount + "T)"));
    }

    private void startNewGame() {
        // With too few tokens the click does nothing: no charge, no round and no message.
        if (parent.getPlayerTokens() >= betAmount) {
            parent.addPlayerTokens(-betAmount);
            // The winning rock is picked uniformly after the stake is taken. The previous pick and
            // result are wiped so the rocks redraw hidden.
            pikaPos = random.nextInt(3);
            selectedPos = -1;
            revealed = false;
            lastResult = "";
            buyBtn.field_22763 = false;
            btnMinus.field_22763 = false;
            btnPlus.field_22763 = false;
            for (ChoiceBtn b : choiceBtns) b.field_22763 = true;
        }
    }

    private void select(int pos) {
        // Setting revealed first matters, because ChoiceBtn draws sprites instead of rocks as soon
        // as it is true, and the choice lambdas ignore clicks once it is set.
        this.selectedPos = pos;
        this.revealed = true;
        this.buyBtn.field_22763 = true; 
        // Runs after buyBtn is re-enabled, refreshing the play label. Because pikaPos is no longer
        // -1, the bet buttons stay inactive.
        updateBetUI();
        for (ChoiceBtn b : choiceBtns) b.field_22763 = false;

        if (selectedPos == pikaPos) {
            // The cast truncates, but any multiple of 500 times 2.5 is already a whole number;
            // 20000 gives 50000.
            int payout = (int)(betAmount * MULTIPLIER);
            parent.addPlayerTokens(payout);
            lastResult = "TROUVÉ ! +" + payout + "T";
            resultColor = 0xFF4DDB8A;
            if (field_22787 != null) {
                field_22787.method_1483().method_4873(class_1109.method_4757(ModSounds.CASINO_WIN, 1.0f, 0.12f));
            }
        } else {
            lastResult = "PERDU... C'était là !";
            resultColor = C_RED;
            if (field_22787 != null) {
                field_22787.method_1483().method_4873(class_1109.method_4757(ModSounds.WALL_BUMP, 1.0f, 0.4f));
            }
        }
    }

    /**
     * Textures in the velneza namespace: the card backdrop, the hidden rock, the sprite for the
     * winning rock and the sprite for the others.
     */
    private static final class_2960 TEX_BG = class_2960.method_60655("velneza", "textures/gui/casino/pikafind_bg.png");
    private static final class_2960 TEX_ROCK = class_2960.method_60655("velneza", "textures/gui/casino/pokefindrock.png");
    private static final class_2960 TEX_PIKA = class_2960.method_60655("velneza", "textures/gui/casino/pika_sprite.png");
    private static final class_2960 TEX_EVEE = class_2960.method_60655("velneza", "textures/gui/casino/evee_sprite.png");

    @Override
    public void method_25420 (class_332 ctx, int mx, int my, float delta) {
        int cx = field_22789 / 2, cy = field_22790 / 2, px = cx - PANEL_W / 2, py = cy - PANEL_H / 2;
        ctx.method_25294(px, py, px + PANEL_W, py + PANEL_H, C_PANEL);
        LeagueCasinoScreen.renderGlobalBackground(ctx, px, py, PANEL_W, PANEL_H);
        
        ctx.method_25294(px, py, px + PANEL_W, py + 1, C_BORDER); ctx.method_25294(px, py + PANEL_H - 1, px + PANEL_W, py + PANEL_H, C_BORDER);
        ctx.method_25294(px, py, px + 1, py + PANEL_H, C_BORDER); ctx.method_25294(px + PANEL_W - 1, py, px + PANEL_W, py + PANEL_H, C_BORDER);

        ctx.method_51433(field_22793, "Tokens: " + parent.getPlayerTokens(), px + 10, py + 12, C_GOLD, false);

        // cardY is cy-95 for the 180-high card, the same origin the choice buttons are placed
        // against in method_25426.
        int cardX = cx - CARD_W / 2, cardY = cy - CARD_H / 2 - 5;
        
        // Border and Background
        ctx.method_25294(cardX - 1, cardY - 1, cardX + CARD_W + 1, cardY + CARD_H + 1, C_BORDER);
        // The drawn region and the texture size both equal the card size, so the whole image is
        // drawn once at 1:1.
        ctx.method_25290(TEX_BG, cardX, cardY, 0.0f, 0.0f, CARD_W, CARD_H, CARD_W, CARD_H);

        // After a round the result replaces the prompt; the prompt appears only while a dealt
        // round awaits a pick.
        if (!lastResult.isEmpty()) ctx.method_25300(field_22793, lastResult, cx, cardY + CARD_H - 15, resultColor);
        else if (!revealed && pikaPos != -1) ctx.method_25300(field_22793, "Choisissez un rocher !", cx, cardY + CARD_H - 15, C_WHITE);
    }

    @Override
    public void method_25394(class_332 ctx, int mx, int my, float delta) {
        super.method_25394(ctx, mx, my, delta);
    }

    @Override
    public void method_25419() {
        // Plays the door sound, then hands over to the default close.
        if (field_22787 != null) field_22787.method_1483().method_4873(class_1109.method_4757(ModSounds.POKEMON_DOOR, 1.0f, 0.12f));
        super.method_25419();
    }

    /**
     * Returning false keeps the game running behind this screen.
     */
    @Override public boolean method_25421 () { return false; }

    /**
     * Non-static so it can read choiceBtns, revealed, pikaPos and selectedPos from the enclosing
     * screen.
     */
    private class ChoiceBtn extends class_4185 {
        private final int visualW = 84, visualH = 70;
        protected ChoiceBtn(int x,int y,int w,int h,class_2561 m,class_4185.class_4241 p){super(x,y,w,h,m,p,field_40754);}
        @Override public void method_48579(class_332 ctx, int mx, int my, float d) {
            // The index comes from comparing this button with the array entries by reference; it
            // stays -1 if the button is not in choiceBtns.
            int index = -1; for(int i=0; i<3; i++) if(choiceBtns[i] == this) index = i;
            int cx = method_46426() + field_22758/2, cy = method_46427() + field_22759/2;
            int renderX = cx - visualW/2, renderY = cy - visualH/2;

            if (revealed) {
                // After the reveal every slot shows a 64 by 64 sprite: the winning sprite at
                // pikaPos and the other sprite everywhere else.
                class_2960 sprite = (index == pikaPos) ? TEX_PIKA : TEX_EVEE;
                int sW = 64, sH = 64;
                ctx.method_25290(sprite, cx - sW/2, cy - sH/2, 0.0f, 0.0f, sW, sH, sW, sH);
                // A red 1-pixel frame the size of the rock marks only a wrong pick; a correct pick
                // gets no frame.
                if (index == selectedPos && index != pikaPos) {
                    int th = 1; ctx.method_25294(renderX, renderY, renderX + visualW, renderY + th, C_RED); ctx.method_25294(renderX, renderY + visualH - th, renderX + visualW, renderY + visualH, C_RED);
                    ctx.method_25294(renderX, renderY, renderX + th, renderY + visualH, C_RED); ctx.method_25294(renderX + visualW - th, renderY, renderX + visualW, renderY + visualH, C_RED);
                }
            } else {
                ctx.method_25290(TEX_ROCK, renderX, renderY, 0.0f, 0.0f, visualW, visualH, visualW, visualH);
                // The hover highlight is drawn only while the rocks are hidden.
                if (this.method_49606()) { ctx.method_25294(renderX, renderY, renderX + visualW, renderY + visualH, 0x30FFFFFF); }
            }
        }
        @Override public void method_25354(class_1144 sm){sm.method_4873(class_1109.method_4757(ModSounds.BUTTON_CLICK, 1.0f, 0.12f));}
    }

    /**
     * A button that only replaces the default click sound with the mod's click sound.
     */
    private class LBtn extends class_4185 {
        protected LBtn(int x,int y,int w,int h,class_2561 m,class_4185.class_4241 p){super(x,y,w,h,m,p,field_40754);}
        @Override public void method_25354(class_1144 sm){sm.method_4873(class_1109.method_4757(ModSounds.BUTTON_CLICK, 1.0f, 0.12f));}
    }
}
