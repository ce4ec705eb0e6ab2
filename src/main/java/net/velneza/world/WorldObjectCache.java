/*
 * Keeps the client-side set of active, placed world objects keyed by id. It also builds
 * per-dimension snapshots that filter those objects by instance and visibility and bucket them
 * into 16-block grid cells for radius lookups. Each mutator either edits the volatile CACHE map or
 * swaps it for a new one. It then bumps CONTENT_REVISION and clears DIMENSION_CACHE, so the next
 * read rebuilds its snapshot. EPOCH counts context generations: bulk loads tagged with an older
 * epoch are dropped, and replaceAllIfCurrent also drops loads tagged with an older content
 * revision. Readers take no lock except on a snapshot's query-window map.
 */
package net.velneza.world;

import it.unimi.dsi.fastutil.longs.Long2ObjectLinkedOpenHashMap;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import net.velneza.client.session.SessionManager;
import net.velneza.npc.PlayerVisibilityManager;

public class WorldObjectCache {

    /**
     * Maps null or blank input to the overworld and adds the "minecraft:" namespace only when none
     * is present. For example, " The_Nether " becomes "minecraft:the_nether", while "mod:sky" is
     * kept as "mod:sky". Lowercasing here uses the default locale.
     */
    private static String normalizeDimension(String dim) {
        if (dim == null) return "minecraft:overworld";
        String lower = dim.trim().toLowerCase();
        if (lower.isEmpty()) return "minecraft:overworld";
        if (lower.startsWith("minecraft:")) return lower;
        if (lower.contains(":")) return lower;
        return "minecraft:" + lower;
    }

    /**
     * Null becomes "" so it can be compared with equals. The spelling "safarie" is folded into
     * "safari", so both spellings select the same instance.
     */
    private static String normalizeInstanceType(String value) {
        if (value == null) return "";
        String normalized = value.trim().toLowerCase(java.util.Locale.ROOT);
        return normalized.equals("safarie") ? "safari" : normalized;
    }

    /**
     * Writes happen under the class lock, and some of them replace the whole map. Because the
     * field is volatile, lock-free readers see either the old map or the new one, never a
     * half-filled replacement.
     */
    private static volatile Map<String, WorldObjectData> CACHE = new ConcurrentHashMap<>();
    /**
     * Grid cells are this many blocks wide on X and Z. floorCell divides by it and rounds down.
     */
    private static final int SPATIAL_CELL_SIZE = 16;
    /**
     * Upper bound on remembered radius-query results per dimension snapshot. Once it is exceeded,
     * the least recently used window is evicted.
     */
    private static final int MAX_SPATIAL_QUERY_WINDOWS = 128;

    /**
     * Maps a normalized dimension to its built snapshot. An entry lives until
     * invalidateDimensionCache clears the map, so instance or visibility changes only show once
     * something triggers that call.
     */
    private static final Map<String, DimensionSnapshot> DIMENSION_CACHE = new ConcurrentHashMap<>();
    /** Invalidate cached per-dimension windows after CACHE changes. */
    public static void invalidateDimensionCache() {
        // Dropping every snapshot also discards their query-window caches, because those caches
        // live inside the snapshots.
        DIMENSION_CACHE.clear();
        VirtualDoorIndex.markDirty();
    }

    /**
     * Raised by beginContextTransition and clear. Loads carrying an older value are ignored by the
     * *IfCurrent methods.
     */
    private static final AtomicLong EPOCH = new AtomicLong(0L);
    /**
     * Raised by every mutation that touches CACHE. A caller that reads it before fetching can pass
     * it to replaceAllIfCurrent, so the replacement is refused if deltas arrived in between.
     */
    private static final AtomicLong CONTENT_REVISION = new AtomicLong(0L);

    public static long getEpoch() { return EPOCH.get(); }

    public static long getContentRevision() {
        return CONTENT_REVISION.get();
    }

