/*
 * Compiles a music project into a sorted timeline of note-on, note-off and drum events on a
 * background render thread, then plays that timeline from a separate scheduler thread. A
 * fixed-rate clock turns elapsed nanoseconds into a tick and schedules each event that falls
 * inside a short lookahead for its exact due time. Each due event is passed to the client's
 * execute queue and then emitted through the replaceable AudioOutput. Transport state is static
 * and written under the class monitor. Two counters discard stale work: REFRESH_SEQUENCE rejects
 * outdated render results, and GENERATION drops dispatches that were already scheduled when
 * playback stops, seeks, wraps or swaps its timeline. Preview methods bypass the timeline and emit
 * straight to the output.
 */
package net.velneza.cheezy;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

import net.velneza.instrument.CheezyAudioBridge;
import net.velneza.util.ClientPerfTelemetry;
import net.velneza.util.VelneZaDiagnostics;
import net.minecraft.class_310;

/**
 * Static-only: every public method operates on one shared transport, so two projects can never
 * play at once.
 */
public final class CheezyTransportEngine {
    /** Destination for playback events; replaceable through setAudioOutput. */
    public interface AudioOutput {
        /**
         * Called from the client thread for timeline events and loop-wrap silencing, from the
         * CLOCK thread for timed preview note-offs, and from whichever thread calls the preview
         * methods.
         */
        void emit(AudioEvent event);
        void stopAll();
    }
    /**
     * kind is the string "NOTE_ON", "NOTE_OFF" or "DRUM"; fields that a kind does not use are
     * blank or zero, e.g. a NOTE_OFF carries only voice and note.
     */
    public record AudioEvent(String kind, String voice, String instrument, String preset,
            int note, int velocity, float gain, float pan, float sustain, float reverb, String drum) {}
    /**
     * Default output, forwarding to CheezyAudioBridge; unknown kinds are ignored. isLocalOutput
     * compares against this instance by identity.
     */
    private static final AudioOutput LOCAL_OUTPUT = new AudioOutput() {
        @Override public void emit(AudioEvent event) {
            switch (event.kind()) {
                case "NOTE_ON" -> CheezyAudioBridge.noteOn(event.voice(), event.instrument(), event.preset(),
                    event.note(), event.velocity(), event.gain(), event.pan(), event.sustain(), event.reverb());
                case "NOTE_OFF" -> CheezyAudioBridge.noteOff(event.voice(), event.note());
                case "DRUM" -> CheezyAudioBridge.drum(event.preset(), event.drum(), event.velocity(), event.gain());
                default -> {}
            }
        }
        @Override public void stopAll() { CheezyAudioBridge.stopAll(); }
    };
    /**
     * With the clock firing every 10 ms, events are queued several passes ahead of time. At 120
     * bpm and ppq 96 a tick is 5,208,333 ns, so the horizon is 75,000,000 / 5,208,333 = 14 ticks
     * past the current one.
     */
    private static final long LOOKAHEAD_NANOS = 75_000_000L;
    /**
     * One thread runs the fixed-rate clock, every per-event dispatch and the preview note-off
     * timers. Its priority is min(6, MAX) = 6, and it is a daemon so it does not keep the JVM
     * alive.
     */
    private static final ScheduledThreadPoolExecutor CLOCK = new ScheduledThreadPoolExecutor(1, task -> {
        Thread thread = new Thread(task, "VelneZa-Cheezy-Transport");
        thread.setDaemon(true);
        thread.setPriority(Math.min(6, Thread.MAX_PRIORITY));
        return thread;
    });
    /**
     * Single worker, so at most one compilation runs at a time; a compile is cancelled by
     * interrupt, which the compile loops poll.
     */
    private static final ScheduledThreadPoolExecutor RENDER = new ScheduledThreadPoolExecutor(1, task -> {
        Thread thread = new Thread(task, "VelneZa-Cheezy-Render");
        thread.setDaemon(true);
        return thread;
    });
    /**
     * Bumped whenever dispatches that are already scheduled must be dropped; dispatch compares
     * this against the value it captured.
     */
    private static final AtomicLong GENERATION = new AtomicLong();
    /**
     * Each render request records the value after its own increment; its result is applied only if
     * no later request, play or stop has moved the counter on.
     */
    private static final AtomicLong REFRESH_SEQUENCE = new AtomicLong();
    private static volatile boolean playing;
    /**
     * User preference, read when play starts; activeLooping is the mode of the run that is
     * currently playing.
     */
    private static volatile boolean looping = true;
    private static volatile boolean activeLooping;
    /**
     * Multiplied into each event's gain when it is emitted; stop resets it to 1.
     */
    private static volatile float outputGain = 1f;
    /**
     * Written by each clock pass and by seek while stopped; playFromCursor resumes from it.
     */
    private static volatile int currentTick;
    private static volatile CheezyProject activeProject;
    private static volatile List<Event> events = List.of();
    /**
     * Index of the first event not yet scheduled. The events list is sorted by tick, so lowerBound
     * can reposition it.
     */
    private static volatile int nextEvent;
    /**
     * Virtual time of tick 0, so that tick = (now - startedAtNanos) / nanosPerTick. Backdating it
     * by start * nanosPerTick makes the clock begin at the start tick.
     */
    private static volatile long startedAtNanos;
    private static volatile long nanosPerTick;
    private static volatile ScheduledFuture<?> clockTask;
    private static volatile Future<?> pendingRender;
    private static volatile AudioOutput audioOutput = LOCAL_OUTPUT;
    /**
     * Project that currentTick belongs to; playFromCursor resumes from the cursor only for this
     * same project.
     */
    private static volatile CheezyProject cursorProject;
    /**
     * Held previews by voice id. Each entry keeps the output and pitch so its NOTE_OFF reaches the
     * output that started it, even after setAudioOutput. Every place that clears the map also
     * calls stopAll on an output.
     */
    private static final Map<String, PreviewVoice> PREVIEW_VOICES = new ConcurrentHashMap<>();
    /**
     * Default centre frequencies in Hz for EQ bands 1 to 8, used when an effect has no b<n>_freq
     * parameter.
     */
    private static final float[] EQ_DEFAULT_FREQ = {60f, 120f, 300f, 700f, 1600f, 3500f, 8000f, 16000f};
    private CheezyTransportEngine() {}

