/*
 * Shows a centred panel for typing the position and yaw of the structure marker being edited. It
 * has four text fields prefilled from StructureEditMode.editableMarker(), plus Apply and Back
 * buttons. Apply parses all four fields and passes them to
 * StructureEditMode.applyNumericTransform, while Back reopens the parent screen. Each frame draws
 * the parent behind a dark overlay, then the panel, labels and info badges, then the widgets, and
 * last any tooltip. Badges store the hovered tooltip in a field that render clears at the start of
 * each frame and reads after the widgets.
 */
package net.velneza.arena;

import net.velneza.arena.gui.ArenaModernButton;
import net.velneza.client.gui.LeagueUI;
import net.velneza.client.phone.rendering.ModernRenderer;
import net.velneza.util.LanguageUtil;
import net.minecraft.class_2561;
import net.minecraft.class_332;
import net.minecraft.class_342;
import net.minecraft.class_437;

public final class StructureTransformScreen extends class_437 {

    /**
     * The panel size is used by init and render alike to centre the panel, so the field and button
     * offsets in init line up with the labels drawn in render.
     */
    private static final int PANEL_W = 280;
    private static final int PANEL_H = 220;

    private final class_437 parent;
    private class_342 xField, yField, zField, yawField;
    private ArenaModernButton applyBtn, backBtn;

    /**
     * drawInfoBadge sets this during render and the same render call reads it at its end; null
     * means no badge is hovered.
     */
    private String hoveredTooltip = null;

    public StructureTransformScreen(class_437 parent) {
        super(class_2561.method_43470("Structure Transform"));
        this.parent = parent;
    }

    @Override
    protected void method_25426() {
        method_37067();
        int px = (this.field_22789 - PANEL_W) / 2;
        int py = (this.field_22790 - PANEL_H) / 2;
        boolean en = LanguageUtil.isEnglish();

        // With no editable marker every field starts at "0".
        StructureEditMode.Marker editMark = StructureEditMode.editableMarker();
        // Block-snapped custom blocks use whole coordinates and have no free rotation.
        boolean aligned = editMark != null
                && "custom_block".equalsIgnoreCase(str(editMark, "type"))
                && "BLOCK".equalsIgnoreCase(str(editMark, "custom_block_snap_mode"));

        // Aligned markers use floor, not truncation, e.g. x = 120.7 shows "120" and x = -0.5 shows
        // "-1".
        String initX = editMark == null ? "0" : String.valueOf(aligned ? (int) Math.floor(editMark.pos().field_1352) : editMark.pos().field_1352);
        String initY = editMark == null ? "0" : String.valueOf(aligned ? (int) Math.floor(editMark.pos().field_1351) : editMark.pos().field_1351);
        String initZ = editMark == null ? "0" : String.valueOf(aligned ? (int) Math.floor(editMark.pos().field_1350) : editMark.pos().field_1350);
        // Aligned markers start at yaw "0", and a marker without a yaw entry also starts at 0.0.
        String initYaw = aligned ? "0" : editMark == null ? "0" : String.valueOf(editMark.data.has("yaw") ? editMark.data.get("yaw").getAsFloat() : 0f);

        int fx = px + 54, fw = 188;
        xField = new class_342(this.field_22793, fx, py + 50, fw, 18, class_2561.method_43470("X"));
        xField.method_1852(initX);
        xField.method_47404(class_2561.method_43470(en ? "X coord (e.g. 120.5)" : "Coordonnée X (ex: 120.5)"));
        xField.method_1880(24); this.method_37063(xField);

        yField = new class_342(this.field_22793, fx, py + 72, fw, 18, class_2561.method_43470("Y"));
        yField.method_1852(initY);
        yField.method_47404(class_2561.method_43470(en ? "Y coord (e.g. 64.0)" : "Hauteur Y (ex: 64.0)"));
        yField.method_1880(24); this.method_37063(yField);

        zField = new class_342(this.field_22793, fx, py + 94, fw, 18, class_2561.method_43470("Z"));
        zField.method_1852(initZ);
        zField.method_47404(class_2561.method_43470(en ? "Z coord (e.g. -340.5)" : "Coordonnée Z (ex: -340.5)"));
        zField.method_1880(24); this.method_37063(zField);

        yawField = new class_342(this.field_22793, fx, py + 116, fw, 18, class_2561.method_43470("Yaw"));
        yawField.method_1852(initYaw);
        yawField.method_47404(class_2561.method_43470(en ? "Yaw angle (0° to 360°)" : "Angle Yaw (0° à 360°)"));
        yawField.method_1880(24);
        // Turned off for block-snapped markers; render reads the same flag to grey out the Yaw
        // label and show the locked-rotation tooltip instead.
        yawField.field_22763 = !aligned;
        this.method_37063(yawField);

        applyBtn = new ArenaModernButton(px + 12, py + 158, PANEL_W - 24, 20,
            class_2561.method_43470(en ? "✔ Apply to ghost" : "✔ Appliquer au ghost"), b -> this.apply(), 0);
        method_37063(applyBtn);

        backBtn = new ArenaModernButton(px + 12, py + 184, PANEL_W - 24, 20,
            class_2561.method_43470(en ? "◀ Back" : "◀ Retour"),
            b -> { if (this.field_22787 != null) this.field_22787.method_1507(this.parent); }, 2);
        method_37063(backBtn);
    }

