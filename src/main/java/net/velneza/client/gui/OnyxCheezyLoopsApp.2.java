package net.velneza.client.gui;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import net.velneza.cheezy.CheezyDrumMap;
import net.velneza.cheezy.CheezyProject;
import net.velneza.cheezy.CheezyTimelineTransform;
import net.velneza.cheezy.CheezyTransportEngine;
import net.velneza.client.phone.rendering.ModernRenderer;
import net.minecraft.class_327;
import net.minecraft.class_332;

public final class OnyxCheezyLoopsApp {
    private static final String[] DRUMS = CheezyDrumMap.names().toArray(String[]::new);

    private CheezyProject project = CheezyProject.empty();
    private int trackIndex;
    /**
     * Maps a track id to indices into project.clips, so the arranger draws each row's clips
     * without scanning every clip.
     */
    private final Map<String, List<Integer>> clipRenderIndex = new HashMap<>();
    /**
     * -1 means no edit cursor; arrangerStartTick is never negative, so -1 always fails the
     * visibility test.
     */
    private int editCursorTick = -1;
    private int channelStartStep;
    private int channelRowOffset;
    private int arrangerStartTick;
    private int arrangerRowOffset;
    private int arrangerVisibleBars = 8;
    /**
     * -1 means no clip is selected; every use range-checks it against project.clips.
     */
    private int selectedClipIndex = -1;

    private void renderTracks(class_332 ctx, class_327 tr, int sx, int sy, int sw, int sh, double mx, double my) {
        ModernRenderer.drawRoundedRect(ctx, sx, sy, sw, sh, 8, -15920099);
        ctx.method_51433(tr, t("PISTES", "TRACKS"), sx + 8, sy + 7, -9338737, false);
        int y = sy + 22;
        // Rows are 28 px apart and stop before the 25 px footer, so tracks that don't fit are not
        // drawn.
        for (int i = 0; i < project.tracks.size() && y + 27 < sy + sh - 25; i++, y += 28) {
            CheezyProject.Track track = project.tracks.get(i);
            int color = i == trackIndex ? -14166069 : -14010556;
            ModernRenderer.drawRoundedRectWithBorder(ctx, sx + 5, y, sw - 10, 24, 5, i == trackIndex ? -15191750 : -15656413, color, 1);
            String type = track.type == CheezyProject.Type.DRUM ? "▦ " : "♪ ";
            ctx.method_51433(tr, trim(tr, type + track.name, sw - 45), sx + 11, y + 8, -1445644, false);
            // A muted track shows "M" even when it is also soloed.
            ctx.method_51433(tr, track.muted ? "M" : track.solo ? "S" : "", sx + sw - 29, y + 8, track.muted ? -33411 : -5708206, false);
            ctx.method_51433(tr, "×", sx + sw - 15, y + 7, hit(mx, my, sx + sw - 20, y + 3, 13, 18) ? -38024 : -9010547, false);
        }
        // The two add buttons split the width: 5 px left margin, 3 px gap, (sw - 13) / 2 each.
        button(ctx, tr, sx + 5, sy + sh - 21, (sw - 13) / 2, 17, "+ MIDI", -14166069, hit(mx, my, sx + 5, sy + sh - 21, (sw - 13) / 2, 17));
        button(ctx, tr, sx + 8 + (sw - 13) / 2, sy + sh - 21, (sw - 13) / 2, 17, "+ DRUM", -5147401, hit(mx, my, sx + 8 + (sw - 13) / 2, sy + sh - 21, (sw - 13) / 2, 17));
    }

