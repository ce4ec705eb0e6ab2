/*
 * Edits a JSON condition tree in which each group has an "op" of ALL, ANY or NOT and a
 * "conditions" array, and each member without "op" is a leaf condition. The constructor turns a
 * copy of the source into a root group. path holds the child indices from the root to the group on
 * screen, and group() walks that path on every call, so init, clicks, scrolling and rendering all
 * act on the same group. Each action changes the tree in place and then re-runs init to rebuild
 * the buttons. Valider passes the result to the callback and returns to the parent screen.
 */
package net.velneza.arena.gui;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import net.velneza.client.gui.LeagueUI;
import net.minecraft.class_2561;
import net.minecraft.class_332;
import net.minecraft.class_4185;
import net.minecraft.class_437;

final class StructureDialogueConditionScreen extends class_437 {
    /**
     * path holds at most three indices because addGroup and Ouvrir both stop at three, which gives
     * four levels. selected indexes the current group's conditions, with -1 meaning none. scroll
     * is the first visible row of PAGE_SIZE rows.
     */
    private final class_437 parent; private final Consumer<JsonObject> callback; private final JsonObject root; private final List<Integer> path = new ArrayList<>(); private int selected = -1, scroll; private int px, py, w = 560, h = 340; private static final int PAGE_SIZE = 7;
    /**
     * normalize deep-copies the source in both branches, so edits never reach the caller's object
     * until Valider passes a copy back.
     */
    StructureDialogueConditionScreen(class_437 parent, JsonObject source, Consumer<JsonObject> callback) { super(class_2561.method_43470("Conditions Dialogue V2")); this.parent = parent; this.callback = callback; this.root = normalize(source); }
    // A source without "op" is a single condition (or nothing): wrap it in a root ALL group.
    private static JsonObject normalize(JsonObject source) { if (source == null || !source.has("op")) { JsonObject out = new JsonObject(); out.addProperty("op", "ALL"); JsonArray array = new JsonArray(); if (source != null && !source.entrySet().isEmpty()) array.add(source.deepCopy()); out.add("conditions", array); return out; } JsonObject out = source.deepCopy(); if (!out.has("conditions") || !out.get("conditions").isJsonArray()) out.add("conditions", new JsonArray()); return out; }
    /**
     * The walk stops at the first index that is out of range or not an object and returns the last
     * group it reached. Example: path [1,0] returns root.conditions[1].conditions[0].
     */
    private JsonObject group() { JsonObject current = root; for (int index : path) { JsonArray array = current.getAsJsonArray("conditions"); if (index < 0 || index >= array.size() || !array.get(index).isJsonObject()) break; current = array.get(index).getAsJsonObject(); } return current; }
    /**
     * Clamps scroll to between 0 and size minus PAGE_SIZE. Example: with 10 members and scroll 5,
     * scroll becomes 3.
     */
    @Override protected void method_25426() { this.method_37067(); px = field_22789 / 2 - w / 2; py = field_22790 / 2 - h / 2; JsonObject g = group(); scroll = Math.max(0, Math.min(scroll, Math.max(0, g.getAsJsonArray("conditions").size() - PAGE_SIZE)));
        String op = str(g, "op", "ALL");
        // Cycles ALL, ANY, NOT, then back to ALL. Switching to NOT keeps only the first member,
        // and addLeaf and addGroup refuse to add to a NOT group that already has one.
        button(px + 20, py + 40, 180, "Groupe : " + label(op), b -> { g.addProperty("op", next(op)); if ("NOT".equals(str(g, "op", ""))) { JsonArray array = g.getAsJsonArray("conditions"); while (array.size() > 1) array.remove(array.size() - 1); } method_25426(); });
        // Parent removes the last path index and resets the selection and scroll. At the root it
        // only resets them.
        button(px + 205, py + 40, 100, "+ Condition", b -> addLeaf()); button(px + 310, py + 40, 105, "+ Sous-groupe", b -> addGroup()); button(px + 420, py + 40, 120, path.isEmpty() ? "Racine" : "← " + "Parent", b -> { if (!path.isEmpty()) path.remove(path.size() - 1); selected = -1; scroll = 0; method_25426(); });
        // An empty root returns an empty JsonObject rather than an empty ALL group. Effacer clears
        // the whole tree, not just the current group, and goes back to the root.
        button(px + 20, py + h - 30, 100, "Valider", b -> { callback.accept(root.getAsJsonArray("conditions").isEmpty() ? new JsonObject() : root.deepCopy()); field_22787.method_1507(parent); }); button(px + 130, py + h - 30, 100, "Effacer", b -> { while (!root.getAsJsonArray("conditions").isEmpty()) root.getAsJsonArray("conditions").remove(0); path.clear(); selected = -1; scroll = 0; method_25426(); }); button(px + w - 120, py + h - 30, 100, "Annuler", b -> field_22787.method_1507(parent));
        // index and value are captured when the buttons are built. Ouvrir descends only while path
        // has fewer than three entries. Modifier replaces the entry at index with the edited leaf.
        if (selected >= 0 && selected < g.getAsJsonArray("conditions").size()) { int index = selected; JsonObject value = g.getAsJsonArray("conditions").get(index).getAsJsonObject(); button(px + 280, py + h - 30, 80, value.has("op") ? "Ouvrir" : "Modifier", b -> { if (value.has("op")) { if (path.size() < 3) { path.add(index); selected = -1; scroll = 0; method_25426(); } } else field_22787.method_1507(new StructureDialogueConditionLeafScreen(this, value, updated -> { g.getAsJsonArray("conditions").set(index, updated); method_25426(); })); }); button(px + 365, py + h - 30, 80, "Supprimer", b -> { g.getAsJsonArray("conditions").remove(index); selected = -1; method_25426(); }); }
    }
    /**
     * Refuses to add once the whole tree holds 32 leaves, or when the current group is NOT and
     * already has a member. The new leaf is selected and scrolled into view, then opened for
     * editing at once. Example: with 9 members, scroll becomes 2, which shows rows 3 to 9. The
     * callback writes back only while index is still in range.
     */
    private void addLeaf() { if (count(root) >= 32) return; JsonObject leaf = new JsonObject(); leaf.addProperty("type", "VARIABLE"); leaf.addProperty("key", "dialogue.flag"); leaf.addProperty("operator", "EQ"); leaf.addProperty("value", true); JsonArray array = group().getAsJsonArray("conditions"); if ("NOT".equals(str(group(), "op", "")) && !array.isEmpty()) return; array.add(leaf); selected = array.size() - 1; scroll = Math.max(0, array.size() - PAGE_SIZE); int index = selected; field_22787.method_1507(new StructureDialogueConditionLeafScreen(this, leaf, updated -> { if (index < array.size()) array.set(index, updated); method_25426(); })); }
    /**
     * After the group is added, path moves straight into the new empty group, so the next
     * additions go inside it.
     */
    private void addGroup() { if (path.size() >= 3 || count(root) >= 32) return; JsonObject group = new JsonObject(); group.addProperty("op", "ALL"); group.add("conditions", new JsonArray()); JsonArray array = group().getAsJsonArray("conditions"); if ("NOT".equals(str(group(), "op", "")) && !array.isEmpty()) return; array.add(group); selected = array.size() - 1; path.add(selected); selected = -1; scroll = 0; method_25426(); }
    /**
     * Builds a 20-pixel-high button at the given position and adds it to the screen.
     */
    private class_4185 button(int x, int y, int width, String label, Consumer<class_4185> action) { class_4185 b = class_4185.method_46430(class_2561.method_43470(label), action::accept).method_46434(x, y, width, 20).method_46431(); method_37063(b); return b; }
    /**
     * Rows start at py+82 and are 28 pixels apart but only 22 high, so clicks in the gaps select
     * nothing. Example: a click at py+120 hits row 1, so selected becomes scroll+1. Clicks outside
     * the rows fall through to the base handler.
     */
    @Override public boolean method_25402(double mx, double my, int b) { int x = px + 20, y = py + 82; JsonArray array = group().getAsJsonArray("conditions"); for (int row = 0; row < PAGE_SIZE && scroll + row < array.size(); row++) { int yy = y + row * 28; if (mx >= x && mx <= x + w - 40 && my >= yy && my <= yy + 22) { selected = scroll + row; method_25426(); return true; } } return super.method_25402(mx, my, b); }
    /**
     * Each wheel event moves one row. A negative amount scrolls down, and the result is clamped to
     * the same range that init uses.
     */
    @Override public boolean method_25401(double mx, double my, double horizontal, double amount) { JsonArray array = group().getAsJsonArray("conditions"); int total = Math.max(0, array.size() - PAGE_SIZE); scroll = Math.max(0, Math.min(total, scroll + (amount < 0 ? 1 : -1))); return true; }
    /**
     * Draws the background itself before the panel. The header shows the depth as path size plus
     * one out of four, and the leaf count across the whole tree out of 32.
     */
    @Override public void method_25394(class_332 g, int mx, int my, float pt) { super.method_25420(g, mx, my, pt); LeagueUI.panel(g, px, py, w, h, 1.0f); g.method_25303(field_22793, "§b§lCONDITIONS STRUCTURE V2", px + 20, py + 15, -1); g.method_51433(field_22793, "§7Niveau " + (path.size() + 1) + "/4 · " + label(str(group(), "op", "ALL")) + " · " + count(root) + "/32", px + 220, py + 16, -1, false); JsonArray array = group().getAsJsonArray("conditions"); int y = py + 82;
        // A group row shows its number of direct members, not its nested leaf count.
        for (int row = 0; row < PAGE_SIZE && scroll + row < array.size(); row++) { int index = scroll + row; JsonObject c = array.get(index).getAsJsonObject(); LeagueUI.listRow(g, px + 20, y, w - 40, 22, index == selected, 1.0f); g.method_51433(field_22793, c.has("op") ? "§d▸ Groupe " + label(str(c, "op", "ALL")) + " · " + c.getAsJsonArray("conditions").size() + " règle(s)" : "§f• " + summary(c), px + 28, y + 6, -1, false); y += 28; }
        // Example of the range label: 10 members with scroll 3 show "4-10/10". The base render
        // runs last so the buttons draw over the panel.
        if (array.isEmpty()) g.method_51433(field_22793, "§8(Aucune condition : toujours vrai)", px + 30, py + 95, -1, false); else if (array.size() > PAGE_SIZE) g.method_51433(field_22793, "§8Molette · " + (scroll + 1) + "-" + Math.min(array.size(), scroll + PAGE_SIZE) + "/" + array.size(), px + 445, py + 286, -1, false); super.method_25394(g, mx, my, pt); }
    // Empty: the render draws the background itself, first, so the base render draws none over the panel.
    @Override public void method_25420(class_332 g, int mx, int my, float pt) {}
    /**
     * Fields are chosen by type. A missing or unknown type uses the VARIABLE form of key, operator
     * and value, and each missing field shows its default.
     */
    private static String summary(JsonObject c) { String type = str(c, "type", "VARIABLE"); return switch (type) { case "ITEM" -> "Objet " + str(c, "definition_id", "") + " " + str(c, "operator", "GTE") + " " + integer(c, "quantity", 1); case "STEP" -> "Étape " + str(c, "step_id", "") + " · " + str(c, "state", "COMPLETED"); case "VISIBILITY" -> str(c, "component_kind", "NPC") + " " + str(c, "component_id", "") + " · " + str(c, "state", "VISIBLE"); case "DIALOGUE_STATE" -> "Dialogue " + str(c, "dialogue_id", "") + " · " + str(c, "state", "COMPLETED"); default -> str(c, "key", "") + " " + str(c, "operator", "EQ") + " " + str(c, "value", ""); }; }
    // Counts leaf conditions, descending into nested groups.
    private static int count(JsonObject parent) { int total = 0; if (!parent.has("conditions") || !parent.get("conditions").isJsonArray()) return 0; for (JsonElement element : parent.getAsJsonArray("conditions")) { if (element.isJsonObject() && element.getAsJsonObject().has("op")) total += count(element.getAsJsonObject()); else total++; } return total; }
    /**
     * Any op other than ANY or NOT is labelled as ALL.
     */
    private static String label(String op) { return switch (op) { case "ANY" -> "AU MOINS UNE (OU)"; case "NOT" -> "NON"; default -> "TOUTES (ET)"; }; }
    /**
     * An unknown op moves on to ALL.
     */
    private static String next(String op) { return "ALL".equals(op) ? "ANY" : "ANY".equals(op) ? "NOT" : "ALL"; }
    /**
     * A missing key, a JSON null, or a value whose getAsString throws, such as an array, returns
     * the default.
     */
    private static String str(JsonObject o, String k, String d) { try { return o.has(k) && !o.get(k).isJsonNull() ? o.get(k).getAsString() : d; } catch (Exception ignored) { return d; } }
    private static int integer(JsonObject o, String k, int d) { try { return o.has(k) ? o.get(k).getAsInt() : d; } catch (Exception ignored) { return d; } }
    /**
     * Closing returns to the parent without calling the callback, so the edits are dropped.
     */
    @Override public void method_25419() { field_22787.method_1507(parent); }
    @Override public boolean method_25421() { return false; }
}
