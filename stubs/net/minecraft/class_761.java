// Stand-in for a class of Minecraft (the host game, which can't be had here): only the members the mod uses.
// class_761 stands in for the world renderer, which draws nothing here. The stand-in world has no
// light engine, so every position gets full block and sky light.
package net.minecraft;

public class class_761 {
    public static int method_23794(class_1937 world, class_2338 pos) {
        return 15 << 20 | 15 << 4;
    }

    /** The entity line of the debug screen: entities drawn / entities loaded (none are drawn here). */
    public String method_3272() {
        return "E: 0/0";
    }

    private void renderEntity(class_1297 entity, double cameraX, double cameraY, double cameraZ, float tickDelta,
                              class_4587 matrices, class_4597 vertexConsumers) {
    }
}
