/*
 * Turns local note presses into sound and batched network packets, and plays notes that other
 * senders broadcast. A local note is checked against the held instrument and a per-second cap,
 * tied to the current performance, played through InstrumentSoundEngine now or at a server time,
 * and queued in OUTGOING. tick then sends the queue as INSTRUMENT_NOTES packets of up to 24 notes,
 * at least 40 ms apart, each with a rising seq. LOCAL_GENERATION and performanceId let scheduled
 * local audio detect that its performance has ended. Remote batches are deduplicated by seq per
 * sender and performance in REMOTE_SEQUENCES, and removing a key there silences remote audio still
 * pending.
 */
package net.velneza.instrument;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.Locale;
import java.util.Map;
import java.util.Queue;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

import net.velneza.items.ItemBackendClient;
import net.minecraft.class_1657;
import net.minecraft.class_243;
import net.minecraft.class_2561;
import net.minecraft.class_310;
import net.minecraft.class_742;

public final class InstrumentManager {
    /**
     * Remote senders farther than this are ignored; onRemoteNotes compares the squared value, 625,
     * against method_5858.
     */
    public static final double MAX_DISTANCE = 25.0;
    /**
     * Minimum gap between outgoing packets, checked in tick against lastFlushAt.
     */
    private static final long FLUSH_INTERVAL_MS = 40L;
    /**
     * Used both ways: flush packs at most 24 notes per packet and leaves the rest for later, and
     * onRemoteNotes drops any incoming batch larger than 24.
     */
    private static final int MAX_BATCH_NOTES = 24;
    /**
     * Note-ons beyond 320 in one 1000 ms window are refused; note-offs never touch the counter.
     */
    private static final int MAX_LOCAL_NOTES_PER_SECOND = 320;
    /**
     * Filled by playLocalNote and stopLocalMidiNoteAt, drained by flush, emptied by
     * endPerformance.
     */
    private static final Queue<QueuedNote> OUTGOING = new ConcurrentLinkedQueue<>();
    /**
     * Maps normalized sender plus ":" plus performance id to the highest seq accepted; the key's
     * presence also gates remote audio that is still scheduled.
     */
    private static final Map<String, Integer> REMOTE_SEQUENCES = new ConcurrentHashMap<>();
    /**
     * One daemon thread that only waits out delays; the playback itself is handed back through
     * client.execute in scheduleAudio.
     */
    private static final ScheduledThreadPoolExecutor AUDIO_SCHEDULER = new ScheduledThreadPoolExecutor(1, task -> {
        Thread thread = new Thread(task, "VelneZa-Band-Audio");
        thread.setDaemon(true);
        thread.setPriority(Thread.NORM_PRIORITY + 1);
        return thread;
    });
    /**
     * Bumped by endPerformance; local callbacks capture the value when scheduled and do nothing if
     * it has changed.
     */
    private static final AtomicLong LOCAL_GENERATION = new AtomicLong();
    /**
     * An empty id means no performance is running; every check uses isBlank.
     */
    private static String performanceId = "";
    private static InstrumentType performanceInstrument;
    private static String performancePreset = "studio";
    private static boolean midiPerformance;
    /**
     * Last seq sent; reset to 0 for each new performance, so its first packet carries 1.
     */
    private static int sequence;
    private static long lastFlushAt;
    /**
     * Start of the current one-second rate window; localWindowNotes counts note-ons in it and
     * warnedRateLimit limits the warning to once per window.
     */
    private static long localWindowStartedAt;
    private static int localWindowNotes;
    private static boolean warnedRateLimit;

    static {
        // The thread exits after 30 s idle and a new one is made on the next schedule; cancelled
        // tasks leave the queue at once.
        AUDIO_SCHEDULER.setRemoveOnCancelPolicy(true);
        AUDIO_SCHEDULER.setKeepAliveTime(30L, TimeUnit.SECONDS);
        AUDIO_SCHEDULER.allowCoreThreadTimeOut(true);
    }

