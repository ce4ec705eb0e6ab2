package net.velneza.client.gui;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;

import net.velneza.cheezy.CheezyApi;
import net.velneza.cheezy.CheezyArrangerOperations;
import net.velneza.cheezy.CheezyDrumMap;
import net.velneza.cheezy.CheezyMidiImporter;
import net.velneza.cheezy.CheezyPianoRollOperations;
import net.velneza.cheezy.CheezyProject;
import net.velneza.cheezy.CheezyTransportEngine;
import net.velneza.instrument.InstrumentMidiController;
import net.velneza.util.LanguageUtil;
import net.minecraft.class_437;

public final class OnyxCheezyLoopsApp {
    /**
     * Captured once when the class loads; a drum lane index is a position in this array, and its
     * length bounds every drum row count below.
     */
    private static final String[] DRUMS = CheezyDrumMap.names().toArray(String[]::new);

    private enum Page { DRIVES, PROJECTS, STUDIO }
    private enum Overlay { NONE, FX_PICKER, FX_EDITOR, MIDI_IMPORT, SAVE_TITLE, DELETE_TRACK, DELETE_PROJECT, UNPUBLISH_RELEASE, SPEAKER_OUTPUT }
    private enum DragMode { NONE, NOTE_MOVE, NOTE_RESIZE_LEFT,
        NOTE_RESIZE_RIGHT, CLIP_MOVE, CLIP_RESIZE_LEFT, CLIP_RESIZE_RIGHT,
        CLIP_FADE_IN, CLIP_FADE_OUT, PIANO_H_SCROLL,
        PIANO_V_SCROLL, CHANNEL_H_SCROLL, CHANNEL_V_SCROLL, ARRANGER_H_SCROLL,
        ARRANGER_V_SCROLL, EFFECT_REORDER, NOTE_MARQUEE, PIANO_KEY_PREVIEW }

    private final List<Drive> drives = new ArrayList<>();
    private final List<ProjectEntry> projects = new ArrayList<>();
    private Page page = Page.DRIVES;
    private CheezyProject project = CheezyProject.empty();
    private int scroll;
    private int x;
    private int y;
    private int w;
    private int h;
    private boolean loading;
    private ProjectEntry pendingProjectDelete;
    private volatile boolean driveReloadRequested = true;
    private Overlay overlay = Overlay.NONE;
    private int effectIndex = -1;
    private String draggingEffectParam = "";
    private int pianoStartStep;
    private int pianoTopNote = 84;

    private int pianoVisibleSteps = 16;
    private int selectedNoteIndex = -1;
    /**
     * Note and step snapshots taken when a drag starts, keyed by index; each drag event applies
     * its offset to these, so deltas never pile up across events.
     */
    private final LinkedHashMap<Integer, CheezyProject.Note> dragOriginalNotes = new LinkedHashMap<>();
    private final LinkedHashMap<Integer, CheezyProject.Step> dragOriginalSteps = new LinkedHashMap<>();
    private int pianoDrumRowOffset;
    private boolean marqueeAdditive;
    private double marqueeStartX;
    private double marqueeStartY;
    private double marqueeCurrentX;
    private double marqueeCurrentY;
    private final LinkedHashSet<Integer> marqueeBaseSelection = new LinkedHashSet<>();
    private boolean marqueeMoved;
    /**
     * Both stay at -1 unless a marquee press landed on an empty cell that a plain click should
     * fill.
     */
    private int marqueePendingTick = -1;
    private int marqueePendingLane = -1;
    private int heldPreviewPitch = -1;
    private int draggingNoteIndex = -1;
    private DragMode dragMode = DragMode.NONE;
    private double dragStartX;
    private double dragStartY;
    private int channelStartStep;
    private int channelRowOffset;
    private int arrangerStartTick;
    private int arrangerRowOffset;
    private int arrangerVisibleBars = 8;
    private CheezyArrangerOperations.SnapMode arrangerSnapMode = CheezyArrangerOperations.SnapMode.BAR;
    private int selectedClipIndex = -1;
    private int dragOriginalClipStart;
    private int dragOriginalClipLength;
    private int dragOriginalClipOffset;
    private int draggingEffectIndex = -1;
    private boolean effectReordered;
    private int effectScroll;