    /**
     * Ajoute ou remplace uniquement les objets actifs et placés ; les objets
     * non placés ou inactifs sont ignorés.
     */
    public static synchronized void putAll(Collection<WorldObjectData> objects) {
        // An empty batch returns early and leaves the revision and the snapshots untouched.
        if (objects.isEmpty()) return;
        for (WorldObjectData obj : objects) {
            if (obj.isActive && obj.placed) {
                // Existing entries with the same id are overwritten. Entries absent from the batch
                // are kept.
                CACHE.put(obj.id, obj);
            }
        }
        invalidateDimensionCache();
        CONTENT_REVISION.incrementAndGet();
    }

    /**
     * Applique une entrée delta.
     * Les objets inactifs ou non placés sont retirés du cache.
     */
    public static synchronized void put(WorldObjectData object) {
        if (object == null || object.id == null) return;
        if (object.isActive && object.placed) {
            CACHE.put(object.id, object);
        } else {
            // An inactive or unplaced delta removes the object, so a toggle off takes effect
            // without a separate remove call.
            CACHE.remove(object.id);
        }
        invalidateDimensionCache();
        CONTENT_REVISION.incrementAndGet();
    }
    
    /**
     * Ajoute une liste d'objets au cache, mais uniquement si l'époque n'a pas changé.
     */
    public static void putAllIfCurrent(Collection<WorldObjectData> objects, long epoch) {
        // This epoch check is not under the class lock, which putAll takes separately.
        if (EPOCH.get() != epoch) return;
        putAll(objects);
    }

    /** Moves future requests into a new cache generation without tearing down the renderer. */
    public static void beginContextTransition() {
        // Only the epoch changes: CACHE contents and CONTENT_REVISION are kept. Loads still tagged
        // with the old epoch are dropped from now on, while current objects stay visible.
        EPOCH.incrementAndGet();
        invalidateDimensionCache();
    }

    /**
     * Atomically replaces the cache after revision validation.
     * Concurrent readers observe either the previous snapshot or the new one.
     */
    public static synchronized void replaceAllIfCurrent(
            Collection<WorldObjectData> objects,
            long epoch,
            long expectedContentRevision) {
        // Refuses the swap if a context transition or any mutation happened since the caller
        // sampled both counters. For example, a put after the sample raises CONTENT_REVISION, so a
        // stale full snapshot cannot erase that delta.
        if (EPOCH.get() != epoch ||
            CONTENT_REVISION.get() != expectedContentRevision ||
            objects == null) {
            return;
        }
        // The new map is filled completely before it is published through the volatile field.
        Map<String, WorldObjectData> replacement = new ConcurrentHashMap<>();
        for (WorldObjectData object : objects) {
            if (object != null && object.id != null &&
                object.isActive && object.placed) {
                replacement.put(object.id, object);
            }
        }
        CACHE = replacement;
        // The revision is bumped after the swap, so any other replacement built from the old
        // sample fails its check.
        CONTENT_REVISION.incrementAndGet();
        invalidateDimensionCache();
        WorldObjectRenderer.forceLocalCacheRefresh();
    }

    public static synchronized void remove(String id) {
        // The revision is bumped even when the id was not present.
        CACHE.remove(id);
        invalidateDimensionCache();
        CONTENT_REVISION.incrementAndGet();
    }

    /** Removes object records belonging to one structure. */
    public static synchronized void removeStructure(String structureId) {
        // A null id is treated as blank, and a blank id removes nothing.
        String expected = String.valueOf(structureId == null ? "" : structureId).trim();
        if (expected.isEmpty()) return;
        // Matching ignores case. Objects without a structure id compare as "" and so are never
        // matched here.
        boolean changed = CACHE.entrySet().removeIf(entry ->
            expected.equalsIgnoreCase(String.valueOf(
                entry.getValue().structureId == null ? "" : entry.getValue().structureId)));
        // When nothing matched, the snapshots and revision are left as they are.
        if (!changed) return;
        invalidateDimensionCache();
        CONTENT_REVISION.incrementAndGet();
    }

