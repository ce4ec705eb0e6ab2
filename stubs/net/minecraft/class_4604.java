// Stand-in for a class of Minecraft (the host game, which can't be had here): only the members the mod uses.
// class_4604 stands in for the view frustum; the mod only names it.
package net.minecraft;

public class class_4604 {
}
