// Stand-in for a class of Minecraft (the host game, which can't be had here): only the members the mod uses.
// class_1836 stands in for TooltipType: whether a tooltip shows advanced details.
package net.minecraft;

public interface class_1836 {
    class_1836 field_41070 = new class_1836() {
    };
}
