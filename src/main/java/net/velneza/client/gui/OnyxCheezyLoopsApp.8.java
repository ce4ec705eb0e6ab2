package net.velneza.client.gui;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import net.velneza.cheezy.CheezyApi;
import net.velneza.cheezy.CheezyDrumMap;
import net.velneza.cheezy.CheezyProject;
import net.velneza.cheezy.CheezySpeakerLiveClient;
import net.velneza.cheezy.CheezyTransportEngine;
import net.velneza.client.phone.apps.MusicApp;
import net.velneza.client.session.SessionManager;
import net.velneza.util.LanguageUtil;
import org.lwjgl.glfw.GLFW;

public final class OnyxCheezyLoopsApp {
    private enum Page { DRIVES, PROJECTS, STUDIO }
    private enum Editor { CHANNELS, ARRANGER, PIANO, MIXER }
    private enum Overlay { NONE, FX_PICKER, FX_EDITOR, MIDI_IMPORT, SAVE_TITLE, DELETE_TRACK, DELETE_PROJECT, UNPUBLISH_RELEASE, SPEAKER_OUTPUT }

    private static final String[] INSTRUMENTS = {"PIANO", "BASS", "GUITAR", "FLUTE", "OCARINA", "KALIMBA", "ORGAN", "HARP"};
    /**
     * The order of DRUMS sets the drum index that drumKey packs into 8 bits. Names past the 256th
     * would share keys with earlier ones.
     */
    private static final String[] DRUMS = CheezyDrumMap.names().toArray(String[]::new);
    private final List<Drive> drives = new ArrayList<>();
    private final List<ProjectEntry> projects = new ArrayList<>();
    private Page page = Page.DRIVES;
    private Editor editor = Editor.CHANNELS;
    private CheezyProject project = CheezyProject.empty();
    private String driveId = "";
    private String projectId = "";
    private String releaseId = "";
    private boolean releasePublished;
    private int revision;
    private int trackIndex;
    private int scroll;
    private boolean loading;
    private boolean dirty;
    private boolean titleEditing;
    private long dirtySince;
    private long lastDriveLoadAt;
    /**
     * volatile so a reload request set from another thread is seen.
     */
    private volatile boolean driveReloadRequested = true;
    private final Set<Long> drumRenderIndex = new HashSet<>();
    private final Map<String, List<Integer>> clipRenderIndex = new HashMap<>();
    private CheezyProject.Track indexedDrumTrack;
    /**
     * -1 forces the first drum index build.
     */
    private int indexedDrumBarTicks = -1;
    private boolean drumRenderIndexDirty = true;
    private boolean clipRenderIndexDirty = true;
    private Overlay overlay = Overlay.NONE;
    private String draggingEffectParam = "";
    private int selectedNoteIndex = -1;
    private final LinkedHashSet<Integer> selectedNoteIndices = new LinkedHashSet<>();
    private int editCursorTick = -1;
    private int selectedClipIndex = -1;
    private boolean masterSelected;
    private long liveRefreshAt;
    private String titleBuffer = "";
    private int pendingTrackDelete = -1;
    private final CheezySpeakerLiveClient speakerLive;
    private final List<JsonObject> speakerOutputs = new ArrayList<>();
    private boolean speakerOutputsLoading;
    private boolean speakerSwitching;

    private record Drive(String id, String nameFr, String nameEn, int capacity, int used, int free, boolean locked) {
        String displayName() {
            return LanguageUtil.isEnglish() && !nameEn.isBlank() ? nameEn : nameFr;
        }
    }
    private record ProjectEntry(String id, String name, double bpm, int bars, int revision) {}

