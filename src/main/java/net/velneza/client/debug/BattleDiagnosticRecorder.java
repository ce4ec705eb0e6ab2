/*
 * Records a battle session as a JSONL file, one compact JSON event per line, written by a single
 * background thread that drains a bounded queue. startRecording opens the file, resets the shared
 * static counters, starts the writer and moves the state to ARMED. Packet, message, screen and
 * tournament hooks plus a per-tick snapshot then call recordEvent, which wraps each payload in a
 * common envelope and hands it to offerLine. stopAndSave enqueues a summary and then a stop
 * sentinel. The writer drains everything queued ahead of the sentinel, closes the file and returns
 * the state to IDLE, which is the only way a new recording can begin.
 */
package net.velneza.client.debug;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import java.io.BufferedWriter;
import java.io.IOException;
import java.lang.reflect.Array;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.Collection;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientLifecycleEvents;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents;
import net.fabricmc.fabric.api.client.rendering.v1.HudRenderCallback;
import net.fabricmc.loader.api.FabricLoader;
import net.velneza.client.phone.rendering.ModernRenderer;
import net.velneza.config.VelneZaConfig;
import net.velneza.pokevent.PokeventCobblemonBridge;
import net.velneza.tournament.TournamentBattleTracker;
import net.velneza.tournament.TournamentManager;
import net.velneza.util.LanguageUtil;
import net.minecraft.class_156;
import net.minecraft.class_2561;
import net.minecraft.class_310;
import net.minecraft.class_332;
import net.minecraft.class_9779;

/**
 * Battle diagnostics recorder.
 *
 * <p>
 * Packet hooks throughout the mod feed compact JSONL events into a bounded
 * asynchronous writer, keeping gameplay-thread work to snapshot creation plus
 * queue insertion.</p>
 */
public final class BattleDiagnosticRecorder {
    /**
     * IDLE means no file is open. ARMED means the file is open but no battle has been seen yet.
     * RECORDING is entered the first time a battle is detected. FINALIZING lasts from stopAndSave
     * until the writer thread finishes, and it still counts as active.
     */
    public enum State { IDLE, ARMED, RECORDING, FINALIZING }

    /**
     * Output is compact, with no pretty printing, so each event stays on one line, and
     * writerLoop's substring checks rely on the exact form "event":"…" with no spaces. HTML
     * escaping is disabled so characters such as '<' and '=' in the redaction markers stay
     * literal.
     */
    private static final Gson GSON = new GsonBuilder().disableHtmlEscaping().create();
    /**
     * Millisecond resolution in the system zone keeps file names distinct between recordings; a
     * clash would still fail because the file is opened with CREATE_NEW.
     */
    private static final DateTimeFormatter FILE_TIME = DateTimeFormatter
            .ofPattern("yyyy-MM-dd_HH-mm-ss-SSS", Locale.ROOT)
            .withZone(ZoneId.systemDefault());

    /**
     * 30 minutes, or 1,800,000 ms; tick stops the recording with reason "duration_limit" once
     * elapsed time reaches this.
     */
    private static final long MAX_DURATION_MS = 30L * 60L * 1000L;
    /**
     * 20 MiB, or 20,971,520 bytes, compared against estimatedBytes, which is counted when a line
     * is queued rather than when it is written.
     */
    private static final long MAX_BYTES = 20L * 1024L * 1024L;
    /**
     * After a battle end, server game messages are still kept for 12 s, and tick logs one
     * POST_END_WINDOW_COMPLETE marker when this window has passed.
     */
    private static final long POST_END_MESSAGE_WINDOW_MS = 12_000L;
    private static final int MAX_QUEUE_SIZE = 4096;
    /**
     * Sentinel compared with equals in writerLoop; Gson escapes control characters, so a
     * serialized event can never equal this string.
     */
    private static final String STOP_TOKEN = "\0VELNEZA_BATTLE_RECORDER_STOP\0";