    private InstrumentManager() {
    }

    public static InstrumentType heldInstrument(class_1657 player) {
        return InstrumentEquipmentClient.held(player);
    }

    /**
     * The voice slot equals the note, with no server time and no MIDI flag.
     */
    public static boolean playLocalNote(int midiNote, int velocity) {
        return playLocalNote(midiNote, velocity, midiNote, 0L, false);
    }

    public static boolean playLocalMidiNote(int sourceKey, int midiNote, int velocity) {
        return playLocalMidiNoteAt(sourceKey, midiNote, velocity, 0L);
    }

    public static boolean playLocalMidiNoteAt(int sourceKey, int midiNote, int velocity, long playAtServerMs) {
        return playLocalMidiNoteAt(sourceKey, midiNote, velocity, playAtServerMs, false);
    }

    /**
     * sourceKey is clamped into 0..2047, so 5000 becomes 2047 and -3 becomes 0; fileSource marks
     * the performance as MIDI-driven.
     */
    static boolean playLocalMidiNoteAt(
            int sourceKey,
            int midiNote,
            int velocity,
            long playAtServerMs,
            boolean fileSource
    ) {
        return playLocalNote(
                midiNote,
                velocity,
                Math.max(0, Math.min(2047, sourceKey)),
                playAtServerMs,
                fileSource
        );
    }

    /**
     * Returns true only after the note is scheduled and queued; false means no sound and nothing
     * sent.
     */
    private static boolean playLocalNote(
            int midiNote,
            int velocity,
            int voiceSlot,
            long playAtServerMs,
            boolean fromMidi
    ) {
        class_310 client = class_310.method_1551();
        if (client.field_1724 == null || client.field_1687 == null) {
            return false;
        }

        InstrumentType instrument = heldInstrument(client.field_1724);
        // Notes outside 21..108 are refused; velocity above 127 passes here and is clamped to 127
        // below.
        if (instrument == null || midiNote < 21 || midiNote > 108 || velocity < 1) {
            return false;
        }

        long now = System.currentTimeMillis();
        // With a window started at 10000, a note at 10999 counts in it and a note at 11000 opens a
        // new one.
        if (now - localWindowStartedAt >= 1_000L) {
            localWindowStartedAt = now;
            localWindowNotes = 0;
            warnedRateLimit = false;
        }

        // The counter rises before the check, so refused notes count too; the 321st note of a
        // window returns false and shows the message once.
        if (++localWindowNotes > MAX_LOCAL_NOTES_PER_SECOND) {
            if (!warnedRateLimit) {
                warnedRateLimit = true;
                client.field_1705.method_1758(
                        class_2561.method_43471("instrument.velneza.too_many_notes"),
                        false
                );
            }
            return false;
        }

        String preset = InstrumentPreferences.preset(instrument);
        // This may end the previous performance and bump LOCAL_GENERATION, so the generation and
        // id are captured after it or this note would cancel itself.
        ensurePerformance(instrument, preset);
        // Set here and never cleared by later non-MIDI notes; tick ends the performance once no
        // file is playing.
        if (fromMidi) {
            midiPerformance = true;
        }
        String voice = localVoice(voiceSlot);
        String expectedPerformance = performanceId;
        long generation = LOCAL_GENERATION.get();
        class_243 source = client.field_1724.method_19538()
                .method_1031(0.0, client.field_1724.method_17682() * 0.55, 0.0);
        int safeVelocity = Math.min(127, velocity);
        // A delayed note is dropped if the performance ended or was replaced before its time came.
        Runnable play = () -> {
            if (generation != LOCAL_GENERATION.get()
                    || !expectedPerformance.equals(performanceId)) {
                return;
            }
            InstrumentSoundEngine.noteOn(
                    voice,
                    instrument,
                    preset,
                    midiNote,
                    safeVelocity,
                    source,
                    0.0,
                    InstrumentPreferences.sustain(),
                    InstrumentPreferences.reverb(),
                    InstrumentPreferences.sourceVolume()
            );
        };
        // With no server time the sound plays inside this call, before the note is queued.
        scheduleAudio(playAtServerMs, play);
        // The clamped velocity and the same voice slot are sent, so receivers build the matching
        // voice id.
        OUTGOING.add(new QueuedNote(midiNote, safeVelocity, true, voiceSlot, playAtServerMs));
        return true;
    }

