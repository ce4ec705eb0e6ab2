/*
 * Admits HTTP operations through lanes, each with its own cap on running operations, and parks the
 * rest in one shared queue of bounded length. submit enqueues a Job, arms a queue timeout on a
 * shared scheduler and calls drain; drain moves each job whose lane has a free slot out of the
 * queue and starts it. Each finished operation frees its slot and calls drain again. Counters and
 * running counts are guarded by the instance monitor, while operations start outside it.
 */
package net.velneza.util;

import java.net.http.HttpTimeoutException;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.function.Supplier;

/**
 * Bounds virtual-thread fanout by the upstream work it represents. Requests are kept in FIFO
 * order within each lane; a full lane cannot prevent other lanes from making progress.
 */
public final class HttpAdmission {
    /**
     * One daemon scheduler thread serves queue timeouts for every instance, so it never keeps the
     * JVM alive.
     */
    private static final ScheduledExecutorService EXPIRY = Executors.newSingleThreadScheduledExecutor(task -> {
        Thread thread = new Thread(task, "velneza-http-admission-expiry");
        thread.setDaemon(true);
        return thread;
    });

    public enum Lane { CRITICAL, INTERACTIVE, BACKGROUND, MEDIA, LONG_POLL }

    /**
     * Indexed by Lane ordinal; raised only in drain and lowered when the started operation
     * completes.
     */
    private final int[] running = new int[Lane.values().length];
    private final ArrayDeque<Job<?>> queue = new ArrayDeque<>();
    private final int limit;
    private final int interactive;
    private final int background;
    private final int media;
    private final int longPoll;
    /**
     * True while one thread loops in drain; other callers return at once and leave new work to
     * that loop.
     */
    private boolean draining;
    private long submitted, rejected, completed, cancelled;

    public HttpAdmission() { this(256, 8, 2, 2, 4); }

    public HttpAdmission(int limit, int interactive, int background, int media, int longPoll) {
        if (limit < 1 || interactive < 2 || background < 1 || media < 1 || longPoll < 1)
            throw new IllegalArgumentException("invalid HTTP admission limits");
        this.limit = limit; this.interactive = interactive; this.background = background;
        this.media = media; this.longPoll = longPoll;
    }

    private boolean available(Lane lane) {
        return switch (lane) {
            // CRITICAL and INTERACTIVE share one budget, but INTERACTIVE alone leaves slots free for CRITICAL.
            case CRITICAL -> running[Lane.CRITICAL.ordinal()] + running[Lane.INTERACTIVE.ordinal()] < interactive;
            // With the default interactive of 8, INTERACTIVE may run at most 6, so CRITICAL can
            // still take the last 2 slots of the shared 8.
            case INTERACTIVE -> running[Lane.CRITICAL.ordinal()] + running[Lane.INTERACTIVE.ordinal()] < interactive
                    && running[Lane.INTERACTIVE.ordinal()] < Math.max(1, interactive - 2);
            case BACKGROUND -> running[Lane.BACKGROUND.ordinal()] < background;
            case MEDIA -> running[Lane.MEDIA.ordinal()] < media;
            case LONG_POLL -> running[Lane.LONG_POLL.ordinal()] < longPoll;
        };
    }

    public <T> CompletableFuture<T> submit(Lane lane, Supplier<CompletableFuture<T>> operation) {
        return submit(lane, 20_000, operation);
    }

    public <T> CompletableFuture<T> submit(Lane lane, long queueTimeoutMs, Supplier<CompletableFuture<T>> operation) {
        Job<T> job = new Job<>(lane, operation);
        synchronized (this) {
            // Keep a small CRITICAL-only queue quota available under other load.
            int queueLimit = lane == Lane.CRITICAL ? limit : limit - Math.min(32, limit / 4);
            submitted++;
            if (queue.size() >= queueLimit) {
                rejected++; return CompletableFuture.failedFuture(new RejectedExecutionException("velneza_http_queue_full"));
            }
            queue.add(job);
            job.expiry = EXPIRY.schedule(() -> {
                boolean removed;
                synchronized (this) {
                    // If drain already took the job, the remove fails and the timeout does
                    // nothing.
                    removed = queue.remove(job); if (removed) rejected++;
                }
                if (removed) {
                    job.result.completeExceptionally(new HttpTimeoutException("velneza_http_queue_timeout"));
                    drain();
                }
            }, Math.max(1, queueTimeoutMs), TimeUnit.MILLISECONDS);
        }
        job.result.whenComplete((value, error) -> job.expiry.cancel(false));
        job.result.whenComplete((value, error) -> {
            // Cancelling the returned future while queued removes the job; after start,
            // cancellation does not reach the underlying call, whose slot stays held until it
            // finishes.
            if (job.result.isCancelled()) {
                synchronized (this) {
                    if (queue.remove(job)) cancelled++;
                }
                drain();
            }
        });
        drain();
        return job.result;
    }

    private void drain() {
        synchronized (this) {
            if (draining) return; draining = true;
        }
        while (true) {
            List<Job<?>> start = new ArrayList<>();
            synchronized (this) {
                // Lanes are scanned in declaration order, so CRITICAL jobs claim the shared budget
                // before INTERACTIVE ones, and queue order holds within a lane.
                for (Lane lane : Lane.values()) {
                    Iterator<Job<?>> iterator = queue.iterator();
                    while (iterator.hasNext()) {
                        Job<?> job = iterator.next();
                        if (job.lane == lane && available(lane)) {
                            iterator.remove(); job.expiry.cancel(false);
                            // A job cancelled while queued is dropped without taking a slot.
                            if (job.result.isCancelled()) continue;
                            running[lane.ordinal()]++; start.add(job);
                        }
                    }
                }
                if (start.isEmpty()) { draining = false; return; }
            }
            // Suppliers run outside the lock; drain calls made meanwhile return early, so the loop
            // rescans for slots freed while starting.
            start.forEach(Job::start);
        }
    }

    public synchronized Map<String, Long> snapshot() {
        Map<String, Long> values = new LinkedHashMap<>();
        values.put("queued", (long) queue.size());
        for (Lane lane : Lane.values()) values.put(lane.name(), (long) running[lane.ordinal()]);
        values.put("submitted", submitted);
        values.put("rejected", rejected);
        values.put("completed", completed);
        values.put("cancelled_before_send", cancelled);
        return values;
    }

    private final class Job<T> {
        final Lane lane;
        final Supplier<CompletableFuture<T>> operation;
        final CompletableFuture<T> result = new CompletableFuture<>();
        final long queuedAt = ClientPerfTelemetry.begin();
        ScheduledFuture<?> expiry;

        Job(Lane lane, Supplier<CompletableFuture<T>> operation) { this.lane = lane; this.operation = operation; }

        void start() {
            // Records the time the job waited in the queue under a per-lane metric name.
            ClientPerfTelemetry.end("http.queue." + lane, queuedAt);
            CompletableFuture<T> call;
            // A supplier that throws or returns null becomes a failed call, so the completion
            // handler below still releases the slot.
            try { call = Objects.requireNonNull(operation.get(), "HTTP operation returned no future"); }
            catch (Throwable error) { call = CompletableFuture.failedFuture(error); }
            call.whenComplete((value, failure) -> {
                synchronized (HttpAdmission.this) {
                    running[lane.ordinal()]--; completed++;
                }
                if (failure == null) result.complete(value); else result.completeExceptionally(failure);
                HttpAdmission.this.drain();
            });
        }
    }
}
