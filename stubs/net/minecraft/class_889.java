// Stand-in for a class of Minecraft (the host game, which can't be had here): only the members the mod uses.
// class_889 stands in for the dolphin model; rendering draws nothing.
package net.minecraft;

public class class_889<T> {
    public class_889(class_630 root) {
    }

    public void method_2828(class_4587 matrices, class_4588 vertices, int light, int overlay, int color) {
    }
}