    public static void stopLocalNote(int midiNote) {
        stopLocalMidiNote(midiNote, midiNote);
    }

    public static void stopLocalMidiNote(int sourceKey, int midiNote) {
        stopLocalMidiNoteAt(sourceKey, midiNote, 0L);
    }

    /**
     * Does nothing before any note has started a performance; the note-off is queued with velocity
     * 0 and active false, and the rate cap does not apply.
     */
    public static void stopLocalMidiNoteAt(int sourceKey, int midiNote, long playAtServerMs) {
        if (midiNote < 21 || midiNote > 108 || performanceId.isBlank()) {
            return;
        }

        int voiceSlot = Math.max(0, Math.min(2047, sourceKey));
        String voice = localVoice(voiceSlot);
        String expectedPerformance = performanceId;
        long generation = LOCAL_GENERATION.get();
        scheduleAudio(playAtServerMs, () -> {
            if (generation != LOCAL_GENERATION.get() || !expectedPerformance.equals(performanceId)) {
                return;
            }
            InstrumentSoundEngine.noteOff(voice, midiNote);
        });
        OUTGOING.add(new QueuedNote(midiNote, 0, false, voiceSlot, playAtServerMs));
    }

    /**
     * Plays one fixed note at velocity 100 directly, with no performance, no packet and no rate
     * check.
     */
    public static void previewHeldInstrument() {
        class_310 client = class_310.method_1551();
        if (client.field_1724 == null || client.field_1687 == null) {
            return;
        }
        InstrumentType instrument = heldInstrument(client.field_1724);
        if (instrument == null) {
            return;
        }

        // The switch expression must cover every InstrumentType constant, so a new constant needs
        // a case here or compilation fails.
        int note = switch (instrument) {
            case PIANO -> 60;
            case FLUTE, OCARINA, KALIMBA, HARP -> 72;
            case ORGAN -> 60;
            case GUITAR -> 64;
        };
        InstrumentSoundEngine.play(
                instrument,
                InstrumentPreferences.preset(instrument),
                note,
                100,
                client.field_1724.method_19538().method_1031(0.0, client.field_1724.method_17682() * 0.55, 0.0),
                0.0
        );
    }

    /**
     * Invalid input is silently ignored; the "transient:" prefix keeps these voices apart from
     * local and remote ids, sustain and reverb are fixed, negative distance becomes 0 and gain is
     * clamped, so 1.5 plays at 1.0.
     */
    public static void playTransient(
            String voiceId,
            InstrumentType instrument,
            String preset,
            int midiNote,
            int velocity,
            class_243 source,
            double distance,
            float gain
    ) {
        if (voiceId == null || voiceId.isBlank() || instrument == null || source == null
                || midiNote < 21 || midiNote > 108 || velocity < 1 || velocity > 127) {
            return;
        }
        InstrumentSoundEngine.noteOn(
                "transient:" + voiceId,
                instrument,
                preset,
                midiNote,
                velocity,
                source,
                Math.max(0.0, distance),
                0.16f,
                0.08f,
                Math.max(0.0f, Math.min(1.0f, gain))
        );
    }