    /**
     * While any overlay is open every key is consumed. Escape closes whichever overlay is open and
     * ends dragging and title editing.
     */
    public boolean keyPressed(int keyCode, int modifiers) {
        if (overlay != Overlay.NONE) {
            if (overlay == Overlay.SAVE_TITLE) {
                if (keyCode == GLFW.GLFW_KEY_ENTER) {
                    confirmNamedSave();
                    return true;
                }
                if (keyCode == GLFW.GLFW_KEY_BACKSPACE && !titleBuffer.isEmpty()) {
                    titleBuffer = titleBuffer.substring(0, titleBuffer.length() - 1);
                    return true;
                }
            }
            if (keyCode == GLFW.GLFW_KEY_ESCAPE) { overlay = Overlay.NONE; draggingEffectParam = ""; titleEditing = false; }
            return true;
        }
        if (page != Page.STUDIO) return false;
        if (keyCode == GLFW.GLFW_KEY_SPACE) { toggleTransport(); return true; }
        boolean saveShortcut = (modifiers & GLFW.GLFW_MOD_CONTROL) != 0 && keyCode == GLFW.GLFW_KEY_S;
        if (saveShortcut) { requestNamedSave(); return true; }
        // Edit shortcuts accept Control or Super, while Ctrl+S above checks Control only.
        boolean ctrlDown = (modifiers & (GLFW.GLFW_MOD_CONTROL | GLFW.GLFW_MOD_SUPER)) != 0;
        if (editor == Editor.PIANO) {
            CheezyProject.Track track = selectedPianoTrack();
            if (track != null && ctrlDown && keyCode == GLFW.GLFW_KEY_A) {
                clearPianoSelection();
                // Drum tracks select steps and other tracks select notes. With nothing to select,
                // selectedNoteIndex ends at -1.
                int count = track.type == CheezyProject.Type.DRUM ? track.steps.size() : track.notes.size();
                for (int i = 0; i < count; i++) selectedNoteIndices.add(i);
                selectedNoteIndex = count - 1;
                return true;
            }
            if (track != null && ctrlDown && keyCode == GLFW.GLFW_KEY_C) { copySelectedEvents(track); return true; }
            if (track != null && ctrlDown && keyCode == GLFW.GLFW_KEY_X) {
                // Copy must run before delete, while the selection still names the events.
                copySelectedEvents(track);
                deleteSelectedEvents(track);
                return true;
            }
            if (track != null && ctrlDown && keyCode == GLFW.GLFW_KEY_V) { pasteEvents(track); return true; }
            if (track != null && (keyCode == GLFW.GLFW_KEY_DELETE || keyCode == GLFW.GLFW_KEY_BACKSPACE) && !selectedNoteIndices.isEmpty()) {
                deleteSelectedEvents(track);
                return true;
            }
            if (track != null && !selectedNoteIndices.isEmpty()
                    && (keyCode == GLFW.GLFW_KEY_LEFT || keyCode == GLFW.GLFW_KEY_RIGHT
                    || keyCode == GLFW.GLFW_KEY_UP || keyCode == GLFW.GLFW_KEY_DOWN)) {
                nudgeSelectedEvents(track, keyCode, modifiers);
                return true;
            }
        }
        if (keyCode == GLFW.GLFW_KEY_F2) { titleEditing = true; message(t("Saisissez le nom puis Entrée.", "Type the name, then Enter.")); return true; }
        if (titleEditing && keyCode == GLFW.GLFW_KEY_ENTER) { titleEditing = false; changed(); return true; }
        if (titleEditing && keyCode == GLFW.GLFW_KEY_BACKSPACE && !project.name.isEmpty()) {
            project.name = project.name.substring(0, project.name.length() - 1); changed(); return true;
        }
        return false;
    }

    /**
     * Text goes to the save dialog's buffer when it is open, otherwise to the project name. '§'
     * and control characters are rejected and both are capped at 64 characters.
     */
    public boolean charTyped(char chr) {
        if (overlay == Overlay.SAVE_TITLE && titleEditing && chr != '§' && !Character.isISOControl(chr) && titleBuffer.length() < 64) {
            titleBuffer += chr;
            return true;
        }
        if (overlay != Overlay.SAVE_TITLE && titleEditing && chr != '§' && !Character.isISOControl(chr) && project.name.length() < 64) {
            project.name += chr; changed(); return true;
        }
        return false;
    }

    private void loadDrives() {
        // Without a validated session the reload request stays pending, and a failed load re-arms
        // it.
        if (!SessionManager.isValidated()) { driveReloadRequested = true; return; }
        loading = true; driveReloadRequested = false; lastDriveLoadAt = System.currentTimeMillis();
        CheezyApi.drives(response -> {
            loading = false;
            if (!success(response)) { driveReloadRequested = true; message(error(response)); return; }
            List<Drive> fresh = new ArrayList<>();
            for (JsonElement value : array(response, "drives")) {
                JsonObject object = value.getAsJsonObject();
                fresh.add(new Drive(str(object, "instance_id"), str(object, "name"), str(object, "name_en"),
                        integer(object, "capacity_gb"), integer(object, "used_gb"), integer(object, "free_gb"),
                        object.has("locked") && object.get("locked").getAsBoolean()));
            }
            // The list is replaced only after every entry has been read, so a failing parse leaves
            // the old list shown.
            drives.clear(); drives.addAll(fresh); scroll = 0;
        });
    }

