package net.velneza.client.gui;
import net.velneza.cheezy.CheezyArrangerOperations;
import net.velneza.cheezy.CheezyDrumMap;
import net.velneza.cheezy.CheezyProject;
import net.velneza.cheezy.CheezySpeakerLiveClient;
import net.velneza.cheezy.CheezyTimelineTransform;
import net.velneza.cheezy.CheezyTransportEngine;
import net.minecraft.class_437;

public final class OnyxCheezyLoopsApp {

    private enum Page { DRIVES, PROJECTS, STUDIO }
    private enum Editor { CHANNELS, ARRANGER, PIANO, MIXER }

    private enum Overlay {
        NONE,
        FX_PICKER,
        FX_EDITOR,
        MIDI_IMPORT,
        SAVE_TITLE,
        DELETE_TRACK,
        DELETE_PROJECT,
        UNPUBLISH_RELEASE,
        SPEAKER_OUTPUT
    }

    private enum DragMode {
        NONE,
        NOTE_MOVE,
        NOTE_RESIZE_LEFT,
        NOTE_RESIZE_RIGHT,
        CLIP_MOVE,
        CLIP_RESIZE_LEFT,
        CLIP_RESIZE_RIGHT,
        CLIP_FADE_IN,
        CLIP_FADE_OUT,
        PIANO_H_SCROLL,
        PIANO_V_SCROLL,
        CHANNEL_H_SCROLL,
        CHANNEL_V_SCROLL,
        ARRANGER_H_SCROLL,
        ARRANGER_V_SCROLL,
        EFFECT_REORDER,
        NOTE_MARQUEE,
        PIANO_KEY_PREVIEW
    }

    private static final String[] DRUM_KITS = {
        "classic", "velneza_drums_1", "velneza_drums_2", "velneza_drums_3",
        "velneza_drums_4", "velneza_drums_5", "velneza_drums_6",
        "velneza_drums_7", "velneza_drums_8"
    };
    private static final String[] DRUMS = CheezyDrumMap.names().toArray(String[]::new);

    private Page page = Page.DRIVES;
    private Editor editor = Editor.CHANNELS;
    private CheezyProject project = CheezyProject.empty();
    private String driveId = "";
    private boolean releasePublished;
    private int trackIndex;
    private int x, y, w, h;
    private Overlay overlay = Overlay.NONE;
    private int editCursorTick = -1;
    private DragMode dragMode = DragMode.NONE;
    private double dragStartX, dragStartY;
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
    private boolean masterSelected;
    private int pendingTrackDelete = -1;
    private final CheezySpeakerLiveClient speakerLive;