    /**
     * Same checks and clamps as playTransient, routed through noteOnPhone.
     */
    public static void playPhoneTransient(
            String voiceId,
            InstrumentType instrument,
            String preset,
            int midiNote,
            int velocity,
            class_243 source,
            double distance,
            float gain
    ) {
        if (voiceId == null || voiceId.isBlank() || instrument == null || source == null
                || midiNote < 21 || midiNote > 108 || velocity < 1 || velocity > 127) {
            return;
        }
        InstrumentSoundEngine.noteOnPhone(
                "transient:" + voiceId,
                instrument,
                preset,
                midiNote,
                velocity,
                source,
                Math.max(0.0, distance),
                0.16f,
                0.08f,
                Math.max(0.0f, Math.min(1.0f, gain))
        );
    }

    /**
     * The "transient:" prefix must match the one used when the note was started.
     */
    public static void stopTransient(String voiceId, int midiNote) {
        InstrumentSoundEngine.noteOff("transient:" + voiceId, midiNote);
    }

    public static void stopTransientVoice(String voiceId) {
        InstrumentSoundEngine.stopVoice("transient:" + voiceId);
    }

    /**
     * Each call advances the MIDI library, band and sound engine before checking whether the
     * performance must end or queued notes are due.
     */
    public static void tick(class_310 client) {
        if (client == null) {
            return;
        }
        InstrumentMidiController.tickLibrary();
        InstrumentBandManager.tick();
        InstrumentSoundEngine.tick();
        InstrumentType held = heldInstrument(client.field_1724);
        if (held == null) {
            // Dropping the instrument ends the performance and closes an open studio screen.
            if (!performanceId.isBlank()) {
                stopPerformance();
            }
            if (client.field_1755 instanceof InstrumentStudioScreen studio) {
                studio.closeBecauseInstrumentRemoved();
            }
            return;
        }
        // Switching instruments ends the old performance; the next note starts a new one through
        // ensurePerformance.
        if (performanceInstrument != null && held != performanceInstrument) {
            stopPerformance();
        }
        // Ending clears OUTGOING, so returning skips a flush with nothing to send.
        if (midiPerformance && !InstrumentMidiController.isFilePlaying()) {
            stopPerformance();
            return;
        }
        long now = System.currentTimeMillis();
        // With the last flush at 1000, a tick at 1030 waits and one at 1040 sends.
        if (!OUTGOING.isEmpty() && now - lastFlushAt >= FLUSH_INTERVAL_MS) {
            flush(now);
        }
    }

    public static void stopPerformance() {
        endPerformance(true);
    }

    /**
     * The generation is bumped first so every pending local callback drops out; stopMidiFile is
     * false when ensurePerformance restarts, letting a running file continue into the new
     * performance.
     */
    private static void endPerformance(boolean stopMidiFile) {
        LOCAL_GENERATION.incrementAndGet();
        String stoppedPerformance = performanceId;
        if (!performanceId.isBlank()) {
            JsonObject packet = new JsonObject();
            packet.addProperty("type", "INSTRUMENT_STOP");
            packet.addProperty("performance_id", performanceId);
            ItemBackendClient.get().sendInstrumentPacket(packet);
        }
        // The id was saved before the fields are reset below, so the stop still names the ended
        // performance.
        if (!stoppedPerformance.isBlank()) {
            InstrumentSoundEngine.stopVoice("local:" + stoppedPerformance);
        }
        // Notes not yet flushed are discarded rather than sent.
        OUTGOING.clear();
        performanceId = "";
        performanceInstrument = null;
        performancePreset = "studio";
        midiPerformance = false;
        sequence = 0;
        if (stopMidiFile) {
            InstrumentMidiController.stopFile();
        }
    }

    /**
     * Besides the local performance, this clears all remote sequence keys, so scheduled remote
     * notes are also silenced, and restarts the rate window.
     */
    public static void reset() {
        stopPerformance();
        InstrumentSoundEngine.stopAll();
        REMOTE_SEQUENCES.clear();
        localWindowNotes = 0;
        localWindowStartedAt = 0L;
        InstrumentBandManager.reset();
    }

