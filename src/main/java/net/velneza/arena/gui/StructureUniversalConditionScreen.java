/*
 * Edits a nested ALL/ANY/NOT condition tree stored as JSON and hands the finished tree to a
 * callback. The outer screen works on a deep copy of the source and walks into sub-groups through
 * a list of child indices. It lists the current group's entries a page at a time, and each change
 * mutates that copy and then rebuilds the widgets by re-running init. Leaf entries are edited in
 * the nested Leaf screen, which works on its own copy and returns its result through a callback
 * that replaces the row in the group. The tree is held to four levels and 32 leaf rules, and the
 * outer "Valider" button is the only place the caller's callback is invoked.
 */
package net.velneza.arena.gui;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.TreeSet;
import java.util.function.Consumer;

import net.velneza.arena.ArenaDefinition;
import net.velneza.arena.ArenaQuestStep;
import net.velneza.arena.StructureEditMode;
import net.velneza.arena.StructureEditorApi;
import net.velneza.client.gui.AdminSelectionScreen;
import net.velneza.client.gui.LeagueUI;
import net.velneza.client.gui.LibrarySelectionScreen;
import net.minecraft.class_2561;
import net.minecraft.class_332;
import net.minecraft.class_342;
import net.minecraft.class_4185;
import net.minecraft.class_437;

/**
 * Layout is recomputed from the window size on every init, so button lambdas capture the group and
 * row array current at that time and then call init again to refresh labels and selection.
 */
final class StructureUniversalConditionScreen extends class_437 {
    private final class_437 parent;
    private final ArenaDefinition arena;
    private final Consumer<JsonObject> callback;
    private final JsonObject root;
    /**
     * Child indices from the root to the group being shown. The empty list means the root, and
     * addGroup and "Ouvrir" keep it at three entries or fewer.
     */
    private final List<Integer> path = new ArrayList<>();
    /**
     * Index into the current group's rows, or -1 for no selection. It is reset whenever the shown
     * group changes, because the index would otherwise point into a different array.
     */
    private int selected = -1;
    private int scroll;
    private int px, py, w = 620, h = 360;
    /**
     * Rows shown at once. Scrolling is clamped so the last page is full, for example 10 rows give
     * a maximum scroll of 3.
     */
    private static final int PAGE = 7;

    StructureUniversalConditionScreen(class_437 parent, ArenaDefinition arena, JsonObject source, Consumer<JsonObject> callback) {
        super(class_2561.method_43470("Condition universelle"));
        this.parent = parent;
        this.arena = arena;
        this.callback = callback;
        // The caller's object is never edited in place; normalize always returns a fresh copy or a
        // new wrapper.
        this.root = normalize(source);
    }

    // A single leaf condition is wrapped into an "ALL" group so the editor always works on a group.
    private static JsonObject normalize(JsonObject source) {
        if (source == null || !source.has("op")) {
            JsonObject root = new JsonObject();
            root.addProperty("op", "ALL");
            JsonArray rows = new JsonArray();
            // A null or empty source yields an empty ALL group rather than a group holding an
            // empty leaf.
            if (source != null && !source.entrySet().isEmpty()) rows.add(source.deepCopy());
            root.add("conditions", rows);
            return root;
        }
        JsonObject copy = source.deepCopy();
        // A source that has "op" but no usable "conditions" array gets an empty one, so later
        // getAsJsonArray("conditions") calls on the root do not fail.
        if (!copy.has("conditions") || !copy.get("conditions").isJsonArray()) copy.add("conditions", new JsonArray());
        return copy;
    }

    /**
     * Resolves the path against the live root each time, so the returned object is the one edits
     * must change; the path stays valid only while the indices it holds still exist.
     */
    private JsonObject group() {
        JsonObject value = root;
        for (int index : path) value = value.getAsJsonArray("conditions").get(index).getAsJsonObject();
        return value;
    }

