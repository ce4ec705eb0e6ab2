package net.velneza.client.gui;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import net.velneza.cheezy.CheezyArrangerOperations;
import net.velneza.cheezy.CheezyMidiImporter;
import net.velneza.cheezy.CheezyProject;
import net.velneza.client.phone.rendering.ModernRenderer;
import net.velneza.instrument.InstrumentMidiController;
import net.minecraft.class_332;

public final class OnyxCheezyLoopsApp {
    private record Param(String label, String key, float min, float max, float fallback) {}

    private enum Overlay { NONE, FX_PICKER, FX_EDITOR, MIDI_IMPORT, SAVE_TITLE, DELETE_TRACK, DELETE_PROJECT, UNPUBLISH_RELEASE, SPEAKER_OUTPUT }

    private static final int[] ZOOM_BARS = {1, 2, 4, 8, 16, 32};

    private CheezyProject project = CheezyProject.empty();
    private int trackIndex;
    private int w;
    private int h;
    private Overlay overlay = Overlay.NONE;
    private int effectIndex = -1;
    private int midiFileIndex;
    private boolean midiAdoptTempo = true;
    private int pianoStartStep;
    private int pianoTopNote = 84;
    private int pianoVisibleSteps = 16;
    private int pianoVisibleRows = 16;
    private int selectedNoteIndex = -1;
    private final LinkedHashSet<Integer> selectedNoteIndices = new LinkedHashSet<>();
    private CheezyArrangerOperations.SnapMode arrangerSnapMode = CheezyArrangerOperations.SnapMode.BAR;
    private int selectedClipIndex = -1;
    private int eqBand;

    /**
     * Each step snaps to the nearest grid tick, where grid is barTicks divided by the normalized
     * resolution. For example, with barTicks 96 and 16 steps the grid is 6, so tick 10 becomes 12.
     * Steps that land on the same tick with the same drum merge into one.
     */
    private void requantizeDrumPattern(CheezyProject.Track track, int nextResolution) {
        int safeResolution = CheezyProject.normalizedSteps(nextResolution);
        int grid = Math.max(1, project.barTicks() / safeResolution);
        // The pattern length is at least one grid, so patternLength - grid is never negative.
        int patternLength = Math.max(grid, Math.max(1, track.patternBars) * project.barTicks());
        List<CheezyProject.Step> quantized = new ArrayList<>();
        for (CheezyProject.Step step : track.steps) {
            // The upper clamp puts a step that rounds past the pattern end on the last grid slot
            // instead of outside the pattern.
            int tick = Math.max(0, Math.min(patternLength - grid,
                    Math.round((float) step.tick() / grid) * grid));
            int existing = -1;
            for (int i = 0; i < quantized.size(); i++) {
                if (quantized.get(i).tick() == tick && quantized.get(i).drum().equals(step.drum())) {
                    existing = i;
                    break;
                }
            }
            CheezyProject.Step target = new CheezyProject.Step(
                    tick, step.drum(), step.velocity());
            if (existing < 0) {
                quantized.add(target);
            } else if (step.velocity() > quantized.get(existing).velocity()) {
                quantized.set(existing, target);
            }
        }
        track.steps.clear();
        track.steps.addAll(quantized);
        track.stepsPerBar = safeResolution;
    }

    /**
     * These values equal the fallbacks in paramsFor, and resetEffect restores them. An unmatched
     * type yields an effect with no parameters.
     */
    private static CheezyProject.Effect defaultEffect(String type) {
        CheezyProject.Effect effect = new CheezyProject.Effect(type);
        switch (type) {
            case "REVERB_SHORT" -> { effect.params.addProperty("mix", 0.18); effect.params.addProperty("tail", 0.22); }
            case "REVERB_LONG" -> { effect.params.addProperty("mix", 0.35); effect.params.addProperty("tail", 0.55); }
            case "DELAY" -> { effect.params.addProperty("beats", 0.5); effect.params.addProperty("feedback", 0.35); effect.params.addProperty("mix", 0.25); effect.params.addProperty("repeats", 2); }
            case "COMPRESSOR" -> { effect.params.addProperty("threshold", 0.72); effect.params.addProperty("ratio", 4); effect.params.addProperty("makeup", 1.0); }
            case "FET76" -> { effect.params.addProperty("input", 1.0); effect.params.addProperty("output", 1.0); effect.params.addProperty("threshold", 0.62); effect.params.addProperty("attack", 0.20); effect.params.addProperty("release", 0.35); effect.params.addProperty("ratio", 4); effect.params.addProperty("mix", 1.0); }
            case "PARAMETRIC_EQ" -> {
                var frequencies = new float[] {60f, 120f, 300f, 700f, 1_600f, 3_500f, 8_000f, 16_000f};
                for (int i = 0; i < 8; i++) { effect.params.addProperty("b" + (i + 1) + "_freq", frequencies[i]); effect.params.addProperty("b" + (i + 1) + "_gain", 0); effect.params.addProperty("b" + (i + 1) + "_q", 1); }
                effect.params.addProperty("output", 1.0);
            }
            case "LIMITER" -> effect.params.addProperty("ceiling", 0.92);
            default -> {}
        }
        return effect;
    }

