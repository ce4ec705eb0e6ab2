/*
 * Edits the French and English texts of one dialogue choice. Two text boxes are filled from the
 * choice, and "Valider" checks that both are non-blank before writing them into the choice object.
 * It then runs the callback and returns to the parent. "Annuler" and closing leave the choice
 * unchanged.
 */
package net.velneza.arena.gui;

import net.velneza.client.gui.LeagueUI;
import net.velneza.npc.DialogueData;
import net.minecraft.class_2561;
import net.minecraft.class_332;
import net.minecraft.class_342;
import net.minecraft.class_4185;
import net.minecraft.class_437;

final class StructureDialogueChoiceTextScreen extends class_437 {
    private final class_437 parent;
    private final DialogueData.Choice choice;
    private final Runnable callback;
    private class_342 french;
    private class_342 english;
    private int px;
    private int py;
    /**
     * An empty string means no error; save() sets it only when validation fails, and method_25394
     * draws it in red.
     */
    private String error = "";

    StructureDialogueChoiceTextScreen(class_437 parent,
                                      DialogueData.Choice choice,
                                      Runnable callback) {
        super(class_2561.method_43470("Texte du choix"));
        this.parent = parent;
        this.choice = choice;
        this.callback = callback;
    }

    @Override
    protected void method_25426() {
        method_37067();
        px = field_22789 / 2 - 220;
        py = field_22790 / 2 - 100;
        // The boxes are recreated on each layout pass from the choice's stored texts, not from
        // text typed earlier.
        french = field(py + 58, choice.text);
        english = field(py + 94, choice.textEn);
        method_37063(class_4185.method_46430(class_2561.method_43470("Valider"),
                        button -> save())
                .method_46434(px + 20, py + 160, 100, 20).method_46431());
        method_37063(class_4185.method_46430(class_2561.method_43470("Annuler"),
                        button -> field_22787.method_1507(parent))
                .method_46434(px + 320, py + 160, 100, 20).method_46431());
    }

    private class_342 field(int y, String value) {
        class_342 box = new class_342(field_22793, px + 125, y, 290, 20,
                class_2561.method_43473());
        box.method_1880(500);
        // A null text shows as an empty box; input is capped at 500 characters.
        box.method_1852(value == null ? "" : value);
        method_37063(box);
        return box;
    }

    private void save() {
        String fr = french.method_1882().trim();
        String en = english.method_1882().trim();
        // Both texts are required after trimming, so "   " fails. On failure the choice is not
        // touched and the screen stays open.
        if (fr.isBlank() || en.isBlank()) {
            error = "Les textes FR et EN sont obligatoires";
            return;
        }
        // The shared choice object is changed in place only after validation, then the callback
        // runs, then the parent screen returns.
        choice.text = fr;
        choice.textEn = en;
        callback.run();
        field_22787.method_1507(parent);
    }

    @Override
    public void method_25394(class_332 g, int mx, int my, float d) {
        super.method_25420(g, mx, my, d);
        LeagueUI.panel(g, px, py, 440, 200, 1f);
        g.method_25303(field_22793, "§b§lCHOIX BILINGUE", px + 20, py + 16, -1);
        g.method_51433(field_22793, "§7Français", px + 20, py + 64, -1, false);
        g.method_51433(field_22793, "§7English", px + 20, py + 100, -1, false);
        if (!error.isBlank()) {
            g.method_51433(field_22793, "§c" + error, px + 135, py + 138, -1, false);
        }
        super.method_25394(g, mx, my, d);
    }

    @Override
    public void method_25420(class_332 g, int mx, int my, float d) {}

    @Override
    public void method_25419() {
        // Closing returns to the parent without saving.
        field_22787.method_1507(parent);
    }

    @Override
    public boolean method_25421() {
        return false;
    }
}
