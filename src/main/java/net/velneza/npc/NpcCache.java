/*
 * Holds the client's NPC data keyed by lowercased id and answers lookups by id, by name and by
 * location. Every change to the map clears the per-dimension snapshots. Those are rebuilt lazily
 * with only active, visible NPCs of the current instance, bucketed into 16-block cells.
 * getActiveNear answers from these cells and keeps up to 128 recent query windows per snapshot. An
 * epoch counter lets asynchronous fetch results be dropped when beginContextTransition or clear
 * ran after the request started.
 */
package net.velneza.npc;

import it.unimi.dsi.fastutil.longs.Long2ObjectLinkedOpenHashMap;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import net.velneza.arena.StructureNpcIdentityClient;
import net.velneza.client.session.SessionManager;

public class NpcCache {
    /**
     * Null or blank input gets 'minecraft:overworld', and 'minecraft:' is prefixed only when no
     * namespace is present: 'The_Nether' becomes 'minecraft:the_nether', while 'mymod:arena' stays
     * as is.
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
     * An empty result means no instance restriction; 'tous', 'all' and '*' all map to it, and
     * 'safarie' is read as 'safari'.
     */
    private static String normalizeInstanceType(String value) {
        if (value == null) return "";
        String normalized = value.trim().toLowerCase(Locale.ROOT);
        if (normalized.equals("tous") || normalized.equals("all") || normalized.equals("*")) return "";
        return normalized.equals("safarie") ? "safari" : normalized;
    }

    /**
     * An NPC without a type matches everywhere. Otherwise the session type must be equal, and an
     * NPC number, when set, must equal the session number, with a null session number counting as
     * 0. Example: an NPC for safari 2 is rejected in a safari session with no number.
     */
    private static boolean matchesCurrentInstance(NpcData npc) {
        String npcType = normalizeInstanceType(npc.instanceType);
        if (npcType.isEmpty()) return true;
        String currentType = normalizeInstanceType(SessionManager.getCurrentInstanceType());
        if (!npcType.equals(currentType)) return false;
        Integer currentNumber = SessionManager.getCurrentInstanceNumber();
        return npc.instanceNumber == null || npc.instanceNumber == (currentNumber == null ? 0 : currentNumber);
    }

    /**
     * Volatile because replaceAllIfCurrent and clear swap in a new map instead of mutating it;
     * readers still holding the old map keep seeing its contents.
     */
    private static volatile Map<String, NpcData> CACHE = new ConcurrentHashMap<>();
    private static final int SPATIAL_CELL_SIZE = 16;
    /**
     * Upper bound on memoized query windows per dimension snapshot; the least recently used are
     * evicted first.
     */
    private static final int MAX_SPATIAL_QUERY_WINDOWS = 128;
    private static final Map<String, DimensionSnapshot> DIMENSION_CACHE = new ConcurrentHashMap<>();
    /**
     * Lowercased ids whose NPCs are read from the live map on each uncached query, whatever cell
     * they sit in.
     */
    private static final Set<String> DYNAMIC_POSITION_IDS = ConcurrentHashMap.newKeySet();
    /**
     * Bumped by beginContextTransition and clear; async callers pass back the value they read
     * before their request.
     */
    private static final AtomicLong EPOCH = new AtomicLong(0L);

    public static long getEpoch() {
        return EPOCH.get();
    }

    /**
     * Lowercases the id and lets StructureNpcIdentityClient apply its data before storing. An NPC
     * with a null id is not stored, but the caches are still invalidated.
     */
    public static void put(NpcData npc) {
        if (npc.id != null) npc.id = npc.id.toLowerCase();
        StructureNpcIdentityClient.applyCachedNpc(npc, false);
        if (npc.id != null) CACHE.put(npc.id, npc);
        invalidateDimensionCache();
        NpcRenderer.forceCacheRefresh();
    }

    /**
     * An empty list returns before any invalidation. Entries merge into the map, so NPCs absent
     * from the list stay.
     */
    public static void putAll(List<NpcData> npcs) {
        if (npcs.isEmpty()) return;
        for (NpcData npc : npcs) {
            if (npc.id != null) npc.id = npc.id.toLowerCase();
            StructureNpcIdentityClient.applyCachedNpc(npc, false);
            if (npc.id != null) CACHE.put(npc.id, npc);
        }
        invalidateDimensionCache();
        NpcRenderer.forceCacheRefresh();
    }

    /**
     * Merges like putAll, but only if the epoch has not moved since the caller read it.
     */
    public static void putAllIfCurrent(List<NpcData> npcs, long epoch) {
        if (EPOCH.get() != epoch) return;
        if (npcs.isEmpty()) return;
        for (NpcData npc : npcs) {
            if (npc.id != null) npc.id = npc.id.toLowerCase();
            StructureNpcIdentityClient.applyCachedNpc(npc, false);
            if (npc.id != null) CACHE.put(npc.id, npc);
        }
        invalidateDimensionCache();
        NpcRenderer.forceCacheRefresh();
    }

