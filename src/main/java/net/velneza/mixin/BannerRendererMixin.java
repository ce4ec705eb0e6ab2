/*
 * Hooks the start of the banner render call and uses the banner's custom name to choose one of
 * three outcomes: let the normal banner draw, hide it, or draw custom geometry and cancel the
 * normal draw. onRender classifies the name, turns a pushed matrix stack to the banner's facing,
 * and picks a texture, height and alpha. It then calls either renderHumanoid, which builds a
 * skin-mapped figure through drawBoxUV, or renderCustomBanner, which draws a flat quad or a box.
 * Quest progress from ArenaQuestState decides whether flowers show and which button texture is
 * used.
 */
package net.velneza.mixin;

import java.util.Map;
import java.util.WeakHashMap;

import net.velneza.client.ArenaQuestState;
import net.minecraft.class_1921;
import net.minecraft.class_2215;
import net.minecraft.class_2350;
import net.minecraft.class_2546;
import net.minecraft.class_2573;
import net.minecraft.class_2680;
import net.minecraft.class_2960;
import net.minecraft.class_4587;
import net.minecraft.class_4588;
import net.minecraft.class_4597;
import net.minecraft.class_7833;
import net.minecraft.class_823;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(class_823.class)
public class BannerRendererMixin {

    private static final Map<class_2573, String> NAME_CACHE = new WeakHashMap<>();

    private static final class_2960 ONYX_TEXTURE = class_2960.method_60655("velneza", "textures/blocks/onyxleaguemenu.png");
    private static final class_2960 BUTTON_VOL = class_2960.method_60655("velneza", "textures/blocks/bouton_vol.png");
    private static final class_2960 BUTTON_VOL_PUSHED = class_2960.method_60655("velneza", "textures/blocks/bouton_vol_pushed.png");
    private static final class_2960 POKEPC_TEXTURE = class_2960.method_60655("velneza", "textures/block/pokepc_world.png");
    private static final class_2960 STONE_2H_TEXTURE = class_2960.method_60655("velneza", "textures/blocks/stone2h.png");
    private static final class_2960 MYST_NPC_TEXTURE = class_2960.method_60655("velneza", "textures/blocks/myst_npc_skin.png");

