/*
 * Edits one dialogue action in place. The admin picks a type from a fixed cycle, fills text fields
 * and toggle buttons laid out for that type, and an optional condition. On open, the
 * pipe-separated action.value is split into the fields for the current type. On save, those fields
 * are joined back into one value string, and the type and condition are written too. The four
 * text-loading, layout, saving and drawing steps each switch on currentType, so they must agree on
 * which types use which fields. Picker sub-screens for menus, quests and sounds return here, and
 * init copies the typed text over to the rebuilt fields.
 */
package net.velneza.npc;

import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;

import net.velneza.VelneZaMod;
import net.velneza.arena.ArenaCache;
import net.velneza.arena.ArenaDefinition;
import net.velneza.arena.ArenaManager;
import net.velneza.arena.gui.ArenaSoundLibraryScreen;
import net.velneza.client.gui.AdminSelectionScreen;
import net.velneza.client.gui.LibrarySelectionScreen;
import net.velneza.client.phone.rendering.ModernRenderer;
import net.minecraft.class_2561;
import net.minecraft.class_332;
import net.minecraft.class_342;
import net.minecraft.class_4185;
import net.minecraft.class_437;

/**
 * Edit one NodeAction with type-aware sub-fields that compose into
 * action.value (pipe-delimited) on save.
 */
public class AdminActionEditScreen extends class_437 {

    /**
     * The order of this array drives the type button's cycle and sets typeIndex. TYPE_LABELS and
     * TYPE_HINTS are read by the same index, so a new type needs an entry at the same position in
     * all three arrays.
     */
    private static final String[] ACTION_TYPES = {
        "WAIT", "PLAY_SOUND", "STOP_SOUND", "CAMERA_SHAKE", "SET_VAR",
        "ADD_VAR", "SUB_VAR", "GIVE_ITEM", "ANIMATION", "OPEN_MENU",
        "SET_NPC_VISIBLE", "SET_WO_VISIBLE",
        "START_QUEST", "ADVANCE_QUEST", "SET_QUEST_STEP", "FINISH_QUEST",
        "MOVE_NPC"
    };
    private static final String[] TYPE_LABELS = {
        "Attendre (sec)", "Jouer Son", "Stop Sons", "Tremblement Cam",
        "Set Var", "Add Var", "Sub Var", "Give Item", "Animation", "Ouvrir Menu",
        "NPC Visible", "WO Visible", "Start Quest", "Advance Quest",
        "Set Quest Step", "Finish Quest", "Déplacer NPC"
    };
    /**
     * render shows the hint at typeIndex. For example, index 1 (PLAY_SOUND) shows the
     * soundId|volume|delay format.
     */
    private static final String[] TYPE_HINTS = {
        "Durée en secondes (ex: 1.5)",
        "Format: soundId|volume|delay   ex: ost_main|1.0|0",
        "Stoppe tous les sons en cours (valeur ignorée)",
        "Format: intensité|durée   ex: 0.5|1.0",
        "Format: nomVar|valeur   ex: talked|1",
        "Format: nomVar|montant   ex: money|50",
        "Format: nomVar|montant   ex: money|10",
        "Format: itemId|quantité|nbt   ex: diamond|1|{}",
        "Format: npcId|animNom   ex: me|wave_hi",
        "ID du menu à ouvrir (ex: shop_01)",
        "Format: npcId|visible|PLAYER   ex: me|invisible|GLOBAL",
        "Format: woId|visible|PLAYER   ex: wo_01|invisible|GLOBAL",
        "ID de la quête à démarrer",
        "ID de la quête à avancer",
        "Format: questId|étape   ex: main_01|2",
        "ID de la quête à terminer",
        "Format: npcId|x,y,z   ex: me|100,64,200"
    };

    /**
     * The screen shown again after Save, Cancel or Escape, and the screen the sub-pickers are not
     * given. Those pickers get this screen as their parent.
     */
    private final class_437 parent;
    /**
     * Edited in place. type changes on every type-button click; value and condition change only in
     * saveAndClose.
     */
    private final DialogueData.NodeAction action;
    /**
     * Set in init: a 390 by 270 panel centred on the window. For a window 854 wide, x = (854 -
     * 390) / 2 = 232.
     */
    private int guiW, guiH, x, y;

    // Type selector
    private int typeIndex = 0;
    private class_4185 typeBtn;

    // Generic fields
    private class_342 valueField;
    private class_342 conditionField;
    private class_4185 browseValueBtn;

    // PLAY_SOUND sub-fields
    private class_342 soundIdField;
    private class_342 soundVolumeField;
    private class_342 soundDelayField;
    private class_4185 browseSoundBtn;

