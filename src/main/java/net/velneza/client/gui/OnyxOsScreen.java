/*
 * Runs a simulated desktop computer inside a monitor frame: a boot bar, an access gate driven by
 * OnyxAccessPolicy snapshots, a scripted first-run setup saved through BackendSync, a guided tour,
 * then a desktop with paged shortcuts, a dock, a launchpad and movable app windows. The state
 * field picks which renderer runs each frame, and several renderers advance that state on timers,
 * so progress happens only while frames are drawn. Input goes to the launchpad, then the setup or
 * lock gates, then windows from topmost down, then the desktop grid. Shortcut presses become drags
 * after 450 ms and are committed to OnyxDesktopLayoutManager on release.
 */
package net.velneza.client.gui;

import com.google.gson.JsonObject;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import net.velneza.arena.ArenaManager;
import net.velneza.sound.ModSounds;
import net.velneza.util.LanguageUtil;
import net.minecraft.class_1109;
import net.minecraft.class_2561;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_327;
import net.minecraft.class_332;
import net.minecraft.class_3532;
import net.minecraft.class_437;
import net.minecraft.class_5481;

/**
 * Coordinates are absolute screen pixels; the inner display is screenW x screenH centred in the
 * monitor frame, and most layout is recomputed from those two values on every frame and every
 * click rather than stored.
 */
public class OnyxOsScreen extends class_437 {

    // --- ENUMS ---
    public enum AppType {
        /**
         * Constant names double as the stored shortcut ids (appById resolves them with valueOf),
         * so renaming a constant makes stored ids resolve to null and those shortcuts stop
         * showing. Declaration order matters too: drawFocusedApp places tour spotlights at ordinal
         * × 85 px and icon jiggle phases use the ordinal.
         */
        BROWSER("🌐", "Browser", 0xFF60A5FA, class_2960.method_60655("velneza", "textures/gui/pc/apps/browser.png")),
        MAIL("📧", "Mail", 0xFF34D399, class_2960.method_60655("velneza", "textures/gui/pc/apps/mail.png")),
        LEAGUE("🏆", "Onyx League Way", 0xFFA78BFA, class_2960.method_60655("velneza", "textures/gui/pc/apps/onyxleague.png")),
        WIKI("▣", "Wiki VelneZa", 0xFF38BDF8, class_2960.method_60655("velneza", "textures/gui/pc/apps/wiki.png")),
        POKELEAGUE("◆", "Onyx School", 0xFFA78BFA, class_2960.method_60655("velneza", "textures/gui/pc/apps/poketeach.png")),
        CHEEZY("♫", "Cheezy Loops", 0xFF27D7CB, class_2960.method_60655("velneza", "textures/gui/pc/apps/cheezy.png")),
        CHEEZER("♪", "Cheezer", 0xFF33D18D, class_2960.method_60655("velneza", "textures/gui/pc/apps/cheezer.png")),
        MAPS("⌖", "Cartes", 0xFF38BDF8, class_2960.method_60655("velneza", "textures/gui/pc/apps/maps.png")),
        ARENAS_STRUCTURES("A&S", "A&S", 0xFFA78BFA, class_2960.method_60655("velneza", "textures/gui/pc/apps/arenas_structures.png")),
        DOCUMENTS("▣", "Notes", 0xFF60A5FA, class_2960.method_60655("velneza", "textures/phone/icons/notes.png")),
        SETTINGS("⚙", "Paramètres", 0xFF94A3B8, class_2960.method_60655("velneza", "textures/gui/pc/apps/settingicon.png"));

        /**
         * icon is a glyph drawn only when texture is null; color tints that fallback and the tour
         * highlight; name is a fixed label, while the text shown on screen comes from
         * getDisplayName.
         */
        public final String icon; public final String name; public final int color; public final class_2960 texture;
        AppType(String icon, String name, int color, class_2960 texture) { this.icon = icon; this.name = name; this.color = color; this.texture = texture; }
        
        /**
         * Only MAPS and SETTINGS change with LanguageUtil.isEnglish(); every other constant
         * returns one label in both languages. Being a switch expression, it must cover each
         * constant, so a new AppType needs a case here to compile.
         */
        public String getDisplayName() {
            boolean en = net.velneza.util.LanguageUtil.isEnglish();
            return switch(this) {
                case LEAGUE -> "Onyx League Way";
                case MAPS -> en ? "Maps" : "Cartes";
                case ARENAS_STRUCTURES -> "A&S";
                case WIKI -> "Wiki VelneZa";
                case POKELEAGUE -> "Onyx School";
                case CHEEZY -> "Cheezy Loops";
                case CHEEZER -> "Cheezer";
                case MAIL -> "Mail";
                case BROWSER -> "Browser";
                case DOCUMENTS -> en ? "Notes" : "Notes";
                case SETTINGS -> en ? "Settings" : "Paramètres";
            };
        }
    }
    /**
     * Transitions: BOOTING ends through applyOnyxAccess, or straight to DESKTOP when the lock is
     * bypassed with an initial app; LOCKED is left when a refreshed snapshot is no longer LOCKED;
     * INITIALIZING ends after the welcome step; GUIDED_TOUR ends once advanceTour passes step 6.
     */
    private enum ScreenState { BOOTING, DESKTOP, INITIALIZING, LOCKED, GUIDED_TOUR }
    /**
     * Steps run in declaration order: LOGIN and WELCOME advance on timers inside their renderers,
     * GENDER and CHARACTER advance on clicks, and CRYPTO advances only when the backend save
     * succeeds.
     */
    private enum InitStep { LOGIN, GENDER, CHARACTER, CRYPTO, WELCOME }

    /**
     * Where a long press began; recorded by beginShortcutPress and cleared on mouse release.
     */
    private enum ShortcutSource { DESKTOP, DOCK, LAUNCHPAD }

    // --- STATE & TIMING ---
    private ScreenState state = ScreenState.BOOTING;
    private InitStep currentInitStep = InitStep.LOGIN;
    /**
     * Set on every run of method_25426, so a re-run while BOOTING restarts the progress bar from
     * zero.
     */
    private long bootStartTime;
    /**
     * Fraction 0..1 recomputed each boot frame; it is held at 0.95 while backend data is missing.
     */
    private float bootProgress = 0;
    /**
     * Guards the boot-end sound so it plays once, even though renderBoot keeps running at 100%
     * until the state changes.
     */
    private boolean bootSoundPlayed = false;
    /**
     * Boot animation length in milliseconds: 625 ms elapsed gives 0.5 progress.
     */
    private static final long BOOT_DURATION = 1250L;
    
    // --- INITIALIZATION DATA ---
    private long initTimer = 0;
    /**
     * Number of characters shown in the login animation, one per 60 ms; the previous value is
     * compared with the new one to detect newly typed characters for the click sound.
     */
    private int loginCharCount = 0;
    /**
     * Set to "Homme" or "Femme" by the gender cards and sent with the initialization save.
     */
    private String selectedGender = "";
    /**
     * Trainer texture file name under textures/gui/pc/trainers/; replaced when a sprite is clicked
     * on the character step.
     */
    private String selectedSprite = "unknown.png";
    /**
     * Zero-based page of the sprite grid, moved by the mouse wheel and pulled back into range
     * while rendering.
     */
    private int characterPage = 0;
    /**
     * Filled in method_25426 only while empty, so later runs do not add duplicates.
     */
    private List<String> availableSprites = new java.util.ArrayList<>();
    /**
     * Crypto glow factor 0..1 taken from a sine of the step's elapsed time.
     */
    private float cryptoPulse = 0f;
    /**
     * initSaved and initSaveInFlight stop the crypto step from starting a second save while one is
     * pending or after one succeeded; initSaveRetryAt delays the next attempt after a failure.
     */
    private boolean initSaved = false;
    private boolean initSaveInFlight;
    private long initSaveRetryAt;
    /**
     * Becomes true only when the save succeeds on this screen; renderInitWelcome uses it to choose
     * between the guided tour and the plain desktop.
     */
    private boolean initializedThisSession;
    
    // --- GUIDED TOUR STATE ---
    private int tourStep = 0;
    private long tourStartTime = 0;
    /**
     * Decides whether finishing the tour reports spawn_intro_quest progress; set from the access
     * snapshot.
     */
    private boolean tourAdvancesQuest;
    /**
     * Starts as a fail-closed snapshot so the screen gates itself until the first refresh answers.
     */
    private net.velneza.client.onyx.OnyxAccessPolicy.Snapshot onyxAccess =
            net.velneza.client.onyx.OnyxAccessPolicy.Snapshot.failClosed();
    /**
     * True after a successful refresh and false after an error; renderBoot stalls at 95% until it
     * is true.
     */
    private boolean onyxAccessFresh;
    /**
     * Policy revision seen at the last refresh answer; the tick handler requests a new snapshot
     * when OnyxAccessPolicy.revision() moves away from it.
     */
    private long observedPolicyRevision = -1L;
    /**
     * Earliest time for the next automatic refresh; each request pushes it 5 s ahead so ticks do
     * not send one request per tick.
     */
    private long nextAccessRefreshAt;
    /**
     * Computed in method_25426 from the window size; every layout helper derives from these.
     */
    private int monitorW, monitorH, screenW, screenH;

    // --- TEXTURES ---
    private static final class_2960 TEX_LOGO = class_2960.method_60655("velneza", "textures/gui/pc/menubar_logo.png");
    /**
     * Drawn at 8 px in the top bar from a 1350 × 1350 source region.
     */
    private static final class_2960 TEX_MENUBAR_LOGO = class_2960.method_60655("velneza", "textures/gui/pc/menubar_logo.png");
    /**
     * Texture of the launchpad button that renderDock puts in the first dock slot.
     */
    private static final class_2960 TEX_LAUNCHPAD = class_2960.method_60655("velneza", "textures/gui/pc/apps/pokelaunchpad.png");
    /**
     * Placeholders on the male and female cards of the gender step.
     */
    private static final class_2960 TEX_UNKNOWN_M = class_2960.method_60655("velneza", "textures/gui/pc/trainers/unknown.png");
    private static final class_2960 TEX_UNKNOWN_F = class_2960.method_60655("velneza", "textures/gui/pc/trainers/unknownf.png");
    /**
     * Fallback wallpaper; drawWallpaperCover skips its top 96 px when sampling it.
     */
    private static final class_2960 TEX_WALLPAPER_DEFAULT = class_2960.method_60655("velneza", "textures/gui/pc/desktop_wallpaper.png");
    
    // --- UI CONSTANTS & CACHES ---
    private static final int SYSTEM_BAR_H = 10;
    /**
     * Dock height; the desktop drop zone ends 55 px above the bottom of the work area to leave
     * room for it.
     */
    private static final int DOCK_H = 45;
    /**
     * Static, so identifiers are shared by every screen instance and kept for the whole session;
     * keys are sprite file names.
     */
    private static final java.util.Map<String, class_2960> SPRITE_CACHE = new java.util.HashMap<>();
    /**
     * Keyed by the sanitized wallpaper name built in renderOnyxContent.
     */
    private static final java.util.Map<String, class_2960> WALLPAPER_CACHE = new java.util.HashMap<>();
    
    // --- WINDOW & INTERACTION ---
    private final List<OnyxWindow> windows = new ArrayList<>();
    /**
     * Window that receives keys, chars and wheel events; set by clicks and openWindow, cleared
     * when that window is closed by its button or by the League dashboard.
     */
    private OnyxWindow focusedWindow = null;
    /**
     * draggingWindow and resizingWindow are set on a title-bar or grip press and cleared on every
     * mouse release that does not commit a shortcut.
     */
    private OnyxWindow draggingWindow = null;
    private OnyxWindow resizingWindow = null;
    /**
     * Cursor offset inside the title bar at press time, so the window keeps its grab point while
     * moving.
     */
    private double dragOffsetX, dragOffsetY;
    /**
     * Cursor and window size at the start of a resize; the new size is the old size plus the
     * cursor travel.
     */
    private int resizeStartX, resizeStartY, oldW, oldH;
    
    private boolean launchpadOpen = false;
    /**
     * Shared layout of desktop pages and dock, read every frame and changed on drops and removals.
     */
    private final OnyxDesktopLayoutManager desktopLayout = OnyxDesktopLayoutManager.get();
    /**
     * Zero-based desktop page; the grid clamps it to the layout's page count and edge hovering
     * moves it within 0..7.
     */
    private int desktopPage;
    /**
     * Edit mode: icons jiggle and show remove badges. It turns on when a long press becomes a drag
     * and off when the desktop is clicked outside any icon.
     */
    private boolean shortcutEditing;
    /**
     * AppType names; an empty string means nothing pressed or dragged. A press becomes a drag when
     * draggingShortcut takes the pressed name after 450 ms.
     */
    private String pressedShortcut = "", draggingShortcut = "";
    private ShortcutSource pressedShortcutSource;
    /**
     * shortcutPressedAt times the long press and the shrink animation; edgeHoverAt times how long
     * a drag has rested on a display edge.
     */
    private long shortcutPressedAt, edgeHoverAt;
    /**
     * -1 while a drag is near the left edge, 1 near the right, 0 elsewhere.
     */
    private int edgeDirection;
    private double shortcutPressX, shortcutPressY;
    /**
     * Cursor from the current render, used to draw the dragged-icon ghost at the same point as the
     * rest of the frame.
     */
    private int renderMouseX, renderMouseY;
    /**
     * Launchpad scroll in pixels, clamped whenever the launchpad is drawn or scrolled; reset when
     * it is toggled from the dock or the search text grows.
     */
    private int launchpadScroll;
    private String launchpadSearch = "";
    /**
     * When true, typed characters go into launchpadSearch and Backspace removes them.
     */
    private boolean launchpadSearchFocused;
    /**
     * 0 hidden .. 1 shown; eased towards its target every frame by updateDockVisibility.
     */
    private float dockVisibility = 1f;
    /**
     * Time of the last dock update in nanoseconds; 0 means no frame yet, which makes the first
     * step assume 1/60 s.
     */
    private long dockAnimationNanos;
    /**
     * Dock rectangle from the last frame, so clicks, hover checks and drops test the dock where it
     * was drawn. Only dockRenderedH has an initializer; the others are 0 until the first
     * renderDock.
     */
    private int dockRenderedX, dockRenderedY, dockRenderedW, dockRenderedH = DOCK_H;
    /**
     * One instance per screen, shared by any Settings or PokeTeach window, so it is not recreated
     * when such a window is closed and reopened while the screen stays open.
     */
    private OnyxSettingsApp settingsApp = new OnyxSettingsApp();
    private OnyxPokeTeachApp pokeTeachApp = new OnyxPokeTeachApp();
    /**
     * Application opened once by the tick handler when the state first reaches DESKTOP.
     */
    private final AppType initialApp;
    /**
     * Private copy of the document data handed to the DOCUMENTS app; null outside document mode.
     */
    private final JsonObject structureDocumentPc;
    /**
     * When true the desktop, dock and launchpad list only DOCUMENTS, one desktop page is shown,
     * and long presses never start editing.
     */
    private final boolean structureDocumentMode;
    /** Bypasses the tutorial lock. */
    private final boolean bypassTutorialLock;
    /**
     * Ensures initialApp is opened only once per screen.
     */
    private boolean initialAppOpened;

    /**
     * Public entry points keep the tutorial lock, so the access gate decides what appears after
     * boot.
     */
    public OnyxOsScreen() { this(null, false, null); }
    public OnyxOsScreen(AppType initialApp) { this(initialApp, false, null); }
    private OnyxOsScreen(AppType initialApp, boolean bypassTutorialLock) {
        this(initialApp, bypassTutorialLock, null);
    }

    /**
     * All constructors funnel here; the opening sound plays when the screen object is built,
     * before method_25426 lays it out.
     */
    private OnyxOsScreen(AppType initialApp, boolean bypassTutorialLock,
            JsonObject structureDocumentPc) {
        super(class_2561.method_43470("Onyx OS"));
        this.initialApp = initialApp;
        this.bypassTutorialLock = bypassTutorialLock;
        // Copied with deepCopy so the caller can keep changing its object without affecting the
        // documents app.
        this.structureDocumentPc = structureDocumentPc == null
                ? null : structureDocumentPc.deepCopy();
        // Document mode is chosen by a non-null argument; forStructureDocuments always passes one.
        this.structureDocumentMode = structureDocumentPc != null;
        class_310.method_1551().method_1483().method_4873(
                class_1109.method_4758(ModSounds.PC_MENU_OPEN, 1.0f));
    }

    /** Opens one application without entering the in-world tutorial gate. */
    public static OnyxOsScreen forAdminApplication(AppType app) {
        // With the lock bypassed no access request is made, boot completes without waiting for the
        // backend, and the chosen app opens on the desktop.
        return new OnyxOsScreen(app, true);
    }

    /**
     * A null argument becomes an empty object, so document mode is still entered. A non-blank
     * world_object_id is reported to ArenaManager before the screen exists; a RuntimeException
     * from reading or reporting it, such as a non-primitive value, is dropped so the documents
     * still open.
     */
    public static OnyxOsScreen forStructureDocuments(JsonObject pc) {
        JsonObject value = pc == null ? new JsonObject() : pc;
        try {
            String target = value.has("world_object_id")
                    ? value.get("world_object_id").getAsString() : "";
            if (!target.isBlank()) ArenaManager.onWorldObjectInteract(target);
        } catch (RuntimeException ignored) {}
        return new OnyxOsScreen(AppType.DOCUMENTS, true, value);
    }

    /**
     * Shutdown path: each open window's app is closed or disposed, then the shutdown sound plays
     * before the base class runs.
     */
    @Override
    public void method_25419() {
        // Fermer toutes les applications
        for (OnyxWindow window : windows) {
            window.closeApp();
        }
        
        field_22787.method_1483().method_4873(class_1109.method_4758(ModSounds.PC_SHUTDOWN, 1.0f));
        super.method_25419();
    }

