/*
 * Implements copy, paste, move, resize and delete for the notes and drum steps of a single track.
 * Copy turns the selected indices into a Clipboard whose ticks are relative to the earliest copied
 * event. Paste re-anchors those events at a tick, clamps every field into range, may grow the
 * project and the track's pattern bars, and returns the inserted or overwritten indices as the new
 * selection. Move and resize rebuild notes or steps from a map of index-to-original snapshots. The
 * class keeps no state of its own; every change is made to the project and track passed in.
 */
package net.velneza.cheezy;

import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public final class CheezyPianoRollOperations {
    /**
     * Cap on notes plus steps summed over all tracks; a paste fails if the current count plus the
     * clipboard size would exceed it.
     */
    public static final int MAX_EVENTS = 50000;

    public enum Kind { MIDI, DRUM }
    public record CopiedEvent(
        int relativeTick, int duration, int lane, int velocity, int channel, String drum
    ) {}
    public record Clipboard(Kind kind, List<CopiedEvent> events) {
        public Clipboard {
            // A null list becomes empty, and List.copyOf stores an unmodifiable copy, so later
            // edits to the caller's list do not reach the clipboard.
            events = List.copyOf(events == null ? List.of() : events);
        }
        public boolean empty() { return events.isEmpty(); }
    }
    /**
     * A success carries an insertion-ordered, unmodifiable selection and an empty error; a failure
     * carries an empty selection and an error code.
     */
    public record Mutation(boolean success, Set<Integer> selected, String error) {
        static Mutation ok(Set<Integer> selected) {
            return new Mutation(true, Collections.unmodifiableSet(new LinkedHashSet<>(selected)), "");
        }
        static Mutation fail(String error) { return new Mutation(false, Set.of(), error); }
    }

    private CheezyPianoRollOperations() {}

    public static Clipboard copyMidi(CheezyProject.Track track, Set<Integer> selection) {
        if (track == null || selection == null || selection.isEmpty()) {
            return new Clipboard(Kind.MIDI, List.of());
        }
        // Invalid indices are dropped before sorting, so the origin below comes only from real
        // notes. For example, notes at ticks 960 and 480 are copied with relative ticks 480 and 0.
        List<CheezyProject.Note> values = validIndices(selection, track.notes.size()).stream()
            .map(track.notes::get)
            .sorted(Comparator.comparingInt(CheezyProject.Note::tick))
            .toList();
        // The orElse(0) applies only when every selected index was invalid, which leaves the
        // clipboard empty.
        int origin = values.stream().mapToInt(CheezyProject.Note::tick).min().orElse(0);
        return new Clipboard(Kind.MIDI, values.stream().map(note -> new CopiedEvent(
            note.tick() - origin, note.duration(), note.note(), note.velocity(),
            note.channel(), ""
        )).toList());
    }

    public static Clipboard copyDrums(CheezyProject.Track track, Set<Integer> selection) {
        if (track == null || selection == null || selection.isEmpty()) {
            return new Clipboard(Kind.DRUM, List.of());
        }
        List<CheezyProject.Step> values = validIndices(selection, track.steps.size()).stream()
            .map(track.steps::get)
            .sorted(Comparator.comparingInt(CheezyProject.Step::tick))
            .toList();
        // Each step is copied with a duration of 1, and its lane is the drum-map index of its
        // name.
        int origin = values.stream().mapToInt(CheezyProject.Step::tick).min().orElse(0);
        // Drum events use the General MIDI percussion channel (index 9).
        return new Clipboard(Kind.DRUM, values.stream().map(step -> new CopiedEvent(
            step.tick() - origin, 1, CheezyDrumMap.index(step.drum()), step.velocity(),
            9, step.drum()
        )).toList());
    }

    public static Mutation pasteMidi(
        CheezyProject project, CheezyProject.Track track, Clipboard clipboard, int anchorTick
    ) {
        // The null and kind checks come first, then the empty check, then capacity, so a
        // wrong-kind clipboard reports a type mismatch even if it is empty.
        if (project == null || track == null || clipboard == null
            || clipboard.kind != Kind.MIDI) return Mutation.fail("CLIPBOARD_TYPE_MISMATCH");
        if (clipboard.empty()) return Mutation.fail("CLIPBOARD_EMPTY");
        if (eventCount(project) + clipboard.events.size() > MAX_EVENTS) {
            return Mutation.fail("PROJECT_TOO_MANY_EVENTS");
        }
        int maxEnd = clipboard.events.stream()
            .mapToInt(event -> event.relativeTick + event.duration).max().orElse(1);
        int maxTicks = 512 * project.barTicks();
        // Keeps the whole block inside 512 bars. With barTicks 1920, the limit is 983040; with
        // maxEnd 3840 and an anchor of 990000, start becomes 979200. If the block is longer than
        // the limit, start falls to 0.
        int start = Math.max(0, Math.min(maxTicks - maxEnd, anchorTick));
        // This call runs before the loop so the lengthTicks clamps below see the length as it
        // stands after the call.
        CheezyArrangerOperations.ensureProjectLength(project, start + maxEnd);
        // Uses ceiling division to find the bars needed to cover the pasted end, capped at 512.
        // Pattern bars only ever grow here; for example, an end of 5000 with barTicks 1920 gives
        // (5000+1919)/1920 = 3.
        track.patternBars = Math.min(
            512,
            Math.max(track.patternBars, (start + maxEnd + project.barTicks() - 1)
                / project.barTicks())
        );
        LinkedHashSet<Integer> selected = new LinkedHashSet<>();
        for (CopiedEvent value : clipboard.events) {
            int tick = Math.max(0, Math.min(project.lengthTicks() - 1, start + value.relativeTick));
            // Each note starts inside the project and lasts at least 1 tick without running past
            // the end. Pitch, velocity and channel are then clamped to the MIDI ranges 0–127,
            // 1–127 and 0–15.
            int duration = Math.max(1, Math.min(project.lengthTicks() - tick, value.duration));
            track.notes.add(new CheezyProject.Note(
                tick, duration, clamp(value.lane, 0, 127),
                clamp(value.velocity, 1, 127), clamp(value.channel, 0, 15)
            ));
            // The note was appended, so its index is the last one in the list.
            selected.add(track.notes.size() - 1);
        }
        return Mutation.ok(selected);
    }

    public static Mutation pasteDrums(
        CheezyProject project, CheezyProject.Track track, Clipboard clipboard, int anchorTick
    ) {
        if (project == null || track == null || clipboard == null
            || clipboard.kind != Kind.DRUM) return Mutation.fail("CLIPBOARD_TYPE_MISMATCH");
        if (clipboard.empty()) return Mutation.fail("CLIPBOARD_EMPTY");
        if (eventCount(project) + clipboard.events.size() > MAX_EVENTS) {
            return Mutation.fail("PROJECT_TOO_MANY_EVENTS");
        }
        // Grid is the number of ticks per step, never below 1. For example, barTicks 1920 and 16
        // steps per bar give 120.
        int grid = Math.max(1, project.barTicks() / Math.max(1, track.stepsPerBar));
        // Rounds the anchor to the nearest grid line and turns negative results into 0. An anchor
        // of 170 on a 120 grid gives round(1.42)·120 = 120.
        int start = Math.max(0, Math.round(anchorTick / (float) grid) * grid);
        int maxTick = clipboard.events.stream()
            .mapToInt(event -> start + event.relativeTick).max().orElse(start);
        // Counts the bars needed to hold the last step plus one grid cell. With maxTick 3720, grid
        // 120 and barTicks 1920, that is (3720+120+1919)/1920 = 2.
        int requiredBars = Math.max(1, (maxTick + grid + project.barTicks() - 1) / project.barTicks());
        int patternBars = nextDrumBars(requiredBars);
        // A paste needing more than 16 bars fails here, before the track is touched.
        if (patternBars < 0) return Mutation.fail("DRUM_PATTERN_TOO_LONG");
        track.patternBars = Math.max(track.patternBars, patternBars);
        LinkedHashSet<Integer> selected = new LinkedHashSet<>();
        for (CopiedEvent value : clipboard.events) {
            // Each event is snapped again, so relative ticks copied on a different grid land on
            // this track's grid.
            int tick = Math.round((start + value.relativeTick) / (float) grid) * grid;
            // The lane, clamped to the drum map, picks the drum; the copied drum string is not
            // read.
            String drum = CheezyDrumMap.name(clamp(value.lane, 0, CheezyDrumMap.names().size() - 1));
            // A step already at the same tick and drum is replaced in place and its index is
            // selected, so pasting never stacks two steps on one cell.
            int existing = findStep(track, tick, drum);
            CheezyProject.Step step = new CheezyProject.Step(
                tick, drum, clamp(value.velocity, 1, 127)
            );
            if (existing >= 0) {
                track.steps.set(existing, step);
                selected.add(existing);
            } else {
                track.steps.add(step);
                selected.add(track.steps.size() - 1);
            }
        }
        return Mutation.ok(selected);
    }

    /**
     * Each call rebuilds notes from the snapshots in originals, so the deltas are total offsets
     * from those snapshots; repeating a call with the same deltas gives the same result.
     */
    public static void moveMidi(
        CheezyProject.Track track, Map<Integer, CheezyProject.Note> originals,
        int tickDelta, int pitchDelta, int projectLength
    ) {
        if (track == null || originals == null || originals.isEmpty()) return;
        int minTick = originals.values().stream().mapToInt(CheezyProject.Note::tick).min().orElse(0);
        int maxEnd = originals.values().stream()
            .mapToInt(n -> n.tick() + n.duration()).max().orElse(1);
        int minPitch = originals.values().stream().mapToInt(CheezyProject.Note::note).min().orElse(0);
        int maxPitch = originals.values().stream().mapToInt(CheezyProject.Note::note).max().orElse(127);
        // Keeps the group between tick 0 and projectLength. For example, minTick 480, maxEnd 9000
        // and length 9600 allow dt from -480 to 600. The Math.max keeps the range valid when the
        // group already overruns.
        int dt = clamp(tickDelta, -minTick, Math.max(-minTick, projectLength - maxEnd));
        int dp = clamp(pitchDelta, -minPitch, 127 - maxPitch);
        originals.forEach((index, note) -> {
            // Indices that no longer exist in the track are skipped.
            if (index >= 0 && index < track.notes.size()) {
                track.notes.set(index, new CheezyProject.Note(
                    note.tick() + dt, note.duration(), note.note() + dp,
                    note.velocity(), note.channel()
                ));
            }
        });
    }

    /**
     * A left resize moves each note's start and shrinks its duration by the same amount, keeping
     * its end fixed; a right resize changes only the duration. One shared delta is applied to
     * every note.
     */
    public static void resizeMidi(
        CheezyProject.Track track, Map<Integer, CheezyProject.Note> originals,
        int delta, boolean left, int projectLength
    ) {
        if (track == null || originals == null || originals.isEmpty()) return;
        int minDuration = originals.values().stream()
            .mapToInt(CheezyProject.Note::duration).min().orElse(1);
        int applied;
        if (left) {
            int minTick = originals.values().stream()
                .mapToInt(CheezyProject.Note::tick).min().orElse(0);
            // The earliest note cannot go below tick 0, and the shortest note keeps at least 1
            // tick. With minTick 240 and minDuration 120, delta is limited to -240..119.
            applied = clamp(delta, -minTick, minDuration - 1);
        } else {
            int endRoom = originals.values().stream()
                .mapToInt(note -> projectLength - note.tick() - note.duration()).min().orElse(0);
            // The shortest note keeps at least 1 tick, and no end passes projectLength. The
            // Math.max keeps the bounds ordered when some note already ends past it.
            applied = clamp(delta, 1 - minDuration, Math.max(1 - minDuration, endRoom));
        }
        originals.forEach((index, note) -> {
            if (index >= 0 && index < track.notes.size()) {
                int tick = note.tick();
                int duration = note.duration();
                if (left) {
                    tick += applied;
                    duration -= applied;
                } else {
                    duration += applied;
                }
                track.notes.set(index, new CheezyProject.Note(
                    tick, duration, note.note(), note.velocity(), note.channel()
                ));
            }
        });
    }

    public static void moveDrums(
        CheezyProject.Track track, Map<Integer, CheezyProject.Step> originals,
        int tickDelta, int laneDelta, int patternLength
    ) {
        if (track == null || originals == null || originals.isEmpty()) return;
        int minTick = originals.values().stream().mapToInt(CheezyProject.Step::tick).min().orElse(0);
        int maxTick = originals.values().stream().mapToInt(CheezyProject.Step::tick).max().orElse(0);
        int minLane = originals.values().stream()
            .mapToInt(step -> CheezyDrumMap.index(step.drum())).min().orElse(0);
        int maxLane = originals.values().stream()
            .mapToInt(step -> CheezyDrumMap.index(step.drum())).max().orElse(0);
        // patternLength is in ticks, and dt keeps every moved step inside 0..patternLength-1; dl
        // keeps lanes inside the drum map.
        int dt = clamp(tickDelta, -minTick, Math.max(-minTick, patternLength - 1 - maxTick));
        int dl = clamp(laneDelta, -minLane, CheezyDrumMap.names().size() - 1 - maxLane);
        Set<Integer> moving = originals.keySet();
        // Cells are keyed as "tick|drum"; occupied holds only the steps that are not moving.
        Set<String> occupied = new HashSet<>();
        Set<String> destinations = new HashSet<>();
        for (int index = 0; index < track.steps.size(); index++) {
            if (!moving.contains(index)) {
                CheezyProject.Step step = track.steps.get(index);
                occupied.add(step.tick() + "|" + step.drum());
            }
        }
        // Abort the whole move if any destination collides with a stationary or another moved step.
        for (CheezyProject.Step step : originals.values()) {
            String key = (step.tick() + dt) + "|"
                + CheezyDrumMap.name(CheezyDrumMap.index(step.drum()) + dl);
            // A false result from destinations.add means two moved steps would share a cell.
            // Returning before any set leaves the track unchanged.
            if (occupied.contains(key) || !destinations.add(key)) return;
        }
        originals.forEach((index, step) -> {
            if (index >= 0 && index < track.steps.size()) {
                track.steps.set(index, new CheezyProject.Step(
                    step.tick() + dt,
                    CheezyDrumMap.name(CheezyDrumMap.index(step.drum()) + dl),
                    step.velocity()
                ));
            }
        });
    }

    public static Set<Integer> deleteMidi(CheezyProject.Track track, Set<Integer> selection) {
        if (track == null) return Set.of();
        // Removing in descending order keeps the indices still to be removed valid, and intValue
        // selects remove-by-position. The empty set returned is the new selection.
        validIndices(selection, track.notes.size()).stream()
            .sorted(Comparator.reverseOrder())
            .forEach(index -> track.notes.remove(index.intValue()));
        return Set.of();
    }

    public static Set<Integer> deleteDrums(CheezyProject.Track track, Set<Integer> selection) {
        if (track == null) return Set.of();
        // Same descending removal as deleteMidi, applied to drum steps.
        validIndices(selection, track.steps.size()).stream()
            .sorted(Comparator.reverseOrder())
            .forEach(index -> track.steps.remove(index.intValue()));
        return Set.of();
    }

    /**
     * Drops null, negative and out-of-range indices and collapses duplicates, while keeping the
     * caller's iteration order.
     */
    private static LinkedHashSet<Integer> validIndices(Set<Integer> values, int size) {
        LinkedHashSet<Integer> result = new LinkedHashSet<>();
        if (values == null) return result;
        for (Integer value : values) {
            if (value != null && value >= 0 && value < size) result.add(value);
        }
        return result;
    }

    private static int eventCount(CheezyProject project) {
        return project.tracks.stream()
            .mapToInt(track -> track.notes.size() + track.steps.size()).sum();
    }

    /**
     * A linear scan that returns the first step matching both tick and drum, or -1 if none does.
     */
    private static int findStep(CheezyProject.Track track, int tick, String drum) {
        for (int i = 0; i < track.steps.size(); i++) {
            CheezyProject.Step step = track.steps.get(i);
            if (step.tick() == tick && drum.equals(step.drum())) return i;
        }
        return -1;
    }

    /**
     * Returns the smallest allowed pattern length of 1, 2, 4, 8 or 16 bars that covers the
     * requirement, or -1 above 16.
     */
    private static int nextDrumBars(int required) {
        for (int value : new int[] { 1, 2, 4, 8, 16 }) {
            if (required <= value) return value;
        }
        return -1;
    }

    /**
     * When min exceeds max, min wins: clamp(5, 3, 1) returns 3.
     */
    private static int clamp(int value, int min, int max) {
        return Math.max(min, Math.min(max, value));
    }
}
