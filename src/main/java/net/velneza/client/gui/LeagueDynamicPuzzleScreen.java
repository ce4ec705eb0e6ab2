/*
 * Runs the glyph puzzle for one arena step: the player picks up found glyph pieces and drops them
 * into numbered slots until slot i holds piece i+1. Which pieces exist comes from a bit-mask
 * counter in ArenaAttemptState. Both method_25420 and method_25402 rebuild the same layout from
 * the screen size, so drawn boxes and click boxes match. A correct order plays a sound and shows
 * the solution word with the name field. Typing that word completes the step through ArenaManager
 * and stops PuzzleTimerHud. If the timer expires first, the screen reports the failure and closes
 * itself.
 */
package net.velneza.client.gui;

import java.util.ArrayList;
import java.util.List;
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
import net.minecraft.class_342;
import net.minecraft.class_4185;
import net.minecraft.class_437;

/**
 * Puzzle GUI pour les étapes d'arène.
 *
 * Layout :
 *   GAUCHE  = liste des morceaux de glyphe trouvés (cliquables pour tenir)
 *   DROITE  = N slots ordonnés (1..N) destinés à la solution
 *   BAS     = champ texte pour le succès final
 *
 * Le joueur clique un morceau de glyphe à gauche → il le tient.
 * Le joueur clique un slot à droite → si vide : y place, si plein : échange.
 * Quand tous les slots sont remplis dans le bon ordre → son + champ succès.
 */
public class LeagueDynamicPuzzleScreen extends class_437 {

    /**
     * N is the number of glyph keywords, or 0 when glyphKeywords is null; it sizes puzzleSlots and
     * limits how many mask bits are read.
     */
    private final ArenaQuestStep     step;
    private final ArenaPuzzleConfig  config;
    private final int               N;

    private static final int SLOT_W     = 40;
    private static final int SLOT_H     = 24;
    private static final int PIECE_W    = 38;
    private static final int PIECE_H    = 22;
    private static final int PANEL_BG       = 0xF0101820;
    private static final int BORDER_GOLD    = 0xFFD4AF37;
    private static final int BORDER_DIM     = 0xFF2A3040;
    private static final int SLOT_EMPTY     = 0xFF1A2435;
    private static final int SLOT_FILLED    = 0xFF2A4A2A;
    private static final int PIECE_COL      = 0xFF1E3550;
    private static final int PIECE_SEL      = 0xFF3A6090;

    /**
     * Piece ids are 1-based, so -1 means empty hand and any value above 0 is a held piece whose
     * keyword sits at index id - 1.
     */
    private int heldPieceId = -1;
    /**
     * Starts true when the step is already done; checkPuzzleComplete sets it and nothing clears
     * it, so the result stays shown even if pieces are later taken out.
     */
    private boolean showSuccess;
    /**
     * method_25420 calls onTimerExpired on every frame after expiry, so this flag keeps the
     * message, sound and delayed close to a single run.
     */
    private boolean timerExpiredHandled;

    private class_342 nameField;
    private class_4185 validateButton;

    /**
     * Slot i holds a piece id or null; the puzzle is correct when slot i holds i + 1, e.g. slots
     * [1, 2, 3] for N = 3.
     */
    private final Integer[] puzzleSlots;

    public LeagueDynamicPuzzleScreen(ArenaQuestStep step, ArenaPuzzleConfig config) {
        super(class_2561.method_43470("Épreuve Puzzle"));
        this.step   = step;
        this.config = config;
        this.N      = config.glyphKeywords != null ? config.glyphKeywords.size() : 0;
        this.puzzleSlots = new Integer[N];
        // Reopening a finished step brings back the solved view instead of an empty board.
        this.showSuccess = ArenaAttemptState.isStepDone(step.stepId.toString());
    }

