/*
 * Keeps a client-side cache of speaker states fed by backend sync pushes, authoritative responses
 * and periodic polls, and plays audio for at most one of them at a time. Incoming states pass a
 * context and revision filter in applyState, then reconcileSelection picks the nearest playing
 * speaker within range, preferring WORLD ones. It then either updates the running channel or
 * restarts playback through startPlayback. Playback starts are asynchronous and guarded by per-key
 * tokens in PENDING. Failures are retried after 1 s, 5 s, then 30 s through NEXT_RETRY, which
 * updatePlayback consumes. A dimension or instance change bumps REFRESH_GENERATION and clears the
 * caches so that late poll results are dropped.
 */
package net.velneza.speaker;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;

import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.velneza.cheezy.CheezyProject;
import net.velneza.cheezy.CheezySpeakerLiveReceiver;
import net.velneza.cheezy.CheezySpeakerTransportEngine;
import net.velneza.client.session.SessionManager;
import net.velneza.items.ItemBackendClient;
import net.velneza.sound.SoundManager;
import net.velneza.util.LanguageUtil;
import net.velneza.util.VelneZaDiagnostics;
import net.velneza.util.VelneZaTime;
import net.velneza.world.WorldObjectCache;
import net.velneza.world.WorldObjectRenderer;
import net.minecraft.class_243;
import net.minecraft.class_2561;
import net.minecraft.class_310;
import net.minecraft.class_742;

/**
 * All state is static; per-key tables are concurrent maps keyed either by speaker id or by
 * playback key ("SPEAKER:<id>" or "GROUP:<sync group>"), while the plain fields hold the single
 * current selection.
 */
public final class SpeakerPlaybackManager {
    /**
     * Speaker id to the last accepted state, stored as a copy carrying an added _received_at_ms
     * receipt time.
     */
    private static final Map<String, JsonObject> STATES = new ConcurrentHashMap<>();
    /**
     * Highest revision accepted per speaker id, used by applyState to drop older states arriving
     * late.
     */
    private static final Map<String, Long> REVISIONS = new ConcurrentHashMap<>();
    /**
     * Playback key to the fingerprint that playback was started for; a missing entry makes the
     * next reconcile restart playback.
     */
    private static final Map<String, String> FINGERPRINTS = new ConcurrentHashMap<>();
    /**
     * Token of the outstanding wait or resource resolve per playback key; an async callback acts
     * only if its own token is still mapped.
     */
    private static final Map<String, String> PENDING = new ConcurrentHashMap<>();
    /**
     * Wall-clock start of the pending step, checked against RESOLVE_TIMEOUT_MS in updatePlayback.
     */
    private static final Map<String, Long> PENDING_SINCE = new ConcurrentHashMap<>();
    /**
     * Wall-clock time playback began, giving STARTUP_GRACE_MS before the channel is checked for
     * liveness.
     */
    private static final Map<String, Long> PLAYBACK_STARTED = new ConcurrentHashMap<>();
    /**
     * Earliest wall-clock time for the next restart; its presence means a failure was already
     * recorded for the key.
     */
    private static final Map<String, Long> NEXT_RETRY = new ConcurrentHashMap<>();
    /**
     * Consecutive failure count per key, used to index RETRY_DELAYS_MS.
     */
    private static final Map<String, Integer> RETRY_ATTEMPTS = new ConcurrentHashMap<>();
    /**
     * Revision last chosen per key; a different revision resets the retry backoff so a fresh state
     * gets a quick retry.
     */
    private static final Map<String, Long> RECOVERY_REVISIONS = new ConcurrentHashMap<>();
    /**
     * Resources already announced in chat, so each missing resource is reported once; the set is
     * emptied once it holds more than 128 entries.
     */
    private static final Set<String> REPORTED_MISSING_RESOURCES = ConcurrentHashMap.newKeySet();
    /**
     * Playback key whose channel is currently driven, or null when nothing is selected.
     */
    private static String selectedKey;
    private static String selectedSpeakerId;
    /**
     * State of the speaker chosen by the last reconcile, or null when none is in range;
     * lastAudibleState survives the stop for the HUD hold.
     */
    private static JsonObject audibleState;
    private static JsonObject lastAudibleState;
    /**
     * Volatile so that threads reading the HUD see the latest snapshot reference.
     */
    private static volatile HudSnapshot hudSnapshot;
    private static volatile HudSnapshot lastHudSnapshot;
    /**
     * Server time at which the selected speaker went inactive; 0 means active or already expired,
     * and hudSnapshot keeps showing the old snapshot for 3 s after it.
     */
    private static long speakerInactiveSinceMs;
    /**
     * Context key last acted on by the tick handler; it only advances while the session is
     * validated, so a change seen earlier is handled on a later tick.
     */
    private static String lastContext = "";
    private static long lastCarryHeartbeatMs;
    /**
     * Ensures at most one poll per generation is outstanding.
     */
    private static final AtomicBoolean REFRESH_IN_FLIGHT = new AtomicBoolean();
    /** Bumped by every context transition. A refresh started before a reset can
     * complete afterwards and must not repopulate this dimension's speaker cache. */
    private static final AtomicLong REFRESH_GENERATION = new AtomicLong();
    private static volatile String refreshContext = "";
    /**
     * Counts ticks for the 10-tick reconcile and the 100-tick group control refresh.
     */
    private static int ticks;
    private static int activePollTicks;
    /**
     * First idle poll interval is 1500 to 2100 ticks inclusive.
     */
    private static volatile int nextRefreshActiveTicks =
        1500 + java.util.concurrent.ThreadLocalRandom.current().nextInt(0, 601);
    private static boolean registered;
    private static final long STARTUP_GRACE_MS = 1_500L;
    private static final long RESOLVE_TIMEOUT_MS = 15_000L;
    /**
     * Failure n waits RETRY_DELAYS_MS[min(n - 1, 2)]: 1 s, then 5 s, then 30 s for every later
     * failure.
     */
    private static final long[] RETRY_DELAYS_MS = {1_000L, 5_000L, 30_000L};

