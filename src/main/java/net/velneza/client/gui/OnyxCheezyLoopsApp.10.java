package net.velneza.client.gui;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Locale;
import net.velneza.cheezy.CheezyDrumMap;
import net.velneza.cheezy.CheezyPianoRollOperations;
import net.velneza.cheezy.CheezyProject;
import net.velneza.cheezy.CheezyTimelineTransform;
import net.velneza.cheezy.CheezyTransportEngine;
import net.velneza.client.phone.rendering.ModernRenderer;
import net.velneza.util.LanguageUtil;
import net.minecraft.class_327;
import net.minecraft.class_332;
import org.lwjgl.glfw.GLFW;

public final class OnyxCheezyLoopsApp {
    private enum Editor { CHANNELS, ARRANGER, PIANO, MIXER }

    private static final String[] DRUM_KITS = {"classic", "velneza_drums_1", "velneza_drums_2",
            "velneza_drums_3", "velneza_drums_4", "velneza_drums_5",
            "velneza_drums_6", "velneza_drums_7", "velneza_drums_8"};
    /**
     * A lane number is an index into this array, so its order must match CheezyDrumMap.
     */
    private static final String[] DRUMS = CheezyDrumMap.names().toArray(new String[0]);

    private Editor editor = Editor.CHANNELS;
    private CheezyProject project = CheezyProject.empty();
    private String status = "";
    private long statusUntil;
    private int pianoStartStep;
    private int pianoTopNote = 84;
    private int pianoVisibleSteps = 16;
    private int selectedNoteIndex = -1;
    private final LinkedHashSet<Integer> selectedNoteIndices = new LinkedHashSet<>();
    private final LinkedHashMap<Integer, CheezyProject.Note> dragOriginalNotes = new LinkedHashMap<>();
    private final LinkedHashMap<Integer, CheezyProject.Step> dragOriginalSteps = new LinkedHashMap<>();
    /**
     * The field is static, so every instance of the app shares one clipboard.
     */
    private static volatile CheezyPianoRollOperations.Clipboard pianoClipboard;
    private int editCursorTick = -1;
    private int pianoDrumRowOffset;
    private double marqueeStartX;
    private double marqueeStartY;
    private double marqueeCurrentX;
    private double marqueeCurrentY;
    private final LinkedHashSet<Integer> marqueeBaseSelection = new LinkedHashSet<>();
    private String heldPreviewVoice = "";
    private int heldPreviewPitch = -1;

    private record Drive(String id, String nameFr, String nameEn, int capacity, int used, int free, boolean locked) {
        String displayName() { return LanguageUtil.isEnglish() && !nameEn.isBlank() ? nameEn : nameFr; }
    }
    private record ProjectEntry(String id, String name, double bpm, int bars, int revision) {}
    private record Param(String label, String key, float min, float max, float fallback) {}

    private void tab(class_332 graphics, class_327 tr, int x, int y, int w, Editor value, String label, double mx, double my) {
        boolean selected = editor == value;
        ModernRenderer.drawRoundedRect(graphics, x, y, w, 22, 5,
                selected ? 0xFF17484D : hit(mx, my, x, y, w, 22) ? 0xFF1B2A36 : 0xFF111923);
        graphics.method_25300(tr, label, x + w / 2, y + 7, selected ? 0xFF27D7CB : 0xFF9BA9B5);
    }

    private static String noteName(int n) {
        String[] names = {"C","C#","D","D#","E","F","F#","G","G#","A","A#","B"};
        // floorMod and floorDiv keep negative inputs valid. Note 60 gives "C4", and note 0 gives
        // "C-1".
        return names[Math.floorMod(n,12)] + (Math.floorDiv(n,12)-1);
    }

    private static boolean success(JsonObject response) {
        return response != null && response.has("success") && response.get("success").getAsBoolean();
    }

