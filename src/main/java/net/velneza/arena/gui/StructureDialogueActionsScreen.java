/*
 * Edits the actions of one dialogue node on a working copy, so nothing reaches the node until the
 * user confirms. The constructor copies each node action into a local list. The list is drawn
 * seven rows at a time: clicking a row selects it and the wheel scrolls it. The add, modify,
 * condition and delete buttons change only the copy. The editor and condition sub-screens return
 * their results through callbacks that write into the copy and rebuild the layout. Only
 * "Appliquer" hands the list to the caller's callback; "Annuler" and closing return to the parent
 * without it.
 */
package net.velneza.arena.gui;

import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.function.Consumer;

import net.velneza.client.gui.LeagueUI;
import net.velneza.npc.DialogueData;
import net.minecraft.class_2561;
import net.minecraft.class_332;
import net.minecraft.class_4185;
import net.minecraft.class_437;

final class StructureDialogueActionsScreen extends class_437 {
    /**
     * Rows visible at once; it also sets the highest scroll offset, actions.size() minus 7.
     */
    private static final int PAGE_SIZE = 7;
    private final class_437 parent;
    private final DialogueData.DialogueNode node;
    private final Consumer<List<DialogueData.NodeAction>> callback;
    private final List<DialogueData.NodeAction> actions = new ArrayList<>();
    /**
     * Index into actions of the highlighted row, or -1 when none is selected.
     */
    private int selected = -1;
    /**
     * Index of the first visible row.
     */
    private int scroll = 0;
    private int px, py, w = 570, h = 340;

    StructureDialogueActionsScreen(class_437 parent,
                                   DialogueData.DialogueNode node,
                                   Consumer<List<DialogueData.NodeAction>> callback) {
        super(class_2561.method_43470("Actions Dialogue V2"));
        this.parent = parent;
        this.node = node;
        this.callback = callback;
        // Each action is copied rather than shared, so edits made here leave node.actions
        // untouched if the user cancels.
        for (DialogueData.NodeAction action : node.actions) {
            actions.add(DialogueData.NodeAction.fromJson(actionJson(action)));
        }
    }

    @Override
    protected void method_25426() {
        method_37067();
        px = field_22789 / 2 - w / 2;
        py = field_22790 / 2 - h / 2;
        // Re-clamped on every rebuild because deletes shrink the list; with 10 actions the offset
        // stays within 0..3.
        scroll = Math.max(0, Math.min(scroll,
                Math.max(0, actions.size() - PAGE_SIZE)));
        button(px + 20, py + 40, 100, "+ Action", button -> {
            // At 64 actions further clicks are silently ignored.
            if (actions.size() >= 64) return;
            DialogueData.NodeAction action = new DialogueData.NodeAction();
            action.actionId = UUID.randomUUID().toString();
            action.type = "SHOW_MESSAGE";
            action.trigger = "ON_ENTER";
            action.payload.addProperty("text_fr", "Message");
            action.payload.addProperty("text_en", "Message");
            actions.add(action);
            selected = actions.size() - 1;
            // Jumps to the bottom so the new row is visible: with 9 actions the offset becomes 2,
            // showing rows 2 to 8.
            scroll = Math.max(0, actions.size() - PAGE_SIZE);
            edit();
        });
        if (selected >= 0 && selected < actions.size()) {
            // Captured for the lambdas below; the layout is rebuilt whenever selected changes, so
            // this index matches the current selection.
            final int index = selected;
            button(px + 130, py + 40, 100, "Modifier", button -> edit());
            button(px + 240, py + 40, 110, "Condition…", button -> {
                DialogueData.NodeAction action = actions.get(index);
                field_22787.method_1507(new StructureDialogueConditionScreen(
                        this, action.conditionJson, condition -> {
                            action.conditionJson = condition;
                            method_25426();
                        }));
            });
            button(px + 360, py + 40, 100, "Supprimer", button -> {
                // Indices after the removed one shift down, so the selection is cleared and the
                // rebuild drops the buttons that need one.
                actions.remove(index);
                selected = -1;
                method_25426();
            });
        }
        button(px + 20, py + h - 30, 120, "Appliquer", button -> {
            // The callback receives the working list itself, not another copy.
            callback.accept(actions);
            field_22787.method_1507(parent);
        });
        button(px + w - 140, py + h - 30, 120, "Annuler",
                button -> field_22787.method_1507(parent));
    }

