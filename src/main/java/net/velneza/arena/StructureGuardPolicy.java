/*
 * Works out where a patrolling guard stands and which way it faces at a given time from its JSON
 * waypoints, and tests whether a point lies inside that guard's view cone. pose() walks the points
 * out and back, sums each leg's wait and travel time, wraps the elapsed time by that cycle and
 * finds the leg in progress. inside() then tests a pose against the guard's cone settings.
 * orientPoints() rewrites each waypoint's "yaw" so it faces its neighbour. Every number is read
 * through num(), so missing or unreadable fields fall back to defaults instead of throwing.
 */
package net.velneza.arena;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.class_243;

/** Client-side patrol poses and detection cones for structure guards. */
public final class StructureGuardPolicy {
    public record Pose(class_243 position, float yaw) {}

    private StructureGuardPolicy() {}

    /**
     * Maps any angle into (-180, 180]; Java's % keeps the dividend's sign, so 190 gives -170, -190
     * gives 170 and -540 gives -180, which becomes 180. NaN and infinities give 0.
     */
    public static float normalizeYaw(double yaw) {
        if (!Double.isFinite(yaw)) return 0F;
        double normalized = yaw % 360D;
        if (normalized <= -180D) normalized += 360D;
        if (normalized > 180D) normalized -= 360D;
        return (float) normalized;
    }

    /**
     * Mutates the array in place, and every element must be a JSON object. A lone point only gets
     * its existing yaw normalized.
     */
    public static void orientPoints(JsonArray points) {
        if (points == null || points.isEmpty()) return;
        if (points.size() == 1) {
            JsonObject only = points.get(0).getAsJsonObject();
            only.addProperty("yaw", normalizeYaw(num(only, "yaw", 0D)));
            return;
        }
        for (int i = 0; i < points.size(); i++) {
            JsonObject current = points.get(i).getAsJsonObject();
            // The last point has no successor, so it faces back toward the one before it. With
            // points A, B, C, point C gets the heading from C to B.
            JsonObject next = points.get(i < points.size() - 1 ? i + 1 : i - 1).getAsJsonObject();
            current.addProperty("yaw", heading(current, next));
        }
    }

    public static Pose pose(JsonObject guard, long elapsedMs) {
        JsonArray points = guard.has("points") && guard.get("points").isJsonArray()
                ? guard.getAsJsonArray("points")
                : new JsonArray();
        if (points.isEmpty()) return new Pose(class_243.field_1353, 0F);
        if (points.size() == 1) return point(points.get(0).getAsJsonObject());

        // The 0.25 floor keeps the travel-time divisions finite. Speed is distance units per
        // second, because travel time is distance / speed * 1000 ms.
        double speed = Math.max(0.25D, num(guard, "patrol_speed", 1.5D));
        List<int[]> legs = new ArrayList<>();
        // Legs run forward and then back, so the patrol ping-pongs. Three points give legs 0→1,
        // 1→2, 2→1 and 1→0. The end points wait once per cycle and the middle point waits twice.
        for (int i = 0; i < points.size() - 1; i++) legs.add(new int[]{i, i + 1});
        for (int i = points.size() - 1; i > 0; i--) legs.add(new int[]{i, i - 1});

        double total = 0D;
        for (int[] leg : legs) {
            JsonObject from = points.get(leg[0]).getAsJsonObject();
            JsonObject to = points.get(leg[1]).getAsJsonObject();
            total += Math.max(0D, num(from, "wait_seconds", 0D)) * 1000D
                    + distance(from, to) / speed * 1000D;
        }
        // A zero cycle happens only when every point coincides and no point waits.
        if (total <= 0D) return point(points.get(0).getAsJsonObject());
        // floorMod keeps negative elapsed times in range, and ceil turns the fractional cycle
        // length into a whole long modulus.
        double time = Math.floorMod(elapsedMs, (long) Math.ceil(total));
        for (int[] leg : legs) {
            JsonObject from = points.get(leg[0]).getAsJsonObject();
            JsonObject to = points.get(leg[1]).getAsJsonObject();
            // The heading is taken from the leg, so while waiting at a point the guard already
            // faces the next one.
            float heading = heading(from, to);
            double wait = Math.max(0D, num(from, "wait_seconds", 0D)) * 1000D;
            if (time < wait) return new Pose(position(from), heading);
            time -= wait;
            double distance = distance(from, to);
            double duration = distance / speed * 1000D;
            if (time <= duration) {
                // A zero-length leg would divide by zero, so it counts as already finished.
                double progress = duration <= 0D ? 1D : Math.max(0D, Math.min(1D, time / duration));
                return new Pose(position(from).method_35590(position(to), progress), heading);
            }
            time -= duration;
        }
        // Reached only if the time runs past every leg.
        return point(points.get(0).getAsJsonObject());
    }

    public static boolean inside(JsonObject guard, Pose pose, class_243 player) {
        double length = num(guard, "cone_length", 8D);
        double width = num(guard, "cone_width", 5D);
        double vertical = num(guard, "vertical_tolerance", 2D);
        double dx = player.field_1352 - pose.position.field_1352;
        double dz = player.field_1350 - pose.position.field_1350;
        // Yaw 0 faces +z and -90 faces +x, matching the atan2(-dx, dz) used in heading().
        double radians = Math.toRadians(pose.yaw);
        double forwardX = -Math.sin(radians);
        double forwardZ = Math.cos(radians);
        double forward = dx * forwardX + dz * forwardZ;
        // Perpendicular distance from the facing line, whichever side the point is on.
        double side = Math.abs(dx * forwardZ - dz * forwardX);
        // The cone is zero-wide at the guard and widens linearly to width/2 at full length. With
        // the defaults 8 and 5, a point 4 ahead is seen only within 1.25 sideways.
        return forward >= 0D
                && forward <= length
                && side <= width * 0.5D * (forward / length)
                && Math.abs(player.field_1351 - pose.position.field_1351) <= vertical;
    }

    private static Pose point(JsonObject point) {
        return new Pose(position(point), normalizeYaw(num(point, "yaw", 0D)));
    }

    private static class_243 position(JsonObject point) {
        return new class_243(num(point, "x", 0D), num(point, "y", 0D), num(point, "z", 0D));
    }

    private static float heading(JsonObject from, JsonObject to) {
        double dx = num(to, "x", 0D) - num(from, "x", 0D);
        double dz = num(to, "z", 0D) - num(from, "z", 0D);
        // Points closer than 1e-5 horizontally give no usable direction, so the from point's own
        // yaw is kept.
        if (dx * dx + dz * dz < 1.0E-10D) return normalizeYaw(num(from, "yaw", 0D));
        return normalizeYaw(Math.toDegrees(Math.atan2(-dx, dz)));
    }

    private static double distance(JsonObject from, JsonObject to) {
        return position(from).method_1022(position(to));
    }

    /**
     * Any value that cannot be read as a double, such as a string or an object, yields the
     * fallback.
     */
    private static double num(JsonObject object, String key, double fallback) {
        try {
            return object.has(key) ? object.get(key).getAsDouble() : fallback;
        } catch (Exception ignored) {
            return fallback;
        }
    }
}
