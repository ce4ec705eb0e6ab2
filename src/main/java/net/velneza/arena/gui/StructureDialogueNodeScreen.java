/*
 * Edits one DialogueNode in place across four pages: general fields, FR/EN lines, links, and
 * choices with actions. Every tab switch, cycling button and sub-editor launch first runs
 * saveVisible. saveVisible copies only the current page's widgets into the node and turns a parse
 * failure into the error text. Links, choices and actions can also be edited as "||"-separated
 * rows, which are parsed back only when the text differs from what was generated at build time.
 * Apply validates the node, passes it to the callback and then hands parent to method_1507; Cancel
 * hands over parent without calling the callback.
 */
package net.velneza.arena.gui;

import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.UUID;
import java.util.function.Consumer;

import net.velneza.client.gui.LeagueUI;
import net.velneza.npc.DialogueData;
import net.minecraft.class_2561;
import net.minecraft.class_332;
import net.minecraft.class_342;
import net.minecraft.class_4185;
import net.minecraft.class_437;
import net.minecraft.class_7529;

public final class StructureDialogueNodeScreen extends class_437 {

    /**
     * Cycled in this order by the type button through next(). A value not in the list moves to
     * "dialogue".
     */
    private static final String[] TYPES = {"dialogue", "condition", "action"};
    /**
     * Cycled by the appearance button in this order. chooseImage gives POKEMON_SPRITE,
     * TRAINER_SPRITE and LOCAL_IMAGE their own asset folders, and every other value uses the
     * dialogue folder.
     */
    private static final String[] APPEARANCES = {
            "BOUND_NPC_3D", "POKEMON_SPRITE", "TRAINER_SPRITE", "LOCAL_IMAGE", "NONE"};

    private final class_437 parent;
    private final DialogueData.DialogueNode node;
    private final List<String> targets;
    private final Consumer<DialogueData.DialogueNode> callback;
    /**
     * Page 0, 1 and 2 each get their own layout; any other value builds the choices-and-actions
     * layout and its labels.
     */
    private int page;

    /**
     * The panel size is fixed, and px/py are recomputed on every rebuild so the panel stays
     * centered on the current field_22789 x field_22790.
     */
    private int px, py, w = 560, h = 345;
    /**
     * Each widget is assigned only while its page is built and keeps pointing at that old widget
     * afterwards, so saveVisible tests page before it reads any of them.
     */
    private class_342 character, characterEn, image, sound, volume, mode, duration, delay, next;
    private class_7529 fr, en, choices, branches, actions;
    /**
     * Snapshots of the generated row text, taken when the page is built; saveVisible parses a box
     * only when its text no longer equals its snapshot.
     */
    private String initialChoices = "", initialBranches = "", initialActions = "";
    /**
     * Empty means no error. Otherwise it blocks tab switches and Apply, and it is drawn in red at
     * the bottom of the panel.
     */
    private String error = "";

    public StructureDialogueNodeScreen(class_437 parent, DialogueData.DialogueNode node,
                                       List<String> targets, Consumer<DialogueData.DialogueNode> callback) {
        super(class_2561.method_43470("Structure Dialogue Node"));
        this.parent = parent;
        this.node = node;
        this.targets = targets;
        this.callback = callback;
    }

