// Stand-in for a class of Minecraft (the host game, which can't be had here): only the members the mod uses.
// class_1764 stands in for CrossbowItem: an item kind the mod tells apart by its class.
package net.minecraft;

public class class_1764 extends class_1792 {
}
