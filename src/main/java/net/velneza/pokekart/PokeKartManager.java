/*
 * Runs the client side of a kart race. Each client tick it reads the shared PokeKartState match,
 * freezes movement during the start lock, and detects ring passes with a RingPassTracker, queuing
 * each pass as a crossing event. It then posts those crossings in batches through
 * PokeKartApiClient and reconciles its lap/ring cursor with each answer. Match updates pushed
 * through onStateChanged drive the roll and result screens, the placement warp, the countdown, the
 * course music and the one-shot cues. All state is held in static fields shared by these paths.
 * Progress keeps a server-confirmed cursor and a predictive local cursor, and the queue holds the
 * crossings between them.
 */
package net.velneza.pokekart;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.time.Instant;
import java.time.format.DateTimeFormatter;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;

import net.velneza.client.session.SessionManager;
import net.velneza.parcours.ParcoursManager;
import net.velneza.parcours.RingData;
import net.velneza.parcours.RingPassTracker;
import net.velneza.sound.SoundManager;
import net.velneza.util.DisplayTimeZone;
import net.velneza.util.LanguageUtil;
import net.velneza.util.VelneZaDiagnostics;
import net.minecraft.class_1109;
import net.minecraft.class_1113;
import net.minecraft.class_1297;
import net.minecraft.class_243;
import net.minecraft.class_2558;
import net.minecraft.class_2561;
import net.minecraft.class_2568;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_3414;
import net.minecraft.class_3417;
import net.minecraft.class_746;

/**
 * All members are static and the constructor is private, so every field below is one shared state
 * used by the tick path, by state-change notifications and by API callbacks.
 */
public final class PokeKartManager {
    private static final String COURSE_INTRO_SOUND = "velneza:pokekart.course_intro";
    private static final String RACE_COUNTDOWN_SOUND = "velneza:nitendo.pokekart.race_countdown";
    private static final String FINISH_FIRST_SOUND = "velneza:pokekart.finish_first";
    private static final String FINISH_OK_SOUND = "velneza:pokekart.finish_ok";
    private static final String FINISH_OUT_SOUND = "velneza:pokekart.finish_out";
    private static final String FINISH_LINE_SOUND = "velneza:nitendo.pokekart.finish_line";
    private static final String LAKITU_RESCUE_SOUND = "velneza:nitendo.pokekart.lakitu_rescue";
    private static final float COURSE_MUSIC_VOLUME = 0.35F;
    private static final float PRESENTATION_AUDIO_VOLUME = 0.35F;
    /**
     * Largest number of crossings in one batch; when the API client prefers legacy progress the
     * limit drops to one.
     */
    private static final int PROGRESS_BATCH_MAX = 16;
    /**
     * A new batch is formed once this many crossings are queued, or earlier when the delay below
     * has elapsed or the final line is queued.
     */
    private static final int PROGRESS_BATCH_TRIGGER = 4;
    /**
     * Caps how many rings one tick may detect in sequence, so a long swept path cannot loop
     * without bound.
     */
    private static final int MAX_LOCAL_CROSSINGS_PER_TICK = 8;
    /**
     * Queue size at which detection stops; the tracker then only observes positions and
     * transportRecovering is raised.
     */
    private static final int MAX_QUEUED_CROSSINGS = 512;
    private static final long PROGRESS_BATCH_DELAY_MS = 350L;
    /**
     * A request still pending after this long is abandoned by tickProgressTransport and resent
     * with the same batch.
     */
    private static final long PROGRESS_WATCHDOG_MS = 6000L;
    /**
     * True while one batch request is outstanding; compareAndSet in tickProgressTransport keeps at
     * most one in flight.
     */
    private static final AtomicBoolean PROGRESS_PENDING = new AtomicBoolean(false);
    /**
     * Source of request tokens; every send and every invalidation draws a fresh value, so
     * callbacks carrying an older token fail the equality check in handleProgressBatchResult.
     */
    private static final AtomicLong PROGRESS_SEQUENCE = new AtomicLong();
    /**
     * Token whose answer is still honoured; set to 0 once that answer has been handled.
     */
    private static long activeProgressRequest;
    private static long progressRequestStartedAtMs;
    /**
     * Earliest wall-clock time a batch may be sent; Long.MAX_VALUE parks sending until the
     * session-sync callback on the 401/403 path sets a new time.
     */
    private static long nextProgressAttemptAtMs;
    /**
     * Counts unfinished sends in a row and feeds progressBackoffMs; a complete acknowledgement or
     * a confirmed prefix resets it.
     */
    private static int consecutiveProgressFailures;
    private static long lastSessionRecoveryAtMs;
    /**
     * True while crossings cannot be sent, either because the session is not validated in a live
     * context or because the queue reached its cap.
     */
    private static boolean transportRecovering;
    private static long lastHeartbeatMs;
    private static final RingPassTracker RING_PASS_TRACKER = new RingPassTracker();
    /**
     * Dimension the tracker's path belongs to; a change forces a tracker reset in tickRace.
     */
    private static String trackedRaceDimension = "";
    /**
     * Set by prepareRecoveryWarp; while true, tickRace holds detection until the player leaves the
     * origin or three seconds pass.
     */
    private static boolean recoveryWarpPending;
    private static class_243 recoveryWarpOrigin = class_243.field_1353;
    private static String recoveryWarpOriginDimension = "";
    private static long recoveryWarpIssuedAtMs;
    /**
     * Crossings detected locally but not yet acknowledged, in detection order; the head is the
     * oldest unconfirmed pass, and entries are removed only by acknowledgement, reconciliation or
     * a reset.
     */
    private static final Deque<RingCrossing> PROGRESS_QUEUE = new ArrayDeque<>();
    /**
     * Batch currently being delivered; it survives watchdog retries and retriable failures so a
     * resend reuses the same id and crossings.
     */
    private static ProgressBatch inFlightProgressBatch;
    private static String progressMatchId = "";
    /**
     * Confirmed cursor: lap and next ring index as last acknowledged by the server, advanced by
     * removeAcceptedPrefix or adopted from a response.
     */
    private static int confirmedProgressLap = 1;
    private static int confirmedProgressRing;
    /**
     * Local cursor: the confirmed cursor advanced through each queued crossing; it selects the
     * ring tickRace looks for next and the rings shown to the player.
     */
    private static int localProgressLap = 1;
    private static int localProgressRing;
    /**
     * True once the local ring index reaches ringCount, which cursorAfter produces only after ring
     * 0 is crossed on the last lap; it stops further detection.
     */
    private static boolean localFinishPending;
    /**
     * Capture time of the queue head, used to flush a small batch after PROGRESS_BATCH_DELAY_MS; 0
     * when the queue is empty.
     */
    private static long oldestQueuedAtMs;
    /**
     * Bumped on every local cursor change; getUpcomingRings uses it as part of its cache key.
     */
    private static long localProgressRevision;
    /**
     * The fields from here to recoveryCuePlayedKey remember which match or event last triggered a
     * one-time action, so repeated state updates do not repeat it.
     */
    private static String loadedMatchId = "";
    private static String teleportedMatchId = "";
    private static String resultOpenedMatchId = "";
    private static String roundResultOpenedKey = "";
    private static String finishCuePlayedKey = "";
    private static String resultCuePlayedKey = "";
    private static String recoveryCuePlayedKey = "";
    /**
     * Finish banner end time on the server clock; while it lies ahead, result screens are held
     * back.
     */
    private static long finishBannerUntilMs;
    private static int finishBannerPlacement;
    private static boolean finishBannerDnf;
    private static String finishBannerReason = "";
    private static String musicMatchId = "";
    /**
     * Currently playing course track; tickMusic polls it to move on to the next playlist entry.
     */
    private static class_1113 activeMusic;
    /**
     * Cue started by playCue; only one such cue plays at a time, and cueKey records which event it
     * belongs to.
     */
    private static class_1113 activeCue;
    private static String cueKey = "";
    /**
     * A cue waiting for pendingCueAtMs on the server clock, set by scheduleCue and consumed by
     * tickScheduledCue.
     */
    private static String pendingCueKey = "";
    private static String pendingCueSoundId = "";
    private static float pendingCueVolume = 1.0F;
    private static long pendingCueAtMs;
    private static int playlistIndex;
    private static long lastTrackAttemptMs;
    /**
     * Cache key and value for getUpcomingRings; the MIN_VALUE sentinels make the first call always
     * rebuild the list.
     */
    private static String cachedRingMatchId = "";
    private static String cachedRingStatus = "";
    private static String cachedPlayerStatus = "";
    private static int cachedRingIndex = Integer.MIN_VALUE;
    private static long cachedRingRevision = Long.MIN_VALUE;
    private static int cachedSlotIndex = Integer.MIN_VALUE;
    private static List<RingData> cachedUpcomingRings = List.of();
    private static String countdownTingMatchId = "";
    private static int lastCountdownTingSecond = -1;
    /**
     * Highest announcement id already shown; announcements at or below it are skipped.
     */
    private static long lastGlobalAnnouncementId;
    private static long lastMountWarningMs;
    private static String mountWarningMatchId = "";

    /**
     * One detected ring pass. The event id is what the server echoes back in accepted_event_ids,
     * and the travelled path is kept only locally for replay, since payload() leaves it out.
     */
    private record RingCrossing(String eventId, int lap, int ringIndex, class_243 position, String dimension,
            long capturedAtMs, boolean mounted, String mountSpecies, List<class_243> travelledPath) {
        PokeKartApiClient.ProgressCrossing payload() {
            return new PokeKartApiClient.ProgressCrossing(eventId, lap, ringIndex, position, dimension, capturedAtMs,
                    mounted, mountSpecies);
        }
    }

    /**
     * A batch keeps its id and its copied crossing list across every retry; attempts counts how
     * many times it was sent.
     */
    private static final class ProgressBatch {
        final String id;
        final List<RingCrossing> crossings;
        int attempts;

        ProgressBatch(String id, List<RingCrossing> crossings) {
            this.id = id;
            this.crossings = List.copyOf(crossings);
        }
    }

    private PokeKartManager() {}

