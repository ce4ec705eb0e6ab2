// Stand-in for Minecraft's ItemColorProvider (the host game, which can't be had here): the tint of
// a layer of an item's model.
package net.minecraft;

@FunctionalInterface
public interface class_326 {
    int method_1704(class_1799 stack, int tintIndex);
}
