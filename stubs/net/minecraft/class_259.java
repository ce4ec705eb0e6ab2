// Stand-in for a class of Minecraft (the host game, which can't be had here): only the members the mod uses.
// class_259 stands in for VoxelShapes: makes block shapes.
package net.minecraft;

public final class class_259 {
    private class_259() {
    }

    public static class_265 method_1073() {
        return new class_265(null);
    }

    public static class_265 method_1077() {
        return method_1081(0, 0, 0, 1, 1, 1);
    }

    public static class_265 method_1081(double x1, double y1, double z1, double x2, double y2, double z2) {
        // Inverted or flat bounds give an empty shape here; Minecraft throws when a minimum
        // exceeds its maximum.
        return x2 <= x1 || y2 <= y1 || z2 <= z1 ? method_1073() : new class_265(new class_238(x1, y1, z1, x2, y2, z2));
    }
}