    /**
     * Returns null when there is no list or effectIndex is outside it.
     */
    private CheezyProject.Effect selectedEffect() {
        List<CheezyProject.Effect> effects = selectedEffects();
        return effects == null || effectIndex < 0 || effectIndex >= effects.size()
                ? null : effects.get(effectIndex);
    }

    /**
     * The parametric EQ exposes only the current eqBand's three parameters plus output, so eqBand
     * must stay in 0..7 for the frequency table lookup. A null or unknown type gives an empty
     * list.
     */
    private List<Param> paramsFor(String type) {
        return switch (String.valueOf(type).toUpperCase(java.util.Locale.ROOT)) {
            case "REVERB_SHORT" -> List.of(new Param("Mix", "mix", 0, 1, .18f), new Param("Tail", "tail", .05f, .8f, .22f));
            case "REVERB_LONG" -> List.of(new Param("Mix", "mix", 0, 1, .35f), new Param("Tail", "tail", .15f, 1f, .55f));
            case "DELAY" -> List.of(new Param("Beats", "beats", .125f, 4, .5f), new Param("Feedback", "feedback", 0, .85f, .35f), new Param("Mix", "mix", 0, .8f, .25f), new Param("Repeats", "repeats", 1, 4, 2));
            case "COMPRESSOR" -> List.of(new Param("Threshold", "threshold", .1f, 1, .72f), new Param("Ratio", "ratio", 1, 20, 4), new Param("Make-up", "makeup", .5f, 1.5f, 1));
            case "FET76" -> List.of(new Param("Input", "input", .25f, 2.5f, 1), new Param("Output", "output", .25f, 2f, 1), new Param("Threshold", "threshold", .08f, 1, .62f), new Param("Attack", "attack", .02f, 1, .20f), new Param("Release", "release", .02f, 1, .35f), new Param("Ratio", "ratio", 4, 20, 4), new Param("Mix", "mix", 0, 1, 1));
            case "PARAMETRIC_EQ" -> {
                float[] frequencies = {60f, 120f, 300f, 700f, 1_600f, 3_500f, 8_000f, 16_000f};
                yield List.of(
                        new Param(t("Fréquence", "Frequency"), "b" + (eqBand + 1) + "_freq", 20, 20_000, frequencies[eqBand]),
                        new Param("Gain dB", "b" + (eqBand + 1) + "_gain", -24, 24, 0),
                        new Param("Q", "b" + (eqBand + 1) + "_q", .15f, 12, 1),
                        new Param("Output", "output", .25f, 2, 1));
            }
            case "LIMITER" -> List.of(new Param("Ceiling", "ceiling", .1f, 1, .92f));
            default -> List.of();
        };
    }

    /**
     * A missing key, or a value that cannot be read as a float, gives the parameter's fallback.
     */
    private static float effectValue(CheezyProject.Effect effect, Param param) {
        try {
            return effect.params.has(param.key())
                    ? effect.params.get(param.key()).getAsFloat() : param.fallback();
        } catch (Exception ignored) {
            return param.fallback();
        }
    }

    private static float effectFloat(CheezyProject.Effect effect, String key, float fallback) {
        try {
            return effect.params.has(key) ? effect.params.get(key).getAsFloat() : fallback;
        } catch (Exception ignored) {
            return fallback;
        }
    }