    private static String str(StructureEditMode.Marker marker, String field) {
        // Gives an empty string when the field is missing or can't be read as a string, so the
        // aligned checks in init just come out false.
        try { return marker.data.has(field) ? marker.data.get(field).getAsString() : ""; }
        catch (Exception ignored) { return ""; }
    }

    private void apply() {
        // If any field fails to parse, the NumberFormatException is caught, nothing is applied and
        // the screen stays open with the typed text.
        try {
            double nx = Double.parseDouble(xField.method_1882().trim());
            double ny = Double.parseDouble(yField.method_1882().trim());
            double nz = Double.parseDouble(zField.method_1882().trim());
            // The yaw field is parsed even when disabled, so for aligned markers the "0" set in
            // init is passed on.
            float nyaw = Float.parseFloat(yawField.method_1882().trim());

            StructureEditMode.applyNumericTransform(nx, ny, nz, nyaw);
            if (this.field_22787 != null) {
                this.field_22787.method_1507(null);
            }
        } catch (NumberFormatException e) {
        }
    }

    @Override
    public void method_25394(class_332 ctx, int mx, int my, float delta) {
        // Cleared every frame so a tooltip only shows while a badge is hovered in this frame.
        hoveredTooltip = null;

        if (this.parent != null) {
            // The parent is drawn with the pointer far off-screen so none of its hover effects
            // show through the overlay.
            this.parent.method_25394(ctx, -1000, -1000, delta);
            ctx.method_51452();
            // The 0xAA alpha dims the parent but leaves it visible; without a parent an opaque
            // fill is used instead.
            ctx.method_25294(0, 0, this.field_22789, this.field_22790, 0xAA060A14);
            ctx.method_51452();
        } else {
            ctx.method_25294(0, 0, this.field_22789, this.field_22790, 0xFF080D1A);
        }

        int px = (this.field_22789 - PANEL_W) / 2;
        int py = (this.field_22790 - PANEL_H) / 2;
        boolean en = LanguageUtil.isEnglish();

        LeagueUI.panel(ctx, px, py, PANEL_W, PANEL_H, 24, 1f);
        ctx.method_25300(this.field_22793, en ? "✦ GHOST COORDINATES ✦" : "✦ COORDONNÉES DU GHOST ✦", px + PANEL_W / 2, py + 8, 0xFFFFD45A);

        int cardW = PANEL_W - 24;
        int cardH = 114;
        ModernRenderer.drawRoundedRectWithBorder(ctx, px + 12, py + 30, cardW, cardH, 6, 0xFF0D1829, 0xFF1E3250, 1);

        ctx.method_51433(this.field_22793, "§b" + (en ? "Position & Orientation" : "Position & Rotation (Ghost)"), px + 20, py + 37, 0xFFE2E8F0, false);

        ctx.method_51433(this.field_22793, "§eX :", px + 22, py + 55, 0xFFFFFFFF, false);
        ctx.method_51433(this.field_22793, "§eY :", px + 22, py + 77, 0xFFFFFFFF, false);
        ctx.method_51433(this.field_22793, "§eZ :", px + 22, py + 99, 0xFFFFFFFF, false);
        ctx.method_51433(this.field_22793, "§eYaw :", px + 22, py + 121, yawField.field_22763 ? 0xFFFFFFFF : 0xFF64748B, false);

        // Badges are drawn before super.method_25394 so hoveredTooltip is set by the time the
        // tooltip block below runs; if two badges were hovered at once, the last one drawn would
        // win.
        drawInfoBadge(ctx, mx, my, px + PANEL_W - 32, py + 53, en ? "Target absolute or relative X position in world coordinates." : "Coordonnée absolue ou relative X du marqueur/bloc dans le monde.");
        drawInfoBadge(ctx, mx, my, px + PANEL_W - 32, py + 75, en ? "Target absolute or relative Y elevation height in world coordinates." : "Hauteur d'élévation absolue ou relative Y dans le monde.");
        drawInfoBadge(ctx, mx, my, px + PANEL_W - 32, py + 97, en ? "Target absolute or relative Z position in world coordinates." : "Coordonnée absolue ou relative Z du marqueur/bloc dans le monde.");
        drawInfoBadge(ctx, mx, my, px + PANEL_W - 32, py + 119, yawField.field_22763
                ? (en ? "Horizontal rotation angle in degrees (0° to 360°)." : "Angle de rotation horizontal en degrés (0° à 360°).")
                : (en ? "Rotation locked: object is snapped to the block grid." : "Rotation verrouillée : l'objet est aligné sur la grille de blocs."));

        super.method_25394(ctx, mx, my, delta);

        if (this.hoveredTooltip != null) {
            int tw = this.field_22793.method_1727(this.hoveredTooltip) + 16;
            int th = 18;
            // The tooltip sits 8 px right of the pointer but is clamped between 8 and the screen
            // width minus its width and 8. For a width of 400, a tooltip of 150 and pointer x 300,
            // that gives min(242, 308) = 242.
            int tx = Math.min(this.field_22789 - tw - 8, Math.max(8, mx + 8));
            int ty = Math.max(8, my - 22);

            ctx.method_51448().method_22903();
            // Raised by 500 on the z axis inside a push/pop pair so the tooltip covers the widgets
            // and the offset doesn't carry into later drawing.
            ctx.method_51448().method_46416(0, 0, 500f);

            ctx.method_25294(tx, ty, tx + tw, ty + th, 0xFF060B14);
            ModernRenderer.drawRoundedRectWithBorder(ctx, tx, ty, tw, th, 4, 0xFF081220, 0xFF38BDF8, 1);
            ctx.method_25303(this.field_22793, "§e\u2139 §f" + this.hoveredTooltip, tx + 8, ty + 5, 0xFFFFFFFF);

            ctx.method_51448().method_22909();
        }

        ctx.method_51452();
    }

    private void drawInfoBadge(class_332 ctx, int mx, int my, int bx, int by, String tooltip) {
        int size = 12;
        // The bounds are inclusive, so the hit area is 13 px wide, one more than the drawn 12 px
        // square.
        boolean hov = mx >= bx && mx <= bx + size && my >= by && my <= by + size;
        int bg = hov ? 0xFF1E3A5F : 0xFF14243A;
        int border = hov ? 0xFF38BDF8 : 0xFF3B82F6;

        ModernRenderer.drawRoundedRectWithBorder(ctx, bx, by, size, size, 3, bg, border, 1);

        int txtW = this.field_22793.method_1727("i");
        int centerX = bx + (size - txtW) / 2;
        // Centres the "i" on the assumption that a glyph is 8 px tall.
        int centerY = by + (size - 8) / 2;
        ctx.method_25303(this.field_22793, "i", centerX, centerY, hov ? 0xFF38BDF8 : 0xFF93C5FD);

        if (hov) {
            this.hoveredTooltip = tooltip;
        }
    }

    @Override
    public boolean method_25421() { return false; }

    /**
     * Left empty; method_25394 paints its own backdrop.
     */
    @Override
    public void method_25420(class_332 ctx, int mouseX, int mouseY, float delta) {
    }
}
