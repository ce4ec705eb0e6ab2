// Stand-in for a class of Minecraft (the host game, which can't be had here): only the members the mod uses.
// class_7157 stands in for CommandRegistryAccess: the registries command arguments read.
package net.minecraft;

public interface class_7157 {
}
