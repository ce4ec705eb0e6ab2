/*
 * Steps outward from a pad's center along a horizontal direction, testing each sample with a
 * caller-supplied predicate, to find how far a move can go before the first unsafe point. It
 * reports whether that distance was cut short and whether it clears the pad itself. A separate
 * clipping test checks whether a segment crosses a pad's square on the XZ plane, using the same
 * SAMPLE_STEP margin.
 */
package net.velneza.arena;

import java.util.function.Predicate;

import net.minecraft.class_243;

/** Path/occupancy helpers; world checks are supplied through the safety predicate. */
public final class StructureWayPadPathPlanner {
    /**
     * Spacing between tested points along the path, also used as the margin around the pad square.
     */
    public static final double SAMPLE_STEP = 0.20;

    private StructureWayPadPathPlanner() {}

    public record Plan(double distance, class_243 destination, boolean shortened, boolean usable) {}

    public static Plan plan(class_243 center, class_243 direction, int size, int maximum, Predicate<class_243> safe) {
        class_243 horizontal = new class_243(direction.field_1352, 0.0, direction.field_1350);
        // A direction with almost no horizontal component falls back to the +Z axis.
        if (horizontal.method_1027() < 1.0E-8) horizontal = new class_243(0.0, 0.0, 1.0);
        horizontal = horizontal.method_1029();

        double accepted = 0.0;
        boolean shortened = false;
        // The small tolerance lets the last sample at maximum run despite rounding from repeated
        // additions of 0.2; the first unsafe sample ends the walk and leaves accepted at the
        // previous safe distance.
        for (double distance = SAMPLE_STEP; distance <= maximum + 1.0E-6; distance += SAMPLE_STEP) {
            class_243 candidate = center.method_1019(horizontal.method_1021(Math.min(distance, maximum)));
            if (!safe.test(candidate)) { shortened = true; break; }
            accepted = Math.min(distance, maximum);
            if (accepted >= maximum - 0.001) break;
        }
        double halfDiagonal = size * 0.5 + SAMPLE_STEP;
        // Usable means the stop lies beyond half the pad size plus one step: 1.2 for size 2 and
        // 1.7 for size 3. With maximum 8 and the first unsafe sample at 3.0, the distance is 2.8,
        // shortened and usable; an unsafe first sample gives distance 0 at the center, unusable.
        return new Plan(accepted, center.method_1019(horizontal.method_1021(accepted)), shortened || accepted < maximum - 0.001, accepted > halfDiagonal);
    }

    /** Conservative segment/square overlap test on the XZ plane. */
    public static boolean segmentIntersectsSquare(class_243 from, class_243 to, class_243 center, double size) {
        // Liang–Barsky clipping against the square widened by SAMPLE_STEP; Y is ignored, and the
        // segment's parameter range [start, end] narrows edge by edge until it empties or
        // survives.
        double half = size * 0.5 + SAMPLE_STEP;
        double start = 0.0, end = 1.0;
        double dx = to.field_1352 - from.field_1352, dz = to.field_1350 - from.field_1350;
        double[] p = {-dx, dx, -dz, dz};
        double[] q = {from.field_1352 - (center.field_1352 - half), center.field_1352 + half - from.field_1352, from.field_1350 - (center.field_1350 - half), center.field_1350 + half - from.field_1350};
        for (int i = 0; i < 4; i++) {
            // A segment parallel to an edge pair is rejected only when it lies outside that edge.
            if (Math.abs(p[i]) < 1.0E-9) {
                if (q[i] < 0.0) return false;
                continue;
            }
            double ratio = q[i] / p[i];
            if (p[i] < 0.0) {
                if (ratio > end) return false;
                start = Math.max(start, ratio);
            } else {
                if (ratio < start) return false;
                end = Math.min(end, ratio);
            }
        }
        return true;
    }
}
