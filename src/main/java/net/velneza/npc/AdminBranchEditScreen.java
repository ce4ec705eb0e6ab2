/*
 * Edits one dialogue condition branch: its condition expression and the id of the node it leads
 * to. Both values are copied into two text fields, and only saveAndClose writes them back to the
 * branch, trimmed, before returning to the parent screen. The Annuler button and method_25419
 * leave the branch as it was. The node picker opens a selection screen over data's nodes and
 * writes the chosen id into the field. When this screen is laid out again, method_25426 rebuilds
 * the widgets and carries the field text across. Preset and operator buttons only rewrite the
 * condition field's text.
 */
package net.velneza.npc;

import java.util.ArrayList;
import java.util.List;

import net.velneza.client.gui.AdminSelectionScreen;
import net.velneza.client.gui.LibrarySelectionScreen;
import net.velneza.client.phone.rendering.ModernRenderer;
import net.minecraft.class_2561;
import net.minecraft.class_332;
import net.minecraft.class_342;
import net.minecraft.class_4185;
import net.minecraft.class_437;

public class AdminBranchEditScreen extends class_437 {
    private final class_437 parent;
    /**
     * Edited in place: saveAndClose assigns its fields directly, so the parent sees the change
     * through this same object.
     */
    private final DialogueData.ConditionBranch branch;
    /**
     * Only read, to list node ids in the picker.
     */
    private final DialogueData data;

    /**
     * Panel size and top-left corner, set by method_25426 and reused by the draw method so the
     * drawing lines up with the widgets.
     */
    private int guiW, guiH, x, y;
    private class_342 conditionField;
    private class_342 nextNodeField;

    /**
     * Each row pairs the label shown on a pill with the text placed in the condition field on
     * click. Clicking replaces the whole field with the example, not with the placeholder form.
     */
    private static final String[][] CONDITION_PRESETS = {
        { "var:<name>==<val>", "var:talked==1" },
        { "var:<name>>=<val>", "var:money>=100" },
        { "has_item:<id>", "has_item:diamond" },
        { "quest_started:<id>", "quest_started:main_01" },
        { "quest_done:<id>", "quest_done:main_01" },
        { "quest_step:<id>==<n>", "quest_step:main_01==2" },
        { "level>=<n>", "level>=10" },
        { "NOT <cond>", "NOT var:talked==1" },
    };

    public AdminBranchEditScreen(class_437 parent, DialogueData.ConditionBranch branch, DialogueData data) {
        super(class_2561.method_43470("Éditer Branche Condition"));
        this.parent  = parent;
        this.branch  = branch;
        this.data    = data;
    }