    private void renderChannels(class_332 ctx, class_327 tr, int ex, int ey, int ew, int eh, double mx, double my) {
        ModernRenderer.drawRoundedRect(ctx, ex, ey, ew, eh, 8, -15986408);
        CheezyProject.Track drums = drumTrack();
        if (drums == null) {
            ctx.method_25300(tr, t("Sélectionnez ou ajoutez une piste drums.", "Select or add a drum track."), ex + ew / 2, ey + eh / 2, -7562843);
            return;
        }

        int steps = drums.patternBars * drums.stepsPerBar;
        // At least 8 columns always show, even if the pattern has fewer steps. Example: ew = 400
        // gives 308 / 11 = 28 columns for a 64-step pattern.
        int stepsVisible = Math.max(8, Math.min(steps, Math.max(8, (ew - 92) / 11)));
        // Keeps the last page full. When the pattern is shorter than the view, the start is pinned
        // to 0.
        channelStartStep = Math.max(0, Math.min(Math.max(0, steps - stepsVisible), channelStartStep));

        ctx.method_51433(tr, t("SÉQUENCEUR", "SEQUENCER") + " · " + drums.stepsPerBar + " " + t("pas/mes.", "steps/bar") + " · " + drums.patternBars + " " + t("mesures", "bars"), ex + 9, ey + 7, -2234387, false);
        if (ew > 300) button(ctx, tr, ex + ew - 254, ey + 3, 118, 16, drumKitLabel(drums.preset), -5708206, hit(mx, my, ex + ew - 254, ey + 3, 118, 16));
        button(ctx, tr, ex + ew - 132, ey + 3, 58, 16, drums.stepsPerBar + " " + t("pas", "steps"), -5147401, hit(mx, my, ex + ew - 132, ey + 3, 58, 16));
        button(ctx, tr, ex + ew - 70, ey + 3, 62, 16, drums.patternBars + " " + t("mes.", "bars"), -14166069, hit(mx, my, ex + ew - 70, ey + 3, 62, 16));

        int labelW = Math.min(78, ew / 4);
        int top = ey + 30;
        // Rows are 19 px below a 30 px header, with 18 px left for the scrollbar. Example: eh =
        // 200 gives 152 / 19 = 8 rows.
        int rowsVisible = Math.max(1, Math.min(DRUMS.length, (eh - 30 - 18) / 19));
        channelRowOffset = Math.max(0, Math.min(DRUMS.length - rowsVisible, channelRowOffset));
        int bodyW = ew - labelW - 18;
        // Cells never drop below 5 px, even when that is wider than bodyW / stepsVisible.
        int stepW = Math.max(5, bodyW / stepsVisible);

        for (int vr = 0; vr < rowsVisible; vr++) {
            int d = vr + channelRowOffset;
            int y = top + vr * 19;
            // Row index d is the position in DRUMS; only the label is shortened.
            ctx.method_51433(tr, DRUMS[d].replace("HIHAT_", "HH "), ex + 8, y + 4, -7431514, false);
            for (int col = 0; col < stepsVisible; col++) {
                int s = channelStartStep + col;
                int x = ex + labelW + col * stepW;
                boolean on = drumOn(d, s);
                // Marks the first step of each beat. Example: 16 steps per bar in 4/4 gives every
                // 4th step. If numerator exceeds stepsPerBar, the quotient is clamped to 1 and
                // every step is major.
                boolean major = s % Math.max(1, drums.stepsPerBar / project.numerator) == 0;
                int fill = on ? major ? -5708206 : -14166069 : major ? -14077120 : -14998482;
                ModernRenderer.drawRoundedRect(ctx, x, y, Math.max(2, stepW - 1), 14, 2, fill);
            }
        }

        // Transport tick converted to a step index within the pattern grid
        int playhead = CheezyTransportEngine.currentTick() * drums.stepsPerBar / Math.max(1, project.barTicks());
        // Example: tick 960 with 16 steps per bar and 1920-tick bars gives step 8. The line is
        // drawn only while that step is among the visible columns.
        if (playhead >= channelStartStep && playhead < channelStartStep + stepsVisible) {
            int x = ex + labelW + (playhead - channelStartStep) * stepW;
            ctx.method_25294(x, top - 2, x + 1, top + rowsVisible * 19, -10149);
        }

        drawHScrollbar(ctx, ex + labelW, ey + eh - 10, bodyW, channelStartStep, stepsVisible, steps, -14166069);
        drawVScrollbar(ctx, ex + ew - 9, top, rowsVisible * 19, channelRowOffset, rowsVisible, DRUMS.length, -5147401);
    }

