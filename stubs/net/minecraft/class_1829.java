// Stand-in for a class of Minecraft (the host game, which can't be had here): only the members the mod uses.
// class_1829 stands in for SwordItem: an item kind the mod tells apart by its class.
package net.minecraft;

public class class_1829 extends class_1792 {
}
