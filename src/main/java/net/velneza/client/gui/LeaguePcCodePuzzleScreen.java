/*
 * Runs one of four mini-games (memory sequence, timing bar, binary toggles, arithmetic) to unlock
 * an arena quest step. The constructor clamps the game type and difficulty from the puzzle config
 * and builds the puzzle once. Every frame the draw override checks the shared puzzle timer, then
 * draws a success view, the fail overlay or the active game's view. Mouse, key and character
 * handlers send input to the matching game, which either calls the success routine (stop timer,
 * mark the step done, close after 2 s) or the fail routine (1.5 s red overlay, then retry).
 * Running out of time, or out of timing attempts, closes the screen after 1.5 s.
 */
package net.velneza.client.gui;

import java.util.Random;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import net.velneza.arena.ArenaAttemptState;
import net.velneza.arena.ArenaManager;
import net.velneza.arena.ArenaPuzzleConfig;
import net.velneza.arena.ArenaQuestStep;
import net.velneza.sound.ModSounds;
import net.velneza.util.LanguageUtil;
import net.minecraft.class_2561;
import net.minecraft.class_310;
import net.minecraft.class_332;
import net.minecraft.class_3417;
import net.minecraft.class_4185;
import net.minecraft.class_437;
import org.lwjgl.glfw.GLFW;

/**
 * Puzzle "PC Code" — 4 game types, 3 difficulty levels, with a global timer.
 *
 * Games:
 *   0 = Simon    : memorize and repeat a colored-pad sequence
 *   1 = Timing   : stop a moving bar inside a target zone that shrinks with difficulty
 *   2 = Binary   : toggle bits to match a target number
 *   3 = Math     : type the correct arithmetic answer
 */
public class LeaguePcCodePuzzleScreen extends class_437 {

    /**
     * Panel size; the draw override places the panel at centre minus half of each (120, 100), so
     * changing these needs those offsets changed too.
     */
    private static final int PANEL_W = 240;
    private static final int PANEL_H = 200;

    // ── Game types ────────────────────────────────────────────────────────
    private static final String[] GAMETYPE_LABELS = { "Simon", "Timing", "Binary", "Math" };
    /**
     * Indexed by difficulty, which the constructor clamps to 1..3, so the empty entry at index 0
     * is never shown.
     */
    private static final String[] DIFFICULTY_LABELS = { "", "§aFacile", "§eNormal", "§cDifficile" };

    // ── State ─────────────────────────────────────────────────────────────
    private final ArenaQuestStep     step;
    /**
     * Source of pcGameType and pcDifficulty, read only in the constructor.
     */
    private final ArenaPuzzleConfig  config;
    /**
     * Clamped to 0..3, matching GAMETYPE_LABELS and the switch cases in drawing and input.
     */
    private final int gameType;
    /**
     * Clamped to 1..3; every game scales its size, speed or range from this value.
     */
    private final int difficulty;

    /**
     * Set by the constructor when the step is already done, so a finished step opens straight to
     * the granted view and blocks all input.
     */
    private boolean showSuccess;
    /**
     * Raised by triggerFail; while set, clicks and typing are ignored and the draw override shows
     * the overlay until failTime is 1500 ms old.
     */
    private boolean showFail;
    private long    failTime;
    /**
     * Set once by onTimerExpired; it blocks further clicks and timing presses while the delayed
     * close is pending.
     */
    private boolean failedOut;

    // ── Simon state ───────────────────────────────────────────────────────
    private int[]  simonSeq;
    private int    simonPlayIdx = -1;   // -1 = not playing back
    /**
     * Number of pads the player has repeated correctly, and the index of the next expected pad in
     * simonSeq.
     */
    private int    simonPlayerIdx = 0;
    /**
     * Time of the last playback step; renderSimon advances playback once the step delay has passed
     * since this moment.
     */
    private long   simonLastStep  = 0;
    /**
     * Pad drawn in its flash colour, or -1 for none; a player click also sets it, so the last
     * clicked pad stays lit.
     */
    private int    simonFlashId = -1;
    /**
     * Held so playback can set its field_22763 to false and back to true once playback ends or a
     * failure resets.
     */
    private class_4185 simonReplayBtn;

