package net.velneza.client.gui;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import net.velneza.cheezy.CheezyDrumMap;
import net.velneza.cheezy.CheezyMidiExporter;
import net.velneza.cheezy.CheezyProject;
import net.velneza.cheezy.CheezyTimelineTransform;
import net.velneza.cheezy.CheezyTransportEngine;
import net.velneza.instrument.InstrumentMidiController;
import net.minecraft.class_437;

/**
 * State for the studio app. The page and editor fields decide which click and scroll handlers act,
 * and the piano roll, channel rack and arranger each keep their own start position and row offset.
 */
public final class OnyxCheezyLoopsApp {
    private enum Page { DRIVES, PROJECTS, STUDIO }
    private enum Editor { CHANNELS, ARRANGER, PIANO, MIXER }
    private enum Overlay { NONE, FX_PICKER, FX_EDITOR, MIDI_IMPORT, SAVE_TITLE, DELETE_TRACK, DELETE_PROJECT, UNPUBLISH_RELEASE, SPEAKER_OUTPUT }
    private enum DragMode { NONE, NOTE_MOVE, NOTE_RESIZE_LEFT, NOTE_RESIZE_RIGHT, CLIP_MOVE, CLIP_RESIZE_LEFT, CLIP_RESIZE_RIGHT, CLIP_FADE_IN, CLIP_FADE_OUT, PIANO_H_SCROLL, PIANO_V_SCROLL, CHANNEL_H_SCROLL, CHANNEL_V_SCROLL, ARRANGER_H_SCROLL, ARRANGER_V_SCROLL, EFFECT_REORDER, NOTE_MARQUEE, PIANO_KEY_PREVIEW }
    private static final String[] INSTRUMENTS = { "PIANO", "BASS", "GUITAR", "FLUTE", "OCARINA", "KALIMBA", "ORGAN", "HARP" };
    /**
     * Read once when the class loads. Its length bounds every drum row offset and
     * channelRowOffset.
     */
    private static final String[] DRUMS = CheezyDrumMap.names().toArray(String[]::new);
    /**
     * Arranger zoom steps, in bars. Each zoom scroll moves one entry and stops at both ends. If
     * arrangerVisibleBars holds a value missing from this table, the search leaves index 0, so the
     * next step starts from 1 bar.
     */
    private static final int[] ZOOM_BARS = { 1, 2, 4, 8, 16, 32 };

    private final List<Drive> drives = new ArrayList<>();
    private final List<ProjectEntry> projects = new ArrayList<>();
    private Page page = Page.DRIVES;
    private Editor editor = Editor.CHANNELS;
    private CheezyProject project = CheezyProject.empty();

    private int trackIndex;
    private int scroll;
    private int x;
    private int y;
    private int w;
    private int h;
    private Overlay overlay = Overlay.NONE;
    private int effectIndex = -1;
    private int midiFileIndex;

    // Piano-roll viewport and note selection state.
    private int pianoStartStep;
    /**
     * MIDI note shown in the top row. Lower rows count down from it, since lane = pianoTopNote -
     * row.
     */
    private int pianoTopNote = 84;
    private int pianoVisibleSteps = 16;
    private int selectedNoteIndex = -1;
    /**
     * Indices into track.notes or track.steps. Any removal shifts later events, so every deletion
     * path clears the selection.
     */
    private final LinkedHashSet<Integer> selectedNoteIndices = new LinkedHashSet<>();
    private int editCursorTick = -1;
    private int pianoDrumRowOffset;
    private boolean marqueeAdditive;
    private double marqueeStartX;
    private double marqueeStartY;
    private double marqueeCurrentX;
    private double marqueeCurrentY;
    /**
     * Selection held when an additive marquee starts, so the marquee adds to it instead of
     * replacing it.
     */
    private final LinkedHashSet<Integer> marqueeBaseSelection = new LinkedHashSet<>();
    private boolean marqueeMoved;
    private int marqueePendingTick = -1;
    private int marqueePendingLane = -1;
    /**
     * Holds a MIDI pitch for melodic tracks and a drum map index for drum tracks.
     */
    private int heldPreviewPitch = -1;
    private int draggingNoteIndex = -1;
    private DragMode dragMode = DragMode.NONE;
    private double dragStartX;
    private double dragStartY;
    private int dragOriginalTick;
    private int dragOriginalDuration;
    private int dragOriginalNote;
    private int channelStartStep;
    private int channelRowOffset;
    private int arrangerStartTick;
    private int arrangerRowOffset;
    private int arrangerVisibleBars = 8;