    /**
     * Runs before the normal render, and ci.cancel() skips that render, so each branch that hides
     * or redraws the banner must cancel. Names that match no case return without cancelling, and
     * the banner draws normally.
     */
    @Inject(method = "render(Lnet/minecraft/block/entity/BannerBlockEntity;FLnet/minecraft/client/util/math/MatrixStack;Lnet/minecraft/client/render/VertexConsumerProvider;II)V",
            at = @At("HEAD"), cancellable = true)
    private void onRender(class_2573 entity, float tickDelta, class_4587 matrices, class_4597 vertexConsumers, int light, int overlay, CallbackInfo ci) {
        
        // Starts empty so that unnamed banners reach the string checks below without a null and
        // then match none of them.
        String customName = "";
        if (entity.method_5797() != null) {
            customName = entity.method_5797().getString();
        }

        // The six flags are mutually exclusive: the menu, pc, stone and NPC names are exact names,
        // none of them starts with either prefix, and the two prefixes differ.
        boolean isMenu = isArenaMenu(customName);
        boolean isButton = customName.startsWith("vol_epreuve_button_");
        boolean isPc = customName.equals("pokéteach_pc");
        boolean isStone2H = customName.equals("arena_roche_stone2H");
        boolean isFlower = customName.startsWith("plante_flower_");
        boolean isMystNpc = customName.equals("l_png_myst");

        // Flowers only have a hide path. An unfound flower, or one whose suffix is not an integer,
        // falls through and draws as an ordinary banner, because isFlower is not part of the
        // replacement test below.
        if (isFlower) {
            try {
                // The id is the text after the prefix, so plante_flower_3 gives 3; a non-numeric
                // suffix throws, and the catch swallows it.
                int id = Integer.parseInt(customName.substring("plante_flower_".length()));
                if (net.velneza.client.ArenaQuestState.planteFlowersFound.contains(id)) {
                    ci.cancel();
                    return; 
                }
            } catch (Exception ignored) {}
        }

        if (isMenu || isButton || isPc || isStone2H || isMystNpc) {
            // This push is paired with the pop at the end of the block, so the centering, rotation
            // and offset stay local to this banner.
            matrices.method_22903();

            // Centrage sur le bloc
            matrices.method_22904(0.5, 0, 0.5);

            class_2680 state = entity.method_11010();
            if (state.method_26204() instanceof class_2215) { // Bannière au sol
                // The property counts sixteenths of a turn: a value of 4 gives -(4 * 360 / 16.0f)
                // = -90 degrees. Dividing by a float keeps fractions, so a value of 1 gives -22.5.
                float rotation = -(state.method_11654(class_2215.field_9924) * 360 / 16.0f);
                matrices.method_22907(class_7833.field_40716.rotationDegrees(rotation));
            } else if (state.method_26204() instanceof class_2546) { // Bannière murale
                // Wall banners use the facing direction's rotation instead. The -0.4 shift comes
                // after the rotation, so it moves along the rotated Z axis and follows the wall's
                // facing.
                float rotation = -state.method_11654(class_2546.field_11722).method_10144();
                matrices.method_22907(class_7833.field_40716.rotationDegrees(rotation));
                // Recul de 0.4 sur l'axe Z
                matrices.method_22904(0.0, 0.0, -0.4);
            }

            class_2960 texture;
            if (isPc) {
                texture = POKEPC_TEXTURE;
            } else if (isStone2H) {
                texture = STONE_2H_TEXTURE;
            } else if (isMystNpc) {
                texture = MYST_NPC_TEXTURE;
            } else {
                texture = ONYX_TEXTURE;
            }

            // Height in blocks: 0.8 for buttons, 2.0 for the stone, 1.0 otherwise. The Myst path
            // ignores it, because renderHumanoid takes no height.
            float height = isButton ? 0.8f : (isStone2H ? 2.0f : 1.0f);
            // 178 is 255 * 0.7 = 178.5 truncated. Alpha only reaches renderCustomBanner; the
            // humanoid's vertices always use 255.
            int alpha = (isStone2H || isMystNpc) ? 255 : 178; // 70% d'opacité pour les autres, 100% pour la roche et Myst

            if (isButton) {
                try {
                    // Same suffix parsing as for flowers, so vol_epreuve_button_2 gives 2. An
                    // unparsable suffix falls back to the unpushed texture instead of skipping the
                    // draw.
                    int id = Integer.parseInt(customName.substring("vol_epreuve_button_".length()));
                    boolean isPushed = net.velneza.client.ArenaQuestState.hasFoundButton(id);
                    texture = isPushed ? BUTTON_VOL_PUSHED : BUTTON_VOL;
                } catch (Exception e) {
                    texture = BUTTON_VOL;
                }
            }

            if (isMystNpc) {
                renderHumanoid(matrices, vertexConsumers, light, overlay, texture);
            } else {
                renderCustomBanner(matrices, vertexConsumers, light, overlay, texture, height, alpha, isStone2H);
            }

            // The pop comes before the cancel so the stack returns to the depth the caller had;
            // the cancel keeps the normal banner from drawing as well.
            matrices.method_22909();
            ci.cancel();
        }
    }

    /**
     * Exact, case-sensitive match against nine fixed names; a null or empty name returns false
     * early.
     */
    private boolean isArenaMenu(String name) {
        if (name == null || name.isEmpty()) return false;
        return name.equals("pierre_menu") || name.equals("sol_menu") ||
               name.equals("roche_menu") || name.equals("plante_menu") ||
               name.equals("vol_menu") || name.equals("normal_menu") ||
               name.equals("insect_menu") || name.equals("poison_menu") ||
               name.equals("dragon_menu");
    }

