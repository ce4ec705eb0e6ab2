// Stand-in for Fabric API's FabricModelPredicateProviderRegistry: the model predicates of items;
// no model is drawn here, so they are only kept.
package net.fabricmc.fabric.api.object.builder.v1.client.model;

import net.minecraft.class_1792;
import net.minecraft.class_2960;
import net.minecraft.class_6395;

import java.util.HashMap;
import java.util.Map;

public final class FabricModelPredicateProviderRegistry {
    private static final Map<class_1792, Map<class_2960, class_6395>> PROVIDERS = new HashMap<>();

    private FabricModelPredicateProviderRegistry() {
    }

    public static void register(class_1792 item, class_2960 id, class_6395 provider) {
        // Only stored; the game reads these when choosing an item's model, but nothing here reads
        // them.
        PROVIDERS.computeIfAbsent(item, ignored -> new HashMap<>()).put(id, provider);
    }

    /** The predicate an item's model would read under that id, or null. */
    public static class_6395 standinProvider(class_1792 item, class_2960 id) {
        return PROVIDERS.getOrDefault(item, Map.of()).get(id);
    }
}
