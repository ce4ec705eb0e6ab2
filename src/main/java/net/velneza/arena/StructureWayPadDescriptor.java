/*
 * Holds a way pad's authored settings and converts them to and from JSON, clamping every value on
 * both read and write so out-of-range input cannot leave the allowed set. It also turns the
 * eight-step direction index into a yaw, a unit XZ direction and a compass label, and provides yaw
 * helpers for snapping and for a spin animation.
 */
package net.velneza.arena;

import com.google.gson.JsonObject;

public final class StructureWayPadDescriptor {
    public static final int VERSION = 1;
    public int size = 2;
    public int directionIndex = 0;
    public int maxDistance = 8;
    public boolean allowOutsideAttempt = false;
    public boolean oncePerAttempt = true;
    public JsonObject arrivalAction = new JsonObject();

    public static StructureWayPadDescriptor from(JsonObject value) {
        StructureWayPadDescriptor d = new StructureWayPadDescriptor();
        if (value == null) return d;
        // Any size other than 3, including a missing or unparsable value, becomes 2.
        d.size = integer(value, "size", 2) == 3 ? 3 : 2;
        // floorMod keeps negatives in range: -1 becomes 7 and 9 becomes 1.
        d.directionIndex = Math.floorMod(integer(value, "direction_index", 0), 8);
        // Clamped to 4..12, so 20 becomes 12 and 1 becomes 4.
        d.maxDistance = Math.max(4, Math.min(12, integer(value, "max_distance", 8)));
        d.allowOutsideAttempt = bool(value, "allow_outside_attempt", false);
        d.oncePerAttempt = bool(value, "once_per_attempt", true);
        if (value.has("arrival_action") && value.get("arrival_action").isJsonObject()) {
            // Deep copied so later edits to the descriptor don't touch the source JSON.
            d.arrivalAction = value.getAsJsonObject("arrival_action").deepCopy();
        }
        return d;
    }

    public JsonObject toJson() {
        JsonObject value = new JsonObject();
        value.addProperty("version", VERSION);
        value.addProperty("size", size == 3 ? 3 : 2);
        value.addProperty("direction_index", Math.floorMod(directionIndex, 8));
        value.addProperty("max_distance", Math.max(4, Math.min(12, maxDistance)));
        value.addProperty("allow_outside_attempt", allowOutsideAttempt);
        value.addProperty("once_per_attempt", oncePerAttempt);
        value.add("arrival_action", arrivalAction == null ? new JsonObject() : arrivalAction.deepCopy());
        return value;
    }

    public float yaw() { return Math.floorMod(directionIndex, 8) * 45.0F; }
    /**
     * Index 0 (yaw 0) gives direction (0, 1) and index 2 (yaw 90) gives (-1, 0), matching the
     * labels S and O below.
     */
    public double directionX() { return -Math.sin(Math.toRadians(yaw())); }
    public double directionZ() { return Math.cos(Math.toRadians(yaw())); }

    public String directionLabel() {
        String[] labels = {"S","SO","O","NO","N","NE","E","SE"};
        return labels[Math.floorMod(directionIndex, 8)];
    }

    /** Snaps a yaw to the nearest of the eight 45-degree directions. */
    public static int snapDirection(float yaw) {
        return Math.floorMod(Math.round(yaw / 45.0F), 8);
    }

    public static float spinYaw(float targetYaw, double progress) {
        // Adds up to three full turns on top of the target; progress 0.5 adds 540 degrees, and at
        // 1.0 the added 1080 degrees end on the target heading.
        double clamped = Math.max(0.0, Math.min(1.0, progress));
        return targetYaw + (float)(3.0 * 360.0 * clamped);
    }

    private static int integer(JsonObject o, String key, int fallback) {
        // Missing keys and values of the wrong type both fall back to the default.
        try { return o.has(key) ? o.get(key).getAsInt() : fallback; } catch (Exception ignored) { return fallback; }
    }
    private static boolean bool(JsonObject o, String key, boolean fallback) {
        try { return o.has(key) ? o.get(key).getAsBoolean() : fallback; } catch (Exception ignored) { return fallback; }
    }
}
