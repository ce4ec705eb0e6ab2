/*
 * Hit-tests a note object as a fixed thin box of 0.84 by 0.12 by 0.68. The box is centered
 * CENTER_Y_OFFSET above the object's y and turned by its yaw, and the SELECTION_ constants give
 * its full sizes. raycast moves the ray into the note's frame, and intersect runs the slab test on
 * each axis through slab, sharing one entry/exit interval.
 */
package net.velneza.world;

import net.minecraft.class_243;

public final class StructureNoteGeometry {
    public static final double CENTER_Y_OFFSET = 0.03;
    public static final double HALF_WIDTH = 0.42;
    public static final double HALF_HEIGHT = 0.06;
    public static final double HALF_DEPTH = 0.34;
    public static final double SELECTION_WIDTH = HALF_WIDTH * 2.0;
    public static final double SELECTION_HEIGHT = HALF_HEIGHT * 2.0;
    public static final double SELECTION_DEPTH = HALF_DEPTH * 2.0;

    private StructureNoteGeometry() {}

    public static double raycast(WorldObjectData data, class_243 origin, class_243 direction,
            double maxDistance) {
        // A negative maxDistance can never accept a hit, so it is rejected before any math.
        if (data == null || origin == null || direction == null || maxDistance < 0.0) return -1.0;
        double yaw = Math.toRadians(data.yaw);
        double cos = Math.cos(yaw);
        double sin = Math.sin(yaw);
        double relX = origin.field_1352 - data.x;
        double relY = origin.field_1351 - (data.y + CENTER_Y_OFFSET);
        double relZ = origin.field_1350 - data.z;
        class_243 localOrigin = new class_243(relX * cos - relZ * sin, relY, relX * sin + relZ * cos);
        class_243 localDirection = new class_243(direction.field_1352 * cos - direction.field_1350 * sin,
                direction.field_1351, direction.field_1352 * sin + direction.field_1350 * cos);
        // The result is in units of the direction's length and is -1 for a miss or a box behind
        // the origin.
        double distance = intersect(localOrigin, localDirection, -HALF_WIDTH,
                -HALF_HEIGHT, -HALF_DEPTH, HALF_WIDTH, HALF_HEIGHT, HALF_DEPTH);
        return distance >= 0.0 && distance <= maxDistance ? distance : -1.0;
    }

    private static double intersect(class_243 origin, class_243 direction, double minX,
            double minY, double minZ, double maxX, double maxY, double maxZ) {
        double[] interval = new double[] {Double.NEGATIVE_INFINITY, Double.POSITIVE_INFINITY};
        if (!slab(origin.field_1352, direction.field_1352, minX, maxX, interval)
                || !slab(origin.field_1351, direction.field_1351, minY, maxY, interval)
                || !slab(origin.field_1350, direction.field_1350, minZ, maxZ, interval)) {
            return -1.0;
        }
        // Starting inside the note gives a negative entry, which is clamped to 0.
        return interval[1] < 0.0 ? -1.0 : Math.max(0.0, interval[0]);
    }

    private static boolean slab(double origin, double direction, double min, double max,
            double[] interval) {
        // A parallel axis leaves the interval as is and tests only whether the origin lies inside
        // the slab. Otherwise the ordered entry and exit tighten the interval, and a crossed
        // interval means no hit.
        if (Math.abs(direction) < 1.0E-9) return origin >= min && origin <= max;
        double first = (min - origin) / direction;
        double second = (max - origin) / direction;
        if (first > second) {
            double swapped = first;
            first = second;
            second = swapped;
        }
        interval[0] = Math.max(interval[0], first);
        interval[1] = Math.min(interval[1], second);
        return interval[0] <= interval[1];
    }
}