    /**
     * Does nothing without a valid selection; the editor's result replaces the entry at the same
     * index.
     */
    private void edit() {
        if (selected < 0 || selected >= actions.size()) return;
        final int index = selected;
        field_22787.method_1507(new StructureDialogueActionEditorScreen(
                this, node, actions.get(index), updated -> {
                    actions.set(index, updated);
                    method_25426();
                }));
    }

    private class_4185 button(int x, int y, int width, String text, Consumer<class_4185> action) {
        class_4185 button = class_4185.method_46430(class_2561.method_43470(text), value -> action.accept(value))
                .method_46434(x, y, width, 20).method_46431();
        method_37063(button);
        return button;
    }

    @Override
    public boolean method_25402(double mx, double my, int button) {
        // Mirrors the row layout in method_25394: 22-pixel rows every 28 pixels from py + 78. For
        // example, my = py + 110 falls in row 1 and selects scroll + 1. Clicks in the 6-pixel gaps
        // go to the superclass.
        int yy = py + 78;
        for (int row = 0; row < PAGE_SIZE && scroll + row < actions.size(); row++) {
            if (mx >= px + 20 && mx <= px + w - 20 && my >= yy && my <= yy + 22) {
                selected = scroll + row;
                method_25426();
                return true;
            }
            yy += 28;
        }
        return super.method_25402(mx, my, button);
    }

    @Override
    public boolean method_25401(double mx, double my, double horizontal,
                                double vertical) {
        // Wheel down (negative vertical) advances one row and wheel up goes back one, clamped to
        // 0..size-7; the event is always reported as handled.
        scroll = Math.max(0, Math.min(Math.max(0, actions.size() - PAGE_SIZE),
                scroll + (vertical < 0 ? 1 : -1)));
        return true;
    }

    @Override
    public void method_25394(class_332 g, int mx, int my, float d) {
        // The background is painted here, because the override of method_25420 below draws
        // nothing.
        super.method_25420(g, mx, my, d);
        LeagueUI.panel(g, px, py, w, h, 1f);
        g.method_25303(field_22793, "§d§lACTIONS STRUCTURE V2", px + 20, py + 15, -1);
        int yy = py + 78;
        for (int row = 0; row < PAGE_SIZE && scroll + row < actions.size(); row++) {
            int i = scroll + row;
            DialogueData.NodeAction action = actions.get(i);
            LeagueUI.listRow(g, px + 20, yy, w - 40, 22, i == selected, 1f);
            // Shows type and trigger. AFTER_LINE adds the 1-based line (lineIndex 2 shows "3"),
            // ON_CHOICE adds the choice id, and a non-empty condition object adds a marker.
            g.method_51433(field_22793, "§f" + action.type + " §8· §b" + action.trigger
                            + ("AFTER_LINE".equals(action.trigger)
                            ? " " + (action.lineIndex + 1)
                            : ("ON_CHOICE".equals(action.trigger)
                            ? " " + action.choiceId : ""))
                            + (action.conditionJson.entrySet().isEmpty()
                            ? "" : " §d· condition"),
                    px + 28, yy + 6, -1, false);
            yy += 28;
        }
        if (actions.isEmpty()) {
            g.method_51433(field_22793, "§8(Aucune action)", px + 30, py + 90, -1, false);
        } else if (actions.size() > PAGE_SIZE) {
            // Range shown as 1-based, for example scroll 3 of 10 actions gives "4-10/10".
            g.method_51433(field_22793, "§8Molette · " + (scroll + 1) + "-"
                            + Math.min(actions.size(), scroll + PAGE_SIZE)
                            + "/" + actions.size(),
                    px + 440, py + 286, -1, false);
        }
        super.method_25394(g, mx, my, d);
    }

    @Override
    public void method_25420(class_332 g, int mx, int my, float d) {}

    // Copies an action by round-tripping it through the dialogue JSON serializer.
    private static JsonObject actionJson(DialogueData.NodeAction action) {
        // The temporary node and data exist only so the serializer can run; the path below reads
        // back the single action added.
        DialogueData.DialogueNode temp = new DialogueData.DialogueNode();
        temp.id = "copy";
        temp.actions.add(action);
        DialogueData data = new DialogueData();
        data.nodes.add(temp);
        JsonObject root = data.toJsonObject();
        return root.getAsJsonArray("nodes").get(0).getAsJsonObject()
                .getAsJsonArray("actions").get(0).getAsJsonObject();
    }

    @Override
    public void method_25419() {
        // Closing returns to the parent and discards the working copy, like "Annuler".
        field_22787.method_1507(parent);
    }

    @Override
    public boolean method_25421() {
        // Returning false keeps the game from pausing while this screen is open.
        return false;
    }
}
