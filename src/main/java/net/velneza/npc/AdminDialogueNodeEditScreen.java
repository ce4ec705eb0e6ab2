/*
 * Edits one DialogueData.DialogueNode in place, across five tabs: general settings, FR/EN text
 * lines, choices or condition branches or the default next node, actions, and audio. The tab field
 * drives three things that must agree on geometry: updateWidgetVisibility, the hand-written hit
 * tests in method_25402, and the drawing in method_25394. Toggle buttons, pickers and list
 * add/delete clicks write to the node at once. Typed text is copied into the node only by
 * saveAndClose, which can also rename the node and rewrite every reference to it in data.nodes.
 * Sub-editors and pickers receive this screen as parent, and keep() carries typed text over when
 * method_25426 runs again on return.
 */
package net.velneza.npc;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.UUID;
import java.util.function.Consumer;

import net.velneza.arena.LocalStructureAsset;
import net.velneza.arena.gui.StructureLocalAssetPickerScreen;
import net.velneza.client.gui.AdminSelectionScreen;
import net.velneza.client.gui.LibrarySelectionScreen;
import net.velneza.client.phone.rendering.ModernRenderer;
import net.minecraft.class_1109;
import net.minecraft.class_2561;
import net.minecraft.class_332;
import net.minecraft.class_3417;
import net.minecraft.class_342;
import net.minecraft.class_4185;
import net.minecraft.class_437;

/**
 * Le Hub d'Édition Centralisé d'un Nœud de Dialogue.
 * Regroupe sous un design Glassmorphism moderne :
 * - Onglet 1: Configuration (ID, Type, Nom, Image)
 * - Onglet 2: Textes (Lignes multi-langues FR et EN)
 * - Onglet 3: Choix/Conditions (Menu interactif de choix de réponses ou branches de scripts)
 * - Onglet 4: Actions (Menu interactif de déclencheurs d'actions)
 * - Onglet 5: Audio
 */
public class AdminDialogueNodeEditScreen extends class_437 {
    /**
     * Screen restored by Annuler, method_25419 and saveAndClose.
     */
    private final class_437 parent;
    /**
     * The node being edited; changes are made on this object directly, with no copy to roll back
     * to.
     */
    private final DialogueData.DialogueNode node;
    /**
     * The whole dialogue graph: its nodes list supplies target choices, id collision checks and
     * the references rewritten on rename.
     */
    private final DialogueData data;

    /**
     * Set to 380 by 250 in method_25426; every hit test and draw call below is offset from these
     * and from x and y.
     */
    private int guiW;
    private int guiH;


    /**
     * Top-left corner of the centred panel, recomputed on each method_25426; e.g. a width of 854
     * gives x = (854 - 380) / 2 = 237.
     */
    private int x, y;
    /**
     * Not reset by method_25426, so coming back from a sub-editor reopens the same tab.
     */
    private int tab = 0; // 0: Config, 1: Texts, 2: Choices/Branches, 3: Actions, 4: Audio

    // --- Onglet 1 Widgets ---
    private class_342 idField;
    private class_4185 typeBtn;
    private class_342 nameField;
    private class_342 imgField;
    private class_4185 imagePickerBtn;
    private class_4185 appearanceBtn;

    // --- Onglet 2 Widgets ---
    private List<class_342> frLineFields = new ArrayList<>();
    private List<class_342> enLineFields = new ArrayList<>();

    // --- Onglet 3 Widgets (nœuds action) ---
    private class_342 defaultNextNodeField;

    // --- Onglet 5 (Audio) Widgets ---
    private class_342 soundIdField;
    private class_342 soundVolumeField;
    private class_4185 soundModeBtn;
    private class_342 soundDurationField;
    private class_342 soundDelayField;
    private class_4185 stopPrevBtn;
    private class_342 attenuationField;

    /**
     * Array order is the click cycle of soundModeBtn: ONE_SHOT, MUSIC, LOOP, then back to
     * ONE_SHOT.
     */
    private static final String[] SOUND_MODES = { "ONE_SHOT", "MUSIC", "LOOP" };
    /**
     * Array order is the click cycle of typeBtn, wrapping from action back to dialogue.
     */
    private static final String[] TYPES = { "dialogue", "condition", "action" };
    /**
     * Array order is the click cycle of appearanceBtn; choosing NONE or BOUND_NPC_3D clears
     * imgField and hides the image picker.
     */
    private static final String[] APPEARANCE_TYPES = {
            "BOUND_NPC_3D", "POKEMON_SPRITE", "TRAINER_SPRITE", "LOCAL_IMAGE", "NONE"
    };

    /**
     * The title shows the id at construction time. Widgets are built later in method_25426.
     */
    public AdminDialogueNodeEditScreen(class_437 parent, DialogueData.DialogueNode node, DialogueData data) {
        super(class_2561.method_43470("Editer Noeud: " + node.id));
        this.parent = parent;
        this.node = node;
        this.data = data;
    }

