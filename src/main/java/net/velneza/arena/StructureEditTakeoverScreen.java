/*
 * Choice dialog shown when a structure already has an active editor. It holds the arena and the
 * backend's locked response until a button is pressed. Three stacked buttons offer: opening
 * read-only, which passes both to StructureEditMode.activateReadOnlyFromResponse; taking over the
 * lease, which calls StructureEditMode.takeover with the arena; or cancelling. Each button passes
 * null to method_1507 before running its action.
 */
package net.velneza.arena;

import com.google.gson.JsonObject;

import net.velneza.arena.gui.ArenaModernButton;
import net.velneza.client.gui.LeagueUI;
import net.velneza.client.phone.rendering.ModernRenderer;
import net.minecraft.class_2561;
import net.minecraft.class_332;
import net.minecraft.class_437;

public final class StructureEditTakeoverScreen extends class_437 {
    private final ArenaDefinition arena;
    /**
     * Used only by the read-only button; the takeover path ignores it.
     */
    private final JsonObject lockedResponse;

    public StructureEditTakeoverScreen(ArenaDefinition arena, JsonObject lockedResponse) {
        super(class_2561.method_43470("Take over Structure edit"));
        this.arena = arena;
        this.lockedResponse = lockedResponse;
    }

    @Override
    protected void method_25426() {
        // The buttons sit at y offsets 62, 88 and 114 from py and are each 22 tall. The last one
        // ends at 136, inside the 160 panel height. These numbers are repeated in method_25394 and
        // must stay in step.
        int panelW = 280;
        int panelH = 160;
        int cx = this.field_22789 / 2;
        int cy = this.field_22790 / 2;
        int px = cx - panelW / 2;
        int py = cy - panelH / 2;
        int x = px + 15;
        int btnY = py + 62;
        int btnW = 250;

        this.method_37063(new ArenaModernButton(x, btnY, btnW, 22, class_2561.method_43470("Ouvrir en lecture seule"), b -> {
            if (this.field_22787 != null) this.field_22787.method_1507(null);
            // The read-only state is built from the response already received, rather than from a
            // new request made here.
            StructureEditMode.activateReadOnlyFromResponse(arena, lockedResponse);
        }, 0));

        this.method_37063(new ArenaModernButton(x, btnY + 26, btnW, 22, class_2561.method_43470("Reprendre le bail (Admin)"), b -> {
            if (this.field_22787 != null) this.field_22787.method_1507(null);
            // Only the arena is passed; any new lease state comes from StructureEditMode.
            StructureEditMode.takeover(arena);
        }, 1));

        this.method_37063(new ArenaModernButton(x, btnY + 52, btnW, 22, class_2561.method_43470("Annuler"), b -> {
            if (this.field_22787 != null) this.field_22787.method_1507(null);
        }, 2));
    }

    @Override
    public void method_25420(class_332 ctx, int mouseX, int mouseY, float delta) {}

    @Override
    public void method_25394(class_332 c, int mx, int my, float d) {
        LeagueUI.scrim(c, field_22789, field_22790);
        int panelW = 280;
        int panelH = 160;
        int cx = this.field_22789 / 2;
        int cy = this.field_22790 / 2;
        int px = cx - panelW / 2;
        int py = cy - panelH / 2;

        ModernRenderer.drawRoundedRectWithBorder(c, px, py, panelW, panelH, 6, 0xF50B1220, 0xFFEAB308, 1);
        c.method_25294(px + 6, py + 1, px + panelW - 6, py + 2, 0x80EAB308);

        c.method_25300(field_22793, "§e§lSTRUCTURE DÉJÀ ÉDITÉE", cx, py + 12, 0xFFFFFFFF);
        // The text is fixed, so nothing from lockedResponse is shown to the user.
        c.method_25300(field_22793, "§7La reprise admin invalidera l'ancien bail.", cx, py + 30, 0xFFE2E8F0);

        c.method_25294(px + 10, py + 48, px + panelW - 10, py + 49, 0x30EAB308);

        super.method_25394(c, mx, my, d);
    }

    @Override
    public boolean method_25421() {
        return false;
    }
}
