// Stand-in for a class of Minecraft (the host game, which can't be had here): only the members the mod uses.
// class_490 stands in for InventoryScreen: the player's inventory screen and its entity preview,
// which draws nothing here.
package net.minecraft;

public class class_490 extends class_465<class_1703> {
    public class_490(class_1703 handler, class_1661 inventory) {
        super(handler, inventory, class_2561.method_43471("container.crafting"));
    }

    public static void method_2486(class_332 context, int x1, int y1, int x2, int y2, int size, float scale, float mouseX, float mouseY, class_1309 entity) {
    }
}
