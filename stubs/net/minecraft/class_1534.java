// Stand-in for Minecraft's PaintingEntity (the host game, which can't be had here): a painting with its variant.
package net.minecraft;

public class class_1534 extends class_1297 {
    private final class_6880<?> variant;

    public class_1534(class_1937 world, class_2338 pos, class_6880<?> variant) {
        super(class_1299.PAINTING, world);
        method_5814(pos.method_10263() + 0.5, pos.method_10264(), pos.method_10260() + 0.5);
        this.variant = variant;
    }

    public class_6880<?> method_43404() { return variant; }
}
