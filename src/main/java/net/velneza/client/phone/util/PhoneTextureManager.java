/*
 * Loads images from local files or from the backend's social media endpoint on background threads,
 * decodes them, and hands them to the client thread, where register turns them into textures
 * cached by a string key. Callers poll: a getOrLoad call returns the cached id if one exists,
 * otherwise starts at most one load for that key and returns null until a later call finds the
 * result. PENDING blocks duplicate in-flight keys and caps them at 24, a two-permit semaphore
 * limits concurrent decoding, and access times plus byte estimates drive least-recently-used
 * eviction beyond 96 textures or 96 MiB. clearCache bumps a generation counter so loads started
 * before it are discarded when they finish.
 */
package net.velneza.client.phone.util;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Semaphore;
import java.util.concurrent.atomic.AtomicLong;

import net.velneza.client.session.SessionManager;
import net.velneza.config.VelneZaConfig;
import net.velneza.util.HttpExecutor;
import net.velneza.util.VelneZaDiagnostics;
import net.velneza.util.VelneZaHttpRequests;
import net.velneza.util.SharedHttpClient;
import net.minecraft.class_1011;
import net.minecraft.class_1043;
import net.minecraft.class_1060;
import net.minecraft.class_2960;
import net.minecraft.class_310;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PhoneTextureManager {

    private static final Logger LOGGER = LoggerFactory.getLogger("PhoneTextureManager");
    /**
     * Maps a cache key to its registered id. Screenshot keys are absolute file paths, and backend
     * keys carry a prefix such as "social:" or "social-video-preview:". Entries are added only in
     * register.
     */
    private static final Map<String, class_2960> LOADED_TEXTURES = new ConcurrentHashMap<>();
    /**
     * Holds the two image measures read in register, stored as {method_4307, method_4323} under
     * the same key as LOADED_TEXTURES. Eviction removes them.
     */
    private static final Map<String, int[]> TEXTURE_DIMENSIONS = new ConcurrentHashMap<>();
    /**
     * Keys with a load in flight. A key is added before work starts and removed on every failure
     * path and in register's finally block, so the same key is never fetched twice at once.
     */
    private static final Set<String> PENDING = ConcurrentHashMap.newKeySet();

    // Registered texture objects by id, kept so they can be closed directly
    // when no texture manager is available.
    private static final Map<class_2960, class_1043> TEXTURE_OBJECTS = new ConcurrentHashMap<>();
    /**
     * Registration time or throttled last-use time per key, in milliseconds. Eviction removes the
     * key with the smallest value first.
     */
    private static final Map<String, Long> LAST_ACCESS = new ConcurrentHashMap<>();
    /**
     * Byte estimate per id, subtracted from LOADED_NATIVE_BYTES when that id is evicted.
     */
    private static final Map<class_2960, Long> TEXTURE_BYTES = new ConcurrentHashMap<>();
    /**
     * Captured when a load starts and compared in register, so a clearCache in between makes the
     * result get dropped.
     */
    private static final AtomicLong CACHE_GENERATION = new AtomicLong();
    private static final AtomicLong LOADED_NATIVE_BYTES = new AtomicLong();
    /**
     * Two permits, held on executor threads while a file or response body is decoded, and released
     * in finally.
     */
    private static final Semaphore DECODE_LIMIT = new Semaphore(2);

    private static final int MAX_PENDING_TEXTURES = 24;
    private static final int MAX_LOADED_TEXTURES = 96;
    /**
     * 100,663,296 bytes. At the 4-bytes-per-pixel estimate used in register, that fits 24 textures
     * of 1024x1024 (4,194,304 bytes each).
     */
    private static final long MAX_NATIVE_TEXTURE_BYTES = 96L * 1024L * 1024L;
    private static final long ACCESS_REFRESH_MS = 1_000L;

    /**
     * Running sum of register's estimates, lowered by eviction and reset to zero by clearCache.
     */
    public static long dynamicBytes() {
        return LOADED_NATIVE_BYTES.get();
    }

    /**
     * Looks up the "social:"-prefixed key first, then the raw id, which is the form screenshot
     * paths are stored under. Returns the stored array itself, or null when nothing is cached.
     */
    public static int[] getDimensions(String mediaId) {
        if (mediaId == null || mediaId.isBlank()) {
            return null;
        }

        int[] dimensions = TEXTURE_DIMENSIONS.get("social:" + mediaId);

        if (dimensions != null) {
            return dimensions;
        }

        return TEXTURE_DIMENSIONS.get(mediaId);
    }

    /**
     * Returns null while the load runs, when the file is missing, or when 24 loads are already
     * pending, so the caller must keep calling.
     */
    public static class_2960 getOrLoadScreenshot(File file) {
        String path = file.getAbsolutePath();

        class_2960 existing = LOADED_TEXTURES.get(path);

        if (existing != null) {
            markAccess(path);
            return existing;
        }

        if (!file.exists()) return null;
        // Checks the size cap first. add returns false when this path is already in flight, which
        // stops a duplicate load.
        if (PENDING.size() >= MAX_PENDING_TEXTURES || !PENDING.add(path)) return null;

        // Read before the async work, so a clearCache during the disk read makes register discard
        // the image.
        long generation = CACHE_GENERATION.get();

        CompletableFuture.runAsync(
                () -> {

                    // Blocks the executor thread until one of the two decode permits is free.
                    DECODE_LIMIT.acquireUninterruptibly();

                    try {

                        class_1011 img = null;

                        // ── try the embedded preview image of a video file first ──
                        String lower = path.toLowerCase(Locale.ROOT);
                        // The header read here is an 8-byte magic, five skipped ints, an int
                        // preview length and a skipped long, which puts the preview bytes at
                        // offset 40. Only lengths from 1 to 10,000,000 are read.
                        if (lower.endsWith(".lwvideo")) {
                            try (DataInputStream dis = new DataInputStream(
                                    new BufferedInputStream(new FileInputStream(file)))) {
                                byte[] magic = new byte[8];
                                dis.readFully(magic);
                                String ascii = new String(magic, StandardCharsets.US_ASCII);
                                if (ascii.startsWith("LWVIDEO")) {
                                    dis.readInt(); dis.readInt();
                                    dis.readInt(); dis.readInt();
                                    dis.readInt();
                                    int pngLen = dis.readInt();
                                    dis.readLong();
                                    if (pngLen > 0 && pngLen <= 10_000_000) {
                                        byte[] png = new byte[pngLen];
                                        dis.readFully(png);
                                        try (var bais = new ByteArrayInputStream(png)) {
                                            img = class_1011.method_4309(bais);
                                        }
                                    }
                                }
                            } catch (Throwable e) {
                                // header read failed, fall through to a plain image read
                            }
                        }

                        // ── fallback: read the file itself as an image ──
                        if (img == null) {
                            // Also reached when the video header or its preview could not be read.
                            // An exception here goes to the outer catch, which logs it and clears
                            // the pending key.
                            try (InputStream is = new FileInputStream(file)) {
                                img = class_1011.method_4309(is);
                            }
                        }

                        if (img == null) {
                            PENDING.remove(path);
                            return;
                        }

                        class_1011 finalImg = img;
                        class_310 client = class_310.method_1551();

                        // With no client instance nothing will take ownership of the image, so it
                        // is closed here.
                        if (client == null) {
                            finalImg.close();
                            PENDING.remove(path);
                            return;
                        }

                        // Registration runs on the client thread. The nanoTime suffix gives each
                        // screenshot load its own id.
                        client.execute(
                                () -> register(
                                        path,
                                        finalImg,
                                        generation,
                                        class_2960.method_60655(
                                                "velneza",
                                                "screenshot_"
                                                        + System.nanoTime()
                                        )
                                )
                        );

                    } catch (Exception e) {
                        LOGGER.error("[PhoneTextureManager] Disk read failed for {}: {}", path, e.getMessage());
                        PENDING.remove(path);
                    } finally {
                        DECODE_LIMIT.release();
                    }
                },
                HttpExecutor.INSTANCE
        );

        return null;
    }

    public static class_2960 getOrLoadSocialMedia(String mediaId) {
        return getOrLoadSocialImage(mediaId, false);
    }

    public static class_2960 getOrLoadSocialVideoPreview(String mediaId) {
        return getOrLoadSocialImage(mediaId, true);
    }

    /**
     * Accepts only segment indexes 0 through 6. For mediaId "abc", segment 2 and economy, the key
     * is "social-video-segment:economy:2:abc" and the suffix is "/video-segments/economy/2".
     * Economy and balanced copies of a segment are therefore cached separately, each with a 30 s
     * timeout and a 16 MiB cap.
     */
    public static class_2960 getOrLoadSocialVideoSegment(String mediaId, int segmentIndex, boolean economy) {
        if (mediaId == null || mediaId.isBlank() || segmentIndex < 0 || segmentIndex > 6) {
            return null;
        }

        String quality = economy ? "economy" : "balanced";
        return getOrLoadSocialRoute(
                mediaId,
                "social-video-segment:" + quality + ":" + segmentIndex + ":" + mediaId,
                "/video-segments/" + quality + "/" + segmentIndex,
                30,
                16 * 1024 * 1024
        );
    }

    private static class_2960 getOrLoadSocialImage(String mediaId, boolean preview) {

        if (mediaId == null || mediaId.isBlank()) return null;

        // The full image uses the "social:" key, no suffix and a 15 s timeout. The preview uses
        // "/preview" and 30 s. Both are capped at 8 MiB.
        String key = (preview ? "social-video-preview:" : "social:") + mediaId;
        return getOrLoadSocialRoute(mediaId, key, preview ? "/preview" : "", preview ? 30 : 15, 8 * 1024 * 1024);
    }

    /**
     * Builds a GET to the resolved backend URL plus "/api/social/media/", the URL-encoded media id
     * and the suffix. It always returns null unless the key is already cached.
     */
    private static class_2960 getOrLoadSocialRoute(
            String mediaId,
            String key,
            String suffix,
            int timeoutSeconds,
            int maxBytes
    ) {
        class_2960 existing = LOADED_TEXTURES.get(key);
        if (existing != null) {
            markAccess(key);
            return existing;
        }
        if (PENDING.size() >= MAX_PENDING_TEXTURES || !PENDING.add(key)) return null;

        long generation = CACHE_GENERATION.get();
        String actor = SessionManager.getAuthenticatedPlayerUuid();
        String session = SessionManager.getSessionKey();
        // Without both a player UUID and a session key no request is sent, and the pending entry
        // is removed so a later call can try again.
        if (actor == null || actor.isBlank() || session == null || session.isBlank()) {
            PENDING.remove(key);
            return null;
        }

        try {
            HttpRequest request = VelneZaHttpRequests.newBuilder()
                    .uri(URI.create(VelneZaConfig.getResolvedBackendUrl()
                            + "/api/social/media/" + URLEncoder.encode(mediaId, StandardCharsets.UTF_8)
                            + suffix))
                    .timeout(Duration.ofSeconds(timeoutSeconds))
                    .header("Accept", "image/png,image/jpeg,image/webp")
                    .header("X-Player-UUID", actor)
                    .header("X-Session-Key", session)
                    .GET()
                    .build();

            SharedHttpClient.INSTANCE
                    .sendAsync(request, HttpResponse.BodyHandlers.ofByteArray())
                    .thenAcceptAsync(response -> {
                        DECODE_LIMIT.acquireUninterruptibly();

                        try {
                            byte[] bytes = response.body();
                            // Non-2xx responses, empty bodies and bodies over maxBytes are
                            // dropped. The size is checked only after the whole body has arrived.
                            if (response.statusCode() < 200 || response.statusCode() >= 300
                                    || bytes == null || bytes.length == 0 || bytes.length > maxBytes) {
                                PENDING.remove(key);
                                return;
                            }

                            class_1011 image;
                            try (InputStream in = new ByteArrayInputStream(bytes)) {
                                image = class_1011.method_4309(in);
                            }

                            class_310 client = class_310.method_1551();
                            if (client == null) {
                                image.close();
                                PENDING.remove(key);
                                return;
                            }

                            // The id is the unsigned decimal of the key's hashCode, so the same
                            // key always maps to the same id.
                            client.execute(() -> register(
                                    key,
                                    image,
                                    generation,
                                    class_2960.method_60655(
                                            "velneza",
            "phone_media_" + Integer.toUnsignedString(key.hashCode())
                                    )
                            ));
                        } catch (Exception decodeError) {
                            PENDING.remove(key);
                            LOGGER.warn("[PhoneTextureManager] Social media decode failed: {}",
                                    decodeError.getMessage());
                        } finally {
                            DECODE_LIMIT.release();
                        }
                    }, HttpExecutor.INSTANCE)
                    .exceptionally(failure -> {
                        // Covers send failures such as timeouts and connection errors, plus
                        // anything thrown outside the callback's own catch. It clears the pending
                        // key so a retry is possible.
                        PENDING.remove(key);
                        return null;
                    });
        } catch (Exception error) {
            // Reached when URI.create or the request builder throws, for example on a malformed
            // backend URL.
            PENDING.remove(key);
        }

        return null;
    }

    /**
     * Runs on the client thread. The image becomes owned by the texture only once registration
     * completes, and in every other case the finally block closes it and frees the key.
     */
    private static void register(String key, class_1011 image, long generation, class_2960 id) {
        boolean registered = false;

        try {
            // A stale generation means clearCache ran after this load began, so the image is
            // dropped.
            if (generation != CACHE_GENERATION.get()) return;

            class_2960 existing = LOADED_TEXTURES.get(key);
            // An existing entry is kept, and the new image is closed in finally.
            if (existing != null) return;

            class_1043 texture = new class_1043(image);
            // Estimates the two measures multiplied together times 4, with a minimum of 1. For
            // example, 1920 by 1080 gives 8,294,400 bytes.
            long estimatedBytes = Math.max(1L, (long) image.method_4307() * image.method_4323() * 4L);
            class_310.method_1551().method_1531().method_4616(id, texture);
            TEXTURE_OBJECTS.put(id, texture);
            TEXTURE_BYTES.put(id, estimatedBytes);
            TEXTURE_DIMENSIONS.put(key, new int[]{image.method_4307(), image.method_4323()});
            LOADED_NATIVE_BYTES.addAndGet(estimatedBytes);
            LOADED_TEXTURES.put(key, id);
            LAST_ACCESS.put(key, System.currentTimeMillis());
            registered = true;
            // Runs after the new entry is in place. Its fresh timestamp means it is chosen last,
            // but a single texture over 96 MiB still empties the cache, itself included.
            evictOldTextures();
        } catch (Exception error) {
            LOGGER.warn("[PhoneTextureManager] Social media GPU upload failed: {}", error.getMessage());
        } finally {
            PENDING.remove(key);
            if (!registered) image.close();
        }
    }

    /**
     * Each pass scans all of LAST_ACCESS for the oldest key. That key is removed from every map
     * and its byte estimate subtracted, then its id is released through the texture manager.
     * Failures are only logged at debug level.
     */
    private static void evictOldTextures() {
        class_310 client = class_310.method_1551();

        while (LOADED_TEXTURES.size() > MAX_LOADED_TEXTURES
                || LOADED_NATIVE_BYTES.get() > MAX_NATIVE_TEXTURE_BYTES) {
            String oldest = LAST_ACCESS.entrySet().stream()
                    .min(Map.Entry.comparingByValue())
                    .map(Map.Entry::getKey)
                    .orElse(null);

            // Stops when no timed keys remain, even if a limit is still exceeded, so the loop
            // cannot spin forever.
            if (oldest == null) return;

            class_2960 id = LOADED_TEXTURES.remove(oldest);
            LAST_ACCESS.remove(oldest);
            TEXTURE_DIMENSIONS.remove(oldest);
            // A key with no registered id has nothing to release or subtract.
            if (id == null) continue;

            TEXTURE_OBJECTS.remove(id);
            Long bytes = TEXTURE_BYTES.remove(id);
            if (bytes != null) LOADED_NATIVE_BYTES.addAndGet(-bytes);

            try {
                client.method_1531().method_4615(id);
            } catch (Exception error) {
                VelneZaDiagnostics.debug("[PhoneTextureManager] Texture eviction failed for {}: {}", oldest, error.getMessage());
            }
        }
    }

    /**
     * Writes a new time only when at least 1000 ms have passed. With a previous time of 10,000, a
     * call at 10,400 changes nothing and a call at 11,000 stores 11,000, which keeps per-frame
     * lookups from writing each time.
     */
    private static void markAccess(String key) {
        long now = System.currentTimeMillis();
        Long previous = LAST_ACCESS.get(key);
        if (previous == null || now - previous >= ACCESS_REFRESH_MS) {
            LAST_ACCESS.put(key, now);
        }
    }

    public static void clearCache() {

        // Incremented before the maps are cleared, so any load finishing afterwards fails
        // register's generation check.
        CACHE_GENERATION.incrementAndGet();

        // Copies are taken first so the ids and texture objects can still be released after the
        // live maps are emptied.
        Map<String, class_2960> snapshot = new HashMap<>(LOADED_TEXTURES);
        Map<class_2960, class_1043> textureSnapshot = new HashMap<>(TEXTURE_OBJECTS);

        LOADED_TEXTURES.clear();
        TEXTURE_OBJECTS.clear();
        TEXTURE_BYTES.clear();
        LOADED_NATIVE_BYTES.set(0L);
        LAST_ACCESS.clear();
        // Clearing PENDING lets any key be requested again right away. Loads already running are
        // discarded later by the generation check.
        PENDING.clear();

        class_310 mc = class_310.method_1551();

        // With no client or texture manager, the texture objects are closed directly instead.
        if (mc == null || mc.method_1531() == null) {
            for (class_1043 texture : textureSnapshot.values()) {
                try { texture.close(); } catch (Exception ignored) {}
            }
            return;
        }

        // Releases each old id through the texture manager on the client thread, ignoring per-id
        // failures.
        mc.execute(() -> {

            class_1060 tm = mc.method_1531();

            for (class_2960 id : snapshot.values()) {
                try {
                    tm.method_4615(id);
                } catch (Exception ignored) {}
            }
        });
    }
}