    public static WorldObjectData getByNameOrId(String input) {
        // An exact id match wins. Otherwise a linear scan returns the first object whose name,
        // display name or objectId equals the input ignoring case. The scan follows the map's
        // unordered iteration, so with duplicate names the winner is unspecified.
        WorldObjectData byId = CACHE.get(input);
        if (byId != null) return byId;
        for (WorldObjectData obj : CACHE.values()) {
            if (obj.name.equalsIgnoreCase(input) || obj.displayName.equalsIgnoreCase(input) || (obj.objectId != null && obj.objectId.equalsIgnoreCase(input))) {
                return obj;
            }
        }
        return null;
    }

    /**
     * Returns a new list each call, so callers may modify it without touching the cache.
     */
    public static List<WorldObjectData> all() { return new ArrayList<>(CACHE.values()); }

    /**
     * Retourne la liste filtrée des objets pour une dimension donnée.
     * Filtre aussi les objets sur l'instance actuelle.
     */
    public static List<WorldObjectData> getActiveInDimension(String dimension) {
        String normDim = normalizeDimension(dimension);
        // The returned list is the snapshot's unmodifiable list, shared with other callers until
        // the next invalidation.
        return DIMENSION_CACHE
            .computeIfAbsent(normDim, WorldObjectCache::buildDimensionSnapshot)
            .all;
    }

    /**
     * Returns every object in the grid cells overlapping the square of half-width radius around x,
     * z. No exact distance test is applied, so objects up to a cell beyond the radius can be
     * returned. For example, x=100, z=-5 and radius 20 give cells X 5..7 and Z -2..0, which is
     * nine cells.
     */
    public static List<WorldObjectData> getActiveNear(
            String dimension, double x, double z, double radius) {
        String normalized = normalizeDimension(dimension);
        DimensionSnapshot snapshot = DIMENSION_CACHE.computeIfAbsent(
            normalized,
            WorldObjectCache::buildDimensionSnapshot
        );
        if (snapshot.all.isEmpty()) return List.of();
        // The radius is clamped to 0..512, which caps a window at 65 cells per axis.
        double safeRadius = Math.max(0.0, Math.min(512.0, radius));
        int minX = floorCell(x - safeRadius);
        int maxX = floorCell(x + safeRadius);
        int minZ = floorCell(z - safeRadius);
        int maxZ = floorCell(z + safeRadius);
        long key = queryWindowKey(minX, maxX, minZ, maxZ);
        // The linked query map is not thread-safe, so lookups, inserts and evictions all happen
        // while holding its lock.
        synchronized (snapshot.queries) {
            // A hit is moved to the end of the map, so removeFirst below evicts the least recently
            // used window.
            List<WorldObjectData> cached = snapshot.queries.getAndMoveToLast(key);
            if (cached != null) return cached;
            List<WorldObjectData> candidates = new ArrayList<>();
            for (int cellX = minX; cellX <= maxX; cellX++) {
                for (int cellZ = minZ; cellZ <= maxZ; cellZ++) {
                    List<WorldObjectData> cell =
                        snapshot.cells.get(cellKey(cellX, cellZ));
                    if (cell != null) candidates.addAll(cell);
                }
            }
            // The result is stored immutably because the same list is handed to every later caller
            // with the same window.
            List<WorldObjectData> result = List.copyOf(candidates);
            snapshot.queries.putAndMoveToLast(key, result);
            while (snapshot.queries.size() > MAX_SPATIAL_QUERY_WINDOWS) {
                snapshot.queries.removeFirst();
            }
            return result;
        }
    }