    /**
     * A batch must pass sender, preference, seq, instrument, distance and size checks before any
     * note plays; single notes with bad fields are skipped.
     */
    public static void onRemoteNotes(JsonObject payload) {
        class_310 client = class_310.method_1551();
        if (client.field_1724 == null || client.field_1687 == null) {
            return;
        }

        String senderUuid = string(payload, "sender_uuid");
        // Own echoes are ignored; normalize strips hyphens and lowercases, so "AB-CD" and "abcd"
        // match.
        if (senderUuid.isBlank() || normalize(client.field_1724.method_5845()).equals(normalize(senderUuid))) {
            return;
        }
        boolean bandMember = InstrumentBandManager.containsMember(senderUuid);
        // Band members are heard even when nearby reception is off.
        if (!InstrumentPreferences.receiveNearby() && !bandMember) {
            return;
        }

        InstrumentType instrument = InstrumentType.fromWire(string(payload, "instrument"));
        String preset = InstrumentPreferences.normalizePreset(string(payload, "preset"));
        float sustain = unitFloat(payload, "sustain", 0.25f);
        float reverb = unitFloat(payload, "reverb", 0.12f);
        String remotePerformance = string(payload, "performance_id");
        int remoteSequence = integer(payload, "seq", -1);
        // A missing or unreadable seq becomes -1 and the whole batch is dropped.
        if (instrument == null || remotePerformance.isBlank() || remoteSequence < 0) {
            return;
        }
        String replayKey = normalize(senderUuid) + ":" + remotePerformance;
        // With 5 stored, seq 5 or 4 is dropped and seq 6 replaces it; the first batch of a
        // performance just stores its seq.
        Integer previous = REMOTE_SEQUENCES.putIfAbsent(replayKey, remoteSequence);
        if (previous != null) {
            if (remoteSequence <= previous) {
                return;
            }
            REMOTE_SEQUENCES.put(replayKey, remoteSequence);
        }
        class_742 sender = findPlayer(client, senderUuid);
        // Virtual Safari playback accepts an equipped instrument in place of a held one.
        boolean safariVirtual = "SAFARI_VIRTUAL".equalsIgnoreCase(string(payload, "play_context"));
        boolean equippedVirtual = safariVirtual
                && InstrumentEquipmentClient.equipped(sender) == instrument;
        // && binds tighter than ||, so the batch passes when the sender exists and either holds
        // or, in Safari context, has equipped the instrument, or the band reports the member using
        // it.
        if (sender == null
                || (!equippedVirtual && heldInstrument(sender) != instrument)
                && !InstrumentBandManager.memberUsesInstrument(senderUuid, instrument)) {
            return;
        }
        // Squared values avoid a square root; 600 passes and 626 is rejected.
        double distanceSquared = client.field_1724.method_5858(sender);
        if (distanceSquared > MAX_DISTANCE * MAX_DISTANCE) {
            return;
        }
        double distance = Math.sqrt(distanceSquared);

        JsonArray notes = payload.has("notes") && payload.get("notes").isJsonArray()
                ? payload.getAsJsonArray("notes")
                : null;
        // The seq was recorded above, so a rejected batch is not retried with the same seq.
        if (notes == null || notes.isEmpty() || notes.size() > MAX_BATCH_NOTES) {
            return;
        }

        class_243 position = sender.method_19538().method_1031(0.0, sender.method_17682() * 0.55, 0.0);
        String remoteVoice = remoteVoice(senderUuid, remotePerformance);
        for (JsonElement element : notes) {
            if (!element.isJsonObject()) {
                continue;
            }
            JsonObject note = element.getAsJsonObject();
            int midi = integer(note, "note", -1);
            // A missing "on" means note-on; a note-on without velocity falls back to -1 and is
            // skipped below, while a note-off defaults to 0.
            boolean active = !note.has("on") || booleanValue(note, "on", true);
            int velocity = integer(note, "velocity", active ? -1 : 0);
            // A missing voice falls back to the note number, matching playLocalNote's default
            // slot.
            int voiceSlot = integer(note, "voice", midi);
            if (midi < 21 || midi > 108 || voiceSlot < 0 || voiceSlot > 2047) {
                continue;
            }
            String noteVoice = remoteVoice + ":v" + voiceSlot;
            // Only band members' server times are honoured; other senders' notes play immediately.
            long playAtServerMs = bandMember
                    ? longValue(note, "play_at_ms", 0L)
                    : 0L;
            if (!active) {
                Runnable playback = () -> {
                    // A remote stop arriving before this runs removes the key and suppresses the
                    // note.
                    if (REMOTE_SEQUENCES.containsKey(replayKey)) {
                        InstrumentSoundEngine.noteOff(noteVoice, midi);
                    }
                };
                scheduleAudio(playAtServerMs, playback);
                continue;
            }
            if (velocity < 1 || velocity > 127) {
                continue;
            }
            float sourceGain = unitFloat(payload, "source_gain", 1.0f);
            Runnable playback = () -> {
                if (REMOTE_SEQUENCES.containsKey(replayKey)) {
                    InstrumentSoundEngine.noteOn(
                            noteVoice,
                            instrument,
                            preset,
                            midi,
                            velocity,
                            position,
                            distance,
                            sustain,
                            reverb,
                            sourceGain
                    );
                }
            };
            scheduleAudio(playAtServerMs, playback);
        }
    }

