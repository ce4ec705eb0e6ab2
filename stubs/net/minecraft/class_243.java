// Stand-in for a class of Minecraft (the host game, which can't be had here): only the members the mod uses.
// class_243 stands in for Vec3d: an immutable 3D vector of doubles.
package net.minecraft;

public class class_243 {
    public static final class_243 field_1353 = new class_243(0.0, 0.0, 0.0);

    public final double field_1352;
    public final double field_1351;
    public final double field_1350;

    public class_243(double x, double y, double z) {
        this.field_1352 = x;
        this.field_1351 = y;
        this.field_1350 = z;
    }

    public static class_243 method_24953(class_2338 pos) {
        return new class_243(pos.method_10263() + 0.5, pos.method_10264() + 0.5, pos.method_10260() + 0.5);
    }

    public class_243 method_1019(class_243 o) {
        return method_1031(o.field_1352, o.field_1351, o.field_1350);
    }

    public class_243 method_1031(double x, double y, double z) {
        return new class_243(field_1352 + x, field_1351 + y, field_1350 + z);
    }

    public class_243 method_1020(class_243 o) {
        return method_1023(o.field_1352, o.field_1351, o.field_1350);
    }

    public class_243 method_1023(double x, double y, double z) {
        return method_1031(-x, -y, -z);
    }

    public class_243 method_1021(double factor) {
        return new class_243(field_1352 * factor, field_1351 * factor, field_1350 * factor);
    }

    public double method_1026(class_243 o) {
        return field_1352 * o.field_1352 + field_1351 * o.field_1351 + field_1350 * o.field_1350;
    }

    public class_243 method_1036(class_243 o) {
        return new class_243(field_1351 * o.field_1350 - field_1350 * o.field_1351,
                field_1350 * o.field_1352 - field_1352 * o.field_1350,
                field_1352 * o.field_1351 - field_1351 * o.field_1352);
    }

    public double method_1027() {
        return method_1026(this);
    }

    public double method_1033() {
        return Math.sqrt(method_1027());
    }

    public double method_37268() {
        return field_1352 * field_1352 + field_1350 * field_1350;
    }

    public double method_37267() {
        return Math.sqrt(method_37268());
    }

    public class_243 method_1029() {
        double length = method_1033();
        return length < 1.0E-5 ? field_1353 : method_1021(1.0 / length);
    }

    public double method_1028(double x, double y, double z) {
        double dx = field_1352 - x, dy = field_1351 - y, dz = field_1350 - z;
        return dx * dx + dy * dy + dz * dz;
    }

    public double method_1025(class_243 o) {
        return method_1028(o.field_1352, o.field_1351, o.field_1350);
    }

    public double method_1022(class_243 o) {
        return Math.sqrt(method_1025(o));
    }

    public class_243 method_35590(class_243 to, double delta) {
        return new class_243(field_1352 + (to.field_1352 - field_1352) * delta, field_1351 + (to.field_1351 - field_1351) * delta,
                field_1350 + (to.field_1350 - field_1350) * delta);
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof class_243 v && Double.compare(v.field_1352, field_1352) == 0
                && Double.compare(v.field_1351, field_1351) == 0 && Double.compare(v.field_1350, field_1350) == 0;
    }

    /**
     * Equal vectors hash alike, but the values differ from Minecraft's Vec3d, which mixes each
     * coordinate's doubleToLongBits itself instead of calling Objects.hash.
     */
    @Override
    public int hashCode() {
        return java.util.Objects.hash(field_1352, field_1351, field_1350);
    }

    @Override
    public String toString() {
        return "(" + field_1352 + ", " + field_1351 + ", " + field_1350 + ")";
    }
}
