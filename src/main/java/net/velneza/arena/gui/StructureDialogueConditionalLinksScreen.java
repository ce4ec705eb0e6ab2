/*
 * Lists a dialogue node's choices or its condition branches, depending on the choices flag, and
 * edits them directly on the node. Adding an entry first asks for a target through a selection
 * screen that leaves out the node's own id. It then appends the entry and opens either the text
 * editor (choices) or the condition editor (branches). Results from the condition editor are
 * written back into the entry's conditionJson by index. Since every edit changes the node at once,
 * Retour undoes nothing, and Appliquer only adds the callback run.
 */
package net.velneza.arena.gui;

import com.google.gson.JsonObject;

import java.util.List;
import java.util.UUID;
import java.util.function.Consumer;

import net.velneza.client.gui.AdminSelectionScreen;
import net.velneza.client.gui.LeagueUI;
import net.velneza.client.gui.LibrarySelectionScreen;
import net.velneza.npc.DialogueData;
import net.minecraft.class_2561;
import net.minecraft.class_332;
import net.minecraft.class_4185;
import net.minecraft.class_437;

final class StructureDialogueConditionalLinksScreen extends class_437 {
    /**
     * targets holds the candidate node ids for links. selected and scroll index into whichever
     * list the choices flag picks.
     */
    private final class_437 parent; private final DialogueData.DialogueNode node; private final List<String> targets; private final boolean choices; private final Runnable callback; private int selected = -1, scroll; private int px, py, w = 550, h = 320; private static final int PAGE_SIZE = 7;
    StructureDialogueConditionalLinksScreen(class_437 parent, DialogueData.DialogueNode node, List<String> targets, boolean choices, Runnable callback) { super(class_2561.method_43470("Conditions Dialogue V2")); this.parent = parent; this.node = node; this.targets = targets; this.choices = choices; this.callback = callback; }
    /**
     * Clamps scroll to between 0 and size minus PAGE_SIZE, so a shortened list still shows a full
     * last page.
     */
    @Override protected void method_25426() { this.method_37067(); px = field_22789 / 2 - w / 2; py = field_22790 / 2 - h / 2; scroll = Math.max(0, Math.min(scroll, Math.max(0, size() - PAGE_SIZE)));
        button(px + 20, py + 40, choices ? 85 : 110, choices ? "+ Choix" : "+ Branche", b -> add());
        // index is captured when the buttons are built. Choices get a text button that branches
        // lack, and Supprimer removes from whichever list is active.
        if (selected >= 0 && selected < size()) { int index = selected; if (choices) { button(px + 110, py + 40, 90, "Textes FR/EN", b -> editText()); button(px + 205, py + 40, 100, "Condition…", b -> condition()); button(px + 310, py + 40, 90, "Cible", b -> target()); button(px + 405, py + 40, 80, "Supprimer", b -> { node.choices.remove(index); selected = -1; method_25426(); }); } else { button(px + 140, py + 40, 120, "Condition…", b -> condition()); button(px + 270, py + 40, 110, "Changer cible", b -> target()); button(px + 390, py + 40, 100, "Supprimer", b -> { node.conditionBranches.remove(index); selected = -1; method_25426(); }); } }
        // Appliquer runs the callback before returning. Retour returns without it, but the changes
        // stay on the node.
        button(px + 20, py + h - 30, 100, "Appliquer", b -> { callback.run(); field_22787.method_1507(parent); }); button(px + w - 120, py + h - 30, 100, "Retour", b -> field_22787.method_1507(parent));
    }
    private int size() { return choices ? node.choices.size() : node.conditionBranches.size(); }
    /**
     * Choices are capped at 16 and branches at 32. Because && binds tighter than ||, each cap
     * applies only in its own mode. The entry is created inside the picker callback, so only once
     * a target id is delivered. The choice id is "choice_" plus the first 8 hex characters of a
     * random UUID with its dashes removed.
     */
    private void add() { if (choices && node.choices.size() >= 16 || !choices && node.conditionBranches.size() >= 32) return; chooseTarget(id -> { if (choices) { DialogueData.Choice c = new DialogueData.Choice(); c.id = "choice_" + UUID.randomUUID().toString().replace("-", "").substring(0, 8); c.text = "Nouveau choix"; c.textEn = "New choice"; c.nextNodeId = id; node.choices.add(c); } else { DialogueData.ConditionBranch b = new DialogueData.ConditionBranch(); b.nextNodeId = id; node.conditionBranches.add(b); } selected = size() - 1; scroll = Math.max(0, size() - PAGE_SIZE); if (choices) editText(); else condition(); }); }
    /**
     * The callback re-runs init, so the row text is refreshed after editing.
     */
    private void editText() { if (!choices || selected < 0 || selected >= size()) return; int index = selected; field_22787.method_1507(new StructureDialogueChoiceTextScreen(this, node.choices.get(index), this::method_25426)); }
    /**
     * The index check guards against the list having shrunk before the editor returns. An empty
     * result, which the editor gives when no conditions are left, is rendered as "toujours".
     */
    private void condition() { if (selected < 0 || selected >= size()) return; int index = selected; JsonObject current = choices ? node.choices.get(index).conditionJson : node.conditionBranches.get(index).conditionJson; field_22787.method_1507(new StructureDialogueConditionScreen(this, current, value -> { if (index < size()) { if (choices) node.choices.get(index).conditionJson = value; else node.conditionBranches.get(index).conditionJson = value; } method_25426(); })); }
    /**
     * The new target replaces nextNodeId only while the entry at index still exists.
     */
    private void target() { if (selected < 0 || selected >= size()) return; int index = selected; chooseTarget(id -> { if (index < size()) { if (choices) node.choices.get(index).nextNodeId = id; else node.conditionBranches.get(index).nextNodeId = id; } method_25426(); }); }
    /**
     * The node's own id is filtered out, so no entry can link back to its own node.
     */
    private void chooseTarget(Consumer<String> callback) { List<LibrarySelectionScreen.SelectionItem> rows = targets.stream().filter(id -> !id.equals(node.id)).map(id -> new LibrarySelectionScreen.SelectionItem(id, id, "Nœud Dialogue")).toList(); field_22787.method_1507(new AdminSelectionScreen(this, "Nœud cible", rows, callback)); }
    private class_4185 button(int x, int y, int width, String label, Consumer<class_4185> action) { class_4185 b = class_4185.method_46430(class_2561.method_43470(label), action::accept).method_46434(x, y, width, 20).method_46431(); method_37063(b); return b; }
    /**
     * Rows start at py+78 with a 28-pixel stride and a 22-pixel height, and the hit area spans the
     * panel minus 20-pixel margins.
     */
    @Override public boolean method_25402(double mx, double my, int b) { int y = py + 78; for (int row = 0; row < PAGE_SIZE && scroll + row < size(); row++) { if (mx >= px + 20 && mx <= px + w - 20 && my >= y && my <= y + 22) { selected = scroll + row; method_25426(); return true; } y += 28; } return super.method_25402(mx, my, b); }
    @Override public boolean method_25401(double mx, double my, double horizontal, double amount) { scroll = Math.max(0, Math.min(Math.max(0, size() - PAGE_SIZE), scroll + (amount < 0 ? 1 : -1))); return true; }
    /**
     * An entry counts as conditioned when its conditionJson has any property. The range label
     * appears only once there are more entries than PAGE_SIZE.
     */
    @Override public void method_25394(class_332 g, int mx, int my, float pt) { super.method_25420(g, mx, my, pt); LeagueUI.panel(g, px, py, w, h, 1.0f); g.method_25303(field_22793, choices ? "§b§lCHOIX CONDITIONNELS" : "§b§lBRANCHES CONDITIONNELLES", px + 20, py + 15, -1); int y = py + 78; for (int row = 0; row < PAGE_SIZE && scroll + row < size(); row++) { int index = scroll + row; String text; String target; boolean hasCondition; if (choices) { DialogueData.Choice c = node.choices.get(index); text = c.text + " / " + c.textEn; target = c.nextNodeId; hasCondition = !c.conditionJson.entrySet().isEmpty(); } else { DialogueData.ConditionBranch b = node.conditionBranches.get(index); text = "Branche " + (index + 1); target = b.nextNodeId; hasCondition = !b.conditionJson.entrySet().isEmpty(); } LeagueUI.listRow(g, px + 20, y, w - 40, 22, index == selected, 1.0f); g.method_51433(field_22793, "§f" + text + " §8→ §b" + target + (hasCondition ? " §d· condition" : " §7· toujours"), px + 28, y + 6, -1, false); y += 28; } if (size() > PAGE_SIZE) g.method_51433(field_22793, "§8Molette · " + (scroll + 1) + "-" + Math.min(size(), scroll + PAGE_SIZE) + "/" + size(), px + 420, py + 266, -1, false); super.method_25394(g, mx, my, pt); }
    @Override public void method_25420(class_332 g, int mx, int my, float pt) {}
    /**
     * Closing behaves like Retour and skips the callback.
     */
    @Override public void method_25419() { field_22787.method_1507(parent); }
    @Override public boolean method_25421() { return false; }
}
