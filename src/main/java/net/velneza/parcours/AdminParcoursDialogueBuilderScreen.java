/*
 * Edits a parcours NPC's dialogue as a stack of bilingual bubbles followed by one to three final
 * choices and an automatic cancel choice, then saves it through NpcRestClient. The constructor
 * seeds one default bubble and model-0 choice texts. method_25426 lays out the widgets, copies any
 * typed text back into bubbles and choiceFR/choiceEN, rebuilds the field arrays, then starts a
 * one-time asynchronous load whose result overwrites that state. Drawing and click handling share
 * the same geometry, rows 52 pixels apart from y + 96 shifted by scrollOffset, so arrows, delete
 * buttons and assignment buttons react where they are drawn. Saving is refused while a load runs
 * or after a failed load, and a revision conflict turns the next save into a refetch of the
 * current revision followed by a forced save.
 */
package net.velneza.parcours;

import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

import net.velneza.VelneZaMod;
import net.velneza.client.gui.AdminSelectionScreen;
import net.velneza.client.gui.LibrarySelectionScreen;
import net.velneza.client.phone.rendering.ModernRenderer;
import net.velneza.npc.DialogueData;
import net.velneza.npc.NpcCache;
import net.velneza.npc.NpcData;
import net.velneza.npc.NpcRestClient;
import net.minecraft.class_1109;
import net.minecraft.class_2561;
import net.minecraft.class_332;
import net.minecraft.class_3417;
import net.minecraft.class_342;
import net.minecraft.class_3532;
import net.minecraft.class_4185;
import net.minecraft.class_437;
import net.minecraft.class_7529;

/**
 * Éditeur Glassmorphique de Dialogue de Parcours :
 * 1 à 5 Bulles FR (gauche) et EN (droite), empilées, navigables au scroll.
 * 1 Musique de fond au choix et viewer Sound ID dédié en haut.
 * Options de boutons/choix dynamiques :
 *  - Modèle 1 : "Je veux tenter ma chance !" + "Une Prochaine Fois !" (ajouté automatiquement à la fin)
 *  - Modèle 2 : "Version Normale" ou "Version Longue" + "Une Prochaine Fois !"
 *  - Modèle 3 : "Aériens", "Terrestre", "Aquatique" + "Une Prochaine Fois !"
 *  - Modèle 4 : "Facile", "Moyen", "Difficile" + "Une Prochaine Fois !"
 * Un nouveau dialogue est sauvegardé sous parcours_dialogue_[8 caractères hex d'un UUID].
 */
public class AdminParcoursDialogueBuilderScreen extends class_437 {

    /**
     * Screen handed to method_1507 on cancel and after a successful save; the pickers instead
     * receive this screen as their parent.
     */
    private final class_437 parent;
    private final NpcData npc;
    /**
     * Trimmed id of the dialogue being edited, or null for a new one. An absent legacy id is
     * cleared so the first save mints a parcours_dialogue_ id, and a successful save replaces it
     * with the id the server returns.
     */
    private String existingDialogueId;
    /**
     * True when an existing id does not start with parcours_dialogue_, ignoring case; if the
     * server then reports that id absent, the screen drops it rather than creating a dialogue
     * under it.
     */
    private boolean legacyDialogueCandidate;
    /**
     * existingDialogueLoading refuses saves and second fetches while a request is in flight,
     * existingDialogueLoaded stops a re-init from fetching again, and existingDialogueLoadFailed
     * refuses saving so content that was never loaded is not replaced by the default bubble.
     */
    private boolean existingDialogueLoading = false;
    private boolean existingDialogueLoaded = false;
    private boolean existingDialogueLoadFailed = false;

    // ═══ Structures de Données ═══
    private boolean revisionConflict = false;

    /**
     * Mutable FR/EN text pair for one bubble. The text areas are rebuilt from these entries, so
     * syncBubbleFields must write typed text back before any add, reorder, delete, re-init or
     * save.
     */
    private static class BubbleEntry {
        String fr, en;
        BubbleEntry(String fr, String en) {
            this.fr = fr;
            this.en = en;
        }
    }

    /**
     * Only the + Bulle button checks this cap; applyExistingDialogue keeps every dialogue node it
     * finds.
     */
    private static final int MAX_BUBBLES = 5;
    private final List<BubbleEntry> bubbles = new ArrayList<>();
    /**
     * currentSoundId follows the sound field through its listener and outlives a re-init, when the
     * recreated field is filled from it.
     */
    private class_342 soundIdField;
    private String currentSoundId = "";

    // ═══ État des 4 Modèles d'Options ═══
    private int choiceModel = 0; // 0,1,2,3
    /**
     * Indexed by choiceModel for the button and section labels; activeChoiceCount maps models 0, 1
     * and 2 or 3 to 1, 2 and 3 choices.
     */
    private static final String[] MODEL_NAMES = {"Solo", "Duo Longueur", "3 Types", "3 Difficultés"};

    /**
     * Three slots per language; slots at or past activeChoiceCount are ignored by drawing, syncing
     * and buildChoices.
     */
    private final String[] choiceFR = {"", "", ""};
    private final String[] choiceEN = {"", "", ""};
    /**
     * Parcours name per choice slot, null meaning the choice just closes. Set by the assignment
     * picker or parsed from an open_parcours: action; cycling the model leaves these entries as
     * they are.
     */
    private final String[] choiceTarget = {null, null, null};

    // ═══ Interface / Dimensions ═══
    private int guiW, guiH;
    /**
     * Top-left corner of the centred 450 by 310 panel; every widget position, drawn shape and hit
     * test is an offset from it.
     */
    private int x, y;
    /**
     * scrollOffset eases toward targetScrollOffset each frame; a row's top is y + 96 + i * 52
     * minus the integer part of scrollOffset in both drawing and clicks.
     */
    private float scrollOffset = 0f;
    private float targetScrollOffset = 0f;

    /**
     * Kept so applyExistingDialogue can relabel the button after a load changes choiceModel.
     */
    private class_4185 modelCycleBtn;
    /**
     * The message is drawn only while the current time in milliseconds is below statusMsgUntil,
     * which setStatus puts 4000 ms ahead.
     */
    private String statusMsg = "";
    private long statusMsgUntil = 0;