    /**
     * Guards initialization, start, stop and the writer thread's final reset, so the state never
     * changes from IDLE to active and back in overlapping steps.
     */
    private static final Object LIFECYCLE_LOCK = new Object();
    private static volatile State state = State.IDLE;
    private static volatile Path currentFile;
    private static volatile Path lastSavedFile;
    private static volatile long startedAtMs;
    private static volatile long battleEndedAtMs;
    private static volatile boolean battleSeen;
    private static volatile boolean initialized;
    private static volatile String detectedBattleId = "";
    private static volatile String detectedFormat = "";
    private static volatile String lastEventType = "";
    /**
     * JSON text of the last snapshot written; tick compares against it so only changed snapshots
     * become BATTLE_STATE_CHANGED events.
     */
    private static volatile String lastSnapshotFingerprint = "";
    private static volatile boolean postEndWindowLogged;
    private static volatile BlockingQueue<String> writeQueue;
    private static volatile Thread writerThread;
    private static final AtomicLong sequence = new AtomicLong();
    private static final AtomicLong estimatedBytes = new AtomicLong();
    private static final AtomicInteger eventCount = new AtomicInteger();
    private static final AtomicInteger droppedEvents = new AtomicInteger();
    /**
     * Touched only from tick on the client tick thread and never reset by startRecording, so the
     * every-fifth-tick phase carries over between recordings.
     */
    private static int snapshotTick;

    private BattleDiagnosticRecorder() {}

    /**
     * Only the first call registers the handlers. The flag is set under the lock and the
     * registration happens outside it, so a second call returns before registering anything twice.
     */
    public static void initialize() {
        synchronized (LIFECYCLE_LOCK) {
            if (initialized) return;
            initialized = true;
        }
        ClientTickEvents.END_CLIENT_TICK.register(BattleDiagnosticRecorder::tick);
        ClientPlayConnectionEvents.DISCONNECT.register((handler, client) -> stopAndSave("disconnect"));
        ClientLifecycleEvents.CLIENT_STOPPING.register(client -> stopAndSave("client_stopping"));
        HudRenderCallback.EVENT.register(BattleDiagnosticRecorder::renderHud);
    }

    public static State getState() { return state; }
    public static boolean isActive() { return state != State.IDLE; }
    public static int getEventCount() { return eventCount.get(); }
    public static int getDroppedEvents() { return droppedEvents.get(); }
    public static String getDetectedBattleId() { return detectedBattleId; }
    public static String getDetectedFormat() { return detectedFormat; }
    public static String getLastEventType() { return lastEventType; }
    public static Path getCurrentFile() { return currentFile; }
    public static Path getLastSavedFile() { return lastSavedFile; }
    /**
     * Returns 0 while no recording has a start time, because both startRecording failures and the
     * writer's final reset put startedAtMs back to 0.
     */
    public static long getElapsedMs() {
        if (startedAtMs <= 0L) return 0L;
        return Math.max(0L, System.currentTimeMillis() - startedAtMs);
    }

    /**
     * Falls back to the working directory when there is no client instance or its field_1697 is
     * null.
     */
    public static Path getOutputDirectory() {
        class_310 client = class_310.method_1551();
        Path root = client != null && client.field_1697 != null
                ? client.field_1697.toPath()
                : Path.of(".");
        return root.resolve("logs").resolve("velneza").resolve("battle-recordings");
    }

    /**
     * Returns false without side effects unless the state is IDLE. Only one recording can exist at
     * a time, since the state leaves IDLE here and returns to IDLE only in writerLoop or
     * resetStateAfterFailure.
     */
    public static boolean startRecording() {
        synchronized (LIFECYCLE_LOCK) {
            if (state != State.IDLE) return false;

            try {
                Path directory = getOutputDirectory();
                Files.createDirectories(directory);
                Path file = directory.resolve("battle-recording-"
                        + FILE_TIME.format(Instant.now()) + ".jsonl");
                // CREATE_NEW throws if the name already exists, which lands in the IOException
                // branch and reports failure instead of overwriting an earlier recording.
                BufferedWriter writer = Files.newBufferedWriter(
                        file,
                        StandardCharsets.UTF_8,
                        StandardOpenOption.CREATE_NEW,
                        StandardOpenOption.WRITE);
                BlockingQueue<String> queue = new ArrayBlockingQueue<>(MAX_QUEUE_SIZE);

                // All shared counters and detected values are reset before the state becomes
                // ARMED, so the first event gets seq 1 and no battle id is left over from a
                // previous recording.
                currentFile = file;
                writeQueue = queue;
                startedAtMs = System.currentTimeMillis();
                battleEndedAtMs = 0L;
                battleSeen = false;
                detectedBattleId = "";
                detectedFormat = "";
                lastEventType = "";
                lastSnapshotFingerprint = "";
                postEndWindowLogged = false;
                sequence.set(0L);
                estimatedBytes.set(0L);
                eventCount.set(0);
                droppedEvents.set(0);
                // This must come before the first recordEvent call, because recordEvent does
                // nothing while the state is IDLE.
                state = State.ARMED;

                // The thread is a daemon so a recording that is never stopped does not keep the
                // JVM alive; the writer, queue and file are passed in directly rather than read
                // back from the static fields.
                writerThread = new Thread(() -> writerLoop(writer, queue, file),
                        "VelneZa-BattleRecorder");
                writerThread.setDaemon(true);
                writerThread.start();

                JsonObject metadata = new JsonObject();
                metadata.addProperty("schema", 1);
                metadata.addProperty("minecraft", safeModVersion("minecraft"));
                metadata.addProperty("velneza", safeModVersion("velneza"));
                metadata.addProperty("cobblemon", safeModVersion("cobblemon"));
                metadata.addProperty("java", System.getProperty("java.version", "unknown"));
                metadata.addProperty("locale", Locale.getDefault().toLanguageTag());
                metadata.addProperty("werewolf_mode", isWerewolfMode());
                class_310 client = class_310.method_1551();
                if (client != null && client.field_1724 != null) {
                    metadata.addProperty("local_player", client.field_1724.method_5477().getString());
                    metadata.addProperty("local_uuid", client.field_1724.method_5845());
                }
                // Metadata and the start snapshot are both critical, so a full queue evicts older
                // lines rather than dropping these.
                recordEvent("RECORDER", "RECORDING_STARTED", metadata, true);
                snapshotNow("START_SNAPSHOT");

                notifyPlayer("§aBattle recording started. §7Start the battle, then use Stop & Save.",
                        "§aEnregistrement de combat démarré. §7Lance le combat puis utilise Arrêter et sauvegarder.");
                return true;
            } catch (IOException exception) {
                // Failures can only come from creating the directory or opening the file, which
                // happens before any shared field is touched, so the reset just restates IDLE and
                // the writer thread is never started.
                resetStateAfterFailure();
                notifyPlayer("§cUnable to create the battle recording: §f" + exception.getMessage(),
                        "§cImpossible de créer l’enregistrement : §f" + exception.getMessage());
                return false;
            }
        }
    }