    @Override
    protected void method_25426() {
        method_37067();
        px = field_22789 / 2 - w / 2;
        py = field_22790 / 2 - h / 2;
        int fx = px + 145, fw = w - 170, cy = py + 64;

        // saveVisible runs first so that what was typed on the current page lands in node. On an
        // error the page does not change, so the user can fix the field.
        button(px + 20, py + 34, 120, "Général", b -> { saveVisible(); if (!error.isBlank()) return; page = 0; method_25426(); });
        button(px + 145, py + 34, 120, "Textes", b -> { saveVisible(); if (!error.isBlank()) return; page = 1; method_25426(); });
        button(px + 270, py + 34, 120, "Liens", b -> { saveVisible(); if (!error.isBlank()) return; page = 2; method_25426(); });
        button(px + 395, py + 34, 145, "Choix & actions", b -> { saveVisible(); if (!error.isBlank()) return; page = 3; method_25426(); });

        if (page == 0) {
            // Saving before cycling matters because method_25426 refills every field from node, so
            // typed but unsaved text would otherwise be lost.
            button(fx, cy, fw, node.nodeType.toUpperCase(Locale.ROOT), b -> { saveVisible(); node.nodeType = next(TYPES, node.nodeType); method_25426(); });
            character = field(fx, cy + 26, fw, val(node.characterName));
            characterEn = field(fx, cy + 50, fw, val(node.characterNameEn));
            button(fx, cy + 76, fw, val(node.appearanceType), b -> { saveVisible(); node.appearanceType = next(APPEARANCES, node.appearanceType); method_25426(); });
            // The field is 75 narrower than the column to leave room for the 70-wide picker button
            // beside it.
            image = field(fx, cy + 102, fw - 75, val(node.imageUrl));
            button(fx + fw - 70, cy + 101, 70, "Local…", b -> chooseImage());
            sound = field(fx, cy + 128, fw, val(node.soundId));
            // Numbers are shown with String.valueOf and read back through bounded, so a typo falls
            // back to a default instead of failing.
            volume = field(fx, cy + 154, 80, String.valueOf(node.soundVolume));
            mode = field(fx + 85, cy + 154, 100, val(node.soundMode));
            duration = field(fx + 190, cy + 154, 80, String.valueOf(node.soundDuration));
            delay = field(fx + 275, cy + 154, fw - 275, String.valueOf(node.soundDelay));
        } else if (page == 1) {
            // Lines are joined with newlines here and split back on any line break in saveVisible,
            // keeping at most 32.
            fr = box(fx, cy, fw, 85, String.join("\n", node.dialogueLines));
            en = box(fx, cy + 100, fw, 85, String.join("\n", node.dialogueLinesEn));
        } else if (page == 2) {
            next = field(fx, cy, fw, val(node.defaultNextNodeId));
            // The snapshot must be taken before the box is created so that saveVisible compares
            // against exactly this text.
            initialBranches = branchesText();
            branches = box(fx, cy + 34, fw, 110, initialBranches);
            // The sub-editor gets this object as parent and method_25426 as its callback, so the
            // page is rebuilt from whatever the sub-editor wrote into node. The flag is false here
            // and true on the choices page.
            button(fx, cy + 150, fw, "Construire les branches visuellement…",
                    b -> { saveVisible(); field_22787.method_1507(new StructureDialogueConditionalLinksScreen(
                            this, node, targets, false, this::method_25426)); });
        } else {
            initialChoices = choicesText();
            initialActions = actionsText();
            choices = box(fx, cy, fw, 92, initialChoices);
            actions = box(fx, cy + 108, fw, 92, initialActions);
            button(fx, cy + 205, (fw - 5) / 2, "Conditions des choix…",
                    b -> { saveVisible(); field_22787.method_1507(new StructureDialogueConditionalLinksScreen(
                            this, node, targets, true, this::method_25426)); });
            // This callback replaces node.actions wholesale with the returned list and then
            // rebuilds the page.
            button(fx + (fw + 5) / 2, cy + 205, (fw - 5) / 2, "Actions V2…",
                    b -> { saveVisible(); field_22787.method_1507(new StructureDialogueActionsScreen(
                            this, node, values -> { node.actions = values; method_25426(); })); });
        }

        button(px + 20, py + h - 30, 120, "Appliquer", b -> save());
        // Edits that earlier tab switches already wrote into node stay in node; only the callback
        // is skipped.
        button(px + w - 140, py + h - 30, 120, "Annuler", b -> field_22787.method_1507(parent));
    }

    private class_342 field(int x, int y, int w, String value) {
        class_342 field = new class_342(field_22793, x, y, w, 20, class_2561.method_43473());
        field.method_1880(1000);
        field.method_1852(value);
        method_37063(field);
        return field;
    }

    private class_7529 box(int x, int y, int w, int h, String value) {
        class_7529 field = new class_7529(
                field_22793, x, y, w, h, class_2561.method_43473(), class_2561.method_43473());
        field.method_44402(12000);
        field.method_44400(value);
        method_37063(field);
        return field;
    }

    private class_4185 button(int x, int y, int w, String value,
                              Consumer<class_4185> action) {
        class_4185 button = class_4185.method_46430(class_2561.method_43470(value), b -> action.accept(b))
                .method_46434(x, y, w, 20).method_46431();
        method_37063(button);
        return button;
    }