    private int draggingEffectIndex = -1;
    private boolean effectReordered;
    private boolean masterSelected;
    private int effectScroll;

    /**
     * Hit tests run in a fixed order, and the first match wins. Toolbar buttons exist only when ew
     * > 420; at narrower widths zoom moves to the footer. Returns false for clicks outside every
     * target.
     */
    private boolean clickPiano(double mx, double my, int button, int ex, int ey, int ew, int eh) {
        CheezyProject.Track track = selectedPianoTrack();
        if (track == null) return false;
        boolean drums = track.type == CheezyProject.Type.DRUM;
        // Zoom toolbar / instrument / MIDI / preset.
        if (ew > 420 && hit(mx, my, ex + ew - 263, ey + 2, 54, 16)) {
            cyclePianoZoom();
            return true;
        }
        if (!drums && ew > 420 && hit(mx, my, ex + ew - 205, ey + 2, 42, 16)) {
            InstrumentMidiController.refreshMidiFiles();
            midiFileIndex = Math.max(0, InstrumentMidiController.selectedFileIndex());
            overlay = Overlay.MIDI_IMPORT;
            return true;
        }
        if (!drums && ew > 420 && hit(mx, my, ex + ew - 159, ey + 2, 42, 16)) {
            try {
                Path exported = CheezyMidiExporter.export(project);
                message(t("MIDI export\u00e9 : ", "MIDI exported: ") + exported.getFileName());
            } catch (Exception error) {
                if ("NO_MIDI_NOTES".equals(error.getMessage())) {
                    message(t("Ajoutez au moins une note avant l'export MIDI.", "Add at least one note before exporting MIDI."));
                } else {
                    message(t("Impossible d'exporter le MIDI.", "Unable to export MIDI."));
                }
            }
            return true;
        }
        if (!drums && ew > 420 && hit(mx, my, ex + ew - 113, ey + 2, 52, 16)) {
            track.instrument = next(INSTRUMENTS, track.instrument);
            track.preset = presetsFor(track.instrument)[0];
            changed();
            return true;
        }
        if (!drums && ew > 420 && hit(mx, my, ex + ew - 57, ey + 2, 50, 16)) {
            track.preset = next(presetsFor(track.instrument), track.preset);
            changed();
            return true;
        }
        int footerH = 22, headerH = 34, fy = ey + eh - footerH;
        int keysW = drums ? Math.min(82, Math.max(62, ew / 5)) : 38;
        // One step is a sixteenth note. For example, ppq 96 gives 24 ticks. The floor of 1 covers
        // ppq below 4.
        int stepTicks = Math.max(1, project.ppq / 4);
        int visibleTicks = pianoVisibleSteps * stepTicks;
        int totalTicks = drums ? project.patternLengthTicks(track) : project.lengthTicks();
        int gridW = Math.max(1, ew - keysW - 12);
        // Rounds up so a last partial step can still be reached. With total 400 and visible 384
        // (16 steps of 24), (400 - 384 + 23) / 24 = 1.
        int maxStart = Math.max(0, (totalTicks - visibleTicks + stepTicks - 1) / stepTicks);
        // Re-clamped on every click because the project length can shrink after edits.
        pianoStartStep = Math.max(0, Math.min(maxStart, pianoStartStep));
        CheezyTimelineTransform timeline = new CheezyTimelineTransform(ex + keysW, gridW, pianoStartStep * stepTicks, visibleTicks, totalTicks);
        // Compute visible rows before the body so scrollbars use consistent geometry.
        int rows = drums ? Math.max(1, Math.min(DRUMS.length, (eh - headerH - footerH - 4) / 12)) : pianoRows(eh);
        if (drums) pianoDrumRowOffset = Math.max(0, Math.min(DRUMS.length - rows, pianoDrumRowOffset));
        else clampPianoTop(rows);
        // Rows are never shorter than 6 px, even when the body is small.
        int rowH = Math.max(6, (eh - headerH - footerH - 4) / rows);

        if (hit(mx, my, ex + ew - 11, ey + headerH, 10, rows * rowH)) { dragMode = DragMode.PIANO_V_SCROLL; return true; }
        if (hit(mx, my, ex + keysW, fy - 8, gridW, 10)) { dragMode = DragMode.PIANO_H_SCROLL; return true; }
        // The time ruler only moves the playhead; selection changes happen in
        // the event area below it.
        if (hit(mx, my, ex + keysW, ey + 20, gridW, headerH - 20)) {
            editCursorTick = timeline.xToTick(mx);
            stopHeldPreview();
            CheezyTransportEngine.seek(project, editCursorTick);
            return true;
        }

        if (hit(mx, my, ex + 5, fy + 3, 20, 16)) { pianoStartStep = Math.max(0, pianoStartStep - pianoVisibleSteps); return true; }
        if (hit(mx, my, ex + 28, fy + 3, 20, 16)) { pianoStartStep = Math.min(maxPianoStart(), pianoStartStep + pianoVisibleSteps); return true; }
        if (hit(mx, my, ex + 51, fy + 3, 30, 16)) {
            // One octave per press. The top note stays between 35 and 127.
            if (drums) pianoDrumRowOffset = Math.max(0, pianoDrumRowOffset - 1); else pianoTopNote = Math.max(35, pianoTopNote - 12);
            return true;
        }
        if (hit(mx, my, ex + 84, fy + 3, 30, 16)) {
            if (drums) pianoDrumRowOffset = Math.min(Math.max(0, DRUMS.length - rows), pianoDrumRowOffset + 1); else pianoTopNote = Math.min(127, pianoTopNote + 12);
            return true;
        }
        if (ew <= 420 && hit(mx, my, ex + 117, fy + 3, 52, 16)) {
            cyclePianoZoom();
            return true;
        }
        if (!selectedNoteIndices.isEmpty()) {
            // Velocity and duration are adjusted with editor buttons.
            if (hit(mx, my, ex + ew - 92, fy + 3, 20, 16)) { adjustSelectedEvents(track, -8, 0); return true; }
            if (hit(mx, my, ex + ew - 69, fy + 3, 20, 16)) { adjustSelectedEvents(track, 8, 0); return true; }
            if (!drums && hit(mx, my, ex + ew - 46, fy + 3, 18, 16)) { adjustSelectedEvents(track, 0, -stepTicks); return true; }
            if (!drums && hit(mx, my, ex + ew - 25, fy + 3, 18, 16)) { adjustSelectedEvents(track, 0, stepTicks); return true; }
        }
        if (my < ey + headerH || my >= fy) return false;
        int row = (int) ((my - (ey + headerH)) / rowH);
        if (row < 0 || row >= rows) return false;
        // On drum tracks a lane is a drum map index. Otherwise it is a MIDI pitch.
        int lane = drums ? row + pianoDrumRowOffset : pianoTopNote - row;
        if (button == 0 && mx >= ex + 3 && mx < ex + keysW - 1) {
            beginPianoKeyPreview(track, lane);
            dragMode = DragMode.PIANO_KEY_PREVIEW;
            return true;
        }
        if (mx < ex + keysW || mx >= ex + keysW + gridW) return false;

        int rawTick = timeline.xToTick(mx);
        // On drum tracks the grid is one pattern step. For example, 384 / 16 = 24 ticks.
        int grid = drums ? Math.max(1, project.barTicks() / Math.max(1, track.stepsPerBar)) : stepTicks;
        // Snaps to the nearest grid line and keeps a full cell before the end. With total 384 and
        // grid 24, the tick is at most 360.
        int tick = Math.max(0, Math.min(Math.max(0, totalTicks - grid), Math.round(rawTick / (float) grid) * grid));
        // The edit cursor keeps the unsnapped tick.
        editCursorTick = rawTick;
        // Hit tolerance follows the visible horizontal scale.
        int hitTolerance = Math.max(1, (int) Math.ceil(2.0 * visibleTicks / gridW));
        // Drum hits also accept up to a third of a cell, because steps are drawn cell-wide.
        int foundIndex = drums ? findDrumAt(track, lane, rawTick, Math.max(hitTolerance, grid / 3)) : findNoteAt(track, lane, rawTick, hitTolerance);
        if (foundIndex >= 0) {
            if (button == 1) {
                // A right-click on a selected event deletes the whole selection,
                // not only the hovered event. Clicking an unselected event
                // deletes only that event.
                if (selectedNoteIndices.contains(foundIndex)) deleteSelectedEvents(track);
                else {
                    // Clearing is required because the removal shifts the indices held in the
                    // selection.
                    if (drums) track.steps.remove(foundIndex); else track.notes.remove(foundIndex);
                    clearPianoSelection();
                    changed();
                }
                return true;
            }
            boolean additive = class_437.method_25442();
            // Pressing an already selected event without the modifier keeps the group, so the drag
            // applies to the whole selection.
            if (!additive && !selectedNoteIndices.contains(foundIndex)) selectOnly(foundIndex);
            else if (additive) addSelection(foundIndex);
            draggingNoteIndex = foundIndex;
            selectedNoteIndex = foundIndex;
            dragStartX = mx;
            dragStartY = my;
            snapshotSelectedEvents(track);
            if (drums) {
                CheezyProject.Step found = track.steps.get(foundIndex);
                dragOriginalTick = found.tick();
                dragOriginalNote = CheezyDrumMap.index(found.drum());
                // Drum steps carry no duration, so one grid cell is recorded.
                dragOriginalDuration = grid;
                dragMode = DragMode.NOTE_MOVE;
                heldPreviewPitch = dragOriginalNote;
                CheezyTransportEngine.previewDrum(project, track, found.drum(), found.velocity());
            } else {
                CheezyProject.Note found = track.notes.get(foundIndex);
                dragOriginalTick = found.tick();
                dragOriginalDuration = found.duration();
                dragOriginalNote = found.note();
                int nx = timeline.tickToX(found.tick());
                int nw = Math.max(2, timeline.tickToX(found.tick() + found.duration()) - nx);
                // Within 4 px of an edge the click resizes. The left edge is tested first, so on
                // very narrow notes a click resizes from the left.
                dragMode = mx <= nx + 4 ? DragMode.NOTE_RESIZE_LEFT : mx >= nx + nw - 4 ? DragMode.NOTE_RESIZE_RIGHT : DragMode.NOTE_MOVE;
                heldPreviewPitch = found.note();
                CheezyTransportEngine.previewNote(project, track, found.note(), found.velocity());
            }
            return true;
        }
        // A left click on an empty cell starts a marquee and records the snapped cell.
        if (button == 0) {
            marqueeAdditive = class_437.method_25442();
            marqueeBaseSelection.clear();
            if (marqueeAdditive) marqueeBaseSelection.addAll(selectedNoteIndices);
            else clearPianoSelection();
            marqueeCurrentX = marqueeStartX = mx;
            marqueeCurrentY = marqueeStartY = my;
            marqueePendingTick = tick;
            marqueePendingLane = lane;
            marqueeMoved = false;
            dragMode = DragMode.NOTE_MARQUEE;
            return true;
        }
        return false;
    }