    /** Per-client-tick orchestration for match state, countdown, audio, transport and timers. */
    public static void onClientTick(class_310 client) {
        // Nothing runs until both the player and the world exist.
        if (client.field_1724 == null || client.field_1687 == null) return;
        long now = System.currentTimeMillis();
        boolean sessionValidated = net.velneza.client.session.SessionManager.isValidated();

        // Without a validated session, keep tracking rings locally but send nothing,
        // and retry the session sync periodically.
        if (!sessionValidated) {
            PokeKartState.MatchData observedMatch = PokeKartState.match();
            // Live context alone marks transport as recovering here, so callers of
            // isTransportRecovering see sending as blocked.
            transportRecovering = PokeKartState.isLiveContext();
            if (observedMatch != null && "RUNNING".equals(observedMatch.status)
                    && "RACING".equals(observedMatch.playerStatus)) {
                // canSend is false: crossings are still detected and queued, and they go out once
                // the session validates.
                tickRace(client.field_1724, observedMatch, now, false);
            }
            // Session resync is attempted at most every five seconds, and only in a live context.
            if (transportRecovering && now - lastSessionRecoveryAtMs >= 5000L) {
                lastSessionRecoveryAtMs = now;
                net.velneza.client.session.SessionManager.syncSessionFuture();
            }
            return;
        }
        transportRecovering = false;

        // Lobby music ticks on every validated tick; the API sync runs only while isPokeKartActive
        // finds a kart context.
        PokeKartLobbyMusic.tick(client);
        if (isPokeKartActive(client)) {
            PokeKartApiClient.sync(PokeKartState.get().version, PokeKartState::update);
        }
        // Scheduled cues are checked before the match null check, so a pending countdown cue is
        // consumed even if the match has disappeared.
        tickScheduledCue();
        // Heartbeats carry the player's position every two seconds, and their answer updates the
        // shared server clock that countdowns and banners read.
        if (PokeKartState.isLiveContext() && now - lastHeartbeatMs >= 2000L) {
            lastHeartbeatMs = now;
            PokeKartApiClient.heartbeat(client.field_1724.method_19538(), PokeKartState::updateClock);
        }

        PokeKartItemManager.tick(client);

        PokeKartState.MatchData match = PokeKartState.match();
        if (match == null) {
            // Without a match, any start lock left from a previous race is released.
            PokeKartMountSpeedController.setStartLocked(false);
            resetCountdownTing();
            return;
        }
        // Movement stays frozen during the countdown and during placement once everyone is ready.
        tickCountdownTing(client, match);
        // At least two players are required: a solo player is never locked during PLACEMENT, while
        // three of three ready locks everyone until the race runs.
        boolean allReady = match.playerCount >= 2 && match.readyCount >= match.playerCount;
        boolean startLocked = "COUNTDOWN".equals(match.status)
                || ("PLACEMENT".equals(match.status) && allReady);
        PokeKartMountSpeedController.setStartLocked(startLocked);
        if (startLocked) freeze(client.field_1724);
        // Called every tick so a result screen delayed by the finish banner opens as soon as the
        // banner expires.
        openResultScreenWhenReady(client, match);

        // Race logic, music rotation and post-progress item logic run only while the match is
        // RUNNING and this player is still RACING.
        if ("RUNNING".equals(match.status) && "RACING".equals(match.playerStatus)) {
            tickMusic(match, now);
            tickRace(client.field_1724, match, now, true);
            PokeKartItemManager.tickPostProgress(client);
        }
    }

    /** Plays a short tick at five and four seconds before the race start. */
    private static void tickCountdownTing(class_310 client, PokeKartState.MatchData match) {
        if (!"COUNTDOWN".equals(match.status)) {
            resetCountdownTing();
            return;
        }
        if (!match.id.equals(countdownTingMatchId)) {
            countdownTingMatchId = match.id;
            lastCountdownTingSecond = -1;
        }
        // The remaining time is rounded up to whole seconds on the server clock: 4200 ms gives 5
        // and plays the higher-pitched-than-default 1.35 tick, 3900 ms gives 4 with pitch 1.55,
        // and a start already in the past clamps to 0.
        int remainingSecond = (int) Math.ceil(Math.max(0L, match.raceStartsAtMs - PokeKartState.serverNowMs()) / 1000.0D);
        // lastCountdownTingSecond keeps each second from firing again on the many ticks that fall
        // within it.
        if ((remainingSecond == 5 || remainingSecond == 4) && remainingSecond != lastCountdownTingSecond && client.field_1724 != null) {
            lastCountdownTingSecond = remainingSecond;
            client.field_1724.method_5783(class_3417.field_14725.comp_349(), 0.78F,
                    remainingSecond == 5 ? 1.35F : 1.55F);
        }
    }

    private static void resetCountdownTing() {
        countdownTingMatchId = "";
        lastCountdownTingSecond = -1;
    }

    private static void tickRace(class_746 player, PokeKartState.MatchData match, long now, boolean canSend) {
        // A map without rings leaves the tick without detecting, tracking or sending anything.
        if (match.map == null || match.map.rings.isEmpty()) return;
        class_243 position = player.method_19538();
        String dimension = player.method_37908().method_27983().method_29177().toString();
        // Runs before the dimension check because a new match clears the tracker and reseeds both
        // cursors from the server values.
        ensureProgressContext(match, position, dimension);
        // A dimension change restarts the tracker at the current position, so a path never spans
        // two dimensions.
        if (!dimension.equals(trackedRaceDimension)) {
            trackedRaceDimension = dimension;
            RING_PASS_TRACKER.reset(position);
        }
        if (recoveryWarpPending) {
            // Arrival means a different dimension, or a method_1025 measure above 1.0 from the
            // warp origin; otherwise the wait lasts at most three seconds.
            boolean arrived = !dimension.equals(recoveryWarpOriginDimension)
                    || position.method_1025(recoveryWarpOrigin) > 1.0D;
            boolean timedOut = now - recoveryWarpIssuedAtMs >= 3000L;
            if (!arrived && !timedOut) {
                // Resetting on every waiting tick keeps the warp jump from being read as a ring
                // pass, while queued crossings still get sent.
                RING_PASS_TRACKER.reset(position);
                tickProgressTransport(match, now, canSend);
                return;
            }
            recoveryWarpPending = false;
            trackedRaceDimension = dimension;
            RING_PASS_TRACKER.reset(position);
        }
        // Passes made while not riding the required mount are never recorded: the tracker restarts
        // from here and a throttled warning is shown.
        if (!PokeKartMountValidator.isRidingRequiredMount(player)) {
            RING_PASS_TRACKER.reset(position);
            warnMountRequired(player, match);
            tickProgressTransport(match, now, canSend);
            return;
        }

        // Detection stops after the final line and while the queue is full; the loop then finds
        // consecutive rings in order, because each accepted crossing moves the local cursor to the
        // next expected ring.
        if (!localFinishPending && PROGRESS_QUEUE.size() < MAX_QUEUED_CROSSINGS) {
            int detected = 0;
            while (detected++ < MAX_LOCAL_CROSSINGS_PER_TICK
                    && localProgressRing >= 0 && localProgressRing < match.map.rings.size()) {
                RingData expected = match.map.rings.get(localProgressRing);
                class_243 crossing = RING_PASS_TRACKER.findCrossing(expected, position);
                // When no ring is crossed, the tracker is advanced to the current position only if
                // nothing is queued; with crossings pending it is left as it stands.
                if (crossing == null) {
                    if (PROGRESS_QUEUE.isEmpty()) {
                        RING_PASS_TRACKER.advance(position);
                    }
                    break;
                }
                // acceptWithPath yields the path travelled up to this crossing, and it is stored
                // in the event for a later replay.
                RingPassTracker.AcceptedCrossing accepted = RING_PASS_TRACKER.acceptWithPath(crossing);
                // The event id is a dash-free random UUID; the crossing is always reported as
                // mounted with a fixed species string and stamped with the current wall time.
                RingCrossing event = new RingCrossing(UUID.randomUUID().toString().replace("-", ""),
                        localProgressLap, localProgressRing, crossing, dimension, now, true,
                        "revavroom", accepted.travelledPath());
                // oldestQueuedAtMs is set only when the queue was empty, so it stays the head's
                // capture time.
                if (PROGRESS_QUEUE.isEmpty()) oldestQueuedAtMs = now;
                PROGRESS_QUEUE.addLast(event);
                VelneZaDiagnostics.debug("[PokeKart] Ring detected lap={} ring={} queued={} path_points={}",
                        event.lap(), event.ringIndex(), PROGRESS_QUEUE.size(), event.travelledPath().size());
                // The final line is ring 0 on the last lap: with laps = 3, a crossing at lap 3
                // ring 0 is final, and cursorAfter then returns ring = ringCount, which sets
                // localFinishPending.
                boolean finalLine = event.ringIndex() == 0 && event.lap() >= match.laps;
                advanceLocalCursor(match, event);
                localProgressRevision++;
                // Every intermediate ring plays a short confirmation sound; the final line gets
                // its own cue when the server reports the finish.
                if (!finalLine && player != null) {
                    player.method_5783(class_3417.field_14627, 0.7F, 1.25F);
                }
                // The loop stops at the final line or at the queue cap, even if more rings lie on
                // the swept path.
                if (finalLine || PROGRESS_QUEUE.size() >= MAX_QUEUED_CROSSINGS) break;
            }
        } else if (!localFinishPending) {
            // Preserve swept-volume entry evidence while transport recovery blocks new emissions.
            RING_PASS_TRACKER.observe(position);
            // A full queue flags transport as recovering until acknowledgements drain it.
            transportRecovering = true;
        }

        tickProgressTransport(match, now, canSend);
    }

    /** Throttled action-bar warning shown while the player is not riding the required mount. */
    private static void warnMountRequired(class_746 player, PokeKartState.MatchData match) {
        // The warning only appears once the race has started on the server clock, for a running
        // race in which this player is still racing.
        if (player == null || match == null || !"RUNNING".equals(match.status)
                || !"RACING".equals(match.playerStatus) || match.raceStartsAtMs <= 0L
                || PokeKartState.serverNowMs() < match.raceStartsAtMs) return;
        // The throttle timer restarts for each new match, so the first warning of a match shows at
        // once.
        if (!match.id.equals(mountWarningMatchId)) {
            mountWarningMatchId = match.id;
            lastMountWarningMs = 0L;
        }
        long now = System.currentTimeMillis();
        // Wall-clock throttle: at most one warning every four seconds.
        if (now - lastMountWarningMs < 4000L) return;
        lastMountWarningMs = now;
        player.method_7353(class_2561.method_43470(PokeKartI18n.tr(
                "§c[PokeKart] Vous devez être sur votre Vrombotor !",
                "§c[PokeKart] You must be riding your Revavroom!")), true);
        player.method_5783(class_3417.field_15008, 0.45F, 1.25F);
    }

