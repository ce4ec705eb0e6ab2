/*
 * Coordinates reconnection of four network transports after a drop. transportLost queues the
 * transport's start action and schedules one health probe, after either a per-player staggered
 * delay or an exponential backoff. probe checks the backend ready endpoint and then session sync.
 * On success, dispatchLocked hands each queued action to the client 350 ms apart; otherwise retry
 * schedules the next probe. All state sits in static fields guarded by LOCK, and a generation
 * counter makes delayed tasks stand down whenever recovery starts, succeeds or is reset.
 */
package net.velneza.util;

import java.net.URI;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.time.Duration;
import java.util.EnumMap;
import java.util.EnumSet;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ThreadLocalRandom;
import java.util.concurrent.TimeUnit;

import net.velneza.client.session.SessionManager;
import net.velneza.community.CommunityWebSocketClient;
import net.velneza.config.VelneZaConfig;
import net.velneza.items.ItemBackendClient;
import net.velneza.pokevent.PokeventWebSocketClient;
import net.velneza.portalteams.PortalTeamsWebSocketClient;
import net.minecraft.class_310;

/** Single recovery router for VelneZa's persistent network transports. */
public final class ReconnectCoordinator {
    public enum Transport {
        ITEMS, COMMUNITY, PORTAL_TEAMS, POKEVENT
    }

    /**
     * Guards every static field below; the HTTP request and the session sync run outside it.
     */
    private static final Object LOCK = new Object();
    /**
     * Start actions waiting to run, at most one per transport; dispatchLocked drains it.
     */
    private static final EnumMap<Transport, Runnable> PENDING = new EnumMap<>(Transport.class);
    /**
     * Monotonic time of the last successful connect for each transport, used to tell whether a
     * drop followed a stable connection.
     */
    private static final EnumMap<Transport, Long> CONNECTED_AT = new EnumMap<>(Transport.class);
    /**
     * Transports whose action sits on the delayed executor but has not run yet.
     */
    private static final EnumSet<Transport> SCHEDULED = EnumSet.noneOf(Transport.class);
    /**
     * Bumped for each new probe chain, each dispatch and each reset. Delayed tasks carry the value
     * they were created with and stand down when it no longer matches.
     */
    private static long generation;
    /**
     * recoveryScheduled means a probe is waiting on its timer, recoveryInFlight means a probe's
     * request or session sync is running, and recovering means a recovery round is open, which
     * holds back dispatch.
     */
    private static boolean recoveryScheduled;
    private static boolean recoveryInFlight;
    private static boolean recovering;
    /**
     * Backoff step from 0 to 8; 0 selects the restart-wave delay instead of backoff.
     */
    private static int attempt;
    private static String playerUuid = "";

    private ReconnectCoordinator() {
    }

    /**
     * Queues all four transports, keeping any action already queued. If a recovery was open, it
     * ends it and dispatches at once, and the generation bump makes its pending probe stand down.
     * Otherwise it dispatches only when no probe and no earlier dispatch task is outstanding.
     */
    public static void onSessionValidated(String uuid) {
        synchronized (LOCK) {
            playerUuid = normalize(uuid);
            enqueueAll();
            if (recovering) {
                recoveryScheduled = recoveryInFlight = false;
                recovering = false;
                dispatchLocked(++generation);
            } else if (!recoveryScheduled && !recoveryInFlight && SCHEDULED.isEmpty())
                dispatchLocked(++generation);
        }
    }

    public static void transportLost(Transport transport, int statusCode) {
        class_310 client = class_310.method_1551();
        String sessionKey = SessionManager.getSessionKey();
        // No recovery starts for status 1000 or 4003, or when there is no client, no player or no
        // session key.
        if (statusCode == 1000 || statusCode == 4003 || client == null || client.field_1724 == null
                || sessionKey == null || sessionKey.isBlank())
            return;
        synchronized (LOCK) {
            // The transport's action is queued again so that the next dispatch restarts it.
            SCHEDULED.remove(transport);
            PENDING.put(transport, action(transport));
            long connectedAt = CONNECTED_AT.getOrDefault(transport, 0L);
            long now = VelneZaTime.monotonicMillis();
            // A drop after a connection that lasted 30 seconds restarts the backoff from attempt
            // 0.
            if (NetworkReconnectPolicy.stable(connectedAt, now))
                attempt = 0;
            CONNECTED_AT.remove(transport);
            // Only one probe chain exists at a time; later drops only add their action to PENDING.
            if (recoveryScheduled || recoveryInFlight)
                return;
            recovering = true;
            recoveryScheduled = true;
            // The first attempt spreads players over roughly 0 to 31 seconds by UUID; later
            // attempts use exponential backoff.
            long delay = attempt == 0
                    ? restartWaveDelayMillis(playerUuid, randomSample())
                    : retryDelayMillis(attempt, 0, randomSample());
            scheduleProbe(++generation, delay);
        }
    }

