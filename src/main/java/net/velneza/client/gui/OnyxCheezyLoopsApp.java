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

public final class OnyxCheezyLoopsApp {
    private static final int CYAN = 0xFF27D7CB;
    private static final int LIME = 0xFFA8E652;
    private static final int PURPLE = 0xFFB174F7;

    private enum Page { DRIVES, PROJECTS, STUDIO }
    private enum Editor { CHANNELS, ARRANGER, PIANO, MIXER }
    private enum Overlay { NONE, FX_PICKER, FX_EDITOR, MIDI_IMPORT, SAVE_TITLE, DELETE_TRACK, DELETE_PROJECT, UNPUBLISH_RELEASE, SPEAKER_OUTPUT }
    // --- Static lists ---
    private static final String[] INSTRUMENTS = {"PIANO", "BASS", "GUITAR", "FLUTE", "OCARINA", "KALIMBA", "ORGAN", "HARP"};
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
     * Drum names are read from CheezyDrumMap once, when the class loads.
     */
    private static final String[] DRUMS = CheezyDrumMap.names().toArray(String[]::new);
    private static final String[] EFFECTS = {"REVERB_SHORT", "REVERB_LONG", "DELAY", "COMPRESSOR", "FET76", "PARAMETRIC_EQ", "LIMITER"};
    private static final int[] ZOOM_BARS = {1, 2, 4, 8, 16, 32};

    private record Drive(String id, String nameFr, String nameEn, int capacity, int used, int free, boolean locked) {
        String displayName() {
            // Falls back to the French name when the English one is blank.
            return LanguageUtil.isEnglish() && !nameEn.isBlank() ? nameEn : nameFr;
        }
    }
    private record ProjectEntry(String id, String name, double bpm, int bars, int revision) {}

    // --- Core state fields ---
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
    private int x;
    private int y;
    private int w;
    private int h;
    private boolean loading;
    private boolean dirty;
    private boolean titleEditing;
    private long dirtySince;
    private String status = "";
    private long statusUntil;
    private ProjectEntry pendingProjectDelete;

    private long lastDriveLoadAt;
    /**
     * Starts true so the first tick loads drives even if the session was not yet validated at
     * construction. It is volatile because the inventory listener may set it outside the tick
     * thread.
     */
    private volatile boolean driveReloadRequested = true;
    private final Set<Long> drumRenderIndex = new HashSet<>();
    private final Map<String, List<Integer>> clipRenderIndex = new HashMap<>();
    private CheezyProject.Track indexedDrumTrack;
    /**
     * A value of -1 means no drum index has been built yet.
     */
    private int indexedDrumBarTicks = -1;
    private boolean drumRenderIndexDirty = true;
    private boolean clipRenderIndexDirty = true;
    /**
     * Reloads only when the update holds a USB drive item (by type or by a "cheezy_usb_" template
     * prefix, case-insensitive) or when no drives are known yet, so ordinary inventory changes
     * don't refetch storage. A null list counts as no drive.
     */
    private final Consumer<List<ItemBackendClient.BackendItem>> inventoryListener = items -> {
        boolean containsDrive = items != null && items.stream().anyMatch(item ->
                "usb_drive".equalsIgnoreCase(item.itemType)
                        || (item.templateId != null && item.templateId.toLowerCase(Locale.ROOT).startsWith("cheezy_usb_")));
        if (containsDrive || drives.isEmpty()) {
            driveReloadRequested = true;
        }
    };

    private Overlay overlay = Overlay.NONE;
    private int effectIndex = -1;
    private String draggingEffectParam = "";
    private int midiFileIndex;
    private boolean midiAdoptTempo = true;

    private int pianoStartStep;
    private int pianoTopNote = 84;
    private int pianoVisibleSteps = 16;
    private int pianoVisibleRows = 16;
    private int selectedNoteIndex = -1;

    private final LinkedHashSet<Integer> selectedNoteIndices = new LinkedHashSet<>();
    private final LinkedHashMap<Integer, CheezyProject.Note> dragOriginalNotes = new LinkedHashMap<>();
    private final LinkedHashMap<Integer, CheezyProject.Step> dragOriginalSteps = new LinkedHashMap<>();
    /**
     * This field is static, so the note clipboard is shared by every instance of the app.
     */
    private static volatile CheezyPianoRollOperations.Clipboard pianoClipboard;
    /**
     * A value of -1 means no edit cursor is set.
     */
    private int editCursorTick = -1;
    private int pianoDrumRowOffset;

