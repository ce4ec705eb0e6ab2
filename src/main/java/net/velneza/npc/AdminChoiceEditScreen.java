/*
 * Shows a centered pop-up for editing one dialogue choice: its ID, French and English texts, next
 * node, action and condition. Edits are written back into the shared Choice object only when the
 * save button is pressed. Each time init runs, it rebuilds the six input fields and seeds each one
 * either from the previous instance's text or, on the first run, from the choice. The "List..."
 * button opens a selection screen over the nodes of the given DialogueData, and its callback
 * writes the picked ID into the next-node field, while the quick-action pills prefill the action
 * field. Clicks, keys and typed characters are routed to the fields by hand in a fixed order, and
 * the save, cancel and close paths all return to the parent screen.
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

/**
 * AdminChoiceEditScreen (Client GUI)
 *
 * POP-UP MODALE — Éditeur détaillé d'un Choix au sein d'un Noeud Dialogue.
 * Permet d'éditer l'ID, les textes FR/EN, le noeud suivant, l'action et la condition.
 */
public class AdminChoiceEditScreen extends class_437 {

    /**
     * Corner radius shared by the panel and the header glass rectangles.
     */
    private static final int UI_RADIUS = 12;
    /**
     * Colors are ARGB: the top byte is the alpha, so this base is mostly opaque, while the border
     * below is white at a low alpha.
     */
    private static final int GLASS_BASE = 0xE00D0D12;
    private static final int GLASS_BORDER = 0x30FFFFFF;
    private static final int GLASS_HEADER = 0x5020A060;

    /**
     * Screen shown again on save, cancel or close.
     */
    private final class_437 parent;
    /**
     * Held by reference: saveAndClose assigns straight into this object, so the caller that passed
     * it sees the new values.
     */
    private final DialogueData.Choice choice;
    /**
     * Only read here, to build the node list for the next-node picker.
     */
    private final DialogueData data;

    /**
     * Panel size and top-left corner, recomputed in init so the panel stays centered in the
     * current window.
     */
    private int guiW, guiH;
    private int x, y;

    private class_342 idField;
    private class_342 textFrField;
    private class_342 textEnField;
    private class_342 nextNodeField;
    private class_342 actionField;
    private class_342 conditionField;

    /**
     * Presets for the action field. Entries ending in ':' expect an argument typed after them, and
     * their pill label drops that colon.
     */
    private static final String[] QUICK_ACTIONS = {
        "close", "open_menu:", "command:/give ", "start_quest:", "finish_quest:", "open_shop:", "teleport:", "give_item:"
    };

    /**
     * The title is built once from the ID held at construction and does not follow later edits of
     * the ID field.
     */
    public AdminChoiceEditScreen(class_437 parent, DialogueData.Choice choice, DialogueData data) {
        super(class_2561.method_43470("\u00C9diter Choix: " + choice.id));
        this.parent = parent;
        this.choice = choice;
        this.data = data;
    }

