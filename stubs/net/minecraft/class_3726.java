// Stand-in for a class of Minecraft (the host game, which can't be had here): only the members the mod uses.
// class_3726 stands in for ShapeContext: who a block shape is asked for.
package net.minecraft;

public interface class_3726 {
}