    /**
     * On page 2, defaultNextNodeId is stored before the branches are parsed. On page 3, choices
     * are stored before actions are parsed. When a later parse throws, the earlier values are
     * already in node.
     */
    private void saveVisible() {
        try {
            error = "";
            if (page == 0 && character != null) {
                node.characterName = character.method_1882().trim();
                node.characterNameEn = characterEn.method_1882().trim();
                node.imageUrl = blank(image);
                node.soundId = blank(sound);
                // Clamped to 0..2 with fallback 1. For example, "5" becomes 2, "-1" becomes 0, and
                // "abc" becomes 1.
                node.soundVolume = bounded(volume, 0f, 2f, 1f);
                // Unlike blank(), a blank mode is stored as "" rather than null, and the text is
                // not checked against any list.
                node.soundMode = mode.method_1882().trim().toUpperCase(Locale.ROOT);
                node.soundDuration = bounded(duration, 0f, 3600f, 0f);
                node.soundDelay = bounded(delay, 0f, 3600f, 0f);
            } else if (page == 1 && fr != null) {
                // Split with limit -1, so empty lines count. For example, "a\n" gives ["a", ""],
                // and save then rejects a dialogue node because of the blank second line.
                node.dialogueLines = lines(fr.method_44405(), 32);
                node.dialogueLinesEn = lines(en.method_44405(), 32);
            } else if (page == 2 && next != null) {
                node.defaultNextNodeId = blank(next);
                // Skipping the parse when nothing was typed keeps each branch's conditionJson
                // exactly as the visual editor left it.
                if (!Objects.equals(initialBranches, branches.method_44405())) {
                    node.conditionBranches = parseBranches(branches.method_44405(), node.conditionBranches);
                }
            } else if (page == 3 && choices != null) {
                if (!Objects.equals(initialChoices, choices.method_44405())) {
                    node.choices = parseChoices(choices.method_44405(), node.choices);
                }
                if (!Objects.equals(initialActions, actions.method_44405())) {
                    node.actions = parseActions(actions.method_44405(), node.actions);
                }
            }
        } catch (IllegalArgumentException exception) {
            error = exception.getMessage();
        }
    }

    /**
     * Checks run in order and the first failure sets error and stops. An ID is required for every
     * node type; names and lines are checked only for "dialogue" nodes; choice texts are checked
     * for all types.
     */
    private void save() {
        saveVisible();
        if (!error.isBlank()) return;
        if (node.id == null || node.id.isBlank()) {
            error = "ID de nœud obligatoire";
            return;
        }
        if ("dialogue".equalsIgnoreCase(node.nodeType)) {
            if (val(node.characterName).isBlank() || val(node.characterNameEn).isBlank()) {
                error = "Nom du personnage obligatoire en FR et EN";
                return;
            }
            // For example, 3 FR lines and 2 EN lines fail, and so does 0 and 0.
            if (node.dialogueLines.size() != node.dialogueLinesEn.size() || node.dialogueLines.isEmpty()) {
                error = "Même nombre de répliques FR et EN obligatoire";
                return;
            }
            for (int i = 0; i < node.dialogueLines.size(); i++) {
                if (val(node.dialogueLines.get(i)).isBlank() || val(node.dialogueLinesEn.get(i)).isBlank()) {
                    error = "Chaque réplique doit être renseignée en FR et EN";
                    return;
                }
            }
        }
        for (DialogueData.Choice choice : node.choices) {
            if (val(choice.text).isBlank() || val(choice.textEn).isBlank()) {
                error = "Chaque choix doit être renseigné en FR et EN";
                return;
            }
        }
        // The callback receives the same node object that was edited, not a copy made here.
        callback.accept(node);
        field_22787.method_1507(parent);
    }

    private void chooseImage() {
        saveVisible();
        // Lookup is case-sensitive on the stored value. A null appearance becomes "" and uses the
        // default folder.
        String root = switch (val(node.appearanceType)) {
            case "POKEMON_SPRITE" -> "textures/gui/arena/pokemon/front";
            case "TRAINER_SPRITE" -> "textures/gui/pc/trainers";
            case "LOCAL_IMAGE" -> "textures/gui/structures";
            default -> "textures/gui/dialogue";
        };
        // The picker's result overwrites imageUrl directly and triggers a rebuild, so the image
        // field shows the chosen reference.
        field_22787.method_1507(new StructureLocalAssetPickerScreen(this, root, ref -> {
            node.imageUrl = ref;
            method_25426();
        }));
    }

    /**
     * Builds one row per choice in the column order parseChoices expects, with null fields written
     * as empty text.
     */
    private String choicesText() {
        List<String> rows = new ArrayList<>();
        for (DialogueData.Choice choice : node.choices) {
            rows.add(val(choice.text) + " || " + val(choice.textEn) + " || "
                    + val(choice.nextNodeId) + " || " + val(choice.action) + " || "
                    + val(choice.condition));
        }
        return String.join("\n", rows);
    }