    /**
     * Parallel to bubbles by index. They start empty so a sync before the first rebuild copies
     * nothing and the constructor's default bubble survives.
     */
    private class_7529[] bubbleFRFields = new class_7529[0];
    private class_7529[] bubbleENFields = new class_7529[0];

    /**
     * Sized by activeChoiceCount at the last rebuild; the key and character handlers also walk
     * these arrays.
     */
    private class_342[] choiceFRFields = new class_342[0];
    private class_342[] choiceENFields = new class_342[0];

    /**
     * Sent as componentRevision on save. It comes from the loaded dialogue, from a refetch after a
     * conflict, or from dialogue_revision in a successful save response, and stays 0 for a new
     * dialogue.
     */
    private int loadedRevision;

    /**
     * Takes the dialogue id from the NPC's own interaction, so an NPC already wired to a dialogue
     * reopens it for editing.
     */
    public AdminParcoursDialogueBuilderScreen(class_437 parent, NpcData npc) {
        this(parent, npc, existingDialogueRelation(npc));
    }

    public AdminParcoursDialogueBuilderScreen(
            class_437 parent, NpcData npc, String establishedDialogueId) {
        super(class_2561.method_43470("Dialogue Parcours — " + npc.id));
        this.parent  = parent;
        this.npc     = npc;
        // A null or blank id means no dialogue, so the first save creates parcours_dialogue_ plus
        // eight hex characters.
        this.existingDialogueId = establishedDialogueId != null
                && !establishedDialogueId.isBlank()
                ? establishedDialogueId.trim() : null;
        // For example dlg_intro is a legacy candidate, while Parcours_Dialogue_ab12cd34 is not,
        // because the prefix test runs on the lower-cased id.
        this.legacyDialogueCandidate = this.existingDialogueId != null
                && !this.existingDialogueId.toLowerCase(Locale.ROOT)
                .startsWith("parcours_dialogue_");

        // Bulle par défaut
        bubbles.add(new BubbleEntry("Bonjour ! Tu veux tenter ce parcours ?", "Hello! Do you want to try this course?"));
        // choiceModel is 0 here, so only slot 0 starts filled; a completed load replaces these
        // texts.
        applyDefaultChoiceTexts();
    }

    /**
     * Returns the trimmed interactionTarget only when interactionType equals dialogue ignoring
     * case; a null NPC, another type, or a null or blank target gives null.
     */
    static String existingDialogueRelation(NpcData npc) {
        if (npc == null || !"dialogue".equalsIgnoreCase(npc.interactionType)) return null;
        String target = npc.interactionTarget == null ? "" : npc.interactionTarget.trim();
        return target.isBlank() ? null : target;
    }

    @Override
    protected void method_25426() {
        // Sizes are fixed but x and y are recomputed on each init, so a resize re-centres
        // everything; for a width of 854, x = (854 - 450) / 2 = 202.
        guiW = 450;
        guiH = 310;
        x = (this.field_22789  - guiW) / 2;
        y = (this.field_22790 - guiH) / 2;

        // ═══ Musique / Son (Viewer + Bouton de sélection) ═══
        soundIdField = new class_342(this.field_22793, x + 160, y + 46, 175, 16, class_2561.method_43470("Sound ID"));
        // At most 128 characters; the listener keeps currentSoundId equal to whatever is typed.
        soundIdField.method_1880(128);
        soundIdField.method_1852(currentSoundId);
        soundIdField.method_1863(text -> currentSoundId = text);
        // Registered through method_25429 rather than method_37063, so method_25394 draws it
        // explicitly next to its label.
        method_25429(soundIdField);

        method_37063(class_4185.method_46430(class_2561.method_43470("🎵 Sons"), btn -> {
            openSoundPicker();
        }).method_46434(x + guiW - 110, y + 45, 60, 18).method_46431());

        // Bouton ajouter bulle
        method_37063(class_4185.method_46430(class_2561.method_43470("+ Bulle"), btn -> {
            // Syncing first stops the rebuild from discarding text typed in existing rows; the new
            // empty row is appended last.
            if (bubbles.size() < MAX_BUBBLES) {
                syncBubbleFields();
                bubbles.add(new BubbleEntry("", ""));
                rebuildBubbleFields();
                playClickSound();
            }
        }).method_46434(x + 15, y + 72, 65, 16).method_46431());

        // Bouton Toggle Modèle
        modelCycleBtn = method_37063(class_4185.method_46430(class_2561.method_43470("Modèle : " + MODEL_NAMES[choiceModel]), btn -> {
            // Cycles 0, 1, 2, 3, then back to 0. Current texts are synced, then overwritten by the
            // next model's defaults through applyDefaultChoiceTexts, while choiceTarget keeps its
            // entries.
            syncChoiceFields();
            choiceModel = (choiceModel + 1) % 4;
            applyDefaultChoiceTexts();
            btn.method_25355(class_2561.method_43470("Modèle : " + MODEL_NAMES[choiceModel]));
            rebuildChoiceFields();
            playClickSound();
        }).method_46434(x + 15, y + guiH - 88, 130, 18).method_46431());

        // Bouton Sauvegarder
        method_37063(class_4185.method_46430(class_2561.method_43470("💾 Sauvegarder"), btn -> {
            // saveDialogue decides between a plain save, a refetch-then-save, or a refusal.
            saveDialogue();
        }).method_46434(x + 15, y + guiH - 26, 130, 20).method_46431());

        // Bouton Annuler
        method_37063(class_4185.method_46430(class_2561.method_43470("✕ Annuler"), btn -> {
            // Leaves without saving; edits made on this screen are not written anywhere.
            if (this.field_22787 != null) this.field_22787.method_1507(parent);
        }).method_46434(x + guiW - 135, y + guiH - 26, 120, 20).method_46431());

        // Fields are built before the load so applyExistingDialogue can rebuild them at the right
        // size. Once the load is done, a re-init does not repeat it. Text typed in the previous
        // widgets is copied back first so a re-init keeps it.
        syncBubbleFields();
        // On first init the arrays are still empty, so these syncs copy nothing; on a later init
        // they keep text typed before leaving for a picker.
        syncChoiceFields();
        rebuildBubbleFields();
        rebuildChoiceFields();
        // Runs after the widgets exist, so when the asynchronous load completes
        // applyExistingDialogue finds the sound field and model button to refresh.
        loadExistingDialogueIfNeeded();
    }

