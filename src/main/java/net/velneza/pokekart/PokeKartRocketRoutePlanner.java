/*
 * Static geometry helpers that steer a kart along an ordered list of route points, working mostly
 * in the horizontal x/z plane. selectInitialCursor picks the index to aim for first by scoring
 * every route segment. shouldAdvance then decides when that index has been reached, and
 * lookAheadTarget turns it into a steering point partway along the next segment. Cursors passed to
 * these methods are "unwrapped": they may grow past the list size across laps and are reduced with
 * floorMod. The class keeps no state, so callers own the cursor and must increment it themselves
 * when shouldAdvance returns true.
 */
package net.velneza.pokekart;

import java.util.List;

import net.minecraft.class_3532;

public final class PokeKartRocketRoutePlanner {
    /**
     * The radius is the arrival radius used by shouldAdvance, which never lets it drop below 0.75.
     */
    public record RoutePoint(net.minecraft.class_243 position, double radius) {}
    // Vertical tolerance AROUND the driving plane, NOT an absolute block height.
    // The level check is made against the closest point on each local segment.
    public static final double PRIMARY_LEVEL_BAND = 3.0;
    /**
     * Used both as the wider second pass of selectInitialCursor and as the vertical tolerance for
     * the arrival-radius check in shouldAdvance.
     */
    public static final double FALLBACK_LEVEL_BAND = 5.0;
    /**
     * A dot-product limit between unit vectors: -0.35 rejects directions more than about 110
     * degrees away from the heading.
     */
    public static final double BACKWARD_DOT_LIMIT = -0.35;

    private PokeKartRocketRoutePlanner() {}

    /**
     * Returns -1 only for a null or empty route, and 0 for a single point because it has no
     * segment to score. Otherwise it tries the 3-block band first and widens to 5 blocks only when
     * no segment passed every filter.
     */
    public static int selectInitialCursor(List<RoutePoint> route, net.minecraft.class_243 origin,
            net.minecraft.class_243 forward, double groundY, net.minecraft.class_243 checkpoint, boolean cyclic) {
        if (route == null || route.isEmpty()) return -1;
        if (route.size() == 1) return 0;
        int primary = selectInitialCursor(route, origin, forward, groundY, checkpoint, cyclic, PRIMARY_LEVEL_BAND);
        if (primary >= 0) return primary;
        return selectInitialCursor(route, origin, forward, groundY, checkpoint, cyclic, FALLBACK_LEVEL_BAND);
    }