    // ── Timing state ──────────────────────────────────────────────────────
    private float  timingBarPos  = 0f;   // 0..1
    private float  timingBarDir  = 1f;
    /**
     * Step per drawn frame; initGameState replaces this default with a value based on difficulty.
     */
    private float  timingSpeed   = 0.012f;
    private float  timingZoneL;
    private float  timingZoneR;
    /**
     * Counts presses of either space or click; checked against timingMaxAttempts after each press.
     */
    private int    timingAttempts = 0;
    private int    timingMaxAttempts;

    // ── Binary state ──────────────────────────────────────────────────────
    private int    binaryTarget;
    /**
     * Bit i of this value is toggled by the (n-1-i)-th box from the left, so the leftmost box is
     * the most significant bit.
     */
    private int    binaryBits;    // current bits
    private int    binaryNumBits;

    // ── Math state ────────────────────────────────────────────────────────
    private int    mathA, mathB;
    private String mathOp;
    private int    mathAnswer;
    private int    mathPlayerAnswer = -999999;
    /**
     * Typed answer text, at most 8 characters, with digits and an optional leading minus; parsed
     * only when the answer is checked.
     */
    private String mathInput = "";
    /**
     * True only after a left click inside the input box; any other left click clears it, which
     * stops typing.
     */
    private boolean mathInputFocused = false;

    /**
     * The puzzle is fixed here, before any widgets exist; reopening the screen for the same step
     * builds the same puzzle again.
     */
    public LeaguePcCodePuzzleScreen(ArenaQuestStep step, ArenaPuzzleConfig config) {
        super(class_2561.method_43470("PC Code"));
        this.step = step;
        this.config = config;
        this.gameType  = Math.max(0, Math.min(3, config.pcGameType));
        this.difficulty = Math.max(1, Math.min(3, config.pcDifficulty));
        this.showSuccess = ArenaAttemptState.isStepDone(step.stepId.toString());
        this.showFail = false;

        // Must run after gameType and difficulty are clamped, since every branch reads them.
        initGameState();
    }

    private void initGameState() {
        // Seeded from the step id hash plus the game type, so a given step always gives the same
        // sequence, zone, target or sum across openings.
        java.util.Random rand = new java.util.Random(step.stepId.toString().hashCode() + gameType);
        switch (gameType) {
            case 0 -> { // Simon
                // Difficulty 1..3 gives 5, 7 or 9 steps, each a pad index 0..3.
                int len = 3 + (difficulty * 2); // 5, 7, 9
                simonSeq = new int[len];
                for (int i = 0; i < len; i++) simonSeq[i] = rand.nextInt(4);
            }
            case 1 -> { // Timing
                // zone size shrinks with difficulty
                float zoneSize = 0.28f - (difficulty * 0.06f);
                // Centre falls in [0.3, 0.7); with difficulty 2 (width 0.16) and centre 0.5 the
                // zone is 0.42..0.58.
                float center   = 0.3f + rand.nextFloat() * 0.4f;
                timingZoneL = Math.max(0.05f, center - zoneSize / 2);
                timingZoneR = Math.min(0.95f, center + zoneSize / 2);
                // Per-frame step of 0.012, 0.016 or 0.020, so at difficulty 3 a full sweep of the
                // bar takes 50 drawn frames.
                timingSpeed = 0.008f + difficulty * 0.004f;
                timingMaxAttempts = 2 + (3 - difficulty); // 4,3,2
                timingAttempts = 0;
            }
            case 2 -> { // Binary
                binaryNumBits = 4 + difficulty; // 5,6,7 bits
                // nextInt(2^n - 1) + 1 gives 1..2^n-1, so the target is never zero; with 5 bits it
                // lies in 1..31.
                binaryTarget  = rand.nextInt((1 << binaryNumBits) - 1) + 1;
                binaryBits    = 0;
            }
            case 3 -> { // Math
                // Operands range 1..15, 1..25 or 1..35; subtraction can give a negative answer, so
                // input accepts a leading minus.
                int maxVal = 5 + (difficulty * 10);
                mathA  = rand.nextInt(maxVal) + 1;
                mathB  = rand.nextInt(maxVal) + 1;
                // Only + and - below difficulty 3; multiplication becomes possible at difficulty
                // 3.
                int op = rand.nextInt(difficulty < 3 ? 2 : 3);
                mathOp = new String[]{"+", "-", "×"}[op];
                mathAnswer = switch (mathOp) {
                    case "+" -> mathA + mathB;
                    case "-" -> mathA - mathB;
                    default  -> mathA * mathB;
                };
                mathInput = "";
            }
        }
    }

