/*
 * Stores arena battle results that wait to be reported in an insertion-ordered map keyed by
 * normalized attempt id, mirrors the whole map to a JSON file in the Fabric config directory after
 * changes, and retries delivery through the arena API client. submit validates an attempt,
 * enqueues it once, then dispatches it; tick, on every twentieth call, dispatches at most one due
 * entry owned by the current player once the session is validated. dispatch marks the entry in
 * flight and counts the attempt before sending. Its completion handler removes the entry on a
 * non-null response, or schedules a backoff and asks for session recovery. All map access holds
 * the class lock, and the file is read by whichever method first takes it.
 */
package net.velneza.arena;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.nio.charset.StandardCharsets;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.CompletableFuture;

import net.fabricmc.loader.api.FabricLoader;
import net.velneza.VelneZaMod;
import net.velneza.client.session.SessionManager;
import net.velneza.util.VelneZaDiagnostics;
import net.minecraft.class_310;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class ArenaResultOutbox {
    private static final Logger LOGGER = LoggerFactory.getLogger("ArenaResultOutbox");
    private static final Gson GSON = new Gson();
    private static final Type MAP_TYPE = new TypeToken<LinkedHashMap<String, PendingResult>>() {}.getType();
    private static final Path FILE = FabricLoader.getInstance().getConfigDir().resolve("velneza-arena-result-outbox.json");
    private static final long RETRY_BASE_MS = 3_000L;
    private static final long RETRY_MAX_MS = 60_000L;
    /**
     * Seven days in milliseconds (604,800,000); older entries are skipped on load and pruned on
     * each tick run.
     */
    private static final long TTL_MS = 7L * 24L * 60L * 60L * 1000L;
    /**
     * When the map is full, submit evicts the earliest inserted entry to make room.
     */
    private static final int MAX_PENDING = 128;
    private static final LinkedHashMap<String, PendingResult> PENDING = new LinkedHashMap<>();
    private static boolean loaded;
    private static int tickCounter;
    private static long nextSessionRecoveryAt;

    private ArenaResultOutbox() {}

    /**
     * Normalizes the id the same way submit does, so surrounding whitespace still matches; a blank
     * id is never pending.
     */
    public static synchronized boolean hasPending(String attemptId) {
        ensureLoaded();
        String normalized = safe(attemptId, 96);
        return !normalized.isBlank() && PENDING.containsKey(normalized);
    }

    public static CompletableFuture<JsonObject> submit(String arenaId, String attemptId, String result) {
        return submit(arenaId, attemptId, result, "", "", "", 0L, "");
    }

    public static CompletableFuture<JsonObject> submit(String arenaId, String attemptId, String result,
            String championName, String championUuid, String challengerName, long durationSeconds) {
        return submit(arenaId, attemptId, result, championName, championUuid, challengerName, durationSeconds, "");
    }

    public static CompletableFuture<JsonObject> submit(String arenaId, String attemptId, String result,
            String championName, String championUuid, String challengerName, long durationSeconds, String stepId) {
        PendingResult pending;
        synchronized (ArenaResultOutbox.class) {
            ensureLoaded();
            String normalizedAttempt = safe(attemptId, 96);
            String normalizedArena = safe(arenaId, 96);
            // The result is upper-cased after cleaning, so " win" becomes "WIN". Anything other
            // than WIN, LOSE or ABANDONED returns a future of null without queueing.
            String normalizedResult = safe(result, 16).toUpperCase(Locale.ROOT);
            if (normalizedAttempt.isBlank() || normalizedArena.isBlank()) return CompletableFuture.completedFuture(null);
            if (!normalizedResult.equals("WIN") && !normalizedResult.equals("LOSE") && !normalizedResult.equals("ABANDONED")) {
                return CompletableFuture.completedFuture(null);
            }
            // A repeated attempt id keeps the stored entry, ignores the new arguments and
            // dispatches that entry again; dispatch returns null at once if it is already in
            // flight.
            pending = PENDING.get(normalizedAttempt);
            if (pending == null) {
                if (PENDING.size() >= MAX_PENDING) removeOldest();
                pending = new PendingResult();
                pending.arenaId = normalizedArena;
                pending.attemptId = normalizedAttempt;
                pending.result = normalizedResult;
                // The owner is recorded at submit, so tick retries only while the same player is
                // present; a blank owner matches any player.
                pending.ownerUuid = currentPlayerUuid();
                pending.championName = safe(championName, 64);
                pending.championUuid = safe(championUuid, 64);
                pending.challengerName = safe(challengerName, 64);
                pending.durationSeconds = Math.max(0L, durationSeconds);
                pending.stepId = safe(stepId, 96);
                pending.createdAtMs = System.currentTimeMillis();
                PENDING.put(normalizedAttempt, pending);
                persist();
            }
        }
        return dispatch(pending);
    }

    public static void tick() {
        // The counter is not guarded by the lock; the body runs on every twentieth call.
        if (++tickCounter < 20) return;
        tickCounter = 0;
        PendingResult candidate = null;
        synchronized (ArenaResultOutbox.class) {
            ensureLoaded();
            // Expiry runs before the session check, so stale entries are removed even while the
            // session is not validated.
            pruneExpired();
            if (!SessionManager.isValidated()) return;
            String currentUuid = currentPlayerUuid();
            long now = System.currentTimeMillis();
            // Takes the first due entry in insertion order and stops, so each run dispatches at
            // most one result.
            for (PendingResult pending : PENDING.values()) {
                if (!pending.inFlight && now >= pending.nextAttemptAtMs
                        && (pending.ownerUuid.isBlank() || pending.ownerUuid.equals(currentUuid))) {
                    candidate = pending;
                    break;
                }
            }
        }
        if (candidate != null) dispatch(candidate);
    }

    private static CompletableFuture<JsonObject> dispatch(PendingResult pending) {
        synchronized (ArenaResultOutbox.class) {
            // Stops a tick and a submit from sending the same entry twice.
            if (pending.inFlight) return CompletableFuture.completedFuture(null);
            pending.inFlight = true;
            // The attempt count is persisted before the request so the backoff survives a restart.
            pending.attempts++;
            persist();
        }
        // A blank stepId selects the API overload that takes no step argument.
        CompletableFuture<JsonObject> request = pending.stepId.isBlank()
            ? VelneZaMod.getArenaApiClient().reportBattleResult(pending.arenaId, pending.attemptId, pending.result,
                pending.championName, pending.championUuid, pending.challengerName, pending.durationSeconds)
            : VelneZaMod.getArenaApiClient().reportBattleResult(pending.arenaId, pending.attemptId, pending.result,
                pending.championName, pending.championUuid, pending.challengerName, pending.durationSeconds,
                pending.stepId);
        return request.handle((response, error) -> {
            synchronized (ArenaResultOutbox.class) {
                // If the entry was evicted, pruned or replaced while the request ran, its state is
                // left untouched and the response is passed through.
                PendingResult current = PENDING.get(pending.attemptId);
                if (current != pending) return response;
                // Only a response with no error and a non-null body counts as delivered; a null
                // body is retried like an error.
                if (error == null && response != null) {
                    PENDING.remove(pending.attemptId);
                    persist();
                    return response;
                }
                pending.inFlight = false;
                // The delay is 3000 ms doubled once per earlier attempt, with the exponent capped
                // at 4. Attempts 1, 2, 3 and 4 wait 3, 6, 12 and 24 s, and the fifth and later
                // attempts wait 48 s.
                long delay = Math.min(RETRY_MAX_MS, RETRY_BASE_MS * (1L << Math.min(4, Math.max(0, pending.attempts - 1))));
                pending.nextAttemptAtMs = System.currentTimeMillis() + delay;
                persist();
                requestSessionRecovery();
                if (error != null) VelneZaDiagnostics.debug("Arena result delivery delayed: {}", error.getMessage());
                // A failed delivery completes the returned future with null rather than
                // exceptionally.
                return null;
            }
        });
    }

    /**
     * Runs at most one session sync per 10 seconds. A sync that completes with true resets this
     * limit and makes every pending entry due, so the next tick run sends one at once.
     */
    private static void requestSessionRecovery() {
        long now = System.currentTimeMillis();
        if (now < nextSessionRecoveryAt) return;
        nextSessionRecoveryAt = now + 10_000L;
        SessionManager.syncSessionFuture().whenComplete((ok, error) -> {
            if (Boolean.TRUE.equals(ok)) {
                synchronized (ArenaResultOutbox.class) {
                    nextSessionRecoveryAt = 0L;
                    for (PendingResult pending : PENDING.values()) pending.nextAttemptAtMs = 0L;
                }
            }
        });
    }

    /**
     * loaded is set first, so a missing or corrupt file is not read again. Rows without an attempt
     * id, past the TTL or beyond MAX_PENDING are skipped. Kept rows become due at once, and null
     * owner or step values in the JSON become empty strings.
     */
    private static void ensureLoaded() {
        if (loaded) return;
        loaded = true;
        if (!Files.isRegularFile(FILE)) return;
        try {
            Map<String, PendingResult> rows = GSON.fromJson(Files.readString(FILE, StandardCharsets.UTF_8), MAP_TYPE);
            if (rows == null) return;
            long now = System.currentTimeMillis();
            for (Map.Entry<String, PendingResult> row : rows.entrySet()) {
                PendingResult pending = row.getValue();
                if (pending == null || pending.attemptId == null || pending.attemptId.isBlank()) continue;
                if (now - pending.createdAtMs > TTL_MS || PENDING.size() >= MAX_PENDING) continue;
                pending.inFlight = false;
                pending.nextAttemptAtMs = 0L;
                if (pending.ownerUuid == null) pending.ownerUuid = "";
                if (pending.stepId == null) pending.stepId = "";
                PENDING.putIfAbsent(row.getKey(), pending);
            }
        } catch (Exception error) {
            LOGGER.warn("Could not load arena result outbox: {}", error.getMessage());
        }
    }

    private static void pruneExpired() {
        long now = System.currentTimeMillis();
        boolean changed = false;
        Iterator<PendingResult> iterator = PENDING.values().iterator();
        while (iterator.hasNext()) {
            PendingResult pending = iterator.next();
            if (now - pending.createdAtMs > TTL_MS) {
                iterator.remove();
                changed = true;
            }
        }
        if (changed) persist();
    }

    private static void removeOldest() {
        Iterator<String> iterator = PENDING.keySet().iterator();
        if (iterator.hasNext()) {
            iterator.next();
            iterator.remove();
        }
    }

    /**
     * Every caller holds the class lock. The full map is written to a .tmp sibling and then moved
     * over the file, atomically where the file system allows, so a crash while writing leaves the
     * previous file in place. Failures are only logged, and the in-memory queue keeps its state.
     */
    private static void persist() {
        try {
            Files.createDirectories(FILE.getParent());
            Path temp = FILE.resolveSibling(FILE.getFileName() + ".tmp");
            Files.writeString(temp, GSON.toJson(PENDING), StandardCharsets.UTF_8);
            try {
                Files.move(temp, FILE, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
            } catch (AtomicMoveNotSupportedException ignored) {
                Files.move(temp, FILE, StandardCopyOption.REPLACE_EXISTING);
            }
        } catch (Exception error) {
            LOGGER.warn("Could not persist arena result outbox: {}", error.getMessage());
        }
    }

    /**
     * Returns the string from method_5845 with dashes removed and lower-cased, or an empty string
     * when the client or field_1724 is null.
     */
    private static String currentPlayerUuid() {
        class_310 client = class_310.method_1551();
        return client != null && client.field_1724 != null
            ? client.field_1724.method_5845().replace("-", "").toLowerCase(Locale.ROOT) : "";
    }

    /**
     * Replaces CR, LF and tab with spaces, trims, then cuts to maximum characters; null becomes an
     * empty string. For example, " a<tab>b " gives "a b".
     */
    private static String safe(String value, int maximum) {
        String clean = value == null ? "" : value.replace('\r', ' ').replace('\n', ' ').replace('\t', ' ').trim();
        return clean.length() <= maximum ? clean : clean.substring(0, maximum);
    }

    /**
     * inFlight is transient, so it is never written to the file and a loaded entry never starts
     * out in flight.
     */
    private static final class PendingResult {
        String arenaId = "";
        String attemptId = "";
        String result = "";
        String ownerUuid = "";
        String championName = "";
        String championUuid = "";
        String challengerName = "";
        long durationSeconds;
        String stepId = "";
        long createdAtMs;
        long nextAttemptAtMs;
        int attempts;
        transient boolean inFlight;
    }
}
