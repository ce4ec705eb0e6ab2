// Stand-in for a class of Minecraft (the host game, which can't be had here): only the members the mod uses.
// class_2940 stands in for TrackedData: the key of a synced entity value.
package net.minecraft;

public final class class_2940<T> {
}
