/*
 * Runs a three-reel slot machine as a client screen on top of a parent casino screen, which holds
 * the player's token balance. A spin goes to the backend through BackendSync, and the reply sets
 * the balance and each reel's landing index. Each frame then animates the reels from those targets
 * and, once the last reel's stop time passes, hands over to the payout step. The payout step
 * scores the three landed symbols on the client, adds the payout to the parent balance, updates
 * the session stats and bonus counters, and rebuilds the buttons so their labels match the new
 * state.
 */
package net.velneza.client.gui;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.velneza.network.BackendSync;
import net.velneza.sound.ModSounds;
import net.minecraft.class_1109;
import net.minecraft.class_1113;
import net.minecraft.class_1144;
import net.minecraft.class_2561;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_332;
import net.minecraft.class_4185;
import net.minecraft.class_437;

@Environment(EnvType.CLIENT)
public class LeagueCasinoSlots extends class_437 {
    private final LeagueCasinoScreen parent;

    private static final int PANEL_W = 370, PANEL_H = 260;
    private static final int C_PANEL = 0xFF171C2B, C_BORDER = 0xFF353D58;
    private static final int C_GOLD = 0xFFF5C842, C_WHITE = 0xFFECEAE2;

    /**
     * SYM_TEX, SYM_NAME, SYM_COLOR and MULT_3 are parallel arrays indexed by symbol id 0..5, and
     * REEL_STRIP entries are those ids.
     */
    private static final class_2960[] SYM_TEX = {
        class_2960.method_60655("velneza","textures/gui/slots/slot_3.png"),
        class_2960.method_60655("velneza","textures/gui/slots/slot_5.png"),
        class_2960.method_60655("velneza","textures/gui/slots/slot_10.png"),
        class_2960.method_60655("velneza","textures/gui/slots/slot_bar.png"),
        class_2960.method_60655("velneza","textures/gui/slots/slot_777.png"),
        class_2960.method_60655("velneza","textures/gui/slots/slot_bonus.png"),
    };
    private static final String[] SYM_NAME = {"x3","x5","x10","BAR","777","BONUS"};
    private static final int[] SYM_COLOR = {0xFFE85555,0xFFF5C842,0xFFFFD700,0xFF8A8F9E,0xFF3BAFFF,0xFFFF44FF};

    /**
     * Each reel scrolls over these 21 cells, so id frequency sets the odds: ids 0 and 1 have six
     * cells each, id 2 has five, id 3 has two, and ids 4 and 5 have one each.
     */
    private static final int[] REEL_STRIP = {0,0,0, 1,1,1, 2,2, 3, 4, 5, 0,0, 1,1, 2,2, 3, 0,1,2};
    /**
     * Triple payouts per symbol id as multiples of the bet; id 5 pays nothing because three of it
     * start bonus mode instead.
     */
    private static final double[] MULT_3 = {3.0, 5.0, 10.0, 15.0, 50.0, 0};
    private static final double MULT_2 = 1.0;

    /**
     * Cycles 1, 2, 5, giving bets of 100, 200 and 500 tokens.
     */
    private int betMultiplier = 1;
    private static final int BASE_COST = 100;

    private static final int VISIBLE_ROWS = 3;
    /**
     * Strip index each reel starts from when the next spin animates, set to the last landing index
     * once a spin settles.
     */
    private int[] reelOffset = {0,0,0};
    /**
     * Landing strip index per reel, taken from the backend reply; it must stay within 0..20
     * because it indexes REEL_STRIP directly.
     */
    private int[] reelTarget = {0,0,0};
    /**
     * Absolute millisecond times at which each reel counts as stopped.
     */
    private long[] reelStopAt = {0,0,0};
    private boolean isSpinning = false;
    /**
     * Set while the backend request is in flight, before any reel moves; it and isSpinning
     * together block new spins and bet changes.
     */
    private boolean spinPending = false;
    private long spinStart = 0;
    private boolean[] stopSoundPlayed = {false,false,false};

    private boolean bonusMode = false;
    private int bonusSpins = 0;
    private int bonusWon = 0;

    private class_1113 spinSoundInstance;