    // ─── Init ─────────────────────────────────────────────────────────────

    @Override
    protected void method_25426() {
        // Widgets are added here, so this runs again when the screen is re-initialised, rebuilding
        // the buttons.
        super.method_25426();
        boolean isEn = isEnglish();

        // Close button
        this.method_37063(class_4185.method_46430(
                class_2561.method_43470(isEn ? "Close" : "Fermer"),
                btn -> this.method_25419())
            .method_46434(this.field_22789 / 2 - 30, this.field_22790 - 26, 60, 16)
            .method_46431());

        // Simon replay button
        if (gameType == 0 && !showSuccess) {
            // Only created for an unsolved memory game; its press restarts playback from the first
            // step.
            simonReplayBtn = class_4185.method_46430(
                    class_2561.method_43470(isEn ? "▶ Play" : "▶ Jouer"),
                    btn -> startSimonPlayback())
                .method_46434(this.field_22789 / 2 - 30, this.field_22790 / 2 + 52, 60, 14)
                .method_46431();
            this.method_37063(simonReplayBtn);
            // Starts the first playback as soon as the screen opens, so the player sees the
            // sequence without pressing Play.
            if (!showSuccess) startSimonPlayback();
        }

        // Math submit button
        if (gameType == 3 && !showSuccess) {
            // The submit button stays on screen after success or failure; checkMath itself returns
            // early in those states.
            this.method_37063(class_4185.method_46430(
                    class_2561.method_43470(isEn ? "✓ Submit" : "✓ Valider"),
                    btn -> checkMath())
                .method_46434(this.field_22789 / 2 + 10, this.field_22790 / 2 + 30, 70, 16)
                .method_46431());
        }
    }

    /**
     * Resets the player's progress too, so a replay midway through input makes the player start
     * over from step one.
     */
    private void startSimonPlayback() {
        simonPlayIdx   = 0;
        simonPlayerIdx = 0;
        simonLastStep  = System.currentTimeMillis();
        // Lights and sounds step 0 immediately; renderSimon then advances to later steps by time.
        simonFlashId   = simonSeq[0];
        playPcSound(simonFlashId);
        if (simonReplayBtn != null) simonReplayBtn.field_22763 = false;
    }

    // ─── Render ───────────────────────────────────────────────────────────

