/*
 * Plays each speaker's song on a client-side clock. play compiles the project into events, finds
 * where the server start time places this client in the song, and stores a Session under the
 * speaker id. A single-thread timer runs a 12 ms pass that schedules the events inside a short
 * look-ahead as one-shot tasks, and each of those tasks re-enters the client thread to sound the
 * event. A generation stamp on each session lets a loop rewind or a replacement void tasks that
 * are already queued.
 */
package net.velneza.cheezy;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import net.velneza.VelneZaMod;
import net.velneza.instrument.CheezyAudioBridge;
import net.minecraft.class_243;
import net.minecraft.class_310;

/**
 * Independent local transport clock for speaker cabinets.
 *
 * <p>The client reconstructs the current tick from server time.  One daemon timer serves all
 * parallel speakers; it snapshots a fixed-size look-ahead into timed tasks, and every audible
 * effect re-enters Minecraft's client thread and is re-checked against the player/speaker
 * distance immediately before dispatch.
 */
public final class CheezySpeakerTransportEngine {

    /**
     * The look-ahead window is converted to ticks in advance. At 120 bpm and 96 ppq a tick is
     * 5,208,333 ns, so each clock pass schedules up to 11 ticks ahead.
     */
    private static final long LOOKAHEAD_NANOS = 60_000_000L;
    private static final ScheduledThreadPoolExecutor CLOCK = new ScheduledThreadPoolExecutor(1, task -> {
        Thread thread = new Thread(task, "VelneZa-Speaker-Cheezy");
        thread.setDaemon(true);
        return thread;
    });
    /**
     * A session counts as current only while it is the exact object stored here, which advance and
     * dispatch check by identity.
     */
    private static final Map<String, Session> SESSIONS = new ConcurrentHashMap<>();
    private static volatile ScheduledFuture<?> clockTask;

    private CheezySpeakerTransportEngine() {}

    static {
        CLOCK.setRemoveOnCancelPolicy(true);
        CLOCK.setKeepAliveTime(30, TimeUnit.SECONDS);
        CLOCK.allowCoreThreadTimeOut(true);
    }

    /**
     * Starts or replaces the local transport for one cabinet.  Parallel speakers are independent
     * by speaker id and do not share bars, note streams or distances.
     */
    public static void play(String speakerId, CheezyProject project, long serverStartedAtMs,
                            long offsetMs, class_243 position, float range, float volume) {
        // Because stopping comes first, a null project or position acts as a plain stop, and a
        // replaced session can no longer pass the identity checks.
        stop(speakerId);
        if (project == null || position == null) return;
        List<CheezyTransportEngine.Event> events = CheezyTransportEngine.compile(project);
        // A tempo under 40 bpm counts as 40 and a ppq under 1 counts as 1. At 120 bpm and 96 ppq
        // this gives 60e9 / 11,520 = 5,208,333 ns per tick.
        long nanosPerTick = Math.max(1L, Math.round(60_000_000_000D
                / (Math.max(40.0, project.bpm) * Math.max(1, project.ppq))));
        long elapsedMs = Math.max(0L, System.currentTimeMillis() - serverStartedAtMs) + Math.max(0L, offsetMs);
        // Example: 2,000 ms elapsed at 5,208,333 ns per tick gives 2,000,000,000 / 5,208,333 = 384
        // ticks.
        long elapsedTicks = elapsedMs * 1_000_000L / nanosPerTick;
        int end = Math.max(1, project.loopEndTick > 0 ? project.loopEndTick : project.lengthTicks());
        // The first pass runs from 0 to end and later passes from loopStart to end, so a late
        // joiner lands at the same point of the song as everyone else.
        int loopStart = Math.max(0, Math.min(end - 1, project.loopStartTick));
        // Example: end 768, loopStart 384 and 1,000 elapsed ticks give 384 + 232 % 384 = 616.
        int startTick = elapsedTicks < end ? (int) elapsedTicks
                : (int) (loopStart + (elapsedTicks - end) % (end - loopStart));
        int next = lowerBound(events, startTick);
        long generationStartedAt = System.nanoTime();
        // Backdating the start by startTick ticks makes advance compute startTick on its first
        // pass.
        long startedAtNanos = System.nanoTime() - startTick * nanosPerTick;
        SESSIONS.put(speakerId, new Session(project, events, next, startedAtNanos, nanosPerTick,
                generationStartedAt, position, range, volume));
        ensureClockRunning();
    }

    public static void stop(String speakerId) {
        if (speakerId == null) return;
        SESSIONS.remove(speakerId);
        stopClockIfIdle();
        class_310 client = class_310.method_1551();
        if (client != null) client.execute(() -> CheezyAudioBridge.stopSource(speakerId));
    }

    public static void stopAll() {
        for (String id : List.copyOf(SESSIONS.keySet())) stop(id);
    }

    public static boolean isPlaying(String speakerId) {
        return SESSIONS.containsKey(speakerId);
    }

    public static void update(String speakerId, class_243 position, float range, float volume) {
        Session session = SESSIONS.get(speakerId);
        if (session == null) return;
        if (position != null) session.position = position;
        session.range = range;
        session.volume = volume;
    }

    private static void clock() {
        for (Map.Entry<String, Session> entry : SESSIONS.entrySet()) {
            try {
                advance(entry.getKey(), entry.getValue());
            } catch (RuntimeException error) {
                // A failure in one session stops only that speaker, and the loop goes on with the
                // rest, since ConcurrentHashMap iteration tolerates the removal.
                stop(entry.getKey());
                VelneZaMod.LOGGER.warn("Speaker Cheezy transport failed: {}", entry.getKey(), error);
            }
        }
        // Cancels the repeating task once the last session is gone, whether it was removed by stop
        // elsewhere or by the failures above.
        stopClockIfIdle();
    }

