/*
 * Roulette screen opened from a parent LeagueCasinoScreen, whose token balance it reads and
 * updates. The player picks a stake and one of 41 bet ids on a table of buttons. The spin button
 * then sends the bet to BackendSync.playRouletteAsync, and the reply sets the winning number and
 * the new balance and starts a five-second reel animation. drawWheel, called from method_25420,
 * scrolls a strip built by generateScrollSequence so that it stops on that number, then calls
 * checkWin once to score the bet and show the result. Bet and stake changes are ignored while
 * isSpinning is true.
 */
package net.velneza.client.gui;

import java.util.Random;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.velneza.network.BackendSync;
import net.velneza.sound.ModSounds;
import net.minecraft.class_1109;
import net.minecraft.class_1144;
import net.minecraft.class_2561;
import net.minecraft.class_310;
import net.minecraft.class_332;
import net.minecraft.class_4185;
import net.minecraft.class_437;

@Environment(EnvType.CLIENT)
public class LeagueCasinoRoulette extends class_437 {

    private final LeagueCasinoScreen parent;

    private static final int PANEL_W = 400, PANEL_H = 260;
    private static final int C_PANEL = 0xFF171C2B, C_BORDER = 0xFF353D58;
    private static final int C_GOLD = 0xFFF5C842, C_WHITE = 0xFFECEAE2;
    private static final int C_RED = 0xFFE85555, C_BLACK = 0xFF222222;
    private static final int C_GREEN = 0xFF4DDB8A;

    /**
     * Stake in tokens. The quick buttons set it to 10, 100, 500 or 1000, and it is checked against
     * the parent's balance before each spin.
     */
    private int currentBetAmount = 100;
    /**
     * Selected bet id: -1 for none, 0 and 1–36 for a single number, 37 red, 38 black, 39 even, 40
     * odd. checkWin reads it with exactly this meaning.
     */
    private int currentBetType = -1;
    private String currentBetName = "Aucun";
    /**
     * True only while the reel animates. awaitingResult covers the earlier wait for the backend
     * reply, and the spin button refuses to act in either state.
     */
    private boolean isSpinning = false;
    private boolean awaitingResult = false;
    /**
     * Wall-clock millisecond start of the animation; drawWheel measures elapsed time from it
     * against SPIN_DURATION.
     */
    private long spinStartTime = 0;
    private final int SPIN_DURATION = 5000;
    /**
     * Winning number from the backend, -1 until the first reply. While it is -1 and scrollSequence
     * is null, drawWheel shows the waiting text.
     */
    private int finalNumber = -1;
    private String lastResult = "";
    private int lastResultColor = C_WHITE;
    private final Random random = new Random();
    
    /**
     * Pockets in wheel order: 37 entries, each of 0–36 once. generateScrollSequence walks it
     * cyclically, so neighbours on the strip match neighbours on the wheel.
     */
    private final int[] ROULETTE_NUMBERS = {0, 32, 15, 19, 4, 21, 2, 25, 17, 34, 6, 27, 13, 36, 11, 30, 8, 23, 10, 5, 24, 16, 33, 1, 20, 14, 31, 9, 22, 18, 29, 7, 28, 12, 35, 3, 26};
    /**
     * Null until the first successful reply. After that it holds the strip drawn left to right
     * across the reel.
     */
    private int[] scrollSequence;

    public LeagueCasinoRoulette(LeagueCasinoScreen parent) {
        super(class_2561.method_43470("Roulette"));
        this.parent = parent;
    }