    private SpeakerPlaybackManager() {
    }

    /**
     * Synchronized with the registered flag so repeated calls attach only one sync listener and
     * one tick handler.
     */
    public static synchronized void register() {
        if (registered) {
            return;
        }
        registered = true;
        ItemBackendClient.get().onMusicSync(SpeakerPlaybackManager::onSync);
        ClientTickEvents.END_CLIENT_TICK.register(client -> {
            // Without field_1724 or field_1687 there is no world to play in, so caches are dropped
            // once; the emptiness check keeps reset from running on every tick.
            if (client.field_1724 == null || client.field_1687 == null) {
                if (!STATES.isEmpty() || selectedKey != null) {
                    reset();
                }
                return;
            }
            String context = contextKey(client);
            if (!context.equals(lastContext)) {
                // Context changes are ignored until the session validates; lastContext is left
                // unchanged, so the change is seen again on the next tick.
                if (SessionManager.isValidated()) {
                    lastContext = context;
                    // Invalidation comes first so a poll already in flight for the old context
                    // cannot refill STATES after the clear.
                    invalidateRefreshContext(context);
                    resetPlaybackOnly();
                    STATES.clear();
                    REVISIONS.clear();
                    // Any carried speaker is released for the old context, and a fresh poll for
                    // the new one starts only in the release callback.
                    SpeakerApi.releaseCarried("CONTEXT_CHANGED", response -> refreshActive());
                }
            }
            ticks++;
            if (ticks % 10 == 0) {
                reconcileSelection();
            }
            if (ticks % 100 == 0) {
                net.velneza.client.phone.apps.MusicApp.refreshSpeakerGroupControls();
            }
            activePollTicks++;
            // Poll more often while a speaker is selected or audible; the idle
            // interval is randomized.
            int threshold = (audibleState != null || selectedKey != null)
                ? 600 : nextRefreshActiveTicks;
            if (activePollTicks >= threshold) {
                activePollTicks = 0;
                // Later idle intervals are 1800 ± 300 ticks, that is 1500 to 2100.
                nextRefreshActiveTicks = 1800 + java.util.concurrent.ThreadLocalRandom.current().nextInt(-300, 301);
                refreshActive();
            }
            // heartbeatCarried throttles itself to once per 10 s, so calling it on every tick is
            // cheap.
            heartbeatCarried();
        });
    }

    /**
     * Polls the backend for all active speakers in the current dimension and replaces the cache
     * with the reply; it returns early without a world or a validated session.
     */
    public static void refreshActive() {
        class_310 client = class_310.method_1551();
        if (client.field_1724 == null || client.field_1687 == null || !SessionManager.isValidated()) {
            return;
        }
        String requestedContext = contextKey(client);
        // A new context invalidates the old generation, which also clears REFRESH_IN_FLIGHT, so a
        // request can go out even while a stale one is outstanding.
        if (!requestedContext.equals(refreshContext)) {
            invalidateRefreshContext(requestedContext);
        }
        if (!REFRESH_IN_FLIGHT.compareAndSet(false, true)) {
            return;
        }
        // The captured generation and context let the callback discard replies that outlive a
        // context change or reset.
        long refreshGeneration = REFRESH_GENERATION.get();
        String dimension = client.field_1687.method_27983().method_29177().toString();
        SpeakerApi.active(dimension, response -> {
            try {
                class_310 current = class_310.method_1551();
                if (current == null || current.field_1724 == null || current.field_1687 == null
                        || refreshGeneration != REFRESH_GENERATION.get()
                        || !requestedContext.equals(contextKey(current))) {
                    return;
                }
                // An unsuccessful or malformed reply leaves the cache untouched rather than
                // emptying it.
                if (!bool(response, "success") || !response.has("speakers") || !response.get("speakers").isJsonArray()) {
                    return;
                }
                Set<String> received = new HashSet<>();
                for (JsonElement element : response.getAsJsonArray("speakers")) {
                    if (!element.isJsonObject()) {
                        continue;
                    }
                    JsonObject state = element.getAsJsonObject();
                    String id = string(state, "speaker_id", "");
                    if (id.isBlank()) {
                        continue;
                    }
                    // The id counts as received even if applyState later rejects the state, so
                    // such a speaker is not removed below.
                    received.add(id);
                    applyState(state);
                }
                // Cached speakers missing from the reply are treated as gone; the loop runs over a
                // copy of the key set because remove changes STATES.
                for (String id : Set.copyOf(STATES.keySet())) {
                    if (!received.contains(id)) {
                        remove(id);
                    }
                }
                reconcileSelection();
            } finally {
                // The flag is cleared only if the generation is unchanged; otherwise
                // invalidateRefreshContext already cleared it and a newer request may now own it.
                if (refreshGeneration == REFRESH_GENERATION.get()) {
                    REFRESH_IN_FLIGHT.set(false);
                }
            }
        });
    }