    private boolean marqueeAdditive;
    private double marqueeStartX;
    private double marqueeStartY;
    private double marqueeCurrentX;
    private double marqueeCurrentY;
    private final LinkedHashSet<Integer> marqueeBaseSelection = new LinkedHashSet<>();
    private boolean marqueeMoved;
    private int marqueePendingTick = -1;
    private int marqueePendingLane = -1;
    private String heldPreviewVoice = "";
    private int heldPreviewPitch = -1;
    private int draggingNoteIndex = -1;

    private enum DragMode { NONE, NOTE_MOVE, NOTE_RESIZE_LEFT, NOTE_RESIZE_RIGHT, CLIP_MOVE, CLIP_RESIZE_LEFT, CLIP_RESIZE_RIGHT, CLIP_FADE_IN, CLIP_FADE_OUT, PIANO_H_SCROLL, PIANO_V_SCROLL, CHANNEL_H_SCROLL, CHANNEL_V_SCROLL, ARRANGER_H_SCROLL, ARRANGER_V_SCROLL, EFFECT_REORDER, NOTE_MARQUEE, PIANO_KEY_PREVIEW }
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
    private CheezyArrangerOperations.SnapMode arrangerSnapMode = CheezyArrangerOperations.SnapMode.BAR;
    /**
     * A value of -1 means no clip is selected.
     */
    private int selectedClipIndex = -1;
    private int dragOriginalClipStart;
    private int dragOriginalClipLength;
    private int dragOriginalClipOffset;

    private int draggingEffectIndex = -1;
    private boolean effectReordered;
    private boolean masterSelected;
    private long liveRefreshAt;
    private String titleBuffer = "";
    private int pendingTrackDelete = -1;
    private int effectScroll;
    private int eqBand;

    // --- Speaker output live state ---
    private final CheezySpeakerLiveClient speakerLive;
    private final List<JsonObject> speakerOutputs = new ArrayList<>();
    private boolean speakerOutputsLoading;
    private boolean speakerSwitching;

    public OnyxCheezyLoopsApp() {
        // Any interruption of the speaker link is reported to the user as a status message, with
        // the reason appended.
        speakerLive = new CheezySpeakerLiveClient(reason -> message(t("Sortie Onyx interrompue : " + reason, "Onyx output interrupted: " + reason)));
        ItemBackendClient.get().onInventoryUpdate(inventoryListener);
        // Without a validated session, this load is deferred to tick() through
        // driveReloadRequested.
        if (SessionManager.isValidated()) loadDrives();
    }

    public void tick() {
        speakerLive.tick();
        // Drive reloads are throttled to one per 750 ms and are skipped while a load is in flight
        // or before the session is validated.
        if (driveReloadRequested && !loading && SessionManager.isValidated()
                && System.currentTimeMillis() - lastDriveLoadAt >= 750L) {
            loadDrives();
        }
        // Autosave fires 5 s after dirtySince. A blank projectId (scratch session) never
        // autosaves.
        if (dirty && !projectId.isBlank() && System.currentTimeMillis() - dirtySince >= 5_000L) save(false);
        // Zero means no refresh is pending. The deadline is cleared before refreshing, so each
        // scheduled refresh runs once.
        if (liveRefreshAt > 0L && System.currentTimeMillis() >= liveRefreshAt) {
            liveRefreshAt = 0L;
            CheezyTransportEngine.refreshLive(project);
        }
    }

