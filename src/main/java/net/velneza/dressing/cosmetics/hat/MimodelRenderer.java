/*
 * Draws a nested cuboid model into a vertex consumer. render wraps the whole model in one
 * method_22903/method_22909 pair and applies the model scale. renderPart recurses through nested
 * parts, applying each part's position, rotation and scale. renderShape adds each shape's own
 * transform and turns its from/to corners into a block or a plane, which drawBox and drawFace emit
 * as quads. Positions and corners are in sixteenths of a unit, so 8 becomes 0.5, and the optional
 * rotation offsets and part-name filter travel down the recursion, the filter being dropped once a
 * part matches.
 */
package net.velneza.dressing.cosmetics.hat;

import java.util.Map;
import java.util.function.Predicate;

import net.minecraft.class_4587;
import net.minecraft.class_4588;
import net.minecraft.class_7833;

import org.joml.Matrix3f;
import org.joml.Matrix4f;

public class MimodelRenderer {

    /**
     * Passing null rotations and a null filter means no extra rotation and every part is drawn.
     */
    public static void render(Mimodel model, class_4587 matrices, class_4588 vertexConsumer, int light, int overlay) {
        render(model, matrices, vertexConsumer, light, overlay, null);
    }

    public static void render(Mimodel model, class_4587 matrices, class_4588 vertexConsumer, int light, int overlay, Map<String, Float> customRotations) {
        render(model, matrices, vertexConsumer, light, overlay, customRotations, null);
    }

    /**
     * Returns before method_22903 when there is nothing to draw, so the method_22909 at the end
     * always pairs with it. A scale array whose length is not three is ignored, and the scale is
     * applied before any part, so it also scales every part's pivot offset.
     */
    public static void render(Mimodel model, class_4587 matrices, class_4588 vertexConsumer, int light, int overlay, Map<String, Float> customRotations, Predicate<String> partFilter) {
        if (model == null || model.parts == null) return;
        
        matrices.method_22903();
        
        // Apply global scale if present
        if (model.scale != null && model.scale.length == 3) {
            matrices.method_22905(model.scale[0], model.scale[1], model.scale[2]);
        }

        for (Mimodel.Part part : model.parts) {
            // Every top-level part shares the model's texture_size, which renderShape reads as
            // width then height.
            renderPart(part, matrices, vertexConsumer, light, overlay, model.texture_size, customRotations, partFilter);
        }
        
        matrices.method_22909();
    }

    /**
     * The transforms added here stay in effect for this part's shapes and all of its descendants,
     * up to the closing method_22909.
     */
    private static void renderPart(Mimodel.Part part, class_4587 matrices, class_4588 vertexConsumer, int light, int overlay, int[] texSize, Map<String, Float> customRotations, Predicate<String> partFilter) {
        if (part == null) return;

        // If this part itself is the target, we render it (and its children inherit filter=null).
        // If it's not the target, we check its children individually.
        boolean isAChildOfAllowed = (partFilter == null) || partFilter.test(part.name);

        // A part that fails the filter still applies its transforms, so a matching descendant is
        // drawn where it sits in the full model. Example: the filter accepts only "brim", a child
        // of "hat"; hat's shapes are skipped but its position and rotation still move brim, and
        // brim's children get a null filter and draw in full.
        matrices.method_22903();
        
        // 1. Translate to Part Position (Pivot)
        if (part.position != null && part.position.length == 3) {
            // Sixteenths to units: a position of {0, 24, 0} moves the pivot up by 1.5.
            matrices.method_46416(part.position[0] / 16.0f, part.position[1] / 16.0f, part.position[2] / 16.0f);
        }
        
        // Check for custom rotations
        float extraRotX = (customRotations != null && customRotations.containsKey(part.name + "_x")) ? customRotations.get(part.name + "_x") : 0;
        float extraRotY = (customRotations != null && customRotations.containsKey(part.name + "_y")) ? customRotations.get(part.name + "_y") : 0;
        float extraRotZ = (customRotations != null && customRotations.containsKey(part.name + "_z")) ? customRotations.get(part.name + "_z") : 0;

        // 2. Apply Rotation (Z, then Y, then X)
        if (part.rotation != null && part.rotation.length == 3) {
            // Extra angles come from keys made of the part name plus "_x", "_y" or "_z" and are
            // added in degrees to the part's own angles; a part named "visor" with visor_x = 15
            // and rotation {10, 0, 0} turns 25 degrees about X. Reordering these three calls
            // changes the result whenever more than one axis is nonzero.
            matrices.method_22907(class_7833.field_40718.rotationDegrees(part.rotation[2] + extraRotZ));
            matrices.method_22907(class_7833.field_40716.rotationDegrees(part.rotation[1] + extraRotY));
            matrices.method_22907(class_7833.field_40714.rotationDegrees(part.rotation[0] + extraRotX));
        } else {
            // Just apply extra rotations if no default rotation exists
            if (extraRotZ != 0) matrices.method_22907(class_7833.field_40718.rotationDegrees(extraRotZ));
            if (extraRotY != 0) matrices.method_22907(class_7833.field_40716.rotationDegrees(extraRotY));
            if (extraRotX != 0) matrices.method_22907(class_7833.field_40714.rotationDegrees(extraRotX));
        }

        // 3. Apply Part Scale (if present)
        if (part.scale != null && part.scale.length == 3) {
            // Scale comes after rotation, so it stretches along the part's rotated axes and also
            // scales the offsets of its shapes and children.
            matrices.method_22905(part.scale[0], part.scale[1], part.scale[2]);
        }

        // 4. Render Shapes (Relative to Part Position) - Only if current part is allowed
        if (isAChildOfAllowed && part.shapes != null) {
            for (Mimodel.Shape shape : part.shapes) {
                renderShape(shape, matrices, vertexConsumer, light, overlay, texSize);
            }
        }

        // 5. Render Children (Relative to this Part)
        // Children must still be checked for the filter
        if (part.parts != null) {
            for (Mimodel.Part child : part.parts) {
                // Once a part matches, its subtree needs no further test, so null is passed;
                // otherwise the same filter is tried again on each child.
                renderPart(child, matrices, vertexConsumer, light, overlay, texSize, customRotations, isAChildOfAllowed ? null : partFilter);
            }
        }
        
        matrices.method_22909();
    }