    // SET_VAR / ADD_VAR / SUB_VAR sub-fields
    private class_342 varNameField;
    private class_342 varValueField;

    // GIVE_ITEM sub-fields
    private class_342 itemIdField;
    private class_342 itemQtyField;

    // ANIMATION sub-fields
    private class_342 animNpcField;
    private class_342 animNameField;

    // SET_NPC_VISIBLE / SET_WO_VISIBLE sub-fields
    private class_342 visTargetField;   // npcId or woId
    private class_4185 visStateBtn;     // "visible" / "invisible"
    private class_4185 visScopeBtn;     // "PLAYER" / "GLOBAL"

    // QUEST actions sub-fields
    private class_342 questIdField;
    private class_342 questStepField;

    /**
     * The type string that the load, layout, save and render switches compare against. It starts
     * from action.type in init and changes together with typeIndex on each type-button click.
     */
    private String currentType = "WAIT";

    // The type the action had when this screen was opened, put back on Cancel.
    private final String originalType;

    /**
     * originalType is captured before any click can rewrite action.type, so Cancel and Escape can
     * put it back.
     */
    public AdminActionEditScreen(class_437 parent, DialogueData.NodeAction action) {
        super(class_2561.method_43470("Éditer Action: " + action.type));
        this.parent = parent;
        this.action = action;
        this.originalType = action.type;
    }

