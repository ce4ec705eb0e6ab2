/*
 * Returns true unless the arena's runtimeEngine is DYNAMIC, in any case. The active arena is
 * checked first by canonical id, then the cache, and unknown arenas count as legacy.
 */
package net.velneza.arena;

public final class LegacyArenaRuntime {
    private LegacyArenaRuntime() {}

    public static boolean shouldHandle(String arenaId) {
        ArenaDefinition active = ArenaManager.activeArena;
        if (active != null && active.canonicalId().equalsIgnoreCase(arenaId)) {
            return !"DYNAMIC".equalsIgnoreCase(active.runtimeEngine);
        }
        ArenaDefinition cached = ArenaCache.get(arenaId);
        return cached == null || !"DYNAMIC".equalsIgnoreCase(cached.runtimeEngine);
    }
}
