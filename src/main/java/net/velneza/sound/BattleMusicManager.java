/*
 * Plays client-side battle music as sessions, each identified by a random token, so that callbacks
 * from an older session drop out. playDecision reads a playlist of up to three tracks from a JSON
 * decision. It converts the server's playAtMs into local time and works out where every client
 * should be in the looping playlist. Track ids are resolved asynchronously and played with a start
 * offset, and a timer reschedules at each track boundary. beginSession and stop swap the token and
 * cancel the timer, and all shared static state is written under LOCK.
 */
package net.velneza.sound;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;

import net.velneza.VelneZaMod;
import net.velneza.arena.gui.AuthoritativeBattleScreen;
import net.velneza.client.resource.VelneZaResourcePackActivator;
import net.velneza.config.VelneZaConfig;
import net.velneza.util.VelneZaDiagnostics;
import net.minecraft.class_1102;
import net.minecraft.class_1113;
import net.minecraft.class_1117;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_3414;
import net.minecraft.class_3419;
import net.minecraft.class_5819;

/**
 * Only static members and a private constructor, so all state is process-wide and shared by every
 * caller.
 */
public final class BattleMusicManager {

    /**
     * Guards the writes to the session fields, currentSound and scheduleTimer, so that a session
     * switch and a playback swap cannot interleave.
     */
    private static final Object LOCK = new Object();
    /**
     * Scaled by the mixer multiplier in BattleTrackSound.setMixerVolume, so the effective volume
     * never exceeds this value.
     */
    private static final float BASE_VOLUME = 0.55f;

    /**
     * Token of the live session; isCurrent compares captured tokens against it, and stop replaces
     * it with a "STOP_" value that no earlier token can equal.
     */
    private static volatile String sessionId = "";
    private static volatile boolean active = false;
    private static volatile class_1113 currentSound = null;
    private static volatile String currentTrackId = null;
    /**
     * A blank string means no authoritative battle holds the mixer; hasAuthoritativeBattle relies
     * on this value never being null.
     */
    private static volatile String authoritativeBattleId = "";
    /**
     * Created lazily and only read or replaced under LOCK; it is cancelled and nulled on every
     * session start and stop.
     */
    private static Timer scheduleTimer = null;

    private BattleMusicManager() {}

    // ── Public API ─────────────────────────────────────────────────────────

    public static void prepare() {
        beginSession();
        stopVanillaMusic();
    }

    /** Play from authoritative decision. */
    public static void playDecision(JsonObject decision) {
        List<Track> playlist = readPlaylist(decision);
        // fallbackPlaylist is consulted only when the primary playlist is empty and the required
        // pack is reported active; otherwise an empty playlist goes straight to the default track.
        if (playlist.isEmpty()
                && VelneZaResourcePackActivator.isRequiredPackActive(class_310.method_1551())) {
            playlist = readPlaylist(decision, "fallbackPlaylist");
        }
        if (playlist.isEmpty()) {
            playDefault();
            return;
        }

        long received = System.currentTimeMillis();
        long serverAt = getLong(decision, "serverTimeMs", received);
        long request = getLong(decision, "clientRequestAtMs", received);
        // Missing timestamps default to the receive time, which makes rtt 0 and the offset equal
        // to serverAt minus received.
        long rtt = Math.max(0L, received - request);
        // Estimates the server clock minus the local clock, assuming the reply arrived halfway
        // through the round trip. Example: request 9_800, received 10_000, serverAt 10_500 gives
        // rtt 200 and offset 10_500 − 9_900 = 600.
        long serverOffsetMs = serverAt - (request + rtt / 2L);
        // Converts the server's play time into local time. Continuing the example, playAtMs 11_000
        // becomes 10_400 locally.
        long playAt = getLong(decision, "playAtMs", serverAt) - serverOffsetMs;

        // Starts the new session before scheduling, so timers or resolves left over from the
        // previous decision fail isCurrent and do nothing.
        String token = beginSession();
        MusicManager.stopArenaOST();
        stopVanillaMusic();

        VelneZaDiagnostics.info("[BattleMusic] Shared decision {} -> {} track(s), selected={}, playAt={}",
                getString(decision, "decisionKey", "unknown"),
                playlist.size(),
                getString(decision, "selectedParticipantUuid", "unknown"),
                playAt);

        // Passes an unmodifiable snapshot, so the timer callbacks that keep reusing this list are
        // unaffected by later changes to the caller's list.
        schedulePlaylistPosition(token, List.copyOf(playlist), playAt);
    }

