/*
 * Plans a way pad's move in the client's current world by passing the descriptor's direction and
 * limits to StructureWayPadPathPlanner, with a predicate that checks each sample against the
 * world. A point counts as safe only when a player and world exist, the world's key matches the
 * dimension, the column's chunk passes the loaded check, and the point lies in the arena's zones.
 * The player's box placed there must also pass the world test while a copy 0.14 lower fails it.
 */
package net.velneza.arena;

import net.minecraft.class_1657;
import net.minecraft.class_2338;
import net.minecraft.class_238;
import net.minecraft.class_243;
import net.minecraft.class_310;

public final class StructureWayPadWorldPath {
    private StructureWayPadWorldPath() {}

    public static StructureWayPadPathPlanner.Plan plan(class_310 client, class_243 center,
            StructureWayPadDescriptor descriptor, String dimension, ArenaDefinition arena) {
        class_243 direction = new class_243(descriptor.directionX(), 0.0, descriptor.directionZ());
        // Every sample is tested at the center's Y, so the path stays level with the pad.
        return StructureWayPadPathPlanner.plan(center, direction, descriptor.size, descriptor.maxDistance,
                point -> safe(client, center.field_1351, point, dimension, arena));
    }

    public static boolean safe(class_310 client, double floorY, class_243 point, String dimension, ArenaDefinition arena) {
        class_1657 player = client.field_1724;
        if (player == null || client.field_1687 == null
                || !client.field_1687.method_27983().method_29177().toString().equalsIgnoreCase(dimension)) return false;
        class_2338 columnSample = class_2338.method_49638(point);
        // Block X and Z shifted right by 4 give the chunk coordinates.
        if (!client.field_1687.method_8393(columnSample.method_10263() >> 4, columnSample.method_10260() >> 4)) return false;
        if (!inside(arena, dimension, point)) return false;

        class_238 base = player.method_5829();
        // Moves the player's box so it sits at the point's X and Z and at floorY, then adjusts it
        // by 0.02 on X and Z.
        class_238 target = base.method_989(point.field_1352 - player.method_23317(),
                floorY - player.method_23318(), point.field_1350 - player.method_23321()).method_35580(0.02, 0.0, 0.02);
        return client.field_1687.method_8587(player, target)
                && !client.field_1687.method_8587(player, target.method_989(0.0, -0.14, 0.0));
    }

    private static boolean inside(ArenaDefinition arena, String dimension, class_243 point) {
        // No arena, or an arena with neither zone set, places no limit; otherwise the point must
        // be inside at least one defined zone.
        if (arena == null) return true;
        boolean defined = false;
        if (arena.zone != null) { defined = true; if (arena.zone.contains(dimension, point.field_1352, point.field_1351, point.field_1350)) return true; }
        if (arena.spectatorZone != null) { defined = true; if (arena.spectatorZone.contains(dimension, point.field_1352, point.field_1351, point.field_1350)) return true; }
        return !defined;
    }
}