    private static String error(JsonObject response) {
        // A null response reads as NETWORK_ERROR. A missing error field yields a blank code, which
        // falls through to the generic message below.
        String code = response == null ? "NETWORK_ERROR" : str(response, "error");
        if ("DRIVE_FULL".equals(code)) return t("Clé USB pleine.", "USB drive is full.");
        if ("DRIVE_NOT_OWNED".equals(code)) return t("Cette clé n'est plus dans votre sac.", "This drive is no longer in your backpack.");
        if ("DRIVE_LOCKED".equals(code)) return t("Cette clé est verrouillée par une opération en cours.", "This drive is locked by an active operation.");
        if ("REVISION_CONFLICT".equals(code)) return t("Projet modifié ailleurs : rechargez-le.", "Project changed elsewhere: reload it.");
        if ("PROJECT_TOO_MANY_EVENTS".equals(code) || "PROJECT_TOO_LARGE".equals(code)) {
            return t("Projet trop volumineux.", "Project is too large.");
        }
        if ("PROJECT_HAS_RELEASES".equals(code)) return t("Ce projet est publié et ne peut pas être supprimé.", "This project is published and cannot be deleted.");
        if ("ARTIST_APPROVAL_REQUIRED".equals(code)) {
            return t("Un admin doit d'abord vous promouvoir Artiste Cheezer pour publier en public.",
                    "An admin must promote you to Cheezer Artist before you can publish publicly.");
        }
        return t("Erreur Cheezy : ", "Cheezy error: ") + (code.isBlank() ? "NETWORK_ERROR" : code);
    }

    private static JsonArray array(JsonObject object, String key) {
        return object != null && object.has(key) && object.get(key).isJsonArray() ? object.getAsJsonArray(key) : new JsonArray();
    }

    /**
     * Any conversion failure becomes the empty default instead of propagating.
     */
    private static String str(JsonObject object, String key) {
        try { return object.has(key) ? object.get(key).getAsString() : ""; }
        catch (Exception ignored) { return ""; }
    }

    private static int integer(JsonObject object, String key) {
        try { return object.has(key) ? object.get(key).getAsInt() : 0; }
        catch (Exception ignored) { return 0; }
    }

    private static double decimal(JsonObject object, String key) {
        try { return object.has(key) ? object.get(key).getAsDouble() : 0D; }
        catch (Exception ignored) { return 0D; }
    }

    private static String t(String fr, String en) { return LanguageUtil.isEnglish() ? en : fr; }

    private void selectOnly(int index) {
        selectedNoteIndices.clear();
        // A negative index clears the selection and leaves no primary event.
        if (index >= 0) selectedNoteIndices.add(index);
        selectedNoteIndex = index;
    }

    private void addSelection(int index) {
        // A negative index keeps the existing set but clears the primary event.
        if (index >= 0) selectedNoteIndices.add(index);
        selectedNoteIndex = index;
    }

    private void snapshotSelectedEvents(CheezyProject.Track track) {
        dragOriginalNotes.clear();
        dragOriginalSteps.clear();
        heldPreviewPitch = -1; // fresh drag
        for (int index : selectedNoteIndices) {
            if (track.type == CheezyProject.Type.DRUM) {
                if (index >= 0 && index < track.steps.size()) dragOriginalSteps.put(index, track.steps.get(index));
            } else if (index >= 0 && index < track.notes.size()) {
                dragOriginalNotes.put(index, track.notes.get(index));
            }
        }
    }

    private void deleteSelectedEvents(CheezyProject.Track track) {
        if (track == null || selectedNoteIndices.isEmpty()) return;
        if (track.type == CheezyProject.Type.DRUM) CheezyPianoRollOperations.deleteDrums(track, selectedNoteIndices);
        else CheezyPianoRollOperations.deleteMidi(track, selectedNoteIndices);
        clearPianoSelection();
        changed();
    }

    private void copySelectedEvents(CheezyProject.Track track) {
        if (track == null) return;
        pianoClipboard = track.type == CheezyProject.Type.DRUM
                ? CheezyPianoRollOperations.copyDrums(track, selectedNoteIndices)
                : CheezyPianoRollOperations.copyMidi(track, selectedNoteIndices);
        if (pianoClipboard.empty()) message(t("Aucun événement sélectionné.", "No event selected."));
        else message(t("Sélection copiée.", "Selection copied."));
    }

