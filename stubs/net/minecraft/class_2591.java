// Stand-in for a class of Minecraft (the host game, which can't be had here): only the members the mod uses.
// class_2591 stands in for BlockEntityType: the kind of a block entity.
package net.minecraft;

public final class class_2591<T extends class_2586> {
}