    @Override
    protected void method_25426() {
        super.method_25426();

        boolean isEn = isEnglish();
        this.method_37063(class_4185.method_46430(class_2561.method_43470(isEn ? "Close" : "Fermer"), btn -> method_25419())
                .method_46434(this.field_22789 / 2 - 30, this.field_22790 - 28, 60, 16).method_46431());

        int fieldW  = 120;
        int fieldH  = 20;
        // Centres the field in the right half, shifted 8 px; for a 400×240 screen, fieldX = 200 +
        // 100 - 60 + 8 = 248 and fieldY = 120 + 60 = 180.
        int fieldX  = this.field_22789 / 2 + (this.field_22789 / 4) - fieldW / 2 + 8;
        int fieldY  = this.field_22790 / 2 + 60;

        nameField = new class_342(field_22793, fieldX, fieldY, fieldW, fieldH,
                class_2561.method_43470("Nom"));
        nameField.method_1880(24);
        // A step solved before the screen opened shows the stored word and is locked from editing.
        if (showSuccess) {
            nameField.method_1852(config.solutionWord);
            nameField.method_1888(false);
        }
        nameField.method_1862(showSuccess);
        method_37063(nameField);

        validateButton = class_4185.method_46430(class_2561.method_43470(isEn ? "Validate" : "Valider"), btn -> checkName())
                .method_46434(fieldX + fieldW / 2 - 30, fieldY + fieldH + 4, 60, 16).method_46431();
        // Visible only after this session's correct order and before completion; on reopening a
        // finished step it stays hidden.
        validateButton.field_22764 = showSuccess && !ArenaAttemptState.isStepDone(step.stepId.toString());
        method_37063(validateButton);
    }

    private void checkName() {
        // Case and outer spaces are ignored, so " glyph " matches "GLYPH".
        String input   = nameField.method_1882().trim().toUpperCase();
        String correct = config.solutionWord != null ? config.solutionWord.trim().toUpperCase() : "";

        if (input.equals(correct)) {
            // The timer is stopped before completing the step so the expiry check in method_25420
            // cannot fire during the two-second wait before closing.
            PuzzleTimerHud.stop();
            ArenaManager.completeStep(step);
            nameField.method_1888(false);
            validateButton.field_22764 = false;
            class_310 client = class_310.method_1551();
            if (client.field_1724 != null) client.field_1724.method_5783(ModSounds.LVLUP_SOUND, 1.0f, 1.0f);
            // delayedExecutor runs its task on a pool thread, so the close is passed back to the
            // client thread through execute.
            CompletableFuture.delayedExecutor(2000, TimeUnit.MILLISECONDS)
                    .execute(() -> class_310.method_1551().execute(this::method_25419));
        } else {
            // Texte en rouge une seconde pour signaler l'erreur
            nameField.method_1868(0xFF5555);
            // The colour reset goes through the client thread the same way as the close on
            // success.
            CompletableFuture.delayedExecutor(1000, TimeUnit.MILLISECONDS)
                    .execute(() -> class_310.method_1551().execute(() ->
                            nameField.method_1868(0xFFFFFF)));
        }
    }

    private void onTimerExpired() {
        if (timerExpiredHandled) return;
        timerExpiredHandled = true;
        class_310 client = class_310.method_1551();
        if (client.field_1724 != null) {
            client.field_1724.method_7353(class_2561.method_43470("§c[Arène] Temps écoulé ! Puzzle Glyphe raté."), false);
            client.field_1724.method_5783(class_3417.field_15008, 1.0f, 0.8f);
        }
        // The delay lets the chat message and sound land before the screen closes, again going
        // through the client thread.
        CompletableFuture.delayedExecutor(1500, TimeUnit.MILLISECONDS)
                .execute(() -> class_310.method_1551().execute(this::method_25419));
    }

