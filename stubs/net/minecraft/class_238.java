// Stand-in for a class of Minecraft (the host game, which can't be had here): only the members the mod uses.
// class_238 stands in for Box: an axis-aligned box, with containment, intersection and a ray test.
package net.minecraft;

import java.util.Optional;

public class class_238 {
    public final double field_1323;
    public final double field_1322;
    public final double field_1321;
    public final double field_1320;
    public final double field_1325;
    public final double field_1324;

    public class_238(double x1, double y1, double z1, double x2, double y2, double z2) {
        this.field_1323 = Math.min(x1, x2);
        this.field_1322 = Math.min(y1, y2);
        this.field_1321 = Math.min(z1, z2);
        this.field_1320 = Math.max(x1, x2);
        this.field_1325 = Math.max(y1, y2);
        this.field_1324 = Math.max(z1, z2);
    }

    public class_238(class_243 from, class_243 to) {
        this(from.field_1352, from.field_1351, from.field_1350, to.field_1352, to.field_1351, to.field_1350);
    }

    /** The unit cube of a block position. */
    public class_238(class_2338 pos) {
        this(pos.method_10263(), pos.method_10264(), pos.method_10260(), pos.method_10263() + 1, pos.method_10264() + 1, pos.method_10260() + 1);
    }

    public double method_17939() {
        return field_1320 - field_1323;
    }

    public double method_17940() {
        return field_1325 - field_1322;
    }

    public double method_17941() {
        return field_1324 - field_1321;
    }

    public class_238 method_1014(double amount) {
        return new class_238(field_1323 - amount, field_1322 - amount, field_1321 - amount, field_1320 + amount, field_1325 + amount, field_1324 + amount);
    }

    /** Moves every face inward by the given amounts. */
    public class_238 method_35580(double x, double y, double z) {
        return new class_238(field_1323 + x, field_1322 + y, field_1321 + z, field_1320 - x, field_1325 - y, field_1324 - z);
    }

    public class_243 method_1005() {
        return new class_243((field_1323 + field_1320) / 2, (field_1322 + field_1325) / 2, (field_1321 + field_1324) / 2);
    }

    public class_238 method_989(double x, double y, double z) {
        return new class_238(field_1323 + x, field_1322 + y, field_1321 + z, field_1320 + x, field_1325 + y, field_1324 + z);
    }

    public boolean method_1006(class_243 p) {
        return p.field_1352 >= field_1323 && p.field_1352 < field_1320 && p.field_1351 >= field_1322 && p.field_1351 < field_1325
                && p.field_1350 >= field_1321 && p.field_1350 < field_1324;
    }

    public boolean method_994(class_238 o) {
        return field_1323 < o.field_1320 && field_1320 > o.field_1323 && field_1322 < o.field_1325 && field_1325 > o.field_1322
                && field_1321 < o.field_1324 && field_1324 > o.field_1321;
    }

    /** The first point where the segment from -> to enters the box (slab test), if any. */
    public Optional<class_243> method_992(class_243 from, class_243 to) {
        double[] o = {from.field_1352, from.field_1351, from.field_1350};
        double[] d = {to.field_1352 - from.field_1352, to.field_1351 - from.field_1351, to.field_1350 - from.field_1350};
        double[] min = {field_1323, field_1322, field_1321};
        double[] max = {field_1320, field_1325, field_1324};
        // A segment starting inside the box gives its start point here, while Minecraft's box
        // gives empty, as it only reports a face crossed going forward.
        double tMin = 0.0, tMax = 1.0;
        for (int i = 0; i < 3; i++) {
            if (Math.abs(d[i]) < 1.0E-12) {
                if (o[i] < min[i] || o[i] > max[i]) return Optional.empty();
            } else {
                double t1 = (min[i] - o[i]) / d[i], t2 = (max[i] - o[i]) / d[i];
                tMin = Math.max(tMin, Math.min(t1, t2));
                tMax = Math.min(tMax, Math.max(t1, t2));
                if (tMin > tMax) return Optional.empty();
            }
        }
        return Optional.of(new class_243(o[0] + d[0] * tMin, o[1] + d[1] * tMin, o[2] + d[2] * tMin));
    }

    @Override
    public String toString() {
        return "AABB[" + field_1323 + ", " + field_1322 + ", " + field_1321 + "] -> [" + field_1320 + ", " + field_1325 + ", " + field_1324 + "]";
    }
}