    @Override
    protected void method_25426() {
        this.guiW = 370; 
        this.guiH = 260; 
        this.x = (this.field_22789 - guiW) / 2;
        this.y = (this.field_22790 - guiH) / 2;

        int labelX = x + 15;
        int fieldX = x + 120;
        int fieldW = guiW - 135;
        // Rows start 45 px below the panel top and step 22 px. Render draws the labels from y+49,
        // so each label sits 4 px lower than the top of its field.
        int cy = y + 45;
        // Text typed or picked before a sub-screen opened is kept when the screen is shown again.
        class_342 oldId = idField, oldFr = textFrField, oldEn = textEnField;
        // These references are null on the first init, so keep() then falls back to the choice's
        // values.
        class_342 oldNext = nextNodeField, oldAction = actionField, oldCondition = conditionField;

        // --- Champ: ID du Choix ---
        idField = new class_342(this.field_22793, fieldX, cy, fieldW, 16, class_2561.method_43470("ID"));
        // A null ID in the choice shows as an empty field. On a later init the field keeps
        // whatever text it held before.
        idField.method_1852(keep(oldId, choice.id != null ? choice.id : ""));
        idField.method_1888(true);
        this.method_25429(idField);
        cy += 22;

        // --- Champ: Texte FR ---
        textFrField = new class_342(this.field_22793, fieldX, cy, fieldW, 16, class_2561.method_43470("Texte FR"));
        // Both text fields are capped at 256 characters, the next-node field at 128. The ID field
        // has no explicit cap set here.
        textFrField.method_1880(256);
        textFrField.method_1852(keep(oldFr, choice.text != null ? choice.text : ""));
        this.method_25429(textFrField);
        cy += 22;

        // --- Champ: Texte EN ---
        textEnField = new class_342(this.field_22793, fieldX, cy, fieldW, 16, class_2561.method_43470("Texte EN"));
        textEnField.method_1880(256);
        textEnField.method_1852(keep(oldEn, choice.textEn != null ? choice.textEn : ""));
        this.method_25429(textEnField);
        cy += 22;

        // --- Champ: Next Node ID ---
        nextNodeField = new class_342(this.field_22793, fieldX, cy, fieldW - 55, 16, class_2561.method_43470("Noeud suivant"));
        nextNodeField.method_1880(128);
        nextNodeField.method_1852(keep(oldNext, choice.nextNodeId != null ? choice.nextNodeId : ""));
        this.method_25429(nextNodeField);
        
        // Bouton SELECT pour ouvrir la liste des noeuds
        this.method_37063(
            class_4185.method_46430(class_2561.method_43470("List..."), btn -> openNodeSelector())
                .method_46434(fieldX + fieldW - 50, cy, 50, 18).method_46431()
        );
        // The condition row below is the sixth and last, so cy is not advanced after it.
        cy += 22;

        // --- Champ: Action ---
        actionField = new class_342(this.field_22793, fieldX, cy, fieldW, 16, class_2561.method_43470("Action"));
        actionField.method_1880(256);
        actionField.method_1852(keep(oldAction, choice.action != null ? choice.action : ""));
        this.method_25429(actionField);
        cy += 22;

        // --- Champ: Condition ---
        conditionField = new class_342(this.field_22793, fieldX, cy, fieldW, 16, class_2561.method_43470("Condition"));
        conditionField.method_1880(256);
        conditionField.method_1852(keep(oldCondition, choice.condition != null ? choice.condition : ""));
        this.method_25429(conditionField);

        // --- Boutons RAPIDES (Action Pills) ---
        int pillX = x + 15;
        // Pills start 55 px above the panel bottom, just under the "Raccourcis action:" label that
        // render draws at 58 px.
        int pillY = y + guiH - 55;
        for (String qa : QUICK_ACTIONS) {
            // "open_menu:" becomes "open_menu" (9 chars, kept whole). "command:/give " ends in a
            // space, not a colon, so it keeps its colon and is cut to its first 10 chars,
            // "command:/g".
            String label = qa.endsWith(":") ? qa.substring(0, qa.length()-1) : qa;
            if (label.length() > 10) label = label.substring(0, 10);
            // Copied into a per-iteration final so each button's lambda writes its own preset. A
            // press replaces the whole action text rather than appending to it.
            final String preset = qa;
            // Pill width is the label's text width plus 10 px of padding, capped at 70 px.
            int pillW = Math.min(this.field_22793.method_1727(label) + 10, 70);
            // Wrap to a new row when the pill would cross the panel's right margin.
            if (pillX + pillW > x + guiW - 15) {
                // For example, with pillX at x+300 and a 60 px pill, 360 is past x+355, so the
                // pill moves to x+15 on a row 15 px lower.
                pillX = x + 15;
                pillY += 15;
            }
            this.method_37063(
                class_4185.method_46430(class_2561.method_43470("\u00a78" + label), btn -> {
                    actionField.method_1852(preset);
                })
                .method_46434(pillX, pillY, pillW, 14).method_46431()
            );
            pillX += pillW + 4;
        }

        // --- Footer ---
        this.method_37063(
            class_4185.method_46430(class_2561.method_43470("\u00a7aSauvegarder"), btn -> saveAndClose())
                .method_46434(x + 20, y + guiH - 25, 155, 20).method_46431()
        );

        // Cancel leaves the choice untouched, so any text typed in the fields is dropped.
        this.method_37063(
            class_4185.method_46430(class_2561.method_43470("\u00a7cAnnuler"), btn -> {
                if (this.field_22787 != null) {
                    this.field_22787.method_1507(parent);
                }
            })
            .method_46434(x + guiW - 175, y + guiH - 25, 155, 20).method_46431()
        );
    }