    @Override
    public boolean method_25422() { 
        // during initialization and the guided tour, don't allow Escape
        if (state == ScreenState.INITIALIZING || state == ScreenState.GUIDED_TOUR) return false;
        return super.method_25422(); 
    }

    /**
     * Key routing: an open launchpad consumes every key; otherwise Escape may be blocked, then
     * focused app handlers get the key in a fixed order, and only an unclaimed key reaches the
     * base class.
     */
    @Override
    public boolean method_25404(int keyCode, int scanCode, int modifiers) {
        if (launchpadOpen) {
            // 256 is the GLFW Escape key: it closes the launchpad and drops search focus instead
            // of closing the screen.
            if (keyCode == 256) { launchpadOpen = false; launchpadSearchFocused = false; field_22787.method_1483().method_4873(class_1109.method_4758(ModSounds.PC_APP_CLOSE, 1.0f)); return true; }
            // 259 is GLFW Backspace; it only edits the search while the field is focused and
            // non-empty.
            if (launchpadSearchFocused && keyCode == 259 && !launchpadSearch.isEmpty()) {
                // Cutting at offsetByCodePoints removes a whole code point, so an emoji stored as
                // two chars goes in one press: "ab😀" has length 4, the offset is 2, and the text
                // becomes "ab".
                launchpadSearch = launchpadSearch.substring(0, launchpadSearch.offsetByCodePoints(launchpadSearch.length(), -1)); return true;
            }
            // Any other key is swallowed while the launchpad is open; typed text arrives through
            // method_25400 instead.
            return true;
        }
        
        // Escape during setup, during the tour, or on a Wiki window that refuses to close is
        // consumed here, so the base class never sees it.
        if (keyCode == 256) {
            // empêcher de fermer l'OS pendant l'initialisation ou la visite guidée
            if (state == ScreenState.INITIALIZING || state == ScreenState.GUIDED_TOUR) return true;
            
            // empêcher de fermer l'application Wiki si elle refuse la fermeture
            if (focusedWindow != null && focusedWindow.wikiApp != null && !focusedWindow.wikiApp.canClose()) {
                return true;
            }
        }

        // On gère la saisie ici
        if (focusedWindow != null && focusedWindow.app == AppType.LEAGUE && focusedWindow.leagueDashboard != null) {
            if (focusedWindow.leagueDashboard.handleInput(keyCode, scanCode, modifiers)) {
                return true;
            }
        }

        if (focusedWindow != null && focusedWindow.cheezyLoops != null
                && focusedWindow.cheezyLoops.keyPressed(keyCode, modifiers)) {
            return true;
        }

        if (focusedWindow != null && focusedWindow.cheezer != null
                && focusedWindow.cheezer.keyPressed(keyCode, modifiers)) {
            return true;
        }
        
        // Forward to Mail app if focused and typing
        if (focusedWindow != null && focusedWindow.mailApp != null) {
            if (focusedWindow.mailApp.keyPressed(keyCode, scanCode, modifiers)) return true;
        }
        
        // Forward to Maps app if focused and typing
        if (focusedWindow != null && focusedWindow.mapsApp != null) {
            if (focusedWindow.mapsApp.keyPressed(keyCode, scanCode, modifiers)) return true;
        }

        if (focusedWindow != null && focusedWindow.wikiApp != null) {
            if (focusedWindow.wikiApp.keyPressed(keyCode, scanCode, modifiers)) return true;
        }
        
        // Unclaimed keys, including an allowed Escape, fall through to the base class.
        return super.method_25404(keyCode, scanCode, modifiers);
    }

    /**
     * Can run more than once per screen; each run restarts the boot timer, asks for access while
     * the gate can still change, lays out the monitor and re-fits open windows.
     */
    @Override
    protected void method_25426() {
        this.bootStartTime = System.currentTimeMillis();
        // Forces a phone data sync; boot waits for backendConnected in PhoneState before
        // finishing.
        net.velneza.client.phone.PhoneDataManager.forceSync(true);
        
        // A refresh only matters while booting or locked; other states have already passed the
        // gate.
        if (!bypassTutorialLock
                && (this.state == ScreenState.BOOTING || this.state == ScreenState.LOCKED)) {
            requestOnyxAccess();
        }
        
        // The monitor takes 85% × 94% of the window and the display is inset 20 px wide and 30 px
        // tall: a 480 × 270 window gives a 408 × 253 monitor and a 388 × 223 display.
        this.monitorW = (int)(this.field_22789 * 0.85);
        this.monitorH = (int)(this.field_22790 * 0.94);
        this.screenW = this.monitorW - 20;
        this.screenH = this.monitorH - 30;
        // Makes sure the layout exists before the grid and dock read it.
        desktopLayout.ensure();
        // Maximised windows are stretched to the new work area; others are shrunk to fit and then
        // pushed inside it, so a resize leaves every window within the display.
        for (OnyxWindow window : windows) {
            if (window.maximized) {
                window.x = innerX(); window.y = workY(); window.w = screenW; window.h = workH();
            } else {
                window.w = Math.min(window.w, screenW); window.h = Math.min(window.h, workH());
                window.x = Math.max(innerX(), Math.min(innerX() + screenW - window.w, window.x));
                window.y = Math.max(workY(), Math.min(workY() + workH() - window.h, window.y));
            }
        }

        if (availableSprites.isEmpty()) {
            availableSprites.addAll(List.of(
                "aaron.png", "aarune.png", "acerola.png", "acetrainer.png", "backpacker.png", "beauty.png",
                "blackbelt.png", "blue.png", "brock.png", "bugcatcher.png", "cynthia.png", "dawn.png",
                "elesa.png", "erika.png", "ethan.png", "falkner.png", "flannery.png", "giovanni.png",
                "jasmine.png", "koga.png", "lance.png", "lillie.png", "misty.png", "oak.png",
                "red.png", "sabrina.png", "serena.png", "steven.png", "volkner.png", "ash.png",
                "allister.png", "bea.png", "bede.png", "caitlin.png", "clair.png", "clay.png", "colress.png",
                "diantha.png", "drayden.png", "faba.png", "fantina.png", "gardenia.png", "gladion.png",
                "grimsley.png", "guzma.png", "hau.png", "hop.png", "ilima.png", "irida.png", "iris.png",
                "jacq.png", "janine.png", "jupiter.png", "kabu.png", "kahili.png", "korrina.png", "kukui.png",
                "lana.png", "lenora.png", "lucian.png", "lusamine.png", "lysandre.png", "mallow.png", "malva.png",
                "marley.png", "marnie.png", "lass.png", "camper.png", "hiker.png", "acetrainerf.png",
                "beauty-gen3.png", "blackbelt-gen3.png", "leaf-gen3.png"
            ));
        }
    }

    private void requestOnyxAccess() {
        nextAccessRefreshAt = System.currentTimeMillis() + 5_000L;
        net.velneza.client.onyx.OnyxAccessPolicy.refresh(snapshot -> {
            // Keep an already obtained access grant while initializing.
            if (state == ScreenState.INITIALIZING
                    && !onyxAccess.accessGrant().isBlank()) return;
            // Accepting a snapshot marks it fresh, records the revision and mirrors the
            // initialised, quest-less and tour flags into PhoneState.
            onyxAccess = snapshot;
            onyxAccessFresh = true;
            observedPolicyRevision = net.velneza.client.onyx.OnyxAccessPolicy.revision();
            net.velneza.client.phone.PhoneState phone = net.velneza.client.phone.PhoneDataManager.getState();
            phone.onyx_os_initialized = snapshot.initialized();
            phone.onyx_initialized_without_quest = snapshot.initializedWithoutQuest();
            phone.onyx_tour_completed = snapshot.tourCompleted();
            // Only a LOCKED screen reacts at once; while BOOTING the snapshot waits until the boot
            // bar reaches 100%.
            if (state == ScreenState.LOCKED && snapshot.mode()
                    != net.velneza.client.onyx.OnyxAccessPolicy.Mode.LOCKED) {
                applyOnyxAccess(snapshot);
            }
        }, error -> {
            // On failure the snapshot is marked stale, which holds boot at 95% and lets the tick
            // handler ask again once the 5 s throttle passes.
            onyxAccessFresh = false;
            observedPolicyRevision = net.velneza.client.onyx.OnyxAccessPolicy.revision();
        });
    }

    /**
     * Maps a snapshot to a screen state. If blockQuest() is false the gate is open and the desktop
     * shows whatever mode the snapshot reports.
     */
    private void applyOnyxAccess(
            net.velneza.client.onyx.OnyxAccessPolicy.Snapshot snapshot) {
        if (!snapshot.blockQuest()) {
            state = ScreenState.DESKTOP;
            return;
        }
        // Reaching this switch means blockQuest() returned true, so both the setup and the tour
        // are marked to advance the intro quest.
        switch (snapshot.mode()) {
            case LOCKED -> state = ScreenState.LOCKED;
            // Starts setup at LOGIN and resets initTimer, which drives the typing animation.
            case INITIALIZING -> {
                state = ScreenState.INITIALIZING;
                currentInitStep = InitStep.LOGIN;
                initTimer = System.currentTimeMillis();
                tourAdvancesQuest = snapshot.blockQuest();
            }
            case GUIDED_TOUR -> startGuidedTour(snapshot.blockQuest());
            case DESKTOP -> state = ScreenState.DESKTOP;
        }
    }

    /**
     * Restarts the tour at step 0; advanceTour moves it forward one step per click.
     */
    private void startGuidedTour(boolean advancesQuest) {
        state = ScreenState.GUIDED_TOUR;
        tourStep = 0;
        tourStartTime = System.currentTimeMillis();
        tourAdvancesQuest = advancesQuest;
    }

    /**
     * Dims the game behind the monitor with a translucent black fill.
     */
    @Override
    public void method_25420(class_332 ctx, int mx, int my, float delta) { ctx.method_25294(0, 0, field_22789, field_22790, 0x30000000); }

    /**
     * Draws the monitor shell and stand, then clips to the display and draws the view for the
     * current state; the tour is an overlay drawn on top of the desktop.
     */
    @Override
    public void method_25394(class_332 ctx, int mx, int my, float delta) {
        // Stored so the dragged-icon ghost follows this frame's cursor.
        this.renderMouseX = mx;
        this.renderMouseY = my;
        method_25420(ctx, mx, my, delta);
        
        int cx = this.field_22789 / 2;
        int cy = this.field_22790 / 2;
        
        // Top-left of the monitor frame, centred in the window.
        int mx_ = cx - monitorW / 2;
        int my_ = cy - monitorH / 2;
        
        // Ombre massive
        net.velneza.client.phone.rendering.ModernRenderer.drawGlassRect(ctx, mx_ - 5, my_ - 5, monitorW + 10, monitorH + 10, 15, 0xFF2D2D2D);
        
        // Screen border
        net.velneza.client.phone.rendering.ModernRenderer.drawGlassRect(ctx, mx_, my_, monitorW, monitorH - 10, 10, 0xFF1A1A1A);
        
        // Stand
        ctx.method_25294(cx - 40, my_ + monitorH - 10, cx + 40, my_ + monitorH + 30, 0xFF2D2D2D);
        ctx.method_25294(cx - 70, my_ + monitorH + 30, cx + 70, my_ + monitorH + 35, 0xFF2D2D2D);

        int sx = innerX();
        int screenTop = innerY();
        // sy is the top of the work area below the system bar; screenTop is the top of the
        // display.
        int sy = screenTop + SYSTEM_BAR_H; int sh = screenH;

        // The scissor keeps every display view inside the screen rectangle; the matching pop at
        // the end of the method removes it.
        ctx.method_44379(sx, screenTop, sx + screenW, screenTop + sh);
        
        if (state == ScreenState.BOOTING) {
            renderBoot(ctx, sx, screenTop);
        } else if (state == ScreenState.LOCKED) {
            renderLocked(ctx, sx, screenTop);
        } else if (state == ScreenState.INITIALIZING) {
            renderInitialization(ctx, sx, screenTop, mx, my);
        } else {
            renderOnyxContent(ctx, sx, sy, screenTop, mx, my);
            
            if (state == ScreenState.GUIDED_TOUR) {
                renderGuidedTour(ctx, sx, sy, mx, my);
            }
        }
        ctx.method_44380();
    }

    /**
     * innerX and innerY give the display's top-left; innerY subtracts half the frame minus its 10
     * px chin and adds a 5 px top border. With monitorH 253 in a 270 px window: 135 − 121 + 5 =
     * 19.
     */
    private int innerX() { return this.field_22789 / 2 - screenW / 2; }
    private int innerY() { return this.field_22790 / 2 - (monitorH - 10) / 2 + 5; }
    private int workY() { return innerY() + SYSTEM_BAR_H; }
    /**
     * At least 1 so window sizing and clamping never work with zero or negative heights.
     */
    private int workH() { return Math.max(1, screenH - SYSTEM_BAR_H); }

    /**
     * Boot view: progress is elapsed time over BOOT_DURATION, clamped to 0..1; at 100% the access
     * snapshot decides the next state.
     */
    private void renderBoot(class_332 ctx, int x, int screenTop) {
        ctx.method_25294(x, screenTop, x + screenW, screenTop + screenH, 0xFF000000);
        long elapsed = System.currentTimeMillis() - bootStartTime;
        this.bootProgress = class_3532.method_15363(elapsed / (float)BOOT_DURATION, 0.0f, 1.0f);
        int cx = x + screenW/2; int cy = screenTop + screenH/2;
        int size = 64;
        // The logo is drawn at 64 px from a 1350 × 1350 source region.
        ctx.method_25293(TEX_LOGO, cx - size/2, cy - size/2 - 20, size, size, 0, 0, 1350, 1350, 1350, 1350);
        int barW = 120; int bx = cx - barW/2; int by = cy + 40;
        net.velneza.client.phone.PhoneState phoneState =
                net.velneza.client.phone.PhoneDataManager.getState();
        // Unless the lock is bypassed, the bar stops at 95% until the phone backend is connected
        // and a fresh, loaded access snapshot exists.
        if (bootProgress >= 0.95f
                && !bypassTutorialLock
                && (!phoneState.backendConnected || !onyxAccessFresh
                        || !onyxAccess.loaded())) {
            bootProgress = 0.95f;
        }
        net.velneza.client.phone.rendering.ModernRenderer.drawProgressBar(ctx, bx, by, barW, 4, bootProgress, 0xFFE2E8F0, 0x40FFFFFF);
        ctx.method_25300(field_22793, "OPTIMIZING ONYX...", cx, by + 12, 0xFF94A3B8);

        // Runs every frame once full; applyOnyxAccess is applied again each frame until the state
        // leaves BOOTING.
        if (this.bootProgress >= 1.0f) {
            if (!bootSoundPlayed) { 
                field_22787.method_1483().method_4873(class_1109.method_4758(ModSounds.PC_BOOT_END, 1.0f));
                bootSoundPlayed = true; 
            }
            // With the tutorial lock bypassed, the requested application opens
            // directly; the access state remains unchanged.
            if (bypassTutorialLock && initialApp != null) {
                this.state = ScreenState.DESKTOP;
            } else {
                this.applyOnyxAccess(onyxAccess);
            }
        }
    }

    /**
     * Lock notice; the screen leaves it when a refreshed snapshot reports another mode, and clicks
     * are swallowed meanwhile.
     */
    private void renderLocked(class_332 ctx, int x, int screenTop) {
        boolean isEn = net.velneza.util.LanguageUtil.isEnglish();
        ctx.method_25294(x, screenTop, x + screenW, screenTop + screenH, 0xFF000000);
        int cx = x + screenW/2; int cy = screenTop + screenH/2;
        net.velneza.client.phone.rendering.ModernRenderer.drawGlassRect(ctx, cx - 120, cy - 40, 240, 80, 15, 0x40FF0000);
        ctx.method_25300(field_22793, isEn ? "⚠ ACCESS DENIED" : "⚠ ACCÈS REFUSÉ", cx, cy - 20, 0xFFFF5555);
        ctx.method_25300(field_22793, isEn ? "Your account is not authorized yet" : "Votre compte n'est pas encore autorisé", cx, cy, 0xFFAAAAAA);
        ctx.method_25300(field_22793, isEn ? "Please progress in your quests." : "Veuillez progresser dans vos quêtes.", cx, cy + 12, 0xFFAAAAAA);
    }

    /**
     * Setup view: each step gets the time since initTimer, which is reset at every step change, so
     * its animation starts from zero.
     */
    private void renderInitialization(class_332 ctx, int x, int screenTop, int mx, int my) {
        renderLoginBackground(ctx, x, screenTop, screenW, screenH);
        long elapsed = System.currentTimeMillis() - initTimer;
        int cx = x + screenW / 2;
        int cy = screenTop + screenH / 2;

        switch (currentInitStep) {
            case LOGIN -> renderInitLogin(ctx, cx, cy, elapsed);
            case GENDER -> renderInitGender(ctx, cx, cy, mx, my);
            case CHARACTER -> renderInitCharacter(ctx, x, screenTop, mx, my);
            case CRYPTO -> renderInitCrypto(ctx, cx, cy, elapsed);
            case WELCOME -> renderInitWelcome(ctx, cx, cy, elapsed);
        }
    }

