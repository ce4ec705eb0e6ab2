/*
 * Paints the backdrop texture once, on first use, under a lock, and registers it with the client's
 * texture manager; draw then scales it to the requested radius around a centre point.
 */
package net.velneza.social;

import net.minecraft.class_1011;
import net.minecraft.class_1043;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_332;

/** Procedurally generated circular backdrop texture for the interaction wheel:
 *  a filled disc surrounded by two thin rings. */
final class InteractionWheelBackdrop {
    private static final int SIZE = 328;
    private static class_2960 textureId;

    private InteractionWheelBackdrop() {}

    static void draw(class_332 context, int centerX, int centerY, int radius) {
        ensureTexture();
        // The texture's outer ring lies about 163 pixels from its centre, so radius+31 sets the
        // drawn half-size. Example: radius 133 gives 164, a 328-pixel square drawn 1:1; larger
        // radii stretch it.
        int outer = radius + 31;
        int drawSize = outer * 2;
        context.method_25293(textureId, centerX - drawSize / 2, centerY - drawSize / 2,
                drawSize, drawSize, 0, 0, SIZE, SIZE, SIZE, SIZE);
    }

    private static synchronized void ensureTexture() {
        // Once textureId is set the texture is reused; the synchronized method keeps two callers
        // from building it twice.
        if (textureId != null) return;
        class_1011 image = new class_1011(SIZE, SIZE, true);
        // The centre sits between the two middle pixels: (328−1)/2 = 163.5.
        double c = (SIZE - 1) / 2.0;
        for (int y = 0; y < SIZE; y++) for (int x = 0; x < SIZE; x++) {
            double d = Math.hypot(x - c, y - c);
            int argb;
            // Distance bands: up to 159 is the filled disc, 159–161 and 161–163 are the two rings,
            // and anything farther, including the square's corners, is left transparent.
            if (d <= 159.0) argb = 0xF20E1424;
            else if (d <= 161.0) argb = 0xFF273453;
            else if (d <= 163.0) argb = 0xC50B1020;
            else argb = 0x00000000;
            // Colours are written to the image in the channel order produced by abgr, not as the
            // ARGB literals above.
            image.method_4305(x, y, abgr(argb));
        }
        class_1043 texture = new class_1043(image);
        textureId = class_310.method_1551().method_1531().method_4617("velneza_interaction_wheel", texture);
    }

    /**
     * Swaps the red and blue bytes and keeps alpha and green in place: 0xFF273453 becomes
     * 0xFF533427.
     */
    private static int abgr(int argb) {
        int a = (argb >>> 24) & 255, r = (argb >>> 16) & 255, g = (argb >>> 8) & 255, b = argb & 255;
        return (a << 24) | (b << 16) | (g << 8) | r;
    }
}
