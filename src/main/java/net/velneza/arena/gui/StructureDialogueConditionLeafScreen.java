/*
 * Edits one condition leaf stored as a JSON object with a "type" key. The five types are item
 * count, quest step state, variable comparison, component visibility and dialogue state. The
 * constructor deep-copies the source, and every button edits only that copy. Each layout pass
 * fills missing defaults, then builds up to two text boxes and the buttons for the current type.
 * sync() writes the box text back into the JSON before any rebuild or picker, so typed input is
 * not lost. The picker screens return an id that is written in before the layout is rebuilt.
 * save() syncs and hands the caller a fresh copy.
 */
package net.velneza.arena.gui;

import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import net.velneza.arena.ArenaQuestStep;
import net.velneza.arena.StructureEditMode;
import net.velneza.client.gui.AdminSelectionScreen;
import net.velneza.client.gui.LeagueUI;
import net.velneza.client.gui.LibrarySelectionScreen;
import net.velneza.util.LanguageUtil;
import net.minecraft.class_2561;
import net.minecraft.class_332;
import net.minecraft.class_342;
import net.minecraft.class_4185;
import net.minecraft.class_437;

final class StructureDialogueConditionLeafScreen extends class_437 {
    /**
     * Order of the type button's cycle; after DIALOGUE_STATE it wraps back to ITEM.
     */
    private static final String[] TYPES = {
            "ITEM", "STEP", "VARIABLE", "VISIBILITY", "DIALOGUE_STATE"
    };
    private final class_437 parent;
    private final Consumer<JsonObject> callback;
    /**
     * Working copy; the caller's object stays unchanged until save().
     */
    private final JsonObject value;
    /**
     * Meaning depends on the type, for example definition_id and quantity for ITEM; null when the
     * type has no such box.
     */
    private class_342 first;
    private class_342 second;
    private int px, py, w = 480, h = 260;

    StructureDialogueConditionLeafScreen(class_437 parent,
                                         JsonObject source,
                                         Consumer<JsonObject> callback) {
        super(class_2561.method_43470("Condition Structure"));
        this.parent = parent;
        this.callback = callback;
        this.value = source.deepCopy();
    }