    /**
     * Bumping the generation makes every outstanding poll callback a no-op.
     */
    private static void invalidateRefreshContext(String context) {
        refreshContext = context == null ? "" : context;
        REFRESH_GENERATION.incrementAndGet();
        REFRESH_IN_FLIGHT.set(false);
    }

    /**
     * Applies a pushed change in a fixed order: group state, world objects, explicit removals,
     * speaker lists, then the single speaker according to type, and finally a renderer refresh and
     * reselection.
     */
    private static void onSync(JsonObject payload) {
        if (payload == null) {
            return;
        }
        String type = string(payload, "type", "state").toLowerCase(Locale.ROOT);
        if (payload.has("group") && payload.get("group").isJsonObject()) {
            net.velneza.client.phone.apps.MusicApp.syncSpeakerGroupState(payload.getAsJsonObject("group"));
        }
        applyWorldObjects(payload);
        if (payload.has("removed_speaker_ids") && payload.get("removed_speaker_ids").isJsonArray()) {
            for (JsonElement element : payload.getAsJsonArray("removed_speaker_ids")) {
                remove(element.getAsString());
            }
        }
        if (payload.has("removed_world_object_ids") && payload.get("removed_world_object_ids").isJsonArray()) {
            for (JsonElement element : payload.getAsJsonArray("removed_world_object_ids")) {
                WorldObjectCache.remove(element.getAsString());
            }
        }
        if (payload.has("speakers") && payload.get("speakers").isJsonArray()) {
            for (JsonElement element : payload.getAsJsonArray("speakers")) {
                if (element.isJsonObject()) applyState(element.getAsJsonObject());
            }
        }
        JsonObject state = payload.has("speaker") && payload.get("speaker").isJsonObject()
            ? payload.getAsJsonObject("speaker") : null;
        if (state != null) {
            String id = string(state, "speaker_id", "");
            // "removed" and "carried_returned" drop both the speaker and its world object, whose
            // id falls back to the speaker id.
            if (type.equals("removed") || type.equals("carried_returned")) {
                remove(id);
                String worldId = string(state, "world_object_id", id);
                WorldObjectCache.remove(worldId);
            } else {
                applyState(state);
                // A carried speaker stays in STATES but no longer has a placed world object.
                if (type.equals("carried")) WorldObjectCache.remove(string(state, "world_object_id", id));
            }
        }
        WorldObjectRenderer.forceLocalCacheRefresh();
        reconcileSelection();
    }

    /**
     * Applies a direct response the same way as a sync; it runs inline when client is null or
     * method_18854() is true, and otherwise is queued through client.execute.
     */
    public static void applyAuthoritativeResponse(JsonObject response) {
        if (response == null) return;
        class_310 client = class_310.method_1551();
        Runnable apply = () -> {
            applyWorldObjects(response);
            if (response.has("speaker") && response.get("speaker").isJsonObject())
                applyState(response.getAsJsonObject("speaker"));
            if (response.has("group") && response.get("group").isJsonObject())
                net.velneza.client.phone.apps.MusicApp.syncSpeakerGroupState(response.getAsJsonObject("group"));
            WorldObjectRenderer.forceLocalCacheRefresh();
            reconcileSelection();
        };
        if (client == null || client.method_18854()) apply.run();
        else client.execute(apply);
    }

    private static void applyWorldObjects(JsonObject payload) {
        if (payload.has("world_object") && payload.get("world_object").isJsonObject()) {
            upsertWorldObject(payload.getAsJsonObject("world_object"));
        }
        if (payload.has("world_objects") && payload.get("world_objects").isJsonArray()) {
            for (JsonElement element : payload.getAsJsonArray("world_objects")) {
                if (element.isJsonObject()) upsertWorldObject(element.getAsJsonObject());
            }
        }
    }

    /**
     * Active, placed objects are cached and all others evicted; a parse exception skips only this
     * entry, so the rest of a batch is still applied.
     */
    private static void upsertWorldObject(JsonObject json) {
        try {
            net.velneza.world.WorldObjectData data =
                net.velneza.world.WorldObjectData.fromJson(json);
            if (data.isActive && data.placed) {
                WorldObjectCache.put(data);
            } else {
                WorldObjectCache.remove(data.id);
            }
        } catch (Exception ignored) {
        }
    }

    /**
     * Accepts a state only for the current context and when it is not older than what was seen; a
     * missing or zero revision is always accepted. Example: with 7 stored, revision 5 is dropped,
     * 7 or 9 is accepted, and 0 is accepted while REVISIONS stays at 7.
     */
    private static void applyState(JsonObject state) {
        String id = string(state, "speaker_id", "");
        if (id.isBlank() || !sameContext(state)) {
            return;
        }
        long revision = integer(state, "revision", 0L);
        Long previous = REVISIONS.get(id);
        if (previous != null && revision > 0L && revision < previous) {
            return;
        }
        REVISIONS.put(id, Math.max(previous == null ? 0L : previous, revision));
        // Receipt time is captured for clock-skew compensation (see startPlayback).
        JsonObject received = state.deepCopy();
        received.addProperty("_received_at_ms", VelneZaTime.serverNowMillis());
        STATES.put(id, received);
        CheezySpeakerLiveReceiver.onSpeakerState(received);
        net.velneza.client.phone.apps.MusicApp.syncSpeakerState(received);
        net.velneza.client.phone.apps.MusicApp.syncSpeakerGroupState(received);
    }