    /**
     * Builds a snapshot by filtering CACHE. An object is kept when it is active, placed, in this
     * dimension and reported visible by PlayerVisibilityManager. Objects with no instance type
     * appear in every instance. Typed objects need the current instance type, and either no number
     * or a number equal to the current one, with a null current number read as 0. For example, an
     * object typed "Safarie" #2 shows in "safari" #2 but not when no instance number is set.
     */
    private static DimensionSnapshot buildDimensionSnapshot(String normDim) {
        List<WorldObjectData> result = new ArrayList<>();
        String currentInstType = normalizeInstanceType(SessionManager.getCurrentInstanceType());
        Integer currentInstNum = SessionManager.getCurrentInstanceNumber();
        for (WorldObjectData obj : CACHE.values()) {
            if (obj.isActive && obj.placed &&
                normDim.equals(normalizeDimension(obj.dimension)) &&
                PlayerVisibilityManager.isWoVisible(
                    obj.id,
                    obj.objectId,
                    obj.visibilityDefault
                ) &&
                (obj.instanceType == null ||
                 obj.instanceType.isEmpty() ||
                 (normalizeInstanceType(obj.instanceType).equals(currentInstType) &&
                  (obj.instanceNumber == null ||
                   obj.instanceNumber.intValue() == (currentInstNum == null ? 0 : currentInstNum.intValue()))))) {
                result.add(obj);
            }
        }
        // Objects are grouped by the cell of their floored X and Z. The lists are then frozen so
        // snapshots can be read without locks.
        Map<Long, List<WorldObjectData>> mutableCells = new HashMap<>();
        for (WorldObjectData object : result) {
            long key = cellKey(floorCell(object.x), floorCell(object.z));
            mutableCells.computeIfAbsent(key, ignored -> new ArrayList<>()).add(object);
        }
        Map<Long, List<WorldObjectData>> cells = new HashMap<>();
        mutableCells.forEach((key, value) -> cells.put(key, List.copyOf(value)));
        Long2ObjectLinkedOpenHashMap<List<WorldObjectData>> queryWindows =
            new Long2ObjectLinkedOpenHashMap<>(32);
        return new DimensionSnapshot(List.copyOf(result), Map.copyOf(cells), queryWindows);
    }

    private static int floorCell(double coordinate) {
        // Math.floor keeps negatives in the lower cell: -5/16 = -0.3125 gives cell -1, whereas a
        // bare cast would give 0.
        return (int) Math.floor(coordinate / SPATIAL_CELL_SIZE);
    }

    private static long cellKey(int x, int z) {
        // X fills the high 32 bits and Z the low 32. The mask stops a negative Z from
        // sign-extending over X, so cellKey(1, -1) is 0x00000001FFFFFFFF.
        return (((long) x) << 32) ^ (z & 0xffffffffL);
    }

    private static long queryWindowKey(
            int minX,
            int maxX,
            int minZ,
            int maxZ) {
        // The key packs the low 22 bits of minX into bits 42-63 and the low 22 bits of minZ into
        // bits 20-41. Width uses bits 10-19 and depth bits 0-9, each limited to 0..1023. Because
        // the radius is clamped, widths reach at most 64.
        long x = minX & 0x3fffffL;
        long z = minZ & 0x3fffffL;
        long width = Math.max(0, Math.min(1023, maxX - minX));
        long depth = Math.max(0, Math.min(1023, maxZ - minZ));
        return (x << 42) | (z << 20) | (width << 10) | depth;
    }

    /**
     * The all and cells fields are immutable after the build. The queries field is a mutable LRU
     * map that callers must lock on.
     */
    private record DimensionSnapshot(
            List<WorldObjectData> all,
            Map<Long, List<WorldObjectData>> cells,
            Long2ObjectLinkedOpenHashMap<List<WorldObjectData>> queries) {}

    public static synchronized void clear() {
        // A fresh map is swapped in rather than cleared, so readers iterating the old map are
        // unaffected. Bumping the epoch afterwards makes in-flight loads from before the clear get
        // dropped.
        CACHE = new ConcurrentHashMap<>();
        CONTENT_REVISION.incrementAndGet();
        invalidateDimensionCache();
        EPOCH.incrementAndGet();
        WorldObjectRenderer.clear();
    }

    /**
     * Resets the map and counters without notifying the renderer or VirtualDoorIndex.
     */
    static void resetForTests() {
        CACHE = new ConcurrentHashMap<>();
        DIMENSION_CACHE.clear();
        CONTENT_REVISION.incrementAndGet();
        EPOCH.incrementAndGet();
    }
}