    /** Reset all sequential progress state whenever the server-authored match identity changes. */
    private static void ensureProgressContext(PokeKartState.MatchData match, class_243 position, String dimension) {
        // Runs only when the match id differs from the one progress belongs to;
        // clearProgressRuntime empties progressMatchId, which forces a reseed on the next race
        // tick.
        if (match.id.equals(progressMatchId)) return;
        clearProgressRuntime(position, dimension);
        progressMatchId = match.id;
        // Both cursors start at the server's values, with the lap clamped to at least 1; a
        // nextRingIndex already at or above ringCount means the finish is pending and nothing more
        // is detected.
        confirmedProgressLap = Math.max(1, match.currentLap);
        confirmedProgressRing = match.nextRingIndex;
        localProgressLap = confirmedProgressLap;
        localProgressRing = confirmedProgressRing;
        localFinishPending = localProgressRing >= match.ringCount;
    }

    /**
     * Moves only the local cursor; the confirmed cursor advances later, in removeAcceptedPrefix.
     */
    private static void advanceLocalCursor(PokeKartState.MatchData match, RingCrossing crossing) {
        Cursor next = cursorAfter(match, crossing);
        localProgressLap = next.lap();
        localProgressRing = next.ring();
        localFinishPending = next.ring() >= match.ringCount;
    }

    private static Cursor cursorAfter(PokeKartState.MatchData match, RingCrossing crossing) {
        // With ringCount 5 and laps 3: lap 1 ring 4 leads to lap 1 ring 0, since the start/finish
        // ring closes the lap; lap 1 ring 0 leads to lap 2 ring 1; lap 3 ring 0 leads to lap 3
        // ring 5, the finished marker. The Math.max keeps a ring count of 0 from being used as the
        // divisor-like bound.
        int count = Math.max(1, match.ringCount);
        if (crossing.ringIndex() == 0) {
            if (crossing.lap() >= match.laps) return new Cursor(crossing.lap(), count);
            // Crossing start/finish begins the next lap at ring 1, or at ring 0 when it is the only ring.
            return new Cursor(crossing.lap() + 1, count > 1 ? 1 : 0);
        }
        return new Cursor(crossing.lap(), crossing.ringIndex() + 1 >= count ? 0 : crossing.ringIndex() + 1);
    }

    private record Cursor(int lap, int ring) {}

    /** Owns batching and confirmation only; it never mutates the Minecraft player. */
    private static void tickProgressTransport(PokeKartState.MatchData match, long now, boolean canSend) {
        // Watchdog: after six seconds without an answer, a new token makes any late answer
        // ignored, and a backoff delay is set. The in-flight batch is kept, so the resend carries
        // the same batch id.
        if (PROGRESS_PENDING.get() && progressRequestStartedAtMs > 0L
                && now - progressRequestStartedAtMs >= PROGRESS_WATCHDOG_MS) {
            activeProgressRequest = PROGRESS_SEQUENCE.incrementAndGet();
            PROGRESS_PENDING.set(false);
            progressRequestStartedAtMs = 0L;
            consecutiveProgressFailures++;
            nextProgressAttemptAtMs = now + progressBackoffMs(consecutiveProgressFailures);
            PokeKartMod.LOGGER.warn("[PokeKart] Progress batch {} timed out; retrying idempotently.",
                    inFlightProgressBatch == null ? "?" : inFlightProgressBatch.id);
        }
        // Sending needs permission, no outstanding request, the backoff time reached, and
        // something queued.
        if (!canSend || PROGRESS_PENDING.get() || now < nextProgressAttemptAtMs || PROGRESS_QUEUE.isEmpty()) return;

        if (inFlightProgressBatch == null) {
            // A queued final line is sent immediately; otherwise a batch waits for four crossings
            // or 350 ms since the head was captured. For example, two crossings with the head 200
            // ms old wait, and they go out together at 350 ms.
            boolean finalQueued = PROGRESS_QUEUE.peekLast() != null
                    && PROGRESS_QUEUE.peekLast().ringIndex() == 0
                    && PROGRESS_QUEUE.peekLast().lap() >= match.laps;
            if (!finalQueued && PROGRESS_QUEUE.size() < PROGRESS_BATCH_TRIGGER
                    && now - oldestQueuedAtMs < PROGRESS_BATCH_DELAY_MS) return;
            int batchLimit = PokeKartApiClient.prefersLegacyProgress() ? 1 : PROGRESS_BATCH_MAX;
            List<RingCrossing> crossings = new ArrayList<>(batchLimit);
            // The batch copies crossings from the queue head without removing them; they leave the
            // queue only once acknowledged.
            for (RingCrossing crossing : PROGRESS_QUEUE) {
                crossings.add(crossing);
                if (crossings.size() >= batchLimit) break;
            }
            // The batch id joins the match id and a fresh dash-free UUID; it is generated only
            // when no batch is already in flight.
            inFlightProgressBatch = new ProgressBatch(match.id + ":batch:"
                    + UUID.randomUUID().toString().replace("-", ""), crossings);
        }

        ProgressBatch batch = inFlightProgressBatch;
        // compareAndSet claims the single request slot; if another path set it first, nothing is
        // sent this tick.
        if (batch == null || batch.crossings.isEmpty() || !PROGRESS_PENDING.compareAndSet(false, true)) return;
        batch.attempts++;
        // The token is captured in the callback, so handleProgressBatchResult can tell whether
        // this request is still the current one.
        long requestToken = PROGRESS_SEQUENCE.incrementAndGet();
        activeProgressRequest = requestToken;
        progressRequestStartedAtMs = now;
        List<PokeKartApiClient.ProgressCrossing> payload = batch.crossings.stream()
                .map(RingCrossing::payload)
                .toList();
        PokeKartApiClient.passRingBatchDetailed(match.id, batch.id, payload,
                result -> handleProgressBatchResult(match, batch, requestToken, result));
    }

    /** Handles the server's answer to a progress batch; answers to superseded requests are ignored. */
    private static void handleProgressBatchResult(PokeKartState.MatchData sentMatch, ProgressBatch batch,
            long requestToken, PokeKartApiClient.ApiResult result) {
        // Answers to a request replaced by the watchdog, by an invalidation or by a different
        // batch are dropped without touching any state.
        if (requestToken != activeProgressRequest || batch != inFlightProgressBatch) return;
        activeProgressRequest = 0L;
        PROGRESS_PENDING.set(false);
        progressRequestStartedAtMs = 0L;
        long now = System.currentTimeMillis();
        JsonObject response = result == null ? null : result.body();
        // Acknowledged crossings are removed before reconciliation, so the cursor in the response
        // is compared against the already advanced confirmed cursor.
        int accepted = removeAcceptedPrefix(sentMatch, batch, response);
        CursorReconcileResult cursorResult = CursorReconcileResult.UNAVAILABLE;
        if (response != null) {
            // With hard reset disallowed, reconciliation can drop a confirmed prefix of the queue
            // but never discards the whole queue.
            cursorResult = reconcileCursorFromResponse(sentMatch, response, false);
            // A response carrying queue, maps and match is applied as a full state snapshot;
            // anything else only updates the clock.
            if (response.has("queue") && response.has("maps") && response.has("match")) {
                PokeKartState.update(response);
            } else {
                PokeKartState.updateClock(response);
            }
        }
        int status = result == null ? 0 : result.statusCode();
        boolean hasRejected = response != null && response.has("rejected") && response.get("rejected").isJsonObject();
        JsonObject rejected = hasRejected ? response.getAsJsonObject("rejected") : null;
        // Apply the rejection entry's own retry disposition. A rejected HTTP 200 is not a full confirmation.
        boolean rejectedRetriable = !hasRejected || retryableFlag(rejected, true);
        // Without an explicit flag, the top level counts as retryable for no response (status 0),
        // 429, any 5xx, or a transport error.
        boolean topLevelRetryable = retryableFlag(response,
                status == 0 || status == 429 || status >= 500 || result != null && result.transportError());
        String code = jsonString(response, "code", "");
        String rejectionCode = hasRejected ? jsonString(rejected, "code", code) : code;
        // Completeness needs success and every crossing in the batch removed; for example, 2 of 4
        // accepted is not complete.
        boolean completeAck = result != null && result.success() && accepted >= batch.crossings.size();
        // A rejection counts as final unless the status is 401, 403, 429 or 5xx or the transport
        // failed; definitiveTopLevel instead covers non-retryable 4xx answers without a rejection
        // entry.
        boolean rejectionFinalized = hasRejected && status != 401 && status != 403 && status != 429
                && status < 500 && (result == null || !result.transportError());
        boolean definitiveTopLevel = !hasRejected && status >= 400 && status < 500
                && status != 401 && status != 403 && status != 429 && !topLevelRetryable;
        // Any of these outcomes, including a partial acceptance, discards the batch; the next send
        // builds a new batch with a new id from whatever is still queued. Otherwise the same batch
        // is resent.
        if (completeAck || rejectionFinalized || definitiveTopLevel || accepted > 0) inFlightProgressBatch = null;
        if (completeAck) {
            consecutiveProgressFailures = 0;
            nextProgressAttemptAtMs = 0L;
            return;
        }
        consecutiveProgressFailures++;
        if (status == 401 || status == 403) {
            // Sending is parked until the session sync finishes; its callback then sets the next
            // attempt on the client thread, 100 ms ahead if the session is valid or 1.5 s ahead if
            // not.
            nextProgressAttemptAtMs = Long.MAX_VALUE;
            net.velneza.client.session.SessionManager.syncSessionFuture().thenAccept(valid -> {
                class_310 client = class_310.method_1551();
                if (client == null) return;
                client.execute(() -> nextProgressAttemptAtMs = valid
                        ? System.currentTimeMillis() + 100L : System.currentTimeMillis() + 1500L);
            });
        } else if (hasRejected && !rejectedRetriable) {
            // When the server is ahead of the client, rebase onto the server cursor and replay the
            // travelled path unless the response already confirmed the covered prefix.
            boolean recoveredServerAhead = cursorResult == CursorReconcileResult.PREFIX_CONFIRMED
                    && isServerAheadRejection(rejectionCode);
            if (isServerAheadRejection(rejectionCode)) {
                // A server cursor behind the confirmed one is left alone and treated as recovered.
                if (cursorResult == CursorReconcileResult.STALE) {
                    recoveredServerAhead = true;
                } else if (!recoveredServerAhead) {
                    rebaseToResponseCursorReplayingTrajectory(sentMatch, response);
                    recoveredServerAhead = true;
                }
            } else if (!recoveredServerAhead) {
                // Codes other than the two server-ahead ones reset to the server cursor and drop
                // the local queue, except a invalid ring position, which keeps the later path.
                if ("ring_position_invalid".equals(rejectionCode)) {
                    // Keep the later travelled path and ignore the rejected ring until it is exited.
                    rebaseToResponseCursorPreservingTrajectory(sentMatch, response);
                } else {
                    resetToResponseCursor(sentMatch, response);
                }
            }
            // Recovered server-ahead cases retry after 100 ms, all other rejections after 750 ms,
            // and either way fresh state is requested.
            nextProgressAttemptAtMs = now + (recoveredServerAhead ? 100L : 750L);
            PokeKartState.requestImmediateRefresh();
        } else if (definitiveTopLevel) {
            // A nonce conflict resets the cursor only when reconciliation found the queue
            // inconsistent with the server cursor.
            if ("batch_nonce_conflict".equals(code)) {
                if (cursorResult == CursorReconcileResult.DIVERGED) resetToResponseCursor(sentMatch, response);
                nextProgressAttemptAtMs = now + 100L;
            } else if ("match_changed".equals(code) || "race_not_running".equals(code)) {
                clearProgressForAuthoritativeRefresh();
                nextProgressAttemptAtMs = now + 500L;
            } else {
                // Other definitive 4xx: drop the local queue and adopt the server cursor.
                resetToResponseCursor(sentMatch, response);
                nextProgressAttemptAtMs = now + 750L;
            }
            PokeKartState.requestImmediateRefresh();
        } else if (hasRejected || status == 409 || status == 422) {
            nextProgressAttemptAtMs = now + (status == 422 ? 750L : 300L);
            PokeKartState.requestImmediateRefresh();
        } else {
            nextProgressAttemptAtMs = now + progressBackoffMs(consecutiveProgressFailures);
        }
        PokeKartMod.LOGGER.warn("[PokeKart] Progress batch {} incomplete (HTTP {}, code {}, accepted {}).",
                batch.id, status, rejectionCode, accepted);
    }