    private boolean clickStudio(double mx, double my, int button) {
        int top = y + 42;
        if (hit(mx, my, x + 8, top, 44, 22)) { toggleTransport(); return true; }
        if (hit(mx, my, x + 57, top, 44, 22)) { CheezyTransportEngine.setLooping(!CheezyTransportEngine.looping()); return true; }
        // BPM is kept within 40 to 300.
        if (hit(mx, my, x + 107, top, 25, 22)) { project.bpm = Math.max(40, project.bpm - 1); changed(); return true; }
        if (hit(mx, my, x + 197, top, 25, 22)) { project.bpm = Math.min(300, project.bpm + 1); changed(); return true; }
        if (w > 650 && hit(mx, my, x + 278, top, 92, 22)) {
            project.playbackMode = project.playbackMode == CheezyProject.PlaybackMode.SEQUENCER
                ? CheezyProject.PlaybackMode.ARRANGER
                : CheezyProject.PlaybackMode.SEQUENCER;
            changed();
            return true;
        }
        if (hit(mx, my, x + w - 214, top, 62, 22)) { requestNamedSave(); return true; }
        if (hit(mx, my, x + w - 147, top, 76, 22)) {
            // Once published, the button asks to confirm unpublishing instead of publishing again.
            if (releasePublished) overlay = Overlay.UNPUBLISH_RELEASE;
            else publish();
            return true;
        }
        // Leaving the studio stops playback and drops the speaker link before switching back to
        // local output. With no drive chosen, the drives page opens.
        if (hit(mx, my, x + w - 66, top, 58, 22)) {
            CheezyTransportEngine.stop();
            speakerLive.disconnect("STUDIO_CLOSED");
            CheezyTransportEngine.useLocalOutput();
            page = driveId.isBlank() ? Page.DRIVES : Page.PROJECTS;
            return true;
        }
        int tabsY = y + 70;
        // Each of the four tabs is clamped to 58 to 92 px wide.
        int tabW = Math.max(58, Math.min(92, (w - 28) / 4));
        if (hit(mx, my, x + 8, tabsY, tabW, 22)) { editor = Editor.CHANNELS; return true; }
        if (hit(mx, my, x + 13 + tabW, tabsY, tabW, 22)) { editor = Editor.ARRANGER; return true; }
        if (hit(mx, my, x + 18 + tabW * 2, tabsY, tabW, 22)) { editor = Editor.PIANO; return true; }
        if (hit(mx, my, x + 23 + tabW * 3, tabsY, tabW, 22)) { editor = Editor.MIXER; return true; }

        int contentY = tabsY + 27;
        int contentH = h - (contentY - y) - 8;
        int sideW = Math.max(105, Math.min(145, w / 4));
        int rowY = contentY + 22;
        // Rows are 28 px apart; the loop stops once a row would reach the bottom 25 px, where the
        // add buttons sit.
        for (int i = 0; i < project.tracks.size() && rowY + 27 < contentY + contentH - 25; i++, rowY += 28) {
            // The delete button sits inside the row's own hit area, so it must be tested before
            // row selection or it could never be reached.
            if (hit(mx, my, x + sideW - 12, rowY + 3, 13, 18)) {
                pendingTrackDelete = i;
                overlay = Overlay.DELETE_TRACK;
                return true;
            }
            if (hit(mx, my, x + 13, rowY, sideW - 10, 24)) {
                trackIndex = i;
                masterSelected = false;
                clearPianoSelection(); stopHeldPreview();
                CheezyProject.Track selected = project.tracks.get(i);
                // Picking a MIDI track while the channels editor is open moves to the piano
                // editor.
                if (selected.type == CheezyProject.Type.MIDI && editor == Editor.CHANNELS) editor = Editor.PIANO;
                return true;
            }
        }
        if (hit(mx, my, x + 13, contentY + contentH - 21, (sideW - 13) / 2, 17)) { addMidi(); return true; }
        if (hit(mx, my, x + 16 + (sideW - 13) / 2, contentY + contentH - 21, (sideW - 13) / 2, 17)) { addDrum(); return true; }

        int ex = x + sideW + 14;
        int ew = w - sideW - 22;
        if (editor == Editor.CHANNELS) return clickChannels(mx, my, button, ex, contentY, ew, contentH);
        if (editor == Editor.ARRANGER) return clickArranger(mx, my, button, ex, contentY, ew, contentH);
        if (editor == Editor.PIANO) return clickPiano(mx, my, button, ex, contentY, ew, contentH);
        if (editor == Editor.MIXER) return clickMixer(mx, my, button, ex, contentY, ew, contentH);
        return false;
    }

