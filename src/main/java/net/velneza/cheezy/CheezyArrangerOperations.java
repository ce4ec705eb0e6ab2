/*
 * Edits clips on a CheezyProject timeline measured in ticks, placing, moving and resizing them
 * while snapping to a bar, a sixteenth (ppq / 4) or a single tick. Operations that may push a clip
 * past the end call ensureProjectLength first, then clamp against project.lengthTicks(). The
 * project therefore grows by whole bars up to MAX_BARS, and once that cap is reached a clip is
 * trimmed or pulled back instead. Resized or placed clips keep at least one sixteenth of length,
 * and their fades are cut to at most half the clip.
 */
package net.velneza.cheezy;

public final class CheezyArrangerOperations {
    public static final int MAX_BARS = 512;

    public enum SnapMode {
        BAR,
        SIXTEENTH,
        OFF
    }

    private CheezyArrangerOperations() {}

    public static void ensureProjectLength(CheezyProject project, int requiredEndTick) {
        if (project == null || requiredEndTick <= project.lengthTicks()) return;
        int oldLength = project.lengthTicks();
        // Rounds up to whole bars and never shrinks the project; with barTicks() of 384, for
        // example, an end of 1000 needs (1000 + 383) / 384 = 3 bars.
        int requiredBars = Math.max(1, (requiredEndTick + project.barTicks() - 1) / project.barTicks());
        project.bars = Math.min(MAX_BARS, Math.max(project.bars, requiredBars));
        // A loop end that was unset or sat at the old end follows the new end; a loop end placed
        // anywhere else is kept.
        if (project.loopEndTick <= 0 || project.loopEndTick == oldLength) project.loopEndTick = project.lengthTicks();
    }

    public static CheezyProject.Clip placeOccurrence(
            CheezyProject project, CheezyProject.Track track, CheezyProject.Clip template, int requestedStartTick) {
        return placeOccurrence(project, track, template, requestedStartTick, SnapMode.SIXTEENTH);
    }

    public static CheezyProject.Clip placeOccurrence(
            CheezyProject project, CheezyProject.Track track, CheezyProject.Clip template,
            int requestedStartTick, SnapMode snapMode) {
        if (project == null || track == null) return null;
        int grid = Math.max(1, project.ppq / 4);
        int maxTicks = MAX_BARS * project.barTicks();
        // Snaps first, then clamps so at least one grid step fits before the MAX_BARS limit; for
        // example, ppq 96 gives a grid of 24, and a request of 50 snaps to 48.
        int start = Math.max(0, Math.min(maxTicks - grid, snapTick(project, requestedStartTick, snapMode)));
        for (CheezyProject.Clip existing : project.clips) {
            // Returns the clip that already starts at exactly this tick on this track instead of
            // stacking a duplicate.
            if (track.id.equals(existing.trackId) && existing.startTick == start) return existing;
        }
        // Copies the template only when it belongs to the same track; otherwise the length comes
        // from the track's pattern, and drum tracks loop by default.
        boolean clone = template != null && track.id.equals(template.trackId);
        int desiredLength = clone ? template.lengthTicks : project.patternLengthTicks(track);
        desiredLength = Math.max(grid, Math.min(maxTicks - start, desiredLength));
        ensureProjectLength(project, start + desiredLength);
        // Clamps again because ensureProjectLength stops at MAX_BARS and can leave less room than
        // desired.
        int length = Math.max(grid, Math.min(project.lengthTicks() - start, desiredLength));
        CheezyProject.Clip clip = new CheezyProject.Clip();
        clip.trackId = track.id;
        clip.name = clone ? template.name : track.name;
        clip.startTick = start;
        clip.lengthTicks = length;
        clip.sourceOffsetTick = clone ? template.sourceOffsetTick : 0;
        clip.loop = clone ? template.loop : track.type == CheezyProject.Type.DRUM;
        clip.fadeInTicks = clone ? Math.min(template.fadeInTicks, length / 2) : 0;
        clip.fadeOutTicks = clone ? Math.min(template.fadeOutTicks, length / 2) : 0;
        clip.gain = clone ? template.gain : 1.0F;
        project.clips.add(clip);
        return clip;
    }