    @Override
    protected void method_25426() {
        guiW = 380; guiH = 260;
        // Centres the 380 by 260 panel. With a width of 854, x is (854 - 380) / 2, which is 237.
        x = (this.field_22789 - guiW) / 2;
        y = (this.field_22790 - guiH) / 2;

        int widgetY = y + 48;
        int fieldX  = x + 130;
        // Fields start 130 px in from the panel's left edge and are 235 px wide, so they end 15 px
        // before its right edge.
        int fieldW  = guiW - 145;
        // Text typed or picked before a sub-screen opened is kept when the screen is shown again.
        class_342 oldCondition = conditionField, oldNext = nextNodeField;

        // Champ condition
        conditionField = new class_342(this.field_22793, fieldX, widgetY, fieldW, 16, class_2561.method_43470("Condition"));
        conditionField.method_1880(512);
        // Text from an earlier field comes first, then the branch value, then an empty string when
        // the condition is null.
        conditionField.method_1852(oldCondition != null ? oldCondition.method_1882() : branch.condition != null ? branch.condition : "");
        this.method_25429(conditionField);
        widgetY += 27;

        // Champ noeud cible + bouton List
        nextNodeField = new class_342(this.field_22793, fieldX, widgetY, fieldW - 55, 16, class_2561.method_43470("Noeud suivant"));
        nextNodeField.method_1880(128);
        nextNodeField.method_1852(oldNext != null ? oldNext.method_1882() : branch.nextNodeId != null ? branch.nextNodeId : "");
        this.method_25429(nextNodeField);

        // The node field is 55 px narrower, at 180 px, so this 50 px button at fieldX + 185 ends
        // at fieldX + 235, the same right edge as the condition field.
        this.method_37063(class_4185.method_46430(class_2561.method_43470("List..."),
            btn -> openNodeSelector())
            .method_46434(fieldX + fieldW - 50, widgetY - 1, 50, 18).method_46431());

        // Presets — pills cliquables
        int pillX = x + 15;
        int pillY = y + 100;
        int row = 0;
        for (String[] preset : CONDITION_PRESETS) {
            String label  = preset[0];
            String insert = preset[1];
            // Each pill is its label's width plus 8 px, capped at 175 px.
            int pillW = Math.min(this.field_22793.method_1727(label) + 8, 175);
            // Wraps when the pill would pass x + 365, 15 px inside the right edge, and the next
            // row starts at x + 15, 20 px lower. For example, a 90 px pill at x + 300 reaches x +
            // 390, which is past x + 365, so it moves down a row.
            if (pillX + pillW > x + guiW - 15) {
                pillX = x + 15;
                row++;
                pillY += 20;
            }
            final String ins = insert;
            this.method_37063(class_4185.method_46430(
                class_2561.method_43470("\u00a78" + label), btn -> conditionField.method_1852(ins))
                .method_46434(pillX, pillY, pillW, 14).method_46431());
            // Leaves a 4 px gap before the next pill.
            pillX += pillW + 4;
        }
        // Fixed at y + 165 however many pill rows wrapped above, matching the operator separator
        // drawn at y + 161.
        int opY = y + 165;

        // Boutons opérateurs rapides
        int opX = x + 15;
        // AND and OR append to the current text, so var:talked==1 becomes "var:talked==1 AND "
        // with the right-hand side left to type.
        this.method_37063(class_4185.method_46430(class_2561.method_43470("\u00a7eAND"),
            btn -> conditionField.method_1852(conditionField.method_1882() + " AND ")).method_46434(opX, opY, 50, 16).method_46431()); opX += 55;
        this.method_37063(class_4185.method_46430(class_2561.method_43470("\u00a7eOR"),
            btn -> conditionField.method_1852(conditionField.method_1882() + " OR ")).method_46434(opX, opY, 50, 16).method_46431()); opX += 55;
        // NOT prefixes the whole current text, so has_item:diamond becomes NOT has_item:diamond.
        this.method_37063(class_4185.method_46430(class_2561.method_43470("\u00a7eNOT"),
            btn -> conditionField.method_1852("NOT " + conditionField.method_1882())).method_46434(opX, opY, 50, 16).method_46431());
        // Clears only the condition field and leaves the node field alone.
        this.method_37063(class_4185.method_46430(class_2561.method_43470("\u00a7cEffacer"),
            btn -> conditionField.method_1852("")).method_46434(x + guiW - 80, opY, 65, 16).method_46431());

        // Footer
        int footerY = y + guiH - 25;
        this.method_37063(class_4185.method_46430(class_2561.method_43470(
            "\u00a7aSauvegarder"), btn -> saveAndClose())
            .method_46434(x + 20, footerY, 155, 20).method_46431());
        this.method_37063(class_4185.method_46430(class_2561.method_43470(
            "\u00a7cAnnuler"), btn -> {
                // Returns to the parent without writing to the branch, so edits made here are
                // dropped.
                if (this.field_22787 != null) this.field_22787.method_1507(this.parent);
            })
            .method_46434(x + guiW - 175, footerY, 155, 20).method_46431());
    }

    private void openNodeSelector() {
        List<LibrarySelectionScreen.SelectionItem> items = new ArrayList<>();
        // This entry has an empty id, so picking it empties the field and saveAndClose then stores
        // null as the next node.
        items.add(new LibrarySelectionScreen.SelectionItem("", "(Aucun)", "null"));
        for (DialogueData.DialogueNode n : data.nodes) {
            // Each node is listed with its id as both key and label, tagged with its upper-cased
            // node type.
            items.add(new LibrarySelectionScreen.SelectionItem(n.id, n.id, n.nodeType.toUpperCase()));
        }
        // The callback writes into the field that exists now. When this screen is laid out again,
        // method_25426 copies that text into the rebuilt field through oldNext.
        if (this.field_22787 != null) this.field_22787.method_1507(
            new AdminSelectionScreen(this, "Sélectionner Noeud Cible", items,
                id -> nextNodeField.method_1852(id)));
    }

