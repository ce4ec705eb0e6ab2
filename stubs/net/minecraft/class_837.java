// Stand-in for a class of Minecraft (the host game, which can't be had here): only the members the mod uses.
// class_837 stands in for the sign block entity renderer; the mod only names it.
package net.minecraft;

public class class_837 {
}