    @Override
    protected void method_25426() {
        guiW = 390;
        guiH = 270;
        x = (this.field_22789 - guiW) / 2;
        y = (this.field_22790 - guiH) / 2;
        // Text typed or picked before a sub-screen opened is kept when the screen is shown again.
        class_342[] previous = textFields();

        // A null type becomes WAIT. The lookup ignores case, and an unknown type leaves typeIndex
        // at 0 while currentType keeps the raw text, so that type falls into the single-value
        // default branches.
        currentType = (action.type != null) ? action.type : "WAIT";
        // Find type index
        typeIndex = 0;
        for (int i = 0; i < ACTION_TYPES.length; i++) {
            if (ACTION_TYPES[i].equalsIgnoreCase(currentType)) { typeIndex = i; break; }
        }

        // With guiW at 390 the input column is 240 wide and starts 135 pixels in, leaving the left
        // side for labels.
        int fieldX = x + 135;
        int fieldW = guiW - 150;
        // First row, for the type button. Every type-specific field below is placed on the next
        // row (y + 73), so they overlap, and rebuildDynamic shows only the group for the current
        // type.
        int cy = y + 48;

        // Type button
        typeBtn = class_4185.method_46430(
            class_2561.method_43470("§e" + currentType + " §8▼"),
            btn -> {
                // Each click moves to the next type and wraps from the last entry (index 16) back
                // to 0. action.type is written at once, so the change survives a return from a
                // sub-screen; Cancel puts the original type back. The sub-fields are not reloaded
                // from action.value when the type changes.
                typeIndex = (typeIndex + 1) % ACTION_TYPES.length;
                currentType = ACTION_TYPES[typeIndex];
                action.type = currentType;
                btn.method_25355(class_2561.method_43470("§e" + currentType + " §8▼"));
                rebuildDynamic();
            }
        ).method_46434(fieldX, cy, fieldW, 18).method_46431();
        method_37063(typeBtn);

        cy += 25;

        // Generic value field (for types that use single value)
        valueField = new class_342(field_22793, fieldX, cy, fieldW, 16, class_2561.method_43470("Valeur"));
        valueField.method_1880(512);
        method_25429(valueField);
        // The button covers the right 50 pixels of the value row. rebuildDynamic narrows
        // valueField to 185 when the button is shown, so the two sit 5 pixels apart.
        browseValueBtn = class_4185.method_46430(class_2561.method_43470("List..."), btn -> openBrowseForCurrentType())
            .method_46434(fieldX + fieldW - 50, cy, 50, 18).method_46431();
        method_37063(browseValueBtn);

        // PLAY_SOUND fields
        soundIdField = new class_342(field_22793, fieldX, cy, fieldW - 50, 16, class_2561.method_43470("Sound ID"));
        soundIdField.method_1880(128);
        method_25429(soundIdField);
        browseSoundBtn = class_4185.method_46430(class_2561.method_43470("Biblio..."), btn -> openSoundLibrary())
            .method_46434(fieldX + fieldW - 48, cy - 1, 48, 18).method_46431();
        method_37063(browseSoundBtn);

        // The volume and delay fields share a second row 22 pixels lower. Each is (240 - 4) / 2 =
        // 118 wide, and the delay field starts at fieldX + 122, leaving a 4 pixel gap.
        int soundVolY = cy + 22;
        soundVolumeField = new class_342(field_22793, fieldX, soundVolY, (fieldW - 4) / 2, 16, class_2561.method_43470("Volume (0-1)"));
        soundVolumeField.method_1880(10);
        method_25429(soundVolumeField);
        soundDelayField = new class_342(field_22793, fieldX + (fieldW - 4) / 2 + 4, soundVolY, (fieldW - 4) / 2, 16, class_2561.method_43470("Délai sec"));
        soundDelayField.method_1880(10);
        method_25429(soundDelayField);

        // SET_VAR / ADD_VAR / SUB_VAR fields
        varNameField = new class_342(field_22793, fieldX, cy, (fieldW - 4) / 2, 16, class_2561.method_43470("Nom var"));
        varNameField.method_1880(128);
        method_25429(varNameField);
        varValueField = new class_342(field_22793, fieldX + (fieldW - 4) / 2 + 4, cy, (fieldW - 4) / 2, 16, class_2561.method_43470("Valeur"));
        varValueField.method_1880(256);
        method_25429(varValueField);

        // GIVE_ITEM fields
        itemIdField = new class_342(field_22793, fieldX, cy, fieldW - 50, 16, class_2561.method_43470("Item ID"));
        itemIdField.method_1880(256);
        method_25429(itemIdField);
        itemQtyField = new class_342(field_22793, fieldX + fieldW - 45, cy, 45, 16, class_2561.method_43470("Qté"));
        itemQtyField.method_1880(6);
        method_25429(itemQtyField);

        // ANIMATION fields
        animNpcField = new class_342(field_22793, fieldX, cy, (fieldW - 4) / 2, 16, class_2561.method_43470("NPC ID (ou 'me')"));
        animNpcField.method_1880(128);
        method_25429(animNpcField);
        animNameField = new class_342(field_22793, fieldX + (fieldW - 4) / 2 + 4, cy, (fieldW - 4) / 2, 16, class_2561.method_43470("Nom anim"));
        animNameField.method_1880(128);
        method_25429(animNameField);

        // SET_NPC_VISIBLE / SET_WO_VISIBLE fields
        visTargetField = new class_342(field_22793, fieldX, cy, fieldW - 160, 16, class_2561.method_43470("ID cible (ou 'me')"));
        visTargetField.method_1880(128);
        method_25429(visTargetField);
        // The button's own text is the state that saveAndClose writes out. Any text other than
        // "visible" flips to "visible", and "visible" flips to "invisible".
        visStateBtn = class_4185.method_46430(class_2561.method_43470("visible"), btn -> {
            boolean curr = btn.method_25369().getString().equals("visible");
            btn.method_25355(class_2561.method_43470(curr ? "invisible" : "visible"));
            recomposeVisValue();
        }).method_46434(fieldX + fieldW - 155, cy, 70, 16).method_46431();
        // The toggles are registered like the text fields rather than through method_37063, and
        // render draws them itself only in the visibility branch.
        method_25429(visStateBtn);
        // Like the state toggle, any text other than "PLAYER" flips to "PLAYER", and "PLAYER"
        // flips to "GLOBAL".
        visScopeBtn = class_4185.method_46430(class_2561.method_43470("PLAYER"), btn -> {
            boolean curr = btn.method_25369().getString().equals("PLAYER");
            btn.method_25355(class_2561.method_43470(curr ? "GLOBAL" : "PLAYER"));
            recomposeVisValue();
        }).method_46434(fieldX + fieldW - 80, cy, 80, 16).method_46431();
        method_25429(visScopeBtn);

        // Quest fields
        questIdField = new class_342(field_22793, fieldX, cy, fieldW - 50, 16, class_2561.method_43470("Quest ID"));
        questIdField.method_1880(128);
        method_25429(questIdField);
        questStepField = new class_342(field_22793, fieldX + fieldW - 45, cy, 45, 16, class_2561.method_43470("Étape"));
        questStepField.method_1880(8);
        method_25429(questStepField);

        // y + 200, below the hint box that render draws at y + 165 and above the Save/Cancel row
        // at y + 245.
        int condY = y + guiH - 70;
        conditionField = new class_342(field_22793, fieldX, condY, fieldW, 16, class_2561.method_43470("Condition"));
        conditionField.method_1880(256);
        // The condition is loaded once from the action. A null condition shows as an empty field,
        // and saveAndClose turns an empty field back into null.
        conditionField.method_1852(action.condition != null ? action.condition : "");
        method_25429(conditionField);

        // Save / Cancel
        method_37063(class_4185.method_46430(class_2561.method_43470("§aSauvegarder"), btn -> saveAndClose())
            .method_46434(x + 20, y + guiH - 25, 155, 20).method_46431());
        method_37063(class_4185.method_46430(class_2561.method_43470("§cAnnuler"), btn -> {
            // Cancel leaves value and condition untouched and restores the type the action had
            // when this screen was opened.
            action.type = originalType;
            if (field_22787 != null) field_22787.method_1507(parent);
        }).method_46434(x + guiW - 175, y + guiH - 25, 155, 20).method_46431());

        // The order matters. First the fields are filled from action.value, then text kept from
        // before a sub-screen overwrites them, then visibility is set for the current type.
        // Without the copy, coming back from a picker would reset every field to the saved value
        // and drop both the picked id and any unsaved typing.
        loadValueIntoSubfields();
        class_342[] fields = textFields();
        // previous and fields come from the same textFields order, so index i names the old and
        // new instance of the same field.
        for (int i = 0; i < fields.length; i++) if (previous[i] != null) fields[i].method_1852(previous[i].method_1882());
        rebuildDynamic();
    }