    @Override
    protected void method_25426() {
        this.method_37067();
        int centerX = field_22789 / 2;
        int centerY = field_22790 / 2;

        // The panel is 400 by 260 and centred on the screen; every widget position is an offset
        // from its top-left corner.
        int panelX = centerX - PANEL_W / 2; int panelY = centerY - PANEL_H / 2;

        // The back button ignores presses while isSpinning is true.
        this.method_37063(new LeagueButton(panelX + 10, panelY + 10, 60, 20, class_2561.method_43470("← Retour"), btn -> {
            if (!isSpinning) field_22787.method_1507(parent);
        }));

        int actionY = panelY + PANEL_H - 35;

        // Quick bet buttons
        this.method_37063(new LeagueButton(panelX + 10, actionY, 40, 20, class_2561.method_43470("10"), btn -> { if(!isSpinning) currentBetAmount = 10; }));
        this.method_37063(new LeagueButton(panelX + 55, actionY, 40, 20, class_2561.method_43470("100"), btn -> { if(!isSpinning) currentBetAmount = 100; }));
        this.method_37063(new LeagueButton(panelX + 100, actionY, 40, 20, class_2561.method_43470("500"), btn -> { if(!isSpinning) currentBetAmount = 500; }));
        this.method_37063(new LeagueButton(panelX + 145, actionY, 40, 20, class_2561.method_43470("1000"), btn -> { if(!isSpinning) currentBetAmount = 1000; }));

        // A spin needs a chosen bet, no animation or request in progress, and enough tokens;
        // otherwise an error line is written. If a bet is chosen but a spin or request is pending,
        // a press does nothing.
        this.method_37063(new LeagueButton(panelX + PANEL_W - 100, actionY, 90, 20, class_2561.method_43470("Tourner"), btn -> {
            if (!isSpinning && !awaitingResult && currentBetType != -1) {
                if (parent.getPlayerTokens() >= currentBetAmount) {
                    startSpin();
                } else {
                    lastResult = "Tokens insuffisants !";
                    lastResultColor = C_RED;
                }
            } else if (currentBetType == -1) {
                lastResult = "Placez un pari d'abord !";
                lastResultColor = C_RED;
            }
        }));

        // Betting Table Layout
        int tableX = centerX - 145;
        // The table sits below the reel. The zero cell at tableX - 30 is 50 pixels tall, about the
        // height of the three 18-pixel rows.
        int tableY = centerY + 15;
        
        // 0 button
        this.method_37063(new BetButton(tableX - 30, tableY + 0, 25, 50, "0", 0, C_GREEN));

        // Numbers Grid
        for (int c = 0; c < 12; c++) {
            for (int r = 0; r < 3; r++) {
                // Each column holds three consecutive numbers, highest on top. Column 0 gives 3,
                // 2, 1 for rows 0–2 and column 11 gives 36, 35, 34, so the shown number is also
                // the bet id.
                int num = c * 3 + (3 - r);
                int btnColor = getNumberColor(num);
                this.method_37063(new BetButton(tableX + c * 24, tableY + r * 18, 22, 16, String.valueOf(num), num, btnColor));
            }
        }
        
        // Outside bets use ids 37–40 below the grid; even and odd share one colour.
        int botY = tableY + 56;
        this.method_37063(new BetButton(tableX, botY, 60, 16, "Rouge", 37, C_RED));
        this.method_37063(new BetButton(tableX + 65, botY, 60, 16, "Noir", 38, C_BLACK));
        this.method_37063(new BetButton(tableX + 130, botY, 60, 16, "Pair", 39, 0xFF445577));
        this.method_37063(new BetButton(tableX + 195, botY, 60, 16, "Impair", 40, 0xFF445577));
    }

