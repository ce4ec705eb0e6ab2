// Stand-in for a class of Minecraft (the host game, which can't be had here): only the members the mod uses.
// class_1664 stands in for the player model parts a player can show or hide; the mod only names the
// type.
package net.minecraft;

public enum class_1664 {
}
