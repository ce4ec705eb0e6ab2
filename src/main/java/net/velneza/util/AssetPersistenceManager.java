/*
 * Caches downloaded files on disk and shares one download among concurrent requests for the same
 * file. getOrDownload returns an existing file at once; otherwise it goes through download, as
 * refresh always does. download registers one future per target in DOWNLOADS, streams the body
 * into a .part sibling and moves it into place on a 200 reply. fail deletes the partial file and
 * completes the future with null. The entry leaves DOWNLOADS when its future completes, so a later
 * call starts a fresh attempt.
 */
package net.velneza.util;

import java.io.IOException;
import java.net.URI;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HexFormat;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;

import net.fabricmc.loader.api.FabricLoader;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Downloaded assets kept on disk under the game directory's velneza/cache/&lt;category&gt;/, one file
 * per URL named by the URL's hash. The futures never fail: they complete with null when the
 * asset can't be had.
 */
public final class AssetPersistenceManager {
    private static final Logger LOGGER = LoggerFactory.getLogger("AssetPersistenceManager");
    /** Keyed by target file, so callers asking for one URL at once share a download. */
    private static final Map<Path, CompletableFuture<Path>> DOWNLOADS = new ConcurrentHashMap<>();

    private AssetPersistenceManager() {}

    /** The cached file, or a download when there is none yet. */
    public static CompletableFuture<Path> getOrDownload(String category, String url) {
        Path target = cacheFile(category, url);
        // An existing file is returned with no check of its age or content; refresh is what
        // replaces it.
        if (Files.isRegularFile(target)) return CompletableFuture.completedFuture(target);
        return download(target, url);
    }

    /** Downloads again and replaces the cached file; the old file stays if the download fails. */
    public static CompletableFuture<Path> refresh(String category, String url) {
        return download(cacheFile(category, url), url);
    }

    private static Path cacheFile(String category, String url) {
        // Each URL maps to a 64-character hex name per category, so the same URL in two categories
        // gives two files.
        return FabricLoader.getInstance().getGameDir().resolve("velneza").resolve("cache").resolve(category)
                .resolve(getHash(url));
    }

    private static CompletableFuture<Path> download(Path target, String url) {
        CompletableFuture<Path> created = new CompletableFuture<>();
        // putIfAbsent makes registration atomic. Of two concurrent callers for one target only one
        // starts the download, and the other receives its future.
        CompletableFuture<Path> running = DOWNLOADS.putIfAbsent(target, created);
        if (running != null) return running;
        // remove(target, created) drops only this future, so it can't remove a newer entry for the
        // same target.
        created.whenComplete((path, error) -> DOWNLOADS.remove(target, created));
        // The body streams into this sibling, so a partial file never carries the cached name.
        Path temp = target.resolveSibling(target.getFileName() + ".part");
        try {
            // Creates velneza/cache/<category> on first use and does nothing when it exists.
            Files.createDirectories(target.getParent());
            SharedHttpClient.INSTANCE.sendAsync(VelneZaHttpRequests.newBuilder(URI.create(url)).GET().build(),
                    HttpResponse.BodyHandlers.ofFile(temp)).whenComplete((response, error) -> {
                try {
                    // Rethrowing sends transport errors to the same catch as bad statuses and move
                    // failures.
                    if (error != null) throw error;
                    // Only 200 counts, e.g. a 204 or 304 is a failure and its .part file is
                    // deleted.
                    if (response.statusCode() != 200) throw new IOException("HTTP " + response.statusCode());
                    // The finished file replaces the cached one in one step, so a reader never
                    // sees half a download.
                    try {
                        Files.move(temp, target, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
                    } catch (AtomicMoveNotSupportedException notAtomic) {
                        Files.move(temp, target, StandardCopyOption.REPLACE_EXISTING);
                    }
                    created.complete(target);
                } catch (Throwable failure) {
                    fail(created, temp, url, failure);
                }
            });
        } catch (Exception failure) {
            // A malformed URL or an unwritable cache directory.
            fail(created, temp, url, failure);
        }
        // Returned before the download finishes. It completes later on the HTTP client's thread,
        // or is already complete if setup failed.
        return created;
    }

    private static void fail(CompletableFuture<Path> download, Path temp, String url, Throwable error) {
        try { Files.deleteIfExists(temp); } catch (Exception ignored) {}
        LOGGER.warn("Download failed for {}: {}", url, error.getMessage());
        // Completes with null rather than exceptionally, so callers test the path for null instead
        // of handling an exception.
        download.complete(null);
    }

    /** Lower-case hex SHA-256 of the key: the same for the same key, and usable in an identifier path. */
    public static String getHash(String key) {
        try {
            // Encoding in UTF-8 keeps the hash independent of the default charset.
            return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(key.getBytes(StandardCharsets.UTF_8)));
        } catch (NoSuchAlgorithmException missing) {
            // Every Java platform must provide SHA-256, so this path is not expected to run.
            throw new IllegalStateException(missing);
        }
    }

    /**
     * Counts downloads still in flight, since entries leave the map when their future completes.
     */
    public static int activeDownloads() { return DOWNLOADS.size(); }
}