    /**
     * Repeats the spin button's checks and returns early with an error text if either fails.
     */
    private void startSpin() {
        if (currentBetType == -1) {
            lastResult = "Pari non valide !";
            lastResultColor = C_RED;
            return;
        }

        if (parent.getPlayerTokens() < currentBetAmount) {
            lastResult = "Tokens insuffisants !";
            lastResultColor = C_RED;
            return;
        }

        // Player id as a lowercase string with its hyphens removed, sent to the backend with the
        // player name.
        String uuid = class_310.method_1551().method_1548().method_44717().toString().replace("-", "").toLowerCase();
        String name = class_310.method_1551().method_1548().method_1676();
        // The bet is copied into finals before the async call. The reply handler writes these
        // copies back, so checkWin scores the bet that was sent.
        final int betAmount = currentBetAmount;
        final int betType = currentBetType;
        final String betName = currentBetName;
        // Set before the request so that further spin presses are ignored until a reply or an
        // error arrives.
        awaitingResult = true;

        BackendSync.playRouletteAsync(uuid, name, betAmount, betType, res -> {
            class_310.method_1551().execute(() -> {
                awaitingResult = false;
                currentBetAmount = betAmount;
                currentBetType = betType;
                currentBetName = betName;
                // The balance from the reply replaces the local count before the animation starts.
                parent.setPlayerTokens(res.tokens);
                finalNumber = res.finalNumber;
                // finalNumber is assigned before generateScrollSequence, which looks it up. Both
                // steps run in the same task as this flag, so drawWheel finds a strip whenever
                // isSpinning is true.
                isSpinning = true;
                spinStartTime = System.currentTimeMillis();
                lastResult = "Rotation...";
                if (field_22787 != null) field_22787.method_1483().method_4873(class_1109.method_4757(ModSounds.ROULETTE_SPIN, 1.0F, 0.12F));
                generateScrollSequence();
            });
        }, err -> {
            class_310.method_1551().execute(() -> {
                // Both flags are cleared so the spin button works again; the chosen stake and bet
                // are kept.
                isSpinning = false;
                awaitingResult = false;
                lastResult = "Erreur: " + err;
                lastResultColor = C_RED;
            });
        });
    }

    private void generateScrollSequence() {
        // Build a long sequence following the wheel order that stops on finalNumber
        int spins = 4; // Number of full rotations visually before slowing down
        // With 4 spins the strip has 37·4+10 = 158 entries. The winner lands at index 152, indices
        // 153–157 hold the five following pockets, and 0–151 hold the pockets before it, walked
        // backwards.
        scrollSequence = new int[ROULETTE_NUMBERS.length * spins + 10];
        
        // Find index of finalNumber in the real wheel
        int winIdx = 0;
        // If finalNumber is not on the wheel, winIdx stays 0 and the strip stops on pocket 0.
        for (int i=0; i<ROULETTE_NUMBERS.length; i++) {
            if (ROULETTE_NUMBERS[i] == finalNumber) { winIdx = i; break; }
        }
        
        // The winning number sits at (length - 6), followed by 5 more pockets.
        // The sequence is filled from the end going backwards.
        int seqIdx = scrollSequence.length - 1;
        
        // The 5 wheel pockets that follow the winning one
        for(int i=0; i<5; i++) {
            // seqIdx starts at 157, so the pocket right after the winner goes to 157 and the fifth
            // one to 153. These five therefore appear in reverse wheel order to the right of the
            // winner.
            scrollSequence[seqIdx--] = ROULETTE_NUMBERS[(winIdx + 1 + i) % ROULETTE_NUMBERS.length];
        }
        
        // Add the winning number
        scrollSequence[seqIdx--] = ROULETTE_NUMBERS[winIdx];
        
        // Fill the rest backwards
        int currIdx = (winIdx - 1 + ROULETTE_NUMBERS.length) % ROULETTE_NUMBERS.length;
        // Walks the wheel backwards from the pocket before the winner; adding the length wraps
        // index 0 to 36. For a winner of 32 (index 1), 0 goes to 151 and 26 to 150.
        while (seqIdx >= 0) {
            scrollSequence[seqIdx--] = ROULETTE_NUMBERS[currIdx];
            currIdx = (currIdx - 1 + ROULETTE_NUMBERS.length) % ROULETTE_NUMBERS.length;
        }
    }

    /**
     * Gives each cell's fill colour and also serves as checkWin's colour test. 0 is green, the 18
     * listed numbers are red, and every other value is black, including values outside 0–36.
     */
    private int getNumberColor(int num) {
        if (num == 0) return C_GREEN;
        int[] reds = {1,3,5,7,9,12,14,16,18,19,21,23,25,27,30,32,34,36};
        for (int r : reds) if (r == num) return C_RED;
        return C_BLACK;
    }