    /**
     * Session counters kept only in this screen instance and shown in the stats overlay.
     */
    private int totalSpins = 0, totalWins = 0, totalSpent = 0, totalEarned = 0;
    private int biggestWin = 0;
    private int consecutiveWins = 0, bestStreak = 0;

    private boolean showStats = false;
    private boolean showPayouts = false;
    private String lastResult = "";
    private int lastResultColor = C_WHITE;

    public LeagueCasinoSlots(LeagueCasinoScreen parent) {
        super(class_2561.method_43470("Machine à Sous"));
        this.parent = parent;
    }

    @Override
    protected void method_25426() {
        // Clears the existing widgets first, since this method is called again after every state
        // change and would otherwise stack duplicate buttons.
        method_37067();
        int cx = field_22789/2, cy = field_22790/2;
        int px = cx-PANEL_W/2, py = cy-PANEL_H/2;

        // Leaving is ignored mid-animation so the payout step still runs on this screen.
        addBtn(px+8, py+8, 50, 18, "← Retour", b -> { if (!isSpinning) field_22787.method_1507(parent); });
        addBtn(px+PANEL_W-110, py+8, 50, 18, "Stats", b -> { showStats = !showStats; showPayouts = false; });
        addBtn(px+PANEL_W-56, py+8, 50, 18, "Gains", b -> { showPayouts = !showPayouts; showStats = false; });
        // The label is fixed when the button is built, so changing the bet rebuilds all buttons to
        // show the new amount.
        addBtn(cx-90, py+PANEL_H-55, 55, 18, "Mise: "+bet()+"T", b -> {
            if (isSpinning || spinPending || bonusMode) return;
            // Bet stays locked during bonus mode, so every free spin pays against the bet active
            // when the bonus began.
            betMultiplier = betMultiplier==1?2:betMultiplier==2?5:1;
            method_25426();
        });
        // Label switches to the remaining free-spin count while bonus mode is on; it refreshes
        // whenever the buttons are rebuilt.
        addBtn(cx-30, py+PANEL_H-55, 60, 18,
            bonusMode ? "BONUS ("+bonusSpins+" tours)" : "TOURNER",
            b -> { if (!isSpinning && !spinPending) doSpin(); });
    }

    private class_4185 addBtn(int x, int y, int w, int h, String label, class_4185.class_4241 action) {
        return method_37063(new LeagueButton(x, y, w, h, class_2561.method_43470(label), action));
    }

    private int bet() { return BASE_COST * betMultiplier; }

    /**
     * Free spins cost 0 and skip the balance check; paid spins need the parent balance to cover
     * the bet, or only an error message is set.
     */
    private void doSpin() {
        int cost = bonusMode ? 0 : bet();
        if (!bonusMode && parent.getPlayerTokens() < cost) {
            lastResult = "Tokens insuffisants !"; lastResultColor = 0xFFE85555; return;
        }
        spinPending = true;
        // The backend is sent the session UUID with dashes removed and lower-cased.
        String uuid = class_310.method_1551().method_1548().method_44717().toString().replace("-","").toLowerCase();
        String name = class_310.method_1551().method_1548().method_1676();
        BackendSync.playSlotsAsync(uuid, name, cost, res -> {
            // Both callbacks hop back onto the client thread before touching screen state.
            class_310.method_1551().execute(() -> {
                spinPending = false;
                // The balance comes from the reply, while the payout is added separately, later,
                // by onAllReelsStopped.
                parent.setPlayerTokens(res.tokens);
                isSpinning = true;
                spinStart = System.currentTimeMillis();
                lastResult = "";
                totalSpent += cost; totalSpins++;

                for (int i = 0; i < 3; i++) {
                    reelTarget[i] = res.reelTargets.get(i);
                    // Reels stop at 1500, 2300 and 3100 ms after spinStart, left to right.
                    reelStopAt[i] = spinStart + 1500 + i * 800;
                    stopSoundPlayed[i] = false;
                }

                // Stops any spin sound still playing so two loops never overlap.
                if (spinSoundInstance != null) class_310.method_1551().method_1483().method_4870(spinSoundInstance);
                spinSoundInstance = class_1109.method_4757(ModSounds.SLOT_SPIN, 1.0f, 0.12f);
                class_310.method_1551().method_1483().method_4873(spinSoundInstance);
            });
        }, err -> class_310.method_1551().execute(() -> { spinPending = false; isSpinning = false; lastResult = "Erreur: "+err; lastResultColor = 0xFFE85555; }));
    }