    @Override
    protected void method_25426() {
        method_37067();
        // Drop boxes from the previous layout so sync() only reads the current type's fields
        first = null;
        second = null;
        px = field_22789 / 2 - w / 2;
        py = field_22790 / 2 - h / 2;
        String initialType = str("type", "VARIABLE");
        button(px + 145, py + 45, 300, "Type : " + label(initialType), button -> {
            // Switching type keeps only the "type" key, so fields of the old type never leak into
            // the new one. A missing type reads as VARIABLE, so the first click gives VISIBILITY.
            value.entrySet().removeIf(entry -> !"type".equals(entry.getKey()));
            value.addProperty("type", next(TYPES, initialType));
            defaults();
            method_25426();
        });
        // Runs before the boxes and buttons read the JSON, so they show the default operator or
        // state rather than empty values.
        defaults();
        String type = str("type", "VARIABLE");
        if ("ITEM".equals(type)) {
            first = field(py + 82, str("definition_id", ""));
            second = field(py + 112, String.valueOf(integer("quantity", 1)));
            button(px + 145, py + 142, 145,
                    "Opérateur : " + str("operator", "GTE"),
                    button -> { sync(); value.addProperty("operator",
                        cycle(new String[]{"GTE", "EQ", "LT"},
                                str("operator", "GTE"))); method_25426(); });
            button(px + 300, py + 142, 145, "Choisir l'objet…",
                    button -> chooseItem());
        } else if ("STEP".equals(type)) {
            first = field(py + 82, str("step_id", ""));
            button(px + 145, py + 112, 300, "État : " + str("state", "COMPLETED"),
                    button -> { sync(); value.addProperty("state", cycle(new String[]{
                            "COMPLETED", "ACTIVE", "NOT_COMPLETED", "LOCKED"},
                            str("state", "COMPLETED"))); method_25426(); });
            button(px + 145, py + 142, 300, "Choisir l'étape…",
                    button -> chooseStep());
        } else if ("VARIABLE".equals(type)) {
            first = field(py + 82, str("key", "dialogue.flag"));
            second = field(py + 112, str("value", "true"));
            button(px + 145, py + 142, 300,
                    "Opérateur : " + str("operator", "EQ"),
                    button -> { sync(); value.addProperty("operator", cycle(
                            new String[]{"EQ", "NEQ", "GT", "LT", "GTE", "LTE",
                                    "EXISTS", "NOT_EXISTS"},
                            str("operator", "EQ"))); method_25426(); });
        } else if ("VISIBILITY".equals(type)) {
            first = field(py + 82, str("component_id", ""));
            button(px + 145, py + 112, 145,
                    "Cible : " + str("component_kind", "NPC"),
                    button -> { value.addProperty("component_kind",
                            "NPC".equals(str("component_kind", "NPC"))
                                    ? "WORLD_OBJECT" : "NPC");
                        value.addProperty("component_id", ""); method_25426(); });
            button(px + 300, py + 112, 145,
                    "État : " + str("state", "VISIBLE"),
                    button -> { sync(); value.addProperty("state", cycle(
                            new String[]{"VISIBLE", "HIDDEN", "DEFAULT"},
                            str("state", "VISIBLE"))); method_25426(); });
            button(px + 145, py + 142, 300, "Choisir le composant…",
                    button -> chooseComponent());
        } else {
            first = field(py + 82, str("dialogue_id", ""));
            second = field(py + 112, str("node_id", ""));
            button(px + 145, py + 142, 145,
                    "État : " + str("state", "COMPLETED"),
                    button -> { sync(); value.addProperty("state",
                            "COMPLETED".equals(str("state", "COMPLETED"))
                                    ? "NODE_REACHED" : "COMPLETED");
                        method_25426(); });
            button(px + 300, py + 142, 145, "Choisir dialogue…",
                    button -> chooseDialogue());
        }
        button(px + 20, py + h - 30, 100, "Valider", button -> save());
        button(px + w - 120, py + h - 30, 100, "Annuler",
                button -> field_22787.method_1507(parent));
    }

    /**
     * Only fills keys that are missing, never overwriting stored values; VARIABLE gets no default
     * "value".
     */
    private void defaults() {
        String type = str("type", "VARIABLE");
        if ("ITEM".equals(type)) {
            if (!value.has("operator")) value.addProperty("operator", "GTE");
            if (!value.has("quantity")) value.addProperty("quantity", 1);
        } else if ("STEP".equals(type)) {
            if (!value.has("state")) value.addProperty("state", "COMPLETED");
        } else if ("VARIABLE".equals(type)) {
            if (!value.has("operator")) value.addProperty("operator", "EQ");
            if (!value.has("key")) value.addProperty("key", "dialogue.flag");
        } else if ("VISIBILITY".equals(type)) {
            if (!value.has("component_kind")) value.addProperty("component_kind", "NPC");
            if (!value.has("state")) value.addProperty("state", "VISIBLE");
        } else {
            if (!value.has("state")) value.addProperty("state", "COMPLETED");
        }
    }

    private class_342 field(int y, String text) {
        class_342 box = new class_342(field_22793, px + 145, y, 300, 20, class_2561.method_43473());
        box.method_1880(500);
        box.method_1852(text);
        method_37063(box);
        return box;
    }

    private class_4185 button(int x, int y, int width, String text,
                              Consumer<class_4185> action) {
        class_4185 b = class_4185.method_46430(class_2561.method_43470(text),
                clicked -> action.accept(clicked)).method_46434(x, y, width, 20).method_46431();
        method_37063(b);
        return b;
    }