    /**
     * Returns false when the project has no drum track.
     */
    private boolean clickChannels(double mx, double my, int button, int ex, int ey, int ew, int eh) {
        CheezyProject.Track drums = drumTrack();
        if (drums == null) return false;
        if (ew > 300 && hit(mx, my, ex + ew - 254, ey + 3, 118, 16)) {
            drums.preset = next(DRUM_KITS, normalizedDrumKit(drums.preset));
            changed();
            return true;
        }
        if (hit(mx, my, ex + ew - 132, ey + 3, 58, 16)) {
            // Resolution cycles 8, 16, 32, 64, then back to 8; any other value also goes to 8. The
            // scroll resets because the total step count changes.
            int nextResolution = drums.stepsPerBar == 8 ? 16
                : drums.stepsPerBar == 16 ? 32 : drums.stepsPerBar == 32 ? 64 : 8;
            requantizeDrumPattern(drums, nextResolution);
            clearPianoSelection(); channelStartStep = 0;
            changed();
            return true;
        }
        if (hit(mx, my, ex + ew - 70, ey + 3, 62, 16)) {
            // Pattern length cycles 1, 2, 4, 8, 16 bars; any other value resets to 1.
            drums.patternBars = drums.patternBars == 1 ? 2
                : drums.patternBars == 2 ? 4 : drums.patternBars == 4 ? 8 : drums.patternBars == 8 ? 16 : 1;
            clearPianoSelection(); channelStartStep = 0;
            changed();
            return true;
        }
        int totalSteps = drums.patternBars * drums.stepsPerBar;
        // About 11 px per step after 92 px of chrome: at ew = 400 that is 28 steps, capped by the
        // pattern length but never below 8.
        int visibleSteps = Math.max(8, Math.min(totalSteps, Math.max(8, (ew - 92) / 11)));
        int nameW = Math.min(78, ew / 4);
        int cellW = Math.max(5, (ew - nameW - 18) / visibleSteps);
        // Grid rows are 19 px tall; 48 px is kept for the header and scrollbar.
        int rowsVisible = Math.max(1, Math.min(DRUMS.length, (eh - 48) / 19));
        if (hit(mx, my, ex + nameW, ey + eh - 12, ew - nameW - 18, 10)) {
            dragMode = DragMode.CHANNEL_H_SCROLL;
            return true;
        }
        if (hit(mx, my, ex + ew - 11, ey + 30, 10, rowsVisible * 19)) {
            dragMode = DragMode.CHANNEL_V_SCROLL;
            return true;
        }
        for (int vr = 0; vr < rowsVisible; vr++) {
            for (int col = 0; col < visibleSteps; col++) {
                int row = vr + channelRowOffset;
                int step = col + channelStartStep;
                // When scrolled, cells past the last drum or the pattern end are skipped.
                if (row >= DRUMS.length || step >= totalSteps) continue;
                int cx = ex + nameW + col * cellW;
                int cy = ey + 30 + vr * 19;
                if (hit(mx, my, cx, cy, cellW - 2, 14)) {
                    // Multiply before dividing to keep precision: if barTicks() were 1920 at 16
                    // steps per bar, step 5 maps to tick 600.
                    int tick = step * project.barTicks() / drums.stepsPerBar;
                    String drum = DRUMS[row];
                    // A cell toggles: an existing step at this tick and drum is removed, otherwise
                    // one is added. A right click (GLFW button 1) adds at velocity 127, any other
                    // button at 100, and only an added step is previewed.
                    CheezyProject.Step found = drums.steps.stream()
                        .filter(value -> value.tick() == tick && value.drum().equals(drum)).findFirst().orElse(null);
                    if (found != null) drums.steps.remove(found);
                    else {
                        int velocity = button == 1 ? 127 : 100;
                        drums.steps.add(new CheezyProject.Step(tick, drum, velocity));
                        CheezyTransportEngine.previewDrum(project, drums, drum, velocity);
                    }
                    clearPianoSelection();
                    changed();
                    return true;
                }
            }
        }
        return false;
    }

