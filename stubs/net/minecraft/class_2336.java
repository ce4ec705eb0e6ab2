// Stand-in for a class of Minecraft (the host game, which can't be had here): only the members the mod uses.
// class_2336 stands in for EnderChestBlock.
package net.minecraft;

public class class_2336 extends class_2248 {
    public class_2336(class_4970.class_2251 settings) {
        super(settings);
    }
}