    /**
     * Maps the pointer across the slider onto min..max. The width is floored at 1 to avoid
     * dividing by zero. For example, ratio 1..20 on a 200 px slider clicked 50 px in gives 5.75,
     * stored as 6.
     */
    private void setEffectParam(CheezyProject.Effect effect, Param param, double mouseX, int sliderX, int sliderW) {
        float ratio = (float) Math.max(0, Math.min(1, (mouseX - sliderX) / Math.max(1.0, sliderW)));
        float value = param.min() + ratio * (param.max() - param.min());
        if ("repeats".equals(param.key()) || "ratio".equals(param.key())) {
            value = Math.round(value);
        }
        effect.params.addProperty(param.key(), value);
        changed();
    }

    /**
     * All current parameters are dropped first, so keys absent from the defaults do not survive.
     * Resetting also re-enables the effect.
     */
    private static void resetEffect(CheezyProject.Effect effect) {
        CheezyProject.Effect defaults = defaultEffect(effect.type);
        effect.params.entrySet().clear();
        defaults.params.entrySet().forEach(e -> effect.params.add(e.getKey(), e.getValue().deepCopy()));
        effect.enabled = true;
    }

    private static String effectLabel(String type) {
        return switch (String.valueOf(type).toUpperCase(java.util.Locale.ROOT)) {
            case "REVERB_SHORT" -> t("Réverb courte", "Short reverb");
            case "REVERB_LONG" -> t("Réverb longue", "Long reverb");
            case "DELAY" -> "Delay"; case "COMPRESSOR" -> t("Compresseur", "Compressor");
            case "FET76" -> t("Compresseur FET 76", "FET 76 Compressor"); case "PARAMETRIC_EQ" -> t("EQ paramétrique", "Parametric EQ");
            case "LIMITER" -> t("Limiteur", "Limiter"); default -> type;
        };
    }

    /**
     * A value within .001 of a whole number prints without decimals. Otherwise it prints two
     * decimals with a dot in every locale, so 0.5 shows as "0.50".
     */
    private static String formatParam(float value) {
        return Math.abs(value - Math.round(value)) < .001f
                ? Integer.toString(Math.round(value)) : String.format(java.util.Locale.ROOT, "%.2f", value);
    }

    /**
     * Any failure ends in the same generic message, including a file with no MIDI tracks
     * (NO_MIDI_NOTES). Adopting the tempo takes the file's bpm and meter, only ever lengthens
     * bars, and resets the loop end to the full length.
     */
    private void importMidi(boolean replace) {
        List<Path> files = InstrumentMidiController.midiFiles();
        if (files.isEmpty() || midiFileIndex < 0 || midiFileIndex >= files.size()) {
            message(t("Aucun fichier MIDI sélectionné.", "No MIDI file selected.")); return;
        }
        try {
            CheezyProject imported = CheezyMidiImporter.importFile(files.get(midiFileIndex));
            if (midiAdoptTempo) { project.bpm = imported.bpm; project.numerator = imported.numerator; project.denominator = imported.denominator; project.bars = Math.max(project.bars, imported.bars); project.loopEndTick = project.lengthTicks(); }
            List<CheezyProject.Track> importedMidi = imported.tracks.stream().filter(value -> value.type == CheezyProject.Type.MIDI).toList();
            if (importedMidi.isEmpty()) throw new IllegalArgumentException("NO_MIDI_NOTES");
            // Replace removes the selected MIDI track and its clips, then inserts the imported
            // tracks at its position. With no selected track they are appended. The track count
            // never exceeds 32.
            if (replace) {
                CheezyProject.Track selected = selectedMidiTrack();
                int index = selected == null ? -1 : project.tracks.indexOf(selected);
                if (index >= 0) {
                    project.tracks.remove(index);
                    String removedId = selected.id;
                    project.clips.removeIf(c -> removedId.equals(c.trackId));
                }
                int insert = index < 0 ? project.tracks.size() : index;
                for (CheezyProject.Track value : importedMidi) {
                    // The Math.min keeps the insert position within the list even after the
                    // 32-track cap stops the loop early.
                    if (project.tracks.size() >= 32) break; value.patternBars = project.bars; project.tracks.add(Math.min(insert++, project.tracks.size()), value); addDefaultClip(value);
                }
                // Selects the first inserted track, or the last track when nothing was replaced.
                trackIndex = Math.max(0, Math.min(project.tracks.size() - 1, index < 0 ? project.tracks.size() - 1 : index));
            } else {
                for (CheezyProject.Track value : importedMidi) { if (project.tracks.size() >= 32) break; value.patternBars = project.bars; project.tracks.add(value); addDefaultClip(value); trackIndex = project.tracks.size() - 1; }
            }
            clearPianoSelection(); pianoStartStep = 0; overlay = Overlay.NONE; changed();
            message(t("MIDI importé avec les vélocités de chaque note.", "MIDI imported with per-note velocities."));
        } catch (Exception error) { message(t("MIDI invalide ou trop volumineux.", "Invalid or oversized MIDI.")); }
    }