    private record Drive(String id, String nameFr, String nameEn, int capacity, int used, int free, boolean locked) {
        String displayName() { return LanguageUtil.isEnglish() && !nameEn.isBlank() ? nameEn : nameFr; }
    }
    private record ProjectEntry(String id, String name, double bpm, int bars, int revision) {}
    private record Param(String label, String key, float min, float max, float fallback) {}

    public boolean mouseDragged(double mx, double my, int button) {
        if (overlay == Overlay.FX_EDITOR && !draggingEffectParam.isBlank()) {
            CheezyProject.Effect e = selectedEffect(); if (e == null) return false;
            // The editor is at most 520 px wide and centred, and its slider track starts 112 px
            // in; with w = 600, ow = 520 and sw = 350.
            int ow = Math.min(520, w - 24), ox = x + (w - ow) / 2, sx = ox + 112, sw = ow - 170;
            for (Param p : paramsFor(e.type)) if (p.key().equals(draggingEffectParam)) { setEffectParam(e, p, mx, sx, sw); return true; }
            return false;
        }
        if (overlay == Overlay.NONE && page == Page.STUDIO && dragMode != DragMode.NONE) {
            // Layout is recomputed from the current bounds on every event, so a resize during a
            // drag keeps the hit maths consistent.
            int tabsY = y + 70, contentY = tabsY + 27, contentH = h - (contentY - y) - 8;
            int sideW = Math.max(105, Math.min(145, w / 4));
            int ex = x + sideW + 14, ew = w - sideW - 22;
            // Holding the modifier key disables grid snapping
            boolean free = class_437.method_25443();
            if (dragMode == DragMode.EFFECT_REORDER) {
                List<CheezyProject.Effect> fx = selectedEffects();
                // Still returns true, so a stale reorder drag keeps swallowing events until
                // release.
                if (fx == null || draggingEffectIndex < 0 || draggingEffectIndex >= fx.size()) return true;
                int effectAreaW = ew;
                int chipW = mixerEffectChipWidth(effectAreaW, fx.size());
                // Each slot is chipW + gap wide; with chipW 40 a slot is 43 px, and a pointer 30
                // px past ex + 8 gives (30 + 21.5) / 43, which truncates to slot 1.
                int gap = 3;
                // Slot under the pointer, rounded to the nearest chip
                int target = Math.max(0, Math.min(fx.size() - 1, (int) ((mx - (ex + 8) + (chipW + gap) /
                        2.0) / (chipW + gap))));
                if (target != draggingEffectIndex) {
                    // Removing first and then inserting shifts the chips in between by one. The
                    // tracked index follows the chip so the next event moves it from its new slot,
                    // and effectReordered stops the release from opening the editor.
                    CheezyProject.Effect moved = fx.remove(draggingEffectIndex); fx.add(target, moved);
                    draggingEffectIndex = target; effectIndex = target; effectReordered = true; changed();
                }
                return true;
            }
            if (dragMode == DragMode.PIANO_KEY_PREVIEW) {
                CheezyProject.Track t = selectedPianoTrack();
                if (t == null) return true;
                int headerH = 34, footerH = 22;
                boolean drums = t.type == CheezyProject.Type.DRUM;
                int rows = drums
                        ? Math.max(1, Math.min(DRUMS.length, (contentH - headerH - footerH - 4) / 12))
                        : pianoRows(contentH);
                int rowH = Math.max(6, (contentH - headerH - footerH - 4) / rows);
                // Drum lanes count down the screen from pianoDrumRowOffset, while pitches fall
                // from pianoTopNote; a pointer above or below the rows previews nothing.
                int row = (int) ((my - (contentY + headerH)) / rowH);
                if (row >= 0 && row < rows) beginPianoKeyPreview(t, drums ? row + pianoDrumRowOffset
                        : pianoTopNote - row);
                return true;
            }
            if (dragMode == DragMode.NOTE_MARQUEE) {
                marqueeCurrentX = mx; marqueeCurrentY = my;
                // Uses |=, so after the pointer has gone 3 px it stays a marquee even if it comes
                // back to the start.
                marqueeMoved |= Math.abs(mx - marqueeStartX) >= 3 || Math.abs(my - marqueeStartY) >= 3;
                if (marqueeMoved) updateMarqueeSelection(selectedPianoTrack(), ex, contentY, ew, contentH);
                return true;
            }
            if (dragMode == DragMode.NOTE_MOVE || dragMode == DragMode.NOTE_RESIZE_LEFT
                    || dragMode == DragMode.NOTE_RESIZE_RIGHT) {
                CheezyProject.Track t = selectedPianoTrack();
                if (t == null || draggingNoteIndex < 0) return true;
                boolean drums = t.type == CheezyProject.Type.DRUM;
                int keysW = drums ? Math.min(82, Math.max(62, ew / 5)) : 38;
                int gridW = ew - keysW - 12;
                // Steps are quarter-beat ticks; with ppq 96 a step is 24 ticks, so 16 visible
                // steps span 384 ticks. The max(1) keeps a ppq below 4 from giving zero.
                int ticksVisible = pianoVisibleSteps * Math.max(1, project.ppq / 4);
                // Pixel travel since the press, scaled to ticks; 10 px over a 384 px grid showing
                // 384 ticks gives 10 ticks.
                int tickDelta = Math.round((float) ((mx - dragStartX) * ticksVisible / Math.max(1, gridW)));
                // Drums snap to their own step size, e.g. barTicks 384 / 16 steps = 24, and
                // pitched notes snap to a quarter beat.
                int editGrid = drums ? Math.max(1, project.barTicks() / Math.max(1,
                        t.stepsPerBar)) : Math.max(1, project.ppq / 4);
                // Rounds to the nearest grid line: 37 ticks on a 24-tick grid gives round(1.54) *
                // 24 = 48.
                int snappedDelta = free ? tickDelta : Math.round((float) tickDelta / editGrid) * editGrid;
                int headerH = 34, footerH = 22;
                int rows = drums ? Math.max(1, Math.min(DRUMS.length, (contentH - headerH - footerH - 4) / 12))
                        : pianoRows(contentH);
                int rowH = Math.max(6, (contentH - headerH - footerH - 4) / rows);
                // Negated, so dragging up by one row height gives a lane delta of +1.
                int laneDelta = -Math.round((float) ((my - dragStartY) / rowH));
                if (drums) {
                    if (dragMode == DragMode.NOTE_MOVE) {
                        CheezyPianoRollOperations.moveDrums(t, dragOriginalSteps, snappedDelta,
                                laneDelta, project.patternLengthTicks(t));
                        if (selectedNoteIndex >= 0 && selectedNoteIndex < t.steps.size()) {
                            CheezyProject.Step primary = t.steps.get(selectedNoteIndex);
                            // A sound plays only when the lead hit moves to another lane, not on
                            // every mouse event.
                            if (heldPreviewPitch != CheezyDrumMap.index(primary.drum())) {
                                heldPreviewPitch = CheezyDrumMap.index(primary.drum());
                                CheezyTransportEngine.previewDrum(project, t, primary.drum(),
                                        primary.velocity());
                            }
                        }
                    }
                    changed(); return true;
                }
                if (dragMode == DragMode.NOTE_MOVE) {
                    CheezyPianoRollOperations.moveMidi(t, dragOriginalNotes, snappedDelta, laneDelta,
                            project.lengthTicks());
                    if (selectedNoteIndex >= 0 && selectedNoteIndex < t.notes.size()) {
                        CheezyProject.Note primary = t.notes.get(selectedNoteIndex);
                        if (heldPreviewPitch != primary.note()) {
                            heldPreviewPitch = primary.note();
                            CheezyTransportEngine.previewNote(project, t, primary.note(),
                                    primary.velocity());
                        }
                    }
                } else if (dragMode == DragMode.NOTE_RESIZE_RIGHT) {
                    CheezyPianoRollOperations.resizeMidi(t, dragOriginalNotes, snappedDelta, false,
                            project.lengthTicks());
                } else {
                    CheezyPianoRollOperations.resizeMidi(t, dragOriginalNotes, snappedDelta, true,
                            project.lengthTicks());
                }
                ensureMidiPatternCoversNotes(t); changed(); return true;
            }
            // Chosen by enum name, so any new constant beginning with CLIP_ is routed here.
            if (dragMode.name().startsWith("CLIP_")) {
                if (selectedClipIndex < 0 || selectedClipIndex >= project.clips.size()) return true;
                CheezyProject.Clip clip = project.clips.get(selectedClipIndex);
                int timelineW = Math.max(1, ew - Math.min(82, ew / 4) - 14);
                int ticksVisible = arrangerVisibleBars * project.barTicks();
                // With 8 visible bars of 384 ticks, 3072 ticks span timelineW pixels.
                int delta = Math.round((float) ((mx - dragStartX) * ticksVisible / timelineW));
                CheezyArrangerOperations.SnapMode snap = free ? CheezyArrangerOperations.SnapMode.OFF
                    : arrangerSnapMode;
                if (dragMode == DragMode.CLIP_MOVE) CheezyArrangerOperations.move(project, clip,
                    dragOriginalClipStart + delta, snap);
                else if (dragMode == DragMode.CLIP_RESIZE_RIGHT) CheezyArrangerOperations.resizeRight(
                    project, clip, dragOriginalClipLength + delta, snap);
                else if (dragMode == DragMode.CLIP_RESIZE_LEFT) CheezyArrangerOperations.resizeLeft(
                    project, clip, dragOriginalClipStart, dragOriginalClipLength,
                    dragOriginalClipOffset, dragOriginalClipStart + delta, snap);
                else if (dragMode == DragMode.CLIP_FADE_IN) {
                    int fade = snapDelta(delta);
                    // A fade is held between 0 and half the clip length. The fade-out takes the
                    // negated delta, so it grows when the pointer moves left.
                    clip.fadeInTicks = Math.max(0, Math.min(clip.lengthTicks / 2, fade));
                } else if (dragMode == DragMode.CLIP_FADE_OUT) {
                    int fade = snapDelta(delta);
                    clip.fadeOutTicks = Math.max(0, Math.min(clip.lengthTicks / 2, -fade));
                }
                changed(); return true;
            }
            if (dragMode == DragMode.PIANO_H_SCROLL) {
                int total = Math.max(pianoVisibleSteps, project.lengthTicks() / Math.max(1, project.ppq / 4));
                CheezyProject.Track t = selectedPianoTrack();
                boolean drums = t != null && t.type == CheezyProject.Type.DRUM;
                int keysW = drums ? Math.min(82, Math.max(62, ew / 5)) : 38;
                int totalTicks = drums ? project.patternLengthTicks(t) : project.lengthTicks();
                // Rounds up, so a partial step still scrolls into view: 1000 ticks at 24 per step
                // gives 42 steps.
                total = Math.max(pianoVisibleSteps, (totalTicks + Math.max(1, project.ppq / 4) -
                        1) / Math.max(1, project.ppq / 4));
                pianoStartStep = scrollbarValue(mx, ex + keysW, ew - keysW - 12, pianoVisibleSteps, total);
                return true;
            }
            if (dragMode == DragMode.PIANO_V_SCROLL) {
                CheezyProject.Track t = selectedPianoTrack();
                boolean drums = t != null && t.type == CheezyProject.Type.DRUM;
                // 60 is the same 34 header + 22 footer + 4 used by the note drag.
                int rows = drums ? Math.max(1, Math.min(DRUMS.length, (contentH - 60) / 12)) : pianoRows(contentH);
                int rowH = Math.max(6, (contentH - 60) / rows);
                int offset = scrollbarValue(my, contentY + 34, rows * rowH, rows, drums ? DRUMS.length : 128);
                // The offset counts from the top, so offset 0 puts note 127 on the first row.
                if (drums) pianoDrumRowOffset = offset; else pianoTopNote = 127 - offset;
                return true;
            }
            if (dragMode == DragMode.ARRANGER_H_SCROLL) {
                int visible = arrangerVisibleBars * project.barTicks();
                arrangerStartTick = scrollbarValue(mx, ex + Math.min(82, ew / 4), ew - Math.min(82, ew / 4) - 14,
                        visible, project.lengthTicks());
                return true;
            }
            if (dragMode == DragMode.ARRANGER_V_SCROLL) {
                // Arranger rows are 30 px, and at least one counts as visible.
                arrangerRowOffset = scrollbarValue(my, contentY + 30, contentH - 44,
                        Math.max(1, (contentH - 44) / 30), project.tracks.size());
                return true;
            }
            if (dragMode == DragMode.CHANNEL_H_SCROLL) {
                CheezyProject.Track t = drumTrack();
                if (t == null) return true;
                int total = t.patternBars * t.stepsPerBar;
                // Steps are 11 px wide, and at least 8 show even when the pattern is shorter.
                int visible = Math.max(8, Math.min(total, Math.max(8, (ew - 92) / 11)));
                channelStartStep = scrollbarValue(mx, ex + Math.min(78, ew / 4), ew - Math.min(78, ew / 4) - 18,
                        visible, total);
                return true;
            }
            if (dragMode == DragMode.CHANNEL_V_SCROLL) {
                int visible = Math.max(1, Math.min(DRUMS.length, (contentH - 48) / 19));
                channelRowOffset = scrollbarValue(my, contentY + 30, visible * 19, visible, DRUMS.length);
                return true;
            }
            return true;
        }
        return false;
    }

