/*
 * Steps through data.nodes one node at a time and simulates where each one leads, using a single
 * switch that treats every condition as true or every condition as false. For a condition node it
 * shows the first branch that would be taken. For any other node it shows the joined lines in the
 * current language and the choices that would be visible. nodeIndex and conditionsTrue are its
 * only state; each button changes one of them and rebuilds through method_25426 so the labels
 * update.
 */
package net.velneza.arena.gui;

import java.util.List;

import net.velneza.arena.StructureLocalizedText;
import net.velneza.client.gui.LeagueUI;
import net.velneza.npc.DialogueData;
import net.velneza.util.LanguageUtil;
import net.minecraft.class_2561;
import net.minecraft.class_332;
import net.minecraft.class_4185;
import net.minecraft.class_437;

final class StructureDialoguePreviewScreen extends class_437 {
    private final class_437 parent;
    private final DialogueData data;
    /**
     * Wraps in both directions; the draw step clamps it as well, so an index beyond the list does
     * not fail.
     */
    private int nodeIndex;
    private int px, py, w = 520, h = 290;
    private boolean conditionsTrue = true;

    StructureDialoguePreviewScreen(class_437 parent, DialogueData data) {
        super(class_2561.method_43470("Aperçu Dialogue V2"));
        this.parent = parent;
        this.data = data;
    }

    @Override protected void method_25426() {
        method_37067();
        px = field_22789 / 2 - w / 2;
        py = field_22790 / 2 - h / 2;
        method_37063(class_4185.method_46430(class_2561.method_43470("← Nœud"), b -> {
            // Math.max(1, size) keeps the modulo from dividing by zero on an empty list. With 3
            // nodes, index 0 steps back to (0 - 1 + 3) % 3 = 2.
            nodeIndex = (nodeIndex - 1 + Math.max(1, data.nodes.size())) % Math.max(1, data.nodes.size());
            method_25426();
        }).method_46434(px + 20, py + 40, 90, 20).method_46431());
        method_37063(class_4185.method_46430(class_2561.method_43470("Nœud →"), b -> {
            nodeIndex = (nodeIndex + 1) % Math.max(1, data.nodes.size());
            method_25426();
        }).method_46434(px + 115, py + 40, 90, 20).method_46431());
        method_37063(class_4185.method_46430(
                class_2561.method_43470("Conditions simulées : " + (conditionsTrue ? "VRAIES" : "FAUSSES")), b -> {
            conditionsTrue = !conditionsTrue;
            method_25426();
        }).method_46434(px + 215, py + 40, 220, 20).method_46431());
        method_37063(class_4185.method_46430(class_2561.method_43470("Retour"), b -> field_22787.method_1507(parent))
                .method_46434(px + w - 100, py + h - 30, 80, 20).method_46431());
    }

    @Override public void method_25394(class_332 context, int mouseX, int mouseY, float delta) {
        super.method_25420(context, mouseX, mouseY, delta);
        LeagueUI.panel(context, px, py, w, h, 1.0F);
        context.method_25303(field_22793, "§b§lAPERÇU AUTEUR · NON AUTORITAIRE", px + 20, py + 15, -1);
        if (data.nodes.isEmpty()) {
            context.method_51433(field_22793, "§8Aucun nœud", px + 25, py + 85, -1, false);
            super.method_25394(context, mouseX, mouseY, delta);
            return;
        }
        // Clamped to the last node in case nodeIndex is past the end of the list.
        DialogueData.DialogueNode node = data.nodes.get(Math.min(nodeIndex, data.nodes.size() - 1));
        context.method_51433(field_22793, "§f" + node.id + " §8· §d" + node.nodeType, px + 20, py + 78, -1, false);
        int y = py + 100;
        // Takes the first branch whose conditionJson is null or empty, or the first branch of all
        // when conditions are simulated true. With the switch false and branches [with JSON, empty
        // JSON], the second is shown. If no branch qualifies, defaultNextNodeId is used, and null
        // prints "Fermer".
        if ("condition".equalsIgnoreCase(node.nodeType)) {
            String target = node.defaultNextNodeId;
            for (DialogueData.ConditionBranch branch : node.conditionBranches) {
                if ((branch.conditionJson == null
                        || branch.conditionJson.entrySet().isEmpty()) || conditionsTrue) {
                    target = branch.nextNodeId;
                    break;
                }
            }
            context.method_51433(field_22793, "§7Première branche simulée : §b" + (target == null ? "Fermer" : target),
                    px + 30, y, -1, false);
            y += 20;
        } else {
            // The FR or EN list is picked by LanguageUtil.isEnglish and shown on one wrapped line
            // joined by " / ".
            List<String> lines = LanguageUtil.isEnglish() ? node.dialogueLinesEn : node.dialogueLines;
            String text = lines == null || lines.isEmpty() ? "" : String.join(" / ", lines);
            context.method_51440(field_22793, class_2561.method_43470("§f" + text), px + 30, y, w - 60, -1);
            y += 50;
            context.method_51433(field_22793, "§7Choix visibles simulés :", px + 30, y, -1, false);
            y += 16;
            for (DialogueData.Choice choice : node.choices) {
                // Choices with no condition JSON are always listed; conditional ones are hidden
                // only while the switch is false.
                boolean conditional = choice.conditionJson != null && !choice.conditionJson.entrySet().isEmpty();
                if (conditional && !conditionsTrue) continue;
                context.method_51433(field_22793, "§b• " + StructureLocalizedText.resolve(choice.text, choice.textEn)
                        + " §8→ " + choice.nextNodeId, px + 40, y, -1, false);
                y += 14;
            }
        }
        context.method_51433(field_22793,
                "§8Le serveur réévalue les objets, étapes et variables au moment du jeu.",
                px + 20, py + h - 48, -1, false);
        super.method_25394(context, mouseX, mouseY, delta);
    }
    /**
     * Left empty so the inherited method_25420 runs only through the explicit super call at the
     * start of method_25394.
     */
    @Override public void method_25420(class_332 context, int mouseX, int mouseY, float delta) {}

    @Override public void method_25419() { field_22787.method_1507(parent); }
    @Override public boolean method_25421() { return false; }
}