    @Override
    protected void method_25426() {
        guiW = 380;
        guiH = 250;
        // Widgets from an earlier run keep their typed text when the screen is shown again.
        class_342 oldId = idField, oldName = nameField, oldImg = imgField, oldNext = defaultNextNodeField;
        class_342 oldSoundId = soundIdField, oldVolume = soundVolumeField, oldDuration = soundDurationField;
        class_342 oldDelay = soundDelayField, oldAttenuation = attenuationField;
        // Centres the fixed-size panel in the current screen size.
        this.x = (this.field_22789 - guiW) / 2;
        this.y = (this.field_22790 - guiH) / 2;

        // --- Créer les widgets de l'Onglet 1: Configuration ---
        int fieldX = x + 120;
        int fieldW = guiW - 140;

        idField = new class_342(this.field_22793, fieldX, y + 45, fieldW, 16, class_2561.method_43470("Node ID"));
        idField.method_1852(keep(oldId, node.id));
        // The START node's id cannot be edited. saveAndClose also refuses to rename START, so the
        // id stays fixed even if text reaches the field.
        idField.method_1888(!"START".equals(node.id));
        this.method_25429(idField);

        // Finds the current type in TYPES and moves to the next one; an unknown type leaves idx at
        // 0, so it becomes dialogue. Example: condition (1) becomes action (2), and action (2)
        // wraps to dialogue (0). Visibility is recomputed because which tabs exist depends on the
        // type.
        typeBtn = class_4185.method_46430(class_2561.method_43470(node.nodeType.toUpperCase()), b -> {
            if ("START".equals(node.id)) return; // locked
            int idx = 0;
            for (int i = 0; i < TYPES.length; i++) {
                if (TYPES[i].equalsIgnoreCase(node.nodeType)) {
                    idx = (i + 1) % TYPES.length;
                    break;
                }
            }
            node.nodeType = TYPES[idx];
            b.method_25355(class_2561.method_43470(TYPES[idx].toUpperCase()));
            updateWidgetVisibility();
        }).method_46434(fieldX, y + 65, fieldW, 18).method_46431();
        // Registered only through method_25429, so method_25394 draws it by hand on tab 0 and
        // method_25402 routes its clicks itself.
        this.method_25429(typeBtn);

        nameField = new class_342(this.field_22793, fieldX, y + 88, fieldW, 16, class_2561.method_43470("Nom Personnage"));
        nameField.method_1852(keep(oldName, node.characterName != null ? node.characterName : ""));
        this.method_25429(nameField);

        // 55 px narrower than the column, leaving room for the 50-wide picker button at
        // fieldX+fieldW-50.
        imgField = new class_342(this.field_22793, fieldX, y + 108, fieldW - 55, 16, class_2561.method_43470("Ressource locale"));
        imgField.method_1852(keep(oldImg, node.imageUrl != null ? node.imageUrl : ""));
        this.method_25429(imgField);

        imagePickerBtn = class_4185.method_46430(class_2561.method_43470("Local…"), b -> openAppearancePicker())
                .method_46434(fieldX + fieldW - 50, y + 107, 50, 18).method_46431();
        // Added through method_37063, so super.method_25394 draws it; its field_22764 is set by
        // updateWidgetVisibility.
        this.method_37063(imagePickerBtn);

        // Looks up the current value case-insensitively. A null or unknown value gives -1, which
        // Math.max turns into 0, so it moves on to POKEMON_SPRITE, the same as from BOUND_NPC_3D.
        // NONE (index 4) wraps to (4+1)%5 = 0, BOUND_NPC_3D.
        appearanceBtn = class_4185.method_46430(class_2561.method_43470(appearanceLabel()), b -> {
            int current = Arrays.asList(APPEARANCE_TYPES).indexOf(String.valueOf(node.appearanceType).toUpperCase(Locale.ROOT));
            node.appearanceType = APPEARANCE_TYPES[(Math.max(0, current) + 1) % APPEARANCE_TYPES.length];
            // Emptying the field means saveAndClose will store a null imageUrl for these
            // appearances.
            if ("NONE".equals(node.appearanceType) || "BOUND_NPC_3D".equals(node.appearanceType)) {
                imgField.method_1852("");
            }
            b.method_25355(class_2561.method_43470(appearanceLabel()));
            updateWidgetVisibility();
        }).method_46434(fieldX, y + 128, fieldW, 18).method_46431();
        this.method_37063(appearanceBtn);

        // --- Créer les widgets de l'Onglet 2: Textes ---
        rebuildTextLinesWidgets();

        // --- Créer les widgets de l'Onglet 3 (nœuds action) ---
        defaultNextNodeField = new class_342(this.field_22793, fieldX, y + 45, fieldW - 55, 16, class_2561.method_43470("Suivant"));
        defaultNextNodeField.method_1852(keep(oldNext, node.defaultNextNodeId != null ? node.defaultNextNodeId : ""));
        this.method_25429(defaultNextNodeField);
        // The selector callback writes the chosen id into the field only. node.defaultNextNodeId
        // changes when saveAndClose runs on an action node.
        this.method_37063(class_4185.method_46430(class_2561.method_43470("List..."), b -> {
            openTargetSelector((id) -> defaultNextNodeField.method_1852(id));
        }).method_46434(fieldX + fieldW - 50, y + 44, 50, 18).method_46431());

        // --- Créer les widgets de l'Onglet 5: Audio ---
        soundIdField = new class_342(this.field_22793, fieldX, y + 45, fieldW, 16, class_2561.method_43470("Sound ID"));
        soundIdField.method_1852(keep(oldSoundId, node.soundId != null ? node.soundId : ""));
        this.method_25429(soundIdField);

        soundVolumeField = new class_342(this.field_22793, fieldX, y + 65, fieldW, 16, class_2561.method_43470("Volume"));
        // Locale.US gives a '.' decimal separator, which the Float.parseFloat calls in
        // saveAndClose can read back; e.g. a volume of 0.5 shows as "0.50".
        soundVolumeField.method_1852(keep(oldVolume, String.format(Locale.US, "%.2f", node.soundVolume)));
        this.method_25429(soundVolumeField);

        // A null mode is shown and treated as ONE_SHOT, so the first click sets MUSIC. LOOP wraps
        // to ONE_SHOT, and an unknown mode becomes ONE_SHOT because idx stays 0.
        soundModeBtn = class_4185.method_46430(class_2561.method_43470(node.soundMode != null ? node.soundMode : "ONE_SHOT"), b -> {
            String curr = node.soundMode != null ? node.soundMode : "ONE_SHOT";
            int idx = 0;
            for (int i = 0; i < SOUND_MODES.length; i++) {
                if (SOUND_MODES[i].equalsIgnoreCase(curr)) {
                    idx = (i + 1) % SOUND_MODES.length;
                    break;
                }
            }
            node.soundMode = SOUND_MODES[idx];
            b.method_25355(class_2561.method_43470(SOUND_MODES[idx]));
        }).method_46434(fieldX, y + 85, fieldW, 18).method_46431();
        this.method_25429(soundModeBtn);

        soundDurationField = new class_342(this.field_22793, fieldX, y + 107, fieldW, 16, class_2561.method_43470("Durée"));
        soundDurationField.method_1852(keep(oldDuration, String.format(Locale.US, "%.1f", node.soundDuration)));
        this.method_25429(soundDurationField);

        soundDelayField = new class_342(this.field_22793, fieldX, y + 127, fieldW, 16, class_2561.method_43470("Délai"));
        soundDelayField.method_1852(keep(oldDelay, String.format(Locale.US, "%.1f", node.soundDelay)));
        this.method_25429(soundDelayField);

        // Flips node.stopPreviousSound at once and relabels with a green Oui or a red Non colour
        // code.
        stopPrevBtn = class_4185.method_46430(class_2561.method_43470(node.stopPreviousSound ? "§aOui" : "§cNon"), b -> {
            node.stopPreviousSound = !node.stopPreviousSound;
            b.method_25355(class_2561.method_43470(node.stopPreviousSound ? "§aOui" : "§cNon"));
        }).method_46434(fieldX, y + 147, 50, 18).method_46431();
        this.method_25429(stopPrevBtn);

        // Shifted 80 px right so it sits beside the 50-wide stopPrevBtn on the same row; its label
        // is drawn at labelX+80.
        attenuationField = new class_342(this.field_22793, fieldX + 80, y + 148, fieldW - 80, 16, class_2561.method_43470("Atténuation"));
        attenuationField.method_1852(keep(oldAttenuation, String.format(Locale.US, "%.1f", node.attenuationPercent)));
        this.method_25429(attenuationField);

        // Footer Buttons
        this.method_37063(class_4185.method_46430(class_2561.method_43470("Sauvegarder"), b -> saveAndClose())
                .method_46434(x + 20, y + guiH - 25, 160, 20).method_46431());
        // Leaves without saveAndClose, so typed text is dropped. Changes already written by the
        // type, appearance, sound mode and stop toggles, the image picker, and list add/delete
        // stay on the node.
        this.method_37063(class_4185.method_46430(class_2561.method_43470("Annuler"), b -> {
            if (this.field_22787 != null) this.field_22787.method_1507(parent);
        }).method_46434(x + guiW - 180, y + guiH - 25, 160, 20).method_46431());

        // Runs last so every widget built above takes the state of the current tab and node type.
        updateWidgetVisibility();
    }

