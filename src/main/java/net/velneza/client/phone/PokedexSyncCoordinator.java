/*
 * Every event hook first moves onto the client thread through onClient. There it resets its retry
 * counters and calls schedule. schedule keeps one live timer, and when that timer fires it returns
 * to the client thread and runs attempt. attempt reads the counts through PokeventCobblemonBridge,
 * gets a request from PokedexSyncState.begin and sends it with BackendSync. The result comes back
 * on the client thread in complete, which either applies the snapshot to PhoneDataManager or
 * schedules a network retry. The generation returned by STATE and scheduleRevision, guarded by
 * SCHEDULE_LOCK, let stale timers and callbacks exit without effect.
 */
package net.velneza.client.phone;

import java.util.Locale;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import net.velneza.client.session.SessionManager;
import net.velneza.network.BackendSync;
import net.velneza.pokevent.PokeventCobblemonBridge;
import net.velneza.util.VelneZaDiagnostics;
import net.minecraft.class_310;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Sends the client's Pokédex count to the backend, retrying while the Pokédex
 * is not ready yet and after network failures. A generation guard discards
 * work belonging to a previous world or connection.
 */
public final class PokedexSyncCoordinator {
    private static final Logger LOGGER = LoggerFactory.getLogger("PokedexSyncCoordinator");
    /**
     * The single shared sync state; its generation and pending flag gate attempt, schedule and
     * complete.
     */
    private static final PokedexSyncState STATE = new PokedexSyncState();
    private static final Object SCHEDULE_LOCK = new Object();
    /**
     * Indexed by readinessAttempts, so there are at most six readiness retries per reset, adding
     * up to 18,750 ms of waiting.
     */
    private static final long[] READINESS_DELAYS_MS =
            {250L, 500L, 1000L, 2000L, 5000L, 10000L};
    /**
     * Indexed by networkAttempts, giving four retries that add up to 44,000 ms before the
     * coordinator stops retrying on its own.
     */
    private static final long[] NETWORK_RETRY_DELAYS_MS =
            {1000L, 3000L, 10000L, 30000L};

    /**
     * Set by the Pokédex event hooks; once true, attempt accepts a snapshot even when the caught
     * count is 0.
     */
    private static volatile boolean dexReady;
    /**
     * The last snapshot read by attempt, cleared on world join and disconnect;
     * mergeBackendSnapshot reads it, and volatile makes the newest reference visible across
     * threads.
     */
    private static volatile PokedexSyncState.Snapshot latestObserved;
    private static int readinessAttempts;
    private static int networkAttempts;
    private static long scheduleRevision;
    /**
     * Due time of the one live timer, with Long.MAX_VALUE meaning none is scheduled.
     * scheduleRevision identifies which timer may still run.
     */
    private static long scheduledAtMs = Long.MAX_VALUE;

    private PokedexSyncCoordinator() {}

    public static void onWorldJoin() {
        onClient(() -> {
            long generation = STATE.onWorldJoin();
            dexReady = false;
            latestObserved = null;
            readinessAttempts = 0;
            networkAttempts = 0;
            // Needed before schedule: an earlier timer left from the old world would make schedule
            // return early, then run attempt with the old generation and do nothing.
            invalidateSchedule();
            schedule(generation, READINESS_DELAYS_MS[0]);
        });
    }

    /**
     * Schedules nothing. Invalidating the schedule turns any queued timer into a no-op.
     */
    public static void onDisconnect() {
        onClient(() -> {
            STATE.onDisconnect();
            dexReady = false;
            latestObserved = null;
            readinessAttempts = 0;
            networkAttempts = 0;
            invalidateSchedule();
        });
    }

    /**
     * Does not invalidate the schedule, so if an earlier timer is already due, that timer performs
     * the sync instead.
     */
    public static void onFullPokedexSync() {
        onClient(() -> {
            dexReady = true;
            STATE.requestWorldSync();
            readinessAttempts = 0;
            networkAttempts = 0;
            schedule(STATE.generation(), 75L);
        });
    }