    /**
     * The order here must stay fixed, because init pairs old and new fields by index. The two
     * visibility toggle buttons are not in this list, so init sets their text from action.value
     * alone.
     */
    private class_342[] textFields() {
        return new class_342[] { valueField, soundIdField, soundVolumeField, soundDelayField, varNameField, varValueField, itemIdField,
            itemQtyField, animNpcField, animNameField, visTargetField, questIdField, questStepField, conditionField };
    }

    /**
     * Fills only the fields of the current type from action.value and leaves every other field as
     * it was. A null value is treated as empty.
     */
    private void loadValueIntoSubfields() {
        String v = (action.value != null) ? action.value : "";
        switch (currentType) {
            case "PLAY_SOUND" -> {
                // A limit of -1 keeps trailing empty parts. "ost_main|1.0|0" fills all three
                // fields, while "ost_main" gives one part, so volume falls back to 1.0 and delay
                // to 0.
                String[] p = v.split("\\|", -1);
                soundIdField.method_1852(p.length > 0 ? p[0] : "");
                soundVolumeField.method_1852(p.length > 1 ? p[1] : "1.0");
                soundDelayField.method_1852(p.length > 2 ? p[2] : "0");
            }
            case "SET_VAR", "ADD_VAR", "SUB_VAR" -> {
                // A limit of 2 splits at the first pipe only. "money|50" gives name money and
                // amount 50, and any later pipes stay inside the second field.
                String[] p = v.split("\\|", 2);
                varNameField.method_1852(p.length > 0 ? p[0] : "");
                varValueField.method_1852(p.length > 1 ? p[1] : "");
            }
            case "GIVE_ITEM" -> {
                String[] p = v.split("\\|", 2);
                itemIdField.method_1852(p.length > 0 ? p[0] : "");
                // Without a pipe, the quantity defaults to 1.
                itemQtyField.method_1852(p.length > 1 ? p[1] : "1");
            }
            case "ANIMATION" -> {
                String[] p = v.split("\\|", 2);
                animNpcField.method_1852(p.length > 0 ? p[0] : "me");
                animNameField.method_1852(p.length > 1 ? p[1] : "");
            }
            case "SET_NPC_VISIBLE", "SET_WO_VISIBLE" -> {
                // "me|invisible|GLOBAL" gives target me, state invisible, scope GLOBAL. Missing
                // parts fall back to visible and PLAYER.
                String[] p = v.split("\\|", 3);
                visTargetField.method_1852(p.length > 0 ? p[0] : (currentType.equals("SET_NPC_VISIBLE") ? "me" : ""));
                String state = p.length > 1 ? p[1] : "visible";
                String scope = p.length > 2 ? p[2] : "PLAYER";
                visStateBtn.method_25355(class_2561.method_43470(state));
                visScopeBtn.method_25355(class_2561.method_43470(scope));
            }
            case "SET_QUEST_STEP" -> {
                String[] p = v.split("\\|", 2);
                questIdField.method_1852(p.length > 0 ? p[0] : "");
                questStepField.method_1852(p.length > 1 ? p[1] : "1");
            }
            // All other types, including unknown ones, keep the whole value as one string.
            default -> valueField.method_1852(v);
        }
    }

    private void recomposeVisValue() {
        // Called when a visibility toggle changes; the value is composed on save
    }

