// Stand-in for a class of Minecraft (the host game, which can't be had here): only the members the mod uses.
// class_1043 stands in for a texture backed by a native image; uploading does nothing here.
package net.minecraft;

public class class_1043 extends class_1044 {
    private class_1011 image;

    public class_1043(class_1011 image) {
        this.image = image;
    }

    public class_1043(int width, int height, boolean clear) {
        this(new class_1011(width, height, clear));
    }

    public class_1011 method_4525() {
        return image;
    }

    public void method_4524() {
    }

    public void close() {
        if (image != null) {
            image.close();
            image = null;
        }
    }
}
