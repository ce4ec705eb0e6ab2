/*
 * Turns server chat lines and periodic snapshots of the local party, owned collection and open
 * screen into activity observations and delivers them through a durable outbox. The observations
 * include instance completions, daycare hatches, Safari captures, grunt defeats, Stake finds,
 * wondertrades and results against server-controlled opponents. Detectors call queueEvent, which
 * keys each observation by type and id, persists the backlog through AsyncAtomicSnapshotStore and
 * calls flushPendingEvents. That method sends at most one due event via BackendSync, and
 * handleDelivery removes or reschedules it from the reply. State is static and shared; outbox
 * methods and asynchronous callbacks lock the class, while tick drives timed work and
 * onTrustedServerMessage handles each chat line.
 */
package net.velneza.client.quest;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.text.Normalizer;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Deque;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.function.Consumer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.velneza.client.mastery.MasteryCaptureTracker;
import net.velneza.client.mastery.MasteryFishingDungeonTracker;
import net.velneza.client.mastery.RareCaptureAnnouncementMatcher;
import net.velneza.client.mastery.RarePokemonClassifier;
import net.velneza.client.session.OfficialServerPolicy;
import net.velneza.client.session.SessionManager;
import net.velneza.network.BackendSync;
import net.velneza.pokevent.PokeventCobblemonBridge;
import net.velneza.util.AsyncAtomicSnapshotStore;
import net.velneza.util.VelneZaDiagnostics;
import net.velneza.util.VelneZaTime;
import net.minecraft.class_1735;
import net.minecraft.class_310;
import net.minecraft.class_465;
import net.minecraft.class_7923;

/**
 * Has no instances: every field and method is static, so one tracker state exists per class
 * loader, and reset() is the only bulk clear of the detection fields.
 */
public final class EphemeralActivityTracker {

    /**
     * Window, in monotonic milliseconds, in which an identical cleaned chat line is dropped unless
     * it carries one of the signals checked in onTrustedServerMessage; a repeat 1,000 ms later is
     * dropped, one 1,300 ms later passes.
     */
    private static final long CHAT_DEDUPE_MS = 1_250L;
    /**
     * After a battle ends, a chat verdict is not used sooner than this; with a confirmed boss it
     * can decide at 1,500 ms, otherwise tick waits for CHAT_GRACE_MS.
     */
    private static final long VERDICT_DELAY_MS = 1_500L;
    /**
     * Serves two windows: the longest tick waits for a battle verdict before falling back to faint
     * flags, and the span in which a repeated completion key counts as the same completion.
     */
    private static final long CHAT_GRACE_MS = 10_000L;
    /**
     * Base step for the linear back-off of both event retries and session recovery: the delay is
     * this times the attempt count, capped at 30,000 ms, so attempts 1, 4 and 11 give 2,750,
     * 11,000 and 30,000 ms.
     */
    private static final long EVENT_RETRY_BASE_MS = 2_750L;
    /**
     * Twenty minutes (1,200,000 ms); an unsent event older than this expires, and
     * rebasePendingEventTimes also uses it as the tolerance for accepting an unproven disk record
     * as server-timed.
     */
    private static final long EVENT_RETRY_TTL_MS = 20L * 60L * 1_000L;
    /**
     * How long a retained observation proof may be reused for new events after it was captured,
     * measured on the monotonic clock.
     */
    private static final long OBSERVATION_PROOF_RETAIN_MS = 20L * 60L * 1_000L;
    /**
     * An unproven event observed within 14 s of a session validation may adopt the fresh proof,
     * and an unproven event created by this process within 14 s is restamped to server time.
     */
    private static final long OBSERVATION_PROOF_REFRESH_SKEW_MS = 14_000L;
    /**
     * Pairing window between a daycare chat hatch and a party egg change, and also the wait before
     * a pending hatch is reported on its own.
     */
    private static final long HATCH_CORRELATION_MS = 8_000L;
    /**
     * Capture messages and shiny candidates older than 20 s are pruned before each correlation
     * attempt.
     */
    private static final long SAFARI_SHINY_CORRELATION_MS = 20_000L;
    /**
     * Hard cap on queued events; queueEvent refuses new ones at this size rather than evicting
     * older ones.
     */
    private static final int MAX_PENDING_EVENTS = 512;
    /**
     * Matched against folded text, so the French branch is written without accents; either the
     * English or the French handover phrase counts as a retrieval.
     */
    private static final Pattern DAYCARE_RETRIEVED = Pattern.compile("(?:your\\s+newly\\s+hatched\\s+.{1,96}?\\s+was\\s+handed\\s+to\\s+you|votre\\s+.{1,96}?\\s+(?:nouvellement\\s+)?eclos.{0,40}?(?:vous\\s+a\\s+ete\\s+remis|vous\\s+est\\s+remis))", Pattern.CASE_INSENSITIVE);
    /**
     * Only the English phrase captures the species, in group 1, so French retrievals fall back to
     * the oldest fresh pending hatch.
     */
    private static final Pattern DAYCARE_RETRIEVED_SPECIES = Pattern.compile("your\\s+newly\\s+hatched\\s+(.{1,96}?)\\s+was\\s+handed\\s+to\\s+you", Pattern.CASE_INSENSITIVE);
    /**
     * Anchored and applied with matches(), so the whole folded line must be the reward sentence,
     * for example "you received a key for completing a fire raid!".
     */
    private static final Pattern RAID_REWARD_COMPLETION = Pattern.compile("^you\\s+received\\s+(?:an?\\s+)?[^!]{1,96}?\\s+for\\s+completing\\s+(?:an?\\s+)?[^!]{1,96}?\\s+raid[!.]?$", Pattern.CASE_INSENSITIVE);
    /**
     * Group 1 is the activity word, which explicitCompletionActivity maps to hideout, raid,
     * dungeon or portal by prefix, so plural and French forms land on the same activity.
     */
    private static final Pattern ACTIVITY_REWARD_COMPLETION = Pattern.compile("^(?:you\\s+(?:have\\s+)?received\\s+.{1,160}?\\s+for\\s+completing|vous\\s+avez\\s+recu\\s+.{1,160}?\\s+pour\\s+avoir\\s+(?:termine|complete))\\s+.{0,120}?\\b(hideouts?|raids?|dungeons?|donjons?|portals?|portails?|repaires?)\\b.*[!.]?$", Pattern.CASE_INSENSITIVE);
    /**
     * Run against the cleaned but unfolded line; group 1 is a player name of 1 to 16 letters,
     * digits or underscores, later compared with the local name ignoring case.
     */
    private static final Pattern HIDEOUT_GRUNT_DEFEAT = Pattern.compile("\\bHIDEOUTS\\b.{0,24}?\\bA\\s+Grunt\\s+has\\s+been\\s+defeated\\s+by\\s+([A-Za-z0-9_]{1,16})\\s*!", Pattern.CASE_INSENSITIVE);
    private static final Pattern DUNGEON_GUARDIAN_DEFEAT = Pattern.compile("\\bDUNGEONS\\b.{0,24}?\\bA\\s+guardian\\s+has\\s+been\\s+defeated\\s+by\\s+([A-Za-z0-9_]{1,16})\\s*!", Pattern.CASE_INSENSITIVE);
    /**
     * While tracking, a party change is still credited up to 10 s after the trade screen was last
     * seen open.
     */
    private static final long WONDERTRADE_POST_CLOSE_MS = 10_000L;

    /**
     * Counts every tick call; throttled work runs on multiples of 5, Safari snapshots on multiples
     * of 10 and party hatch scans on multiples of 20.
     */
    private static int ticks;

    /**
     * Last cleaned chat line and its monotonic time, read only by the duplicate throttle.
     */
    private static String lastChat = "";
    private static long lastChatAt;
    /**
     * Last accepted Safari and Stake signals with their channel and time, so the same signal
     * arriving on a second channel shortly after can be rejected.
     */
    private static String lastSafariSignal = "";
    private static String lastSafariSignalChannel = "";
    private static long lastSafariSignalAtMs;
    private static String lastStakeSignal = "";
    private static String lastStakeSignalChannel = "";
    private static long lastStakeSignalAtMs;

    /**
     * Monotonic times of daycare chat hatches waiting for a party change, and of party egg changes
     * waiting for a chat line; each pairing consumes one entry from the opposite queue, oldest
     * first.
     */
    private static final Deque<Long> recentDaycareChatHatches = new ArrayDeque<>();
    private static final Deque<Long> inferredDaycareHatches = new ArrayDeque<>();
    /**
     * Species by party UUID from the previous hatch scan, compared with the next scan to find
     * egg-to-species changes.
     */
    private static final Map<UUID, String> partySpecies = new HashMap<>();
    /**
     * Hatches seen in the party, kept in insertion order for HATCH_CORRELATION_MS so a daycare
     * retrieval line can claim one before it is reported as mastery_hatch.
     */
    private static final Map<UUID, PendingMasteryHatch> pendingMasteryHatches = new LinkedHashMap<>();
    /**
     * False until one non-empty scan has filled partySpecies, so the first scan after reset never
     * reports hatches.
     */
    private static boolean partySnapshotReady;
    /**
     * Durable backlog keyed by type:id; insertion order is the order flushPendingEvents scans for
     * a dispatchable entry.
     */
    private static final Map<String, PendingEvent> pendingEvents = new java.util.LinkedHashMap<>();
    /**
     * outboxLoaded gates every dispatch and persist; outboxLoading and nextOutboxLoadMs prevent
     * concurrent reads and space retries after a failed read.
     */
    private static boolean outboxLoaded;
    private static boolean outboxLoading;
    private static long nextOutboxLoadMs;
    private static AsyncAtomicSnapshotStore outboxStore;
    /**
     * Per owner|server|type key, the server-time instant before which no event of that type is
     * dispatched; entries whose time has passed are pruned at each flush.
     */
    private static final java.util.Map<String, Long> dispatchReady = new java.util.HashMap<>();
    /**
     * Session recovery state: one request at a time, with a monotonic earliest time for the next
     * one and a failure count for back-off.
     */
    private static boolean recoveryInFlight;
    private static int recoveryAttempts;
    private static long nextRecoveryAttemptAtMs;
    /**
     * Short pause after a reply, in server time, which applies only while the current owner and
     * server equal the scope recorded with it.
     */
    private static volatile long nextPendingDispatchAtMs;
    private static String nextPendingDispatchOwnerUuid = "";
    private static String nextPendingDispatchServerKey = "";
    /**
     * Outcome of the most recent backend reply, read only by diagnosticSnapshot.
     */
    private static String lastDeliveryType = "";
    private static String lastDeliveryDisposition = "idle";
    private static String lastDeliveryReason = "";
    private static long lastDeliveryAtMs;
    /**
     * Last backend-issued proof with the owner, server and monotonic time it was captured, reused
     * by observationProofFor when no current proof is available.
     */
    private static String retainedObservationProof = "";
    private static String retainedProofOwnerUuid = "";
    private static String retainedProofServerKey = "";
    private static long retainedProofAtMs;
    /**
     * Last non-blank activity seen by tick, with its monotonic time and instance number, so
     * completion lines arriving up to 120 s after leaving an instance still resolve.
     */
    private static String lastRelevantActivity = "";
    private static long lastRelevantActivityAtMs;
    private static Integer lastRelevantInstanceNumber;
    /**
     * Key activity:instance of the last queued completion and its time, used to collapse repeated
     * completion lines.
     */
    private static String lastCompletionSignalKey = "";
    private static long lastCompletionSignalAtMs;
    /**
     * Wondertrade watch: whether a baseline is held, the party signature taken when the trade
     * screen was first seen, and the monotonic deadline after the screen closes.
     */
    private static boolean wondertradeTracking;
    private static String wondertradePartyBefore = "";
    private static long wondertradeMonitorUntilMs;
    /**
     * UUIDs present in complete owned snapshots so far; any UUID missing from here on a later
     * snapshot is new.
     */
    private static final Map<UUID, OwnedPokemon> knownOwnedPokemon = new HashMap<>();
    /**
     * Newly owned shiny entries and Safari academy capture lines, each with its monotonic time,
     * waiting to be paired by correlateSafariShinyCaptures.
     */
    private static final Deque<ShinyCandidate> recentShinyCandidates = new ArrayDeque<>();
    private static final Deque<SafariCaptureSignal> recentSafariCaptures = new ArrayDeque<>();
    private static boolean ownedPokemonSnapshotReady;