    /**
     * Builds four FR/EN field pairs at y+45, 85, 125 and 165, with each EN field 18 px below its
     * FR field. Each field's text comes first from the field it replaces, then from the node's
     * line list (null lists allowed), then "".
     */
    private void rebuildTextLinesWidgets() {
        // Drops the previous fields from method_25396 so repeated calls leave no stale fields
        // reachable through child dispatch.
        for (class_342 tf : frLineFields) {
            this.method_25396().remove(tf);
        }
        for (class_342 tf : enLineFields) {
            this.method_25396().remove(tf);
        }
        List<String> oldFr = new ArrayList<>();
        List<String> oldEn = new ArrayList<>();
        // Texts are read before the lists are cleared. On the first call both lists are empty, so
        // the node's lines are used.
        for (class_342 tf : frLineFields) oldFr.add(tf.method_1882());
        for (class_342 tf : enLineFields) oldEn.add(tf.method_1882());
        frLineFields.clear();
        enLineFields.clear();

        int fieldX = x + 70;
        int fieldW = guiW - 140;
        int lineY = y + 45;
        // Only four rows exist. A dialogue node with more lines shows the first four, and
        // saveAndClose rebuilds the lists from these four fields alone.
        for (int i = 0; i < 4; i++) {
            String frVal = i < oldFr.size() ? oldFr.get(i) : (node.dialogueLines != null && i < node.dialogueLines.size()) ? node.dialogueLines.get(i) : "";
            String enVal = i < oldEn.size() ? oldEn.get(i) : (node.dialogueLinesEn != null && i < node.dialogueLinesEn.size()) ? node.dialogueLinesEn.get(i) : "";

            class_342 frTf = new class_342(this.field_22793, fieldX, lineY, fieldW, 16, class_2561.method_43470("FR " + (i + 1)));
            frTf.method_1852(frVal);
            this.method_25429(frTf);
            frLineFields.add(frTf);

            class_342 enTf = new class_342(this.field_22793, fieldX, lineY + 18, fieldW, 16, class_2561.method_43470("EN " + (i + 1)));
            enTf.method_1852(enVal);
            this.method_25429(enTf);
            enLineFields.add(enTf);

            lineY += 40;
        }
    }

    /**
     * Tab 1 and tab 4 widgets show only for dialogue nodes, and the default-next field only for
     * action nodes on tab 2. Buttons use field_22764, which super.method_25394 and the child click
     * dispatch both check.
     */
    private void updateWidgetVisibility() {
        idField.method_1862(tab == 0);
        nameField.method_1862(tab == 0);
        imgField.method_1862(tab == 0);
        appearanceBtn.field_22764 = tab == 0;
        typeBtn.field_22764 = tab == 0;
        // The picker shows only for image-based appearances. A null appearanceType fails both
        // equalsIgnoreCase checks, so the picker shows for null too.
        imagePickerBtn.field_22764 = tab == 0 && !"NONE".equalsIgnoreCase(node.appearanceType) && !"BOUND_NPC_3D".equalsIgnoreCase(node.appearanceType);

        // Tabs 1 and 4 only appear in the tab bar for dialogue nodes, so their widgets follow the
        // same rule.
        boolean showTexts = (tab == 1) && "dialogue".equalsIgnoreCase(node.nodeType);
        for (class_342 tf : frLineFields) tf.method_1862(showTexts);
        for (class_342 tf : enLineFields) tf.method_1862(showTexts);

        boolean isAction = "action".equalsIgnoreCase(node.nodeType);
        // On tab 2 the choice and branch lists are drawn by hand, so only action nodes need a
        // widget here.
        defaultNextNodeField.method_1862((tab == 2) && isAction);

        boolean showAudio = (tab == 4) && "dialogue".equalsIgnoreCase(node.nodeType);
        soundIdField.method_1862(showAudio);
        soundVolumeField.method_1862(showAudio);
        soundDurationField.method_1862(showAudio);
        soundDelayField.method_1862(showAudio);
        attenuationField.method_1862(showAudio);
        soundModeBtn.field_22764 = showAudio;
        stopPrevBtn.field_22764 = showAudio;
    }