    static {
        // Cancelled clock and render tasks are removed from the queue at once. Idle threads exit
        // after 30 s and are created again on the next submit.
        CLOCK.setRemoveOnCancelPolicy(true);
        CLOCK.setKeepAliveTime(30L, TimeUnit.SECONDS);
        CLOCK.allowCoreThreadTimeOut(true);
        RENDER.setRemoveOnCancelPolicy(true);
        RENDER.setKeepAliveTime(30L, TimeUnit.SECONDS);
        RENDER.allowCoreThreadTimeOut(true);
    }

    public static synchronized void play(CheezyProject project) {
        play(project, 0);
    }

    public static synchronized void playFromCursor(CheezyProject project) {
        // The argument is evaluated before playInternal calls stop(), which resets currentTick to
        // 0; otherwise the cursor would be lost.
        play(project, cursorProject == project ? currentTick : 0);
    }

    public static synchronized void play(CheezyProject project, int startTick) {
        // Uses the current looping preference at full application gain.
        playInternal(project, startTick, looping, 1f);
    }

    public static synchronized void playOnce(CheezyProject project) {
        // The playOnce variants never loop, whatever setLooping says.
        playInternal(project, 0, false, 1f);
    }

    public static synchronized void playOnce(CheezyProject project, float applicationGain) {
        playInternal(project, 0, false, applicationGain);
    }

    public static synchronized void playOnce(CheezyProject project, int startTick, float applicationGain) {
        playInternal(project, startTick, false, applicationGain);
    }

    /**
     * Playback starts silent: playing becomes true at once, but the clock is only started once
     * applyInitialRender installs the compiled timeline. Compilation reads the value from
     * CheezyProject.playbackSnapshot, while activeProject keeps the live project for identity
     * checks and loop points.
     */
    private static void playInternal(CheezyProject project, int startTick, boolean loopPlayback,
            float applicationGain) {
        stop();
        if (project == null) return;
        CheezyProject snapshot = CheezyProject.playbackSnapshot(project);
        activeLooping = loopPlayback;
        outputGain = clamp01(applicationGain);
        activeProject = project;
        cursorProject = project;
        events = List.of();
        // Clamps the start into [0, length - 1]; for length 384 and start 500 this gives 383. If
        // the length is 0, the min gives -1 and the max lifts it to 0.
        int safeStart = Math.max(0, Math.min(snapshot.lengthTicks() - 1, startTick));
        nextEvent = 0;
        currentTick = safeStart;
        playing = true;
        // Taken after stop() so that any render queued earlier now fails its sequence check.
        long request = REFRESH_SEQUENCE.incrementAndGet();
        GENERATION.incrementAndGet();
        scheduleRender(() -> applyInitialRender(project, snapshot, safeStart, request));
    }

    private static void applyInitialRender(CheezyProject original, CheezyProject snapshot,
            int safeStart, long request) {
        List<Event> rendered;
        try {
            // Runs on the RENDER thread, outside the lock, so compiling never blocks the clock.
            rendered = compileMeasured(snapshot);
        } catch (Throwable error) {
            VelneZaDiagnostics.warn("[Cheezy] Initial playback compilation failed safely: {}",
                    error.getMessage());
            synchronized (CheezyTransportEngine.class) {
                // Stops only if this request still owns the transport; a failure in a superseded
                // render leaves newer playback alone.
                if (request == REFRESH_SEQUENCE.get() && playing && activeProject == original) stop();
            }
            return;
        }
        synchronized (CheezyTransportEngine.class) {
            // Discards the result if another play, refresh or stop happened while compiling, or if
            // a different project is now active.
            if (request != REFRESH_SEQUENCE.get() || !playing || activeProject != original) return;
            events = rendered;
            // Events before the start tick are skipped, so notes that began earlier are not
            // sounded; applyLiveRender, by contrast, re-triggers them.
            nextEvent = lowerBound(rendered, safeStart);
            // Tempo with bpm floored at 40: 60e9 / (bpm * ppq). At 120 bpm and ppq 96 this is
            // 5,208,333 ns per tick. The floor of 1 keeps the clock's division defined.
            nanosPerTick = Math.max(1L, Math.round(60_000_000_000D
                / (Math.max(40.0, snapshot.bpm) * snapshot.ppq)));
            startedAtNanos = System.nanoTime() - safeStart * nanosPerTick;
            // Invalidates any dispatch scheduled before this timeline was installed.
            GENERATION.incrementAndGet();
            ensureClockRunning();
        }
    }

    /** Compiles on a background worker and applies a new timeline without interrupting transport. */
    public static void refreshLive(CheezyProject project) {
        CheezyProject snapshot;
        long request;
        synchronized (CheezyTransportEngine.class) {
            // Only the project currently playing can be refreshed; otherwise the call does
            // nothing. The snapshot is taken under the lock so it matches the sequence number.
            if (!playing || project == null || activeProject != project) return;
            snapshot = CheezyProject.playbackSnapshot(project);
            request = REFRESH_SEQUENCE.incrementAndGet();
        }
        scheduleRender(() -> applyLiveRender(project, snapshot, request));
    }

    /**
     * Interrupts the previous pending render; interrupted compiles return an empty list, and that
     * result is rejected because its sequence number is stale.
     */
    private static synchronized void scheduleRender(Runnable render) {
        Future<?> prior = pendingRender;
        if (prior != null) prior.cancel(true);
        pendingRender = RENDER.submit(render);
    }

