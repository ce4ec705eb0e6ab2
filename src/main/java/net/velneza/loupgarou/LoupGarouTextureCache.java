/*
 * Turns role image URLs into texture identifiers for the Loup-Garou UI and caches them under the
 * URL with its query string removed. getOrLoad first looks for a bundled role texture, trying
 * several name aliases, and returns it at once when found. Otherwise it queues a background
 * download and decode on a bounded queue and returns null until a later call finds the result in
 * the cache. tick drains that queue, which runs the callback that registers the texture, records
 * its size and evicts the least recently used entries. clear drops all cache state and releases
 * registered textures on the client thread.
 */
package net.velneza.loupgarou;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import net.velneza.util.AssetPersistenceManager;
import net.velneza.util.BoundedResourceQueue;
import net.velneza.util.BudgetedNativeImage;
import net.velneza.util.VelneZaDiagnostics;
import net.minecraft.class_1011;
import net.minecraft.class_1043;
import net.minecraft.class_1060;
import net.minecraft.class_2960;
import net.minecraft.class_310;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LoupGarouTextureCache {
    private static final Logger LOGGER = LoggerFactory.getLogger("LoupGarouTextureCache");
    /**
     * Maps a normalized URL to its texture id, for bundled and downloaded textures alike.
     */
    private static final Map<String, class_2960> cache = new ConcurrentHashMap<>();
    /**
     * URLs with a load in flight, so repeated getOrLoad calls queue each URL only once.
     */
    private static final Set<String> downloading = ConcurrentHashMap.newKeySet();
    private static final Map<class_2960, class_1043> textureObjects = new ConcurrentHashMap<>();
    private static final AtomicLong CACHE_GENERATION = new AtomicLong();
    private static final Map<String, Long> lastAccess = new ConcurrentHashMap<>();
    /**
     * Bytes per downloaded entry; bundled textures get no entry here, so they never count toward
     * the limits.
     */
    private static final Map<String, Long> textureBytes = new ConcurrentHashMap<>();
    private static final AtomicLong nativeBytes = new AtomicLong();
    private static final int MAX_TEXTURES = 64;
    /**
     * 64 MiB, i.e. 67108864 bytes of decoded image data in total.
     */
    private static final long MAX_NATIVE_BYTES = 64L * 1024L * 1024L;
    private static final BoundedResourceQueue<BudgetedNativeImage> LOADS =
            new BoundedResourceQueue<>(
                    "VelneZa-WerewolfDecode",
                    2,
                    64,
                    (key, error) -> {
                        // Dropping the key on failure lets a later getOrLoad call try the same URL
                        // again.
                        downloading.remove(key);
                        LOGGER.warn("Role texture {} deferred: {}",
                                key, error.getMessage());
                    });

    public static void clear() {
        CACHE_GENERATION.incrementAndGet();
        LOADS.invalidate();
        // Snapshot taken before the maps are cleared, so the textures can still be released
        // afterwards.
        var textures = Map.copyOf(textureObjects);
        cache.clear();
        downloading.clear();
        textureObjects.clear();
        lastAccess.clear();
        textureBytes.clear();
        nativeBytes.set(0L);

        class_310 mc = class_310.method_1551();
        if (mc != null) {
            // Release runs later on the client thread; the maps are already empty, so lookups miss
            // from now on.
            mc.execute(() -> {
                VelneZaDiagnostics.info("[LoupGarouTextureCache] Clearing {} cached textures...", textures.size());
                class_1060 tm = mc.method_1531();
                if (tm != null) {
                    for (class_2960 id : textures.keySet()) {
                        try {
                            // Destroying through the texture manager also unregisters the id;
                            // textures are closed directly only when no manager exists.
                            tm.method_4615(id);
                        } catch (Exception ignored) {}
                    }
                } else {
                    for (var tex : textures.values()) {
                        try {
                            tex.close();
                        } catch (Exception ignored) {}
                    }
                }
            });
        } else {
            for (var texture : textures.values()) {
                try {
                    texture.close();
                } catch (Exception ignored) {}
            }
        }
    }

    /**
     * Récupère l'Identifier de la texture locale si elle est en cache.
     * Si elle n'est pas en cache, lance le téléchargement en arrière-plan et retourne null.
     */
    public static class_2960 getOrLoad(String urlStr) {
        if (urlStr == null || urlStr.isEmpty()) return null;

        // Strip query string
        String normalizedUrl = urlStr;
        // Example: "/roles/Seer.png?v=3" becomes "/roles/Seer.png", so versions that differ only
        // in the query share one cache entry.
        int queryIdx = urlStr.indexOf('?');
        if (queryIdx != -1) {
            normalizedUrl = urlStr.substring(0, queryIdx);
        }

        class_2960 cached = cache.get(normalizedUrl);
        if (cached != null) {
            lastAccess.put(normalizedUrl, System.currentTimeMillis());
            return cached;
        }

        // --- Check for local file fallback ---
        String filename = normalizedUrl;
        int lastSlash = normalizedUrl.lastIndexOf('/');
        if (lastSlash != -1) {
            filename = normalizedUrl.substring(lastSlash + 1);
        }
        // A name without ".png" gets one, so "roles/seer" is looked up as "seer.png"; the check is
        // case-insensitive, so "Seer.PNG" is kept as is.
        if (!filename.toLowerCase().endsWith(".png")) {
            filename = filename + ".png";
        }

        // Example: "Seer.png" gives the base "seer", so the candidates are "seer.png" and then
        // "voyante.png".
        String baseName = filename.substring(0, filename.length() - 4).toLowerCase();
        List<String> candidates = new ArrayList<>();
        candidates.add(filename.toLowerCase());

        switch (baseName) {
            case "wolf":
            case "werewolf":
            case "loup_garou":
            case "loup":
                candidates.add("loup.png");
                break;
            case "villager":
            case "villageois":
            case "villagoies":
                candidates.add("villageois.png");
                candidates.add("villagoies.png");
                break;
            case "seer":
            case "voyante":
                candidates.add("voyante.png");
                break;
            case "witch":
            case "sorciere":
                candidates.add("sorciere.png");
                break;
            case "hunter":
            case "chasseur":
                candidates.add("chasseur.png");
                break;
            case "little_girl":
            case "petite_fille":
                candidates.add("petite_fille.png");
                break;
            case "fox":
            case "renard":
                candidates.add("renard.png");
                break;
            case "crow":
            case "raven":
            case "corbeau":
                candidates.add("corbeau.png");
                break;
            case "cupid":
            case "cupidon":
                candidates.add("cupidon.png");
                break;
            case "flute_player":
            case "joueur_flute":
            case "piper":
                candidates.add("joueur_flute.png");
                break;
            case "white_wolf":
            case "loup_blanc":
                candidates.add("loup_blanc.png");
                break;
            case "angel":
            case "ange":
                candidates.add("ange.png");
                break;
            case "elder":
            case "ancien":
                candidates.add("ancien.png");
                break;
            case "infect_father":
            case "infect_pere":
                candidates.add("infect_pere.png");
                break;
            case "thief":
            case "voleur":
            case "voleur_card":
                candidates.add("voleur.png");
                candidates.add("voleur_card.png");
                break;
            case "card_dealer":
            case "tireur_de_carte":
                candidates.add("tireur_de_carte.png");
                break;
            case "bear_tamer":
            case "montreur_ours":
            case "monteur_dours":
            case "montreur_dours":
            case "montreur_d_ours":
                candidates.add("montreur_ours.png");
                candidates.add("monteur_dours.png");
                candidates.add("montreur_d_ours.png");
                break;
        }

        // Candidates are tried in order inside the mod's resources; the first one that exists wins
        // and is cached without any download.
        for (String cand : candidates) {
            class_2960 localId = class_2960.method_60655("velneza", "textures/gui/loupgarou/roles/" + cand);
            try {
                if (class_310.method_1551()
                        .method_1478()
                        .method_14486(localId)
                        .isPresent()) {
                    cache.put(normalizedUrl, localId);
                    return localId;
                }
            } catch (Exception ignored) {}
        }

        // add returns false when a load for this URL is already in flight, so only the first
        // caller queues it.
        if (!downloading.add(normalizedUrl)) return null;

        String finalUrlStr;
        if (urlStr.startsWith("http")) {
            finalUrlStr = urlStr;
        } else {
            // Relative paths are joined to the client's base URL with exactly one slash, and the
            // original string, query included, is what gets downloaded.
            finalUrlStr = LoupGarouClient.getBaseUrl() + (urlStr.startsWith("/") ? "" : "/") + urlStr;
        }

        String cacheKey = normalizedUrl;
        boolean queued = LOADS.request(cacheKey, () -> {
            // The loader blocks on the download and decodes the file; a missing file becomes an
            // IOException, which reaches the error callback.
            Path path = AssetPersistenceManager.getOrDownload("roles", finalUrlStr).join();
            if (path == null) throw new IOException("role_texture_unavailable");
            return BudgetedNativeImage.read(() -> Files.newInputStream(path));
        }, decoded -> {
            class_1011 image = decoded.image();
            // Decoded size at 4 bytes per pixel; for example 256 × 256 gives 262144 bytes.
            long bytes = (long) image.method_4307() * image.method_4323() * 4L;
            class_1043 texture =
                    new class_1043(decoded.transfer());
            class_2960 id = class_2960.method_60655("velneza",
                    "loupgarou_role_" + AssetPersistenceManager.getHash(finalUrlStr));
            try {
                class_310.method_1551()
                        .method_1531()
                        .method_4616(id, texture);
            } catch (Throwable error) {
                // If registration throws, the texture is closed before rethrowing, so the new
                // texture is not leaked.
                texture.close();
                throw error;
            }
            textureObjects.put(id, texture);
            cache.put(cacheKey, id);
            Long previous = textureBytes.put(cacheKey, bytes);
            // Only the difference from any earlier size for this key is added, so re-registering a
            // key does not count its bytes twice.
            nativeBytes.addAndGet(bytes - (previous == null ? 0L : previous));
            lastAccess.put(cacheKey, System.currentTimeMillis());
            downloading.remove(cacheKey);
            // Eviction runs after the new entry is recorded, so a large enough new texture can
            // push out older ones.
            evict();
        });
        // A request the queue refuses is removed from the in-flight set, so the next call can try
        // again.
        if (!queued) downloading.remove(cacheKey);

        return null;
    }

    public static void tick() {
        // Decoded images reach the registration callback in getOrLoad only through this drain, so
        // it has to be called regularly from the client.
        LOADS.drain(1, 1_000_000L);
    }

    public static int queuedLoads() {
        // Counts both loads still waiting and loads decoded but not yet drained.
        return LOADS.queued() + LOADS.ready();
    }

    public static long dynamicBytes() {
        return nativeBytes.get();
    }

    private static void evict() {
        class_310 client = class_310.method_1551();
        // Example: with 4 MiB images (1024 × 1024), a 17th one exceeds 64 MiB, so one older entry
        // is evicted even though fewer than 64 textures are cached.
        while (textureBytes.size() > MAX_TEXTURES
                || nativeBytes.get() > MAX_NATIVE_BYTES) {
            // The oldest access time is chosen; bundled entries touched by getOrLoad are in
            // lastAccess too and can be picked and removed without freeing any bytes.
            String oldest = lastAccess.entrySet().stream()
                    .min(Map.Entry.comparingByValue())
                    .map(Map.Entry::getKey)
                    .orElse(null);
            if (oldest == null) break;
            class_2960 id = cache.remove(oldest);
            lastAccess.remove(oldest);
            Long bytes = textureBytes.remove(oldest);
            if (bytes != null) nativeBytes.addAndGet(-bytes);
            class_1043 texture = id == null
                    ? null : textureObjects.remove(id);
            // With a client available, the texture manager destroys the texture; otherwise it is
            // closed directly.
            if (id != null && client != null) {
                client.method_1531().method_4615(id);
            } else if (texture != null) {
                texture.close();
            }
        }
    }
}