    /**
     * Shows the field group for currentType and hides the rest. It runs at the end of init and
     * after each type change.
     */
    private void rebuildDynamic() {
        boolean isPlaySound = "PLAY_SOUND".equals(currentType);
        boolean isVarOp = "SET_VAR".equals(currentType) || "ADD_VAR".equals(currentType) || "SUB_VAR".equals(currentType);
        boolean isGiveItem = "GIVE_ITEM".equals(currentType);
        boolean isAnimation = "ANIMATION".equals(currentType);
        boolean isVisible = "SET_NPC_VISIBLE".equals(currentType) || "SET_WO_VISIBLE".equals(currentType);
        boolean isQuestStep = "SET_QUEST_STEP".equals(currentType);
        boolean hasBrowse = "OPEN_MENU".equals(currentType) || "START_QUEST".equals(currentType)
            || "ADVANCE_QUEST".equals(currentType) || "FINISH_QUEST".equals(currentType);
        // This is true for WAIT, STOP_SOUND, CAMERA_SHAKE, OPEN_MENU, START_QUEST, ADVANCE_QUEST,
        // FINISH_QUEST, MOVE_NPC and any unknown type. These are the types the default branches of
        // load, save and render handle with valueField.
        boolean isSimple = !isPlaySound && !isVarOp && !isGiveItem && !isAnimation && !isVisible && !isQuestStep;

        // Browse button visibility
        if (browseValueBtn != null) {
            int fieldX = x + 135;
            int fieldW = guiW - 150;
            // Same row as the valueField position set in init. Only the width changes here.
            int cy = y + 48 + 25;
            if (hasBrowse && isSimple) {
                valueField.method_25358(fieldW - 55);
                valueField.method_46421(fieldX);
            } else {
                valueField.method_25358(fieldW);
                valueField.method_46421(fieldX);
            }
            // field_22764 hides the button. Because the browse types are all simple, the button is
            // only ever shown next to valueField.
            browseValueBtn.field_22764 = hasBrowse && isSimple;
        }

        // Visibility
        valueField.method_1862(isSimple);
        soundIdField.method_1862(isPlaySound);
        browseSoundBtn.field_22764 = isPlaySound;
        soundVolumeField.method_1862(isPlaySound);
        soundDelayField.method_1862(isPlaySound);
        varNameField.method_1862(isVarOp);
        varValueField.method_1862(isVarOp);
        itemIdField.method_1862(isGiveItem);
        itemQtyField.method_1862(isGiveItem);
        animNpcField.method_1862(isAnimation);
        animNameField.method_1862(isAnimation);
        visTargetField.method_1862(isVisible);
        visStateBtn.field_22764 = isVisible;
        visScopeBtn.field_22764 = isVisible;
        questIdField.method_1862(isQuestStep);
        questStepField.method_1862(isQuestStep);
    }

    /**
     * Returns without changing anything if there is no REST client or no client instance.
     * Otherwise it fetches the list for the current type and opens a picker when the data arrives.
     */
    private void openBrowseForCurrentType() {
        NpcRestClient rest = VelneZaMod.getNpcRestClient();
        if (rest == null || field_22787 == null) return;
        // The button shows "Wait..." and is disabled until the fetch ends, so repeated clicks
        // cannot start parallel requests.
        browseValueBtn.method_25355(class_2561.method_43470("Wait..."));
        browseValueBtn.field_22763 = false;
        switch (currentType) {
            case "OPEN_MENU" -> {
                rest.fetchMenus().thenAccept(list -> {
                    List<LibrarySelectionScreen.SelectionItem> items = new ArrayList<>();
                    // An entry without an id is listed as "?". A missing name falls back to the
                    // id, and a missing description becomes empty.
                    for (JsonObject o : list) {
                        String id = o.has("id") && !o.get("id").isJsonNull() ? o.get("id").getAsString() : "?";
                        String name = o.has("name") && !o.get("name").isJsonNull() ? o.get("name").getAsString() : id;
                        String desc = o.has("description") && !o.get("description").isJsonNull() ? o.get("description").getAsString() : "";
                        items.add(new LibrarySelectionScreen.SelectionItem(id, name, desc));
                    }
                    // The fetch completes off the client thread, so the screen change is handed to
                    // the client's execute queue.
                    field_22787.execute(() -> openPickerScreen("Sélectionner Menu", items));
                }).exceptionally(e -> { field_22787.execute(this::resetBrowseBtn); return null; });
            }
            case "START_QUEST", "ADVANCE_QUEST", "FINISH_QUEST" -> {
                rest.fetchQuests().thenAccept(list -> {
                    List<LibrarySelectionScreen.SelectionItem> items = new ArrayList<>();
                    for (JsonObject o : list) {
                        String id = o.has("id") && !o.get("id").isJsonNull() ? o.get("id").getAsString() : "?";
                        String name = o.has("name") && !o.get("name").isJsonNull() ? o.get("name").getAsString() : id;
                        String desc = o.has("description") && !o.get("description").isJsonNull() ? o.get("description").getAsString() : "";
                        items.add(new LibrarySelectionScreen.SelectionItem(id, name, desc));
                    }
                    field_22787.execute(() -> openPickerScreen("Sélectionner Quête", items));
                }).exceptionally(e -> { field_22787.execute(this::resetBrowseBtn); return null; });
            }
            // Other types have no list to fetch, so the button is restored at once.
            default -> resetBrowseBtn();
        }
    }

