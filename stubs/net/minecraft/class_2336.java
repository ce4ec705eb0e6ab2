// Stand-in for a class of Minecraft (the host game, which can't be had here): only the members the mod uses.
// class_2336 stands in for EnderChestBlock.
package net.minecraft;

public class class_2336 extends class_2248 {
    public class_2336(class_4970.class_2251 settings) {
        super(settings);
    }

    protected class_1269 onUse(class_2680 state, class_1937 world, class_2338 pos, class_1657 player, class_3965 hit) {
        // Opens nothing, while Minecraft shows the ender inventory.
        return class_1269.field_5812;
    }
}