    /**
     * Setting FINALIZING first makes repeated calls return early. The summary is recorded while
     * the state still counts as active, and the sentinel goes last so the writer flushes every
     * line queued ahead of it. The state only returns to IDLE when writerLoop exits.
     */
    public static void stopAndSave(String reason) {
        synchronized (LIFECYCLE_LOCK) {
            if (state == State.IDLE || state == State.FINALIZING) return;
            state = State.FINALIZING;
            JsonObject summary = buildSummary(reason == null ? "manual" : reason);
            recordEvent("RECORDER", "RECORDING_SUMMARY", summary, true);
            offerLine(STOP_TOKEN, true);
        }
    }

    /**
     * Unlike tick, this always writes a snapshot, even an unchanged one, and it updates the
     * fingerprint so the next tick does not repeat the same state as a change.
     */
    public static void snapshotNow(String reason) {
        if (!isActive()) return;
        class_310 client = class_310.method_1551();
        if (client == null) return;
        JsonObject snapshot = buildBattleSnapshot(client);
        snapshot.addProperty("reason", reason == null ? "manual" : reason);
        String fingerprint = GSON.toJson(snapshot);
        lastSnapshotFingerprint = fingerprint;
        recordEvent("BATTLE_STATE", "BATTLE_SNAPSHOT", snapshot, true);
    }

    /**
     * The event type is matched by substring. Any type containing INITIALIZE marks a battle as
     * seen, promotes ARMED to RECORDING, reads the id and format by reflection and clears a
     * previous end time. A type containing END_BEFORE starts the post-end message window.
     */
    public static void recordBattlePacket(String eventType, Object packet) {
        if (!isActive()) return;
        String type = eventType == null ? "BATTLE_PACKET" : eventType;

        JsonObject payload = new JsonObject();
        payload.addProperty("packet_class", packet == null ? "null" : packet.getClass().getName());
        payload.add("packet", diagnosticValue(packet, 0));

        if (type.contains("INITIALIZE")) {
            battleSeen = true;
            if (state == State.ARMED) {
                state = State.RECORDING;
            }
            String battleId = stringValue(invokeAny(packet, "getBattleId"));
            String format = stringValue(invokeAny(packet, "getBattleFormat"));
            // Blank reflective results leave earlier values in place; a packet without getBattleId
            // yields "" through stringValue.
            if (!battleId.isBlank()) detectedBattleId = battleId;
            if (!format.isBlank()) detectedFormat = format;
            battleEndedAtMs = 0L;
            postEndWindowLogged = false;
        } else if (type.contains("END_BEFORE")) {
            battleSeen = true;
            battleEndedAtMs = System.currentTimeMillis();
        }

        recordEvent("COBBLEMON_PACKET", type, payload, true);
    }

