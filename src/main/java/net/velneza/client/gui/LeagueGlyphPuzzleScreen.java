/*
 * Runs a two-stage glyph puzzle. Its progress lives in the static fields of ArenaQuestState, not
 * in the screen, so reopening it restores the found pieces, the slot contents and the completion
 * flags. Drawing and mouse handling each recompute the same layout: found piece ids not yet in a
 * slot form a wrapping grid on the left, and five slots form a column on the right. A press picks
 * a piece into heldPieceId, and a press on a slot places, swaps or takes back a piece. Once slot i
 * holds id i+1 for every slot, checkPuzzleComplete reveals the name field and validate button, and
 * checkName finishes the trial.
 */
package net.velneza.client.gui;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import net.velneza.client.ArenaQuestState;
import net.velneza.sound.ModSounds;
import net.velneza.util.LanguageUtil;
import net.minecraft.class_2561;
import net.minecraft.class_310;
import net.minecraft.class_332;
import net.minecraft.class_3417;
import net.minecraft.class_342;
import net.minecraft.class_4185;
import net.minecraft.class_437;

// ─────────────────────────────────────────────────────────────────────────────
//  LeagueGlyphPuzzleScreen
//
//  Puzzle des glyphes :
//   • 5 morceaux de glyphe à placer dans le bon ordre
//   • Une fois assemblés, le joueur doit écrire le nom du Pokémon : "CARCHACROK"
//
//  Layout :
//   - Panneau gauche  : morceaux de glyphe disponibles (cliquables)
//   - Panneau droit   : 5 slots de placement
//   - En bas          : champ texte + bouton Valider
// ─────────────────────────────────────────────────────────────────────────────

public class LeagueGlyphPuzzleScreen extends class_437 {

    // ── Données du puzzle ─────────────────────────────────────────────────────

    /** Les 5 morceaux dans l'ordre correct (id 1 à 5) */
    public static final String[] PIECES_FR = {"CA", "RC", "HA", "CR", "OK"};
    /**
     * Index id-1 in either array gives the label for piece id, so both arrays must keep five
     * entries in the same order. Read in slot order, the French labels spell CARCHACROK and the
     * English ones GARCHOMP.
     */
    public static final String[] PIECES_EN = {"G",  "AR", "CH", "OM", "P" };

    // ── Dimensions ───────────────────────────────────────────────────────────

    private static final int SLOT_W    = 40;
    /**
     * Slot and piece sizes are used both for drawing and for hit-testing, so changing one moves
     * the picture and the clickable area together.
     */
    private static final int SLOT_H    = 24;
    private static final int PIECE_W   = 38;
    private static final int PIECE_H   = 22;
    private static final int PANEL_BG  = 0xF0101820;
    private static final int BORDER_GOLD  = 0xFFD4AF37;
    private static final int BORDER_DIM   = 0xFF2A3040;
    private static final int SLOT_EMPTY   = 0xFF1A2435;
    private static final int SLOT_FILLED  = 0xFF2A4A2A;
    private static final int PIECE_COL    = 0xFF1E3550;
    private static final int PIECE_SEL    = 0xFF3A6090;

    // ── État UI ───────────────────────────────────────────────────────────────

    /** ID (1-5) du morceau actuellement tenu dans la main, ou -1 */
    private int heldPieceId = -1;

    /**
     * Starts from the stored completion flag and becomes true in checkPuzzleComplete. It stays
     * true even if pieces are later moved out of their slots.
     */
    private boolean showSuccess;

    /**
     * Both widgets are null until method_25426 builds them, which is why checkPuzzleComplete and
     * the key handlers test them before use.
     */
    private class_342  nameField;
    private class_4185 validateButton;

    public LeagueGlyphPuzzleScreen() {
        super(class_2561.method_43470("Puzzle Glyphes"));
        // A puzzle solved in an earlier opening therefore starts in its success state.
        this.showSuccess = ArenaQuestState.solGlyphPuzzleComplete;
    }

