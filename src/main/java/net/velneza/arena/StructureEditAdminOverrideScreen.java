/*
 * Confirmation dialog for an out-of-zone edit placement: a centred 270 by 135 panel with a warning
 * title, an audit note and two buttons. Confirm sets StructureEditMode's admin outside override to
 * true and then returns to the parent screen. Cancel returns to the parent without touching the
 * override.
 */
package net.velneza.arena;

import net.velneza.arena.gui.ArenaModernButton;
import net.velneza.client.gui.LeagueUI;
import net.velneza.client.phone.rendering.ModernRenderer;
import net.minecraft.class_2561;
import net.minecraft.class_332;
import net.minecraft.class_437;

public final class StructureEditAdminOverrideScreen extends class_437 {
    /**
     * Screen that both buttons hand back to method_1507, or nothing happens when field_22787 is
     * null.
     */
    private final class_437 parent;

    public StructureEditAdminOverrideScreen(class_437 parent) {
        super(class_2561.method_43470("Admin override"));
        this.parent = parent;
    }

    @Override
    protected void method_25426() {
        // These layout numbers are repeated in method_25394. The buttons only line up with the
        // drawn panel while both copies match.
        int panelW = 270;
        int panelH = 135;
        int cx = this.field_22789 / 2;
        int cy = this.field_22790 / 2;
        int px = cx - panelW / 2;
        int py = cy - panelH / 2;
        int x = px + 15;
        int btnY = py + 62;
        
        this.method_37063(new ArenaModernButton(x, btnY, 240, 22, class_2561.method_43470("Confirmer la dérogation"), b -> {
            // The override is set before switching screens, so the parent sees it already enabled.
            StructureEditMode.setAdminOutsideOverride(true);
            if (this.field_22787 != null) this.field_22787.method_1507(parent);
        }, 1));
        this.method_37063(new ArenaModernButton(x, btnY + 28, 240, 22, class_2561.method_43470("Annuler"), b -> {
            if (this.field_22787 != null) this.field_22787.method_1507(parent);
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

        ModernRenderer.drawRoundedRectWithBorder(c, px, py, panelW, panelH, 6, 0xF50B1220, 0xFFEF4444, 1);
        c.method_25294(px + 6, py + 1, px + panelW - 6, py + 2, 0x80EF4444);

        c.method_25300(field_22793, "§c§lPLACEMENT HORS ZONE", cx, py + 12, 0xFFFFFFFF);
        c.method_25300(field_22793, "§7Cette action sera inscrite dans l'audit Structure.", cx, py + 30, 0xFFE2E8F0);

        c.method_25294(px + 10, py + 48, px + panelW - 10, py + 49, 0x30EF4444);

        // Called last so the buttons are drawn on top of the panel.
        super.method_25394(c, mx, my, d);
    }

    @Override
    public boolean method_25421() {
        return false;
    }
}