    @Override
    public void method_25420(class_332 ctx, int mx, int my, float delta) {
        int centerX = field_22789/2; int centerY = field_22790/2;
        int panelX = centerX - PANEL_W/2; int panelY = centerY - PANEL_H/2;

        // Draws the panel fill, then the shared LeagueCasinoScreen background, then four 1-pixel
        // border strips.
        ctx.method_25294(panelX, panelY, panelX+PANEL_W, panelY+PANEL_H, C_PANEL);
        LeagueCasinoScreen.renderGlobalBackground(ctx, panelX, panelY, PANEL_W, PANEL_H);
        ctx.method_25294(panelX, panelY, panelX+PANEL_W, panelY+1, C_BORDER);
        ctx.method_25294(panelX, panelY+PANEL_H-1, panelX+PANEL_W, panelY+PANEL_H, C_BORDER);
        ctx.method_25294(panelX, panelY, panelX+1, panelY+PANEL_H, C_BORDER);
        ctx.method_25294(panelX+PANEL_W-1, panelY, panelX+PANEL_W, panelY+PANEL_H, C_BORDER);

        ctx.method_25300(field_22793, "ROULETTE EUROPEENNE", centerX, panelY + 15, C_GOLD);
        String bal = "Tokens: " + parent.getPlayerTokens();
        // Right-aligns the balance 15 pixels from the panel edge by subtracting its text width.
        ctx.method_51433(field_22793, bal, panelX + PANEL_W - field_22793.method_1727(bal) - 15, panelY + 15, C_GOLD, false);

        ctx.method_51433(field_22793, "Pari actuel: " + currentBetAmount + "T", panelX + 20, panelY + 45, C_GOLD, false);
        ctx.method_51433(field_22793, "Type: " + currentBetName, panelX + 20, panelY + 60, C_WHITE, false);

        // Half-Transparent Background for Card Area
        int cardX = panelX + 10; int cardY = panelY + 35; int cardW = PANEL_W - 20; int cardH = 210;
        // Alpha 0xCC makes the card, which spans panel y+35 to y+245, partly transparent.
        ctx.method_25294(cardX, cardY, cardX + cardW, cardY + cardH, 0xCC1A1E2E);
        ctx.method_25294(cardX, cardY, cardX + cardW, cardY + 1, C_BORDER);
        ctx.method_25294(cardX, cardY + cardH - 1, cardX + cardW, cardY + cardH, C_BORDER);
        ctx.method_25294(cardX, cardY, cardX + 1, cardY + cardH, C_BORDER);
        ctx.method_25294(cardX + cardW - 1, cardY, cardX + cardW, cardY + cardH, C_BORDER);

        // Flipbook Wheel
        drawWheel(ctx, centerX, panelY + 90);

        // Starts empty, so nothing shows until the first message.
        if (!lastResult.isEmpty()) ctx.method_25300(field_22793, lastResult, centerX, panelY + PANEL_H - 15, lastResultColor);
    }

