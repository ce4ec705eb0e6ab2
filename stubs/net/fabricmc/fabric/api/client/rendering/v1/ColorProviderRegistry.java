// Stand-in for Fabric API's ColorProviderRegistry: the colour provider of each item; nothing is
// drawn here, so they are only kept.
package net.fabricmc.fabric.api.client.rendering.v1;

import net.minecraft.class_1935;
import net.minecraft.class_326;

import java.util.HashMap;
import java.util.Map;

public final class ColorProviderRegistry<T, P> {
    public static final ColorProviderRegistry<class_1935, class_326> ITEM = new ColorProviderRegistry<>();

    /**
     * Only stored and never read, so no item is tinted, unlike in the game.
     */
    private final Map<T, P> providers = new HashMap<>();

    private ColorProviderRegistry() {
    }

    @SafeVarargs
    public final void register(P provider, T... objects) {
        for (T object : objects) providers.put(object, provider);
    }
}