    @Override
    public void method_25420(class_332 ctx, int mx, int my, float delta) {
        // Dims the whole window behind the panel.
        ctx.method_25296(0, 0, this.field_22789, this.field_22790, 0xDD050A10, 0xDD050A10);

        int cx = this.field_22789 / 2;
        int cy = this.field_22790 / 2;
        int px = cx - 120;
        int py = cy - 100;

        LeagueUI.panel(ctx, px, py, PANEL_W, PANEL_H, 1.0f);
        // The timer HUD is drawn before the expiry check so it stays visible after time runs out.
        PuzzleTimerHud.render(ctx, this.field_22793, this.field_22789);

        // Checked each frame; after expiry the screen shows only the panel and timer until the
        // delayed close runs, and onTimerExpired's own guard keeps it from repeating its effects.
        if (PuzzleTimerHud.isExpired() && !showSuccess) {
            onTimerExpired();
            return;
        }

        boolean isEn = isEnglish();
        // Title with difficulty indicator
        String title = "§6§l🖥 PC Code — " + GAMETYPE_LABELS[gameType]
            + " " + DIFFICULTY_LABELS[difficulty];
        ctx.method_27534(this.field_22793,
                class_2561.method_43470(title), cx, py + 10, 0xFFFFFF);
        ctx.method_25294(cx - 90, py + 22, cx + 90, py + 23, 0xFF2A3040);

        // Takes priority over the fail overlay and the game views; nothing else is drawn once
        // solved.
        if (showSuccess) {
            ctx.method_27534(this.field_22793,
                    class_2561.method_43470(isEn ? "§a§lACCESS GRANTED" : "§a§lACCÈS ACCORDÉ"), cx, cy - 10, 0xFFFFFF);
            ctx.method_27534(this.field_22793,
                    class_2561.method_43470("§7" + (isEn ? "System unlocked." : "Système déverrouillé.")), cx, cy + 8, 0xFFFFFF);
            return;
        }

        if (showFail) {
            long now = System.currentTimeMillis();
            // The fail overlay ends from inside drawing, not from a timer, so the reset happens on
            // the first frame after 1500 ms.
            if (now - failTime > 1500) {
                showFail = false;
                // Reset Simon sequence on fail
                simonPlayerIdx = 0;
                // Clearing playback means the sequence is not replayed automatically after a
                // failure; the player presses Play to see it again.
                simonPlayIdx   = -1;
                simonFlashId   = -1;
                if (simonReplayBtn != null) simonReplayBtn.field_22763 = true;
            } else {
                ctx.method_25294(px + 5, py + 25, px + PANEL_W - 5, py + PANEL_H - 5,
                         0x55FF0000);
                ctx.method_27534(this.field_22793,
                        class_2561.method_43470(isEn ? "§c§lWRONG!" : "§c§lERREUR !"), cx, cy, 0xFFFFFF);
                return;
            }
        }

        switch (gameType) {
            case 0 -> renderSimon(ctx, mx, my, cx, cy, py, isEn);
            case 1 -> renderTiming(ctx, mx, my, cx, cy, py, delta, isEn);
            case 2 -> renderBinary(ctx, mx, my, cx, cy, py, isEn);
            case 3 -> renderMath(ctx, mx, my, cx, cy, py, isEn);
        }
    }

    // ── SIMON ─────────────────────────────────────────────────────────────

    private void renderSimon(class_332 ctx, int mx, int my,
                              int cx, int cy, int py, boolean isEn) {
        // Handle playback animation
        long now = System.currentTimeMillis();
        // 800, 600 or 400 ms between steps for difficulty 1, 2 or 3; the 200 ms floor is never
        // reached in that range.
        int speed = Math.max(200, 800 - (difficulty - 1) * 200); // faster at higher difficulty
        // Playback is driven by frame time: each draw checks whether the step delay has passed
        // and, if so, moves to the next step.
        if (simonPlayIdx >= 0 && simonPlayIdx < simonSeq.length) {
            if (now - simonLastStep >= speed) {
                simonPlayIdx++;
                if (simonPlayIdx < simonSeq.length) {
                    simonFlashId = simonSeq[simonPlayIdx];
                    playPcSound(simonFlashId);
                    simonLastStep = now;
                } else {
                    simonFlashId = -1;
                    // Setting -1 ends playback, which both allows clicks in handleSimonClick and
                    // switches the status text to the repeat count.
                    simonPlayIdx = -1; // done playing
                    if (simonReplayBtn != null) simonReplayBtn.field_22763 = true;
                }
            }
        }

        // Draw 4 pads
        int padW = 52, padH = 32, padGap = 6;
        int totalW = 2 * padW + padGap;
        int startX = cx - totalW / 2;
        // Both rows are shifted 20 px up from centre; handleSimonClick repeats these exact numbers
        // so its hit boxes match what is drawn.
        int row1Y  = cy - padH - padGap / 2 - 20;
        int row2Y  = cy + padGap / 2 - 20;

        // Each row holds x, y, idle colour and flash colour; pad index 0..3 is the value stored in
        // simonSeq.
        int[][] pads = {
            {startX,                 row1Y, 0xFF00AA00, 0xFF55FF55},
            {startX + padW + padGap, row1Y, 0xFFAA0000, 0xFFFF5555},
            {startX,                 row2Y, 0xFFAAAA00, 0xFFFFFF55},
            {startX + padW + padGap, row2Y, 0xFF0000AA, 0xFF5555FF}
        };

        for (int i = 0; i < 4; i++) {
            int px2 = pads[i][0], py2 = pads[i][1];
            int idle  = pads[i][2];
            int flash = pads[i][3];
            boolean currentFlash = (simonFlashId == i);
            // Hover highlighting is suppressed during playback, matching handleSimonClick ignoring
            // clicks then.
            boolean hov = simonPlayIdx < 0
                       && mx >= px2 && mx <= px2 + padW
                       && my >= py2 && my <= py2 + padH;
            int col = currentFlash ? flash : (hov ? LeagueUI.applyAlpha(flash, 0.5f) : idle);
            ctx.method_25294(px2 - 1, py2 - 1, px2 + padW + 1, py2 + padH + 1,
                     hov ? 0xFFD4AF37 : 0xFF2A3040);
            ctx.method_25294(px2, py2, px2 + padW, py2 + padH, col);
        }

        // Status text
        String status = simonPlayIdx >= 0
            ? (isEn ? "§e§lObserve the sequence..." : "§e§lObservez la séquence...")
            : (isEn ? "Repeat: " + simonPlayerIdx + "/" + simonSeq.length
                    : "Répétez : " + simonPlayerIdx + "/" + simonSeq.length);
        ctx.method_27534(this.field_22793,
                class_2561.method_43470(status), cx, cy + padH - 4, 0xFFFFFF);
    }