    /**
     * Messages are ignored until a battle has been seen. After an end, a message is kept while at
     * most 12,000 ms have passed: with the end at 100,000 ms, one at 112,000 is kept and one at
     * 112,001 is dropped.
     */
    public static void recordServerGameMessage(String message, boolean overlay) {
        if (!isActive() || !battleSeen || message == null || message.isBlank()) return;
        long now = System.currentTimeMillis();
        if (battleEndedAtMs > 0L && now - battleEndedAtMs > POST_END_MESSAGE_WINDOW_MS) {
            return;
        }
        JsonObject payload = new JsonObject();
        payload.addProperty("overlay", overlay);
        payload.addProperty("text", sanitize(message, 4096));
        recordEvent("MINECRAFT_GAME_MESSAGE", "SERVER_GAME_MESSAGE", payload, false);
    }

    /**
     * Before any battle is seen, a transition is only kept if the previous or requested screen
     * class name contains "battle" in any letter case; after that, every transition is kept.
     */
    public static void recordScreenTransition(Object requestedScreen) {
        if (!isActive()) return;
        class_310 client = class_310.method_1551();
        String previous = client != null && client.field_1755 != null
                ? client.field_1755.getClass().getName()
                : "none";
        String requested = requestedScreen == null ? "none" : requestedScreen.getClass().getName();
        if (!battleSeen
                && !previous.toLowerCase(Locale.ROOT).contains("battle")
                && !requested.toLowerCase(Locale.ROOT).contains("battle")) {
            return;
        }
        JsonObject payload = new JsonObject();
        payload.addProperty("previous", previous);
        payload.addProperty("requested", requested);
        recordEvent("MINECRAFT_SCREEN", "SCREEN_TRANSITION", payload, false);
    }

    /**
     * Null strings become "" and null sets become empty arrays, so the submission always has the
     * same keys.
     */
    public static void recordTournamentSubmission(boolean won, String source, String battleId,
            Set<String> allyUuids, Set<String> allies, Set<String> opponentUuids, Set<String> opponents) {
        if (!isActive()) return;
        JsonObject payload = new JsonObject();
        payload.addProperty("local_won", won);
        payload.addProperty("verdict_source", source == null ? "" : source);
        payload.addProperty("battle_id", battleId == null ? "" : battleId);
        payload.add("ally_uuids", strings(allyUuids));
        payload.add("allies", strings(allies));
        payload.add("opponent_uuids", strings(opponentUuids));
        payload.add("opponents", strings(opponents));
        recordEvent("TOURNAMENT", "TOURNAMENT_RESULT_SUBMISSION", payload, true);
    }

    /**
     * The response body goes through sanitize, so header-like session keys and bearer tokens are
     * masked and the body is cut to 4096 characters.
     */
    public static void recordTournamentResponse(int statusCode, String responseBody) {
        if (!isActive()) return;
        JsonObject payload = new JsonObject();
        payload.addProperty("http_status", statusCode);
        payload.addProperty("response", sanitize(responseBody, 4096));
        recordEvent("TOURNAMENT", "TOURNAMENT_RESULT_RESPONSE", payload, true);
    }

    /**
     * Any failure, including from the class_156 call, is reported to the player rather than thrown
     * to the caller.
     */
    public static void openOutputDirectory() {
        try {
            Path directory = getOutputDirectory();
            Files.createDirectories(directory);
            class_156.method_668().method_672(directory.toFile());
        } catch (Throwable exception) {
            notifyPlayer("§cUnable to open folder: §f" + exception.getMessage(),
                    "§cImpossible d’ouvrir le dossier : §f" + exception.getMessage());
        }
    }

    /**
     * Runs at the end of every client tick. The duration and size limits are checked before
     * anything else so an over-limit recording stops at once. Full snapshots are built only every
     * fifth tick, and not at all while finalizing.
     */
    private static void tick(class_310 client) {
        if (!isActive()) return;
        long elapsed = getElapsedMs();
        if (elapsed >= MAX_DURATION_MS) {
            stopAndSave("duration_limit");
            return;
        }
        if (estimatedBytes.get() >= MAX_BYTES) {
            stopAndSave("size_limit");
            return;
        }
        // The counter advances before the FINALIZING check, so ticks during finalization still
        // shift the phase.
        if (++snapshotTick % 5 != 0 || state == State.FINALIZING) return;

        JsonObject snapshot = buildBattleSnapshot(client);
        // A snapshot showing an active battle counts as seeing a battle even if no INITIALIZE
        // packet was recorded.
        boolean activeBattle = snapshot.has("active") && snapshot.get("active").getAsBoolean();
        if (activeBattle) {
            battleSeen = true;
            if (state == State.ARMED) {
                state = State.RECORDING;
            }
        }
        String fingerprint = GSON.toJson(snapshot);
        if (!fingerprint.equals(lastSnapshotFingerprint)) {
            lastSnapshotFingerprint = fingerprint;
            recordEvent("BATTLE_STATE", "BATTLE_STATE_CHANGED", snapshot, false);
        }

        // The flag makes the marker appear at most once per battle end; a new INITIALIZE clears
        // both the end time and the flag.
        if (battleEndedAtMs > 0L
                && !postEndWindowLogged
                && System.currentTimeMillis() - battleEndedAtMs >= POST_END_MESSAGE_WINDOW_MS) {
            postEndWindowLogged = true;
            JsonObject payload = new JsonObject();
            payload.addProperty("window_ms", POST_END_MESSAGE_WINDOW_MS);
            recordEvent("RECORDER", "POST_END_WINDOW_COMPLETE", payload, true);
        }
    }

