/*
 * Draws a Pokémon species entity on screen through class_490.method_2486 and builds the entity
 * lazily through reflection. probe runs once, looking up PokemonProperties with its setSpecies and
 * createEntity methods. If that lookup fails, later calls find no entity. entity normalises the
 * species name, reuses a cached entity only when it belongs to the current client world, and
 * creates one otherwise. render returns false whenever no entity can be made or drawing throws.
 */
package net.velneza.npc;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import net.minecraft.class_1297;
import net.minecraft.class_1309;
import net.minecraft.class_1937;
import net.minecraft.class_310;
import net.minecraft.class_332;
import net.minecraft.class_490;

/** Renders a Cobblemon Pokémon entity, created through reflection on PokemonProperties, in a GUI. */
public final class DialoguePokemonModel {
    /**
     * Keyed by normalised species. Every method that touches it is synchronized.
     */
    private static final Map<String, class_1309> CACHE = new HashMap<>();
    private static final int CACHE_MAX = 24;
    /**
     * Marks that a lookup was attempted, not that it succeeded, so a failed lookup is never
     * retried.
     */
    private static boolean probed;
    private static Method setSpecies;
    private static Method createEntity;
    private static Class<?> propertiesClass;

    private DialoguePokemonModel() {}

    public static boolean render(class_332 context, String species, int x, int y, int size,
                                 float mouseX, float mouseY) {
        class_1309 entity = entity(species);
        if (entity == null || context == null) return false;
        try {
            class_490.method_2486(context, x - size, y - size * 2, x + size, y, size, 0.0625F,
                    mouseX, mouseY, entity);
            return true;
        } catch (Throwable ignored) {
            return false;
        }
    }

    public static boolean available() { return probe(); }

    public static String normaliseSpecies(String species) {
        String value = species == null ? "" : species.trim().toLowerCase(Locale.ROOT);
        int colon = value.indexOf(':');
        if (colon >= 0) value = value.substring(colon + 1);
        // Drops everything up to the first colon, lower-cases, then strips other characters, so
        // "mod:Pika Chu!" becomes "pikachu".
        return value.replaceAll("[^a-z0-9_-]", "");
    }

    private static synchronized class_1309 entity(String species) {
        String key = normaliseSpecies(species);
        if (key.isEmpty() || !probe()) return null;
        class_310 client = class_310.method_1551();
        class_1937 world = client == null ? null : client.field_1687;
        if (world == null) return null;
        class_1309 cached = CACHE.get(key);
        // An entity from an earlier world is not reused; a new one replaces it under the same key
        // below.
        if (cached != null && cached.method_37908() == world) return cached;
        try {
            Object properties = propertiesClass.getDeclaredConstructor().newInstance();
            setSpecies.invoke(properties, key);
            Object created = createEntity.invoke(properties, world);
            if (!(created instanceof class_1309 living)) return null;
            // At 24 entries the whole cache is emptied rather than evicting one entry.
            if (CACHE.size() >= CACHE_MAX) CACHE.clear();
            CACHE.put(key, living);
            return living;
        } catch (Throwable ignored) {
            return null;
        }
    }

    private static synchronized boolean probe() {
        if (probed) return propertiesClass != null;
        probed = true;
        try {
            propertiesClass = Class.forName("com.cobblemon.mod.common.api.pokemon.PokemonProperties");
            setSpecies = propertiesClass.getMethod("setSpecies", String.class);
            createEntity = propertiesClass.getMethod("createEntity", class_1937.class);
        } catch (Throwable ignored) {
            propertiesClass = null;
            setSpecies = null;
            createEntity = null;
        }
        return propertiesClass != null;
    }

    public static synchronized void reset() { CACHE.clear(); }
    static synchronized class_1297 cachedForTest(String species) { return CACHE.get(normaliseSpecies(species)); }
}