    /**
     * State for one external battle at a time; battleId becomes the shared id of its start and
     * result events.
     */
    private static boolean inBattle;
    private static String battleId;
    private static String opponentName;
    /**
     * Raised at battle start from the opponent name or bridge flag, and also by any completion
     * line, which lets a chat verdict decide after VERDICT_DELAY_MS.
     */
    private static boolean bossConfirmed;
    /**
     * Set after the start event was handed to queueEvent; sendBattleResult queues nothing without
     * it.
     */
    private static boolean startAccepted;
    /**
     * Sticky flags accumulated by snapshotFaints while the battle lasts, used only when chat gave
     * no verdict.
     */
    private static boolean selfFainted;
    private static boolean opponentFainted;

/**
 * Ephemeral external-battle verdict reader. It is limited to server-controlled
 * opponents: player-versus-player contests are never classified or reported.
 */

    private static Boolean chatWon;
    private static Boolean pendingOutcome;
    /**
     * True when the verdict came from a forfeit or flee line; sent as the forfeit field of the
     * result.
     */
    private static boolean chatForfeit;
    /**
     * Monotonic end time; zero means no ended battle awaits a verdict, and while it is non-zero
     * tick does not start another battle.
     */
    private static long battleEndedAt;
    /**
     * Set once a verdict has been taken, so later ticks do not decide again; clearBattle resets
     * it.
     */
    private static boolean resultSent;

    /**
     * Private so the class is never instantiated.
     */
    private EphemeralActivityTracker() {
    }

    /** Starts loading the durable outbox. */
    public static synchronized void initialize() {
        // Only starts the asynchronous read; the outbox becomes usable when its callback sets
        // outboxLoaded.
        ensureOutboxLoaded(class_310.method_1551());
    }

    /** Exposes durable backlog depth for diagnostics and integration tests. */
    public static synchronized int pendingEventCount() {
        // Counts entries of every owner and server, whether in flight or not.
        return pendingEvents.size();
    }

    /** Counts durable entries currently lent to the sender for acknowledgement. */
    public static synchronized long inFlightEventCount() {
        // An entry is in flight from its dispatch until handleDelivery processes its reply.
        return pendingEvents.values().stream().filter(event -> event.inFlight).count();
    }

    /** Process-local monotonic clock used for timeouts. */
    private static long monotonicNow() {
        // Used for local windows and expiry; values recorded by a previous process are not
        // comparable with it.
        return VelneZaTime.monotonicMillis();
    }

    /** Current authenticated quest-time instant for wire timestamps. */
    private static long serverNow() {
        // Used for event timestamps, retry schedules and dispatch gaps, which is why those values
        // can be kept in the journal across restarts.
        return VelneZaTime.serverNowMillis();
    }

    /**
     * Clears detection and battle state and the dispatch pause, but leaves pendingEvents, the
     * outbox store, pendingMasteryHatches, the retained proof and the delivery diagnostics
     * untouched, so queued observations survive it.
     */
    public static void reset() {
        ticks = 0;
        lastChat = ""; lastChatAt = 0L; lastSafariSignal = "";
        lastSafariSignalChannel = ""; lastSafariSignalAtMs = 0L;
        lastStakeSignal = ""; lastStakeSignalChannel = ""; lastStakeSignalAtMs = 0L;
        recentDaycareChatHatches.clear();
        inferredDaycareHatches.clear(); partySpecies.clear(); partySnapshotReady = false;
        nextPendingDispatchAtMs = 0L; nextPendingDispatchOwnerUuid = ""; nextPendingDispatchServerKey = "";
        dispatchReady.clear();
        recoveryInFlight = false; recoveryAttempts = 0; nextRecoveryAttemptAtMs = 0L;
        lastRelevantActivity = ""; lastRelevantActivityAtMs = 0L; lastRelevantInstanceNumber = null;
        lastCompletionSignalKey = ""; lastCompletionSignalAtMs = 0L;
        wondertradeTracking = false; wondertradePartyBefore = ""; wondertradeMonitorUntilMs = 0L;
        knownOwnedPokemon.clear(); recentShinyCandidates.clear(); recentSafariCaptures.clear(); ownedPokemonSnapshotReady = false;
        clearBattle();
    }

    /** Wakes the durable outbox immediately instead of waiting for the next retry tick. */
    public static synchronized void onSessionValidated() {
        // Times are rebased with the fresh server clock first, so refreshRecentlyUnprovenEvents
        // compares observedAtMs in server time; every recovery and dispatch pause is then cleared
        // so the final flush can send at once.
        class_310 client = class_310.method_1551();
        ensureOutboxLoaded(client);
        rebasePendingEventTimes();
        rememberCurrentObservationProof(client);
        refreshRecentlyUnprovenEvents(client);
        recoveryInFlight = false;
        recoveryAttempts = 0;
        nextRecoveryAttemptAtMs = 0L;
        nextPendingDispatchAtMs = 0L;
        nextPendingDispatchOwnerUuid = "";
        nextPendingDispatchServerKey = "";
        flushPendingEvents();
    }

    /** Exposes durable observation state without exposing quest content or proofs. */
    public static synchronized com.google.gson.JsonObject diagnosticSnapshot() {
        // Reports flags and counts only: proofs appear as booleans, never as their text.
        com.google.gson.JsonObject result = new com.google.gson.JsonObject();
        result.addProperty("session_validated", SessionManager.isValidated());
        result.addProperty("activity", currentActivity());
        result.addProperty("pending_events", pendingEvents.size());
        result.addProperty("outbox_loaded", outboxLoaded);
        result.addProperty("durable_revision", outboxStore == null ? 0L : outboxStore.durableRevision());
        result.addProperty("in_flight", pendingEvents.values().stream().anyMatch(event -> event.inFlight));
        // Age of the oldest entry by createdAtMs in server time; createdAtMs 1,000,000 with now
        // 1,030,000 gives 30,000, and an empty backlog gives 0.
        long oldest = pendingEvents.values().stream().mapToLong(event -> event.createdAtMs).min().orElse(0L);
        result.addProperty("oldest_pending_age_ms", oldest <= 0L ? 0L : Math.max(0L, serverNow() - oldest));
        result.addProperty("last_delivery_type", lastDeliveryType);
        result.addProperty("last_delivery_disposition", lastDeliveryDisposition);
        result.addProperty("last_delivery_reason", lastDeliveryReason);
        result.addProperty("last_delivery_at_ms", lastDeliveryAtMs);
        result.addProperty("current_observation_proof", !SessionManager.getQuestObservationProof().isBlank());
        // True only while the retained proof is still inside the 20-minute reuse window.
        result.addProperty("retained_observation_proof", !retainedObservationProof.isBlank()
                && monotonicNow() - retainedProofAtMs <= OBSERVATION_PROOF_RETAIN_MS);
        result.addProperty("server_clock_synchronized", VelneZaTime.isServerSynchronized());
        // Reported as 0 whenever the server clock is not synchronized.
        result.addProperty("local_clock_offset_ms", VelneZaTime.isServerSynchronized()
                ? VelneZaTime.localClockOffsetMs() : 0L);
        return result;
    }

    public static void onServerGameMessage(String rawMessage) {
        // Lines from this entry point carry the channel name legacy_packet into the sibling
        // checks.
        onTrustedServerMessage(rawMessage, "legacy_packet");
    }