    /**
     * Returns the old field's current text when one exists, so a re-init keeps what the user typed
     * or picked; otherwise it returns the choice's value.
     */
    private static String keep(class_342 old, String fromChoice) {
        return old != null ? old.method_1882() : fromChoice;
    }

    /**
     * The first entry has an empty ID. Picking it empties the next-node field, which saveAndClose
     * then stores as null. Nodes follow the order of data.nodes and carry their nodeType in upper
     * case as a tag.
     */
    private void openNodeSelector() {
        List<LibrarySelectionScreen.SelectionItem> items = new ArrayList<>();
        items.add(new LibrarySelectionScreen.SelectionItem("", "(Aucun - ferme le dialogue)", "close"));
        for (DialogueData.DialogueNode n : data.nodes) {
            items.add(new LibrarySelectionScreen.SelectionItem(n.id, n.id, n.nodeType.toUpperCase()));
        }
        if (this.field_22787 != null) {
            // This screen is passed as the selector's parent. If the selector shows it again, init
            // reruns and keep() preserves every field, including the ID just written by this
            // callback.
            this.field_22787.method_1507(new AdminSelectionScreen(this, "S\u00e9lectionner Noeud Suivant", items, id -> {
                nextNodeField.method_1852(id);
            }));
        }
    }

    private void saveAndClose() {
        // A blank ID keeps the previous one. French text is stored untrimmed and may be an empty
        // string. English text becomes null only when exactly empty, so "  " is stored as is,
        // whereas "  " in the action field becomes null because the last three fields are trimmed
        // and a blank value is stored as null.
        choice.id = idField.method_1882().trim().isEmpty() ? choice.id : idField.method_1882().trim();
        choice.text = textFrField.method_1882();
        choice.textEn = textEnField.method_1882().isEmpty() ? null : textEnField.method_1882();
        choice.nextNodeId = nextNodeField.method_1882().trim().isEmpty() ? null : nextNodeField.method_1882().trim();
        choice.action = actionField.method_1882().trim().isEmpty() ? null : actionField.method_1882().trim();
        choice.condition = conditionField.method_1882().trim().isEmpty() ? null : conditionField.method_1882().trim();
        
        if (this.field_22787 != null) {
            this.field_22787.method_1507(parent);
        }
    }

