/*
 * Client-tick hook that pushes the player out of solid custom blocks and closed arena doors
 * belonging to the active arena's structure while an attempt is in progress. register must be
 * called once to attach tick to the end of each client tick. The static previous position gives
 * StructureCustomBlockGeometry.resolve the movement segment from last tick to this tick, and reset
 * clears it.
 */
package net.velneza.world;

import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.velneza.arena.ArenaAttemptState;
import net.velneza.arena.ArenaManager;
import net.velneza.arena.StructureComponentGroupState;
import net.velneza.arena.StructureEditMode;
import net.minecraft.class_2338;
import net.minecraft.class_243;
import net.minecraft.class_310;
import net.minecraft.class_7923;

public final class StructureCustomBlockCollision {
    /**
     * The player position from the last tick. It is null without a player or world, or after
     * reset, so the next tick uses the current position as both ends of a zero-length move.
     */
    private static class_243 previous;

    private StructureCustomBlockCollision() {}

    public static void register() {
        ClientTickEvents.END_CLIENT_TICK.register(StructureCustomBlockCollision::tick);
    }

    private static void tick(class_310 client) {
        if (client.field_1724 == null || client.field_1687 == null) {
            previous = null;
            return;
        }
        class_243 current = client.field_1724.method_19538();
        class_243 before = previous == null ? current : previous;
        // Updated before the early return below, so the segment stays one tick long even on ticks
        // when checks are skipped.
        previous = current;
        if (StructureEditMode.isActive() || !ArenaAttemptState.current.inProgress || ArenaManager.activeArena == null) return;
        String dimension = client.field_1687.method_27983().method_29177().toString();
        String structure = ArenaManager.activeArena.canonicalId();
        // The cache is queried within a horizontal radius of 32; the 30-block squared check below
        // (900) uses each shape's centre.
        for (WorldObjectData object : WorldObjectCache.getActiveNear(dimension, current.field_1352, current.field_1350, 32.0)) {
            if (!object.isActive || object.isInvisible || !structure.equals(object.structureId)
                    || StructureComponentGroupState.hides(object)) continue;
            WorldObjectData shape;
            if ("arena_door".equalsIgnoreCase(object.type)) {
                // Open doors are skipped; closed ones collide as a box built by doorShape.
                if (ArenaManager.isArenaDoorOpen(object.id)) continue;
                shape = doorShape(object);
            } else if ("custom_block".equalsIgnoreCase(object.type) && object.solidHitbox) {
                shape = object;
                // In bound-block mode the block at the floored position must be non-air and its
                // registry id must equal boundBlockId, ignoring case, or the object does not
                // collide.
                if ("BOUND_BLOCK".equalsIgnoreCase(object.customBlockMode)) {
                    class_2338 pos = class_2338.method_49637(object.x, object.y, object.z);
                    String actual = class_7923.field_41175.method_10221(
                            client.field_1687.method_8320(pos).method_26204()).toString();
                    if (client.field_1687.method_8320(pos).method_26215() || !actual.equalsIgnoreCase(object.boundBlockId)) continue;
                }
            } else {
                continue;
            }
            class_243 center = StructureCustomBlockGeometry.center(shape);
            if (center.method_1025(current) > 30 * 30) continue;
            StructureCustomBlockGeometry.Result result = StructureCustomBlockGeometry.resolve(
                    shape, before, current, client.field_1724.method_18798(),
                    client.field_1724.method_17681(), client.field_1724.method_17682());
            if (!result.collided()) continue;
            client.field_1724.method_5814(result.position().field_1352, result.position().field_1351,
                    result.position().field_1350);
            client.field_1724.method_18799(result.velocity());
            if (result.onGround()) client.field_1724.method_24830(true);
            // After a push, later objects resolve from the corrected position with a zero-length
            // segment, so resolutions chain within one tick.
            current = result.position();
            before = current;
            previous = current;
        }
    }

    /**
     * Builds a collision-only copy of a door with MODEL mode. Scale is at least 0.1 and width and
     * depth at least 0.125 before scaling. A height up to 1.001 is treated as 2.0, so height 1 at
     * scale 1.5 gives 3.0.
     */
    static WorldObjectData doorShape(WorldObjectData source) {
        WorldObjectData shape = new WorldObjectData(source.id);
        shape.x = source.x;
        shape.y = source.y;
        shape.z = source.z;
        shape.yaw = source.yaw;
        shape.customBlockMode = "MODEL";
        double scale = Math.max(0.1, source.scale);
        shape.width = Math.max(0.125, source.width) * scale;
        shape.height = (source.height <= 1.001 ? 2.0 : source.height) * scale;
        shape.depth = Math.max(0.125, source.depth) * scale;
        return shape;
    }

    /**
     * Clears the stored position so the next tick starts with a zero-length move.
     */
    public static void reset() {
        previous = null;
    }
}
