// Stand-in for a class of Minecraft (the host game, which can't be had here): only the members the mod uses.
// class_290 stands in for the game's vertex formats.
package net.minecraft;

public class class_290 {
    public static final class_293 field_1576 = new class_293();
    public static final class_293 field_1585 = new class_293();
}
