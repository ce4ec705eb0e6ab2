/*
 * Turns a community's encoded crest into a 64x64 dynamic texture registered with the client
 * texture manager, and reuses it while that community's source string is unchanged. The
 * access-ordered map works as an LRU: lookups touch entries, new textures go to the tail, and
 * anything beyond 64 entries is evicted from the head with its texture destroyed. A disconnect
 * listener destroys and forgets every cached texture.
 */
package net.velneza.community;

import java.util.LinkedHashMap;
import java.util.Objects;

import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents;
import net.minecraft.class_1011;
import net.minecraft.class_1043;
import net.minecraft.class_1060;
import net.minecraft.class_2960;
import net.minecraft.class_310;

/**
 * Decodes community crests into dynamic textures without writing a PNG file. Dynamic
 * textures must be destroyed to release GPU memory, so this LRU has an explicit resource bound.
 */
public final class CommunityCrestTextures {
    private record Entry(String source, class_2960 texture) {}

    private static final int MAX_TEXTURES = 64;
    /**
     * Access order is true, so each get() moves the entry to the tail and iteration runs from
     * least to most recently used.
     */
    private static final LinkedHashMap<String, Entry> CACHE =
            new LinkedHashMap<>(MAX_TEXTURES, 0.75f, true);
    /**
     * Gives every registered texture a fresh path, so a re-decoded crest never reuses the id of
     * the texture it replaces.
     */
    private static long sequence;

    static {
        ClientPlayConnectionEvents.DISCONNECT.register((handler, client) -> clear());
    }

    private CommunityCrestTextures() {}

    public static class_2960 get(String community, String source) {
        if (community == null || community.isBlank()) return null;
        class_1060 manager = class_310.method_1551().method_1531();
        Entry prior = CACHE.get(community);
        // A hit needs the same source string, including both being null; any change forces a
        // re-decode.
        if (prior != null && Objects.equals(prior.source(), source)) return prior.texture();

        int[] colors = CommunityBannerCodec.decode(source, 0);
        class_1011 image = new class_1011(64, 64, false);
        for (int y = 0; y < 64; y++) {
            for (int x = 0; x < 64; x++) {
                // Colors are read row-major, so pixel (x, y) sits at y * 64 + x.
                int argb = colors[y * 64 + x];
                // Swap the red and blue channels for the native image layout
                int rgba = (argb & 0xFF00FF00) | ((argb >>> 16) & 0xFF) | ((argb & 0xFF) << 16);
                image.method_4305(x, y, rgba);
            }
        }
        class_2960 id = class_2960.method_60655("velneza", "community_crests/" + (++sequence));
        manager.method_4616(id, new class_1043(image));
        CACHE.put(community, new Entry(source, id));
        // The old texture is destroyed only after the new one is registered and cached, so the map
        // never points at a released id.
        if (prior != null) manager.method_4615(prior.texture());

        while (CACHE.size() > MAX_TEXTURES) {
            // The first key is the least recently used entry.
            String key = CACHE.keySet().iterator().next();
            manager.method_4615(CACHE.remove(key).texture());
        }
        return id;
    }

    public static void clear() {
        class_1060 manager = class_310.method_1551().method_1531();
        for (Entry entry : CACHE.values()) manager.method_4615(entry.texture());
        CACHE.clear();
    }
}