    /**
     * Offers every other node of the graph as a target, using its id as key and label and its
     * uppercased type as the third value. The current node is excluded by id, so it cannot pick
     * itself; a one-node graph gives an empty list. This screen is passed as parent together with
     * the caller's callback.
     */
    private void openTargetSelector(Consumer<String> callback) {
        List<LibrarySelectionScreen.SelectionItem> items = new ArrayList<>();
        for (DialogueData.DialogueNode n : data.nodes) {
            if (!n.id.equals(node.id)) {
                items.add(new LibrarySelectionScreen.SelectionItem(n.id, n.id, n.nodeType.toUpperCase()));
            }
        }
        if (this.field_22787 != null) {
            this.field_22787.method_1507(new AdminSelectionScreen(this, "Sélectionner Destination", items, callback));
        }
    }

    /**
     * On the first method_25426 the fields are still null, so the node value is used; on later
     * runs the text left in the previous field wins.
     */
    private static String keep(class_342 old, String fromNode) {
        return old != null ? old.method_1882() : fromNode;
    }

    /**
     * Compares by reference so the edited node never collides with itself; saving with an
     * unchanged id is therefore allowed. The caller passes a trimmed, non-empty id.
     */
    private boolean idTaken(String id) {
        for (DialogueData.DialogueNode n : data.nodes) {
            if (n != node && id.equals(n.id)) return true;
        }
        return false;
    }

    /**
     * Case-insensitive. Null and unrecognised values both get the BOUND_NPC_3D label, matching
     * what saveAndClose stores for null.
     */
    private String appearanceLabel() {
        String value = node.appearanceType == null ? "BOUND_NPC_3D" : node.appearanceType;
        return switch (value.toUpperCase(Locale.ROOT)) {
            case "POKEMON_SPRITE" -> "Pokémon 2D";
            case "TRAINER_SPRITE" -> "Dresseur 2D";
            case "LOCAL_IMAGE" -> "Image locale";
            case "NONE" -> "Aucune image";
            default -> "NPC lié en 3D";
        };
    }

    /**
     * Chooses the asset folder the picker starts in from the appearance type. Null, LOCAL_IMAGE
     * and any other value fall back to textures/gui/dialogue.
     */
    private void openAppearancePicker() {
        String type = node.appearanceType == null ? "LOCAL_IMAGE" : node.appearanceType.toUpperCase(Locale.ROOT);
        String root = switch (type) {
            case "POKEMON_SPRITE" -> "textures/gui/arena/pokemon/front";
            case "TRAINER_SPRITE" -> "textures/gui/pc/trainers";
            default -> "textures/gui/dialogue";
        };
        if (this.field_22787 != null) {
            // The picker writes into node.imageUrl and into imgField, whose text is kept when
            // method_25426 runs again.
            this.field_22787.method_1507(new StructureLocalAssetPickerScreen(this, root, ref -> { node.imageUrl = ref; imgField.method_1852(ref); }));
        }
    }

    /**
     * Copies the typed text into the node, with rules per node type, and then returns to the
     * parent. Fields for a type the node does not have are ignored, so their text is discarded.
     */
    private void saveAndClose() {
        // Validation & apply changes
        String newId = idField.method_1882().trim();
        // Renames only when the trimmed id is non-empty, the node is not START, and no other node
        // owns the id; otherwise the old id is kept without notice. Example: renaming "greet" to
        // "hello" turns every defaultNextNodeId, choice nextNodeId and branch nextNodeId equal to
        // "greet" into "hello", including those on this node.
        if (!newId.isEmpty() && !"START".equals(node.id) && !idTaken(newId)) {
            // Update references to this node in all nodes
            for (DialogueData.DialogueNode n : data.nodes) {
                if (n.defaultNextNodeId != null && n.defaultNextNodeId.equals(node.id)) {
                    n.defaultNextNodeId = newId;
                }
                // n.choices and n.conditionBranches are iterated without null checks, so every
                // node in data.nodes needs non-null lists here.
                for (DialogueData.Choice c : n.choices) {
                    if (c.nextNodeId != null && c.nextNodeId.equals(node.id)) {
                        c.nextNodeId = newId;
                    }
                }
                for (DialogueData.ConditionBranch cb : n.conditionBranches) {
                    if (cb.nextNodeId != null && cb.nextNodeId.equals(node.id)) {
                        cb.nextNodeId = newId;
                    }
                }
            }
            node.id = newId;
        }

        // Always written, so an empty field stores an empty string, not null.
        node.characterName = nameField.method_1882().trim();
        // A null appearance is stored as BOUND_NPC_3D, the same value appearanceLabel shows for
        // null.
        node.appearanceType = node.appearanceType == null ? "BOUND_NPC_3D" : node.appearanceType;
        String requestedImage = imgField.method_1882().trim();
        // Empty text clears the image. Text accepted by LocalStructureAsset.isSafe replaces it.
        // Any other text leaves node.imageUrl as it was, which may be a value the picker already
        // set.
        if (requestedImage.isEmpty()) {
            node.imageUrl = null;
        } else if (LocalStructureAsset.isSafe(requestedImage)) {
            node.imageUrl = requestedImage;
        }

        // Rows where both languages are empty are skipped, but any other row adds to both lists,
        // so FR and EN stay aligned by index. Example: rows ("Salut",""), ("",""), ("","Bye") give
        // FR ["Salut",""] and EN ["","Bye"].
        if ("dialogue".equalsIgnoreCase(node.nodeType)) {
            node.dialogueLines.clear();
            node.dialogueLinesEn.clear();
            for (int i = 0; i < 4; i++) {
                String fr = frLineFields.get(i).method_1882().trim();
                String en = enLineFields.get(i).method_1882().trim();
                if (!fr.isEmpty() || !en.isEmpty()) {
                    node.dialogueLines.add(fr);
                    node.dialogueLinesEn.add(en);
                }
            }
            // With every row empty, FR gets one "" entry while EN stays empty.
            if (node.dialogueLines.isEmpty()) {
                node.dialogueLines.add("");
            }
        }

        // Only action nodes take the default next id; blank text stores null.
        if ("action".equalsIgnoreCase(node.nodeType)) {
            node.defaultNextNodeId = defaultNextNodeField.method_1882().trim().isEmpty() ? null : defaultNextNodeField.method_1882().trim();
        }

        // Audio settings apply only to dialogue nodes, the only type that shows tab 4; a blank
        // sound id stores null.
        if ("dialogue".equalsIgnoreCase(node.nodeType)) {
            node.soundId = soundIdField.method_1882().trim().isEmpty() ? null : soundIdField.method_1882().trim();
            // A value that does not parse keeps the previous one. For example, "1,5" throws and is
            // ignored, while "1.5" is stored.
            try {
                node.soundVolume = Float.parseFloat(soundVolumeField.method_1882().trim());
            } catch (Exception ignored) {}
            try {
                node.soundDuration = Float.parseFloat(soundDurationField.method_1882().trim());
            } catch (Exception ignored) {}
            try {
                node.soundDelay = Float.parseFloat(soundDelayField.method_1882().trim());
            } catch (Exception ignored) {}
            try {
                node.attenuationPercent = Float.parseFloat(attenuationField.method_1882().trim());
            } catch (Exception ignored) {}
        }

        // Return to parent screen
        if (this.field_22787 != null) {
            this.field_22787.method_1507(parent);
        }
    }