    public static void onIncrementalPokedexUpdate() {
        onClient(() -> {
            dexReady = true;
            STATE.recordIncrementalChange();
            readinessAttempts = 0;
            networkAttempts = 0;
            schedule(STATE.generation(), 100L);
        });
    }

    /** Sends a pending sync once the backend session is validated. */
    public static void onSessionValidated() {
        // Checks the pending flag on the calling thread, before the hop to the client thread.
        if (!STATE.hasPending()) {
            return;
        }
        onClient(() -> schedule(STATE.generation(), 0L));
    }

    /** Merges backend counts with the latest local snapshot, keeping the higher values. */
    static PokedexSyncState.Snapshot mergeBackendSnapshot(int backendCaught,
                                                           int backendTotal) {
        // Example: backend 120/1025 and local 130/1000 merge to 130/1025. With no local snapshot,
        // the backend values are returned unchanged.
        PokedexSyncState.Snapshot backend =
                new PokedexSyncState.Snapshot(backendCaught, backendTotal);
        PokedexSyncState.Snapshot local = latestObserved;
        if (local == null) {
            return backend;
        }
        return new PokedexSyncState.Snapshot(
                Math.max(backend.caught(), local.caught()),
                Math.max(backend.total(), local.total()));
    }

    /**
     * Runs on the client thread and returns without rescheduling when the generation is stale or
     * nothing is pending.
     */
    private static void attempt(long generation) {
        if (!STATE.isCurrent(generation) || !STATE.hasPending()) {
            return;
        }

        class_310 client = class_310.method_1551();
        // Returns silently when the client, its field_1724, field_1687 or method_1562() is
        // missing, or when the session is not validated. A later event such as onSessionValidated
        // must schedule again.
        if (client == null || client.field_1724 == null || client.field_1687 == null
                || client.method_1562() == null
                || !SessionManager.isValidated()) {
            return;
        }

        final PokedexSyncState.Snapshot snapshot;
        try {
            // Negative counts are clamped to 0. Any Throwable while reading counts a readiness
            // retry instead of propagating.
            snapshot = new PokedexSyncState.Snapshot(
                    Math.max(0, PokeventCobblemonBridge.getPokedexCount()),
                    Math.max(0, PokeventCobblemonBridge.getPokedexAvailableCount()));
        } catch (Throwable error) {
            retryReadiness(generation, "snapshot_error");
            return;
        }

        // Example: dexReady false, caught 0 and total 1025 means the snapshot is not usable, so it
        // retries with "dex_not_ready". Once the six readiness retries are spent, a usable
        // snapshot is sent even if total is 0, and an unusable one leaves the sync pending.
        boolean usable = dexReady || snapshot.caught() > 0;
        boolean catalogueReady = snapshot.total() > 0;
        if (!(usable && catalogueReady)
                && readinessAttempts < READINESS_DELAYS_MS.length) {
            retryReadiness(generation, !usable ? "dex_not_ready" : "catalogue_not_ready");
            return;
        }
        if (!usable) {
            return;
        }

        latestObserved = snapshot;
        PokedexSyncState.Request request = STATE.begin(snapshot);
        // A null request from STATE.begin ends this attempt without scheduling another.
        if (request == null) {
            return;
        }

        String uuid = SessionManager.getAuthenticatedPlayerUuid();
        // A missing player uuid is marked as a failed request and retried after 1 s, without using
        // one of the network retry slots.
        if (uuid == null || uuid.isBlank()) {
            STATE.complete(request, false);
            schedule(request.generation(), 1000L);
            return;
        }

        // The callback may arrive on another thread, so the result is passed back to the client
        // thread. If method_1551 returns null, the result is dropped.
        BackendSync.syncPokedexCountAsync(uuid, snapshot.caught(), snapshot.total(),
                success -> {
                    class_310 current = class_310.method_1551();
                    if (current == null) {
                        return;
                    }
                    current.execute(() -> complete(request, success));
                });
    }