    /**
     * Fake login typed one character per 60 ms: label and username, a five-count pause, then the
     * password label and twelve bullets. In English with the username "Steve" there are 37
     * characters (10 + 5 + 10 + 12); once the count exceeds 67 the step advances, at about 4.1 s.
     */
    private void renderInitLogin(class_332 ctx, int cx, int cy, long elapsed) {
        boolean isEn = net.velneza.util.LanguageUtil.isEnglish();
        int cardW = 280, cardH = 160;
        int cardX = cx - cardW/2, cardY = cy - cardH/2 - 20;
        
        net.velneza.client.phone.rendering.ModernRenderer.drawLayeredGlassCard(ctx, cardX, cardY, cardW, cardH, 16, 0xDD0D0D12);
        
        // Terminal scanline effect
        float scanPos = (elapsed % 2000) / 2000f;
        int scanY = cardY + (int)(cardH * scanPos);
        ctx.method_25294(cardX + 2, scanY, cardX + cardW - 2, scanY + 1, 0x4060A5FA);

        ctx.method_25300(field_22793, isEn ? "CREATING SESSION" : "CRÉATION DE SESSION", cx, cy - 85, 0xFF60A5FA);
        
        String userLabel = isEn ? "Username: " : "Utilisateur: ";
        String passLabel = isEn ? "Password: " : "Mot de passe: ";
        // Name from the client session; used for display only.
        String username = field_22787.method_1548().method_1676();
        String passMask = "\u2022\u2022\u2022\u2022\u2022\u2022\u2022\u2022\u2022\u2022\u2022\u2022";

        // Animation caractère par caractère
        int prevCharCount = loginCharCount;
        loginCharCount = (int)(elapsed / 60);
        
        // Son clic mécanique si on a tapé de nouveaux caractères
        int totalChars = userLabel.length() + username.length() + passLabel.length() + passMask.length();
        // A click with random pitch 0.8..1.2 plays for each newly counted character up to
        // totalChars.
        if (loginCharCount > prevCharCount && loginCharCount <= totalChars) {
            float pitch = 0.8f + (float)Math.random() * 0.4f;
            field_22787.method_1483().method_4873(class_1109.method_4757(ModSounds.PC_CLICK, pitch, 0.4f));
        }

        // remaining is spent first on the label, then on the username; what is left feeds the
        // password line.
        int remaining = loginCharCount;
        String userText = "";
        int labelPart = Math.min(remaining, userLabel.length());
        userText = userLabel.substring(0, labelPart);
        remaining -= labelPart;
        if (remaining > 0) {
            int userPart = Math.min(remaining, username.length());
            userText += username.substring(0, userPart);
            remaining -= userPart;
        }
        ctx.method_51433(field_22793, "> " + userText, cx - 110, cy - 40, 0xFFFFFFFF, false);

        // The first five counts after the username are a pause; the password line appears only
        // after them.
        if (remaining > 5) {
            remaining -= 5;
            String passText = "";
            int pLabelPart = Math.min(remaining, passLabel.length());
            passText = passLabel.substring(0, pLabelPart);
            remaining -= pLabelPart;
            if (remaining > 0) {
                int passPart = Math.min(remaining, passMask.length());
                passText += passMask.substring(0, passPart);
            }
            ctx.method_51433(field_22793, "> " + passText, cx - 110, cy - 20, 0xFFFFFFFF, false);
        }

        // 30 counts (1.8 s) past totalChars the step moves to GENDER and restarts the timer.
        if (loginCharCount > totalChars + 30) {
            currentInitStep = InitStep.GENDER;
            initTimer = System.currentTimeMillis();
            field_22787.method_1483().method_4873(class_1109.method_4758(ModSounds.PC_BOOT_END, 0.8f));
        }
    }

    /**
     * Two cards side by side with a 30 px gap; method_25402 tests clicks with the same geometry,
     * so a size change here needs the same change there.
     */
    private void renderInitGender(class_332 ctx, int cx, int cy, int mx, int my) {
        boolean isEn = net.velneza.util.LanguageUtil.isEnglish();
        ctx.method_25300(field_22793, isEn ? "CHOOSE YOUR GENDER" : "CHOISISSEZ VOTRE GENRE", cx, cy - 80, 0xFFFFFFFF);

        int cardW = 100, cardH = 130;
        int spacing = 30;
        
        // Homme
        int hx = cx - cardW - spacing/2, hy = cy - cardH/2;
        boolean hHover = mx >= hx && mx <= hx+cardW && my >= hy && my <= hy+cardH;
        net.velneza.client.phone.rendering.ModernRenderer.drawGlassRect(ctx, hx, hy, cardW, cardH, 12, hHover ? 0x6060A5FA : 0x20FFFFFF);
        ctx.method_25290(TEX_UNKNOWN_M, hx + 10, hy + 10, 0, 0, 80, 80, 80, 80);
        ctx.method_25300(field_22793, isEn ? "MALE" : "HOMME", hx + cardW/2, hy + cardH - 20, 0xFFFFFFFF);

        // Femme
        int fx = cx + spacing/2, fy = cy - cardH/2;
        boolean fHover = mx >= fx && mx <= fx+cardW && my >= fy && my <= fy+cardH;
        net.velneza.client.phone.rendering.ModernRenderer.drawGlassRect(ctx, fx, fy, cardW, cardH, 12, fHover ? 0x60F472B6 : 0x20FFFFFF);
        ctx.method_25290(TEX_UNKNOWN_F, fx + 10, fy + 10, 0, 0, 80, 80, 80, 80);
        ctx.method_25300(field_22793, isEn ? "FEMALE" : "FEMME", fx + cardW/2, fy + cardH - 20, 0xFFFFFFFF);
    }

    /**
     * Sprite grid with 48 px icons and 12 px gaps. A 388 × 223 display gives 328/60 = 5 columns
     * and 123/60 = 2 rows, so 10 sprites per page and 8 pages for the 73 names listed.
     * method_25402 and method_25401 recompute the same grid.
     */
    private void renderInitCharacter(class_332 ctx, int sx, int sy, int mx, int my) {
        boolean isEn = net.velneza.util.LanguageUtil.isEnglish();
        int cx = sx + screenW / 2;
        ctx.method_25300(field_22793, isEn ? "CHARACTER SELECTION" : "SÉLECTION DU PERSONNAGE", cx, sy + 15, 0xFFFFFFFF);

        // Grille plus efficiente pour l'écran
        int paddingX = 30, paddingY = 40;
        int iconSize = 48, spacing = 12;
        int availableW = screenW - paddingX * 2;
        int availableH = screenH - paddingY - 60;
        
        int cols = Math.max(1, availableW / (iconSize + spacing));
        int rows = Math.max(1, availableH / (iconSize + spacing));
        int perPage = cols * rows;
        
        // Centres the grid horizontally by splitting the leftover width.
        int startX = sx + (screenW - (cols * iconSize + (cols - 1) * spacing)) / 2;
        int startY = sy + paddingY;

        for (int i = 0; i < perPage; i++) {
            int idx = characterPage * perPage + i;
            if (idx >= availableSprites.size()) break;
            String sprite = availableSprites.get(idx);
            
            int col = i % cols, row = i / cols;
            int ax = startX + col * (iconSize + spacing), ay = startY + row * (iconSize + spacing);
            
            boolean hovered = mx >= ax && mx <= ax + iconSize && my >= ay && my <= ay + iconSize;
            net.velneza.client.phone.rendering.ModernRenderer.drawGlassRect(ctx, ax, ay, iconSize, iconSize, 12, hovered ? 0x6060A5FA : 0x20FFFFFF);
            
            // Identifiers are created once per file name and reused across frames.
            class_2960 spriteId = SPRITE_CACHE.computeIfAbsent(sprite, k -> class_2960.method_60655("velneza", "textures/gui/pc/trainers/" + k));
            ctx.method_25290(spriteId, ax + 4, ay + 4, 0, 0, iconSize - 8, iconSize - 8, iconSize - 8, iconSize - 8);
        }

        // Ceiling division for the page count; clamping characterPage here keeps later clicks and
        // scrolls on a valid page.
        int totalPages = (availableSprites.size() + perPage - 1) / perPage;
        if (characterPage >= totalPages) characterPage = Math.max(0, totalPages - 1);
        
        ctx.method_25300(field_22793, "Page " + (characterPage+1) + " / " + totalPages, cx, sy + screenH - 45, 0xFFAAAAAA);
        ctx.method_25300(field_22793, isEn ? "§7Use mouse wheel or click to navigate" : "§7Utilisez la molette ou cliquez pour naviguer", cx, sy + screenH - 32, 0xFF666666);
    }

    /**
     * Crypto step: the text changes at 2 s and 4 s, and after 6 s the setup is saved through
     * BackendSync with the access grant held since setup began. Success moves to WELCOME; failure
     * schedules another try 3 s later.
     */
    private void renderInitCrypto(class_332 ctx, int cx, int cy, long elapsed) {
        boolean isEn = net.velneza.util.LanguageUtil.isEnglish();
        ctx.method_25300(field_22793, isEn ? "AUTHENTICATING CRYPTO-KEY" : "AUTHENTIFICATION CRYPTO-KEY", cx, cy - 40, 0xFFFFFFFF);
        
        cryptoPulse = (float)Math.sin(elapsed * 0.005f) * 0.5f + 0.5f;
        // Glow alpha follows the pulse from 0 to 128; at pulse 0.5 it is 64, giving 0x4060A5FA.
        int glowColor = ((int)(128 * cryptoPulse) << 24) | 0x60A5FA;
        
        net.velneza.client.phone.rendering.ModernRenderer.drawGlassRect(ctx, cx - 120, cy - 10, 240, 40, 10, 0x20FFFFFF);
        net.velneza.client.phone.rendering.ModernRenderer.drawGlassRect(ctx, cx - 121, cy - 11, 242, 42, 11, glowColor);
        
        String message = isEn ? "Scanning Crypto-Key..." : "Scanner la Crypto-Key...";
        if (elapsed > 2000) message = isEn ? "Crypto-Key recognized!" : "Crypto-Key reconnue !";
        if (elapsed > 4000) message = isEn ? "Initializing..." : "Initialisation en cours...";
        ctx.method_25300(field_22793, message, cx, cy + 6, 0xFFFFFFFF);

        if (initSaveInFlight) {
            ctx.method_25300(field_22793, isEn ? "Saving securely…"
                    : "Enregistrement sécurisé…", cx, cy + 48, 0xFF94A3B8);
        } else if (initSaveRetryAt > System.currentTimeMillis()) {
            ctx.method_25300(field_22793, isEn ? "Server unavailable, retrying…"
                    : "Serveur indisponible, nouvelle tentative…",
                    cx, cy + 48, 0xFFFFB454);
        }

        // The save starts once the animation has run for six seconds; a failed
        // save is retried after a short delay.
        if (elapsed > 6000 && !initSaved && !initSaveInFlight
                && System.currentTimeMillis() >= initSaveRetryAt) {
            // Marked in flight before the call so the following frames don't start a second save.
            initSaveInFlight = true;
            String uuid = onyxPlayerUuid();
            net.velneza.network.BackendSync.saveOnyxInitializationAsync(
                    uuid, selectedGender, selectedSprite, onyxAccess.accessGrant(), success -> {
                        // The result handling is queued through field_22787.execute before any
                        // screen field is changed.
                        field_22787.execute(() -> {
                            initSaveInFlight = false;
                            if (success) {
                                initSaved = true;
                                // Marks this screen as the one that initialised, which sends the
                                // welcome step into the guided tour.
                                initializedThisSession = true;
                                net.velneza.client.phone.PhoneState phone =
                                        net.velneza.client.phone.PhoneDataManager.getState();
                                // Local phone state is updated to match the saved choices, written
                                // and synced, and a new snapshot is fetched; errors from that
                                // refresh are ignored.
                                phone.onyx_os_initialized = true;
                                phone.onyx_initialized_without_quest = false;
                                phone.onyx_tour_completed = false;
                                phone.gender = selectedGender;
                                phone.trainer_sprite = selectedSprite;
                                net.velneza.client.phone.PhoneDataManager.saveAsync();
                                net.velneza.client.phone.PhoneDataManager.forceSync(true);
                                net.velneza.client.onyx.OnyxAccessPolicy.refresh(
                                        snapshot -> onyxAccess = snapshot, error -> {});
                                currentInitStep = InitStep.WELCOME;
                                initTimer = System.currentTimeMillis();
                                field_22787.method_1483().method_4873(
                                        class_1109.method_4758(ModSounds.PC_BOOT_END, 1.0f));
                            } else {
                                // Failure clears the in-flight flag and waits 3 s; the status line
                                // shows the retry message meanwhile.
                                initSaveRetryAt = System.currentTimeMillis() + 3_000L;
                            }
                        });
                    });
        }
    }

    /**
     * Welcome step: fades in over 1 s and pulses; after 3 s it starts the tour if setup was saved
     * on this screen, otherwise it goes to the desktop.
     */
    private void renderInitWelcome(class_332 ctx, int cx, int cy, long elapsed) {
        boolean isEn = net.velneza.util.LanguageUtil.isEnglish();
        String welcome = (isEn ? "WELCOME, " : "BIENVENUE, ") + field_22787.method_1548().method_1676().toUpperCase();
        float alpha = Math.min(1f, elapsed / 1000f);
        // pulse runs 0.6..1.0, so the title scale 1 + (pulse − 0.8) runs 0.8..1.2.
        float pulse = (float)Math.sin(elapsed * 0.003f) * 0.2f + 0.8f;
        int color = ((int)(255 * alpha) << 24) | 0xFFFFFF;
        int glowColor = ((int)(150 * alpha * pulse) << 24) | 0x60A5FA;

        // Render text with pulse effect
        ctx.method_51448().method_22903();
        // Translating to the centre before scaling keeps the scaled text centred on cx, cy; it is
        // drawn 4 px above that origin.
        ctx.method_51448().method_46416(cx, cy, 0);
        float scale = 1.0f + (pulse - 0.8f);
        ctx.method_51448().method_22905(scale, scale, 1.0f);
        ctx.method_25300(field_22793, welcome, 0, -4, color);
        ctx.method_51448().method_22909();

        // Subtitle alpha rises to 128 with the fade.
        ctx.method_25300(field_22793, isEn ? "ONYX OS IS READY" : "ONYX OS EST PRÊT", cx, cy + 25, (int)(128 * alpha) << 24 | 0xFFFFFF);
        
        // Small glow around the text
        net.velneza.client.phone.rendering.ModernRenderer.drawGlassRect(ctx, cx - 100, cy - 20, 200, 40, 20, glowColor);

        if (elapsed > 3000) {
            if (initializedThisSession) {
                startGuidedTour(tourAdvancesQuest);
            } else {
                this.state = ScreenState.DESKTOP;
                field_22787.method_1483().method_4873(class_1109.method_4758(ModSounds.PC_CLICK, 1.0f));
            }
        }
    }

    /**
     * Desktop view: wallpaper, icon grid, windows, then top bar and dock, launchpad and drag
     * feedback, each raised on the z axis so later layers draw over earlier ones.
     */
    private void renderOnyxContent(class_332 ctx, int sx, int sy, int screenTop, int mx, int my) {
        net.velneza.client.phone.PhoneState state = net.velneza.client.phone.PhoneDataManager.getState();
        class_2960 wallpaper = null;
        String pcWp = state.pcWallpaper;
        // A custom wallpaper is either a screenshot file or the name of a bundled texture;
        // relative paths are looked up in the screenshots folder under field_1697.
        if (pcWp != null && !pcWp.isEmpty() && !"default_home".equals(pcWp)) {
            File wallpaperFile = new File(pcWp);
            if (!wallpaperFile.isAbsolute() && field_22787 != null) {
                File screenshotsDir = new File(field_22787.field_1697, "screenshots");
                wallpaperFile = new File(screenshotsDir, pcWp);
            }
            if (wallpaperFile.exists()) {
                wallpaper = net.velneza.client.phone.util.PhoneTextureManager.getOrLoadScreenshot(wallpaperFile);
            } else {
                // Not a file: the value is lower-cased and any character outside a–z, 0–9, _ . -
                // becomes _, so "My Beach" maps to
                // velneza:textures/gui/pc/wallpapers/my_beach.png.
                String sanitized = pcWp.toLowerCase(java.util.Locale.ROOT).replaceAll("[^a-z0-9_.-]", "_");
                try {
                    wallpaper = WALLPAPER_CACHE.computeIfAbsent(sanitized,
                            k -> class_2960.method_12829("velneza:textures/gui/pc/wallpapers/" + k + ".png"));
                } catch (Exception ignored) {
                    wallpaper = null;
                }
            }
        }
        if (wallpaper == null) wallpaper = TEX_WALLPAPER_DEFAULT;
        
        drawWallpaperCover(ctx, wallpaper, pcWp, sx, screenTop, screenW, screenH);

        renderDesktopAppGrid(ctx, sx + 30, sy + 10, screenW - 60, mx, my);
        // Each window gets its own z step of 20 starting at 100, so later windows in the list draw
        // above earlier ones.
        for (int i = 0; i < windows.size(); i++) {
            ctx.method_51448().method_22903();
            ctx.method_51448().method_46416(0, 0, 100 + i * 20);
            windows.get(i).render(ctx, field_22793, mx, my);
            ctx.method_51448().method_22909();
        }
        
        // Top bar and dock at z 400 stay above windows up to index 14 (100 + 14 × 20 = 380).
        ctx.method_51448().method_22903();
        ctx.method_51448().method_46416(0, 0, 400);
        renderTopBar(ctx, sx, screenTop, screenW);
        renderDock(ctx, sx, screenTop, screenW, screenH, mx, my);
        ctx.method_51448().method_22909();
        
        // The launchpad covers the dock and windows at z 450.
        if (launchpadOpen) {
            ctx.method_51448().method_22903(); ctx.method_51448().method_46416(0, 0, 450);
            renderLaunchpad(ctx, sx, screenTop, screenW, screenH, mx, my);
            ctx.method_51448().method_22909();
        }
        // Guides + fantôme drag : toujours au‑dessus du launchpad / du dock (z‑order bas → haut).
        if (!draggingShortcut.isBlank()) {
            ctx.method_51448().method_22903(); ctx.method_51448().method_46416(0, 0, 500);
            renderEdgeIndicators(ctx, sx, screenTop, screenW, screenH);
            ctx.method_51448().method_22909();
            // The ghost icon follows renderMouseX/Y at z 550, above the edge indicators.
            net.velneza.client.gui.OnyxOsScreen.AppType drag = appById(draggingShortcut);
            if (drag != null) {
                ctx.method_51448().method_22903(); ctx.method_51448().method_46416(0, 0, 550);
                renderFloatingDraggedApp(ctx, drag, renderMouseX, renderMouseY);
                ctx.method_51448().method_22909();
            }
        }
    }

