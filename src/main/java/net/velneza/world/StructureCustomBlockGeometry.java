/*
 * Computes collision and hit-test geometry for a custom-block world object. shape turns the object
 * into an upright box: a base-center point, width, height, depth and yaw. bounds, raycast, resolve
 * and center all start from that box. raycast and resolve move their inputs into the box's
 * unturned frame with toLocal and rotate, test there, and resolve maps the corrected position and
 * velocity back with fromLocal and the opposite yaw. No state is kept between calls.
 */
package net.velneza.world;

import java.util.Optional;

import net.minecraft.class_238;
import net.minecraft.class_243;

public final class StructureCustomBlockGeometry {
    private StructureCustomBlockGeometry() {}

    /**
     * Bound mode is checked first, so snap mode only matters for unbound objects, and both snapped
     * branches build the same yaw-free unit cube on the object's block. The center's y is the
     * block floor, not the middle. Example: x 3.7, y 64.2, z -1.3 gives center (3.5, 64, -1.5).
     */
    public static Shape shape(WorldObjectData object) {
        boolean bound = "BOUND_BLOCK".equalsIgnoreCase(object.customBlockMode);
        boolean grid = !bound && "BLOCK".equalsIgnoreCase(object.customBlockSnapMode);
        if (bound) {
            return new Shape(new class_243(Math.floor(object.x) + 0.5,
                    Math.floor(object.y),
                    Math.floor(object.z) + 0.5), 1.0, 1.0, 1.0, 0.0F);
        }
        if (grid) {
            return new Shape(new class_243(Math.floor(object.x) + 0.5,
                    Math.floor(object.y),
                    Math.floor(object.z) + 0.5), 1.0, 1.0, 1.0, 0.0F);
        }
        // Free-placed objects keep their exact position and yaw, and each size is raised to at
        // least 0.125 so a zero or negative size still gives a usable box.
        return new Shape(new class_243(object.x, object.y, object.z),
                Math.max(0.125, object.width), Math.max(0.125, object.height),
                Math.max(0.125, object.depth), object.yaw);
    }

    /**
     * Builds the axis-aligned box that encloses the turned footprint by projecting width and depth
     * onto both horizontal axes. Example: width 2, depth 1, yaw 90 gives halfX (0*2 + 1*1)/2 = 0.5
     * and halfZ (1*2 + 0*1)/2 = 1. Vertically it spans from the base up by height.
     */
    public static class_238 bounds(WorldObjectData object) {
        Shape shape = shape(object);
        double yaw = Math.toRadians(shape.yaw);
        double halfX = (Math.abs(Math.cos(yaw)) * shape.width
                + Math.abs(Math.sin(yaw)) * shape.depth) / 2.0;
        double halfZ = (Math.abs(Math.sin(yaw)) * shape.width
                + Math.abs(Math.cos(yaw)) * shape.depth) / 2.0;
        return new class_238(shape.center.field_1352 - halfX, shape.center.field_1351,
                shape.center.field_1350 - halfZ, shape.center.field_1352 + halfX,
                shape.center.field_1351 + shape.height, shape.center.field_1350 + halfZ);
    }

    /**
     * Returns the distance to the first hit, or -1 for a miss or null input. rotate turns only
     * about the vertical axis and keeps lengths, so the distance measured in the local frame is
     * also the world distance.
     */
    public static double raycast(WorldObjectData object, class_243 origin,
            class_243 direction, double reach) {
        if (object == null || origin == null || direction == null) return -1.0;
        Shape shape = shape(object);
        class_243 localOrigin = toLocal(origin, shape.center, shape.yaw);
        class_243 localTarget = toLocal(origin.method_1019(direction.method_1029()
                .method_1021(reach)), shape.center, shape.yaw);
        // The local box is centered on x and z but starts at 0 on y, because the shape's center
        // sits at its base.
        class_238 box = new class_238(-shape.width / 2.0, 0.0, -shape.depth / 2.0,
                shape.width / 2.0, shape.height, shape.depth / 2.0);
        Optional<class_243> hit = box.method_992(localOrigin, localTarget);
        return hit.map(value -> value.method_1022(localOrigin)).orElse(-1.0);
    }