    /**
     * Results for an old generation are ignored. STATE.complete reports whether more work is still
     * pending.
     */
    private static void complete(PokedexSyncState.Request request, boolean success) {
        if (!STATE.isCurrent(request.generation())) {
            return;
        }
        boolean pending = STATE.complete(request, success);
        if (success) {
            readinessAttempts = 0;
            networkAttempts = 0;
            PhoneDataManager.applyPokedexSnapshot(
                    request.snapshot().caught(), request.snapshot().total());
            VelneZaDiagnostics.info("[PhoneDataManager] Pokédex synced on {}: {}/{} ({}%)",
                    request.worldSync() ? "world join" : "new entry",
                    request.snapshot().caught(), request.snapshot().total(),
                    String.format(Locale.ROOT, "%.1f",
                            PhoneDataManager.getState().pokedexPercentage));
            // A change recorded while the request was in flight is sent 100 ms later.
            if (pending) {
                schedule(request.generation(), 100L);
            }
            return;
        }

        if (networkAttempts < NETWORK_RETRY_DELAYS_MS.length) {
            // The post-increment uses the current slot; the first failure waits 1,000 ms. Only the
            // first and last retries log, to limit log noise.
            long delay = NETWORK_RETRY_DELAYS_MS[networkAttempts++];
            if (networkAttempts == 1
                    || networkAttempts == NETWORK_RETRY_DELAYS_MS.length) {
                LOGGER.warn(
                        "[PhoneDataManager] Pokédex sync failed; retry {}/{} in {} ms",
                        networkAttempts, NETWORK_RETRY_DELAYS_MS.length, delay);
            }
            schedule(request.generation(), delay);
        } else {
            LOGGER.warn("[PhoneDataManager] Pokédex sync remains pending until the "
                    + "next Pokédex or connection event.");
        }
    }

    private static void retryReadiness(long generation, String reason) {
        // No-op once all six readiness slots are used, so attempt can fall through to its
        // exhausted-retry path.
        if (readinessAttempts >= READINESS_DELAYS_MS.length) {
            return;
        }
        long delay = READINESS_DELAYS_MS[readinessAttempts++];
        VelneZaDiagnostics.debug(
                "[PhoneDataManager] Pokédex {} — event retry {}/{} in {} ms",
                reason, readinessAttempts, READINESS_DELAYS_MS.length, delay);
        schedule(generation, delay);
    }

    /**
     * Coalesces timers. Example: with a run due in 1,000 ms, a request for 75 ms installs a new
     * timer, and the older one exits on revision mismatch. A request for 2,000 ms is dropped
     * because the earlier run will cover it.
     */
    private static void schedule(long generation, long delayMs) {
        if (!STATE.isCurrent(generation) || !STATE.hasPending()) {
            return;
        }
        long due = System.currentTimeMillis() + Math.max(0L, delayMs);
        final long revision;
        synchronized (SCHEDULE_LOCK) {
            // An earlier or equal run is already scheduled.
            if (scheduledAtMs <= due) {
                return;
            }
            scheduledAtMs = due;
            revision = ++scheduleRevision;
        }
        // The delay elapses on an executor thread; the work is then queued onto the client thread.
        CompletableFuture.delayedExecutor(Math.max(0L, delayMs), TimeUnit.MILLISECONDS)
                .execute(() -> {
                    class_310 client = class_310.method_1551();
                    if (client == null) {
                        return;
                    }
                    client.execute(() -> {
                        synchronized (SCHEDULE_LOCK) {
                            if (revision != scheduleRevision) {
                                return;
                            }
                            // Cleared before attempt runs so that attempt and complete can
                            // schedule their own retries.
                            scheduledAtMs = Long.MAX_VALUE;
                        }
                        attempt(generation);
                    });
                });
    }

    /**
     * Bumping the revision makes every queued timer exit, and the reset due time lets the next
     * schedule call install a timer.
     */
    private static void invalidateSchedule() {
        synchronized (SCHEDULE_LOCK) {
            ++scheduleRevision;
            scheduledAtMs = Long.MAX_VALUE;
        }
    }

    /**
     * Runs the action inline when method_18854 reports the current thread, otherwise queues it
     * with execute. A null client drops the action.
     */
    private static void onClient(Runnable action) {
        class_310 client = class_310.method_1551();
        if (client == null) {
            return;
        }
        if (client.method_18854()) {
            action.run();
        } else {
            client.execute(action);
        }
    }
}
