/*
 * Draws a grey chain each frame, after entities render, from a cuff owner's hand to each cuffed
 * player's torso. render checks AdminMagicState for cuff and invisibility status, and finds the
 * owner by comparing UUID strings. It estimates the owner's hand position from yaw, pitch and main
 * arm, then passes both ends to drawChain. drawChain builds short links out of two perpendicular
 * quads placed relative to the camera. Blend, cull and shader are only changed when at least one
 * chain will be drawn, and are restored after the loop.
 */
package net.velneza.adminmagic;

import com.mojang.blaze3d.systems.RenderSystem;

import net.fabricmc.fabric.api.client.rendering.v1.WorldRenderContext;
import net.fabricmc.fabric.api.client.rendering.v1.WorldRenderEvents;
import net.minecraft.class_1306;
import net.minecraft.class_1657;
import net.minecraft.class_243;
import net.minecraft.class_286;
import net.minecraft.class_287;
import net.minecraft.class_289;
import net.minecraft.class_290;
import net.minecraft.class_293;
import net.minecraft.class_310;
import net.minecraft.class_3532;
import net.minecraft.class_4587;
import net.minecraft.class_757;
import net.minecraft.class_9801;

import org.joml.Matrix4f;

/**
 * World-rendering layer for AdminMagic.
 *
 * <p>Draws a chain from the cuff owner's hand to the restrained player's torso.
 * The chain is a straight point-to-point line built from alternating quads in
 * camera space.</p>
 */
public class AdminMagicRenderer {

    /**
     * Each call adds another listener, so calling it more than once would draw every chain more
     * than once per frame.
     */
    public static void register() {
        WorldRenderEvents.AFTER_ENTITIES.register(AdminMagicRenderer::render);
    }

    private static void render(WorldRenderContext context) {
        class_310 mc = class_310.method_1551();
        if (mc.field_1687 == null) return;

        class_4587 matrices = context.matrixStack();
        class_243 camPos = context.camera().method_19326();
        class_289 tess = class_289.method_1348();

        // Keeps render state untouched on frames where no chain passes the checks below.
        boolean setupDone = false;
        for (class_1657 player : mc.field_1687.method_18456()) {
            // Only cuffed players that are not invisible get a chain.
            if (AdminMagicState.isInvisible(player.method_5667())) continue;
            if (!AdminMagicState.isCuffed(player.method_5667())) continue;

            // The owner matches only when getCuffOwner returns the hyphen-free, lowercased form
            // built from method_5845. The lookup scans every player for every cuffed player.
            String ownerUuid = AdminMagicState.getCuffOwner(player.method_5667());
            class_1657 owner = null;
            for (class_1657 other : mc.field_1687.method_18456()) {
                String otherUuid = other.method_5845().replace("-", "").toLowerCase();
                if (otherUuid.equals(ownerUuid)) {
                    owner = other;
                    break;
                }
            }

            // Skips the chain if the owner is not among loaded players, or if either player is not
            // alive.
            if (owner == null || !owner.method_5805() || !player.method_5805()) continue;
            if (AdminMagicState.isInvisible(owner.method_5667())) continue;

            if (!setupDone) {
                RenderSystem.enableBlend();
                RenderSystem.defaultBlendFunc();
                RenderSystem.disableCull();
                RenderSystem.setShader(class_757::method_34540);
                setupDone = true;
            }

            // Chain ends at the restrained player's torso.
            class_243 targetPos = player.method_19538().method_1031(0, player.method_17682() * 0.55, 0);
            // 0.017453292 is pi / 180, which converts degrees to radians for the trig calls.
            float yaw = owner.method_36454() * 0.017453292f;
            float pitch = owner.method_36455() * 0.017453292f;
            boolean rightHanded = owner.method_6068() == class_1306.field_6183;
            // Lateral offset of 0.35 toward the main-hand side: positive when right-handed,
            // negative otherwise.
            float x = rightHanded ? 0.35f : -0.35f;

            // Places the hand 0.45 forward along yaw and x to the side. Example: yaw 0 gives handX
            // = 0.35 and handZ = 0.45 for a right hand. Height is 0.45 below method_5751, plus
            // sin(pitch) * 0.2, so pitch 90 adds 0.2.
            double handX = -class_3532.method_15374(yaw) * 0.45 + class_3532.method_15362(yaw) * x;
            double handY = owner.method_5751() - 0.45 + class_3532.method_15374(pitch) * 0.2;
            double handZ = class_3532.method_15362(yaw) * 0.45 + class_3532.method_15374(yaw) * x;
            class_243 handPos = owner.method_19538().method_1031(handX, handY, handZ);

            // Push and pop keep the shared matrix stack unchanged for later renderers.
            matrices.method_22903();
            drawChain(matrices, tess, camPos, handPos, targetPos);
            matrices.method_22909();
        }

        // Cull and blend are restored only when they were changed; the shader is left set.
        if (setupDone) {
            RenderSystem.enableCull();
            RenderSystem.disableBlend();
        }
    }

