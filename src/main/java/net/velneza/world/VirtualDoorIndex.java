/*
 * Keeps a client-side set of block positions blocked by closed doors. Closed pokevent doors count
 * in any dimension. Closed arena doors count only in the current dimension, and only while an
 * arena attempt is in progress. Queries read one volatile snapshot without locking. At each client
 * tick end, tick rebuilds it when markDirty was called, and otherwise every 20 ticks. A disconnect
 * empties it. Nothing rebuilds until register has run; later calls to register do nothing.
 */
package net.velneza.world;

import it.unimi.dsi.fastutil.longs.LongOpenHashSet;

import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents;
import net.velneza.arena.ArenaAttemptState;
import net.velneza.arena.ArenaManager;
import net.velneza.pokevent.PokeventState;
import net.minecraft.class_1937;
import net.minecraft.class_2338;
import net.minecraft.class_310;
import net.minecraft.class_5321;

/**
 * Central, allocation-free lookup index for closed virtual doors and barriers.
 * State changes mark the index dirty and a low-frequency reconciliation keeps it
 * correct if an event is missed.
 */
public final class VirtualDoorIndex {
    /**
     * Number of clean ticks between fallback rebuilds.
     */
    private static final int SAFETY_RECONCILE_TICKS = 20;
    private static final AtomicBoolean REGISTERED = new AtomicBoolean();
    /**
     * Each rebuild creates fresh sets and then swaps in a whole new Snapshot, so readers always
     * see the three fields from the same rebuild.
     */
    private static volatile Snapshot snapshot = Snapshot.EMPTY;
    private static volatile boolean dirty = true;
    /**
     * Counts ticks since the last rebuild; only tick and clear touch it.
     */
    private static int reconcileTicks;

    private VirtualDoorIndex() {}

    public static void register() {
        if (!REGISTERED.compareAndSet(false, true)) {
            return;
        }
        ClientTickEvents.END_CLIENT_TICK.register(VirtualDoorIndex::tick);
        ClientPlayConnectionEvents.DISCONNECT.register((handler, client) -> clear());
    }

    public static void markDirty() {
        dirty = true;
    }

    /**
     * Checks pokevent doors only and ignores dimension. The key from method_10063 must match the
     * one method_10064 builds in addTwoBlockDoor.
     */
    public static boolean isClosedPokeventDoor(class_2338 pos) {
        return pos != null && snapshot.pokeventPositions.contains(pos.method_10063());
    }

    public static boolean isVirtualBarrier(class_5321<class_1937> dimension, class_2338 pos) {
        if (pos == null) {
            return false;
        }

        // The snapshot is read once so both checks use the same rebuild even if a new one is
        // published meanwhile.
        Snapshot current = snapshot;
        long key = pos.method_10063();
        if (current.pokeventPositions.contains(key)) {
            return true;
        }

        // Arena positions apply only in the dimension they were built for. A null arenaDimension
        // never matches.
        return dimension != null
                && dimension.equals(current.arenaDimension)
                && current.arenaPositions.contains(key);
    }

    private static void tick(class_310 client) {
        // A dirty flag rebuilds at once. Otherwise the counter grows, and the 20th clean tick
        // rebuilds.
        if (!dirty && ++reconcileTicks < SAFETY_RECONCILE_TICKS) {
            return;
        }

        reconcileTicks = 0;
        // Clearing the flag before rebuilding means a markDirty that arrives during the rebuild
        // still causes another rebuild on the next tick.
        dirty = false;
        rebuild(client);
    }

    private static void rebuild(class_310 client) {
        LongOpenHashSet pokevent = buildPokeventPositions(PokeventState.activeDoors);
        // Without a world, an attempt in progress or an active arena, only pokevent doors are kept
        // and the arena set is empty.
        if (client == null
                || client.field_1687 == null
                || !ArenaAttemptState.current.inProgress
                || ArenaManager.activeArena == null) {
            snapshot = new Snapshot(pokevent, null, new LongOpenHashSet());
            return;
        }

        class_5321<class_1937> dimensionKey = client.field_1687.method_27983();
        String dimension = dimensionKey.method_29177().toString();
        LongOpenHashSet arena = new LongOpenHashSet();
        // The type match ignores case, and doors that ArenaManager reports open are skipped.
        for (WorldObjectData object : WorldObjectCache.getActiveInDimension(dimension)) {
            if (object != null
                    && "arena_door".equalsIgnoreCase(object.type)
                    && !ArenaManager.isArenaDoorOpen(object.id)) {
                addTwoBlockDoor(arena, object.x, object.y, object.z);
            }
        }
        snapshot = new Snapshot(pokevent, dimensionKey, arena);
    }

    /**
     * A null list gives an empty set, and null or open entries are skipped.
     */
    static LongOpenHashSet buildPokeventPositions(List<PokeventState.DoorData> doors) {
        LongOpenHashSet positions = new LongOpenHashSet();
        if (doors == null) {
            return positions;
        }
        for (PokeventState.DoorData door : doors) {
            if (door != null && !door.isOpen) {
                addTwoBlockDoor(positions, door.x, door.y, door.z);
            }
        }
        return positions;
    }

    /**
     * Coordinates are floored, so y 64.9 marks blocks 64 and 65, and x -0.5 maps to block -1.
     */
    private static void addTwoBlockDoor(LongOpenHashSet positions, double x, double y, double z) {
        int blockX = (int) Math.floor(x);
        int blockY = (int) Math.floor(y);
        int blockZ = (int) Math.floor(z);
        positions.add(class_2338.method_10064(blockX, blockY, blockZ));
        positions.add(class_2338.method_10064(blockX, blockY + 1, blockZ));
    }

    private static void clear() {
        snapshot = Snapshot.EMPTY;
        // Setting dirty makes the first tick after reconnecting rebuild at once.
        dirty = true;
        reconcileTicks = 0;
    }

    /**
     * Groups the pokevent set, the arena dimension and the arena set so they are published
     * together. EMPTY is shared by clear and the initial state.
     */
    private record Snapshot(
            LongOpenHashSet pokeventPositions,
            class_5321<class_1937> arenaDimension,
            LongOpenHashSet arenaPositions
    ) {
        private static final Snapshot EMPTY = new Snapshot(
                new LongOpenHashSet(), null, new LongOpenHashSet());
    }
}