    /**
     * Without a local player the snapshot holds only the screen and active=false. Without an
     * active battle it adds the tournament snapshots and stops. As a side effect, a non-blank
     * battle id from the sides updates detectedBattleId.
     */
    private static JsonObject buildBattleSnapshot(class_310 client) {
        JsonObject root = new JsonObject();
        root.addProperty("screen", client != null && client.field_1755 != null
                ? client.field_1755.getClass().getName()
                : "none");

        if (client == null || client.field_1724 == null) {
            root.addProperty("active", false);
            return root;
        }

        String selfName = client.field_1724.method_5477().getString();
        Object activeBattle = PokeventCobblemonBridge.getActiveBattle();
        root.addProperty("active", activeBattle != null);
        root.addProperty("local_player", selfName);
        root.addProperty("battle_id", PokeventCobblemonBridge.getActiveBattleId());
        root.addProperty("participant", PokeventCobblemonBridge.isParticipantInActiveBattle(selfName));
        if (activeBattle == null) {
            root.add("tournament_tracker", TournamentBattleTracker.diagnosticSnapshot());
            root.add("tournament_match", TournamentManager.diagnosticSnapshot());
            return root;
        }

        PokeventCobblemonBridge.BattleSides sides = PokeventCobblemonBridge.getActiveBattleSides(selfName);
        if (sides != null) {
            root.add("allies", participants(sides.allies()));
            root.add("opponents", participants(sides.opponents()));
            if (sides.battleId() != null && !sides.battleId().isBlank()) {
                detectedBattleId = sides.battleId();
            }
        }

        root.addProperty("allied_side_defeated",
                PokeventCobblemonBridge.isLocalSideDefeatedInActiveBattle(selfName));
        root.addProperty("opponent_side_defeated",
                PokeventCobblemonBridge.isOpponentSideDefeatedInActiveBattle(selfName));

        PokeventCobblemonBridge.ActiveBattleState battleState =
                PokeventCobblemonBridge.getActiveBattleState();
        if (battleState != null) {
            // Null lists become empty arrays through activePokemon, and a null pending request
            // list is reported as 0.
            root.addProperty("must_choose", battleState.mustChoose);
            root.add("local_active_pokemon", activePokemon(battleState.playerActive));
            root.add("opponent_active_pokemon", activePokemon(battleState.opponentActive));
            root.add("local_party", activePokemon(battleState.playerParty));
            root.addProperty("pending_action_requests", battleState.pendingRequests == null
                    ? 0 : battleState.pendingRequests.size());
        }

        root.add("tournament_tracker", TournamentBattleTracker.diagnosticSnapshot());
        root.add("tournament_match", TournamentManager.diagnosticSnapshot());
        return root;
    }

    /**
     * Built while the state is FINALIZING; the counts therefore exclude the summary event itself,
     * which recordEvent counts right after.
     */
    private static JsonObject buildSummary(String reason) {
        JsonObject summary = new JsonObject();
        summary.addProperty("reason", reason);
        summary.addProperty("duration_ms", getElapsedMs());
        summary.addProperty("battle_seen", battleSeen);
        summary.addProperty("battle_id", detectedBattleId);
        summary.addProperty("format", detectedFormat);
        summary.addProperty("events", eventCount.get());
        summary.addProperty("dropped_events", droppedEvents.get());
        summary.addProperty("estimated_bytes", estimatedBytes.get());
        summary.addProperty("last_event", lastEventType);
        class_310 client = class_310.method_1551();
        if (client != null) summary.add("final_snapshot", buildBattleSnapshot(client));
        return summary;
    }

