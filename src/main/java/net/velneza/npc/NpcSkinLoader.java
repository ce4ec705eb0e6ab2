/*
 * Maps skin URLs to texture identifiers and hands back a caller-supplied fallback until a skin is
 * ready. Bundled mappings and metadata are read once from JSON resources into shared static maps.
 * getOrDefault then returns a cached identifier, or skips the URL for 30000 ms after a failure, or
 * passes the URL to the LOADS queue through request. request's second lambda takes the decoded
 * image, registers a texture for downloaded skins and updates the model, height, byte and access
 * maps. evictDynamicTextures then trims by count and by total bytes, and clear, forceReload and
 * removeDynamic undo these entries.
 */
package net.velneza.npc;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import net.velneza.config.VelneZaConfig;
import net.velneza.social.SocialPlayerSkinResolver;
import net.velneza.util.AssetPersistenceManager;
import net.velneza.util.BoundedResourceQueue;
import net.velneza.util.BudgetedNativeImage;
import net.velneza.util.ClientPerfTelemetry;
import net.minecraft.class_1011;
import net.minecraft.class_1043;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_8685;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class NpcSkinLoader {
    private static final Logger LOGGER = LoggerFactory.getLogger("NpcSkinLoader");
    /**
     * Identifier per requested URL: bundled entries point at textures/npc_skins paths, downloaded
     * ones at npc_skin_ plus a hash unless an identifier was already stored for that URL.
     */
    private static final Map<String, class_2960> LOADED_SKINS = new ConcurrentHashMap<>();
    private static final Map<String, class_8685.class_7920> LOADED_MODELS = new ConcurrentHashMap<>();
    private static final Map<String, Integer> LOADED_HEIGHTS = new ConcurrentHashMap<>();
    /**
     * Filled only on the downloaded path; markAccess and removeDynamic use it to tell registered
     * textures from bundled ones, which never appear here.
     */
    private static final Map<String, class_1043> TEXTURE_OBJECTS = new ConcurrentHashMap<>();
    private static final Map<String, Long> LAST_ACCESS = new ConcurrentHashMap<>();
    private static final Map<String, Long> TEXTURE_BYTES = new ConcurrentHashMap<>();
    /**
     * Millisecond time of the latest failure per URL, read by getOrDefault to hold back new
     * requests and by failure to limit warnings.
     */
    private static final Map<String, Long> FAILED_ATTEMPTS = new ConcurrentHashMap<>();
    private static final Map<String, String> LOCAL_MAPPINGS = new ConcurrentHashMap<>();
    /**
     * Running sum of the TEXTURE_BYTES values, kept equal by adding differences and subtracting on
     * removal.
     */
    private static final AtomicLong DYNAMIC_TEXTURE_BYTES = new AtomicLong();
    /**
     * Eviction limits: more than 256 registered textures or more than 134217728 estimated bytes
     * triggers removal.
     */
    private static final int MAX_DYNAMIC_SKINS = 256;
    private static final long MAX_DYNAMIC_SKIN_BYTES = 128L * 1024L * 1024L;
    /**
     * Set even when loading throws, so a broken resource is not re-read on every call; only clear
     * resets it.
     */
    private static volatile boolean mappingsLoaded;
    /**
     * The numbers 2 and 128 are passed unchanged, and failure is supplied as the callback taking a
     * URL and a Throwable.
     */
    private static final BoundedResourceQueue<BudgetedNativeImage> LOADS = new BoundedResourceQueue<>(
            "VelneZa-SkinDecode", 2, 128, NpcSkinLoader::failure);

    public static void initialize() {
        loadMappings();
    }

    /**
     * Synchronized together with the flag check so concurrent first callers parse the resources
     * once. Every mapping lands in LOCAL_MAPPINGS, but only files also named in the metadata get a
     * model, height and identifier up front; the rest are still loaded through request using the
     * bundled file.
     */
    private static synchronized void loadMappings() {
        if (mappingsLoaded) return;
        try (InputStream input = NpcSkinLoader.class.getResourceAsStream(
                "/assets/velneza/textures/npc_skins/skin_mappings.json");
             InputStream metaInput = NpcSkinLoader.class.getResourceAsStream(
                     "/assets/velneza/data/npc_skin_metadata.json")) {
            // A missing metadata resource becomes an empty object, so mappings still load, just
            // without prefilled entries.
            JsonObject metadata = metaInput == null ? new JsonObject()
                    : JsonParser.parseReader(new InputStreamReader(metaInput, StandardCharsets.UTF_8))
                            .getAsJsonObject();
            if (input != null) {
                JsonObject mappings = JsonParser.parseReader(new InputStreamReader(input, StandardCharsets.UTF_8))
                        .getAsJsonObject();
                mappings.entrySet().forEach(entry -> {
                    String url = entry.getKey();
                    String file = entry.getValue().getAsString();
                    LOCAL_MAPPINGS.put(url, file);
                    if (metadata.has(file)) {
                        JsonObject row = metadata.getAsJsonObject(file);
                        // A model name unknown to valueOf throws out of forEach into the catch,
                        // keeping entries already stored and skipping the rest.
                        LOADED_MODELS.put(url, class_8685.class_7920.valueOf(row.get("model").getAsString()));
                        LOADED_HEIGHTS.put(url, row.get("height").getAsInt());
                        LOADED_SKINS.put(url, class_2960.method_60655(
                                "velneza", "textures/npc_skins/" + file));
                    }
                });
            }
            mappingsLoaded = true;
        } catch (Exception error) {
            mappingsLoaded = true;
            LOGGER.error("Skin metadata initialization failed: {}", error.getMessage());
        }
    }
    /**
     * Never blocks: a first call for an unloaded URL queues a load and returns fallback, and a
     * later call after the consumer has run returns the stored identifier.
     */
    public static class_2960 getOrDefault(String url, class_2960 fallback) {
        if (url == null || url.isBlank()) {
            return fallback;
        }
        // Resolved directly without caching or queuing, e.g. asset:velneza:textures/a.png becomes
        // the velneza identifier textures/a.png.
        if (url.startsWith("asset:velneza:")) {
            String path = url.substring("asset:velneza:".length());
            // Security: Validate path to prevent traversal
            if (path.contains("..") || !path.startsWith("textures/") || !path.endsWith(".png")) {
                return fallback;
            }
            try {
                // method_60655 can throw for a path it rejects, which also yields fallback.
                return class_2960.method_60655("velneza", path);
            } catch (Exception e) {
                return fallback;
            }
        }
        if (!mappingsLoaded) loadMappings();
        class_2960 ready = LOADED_SKINS.get(url);
        if (ready != null) {
            markAccess(url);
            return ready;
        }
        // A failure recorded at 100000 blocks requests until 130000; with no record the default 0
        // makes the gap large enough to proceed.
        if (System.currentTimeMillis() - FAILED_ATTEMPTS.getOrDefault(url, 0L) < 30000L) {
            return fallback;
        }
        request(url, false);
        return fallback;
    }

    /**
     * refresh skips the bundled file and calls AssetPersistenceManager.refresh instead of
     * getOrDownload. A URL starting with / is joined to the configured backend base after one
     * trailing slash is removed, so the joint has a single slash. The maps stay keyed by the
     * original url.
     */
    private static void request(String url, boolean refresh) {
        String local = LOCAL_MAPPINGS.get(url);
        String absolute = url;
        if (url.startsWith("/")) {
            absolute = VelneZaConfig.getResolvedNpcBackendUrl().replaceAll("/$", "") + url;
        }
        // absolute is reassigned above, so the lambda captures this final copy.
        String sourceUrl = absolute;
        LOADS.request(url, () -> {
            if (local != null && !refresh) {
                return BudgetedNativeImage.read(() -> {
                    InputStream input = NpcSkinLoader.class.getResourceAsStream(
                            "/assets/velneza/textures/npc_skins/" + local);
                    if (input == null) {
                        throw new IOException("local_skin_missing");
                    }
                    return input;
                });
            }
            // join waits for the download on whatever thread runs this loader lambda.
            Path path = (refresh
                    ? AssetPersistenceManager.refresh("skins", sourceUrl)
                    : AssetPersistenceManager.getOrDownload(
                    "skins", sourceUrl)).join();
            if (path == null) {
                throw new IOException("skin_download_failed");
            }
            return BudgetedNativeImage.read(() -> Files.newInputStream(path));
        }, decoded -> {
            // For bundled skins only model and height come from the decoded image; the texture is
            // addressed by its resource path, so nothing is registered or counted against the byte
            // limits.
            class_1011 image = decoded.image();
            class_8685.class_7920 model = detectModel(image);
            int height = image.method_4323();
            if (local != null && !refresh) {
                LOADED_MODELS.put(url, model);
                LOADED_HEIGHTS.put(url, height);
                LOADED_SKINS.put(url, class_2960.method_60655(
                        "velneza", "textures/npc_skins/" + local));
                FAILED_ATTEMPTS.remove(url);
                return;
            }
            class_1011 rawImage = decoded.transfer();
            // Only an image whose method_4307 is 64 and method_4323 is 32 goes through
            // remapLegacy32; any other image is used as is.
            class_1011 finalImage = rawImage.method_4307() == 64
                    && rawImage.method_4323() == 32
                    ? remapLegacy32(rawImage)
                    : rawImage;
            int finalHeight = finalImage.method_4323();
            // Four bytes per pixel, e.g. 64 and 64 give 64*64*4 = 16384.
            long bytes = (long) finalImage.method_4307()
                    * finalHeight * 4L;
            // Reusing a stored identifier makes a refresh re-register under the identifier callers
            // already hold.
            class_2960 id = LOADED_SKINS.getOrDefault(url,
                    class_2960.method_60655("velneza", "npc_skin_" +
                            AssetPersistenceManager.getHash(url)));
            class_1043 texture = new class_1043(finalImage);
            // If registration throws, the texture is closed and the error rethrown before any map
            // is touched.
            try {
                class_310.method_1551().method_1531().method_4616(id, texture);
            } catch (Throwable error) {
                texture.close();
                throw error;
            }
            TEXTURE_OBJECTS.put(url, texture);
            LOADED_MODELS.put(url, model);
            LOADED_HEIGHTS.put(url, finalHeight);
            LOADED_SKINS.put(url, id);
            // Adding the difference from the previous size keeps the total exact, e.g. replacing
            // 16384 with 16384 adds 0.
            Long old = TEXTURE_BYTES.put(url, bytes);
            DYNAMIC_TEXTURE_BYTES.addAndGet(bytes -
                    (old == null ? 0L : old));
            LAST_ACCESS.put(url, System.currentTimeMillis());
            FAILED_ATTEMPTS.remove(url);
            evictDynamicTextures();
        });
    }

    /**
     * Each call drains the queue with arguments 1 and 1_000_000, and the finally block reports the
     * processed count under tick.skin_registration even if drain throws.
     */
    public static void tickRegistrationQueue() {
        long measured =
                ClientPerfTelemetry.begin();
        int processed = 0;
        try {
            processed = LOADS.drain(1, 1_000_000L);
        } finally {
            ClientPerfTelemetry.end(
                    "tick.skin_registration", measured,
                    processed);
        }
    }

    public static int queuedLoads() {
        return LOADS.queued();
    }

    public static int pendingImages() {
        return LOADS.active();
    }

    public static long dynamicBytes() {
        return DYNAMIC_TEXTURE_BYTES.get();
    }

    /**
     * Entries older than 30000 ms are pruned first. If 512 or more still remain, one key in
     * iteration order is dropped, and ConcurrentHashMap gives no age order for that. A warning is
     * logged only when the URL has no record or its record is at least 30000 ms old, so repeats
     * inside that window stay silent.
     */
    private static void failure(String url,
                                Throwable error) {
        long now = System.currentTimeMillis();
        FAILED_ATTEMPTS.entrySet().removeIf(entry ->
                now - entry.getValue() > 30000L);
        if (FAILED_ATTEMPTS.size() >= 512) {
            FAILED_ATTEMPTS.keySet().stream()
                    .findFirst()
                    .ifPresent(FAILED_ATTEMPTS::remove);
        }
        Long old = FAILED_ATTEMPTS.put(url, now);
        if (old == null || now - old >= 30000L) {
            LOGGER.warn("Skin load deferred for {}: {}",
                    url, error.getMessage());
        }
    }

    /**
     * The pixel at (42, 48) is read only when method_4323 is not 32, method_4307 exceeds 42 and
     * method_4323 exceeds 48. There, a zero top byte gives field_41122 and any other value
     * field_41123, which is also returned in every other case.
     */
    private static class_8685.class_7920 detectModel(class_1011 image) {
        if (image.method_4323() != 32 && image.method_4307() > 42 && image.method_4323() > 48) {
            return image.method_4315(42, 48) >>> 24 == 0 ? class_8685.class_7920.field_41122 : class_8685.class_7920.field_41123;
        }
        return class_8685.class_7920.field_41123;
    }

    /**
     * Unlike getOrDefault this never queues a load, so an unloaded URL gives null.
     */
    public static class_2960 getSkin(String url) { markAccess(url); return url == null ? null : LOADED_SKINS.get(url); }
    public static class_8685.class_7920 getModel(String url) { return url == null ? class_8685.class_7920.field_41123 : LOADED_MODELS.getOrDefault(url, class_8685.class_7920.field_41123); }
    public static int getHeight(String url) { return url == null ? 64 : LOADED_HEIGHTS.getOrDefault(url, 64); }
    /**
     * Keeps loaded textures but drops failure times, so the next getOrDefault retries failed URLs
     * at once.
     */
    public static void onConnectionClosed() { LOADS.invalidate(); SocialPlayerSkinResolver.clearResolvedCache(); FAILED_ATTEMPTS.clear(); }
    /**
     * Textures and identifiers are snapshotted before the maps are cleared so disposal can run
     * later on the client's executor. Resetting mappingsLoaded makes the next getOrDefault re-read
     * the bundled JSON.
     */
    public static void clear() {
        LOADS.invalidate();
        SocialPlayerSkinResolver.clearResolvedCache();
        Map<String, class_1043> textures = new HashMap<>(TEXTURE_OBJECTS);
        Map<String, class_2960> ids = new HashMap<>(LOADED_SKINS);
        TEXTURE_OBJECTS.clear(); LOADED_SKINS.clear(); LOADED_MODELS.clear(); LOADED_HEIGHTS.clear(); LAST_ACCESS.clear(); TEXTURE_BYTES.clear(); DYNAMIC_TEXTURE_BYTES.set(0); FAILED_ATTEMPTS.clear(); LOCAL_MAPPINGS.clear(); mappingsLoaded = false;

        class_310 client = class_310.method_1551();
        Runnable dispose = () -> textures.forEach((url, texture) -> {
            class_2960 id = ids.get(url);
            // Textures with an identifier and a client are released through method_4615; the
            // others are closed directly.
            if (client == null || id == null) texture.close(); else client.method_1531().method_4615(id);
        });
        if (client != null) client.execute(dispose); else dispose.run();
    }
    /**
     * invalidate is called without the URL. LOCAL_MAPPINGS is kept, so a bundled URL is read from
     * its bundled file again on the next getOrDefault.
     */
    public static void forceReload(String url) {
        if (url == null || url.isBlank()) return;
        LOADS.invalidate();
        removeDynamic(url);
        LOADED_SKINS.remove(url); LOADED_MODELS.remove(url); LOADED_HEIGHTS.remove(url); FAILED_ATTEMPTS.remove(url);
    }

    /**
     * Skips the failure check, and the current identifier stays served until the consumer replaces
     * it.
     */
    public static void refreshInBackground(String url) {
        if (url == null || url.isBlank()) return;
        request(url, true);
    }

    /**
     * Writes at most once per second per URL: accesses at 5000 and 5600 keep 5000. URLs without a
     * registered texture are not tracked.
     */
    private static void markAccess(String url) {
        if (url == null || !TEXTURE_OBJECTS.containsKey(url)) return;
        long now = System.currentTimeMillis();
        if (now - LAST_ACCESS.getOrDefault(url, 0L) >= 1000L) LAST_ACCESS.put(url, now);
    }

    /**
     * Bundled entries have no texture object, so for them only map entries are dropped. Registered
     * ones are released through method_4615 on the client executor when a client and identifier
     * exist, else closed directly.
     */
    private static void removeDynamic(String url) {
        class_1043 texture = TEXTURE_OBJECTS.remove(url);
        class_2960 id = LOADED_SKINS.remove(url);
        LAST_ACCESS.remove(url);
        LOADED_MODELS.remove(url);
        LOADED_HEIGHTS.remove(url);
        Long bytes = TEXTURE_BYTES.remove(url);
        if (bytes != null) DYNAMIC_TEXTURE_BYTES.addAndGet(-bytes);
        if (texture == null) return;
        class_310 client = class_310.method_1551();
        if (client == null || id == null) texture.close();
        else client.execute(() -> client.method_1531().method_4615(id));
    }

    /**
     * Removes the URL with the smallest access time first; the break stops the loop once
     * LAST_ACCESS is empty.
     */
    private static void evictDynamicTextures() {
        while (TEXTURE_OBJECTS.size() > MAX_DYNAMIC_SKINS || DYNAMIC_TEXTURE_BYTES.get() > MAX_DYNAMIC_SKIN_BYTES) {
            String oldest = LAST_ACCESS.entrySet().stream().min(Map.Entry.comparingByValue()).map(Map.Entry::getKey).orElse(null);
            if (oldest == null) break;
            removeDynamic(oldest);
        }
    }

    /**
     * Copies all of src into dst with method_4317, then writes twelve rectangles from rows 16 to
     * 31 into rows 48 to 63. src is closed, so callers must use only the returned image.
     */
    private static class_1011 remapLegacy32(class_1011 src) {
        class_1011 dst = new class_1011(src.method_4318(), 64, 64, true);
        dst.method_4317(src);
        copyRect(src, dst, 4,16,20,48,4,4,true); copyRect(src, dst, 8,16,24,48,4,4,true);
        copyRect(src, dst, 0,20,24,52,4,12,true); copyRect(src, dst, 4,20,20,52,4,12,true);
        copyRect(src, dst, 8,20,16,52,4,12,true); copyRect(src, dst, 12,20,28,52,4,12,true);
        copyRect(src, dst, 44,16,36,48,4,4,true); copyRect(src, dst, 48,16,40,48,4,4,true);
        copyRect(src, dst, 40,20,40,52,4,12,true); copyRect(src, dst, 44,20,36,52,4,12,true);
        copyRect(src, dst, 48,20,32,52,4,12,true); copyRect(src, dst, 52,20,44,52,4,12,true);
        src.close(); return dst;
    }
    /**
     * With flip the source columns run backwards: width 4 and sx 4 read columns 7, 6, 5, 4 for
     * destination offsets 0 to 3.
     */
    private static void copyRect(class_1011 src, class_1011 dst, int sx, int sy, int dx, int dy, int width, int height, boolean flip) {
        for (int y=0;y<height;y++) for (int x=0;x<width;x++) {
            int nx = flip ? sx + width - 1 - x : sx + x;
            dst.method_4305(dx+x, dy+y, src.method_4315(nx, sy+y));
        }
    }
}
