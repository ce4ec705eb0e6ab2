// Stand-in for a class of Minecraft (the host game, which can't be had here): only the members the mod uses.
// class_5455 stands in for DynamicRegistryManager: the registries a world hands to codecs.
package net.minecraft;

public interface class_5455 {
}
