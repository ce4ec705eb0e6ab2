// Stand-in for a class of Minecraft (the host game, which can't be had here): only the members the mod uses.
// class_591 stands in for the player model: the biped model with its outer layers (jacket, sleeves,
// pants).
package net.minecraft;

public class class_591<T> extends class_572<T> {
    public final class_630 field_3483 = new class_630();
    public final class_630 field_3482 = new class_630();
    public final class_630 field_3479 = new class_630();
    public final class_630 field_3484 = new class_630();
    public final class_630 field_3486 = new class_630();

    public class_591(class_630 root, boolean thinArms) {
        super(root);
    }

    /**
     * Empty here, while Minecraft poses the limbs and copies them to the outer layers.
     */
    public void setAngles(T entity, float limbAngle, float limbDistance, float animationProgress, float headYaw, float headPitch) {
    }
}