    /**
     * For each playback key it keeps the closest playing speaker within its range, capped at 35
     * blocks. A WORLD speaker then wins over any other kind regardless of distance; otherwise the
     * overall closest wins.
     */
    private static void reconcileSelection() {
        class_310 client = class_310.method_1551();
        if (client.field_1724 == null || client.field_1687 == null) {
            stopSelected();
            return;
        }
        Map<String, Candidate> closestBySource = new HashMap<>();
        for (JsonObject state : STATES.values()) {
            if (!sameContext(state) || !"PLAYING".equalsIgnoreCase(string(state, "status", ""))) {
                continue;
            }
            class_243 position = positionOf(state, client);
            if (position == null) {
                continue;
            }
            double distanceSq = client.field_1724.method_19538().method_1025(position);
            float range = (float) Math.min(35.0D, decimal(state, "range", 35.0D));
            // Example: a range of 50 is capped to 35, so speakers farther than 1225 squared blocks
            // are skipped.
            if (distanceSq > range * range) continue;
            String key = playbackKey(state);
            Candidate candidate = new Candidate(key, string(state, "speaker_id", ""),
                state, position, distanceSq);
            Candidate old = closestBySource.get(key);
            if (old == null || candidate.distanceSq < old.distanceSq) closestBySource.put(key, candidate);
        }
        Candidate chosen = closestBySource.values().stream()
            .filter(candidate -> "WORLD".equalsIgnoreCase(string(candidate.state, "speaker_kind", "PERSONAL")))
            .min(java.util.Comparator.comparingDouble(candidate -> candidate.distanceSq))
            .orElse(closestBySource.values().stream()
                .min(java.util.Comparator.comparingDouble(candidate -> candidate.distanceSq))
                .orElse(null));
        if (chosen == null) {
            markInactiveAndStop();
            return;
        }
        String fingerprint = fingerprint(chosen.state);
        long revision = integer(chosen.state, "revision", 0L);
        // put returns the prior revision; a newly chosen revision clears the backoff left by
        // failures of the old state.
        Long priorRecoveryRevision = RECOVERY_REVISIONS.put(chosen.key, revision);
        if (priorRecoveryRevision == null || priorRecoveryRevision != revision) {
            clearRetry(chosen.key);
        }
        String previousFingerprint = FINGERPRINTS.get(chosen.key);
        // Same key with an unchanged fingerprint only needs position, volume and liveness updates;
        // anything else stops and restarts.
        if (chosen.key.equals(selectedKey) && previousFingerprint != null
                && previousFingerprint.equals(fingerprint)) {
            updatePlayback(chosen);
        } else {
            boolean sourceChanged = previousFingerprint != null
                && !previousFingerprint.equals(fingerprint);
            stopSelected();
            selectedKey = chosen.key;
            selectedSpeakerId = chosen.speakerId;
            if (sourceChanged || previousFingerprint == null) {
                clearRetry(chosen.key);
            }
            FINGERPRINTS.put(chosen.key, fingerprint);
            startPlayback(chosen);
        }
        // HUD and audible state follow the chosen speaker even while its start is still pending.
        audibleState = chosen.state;
        lastAudibleState = chosen.state;
        hudSnapshot = HudSnapshot.from(chosen.state);
        lastHudSnapshot = hudSnapshot;
        speakerInactiveSinceMs = 0L;
    }