    /**
     * Every line gets the same envelope: seq, wall and elapsed time, calling thread, source, event
     * and the battle id known at call time. Events recorded before the id is detected carry "".
     * Nothing is written while IDLE, and a null payload becomes {}.
     */
    private static void recordEvent(String source, String eventType, JsonObject payload, boolean critical) {
        if (!isActive()) return;
        JsonObject event = new JsonObject();
        event.addProperty("seq", sequence.incrementAndGet());
        event.addProperty("wall_time", Instant.now().toString());
        event.addProperty("elapsed_ms", getElapsedMs());
        event.addProperty("thread", Thread.currentThread().getName());
        event.addProperty("source", source);
        event.addProperty("event", eventType);
        event.addProperty("battle_id", detectedBattleId);
        event.add("payload", payload == null ? new JsonObject() : payload);
        lastEventType = eventType;
        eventCount.incrementAndGet();
        offerLine(GSON.toJson(event), critical);
    }

    /**
     * Bytes are estimated as the UTF-8 length plus one for the newline and are counted even when
     * the line is then dropped. If a routine line meets a full queue it is dropped and counted. A
     * critical line evicts the oldest queued line, counted as one drop, and adds a second drop
     * only if another thread fills the freed slot first.
     */
    private static void offerLine(String line, boolean critical) {
        BlockingQueue<String> queue = writeQueue;
        if (queue == null || line == null) return;
        estimatedBytes.addAndGet(line.getBytes(StandardCharsets.UTF_8).length + 1L);
        if (queue.offer(line)) return;
        droppedEvents.incrementAndGet();
        // Routine events are dropped when the queue is full.
        // Critical events make room by evicting the oldest queued line.
        if (critical) {
            queue.poll();
            if (!queue.offer(line)) droppedEvents.incrementAndGet();
        }
    }

    /**
     * Blocks on take, so it only wakes when a line arrives. Lines whose event starts with
     * RECORDING_, BATTLE_INITIALIZE, BATTLE_END or BATTLE_FAINT are flushed at once; others are
     * flushed when at least 1000 ms have passed since the last flush, so an idle queue can leave
     * up to that much unflushed until the next line or the sentinel.
     */
    private static void writerLoop(BufferedWriter writer, BlockingQueue<String> queue, Path file) {
        long lastFlush = System.currentTimeMillis();
        try (writer) {
            while (true) {
                String line = queue.take();
                if (STOP_TOKEN.equals(line)) {
                    writer.flush();
                    break;
                }
                writer.write(line);
                writer.newLine();
                long now = System.currentTimeMillis();
                boolean critical = line.contains("\"event\":\"RECORDING_")
                        || line.contains("\"event\":\"BATTLE_INITIALIZE")
                        || line.contains("\"event\":\"BATTLE_END")
                        || line.contains("\"event\":\"BATTLE_FAINT");
                if (critical || now - lastFlush >= 1000L) {
                    writer.flush();
                    lastFlush = now;
                }
            }
        } catch (InterruptedException interrupted) {
            // Restores the interrupt flag; the finally block still closes the file and reports it
            // as saved.
            Thread.currentThread().interrupt();
        } catch (IOException exception) {
            notifyPlayer("§cBattle recording write error: §f" + exception.getMessage(),
                    "§cErreur d’écriture de l’enregistrement : §f" + exception.getMessage());
        } finally {
            // Runs under the lifecycle lock on every exit path, including write errors, so the
            // recorder always returns to IDLE and startRecording becomes possible again.
            synchronized (LIFECYCLE_LOCK) {
                lastSavedFile = file;
                currentFile = null;
                writeQueue = null;
                writerThread = null;
                startedAtMs = 0L;
                state = State.IDLE;
            }
            notifyPlayer("§aBattle recording saved: §f" + file.toAbsolutePath(),
                    "§aEnregistrement sauvegardé : §f" + file.toAbsolutePath());
        }
    }

    /**
     * Null lists give an empty array and null entries are skipped; name and uuid are written as
     * returned.
     */
    private static JsonArray participants(List<PokeventCobblemonBridge.BattleParticipant> values) {
        JsonArray array = new JsonArray();
        if (values == null) return array;
        for (PokeventCobblemonBridge.BattleParticipant participant : values) {
            if (participant == null) continue;
            JsonObject item = new JsonObject();
            item.addProperty("name", participant.name());
            item.addProperty("uuid", participant.uuid());
            array.add(item);
        }
        return array;
    }

