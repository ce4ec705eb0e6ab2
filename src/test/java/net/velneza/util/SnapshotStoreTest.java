/*
 * Exercises AsyncAtomicSnapshotStore in two ways: two snapshots are queued behind a blocked
 * executor to show that only the newest reaches the file and the durable revision, and a store is
 * pointed below a regular file so its write fails and is reported without moving the durable
 * revision.
 */
package net.velneza.util;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutionException;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The outbox journal's path: read on start, then submits that become durable in order. */
class SnapshotStoreTest {
    @TempDir Path dir;

    @Test
    void newestSnapshotReplacesTheFileAndIsDurable() throws Exception {
        Path file = dir.resolve("config/velneza_ephemeral_outbox.json");
        AsyncAtomicSnapshotStore store = new AsyncAtomicSnapshotStore(file, error -> fail(error));
        assertEquals("", store.read(32).get());
        CountDownLatch hold = new CountDownLatch(1);
        // Blocking the store's executor keeps both submits queued, so nothing is written before
        // the checks below.
        store.executor().execute(() -> { try { hold.await(); } catch (InterruptedException ignored) {} });
        long first = store.submit(() -> "{\"events\":[1]}");
        long second = store.submit(() -> "{\"events\":[1,2]}");
        assertTrue(second > first);
        // Revision 0 means nothing is durable yet, although submit has already handed out two
        // revisions.
        assertEquals(0L, store.durableRevision());
        hold.countDown();
        assertEquals("{\"events\":[1,2]}", store.read(32).get());
        assertEquals(second, store.durableRevision());
        // A finished write leaves no .tmp sibling behind.
        assertFalse(Files.exists(file.resolveSibling(file.getFileName() + ".tmp")));
        // A limit of 4 is shorter than the stored text, so the read fails and get wraps the error
        // in ExecutionException.
        assertThrows(ExecutionException.class, () -> store.read(4).get());
        // After delete, a read answers the same empty string as before the first write.
        store.delete();
        assertEquals("", store.read(32).get());
    }

    @Test
    void failedWriteLeavesTheDurableRevision() throws Exception {
        CompletableFuture<Throwable> reported = new CompletableFuture<>();
        // A regular file named config sits where the store's parent directory would have to be, so
        // the write below cannot succeed.
        Path blocker = Files.writeString(dir.resolve("config"), "a file, not a directory");
        AsyncAtomicSnapshotStore store = new AsyncAtomicSnapshotStore(blocker.resolve("recovery.json"), reported::complete);
        store.submit(() -> "{}");
        // get blocks until the store hands the failure to the callback.
        assertNotNull(reported.get());
        assertEquals(0L, store.durableRevision());
    }
}
