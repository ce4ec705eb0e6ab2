/*
 * Resolves and prepares battle sprites in the background, keeping one future per species, side and
 * shiny flag. The lookup in DsBattleSpriteRepository runs through supplyAsync and is logged when
 * it takes over 50 ms. The texture call is then posted through the client's execute, and the
 * future completes only when that call's own future finishes. get never blocks: callers poll it
 * each frame until it stops returning null.
 */
package net.velneza.pokeadventure;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ForkJoinPool;

import net.velneza.VelneZaMod;
import net.velneza.arena.gui.DsBattleSpriteRepository;
import net.minecraft.class_310;

/** Cached DS-sprite resolver/loader shared by battle presentations. */
public final class PokeAdventureBattleSpriteLoader {
    /**
     * Entries are never removed here. A key whose lookup found nothing, or whose upload failed,
     * keeps returning null on later calls without a new attempt.
     */
    private static final ConcurrentHashMap<String,
            CompletableFuture<DsBattleSpriteRepository.SpriteInfo>> CACHE =
            new ConcurrentHashMap<>();

    private PokeAdventureBattleSpriteLoader() {
    }

    /** Non-blocking; returns null until resolution and texture loading are done. */
    public static DsBattleSpriteRepository.SpriteInfo get(String species,
            String side, boolean shiny) {
        String key = species + "|" + side + "|" + shiny;
        CompletableFuture<DsBattleSpriteRepository.SpriteInfo> future =
                CACHE.computeIfAbsent(key, ignored -> CompletableFuture.supplyAsync(() -> {
                    long started = System.nanoTime();
                    DsBattleSpriteRepository.SpriteInfo sprite =
                            DsBattleSpriteRepository.findByKey(species, side, shiny);
                    long ms = (System.nanoTime() - started) / 1_000_000L;
                    if (ms > 50L) VelneZaMod.LOGGER.info(
                            "[PokeAdventure Perf] sprite {} {}ms", key, ms);
                    return sprite;
                }).thenCompose(sprite -> {
                    // If no sprite is found, the future completes with null and no texture work is
                    // queued.
                    if (sprite == null) return CompletableFuture.completedFuture(null);
                    CompletableFuture<DsBattleSpriteRepository.SpriteInfo> uploaded =
                            new CompletableFuture<>();
                    class_310 client = class_310.method_1551();
                    // The texture call is queued through client.execute rather than made on the
                    // pool thread that did the lookup.
                    client.execute(() -> {
                        try {
                            client.method_1531().method_18168(sprite.id(),
                                    ForkJoinPool.commonPool()).whenComplete((loaded, failure) -> {
                                        if (failure != null) uploaded.completeExceptionally(failure);
                                        else uploaded.complete(sprite);
                                    });
                        } catch (RuntimeException failure) {
                            uploaded.completeExceptionally(failure);
                        }
                    });
                    return uploaded;
                }));
        try {
            // getNow returns null while the work is pending. An exceptional completion throws
            // CompletionException, which is mapped to null here as well.
            return future.getNow(null);
        } catch (CompletionException ignored) {
            return null;
        }
    }
}