    private void openPickerScreen(String title, List<LibrarySelectionScreen.SelectionItem> items) {
        // The button is reset before leaving, so it reads "List..." again when this screen is
        // shown again.
        resetBrowseBtn();
        if (field_22787 != null) {
            // The callback reads the valueField field when it runs. If that happens before this
            // screen is re-initialised, init then copies the picked id into the new field.
            field_22787.method_1507(new AdminSelectionScreen(this, title, items, id -> valueField.method_1852(id)));
        }
    }

    private void resetBrowseBtn() {
        if (browseValueBtn != null) {
            browseValueBtn.method_25355(class_2561.method_43470("List..."));
            browseValueBtn.field_22763 = true;
        }
    }

    /**
     * Joins the visible fields for currentType into action.value, trimming each text part, then
     * writes type and condition and returns to the parent.
     */
    private void saveAndClose() {
        switch (currentType) {
            // Fields "ost_main", " 1.0 " and "0" give "ost_main|1.0|0". Empty fields still keep
            // their pipes, so an empty volume gives "ost_main||0".
            case "PLAY_SOUND" -> action.value =
                soundIdField.method_1882().trim() + "|"
                + soundVolumeField.method_1882().trim() + "|"
                + soundDelayField.method_1882().trim();
            case "SET_VAR", "ADD_VAR", "SUB_VAR" -> action.value =
                varNameField.method_1882().trim() + "|" + varValueField.method_1882().trim();
            case "GIVE_ITEM" -> action.value =
                itemIdField.method_1882().trim() + "|" + itemQtyField.method_1882().trim();
            case "ANIMATION" -> action.value =
                animNpcField.method_1882().trim() + "|" + animNameField.method_1882().trim();
            // The state and scope come from the toggle button texts, not from text fields, and are
            // not trimmed.
            case "SET_NPC_VISIBLE", "SET_WO_VISIBLE" -> action.value =
                visTargetField.method_1882().trim() + "|"
                + visStateBtn.method_25369().getString() + "|"
                + visScopeBtn.method_25369().getString();
            case "SET_QUEST_STEP" -> action.value =
                questIdField.method_1882().trim() + "|" + questStepField.method_1882().trim();
            default -> action.value = valueField.method_1882().trim();
        }
        // This is the only place a changed type is kept for good, because Cancel and Escape
        // restore originalType.
        action.type = currentType;
        // A blank or whitespace-only condition is stored as null, not as an empty string.
        action.condition = conditionField.method_1882().trim().isEmpty() ? null : conditionField.method_1882().trim();
        if (field_22787 != null) field_22787.method_1507(parent);
    }