    @Override protected void method_25426() {
        method_37067();
        px = field_22789 / 2 - w / 2;
        py = field_22790 / 2 - h / 2;
        JsonObject group = group();
        JsonArray rows = group.getAsJsonArray("conditions");
        // Re-clamps the scroll after deletions or a change of group, for example 8 rows with
        // scroll 5 become scroll 1.
        scroll = Math.max(0, Math.min(scroll, Math.max(0, rows.size() - PAGE)));
        String op = str(group, "op", "ALL");
        // Cycles ALL → ANY → NOT → ALL. Switching to NOT drops every row after the first, so a NOT
        // group never holds more than one entry.
        button(px + 20, py + 42, 170, "Groupe : " + label(op), b -> { group.addProperty("op", next(op)); if ("NOT".equals(str(group, "op", ""))) while (rows.size() > 1) rows.remove(rows.size() - 1); method_25426(); });
        button(px + 198, py + 42, 110, "+ Condition", b -> addLeaf());
        button(px + 316, py + 42, 120, "+ Sous-groupe", b -> addGroup());
        // Pops one level, or does nothing at the root while still clearing selection and scroll.
        button(px + 444, py + 42, 150, path.isEmpty() ? "Racine" : "← Groupe parent", b -> { if (!path.isEmpty()) path.remove(path.size()-1); selected = -1; scroll = 0; method_25426(); });

        // A root holding exactly one entry is returned unwrapped, unless the root negates it.
        button(px + 20, py + h - 32, 100, "Valider", b -> { callback.accept(root.getAsJsonArray("conditions").size() == 1 && !"NOT".equals(str(root, "op", "")) ? root.getAsJsonArray("conditions").get(0).getAsJsonObject().deepCopy() : root.deepCopy()); field_22787.method_1507(parent); });
        // Empties the root in place and returns to it, so no stale path index can survive into the
        // emptied tree.
        button(px + 128, py + h - 32, 100, "Effacer", b -> { while (!root.getAsJsonArray("conditions").isEmpty()) root.getAsJsonArray("conditions").remove(0); path.clear(); selected = -1; method_25426(); });
        button(px + w - 120, py + h - 32, 100, "Annuler", b -> field_22787.method_1507(parent));
        // Selection-dependent buttons appear only when the index still falls inside the current
        // rows.
        if (selected >= 0 && selected < rows.size()) {
            int index = selected;
            JsonObject value = rows.get(index).getAsJsonObject();
            button(px + 280, py + h - 32, 90, value.has("op") ? "Ouvrir" : "Modifier", b -> {
                // A group is entered only while fewer than three levels are open, matching the
                // "/4" level display. A leaf opens the Leaf editor, whose result replaces the same
                // row index.
                if (value.has("op")) { if (path.size() < 3) { path.add(index); selected = -1; scroll = 0; method_25426(); } }
                else field_22787.method_1507(new Leaf(this, arena, value, updated -> { rows.set(index, updated); method_25426(); }));
            });
            // Removing shifts the later rows down, so the selection is cleared rather than kept on
            // a different entry.
            button(px + 378, py + h - 32, 90, "Supprimer", b -> { rows.remove(index); selected = -1; method_25426(); });
        }
    }

    /**
     * Appends a default VARIABLE leaf, selects it, and opens it for editing at once. Cancelling
     * the editor keeps the default leaf that was already added.
     */
    private void addLeaf() {
        if (count(root) >= 32) return;
        JsonArray rows = group().getAsJsonArray("conditions");
        // A NOT group accepts only one entry, so adding is refused once it has one.
        if ("NOT".equals(str(group(), "op", "")) && !rows.isEmpty()) return;
        JsonObject leaf = new JsonObject(); leaf.addProperty("type", "VARIABLE"); leaf.addProperty("key", "structure.flag"); leaf.addProperty("operator", "EQ"); leaf.addProperty("value", true);
        rows.add(leaf);
        int index = rows.size() - 1;
        selected = index;
        field_22787.method_1507(new Leaf(this, arena, leaf, updated -> { rows.set(index, updated); method_25426(); }));
    }

