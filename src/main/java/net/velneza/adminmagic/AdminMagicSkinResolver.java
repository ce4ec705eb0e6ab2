/*
 * Finds the skin textures used for disguised players, and for synthetic profiles registered
 * against a source player. SYNTHETIC and CACHE hold texture entries that expire after five
 * minutes, keyed by lowercased UUIDs with hyphens removed. resolveFor checks SYNTHETIC first, then
 * resolves the target's disguise source through resolveSource. resolveSource returns a fresh cache
 * hit if it has one, then asks the loaded world player with BYPASS set, then the network
 * player-list entry. Expired entries are dropped when read, or pruned in bulk once SYNTHETIC grows
 * large.
 */
package net.velneza.adminmagic;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.class_1068;
import net.minecraft.class_310;
import net.minecraft.class_640;
import net.minecraft.class_742;
import net.minecraft.class_8685;

/**
 * Resolves the skin textures shown for disguised players.
 *
 * <p>A thread-local bypass flag is set only around the vanilla texture call on the
 * source player, so that lookup is not re-routed through this resolver again.</p>
 */
public final class AdminMagicSkinResolver {
    /**
     * Per-thread flag, read through isBypassing while the source player's own texture call is in
     * progress.
     */
    private static final ThreadLocal<Boolean> BYPASS = ThreadLocal.withInitial(() -> false);
    /**
     * Five minutes, that is 300000 ms.
     */
    private static final long CACHE_MS = 5L * 60L * 1000L;
    private static final Map<String, CacheEntry> CACHE = new ConcurrentHashMap<>();
    private static final Map<String, CacheEntry> SYNTHETIC = new ConcurrentHashMap<>();

    private record CacheEntry(class_8685 textures, long expiresAtMs) {}

    private AdminMagicSkinResolver() {}

    public static boolean isBypassing() {
        return BYPASS.get();
    }

    /**
     * Returns textures registered for a synthetic profile first, then the textures
     * of the target's disguise source.
     */
    public static class_8685 resolveFor(class_742 target) {
        if (!AdminMagicState.isAppearanceAuthorityAvailable()) return null;

        String targetClean = clean(target.method_5667().toString());
        CacheEntry synthetic = SYNTHETIC.get(targetClean);
        long now = System.currentTimeMillis();
        if (synthetic != null) {
            // remove(key, value) only drops this expired entry, so a newer entry put by another
            // thread stays in place.
            if (synthetic.expiresAtMs > now) return synthetic.textures;
            SYNTHETIC.remove(targetClean, synthetic);
        }

        String sourceClean = AdminMagicState.getDisguiseSource(target.method_5667());
        // Anything other than a 32-character cleaned UUID gives no textures.
        if (sourceClean.length() != 32) return null;
        return resolveSource(sourceClean);
    }

    /** Registers the source's currently resolvable skin for a synthetic profile UUID. */
    public static boolean registerSynthetic(UUID syntheticUuid, String sourceUuid) {
        if (syntheticUuid == null) return false;
        // Stores a snapshot of the textures: later skin changes on the source are not seen until
        // the entry expires and is registered again.
        class_8685 textures = resolveSource(sourceUuid);
        if (textures == null) return false;
        long now = System.currentTimeMillis();
        SYNTHETIC.put(clean(syntheticUuid.toString()), new CacheEntry(textures, now + CACHE_MS));
        // Pruning only starts above 256 entries and removes only expired ones, so live entries can
        // keep the map above that size.
        if (SYNTHETIC.size() > 256) SYNTHETIC.entrySet().removeIf(entry -> entry.getValue().expiresAtMs <= now);
        return true;
    }

    public static boolean isSynthetic(UUID uuid) {
        if (uuid == null) return false;
        String key = clean(uuid.toString());
        CacheEntry entry = SYNTHETIC.get(key);
        if (entry == null) return false;
        if (entry.expiresAtMs > System.currentTimeMillis()) return true;
        SYNTHETIC.remove(key, entry);
        return false;
    }

    public static class_8685 resolveSource(String sourceUuid) {
        String sourceClean = clean(sourceUuid);
        // The length check must come before hyphenate, whose substring calls need 32 characters.
        if (sourceClean.length() != 32) return null;

        UUID sourceId;
        try {
            // Returns null when the characters are not valid hexadecimal.
            sourceId = UUID.fromString(hyphenate(sourceClean));
        } catch (IllegalArgumentException ignored) {
            return null;
        }

        CacheEntry cached = CACHE.get(sourceClean);
        long now = System.currentTimeMillis();
        // An expired entry is not removed here; a later cacheResolved call overwrites it.
        if (cached != null && cached.expiresAtMs > now) return cached.textures;

        class_310 mc = class_310.method_1551();
        if (mc.field_1687 != null) {
            for (class_742 player : mc.field_1687.method_18456()) {
                if (!player.method_5667().equals(sourceId)) continue;
                try {
                    // The flag is set only around method_52814 and cleared in finally, even if the
                    // call throws.
                    BYPASS.set(true);
                    class_8685 resolved = player.method_52814();
                    // The textures are returned even when they are the default skin, which
                    // cacheResolved then declines to store.
                    cacheResolved(sourceId, sourceClean, resolved, now);
                    return resolved;
                } finally {
                    BYPASS.set(false);
                }
            }
        }

        // Used when the source player is not loaded in the world but appears in the network player
        // list.
        if (mc.method_1562() != null) {
            class_640 entry = mc.method_1562().method_2871(sourceId);
            if (entry != null) {
                class_8685 resolved = entry.method_52810();
                cacheResolved(sourceId, sourceClean, resolved, now);
                return resolved;
            }
        }
        return null;
    }

    /**
     * Avoids caching the deterministic default skin. Otherwise a source
     * profile requested before its skin loads would keep the real resolved
     * textures from being used until the cache entry expires.
     */
    private static void cacheResolved(UUID sourceId, String sourceClean, class_8685 resolved, long now) {
        if (resolved == null) return;
        // Compares the texture ids from comp_1626 against the default skin derived from the same
        // UUID.
        class_8685 fallback = class_1068.method_4648(sourceId);
        if (!resolved.comp_1626().equals(fallback.comp_1626())) {
            CACHE.put(sourceClean, new CacheEntry(resolved, now + CACHE_MS));
        }
    }

    public static void clear() {
        CACHE.clear();
        SYNTHETIC.clear();
        // remove only clears the flag for the calling thread.
        BYPASS.remove();
    }

    private static String clean(String uuid) {
        // A null UUID becomes an empty key.
        return uuid == null ? "" : uuid.replace("-", "").trim().toLowerCase();
    }

    /**
     * Splits the 32 characters into 8-4-4-4-12 groups.
     */
    private static String hyphenate(String uuid) {
        return uuid.substring(0, 8) + "-" + uuid.substring(8, 12) + "-"
                + uuid.substring(12, 16) + "-" + uuid.substring(16, 20) + "-"
                + uuid.substring(20);
    }
}