    /**
     * Consumes server text after the packet boundary has classified the
     * incoming channel. Cross-channel copies of the same Safari or Stake
     * signal count once; independent signatures still pass.
     */
    public static void onTrustedServerMessage(String rawMessage, String channel) {
        // Null and blank lines are ignored; the regex strips section-sign formatting codes, and a
        // line made only of codes is ignored too.
        if (rawMessage == null || rawMessage.isBlank()) return;
        String clean = rawMessage.replaceAll("§[0-9A-FK-ORa-fk-or]", "").trim();
        if (clean.isEmpty()) return;
        // clean keeps its case for player names; folded is accent-free lowercase used for phrase
        // matching.
        String folded = fold(clean);
        long now = monotonicNow();
        // Dungeon Stake signals bypass the duplicate throttle below.
        String dungeonStakePlayer = DungeonStakeSignalMatcher.playerName(clean);
        // acceptStakeSignalChannel runs only when a player is named, so unrelated lines never
        // change the Stake sibling state.
        boolean dungeonStake = !dungeonStakePlayer.isBlank()
                && acceptStakeSignalChannel(DungeonStakeSignalMatcher.signature(clean), channel, now);
        boolean daycareHatch = isDaycareHatchMessage(folded);
        boolean daycareRetrieved = isDaycareRetrievedMessage(folded);
        // The channel check runs only for real hunt progress lines; a copy from another channel
        // within 500 ms is dropped here.
        boolean safariHuntProgress = isSafariHuntProgressMessage(folded)
                && acceptSafariSignalChannel(folded, channel, now);
        class_310 messageClient = class_310.method_1551();
        // Empty when there is no player, so the name-based matchers see no local player.
        String localPlayerName = messageClient.field_1724 == null ? ""
                : messageClient.field_1724.method_7334().getName();
        SafariCaptureMessageMatcher.CaptureMessage captureMessage =
                SafariCaptureMessageMatcher.captureMessage(clean, localPlayerName);
        String safariCapturedSpecies = captureMessage == null ? "" : captureMessage.species();
        boolean safariCaptureSuccess = !safariCapturedSpecies.isBlank();
        // Only the academy format feeds the Safari shiny UUID correlation further down.
        boolean academyCaptureMessage = safariCaptureSuccess && "academy".equals(captureMessage.format());
        RareCaptureAnnouncementMatcher.Announcement rareAnnouncement =
                RareCaptureAnnouncementMatcher.forPlayer(clean, localPlayerName);
        String pcOverflowSpecies = SafariCaptureMessageMatcher.pcOverflowSpecies(clean);
        boolean pcOverflow = !pcOverflowSpecies.isBlank();
        // The duplicate throttle applies only to lines carrying none of these signals; an
        // identical plain line within 1,250 ms returns before completion and battle parsing.
        if (!daycareHatch && !daycareRetrieved && !safariHuntProgress && !safariCaptureSuccess
                && rareAnnouncement == null && !pcOverflow && !dungeonStake
                && clean.equals(lastChat) && now - lastChatAt < CHAT_DEDUPE_MS) return;
        // Updated only for lines that pass, so repeats are measured from the last accepted copy:
        // copies at 0, 1,000 and 2,000 ms pass, drop, pass.
        lastChat = clean; lastChatAt = now;
        String completionActivity = completionActivity(folded, now);
        // A dungeon completion is also passed to
        // MasteryFishingDungeonTracker.onDungeonFinalBossMessage.
        if ("dungeon".equals(completionActivity)) {
            MasteryFishingDungeonTracker.onDungeonFinalBossMessage(clean);
        }
        if (!completionActivity.isBlank()) {
            // Any completion line marks the battle's opponent as a boss, so a pending chat verdict
            // can be taken after VERDICT_DELAY_MS.
            bossConfirmed = true;
            String liveActivity = currentActivity();
            // The instance number comes from the session when the completion names the live
            // activity, from the remembered number when it names the activity left within 120 s,
            // and is otherwise unknown.
            Integer instanceNumber = completionActivity.equals(liveActivity)
                    ? SessionManager.getCurrentInstanceNumber()
                    : completionActivity.equals(lastRelevantActivity)
                    && now - lastRelevantActivityAtMs <= 120_000L ? lastRelevantInstanceNumber : null;
            String completionKey = completionActivity + ":" + (instanceNumber == null ? 0 : instanceNumber);
            if (!completionKey.equals(lastCompletionSignalKey)
                    || now - lastCompletionSignalAtMs > CHAT_GRACE_MS) {
                lastCompletionSignalKey = completionKey;
                lastCompletionSignalAtMs = now;
                com.google.gson.JsonObject metadata = new com.google.gson.JsonObject();
                metadata.addProperty("activity", completionActivity);
                metadata.addProperty("signal", completionSignal(folded));
                // Null and non-positive instance numbers are left out of the payload.
                if (instanceNumber != null && instanceNumber > 0) metadata.addProperty("instance_number", instanceNumber);
                // A random id makes each accepted completion a separate event rather than a
                // duplicate key.
                queueEvent("instance_completion_signal", UUID.randomUUID().toString(), metadata);
            }
        }
        // Only pairs with party inferences; this path queues no event.
        if (daycareHatch) correlateServerHatch(now);
        if (daycareRetrieved) {
            // Capture inference is held off for 20 s so the handed-over hatchling is not counted
            // as a capture.
            MasteryCaptureTracker.suppressCaptureInference(20_000L);
            sendDaycareRetrieved(folded, now);
        }
        if (safariHuntProgress) {
            MasteryCaptureTracker.onSafariHuntSignal();
            sendSimple("safari_hunt_capture");
        }
        if (safariCaptureSuccess) {
            // Every matched capture line goes to the capture tracker with its format and channel,
            // whatever the current activity.
            MasteryCaptureTracker.onServerCaptureMessage(
                    safariCapturedSpecies, captureMessage.format(), channel);
        }
        if (rareAnnouncement != null) {
            MasteryCaptureTracker.onRareCaptureAnnouncement(
                    rareAnnouncement.species(), rareAnnouncement.labels(),
                    rareAnnouncement.shiny(), channel, null);
        }
        if (pcOverflow) {
            // The second argument tells the capture tracker whether the open screen allows a
            // fallback; see isCaptureFallbackSurfaceSafe.
            MasteryCaptureTracker.onPcOverflowMessage(
                    pcOverflowSpecies, isCaptureFallbackSurfaceSafe(messageClient));
        }
        // In Safari, academy capture lines wait for UUID pairing and a snapshot is taken at once,
        // so a new shiny entry can be bound within SAFARI_SHINY_CORRELATION_MS.
        if (academyCaptureMessage && "safari".equals(currentActivity())) {
            recentSafariCaptures.addLast(new SafariCaptureSignal(fold(safariCapturedSpecies), now));
            PokeventCobblemonBridge.requestOwnedPokemonReconciliation();
            observeOwnedPokemon(class_310.method_1551(), now);
        }
        class_310 client = class_310.method_1551();
        if (client.field_1724 != null) {
            String self = client.field_1724.method_7334().getName();
            // Falls back to the method_5477 name when method_7334().getName() gives nothing.
            if (self == null || self.isBlank()) self = client.field_1724.method_5477().getString();
            // Announcements from the already-classified packet only count when
            // they name the local player.
            SafariCaptureMessageMatcher.ShinyAnnouncement shinyCaptureAnnouncement =
                    SafariCaptureMessageMatcher.shinyAnnouncement(clean);
            // A line already matched as a rare announcement is not handled again here; the named
            // player must equal the local name ignoring case.
            if (rareAnnouncement == null && shinyCaptureAnnouncement != null
                    && self.equalsIgnoreCase(shinyCaptureAnnouncement.playerName())) {
                MasteryCaptureTracker.onShinyCaptureAnnouncement(
                        shinyCaptureAnnouncement.species(), channel);
            }
            SafariCaptureMessageMatcher.RadiantAnnouncement radiantCaptureAnnouncement =
                    SafariCaptureMessageMatcher.radiantAnnouncement(clean);
            if (rareAnnouncement == null && radiantCaptureAnnouncement != null
                    && self.equalsIgnoreCase(radiantCaptureAnnouncement.playerName())) {
                MasteryCaptureTracker.onRadiantCaptureAnnouncement(
                        radiantCaptureAnnouncement.species(), channel);
            }
            Matcher hideoutGrunt = HIDEOUT_GRUNT_DEFEAT.matcher(clean);
            Matcher dungeonGuardian = DUNGEON_GUARDIAN_DEFEAT.matcher(clean);
            // The else-if lets one line yield at most one grunt defeat event, with the hideout
            // form checked first.
            if (hideoutGrunt.find() && self.equalsIgnoreCase(hideoutGrunt.group(1))) {
                sendActivityEvent("instance_grunt_defeat", "hideout");
            } else if (dungeonGuardian.find() && self.equalsIgnoreCase(dungeonGuardian.group(1))) {
                sendActivityEvent("instance_grunt_defeat", "dungeon");
            }
            // Stake is credited only when it names the local player.
            if (dungeonStake && self.equalsIgnoreCase(dungeonStakePlayer)) {
                sendActivityEvent("dungeon_stake_found", "dungeon");
            }
        }
        // Runs for every line that passed the throttle; it returns at once unless a battle is live
        // or awaiting its verdict.
        readBattleVerdict(clean, folded);
    }

    /**
     * Accepts one semantic Safari resource observation across all classified
     * channels. A duplicate from another channel is its sibling; the same
     * channel and repeated signatures remain separate events.
     */
    static synchronized boolean acceptSafariSignalChannel(String signal, String channel, long now) {
        // Returns false only for the same signal on a different channel 0 to 500 ms after the last
        // accepted one, and a rejected copy does not move the window: x on channel a at 1,000 then
        // on b at 1,300 is rejected, on a at 1,300 accepted, on b at 1,600 accepted.
        String safeSignal = signal == null ? "" : signal;
        String safeChannel = channel == null ? "unknown" : channel;
        if (safeSignal.equals(lastSafariSignal)
                && !safeChannel.equals(lastSafariSignalChannel)
                && now - lastSafariSignalAtMs >= 0L
                && now - lastSafariSignalAtMs <= 500L) return false;
        lastSafariSignal = safeSignal;
        lastSafariSignalChannel = safeChannel;
        lastSafariSignalAtMs = now;
        return true;
    }

    /**
     * Applies the same cross-channel sibling policy to Stake signals, while
     * preserving same-channel streams and identical repeats older than 1.5 seconds.
     */
    static synchronized boolean acceptStakeSignalChannel(String signal, String channel, long now) {
        // Unlike the Safari check, state is updated even for a rejected sibling, so the 1,500 ms
        // window runs from the latest copy; a blank signature is never a sibling. With s on a at
        // 0, on b at 1,000 and on a at 2,000, both later copies are rejected.
        String safeSignal = signal == null ? "" : signal;
        String safeChannel = channel == null ? "unknown" : channel;
        boolean crossChannelSibling = !safeSignal.isBlank()
                && safeSignal.equals(lastStakeSignal)
                && !safeChannel.equals(lastStakeSignalChannel)
                && now - lastStakeSignalAtMs <= 1_500L;
        lastStakeSignal = safeSignal;
        lastStakeSignalChannel = safeChannel;
        lastStakeSignalAtMs = now;
        return !crossChannelSibling;
    }

    public static void tick(class_310 client) {
        // Loading is attempted before the throttle and the player check, so it starts even while
        // no player exists.
        ensureOutboxLoaded(client);
        // ticks advances before the other checks, so the every-fifth schedule holds regardless of
        // player state.
        if (++ticks % 5 != 0 || client == null || client.field_1724 == null) return;
        if (!SessionManager.isValidated()) return;
        // Order: drop stale hatch inferences, report matured hatches, send one due event, then
        // watch wondertrade.
        flushInferredHatches(monotonicNow());
        flushPendingMasteryHatches(client, monotonicNow());
        flushPendingEvents();
        trackWondertrade(client, monotonicNow());
        // Refresh the owned-Pokémon snapshot while in Safari without a baseline,
        // or while Safari capture messages await UUID correlation.
        if (ticks % 10 == 0 && (("safari".equals(currentActivity()) && !ownedPokemonSnapshotReady)
                || !recentSafariCaptures.isEmpty())) {
            observeOwnedPokemon(client, monotonicNow());
        }
        if (ticks % 20 == 0) detectPartyHatches(client);
        // Recorded before the battle checks so completion lines arriving shortly after leaving
        // still resolve through lastRelevantActivity.
        rememberCurrentActivity(monotonicNow());
        String self = client.field_1724.method_5477().getString();

        // The Cobblemon bridge decides whether the player is in an active battle.
        boolean active = PokeventCobblemonBridge.isParticipantInActiveBattle(self);

        if (active) {
            // A new battle starts only when none is live, no ended battle awaits a verdict, and
            // the activity is dungeon, raid, hideout or portal.
            if (!inBattle && battleEndedAt == 0L && isRelevantInstance()) beginBattle(client, self);
            // Faint flags are sampled on every fifth tick while the battle is live.
            if (inBattle) snapshotFaints(client, self);
            return;
        }

        // The first inactive tick after a live battle records its end time.
        if (inBattle) { inBattle = false; battleEndedAt = monotonicNow(); }
        if (battleEndedAt == 0L || resultSent) return;

        long elapsed = monotonicNow() - battleEndedAt;
        // A chat verdict is taken once 1,500 ms have passed with a confirmed boss, or once 10 s
        // have passed; otherwise tick waits until the 10 s grace ends. With bossConfirmed false
        // and a chat win at 2 s, the decision comes at 10 s.
        boolean decisiveNow = chatWon != null
                && elapsed >= VERDICT_DELAY_MS
                && (bossConfirmed || elapsed >= CHAT_GRACE_MS);
        if (!decisiveNow && elapsed < CHAT_GRACE_MS) return;

        // Without chat, only a one-sided faint decides; both or neither fainted clears the battle
        // with no result event.
        Boolean won = chatWon;
        if (won == null) {
            if (opponentFainted && !selfFainted) won = Boolean.TRUE;
            else if (selfFainted && !opponentFainted) won = Boolean.FALSE;
        }
        if (won == null) {
            clearBattle();
            return;
        }
        // Marks the verdict as taken before the result event is queued.
        resultSent = true;
        pendingOutcome = won;
        sendBattleResult(won);
    }

    private static void beginBattle(class_310 client, String self) {
        // With no opponent info no battle is tracked, and the next fifth tick tries again while
        // the battle is still active.
        PokeventCobblemonBridge.BattleOpponentInfo info = PokeventCobblemonBridge.getActiveBattleOpponentInfo(self);
        if (info == null) return;
        // Raid and portal bosses may be reported as wild encounters; those are
        // treated as boss candidates. Ordinary dungeon guardians are not widened.
        String activity = currentActivity();
        boolean instanceBossCandidate = (activity.equals("raid") || activity.equals("portal"))
                && "WILD".equals(info.kind);
        // Only SERVER_NPC opponents, or WILD ones inside a raid or portal, are tracked; every
        // other kind is ignored.
        if (!"SERVER_NPC".equals(info.kind) && !instanceBossCandidate) return;
        // A random battleId serves as the id of both the start and the result event.
        inBattle = true; battleId = UUID.randomUUID().toString(); opponentName = info.name;
        bossConfirmed = isBossForActivity(activity, info.name, info.bossConfirmed);
        startAccepted = false; selfFainted = false; opponentFainted = false;
        // Verdict inputs start empty for this battle.
        chatWon = null; chatForfeit = false; battleEndedAt = 0L; resultSent = false;
        // An initial faint sample lets a party already fainted at the start count.
        snapshotFaints(client, self);
        com.google.gson.JsonObject metadata = new com.google.gson.JsonObject();
        // Raid and portal WILD opponents are sent with the kind INSTANCE_BOSS_CANDIDATE.
        metadata.addProperty("opponent_kind", instanceBossCandidate ? "INSTANCE_BOSS_CANDIDATE" : info.kind);
        metadata.addProperty("opponent_name", info.name);
        metadata.addProperty("boss_confirmed", bossConfirmed);
        queueEvent("external_battle_start", battleId, metadata);
        startAccepted = true;
    }

