/*
 * Draws and drives a phone-app music workstation with three pages: a storage drive list, that
 * drive's project list, and a studio with channel rack, arranger, piano roll and mixer editors.
 * render runs every frame, stores the app's bounds in x, y, w and h, and recomputes all layout
 * from them. The click, drag and scroll handlers repeat the same geometry from those stored
 * bounds, so offsets in a render method and its click method must change together. A press sets
 * dragMode, mouseDragged applies edits from snapshots taken at the press, and mouseReleased
 * finishes the gesture and resets every drag field. Edits change the shared CheezyProject in place
 * and call changed(), which marks the project dirty; tick() autosaves it after five quiet seconds
 * and refreshes live playback shortly after an edit. Network calls through CheezyApi set loading
 * before the request and clear it in their callbacks.
 */
package net.velneza.client.gui;
import com.google.gson.JsonObject;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;
import net.velneza.cheezy.CheezyArrangerOperations;
import net.velneza.cheezy.CheezyDrumMap;
import net.velneza.cheezy.CheezyPianoRollOperations;
import net.velneza.cheezy.CheezyProject;
import net.velneza.cheezy.CheezySpeakerLiveClient;
import net.velneza.cheezy.CheezyTransportEngine;
import net.velneza.client.phone.rendering.ModernRenderer;
import net.velneza.client.session.SessionManager;
import net.velneza.items.ItemBackendClient;
import net.velneza.util.LanguageUtil;
import net.minecraft.class_327;
import net.minecraft.class_332;
import net.velneza.cheezy.CheezyTimelineTransform;
import java.nio.file.Path;
import net.velneza.instrument.InstrumentMidiController;
import net.velneza.cheezy.CheezyApi;
import net.velneza.cheezy.CheezyMidiImporter;
import net.minecraft.class_437;
import net.velneza.cheezy.CheezyMidiExporter;
import com.google.gson.JsonElement;
import java.util.Comparator;
import net.velneza.client.phone.apps.MusicApp;
import org.lwjgl.glfw.GLFW;
import com.google.gson.JsonArray;

/**
 * The Cheezy Loops workstation.
 * <p>
 * Phone app screen for the Cheezy loops editor. At most one modal overlay is open at a time, and
 * while one is open it takes every click.
 * <p>
 * State for the studio app. The page and editor fields decide which click and scroll handlers act,
 * and the piano roll, channel rack and arranger each keep their own start position and row offset.
 */
public final class OnyxCheezyLoopsApp {
    /**
     * Accent colours are ARGB ints with full alpha in the top byte, shared by buttons, tabs and
     * highlights on every page.
     */
    private static final int CYAN = 0xFF27D7CB;
    private static final int LIME = 0xFFA8E652;
    private static final int PURPLE = 0xFFB174F7;

    /**
     * The page selects which render method and which click handler run; only STUDIO shows the
     * audio output button and accepts keyboard shortcuts.
     */
    private enum Page { DRIVES, PROJECTS, STUDIO }
    /**
     * The editor selects the studio panel that is drawn and the clickX method that handles clicks
     * in the content area.
     */
    private enum Editor { CHANNELS, ARRANGER, PIANO, MIXER }
    /**
     * Any value other than NONE sends every click to clickOverlay and every key to the overlay
     * branch of keyPressed. renderOverlay handles DELETE_TRACK in its final else branch.
     */
    private enum Overlay { NONE, FX_PICKER, FX_EDITOR, MIDI_IMPORT, SAVE_TITLE, DELETE_TRACK, DELETE_PROJECT, UNPUBLISH_RELEASE, SPEAKER_OUTPUT }
    // --- Static lists ---
    private static final String[] INSTRUMENTS = {"PIANO", "BASS", "GUITAR", "FLUTE", "OCARINA", "KALIMBA", "ORGAN", "HARP"};
    /**
     * A drum track's preset cycles through these kits in order. normalizedDrumKit maps any unknown
     * preset to "classic", and drumKitLabel takes the text after the last underscore as the kit
     * number.
     */
    private static final String[] DRUM_KITS = {
            "classic",
            "velneza_drums_1",
            "velneza_drums_2",
            "velneza_drums_3",
            "velneza_drums_4",
            "velneza_drums_5",
            "velneza_drums_6",
            "velneza_drums_7",
            "velneza_drums_8"
    };

    /**
     * Drum rows index this array directly, and a hit's row comes from CheezyDrumMap.index, so both
     * must follow the order of CheezyDrumMap.names().
     * <p>
     * Drum names are read from CheezyDrumMap once, when the class loads.
     * <p>
     * Captured once when the class loads; a drum lane index is a position in this array, and its
     * length bounds every drum row count below.
     * <p>
     * Read once when the class loads. Its length bounds every drum row offset and
     * channelRowOffset.
     * <p>
     * The order of DRUMS sets the drum index that drumKey packs into 8 bits. Names past the 256th
     * would share keys with earlier ones.
     * <p>
     * A lane number is an index into this array, so its order must match CheezyDrumMap.
     */
    private static final String[] DRUMS = CheezyDrumMap.names().toArray(String[]::new);

    /**
     * The effect picker lays these out two per row in this order, and clickOverlay uses the same
     * index to choose the type passed to defaultEffect.
     */
    private static final String[] EFFECTS = {"REVERB_SHORT", "REVERB_LONG", "DELAY", "COMPRESSOR", "FET76", "PARAMETRIC_EQ", "LIMITER"};
    /**
     * Zoom steps in bars. nextZoom wraps from 32 back to 1, while the wheel zoom in the arranger
     * and zoomPianoTimeline stop at both ends.
     */
    private static final int[] ZOOM_BARS = { 1, 2, 4, 8, 16, 32 };

    /**
     * A drive card parsed from the drives response; capacity, used and free are whole gigabytes,
     * and a locked drive cannot be opened.
     */
    private record Drive(String id, String nameFr, String nameEn, int capacity, int used, int free, boolean locked) {
        /**
         * The English name is used only when English is active and that name is not blank;
         * otherwise the French name is shown, even if it is empty.
         */
        String displayName() {
            return LanguageUtil.isEnglish() && !nameEn.isBlank() ? nameEn : nameFr;
        }
    }
    /**
     * One row of the project list. Its revision is only displayed; the revision sent with saves
     * comes from applyEntry after the project is loaded.
     */
    private record ProjectEntry(String id, String name, double bpm, int bars, int revision) {}

    // --- Core state fields ---
    private final List<Drive> drives = new ArrayList<>();
    /**
     * Filled by selectDrive and sorted by lower-case name; deletePendingProject removes an entry
     * by id after the server confirms.
     */
    private final List<ProjectEntry> projects = new ArrayList<>();
    /**
     * Starts on the drive list; openScratch, create and loadProject move to STUDIO, and the studio
     * Close button goes back to PROJECTS or DRIVES depending on driveId.
     */
    private Page page = Page.DRIVES;
    private Editor editor = Editor.CHANNELS;
    /**
     * Starts as an empty project so render paths never see null before a project is loaded.
     */
    private CheezyProject project = CheezyProject.empty();
    /**
     * A blank driveId means no drive is open: create() then opens a scratch session instead of
     * calling the server, and Close returns to the drive list.
     */
    private String driveId = "";
    /**
     * A blank projectId marks a scratch session; save, requestNamedSave and publish refuse to run
     * without it.
     */
    private String projectId = "";
    /**
     * Set by applyRelease; a blank id makes unpublish close its overlay without a request.
     */
    private String releaseId = "";
    private boolean releasePublished;
    /**
     * Sent with every save and replaced from each applied server entry.
     */
    private int revision;
    /**
     * Index into project.tracks. It can be out of range after tracks change, so readers go through
     * selectedTrack, which returns null in that case.
     */
    private int trackIndex;
    /**
     * Shared by the drives and projects pages; both renderers clamp it every frame to the list
     * height minus the viewport height.
     */
    private int scroll;
    /**
     * x, y, w and h are copied from render's arguments each frame, so the input handlers always
     * hit-test against the last drawn layout.
     */
    private int x;
    private int y;
    private int w;
    private int h;
    /**
     * Set before a server request and cleared in its callback. save, deletePendingProject and
     * unpublish return early while it is set, and tick does not reload drives.
     */
    private boolean loading;
    /**
     * Set by changed() and cleared by applyEntry and openScratch; tick autosaves a dirty project
     * once it has had no change for five seconds.
     */
    private boolean dirty;
    /**
     * Turns on text entry: with the save overlay open, typed characters go into titleBuffer;
     * without it they are appended directly to project.name.
     */
    private boolean titleEditing;
    /**
     * Time of the last changed() call. Each edit pushes the autosave back, and save compares it
     * with its value at send time to detect edits made during the request.
     */
    private long dirtySince;
    private String status = "";
    /**
     * Wall-clock time until which render draws the status toast; message() sets it four seconds
     * ahead.
     */
    private long statusUntil;
    /**
     * Project row waiting for confirmation in the delete overlay; cleared on cancel, on failure
     * and on success.
     */
    private ProjectEntry pendingProjectDelete;

    /**
     * Time of the last drive request; tick waits at least 750 ms after it before reloading again.
     */
    private long lastDriveLoadAt;
    /**
     * Starts true so the first tick loads drives even if the session was not yet validated at
     * construction. It is volatile because the inventory listener may set it outside the tick
     * thread.
     * <p>
     * volatile so a reload request set from another thread is seen.
     */
    private volatile boolean driveReloadRequested = true;
    /**
     * Keys built by drumKey for every step of the indexed drum track, so drumOn can test a grid
     * cell with one set lookup instead of scanning all steps for each cell.
     */
    private final Set<Long> drumRenderIndex = new HashSet<>();
    /**
     * Maps a track id to the indices of its clips in project.clips order; renderArranger draws
     * each row from this list.
     */
    private final Map<String, List<Integer>> clipRenderIndex = new HashMap<>();
    /**
     * Track the drum index was built from, compared by identity so that selecting another drum
     * track forces a rebuild.
     */
    private CheezyProject.Track indexedDrumTrack;
    /**
     * A value of -1 means no drum index has been built yet.
     * <p>
     * -1 forces the first drum index build.
     */
    private int indexedDrumBarTicks = -1;
    /**
     * These two flags are raised by invalidateRenderIndexes, which runs from changed(), applyEntry
     * and openScratch, and are cleared when each index is rebuilt.
     */
    private boolean drumRenderIndexDirty = true;
    private boolean clipRenderIndexDirty = true;
    /**
     * Registered in the constructor and removed in close(). It does no loading itself; it raises
     * driveReloadRequested and tick performs the reload.
     */
    private final Consumer<List<ItemBackendClient.BackendItem>> inventoryListener = items -> {
        // A drive item is recognised by its item type or by a template id starting with
        // cheezy_usb_, compared case-insensitively; a null list counts as containing none.
        boolean containsDrive = items != null && items.stream().anyMatch(item ->
                "usb_drive".equalsIgnoreCase(item.itemType)
                        || (item.templateId != null && item.templateId.toLowerCase(Locale.ROOT).startsWith("cheezy_usb_")));
        // A reload is also requested for any inventory update while no drive is known, so a list
        // that loaded empty is fetched again.
        if (containsDrive || drives.isEmpty()) {
            driveReloadRequested = true;
        }
    };

    /**
     * Only one overlay can be open; renderOverlay draws it last and clickOverlay consumes every
     * click while it is set.
     */
    private Overlay overlay = Overlay.NONE;
    /**
     * Index into the list returned by selectedEffects(), -1 when none; selectedEffect re-checks
     * the range, because that list changes with the selected track.
     */
    private int effectIndex = -1;
    /**
     * Key of the effect slider being dragged; blank means no slider drag, and mouseReleased and
     * overlay closing reset it.
     */
    private String draggingEffectParam = "";
    /**
     * Selected row in the MIDI import list, clamped to the file count on each render of that
     * overlay.
     */
    private int midiFileIndex;
    /**
     * When true, importMidi copies tempo and time signature from the file and extends the
     * project's bar count to fit it.
     */
    private boolean midiAdoptTempo = true;

    // Piano-roll viewport and note selection state.
    private int pianoStartStep;
    /**
     * MIDI pitch shown in the top piano row; lower rows descend one semitone each, and
     * clampPianoTop keeps it at least rows - 1 so the bottom row stays at pitch 0 or above.
     */
    private int pianoTopNote = 84;
    /**
     * Width of the piano viewport in sixteenth steps of ppq / 4 ticks; zoom changes it in
     * whole-bar multiples of sixteenthStepsPerBar.
     */
    private int pianoVisibleSteps = 16;
    /**
     * Requested number of melodic rows; pianoRows limits it to between 8 and 48 and to what the
     * editor height can hold.
     */
    private int pianoVisibleRows = 16;
    /**
     * Primary selected event, used for the footer velocity and length readout and for the drag
     * preview. It indexes notes on a MIDI track and steps on a drum track.
     */
    private int selectedNoteIndex = -1;
    /**
     * Insertion order is kept, so the last added index becomes the primary after marquee,
     * select-all or paste. Indices shift when events are removed, so every deletion clears the
     * selection.
     */
    private final LinkedHashSet<Integer> selectedNoteIndices = new LinkedHashSet<>();
    /**
     * Snapshots filled by snapshotSelectedEvents at the press. Moves are applied as originals plus
     * the total delta, so repeated drag events do not compound earlier steps.
     */
    private final LinkedHashMap<Integer, CheezyProject.Note> dragOriginalNotes = new LinkedHashMap<>();
    private final LinkedHashMap<Integer, CheezyProject.Step> dragOriginalSteps = new LinkedHashMap<>();
    /**
     * This field is static, so the note clipboard is shared by every instance of the app.
     * <p>
     * The field is static, so every instance of the app shares one clipboard.
     */
    private static volatile CheezyPianoRollOperations.Clipboard pianoClipboard;
    /**
     * -1 means no edit cursor; arrangerStartTick is never negative, so -1 always fails the
     * visibility test.
     * <p>
     * A value of -1 means no edit cursor is set.
     * <p>
     * -1 hides the edit cursor, because no tick can match it.
     */
    private int editCursorTick = -1;
    /**
     * First drum lane shown in the piano roll, kept apart from channelRowOffset so the two editors
     * scroll independently.
     */
    private int pianoDrumRowOffset;

    /**
     * Shift was held when the marquee started; the earlier selection is then kept in
     * marqueeBaseSelection and the release adds no event.
     */
    private boolean marqueeAdditive;
    /**
     * Marquee corners in screen pixels; start is fixed at the press and current follows the
     * pointer.
     */
    private double marqueeStartX;
    private double marqueeStartY;
    private double marqueeCurrentX;
    private double marqueeCurrentY;
    /**
     * Selection that existed before an additive marquee; updateMarqueeSelection starts from it on
     * every move, so shrinking the box drops events again.
     */
    private final LinkedHashSet<Integer> marqueeBaseSelection = new LinkedHashSet<>();
    /**
     * Becomes true once the pointer has moved 3 px from the press; until then the gesture counts
     * as a click that places an event on release.
     */
    private boolean marqueeMoved;
    /**
     * Snapped tick and lane of the empty cell where the marquee began, or -1; mouseReleased places
     * a note or hit there if the marquee never moved.
     */
    private int marqueePendingTick = -1;
    private int marqueePendingLane = -1;
    /**
     * Handle returned by startPreviewNote for a held melodic preview; blank when nothing is held.
     */
    private String heldPreviewVoice = "";
    /**
     * Pitch or drum lane last previewed, or -1; drags and key previews compare against it so a
     * sound is not retriggered while the pointer stays on the same row.
     */
    private int heldPreviewPitch = -1;
    /**
     * Index of the event under the pointer at the press, -1 outside a note drag; the drag code
     * returns early while it is negative.
     */
    private int draggingNoteIndex = -1;

    /**
     * Set by the click handlers, applied by mouseDragged and reset to NONE by mouseReleased; the
     * CLIP_ prefix is tested by name in mouseDragged.
     */
    private enum DragMode { NONE, NOTE_MOVE, NOTE_RESIZE_LEFT, NOTE_RESIZE_RIGHT, CLIP_MOVE, CLIP_RESIZE_LEFT, CLIP_RESIZE_RIGHT, CLIP_FADE_IN, CLIP_FADE_OUT, PIANO_H_SCROLL, PIANO_V_SCROLL, CHANNEL_H_SCROLL, CHANNEL_V_SCROLL, ARRANGER_H_SCROLL, ARRANGER_V_SCROLL, EFFECT_REORDER, NOTE_MARQUEE, PIANO_KEY_PREVIEW }
    private DragMode dragMode = DragMode.NONE;
    /**
     * Pointer position at the press; drags compute their deltas from it, not from the previous
     * event.
     */
    private double dragStartX;
    private double dragStartY;
    /**
     * Values of the grabbed event at the press; drum presses store the step length as the
     * duration.
     */
    private int dragOriginalTick;
    private int dragOriginalDuration;
    private int dragOriginalNote;

    /**
     * First visible step of the channel rack, clamped every frame to the total step count minus
     * the visible columns.
     */
    private int channelStartStep;
    private int channelRowOffset;

    /**
     * First visible tick of the arranger, clamped every frame so the view does not start past the
     * project end.
     */
    private int arrangerStartTick;
    private int arrangerRowOffset;
    /**
     * The zoom code only ever assigns ZOOM_BARS values or 4, so this is always one of the
     * ZOOM_BARS entries.
     */
    private int arrangerVisibleBars = 8;
    /**
     * The snap button cycles BAR, SIXTEENTH, OFF; drags and placements use OFF while the modifier
     * tested by method_25443 is held.
     */
    private CheezyArrangerOperations.SnapMode arrangerSnapMode = CheezyArrangerOperations.SnapMode.BAR;
    /**
     * -1 means no clip is selected; every use range-checks it against project.clips.
     * <p>
     * A value of -1 means no clip is selected.
     */
    private int selectedClipIndex = -1;
    /**
     * Clip start, length and source offset at the press; resizeLeft receives all three so the clip
     * content stays in place while its left edge moves.
     */
    private int dragOriginalClipStart;
    private int dragOriginalClipLength;
    private int dragOriginalClipOffset;

    /**
     * Position of the effect chip being dragged in the mixer; it follows the chip as the chip
     * moves.
     */
    private int draggingEffectIndex = -1;
    /**
     * Set once a drag has actually moved a chip; a release without it opens the effect editor.
     */
    private boolean effectReordered;
    /**
     * When true, selectedEffects returns the master chain and the inspector hides the pan
     * controls.
     */
    private boolean masterSelected;
    /**
     * Zero means no refresh is pending. changed() schedules one 65 ms ahead while playing, and
     * tick sends a single refreshLive when it comes due.
     */
    private long liveRefreshAt;
    /**
     * Working copy of the title in the save overlay, written to project.name only by
     * confirmNamedSave.
     */
    private String titleBuffer = "";
    /**
     * Track index waiting for the delete overlay's confirmation, -1 when none; deletePendingTrack
     * checks its range again.
     */
    private int pendingTrackDelete = -1;
    /**
     * Pixel offset of the effect editor content, clamped on each render to content height minus
     * viewport height.
     */
    private int effectScroll;
    /**
     * EQ band edited in the effect editor, 0 to 7; paramsFor builds the b<n>_ keys from it.
     */
    private int eqBand;

    // --- Speaker output live state ---
    private final CheezySpeakerLiveClient speakerLive;
    /**
     * Deep copies of the speaker entries; the overlay shows and hit-tests only the first seven.
     */
    private final List<JsonObject> speakerOutputs = new ArrayList<>();
    /**
     * True while the speaker list request is pending; the overlay shows a searching message
     * instead of the list.
     */
    private boolean speakerOutputsLoading;
    /**
     * True while a speaker connect request is pending; connectSpeakerOutput ignores further
     * requests until the callback clears it.
     */
    private boolean speakerSwitching;

    /**
     * The speaker client's callback only posts a status message with the reason it was given. When
     * the session is not yet validated, the initial reload request lets tick load the drives
     * later.
     */
    public OnyxCheezyLoopsApp() {
        speakerLive = new CheezySpeakerLiveClient(reason -> message(t("Sortie Onyx interrompue : " + reason, "Onyx output interrupted: " + reason)));
        ItemBackendClient.get().onInventoryUpdate(inventoryListener);
        if (SessionManager.isValidated()) loadDrives();
    }

    /**
     * Runs every frame: keeps the speaker client going, retries drive loading, autosaves and sends
     * live refreshes after edits.
     */
    public void tick() {
        speakerLive.tick();
        // The reload waits for no pending request, a validated session and 750 ms since the last
        // load; loadDrives clears the request flag itself.
        if (driveReloadRequested && !loading && SessionManager.isValidated()
                && System.currentTimeMillis() - lastDriveLoadAt >= 750L) {
            loadDrives();
        }
        // Autosave only applies to a project stored on a drive; save(false) posts no message on
        // success.
        if (dirty && !projectId.isBlank() && System.currentTimeMillis() - dirtySince >= 5_000L) save(false);
        // The timestamp is cleared before the refresh, so one burst of edits sends one refresh.
        if (liveRefreshAt > 0L && System.currentTimeMillis() >= liveRefreshAt) {
            liveRefreshAt = 0L;
            CheezyTransportEngine.refreshLive(project);
        }
    }