    /**
     * Edge paging hint while dragging: a bar fills over 500 ms, the delay the drag handler waits
     * before switching page. Labels are one-based target pages: on page index 2 the left shows P.2
     * and the right P.4; nothing shows left of index 0 or right of 7.
     */
    private void renderEdgeIndicators(class_332 ctx, int sx, int sy, int sw, int sh) {
        if (draggingShortcut.isBlank() || edgeDirection == 0) return;
        long now = System.currentTimeMillis();
        float progress = Math.min(1f, (now - edgeHoverAt) / 500f);
        int indicatorW = 32, indicatorH = 80;
        int indY = sy + (sh - indicatorH) / 2;
        if (edgeDirection == -1 && desktopPage > 0) {
            int indX = sx + 4;
            net.velneza.client.phone.rendering.ModernRenderer.drawRoundedRectWithBorder(ctx, indX, indY, indicatorW, indicatorH, 8, 0xD0080E18, 0xFF38BDF8, 1);
            int fillH = (int)((indicatorH - 4) * progress);
            net.velneza.client.phone.rendering.ModernRenderer.drawRoundedRect(ctx, indX + 2, indY + indicatorH - 2 - fillH, indicatorW - 4, fillH, 6, 0x6038BDF8);
            ctx.method_25300(field_22793, "◀", indX + indicatorW / 2, indY + 18, 0xFF38BDF8);
            ctx.method_25300(field_22793, "P." + desktopPage, indX + indicatorW / 2, indY + 46, 0xFFFFFFFF);
        } else if (edgeDirection == 1 && desktopPage < 7) {
            int indX = sx + sw - indicatorW - 4;
            net.velneza.client.phone.rendering.ModernRenderer.drawRoundedRectWithBorder(ctx, indX, indY, indicatorW, indicatorH, 8, 0xD0080E18, 0xFF38BDF8, 1);
            int fillH = (int)((indicatorH - 4) * progress);
            net.velneza.client.phone.rendering.ModernRenderer.drawRoundedRect(ctx, indX + 2, indY + indicatorH - 2 - fillH, indicatorW - 4, fillH, 8, 0x6038BDF8);
            ctx.method_25300(field_22793, "▶", indX + indicatorW / 2, indY + 18, 0xFF38BDF8);
            ctx.method_25300(field_22793, "P." + (desktopPage + 2), indX + indicatorW / 2, indY + 46, 0xFFFFFFFF);
        }
    }
    /**
     * Ghost of the dragged shortcut: a drop shadow, a pulsing border, the icon scaled 1.15 and
     * rocking ±3°, and a name pill below it.
     */
    private void renderFloatingDraggedApp(class_332 ctx, net.velneza.client.gui.OnyxOsScreen.AppType app, int mx, int my) {
        if (app == null) return;
        int size = 48;
        net.velneza.client.phone.rendering.ModernRenderer.drawRoundedRect(ctx, mx - size / 2, my - size / 2 + 8, size, size, 12, 0x65000000);
        float pulse = (float)Math.sin(System.currentTimeMillis() * 0.008) * 0.15f + 0.85f;
        // Border alpha follows a 0.7..1.0 pulse, so it ranges about 161..230.
        int glowA = (int)(pulse * 230);
        net.velneza.client.phone.rendering.ModernRenderer.drawRoundedRectWithBorder(
                ctx, mx - size / 2 - 3, my - size / 2 - 3, size + 6, size + 6, 14, 0x3038BDF8, (glowA << 24) | 0x38BDF8, 1);
        float tilt = (float)Math.sin(System.currentTimeMillis() * 0.006) * 3f;
        ctx.method_51448().method_22903();
        ctx.method_51448().method_46416(mx, my, 0);
        ctx.method_51448().method_22905(1.15f, 1.15f, 1.0f);
        ctx.method_51448().method_22907(net.minecraft.class_7833.field_40718.rotationDegrees(tilt));
        if (app.texture != null) {
            ctx.method_25290(app.texture, -size / 2, -size / 2, 0, 0, size, size, size, size);
        } else {
            net.velneza.client.phone.rendering.ModernRenderer.drawPremiumIcon(ctx, -size / 2, -size / 2, size, app.color, true);
            int iw = field_22793.method_1727(app.icon);
            ctx.method_51433(field_22793, app.icon, -iw / 2, -4, 0xFFFFFFFF, false);
        }
        ctx.method_51448().method_22909();
        String name = app.getDisplayName();
        int pillW = field_22793.method_1727(name) + 16;
        int pillH = 14;
        int pillX = mx - pillW / 2;
        int pillY = my + size / 2 + 8;
        net.velneza.client.phone.rendering.ModernRenderer.drawRoundedRect(ctx, pillX, pillY, pillW, pillH, 7, 0xEE0B1320);
        net.velneza.client.phone.rendering.ModernRenderer.drawRoundedRectWithBorder(ctx, pillX, pillY, pillW, pillH, 7, 0x00000000, 0x6038BDF8, 1);
        ctx.method_25300(field_22793, name, mx, pillY + 3, 0xFFFFFFFF);
    }

    /**
     * Cover fit: picks the source rectangle that fills w × h without stretching, cropping the
     * wider axis evenly on both sides. The assumed size is 1080 × 602, and the default wallpaper
     * also drops its top 96 px. A 388 × 223 display (aspect 1.74) against 1080 × 506 (2.13) keeps
     * 880 px of width with u about 100 and v = 96.
     */
    private void drawWallpaperCover(class_332 ctx, class_2960 wallpaper, String source, int x, int y, int w, int h) {
        int tw = 1080, th = 602, topOffset = 0;
        if (wallpaper == TEX_WALLPAPER_DEFAULT || source == null || source.isBlank() || "default_home".equals(source)) {
            // The default wallpaper is sampled below its top 96 px band.
            topOffset = 96;
        }
        int[] dimensions = null;
        // For a screenshot file the real pixel size is read, which also cancels the 96 px offset.
        if (source != null && !source.isBlank() && !"default_home".equals(source)) {
            File sourceFile = new File(source);
            if (!sourceFile.isAbsolute() && field_22787 != null) {
                sourceFile = new File(new File(field_22787.field_1697, "screenshots"), source);
            }
            if (sourceFile.isFile()) {
                dimensions = net.velneza.client.phone.util.PhoneTextureManager.getDimensions(sourceFile.getAbsolutePath());
            }
        }
        if (dimensions != null && dimensions.length >= 2) {
            tw = Math.max(1, dimensions[0]);
            th = Math.max(1, dimensions[1]);
            topOffset = 0;
        }
        // Kept at least 1 so the aspect division below is defined.
        int effTh = Math.max(1, th - topOffset);

        double srcAspect = (double) tw / (double) effTh;
        double dstAspect = (double) w / (double) Math.max(1, h);
        float u = 0, v = topOffset, rw = tw, rh = effTh;
        if (srcAspect > dstAspect) { rw = (float)(effTh * dstAspect); u = (tw - rw) / 2f; }
        else { rh = (float)(tw / dstAspect); v = topOffset + (effTh - rh) / 2f; }
        ctx.method_25293(wallpaper, x, y, w, h, u, v, Math.round(rw), Math.round(rh), tw, th);
    }

    /**
     * Draws the current desktop page: icons flow left to right in rows, and while a shortcut is
     * dragged the icons from the drop point onwards shift one slot to make room. With w = 328
     * there are 328/72 = 4 columns and a gap of (328 − 180)/3 = 49, capped to 40.
     */
    private void renderDesktopAppGrid(class_332 ctx, int x, int y, int w, int mx, int my) {
        int iconSize = 45, cols = desktopColumns(w), spacingX = desktopSpacing(w, cols, iconSize), spacingY = 25;
        // Document mode always shows a single page.
        int pageCount = structureDocumentMode ? 1 : desktopLayout.pageCount();
        desktopPage = Math.max(0, Math.min(desktopPage, pageCount - 1));
        boolean isDragging = !draggingShortcut.isBlank();
        java.util.List<String> shortcuts = visibleDesktopShortcuts(isDragging ? draggingShortcut : null);
        int targetInsertIndex = -1;
        
        // Only the upper part of the desktop accepts drops.
        if (isDragging && inside(mx, my, innerX(), workY(), screenW, Math.max(1, workH() - 55))) {
            // Each cell starts half a gap before its icon, so the column changes mid-gap; rows are
            // capped to 0..3.
            int col = Math.max(0, Math.min(cols - 1, (int)((mx - (x - spacingX / 2.0)) / (iconSize + spacingX))));
            int row = Math.max(0, Math.min(3, (int)((my - (y - spacingY / 2.0)) / (iconSize + spacingY))));
            // The slot is clamped to the list length, so a drop past the last icon appends: three
            // icons and a raw slot of 7 give index 3.
            int rawSlot = row * cols + col;
            // Same projection rule as the Dock.
            targetInsertIndex = Math.max(0, Math.min(shortcuts.size(), rawSlot));
        }
        for (int i = 0; i < shortcuts.size(); i++) {
            // Stored ids that no longer name an AppType are skipped.
            var app = appById(shortcuts.get(i)); if (app == null) continue;
            
            // PERSISTENT SHIFT: shift apps to the right if they are past the ghost's position.
            int drawIndex = i;
            if (targetInsertIndex >= 0 && i >= targetInsertIndex) {
                drawIndex++;
            }
            
            int col = drawIndex % cols, row = drawIndex / cols;
            int ax = x + col * (iconSize + spacingX), ay = y + row * (iconSize + spacingY);
            boolean hovered = mx >= ax && mx <= ax + iconSize && my >= ay && my <= ay + iconSize;
            renderAppIcon(ctx, app, ax, ay, iconSize, hovered);
            String name = app.getDisplayName();
            int nameW = field_22793.method_1727(name);
            int labelX = ax + iconSize / 2 - nameW / 2;
            int labelY = ay + iconSize + 5;
            if (hovered) {
                net.velneza.client.phone.rendering.ModernRenderer.drawRoundedRect(ctx, labelX - 3, labelY - 1, nameW + 6, 11, 4, 0x90000000);
            }
            ctx.method_51433(field_22793, name, labelX, labelY, 0xFFFFFFFF, true);
            // Remove badges appear only in edit mode while nothing is dragged; method_25402 treats
            // the icon's top-right 10 px as the badge.
            if (shortcutEditing && draggingShortcut.isBlank()) {
                int bx = ax + iconSize - 6, by = ay - 4;
                net.velneza.client.phone.rendering.ModernRenderer.drawCircle(ctx, bx, by, 6, 0xFFEF4444);
                ctx.method_25300(field_22793, "-", bx, by - 4, 0xFFFFFFFF);
            }
        }
        
        // Persistent Drop Indicator
        if (targetInsertIndex >= 0) {
            // The drop line sits half a gap before the target slot.
            int lineSlot = targetInsertIndex;
            int col = lineSlot % cols, row = lineSlot / cols;
            int lineX = x + col * (iconSize + spacingX) - spacingX / 2;
            int lineY = y + row * (iconSize + spacingY);

            float pulse = (float)Math.sin(System.currentTimeMillis() * 0.012) * 0.2f + 0.8f;
            int glowA = (int)(pulse * 200);
            net.velneza.client.phone.rendering.ModernRenderer.drawRoundedRect(ctx, lineX - 2, lineY - 2, 5, iconSize + 4, 2, (glowA << 24) | 0x38BDF8);
            net.velneza.client.phone.rendering.ModernRenderer.drawRoundedRect(ctx, lineX - 1, lineY, 3, iconSize, 1, 0xFFFFFFFF);
            net.velneza.client.phone.rendering.ModernRenderer.drawCircle(ctx, lineX, lineY, 3, 0xFF38BDF8);
            net.velneza.client.phone.rendering.ModernRenderer.drawCircle(ctx, lineX, lineY + iconSize, 3, 0xFF38BDF8);
        }
        // Page dots sit 80 px below the grid top, or screenH − 105 when that is larger.
        if (pageCount > 1) {
            int dotSpacing = 8, totalDotsW = pageCount * dotSpacing, dotsX = x + (w - totalDotsW) / 2;
            for (int i = 0; i < pageCount; i++) net.velneza.client.phone.rendering.ModernRenderer.drawCircle(ctx, dotsX + i * dotSpacing + 3, y + Math.max(80, screenH - 105), i == desktopPage ? 3 : 2, i == desktopPage ? 0xFFFFFFFF : 0x70808080);
        }
    }

    /**
     * One column per 72 px, from 1 to 6: 328 px gives 4.
     */
    private int desktopColumns(int availableWidth) { return Math.max(1, Math.min(6, availableWidth / 72)); }
    /**
     * The gap spreads the leftover width between columns, kept within 8..40; a single column has
     * none.
     */
    private int desktopSpacing(int availableWidth, int cols, int iconSize) {
        return cols <= 1 ? 0 : Math.max(8, Math.min(40, (availableWidth - cols * iconSize) / (cols - 1)));
    }
    /**
     * Shortcut ids shown on the current page, in layout order, skipping null, unknown and the
     * excluded (dragged) id. Click hit-testing uses this same list, so indexes match what was
     * drawn.
     */
    private List<String> visibleDesktopShortcuts(String excludedApp) {
        if (structureDocumentMode) return AppType.DOCUMENTS.name().equals(excludedApp)
                ? List.of() : List.of(AppType.DOCUMENTS.name());
        java.util.List<String> visible = new java.util.ArrayList<>();
        for (String id : desktopLayout.page(desktopPage)) {
            if (id == null || id.equals(excludedApp) || appById(id) == null) continue;
            visible.add(id);
        }
        return visible;
    }
    /**
     * Launchpad overlay: a panel, a search field and a scrollable grid of filtered apps.
     * launchpadAppAt repeats this geometry for clicks, so the two must change together.
     */
    private void renderLaunchpad(class_332 ctx, int sx, int sy, int sw, int sh, int mx, int my) {
        ctx.method_25294(sx, sy, sx + sw, sy + sh, 0x60000000);
        int px = sx + Math.max(12, sw / 16), py = sy + 8, pw = sw - Math.max(24, sw / 8), ph = sh - 20;
        net.velneza.client.phone.rendering.ModernRenderer.drawRoundedRectWithBorder(
                ctx, px, py, pw, ph, 14, 0xF50B1320, 0xFF334155, 1);
        ctx.method_25300(field_22793, "LAUNCHPAD", px + pw / 2, py + 8, 0xFFFFFFFF);

        int searchW = Math.min(260, pw * 3 / 5), searchX = px + (pw - searchW) / 2, searchY = py + 22;
        net.velneza.client.phone.rendering.ModernRenderer.drawRoundedRectWithBorder(
                ctx, searchX, searchY, searchW, 16, 6, 0xFF111E2E,
                launchpadSearchFocused ? 0xFF38BDF8 : 0xFF334155, 1);
        // Shows the placeholder only when the field is blank and unfocused; while focused a cursor
        // blinks every 500 ms.
        String q = launchpadSearch.isBlank() && !launchpadSearchFocused ? "Rechercher…" : launchpadSearch
                + (launchpadSearchFocused && System.currentTimeMillis() / 500 % 2 == 0 ? "|" : "");
        ctx.method_51433(field_22793, "⌕ " + field_22793.method_27523(q, searchW - 16), searchX + 6, searchY + 4, 0xFFD7E3F1, false);

        java.util.List<AppType> apps = filteredLaunchpadApps();
        int size = 34, rowH = 54, cardW = 56;
        // 3 to 8 columns, one per 56 px of panel width.
        int cols = Math.max(3, Math.min(8, (pw - 20) / cardW));
        int spacingX = Math.max(6, (pw - 20 - cols * size) / Math.max(1, cols - 1));
        int gridX = px + (pw - (cols * size + (cols - 1) * spacingX)) / 2, gridY = searchY + 22;
        // Content height is rows × 54, with rows rounded up; maxScroll is how far it overflows the
        // viewport.
        int viewportH = Math.max(1, ph - (gridY - py) - 6), totalH = ((apps.size() + cols - 1) / cols) * rowH;
        int maxScroll = Math.max(0, totalH - viewportH); launchpadScroll = Math.max(0, Math.min(maxScroll, launchpadScroll));

        // The grid is clipped to the viewport; finally pops the clip even if drawing throws.
        ctx.method_44379(px + 4, gridY, px + pw - 4, gridY + viewportH);
        try {
            for (int i = 0; i < apps.size(); i++) {
                AppType app = apps.get(i);
                int ax = gridX + (i % cols) * (size + spacingX), ay = gridY + (i / cols) * rowH - launchpadScroll;
                boolean hovered = mx >= ax - 4 && mx <= ax + size + 4 && my >= ay - 2 && my <= ay + rowH - 2;
                if (hovered) net.velneza.client.phone.rendering.ModernRenderer.drawRoundedRect(ctx, ax - 4, ay - 2, size + 8, rowH - 2, 6, 0x3038BDF8);
                renderAppIcon(ctx, app, ax, ay, size, hovered);
                float nameScale = 0.8f;
                ctx.method_51448().method_22903();
                ctx.method_51448().method_46416(ax + size / 2f, ay + size + 3, 0);
                ctx.method_51448().method_22905(nameScale, nameScale, 1.0f);
                ctx.method_25300(field_22793, app.getDisplayName(), 0, 0, hovered ? 0xFFFFFFFF : 0xFFAAAAAA);
                ctx.method_51448().method_22909();
            }
        } finally { ctx.method_44380(); }
        if (maxScroll > 0) {
            // The scrollbar thumb is proportional to the visible share, at least 12 px: viewportH
            // 100 over totalH 216 gives 46 px, and scroll 58 of 116 places it 27 px down.
            int th = Math.max(12, viewportH * viewportH / totalH), ty = gridY + (viewportH - th) * launchpadScroll / maxScroll;
            ctx.method_25294(px + pw - 6, gridY, px + pw - 4, gridY + viewportH, 0x4038BDF8); ctx.method_25294(px + pw - 6, ty, px + pw - 4, ty + th, 0xFF38BDF8);
        }
    }

