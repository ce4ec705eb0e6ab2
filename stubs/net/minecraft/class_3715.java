// Stand-in for a class of Minecraft (the host game, which can't be had here): only the members the mod uses.
// class_3715 stands in for LecternBlock.
package net.minecraft;

public class class_3715 extends class_2248 {
    public class_3715(class_4970.class_2251 settings) {
        super(settings);
    }
}