    @Override
    public boolean method_25402(double mx, double my, int button) {
        // The tab strip spans y+10 to y+25. For a dialogue node, tab i starts at x+10+72*i; for
        // other types the skipped tabs take no slot, so tabs 0, 2 and 3 start at x+10, x+82 and
        // x+154.
        if (my >= y + 10 && my <= y + 25) {
            int tx = x + 10;
            int maxTabs = 5;
            for (int i = 0; i < maxTabs; i++) {
                // Hidden tabs take no space in the tab bar
                if (i == 1 && !"dialogue".equalsIgnoreCase(node.nodeType)) continue;
                if (i == 4 && !"dialogue".equalsIgnoreCase(node.nodeType)) continue;
                int tw = 65;
                if (mx >= tx && mx <= tx + tw) {
                    tab = i;
                    playClickSound();
                    updateWidgetVisibility();
                    return true;
                }
                // A 72 px step with 65 px tabs leaves 7 px gaps, and clicks there fall through to
                // later checks.
                tx += 72;
            }
        }

        // Tab 2 shows the choices list for dialogue nodes and the branches list for condition
        // nodes; action nodes only have the text field handled further down.
        if (tab == 2) {
            int listX = x + 15;
            int listY = y + 70;
            int listW = guiW - 30;

            if ("dialogue".equalsIgnoreCase(node.nodeType)) {
                // Button add choice
                if (mx >= x + 15 && mx <= x + 120 && my >= y + 45 && my <= y + 62) {
                    DialogueData.Choice c = new DialogueData.Choice();
                    // The id takes the first four characters of a random UUID, which are hex
                    // digits. It is not checked against the node's other choice ids.
                    c.id = "choice_" + UUID.randomUUID().toString().substring(0, 4);
                    c.text = "Option...";
                    node.choices.add(c);
                    playClickSound();
                    return true;
                }

                // Row i starts at listY + 22*i. The outer test covers 20 px of height. The delete
                // zone is the rightmost 20 px of the top 16 px; the edit zone runs from listX to
                // listX+listW-25. With listW 350, delete is listX+330..350 and edit is listX..325;
                // clicks between them or in the bottom 4 px fall through.
                int offset = 0;
                for (int i = 0; i < node.choices.size(); i++) {
                    int itemY = listY + offset;
                    if (mx >= listX && mx <= listX + listW && my >= itemY && my <= itemY + 20) {
                        // Click check
                        DialogueData.Choice c = node.choices.get(i);
                        // Delete button
                        if (mx >= listX + listW - 20 && mx <= listX + listW && my >= itemY && my <= itemY + 16) {
                            // Returns right after removing, so the loop never uses an index past
                            // the shortened list.
                            node.choices.remove(i);
                            playClickSound();
                            return true;
                        }
                        // Row body → Edit
                        if (mx >= listX && mx <= listX + listW - 25 && my >= itemY && my <= itemY + 16) {
                            // The sub-editor receives this screen as parent and the choice object
                            // itself, so edits land on the node without saveAndClose.
                            openChoiceSubEditor(c);
                            return true;
                        }
                    }
                    offset += 22;
                }
            } else if ("condition".equalsIgnoreCase(node.nodeType)) {
                // Button add branch
                if (mx >= x + 15 && mx <= x + 120 && my >= y + 45 && my <= y + 62) {
                    DialogueData.ConditionBranch cb = new DialogueData.ConditionBranch();
                    // New branches start with a fixed sample condition string; nextNodeId stays at
                    // whatever the ConditionBranch constructor sets.
                    cb.condition = "var:talked==1";
                    node.conditionBranches.add(cb);
                    playClickSound();
                    return true;
                }

                int offset = 0;
                for (int i = 0; i < node.conditionBranches.size(); i++) {
                    int itemY = listY + offset;
                    if (mx >= listX && mx <= listX + listW && my >= itemY && my <= itemY + 20) {
                        DialogueData.ConditionBranch cb = node.conditionBranches.get(i);
                        if (mx >= listX + listW - 20 && mx <= listX + listW && my >= itemY && my <= itemY + 16) {
                            node.conditionBranches.remove(i);
                            playClickSound();
                            return true;
                        }
                        if (mx >= listX && mx <= listX + listW - 25 && my >= itemY && my <= itemY + 16) {
                            openBranchSubEditor(cb);
                            return true;
                        }
                    }
                    offset += 22;
                }
            }
        }

        // The actions list works for every node type, because tab 3 is always in the tab bar.
        if (tab == 3) {
            int listX = x + 15;
            int listY = y + 70;
            int listW = guiW - 30;

            // Add action
            if (mx >= x + 15 && mx <= x + 120 && my >= y + 45 && my <= y + 62) {
                // A new action starts as type WAIT with value "1.0" and is appended to the end of
                // the list.
                DialogueData.NodeAction a = new DialogueData.NodeAction();
                a.type = "WAIT";
                a.value = "1.0";
                node.actions.add(a);
                playClickSound();
                return true;
            }

            int offset = 0;
            for (int i = 0; i < node.actions.size(); i++) {
                int itemY = listY + offset;
                if (mx >= listX && mx <= listX + listW && my >= itemY && my <= itemY + 20) {
                    DialogueData.NodeAction a = node.actions.get(i);
                    if (mx >= listX + listW - 20 && mx <= listX + listW && my >= itemY && my <= itemY + 16) {
                        node.actions.remove(i);
                        playClickSound();
                        return true;
                    }
                    if (mx >= listX && mx <= listX + listW - 25 && my >= itemY && my <= itemY + 16) {
                        openActionSubEditor(a);
                        return true;
                    }
                }
                offset += 22;
            }
        }

        // Route clicks to visible text fields
        if (idField.method_1885() && idField.method_25402(mx, my, button)) {
            this.method_25395(idField);
            return true;
        }
        if (nameField.method_1885() && nameField.method_25402(mx, my, button)) {
            this.method_25395(nameField);
            return true;
        }
        if (imgField.method_1885() && imgField.method_25402(mx, my, button)) {
            this.method_25395(imgField);
            return true;
        }
        // Line fields are also limited to tab 1.
        if (tab == 1) {
            for (class_342 tf : frLineFields) {
                if (tf.method_1885() && tf.method_25402(mx, my, button)) {
                    this.method_25395(tf);
                    return true;
                }
            }
            for (class_342 tf : enLineFields) {
                if (tf.method_1885() && tf.method_25402(mx, my, button)) {
                    this.method_25395(tf);
                    return true;
                }
            }
        }
        if (defaultNextNodeField.method_1885() && defaultNextNodeField.method_25402(mx, my, button)) {
            this.method_25395(defaultNextNodeField);
            return true;
        }

        if (soundIdField.method_1885() && soundIdField.method_25402(mx, my, button)) {
            this.method_25395(soundIdField);
            return true;
        }
        if (soundVolumeField.method_1885() && soundVolumeField.method_25402(mx, my, button)) {
            this.method_25395(soundVolumeField);
            return true;
        }
        if (soundDurationField.method_1885() && soundDurationField.method_25402(mx, my, button)) {
            this.method_25395(soundDurationField);
            return true;
        }
        if (soundDelayField.method_1885() && soundDelayField.method_25402(mx, my, button)) {
            this.method_25395(soundDelayField);
            return true;
        }
        if (attenuationField.method_1885() && attenuationField.method_25402(mx, my, button)) {
            this.method_25395(attenuationField);
            return true;
        }

        // typeBtn is not added through method_37063, so its click is routed here. The START check
        // matches the guard inside its lambda.
        if (tab == 0 && !"START".equals(node.id)) {
            if (mx >= typeBtn.method_46426() && mx <= typeBtn.method_46426() + typeBtn.method_25368() && my >= typeBtn.method_46427() && my <= typeBtn.method_46427() + typeBtn.method_25364()) {
                typeBtn.method_25348(mx, my);
                playClickSound();
                return true;
            }
        }

        // The sound mode and stop toggles are routed by hand on tab 4 only, using each button's
        // own bounds.
        if (tab == 4) {
            if (mx >= soundModeBtn.method_46426() && mx <= soundModeBtn.method_46426() + soundModeBtn.method_25368() && my >= soundModeBtn.method_46427() && my <= soundModeBtn.method_46427() + soundModeBtn.method_25364()) {
                soundModeBtn.method_25348(mx, my);
                playClickSound();
                return true;
            }
        }

        if (tab == 4) {
            if (mx >= stopPrevBtn.method_46426() && mx <= stopPrevBtn.method_46426() + stopPrevBtn.method_25368() && my >= stopPrevBtn.method_46427() && my <= stopPrevBtn.method_46427() + stopPrevBtn.method_25364()) {
                stopPrevBtn.method_25348(mx, my);
                playClickSound();
                return true;
            }
        }

        // Handles the method_37063 children: the footer buttons, the image picker, the appearance
        // button and List....
        return super.method_25402(mx, my, button);
    }

