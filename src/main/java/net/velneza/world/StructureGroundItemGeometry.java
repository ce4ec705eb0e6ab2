/*
 * Models a ground item object as a flat box for ray hit tests. The box scales with the object's
 * scale, kept within 0.25 to 2, with null data treated as 1. Its center sits CENTER_Y_OFFSET above
 * the object's y and it is turned by the object's yaw. raycast moves the ray into the box's frame
 * and runs a slab test, narrowing one entry/exit interval across the three axes.
 */
package net.velneza.world;

import net.minecraft.class_243;

public final class StructureGroundItemGeometry {
    public static final double CENTER_Y_OFFSET = 0.08;

    private StructureGroundItemGeometry() {}

    /**
     * Example: scale 3 is clamped to 2, giving width 1.44; scale 0.1 becomes 0.25, giving 0.18.
     * height uses 0.18 and depth 0.72 with the same clamp.
     */
    public static double width(WorldObjectData data) {
        return 0.72 * Math.max(0.25, Math.min(2.0, data == null ? 1.0 : data.scale));
    }

    public static double height(WorldObjectData data) {
        return 0.18 * Math.max(0.25, Math.min(2.0, data == null ? 1.0 : data.scale));
    }

    public static double depth(WorldObjectData data) {
        return 0.72 * Math.max(0.25, Math.min(2.0, data == null ? 1.0 : data.scale));
    }

    public static double raycast(WorldObjectData data, class_243 origin, class_243 direction,
            double maxDistance) {
        if (data == null || origin == null || direction == null) {
            return -1.0;
        }
        // The origin is shifted to the box center and then turned. The direction is only turned,
        // since it is not a point. The result is the ray parameter, which equals a distance only
        // when direction has unit length.
        double yaw = Math.toRadians(data.yaw);
        double cos = Math.cos(yaw);
        double sin = Math.sin(yaw);
        double relX = origin.field_1352 - data.x;
        double relY = origin.field_1351 - (data.y + CENTER_Y_OFFSET);
        double relZ = origin.field_1350 - data.z;
        class_243 localOrigin = new class_243(relX * cos - relZ * sin, relY,
                relX * sin + relZ * cos);
        class_243 localDirection = new class_243(direction.field_1352 * cos
                - direction.field_1350 * sin, direction.field_1351,
                direction.field_1352 * sin + direction.field_1350 * cos);

        double[] interval = new double[] {Double.NEGATIVE_INFINITY, Double.POSITIVE_INFINITY};
        double halfWidth = width(data) / 2.0;
        double halfHeight = height(data) / 2.0;
        double halfDepth = depth(data) / 2.0;
        if (!slab(localOrigin.field_1352, localDirection.field_1352, -halfWidth, halfWidth, interval)
                || !slab(localOrigin.field_1351, localDirection.field_1351, -halfHeight, halfHeight,
                        interval)
                || !slab(localOrigin.field_1350, localDirection.field_1350, -halfDepth, halfDepth,
                        interval)) {
            return -1.0;
        }
        // An exit below 0 means the box lies wholly behind the origin. An origin inside the box
        // gives a negative entry, which is raised to 0.
        double distance = interval[1] < 0.0 ? -1.0 : Math.max(0.0, interval[0]);
        return distance >= 0.0 && distance <= maxDistance ? distance : -1.0;
    }

    /**
     * For a near-zero direction on this axis the ray runs parallel to the slab and hits only if
     * the origin lies within it, leaving the interval unchanged. Otherwise the entry and exit
     * parameters are ordered and intersected with the interval, and an empty interval means a
     * miss. Example: origin -2, direction 1, slab ±0.36 gives 1.64 to 2.36.
     */
    private static boolean slab(double origin, double direction, double min, double max,
            double[] interval) {
        if (Math.abs(direction) < 1.0E-9) {
            return origin >= min && origin <= max;
        }
        double firstIntersection = (min - origin) / direction;
        double secondIntersection = (max - origin) / direction;
        if (firstIntersection > secondIntersection) {
            double swap = firstIntersection;
            firstIntersection = secondIntersection;
            secondIntersection = swap;
        }
        interval[0] = Math.max(interval[0], firstIntersection);
        interval[1] = Math.min(interval[1], secondIntersection);
        return interval[0] <= interval[1];
    }
}