    private void selectDrive(String id) {
        // The projects page opens at once with an empty list. A failed request returns to the
        // drives page.
        driveId = id; loading = true; projects.clear(); scroll = 0; page = Page.PROJECTS;
        CheezyApi.projects(id, response -> {
            loading = false;
            if (!success(response)) { message(error(response)); page = Page.DRIVES; return; }
            for (JsonElement value : array(response, "projects")) {
                JsonObject object = value.getAsJsonObject();
                projects.add(new ProjectEntry(str(object, "project_id"), str(object, "name"),
                        decimal(object, "bpm"), integer(object, "bars"), integer(object, "revision")));
            }
            projects.sort(Comparator.comparing(entry -> entry.name.toLowerCase(Locale.ROOT)));
        });
    }

    private void create(CheezyProject value) {
        // Without a drive the project opens as a scratch session instead of being created
        // remotely.
        if (driveId.isBlank()) { openScratch(value); return; }
        loading = true;
        CheezyApi.create(driveId, value, response -> {
            loading = false;
            if (!success(response)) { message(error(response)); return; }
            applyEntry(response.getAsJsonObject("entry")); page = Page.STUDIO;
        });
    }

    private void loadProject(String id) {
        loading = true;
        CheezyApi.load(id, response -> {
            loading = false;
            if (!success(response)) { message(error(response)); return; }
            applyEntry(response.getAsJsonObject("entry")); page = Page.STUDIO;
        });
    }

    /**
     * A null entry changes nothing. Note selection, cursor, held preview and caches are reset
     * because they refer to the previous project. dirty is cleared only after the new state is in
     * place.
     */
    private void applyEntry(JsonObject entry) {
        if (entry == null) return;
        projectId = str(entry, "project_id"); driveId = str(entry, "drive_instance_id");
        revision = integer(entry, "revision"); project = CheezyProject.fromJson(entry.getAsJsonObject("project"));
        clearPianoSelection();
        editCursorTick = -1;
        stopHeldPreview();
        invalidateRenderIndexes();
        if (entry.has("release") && entry.get("release").isJsonObject()) applyRelease(entry.getAsJsonObject("release"));
        else { releaseId = ""; releasePublished = false; }
        // Keeps the selection in range, for example index 7 with 5 tracks becomes 4. With no
        // tracks it becomes 0, and selectedTrack() then returns null.
        trackIndex = Math.min(trackIndex, Math.max(0, project.tracks.size() - 1));
        alignEditorWithSelectedTrack();
        dirty = false;
    }

    private void openScratch(CheezyProject value) {
        // Blank driveId and projectId mark a scratch session, which save() and publish() refuse.
        project = value; driveId = ""; projectId = ""; releaseId=""; releasePublished=false; clearPianoSelection(); editCursorTick=-1; stopHeldPreview(); invalidateRenderIndexes(); revision = 0; dirty = false; trackIndex = 0; alignEditorWithSelectedTrack();
        page = Page.STUDIO;
        message(t("Session temporaire : sauvegarde désactivée.", "Scratch session: saving is disabled."));
    }

    private void openSpeakerOutputs() {
        overlay = Overlay.SPEAKER_OUTPUT;
        speakerOutputsLoading = true;
        speakerOutputs.clear();
        CheezySpeakerLiveClient.loadOutputs(outputs -> {
            speakerOutputsLoading = false;
            for (JsonElement element : outputs)
                if (element.isJsonObject()) speakerOutputs.add(element.getAsJsonObject().deepCopy());
        });
    }