    private static void detectPartyHatches(class_310 client) {
        // An empty party leaves the baseline as it was, so a momentarily empty read does not make
        // every member look new.
        List<PokeventCobblemonBridge.PartyPokemon> party = PokeventCobblemonBridge.getParty(client.field_1724);
        if (party.isEmpty()) return;
        Map<UUID, String> current = new HashMap<>();
        for (PokeventCobblemonBridge.PartyPokemon pokemon : party) {
            // Members without a UUID are neither compared nor kept in the baseline.
            if (pokemon.uuid == null) continue;
            String species = fold(pokemon.species); current.put(pokemon.uuid, species);
            String previous = partySpecies.get(pokemon.uuid);
            // A hatch is a UUID whose previous species was an egg and whose current species is
            // not; nothing is reported before the first baseline exists.
            if (partySnapshotReady && isEgg(previous) && !isEgg(species)) {
                correlatePartyHatch(monotonicNow());
                // Rarity uses speciesId when present, else the display species.
                boolean rare = RarePokemonClassifier.isRare(
                        pokemon.speciesId != null && !pokemon.speciesId.isBlank()
                                ? pokemon.speciesId : pokemon.species,
                        pokemon.labels);
                // The owner is the player UUID without hyphens, lowercased:
                // 123e4567-e89b-12d3-a456-426614174000 becomes 123e4567e89b12d3a456426614174000.
                String owner = client.field_1724.method_5667().toString().replace("-", "").toLowerCase(Locale.ROOT);
                // Keyed by the member UUID, so a second sighting of the same hatch replaces the
                // first and restarts its wait.
                pendingMasteryHatches.put(pokemon.uuid, new PendingMasteryHatch(
                        pokemon.uuid, species, pokemon.shiny, rare, Set.copyOf(pokemon.labels),
                        owner, monotonicNow()));
                // Keep the hatched Pokémon from being inferred as a capture for a while.
                MasteryCaptureTracker.suppressCaptureInference(15_000L);
            }
        }
        // The baseline is replaced wholesale with this scan.
        partySpecies.clear(); partySpecies.putAll(current); partySnapshotReady = true;
    }

    /**
     * Species arrive folded, so egg and oeuf match whether bare or namespaced, as in x:egg.
     */
    private static boolean isEgg(String species) {
        return species != null && (species.equals("egg") || species.equals("oeuf")
                || species.endsWith(":egg") || species.endsWith(":oeuf"));
    }

    private static boolean isDaycareHatchMessage(String folded) {
        // The optional parenthesis allows a 1 to 96 character label, as in "an egg (alpha) has
        // hatched".
        return folded.matches(".*an egg(?: \\([^)]{1,96}\\))? has hatched.*")
                || folded.contains("your egg hatched")
                || folded.contains("un oeuf a eclos")
                || folded.contains("votre oeuf a eclos");
    }

    private static boolean isSafariHuntProgressMessage(String folded) {
        return SafariHuntSignalMatcher.matches(folded);
    }

    private static boolean isDaycareRetrievedMessage(String folded) {
        return DAYCARE_RETRIEVED.matcher(folded).find();
    }

    /**
     * Picks the first pending hatch under 8 s old whose species matches the chat species, else the
     * first fresh one in insertion order; with none fresh it queues a bare daycare_retrieved with
     * a random id. With alpha pending at 0 ms and beta at 1,000 ms, a line naming beta at 3,000 ms
     * picks beta, and a line naming no species picks alpha.
     */
    private static void sendDaycareRetrieved(String folded, long now) {
        // Daycare chat names the hatched species. Align it to the observed species
        // change when available so a hatch is not credited to another local egg.
        String requestedSpecies = "";
        Matcher matcher = DAYCARE_RETRIEVED_SPECIES.matcher(folded);
        if (matcher.find()) requestedSpecies = fold(matcher.group(1));
        PendingMasteryHatch selected = null;
        for (PendingMasteryHatch candidate : pendingMasteryHatches.values()) {
            if (now - candidate.observedAtMs() > HATCH_CORRELATION_MS) continue;
            if (!requestedSpecies.isBlank() && speciesMatches(candidate.species(), requestedSpecies)) {
                selected = candidate; break;
            }
            if (selected == null) selected = candidate;
        }
        if (selected == null) { sendSimple("daycare_retrieved"); return; }
        // Removing it keeps flushPendingMasteryHatches from also reporting it; the member UUID as
        // id makes a repeated retrieval of the same hatch collapse in queueEvent.
        pendingMasteryHatches.remove(selected.uuid());
        com.google.gson.JsonObject metadata = hatchMetadata(selected);
        metadata.addProperty("signal", "daycare_handover");
        queueEvent("daycare_retrieved", selected.uuid().toString(), metadata);
    }

    /**
     * A pending hatch leaves the map once 8 s old; it is reported only if it belongs to the
     * current player and is shiny or rare, otherwise it is dropped.
     */
    private static void flushPendingMasteryHatches(class_310 client, long now) {
        if (client == null || client.field_1724 == null) return;
        String owner = client.field_1724.method_5667().toString().replace("-", "").toLowerCase(Locale.ROOT);
        Iterator<PendingMasteryHatch> iterator = pendingMasteryHatches.values().iterator();
        while (iterator.hasNext()) {
            PendingMasteryHatch pending = iterator.next();
            if (now - pending.observedAtMs() < HATCH_CORRELATION_MS) continue;
            iterator.remove();
            if (!owner.equals(pending.ownerUuid())) continue;
            if (!pending.shiny() && !pending.rare()) continue;
            // The 36-character UUID string passes reportMasteryEvent's id check.
            reportMasteryEvent("mastery_hatch", pending.uuid().toString(), hatchMetadata(pending));
        }
    }

    /** Builds the payload shared by ordinary and retrieved hatches. */
    private static com.google.gson.JsonObject hatchMetadata(PendingMasteryHatch hatch) {
        com.google.gson.JsonObject metadata = new com.google.gson.JsonObject();
        metadata.addProperty("pokemon_uuid", hatch.uuid().toString());
        metadata.addProperty("species", hatch.species());
        metadata.addProperty("shiny", hatch.shiny());
        metadata.addProperty("rare", hatch.rare());
        com.google.gson.JsonArray labels = new com.google.gson.JsonArray();
        hatch.labels().forEach(labels::add); metadata.add("labels", labels);
        return metadata;
    }

    /**
     * Detects newly owned Pokémon from successive local party/PC snapshots.
    */
    private static void observeOwnedPokemon(class_310 client, long now) {
        if (client == null || client.field_1724 == null) return;
        // advanceOwnedPokemonSnapshot is called repeatedly; until it reports complete, nothing
        // here changes.
        PokeventCobblemonBridge.OwnedPokemonSnapshot snapshot =
                PokeventCobblemonBridge.advanceOwnedPokemonSnapshot(client.field_1724, 4);
        if (!snapshot.complete()) return;
        List<PokeventCobblemonBridge.PartyPokemon> owned = snapshot.pokemon();
        if (owned.isEmpty()) {
            // An empty snapshot must not erase the baseline, or every Pokémon
            // that reappears would look new.
            pruneSafariShinyCorrelation(now);
            return;
        }
        // The first complete, non-empty snapshot only sets the baseline, so members owned before
        // tracking never become candidates.
        if (!ownedPokemonSnapshotReady) {
            for (PokeventCobblemonBridge.PartyPokemon pokemon : owned) {
                if (pokemon.uuid != null) {
                    knownOwnedPokemon.put(pokemon.uuid, new OwnedPokemon(fold(pokemon.species), pokemon.shiny));
                }
            }
            ownedPokemonSnapshotReady = true;
            pruneSafariShinyCorrelation(now);
            return;
        }
        for (PokeventCobblemonBridge.PartyPokemon pokemon : owned) {
            // Known UUIDs are skipped; a new one is remembered whether or not it is shiny, and
            // only shiny ones wait for pairing.
            if (pokemon.uuid == null || knownOwnedPokemon.containsKey(pokemon.uuid)) continue;
            String species = fold(pokemon.species);
            knownOwnedPokemon.put(pokemon.uuid, new OwnedPokemon(species, pokemon.shiny));
            if (pokemon.shiny) {
                recentShinyCandidates.addLast(new ShinyCandidate(pokemon.uuid, species, now));
            }
        }
        // Pairing runs after each complete non-empty snapshot and also prunes stale entries.
        correlateSafariShinyCaptures(now);
    }

    /**
     * Binds newly owned shiny Pokémon UUIDs to recent Safari capture messages,
     * by species or, when only one candidate exists, by order.
     */
    private static void correlateSafariShinyCaptures(long now) {
        pruneSafariShinyCorrelation(now);
        // Works from the oldest capture line: the first candidate with a matching species wins,
        // else the only candidate if exactly one exists; if neither, pairing stops and later lines
        // wait. Captures [alpha] with candidates [beta] bind to beta; with candidates [beta,
        // gamma] nothing binds.
        while (!recentSafariCaptures.isEmpty() && !recentShinyCandidates.isEmpty()) {
            SafariCaptureSignal signal = recentSafariCaptures.peekFirst();
            ShinyCandidate match = null;
            for (ShinyCandidate candidate : recentShinyCandidates) {
                if (speciesMatches(signal.species(), candidate.species())) {
                    match = candidate;
                    break;
                }
            }
            // A single fresh shiny candidate is bound even when the species differs.
            if (match == null && recentShinyCandidates.size() == 1) {
                match = recentShinyCandidates.peekFirst();
            }
            if (match == null) return;
            recentSafariCaptures.removeFirst();
            // Removing both sides means one capture line binds exactly one UUID.
            recentShinyCandidates.remove(match);
            com.google.gson.JsonObject metadata = new com.google.gson.JsonObject();
            metadata.addProperty("pokemon_uuid", match.uuid().toString());
            metadata.addProperty("species", match.species());
            // A fallback already reported for this capture must not be doubled.
            boolean fallbackAlreadyQueued =
                    MasteryCaptureTracker.wasRecentSafariShinyFallbackReported(match.species(), now);
            MasteryCaptureTracker.onSafariShinyUuidCorrelated(match.species());
            if (!fallbackAlreadyQueued) {
                // The UUID is the id, so the same capture queued twice collapses to one entry.
                queueEvent("safari_shiny_capture", match.uuid().toString(), metadata);
            }
        }
    }

    /** Expires capture messages and shiny candidates older than the correlation window. */
    private static void pruneSafariShinyCorrelation(long now) {
        // Both deques are in arrival order, so only the head needs checking; an entry exactly
        // 20,000 ms old is kept.
        while (!recentSafariCaptures.isEmpty()
                && now - recentSafariCaptures.peekFirst().observedAtMs() > SAFARI_SHINY_CORRELATION_MS) {
            recentSafariCaptures.removeFirst();
        }
        while (!recentShinyCandidates.isEmpty()
                && now - recentShinyCandidates.peekFirst().observedAtMs() > SAFARI_SHINY_CORRELATION_MS) {
            recentShinyCandidates.removeFirst();
        }
    }

    /** Compares species by their lowercase ASCII letters and digits only. */
    private static boolean speciesMatches(String left, String right) {
        // Case-sensitive, so callers pass folded text; "mr. x" and "mr-x" both reduce to "mrx".
        // Empty keys never match, so two blank species are not equal.
        String leftKey = left == null ? "" : left.replaceAll("[^a-z0-9]", "");
        String rightKey = right == null ? "" : right.replaceAll("[^a-z0-9]", "");
        return !leftKey.isEmpty() && leftKey.equals(rightKey);
    }

    private record OwnedPokemon(String species, boolean shiny) {}
    private record ShinyCandidate(UUID uuid, String species, long observedAtMs) {}
    private record SafariCaptureSignal(String species, long observedAtMs) {}