    /**
     * The first box always goes in as a trimmed string under the type's id key. The second box is
     * handled per type below.
     */
    private void sync() {
        String type = str("type", "VARIABLE");
        if (first != null) {
            String text = first.method_1882().trim();
            if ("ITEM".equals(type)) value.addProperty("definition_id", text);
            else if ("STEP".equals(type)) value.addProperty("step_id", text);
            else if ("VARIABLE".equals(type)) value.addProperty("key", text);
            else if ("VISIBILITY".equals(type)) value.addProperty("component_id", text);
            else value.addProperty("dialogue_id", text);
        }
        if (second != null) {
            if ("ITEM".equals(type)) {
                try {
                    // Quantity is clamped to 1..64: "100" gives 64, "0" gives 1, and unparsable
                    // text such as "abc" gives 1.
                    value.addProperty("quantity", Math.max(1,
                            Math.min(64, Integer.parseInt(second.method_1882().trim()))));
                } catch (Exception ignored) {
                    value.addProperty("quantity", 1);
                }
            } else if ("VARIABLE".equals(type)) {
                String raw = second.method_1882().trim();
                // Stores a typed JSON value. "TRUE" becomes boolean true, "3" becomes the number
                // 3.0, and "abc" stays the string "abc".
                if ("true".equalsIgnoreCase(raw) || "false".equalsIgnoreCase(raw)) {
                    value.addProperty("value", Boolean.parseBoolean(raw));
                } else {
                    try {
                        value.addProperty("value", Double.parseDouble(raw));
                    } catch (Exception ignored) {
                        value.addProperty("value", raw);
                    }
                }
            } else {
                // Reached for DIALOGUE_STATE and other unrecognised types, whose second box holds
                // the node id.
                value.addProperty("node_id", second.method_1882().trim());
            }
        }
    }

    private void save() {
        sync();
        // A fresh copy goes to the caller, so it does not share the object this screen keeps
        // editing.
        callback.accept(value.deepCopy());
        field_22787.method_1507(parent);
    }

    private void chooseItem() {
        sync();
        List<LibrarySelectionScreen.SelectionItem> rows = new ArrayList<>();
        for (JsonObject item : StructureEditMode.structureItems()) {
            // Each row uses the definition id as its key. Its name is in the current language,
            // falling back to the id, and its appearance value is the third column.
            rows.add(new LibrarySelectionScreen.SelectionItem(str(item, "definition_id", ""),
                    str(item, LanguageUtil.isEnglish() ? "name_en" : "name_fr",
                            str(item, "definition_id", "")),
                    str(item, "appearance_value", "")));
        }
        field_22787.method_1507(new AdminSelectionScreen(this,
                "Objet Structure Backpack", rows, id -> {
                    value.addProperty("definition_id", id);
                    method_25426();
                }));
    }

    private void chooseStep() {
        sync();
        List<LibrarySelectionScreen.SelectionItem> rows = new ArrayList<>();
        // With no arena loaded the picker opens with an empty list.
        if (StructureEditMode.arena() != null) {
            for (ArenaQuestStep step : StructureEditMode.arena().questSteps) {
                rows.add(new LibrarySelectionScreen.SelectionItem(step.getStepIdStr(),
                        step.displayLabel(), step.type));
            }
        }
        field_22787.method_1507(new AdminSelectionScreen(this,
                "Étape de la tentative", rows, id -> {
                    value.addProperty("step_id", id);
                    method_25426();
                }));
    }

    private void chooseDialogue() {
        sync();
        List<LibrarySelectionScreen.SelectionItem> rows = StructureEditMode.dialogues().stream()
                .map(v -> new LibrarySelectionScreen.SelectionItem(v.id, v.displayName(),
                        v.displayDescription()))
                .toList();
        field_22787.method_1507(new AdminSelectionScreen(this,
                "Dialogue Structure", rows, id -> {
                    value.addProperty("dialogue_id", id);
                    method_25426();
                }));
    }

