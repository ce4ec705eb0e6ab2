// Stand-in for a class of Minecraft (the host game, which can't be had here): only the members the mod uses.
// class_312 stands in for Mouse: the cursor position in window pixels (set by the stand-in game).
package net.minecraft;

public class class_312 {
    public double standinX;
    public double standinY;

    public double method_1603() {
        return standinX;
    }

    public double method_1604() {
        return standinY;
    }
}