    public boolean mouseReleased(double mx, double my, int button) {
        // Computed before the reset below clears the state it reads.
        boolean consumed = !draggingEffectParam.isBlank() || dragMode != DragMode.NONE || draggingNoteIndex >= 0;
        if (dragMode == DragMode.PIANO_KEY_PREVIEW) stopHeldPreview();
        // A marquee click that never moved places a new note or drum hit
        if (dragMode == DragMode.NOTE_MARQUEE && !marqueeMoved && !marqueeAdditive
                && marqueePendingTick >= 0 && marqueePendingLane >= 0) {
            CheezyProject.Track t = selectedPianoTrack();
            if (t != null && t.type == CheezyProject.Type.DRUM) {
                String drum = CheezyDrumMap.name(marqueePendingLane);
                // A hit is added only if that lane and tick are empty; clicking an existing hit
                // adds nothing.
                int found = findDrumAt(t, marqueePendingLane, marqueePendingTick, 0);
                if (found < 0) {
                    t.steps.add(new CheezyProject.Step(marqueePendingTick, drum, 100));
                    selectOnly(t.steps.size() - 1);
                    CheezyTransportEngine.previewDrum(project, t, drum, 100); changed();
                }
            } else if (t != null) {
                // The new note is one quarter-beat step long, at velocity 100.
                t.notes.add(new CheezyProject.Note(marqueePendingTick, Math.max(1, project.ppq / 4),
                        marqueePendingLane, 100, 0));
                ensureMidiPatternCoversNotes(t); selectOnly(t.notes.size() - 1);
                CheezyTransportEngine.previewNote(project, t, marqueePendingLane, 100); changed();
            }
        }
        // A short click on an effect chip without reordering opens its editor
        if (dragMode == DragMode.EFFECT_REORDER && !effectReordered && Math.abs(mx - dragStartX) < 4
                && draggingEffectIndex >= 0) {
            effectIndex = draggingEffectIndex; effectScroll = 0; overlay = Overlay.FX_EDITOR; }
        // Every drag field is reset on each release, whether or not a drag was active.
        draggingEffectParam = "";
        draggingNoteIndex = -1; dragOriginalNotes.clear(); dragOriginalSteps.clear();
        marqueePendingTick = -1; marqueePendingLane = -1; marqueeMoved = false;
        marqueeBaseSelection.clear(); draggingEffectIndex = -1; effectReordered = false;
        dragMode = DragMode.NONE;
        return consumed;
    }