    public static void playDefault() {
        String token = beginSession();
        MusicManager.stopArenaOST();
        stopVanillaMusic();
        // Plays from offset 0 with repeat enabled; no timer is scheduled, so this track loops
        // until another session or stop replaces it.
        playIdentifier(
                token,
                ModSounds.BATTLE_DEFAULT_SOUND.method_14833(),
                0f,
                ModSounds.BATTLE_DEFAULT_SOUND.method_14833().toString(),
                true);
    }

    /** Start VelneZa default only if no session is active. */
    public static void ensureDefaultIfInactive() {
        // Leaves a running playlist untouched; default music starts only when no session is
        // active.
        if (!active) {
            playDefault();
        }
    }

    /** Reserve the mixer for an authoritative VelneZa battle screen. */
    public static void claimAuthoritativeBattle(String battleId) {
        // Null or blank ids are ignored, so a blank id can never claim the mixer.
        if (battleId == null || battleId.isBlank()) {
            return;
        }
        synchronized (LOCK) {
            authoritativeBattleId = battleId;
        }
        ensureDefaultIfInactive();
    }

    /** Whether an authoritative battle currently owns the mixer. */
    public static boolean hasAuthoritativeBattle() {
        return !authoritativeBattleId.isBlank();
    }

    /**
     * Release the authoritative session and stop playback if the given battle owns it.
     */
    public static void releaseAuthoritativeBattle(String battleId) {
        boolean ownsSession;
        synchronized (LOCK) {
            // Only the battle that claimed the mixer can release it; other ids return without
            // stopping playback.
            ownsSession = battleId != null && !battleId.isBlank() && battleId.equals(authoritativeBattleId);
            if (ownsSession) {
                authoritativeBattleId = "";
            }
        }
        if (ownsSession) {
            stop();
        }
    }

    /**
     * True while a battle music session is active.
     */
    public static boolean hasActiveSession() {
        return active;
    }

    /** Current played track id. */
    public static String getCurrentTrackId() {
        return currentTrackId;
    }

    /** Apply current music slider to an already-playing battle track immediately. */
    public static void applyUserMixer() {
        // Reads the volatile field once, so a concurrent swap cannot change the sound between the
        // type checks.
        class_1113 sound = currentSound;
        var config = VelneZaConfig.get();
        float master = Math.max(0f, Math.min(1f, config.masterSoundVolume / 100f));
        float perCategory = config.battleMusicMuted ? 0f
                : Math.max(0f, Math.min(1f, config.battleMusicVolume / 100f));
        // PokeAdventure battles expose a dedicated music control. Other
        // VelneZa battle surfaces keep using the shared battle-music slider.
        if (class_310.method_1551().field_1755 instanceof AuthoritativeBattleScreen br
                && br.isPokeAdventureBattle()) {
            // On a PokeAdventure battle screen, pokeAdventureMusicVolume replaces the battle-music
            // value, and the battleMusicMuted flag is not applied.
            perCategory = Math.clamp(config.pokeAdventureMusicVolume / 100f, 0f, 1f);
        }
        // Example: battleMusicVolume 80 and master 50 give 0.8 × 0.5 = 0.4, which BattleTrackSound
        // turns into 0.55 × 0.4 = 0.22.
        float combined = perCategory * master;
        if (sound instanceof BattleTrackSound battleSound) {
            battleSound.setMixerVolume(combined);
        } else if (sound instanceof OffsettableSound offsettableSound) {
            offsettableSound.velneza$setVolumeMultiplier(combined);
        }
    }

    /** Stop the current session. */
    public static void stop() {
        class_1113 toStop;
        synchronized (LOCK) {
            // Invalidates every outstanding token, so queued client tasks, timer tasks and resolve
            // callbacks see isCurrent false.
            sessionId = "STOP_" + UUID.randomUUID();
            active = false;
            currentTrackId = null;
            authoritativeBattleId = "";
            cancelScheduleLocked();
            toStop = currentSound;
            currentSound = null;
        }
        // Flags the sound stopped so that BattleTrackSound's tick marks it done, in addition to
        // the explicit stop call below.
        if (toStop instanceof OffsettableSound offsettableSound) {
            offsettableSound.velneza$setStopped(true);
        }

        class_310 client = class_310.method_1551();
        if (client != null && toStop != null) {
            // The stop call is queued through client.execute, unlike in beginSession, which makes
            // the call directly on the calling thread.
            client.execute(() -> {
                if (client.method_1483() != null) {
                    client.method_1483().method_4870(toStop);
                }
            });
        }
    }