    /**
     * Only moves the epoch; cached NPCs stay until a replace or clear.
     */
    public static void beginContextTransition() {
        EPOCH.incrementAndGet();
    }

    /**
     * Replaces the whole map, so an empty list empties the cache, unlike putAllIfCurrent. Null
     * entries and null ids are skipped, and the new map is filled completely before the swap, so
     * readers never see it half built.
     */
    public static void replaceAllIfCurrent(List<NpcData> npcs, long epoch) {
        if (EPOCH.get() != epoch || npcs == null) return;
        Map<String, NpcData> replacement = new ConcurrentHashMap<>();
        for (NpcData npc : npcs) {
            if (npc == null || npc.id == null) continue;
            npc.id = npc.id.toLowerCase(Locale.ROOT);
            StructureNpcIdentityClient.applyCachedNpc(npc, false);
            replacement.put(npc.id, npc);
        }
        CACHE = replacement;
        invalidateDimensionCache();
        NpcRenderer.forceCacheRefresh();
    }

    public static void remove(String id) {
        if (id != null) CACHE.remove(id.toLowerCase());
        invalidateDimensionCache();
        NpcRenderer.forceCacheRefresh();
    }

    public static NpcData get(String id) {
        if (id == null) return null;
        return CACHE.get(id.toLowerCase());
    }

    /**
     * Three passes. First, the trimmed input is tried as a key, which only hits lowercase ids
     * exactly. Then name or displayName is compared ignoring case. Last, ids are compared with '-'
     * and '_' removed, so 'Old-Man' finds 'old_man'. Within a pass, the map's iteration order
     * decides which of several matches wins.
     */
    public static NpcData getByNameOrId(String s) {
        if (s == null) return null;
        String search = s.trim();

        NpcData direct = CACHE.get(search);
        if (direct != null) return direct;

        for (NpcData npc : CACHE.values()) {
            if (npc.name != null && search.equalsIgnoreCase(npc.name.trim())) return npc;
            if (npc.displayName != null && search.equalsIgnoreCase(npc.displayName.trim())) return npc;
        }

        String cleanSearch = search.toLowerCase().replace("-", "").replace("_", "");
        for (NpcData npc : CACHE.values()) {
            if (npc.id != null) {
                String cleanId = npc.id.trim().toLowerCase().replace("-", "").replace("_", "");
                if (cleanSearch.equals(cleanId)) return npc;
            }
        }

        return null;
    }

    /**
     * Returns a copy, so callers may change it without touching the cache.
     */
    public static List<NpcData> all() {
        return new ArrayList<>(CACHE.values());
    }

    /**
     * Builds the dimension's snapshot on the first request after an invalidation and returns its
     * unmodifiable list.
     */
    public static List<NpcData> getActiveInDimension(String dimension) {
        String normDim = normalizeDimension(dimension);
        return DIMENSION_CACHE.computeIfAbsent(normDim, NpcCache::buildDimensionSnapshot).all;
    }

    /**
     * Returns NPCs from every cell overlapping the square around (x, z), so results can lie beyond
     * the radius and come unsorted by distance. Example: x = 100 with radius 40 spans cells
     * floor(60/16) = 3 through floor(140/16) = 8. The radius is clamped to 0 through 512.
     */
    public static List<NpcData> getActiveNear(String dimension, double x, double z, double radius) {
        String normalized = normalizeDimension(dimension);
        DimensionSnapshot snapshot = DIMENSION_CACHE.computeIfAbsent(normalized, NpcCache::buildDimensionSnapshot);
        if (snapshot.all.isEmpty()) return List.of();
        double safeRadius = Math.max(0.0D, Math.min(512.0D, radius));
        int minX = floorCell(x - safeRadius);
        int maxX = floorCell(x + safeRadius);
        int minZ = floorCell(z - safeRadius);
        int maxZ = floorCell(z + safeRadius);
        long key = queryWindowKey(minX, maxX, minZ, maxZ);
        // The window map is not synchronized itself and is shared by all callers of this snapshot,
        // so every access runs under its lock. A hit is moved to the end, which leaves the least
        // recently used window first.
        synchronized (snapshot.queries) {
            List<NpcData> cached = snapshot.queries.getAndMoveToLast(key);
            if (cached != null) {
                return cached;
            }
            LinkedHashSet<NpcData> candidates = new LinkedHashSet<>();
            for (int cellX = minX; cellX <= maxX; cellX++) {
                for (int cellZ = minZ; cellZ <= maxZ; cellZ++) {
                    List<NpcData> cell = snapshot.cells.get(cellKey(cellX, cellZ));
                    if (cell != null) candidates.addAll(cell);
                }
            }
            // Dynamic NPCs pass the same checks as in the snapshot and are added whatever cell
            // they sit in; one also found in a cell is kept once by the set.
            for (String id : DYNAMIC_POSITION_IDS) {
                NpcData dynamic = CACHE.get(id);
                if (dynamic != null && dynamic.isActive
                        && normalized.equals(normalizeDimension(dynamic.dimension))
                        && PlayerVisibilityManager.isNpcVisible(dynamic.id, dynamic.visibilityDefault)
                        && matchesCurrentInstance(dynamic)) {
                    candidates.add(dynamic);
                }
            }
            // The immutable result is memoized until the snapshot is invalidated.
            List<NpcData> result = List.copyOf(candidates);
            snapshot.queries.putAndMoveToLast(key, result);
            while (snapshot.queries.size() > MAX_SPATIAL_QUERY_WINDOWS) {
                snapshot.queries.removeFirst();
            }
            return result;
        }
    }