    /**
     * Transport stops before the speaker disconnects, and local output is restored after it, so
     * the engine is not left pointing at the closed speaker client; the inventory listener is also
     * removed.
     */
    public void close() {
        stopHeldPreview();
        CheezyTransportEngine.stop();
        speakerLive.disconnect("STUDIO_CLOSED");
        CheezyTransportEngine.useLocalOutput();
        ItemBackendClient.get().removeInventoryListener(inventoryListener);
    }

    // --- Main render ---
    public void render(class_332 ctx, class_327 tr, int x, int y, int w, int h, double mx, double my) {
        // The stored bounds are what every input handler uses to rebuild this frame's layout.
        this.x = x; this.y = y; this.w = w; this.h = h;
        ctx.method_25294(x, y, x + w, y + h, 0xFF070A0F);
        drawHeader(ctx, tr, mx, my);
        // The body starts 38 px below the top; the click handlers hard-code the same offset, for
        // example y + 42 for the studio toolbar.
        int bodyY = y + 38;
        switch (page) {
            case DRIVES -> renderDrives(ctx, tr, bodyY, mx, my);
            case PROJECTS -> renderProjects(ctx, tr, bodyY, mx, my);
            case STUDIO -> renderStudio(ctx, tr, bodyY, mx, my);
        }
        // The toast is drawn for four seconds after message(), anchored to the bottom-right
        // corner, with a width of the text width plus 18 px.
        if (!status.isBlank() && System.currentTimeMillis() < statusUntil) {
            int sw = tr.method_1727(status) + 18;
            ModernRenderer.drawRoundedRect(ctx, x + w - sw - 10, y + h - 25, sw, 18, 8, 0xEE17202D);
            ctx.method_51433(tr, status, x + w - sw - 1, y + h - 20, 0xFFE8F4F4, false);
        }
        // The overlay is drawn last so its backdrop covers the page.
        if (overlay != Overlay.NONE) renderOverlay(ctx, tr, mx, my);
    }

    /**
     * In the studio the right side carries the output selector, which mouseClicked hit-tests
     * before any page handler.
     */
    private void drawHeader(class_332 ctx, class_327 tr, double mx, double my) {
        ModernRenderer.drawHorizontalGradient(ctx, x, y, w, 36, 0xFF10212B, 0xFF111225);
        ModernRenderer.drawCircle(ctx, x + 18, y + 18, 11, 0xFF14B8A6);
        ctx.method_25300(tr, "♫", x + 18, y + 13, 0xFFFFFFFF);
        ctx.method_51433(tr, "§lCHEEZY LOOPS", x + 36, y + 10, 0xFFF5FFFE, false);
        String crumb = switch (page) {
            case DRIVES -> t("STOCKAGE", "STORAGE");
            case PROJECTS -> t("PROJETS", "PROJECTS");
            case STUDIO -> project.name;
        };
        ctx.method_51433(tr, "§7/ " + crumb, x + 119, y + 10, 0xFF91A4B5, false);
        if (page == Page.STUDIO) {
            // Output button width is a quarter of the app width, between 92 and 160 px;
            // mouseClicked repeats this formula. For w = 480 it is 120 px.
            int outputW = Math.max(92, Math.min(160, w / 4));
            // A connected speaker is shown by id in lime; otherwise the button reads Local in
            // cyan.
            String output = speakerLive.isConnected()
                    ? t("🔊 Enceinte #", "🔊 Speaker #") + speakerLive.speakerId()
                    : t("◉ Sortie : Local", "◉ Output: Local");
            button(ctx, tr, x + w - outputW - 8, y + 7, outputW, 22, trim(tr, output, outputW - 8),
                    speakerLive.isConnected() ? LIME : CYAN, hit(mx, my, x + w - outputW - 8, y + 7, outputW, 22));
            if (loading) ctx.method_51433(tr, "§b" + t("Sync…", "Sync…"), x + w - outputW - 55, y + 12, CYAN, false);
        } else if (loading) {
            ctx.method_51433(tr, "§b" + t("Synchronisation…", "Syncing…"), x + w - 100, y + 10, CYAN, false);
        }
    }

    // --- Drives / projects pages ---
    private void renderDrives(class_332 ctx, class_327 tr, int top, double mx, double my) {
        ctx.method_51433(tr, "§l" + t("CHOISISSEZ VOTRE SUPPORT", "CHOOSE YOUR STORAGE"), x + 18, top + 12, 0xFFFFFFFF, false);
        ctx.method_51433(tr, t("1 GB = 1 projet. Une clé unique est nécessaire pour sauvegarder.", "1 GB = 1 project. A unique drive is required to save."), x + 18, top + 27, 0xFF8493A3, false);
        int viewportTop = top + 44;
        int viewportBottom = y + h - 38;
        int viewportH = Math.max(1, viewportBottom - viewportTop);
        // Content height is 62 px per drive. With 5 drives (310 px) and a 200 px viewport, scroll
        // stays within 0 to 110.
        scroll = Math.max(0, Math.min(Math.max(0, drives.size() * 62 - viewportH), scroll));
        // Cards start 4 px below the viewport top; clickDrives uses the same start at y + 86.
        int cy = top + 48 - scroll;
        ctx.method_44379(x + 8, viewportTop, x + w - 8, viewportBottom);
        for (Drive d : drives) {
            boolean hover = hit(mx, my, x + 18, cy, w - 36, 54);
            ModernRenderer.drawRoundedRectWithBorder(ctx, x + 18, cy, w - 36, 54, 10, hover ? 0xFF162936 : 0xFF111923, d.free > 0 && !d.locked ? CYAN : 0xFF59636E, 1);
            ctx.method_51433(tr, "▰  §l" + d.displayName(), x + 31, cy + 11, 0xFFF4FFFF, false);
            ctx.method_51433(tr, d.used + " / " + d.capacity + " GB", x + 31, cy + 30, 0xFFA7B4C0, false);
            int barW = Math.max(40, w / 3);
            // A zero capacity draws an empty bar instead of dividing by zero.
            ModernRenderer.drawProgressBar(ctx, x + w - barW - 36, cy + 23, barW, 6, d.capacity == 0 ? 0 : d.used / (float) d.capacity, CYAN, 0xFF26313B);
            // Locked is checked before free space, so a locked drive with space still reads
            // LOCKED.
            String state = d.locked ? t("VERROUILLÉE", "LOCKED") : d.free > 0 ? t("OUVRIR", "OPEN") : t("PLEINE", "FULL");
            ctx.method_51433(tr, state, x + w - 80, cy + 36, d.free > 0 && !d.locked ? LIME : 0xFF7A8490, false);
            cy += 62;
        }
        // The empty-state card appears only after loading ends, so it does not flash during a
        // request.
        if (!loading && drives.isEmpty()) {
            ModernRenderer.drawRoundedRect(ctx, x + 18, top + 54, w - 36, 76, 10, 0xFF17141B);
            ctx.method_25300(tr, t("Aucune clé USB Cheezy dans votre sac.", "No Cheezy USB drive in your backpack."), x + w / 2, top + 72, 0xFFFFC46B);
            ctx.method_25300(tr, t("Le mode temporaire peut être joué mais pas sauvegardé.", "Scratch mode can be played but cannot be saved."), x + w / 2, top + 89, 0xFF95A1AD);
        }
        ctx.method_44380();
        button(ctx, tr, x + 18, y + h - 31, 150, 21, t("Session temporaire", "Scratch session"), PURPLE, hit(mx, my, x + 18, y + h - 31, 150, 21));
        button(ctx, tr, x + w - 114, y + h - 31, 96, 21, t("Actualiser", "Refresh"), CYAN, hit(mx, my, x + w - 114, y + h - 31, 96, 21));
    }

    private void renderProjects(class_332 ctx, class_327 tr, int top, double mx, double my) {
        ctx.method_51433(tr, "§l" + t("PROJETS DE LA CLÉ", "DRIVE PROJECTS"), x + 18, top + 12, 0xFFFFFFFF, false);
        int viewportTop = top + 30;
        int viewportBottom = y + h - 38;
        int viewportH = Math.max(1, viewportBottom - viewportTop);
        // Rows are 51 px apart, and clickProjects uses the same spacing from y + 73.
        scroll = Math.max(0, Math.min(Math.max(0, projects.size() * 51 - viewportH), scroll));
        int py = top + 35 - scroll;
        ctx.method_44379(x + 8, viewportTop, x + w - 8, viewportBottom);
        for (ProjectEntry p : projects) {
            boolean hover = hit(mx, my, x + 18, py, w - 36, 44);
            // The × sits inside the card; clickProjects checks it, and right-click, before opening
            // the project.
            boolean deleteHover = hit(mx, my, x + w - 58, py + 8, 26, 28);
            ModernRenderer.drawRoundedRectWithBorder(ctx, x + 18, py, w - 36, 44, 8, hover ? 0xFF182734 : 0xFF101821, hover ? CYAN : 0xFF273340, 1);
            ctx.method_51433(tr, "§l" + trim(tr, p.name, w - 108), x + 31, py + 9, 0xFFF7FAFC, false);
            ctx.method_51433(tr, trim(tr, Math.round(p.bpm) + " BPM  ·  " + p.bars + " " + t("mesures", "bars") + "  ·  r" + p.revision, w - 108), x + 31, py + 25, 0xFF8D9AA7, false);
            button(ctx, tr, x + w - 58, py + 8, 26, 28, "×", 0xFFA74755, deleteHover);
            py += 51;
        }
        if (!loading && projects.isEmpty()) {
            ctx.method_25300(tr, t("Cette clé ne contient encore aucun projet.", "This drive does not contain a project yet."), x + w / 2, top + 80, 0xFF8795A3);
        }
        ctx.method_44380();
        int by = y + h - 31;
        button(ctx, tr, x + 18, by, 64, 21, "← " + t("Retour", "Back"), 0xFF566579, hit(mx, my, x + 18, by, 64, 21));
        button(ctx, tr, x + 88, by, 92, 21, "+ " + t("Nouveau", "New"), LIME, hit(mx, my, x + 88, by, 92, 21));
        button(ctx, tr, x + 186, by, 104, 21, t("Importer MIDI", "Import MIDI"), PURPLE, hit(mx, my, x + 186, by, 104, 21));
        button(ctx, tr, x + 296, by, 92, 21, t("Dossier MIDI", "MIDI folder"), CYAN, hit(mx, my, x + 296, by, 92, 21));
    }

    // --- Studio page ---
    private void renderStudio(class_332 ctx, class_327 tr, int top, double mx, double my) {
        // Toolbar y is body top + 4, which is y + 42 in clickStudio.
        int toolbarY = top + 4;
        button(ctx, tr, x + 8, toolbarY, 44, 22, CheezyTransportEngine.isPlaying() ? "■" : "▶", LIME, hit(mx, my, x + 8, toolbarY, 44, 22));
        button(ctx, tr, x + 57, toolbarY, 44, 22, CheezyTransportEngine.looping() ? "↻ ON" : "↻ OFF", PURPLE, hit(mx, my, x + 57, toolbarY, 44, 22));
        button(ctx, tr, x + 107, toolbarY, 25, 22, "−", 0xFF4C6477, hit(mx, my, x + 107, toolbarY, 25, 22));
        ctx.method_25300(tr, Math.round(project.bpm) + " BPM", x + 165, toolbarY + 7, 0xFFFFFFFF);
        button(ctx, tr, x + 197, toolbarY, 25, 22, "+", 0xFF4C6477, hit(mx, my, x + 197, toolbarY, 25, 22));
        int playhead = CheezyTransportEngine.currentTick();
        // One beat lasts ppq * 4 / denominator ticks. With ppq 96 and a denominator of 8 that is
        // 48 ticks; the two max calls keep the result at least 1.
        int beatTicks = Math.max(1, Math.round((project.ppq * 4f) / Math.max(1, project.denominator)));
        // Bar and beat are both 1-based. With barTicks 384, beatTicks 96 and the playhead at tick
        // 500: bar 500 / 384 + 1 = 2, beat 116 / 96 + 1 = 2, shown as "02:02".
        ctx.method_51433(tr, String.format(Locale.ROOT, "%02d:%02d", playhead / project.barTicks() + 1, (playhead % project.barTicks()) / beatTicks + 1), x + 232, toolbarY + 7, CYAN, false);
        // The playback mode button exists only above 650 px of width, and clickStudio checks the
        // same width.
        if (w > 650) {
            button(ctx, tr, x + 278, toolbarY, 92, 22, project.playbackMode == CheezyProject.PlaybackMode.SEQUENCER ? t("Mode Séquence", "Sequence mode") : t("Mode Arrangeur", "Arranger mode"), project.playbackMode == CheezyProject.PlaybackMode.SEQUENCER ? CYAN : PURPLE, hit(mx, my, x + 278, toolbarY, 92, 22));
        }
        button(ctx, tr, x + w - 214, toolbarY, 62, 22, t("Sauver", "Save"), CYAN, hit(mx, my, x + w - 214, toolbarY, 62, 22));
        button(ctx, tr, x + w - 147, toolbarY, 76, 22, releasePublished ? t("Dépublier", "Unpublish") : t("Publier", "Publish"), releasePublished ? 0xFFA74766 : PURPLE, hit(mx, my, x + w - 147, toolbarY, 76, 22));
        button(ctx, tr, x + w - 66, toolbarY, 58, 22, t("Fermer", "Close"), 0xFF745364, hit(mx, my, x + w - 66, toolbarY, 58, 22));

        int tabsY = top + 32;
        // Four tabs share the width minus margins, each between 58 and 92 px wide; clickStudio
        // uses the same formula with tabs at y + 70.
        int tabW = Math.max(58, Math.min(92, (w - 28) / 4));
        tab(ctx, tr, x + 8, tabsY, tabW, Editor.CHANNELS, t("Séquenceur", "Sequencer"), mx, my);
        tab(ctx, tr, x + 13 + tabW, tabsY, tabW, Editor.ARRANGER, t("Arrangeur", "Arranger"), mx, my);
        tab(ctx, tr, x + 18 + tabW * 2, tabsY, tabW, Editor.PIANO, "Piano roll", mx, my);
        tab(ctx, tr, x + 23 + tabW * 3, tabsY, tabW, Editor.MIXER, t("Mixeur", "Mixer"), mx, my);

        // The content area starts 27 px below the tabs and ends 8 px above the bottom edge.
        int contentY = tabsY + 27;
        int contentH = h - (contentY - y) - 8;
        // The track list is a quarter of the width, between 105 and 145 px. clickStudio,
        // mouseDragged and mouseScrolled all repeat this formula.
        int sideW = Math.max(105, Math.min(145, w / 4));
        renderTracks(ctx, tr, x + 8, contentY, sideW, contentH, mx, my);
        int editX = x + sideW + 14;
        int editW = w - sideW - 22;
        switch (editor) {
            case CHANNELS -> renderChannels(ctx, tr, editX, contentY, editW, contentH, mx, my);
            case ARRANGER -> renderArranger(ctx, tr, editX, contentY, editW, contentH, mx, my);
            case PIANO -> renderPiano(ctx, tr, editX, contentY, editW, contentH, mx, my);
            case MIXER -> renderMixer(ctx, tr, editX, contentY, editW, contentH, mx, my);
        }
    }