    private void connectSpeakerOutput(String speakerId) {
        if (speakerId == null || speakerId.isBlank() || speakerSwitching) return;
        // Picking the speaker that is already connected only closes the picker.
        if (speakerLive.isConnected() && speakerId.equals(speakerLive.speakerId())) {
            overlay = Overlay.NONE;
            return;
        }
        // A live link to a different speaker is dropped back to local output first.
        // speakerSwitching then blocks further connects until this callback runs.
        if (speakerLive.isConnected()) switchToLocalOutput();
        speakerSwitching = true;
        speakerLive.connect(speakerId, project.name, response -> {
            speakerSwitching = false;
            if (!success(response)) {
                message(speakerLiveError(response));
                return;
            }
            // The playhead and play state are read before stop(), then restored on the new output.
            // Playback resumes at the same tick, and a stopped transport stays stopped at its
            // position.
            boolean wasPlaying = CheezyTransportEngine.isPlaying();
            int playhead = CheezyTransportEngine.currentTick();
            stopHeldPreview();
            CheezyTransportEngine.stop();
            CheezyTransportEngine.setAudioOutput(speakerLive);
            MusicApp.disconnectSpeaker();
            if (wasPlaying) CheezyTransportEngine.play(project, playhead);
            else CheezyTransportEngine.seek(project, playhead);
            overlay = Overlay.NONE;
            message(t("Sortie connectée à l’Onyx Speaker #", "Output connected to Onyx Speaker #") + speakerId);
        });
    }

    private void switchToLocalOutput() {
        boolean wasPlaying = CheezyTransportEngine.isPlaying();
        int playhead = CheezyTransportEngine.currentTick();
        stopHeldPreview();
        CheezyTransportEngine.stop();
        speakerLive.disconnect("RETURN_TO_LOCAL");
        CheezyTransportEngine.useLocalOutput();
        if (wasPlaying) CheezyTransportEngine.play(project, playhead);
        else CheezyTransportEngine.seek(project, playhead);
        message(t("Sortie locale restaurée.", "Local output restored."));
    }

    private static String speakerLiveError(JsonObject response) {
        // A null response is reported as a network error, and unknown codes are shown as they are.
        String code = response == null ? "NETWORK_ERROR" : str(response, "error");
        return switch (code) {
            case "SPEAKER_LIVE_MUST_BE_PLACED" -> t("L’enceinte doit être posée dans le monde.", "The speaker must be placed in the world.");
            case "SPEAKER_NOT_IN_CURRENT_INSTANCE" -> t("L’enceinte n’est pas dans cette instance.", "The speaker is not in this instance.");
            case "SPEAKER_LIVE_GROUP_UNSUPPORTED" -> t("Les groupes d’enceintes ne sont pas disponibles en live.", "Speaker groups are unavailable for live output.");
            case "SPEAKER_LIVE_BUSY" -> t("Cette enceinte diffuse déjà une autre session live.", "This speaker already has another live session.");
            case "SPEAKER_NOT_OWNER" -> t("Vous ne contrôlez pas cette enceinte.", "You do not control this speaker.");
            default -> t("Connexion à l’enceinte impossible : ", "Unable to connect to speaker: ") + code;
        };
    }

    /**
     * With no projectId (scratch session) an autosave does nothing, and only an explicit save
     * shows a message. The loading flag drops a save requested while another request is pending.
     * It sends the revision of the last applied entry, and on success the returned entry replaces
     * project, revision and dirty state.
     */
    private void save(boolean explicit) {
        if (projectId.isBlank()) { if (explicit) message(t("Insérez une clé USB pour sauvegarder.", "Insert a USB drive to save.")); return; }
        if (loading) return;
        loading = true;
        CheezyApi.save(projectId, revision, project, response -> {
            loading = false;
            if (!success(response)) { message(error(response)); return; }
            applyEntry(response.getAsJsonObject("entry"));
            if (explicit) message(t("Projet sauvegardé.", "Project saved."));
        });
    }

    private void requestNamedSave() {
        if (projectId.isBlank()) { message(t("Insérez une clé USB pour sauvegarder.", "Insert a USB drive to save.")); return; }
        titleBuffer = project.name == null ? "" : project.name;
        titleEditing = true;
        overlay = Overlay.SAVE_TITLE;
    }

    /**
     * A title that is blank after trimming and removing '§' is refused and the dialog stays open.
     * Longer titles are cut to 64 characters.
     */
    private void confirmNamedSave() {
        String clean = titleBuffer == null ? "" : titleBuffer.trim().replace("§", "");
        if (clean.isBlank()) { message(t("Le titre ne peut pas être vide.", "The title cannot be empty.")); return; }
        project.name = clean.length() > 64 ? clean.substring(0, 64) : clean;
        titleEditing = false;
        overlay = Overlay.NONE;
        changed();
        save(true);
    }