    /**
     * Drum tracks scroll over their pattern length, other tracks over the whole song. The length
     * rounds up to sixteenth steps, so with ppq 96, 1536 ticks gives 64 steps, minus 16 visible,
     * for a last start of 48.
     */
    private int maxPianoStart() {
        CheezyProject.Track track = selectedPianoTrack();
        int total = track != null && track.type == CheezyProject.Type.DRUM
                ? project.patternLengthTicks(track) : project.lengthTicks();
        return Math.max(0,
                (total + Math.max(1, project.ppq / 4) - 1) / Math.max(1, project.ppq / 4)
                        - pianoVisibleSteps);
    }

    /**
     * Rows cost 6 px after 60 px of chrome and stay within 8..48. For example, height 200 allows
     * 23 rows, so a requested 16 stays 16.
     */
    private int pianoRows(int editorHeight) {
        int available = Math.max(48, editorHeight - 60);
        int maxByHeight = Math.max(8, Math.min(48, available / 6));
        return Math.max(8, Math.min(pianoVisibleRows, maxByHeight));
    }

    /**
     * Keeps rows-1 notes below the top note at or above 0, and the top note within MIDI's 0..127.
     */
    private void clampPianoTop(int rows) {
        pianoTopNote = Math.max(Math.max(0, rows - 1), Math.min(127, pianoTopNote));
    }

    /**
     * Snaps the current count to the nearest option, where a tie goes to the smaller one, moves
     * one option in the given direction, and keeps the centre note in place.
     */
    private void zoomPianoRows(int direction) {
        int[] options = {8, 12, 16, 20, 24, 32, 40, 48};
        int oldRows = pianoVisibleRows;
        int index = 0;
        for (int i = 0; i < options.length; i++) {
            if (Math.abs(options[i] - oldRows) < Math.abs(options[index] - oldRows)) index = i;
        }
        int next = options[Math.max(0, Math.min(options.length - 1, index + Integer.signum(direction)))];
        if (next == oldRows) return;
        int centre = pianoTopNote - oldRows / 2;
        pianoVisibleRows = next;
        pianoTopNote = centre + next / 2;
        clampPianoTop(pianoRows(Math.max(52, h - 105)));
    }

    /**
     * Works in whole bars from ZOOM_BARS, keeping the centre step in view and the start within
     * maxPianoStart.
     */
    private void zoomPianoTimeline(int direction) {
        int stepsPerBar = sixteenthStepsPerBar();
        int oldSteps = Math.max(1, pianoVisibleSteps);
        int oldBars = Math.max(1, Math.round((float) oldSteps / stepsPerBar));
        int index = 0;
        for (int i = 0; i < ZOOM_BARS.length; i++) {
            if (Math.abs(ZOOM_BARS[i] - oldBars) < Math.abs(ZOOM_BARS[index] - oldBars)) index = i;
        }
        int nextIndex = Math.max(0, Math.min(ZOOM_BARS.length - 1, index + Integer.signum(direction)));
        int nextSteps = Math.max(1, ZOOM_BARS[nextIndex] * stepsPerBar);
        if (nextSteps == oldSteps) return;
        int centre = pianoStartStep + oldSteps / 2;
        pianoVisibleSteps = nextSteps;
        pianoStartStep = Math.max(0, Math.min(maxPianoStart(), centre - nextSteps / 2));
    }

    private int overlayWidth() {
        return overlay == Overlay.FX_EDITOR ? Math.min(520, w - 24) : Math.min(360, w - 28);
    }