    // ── TIMING ────────────────────────────────────────────────────────────

    private void renderTiming(class_332 ctx, int mx, int my,
                               int cx, int cy, int py, float delta, boolean isEn) {
        // Animate bar
        timingBarPos += timingBarDir * timingSpeed;
        // The cursor bounces between the ends; the step is per drawn frame, so the sweep speed
        // follows the frame rate.
        if (timingBarPos > 1f) { timingBarPos = 1f; timingBarDir = -1f; }
        else if (timingBarPos < 0f) { timingBarPos = 0f; timingBarDir = 1f; }

        int barX = cx - 80, barY = cy - 10, barW = 160, barH = 20;

        // Background
        ctx.method_25294(barX, barY, barX + barW, barY + barH, 0xFF1A2435);

        // Target zone (green)
        int zL = barX + (int)(timingZoneL * barW);
        int zR = barX + (int)(timingZoneR * barW);
        ctx.method_25294(zL, barY, zR, barY + barH, 0xFF006600);

        // Moving cursor
        int curX = barX + (int)(timingBarPos * barW);
        ctx.method_25294(curX - 2, barY - 4, curX + 2, barY + barH + 4, 0xFFFFFFFF);

        // Border
        ctx.method_25294(barX - 1, barY - 1, barX + barW + 1, barY + barH + 1, 0xFF2A3040);
        ctx.method_25294(barX, barY, barX + barW, barY + barH, 0);
        // Redraw bar contents over the border
        ctx.method_25294(barX, barY, barX + barW, barY + barH, 0xFF1A2435);
        ctx.method_25294(zL, barY, zR, barY + barH, 0xFF006600);
        ctx.method_25294(curX - 2, barY - 4, curX + 2, barY + barH + 4, 0xFFFFFFFF);

        ctx.method_27534(this.field_22793,
                class_2561.method_43470(isEn ? "§ePress SPACE or click at the right time!"
                                  : "§eAppuyez ESPACE ou cliquez au bon moment !"),
                cx, cy - 30, 0xFFFFFF);
        // Shows remaining presses, e.g. 3 - 1 = 2 after one miss at difficulty 2.
        ctx.method_27534(this.field_22793,
                class_2561.method_43470(isEn ? "§7Attempts left: " + (timingMaxAttempts - timingAttempts)
                                  : "§7Essais restants : " + (timingMaxAttempts - timingAttempts)),
                cx, cy + 20, 0xFFFFFF);
    }

    // ── BINARY ────────────────────────────────────────────────────────────