    private void renderArranger(class_332 ctx, class_327 tr, int ex, int ey, int ew, int eh, double mx, double my) {
        ModernRenderer.drawRoundedRect(ctx, ex, ey, ew, eh, 8, -16117737);
        int headerH = 30;
        int footerH = 26;
        int trackH = 30;
        int labelW = Math.min(82, ew / 4);
        // The view always spans at least one bar, even if arrangerVisibleBars is zero or negative.
        int visibleTicks = Math.max(project.barTicks(), arrangerVisibleBars * project.barTicks());
        // Start is clamped so the view cannot scroll past the project end; a project shorter than
        // the view pins it to 0.
        arrangerStartTick = Math.max(0, Math.min(Math.max(0, project.lengthTicks() - visibleTicks), arrangerStartTick));
        int timelineX = ex + labelW;
        int timelineW = ew - labelW - 14;
        // Total length is at least the view's end, so a short project still fills the timeline
        // width.
        CheezyTimelineTransform timeline = new CheezyTimelineTransform(
                timelineX, timelineW, arrangerStartTick, visibleTicks,
                Math.max(project.lengthTicks(), arrangerStartTick + visibleTicks));
        int rowsVisible = Math.max(1, (eh - headerH - footerH) / trackH);
        arrangerRowOffset = Math.max(0, Math.min(Math.max(0, project.tracks.size() - rowsVisible), arrangerRowOffset));

        String selectedLabel = "";
        if (selectedClipIndex >= 0 && selectedClipIndex < project.clips.size()) {
            CheezyProject.Clip selected = project.clips.get(selectedClipIndex);
            selectedLabel = " · " + formatBars(selected.lengthTicks) + " " + t("mes.", "bars");
        }
        String position = CheezyTimelineTransform.position(CheezyTransportEngine.currentTick(), project);
        ctx.method_51433(tr, trim(tr, t("ARRANGEUR GÉNÉRAL", "GENERAL ARRANGER") + " · "
                + arrangerVisibleBars + " " + t("mesures visibles", "visible bars") + selectedLabel + " · " + position,
                Math.max(30, ew - (ew > 480 ? 286 : ew > 400 ? 225 : 150))), ex + 9, ey + 7, -1971216, false);

        // The length buttons need both a valid selection and more than 400 px of width.
        if (ew > 400 && selectedClipIndex >= 0 && selectedClipIndex < project.clips.size()) {
            button(ctx, tr, ex + ew - 208, ey + 3, 34, 16, "\u22121", -11770761, hit(mx, my, ex + ew - 208, ey + 3, 34, 16));
            button(ctx, tr, ex + ew - 170, ey + 3, 34, 16, "+1", -14166069, hit(mx, my, ex + ew - 170, ey + 3, 34, 16));
        }
        button(ctx, tr, ex + ew - 132, ey + 3, 60, 16, project.playbackMode == CheezyProject.PlaybackMode.ARRANGER ? "▶ ARR" : "▶ SEQ",
                project.playbackMode == CheezyProject.PlaybackMode.ARRANGER ? -5147401 : -14166069,
                hit(mx, my, ex + ew - 132, ey + 3, 60, 16));
        button(ctx, tr, ex + ew - 68, ey + 3, 60, 16, "ZOOM " + arrangerVisibleBars, -5147401,
                hit(mx, my, ex + ew - 68, ey + 3, 60, 16));

        ctx.method_25294(timelineX, ey + 20, timelineX + timelineW, ey + headerH, -15656413);
        // Grid spacing by zoom: up to 4 bars uses sixteenths (ppq / 4); up to 8 bars uses one beat
        // of the denominator (ppq * 4 / denominator); wider views use whole bars. Example: ppq 480
        // in 4/4 gives 120 or 480.
        int gridTicks = arrangerVisibleBars <= 4 ? Math.max(1, project.ppq / 4)
                : arrangerVisibleBars <= 8 ? Math.max(1, Math.round(project.ppq * 4f / Math.max(1, project.denominator)))
                : project.barTicks();
        for (int tick = timeline.firstGridTick(gridTicks); tick <= timeline.endTick(); tick += gridTicks) {
            int x = timeline.tickToX(tick);
            boolean bar = tick % project.barTicks() == 0;
            ctx.method_25294(x, ey + 20, x + 1, ey + eh - footerH, bar ? -12823967 : -14668232);
            // Bar labels are 1-based.
            if (bar) ctx.method_51433(tr, Integer.toString(tick / project.barTicks() + 1), x + 2, ey + 20, -8417123, false);
        }

        for (int vr = 0; vr < rowsVisible; vr++) {
            int trackIndexInView = arrangerRowOffset + vr;
            if (trackIndexInView >= project.tracks.size()) break;
            CheezyProject.Track track = project.tracks.get(trackIndexInView);
            int y = ey + headerH + vr * trackH;
            ctx.method_25294(ex + 5, y, ex + ew - 10, y + trackH - 2,
                    vr % 2 == 0 ? -15722205 : -15919842);
            ctx.method_51433(tr, trim(tr, (track.type == CheezyProject.Type.DRUM ? "▦ " : "♪ ") + track.name, labelW - 12),
                    ex + 8, y + 10, trackIndexInView == trackIndex ? -14166069 : -6509899, false);

            ensureClipRenderIndex();
            for (int clipIndex : clipRenderIndex.getOrDefault(track.id, List.of())) {
                CheezyProject.Clip clip = project.clips.get(clipIndex);
                // Entries are rechecked against the clip's own trackId; mismatches are skipped.
                if (!track.id.equals(clip.trackId)) continue;
                int clipEnd = clip.startTick + clip.lengthTicks;
                // Clip ends are exclusive, so a clip ending exactly at the view start is hidden.
                if (clipEnd <= arrangerStartTick || clip.startTick >= arrangerStartTick + visibleTicks) continue;
                int cx = timeline.tickToX(clip.startTick);
                // Very short clips are drawn at least 5 px wide.
                int cw = Math.max(5, timeline.tickToX(clip.startTick + clip.lengthTicks) - cx);
                int fill = clipIndex == selectedClipIndex ? -5147401 : track.type == CheezyProject.Type.DRUM ? -13643876 : -14184489;
                // The box is clipped horizontally to the timeline area.
                ModernRenderer.drawRoundedRectWithBorder(ctx, Math.max(timelineX, cx), y + 3,
                        Math.min(timelineX + timelineW, cx + cw) - Math.max(timelineX, cx), trackH - 8, 4,
                        -15257542, fill, 1);
                int left = Math.max(timelineX, cx);
                int right = Math.min(timelineX + timelineW, cx + cw);
                // Edge handles need 6 px so the two 2 px bars do not overlap.
                if (clipIndex == selectedClipIndex && right - left >= 6) {
                    ctx.method_25294(left, y + 6, left + 2, y + trackH - 8, -1);
                    ctx.method_25294(right - 2, y + 6, right, y + trackH - 8, -1);
                }
                ctx.method_51433(tr, trim(tr, clip.name, Math.max(1, cw - 8)), Math.max(timelineX, cx) + 4, y + 10, -984840, false);
                if (clip.fadeInTicks > 0) ctx.method_51433(tr, "◢", Math.max(timelineX, cx) + 2, y + 3, -10149, false);
                if (clip.fadeOutTicks > 0) ctx.method_51433(tr, "◣", Math.min(timelineX + timelineW, cx + cw) - 9, y + 3, -10149, false);
            }
        }

        int arrPlayhead = CheezyTransportEngine.currentTick();
        // The end tick is inclusive, so the playhead still shows at the right edge.
        if (arrPlayhead >= arrangerStartTick && arrPlayhead <= arrangerStartTick + visibleTicks) {
            int x = timeline.tickToX(arrPlayhead);
            ctx.method_25294(x, ey + 19, x + 2, ey + eh - footerH, -10149);
        }
        if (editCursorTick >= arrangerStartTick && editCursorTick <= arrangerStartTick + visibleTicks) {
            int x = timeline.tickToX(editCursorTick);
            ctx.method_25294(x, ey + 19, x + 1, ey + eh - footerH, -5147401);
        }

        button(ctx, tr, ex + 6, ey + eh - 23, Math.max(48, labelW - 12), 14, snapModeLabel(), -5708206,
                hit(mx, my, ex + 6, ey + eh - 23, Math.max(48, labelW - 12), 14));
        ctx.method_51433(tr, trim(tr, t("Bords : longueur · Clic vide : répéter · Alt : libre · Clic droit : supprimer", "Edges: length · Empty click: repeat · Alt: free · Right-click: delete"), timelineW),
                timelineX, ey + eh - 23, -8417123, false);

        drawHScrollbar(ctx, timelineX, ey + eh - 10, timelineW, arrangerStartTick, visibleTicks,
                project.lengthTicks(), -14166069);
        drawVScrollbar(ctx, ex + ew - 9, ey + headerH, eh - headerH - footerH,
                arrangerRowOffset, rowsVisible, project.tracks.size(), -5147401);
    }
}