    private void pasteEvents(CheezyProject.Track track) {
        if (track == null || pianoClipboard == null) {
            message(t("Presse-papiers vide.", "Clipboard is empty."));
            return;
        }
        // The paste point falls back in order: the edit cursor, then the transport position if it
        // has moved past zero, then the left edge of the visible roll. The edge is counted in
        // sixteenth steps of ppq/4 ticks, so with ppq 96 and pianoStartStep 8 the anchor is 8 × 24
        // = 192.
        int anchor = editCursorTick >= 0 ? editCursorTick : CheezyTransportEngine.currentTick() > 0 ? CheezyTransportEngine.currentTick() : pianoStartStep * Math.max(1, project.ppq / 4);
        var result = track.type == CheezyProject.Type.DRUM
                ? CheezyPianoRollOperations.pasteDrums(project, track, pianoClipboard, anchor)
                : CheezyPianoRollOperations.pasteMidi(project, track, pianoClipboard, anchor);
        if (!result.success()) {
            String key = result.error();
            String text = "DRUM_PATTERN_TOO_LONG".equals(key) ? t("Le pattern Drums dépasserait 16 mesures.", "The Drum pattern would exceed 16 bars.")
                    : "PROJECT_TOO_MANY_EVENTS".equals(key) ? t("Le projet dépasserait 50 000 événements.", "The project would exceed 50,000 events.")
                    : "CLIPBOARD_TYPE_MISMATCH".equals(key) ? t("Type de presse-papiers incompatible.", "Incompatible clipboard type.")
                    : t("Collage impossible.", "Unable to paste.");
            message(text);
            return;
        }
        selectedNoteIndices.clear();
        selectedNoteIndices.addAll(result.selected());
        // The last index in insertion order becomes the primary selection, or -1 when nothing was
        // pasted.
        selectedNoteIndex = selectedNoteIndices.stream().reduce((first, second) -> second).orElse(-1);
        editCursorTick = anchor;
        changed();
    }

    private void nudgeSelectedEvents(CheezyProject.Track track, int keyCode, int modifiers) {
        // The snapshot is retaken on every key press, so each nudge offsets the events from where
        // they are now rather than from an earlier drag.
        snapshotSelectedEvents(track); // capture the current selection as this nudge's base
        // Bit 4 is GLFW's ALT modifier.
        boolean fine = (modifiers & 4) != 0; // ALT = 1-tick nudge; plain arrows use the grid
        // A drum grid step is one pattern step, for example 384 bar ticks / 16 steps = 24. MIDI
        // uses a sixteenth, ppq/4. The max(1) guards cover a zero divisor and a zero-tick step.
        int grid = track.type == CheezyProject.Type.DRUM
                ? Math.max(1, project.barTicks() / Math.max(1, track.stepsPerBar))
                : Math.max(1, project.ppq / 4);
        int dt = keyCode == GLFW.GLFW_KEY_LEFT ? -(fine ? 1 : grid) : keyCode == GLFW.GLFW_KEY_RIGHT ? (fine ? 1 : grid) : 0;
        // Drum lanes are indexed top-down, so Up lowers the lane index.
        int dl = keyCode == GLFW.GLFW_KEY_UP ? -1 : keyCode == GLFW.GLFW_KEY_DOWN ? 1 : 0;
        if (track.type == CheezyProject.Type.DRUM) {
            // Drums are moved within the pattern length, while MIDI notes use the whole project
            // length.
            CheezyPianoRollOperations.moveDrums(track, dragOriginalSteps, dt, dl, project.patternLengthTicks(track));
            // Listen to the drum we just moved onto the new lane (mirrors the MIDI note preview)
            if (dl != 0 && selectedNoteIndex >= 0 && selectedNoteIndex < track.steps.size()) {
                var s = track.steps.get(selectedNoteIndex);
                CheezyTransportEngine.previewDrum(project, track, s.drum(), s.velocity());
            }
        } else {
            // MIDI rows count down from pianoTopNote, so Up must raise the pitch. The sign is the
            // reverse of the drum lane delta.
            int dp = keyCode == GLFW.GLFW_KEY_UP ? 1 : keyCode == GLFW.GLFW_KEY_DOWN ? -1 : 0;
            CheezyPianoRollOperations.moveMidi(track, dragOriginalNotes, dt, dp, project.lengthTicks());
            ensureMidiPatternCoversNotes(track);
            // Keyboard pitch nudge: play the moved note so every Up/Down press is audibly confirmed
            if (dp != 0 && selectedNoteIndex >= 0 && selectedNoteIndex < track.notes.size()) {
                var n = track.notes.get(selectedNoteIndex);
                CheezyTransportEngine.previewNote(project, track, n.note(), n.velocity());
            }
        }
        changed();
    }

