// Stand-in for a class of Minecraft (the host game, which can't be had here): only the members the mod uses.
// class_823 stands in for the banner block entity renderer; the mod only names it.
package net.minecraft;

public class class_823 {

    public void render(class_2573 banner, float tickDelta, class_4587 matrices, class_4597 vertexConsumers, int light, int overlay) {
    }
}
