// Stand-in for a class of Minecraft (the host game, which can't be had here): only the members the mod uses.
// class_898 stands in for the entity render dispatcher: it keeps the camera rotation and whether
// hitboxes show; rendering an entity draws nothing here.
package net.minecraft;

import org.joml.Quaternionf;

public class class_898 {
    private final Quaternionf rotation = new Quaternionf();
    private boolean renderHitboxes;

    public Quaternionf method_24197() {
        // Stays the identity rotation here; the game's dispatcher sets it from the camera each
        // frame.
        return rotation;
    }

    public boolean method_3958() {
        return renderHitboxes;
    }

    public <E extends class_1297> void method_3954(E entity, double x, double y, double z, float yaw, float tickDelta,
                                                   class_4587 matrices, class_4597 vertexConsumers, int light) {
    }

    private static void renderShadow(class_4587 matrices, class_4597 vertexConsumers, class_1297 entity, float opacity,
                                     float tickDelta, class_1937 world, float radius) {
    }
}