    /**
     * Writes all three slots for the current model and blanks unused ones, so texts from a
     * previous model never stay behind in an inactive slot.
     */
    private void applyDefaultChoiceTexts() {
        if (choiceModel == 0) {
            choiceFR[0] = "Je veux tenter ma chance !";
            choiceEN[0] = "I want to try my luck!";
            choiceFR[1] = ""; choiceEN[1] = "";
            choiceFR[2] = ""; choiceEN[2] = "";
        } else if (choiceModel == 1) {
            choiceFR[0] = "Version Normale";
            choiceEN[0] = "Normal Version";
            choiceFR[1] = "Version Longue";
            choiceEN[1] = "Long Version";
            choiceFR[2] = ""; choiceEN[2] = "";
        } else if (choiceModel == 2) {
            choiceFR[0] = "Aériens";
            choiceEN[0] = "Aerial";
            choiceFR[1] = "Terrestre";
            choiceEN[1] = "Ground";
            choiceFR[2] = "Aquatique";
            choiceEN[2] = "Aquatic";
        } else {
            choiceFR[0] = "Facile";
            choiceEN[0] = "Easy";
            choiceFR[1] = "Moyen";
            choiceEN[1] = "Medium";
            choiceFR[2] = "Difficile";
            choiceEN[2] = "Hard";
        }
    }

    /**
     * Any value other than 0 or 1, including models 2 and 3, yields three choices.
     */
    private int activeChoiceCount() {
        return switch (choiceModel) {
            case 0 -> 1;
            case 1 -> 2;
            default -> 3;
        };
    }

    /**
     * Passes each previous field to method_37066 before the arrays are replaced, pairing the
     * method_25429 registration made in the rebuild methods so repeated rebuilds do not pile up
     * old fields.
     */
    private void clearBubbleFieldsFromChildren() {
        if (bubbleFRFields != null) for (class_7529 f : bubbleFRFields) if (f != null) method_37066(f);
        if (bubbleENFields != null) for (class_7529 f : bubbleENFields) if (f != null) method_37066(f);
    }

    /**
     * Recreates both text areas for every bubble from its BubbleEntry texts; callers sync first,
     * otherwise typing in the old areas is lost.
     */
    private void rebuildBubbleFields() {
        clearBubbleFieldsFromChildren();
        bubbleFRFields = new class_7529[bubbles.size()];
        bubbleENFields = new class_7529[bubbles.size()];

        // bw = 450 - 145 = 305 and half = 148, so FR spans x + 50 to x + 198 and EN x + 204 to x +
        // 352, leaving the arrows at x + 30 and the delete box at x + 425 clear.
        int bw   = guiW - 145; // Réduction pour laisser la place aux flèches de tri à gauche
        int half = bw / 2 - 4;
        
        int baseY = (y + 96);
        for (int i = 0; i < bubbles.size(); i++) {
            BubbleEntry b = bubbles.get(i);
            // Row i sits 52 pixels below the previous one; with no scroll, row 2 starts at y + 200
            // and its areas at y + 204.
            int iy = baseY + i * 52 - (int)scrollOffset;

            class_7529 fr = new class_7529(this.field_22793, x + 50, iy + 4, half, 38,
                    class_2561.method_43470("FR"), class_2561.method_43470("FR"));
            // Each bubble text is limited to 500 characters per language.
            fr.method_44402(500);
            fr.method_44400(b.fr != null ? b.fr : "");
            method_25429(fr);
            bubbleFRFields[i] = fr;

            class_7529 en = new class_7529(this.field_22793, x + 50 + half + 6, iy + 4, half, 38,
                    class_2561.method_43470("EN"), class_2561.method_43470("EN"));
            en.method_44402(500);
            en.method_44400(b.en != null ? b.en : "");
            method_25429(en);
            bubbleENFields[i] = en;
        }
    }

    /**
     * Builds one FR/EN single-line pair per active choice, 20 pixels apart, starting at y + guiH -
     * 82 = y + 228; cw = (450 - 190) / 2 - 2 = 128, so FR starts at x + 165 and EN at x + 297.
     */
    private void rebuildChoiceFields() {
        clearChoiceFieldsFromChildren();
        int n = activeChoiceCount();

        choiceFRFields = new class_342[n];
        choiceENFields = new class_342[n];

        int baseY = y + guiH - 82; // Ancré juste au-dessus du bouton de sauvegarde
        int cw = (guiW - 190) / 2 - 2;
        for (int i = 0; i < n; i++) {
            int cy = baseY + i * 20;

            class_342 fr = new class_342(this.field_22793, x + 165, cy, cw, 14, class_2561.method_43470("FR"));
            // Choice labels are limited to 80 characters.
            fr.method_1880(80);
            fr.method_1852(choiceFR[i] != null ? choiceFR[i] : "");
            method_25429(fr);
            choiceFRFields[i] = fr;

            class_342 en = new class_342(this.field_22793, x + 165 + cw + 4, cy, cw, 14, class_2561.method_43470("EN"));
            en.method_1880(80);
            en.method_1852(choiceEN[i] != null ? choiceEN[i] : "");
            method_25429(en);
            choiceENFields[i] = en;
        }
    }

    private void clearChoiceFieldsFromChildren() {
        if (choiceFRFields != null) for (class_342 f : choiceFRFields) if (f != null) method_37066(f);
        if (choiceENFields != null) for (class_342 f : choiceENFields) if (f != null) method_37066(f);
    }