    public boolean mouseClicked(double mx, double my, int button) {
        if (overlay != Overlay.NONE) return clickOverlay(mx, my, button);
        if (page == Page.STUDIO) {
            int outputW = Math.max(92, Math.min(160, w / 4));
            if (hit(mx, my, x + w - outputW - 8, y + 7, outputW, 22)) { openSpeakerOutputs(); return true; }
        }
        if (page == Page.DRIVES) return clickDrives(mx, my);
        if (page == Page.PROJECTS) return clickProjects(mx, my, button);
        return clickStudio(mx, my, button);
    }

    private boolean clickDrives(double mx, double my) {
        // Presses above or below the scrolling list test only the footer buttons, so cards
        // scrolled under the header or footer cannot be chosen.
        if (my < y + 82 || my > y + h - 38) {
            if (hit(mx, my, x + 18, y + h - 31, 150, 21)) { openScratch(CheezyProject.empty()); return true; }
            if (hit(mx, my, x + w - 114, y + h - 31, 96, 21)) { loadDrives(); return true; }
            return false;
        }
        // Cards are 54 px tall on a 62 px pitch; the start moves up with scroll.
        int cy = y + 86 - scroll;
        for (Drive drive : drives) {
            if (hit(mx, my, x + 18, cy, w - 36, 54)) {
                if (drive.locked) message(t("Cette clé est verrouillée par une opération en cours.", "This drive is locked by an active operation."));
                else selectDrive(drive.id);
                return true;
            }
            cy += 62;
        }
        if (hit(mx, my, x + 18, y + h - 31, 150, 21)) { openScratch(CheezyProject.empty()); return true; }
        if (hit(mx, my, x + w - 114, y + h - 31, 96, 21)) { loadDrives(); return true; }
        return false;
    }