    public static void onRemoteStop(JsonObject payload) {
        String sender = normalize(string(payload, "sender_uuid"));
        String performance = string(payload, "performance_id");
        if (sender.isBlank() || performance.isBlank()) {
            return;
        }
        REMOTE_SEQUENCES.remove(sender + ":" + performance);
        InstrumentSoundEngine.stopVoice(remoteVoice(sender, performance));
    }

    /**
     * The preset is normalized before comparing, so presets that normalize the same way keep the
     * performance; a new id is a random UUID with hyphens removed.
     */
    private static void ensurePerformance(InstrumentType instrument, String preset) {
        preset = InstrumentPreferences.normalizePreset(preset);
        if (instrument == performanceInstrument && preset.equals(performancePreset) && !performanceId.isBlank()) {
            return;
        }
        // A new instrument or preset starts a fresh performance id and sequence.
        endPerformance(false);
        performanceInstrument = instrument;
        performancePreset = preset;
        performanceId = UUID.randomUUID().toString().replace("-", "");
        sequence = 0;
    }

    /**
     * Takes up to 24 queued notes per call; with 30 queued, 24 go now and 6 wait for a later tick.
     * Sustain, reverb and gain are read at send time, not when each note was queued.
     */
    private static void flush(long now) {
        if (performanceInstrument == null || performanceId.isBlank()) {
            return;
        }

        JsonArray notes = new JsonArray();
        while (notes.size() < MAX_BATCH_NOTES) {
            QueuedNote queued = OUTGOING.poll();
            if (queued == null) {
                break;
            }
            JsonObject note = new JsonObject();
            note.addProperty("note", queued.note());
            note.addProperty("velocity", queued.velocity());
            note.addProperty("voice", queued.voiceSlot());
            // Only note-offs carry "on": false; receivers treat a missing field as a note-on.
            if (!queued.active()) {
                note.addProperty("on", false);
            }
            if (queued.playAtServerMs() > 0L) {
                note.addProperty("play_at_ms", queued.playAtServerMs());
            }
            notes.add(note);
        }
        if (notes.isEmpty()) {
            return;
        }

        JsonObject packet = new JsonObject();
        packet.addProperty("type", "INSTRUMENT_NOTES");
        packet.addProperty("instrument", performanceInstrument.name());
        packet.addProperty("preset", performancePreset);
        packet.addProperty("sustain", InstrumentPreferences.sustain());
        packet.addProperty("reverb", InstrumentPreferences.reverb());
        packet.addProperty("source_gain", InstrumentPreferences.sourceVolume());
        packet.addProperty("performance_id", performanceId);
        // Pre-incremented so seq stays strictly increasing, which remote deduplication requires.
        packet.addProperty("seq", ++sequence);
        packet.add("notes", notes);
        ItemBackendClient.get().sendInstrumentPacket(packet);
        // Only updated when a packet is sent, so an empty drain does not delay the next one.
        lastFlushAt = now;
    }

