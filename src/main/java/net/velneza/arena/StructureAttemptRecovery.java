/*
 * Restores an active structure attempt after a reconnection. It asks the backend once per
 * connection, using a generation counter that each connection open or close advances.
 * onSessionValidated schedules a delayed requestRecovery. That call runs
 * StructureSecurityApi.activeAttempt and, when an attempt is still active and not excluded, hands
 * the response to restoreOnClient through the executor of the class_310 instance. All generation
 * fields are guarded by LOCK. A stale generation makes any late callback return without effect.
 * The suppression map lets callers block a specific attempt id from being restored for a fixed
 * time.
 */
package net.velneza.arena;

import com.google.gson.JsonObject;

import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

import net.velneza.client.session.SessionManager;
import net.velneza.util.VelneZaDiagnostics;
import net.velneza.util.VelneZaTime;
import net.minecraft.class_2561;
import net.minecraft.class_310;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Restores an active Structure attempt after a reconnection.
 */
public final class StructureAttemptRecovery {

    private static final Logger LOGGER = LoggerFactory.getLogger("StructureAttemptRecovery");
    private static final Object LOCK = new Object();

    /**
     * The 1,500 ms delay runs between session validation and the backend lookup. Suppression lasts
     * 11 × 60 × 1000 = 660,000 ms from the call to suppress.
     */
    private static final long RECOVERY_DELAY_MS = 1_500L;
    private static final long SUPPRESSION_MS = 11L * 60L * 1000L;

    private static final Map<String, Long> SUPPRESSED_ATTEMPTS = new ConcurrentHashMap<>();

    /**
     * connectionGeneration only increases, from 0, so the -1 sentinel in scheduledGeneration and
     * resolvedGeneration never matches a real generation. scheduled means a lookup is pending for
     * that generation, and resolved means no further lookup is wanted for it.
     */
    private static long connectionGeneration;
    private static long scheduledGeneration = -1L;
    private static long resolvedGeneration = -1L;
    private static boolean inFlight;

    private StructureAttemptRecovery() {}

    /**
     * Bumping the generation invalidates every callback still pending from the previous
     * connection. It also resets inFlight, which is why late callbacks do not need to clear it
     * themselves.
     */
    public static void onConnectionOpened() {
        synchronized (LOCK) {
            connectionGeneration++;
            scheduledGeneration = -1L;
            resolvedGeneration = -1L;
            inFlight = false;
        }

        pruneSuppressed();
    }

    public static void onConnectionClosed() {
        synchronized (LOCK) {
            connectionGeneration++;
            scheduledGeneration = -1L;
            resolvedGeneration = -1L;
            inFlight = false;
        }
    }

    /**
     * Ignores null or blank ids after trimming. Suppressing the same id again pushes its expiry
     * forward.
     */
    public static void suppress(String attemptId) {
        String normalized = attemptId == null ? "" : attemptId.trim();

        if (!normalized.isBlank()) {
            SUPPRESSED_ATTEMPTS.put(
                    normalized,
                    VelneZaTime.monotonicMillis() + SUPPRESSION_MS
            );
        }
    }

    /**
     * Returns early when an attempt is already running or the session is not validated. Inside the
     * lock it allows only one scheduled lookup per generation, so repeated validations do not
     * stack requests.
     */
    public static void onSessionValidated() {
        if (ArenaAttemptState.current.inProgress || !SessionManager.isValidated()) {
            return;
        }

        final long generation;
        synchronized (LOCK) {
            if (
                    resolvedGeneration == connectionGeneration
                            || scheduledGeneration == connectionGeneration
                            || inFlight
            ) {
                return;
            }

            generation = connectionGeneration;
            scheduledGeneration = generation;
        }

        CompletableFuture.runAsync(
                () -> requestRecovery(generation),
                CompletableFuture.delayedExecutor(
                        RECOVERY_DELAY_MS,
                        TimeUnit.MILLISECONDS
                )
        );
    }

