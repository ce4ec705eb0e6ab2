// Stand-in for a class of Minecraft (the host game, which can't be had here): only the members the mod uses.
// class_7833 stands in for RotationAxis: a unit axis giving quaternions for an angle.
package net.minecraft;

import org.joml.Quaternionf;
import org.joml.Vector3f;

@FunctionalInterface
public interface class_7833 {
    class_7833 field_40714 = radians -> new Quaternionf().rotationAxis(radians, new Vector3f(1, 0, 0));
    class_7833 field_40715 = radians -> new Quaternionf().rotationAxis(radians, new Vector3f(0, -1, 0));
    class_7833 field_40716 = radians -> new Quaternionf().rotationAxis(radians, new Vector3f(0, 1, 0));
    class_7833 field_40718 = radians -> new Quaternionf().rotationAxis(radians, new Vector3f(0, 0, 1));

    Quaternionf rotation(float radians);

    default Quaternionf rotationDegrees(float degrees) {
        return rotation((float) Math.toRadians(degrees));
    }
}