    /**
     * Teardown order: the held preview note and transport stop first, then the speaker link is
     * dropped and playback is pointed back at local output. Removing the listener last keeps
     * inventory updates from reaching a closed app.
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
        // Stores the latest layout so hit-testing outside render uses the same bounds that were
        // drawn.
        this.x = x; this.y = y; this.w = w; this.h = h;
        ctx.method_25294(x, y, x + w, y + h, 0xFF070A0F);
        drawHeader(ctx, tr, mx, my);
        // The body starts 2 px below the 36 px header.
        int bodyY = y + 38;
        switch (page) {
            case DRIVES -> renderDrives(ctx, tr, bodyY, mx, my);
            case PROJECTS -> renderProjects(ctx, tr, bodyY, mx, my);
            case STUDIO -> renderStudio(ctx, tr, bodyY, mx, my);
        }
        // The status toast shows only while it is non-blank and before statusUntil. Its width
        // follows the text plus 18 px padding.
        if (!status.isBlank() && System.currentTimeMillis() < statusUntil) {
            int sw = tr.method_1727(status) + 18;
            ModernRenderer.drawRoundedRect(ctx, x + w - sw - 10, y + h - 25, sw, 18, 8, 0xEE17202D);
            ctx.method_51433(tr, status, x + w - sw - 1, y + h - 20, 0xFFE8F4F4, false);
        }
        // Overlays draw last so they sit above every page.
        if (overlay != Overlay.NONE) renderOverlay(ctx, tr, mx, my);
    }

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
            // The output button width follows a quarter of the panel, kept between 92 and 160 px.
            int outputW = Math.max(92, Math.min(160, w / 4));
            String output = speakerLive.isConnected()
                    ? t("🔊 Enceinte #", "🔊 Speaker #") + speakerLive.speakerId()
                    : t("◉ Sortie : Local", "◉ Output: Local");
            button(ctx, tr, x + w - outputW - 8, y + 7, outputW, 22, trim(tr, output, outputW - 8),
                    speakerLive.isConnected() ? 0xFFA8E652 : 0xFF27D7CB, hit(mx, my, x + w - outputW - 8, y + 7, outputW, 22));
            if (loading) ctx.method_51433(tr, "§b" + t("Sync…", "Sync…"), x + w - outputW - 55, y + 12, 0xFF27D7CB, false);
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
        // Each drive row takes 62 px (a 54 px card plus an 8 px gap). Scroll is clamped to [0,
        // content − viewport]. For example, 5 drives = 310 px in a 200 px viewport allows at most
        // 110.
        scroll = Math.max(0, Math.min(Math.max(0, drives.size() * 62 - viewportH), scroll));
        int cy = top + 48 - scroll;
        // Clips the drive cards to the viewport. It must stay paired with the method_44380 call
        // below it.
        ctx.method_44379(x + 8, viewportTop, x + w - 8, viewportBottom);
        for (Drive d : drives) {
            boolean hover = hit(mx, my, x + 18, cy, w - 36, 54);
            ModernRenderer.drawRoundedRectWithBorder(ctx, x + 18, cy, w - 36, 54, 10, hover ? 0xFF162936 : 0xFF111923, d.free > 0 && !d.locked ? 0xFF27D7CB : 0xFF59636E, 1);
            ctx.method_51433(tr, "▰  §l" + d.displayName(), x + 31, cy + 11, 0xFFF4FFFF, false);
            ctx.method_51433(tr, d.used + " / " + d.capacity + " GB", x + 31, cy + 30, 0xFFA7B4C0, false);
            int barW = Math.max(40, w / 3);
            // A zero-capacity drive shows an empty bar instead of dividing by zero.
            ModernRenderer.drawProgressBar(ctx, x + w - barW - 36, cy + 23, barW, 6, d.capacity == 0 ? 0 : d.used / (float) d.capacity, CYAN, 0xFF26313B);
            // Locked takes precedence over full. Only an unlocked drive with free space reads
            // OPEN.
            String state = d.locked ? t("VERROUILLÉE", "LOCKED") : d.free > 0 ? t("OUVRIR", "OPEN") : t("PLEINE", "FULL");
            ctx.method_51433(tr, state, x + w - 80, cy + 36, d.free > 0 && !d.locked ? 0xFFA8E652 : 0xFF7A8490, false);
            cy += 62;
        }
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
        // Project rows take 51 px (a 44 px card plus a 7 px gap), clamped the same way as the
        // drive list.
        scroll = Math.max(0, Math.min(Math.max(0, projects.size() * 51 - viewportH), scroll));
        int py = top + 35 - scroll;
        ctx.method_44379(x + 8, viewportTop, x + w - 8, viewportBottom);
        for (ProjectEntry p : projects) {
            boolean hover = hit(mx, my, x + 18, py, w - 36, 44);
            // The delete button sits inside the card, so both hover states can be true at once.
            boolean deleteHover = hit(mx, my, x + w - 58, py + 8, 26, 28);
            ModernRenderer.drawRoundedRectWithBorder(ctx, x + 18, py, w - 36, 44, 8, hover ? 0xFF182734 : 0xFF101821, hover ? 0xFF27D7CB : 0xFF273340, 1);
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
        int toolbarY = top + 4;
        button(ctx, tr, x + 8, toolbarY, 44, 22, CheezyTransportEngine.isPlaying() ? "■" : "▶", LIME, hit(mx, my, x + 8, toolbarY, 44, 22));
        button(ctx, tr, x + 57, toolbarY, 44, 22, CheezyTransportEngine.looping() ? "↻ ON" : "↻ OFF", PURPLE, hit(mx, my, x + 57, toolbarY, 44, 22));
        button(ctx, tr, x + 107, toolbarY, 25, 22, "−", 0xFF4C6477, hit(mx, my, x + 107, toolbarY, 25, 22));
        ctx.method_25300(tr, Math.round(project.bpm) + " BPM", x + 165, toolbarY + 7, 0xFFFFFFFF);
        button(ctx, tr, x + 197, toolbarY, 25, 22, "+", 0xFF4C6477, hit(mx, my, x + 197, toolbarY, 25, 22));
        int playhead = CheezyTransportEngine.currentTick();
        // Ticks per beat follow the time-signature denominator. With ppq 96 and denominator 8 this
        // is 384 / 8 = 48. Both the denominator and the result are kept at 1 or more.
        int beatTicks = Math.max(1, Math.round((project.ppq * 4f) / Math.max(1, project.denominator)));
        // Shows 1-based bar:beat. With barTicks 384, beatTicks 96 and playhead 500: bar 500/384+1
        // = 2, beat (116/96)+1 = 2, giving "02:02".
        ctx.method_51433(tr, String.format(Locale.ROOT, "%02d:%02d", playhead / project.barTicks() + 1, (playhead % project.barTicks()) / beatTicks + 1), x + 232, toolbarY + 7, CYAN, false);
        // The playback-mode toggle appears only on panels wider than 650 px.
        if (w > 650) {
            button(ctx, tr, x + 278, toolbarY, 92, 22, project.playbackMode == CheezyProject.PlaybackMode.SEQUENCER ? t("Mode Séquence", "Sequence mode") : t("Mode Arrangeur", "Arranger mode"), project.playbackMode == CheezyProject.PlaybackMode.SEQUENCER ? CYAN : PURPLE, hit(mx, my, x + 278, toolbarY, 92, 22));
        }
        button(ctx, tr, x + w - 214, toolbarY, 62, 22, t("Sauver", "Save"), CYAN, hit(mx, my, x + w - 214, toolbarY, 62, 22));
        button(ctx, tr, x + w - 147, toolbarY, 76, 22, releasePublished ? t("Dépublier", "Unpublish") : t("Publier", "Publish"), releasePublished ? 0xFFA74766 : PURPLE, hit(mx, my, x + w - 147, toolbarY, 76, 22));
        button(ctx, tr, x + w - 66, toolbarY, 58, 22, t("Fermer", "Close"), 0xFF745364, hit(mx, my, x + w - 66, toolbarY, 58, 22));

        int tabsY = top + 32;
        // Four tabs share the width with 5 px gaps. Each is kept between 58 and 92 px.
        int tabW = Math.max(58, Math.min(92, (w - 28) / 4));
        tab(ctx, tr, x + 8, tabsY, tabW, Editor.CHANNELS, t("Séquenceur", "Sequencer"), mx, my);
        tab(ctx, tr, x + 13 + tabW, tabsY, tabW, Editor.ARRANGER, t("Arrangeur", "Arranger"), mx, my);
        tab(ctx, tr, x + 18 + tabW * 2, tabsY, tabW, Editor.PIANO, "Piano roll", mx, my);
        tab(ctx, tr, x + 23 + tabW * 3, tabsY, tabW, Editor.MIXER, t("Mixeur", "Mixer"), mx, my);

        int contentY = tabsY + 27;
        int contentH = h - (contentY - y) - 8;
        // The track list takes a quarter of the width, clamped to 105–145 px. The editor starts 6
        // px to its right and keeps an 8 px right margin.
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
}