    /**
     * With no id the load is marked done at once so saving is allowed. Otherwise the flags limit
     * it to one fetch at a time, and a failure leaves existingDialogueLoaded false so a later
     * re-init tries again.
     */
    private void loadExistingDialogueIfNeeded() {
        if (existingDialogueId == null || existingDialogueId.isBlank()) {
            existingDialogueLoaded = true;
            return;
        }
        if (existingDialogueLoaded || existingDialogueLoading) return;

        NpcRestClient rest = VelneZaMod.getNpcRestClient();
        // Without a REST client the load counts as failed, which refuses saving until a retry
        // succeeds.
        if (rest == null) {
            existingDialogueLoadFailed = true;
            setStatus("§cImpossible de charger le dialogue existant.");
            return;
        }

        existingDialogueLoading = true;
        setStatus("§7Chargement du dialogue existant...");
        // The future's callback may run on another thread, so every state change is posted through
        // field_22787.execute; a null field_22787 drops the result and leaves the loading flag
        // set.
        rest.fetchDialogueForEditing(existingDialogueId).thenAccept(load -> {
            if (this.field_22787 == null) return;
            this.field_22787.execute(() -> {
                existingDialogueLoading = false;
                // Absent means the server has no dialogue under this id: a legacy id is forgotten
                // so the save mints a new one, while a parcours_dialogue_ id is kept and created
                // under that name.
                if (load.absent()) {
                    if (legacyDialogueCandidate) {
                        existingDialogueId = null;
                        legacyDialogueCandidate = false;
                    }
                    existingDialogueLoaded = true;
                    existingDialogueLoadFailed = false;
                    setStatus("§eNouveau dialogue : il sera créé à la sauvegarde.");
                } else if (load.failed() || load.data() == null) {
                    existingDialogueLoadFailed = true;
                    setStatus("§cChargement impossible : sauvegarde bloquée pour éviter une perte.");
                } else {
                    // Computed before applyExistingDialogue, which always leaves at least one
                    // bubble and would hide an empty dialogue.
                    boolean empty = load.data().nodes == null || load.data().nodes.isEmpty();
                    applyExistingDialogue(load.data());
                    existingDialogueLoaded = true;
                    existingDialogueLoadFailed = false;
                    setStatus(empty
                            ? "§eDialogue vide : ajoute tes bulles."
                            : "§aDialogue chargé.");
                }
            });
        }).exceptionally(error -> {
            // A thrown error is handled like a failed load, so saving stays refused.
            if (this.field_22787 != null) this.field_22787.execute(() -> {
                existingDialogueLoading = false;
                existingDialogueLoadFailed = true;
                setStatus("§cErreur de chargement : sauvegarde bloquée.");
            });
            return null;
        });
    }

    /**
     * Written back on save only when non-blank, so a dialogue loaded without a structure id is
     * saved without one.
     */
    private String loadedStructureId = "";

    /**
     * Replaces editor state with server data: each node of type dialogue becomes a bubble in
     * order, other node types are skipped, and the last dialogue node supplies the choices and the
     * model.
     */
    private void applyExistingDialogue(DialogueData data) {
        loadedRevision = data.componentRevision;
        loadedStructureId = data.structureId == null ? "" : data.structureId;
        bubbles.clear();
        DialogueData.DialogueNode finalNode = null;
        currentSoundId = "";
        if (data.nodes != null) {
            for (DialogueData.DialogueNode node : data.nodes) {
                if (node == null || !"dialogue".equalsIgnoreCase(node.nodeType)) continue;
                // Multiple stored lines are joined with newlines, for example Salut and Prêt ?
                // become one text, and buildDialogueData later saves that text as a single line
                // entry.
                String fr = node.dialogueLines == null ? "" : String.join("\n", node.dialogueLines);
                String en = node.dialogueLinesEn == null ? "" : String.join("\n", node.dialogueLinesEn);
                bubbles.add(new BubbleEntry(fr, en));
                // The first dialogue node carrying a soundId wins; buildDialogueData writes the
                // sound back onto node_0 only.
                if (currentSoundId.isEmpty() && node.soundId != null) {
                    currentSoundId = node.soundId;
                }
                finalNode = node;
            }
        }
        // Guarantees one row even for an empty dialogue, so the editor always shows something to
        // type into.
        if (bubbles.isEmpty()) bubbles.add(new BubbleEntry("", ""));

        Arrays.fill(choiceFR, "");
        Arrays.fill(choiceEN, "");
        Arrays.fill(choiceTarget, null);
        List<DialogueData.Choice> editableChoices = new ArrayList<>();
        if (finalNode != null && finalNode.choices != null) {
            for (DialogueData.Choice choice : finalNode.choices) {
                // choice_cancel is skipped because buildChoices appends it again; at most three
                // editable choices are kept.
                if (choice == null || "choice_cancel".equalsIgnoreCase(choice.id)) continue;
                editableChoices.add(choice);
                if (editableChoices.size() == 3) break;
            }
        }
        // A stored editorChoiceModel is clamped into 0 to 3, so 7 becomes 3 and -1 becomes 0.
        // Without it the model is inferred from the choice count: 0 or 1 gives model 0, 2 gives
        // model 1, 3 goes to inferLegacyThreeChoiceModel.
        int count = Math.max(1, editableChoices.size());
        if (finalNode != null && finalNode.editorChoiceModel != null) {
            choiceModel = Math.max(0, Math.min(3, finalNode.editorChoiceModel));
        } else if (count <= 1) {
            choiceModel = 0;
        } else if (count == 2) {
            choiceModel = 1;
        } else {
            choiceModel = inferLegacyThreeChoiceModel(editableChoices);
        }
        // Targets come only from open_parcours: actions; open_parcours:foret yields foret, while
        // close or any other action leaves the slot null.
        for (int i = 0; i < editableChoices.size() && i < 3; i++) {
            DialogueData.Choice choice = editableChoices.get(i);
            choiceFR[i] = choice.text == null ? "" : choice.text;
            choiceEN[i] = choice.textEn == null ? "" : choice.textEn;
            String action = choice.action == null ? "" : choice.action;
            if (action.startsWith("open_parcours:")) {
                choiceTarget[i] = action.substring("open_parcours:".length());
            }
        }
        if (soundIdField != null) soundIdField.method_1852(currentSoundId);
        if (modelCycleBtn != null) {
            modelCycleBtn.method_25355(class_2561.method_43470("Modèle : " + MODEL_NAMES[choiceModel]));
        }
        rebuildBubbleFields();
        rebuildChoiceFields();
    }

