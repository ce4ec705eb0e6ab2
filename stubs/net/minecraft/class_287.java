// Stand-in for a class of Minecraft (the host game, which can't be had here): only the members the mod uses.
// class_287 stands in for a buffer builder: the vertices given to it are dropped (nothing is drawn)
// and it ends as a built buffer.
package net.minecraft;

public class class_287 implements class_4588 {
    @Override
    public class_4588 method_22912(float x, float y, float z) {
        return this;
    }

    @Override
    public class_4588 method_1336(int red, int green, int blue, int alpha) {
        return this;
    }

    @Override
    public class_4588 method_22913(float u, float v) {
        return this;
    }

    @Override
    public class_4588 method_22922(int overlay) {
        return this;
    }

    @Override
    public class_4588 method_60803(int light) {
        return this;
    }

    @Override
    public class_4588 method_22914(float x, float y, float z) {
        return this;
    }

    public class_9801 method_60794() {
        return new class_9801();
    }

    /**
     * Always gives a new built buffer here, even with no vertices, where Minecraft's gives null.
     */
    public class_9801 method_60800() {
        return method_60794();
    }
}