    /**
     * Starts previewing the given lane: drum tracks play a single hit, melodic tracks keep a
     * voice sounding until {@link #stopHeldPreview()} releases it.
     */
    private void beginPianoKeyPreview(CheezyProject.Track track, int lane) {
        if (track == null) return;
        // Re-entering the lane that is already sounding does nothing, so dragging along one key
        // does not retrigger it. Drum lanes record the lane too, even though they hold no voice.
        if (lane == heldPreviewPitch) return;
        stopHeldPreview();
        heldPreviewPitch = lane;
        if (track.type == CheezyProject.Type.DRUM) {
            CheezyTransportEngine.previewDrum(project, track, CheezyDrumMap.name(lane), 110);
        } else {
            // The returned voice id is kept so stopHeldPreview can release exactly this voice.
            heldPreviewVoice = CheezyTransportEngine.startPreviewNote(project, track, lane, 105);
        }
    }

    /** Releases the currently held piano key preview voice (no-op if none). */
    private void stopHeldPreview() {
        // A blank id means no melodic voice is held.
        if (!heldPreviewVoice.isBlank()) CheezyTransportEngine.stopPreviewNote(heldPreviewVoice);
        heldPreviewVoice = "";
        heldPreviewPitch = -1;
    }

    /** Index of the drum step bound to {@code lane} within {@code tolerance} ticks of {@code tick} (last wins). */
    private static int findDrumAt(CheezyProject.Track track, int lane, int tick, int tolerance) {
        String drum = CheezyDrumMap.name(lane);
        // The scan runs backwards so later steps take precedence over earlier ones at the same
        // spot.
        for (int i = track.steps.size() - 1; i >= 0; i--) {
            var s = track.steps.get(i);
            if (drum.equals(s.drum()) && Math.abs(s.tick() - tick) <= tolerance) return i;
        }
        return -1;
    }

    private void updateMarqueeSelection(CheezyProject.Track track, int ex, int ey, int ew, int eh) {
        if (track == null) return;
        boolean drums = track.type == CheezyProject.Type.DRUM;
        int headerH = 34, footerH = 22;
        int keysW = drums ? Math.min(82, Math.max(62, ew / 5)) : 38;
        // Both counts stay at least 1 so the row-height division below cannot divide by zero. With
        // eh 200, drums get (200 − 34 − 22 − 4) / 12 = 11 rows of 12 px.
        int rows = drums ? Math.max(1, Math.min(DRUMS.length, (eh - headerH - footerH - 4) / 12)) : pianoRows(eh);
        int rowH = Math.max(6, (eh - headerH - footerH - 4) / rows);
        int gridW = Math.max(1, ew - keysW - 12);
        int stepTicks = Math.max(1, project.ppq / 4);
        int visibleTicks = pianoVisibleSteps * stepTicks;
        int totalTicks = drums ? project.patternLengthTicks(track) : project.lengthTicks();
        CheezyTimelineTransform t = new CheezyTimelineTransform(ex + keysW, gridW, pianoStartStep * stepTicks, visibleTicks, totalTicks);
        // The corners are normalised so the marquee works whichever way the mouse is dragged.
        double l = Math.min(marqueeStartX, marqueeCurrentX), r = Math.max(marqueeStartX, marqueeCurrentX);
        double top = Math.min(marqueeStartY, marqueeCurrentY), b = Math.max(marqueeStartY, marqueeCurrentY);
        // The selection is rebuilt from the base on every update, so shrinking the marquee drops
        // events it no longer covers. Anything selected before the drag began stays selected.
        selectedNoteIndices.clear();
        selectedNoteIndices.addAll(marqueeBaseSelection);

        if (drums) {
            // Drum hits have no duration, so each one gets the pixel width of one visible step as
            // its hit box, converted to ticks and at least 3. With gridW 320 and 16 visible steps
            // that is 20 px.
            int width = Math.max(3, t.pixelsToTicks(Math.max(3.0, (double) gridW / Math.max(1, pianoVisibleSteps))));
            for (int i = 0; i < track.steps.size(); i++) {
                var step = track.steps.get(i);
                // Rows are counted from the scrolled drum offset. Hits on lanes scrolled out of
                // view are skipped, so a marquee never selects hidden events.
                int row = CheezyDrumMap.index(step.drum()) - pianoDrumRowOffset;
                if (row < 0 || row >= rows) continue;
                int sx = t.tickToX(step.tick()), sy = ey + headerH + row * rowH;
                if (rectIntersects(l, top, r, b, sx, sy, t.tickToX(step.tick() + width), sy + rowH)) selectedNoteIndices.add(i);
            }
        } else {
            for (int i = 0; i < track.notes.size(); i++) {
                var note = track.notes.get(i);
                // Pitch rows run downward from pianoTopNote. With a top of 84, note 80 sits on row
                // 4.
                int row = pianoTopNote - note.note();
                if (row < 0 || row >= rows) continue;
                int sx = t.tickToX(note.tick()), sy = ey + headerH + row * rowH;
                if (rectIntersects(l, top, r, b, sx, sy, t.tickToX(note.tick() + note.duration()), sy + rowH)) selectedNoteIndices.add(i);
            }
        }
        selectedNoteIndex = selectedNoteIndices.stream().reduce((first, second) -> second).orElse(-1);
    }