    /**
     * Joins both labels of every choice in lower case and looks for a whole difficulty word in
     * either language; Facile, Moyen, Difficile gives model 3, while Aériens, Terrestre, Aquatique
     * gives model 2.
     */
    private int inferLegacyThreeChoiceModel(List<DialogueData.Choice> choices) {
        String labels = choices.stream()
                .map(choice -> ((choice.text == null ? "" : choice.text) + " "
                        + (choice.textEn == null ? "" : choice.textEn)).toLowerCase(Locale.ROOT))
                .reduce("", (left, right) -> left + " " + right);
        return labels.matches(".*\\b(facile|easy|moyen|medium|difficile|hard)\\b.*") ? 3 : 2;
    }

    /**
     * Bounds checks let this run when the arrays are shorter than the list, as on first init when
     * they are empty and one bubble exists.
     */
    private void syncBubbleFields() {
        for (int i = 0; i < bubbles.size(); i++) {
            if (bubbleFRFields != null && i < bubbleFRFields.length && bubbleFRFields[i] != null) {
                bubbles.get(i).fr = bubbleFRFields[i].method_44405();
            }
            if (bubbleENFields != null && i < bubbleENFields.length && bubbleENFields[i] != null) {
                bubbles.get(i).en = bubbleENFields[i].method_44405();
            }
        }
    }

    /**
     * Copies only active slots; it must run before choiceModel changes because the arrays were
     * sized by the old count.
     */
    private void syncChoiceFields() {
        for (int i = 0; i < activeChoiceCount(); i++) {
            if (choiceFRFields != null && i < choiceFRFields.length && choiceFRFields[i] != null) {
                choiceFR[i] = choiceFRFields[i].method_1882();
            }
            if (choiceENFields != null && i < choiceENFields.length && choiceENFields[i] != null) {
                choiceEN[i] = choiceENFields[i].method_1882();
            }
        }
    }

    @Override
    public boolean method_25401(double mx, double my, double horizontalAmount, double verticalAmount) {
        // Each wheel step moves the target 24 pixels, and a negative verticalAmount scrolls down;
        // the floor at 0 keeps the first row from moving below y + 96.
        targetScrollOffset = Math.max(0, targetScrollOffset - (float) verticalAmount * 24.0f);
        return true;
    }