    /**
     * Creates an empty ALL child and moves into it immediately. It is blocked at depth three, at
     * 32 rules, or in a non-empty NOT group.
     */
    private void addGroup() {
        if (path.size() >= 3 || count(root) >= 32) return;
        JsonArray rows = group().getAsJsonArray("conditions");
        if ("NOT".equals(str(group(), "op", "")) && !rows.isEmpty()) return;
        JsonObject child = new JsonObject(); child.addProperty("op", "ALL"); child.add("conditions", new JsonArray());
        rows.add(child); path.add(rows.size() - 1); selected = -1; scroll = 0; method_25426();
    }

    @Override public boolean method_25402(double mx, double my, int button) {
        JsonArray rows = group().getAsJsonArray("conditions");
        for (int row = 0; row < PAGE && scroll + row < rows.size(); row++) {
            int y = py + 84 + row * 30;
            // Each row is a 23-pixel band starting every 30 pixels from py + 84. A click at py +
            // 120 lands in row 1, which spans py + 114 to py + 137, and selects index scroll + 1.
            if (mx >= px + 20 && mx <= px + w - 20 && my >= y && my <= y + 23) { selected = scroll + row; method_25426(); return true; }
        }
        return super.method_25402(mx, my, button);
    }

    @Override public boolean method_25401(double mx, double my, double horizontal, double vertical) {
        // Only the sign of the vertical amount is used, so each wheel notch moves one row, with a
        // downward scroll moving forward. The result is clamped to 0 through rows − PAGE.
        scroll = Math.max(0, Math.min(Math.max(0, group().getAsJsonArray("conditions").size() - PAGE), scroll + (vertical < 0 ? 1 : -1)));
        return true;
    }

    @Override public void method_25394(class_332 context, int mx, int my, float delta) {
        super.method_25420(context, mx, my, delta);
        LeagueUI.panel(context, px, py, w, h, 1f);
        context.method_25303(field_22793, "§d§lCONDITION UNIVERSELLE · SI / SINON", px + 20, py + 15, -1);
        // Shows depth as path size plus one and the leaf count of the whole tree, not just the
        // current group.
        context.method_51433(field_22793, "§7Niveau " + (path.size() + 1) + "/4 · " + count(root) + "/32 règles", px + 390, py + 16, -1, false);
        JsonArray rows = group().getAsJsonArray("conditions");
        for (int row = 0; row < PAGE && scroll + row < rows.size(); row++) {
            int index = scroll + row;
            int y = py + 84 + row * 30;
            JsonObject value = rows.get(index).getAsJsonObject();
            LeagueUI.listRow(context, px + 20, y, w - 40, 23, index == selected, 1f);
            // Group rows show their label and direct entry count; leaf rows show the summary text.
            context.method_51433(field_22793, value.has("op") ? "§d▸ " + label(str(value, "op", "ALL")) + " · " + value.getAsJsonArray("conditions").size() + " règle(s)" : "§f• " + summary(value), px + 28, y + 7, -1, false);
        }
        if (rows.isEmpty()) context.method_51433(field_22793, "§8Ajoutez une condition. Le serveur choisira la branche de façon autoritative.", px + 30, py + 100, -1, false);
        super.method_25394(context, mx, my, delta);
    }
    /**
     * Left empty so the background comes only from the explicit call at the top of render and is
     * not painted again over the panel by the superclass.
     */
    @Override public void method_25420(class_332 context, int mx, int my, float delta) {}