    /**
     * Treats the player as a column by widening the box horizontally by half the player width (at
     * least 0.1) and extending it down by playerHeight, so the position is taken as the player's
     * feet. The cases are tried in a fixed order: landing on top, head bump from below, crossing
     * an X face, crossing a Z face, then pushing out through the nearest side.
     */
    public static Result resolve(WorldObjectData object, class_243 previous,
            class_243 position, class_243 velocity, double playerWidth, double playerHeight) {
        if (object == null || previous == null || position == null || velocity == null) {
            // Null input returns the given position and velocity unchanged with both flags false.
            return new Result(position, velocity, false, false);
        }
        Shape shape = shape(object);
        class_243 center = shape.center;
        class_243 localPrevious = toLocal(previous, center, shape.yaw);
        class_243 localPosition = toLocal(position, center, shape.yaw);
        class_243 localVelocity = rotate(velocity, shape.yaw);
        double radius = Math.max(0.1, playerWidth / 2.0);
        double minX = -shape.width / 2.0 - radius;
        double maxX = shape.width / 2.0 + radius;
        double minZ = -shape.depth / 2.0 - radius;
        double maxZ = shape.depth / 2.0 + radius;
        double minY = -playerHeight;
        double maxY = shape.height;
        // The bounds are strict, so feet exactly on the top face count as outside. An outside
        // position still collides if the path from the previous position crosses the widened box.
        // In that case the crossing point found by method_992 replaces the position.
        boolean inside = localPosition.field_1352 > minX && localPosition.field_1352 < maxX
                && localPosition.field_1351 > minY && localPosition.field_1351 < maxY
                && localPosition.field_1350 > minZ && localPosition.field_1350 < maxZ;
        if (!inside) {
            class_238 sweep = new class_238(minX, minY, minZ, maxX, maxY, maxZ);
            Optional<class_243> hit = sweep.method_992(localPrevious, localPosition);
            if (hit.isEmpty()) return new Result(position, velocity, false, false);
            localPosition = hit.get();
        }
        boolean onGround = false;
        double solid = maxY;
        double epsilon = 0.002;
        // Landing: feet were at or above the top, with 0.002 slack, and are now at or below it
        // while not rising. Example: previous y 1.001, top 1.0, new y 0.95, vertical velocity
        // -0.05 puts the feet at 1.0 and zeroes vertical speed.
        if (localPrevious.field_1351 >= solid - epsilon && localPosition.field_1351 <= solid
                && localVelocity.field_1351 <= 0.0) {
            localPosition = new class_243(localPosition.field_1352, solid, localPosition.field_1350);
            localVelocity = new class_243(localVelocity.field_1352, 0.0, localVelocity.field_1350);
            onGround = true;
        } else if (localPrevious.field_1351 + playerHeight <= 0.0 + epsilon
                && localPosition.field_1351 + playerHeight >= 0.0 && localVelocity.field_1351 > 0.0) {
            localPosition = new class_243(localPosition.field_1352, minY - epsilon,
                    localPosition.field_1350);
            localVelocity = new class_243(localVelocity.field_1352, 0.0, localVelocity.field_1350);
        } else if (localPrevious.field_1352 <= minX && localPosition.field_1352 > minX) {
            localPosition = new class_243(minX - epsilon, localPosition.field_1351,
                    localPosition.field_1350);
            localVelocity = new class_243(0.0, localVelocity.field_1351, localVelocity.field_1350);
        } else if (localPrevious.field_1352 >= maxX && localPosition.field_1352 < maxX) {
            localPosition = new class_243(maxX + epsilon, localPosition.field_1351,
                    localPosition.field_1350);
            localVelocity = new class_243(0.0, localVelocity.field_1351, localVelocity.field_1350);
        } else if (localPrevious.field_1350 <= minZ && localPosition.field_1350 > minZ) {
            localPosition = new class_243(localPosition.field_1352, localPosition.field_1351,
                    minZ - epsilon);
            localVelocity = new class_243(localVelocity.field_1352, localVelocity.field_1351, 0.0);
        } else if (localPrevious.field_1350 >= maxZ && localPosition.field_1350 < maxZ) {
            localPosition = new class_243(localPosition.field_1352, localPosition.field_1351,
                    maxZ + epsilon);
            localVelocity = new class_243(localVelocity.field_1352, localVelocity.field_1351, 0.0);
        } else {
            double left = Math.abs(localPosition.field_1352 - minX);
            double right = Math.abs(maxX - localPosition.field_1352);
            double front = Math.abs(localPosition.field_1350 - minZ);
            double back = Math.abs(maxZ - localPosition.field_1350);
            double nearest = Math.min(Math.min(left, right), Math.min(front, back));
            if (nearest == left) {
                localPosition = new class_243(minX - epsilon, localPosition.field_1351,
                        localPosition.field_1350);
                localVelocity = new class_243(0.0, localVelocity.field_1351, localVelocity.field_1350);
            } else if (nearest == right) {
                localPosition = new class_243(maxX + epsilon, localPosition.field_1351,
                        localPosition.field_1350);
                localVelocity = new class_243(0.0, localVelocity.field_1351, localVelocity.field_1350);
            } else if (nearest == front) {
                localPosition = new class_243(localPosition.field_1352, localPosition.field_1351,
                        minZ - epsilon);
                localVelocity = new class_243(localVelocity.field_1352, localVelocity.field_1351, 0.0);
            } else {
                localPosition = new class_243(localPosition.field_1352, localPosition.field_1351,
                        maxZ + epsilon);
                localVelocity = new class_243(localVelocity.field_1352, localVelocity.field_1351, 0.0);
            }
        }
        // Velocity is turned back without the center offset. collided is true on every path that
        // reaches here, including a plain landing.
        return new Result(fromLocal(localPosition, center, shape.yaw),
                rotate(localVelocity, -shape.yaw), onGround, true);
    }

    public static class_243 center(WorldObjectData object) {
        return shape(object).center;
    }

    /**
     * Inverse of fromLocal: subtract the center, then turn by yaw. fromLocal turns by -yaw, then
     * adds the center.
     */
    private static class_243 toLocal(class_243 worldPosition, class_243 center, float yaw) {
        return rotate(worldPosition.method_1020(center), yaw);
    }

    private static class_243 fromLocal(class_243 localPosition, class_243 center, float yaw) {
        return center.method_1019(rotate(localPosition, -yaw));
    }

    /**
     * Turns x and z about the vertical axis and leaves y alone. Example: yaw 90 maps (1, 0, 0) to
     * (0, 0, 1).
     */
    private static class_243 rotate(class_243 vector, float yaw) {
        double radians = Math.toRadians(yaw);
        double cos = Math.cos(radians);
        double sin = Math.sin(radians);
        return new class_243(vector.field_1352 * cos - vector.field_1350 * sin, vector.field_1351,
                vector.field_1352 * sin + vector.field_1350 * cos);
    }

    /**
     * center is the middle of the box's bottom face.
     */
    public record Shape(class_243 center, double width, double height, double depth, float yaw) {}
    /**
     * When collided is false, position and velocity are exactly the inputs.
     */
    public record Result(class_243 position, class_243 velocity, boolean onGround, boolean collided) {}
}
