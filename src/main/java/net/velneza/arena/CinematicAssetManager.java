/*
 * Loads cinematic images into dynamic textures and keeps their number and memory bounded.
 * preloadAsync resolves a reference to a file and decodes it on HttpExecutor. It then registers
 * the texture on the client thread. getOrRegister is the polling entry: it returns a registered
 * identifier, or starts a load and returns null. Shared concurrent maps, keyed by the trimmed
 * input, hold identifier, texture object, last touch and byte estimate. clear() empties them and
 * bumps a generation so earlier loads are discarded.
 */
package net.velneza.arena;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.FileTime;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.Semaphore;
import java.util.concurrent.atomic.AtomicLong;
import java.util.stream.Stream;

import net.velneza.util.AssetPersistenceManager;
import net.velneza.util.BudgetedNativeImage;
import net.velneza.util.HttpExecutor;
import net.velneza.util.VelneZaDiagnostics;
import net.minecraft.class_1011;
import net.minecraft.class_1043;
import net.minecraft.class_1060;
import net.minecraft.class_2960;
import net.minecraft.class_310;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CinematicAssetManager {
    private static final Logger LOGGER = LoggerFactory.getLogger("CinematicAssetManager");
    private static final Map<String, class_2960> LOADED_TEXTURES = new ConcurrentHashMap<>();
    private static final Map<String, class_1043> TEXTURE_OBJECTS = new ConcurrentHashMap<>();
    /**
     * One future per key while a load runs; a second caller for the same key gets the same future.
     */
    private static final Map<String, CompletableFuture<Void>> IN_FLIGHT = new ConcurrentHashMap<>();
    /**
     * Last use time, used both as eviction order and to throttle file touches. It changes at most
     * once per TOUCH_INTERVAL_MS per key, so eviction order is only that precise.
     */
    private static final Map<String, Long> LAST_TOUCH = new ConcurrentHashMap<>();
    /**
     * Estimated bytes per texture; LOADED_NATIVE_BYTES stays equal to their sum.
     */
    private static final Map<String, Long> TEXTURE_BYTES = new ConcurrentHashMap<>();
    private static final AtomicLong LOADED_NATIVE_BYTES = new AtomicLong();
    /**
     * Bumped by clear(). A load compares it with the value it started with before registering.
     */
    private static final AtomicLong CACHE_GENERATION = new AtomicLong();
    private static final long TOUCH_INTERVAL_MS = 5L * 60L * 1000L;
    private static final int MAX_DYNAMIC_TEXTURES = 128;
    /**
     * 192 MiB, that is 201,326,592 bytes.
     */
    private static final long MAX_NATIVE_TEXTURE_BYTES = 192L * 1024L * 1024L;
    private static final int MAX_IN_FLIGHT = 64;
    /**
     * Caps distinct loads at 64. A load past that fails at once with cinematic_queue_full instead
     * of waiting.
     */
    private static final Semaphore IN_FLIGHT_SLOTS = new Semaphore(MAX_IN_FLIGHT, true);
    private static final Semaphore DECODE_SLOTS = new Semaphore(2, true);

    static {
        // Deletes stale cache files once, on HttpExecutor, when the class is first loaded.
        CompletableFuture.runAsync(CinematicAssetManager::cleanupOldCacheFiles, HttpExecutor.INSTANCE);
    }

    public static CompletableFuture<Path> resolvePath(String input) {
        if (input == null || input.trim().isEmpty()) return CompletableFuture.completedFuture(null);
        String cleanInput = input.trim();
        // Bundled asset: references have no file here, so they yield null.
        if (LocalStructureAsset.isSafe(cleanInput)) return CompletableFuture.completedFuture(null);

        if (cleanInput.startsWith("http://") || cleanInput.startsWith("https://")) {
            return AssetPersistenceManager.getOrDownload("cinematic", cleanInput);
        } else {
            class_310 mc = class_310.method_1551();
            Path baseDir = mc.field_1697.toPath().toAbsolutePath().normalize();
            Path localPath = baseDir.resolve(cleanInput).toAbsolutePath().normalize();
            // Rejects inputs that escape the base directory after normalization: "../x.png" lands
            // outside it and gives null.
            if (!localPath.startsWith(baseDir)) return CompletableFuture.completedFuture(null);
            if (Files.exists(localPath)) return CompletableFuture.completedFuture(localPath);

            return CompletableFuture.completedFuture(null);
        }
    }

    public static CompletableFuture<Void> preloadAsync(String input) {
        if (input == null || input.trim().isEmpty())
            return CompletableFuture.completedFuture(null);
        final String key = input.trim();

        // Bundled references skip download and upload, and are recorded as their own identifier.
        // They never enter TEXTURE_OBJECTS, so eviction and clear() never destroy them.
        class_2960 bundled = LocalStructureAsset.identifier(key);
        if (bundled != null) {
            class_310 client = class_310.method_1551();
            if (client != null && client.method_1478().method_14486(bundled).isPresent()) {
                LOADED_TEXTURES.put(key, bundled);
                return CompletableFuture.completedFuture(null);
            }
            return CompletableFuture.failedFuture(new IOException("Missing bundled cinematic asset: " + key));
        }

        if (LOADED_TEXTURES.containsKey(key)) return CompletableFuture.completedFuture(null);
        // The permit is taken before the dedup check. A caller that finds a pending load gives it
        // back and shares that future.
        if (!IN_FLIGHT_SLOTS.tryAcquire()) return CompletableFuture.failedFuture(new RejectedExecutionException("cinematic_queue_full"));
        CompletableFuture<Void> future = new CompletableFuture<>();
        CompletableFuture<Void> pending = IN_FLIGHT.putIfAbsent(key, future);
        if (pending != null) {
            IN_FLIGHT_SLOTS.release();
            return pending;
        }
        // Captured now so the client-thread step can tell whether clear() ran in between.
        long generation = CACHE_GENERATION.get();

        CompletableFuture.supplyAsync(() -> {
            return resolvePath(key).join();
        }, HttpExecutor.INSTANCE).thenAcceptAsync(path -> {
            if (path == null || !Files.isRegularFile(path)) {
                future.completeExceptionally(new IOException("Cinematic asset unavailable: " + key));
                return;
            }
            BudgetedNativeImage decoded = null;
            boolean acquired = false;
            try {
                DECODE_SLOTS.acquire();
                acquired = true;
                decoded = BudgetedNativeImage.read(() -> Files.newInputStream(path));
                // Released as soon as decoding ends, not in finally. The acquired flag lets the
                // outer catch release it if read throws.
                DECODE_SLOTS.release();
                acquired = false;
                String hash = AssetPersistenceManager.getHash(key);
                // The texture id comes from AssetPersistenceManager's hash of the input:
                // velneza:cinematic_<hash>.
                class_2960 id = class_2960.method_60655("velneza", "cinematic_" + hash);
                final BudgetedNativeImage ready = decoded;
                class_310 client = class_310.method_1551();
                if (client == null) {
                    ready.close();
                    future.completeExceptionally(new IllegalStateException("Minecraft client unavailable"));
                    return;
                }
                client.execute(() -> {
                    try {
                        // Drops the result without error if clear() ran since the load began or
                        // the key is already registered.
                        if (generation != CACHE_GENERATION.get() || LOADED_TEXTURES.containsKey(key)) {
                            future.complete(null);
                            return;
                        }
                        class_1011 nativeImage = ready.image();
                        // Four bytes for each pixel. Dimensions 1920 and 1080 give 8,294,400
                        // bytes, and the floor of 1 makes every entry count.
                        long bytes = Math.max(1L, (long) nativeImage.method_4307() * nativeImage.method_4323() * 4L);
                        class_1043 texture = new class_1043(ready.transfer());
                        try {
                            client.method_1531().method_4616(id, texture);
                        } catch (Throwable uploadFailure) {
                            texture.close();
                            throw uploadFailure;
                        }
                        LOADED_TEXTURES.put(key, id);
                        TEXTURE_OBJECTS.put(key, texture);
                        Long previous = TEXTURE_BYTES.put(key, bytes);
                        if (previous != null) LOADED_NATIVE_BYTES.addAndGet(-previous);
                        LOADED_NATIVE_BYTES.addAndGet(bytes);
                        LAST_TOUCH.put(key, System.currentTimeMillis());
                        // Runs after every registration, so the new entry counts toward the limits
                        // at once.
                        evictOldTextures(client);
                        future.complete(null);
                    } catch (Throwable registerFailure) {
                        LOGGER.error("[CinematicAssetManager] Failed to register texture for {}: {}", key,
                                registerFailure.getMessage());
                        future.completeExceptionally(registerFailure);
                    } finally {
                        ready.close();
                    }
                });
            } catch (Throwable error) {
                // Frees what was taken before the failure: the decode permit if still held, and
                // the image, since no client task will close it.
                if (acquired) DECODE_SLOTS.release();
                if (decoded != null) decoded.close();
                future.completeExceptionally(error);
            }
        }, HttpExecutor.INSTANCE).exceptionally(error -> {
            future.completeExceptionally(error);
            return null;
        });
        // Whatever completes the future, clear() included, removes this entry and returns its
        // slot. remove(key, future) leaves a newer load for the same key in place.
        future.whenComplete((ignored, error) -> {
            if (IN_FLIGHT.remove(key, future)) IN_FLIGHT_SLOTS.release();
        });
        return future;
    }

    public static int pendingLoads() {
        return IN_FLIGHT.size();
    }

    public static long dynamicBytes() {
        return LOADED_NATIVE_BYTES.get();
    }

    /**
     * Meant for repeated polling: it returns null until a load finishes. Calls made while a load
     * runs share the pending future.
     */
    public static class_2960 getOrRegister(String input) {
        if (input == null || input.trim().isEmpty()) return null;
        String key = input.trim();
        class_2960 bundled = LocalStructureAsset.identifier(key);
        if (bundled != null) {
            class_310 client = class_310.method_1551();
            return client != null && client.method_1478().method_14486(bundled).isPresent() ? bundled : null;
        }

        class_2960 existing = LOADED_TEXTURES.get(key);
        if (existing != null) {
            long now = System.currentTimeMillis();
            // The first touch is stored. Later touches swap in a new time only after 300,000 ms,
            // and replace lets just one racing thread schedule touchFile.
            Long previous = LAST_TOUCH.putIfAbsent(key, now);
            if (previous != null && now - previous >= TOUCH_INTERVAL_MS
                    && LAST_TOUCH.replace(key, previous, now)) {
                CompletableFuture.runAsync(() -> touchFile(key), HttpExecutor.INSTANCE);
            }
            return existing;
        }

        preloadAsync(key);
        return null;
    }

    /**
     * Bumps the cached file's modification time, since cleanupOldCacheFiles ages files by it.
     */
    private static void touchFile(String input) {
        try {
            Path path = resolvePath(input).get();
            if (path != null && Files.exists(path)) {
                Files.setLastModifiedTime(path, FileTime.fromMillis(System.currentTimeMillis()));
            }
        } catch (Exception e) {
            LOGGER.warn("[CinematicAssetManager] Failed to touch file for {}: {}", input, e.getMessage());
        }
    }

    public static void cleanupOldCacheFiles() {
        try {
            class_310 mc = class_310.method_1551();
            Path cacheDir = mc.field_1697.toPath().resolve("velneza").resolve("cache").resolve("cinematic");
            if (!Files.exists(cacheDir))
                return;

            long now = System.currentTimeMillis();
            // 30 days is 2,592,000,000 ms.
            long maxAgeMs = 30L * 24L * 3600L * 1000L;
            try (Stream<Path> stream = Files.walk(cacheDir)) {
                stream.filter(Files::isRegularFile)
                        .forEach(p -> {
                            try {
                                long lastModified = Files.getLastModifiedTime(p).toMillis();
                                if (now - lastModified > maxAgeMs) {
                                    Files.delete(p);
                                    VelneZaDiagnostics.info(
                                            "[CinematicAssetManager] Auto-deleted old unused cache file: {}",
                                            p.getFileName());
                                }
                            } catch (IOException ioException) {
                                // A failure on one file is logged, and the walk goes on with the
                                // rest.
                                LOGGER.warn("[CinematicAssetManager] Failed to process cache file {}: {}", p,
                                        ioException.getMessage());
                            }
                        });
            }
        } catch (Exception e) {
            LOGGER.error("[CinematicAssetManager] Error during cache cleanup: {}", e.getMessage());
        }
    }

    public static void clear() {
        // Bumped first, so any load still decoding discards its result on the client thread.
        CACHE_GENERATION.incrementAndGet();
        // Completing a pending future runs its whenComplete hook, which removes the entry and
        // returns its slot before the map is cleared.
        IN_FLIGHT.values().forEach(future -> future.complete(null));
        IN_FLIGHT.clear();
        LAST_TOUCH.clear();
        TEXTURE_BYTES.clear();
        LOADED_NATIVE_BYTES.set(0L);
        Map<String, class_2960> identifiers = new HashMap<>();
        for (String key : TEXTURE_OBJECTS.keySet()) {
            class_2960 id = LOADED_TEXTURES.get(key);
            if (id != null) identifiers.put(key, id);
        }
        // Snapshots are taken before the maps are cleared, because destruction happens later on
        // the client thread.
        Map<String, class_1043> textures = Map.copyOf(TEXTURE_OBJECTS);
        LOADED_TEXTURES.clear();
        TEXTURE_OBJECTS.clear();

        class_310 mc = class_310.method_1551();
        if (mc != null) {
            // With a client, textures are destroyed by identifier on its thread. Without one, the
            // texture objects are closed directly.
            mc.execute(() -> {
                VelneZaDiagnostics.info("[CinematicAssetManager] Clearing {} cached cinematic textures...", identifiers.size());
                class_1060 texMgr = mc.method_1531();
                if (texMgr != null) {
                    for (class_2960 textureId : identifiers.values()) {
                        try {
                            texMgr.method_4615(textureId);
                        } catch (Exception destroyFailure) {
                            LOGGER.warn("[CinematicAssetManager] Failed to destroy texture {}: {}", textureId, destroyFailure.getMessage());
                        }
                    }
                }
            });
        } else {
            for (class_1043 texture : textures.values()) {
                try {
                    texture.close();
                } catch (Exception ignored) {
                }
            }
        }
    }

    private static void evictOldTextures(class_310 client) {
        // Evicts the least recently touched entry until both limits hold: a 129th texture evicts
        // one. Each pass removes one key, so the loop ends.
        while (TEXTURE_OBJECTS.size() > MAX_DYNAMIC_TEXTURES
                || LOADED_NATIVE_BYTES.get() > MAX_NATIVE_TEXTURE_BYTES) {
            String oldest = TEXTURE_OBJECTS.keySet().stream()
                    .min(Comparator.comparingLong(key -> LAST_TOUCH.getOrDefault(key, Long.MIN_VALUE)))
                    .orElse(null);
            if (oldest == null) return;
            class_2960 id = LOADED_TEXTURES.remove(oldest);
            class_1043 texture = TEXTURE_OBJECTS.remove(oldest);
            LAST_TOUCH.remove(oldest);
            Long bytes = TEXTURE_BYTES.remove(oldest);
            if (bytes != null) LOADED_NATIVE_BYTES.addAndGet(-bytes);
            if (id != null) try {
                // Destroys the texture by identifier. If that throws, the object is closed
                // directly instead.
                client.method_1531().method_4615(id);
            } catch (Exception error) {
                if (texture != null) try {
                    texture.close();
                } catch (Exception ignored) {
                }
                LOGGER.warn("[CinematicAssetManager] Failed to evict {}: {}", id, error.getMessage());
            }
            else if (texture != null) try {
                texture.close();
            } catch (Exception ignored) {
            }
        }
    }
}