    /**
     * Each sub-editor receives this screen as parent and edits the object in place. The choice and
     * branch editors also receive the graph.
     */
    private void openChoiceSubEditor(DialogueData.Choice choice) {
        if (this.field_22787 != null) {
            this.field_22787.method_1507(new AdminChoiceEditScreen(this, choice, data));
        }
    }

    private void openBranchSubEditor(DialogueData.ConditionBranch cb) {
        if (this.field_22787 != null) {
            this.field_22787.method_1507(new AdminBranchEditScreen(this, cb, data));
        }
    }

    private void openActionSubEditor(DialogueData.NodeAction action) {
        if (this.field_22787 != null) {
            this.field_22787.method_1507(new AdminActionEditScreen(this, action));
        }
    }

    /**
     * Passes the key to each field in a fixed order, and the first one that consumes it ends the
     * search. Line fields only take part on tab 1.
     */
    @Override
    public boolean method_25404(int keyCode, int scanCode, int modifiers) {
        if (idField.method_25404(keyCode, scanCode, modifiers)) return true;
        if (nameField.method_25404(keyCode, scanCode, modifiers)) return true;
        if (imgField.method_25404(keyCode, scanCode, modifiers)) return true;
        if (tab == 1) {
            for (class_342 tf : frLineFields) if (tf.method_25404(keyCode, scanCode, modifiers)) return true;
            for (class_342 tf : enLineFields) if (tf.method_25404(keyCode, scanCode, modifiers)) return true;
        }
        if (defaultNextNodeField.method_25404(keyCode, scanCode, modifiers)) return true;

        if (soundIdField.method_25404(keyCode, scanCode, modifiers)) return true;
        if (soundVolumeField.method_25404(keyCode, scanCode, modifiers)) return true;
        if (soundDurationField.method_25404(keyCode, scanCode, modifiers)) return true;
        if (soundDelayField.method_25404(keyCode, scanCode, modifiers)) return true;
        if (attenuationField.method_25404(keyCode, scanCode, modifiers)) return true;

        return super.method_25404(keyCode, scanCode, modifiers);
    }