    private static long progressBackoffMs(int failures) {
        // The delay doubles per failure from 250 ms: one or zero failures give 250, two give 500,
        // three give 1000, and four or more give 2000.
        return Math.min(3000L, 250L << Math.min(3, Math.max(0, failures - 1)));
    }

    private static boolean retryableFlag(JsonObject json, boolean fallback) {
        // The "retriable" key wins over "retryable"; a missing object, a missing key or a value
        // gson cannot read as a boolean yields the fallback.
        try {
            if (json != null && json.has("retriable")) return json.get("retriable").getAsBoolean();
            return json == null || !json.has("retryable") ? fallback
                    : json.get("retryable").getAsBoolean();
        } catch (RuntimeException ignored) {
            return fallback;
        }
    }

    private static String jsonString(JsonObject json, String key, String fallback) {
        try {
            // A missing object, a missing key or a JSON null yields the fallback, and so does a
            // value that cannot be read as a string.
            return json == null || !json.has(key) || json.get(key).isJsonNull()
                    ? fallback : json.get(key).getAsString();
        } catch (RuntimeException ignored) {
            return fallback;
        }
    }

    private static boolean isServerAheadRejection(String code) {
        return "ring_out_of_sequence".equals(code) || "base_progress_mismatch".equals(code);
    }

    private static void clearProgressForAuthoritativeRefresh() {
        class_310 client = class_310.method_1551();
        // The tracker restarts at the player's current position when there is a player; otherwise
        // it and the tracked dimension are fully reset.
        class_746 player = client == null ? null : client.field_1724;
        String dimension = player == null ? "" : player.method_37908().method_27983().method_29177().toString();
        clearProgressRuntime(player == null ? null : player.method_19538(), dimension);
    }

    private static void resetToResponseCursor(PokeKartState.MatchData match, JsonObject response) {
        // The cursor is read from a nested "cursor" object when present, else from the top level.
        // The ring comes from next_ring_index, then expected_ring, then the match's own value, and
        // the lap falls back to the match's currentLap.
        JsonObject cursor = response.has("cursor") && response.get("cursor").isJsonObject()
                ? response.getAsJsonObject("cursor") : response;
        int lap = jsonInt(cursor, "current_lap", match.currentLap);
        int ring = jsonInt(cursor, "next_ring_index", jsonInt(cursor, "expected_ring", match.nextRingIndex));
        // Every queued crossing is discarded, not only the sent batch, and the tracker restarts at
        // the player's position, so any pass made before this point must be made again.
        invalidateActiveProgressAttempt();
        inFlightProgressBatch = null;
        PROGRESS_QUEUE.clear();
        confirmedProgressLap = Math.max(1, lap);
        confirmedProgressRing = ring;
        localProgressLap = confirmedProgressLap;
        localProgressRing = confirmedProgressRing;
        localFinishPending = ring >= match.ringCount;
        refreshOldestQueuedAt();
        localProgressRevision++;
        class_310 client = class_310.method_1551();
        resetRaceTracking(client == null ? null : client.field_1724);
    }

    /**
     * Rebases onto the server cursor, replaying the path travelled after the rejected crossing and
     * suppressing the expected ring until the player exits it.
     */
    private static void rebaseToResponseCursorPreservingTrajectory(PokeKartState.MatchData match, JsonObject response) {
        // The replay starts at the rejected crossing's position and skips that crossing's own
        // path; it then appends the paths of the later queued crossings and the tracker's current
        // path.
        RingCrossing rejected = PROGRESS_QUEUE.peekFirst();
        List<class_243> replay = new ArrayList<>();
        if (rejected != null) appendPathPoint(replay, rejected.position());
        boolean skippedRejected = false;
        for (RingCrossing crossing : PROGRESS_QUEUE) {
            if (!skippedRejected) { skippedRejected = true; continue; }
            appendPath(replay, crossing.travelledPath());
        }
        appendPath(replay, RING_PASS_TRACKER.snapshotPath());
        installResponseCursorWithReplay(match, response, replay, true);
    }

    /**
     * Rebases onto the server cursor and replays the whole queued trajectory so that passes
     * beyond that cursor can be detected again.
     */
    private static void rebaseToResponseCursorReplayingTrajectory(PokeKartState.MatchData match, JsonObject response) {
        List<class_243> replay = new ArrayList<>();
        // Every queued crossing's path is replayed in order, followed by the tracker's current
        // path, so passes beyond the adopted cursor can be found again on later ticks.
        for (RingCrossing crossing : PROGRESS_QUEUE) appendPath(replay, crossing.travelledPath());
        appendPath(replay, RING_PASS_TRACKER.snapshotPath());
        installResponseCursorWithReplay(match, response, replay, false);
    }

    private static void installResponseCursorWithReplay(PokeKartState.MatchData match, JsonObject response,
            List<class_243> replay, boolean suppressExpectedPassage) {
        // The cursor is adopted exactly as in resetToResponseCursor; only the tracker handling
        // after it differs.
        JsonObject cursor = response.has("cursor") && response.get("cursor").isJsonObject()
                ? response.getAsJsonObject("cursor") : response;
        int lap = jsonInt(cursor, "current_lap", match.currentLap);
        int ring = jsonInt(cursor, "next_ring_index", jsonInt(cursor, "expected_ring", match.nextRingIndex));
        invalidateActiveProgressAttempt();
        inFlightProgressBatch = null;
        PROGRESS_QUEUE.clear();
        confirmedProgressLap = Math.max(1, lap);
        confirmedProgressRing = ring;
        localProgressLap = confirmedProgressLap;
        localProgressRing = confirmedProgressRing;
        localFinishPending = ring >= match.ringCount;
        refreshOldestQueuedAt(); localProgressRevision++;
        class_310 client = class_310.method_1551(); class_243 current = client == null || client.field_1724 == null
                ? null : client.field_1724.method_19538();
        // An empty replay falls back to the current position, so the tracker always has a starting
        // point.
        if (replay.isEmpty() && current != null) replay.add(current);
        RING_PASS_TRACKER.resetPath(replay);
        // Suppression applies only when the adopted ring index is inside the map's ring list.
        if (suppressExpectedPassage && ring >= 0 && match.map != null && ring < match.map.rings.size()) {
            RING_PASS_TRACKER.suppressUntilExit(match.map.rings.get(ring));
        }
        VelneZaDiagnostics.debug("[PokeKart] Rebased progress lap={} ring={} retained_path_points={} suppressed={}",
                confirmedProgressLap, confirmedProgressRing, replay.size(), suppressExpectedPassage);
    }

    private static void appendPath(List<class_243> target, List<class_243> source) {
        if (source == null) return;
        for (class_243 point : source) appendPathPoint(target, point);
    }

    private static void appendPathPoint(List<class_243> target, class_243 point) {
        // A point is dropped when its method_1025 measure to the last kept point is below 1.0E-10,
        // which removes repeated points where two joined paths meet.
        if (point == null) return;
        if (target.isEmpty() || target.getLast().method_1025(point) >= 1.0E-10D) target.add(point);
    }

    /** Removes the queued crossings the server acknowledged, in order, and returns how many were removed. */
    private static int removeAcceptedPrefix(PokeKartState.MatchData match, ProgressBatch batch, JsonObject response) {
        // Without a response or with an empty queue nothing is removed, and the confirmed cursor
        // is left untouched.
        if (response == null || PROGRESS_QUEUE.isEmpty()) return 0;
        Set<String> acceptedIds = new HashSet<>();
        if (response.has("accepted_event_ids") && response.get("accepted_event_ids").isJsonArray()) {
            for (JsonElement element : response.getAsJsonArray("accepted_event_ids")) {
                if (element.isJsonPrimitive()) acceptedIds.add(element.getAsString());
            }
        }
        // When the response lists ids, acknowledgement is by id; otherwise the first
        // accepted_count crossings count as acknowledged, and the count defaults to the size of
        // the empty id set, which is 0.
        int declared = jsonInt(response, "accepted_count", acceptedIds.size());
        int removed = 0;
        for (int i = 0; i < batch.crossings.size(); i++) {
            RingCrossing expected = batch.crossings.get(i);
            RingCrossing queued = PROGRESS_QUEUE.peekFirst();
            // Removal stops at the first crossing that is no longer at the queue head, which
            // happens if the queue was rebuilt after the batch was sent, and at the first
            // unacknowledged one. Only an in-order prefix is ever confirmed.
            if (queued == null || !queued.eventId().equals(expected.eventId())) break;
            boolean acknowledged = !acceptedIds.isEmpty()
                    ? acceptedIds.contains(expected.eventId()) : (i < declared);
            if (!acknowledged) break;
            PROGRESS_QUEUE.removeFirst();
            // Each removed crossing advances the confirmed cursor one step: a batch of three with
            // accepted_count 2 removes two crossings and moves the cursor past both.
            Cursor cursor = cursorAfter(match, queued);
            confirmedProgressLap = cursor.lap();
            confirmedProgressRing = cursor.ring();
            removed++;
        }
        refreshOldestQueuedAt();
        return removed;
    }

