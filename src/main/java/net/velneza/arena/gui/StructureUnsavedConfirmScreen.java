/*
 * Modal asking what to do with an editor's unsaved changes: save, discard and return to the parent
 * screen, or go back to the editor. The three choices are callbacks: save runs the given Runnable
 * as is, leaving any screen change to it, while discard runs its Runnable and then opens the
 * parent. The wording switches to "draft" phrasing whenever structure edit mode is active.
 */
package net.velneza.arena.gui;

import net.velneza.arena.StructureEditMode;
import net.velneza.client.gui.LeagueUI;
import net.velneza.client.phone.rendering.ModernRenderer;
import net.minecraft.class_2561;
import net.minecraft.class_332;
import net.minecraft.class_437;

/** Modal focalisé sur les modifications non enregistrées de l'éditeur. */
public final class StructureUnsavedConfirmScreen extends class_437 {
    private final class_437 editor;
    private final class_437 parent;
    private final Runnable save;
    private final Runnable discard;

    public StructureUnsavedConfirmScreen(class_437 editor, class_437 parent, Runnable save) {
        // Without a discard action, "Ignorer" just leaves to the parent, dropping the edits.
        this(editor, parent, save, () -> {});
    }

    public StructureUnsavedConfirmScreen(class_437 editor, class_437 parent, Runnable save, Runnable discard) {
        super(class_2561.method_43470("Unsaved Structure component"));
        this.editor = editor;
        this.parent = parent;
        this.save = save;
        this.discard = discard;
    }

    @Override
    protected void method_25426() {
        // Layout must match the numbers in render: two 130-wide buttons with a 6 gap span 266,
        // equal to panelW minus 24 for the 12-pixel margins.
        int panelW = 290, panelH = 135;
        int cx = this.field_22789 / 2;
        int cy = this.field_22790 / 2;
        int px = cx - panelW / 2;
        int py = cy - panelH / 2;
        int bw = 130;
        int x = px + 12;
        int btnY = py + 62;
        String saveLabel = StructureEditMode.isActive()
            ? "Ajouter au brouillon" : "Sauvegarder";
        method_37063(new ArenaModernButton(x, btnY, bw, 22,
            class_2561.method_43470(saveLabel),
            b -> save.run(), 0));
        method_37063(new ArenaModernButton(x + bw + 6, btnY, bw, 22,
            class_2561.method_43470("Ignorer"),
            b -> { discard.run(); if (field_22787 != null) field_22787.method_1507(parent); }, 1));
        method_37063(new ArenaModernButton(x, btnY + 28, panelW - 24, 22,
            class_2561.method_43470("Continuer l'édition"),
            b -> { if (field_22787 != null) field_22787.method_1507(editor); }, 2));
    }

    @Override
    public void method_25420(class_332 ctx, int mouseX, int mouseY, float delta) {}

    @Override
    public void method_25394(class_332 ctx, int mouseX, int mouseY, float delta) {
        LeagueUI.scrim(ctx, this.field_22789, this.field_22790);
        int panelW = 290, panelH = 135;
        int cx = this.field_22789 / 2;
        int cy = this.field_22790 / 2;
        int px = cx - panelW / 2;
        int py = cy - panelH / 2;
        ModernRenderer.drawRoundedRectWithBorder(ctx, px, py, panelW, panelH, 6,
            -183823840, -1395960, 1);
        ctx.method_25294(px + 6, py + 1, px + panelW - 6, py + 2, -2132102392);
        ctx.method_25300(this.field_22793, "§e§lMODIFICATIONS NON SAUVEGARDÉES",
            cx, py + 12, 0xFFFFFFFF);
        String sub = StructureEditMode.isActive()
            ? "§7Ces changements ne sont pas encore dans le brouillon."
            : "§7Ces changements ne sont pas encore enregistrés.";
        ctx.method_25300(this.field_22793, sub, cx, py + 30, -1906448);
        ctx.method_25294(px + 10, py + 48, px + panelW - 10, py + 49, 820687624);
        super.method_25394(ctx, mouseX, mouseY, delta);
    }

    /**
     * Closing the modal returns to the editor, not the parent, so escaping never discards the
     * changes.
     */
    @Override
    public void method_25419() { if (field_22787 != null) field_22787.method_1507(editor); }

    @Override
    public boolean method_25421() { return false; }
}