    @Override
    public void method_25394(class_332 ctx, int mx, int my, float delta) {
        // Moves 20 percent of the remaining distance each frame, then snaps once within 0.1 pixel
        // so the offset settles exactly on the target.
        scrollOffset = class_3532.method_16439(0.2f, scrollOffset, targetScrollOffset);
        if (Math.abs(scrollOffset - targetScrollOffset) < 0.1f) scrollOffset = targetScrollOffset;

        ModernRenderer.drawGlassRect(ctx, x, y, guiW, guiH, 12, 0xE00D0D12);
        ModernRenderer.drawRoundedRectWithBorder(ctx, x, y, guiW, guiH, 12, 0x00000000, 0x30FFFFFF, 1);

        // Header
        ctx.method_25294(x + 12, y + 8, x + 30, y + 22, 0xFFD97706);
        ctx.method_51433(this.field_22793, "§6§lDIALOGUE PARCOURS — " + npc.id, x + 34, y + 12, 0xFFFFFFFF, false);
        ctx.method_25294(x + 10, y + 26, x + guiW - 10, y + 27, 0x20FFFFFF);

        // Musique / Son
        ctx.method_51433(this.field_22793, "§e🎵 Musique :", x + 15, y + 34, 0xFFFFFFFF, false);
        ctx.method_51433(this.field_22793, "§7Sound ID :", x + 15, y + 50, 0xFFFFFFFF, false);
        // Drawn explicitly, like every field registered through method_25429 on this screen.
        soundIdField.method_25394(ctx, mx, my, delta);

        // Section Bulles
        int bubbleSectionY = y + 68;
        ctx.method_25294(x + 10, bubbleSectionY, x + guiW - 10, bubbleSectionY + 1, 0x20FFFFFF);
        ctx.method_51433(this.field_22793, "§b💬 Bulles (" + bubbles.size() + "/5)", x + 15, bubbleSectionY + 4, 0xFFFFFFFF, false);

        // Headers FR / EN centrés par rapport à leurs champs respectifs
        int bw   = guiW - 145;
        int half = bw / 2 - 4;
        ctx.method_51433(this.field_22793, "§8FR (Multi-lignes)", x + 50 + half / 2 - 25, bubbleSectionY + 4, 0xAFFFFFFF, false);
        ctx.method_51433(this.field_22793, "§8EN (Multi-lines)", x + 50 + half + 6 + half / 2 - 25, bubbleSectionY + 4, 0xAFFFFFFF, false);

        // ═══ Bulles défilantes, découpées par scissor ═══
        int baseY = y + 96;
        // (y + 212) - (y + 96) = 116 pixels, room for two full 52-pixel rows; rows outside this
        // box are clipped until method_44380.
        int bubblesAreaH = (y + guiH - 98) - baseY;
        ctx.method_44379(x + 10, baseY, x + guiW - 10, baseY + bubblesAreaH);

        for (int i = 0; i < bubbles.size(); i++) {
            int iy = baseY + i * 52 - (int)scrollOffset;

            // Cellule
            ModernRenderer.drawGlassRect(ctx, x + 12, iy, guiW - 24, 46, 4, 0x10FFFFFF);
            ctx.method_51433(this.field_22793, "§7#" + (i + 1), x + 16, iy + 6, 0xFFFFFFFF, false);

            // Bouton tri UP (▲)
            if (i > 0) {
                boolean hovUp = mx >= x + 30 && mx <= x + 44 && my >= iy + 4 && my <= iy + 18;
                ModernRenderer.drawGlassRect(ctx, x + 30, iy + 4, 14, 14, 3, hovUp ? 0x603FB2E1 : 0x20FFFFFF);
                ctx.method_25300(this.field_22793, "▲", x + 37, iy + 7, 0xFFFFFFFF);
            }
            // Bouton tri DOWN (▼)
            if (i < bubbles.size() - 1) {
                boolean hovDn = mx >= x + 30 && mx <= x + 44 && my >= iy + 22 && my <= iy + 36;
                ModernRenderer.drawGlassRect(ctx, x + 30, iy + 22, 14, 14, 3, hovDn ? 0x603FB2E1 : 0x20FFFFFF);
                ctx.method_25300(this.field_22793, "▼", x + 37, iy + 25, 0xFFFFFFFF);
            }

            // Champs FR/EN multi-lignes
            if (bubbleFRFields != null && i < bubbleFRFields.length && bubbleFRFields[i] != null) {
                // The area receives the current scrolled row top every frame, the same iy + 4 used
                // at construction, so it follows scrolling after a rebuild.
                bubbleFRFields[i].method_46419(iy + 4);
                bubbleFRFields[i].method_25394(ctx, mx, my, delta);
            }
            if (bubbleENFields != null && i < bubbleENFields.length && bubbleENFields[i] != null) {
                bubbleENFields[i].method_46419(iy + 4);
                bubbleENFields[i].method_25394(ctx, mx, my, delta);
            }

            // Suppression
            boolean hovDel = mx >= x + guiW - 25 && mx <= x + guiW - 9 && my >= iy + 14 && my <= iy + 30;
            ModernRenderer.drawGlassRect(ctx, x + guiW - 25, iy + 14, 16, 16, 3, hovDel ? 0xFFEF4444 : 0x40EF4444);
            ctx.method_25300(this.field_22793, "✕", x + guiW - 17, iy + 18, 0xFFFFFFFF);
        }

        ctx.method_44380();

        // Section Affectation des choix
        int choiceSepY = y + guiH - 96;
        ctx.method_25294(x + 10, choiceSepY, x + guiW - 10, choiceSepY + 1, 0x20FFFFFF);
        ctx.method_51433(this.field_22793, "§a🎯 Choix finaux (Modèle : §e" + MODEL_NAMES[choiceModel] + "§a)", x + 15, choiceSepY + 4, 0xFFFFFFFF, false);

        int cBaseY = y + guiH - 82;
        int n = activeChoiceCount();
        int cw = (guiW - 190) / 2 - 2;

        for (int i = 0; i < n; i++) {
            int cy = cBaseY + i * 20;
            ctx.method_51433(this.field_22793, "§7" + (i + 1) + ".", x + 15, cy + 3, 0xFFFFFFFF, false);
            ctx.method_51433(this.field_22793, "§8FR", x + 30, cy + 3, 0xFFFFFFFF, false);

            if (choiceFRFields != null && i < choiceFRFields.length && choiceFRFields[i] != null) {
                choiceFRFields[i].method_25394(ctx, mx, my, delta);
            }
            if (choiceENFields != null && i < choiceENFields.length && choiceENFields[i] != null) {
                choiceENFields[i].method_25394(ctx, mx, my, delta);
            }

            // Bouton d'assignation "Parcours"
            int assignX = x + guiW - 65;
            boolean hovAss = mx >= assignX && mx <= assignX + 60 && my >= cy && my <= cy + 16;
            ModernRenderer.drawGlassRect(ctx, assignX, cy, 60, 16, 4, hovAss ? 0x603FB2E1 : 0x20FFFFFF);
            
            // Assigned targets show in green, cut to seven characters by abbreviate; unassigned
            // slots show the grey placeholder.
            String targetLabel = choiceTarget[i] != null ? "§a" + abbreviate(choiceTarget[i], 7) : "§8Parcours";
            ctx.method_25300(this.field_22793, targetLabel, assignX + 30, cy + 4, 0xFFFFFFFF);
        }

        // Indication de la dernière option automatique
        ctx.method_51433(this.field_22793, "§8+" + (n + 1) + ". \"Une Prochaine Fois !\" (ajouté auto)", x + 15, cBaseY + n * 20, 0xAFFFFFFF, false);

        // Status
        if (!statusMsg.isEmpty() && System.currentTimeMillis() < statusMsgUntil) {
            ctx.method_25300(this.field_22793, statusMsg, x + guiW / 2, y + guiH - 36, 0xFFFFFFFF);
        }

        super.method_25394(ctx, mx, my, delta);
    }

    /**
     * Keeps the first len characters and adds an ellipsis, so montagne_nord with 7 becomes
     * montagn…; a string of len or fewer characters is returned unchanged.
     */
    private String abbreviate(String s, int len) {
        return s.length() > len ? s.substring(0, len) + "…" : s;
    }

    @Override
    public boolean method_25402(double mx, double my, int button) {
        // Gestion tri des bulles
        int baseY = y + 96;
        int bubblesAreaH = (y + guiH - 98) - baseY;
        // The loop runs only while the click lies inside the visible bubble area, so arrows and
        // delete boxes clipped out of view cannot be clicked.
        for (int i = 0; my >= baseY && my < baseY + bubblesAreaH && i < bubbles.size(); i++) {
            int iy = baseY + i * 52 - (int)scrollOffset;
            
            // Tri UP
            if (i > 0 && mx >= x + 30 && mx <= x + 44 && my >= iy + 4 && my <= iy + 18) {
                // Syncing before swapping keeps typed text attached to the moved bubble;
                // rebuilding then places both rows at their new positions.
                syncBubbleFields();
                BubbleEntry temp = bubbles.get(i);
                bubbles.set(i, bubbles.get(i - 1));
                bubbles.set(i - 1, temp);
                rebuildBubbleFields();
                playClickSound();
                return true;
            }
            // Tri DOWN
            if (i < bubbles.size() - 1 && mx >= x + 30 && mx <= x + 44 && my >= iy + 22 && my <= iy + 36) {
                syncBubbleFields();
                BubbleEntry temp = bubbles.get(i);
                bubbles.set(i, bubbles.get(i + 1));
                bubbles.set(i + 1, temp);
                rebuildBubbleFields();
                playClickSound();
                return true;
            }
            // Suppression
            if (mx >= x + guiW - 25 && mx <= x + guiW - 9 && my >= iy + 14 && my <= iy + 30) {
                syncBubbleFields();
                bubbles.remove(i);
                rebuildBubbleFields();
                playClickSound();
                return true;
            }
        }

        // Clic assignation choix
        int n = activeChoiceCount();
        int cBaseY = y + guiH - 82;
        for (int i = 0; i < n; i++) {
            int cy = cBaseY + i * 20;
            int assignX = x + guiW - 65;
            if (mx >= assignX && mx <= assignX + 60 && my >= cy && my <= cy + 16) {
                final int idx = i;
                // The chosen parcours id is stored in choiceTarget[idx] only; nothing reaches the
                // server until Sauvegarder. This screen is the selection screen's parent, so
                // coming back re-runs method_25426 and the syncs keep typed text.
                BackendApi.listParcours(list -> {
                    if (this.field_22787 == null) return;
                    List<LibrarySelectionScreen.SelectionItem> items = new ArrayList<>();
                    if (list != null) {
                        for (JsonObject p : list) {
                            // Entries without a name are listed with an empty id.
                            String pName = p.has("name") ? p.get("name").getAsString() : "";
                            String pDisplay = ParcoursCommands.getParcoursDisplayName(p);
                            items.add(new LibrarySelectionScreen.SelectionItem(pName, pDisplay, "Parcours : " + pName));
                        }
                    }
                    this.field_22787.execute(() -> {
                        this.field_22787.method_1507(new AdminSelectionScreen(this, "Assigner Parcours", items, id -> {
                            choiceTarget[idx] = id;
                        }));
                    });
                });
                playClickSound();
                return true;
            }
        }

        // Clicks outside these hand-drawn buttons go to super, which reaches the text fields and
        // buttons.
        return super.method_25402(mx, my, button);
    }

