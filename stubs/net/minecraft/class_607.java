// Stand-in for a class of Minecraft (the host game, which can't be had here): only the members the mod uses.
// class_607 stands in for the skull model: turning its head and rendering draw nothing here.
package net.minecraft;

public class class_607 {
    public class_607(class_630 root) {
    }

    public void method_2821(float animationProgress, float yaw, float pitch) {
    }

    public void method_2828(class_4587 matrices, class_4588 vertices, int light, int overlay, int color) {
    }
}