    @Override
    protected void method_25426() {
        super.method_25426();
        boolean isEn = isEnglish();

        // Bouton Fermer
        this.method_37063(
                class_4185.method_46430(class_2561.method_43470(isEn ? "Close" : "Fermer"),
                        btn -> method_25419())
                        .method_46434(this.field_22789 / 2 - 30, this.field_22790 - 28, 60, 16)
                        .method_46431()
        );

        // Champ de saisie du nom
        int fieldW = 120;
        int fieldH = 20;
        // Centres the field on the right half, shifted 8 pixels right. For a width of 400 this
        // gives 200 + 100 - 60 + 8 = 248.
        int fieldX = this.field_22789 / 2 + this.field_22789 / 4 - fieldW / 2 + 8;
        int fieldY = this.field_22790 / 2 + 60;

        nameField = new class_342(this.field_22793, fieldX, fieldY, fieldW, fieldH,
                class_2561.method_43470("Nom"));
        nameField.method_1880(20);
        // A name accepted earlier is shown in its canonical spelling, and method_1888(false) is
        // applied, the same pair of calls checkName makes on success.
        if (ArenaQuestState.solNameEntered) {
            nameField.method_1852("CARCHACROK");
            nameField.method_1888(false);
        }
        // Passes showSuccess to method_1862. checkPuzzleComplete later passes true once the slots
        // become correct.
        nameField.method_1862(showSuccess);
        this.method_37063(nameField);

        // Bouton Valider
        validateButton = class_4185.method_46430(
                class_2561.method_43470(isEn ? "Validate" : "Valider"),
                btn -> checkName())
                .method_46434(fieldX + fieldW / 2 - 30, fieldY + 24, 60, 16)
                .method_46431();
        // The flag is true only between solving the slots and entering the name.
        // checkPuzzleComplete sets it true and checkName sets it false again.
        validateButton.field_22764 = showSuccess && !ArenaQuestState.solNameEntered;
        this.method_37063(validateButton);
    }

    // ── Vérification du nom ───────────────────────────────────────────────────

    private void checkName() {
        // Trimming and upper-casing make matching ignore case and surrounding spaces, so "
        // garchomp " matches GARCHOMP.
        String input = nameField.method_1882().trim().toUpperCase();
        // Acceptable: CARCHACROK, GARCHOMP or the spellings CARSHACROCK / CARCHACROCK
        if (input.equals("CARCHACROK") || input.equals("GARCHOMP") || input.equals("CARSHACROCK") || input.equals("CARCHACROCK")) {
            // Records the name in the shared quest state, then rewrites the field to CARCHACROK
            // whichever accepted variant was typed.
            ArenaQuestState.solNameEntered = true;
            nameField.method_1852("CARCHACROK");
            nameField.method_1888(false);
            validateButton.field_22764 = false;
            class_310 client = class_310.method_1551();
            // Without a player, no sound plays, but the rest of the success path still runs.
            if (client.field_1724 != null) {
                client.field_1724.method_5783(ModSounds.LVLUP_SOUND, 1.0f, 1.0f);
            }
            // delayedExecutor waits on a background thread. The inner execute hands the close back
            // to the client's executor, so method_25419 runs there two seconds later.
            CompletableFuture.delayedExecutor(2000, TimeUnit.MILLISECONDS).execute(() -> {
                class_310.method_1551().execute(this::method_25419);
            });
        } else {
            // Flash rouge sur le champ
            nameField.method_1868(0xFF5555); // rouge clair
            // Each wrong attempt schedules its own reset to white after one second, routed through
            // the client executor the same way.
            CompletableFuture.delayedExecutor(1000, TimeUnit.MILLISECONDS).execute(() -> {
                class_310.method_1551().execute(() -> nameField.method_1868(0xFFFFFF));
            });
        }
    }

    // ── Rendu ────────────────────────────────────────────────────────────────