    @Override
    public void method_25394(class_332 ctx, int mx, int my, float delta) {
        // Draws the panel, its border, a tinted title band 28 pixels high and a thin divider line
        // under it.
        ModernRenderer.drawGlassRect(ctx, x, y, guiW, guiH, 12, 0xE00D0D12);
        ModernRenderer.drawRoundedRectWithBorder(ctx, x, y, guiW, guiH, 12, 0x00000000, 0x30FFFFFF, 1);
        ModernRenderer.drawGlassRect(ctx, x, y, guiW, 28, 12, 0x50A06020);
        ctx.method_25300(field_22793, "§6⚡ Éditer Action", x + guiW / 2, y + 9, 0xFFFFFFFF);
        ctx.method_25294(x + 10, y + 29, x + guiW - 10, y + 30, 0x20FFFFFF);

        int labelX = x + 15;
        int fieldX = x + 135;
        // Four pixels below the type button's row (y + 48), so the label lines up with the 18
        // pixel button. Field labels use cy + 3 for the 16 pixel fields.
        int cy = y + 52;

        ctx.method_51433(field_22793, "§7Type d'action:", labelX, cy, 0xFFFFFFFF, false);
        typeBtn.method_25394(ctx, mx, my, delta);
        cy += 25;

        // The grouping must match rebuildDynamic and saveAndClose. A type drawn in one branch but
        // saved from another would show fields whose text is never stored.
        switch (currentType) {
            case "PLAY_SOUND" -> {
                ctx.method_51433(field_22793, "§7Son ID:", labelX, cy + 3, 0xFFFFFFFF, false);
                soundIdField.method_25394(ctx, mx, my, delta);
                ctx.method_51433(field_22793, "§7Vol:", labelX, cy + 26, 0xFFFFFFFF, false);
                ctx.method_51433(field_22793, "§7Délai:", labelX + (guiW - 150) / 2 + 15, cy + 26, 0xFFFFFFFF, false);
                soundVolumeField.method_25394(ctx, mx, my, delta);
                soundDelayField.method_25394(ctx, mx, my, delta);
            }
            case "SET_VAR", "ADD_VAR", "SUB_VAR" -> {
                ctx.method_51433(field_22793, "§7Nom var:", labelX, cy + 3, 0xFFFFFFFF, false);
                ctx.method_51433(field_22793, "§7Valeur:", fieldX + (guiW - 150) / 2 + 4, cy + 3, 0xFFFFFFFF, false);
                varNameField.method_25394(ctx, mx, my, delta);
                varValueField.method_25394(ctx, mx, my, delta);
            }
            case "GIVE_ITEM" -> {
                ctx.method_51433(field_22793, "§7Item ID:", labelX, cy + 3, 0xFFFFFFFF, false);
                ctx.method_51433(field_22793, "§7Qté:", fieldX + guiW - 185, cy + 3, 0xFFFFFFFF, false);
                itemIdField.method_25394(ctx, mx, my, delta);
                itemQtyField.method_25394(ctx, mx, my, delta);
            }
            case "ANIMATION" -> {
                ctx.method_51433(field_22793, "§7NPC ID:", labelX, cy + 3, 0xFFFFFFFF, false);
                ctx.method_51433(field_22793, "§7Anim:", fieldX + (guiW - 150) / 2 + 4, cy + 3, 0xFFFFFFFF, false);
                animNpcField.method_25394(ctx, mx, my, delta);
                animNameField.method_25394(ctx, mx, my, delta);
            }
            case "SET_NPC_VISIBLE", "SET_WO_VISIBLE" -> {
                ctx.method_51433(field_22793, "§7Cible ID:", labelX, cy + 3, 0xFFFFFFFF, false);
                visTargetField.method_25394(ctx, mx, my, delta);
                visStateBtn.method_25394(ctx, mx, my, delta);
                visScopeBtn.method_25394(ctx, mx, my, delta);
            }
            case "SET_QUEST_STEP" -> {
                ctx.method_51433(field_22793, "§7Quest ID:", labelX, cy + 3, 0xFFFFFFFF, false);
                ctx.method_51433(field_22793, "§7Step:", fieldX + guiW - 185, cy + 3, 0xFFFFFFFF, false);
                questIdField.method_25394(ctx, mx, my, delta);
                questStepField.method_25394(ctx, mx, my, delta);
            }
            default -> {
                ctx.method_51433(field_22793, "§7Valeur:", labelX, cy + 3, 0xFFFFFFFF, false);
                valueField.method_25394(ctx, mx, my, delta);
            }
        }

        // Hint tooltip
        int hintIdx = typeIndex < TYPE_HINTS.length ? typeIndex : 0;
        // y + 165, between the type-specific rows and the condition row.
        int hintY = y + guiH - 105;
        ModernRenderer.drawGlassRect(ctx, x + 10, hintY, guiW - 20, 22, 4, 0x15FFFFFF);
        ctx.method_51433(field_22793, "§8💡 " + TYPE_HINTS[hintIdx], x + 15, hintY + 7, 0xFF888888, false);

        int condY = y + guiH - 70;
        ctx.method_51433(field_22793, "§7Condition:", labelX, condY + 3, 0xFFFFFFFF, false);
        conditionField.method_25394(ctx, mx, my, delta);

        // The inherited drawing renders the children added with method_37063, such as the type,
        // browse, sound library, Save and Cancel buttons.
        super.method_25394(ctx, mx, my, delta);
    }

    @Override
    public boolean method_25402(double mx, double my, int button) {
        // Many fields overlap on the same row, so hidden ones are skipped, and a click goes to the
        // visible field under the pointer. The field that takes the click becomes the focused
        // element.
        if (valueField.method_1885() && valueField.method_25402(mx, my, button)) { this.method_25395(valueField); return true; }
        if (soundIdField.method_1885() && soundIdField.method_25402(mx, my, button)) { this.method_25395(soundIdField); return true; }
        if (soundVolumeField.method_1885() && soundVolumeField.method_25402(mx, my, button)) { this.method_25395(soundVolumeField); return true; }
        if (soundDelayField.method_1885() && soundDelayField.method_25402(mx, my, button)) { this.method_25395(soundDelayField); return true; }
        if (varNameField.method_1885() && varNameField.method_25402(mx, my, button)) { this.method_25395(varNameField); return true; }
        if (varValueField.method_1885() && varValueField.method_25402(mx, my, button)) { this.method_25395(varValueField); return true; }
        if (itemIdField.method_1885() && itemIdField.method_25402(mx, my, button)) { this.method_25395(itemIdField); return true; }
        if (itemQtyField.method_1885() && itemQtyField.method_25402(mx, my, button)) { this.method_25395(itemQtyField); return true; }
        if (animNpcField.method_1885() && animNpcField.method_25402(mx, my, button)) { this.method_25395(animNpcField); return true; }
        if (animNameField.method_1885() && animNameField.method_25402(mx, my, button)) { this.method_25395(animNameField); return true; }
        if (visTargetField.method_1885() && visTargetField.method_25402(mx, my, button)) { this.method_25395(visTargetField); return true; }
        if (questIdField.method_1885() && questIdField.method_25402(mx, my, button)) { this.method_25395(questIdField); return true; }
        if (questStepField.method_1885() && questStepField.method_25402(mx, my, button)) { this.method_25395(questStepField); return true; }
        // The condition field is visible for every type, so it is not checked.
        if (conditionField.method_25402(mx, my, button)) { this.method_25395(conditionField); return true; }
        return super.method_25402(mx, my, button);
    }