    // ── Playback scheduling ───────────────────────────────────────────────

    private static void schedulePlaylistPosition(String token, List<Track> playlist, long anchorEpochMs) {
        // Re-entered from timer callbacks, so it must abort when the session has changed since the
        // callback was scheduled.
        if (!isCurrent(token) || playlist.isEmpty()) {
            return;
        }

        // Durations are at least 1 000 ms each (see readTrack), so this check only matters for an
        // empty list, which the previous check already rejects.
        long totalMs = playlist.stream().mapToLong(Track::durationMs).sum();
        if (totalMs <= 0L) {
            return;
        }

        long now = System.currentTimeMillis();
        // Before the anchor, the method schedules itself to run again at the anchor rather than
        // playing early.
        if (now < anchorEpochMs) {
            schedule(token, anchorEpochMs,
                    () -> schedulePlaylistPosition(token, playlist, anchorEpochMs));
            return;
        }

        // floorMod loops the playlist. Example: tracks of 120 s and 90 s give a total of 210_000
        // ms, so 250_000 ms after the anchor the position is 40_000, inside the first track.
        long position = Math.floorMod(now - anchorEpochMs, totalMs);
        long cursor = 0L;
        Track currentTrack = playlist.get(0);
        // Finds the track containing the position; cursor ends as that track's start offset.
        // Example: position 150_000 skips the 120_000 ms track, giving cursor 120_000 and
        // selecting the second track.
        for (Track track : playlist) {
            if (position < cursor + track.durationMs()) {
                currentTrack = track;
                break;
            }
            cursor += track.durationMs();
        }

        // Back-dates the start so that resolveAndPlay computes the offset into the track. Position
        // 150_000 with cursor 120_000 means the track began 30 s ago.
        long currentTrackStart = now - (position - cursor);
        long nextAnchor = currentTrackStart + currentTrack.durationMs();
        // Track is a record, so indexOf matches by value; for duplicate entries it finds the first
        // equal one, which has the same id.
        int currentIndex = Math.max(0, playlist.indexOf(currentTrack));

        resolveAndPlay(token, playlist, currentIndex, currentTrackStart, 0);
        // Each boundary recomputes the position from the fixed anchor rather than from the
        // previous boundary, so timer lateness does not add up across tracks.
        schedule(token, nextAnchor, () -> schedulePlaylistPosition(token, playlist, anchorEpochMs));
    }

    private static void resolveAndPlay(
            String token,
            List<Track> playlist,
            int index,
            long trackStartEpochMs,
            int resolveFailures) {
        // After as many failed resolves as there are tracks, the default track is played on the
        // client thread, provided the session is still current.
        if (playlist.isEmpty() || resolveFailures >= playlist.size()) {
            class_310 client1 = class_310.method_1551();
            if (client1 != null) {
                client1.execute(() -> {
                    if (isCurrent(token)) {
                        playDefault();
                    }
                });
            }
            return;
        }

        // A retry passes safeIndex + 1, and floorMod wraps it, so a failure on the last track
        // tries the first one.
        int safeIndex = Math.floorMod(index, playlist.size());
        Track track = playlist.get(safeIndex);
        // The completion callback below may run on whatever thread completes the future, so actual
        // playback is handed to client.execute.
        CompletableFuture<class_2960> resolved = SoundManager.resolveForPlayback(track.id);
        resolved.whenComplete((identifier, error) -> {
            // The resolve may finish after a newer session began; its result is then discarded.
            if (!isCurrent(token)) {
                return;
            }
            if (error != null || identifier == null) {
                VelneZaMod.LOGGER.error("[BattleMusic] Unable to resolve equipped track {}{}",
                        track.id, error != null ? ": " + error.getMessage() : "");
                // The fallback track gets the current time as its start, so it plays from its
                // beginning rather than at the failed track's offset.
                resolveAndPlay(token, playlist, safeIndex + 1, System.currentTimeMillis(), resolveFailures + 1);
                return;
            }

            class_310 client = class_310.method_1551();
            if (client == null) {
                return;
            }
            client.execute(() -> {
                if (!isCurrent(token)) {
                    return;
                }
                // Measured when the client task runs, so resolve and queue delays are counted in
                // the offset; a start time in the future clamps to 0.
                float offsetSec = Math.max(0f, (System.currentTimeMillis() - trackStartEpochMs) / 1000f);
                playIdentifier(token, identifier, offsetSec, track.id, false);
            });
        });
    }

