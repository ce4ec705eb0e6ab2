// Stand-in for a class of Minecraft (the host game, which can't be had here): only the members the mod uses.
// class_4184 stands in for Camera: the view's position and rotation (the stand-in game moves it).
package net.minecraft;

public class class_4184 {
    public double standinX;
    public double standinY;
    public double standinZ;
    public float standinYaw;
    public float standinPitch;

    public class_243 method_19326() {
        return new class_243(standinX, standinY, standinZ);
    }

    public float method_19330() {
        return standinYaw;
    }

    public float method_19329() {
        return standinPitch;
    }
}