    /**
     * Shared icon drawing: 1.08× on hover; while pressed and not yet dragged it shrinks by up to
     * 14% over 450 ms, the long-press time, with a growing halo; in edit mode it rocks ±2.5°, its
     * phase offset by ordinal so icons move out of step.
     */
    private void renderAppIcon(class_332 ctx, AppType app, int x, int y, int size, boolean hovered) {
        if (app == null) return;
        float scale = hovered ? 1.08f : 1.0f;
        if (app.name().equals(pressedShortcut) && draggingShortcut.isBlank()) {
            // After 225 ms progress is 0.5, so the scale is multiplied by 0.93.
            float progress = Math.min(1f, (System.currentTimeMillis() - shortcutPressedAt) / 450f); scale *= (1f - 0.14f * progress);
        }
        float jiggle = 0f; if (shortcutEditing && draggingShortcut.isBlank()) jiggle = (float)Math.sin(System.currentTimeMillis() * 0.02 + app.ordinal() * 1.57) * 2.5f;
        ctx.method_51448().method_22903(); ctx.method_51448().method_46416(x + size / 2f, y + size / 2f, 0);
        ctx.method_51448().method_22905(scale, scale, 1.0f);
        if (jiggle != 0) ctx.method_51448().method_22907(net.minecraft.class_7833.field_40718.rotationDegrees(jiggle));
        if (app.name().equals(pressedShortcut) && draggingShortcut.isBlank()) {
            float progress = Math.min(1f, (System.currentTimeMillis() - shortcutPressedAt) / 450f); int haloA = (int)(progress * 180);
            net.velneza.client.phone.rendering.ModernRenderer.drawCircle(ctx, 0, 0, (int)(size / 2f + 4f + progress * 4f), (haloA << 24) | 0x38BDF8);
        }
        // The glyph fallback is drawn only when the constant has no texture.
        if (app.texture != null) ctx.method_25290(app.texture, -size / 2, -size / 2, 0, 0, size, size, size, size);
        else { net.velneza.client.phone.rendering.ModernRenderer.drawPremiumIcon(ctx, -size / 2, -size / 2, size, app.color, hovered); int iw = field_22793.method_1727(app.icon); ctx.method_51433(field_22793, app.icon, -iw / 2, -4, 0xFFFFFFFF, false); }
        ctx.method_51448().method_22909();
    }

    /**
     * Null and names that are not constants return null instead of letting valueOf's exception
     * escape.
     */
    private static AppType appById(String id) { try { return id == null ? null : AppType.valueOf(id); } catch (Exception ignored) { return null; } }
    /**
     * Document mode lists only DOCUMENTS, otherwise every app but DOCUMENTS; the search matches
     * any part of the display name, ignoring case.
     */
    private java.util.List<AppType> filteredLaunchpadApps() {
        return java.util.Arrays.stream(AppType.values())
                .filter(app -> structureDocumentMode
                        ? app == AppType.DOCUMENTS : app != AppType.DOCUMENTS)
                .filter(app -> launchpadSearch.isBlank() || app.getDisplayName().toLowerCase(java.util.Locale.ROOT).contains(launchpadSearch.toLowerCase(java.util.Locale.ROOT)))
                .toList();
    }
    /**
     * Finds the launchpad app under the cursor using renderLaunchpad's geometry; the second check
     * ignores cells scrolled outside the viewport.
     */
    private AppType launchpadAppAt(double mx, double my, int sx, int sy, int sw, int sh) {
        int px = sx + Math.max(12, sw / 16), py = sy + 8, pw = sw - Math.max(24, sw / 8), ph = sh - 20;
        int searchY = py + 22;
        int size = 34, rowH = 54, cardW = 56;
        int cols = Math.max(3, Math.min(8, (pw - 20) / cardW)), spacingX = Math.max(6, (pw - 20 - cols * size) / Math.max(1, cols - 1));
        int gridX = px + (pw - (cols * size + (cols - 1) * spacingX)) / 2, gridY = searchY + 22, viewportH = Math.max(1, ph - (gridY - py) - 6);
        java.util.List<AppType> apps = filteredLaunchpadApps();
        for (int i = 0; i < apps.size(); i++) { int ax = gridX + (i % cols) * (size + spacingX), ay = gridY + (i / cols) * rowH - launchpadScroll; if (inside(mx, my, ax - 4, ay - 2, size + 8, rowH - 2) && inside(mx, my, px + 4, gridY, pw - 8, viewportH)) return apps.get(i); }
        return null;
    }
    /**
     * Only records the press; the tick handler turns it into a drag after 450 ms, and method_25406
     * opens the app if it is released first.
     */
    private void beginShortcutPress(AppType app, ShortcutSource source, double mx, double my) {
        pressedShortcut = app.name(); pressedShortcutSource = source; shortcutPressedAt = System.currentTimeMillis(); shortcutPressX = mx; shortcutPressY = my;
    }
    /**
     * Inclusive on all edges: x..x+w and y..y+h both count as inside.
     */
    private static boolean inside(double mx, double my, int x, int y, int w, int h) { return mx >= x && mx <= x + w && my >= y && my <= y + h; }

    /**
     * System bar: logo and title on the left, clock and status glyphs packed from the right edge
     * leftwards.
     */
    private void renderTopBar(class_332 ctx, int sx, int sy, int sw) {
        net.velneza.client.phone.rendering.ModernRenderer.drawGlassRect(ctx, sx, sy, sw, SYSTEM_BAR_H, 0, 0x60000000);
        ctx.method_25294(sx, sy + SYSTEM_BAR_H - 1, sx + sw, sy + SYSTEM_BAR_H, 0x25FFFFFF);
        int logoS = 8;
        ctx.method_25293(TEX_MENUBAR_LOGO, sx + 3, sy + 1, logoS, logoS, 0, 0, 1350, 1350, 1350, 1350);

        float textScale = 0.65f;
        // The title follows the focused window unless the launchpad is open.
        String title = (focusedWindow != null && !launchpadOpen) ? "§l" + focusedWindow.app.getDisplayName().toUpperCase() : "§lONYX OS";
        drawScaledTopBarText(ctx, title, sx + 14, sy + 2, textScale, 0xFFFFFFFF, false);
        // World time of day uses 24000 ticks per day and tick 0 shows as 06:00: 13500 gives hour
        // 19 and minutes 500 × 60/1000 = 30, "19:30".
        long worldTime = (field_22787 != null && field_22787.field_1687 != null) ? field_22787.field_1687.method_8532() % 24000 : 0;
        long h = (worldTime / 1000 + 6) % 24, m = (worldTime % 1000) * 60 / 1000;
        String time = String.format("%02d:%02d", h, m);
        net.velneza.client.phone.PhoneState ps = net.velneza.client.phone.PhoneDataManager.getState();
        // right is a cursor moving leftwards: each item subtracts its scaled width before drawing,
        // then a gap.
        int right = sx + sw - 4;
        right -= scaledTextWidth(time, textScale);
        drawScaledTopBarText(ctx, time, right, sy + 2, textScale, 0xFFFFFFFF, true);
        right -= 5;
        if (ps.showBatteryPercent) {
            String battery = "100%";
            right -= scaledTextWidth(battery, textScale);
            drawScaledTopBarText(ctx, battery, right, sy + 2, textScale, 0xFFFFFFFF, true);
            right -= 3;
        }
        right -= scaledTextWidth("🔋", textScale);
        drawScaledTopBarText(ctx, "🔋", right, sy + 2, textScale, 0xFF34D399, true);
        right -= 5;
        if (ps.wifiEnabled) {
            right -= scaledTextWidth("📶", textScale);
            drawScaledTopBarText(ctx, "📶", right, sy + 2, textScale, 0xFF38BDF8, true);
        }
    }
    /**
     * Width after scaling, rounded up and never below 1.
     */
    private int scaledTextWidth(String text, float scale) { return Math.max(1, (int)Math.ceil(field_22793.method_1727(text) * scale)); }
    /**
     * Text is drawn at the origin after translate and scale, so x and y stay in unscaled
     * coordinates.
     */
    private void drawScaledTopBarText(class_332 ctx, String text, int x, int y, float scale, int color, boolean shadow) {
        ctx.method_51448().method_22903();
        ctx.method_51448().method_46416(x, y, 0);
        ctx.method_51448().method_22905(scale, scale, 1.0f);
        ctx.method_51433(field_22793, text, 0, 0, color, shadow);
        ctx.method_51448().method_22909();
    }

    /**
     * Dock: launchpad button first, then dock shortcuts, with a phantom slot while a shortcut is
     * dragged. Its bounds are stored before the hidden check, so hover and drop tests still see
     * where it would be.
     */
    private void renderDock(class_332 ctx, int sx, int sy, int sw, int sh, int mx, int my) {
        updateDockVisibility(sx, sy, sw, sh, mx, my);
        int iconSize = dockIconSize(sw), spacing = dockSpacing(sw, iconSize);
        java.util.List<String> rawDockApps = activeDockApps();
        boolean isDragging = !draggingShortcut.isBlank();
        java.util.List<String> dockApps = new java.util.ArrayList<>();
        for (String s : rawDockApps) {
            if (s != null && (!isDragging || !s.equals(draggingShortcut))) {
                dockApps.add(s);
            }
        }
        
        // Width counts one slot per app plus the launchpad, and one more while dragging: 4 apps,
        // 34 px icons and 8 px spacing give 5 × 42 + 8 = 218 px.
        int totalApps = dockApps.size() + (isDragging ? 2 : 1); // +1 PokéLaunchpad +1 Phantom
        int dockW = totalApps * (iconSize + spacing) + spacing;
        int dockX = sx + (sw - dockW) / 2;
        int visibleY = sy + sh - DOCK_H - 8;
        int hiddenY = sy + sh + 3;
        // Smoothstep easing of visibility: 0.25 becomes about 0.16 and 0.5 stays 0.5.
        float eased = dockVisibility * dockVisibility * (3.0f - 2.0f * dockVisibility);
        int dockY = Math.round(hiddenY + (visibleY - hiddenY) * eased);
        dockRenderedX = dockX; dockRenderedY = dockY; dockRenderedW = dockW; dockRenderedH = DOCK_H;
        // Below 0.5% visibility nothing is drawn.
        if (dockVisibility <= 0.005f) return;
        net.velneza.client.phone.rendering.ModernRenderer.drawGlassRect(ctx, dockX, dockY, dockW, DOCK_H, 12, 0x60000000);
        renderDockIcon(ctx, null, "🚀", 0xFFAAAAAA, TEX_LAUNCHPAD, dockX + spacing, dockY + (DOCK_H - iconSize) / 2, iconSize, mx, my);

        // Fluid Dock Shift logic
        boolean overDock = isDragging && inside(mx, my, dockX - 15, dockY - 10, dockW + 30, 65);
        int targetDockInsert = -1;
        if (overDock) {
            // INTEGER PROJECTION: project the cursor into its nearest of exactly
            // (dockApps.size() + 1) valid pivot gaps.
            float relX = (float)(mx - (dockX + spacing + iconSize + spacing / 2.0));
            int slot = Math.round(relX / (float)(iconSize + spacing));
            targetDockInsert = Math.max(0, Math.min(dockApps.size(), slot));
        }

        for (int i = 0; i < dockApps.size(); i++) {
            AppType app = appById(dockApps.get(i)); if (app == null) continue;
            
            // PERSISTENT SHIFT: shift apps to the right if they are past the ghost's position.
            int renderI = i;
            if (targetDockInsert >= 0 && i >= targetDockInsert) {
                renderI++;
            }
            
            // (1 + renderI) keeps slot 0 for the launchpad button.
            int ax = dockX + spacing + (1 + renderI) * (iconSize + spacing), ay = dockY + (DOCK_H - iconSize) / 2;
            renderDockIcon(ctx, app, app.icon, app.color, app.texture, ax, ay, iconSize, mx, my);
            // A small bar marks apps that have a window, minimised or not.
            if (isAppOpen(app)) ctx.method_25294(ax + iconSize / 2 - 2, dockY + DOCK_H - 4, ax + iconSize / 2 + 2, dockY + DOCK_H - 2, 0xFFFFFFFF);
        }

        // Persistent Drop Indicator
        if (overDock && targetDockInsert >= 0) {
            // The drop line sits in the gap before the target slot, the same slot method_25406
            // inserts at.
            int lineX = dockX + spacing + (1 + targetDockInsert) * (iconSize + spacing) - spacing / 2;
            int lineY = dockY + (DOCK_H - iconSize) / 2;
            float pulse = (float)Math.sin(System.currentTimeMillis() * 0.012) * 0.2f + 0.8f;
            int glowA = (int)(pulse * 200);
            net.velneza.client.phone.rendering.ModernRenderer.drawRoundedRect(ctx, lineX - 2, lineY - 2, 5, iconSize + 4, 2, (glowA << 24) | 0x38BDF8);
            net.velneza.client.phone.rendering.ModernRenderer.drawRoundedRect(ctx, lineX - 1, lineY, 3, iconSize, 1, 0xFFFFFFFF);
            net.velneza.client.phone.rendering.ModernRenderer.drawCircle(ctx, lineX, lineY, 3, 0xFF38BDF8);
            net.velneza.client.phone.rendering.ModernRenderer.drawCircle(ctx, lineX, lineY + iconSize, 3, 0xFF38BDF8);
        }
    }

    /**
     * Eases dock visibility towards 0 or 1 each frame. It hides only when an unminimised window
     * exists, the cursor is neither in the bottom 8 px nor over the dock, and no launchpad, edit
     * mode or drag forces it up.
     */
    private void updateDockVisibility(int sx, int sy, int sw, int sh, int mouseX, int mouseY) {
        long now = System.nanoTime();
        // Frame time is capped at 0.05 s so a stall does not jump the animation.
        float dt = dockAnimationNanos == 0L ? 1f / 60f : Math.min(0.05f, Math.max(0f, (now - dockAnimationNanos) / 1_000_000_000f));
        dockAnimationNanos = now;
        boolean hasVisibleWindow = windows.stream().anyMatch(window -> !window.minimized);
        boolean atBottomEdge = inside(mouseX, mouseY, sx, sy + sh - 8, sw, 10);
        boolean overDock = dockVisibility > 0.05f && inside(mouseX, mouseY, dockRenderedX, dockRenderedY, dockRenderedW, dockRenderedH);
        boolean forceVisible = launchpadOpen || shortcutEditing || !draggingShortcut.isBlank();
        float target = (hasVisibleWindow && !atBottomEdge && !overDock && !forceVisible) ? 0f : 1f;
        // Moves dt × 10 of the remaining distance: at 60 fps the step is 1/6, so 1 falls to about
        // 0.83 in one frame.
        float step = Math.min(1f, dt * 10f);
        dockVisibility += (target - dockVisibility) * step;
        // Snaps to the target within 0.002 so the value settles exactly.
        if (Math.abs(target - dockVisibility) < 0.002f) dockVisibility = target;
    }

    /**
     * Left button only, and only on a visible dock. The launchpad button toggles the launchpad, an
     * app icon starts a press, and any other point inside the dock is consumed.
     */
    private boolean handleDockClick(double mouseX, double mouseY, int button) {
        if (button != 0 || dockVisibility <= 0.05f || !inside(mouseX, mouseY, dockRenderedX, dockRenderedY, dockRenderedW, dockRenderedH)) return false;
        // Icon geometry is recomputed from screenW, the width renderDock also receives.
        int iconSize = dockIconSize(screenW), spacing = dockSpacing(screenW, iconSize), iconY = dockRenderedY + (DOCK_H - iconSize) / 2;
        int launchX = dockRenderedX + spacing;
        if (inside(mouseX, mouseY, launchX, iconY, iconSize, iconSize)) {
            launchpadOpen = !launchpadOpen; launchpadSearchFocused = false; launchpadScroll = 0;
            field_22787.method_1483().method_4873(class_1109.method_4758(launchpadOpen ? ModSounds.PC_MENU_OPEN : ModSounds.PC_APP_CLOSE, 1.0f));
            return true;
        }
        java.util.List<String> dockApps = activeDockApps();
        for (int i = 0; i < dockApps.size(); i++) {
            int appX = dockRenderedX + spacing + (1 + i) * (iconSize + spacing);
            if (inside(mouseX, mouseY, appX, iconY, iconSize, iconSize)) {
                AppType app = appById(dockApps.get(i));
                if (app != null) beginShortcutPress(app, ShortcutSource.DOCK, mouseX, mouseY);
                return true;
            }
        }
        return true;
    }

