/*
 * Runs a memory puzzle for one arena quest step. A colour sequence is played back by flashing four
 * quadrants, each with its own pitch, and the player must then click the quadrants in the same
 * order. Playback advances by wall-clock time inside the background render pass, and clicks are
 * accepted only when neither playback nor the failure flash is running. A full correct run
 * completes the step through ArenaManager and closes the screen two seconds later. The shared
 * PuzzleTimerHud countdown can end an unsolved attempt, which closes the screen after 1.5 s.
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

public class LeagueSimonPuzzleScreen extends class_437 {
    private final ArenaQuestStep step;
    private final ArenaPuzzleConfig config;

    private final int sequenceLength;
    private final int[] sequence;

    /**
     * -1 means nothing is playing. Values 0..sequenceLength-1 give the position of the colour
     * currently flashing.
     */
    private int playbackIndex = -1;
    private long lastStepTime = 0L;

    /**
     * The count of correct clicks in the current attempt, which is also the position of the next
     * expected colour.
     */
    private int playerInputIndex = 0;
    /**
     * Starts true when the step is already done, which skips playback and blocks quadrant input
     * for the life of the screen.
     */
    private boolean showSuccess;

    private boolean isFailedVisual = false;
    private long failVisualEndTime = 0L;

    /**
     * Makes the timeout handler run once, even though the expiry check repeats on every frame.
     */
    private boolean timeoutHandled = false;

    /**
     * The quadrant id 0..3 drawn in its bright colour, or -1 when none is lit.
     */
    private int activeFlashColorId = -1;

    private class_4185 replayButton;

    public LeagueSimonPuzzleScreen(ArenaQuestStep step, ArenaPuzzleConfig config) {
        super(class_2561.method_43470("Simon (Mémoire)"));
        this.step = step;
        this.config = config;
        // A configured length of zero or less falls back to 5 colours.
        this.sequenceLength = config.simonLength > 0 ? config.simonLength : 5;
        this.showSuccess = ArenaAttemptState.isStepDone(step.stepId.toString());

        // Seeding with the step id's hash yields the same sequence every time this step is opened.
        // Each entry is a quadrant id from 0 to 3.
        Random rand = new Random(step.stepId.toString().hashCode());
        this.sequence = new int[sequenceLength];
        for (int i = 0; i < sequenceLength; i++) {
            this.sequence[i] = rand.nextInt(4);
        }
    }

    @Override
    protected void method_25426() {
        super.method_25426();
        boolean isEn = isEnglish();

        this.method_37063(class_4185.method_46430(class_2561.method_43470(isEn ? "Close" : "Fermer"), btn -> method_25419())
                .method_46434(this.field_22789 / 2 - 30, this.field_22790 - 28, 60, 16).method_46431());

        this.replayButton = class_4185.method_46430(class_2561.method_43470(isEn ? "Play Pattern" : "Jouer Motif"), btn -> startPlayback())
                .method_46434(this.field_22789 / 2 - 45, this.field_22790 / 2 + 60, 90, 16).method_46431();
        // The replay button stays disabled on solved steps. On other steps, startPlayback also
        // disables it until playback ends.
        this.replayButton.field_22763 = !showSuccess;
        this.method_37063(this.replayButton);

        // Unsolved steps start playback on every init, including after a resize. Because
        // startPlayback resets playerInputIndex, any progress in the current attempt is lost.
        if (!showSuccess) {
            startPlayback();
        }
    }

    private void startPlayback() {
        // The first colour flashes at once, and the render loop flashes the rest in turn.
        playbackIndex = 0;
        lastStepTime = System.currentTimeMillis();
        playerInputIndex = 0;
        activeFlashColorId = sequence[0];
        playSimonSound(activeFlashColorId);
        if (replayButton != null) {
            replayButton.field_22763 = false;
        }
    }

    private void playSimonSound(int colorId) {
        class_310 client = class_310.method_1551();
        // No sound plays without a player entity.
        if (client.field_1724 == null) return;
        // Tons distincts (grave, mi-grave, mi-aigu, aigu) pour bien distinguer les 4 quadrants
        float pitch = 0.5F;
        // Ids 0, 1, 2 and 3 map to pitches 0.5, 0.7, 0.9 and 1.2; any other id keeps 0.5.
        if (colorId == 1) pitch = 0.7F;
        else if (colorId == 2) pitch = 0.9F;
        else if (colorId == 3) pitch = 1.2F;
        client.field_1724.method_5783(class_3417.field_14622.comp_349(), 1.0F, pitch);
    }

    @Override
    public void method_25420(class_332 ctx, int mx, int my, float t) {
        ctx.method_25296(0, 0, this.field_22789, this.field_22790, 0xDD050A10, 0xDD050A10);

        int cx = this.field_22789 / 2, cy = this.field_22790 / 2;
        LeagueUI.panel(ctx, cx - 100, cy - 100, 200, 150, 1.0f);

        boolean isEn = isEnglish();
        ctx.method_27534(this.field_22793,
                class_2561.method_43470(isEn ? "§6§lSimon Memory Puzzle" : "§6§lSimon Puzzle Mémoire"),
                cx, cy - 90, 0xFFFFFF);
        ctx.method_25294(cx - 90, cy - 78, cx + 90, cy - 77, 0xFF2A3040);

        // Bandeau chrono intra-énigme + déclenchement de l'échec auto au timeout
        PuzzleTimerHud.render(ctx, this.field_22793, this.field_22789);
        // Once time runs out on an unsolved puzzle, the rest of every frame is skipped. The
        // quadrants and status text disappear and playback stops advancing.
        if (PuzzleTimerHud.isExpired() && !showSuccess) {
            if (!timeoutHandled) {
                timeoutHandled = true;
                onTimerExpired();
            }
            return;
        }

        long now = System.currentTimeMillis();
        if (playbackIndex >= 0 && playbackIndex < sequenceLength) {
            // The interval between flashes in ms. Any configured value of 100 or less falls back
            // to 800.
            long speed = config.simonSpeed > 100 ? config.simonSpeed : 800L;
            // Each step is measured from the frame that lit the previous colour. With 5 colours at
            // 800 ms, flashes start at about 0, 800, 1600, 2400 and 3200 ms, and near 4000 ms the
            // index reaches 5, which clears the flash and re-enables replay.
            if (now - lastStepTime >= speed) {
                playbackIndex++;
                if (playbackIndex < sequenceLength) {
                    activeFlashColorId = sequence[playbackIndex];
                    playSimonSound(activeFlashColorId);
                    lastStepTime = now;
                } else {
                    activeFlashColorId = -1;
                    playbackIndex = -1;
                    if (replayButton != null) replayButton.field_22763 = true;
                }
            }
        }

        // Palette vive saturée — facile à distinguer d'un coup d'œil (chaque couleur clairement différente)
        drawSimonQuadrant(ctx, cx - 85, cy - 70, 80, 50, 0, 0xFF00AA00, 0xFF55FF55, mx, my); // Vert
        drawSimonQuadrant(ctx, cx + 5, cy - 70, 80, 50, 1, 0xFFAA0000, 0xFFFF5555, mx, my);   // Rouge
        drawSimonQuadrant(ctx, cx - 85, cy - 15, 80, 50, 2, 0xFFAAAA00, 0xFFFFFA55, mx, my);  // Jaune
        drawSimonQuadrant(ctx, cx + 5, cy - 15, 80, 50, 3, 0xFF0000AA, 0xFF5555FF, mx, my);   // Bleu

        // The red overlay stays until failVisualEndTime. Clicks keep being ignored until this
        // check clears the flag.
        if (isFailedVisual) {
            if (now > failVisualEndTime) {
                isFailedVisual = false;
            } else {
                ctx.method_25294(cx - 85, cy - 70, cx + 85, cy + 35, 0x55FF0000);
                ctx.method_27534(this.field_22793,
                        class_2561.method_43470(isEn ? "§c§lWRONG SEQUENCE" : "§c§lMAUVAISE SÉQUENCE"),
                        cx, cy - 20, 0xFFFFFF);
            }
        }

        if (showSuccess) {
            ctx.method_27534(this.field_22793, class_2561.method_43470(isEn ? "§a§lSolved!" : "§a§lRésolu !"), cx, cy + 42, 0xFFFFFF);
        } else if (playbackIndex >= 0) {
            ctx.method_27534(this.field_22793,
                    class_2561.method_43470(isEn ? "§e§lWatch the pattern..." : "§e§lObservez le motif..."),
                    cx, cy + 42, 0xFFFFFF);
        } else {
            ctx.method_27534(this.field_22793,
                    class_2561.method_43470((isEn ? "Repeat: " : "Répétez : ") + playerInputIndex + " / " + sequenceLength),
                    cx, cy + 42, 0xFFFFFF);
        }
    }

    private void drawSimonQuadrant(class_332 ctx, int x, int y, int w, int h, int id, int idleCol, int activeCol, int mx, int my) {
        boolean isFlashing = activeFlashColorId == id;
        // The hover highlight appears only when a click would be accepted, meaning the puzzle is
        // unsolved and no playback is running.
        boolean isHovered = !showSuccess && playbackIndex == -1 && mx >= x && mx <= x + w && my >= y && my <= y + h;

        // A flash takes priority over hover, and hover shows the bright colour at 60% alpha.
        int fill = isFlashing ? activeCol : (isHovered ? LeagueUI.applyAlpha(activeCol, 0.60f) : idleCol);
        int border = isHovered ? 0xFFD4AF37 : 0xFF2A3040;

        ctx.method_25294(x - 1, y - 1, x + w + 1, y + h + 1, border);
        ctx.method_25294(x, y, x + w, y + h, fill);
    }

    @Override
    public void method_25394(class_332 ctx, int mx, int my, float t) {
        super.method_25394(ctx, mx, my, t);
    }

    @Override
    public boolean method_25402(double mx, double my, int button) {
        // Only left clicks count, and only when the puzzle is not solved, not playing back and not
        // showing the failure flash.
        if (button == 0 && !showSuccess && playbackIndex < 0 && !isFailedVisual) {
            int cx = this.field_22789 / 2;
            int cy = this.field_22790 / 2;

            int clickedId = -1;
            // These bounds repeat the rectangles drawn in render, with both edges included. Clicks
            // in the gaps match no quadrant and fall through to the default handling.
            if (mx >= cx - 85 && mx <= cx - 5 && my >= cy - 70 && my <= cy - 20) clickedId = 0;
            else if (mx >= cx + 5 && mx <= cx + 85 && my >= cy - 70 && my <= cy - 20) clickedId = 1;
            else if (mx >= cx - 85 && mx <= cx - 5 && my >= cy - 15 && my <= cy + 35) clickedId = 2;
            else if (mx >= cx + 5 && mx <= cx + 85 && my >= cy - 15 && my <= cy + 35) clickedId = 3;

            if (clickedId != -1) {
                playSimonSound(clickedId);
                // A wrong click resets progress to the first colour without replaying the pattern;
                // the player can press replay to see it again.
                if (clickedId == sequence[playerInputIndex]) {
                    playerInputIndex++;
                    if (playerInputIndex >= sequenceLength) {
                        completePuzzle();
                    }
                } else {
                    isFailedVisual = true;
                    failVisualEndTime = System.currentTimeMillis() + 1200L;
                    class_310 client = class_310.method_1551();
                    if (client.field_1724 != null) client.field_1724.method_5783(class_3417.field_15008, 1.0F, 1.0F);
                    playerInputIndex = 0; // Reset index!
                }
                return true;
            }
        }
        return super.method_25402(mx, my, button);
    }

    private void completePuzzle() {
        // The timer is stopped and showSuccess is set here, so the timeout branch in render cannot
        // fire on a solved puzzle.
        PuzzleTimerHud.stop();
        ArenaManager.completeStep(step);
        showSuccess = true;
        if (replayButton != null) replayButton.field_22763 = false;

        class_310 client = class_310.method_1551();
        if (client.field_1724 != null) client.field_1724.method_5783(ModSounds.LVLUP_SOUND, 1.0F, 1.0F);

        // The delayed task runs off the client thread, so the close is passed back to the client
        // thread with execute.
        CompletableFuture.delayedExecutor(2000L, TimeUnit.MILLISECONDS).execute(() -> {
            class_310.method_1551().execute(this::method_25419);
        });
    }

    @Override
    public boolean method_25421() { return false; }

    /** Chrono épuisé : notifie l'échec et queue la fermeture du puzzle. */
    private void onTimerExpired() {
        isEnglish();
        class_310 client = class_310.method_1551();
        if (client.field_1724 != null) {
            client.field_1724.method_7353(class_2561.method_43470("§c[Arène] Temps écoulé ! Puzzle Simon raté."), false);
            client.field_1724.method_5783(class_3417.field_15008, 1.0F, 0.8F);
        }
        // Closes the screen 1.5 s later on the client thread, in the same way as completePuzzle.
        CompletableFuture.delayedExecutor(1500L, TimeUnit.MILLISECONDS).execute(() -> {
            class_310.method_1551().execute(this::method_25419);
        });
    }

    private static boolean isEnglish() {
        return LanguageUtil.isEnglish();
    }
}