    private int overlayHeight() {
        return switch (overlay) {
            case FX_PICKER -> Math.min(200, h - 18);
            case FX_EDITOR -> Math.min(330, h - 18);
            case MIDI_IMPORT -> Math.min(250, h - 24);
            case SAVE_TITLE -> 132;
            case DELETE_TRACK, DELETE_PROJECT, UNPUBLISH_RELEASE -> 145;
            case SPEAKER_OUTPUT -> Math.min(285, h - 24);
            default -> 170;
        };
    }

    /**
     * For example, barTicks 384 with ppq 96 gives 384 / 24 = 16 steps. The result is never below
     * 1.
     */
    private int sixteenthStepsPerBar() {
        return Math.max(1, Math.round((float) project.barTicks()
                / Math.max(1, project.ppq / 4)));
    }

    /**
     * The current length is rounded to whole bars before stepping, so a 1.4-bar clip grown by 1
     * asks for 2 bars. The range is 1..512 bars.
     */
    private void adjustSelectedClipBars(int delta) {
        if (selectedClipIndex < 0 || selectedClipIndex >= project.clips.size()) return;
        CheezyProject.Clip clip = project.clips.get(selectedClipIndex);
        int currentBars = Math.max(1, (int) Math.round((double) clip.lengthTicks / Math.max(1, project.barTicks())));
        int nextBars = Math.max(1, Math.min(512, currentBars + delta));
        int requestedLength = nextBars * project.barTicks();
        CheezyArrangerOperations.resizeRight(project, clip, requestedLength);
        changed();
    }

    private String formatBars(int ticks) {
        double bars = (double) ticks / Math.max(1, project.barTicks());
        if (Math.abs(bars - Math.rint(bars)) < .001) {
            return Integer.toString((int) Math.rint(bars));
        }
        return String.format(Locale.ROOT, "%.2f", bars);
    }

    private String snapModeLabel() {
        return switch (arrangerSnapMode) {
            case BAR -> t("🧲 MES.", "🧲 BAR");
            case SIXTEENTH -> "🧲 1/16";
            case OFF -> "🧲 OFF";
        };
    }

    /**
     * Cycles through ZOOM_BARS and wraps from 32 back to 1. A bar count not in the table restarts
     * at 4 through nextZoom.
     */
    private void cyclePianoZoom() {
        int bars = Math.max(1, Math.round((float) pianoVisibleSteps / sixteenthStepsPerBar()));
        pianoVisibleSteps = Math.max(1, nextZoom(bars) * sixteenthStepsPerBar());
        pianoStartStep = Math.min(pianoStartStep, maxPianoStart());
    }

    /**
     * Searching from the end gives later notes in the list priority where notes overlap. The
     * tolerance widens both edges, and the end stays exclusive.
     */
    private static int findNoteAt(CheezyProject.Track track, int pitch, int tick, int tolerance) {
        for (int i = track.notes.size() - 1; i >= 0; i--) {
            CheezyProject.Note note = track.notes.get(i);
            if (note.note() == pitch && tick >= note.tick() - tolerance && tick < note.tick() + note.duration() + tolerance) return i;
        }
        return -1;
    }

    /**
     * Rounds to the nearest sixteenth (ppq/4). Math.round rounds halves upward, so with grid 24 a
     * delta of 12 becomes 24 but -12 becomes 0.
     */
    private int snapDelta(int delta) {
        int grid = Math.max(1, project.ppq / 4);
        return Math.round((float) delta / grid) * grid;
    }

    private static int nextZoom(int current) {
        for (int i = 0; i < ZOOM_BARS.length; i++) if (ZOOM_BARS[i] == current) return ZOOM_BARS[(i + 1) % ZOOM_BARS.length];
        return 4;
    }

    /**
     * This must use the same thumb formula as drawHScrollbar and drawVScrollbar so that dragging
     * lands where the thumb is drawn. The pointer is taken as the thumb centre, and the result is
     * 0 whenever total fits in visible.
     */
    private static int scrollbarValue(double pointer, int start, int size, int visible, int total) {
        if (total <= visible) return 0;
        int thumb = Math.max(12, Math.round((float) (size * visible) / total));
        double ratio = Math.max(0, Math.min(1, (pointer - start - thumb / 2d) / Math.max(1, size - thumb)));
        return Math.max(0, Math.min(total - visible, (int) Math.round(ratio * (total - visible))));
    }