    private boolean clickMixer(double mx, double my, int button, int ex, int ey,
                               int ew, int eh) {
        int masterW = 72, separatorX = ex + ew - masterW - 8;
        int tracksW = separatorX - ex - 7;
        int inspectorH = 47, stripH = Math.max(78, eh - 31 - inspectorH);
        // Width is split across at most 8 tracks and clamped to 54..78 px. The loop stops at the
        // first strip that would cross the separator, so tracks beyond it get no hit area.
        int stripW = Math.max(54, Math.min(78, tracksW / Math.max(1, Math.min(8, project.tracks.size()))));

        // Track strips; the master strip is handled separately below.
        int sx = ex + 7;
        for (int i = 0; i < project.tracks.size() && sx + stripW <= separatorX; i++, sx += stripW)
            if (hit(mx, my, sx, ey + 25, stripW - 4, stripH)) {
                trackIndex = i; masterSelected = false;
                CheezyProject.Track track = project.tracks.get(i);
                int meterH = Math.max(22, stripH - 68);
                // The upper part of the strip is the gain meter, with 1 at the top and 0 at the
                // bottom. With meterH 100, a click 25 px below ey + 52 gives 0.75. The clamp
                // handles clicks above it.
                if (my < ey + 52 + meterH) {
                    track.gain = Math.max(0F, Math.min(1F, (float) (1D - ((my - (ey + 52)) / meterH))));
                    changed();
                } else {
                    // A single click mutes immediately; right-click toggles solo on the same button.
                    if (button == 1) track.solo = !track.solo;
                    else track.muted = !track.muted;
                    changed();
                } return true;
            }

        int msx = separatorX + 7;
        if (hit(mx, my, msx, ey + 25, masterW - 10, stripH)) {
            masterSelected = true;
            int meterH = Math.max(22, stripH - 68);
            if (my < ey + 52 + meterH)
                project.master.gain = Math.max(0F, Math.min(1F, (float) (1D - ((my - (ey + 52)) / meterH))));
            else project.master.muted = !project.master.muted;
            changed(); return true;
        }

        if (trackIndex < 0 || trackIndex >= project.tracks.size()) return false;
        CheezyProject.Track selected = project.tracks.get(trackIndex);
        int iy = ey + eh - inspectorH;
        if (!masterSelected && hit(mx, my, ex + 83, iy + 4, 20, 16)) { selected.pan = Math.max(-1F, selected.pan - .1F); changed(); return true; }
        if (!masterSelected && hit(mx, my, ex + 164, iy + 4, 20, 16)) { selected.pan = Math.min(1F, selected.pan + .1F); changed(); return true; }
        List<CheezyProject.Effect> effects = selectedEffects();
        int chipW = mixerEffectChipWidth(ew, effects.size()), fx = ex + 8;
        for (int i = 0; i < effects.size(); i++, fx += chipW + 3)
            if (hit(mx, my, fx, iy + 25, chipW, 16)) {
                if (button == 1) { effects.remove(i); changed(); }
                else {
                    effectIndex = i;
                    draggingEffectIndex = i;
                    effectReordered = false;
                    dragMode = DragMode.EFFECT_REORDER;
                    dragStartX = mx;
                }
                return true;
            }
        // At most eight effects per chain; the add button does nothing once eight exist.
        if (effects.size() < 8 && hit(mx, my, ex + ew - 43, iy + 23, 35, 16)) {
            overlay = Overlay.FX_PICKER; return true;
        }
        return false;
    }