    public static void resizeRight(CheezyProject project, CheezyProject.Clip clip, int requestedLength) {
        if (project == null || clip == null) return;
        int grid = Math.max(1, project.ppq / 4);
        int length = Math.max(grid, requestedLength);
        ensureProjectLength(project, clip.startTick + length);
        clip.lengthTicks = Math.max(grid, Math.min(project.lengthTicks() - clip.startTick, length));
        CheezyProject.Track source = project.track(clip.trackId);
        // Stretching a clip past the track's pattern length turns looping on; shrinking never
        // turns it off.
        if (source != null && clip.lengthTicks > project.patternLengthTicks(source)) clip.loop = true;
        clip.fadeInTicks = Math.min(clip.fadeInTicks, clip.lengthTicks / 2);
        clip.fadeOutTicks = Math.min(clip.fadeOutTicks, clip.lengthTicks / 2);
    }

    public static void move(CheezyProject project, CheezyProject.Clip clip, int requestedStart, SnapMode snapMode) {
        if (project == null || clip == null) return;
        int start = Math.max(0, snapTick(project, requestedStart, snapMode));
        ensureProjectLength(project, start + clip.lengthTicks);
        // If the project could not grow enough, the start is pulled back so the clip still ends
        // inside the project.
        clip.startTick = Math.max(0, Math.min(project.lengthTicks() - clip.lengthTicks, start));
    }

    public static void resizeRight(
            CheezyProject project, CheezyProject.Clip clip, int requestedLength, SnapMode snapMode) {
        if (project == null || clip == null) return;
        // Snaps the end point rather than the length, so the right edge lands on the grid even
        // when the start is off-grid.
        int endpoint = snapTick(project, clip.startTick + requestedLength, snapMode);
        resizeRight(project, clip, Math.max(1, endpoint - clip.startTick));
    }

    /**
     * Keeps the clip's timeline end fixed while moving its left edge without making the source
     * material jump: enlarging reveals earlier source, shrinking conceals it.
     */
    public static void resizeLeft(CheezyProject project, CheezyProject.Clip clip,
            int originalStart, int originalLength, int originalOffset, int requestedStart) {
        if (project == null || clip == null) return;
        int grid = Math.max(1, project.ppq / 4);
        // Works from the original values passed in, not the clip's current fields, so the end
        // stays at originalStart + originalLength and at least one grid step remains. Example:
        // start 96, length 192 and offset 0 dragged to 144 gives start 144, length 144 and offset
        // 48; dragged to 48 it gives length 240, with the offset clamped at 0.
        int latestStart = Math.max(0, originalStart + originalLength - grid);
        int start = Math.max(0, Math.min(latestStart, requestedStart));
        clip.startTick = start;
        clip.lengthTicks = Math.max(grid, originalLength + originalStart - start);
        clip.sourceOffsetTick = Math.max(0, originalOffset + start - originalStart);
        clip.fadeInTicks = Math.min(clip.fadeInTicks, clip.lengthTicks / 2);
        clip.fadeOutTicks = Math.min(clip.fadeOutTicks, clip.lengthTicks / 2);
    }

    public static void resizeLeft(CheezyProject project, CheezyProject.Clip clip,
            int originalStart, int originalLength, int originalOffset, int requestedStart, SnapMode snapMode) {
        resizeLeft(project, clip, originalStart, originalLength, originalOffset,
                snapTick(project, requestedStart, snapMode));
    }

    public static int snapTick(CheezyProject project, int tick, SnapMode mode) {
        if (project == null) return Math.max(0, tick);
        int grid = switch (mode == null ? SnapMode.SIXTEENTH : mode) {
            case BAR -> project.barTicks();
            case SIXTEENTH -> Math.max(1, project.ppq / 4);
            case OFF -> 1;
        };
        // Rounds to the nearest grid multiple and never returns a negative tick; a null mode acts
        // as SIXTEENTH. Example: BAR with barTicks() of 384 snaps 200 to 384, because 200 / 384
        // rounds to 1.
        return Math.max(0, Math.round((float) tick / Math.max(1, grid)) * grid);
    }
}