    @Override
    public void method_25420(class_332 ctx, int mx, int my, float delta) {
        ctx.method_25296(0, 0, this.field_22789, this.field_22790, 0xDD050A10, 0xDD050A10);

        int panelY    = 20;
        int panelBotY = this.field_22790 - 40;
        int panelH    = panelBotY - panelY;
        int halfW     = this.field_22789 / 2 - 8;

        // ── Timer ──────────────────────────────────────────────────
        PuzzleTimerHud.render(ctx, field_22793, this.field_22789);
        // Expiry only counts while the puzzle is not solved; the return skips all further drawing
        // for that frame.
        if (PuzzleTimerHud.isExpired() && !showSuccess) { onTimerExpired(); return; }

        // ── Panneau GAUCHE : morceaux de glyphes ───────────────────
        int leftX = 10;
        drawPanel(ctx, leftX, panelY, halfW, panelH);

        boolean isEn = isEnglish();
        ctx.method_51439(field_22793,
                class_2561.method_43470(isEn ? "§6§lMy Glyph Pieces" : "§6§lMes morceaux de glyphe"),
                leftX + 6, panelY + 6, 0xFFFFFF, false);
        ctx.method_25294(leftX, panelY + 18, leftX + halfW, panelY + 19, BORDER_DIM);

        // The counter is a bit mask where bit i means piece i + 1 was found; mask 5 (binary 101)
        // with N = 3 gives pieces 1 and 3, and bits from N upward are ignored.
        int mask = ArenaAttemptState.getCounter(step.stepId.toString() + "_glyphs");
        List<Integer> found = new ArrayList<>();
        for (int i = 0; i < N; i++) {
            if ((mask & (1 << i)) != 0) found.add(i + 1);
        }

        // Pieces advance 44 px and wrap when the next one would cross the panel edge; at width 400
        // (halfW 192, edge 202) they sit at x 18, 62, 106, 150, then wrap 28 px down.
        int pX = leftX + 8, pY = panelY + 26;
        for (int id : found) {
            boolean selected = (heldPieceId == id);
            boolean inSlot   = isIdInASlot(id);
            // A piece already in a slot is skipped without taking a position, so the others close
            // up; method_25402 must skip the same way to hit the same boxes.
            if (!inSlot) {
                drawPiece(ctx, pX, pY, id, selected);
                pX += PIECE_W + 6;
                if (pX + PIECE_W + 8 > leftX + halfW) { pX = leftX + 8; pY += PIECE_H + 6; }
            }
        }

        // Piece tenue suit la souris
        if (heldPieceId > 0 && heldPieceId <= N) {
            // The range check keeps the get inside glyphKeywords; the label is drawn as a 44×26
            // box centred on the pointer.
            String label = config.glyphKeywords.get(heldPieceId - 1);
            ctx.method_25294(mx - 22, my - 13, mx + 22, my + 13, BORDER_GOLD);
            ctx.method_25294(mx - 21, my - 12, mx + 21, my + 12, PIECE_SEL);
            ctx.method_27534(field_22793, class_2561.method_43470("§l" + label), mx, my - 4, 0xFFFFFF);
        }

        // ── Panneau DROITE : slots ordonnés ───────────────────────
        int rightX = this.field_22789 / 2 + 8;
        int rightW = this.field_22789 - rightX - 10;
        drawPanel(ctx, rightX, panelY, rightW, panelH);

        ctx.method_51439(field_22793,
                class_2561.method_43470(isEn ? "§6§lAssembly" : "§6§lAssemblage"),
                rightX + 6, panelY + 6, 0xFFFFFF, false);
        ctx.method_25294(rightX, panelY + 18, rightX + rightW, panelY + 19, BORDER_DIM);

        // The slot column is centred in the right panel, one row every 32 px (SLOT_H plus 8).
        int slotX      = rightX + (rightW - SLOT_W) / 2;
        int slotYStart = panelY + 28;
        int slotStep   = SLOT_H + 8;

        for (int i = 0; i < N; i++) {
            int sy = slotYStart + i * slotStep;
            Integer placed = puzzleSlots[i];

            // Numéro d'ordre
            ctx.method_51439(field_22793,
                    class_2561.method_43470("§7" + (i + 1) + "."),
                    slotX - 14, sy + 6, 0x888888, false);

            int slotBg = placed != null ? SLOT_FILLED : SLOT_EMPTY;
            ctx.method_25294(slotX - 1, sy - 1, slotX + SLOT_W + 1, sy + SLOT_H + 1, BORDER_GOLD);
            ctx.method_25294(slotX, sy, slotX + SLOT_W, sy + SLOT_H, slotBg);

            // Ids above N are drawn as an empty slot instead of reading past the keyword list.
            if (placed != null && placed <= N) {
                String label = config.glyphKeywords.get(placed - 1);
                ctx.method_27534(field_22793, class_2561.method_43470("§l" + label),
                        slotX + SLOT_W / 2, sy + 7, 0xFFFFFF);
            } else {
                ctx.method_27534(field_22793, class_2561.method_43470("§8[ ]"),
                        slotX + SLOT_W / 2, sy + 7, 0x555555);
            }
        }

        // ── Résultat si puzzle correct ────────────────────────────
        boolean correct = isPuzzleCorrect();
        // showSuccess keeps the word shown after pieces are moved; correct alone covers a board
        // that is correct now.
        if (correct || showSuccess) {
            String result = "§a§l" + config.solutionWord;
            // Placed 6 px below the last slot, e.g. with N = 3 at panelY 20: 48 + 3·32 + 6 = 150.
            int resultY = slotYStart + N * slotStep + 6;
            ctx.method_27534(field_22793, class_2561.method_43470(result),
                    rightX + rightW / 2, resultY, 0xFFFFFF);
            // The prompt stays until ArenaManager.completeStep marks the step done; after that the
            // solved message replaces it.
            if (!ArenaAttemptState.isStepDone(step.stepId.toString())) {
                String prompt = isEn ? "Type the keyword below:" : "Écrivez le mot-clé ci-dessous :";
                ctx.method_27534(field_22793, class_2561.method_43470("§e" + prompt),
                        rightX + rightW / 2, resultY + 16, 0xFFFFFF);
            } else {
                String successMsg = isEn ? "§b§lSolved!" : "§b§lRésolu !";
                ctx.method_27534(field_22793, class_2561.method_43470(successMsg),
                        rightX + rightW / 2, resultY + 16, 0xFFFFFF);
            }
        }

        // ── Hint ──────────────────────────────────────────────────
        String hint = heldPieceId > 0
                ? (isEn ? "Click a slot to place. Click again to pick back up."
                        : "Cliquez un slot pour placer. Recliquez pour reprendre.")
                : (isEn ? "Click a glyph piece to pick it up."
                        : "Cliquez un morceau de glyphe pour le tenir.");
        ctx.method_27534(field_22793, class_2561.method_43470("§7" + hint),
                this.field_22789 / 2, this.field_22790 - 38, 0xFFFFFF);
    }