    /**
     * Gives a transport a recovery path when it is neither queued nor waiting on a dispatch task.
     * It goes through transportLost with status 0, so the same client and session checks apply.
     */
    public static void ensureScheduled(Transport transport) {
        synchronized (LOCK) {
            if (PENDING.containsKey(transport) || SCHEDULED.contains(transport))
                return;
        }
        // Neither pending nor scheduled: treat the transport as lost.
        transportLost(transport, 0);
    }

    public static void connected(Transport transport) {
        synchronized (LOCK) {
            CONNECTED_AT.put(transport, VelneZaTime.monotonicMillis());
        }
    }

    /**
     * Clears all queued work and counters. After the generation bump, outstanding probes and
     * retries stop, and dispatch tasks put their action back in PENDING instead of running it.
     */
    public static void reset() {
        synchronized (LOCK) {
            ++generation;
            recovering = recoveryInFlight = recoveryScheduled = false;
            attempt = 0;
            PENDING.clear();
            CONNECTED_AT.clear();
            SCHEDULED.clear();
            playerUuid = "";
        }
    }

    private static void enqueueAll() {
        for (Transport transport : Transport.values())
            PENDING.putIfAbsent(transport, action(transport));
    }

    /**
     * ITEMS and COMMUNITY call onSessionValidated on their singleton clients; the other two
     * transports call init.
     */
    private static Runnable action(Transport transport) {
        return switch (transport) {
            case ITEMS -> () -> ItemBackendClient.get().onSessionValidated();
            case COMMUNITY -> () -> CommunityWebSocketClient.get().onSessionValidated();
            case PORTAL_TEAMS -> PortalTeamsWebSocketClient::init;
            case POKEVENT -> PokeventWebSocketClient::init;
        };
    }

    /**
     * Runs probe on HttpExecutor once the delay has passed; a negative delay is clamped to zero.
     */
    private static void scheduleProbe(long expectedGeneration, long delayMs) {
        CompletableFuture.delayedExecutor(Math.max(0L, delayMs), TimeUnit.MILLISECONDS, HttpExecutor.INSTANCE)
                .execute(() -> probe(expectedGeneration));
    }

    private static void probe(long expectedGeneration) {
        synchronized (LOCK) {
            // A probe from an older generation, or one arriving after recovery has ended, is
            // dropped.
            if (expectedGeneration != generation || !recovering)
                return;
            recoveryScheduled = false;
            recoveryInFlight = true;
        }
        // A trailing slash is removed so the path does not gain a double slash.
        String base = VelneZaConfig.getResolvedBackendUrl().replaceAll("/$", "");
        // The builder's 20-second default is replaced with 5 seconds for this probe.
        HttpRequest request = VelneZaHttpRequests.newBuilder().uri(URI.create(base + "/api/health/ready"))
                .timeout(Duration.ofSeconds(5)).GET().build();
        SharedHttpClient.INSTANCE.sendAsync(request, HttpResponse.BodyHandlers.discarding())
                .whenComplete((response, error) -> {
                    if (error == null && response != null && response.statusCode() == 200) {
                        // A 200 only shows that the backend is ready; the session must also sync
                        // before the transports restart.
                        SessionManager.syncSessionFuture().whenComplete((ready, syncError) -> {
                            synchronized (LOCK) {
                                if (expectedGeneration != generation)
                                    return;
                                // Success closes recovery and dispatches with a fresh generation.
                                // A false result or a sync error falls through to retry.
                                if (syncError == null && Boolean.TRUE.equals(ready)) {
                                    recoveryInFlight = false;
                                    recoveryScheduled = false;
                                    recovering = false;
                                    dispatchLocked(++generation);
                                    return;
                                }
                            }
                            retry(expectedGeneration, 0);
                        });
                        return;
                    }
                    // A transport error or any status other than 200 goes to retry, which honours
                    // a Retry-After header when a response exists.
                    retry(expectedGeneration, response == null ? 0 : retryAfterSeconds(response));
                });
    }

