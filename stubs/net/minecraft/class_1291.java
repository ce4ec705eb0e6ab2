// Stand-in for a class of Minecraft (the host game, which can't be had here): only the members the mod uses.
// class_1291 stands in for StatusEffect: a kind of status effect, known by its registry entry.
package net.minecraft;

public final class class_1291 {
}