    private static void startPlayback(Candidate candidate) {
        JsonObject state = candidate.state;
        // The backend clock is estimated from server_now_ms against the local
        // receipt time. A start more than 15 ms in the future is waited for
        // (at most 2 s); a start in the past becomes a seek offset.
        long receivedAt = integer(state, "_received_at_ms", VelneZaTime.serverNowMillis());
        long serverNow = integer(state, "server_now_ms", receivedAt);
        // Example: receipt at 10,000 with server_now_ms 10,200 gives offsetClock 200; at local
        // 10,500 the estimate is 10,700, so a start at 11,000 waits 300 ms, and a start at 15,000
        // waits the 2,000 ms cap and then re-evaluates.
        long offsetClock = serverNow - receivedAt;
        long estimatedServerNow = VelneZaTime.serverNowMillis() + offsetClock;
        long start = integer(state, "started_at_ms", serverNow);
        if (start > estimatedServerNow + 15L) {
            long delay = Math.min(2_000L, start - estimatedServerNow);
            // The wait token lets the delayed callback tell whether this wait
            // is still the pending one for the key.
            String waitToken = "WAIT:" + start;
            PENDING.put(candidate.key, waitToken);
            PENDING_SINCE.put(candidate.key, System.currentTimeMillis());
            // The delay runs on the delayed executor and then hops through execute, so the
            // reconcile happens on the client's executor.
            CompletableFuture.delayedExecutor(delay, TimeUnit.MILLISECONDS).execute(() ->
                class_310.method_1551().execute(() -> {
                    if (PENDING.remove(candidate.key, waitToken)) {
                        PENDING_SINCE.remove(candidate.key);
                        // Without a stored fingerprint the next reconcile
                        // starts playback again.
                        FINGERPRINTS.remove(candidate.key);
                    }
                    reconcileSelection();
                }));
            return;
        }
        String sourceType = string(state, "source_type", "TRACK");
        String channel = channel(candidate.key);
        float listener = listenerVolume();
        float sourceVolume = (float) decimal(state, "volume", 0.8D);
        float range = (float) Math.min(35.0D, decimal(state, "range", 35.0D));
        if ("CHEEZY_PROJECT".equalsIgnoreCase(sourceType)) {
            if (!state.has("project") || !state.get("project").isJsonObject()) {
                playbackFailed(candidate, "missing_cheezy_project");
                return;
            }
            CheezyProject project = CheezyProject.fromJson(state.getAsJsonObject("project"));
            // The project engine receives the start shifted into the local clock's frame and does
            // its own offset handling; it starts synchronously, so no pending token is needed.
            long localStart = start - offsetClock;
            CheezySpeakerTransportEngine.play(channel, project, localStart,
                integer(state, "offset_ms", 0L), candidate.position, range, sourceVolume * listener);
            PLAYBACK_STARTED.put(candidate.key, System.currentTimeMillis());
            return;
        }
        String resource = string(state, "resource_path", "");
        if (resource.isBlank()) {
            playbackFailed(candidate, "missing_audio_resource");
            return;
        }
        // Position is the stored offset plus time elapsed since start, clamped at 0 and wrapped by
        // duration. Example: offset 0, start 10,000, estimate 70,000 and duration 45,000 give
        // 60,000 and then 15,000 ms.
        long offsetMs = Math.max(0L, integer(state, "offset_ms", 0L)
            + estimatedServerNow - start);
        long duration = Math.max(0L, integer(state, "duration_ms", 0L));
        if (duration > 0L) offsetMs %= duration;
        // The random suffix makes each request's token unique, so a late completion from an
        // earlier attempt with the same fingerprint cannot claim a newer one.
        String expected = fingerprint(state) + ':' + java.util.UUID.randomUUID();
        PENDING.put(candidate.key, expected);
        long requestedAt = System.currentTimeMillis();
        PENDING_SINCE.put(candidate.key, requestedAt);
        long finalOffset = offsetMs;
        SoundManager.resolveForPlayback(resource).whenComplete((resolved, error) -> {
            class_310 current = class_310.method_1551();
            if (current == null) return;
            current.execute(() -> {
                // The result is dropped if the token was removed or replaced by a stop, restart,
                // failure or timeout, or if another key is selected.
                if (!PENDING.remove(candidate.key, expected) || !candidate.key.equals(selectedKey)) {
                    return;
                }
                PENDING_SINCE.remove(candidate.key);
                if (error != null || resolved == null) {
                    if (reportMissingResource(resource)
                        && current.field_1724 != null) {
                        current.field_1724.method_7353(class_2561.method_43470(LanguageUtil.isEnglish()
                            ? "§c[VelneZa] Missing Onyx Speaker audio resource: §f" + resource
                            : "§c[VelneZa] Ressource audio Onyx Speaker manquante : §f" + resource), false);
                    }
                    playbackFailed(candidate, error == null
                        ? "resource_unavailable" : error.getClass().getSimpleName());
                    return;
                }
                // Volume is scaled by range / 16 with a floor of 0.4. Example: volume 0.8 at range
                // 35 gives 1.75, and at range 4 it gives 0.32.
                float effective = sourceVolume * Math.max(0.4F, range / 16.0F);
                // The time spent resolving is added so that playback still lines up with the
                // backend position.
                long currentOffset = finalOffset + Math.max(0L, System.currentTimeMillis() - requestedAt);
                if (duration > 0L) currentOffset %= duration;
                SoundManager.playSpeakerLoopResolved(
                    resolved,
                    effective, listenerVolume(), currentOffset / 1000.0F, candidate.position, channel);
                PLAYBACK_STARTED.put(candidate.key, System.currentTimeMillis());
            });
        });
    }

    /**
     * Refreshes both channel kinds, since only one of them is playing, and then runs a recovery
     * ladder: pending past 15 s fails, the 1.5 s startup grace skips checks, a live channel clears
     * retries, a first stop records a failure, and a due retry restarts.
     */
    private static void updatePlayback(Candidate candidate) {
        float listener = listenerVolume();
        float sourceVolume = (float) decimal(candidate.state, "volume", 0.8D);
        float range = (float) Math.min(35.0D, decimal(candidate.state, "range", 35.0D));
        String channel = channel(candidate.key);
        SoundManager.updateSpeakerChannel(channel, candidate.position,
            sourceVolume * Math.max(0.4F, range / 16.0F), listener);
        CheezySpeakerTransportEngine.update(channel, candidate.position, range, sourceVolume * listener);
        long now = System.currentTimeMillis();
        if (PENDING.containsKey(candidate.key)) {
            long since = PENDING_SINCE.getOrDefault(candidate.key, now);
            if (now - since >= RESOLVE_TIMEOUT_MS) {
                playbackFailed(candidate, "resolution_timeout");
            }
            return;
        }
        long playbackStarted = PLAYBACK_STARTED.getOrDefault(candidate.key, 0L);
        if (playbackStarted > 0L && now - playbackStarted < STARTUP_GRACE_MS) {
            return;
        }
        String sourceType = string(candidate.state, "source_type", "TRACK");
        boolean alive = "CHEEZY_PROJECT".equalsIgnoreCase(sourceType)
            ? CheezySpeakerTransportEngine.isPlaying(channel)
            : SoundManager.isSpeakerChannelPlaying(channel);
        if (alive) {
            clearRetry(candidate.key);
            return;
        }
        // Without a scheduled retry this is a newly noticed stop; playbackFailed schedules one for
        // a later tick.
        if (!NEXT_RETRY.containsKey(candidate.key)) {
            playbackFailed(candidate, "channel_stopped");
            return;
        }
        if (now < NEXT_RETRY.getOrDefault(candidate.key, 0L)) {
            return;
        }
        NEXT_RETRY.remove(candidate.key);
        restartPlayback(candidate);
    }