    /**
     * ownerUuid uses the hyphen-free lowercase form, and observedAtMs is on the monotonic clock.
     */
    private record PendingMasteryHatch(UUID uuid, String species, boolean shiny, boolean rare,
                                       Set<String> labels, String ownerUuid, long observedAtMs) {}

    /** Pairs a server hatch message with a recent party inference, or records it. */
    private static void correlateServerHatch(long now) {
        // A party change up to 8 s old is consumed by this chat line; otherwise the chat time
        // waits for a later party change. An inference at 0 pairs with chat at 5,000, but chat at
        // 9,000 is queued instead.
        pruneHatchCorrelations(now);
        if (!inferredDaycareHatches.isEmpty()
                && now - inferredDaycareHatches.peekFirst() <= HATCH_CORRELATION_MS) {
            inferredDaycareHatches.removeFirst(); return;
        }
        recentDaycareChatHatches.addLast(now);
    }

    /** The party diff may arrive before its matching server message. */
    private static void correlatePartyHatch(long now) {
        pruneHatchCorrelations(now);
        // Any chat hatch still within 8 s after pruning is consumed, oldest first.
        if (!recentDaycareChatHatches.isEmpty()) { recentDaycareChatHatches.removeFirst(); return; }
        inferredDaycareHatches.addLast(now);
    }

    /** Drops unpaired party inferences once their correlation window expires. */
    private static void flushInferredHatches(long now) {
        // Inferences are dropped at exactly 8,000 ms, while chat entries survive until they are
        // older than 8,000 ms.
        pruneHatchCorrelations(now);
        while (!inferredDaycareHatches.isEmpty()
                && now - inferredDaycareHatches.peekFirst() >= HATCH_CORRELATION_MS) {
            inferredDaycareHatches.removeFirst();
        }
    }

    private static void pruneHatchCorrelations(long now) {
        while (!recentDaycareChatHatches.isEmpty()
                && now - recentDaycareChatHatches.peekFirst() > HATCH_CORRELATION_MS) {
            recentDaycareChatHatches.removeFirst();
        }
    }

    private static void snapshotFaints(class_310 c, String self) {
        // Flags only ever turn on during a battle; a bridge exception is swallowed and leaves the
        // earlier flags standing.
        try {
            selfFainted |= PokeventCobblemonBridge.isPartyFainted(c.field_1724)
                    || PokeventCobblemonBridge.isLocalPlayerDefeatedInActiveBattle(self);
            opponentFainted |= PokeventCobblemonBridge.isOpponentDefeatedInActiveBattleNoName(self);
        } catch (Throwable ignored) { }
    }

    private static void readBattleVerdict(String clean, String folded) {
        // Lines outside a live or awaiting battle cannot set a verdict.
        if (!inBattle && battleEndedAt == 0L) return;
        class_310 c = class_310.method_1551();
        if (c.field_1724 == null) return;
        String self = c.field_1724.method_5477().getString();
        // Forfeit lines decide by who is named: the local player or a second-person phrase is a
        // loss, the opponent a win; an unattributed forfeit is ignored, and forfeit lines never
        // reach the victory parsing below.
        boolean forfeit = folded.contains("forfeited") || folded.contains("a declare forfait")
                || folded.contains("fled the battle") || folded.contains("a fui le combat");
        if (forfeit) {
            if (containsName(clean, self) || folded.contains("you forfeited") || folded.contains("vous avez declare forfait")) {
                chatWon = false; chatForfeit = true;
            } else if (!opponentName.isBlank() && containsName(clean, opponentName)) {
                chatWon = true; chatForfeit = true;
            }
            return;
        }
        // Victory lines naming the local player or in second person are wins, those naming the
        // opponent are losses; a later line overwrites an earlier verdict until tick takes it.
        boolean victory = folded.contains("won the battle") || folded.contains("wins the battle")
                || folded.contains("gagne le combat") || folded.contains("a gagne le combat");
        if (!victory) return;
        if (folded.contains("you won the battle") || folded.contains("vous avez gagne le combat") || containsName(clean, self)) {
            chatWon = true;
        } else if (!opponentName.isBlank() && containsName(clean, opponentName)) {
            chatWon = false;
        }
    }

    private static void sendBattleResult(boolean won) {
        // Nothing is queued unless a start event was handed over for this battle.
        if (!startAccepted || battleId == null) return;
        com.google.gson.JsonObject metadata = new com.google.gson.JsonObject();
        metadata.addProperty("won", won);
        metadata.addProperty("forfeit", chatForfeit);
        metadata.addProperty("boss_confirmed", bossConfirmed);
        // The id is copied before clearBattle resets battleId.
        String id = battleId;
        queueEvent("external_battle_result", id, metadata);
        clearBattle();
    }

    private static void sendSimple(String eventType) {
        // Random id, so every call queues a new event.
        queueEvent(eventType, UUID.randomUUID().toString(), new com.google.gson.JsonObject());
    }

    private static void sendActivityEvent(String eventType, String activity) {
        com.google.gson.JsonObject metadata = new com.google.gson.JsonObject();
        // The signal field repeats the event type.
        metadata.addProperty("activity", activity); metadata.addProperty("signal", eventType);
        queueEvent(eventType, UUID.randomUUID().toString(), metadata);
    }

    private static void trackWondertrade(class_310 client, long now) {
        boolean screenOpen = isWondertradeScreen(client);
        // Empty when there is no player or no member has a UUID.
        String currentParty = partySignature(client);
        if (screenOpen) {
            // Each tick with the screen open pushes the deadline 10 s ahead; the baseline is taken
            // once, on the first such tick with a non-empty party.
            wondertradeMonitorUntilMs = now + WONDERTRADE_POST_CLOSE_MS;
            if (!wondertradeTracking && !currentParty.isBlank()) {
                wondertradeTracking = true; wondertradePartyBefore = currentParty;
            }
        }
        if (!wondertradeTracking) return;
        // Any change of the signature while tracking, such as a member swapped while the screen is
        // open or within 10 s after it closed, queues wondertrade_complete with both hashes and
        // ends tracking.
        if (!currentParty.isBlank() && !currentParty.equals(wondertradePartyBefore)) {
            com.google.gson.JsonObject metadata = new com.google.gson.JsonObject();
            metadata.addProperty("party_before", wondertradePartyBefore);
            metadata.addProperty("party_after", currentParty);
            queueEvent("wondertrade_complete", UUID.randomUUID().toString(), metadata);
            wondertradeTracking = false; wondertradePartyBefore = ""; wondertradeMonitorUntilMs = 0L;
            return;
        }
        // With the screen closed and the deadline passed, tracking ends without an event.
        if (!screenOpen && now > wondertradeMonitorUntilMs) {
            wondertradeTracking = false; wondertradePartyBefore = ""; wondertradeMonitorUntilMs = 0L;
        }
    }

    private static boolean isWondertradeScreen(class_310 client) {
        // Only container screens qualify; the title has section-sign codes stripped before
        // matching.
        if (!(client.field_1755 instanceof class_465<?> container)) return false;
        String title = container.method_25440().getString().replaceAll("§[0-9A-FK-ORa-fk-or]", "").trim();
        String upper = title.toUpperCase(java.util.Locale.ROOT);
        if (upper.contains("WONDERTRADE") || upper.contains("WONDER TRADE")) return true;
        // A title starting with this private-use glyph counts only when the
        // container also shows a Cobblemon model stack.
        if (title.isEmpty() || title.codePointAt(0) != 0xF818) return false;
        // Any error while reading slots makes the screen count as not a trade screen.
        try {
            for (class_1735 slot : container.method_17577().field_7761) {
                if (slot.method_7677().method_7960()) continue;
                String itemId = class_7923.field_41178
                        .method_10221(slot.method_7677().method_7909()).toString();
                if ("cobblemon:pokemon_model".equals(itemId)) return true;
            }
        } catch (Throwable ignored) {
            return false;
        }
        return false;
    }

