// Stand-in for a class of Minecraft (the host game, which can't be had here): only the members the mod uses.
// class_276 stands in for Framebuffer: the window's render target, by its size in pixels.
package net.minecraft;

public class class_276 {
    public int field_1482;
    public int field_1481;

    public class_276(int width, int height) {
        this.field_1482 = width;
        this.field_1481 = height;
    }
}