    /**
     * Same order and tab rule as method_25404, for typed characters.
     */
    @Override
    public boolean method_25400(char chr, int modifiers) {
        if (idField.method_25400(chr, modifiers)) return true;
        if (nameField.method_25400(chr, modifiers)) return true;
        if (imgField.method_25400(chr, modifiers)) return true;
        if (tab == 1) {
            for (class_342 tf : frLineFields) if (tf.method_25400(chr, modifiers)) return true;
            for (class_342 tf : enLineFields) if (tf.method_25400(chr, modifiers)) return true;
        }
        if (defaultNextNodeField.method_25400(chr, modifiers)) return true;

        if (soundIdField.method_25400(chr, modifiers)) return true;
        if (soundVolumeField.method_25400(chr, modifiers)) return true;
        if (soundDurationField.method_25400(chr, modifiers)) return true;
        if (soundDelayField.method_25400(chr, modifiers)) return true;
        if (attenuationField.method_25400(chr, modifiers)) return true;

        return super.method_25400(chr, modifiers);
    }

    @Override
    public void method_25394(class_332 ctx, int mx, int my, float delta) {
        ModernRenderer.drawGlassRect(ctx, x, y, guiW, guiH, 12, 0xE00D0D12);
        ModernRenderer.drawRoundedRectWithBorder(ctx, x, y, guiW, guiH, 12, 0, 0x30FFFFFF, 1);

        // Render Tabs
        String[] labels = { "Général", "Textes", "Choix", "Actions", "Audio" };
        int tx = x + 10;
        for (int i = 0; i < 5; i++) {
            // Skips the same tabs as method_25402 without moving tx, so the drawn tabs and the
            // click zones line up.
            if (i == 1 && !"dialogue".equalsIgnoreCase(node.nodeType)) continue;
            if (i == 4 && !"dialogue".equalsIgnoreCase(node.nodeType)) continue;
            boolean active = (tab == i);
            int color = active ? 0x603FB2E1 : 0x20FFFFFF;
            ModernRenderer.drawGlassRect(ctx, tx, y + 10, 65, 15, 4, color);
            // tx+32 is about the middle of the 65 px tab.
            ctx.method_25300(this.field_22793, (active ? "§b" : "§7") + labels[i], tx + 32, y + 14, 0xFFFFFFFF);
            tx += 72;
        }
        ctx.method_25294(x + 10, y + 32, x + guiW - 10, y + 33, 0x20FFFFFF);

        int labelX = x + 15;

        // These widgets are registered without method_37063, so they are drawn here and only on
        // their tab.
        if (tab == 0) {
            ctx.method_51433(this.field_22793, "§7ID Noeud:", labelX, y + 49, 0xFFFFFFFF, false);
            ctx.method_51433(this.field_22793, "§7Type:", labelX, y + 69, 0xFFFFFFFF, false);
            ctx.method_51433(this.field_22793, "§7Personnage:", labelX, y + 92, 0xFFFFFFFF, false);
            ctx.method_51433(this.field_22793, "§7Image locale:", labelX, y + 112, 0xFFFFFFFF, false);
            ctx.method_51433(this.field_22793, "§7Apparence:", labelX, y + 133, 0xFFFFFFFF, false);

            idField.method_25394(ctx, mx, my, delta);
            typeBtn.method_25394(ctx, mx, my, delta);
            nameField.method_25394(ctx, mx, my, delta);
            imgField.method_25394(ctx, mx, my, delta);
        } else if (tab == 1) {
            // Assumes four entries in each line list, which rebuildTextLinesWidgets always
            // provides.
            for (int i = 0; i < 4; i++) {
                ctx.method_51433(this.field_22793, "§7Ligne " + (i + 1) + " FR:", labelX, y + 49 + (i * 40), 0xFFFFFFFF, false);
                ctx.method_51433(this.field_22793, "§7EN:", labelX, y + 67 + (i * 40), 0xFFFFFFFF, false);

                frLineFields.get(i).method_25394(ctx, mx, my, delta);
                enLineFields.get(i).method_25394(ctx, mx, my, delta);
            }
        } else if (tab == 2) {
            // Rows are drawn 18 px tall on a 22 px step, while hover and click tests use 20 px.
            if ("dialogue".equalsIgnoreCase(node.nodeType)) {
                boolean hovered = (mx >= x + 15 && mx <= x + 120 && my >= y + 45 && my <= y + 62);
                int color = hovered ? 0x603FB2E1 : 0x20FFFFFF;
                ModernRenderer.drawGlassRect(ctx, x + 15, y + 45, 105, 17, 3, color);
                ctx.method_25300(this.field_22793, "+ Ajouter Choix", x + 67, y + 49, 0xFFFFFFFF);

                int listX = x + 15;
                int listY = y + 70;
                int listW = guiW - 30;

                int offset = 0;
                for (int i = 0; i < node.choices.size(); i++) {
                    DialogueData.Choice c = node.choices.get(i);
                    int itemY = listY + offset;

                    boolean cardHovered = (mx >= listX && mx <= listX + listW && my >= itemY && my <= itemY + 20);
                    int itemCol = cardHovered ? 0x20FFFFFF : 0x10FFFFFF;
                    ModernRenderer.drawGlassRect(ctx, listX, itemY, listW, 18, 3, itemCol);
                    ModernRenderer.drawRoundedRectWithBorder(ctx, listX, itemY, listW, 18, 3, 0, 0x15FFFFFF, 1);

                    ctx.method_51433(this.field_22793, "§eChoix #" + i + " §f" + c.text, listX + 8, itemY + 5, 0xFFFFFFFF, false);
                    // The target column starts at listX+180 and shows Close/Action when nextNodeId
                    // is null.
                    ctx.method_51433(this.field_22793, "§8Target: " + (c.nextNodeId != null ? c.nextNodeId : "Close/Action"), listX + 180, itemY + 5, 0xFFFFFFFF, false);

                    // Delete action frame
                    drawRowAction(ctx, "🗑", listX + listW - 18, itemY + 1, 16, 16, mx, my);

                    offset += 22;
                }

            } else if ("condition".equalsIgnoreCase(node.nodeType)) {
                boolean hovered = (mx >= x + 15 && mx <= x + 120 && my >= y + 45 && my <= y + 62);
                int color = hovered ? 0x603FB2E1 : 0x20FFFFFF;
                ModernRenderer.drawGlassRect(ctx, x + 15, y + 45, 105, 17, 3, color);
                ctx.method_25300(this.field_22793, "+ Ajouter Branche", x + 67, y + 49, 0xFFFFFFFF);

                int listX = x + 15;
                int listY = y + 70;
                int listW = guiW - 30;

                int offset = 0;
                for (int i = 0; i < node.conditionBranches.size(); i++) {
                    DialogueData.ConditionBranch cb = node.conditionBranches.get(i);
                    int itemY = listY + offset;

                    boolean cardHovered = (mx >= listX && mx <= listX + listW && my >= itemY && my <= itemY + 20);
                    int itemCol = cardHovered ? 0x20FFFFFF : 0x10FFFFFF;
                    ModernRenderer.drawGlassRect(ctx, listX, itemY, listW, 18, 3, itemCol);
                    ModernRenderer.drawRoundedRectWithBorder(ctx, listX, itemY, listW, 18, 3, 0, 0x15FFFFFF, 1);

                    ctx.method_51433(this.field_22793, "§eCondition #" + i + " §f" + cb.condition, listX + 8, itemY + 5, 0xFFFFFFFF, false);
                    ctx.method_51433(this.field_22793, "§8Target: " + (cb.nextNodeId != null ? cb.nextNodeId : "None"), listX + 180, itemY + 5, 0xFFFFFFFF, false);

                    drawRowAction(ctx, "🗑", listX + listW - 18, itemY + 1, 16, 16, mx, my);

                    offset += 22;
                }
            } else {
                // Action nodes show only the default-next field here; the List... button beside it
                // is drawn by super.
                ctx.method_51433(this.field_22793, "§7Default Next ID:", labelX, y + 49, 0xFFFFFFFF, false);
                defaultNextNodeField.method_25394(ctx, mx, my, delta);
            }
        } else if (tab == 3) {
            boolean hovered = (mx >= x + 15 && mx <= x + 120 && my >= y + 45 && my <= y + 62);
            int color = hovered ? 0x603FB2E1 : 0x20FFFFFF;
            ModernRenderer.drawGlassRect(ctx, x + 15, y + 45, 105, 17, 3, color);
            ctx.method_25300(this.field_22793, "+ Ajouter Action", x + 67, y + 49, 0xFFFFFFFF);

            int listX = x + 15;
            int listY = y + 70;
            int listW = guiW - 30;

            int offset = 0;
            for (int i = 0; i < node.actions.size(); i++) {
                DialogueData.NodeAction act = node.actions.get(i);
                int itemY = listY + offset;

                boolean cardHovered = (mx >= listX && mx <= listX + listW && my >= itemY && my <= itemY + 20);
                int itemCol = cardHovered ? 0x20FFFFFF : 0x10FFFFFF;
                ModernRenderer.drawGlassRect(ctx, listX, itemY, listW, 18, 3, itemCol);
                ModernRenderer.drawRoundedRectWithBorder(ctx, listX, itemY, listW, 18, 3, 0, 0x15FFFFFF, 1);

                // The action row shows type and value, and the condition column at listX+220
                // appears only when the condition is non-empty.
                ctx.method_51433(this.field_22793, "§eAction #" + i + " §a" + act.type + " §f" + (act.value != null ? act.value : ""), listX + 8, itemY + 5, 0xFFFFFFFF, false);
                if (act.condition != null && !act.condition.isEmpty()) {
                    ctx.method_51433(this.field_22793, "§dCond: " + act.condition, listX + 220, itemY + 5, 0xFFFFFFFF, false);
                }

                drawRowAction(ctx, "🗑", listX + listW - 18, itemY + 1, 16, 16, mx, my);
                offset += 22;
            }
        } else if (tab == 4) {
            // Each label sits 4 px below the top of its field so it lines up with the field's
            // text.
            ctx.method_51433(this.field_22793, "§7ID Son:", labelX, y + 49, 0xFFFFFFFF, false);
            ctx.method_51433(this.field_22793, "§7Volume:", labelX, y + 69, 0xFFFFFFFF, false);
            ctx.method_51433(this.field_22793, "§7Mode Son:", labelX, y + 89, 0xFFFFFFFF, false);
            ctx.method_51433(this.field_22793, "§7Durée (sec):", labelX, y + 111, 0xFFFFFFFF, false);
            ctx.method_51433(this.field_22793, "§7Délai (sec):", labelX, y + 131, 0xFFFFFFFF, false);
            ctx.method_51433(this.field_22793, "§7Arrêter Précédent:", labelX, y + 151, 0xFFFFFFFF, false);
            ctx.method_51433(this.field_22793, "§7Atténuation %:", labelX + 80, y + 151, 0xFFFFFFFF, false);

            soundIdField.method_25394(ctx, mx, my, delta);
            soundVolumeField.method_25394(ctx, mx, my, delta);
            soundModeBtn.method_25394(ctx, mx, my, delta);
            soundDurationField.method_25394(ctx, mx, my, delta);
            soundDelayField.method_25394(ctx, mx, my, delta);
            stopPrevBtn.method_25394(ctx, mx, my, delta);
            attenuationField.method_25394(ctx, mx, my, delta);
        }

        // Runs last so the method_37063 children are drawn over the panel.
        super.method_25394(ctx, mx, my, delta);
    }