    private static synchronized void ensureClockRunning() {
        if (SESSIONS.isEmpty() || (clockTask != null && !clockTask.isDone())) return;
        clockTask = CLOCK.scheduleAtFixedRate(
                CheezySpeakerTransportEngine::clock, 0L, 12L, TimeUnit.MILLISECONDS);
    }

    private static synchronized void stopClockIfIdle() {
        if (!SESSIONS.isEmpty()) return;
        ScheduledFuture<?> task = clockTask;
        clockTask = null;
        if (task != null) task.cancel(false);
        CLOCK.purge();
    }

    private static void advance(String speakerId, Session session) {
        // A stop or replacement may race with this clock tick.  Only the currently registered
        // session may schedule/read audio for this cabinet.
        if (SESSIONS.get(speakerId) != session) return;
        long now = System.nanoTime();
        int tick = (int) Math.max(0L, (now - session.startedAtNanos) / session.nanosPerTick);
        long horizon = tick + Math.max(1L, LOOKAHEAD_NANOS / session.nanosPerTick);
        while (session.nextEvent < session.events.size()
                && session.events.get(session.nextEvent).tick() <= horizon) {
            CheezyTransportEngine.Event event = session.events.get(session.nextEvent++);
            long due = session.startedAtNanos + event.tick() * session.nanosPerTick;
            // The generation captured here is compared again in dispatch, so a task from before a
            // loop rewind or a replacement does nothing.
            long generation = session.generation;
            CLOCK.schedule(() -> dispatch(speakerId, session, event, generation),
                    Math.max(0L, due - System.nanoTime()), TimeUnit.NANOSECONDS);
        }
        int end = Math.max(1, session.project.loopEndTick > 0
                ? session.project.loopEndTick : session.project.lengthTicks());
        // Past the end, the sounding source is cut, nextEvent points back to the first event at
        // loopStart, and the start is rebased so that this instant counts as loopStart.
        if (tick < end) return;
        class_310 client = class_310.method_1551();
        if (client != null) client.execute(() -> CheezyAudioBridge.stopSource(speakerId));
        int loopStart = Math.max(0, Math.min(end - 1, session.project.loopStartTick));
        session.nextEvent = lowerBound(session.events, loopStart);
        session.startedAtNanos = now - loopStart * session.nanosPerTick;
        // A fresh nanoTime stamp changes the generation, so dispatch ignores every task queued
        // before this line, including those queued earlier in this call.
        session.generation = System.nanoTime();
    }

    private static void dispatch(String speakerId, Session session, CheezyTransportEngine.Event event,
                                 long generation) {
        // This first check on the clock thread avoids queuing work for a stopped or rewound
        // session. The same check is repeated on the client thread because either can happen in
        // between.
        if (SESSIONS.get(speakerId) != session || session.generation != generation) return;
        class_310 client = class_310.method_1551();
        if (client == null) return;
        client.execute(() -> {
            if (SESSIONS.get(speakerId) != session || session.generation != generation
                    || client.field_1724 == null) return;
            double distance = client.field_1724.method_19538().method_1022(session.position);
            // Out of range, the event is skipped entirely, NOTE_OFF included. The range is read at
            // this moment, so changes made through update take effect here.
            if (distance > session.range) return;
            // Example: an event gain of 0.8 at volume 1.5 gives 1.2, which is clamped to 1.
            float gain = Math.max(0, Math.min(1, event.gain() * session.volume));
            switch (event.kind()) {
                case NOTE_ON -> CheezyAudioBridge.noteOnAt(speakerId, event.voice(), event.instrument(),
                        event.preset(), event.note(), event.velocity(), gain, event.sustain(), event.reverb(),
                        session.position, distance, session.range);
                case NOTE_OFF -> CheezyAudioBridge.noteOffAt(speakerId, event.voice(), event.note());
                case DRUM -> CheezyAudioBridge.drumAt(speakerId, event.preset(), event.drum(),
                        event.velocity(), gain, session.position, distance, session.range);
            }
        });
    }

    /**
     * Binary search for the first index whose tick is not below the target; it requires events
     * sorted by tick. Ticks 0, 96, 96, 192 with target 96 give 1, and a target past the last tick
     * gives size().
     */
    private static int lowerBound(List<CheezyTransportEngine.Event> events, int tick) {
        int low = 0;
        int high = events.size();
        while (low < high) {
            int mid = (low + high) >>> 1;
            if (events.get(mid).tick() < tick) low = mid + 1;
            else high = mid;
        }
        return low;
    }

    private static final class Session {
        final CheezyProject project;
        final List<CheezyTransportEngine.Event> events;
        /**
         * Fields shared across the caller, clock and client threads are volatile. After
         * construction, nextEvent and startedAtNanos change only in advance.
         */
        volatile int nextEvent;
        volatile long startedAtNanos;
        final long nanosPerTick;
        volatile long generation;
        volatile class_243 position;
        volatile float range;
        volatile float volume;

        Session(CheezyProject project, List<CheezyTransportEngine.Event> events, int nextEvent,
                long startedAtNanos, long nanosPerTick, long generation, class_243 position,
                float range, float volume) {
            this.project = project;
            this.events = events;
            this.nextEvent = nextEvent;
            this.startedAtNanos = startedAtNanos;
            this.nanosPerTick = nanosPerTick;
            this.generation = generation;
            this.position = position;
            this.range = range;
            this.volume = volume;
        }
    }
}