    private static int selectInitialCursor(List<RoutePoint> route, net.minecraft.class_243 origin,
            net.minecraft.class_243 forward, double groundY, net.minecraft.class_243 checkpoint,
            boolean cyclic, double levelBand) {
        net.minecraft.class_243 heading = horizontalUnit(forward);
        net.minecraft.class_243 checkpointHeading = horizontalUnit(checkpoint == null
                ? net.minecraft.class_243.field_1353 : checkpoint.method_1020(origin));
        // A cyclic route adds the closing segment from the last point back to the first, and next
        // wraps to 0 for it.
        int segmentCount = cyclic ? route.size() : route.size() - 1;
        int best = -1;
        double bestScore = Double.MAX_VALUE;
        for (int i = 0; i < segmentCount; i++) {
            int next = (i + 1) % route.size();
            net.minecraft.class_243 a = route.get(i).position();
            net.minecraft.class_243 b = route.get(next).position();
            net.minecraft.class_243 segment = new net.minecraft.class_243(b.field_1352 - a.field_1352, 0,
                    b.field_1350 - a.field_1350);
            double length2 = segment.method_1027();
            // Segments that are vertical or zero-length in x/z are skipped, since projecting onto
            // them would divide by almost zero.
            if (length2 < 0.000001) continue;
            net.minecraft.class_243 ap = new net.minecraft.class_243(origin.field_1352 - a.field_1352, 0,
                    origin.field_1350 - a.field_1350);
            double t = class_3532.method_15350(ap.method_1026(segment) / length2, 0.0, 1.0);
            // The closest point is interpolated in 3D, so the level check uses the segment's
            // height where the kart projects onto it, not the height of either end.
            net.minecraft.class_243 closest = a.method_1019(b.method_1020(a).method_1021(t));
            double levelDelta = Math.abs(closest.field_1351 - groundY);
            if (levelDelta > levelBand) continue;
            net.minecraft.class_243 direction = segment.method_1029();
            // A zero heading gives alignment 1.0, so it adds no penalty. Likewise a null
            // checkpoint makes checkpointHeading degenerate, so targetAlignment becomes 1.0.
            double alignment = heading.method_1027() < 0.000001 ? 1.0 : heading.method_1026(direction);
            if (alignment < BACKWARD_DOT_LIMIT) continue;
            double targetAlignment = checkpointHeading.method_1027() < 0.000001 ? 1.0
                    : checkpointHeading.method_1026(direction);
            double horizontal = ((origin.field_1352 - closest.field_1352) * (origin.field_1352 - closest.field_1352))
                    + ((origin.field_1350 - closest.field_1350) * (origin.field_1350 - closest.field_1350));
            // Squared horizontal distance dominates, plus weighted penalties. Take segment (0,y,0)
            // to (10,y,0) with origin (5,y+1,0) heading +x: distance 0, level 1*1*4 = 4, alignment
            // 0, so the score is 4 plus the checkpoint term.
            double score = horizontal + levelDelta * levelDelta * 4.0 + (1.0 - alignment) * 9.0
                    + (1.0 - targetAlignment) * 4.0;
            if (score < bestScore) {
                bestScore = score;
                // If the projection lands within the first 5% of the segment, the segment's start
                // is targeted; otherwise its end is. For the example above, t = 0.5, so next is
                // chosen.
                best = t <= 0.05 ? i : next;
            }
        }
        return best;
    }

    /**
     * Any one of three tests advances the cursor. The kart may be inside the point's radius,
     * within FALLBACK_LEVEL_BAND vertically. It may have crossed the point along the incoming
     * direction. Or it may have covered at least 90% of the outgoing segment.
     */
    public static boolean shouldAdvance(List<RoutePoint> route, int unwrappedCursor,
            net.minecraft.class_243 origin) {
        if (route == null || route.isEmpty() || unwrappedCursor < 0) return false;
        int size = route.size();
        int current = Math.floorMod(unwrappedCursor, size);
        RoutePoint currentPoint = route.get(current);
        double radius = Math.max(0.75, currentPoint.radius());
        if (horizontalSquaredDistance(origin, currentPoint.position()) <= radius * radius
                && Math.abs(origin.field_1351 - currentPoint.position().field_1351)
                <= FALLBACK_LEVEL_BAND) return true;
        // The very first point on the first lap has no incoming segment. On later laps, previous
        // wraps to the last point.
        if (unwrappedCursor > 0 || current > 0) {
            int previous = Math.floorMod(unwrappedCursor - 1, size);
            net.minecraft.class_243 before = route.get(previous).position();
            net.minecraft.class_243 incoming = horizontalUnit(currentPoint.position().method_1020(before));
            net.minecraft.class_243 beyond = new net.minecraft.class_243(
                    origin.field_1352 - currentPoint.position().field_1352, 0,
                    origin.field_1350 - currentPoint.position().field_1350);
            // A non-negative dot product means the origin lies at or past the plane through the
            // point that is perpendicular to the incoming direction.
            if (incoming.method_1027() > 0.000001 && beyond.method_1026(incoming) >= 0.0) return true;
        }
        int next = Math.floorMod(unwrappedCursor + 1, size);
        // This only happens with a one-point route.
        if (next == current) return false;
        net.minecraft.class_243 segment = new net.minecraft.class_243(
                route.get(next).position().field_1352 - currentPoint.position().field_1352, 0,
                route.get(next).position().field_1350 - currentPoint.position().field_1350);
        double length2 = segment.method_1027();
        if (length2 <= 0.000001) return false;
        double projection = new net.minecraft.class_243(origin.field_1352 - currentPoint.position().field_1352, 0,
                origin.field_1350 - currentPoint.position().field_1350).method_1026(segment) / length2;
        // With the current point at (0,0) and next at (10,0), an origin at x = 9 gives a
        // projection of 0.9 and advances.
        return projection >= 0.90;
    }