    private static String partySignature(class_310 client) {
        if (client == null || client.field_1724 == null) return "";
        List<String> ids = new ArrayList<>();
        for (PokeventCobblemonBridge.PartyPokemon pokemon : PokeventCobblemonBridge.getParty(client.field_1724)) {
            if (pokemon.uuid != null) ids.add(pokemon.uuid.toString().toLowerCase(Locale.ROOT));
        }
        if (ids.isEmpty()) return "";
        // Sorting makes the signature independent of party order, so reordering alone is not a
        // change; UUIDs are joined with | and hashed with SHA-256 into 64 hex characters.
        Collections.sort(ids);
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256")
                    .digest(String.join("|", ids).getBytes(StandardCharsets.UTF_8));
            return HexFormat.of().formatHex(digest);
        } catch (Exception ignored) {
            // Falls back to the list's hash code in hex if the digest cannot be made.
            return Integer.toHexString(ids.hashCode());
        }
    }

    private static synchronized void queueEvent(String eventType, String id, com.google.gson.JsonObject metadata) {
        class_310 client = class_310.method_1551();
        // Steps: leave unless the connection is official, drop an already queued key, purge
        // expired idle entries, refuse at capacity, stamp owner, server, activity, server time and
        // proof, store a copy, persist, then try a send.
        if (!OfficialServerPolicy.isOfficialConnection(client)) return;
        ensureOutboxLoaded(client);
        // The persistent event ID is the idempotency key. Re-queueing after an
        // ambiguous network failure must therefore collapse to one backend quest.
        if (pendingEvents.containsKey(eventType + ":" + id)) return;
        long now = serverNow();
        long monotonic = monotonicNow();
        // Expiry is checked on both clocks; in-flight entries stay until their reply arrives.
        pendingEvents.entrySet().removeIf(entry ->
                !entry.getValue().inFlight && entry.getValue().expired(now, monotonic));
        if (pendingEvents.size() >= MAX_PENDING_EVENTS) {
            // Evicting the oldest row would delete an earlier observation; refuse
            // the new one instead and keep the pending ones intact.
            VelneZaDiagnostics.error("[EphemeralOutbox] Capacity "
                    + MAX_PENDING_EVENTS + " reached; refused " + eventType
                    + " without evicting durable pending observations");
            // Still persists, so expiry removals made just above reach the journal.
            persistOutbox();
            return;
        }
        String authenticatedUuid = SessionManager.getAuthenticatedPlayerUuid();
        // The owner prefers the authenticated UUID, else the player's own UUID, else empty, always
        // hyphen-free and lowercase.
        String ownerUuid = authenticatedUuid == null || authenticatedUuid.isBlank()
                ? client.field_1724 == null ? ""
                : client.field_1724.method_5667().toString().replace("-", "").toLowerCase(Locale.ROOT)
                : authenticatedUuid.replace("-", "").toLowerCase(Locale.ROOT);
        String serverKey = currentServerKey(client);
        // The current proof wins; a retained one is used only under the rules in
        // observationProofFor, otherwise the event is queued unproven.
        String observationProof = observationProofFor(
                SessionManager.getQuestObservationProof(),
                retainedObservationProof, ownerUuid, serverKey,
                retainedProofOwnerUuid, retainedProofServerKey,
                retainedProofAtMs, monotonic);
        PendingEvent queued = new PendingEvent(eventType, id,
            metadata == null ? new com.google.gson.JsonObject() : metadata.deepCopy(),
            ownerUuid, serverKey, currentActivity(), now, observationProof,
            VelneZaTime.isServerSynchronized(), monotonic);
        pendingEvents.put(queued.key(), queued);
        // Persist the observation immediately; the snapshot store writes off
        // this client callback.
        persistOutbox();
        flushPendingEvents();
    }

    /** Public, allow-listed entry point for structurally validated client mastery observations. */
    public static void reportMasteryEvent(String eventType, String stableEventId, com.google.gson.JsonObject metadata) {
        // Only the listed mastery types pass, after trimming and lowercasing; anything else
        // returns silently.
        String type = eventType == null ? "" : eventType.trim().toLowerCase(Locale.ROOT);
        if (!type.equals("mastery_craft_output") && !type.equals("mastery_brew_output")
                && !type.equals("mastery_harvest")
                && !type.equals("mastery_capture") && !type.equals("mastery_capture_confirmed")
                && !type.equals("mastery_shiny_capture_signal")
                && !type.equals("mastery_hatch") && !type.equals("mastery_fishing") && !type.equals("mastery_dungeon")
                && !type.equals("mastery_explorer_coins")
                && !type.equals("mastery_explorer_container")
                && !type.equals("mastery_drifloot")) return;
        String id = stableEventId == null ? "" : stableEventId.trim();
        // The id must be 8 to 128 characters of letters, digits, _ . : or -; a hyphenated
        // 36-character UUID passes, "abc" does not.
        if (id.length() < 8 || id.length() > 128 || !id.matches("[A-Za-z0-9_.:-]+")) return;
        queueEvent(type, id, metadata == null ? new com.google.gson.JsonObject() : metadata);
    }

    /**
     * Dispatches at most one due, durably persisted event per call, respecting
     * backoff and dependencies; events are removed only on the backend reply.
     */
    private static synchronized void flushPendingEvents() {
        class_310 client = class_310.method_1551();
        ensureOutboxLoaded(client);
        // Nothing is sent before the outbox has been loaded.
        if (!outboxLoaded) return;
        // Nothing is sent without a loaded outbox and a player.
        if (client.field_1724 == null) return;
        if (!SessionManager.isProgressionAllowed()) {
            // Progression is not allowed right now; try to recover the session.
            requestSessionRecovery();
            return;
        }
        // Durable retries survive process starts; the previous process's elapsed
        // monotonic time cannot be compared with this process arithmetically.
        rebasePendingEventTimes();
        long now = serverNow();
        long monotonic = monotonicNow();
        String authenticatedUuid = SessionManager.getAuthenticatedPlayerUuid();
        String currentUuid = authenticatedUuid == null || authenticatedUuid.isBlank()
                ? client.field_1724.method_5667().toString().replace("-", "").toLowerCase(Locale.ROOT)
                : authenticatedUuid.replace("-", "").toLowerCase(Locale.ROOT);
        String serverKey = currentServerKey(client);
        // A short pause recorded after the previous reply applies only while owner and server
        // match its scope.
        boolean scopedDispatchDelay = currentUuid.equals(nextPendingDispatchOwnerUuid)
                && serverKey.equals(nextPendingDispatchServerKey);
        if (scopedDispatchDelay && now < nextPendingDispatchAtMs) return;
        // At most four events of this owner and server may await replies at once.
        long inFlight = pendingEvents.values().stream()
                .filter(event -> event.inFlight
                        && currentUuid.equals(event.ownerUuid)
                        && serverKey.equals(event.serverKey))
                .count();
        if (inFlight >= 4L) return;
        // Type gaps whose time has passed are dropped.
        dispatchReady.entrySet().removeIf(entry -> entry.getValue() <= now);
        Iterator<PendingEvent> iterator = pendingEvents.values().iterator();
        while (iterator.hasNext()) {
            PendingEvent pending = iterator.next();
            // Expired entries are removed during the scan and persisted, including those of other
            // owners or servers.
            if (pending.expired(now, monotonic)) {
                iterator.remove();
                persistOutbox();
                continue;
            }
            // Skips entries of another owner or server, entries awaiting a reply, and entries
            // whose retry time is still ahead.
            if (!currentUuid.equals(pending.ownerUuid) || !serverKey.equals(pending.serverKey)
                    || pending.inFlight || now < pending.nextAttemptAtMs) continue;
            // An event is sent only after its latest change has been durably persisted.
            if (outboxStore == null || pending.persistRevision > outboxStore.durableRevision()) continue;
                // Also skipped while its type is inside a post-delivery gap or another event of
                // the same owner, server and type is in flight, so each type has at most one
                // request out.
                if (now < dispatchReady.getOrDefault(dispatchKey(pending), 0L)
                    || pendingEvents.values().stream().anyMatch(active -> active != pending
                        && active.inFlight && dispatchKey(active).equals(dispatchKey(pending))))
                continue;
            // QuestDispatchPolicy.dependsOn decides whether this entry must wait for another
            // queued one of the same scope; any such entry, wherever it sits in the map, holds it
            // back.
            if (pendingEvents.values().stream().anyMatch(earlier -> earlier != pending
                    && earlier.ownerUuid.equals(pending.ownerUuid)
                    && earlier.serverKey.equals(pending.serverKey)
                    && QuestDispatchPolicy.dependsOn(
                    pending.type, pending.id, earlier.type, earlier.id))) continue;
            // attempts counts dispatches and drives the retry back-off in handleDelivery.
            pending.inFlight = true;
            pending.attempts++;
            // Dispatch the first due observation whose dependencies are clear.
            // Later independent quest branches cannot wait behind a retryable
            // older branch.
            send(pending, delivery -> handleDelivery(pending, delivery));
            // Returns after one dispatch; the next call or tick continues the scan from the start.
            return;
        }
    }

    private static void send(PendingEvent pending, Consumer<BackendSync.EphemeralEventDelivery> callback) {
        // The reply comes back through the callback; handleDelivery takes the class lock before
        // touching state.
        BackendSync.sendEphemeralEventAsync(
                pending.ownerUuid, pending.type, pending.id, pending.metadata,
                pending.observedAtMs, pending.observationProof, callback);
    }

    private static String dispatchKey(PendingEvent event) {
        // Scope-and-type key for dispatch gaps and the one-in-flight-per-type rule.
        return event.ownerUuid + "|" + event.serverKey + "|" + event.type;
    }

    private static synchronized void handleDelivery(
            PendingEvent pending, BackendSync.EphemeralEventDelivery delivery) {
        // A reply for an entry that has since been removed or replaced under the same key is
        // ignored.
        PendingEvent current = pendingEvents.get(pending.key());
        if (current != pending) return;
        lastDeliveryType = pending.type;
        lastDeliveryDisposition = delivery.disposition;
        lastDeliveryReason = delivery.reason;
        lastDeliveryAtMs = serverNow();
        // Delivered: the entry leaves the backlog, its type waits QuestDispatchPolicy.gap, and the
        // same scope pauses 50 ms before the next dispatch.
        if (delivery.delivered()) {
            pendingEvents.remove(pending.key());
            dispatchReady.put(dispatchKey(pending),
                    serverNow() + QuestDispatchPolicy.gap(pending.type));
            nextPendingDispatchAtMs = serverNow() + 50L;
            nextPendingDispatchOwnerUuid = pending.ownerUuid;
            nextPendingDispatchServerKey = pending.serverKey;
            persistOutbox();
            return;
        }
        if (!delivery.retryable()) {
            // A permanent rejection removes only this observation, so independent
            // queued quest work keeps moving.
            VelneZaDiagnostics.error("[EphemeralOutbox] Permanent rejection for " + pending.type
                    + " (" + delivery.reason + ", pending=" + pendingEvents.size() + ")");
            pendingEvents.remove(pending.key());
            persistOutbox();
            return;
        }
        // Retryable: the entry becomes sendable again once its new retry time arrives.
        pending.inFlight = false;
        // On clock_sync_required the timestamps are corrected from the proof when
        // QuestObservationProofTime can do so, and the entry is marked for re-persisting.
        if ("clock_sync_required".equals(delivery.reason)) {
            QuestObservationProofTime.correctedTimestamp(
                            pending.observationProof, pending.observedAtMs, serverNow())
                    .ifPresent(corrected -> { pending.observedAtMs = corrected; pending.createdAtMs = corrected;
                        pending.serverTimed = VelneZaTime.isServerSynchronized(); pending.persistRevision = Long.MAX_VALUE; });
        }
        // Back-off is 2,750 ms per attempt capped at 30,000 ms, or retryAfterMs if larger: a third
        // attempt with retryAfterMs 0 waits 8,250 ms, with 20,000 it waits 20,000.
        long exponential = Math.min(30_000L,
                EVENT_RETRY_BASE_MS * Math.max(1, pending.attempts));
        // Honor any larger explicit back-off from the backend.
        pending.nextAttemptAtMs = serverNow() + Math.max(delivery.retryAfterMs, exponential);
        // Invalidate confirmations from an older correction, then protect the changed
        // schedule before any later transport acknowledgement can depend on it.
        pending.persistRevision = Long.MAX_VALUE;
        // The type gap holds other events of this type until the retry time.
        dispatchReady.put(dispatchKey(pending), pending.nextAttemptAtMs);
        // A session problem pauses the whole scope until the retry time; other failures pause it
        // for 50 ms.
        nextPendingDispatchAtMs = delivery.sessionIssue()
                ? pending.nextAttemptAtMs : serverNow() + 50L;
        nextPendingDispatchOwnerUuid = pending.ownerUuid;
        nextPendingDispatchServerKey = pending.serverKey;
        persistOutbox();
        if (delivery.sessionIssue() || "clock_sync_required".equals(delivery.reason)) {
            requestSessionRecovery();
        }
    }

    /** Rate-limited recovery keeps a valid local session usable through transient transport failures. */
    private static synchronized void requestSessionRecovery() {
        // One recovery at a time, no sooner than nextRecoveryAttemptAtMs; starting an attempt
        // already blocks the next for 2,750 ms.
        long now = monotonicNow();
        if (recoveryInFlight || now < nextRecoveryAttemptAtMs) return;
        class_310 client = class_310.method_1551();
        if (client == null || client.field_1724 == null) return;
        recoveryInFlight = true;
        nextRecoveryAttemptAtMs = now + EVENT_RETRY_BASE_MS;
        // The callback re-enters the class lock. Success clears back-off and dispatch pauses;
        // failure or an error waits 2,750 ms times the failure count, capped at 30,000, so 8,250
        // ms after three failures.
        SessionManager.syncSessionFuture().whenComplete((validated, error) -> {
            synchronized (EphemeralActivityTracker.class) {
                recoveryInFlight = false;
                if (Boolean.TRUE.equals(validated)) {
                    recoveryAttempts = 0;
                    nextRecoveryAttemptAtMs = 0L;
                    nextPendingDispatchAtMs = 0L;
                    nextPendingDispatchOwnerUuid = "";
                    nextPendingDispatchServerKey = "";
                } else {
                    recoveryAttempts++;
                    long delay = Math.min(30_000L,
                            EVENT_RETRY_BASE_MS * Math.max(1, recoveryAttempts));
                    nextRecoveryAttemptAtMs = monotonicNow() + delay;
                }
            }
        });
    }

    private static Path outboxPath() {
        class_310 client = class_310.method_1551();
        // Without a client the journal sits under the working directory, otherwise under
        // field_1697's path, in config/velneza_ephemeral_outbox.json either way.
        Path root = client == null ? java.nio.file.Path.of(".") : client.field_1697.toPath();
        return root.resolve("config").resolve("velneza_ephemeral_outbox.json");
    }

    private static String currentServerKey(class_310 client) {
        // Without a client or method_1558() the key is "singleplayer"; otherwise field_3761 as
        // text, trimmed and lowercased.
        if (client == null || client.method_1558() == null) return "singleplayer";
        return String.valueOf(client.method_1558().field_3761).trim().toLowerCase(Locale.ROOT);
    }

    /**
     * Retains the backend-issued observation capability across transient
     * reconnects. Only the same owner and server may reuse it, and only for a
     * bounded lifetime.
     */
    private static void rememberCurrentObservationProof(class_310 client) {
        String proof = SessionManager.getQuestObservationProof();
        String owner = SessionManager.getAuthenticatedPlayerUuid();
        // Does nothing unless both the proof and the authenticated owner are present, so an older
        // retained proof stays in place.
        if (proof == null || proof.isBlank() || owner == null || owner.isBlank()) return;
        retainedObservationProof = proof;
        retainedProofOwnerUuid = owner.replace("-", "").toLowerCase(Locale.ROOT);
        retainedProofServerKey = currentServerKey(client);
        retainedProofAtMs = monotonicNow();
    }

    /**
     * Attaches a fresh issued observation proof to just-captured queued events
     * only when the session reconnects inside the accepted clock-skew window.
     * Older observations remain unproven.
     */
    private static void refreshRecentlyUnprovenEvents(class_310 client) {
        String proof = SessionManager.getQuestObservationProof();
        String owner = SessionManager.getAuthenticatedPlayerUuid();
        if (proof == null || proof.isBlank() || owner == null || owner.isBlank()) return;
        String normalizedOwner = owner.replace("-", "").toLowerCase(Locale.ROOT);
        String serverKey = currentServerKey(client);
        long now = serverNow();
        boolean changed = false;
        for (PendingEvent event : pendingEvents.values()) {
            // Only blank-proof, idle entries of the same owner and server observed no more than
            // 14,000 ms before now get the proof: observed 10 s ago it attaches, 20 s ago it does
            // not.
            if (!event.observationProof.isBlank() || event.inFlight
                    || !normalizedOwner.equals(event.ownerUuid)
                    || !serverKey.equals(event.serverKey)
                    || now - event.observedAtMs > OBSERVATION_PROOF_REFRESH_SKEW_MS) continue;
            // MAX_VALUE marks the entry as not yet durable, so it is not sent until a snapshot
            // containing the proof is on disk.
            event.observationProof = proof; event.persistRevision = Long.MAX_VALUE; changed = true;
        }
        if (changed) persistOutbox();
    }

    static String observationProofFor(
            String currentProof, String retainedProof, String ownerUuid,
            String serverKey, String retainedOwnerUuid, String retainedServerKey,
            long retainedAtMs, long nowMs) {
        // A non-blank current proof is returned as is.
        if (currentProof != null && !currentProof.isBlank()) return currentProof;
        // A retained proof is reused only for the same owner and server, and
        // never beyond the retention period.
        if (retainedProof == null || retainedProof.isBlank()
                || ownerUuid == null || !ownerUuid.equals(retainedOwnerUuid)
                || serverKey == null || !serverKey.equals(retainedServerKey)
                || retainedAtMs <= 0L || nowMs < retainedAtMs
                || nowMs - retainedAtMs > OBSERVATION_PROOF_RETAIN_MS) return "";
        return retainedProof;
    }

    /**
     * Maps older local durable entries through the fresh monotonic-to-server
     * anchor exactly once, without requiring the previous process's clock.
     */
    private static void rebasePendingEventTimes() {
        // Without a synchronized server clock nothing can be mapped, so entries wait.
        if (!VelneZaTime.isServerSynchronized() || pendingEvents.isEmpty()) return;
        long now = serverNow();
        long monotonic = monotonicNow();
        boolean changed = false;
        Iterator<PendingEvent> iterator = pendingEvents.values().iterator();
        while (iterator.hasNext()) {
            PendingEvent event = iterator.next();
            // Entries already server-timed are left alone.
            if (event.serverTimed) continue;
            // First choice is a timestamp derived from the proof; the entry then becomes due at
            // once.
            Optional<Long> corrected = QuestObservationProofTime.correctedTimestamp(
                    event.observationProof, event.observedAtMs, now);
            if (corrected.isPresent()) {
                event.observedAtMs = corrected.get(); event.createdAtMs = corrected.get();
                event.nextAttemptAtMs = 0L; event.serverTimed = true; event.persistRevision = Long.MAX_VALUE; changed = true;
                continue;
            }
            // Disk-recovered entries have createdMonotonicMs 0 and get an unbounded age here, so
            // only events made by this process can be restamped to now.
            long processAge = event.createdMonotonicMs <= 0L ? Long.MAX_VALUE
                    : Math.max(0L, monotonic - event.createdMonotonicMs);
            // An unproven event made in this process up to 14 s ago is restamped to the current
            // server time.
            if (event.observationProof.isBlank() && processAge <= OBSERVATION_PROOF_REFRESH_SKEW_MS) {
                event.observedAtMs = now; event.createdAtMs = now; event.nextAttemptAtMs = 0L;
                event.serverTimed = true; event.persistRevision = Long.MAX_VALUE; changed = true;
                continue;
            }
            // Otherwise a timestamp within 20 minutes of server now is kept as it is.
            if (Math.abs(now - event.observedAtMs) <= EVENT_RETRY_TTL_MS) {
                // Records already close to server time are accepted as server-timed.
                event.serverTimed = true;
                event.persistRevision = Long.MAX_VALUE;
                changed = true;
                continue;
            }
            // Everything else cannot be placed in server time and is discarded; the journal is
            // rewritten when anything changed.
            iterator.remove(); changed = true;
        }
        if (changed) persistOutbox();
    }

    private static synchronized void ensureOutboxLoaded(class_310 client) {
        // Runs until one read succeeds, never while a read is pending, and no sooner than 5 s
        // after a failed read.
        if (outboxLoaded || outboxLoading || monotonicNow() < nextOutboxLoadMs) return;
        if (outboxStore == null) {
            // The store is made once and reused for every later read and write.
            outboxStore = new AsyncAtomicSnapshotStore(outboxPath(), error ->
                    VelneZaDiagnostics.error("[EphemeralOutbox] Persistence deferred: " + error.getMessage()));
        }
        outboxLoading = true;
        // Passes a 32 MiB (33,554,432) size argument to read(); parsing runs on the store's
        // executor.
        outboxStore.read(32 * 1024 * 1024).thenApplyAsync(text -> {
            List<PendingEvent> recovered = new ArrayList<>();
            if (!text.isBlank()) {
                JsonElement root = JsonParser.parseString(text);
                // A root without an events array yields no rows.
                JsonArray rows = root.isJsonObject() && root.getAsJsonObject().has("events")
                        ? root.getAsJsonObject().getAsJsonArray("events") : new JsonArray();
                for (JsonElement row : rows) {
                    if (!row.isJsonObject()) continue;
                    // Once 4,096 rows have been recovered, any further object row fails the whole
                    // read; the failure path keeps the file and retries after 5 s.
                    if (recovered.size() >= 4_096) throw new IllegalStateException("outbox_recovery_capacity_exceeded");
                    PendingEvent event = PendingEvent.fromJson(row.getAsJsonObject());
                    // Recovered rows start at revision 0 instead of MAX_VALUE, since their content
                    // is already on disk.
                    if (event != null) { event.persistRevision = 0L; recovered.add(event); }
                }
            }
            return recovered;
        }, outboxStore.executor()).whenComplete((recovered, failure) -> {
            synchronized (EphemeralActivityTracker.class) {
                outboxLoading = false;
                // A failed read leaves outboxLoaded false, so nothing is sent or persisted until a
                // retry succeeds.
                if (failure != null) {
                    nextOutboxLoadMs = monotonicNow() + 5_000L;
                    VelneZaDiagnostics.error("[EphemeralOutbox] Read deferred; journal preserved: "
                            + failure.getMessage());
                    return;
                }
                // Disk rows come first and win on key clashes; events queued before the load are
                // appended after them.
                Map<String, PendingEvent> merged = new LinkedHashMap<>();
                recovered.forEach(event -> merged.put(event.key(), event));
                pendingEvents.forEach(merged::putIfAbsent);
                pendingEvents.clear(); pendingEvents.putAll(merged); outboxLoaded = true;
                // Persist the recovery/live merge immediately instead of waiting
                // for the next gameplay mutation.
                persistOutbox();
            }
        });
    }

    /** Coalesces the current JSON image off the client thread. */
    private static synchronized void persistOutbox() {
        // Nothing is written before the load finishes, so the journal is never overwritten with
        // only the events queued before it.
        if (!outboxLoaded || outboxStore == null) return;
        // Frozen copies let the writer serialise without seeing later changes to fields such as
        // nextAttemptAtMs.
        List<PendingEvent> snapshot = pendingEvents.values().stream().map(PendingEvent::frozenCopy).toList();
        // submit returns the revision number of this image.
        long revision = outboxStore.submit(() -> {
            JsonObject root = new JsonObject(); root.addProperty("version", 3);
            JsonArray rows = new JsonArray(); snapshot.forEach(event -> rows.add(event.toJson()));
            root.add("events", rows); return root.toString();
        });
        // Record only the disk image containing this exact mutation. A later queue
        // always waits for a newer durable revision, even when scheduling is delayed.
        for (PendingEvent event : pendingEvents.values()) {
            // Only entries marked MAX_VALUE take the new revision; entries already assigned an
            // earlier one keep it.
            if (event.persistRevision == Long.MAX_VALUE) event.persistRevision = revision;
        }
    }

    private static boolean isRelevantInstance() {
        String type = currentActivity();
        // Safari is not in this list, so no battle is tracked there.
        return type.equals("dungeon") || type.equals("raid") || type.equals("hideout") || type.equals("portal");
    }

    /**
     * Capture fallbacks are disclosed only with a validated session, no
     * wondertrade being monitored, and no trade, daycare or storage screen open.
     */
    private static boolean isCaptureFallbackSurfaceSafe(class_310 client) {
        // Any wondertrade watch, including the 10 s after the screen closed, blocks fallbacks.
        if (client == null || !SessionManager.isValidated() || wondertradeTracking
                || monotonicNow() <= wondertradeMonitorUntilMs) return false;
        if (client.field_1755 == null) return true;
        // Class name and title are folded together and searched for trade, daycare or storage
        // words; the word "trade" alone also covers both wondertrade spellings.
        String marker = fold(client.field_1755.getClass().getName()) + " "
                + fold(client.field_1755.method_25440().getString());
        return !(marker.contains("wondertrade") || marker.contains("wonder trade")
                || marker.contains("trade") || marker.contains("echange")
                || marker.contains("daycare") || marker.contains("pension")
                || marker.contains("storage") || marker.contains("pokemon pc")
                || marker.contains("pcscreen"));
    }

    private static String currentActivity() {
        // The session instance type is checked first, then the world's dimension id; check order
        // settles overlaps, so a type containing both dungeon and raid is dungeon, and safari
        // outranks all.
        String type = fold(SessionManager.getCurrentInstanceType());
        if (type.contains("safari")) return "safari";
        if (type.contains("dungeon") || type.contains("donjon")) return "dungeon";
        if (type.contains("hideout")) return "hideout";
        if (type.contains("raid")) return "raid";
        if (type.contains("portal") || type.contains("portail")) return "portal";
        class_310 client = class_310.method_1551();
        // No world means no activity.
        if (client.field_1687 == null) return "";
        String dimension = fold(client.field_1687.method_27983().method_29177().toString());
        if (dimension.contains("safari")) return "safari";
        if (dimension.contains("dungeon") || dimension.contains("donjon")) return "dungeon";
        if (dimension.contains("hideout")) return "hideout";
        if (dimension.contains("raid")) return "raid";
        if (dimension.contains("portal") || dimension.contains("portail")) return "portal";
        return "";
    }

    private static void rememberCurrentActivity(long now) {
        String activity = currentActivity();
        // A blank activity keeps the last one, so lastRelevantActivity survives leaving an
        // instance.
        if (activity.isBlank()) return;
        lastRelevantActivity = activity; lastRelevantActivityAtMs = now;
        lastRelevantInstanceNumber = SessionManager.getCurrentInstanceNumber();
    }

    private static String completionActivity(String folded, long now) {
        // Three tiers: an explicit completion phrase; a completion word plus an activity name that
        // is current or was current within 120 s; or a generic boss or admin defeat, resolved to
        // the current or recent activity.
        String explicit = explicitCompletionActivity(folded);
        if (!explicit.isBlank()) return explicit;
        // A completion word plus an activity name counts only for the current
        // or recently visited activity.
        boolean completionWord = folded.matches(".*\\b(?:completed|complete|cleared|finished|successful|victory|victorious|termine|acheve|reussi|victoire)\\b.*");
        if (completionWord) {
            // When several activities are named, hideout beats raid, raid beats dungeon and
            // dungeon beats portal.
            String mentioned = folded.contains("hideout") || folded.contains("repaire") ? "hideout"
                    : folded.contains("raid") ? "raid"
                    : folded.contains("dungeon") || folded.contains("donjon") ? "dungeon"
                    : folded.contains("portal") || folded.contains("portail") ? "portal" : "";
            String context = currentActivity();
            // "the fire raid was cleared" counts while in a raid or up to 120 s after, but five
            // minutes after leaving gives nothing.
            if (!mentioned.isBlank() && (mentioned.equals(context)
                    || mentioned.equals(lastRelevantActivity) && now - lastRelevantActivityAtMs <= 120_000L)) {
                return mentioned;
            }
        }
        boolean genericBossVictory = folded.contains("boss defeated")
                || folded.contains("boss has been defeated") || folded.contains("defeated the boss")
                || folded.contains("boss defeat") || folded.contains("boss vaincu")
                || folded.contains("admin defeated")
                || folded.contains("admin has been defeated") || folded.contains("defeated the admin")
                || folded.contains("admin vaincu");
        if (!genericBossVictory) return "";
        // Terse combat lines can omit the activity; fall back to the current
        // or recently visited one.
        String current = currentActivity();
        if (!current.isBlank()) return current;
        // With no current activity, a recent one within 120 s is used, else nothing.
        return now - lastRelevantActivityAtMs <= 120_000L ? lastRelevantActivity : "";
    }

    /**
     * Matches only complete activity-completion phrases, not every activity name.
     * Status bars such as "Hideout status: ..." must remain protocol metadata.
     */
    static String explicitCompletionActivity(String folded) {
        // Checked in the order hideout, raid, dungeon, portal; the first matching phrase decides.
        if (folded == null || folded.isBlank()) return "";
        if (folded.contains("hideout completed") || folded.contains("hideout complete")
                || folded.contains("hideout has been completed") || folded.contains("completed the hideout")
                || folded.contains("hideout termine") || folded.contains("repaire termine")) return "hideout";
        if (folded.contains("raid completed") || folded.contains("raid complete")
                || folded.contains("raid has been completed") || folded.contains("completed the raid")
                || folded.contains("raid successful") || folded.contains("raid termine")
                || RAID_REWARD_COMPLETION.matcher(folded).matches()) return "raid";
        if (folded.contains("dungeon completed") || folded.contains("dungeon complete")
                || folded.contains("dungeon has been completed") || folded.contains("completed the dungeon")
                || folded.contains("donjon termine")
                || folded.matches(".*\\bdungeons?\\b.{0,64}\\b(?:successfully )?(?:completed|cleared|finished)\\b.*")
                || folded.matches(".*\\bdonjons?\\b.{0,64}\\b(?:termine|complete|reussi)\\b.*")) return "dungeon";
        if (folded.contains("portal completed") || folded.contains("portal complete")
                || folded.contains("portal has been completed") || folded.contains("completed the portal")
                || folded.contains("portail termine")) return "portal";
        Matcher reward = ACTIVITY_REWARD_COMPLETION.matcher(folded);
        // Only a whole-line reward sentence counts; its activity word is mapped by prefix, so
        // plurals match.
        if (reward.matches()) {
            String activity = reward.group(1).toLowerCase(Locale.ROOT);
            if (activity.startsWith("hideout") || activity.startsWith("repaire")) return "hideout";
            if (activity.startsWith("raid")) return "raid";
            if (activity.startsWith("dungeon") || activity.startsWith("donjon")) return "dungeon";
            if (activity.startsWith("portal") || activity.startsWith("portail")) return "portal";
        }
        return "";
    }

    /**
     * Picks the label from words in the line, not from the resolved activity; a generic defeat
     * naming no activity becomes admin_defeated or boss_defeated.
     */
    private static String completionSignal(String folded) {
        if (folded.contains("hideout") || folded.contains("repaire")) return "hideout_completed";
        if (folded.contains("raid")) return "raid_completed";
        if (folded.contains("dungeon") || folded.contains("donjon")) return "dungeon_completed";
        if (folded.contains("portal") || folded.contains("portail")) return "portal_completed";
        if (folded.contains("admin")) return "admin_defeated";
        return "boss_defeated";
    }

    /**
     * Decides from the opponent's displayed name whether it is the activity's
     * boss; the bridge's boss flag is a positive confirmation, except for
     * ordinary dungeon guardians.
     */
    private static boolean isBossForActivity(String activity, String opponent, boolean bridgeConfirmed) {
        // "dungeon guardian" in a dungeon is never a boss, even with the bridge flag; "guardian
        // boss" skips that rule and counts through the boss word.
        String name = fold(opponent);
        boolean ordinaryDungeonGuardian = activity.equals("dungeon")
                && name.matches(".*\\bguardians?\\b.*")
                && !name.contains("boss") && !name.contains("admin");
        if (ordinaryDungeonGuardian) return false;
        if (bridgeConfirmed) return true;
        if (name.contains("boss") || name.contains("raid master") || name.contains("maitre du raid")) return true;
        // In a hideout, a standalone admin word or an administrator title also marks the boss.
        return activity.equals("hideout") && (name.matches(".*\\badmin\\b.*")
                || name.contains("administrator") || name.contains("administrateur"));
    }

    private static boolean containsName(String message, String name) {
        // Plain case-insensitive substring test, not a word match; a blank name never matches.
        if (message == null || name == null || name.isBlank()) return false;
        return message.toLowerCase(Locale.ROOT).contains(name.toLowerCase(Locale.ROOT));
    }

    private static String fold(String value) {
        if (value == null) return "";
        // Decomposes accents, drops the marks, then lowercases: "Éclos Été" becomes "eclos ete";
        // null becomes empty.
        return Normalizer.normalize(value, Normalizer.Form.NFD)
                .replaceAll("\\p{M}+", "").toLowerCase(Locale.ROOT);
    }

    private static void clearBattle() {
        // Returns every battle field to the no-battle state, including battleEndedAt 0, which
        // allows the next battle to start.
        inBattle = false; battleId = null; opponentName = ""; bossConfirmed = false;
        startAccepted = false; selfFainted = false;
        opponentFainted = false;
        chatWon = null; pendingOutcome = null; chatForfeit = false;
        battleEndedAt = 0L; resultSent = false;
    }

    /**
     * One queued observation: identity fields are final, while times, proof, schedule and flags
     * change during rebasing and delivery.
     */
    private static final class PendingEvent {
        final String type; final String id; final com.google.gson.JsonObject metadata;
        final String ownerUuid; final String serverKey;
        /**
         * createdAtMs and observedAtMs are in server time and move together whenever they are
         * corrected or restamped.
         */
        final String activity; long createdAtMs; long observedAtMs;
        volatile String observationProof; volatile long nextAttemptAtMs;
        volatile boolean inFlight; volatile int attempts; volatile boolean serverTimed;
        /** Process-local expiry clock; server-time regressions cannot resurrect old observations. */
        long createdMonotonicMs;
        /** Snapshot revision that durably contains this event's latest mutation. */
        long persistRevision = Long.MAX_VALUE;

        PendingEvent(String type, String id, com.google.gson.JsonObject metadata,
                     String ownerUuid, String serverKey, String activity, long observedAtMs,
                     String observationProof, boolean serverTimed, long createdMonotonicMs) {
            this.type = type; this.id = id; this.metadata = metadata;
            // Null owner, server, activity and proof become empty strings.
            this.ownerUuid = ownerUuid == null ? "" : ownerUuid;
            this.serverKey = serverKey == null ? "" : serverKey;
            this.activity = activity == null ? "" : activity; this.createdAtMs = observedAtMs;
            this.observedAtMs = observedAtMs;
            this.observationProof = observationProof == null ? "" : observationProof;
            this.serverTimed = serverTimed;
            this.createdMonotonicMs = createdMonotonicMs;
        }

        /**
         * Same format as the pendingEvents keys, so a repeated type and id collide.
         */
        String key() { return type + ":" + id; }

        /** Creates an owned snapshot so the journal writer cannot observe live mutation. */
        PendingEvent frozenCopy() {
            // inFlight and persistRevision are not carried over; neither is written to the
            // journal.
            PendingEvent copy = new PendingEvent(type, id, metadata, ownerUuid, serverKey,
                    activity, observedAtMs, observationProof, serverTimed, createdMonotonicMs);
            copy.createdAtMs = createdAtMs; copy.nextAttemptAtMs = nextAttemptAtMs;
            copy.attempts = attempts; return copy;
        }

        /**
         * inFlight, createdMonotonicMs and persistRevision are not written, so a reload treats
         * every entry as idle and disk-recovered.
         */
        JsonObject toJson() {
            JsonObject json = new JsonObject(); json.addProperty("type", type);
            json.addProperty("id", id); json.add("metadata", metadata.deepCopy());
            json.addProperty("owner_uuid", ownerUuid); json.addProperty("server_key", serverKey);
            json.addProperty("activity", activity); json.addProperty("created_at_ms", createdAtMs);
            json.addProperty("observed_at_ms", observedAtMs); json.addProperty("observation_proof", observationProof);
            json.addProperty("server_timed", serverTimed);
            json.addProperty("next_attempt_at_ms", nextAttemptAtMs); json.addProperty("attempts", attempts);
            return json;
        }

        /**
         * Returns null for any row with a missing or mistyped required field, and the loader skips
         * such rows.
         */
        static PendingEvent fromJson(JsonObject json) {
            try {
                String type = json.get("type").getAsString();
                String id = json.get("id").getAsString();
                String owner = json.get("owner_uuid").getAsString();
                String server = json.get("server_key").getAsString();
                String activity = json.has("activity") ? json.get("activity").getAsString() : "";
                long observed = json.get("observed_at_ms").getAsLong();
                // owner_uuid must be exactly 32 characters, the hyphen-free form, and
                // observed_at_ms must be positive.
                if (type.length() > 64 || id.length() > 128 || owner.length() != 32
                        || server.length() > 255 || activity.length() > 32 || observed <= 0L) return null;
                com.google.gson.JsonObject metadata = json.has("metadata") && json.get("metadata").isJsonObject()
                        ? json.getAsJsonObject("metadata").deepCopy() : new com.google.gson.JsonObject();
                String proof = json.has("observation_proof") ? json.get("observation_proof").getAsString() : "";
                // Rows with a proof over 2,300 characters or metadata over 4,096 characters of
                // JSON text are rejected.
                if (proof.length() > 2_300
                        || metadata.toString().length() > 4_096) return null;
                // createdAtMs restarts equal to observed_at_ms, since created_at_ms is not read
                // back, and createdMonotonicMs is 0.
                PendingEvent event = new PendingEvent(type, id, metadata, owner, server, activity,
                        observed, proof,
                        json.has("server_timed") && json.get("server_timed").getAsBoolean(), 0L);
                event.nextAttemptAtMs = json.has("next_attempt_at_ms")
                        ? json.get("next_attempt_at_ms").getAsLong() : 0L;
                // attempts is clamped to the range 0 through 100.
                event.attempts = json.has("attempts") ? Math.max(0, Math.min(100, json.get("attempts").getAsInt())) : 0;
                return event;
            } catch (Exception ignored) { return null; }
        }

        /**
         * An event created at monotonic 5,000 and checked at 1,205,001 is 1,200,001 ms old and
         * expired.
         */
        boolean expired(long serverNowMs, long monotonicNowMs) {
            // The monotonic timeline is authoritative for observations made by
            // this process.
            if (createdMonotonicMs > 0L
                    && monotonicNowMs - createdMonotonicMs > EVENT_RETRY_TTL_MS) {
                return true;
            }
            // Disk-recovered observations expire by server time once they are
            // server-timed, 20 minutes after creation.
            return serverTimed && serverNowMs - createdAtMs > EVENT_RETRY_TTL_MS;
        }
    }
}