    /**
     * If compilation fails, playback continues on the old timeline. On success the new events
     * replace the old ones at the current position without restarting from the top.
     */
    private static void applyLiveRender(CheezyProject original, CheezyProject snapshot, long request) {
        List<Event> rendered;
        try {
            rendered = compileMeasured(snapshot);
        } catch (Throwable error) {
            VelneZaDiagnostics.warn("[Cheezy] Live playback compilation ignored: {}",
                    error.getMessage());
            return;
        }
        List<Event> heldNotes;
        long generation;
        synchronized (CheezyTransportEngine.class) {
            if (request != REFRESH_SEQUENCE.get() || !playing || activeProject != original) return;
            // Resume point is the clock's latest tick, clamped into the new length in case the
            // project got shorter.
            int resume = Math.max(0, Math.min(snapshot.lengthTicks() - 1, currentTick));
            events = rendered;
            // Notes whose NOTE_ON lies before the resume tick and whose NOTE_OFF does not; they
            // are sounded again so sustained notes survive the swap.
            heldNotes = activeNotesAt(rendered, resume);
            nextEvent = lowerBound(rendered, resume);
            nanosPerTick = Math.max(1L, Math.round(60_000_000_000D
                / (Math.max(40.0, snapshot.bpm) * snapshot.ppq)));
            startedAtNanos = System.nanoTime() - resume * nanosPerTick;
            // Dispatches scheduled from the old list carry the previous generation and are
            // dropped.
            generation = GENERATION.incrementAndGet();
            ensureClockRunning();
        }
        class_310 client = class_310.method_1551();
        if (client != null) {
            // On the client thread: silence everything, then restart held notes only if no later
            // stop, wrap or refresh changed the generation. Restarted notes pick up the current
            // outputGain.
            client.execute(() -> {
                audioOutput.stopAll();
                if (playing && generation == GENERATION.get()) {
                    for (Event event : heldNotes) playNow(event);
                }
            });
        }
    }

    /**
     * Telemetry is closed in finally, so it is recorded even when compile throws; the track count
     * goes along as the detail value.
     */
    private static List<Event> compileMeasured(CheezyProject project) {
        long measured = ClientPerfTelemetry.begin();
        try {
            return compile(project);
        } finally {
            ClientPerfTelemetry.end("worker.cheezy_compile", measured,
                    project == null ? 0L : project.tracks.size());
        }
    }

    public static synchronized void seek(int tick) {
        // Prefers the playing project, then the cursor project; with neither, only the tick is
        // stored.
        CheezyProject project = activeProject != null ? activeProject : cursorProject;
        if (project != null) seek(project, tick);
        else currentTick = Math.max(0, tick);
    }

    public static synchronized void seek(CheezyProject project, int tick) {
        if (project == null) return;
        int safe = Math.max(0, Math.min(project.lengthTicks() - 1, tick));
        // Seeking the playing project restarts playback from the new tick with a full recompile.
        // Gain is read first because playInternal's stop() resets outputGain to 1.
        if (playing && activeProject == project) {
            boolean keepLooping = activeLooping;
            float keepGain = outputGain;
            playInternal(project, safe, keepLooping, keepGain);
            return;
        }
        // Seeking a project that is not playing stops whatever is playing; stop() clears
        // cursorProject, which is then set again below.
        if (playing) stop();
        audioOutput.stopAll();
        PREVIEW_VOICES.clear();
        cursorProject = project;
        currentTick = safe;
    }

    /**
     * Resets the whole transport, cursor included, so playFromCursor afterwards starts from tick
     * 0.
     */
    public static synchronized void stop() {
        playing = false;
        activeProject = null;
        events = List.of();
        nextEvent = 0;
        currentTick = 0;
        cursorProject = null;
        outputGain = 1f;
        ScheduledFuture<?> task = clockTask;
        clockTask = null;
        // Not interrupting matters because clock() itself calls stop() from the CLOCK thread at
        // the end of non-looping playback.
        if (task != null) task.cancel(false);
        Future<?> render = pendingRender;
        pendingRender = null;
        // The render is interrupted so a long compile gives up early instead of finishing work
        // nobody will apply.
        if (render != null) render.cancel(true);
        // Purge removes cancelled scheduled tasks from the executor queues.
        CLOCK.purge();
        RENDER.purge();
        // Both counters move so in-flight renders are rejected and already-scheduled dispatches do
        // nothing.
        REFRESH_SEQUENCE.incrementAndGet();
        GENERATION.incrementAndGet();
        class_310 client = class_310.method_1551();
        AudioOutput output = audioOutput;
        PREVIEW_VOICES.clear();
        // Stop directly on the client thread; only enqueue when called from another thread.
        if (client != null) {
            if (client.method_18854()) output.stopAll();
            else client.execute(output::stopAll);
        }
    }

    public static boolean isPlaying() { return playing; }
    public static int currentTick() { return currentTick; }
    public static boolean looping() { return looping; }
    /**
     * Also switches the running playback's mode; clock reads activeLooping only when the loop end
     * is reached.
     */
    public static void setLooping(boolean value) {
        looping = value;
        if (playing) activeLooping = value;
    }
    /**
     * Runs a full live refresh, because gain is baked into each NOTE_ON when it sounds;
     * re-triggering held notes is how notes already sounding get the new level.
     */
    public static void setOutputGain(float value) {
        outputGain = clamp01(value);
        CheezyProject project = activeProject;
        if (playing && project != null) refreshLive(project);
    }

    /**
     * null selects the local output. The old output is silenced before the switch so nothing is
     * left sounding where later NOTE_OFFs will not reach. Passing the current output does nothing.
     */
    public static synchronized void setAudioOutput(AudioOutput output) {
        AudioOutput next = output == null ? LOCAL_OUTPUT : output;
        if (audioOutput == next) return;
        audioOutput.stopAll();
        PREVIEW_VOICES.clear();
        audioOutput = next;
    }

    public static synchronized void useLocalOutput() { setAudioOutput(LOCAL_OUTPUT); }
    public static boolean isLocalOutput() { return audioOutput == LOCAL_OUTPUT; }

    public static void previewDrum(String preset, String drum, int velocity, float gain) {
        // The voice id is made unique with nanoTime, and velocity is clamped to 1..127. The drum
        // goes straight to the output, so stop and generation checks do not affect it.
        audioOutput.emit(new AudioEvent("DRUM", "preview-drum-" + System.nanoTime(), "", preset,
                0, Math.max(1, Math.min(127, velocity)), clamp01(gain), 0f, 0f, 0f, drum));
    }

