// Stand-in for a class of Minecraft (the host game, which can't be had here): only the members the mod uses.
// class_9280 stands in for CustomModelDataComponent: the custom model number of an item stack.
package net.minecraft;

public record class_9280(int comp_2382) {
}
