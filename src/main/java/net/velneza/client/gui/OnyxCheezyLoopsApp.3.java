package net.velneza.client.gui;
import java.util.LinkedHashSet;
import java.util.List;
import net.velneza.cheezy.CheezyDrumMap;
import net.velneza.cheezy.CheezyProject;
import net.velneza.cheezy.CheezyTimelineTransform;
import net.velneza.cheezy.CheezyTransportEngine;
import net.velneza.client.phone.rendering.ModernRenderer;
import net.minecraft.class_327;
import net.minecraft.class_332;

/**
 * The Cheezy Loops workstation.
 */
public final class OnyxCheezyLoopsApp {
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

    /**
     * Drum rows index this array directly, and a hit's row comes from CheezyDrumMap.index, so both
     * must follow the order of CheezyDrumMap.names().
     */
    private static final String[] DRUMS = CheezyDrumMap.names().toArray(String[]::new);

    private static final String[] EFFECTS = {
            "REVERB_SHORT",
            "REVERB_LONG",
            "DELAY",
            "COMPRESSOR",
            "FET76",
            "PARAMETRIC_EQ",
            "LIMITER"
    };

    private CheezyProject project = CheezyProject.empty();
    private int trackIndex;
    private int x;
    private int y;
    private int w;
    private int h;
    private Overlay overlay = Overlay.NONE;
    private int pianoStartStep;
    private int pianoTopNote = 84;
    private int pianoVisibleSteps = 16;
    /**
     * -1 means no primary selection. selectedNoteIndices keeps insertion order.
     */
    private int selectedNoteIndex = -1;
    private final LinkedHashSet<Integer> selectedNoteIndices = new LinkedHashSet<>();
    /**
     * -1 hides the edit cursor, because no tick can match it.
     */
    private int editCursorTick = -1;
    private int pianoDrumRowOffset;
    private double marqueeStartX;
    private double marqueeStartY;
    private double marqueeCurrentX;
    private double marqueeCurrentY;
    private boolean marqueeMoved;
    private DragMode dragMode = DragMode.NONE;
    private boolean masterSelected;