    /**
     * Builds a figure two blocks tall from eight boxes, with one skin pixel equal to 1/16 block.
     * Legs run from y 0 to 0.75, body and arms from 0.75 to 1.5, and the head from 1.5 to 2.0. The
     * arms sit at x ±0.375, which is the body's half-width 0.25 plus the arm's half-width 0.125,
     * so they touch the body's sides.
     */
    private void renderHumanoid(class_4587 matrices, class_4597 vertexConsumers, int light, int overlay, class_2960 texture) {
        // All eight boxes write into one buffer, so the single texture must hold every part's UV
        // region.
        class_4588 vc = vertexConsumers.getBuffer(class_1921.method_23580(texture));

        int npcLight = light;

        // --- Jambes (4x12x4 px) ---
        // Jambe Droite
        matrices.method_22903(); matrices.method_46416(0.125f, 0.0f, 0.0f); drawBoxUV(matrices, vc, npcLight, overlay, 0.125f, 0.75f, 0.125f, 0, 16, 4, 12, 4); matrices.method_22909();
        // Jambe Gauche
        matrices.method_22903(); matrices.method_46416(-0.125f, 0.0f, 0.0f); drawBoxUV(matrices, vc, npcLight, overlay, 0.125f, 0.75f, 0.125f, 16, 48, 4, 12, 4); matrices.method_22909();

        // --- Buste Interne (8x12x4 px) ---
        matrices.method_22903(); matrices.method_46416(0.0f, 0.75f, 0.0f); drawBoxUV(matrices, vc, npcLight, overlay, 0.25f, 0.75f, 0.125f, 16, 16, 8, 12, 4); matrices.method_22909();

        // --- Bras (4x12x4 px) ---
        // Bras Droit
        matrices.method_22903(); matrices.method_46416(0.375f, 0.75f, 0.0f); drawBoxUV(matrices, vc, npcLight, overlay, 0.125f, 0.75f, 0.125f, 40, 16, 4, 12, 4); matrices.method_22909();
        // Bras Gauche
        matrices.method_22903(); matrices.method_46416(-0.375f, 0.75f, 0.0f); drawBoxUV(matrices, vc, npcLight, overlay, 0.125f, 0.75f, 0.125f, 32, 48, 4, 12, 4); matrices.method_22909();

        // --- Tête Interne et Extérieure (8x8x8 px) ---
        // Tête Interne
        matrices.method_22903(); matrices.method_46416(0.0f, 1.5f, 0.0f); drawBoxUV(matrices, vc, npcLight, overlay, 0.25f, 0.5f, 0.25f, 0, 0, 8, 8, 8); matrices.method_22909();
        // Tête Extérieure (Hat, dilatée x1.05)
        float s = 1.05f;
        // Scaling after the translate pivots on the part's base center, so the 1.05 overlay grows
        // outward and upward from the bottom. The hat's top reaches 1.5 + 0.5 * 1.05 = 2.025.
        matrices.method_22903(); matrices.method_46416(0.0f, 1.5f, 0.0f); matrices.method_22905(s, s, s); drawBoxUV(matrices, vc, npcLight, overlay, 0.25f, 0.5f, 0.25f, 32, 0, 8, 8, 8); matrices.method_22909();

        // --- Buste Externe (8x12x4 px) ---
        // Buste Externe (Jacket, dilaté x1.05)
        matrices.method_22903(); matrices.method_46416(0.0f, 0.75f, 0.0f); matrices.method_22905(s, s, s); drawBoxUV(matrices, vc, npcLight, overlay, 0.25f, 0.75f, 0.125f, 16, 32, 8, 12, 4); matrices.method_22909();
    }

