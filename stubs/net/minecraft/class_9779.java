// Stand-in for a class of Minecraft (the host game, which can't be had here): only the members the mod uses.
// class_9779 stands in for RenderTickCounter: the part of a tick elapsed at this frame.
package net.minecraft;

@FunctionalInterface
public interface class_9779 {
    float method_60637(boolean ignoreFreeze);
}
