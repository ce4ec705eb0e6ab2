// Stand-in for a class of Minecraft (the host game, which can't be had here): only the members the mod uses.
// class_1087 stands in for a baked model; the mod only hands it around.
package net.minecraft;

public interface class_1087 {
}