    private static boolean rectIntersects(double l1, double t1, double r1, double b1, double l2, double t2, double r2, double b2) {
        // Edges are inclusive, so a rectangle that merely touches an event still selects it.
        return r1 >= l2 && r2 >= l1 && b1 >= t2 && b2 >= t1;
    }

    private static String[] presetsFor(String instrument) {
        return switch (String.valueOf(instrument).toUpperCase(Locale.ROOT)) {
            case "PIANO" -> new String[]{"studio", "e_piano", "piano_2", "classic"};
            case "BASS" -> new String[]{"acoustic", "detroit", "sicko", "slap"};
            case "GUITAR" -> new String[]{"studio", "warm", "classic"};
            case "ORGAN", "HARP", "KALIMBA", "OCARINA" -> new String[]{"acoustic", "studio", "classic"};
            default -> new String[]{"studio", "classic"};
        };
    }

    private static String normalizedDrumKit(String preset) {
        // String.valueOf turns null into "null", which matches no kit and falls back to "classic".
        String value = String.valueOf(preset).toLowerCase(Locale.ROOT);
        for (String kit : DRUM_KITS) if (kit.equals(value)) return kit;
        return "classic";
    }

    private static String drumKitLabel(String preset) {
        String value = normalizedDrumKit(preset);
        if ("classic".equals(value)) return "Classic";
        // The number is the text after the last underscore, so "velneza_drums_3" becomes
        // "VelneZa Drums 3".
        return "VelneZa Drums " + value.substring(value.lastIndexOf('_') + 1);
    }

    private static String next(String[] values, String current) {
        // Matching ignores case, and the last entry wraps to the first. An unknown value also
        // returns the first entry.
        for (int i = 0; i < values.length; i++) if (values[i].equalsIgnoreCase(current)) return values[(i + 1) % values.length];
        return values[0];
    }

    private void message(String value) {
        status = value == null ? "" : value;
        // The status text expires 4 seconds after it is set.
        statusUntil = System.currentTimeMillis() + 4000L;
    }

    private static boolean hit(double mx, double my, int x, int y, int w, int h) {
        // Bounds are inclusive on all four sides.
        return mx >= x && my >= y && mx <= x + w && my <= y + h;
    }

    private static String trim(class_327 tr, String text, int width) {
        // The width is kept at 1 or more so a collapsed layout never passes zero or a negative
        // value.
        return tr.method_27523(text, Math.max(1, width));
    }

    private static void button(class_332 graphics, class_327 tr, int x, int y, int w, int h,
                               String label, int color, boolean hover) {
        ModernRenderer.drawRoundedRectWithBorder(graphics, x, y, w, h, 6, hover ? color : 0xFF17212B, color, 1);
        // Vertical centring assumes text 8 px tall.
        graphics.method_25300(tr, label, x + w / 2, y + (h - 8) / 2, hover ? 0xFF071012 : 0xFFE8F0F4);
    }

}