    private String branchesText() {
        List<String> rows = new ArrayList<>();
        for (DialogueData.ConditionBranch branch : node.conditionBranches) {
            // Null fields are written as empty text, giving exactly the two columns parseBranches
            // requires.
            rows.add(val(branch.condition) + " || " + val(branch.nextNodeId));
        }
        return String.join("\n", rows);
    }

    private String actionsText() {
        List<String> rows = new ArrayList<>();
        for (DialogueData.NodeAction action : node.actions) {
            // Three columns, matching what parseActions compares when it decides whether a row is
            // unchanged.
            rows.add(val(action.type) + " || " + val(action.value) + " || " + val(action.condition));
        }
        return String.join("\n", rows);
    }

    /**
     * Splits into rows on any line break and skips blank rows. The "||" separator absorbs
     * surrounding spaces, and limit -1 keeps trailing empty fields, so "a || b || " yields 3
     * parts. At least 3 parts are required, and parts after the fifth are ignored.
     */
    private static List<DialogueData.Choice> parseChoices(String text,
                                                          List<DialogueData.Choice> existing) {
        List<DialogueData.Choice> result = new ArrayList<>();
        int index = 0;
        for (String row : text.split("\\R")) {
            if (row.isBlank()) continue;
            String[] parts = row.split("\\s*\\|\\|\\s*", -1);
            if (parts.length < 3) throw new IllegalArgumentException("Choix : FR || EN || cible || action || condition");
            // Rows are matched to old choices by position among non-blank rows, so deleting a row
            // shifts every later row onto the previous row's old choice.
            DialogueData.Choice old = index < existing.size() ? existing.get(index) : null;
            DialogueData.Choice choice = new DialogueData.Choice();
            // The old id is kept when present; otherwise the id is numbered from 1 by row
            // position, for example the third row becomes "choice_3".
            choice.id = old != null && !val(old.id).isBlank() ? old.id : "choice_" + (index + 1);
            choice.text = parts[0];
            choice.textEn = parts[1];
            choice.nextNodeId = empty(parts[2]);
            choice.action = parts.length > 3 ? empty(parts[3]) : null;
            choice.condition = parts.length > 4 ? empty(parts[4]) : null;
            // conditionJson is carried over only when the condition text at this position is
            // unchanged. deepCopy keeps the new list from sharing JSON with the old one.
            if (old != null && Objects.equals(val(old.condition), val(choice.condition))) {
                choice.conditionJson = old.conditionJson.deepCopy();
            }
            result.add(choice);
            index++;
        }
        // Checked after every row has been parsed, so a 17th row is rejected as a whole rather
        // than truncated.
        if (result.size() > 16) throw new IllegalArgumentException("16 choix maximum");
        return result;
    }

    private static List<DialogueData.ConditionBranch> parseBranches(String text,
                                                                    List<DialogueData.ConditionBranch> existing) {
        List<DialogueData.ConditionBranch> result = new ArrayList<>();
        int index = 0;
        for (String row : text.split("\\R")) {
            if (row.isBlank()) continue;
            String[] parts = row.split("\\s*\\|\\|\\s*", -1);
            // Exactly two parts are required. For example, "a || b || c" throws.
            if (parts.length != 2) throw new IllegalArgumentException("Branche : condition || cible");
            DialogueData.ConditionBranch old = index < existing.size() ? existing.get(index) : null;
            DialogueData.ConditionBranch branch = new DialogueData.ConditionBranch();
            // Unlike the target, the condition is not passed through empty(), so a blank condition
            // stays "" instead of null.
            branch.condition = parts[0];
            branch.nextNodeId = empty(parts[1]);
            if (old != null && Objects.equals(val(old.condition), val(branch.condition))) {
                branch.conditionJson = old.conditionJson.deepCopy();
            }
            result.add(branch);
            index++;
        }
        return result;
    }