    private static void renderShape(Mimodel.Shape shape, class_4587 matrices, class_4588 vertexConsumer, int light, int overlay, int[] texSize) {
        // Only "block" and "plane" types draw; a missing or other type returns before
        // method_22903, keeping the pushes and pops paired.
        if (shape.type == null) return;
        
        boolean isBlock = "block".equals(shape.type);
        boolean isPlane = "plane".equals(shape.type);
        if (!isBlock && !isPlane) return;

        matrices.method_22903();

        // 1. Translate to Shape's own Origin/Pivot (if defined)
        if (shape.position != null && shape.position.length == 3) {
            matrices.method_46416(shape.position[0] / 16.0f, shape.position[1] / 16.0f, shape.position[2] / 16.0f);
        }

        // 2. Apply Shape Rotation (if defined)
        if (shape.rotation != null && shape.rotation.length == 3) {
            matrices.method_22907(class_7833.field_40718.rotationDegrees(shape.rotation[2]));
            matrices.method_22907(class_7833.field_40716.rotationDegrees(shape.rotation[1]));
            matrices.method_22907(class_7833.field_40714.rotationDegrees(shape.rotation[0]));
        }
        
        // 3. Apply Shape Scale (if defined)
        if (shape.scale != null && shape.scale.length == 3) {
            matrices.method_22905(shape.scale[0], shape.scale[1], shape.scale[2]);
        }
        
        // from and to are corners in sixteenths, taken after the shape's own transform; they are
        // used as given, so from need not be the smaller corner.
        float x1 = shape.from[0] / 16.0f;
        float y1 = shape.from[1] / 16.0f;
        float z1 = shape.from[2] / 16.0f;
        float x2 = shape.to[0] / 16.0f;
        float y2 = shape.to[1] / 16.0f;
        float z2 = shape.to[2] / 16.0f;

        // The UV origin is in texels; a missing uv, or one with fewer than two entries, starts at
        // texel 0, 0.
        float u = (shape.uv != null && shape.uv.length >= 2) ? shape.uv[0] : 0;
        float v = (shape.uv != null && shape.uv.length >= 2) ? shape.uv[1] : 0;
        
        // Dividing texel coordinates by these turns them into the 0 to 1 range sent with each
        // vertex.
        float tw = texSize[0];
        float th = texSize[1];

        if (isBlock) {
            // Texture extents use absolute sizes, so the UV rectangle stays positive even when
            // from and to are swapped.
            float w = Math.abs(shape.to[0] - shape.from[0]);
            float h = Math.abs(shape.to[1] - shape.from[1]);
            float d = Math.abs(shape.to[2] - shape.from[2]);
            drawBox(matrices, vertexConsumer, x1, y1, z1, x2, y2, z2, u, v, w, h, d, tw, th, light, overlay, shape.invert, shape.faces);
        } else if (isPlane) {
            // Plane (Face, usually 2D)
            Matrix4f pos = matrices.method_23760().method_23761();
            // A plane uses only the X and Y extents and lies at z1; z2 is not read for this type.
            Matrix3f normal = matrices.method_23760().method_23762();
            
            float w = Math.abs(shape.to[0] - shape.from[0]);
            float h = Math.abs(shape.to[1] - shape.from[1]);

            // Example: uv {4, 0}, a 6 by 3 plane and a 64 by 32 texture give u from 0.0625 to
            // 0.15625 and v from 0 to 0.09375.
            float u1 = u / tw;
            float v1 = v / th;
            float u2 = (u + w) / tw;
            float v2 = (v + h) / th;
            
            // Standard facing (Z+)
            drawFace(pos, normal, vertexConsumer, x1, y1, z1, x2, y1, z1, x2, y2, z1, x1, y2, z1, u1, v1, u2, v2, 0, 0, 1, light, overlay, false);
            // Facing (Z-)
            drawFace(pos, normal, vertexConsumer, x1, y1, z1, x2, y1, z1, x2, y2, z1, x1, y2, z1, u1, v1, u2, v2, 0, 0, -1, light, overlay, true);
        }

        matrices.method_22909();
    }
    