    /**
     * Linear scan of method_18456 comparing normalized ids; null when no match.
     */
    private static class_742 findPlayer(class_310 client, String uuid) {
        String normalized = normalize(uuid);
        for (class_742 player : client.field_1687.method_18456()) {
            if (normalize(player.method_5845()).equals(normalized)) {
                return player;
            }
        }
        return null;
    }

    /**
     * A missing, null or unreadable value gives "" instead of throwing.
     */
    private static String string(JsonObject object, String key) {
        try {
            return object.has(key) && !object.get(key).isJsonNull()
                    ? object.get(key).getAsString()
                    : "";
        } catch (Exception ignored) {
            return "";
        }
    }

    /**
     * An absent key or any exception while converting gives the fallback.
     */
    private static int integer(JsonObject object, String key, int fallback) {
        try {
            return object.has(key) ? object.get(key).getAsInt() : fallback;
        } catch (Exception ignored) {
            return fallback;
        }
    }

    private static long longValue(JsonObject object, String key, long fallback) {
        try {
            return object.has(key) ? object.get(key).getAsLong() : fallback;
        } catch (Exception ignored) {
            return fallback;
        }
    }

    /**
     * A deadline of 0 or less runs playback at once on the calling thread. Otherwise the wait is
     * the time until the server deadline minus 3 ms, floored at 0: 50 ms away waits 47 ms, a past
     * deadline runs at once, on the client.execute thread.
     */
    private static void scheduleAudio(long serverDeadlineMs, Runnable playback) {
        if (serverDeadlineMs <= 0L) {
            playback.run();
            return;
        }
        long delay = Math.max(
                0L,
                InstrumentBandManager.delayUntilServerTimeMs(serverDeadlineMs) - 3L
        );
        AUDIO_SCHEDULER.schedule(() -> {
            class_310 client = class_310.method_1551();
            if (client != null) {
                client.execute(playback);
            }
        }, delay, TimeUnit.MILLISECONDS);
    }

    private static boolean booleanValue(JsonObject object, String key, boolean fallback) {
        try {
            return object.has(key) ? object.get(key).getAsBoolean() : fallback;
        } catch (Exception ignored) {
            return fallback;
        }
    }

    /**
     * NaN, infinite or unreadable values give the fallback; others are clamped, so 1.7 becomes 1.0
     * and -0.2 becomes 0.
     */
    private static float unitFloat(JsonObject object, String key, float fallback) {
        try {
            float value = object.has(key) ? object.get(key).getAsFloat() : fallback;
            return Float.isFinite(value) ? Math.max(0.0f, Math.min(1.0f, value)) : fallback;
        } catch (Exception ignored) {
            return fallback;
        }
    }

    /**
     * Reads the current performanceId, so it must be called after ensurePerformance.
     */
    private static String localVoice(int voiceSlot) {
        return "local:" + performanceId + ":v" + voiceSlot;
    }

    /**
     * The sender is normalized here, so ids built from raw and normalized UUIDs agree; notes
     * append ":v" and the slot.
     */
    private static String remoteVoice(String sender, String performance) {
        return "remote:" + normalize(sender) + ":" + performance;
    }

    /**
     * null becomes "", so callers can compare without null checks.
     */
    private static String normalize(String value) {
        return value == null ? "" : value.replace("-", "").trim().toLowerCase(Locale.ROOT);
    }

    /**
     * active false marks a note-off with velocity 0; playAtServerMs 0 means play immediately and
     * omit play_at_ms.
     */
    private record QueuedNote(
            int note,
            int velocity,
            boolean active,
            int voiceSlot,
            long playAtServerMs
    ) {
    }
}