    /**
     * Returns the origin itself for a null or empty route or a negative cursor.
     */
    public static net.minecraft.class_243 lookAheadTarget(List<RoutePoint> route, int unwrappedCursor,
            net.minecraft.class_243 origin, double lookAhead, boolean mayUseNext) {
        if (route == null || route.isEmpty() || unwrappedCursor < 0) return origin;
        int size = route.size();
        net.minecraft.class_243 current = route.get(Math.floorMod(unwrappedCursor, size)).position();
        // The second clause holds only when unwrappedCursor == size - 1, so the last point on the
        // first pass is returned as is and never blends toward point 0.
        if (!mayUseNext || (unwrappedCursor + 1 >= size && unwrappedCursor < size)) return current;
        net.minecraft.class_243 next = route.get(Math.floorMod(unwrappedCursor + 1, size)).position();
        net.minecraft.class_243 segment = new net.minecraft.class_243(next.field_1352 - current.field_1352, 0,
                next.field_1350 - current.field_1350);
        double length = segment.method_1033();
        if (length < 0.000001) return current;
        net.minecraft.class_243 local = new net.minecraft.class_243(origin.field_1352 - current.field_1352, 0,
                origin.field_1350 - current.field_1350);
        double t = class_3532.method_15350(local.method_1026(segment) / (length * length), 0.0, 1.0);
        // The look-ahead distance is converted into a fraction of the segment length. For length
        // 10, a projection of 0.3 and lookAhead 4 give t = 0.7. A negative lookAhead counts as 0,
        // and the result is clamped to the next point.
        t = class_3532.method_15350(t + Math.max(0.0, lookAhead) / length, 0.0, 1.0);
        return current.method_1019(next.method_1020(current).method_1021(t));
    }

    /**
     * False whenever either vector has no horizontal component, so a degenerate input never counts
     * as backward.
     */
    public static boolean pointsBackward(net.minecraft.class_243 direction, net.minecraft.class_243 forward) {
        net.minecraft.class_243 a = horizontalUnit(direction);
        net.minecraft.class_243 b = horizontalUnit(forward);
        return a.method_1027() > 0.000001 && b.method_1027() > 0.000001
                && a.method_1026(b) < BACKWARD_DOT_LIMIT;
    }

    /**
     * Counts the checkpoints passed so far, so karts can be ordered by progress. With 4
     * checkpoints and lap 2: next 3 gives 4 + 2 = 6, next 0 gives 4 + 3 = 7, and next >= 4 gives
     * 8. A count or lap below 1 is treated as 1.
     */
    public static long progressOrdinal(int checkpointCount, int lap, int nextCheckpoint) {
        int checkpoints = Math.max(1, checkpointCount);
        int currentLap = Math.max(1, lap);
        if (nextCheckpoint >= checkpoints) return (long) currentLap * checkpoints;
        int passed = nextCheckpoint == 0 ? checkpoints - 1 : Math.max(0, nextCheckpoint - 1);
        return (long) (currentLap - 1) * checkpoints + passed;
    }

    public static net.minecraft.class_243 horizontalUnit(net.minecraft.class_243 value) {
        if (value == null) return net.minecraft.class_243.field_1353;
        net.minecraft.class_243 horizontal = new net.minecraft.class_243(value.field_1352, 0, value.field_1350);
        // Null input and near-zero horizontal vectors both map to the fallback vector, which
        // callers detect through its length test.
        return horizontal.method_1027() < 0.000001 ? net.minecraft.class_243.field_1353 : horizontal.method_1029();
    }

    private static double horizontalSquaredDistance(net.minecraft.class_243 a, net.minecraft.class_243 b) {
        double dx = a.field_1352 - b.field_1352;
        double dz = a.field_1350 - b.field_1350;
        return dx * dx + dz * dz;
    }
}