    @Override
    public void method_25394(class_332 ctx, int mx, int my, float delta) {
        super.method_25394(ctx, mx, my, delta);
    }

    @Override
    public boolean method_25402(double mx, double my, int button) {
        // Only button 0 is handled here; every other button goes straight to the parent.
        if (button != 0) return super.method_25402(mx, my, button);

        int panelY  = 20;
        int halfW   = this.field_22789 / 2 - 8;
        int leftX   = 10;
        int slotStep = SLOT_H + 8;

        // Clic sur un morceau de glyphe (panneau gauche)
        int mask = ArenaAttemptState.getCounter(step.stepId.toString() + "_glyphs");
        List<Integer> found = new ArrayList<>();
        for (int i = 0; i < N; i++) if ((mask & (1 << i)) != 0) found.add(i + 1);

        int pX = leftX + 8, pY = panelY + 26;
        for (int id : found) {
            if (!isIdInASlot(id)) {
                if (mx >= pX && mx <= pX + PIECE_W && my >= pY && my <= pY + PIECE_H) {
                    // Clicking the piece already held puts it down again; clicking another piece
                    // swaps which one is held.
                    heldPieceId = (heldPieceId == id) ? -1 : id;
                    return true;
                }
                pX += PIECE_W + 6;
                if (pX + PIECE_W + 8 > leftX + halfW) { pX = leftX + 8; pY += PIECE_H + 6; }
            }
        }

        // Clic sur un slot (panneau droit)
        int rightX    = this.field_22789 / 2 + 8;
        int rightW    = this.field_22789 - rightX - 10;
        int slotX     = rightX + (rightW - SLOT_W) / 2;
        int slotYStart = panelY + 28;

        for (int i = 0; i < N; i++) {
            int sy = slotYStart + i * slotStep;
            if (mx >= slotX && mx <= slotX + SLOT_W && my >= sy && my <= sy + SLOT_H) {
                Integer placed   = puzzleSlots[i];
                // Placing swaps with the slot: holding 2 over a slot with 3 leaves 2 in the slot
                // and 3 in hand, and an empty slot leaves the hand empty.
                if (heldPieceId > 0) {
                    puzzleSlots[i] = heldPieceId;
                    heldPieceId    = placed != null ? placed : -1;
                    checkPuzzleComplete();
                } else if (placed != null) {
                    heldPieceId  = placed;
                    puzzleSlots[i] = null;
                }
                return true;
            }
        }

        return super.method_25402(mx, my, button);
    }

