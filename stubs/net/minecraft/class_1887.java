// Stand-in for a class of Minecraft (the host game, which can't be had here): only the members the mod uses.
// class_1887 stands in for Enchantment: an enchantment kind, known by its registry entry.
package net.minecraft;

/**
 * Empty here, while Minecraft's enchantment holds its definition and effects.
 */
public final class class_1887 {
}