    private void renderPiano(class_332 ctx, class_327 tr, int ex, int ey, int ew, int eh, double mx, double my) {
        ModernRenderer.drawRoundedRect(ctx, ex, ey, ew, eh, 8, 0xFF0B1017);

        CheezyProject.Track track = selectedPianoTrack();
        if (track == null) {
            ctx.method_25300(tr, t("Sélectionnez une piste MIDI ou Drums.", "Select a MIDI or Drum track."), ex + ew / 2, ey + eh / 2, 0xFF8C99A5);
        } else {
            boolean drums = track.type == CheezyProject.Type.DRUM;
            // Drum names get a wider key column, scaled to a fifth of the width and kept between
            // 62 and 82 px.
            int keysW = drums ? Math.min(82, Math.max(62, ew / 5)) : 38;
            int headerH = 34;
            int footerH = 22;
            // Each drum row needs at least 12 px, and there is always at least one row.
            int rows = drums ? Math.max(1, Math.min(DRUMS.length, (eh - headerH - footerH - 4) / 12)) : pianoRows(eh);
            // Keeps the drum window inside DRUMS so that DRUMS[note] below stays in range. Rows
            // never exceeds DRUMS.length here, so the upper bound is at least 0 whenever the map
            // is non-empty.
            if (drums) pianoDrumRowOffset = Math.max(0, Math.min(DRUMS.length - rows, pianoDrumRowOffset));
            else clampPianoTop(rows);
            // Rows are at least 6 px tall, even if this pushes the grid past the footer.
            int rowH = Math.max(6, (eh - headerH - footerH - 4) / rows);
            int gridW = Math.max(1, ew - keysW - 12);
            // One grid step is a sixteenth note. A ppq of 96 gives 24 ticks, and the minimum of 1
            // keeps a tiny ppq from producing zero-length steps.
            int stepTicks = Math.max(1, project.ppq / 4);
            int visibleTicks = Math.max(1, pianoVisibleSteps * stepTicks);
            int totalTicks = drums ? project.patternLengthTicks(track) : project.lengthTicks();
            // Ceiling division lets the last partial step scroll into view. With 1000 total ticks,
            // 384 visible and 24 per step, maxStart is (1000 - 384 + 23) / 24 = 26, so the view
            // spans ticks 624 to 1008. A song shorter than the view gives a negative quotient,
            // which the outer max turns into 0.
            int maxStart = Math.max(0, (totalTicks - visibleTicks + stepTicks - 1) / stepTicks);
            // This is re-clamped every frame because the song length or zoom may have shrunk since
            // the last scroll.
            pianoStartStep = Math.max(0, Math.min(maxStart, pianoStartStep));
            int startTick = pianoStartStep * stepTicks;
            CheezyTimelineTransform timeline = new CheezyTimelineTransform(ex + keysW, gridW, startTick, visibleTicks, totalTicks);
            String source = drums ? drumKitLabel(track.preset) : track.instrument + " / " + track.preset;
            int eventCount = drums ? track.steps.size() : track.notes.size();
            ctx.method_51433(tr, trim(tr, source + " · " + eventCount + (drums ? " hits" : " notes") + " · " + CheezyTimelineTransform.position(CheezyTransportEngine.currentTick(), project), Math.max(20, ew - (ew > 420 ? 272 : 16))), ex + 8, ey + 6, 0xFFDCE8EE, false);
            if (ew > 420) {
                // The zoom button sits in the header only when it is wider than 420 px. Otherwise
                // the footer shows it.
                int visibleBars = Math.max(1, Math.round((float) pianoVisibleSteps / sixteenthStepsPerBar()));
                button(ctx, tr, ex + ew - 263, ey + 2, 54, 16, "ZOOM " + visibleBars, 0xFFB174F7, hit(mx, my, ex + ew - 263, ey + 2, 54, 16));
                if (!drums) {
                    button(ctx, tr, ex + ew - 205, ey + 2, 42, 16, "MIDI↓", 0xFFB174F7, hit(mx, my, ex + ew - 205, ey + 2, 42, 16));
                    button(ctx, tr, ex + ew - 159, ey + 2, 42, 16, "MIDI↑", 0xFFA8E652, hit(mx, my, ex + ew - 159, ey + 2, 42, 16));
                    button(ctx, tr, ex + ew - 113, ey + 2, 52, 16, "INST ↻", 0xFF27D7CB, hit(mx, my, ex + ew - 113, ey + 2, 52, 16));
                    button(ctx, tr, ex + ew - 57, ey + 2, 50, 16, "PRESET", 0xFFB174F7, hit(mx, my, ex + ew - 57, ey + 2, 50, 16));
                }
            }
            ctx.method_25294(ex + keysW, ey + 20, ex + keysW + gridW, ey + headerH, 0xFF111A23);
            // The beat length follows the time-signature denominator, with ppq taken as ticks per
            // quarter note. For example, ppq 96 over /8 gives 48 ticks. The denominator guard
            // avoids a division by zero.
            int beatTicks = Math.max(1, Math.round(project.ppq * 4.0F / Math.max(1, project.denominator)));
            for (int tick = timeline.firstGridTick(beatTicks); tick <= timeline.endTick(); tick += beatTicks) {
                int px = timeline.tickToX(tick);
                // Bars are numbered from 1.
                boolean bar = tick % project.barTicks() == 0;
                ctx.method_25294(px, ey + 20, px + 1, ey + headerH + rows * rowH, bar ? 0xFF496273 : 0xFF263744);
                if (bar) ctx.method_51433(tr, Integer.toString(tick / project.barTicks() + 1), px + 2, ey + 23, 0xFF9FB0BC, false);
            }
            for (int row = 0; row < rows; row++) {
                // Drum rows count down the list from the offset. Pitch rows count downward from
                // pianoTopNote.
                int note = drums ? row + pianoDrumRowOffset : pianoTopNote - row;
                int ry = ey + headerH + row * rowH;
                // Pitch classes 1, 3, 6, 8 and 10 are the sharps when C is at 0. Drum rows are
                // never shaded as black keys.
                boolean black = !drums && switch (note % 12) {
                    case 1, 3, 6, 8, 10 -> true;
                    default -> false;
                };
                ctx.method_25294(ex + 3, ry, ex + keysW - 2, ry + rowH - 1, drums ? 0xFF26313B : black ? 0xFF222630 : 0xFFCFD7DC);
                String label = drums ? DRUMS[note].replace("HIHAT_", "HH ") : noteName(note);
                ctx.method_51433(tr, trim(tr, label, keysW - 7), ex + 4, ry + Math.max(0, (rowH - 8) / 2), !drums && !black ? 0xFF27313A : 0xFFE8EDF0, false);
                ctx.method_25294(ex + keysW, ry, ex + keysW + gridW, ry + rowH - 1, row % 2 == 0 ? 0x1817222D : 0x10111923);
            }
            if (drums) {
                // A drum hit is drawn one step wide at the track's own stepsPerBar, capped at the
                // song end, at least 3 px, minus a 1 px gap. With 384 bar ticks and 16 steps per
                // bar, that is 24 ticks.
                int drumWidth = Math.max(3, timeline.tickToX(Math.min(totalTicks, startTick + Math.max(1, project.barTicks() / Math.max(1, track.stepsPerBar)))) - timeline.tickToX(startTick) - 1);
                for (int i = 0; i < track.steps.size(); i++) {
                    CheezyProject.Step step = track.steps.get(i);
                    int lane = CheezyDrumMap.index(step.drum());
                    int row = lane - pianoDrumRowOffset;
                    // Hits use a half-open window, so a hit exactly on endTick is not drawn. Notes
                    // below are drawn whenever any part of them overlaps the window.
                    if (row < 0 || row >= rows || step.tick() < timeline.startTick() || step.tick() >= timeline.endTick()) continue;
                    int nx = timeline.tickToX(step.tick());
                    int ny = ey + headerH + row * rowH;
                    int color = selectedNoteIndices.contains(i) ? 0xFFF5D76E : 0xFF2FCF9C;
                    ctx.method_25294(nx, ny + 1, Math.min(ex + ew - 2, nx + drumWidth), ny + rowH - 1, color);
                }
            } else {
                for (int i = 0; i < track.notes.size(); i++) {
                    CheezyProject.Note note = track.notes.get(i);
                    int row = pianoTopNote - note.note();
                    if (row < 0 || row >= rows || note.tick() + note.duration() <= timeline.startTick() || note.tick() >= timeline.endTick()) continue;
                    int nx = timeline.tickToX(note.tick());
                    int nw = Math.max(2, timeline.tickToX(note.tick() + note.duration()) - nx);
                    int ny = ey + headerH + row * rowH;
                    // Maps velocity 0..127 onto alpha 100..255 so that quiet notes stay visible.
                    // Velocity 64 gives 100 + round(0.504 * 155) = 178.
                    int alpha = 100 + Math.round((note.velocity() / 127.0F) * 155.0F);
                    // The alpha fills the top byte, and the selection or normal colour supplies
                    // only the RGB bytes.
                    int color = alpha << 24 | (selectedNoteIndices.contains(i) ? 0x00F5D76E : 0x0027D7CB);
                    // A note that starts before the window is clipped to the grid's left edge
                    // instead of being drawn over the key column.
                    ctx.method_25294(Math.max(ex + keysW, nx), ny + 1, Math.min(ex + ew - 2, nx + nw), ny + rowH - 1, color);
                }
            }
            int playTick = CheezyTransportEngine.currentTick();
            // The playhead is drawn only inside the window, with both ends inclusive.
            if (playTick >= timeline.startTick() && playTick <= timeline.endTick()) {
                int px = timeline.tickToX(playTick);
                ctx.method_25294(px, ey + headerH, px + 2, ey + headerH + rows * rowH, 0xFFFFD85B);
            }
            if (editCursorTick >= timeline.startTick() && editCursorTick <= timeline.endTick()) {
                int px = timeline.tickToX(editCursorTick);
                ctx.method_25294(px, ey + 20, px + 1, ey + headerH + rows * rowH, 0xFFB174F7);
            }
            if (dragMode == DragMode.NOTE_MARQUEE && marqueeMoved) {
                // The rectangle is normalised because the marquee can be dragged in any direction.
                // The outline is never narrower than 1 px.
                int left = (int) Math.min(marqueeStartX, marqueeCurrentX);
                int right = (int) Math.max(marqueeStartX, marqueeCurrentX);
                int top = (int) Math.min(marqueeStartY, marqueeCurrentY);
                int bottom = (int) Math.max(marqueeStartY, marqueeCurrentY);
                ctx.method_25294(left, top, right, bottom, 0x3038BDF8);
                ctx.method_49601(left, top, Math.max(1, right - left), Math.max(1, bottom - top), 0xFF38BDF8);
            }
            // The total is at least the visible step count so that the thumb never exceeds the
            // track. The length is rounded up to whole steps.
            drawHScrollbar(ctx, ex + keysW, ey + eh - footerH - 6, gridW, pianoStartStep, pianoVisibleSteps, Math.max(pianoVisibleSteps, (totalTicks + stepTicks - 1) / stepTicks), 0xFF27D7CB);
            // For pitches, the offset is measured from the top MIDI note 127 over 128 notes in
            // total.
            drawVScrollbar(ctx, ex + ew - 9, ey + headerH, rows * rowH, drums ? pianoDrumRowOffset : Math.max(0, 127 - pianoTopNote), rows, drums ? DRUMS.length : 128, 0xFFB174F7);

            int fy = ey + eh - footerH;
            button(ctx, tr, ex + 5, fy + 3, 20, 16, "◀", 0xFF4E6474, hit(mx, my, ex + 5, fy + 3, 20, 16));
            button(ctx, tr, ex + 28, fy + 3, 20, 16, "▶", 0xFF4E6474, hit(mx, my, ex + 28, fy + 3, 20, 16));
            button(ctx, tr, ex + 51, fy + 3, 30, 16, drums ? "ROW−" : "OCT−", 0xFF4E6474, hit(mx, my, ex + 51, fy + 3, 30, 16));
            button(ctx, tr, ex + 84, fy + 3, 30, 16, drums ? "ROW+" : "OCT+", 0xFF4E6474, hit(mx, my, ex + 84, fy + 3, 30, 16));
            int visibleBars = Math.max(1, Math.round((float) pianoVisibleSteps / sixteenthStepsPerBar()));
            if (ew <= 420) button(ctx, tr, ex + 117, fy + 3, 52, 16, "ZOOM " + visibleBars, 0xFFB174F7, hit(mx, my, ex + 117, fy + 3, 52, 16));
            int selectedCount = selectedNoteIndices.size();
            // selectedNoteIndex can point past the current list, so each lookup is bounds-checked
            // and velocity falls back to 0.
            if (selectedCount > 0 && selectedNoteIndex >= 0) {
                int velocity = drums && selectedNoteIndex < track.steps.size()
                        ? track.steps.get(selectedNoteIndex).velocity()
                        : !drums && selectedNoteIndex < track.notes.size() ? track.notes.get(selectedNoteIndex).velocity() : 0;
                String info = selectedCount + " sel. · VOL " + velocity;
                if (!drums && selectedNoteIndex < track.notes.size()) info += " · LEN " + track.notes.get(selectedNoteIndex).duration();
                ctx.method_51433(tr, info, ex + 176, fy + 7, 0xFFE7EEF2, false);
                button(ctx, tr, ex + ew - 92, fy + 3, 20, 16, "V−", 0xFF4E6474, hit(mx, my, ex + ew - 92, fy + 3, 20, 16));
                button(ctx, tr, ex + ew - 69, fy + 3, 20, 16, "V+", 0xFFA8E652, hit(mx, my, ex + ew - 69, fy + 3, 20, 16));
                if (!drums) {
                    button(ctx, tr, ex + ew - 46, fy + 3, 18, 16, "−", 0xFF4E6474, hit(mx, my, ex + ew - 46, fy + 3, 18, 16));
                    button(ctx, tr, ex + ew - 25, fy + 3, 18, 16, "+", 0xFF27D7CB, hit(mx, my, ex + ew - 25, fy + 3, 18, 16));
                }
            } else if (ew > 330) {
                ctx.method_51433(tr, trim(tr, t("Shift : ajouter · Rectangle : sélectionner · Ctrl+A/C/V", "Shift: add · Marquee: select · Ctrl+A/C/V"), ew - 185), ex + 176, fy + 7, 0xFF7F909D, false);
            }
        }
    }

