/*
 * Runs loads on a fixed pool of daemon threads and hands each loaded value to its callback on
 * whichever thread calls drain, limiting how much work is outstanding. request records the key in
 * pending and queues a Job, and each request schedules one loadNext run, which takes whichever job
 * is oldest. A finished load goes to the ready deque; drain passes it to onReady and then closes
 * it. invalidate bumps a generation counter, so loads already running are thrown away when they
 * end, and it clears everything still queued or ready.
 */
package net.velneza.util;

import java.util.ArrayDeque;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BiConsumer;
import java.util.function.Consumer;

/**
 * Loads resources on worker threads and hands them to onReady on the thread that calls drain,
 * a few per call. At most capacity keys are queued, loading or ready at once, and a key is never
 * pending twice. Each result is closed after its onReady, so onReady must take out what it keeps.
 */
public final class BoundedResourceQueue<T extends AutoCloseable> {
    /**
     * generation is the queue's generation at the time the job was queued; a load whose job
     * carries an older one is discarded.
     */
    private record Job<T>(String key, Callable<T> loader, Consumer<T> onReady, long generation) {}
    private record Ready<T>(String key, T value, Consumer<T> onReady) {}

    private final ExecutorService workers;
    private final int capacity;
    private final BiConsumer<String, Throwable> onFailure;
    /** All below is guarded by this. */
    private final Set<String> pending = new HashSet<>();
    private final ArrayDeque<Job<T>> waiting = new ArrayDeque<>();
    private final ArrayDeque<Ready<T>> ready = new ArrayDeque<>();
    private long generation;
    private int active;

    public BoundedResourceQueue(String threadName, int workers, int capacity, BiConsumer<String, Throwable> onFailure) {
        AtomicInteger threads = new AtomicInteger();
        this.workers = Executors.newFixedThreadPool(workers, task -> {
            Thread thread = new Thread(task, threadName + "-" + threads.incrementAndGet());
            thread.setDaemon(true);
            return thread;
        });
        this.capacity = capacity;
        this.onFailure = onFailure;
    }

    /** False when the queue is full or the key is already queued, loading or ready. */
    public boolean request(String key, Callable<T> loader, Consumer<T> onReady) {
        synchronized (this) {
            // Size is checked first, so a full queue refuses even a new key; add returns false for
            // a key already pending. Example: with capacity 2 and keys a and b pending, c is
            // refused until drain hands over a.
            if (pending.size() >= capacity || !pending.add(key)) return false;
            waiting.add(new Job<>(key, loader, onReady, generation));
        }
        workers.execute(this::loadNext);
        return true;
    }

    private void loadNext() {
        Job<T> job;
        synchronized (this) {
            // invalidate() may have emptied the queue since this run was scheduled.
            job = waiting.poll();
            if (job == null) return;
            active++;
        }
        T value = null;
        Throwable failure = null;
        // The loader runs outside the lock, so requests, drains and invalidate can proceed
        // meanwhile; any throwable counts as a failure.
        try { value = job.loader().call(); } catch (Throwable error) { failure = error; }
        boolean current;
        synchronized (this) {
            active--;
            current = job.generation() == generation;
            // A successful current load leaves its key in pending until drain takes the result.
            if (current && failure == null) { ready.add(new Ready<>(job.key(), value, job.onReady())); return; }
            if (current) pending.remove(job.key());
        }
        // A load that finished after invalidate() is discarded without a report.
        if (current) onFailure.accept(job.key(), failure); else closeQuietly(value);
    }

    /**
     * Hands over up to maxItems ready results. The first is always handed over; later ones only
     * while less than maxNanos has passed. Returns how many were handed over.
     */
    public int drain(int maxItems, long maxNanos) {
        long started = System.nanoTime();
        int handed = 0;
        // handed == 0 lets the first item through whatever maxNanos is: with maxNanos 0, each call
        // hands over exactly one item when any is ready.
        while (handed < maxItems && (handed == 0 || System.nanoTime() - started < maxNanos)) {
            Ready<T> item;
            synchronized (this) {
                item = ready.poll();
                if (item == null) break;
                // The key leaves pending before onReady runs, so onReady may request the same key
                // again.
                pending.remove(item.key());
            }
            try { item.onReady().accept(item.value()); }
            catch (Throwable error) { onFailure.accept(item.key(), error); }
            finally { closeQuietly(item.value()); }
            handed++;
        }
        return handed;
    }

    /** Keys waiting for a worker. */
    public synchronized int queued() { return waiting.size(); }

    /** Loads running on a worker. */
    public synchronized int active() { return active; }

    /** Loaded results waiting for drain. */
    public synchronized int ready() { return ready.size(); }

    /** Drops waiting and ready work, closing ready results; loads still running are discarded when they end. */
    public void invalidate() {
        ArrayDeque<Ready<T>> dropped;
        synchronized (this) {
            generation++;
            pending.clear();
            waiting.clear();
            // Copied out so the results are closed after the lock is released.
            dropped = new ArrayDeque<>(ready);
            ready.clear();
        }
        dropped.forEach(item -> closeQuietly(item.value()));
    }

    private static void closeQuietly(AutoCloseable value) {
        if (value == null) return;
        try { value.close(); } catch (Exception ignored) {}
    }
}