    /**
     * Called once from drawReels when every reel has passed its stop time; isSpinning is already
     * false at that point.
     */
    private void onAllReelsStopped() {
        int[] sym = {
            REEL_STRIP[reelTarget[0]],
            REEL_STRIP[reelTarget[1]],
            REEL_STRIP[reelTarget[2]]
        };

        int payout = 0;
        String msg = ""; int col = C_WHITE;
        // A bonus granted on this spin must not use up one of its own free spins
        boolean bonusTriggered = false;

        // A bonus triple pays 0; any other triple pays bet times MULT_3, e.g. 777 at a 200 bet
        // gives 200 × 50 = 10000.
        if (sym[0]==sym[1] && sym[1]==sym[2]) {
            if (sym[0]==5) {
                payout = 0;
                setBonusMode();
                bonusTriggered = true;
                msg = "BONUS ! 5 tours gratuits !";
                col = 0xFFFF44FF;
                class_1113 winSnd = class_1109.method_4757(ModSounds.CASINO_WIN, 1.0f, 0.12f);
                class_310.method_1551().method_1483().method_4873(winSnd);
            } else {
                payout = (int)(bet() * MULT_3[sym[0]]);
                msg = SYM_NAME[sym[0]]+" x3 ! +"+payout+"T";
                col = SYM_COLOR[sym[0]];
                class_1113 winSnd = class_1109.method_4758(ModSounds.CASINO_WIN, 1.0f);
                class_310.method_1551().method_1483().method_4873(winSnd);
            }
        } else if (sym[0]==sym[1] || sym[1]==sym[2] || sym[0]==sym[2]) {
            payout = (int)(bet() * MULT_2);
            msg = "Paire ! Remboursé +"+payout+"T";
            col = 0xFF8A8F9E;
            class_1113 returnSnd = class_1109.method_4757(ModSounds.CASINO_RETURN, 1.0f, 0.12f);
            class_310.method_1551().method_1483().method_4873(returnSnd);
        } else {
            msg = "Perdu..."; col = 0xFFE85555;
        }

        // Ends the spin loop sound whatever the outcome.
        if (spinSoundInstance != null) { class_310.method_1551().method_1483().method_4870(spinSoundInstance); spinSoundInstance = null; }

        parent.addPlayerTokens(payout);
        totalEarned += payout;
        lastResult = msg;
        lastResultColor = col;

        // The streak grows only on spins with a positive payout; a bonus trigger pays 0 and so
        // resets it.
        if (payout > 0) {
            totalWins++; consecutiveWins++;
            bestStreak = Math.max(bestStreak, consecutiveWins);
            if (payout > biggestWin) biggestWin = payout;
        } else { consecutiveWins = 0; }

        // Counts down the free spins: after the fifth, bonus mode ends and the accumulated total
        // is appended to the result text.
        if (bonusMode && !bonusTriggered) {
            bonusWon += payout;
            bonusSpins--;
            if (bonusSpins <= 0) { bonusMode = false; lastResult += " | Fin Bonus ! +"+bonusWon+"T total"; bonusWon = 0; }
        }

        // Reels start their next animation from where this spin landed.
        for (int i = 0; i < 3; i++) reelOffset[i] = reelTarget[i];
        // Rebuilds buttons so the spin and bet labels reflect bonus state.
        method_25426();
    }

    /**
     * Resets the free-spin count to 5 and the bonus total to 0, including when triggered again
     * during bonus mode.
     */
    private void setBonusMode() {
        bonusMode = true;
        bonusSpins = 5;
        bonusWon = 0;
        method_25426();
    }