    /**
     * Draws a box spanning x from -rw to rw, y from 0 to rh and z from -rd to rd, where rw and rd
     * are half sizes in blocks. Its faces map onto the cube-net region of a skin part whose
     * top-left pixel is (u, v) and whose size is w by h by d. For the head (u 0, v 0, all sizes
     * 8), the front covers pixels 8 to 16 on both axes, which is 0.125 to 0.25 after dividing by
     * 64.
     */
    private void drawBoxUV(class_4587 matrices, class_4588 vc, int light, int overlay, float rw, float rh, float rd, int u, int v, int w, int h, int d) {
        class_4587.class_4665 entry = matrices.method_23760();
        
        // Dimensions de la texture de skin (64x64)
        float tw = 64.0f;
        float th = 64.0f;
        
        // Face Devant (Z+)
        drawFaceUV(entry, vc, light, overlay, -rw, rw, 0, rh, rd, rd, (u + d)/tw, (u + d + w)/tw, (v + d)/th, (v + d + h)/th, 0, 0, 1);
        // Face Arrière (Z-)
        drawFaceUV(entry, vc, light, overlay, -rw, rw, 0, rh, -rd, -rd, (u + d + w + d)/tw, (u + d + w + d + w)/tw, (v + d)/th, (v + d + h)/th, 0, 0, -1);
        // Face X-
        drawFaceUV(entry, vc, light, overlay, -rw, -rw, 0, rh, -rd, rd, u/tw, (u + d)/tw, (v + d)/th, (v + d + h)/th, -1, 0, 0);
        // Face X+
        drawFaceUV(entry, vc, light, overlay, rw, rw, 0, rh, -rd, rd, (u + d + w)/tw, (u + d + w + d)/tw, (v + d)/th, (v + d + h)/th, 1, 0, 0);
        // Face Haut
        drawFaceUVTop(entry, vc, light, overlay, -rw, rw, rh, -rd, rd, (u + d)/tw, (u + d + w)/tw, v/th, (v + d)/th);
        // Face Bas
        drawFaceUVTop(entry, vc, light, overlay, -rw, rw, 0, -rd, rd, (u + d + w)/tw, (u + d + w + w)/tw, v/th, (v + d)/th);
    }

    /**
     * Emits one quad, either in the x = x1 plane or, otherwise, in the z = z1 plane, where z2 is
     * ignored. The lower vertices take v2 and the upper ones v1, because V grows downward in the
     * image. In the z-plane branch, U runs from u2 at x1 to u1 at x2, mirroring the image
     * horizontally.
     */
    private void drawFaceUV(class_4587.class_4665 entry, class_4588 vc, int light, int overlay, float x1, float x2, float y1, float y2, float z1, float z2, float u1, float u2, float v1, float v2, float nx, float ny, float nz) {
        // Sur une face de bloc (ex: x1 == x2), la largeur (var w) est sur les Z, la hauteur (var h) sur les Y
        if (x1 == x2) {
            // Each vertex gets a position transformed by entry, opaque white colour so the texture
            // shows unchanged, its UV, overlay, light, and a normal also passed through entry.
            vc.method_56824(entry, x1, y1, z1).method_1336(255, 255, 255, 255).method_22913(u1, v2).method_22922(overlay).method_60803(light).method_60831(entry, nx, ny, nz);
            vc.method_56824(entry, x1, y1, z2).method_1336(255, 255, 255, 255).method_22913(u2, v2).method_22922(overlay).method_60803(light).method_60831(entry, nx, ny, nz);
            vc.method_56824(entry, x1, y2, z2).method_1336(255, 255, 255, 255).method_22913(u2, v1).method_22922(overlay).method_60803(light).method_60831(entry, nx, ny, nz);
            vc.method_56824(entry, x1, y2, z1).method_1336(255, 255, 255, 255).method_22913(u1, v1).method_22922(overlay).method_60803(light).method_60831(entry, nx, ny, nz);
        } else {
            // Sinon, la largeur (var w) est sur les X, la hauteur (var h) sur les Y
            vc.method_56824(entry, x1, y1, z1).method_1336(255, 255, 255, 255).method_22913(u2, v2).method_22922(overlay).method_60803(light).method_60831(entry, nx, ny, nz);
            vc.method_56824(entry, x2, y1, z1).method_1336(255, 255, 255, 255).method_22913(u1, v2).method_22922(overlay).method_60803(light).method_60831(entry, nx, ny, nz);
            vc.method_56824(entry, x2, y2, z1).method_1336(255, 255, 255, 255).method_22913(u1, v1).method_22922(overlay).method_60803(light).method_60831(entry, nx, ny, nz);
            vc.method_56824(entry, x1, y2, z1).method_1336(255, 255, 255, 255).method_22913(u2, v1).method_22922(overlay).method_60803(light).method_60831(entry, nx, ny, nz);
        }
    }