    private void renderBinary(class_332 ctx, int mx, int my,
                               int cx, int cy, int py, boolean isEn) {
        int bitW = 22, bitH = 22, gap = 6;
        // Boxes are 28 px apart minus the trailing gap; six bits give 6*28-6 = 162 px, centred on
        // cx.
        int totalW = binaryNumBits * (bitW + gap) - gap;
        int startX = cx - totalW / 2;
        int bitY   = cy - bitH / 2 - 10;

        // Left-padded with zeros to the bit count so it lines up with the boxes; target 5 with 5
        // bits shows 00101.
        String targetStr = Integer.toString(binaryTarget, 2);
        while (targetStr.length() < binaryNumBits) targetStr = "0" + targetStr;

        ctx.method_27534(this.field_22793,
                class_2561.method_43470((isEn ? "§7Target: §e" : "§7Cible : §e") + binaryTarget + " (§7" + targetStr + "§e)"),
                cx, bitY - 20, 0xFFFFFF);

        for (int i = 0; i < binaryNumBits; i++) {
            int bx = startX + i * (bitW + gap);
            // Reads box i from the most significant end, the same order handleBinaryClick uses to
            // toggle.
            boolean bit = ((binaryBits >> (binaryNumBits - 1 - i)) & 1) == 1;
            boolean hov = mx >= bx && mx <= bx + bitW
                       && my >= bitY && my <= bitY + bitH;

            int fill   = bit ? 0xFF00AA88 : 0xFF1A2435;
            int border = hov ? 0xFFD4AF37 : 0xFF2A3040;
            ctx.method_25294(bx - 1, bitY - 1, bx + bitW + 1, bitY + bitH + 1, border);
            ctx.method_25294(bx, bitY, bx + bitW, bitY + bitH, fill);
            ctx.method_27534(this.field_22793,
                    class_2561.method_43470(bit ? "§a1" : "§70"),
                    bx + bitW / 2, bitY + 7, 0xFFFFFF);
        }

        ctx.method_27534(this.field_22793,
                class_2561.method_43470((isEn ? "§7Your value: §b" : "§7Votre valeur : §b") + binaryBits),
                cx, bitY + bitH + 10, 0xFFFFFF);

        // Confirm button
        boolean hovConfirm = mx >= cx - 30 && mx <= cx + 30 && my >= cy + 30 && my <= cy + 46;
        ctx.method_25294(cx - 31, cy + 29, cx + 31, cy + 47,
                 hovConfirm ? 0xFF006600 : 0xFF003300);
        ctx.method_27534(this.field_22793,
                class_2561.method_43470(isEn ? "§a✓ Confirm" : "§a✓ Confirmer"),
                cx, cy + 35, 0xFFFFFF);
    }

    // ── MATH ──────────────────────────────────────────────────────────────

    private void renderMath(class_332 ctx, int mx, int my,
                             int cx, int cy, int py, boolean isEn) {
        // Question
        String question = "§e" + mathA + " §7" + mathOp + " §e" + mathB + " §7= §b?";
        ctx.method_27534(this.field_22793,
                class_2561.method_43470(question), cx, cy - 30, 0xFFFFFF);

        // Answer input box
        int fieldX = cx - 40, fieldY = cy, fieldW = 80, fieldH = 16;
        ctx.method_25294(fieldX - 2, fieldY - 2, fieldX + fieldW + 2, fieldY + fieldH + 2,
                 0xFF2A3040);
        ctx.method_25294(fieldX, fieldY, fieldX + fieldW, fieldY + fieldH,
                 mathInputFocused ? 0xFF1A2C3E : 0xFF111820);
        // An empty input shows an underscore placeholder so the box is visibly empty.
        String display = mathInput.isEmpty() ? "§8_" : "§f" + mathInput;
        ctx.method_51439(this.field_22793, class_2561.method_43470(display), fieldX + 4, fieldY + 4, 0xFFFFFF, false);

        // Hint
        ctx.method_27534(this.field_22793,
                class_2561.method_43470("§7" + (isEn ? "Click input & type answer" : "Cliquez l'entrée et tapez")),
                cx, cy + 22, 0xFFFFFF);
    }

    // ─── Render after widgets ─────────────────────────────────────────────

    @Override
    public void method_25394(class_332 ctx, int mx, int my, float delta) {
        super.method_25394(ctx, mx, my, delta);
    }

    // ─── Input ────────────────────────────────────────────────────────────

    @Override
    public boolean method_25402(double mx, double my, int button) {
        // Only left clicks during active play reach the games; everything else goes straight to
        // the parent handler, which keeps the Close button working.
        if (button != 0 || showSuccess || showFail || failedOut) return super.method_25402(mx, my, button);

        int cx = this.field_22789 / 2;
        int cy = this.field_22790 / 2;

        switch (gameType) {
            case 0 -> handleSimonClick(mx, my, cx, cy);
            case 1 -> handleTimingClick();
            case 2 -> handleBinaryClick(mx, my, cx, cy);
            case 3 -> handleMathClick(mx, my, cx, cy);
        }

        // The parent handler still sees the click, so the Close and Submit widgets react even when
        // a game handler also used it.
        return super.method_25402(mx, my, button);
    }