    @Override
    public void method_25420(class_332 ctx, int mx, int my, float delta) {
        // Drawn first so that the panels, text and held piece drawn afterwards sit on top of it.
        ctx.method_25296(0, 0, this.field_22789, this.field_22790, 0xDD050A10, 0xDD050A10);

        int panelY = 20;
        // The panels stop 40 pixels above the bottom, leaving room for the hint line at height-38
        // and the Close button at height-28.
        int panelBottom = this.field_22790 - 40;
        int panelH = panelBottom - panelY;

        // ── Panneau gauche : morceaux disponibles ──────────────────────────────
        int halfW = this.field_22789 / 2 - 8;
        int leftX = 10;
        drawPanel(ctx, leftX, panelY, halfW, panelH);

        boolean isEn = isEnglish();

        ctx.method_51439(this.field_22793,
                class_2561.method_43470("§6§lMes morceaux de glyphe"),
                leftX + 6, panelY + 6, 0xFFFFFF, false);

        ctx.method_25294(leftX, panelY + 18, leftX + halfW, panelY + 19, BORDER_DIM);

        // Grille de morceaux disponibles
        List<Integer> found = new ArrayList<>(ArenaQuestState.solGlyphsFound);
        // Sorting gives the grid a fixed order. It sorts a copy, so the shared solGlyphsFound
        // collection is never reordered.
        found.sort(Integer::compareTo);

        // Wrap example for a width of 400: halfW is 192 and the right edge is 202. Pieces land at
        // x 18, 62, 106 and 150. After the fourth, pX becomes 194, and 194 + 46 > 202, so the next
        // piece starts a new row 28 pixels lower.
        int pX = leftX + 8;
        int pY = panelY + 26;
        for (int id : found) {
            // Slotted pieces take no grid cell, so the remaining pieces close up. The mouse
            // handler skips them the same way, which keeps hit boxes aligned with what is drawn.
            if (!isIdInASlot(id)) { // N'afficher que si pas encore placé
                // A piece held from the grid is still drawn here, highlighted, because holding
                // neither removes it from solGlyphsFound nor puts it in a slot.
                boolean selected = heldPieceId == id;
                drawPiece(ctx, pX, pY, id, selected, isEn);
                pX += PIECE_W + 6;
                if (pX + PIECE_W + 8 > leftX + halfW) {
                    pX = leftX + 8;
                    pY += PIECE_H + 6;
                }
            }
        }

        // Morceau tenu dans la main (follow cursor)
        if (heldPieceId > 0) {
            // Ids start at 1, so id-1 is the array index. The held piece is drawn as a 44x26 box
            // centred on the cursor, with a one-pixel gold border.
            String label = isEn ? PIECES_EN[heldPieceId - 1] : PIECES_FR[heldPieceId - 1];
            ctx.method_25294(mx - 22, my - 13, // border
                        mx + 22, my + 13, BORDER_GOLD);
            ctx.method_25294(mx - 21, my - 12,
                        mx + 21, my + 12, PIECE_SEL);
            ctx.method_27534(this.field_22793,
                    class_2561.method_43470("§l" + label), mx, my - 4, 0xFFFFFF);
        }

        // ── Panneau droit : slots ──────────────────────────────────────────────
        int rightX = this.field_22789 / 2 + 8;
        // For a width of 400, rightX is 208 and rightW is 182.
        int rightW = this.field_22789 - rightX - 10;
        drawPanel(ctx, rightX, panelY, rightW, panelH);

        ctx.method_51439(this.field_22793,
                class_2561.method_43470("§6§lAssemblage"),
                rightX + 6, panelY + 6, 0xFFFFFF, false);
        ctx.method_25294(rightX, panelY + 18, rightX + rightW, panelY + 19, BORDER_DIM);

        // Centres the 40-pixel slot column: 208 + (182 - 40) / 2 = 279. Slot i starts at y = 48 +
        // 32i, so the fifth slot ends at 200.
        int slotX = rightX + (rightW - SLOT_W) / 2;
        int slotYStart = panelY + 28;
        int slotSpacing = SLOT_H + 8;

        for (int i = 0; i < 5; i++) {
            int sy = slotYStart + i * slotSpacing;
            // A null entry means an empty slot; any other value is a piece id from 1 to 5.
            Integer placed = ArenaQuestState.puzzleSlots[i];

            // Numéro du slot
            ctx.method_51439(this.field_22793,
                    class_2561.method_43470("§7" + (i + 1) + "."), slotX - 14, sy + 6, 0x888888, false);

            // Fond du slot
            int slotBg = (placed != null) ? SLOT_FILLED : SLOT_EMPTY;
            // Bordure dorée
            ctx.method_25294(slotX - 1, sy - 1, slotX + SLOT_W + 1, sy + SLOT_H + 1, BORDER_GOLD);
            ctx.method_25294(slotX, sy, slotX + SLOT_W, sy + SLOT_H, slotBg);

            if (placed != null) {
                String label = isEn ? PIECES_EN[placed - 1] : PIECES_FR[placed - 1];
                ctx.method_27534(this.field_22793,
                        class_2561.method_43470("§l" + label), slotX + SLOT_W / 2, sy + 7, 0xFFFFFF);
            } else {
                ctx.method_27534(this.field_22793,
                        class_2561.method_43470("§8[ ]"), slotX + SLOT_W / 2, sy + 7, 0x555555);
            }
        }

        // ── Résultat du puzzle ─────────────────────────────────────────────────
        if (isPuzzleCorrect() || showSuccess) {
            // The block appears as soon as the slots read correctly, or whenever showSuccess is
            // set, even after pieces were rearranged.
            String result = isEn
                    ? "§a§lCARCHACROK §7(GARCHOMP)"
                    : "§a§lCARCHACROK §7(GARCHOMP)";
            // Placed just below the fifth slot: 48 + 5 * 32 + 6 = 214.
            int resultY = slotYStart + 5 * slotSpacing + 6;
            ctx.method_27534(this.field_22793,
                    class_2561.method_43470(result), rightX + rightW / 2, resultY, 0xFFFFFF);

            // Instruction pour entrer le nom (si pas encore fait)
            if (!ArenaQuestState.solNameEntered) {
                String prompt = isEn
                        ? "Type the Pokémon's name below:"
                        : "Écrivez le nom du Pokémon ci-dessous :";
                ctx.method_27534(this.field_22793,
                        class_2561.method_43470("§e" + prompt), rightX + rightW / 2, resultY + 16, 0xFFFFFF);
            } else {
                String successMsg = isEn
                        ? "§b§lCARCHACROK §7(GARCHOMP)"
                        : "§b§lCARCHACROK §7(GARCHOMP)";
                ctx.method_27534(this.field_22793,
                        class_2561.method_43470(successMsg), rightX + rightW / 2, resultY + 16, 0xFFFFFF);
                String footer = isEn ? "§aTrial Complete!" : "§aÉpreuve terminée !";
                ctx.method_27534(this.field_22793,
                        class_2561.method_43470(footer), rightX + rightW / 2, resultY + 28, 0xFFFFFF);
            }
        }

        // ── Instructions en bas ────────────────────────────────────────────────
        String hint = (heldPieceId > 0)
                ? (isEn ? "Click a slot to place. Click again to pick back up."
                        : "Cliquez un slot pour placer. Recliquez pour reprendre.")
                : (isEn ? "Click a glyph piece to pick it up."
                        : "Cliquez un morceau de glyphe pour le tenir.");
        // The hint changes with heldPieceId: with a piece held it explains placing, otherwise
        // picking up.
        ctx.method_27534(this.field_22793,
                class_2561.method_43470("§7" + hint), this.field_22789 / 2, this.field_22790 - 38, 0xFFFFFF);
    }