    private void renderMixer(class_332 ctx, class_327 tr, int ex, int ey, int ew, int eh, double mx, double my) {
        ModernRenderer.drawRoundedRect(ctx, ex, ey, ew, eh, 8, 0xFF0A1016);
        ctx.method_51433(tr, t("MIXEUR & EFFETS", "MIXER & EFFECTS"), ex + 9, ey + 7, 0xFFE3EBF0, false);
        int masterW = 72;
        int separatorX = ex + ew - masterW - 8;
        int tracksW = Math.max(64, separatorX - ex - 7);
        // Strips stay between 54 and 78 px, sized as if there were at most 8 tracks.
        int stripW = Math.max(54, Math.min(78, tracksW / Math.max(1, Math.min(8, project.tracks.size()))));
        int inspectorH = 47;
        int stripH = Math.max(78, eh - 31 - inspectorH);
        // Drawing stops once a strip would cross the master separator, so extra tracks are simply
        // not shown.
        for (int i = 0, sx = ex + 7; i < project.tracks.size() && sx + stripW <= separatorX; i++, sx += stripW) {
            CheezyProject.Track track = project.tracks.get(i);
            ModernRenderer.drawRoundedRectWithBorder(ctx, sx, ey + 25, stripW - 4, stripH, 6, !masterSelected && i == trackIndex ? 0xFF172832 : 0xFF111820, !masterSelected && i == trackIndex ? 0xFF27D7CB : 0xFF27323E, 1);
            ctx.method_25300(tr, trim(tr, track.name, stripW - 12), sx + (stripW - 4) / 2, ey + 33, 0xFFFFFFFF);
            int meterH = Math.max(22, stripH - 68);
            ctx.method_25294(sx + stripW / 2 - 5, ey + 52, sx + stripW / 2 + 5, ey + 52 + meterH, 0xFF202A34);
            // Gain above 1 fills the meter completely, while the percentage text still shows the
            // real value.
            int fill = Math.round(meterH * Math.min(1.0F, track.gain));
            ctx.method_25294(sx + stripW / 2 - 5, ey + 52 + meterH - fill, sx + stripW / 2 + 5, ey + 52 + meterH, 0xFFA8E652);
            ctx.method_25300(tr, Math.round(track.gain * 100) + "%", sx + (stripW - 4) / 2, ey + 57 + meterH, 0xFF9CACB8);
            // The § codes are Minecraft text colours: red or green marks an active mute or solo,
            // and grey marks an inactive one.
            ctx.method_25300(tr, (track.muted ? "§cM" : "§7M") + "  " + (track.solo ? "§aS" : "§7S"), sx + (stripW - 4) / 2, ey + 70 + meterH, 0xFFFFFFFF);
        }
        ctx.method_25294(separatorX, ey + 24, separatorX + 1, ey + 25 + stripH, 0xFF52606A);
        int msx = separatorX + 7;
        ModernRenderer.drawRoundedRectWithBorder(ctx, msx, ey + 25, masterW - 10, stripH, 6,
                masterSelected ? 0xFF322344 : 0xFF151820, masterSelected ? 0xFFB174F7 : 0xFF4E5261, 1);
        ctx.method_25300(tr, "MASTER", msx + (masterW - 10) / 2, ey + 33, 0xFFFFD85B);
        int masterMeterH = Math.max(22, stripH - 68);
        ctx.method_25294(msx + masterW / 2 - 10, ey + 52, msx + masterW / 2, ey + 52 + masterMeterH, 0xFF202A34);
        int mf = Math.round(masterMeterH * Math.min(1.0F, project.master.gain));
        ctx.method_25294(msx + masterW / 2 - 10, ey + 52 + masterMeterH - mf, msx + masterW / 2, ey + 52 + masterMeterH, 0xFFFFD85B);
        ctx.method_25300(tr, Math.round(project.master.gain * 100) + "%", msx + (masterW - 10) / 2, ey + 57 + masterMeterH, 0xFFFFFFFF);
        ctx.method_25300(tr, project.master.muted ? "§cMUTE" : "§aLIVE", msx + (masterW - 10) / 2, ey + 70 + masterMeterH, 0xFFFFFFFF);

        CheezyProject.Track selected = trackIndex >= 0 && trackIndex < project.tracks.size() ? project.tracks.get(trackIndex) : null;
        int iy = ey + eh - inspectorH;
        ctx.method_25294(ex + 5, iy, ex + ew - 5, iy + 1, 0xFF26333D);
        if (selected != null || masterSelected) {
            // selected is dereferenced only when masterSelected is false, and the enclosing test
            // then guarantees it is non-null.
            ctx.method_51433(tr, "§l" + (masterSelected ? "MASTER" : trim(tr, selected.name, 76)), ex + 8, iy + 7, masterSelected ? 0xFFFFD85B : 0xFFDDE8ED, false);
            if (!masterSelected) {
                button(ctx, tr, ex + 83, iy + 4, 20, 16, "−", 0xFF4E6474, hit(mx, my, ex + 83, iy + 4, 20, 16));
                ctx.method_25300(tr, "PAN " + Math.round(selected.pan * 100), ex + 134, iy + 8, 0xFF8FA0AD);
                button(ctx, tr, ex + 164, iy + 4, 20, 16, "+", 0xFF4E6474, hit(mx, my, ex + 164, iy + 4, 20, 16));
            }
            List<CheezyProject.Effect> effects = selectedEffects();
            ctx.method_51433(tr, trim(tr, t("Maintenir/glisser : réordonner · clic : configurer", "Hold/drag: reorder · click: edit"), Math.max(20, ew - 205)), ex + 191, iy + 8, 0xFF657483, false);
            int chipW = mixerEffectChipWidth(ew, effects.size());
            int fx = ex + 8;
            for (int i = 0; i < effects.size(); i++) {
                CheezyProject.Effect effect = effects.get(i);
                // These label shortenings depend on the exact type strings in EFFECTS.
                String label = effect.type.replace("REVERB_", "REV ").replace("COMPRESSOR", "COMP").replace("PARAMETRIC_EQ", "EQ");
                button(ctx, tr, fx, iy + 25, chipW, 16, trim(tr, label, chipW - 6), effect.enabled ? 0xFFB174F7 : 0xFF4B515B, hit(mx, my, fx, iy + 25, chipW, 16));
                fx += chipW + 3;
            }
            // +FX disappears at 8 effects, which matches the limit stated in the picker.
            if (effects.size() < 8) button(ctx, tr, ex + ew - 43, iy + 23, 35, 16, "+FX", 0xFFA8E652, hit(mx, my, ex + ew - 43, iy + 23, 35, 16));
        }
    }