    // ═══════════════════════════ Actions ═══════════════════════════

    private void openSoundPicker() {
        // Captures the trimmed field text first so the re-init after the picker restores it.
        if (soundIdField != null) currentSoundId = soundIdField.method_1882().trim();
        
        if (this.field_22787 != null) {
            this.field_22787.execute(() -> {
                // The picker callback updates both currentSoundId and the field; a re-init on
                // return also refills the field from currentSoundId.
                this.field_22787.method_1507(new ParcoursMusicBrowserScreen(this, id -> {
                    currentSoundId = id;
                    if (soundIdField != null) soundIdField.method_1852(id);
                }));
            });
        }
    }

    /**
     * Checks run in order: a load in flight, then a failed load, then a pending revision conflict;
     * only when none applies does it save directly.
     */
    private void saveDialogue() {
        if (existingDialogueLoading) {
            setStatus("§eChargement encore en cours...");
            return;
        }
        if (existingDialogueLoadFailed) {
            setStatus("§cSauvegarde bloquée : recharge le dialogue pour éviter de l'écraser.");
            return;
        }
        if (revisionConflict) {
            adoptCurrentRevisionThenSave();
            return;
        }
        performSave();
    }

    /**
     * Refetches only to adopt the server's current componentRevision while keeping every local
     * edit, then saves, which is how a second click imposes this version over a concurrent change.
     */
    private void adoptCurrentRevisionThenSave() {
        if (existingDialogueId == null || existingDialogueId.isBlank()) {
            revisionConflict = false;
            performSave();
            return;
        }
        NpcRestClient rest = VelneZaMod.getNpcRestClient();
        if (rest == null) {
            setStatus("§cClient REST non disponible !");
            return;
        }
        // Reusing the loading flag makes further Sauvegarder clicks wait for this refetch.
        existingDialogueLoading = true;
        setStatus("§7Reprise de la dernière version...");
        rest.fetchDialogueForEditing(existingDialogueId).thenAccept(load -> {
            if (this.field_22787 == null) return;
            this.field_22787.execute(() -> {
                existingDialogueLoading = false;
                // On failure revisionConflict stays true, so the next click refetches again.
                if (load.failed()) {
                    setStatus("§cVersion courante illisible : réessaie.");
                    return;
                }
                // When the dialogue has become absent, data is null and the previous revision is
                // sent unchanged.
                if (load.data() != null) loadedRevision = load.data().componentRevision;
                revisionConflict = false;
                performSave();
            });
        }).exceptionally(error -> {
            if (this.field_22787 != null) this.field_22787.execute(() -> {
                existingDialogueLoading = false;
                setStatus("§cErreur serveur !");
            });
            return null;
        });
    }

    private void performSave() {
        syncBubbleFields();
        syncChoiceFields();

        // Only reachable after every bubble was deleted, since loads and the constructor always
        // leave one.
        if (bubbles.isEmpty()) {
            setStatus("§cAjoute au moins une bulle !");
            return;
        }

        String dialogueId = existingDialogueId;
        if (dialogueId == null || dialogueId.isBlank()) {
            // The dashes are removed, then the first eight hex characters of a random UUID are
            // kept, giving an id such as parcours_dialogue_3f2a9c1e.
            String hex = UUID.randomUUID().toString().replace("-", "").substring(0, 8);
            dialogueId = "parcours_dialogue_" + hex;
        }
        String savedDialogueId = dialogueId;
        DialogueData data = buildDialogueData();
        data.dialogueId = savedDialogueId;

        NpcRestClient cr = VelneZaMod.getNpcRestClient();
        if (cr == null) {
            setStatus("§cClient REST non disponible !");
            return;
        }

        setStatus("§7Sauvegarde...");
        // node_0 is passed as the start node because buildDialogueData names the first bubble
        // node_0.
        cr.saveParcoursDialogue(
                npc, savedDialogueId, "Dialogue — " + npc.id,
                "Dialogue parcours généré", "node_0", data).thenAccept(res -> {
                    if (this.field_22787 != null) {
                        this.field_22787.execute(() -> {
                            // A successful response must carry dialogue_revision and dialogue_id;
                            // the NPC is stored in NpcCache before going back to the parent.
                            if (res != null && res.has("success") && res.get("success").getAsBoolean()) {
                                loadedRevision = res.get("dialogue_revision").getAsInt();
                                revisionConflict = false;
                                existingDialogueId = res.get("dialogue_id").getAsString();
                                NpcCache.put(npc);
                                this.field_22787.method_1507(parent);
                            } else {
                                String code = res != null && res.has("error") && !res.get("error").isJsonNull()
                                        ? res.get("error").getAsString() : "";
                                // Only a component revision conflict arms revisionConflict, so the
                                // next click goes through adoptCurrentRevisionThenSave.
                                if (code.contains("component_revision_conflict")) {
                                    revisionConflict = true;
                                    setStatus("§eCe dialogue a changé entre-temps. Clique encore sur Sauvegarder pour imposer ta version.");
                                } else if (code.contains("npc_revision_conflict")) {
                                    // An NPC revision conflict sets no flag; clicking again sends
                                    // the same request.
                                    setStatus("§eCe PNJ a changé entre-temps. Rouvre-le avant de sauvegarder.");
                                } else {
                                    setStatus("§cErreur de sauvegarde !" + (code.isBlank() ? "" : " (" + code + ")"));
                                }
                            }
                        });
                    }
                }).exceptionally(ex -> {
                    if (this.field_22787 != null) {
                        this.field_22787.execute(() -> setStatus("§cErreur serveur !"));
                    }
                    return null;
                });
    }