    @Override
    public boolean method_25421() {
        return false;
    }

    @Override
    public void method_25419() {
        // Escape leaves as Cancel does.
        action.type = originalType;
        if (field_22787 != null) field_22787.method_1507(parent);
    }

    @Override
    public boolean method_25404(int keyCode, int scanCode, int modifiers) {
        // Every text field is offered the key in this fixed order, hidden or not. The first one
        // that handles it stops the search, and only then does the key reach the inherited
        // handling.
        if (valueField.method_25404(keyCode, scanCode, modifiers)) return true;
        if (soundIdField.method_25404(keyCode, scanCode, modifiers)) return true;
        if (soundVolumeField.method_25404(keyCode, scanCode, modifiers)) return true;
        if (soundDelayField.method_25404(keyCode, scanCode, modifiers)) return true;
        if (varNameField.method_25404(keyCode, scanCode, modifiers)) return true;
        if (varValueField.method_25404(keyCode, scanCode, modifiers)) return true;
        if (itemIdField.method_25404(keyCode, scanCode, modifiers)) return true;
        if (itemQtyField.method_25404(keyCode, scanCode, modifiers)) return true;
        if (animNpcField.method_25404(keyCode, scanCode, modifiers)) return true;
        if (animNameField.method_25404(keyCode, scanCode, modifiers)) return true;
        if (visTargetField.method_25404(keyCode, scanCode, modifiers)) return true;
        if (questIdField.method_25404(keyCode, scanCode, modifiers)) return true;
        if (questStepField.method_25404(keyCode, scanCode, modifiers)) return true;
        if (conditionField.method_25404(keyCode, scanCode, modifiers)) return true;
        return super.method_25404(keyCode, scanCode, modifiers);
    }

    @Override
    public boolean method_25400(char chr, int modifiers) {
        // Typed characters follow the same order and stop rule as the key presses above.
        if (valueField.method_25400(chr, modifiers)) return true;
        if (soundIdField.method_25400(chr, modifiers)) return true;
        if (soundVolumeField.method_25400(chr, modifiers)) return true;
        if (soundDelayField.method_25400(chr, modifiers)) return true;
        if (varNameField.method_25400(chr, modifiers)) return true;
        if (varValueField.method_25400(chr, modifiers)) return true;
        if (itemIdField.method_25400(chr, modifiers)) return true;
        if (itemQtyField.method_25400(chr, modifiers)) return true;
        if (animNpcField.method_25400(chr, modifiers)) return true;
        if (animNameField.method_25400(chr, modifiers)) return true;
        if (visTargetField.method_25400(chr, modifiers)) return true;
        if (questIdField.method_25400(chr, modifiers)) return true;
        if (questStepField.method_25400(chr, modifiers)) return true;
        if (conditionField.method_25400(chr, modifiers)) return true;
        return super.method_25400(chr, modifiers);
    }

    /**
     * Draws nothing, so the glass panel in render is the only backdrop behind the widgets.
     */
    @Override
    public void method_25420(class_332 context, int mouseX, int mouseY, float delta) {
    }

    // ── Sound library ─────────────────────────────────────────────────────

    private void openSoundLibrary() {
        // Without a client instance no library screen can be opened.
        if (field_22787 == null) return;
        ArenaDefinition activeArena = ArenaManager.activeArena;
        // Without an active arena, the first cached arena is used instead. If none is cached,
        // activeArena stays null and is passed on as is.
        if (activeArena == null && !ArenaCache.all().isEmpty()) {
            activeArena = ArenaCache.all().get(0);
        }
        field_22787.method_1507(new ArenaSoundLibraryScreen(
            this, activeArena,
            soundId -> { if (soundIdField != null) soundIdField.method_1852(soundId); }
        ));
    }
}