    /**
     * A null pokemon uuid is written as "", while the other fields are passed to Gson as they are.
     */
    private static JsonArray activePokemon(List<PokeventCobblemonBridge.ActiveBattlePokemonInfo> values) {
        JsonArray array = new JsonArray();
        if (values == null) return array;
        for (PokeventCobblemonBridge.ActiveBattlePokemonInfo pokemon : values) {
            if (pokemon == null) continue;
            JsonObject item = new JsonObject();
            item.addProperty("uuid", pokemon.uuid == null ? "" : pokemon.uuid.toString());
            item.addProperty("name", pokemon.name);
            item.addProperty("species", pokemon.species);
            item.addProperty("level", pokemon.level);
            item.addProperty("hp", pokemon.hp);
            item.addProperty("max_hp", pokemon.maxHp);
            item.addProperty("status", pokemon.status);
            item.addProperty("pnx", pokemon.pnx);
            item.addProperty("fainted", pokemon.isFainted);
            array.add(item);
        }
        return array;
    }

    private static JsonArray strings(Collection<String> values) {
        JsonArray array = new JsonArray();
        if (values != null) values.forEach(value -> array.add(value == null ? "" : value));
        return array;
    }

    /**
     * Turns an arbitrary packet into bounded JSON. Values below depth 4 are expanded, and deeper
     * ones are stringified and cut to 512 characters. Maps, collections and arrays are capped at
     * 32 entries, text values are shown in plain and raw form, and other objects are probed
     * through a fixed list of accessor names.
     */
    private static JsonElement diagnosticValue(Object value, int depth) {
        if (value == null) return JsonNull.INSTANCE;
        if (depth > 4) return new JsonPrimitive(sanitize(String.valueOf(value), 512));
        if (value instanceof JsonElement element) return element.deepCopy();
        if (value instanceof Number number) return new JsonPrimitive(number);
        if (value instanceof Boolean bool) return new JsonPrimitive(bool);
        if (value instanceof Character character) return new JsonPrimitive(character);
        if (value instanceof CharSequence || value instanceof UUID || value instanceof Enum<?>) {
            return new JsonPrimitive(sanitize(String.valueOf(value), 2048));
        }
        if (value instanceof class_2561 text) {
            JsonObject result = new JsonObject();
            result.addProperty("plain", sanitize(text.getString(), 4096));
            result.addProperty("raw", sanitize(text.toString(), 4096));
            return result;
        }
        if (value instanceof Map<?, ?> map) {
            JsonObject result = new JsonObject();
            int count = 0;
            for (Map.Entry<?, ?> entry : map.entrySet()) {
                // The check comes before the increment takes effect, so exactly the first 32
                // entries in iteration order are kept.
                if (count++ >= 32) break;
                result.add(sanitize(String.valueOf(entry.getKey()), 128),
                        diagnosticValue(entry.getValue(), depth + 1));
            }
            return result;
        }
        if (value instanceof Collection<?> collection) {
            JsonArray result = new JsonArray();
            int count = 0;
            for (Object item : collection) {
                if (count++ >= 32) break;
                result.add(diagnosticValue(item, depth + 1));
            }
            return result;
        }
        if (value.getClass().isArray()) {
            JsonArray result = new JsonArray();
            int length = Math.min(Array.getLength(value), 32);
            for (int i = 0; i < length; i++) {
                result.add(diagnosticValue(Array.get(value, i), depth + 1));
            }
            return result;
        }

        JsonObject result = new JsonObject();
        result.addProperty("class", value.getClass().getName());
        String[] accessors = {
                "getBattleId", "getBattleFormat", "getSide1", "getSide2",
                "getActors", "getUuid", "getDisplayName", "getShowdownId",
                "getActivePokemon", "getType", "getPnx", "getNewHealth",
                "getNewMaxHealth", "getNewPokemon", "getRealPokemon",
                "isAlly", "getMessages", "getProperties", "getAspects",
                "getStatus", "getHpValue", "getMaxHp", "isFlatHp",
                "getStatChanges"
        };
        int added = 0;
        for (String accessor : accessors) {
            Object nested = invokeAny(value, accessor);
            // Skipping null results and accessors that return the object itself avoids empty keys
            // and recursion into the same object.
            if (nested == null || nested == value) continue;
            result.add(propertyName(accessor), diagnosticValue(nested, depth + 1));
            added++;
        }
        // An object for which none of the listed accessors returned a usable value would otherwise
        // serialize as just its class name.
        if (added == 0) {
            // No known accessor returned a value: fall back to toString().
            result.addProperty("value", sanitize(String.valueOf(value), 2048));
        }
        return result;
    }