    /**
     * Outcomes of comparing a server cursor with local progress. handleProgressBatchResult
     * branches on STALE, PREFIX_CONFIRMED and DIVERGED; the other values go unused by the callers
     * shown.
     */
    private enum CursorReconcileResult { UNAVAILABLE, SAME, STALE, PREFIX_CONFIRMED, DIVERGED, HARD_RESET }

    private static CursorReconcileResult reconcileCursorFromResponse(
            PokeKartState.MatchData match, JsonObject response, boolean allowHardReset) {
        JsonObject cursor = response.has("cursor") && response.get("cursor").isJsonObject()
                ? response.getAsJsonObject("cursor") : response;
        // MIN_VALUE marks a missing value. The "match" object is consulted only when no lap was
        // found, and both a lap and a ring are needed to reconcile.
        int lap = jsonInt(cursor, "current_lap", Integer.MIN_VALUE);
        int ring = jsonInt(cursor, "next_ring_index", jsonInt(cursor, "expected_ring", Integer.MIN_VALUE));
        if (lap == Integer.MIN_VALUE && response.has("match") && response.get("match").isJsonObject()) {
            JsonObject responseMatch = response.getAsJsonObject("match");
            lap = jsonInt(responseMatch, "current_lap", Integer.MIN_VALUE);
            ring = jsonInt(responseMatch, "next_ring_index", ring);
        }
        if (lap == Integer.MIN_VALUE || ring == Integer.MIN_VALUE) return CursorReconcileResult.UNAVAILABLE;
        return reconcileAuthoritativeCursor(match, lap, ring, allowHardReset);
    }

    private static int jsonInt(JsonObject json, String key, int fallback) {
        try {
            // A missing object, a missing key, a JSON null or a value that cannot be read as an
            // int yields the fallback.
            return json != null && json.has(key) && !json.get(key).isJsonNull()
                    ? json.get(key).getAsInt() : fallback;
        } catch (RuntimeException ignored) {
            return fallback;
        }
    }

    /** Keep only server-confirmed events and the real local prefix still ahead of that cursor. */
    private static CursorReconcileResult reconcileAuthoritativeCursor(
            PokeKartState.MatchData match, int targetLap, int targetRing, boolean allowHardReset) {
        // Only the match that local progress belongs to is reconciled; an identical cursor changes
        // nothing.
        if (match == null || !match.id.equals(progressMatchId)) return CursorReconcileResult.UNAVAILABLE;
        if (targetLap == confirmedProgressLap && targetRing == confirmedProgressRing) return CursorReconcileResult.SAME;
        long confirmedOrdinal = cursorOrdinal(match, confirmedProgressLap, confirmedProgressRing);
        long targetOrdinal = cursorOrdinal(match, targetLap, targetRing);
        // A server cursor behind the confirmed one is an older view, and local state is kept.
        if (targetOrdinal < confirmedOrdinal) return CursorReconcileResult.STALE;

        Cursor cursor = new Cursor(confirmedProgressLap, confirmedProgressRing);
        int covered = 0;
        boolean found = false;
        // The queue is walked from the confirmed cursor, each crossing having to sit exactly at
        // the cursor. With ringCount 5, confirmed at lap 1 ring 2, queue (1,2),(1,3),(1,4) and
        // target (1,4), two crossings are covered and the match is found.
        for (RingCrossing crossing : PROGRESS_QUEUE) {
            if (crossing.lap() != cursor.lap() || crossing.ringIndex() != cursor.ring()) break;
            cursor = cursorAfter(match, crossing);
            covered++;
            if (cursor.lap() == targetLap && cursor.ring() == targetRing) { found = true; break; }
        }
        if (found) {
            // Dropping covered crossings can invalidate the batch in flight, so it is abandoned
            // and the next send rebuilds from the remaining queue.
            if (covered > 0 && inFlightProgressBatch != null) {
                invalidateActiveProgressAttempt();
                inFlightProgressBatch = null;
            }
            for (int i = 0; i < covered && !PROGRESS_QUEUE.isEmpty(); i++) PROGRESS_QUEUE.removeFirst();
            confirmedProgressLap = targetLap;
            confirmedProgressRing = targetRing;
            recomputeLocalCursor(match);
            refreshOldestQueuedAt();
            // A confirmed prefix clears the failure count and allows an immediate send.
            consecutiveProgressFailures = 0;
            nextProgressAttemptAtMs = 0L;
            return CursorReconcileResult.PREFIX_CONFIRMED;
        }
        // Only onStateChanged allows this: a server cursor that no queued prefix reaches replaces
        // all local progress and restarts the tracker.
        if (allowHardReset && targetOrdinal != confirmedOrdinal) {
            invalidateActiveProgressAttempt();
            inFlightProgressBatch = null;
            PROGRESS_QUEUE.clear();
            confirmedProgressLap = Math.max(1, targetLap);
            confirmedProgressRing = targetRing;
            localProgressLap = confirmedProgressLap;
            localProgressRing = confirmedProgressRing;
            localFinishPending = targetRing >= match.ringCount;
            refreshOldestQueuedAt();
            localProgressRevision++;
            class_310 client = class_310.method_1551();
            resetRaceTracking(client == null ? null : client.field_1724);
            return CursorReconcileResult.HARD_RESET;
        }
        // Without a hard reset, the queue and both cursors stay as they are for the caller to
        // decide.
        return CursorReconcileResult.DIVERGED;
    }

    /** Linear position of a lap/ring cursor; ring 0 counts as the last ring of its lap. */
    private static long cursorOrdinal(PokeKartState.MatchData match, int lap, int ring) {
        // With ringCount 5: lap 1 ring 1 gives 0, ring 4 gives 3, ring 0 gives 4, lap 2 ring 1
        // gives 5, and lap 3 ring 5 (finished) gives 15. Ring 0 thus sorts after the last numbered
        // ring of the same lap.
        int count = Math.max(1, match.ringCount);
        int safeLap = Math.max(1, lap);
        if (ring >= count) return (long) safeLap * count;
        int passedInLap = ring == 0 ? count - 1 : Math.max(0, ring - 1);
        return (long) (safeLap - 1) * count + passedInLap;
    }

    private static void recomputeLocalCursor(PokeKartState.MatchData match) {
        Cursor cursor = new Cursor(confirmedProgressLap, confirmedProgressRing);
        // The queue is replayed from the confirmed cursor; at the first crossing out of sequence a
        // warning is logged and the local cursor stops at the last consistent position.
        for (RingCrossing crossing : PROGRESS_QUEUE) {
            if (crossing.lap() != cursor.lap() || crossing.ringIndex() != cursor.ring()) {
                PokeKartMod.LOGGER.warn("[PokeKart] Local progress queue diverged at lap {}, ring {}.",
                        crossing.lap(), crossing.ringIndex());
                break;
            }
            cursor = cursorAfter(match, crossing);
        }
        localProgressLap = cursor.lap();
        localProgressRing = cursor.ring();
        localFinishPending = cursor.ring() >= match.ringCount;
        localProgressRevision++;
    }

    private static void refreshOldestQueuedAt() {
        RingCrossing first = PROGRESS_QUEUE.peekFirst();
        // Keeps the flush timer tied to the queue head after removals; an empty queue gives 0.
        oldestQueuedAtMs = first == null ? 0L : first.capturedAtMs();
    }

    private static void invalidateActiveProgressAttempt() {
        // A fresh token makes the answer to any outstanding request fail the current-token check;
        // the in-flight batch itself is cleared by the callers.
        activeProgressRequest = PROGRESS_SEQUENCE.incrementAndGet();
        PROGRESS_PENDING.set(false);
        progressRequestStartedAtMs = 0L;
    }

    private static void clearProgressRuntime(class_243 position, String dimension) {
        // Everything here is reset at once: transport, the queue, both cursors, backoff and any
        // pending recovery warp. The empty progressMatchId makes ensureProgressContext reseed from
        // the server on the next race tick.
        invalidateActiveProgressAttempt();
        inFlightProgressBatch = null;
        PROGRESS_QUEUE.clear();
        progressMatchId = "";
        confirmedProgressLap = 1;
        confirmedProgressRing = 0;
        localProgressLap = 1;
        localProgressRing = 0;
        localFinishPending = false;
        oldestQueuedAtMs = 0L;
        nextProgressAttemptAtMs = 0L;
        consecutiveProgressFailures = 0;
        recoveryWarpPending = false;
        recoveryWarpOrigin = class_243.field_1353;
        recoveryWarpOriginDimension = "";
        recoveryWarpIssuedAtMs = 0L;
        localProgressRevision++;
        // Without a position the tracker is fully reset; otherwise it restarts at the given
        // position in the given dimension.
        if (position == null) {
            RING_PASS_TRACKER.reset();
            trackedRaceDimension = "";
        } else {
            RING_PASS_TRACKER.reset(position);
            trackedRaceDimension = dimension == null ? "" : dimension;
        }
    }

    /** Pauses ring detection until the player has left the warp origin or three seconds have passed. */
    public static void prepareRecoveryWarp(class_746 player) {
        // Records the origin and its dimension so tickRace can tell when the player has actually
        // moved away.
        if (player == null || player.method_37908() == null) return;
        recoveryWarpPending = true;
        recoveryWarpOrigin = player.method_19538();
        recoveryWarpOriginDimension = player.method_37908().method_27983().method_29177().toString();
        recoveryWarpIssuedAtMs = System.currentTimeMillis();
        // Forget the path travelled before the warp.
        RING_PASS_TRACKER.reset(recoveryWarpOrigin);
    }