    @Override
    public void method_25420(class_332 ctx, int mx, int my, float delta) {
        int cx = field_22789/2, cy = field_22790/2;
        int px = cx-PANEL_W/2, py = cy-PANEL_H/2;

        drawPanel(ctx, px, py, PANEL_W, PANEL_H);

        String title = bonusMode ? "✦ BONUS ✦" : "MACHINE A SOUS";
        int titleColor = bonusMode ? 0xFFFF44FF : C_GOLD;
        ctx.method_25300(field_22793, title, cx, py+15, titleColor);
        String bal = "Tokens: "+parent.getPlayerTokens();
        ctx.method_51433(field_22793, bal, px+PANEL_W-field_22793.method_1727(bal)-12, py+15, C_GOLD, false);

        ctx.method_51433(field_22793, "Mise: "+bet()+"T", px+12, py+32, C_WHITE, false);

        if (bonusMode) {
            ctx.method_25300(field_22793, bonusSpins+" tours bonus restants", cx, py+32, 0xFFFF44FF);
        }

        // Dark card with a 1-pixel border behind the reel area.
        int cardX = px+10, cardY = py+42, cardW = PANEL_W-20, cardH = 170;
        ctx.method_25294(cardX, cardY, cardX+cardW, cardY+cardH, 0xCC1A1E2E);
        ctx.method_25294(cardX, cardY, cardX+cardW, cardY+1, C_BORDER);
        ctx.method_25294(cardX, cardY+cardH-1, cardX+cardW, cardY+cardH, C_BORDER);
        ctx.method_25294(cardX, cardY, cardX+1, cardY+cardH, C_BORDER);
        ctx.method_25294(cardX+cardW-1, cardY, cardX+cardW, cardY+cardH, C_BORDER);

        drawReels(ctx, cx, cy-20);

        if (!lastResult.isEmpty()) {
            ctx.method_25300(field_22793, lastResult, cx, py+PANEL_H-70, lastResultColor);
        }

    }