    /**
     * Tries each name in turn and returns the first successful zero-argument call. Every
     * exception, including one thrown inside the invoked method, is swallowed, so a null return
     * means either no such method or a failure.
     */
    private static Object invokeAny(Object target, String... names) {
        if (target == null) return null;
        for (String name : names) {
            try {
                Method method = target.getClass().getMethod(name);
                if (method.getParameterCount() != 0 || !Modifier.isPublic(method.getModifiers())) continue;
                return method.invoke(target);
            } catch (Throwable ignored) {
                // Different objects expose different subsets of these
                // accessors; a missing one is expected.
            }
        }
        return null;
    }

    /**
     * Strips a get or is prefix and lowercases the next letter, so "getBattleId" becomes
     * "battleId" and "isAlly" becomes "ally"; a bare prefix such as "get" comes back unchanged.
     */
    private static String propertyName(String accessor) {
        String name = accessor.startsWith("get")
                ? accessor.substring(3)
                : accessor.startsWith("is") ? accessor.substring(2) : accessor;
        if (name.isEmpty()) return accessor;
        return Character.toLowerCase(name.charAt(0)) + name.substring(1);
    }

    private static String stringValue(Object value) {
        return value == null ? "" : sanitize(String.valueOf(value), 512);
    }

    /**
     * Redaction runs before truncation, so the limit applies to the masked text. Text longer than
     * maxLength is cut and gets an ellipsis, so with a limit of 4, "abcdef" becomes "abcd…".
     */
    private static String sanitize(String value, int maxLength) {
        if (value == null) return "";
        String clean = value
                .replaceAll("(?i)X-Session-Key\\s*[:=]\\s*[^,\\s}]+", "X-Session-Key=<redacted>")
                .replaceAll("(?i)Bearer\\s+[A-Za-z0-9._~+/=-]+", "Bearer <redacted>");
        if (clean.length() <= maxLength) return clean;
        return clean.substring(0, maxLength) + "…";
    }

    /**
     * A mod id that is not loaded gives "unknown".
     */
    private static String safeModVersion(String id) {
        return FabricLoader.getInstance().getModContainer(id)
                .map(container -> container.getMetadata().getVersion().getFriendlyString())
                .orElse("unknown");
    }

    /**
     * Any failure reading the config, including an unloaded config, reports false so the start
     * metadata is still written.
     */
    private static boolean isWerewolfMode() {
        try {
            return VelneZaConfig.get().werewolfMode;
        } catch (Throwable ignored) {
            return false;
        }
    }

    /**
     * Can be called from the writer thread, so the message is handed to the client through
     * execute. The language is chosen when the task runs, and the message is quietly lost if there
     * is no player at that moment.
     */
    private static void notifyPlayer(String english, String french) {
        class_310 client = class_310.method_1551();
        if (client == null) return;
        client.execute(() -> {
            if (client.field_1724 == null) return;
            boolean en = LanguageUtil.isEnglish();
            client.field_1724.method_7353(class_2561.method_43470("§8[§bBattle REC§8] §r"
                    + (en ? english : french)), false);
        });
    }

    /**
     * Called only by startRecording while it holds the lifecycle lock.
     */
    private static void resetStateAfterFailure() {
        currentFile = null;
        writeQueue = null;
        writerThread = null;
        startedAtMs = 0L;
        state = State.IDLE;
    }

    /**
     * Drawn only while active, with a player present and client.field_1690.field_1842 not set. The
     * clock shows minutes and seconds from elapsed time, so 125 s reads "02:05". The panel width
     * is the label width plus 14, and its top sits 58 pixels above method_4502 but never above
     * y=8.
     */
    private static void renderHud(class_332 context, class_9779 tickCounter) {
        if (!isActive()) return;
        class_310 client = class_310.method_1551();
        if (client == null || client.field_1724 == null || client.field_1690.field_1842) return;
        String status = switch (state) {
            case ARMED -> "ARMED";
            case RECORDING -> "REC";
            case FINALIZING -> "SAVING";
            default -> "";
        };
        long seconds = getElapsedMs() / 1000L;
        String clock = String.format(Locale.ROOT, "%02d:%02d", seconds / 60L, seconds % 60L);
        String label = "§c● §fBATTLE " + status + " §7" + clock + " · " + eventCount.get();
        int width = client.field_1772.method_1727(label) + 14;
        int x = 8;
        int y = Math.max(8, client.method_22683().method_4502() - 58);
        ModernRenderer.drawGlassRect(context, x, y, width, 18, 5, 0xD0121218);
        context.method_25294(x + 1, y + 2, x + 3, y + 16, 0xFFFF4040);
        context.method_25303(client.field_1772, label, x + 8, y + 5, 0xFFFFFFFF);
    }
}