    /** Plays the Lakitu rescue cue once per recovery event of the running race. */
    public static void playRecoveryCue(String matchId, String zoneId, long activationAtMs) {
        PokeKartState.MatchData active = PokeKartState.match();
        // Only a running race in which this player is still racing, with the same match id, plays
        // the cue.
        if (active == null || !active.id.equals(matchId)
                || !"RUNNING".equals(active.status) || !"RACING".equals(active.playerStatus)) return;
        // The key combines match, zone and activation time, so a repeated notice for the same
        // rescue stays silent while a later rescue plays again.
        String key = matchId + ":recovery:" + (zoneId == null ? "" : zoneId) + ":" + activationAtMs;
        if (key.equals(recoveryCuePlayedKey)) return;
        recoveryCuePlayedKey = key;
        playIndependentCue(LAKITU_RESCUE_SOUND, PRESENTATION_AUDIO_VOLUME);
    }

    public static void onStateChanged(PokeKartState.Snapshot previous, PokeKartState.Snapshot next) {
        // Announcements are handled before the match checks, so they appear even when there is no
        // match.
        processGlobalAnnouncements(next);
        PokeKartState.MatchData oldMatch = previous != null ? previous.match : null;
        PokeKartState.MatchData match = next.match;
        // For the same running match, the server's cursor in each update is reconciled with hard
        // reset allowed; this is the only caller that permits it.
        if (oldMatch != null && match != null && oldMatch.id.equals(match.id)
                && match.id.equals(progressMatchId) && "RUNNING".equals(match.status)) {
            reconcileAuthoritativeCursor(match, match.currentLap, match.nextRingIndex, true);
        }
        PokeKartItemManager.onStateChanged(match);
        // Losing the match clears progress and releases the start lock; music and cue stop only
        // when there was a match before.
        if (match == null) {
            clearProgressRuntime(null, "");
            PokeKartMountSpeedController.setStartLocked(false);
            if (oldMatch != null) { stopMusic(); stopCue(); }
            return;
        }
        PokeKartLobbyMusic.stop();
        class_310 client = class_310.method_1551();
        // A new match id clears its one-shot cue keys, progress and finish banner, while the
        // screen and teleport keys stay and are compared by id.
        if (!match.id.equals(loadedMatchId)) {
            stopCue();
            loadedMatchId = match.id;
            resultCuePlayedKey = "";
            recoveryCuePlayedKey = "";
            // A new match starts with fresh progress state.
            clearProgressRuntime(null, "");
            finishBannerUntilMs = 0L; finishBannerPlacement = 0; finishBannerDnf = false; finishBannerReason = "";
        }
        // playCue ignores a key it is already playing, so repeated ROLLING updates neither restart
        // the intro nor reopen the roll screen.
        if ("ROLLING".equals(match.status)) {
            playCue(match.id + ":course_intro", COURSE_INTRO_SOUND, PRESENTATION_AUDIO_VOLUME);
            if (!(client.field_1755 instanceof PokeKartMapRollScreen)) {
                client.method_1507(new PokeKartMapRollScreen(match.id));
            }
        }
        if ("PLACEMENT".equals(match.status)) {
            if (client.field_1755 instanceof PokeKartMapRollScreen) client.method_1507(null);
            // The intro or countdown cue stops when the status moves from ROLLING or COUNTDOWN
            // into placement.
            if (oldMatch != null && ("ROLLING".equals(oldMatch.status) || "COUNTDOWN".equals(oldMatch.status))) stopCue();
            teleportOnce(client, match);
        }
        if ("COUNTDOWN".equals(match.status)
                && (oldMatch == null || !"COUNTDOWN".equals(oldMatch.status))) {
            scheduleCue(match.id + ":race_countdown", RACE_COUNTDOWN_SOUND, 0.75F,
                    Math.max(PokeKartState.serverNowMs(), match.raceStartsAtMs - 3700L));
        }
        if ("RUNNING".equals(match.status) && "RACING".equals(match.playerStatus)) {
            // startMusic does nothing for a match that already has music; tracking reset and the
            // start sound happen only on the transition into RUNNING.
            startMusic(match);
            if (oldMatch == null || !"RUNNING".equals(oldMatch.status)) {
                resetRaceTracking(client.field_1724);
                if (client.field_1724 != null) client.field_1724.method_5783(class_3417.field_14709, 1.0F, 1.1F);
            }
        }
        boolean terminalPlayer = "FINISHED".equals(match.playerStatus)
                || "DNF".equals(match.playerStatus);
        boolean wasTerminalPlayer = oldMatch != null && match.id.equals(oldMatch.id)
                && ("FINISHED".equals(oldMatch.playerStatus)
                || "DNF".equals(oldMatch.playerStatus));
        String finishKey = match.id + ":personal_finish:" + match.playerStatus;
        // Runs once per match and terminal status. Progress is cleared at the player's position,
        // and a five-second banner is shown on the server clock. A finisher with a positive finish
        // time hears the finish-line cue; everyone else hears the result sting.
        if (terminalPlayer && !wasTerminalPlayer && !finishKey.equals(finishCuePlayedKey)) {
            clearProgressRuntime(client.field_1724 == null ? null : client.field_1724.method_19538(),
                    client.field_1687 == null ? "" : client.field_1687.method_27983().method_29177().toString());
            finishCuePlayedKey = finishKey;
            finishBannerUntilMs = PokeKartState.serverNowMs() + 5000L;
            finishBannerPlacement = Math.max(0, match.placement);
            finishBannerDnf = "DNF".equals(match.playerStatus);
            finishBannerReason = finishBannerDnf ? match.dnfReason : "";
            stopMusic();
            if ("FINISHED".equals(match.playerStatus) && match.finishTimeMs > 0L) {
                // Finishers hear the finish-line cue instead of the result sting.
                playIndependentCue(FINISH_LINE_SOUND, PRESENTATION_AUDIO_VOLUME);
            } else {
                playResultCueOnce(match);
            }
        }
        boolean roundFinished = "FINISHED".equals(match.status)
                && ("INTERMISSION".equals(match.sessionStatus)
                || "WAITING_MAP".equals(match.sessionStatus));
        String roundKey = match.sessionId + ":" + match.roundIndex;
        // The round result waits while the finish banner shows; openResultScreenWhenReady opens it
        // from the tick path once the banner expires.
        if (roundFinished && !hasFinishBanner() && !roundKey.equals(roundResultOpenedKey)) {
            roundResultOpenedKey = roundKey;
            stopMusic();
            playResultCueOnce(match);
            client.method_1507(new PokeKartRoundResultScreen(match.id));
        }
        // A final result is an explicit flag, a cancelled match, or a finish in a match without a
        // session id.
        boolean hasFinalResult = match.finalResult
                || "CANCELLED".equals(match.status)
                || (match.sessionId.isBlank() && ("FINISHED".equals(match.playerStatus)
                || "DNF".equals(match.playerStatus)
                || "FINISHED".equals(match.status)));
        if (hasFinalResult && !hasFinishBanner() && !match.id.equals(resultOpenedMatchId)) {
            resultOpenedMatchId = match.id;
            stopMusic();
            playResultCueOnce(match);
            client.method_1507(new PokeKartResultScreen(match.id));
        }
    }

    /** Shows each new server announcement once as a clickable chat message. */
    private static void processGlobalAnnouncements(PokeKartState.Snapshot snapshot) {
        // Both a snapshot with announcements and a player are needed to show anything.
        if (snapshot == null || snapshot.announcements == null) return;
        class_310 client = class_310.method_1551();
        if (client == null || client.field_1724 == null) return;
        for (PokeKartState.GlobalAnnouncement announcement : snapshot.announcements) {
            if (announcement.id() <= lastGlobalAnnouncementId) continue;
            // The high-water mark rises before the type checks, so an announcement of an unknown
            // type is consumed as well and never retried.
            lastGlobalAnnouncementId = announcement.id();
            String message;
            if ("RANKED_OPEN".equals(announcement.type())) {
                // A missing closes_at_ms leaves the closing time out of the message.
                long closesAt = announcement.payload().has("closes_at_ms")
                        ? announcement.payload().get("closes_at_ms").getAsLong() : 0L;
                String closes = closesAt > 0L ? formatRankedDate(closesAt) : "";
                message = PokeKartI18n.tr("§d§l[PokeKart Classée] §aLa file classée est ouverte !§7"
                                + (closes.isBlank() ? "" : " Fermeture " + closes + ".")
                                + " §fUtilisez §e/pokekart§f pour participer.",
                        "§d§l[PokeKart Ranked] §aThe ranked queue is now open!§7"
                                + (closes.isBlank() ? "" : " Closes " + closes + ".")
                                + " §fUse §e/pokekart§f to join.");
            } else if ("RANKED_REMINDER".equals(announcement.type())) {
                long closesAt = announcement.payload().has("closes_at_ms")
                        ? announcement.payload().get("closes_at_ms").getAsLong() : 0L;
                String closes = closesAt > 0L ? formatRankedDate(closesAt) : "";
                message = PokeKartI18n.tr("§d§l[PokeKart Classée] §fLa file est ouverte : §aXP ×1,5§f et meilleures récompenses !"
                                + (closes.isBlank() ? "" : " §7Fermeture " + closes + ".")
                                + " §eCliquez ici ou utilisez /pokekart.",
                        "§d§l[PokeKart Ranked] §fThe queue is open: §a×1.5 XP§f and better rewards!"
                                + (closes.isBlank() ? "" : " §7Closes " + closes + ".")
                                + " §eClick here or use /pokekart.");
            } else if ("RANKED_CLOSING".equals(announcement.type())) {
                message = PokeKartI18n.tr("§6§l[PokeKart Classée] §eDernière heure avant la fermeture ! "
                                + "§fLancez votre dernière Cup avec §a/pokekart§f.",
                        "§6§l[PokeKart Ranked] §eFinal hour before closing! "
                                + "§fStart your last Cup with §a/pokekart§f.");
            } else if ("QUICK_PROMO".equals(announcement.type())) {
                message = PokeKartI18n.tr("§b§l[PokeKart] §fLes courses rapides restent disponibles ! "
                                + "§eCliquez ici§f ou utilisez §a/pokekart§f.",
                        "§b§l[PokeKart] §fQuick races are available! "
                                + "§eClick here§f or use §a/pokekart§f.");
            } else if ("QUEUE_WAITING".equals(announcement.type())) {
                // The waiting count is at least 2 and the mode defaults to QUICK; any mode other
                // than COMPETITIVE is labelled as quick.
                int count = announcement.payload().has("count")
                        ? Math.max(2, announcement.payload().get("count").getAsInt()) : 2;
                String mode = announcement.payload().has("mode")
                        ? announcement.payload().get("mode").getAsString() : "QUICK";
                String modeLabel = "COMPETITIVE".equals(mode)
                        ? PokeKartI18n.tr("classée", "ranked") : PokeKartI18n.tr("rapide", "quick");
                message = PokeKartI18n.tr("§b§l[PokeKart] §f" + count + " joueurs attendent dans la file " + modeLabel
                                + ". §aXP ×1,5 et multiples récompenses : §ecliquez pour rejoindre !",
                        "§b§l[PokeKart] §f" + count + " players are waiting in the " + modeLabel
                                + " queue. §a×1.5 XP and multiple rewards: §eclick to join!");
            } else continue;
            // Each message runs the /pokekart command when clicked and shows a hover hint.
            client.field_1724.method_7353(class_2561.method_43470(message).method_27694(style -> style
                    .method_10958(new class_2558(class_2558.class_2559.field_11750, "/pokekart"))
                    .method_10949(new class_2568(class_2568.class_5247.field_24342, class_2561.method_43470(
                            PokeKartI18n.tr("Ouvrir le menu PokéKart", "Open the PokéKart menu"))))), false);
        }
    }

