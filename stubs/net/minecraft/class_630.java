// Stand-in for a class of Minecraft (the host game, which can't be had here): only the members the mod uses.
// class_630 stands in for a model part: its rotation (pitch, yaw, roll in radians) and visibility;
// rotating a matrix stack by it applies its rotation.
package net.minecraft;

import org.joml.Quaternionf;

public class class_630 {
    public float field_3654;
    public float field_3675;
    public float field_3674;
    public boolean field_3665 = true;

    /**
     * Minecraft first translates to the part's pivot, which this stub doesn't have.
     */
    public void method_22703(class_4587 matrices) {
        if (field_3654 != 0.0f || field_3675 != 0.0f || field_3674 != 0.0f)
            matrices.method_22907(new Quaternionf().rotationZYX(field_3674, field_3675, field_3654));
    }
}