    /**
     * A horizontal quad at height y: the z1 edge takes v2, the z2 edge takes v1, and the normal
     * given is (0, 1, 0).
     */
    private void drawFaceUVTop(class_4587.class_4665 entry, class_4588 vc, int light, int overlay, float x1, float x2, float y, float z1, float z2, float u1, float u2, float v1, float v2) {
        vc.method_56824(entry, x1, y, z1).method_1336(255, 255, 255, 255).method_22913(u1, v2).method_22922(overlay).method_60803(light).method_60831(entry, 0, 1, 0);
        vc.method_56824(entry, x2, y, z1).method_1336(255, 255, 255, 255).method_22913(u2, v2).method_22922(overlay).method_60803(light).method_60831(entry, 0, 1, 0);
        vc.method_56824(entry, x2, y, z2).method_1336(255, 255, 255, 255).method_22913(u2, v1).method_22922(overlay).method_60803(light).method_60831(entry, 0, 1, 0);
        vc.method_56824(entry, x1, y, z2).method_1336(255, 255, 255, 255).method_22913(u1, v1).method_22922(overlay).method_60803(light).method_60831(entry, 0, 1, 0);
    }

    /**
     * A width of 0.5 is a half-width, so the model is one block wide. Only the stone gets depth
     * and becomes a 1 by 2 by 1 box; menus, buttons and the pc are a single quad at z 0.
     */
    private void renderCustomBanner(class_4587 matrices, class_4597 vertexConsumers, int light, int overlay, class_2960 texture, float height, int alpha, boolean isStone) {
        class_4588 vertexConsumer = vertexConsumers.getBuffer(class_1921.method_23580(texture));
        
        float width = 0.5f;
        float depth = isStone ? 0.5f : 0.0f;

        if (isStone) {
            drawBox(matrices, vertexConsumer, light, overlay, alpha, width, height, depth);
        } else {
            drawQuad(matrices, vertexConsumer, light, overlay, alpha, width, height, depth);
        }
    }

    /**
     * Five faces with no bottom; the sides and the top each map the full texture width.
     */
    private void drawBox(class_4587 matrices, class_4588 vertexConsumer, int light, int overlay, int alpha, float width, float height, float depth) {
        class_4587.class_4665 entry = matrices.method_23760();

        // Front
        drawFace(entry, vertexConsumer, light, overlay, alpha, -width, width, 0, height, depth, depth, 0, 0, 1);
        // Back
        drawFace(entry, vertexConsumer, light, overlay, alpha, -width, width, 0, height, -depth, -depth, 0, 0, -1);
        // Left (x-)
        drawFace(entry, vertexConsumer, light, overlay, alpha, -width, -width, 0, height, -depth, depth, -1, 0, 0);
        // Right (x+)
        drawFace(entry, vertexConsumer, light, overlay, alpha, width, width, 0, height, -depth, depth, 1, 0, 0);
        // Top
        drawTopFace(entry, vertexConsumer, light, overlay, alpha, -width, width, height, -depth, depth);
    }