    private void handleSimonClick(double mx, double my, int cx, int cy) {
        // Pads cannot be pressed while the sequence is playing back.
        if (simonPlayIdx >= 0) return; // still playing back
        int padW = 52, padH = 32, padGap = 6;
        int totalW = 2 * padW + padGap;
        int startX = cx - totalW / 2;
        int row1Y  = cy - padH - padGap / 2 - 20;
        int row2Y  = cy + padGap / 2 - 20;

        int[][] pads = {
            {startX,                 row1Y},
            {startX + padW + padGap, row1Y},
            {startX,                 row2Y},
            {startX + padW + padGap, row2Y}
        };

        for (int i = 0; i < 4; i++) {
            int px2 = pads[i][0], py2 = pads[i][1];
            if (mx >= px2 && mx <= px2 + padW && my >= py2 && my <= py2 + padH) {
                // Flash the pad
                simonFlashId = i;
                playPcSound(i);
                // Compares the clicked pad with the next expected step; reaching the sequence
                // length finishes the puzzle.
                if (i == simonSeq[simonPlayerIdx]) {
                    simonPlayerIdx++;
                    if (simonPlayerIdx >= simonSeq.length) completePuzzle();
                } else {
                    // triggerFail resets simonPlayerIdx, so any wrong pad sends the player back to
                    // step one.
                    triggerFail();
                }
                return;
            }
        }
    }

    private void handleTimingClick() {
        // Counted before the zone test, so a hit on the last allowed press still succeeds, since
        // the zone test comes first.
        timingAttempts++;
        // Check if bar is in zone
        if (timingBarPos >= timingZoneL && timingBarPos <= timingZoneR) {
            completePuzzle();
        } else if (timingAttempts >= timingMaxAttempts) {
            // Using up all presses ends the puzzle the same way as running out of time: message,
            // sound and close after 1.5 s.
            onTimerExpired(); // treat as timer failure
        } else {
            triggerFail();
        }
    }

    private void handleBinaryClick(double mx, double my, int cx, int cy) {
        int bitW = 22, bitH = 22, gap = 6;
        int totalW = binaryNumBits * (bitW + gap) - gap;
        int startX = cx - totalW / 2;
        int bitY   = cy - bitH / 2 - 10;

        // Check bit toggles
        for (int i = 0; i < binaryNumBits; i++) {
            int bx = startX + i * (bitW + gap);
            if (mx >= bx && mx <= bx + bitW && my >= bitY && my <= bitY + bitH) {
                // Maps the box position to its bit weight; the leftmost of 5 boxes toggles bit 4
                // (value 16).
                int bitIdx = binaryNumBits - 1 - i;
                // XOR toggles, so a second click on the same box undoes the first.
                binaryBits ^= (1 << bitIdx);
                class_310.method_1551().field_1724.method_5783(
                    class_3417.field_14791, 0.6f, 1.5f);
                return;
            }
        }

        // Confirm button
        if (mx >= cx - 30 && mx <= cx + 30 && my >= cy + 30 && my <= cy + 46) {
            if (binaryBits == binaryTarget) completePuzzle();
            else triggerFail();
        }
    }

    private void handleMathClick(double mx, double my, int cx, int cy) {
        int fieldX = cx - 40, fieldY = cy, fieldW = 80, fieldH = 16;
        // Focus follows each left click: clicking inside the box (with its 2 px border) focuses
        // it, clicking anywhere else clears it.
        mathInputFocused = mx >= fieldX - 2 && mx <= fieldX + fieldW + 2
                        && my >= fieldY - 2 && my <= fieldY + fieldH + 2;
    }