    private static void retry(long expectedGeneration, int retryAfterSeconds) {
        synchronized (LOCK) {
            // Skips stale generations, and skips the call when a retry is already pending, so one
            // probe schedules at most one follow-up.
            if (expectedGeneration != generation || !recovering || recoveryScheduled)
                return;
            recoveryInFlight = false;
            // attempt is capped at 8, although retryDelayMillis stops growing at attempt 6.
            attempt = Math.min(8, attempt + 1);
            recoveryScheduled = true;
            scheduleProbe(expectedGeneration, retryDelayMillis(attempt, retryAfterSeconds, randomSample()));
        }
    }

    /**
     * The caller must hold LOCK. In enum order, each queued transport gets the next 350 ms step,
     * so with all four queued they start at 0, 350, 700 and 1050 ms.
     */
    private static void dispatchLocked(long expectedGeneration) {
        Map<Transport, Runnable> tasks = new EnumMap<>(PENDING);
        PENDING.clear();
        int delay = 0;
        for (Transport transport : Transport.values()) {
            Runnable action = tasks.get(transport);
            if (action == null)
                continue;
            SCHEDULED.add(transport);
            int scheduledDelay = delay;
            delay += 350;
            CompletableFuture.delayedExecutor(scheduledDelay, TimeUnit.MILLISECONDS, HttpExecutor.INSTANCE)
                    .execute(() -> {
                        synchronized (LOCK) {
                            SCHEDULED.remove(transport);
                            // If a newer generation or a new recovery began during the wait, the
                            // action goes back to PENDING for the next dispatch.
                            if (expectedGeneration != generation || recovering) {
                                PENDING.putIfAbsent(transport, action);
                                return;
                            }
                        }
                        // The action is handed to the client's execute method outside LOCK.
                        class_310 client = class_310.method_1551();
                        if (client != null)
                            client.execute(action);
                    });
        }
    }

    /**
     * Mixes each character of the normalized UUID into a 64-bit hash with xor and multiply, then
     * scrambles the result with shifts. floorMod turns it into a fixed, non-negative slot of 0 to
     * 29,999 ms, and up to 999 ms of jitter is added. A sample of 0.5 adds 500 ms to the slot.
     */
    public static long restartWaveDelayMillis(String uuid, double sample) {
        long hash = 0xcbf29ce484222325L;
        for (char value : normalize(uuid).toCharArray()) {
            hash ^= value;
            hash *= 0x100000001b3L;
        }
        hash ^= hash >>> 33;
        hash *= 0xff51afd7ed558ccdL;
        hash ^= hash >>> 33;
        hash *= 0xc4ceb9fe1a85ec53L;
        hash ^= hash >>> 33;
        long slot = Math.floorMod(hash, 30_000L);
        return slot + (long) Math.floor(Math.max(0d, Math.min(0.999999d, sample)) * 1000d);
    }

    /**
     * Starts at 5 s, doubles per attempt up to 80 s at attempt 5, and is capped at 90 s. The base
     * is raised to any Retry-After, jitter of up to half the base (at least 1 s) is added, and the
     * total is capped at 90 s. Attempt 2 with no Retry-After and sample 0.5 gives 10,000 + 0.5 *
     * 5,000 = 12,500 ms.
     */
    static long retryDelayMillis(int retryAttempt, int retryAfterSeconds, double sample) {
        long base = Math.min(90_000L, 5_000L << Math.min(5, Math.max(0, retryAttempt - 1)));
        base = Math.max(base, Math.max(0, retryAfterSeconds) * 1000L);
        return Math.min(90_000L, base + (long) (Math.max(0d, Math.min(0.999999d, sample)) * Math.max(1000L, base / 2L)));
    }

    /**
     * Reads Retry-After as whole seconds clamped to 0 to 90. A missing header gives 0, and so does
     * a non-numeric value such as an HTTP date.
     */
    private static int retryAfterSeconds(HttpResponse<?> response) {
        try {
            return Math.max(0, Math.min(90, Integer.parseInt(response.headers().firstValue("Retry-After").orElse("0"))));
        } catch (NumberFormatException ignored) {
            return 0;
        }
    }

    private static double randomSample() {
        return ThreadLocalRandom.current().nextDouble();
    }

    /**
     * Strips hyphens and lowercases, so dashed and undashed forms of a UUID hash alike; null
     * becomes empty.
     */
    private static String normalize(String value) {
        return String.valueOf(value == null ? "" : value).replace("-", "").toLowerCase();
    }
}
