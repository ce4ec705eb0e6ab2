// Stand-in for a class of Minecraft (the host game, which can't be had here): only the members the mod uses.
// class_2350 stands in for Direction: the six faces of a block, with their unit offsets and axis.
package net.minecraft;

public enum class_2350 {
    field_11033(0, -1, 0, -1),
    field_11036(0, 1, 0, -1),
    field_11043(0, 0, -1, 2),
    field_11035(0, 0, 1, 0),
    field_11039(-1, 0, 0, 1),
    field_11034(1, 0, 0, 3);

    private final int dx;
    private final int dy;
    private final int dz;
    private final int horizontal;

    class_2350(int dx, int dy, int dz, int horizontal) {
        this.dx = dx;
        this.dy = dy;
        this.dz = dz;
        this.horizontal = horizontal;
    }

    public int method_10148() {
        return dx;
    }

    public int method_10164() {
        return dy;
    }

    public int method_10165() {
        return dz;
    }

    public class_2351 method_10166() {
        return dx != 0 ? class_2351.field_11048 : dy != 0 ? class_2351.field_11052 : class_2351.field_11051;
    }

    /** The yaw this face looks to: south 0, west 90, north 180, east 270. */
    public float method_10144() {
        return (float) ((horizontal & 3) * 90);
    }

    /** Stands in for Direction.Axis. */
    public enum class_2351 {
        field_11048, field_11052, field_11051
    }
}