    /**
     * Runs the action on the client thread at targetEpochMs, but only while the token stays
     * current, both at scheduling time and at run time.
     */
    private static void schedule(String token, long targetEpochMs, Runnable action) {
        if (!isCurrent(token)) {
            return;
        }

        long delayMs = Math.max(0L, targetEpochMs - System.currentTimeMillis());
        // Targets already in the past skip the timer and are queued for the client thread
        // immediately.
        if (delayMs == 0L) {
            class_310 client = class_310.method_1551();
            if (client != null) {
                client.execute(() -> {
                    if (isCurrent(token)) {
                        action.run();
                    }
                });
            }
            return;
        }

        // The token is rechecked under LOCK so that no task is added to a timer that a concurrent
        // stop or beginSession has just cancelled.
        synchronized (LOCK) {
            if (!isCurrent(token)) {
                return;
            }
            // A cancelled Timer cannot accept new tasks, which is why cancelScheduleLocked nulls
            // the field and a fresh daemon timer is created here.
            if (scheduleTimer == null) {
                scheduleTimer = new Timer("VelneZa-BattleMusic", true);
            }
            scheduleTimer.schedule(new TimerTask() {
                @Override
                public void run() {
                    class_310 client = class_310.method_1551();
                    if (client != null) {
                        client.execute(() -> {
                            if (isCurrent(token)) {
                                action.run();
                            }
                        });
                    }
                }
            }, delayMs);
        }
    }

    private static void playIdentifier(
            String token,
            class_2960 identifier,
            float offsetSec,
            String sourceId,
            boolean staticTrack) {
        if (!isCurrent(token)) {
            return;
        }

        class_310 client = class_310.method_1551();
        if (client == null || client.method_1483() == null) {
            return;
        }

        class_1113 previous;
        class_1113 nextSound;
        synchronized (LOCK) {
            // Rechecked under LOCK because the session may have changed between the first check
            // and acquiring the lock.
            if (!isCurrent(token)) {
                return;
            }
            previous = currentSound;
            float master = Math.max(0f, Math.min(1f, VelneZaConfig.get().masterSoundVolume / 100f));
            BattleTrackSound next = new BattleTrackSound(identifier, BASE_VOLUME, staticTrack);
            // Offsets of 0.05 s or less are treated as a start from the beginning, and no offset
            // is set.
            if (offsetSec > 0.05f) {
                OffsettableSound offsettableSound = (OffsettableSound) (Object) next;
                offsettableSound.velneza$setOffsetSec(offsetSec);
            }
            float perCategory = VelneZaConfig.get().battleMusicMuted ? 0f
                    : Math.max(0f, Math.min(1f, VelneZaConfig.get().battleMusicVolume / 100f));
            // Uses the shared battle-music slider only; applyUserMixer is what applies the
            // PokeAdventure-specific volume.
            next.setMixerVolume(perCategory * master);
            currentSound = next;
            nextSound = next;
            currentTrackId = sourceId;
        }
        // The previous sound is flagged stopped and also passed to method_4870, mirroring stop(),
        // outside the lock.
        if (previous instanceof OffsettableSound offsettableSound) {
            offsettableSound.velneza$setStopped(true);
        }
        if (previous != null) {
            client.method_1483().method_4870(previous);
        }
        stopVanillaMusic();
        client.method_1483().method_4873(nextSound);
        VelneZaDiagnostics.info("[BattleMusic] Playing {} as {} (offset={}s)",
                sourceId, identifier, offsetSec);
    }

    // ── Internals ──────────────────────────────────────────────────────────

    private static String beginSession() {
        // The token is generated before taking LOCK; any later beginSession or stop overwrites it,
        // which expires every callback that captured it.
        String token = UUID.randomUUID().toString();
        class_1113 previous;
        synchronized (LOCK) {
            sessionId = token;
            active = true;
            currentTrackId = null;
            cancelScheduleLocked();
            previous = currentSound;
            currentSound = null;
        }
        if (previous instanceof OffsettableSound offsettableSound) {
            offsettableSound.velneza$setStopped(true);
        }
        class_310 client = class_310.method_1551();
        if (client != null && previous != null && client.method_1483() != null) {
            client.method_1483().method_4870(previous);
        }
        return token;
    }

    private static boolean isCurrent(String token) {
        // Both conditions are needed: stop sets active to false, and beginSession replaces
        // sessionId.
        return active && token != null && token.equals(sessionId);
    }

    private static void cancelScheduleLocked() {
        if (scheduleTimer != null) {
            scheduleTimer.cancel();
            scheduleTimer = null;
        }
    }

