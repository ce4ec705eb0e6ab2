// Stand-in for a class of Minecraft (the host game, which can't be had here): only the members the mod uses.
// class_918 stands in for the item renderer: rendering an item draws nothing here.
package net.minecraft;

public class class_918 {
    public void method_23178(class_1799 stack, class_811 mode, int light, int overlay, class_4587 matrices,
                             class_4597 vertexConsumers, class_1937 world, int seed) {
    }

    public void method_23177(class_1309 entity, class_1799 stack, class_811 mode, boolean leftHanded, class_4587 matrices,
                             class_4597 vertexConsumers, class_1937 world, int light, int overlay, int seed) {
    }

    public class_1087 getModel(class_1799 stack, class_1937 world, class_1309 entity, int seed) {
        // Always null here; the game's renderer returns a baked model.
        return null;
    }
}