    private static String formatRankedDate(long timestampMs) {
        boolean english = LanguageUtil.isEnglish();
        // Renders a weekday and 24-hour time in the display time zone, in English or French
        // according to the client's language.
        DateTimeFormatter formatter = DateTimeFormatter.ofPattern("EEEE HH:mm",
                english ? Locale.ENGLISH : Locale.FRENCH);
        return formatter.format(Instant.ofEpochMilli(timestampMs).atZone(DisplayTimeZone.zone()));
    }

    private static void teleportOnce(class_310 client, PokeKartState.MatchData match) {
        // The warp runs at most once per match; a missing player waits for a later update.
        if (match.id.equals(teleportedMatchId) || client.field_1724 == null) return;
        String warp = match.warpName == null ? "" : match.warpName.trim();
        // An optional "/warp " prefix is stripped, and only 1 to 64 letters, digits, underscores
        // or hyphens are accepted.
        if (warp.startsWith("/warp ")) warp = warp.substring(6).trim();
        if (!warp.matches("[A-Za-z0-9_-]{1,64}")) {
            client.field_1724.method_7353(class_2561.method_43470(
                    PokeKartI18n.tr("§c[PokeKart] Warp de carte invalide.", "§c[PokeKart] Invalid map warp.")), false);
            return;
        }
        // The match id is recorded only after validation, so a rejected name is checked again on
        // the next PLACEMENT update; the slot is shown numbered from 1.
        teleportedMatchId = match.id;
        client.field_1724.field_3944.method_45730("warp " + warp);
        client.field_1724.method_7353(class_2561.method_43470(
                PokeKartI18n.tr("§b[PokeKart] §fPlacement assigné : §e#",
                        "§b[PokeKart] §fAssigned starting slot: §e#") + (match.slotIndex + 1)), false);
    }

    private static void openResultScreenWhenReady(class_310 client, PokeKartState.MatchData match) {
        // Same conditions as in onStateChanged, checked every tick so a screen held back by the
        // finish banner opens once it expires; a final result takes precedence and ends the call.
        if (client == null || match == null || hasFinishBanner()) return;
        boolean hasFinalResult = match.finalResult || "CANCELLED".equals(match.status)
                || (match.sessionId.isBlank() && ("FINISHED".equals(match.playerStatus)
                || "DNF".equals(match.playerStatus)
                || "FINISHED".equals(match.status)));
        if (hasFinalResult && !match.id.equals(resultOpenedMatchId)) {
            resultOpenedMatchId = match.id;
            stopMusic();
            playResultCueOnce(match);
            client.method_1507(new PokeKartResultScreen(match.id));
            return;
        }
        boolean roundFinished = "FINISHED".equals(match.status)
                && ("INTERMISSION".equals(match.sessionStatus)
                || "WAITING_MAP".equals(match.sessionStatus));
        String roundKey = match.sessionId + ":" + match.roundIndex;
        if (roundFinished && !roundKey.equals(roundResultOpenedKey)) {
            roundResultOpenedKey = roundKey;
            stopMusic();
            playResultCueOnce(match);
            client.method_1507(new PokeKartRoundResultScreen(match.id));
        }
    }

    private static void freeze(class_746 player) {
        // Zeroes the player's and the vehicle's velocity except for the field_1351 component, and
        // clears the player's input fields, so neither can move horizontally during the lock.
        player.method_18800(0.0, player.method_18798().field_1351, 0.0);
        class_1297 vehicle = player.method_5668();
        if (vehicle != null && vehicle != player) {
            class_243 velocity = vehicle.method_18798();
            vehicle.method_18800(0.0, velocity.field_1351, 0.0);
        }
        if (player.field_3913 != null) {
            player.field_3913.field_3905 = 0.0F;
            player.field_3913.field_3907 = 0.0F;
            player.field_3913.field_3904 = false;
            player.field_3913.field_3903 = false;
        }
    }

    private static void resetRaceTracking(class_746 player) {
        // Restart ring tracking from the player's current position.
        if (player == null) {
            RING_PASS_TRACKER.reset();
            trackedRaceDimension = "";
        } else {
            RING_PASS_TRACKER.reset(player.method_19538());
            trackedRaceDimension = player.method_37908().method_27983().method_29177().toString();
        }
    }

    private static void startMusic(PokeKartState.MatchData match) {
        // Music starts once per match: any cue is stopped, the playlist restarts at the first
        // entry, and a map without a playlist only records the match id.
        if (match.id.equals(musicMatchId)) return;
        stopCue();
        musicMatchId = match.id;
        stopMusicInstanceOnly();
        playlistIndex = 0;
        lastTrackAttemptMs = 0L;
        if (match.map == null || match.map.playlist.isEmpty()) return;
        playTrack(match);
    }

    private static void tickMusic(PokeKartState.MatchData match, long now) {
        // Checked at most every three seconds. When no track exists or the sound manager reports
        // it as not playing, the index advances cyclically: with three tracks, index 2 wraps to 0.
        if (match.map == null || match.map.playlist.isEmpty() || now - lastTrackAttemptMs < 3000L) return;
        class_310 client = class_310.method_1551();
        if (activeMusic == null || client.method_1483() == null || !client.method_1483().method_4877(activeMusic)) {
            playlistIndex = (playlistIndex + 1) % match.map.playlist.size();
            playTrack(match);
        }
    }

    private static void playTrack(PokeKartState.MatchData match) {
        // The attempt time is recorded before playback, so a failed track is retried or skipped no
        // sooner than three seconds later.
        lastTrackAttemptMs = System.currentTimeMillis();
        try {
            // Replace, rather than layer with, vanilla background music while the course is active.
            SoundManager.muteMusic();
            // The index is clamped into the playlist, so a shortened playlist cannot push it out
            // of range.
            activeMusic = SoundManager.playMusicById(match.map.playlist.get(Math.max(0,
                            Math.min(playlistIndex, match.map.playlist.size() - 1))),
                    COURSE_MUSIC_VOLUME, "ONE_SHOT", 0.0F, 0.0F);
        } catch (Throwable error) {
            // On failure activeMusic is null, and the next tickMusic moves on to the following
            // entry.
            PokeKartMod.LOGGER.warn("[PokeKart] Cannot play map music: {}", error.getMessage());
            activeMusic = null;
        }
    }

    private static void stopMusicInstanceOnly() {
        class_310 client = class_310.method_1551();
        if (activeMusic != null && client != null && client.method_1483() != null) {
            try { client.method_1483().method_4870(activeMusic); } catch (Throwable ignored) {}
        }
        activeMusic = null;
    }

    public static void stopMusic() {
        stopMusicInstanceOnly();
        musicMatchId = "";
        playlistIndex = 0;
        lastTrackAttemptMs = 0L;
        // The matching unmute for the mute in playTrack; errors are ignored so stopping always
        // completes.
        try { SoundManager.unmuteMusic(); } catch (Throwable ignored) {}
    }

    private static void playFinishCue(PokeKartState.MatchData match) {
        final String sound;
        final String result;
        // Placement 1 among finishers gets the first-place sound, other finishers the classified
        // one, and any other status the out sound. The key includes the result so the same result
        // does not replay.
        if ("FINISHED".equals(match.playerStatus) && match.placement == 1) {
            sound = FINISH_FIRST_SOUND; result = "first";
        } else if ("FINISHED".equals(match.playerStatus)) {
            sound = FINISH_OK_SOUND; result = "classified";
        } else {
            sound = FINISH_OUT_SOUND; result = "out";
        }
        playCue(match.id + ":finish:" + result, sound, PRESENTATION_AUDIO_VOLUME);
    }

    /** Plays the result sting at most once per match and result, even when the result screen is reopened. */
    private static void playResultCueOnce(PokeKartState.MatchData match) {
        if (match == null) return;
        // A DNF always maps to "out" whatever its placement, and the key matches that mapping.
        String result = "DNF".equals(match.playerStatus) ? "out"
                : (match.placement == 1 ? "first" : "classified");
        String key = match.id + ":result:" + result;
        if (key.equals(resultCuePlayedKey)) return;
        resultCuePlayedKey = key;
        playFinishCue(match);
    }

    /** One-shot stingers are independent from the long-lived map-music channel. */
    private static void playIndependentCue(String soundId, float volume) {
        // The sound goes straight to the sound manager and is not stored in activeCue, so stopCue
        // and later playCue calls do not cut it off.
        class_310 client = class_310.method_1551();
        if (client == null || client.method_1483() == null) return;
        try {
            class_2960 id = class_2960.method_60654(soundId);
            class_3414 event = class_3414.method_47908(id);
            client.method_1483().method_4873(class_1109.method_4757(event, 1.0F, volume));
        } catch (Throwable error) {
            PokeKartMod.LOGGER.warn("[PokeKart] Cannot play independent cue {}: {}", soundId, error.getMessage());
        }
    }

    private static void playCue(String key, String soundId, float volume) {
        // A repeated key is a no-op; a new key stops the current cue, including any pending
        // scheduled one, before starting.
        if (key.equals(cueKey)) return;
        stopCue();
        cueKey = key;
        try {
            activeCue = SoundManager.playById(soundId, volume, "ONE_SHOT", 0.0F, 0.0F);
        } catch (Throwable error) {
            PokeKartMod.LOGGER.warn("[PokeKart] Cannot play cue {}: {}", soundId, error.getMessage());
            activeCue = null;
        }
    }