    public static void previewDrum(CheezyProject project, CheezyProject.Track track,
            String drum, int velocity) {
        // Applies the track and then the master velocity chains, as compiled drums do. It passes
        // CheezyDrumMap's pitch for the drum into the EQ stage, and its gain is track times master
        // with no clip factor.
        if (project == null || track == null) return;
        Fx trackFx = effects(track.effects, project.ppq);
        Fx masterFx = effects(project.master.effects, project.ppq);
        int processed = processedVelocity(processedVelocity(velocity, CheezyDrumMap.pitch(drum),
            trackFx), CheezyDrumMap.pitch(drum), masterFx);
        previewDrum(track.preset, drum, processed, clamp01(track.gain * project.master.gain));
    }

    public static void previewNote(String instrument, String preset, int note, int velocity, float gain) {
        // Plays with fixed sustain .12 and reverb .06. The NOTE_OFF fires 220 ms later on the
        // CLOCK thread, to the output captured here even if the output changes meanwhile.
        String voice = "preview-note-" + System.nanoTime();
        AudioOutput output = audioOutput;
        output.emit(new AudioEvent("NOTE_ON", voice, instrument, preset, note,
            Math.max(1, Math.min(127, velocity)), clamp01(gain), 0f, .12f, .06f, ""));
        CLOCK.schedule(() -> output.emit(new AudioEvent("NOTE_OFF", voice, "", "", note,
            0, 0f, 0f, 0f, 0f, "")), 220, TimeUnit.MILLISECONDS);
    }

    /** Starts a held preview voice; it sounds until stopPreviewNote is called with the returned id. */
    public static String startPreviewNote(CheezyProject project, CheezyProject.Track track,
            int note, int velocity) {
        // Returns "" when project or track is null, which previewNote treats as nothing started.
        // Velocity, gain, sustain and reverb are derived as in emitNote with a clip gain of 1.
        if (project == null || track == null) return "";
        int pitch = Math.max(0, Math.min(127, note));
        Fx trackFx = effects(track.effects, project.ppq);
        Fx masterFx = effects(project.master.effects, project.ppq);
        int processed = processedVelocity(processedVelocity(velocity, pitch, trackFx), pitch, masterFx);
        float gain = clamp01(track.gain * project.master.gain);
        float sustain = Math.max(trackFx.sustain, masterFx.sustain);
        float reverb = clamp01(trackFx.reverb + masterFx.reverb);
        String voice = "preview-held-" + System.nanoTime();
        AudioOutput output = audioOutput;
        // Registered before NOTE_ON so that a stopPreviewNote racing the start still finds the
        // voice.
        PREVIEW_VOICES.put(voice, new PreviewVoice(output, pitch));
        output.emit(new AudioEvent("NOTE_ON", voice, track.instrument, track.preset, pitch,
            Math.max(1, Math.min(127, processed)), gain, track.pan, sustain, reverb, ""));
        return voice;
    }
    public static void stopPreviewNote(String voice) {
        if (voice == null || voice.isBlank()) return;
        // remove makes the NOTE_OFF fire at most once per voice; ids that are unknown or were
        // cleared by stop, seek or an output change are ignored.
        PreviewVoice preview = PREVIEW_VOICES.remove(voice);
        if (preview != null) preview.output.emit(new AudioEvent("NOTE_OFF", voice, "", "", preview.note, 0, 0f, 0f, 0f, 0f, ""));
    }
    public static void previewNote(CheezyProject project, CheezyProject.Track track,
            int note, int velocity) {
        String voice = startPreviewNote(project, track, note, velocity);
        // Auto-release after 240 ms; if stop or seek has already cleared the voice, the timer
        // finds nothing and emits nothing.
        if (!voice.isBlank()) CLOCK.schedule(() -> stopPreviewNote(voice), 240, TimeUnit.MILLISECONDS);
    }

    private static synchronized void ensureClockRunning() {
        // Idempotent: does nothing when stopped or when a clock task is still live. Otherwise it
        // starts one that runs at once and then every 10 ms.
        if (!playing || (clockTask != null && !clockTask.isDone())) return;
        clockTask = CLOCK.scheduleAtFixedRate(CheezyTransportEngine::clock, 0, 10,
                TimeUnit.MILLISECONDS);
    }

    /**
     * Holds the class monitor for the whole pass, so it never interleaves with play, seek or stop.
     */
    private static synchronized void clock() {
        CheezyProject project = activeProject;
        if (!playing || project == null) return;
        long now = System.nanoTime();
        long generation = GENERATION.get();
        // Elapsed ticks, clamped to the int range. With 52,083,330 ns elapsed at 5,208,333 ns per
        // tick this gives tick 9.
        int tick = (int) Math.min(Integer.MAX_VALUE,
                Math.max(0, (now - startedAtNanos) / nanosPerTick));
        currentTick = tick;
        long horizon = tick + Math.max(1, LOOKAHEAD_NANOS / nanosPerTick);
        List<Event> local = events;
        // Schedules every remaining event up to the horizon at its exact due time; events already
        // past due run immediately. Each captures this pass's generation, so a later wrap or stop
        // voids it.
        while (nextEvent < local.size() && local.get(nextEvent).tick <= horizon) {
            Event event = local.get(nextEvent++);
            long dueNanos = startedAtNanos + event.tick * nanosPerTick;
            CLOCK.schedule(() -> dispatch(event, generation), Math.max(0,
                    dueNanos - System.nanoTime()), TimeUnit.NANOSECONDS);
        }

        // Loop end if set, otherwise the project length, and never below 1. It is read from the
        // live project, so edits to loop points apply on the next pass without a recompile.
        int end = Math.max(1, project.loopEndTick > 0 ? project.loopEndTick : project.lengthTicks());
        if (tick < end) return;
        // Wrap: silence, rewind the event index to the loop start and rebase the start time.
        // Bumping GENERATION drops events that the lookahead had already scheduled past the end.
        // With end 384 and loopStartTick 96, playback resumes at 96.
        if (activeLooping) {
            audioOutput.stopAll();
            int loopStart = Math.max(0, Math.min(end - 1, project.loopStartTick));
            nextEvent = lowerBound(local, loopStart);
            startedAtNanos = now - loopStart * nanosPerTick;
            currentTick = loopStart;
            GENERATION.incrementAndGet();
        } else {
            stop();
        }
    }

