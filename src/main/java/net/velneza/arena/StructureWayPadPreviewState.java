/*
 * Keeps a single copy of one world object for preview for 15 seconds after show(); get() drops it
 * once that time has passed, and clear() drops it at once.
 */
package net.velneza.arena;

import net.velneza.world.WorldObjectData;

public final class StructureWayPadPreviewState {
    private static WorldObjectData object;
    private static long expires;

    private StructureWayPadPreviewState() {}

    public static void show(WorldObjectData source) {
        object = StructureEditMode.copyWorldObject(source);
        expires = System.currentTimeMillis() + 15_000L;
    }

    public static WorldObjectData get() {
        if (object != null && System.currentTimeMillis() > expires) object = null;
        return object;
    }

    public static void clear() {
        object = null;
        expires = 0L;
    }
}