    /**
     * Hovering brightens the small square. The icon is centred horizontally, and (ah-8)/2 centres
     * an 8 px glyph vertically, e.g. 4 px for a 16 px box.
     */
    private void drawRowAction(class_332 ctx, String icon, int ax, int ay, int aw, int ah, int mx, int my) {
        boolean hovered = (mx >= ax && mx <= ax + aw && my >= ay && my <= ay + ah);
        int color = hovered ? 0x60FFFFFF : 0x20FFFFFF;
        ModernRenderer.drawGlassRect(ctx, ax, ay, aw, ah, 3, color);
        ctx.method_25300(this.field_22793, icon, ax + aw / 2, ay + (ah - 8) / 2, 0xFFFFFFFF);
    }

    /**
     * Skipped when no client is set, like the other uses of field_22787.
     */
    private void playClickSound() {
        if (this.field_22787 != null) {
            this.field_22787.method_1483().method_4873(class_1109.method_47978(class_3417.field_15015, 1.0F));
        }
    }

    @Override
    public boolean method_25421() {
        return false;
    }

    @Override
    public void method_25419() {
        if (this.field_22787 != null) this.field_22787.method_1507(parent);
    }

    @Override
    public void method_25420(class_332 ctx, int mouseX, int mouseY, float delta) {}
}
