/*
 * Changes how signs are drawn in two ways. The first injection passes the class_8242 text argument
 * of renderText through WarpSignRender.transform before it is drawn. The second replaces the whole
 * render of a sign whose first line, trimmed, is one of a fixed set of trigger words. For such a
 * sign it draws a flat 24-unit textured square, turned to the sign's orientation and pushed
 * slightly off its surface. Signs with any other first line render as usual.
 */
package net.velneza.mixin;

import net.velneza.client.sign.WarpSignRender;
import net.minecraft.class_1921;
import net.minecraft.class_2625;
import net.minecraft.class_2680;
import net.minecraft.class_2741;
import net.minecraft.class_2960;
import net.minecraft.class_4587;
import net.minecraft.class_4588;
import net.minecraft.class_4597;
import net.minecraft.class_7833;
import net.minecraft.class_8242;
import net.minecraft.class_837;

import org.joml.Matrix4f;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.ModifyVariable;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(class_837.class)
public class SignRendererMixin {

    /**
     * Replaces the class_8242 argument at local index 2 with the result of transform, so the rest
     * of renderText draws the transformed text.
     */
    @ModifyVariable(
        method = "renderText",
        at = @At("HEAD"),
        argsOnly = true,
        index = 2
    )
    private class_8242 velneza$warpSignText(class_8242 original) {
        return WarpSignRender.transform(original);
    }


    /**
     * The labyrinth texture is used only for the sol_pannel_epr trigger; every sol glyph word
     * shares the other texture.
     */
    private static final class_2960 SOL_GLYPH_TEXTURE = class_2960.method_60655("velneza", "textures/gui/arene_sol_panneau.png");
    
    private static final class_2960 LABYRINTH_TEXTURE = class_2960.method_60655("velneza", "textures/blocks/txturelymbirinthe.png");

    @Inject(
        method = "render*",
        at = @At("HEAD"),
        cancellable = true
    )
    private void onRender(class_2625 signBlockEntity, float tickDelta, class_4587 matrices, class_4597 vertexConsumers, int light, int overlay, CallbackInfo ci) {
        // 1. Check si le panneau contient le bon mot déclencheur
        class_8242 text = signBlockEntity.method_49853();
        // Returning here leaves the sign to its usual rendering; the checks cover a missing text
        // object or a missing first line.
        if (text == null || text.method_49859(0, false) == null) return;

        String firstLine = text.method_49859(0, false).getString();
        String trimmed = firstLine.trim();
        
        // Détection multi-format
        boolean isSolGlyph = trimmed.equals("arene_sol_1p") || 
                             trimmed.equals("sol_glyph_1") || 
                             trimmed.equals("sol_glyph_2") || 
                             trimmed.equals("sol_glyph_3") || 
                             trimmed.equals("sol_glyph_4") ||
                             trimmed.equals("sol_glyph_5");
        
        boolean isLabyrinth = trimmed.equals("sol_pannel_epr");

        // Matching is exact and case-sensitive after trimming, so " sol_glyph_2 " matches but
        // "Sol_Glyph_2" does not.
        if (!isSolGlyph && !isLabyrinth) return;

        // This push is balanced by the single pop at the end, which every path past this point
        // reaches.
        matrices.method_22903();
        
        // Centrer
        matrices.method_22904(0.5, 0.5, 0.5);
        
        class_2680 state = signBlockEntity.method_11010();
        float rotationAngle = 0;
        boolean isWallSign = false;
        
        if (state.method_28498(class_2741.field_12532)) {
            // The integer multiply happens before the float divide; for example a value of 4 gives
            // -(4 * 360 / 16.0) = -90 degrees.
            rotationAngle = -(state.method_11654(class_2741.field_12532) * 360 / 16.0F);
        } else if (state.method_28498(class_2741.field_12481)) {
            // Otherwise the angle comes from the second property through method_10144, and the
            // sign is treated as a wall sign. With neither property the square stays unrotated.
            rotationAngle = -state.method_11654(class_2741.field_12481).method_10144();
            isWallSign = true;
        }
        // Aligner sur l'orientation du panneau
        matrices.method_22907(class_7833.field_40716.rotationDegrees(rotationAngle));
        
        // On pousse un tout petit peu devant le panneau pour éviter le Z-fighting
        if (isWallSign) {
            matrices.method_46416(0.0F, 0.0F, -0.38F); 
        } else {
            matrices.method_22904(0.0, 0.25, 0.05);
        }
        
        // Taille absolue pour un format carré (24x24 pixels)
        float scale = 0.0328125F;
        // The negative Y scale flips the vertical axis, so method_22913 v = 0 lands at the top.
        // The 24 units times 0.0328125 give a square 0.7875 blocks wide.
        matrices.method_22905(scale, -scale, scale);
        
        // Sélection de la texture selon le défi
        class_2960 tex = isLabyrinth ? LABYRINTH_TEXTURE : SOL_GLYPH_TEXTURE;
        
        // Couche EntityCutoutNoCull pour la texture
        class_4588 vertexConsumer = vertexConsumers.getBuffer(class_1921.method_23580(tex));
        
        // Quad de 24x24
        int width = 24;
        int height = 24;
        
        // Halving centres the square on the translated origin, spanning -12 to +12 on both axes.
        int halfW = width / 2;
        int halfH = height / 2;
        
        Matrix4f matrix4f = matrices.method_23760().method_23761();
        
        // The corners run (-12,-12), (-12,12), (12,12), (12,-12) with method_22913 pairs (0,0),
        // (0,1), (1,1), (1,0), so each texture corner lands on one quad corner. The other chained
        // values are the same on all four.
        vertexConsumer.method_22918(matrix4f, (float)-halfW, (float)-halfH, 0.0F)
                .method_1336(255, 255, 255, 255)
                .method_22913(0.0F, 0.0F) // MIN_TEX
                .method_22922(overlay)
                .method_60803(light)
                .method_22914(0.0F, 0.0F, -1.0F);
        vertexConsumer.method_22918(matrix4f, (float)-halfW, (float)halfH, 0.0F)
                .method_1336(255, 255, 255, 255)
                .method_22913(0.0F, 1.0F)
                .method_22922(overlay)
                .method_60803(light)
                .method_22914(0.0F, 0.0F, -1.0F);
        vertexConsumer.method_22918(matrix4f, (float)halfW, (float)halfH, 0.0F)
                .method_1336(255, 255, 255, 255)
                .method_22913(1.0F, 1.0F) // MAX_TEX
                .method_22922(overlay)
                .method_60803(light)
                .method_22914(0.0F, 0.0F, -1.0F);
        vertexConsumer.method_22918(matrix4f, (float)halfW, (float)-halfH, 0.0F)
                .method_1336(255, 255, 255, 255)
                .method_22913(1.0F, 0.0F)
                .method_22922(overlay)
                .method_60803(light)
                .method_22914(0.0F, 0.0F, -1.0F);
        
        // Pops before cancelling, so the matrix stack the caller passed in stays balanced.
        matrices.method_22909();
        
        // Annuler le rendu original du panneau
        ci.cancel();
    }
}
