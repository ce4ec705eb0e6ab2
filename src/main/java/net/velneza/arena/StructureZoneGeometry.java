/*
 * Computes axis-aligned bounding boxes for universal zone configs, as either a box from two
 * corners or the square around a cylinder, and tests two zones for overlap. Vertical limits may be
 * "*" or missing, and then they fall back to the fixed world floor and ceiling. It also counts
 * enabled actions and builds a short label listing up to three of them.
 */
package net.velneza.arena;

import java.util.ArrayList;
import java.util.List;
import java.util.function.UnaryOperator;

public final class StructureZoneGeometry {
    public static final double WORLD_MIN_Y = -2048.0D;
    public static final double WORLD_MAX_Y = 2048.0D;
    private StructureZoneGeometry() {}
    public record Bounds(double minX, double maxX, double minY, double maxY, double minZ, double maxZ) {
        /**
         * Comparisons are inclusive, so boxes that only share a face or an edge count as
         * intersecting, and a null other box never does.
         */
        public boolean intersects(Bounds other) { return other != null && minX <= other.maxX && maxX >= other.minX && minY <= other.maxY && maxY >= other.minY && minZ <= other.maxZ && maxZ >= other.minZ; }
    }
    public static Bounds bounds(StructureUniversalZoneConfig config) {
        if (config == null || config.geometry == null) return null;
        StructureUniversalZoneConfig.Geometry g = config.geometry;
        double y1 = vertical(g.y1, WORLD_MIN_Y);
        double y2 = vertical(g.y2, WORLD_MAX_Y);
        double minY = Math.min(y1, y2);
        double maxY = Math.max(y1, y2);
        // A positive height replaces y2 when y1 is numeric: y1=10, height=5 gives 10..15 whatever
        // y2 says.
        if (g.height != null && g.height > 0.0D && !isWildcard(g.y1)) { minY = y1; maxY = y1 + g.height; }
        if ("CYLINDER".equalsIgnoreCase(g.kind)) {
            // A negative radius is clamped to zero; cx=4, r=3 spans x 1..7.
            double r = Math.max(0.0D, g.radius);
            return new Bounds(g.cx - r, g.cx + r, minY, maxY, g.cz - r, g.cz + r);
        }
        return new Bounds(Math.min(g.x1, g.x2), Math.max(g.x1, g.x2), minY, maxY, Math.min(g.z1, g.z2), Math.max(g.z1, g.z2));
    }
    /**
     * If either config has no geometry, its bounds are null and the result is false.
     */
    public static boolean overlaps(StructureUniversalZoneConfig first, StructureUniversalZoneConfig second) { Bounds a = bounds(first); return a != null && a.intersects(bounds(second)); }
    /**
     * String.valueOf lets numbers and strings share one check; only null or a trimmed "*" counts
     * as a wildcard.
     */
    public static boolean isWildcard(Object value) { return value == null || "*".equals(String.valueOf(value).trim()); }
    public static double vertical(Object value, double fallback) {
        if (isWildcard(value)) return fallback;
        // Text that does not parse as a number uses the same fallback as a wildcard.
        try { return Double.parseDouble(String.valueOf(value).trim()); } catch (NumberFormatException ignored) { return fallback; }
    }
    public static int enabledCount(StructureUniversalZoneConfig config) {
        if (config == null || config.actions == null) return 0;
        int count = 0;
        for (StructureUniversalZoneConfig.Action action : config.actions) if (action != null && action.enabled) count++;
        return count;
    }
    public static String summary(StructureUniversalZoneConfig config, UnaryOperator<String> label) {
        if (config == null || config.actions == null || config.actions.isEmpty()) return "";
        List<String> parts = new ArrayList<>();
        int hidden = 0;
        for (StructureUniversalZoneConfig.Action action : config.actions) {
            if (action == null || !action.enabled) continue;
            // Only the first three enabled actions are named and later ones are just counted, so
            // five enabled actions give "A · B · C · +2".
            if (parts.size() >= 3) { hidden++; continue; }
            parts.add(label == null ? action.type : label.apply(action.type));
        }
        if (parts.isEmpty()) return "";
        if (hidden > 0) parts.add("+" + hidden);
        return String.join(" · ", parts);
    }
}
