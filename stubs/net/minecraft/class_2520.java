// Stand-in for a class of Minecraft (the host game, which can't be had here): only the members the mod uses.
// class_2520 stands in for NbtElement: a value of the NBT tree.
package net.minecraft;

public interface class_2520 {
    /** The NBT type id: 1 byte, 2 short, 3 int, 4 long, 5 float, 6 double, 8 string, 9 list, 10 compound. */
    byte method_10711();
}