    // ── Rendu des widgets ─────────────────────────────────────────────────────

    @Override
    public void method_25394(class_332 ctx, int mx, int my, float delta) {
        super.method_25394(ctx, mx, my, delta);
    }

    // ── Interactions souris ───────────────────────────────────────────────────

    @Override
    public boolean method_25402(double mx, double my, int button) {
        // Only button 0 is handled here; any other button goes straight to the base handler.
        if (button != 0) return super.method_25402(mx, my, button);

        int panelY = 20;
        int halfW = this.field_22789 / 2 - 8;
        int leftX = 10;

        // Click sur morceau disponible
        List<Integer> found = new ArrayList<>(ArenaQuestState.solGlyphsFound);
        // Must repeat the drawing loop exactly, including the sorted copy, the skipped slotted ids
        // and the wrap rule. Otherwise a press would hit a different piece than the one drawn at
        // that spot.
        found.sort(Integer::compareTo);
        int pX = leftX + 8;
        int pY = panelY + 26;
        for (int id : found) {
            if (!isIdInASlot(id)) {
                if (mx >= pX && mx <= pX + PIECE_W && my >= pY && my <= pY + PIECE_H) {
                    // Pressing the held piece again empties the hand (-1). Pressing another found
                    // piece switches the hold without moving anything.
                    heldPieceId = (heldPieceId == id) ? -1 : id; // toggle hold
                    return true;
                }
                pX += PIECE_W + 6;
                if (pX + PIECE_W + 8 > leftX + halfW) {
                    pX = leftX + 8;
                    pY += PIECE_H + 6;
                }
            }
        }

        // Click sur les slots
        int rightX = this.field_22789 / 2 + 8;
        int rightW = this.field_22789 - rightX - 10;
        int slotX = rightX + (rightW - SLOT_W) / 2;
        int slotYStart = panelY + 28;
        int slotSpacing = SLOT_H + 8;

        for (int i = 0; i < 5; i++) {
            int sy = slotYStart + i * slotSpacing;
            // The <= bounds make hit boxes include their right and bottom edges.
            if (mx >= slotX && mx <= slotX + SLOT_W && my >= sy && my <= sy + SLOT_H) {
                Integer placed = ArenaQuestState.puzzleSlots[i];
                if (heldPieceId > 0) {
                    // Place le morceau dans ce slot (échange si déjà occupé)
                    int piece = heldPieceId;
                    // Swap example: holding 3 and pressing a slot holding 5 puts 3 in the slot and
                    // leaves 5 held; on an empty slot the hand empties. A held piece comes either
                    // from the grid or from a slot just cleared, so each id sits in at most one
                    // slot.
                    heldPieceId = (placed != null) ? placed : -1; // pick l'ancien
                    ArenaQuestState.puzzleSlots[i] = piece;
                    // Completion is checked only after a placement, because taking a piece out can
                    // never make the arrangement correct.
                    checkPuzzleComplete();
                } else if (placed != null) {
                    // Reprendre le morceau du slot
                    heldPieceId = placed;
                    // Clearing the slot makes the piece reappear in the left grid on the next
                    // draw, while it is also held.
                    ArenaQuestState.puzzleSlots[i] = null;
                }
                // Any press inside a slot is consumed, even on an empty slot with nothing held.
                return true;
            }
        }

        return super.method_25402(mx, my, button);
    }