    /**
     * Chips share the width with 3 px gaps and stay within 12..46 px. For example, a 300 px editor
     * with 4 chips gives (238 - 9) / 4 = 57, capped to 46.
     */
    private static int mixerEffectChipWidth(int editorWidth, int count) {
        int available = Math.max(40, editorWidth - 62);
        return Math.max(12, Math.min(46, (available - Math.max(0, count - 1) * 3) / Math.max(1, count)));
    }

    /**
     * Each parameter row takes 24 px. The parametric EQ adds 129 px.
     */
    private int effectEditorContentHeight(CheezyProject.Effect effect) {
        int params = paramsFor(effect.type).size() * 24;
        return (("PARAMETRIC_EQ".equalsIgnoreCase(effect.type) ? 129 : 0)
                + params);
    }

    private static void drawHScrollbar(class_332 ctx, int x, int y, int width, int offset, int visible, int total, int color) {
        ctx.method_25294(x, y, x + width, y + 6, 0xFF202B35);
        // When everything fits, the full track takes the thumb colour and no thumb is drawn.
        if (total <= visible) { ctx.method_25294(x, y, x + width, y + 6, color); return; }
        int thumb = Math.max(12, Math.round((float) (width * visible) / total));
        int px = x + Math.round((float) ((width - thumb) * offset) / Math.max(1, total - visible));
        ModernRenderer.drawRoundedRect(ctx, px, y, thumb, 6, 3, color);
    }

    private static void drawVScrollbar(class_332 ctx, int x, int y, int height, int offset, int visible, int total, int color) {
        ctx.method_25294(x, y, x + 6, y + height, 0xFF202B35);
        if (total <= visible) { ctx.method_25294(x, y, x + 6, y + height, color); return; }
        int thumb = Math.max(12, Math.round((float) (height * visible) / total));
        int py = y + Math.round((float) ((height - thumb) * offset) / Math.max(1, total - visible));
        ModernRenderer.drawRoundedRect(ctx, x, py, 6, thumb, 3, color);
    }

    /**
     * The index set is copied before the loop. Indices outside the current list are skipped.
     * Velocity stays in 1..127. Duration is at least 1 and otherwise may not run past the song
     * end.
     */
    private void adjustSelectedEvents(CheezyProject.Track track, int velocityDelta, int durationDelta) {
        if (track == null || selectedNoteIndices.isEmpty()) return;
        for (int index : List.copyOf(selectedNoteIndices)) {
            if (track.type == CheezyProject.Type.DRUM) {
                if (index >= 0 && index < track.steps.size()) {
                    CheezyProject.Step step = track.steps.get(index);
                    track.steps.set(index, new CheezyProject.Step(step.tick(), step.drum(), Math.max(1, Math.min(127, step.velocity() + velocityDelta))));
                }
            } else if (index >= 0 && index < track.notes.size()) {
                CheezyProject.Note note = track.notes.get(index);
                track.notes.set(index, new CheezyProject.Note(note.tick(),
                        Math.max(1, Math.min(project.lengthTicks() - note.tick(), note.duration() + durationDelta)),
                        note.note(), Math.max(1, Math.min(127, note.velocity() + velocityDelta)), note.channel()));
            }
        }
        if (track.type == CheezyProject.Type.MIDI) ensureMidiPatternCoversNotes(track);
        changed();
    }

    /**
     * The pattern only grows, rounding the last note end up to whole bars, capped at 512. For
     * example, with barTicks 384, an end of 800 gives 3 bars. With no notes the current length is
     * kept.
     */
    private void ensureMidiPatternCoversNotes(CheezyProject.Track track) {
        if (track == null || track.type != CheezyProject.Type.MIDI) return;
        int end = track.notes.stream().mapToInt(note -> note.tick() + note.duration()).max().orElse(project.barTicks());
        track.patternBars = Math.min(512, Math.max(track.patternBars, (end + project.barTicks() - 1) / project.barTicks()));
    }

    /**
     * The single index and the index set are always cleared together.
     */
    private void clearPianoSelection() {
        selectedNoteIndices.clear();
        selectedNoteIndex = -1;
    }

}
