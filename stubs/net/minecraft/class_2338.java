// Stand-in for a class of Minecraft (the host game, which can't be had here): only the members the mod uses.
// class_2338 stands in for BlockPos: an integer block position, with its packing into a long.
package net.minecraft;

public class class_2338 {
    public static final class_2338 field_10980 = new class_2338(0, 0, 0);

    protected int x;
    protected int y;
    protected int z;

    public class_2338(int x, int y, int z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    public static class_2338 method_49637(double x, double y, double z) {
        return new class_2338((int) Math.floor(x), (int) Math.floor(y), (int) Math.floor(z));
    }

    public static class_2338 method_49638(class_243 pos) {
        return method_49637(pos.field_1352, pos.field_1351, pos.field_1350);
    }

    /** Packs x and z in 26 bits each and y in 12 bits. */
    public static long method_10064(int x, int y, int z) {
        return ((long) x & 0x3FFFFFFL) << 38 | ((long) z & 0x3FFFFFFL) << 12 | ((long) y & 0xFFFL);
    }

    public static class_2338 method_10092(long packed) {
        return new class_2338((int) (packed >> 38), (int) (packed << 52 >> 52), (int) (packed << 26 >> 38));
    }

    public int method_10263() {
        return x;
    }

    public int method_10264() {
        return y;
    }

    public int method_10260() {
        return z;
    }

    public long method_10063() {
        return method_10064(x, y, z);
    }

    /**
     * Always a new copy, while Minecraft returns the same object unless the position is mutable.
     */
    public class_2338 method_10062() {
        return new class_2338(x, y, z);
    }

    public class_2338 method_10084() {
        return method_10086(1);
    }

    public class_2338 method_10086(int n) {
        return new class_2338(x, y + n, z);
    }

    public class_2338 method_10093(class_2350 direction) {
        return new class_2338(x + direction.method_10148(), y + direction.method_10164(), z + direction.method_10165());
    }

    public String method_23854() {
        return x + ", " + y + ", " + z;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof class_2338 p && p.x == x && p.y == y && p.z == z;
    }

    @Override
    public int hashCode() {
        return (y + z * 31) * 31 + x;
    }

    @Override
    public String toString() {
        return "BlockPos{x=" + x + ", y=" + y + ", z=" + z + "}";
    }

    /** Stands in for BlockPos.Mutable: a position that can be moved in place. */
    public static class class_2339 extends class_2338 {
        public class_2339() {
            super(0, 0, 0);
        }

        public class_2339 method_10103(int x, int y, int z) {
            this.x = x;
            this.y = y;
            this.z = z;
            return this;
        }
    }
}
