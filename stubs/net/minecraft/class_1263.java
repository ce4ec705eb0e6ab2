// Stand-in for a class of Minecraft (the host game, which can't be had here): only the members the mod uses.
// class_1263 stands in for Inventory: something that holds item stacks in slots.
package net.minecraft;

public interface class_1263 {
}
