/*
 * Geometry helpers for placing objects and bounding a camera, with no state of their own. snap and
 * snapYaw round positions and angles to a grid. The anchor methods turn a block cell and a face
 * into a base point and an optional facing yaw. Bounds, cameraAllowed and clampCamera keep a
 * camera point inside a box and within a radius of an anchor.
 */
package net.velneza.arena;

import net.minecraft.class_2338;
import net.minecraft.class_2350;
import net.minecraft.class_243;
import net.minecraft.class_3532;

/** Pure placement geometry helpers. */
public final class StructurePlacementPolicy {
    private StructurePlacementPolicy() {}

    public enum Mode { FREE, ON_BLOCK, IN_BLOCK }
    /**
     * faceYaw is null when the anchor carries no facing of its own.
     */
    public record Anchor(class_243 position, Float faceYaw) {}

    public record Footprint(double width, double height, double depth) {
        public static Footprint of(double width, double height, double depth) {
            // Each side is raised to at least 0.125, and NaN or infinite values also become 0.125.
            return new Footprint(extent(width), extent(height), extent(depth));
        }
    }

    public static double snap(double value, double grid, boolean disabled) {
        if (disabled || grid <= 0.0) return value;
        // Rounds to the nearest multiple of the grid: 2.3 on a 0.5 grid gives round(4.6) = 5,
        // which is 2.5. A zero or negative grid leaves the value unchanged.
        return Math.round(value / grid) * grid;
    }

    public static float snapYaw(float yaw, boolean disabled) {
        // Uses 15-degree steps, so 37 gives round(2.47) = 2, which is 30.
        return disabled ? yaw : Math.round(yaw / 15.0f) * 15.0f;
    }

    /** Minecraft yaw convention: zero faces south (+Z), 90 faces west (-X). */
    public static float yawFacing(class_243 component, class_243 viewer) {
        if (component == null || viewer == null) return 0.0f;
        double dx = viewer.field_1352 - component.field_1352, dz = viewer.field_1350 - component.field_1350;
        // When the two compared coordinates nearly coincide (a squared gap below 1e-8), there is
        // no direction, so 0 is returned.
        if (dx * dx + dz * dz < 1.0e-8) return 0.0f;
        // For example, dx = 0 and dz = 1 give atan2(0, 1) = 0 degrees, and dx = -1 and dz = 0 give
        // 90, before class_3532.method_15393 is applied.
        return class_3532.method_15393((float) Math.toDegrees(Math.atan2(-dx, dz)));
    }

    public static float yawForFace(class_2350 face) {
        if (face == null) return 0.0f;
        // Faces not listed here give 0.
        return switch (face) {
            case field_11043 -> 180.0f;
            case field_11034 -> -90.0f;
            case field_11039 -> 90.0f;
            default -> 0.0f;
        };
    }

    public static class_2338 adjacentBlockCell(class_2338 support, class_2350 face) {
        // A null support yields class_2338.field_10980, and a null face defaults to
        // class_2350.field_11036.
        return support == null ? class_2338.field_10980
                : support.method_10093(face == null ? class_2350.field_11036 : face);
    }

    private static double extent(double value) {
        return Double.isFinite(value) && value > 0.125 ? value : 0.125;
    }

    private static class_243 cellAnchor(class_2338 cell, double y) {
        return new class_243(cell.method_10263() + 0.5, y, cell.method_10260() + 0.5);
    }

    /** Fit the object into the cell beside the face; side attachments are pushed back against the support. */
    public static Anchor anchorOnFace(class_2338 support, class_2350 face, Footprint size) {
        // A null face is treated as field_11036, and a null size as a unit footprint.
        class_2350 side = face == null ? class_2350.field_11036 : face;
        class_2338 cell = adjacentBlockCell(support, side);
        Footprint box = size == null ? Footprint.of(1.0, 1.0, 1.0) : size;
        // On field_11036 the base sits at the cell's own y. On field_11033 the base is lowered so
        // that base plus height equals the cell y + 1; for example, height 0.25 gives cell y +
        // 0.75.
        if (side == class_2350.field_11036) return new Anchor(cellAnchor(cell, cell.method_10264()), null);
        if (side == class_2350.field_11033) {
            return new Anchor(cellAnchor(cell, cell.method_10264() + 1 - box.height()), null);
        }
        // For side faces, offset is the gap left when the depth is centred: depth 0.25 gives
        // 0.375, and depth 1 gives 0, which stays centred. The face's step components times offset
        // are then subtracted from the cell centre.
        double offset = 0.5 - box.depth() / 2.0;
        return new Anchor(cellAnchor(cell, cell.method_10264())
                .method_1023(side.method_10148() * offset, 0.0, side.method_10165() * offset),
                yawForFace(side));
    }

    public static Anchor anchorInCell(class_2338 cell, Footprint size) {
        // A null cell gives an anchor at class_243.field_1353 with no yaw.
        return cell == null ? new Anchor(class_243.field_1353, null)
                : new Anchor(cellAnchor(cell, cell.method_10264()), null);
    }

    /** Bottom centre of a block cell. */
    public static class_243 blockCellBaseCenter(class_2338 cell) {
        return new class_243(cell.method_10263() + 0.5, cell.method_10264(), cell.method_10260() + 0.5);
    }

    public record Bounds(double x1, double y1, double z1, double x2, double y2,
                         double z2, double maxAnchorDistance) {
        public boolean contains(class_243 point) {
            // Corners may be given in any order because each axis uses min and max, and points on
            // the edges count as inside.
            return point != null
                    && point.field_1352 >= Math.min(x1, x2) && point.field_1352 <= Math.max(x1, x2)
                    && point.field_1351 >= Math.min(y1, y2) && point.field_1351 <= Math.max(y1, y2)
                    && point.field_1350 >= Math.min(z1, z2) && point.field_1350 <= Math.max(z1, z2);
        }
    }

    public static boolean cameraAllowed(class_243 point, class_243 anchor, Bounds bounds) {
        // Compares method_1025 against the squared radius, so no square root is taken.
        return point != null && anchor != null && bounds != null && bounds.contains(point)
                && point.method_1025(anchor) <= bounds.maxAnchorDistance()
                * bounds.maxAnchorDistance();
    }

    /** Clamp to the room bounds, then to the radius around the anchor. */
    public static class_243 clampCamera(class_243 point, class_243 anchor, Bounds bounds) {
        // Missing inputs return anchor itself, which may be null.
        if (point == null || anchor == null || bounds == null) return anchor;
        double x = Math.max(Math.min(bounds.x1, bounds.x2), Math.min(Math.max(bounds.x1, bounds.x2), point.field_1352));
        double y = Math.max(Math.min(bounds.y1, bounds.y2), Math.min(Math.max(bounds.y1, bounds.y2), point.field_1351));
        double z = Math.max(Math.min(bounds.z1, bounds.z2), Math.min(Math.max(bounds.z1, bounds.z2), point.field_1350));
        class_243 clamped = new class_243(x, y, z);
        class_243 delta = clamped.method_1020(anchor);
        double max = bounds.maxAnchorDistance();
        // Past the radius the point is pulled back along the line from the anchor. For example, an
        // anchor at the origin, a radius of 3 and a clamped point (4, 0, 0) give (3, 0, 0).
        if (delta.method_1027() > max * max) clamped = anchor.method_1019(delta.method_1029().method_1021(max));
        return clamped;
    }
}
