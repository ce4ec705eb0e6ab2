/*
 * Registers an after-entities world render pass that draws the Entity Look heatmap. Each frame it
 * reads the enabled flag, the current cells and the cell size from EntityLookManager. It then
 * places one horizontal quad per cell, in coordinates relative to the camera, into a single
 * translucent buffer. The cell's intensity sets the colour and opacity of its quad, and the whole
 * buffer is drawn once, after which the blend and cull state are restored.
 */
package net.velneza.client.debug;

import com.mojang.blaze3d.systems.RenderSystem;

import java.util.List;

import net.fabricmc.fabric.api.client.rendering.v1.WorldRenderContext;
import net.fabricmc.fabric.api.client.rendering.v1.WorldRenderEvents;
import net.minecraft.class_243;
import net.minecraft.class_286;
import net.minecraft.class_287;
import net.minecraft.class_289;
import net.minecraft.class_290;
import net.minecraft.class_293;
import net.minecraft.class_310;
import net.minecraft.class_757;
import net.minecraft.class_9801;

import org.joml.Matrix4f;

/**
 * World layer of Entity Look: while the heatmap is on, each heat cell of
 * {@link EntityLookManager#heatCells()} is drawn as a flat square at the cell's average height,
 * from blue (one entity) to red (sixteen or more).
 */
public final class EntityLookRenderer {

    private EntityLookRenderer() {}

    public static void register() {
        WorldRenderEvents.AFTER_ENTITIES.register(EntityLookRenderer::render);
    }

    private static void render(WorldRenderContext context) {
        class_310 mc = class_310.method_1551();
        // Nothing is drawn without a loaded world, while the heatmap is off, or when no cells
        // exist.
        if (mc.field_1687 == null || !EntityLookManager.isHeatmapEnabled()) return;
        List<EntityLookManager.HeatCell> cells = EntityLookManager.heatCells();
        if (cells.isEmpty()) return;

        // Positions are made relative to the camera so the float vertex coordinates stay small
        // near the player.
        class_243 cam = context.camera().method_19326();
        Matrix4f mat = context.matrixStack().method_23760().method_23761();
        float size = EntityLookManager.heatCellSize();

        RenderSystem.enableBlend();
        RenderSystem.defaultBlendFunc();
        // Culling is turned off so a quad stays visible from below as well as from above.
        RenderSystem.disableCull();
        RenderSystem.setShader(class_757::method_34540);
        class_287 buffer = class_289.method_1348().method_60827(class_293.class_5596.field_27382, class_290.field_1576);
        for (EntityLookManager.HeatCell cell : cells) {
            float t = cell.intensity();
            // A cell index times the cell size gives its world corner. For example, cellX 3 with
            // size 4 starts at x 12, minus the camera x.
            float x0 = (float) (cell.cellX() * size - cam.field_1352);
            float z0 = (float) (cell.cellZ() * size - cam.field_1350);
            // The quad is raised 0.05 blocks above the cell's average height.
            float y = (float) (cell.averageY() + 0.05 - cam.field_1351);
            // At intensity 0 the colour is (0, 0.25, 1) with alpha 0.25. At 1 it is (1, 0, 0) with
            // alpha 0.6. At 0.5 it is (0.5, 0.125, 0.5) with alpha 0.425.
            float red = t;
            float green = 0.25f * (1.0f - t);
            float blue = 1.0f - t;
            float alpha = 0.25f + 0.35f * t;
            // The four corners go around the cell's square in order, which the quad draw mode
            // needs.
            buffer.method_22918(mat, x0, y, z0).method_22915(red, green, blue, alpha);
            buffer.method_22918(mat, x0, y, z0 + size).method_22915(red, green, blue, alpha);
            buffer.method_22918(mat, x0 + size, y, z0 + size).method_22915(red, green, blue, alpha);
            buffer.method_22918(mat, x0 + size, y, z0).method_22915(red, green, blue, alpha);
        }
        // The buffer is drawn only when it yielded a result, and that result is closed straight
        // after drawing.
        class_9801 built = buffer.method_60794();
        if (built != null) {
            class_286.method_43433(built);
            built.close();
        }
        // Culling and blending are reset to the state later rendering expects.
        RenderSystem.enableCull();
        RenderSystem.disableBlend();
    }
}