    /**
     * An index that is out of range only closes the dialog. Clips that belong to the removed track
     * go with it, so none point at a missing trackId.
     */
    private void deletePendingTrack() {
        if (pendingTrackDelete < 0 || pendingTrackDelete >= project.tracks.size()) { overlay = Overlay.NONE; return; }
        CheezyProject.Track removed = project.tracks.remove(pendingTrackDelete);
        project.clips.removeIf(clip -> removed.id.equals(clip.trackId));
        trackIndex = Math.max(0, Math.min(trackIndex, project.tracks.size() - 1));
        clearPianoSelection(); selectedClipIndex = -1; pendingTrackDelete = -1; overlay = Overlay.NONE;
        alignEditorWithSelectedTrack();
        CheezyTransportEngine.refreshLive(project);
        changed();
    }

    private void publish() {
        if (projectId.isBlank()) { message(t("Sauvegardez d'abord sur une clé USB.", "Save to a USB drive first.")); return; }
        Runnable action = () -> CheezyApi.publish(projectId, project.name, "PUBLIC", response -> {
            if (!success(response)) { message(error(response)); return; }
            if (response.has("release") && response.get("release").isJsonObject()) applyRelease(response.getAsJsonObject("release"));
            // A missing release or approved_artist field counts as not approved.
            boolean approved = response.has("release") && response.get("release").isJsonObject() && response.getAsJsonObject("release").has("approved_artist") && response.getAsJsonObject("release").get("approved_artist").getAsBoolean();
            message(approved ? t("Publication envoyée sur Cheezer.", "Published to Cheezer.") : t("Publication sauvegardée. Elle apparaîtra après validation Artiste Cheezer.", "Release saved. It will appear after Cheezer Artist approval."));
        });
        // Unsaved edits are saved first. Publishing runs only after that save's entry is applied,
        // and a failed save skips publishing.
        if (dirty) {
            loading = true;
            CheezyApi.save(projectId, revision, project, response -> { loading = false; if (!success(response)) { message(error(response)); return; } applyEntry(response.getAsJsonObject("entry")); action.run(); });
        } else action.run();
    }

    private void applyRelease(JsonObject release) { releaseId = str(release, "release_id"); releasePublished = release.has("published") && release.get("published").getAsBoolean(); }

    private void unpublish() {
        // With no release or a pending request, this only closes the dialog.
        if (releaseId.isBlank() || loading) { overlay = Overlay.NONE; return; }
        loading = true;
        CheezyApi.setPublished(releaseId, false, response -> {
            loading = false; overlay = Overlay.NONE;
            if (!success(response)) { message(error(response)); return; }
            // When the reply has no release object, only the published flag is cleared and
            // releaseId is kept.
            if (response.has("release") && response.get("release").isJsonObject()) applyRelease(response.getAsJsonObject("release")); else releasePublished=false;
            message(t("Morceau dépublié. Le projet et ses statistiques sont conservés.", "Track unpublished. The project and its statistics are preserved."));
        });
    }

    private void addMidi() {
        // The project holds at most 32 tracks, and a request past that is ignored.
        if (project.tracks.size() >= 32) return;
        CheezyProject.Track track = new CheezyProject.Track();
        track.name = "Instrument " + project.tracks.size(); track.type = CheezyProject.Type.MIDI;
        // Masking with Integer.MAX_VALUE keeps the value non-negative so the modulo is a valid
        // index. A masked value of 10 picks index 2, GUITAR.
        track.instrument = INSTRUMENTS[(int) (System.nanoTime() & Integer.MAX_VALUE) % INSTRUMENTS.length];
        track.preset = presetsFor(track.instrument)[0]; track.patternBars = project.bars;
        project.tracks.add(track); addDefaultClip(track); trackIndex = project.tracks.size() - 1; editor = Editor.PIANO; changed();
    }

    private void addDrum() {
        if (project.tracks.size() >= 32) return;
        CheezyProject.Track track = new CheezyProject.Track();
        track.name = "Drums " + project.tracks.size(); track.type = CheezyProject.Type.DRUM;
        track.patternBars = 1; track.stepsPerBar = 16; track.preset = "velneza_drums_1";
        project.tracks.add(track); addDefaultClip(track); trackIndex = project.tracks.size() - 1; editor = Editor.CHANNELS; changed();
    }

    private void addDefaultClip(CheezyProject.Track track) {
        CheezyProject.Clip clip = new CheezyProject.Clip();
        // The default clip spans the whole project. Only drum clips loop.
        clip.trackId = track.id; clip.name = track.name; clip.lengthTicks = project.lengthTicks();
        clip.loop = track.type == CheezyProject.Type.DRUM;
        project.clips.add(clip);
    }

