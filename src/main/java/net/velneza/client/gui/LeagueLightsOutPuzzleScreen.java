/*
 * Shows a Lights Out grid of 3x3 or 4x4 tiles. A press flips a tile and its orthogonal neighbours,
 * and the step completes when every tile is lit. The grid starts all lit and is scrambled with
 * that same flip move, seeded from the step id, so each step always opens with the same layout and
 * repeating the scramble presses solves it. Drawing and mouse code recompute the same centred
 * layout. A solve stops the shared PuzzleTimerHud, reports the step to ArenaManager and closes
 * after two seconds, while an expired timer reports failure and closes after 1.5 seconds.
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

public class LeagueLightsOutPuzzleScreen extends class_437 {

    private final ArenaQuestStep step;
    private final ArenaPuzzleConfig config;
    /**
     * Only 3 or 4 is accepted; any other configured gridSize falls back to 3.
     */
    private final int size;
    /**
     * true means lit; indexed as [row][column].
     */
    private final boolean[][] grid;
    /**
     * True when the step was already done on opening, or after completePuzzle. It blocks further
     * presses and hover highlighting.
     */
    private boolean showSuccess;
    /**
     * Set on the first frame the expired timer is seen. Drawing repeats every frame, so without it
     * the failure message and close would be scheduled again and again.
     */
    private boolean timerExpiredHandled;

    public LeagueLightsOutPuzzleScreen(ArenaQuestStep step, ArenaPuzzleConfig config) {
        super(class_2561.method_43470("Lights Out (Grille)"));
        this.step = step;
        this.config = config;
        
        int s = config.gridSize;
        if (s != 3 && s != 4) s = 3; // default
        this.size = s;
        
        this.grid = new boolean[size][size];
        // A step that is already done opens solved instead of scrambled.
        this.showSuccess = ArenaAttemptState.isStepDone(step.stepId.toString());
        
        initializeAndScramble();
    }

    private void initializeAndScramble() {
        if (showSuccess) {
            for (int r = 0; r < size; r++) {
                for (int c = 0; c < size; c++) grid[r][c] = true;
            }
            return;
        }

        // Start with all lit
        for (int r = 0; r < size; r++) {
            for (int c = 0; c < size; c++) {
                grid[r][c] = true;
            }
        }
        
        // Scramble based on difficulty
        Random rand = new Random(step.stepId.toString().hashCode());
        // java.util.Random gives the same sequence for the same seed, so a step's scramble is
        // identical on every opening. A non-positive lightsOutDifficulty falls back to 5 presses.
        // Presses may pick the same cell twice and cancel out, so the number of unlit tiles
        // varies.
        int scrambles = config.lightsOutDifficulty > 0 ? config.lightsOutDifficulty : 5;
        
        for (int i = 0; i < scrambles; i++) {
            int r = rand.nextInt(size);
            int c = rand.nextInt(size);
            toggleCellAndNeighbors(r, c);
        }
        
        // Ensure it's not already solved
        if (isSolved()) {
            // Covers scrambles that cancel back to all lit. One extra corner press unlights (0,0),
            // (1,0) and (0,1).
            toggleCellAndNeighbors(0, 0);
        }
    }

    /**
     * Each move is its own inverse and moves commute, which is why any scramble built from them
     * can be undone by the player.
     */
    private void toggleCellAndNeighbors(int r, int c) {
        toggleCell(r, c);
        toggleCell(r - 1, c);
        toggleCell(r + 1, c);
        toggleCell(r, c - 1);
        toggleCell(r, c + 1);
    }

    private void toggleCell(int r, int c) {
        // Out-of-range neighbours are ignored, so edge presses flip four tiles and corner presses
        // flip three.
        if (r >= 0 && r < size && c >= 0 && c < size) {
            grid[r][c] = !grid[r][c];
        }
    }

    private boolean isSolved() {
        for (int r = 0; r < size; r++) {
            for (int c = 0; c < size; c++) {
                if (!grid[r][c]) return false;
            }
        }
        return true;
    }

    @Override
    protected void method_25426() {
        super.method_25426();
        boolean isEn = isEnglish();
        this.method_37063(
                class_4185.method_46430(class_2561.method_43470(isEn ? "Close" : "Fermer"),
                        btn -> method_25419())
                        .method_46434(this.field_22789 / 2 - 30, this.field_22790 - 28, 60, 16)
                        .method_46431()
        );
    }

    @Override
    public void method_25420(class_332 ctx, int mx, int my, float delta) {
        ctx.method_25296(0, 0, this.field_22789, this.field_22790, 0xDD050A10, 0xDD050A10);
        
        int cx = this.field_22789 / 2;
        int cy = this.field_22790 / 2;
        int cellSize = 30;
        int spacing = 6;
        
        // For size 3: 3 * 30 + 2 * 6 = 102, so the grid spans cx-51 to cx+51 and starts 61 pixels
        // above centre. The panel adds 15 pixels on each side, plus room for the title above and
        // the status line below.
        int totalW = size * cellSize + (size - 1) * spacing;
        int startX = cx - totalW / 2;
        int startY = cy - totalW / 2 - 10;
        
        LeagueUI.panel(ctx, cx - totalW / 2 - 15, startY - 25, totalW + 30, totalW + 65, 1.0f);
        
        boolean isEn = isEnglish();
        ctx.method_27534(this.field_22793,
                class_2561.method_43470(isEn ? "§6§lLights Out Grid" : "§6§lLights Out Grille"),
                cx, startY - 18, 0xFFFFFF);
        
        // The timer overlay is drawn before the expiry check, so it still shows while the grid is
        // hidden.
        PuzzleTimerHud.render(ctx, this.field_22793, this.field_22789);
        if (PuzzleTimerHud.isExpired() && !showSuccess) {
            // Only react once; the screen closes shortly after
            if (!timerExpiredHandled) {
                timerExpiredHandled = true;
                onTimerExpired();
            }
            // Returning here skips the grid and status line on every frame after expiry until the
            // screen closes.
            return;
        }

        for (int r = 0; r < size; r++) {
            for (int c = 0; c < size; c++) {
                int x = startX + c * (cellSize + spacing);
                int y = startY + r * (cellSize + spacing);
                
                boolean active = grid[r][c];
                // Hover is disabled once solved, matching the mouse handler, which ignores presses
                // then.
                boolean hovered = !showSuccess && mx >= x && mx <= x + cellSize && my >= y && my <= y + cellSize;
                
                int fill = active ? 0xFFFFD700 : 0xFF1A2435;
                if (hovered) fill = active ? 0xFFFFEA55 : 0xFF2E3D52;
                
                int border = hovered ? 0xFFFFFFFF : (active ? 0xFFB8860B : 0xFF2A3040);
                
                ctx.method_25294(x - 1, y - 1, x + cellSize + 1, y + cellSize + 1, border);
                ctx.method_25294(x, y, x + cellSize, y + cellSize, fill);
            }
        }
        
        if (showSuccess) {
            ctx.method_27534(this.field_22793, class_2561.method_43470(isEn ? "§a§lSolved!" : "§a§lRésolu !"), cx, startY + totalW + 10, 0xFFFFFF);
        } else {
            ctx.method_27534(this.field_22793, class_2561.method_43470(isEn ? "§7Turn on all golden tiles" : "§7Allumez toutes les tuiles dorées"), cx, startY + totalW + 10, 0xFFFFFF);
        }
    }

    @Override
    public void method_25394(class_332 ctx, int mx, int my, float delta) {
        super.method_25394(ctx, mx, my, delta);
    }

    @Override
    public boolean method_25402(double mx, double my, int button) {
        // Presses are ignored once solved, so the grid stays frozen during the two-second close
        // delay.
        if (button == 0 && !showSuccess) {
            int cx = this.field_22789 / 2;
            int cy = this.field_22790 / 2;
            int cellSize = 30;
            int spacing = 6;
            
            // Must match the layout in method_25420, or presses would land on a different tile
            // than the one drawn.
            int totalW = size * cellSize + (size - 1) * spacing;
            int startX = cx - totalW / 2;
            int startY = cy - totalW / 2 - 10;
            
            for (int r = 0; r < size; r++) {
                for (int c = 0; c < size; c++) {
                    int x = startX + c * (cellSize + spacing);
                    int y = startY + r * (cellSize + spacing);
                    
                    if (mx >= x && mx <= x + cellSize && my >= y && my <= y + cellSize) {
                        toggleCellAndNeighbors(r, c);
                        
                        class_310 client = class_310.method_1551();
                        if (client.field_1724 != null) {
                            client.field_1724.method_5783(class_3417.field_14791, 0.8f, 1.2f);
                        }
                        
                        // The solve check runs after every flip, so the press that lights the last
                        // tile completes the step immediately.
                        if (isSolved()) {
                            completePuzzle();
                        }
                        return true;
                    }
                }
            }
        }
        return super.method_25402(mx, my, button);
    }

    private void completePuzzle() {
        // Stopping the timer first keeps it from expiring during the close delay, which would
        // otherwise trigger the failure path.
        PuzzleTimerHud.stop();
        ArenaManager.completeStep(step);
        showSuccess = true;
        
        class_310 client = class_310.method_1551();
        if (client.field_1724 != null) {
            client.field_1724.method_5783(ModSounds.LVLUP_SOUND, 1.0f, 1.0f);
        }
        
        CompletableFuture.delayedExecutor(2000, TimeUnit.MILLISECONDS).execute(() -> {
            class_310.method_1551().execute(this::method_25419);
        });
    }
    
    private void onTimerExpired() {
        class_310 client = class_310.method_1551();
        if (client.field_1724 != null) {
            client.field_1724.method_7353(
                class_2561.method_43470("§c[Arène] Temps écoulé ! Puzzle Lights Out raté."), false);
            client.field_1724.method_5783(class_3417.field_15008, 1.0f, 0.8f);
        }
        // A shorter delay than on success, handed back to the client executor like the other
        // delayed closes.
        CompletableFuture.delayedExecutor(1500, TimeUnit.MILLISECONDS).execute(() -> {
            class_310.method_1551().execute(this::method_25419);
        });
    }

    @Override
    public boolean method_25421() { return false; }

    private static boolean isEnglish() {
        return LanguageUtil.isEnglish();
    }
}