    private static void stopVanillaMusic() {
        class_310 client = class_310.method_1551();
        if (client != null && client.method_1538() != null) {
            client.method_1538().method_4859();
        }
    }

    private static List<Track> readPlaylist(JsonObject root) {
        return readPlaylist(root, "playlist");
    }

    /**
     * Reads at most three object elements and silently skips non-objects and entries without an
     * id. Any parse error keeps the tracks read so far.
     */
    private static List<Track> readPlaylist(JsonObject root, String property) {
        List<Track> tracks = new ArrayList<>();
        try {
            if (root != null && root.has(property) && root.get(property).isJsonArray()) {
                JsonArray array = root.getAsJsonArray(property);
                for (JsonElement element : array) {
                    if (element.isJsonObject() && tracks.size() < 3) {
                        Track track = readTrack(element.getAsJsonObject());
                        if (track != null) {
                            tracks.add(track);
                        }
                    }
                }
            }
        } catch (Exception ignored) {
        }

        // The legacy first/second keys are consulted only for the primary "playlist" property,
        // never for fallbackPlaylist.
        if (tracks.isEmpty() && "playlist".equals(property)) {
            Track first = readTrack(root, "first");
            Track second = readTrack(root, "second");
            if (first != null) {
                tracks.add(first);
            }
            if (second != null) {
                tracks.add(second);
            }
        }
        return tracks;
    }

    private static Track readTrack(JsonObject root, String key) {
        try {
            if (root == null || !root.has(key) || root.get(key).isJsonNull()) {
                return null;
            }
            return readTrack(root.getAsJsonObject(key));
        } catch (Exception ignored) {
            return null;
        }
    }

    private static Track readTrack(JsonObject track) {
        if (track == null) {
            return null;
        }
        String id = getString(track, "id", "").trim();
        if (id.isEmpty()) {
            return null;
        }
        // A missing duration defaults to 120 s; zero or negative values are raised to 1 000 ms, so
        // every track has a positive length.
        long durationMs = Math.max(1_000L, getLong(track, "durationSeconds", 120L) * 1_000L);
        return new Track(id, durationMs);
    }

    /**
     * Returns the fallback for a null object, a missing key, a JSON null, or a value that
     * getAsLong rejects.
     */
    private static long getLong(JsonObject object, String key, long fallback) {
        try {
            return object != null && object.has(key) && !object.get(key).isJsonNull()
                    ? object.get(key).getAsLong()
                    : fallback;
        } catch (Exception ignored) {
            return fallback;
        }
    }

    /**
     * Same fallback rules as getLong, but using getAsString.
     */
    private static String getString(JsonObject object, String key, String fallback) {
        try {
            return object != null && object.has(key) && !object.get(key).isJsonNull()
                    ? object.get(key).getAsString()
                    : fallback;
        } catch (Exception ignored) {
            return fallback;
        }
    }

    /**
     * Repeats only when built with repeat true, which is only the case for the default track. It
     * reports done once it has been flagged stopped through OffsettableSound.
     */
    private static final class BattleTrackSound extends class_1102 implements class_1117 {
        private final float baseVolume;
        private volatile boolean done;

        private BattleTrackSound(class_2960 id, float volume, boolean repeat) {
            super(
                    class_3414.method_47908(id),
                    class_3419.field_15250,
                    class_5819.method_43047());
            // A negative base is clamped to 0, and field_5442 then carries the effective volume,
            // which setMixerVolume rewrites.
            this.baseVolume = Math.max(0f, volume);
            this.field_5442 = this.baseVolume;
            this.field_5441 = 1f;
            this.field_5446 = repeat;
            // No delay between repeats; the lifecycle is managed manually
            // through the stopped flag.
            this.field_5451 = 0;
            this.field_18936 = true;
            this.field_5440 = class_1113.class_1114.field_5478;
        }

        /**
         * The multiplier is clamped to 0..1, so the result stays between 0 and baseVolume.
         */
        private void setMixerVolume(float volume) {
            this.field_5442 = this.baseVolume * Math.max(0f, Math.min(1f, volume));
        }

        /**
         * Latches done once the stopped flag is seen; nothing ever resets it, so a stopped sound
         * stays finished.
         */
        @Override
        public void method_16896() {
            OffsettableSound offsettableSound = (OffsettableSound) (Object) this;
            if (offsettableSound.velneza$isStopped()) {
                done = true;
            }
        }

        @Override
        public boolean method_4793() {
            return done;
        }
    }

    /**
     * durationMs is in milliseconds, already converted and floored by readTrack.
     */
    private record Track(String id, long durationMs) {}
}