    private boolean clickProjects(double mx, double my, int button) {
        if (my < y + 68 || my > y + h - 38) {
            int by = y + h - 31;
            if (hit(mx, my, x + 18, by, 64, 21)) { page = Page.DRIVES; scroll = 0; return true; }
            if (hit(mx, my, x + 88, by, 92, 21)) { create(CheezyProject.empty()); return true; }
        }
        int py = y + 73 - scroll;
        for (ProjectEntry entry : projects) {
            if (hit(mx, my, x + 18, py, w - 36, 44)) {
                // A right press, or a press on the card's delete icon, asks for deletion; any
                // other press loads the project.
                if (button == 1 || hit(mx, my, x + w - 58, py + 8, 26, 28)) requestDelete(entry);
                else loadProject(entry.id);
                return true;
            }
            py += 51;
        }
        int by = y + h - 31;
        if (hit(mx, my, x + 18, by, 64, 21)) { page = Page.DRIVES; return true; }
        if (hit(mx, my, x + 88, by, 92, 21)) { create(CheezyProject.empty()); return true; }
        if (hit(mx, my, x + 186, by, 104, 21)) {
            // Any exception from the import, whatever its cause, shows the select-a-MIDI-first
            // message.
            try { create(CheezyMidiImporter.importSelected()); }
            catch (Exception error) { message(t("Sélectionnez d'abord un MIDI dans le dossier.", "Select a MIDI from the folder first.")); }
            return true;
        }
        if (hit(mx, my, x + 296, by, 92, 21)) { InstrumentMidiController.openMidiDirectory(); return true; }
        return false;
    }

    private void requestDelete(ProjectEntry entry) {
        // Nothing is sent here; the delete request goes out only when the overlay confirms through
        // deletePendingProject.
        pendingProjectDelete = entry;
        overlay = Overlay.DELETE_PROJECT;
    }

    private void deletePendingProject() {
        ProjectEntry entry = pendingProjectDelete;
        // The loading flag blocks a second request while one is still pending.
        if (entry == null || loading) return;
        loading = true;
        // On failure the overlay closes and the pending entry is cleared, so a retry has to start
        // again from the list. On success only the local entry with that id is removed, and the
        // drives are flagged for a reload; the flag is volatile so a read on another thread sees
        // the write.
        CheezyApi.delete(entry.id, response -> {
            loading = false;
            if (!success(response)) {
                overlay = Overlay.NONE; pendingProjectDelete = null;
                message(error(response));
                return;
            }
            projects.removeIf(value -> value.id.equals(entry.id));
            pendingProjectDelete = null; overlay = Overlay.NONE; driveReloadRequested = true;
            message(t("Projet supprimé.", "Project deleted."));
        });
    }

}
