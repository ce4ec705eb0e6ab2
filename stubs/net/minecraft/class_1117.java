// Stand-in for a class of Minecraft (the host game, which can't be had here): only the members the mod uses.
// class_1117 stands in for a sound instance that is ticked while it plays and ends once done.
package net.minecraft;

public interface class_1117 extends class_1113 {
    boolean method_4793();

    void method_16896();
}