    /**
     * Draws a 340 by 40 reel with a centre cursor and shifts the strip left by offset pixels.
     * Pocket i sits at startX + 150 + 40·i - offset, so an offset of 40·i centres pocket i under
     * the cursor at startX + 170.
     */
    private void drawWheel(class_332 ctx, int centerX, int centerY) {
        int reelW = 340;
        int reelH = 40;
        int startX = centerX - reelW/2;
        int startY = centerY - reelH/2;
        
        // Background
        ctx.method_25294(startX, startY, startX + reelW, startY + reelH, 0xFF000000);
        // Cursor line
        ctx.method_25294(centerX - 1, startY - 5, centerX + 1, startY + reelH + 5, C_WHITE);

        if (scrollSequence == null && finalNumber == -1) {
            ctx.method_25300(field_22793, "En attente...", centerX, centerY - 4, 0xFF555555);
            return;
        }

        int itemW = 40; // Spacing between numbers in the reel
        float offset = 0;
        
        if (isSpinning) {
            long elapsed = System.currentTimeMillis() - spinStartTime;
            if (elapsed < SPIN_DURATION) {
                // Easing logic
                if (elapsed < 1000) { 
                    // Slight resistance pull backward
                    float t = elapsed / 1000.0f;
                    // Pulls the strip back by up to 15 pixels: 0 at 0 ms, -15 at 500 ms, and 0
                    // again at 1000 ms.
                    float pullBack = (float)Math.sin(t * Math.PI) * -15;
                    offset = pullBack; 
                } else {
                    // Spin fast forward, then decelerate at the end
                    float t = (elapsed - 1000) / 4000.0f; // 0 to 1
                    // Cubic ease-out from 0 at 1000 ms to 1 at 5000 ms. At 3000 ms t is -0.5 and
                    // the factor is 0.875, so most of the distance is covered early.
                    t = (t - 1); offset = (t * t * t + 1); // Ease out cubic

                    // Cap the offset so it stops on the winning number.
                    // The winning number in the sequence is at (length - 6).
                    int targetIdx = scrollSequence.length - 6; 
                    
                    // With 158 entries the target is index 152, which is 6080 pixels.
                    float targetOffset = targetIdx * itemW;
                    
                    // Add random deviation to make it look authentic but keep the target inside the cursor area
                    float stopJitter = (random.nextFloat() * itemW * 0.8f) - (itemW * 0.4f); 
                    // The jitter is within ±16 pixels (80% of 40, centred on 0), so the stop stays
                    // inside the winning pocket. A new value is drawn on every call.
                    targetOffset += stopJitter;

                    // Scales the target distance by the eased factor from 0 to 1.
                    offset = targetOffset * offset;
                }
            } else {
                // Clearing the flag first means this branch, and so checkWin, runs once per spin;
                // later calls take the settled branch.
                isSpinning = false;
                checkWin();
                int targetIdx = scrollSequence.length - 6;
                // Snaps exactly to the target, without jitter.
                offset = targetIdx * itemW;
            }
        } else if (scrollSequence != null) {
            // After a spin the strip stays parked on the winner until the next reply rebuilds it.
            offset = (scrollSequence.length - 6) * itemW;
        }

        if (scrollSequence != null) {
            ctx.method_44379(startX, startY, startX + reelW, startY + reelH);
            
            for (int i = 0; i < scrollSequence.length; i++) {
                float drawX = startX + i * itemW + reelW / 2f - itemW / 2f - offset;
                
                // Only pockets overlapping the reel's width are drawn; of the 158, at most ten
                // pass this test.
                if (drawX + itemW > startX && drawX < startX + reelW) {
                    int num = scrollSequence[i];
                    int col = getNumberColor(num);
                    
                    // Draw pocket
                    ctx.method_25294((int)drawX + 2, startY + 2, (int)drawX + itemW - 2, startY + reelH - 2, col);
                    // Centres the number in its 40-pixel pocket by subtracting half its text
                    // width.
                    ctx.method_51433(field_22793, String.valueOf(num), (int)drawX + itemW/2 - field_22793.method_1727("" + num)/2, startY + 16, C_WHITE, false);
                }
            }
            ctx.method_44380();
        }
    }

