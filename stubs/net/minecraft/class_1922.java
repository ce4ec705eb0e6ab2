// Stand-in for Minecraft's BlockView (the host game, which can't be had here): what reads blocks by
// position, and casts rays against them.
package net.minecraft;

public interface class_1922 {
    class_2680 method_8320(class_2338 pos);

    class_2586 method_8321(class_2338 pos);

    /** The first block the ray hits; the stand-in's blocks are whole cubes, air lets the ray through. */
    default class_3965 method_17742(class_3959 context) {
        // Samples points and always names the up face, while Minecraft traces block shapes and
        // names the face entered.
        class_243 from = context.method_17750(), to = context.method_17747();
        class_243 delta = to.method_1020(from);
        double length = delta.method_1033();
        int steps = (int) Math.ceil(length * 8.0);
        for (int i = 0; i <= steps; i++) {
            class_243 at = steps == 0 ? from : from.method_1019(delta.method_1021((double) i / steps));
            class_2338 pos = class_2338.method_49638(at);
            if (!method_8320(pos).method_26215()) {
                return new class_3965(at, class_2350.field_11036, pos, false);
            }
        }
        return class_3965.method_17778(to, class_2350.field_11036, class_2338.method_49638(to));
    }
}