    /**
     * Binary search for the first index whose tick is at least the given tick, or size() if there
     * is none. For ticks [0, 0, 96, 192], 96 gives 2 and 97 gives 3.
     */
    private static int lowerBound(List<Event> values, int tick) {
        int low = 0, high = values.size();
        while (low < high) {
            int mid = (low + high) >>> 1;
            if (values.get(mid).tick < tick) low = mid + 1;
            else high = mid;
        }
        return low;
    }

    private static void dispatch(Event event, long generation) {
        // Checked on the CLOCK thread and again on the client thread, because a stop or wrap can
        // occur between the hand-off and its execution. With no client, the event is dropped.
        if (!playing || generation != GENERATION.get()) return;
        class_310 client = class_310.method_1551();
        if (client == null) {
            return;
        }
        client.execute(() -> {
            if (!playing || generation != GENERATION.get()) return;
            playNow(event);
        });
    }

    private static void playNow(Event event) {
        // outputGain is read at emission time, so a gain change affects events that have not
        // sounded yet even before any recompile.
        float effectiveGain = clamp01(event.gain * outputGain);
        switch (event.kind) {
            case NOTE_OFF -> audioOutput.emit(new AudioEvent("NOTE_OFF", event.voice, "", "",
                    event.note, 0, 0f, 0f, 0f, 0f, ""));
            case NOTE_ON -> audioOutput.emit(new AudioEvent("NOTE_ON", event.voice, event.instrument,
                    event.preset, event.note, event.velocity, effectiveGain, event.pan,
                    event.sustain, event.reverb, ""));
            // Drum voice ids come from the tick and drum name, so repeats of the same drum on
            // different ticks get distinct ids.
            case DRUM -> audioOutput.emit(new AudioEvent("DRUM", "drum-" + event.tick + "-" + event.drum,
                    "", event.preset, 0, event.velocity, effectiveGain, 0f, 0f, 0f, event.drum));
        }
    }

    /** Notes started before the tick that are still sounding at it. */
    private static List<Event> activeNotesAt(List<Event> source, int tick) {
        // Depends on ticks being sorted. For a note from 0 to 96 at tick 96, the scan stops before
        // its NOTE_OFF, so the note counts as held; lowerBound(96) then still schedules that
        // NOTE_OFF.
        Map<String, Event> active = new LinkedHashMap<>();
        for (Event event : source) {
            if (event.tick >= tick) break;
            if (event.kind == Kind.NOTE_ON) active.put(event.voice, event);
            else if (event.kind == Kind.NOTE_OFF) active.remove(event.voice);
        }
        // Values keep start order, so held notes are re-triggered in the order they began.
        return List.copyOf(active.values());
    }

    /**
     * Declaration order is the sort tiebreak after tick: at the same tick NOTE_OFF comes before
     * NOTE_ON, so a voice ends before a new one starts there, and DRUM sorts last.
     */
    enum Kind { NOTE_OFF, NOTE_ON, DRUM }
    /** Upper bound on the number of events produced by one compile. */
    static final int MAX_COMPILED_EVENTS = 131_072;
    /**
     * Drops adds past the limit silently: add returns false, and the index form does nothing.
     * Initial capacity is at most 4,096.
     */
    private static final class CappedEventList extends ArrayList<Event> {
        private final int limit;
        CappedEventList(int limit) { super(Math.min(limit, 4_096)); this.limit = limit; }
        @Override public boolean add(Event event) { return size() < limit && super.add(event); }
        @Override public void add(int index, Event element) { if (size() < limit) super.add(index, element); }
        @Override public boolean addAll(Collection<? extends Event> values) {
            boolean changed = false;
            for (Event event : values) {
                // Stops at the first refused element; it returns true if at least one element was
                // added.
                if (!add(event)) break;
                changed = true;
            }
            return changed;
        }
    }
    /**
     * voice pairs each NOTE_ON with its NOTE_OFF; drum events leave it blank, and playNow builds
     * their id from tick and drum name.
     */
    record Event(int tick, Kind kind, String voice, String instrument, String preset,
            int note, int velocity, float gain, float pan, float sustain, float reverb, String drum) {
        static Event on(int tick, String voice, String instrument, String preset, int note,
                int velocity, float gain, float pan, float sustain, float reverb) {
            return new Event(tick, Kind.NOTE_ON, voice, instrument, preset, note, velocity,
                    gain, pan, sustain, reverb, "");
        }
        static Event off(int tick, String voice, int note) {
            return new Event(tick, Kind.NOTE_OFF, voice, "", "", note, 0, 0f, 0f, 0f, 0f, "");
        }
        static Event drum(int tick, String preset, String drum, int velocity, float gain) {
            return new Event(tick, Kind.DRUM, "", "", preset, 0, velocity, gain, 0f, 0f, 0f, drum);
        }
    }