    /**
     * Only a newly added id invalidates the snapshots.
     */
    public static void markDynamicPosition(String npcId) {
        if (npcId == null || npcId.isBlank()) return;
        if (DYNAMIC_POSITION_IDS.add(npcId.toLowerCase(Locale.ROOT))) {
            invalidateDimensionCache();
        }
    }

    public static void clearDynamicPositions() {
        if (!DYNAMIC_POSITION_IDS.isEmpty()) {
            DYNAMIC_POSITION_IDS.clear();
            invalidateDimensionCache();
        }
    }

    public static void invalidateDimensionCache() {
        DIMENSION_CACHE.clear();
    }

    /**
     * Filters the live map, groups NPCs by cell and freezes every list and the cell map. Each
     * snapshot starts with an empty query map, so invalidation also discards memoized windows.
     */
    private static DimensionSnapshot buildDimensionSnapshot(String dimension) {
        List<NpcData> active = new ArrayList<>();
        for (NpcData npc : CACHE.values()) {
            if (npc != null && npc.isActive
                    && PlayerVisibilityManager.isNpcVisible(npc.id, npc.visibilityDefault)
                    && dimension.equals(normalizeDimension(npc.dimension))
                    && matchesCurrentInstance(npc)) {
                active.add(npc);
            }
        }
        Map<Long, List<NpcData>> mutableCells = new HashMap<>();
        for (NpcData npc : active) {
            mutableCells.computeIfAbsent(cellKey(floorCell(npc.x), floorCell(npc.z)), ignored -> new ArrayList<>()).add(npc);
        }
        Map<Long, List<NpcData>> cells = new HashMap<>();
        mutableCells.forEach((key, value) -> cells.put(key, List.copyOf(value)));
        Long2ObjectLinkedOpenHashMap<List<NpcData>> queries = new Long2ObjectLinkedOpenHashMap<>(32);
        return new DimensionSnapshot(List.copyOf(active), Map.copyOf(cells), queries);
    }

    /**
     * Floors rather than truncates, so negative coordinates land in the cell below: -5 gives cell
     * -1 and 17 gives cell 1.
     */
    private static int floorCell(double coordinate) {
        return (int) Math.floor(coordinate / SPATIAL_CELL_SIZE);
    }

    /**
     * Puts x in the high 32 bits and z in the low 32. Masking z keeps a negative z from
     * sign-extending into x's bits, so z = -1 contributes only 0xffffffff.
     */
    private static long cellKey(int x, int z) {
        return (((long) x) << 32) ^ (z & 0xffffffffL);
    }

    // Packs the lower cell corner (22 bits each) and the window extent (10 bits each) into one key.
    private static long queryWindowKey(int minX, int maxX, int minZ, int maxZ) {
        // The shifts place x at bit 42, z at 20, width at 10 and depth at 0, filling all 64 bits.
        // Since getActiveNear clamps the radius to 512, max minus min is at most 64 cells, well
        // inside the 1023 clamp.
        long x = minX & 0x3fffffL;
        long z = minZ & 0x3fffffL;
        long width = Math.max(0, Math.min(1023, maxX - minX));
        long depth = Math.max(0, Math.min(1023, maxZ - minZ));
        return (x << 42) | (z << 20) | (width << 10) | depth;
    }

    /**
     * An immutable list and cell map plus a mutable window map guarded by its own lock.
     */
    private record DimensionSnapshot(List<NpcData> all, Map<Long, List<NpcData>> cells,
                                     Long2ObjectLinkedOpenHashMap<List<NpcData>> queries) {}
    /**
     * Same as all: a modifiable copy of the current values.
     */
    public static List<NpcData> getAll() { return new ArrayList<>(CACHE.values()); }
    /**
     * Swaps in an empty map, forgets dynamic ids and bumps the epoch so that in-flight fetches are
     * discarded.
     */
    public static void clear() {
        CACHE = new ConcurrentHashMap<>();
        invalidateDimensionCache();
        DYNAMIC_POSITION_IDS.clear();
        EPOCH.incrementAndGet();
    }
}