    /**
     * Each side takes its rectangle from faceUvs when that side's key is present, reading texel
     * values u1, v1, u2, v2 from the array's first four entries; otherwise it uses a default
     * layout around the uv origin. Example with uv 0, 0, an 8 by 8 by 8 box and a 64 by 64
     * texture: up spans texels 8 to 16 across and 0 to 8 down, down spans 16 to 24 across, and
     * west, north, east and south span 0 to 8, 8 to 16, 16 to 24 and 24 to 32 across, each 8 to 16
     * down.
     */
    private static void drawBox(class_4587 matrices, class_4588 vertexConsumer, float x1, float y1, float z1, float x2, float y2, float z2, float u, float v, float w, float h, float d, float tw, float th, int light, int overlay, boolean invertSpec, java.util.Map<String, float[]> faceUvs) {
        // Both matrices are read once from the current stack top, after every transform from
        // render, renderPart and renderShape is in place.
        Matrix4f pos = matrices.method_23760().method_23761();
        Matrix3f normal = matrices.method_23760().method_23762();
        
        // Coordinate calculation for default or per-face UVs
        float u1, v1, u2, v2;

        // Down (y1)
        if (faceUvs != null && faceUvs.containsKey("down")) {
            float[] fv = faceUvs.get("down");
            u1 = fv[0] / tw; v1 = fv[1] / th; u2 = fv[2] / tw; v2 = fv[3] / th;
        } else {
            u1 = (u + d + w) / tw; v1 = v / th; u2 = (u + d + w + w) / tw; v2 = (v + d) / th;
        }
        // invertSpec is passed to every side, so an inverted block reverses the winding and normal
        // of all its faces together.
        drawFace(pos, normal, vertexConsumer, x1, y1, z1, x2, y1, z1, x2, y1, z2, x1, y1, z2, u1, v1, u2, v2, 0, -1, 0, light, overlay, invertSpec);
        
        // Up (y2)
        if (faceUvs != null && faceUvs.containsKey("up")) {
            float[] fv = faceUvs.get("up");
            u1 = fv[0] / tw; v1 = fv[1] / th; u2 = fv[2] / tw; v2 = fv[3] / th;
        } else {
            u1 = (u + d) / tw; v1 = v / th; u2 = (u + d + w) / tw; v2 = (v + d) / th;
        }
        drawFace(pos, normal, vertexConsumer, x1, y2, z1, x2, y2, z1, x2, y2, z2, x1, y2, z2, u1, v1, u2, v2, 0, 1, 0, light, overlay, invertSpec);

        // Down (y1) again, with the opposite vertex order
        if (faceUvs != null && faceUvs.containsKey("down")) {
            float[] fv = faceUvs.get("down");
            u1 = fv[0] / tw; v1 = fv[1] / th; u2 = fv[2] / tw; v2 = fv[3] / th;
        } else {
            u1 = (u + d + w) / tw; v1 = v / th; u2 = (u + d + w + w) / tw; v2 = (v + d) / th;
        }
        drawFace(pos, normal, vertexConsumer, x1, y1, z2, x2, y1, z2, x2, y1, z1, x1, y1, z1, u1, v1, u2, v2, 0, -1, 0, light, overlay, invertSpec);

        // North (Z-)
        if (faceUvs != null && faceUvs.containsKey("north")) {
            float[] fv = faceUvs.get("north");
            u1 = fv[0] / tw; v1 = fv[1] / th; u2 = fv[2] / tw; v2 = fv[3] / th;
        } else {
            u1 = (u + d) / tw; v1 = (v + d) / th; u2 = (u + d + w) / tw; v2 = (v + d + h) / th;
        }
        drawFace(pos, normal, vertexConsumer, x1, y1, z1, x1, y2, z1, x2, y2, z1, x2, y1, z1, u1, v1, u2, v2, 0, 0, -1, light, overlay, invertSpec);

        // South (Z+)
        if (faceUvs != null && faceUvs.containsKey("south")) {
            float[] fv = faceUvs.get("south");
            u1 = fv[0] / tw; v1 = fv[1] / th; u2 = fv[2] / tw; v2 = fv[3] / th;
        } else {
            u1 = (u + d + w + d) / tw; v1 = (v + d) / th; u2 = (u + d + w + d + w) / tw; v2 = (v + d + h) / th;
        }
        drawFace(pos, normal, vertexConsumer, x2, y1, z2, x2, y2, z2, x1, y2, z2, x1, y1, z2, u1, v1, u2, v2, 0, 0, 1, light, overlay, invertSpec);

        // West (X-)
        if (faceUvs != null && faceUvs.containsKey("west")) {
            float[] fv = faceUvs.get("west");
            u1 = fv[0] / tw; v1 = fv[1] / th; u2 = fv[2] / tw; v2 = fv[3] / th;
        } else {
            u1 = u / tw; v1 = (v + d) / th; u2 = (u + d) / tw; v2 = (v + d + h) / th;
        }
        drawFace(pos, normal, vertexConsumer, x1, y1, z2, x1, y2, z2, x1, y2, z1, x1, y1, z1, u1, v1, u2, v2, -1, 0, 0, light, overlay, invertSpec);

        // East (X+)
        if (faceUvs != null && faceUvs.containsKey("east")) {
            float[] fv = faceUvs.get("east");
            u1 = fv[0] / tw; v1 = fv[1] / th; u2 = fv[2] / tw; v2 = fv[3] / th;
        } else {
            u1 = (u + d + w) / tw; v1 = (v + d) / th; u2 = (u + d + w + d) / tw; v2 = (v + d + h) / th;
        }
        drawFace(pos, normal, vertexConsumer, x2, y1, z1, x2, y2, z1, x2, y2, z2, x2, y1, z2, u1, v1, u2, v2, 1, 0, 0, light, overlay, invertSpec);
    }