    private void renderOverlay(class_332 ctx, class_327 tr, double mx, double my) {
        ctx.method_51448().method_22903();
        // The z offset of 1000 lifts the overlay above the workstation. The finally block pops it
        // even if a renderer throws, keeping the matrix stack balanced.
        ctx.method_51448().method_46416(0, 0, 1000);
        try {
            ctx.method_25294(x, y, x + w, y + h, 0xB8000000);
            int ow = overlayWidth();
            int oh = overlayHeight();
            int ox = x + (w - ow) / 2;
            int oy = y + (h - oh) / 2;
            ModernRenderer.drawRoundedRectWithBorder(ctx, ox, oy, ow, oh, 10, 0xFF0D151F, 0xFF27D7CB, 1);
            // Any other value, including DELETE_TRACK and NONE, falls through to the delete-track
            // dialog.
            if (overlay == Overlay.FX_PICKER) renderFxPicker(ctx, tr, ox, oy, ow, oh, mx, my);
            else if (overlay == Overlay.FX_EDITOR) renderFxEditor(ctx, tr, ox, oy, ow, oh, mx, my);
            else if (overlay == Overlay.MIDI_IMPORT) renderMidiImport(ctx, tr, ox, oy, ow, oh, mx, my);
            else if (overlay == Overlay.SAVE_TITLE) renderSaveTitle(ctx, tr, ox, oy, ow, oh, mx, my);
            else if (overlay == Overlay.DELETE_PROJECT) renderDeleteProject(ctx, tr, ox, oy, ow, oh, mx, my);
            else if (overlay == Overlay.UNPUBLISH_RELEASE) renderUnpublishRelease(ctx, tr, ox, oy, ow, oh, mx, my);
            else if (overlay == Overlay.SPEAKER_OUTPUT) renderSpeakerOutputs(ctx, tr, ox, oy, ow, oh, mx, my);
            else renderDeleteTrack(ctx, tr, ox, oy, ow, oh, mx, my);
        } finally {
            ctx.method_51448().method_22909();
        }
    }

    private void renderFxPicker(class_332 ctx, class_327 tr, int ox, int oy, int ow, int oh, double mx, double my) {
        ctx.method_51433(tr, "§l" + t("AJOUTER UN EFFET", "ADD AN EFFECT"), ox + 12, oy + 10, 0xFFFFFFFF, false);
        button(ctx, tr, ox + ow - 28, oy + 6, 20, 18, "×", 0xFF8C4F5A, hit(mx, my, ox + ow - 28, oy + 6, 20, 18));
        int columns = 2;
        // Two columns share the width after 10 px margins and a 5 px gap.
        int cellW = (ow - 30) / columns;
        for (int i = 0; i < EFFECTS.length; i++) {
            int cx = ox + 10 + (i % columns) * (cellW + 5);
            int cy = oy + 34 + (i / columns) * 31;
            button(ctx, tr, cx, cy, cellW, 25, effectLabel(EFFECTS[i]), 0xFFB174F7, hit(mx, my, cx, cy, cellW, 25));
        }
        ctx.method_51433(tr, t("8 effets maximum · l'ordre est audible.", "Maximum 8 effects · order is audible."), ox + 12, oy + oh - 17, 0xFF8494A2, false);
    }

}