    /**
     * Chains the bubbles node_0 to node_1 and onward; the last node has no next node and carries
     * the choices and editorChoiceModel. Three bubbles give node_0, node_1 and node_2, with
     * choices on node_2.
     */
    private DialogueData buildDialogueData() {
        DialogueData data = new DialogueData();
        data.componentRevision = loadedRevision;
        if (!loadedStructureId.isBlank()) data.structureId = loadedStructureId;
        // Reads the sound from the field rather than currentSoundId and trims it, so blank input
        // saves no sound.
        String soundId = soundIdField != null ? soundIdField.method_1882().trim() : "";

        for (int i = 0; i < bubbles.size(); i++) {
            BubbleEntry b = bubbles.get(i);
            DialogueData.DialogueNode node = new DialogueData.DialogueNode();
            node.id = "node_" + i;
            node.nodeType = "dialogue";
            // Empty bubble texts are saved as three dots so no node carries an empty line.
            node.dialogueLines.add(b.fr.isEmpty() ? "..." : b.fr);
            node.dialogueLinesEn.add(b.en.isEmpty() ? "..." : b.en);

            boolean isLast = i == bubbles.size() - 1;
            // The background sound goes on node_0 only, in MUSIC mode at full volume.
            if (i == 0 && !soundId.isEmpty()) {
                node.soundId = soundId;
                node.soundMode = "MUSIC";
                node.soundVolume = 1.0f;
            }

            if (!isLast) {
                node.defaultNextNodeId = "node_" + (i + 1);
            } else {
                node.defaultNextNodeId = null;
                node.editorChoiceModel = choiceModel;
                node.choices = buildChoices();
            }

            data.nodes.add(node);
        }
        return data;
    }

    /**
     * Returns one choice per active slot plus choice_cancel. Blank labels fall back to numbered
     * ones such as Choix 2 and Choice 2, and each action is open_parcours: plus the target, or
     * close. Model 1 with only slot 0 assigned gives open_parcours:x, close, then the close cancel
     * choice.
     */
    private List<DialogueData.Choice> buildChoices() {
        List<DialogueData.Choice> list = new ArrayList<>();
        int n = activeChoiceCount();

        for (int i = 0; i < n; i++) {
            DialogueData.Choice c = new DialogueData.Choice();
            c.id = "choice_" + i;
            c.text   = (choiceFR[i] != null && !choiceFR[i].isEmpty()) ? choiceFR[i] : "Choix " + (i + 1);
            c.textEn = (choiceEN[i] != null && !choiceEN[i].isEmpty()) ? choiceEN[i] : "Choice " + (i + 1);

            String target = choiceTarget[i];
            if (target != null && !target.isEmpty()) {
                c.action = "open_parcours:" + target;
            } else {
                c.action = "close";
            }
            c.nextNodeId = null;
            list.add(c);
        }

        // Ajout automatique du bouton "Une Prochaine Fois!" à la fin de toutes les options
        DialogueData.Choice quit = new DialogueData.Choice();
        quit.id = "choice_cancel";
        quit.text   = "Une Prochaine Fois !";
        quit.textEn = "Maybe Next Time!";
        quit.action = "close";
        quit.nextNodeId = null;
        list.add(quit);

        return list;
    }

    private void setStatus(String msg) {
        statusMsg = msg;
        // Each call restarts the 4-second display window and replaces any earlier message.
        statusMsgUntil = System.currentTimeMillis() + 4000;
    }

    private void playClickSound() {
        if (this.field_22787 != null) {
            this.field_22787.method_1483().method_4873(class_1109.method_47978(class_3417.field_15015, 1.0f));
        }
    }

    @Override
    public boolean method_25404(int keyCode, int scanCode, int modifiers) {
        // Keys go to the sound field, then each FR and each EN choice field, stopping at the first
        // that reports handling them; everything else, including the bubble areas, goes through
        // super.
        if (soundIdField != null && soundIdField.method_25404(keyCode, scanCode, modifiers)) return true;
        for (class_342 f : choiceFRFields) {
            if (f != null && f.method_25404(keyCode, scanCode, modifiers)) return true;
        }
        for (class_342 f : choiceENFields) {
            if (f != null && f.method_25404(keyCode, scanCode, modifiers)) return true;
        }
        return super.method_25404(keyCode, scanCode, modifiers);
    }

    @Override
    public boolean method_25400(char chr, int mod) {
        // Typed characters follow the same order as keys: sound field, FR choices, EN choices,
        // then super.
        if (soundIdField != null && soundIdField.method_25400(chr, mod)) return true;
        for (class_342 f : choiceFRFields) {
            if (f != null && f.method_25400(chr, mod)) return true;
        }
        for (class_342 f : choiceENFields) {
            if (f != null && f.method_25400(chr, mod)) return true;
        }
        return super.method_25400(chr, mod);
    }

    @Override
    public boolean method_25421() { return false; }

    @Override
    public void method_25420(class_332 ctx, int mouseX, int mouseY, float delta) {
        // No blur, no darkening: replacing Minecraft's default overlay.
    }
}
