/*
 * Holds arena definitions in a static concurrent map keyed by canonical id. get tries the exact
 * key first. It then scans case-insensitively over raw id, name and Pokémon type, returning the
 * first hit in map iteration order, so duplicates resolve arbitrarily.
 */
package net.velneza.arena;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class ArenaCache {
    private static final Map<String, ArenaDefinition> CACHE = new ConcurrentHashMap<>();

    /**
     * Arenas with a blank canonical id are dropped without notice. An arena with an existing id
     * replaces the earlier entry.
     */
    public static void put(ArenaDefinition arena) {
        if (arena != null && !arena.canonicalId().isBlank()) {
            CACHE.put(arena.canonicalId(), arena);
        }
    }

    public static ArenaDefinition get(String arenaId) {
        if (arenaId == null) return null;
        ArenaDefinition direct = CACHE.get(arenaId);
        if (direct != null) return direct;
        for (ArenaDefinition arena : CACHE.values()) {
            if (arenaId.equalsIgnoreCase(arena.rawId)
                    || arenaId.equalsIgnoreCase(arena.name)
                    || (arena.pokemonType != null && arenaId.equalsIgnoreCase(arena.pokemonType))) {
                return arena;
            }
        }
        return null;
    }

    public static List<ArenaDefinition> all() {
        return new ArrayList<>(CACHE.values());
    }

    /**
     * Returns the live map view, unlike all, which copies; removing through this view removes from
     * the cache.
     */
    public static Collection<ArenaDefinition> values() {
        return CACHE.values();
    }

    public static boolean isEmpty() {
        return CACHE.isEmpty();
    }

    /**
     * Removes only by exact key; the aliases that get accepts are not matched here.
     */
    public static void remove(String arenaId) {
        if (arenaId != null) {
            CACHE.remove(arenaId);
        }
    }

    public static void clear() {
        CACHE.clear();
    }
}