    /**
     * Every edit invalidates both render caches and marks the project dirty. While playing, it
     * also sets liveRefreshAt 65 ms ahead.
     */
    private void changed() { invalidateRenderIndexes(); dirty = true; dirtySince = System.currentTimeMillis(); if (CheezyTransportEngine.isPlaying()) liveRefreshAt = System.currentTimeMillis() + 65L; }
    private void toggleTransport() { stopHeldPreview(); if (CheezyTransportEngine.isPlaying()) CheezyTransportEngine.stop(); else CheezyTransportEngine.playFromCursor(project); }
    private CheezyProject.Track drumTrack() { CheezyProject.Track t = selectedTrack(); return t != null && t.type == CheezyProject.Type.DRUM ? t : null; }
    private CheezyProject.Track selectedMidiTrack() { CheezyProject.Track t = selectedTrack(); return t != null && t.type == CheezyProject.Type.MIDI ? t : null; }
    private CheezyProject.Track selectedPianoTrack() {
        CheezyProject.Track t = selectedTrack();
        return t != null && (t.type == CheezyProject.Type.MIDI || t.type == CheezyProject.Type.DRUM) ? t : null;
    }
    private CheezyProject.Track selectedTrack() { return trackIndex >= 0 && trackIndex < project.tracks.size() ? project.tracks.get(trackIndex) : null; }
    /**
     * A MIDI track cannot stay on the channel editor, so it moves to the piano roll.
     */
    private void alignEditorWithSelectedTrack() { CheezyProject.Track track=selectedTrack(); if(track==null) return; if(track.type==CheezyProject.Type.MIDI&&editor==Editor.CHANNELS) editor=Editor.PIANO; }
    /**
     * The master effects take precedence over the selected track. Returns null when neither
     * applies.
     */
    private List<CheezyProject.Effect> selectedEffects() { CheezyProject.Track t=selectedTrack(); return masterSelected?project.master.effects:(t==null?null:t.effects); }
    /**
     * A step index becomes a tick as step * barTicks / stepsPerBar. With 16 steps and a 384-tick
     * bar, step 4 maps to tick 96. A step lights only if a stored step sits on exactly that tick.
     * Math.max(1, ...) keeps a zero stepsPerBar from dividing by zero.
     */
    private boolean drumOn(int drum, int step) { CheezyProject.Track t = drumTrack(); if (t == null) return false; ensureDrumRenderIndex(t); int tick=step*project.barTicks()/Math.max(1,t.stepsPerBar); return drumRenderIndex.contains(drumKey(tick, drum)); }

    /**
     * The cache is reused only while it is clean, built for this same track object, and built for
     * the current bar length. Switching tracks or changing bar length forces a rebuild. Steps
     * whose drum name is not in DRUMS are left out, so they never show as lit.
     */
    private void ensureDrumRenderIndex(CheezyProject.Track t) {
        int bar = project.barTicks();
        if (!drumRenderIndexDirty && indexedDrumTrack == t && indexedDrumBarTicks == bar) return;
        drumRenderIndex.clear();
        for (CheezyProject.Step step : t.steps) {
            int drum = drumIndex(step.drum());
            if (drum >= 0) drumRenderIndex.add(drumKey(step.tick(), drum));
        }
        indexedDrumTrack = t; indexedDrumBarTicks = bar; drumRenderIndexDirty = false;
    }

    /**
     * Maps each trackId to clip positions in project.clips, in list order. These positions go
     * stale whenever clips are added or removed, so every such edit must go through changed() or
     * invalidateRenderIndexes().
     */
    private void ensureClipRenderIndex() {
        if (!clipRenderIndexDirty) return;
        clipRenderIndex.clear();
        for (int i=0;i<project.clips.size();i++) {
            CheezyProject.Clip clip = project.clips.get(i);
            clipRenderIndex.computeIfAbsent(clip.trackId, ignored -> new ArrayList<>()).add(i);
        }
        clipRenderIndexDirty = false;
    }

    private void invalidateRenderIndexes() { drumRenderIndexDirty = true; clipRenderIndexDirty = true; }
    private static int drumIndex(String drum) { for(int i=0;i<DRUMS.length;i++) if(DRUMS[i].equals(drum)) return i; return -1; }
    // Packs the tick (upper bits) and drum index (low 8 bits) into one lookup key.
    private static long drumKey(int tick,int drum){ return ((long)Math.max(0,tick)<<8)|(drum&0xFFL); }
}
