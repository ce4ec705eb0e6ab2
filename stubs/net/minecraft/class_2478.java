// Stand-in for a class of Minecraft (the host game, which can't be had here): only the members the mod uses.
// class_2478 stands in for AbstractSignBlock: the base of sign blocks.
package net.minecraft;

public abstract class class_2478 extends class_2248 {
    protected class_2478(class_4970.class_2251 settings) {
        super(settings);
    }
}