    /**
     * Icon size fits dock apps plus the launchpad into the width, between 20 and 34 px: 388 px
     * with 4 apps gives 368/5 − 4 = 69, capped to 34.
     */
    private int dockIconSize(int availableWidth) { int slots = Math.max(1, activeDockApps().size() + 1); return Math.max(20, Math.min(34, (availableWidth - 20) / slots - 4)); }
    /**
     * Spacing shares the leftover width among slots + 1 gaps, kept within 2..8: (388 − 5 × 34)/6 =
     * 36, capped to 8.
     */
    private int dockSpacing(int availableWidth, int iconSize) { int slots = Math.max(1, activeDockApps().size() + 1); return Math.max(2, Math.min(8, (availableWidth - slots * iconSize) / (slots + 1))); }
    /**
     * Document mode shows only DOCUMENTS; otherwise the layout's dock list.
     */
    private java.util.List<String> activeDockApps() {
        return structureDocumentMode ? java.util.List.of(AppType.DOCUMENTS.name())
                : desktopLayout.dock();
    }
    /**
     * Like renderAppIcon but larger on hover (1.20×); with app null, as for the launchpad button,
     * press and jiggle effects are skipped.
     */
    private void renderDockIcon(class_332 ctx, AppType app, String icon, int color, class_2960 texture, int ax, int ay, int size, int mx, int my) {
        boolean hovered = mx >= ax && mx <= ax + size && my >= ay && my <= ay + size;
        float scale = hovered ? 1.20f : 1.0f;
        if (app != null && app.name().equals(pressedShortcut) && draggingShortcut.isBlank()) {
            float progress = Math.min(1f, (System.currentTimeMillis() - shortcutPressedAt) / 450f); scale *= (1f - 0.14f * progress);
        }
        float jiggle = 0f; if (app != null && shortcutEditing && draggingShortcut.isBlank()) jiggle = (float)Math.sin(System.currentTimeMillis() * 0.02 + app.ordinal() * 1.57) * 2.5f;
        ctx.method_51448().method_22903(); ctx.method_51448().method_22904(ax + size / 2.0, ay + size / 2.0, 0);
        ctx.method_51448().method_22905(scale, scale, 1.0f);
        if (jiggle != 0) ctx.method_51448().method_22907(net.minecraft.class_7833.field_40718.rotationDegrees(jiggle));
        if (app != null && app.name().equals(pressedShortcut) && draggingShortcut.isBlank()) {
            float progress = Math.min(1f, (System.currentTimeMillis() - shortcutPressedAt) / 450f); int haloA = (int)(progress * 180);
            net.velneza.client.phone.rendering.ModernRenderer.drawCircle(ctx, 0, 0, (int)(size / 2f + 3f + progress * 4f), (haloA << 24) | 0x38BDF8);
        }
        if (texture != null) ctx.method_25290(texture, -size / 2, -size / 2, 0, 0, size, size, size, size);
        else { net.velneza.client.phone.rendering.ModernRenderer.drawPremiumIcon(ctx, -size / 2, -size / 2, size, color, hovered); int iw = field_22793.method_1727(icon); ctx.method_51433(field_22793, icon, -iw / 2, -4, 0xFFFFFFFF, false); }
        ctx.method_51448().method_22909();

    }

    /**
     * Minimised windows count as open.
     */
    private boolean isAppOpen(AppType app) { for (OnyxWindow win : windows) if (win.app == app) return true; return false; }

    /**
     * One window per AppType: an existing one is restored, focused and raised; otherwise a new
     * window is sized by app kind and centred in the work area.
     */
    private void openWindow(AppType app) {
        launchpadOpen = false;
        net.velneza.util.VelneZaDiagnostics.info("[OnyxOS] Opening application {}", app.name());

        for (OnyxWindow win : windows) {
            if (win.app == app) { 
                focusedWindow = win; win.minimized = false; 
                if (win.app == AppType.LEAGUE && win.leagueDashboard != null) {
                    // Reopening the League window resets its onboarding state.
                    win.leagueDashboard.resetOnboardingState();
                }
                // Changing the list inside the for-each works because the method returns right
                // after.
                windows.remove(win); windows.add(win); 
                field_22787.method_1483().method_4873(class_1109.method_4758(ModSounds.PC_APP_OPEN, 1.0f)); 
                return; 
            }
        }

        int sx = innerX(); int sy = workY();
        boolean musicApp = app == AppType.CHEEZY || app == AppType.CHEEZER;
        boolean academyApp = app == AppType.POKELEAGUE;
        boolean wideApp = app == AppType.MAPS || app == AppType.ARENAS_STRUCTURES
                || app == AppType.WIKI || app == AppType.DOCUMENTS;
        int availableW = Math.max(1, screenW - 20), availableH = Math.max(1, workH() - 20);
        // Music apps get up to 900 px wide, wide apps 780, the academy 760 and others 460; the
        // first three are up to 560 px tall, others 280. Each limit is cut to the display size
        // minus a 20 px margin.
        int winW = musicApp
                ? Math.min(900, availableW)
                : wideApp
                ? Math.min(780, availableW)
                : academyApp
                ? Math.min(760, availableW)
                : Math.min(460, availableW);
        int winH = (musicApp || academyApp || wideApp)
                ? Math.min(560, availableH)
                : Math.min(280, availableH);
        winW = Math.max(1, Math.min(screenW, winW)); winH = Math.max(1, Math.min(workH(), winH));
        // Centred horizontally; vertically at least 4 px below the system bar.
        int winX = sx + (screenW - winW) / 2, winY = sy + Math.max(4, (workH() - winH) / 2);
        OnyxWindow win = new OnyxWindow(app, winX, winY, winW, winH);
        windows.add(win); focusedWindow = win;
        field_22787.method_1483().method_4873(class_1109.method_4758(ModSounds.PC_APP_OPEN, 1.0f));
    }

    /**
     * Per tick: refresh access while the gate can still change, turn long presses into drags, open
     * the initial app once, and tick the apps that need it.
     */
    @Override
    public void method_25393() {
        super.method_25393();
        if (!bypassTutorialLock) {
            long now = System.currentTimeMillis();
            long policyRevision = net.velneza.client.onyx.OnyxAccessPolicy.revision();
            // A refresh is sent once the 5 s throttle has passed and either the policy revision
            // moved, the last answer failed or the screen is LOCKED, which keeps polling while
            // locked.
            boolean gateStateCanChange = state == ScreenState.BOOTING
                    || state == ScreenState.LOCKED;
            if (gateStateCanChange && now >= nextAccessRefreshAt
                    && (policyRevision != observedPolicyRevision
                            || !onyxAccessFresh || state == ScreenState.LOCKED)) {
                requestOnyxAccess();
            }
        }
        // In structure document mode a long press never starts shortcut editing.
        if (!structureDocumentMode && !pressedShortcut.isBlank() && draggingShortcut.isBlank() && System.currentTimeMillis() - shortcutPressedAt >= 450L) {
            // A held press becomes a drag and turns on edit mode; a higher-pitched menu sound
            // marks the change.
            shortcutEditing = true; draggingShortcut = pressedShortcut;
            if (field_22787 != null && field_22787.method_1483() != null) field_22787.method_1483().method_4873(class_1109.method_4758(ModSounds.PC_MENU_OPEN, 1.25f));
        }
        // Opens the initial app as soon as the desktop appears, whether reached through the gate
        // or the bypass.
        if (state == ScreenState.DESKTOP && initialApp != null && !initialAppOpened) {
            initialAppOpened = true;
            openWindow(initialApp);
        }
        for (OnyxWindow win : windows) {
            if (win.app == AppType.LEAGUE && win.leagueDashboard != null) win.leagueDashboard.tick();
            if (win.cheezyLoops != null) win.cheezyLoops.tick();
            if (win.cheezer != null) win.cheezer.tick();
        }
    }

    /**
     * Char routing: the focused launchpad search first (up to 48 chars, control chars dropped,
     * scroll reset), then the League dashboard, which takes every char, then Cheezy Loops,
     * Cheezer, Mail, Maps and Wiki.
     */
    @Override
    public boolean method_25400(char chr, int modifiers) {
        if (launchpadOpen && launchpadSearchFocused && !Character.isISOControl(chr) && launchpadSearch.length() < 48) {
            launchpadSearch += chr;
            launchpadScroll = 0;
            return true;
        }
        if (focusedWindow != null && focusedWindow.app == AppType.LEAGUE && focusedWindow.leagueDashboard != null) {
            focusedWindow.leagueDashboard.handleChar(chr);
            return true;
        }

        if (focusedWindow != null && focusedWindow.cheezyLoops != null
                && focusedWindow.cheezyLoops.charTyped(chr)) {
            return true;
        }

        if (focusedWindow != null && focusedWindow.cheezer != null
                && focusedWindow.cheezer.charTyped(chr)) {
            return true;
        }

        // Forward to Mail app if focused and typing
        if (focusedWindow != null && focusedWindow.mailApp != null) {
            if (focusedWindow.mailApp.charTyped(chr, modifiers)) return true;
        }

        if (focusedWindow != null && focusedWindow.mapsApp != null) {
            if (focusedWindow.mapsApp.charTyped(chr, modifiers)) return true;
        }

        if (focusedWindow != null && focusedWindow.wikiApp != null) {
            if (focusedWindow.wikiApp.charTyped(chr, modifiers)) return true;
        }
        return super.method_25400(chr, modifiers);
    }

    /**
     * Click routing: ignored while booting; then launchpad, setup, lock, dock, windows from the
     * top down, tour, and finally desktop icons.
     */
    @Override
    public boolean method_25402(double mx, double my, int button) {
        if (state == ScreenState.BOOTING) return false;
        
        // Same values as innerX() and innerY(), computed inline.
        int sx = this.field_22789 / 2 - screenW / 2;
        int screenTop = this.field_22790 / 2 - (monitorH - 10) / 2 + 5;
        int sy = screenTop + SYSTEM_BAR_H;

        if (launchpadOpen) {
            // The dock stays usable over the launchpad.
            if (handleDockClick(mx, my, button)) return true;

            // Panel and search geometry repeat renderLaunchpad; the search hit box is 18 px tall
            // against the drawn 16.
            int px = sx + Math.max(12, screenW / 16), py = screenTop + 8;
            int pw = screenW - Math.max(24, screenW / 8), ph = screenH - 20;
            int searchW = Math.min(260, pw * 3 / 5), searchX = px + (pw - searchW) / 2, searchY = py + 22;
            if (inside(mx, my, searchX, searchY, searchW, 18)) { launchpadSearchFocused = true; return true; }
            AppType app = launchpadAppAt(mx, my, sx, screenTop, screenW, screenH);
            if (app != null) { beginShortcutPress(app, ShortcutSource.LAUNCHPAD, mx, my); return true; }
            // A click outside the panel closes the launchpad; inside it is consumed.
            if (!inside(mx, my, px, py, pw, ph)) { launchpadOpen = false; field_22787.method_1483().method_4873(class_1109.method_4758(ModSounds.PC_APP_CLOSE, 1.0f)); return true; }
            return true;
        }

        // Setup reacts only on the gender and character steps; every other click during setup is
        // consumed.
        if (state == ScreenState.INITIALIZING) {
            int cx = sx + screenW/2, cy = screenTop + screenH/2;
            if (currentInitStep == InitStep.GENDER) {
                int cardW = 100, cardH = 130;
                // The 15 px offsets equal spacing/2 in renderInitGender, so hit boxes match the
                // cards.
                int hx = cx - cardW - 15, hy = cy - cardH/2;
                if (mx >= hx && mx <= hx+cardW && my >= hy && my <= hy+cardH) {
                    selectedGender = "Homme"; currentInitStep = InitStep.CHARACTER;
                    field_22787.method_1483().method_4873(class_1109.method_4758(ModSounds.PC_CLICK, 1.0f));
                    return true;
                }
                int fx = cx + 15, fy = cy - cardH/2;
                if (mx >= fx && mx <= fx+cardW && my >= fy && my <= fy+cardH) {
                    selectedGender = "Femme"; currentInitStep = InitStep.CHARACTER;
                    field_22787.method_1483().method_4873(class_1109.method_4758(ModSounds.PC_CLICK, 1.0f));
                    return true;
                }
            } else if (currentInitStep == InitStep.CHARACTER) {
                // Logique de clic simplifiée pour correspondre au rendu
                int paddingX = 30, paddingY = 40;
                int iconSize = 48, spacing = 12;
                int availableW = screenW - paddingX * 2;
                int availableH = screenH - paddingY - 60;
                int cols = Math.max(1, availableW / (iconSize + spacing));
                int rows = Math.max(1, availableH / (iconSize + spacing));
                int perPage = cols * rows;
                int startX = sx + (screenW - (cols * iconSize + (cols - 1) * spacing)) / 2;
                int startY = screenTop + paddingY;

                for (int i = 0; i < perPage; i++) {
                    int idx = characterPage * perPage + i;
                    if (idx >= availableSprites.size()) break;
                    String sprite = availableSprites.get(idx);
                    int col = i % cols, row = i / cols;
                    int ax = startX + col * (iconSize + spacing), ay = startY + row * (iconSize + spacing);
                    if (mx >= ax && mx <= ax+iconSize && my >= ay && my <= ay+iconSize) {
                        // Choosing a sprite starts the crypto step and resets initTimer, which
                        // starts both its animation and the 6 s delay before saving.
                        selectedSprite = sprite; currentInitStep = InitStep.CRYPTO;
                        initTimer = System.currentTimeMillis();
                        field_22787.method_1483().method_4873(class_1109.method_4758(ModSounds.PC_CLICK, 1.0f));
                        return true;
                    }
                }
            }
            return true;
        }
        
        // Locked: clicks are swallowed.
        if (state == ScreenState.LOCKED) return true;
        // The dock only reacts on the plain desktop, not during the tour.
        if (state == ScreenState.DESKTOP && handleDockClick(mx, my, button)) return true;

        // Topmost first, skipping minimised windows; every path for the hovered window returns, so
        // reordering the list inside the loop ends the loop before another read.
        for (int i = windows.size() - 1; i >= 0; i--) {
            OnyxWindow win = windows.get(i);
            if (win.minimized) continue;
            if (win.isHovered(mx, my)) {
                // The clicked window is focused and raised before its buttons are checked.
                focusedWindow = win; windows.remove(i); windows.add(win);
                if (win.isCloseHovered(mx, my)) { 
                    // A Wiki that refuses to close keeps its window.
                    if (win.wikiApp != null && !win.wikiApp.canClose()) return true;
                    // closeApp runs before the window leaves the list; focus clears if it pointed
                    // here.
                    win.closeApp(); windows.remove(win); if (focusedWindow == win) focusedWindow = null; field_22787.method_1483().method_4873(class_1109.method_4758(ModSounds.PC_APP_CLOSE, 1.0f)); return true; 
                } else if (win.isMinHovered(mx, my)) { win.minimized = true; field_22787.method_1483().method_4873(class_1109.method_4758(ModSounds.PC_CLICK, 1.0f)); focusedWindow = windows.isEmpty() ? null : windows.get(windows.size() - 1); return true; }
                else if (win.isMaxHovered(mx, my)) { toggleMaximize(win); return true; }
                else if (win.isTitleBarHovered(mx, my)) {
                    long now = System.currentTimeMillis();
                    // Two title-bar clicks within 300 ms toggle maximise; zeroing lastClickTime
                    // stops a third click counting as another double.
                    if (now - win.lastClickTime < 300) { toggleMaximize(win); win.lastClickTime = 0; return true; }
                    // A single title-bar press starts a drag and then falls through to the content
                    // handling below.
                    win.lastClickTime = now; draggingWindow = win; dragOffsetX = mx - win.x; dragOffsetY = my - win.y;
                } else if (mx >= win.x + win.w - 15 && mx <= win.x + win.w && my >= win.y + win.h - 15 && my <= win.y + win.h) { 
                    resizingWindow = win; resizeStartX = (int)mx; resizeStartY = (int)my; oldW = win.w; oldH = win.h; return true; 
                }

                // Délégation clic contenu
                if (win.app == AppType.LEAGUE && win.leagueDashboard != null) {
                    if (win.leagueDashboard.handleMouseClick(mx, my, win.x, win.y, win.w, win.h)) {
                        if (win.leagueDashboard.shouldCloseApp()) {
                            windows.remove(win);
                            if (focusedWindow == win) focusedWindow = null;
                        }
                        return true;
                    }
                }
                if (win.app == AppType.SETTINGS) {
                    // Settings and PokeTeach get the content rectangle OnyxWindow.render uses:
                    // inset 2 px, below the title bar.
                    this.settingsApp.mouseClicked(mx, my, win.x + 2, win.y + OnyxWindow.TITLE_H + 2, win.w - 4, win.h - OnyxWindow.TITLE_H - 4);
                    return true;
                }
                if (win.app == AppType.POKELEAGUE) {
                    this.pokeTeachApp.mouseClicked(mx, my, win.x + 2, win.y + OnyxWindow.TITLE_H + 2, win.w - 4, win.h - OnyxWindow.TITLE_H - 4);
                    return true;
                }
                if (win.app == AppType.MAIL) {
                    // Mail, Wiki, Maps and A&S learn about the click on their next render through
                    // a pending flag.
                    win.mailClickPending = true;
                    return true;
                }
                if (win.wikiApp != null) {
                    win.wikiClickPending = true;
                    return true;
                }
                if (win.mapsApp != null) {
                    win.mapClickPending = true;
                    return true;
                }
                if (win.arenasStructuresApp != null) {
                    win.asClickPending = true;
                    return true;
                }
                if (win.documentApp != null) {
                    win.documentApp.mouseClicked(mx, my, win.x + 2, win.y + OnyxWindow.TITLE_H + 2,
                            win.w - 4, win.h - OnyxWindow.TITLE_H - 4);
                    field_22787.method_1483().method_4873(
                            class_1109.method_4758(ModSounds.PC_CLICK, 0.9f));
                    return true;
                }
                if (win.cheezyLoops != null) {
                    win.cheezyLoops.mouseClicked(mx, my, button);
                    return true;
                }
                if (win.cheezer != null) {
                    win.cheezer.mouseClicked(mx, my);
                    return true;
                }
                return true;
            }
        }

        // During the tour any click not taken by a window moves to the next step.
        if (state == ScreenState.GUIDED_TOUR) { advanceTour(); return true; }

        // Desktop grid hit-test with the same geometry as renderDesktopAppGrid.
        int iconSizeD = 45;
        int desktopW = screenW - 60;
        int desktopCols = desktopColumns(desktopW);
        int spacingXD = desktopSpacing(desktopW, desktopCols, iconSizeD);
        int spacingYD = 25;
        int gridX = sx + 30;
        int gridY = sy + 10;

        java.util.List<String> desktopApps = visibleDesktopShortcuts(null);
        for (int i = 0; i < desktopApps.size(); i++) {
            int col = i % desktopCols, row = i / desktopCols;
            int ax = gridX + col * (iconSizeD + spacingXD), ay = gridY + row * (iconSizeD + spacingYD);
            if (mx >= ax && mx <= ax + iconSizeD && my >= ay && my <= ay + iconSizeD) {
                var app = appById(desktopApps.get(i)); if (app == null) return true;
                // In edit mode the top-right 10 px of an icon removes it from the desktop;
                // otherwise the click starts a press.
                if (shortcutEditing && mx >= ax + iconSizeD - 10 && my <= ay + 10) desktopLayout.removeDesktop(app.name()); else beginShortcutPress(app, ShortcutSource.DESKTOP, mx, my);
                return true;
            }
        }
        // A click on empty desktop leaves edit mode; otherwise the base class handles it.
        if (shortcutEditing) { shortcutEditing = false; return true; }
        return super.method_25402(mx, my, button);
    }