    /**
     * Scores currentBetType against finalNumber. Zero or an exact number pays 36 times the stake;
     * red, black, even or odd pays 2 times. Zero loses every outside bet, because it is green and
     * both parity tests exclude it. For example, 100 on red with 32 pays 200.
     */
    private void checkWin() {
        boolean won = false;
        double mult = 0;
        if (currentBetType == 0 && finalNumber == 0) { won = true; mult = 36.0; }
        else if (currentBetType >= 1 && currentBetType <= 36 && finalNumber == currentBetType) { won = true; mult = 36.0; }
        else if (currentBetType == 37 && getNumberColor(finalNumber) == C_RED) { won = true; mult = 2.0; }
        else if (currentBetType == 38 && getNumberColor(finalNumber) == C_BLACK) { won = true; mult = 2.0; }
        else if (currentBetType == 39 && finalNumber != 0 && finalNumber % 2 == 0) { won = true; mult = 2.0; }
        else if (currentBetType == 40 && finalNumber != 0 && finalNumber % 2 != 0) { won = true; mult = 2.0; }

        if (won) {
            // The payout is added on top of the balance set by the reply; on a loss the balance
            // stays as the reply set it.
            int payout = (int)(currentBetAmount * mult);
            parent.addPlayerTokens(payout);
            lastResult = "Gagné ! +" + payout + " Tokens";
            lastResultColor = C_GREEN;
            // Single-number wins get the big win sound, even-money wins the smaller one
            if (field_22787 != null) {
                // Only single-number bets reach a mult of 36, so only they play CASINO_WIN.
                if (mult >= 36.0) {
                    field_22787.method_1483().method_4873(class_1109.method_4757(ModSounds.CASINO_WIN, 1.0F, 0.12F));
                } else {
                    field_22787.method_1483().method_4873(class_1109.method_4757(ModSounds.CASINO_RETURN, 1.0F, 0.12F));
                }
            }
        } else {
            lastResult = "Perdu... (" + currentBetAmount + "T)";
            lastResultColor = C_RED;
            if (field_22787 != null) field_22787.method_1483().method_4873(class_1109.method_4757(ModSounds.WALL_BUMP, 1.0F, 0.4F));
        }
    }
    @Override public void method_25394(class_332 ctx, int mx, int my, float delta) { super.method_25394(ctx, mx, my, delta); }
    @Override public boolean method_25421() { return false; }
    /**
     * Plays the door sound before handing over to the superclass.
     */
    @Override public void method_25419() { if (this.field_22787 != null) field_22787.method_1483().method_4873(class_1109.method_4757(ModSounds.POKEMON_DOOR, 1.0F, 0.12F)); super.method_25419(); }

    /**
     * Table cell that carries a bet id. Pressing it selects that id and its label unless
     * isSpinning is true.
     */
    private class BetButton extends class_4185 {
        private final int betId; private final int bgColor;
        protected BetButton(int x, int y, int width, int height, String name, int betId, int bgColor) {
            super(x, y, width, height, class_2561.method_43470(name), btn -> {
                if (!isSpinning) { currentBetType = betId; currentBetName = name; }
            }, field_40754);
            this.betId = betId; this.bgColor = bgColor;
        }
        /**
         * Replaces the default press sound with ModSounds.BUTTON_CLICK.
         */
        @Override public void method_25354(class_1144 s){ s.method_4873(class_1109.method_4757(ModSounds.BUTTON_CLICK, 1.0F, 0.12F)); }
        @Override public void method_48579(class_332 ctx, int mx, int my, float d) {
            // Blue when either of the two widget state checks is true, or when this cell's id is
            // the current bet.
            boolean hov = this.method_25367() || this.method_49606() || currentBetType == betId;
            int renderColor = hov ? 0xFF3BAFFF : bgColor;
            ctx.method_25294(method_46426(), method_46427(), method_46426()+field_22758, method_46427()+field_22759, C_BORDER);
            ctx.method_25294(method_46426()+1, method_46427()+1, method_46426()+field_22758-1, method_46427()+field_22759-1, renderColor);
            // The selected cell also gets a gold 1-pixel outline over its border.
            if (currentBetType == betId) {
                ctx.method_25294(method_46426(), method_46427(), method_46426()+field_22758, method_46427()+1, C_GOLD);
                ctx.method_25294(method_46426(), method_46427()+field_22759-1, method_46426()+field_22758, method_46427()+field_22759, C_GOLD);
                ctx.method_25294(method_46426(), method_46427(), method_46426()+1, method_46427()+field_22759, C_GOLD);
                ctx.method_25294(method_46426()+field_22758-1, method_46427(), method_46426()+field_22758, method_46427()+field_22759, C_GOLD);
            }
            ctx.method_27534(field_22787.field_1772, this.method_25369(), method_46426()+field_22758/2, method_46427()+(field_22759-8)/2, C_WHITE);
        }
    }

    /**
     * Plain button for the back, stake and spin actions, playing BUTTON_CLICK through method_4758
     * instead of the default sound.
     */
    private static class LeagueButton extends class_4185 {
        protected LeagueButton(int x, int y, int width, int height, class_2561 message, class_4241 onPress) { super(x, y, width, height, message, onPress, field_40754); }
        @Override public void method_25354(class_1144 s) { s.method_4873(class_1109.method_4758(ModSounds.BUTTON_CLICK, 1.0F)); }
    }
}