    /**
     * Uppercases the type and treats a missing condition as "". A row equal to the old action at
     * the same position in type, value and condition is copied through JSON, keeping its id,
     * trigger and any other stored fields. Any changed row becomes a new action with a random UUID
     * and trigger "ON_ENTER".
     */
    private static List<DialogueData.NodeAction> parseActions(String text,
                                                              List<DialogueData.NodeAction> existing) {
        List<DialogueData.NodeAction> result = new ArrayList<>();
        int index = 0;
        for (String row : text.split("\\R")) {
            if (row.isBlank()) continue;
            String[] parts = row.split("\\s*\\|\\|\\s*", -1);
            if (parts.length < 2) throw new IllegalArgumentException("Action : TYPE || valeur || condition");
            String type = parts[0].trim().toUpperCase(Locale.ROOT);
            String value = parts[1];
            String condition = parts.length > 2 ? parts[2] : "";
            DialogueData.NodeAction old = index < existing.size() ? existing.get(index) : null;
            DialogueData.NodeAction action;
            if (old != null && Objects.equals(val(old.type), type)
                    && Objects.equals(val(old.value), value)
                    && Objects.equals(val(old.condition), condition)) {
                action = DialogueData.NodeAction.fromJson(actionJson(old));
            } else {
                action = new DialogueData.NodeAction();
                action.actionId = UUID.randomUUID().toString();
                action.type = type;
                action.value = value;
                action.condition = condition;
                action.trigger = "ON_ENTER";
            }
            result.add(action);
            index++;
        }
        return result;
    }

    // Serializes the action through a throwaway DialogueData so it can be copied via fromJson.
    private static JsonObject actionJson(DialogueData.NodeAction action) {
        DialogueData.DialogueNode holder = new DialogueData.DialogueNode();
        holder.id = "copy";
        holder.actions.add(action);
        DialogueData data = new DialogueData();
        data.nodes.add(holder);
        return data.toJsonObject().getAsJsonArray("nodes")
                .get(0).getAsJsonObject().getAsJsonArray("actions")
                .get(0).getAsJsonObject();
    }

    private static List<String> lines(String value, int limit) {
        // Limit -1 keeps empty lines, including trailing ones, before the count is capped.
        return Arrays.stream(value.split("\\R", -1)).limit(limit).toList();
    }
    /**
     * Whitespace-only and null both map to null; any other value is trimmed.
     */
    private static String empty(String v) { return v == null || v.isBlank() ? null : v.trim(); }
    private static String blank(class_342 f) { return f == null ? null : empty(f.method_1882()); }
    /**
     * Clamps the parsed value into [min, max]. Any exception, including a parse failure, returns
     * fallback.
     */
    private static float bounded(class_342 f, float min, float max, float fallback) {
        try { return Math.max(min, Math.min(max, Float.parseFloat(f.method_1882().trim()))); }
        catch (Exception ignored) { return fallback; }
    }
    /**
     * Matching ignores case. A null or unknown current value yields values[0], and the last entry
     * wraps to the first.
     */
    private static String next(String[] values, String current) {
        int i = 0; for (int j = 0; j < values.length; j++) if (values[j].equalsIgnoreCase(val(current))) { i = (j + 1) % values.length; break; }
        return values[i];
    }
    private static String val(String value) { return value == null ? "" : value; }

    /**
     * Labels step down from py + 69 by 26 on page 0, by 100 on page 1 (the spacing of the two text
     * boxes) and by 108 on pages 2 and 3.
     */
    @Override public void method_25394(class_332 context, int mx, int my, float delta) {
        // The override below is empty, so the inherited method_25420 runs only through this
        // explicit super call, before the panel.
        super.method_25420(context, mx, my, delta);
        LeagueUI.panel(context, px, py, w, h, 1.0F);
        context.method_25303(field_22793, "§b§lNŒUD · " + node.id, px + 20, py + 15, -1);
        String[] labels = switch (page) {
            case 0 -> new String[]{"Type", "Personnage FR", "Personnage EN", "Apparence", "Image locale", "Son local", "Volume / mode / durée / délai"};
            case 1 -> new String[]{"Texte français (une réplique par ligne)", "English text (one line per reply)"};
            case 2 -> new String[]{"Nœud suivant", "Legacy avancé : condition || cible"};
            default -> new String[]{"Legacy avancé : FR || EN || cible || action || condition", "Legacy avancé : TYPE || valeur || condition"};
        };
        for (int i = 0; i < labels.length; i++)
            context.method_51433(field_22793, "§7" + labels[i], px + 20,
                    py + 69 + i * (page == 1 ? 100 : page >= 2 ? 108 : 26), -1, false);
        if (!error.isBlank()) context.method_51433(field_22793, "§c" + error, px + 155, py + h - 25, -1, false);
        super.method_25394(context, mx, my, delta);
    }
    @Override public void method_25420(class_332 context, int mx, int my, float delta) {}

    /**
     * Same handoff as Cancel: node keeps what was already saved, and the callback is not called.
     */
    @Override public void method_25419() { field_22787.method_1507(parent); }
    @Override public boolean method_25421() { return false; }
}
