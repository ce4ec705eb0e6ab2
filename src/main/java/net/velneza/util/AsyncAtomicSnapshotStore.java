/*
 * Keeps one file on disk up to date with the newest of a series of text snapshots, and all disk
 * work runs in order on one daemon thread. submit and delete take the next revision under the
 * object's lock and queue a task. Each task first compares its revision with latest and does
 * nothing if a later one has been taken, so a burst of submits ends in one write. write puts the
 * text in a sibling .tmp file, forces it to disk and renames it over the file. read and executor()
 * queue on the same thread, so they never overlap a write.
 */
package net.velneza.util;

import java.io.IOException;
import java.io.Reader;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.charset.StandardCharsets;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.Files;
import java.nio.file.NoSuchFileException;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Consumer;
import java.util.function.Supplier;

/**
 * One file written by one background thread. Each submit gets the next revision; when several
 * are waiting only the newest is written, to a temp file that is synced and then renamed over the
 * file, so the file always holds a whole snapshot.
 */
public final class AsyncAtomicSnapshotStore {
    private final Path file;
    private final Consumer<? super Throwable> onError;
    private final ExecutorService writer;
    /** Guarded by this. */
    private long latest;
    /**
     * Written only by the writer thread after a successful write, and volatile so that
     * durableRevision on other threads sees it; delete doesn't lower it.
     */
    private volatile long durable;

    public AsyncAtomicSnapshotStore(Path file, Consumer<? super Throwable> onError) {
        this.file = file;
        this.onError = onError;
        // A daemon thread, so queued work doesn't keep the JVM alive at exit; writes still waiting
        // at that point are not carried out.
        this.writer = Executors.newSingleThreadExecutor(task -> {
            Thread thread = new Thread(task, "VelneZa-Snapshot-" + file.getFileName());
            thread.setDaemon(true);
            return thread;
        });
    }

    /**
     * The snapshot is built on the writer thread, and skipped if a newer one has been submitted
     * by then. A failed write goes to onError and leaves durableRevision where it was.
     */
    public long submit(Supplier<String> snapshot) {
        long revision;
        // Taken under the lock so each call gets a distinct revision. Example: three submits in a
        // row get 1, 2 and 3; if all three are queued before the thread runs, tasks 1 and 2 see
        // latest 3 and return, and only the third supplier is called.
        synchronized (this) { revision = ++latest; }
        writer.execute(() -> {
            if (revision != latestRevision()) return;
            try {
                // snapshot.get() runs here on the writer thread, so a supplier that throws is
                // reported through onError just like a failed write.
                write(snapshot.get());
                durable = revision;
            } catch (Throwable error) {
                onError.accept(error);
            }
        });
        return revision;
    }

    private synchronized long latestRevision() { return latest; }

    private void write(String text) throws IOException {
        // toAbsolutePath gives even a bare file name a parent directory to create.
        Files.createDirectories(file.toAbsolutePath().getParent());
        // The temp file sits beside the target on the same file system, so the rename below can
        // replace the target in one step.
        Path temp = file.resolveSibling(file.getFileName() + ".tmp");
        try (FileChannel channel = FileChannel.open(temp, StandardOpenOption.CREATE, StandardOpenOption.WRITE,
                StandardOpenOption.TRUNCATE_EXISTING)) {
            ByteBuffer bytes = StandardCharsets.UTF_8.encode(text);
            while (bytes.hasRemaining()) channel.write(bytes);
            // Forces the bytes to disk before the rename, so the content is already stored when
            // the file name moves to it.
            channel.force(true);
        }
        try {
            // Where an atomic replace isn't supported, the plain move still replaces the file, but
            // not in one step.
            Files.move(temp, file, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
        } catch (AtomicMoveNotSupportedException ignored) {
            Files.move(temp, file, StandardCopyOption.REPLACE_EXISTING);
        }
    }

    /** The newest revision whose snapshot (or a newer one) is on disk; 0 before the first write. */
    public long durableRevision() { return durable; }

    /**
     * Reads the file on the writer thread, after the writes submitted before. A missing file reads
     * as ""; a file longer than maxChars fails.
     */
    public CompletableFuture<String> read(int maxChars) {
        CompletableFuture<String> result = new CompletableFuture<>();
        writer.execute(() -> {
            try (Reader reader = Files.newBufferedReader(file, StandardCharsets.UTF_8)) {
                StringBuilder text = new StringBuilder();
                char[] buffer = new char[8192];
                for (int count; (count = reader.read(buffer)) != -1; ) {
                    // The check comes before the append, so a file of exactly maxChars chars is
                    // read and one more char fails; reading stops at the first buffer that would
                    // pass the limit.
                    if (count > maxChars - text.length()) throw new IOException("snapshot exceeds " + maxChars + " chars: " + file);
                    text.append(buffer, 0, count);
                }
                result.complete(text.toString());
            } catch (NoSuchFileException missing) {
                // A missing file isn't an error, for example before the first write or after
                // delete.
                result.complete("");
            } catch (Throwable error) {
                result.completeExceptionally(error);
            }
        });
        return result;
    }

    /** The writer thread, for work that must not overlap a write. */
    public Executor executor() { return writer; }

    /** Removes the file after the writes already submitted, and drops those still waiting. */
    public void delete() {
        long revision;
        // Taking a revision makes submits still queued skip their write; a submit after this gets
        // a higher revision and makes this deletion skip in turn.
        synchronized (this) { revision = ++latest; }
        writer.execute(() -> {
            if (revision != latestRevision()) return;
            try { Files.deleteIfExists(file); } catch (Throwable error) { onError.accept(error); }
        });
    }
}