    static List<Event> compile(CheezyProject project) {
        List<Event> compiled = new CappedEventList(MAX_COMPILED_EVENTS);
        // A null project or a muted master yields no events.
        if (project == null || project.master.muted) return List.of();
        // If any track is soloed, only soloed tracks play, and a soloed track that is also muted
        // stays silent.
        boolean anySolo = project.tracks.stream().anyMatch(track -> track.solo);
        Fx masterFx = effects(project.master.effects, project.ppq);
        // Single-element array used as a counter shared by the helpers, keeping voice ids unique
        // across all tracks of one compile.
        int[] sequence = new int[]{0};
        for (CheezyProject.Track track : project.tracks) {
            // Interrupts come from scheduleRender or stop; the partial result is abandoned as an
            // empty list.
            if (Thread.currentThread().isInterrupted()) return List.of();
            if (compiled.size() >= MAX_COMPILED_EVENTS) break;
            if (track.muted || (anySolo && !track.solo)) continue;
            Fx trackFx = effects(track.effects, project.ppq);
            // Arranger mode places the track's material through its clips; any other mode plays
            // each track's own pattern or notes directly from tick 0.
            if (project.playbackMode == CheezyProject.PlaybackMode.ARRANGER) {
                for (CheezyProject.Clip clip : project.clips) {
                    if (compiled.size() >= MAX_COMPILED_EVENTS) break;
                    if (track.id.equals(clip.trackId))
                        compileClip(project, track, clip, trackFx, masterFx, compiled, sequence);
                }
            } else {
                compileSequence(project, track, trackFx, masterFx, compiled, sequence);
            }
        }
        if (Thread.currentThread().isInterrupted()) return List.of();
        // List.sort is stable, so events with equal tick and kind keep their insertion order.
        compiled.sort(Comparator.comparingInt((Event event) -> event.tick)
                .thenComparing(event -> event.kind));
        return List.copyOf(compiled);
    }

    private static void compileSequence(CheezyProject project, CheezyProject.Track track, Fx trackFx,
            Fx masterFx, List<Event> out, int[] sequence) {
        if (track.type == CheezyProject.Type.DRUM) {
            // Drum steps repeat every pattern length across the whole project: length 768 with
            // pattern 192 gives bases 0, 192, 384 and 576. Steps at or beyond the pattern length
            // are ignored.
            int patternLength = project.patternLengthTicks(track);
            for (int base = 0; base < project.lengthTicks() && !eventLimitReached(out)
                    && !Thread.currentThread().isInterrupted();
                    base += patternLength) {
                for (CheezyProject.Step step : track.steps) {
                    if (eventLimitReached(out) || Thread.currentThread().isInterrupted()) break;
                    if (step.tick() < patternLength && base + step.tick() < project.lengthTicks()) {
                        emitDrum(project, track, step, base + step.tick(), 1f, trackFx, masterFx, out);
                    }
                }
            }
        } else if (track.type == CheezyProject.Type.MIDI) {
            for (CheezyProject.Note note : track.notes) {
                // Each note needs room for a NOTE_ON and NOTE_OFF pair; once that no longer fits,
                // the track stops.
                if (!hasEventCapacity(out, 2) || Thread.currentThread().isInterrupted()) return;
                emitNote(project, track, note, note.tick(), note.duration(), 1f, trackFx, masterFx,
                        out, sequence);
            }
        }
    }

    private static void compileClip(CheezyProject project, CheezyProject.Track track,
            CheezyProject.Clip clip, Fx trackFx, Fx masterFx, List<Event> out, int[] sequence) {
        // Negative start ticks are treated as 0. The clip lasts at least one tick and is cut at
        // the project end.
        int clipStart = Math.max(0, clip.startTick);
        int clipEnd = Math.min(project.lengthTicks(), clipStart + Math.max(1, clip.lengthTicks));
        if (clipEnd <= clipStart) return;
        int patternLength = project.patternLengthTicks(track);
        int cycle = 0;
        while (!eventLimitReached(out) && !Thread.currentThread().isInterrupted()) {
            // Start of pattern cycle n, shifted back by the source offset so the clip can begin
            // partway into its pattern.
            int cycleStart = clipStart + cycle * patternLength - Math.max(0, clip.sourceOffsetTick);
            if (track.type == CheezyProject.Type.DRUM) {
                for (CheezyProject.Step step : track.steps) {
                    if (eventLimitReached(out) || Thread.currentThread().isInterrupted()) break;
                    int tick = cycleStart + step.tick();
                    // Only hits inside [clipStart, clipEnd) are kept, which trims the part cut off
                    // by the offset and the part past the clip end.
                    if (tick >= clipStart && tick < clipEnd) {
                        emitDrum(project, track, step, tick, fadeGain(clip, tick - clipStart),
                        trackFx, masterFx, out);
                    }
                }
            } else if (track.type == CheezyProject.Type.MIDI) {
                for (CheezyProject.Note note : track.notes) {
                    if (!hasEventCapacity(out, 2) || Thread.currentThread().isInterrupted()) break;
                    int tick = cycleStart + note.tick();
                    if (tick < clipStart || tick >= clipEnd) continue;
                    // Notes are truncated at the clip end, so no note outlasts its clip.
                    int duration = Math.min(note.duration(), clipEnd - tick);
                    emitNote(project, track, note, tick, duration, fadeGain(clip, tick - clipStart),
                    trackFx, masterFx, out, sequence);
                }
            }
            cycle++;
            // A non-looping clip plays one cycle. With start 384, length 192, pattern 96 and
            // offset 24, cycles start at 360, 456 and 552; the next one would start at 648 >= 576,
            // so the loop ends.
            if (!clip.loop || clipStart + cycle * patternLength - clip.sourceOffsetTick >= clipEnd) break;
        }
    }

    /**
     * Clip gain clamped to 0..2, times a linear fade in and fade out. With fadeInTicks 48, local
     * tick 12 gives 0.25; with length 192 and fadeOutTicks 48, local tick 180 leaves 12 ticks,
     * giving 0.25.
     */
    private static float fadeGain(CheezyProject.Clip clip, int localTick) {
        float factor = Math.max(0f, Math.min(2f, clip.gain));
        if (clip.fadeInTicks > 0 && localTick < clip.fadeInTicks)
            factor *= (float) localTick / clip.fadeInTicks;
        int remaining = clip.lengthTicks - localTick;
        if (clip.fadeOutTicks > 0 && remaining < clip.fadeOutTicks)
            factor *= Math.max(0f, (float) remaining / clip.fadeOutTicks);
        return factor;
    }