    /**
     * Rechecks under the lock, because the connection may have changed during the delay.
     */
    private static void requestRecovery(long generation) {
        synchronized (LOCK) {
            if (
                    generation != connectionGeneration
                            || resolvedGeneration == generation
            ) {
                return;
            }

            inFlight = true;
        }

        StructureSecurityApi.activeAttempt().whenComplete((response, error) -> {
            synchronized (LOCK) {
                // A response from an older connection is dropped here without touching the state
                // of the current one.
                if (generation != connectionGeneration) {
                    return;
                }

                inFlight = false;
            }

            // Network errors, null responses, a status of 0 (an unreadable http_status) or any
            // status of 500 or above only clear scheduledGeneration, so a later onSessionValidated
            // can try again. A 404, for example, falls through to the active checks.
            if (
                    error != null
                            || response == null
                            || httpStatus(response) == 0
                            || httpStatus(response) >= 500
            ) {
                synchronized (LOCK) {
                    if (generation == connectionGeneration) {
                        scheduledGeneration = -1L;
                    }
                }

                VelneZaDiagnostics.debug(
                        "Structure recovery lookup deferred: {}",
                        error == null ? "backend unavailable" : error.getMessage()
                );
                return;
            }

            boolean active = response.has("active")
                    && response.get("active").getAsBoolean();

            // No active attempt, or no definition object, marks the generation resolved so it is
            // not looked up again.
            if (!active || !response.has("definition") || !response.get("definition").isJsonObject()) {
                synchronized (LOCK) {
                    if (generation == connectionGeneration) {
                        resolvedGeneration = generation;
                    }
                }

                if (response.has("expired") && response.get("expired").getAsBoolean()) {
                    class_310 expiredClient = class_310.method_1551();
                    expiredClient.execute(() -> {
                        // This runs later on the executor, so it reads the generation afresh under
                        // the lock.
                        if (generation != currentGeneration()) {
                            return;
                        }

                        if (expiredClient.field_1724 != null) {
                            expiredClient.field_1724.method_7353(
                                    class_2561.method_43470(
                                            "§e[Structure] Tentative abandonnée après plus de 10 minutes de déconnexion."
                                    ),
                                    false
                            );
                        }
                    });
                }
                return;
            }

            String attemptId = response.has("attemptId")
                    ? response.get("attemptId").getAsString()
                    : "";

            // An attempt that is suppressed or that still has a result pending in
            // ArenaResultOutbox is not restored, and the generation is closed.
            if (
                    isSuppressed(attemptId)
                            || ArenaResultOutbox.hasPending(attemptId)
            ) {
                synchronized (LOCK) {
                    if (generation == connectionGeneration) {
                        resolvedGeneration = generation;
                    }
                }
                return;
            }

            class_310 client = class_310.method_1551();
            client.execute(() -> restoreOnClient(generation, response));
        });
    }

    private static void restoreOnClient(long generation, JsonObject response) {
        class_310 client = class_310.method_1551();

        // If the client is not ready, scheduledGeneration is cleared so a later validation
        // retries. When an attempt is already in progress it is kept set instead.
        if (
                generation != currentGeneration()
                        || ArenaAttemptState.current.inProgress
                        || !SessionManager.isValidated()
                        || client.field_1724 == null
                        || client.field_1687 == null
        ) {
            synchronized (LOCK) {
                if (
                        generation == connectionGeneration
                                && !ArenaAttemptState.current.inProgress
                ) {
                    scheduledGeneration = -1L;
                }
            }
            return;
        }

        try {
            JsonObject definitionJson = response.getAsJsonObject("definition");
            ArenaDefinition arena = ArenaJson.GSON.fromJson(definitionJson, ArenaDefinition.class);
            if (arena == null) {
                throw new IllegalStateException("empty_definition");
            }
            // Falls back to arenaId, then arena_id, only when the parsed rawId is null or blank.
            if (
                    (arena.rawId == null || arena.rawId.isBlank())
                            && definitionJson.has("arenaId")
            ) {
                arena.rawId = definitionJson.get("arenaId").getAsString();
            } else if (
                    (arena.rawId == null || arena.rawId.isBlank())
                            && definitionJson.has("arena_id")
            ) {
                arena.rawId = definitionJson.get("arena_id").getAsString();
            }

            // Marks the response before startAttempt receives it, as a recovered attempt.
            response.addProperty("recovered_attempt", true);
            ArenaCache.put(arena);
            ArenaManager.startAttempt(arena, response);

            synchronized (LOCK) {
                if (generation == connectionGeneration) {
                    resolvedGeneration = generation;
                }
            }

            client.field_1724.method_7353(
                    class_2561.method_43470(
                            "§a[Structure] Tentative en cours restaurée."
                    ),
                    false
            );
        } catch (RuntimeException error) {
            // A failed restore still marks the generation resolved, so a bad definition is not
            // retried on this connection.
            synchronized (LOCK) {
                if (generation == connectionGeneration) {
                    resolvedGeneration = generation;
                }
            }
            LOGGER.warn("Unable to restore Structure attempt", error);
        }
    }

    /**
     * A missing http_status counts as 200. A value that cannot be read as an int becomes 0, which
     * the caller treats as a failure.
     */
    private static int httpStatus(JsonObject response) {
        try {
            return response.has("http_status") ? response.get("http_status").getAsInt() : 200;
        } catch (RuntimeException ignored) {
            return 0;
        }
    }

    private static boolean isSuppressed(String attemptId) {
        if (attemptId == null || attemptId.isBlank()) {
            return false;
        }

        Long until = SUPPRESSED_ATTEMPTS.get(attemptId);

        if (until == null) {
            return false;
        }

        if (until > VelneZaTime.monotonicMillis()) {
            return true;
        }

        // The two-argument remove deletes the entry only if it still holds this expiry, so a
        // suppress call made in between is kept.
        SUPPRESSED_ATTEMPTS.remove(attemptId, until);
        return false;
    }

    private static void pruneSuppressed() {
        // Called on each connection open, so expired ids do not build up in the map.
        long now = VelneZaTime.monotonicMillis();

        SUPPRESSED_ATTEMPTS.entrySet().removeIf(
                entry -> entry.getValue() <= now
        );
    }

    private static long currentGeneration() {
        synchronized (LOCK) {
            return connectionGeneration;
        }
    }
}