    /**
     * Clears all bookkeeping and both channel kinds. It stores the fingerprint first so later
     * reconciles keep using the update path instead of restarting a second time.
     */
    private static void restartPlayback(Candidate candidate) {
        String key = candidate.key;
        String channel = channel(key);
        PENDING.remove(key);
        PENDING_SINCE.remove(key);
        PLAYBACK_STARTED.remove(key);
        SoundManager.stopChannel(channel);
        CheezySpeakerTransportEngine.stop(channel);
        FINGERPRINTS.put(key, fingerprint(candidate.state));
        startPlayback(candidate);
    }

    /**
     * Leaves the selection in place so updatePlayback keeps watching the key and restarts it once
     * NEXT_RETRY is due. Example: a third consecutive failure schedules the next retry 30 s later.
     */
    private static void playbackFailed(Candidate candidate, String reason) {
        String key = candidate.key;
        PENDING.remove(key);
        PENDING_SINCE.remove(key);
        PLAYBACK_STARTED.remove(key);
        int attempts = RETRY_ATTEMPTS.merge(key, 1, Integer::sum);
        long delay = retryDelayMillis(attempts);
        NEXT_RETRY.put(key, System.currentTimeMillis() + delay);
        SoundManager.stopChannel(channel(key));
        CheezySpeakerTransportEngine.stop(channel(key));
        VelneZaDiagnostics.error("[OnyxSpeaker] Playback " + key + " failed (" + reason
            + "); retry in " + delay + "ms");
    }

    private static void clearRetry(String key) {
        NEXT_RETRY.remove(key);
        RETRY_ATTEMPTS.remove(key);
    }

    /**
     * Failures 0 and 1 map to 1,000 ms, 2 maps to 5,000 ms, and 3 or more map to 30,000 ms.
     */
    static long retryDelayMillis(int failures) {
        return RETRY_DELAYS_MS[Math.min(RETRY_DELAYS_MS.length - 1, Math.max(0, failures - 1))];
    }

    private static void markInactiveAndStop() {
        // The inactive time is set once per episode and only if something was selected, which
        // starts the 3 s HUD hold.
        if (selectedKey != null && lastAudibleState != null && speakerInactiveSinceMs == 0L) {
            speakerInactiveSinceMs = VelneZaTime.serverNowMillis();
        }
        audibleState = null;
        hudSnapshot = null;
        stopSelected();
    }

    /**
     * Fades out rather than cutting the sound. FINGERPRINTS and the retry counters are kept, but
     * because selectedKey becomes null the next reconcile still goes through startPlayback.
     */
    private static void stopSelected() {
        if (selectedKey == null) {
            return;
        }
        String channel = channel(selectedKey);
        PENDING.remove(selectedKey);
        PENDING_SINCE.remove(selectedKey);
        PLAYBACK_STARTED.remove(selectedKey);
        SoundManager.fadeOutSpeakerChannel(channel);
        CheezySpeakerTransportEngine.stop(channel);
        selectedKey = null;
        selectedSpeakerId = null;
    }

    /**
     * A carried speaker follows the player whose UUID, with dashes removed and lower-cased,
     * matches carrier_uuid (falling back to owner_uuid), raised by 1.45 on y. It yields null if no
     * such player is listed, so the candidate is skipped. Other modes use x, y and z, each
     * defaulting to 0.
     */
    private static class_243 positionOf(JsonObject state, class_310 client) {
        if ("CARRIED".equalsIgnoreCase(string(state, "placement_mode", "FLOOR"))) {
            String carrier = normalize(string(state, "carrier_uuid",
                string(state, "owner_uuid", "")));
            for (class_742 player : client.field_1687.method_18456()) {
                if (normalize(player.method_5845()).equals(carrier)) {
                    return player.method_19538().method_1031(0.0D, 1.45D, 0.0D);
                }
            }
            return null;
        }
        return new class_243(decimal(state, "x", 0.0D), decimal(state, "y", 0.0D), decimal(state, "z", 0.0D));
    }