    private static void drawChain(class_4587 matrices, class_289 tess, class_243 camPos, class_243 start, class_243 end) {
        // Chains shorter than 0.1 are skipped, which also avoids normalising a near-zero vector.
        class_243 dir = end.method_1020(start);
        double dist = dir.method_1033();
        if (dist < 0.1) return;

        class_243 norm = dir.method_1029();
        float width = 0.025f;
        class_243 up = new class_243(0, 1, 0);
        // A nearly vertical chain would give a near-zero cross product with +Y, so the X axis is
        // used instead.
        if (Math.abs(norm.field_1351) > 0.9) up = new class_243(1, 0, 0);
        // side and side2 are perpendicular to the chain and to each other, each of length 0.025,
        // so each quad is 0.05 wide.
        class_243 side = norm.method_1036(up).method_1029().method_1021(width);
        class_243 side2 = norm.method_1036(side).method_1029().method_1021(width);

        // Links start every 0.25 but span only 0.15, leaving 0.10 gaps. Example: distance 1.0
        // gives links at 0, 0.25, 0.5 and 0.75, the last ending at 0.9.
        double segmentLen = 0.25;
        double spacing = 0.15;
        Matrix4f mat = matrices.method_23760().method_23761();
        // Every four vertices form one quad, and each vertex carries a position and a colour.
        class_287 buffer = tess.method_60827(class_293.class_5596.field_27382, class_290.field_1576);

        // Medium-dark iron colour.
        float red = 0.42f;
        float green = 0.45f;
        float blue = 0.48f;
        float alpha = 1.0f;

        for (double currentDist = 0; currentDist < dist; currentDist += segmentLen) {
            double endDist = Math.min(currentDist + spacing, dist);
            // Subtracting camPos makes each vertex relative to the camera before the matrix is
            // applied.
            double r1x = start.field_1352 + norm.field_1352 * currentDist - camPos.field_1352;
            double r1y = start.field_1351 + norm.field_1351 * currentDist - camPos.field_1351;
            double r1z = start.field_1350 + norm.field_1350 * currentDist - camPos.field_1350;
            double r2x = start.field_1352 + norm.field_1352 * endDist - camPos.field_1352;
            double r2y = start.field_1351 + norm.field_1351 * endDist - camPos.field_1351;
            double r2z = start.field_1350 + norm.field_1350 * endDist - camPos.field_1350;

            // Each link always emits both perpendicular quads, forming a cross section; link
            // parity only decides which quad is emitted first.
            boolean useSide1 = ((int) (currentDist / segmentLen) % 2 == 0);
            class_243 activeSide = useSide1 ? side : side2;
            buffer.method_22918(mat, (float) (r1x - activeSide.field_1352), (float) (r1y - activeSide.field_1351), (float) (r1z - activeSide.field_1350)).method_22915(red, green, blue, alpha);
            buffer.method_22918(mat, (float) (r1x + activeSide.field_1352), (float) (r1y + activeSide.field_1351), (float) (r1z + activeSide.field_1350)).method_22915(red, green, blue, alpha);
            buffer.method_22918(mat, (float) (r2x + activeSide.field_1352), (float) (r2y + activeSide.field_1351), (float) (r2z + activeSide.field_1350)).method_22915(red, green, blue, alpha);
            buffer.method_22918(mat, (float) (r2x - activeSide.field_1352), (float) (r2y - activeSide.field_1351), (float) (r2z - activeSide.field_1350)).method_22915(red, green, blue, alpha);

            class_243 activeSidePerp = useSide1 ? side2 : side;
            buffer.method_22918(mat, (float) (r1x - activeSidePerp.field_1352), (float) (r1y - activeSidePerp.field_1351), (float) (r1z - activeSidePerp.field_1350)).method_22915(red, green, blue, alpha);
            buffer.method_22918(mat, (float) (r1x + activeSidePerp.field_1352), (float) (r1y + activeSidePerp.field_1351), (float) (r1z + activeSidePerp.field_1350)).method_22915(red, green, blue, alpha);
            buffer.method_22918(mat, (float) (r2x + activeSidePerp.field_1352), (float) (r2y + activeSidePerp.field_1351), (float) (r2z + activeSidePerp.field_1350)).method_22915(red, green, blue, alpha);
            buffer.method_22918(mat, (float) (r2x - activeSidePerp.field_1352), (float) (r2y - activeSidePerp.field_1351), (float) (r2z - activeSidePerp.field_1350)).method_22915(red, green, blue, alpha);
        }

        // The built buffer is drawn and then closed to release its memory.
        class_9801 built = buffer.method_60794();
        if (built != null) {
            class_286.method_43433(built);
            built.close();
        }
    }
}