    private static void emitNote(CheezyProject project, CheezyProject.Track track,
            CheezyProject.Note source, int tick, int duration, float clipGain, Fx trackFx, Fx masterFx,
            List<Event> out, int[] sequence) {
        // Notes starting outside the project, and notes with no duration, are skipped.
        if (tick < 0 || tick >= project.lengthTicks() || duration <= 0) {
            return;
        }
        if (!hasEventCapacity(out, 2)) return;
        // Track effects are applied first, then master effects, each on the result of the previous
        // chain.
        int velocity = processedVelocity(source.velocity(), source.note(), trackFx);
        velocity = processedVelocity(velocity, source.note(), masterFx);
        float gain = clamp01(track.gain * project.master.gain * clipGain);
        String voice = track.id + ":" + (sequence[0]++);
        float sustain = Math.max(trackFx.sustain, masterFx.sustain);
        float reverb = clamp01(trackFx.reverb + masterFx.reverb);
        out.add(Event.on(tick, voice, track.instrument, track.preset, source.note(), velocity,
                gain, track.pan, sustain, reverb));
        // The NOTE_OFF is capped at the project length so it is still inside the timeline the
        // clock plays.
        out.add(Event.off(Math.min(project.lengthTicks(), tick + duration), voice, source.note()));
        // Track and master delays each add their own echoes; both start from the dry note's gain,
        // not from each other's echoes.
        emitDelay(project, track, source, tick, duration, gain, velocity, trackFx, sustain,
                reverb, out, sequence);
        emitDelay(project, track, source, tick, duration, gain, velocity, masterFx, sustain,
                reverb, out, sequence);
    }

    private static void emitDelay(CheezyProject project, CheezyProject.Track track,
            CheezyProject.Note source, int tick, int duration, float gain, int velocity, Fx fx,
            float sustain, float reverb, List<Event> out, int[] sequence) {
        // Echo n lands at tick + delayTicks * n with gain times mix times feedback^(n-1). For gain
        // .8, mix .25 and feedback .35 this gives .2 and then .07. Without a DELAY effect,
        // delayRepeats is 0 and there are no echoes.
        for (int repeat = 1; repeat <= fx.delayRepeats && hasEventCapacity(out, 2); repeat++) {
            int echoTick = tick + fx.delayTicks * repeat;
            if (echoTick >= project.lengthTicks()) break;
            float echoGain = clamp01(gain * fx.delayMix * (float) Math.pow(fx.feedback, repeat - 1));
            // The ":d:" infix keeps echo voice ids apart from the dry-note ids built from the same
            // counter.
            String voice = track.id + ":d:" + (sequence[0]++);
            out.add(Event.on(echoTick, voice, track.instrument, track.preset, source.note(), velocity,
                    echoGain, track.pan, sustain, reverb));
            out.add(Event.off(Math.min(project.lengthTicks(), echoTick + duration), voice, source.note()));
        }
    }

    private static void emitDrum(CheezyProject project, CheezyProject.Track track,
            CheezyProject.Step source, int tick, float clipGain, Fx trackFx, Fx masterFx,
            List<Event> out) {
        if (eventLimitReached(out)) return;
        // Pitch -1 makes eqGain return 1, so EQ never changes drum velocity in the compiled
        // timeline.
        int velocity = processedVelocity(source.velocity(), -1, trackFx);
        velocity = processedVelocity(velocity, -1, masterFx);
        float gain = clamp01(track.gain * project.master.gain * clipGain);
        out.add(Event.drum(tick, track.preset, source.drum(), velocity, gain));
    }

    private static boolean eventLimitReached(List<Event> out) {
        return out.size() >= MAX_COMPILED_EVENTS;
    }

    private static boolean hasEventCapacity(List<Event> out, int required) {
        // Reserves space for a whole group of events: at 131,071 events, room for 2 is refused
        // (131,071 > 131,070), so a NOTE_ON never goes in without its NOTE_OFF.
        return out.size() <= MAX_COMPILED_EVENTS - required;
    }

    /**
     * Maps velocity to an amplitude from 0 to 1 and applies each enabled effect in list order,
     * clamping to 0..1.5 after each one. Example compressor with threshold .72, ratio 4 and makeup
     * 1 at velocity 127: .72 + .28/4 = .79, and round(.79 * 127) = 100.
     */
    private static int processedVelocity(int velocity, int midi, Fx fx) {
        float amplitude = Math.max(0f, Math.min(1f, velocity / 127f));
        for (CheezyProject.Effect effect : fx.ordered) {
            if (!effect.enabled || effect.type == null) continue;
            switch (effect.type.toUpperCase(Locale.ROOT)) {
                case "COMPRESSOR" -> {
                    float threshold = clamp(value(effect, "threshold", .72f), .1f, 1f);
                    float ratio = clamp(value(effect, "ratio", 4f), 1f, 20f);
                    if (amplitude > threshold) amplitude = threshold + (amplitude - threshold) / ratio;
                    amplitude *= clamp(value(effect, "makeup", 1f), .5f, 1.5f);
                }
                case "PARAMETRIC_EQ" -> {
                    amplitude *= eqGain(midi, effect);
                    amplitude *= clamp(value(effect, "output", 1f), .25f, 2f);
                }
                case "FET76", "CLA76" -> {
                    float dry = amplitude;
                    float input = clamp(value(effect, "input", 1f), .25f, 2.5f);
                    float output = clamp(value(effect, "output", 1f), .25f, 2f);
                    float threshold = clamp(value(effect, "threshold", .62f), .08f, 1f);
                    float ratio = clamp(value(effect, "ratio", 4f), 4f, 20f);
                    float attack = clamp(value(effect, "attack", .2f), .02f, 1f);
                    float mix = clamp(value(effect, "mix", 1f), 0f, 1f);
                    float driven = Math.min(1.5f, dry * input);
                    float compressed = driven > threshold ? threshold + (driven - threshold) / ratio : driven;
                    // attack blends a share of up to 35% of the uncompressed drive back in before
                    // output gain; mix then blends that wet signal with the dry amplitude.
                    float wet = (compressed * (1f - attack * .35f) + driven * attack * .35f) * output;
                    amplitude = dry * (1f - mix) + wet * mix;
                }
                case "LIMITER" -> amplitude = Math.min(amplitude,
                        clamp(value(effect, "ceiling", .92f), .1f, 1f));
                default -> {}
            }
            amplitude = clamp(amplitude, 0f, 1.5f);
        }
        // The result is at least 1, so a processed note is never silenced outright.
        return Math.max(1, Math.min(127, Math.round(amplitude * 127f)));
    }

