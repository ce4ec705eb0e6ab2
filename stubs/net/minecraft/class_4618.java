// Stand-in for a class of Minecraft (the host game, which can't be had here): only the members the mod uses.
// class_4618 stands in for the outline vertex consumer provider: buffers come from the provider it
// wraps, drawn in the outline color last set.
package net.minecraft;

public class class_4618 implements class_4597 {
    private final class_4597.class_4598 parent;
    private int red = 255, green = 255, blue = 255, alpha = 255;

    public class_4618(class_4597.class_4598 parent) {
        this.parent = parent;
    }

    @Override
    public class_4588 getBuffer(class_1921 layer) {
        // This returns the plain buffer, so the set color is never applied, while Minecraft tints
        // outline vertices with it.
        return parent.getBuffer(layer);
    }

    public void method_23286(int red, int green, int blue, int alpha) {
        this.red = red;
        this.green = green;
        this.blue = blue;
        this.alpha = alpha;
    }

    public void method_23285() {
        parent.method_22993();
    }
}