    private void renderTracks(class_332 ctx, class_327 tr, int sx, int sy, int sw, int sh, double mx, double my) {
        ModernRenderer.drawRoundedRect(ctx, sx, sy, sw, sh, 8, -15920099);
        ctx.method_51433(tr, t("PISTES", "TRACKS"), sx + 8, sy + 7, -9338737, false);
        int y = sy + 22;
        // Rows are 28 px apart and stop before they would reach the footer buttons; clickStudio
        // uses the same bound, so tracks that do not fit are neither drawn nor clickable.
        for (int i = 0; i < project.tracks.size() && y + 27 < sy + sh - 25; i++, y += 28) {
            CheezyProject.Track track = project.tracks.get(i);
            int color = i == trackIndex ? -14166069 : -14010556;
            ModernRenderer.drawRoundedRectWithBorder(ctx, sx + 5, y, sw - 10, 24, 5, i == trackIndex ? -15191750 : -15656413, color, 1);
            String type = track.type == CheezyProject.Type.DRUM ? "▦ " : "♪ ";
            ctx.method_51433(tr, trim(tr, type + track.name, sw - 45), sx + 11, y + 8, -1445644, false);
            // Mute is shown instead of solo when both are set.
            ctx.method_51433(tr, track.muted ? "M" : track.solo ? "S" : "", sx + sw - 29, y + 8, track.muted ? -33411 : -5708206, false);
            // The × hit box at sx + sw - 20 equals x + sideW - 12 in clickStudio, because sx is x
            // + 8.
            ctx.method_51433(tr, "×", sx + sw - 15, y + 7, hit(mx, my, sx + sw - 20, y + 3, 13, 18) ? -38024 : -9010547, false);
        }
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

        // Total step count of the pattern, for example 2 bars × 16 steps = 32 columns.
        int steps = drums.patternBars * drums.stepsPerBar;
        // About one column per 11 px after 92 px of margins, never fewer than 8; for ew = 400 that
        // is 28, capped to 16 for a 16-step pattern.
        int stepsVisible = Math.max(8, Math.min(steps, Math.max(8, (ew - 92) / 11)));
        // Clamped every frame so a smaller pattern or a wider view cannot leave the start past the
        // last page.
        channelStartStep = Math.max(0, Math.min(Math.max(0, steps - stepsVisible), channelStartStep));

        ctx.method_51433(tr, t("SÉQUENCEUR", "SEQUENCER") + " · " + drums.stepsPerBar + " " + t("pas/mes.", "steps/bar") + " · " + drums.patternBars + " " + t("mesures", "bars"), ex + 9, ey + 7, -2234387, false);
        if (ew > 300) button(ctx, tr, ex + ew - 254, ey + 3, 118, 16, drumKitLabel(drums.preset), -5708206, hit(mx, my, ex + ew - 254, ey + 3, 118, 16));
        button(ctx, tr, ex + ew - 132, ey + 3, 58, 16, drums.stepsPerBar + " " + t("pas", "steps"), -5147401, hit(mx, my, ex + ew - 132, ey + 3, 58, 16));
        button(ctx, tr, ex + ew - 70, ey + 3, 62, 16, drums.patternBars + " " + t("mes.", "bars"), -14166069, hit(mx, my, ex + ew - 70, ey + 3, 62, 16));

        int labelW = Math.min(78, ew / 4);
        int top = ey + 30;
        // Rows are 19 px tall below a 30 px header and above an 18 px footer, and never more than
        // the number of drum names.
        int rowsVisible = Math.max(1, Math.min(DRUMS.length, (eh - 30 - 18) / 19));
        // rowsVisible is at most DRUMS.length, so the upper bound here never drops below zero.
        channelRowOffset = Math.max(0, Math.min(DRUMS.length - rowsVisible, channelRowOffset));
        int bodyW = ew - labelW - 18;
        // Column width divides the grid body by the visible steps, with at least 5 px per column.
        int stepW = Math.max(5, bodyW / stepsVisible);

        for (int vr = 0; vr < rowsVisible; vr++) {
            int d = vr + channelRowOffset;
            int y = top + vr * 19;
            // Hi-hat names are shortened so they fit the label column.
            ctx.method_51433(tr, DRUMS[d].replace("HIHAT_", "HH "), ex + 8, y + 4, -7431514, false);
            for (int col = 0; col < stepsVisible; col++) {
                int s = channelStartStep + col;
                int x = ex + labelW + col * stepW;
                // drumOn converts the step to a tick and looks it up in the render index, which is
                // rebuilt only after changes.
                boolean on = drumOn(d, s);
                // A step counts as a beat start when it is a multiple of stepsPerBar / numerator;
                // with 16 steps in 4/4 every fourth step is highlighted.
                boolean major = s % Math.max(1, drums.stepsPerBar / project.numerator) == 0;
                // Colours are chosen by whether the cell is on and whether it starts a beat.
                int fill = on ? major ? -5708206 : -14166069 : major ? -14077120 : -14998482;
                ModernRenderer.drawRoundedRect(ctx, x, y, Math.max(2, stepW - 1), 14, 2, fill);
            }
        }

        // Transport tick converted to a step index within the pattern grid
        int playhead = CheezyTransportEngine.currentTick() * drums.stepsPerBar / Math.max(1, project.barTicks());
        // The line is drawn only when that step is inside the visible columns.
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
        // At least one bar is always visible, whatever the zoom value.
        int visibleTicks = Math.max(project.barTicks(), arrangerVisibleBars * project.barTicks());
        // The start is clamped so the view does not pass the project length, and to 0 when the
        // project is shorter than the view.
        arrangerStartTick = Math.max(0, Math.min(Math.max(0, project.lengthTicks() - visibleTicks), arrangerStartTick));
        int timelineX = ex + labelW;
        int timelineW = ew - labelW - 14;
        // The transform's total covers both the project length and the view end, so a view wider
        // than the project still maps all its ticks.
        CheezyTimelineTransform timeline = new CheezyTimelineTransform(
                timelineX, timelineW, arrangerStartTick, visibleTicks,
                Math.max(project.lengthTicks(), arrangerStartTick + visibleTicks));
        // Each track row is 30 px between the 30 px header and the 26 px footer.
        int rowsVisible = Math.max(1, (eh - headerH - footerH) / trackH);
        arrangerRowOffset = Math.max(0, Math.min(Math.max(0, project.tracks.size() - rowsVisible), arrangerRowOffset));

        String selectedLabel = "";
        // The header shows the selected clip's length in bars only when the index still names a
        // clip.
        if (selectedClipIndex >= 0 && selectedClipIndex < project.clips.size()) {
            CheezyProject.Clip selected = project.clips.get(selectedClipIndex);
            selectedLabel = " · " + formatBars(selected.lengthTicks) + " " + t("mes.", "bars");
        }
        String position = CheezyTimelineTransform.position(CheezyTransportEngine.currentTick(), project);
        ctx.method_51433(tr, trim(tr, t("ARRANGEUR GÉNÉRAL", "GENERAL ARRANGER") + " · "
                + arrangerVisibleBars + " " + t("mesures visibles", "visible bars") + selectedLabel + " · " + position,
                Math.max(30, ew - (ew > 480 ? 286 : ew > 400 ? 225 : 150))), ex + 9, ey + 7, -1971216, false);

        // The ±1 bar buttons require both a selected clip and more than 400 px of width;
        // clickArranger tests the same condition.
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
        // Grid spacing follows the zoom: sixteenths up to 4 bars, beats up to 8 bars, whole bars
        // beyond. With ppq 96 in 4/4 that is 24, 96 or 384 ticks.
        int gridTicks = arrangerVisibleBars <= 4 ? Math.max(1, project.ppq / 4)
                : arrangerVisibleBars <= 8 ? Math.max(1, Math.round(project.ppq * 4f / Math.max(1, project.denominator)))
                : project.barTicks();
        // Lines start at the first grid tick inside the view, and bar lines also get a 1-based bar
        // number.
        for (int tick = timeline.firstGridTick(gridTicks); tick <= timeline.endTick(); tick += gridTicks) {
            int x = timeline.tickToX(tick);
            boolean bar = tick % project.barTicks() == 0;
            ctx.method_25294(x, ey + 20, x + 1, ey + eh - footerH, bar ? -12823967 : -14668232);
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

            // The index is rebuilt only when changed() or a project load marked it dirty, so
            // calling it on every row costs a flag check.
            ensureClipRenderIndex();
            for (int clipIndex : clipRenderIndex.getOrDefault(track.id, List.of())) {
                CheezyProject.Clip clip = project.clips.get(clipIndex);
                if (!track.id.equals(clip.trackId)) continue;
                int clipEnd = clip.startTick + clip.lengthTicks;
                // Clips that end at or before the view start, or start at or after its end, are
                // skipped.
                if (clipEnd <= arrangerStartTick || clip.startTick >= arrangerStartTick + visibleTicks) continue;
                int cx = timeline.tickToX(clip.startTick);
                // Clips are at least 5 px wide, so very short clips stay visible and clickable.
                int cw = Math.max(5, timeline.tickToX(clip.startTick + clip.lengthTicks) - cx);
                int fill = clipIndex == selectedClipIndex ? -5147401 : track.type == CheezyProject.Type.DRUM ? -13643876 : -14184489;
                // The box is cut to the timeline on both sides, so clips that cross the view edge
                // do not draw over the labels.
                ModernRenderer.drawRoundedRectWithBorder(ctx, Math.max(timelineX, cx), y + 3,
                        Math.min(timelineX + timelineW, cx + cw) - Math.max(timelineX, cx), trackH - 8, 4,
                        -15257542, fill, 1);
                int left = Math.max(timelineX, cx);
                int right = Math.min(timelineX + timelineW, cx + cw);
                // Edge handles mark where a resize starts and are drawn only when the visible part
                // is at least 6 px wide.
                if (clipIndex == selectedClipIndex && right - left >= 6) {
                    ctx.method_25294(left, y + 6, left + 2, y + trackH - 8, -1);
                    ctx.method_25294(right - 2, y + 6, right, y + trackH - 8, -1);
                }
                ctx.method_51433(tr, trim(tr, clip.name, Math.max(1, cw - 8)), Math.max(timelineX, cx) + 4, y + 10, -984840, false);
                // Small markers show that a fade-in or fade-out is set; their length is not drawn.
                if (clip.fadeInTicks > 0) ctx.method_51433(tr, "◢", Math.max(timelineX, cx) + 2, y + 3, -10149, false);
                if (clip.fadeOutTicks > 0) ctx.method_51433(tr, "◣", Math.min(timelineX + timelineW, cx + cw) - 9, y + 3, -10149, false);
            }
        }

        int arrPlayhead = CheezyTransportEngine.currentTick();
        // Both the playhead and the edit cursor are drawn only inside the visible tick range, end
        // included.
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

    private void renderPiano(class_332 ctx, class_327 tr, int ex, int ey, int ew, int eh, double mx, double my) {
        ModernRenderer.drawRoundedRect(ctx, ex, ey, ew, eh, 8, 0xFF0B1017);

        CheezyProject.Track track = selectedPianoTrack();
        if (track == null) {
            ctx.method_25300(tr, t("Sélectionnez une piste MIDI ou Drums.", "Select a MIDI or Drum track."), ex + ew / 2, ey + eh / 2, 0xFF8C99A5);
        } else {
            boolean drums = track.type == CheezyProject.Type.DRUM;
            // Drum lanes need a wider label column for drum names; melodic rows use a fixed 38 px
            // key strip.
            int keysW = drums ? Math.min(82, Math.max(62, ew / 5)) : 38;
            int headerH = 34;
            int footerH = 22;
            // Drum rows are 12 px each, up to the number of drum names; melodic rows come from
            // pianoRows.
            int rows = drums ? Math.max(1, Math.min(DRUMS.length, (eh - headerH - footerH - 4) / 12)) : pianoRows(eh);
            if (drums) pianoDrumRowOffset = Math.max(0, Math.min(DRUMS.length - rows, pianoDrumRowOffset));
            else clampPianoTop(rows);
            // Row height shares the space between header and footer, with at least 6 px per row.
            int rowH = Math.max(6, (eh - headerH - footerH - 4) / rows);
            int gridW = Math.max(1, ew - keysW - 12);
            // One step is a sixteenth note, ppq / 4 ticks, and at least 1.
            int stepTicks = Math.max(1, project.ppq / 4);
            int visibleTicks = Math.max(1, pianoVisibleSteps * stepTicks);
            // Drum tracks scroll only within their pattern; melodic tracks scroll across the whole
            // project.
            int totalTicks = drums ? project.patternLengthTicks(track) : project.lengthTicks();
            // The last start step rounds up so the final partial step can still come into view.
            // For 1536 total ticks, 384 visible and 24 per step: (1152 + 23) / 24 = 48.
            int maxStart = Math.max(0, (totalTicks - visibleTicks + stepTicks - 1) / stepTicks);
            pianoStartStep = Math.max(0, Math.min(maxStart, pianoStartStep));
            int startTick = pianoStartStep * stepTicks;
            CheezyTimelineTransform timeline = new CheezyTimelineTransform(ex + keysW, gridW, startTick, visibleTicks, totalTicks);
            String source = drums ? drumKitLabel(track.preset) : track.instrument + " / " + track.preset;
            int eventCount = drums ? track.steps.size() : track.notes.size();
            ctx.method_51433(tr, trim(tr, source + " · " + eventCount + (drums ? " hits" : " notes") + " · " + CheezyTimelineTransform.position(CheezyTransportEngine.currentTick(), project), Math.max(20, ew - (ew > 420 ? 272 : 16))), ex + 8, ey + 6, 0xFFDCE8EE, false);
            if (ew > 420) {
                // Zoom is shown in bars, rounded; 32 sixteenth steps at 16 per bar read as ZOOM 2.
                int visibleBars = Math.max(1, Math.round((float) pianoVisibleSteps / sixteenthStepsPerBar()));
                button(ctx, tr, ex + ew - 263, ey + 2, 54, 16, "ZOOM " + visibleBars, PURPLE, hit(mx, my, ex + ew - 263, ey + 2, 54, 16));
                if (!drums) {
                    button(ctx, tr, ex + ew - 205, ey + 2, 42, 16, "MIDI↓", PURPLE, hit(mx, my, ex + ew - 205, ey + 2, 42, 16));
                    button(ctx, tr, ex + ew - 159, ey + 2, 42, 16, "MIDI↑", LIME, hit(mx, my, ex + ew - 159, ey + 2, 42, 16));
                    button(ctx, tr, ex + ew - 113, ey + 2, 52, 16, "INST ↻", CYAN, hit(mx, my, ex + ew - 113, ey + 2, 52, 16));
                    button(ctx, tr, ex + ew - 57, ey + 2, 50, 16, "PRESET", PURPLE, hit(mx, my, ex + ew - 57, ey + 2, 50, 16));
                }
            }
            ctx.method_25294(ex + keysW, ey + 20, ex + keysW + gridW, ey + headerH, 0xFF111A23);
            int beatTicks = Math.max(1, Math.round(project.ppq * 4.0F / Math.max(1, project.denominator)));
            // Vertical lines fall on each beat, and bar starts are drawn brighter with their
            // 1-based number.
            for (int tick = timeline.firstGridTick(beatTicks); tick <= timeline.endTick(); tick += beatTicks) {
                int px = timeline.tickToX(tick);
                boolean bar = tick % project.barTicks() == 0;
                ctx.method_25294(px, ey + 20, px + 1, ey + headerH + rows * rowH, bar ? 0xFF496273 : 0xFF263744);
                if (bar) ctx.method_51433(tr, Integer.toString(tick / project.barTicks() + 1), px + 2, ey + 23, 0xFF9FB0BC, false);
            }
            for (int row = 0; row < rows; row++) {
                // Drum lanes count downward from pianoDrumRowOffset, while melodic rows count down
                // in pitch from pianoTopNote.
                int note = drums ? row + pianoDrumRowOffset : pianoTopNote - row;
                int ry = ey + headerH + row * rowH;
                // Pitch classes 1, 3, 6, 8 and 10 are the sharps, drawn as dark keys.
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
                // A hit is drawn one step of the track's resolution wide, minus 1 px and at least
                // 3 px; the end is capped at the pattern length.
                int drumWidth = Math.max(3, timeline.tickToX(Math.min(totalTicks, startTick + Math.max(1, project.barTicks() / Math.max(1, track.stepsPerBar)))) - timeline.tickToX(startTick) - 1);
                for (int i = 0; i < track.steps.size(); i++) {
                    CheezyProject.Step step = track.steps.get(i);
                    int lane = CheezyDrumMap.index(step.drum());
                    int row = lane - pianoDrumRowOffset;
                    // Hits in rows scrolled out of view, or outside the tick window (end
                    // excluded), are skipped.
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
                    // A note is drawn when any part of it overlaps the window, so notes that start
                    // before the view still show their tail.
                    if (row < 0 || row >= rows || note.tick() + note.duration() <= timeline.startTick() || note.tick() >= timeline.endTick()) continue;
                    int nx = timeline.tickToX(note.tick());
                    int nw = Math.max(2, timeline.tickToX(note.tick() + note.duration()) - nx);
                    int ny = ey + headerH + row * rowH;
                    // Opacity grows with velocity: velocity 127 gives 255, and velocity 64 gives
                    // 100 + round(78.0) = 178.
                    int alpha = 100 + Math.round((note.velocity() / 127.0F) * 155.0F);
                    // Selected notes use the yellow tint and others cyan; both share the velocity
                    // alpha.
                    int color = alpha << 24 | (selectedNoteIndices.contains(i) ? 0x00F5D76E : 0x0027D7CB);
                    // The note rectangle is cut to the grid on both sides.
                    ctx.method_25294(Math.max(ex + keysW, nx), ny + 1, Math.min(ex + ew - 2, nx + nw), ny + rowH - 1, color);
                }
            }
            int playTick = CheezyTransportEngine.currentTick();
            if (playTick >= timeline.startTick() && playTick <= timeline.endTick()) {
                int px = timeline.tickToX(playTick);
                ctx.method_25294(px, ey + headerH, px + 2, ey + headerH + rows * rowH, 0xFFFFD85B);
            }
            if (editCursorTick >= timeline.startTick() && editCursorTick <= timeline.endTick()) {
                int px = timeline.tickToX(editCursorTick);
                ctx.method_25294(px, ey + 20, px + 1, ey + headerH + rows * rowH, PURPLE);
            }
            // The marquee box is drawn only after the pointer has moved enough to count as a drag.
            if (dragMode == DragMode.NOTE_MARQUEE && marqueeMoved) {
                int left = (int) Math.min(marqueeStartX, marqueeCurrentX);
                int right = (int) Math.max(marqueeStartX, marqueeCurrentX);
                int top = (int) Math.min(marqueeStartY, marqueeCurrentY);
                int bottom = (int) Math.max(marqueeStartY, marqueeCurrentY);
                ctx.method_25294(left, top, right, bottom, 0x3038BDF8);
                ctx.method_49601(left, top, Math.max(1, right - left), Math.max(1, bottom - top), 0xFF38BDF8);
            }
            // The total is the content length in steps, rounded up and never less than the visible
            // steps, so the thumb fills the track when everything fits.
            drawHScrollbar(ctx, ex + keysW, ey + eh - footerH - 6, gridW, pianoStartStep, pianoVisibleSteps, Math.max(pianoVisibleSteps, (totalTicks + stepTicks - 1) / stepTicks), CYAN);
            // For melodic rows the offset is 127 - pianoTopNote over 128 pitches, so a top note of
            // 84 puts the thumb 43 rows down.
            drawVScrollbar(ctx, ex + ew - 9, ey + headerH, rows * rowH, drums ? pianoDrumRowOffset : Math.max(0, 127 - pianoTopNote), rows, drums ? DRUMS.length : 128, PURPLE);

            int fy = ey + eh - footerH;
            button(ctx, tr, ex + 5, fy + 3, 20, 16, "◀", 0xFF4E6474, hit(mx, my, ex + 5, fy + 3, 20, 16));
            button(ctx, tr, ex + 28, fy + 3, 20, 16, "▶", 0xFF4E6474, hit(mx, my, ex + 28, fy + 3, 20, 16));
            button(ctx, tr, ex + 51, fy + 3, 30, 16, drums ? "ROW−" : "OCT−", 0xFF4E6474, hit(mx, my, ex + 51, fy + 3, 30, 16));
            button(ctx, tr, ex + 84, fy + 3, 30, 16, drums ? "ROW+" : "OCT+", 0xFF4E6474, hit(mx, my, ex + 84, fy + 3, 30, 16));
            int visibleBars = Math.max(1, Math.round((float) pianoVisibleSteps / sixteenthStepsPerBar()));
            if (ew <= 420) button(ctx, tr, ex + 117, fy + 3, 52, 16, "ZOOM " + visibleBars, PURPLE, hit(mx, my, ex + 117, fy + 3, 52, 16));
            int selectedCount = selectedNoteIndices.size();
            // The footer info and velocity and length buttons appear only while something is
            // selected and a primary index is set.
            if (selectedCount > 0 && selectedNoteIndex >= 0) {
                // The velocity shown is the primary event's; an index beyond the event list shows
                // 0.
                int velocity = drums && selectedNoteIndex < track.steps.size()
                        ? track.steps.get(selectedNoteIndex).velocity()
                        : !drums && selectedNoteIndex < track.notes.size() ? track.notes.get(selectedNoteIndex).velocity() : 0;
                String info = selectedCount + " sel. · VOL " + velocity;
                if (!drums && selectedNoteIndex < track.notes.size()) info += " · LEN " + track.notes.get(selectedNoteIndex).duration();
                ctx.method_51433(tr, info, ex + 176, fy + 7, 0xFFE7EEF2, false);
                button(ctx, tr, ex + ew - 92, fy + 3, 20, 16, "V−", 0xFF4E6474, hit(mx, my, ex + ew - 92, fy + 3, 20, 16));
                button(ctx, tr, ex + ew - 69, fy + 3, 20, 16, "V+", LIME, hit(mx, my, ex + ew - 69, fy + 3, 20, 16));
                if (!drums) {
                    button(ctx, tr, ex + ew - 46, fy + 3, 18, 16, "−", 0xFF4E6474, hit(mx, my, ex + ew - 46, fy + 3, 18, 16));
                    button(ctx, tr, ex + ew - 25, fy + 3, 18, 16, "+", CYAN, hit(mx, my, ex + ew - 25, fy + 3, 18, 16));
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
        // Strips share the track area among at most 8 tracks, each 54 to 78 px wide.
        int stripW = Math.max(54, Math.min(78, tracksW / Math.max(1, Math.min(8, project.tracks.size()))));
        int inspectorH = 47;
        int stripH = Math.max(78, eh - 31 - inspectorH);
        // Strips stop at the master separator; clickMixer runs the same loop, so tracks that do
        // not fit are not clickable there.
        for (int i = 0, sx = ex + 7; i < project.tracks.size() && sx + stripW <= separatorX; i++, sx += stripW) {
            CheezyProject.Track track = project.tracks.get(i);
            ModernRenderer.drawRoundedRectWithBorder(ctx, sx, ey + 25, stripW - 4, stripH, 6, !masterSelected && i == trackIndex ? 0xFF172832 : 0xFF111820, !masterSelected && i == trackIndex ? CYAN : 0xFF27323E, 1);
            ctx.method_25300(tr, trim(tr, track.name, stripW - 12), sx + (stripW - 4) / 2, ey + 33, 0xFFFFFFFF);
            int meterH = Math.max(22, stripH - 68);
            ctx.method_25294(sx + stripW / 2 - 5, ey + 52, sx + stripW / 2 + 5, ey + 52 + meterH, 0xFF202A34);
            // The meter fill is the gain clamped at 1, so gain above 1 still shows a full meter.
            int fill = Math.round(meterH * Math.min(1.0F, track.gain));
            ctx.method_25294(sx + stripW / 2 - 5, ey + 52 + meterH - fill, sx + stripW / 2 + 5, ey + 52 + meterH, LIME);
            ctx.method_25300(tr, Math.round(track.gain * 100) + "%", sx + (stripW - 4) / 2, ey + 57 + meterH, 0xFF9CACB8);
            ctx.method_25300(tr, (track.muted ? "§cM" : "§7M") + "  " + (track.solo ? "§aS" : "§7S"), sx + (stripW - 4) / 2, ey + 70 + meterH, 0xFFFFFFFF);
        }
        ctx.method_25294(separatorX, ey + 24, separatorX + 1, ey + 25 + stripH, 0xFF52606A);
        int msx = separatorX + 7;
        ModernRenderer.drawRoundedRectWithBorder(ctx, msx, ey + 25, masterW - 10, stripH, 6,
                masterSelected ? 0xFF322344 : 0xFF151820, masterSelected ? PURPLE : 0xFF4E5261, 1);
        ctx.method_25300(tr, "MASTER", msx + (masterW - 10) / 2, ey + 33, 0xFFFFD85B);
        int masterMeterH = Math.max(22, stripH - 68);
        ctx.method_25294(msx + masterW / 2 - 10, ey + 52, msx + masterW / 2, ey + 52 + masterMeterH, 0xFF202A34);
        int mf = Math.round(masterMeterH * Math.min(1.0F, project.master.gain));
        ctx.method_25294(msx + masterW / 2 - 10, ey + 52 + masterMeterH - mf, msx + masterW / 2, ey + 52 + masterMeterH, 0xFFFFD85B);
        ctx.method_25300(tr, Math.round(project.master.gain * 100) + "%", msx + (masterW - 10) / 2, ey + 57 + masterMeterH, 0xFFFFFFFF);
        ctx.method_25300(tr, project.master.muted ? "§cMUTE" : "§aLIVE", msx + (masterW - 10) / 2, ey + 70 + masterMeterH, 0xFFFFFFFF);

        // The inspector shows the selected track or the master; pan controls appear only for a
        // track.
        CheezyProject.Track selected = trackIndex >= 0 && trackIndex < project.tracks.size() ? project.tracks.get(trackIndex) : null;
        int iy = ey + eh - inspectorH;
        ctx.method_25294(ex + 5, iy, ex + ew - 5, iy + 1, 0xFF26333D);
        if (selected != null || masterSelected) {
            ctx.method_51433(tr, "§l" + (masterSelected ? "MASTER" : trim(tr, selected.name, 76)), ex + 8, iy + 7, masterSelected ? 0xFFFFD85B : 0xFFDDE8ED, false);
            if (!masterSelected) {
                button(ctx, tr, ex + 83, iy + 4, 20, 16, "−", 0xFF4E6474, hit(mx, my, ex + 83, iy + 4, 20, 16));
                ctx.method_25300(tr, "PAN " + Math.round(selected.pan * 100), ex + 134, iy + 8, 0xFF8FA0AD);
                button(ctx, tr, ex + 164, iy + 4, 20, 16, "+", 0xFF4E6474, hit(mx, my, ex + 164, iy + 4, 20, 16));
            }
            List<CheezyProject.Effect> effects = selectedEffects();
            ctx.method_51433(tr, trim(tr, t("Maintenir/glisser : réordonner · clic : configurer", "Hold/drag: reorder · click: edit"), Math.max(20, ew - 205)), ex + 191, iy + 8, 0xFF657483, false);
            // mixerEffectChipWidth shares the inspector width among the chips; mouseDragged uses
            // the same width to find a drop slot.
            int chipW = mixerEffectChipWidth(ew, effects.size());
            int fx = ex + 8;
            for (int i = 0; i < effects.size(); i++) {
                CheezyProject.Effect effect = effects.get(i);
                String label = effect.type.replace("REVERB_", "REV ").replace("COMPRESSOR", "COMP").replace("PARAMETRIC_EQ", "EQ");
                button(ctx, tr, fx, iy + 25, chipW, 16, trim(tr, label, chipW - 6), effect.enabled ? PURPLE : 0xFF4B515B, hit(mx, my, fx, iy + 25, chipW, 16));
                fx += chipW + 3;
            }
            // The +FX button disappears once the chain holds eight effects.
            if (effects.size() < 8) button(ctx, tr, ex + ew - 43, iy + 23, 35, 16, "+FX", LIME, hit(mx, my, ex + ew - 43, iy + 23, 35, 16));
        }
    }

    private void renderOverlay(class_332 ctx, class_327 tr, double mx, double my) {
        // The state saved by the next two calls is restored in the finally block, so a failing
        // sub-view cannot leave it changed for the rest of the frame.
        ctx.method_51448().method_22903();
        ctx.method_51448().method_46416(0, 0, 1000);
        try {
            ctx.method_25294(x, y, x + w, y + h, 0xB8000000);
            // The panel is centred in the app; clickOverlay computes the same box from
            // overlayWidth and overlayHeight.
            int ow = overlayWidth();
            int oh = overlayHeight();
            int ox = x + (w - ow) / 2;
            int oy = y + (h - oh) / 2;
            ModernRenderer.drawRoundedRectWithBorder(ctx, ox, oy, ow, oh, 10, 0xFF0D151F, CYAN, 1);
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
        // Two columns share the width minus margins and gap; cell i sits in column i % 2, row i /
        // 2, so LIMITER, the seventh entry, lands in column 0 of row 3.
        int cellW = (ow - 30) / columns;
        for (int i = 0; i < EFFECTS.length; i++) {
            int cx = ox + 10 + (i % columns) * (cellW + 5);
            int cy = oy + 34 + (i / columns) * 31;
            button(ctx, tr, cx, cy, cellW, 25, effectLabel(EFFECTS[i]), PURPLE, hit(mx, my, cx, cy, cellW, 25));
        }
        ctx.method_51433(tr, t("8 effets maximum · l'ordre est audible.", "Maximum 8 effects · order is audible."), ox + 12, oy + oh - 17, 0xFF8494A2, false);
    }

    private record Param(String label, String key, float min, float max, float fallback) {
    }

    private void renderSpeakerOutputs(class_332 ctx, class_327 tr, int ox, int oy, int ow, int oh, double mx, double my) {
        ctx.method_51433(tr, "§l" + t("SORTIE AUDIO", "AUDIO OUTPUT"), ox + 12, oy + 10, -1, false);
        button(ctx, tr, ox + ow - 28, oy + 6, 20, 18, "×", -7581862, hit(mx, my, ox + ow - 28, oy + 6, 20, 18));
        int localY = oy + 34;
        button(ctx, tr, ox + 12, localY, ow - 24, 24,
                t("◉ Local — haut-parleurs du joueur", "◉ Local — player speakers"),
                speakerLive.isConnected() ? -12167837 : -5708206,
                hit(mx, my, ox + 12, localY, ow - 24, 24));
        int rowY = localY + 31;
        if (speakerOutputsLoading) {
            ctx.method_25300(tr, t("Recherche des enceintes posées…", "Finding placed speakers…"), ox + ow / 2, rowY + 22, -14166069);
        } else if (speakerOutputs.isEmpty()) {
            ctx.method_25300(tr, t("Aucune enceinte personnelle contrôlable et posée dans cette instance.", "No controllable personal floor speaker in this instance."), ox + ow / 2, rowY + 15, -15253);
            ctx.method_25300(tr, t("Les enceintes rangées, portées, groupées ou hors instance sont refusées.", "Stored, carried, grouped or out-of-instance speakers are unavailable."), ox + ow / 2, rowY + 32, -7233364);
        } else {
            // At most seven speakers are listed, 29 px apart; clickOverlay tests the same seven
            // rows.
            int visible = Math.min(7, speakerOutputs.size());
            for (int i = 0; i < visible; i++) {
                JsonObject output = speakerOutputs.get(i);
                String id = str(output, "speaker_id");
                // The access scope is read from a nested capabilities object; anything other than
                // OWNER is labelled Authorized.
                String scope = output.has("capabilities") && output.get("capabilities").isJsonObject()
                        ? str(output.getAsJsonObject("capabilities"), "access_scope") : "";
                String label = t("Onyx Speaker #", "Onyx Speaker #") + id + " · "
                        + ("OWNER".equals(scope) ? t("Propriétaire", "Owner") : t("Autorisé", "Authorized"));
                // A row is highlighted only when the live client is connected to that speaker id.
                boolean selected = speakerLive.isConnected() && id.equals(speakerLive.speakerId());
                button(ctx, tr, ox + 12, rowY + i * 29, ow - 24, 24,
                        trim(tr, label, ow - 38), selected ? -5708206 : -14166069,
                        hit(mx, my, ox + 12, rowY + i * 29, ow - 24, 24));
            }
        }
        ctx.method_51433(tr, trim(tr, t("Connecter une enceinte arrête définitivement sa lecture actuelle.", "Connecting a speaker permanently stops its current playback."), ow - 24), ox + 12, oy + oh - 18, -6509899, false);
    }

    private void renderFxEditor(class_332 ctx, class_327 tr, int ox, int oy, int ow, int oh, double mx, double my) {
        CheezyProject.Effect effect = selectedEffect();
        // The overlay closes when effectIndex no longer names an effect in the current chain.
        if (effect == null) {
            overlay = Overlay.NONE;
            return;
        }
        ctx.method_51433(tr, "§l" + effectLabel(effect.type), ox + 12, oy + 10, -1, false);
        button(ctx, tr, ox + ow - 28, oy + 6, 20, 18, "×", -7581862, hit(mx, my, ox + ow - 28, oy + 6, 20, 18));
        button(ctx, tr, ox + 12, oy + 31, 74, 18, effect.enabled ? "● ON" : "○ OFF", effect.enabled ? -5708206 : -10129028, hit(mx, my, ox + 12, oy + 31, 74, 18));

        int viewportTop = oy + 56;
        int viewportBottom = oy + oh - 31;
        int viewportHeight = Math.max(20, viewportBottom - viewportTop);
        int contentHeight = effectEditorContentHeight(effect);
        // The scroll offset is clamped to content height minus viewport height on each render.
        effectScroll = Math.max(0, Math.min(Math.max(0, contentHeight - viewportHeight), effectScroll));
        ctx.method_44379(ox + 7, viewportTop, ox + ow - 7, viewportBottom);
        int py = viewportTop - effectScroll;
        if ("PARAMETRIC_EQ".equalsIgnoreCase(effect.type)) {
            int gx = ox + 12;
            int gy = py;
            int gw = ow - 24;
            int gh = 104;
            ctx.method_25294(gx, gy, gx + gw, gy + gh, -16249581);
            for (int i = 0; i <= 6; i++) {
                ctx.method_25294(gx, gy + i * gh / 6, gx + gw, gy + i * gh / 6 + 1, -14273730);
            }
            for (int i = 0; i < 8; i++) {
                // Bands that lack a stored frequency fall back to the same defaults that
                // defaultEffect writes.
                float freq = effectFloat(effect, "b" + (i + 1) + "_freq", new float[]{60f, 120f, 300f, 700f, 1600f, 3500f, 8000f, 16000f}[i]);
                float gain = effectFloat(effect, "b" + (i + 1) + "_gain", 0f);
                // Frequency maps logarithmically over three decades from 20 Hz: log(f / 20) /
                // log(1000). 20 kHz lands at the right edge and about 632 Hz in the middle.
                int px = gx + Math.round((float) (Math.log(freq / 20.0f) / Math.log(1000.0)) * gw);
                // Gain of ±24 dB maps to half the graph height minus 4 px above or below the
                // centre line.
                int pointY = gy + gh / 2 - Math.round(gain / 24f * (gh / 2 - 4));
                ModernRenderer.drawCircle(ctx, px, pointY, i == eqBand ? 6 : 4, i == eqBand ? -10149 : -14166069);
                ctx.method_25300(tr, Integer.toString(i + 1), px, pointY - 4, -16248812);
            }
            // The graph (104 px), a gap of 8 and the 17 px label total 129 px;
            // effectEditorContentHeight and clickOverlay use the same figure.
            py = gy + gh + 8;
            ctx.method_51433(tr, t("Bande ", "Band ") + (eqBand + 1) + " · clic sur un point pour sélectionner", gx, py, -7232331, false);
            py += 17;
        }
        for (Param param : paramsFor(effect.type)) {
            float value = effectValue(effect, param);
            ctx.method_51433(tr, param.label(), ox + 13, py + 4, -2629145, false);
            int sx = ox + 112;
            int sw = ow - 170;
            ctx.method_25294(sx, py + 7, sx + sw, py + 11, -14076866);
            // The fill length is the value's position between the parameter's min and max.
            ctx.method_25294(sx, py + 7, sx + Math.round(sw * ((value - param.min()) / (param.max() - param.min()))), py + 11, -14166069);
            ctx.method_51433(tr, formatParam(value), ox + ow - 50, py + 4, -788487, false);
            py += 24;
        }
        ctx.method_44380();
        // The scrollbar is drawn only when the content is taller than the viewport.
        if (contentHeight > viewportHeight) {
            drawVScrollbar(ctx, ox + ow - 8, viewportTop, viewportHeight, effectScroll,
                    viewportHeight, contentHeight, -14166069);
        }
        button(ctx, tr, ox + 12, oy + oh - 25, 82, 18, t("Réinitialiser", "Reset"), -11115143, hit(mx, my, ox + 12, oy + oh - 25, 82, 18));
        button(ctx, tr, ox + ow - 94, oy + oh - 25, 82, 18, t("Supprimer", "Delete"), -6664359, hit(mx, my, ox + ow - 94, oy + oh - 25, 82, 18));
    }

    private void renderSaveTitle(class_332 ctx, class_327 tr, int ox, int oy, int ow, int oh, double mx, double my) {
        ctx.method_51433(tr, "§l" + t("ENREGISTRER LE PROJET", "SAVE PROJECT"), ox + 12, oy + 11, -1, false);
        ModernRenderer.drawRoundedRectWithBorder(ctx, ox + 12, oy + 38, ow - 24, 26, 5, -16315632, titleEditing ? -14166069 : -12167837, 1);
        // The text cursor blinks every 400 ms while editing.
        ctx.method_51433(tr, trim(tr, titleBuffer + (titleEditing && System.currentTimeMillis() / 400L % 2L == 0L ? "_" : ""), ow - 38), ox + 20, oy + 47, -1, false);
        button(ctx, tr, ox + 12, oy + oh - 30, 82, 20, t("Annuler", "Cancel"), -9743007, hit(mx, my, ox + 12, oy + oh - 30, 82, 20));
        button(ctx, tr, ox + ow - 112, oy + oh - 30, 100, 20, t("Enregistrer", "Save"), -5708206, hit(mx, my, ox + ow - 112, oy + oh - 30, 100, 20));
    }

    private void renderDeleteTrack(class_332 ctx, class_327 tr, int ox, int oy, int ow, int oh, double mx, double my) {
        CheezyProject.Track track = pendingTrackDelete >= 0 && pendingTrackDelete < project.tracks.size()
                ? project.tracks.get(pendingTrackDelete) : null;
        ctx.method_51433(tr, "§l" + t("SUPPRIMER LA PISTE", "DELETE TRACK"), ox + 12, oy + 11, -30060, false);
        // Clip count is found by matching trackId, the same test deletePendingTrack uses to remove
        // them.
        String detail = track == null ? "" : track.name + " · " + track.notes.size() + " notes · " + track.steps.size() + " steps · " + project.clips.stream().filter(c -> track.id.equals(c.trackId)).count() + " clips";
        ctx.method_51433(tr, trim(tr, detail, ow - 24), ox + 12, oy + 42, -1577487, false);
        ctx.method_51433(tr, t("Les clips associés seront aussi supprimés.", "Associated clips will also be deleted."), ox + 12, oy + 61, -7233364, false);
        button(ctx, tr, ox + 12, oy + oh - 30, 82, 20, t("Annuler", "Cancel"), -10918028, hit(mx, my, ox + 12, oy + oh - 30, 82, 20));
        button(ctx, tr, ox + ow - 112, oy + oh - 30, 100, 20, t("Supprimer", "Delete"), -5814443, hit(mx, my, ox + ow - 112, oy + oh - 30, 100, 20));
    }

    private void renderDeleteProject(class_332 ctx, class_327 tr, int ox, int oy, int ow, int oh, double mx, double my) {
        String name = pendingProjectDelete == null ? "" : pendingProjectDelete.name;
        ctx.method_51433(tr, "§l" + t("SUPPRIMER LE PROJET", "DELETE PROJECT"), ox + 12, oy + 11, -30060, false);
        ctx.method_51433(tr, trim(tr, name, ow - 24), ox + 12, oy + 42, -1577487, false);
        ctx.method_51433(tr, t("Cette suppression est définitive.", "This deletion is permanent."), ox + 12, oy + 61, -7233364, false);
        button(ctx, tr, ox + 12, oy + oh - 30, 82, 20, t("Annuler", "Cancel"), -10918028, hit(mx, my, ox + 12, oy + oh - 30, 82, 20));
        button(ctx, tr, ox + ow - 112, oy + oh - 30, 100, 20, t("Supprimer", "Delete"), -5814443, hit(mx, my, ox + ow - 112, oy + oh - 30, 100, 20));
    }

    private void renderUnpublishRelease(class_332 ctx, class_327 tr, int ox, int oy, int ow, int oh, double mx, double my) {
        ctx.method_51433(tr, "§l" + t("DÉPUBLIER CE MORCEAU", "UNPUBLISH THIS TRACK"), ox + 12, oy + 11, -30051, false);
        ctx.method_51433(tr, trim(tr, project.name, ow - 24), ox + 12, oy + 39, -1577487, false);
        ctx.method_51433(tr, trim(tr, t("Il disparaîtra de Cheezer, sans perdre ses écoutes ni ses likes.", "It will leave Cheezer without losing plays or likes."), ow - 24), ox + 12, oy + 61, -7233364, false);
        button(ctx, tr, ox + 12, oy + oh - 30, 82, 20, t("Annuler", "Cancel"), -10918028, hit(mx, my, ox + 12, oy + oh - 30, 82, 20));
        button(ctx, tr, ox + ow - 112, oy + oh - 30, 100, 20, t("Dépublier", "Unpublish"), -5814426, hit(mx, my, ox + ow - 112, oy + oh - 30, 100, 20));
    }

    private void renderMidiImport(class_332 ctx, class_327 tr, int ox, int oy, int ow, int oh, double mx, double my) {
        // The MIDI library is polled on every frame while this overlay is open, and the list is
        // read fresh each time.
        InstrumentMidiController.tickLibrary();
        List<Path> files = InstrumentMidiController.midiFiles();
        if (!files.isEmpty()) {
            // The selection is clamped to the current file list; an empty list leaves it
            // unchanged.
            midiFileIndex = Math.max(0, Math.min(midiFileIndex, files.size() - 1));
        }
        ctx.method_51433(tr, "§l" + t("IMPORTER DANS LE PROJET", "IMPORT INTO PROJECT"), ox + 12, oy + 10, -1, false);
        button(ctx, tr, ox + ow - 28, oy + 6, 20, 18, "×", -7581862, hit(mx, my, ox + ow - 28, oy + 6, 20, 18));
        int visible = Math.min(7, files.size());
        // The window of seven rows is centred on the selection where possible. With 20 files and
        // index 10, start = min(13, 10 - 3) = 7, showing files 7 to 13.
        int start = Math.max(0, Math.min(Math.max(0, files.size() - visible), midiFileIndex - visible / 2));
        for (int i = 0; i < visible; i++) {
            int index = start + i;
            int ry = oy + 34 + i * 22;
            Path file = files.get(index);
            button(ctx, tr, ox + 12, ry, ow - 24, 18, trim(tr, file.getFileName().toString(), ow - 42),
                    index == midiFileIndex ? -5147401 : -12298906,
                    hit(mx, my, ox + 12, ry, ow - 24, 18));
        }
        if (files.isEmpty()) {
            ctx.method_25300(tr, t("Déposez un .mid dans velneza-midi.", "Drop a .mid into velneza-midi."), ox + ow / 2, oy + 72, -15253);
        }
        int by = oy + oh - 27;
        button(ctx, tr, ox + 12, by, 76, 19, midiAdoptTempo ? t("Tempo MIDI", "MIDI tempo") : t("Tempo projet", "Project tempo"), -14166069, hit(mx, my, ox + 12, by, 76, 19));
        button(ctx, tr, ox + ow - 174, by, 78, 19, t("Remplacer", "Replace"), -5147401, hit(mx, my, ox + ow - 174, by, 78, 19));
        button(ctx, tr, ox + ow - 90, by, 78, 19, t("Ajouter", "Add"), -5708206, hit(mx, my, ox + ow - 90, by, 78, 19));
    }

    /**
     * Every branch returns true, so no click passes through an open overlay to the page beneath.
     */
    private boolean clickOverlay(double mx, double my, int button) {
        int ow = overlayWidth();
        int oh = overlayHeight();
        int ox = x + (w - ow) / 2;
        int oy = y + (h - oh) / 2;
        // The top-right close box is tested before any overlay-specific handling.
        if (hit(mx, my, ox + ow - 28, oy + 6, 20, 18)) {
            overlay = Overlay.NONE;
            draggingEffectParam = "";
            return true;
        }
        if (overlay == Overlay.SPEAKER_OUTPUT) {
            int localY = oy + 34;
            if (hit(mx, my, ox + 12, localY, ow - 24, 24)) {
                switchToLocalOutput();
                overlay = Overlay.NONE;
                return true;
            }
            int rowY = localY + 31;
            for (int i = 0; i < Math.min(7, speakerOutputs.size()); i++) {
                if (hit(mx, my, ox + 12, rowY + i * 29, ow - 24, 24)) {
                    connectSpeakerOutput(str(speakerOutputs.get(i), "speaker_id"));
                    return true;
                }
            }
            // Clicks elsewhere in the speaker overlay are consumed without effect.
            return true;
        }
        if (overlay == Overlay.FX_PICKER) {
            int cellW = (ow - 30) / 2;
            for (int i = 0; i < EFFECTS.length; i++) {
                int cx = ox + 10 + (i % 2) * (cellW + 5);
                int cy = oy + 34 + (i / 2) * 31;
                if (hit(mx, my, cx, cy, cellW, 25)) {
                    List<CheezyProject.Effect> effects = selectedEffects();
                    // effects is null when no track is selected and the master is not chosen; a
                    // full chain gets a message instead.
                    if (effects != null && effects.size() < 8) {
                        effects.add(defaultEffect(EFFECTS[i]));
                        // The new effect is the last in the chain and opens straight in the
                        // editor, scrolled to the top.
                        effectIndex = effects.size() - 1;
                        effectScroll = 0;
                        overlay = Overlay.FX_EDITOR;
                        changed();
                    } else {
                        message(t("Huit effets maximum par piste.", "Maximum eight effects per track."));
                        overlay = Overlay.NONE;
                    }
                    return true;
                }
            }
            return true;
        }
        if (overlay == Overlay.FX_EDITOR) {
            CheezyProject.Effect effect = selectedEffect();
            if (effect == null) {
                overlay = Overlay.NONE;
                return true;
            }
            if (hit(mx, my, ox + 12, oy + 31, 74, 18)) {
                effect.enabled = !effect.enabled;
                changed();
                return true;
            }
            int viewportTop = oy + 56;
            int viewportBottom = oy + oh - 31;
            int py = viewportTop - effectScroll;
            // Inside the graph, a click selects the band whose point is horizontally nearest,
            // using the same log mapping as the renderer.
            if ("PARAMETRIC_EQ".equalsIgnoreCase(effect.type)) {
                int gx = ox + 12, gy = py, gw = ow - 24, gh = 104;
                // Only clicks inside the scroll viewport count, because content scrolled above or
                // below it is hidden.
                if (my >= viewportTop && my <= viewportBottom && hit(mx, my, gx, gy, gw, gh)) {
                    double best = Double.MAX_VALUE;
                    int selected = 0;
                    for (int i = 0; i < 8; i++) {
                        float freq = effectFloat(effect, "b" + (i + 1) + "_freq", new float[]{60f, 120f, 300f, 700f, 1600f, 3500f, 8000f, 16000f}[i]);
                        int px = gx + Math.round((float) (Math.log(freq / 20.0f) / Math.log(1000.0)) * gw);
                        double distance = Math.abs(mx - px);
                        if (distance < best) {
                            best = distance;
                            selected = i;
                        }
                    }
                    eqBand = selected;
                    return true;
                }
                // Skips the graph and its label: 104 + 25 = 129 px, matching the renderer's
                // layout.
                py = gy + gh + 25;
            }
            for (Param param : paramsFor(effect.type)) {
                int sx = ox + 112;
                int sw = ow - 170;
                // Sliders accept clicks 3 px beyond each end and 18 px high, and remember the key
                // so mouseDragged can keep updating the same slider.
                if (my >= viewportTop && my <= viewportBottom && hit(mx, my, sx - 3, py, sw + 6, 18)) {
                    draggingEffectParam = param.key();
                    setEffectParam(effect, param, mx, sx, sw);
                    return true;
                }
                py += 24;
            }
            if (hit(mx, my, ox + 12, oy + oh - 25, 82, 18)) {
                resetEffect(effect);
                changed();
                return true;
            }
            if (hit(mx, my, ox + ow - 94, oy + oh - 25, 82, 18)) {
                List<CheezyProject.Effect> effects = selectedEffects();
                // The index is re-checked before removal, and the editor closes either way.
                if (effects != null && effectIndex >= 0 && effectIndex < effects.size()) {
                    effects.remove(effectIndex);
                }
                effectIndex = -1;
                overlay = Overlay.NONE;
                changed();
                return true;
            }
            return true;
        }
        if (overlay == Overlay.SAVE_TITLE) {
            // A click in the text box resumes typing into titleBuffer.
            if (hit(mx, my, ox + 12, oy + 38, ow - 24, 26)) {
                titleEditing = true;
                return true;
            }
            if (hit(mx, my, ox + 12, oy + oh - 30, 82, 20)) {
                overlay = Overlay.NONE;
                titleEditing = false;
                return true;
            }
            if (hit(mx, my, ox + ow - 112, oy + oh - 30, 100, 20)) {
                confirmNamedSave();
                return true;
            }
            return true;
        }
        if (overlay == Overlay.DELETE_TRACK) {
            if (hit(mx, my, ox + 12, oy + oh - 30, 82, 20)) {
                overlay = Overlay.NONE;
                pendingTrackDelete = -1;
                return true;
            }
            if (hit(mx, my, ox + ow - 112, oy + oh - 30, 100, 20)) {
                deletePendingTrack();
                return true;
            }
            return true;
        }
        if (overlay == Overlay.DELETE_PROJECT) {
            if (hit(mx, my, ox + 12, oy + oh - 30, 82, 20)) {
                overlay = Overlay.NONE;
                pendingProjectDelete = null;
                return true;
            }
            if (hit(mx, my, ox + ow - 112, oy + oh - 30, 100, 20)) {
                deletePendingProject();
                return true;
            }
            return true;
        }
        if (overlay == Overlay.UNPUBLISH_RELEASE) {
            if (hit(mx, my, ox + 12, oy + oh - 30, 82, 20)) {
                overlay = Overlay.NONE;
                return true;
            }
            if (hit(mx, my, ox + ow - 112, oy + oh - 30, 100, 20)) {
                unpublish();
                return true;
            }
            return true;
        }
        // Remaining overlay: MIDI import
        List<Path> files = InstrumentMidiController.midiFiles();
        int visible = Math.min(7, files.size());
        int start = Math.max(0, Math.min(Math.max(0, files.size() - visible), midiFileIndex - visible / 2));
        for (int i = 0; i < visible; i++) {
            int index = start + i;
            int ry = oy + 34 + i * 22;
            if (hit(mx, my, ox + 12, ry, ow - 24, 18)) {
                midiFileIndex = index;
                return true;
            }
        }
        int by = oy + oh - 27;
        if (hit(mx, my, ox + 12, by, 76, 19)) {
            midiAdoptTempo = !midiAdoptTempo;
            return true;
        }
        if (hit(mx, my, ox + ow - 174, by, 78, 19)) {
            importMidi(true);
            return true;
        }
        if (hit(mx, my, ox + ow - 90, by, 78, 19)) {
            importMidi(false);
            return true;
        }
        return true;
    }

    public boolean mouseDragged(double mx, double my, int button) {
        // A slider drag continues only while the effect still exists; the geometry matches
        // overlayWidth for the effect editor.
        if (overlay == Overlay.FX_EDITOR && !draggingEffectParam.isBlank()) {
            CheezyProject.Effect e = selectedEffect(); if (e == null) return false;
            int ow = Math.min(520, w - 24), ox = x + (w - ow) / 2, sx = ox + 112, sw = ow - 170;
            for (Param p : paramsFor(e.type)) if (p.key().equals(draggingEffectParam)) { setEffectParam(e, p, mx, sx, sw); return true; }
            return false;
        }
        if (overlay == Overlay.NONE && page == Page.STUDIO && dragMode != DragMode.NONE) {
            // The studio layout is rebuilt here from the same constants as renderStudio: y + 70 is
            // the 38 px body offset plus 32 for the tabs.
            int tabsY = y + 70, contentY = tabsY + 27, contentH = h - (contentY - y) - 8;
            int sideW = Math.max(105, Math.min(145, w / 4));
            int ex = x + sideW + 14, ew = w - sideW - 22;
            // Holding the modifier key disables grid snapping
            boolean free = class_437.method_25443();
            // Reordering moves the dragged chip as soon as the pointer is over another slot.
            if (dragMode == DragMode.EFFECT_REORDER) {
                List<CheezyProject.Effect> fx = selectedEffects();
                if (fx == null || draggingEffectIndex < 0 || draggingEffectIndex >= fx.size()) return true;
                int chipW = mixerEffectChipWidth(ew, fx.size());
                int gap = 3;
                // Slot under the pointer, rounded to the nearest chip
                int target = Math.max(0, Math.min(fx.size() - 1, (int) ((mx - (ex + 8) + (chipW + gap) /
                        2.0) / (chipW + gap))));
                if (target != draggingEffectIndex) {
                    // Removal before insertion keeps indices valid; effectIndex follows the chip
                    // so the editor opens on the moved effect.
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
                // Moving over a new key row starts that key's preview; beginPianoKeyPreview
                // ignores the row already sounding.
                int row = (int) ((my - (contentY + headerH)) / rowH);
                if (row >= 0 && row < rows) beginPianoKeyPreview(t, drums ? row + pianoDrumRowOffset
                        : pianoTopNote - row);
                return true;
            }
            if (dragMode == DragMode.NOTE_MARQUEE) {
                marqueeCurrentX = mx; marqueeCurrentY = my;
                // Once set, marqueeMoved stays true for the rest of the gesture.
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
                int ticksVisible = pianoVisibleSteps * Math.max(1, project.ppq / 4);
                // The pixel delta scales by visible ticks per grid pixel. With 384 visible ticks
                // over 384 px, a 50 px drag gives 50 ticks, which snaps to 48 on a 24-tick grid.
                int tickDelta = Math.round((float) ((mx - dragStartX) * ticksVisible / Math.max(1, gridW)));
                // Drum moves snap to the track's step length, melodic edits to a sixteenth.
                int editGrid = drums ? Math.max(1, project.barTicks() / Math.max(1,
                        t.stepsPerBar)) : Math.max(1, project.ppq / 4);
                int snappedDelta = free ? tickDelta : Math.round((float) tickDelta / editGrid) * editGrid;
                int headerH = 34, footerH = 22;
                int rows = drums ? Math.max(1, Math.min(DRUMS.length, (contentH - headerH - footerH - 4) / 12))
                        : pianoRows(contentH);
                int rowH = Math.max(6, (contentH - headerH - footerH - 4) / rows);
                // Screen y grows downward while pitch grows upward, so the row delta is negated;
                // drum lanes grow downward, so the drum call negates it back.
                int laneDelta = -Math.round((float) ((my - dragStartY) / rowH));
                if (drums) {
                    if (dragMode == DragMode.NOTE_MOVE) {
                        // Each move starts from the snapshot taken at the press, clamped by the
                        // operation to the pattern length.
                        CheezyPianoRollOperations.moveDrums(t, dragOriginalSteps, snappedDelta,
                                -laneDelta, project.patternLengthTicks(t));
                        if (selectedNoteIndex >= 0 && selectedNoteIndex < t.steps.size()) {
                            CheezyProject.Step primary = t.steps.get(selectedNoteIndex);
                            // The primary hit is previewed only when its lane changes, not on
                            // every pixel.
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
                // After a move or resize the track's pattern grows to cover its last note end.
                ensureMidiPatternCoversNotes(t); changed(); return true;
            }
            if (dragMode.name().startsWith("CLIP_")) {
                if (selectedClipIndex < 0 || selectedClipIndex >= project.clips.size()) return true;
                CheezyProject.Clip clip = project.clips.get(selectedClipIndex);
                int timelineW = Math.max(1, ew - Math.min(82, ew / 4) - 14);
                int ticksVisible = arrangerVisibleBars * project.barTicks();
                // Clip deltas use the arranger's ticks per pixel at the current zoom.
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
                    // Fades snap to sixteenths and are limited to half the clip's length.
                    int fade = snapDelta(delta);
                    clip.fadeInTicks = Math.max(0, Math.min(clip.lengthTicks / 2, fade));
                } else if (dragMode == DragMode.CLIP_FADE_OUT) {
                    int fade = snapDelta(delta);
                    // The fade-out delta is negated, so dragging left lengthens it.
                    clip.fadeOutTicks = Math.max(0, Math.min(clip.lengthTicks / 2, -fade));
                }
                changed(); return true;
            }
            if (dragMode == DragMode.PIANO_H_SCROLL) {
                // This first total is replaced below by one based on the drum pattern or project
                // length.
                int total = Math.max(pianoVisibleSteps, project.lengthTicks() / Math.max(1, project.ppq / 4));
                CheezyProject.Track t = selectedPianoTrack();
                boolean drums = t != null && t.type == CheezyProject.Type.DRUM;
                int keysW = drums ? Math.min(82, Math.max(62, ew / 5)) : 38;
                int totalTicks = drums ? project.patternLengthTicks(t) : project.lengthTicks();
                total = Math.max(pianoVisibleSteps, (totalTicks + Math.max(1, project.ppq / 4) -
                        1) / Math.max(1, project.ppq / 4));
                pianoStartStep = scrollbarValue(mx, ex + keysW, ew - keysW - 12, pianoVisibleSteps, total);
                return true;
            }
            if (dragMode == DragMode.PIANO_V_SCROLL) {
                CheezyProject.Track t = selectedPianoTrack();
                boolean drums = t != null && t.type == CheezyProject.Type.DRUM;
                int rows = drums ? Math.max(1, Math.min(DRUMS.length, (contentH - 60) / 12)) : pianoRows(contentH);
                int rowH = Math.max(6, (contentH - 60) / rows);
                int offset = scrollbarValue(my, contentY + 34, rows * rowH, rows, drums ? DRUMS.length : 128);
                // A melodic offset counts rows down from pitch 127, so the top note is 127 minus
                // it.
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
                arrangerRowOffset = scrollbarValue(my, contentY + 30, contentH - 44,
                        Math.max(1, (contentH - 44) / 30), project.tracks.size());
                return true;
            }
            if (dragMode == DragMode.CHANNEL_H_SCROLL) {
                CheezyProject.Track t = drumTrack();
                if (t == null) return true;
                int total = t.patternBars * t.stepsPerBar;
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
        // Computed before the reset below, so the release is reported as consumed when any drag
        // was under way.
        boolean consumed = !draggingEffectParam.isBlank() || dragMode != DragMode.NONE || draggingNoteIndex >= 0;
        if (dragMode == DragMode.PIANO_KEY_PREVIEW) stopHeldPreview();
        // A marquee click that never moved places a new note or drum hit
        if (dragMode == DragMode.NOTE_MARQUEE && !marqueeMoved && !marqueeAdditive
                && marqueePendingTick >= 0 && marqueePendingLane >= 0) {
            CheezyProject.Track t = selectedPianoTrack();
            if (t != null && t.type == CheezyProject.Type.DRUM) {
                String drum = CheezyDrumMap.name(marqueePendingLane);
                // A hit is placed only if none exists for that drum at exactly that tick.
                int found = findDrumAt(t, marqueePendingLane, marqueePendingTick, 0);
                if (found < 0) {
                    t.steps.add(new CheezyProject.Step(marqueePendingTick, drum, 100));
                    selectOnly(t.steps.size() - 1);
                    CheezyTransportEngine.previewDrum(project, t, drum, 100); changed();
                }
            } else if (t != null) {
                // A new note lasts one sixteenth with velocity 100 on channel 0, and the pattern
                // is widened if the note ends past it.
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
        // All drag state is reset whatever the mode, so the next press starts clean.
        draggingEffectParam = "";
        draggingNoteIndex = -1; dragOriginalNotes.clear(); dragOriginalSteps.clear();
        marqueePendingTick = -1; marqueePendingLane = -1; marqueeMoved = false;
        marqueeBaseSelection.clear(); draggingEffectIndex = -1; effectReordered = false;
        dragMode = DragMode.NONE;
        return consumed;
    }

    public boolean mouseClicked(double mx, double my, int button) {
        // An open overlay takes the click before any page handling.
        if (overlay != Overlay.NONE) return clickOverlay(mx, my, button);
        if (page == Page.STUDIO) {
            int outputW = Math.max(92, Math.min(160, w / 4));
            // The output button is tested before the studio handler, so it is not also read as a
            // toolbar click.
            if (hit(mx, my, x + w - outputW - 8, y + 7, outputW, 22)) { openSpeakerOutputs(); return true; }
        }
        if (page == Page.DRIVES) return clickDrives(mx, my);
        if (page == Page.PROJECTS) return clickProjects(mx, my, button);
        return clickStudio(mx, my, button);
    }

    private boolean clickDrives(double mx, double my) {
        // Outside the list viewport only the two footer buttons respond.
        if (my < y + 82 || my > y + h - 38) {
            if (hit(mx, my, x + 18, y + h - 31, 150, 21)) { openScratch(CheezyProject.empty()); return true; }
            if (hit(mx, my, x + w - 114, y + h - 31, 96, 21)) { loadDrives(); return true; }
            return false;
        }
        // Card positions repeat renderDrives: y + 86 is body top + 48, less the scroll offset.
        int cy = y + 86 - scroll;
        for (Drive drive : drives) {
            if (hit(mx, my, x + 18, cy, w - 36, 54)) {
                // Clicking a locked drive shows a message instead of opening it.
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
        // The footer lies below the list viewport; clicks there skip the card loop.
        if (my < y + 68 || my > y + h - 38) {
            int by = y + h - 31;
            if (hit(mx, my, x + 18, by, 64, 21)) { page = Page.DRIVES; scroll = 0; return true; }
            if (hit(mx, my, x + 88, by, 92, 21)) { create(CheezyProject.empty()); return true; }
        }
        int py = y + 73 - scroll;
        for (ProjectEntry entry : projects) {
            if (my >= y + 68 && my <= y + h - 38 && hit(mx, my, x + 18, py, w - 36, 44)) {
                // Right-click, or the × button, opens the delete confirmation instead of loading
                // the project.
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
            // CheezyMidiImporter.importSelected supplies the new project; any exception shows the
            // hint to pick a MIDI file first.
            try { create(CheezyMidiImporter.importSelected()); }
            catch (Exception error) { message(t("Sélectionnez d'abord un MIDI dans le dossier.", "Select a MIDI from the folder first.")); }
            return true;
        }
        if (hit(mx, my, x + 296, by, 92, 21)) { InstrumentMidiController.openMidiDirectory(); return true; }
        return false;
    }

    private void requestDelete(ProjectEntry entry) {
        pendingProjectDelete = entry;
        overlay = Overlay.DELETE_PROJECT;
    }

    private void deletePendingProject() {
        ProjectEntry entry = pendingProjectDelete;
        // Ignored while another request is pending.
        if (entry == null || loading) return;
        loading = true;
        CheezyApi.delete(entry.id, response -> {
            loading = false;
            if (!success(response)) {
                overlay = Overlay.NONE; pendingProjectDelete = null;
                message(error(response));
                return;
            }
            projects.removeIf(value -> value.id.equals(entry.id));
            // The drive list is fetched again after a deletion, so its usage figures are
            // refreshed.
            pendingProjectDelete = null; overlay = Overlay.NONE; driveReloadRequested = true;
            message(t("Projet supprimé.", "Project deleted."));
        });
    }

    private boolean clickStudio(double mx, double my, int button) {
        int top = y + 42;
        if (hit(mx, my, x + 8, top, 44, 22)) { toggleTransport(); return true; }
        if (hit(mx, my, x + 57, top, 44, 22)) { CheezyTransportEngine.setLooping(!CheezyTransportEngine.looping()); return true; }
        // Tempo changes by 1 BPM per click, between 40 and 300.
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
            // A published release asks for confirmation before unpublishing; publishing runs
            // directly.
            if (releasePublished) overlay = Overlay.UNPUBLISH_RELEASE;
            else publish();
            return true;
        }
        if (hit(mx, my, x + w - 66, top, 58, 22)) {
            CheezyTransportEngine.stop();
            speakerLive.disconnect("STUDIO_CLOSED");
            CheezyTransportEngine.useLocalOutput();
            // The project stays in memory; the page goes back to the project list for a drive
            // session and to the drive list for scratch.
            page = driveId.isBlank() ? Page.DRIVES : Page.PROJECTS;
            return true;
        }
        int tabsY = y + 70;
        int tabW = Math.max(58, Math.min(92, (w - 28) / 4));
        if (hit(mx, my, x + 8, tabsY, tabW, 22)) { editor = Editor.CHANNELS; return true; }
        if (hit(mx, my, x + 13 + tabW, tabsY, tabW, 22)) { editor = Editor.ARRANGER; return true; }
        if (hit(mx, my, x + 18 + tabW * 2, tabsY, tabW, 22)) { editor = Editor.PIANO; return true; }
        if (hit(mx, my, x + 23 + tabW * 3, tabsY, tabW, 22)) { editor = Editor.MIXER; return true; }

        int contentY = tabsY + 27;
        int contentH = h - (contentY - y) - 8;
        int sideW = Math.max(105, Math.min(145, w / 4));
        int rowY = contentY + 22;
        // Same loop bound as renderTracks, so only drawn rows are clickable.
        for (int i = 0; i < project.tracks.size() && rowY + 27 < contentY + contentH - 25; i++, rowY += 28) {
            // The × is inside the row, so it is tested before the row itself.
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
                // A MIDI track chosen while the sequencer tab is open switches to the piano roll,
                // since the rack shows only drum tracks.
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

    private boolean clickChannels(double mx, double my, int button, int ex, int ey, int ew, int eh) {
        CheezyProject.Track drums = drumTrack();
        if (drums == null) return false;
        if (ew > 300 && hit(mx, my, ex + ew - 254, ey + 3, 118, 16)) {
            // Unknown presets are first normalised to classic, so the cycle continues from the
            // first kit.
            drums.preset = next(DRUM_KITS, normalizedDrumKit(drums.preset));
            changed();
            return true;
        }
        if (hit(mx, my, ex + ew - 132, ey + 3, 58, 16)) {
            // Resolution cycles 8, 16, 32, 64 and back to 8; any other value jumps to 8.
            int nextResolution = drums.stepsPerBar == 8 ? 16
                : drums.stepsPerBar == 16 ? 32 : drums.stepsPerBar == 32 ? 64 : 8;
            requantizeDrumPattern(drums, nextResolution);
            // Requantizing replaces the step list, so the piano selection indices no longer apply
            // and are cleared.
            clearPianoSelection(); channelStartStep = 0;
            changed();
            return true;
        }
        if (hit(mx, my, ex + ew - 70, ey + 3, 62, 16)) {
            // Pattern length cycles 1, 2, 4, 8, 16 bars; any other value returns to 1.
            drums.patternBars = drums.patternBars == 1 ? 2
                : drums.patternBars == 2 ? 4 : drums.patternBars == 4 ? 8 : drums.patternBars == 8 ? 16 : 1;
            clearPianoSelection(); channelStartStep = 0;
            changed();
            return true;
        }
        int totalSteps = drums.patternBars * drums.stepsPerBar;
        int visibleSteps = Math.max(8, Math.min(totalSteps, Math.max(8, (ew - 92) / 11)));
        int nameW = Math.min(78, ew / 4);
        // The click geometry repeats renderChannels so each cell maps to the step it shows.
        int cellW = Math.max(5, (ew - nameW - 18) / visibleSteps);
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
                if (row >= DRUMS.length || step >= totalSteps) continue;
                int cx = ex + nameW + col * cellW;
                int cy = ey + 30 + vr * 19;
                if (hit(mx, my, cx, cy, cellW - 2, 14)) {
                    // Step to tick: step 5 at 16 steps per 384-tick bar is tick 120.
                    int tick = step * project.barTicks() / drums.stepsPerBar;
                    String drum = DRUMS[row];
                    // Clicking toggles: an exact tick and drum match removes that hit, and
                    // otherwise a new hit is added.
                    CheezyProject.Step found = drums.steps.stream()
                        .filter(value -> value.tick() == tick && value.drum().equals(drum)).findFirst().orElse(null);
                    if (found != null) drums.steps.remove(found);
                    else {
                        // Right-click adds an accented hit at velocity 127; a left click uses 100.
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
        CheezyTimelineTransform timeline = new CheezyTimelineTransform(
            timelineX, timelineW, arrangerStartTick, visibleTicks,
            Math.max(project.lengthTicks(), arrangerStartTick + visibleTicks));
        if (hit(mx, my, ex + 6, ey + eh - 23, Math.max(48, labelW - 12), 14)) {
            // Snap cycles BAR, SIXTEENTH, OFF.
            arrangerSnapMode = switch (arrangerSnapMode) {
                case BAR -> CheezyArrangerOperations.SnapMode.SIXTEENTH;
                case SIXTEENTH -> CheezyArrangerOperations.SnapMode.OFF;
                case OFF -> CheezyArrangerOperations.SnapMode.BAR;
            };
            return true;
        }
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
            // Zoom keeps the tick at the middle of the view fixed; zoomedStart computes the new
            // start from it.
            int oldVisible = visibleTicks;
            int anchor = arrangerStartTick + oldVisible / 2;
            arrangerVisibleBars = nextZoom(arrangerVisibleBars);
            int nextVisible = arrangerVisibleBars * project.barTicks();
            arrangerStartTick = CheezyTimelineTransform.zoomedStart(
                arrangerStartTick, oldVisible, nextVisible, anchor, project.lengthTicks());
            return true;
        }
        // The ruler only sets the edit cursor and seeks the transport.
        if (hit(mx, my, timelineX, ey + 20, timelineW, 10)) {
            editCursorTick = timeline.xToTick(mx);
            stopHeldPreview();
            CheezyTransportEngine.seek(project, editCursorTick); return true;
        }
        if (my < ey + 30) return false;
        // Rows are 30 px tall below the 30 px header, offset by the row scroll.
        int row = (int) ((my - (ey + 30)) / 30) + arrangerRowOffset;
        if (hit(mx, my, timelineX, ey + eh - 12, timelineW, 10)) {
            dragMode = DragMode.ARRANGER_H_SCROLL;
            return true;
        }
        if (hit(mx, my, ex + ew - 11, ey + 30, 10, eh - 44)) {
            dragMode = DragMode.ARRANGER_V_SCROLL;
            return true;
        }
        // Clicks in the footer, below the last track or outside the timeline do nothing.
        if (my >= ey + eh - 26 || row < 0 || row >= project.tracks.size() || mx < timelineX || mx > timelineX + timelineW) return false;
        CheezyProject.Track track = project.tracks.get(row);
        trackIndex = row;
        masterSelected = false;
        // The scan runs from the last clip down, so when clips overlap the one drawn last wins.
        for (int i = project.clips.size() - 1; i >= 0; i--) {
            CheezyProject.Clip clip = project.clips.get(i);
            if (!track.id.equals(clip.trackId)) continue;
            int cx = timeline.tickToX(clip.startTick);
            int cw = Math.max(5, timeline.tickToX(clip.startTick + clip.lengthTicks) - cx);
            if (hit(mx, my, cx, ey + 30 + (row - arrangerRowOffset) * 30 + 3, cw, 22)) {
                // Right-click on a clip deletes it and clears the clip selection.
                if (button == 1) {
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
                // The outer 5 px at each edge resize; the top 8 px set a fade-in on the left half
                // and a fade-out on the right half; the rest moves the clip.
                if (mx <= cx + 5) dragMode = DragMode.CLIP_RESIZE_LEFT;
                else if (mx >= cx + cw - 5) dragMode = DragMode.CLIP_RESIZE_RIGHT;
                else if (my <= ey + 30 + (row - arrangerRowOffset) * 30 + 8 && mx < cx + cw / 2) dragMode = DragMode.CLIP_FADE_IN;
                else if (my <= ey + 30 + (row - arrangerRowOffset) * 30 + 8)
                    dragMode = DragMode.CLIP_FADE_OUT;
                else dragMode = DragMode.CLIP_MOVE;
                return true;
            }
        }
        // A left click on empty timeline places an occurrence there, using the selected clip as
        // template when it belongs to the same track.
        if (button == 0) {
            int rawTick = timeline.xToTick(mx);
            editCursorTick = rawTick;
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
            // The new clip becomes selected when placeOccurrence returns one.
            if (clip != null) selectedClipIndex = project.clips.indexOf(clip);
            changed();
            return true;
        }
        return false;
    }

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
                // The export covers the whole project; an exception whose message is NO_MIDI_NOTES
                // gets its own hint.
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
            // Changing instrument resets the preset to that instrument's first preset.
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
        int stepTicks = Math.max(1, project.ppq / 4);
        int visibleTicks = pianoVisibleSteps * stepTicks;
        int totalTicks = drums ? project.patternLengthTicks(track) : project.lengthTicks();
        int gridW = Math.max(1, ew - keysW - 12);
        // Start clamping repeats renderPiano so the click maps match the drawn grid.
        int maxStart = Math.max(0, (totalTicks - visibleTicks + stepTicks - 1) / stepTicks);
        pianoStartStep = Math.max(0, Math.min(maxStart, pianoStartStep));
        CheezyTimelineTransform timeline = new CheezyTimelineTransform(ex + keysW, gridW, pianoStartStep * stepTicks, visibleTicks, totalTicks);
        // Compute visible rows before the body so scrollbars use consistent geometry.
        int rows = drums ? Math.max(1, Math.min(DRUMS.length, (eh - headerH - footerH - 4) / 12)) : pianoRows(eh);
        if (drums) pianoDrumRowOffset = Math.max(0, Math.min(DRUMS.length - rows, pianoDrumRowOffset));
        else clampPianoTop(rows);
        int rowH = Math.max(6, (eh - headerH - footerH - 4) / rows);

        // The scrollbars are tested before the ruler and the grid, so their strips never edit
        // notes.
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

        // The arrows page by one full view width.
        if (hit(mx, my, ex + 5, fy + 3, 20, 16)) { pianoStartStep = Math.max(0, pianoStartStep - pianoVisibleSteps); return true; }
        if (hit(mx, my, ex + 28, fy + 3, 20, 16)) { pianoStartStep = Math.min(maxPianoStart(), pianoStartStep + pianoVisibleSteps); return true; }
        if (hit(mx, my, ex + 51, fy + 3, 30, 16)) {
            // Octave down stops at a top note of 35, octave up at 127; drum buttons shift one
            // lane.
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
        int lane = drums ? row + pianoDrumRowOffset : pianoTopNote - row;
        // A left click on the key column starts a held preview that follows the pointer until
        // release.
        if (button == 0 && mx >= ex + 3 && mx < ex + keysW - 1) {
            beginPianoKeyPreview(track, lane);
            dragMode = DragMode.PIANO_KEY_PREVIEW;
            return true;
        }
        if (mx < ex + keysW || mx >= ex + keysW + gridW) return false;

        int rawTick = timeline.xToTick(mx);
        int grid = drums ? Math.max(1, project.barTicks() / Math.max(1, track.stepsPerBar)) : stepTicks;
        // The tick is snapped to the grid and kept within the last slot. On a 24-tick grid a raw
        // tick of 37 rounds to 48.
        int tick = Math.max(0, Math.min(Math.max(0, totalTicks - grid), Math.round(rawTick / (float) grid) * grid));
        // The edit cursor keeps the unsnapped tick.
        editCursorTick = rawTick;
        // Hit tolerance follows the visible horizontal scale.
        int hitTolerance = Math.max(1, (int) Math.ceil(2.0 * visibleTicks / gridW));
        // Drum hits are also found within a third of a step, since they are drawn one step wide.
        int foundIndex = drums ? findDrumAt(track, lane, rawTick, Math.max(hitTolerance, grid / 3)) : findNoteAt(track, lane, rawTick, hitTolerance);
        if (foundIndex >= 0) {
            if (button == 1) {
                // A right-click on a selected event deletes the whole selection,
                // not only the hovered event. Clicking an unselected event
                // deletes only that event.
                if (selectedNoteIndices.contains(foundIndex)) deleteSelectedEvents(track);
                else {
                    if (drums) track.steps.remove(foundIndex); else track.notes.remove(foundIndex);
                    clearPianoSelection();
                    changed();
                }
                return true;
            }
            // Shift adds the hit to the selection; a plain click on an already selected event
            // keeps the selection so it can be dragged as a group.
            boolean additive = class_437.method_25442();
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
                // The outer 4 px of a note resize it from that side; anywhere else moves it.
                dragMode = mx <= nx + 4 ? DragMode.NOTE_RESIZE_LEFT : mx >= nx + nw - 4 ? DragMode.NOTE_RESIZE_RIGHT : DragMode.NOTE_MOVE;
                heldPreviewPitch = found.note();
                CheezyTransportEngine.previewNote(project, track, found.note(), found.velocity());
            }
            return true;
        }
        // A left click on empty grid starts a marquee that remembers the snapped cell, so a click
        // without movement places an event on release.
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
        int stripW = Math.max(54, Math.min(78, tracksW / Math.max(1, Math.min(8, project.tracks.size()))));

        // Track strips; the master strip is handled separately below.
        int sx = ex + 7;
        for (int i = 0; i < project.tracks.size() && sx + stripW <= separatorX; i++, sx += stripW)
            if (hit(mx, my, sx, ey + 25, stripW - 4, stripH)) {
                trackIndex = i; masterSelected = false;
                CheezyProject.Track track = project.tracks.get(i);
                int meterH = Math.max(22, stripH - 68);
                if (my < ey + 52 + meterH) {
                    // Gain comes from the height inside the meter: the top is 1 and the bottom 0.
                    // With a 100 px meter, a click 25 px down gives 0.75.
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
            // On the master strip, the meter sets master gain and the area below toggles master
            // mute.
            if (my < ey + 52 + meterH)
                project.master.gain = Math.max(0F, Math.min(1F, (float) (1D - ((my - (ey + 52)) / meterH))));
            else project.master.muted = !project.master.muted;
            changed(); return true;
        }

        if (trackIndex < 0 || trackIndex >= project.tracks.size()) return false;
        CheezyProject.Track selected = project.tracks.get(trackIndex);
        int iy = ey + eh - inspectorH;
        // Pan moves 0.1 per click, between -1 and 1.
        if (!masterSelected && hit(mx, my, ex + 83, iy + 4, 20, 16)) { selected.pan = Math.max(-1F, selected.pan - .1F); changed(); return true; }
        if (!masterSelected && hit(mx, my, ex + 164, iy + 4, 20, 16)) { selected.pan = Math.min(1F, selected.pan + .1F); changed(); return true; }
        List<CheezyProject.Effect> effects = selectedEffects();
        int chipW = mixerEffectChipWidth(ew, effects.size()), fx = ex + 8;
        for (int i = 0; i < effects.size(); i++, fx += chipW + 3)
            if (hit(mx, my, fx, iy + 25, chipW, 16)) {
                // Right-click removes the effect; a left press starts a reorder drag, which
                // mouseReleased turns into opening the editor if the chip never moved.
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
        if (effects.size() < 8 && hit(mx, my, ex + ew - 43, iy + 23, 35, 16)) {
            overlay = Overlay.FX_PICKER; return true;
        }
        return false;
    }

    public boolean mouseScrolled(double mx, double my, double horizontalAmount, double amount) {
        if (overlay == Overlay.FX_EDITOR) {
            CheezyProject.Effect effect = selectedEffect();
            if (effect != null) {
                // The viewport height repeats the renderer's: top at +56 and bottom at oh - 31, so
                // oh - 87.
                int oh = Math.min(330, h - 18), viewportHeight = Math.max(20, oh - 68 - 19);
                int maximum = Math.max(0, effectEditorContentHeight(effect) - viewportHeight);
                // Each notch scrolls 18 px; a negative amount scrolls down.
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
                // Row counts here use h - 105 as an estimate of the editor height instead of the
                // layout's content height.
                int rows = Math.max(1, Math.min(DRUMS.length, (Math.max(52, h - 105) - 60) / 12));
                pianoDrumRowOffset = Math.max(0, Math.min(Math.max(0, DRUMS.length - rows),
                        pianoDrumRowOffset + (amount < 0 ? 1 : -1)));
            } else {
                int rows = pianoRows(Math.max(52, h - 105));
                // Plain wheel over melodic rows moves the top note 3 semitones per notch, keeping
                // it between rows - 1 and 127.
                pianoTopNote = Math.max(rows - 1, Math.min(127, pianoTopNote + (amount < 0 ? -3 : 3)));
            }
            return true;
        }
        if (page == Page.STUDIO && editor == Editor.CHANNELS) {
            CheezyProject.Track drums = drumTrack();
            if (drums == null) return true;
            if (class_437.method_25442() || Math.abs(horizontalAmount) > Math.abs(amount)) {
                // Horizontal or shifted scrolling moves the channel rack 4 steps per notch; plain
                // scrolling moves one drum row.
                channelStartStep = Math.max(0, Math.min(Math.max(0, drums.patternBars * drums.stepsPerBar - 8),
                        channelStartStep + (amount < 0 ? 4 : -4)));
            } else {
                channelRowOffset = Math.max(0, Math.min(DRUMS.length - 1,
                        channelRowOffset + (amount < 0 ? 1 : -1)));
            }
            return true;
        }
        if (page == Page.STUDIO && editor == Editor.ARRANGER) {
            if (class_437.method_25441()) {
                int sideW = Math.max(105, Math.min(145, w / 4)), ex = x + sideW + 14, ew = w - sideW - 22;
                int labelW = Math.min(82, ew / 4), timelineX = ex + labelW, timelineW = ew - labelW - 14;
                int oldVisible = arrangerVisibleBars * project.barTicks();
                CheezyTimelineTransform transform = new CheezyTimelineTransform(timelineX, timelineW,
                        arrangerStartTick, oldVisible, Math.max(project.lengthTicks(), arrangerStartTick + oldVisible));
                // Arranger zoom keeps the tick under the pointer in place.
                int anchor = transform.xToTick(mx);
                int index = 0;
                for (int i = 0; i < ZOOM_BARS.length; i++) if (ZOOM_BARS[i] == arrangerVisibleBars) index = i;
                index = Math.max(0, Math.min(ZOOM_BARS.length - 1, index + (amount < 0 ? 1 : -1)));
                arrangerVisibleBars = ZOOM_BARS[index];
                int nextVisible = arrangerVisibleBars * project.barTicks();
                arrangerStartTick = CheezyTimelineTransform.zoomedStart(arrangerStartTick, oldVisible,
                        nextVisible, anchor, project.lengthTicks());
            } else if (class_437.method_25442() || Math.abs(horizontalAmount) > Math.abs(amount)) {
                // Panning moves the arranger by one bar per notch.
                arrangerStartTick = Math.max(0, Math.min(Math.max(0, project.lengthTicks() - arrangerVisibleBars * project.barTicks()),
                        arrangerStartTick + (amount < 0 ? project.barTicks() : -project.barTicks())));
            } else {
                arrangerRowOffset = Math.max(0, Math.min(Math.max(0, project.tracks.size() - 1), arrangerRowOffset + (amount < 0 ? 1 : -1)));
            }
            return true;
        }
        if (page == Page.DRIVES) {
            int viewport = Math.max(1, h - 38 - (y + 82));
            scroll = Math.max(0, Math.min(Math.max(0, drives.size() * 62 - viewport), scroll + (amount < 0 ? 36 : -36)));
        } else if (page == Page.PROJECTS) {
            int viewport = Math.max(1, h - 38 - (y + 68));
            scroll = Math.max(0, Math.min(Math.max(0, projects.size() * 51 - viewport), scroll + (amount < 0 ? 36 : -36)));
        }
        return true;
    }

    /**
     * Passes a zero pointer position and no horizontal amount, so only the vertical amount drives
     * the branches above.
     */
    public boolean mouseScrolled(double amount) {
        return mouseScrolled(0, 0, 0, amount);
    }

    public boolean keyPressed(int keyCode, int modifiers) {
        if (overlay != Overlay.NONE) {
            // While an overlay is open every key is consumed; only the save overlay reads Enter
            // and Backspace.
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
            // Escape closes any overlay and stops slider and title editing.
            if (keyCode == GLFW.GLFW_KEY_ESCAPE) { overlay = Overlay.NONE; draggingEffectParam = ""; titleEditing = false; }
            return true;
        }
        if (page != Page.STUDIO) return false;
        if (keyCode == GLFW.GLFW_KEY_SPACE) { toggleTransport(); return true; }
        boolean saveShortcut = (modifiers & GLFW.GLFW_MOD_CONTROL) != 0 && keyCode == GLFW.GLFW_KEY_S;
        if (saveShortcut) { requestNamedSave(); return true; }
        // Command on macOS counts as Control for the piano shortcuts, but the save shortcut checks
        // only Control.
        boolean ctrlDown = (modifiers & (GLFW.GLFW_MOD_CONTROL | GLFW.GLFW_MOD_SUPER)) != 0;
        if (editor == Editor.PIANO) {
            CheezyProject.Track track = selectedPianoTrack();
            if (track != null && ctrlDown && keyCode == GLFW.GLFW_KEY_A) {
                clearPianoSelection();
                int count = track.type == CheezyProject.Type.DRUM ? track.steps.size() : track.notes.size();
                // Select-all marks every event and makes the last one primary.
                for (int i = 0; i < count; i++) selectedNoteIndices.add(i);
                selectedNoteIndex = count - 1;
                return true;
            }
            if (track != null && ctrlDown && keyCode == GLFW.GLFW_KEY_C) { copySelectedEvents(track); return true; }
            if (track != null && ctrlDown && keyCode == GLFW.GLFW_KEY_X) {
                // Cut copies first, because deletion clears the selection.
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
        // F2 edits project.name in place without the save overlay; Enter ends that editing and
        // marks the project changed.
        if (keyCode == GLFW.GLFW_KEY_F2) { titleEditing = true; message(t("Saisissez le nom puis Entrée.", "Type the name, then Enter.")); return true; }
        if (titleEditing && keyCode == GLFW.GLFW_KEY_ENTER) { titleEditing = false; changed(); return true; }
        if (titleEditing && keyCode == GLFW.GLFW_KEY_BACKSPACE && !project.name.isEmpty()) {
            project.name = project.name.substring(0, project.name.length() - 1); changed(); return true;
        }
        return false;
    }

    public boolean charTyped(char chr) {
        // The section sign is refused, as are control characters; both title paths stop at 64
        // characters.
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
        // Without a validated session, the request is kept so tick retries later.
        if (!SessionManager.isValidated()) { driveReloadRequested = true; return; }
        loading = true; driveReloadRequested = false; lastDriveLoadAt = System.currentTimeMillis();
        CheezyApi.drives(response -> {
            loading = false;
            // A failure keeps the reload requested, so tick retries after the 750 ms gap.
            if (!success(response)) { driveReloadRequested = true; message(error(response)); return; }
            List<Drive> fresh = new ArrayList<>();
            for (JsonElement value : array(response, "drives")) {
                JsonObject object = value.getAsJsonObject();
                fresh.add(new Drive(str(object, "instance_id"), str(object, "name"), str(object, "name_en"),
                        integer(object, "capacity_gb"), integer(object, "used_gb"), integer(object, "free_gb"),
                        object.has("locked") && object.get("locked").getAsBoolean()));
            }
            // The list is replaced only after every entry is parsed, and the scroll resets to the
            // top.
            drives.clear(); drives.addAll(fresh); scroll = 0;
        });
    }

    private void selectDrive(String id) {
        // The page switches before the response so the user sees the loading state; a failure
        // returns to the drive list.
        driveId = id; loading = true; projects.clear(); scroll = 0; page = Page.PROJECTS;
        CheezyApi.projects(id, response -> {
            loading = false;
            if (!success(response)) { message(error(response)); page = Page.DRIVES; return; }
            for (JsonElement value : array(response, "projects")) {
                JsonObject object = value.getAsJsonObject();
                projects.add(new ProjectEntry(str(object, "project_id"), str(object, "name"),
                        decimal(object, "bpm"), integer(object, "bars"), integer(object, "revision")));
            }
            // Projects are sorted by lower-case name.
            projects.sort(Comparator.comparing(entry -> entry.name.toLowerCase(Locale.ROOT)));
        });
    }

    private void create(CheezyProject value) {
        // With no drive open, the project opens as an unsaved scratch session.
        if (driveId.isBlank()) { openScratch(value); return; }
        loading = true;
        CheezyApi.create(driveId, value, response -> {
            loading = false;
            if (!success(response)) { message(error(response)); return; }
            // A created project opens directly in the studio.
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
     * A null entry is ignored, leaving the current project in place.
     */
    private void applyEntry(JsonObject entry) {
        if (entry == null) return;
        projectId = str(entry, "project_id"); driveId = str(entry, "drive_instance_id");
        // The previous selection, edit cursor, held preview and render indexes all refer to the
        // old project, so each is reset below.
        revision = integer(entry, "revision"); project = CheezyProject.fromJson(entry.getAsJsonObject("project"));
        clearPianoSelection();
        editCursorTick = -1;
        stopHeldPreview();
        invalidateRenderIndexes();
        if (entry.has("release") && entry.get("release").isJsonObject()) applyRelease(entry.getAsJsonObject("release"));
        else { releaseId = ""; releasePublished = false; }
        // The track index is clamped to the new project's tracks, and to 0 when it has none.
        trackIndex = Math.min(trackIndex, Math.max(0, project.tracks.size() - 1));
        alignEditorWithSelectedTrack();
        dirty = false;
    }

    private void openScratch(CheezyProject value) {
        // Clears every link to a stored project and release, so saving and publishing are refused
        // in this session.
        project = value; driveId = ""; projectId = ""; releaseId=""; releasePublished=false; clearPianoSelection(); editCursorTick=-1; stopHeldPreview(); invalidateRenderIndexes(); revision = 0; dirty = false; trackIndex = 0; alignEditorWithSelectedTrack();
        page = Page.STUDIO;
        message(t("Session temporaire : sauvegarde désactivée.", "Scratch session: saving is disabled."));
    }

    private void openSpeakerOutputs() {
        overlay = Overlay.SPEAKER_OUTPUT;
        speakerOutputsLoading = true;
        speakerOutputs.clear();
        // The list is cleared first, so only the fresh response is shown.
        CheezySpeakerLiveClient.loadOutputs(outputs -> {
            speakerOutputsLoading = false;
            for (JsonElement element : outputs)
                if (element.isJsonObject()) speakerOutputs.add(element.getAsJsonObject().deepCopy());
        });
    }

    private void connectSpeakerOutput(String speakerId) {
        if (speakerId == null || speakerId.isBlank() || speakerSwitching) return;
        // Choosing the speaker already connected just closes the overlay.
        if (speakerLive.isConnected() && speakerId.equals(speakerLive.speakerId())) {
            overlay = Overlay.NONE;
            return;
        }
        // A current speaker is released first, through the local output path.
        if (speakerLive.isConnected()) switchToLocalOutput();
        speakerSwitching = true;
        speakerLive.connect(speakerId, project.name, response -> {
            speakerSwitching = false;
            if (!success(response)) {
                message(speakerLiveError(response));
                return;
            }
            // The playhead and playing state are captured so playback resumes at the same tick on
            // the new output.
            boolean wasPlaying = CheezyTransportEngine.isPlaying();
            int playhead = CheezyTransportEngine.currentTick();
            stopHeldPreview();
            CheezyTransportEngine.stop();
            CheezyTransportEngine.setAudioOutput(speakerLive);
            // MusicApp's own speaker link is dropped once this studio takes the speaker.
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
        // Playback resumes from the captured tick if it was running; otherwise the transport only
        // seeks there.
        if (wasPlaying) CheezyTransportEngine.play(project, playhead);
        else CheezyTransportEngine.seek(project, playhead);
        message(t("Sortie locale restaurée.", "Local output restored."));
    }

    private static String speakerLiveError(JsonObject response) {
        // A null response is reported as NETWORK_ERROR; unknown codes are shown raw after a
        // generic prefix.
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
     * project, revision and dirty state; when the project was edited while the request was pending,
     * only the revision is taken and the edits stay dirty. A failure waits 5 s before the autosave
     * tries again.
     */
    private void save(boolean explicit) {
        // Without a stored project an autosave returns silently and only an explicit save explains
        // why.
        if (projectId.isBlank()) { if (explicit) message(t("Insérez une clé USB pour sauvegarder.", "Insert a USB drive to save.")); return; }
        if (loading) return;
        loading = true;
        // changed() moves dirtySince, so a different value in the callback means edits arrived
        // after this request was sent.
        long sentDirtySince = dirtySince;
        CheezyApi.save(projectId, revision, project, response -> {
            loading = false;
            if (!success(response)) { dirtySince = System.currentTimeMillis(); message(error(response)); return; }
            if (dirty && dirtySince != sentDirtySince) {
                JsonObject entry = response.getAsJsonObject("entry");
                // Only the revision is taken, so the next save carries the server's newest
                // revision while the local edits stay dirty.
                if (entry != null) revision = integer(entry, "revision");
            } else applyEntry(response.getAsJsonObject("entry"));
            if (explicit) message(t("Projet sauvegardé.", "Project saved."));
        });
    }

    private void requestNamedSave() {
        if (projectId.isBlank()) { message(t("Insérez une clé USB pour sauvegarder.", "Insert a USB drive to save.")); return; }
        // The dialog starts from the current project name.
        titleBuffer = project.name == null ? "" : project.name;
        titleEditing = true;
        overlay = Overlay.SAVE_TITLE;
    }

    private void confirmNamedSave() {
        // Whitespace is trimmed and section signs removed before the emptiness check.
        String clean = titleBuffer == null ? "" : titleBuffer.trim().replace("§", "");
        if (clean.isBlank()) { message(t("Le titre ne peut pas être vide.", "The title cannot be empty.")); return; }
        // Titles longer than 64 characters are cut to 64.
        project.name = clean.length() > 64 ? clean.substring(0, 64) : clean;
        titleEditing = false;
        overlay = Overlay.NONE;
        // changed() runs before save so the saved data carries the new name.
        changed();
        save(true);
    }

    private void deletePendingTrack() {
        // An out-of-range index only closes the overlay.
        if (pendingTrackDelete < 0 || pendingTrackDelete >= project.tracks.size()) { overlay = Overlay.NONE; return; }
        CheezyProject.Track removed = project.tracks.remove(pendingTrackDelete);
        // Clips pointing at the removed track are deleted with it.
        project.clips.removeIf(clip -> removed.id.equals(clip.trackId));
        // The selection moves to the nearest remaining track, and to 0 when none remain.
        trackIndex = Math.max(0, Math.min(trackIndex, project.tracks.size() - 1));
        clearPianoSelection(); selectedClipIndex = -1; pendingTrackDelete = -1; overlay = Overlay.NONE;
        alignEditorWithSelectedTrack();
        // Live playback is refreshed at once instead of waiting for the delayed refresh from
        // changed().
        CheezyTransportEngine.refreshLive(project);
        changed();
    }

    private void publish() {
        if (projectId.isBlank()) { message(t("Sauvegardez d'abord sur une clé USB.", "Save to a USB drive first.")); return; }
        // The publish call is wrapped so it can run right away or after a save.
        Runnable action = () -> CheezyApi.publish(projectId, project.name, "PUBLIC", response -> {
            if (!success(response)) { message(error(response)); return; }
            if (response.has("release") && response.get("release").isJsonObject()) applyRelease(response.getAsJsonObject("release"));
            // The success message depends on the approved_artist flag of the returned release.
            boolean approved = response.has("release") && response.get("release").isJsonObject() && response.getAsJsonObject("release").has("approved_artist") && response.getAsJsonObject("release").get("approved_artist").getAsBoolean();
            message(approved ? t("Publication envoyée sur Cheezer.", "Published to Cheezer.") : t("Publication sauvegardée. Elle apparaîtra après validation Artiste Cheezer.", "Release saved. It will appear after Cheezer Artist approval."));
        });
        // Unsaved edits are saved first, and publishing runs only if that save succeeds.
        if (dirty) {
            loading = true;
            CheezyApi.save(projectId, revision, project, response -> { loading = false; if (!success(response)) { message(error(response)); return; } applyEntry(response.getAsJsonObject("entry")); action.run(); });
        } else action.run();
    }

    private void applyRelease(JsonObject release) { releaseId = str(release, "release_id"); releasePublished = release.has("published") && release.get("published").getAsBoolean(); }

    private void unpublish() {
        // Without a release id, or while a request is pending, the overlay just closes.
        if (releaseId.isBlank() || loading) { overlay = Overlay.NONE; return; }
        loading = true;
        CheezyApi.setPublished(releaseId, false, response -> {
            loading = false; overlay = Overlay.NONE;
            if (!success(response)) { message(error(response)); return; }
            // When the response has no release object, the release is marked unpublished locally.
            if (response.has("release") && response.get("release").isJsonObject()) applyRelease(response.getAsJsonObject("release")); else releasePublished=false;
            message(t("Morceau dépublié. Le projet et ses statistiques sont conservés.", "Track unpublished. The project and its statistics are preserved."));
        });
    }

    private void addMidi() {
        // Projects hold at most 32 tracks; further add clicks do nothing.
        if (project.tracks.size() >= 32) return;
        CheezyProject.Track track = new CheezyProject.Track();
        track.name = "Instrument " + project.tracks.size(); track.type = CheezyProject.Type.MIDI;
        // The instrument is picked from the low bits of System.nanoTime, masked to non-negative
        // before the modulo.
        track.instrument = INSTRUMENTS[(int) (System.nanoTime() & Integer.MAX_VALUE) % INSTRUMENTS.length];
        // New melodic tracks span the project's bar count.
        track.preset = presetsFor(track.instrument)[0]; track.patternBars = project.bars;
        project.tracks.add(track); addDefaultClip(track); trackIndex = project.tracks.size() - 1; editor = Editor.PIANO; changed();
    }

    private void addDrum() {
        if (project.tracks.size() >= 32) return;
        CheezyProject.Track track = new CheezyProject.Track();
        track.name = "Drums " + project.tracks.size(); track.type = CheezyProject.Type.DRUM;
        // New drum tracks start as a one-bar, 16-step pattern with the first VelneZa kit.
        track.patternBars = 1; track.stepsPerBar = 16; track.preset = "velneza_drums_1";
        project.tracks.add(track); addDefaultClip(track); trackIndex = project.tracks.size() - 1; editor = Editor.CHANNELS; changed();
    }

    private void addDefaultClip(CheezyProject.Track track) {
        CheezyProject.Clip clip = new CheezyProject.Clip();
        // Each new track gets one clip spanning the whole project; only drum clips loop.
        clip.trackId = track.id; clip.name = track.name; clip.lengthTicks = project.lengthTicks();
        clip.loop = track.type == CheezyProject.Type.DRUM;
        project.clips.add(clip);
    }

    /**
     * Every edit path ends here: indexes are invalidated, the autosave timer restarts and a live
     * refresh is scheduled 65 ms ahead while playing.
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
    private void alignEditorWithSelectedTrack() { CheezyProject.Track track=selectedTrack(); if(track==null) return; if(track.type==CheezyProject.Type.MIDI&&editor==Editor.CHANNELS) editor=Editor.PIANO; }
    /**
     * Returns null when no track is selected and the master is not chosen; callers check for null.
     */
    private List<CheezyProject.Effect> selectedEffects() { CheezyProject.Track t=selectedTrack(); return masterSelected?project.master.effects:(t==null?null:t.effects); }
    /**
     * The step is converted to a tick with the track's own resolution and looked up in the index.
     */
    private boolean drumOn(int drum, int step) { CheezyProject.Track t = drumTrack(); if (t == null) return false; ensureDrumRenderIndex(t); int tick=step*project.barTicks()/Math.max(1,t.stepsPerBar); return drumRenderIndex.contains(drumKey(tick, drum)); }

    private void ensureDrumRenderIndex(CheezyProject.Track t) {
        int bar = project.barTicks();
        // The index is rebuilt when marked dirty, when another drum track is shown, or when the
        // bar length changed.
        if (!drumRenderIndexDirty && indexedDrumTrack == t && indexedDrumBarTicks == bar) return;
        drumRenderIndex.clear();
        for (CheezyProject.Step step : t.steps) {
            // Steps whose drum name is not in DRUMS are left out.
            int drum = drumIndex(step.drum());
            if (drum >= 0) drumRenderIndex.add(drumKey(step.tick(), drum));
        }
        indexedDrumTrack = t; indexedDrumBarTicks = bar; drumRenderIndexDirty = false;
    }

    private void ensureClipRenderIndex() {
        // The clip index is rebuilt only after an edit or a project load.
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

    private void requantizeDrumPattern(CheezyProject.Track track, int nextResolution) {
        // The resolution is passed through normalizedSteps before it is used.
        int safeResolution = CheezyProject.normalizedSteps(nextResolution);
        int grid = Math.max(1, project.barTicks() / safeResolution);
        int patternLength = Math.max(grid, Math.max(1, track.patternBars) * project.barTicks());
        List<CheezyProject.Step> quantized = new ArrayList<>();
        for (CheezyProject.Step step : track.steps) {
            // Each hit moves to the nearest grid tick within the pattern: tick 30 on a 24-tick
            // grid becomes 24, and a late hit is held at the last slot.
            int tick = Math.max(0, Math.min(patternLength - grid,
                    Math.round((float) step.tick() / grid) * grid));
            int existing = -1;
            // Hits that collapse onto the same tick and drum are merged.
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
        // The new resolution is set after the steps are rebuilt.
        track.stepsPerBar = safeResolution;
    }

    /**
     * These values match each Param fallback in paramsFor, so a reset effect shows the same values
     * as an effect with missing keys.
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
                // Every EQ band starts at its default frequency, 0 dB gain and Q 1.
                for (int i = 0; i < 8; i++) { effect.params.addProperty("b" + (i + 1) + "_freq", frequencies[i]); effect.params.addProperty("b" + (i + 1) + "_gain", 0); effect.params.addProperty("b" + (i + 1) + "_q", 1); }
                effect.params.addProperty("output", 1.0);
            }
            case "LIMITER" -> effect.params.addProperty("ceiling", 0.92);
            default -> {}
        }
        return effect;
    }

    private CheezyProject.Effect selectedEffect() {
        List<CheezyProject.Effect> effects = selectedEffects();
        return effects == null || effectIndex < 0 || effectIndex >= effects.size()
                ? null : effects.get(effectIndex);
    }

    private List<Param> paramsFor(String type) {
        // The type is upper-cased, so a stored lower-case type still gets its sliders; unknown
        // types get none.
        return switch (String.valueOf(type).toUpperCase(java.util.Locale.ROOT)) {
            case "REVERB_SHORT" -> List.of(new Param("Mix", "mix", 0, 1, .18f), new Param("Tail", "tail", .05f, .8f, .22f));
            case "REVERB_LONG" -> List.of(new Param("Mix", "mix", 0, 1, .35f), new Param("Tail", "tail", .15f, 1f, .55f));
            case "DELAY" -> List.of(new Param("Beats", "beats", .125f, 4, .5f), new Param("Feedback", "feedback", 0, .85f, .35f), new Param("Mix", "mix", 0, .8f, .25f), new Param("Repeats", "repeats", 1, 4, 2));
            case "COMPRESSOR" -> List.of(new Param("Threshold", "threshold", .1f, 1, .72f), new Param("Ratio", "ratio", 1, 20, 4), new Param("Make-up", "makeup", .5f, 1.5f, 1));
            case "FET76" -> List.of(new Param("Input", "input", .25f, 2.5f, 1), new Param("Output", "output", .25f, 2f, 1), new Param("Threshold", "threshold", .08f, 1, .62f), new Param("Attack", "attack", .02f, 1, .20f), new Param("Release", "release", .02f, 1, .35f), new Param("Ratio", "ratio", 4, 20, 4), new Param("Mix", "mix", 0, 1, 1));
            case "PARAMETRIC_EQ" -> {
                float[] frequencies = {60f, 120f, 300f, 700f, 1_600f, 3_500f, 8_000f, 16_000f};
                // Only the selected band's three sliders are listed, followed by the shared output
                // gain.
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

    private static float effectValue(CheezyProject.Effect effect, Param param) {
        try {
            // A missing key or a value that cannot be read as a float both fall back to the
            // parameter default.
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

    private void setEffectParam(CheezyProject.Effect effect, Param param, double mouseX, int sliderX, int sliderW) {
        // The pointer is turned into a 0-to-1 ratio along the slider. 50 px into a 200 px slider
        // is 0.25, so a COMPRESSOR ratio of 1 to 20 gives 5.75.
        float ratio = (float) Math.max(0, Math.min(1, (mouseX - sliderX) / Math.max(1.0, sliderW)));
        float value = param.min() + ratio * (param.max() - param.min());
        // Repeats and ratio are whole numbers, so the 5.75 above is stored as 6.
        if ("repeats".equals(param.key()) || "ratio".equals(param.key())) {
            value = Math.round(value);
        }
        effect.params.addProperty(param.key(), value);
        changed();
    }

    private static void resetEffect(CheezyProject.Effect effect) {
        CheezyProject.Effect defaults = defaultEffect(effect.type);
        // Existing keys are cleared first so values that are not defaults do not survive the
        // reset; the defaults are deep-copied in.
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

    private static String formatParam(float value) {
        // Values within 0.001 of an integer print without decimals, so 3.9996 shows as 4; others
        // show two decimals, such as 0.25.
        return Math.abs(value - Math.round(value)) < .001f
                ? Integer.toString(Math.round(value)) : String.format(java.util.Locale.ROOT, "%.2f", value);
    }

    private void importMidi(boolean replace) {
        List<Path> files = InstrumentMidiController.midiFiles();
        // A stale or missing selection posts a message instead of importing.
        if (files.isEmpty() || midiFileIndex < 0 || midiFileIndex >= files.size()) {
            message(t("Aucun fichier MIDI sélectionné.", "No MIDI file selected.")); return;
        }
        try {
            CheezyProject imported = CheezyMidiImporter.importFile(files.get(midiFileIndex));
            // Bars only grow, so an import never shortens the project; the loop end follows the
            // new length.
            if (midiAdoptTempo) { project.bpm = imported.bpm; project.numerator = imported.numerator; project.denominator = imported.denominator; project.bars = Math.max(project.bars, imported.bars); project.loopEndTick = project.lengthTicks(); }
            List<CheezyProject.Track> importedMidi = imported.tracks.stream().filter(value -> value.type == CheezyProject.Type.MIDI).toList();
            // Throwing here sends a file without notes to the generic invalid-MIDI message.
            if (importedMidi.isEmpty()) throw new IllegalArgumentException("NO_MIDI_NOTES");
            // Replace removes the selected MIDI track and its clips and inserts the imported
            // tracks at its position; with no MIDI track selected they are appended.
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
                    // Insertion is capped at the list size and stops at the 32-track limit.
                    if (project.tracks.size() >= 32) break; value.patternBars = project.bars; project.tracks.add(Math.min(insert++, project.tracks.size()), value); addDefaultClip(value);
                }
                trackIndex = Math.max(0, Math.min(project.tracks.size() - 1, index < 0 ? project.tracks.size() - 1 : index));
            } else {
                // Add appends every imported track up to the limit and selects the last one added.
                for (CheezyProject.Track value : importedMidi) { if (project.tracks.size() >= 32) break; value.patternBars = project.bars; project.tracks.add(value); addDefaultClip(value); trackIndex = project.tracks.size() - 1; }
            }
            clearPianoSelection(); pianoStartStep = 0; overlay = Overlay.NONE; changed();
            message(t("MIDI importé avec les vélocités de chaque note.", "MIDI imported with per-note velocities."));
        } catch (Exception error) { message(t("MIDI invalide ou trop volumineux.", "Invalid or oversized MIDI.")); }
    }

    /**
     * Content length in steps, rounded up, minus the visible steps. For a 1536-tick project at 24
     * ticks per step with 16 visible, the last start is 48.
     */
    private int maxPianoStart() {
        CheezyProject.Track track = selectedPianoTrack();
        int total = track != null && track.type == CheezyProject.Type.DRUM
                ? project.patternLengthTicks(track) : project.lengthTicks();
        return Math.max(0,
                (total + Math.max(1, project.ppq / 4) - 1) / Math.max(1, project.ppq / 4)
                        - pianoVisibleSteps);
    }

    private int pianoRows(int editorHeight) {
        // At least 48 px of rows are assumed. For a 200 px editor, 140 / 6 = 23 rows fit, so the
        // default of 16 is kept; a 100 px editor gets 8.
        int available = Math.max(48, editorHeight - 60);
        int maxByHeight = Math.max(8, Math.min(48, available / 6));
        return Math.max(8, Math.min(pianoVisibleRows, maxByHeight));
    }

    private void clampPianoTop(int rows) {
        // The top note stays between rows - 1 and 127, so every visible row shows a valid pitch.
        pianoTopNote = Math.max(Math.max(0, rows - 1), Math.min(127, pianoTopNote));
    }

    private void zoomPianoRows(int direction) {
        int[] options = {8, 12, 16, 20, 24, 32, 40, 48};
        int oldRows = pianoVisibleRows;
        int index = 0;
        for (int i = 0; i < options.length; i++) {
            // The current count snaps to the nearest option before stepping, so values between
            // options still zoom.
            if (Math.abs(options[i] - oldRows) < Math.abs(options[index] - oldRows)) index = i;
        }
        int next = options[Math.max(0, Math.min(options.length - 1, index + Integer.signum(direction)))];
        if (next == oldRows) return;
        // The centre pitch is kept while the row count changes.
        int centre = pianoTopNote - oldRows / 2;
        pianoVisibleRows = next;
        pianoTopNote = centre + next / 2;
        clampPianoTop(pianoRows(Math.max(52, h - 105)));
    }

    private void zoomPianoTimeline(int direction) {
        int stepsPerBar = sixteenthStepsPerBar();
        int oldSteps = Math.max(1, pianoVisibleSteps);
        // The current width is read as the nearest whole bar count and then stepped one zoom
        // entry.
        int oldBars = Math.max(1, Math.round((float) oldSteps / stepsPerBar));
        int index = 0;
        for (int i = 0; i < ZOOM_BARS.length; i++) {
            if (Math.abs(ZOOM_BARS[i] - oldBars) < Math.abs(ZOOM_BARS[index] - oldBars)) index = i;
        }
        int nextIndex = Math.max(0, Math.min(ZOOM_BARS.length - 1, index + Integer.signum(direction)));
        int nextSteps = Math.max(1, ZOOM_BARS[nextIndex] * stepsPerBar);
        if (nextSteps == oldSteps) return;
        // The centre step is kept while zooming, then clamped to the new last start.
        int centre = pianoStartStep + oldSteps / 2;
        pianoVisibleSteps = nextSteps;
        pianoStartStep = Math.max(0, Math.min(maxPianoStart(), centre - nextSteps / 2));
    }

    private int overlayWidth() {
        // The effect editor is the wide overlay, 520 px at most; all others are 360 px at most.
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

    private int sixteenthStepsPerBar() {
        // Sixteenth steps per bar: a 384-tick bar at ppq 96 gives 16, and a 3/4 bar of 288 ticks
        // gives 12.
        return Math.max(1, Math.round((float) project.barTicks()
                / Math.max(1, project.ppq / 4)));
    }

    private void adjustSelectedClipBars(int delta) {
        if (selectedClipIndex < 0 || selectedClipIndex >= project.clips.size()) return;
        CheezyProject.Clip clip = project.clips.get(selectedClipIndex);
        // The current length is rounded to whole bars, at least 1, then moved by the delta within
        // 1 to 512 bars.
        int currentBars = Math.max(1, (int) Math.round((double) clip.lengthTicks / Math.max(1, project.barTicks())));
        int nextBars = Math.max(1, Math.min(512, currentBars + delta));
        int requestedLength = nextBars * project.barTicks();
        CheezyArrangerOperations.resizeRight(project, clip, requestedLength);
        changed();
    }

    private String formatBars(int ticks) {
        // 768 ticks at 384 per bar prints "2"; 576 prints "1.50".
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

    private void cyclePianoZoom() {
        // Zoom moves to the next ZOOM_BARS entry, wrapping from 32 back to 1, and the start is
        // pulled back if it is now past the end.
        int bars = Math.max(1, Math.round((float) pianoVisibleSteps / sixteenthStepsPerBar()));
        pianoVisibleSteps = Math.max(1, nextZoom(bars) * sixteenthStepsPerBar());
        pianoStartStep = Math.min(pianoStartStep, maxPianoStart());
    }

    private static int findNoteAt(CheezyProject.Track track, int pitch, int tick, int tolerance) {
        // The scan runs from the last note, so the note drawn on top is found first. The tolerance
        // widens the note at both ends.
        for (int i = track.notes.size() - 1; i >= 0; i--) {
            CheezyProject.Note note = track.notes.get(i);
            if (note.note() == pitch && tick >= note.tick() - tolerance && tick < note.tick() + note.duration() + tolerance) return i;
        }
        return -1;
    }

    private int snapDelta(int delta) {
        // Snaps to sixteenths: on a 24-tick grid a delta of 35 becomes 24.
        int grid = Math.max(1, project.ppq / 4);
        return Math.round((float) delta / grid) * grid;
    }

    private static int nextZoom(int current) {
        // An unknown current value restarts the cycle at 4.
        for (int i = 0; i < ZOOM_BARS.length; i++) if (ZOOM_BARS[i] == current) return ZOOM_BARS[(i + 1) % ZOOM_BARS.length];
        return 4;
    }

    private static int scrollbarValue(double pointer, int start, int size, int visible, int total) {
        if (total <= visible) return 0;
        // The thumb is proportional to visible / total, at least 12 px. For 200 px, 16 visible of
        // 64 it is 50 px.
        int thumb = Math.max(12, Math.round((float) (size * visible) / total));
        // The thumb centre follows the pointer: a pointer 100 px in gives (100 - 25) / 150 = 0.5,
        // so offset 24 of the 48 possible.
        double ratio = Math.max(0, Math.min(1, (pointer - start - thumb / 2d) / Math.max(1, size - thumb)));
        return Math.max(0, Math.min(total - visible, (int) Math.round(ratio * (total - visible))));
    }

    private static int mixerEffectChipWidth(int editorWidth, int count) {
        // For ew 400 and 3 chips: 338 px available, (338 - 6) / 3 = 110, capped at 46 px; the
        // minimum width is 12 px.
        int available = Math.max(40, editorWidth - 62);
        return Math.max(12, Math.min(46, (available - Math.max(0, count - 1) * 3) / Math.max(1, count)));
    }

    private int effectEditorContentHeight(CheezyProject.Effect effect) {
        int params = paramsFor(effect.type).size() * 24;
        // Each slider adds 24 px, and the EQ graph with its label adds 129.
        return (("PARAMETRIC_EQ".equalsIgnoreCase(effect.type) ? 129 : 0)
                + params);
    }

    private static void drawHScrollbar(class_332 ctx, int x, int y, int width, int offset, int visible, int total, int color) {
        ctx.method_25294(x, y, x + width, y + 6, 0xFF202B35);
        // When everything fits, the whole track is filled in the accent colour.
        if (total <= visible) { ctx.method_25294(x, y, x + width, y + 6, color); return; }
        int thumb = Math.max(12, Math.round((float) (width * visible) / total));
        // The thumb moves over the track length minus the thumb, in proportion to offset / (total
        // - visible).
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

    private void adjustSelectedEvents(CheezyProject.Track track, int velocityDelta, int durationDelta) {
        if (track == null || selectedNoteIndices.isEmpty()) return;
        // Iterates a copy of the selection, since the loop replaces list entries.
        for (int index : List.copyOf(selectedNoteIndices)) {
            if (track.type == CheezyProject.Type.DRUM) {
                if (index >= 0 && index < track.steps.size()) {
                    CheezyProject.Step step = track.steps.get(index);
                    // Velocities stay between 1 and 127.
                    track.steps.set(index, new CheezyProject.Step(step.tick(), step.drum(), Math.max(1, Math.min(127, step.velocity() + velocityDelta))));
                }
            } else if (index >= 0 && index < track.notes.size()) {
                CheezyProject.Note note = track.notes.get(index);
                // Durations stay at least 1 tick and do not extend past the project end.
                track.notes.set(index, new CheezyProject.Note(note.tick(),
                        Math.max(1, Math.min(project.lengthTicks() - note.tick(), note.duration() + durationDelta)),
                        note.note(), Math.max(1, Math.min(127, note.velocity() + velocityDelta)), note.channel()));
            }
        }
        if (track.type == CheezyProject.Type.MIDI) ensureMidiPatternCoversNotes(track);
        changed();
    }

    private void ensureMidiPatternCoversNotes(CheezyProject.Track track) {
        if (track == null || track.type != CheezyProject.Type.MIDI) return;
        // With no notes, the end defaults to one bar.
        int end = track.notes.stream().mapToInt(note -> note.tick() + note.duration()).max().orElse(project.barTicks());
        // The pattern only grows, to whole bars covering the last note end, capped at 512. An end
        // of 900 ticks at 384 per bar needs 3 bars.
        track.patternBars = Math.min(512, Math.max(track.patternBars, (end + project.barTicks() - 1) / project.barTicks()));
    }

    private void clearPianoSelection() {
        selectedNoteIndices.clear();
        selectedNoteIndex = -1;
    }

    private void tab(class_332 graphics, class_327 tr, int x, int y, int w, Editor value, String label, double mx, double my) {
        boolean selected = editor == value;
        ModernRenderer.drawRoundedRect(graphics, x, y, w, 22, 5,
                selected ? 0xFF17484D : hit(mx, my, x, y, w, 22) ? 0xFF1B2A36 : 0xFF111923);
        // The selected tab is drawn in cyan on a teal background.
        graphics.method_25300(tr, label, x + w / 2, y + 7, selected ? CYAN : 0xFF9BA9B5);
    }

    private static String noteName(int n) {
        String[] names = {"C","C#","D","D#","E","F","F#","G","G#","A","A#","B"};
        // Octave numbering puts pitch 60 at C4; floorMod and floorDiv keep negative values on the
        // same scale.
        return names[Math.floorMod(n,12)] + (Math.floorDiv(n,12)-1);
    }

    private static boolean success(JsonObject response) {
        // Only an explicit true success field counts; a null or malformed response is a failure.
        return response != null && response.has("success") && response.get("success").getAsBoolean();
    }

    private static String error(JsonObject response) {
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
        // A blank code is shown as NETWORK_ERROR.
        return t("Erreur Cheezy : ", "Cheezy error: ") + (code.isBlank() ? "NETWORK_ERROR" : code);
    }

    private static JsonArray array(JsonObject object, String key) {
        // A missing or non-array value returns an empty array, so callers can loop without
        // checking.
        return object != null && object.has(key) && object.get(key).isJsonArray() ? object.getAsJsonArray(key) : new JsonArray();
    }

    private static String str(JsonObject object, String key) {
        // Missing or unreadable values become an empty string, 0 or 0.0, never an exception.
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

    /**
     * Picks the English text when the client language is English; every other language shows the
     * French text.
     */
    private static String t(String fr, String en) { return LanguageUtil.isEnglish() ? en : fr; }

    private void selectOnly(int index) {
        selectedNoteIndices.clear();
        // A negative index leaves the selection empty but is still stored as the primary.
        if (index >= 0) selectedNoteIndices.add(index);
        selectedNoteIndex = index;
    }

    private void addSelection(int index) {
        if (index >= 0) selectedNoteIndices.add(index);
        selectedNoteIndex = index;
    }

    private void snapshotSelectedEvents(CheezyProject.Track track) {
        dragOriginalNotes.clear();
        dragOriginalSteps.clear();
        // Resetting the preview pitch makes the first drag step preview the grabbed event again.
        heldPreviewPitch = -1; // fresh drag
        // Only selected indices still inside the event list are captured.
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
        // The operations receive the whole index set, so removal can account for index shifts.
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
        // An empty copy still replaces the clipboard, then reports that nothing was selected.
        if (pianoClipboard.empty()) message(t("Aucun événement sélectionné.", "No event selected."));
        else message(t("Sélection copiée.", "Selection copied."));
    }

    private void pasteEvents(CheezyProject.Track track) {
        if (track == null || pianoClipboard == null) {
            message(t("Presse-papiers vide.", "Clipboard is empty."));
            return;
        }
        // Paste goes to the edit cursor if set, else to a playhead past zero, else to the first
        // visible step.
        int anchor = editCursorTick >= 0 ? editCursorTick : CheezyTransportEngine.currentTick() > 0 ? CheezyTransportEngine.currentTick() : pianoStartStep * Math.max(1, project.ppq / 4);
        var result = track.type == CheezyProject.Type.DRUM
                ? CheezyPianoRollOperations.pasteDrums(project, track, pianoClipboard, anchor)
                : CheezyPianoRollOperations.pasteMidi(project, track, pianoClipboard, anchor);
        if (!result.success()) {
            String key = result.error();
            // Known error codes get their own messages; any other failure shows a generic one.
            String text = "DRUM_PATTERN_TOO_LONG".equals(key) ? t("Le pattern Drums dépasserait 16 mesures.", "The Drum pattern would exceed 16 bars.")
                    : "PROJECT_TOO_MANY_EVENTS".equals(key) ? t("Le projet dépasserait 50 000 événements.", "The project would exceed 50,000 events.")
                    : "CLIPBOARD_TYPE_MISMATCH".equals(key) ? t("Type de presse-papiers incompatible.", "Incompatible clipboard type.")
                    : t("Collage impossible.", "Unable to paste.");
            message(text);
            return;
        }
        selectedNoteIndices.clear();
        selectedNoteIndices.addAll(result.selected());
        // The last pasted event becomes primary, since the set keeps insertion order.
        selectedNoteIndex = selectedNoteIndices.stream().reduce((first, second) -> second).orElse(-1);
        editCursorTick = anchor;
        changed();
    }

    private void nudgeSelectedEvents(CheezyProject.Track track, int keyCode, int modifiers) {
        // Each arrow press is applied from a fresh snapshot as one step.
        snapshotSelectedEvents(track); // capture the current selection as this nudge's base
        boolean fine = (modifiers & 4) != 0; // ALT = 1-tick nudge; plain arrows use the grid
        int grid = track.type == CheezyProject.Type.DRUM
                ? Math.max(1, project.barTicks() / Math.max(1, track.stepsPerBar))
                : Math.max(1, project.ppq / 4);
        int dt = keyCode == GLFW.GLFW_KEY_LEFT ? -(fine ? 1 : grid) : keyCode == GLFW.GLFW_KEY_RIGHT ? (fine ? 1 : grid) : 0;
        // Down moves a drum hit to the next lane, which is drawn one row lower.
        int dl = keyCode == GLFW.GLFW_KEY_UP ? -1 : keyCode == GLFW.GLFW_KEY_DOWN ? 1 : 0;
        if (track.type == CheezyProject.Type.DRUM) {
            CheezyPianoRollOperations.moveDrums(track, dragOriginalSteps, dt, dl, project.patternLengthTicks(track));
            // Listen to the drum we just moved onto the new lane (mirrors the MIDI note preview)
            if (dl != 0 && selectedNoteIndex >= 0 && selectedNoteIndex < track.steps.size()) {
                var s = track.steps.get(selectedNoteIndex);
                CheezyTransportEngine.previewDrum(project, track, s.drum(), s.velocity());
            }
        } else {
            // For melodic notes Up raises the pitch, the opposite sign from the drum lanes.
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
        // Re-entering the lane already sounding does nothing, so dragging within one key does not
        // retrigger it.
        if (lane == heldPreviewPitch) return;
        stopHeldPreview();
        heldPreviewPitch = lane;
        if (track.type == CheezyProject.Type.DRUM) {
            // Drum previews are single hits at velocity 110; melodic previews hold at 105 until
            // stopped.
            CheezyTransportEngine.previewDrum(project, track, CheezyDrumMap.name(lane), 110);
        } else {
            heldPreviewVoice = CheezyTransportEngine.startPreviewNote(project, track, lane, 105);
        }
    }

    /** Releases the currently held piano key preview voice (no-op if none). */
    private void stopHeldPreview() {
        if (!heldPreviewVoice.isBlank()) CheezyTransportEngine.stopPreviewNote(heldPreviewVoice);
        heldPreviewVoice = "";
        // The pitch is reset so the next preview always starts.
        heldPreviewPitch = -1;
    }

    /** Index of the drum step bound to {@code lane} within {@code tolerance} ticks of {@code tick} (last wins). */
    private static int findDrumAt(CheezyProject.Track track, int lane, int tick, int tolerance) {
        String drum = CheezyDrumMap.name(lane);
        for (int i = track.steps.size() - 1; i >= 0; i--) {
            var s = track.steps.get(i);
            // Unlike findNoteAt, hits have no length here, so the window is tolerance ticks on
            // each side of the hit's tick.
            if (drum.equals(s.drum()) && Math.abs(s.tick() - tick) <= tolerance) return i;
        }
        return -1;
    }

    private void updateMarqueeSelection(CheezyProject.Track track, int ex, int ey, int ew, int eh) {
        if (track == null) return;
        boolean drums = track.type == CheezyProject.Type.DRUM;
        int headerH = 34, footerH = 22;
        int keysW = drums ? Math.min(82, Math.max(62, ew / 5)) : 38;
        int rows = drums ? Math.max(1, Math.min(DRUMS.length, (eh - headerH - footerH - 4) / 12)) : pianoRows(eh);
        int rowH = Math.max(6, (eh - headerH - footerH - 4) / rows);
        int gridW = Math.max(1, ew - keysW - 12);
        int stepTicks = Math.max(1, project.ppq / 4);
        int visibleTicks = pianoVisibleSteps * stepTicks;
        int totalTicks = drums ? project.patternLengthTicks(track) : project.lengthTicks();
        CheezyTimelineTransform t = new CheezyTimelineTransform(ex + keysW, gridW, pianoStartStep * stepTicks, visibleTicks, totalTicks);
        double l = Math.min(marqueeStartX, marqueeCurrentX), r = Math.max(marqueeStartX, marqueeCurrentX);
        double top = Math.min(marqueeStartY, marqueeCurrentY), b = Math.max(marqueeStartY, marqueeCurrentY);
        // The selection is rebuilt from the base on every move, so events leave it again when the
        // box shrinks.
        selectedNoteIndices.clear();
        selectedNoteIndices.addAll(marqueeBaseSelection);

        if (drums) {
            // The hit width is the pixel width of one visible step turned into ticks, at least 3
            // ticks.
            int width = Math.max(3, t.pixelsToTicks(Math.max(3.0, (double) gridW / Math.max(1, pianoVisibleSteps))));
            for (int i = 0; i < track.steps.size(); i++) {
                var step = track.steps.get(i);
                int row = CheezyDrumMap.index(step.drum()) - pianoDrumRowOffset;
                if (row < 0 || row >= rows) continue;
                int sx = t.tickToX(step.tick()), sy = ey + headerH + row * rowH;
                // Any overlap with an event's rectangle selects it, even partial.
                if (rectIntersects(l, top, r, b, sx, sy, t.tickToX(step.tick() + width), sy + rowH)) selectedNoteIndices.add(i);
            }
        } else {
            for (int i = 0; i < track.notes.size(); i++) {
                var note = track.notes.get(i);
                int row = pianoTopNote - note.note();
                if (row < 0 || row >= rows) continue;
                int sx = t.tickToX(note.tick()), sy = ey + headerH + row * rowH;
                if (rectIntersects(l, top, r, b, sx, sy, t.tickToX(note.tick() + note.duration()), sy + rowH)) selectedNoteIndices.add(i);
            }
        }
        // The primary becomes the last index added, or -1 when nothing is selected.
        selectedNoteIndex = selectedNoteIndices.stream().reduce((first, second) -> second).orElse(-1);
    }

    private static boolean rectIntersects(double l1, double t1, double r1, double b1, double l2, double t2, double r2, double b2) {
        // Edges are inclusive, so rectangles that only touch count as overlapping.
        return r1 >= l2 && r2 >= l1 && b1 >= t2 && b2 >= t1;
    }

    private static String[] presetsFor(String instrument) {
        // The first preset of each list is the default when the instrument changes; unknown
        // instruments get studio and classic.
        return switch (String.valueOf(instrument).toUpperCase(Locale.ROOT)) {
            case "PIANO" -> new String[]{"studio", "e_piano", "piano_2", "classic"};
            case "BASS" -> new String[]{"acoustic", "detroit", "sicko", "slap"};
            case "GUITAR" -> new String[]{"studio", "warm", "classic"};
            case "ORGAN", "HARP", "KALIMBA", "OCARINA" -> new String[]{"acoustic", "studio", "classic"};
            default -> new String[]{"studio", "classic"};
        };
    }

    private static String normalizedDrumKit(String preset) {
        // String.valueOf turns a null preset into "null", which then maps to classic.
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
        // Matching ignores case; an unknown current value returns the first entry.
        for (int i = 0; i < values.length; i++) if (values[i].equalsIgnoreCase(current)) return values[(i + 1) % values.length];
        return values[0];
    }

    private void message(String value) {
        status = value == null ? "" : value;
        // Each message replaces the previous one and resets the four-second display time.
        statusUntil = System.currentTimeMillis() + 4000L;
    }

    private static boolean hit(double mx, double my, int x, int y, int w, int h) {
        // Bounds are inclusive on all four edges, so adjacent controls share their border pixel
        // and the first match in a handler's order wins.
        return mx >= x && my >= y && mx <= x + w && my <= y + h;
    }

    private static String trim(class_327 tr, String text, int width) {
        // The width is kept at least 1 before the text is cut to fit.
        return tr.method_27523(text, Math.max(1, width));
    }

    private static void button(class_332 graphics, class_327 tr, int x, int y, int w, int h,
                               String label, int color, boolean hover) {
        // A hovered button fills with its accent colour and switches to dark label text.
        ModernRenderer.drawRoundedRectWithBorder(graphics, x, y, w, h, 6, hover ? color : 0xFF17212B, color, 1);
        graphics.method_25300(tr, label, x + w / 2, y + (h - 8) / 2, hover ? 0xFF071012 : 0xFFE8F0F4);
    }
}