    @Override
    public void method_25394(class_332 ctx, int mx, int my, float delta) {
        // Background
        ModernRenderer.drawGlassRect(ctx, x, y, guiW, guiH, UI_RADIUS, GLASS_BASE);
        ModernRenderer.drawRoundedRectWithBorder(ctx, x, y, guiW, guiH, UI_RADIUS, 0, GLASS_BORDER, 1);

        // Header
        ModernRenderer.drawGlassRect(ctx, x, y, guiW, 28, UI_RADIUS, GLASS_HEADER);
        // Shows the stored choice.id, not the live text of the ID field.
        ctx.method_25300(field_22793, "\u00a7a\u270E \u00C9diter Choix \u00a77\u2014 \u00a7f" + choice.id, x + guiW / 2, y + 9, -1);
        ctx.method_25294(x + 10, y + 29, x + guiW - 10, y + 30, 0x20FFFFFF);

        // Labels + Champs
        int labelX = x + 15;
        int cy = y + 49;
        ctx.method_51433(field_22793, "\u00a77ID Choix:", labelX, cy, -1, false);
        idField.method_25394(ctx, mx, my, delta);
        cy += 22;

        ctx.method_51433(field_22793, "\u00a77Texte FR:", labelX, cy, -1, false);
        textFrField.method_25394(ctx, mx, my, delta);
        cy += 22;

        ctx.method_51433(field_22793, "\u00a77Texte EN:", labelX, cy, -1, false);
        textEnField.method_25394(ctx, mx, my, delta);
        cy += 22;

        ctx.method_51433(field_22793, "\u00a77Noeud Suiv.:", labelX, cy, -1, false);
        nextNodeField.method_25394(ctx, mx, my, delta);
        cy += 22;

        ctx.method_51433(field_22793, "\u00a77Action:", labelX, cy, -1, false);
        actionField.method_25394(ctx, mx, my, delta);
        cy += 22;

        ctx.method_51433(field_22793, "\u00a77Condition:", labelX, cy, -1, false);
        conditionField.method_25394(ctx, mx, my, delta);

        // Labels des Action Pills
        ctx.method_51433(field_22793, "\u00a78Raccourcis action:", labelX, y + guiH - 58, -1, false);

        super.method_25394(ctx, mx, my, delta);
    }

    @Override
    public boolean method_25402(double mx, double my, int button) {
        // The first field that accepts the click takes focus and ends the handling. Clicks outside
        // every field fall through to the base class, which handles the buttons.
        if (idField.method_25402(mx, my, button)) { method_25395(idField); return true; }
        if (textFrField.method_25402(mx, my, button)) { method_25395(textFrField); return true; }
        if (textEnField.method_25402(mx, my, button)) { method_25395(textEnField); return true; }
        if (nextNodeField.method_25402(mx, my, button)) { method_25395(nextNodeField); return true; }
        if (actionField.method_25402(mx, my, button)) { method_25395(actionField); return true; }
        if (conditionField.method_25402(mx, my, button)) { method_25395(conditionField); return true; }
        return super.method_25402(mx, my, button);
    }

    @Override
    public boolean method_25404(int keyCode, int scanCode, int modifiers) {
        // Each key is offered to the fields in a fixed order, and the first one that consumes it
        // stops the chain.
        if (idField.method_25404(keyCode, scanCode, modifiers)) return true;
        if (textFrField.method_25404(keyCode, scanCode, modifiers)) return true;
        if (textEnField.method_25404(keyCode, scanCode, modifiers)) return true;
        if (nextNodeField.method_25404(keyCode, scanCode, modifiers)) return true;
        if (actionField.method_25404(keyCode, scanCode, modifiers)) return true;
        if (conditionField.method_25404(keyCode, scanCode, modifiers)) return true;
        return super.method_25404(keyCode, scanCode, modifiers);
    }

    @Override
    public boolean method_25400(char chr, int modifiers) {
        // Typed characters follow the same field order as key presses.
        if (idField.method_25400(chr, modifiers)) return true;
        if (textFrField.method_25400(chr, modifiers)) return true;
        if (textEnField.method_25400(chr, modifiers)) return true;
        if (nextNodeField.method_25400(chr, modifiers)) return true;
        if (actionField.method_25400(chr, modifiers)) return true;
        if (conditionField.method_25400(chr, modifiers)) return true;
        return super.method_25400(chr, modifiers);
    }

    @Override
    public boolean method_25421() { return false; }

    @Override
    public void method_25419() {
        if (this.field_22787 != null) this.field_22787.method_1507(parent);
    }

    @Override
    public void method_25420(class_332 context, int mouseX, int mouseY, float delta) {}
}
