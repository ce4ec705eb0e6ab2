// Stand-in for a class of Minecraft (the host game, which can't be had here): only the members the mod uses.
// class_4068 stands in for Drawable: something a screen renders each frame.
package net.minecraft;

@FunctionalInterface
public interface class_4068 {
    void method_25394(class_332 context, int mouseX, int mouseY, float delta);
}