    private void saveAndClose() {
        // The condition is stored trimmed and can end up as an empty string but never null, while
        // a blank node id becomes null. For example, "  main_02 " is saved as main_02 and "   " is
        // saved as null.
        branch.condition  = conditionField.method_1882().trim();
        branch.nextNodeId = nextNodeField.method_1882().trim().isEmpty()
            ? null : nextNodeField.method_1882().trim();
        if (this.field_22787 != null) this.field_22787.method_1507(this.parent);
    }

    @Override
    public void method_25394(class_332 ctx, int mx, int my, float delta) {
        // Drawn first so the fields and the buttons drawn by super land on top of the panel.
        ModernRenderer.drawGlassRect(ctx, x, y, guiW, guiH, 12, 0xE00D0D12);
        ModernRenderer.drawRoundedRectWithBorder(ctx, x, y, guiW, guiH, 12, 0x00000000, 0x30FFFFFF, 1);
        ModernRenderer.drawGlassRect(ctx, x, y, guiW, 28, 12, 0x502060A0);
        ctx.method_25300(this.field_22793,
            "\u00a7b\u27e8 Éditer Branche Condition \u27e9", x + guiW / 2, y + 9, -1);
        ctx.method_25294(x + 10, y + 29, x + guiW - 10, y + 30, 0x20FFFFFF);

        int labelX = x + 15;
        int labelY = y + 52;
        ctx.method_51433(this.field_22793, "\u00a77Expression:", labelX, labelY, -1, false);
        // The fields were registered with method_25429 rather than method_37063, so they are drawn
        // here by hand, while super draws only the buttons.
        conditionField.method_25394(ctx, mx, my, delta);
        ctx.method_51433(this.field_22793, "\u00a77Noeud Cible:", labelX, labelY + 27, -1, false);
        nextNodeField.method_25394(ctx, mx, my, delta);

        // Séparateur Presets
        labelY += 44;
        ctx.method_51433(this.field_22793,
            "\u00a78\u2500\u2500\u2500 Préréglages condition \u2500\u2500\u2500", labelX, labelY, -1, false);

        // Séparateur opérateurs (les boutons sont rendus par super.render)
        int opLabelY = y + 161;
        ctx.method_51433(this.field_22793,
            "\u00a78\u2500\u2500\u2500 Opérateurs \u2500\u2500\u2500", labelX, opLabelY, -1, false);

        ctx.method_51433(this.field_22793,
            "\u00a78Syntaxe: var:<nom>==<val> | has_item:<id> | quest_started:<id>",
            labelX, y + 188, 0xFF888888, false);

        super.method_25394(ctx, mx, my, delta);
    }

    @Override public void method_25420(class_332 ctx, int mouseX, int mouseY, float delta) {
        // Aucun fond par défaut
    }

    @Override
    public boolean method_25402(double mx, double my, int button) {
        // The condition field gets the click first, then the node field. The first one that takes
        // it gets focus and ends the call, and otherwise the default handling runs.
        if (conditionField.method_25402(mx, my, button)) { this.method_25395(conditionField); return true; }
        if (nextNodeField.method_25402(mx, my, button))  { this.method_25395(nextNodeField);  return true; }
        return super.method_25402(mx, my, button);
    }
    @Override
    public boolean method_25404(int keyCode, int scanCode, int modifiers) {
        // Keys follow the same order, and a key neither field consumes reaches the default
        // handling.
        if (conditionField.method_25404(keyCode, scanCode, modifiers)) return true;
        if (nextNodeField.method_25404(keyCode, scanCode, modifiers)) return true;
        return super.method_25404(keyCode, scanCode, modifiers);
    }
    @Override
    public boolean method_25400(char chr, int modifiers) {
        // Typed characters follow the same order as keys.
        if (conditionField.method_25400(chr, modifiers)) return true;
        if (nextNodeField.method_25400(chr, modifiers)) return true;
        return super.method_25400(chr, modifiers);
    }
    @Override public boolean method_25421() { return false; }
    @Override
    public void method_25419() {
        // Same effect as Annuler: back to the parent with the branch unchanged.
        if (this.field_22787 != null) this.field_22787.method_1507(this.parent);
    }
}