    private boolean clickArranger(double mx, double my, int button, int ex, int ey, int ew, int eh) {
        int labelW = Math.min(82, ew / 4);
        int timelineX = ex + labelW;
        int timelineW = ew - labelW - 14;
        int visibleTicks = arrangerVisibleBars * project.barTicks();
        // The timeline total is at least the end of the visible window, so the view can reach past
        // the project's end.
        CheezyTimelineTransform timeline = new CheezyTimelineTransform(
            timelineX, timelineW, arrangerStartTick, visibleTicks,
            Math.max(project.lengthTicks(), arrangerStartTick + visibleTicks));
        if (hit(mx, my, ex + 6, ey + eh - 23, Math.max(48, labelW - 12), 14)) {
            // Snap cycles BAR, SIXTEENTH, OFF. This is a view setting, so changed() is not called.
            arrangerSnapMode = switch (arrangerSnapMode) {
                case BAR -> CheezyArrangerOperations.SnapMode.SIXTEENTH;
                case SIXTEENTH -> CheezyArrangerOperations.SnapMode.OFF;
                case OFF -> CheezyArrangerOperations.SnapMode.BAR;
            };
            return true;
        }
        // The clip length buttons appear only with a valid selection and more than 400 px of
        // width.
        if (ew > 400 && selectedClipIndex >= 0 && selectedClipIndex < project.clips.size()) {
            if (hit(mx, my, ex + ew - 208, ey + 3, 34, 16)) {
                adjustSelectedClipBars(-1);
                return true;
            }
            if (hit(mx, my, ex + ew - 170, ey + 3, 34, 16)) {
                adjustSelectedClipBars(1);
                return true;
            }
        }
        if (hit(mx, my, ex + ew - 132, ey + 3, 60, 16)) {
            project.playbackMode = project.playbackMode == CheezyProject.PlaybackMode.ARRANGER
                ? CheezyProject.PlaybackMode.SEQUENCER : CheezyProject.PlaybackMode.ARRANGER;
            changed();
            return true;
        }
        if (hit(mx, my, ex + ew - 68, ey + 3, 60, 16)) {
            // Zoom keeps the tick at the centre of the old window as the anchor for the new start.
            int oldVisible = visibleTicks;
            int anchor = arrangerStartTick + oldVisible / 2;
            arrangerVisibleBars = nextZoom(arrangerVisibleBars);
            int nextVisible = arrangerVisibleBars * project.barTicks();
            arrangerStartTick = CheezyTimelineTransform.zoomedStart(
                arrangerStartTick, oldVisible, nextVisible, anchor, project.lengthTicks());
            return true;
        }
        if (hit(mx, my, timelineX, ey + 20, timelineW, 10)) {
            editCursorTick = timeline.xToTick(mx);
            stopHeldPreview();
            CheezyTransportEngine.seek(project, editCursorTick); return true;
        }
        if (my < ey + 30) return false;
        int row = (int) ((my - (ey + 30)) / 30) + arrangerRowOffset;
        if (hit(mx, my, timelineX, ey + eh - 12, timelineW, 10)) {
            dragMode = DragMode.ARRANGER_H_SCROLL;
            return true;
        }
        if (hit(mx, my, ex + ew - 11, ey + 30, 10, eh - 44)) {
            dragMode = DragMode.ARRANGER_V_SCROLL;
            return true;
        }
        // The bottom 26 px holds the snap button and scrollbar, and clicks outside the track rows
        // or timeline are ignored.
        if (my >= ey + eh - 26 || row < 0 || row >= project.tracks.size() || mx < timelineX || mx > timelineX + timelineW) return false;
        CheezyProject.Track track = project.tracks.get(row);
        trackIndex = row;
        masterSelected = false;
        // Clips are scanned from the end of the list, so where clips overlap, the one added last
        // takes the click.
        for (int i = project.clips.size() - 1; i >= 0; i--) {
            CheezyProject.Clip clip = project.clips.get(i);
            if (!track.id.equals(clip.trackId)) continue;
            int cx = timeline.tickToX(clip.startTick);
            // Very short clips keep a 5 px minimum width so they stay clickable.
            int cw = Math.max(5, timeline.tickToX(clip.startTick + clip.lengthTicks) - cx);
            if (hit(mx, my, cx, ey + 30 + (row - arrangerRowOffset) * 30 + 3, cw, 22)) {
                if (button == 1) {
                    // Removing shifts later indices, so the selection is cleared.
                    project.clips.remove(i);
                    selectedClipIndex = -1;
                    changed();
                    return true;
                }
                selectedClipIndex = i;
                dragStartX = mx;
                dragStartY = my;
                dragOriginalClipStart = clip.startTick;
                dragOriginalClipLength = clip.lengthTicks;
                dragOriginalClipOffset = clip.sourceOffsetTick;
                // Checks run in order: the 5 px edges resize first, then the top 8 px strip sets a
                // fade (left half fade in, right half fade out), and anything else moves the clip.
                if (mx <= cx + 5) dragMode = DragMode.CLIP_RESIZE_LEFT;
                else if (mx >= cx + cw - 5) dragMode = DragMode.CLIP_RESIZE_RIGHT;
                else if (my <= ey + 30 + (row - arrangerRowOffset) * 30 + 8 && mx < cx + cw / 2) dragMode = DragMode.CLIP_FADE_IN;
                else if (my <= ey + 30 + (row - arrangerRowOffset) * 30 + 8)
                    dragMode = DragMode.CLIP_FADE_OUT;
                else dragMode = DragMode.CLIP_MOVE;
                return true;
            }
        }
        if (button == 0) {
            int rawTick = timeline.xToTick(mx);
            editCursorTick = rawTick;
            // A clip is reused as a template only when the selected clip lies on this same track.
            CheezyProject.Clip template =
                selectedClipIndex >= 0 && selectedClipIndex < project.clips.size()
                    && track.id.equals(project.clips.get(selectedClipIndex).trackId)
                    ? project.clips.get(selectedClipIndex) : null;
            // Holding Control places the clip without snapping.
            CheezyArrangerOperations.SnapMode mode = class_437.method_25443()
                ? CheezyArrangerOperations.SnapMode.OFF
                : arrangerSnapMode;
            CheezyProject.Clip clip = CheezyArrangerOperations.placeOccurrence(
                project, track, template, rawTick, mode);
            // The placed clip is selected by its new index; with no clip placed, the selection
            // stays as it was.
            if (clip != null) selectedClipIndex = project.clips.indexOf(clip);
            changed();
            return true;
        }
        return false;
    }

}
