/*
 * Exit prompt for structure edit mode, with the button set chosen from
 * StructureEditMode.isReadOnly when the screen is initialised. Read-only mode offers leaving
 * read-only, which calls discardAndExit, or returning to the world. Otherwise it offers save
 * (saveAndExit), discard (discardAndExit), or continuing the edit. Each button first passes null
 * to method_1507, then runs its StructureEditMode action, if any.
 */
package net.velneza.arena;

import net.velneza.arena.gui.ArenaModernButton;
import net.velneza.client.gui.LeagueUI;
import net.velneza.client.phone.rendering.ModernRenderer;
import net.minecraft.class_2561;
import net.minecraft.class_332;
import net.minecraft.class_437;

public final class StructureEditExitScreen extends class_437 {
    public StructureEditExitScreen() {
        super(class_2561.method_43470("Structure Edit"));
    }

    @Override
    protected void method_25426() {
        // The panel size and origin are repeated in method_25394. The buttons only sit inside the
        // drawn panel while both copies match.
        int panelW = 270;
        int panelH = 135;
        int cx = this.field_22789 / 2;
        int cy = this.field_22790 / 2;
        int px = cx - panelW / 2;
        int py = cy - panelH / 2;
        int x = px + 15;
        int btnY = py + 62;
        
        // Checked each time method_25426 runs, so the buttons follow the mode at that moment.
        if (StructureEditMode.isReadOnly()) {
            // Mode lecture seule: on ne peut qu'abandonner/fermer
            this.method_37063(new ArenaModernButton(x, btnY, 240, 22, class_2561.method_43470("Quitter la lecture seule"), b -> {
                // The screen is replaced before the StructureEditMode call, so the action runs
                // with this prompt already gone.
                if (this.field_22787 != null) this.field_22787.method_1507(null);
                StructureEditMode.discardAndExit();
            }, 1));
            this.method_37063(new ArenaModernButton(x, btnY + 28, 240, 22, class_2561.method_43470("Retour au monde"), b -> {
                if (this.field_22787 != null) this.field_22787.method_1507(null);
            }, 2));
            // Returning here keeps the save and discard buttons out of read-only mode.
            return;
        }

        // Save and discard share the first row at 115 wide each with a 10 gap (115 + 10 + 115 =
        // 240), matching the full-width button below.
        this.method_37063(new ArenaModernButton(x, btnY, 115, 22, class_2561.method_43470("💾 Sauvegarder"), b -> {
            if (this.field_22787 != null) this.field_22787.method_1507(null);
            StructureEditMode.saveAndExit();
        }, 0));
        this.method_37063(new ArenaModernButton(x + 125, btnY, 115, 22, class_2561.method_43470("❌ Abandonner"), b -> {
            if (this.field_22787 != null) this.field_22787.method_1507(null);
            StructureEditMode.discardAndExit();
        }, 1));
        // Only closes the prompt and leaves edit mode untouched.
        this.method_37063(new ArenaModernButton(x, btnY + 28, 240, 22, class_2561.method_43470("Continuer l'édition"), b -> {
            if (this.field_22787 != null) this.field_22787.method_1507(null);
        }, 2));
    }

    @Override
    public void method_25420(class_332 ctx, int mouseX, int mouseY, float delta) {}

    @Override
    public void method_25394(class_332 c, int mx, int my, float d) {
        LeagueUI.scrim(c, field_22789, field_22790);
        int panelW = 270;
        int panelH = 135;
        int cx = this.field_22789 / 2;
        int cy = this.field_22790 / 2;
        int px = cx - panelW / 2;
        int py = cy - panelH / 2;

        ModernRenderer.drawRoundedRectWithBorder(c, px, py, panelW, panelH, 6, 0xF50B1220, 0xFFEAB308, 1);
        c.method_25294(px + 6, py + 1, px + panelW - 6, py + 2, 0x80EAB308);

        // The heading and prompt are drawn the same way in both modes; only the buttons differ.
        c.method_25300(field_22793, "§e§lMODIFICATIONS NON SAUVEGARDÉES", cx, py + 12, 0xFFFFFFFF);
        c.method_25300(field_22793, "§7Sauvegarder le brouillon atomiquement ?", cx, py + 30, 0xFFE2E8F0);

        c.method_25294(px + 10, py + 48, px + panelW - 10, py + 49, 0x30EAB308);

        super.method_25394(c, mx, my, d);
    }

    @Override
    public boolean method_25421() {
        return false;
    }
}
