// Stand-in for a class of Minecraft (the host game, which can't be had here): only the members the mod uses.
package net.minecraft;

public class class_2185 {
}