    /**
     * While an overlay is open it consumes all wheel input. Every branch returns true.
     */
    public boolean mouseScrolled(double mx, double my, double horizontalAmount, double amount) {
        if (overlay == Overlay.FX_EDITOR) {
            CheezyProject.Effect effect = selectedEffect();
            if (effect != null) {
                int oh = Math.min(330, h - 18), viewportHeight = Math.max(20, oh - 68 - 19);
                int maximum = Math.max(0, effectEditorContentHeight(effect) - viewportHeight);
                // 18 px per notch. A negative amount scrolls down.
                effectScroll = Math.max(0, Math.min(maximum, effectScroll + (amount < 0 ? 18 : -18)));
            }
            return true;
        }
        if (overlay == Overlay.MIDI_IMPORT) {
            List<Path> files = InstrumentMidiController.midiFiles();
            if (!files.isEmpty())
                midiFileIndex = Math.max(0, Math.min(files.size() - 1, midiFileIndex + (amount < 0 ? 1 : -1)));
            return true;
        }
        if (page == Page.STUDIO && editor == Editor.PIANO) {
            CheezyProject.Track pianoTrack = selectedPianoTrack();
            boolean drums = pianoTrack != null && pianoTrack.type == CheezyProject.Type.DRUM;
            if (class_437.method_25441()) {
                // Ctrl pans, Shift zooms the timeline, Alt zooms the rows;
                // the plain wheel scrolls the rows.
                pianoStartStep = Math.max(0, Math.min(maxPianoStart(),
                        pianoStartStep + (amount < 0 || horizontalAmount < 0 ? 4 : -4)));
            } else if (class_437.method_25442()) {
                zoomPianoTimeline(amount < 0 ? 1 : -1);
            } else if (class_437.method_25443() && !drums) {
                zoomPianoRows(amount < 0 ? 1 : -1);
            } else if (Math.abs(horizontalAmount) > Math.abs(amount)) {
                pianoStartStep = Math.max(0, Math.min(maxPianoStart(),
                        pianoStartStep + (amount < 0 || horizontalAmount < 0 ? 4 : -4)));
            } else if (drums) {
                // Rows are derived from the screen height h, because this handler receives no
                // editor bounds.
                int rows = Math.max(1, Math.min(DRUMS.length, (Math.max(52, h - 105) - 60) / 12));
                pianoDrumRowOffset = Math.max(0, Math.min(Math.max(0, DRUMS.length - rows),
                        pianoDrumRowOffset + (amount < 0 ? 1 : -1)));
            } else {
                int rows = pianoRows(Math.max(52, h - 105));
                // Three semitones per notch. The floor of rows - 1 keeps the bottom row at note 0
                // or above.
                pianoTopNote = Math.max(rows - 1, Math.min(127, pianoTopNote + (amount < 0 ? -3 : 3)));
            }
            return true;
        }
        if (page == Page.STUDIO && editor == Editor.CHANNELS) {
            CheezyProject.Track drums = drumTrack();
            if (drums == null) return true;
            if (class_437.method_25442() || Math.abs(horizontalAmount) > Math.abs(amount)) {
                // Keeps 8 steps in view. With 2 bars of 16 steps, the start is at most 24.
                channelStartStep = Math.max(0, Math.min(Math.max(0, drums.patternBars * drums.stepsPerBar - 8),
                        channelStartStep + (amount < 0 ? 4 : -4)));
            } else {
                // The offset may reach the last drum, which then leaves a single row at the top.
                channelRowOffset = Math.max(0, Math.min(DRUMS.length - 1,
                        channelRowOffset + (amount < 0 ? 1 : -1)));
            }
            return true;
        }
        if (page == Page.STUDIO && editor == Editor.ARRANGER) {
            if (class_437.method_25441()) {
                int sideW = Math.max(105, Math.min(145, w / 4)), ex = x + sideW + 14, ew = w - sideW - 22;
                int labelW = Math.min(82, ew / 4), timelineX = ex + labelW, timelineW = ew - labelW - 14;
                // Zoom is anchored at the cursor. This geometry has to match the arranger layout,
                // otherwise the tick found under the mouse is wrong.
                int oldVisible = arrangerVisibleBars * project.barTicks();
                CheezyTimelineTransform transform = new CheezyTimelineTransform(timelineX, timelineW,
                        arrangerStartTick, oldVisible, Math.max(project.lengthTicks(), arrangerStartTick + oldVisible));
                int anchor = transform.xToTick(mx);
                int index = 0;
                for (int i = 0; i < ZOOM_BARS.length; i++) if (ZOOM_BARS[i] == arrangerVisibleBars) index = i;
                index = Math.max(0, Math.min(ZOOM_BARS.length - 1, index + (amount < 0 ? 1 : -1)));
                arrangerVisibleBars = ZOOM_BARS[index];
                int nextVisible = arrangerVisibleBars * project.barTicks();
                arrangerStartTick = CheezyTimelineTransform.zoomedStart(arrangerStartTick, oldVisible,
                        nextVisible, anchor, project.lengthTicks());
            } else if (class_437.method_25442() || Math.abs(horizontalAmount) > Math.abs(amount)) {
                // Scrolls one bar per notch.
                arrangerStartTick = Math.max(0, Math.min(Math.max(0, project.lengthTicks() - arrangerVisibleBars * project.barTicks()),
                        arrangerStartTick + (amount < 0 ? project.barTicks() : -project.barTicks())));
            } else {
                arrangerRowOffset = Math.max(0, Math.min(Math.max(0, project.tracks.size() - 1), arrangerRowOffset + (amount < 0 ? 1 : -1)));
            }
            return true;
        }
        if (page == Page.DRIVES) {
            // Drive rows are 62 px and project rows 51 px. Each notch scrolls 36 px.
            int viewport = Math.max(1, h - 38 - (y + 82));
            scroll = Math.max(0, Math.min(Math.max(0, drives.size() * 62 - viewport), scroll + (amount < 0 ? 36 : -36)));
        } else if (page == Page.PROJECTS) {
            int viewport = Math.max(1, h - 38 - (y + 68));
            scroll = Math.max(0, Math.min(Math.max(0, projects.size() * 51 - viewport), scroll + (amount < 0 ? 36 : -36)));
        }
        return true;
    }

    /**
     * Passes zero coordinates, so an arranger zoom from this overload anchors at x = 0.
     */
    public boolean mouseScrolled(double amount) {
        return mouseScrolled(0, 0, 0, amount);
    }
}