    /**
     * Only runs after a placement, since only a placement can complete the order; it switches on
     * the same flags method_25426 sets from showSuccess.
     */
    private void checkPuzzleComplete() {
        if (isPuzzleCorrect()) {
            class_310 client = class_310.method_1551();
            if (client.field_1724 != null)
                client.field_1724.method_5783(class_3417.field_15119, 1.0f, 1.2f);
            showSuccess = true;
            if (nameField != null) nameField.method_1862(true);
            if (validateButton != null) validateButton.field_22764 = true;
        }
    }

    private boolean isPuzzleCorrect() {
        for (int i = 0; i < N; i++)
            if (puzzleSlots[i] == null || puzzleSlots[i] != i + 1) return false;
        return true;
    }

    private boolean isIdInASlot(int id) {
        // Used to hide placed pieces from the left panel and to keep them out of its click boxes.
        for (Integer s : puzzleSlots) if (s != null && s == id) return true;
        return false;
    }

    private void drawPanel(class_332 ctx, int x, int y, int w, int h) {
        ctx.method_25294(x - 1, y - 1, x + w + 1, y + h + 1, BORDER_GOLD);
        ctx.method_25294(x, y, x + w, y + h, PANEL_BG);
    }

    private void drawPiece(class_332 ctx, int x, int y, int id, boolean selected) {
        int bg = selected ? PIECE_SEL : PIECE_COL;
        ctx.method_25294(x - 1, y - 1, x + PIECE_W + 1, y + PIECE_H + 1, BORDER_GOLD);
        ctx.method_25294(x, y, x + PIECE_W, y + PIECE_H, bg);
        String label = config.glyphKeywords.get(id - 1);
        ctx.method_27534(field_22793, class_2561.method_43470("§l" + label),
                x + PIECE_W / 2, y + 7, 0xFFFFFF);
    }

    @Override public boolean method_25421() { return false; }

    @Override
    public boolean method_25404(int keyCode, int scanCode, int modifiers) {
        // Key and character events reach nameField first, and only events it does not consume go
        // on to the parent.
        if (nameField != null && nameField.method_25404(keyCode, scanCode, modifiers)) return true;
        return super.method_25404(keyCode, scanCode, modifiers);
    }

    @Override
    public boolean method_25400(char chr, int modifiers) {
        if (nameField != null && nameField.method_25400(chr, modifiers)) return true;
        return super.method_25400(chr, modifiers);
    }

    private static boolean isEnglish() {
        return LanguageUtil.isEnglish();
    }
}