    @Override
    public boolean method_25404(int keyCode, int scanCode, int modifiers) {
        // Timing game: spacebar
        if (gameType == 1 && keyCode == GLFW.GLFW_KEY_SPACE && !showSuccess && !showFail && !failedOut) {
            handleTimingClick();
            return true;
        }
        // Math input
        if (gameType == 3 && mathInputFocused && !showSuccess && !showFail) {
            if (keyCode == GLFW.GLFW_KEY_BACKSPACE && mathInput.length() > 0) {
                mathInput = mathInput.substring(0, mathInput.length() - 1);
                return true;
            }
            if (keyCode == GLFW.GLFW_KEY_ENTER || keyCode == GLFW.GLFW_KEY_KP_ENTER) {
                checkMath();
                return true;
            }
        }
        return super.method_25404(keyCode, scanCode, modifiers);
    }

    @Override
    public boolean method_25400(char chr, int modifiers) {
        if (gameType == 3 && mathInputFocused && !showSuccess && !showFail) {
            // Caps input at 8 characters; a minus is accepted only as the first character, and one
            // typed later is consumed without being added.
            if ((Character.isDigit(chr) || chr == '-') && mathInput.length() < 8) {
                if (chr == '-' && mathInput.isEmpty()) mathInput = "-";
                else if (Character.isDigit(chr)) mathInput += chr;
                return true;
            }
        }
        return super.method_25400(chr, modifiers);
    }

    // ─── Logic ────────────────────────────────────────────────────────────

    private void checkMath() {
        // The Submit button stays while the success view, the fail overlay or a timeout is shown.
        if (showSuccess || showFail || failedOut) return;
        try {
            // An empty input or a lone minus fails to parse and counts as a wrong answer.
            int ans = Integer.parseInt(mathInput.trim());
            if (ans == mathAnswer) completePuzzle();
            else triggerFail();
        } catch (NumberFormatException e) {
            triggerFail();
        }
    }

    /**
     * Clearing simonPlayerIdx here makes every failure, in any game, restart the memory sequence
     * from its first step.
     */
    private void triggerFail() {
        showFail = true;
        failTime = System.currentTimeMillis();
        simonPlayerIdx = 0; // reset Simon
        class_310 mc = class_310.method_1551();
        // The sound is skipped when there is no player object.
        if (mc.field_1724 != null) mc.field_1724.method_5783(class_3417.field_15008, 1.0f, 0.9f);
    }

    private void completePuzzle() {
        // The timer is stopped before the step is marked done, so the expiry check cannot fire
        // afterwards on this screen.
        PuzzleTimerHud.stop();
        ArenaManager.completeStep(step);
        // Set after completeStep so success drawing and input blocking begin once the step is
        // recorded.
        showSuccess = true;
        class_310 mc = class_310.method_1551();
        if (mc.field_1724 != null)
            mc.field_1724.method_5783(ModSounds.LVLUP_SOUND, 1.0f, 1.0f);
        // The delayed executor waits 2 s off the render thread, then passes the close back through
        // the client's execute call.
        CompletableFuture.delayedExecutor(2000, TimeUnit.MILLISECONDS)
            .execute(() -> class_310.method_1551().execute(this::method_25419));
    }

    private void onTimerExpired() {
        // Guards against repeat calls: the draw override calls this on every frame after expiry,
        // and timing presses can also reach it.
        if (failedOut) return;
        failedOut = true;
        class_310 mc = class_310.method_1551();
        if (mc.field_1724 != null) {
            mc.field_1724.method_7353(class_2561.method_43470(
                    "§c[Arène] Temps écoulé ! PC Code raté."), false);
            mc.field_1724.method_5783(class_3417.field_15008, 1.0f, 0.8f);
        }
        CompletableFuture.delayedExecutor(1500, TimeUnit.MILLISECONDS)
                .execute(() -> class_310.method_1551().execute(this::method_25419));
    }

    private void playPcSound(int id) {
        class_310 mc = class_310.method_1551();
        if (mc.field_1724 == null) return;
        // Pads 0..3 sound at pitch 0.5, 0.7, 0.9 and 1.1, so each pad has its own tone in playback
        // and when clicked.
        float pitch = 0.5f + id * 0.2f;
        mc.field_1724.method_5783(class_3417.field_14622.comp_349(), 1.0f, pitch);
    }

    @Override
    public boolean method_25421() { return false; }

    private static boolean isEnglish() {
        return LanguageUtil.isEnglish();
    }
}