    /** Gain of the eight-band EQ at the note's pitch, clamped to 0.1..3.0; drums (midi < 0) are unaffected. */
    private static float eqGain(int midi, CheezyProject.Effect effect) {
        if (midi < 0) return 1f;
        // Equal-tempered frequency with MIDI 69 at 440 Hz; MIDI 60 is about 261.6 Hz.
        double frequency = 440.0 * Math.pow(2.0, (midi - 69) / 12.0);
        double db = 0.0;
        for (int i = 0; i < 8; i++) {
            double bandFrequency = clamp(value(effect, "b" + (i + 1) + "_freq",
                    EQ_DEFAULT_FREQ[i]), 20f, 20_000f);
            double bandQ = clamp(value(effect, "b" + (i + 1) + "_q", 1f), .15f, 12f);
            double bandDb = clamp(value(effect, "b" + (i + 1) + "_gain", 0f), -24f, 24f);
            // Distance from the band centre in octaves, with the note frequency floored at 20 Hz.
            double distance = Math.log(Math.max(20.0, frequency) / bandFrequency) / Math.log(2.0);
            double width = Math.max(.08, 1.0 / bandQ);
            // Gaussian bell in octaves, with width 1/Q floored at .08. A +6 dB band at 300 Hz with
            // Q 1 adds about 5.9 dB at 261.6 Hz, which is 0.2 octave away.
            db += bandDb * Math.exp(-(distance * distance) / (2.0 * width * width));
        }
        // Summed decibels become a linear factor 10^(dB/20), limited to 0.1..3.0.
        return (float) Math.max(0.1, Math.min(3.0, Math.pow(10.0, db / 20.0)));
    }

    /**
     * Keeps the enabled effects in their list order for processedVelocity and derives reverb,
     * sustain and delay settings from them. A later reverb replaces the mix, but sustain keeps the
     * largest tail.
     */
    private static Fx effects(List<CheezyProject.Effect> effects, int ppq) {
        Fx fx = new Fx();
        for (CheezyProject.Effect effect : effects) {
            if (!effect.enabled || effect.type == null) continue;
            fx.ordered.add(effect);
            switch (effect.type.toUpperCase(Locale.ROOT)) {
                case "REVERB_SHORT" -> {
                    fx.reverb = value(effect, "mix", .18f);
                    fx.sustain = Math.max(fx.sustain, value(effect, "tail", .22f));
                }
                case "REVERB_LONG" -> {
                    fx.reverb = value(effect, "mix", .35f);
                    fx.sustain = Math.max(fx.sustain, value(effect, "tail", .55f));
                }
                case "DELAY" -> {
                    // Delay length is beats clamped to .125..4, times ppq: .5 beats at ppq 96
                    // gives 48 ticks. Repeats are rounded and held to 1..8.
                    fx.delayTicks = Math.max(1, Math.round(Math.max(.125f, Math.min(4f,
                            value(effect, "beats", .5f))) * ppq));
                    fx.feedback = clamp(value(effect, "feedback", .35f), 0f, .85f);
                    fx.delayMix = clamp(value(effect, "mix", .25f), 0f, .8f);
                    fx.delayRepeats = Math.max(1,
                            Math.min(8, Math.round(value(effect, "repeats", 2f))));
                }
                case "COMPRESSOR" -> {
                    fx.threshold = clamp(value(effect, "threshold", .72f), .1f, 1f);
                    fx.ratio = clamp(value(effect, "ratio", 4f), 1f, 20f);
                    fx.makeup = clamp(value(effect, "makeup", 1f), .5f, 1.5f);
                    fx.mix = 1f;
                }
                case "LIMITER" -> fx.ceiling = clamp(value(effect, "ceiling", .92f), .1f, 1f);
                case "FET76", "CLA76" -> {
                    fx.input *= clamp(value(effect, "input", 1f), .25f, 2.5f);
                    fx.output *= clamp(value(effect, "output", 1f), .25f, 2f);
                    fx.threshold = Math.min(fx.threshold,
                            clamp(value(effect, "threshold", .62f), .08f, 1f));
                    fx.ratio = Math.max(fx.ratio, clamp(value(effect, "ratio", 4f), 4f, 20f));
                    fx.mix = clamp(value(effect, "mix", 1f), 0f, 1f);
                    fx.sustain = Math.max(fx.sustain,
                            clamp(value(effect, "release", .35f), .02f, 1f) * .25f);
                }
                default -> {}
            }
        }
        return fx;
    }

    /**
     * Missing keys and values that cannot be read as a float both fall back to the default.
     */
    private static float value(CheezyProject.Effect effect, String key, float fallback) {
        try {
            return effect.params.has(key) ? effect.params.get(key).getAsFloat() : fallback;
        } catch (Exception ignored) {
            return fallback;
        }
    }

    private static float clamp(float value, float min, float max) {
        return Math.max(min, Math.min(max, value));
    }

    private static float clamp01(float value) { return clamp(value, 0f, 1f); }

    /**
     * Remembers where and at what pitch a held preview started, so its NOTE_OFF can be matched
     * later.
     */
    private record PreviewVoice(AudioOutput output, int note) {}

    /**
     * Defaults for a chain with no effects: sustain .18, reverb .08 and no delay echoes.
     */
    private static final class Fx {
        float sustain = .18f;
        float reverb = .08f, threshold = 1f, ratio = 1f, makeup = 1f, ceiling = 1f;
        float input = 1f, output = 1f, mix = 1f;
        int delayTicks, delayRepeats;
        float feedback, delayMix;
        final List<CheezyProject.Effect> ordered = new ArrayList<>();
    }
}