    /**
     * Emits one quad of four vertices in white, fully opaque colour, passing light and overlay
     * through. Each corner keeps the same UV in both branches: corner 1 at u2, v2, corner 2 at u2,
     * v1, corner 3 at u1, v1 and corner 4 at u1, v2. Only the emission order changes, 4, 3, 2, 1
     * normally and 4, 1, 2, 3 when invert is set, which reverses the winding while the texture
     * stays in place.
     */
    private static void drawFace(Matrix4f matrix, Matrix3f normalMatrix, class_4588 vertexConsumer,
                                 float x1, float y1, float z1, float x2, float y2, float z2, float x3, float y3, float z3, float x4, float y4, float z4,
                                 float u1, float v1, float u2, float v2, float nx, float ny, float nz,
                                 int light, int overlay, boolean invert) {
        // Mirror normal if inverted for correct underside lighting
        float finalNx = nx * (invert ? -1 : 1);
        float finalNy = ny * (invert ? -1 : 1);
        float finalNz = nz * (invert ? -1 : 1);
        
        if (invert) {
            // Reversed winding order for underside visibility
            vertexConsumer.method_22918(matrix, x4, y4, z4).method_1336(255, 255, 255, 255).method_22913(u1, v2).method_22922(overlay).method_60803(light).method_22914(finalNx, finalNy, finalNz);
            vertexConsumer.method_22918(matrix, x1, y1, z1).method_1336(255, 255, 255, 255).method_22913(u2, v2).method_22922(overlay).method_60803(light).method_22914(finalNx, finalNy, finalNz);
            vertexConsumer.method_22918(matrix, x2, y2, z2).method_1336(255, 255, 255, 255).method_22913(u2, v1).method_22922(overlay).method_60803(light).method_22914(finalNx, finalNy, finalNz);
            vertexConsumer.method_22918(matrix, x3, y3, z3).method_1336(255, 255, 255, 255).method_22913(u1, v1).method_22922(overlay).method_60803(light).method_22914(finalNx, finalNy, finalNz);
        } else {
            // Standard winding order
            vertexConsumer.method_22918(matrix, x4, y4, z4).method_1336(255, 255, 255, 255).method_22913(u1, v2).method_22922(overlay).method_60803(light).method_22914(finalNx, finalNy, finalNz);
            vertexConsumer.method_22918(matrix, x3, y3, z3).method_1336(255, 255, 255, 255).method_22913(u1, v1).method_22922(overlay).method_60803(light).method_22914(finalNx, finalNy, finalNz);
            vertexConsumer.method_22918(matrix, x2, y2, z2).method_1336(255, 255, 255, 255).method_22913(u2, v1).method_22922(overlay).method_60803(light).method_22914(finalNx, finalNy, finalNz);
            vertexConsumer.method_22918(matrix, x1, y1, z1).method_1336(255, 255, 255, 255).method_22913(u2, v2).method_22922(overlay).method_60803(light).method_22914(finalNx, finalNy, finalNz);
        }
    }
}