    /**
     * Builds a 20-pixel-high button and registers it as a child, so init's clear-and-rebuild
     * removes it on the next refresh.
     */
    private class_4185 button(int x, int y, int width, String text, Consumer<class_4185> action) {
        class_4185 b = class_4185.method_46430(class_2561.method_43470(text), value -> action.accept(value)).method_46434(x, y, width, 20).method_46431();
        method_37063(b); return b;
    }
    // Counts leaf conditions, descending into nested groups.
    private static int count(JsonObject value) {
        // An object without a conditions array counts as one rule; the normalized root always has
        // one, so an empty tree counts 0.
        if (!value.has("conditions") || !value.get("conditions").isJsonArray()) return 1;
        int total = 0;
        for (JsonElement e : value.getAsJsonArray("conditions")) total += e.getAsJsonObject().has("op") ? count(e.getAsJsonObject()) : 1;
        return total;
    }
    private static String summary(JsonObject value) {
        String type = str(value, "type", "VARIABLE");
        // Uses the first non-blank identifier among key, step_id, template_id, definition_id,
        // structure_id and badge_slot, in that order.
        String id = !str(value, "key", "").isBlank() ? str(value, "key", "") : !str(value, "step_id", "").isBlank() ? str(value, "step_id", "") : !str(value, "template_id", "").isBlank() ? str(value, "template_id", "") : !str(value, "definition_id", "").isBlank() ? str(value, "definition_id", "") : !str(value, "structure_id", "").isBlank() ? str(value, "structure_id", "") : str(value, "badge_slot", "");
        return type + " · " + id + " " + str(value, "operator", "");
    }
    /**
     * Any op other than ANY or NOT, including an unknown one, is shown as ALL.
     */
    private static String label(String op) { return switch (op) { case "ANY" -> "AU MOINS UNE (OU)"; case "NOT" -> "NON"; default -> "TOUTES (ET)"; }; }
    private static String next(String op) { return "ALL".equals(op) ? "ANY" : "ANY".equals(op) ? "NOT" : "ALL"; }
    /**
     * Returns the fallback for missing or null keys and also for values getAsString rejects, such
     * as objects or arrays.
     */
    private static String str(JsonObject o, String k, String f) { try { return o.has(k) && !o.get(k).isJsonNull() ? o.get(k).getAsString() : f; } catch (Exception ignored) { return f; } }

    @Override public void method_25419() { field_22787.method_1507(parent); }
    /**
     * Returning false keeps the game running while the screen is open.
     */
    @Override public boolean method_25421() { return false; }

    /**
     * Editor for a single leaf condition. The fields shown and the JSON keys written depend on its
     * "type".
     */
    private static final class Leaf extends class_437 {
        private static final String[] TYPES = {"VARIABLE", "STEP", "VELNEZA_ITEM", "STRUCTURE_ITEM", "OFFICIAL_BADGE_COUNT", "OFFICIAL_BADGE", "STRUCTURE_COMPLETED"};
        private final class_437 parent;
        private final ArenaDefinition arena;
        private final Consumer<JsonObject> callback;
        /**
         * Private deep copy of the row being edited, so cancelling leaves the tree untouched.
         */
        private final JsonObject value;
        /**
         * Recreated on each init. Their text is copied into value only by sync, so any button that
         * re-runs init without calling sync discards typed text.
         */
        private class_342 first, second;
        private int px, py, w = 520, h = 290;
        /**
         * Set by save or a failed catalog lookup and drawn until replaced.
         */
        private String error = "";

        Leaf(class_437 parent, ArenaDefinition arena, JsonObject value, Consumer<JsonObject> callback) {
            super(class_2561.method_43470("Condition universelle")); this.parent = parent; this.arena = arena; this.callback = callback; this.value = value.deepCopy();
        }