    private void drawFace(class_4587.class_4665 entry, class_4588 vertexConsumer, int light, int overlay, int alpha, float x1, float x2, float y1, float y2, float z1, float z2, float nx, float ny, float nz) {
        // V runs from 0 at the top edge to the face height at the bottom, so a 2.0-high stone face
        // spans V 0 to 2, while U spans 1 to 0 from x1 to x2.
        float v2 = y2 - y1;

        vertexConsumer.method_56824(entry, x1, y1, z1).method_1336(255, 255, 255, alpha).method_22913(1.0f, v2).method_22922(overlay).method_60803(light).method_60831(entry, nx, ny, nz);
        vertexConsumer.method_56824(entry, x2, y1, z2).method_1336(255, 255, 255, alpha).method_22913(0.0f, v2).method_22922(overlay).method_60803(light).method_60831(entry, nx, ny, nz);
        vertexConsumer.method_56824(entry, x2, y2, z2).method_1336(255, 255, 255, alpha).method_22913(0.0f, 0.0f).method_22922(overlay).method_60803(light).method_60831(entry, nx, ny, nz);
        vertexConsumer.method_56824(entry, x1, y2, z1).method_1336(255, 255, 255, alpha).method_22913(1.0f, 0.0f).method_22922(overlay).method_60803(light).method_60831(entry, nx, ny, nz);
    }

    private void drawTopFace(class_4587.class_4665 entry, class_4588 vertexConsumer, int light, int overlay, int alpha, float x1, float x2, float y, float z1, float z2) {
        vertexConsumer.method_56824(entry, x1, y, z1).method_1336(255, 255, 255, alpha).method_22913(1.0f, 1.0f).method_22922(overlay).method_60803(light).method_60831(entry, 0, 1, 0);
        vertexConsumer.method_56824(entry, x2, y, z1).method_1336(255, 255, 255, alpha).method_22913(0.0f, 1.0f).method_22922(overlay).method_60803(light).method_60831(entry, 0, 1, 0);
        vertexConsumer.method_56824(entry, x2, y, z2).method_1336(255, 255, 255, alpha).method_22913(0.0f, 0.0f).method_22922(overlay).method_60803(light).method_60831(entry, 0, 1, 0);
        vertexConsumer.method_56824(entry, x1, y, z2).method_1336(255, 255, 255, alpha).method_22913(1.0f, 0.0f).method_22922(overlay).method_60803(light).method_60831(entry, 0, 1, 0);
    }

    /**
     * A single quad facing +Z that maps the whole texture once with U mirrored. For buttons, the
     * 0.8 height squeezes the image into a 1 by 0.8 rectangle.
     */
    private void drawQuad(class_4587 matrices, class_4588 vertexConsumer, int light, int overlay, int alpha, float width, float height, float depth) {
        class_4587.class_4665 entry = matrices.method_23760();

        vertexConsumer.method_56824(entry, -width, 0.0f, depth).method_1336(255, 255, 255, alpha).method_22913(1.0f, 1.0f).method_22922(overlay).method_60803(light).method_60831(entry, 0, 0, 1);
        vertexConsumer.method_56824(entry, width, 0.0f, depth).method_1336(255, 255, 255, alpha).method_22913(0.0f, 1.0f).method_22922(overlay).method_60803(light).method_60831(entry, 0, 0, 1);
        vertexConsumer.method_56824(entry, width, height, depth).method_1336(255, 255, 255, alpha).method_22913(0.0f, 0.0f).method_22922(overlay).method_60803(light).method_60831(entry, 0, 0, 1);
        vertexConsumer.method_56824(entry, -width, height, depth).method_1336(255, 255, 255, alpha).method_22913(1.0f, 0.0f).method_22922(overlay).method_60803(light).method_60831(entry, 0, 0, 1);
    }
}