    private static void scheduleCue(String key, String soundId, float volume, long playAtMs) {
        // A key already playing or already scheduled is ignored; otherwise any current or pending
        // cue is dropped for the new one.
        if (key.equals(cueKey) || key.equals(pendingCueKey)) return;
        stopCue();
        pendingCueKey = key;
        pendingCueSoundId = soundId;
        pendingCueVolume = volume;
        pendingCueAtMs = playAtMs;
    }

    private static void tickScheduledCue() {
        // The due time is measured on the server clock, the same clock used to compute it.
        if (pendingCueKey.isBlank() || PokeKartState.serverNowMs() < pendingCueAtMs) return;
        // Consume the request before playback so invalid audio cannot create an endless retry loop.
        String key = pendingCueKey;
        String soundId = pendingCueSoundId;
        float volume = pendingCueVolume;
        clearPendingCue();
        PokeKartState.MatchData match = PokeKartState.match();
        // A countdown that ended before the cue came due skips it.
        if (match != null && "COUNTDOWN".equals(match.status)) {
            playCue(key, soundId, volume);
        }
    }

    private static void clearPendingCue() {
        pendingCueKey = "";
        pendingCueSoundId = "";
        pendingCueVolume = 1.0F;
        pendingCueAtMs = 0L;
    }

    private static void stopCue() {
        class_310 client = class_310.method_1551();
        if (activeCue != null && client != null && client.method_1483() != null) {
            try { client.method_1483().method_4870(activeCue); } catch (Throwable ignored) {}
        }
        activeCue = null; cueKey = "";
        clearPendingCue();
    }

    public static List<RingData> getUpcomingRings() {
        PokeKartState.MatchData match = PokeKartState.match();
        if (match == null || match.map == null) return List.of();
        int effectiveRing = effectiveNextRingIndex(match);
        // The cached list is returned while match, statuses, effective ring, local revision and
        // slot are all unchanged; a passed ring bumps the revision and forces a rebuild.
        if (match.id.equals(cachedRingMatchId) && match.status.equals(cachedRingStatus)
                && match.playerStatus.equals(cachedPlayerStatus) && effectiveRing == cachedRingIndex
                && localProgressRevision == cachedRingRevision && match.slotIndex == cachedSlotIndex) {
            return cachedUpcomingRings;
        }
        cachedRingMatchId = match.id;
        cachedRingStatus = match.status;
        cachedPlayerStatus = match.playerStatus;
        cachedRingIndex = effectiveRing;
        cachedRingRevision = localProgressRevision;
        cachedSlotIndex = match.slotIndex;
        // Before the race, the slot ring, the start/finish ring (index 0) and the next ring (index
        // 1) are shown, using whichever of them exist.
        if ("PLACEMENT".equals(match.status) || "COUNTDOWN".equals(match.status)) {
            RingData finishLine = match.map.rings.isEmpty() ? null : match.map.rings.get(0);
            RingData launchDirection = match.map.rings.size() > 1 ? match.map.rings.get(1) : null;
            if (match.slot != null && finishLine != null && launchDirection != null) {
                cachedUpcomingRings = List.of(match.slot, finishLine, launchDirection);
            } else if (match.slot != null && finishLine != null) {
                cachedUpcomingRings = List.of(match.slot, finishLine);
            } else if (finishLine != null && launchDirection != null) {
                cachedUpcomingRings = List.of(finishLine, launchDirection);
            } else if (match.slot != null) {
                cachedUpcomingRings = List.of(match.slot);
            } else if (finishLine != null) {
                cachedUpcomingRings = List.of(finishLine);
            } else {
                cachedUpcomingRings = List.of();
            }
            return cachedUpcomingRings;
        }
        // Outside a race that is running for this player, or with the cursor outside the ring list
        // (for example at the finish marker), no rings are shown.
        if (!"RUNNING".equals(match.status) || !"RACING".equals(match.playerStatus)
                || match.map.rings.isEmpty() || effectiveRing < 0 || effectiveRing >= match.map.rings.size()) {
            cachedUpcomingRings = List.of();
            return cachedUpcomingRings;
        }
        // Show up to the next three rings. Use the predictive cursor, not the lagging HTTP cursor,
        // so a ring passed locally disappears immediately.
        int size = match.map.rings.size();
        RingData[] upcoming = new RingData[Math.min(3, size)];
        for (int i = 0; i < Math.min(3, size); i++) {
            // Indices wrap around the ring list: with five rings and cursor 4, the rings shown are
            // 4, 0 and 1; with two rings only two are shown.
            int index = (effectiveRing + i) % size;
            upcoming[i] = match.map.rings.get(index);
        }
        cachedUpcomingRings = List.of(upcoming);
        return cachedUpcomingRings;
    }

    public static boolean hasVisibleRings() { return !getUpcomingRings().isEmpty(); }
    /** True while progress cannot be sent: no validated session, or the local queue is full. */
    public static boolean isTransportRecovering() { return transportRecovering; }
    public static int effectiveNextRingIndex(PokeKartState.MatchData match) {
        // The local cursor is used only while progress belongs to this match and the player is
        // racing; otherwise the server's value is used, with -1 when there is no match.
        return match != null && match.id.equals(progressMatchId)
                && "RUNNING".equals(match.status) && "RACING".equals(match.playerStatus)
                ? localProgressRing : (match == null ? -1 : match.nextRingIndex);
    }
    public static int effectiveLap(PokeKartState.MatchData match) {
        // Same rule as effectiveNextRingIndex; without a match the lap is 1.
        return match != null && match.id.equals(progressMatchId)
                && "RUNNING".equals(match.status) && "RACING".equals(match.playerStatus)
                ? localProgressLap : (match == null ? 1 : match.currentLap);
    }
    public static boolean isStartFinishRing(RingData ring) {
        PokeKartState.MatchData match = PokeKartState.match();
        // Compared by reference with ring 0 of the current map, so only that exact object counts.
        return ring != null && match != null && match.map != null
                && !match.map.rings.isEmpty() && ring == match.map.rings.get(0);
    }
    /**
     * Compared on the server clock, the same clock that set finishBannerUntilMs.
     */
    public static boolean hasFinishBanner() { return PokeKartState.serverNowMs() < finishBannerUntilMs; }
    public static int finishBannerPlacement() { return finishBannerPlacement; }
    public static boolean finishBannerDnf() { return finishBannerDnf; }
    public static String finishBannerReason() { return finishBannerReason; }
    public static String activeRingColor() {
        PokeKartState.MatchData match = PokeKartState.match();
        return match == null || match.map == null ? "cyan" : match.map.ringColor;
    }

    public static long elapsedMs() {
        PokeKartState.MatchData match = PokeKartState.match();
        // Zero until the start time is known. Once the server reports a finish time it is returned
        // as is; otherwise the time since the start on the server clock, never negative.
        if (match == null || match.raceStartsAtMs <= 0L) return 0L;
        if (match.finishTimeMs > 0L) return match.finishTimeMs;
        return Math.max(0L, PokeKartState.serverNowMs() - match.raceStartsAtMs);
    }

    /** Leaves the current match, clears all local state and asks the server to close the match. */
    public static void leaveCurrentMatch() {
        // Local state is cleared before the request is sent. If the server answers, its state is
        // applied and the out cue plays under this match's key.
        PokeKartState.MatchData leaving = PokeKartState.match();
        String matchId = leaving == null ? "unknown" : leaving.id;
        stopMusic();
        PokeKartState.clear();
        reset();
        PokeKartApiClient.leaveMatch(json -> {
            if (json != null) {
                PokeKartState.update(json);
                playCue(matchId + ":finish:out", FINISH_OUT_SOUND, PRESENTATION_AUDIO_VOLUME);
            }
        });
    }


    public static boolean isPokeKartActive(class_310 client) {
        // Checked in order: live context, an unfinished session match, an open screen from this
        // package, then a world or instance type whose lowercase name contains one of the kart
        // substrings.
        if (PokeKartState.isLiveContext()) return true;
        PokeKartState.MatchData m = PokeKartState.match();
        if (m != null && !m.sessionId.isBlank() && !m.finalResult) return true;
        if (client == null) return false;
        if (client.field_1755 != null && client.field_1755.getClass().getPackageName().startsWith("net.velneza.pokekart")) return true;
        if (client.field_1687 != null) {
            String dim = client.field_1687.method_27983().method_29177().toString().toLowerCase(java.util.Locale.ROOT);
            if (dim.contains("pokekart") || dim.contains("poke_kart") || dim.contains("kart")) return true;
        }
        String instType = net.velneza.client.session.SessionManager.getCurrentInstanceType();
        if (instType != null) {
            String lower = instType.toLowerCase(java.util.Locale.ROOT);
            if (lower.contains("pokekart") || lower.contains("poke_kart") || lower.contains("kart")) return true;
        }
        return false;
    }

    public static boolean canJoinQueue() {
        // Joining needs the parcours feature to be idle and no current match.
        return ParcoursManager.getState() == ParcoursManager.State.IDLE && !PokeKartState.isInMatch();
    }

    public static void reset() {
        // Resets everything this class owns plus the item, sound and mount-speed helpers; the
        // shared state is cleared again at the end, after all of these calls.
        PokeKartLobbyMusic.stop();
        stopMusic(); stopCue(); loadedMatchId = ""; teleportedMatchId = ""; resultOpenedMatchId = "";
        roundResultOpenedKey = ""; finishCuePlayedKey = ""; resultCuePlayedKey = ""; recoveryCuePlayedKey = "";
        finishBannerUntilMs = 0L; finishBannerPlacement = 0; finishBannerDnf = false; finishBannerReason = "";
        lastHeartbeatMs = 0L;
        lastSessionRecoveryAtMs = 0L;
        lastMountWarningMs = 0L; mountWarningMatchId = "";
        transportRecovering = false;
        clearProgressRuntime(null, "");
        PokeKartItemManager.clearRuntime();
        PokeKartSoundController.stopAll(class_310.method_1551());
        PokeKartMountSpeedController.clearRaceEffects();
        PokeKartMountSpeedController.setStartLocked(false);
        cachedRingMatchId = ""; cachedRingStatus = ""; cachedPlayerStatus = "";
        cachedRingIndex = Integer.MIN_VALUE; cachedRingRevision = Long.MIN_VALUE; cachedSlotIndex = Integer.MIN_VALUE; cachedUpcomingRings = List.of();
        PokeKartState.clear();
    }
}