    /**
     * At most every 10 s it heartbeats the first carried speaker owned by field_1724. The
     * timestamp moves only when one is found, so the scan repeats on every tick until then, and
     * the response is ignored.
     */
    private static void heartbeatCarried() {
        if (VelneZaTime.serverNowMillis() - lastCarryHeartbeatMs < 10_000L) {
            return;
        }
        class_310 client = class_310.method_1551();
        if (client.field_1724 == null) {
            return;
        }
        String mine = normalize(client.field_1724.method_5845());
        for (JsonObject state : STATES.values()) {
            if ("CARRIED".equalsIgnoreCase(string(state, "placement_mode", ""))
                    && normalize(string(state, "owner_uuid", "")).equals(mine)) {
                lastCarryHeartbeatMs = VelneZaTime.serverNowMillis();
                SpeakerApi.carryHeartbeat(string(state, "speaker_id", ""), response -> {
                });
                return;
            }
        }
    }

    /**
     * Returns the live snapshot, or the last one for 3 s after the speaker went inactive. Expired
     * hold state is cleared lazily here, on the first call past the window.
     */
    public static HudSnapshot hudSnapshot() {
        if (hudSnapshot != null) {
            return hudSnapshot;
        }
        if (lastHudSnapshot != null && speakerInactiveSinceMs > 0L
                && VelneZaTime.serverNowMillis() - speakerInactiveSinceMs < 3_000L) {
            return lastHudSnapshot;
        }
        if (speakerInactiveSinceMs > 0L && VelneZaTime.serverNowMillis() - speakerInactiveSinceMs >= 3_000L) {
            lastAudibleState = null;
            lastHudSnapshot = null;
            speakerInactiveSinceMs = 0L;
        }
        return null;
    }

    public static JsonObject hudState() {
        HudSnapshot snapshot = hudSnapshot();
        return snapshot == null ? null : snapshot.toJson();
    }

    /**
     * True only if the last reconcile chose a speaker in range.
     */
    public static boolean hudPlaying() {
        return audibleState != null;
    }

    public static long hudInactiveSinceMs() {
        return speakerInactiveSinceMs;
    }

    /**
     * With several carried speakers owned by the local player, any one may be returned, because
     * the order of ConcurrentHashMap values is unspecified.
     */
    public static String carriedSpeakerIdForLocalPlayer() {
        class_310 client = class_310.method_1551();
        if (client.field_1724 == null) return null;
        String mine = normalize(client.field_1724.method_5845());
        return STATES.values().stream()
            .filter(state -> "CARRIED".equalsIgnoreCase(string(state, "placement_mode", ""))
                && mine.equals(normalize(string(state, "owner_uuid", ""))))
            .map(state -> string(state, "speaker_id", ""))
            .filter(id -> !id.isBlank())
            .findFirst()
            .orElse(null);
    }

    /**
     * Deep copies keep callers from mutating cached states; each copy still carries
     * _received_at_ms.
     */
    public static List<JsonObject> carriedStates() {
        return STATES.values().stream()
            .filter(state -> "CARRIED".equalsIgnoreCase(string(state, "placement_mode", "")))
            .map(JsonObject::deepCopy)
            .toList();
    }

    /**
     * Removes the speaker locally and reselects; a later poll or sync may add it back.
     */
    public static void stop(String id) {
        if (id == null) {
            return;
        }
        remove(id);
        reconcileSelection();
    }

    /**
     * Playback stops if the removed state's key is selected, including a group key while other
     * members remain; the next reconcile may pick another member and restart.
     */
    private static void remove(String id) {
        if (id == null || id.isBlank()) {
            return;
        }
        JsonObject removed = STATES.remove(id);
        REVISIONS.remove(id);
        if (removed != null && playbackKey(removed).equals(selectedKey)) {
            markInactiveAndStop();
        }
    }

    /**
     * Clears playback and HUD bookkeeping while keeping STATES, REVISIONS and the refresh state,
     * which reset clears as well.
     */
    private static void resetPlaybackOnly() {
        stopSelected();
        audibleState = null;
        lastAudibleState = null;
        speakerInactiveSinceMs = 0L;
        hudSnapshot = null;
        lastHudSnapshot = null;
        PENDING.clear();
        PENDING_SINCE.clear();
        PLAYBACK_STARTED.clear();
        NEXT_RETRY.clear();
        RETRY_ATTEMPTS.clear();
        RECOVERY_REVISIONS.clear();
        FINGERPRINTS.clear();
        CheezySpeakerTransportEngine.stopAll();
    }

    public static void reset() {
        resetPlaybackOnly();
        STATES.clear();
        REVISIONS.clear();
        REPORTED_MISSING_RESOURCES.clear();
        REFRESH_IN_FLIGHT.set(false);
        REFRESH_GENERATION.incrementAndGet();
        refreshContext = "";
        lastContext = "";
        lastCarryHeartbeatMs = 0L;
        activePollTicks = 0;
        nextRefreshActiveTicks = 1500
            + java.util.concurrent.ThreadLocalRandom.current().nextInt(0, 601);
    }

    /**
     * Synchronized so that the add and the size check happen together. Once more than 128
     * resources are recorded the set empties, and earlier resources can be announced again.
     */
    private static synchronized boolean reportMissingResource(String resource) {
        if (!REPORTED_MISSING_RESOURCES.add(resource)) {
            return false;
        }
        if (REPORTED_MISSING_RESOURCES.size() > 128) {
            REPORTED_MISSING_RESOURCES.clear();
        }
        return true;
    }