    /**
     * Maximise saves the current bounds in old* and fills the work area; restoring copies them
     * back.
     */
    private void toggleMaximize(OnyxWindow win) {
        field_22787.method_1483().method_4873(class_1109.method_4758(ModSounds.PC_CLICK, 1.0f));
        int sx = innerX(); int sy = workY();
        if (win.maximized) { win.x = win.oldX; win.y = win.oldY; win.w = win.oldW; win.h = win.oldH; win.maximized = false; }
        else { win.oldX = win.x; win.oldY = win.y; win.oldW = win.w; win.oldH = win.h; win.x = sx; win.y = sy; win.w = screenW; win.h = workH(); win.maximized = true; }
    }

    /**
     * Wheel routing: launchpad, sprite pages, then the focused window's app when the cursor is
     * over that window.
     */
    @Override
    public boolean method_25401(double mx, double my, double horizontalAmount, double verticalAmount) {
        if (launchpadOpen) {
            // Grid size is recomputed from screenW and screenH; each notch moves 28 px, and
            // scrolling down (negative amount) moves further into the list.
            int pw = screenW - Math.max(24, screenW / 8);
            int cols = Math.max(3, Math.min(8, (pw - 20) / 56));
            int viewportH = Math.max(1, screenH - 20 - 58);
            int totalH = ((filteredLaunchpadApps().size() + cols - 1) / cols) * 54;
            int max = Math.max(0, totalH - viewportH);
            launchpadScroll = Math.max(0, Math.min(max, launchpadScroll + (verticalAmount < 0 ? 28 : -28)));
            return true;
        }
        // Molette : pages de la sélection de personnage
        if (state == ScreenState.INITIALIZING && currentInitStep == InitStep.CHARACTER) {
            int paddingX = 30, paddingY = 40;
            int iconSize = 48, spacing = 12;
            int availableW = screenW - paddingX * 2;
            int availableH = screenH - paddingY - 60;
            int cols = Math.max(1, availableW / (iconSize + spacing));
            int rows = Math.max(1, availableH / (iconSize + spacing));
            int perPage = cols * rows;
            int maxPages = (availableSprites.size() + perPage - 1) / perPage;

            // Down goes to the next page and up to the previous one, within 0..maxPages − 1.
            if (verticalAmount < 0) characterPage = Math.min(characterPage + 1, maxPages - 1);
            else if (verticalAmount > 0) characterPage = Math.max(0, characterPage - 1);
            return true;
        }

        if (focusedWindow != null && focusedWindow.app == AppType.LEAGUE && focusedWindow.leagueDashboard != null) {
            if (focusedWindow.isHovered(mx, my)) {
                focusedWindow.leagueDashboard.mouseScrolled(verticalAmount);
                return true;
            }
        }
        if (focusedWindow != null && focusedWindow.app == AppType.SETTINGS) {
            if (focusedWindow.isHovered(mx, my)) {
                this.settingsApp.mouseScrolled(verticalAmount);
                return true;
            }
        }
        if (focusedWindow != null && focusedWindow.app == AppType.POKELEAGUE) {
            if (focusedWindow.isHovered(mx, my)) {
                this.pokeTeachApp.mouseScrolled(verticalAmount);
                return true;
            }
        }
        if (focusedWindow != null && focusedWindow.app == AppType.MAIL) {
             if (focusedWindow.isHovered(mx, my)) {
                 // Mail scrolls 32 px per unit, A&S 34 px.
                 focusedWindow.mailApp.setScrollOffset(focusedWindow.mailApp.getScrollOffset() - (float)(verticalAmount * 32.0f));
                 return true;
             }
        }
        if (focusedWindow != null && focusedWindow.mapsApp != null && focusedWindow.isHovered(mx, my)) {
             focusedWindow.mapsApp.mouseScrolled(verticalAmount, mx, my);
             return true;
        }
        if (focusedWindow != null && focusedWindow.arenasStructuresApp != null && focusedWindow.isHovered(mx, my)) {
            float current = focusedWindow.arenasStructuresApp.getScrollOffset();
            focusedWindow.arenasStructuresApp.setScrollOffset(current - (float) verticalAmount * 34.0f);
            return true;
        }
        // For Wiki, Documents, Cheezy Loops and Cheezer the app's own result is returned.
        if (focusedWindow != null && focusedWindow.wikiApp != null && focusedWindow.isHovered(mx, my)) {
            return focusedWindow.wikiApp.mouseScrolled(verticalAmount);
        }
        if (focusedWindow != null && focusedWindow.documentApp != null
                && focusedWindow.isHovered(mx, my)) {
            return focusedWindow.documentApp.mouseScrolled(verticalAmount);
        }
        if (focusedWindow != null && focusedWindow.cheezyLoops != null
                && focusedWindow.isHovered(mx, my)) {
            return focusedWindow.cheezyLoops.mouseScrolled(
                    mx, my, horizontalAmount, verticalAmount);
        }
        if (focusedWindow != null && focusedWindow.cheezer != null
                && focusedWindow.isHovered(mx, my)) {
            return focusedWindow.cheezer.mouseScrolled(verticalAmount);
        }
        return super.method_25401(mx, my, horizontalAmount, verticalAmount);
    }

    /**
     * Drag routing: shortcut dragging takes all drag events, then Cheezy Loops, a moving window, a
     * resizing window, and then the focused app.
     */
    @Override
    public boolean method_25403(double mx, double my, int button, double dx, double dy) {
        if (!draggingShortcut.isBlank()) {
            // Within 22 px of a display edge counts as hovering that edge.
            int direction = mx < innerX() + 22 ? -1 : mx > innerX() + screenW - 22 ? 1 : 0;
            long now = System.currentTimeMillis();
            // Changing edge restarts the 500 ms timer; staying on an edge flips one page per 500
            // ms, so moving along the right edge for 1.2 s from page 0 reaches page 2.
            if (direction != edgeDirection) { edgeDirection = direction; edgeHoverAt = now; }
            else if (direction != 0 && now - edgeHoverAt >= 500L) {
                // Hovering an edge switches the desktop page, clamped to pages 0..7.
                desktopPage = Math.max(0, Math.min(7, desktopPage + direction));
                edgeHoverAt = now;
            }
            return true;
        }
        if (focusedWindow != null && focusedWindow.cheezyLoops != null
                && focusedWindow.isHovered(mx, my)
                && focusedWindow.cheezyLoops.mouseDragged(mx, my, button)) {
            return true;
        }
        // A moved window stays entirely within the work area.
        if (draggingWindow != null) { draggingWindow.x = Math.max(innerX(), Math.min(innerX() + screenW - draggingWindow.w, (int)(mx - dragOffsetX))); draggingWindow.y = Math.max(workY(), Math.min(workY() + workH() - draggingWindow.h, (int)(my - dragOffsetY))); return true; }
        if (resizingWindow != null) {
            // The new size is the start size plus cursor travel, at least 150 × 100 and bounded by
            // the work area's right and bottom edges.
            resizingWindow.w = Math.max(150, Math.min(innerX() + screenW - resizingWindow.x, oldW + (int)(mx - resizeStartX)));
            resizingWindow.h = Math.max(100, Math.min(workY() + workH() - resizingWindow.y, oldH + (int)(my - resizeStartY)));
            return true;
        }
        if (focusedWindow != null) {
            if (focusedWindow.mapsApp != null && focusedWindow.isHovered(mx, my)) {
                return focusedWindow.mapsApp.mouseDragged(dx, dy);
            }
            if (focusedWindow.app == AppType.POKELEAGUE && focusedWindow.isHovered(mx, my)) {
                this.pokeTeachApp.mouseDragged(dy);
                return true;
            }
            if (focusedWindow.app == AppType.LEAGUE && focusedWindow.leagueDashboard != null) {
                if (focusedWindow.leagueDashboard.mouseDragged(mx, my, dx, dy)) return true;
            }
        }
        return super.method_25403(mx, my, button, dx, dy);
    }

    /**
     * Release: a pending shortcut press is committed first, a drag dropping into the dock or the
     * current desktop page and a plain press opening the app, then press state is cleared.
     * Otherwise window moving and resizing end and the release goes to apps.
     */
    @Override
    public boolean method_25406(double mx, double my, int button) {
        if (!pressedShortcut.isBlank()) {
            String app = pressedShortcut; boolean dragged = !draggingShortcut.isBlank();
            if (dragged) {
                int sx = innerX(), iconSize = dockIconSize(screenW), spacing = dockSpacing(screenW, iconSize);
                boolean dropped = false;
                // Dock drop zone: 15 px past each side, 10 px above and DOCK_H + 20 tall, the same
                // area renderDock highlights.
                if (inside(mx, my, dockRenderedX - 15, dockRenderedY - 10, dockRenderedW + 30, DOCK_H + 20)) {
                    java.util.List<String> dockList = new java.util.ArrayList<>();
                    // The slot list excludes the dragged app, as renderDock's does, so the slot
                    // matches the drawn drop line.
                    for (String s : desktopLayout.dock()) if (s != null && !s.equals(app)) dockList.add(s);
                    float relX = (float)(mx - (dockRenderedX + spacing + iconSize + spacing / 2.0));
                    int slot = Math.max(0, Math.min(dockList.size(), Math.round(relX / (float)(iconSize + spacing))));
                    desktopLayout.insertDock(app, slot); dropped = true;
                } else if (inside(mx, my, sx, workY(), screenW, Math.max(1, workH() - 55))) {
                    int size = 45, w = screenW - 60, cols = desktopColumns(w), spacingX = desktopSpacing(w, cols, size);
                    java.util.List<String> pageList = new java.util.ArrayList<>();
                    for (String s : desktopLayout.page(desktopPage)) if (s != null && !s.equals(app)) pageList.add(s);
                    int col = Math.max(0, Math.min(cols - 1, (int)((mx - ((sx + 30) - spacingX / 2.0)) / (size + spacingX))));
                    int row = Math.max(0, Math.min(3, (int)((my - ((workY() + 10) - 25.0 / 2.0)) / (size + 25))));
                    int slot = Math.max(0, Math.min(pageList.size(), row * cols + col));
                    desktopLayout.insertDesktop(app, desktopPage, slot); dropped = true;
                }
                if (dropped) { launchpadOpen = false; field_22787.method_1483().method_4873(class_1109.method_4758(ModSounds.PC_CLICK, 1.2f)); }
            } else {
                // Released before the 450 ms threshold, so it was a click and the app opens.
                AppType target = appById(app);
                if (target != null) openWindow(target);
            }
            pressedShortcut = ""; draggingShortcut = ""; pressedShortcutSource = null; edgeDirection = 0; return true;
        }
        // Any other release ends window moving and resizing.
        draggingWindow = null; resizingWindow = null; 
        if (focusedWindow != null && focusedWindow.cheezyLoops != null
                && focusedWindow.cheezyLoops.mouseReleased(mx, my, button)) {
            return true;
        }
        if (focusedWindow != null && focusedWindow.app == AppType.LEAGUE && focusedWindow.leagueDashboard != null) {
            focusedWindow.leagueDashboard.mouseReleased(mx, my, button);
        }
        return super.method_25406(mx, my, button);
    }

    /**
     * Inner class so each window can reach the screen's focus, shared apps and document data. Only
     * the app field matching its AppType is created; the rest stay null and handlers check them.
     */
    public class OnyxWindow {
        public static final int TITLE_H = 22;
        public final AppType app;
        /**
         * old* hold the bounds to restore after maximise.
         */
        public int x, y, w, h, oldX, oldY, oldW, oldH;
        public boolean minimized = false, maximized = false;
        /**
         * Time of the last title-bar click, for double-click detection.
         */
        public long lastClickTime = 0;
        public OnyxLeagueDashboard leagueDashboard;
        public OnyxCheezyLoopsApp cheezyLoops;
        public OnyxCheezerApp cheezer;
        public net.velneza.client.phone.apps.MailApp mailApp;
        public net.velneza.client.phone.apps.MapsApp mapsApp;
        public net.velneza.client.phone.apps.ArenasStructuresApp arenasStructuresApp;
        public net.velneza.client.wiki.WikiApp wikiApp;
        public StructureDocumentOnyxApp documentApp;
        /**
         * Non-blank only when Cheezer failed to construct; renderContent then shows the error
         * instead of the app.
         */
        public String appLoadError = "";
        /**
         * Set by clicks on the window and read by the next render, which clears them.
         */
        public boolean mailClickPending;
        public boolean mapClickPending;
        public boolean asClickPending;
        public boolean wikiClickPending;
        
        public OnyxWindow(AppType app, int x, int y, int w, int h) {
            this.app = app; this.x = x; this.y = y; this.w = w; this.h = h;
            this.oldX = x; this.oldY = y; this.oldW = w; this.oldH = h;
            if (app == AppType.LEAGUE) {
                leagueDashboard = new OnyxLeagueDashboard();
            }
            if (app == AppType.CHEEZY) {
                cheezyLoops = new OnyxCheezyLoopsApp();
            }
            if (app == AppType.CHEEZER) {
                // Throwable is caught so a failing Cheezer still opens a window that shows the
                // error.
                try {
                    cheezer = new OnyxCheezerApp();
                } catch (Throwable error) {
                    appLoadError = String.valueOf(error.getMessage());
                    net.velneza.VelneZaMod.LOGGER.error(
                            "[OnyxOS] Cheezer initialization failed", error);
                }
            }
            if (app == AppType.MAIL) {
                this.mailApp = new net.velneza.client.phone.apps.MailApp();
            }
            if (app == AppType.WIKI) {
                this.wikiApp = new net.velneza.client.wiki.WikiApp(
                        net.velneza.client.phone.rendering.AppRenderHost.ONYX_DESKTOP);
            }
            if (app == AppType.MAPS) {
                this.mapsApp = new net.velneza.client.phone.apps.MapsApp(
                        net.velneza.client.phone.rendering.AppRenderHost.ONYX_DESKTOP);
            }
            if (app == AppType.ARENAS_STRUCTURES) {
                // A&S can open the Maps window through the outer screen.
                this.arenasStructuresApp = new net.velneza.client.phone.apps.ArenasStructuresApp(() -> {
                    OnyxOsScreen.this.openWindow(AppType.MAPS);
                },
                net.velneza.client.phone.rendering.AppRenderHost.ONYX_DESKTOP);
            }
            if (app == AppType.DOCUMENTS) {
                documentApp = new StructureDocumentOnyxApp(structureDocumentPc);
            }
        }

        /**
         * Draws frame, title bar and buttons, then clips and draws the app content; minimised
         * windows draw nothing.
         */
        public void render(class_332 ctx, class_327 tr, int mx, int my) {
            if (minimized) return;
            net.velneza.client.phone.rendering.ModernRenderer.drawGlassRect(ctx, x, y, w, h, 14, 0xFF0D0D12);
            
            // Ombre
            net.velneza.client.phone.rendering.ModernRenderer.drawGlassRect(ctx, x - 1, y - 1, w + 2, h + 2, 16, 0x30FFFFFF);
            net.velneza.client.phone.rendering.ModernRenderer.drawGlassRect(ctx, x, y, w, h, 14, 0xEE0D0D12);

            // The focused window gets a lighter title-bar border.
            net.velneza.client.phone.rendering.ModernRenderer.drawRoundedRectWithBorder(
                    ctx, x, y, w, TITLE_H, 8, 0xFF151C28,
                    OnyxOsScreen.this.focusedWindow == this ? 0xFF475569 : 0xFF273244, 1);

            ctx.method_51433(tr, app.getDisplayName().toUpperCase(), x + 50, y + 7, 0xFFFFFFFF, true);
            // Buttons are centred 15, 27 and 39 px in with a 4 px radius, matching the hover boxes
            // 10..20, 22..32 and 34..44.
            renderButtons(ctx, x + 15, y + 7);
            
            int contentX = x + 2, contentY = y + TITLE_H + 2, contentW = w - 4, contentH = h - TITLE_H - 4;
            // Windows too small for content stop after the frame.
            if (contentW <= 0 || contentH <= 0) return;
            ctx.method_44379(contentX, contentY, contentX + contentW, contentY + contentH);
            // finally pops the clip even if an app throws while drawing.
            try { renderContent(ctx, tr, contentX, contentY, contentW, contentH, mx, my); } finally { ctx.method_44380(); }
        }

        private void renderButtons(class_332 ctx, int bx, int by) {
            net.velneza.client.phone.rendering.ModernRenderer.drawCircle(ctx, bx, by + 4, 4, 0xFFFF5F57);
            net.velneza.client.phone.rendering.ModernRenderer.drawCircle(ctx, bx + 12, by + 4, 4, 0xFFFFBD2E);
            net.velneza.client.phone.rendering.ModernRenderer.drawCircle(ctx, bx + 24, by + 4, 4, 0xFF28C940);
        }