    private void checkPuzzleComplete() {
        // Its effects run once: the first correct arrangement sets solGlyphPuzzleComplete, so
        // later correct placements after rearranging do nothing.
        if (isPuzzleCorrect() && !ArenaQuestState.solGlyphPuzzleComplete) {
            ArenaQuestState.solGlyphPuzzleComplete = true;
            class_310 client = class_310.method_1551();
            if (client.field_1724 != null) {
                client.field_1724.method_5783(class_3417.field_15119, 1.0f, 1.2f);
                client.field_1724.method_5783(ModSounds.FINDITEM_POKE, 0.7f, 1.0f);
            }
            // Reveals the name stage through the same field and button that method_25426 sets up
            // from showSuccess.
            showSuccess = true;
            if (nameField != null) nameField.method_1862(true);
            if (validateButton != null) validateButton.field_22764 = true;
        }
    }

    // ── Logique puzzle ────────────────────────────────────────────────────────

    private boolean isPuzzleCorrect() {
        // Ordre correct : slot[i] contient pièce id (i+1) → lecture "CARCHACROK"
        for (int i = 0; i < 5; i++) {
            // The null test must come first: comparing a null Integer with i + 1 would unbox it
            // and throw NullPointerException. Slot 0 needs id 1, and slot 4 needs id 5.
            if (ArenaQuestState.puzzleSlots[i] == null
                    || ArenaQuestState.puzzleSlots[i] != i + 1) {
                return false;
            }
        }
        return true;
    }

    /**
     * Shared by the drawing and mouse loops to keep slotted pieces out of the grid.
     */
    private boolean isIdInASlot(int id) {
        for (Integer s : ArenaQuestState.puzzleSlots) {
            // s == id unboxes s, so ids compare by value rather than by Integer identity.
            if (s != null && s == id) return true;
        }
        return false;
    }

    // ── Dessins utilitaires ───────────────────────────────────────────────────

    private void drawPanel(class_332 ctx, int x, int y, int w, int h) {
        // The gold rectangle is one pixel larger on every side, so after the background fills over
        // it only a one-pixel border remains.
        ctx.method_25294(x - 1, y - 1, x + w + 1, y + h + 1, BORDER_GOLD);
        ctx.method_25294(x, y, x + w, y + h, PANEL_BG);
    }

    /**
     * Uses the same one-pixel border technique as drawPanel. The label is centred horizontally and
     * dropped 7 pixels to sit mid-height in the 22-pixel piece.
     */
    private void drawPiece(class_332 ctx, int x, int y, int id, boolean selected, boolean isEn) {
        int bg = selected ? PIECE_SEL : PIECE_COL;
        ctx.method_25294(x - 1, y - 1, x + PIECE_W + 1, y + PIECE_H + 1, BORDER_GOLD);
        ctx.method_25294(x, y, x + PIECE_W, y + PIECE_H, bg);
        String label = isEn ? PIECES_EN[id - 1] : PIECES_FR[id - 1];
        ctx.method_27534(this.field_22793,
                class_2561.method_43470("§l" + label), x + PIECE_W / 2, y + 7, 0xFFFFFF);
    }

    @Override
    public boolean method_25421() { return false; }

    @Override
    public boolean method_25404(int keyCode, int scanCode, int modifiers) {
        // Key presses reach the name field first; only keys it does not consume fall through to
        // the base handling.
        if (nameField != null && nameField.method_25404(keyCode, scanCode, modifiers)) return true;
        return super.method_25404(keyCode, scanCode, modifiers);
    }

    @Override
    public boolean method_25400(char chr, int modifiers) {
        // Typed characters follow the same path as key presses.
        if (nameField != null && nameField.method_25400(chr, modifiers)) return true;
        return super.method_25400(chr, modifiers);
    }

    private static boolean isEnglish() {
        return LanguageUtil.isEnglish();
    }
}