    public record HudSnapshot(String sourceName, String sourceId, String sourceType,
                              long durationMs, long offsetMs, long serverNowMs,
                              long startedAtMs) {
        /**
         * Missing server_now_ms and started_at_ms default to the current server time.
         */
        static HudSnapshot from(JsonObject state) {
            return new HudSnapshot(
                string(state, "source_name", ""),
                string(state, "source_id", ""),
                string(state, "source_type", "TRACK"),
                integer(state, "duration_ms", 0L),
                integer(state, "offset_ms", 0L),
                integer(state, "server_now_ms", VelneZaTime.serverNowMillis()),
                integer(state, "started_at_ms", VelneZaTime.serverNowMillis()));
        }

        JsonObject toJson() {
            JsonObject json = new JsonObject();
            json.addProperty("source_name", sourceName);
            json.addProperty("source_id", sourceId);
            json.addProperty("source_type", sourceType);
            json.addProperty("duration_ms", durationMs);
            json.addProperty("offset_ms", offsetMs);
            json.addProperty("server_now_ms", serverNowMs);
            json.addProperty("started_at_ms", startedAtMs);
            return json;
        }
    }

    /**
     * The config value is a percentage clamped to 0..1; for example, 150 becomes 1.0 and -20
     * becomes 0.
     */
    private static float listenerVolume() {
        return Math.max(0.0F, Math.min(1.0F, net.velneza.config.VelneZaConfig.get()
            .onyxSpeakerListenerVolume / 100.0F));
    }

    /**
     * Speakers sharing a sync group share one key, so only the group's closest member is
     * considered and a single channel plays.
     */
    private static String playbackKey(JsonObject state) {
        String group = string(state, "sync_group_id", "");
        return group.isBlank() ? "SPEAKER:" + string(state, "speaker_id", "") : "GROUP:" + group;
    }

    private static String channel(String key) {
        // Example: "GROUP:abc" becomes channel "SPEAKER:GROUP_abc".
        return "SPEAKER:" + key.replace(':', '_');
    }

    /**
     * Only source, source revision, start or offset changes cause a restart; volume, range and
     * position go through updatePlayback.
     */
    private static String fingerprint(JsonObject state) {
        return string(state, "source_type", "") + "|" + string(state, "source_id", "") + "|"
            + integer(state, "source_revision", 0L) + "|" + integer(state, "started_at_ms", 0L)
            + "|" + integer(state, "offset_ms", 0L);
    }

    /**
     * The dimension defaults to the overworld, a blank instance_type matches any instance, and a
     * present instance_number must equal the current number, with null treated as 0.
     */
    private static boolean sameContext(JsonObject state) {
        class_310 client = class_310.method_1551();
        if (client.field_1687 == null) {
            return false;
        }
        if (!client.field_1687.method_27983().method_29177().toString().equalsIgnoreCase(
                string(state, "dimension", "minecraft:overworld"))) {
            return false;
        }
        String expected = string(state, "instance_type", "").trim();
        String current = String.valueOf(SessionManager.getCurrentInstanceType()).trim();
        if (!expected.isBlank() && !expected.equalsIgnoreCase(current)) {
            return false;
        }
        if (state.has("instance_number") && !state.get("instance_number").isJsonNull()) {
            Integer number = SessionManager.getCurrentInstanceNumber();
            int currentNumber = number == null ? 0 : number;
            return currentNumber == state.get("instance_number").getAsInt();
        }
        return true;
    }

    /**
     * Example key: dimension id, then the trimmed upper-cased instance type, then the instance
     * number, joined by "|"; a null number appears as "null".
     */
    private static String contextKey(class_310 client) {
        return client.field_1687.method_27983().method_29177() + "|"
            + String.valueOf(SessionManager.getCurrentInstanceType()).trim().toUpperCase(Locale.ROOT)
            + "|" + SessionManager.getCurrentInstanceNumber();
    }

    private static String normalize(String uuid) {
        return uuid == null ? "" : uuid.replace("-", "").toLowerCase(Locale.ROOT);
    }

    private static boolean bool(JsonObject object, String key) {
        try {
            return object.has(key) && object.get(key).getAsBoolean();
        } catch (Exception ignored) {
            return false;
        }
    }

    /**
     * The string, integer and decimal helpers return the fallback for missing, JSON null or
     * unconvertible values, so a malformed field never throws; bool returns false in those cases.
     */
    private static String string(JsonObject object, String key, String fallback) {
        try {
            return object.has(key) && !object.get(key).isJsonNull()
                ? object.get(key).getAsString() : fallback;
        } catch (Exception ignored) {
            return fallback;
        }
    }

    private static long integer(JsonObject object, String key, long fallback) {
        try {
            return object.has(key) && !object.get(key).isJsonNull()
                ? object.get(key).getAsLong() : fallback;
        } catch (Exception ignored) {
            return fallback;
        }
    }

    private static double decimal(JsonObject object, String key, double fallback) {
        try {
            return object.has(key) && !object.get(key).isJsonNull()
                ? object.get(key).getAsDouble() : fallback;
        } catch (Exception ignored) {
            return fallback;
        }
    }

    /**
     * One in-range playing speaker, with its playback key and squared distance to field_1724.
     */
    private record Candidate(String key, String speakerId, JsonObject state,
                             class_243 position, double distanceSq) {
    }
}