    /**
     * Besides drawing, this method advances the spin: it plays each reel's stop sound once and
     * fires the payout step when all reels have stopped.
     */
    private void drawReels(class_332 ctx, int cx, int cy) {
        int reelW = 60, reelH = 78, gap = 10;
        int totalW = reelW*3+gap*2;
        int sx = cx-totalW/2, sy = cy-reelH/2;
        long now = System.currentTimeMillis();
        boolean allStopped = true;

        for (int i = 0; i < 3; i++) {
            int rx = sx+i*(reelW+gap);
            // A reel counts as stopped when no spin is running or its stop time has passed.
            boolean stopped = !isSpinning || now>=reelStopAt[i];
            if (!stopped) allStopped = false;

            // stopSoundPlayed is reset per spin in doSpin, so each reel clicks once per spin.
            if (isSpinning && stopped && !stopSoundPlayed[i]) {
                stopSoundPlayed[i] = true;
                field_22787.method_1483().method_4873(class_1109.method_4757(ModSounds.SLOT_STOP, 1.0f, 0.12f));
            }

            ctx.method_25294(rx, sy, rx+reelW, sy+reelH, 0xFF11141E);
            // A white frame marks a reel still moving; it is drawn after the body but only its
            // 1-pixel rim extends past it.
            ctx.method_25294(rx-1, sy-1, rx+reelW+1, sy+reelH+1, stopped?C_BORDER:0xFFFFFFFF);

            float scrollPos;
            if (!isSpinning) {
                scrollPos = reelTarget[i];
            } else if (stopped) {
                scrollPos = reelTarget[i];
            } else {
                long elapsedMs = now - spinStart;
                // The first 400 ms pull the strip back along a sine curve, down to half a cell at
                // 200 ms; adding the strip length keeps the value non-negative, e.g. 0 − 0.5 + 21
                // = 20.5.
                if (elapsedMs < 400) {
                    float t = elapsedMs / 400.0f;
                    float pullBack = (float) Math.sin(t * Math.PI) * -0.5f;
                    scrollPos = (reelOffset[i] + pullBack + REEL_STRIP.length) % REEL_STRIP.length;
                } else {
                    // After the wind-up the strip advances 20 cells per second, wrapping at 21.
                    float elapsedS = (elapsedMs - 400) / 1000.0f;
                    scrollPos = (reelOffset[i] + elapsedS * 20.0f) % REEL_STRIP.length;
                }
            }

            // Clipping limits drawing to the reel window, so the partial rows above and below are
            // cut off while scrolling.
            ctx.method_44379(rx, sy, rx+reelW, sy+reelH);
            // Rows −1..3 cover the three visible 26-pixel rows plus one extra at each edge; row 1
            // shows stripIdx equal to (int)scrollPos, so a stopped reel centres its target.
            for (int row = -1; row <= VISIBLE_ROWS; row++) {
                // Adding ten strip lengths keeps the index positive before the modulo, e.g.
                // scrollPos 0, row −1 gives (−2 + 210) % 21 = 19.
                int stripIdx = ((int)scrollPos + row - 1 + REEL_STRIP.length*10) % REEL_STRIP.length;
                int sym = REEL_STRIP[stripIdx];
                float frac = scrollPos - (float)Math.floor(scrollPos);
                // The fractional part slides every row up by part of a cell, giving smooth
                // scrolling between whole indices.
                int drawY = sy + row*26 - (int)(frac*26);

                boolean center = (row==1);
                ctx.method_25294(rx+1,drawY+1,rx+reelW-1,drawY+25, center&&stopped ? 0xFF2A2040 : 0xFF1A1D2A);
                ctx.method_25290(SYM_TEX[sym], rx+reelW/2-10, drawY+3, 0, 0, 20, 20, 20, 20);
            }
            ctx.method_44380();

            ctx.method_25294(rx, sy+26, rx+reelW, sy+26+1, 0x55FFFFFF);
        }

        // The payline shows only after a result drawn in a colour other than the loss red, which
        // losses, low-balance messages and errors all share.
        if (!isSpinning && !lastResult.isEmpty() && lastResultColor!=0xFFE85555) {
            int lineY = sy+26+13;
            ctx.method_25294(sx-5, lineY-1, sx+totalW+5, lineY+1, lastResultColor);
            ctx.method_25294(sx-7,lineY-2,sx-4,lineY+2, lastResultColor);
            ctx.method_25294(sx+totalW+4,lineY-2,sx+totalW+7,lineY+2, lastResultColor);
        }

        // Clearing isSpinning before the payout call makes sure it runs only once per spin.
        if (isSpinning && allStopped) { isSpinning = false; onAllReelsStopped(); }
    }

    private void drawStatsOverlay(class_332 ctx, int cx, int cy) {
        ctx.method_51448().method_22903();
        // Moving forward on the depth axis draws the overlay above the buttons rendered earlier.
        ctx.method_51448().method_46416(0, 0, 800);
        int w = 200, h = 160;
        int ox = cx-w/2, oy = cy-h/2;
        ctx.method_25294(0, 0, field_22789, field_22790, 0xC0000000);
        drawPanel(ctx, ox, oy, w, h);
        ctx.method_25300(field_22793, "STATISTIQUES", cx, oy+10, C_GOLD);
        int ty = oy+28, g = 14;
        ctx.method_51433(field_22793, "Tours:        "+totalSpins, ox+12, ty, C_WHITE, false); ty+=g;
        ctx.method_51433(field_22793, "Victoires:    "+totalWins, ox+12, ty, 0xFF4DDB8A, false); ty+=g;
        ctx.method_51433(field_22793, "Depense:      "+totalSpent+"T", ox+12, ty, 0xFFE85555, false); ty+=g;
        ctx.method_51433(field_22793, "Gagne:        "+totalEarned+"T", ox+12, ty, C_GOLD, false); ty+=g;
        ctx.method_51433(field_22793, "Net:          "+(totalEarned-totalSpent)+"T", ox+12, ty, totalEarned>=totalSpent?0xFF4DDB8A:0xFFE85555, false); ty+=g;
        ctx.method_51433(field_22793, "Gros lot:     "+biggestWin+"T", ox+12, ty, 0xFFFFD700, false); ty+=g;
        ctx.method_51433(field_22793, "Meilleure s.: "+bestStreak, ox+12, ty, 0xFF3BAFFF, false);
        // Win rate uses integer division, e.g. 7 wins in 20 spins gives 35%.
        int rate = totalSpins>0 ? (totalWins*100/totalSpins) : 0;
        ctx.method_25300(field_22793, "Taux: "+rate+"%", cx, oy+h-20, 0xFF8A8F9E);
        ctx.method_51448().method_22909();
    }