        @Override protected void method_25426() {
            method_37067(); px = field_22789 / 2 - w / 2; py = field_22790 / 2 - h / 2;
            String initialType = str(value, "type", "VARIABLE");
            button(px + 165, py + 45, 330, "Type : " + initialType, b -> {
                // Changing type wipes every key except "type" before applying the new type's
                // defaults, so fields from the old type do not leak into the new condition.
                value.entrySet().removeIf(e -> !"type".equals(e.getKey())); value.addProperty("type", cycle(TYPES, initialType)); defaults(); method_25426();
            });
            // Runs before the fields are filled so a newly typed condition shows its defaults.
            defaults();
            String type = str(value, "type", "VARIABLE");
            first = field(py + 88, primary(value, type));
            // The second field is hidden for types that have no value or quantity; sync still
            // reads it, but only these types store it.
            second = field(py + 120, secondary(value, type)); second.field_22764 = Set.of("VARIABLE", "VELNEZA_ITEM", "STRUCTURE_ITEM").contains(type);
            // VARIABLE also offers EXISTS and NOT_EXISTS. An operator that is not in the list
            // restarts the cycle at EQ.
            if (Set.of("VARIABLE", "VELNEZA_ITEM", "STRUCTURE_ITEM", "OFFICIAL_BADGE_COUNT").contains(type)) button(px + 165, py + 154, 160, "Opérateur : " + str(value, "operator", "GTE"), b -> { sync(); String[] ops = "VARIABLE".equals(type) ? new String[]{"EQ","NEQ","GT","LT","GTE","LTE","EXISTS","NOT_EXISTS"} : new String[]{"EQ","NEQ","GT","LT","GTE","LTE"}; value.addProperty("operator", cycle(ops, str(value, "operator", ops[0]))); method_25426(); });
            if (!"OFFICIAL_BADGE_COUNT".equals(type)) button(px + 335, py + 154, 160, "VARIABLE".equals(type) ? "Clés connues…" : "Rechercher…", b -> choose());
            // STEP cycles through four states, while badge ownership and structure completion flip
            // a boolean that defaults to true.
            if (Set.of("STEP", "OFFICIAL_BADGE", "STRUCTURE_COMPLETED").contains(type)) button(px + 165, py + 184, 330, "Attendu : " + expected(value, type), b -> { sync(); if ("STEP".equals(type)) value.addProperty("state", cycle(new String[]{"COMPLETED", "ACTIVE", "NOT_COMPLETED", "LOCKED"}, str(value, "state", "COMPLETED"))); else if ("OFFICIAL_BADGE".equals(type)) value.addProperty("owned", !bool(value, "owned", true)); else value.addProperty("completed", !bool(value, "completed", true)); method_25426(); });
            button(px + 20, py + h - 30, 100, "Valider", b -> save()); button(px + w - 120, py + h - 30, 100, "Annuler", b -> field_22787.method_1507(parent));
        }
        /**
         * Fills only keys that are absent, so values already edited are kept. Any type not named
         * here, such as STRUCTURE_COMPLETED, falls into the last branch and gets completed = true.
         */
        private void defaults() { String type = str(value, "type", "VARIABLE"); if ("VARIABLE".equals(type)) { if (!value.has("key")) value.addProperty("key", "structure.flag"); if (!value.has("operator")) value.addProperty("operator", "EQ"); if (!value.has("value")) value.addProperty("value", true); } else if ("STEP".equals(type)) { if (!value.has("state")) value.addProperty("state", "COMPLETED"); } else if (Set.of("VELNEZA_ITEM", "STRUCTURE_ITEM", "OFFICIAL_BADGE_COUNT").contains(type)) { if (!value.has("operator")) value.addProperty("operator", "GTE"); if (!value.has("quantity")) value.addProperty("quantity", 1); } else if ("OFFICIAL_BADGE".equals(type)) { if (!value.has("badge_slot")) value.addProperty("badge_slot", 1); if (!value.has("owned")) value.addProperty("owned", true); } else if (!value.has("completed")) value.addProperty("completed", true); }
        // Copies the text fields back into the condition object according to its type.
        private void sync() {
            String type = str(value, "type", "VARIABLE"); String firstText = first.method_1882().trim(); String secondText = second.method_1882().trim();
            // For EXISTS and NOT_EXISTS the value field is left untouched, since those operators
            // compare no value.
            if ("VARIABLE".equals(type)) { value.addProperty("key", firstText); if (!Set.of("EXISTS", "NOT_EXISTS").contains(str(value, "operator", "EQ"))) scalar(value, "value", secondText); } else if ("STEP".equals(type)) value.addProperty("step_id", firstText);
            else if ("VELNEZA_ITEM".equals(type)) { value.addProperty("template_id", firstText); number(value, "quantity", secondText, 1); }
            else if ("STRUCTURE_ITEM".equals(type)) { value.addProperty("definition_id", firstText); number(value, "quantity", secondText, 1); }
            else if ("OFFICIAL_BADGE_COUNT".equals(type)) number(value, "quantity", firstText, 1); else if ("OFFICIAL_BADGE".equals(type)) number(value, "badge_slot", firstText, 1); else value.addProperty("structure_id", firstText);
        }
        /**
         * Saves the typed text first, because picking from a list re-runs init, which would
         * otherwise rebuild the fields without it.
         */
        private void choose() {
            sync(); String type = str(value, "type", "VARIABLE");
            // Variable keys are filtered locally by a case-insensitive substring of the first
            // field; a blank query lists every key.
            if ("VARIABLE".equals(type)) { String query = first.method_1882().trim().toLowerCase(Locale.ROOT); List<LibrarySelectionScreen.SelectionItem> rows = variableKeys(arena).stream().filter(key -> query.isBlank() || key.toLowerCase(Locale.ROOT).contains(query)).map(key -> new LibrarySelectionScreen.SelectionItem(key, key, "Variable écrite dans cette Structure")).toList(); open(rows, id -> { value.addProperty("key", id); method_25426(); }); return; }
            // Steps and structure items come from data already held on the client; the rest comes
            // from the server catalog.
            if ("STEP".equals(type)) { List<LibrarySelectionScreen.SelectionItem> rows = arena.questSteps.stream().map(step -> new LibrarySelectionScreen.SelectionItem(step.getStepIdStr(), step.displayLabel(), step.type)).toList(); open(rows, id -> { value.addProperty("step_id", id); method_25426(); }); return; }
            if ("STRUCTURE_ITEM".equals(type)) { List<LibrarySelectionScreen.SelectionItem> rows = StructureEditMode.structureItems().stream().map(item -> new LibrarySelectionScreen.SelectionItem(str(item, "definition_id", ""), str(item, "name_fr", str(item, "definition_id", "")), str(item, "name_en", ""))).toList(); open(rows, id -> { value.addProperty("definition_id", id); method_25426(); }); return; }
            String kind = "OFFICIAL_BADGE".equals(type) ? "OFFICIAL_BADGE" : "STRUCTURE_COMPLETED".equals(type) ? "STRUCTURE" : "VELNEZA_ITEM"; String query = first.method_1882().trim();
            // The catalog reply is handled through the client's execute, so screen state and
            // navigation change on the client thread.
            StructureEditorApi.conditionCatalog(arena.canonicalId(), kind, query, "").thenAccept(result -> field_22787.execute(() -> {
                // On error no selection screen opens, and the message appears under the fields.
                if (result.has("error")) { error = str(result, "error", "Catalogue indisponible"); return; }
                List<LibrarySelectionScreen.SelectionItem> catalogRows = new ArrayList<>(); for (JsonElement e : result.getAsJsonArray("items")) { JsonObject row = e.getAsJsonObject(); catalogRows.add(new LibrarySelectionScreen.SelectionItem(str(row, "id", ""), str(row, "name_fr", str(row, "id", "")), str(row, "name_en", ""))); }
                // Badge catalog ids are parsed as integers for badge_slot; all other ids are
                // stored as strings.
                open(catalogRows, id -> { if ("OFFICIAL_BADGE".equals(type)) value.addProperty("badge_slot", Integer.parseInt(id)); else if ("STRUCTURE_COMPLETED".equals(type)) value.addProperty("structure_id", id); else value.addProperty("template_id", id); method_25426(); });
            }));
        }
        // Variable keys referenced by the arena's quest steps (activation conditions and zone trigger actions).
        private static Set<String> variableKeys(ArenaDefinition arena) {
            // Sorted and free of duplicates, so a key written by several steps appears once in
            // alphabetical order.
            Set<String> keys = new TreeSet<>();
            for (ArenaQuestStep step : arena.questSteps) {
                if (step.activationCondition != null && !str(step.activationCondition, "key", "").isBlank()) keys.add(str(step.activationCondition, "key", ""));
                if (step.zoneTriggerV2 != null) {
                    collectKeys(step.zoneTriggerV2.has("actions") ? step.zoneTriggerV2.getAsJsonArray("actions") : new JsonArray(), keys);
                    collectKeys(step.zoneTriggerV2.has("exit_actions") ? step.zoneTriggerV2.getAsJsonArray("exit_actions") : new JsonArray(), keys);
                }
            }
            return keys;
        }
        private static void collectKeys(JsonArray rows, Set<String> keys) {
            for (JsonElement element : rows) if (element.isJsonObject()) {
                JsonObject action = element.getAsJsonObject(); JsonObject config = action.has("config") && action.get("config").isJsonObject() ? action.getAsJsonObject("config") : new JsonObject();
                String type = str(action, "type", "");
                if (Set.of("SET_VARIABLE", "INCREMENT_COUNTER").contains(type) && !str(config, "key", "").isBlank()) keys.add(str(config, "key", ""));
                // Descends into both branches of CONDITION actions so keys set only inside nested
                // branches are still offered.
                if ("CONDITION".equals(type)) for (String branch : List.of("if_actions", "else_actions")) if (config.has(branch) && config.get(branch).isJsonArray()) collectKeys(config.getAsJsonArray(branch), keys);
            }
        }
        /**
         * The selection screen gets this editor as its parent, so choosing or backing out returns
         * here and re-runs init.
         */
        private void open(List<LibrarySelectionScreen.SelectionItem> rows, Consumer<String> chosen) { field_22787.method_1507(new AdminSelectionScreen(this, "Sélection conditionnelle", rows, chosen)); }
        /**
         * A blank primary id blocks saving for every type except the badge count, whose primary
         * field is a quantity. The caller receives a fresh copy.
         */
        private void save() { sync(); String type = str(value, "type", "VARIABLE"); String id = primary(value, type); if (!"OFFICIAL_BADGE_COUNT".equals(type) && id.isBlank()) { error = "Sélection ou clé obligatoire"; return; } callback.accept(value.deepCopy()); field_22787.method_1507(parent); }
        @Override public void method_25394(class_332 context, int mx, int my, float delta) { super.method_25420(context, mx, my, delta); LeagueUI.panel(context, px, py, w, h, 1f); context.method_25303(field_22793, "§d§lCONDITION · " + str(value, "type", "VARIABLE"), px + 20, py + 16, -1); String type = str(value, "type", "VARIABLE"); context.method_51433(field_22793, "§7" + firstLabel(type), px + 20, py + 94, -1, false); if (second.field_22764) context.method_51433(field_22793, "§7Quantité / valeur", px + 20, py + 126, -1, false); if (!error.isBlank()) context.method_51433(field_22793, "§c" + error, px + 20, py + 235, -1, false); super.method_25394(context, mx, my, delta); }
        @Override public void method_25420(class_332 context, int mx, int my, float delta) {}
        /**
         * Text is capped at 180 characters.
         */
        private class_342 field(int y, String text) { class_342 input = new class_342(field_22793, px + 165, y, 330, 20, class_2561.method_43473()); input.method_1880(180); input.method_1852(text); method_37063(input); return input; }
        private class_4185 button(int x, int y, int width, String text, Consumer<class_4185> action) { class_4185 b = class_4185.method_46430(class_2561.method_43470(text), value -> action.accept(value)).method_46434(x, y, width, 20).method_46431(); method_37063(b); return b; }
        /**
         * Badge count and badge slot fall back to "1", matching the defaults that defaults writes.
         */
        private static String primary(JsonObject v, String type) { return switch (type) { case "VARIABLE" -> str(v, "key", ""); case "STEP" -> str(v, "step_id", ""); case "VELNEZA_ITEM" -> str(v, "template_id", ""); case "STRUCTURE_ITEM" -> str(v, "definition_id", ""); case "OFFICIAL_BADGE_COUNT" -> str(v, "quantity", "1"); case "OFFICIAL_BADGE" -> str(v, "badge_slot", "1"); default -> str(v, "structure_id", ""); }; }
        private static String secondary(JsonObject v, String type) { return switch (type) { case "VARIABLE" -> str(v, "value", ""); case "VELNEZA_ITEM", "STRUCTURE_ITEM" -> str(v, "quantity", "1"); default -> ""; }; }
        private static String firstLabel(String type) { return switch (type) { case "VARIABLE" -> "Clé de variable"; case "STEP" -> "Étape Structure"; case "VELNEZA_ITEM" -> "Objet Backpack VelneZa"; case "STRUCTURE_ITEM" -> "Objet virtuel Structure"; case "OFFICIAL_BADGE_COUNT" -> "Nombre de badges"; case "OFFICIAL_BADGE" -> "Badge officiel 1–8"; default -> "Structure terminée"; }; }
        /**
         * Maps the stored state or boolean to the label shown on the "Attendu" button.
         */
        private static String expected(JsonObject v, String type) { return "STEP".equals(type) ? str(v, "state", "COMPLETED") : "OFFICIAL_BADGE".equals(type) ? (bool(v, "owned", true) ? "possédé" : "absent") : (bool(v, "completed", true) ? "réussie" : "non réussie"); }
        /**
         * Text that does not parse as an integer stores the fallback, for example "abc" becomes 1.
         */
        private static void number(JsonObject v, String key, String raw, int fallback) { try { v.addProperty(key, Integer.parseInt(raw)); } catch (Exception ignored) { v.addProperty(key, fallback); } }
        // Stores booleans and numbers as typed JSON values, anything else as a string.
        private static void scalar(JsonObject v, String key, String raw) { if ("true".equalsIgnoreCase(raw) || "false".equalsIgnoreCase(raw)) v.addProperty(key, Boolean.parseBoolean(raw)); else try { v.addProperty(key, Double.parseDouble(raw)); } catch (Exception ignored) { v.addProperty(key, raw); } }
        /**
         * Returns the entry after current, wrapping from last to first, or the first entry when
         * current is not in the array. With the item operators, GTE gives LTE and LTE gives EQ.
         */
        private static String cycle(String[] values, String current) { for (int i=0;i<values.length;i++) if (values[i].equals(current)) return values[(i+1)%values.length]; return values[0]; }
        private static String str(JsonObject o, String k, String f) { try { return o.has(k) && !o.get(k).isJsonNull() ? o.get(k).getAsString() : f; } catch (Exception ignored) { return f; } }
        /**
         * Non-boolean or non-primitive values fall back instead of throwing.
         */
        private static boolean bool(JsonObject o, String k, boolean f) { try { return o.has(k) ? o.get(k).getAsBoolean() : f; } catch (Exception ignored) { return f; } }
        /**
         * Closing returns to the parent without calling the callback, exactly like "Annuler".
         */
        @Override public void method_25419() { field_22787.method_1507(parent); }
        @Override public boolean method_25421() { return false; }
    }
}
