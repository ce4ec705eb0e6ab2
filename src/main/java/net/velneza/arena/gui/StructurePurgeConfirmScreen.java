/*
 * Asks the user to confirm permanent deletion of a named structure or item. The confirm button
 * only runs the supplied callback. Cancel and Escape return to the parent screen. The panel
 * layout, 310x150 centred, is computed separately in init and in render with the same constants,
 * so the buttons line up with the drawn panel only while both copies agree.
 */
package net.velneza.arena.gui;

import net.velneza.client.gui.LeagueUI;
import net.velneza.client.phone.rendering.ModernRenderer;
import net.velneza.util.LanguageUtil;
import net.minecraft.class_2561;
import net.minecraft.class_332;
import net.minecraft.class_437;

public final class StructurePurgeConfirmScreen extends class_437 {
    private final class_437 parent;
    private final String targetName;
    private final boolean isStructure;
    private final Runnable onConfirm;

    public StructurePurgeConfirmScreen(class_437 parent, String targetName, boolean isStructure, Runnable onConfirm) {
        super(class_2561.method_43470("Purge Confirmation"));
        this.parent = parent;
        // A null name is stored as empty, and render then shows the generic word for the target
        // instead.
        this.targetName = targetName != null ? targetName : "";
        this.isStructure = isStructure;
        this.onConfirm = onConfirm;
    }

    @Override protected void method_25426() {
        boolean en = LanguageUtil.isEnglish();
        int panelW = 310;
        int panelH = 150;
        int cx = field_22789 / 2;
        int cy = field_22790 / 2;
        int px = cx - panelW / 2;
        int py = cy - panelH / 2;
        
        int x = px + 15;
        int btnW = 280;
        
        // The buttons sit 84 px below the panel top, under the divider line drawn at 68 px, with
        // the cancel button 28 px lower.
        int btnY = py + 84;
        
        this.method_37063(new ArenaModernButton(x, btnY, btnW, 22, class_2561.method_43470(en ? "🗑 Confirm permanent deletion" : "🗑 Confirmer la suppression définitive"), b -> {
            // The screen does not switch itself on confirm, so leaving depends on the callback. A
            // null callback makes the button do nothing.
            if (this.onConfirm != null) this.onConfirm.run();
        }, 1));
        
        this.method_37063(new ArenaModernButton(x, btnY + 28, btnW, 22, class_2561.method_43470(en ? "Cancel" : "Annuler"), b -> {
            if (this.field_22787 != null) this.field_22787.method_1507(this.parent);
        }, 2));
    }
    
    /**
     * Escape behaves exactly like the cancel button.
     */
    @Override public void method_25419() { if (this.field_22787 != null) this.field_22787.method_1507(this.parent); }

    /**
     * Left empty because render draws its own scrim via LeagueUI.
     */
    @Override public void method_25420(class_332 ctx, int mouseX, int mouseY, float delta) { }

    @Override public void method_25394(class_332 c, int mx, int my, float d) {
        LeagueUI.scrim(c, this.field_22789, this.field_22790);
        boolean en = LanguageUtil.isEnglish();
        int panelW = 310;
        int panelH = 150;
        int cx = this.field_22789 / 2;
        int cy = this.field_22790 / 2;
        int px = cx - panelW / 2;
        int py = cy - panelH / 2;

        ModernRenderer.drawRoundedRectWithBorder(c, px, py, panelW, panelH, 6, 0xF50B1220, 0xFFEF4444, 1);
        c.method_25294(px + 6, py + 1, px + panelW - 6, py + 2, 0x80EF4444);

        c.method_25300(field_22793, en ? "§c§lPERMANENT DELETION" : "§c§lSUPPRESSION DÉFINITIVE", cx, py + 12, 0xFFFFFFFF);

        // Both languages use "structure" for structures. Items read "item" in English and "objet"
        // in French.
        String entity = isStructure ? (en ? "structure" : "structure") : (en ? "item" : "objet");
        // With a blank name, the generic word appears without the yellow highlight, as in "Delete
        // structure permanently?". The §7 after the name switches the rest of the line back to
        // grey.
        String nameFormatted = targetName.isBlank() ? entity : "§e" + targetName;
        String line1 = en ? "Delete " + nameFormatted + "§7 permanently?" : "Supprimer " + nameFormatted + "§7 définitivement ?";
        c.method_25300(field_22793, line1, cx, py + 32, 0xFFE2E8F0);

        String line2 = en ? "§cAction irreversible. All linked data will be deleted." : "§cAction irréversible. Toutes les données liées seront effacées.";
        c.method_25300(field_22793, line2, cx, py + 48, 0xFFEF4444);

        c.method_25294(px + 10, py + 68, px + panelW - 10, py + 69, 0x30EF4444);

        // Called last so that the buttons are drawn over the panel.
        super.method_25394(c, mx, my, d);
    }
    @Override public boolean method_25421() { return false; }
}