        private void renderContent(class_332 ctx, class_327 tr, int x, int y, int w, int h, double mx, double my) {
            if (!appLoadError.isBlank()) {
                ctx.method_25294(x, y, x + w, y + h, 0xFF0D0D12);
                ctx.method_25300(tr, LanguageUtil.isEnglish()
                                ? "Cheezer could not initialize"
                                : "Cheezer n’a pas pu s’initialiser",
                        x + w / 2, y + h / 2 - 10, 0xFFFF6B6B);
                ctx.method_25300(tr, tr.method_27523(appLoadError, Math.max(40, w - 30)),
                        x + w / 2, y + h / 2 + 8, 0xFF94A3B8);
                return;
            }
            switch (app) {
                case BROWSER -> renderBrowser(ctx, tr, x, y, w, h);
                case MAIL -> renderMail(ctx, tr, x, y, w, h, mx, my);
                case LEAGUE -> renderLeague(ctx, tr, x, y, w, h, mx, my);
                // Click flags are read and cleared by the consume methods, so each click reaches
                // the app in one frame only.
                case WIKI -> wikiApp.render(ctx, tr, x, y, w, h, mx, my, consumeWikiClick());
                case POKELEAGUE -> renderPokeLeague(ctx, tr, x, y, w, h, mx, my);
                case CHEEZY -> cheezyLoops.render(ctx, tr, x, y, w, h, mx, my);
                case CHEEZER -> cheezer.render(ctx, tr, x, y, w, h, mx, my);
                case MAPS -> mapsApp.render(ctx, tr, x, y, w, h, mx, my, consumeMapClick());
                case ARENAS_STRUCTURES -> arenasStructuresApp.render(ctx, tr, x, y, w, h, mx, my, consumeAsClick());
                case DOCUMENTS -> documentApp.render(ctx, tr, x, y, w, h, mx, my);
                case SETTINGS -> renderSettings(ctx, tr, x, y, w, h, mx, my);
            }
        }

        /**
         * Returns the pending flag and clears it.
         */
        private boolean consumeMapClick() {
            boolean value = mapClickPending;
            mapClickPending = false;
            return value;
        }

        private boolean consumeAsClick() {
            boolean value = asClickPending;
            asClickPending = false;
            return value;
        }

        private boolean consumeWikiClick() {
            boolean value = wikiClickPending;
            wikiClickPending = false;
            return value;
        }

        private void renderSettings(class_332 ctx, class_327 tr, int x, int y, int w, int h, double mx, double my) {
            OnyxOsScreen.this.settingsApp.render(ctx, tr, x, y, w, h, mx, my);
        }

        /**
         * Fixed mock search page with no input handling.
         */
        private void renderBrowser(class_332 ctx, class_327 tr, int x, int y, int w, int h) {
            net.velneza.client.phone.rendering.ModernRenderer.drawGlassRect(ctx, x + 10, y + 10, w - 20, 22, 11, 0x20FFFFFF);
            ctx.method_51433(tr, "§7https://onyxsearch.com/minecraft", x + 30, y + 17, 0xFFAAAAAA, false);
            ctx.method_25300(tr, "ONYX SEARCH", x + w / 2, y + h / 2 - 25, 0xFFFFFFFF);
            net.velneza.client.phone.rendering.ModernRenderer.drawGlassRect(ctx, x + w / 2 - 80, y + h / 2 - 5, 160, 20, 10, 0x15FFFFFF);
            ctx.method_51433(tr, "§8Search Poké-League...", x + w / 2 - 70, y + h / 2 + 1, 0xFF64748B, false);
            ctx.method_25300(tr, "Explore the Poké-Verse with AI", x + w / 2, y + h / 2 + 25, 0xFF94A3B8);
        }

        private void renderLeague(class_332 ctx, class_327 tr, int x, int y, int w, int h, double mx, double my) {
            if (leagueDashboard != null) leagueDashboard.render(ctx, tr, x, y, w, h, mx, my);
            else ctx.method_25300(tr, "CORRUPTED DATA", x + w / 2, y + h / 2, 0xFFFF0000);
        }

        /**
         * Mail is given the pending click, which is then cleared.
         */
        private void renderMail(class_332 ctx, class_327 tr, int x, int y, int w, int h, double mx, double my) {
            mailApp.render(ctx, tr, x, y, w, h, mx, my, mailClickPending);
            mailClickPending = false;
        }

        private void renderPokeLeague(class_332 ctx, class_327 tr, int x, int y, int w, int h, double mx, double my) {
             OnyxOsScreen.this.pokeTeachApp.render(ctx, tr, x, y, w, h, mx, my);
        }

        /**
         * Title-bar button hit boxes, 10 px squares starting 7 px from the top.
         */
        public boolean isCloseHovered(double mx, double my) { return mx >= x + 10 && mx <= x + 20 && my >= y + 7 && my <= y + 17; }
        public boolean isMinHovered(double mx, double my) { return mx >= x + 22 && mx <= x + 32 && my >= y + 7 && my <= y + 17; }
        public boolean isMaxHovered(double mx, double my) { return mx >= x + 34 && mx <= x + 44 && my >= y + 7 && my <= y + 17; }
        public boolean isHovered(double mx, double my) { return mx >= x && mx <= x + w && my >= y && my <= y + h; }
        public boolean isTitleBarHovered(double mx, double my) { return mx >= x && mx <= x + w && my >= y && my <= y + TITLE_H; }

        public void handleMouseClick(double mx, double my, int button) {
            if (mx >= x + 10 && mx <= x + 20 && my >= y + 10 && my <= y + 20) {
            }
        }
        
        /**
         * Closes or disposes the app objects that offer it; the other app fields are left as they
         * are.
         */
        public void closeApp() {
            // nettoyer les ressources liées à l'application
            if (cheezyLoops != null) cheezyLoops.close();
            if (cheezer != null) cheezer.close();
            if (mailApp != null) mailApp.dispose();
            if (mapsApp != null) mapsApp.dispose();
            if (wikiApp != null) wikiApp.dispose();
        }
    }

    /**
     * Setup background: grid lines every 40 px drifting 40 px per 2 s, and a veil whose alpha
     * waves between 5 and 25.
     */
    private void renderLoginBackground(class_332 ctx, int x, int y, int w, int h) {
        long time = System.currentTimeMillis();
        ctx.method_25294(x, y, x + w, y + h, 0xFF0D0D12);
        
        // Grille de fond subtile
        float offset = (time % 2000) / 2000f * 40f;
        // Starting at −40 lets a line enter from the left as the offset grows; lines outside the
        // area are skipped.
        for (int i = -40; i < w + 40; i += 40) {
            int gx = x + i + (int)offset;
            if (gx >= x && gx <= x + w) ctx.method_25294(gx, y, gx + 1, y + h, 0x10FFFFFF);
        }
        for (int i = -40; i < h + 40; i += 40) {
            int gy = y + i + (int)offset;
            if (gy >= y && gy <= y + h) ctx.method_25294(x, gy, x + w, gy + 1, 0x10FFFFFF);
        }

        // Voile pulsant
        int pulse = (int)(15 + 10 * Math.sin(time / 1500.0));
        net.velneza.client.phone.rendering.ModernRenderer.drawGlassRect(ctx, x, y, w, h, 0, (pulse << 24) | 0xFFEE);
    }

    /**
     * Tour overlay: dims everything but a highlighted target for the current step, then draws a
     * dialog box near the bottom with wrapped text.
     */
    private void renderGuidedTour(class_332 ctx, int sx, int sy, int mx, int my) {
        ctx.method_44379(sx, sy, sx + screenW, sy + screenH);
        float pulse = (float)Math.sin(System.currentTimeMillis() * 0.004) * 0.5f + 0.5f;

        switch (tourStep) {
            // Step 0 frames a band near the top-left of the desktop instead of one icon.
            case 0 -> { int fx = sx + 25, fy = sy + 35, fw = 395, fh = 55; drawFocusedDim(ctx, sx, sy, fx, fy, fw, fh); drawNeonFrame(ctx, fx, fy, fw, fh); }
            case 1 -> drawFocusedApp(ctx, sx, sy, AppType.BROWSER, pulse);
            case 2 -> drawFocusedApp(ctx, sx, sy, AppType.MAIL, pulse);
            case 3 -> drawFocusedApp(ctx, sx, sy, AppType.LEAGUE, pulse);
            case 4 -> drawFocusedApp(ctx, sx, sy, AppType.POKELEAGUE, pulse);
            case 5 -> drawFocusedApp(ctx, sx, sy, AppType.SETTINGS, pulse);
            case 6 -> drawFocusedApp(ctx, sx, sy, AppType.LEAGUE, pulse);
        }

        String text = getTourText();
        java.util.List<class_5481> lines = field_22793.method_1728(class_2561.method_43470(text), (int)(screenW * 0.8f - 44));
        // The box is 80% of the display wide and 45 px plus 12 per line tall, 25 px above the
        // bottom: three lines give 81 px.
        int boxW = (int)(screenW * 0.8f), boxH = 35 + lines.size() * 12 + 10, bx = sx + (screenW - boxW) / 2, by = sy + screenH - boxH - 25;
        net.velneza.client.phone.rendering.ModernRenderer.drawGlassRect(ctx, bx, by, boxW, boxH, 12, 0xFF0D0D12);
        net.velneza.client.phone.rendering.ModernRenderer.drawGlassRect(ctx, bx - 1, by - 1, boxW + 2, boxH + 2, 13, 0x6060A5FA);
        net.velneza.client.phone.rendering.ModernRenderer.drawPill(ctx, bx + 15, by - 10, 160, 20, 0xFF1E293B);
        ctx.method_51433(field_22793, "§b§lZEPHYRA90 §7- Onyx School", bx + 22, by - 4, 0xFFFFFFFF, true);
        int wrappedY = by + 28;
        for (class_5481 line : lines) { ctx.method_51430(field_22793, line, bx + 22, wrappedY, 0xFFE2E8F0, false); wrappedY += 12; }
        boolean isEn = net.velneza.util.LanguageUtil.isEnglish();
        ctx.method_51433(field_22793, isEn ? "§8[Click to continue]" : "§8[Cliquez pour continuer]", bx + boxW - 130, by + boxH - 14, 0xFF64748B, false);
        ctx.method_44380();
    }

    /**
     * Text for steps 0..6 in the active language; any other step shows "...".
     */
    private String getTourText() {
        boolean isEn = net.velneza.util.LanguageUtil.isEnglish();
        return switch (tourStep) {
            case 0 -> isEn ? "Welcome to your new PokéPC, Onyx edition! Let's do a quick tour of this technological jewel." : "Bienvenue sur ton nouveau PokéPC, édition Onyx ! Faisons un petit tour d'horizon de ce petit bijou technologique.";
            case 1 -> isEn ? "This is the Poké-Browser. Currently, we have some network issues in the region, but this is normally used to navigate the different websites available on Onyx net.\n\nYou can find websites of major entities like League-Way or Rockets Corps!" : "Voici le Poké-Browser. Actuellement, nous avons quelques problèmes de réseau dans la région, mais celui-ci sert normalement à naviguer sur les différents sites disponibles sur le net d'Onyx.\n\nTu pourras y retrouver les sites des acteurs majeurs comme la League-Way ou la Rockets Corps !";
            case 2 -> isEn ? "But for now, we won't need it! Here we have your Poké-Mail app. This is the app I will mostly use to contact you and send you important documents." : "Mais pour l'instant, on n'en aura pas besoin ! Ici, on a ton application Poké-Mail. C'est via cette application que je te contacterai la plupart du temps pour t'envoyer des documents importants.";
            case 3 -> isEn ? "Next, we have the Onyx League-Way app. This is mainly where everything happens!\n\nFrom your registration in the league to tracking your quests and arenas. This is also where you should go right after to finalize your registration!" : "Après, nous avons l'application Onyx League-Way. C'est ici principalement que tout se passe !\n\nDe ton inscription à la ligue jusqu'au suivi de tes quêtes et arènes. C'est d'ailleurs ici que tu devras te rendre juste après pour finaliser ton inscription !";
            case 4 -> isEn ? "Next, there is the Poké-Teach app. You will find tons of information, courses, and the class schedule. It is the perfect tool to accumulate knowledge and become stronger!" : "Ensuite, il y a l'app Poké-Teach. Tu y retrouveras des tonnes d'infos, des cours, et le planning des classes. C'est l'outil parfait pour accumuler du savoir et devenir plus fort !";
            case 5 -> isEn ? "Finally, Settings. It's very simple, you can find all options related to appearance, volume, etc." : "Enfin, les Paramètres. C'est très simple, tu pourras y retrouver toutes les options liées à l'apparence, aux volumes sonores, etc.";
            case 6 -> isEn ? "And that's the whole tour! Start by opening the §bOnyx League-Way §fapp to finalize your official registration!" : "Voilà, le tour est fait ! Commence donc par ouvrir l'application §bOnyx League-Way §fpour finaliser ton inscription officielle !";
            default -> "...";
        };
    }

    /**
     * A thin frame with a scanline sweeping down every 2000 ms.
     */
    private void drawNeonFrame(class_332 ctx, int x, int y, int w, int h) {
        long time = System.currentTimeMillis();
        float anim = (time % 2000) / 2000f;
        int color = 0xFF60A5FA;

        ctx.method_25294(x, y, x + w, y + 1, color);
        ctx.method_25294(x, y + h, x + w, y + h + 1, color);
        ctx.method_25294(x, y, x + 1, y + h, color);
        ctx.method_25294(x + w, y, x + w + 1, y + h, color);

        int scanY = y + (int)(h * anim);
        ctx.method_25294(x, scanY, x + w, scanY + 1, 0x8060A5FA);
    }

    /**
     * Four rectangles around the hole, above, below, left and right, leaving the hole clear.
     */
    private void drawFocusedDim(class_332 ctx, int sx, int sy, int hx, int hy, int hw, int hh) {
        int dim = 0xCC000000;
        ctx.method_25294(sx, sy, sx + screenW, hy, dim);
        ctx.method_25294(sx, hy + hh, sx + screenW, sy + screenH, dim);
        ctx.method_25294(sx, hy, hx, hy + hh, dim);
        ctx.method_25294(hx + hw, hy, sx + screenW, hy + hh, dim);
    }

    /**
     * The spotlight position comes from the enum ordinal, not the layout: BROWSER is 30 px in,
     * LEAGUE 200, SETTINGS 880.
     */
    private void drawFocusedApp(class_332 ctx, int sx, int sy, AppType type, float pulse) {
        int ax = sx + 30 + type.ordinal() * 85, ay = sy + 40, iconSize = 45;
        drawFocusedDim(ctx, sx, sy, ax - 5, ay - 5, iconSize + 10, iconSize + 10);
        // The League icon pulses; other apps get a coloured highlight.
        if (type == AppType.LEAGUE) {
            drawAppPulse(ctx, sx, sy, type, pulse);
        } else {
            drawAppHighlight(ctx, sx, sy, type, pulse);
        }
    }

    /**
     * A tinted glow with alpha up to 100 from the app colour, then the icon.
     */
    private void drawAppHighlight(class_332 ctx, int sx, int sy, AppType type, float pulse) {
        if (type.texture == null) return;
        int ax = sx + 30 + type.ordinal() * 85, ay = sy + 40, size = 45;
        net.velneza.client.phone.rendering.ModernRenderer.drawGlassRect(ctx, ax - 5, ay - 5, size + 10, size + 10, 12, (int)(100 * pulse) << 24 | (type.color & 0xFFFFFF));
        ctx.method_25290(type.texture, ax, ay, 0, 0, size, size, size, size);
    }

    /**
     * Scales the icon up to 1.1× around its centre.
     */
    private void drawAppPulse(class_332 ctx, int sx, int sy, AppType type, float pulse) {
        if (type.texture == null) return;
        int ax = sx + 30 + type.ordinal() * 85, ay = sy + 40, size = 45;
        ctx.method_51448().method_22903(); ctx.method_51448().method_22904(ax + size / 2.0, ay + size / 2.0, 0);
        float scale = 1.0f + (0.1f * pulse); ctx.method_51448().method_22905(scale, scale, 1.0f);
        ctx.method_25290(type.texture, -size / 2, -size / 2, 0, 0, size, size, size, size);
        ctx.method_51448().method_22909();
    }

    /**
     * Each click moves one step; after step 6 the tour ends with the desktop state, the tour flag
     * set locally, completion sent, and the snapshot refreshed on success.
     */
    private void advanceTour() {
        tourStep++;
        field_22787.method_1483().method_4873(class_1109.method_4758(ModSounds.PC_CLICK, 1.0f));
        if (tourStep > 6) {
            state = ScreenState.DESKTOP;
            String uuid = onyxPlayerUuid();
            net.velneza.client.phone.PhoneDataManager.getState().onyx_tour_completed = true;
            net.velneza.network.BackendSync.completeOnyxTourAsync(uuid, success -> {
                if (success) {
                    net.velneza.client.onyx.OnyxAccessPolicy.refresh(
                            snapshot -> onyxAccess = snapshot, error -> {});
                }
            });
            // When the tour advances the quest, local progress of spawn_intro_quest is set to 5
            // and 1 is reported to the backend.
            if (tourAdvancesQuest) {
                net.velneza.client.phone.QuestManager.forceUpdateQuestProgressLocally("spawn_intro_quest", 5);
                net.velneza.network.BackendSync.reportQuestProgressAsync(uuid, "spawn_intro_quest", 1, res -> {}, err -> {});
            }
        }
    }

    /**
     * Prefers the authenticated UUID, falling back to the one from field_1724; both are reduced to
     * lowercase without dashes, so "AB-CD" becomes "abcd".
     */
    private String onyxPlayerUuid() {
        String authenticated = net.velneza.client.session.SessionManager
                .getAuthenticatedPlayerUuid();
        if (authenticated != null && !authenticated.isBlank()) {
            return authenticated.replace("-", "").toLowerCase();
        }
        return field_22787.field_1724.method_5667().toString()
                .replace("-", "").toLowerCase();
    }
}
