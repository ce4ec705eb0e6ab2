// Stand-in for a class of Minecraft (the host game, which can't be had here): only the members the mod uses.
// class_837 stands in for the sign block entity renderer; the mod only names it.
package net.minecraft;

public class class_837 {

    public void render(class_2625 sign, float tickDelta, class_4587 matrices, class_4597 vertexConsumers, int light, int overlay) {
    }

    void renderText(class_2338 pos, class_8242 text, class_4587 matrices, class_4597 vertexConsumers, int light,
                    int lineHeight, int lineWidth, boolean front) {
    }
}