    private void chooseComponent() {
        sync();
        String kind = str("component_kind", "NPC");
        List<LibrarySelectionScreen.SelectionItem> rows = new ArrayList<>();
        for (StructureEditMode.Marker marker : StructureEditMode.draftMarkers()) {
            // Only markers of the selected kind are listed. The id comes from the marker data's
            // "id" (NPC) or "object_id" (world object), falling back to marker.id.
            if ("NPC".equals(kind) && marker.kind == StructureEditMode.Kind.NPC
                    || "WORLD_OBJECT".equals(kind)
                    && marker.kind == StructureEditMode.Kind.WORLD_OBJECT) {
                String id = "NPC".equals(kind)
                        ? str(marker.data, "id", marker.id)
                        : str(marker.data, "object_id", marker.id);
                rows.add(new LibrarySelectionScreen.SelectionItem(id,
                        str(marker.data, "display_name", id),
                        str(marker.data, "type", kind)));
            }
        }
        field_22787.method_1507(new AdminSelectionScreen(this,
                "Composant Structure", rows, componentId -> {
                    value.addProperty("component_id", componentId);
                    method_25426();
                }));
    }

    @Override
    public void method_25394(class_332 g, int mx, int my, float d) {
        super.method_25420(g, mx, my, d);
        LeagueUI.panel(g, px, py, w, h, 1f);
        g.method_25303(field_22793, "§b§lCONDITION · " + label(str("type", "VARIABLE")),
                px + 20, py + 15, -1);
        String type = str("type", "VARIABLE");
        // One label per box of the current type, drawn at py + 87 + i * 30, 5 pixels below box
        // tops at py + 82 and py + 112.
        String[] labels = "ITEM".equals(type)
                ? new String[]{"Définition Backpack", "Quantité"}
                : "STEP".equals(type)
                ? new String[]{"Étape"}
                : "VARIABLE".equals(type)
                ? new String[]{"Clé", "Valeur"}
                : "VISIBILITY".equals(type)
                ? new String[]{"Composant"}
                : new String[]{"Dialogue", "Nœud"};
        for (int i = 0; i < labels.length; i++) {
            g.method_51433(field_22793, "§7" + labels[i], px + 20, py + 87 + i * 30, -1, false);
        }
        super.method_25394(g, mx, my, d);
    }

    @Override
    public void method_25420(class_332 g, int mx, int my, float d) {}

    private String str(String key, String fallback) {
        return str(value, key, fallback);
    }

    private int integer(String key, int fallback) {
        try {
            // A missing key or a value that cannot be read as an int gives the fallback.
            return value.has(key) ? value.get(key).getAsInt() : fallback;
        } catch (Exception ignored) {
            return fallback;
        }
    }

    private static String str(JsonObject value, String key, String fallback) {
        try {
            // A missing key or JSON null gives the fallback, and so does a value getAsString
            // cannot convert, such as an array or object.
            return value.has(key) && !value.get(key).isJsonNull()
                    ? value.get(key).getAsString() : fallback;
        } catch (Exception ignored) {
            return fallback;
        }
    }

    private static String next(String[] values, String current) {
        return cycle(values, current);
    }

    /**
     * Returns the entry after current, wrapping around. In {"GTE","EQ","LT"}, "LT" gives "GTE"; a
     * value not in the array gives the first entry.
     */
    private static String cycle(String[] values, String current) {
        for (int i = 0; i < values.length; i++) {
            if (values[i].equals(current)) return values[(i + 1) % values.length];
        }
        return values[0];
    }

    private static String label(String type) {
        // The default covers VARIABLE and any unknown type.
        return switch (type) {
            case "ITEM" -> "Objet Backpack";
            case "STEP" -> "Étape Structure";
            case "VISIBILITY" -> "Visibilité";
            case "DIALOGUE_STATE" -> "État Dialogue";
            default -> "Variable / compteur";
        };
    }

    @Override
    public void method_25419() {
        // Closing returns to the parent; the working copy is dropped.
        field_22787.method_1507(parent);
    }

    @Override
    public boolean method_25421() {
        return false;
    }
}
