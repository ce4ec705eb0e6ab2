// Stand-in for a class of Minecraft (the host game, which can't be had here): only the members the mod uses.
// class_3532 stands in for MathHelper: clamping, interpolation and trigonometry.
package net.minecraft;

public final class class_3532 {
    private class_3532() {
    }

    public static int method_15340(int value, int min, int max) {
        return value < min ? min : Math.min(value, max);
    }

    public static float method_15363(float value, float min, float max) {
        return value < min ? min : Math.min(value, max);
    }

    public static double method_15350(double value, double min, double max) {
        return value < min ? min : Math.min(value, max);
    }

    public static double method_15349(double y, double x) {
        // Exact Math.atan2 here; Minecraft's MathHelper.atan2 computes its own approximation.
        return Math.atan2(y, x);
    }

    public static float method_15374(float radians) {
        // Exact Math.sin here, as Math.cos below; Minecraft's sin and cos read a lookup table.
        return (float) Math.sin(radians);
    }

    public static float method_15362(float radians) {
        return (float) Math.cos(radians);
    }

    /** Wraps an angle in degrees to [-180, 180). */
    public static float method_15393(float degrees) {
        float d = degrees % 360.0f;
        if (d >= 180.0f) d -= 360.0f;
        if (d < -180.0f) d += 360.0f;
        return d;
    }

    public static float method_16439(float delta, float start, float end) {
        return start + delta * (end - start);
    }

    public static double method_16436(double delta, double start, double end) {
        return start + delta * (end - start);
    }

    public static int method_48781(float delta, int start, int end) {
        return start + (int) Math.floor(delta * (end - start));
    }

    public static float method_17821(float delta, float start, float end) {
        return start + delta * method_15393(end - start);
    }
}
