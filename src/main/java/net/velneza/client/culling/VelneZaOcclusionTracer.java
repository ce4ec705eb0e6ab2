/*
 * Classifies a box as visible, hidden or undecidable by stepping rays cell by cell from the camera
 * through the block grid, using a 3D DDA. traceBox tries the cheapest checks first: a camera
 * inside the box, then the centre ray, then four corner rays on the face toward the camera. Any
 * clear ray ends the search as VISIBLE. One mutable block position is reused for every cell
 * lookup, so an instance must not trace from two threads at once.
 */
package net.velneza.client.culling;

import net.minecraft.class_2338;
import net.minecraft.class_238;
import net.minecraft.class_243;
import net.minecraft.class_2680;
import net.minecraft.class_638;

/**
 * Conservative voxel traversal that tests whether a box is hidden from the camera.
 *
 * <p>The box center and the four corners (inset by epsilon) of the face toward the
 * camera are traced; a ray is blocked by an opaque full cube. Unloaded chunks,
 * cells outside the height limit, invalid coordinates or a missed deadline give
 * UNKNOWN.</p>
 */
final class VelneZaOcclusionTracer {
    /**
     * Used both to grow the box for the camera-inside test and to inset the traced face corners.
     */
    private static final double EPSILON = 0.05D;
    /**
     * Lets a ray advance on every axis whose next boundary lies within this tolerance of the
     * nearest one, so crossing exactly through an edge or corner moves diagonally.
     */
    private static final double TIE_EPSILON = 1.0E-10D;
    private static final int ABSOLUTE_MAX_STEPS = 512;

    enum Result {
        VISIBLE,
        OCCLUDED,
        UNKNOWN
    }

    private enum RayResult {
        CLEAR,
        BLOCKED,
        UNKNOWN
    }

    /**
     * Reused for every cell lookup to avoid allocating a position per step.
     */
    private final class_2338.class_2339 mutablePos = new class_2338.class_2339();

    Result traceBox(class_638 world,
                    class_243 camera,
                    class_238 box,
                    long deadlineNanos) {
        if (world == null || camera == null || box == null) {
            return Result.UNKNOWN;
        }
        if (System.nanoTime() >= deadlineNanos) {
            return Result.UNKNOWN;
        }
        // A camera within the box grown by EPSILON is treated as visible without tracing.
        if (box.method_1014(EPSILON).method_1006(camera)) {
            return Result.VISIBLE;
        }

        double centerX = (box.field_1323 + box.field_1320) * 0.5D;
        double centerY = (box.field_1322 + box.field_1325) * 0.5D;
        double centerZ = (box.field_1321 + box.field_1324) * 0.5D;

        // A blocked centre ray falls through to the corner rays, but an unknown one returns
        // UNKNOWN without trying them.
        RayResult center = traceRay(
                world, camera.field_1352, camera.field_1351, camera.field_1350,
                centerX, centerY, centerZ, deadlineNanos);
        if (center == RayResult.CLEAR) {
            return Result.VISIBLE;
        }
        if (center == RayResult.UNKNOWN) {
            return Result.UNKNOWN;
        }

        double minX = insetMin(box.field_1323, box.field_1320);
        double minY = insetMin(box.field_1322, box.field_1325);
        double minZ = insetMin(box.field_1321, box.field_1324);
        double maxX = insetMax(box.field_1323, box.field_1320);
        double maxY = insetMax(box.field_1322, box.field_1325);
        double maxZ = insetMax(box.field_1321, box.field_1324);

        // The axis with the largest camera-to-centre distance picks the face; ties prefer x, then
        // y. For camera (10,64,0) and centre (0,64,2), dx=10 beats dz=2, so the max-x face is
        // traced.
        double dx = Math.abs(camera.field_1352 - centerX);
        double dy = Math.abs(camera.field_1351 - centerY);
        double dz = Math.abs(camera.field_1350 - centerZ);

        if (dx >= dy && dx >= dz) {
            double x = camera.field_1352 < centerX ? minX : maxX;
            return traceFace(world, camera, deadlineNanos,
                    x, minY, minZ,
                    x, minY, maxZ,
                    x, maxY, minZ,
                    x, maxY, maxZ);
        }

        if (dy >= dx && dy >= dz) {
            double y = camera.field_1351 < centerY ? minY : maxY;
            return traceFace(world, camera, deadlineNanos,
                    minX, y, minZ,
                    minX, y, maxZ,
                    maxX, y, minZ,
                    maxX, y, maxZ);
        }

        double z = camera.field_1350 < centerZ ? minZ : maxZ;
        return traceFace(world, camera, deadlineNanos,
                minX, minY, z,
                minX, maxY, z,
                maxX, minY, z,
                maxX, maxY, z);
    }

    private Result traceFace(class_638 world,
                             class_243 camera,
                             long deadlineNanos,
                             double x1, double y1, double z1,
                             double x2, double y2, double z2,
                             double x3, double y3, double z3,
                             double x4, double y4, double z4) {
        // Unknown rays are remembered rather than returned, so a later clear corner still gives
        // VISIBLE; OCCLUDED needs all four corners blocked.
        boolean unknown = false;

        RayResult ray = traceRay(world, camera.field_1352, camera.field_1351, camera.field_1350, x1, y1, z1, deadlineNanos);
        if (ray == RayResult.CLEAR) {
            return Result.VISIBLE;
        }
        unknown |= ray == RayResult.UNKNOWN;

        ray = traceRay(world, camera.field_1352, camera.field_1351, camera.field_1350, x2, y2, z2, deadlineNanos);
        if (ray == RayResult.CLEAR) {
            return Result.VISIBLE;
        }
        unknown |= ray == RayResult.UNKNOWN;

        ray = traceRay(world, camera.field_1352, camera.field_1351, camera.field_1350, x3, y3, z3, deadlineNanos);
        if (ray == RayResult.CLEAR) {
            return Result.VISIBLE;
        }
        unknown |= ray == RayResult.UNKNOWN;

        ray = traceRay(world, camera.field_1352, camera.field_1351, camera.field_1350, x4, y4, z4, deadlineNanos);
        if (ray == RayResult.CLEAR) {
            return Result.VISIBLE;
        }
        unknown |= ray == RayResult.UNKNOWN;

        return unknown ? Result.UNKNOWN : Result.OCCLUDED;
    }

