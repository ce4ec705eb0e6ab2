package net.velneza.client.skin;

import java.util.Comparator;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.class_1068;
import net.minecraft.class_640;
import net.minecraft.class_8685;

/**
 * Protects players' skins from briefly reverting to the default skin.
 *
 * While a tab entry's skin is still being resolved, the vanilla textures may be
 * reported as the default skin for a short time. Rendering the default skin then
 * would make the real skin flash. As soon as a non-default skin is exposed, it is
 * remembered; when the renderer is about to fall back on the default skin, the last
 * remembered skin is used instead as long as that entry is younger than
 * {@code MAX_AGE_MS}.
 */
public final class VanillaSkinStabilityCache {
    /**
     * 30 min × 60 s × 1000 ms = 1,800,000 ms. Cached skins older than this are never substituted
     * and are purged first.
     */
    private static final long MAX_AGE_MS = 30L * 60L * 1000L;

    private static final Map<UUID, Entry> CACHE = new ConcurrentHashMap<>();

    private static final int MAX_ENTRIES = 512;

    /**
     * Minimum delay before refreshing the timestamp of an unchanged cached skin, so the
     * map is not rewritten on every render call.
     */
    private static final long TOUCH_INTERVAL_MS = 1_000L;

    private record Entry(class_8685 textures, long touchedAtMs) {
    }

    private VanillaSkinStabilityCache() {
    }

    /**
     * Returns the textures to give to the renderer: the last known non-default skin when
     * {@code rendered} is the default skin and a recent cached entry exists, otherwise
     * {@code rendered} itself.
     */
    public static class_8685 stabilize(UUID uuid, class_640 playerListEntry, class_8685 rendered) {
        if (uuid == null || rendered == null) return rendered;

        long now = System.currentTimeMillis();
        class_8685 vanillaTextures = null;
        try {
            // Without a tab entry, only the cached value can be used.
            vanillaTextures = playerListEntry == null ? null : playerListEntry.method_52810();
        } catch (Throwable ignored) {
            // Rendering must not fail because of the stabilization.
        }

        class_8685 fallbackAsset = class_1068.method_4648(uuid);

        // A skin is cached only when its comp_1626 differs from the fallback asset derived from
        // this UUID. Comparison is by comp_1626 alone, not by the whole record.
        if (vanillaTextures != null && !vanillaTextures.comp_1626().equals(fallbackAsset.comp_1626())) {
            Entry previous = CACHE.get(uuid);
            // The entry is rewritten only when the skin changed or its stamp is at least
            // TOUCH_INTERVAL_MS old. An unchanged skin is therefore re-stamped at most about once
            // per second.
            if (previous == null || !previous.textures().equals(vanillaTextures) || now - previous.touchedAtMs() >= TOUCH_INTERVAL_MS) {
                CACHE.put(uuid, new Entry(vanillaTextures, now));
            }
        } else if (rendered.comp_1626().equals(fallbackAsset.comp_1626())) {
            Entry previous = CACHE.get(uuid);
            // Inclusive bound: an entry exactly MAX_AGE_MS old is still served.
            if (previous != null && now - previous.touchedAtMs() <= MAX_AGE_MS) {
                return previous.textures();
            }
        }

        // Simple bound: we prefer evicting entries that are too old and then the
        // oldest ones if needed, so the map cannot grow indefinitely.
        if (CACHE.size() > MAX_ENTRIES) {
            CACHE.entrySet().removeIf(entry -> now - entry.getValue().touchedAtMs() > MAX_AGE_MS);
            // The size is rechecked each pass because other threads may add entries meanwhile. An
            // empty stream yields null and ends the loop.
            while (CACHE.size() > MAX_ENTRIES) {
                UUID oldest = CACHE.entrySet().stream()
                        .min(Comparator.comparingLong(entry -> entry.getValue().touchedAtMs()))
                        .map(Map.Entry::getKey)
                        .orElse(null);
                if (oldest == null) break;
                CACHE.remove(oldest);
            }
        }

        return rendered;
    }

    public static void clear() {
        CACHE.clear();
    }

    public static void onConnectionClosed() {
        // Only stale entries are purged, so recent skins stay available across a
        // reconnection.
        long now = System.currentTimeMillis();
        CACHE.entrySet().removeIf(entry -> now - entry.getValue().touchedAtMs() > MAX_AGE_MS);
    }
}
