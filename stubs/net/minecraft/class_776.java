// Stand-in for a class of Minecraft (the host game, which can't be had here): only the members the mod uses.
// class_776 stands in for BlockRenderManager: draws block states, which draws nothing here.
package net.minecraft;

public class class_776 {
    public void method_3353(class_2680 state, class_4587 matrices, class_4597 vertexConsumers, int light, int overlay) {
    }
}