    private RayResult traceRay(class_638 world,
                               double startX,
                               double startY,
                               double startZ,
                               double endX,
                               double endY,
                               double endZ,
                               long deadlineNanos) {
        double rayX = endX - startX;
        double rayY = endY - startY;
        double rayZ = endZ - startZ;
        if (!Double.isFinite(rayX) || !Double.isFinite(rayY) || !Double.isFinite(rayZ)) {
            return RayResult.UNKNOWN;
        }

        int x = floor(startX);
        int y = floor(startY);
        int z = floor(startZ);
        int targetX = floor(endX);
        int targetY = floor(endY);
        int targetZ = floor(endZ);

        // Neither the camera's own cell nor the target cell is ever tested for opacity; reaching
        // the target returns CLEAR before the opacity check.
        if (x == targetX && y == targetY && z == targetZ) {
            return RayResult.CLEAR;
        }

        int stepX = Double.compare(rayX, 0.0D);
        int stepY = Double.compare(rayY, 0.0D);
        int stepZ = Double.compare(rayZ, 0.0D);

        // With t running 0..1 along the ray, this is the t span between successive boundaries on
        // the axis; for example, rayX=4 gives deltaX=0.25.
        double deltaX = stepX == 0 ? Double.POSITIVE_INFINITY : Math.abs(1.0D / rayX);
        double deltaY = stepY == 0 ? Double.POSITIVE_INFINITY : Math.abs(1.0D / rayY);
        double deltaZ = stepZ == 0 ? Double.POSITIVE_INFINITY : Math.abs(1.0D / rayZ);

        // t at the first boundary crossed. For example, startX=2.3 with rayX=4 gives
        // (3−2.3)/4=0.175, and rayX=−4 gives (2−2.3)/−4=0.075.
        double maxX = initialBoundary(startX, x, stepX, rayX);
        double maxY = initialBoundary(startY, y, stepY, rayY);
        double maxZ = initialBoundary(startZ, z, stepZ, rayZ);

        // The Manhattan cell distance plus 3 of slack, capped at 512; running out of steps without
        // reaching the target falls through to UNKNOWN.
        int maxSteps = Math.min(
                ABSOLUTE_MAX_STEPS,
                Math.abs(targetX - x) + Math.abs(targetY - y) + Math.abs(targetZ - z) + 3);

        try {
            for (int step = 0; step < maxSteps; step++) {
                // The clock is read only every eighth step, including step 0, to limit its cost.
                if ((step & 7) == 0 && System.nanoTime() >= deadlineNanos) {
                    return RayResult.UNKNOWN;
                }

                double next = Math.min(maxX, Math.min(maxY, maxZ));
                // A next boundary past t=1, with a tiny tolerance, means the segment ended without
                // entering another cell, so nothing blocked it.
                if (!Double.isFinite(next) || next > 1.0000000001D) {
                    return RayResult.CLEAR;
                }

                if (maxX <= next + TIE_EPSILON) {
                    x += stepX;
                    maxX += deltaX;
                }
                if (maxY <= next + TIE_EPSILON) {
                    y += stepY;
                    maxY += deltaY;
                }
                if (maxZ <= next + TIE_EPSILON) {
                    z += stepZ;
                    maxZ += deltaZ;
                }

                if (x == targetX && y == targetY && z == targetZ) {
                    return RayResult.CLEAR;
                }

                // Cells outside the height limit or in unloaded chunks give UNKNOWN; the >>4 shift
                // floors negative coordinates correctly to chunk indices.
                if (world.method_31601(y) || !world.method_8393(x >> 4, z >> 4)) {
                    return RayResult.UNKNOWN;
                }

                mutablePos.method_10103(x, y, z);
                class_2680 state = world.method_8320(mutablePos);
                if (state.method_26216(world, mutablePos)) {
                    return RayResult.BLOCKED;
                }
            }
        } catch (RuntimeException ignored) {
            return RayResult.UNKNOWN;
        }

        return RayResult.UNKNOWN;
    }

    private static double initialBoundary(double start, int cell, int step, double ray) {
        if (step == 0) {
            return Double.POSITIVE_INFINITY;
        }
        double boundary = step > 0 ? cell + 1.0D : cell;
        return (boundary - start) / ray;
    }

    private static double insetMin(double min, double max) {
        // A face extent of at most 0.1 collapses to its midpoint, so insets never cross. For min 0
        // and max 0.08 both bounds become 0.04; for min 0 and max 1 they become 0.05 and 0.95.
        return (max - min) <= EPSILON * 2.0D ? (min + max) * 0.5D : min + EPSILON;
    }

    private static double insetMax(double min, double max) {
        return (max - min) <= EPSILON * 2.0D ? (min + max) * 0.5D : max - EPSILON;
    }

    private static int floor(double value) {
        // The cast truncates toward zero, so negative non-integers are stepped down one: −0.5
        // casts to 0 and becomes −1, while −2.0 stays −2.
        int integer = (int) value;
        return value < integer ? integer - 1 : integer;
    }
}