    private void drawPayoutOverlay(class_332 ctx, int cx, int cy) {
        ctx.method_51448().method_22903();
        ctx.method_51448().method_46416(0, 0, 800);
        int w = 230, h = 160;
        int ox = cx-w/2, oy = cy-h/2;
        ctx.method_25294(0, 0, field_22789, field_22790, 0xC0000000);
        drawPanel(ctx, ox, oy, w, h);
        ctx.method_25300(field_22793, "TABLE DES GAINS", cx, oy+10, C_GOLD);
        int ty = oy+28, g = 14;
        // Lists the five paying triples; BONUS, the last symbol, gets its own line below.
        // Multipliers print as doubles, such as x3.0.
        for (int i = 0; i < SYM_NAME.length-1; i++) {
            ctx.method_25290(SYM_TEX[i], ox+12, ty-2, 0, 0, 12, 12, 12, 12);
            String line = "    "+SYM_NAME[i]+" "+SYM_NAME[i]+" "+SYM_NAME[i]+" -> x"+MULT_3[i];
            ctx.method_51433(field_22793, line, ox+12, ty, SYM_COLOR[i], false); ty+=g;
        }
        ctx.method_25290(SYM_TEX[5], ox+12, ty-2, 0, 0, 12, 12, 12, 12);
        ctx.method_51433(field_22793, "    * * * -> BONUS (5 tours gratuits)", ox+12, ty, 0xFFFF44FF, false); ty+=g;
        ctx.method_51433(field_22793, "2 identiques -> x1 (rembourse)", ox+12, ty, 0xFF8A8F9E, false); ty+=g;
        ctx.method_51433(field_22793, "Autres -> 0 (perdu)", ox+12, ty, 0xFFE85555, false);
        ctx.method_51448().method_22909();
    }

    private void drawPanel(class_332 ctx, int x, int y, int w, int h) {
        ctx.method_25294(x, y, x+w, y+h, C_PANEL);
        // The parent's shared background is drawn over the flat fill, and the border goes last so
        // it stays visible.
        LeagueCasinoScreen.renderGlobalBackground(ctx, x, y, w, h);
        ctx.method_25294(x, y, x+w, y+1, C_BORDER);
        ctx.method_25294(x, y+h-1, x+w, y+h, C_BORDER);
        ctx.method_25294(x, y, x+1, y+h, C_BORDER);
        ctx.method_25294(x+w-1, y, x+w, y+h, C_BORDER);
    }

    @Override
    public void method_25394(class_332 ctx, int mx, int my, float delta) {
        // The base render draws the background and buttons first, so either overlay covers them.
        super.method_25394(ctx, mx, my, delta);
        int cx=field_22789/2, cy=field_22790/2;
        if (showStats) drawStatsOverlay(ctx, cx, cy);
        if (showPayouts) drawPayoutOverlay(ctx, cx, cy);
    }

    /**
     * Keeps the game running while this screen is open.
     */
    @Override public boolean method_25421() { return false; }

    @Override
    public void method_25419() {
        // The door sound plays only when a client reference exists, then normal closing continues.
        if (field_22787 != null) {
            class_1113 sound = class_1109.method_4757(ModSounds.POKEMON_DOOR, 1.0f, 0.12f);
            field_22787.method_1483().method_4873(sound);
        }
        super.method_25419();
    }

    /**
     * Buttons that share this screen's click sound in place of the default one.
     */
    private static class LeagueButton extends class_4185 {
        protected LeagueButton(int x, int y, int w, int h, class_2561 label, class_4185.class_4241 onPress) { super(x, y, w, h, label, onPress, field_40754); }
        @Override public void method_25354(class_1144 sm) { sm.method_4873(class_1109.method_4757(ModSounds.BUTTON_CLICK, 1.0f, 0.12f)); }
    }
}
