/*
 * Draws a handheld phone in the middle of the game screen and runs it as a mode machine: boot
 * splash, lock and PIN pages, first-run setup, a paged home grid with a dock, and one full-screen
 * sub-app chosen from AppType. Each frame, method_25394 maps the mouse into the phone's own 200 by
 * 400 frame and advances the named values in the AnimationManager. It then moves to the next mode
 * once a transition has come to rest, and draws the chassis, the clipped screen content, the
 * overlays, the brightness veil and the home bar. Most taps are not acted on in the input
 * handlers: they set clickPending or gesture fields, and the draw code uses them on the next
 * render pass. Drags, scrolls, keys and characters are forwarded to whichever sub-app is open.
 * Sub-apps are built lazily on first use and released in method_25432, and the shared PhoneState
 * is read and saved through PhoneDataManager throughout.
 */
package net.velneza.client.phone.gui;

import com.mojang.blaze3d.systems.RenderSystem;

import java.io.File;
import java.nio.file.Files;
import java.time.LocalDateTime;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CompletableFuture;

import net.velneza.client.phone.PhoneDataManager;
import net.velneza.client.phone.PhoneHomeLayoutManager;
import net.velneza.client.phone.PhoneSecurity;
import net.velneza.client.phone.PhoneState;
import net.velneza.client.phone.animation.AnimationManager;
import net.velneza.client.phone.apps.ArenaCommunityApp;
import net.velneza.client.phone.apps.ArenaMyArenasApp;
import net.velneza.client.phone.apps.ArenaOfficialApp;
import net.velneza.client.phone.apps.ArenasStructuresApp;
import net.velneza.client.phone.apps.CalendarApp;
import net.velneza.client.phone.apps.CommunityApp;
import net.velneza.client.phone.apps.DonjonsHelperApp;
import net.velneza.client.phone.apps.GalleryApp;
import net.velneza.client.phone.apps.MailApp;
import net.velneza.client.phone.apps.MapsApp;
import net.velneza.client.phone.apps.MusicApp;
import net.velneza.client.phone.apps.NotesApp;
import net.velneza.client.phone.apps.OnyxApp;
import net.velneza.client.phone.apps.PhoneApp;
import net.velneza.client.phone.apps.PokeAppsApp;
import net.velneza.client.phone.apps.PokeCryptoApp;
import net.velneza.client.phone.apps.SMSApp;
import net.velneza.client.phone.apps.SchoolApp;
import net.velneza.client.phone.apps.SettingsApp;
import net.velneza.client.phone.apps.SignalDetectorApp;
import net.velneza.client.phone.apps.XApp;
import net.velneza.client.phone.apps.shinyhunt.ShinyHuntApp;
import net.velneza.client.phone.rendering.ModernRenderer;
import net.velneza.client.phone.rendering.PhoneTheme;
import net.velneza.client.phone.social.PhoneRingtoneManager;
import net.velneza.client.phone.social.PhoneSocialClient;
import net.velneza.client.phone.util.PhoneGalleryIndex;
import net.velneza.client.phone.util.PhoneTextureManager;
import net.velneza.client.session.SessionManager;
import net.velneza.client.wiki.WikiApp;
import net.velneza.dressing.manager.DressingManager;
import net.velneza.items.ItemBackendClient;
import net.velneza.items.ItemManager;
import net.velneza.portalteams.PortalTeamsApp;
import net.velneza.util.DisplayTimeZone;
import net.velneza.util.HttpExecutor;
import net.velneza.util.LanguageUtil;
import net.minecraft.class_1011;
import net.minecraft.class_2561;
import net.minecraft.class_2960;
import net.minecraft.class_318;
import net.minecraft.class_332;
import net.minecraft.class_3532;
import net.minecraft.class_437;
import net.minecraft.class_7833;

/**
 * All drawing under the chassis transform uses phone-local units, where (0,0) is the top-left of
 * the 200 by 400 body and the glass spans x 4..196 and y 30..385. The same literals recur in
 * homeHit, overHomeDone and the press handlers, so a layout change must be made in every place
 * together.
 */
public class ModernLeaguePhoneScreen extends class_437 {

    // --- Constants ---
    private static final int PHONE_W = 200;
    /**
     * With 20 added for margins, method_25394 divides the usable screen height by 420 to shrink
     * the phone on short windows.
     */
    private static final int PHONE_H = 400;
    private static final int NOTCH_W = 60;
    private static final int NOTCH_H = 30;
    private static final int CORNER_RADIUS = 20;
    private static final int SCREEN_PADDING = 4;
    private static final int APP_ICON_SIZE = 34;
    private static final int APP_GRID_COLS = 4;
    private static final int DOCK_H = 50;

    // --- Modes ---
    public enum ScreenMode {
        /**
         * BOOT, LOCK, the two PIN modes, SETUP and HOME are drawn by renderCurrentScreen. The
         * three APP_ modes follow the app_transition value: APP_OPENING becomes APP_RUNNING, and
         * APP_CLOSING becomes HOME, once that value rests.
         */
        BOOT, LOCK, PIN_ENTRY, PIN_RECOVERY, LOCK_UNLOCKING, SETUP, HOME, 
        APP_OPENING, APP_RUNNING, APP_CLOSING,
        CONTROL_CENTER, NOTIFICATION_CENTER, APP_SWITCHER
    }

    /**
     * The enum name of each constant is the id stored in the home layout and the key into
     * PhoneState.appStates, and it also picks the icon texture, so renaming a constant affects all
     * three. The PHONE colour is read from PhoneTheme.accent() once, when the enum class is
     * initialised, and not on each draw.
     */
    public enum AppType {
        SETTINGS("Settings", "⚙", -10263706),
        ONYX("Onyx League-Way", "🏆", -680437),
        WIKI("Wiki VelneZa", "▣", -13058568),
        GALLERY("Gallery", "📷", -27392),
        SMS("Messages", "💬", -16725933),
        PHONE("Contacts", "☎", PhoneTheme.accent()),
        MAIL("Mail", "✉", -16745729),
        MUSIC("Cheezer", "🎶", -246716),
        NOTES("Notes", "📝", -13312),
        CALENDAR("Calendrier", "📅", -50384),
        MAPS("Maps", "🗺", -10827526),
        SCHOOL("Onyx School", "🎓", -7643914),
        TWITTER("Poké-Snap", "👻", -1024),
        SHOP("Shop", "🛒", -16337196),
        CRYPTO("Poke-Crypto", "🪙", -552166),
        PORTAL_TEAMS("Portal Teams", "🏰", -8689426),
        POKE_APPS("Poké-Apps", "🛍", -16745729),
        COMMUNITY("Community", "👥", -10987818),
        DONJONS_HELPER("Donjon's Helper", "⚔", -10987818),
        SIGNAL_DETECTOR("SignalDetector", "📡", -13318311),
        ARENAS_STRUCTURES("A&S", "◈", -5745161),
        ARENA_OFFICIAL("Official Gyms", "🏟", -43230),
        ARENA_COMMUNITY("Community Gyms", "🏛", -2080517),
        ARENA_MY_ARENAS("My Gyms", "🔑", -11751600),
        SHINY_HUNT("Shiny Hunt", "★", -13058568);

        /**
         * The raw label is the fallback for getDisplayName. It is also one of the two names
         * matched against notification appName when badges are counted.
         */
        public final String displayName;
        public final String icon;
        public final int color;

        AppType(String displayName, String icon, int color) {
            this.displayName = displayName;
            this.icon = icon;
            this.color = color;
        }

        /**
         * Renvoie le nom de l'app localisé selon la langue active.
         * Les apps sans traduction gardent le label défini dans l'enum.
         */
        public String getDisplayName() {
            boolean isEn = LanguageUtil.isEnglish();
            // SMS, MUSIC, NOTES, SCHOOL, CRYPTO and POKE_APPS have no case here, so they fall to
            // default and show the enum label in both languages; CRYPTO, for example, stays
            // Poke-Crypto. ONYX is shortened to Onyx in both languages.
            return switch (this) {
                case SETTINGS -> isEn ? "Settings" : "Paramètres";
                case ONYX -> "Onyx";
                case WIKI -> "Wiki VelneZa";
                case GALLERY -> isEn ? "Gallery" : "Galerie";
                case PHONE -> "Contacts";
                case MAIL -> "Mail";
                case CALENDAR -> isEn ? "Calendar" : "Calendrier";
                case MAPS -> isEn ? "Maps" : "Cartes";
                case TWITTER -> "Poké-Snap";
                case SHOP -> isEn ? "Shop" : "Boutique";
                case PORTAL_TEAMS -> isEn ? "Portals" : "Portails";
                case COMMUNITY -> isEn ? "Community" : "Communauté";
                case DONJONS_HELPER -> isEn ? "Dungeons" : "Donjons";
                case SIGNAL_DETECTOR -> isEn ? "Detector" : "Détecteur";
                case ARENAS_STRUCTURES -> "A&S";
                case ARENA_OFFICIAL -> isEn ? "Gyms" : "Arènes";
                case ARENA_COMMUNITY -> isEn ? "Commu Gyms" : "Arènes Commu";
                case ARENA_MY_ARENAS -> isEn ? "My Gyms" : "Mes Arènes";
                case SHINY_HUNT -> "Shiny Hunt";
                default -> displayName;
            };
        }
    }

    // --- State ---
    private ScreenMode currentMode = ScreenMode.BOOT;
    /**
     * currentMode drives both drawing and input routing. currentApp is also used outside the app
     * modes: while LOCK shows, it can hold an app requested at construction, which is opened once
     * the unlock slide finishes.
     */
    private AppType currentApp = null;
    private long bootStartTime;
    /**
     * Length of the splash in milliseconds. The progress bar fills over this span, and
     * renderCurrentScreen leaves BOOT only once the elapsed time exceeds it.
     */
    private static final long BOOT_DURATION = 2000;
    private double mouseX, mouseY;
    /**
     * Set by method_25402 and used during the next method_25394, which clears it at the end of the
     * frame. Draw code that handles a tap also clears it, so the same press is not handled twice
     * in one frame.
     */
    private boolean clickPending = false;
    /**
     * phoneScreenshotPending asks the end of the next render to grab the framebuffer.
     * phoneScreenshotBusy blocks a second capture while a file is still being written on another
     * thread. phoneScreenshotFlashAt is the time the white flash started, or 0 when none is
     * showing.
     */
    private boolean phoneScreenshotPending;
    private long phoneScreenshotFlashAt;
    private boolean phoneScreenshotBusy;
    
    // Animation & Physics
    private final AnimationManager animator = new AnimationManager();
    /**
     * The start point of the current press, in screen pixels, and the live horizontal offset of a
     * home-page swipe. The offset shifts every grid icon and is reset to 0 on each release.
     */
    private float swipeStartX = 0;
    private float swipeStartY = 0;
    private float swipeHorizontalOffset = 0;
    private boolean isDragging = false;
    
    // PIN State
    private String enteredPin = "";
    /**
     * enteredPin holds the digits typed on the PIN pad, at most four. setupNumber holds the new
     * PIN during SETUP and PIN_RECOVERY. The number pad never lets either grow past four
     * characters.
     */
    private String setupNumber = "";
    /**
     * Stays 0 until a wrong PIN is entered. After that it drives the red dots for 1000 ms and the
     * rotation shake for 450 ms.
     */
    private long pinErrorStartTime = 0;
    
    // Dynamic Island State
    private boolean dynamicIslandExpanded = false;
    /**
     * The visible flags are the target states. The offsets are how far each panel has slid down,
     * in local units: up to 200 for the control centre and 177 for notifications. Drawing and hit
     * tests use the offsets, so a panel that is closing still draws and still takes presses until
     * its offset drops to 0.5.
     */
    private boolean controlCenterVisible = false;
    private float controlCenterOffset = 0;
    private static final int CONTROL_CENTER_HEIGHT = 200;
    /**
     * Records which top-edge drag or control-centre slider owns the current left-button press. It
     * is set in method_25402, followed in method_25403 and reset to NONE in method_25406.
     */
    private enum SystemGesture { NONE, CONTROL_REVEAL, NOTIFICATION_REVEAL, BRIGHTNESS, VOLUME }
    private SystemGesture systemGesture = SystemGesture.NONE;
    private float systemGestureStartY;
    /**
     * The panel offset when the drag began, so a drag that grabs a half-open panel continues from
     * where it was rather than from 0.
     */
    private float systemGestureInitialReveal;
    private boolean notificationCenterVisible = false;
    private float notificationCenterOffset = 0;
    /**
     * The home page being shown. renderAppGrid clamps it into 0..pageCount-1 every frame, and
     * updateHomeEdgePage and method_25406 step it by one.
     */
    private int currentPage = 0;

    // Launch Origin (for zoom transition)
    private int lastClickX = 0;
    /**
     * The local point an app was launched from, used as the zoom pivot. 0 means none, and the
     * pivot then falls back to the glass centre at (100, 207).
     */
    private int lastClickY = 0;
    /**
     * Cleared by openApp, and by the constructor when an app opens directly. It is set again
     * whenever the phone returns to HOME, so the home grid drawn under a zooming app shows icons
     * without labels.
     */
    private boolean homeLabelsVisible = true;
    /**
     * homeEditing is the edit mode with bobbing icons, '+' empty slots and a Done button.
     * homePressedApp is the enum name of the icon under the current press, homePressedAt is its
     * time and homePressedX/Y its screen position. homeDragging says whether that icon now follows
     * the pointer, which is tracked at homePointerX/Y in local units.
     */
    private boolean homeEditing;
    private String homePressedApp;
    private long homePressedAt;
    private double homePressedX;
    private double homePressedY;
    private boolean homeDragging;
    private int homePointerX;
    private int homePointerY;
    /**
     * Edge paging while dragging: the side the pointer rests on (-1 for left, 1 for right, 0 for
     * none) and the time it arrived there; see updateHomeEdgePage.
     */
    private long homeEdgeSince;
    private int homeEdgeDirection;

    // --- Textures ---
    private final class_2960 texMasterball = class_2960.method_60655("velneza", "textures/gui/phone/masterball_logo.png");

    // --- Sub-Apps ---
    private OnyxApp onyxApp;
    /**
     * Each app has one lazily built instance, created by ensureAppInitialized, and the four arena
     * types share arenasStructuresApp. A field stays null until its app is first opened.
     * onPokeSnapUnavailable and onSmsUnavailable set their field back to null after disposing it.
     */
    private WikiApp wikiApp;
    private GalleryApp galleryApp;
    private SMSApp smsApp;
    private PhoneApp phoneApp;
    private MusicApp musicApp;
    private NotesApp notesApp;
    private CalendarApp calendarApp;
    private SchoolApp schoolApp;
    private SettingsApp settingsApp;
    private PokeCryptoApp pokeCryptoApp;
    private PortalTeamsApp portalTeamsApp;
    private PokeAppsApp pokeAppsApp;
    private CommunityApp communityApp;
    private DonjonsHelperApp donjonsHelperApp;
    private SignalDetectorApp signalDetectorApp;
    private MapsApp mapsApp;
    private ArenasStructuresApp arenasStructuresApp;
    private ArenaOfficialApp arenaOfficialApp;
    private ArenaCommunityApp arenaCommunityApp;
    private ArenaMyArenasApp arenaMyArenasApp;
    private MailApp mailApp;
    private XApp xApp;
    private ShinyHuntApp shinyHuntApp;

    /**
     * Counts the clip rectangles pushed through this class and not yet popped, shared by every
     * instance through the static methods. disableScissorSafe pops only while the count is
     * positive, so extra disable calls are ignored.
     */
    private static int scissorStackDepth = 0;

    // Indispensable pour le calcul tactile dans les coordonnées locales du téléphone
    public static float lastScale = 1.0F;
    /**
     * Written once per frame by method_25394 and read by enableLocalScissor and the input
     * handlers. Input that arrives between frames is therefore mapped with the transform of the
     * last frame drawn.
     */
    public static float lastCenterX = 0;
    public static float lastCenterY = 0;

    /**
     * Opens on the normal boot or lock path, with no app requested.
     */
    public ModernLeaguePhoneScreen() {
        this(null);
    }

    /**
     * Picks the starting mode: PIN_RECOVERY when an admin reset needs a new PIN; APP_RUNNING when
     * an app was requested and alwaysLock is off; LOCK when alwaysLock is on; otherwise BOOT. A
     * requested app is dropped in recovery. WIKI is dropped unless its status entry exists and is
     * both unlocked and installed.
     */
    public ModernLeaguePhoneScreen(AppType initialApp) {
        super(class_2561.method_43470("Poké-Phone"));
        boolean pinRecovery = PhoneSecurity.requiresAdminResetEnrollment(PhoneDataManager.getState());
        if (pinRecovery) {
            initialApp = null;
        }
        if (initialApp == AppType.WIKI) {
            PhoneState.AppStatus wikiStatus = PhoneDataManager.getState().appStates.get("WIKI");
            if (wikiStatus == null || !wikiStatus.unlocked || !wikiStatus.installed) initialApp = null;
        }
        this.bootStartTime = System.currentTimeMillis();
        // Runs before any draw reads the pages or the dock.
        PhoneHomeLayoutManager.get().ensure();
        this.homeLabelsVisible = initialApp == null;

        // Force le thème sombre
        PhoneState phoneState = PhoneDataManager.getState();
        phoneState.themeMode = "DARK";
        PhoneTheme.setMode(PhoneTheme.Mode.DARK);

        // Forcer la synchronisation des données (notamment le numéro de téléphone) dès l'ouverture
        PhoneDataManager.forceSync();

        // Forcer la synchronisation manuelle des données du joueur (Dressing)
        DressingManager.getInstance().syncPlayerData();
        
        // Rotation de départ : 0 si une app s'ouvre directement, -15 sinon
        animator.setValue("phone_rotation", initialApp != null ? 0f : -15f); 
        animator.setValue("home_scroll", 0.0f);

        // Recovery skips the intro spin. Scale and rotation are set at rest, so the PIN pad is
        // level from the first frame.
        if (pinRecovery) {
            animator.setValue("phone_scale", 1.0f);
            animator.setValue("phone_rotation", 0.0f);
            this.currentMode = ScreenMode.PIN_RECOVERY;
            this.currentApp = null;
            this.homeLabelsVisible = true;
        } else if (initialApp != null && !PhoneDataManager.getState().alwaysLock) {
            // Open Directly to App
            this.currentMode = ScreenMode.APP_RUNNING;
            this.currentApp = initialApp;
            animator.setValue("app_transition", 1.0f); // Full open
            
            // The same three fetches that openApp makes, because this direct-open path does not go
            // through openApp.
            if (initialApp == AppType.CRYPTO) {
                ItemBackendClient.get().fetchWallet();
                ItemBackendClient.get().fetchMarket("24h");
                ItemBackendClient.get().fetchHistory();
            }
        } else {
            // Start from -15 for Home/Lock
            animator.animateToBouncy("phone_scale", 1.0f, 0.5f);
            animator.animateToBouncy("phone_rotation", 0f, -15f);

            if (PhoneDataManager.getState().alwaysLock) {
                this.currentMode = ScreenMode.LOCK;
                this.currentApp = initialApp; // Preserve for unlock redirect
            } else {
                this.currentMode = ScreenMode.BOOT;
            }
        }
        
        // Ensure app is pre-initialized to avoid first-frame bugs if opened directly
        if (initialApp != null) {
            ensureAppInitialized(initialApp);
        }
    }

    @Override
    public void method_25393() {
        super.method_25393();
        // Only the community app gets a per-tick update; every other app is driven from the render
        // path.
        if (currentApp == AppType.COMMUNITY && communityApp != null) {
            communityApp.tick();
        }
    }

    // --- RENDER ---
    @Override
    public void method_25394(class_332 ctx, int mouseX, int mouseY, float delta) {
        // Runs each frame, so an SMS app that is already open is closed, and the player told, as
        // soon as the social client reports SMS closed. onSmsUnavailable clears currentApp, so
        // this fires only once.
        if (currentApp == AppType.SMS && !PhoneSocialClient.get().isSmsOpen()) onSmsUnavailable();
        
        // Reset Scissor Stack Depth every frame to prevent drift/crashes
        scissorStackDepth = 0;

        // Raw screen coordinates. renderCCModule and renderCCSlider read these fields for their
        // hit tests.
        this.mouseX = mouseX;
        this.mouseY = mouseY;

        RenderSystem.setShaderColor(1f, 1f, 1f, 1f);

        // UPDATE ANIMATIONS
        animator.updateAll();
        
        // Background dim
        ctx.method_25294(0, 0, this.field_22789, this.field_22790, ModernRenderer.addAlpha(0xFF000000, 204)); // 80% opacité
        
        // --- CALCUL DES COORDONNÉES ---
        int phoneX = (field_22789 - PHONE_W) / 2;
        int phoneY = (field_22790 - PHONE_H) / 2 - 10;

        // CALCUL AUTO-RESPONSIVE DU SCALE DU TÉLÉPHONE 
        // On ajoute 20 pixels à la hauteur totale
        float totalPhoneH = PHONE_H + 20;
        // Hauteur dispo = écran - notre marge de sécurité de 20 pixels en haut et en bas
        float baseScale = Math.min(1.0f, (field_22790 - 40f) / totalPhoneH);
        
        // Example for baseScale: a screen 360 pixels high gives (360 - 40) / 420 ≈ 0.762, while
        // any height of 460 or more caps the scale at 1.
        ctx.method_51448().method_22903(); // Push Background
        
        // phone_scale carries the intro bounce, and multiplying it by baseScale keeps that bounce
        // relative to the fitted size. The PIN error shake is added on top of the animated
        // rotation.
        float scale = animator.getValue("phone_scale", 1f) * baseScale;
        float rotation = animator.getValue("phone_rotation", 0f) + getPinErrorShake();

        // ZOOM/PIVOT CENTRE via MATRICES
        float centerX = phoneX + PHONE_W / 2f;
        float centerY = phoneY + PHONE_H / 2f;

        // Scale borné pour éviter une division par zéro dans le calcul tactile
        float safeScale = Math.max(0.01f, scale);

        // CALCUL TACTILE : normalisation par le centre et le scale, sans tenir compte de la rotation
        int localMX = (int) ((mouseX - centerX) / safeScale + (PHONE_W / 2.0));
        int localMY = (int) ((mouseY - centerY) / safeScale + (PHONE_H / 2.0));

        // Update Effects Physics
        if (systemGesture != SystemGesture.CONTROL_REVEAL) {
            // While a drag owns a panel, its offset follows the pointer. Otherwise the offset is
            // blended 24% of the way toward the open or closed height on every frame.
            controlCenterOffset = class_3532.method_16439(0.24f, controlCenterOffset, controlCenterVisible ? 200f : 0f);
        }
        // 177 is half the 355-unit glass height, the same height that renderNotificationCenter and
        // the drag handlers use for this panel.
        int notificationHeight = 177;
        if (systemGesture != SystemGesture.NOTIFICATION_REVEAL) {
            notificationCenterOffset = class_3532.method_16439(0.24f, notificationCenterOffset, notificationCenterVisible ? notificationHeight : 0f);
        }

        // Published for enableLocalScissor and for the press, drag, scroll and release handlers,
        // which convert screen points back to local units.
        lastScale = scale;
        lastCenterX = centerX;
        lastCenterY = centerY;

        // Push Matrix for Phone Chassis
        ctx.method_51448().method_22903();
        
        // Translate to center, scale, rotate, translate back
        ctx.method_51448().method_46416(centerX, centerY, 0);
        ctx.method_51448().method_22905(scale, scale, 1f);
        ctx.method_51448().method_22907(class_7833.field_40718.rotationDegrees(rotation));
        ctx.method_51448().method_22904(-PHONE_W / 2.0, -PHONE_H / 2.0, 0.0);
        
        // --- Animation Logic ---
        // Clamp 0..1 for logic switching to avoid overshooting
        float transitionProgress = class_3532.method_15363(animator.getValue("app_transition", 0), 0f, 1f);

        // Empêcher la détection des clics FANTÔME sur l'application quand l'écran est occupé par les widgets
        int barWidth = 90;
        int barHeight = 8;
        int barX = (PHONE_W - barWidth) / 2;
        int barY = PHONE_H - 18;
        
        // Zone cliquable pour fermer l'app
        boolean overHomeBar = (localMX >= barX && localMX <= barX + barWidth && localMY >= barY && localMY <= PHONE_H) || (localMY >= PHONE_H - 14);
        // clickForOverlay drops presses on the home bar. clickForApp also drops any press while
        // either panel is shown or still more than 0.5 out, so a tap on a panel never reaches the
        // app beneath it.
        boolean clickForOverlay = clickPending && !overHomeBar;
        boolean clickForApp = clickForOverlay && !controlCenterVisible && !notificationCenterVisible && controlCenterOffset < 0.5f && notificationCenterOffset < 0.5f;
        
        // Logical updates based on animation state
        if (currentMode == ScreenMode.APP_OPENING && animator.isAtRest("app_transition")) {
            // Mode changes are applied before drawing, so this frame already draws the mode the
            // animation has reached.
            currentMode = ScreenMode.APP_RUNNING;
        }
        if (currentMode == ScreenMode.APP_CLOSING && animator.isAtRest("app_transition")) {
            currentMode = ScreenMode.HOME;
            currentApp = null;
            homeLabelsVisible = true;
            animator.setValue("app_transition", 0f); // Reset for next time
        }
        if (currentMode == ScreenMode.LOCK_UNLOCKING && animator.isAtRest("lock_unlock")) {
            // The unlock slide ends on HOME whichever path started it, then opens any app that
            // was requested when the screen was built.
            currentMode = ScreenMode.HOME;
            homeLabelsVisible = true;
            // currentApp is cleared before openApp is called, so openApp runs its full set of
            // checks (SMS and Poké-Snap availability, installed, unlocked) as for any other
            // launch.
            if (currentApp != null) { AppType pending = currentApp; currentApp = null; openApp(pending); }
        }

        // 1. Chassis
        renderPhoneChassis(ctx, 0, 0); // Already translated/scaled by parent Push

        // 2. Screen Content
        int screenX2 = 4; 
		// The glass rectangle in local units is x 4, y 30, width 192, height 355, matching the
		// glass drawn by the chassis code. homeHit, overHomeDone and method_25402 repeat these
		// numbers.
		int screenY2 = 30; 
		int screenW2 = PHONE_W - 8; 
		int screenH2 = 355;

        float lockProgress = class_3532.method_15363(animator.getValue("lock_unlock", 0f), 0f, 1f);
        // Example: at progress 0.5 the lock screen is moved up by 177.5 units, uncovering the
        // lower half of the home screen drawn beneath it.
        float lockOffset = lockProgress * screenH2;
        
        // Scissor en coordonnées écran brutes, calculé depuis le centre et le scale du téléphone
        float displayAreaW = screenW2 * scale;
        float displayAreaH = screenH2 * scale;
        
        // The clip is set in raw screen pixels, using screen = centre + (local - half size) ×
        // scale. With centre (320, 180) and scale 0.5, the glass maps to x 272, y 95, width 96 and
        // height 177. Rotation is not applied, so during the tilted intro the clip stays
        // axis-aligned.
        int scissorX = (int)(centerX + ((screenX2 - 100f) * scale));
        int scissorY = (int)(centerY + ((screenY2 - 200f) * scale)); 
        int scissorW = (int)displayAreaW;
        int scissorH = (int)displayAreaH;
        
        // A zero-sized clip is skipped and not counted, so scissorStackDepth stays equal to the
        // number of pushes actually made.
        if (scissorW > 0 && scissorH > 0) {
            ctx.method_44379(scissorX, scissorY, scissorX + scissorW, scissorY + scissorH);
            scissorStackDepth++;
        }

        if (currentMode == ScreenMode.LOCK_UNLOCKING) {
            // Draw Home under
            renderHomeScreen(ctx, screenX2, screenY2, screenW2, screenH2, localMX, localMY, false);
            
            // Draw Lock over (sliding up)
            ctx.method_51448().method_22903();
            ctx.method_51448().method_46416(0, -lockOffset, 0);
            renderLockScreen(ctx, screenX2, screenY2, screenW2, screenH2, localMX, localMY);
            ctx.method_51448().method_22909();
        } else if (currentMode == ScreenMode.APP_OPENING || currentMode == ScreenMode.APP_CLOSING || currentMode == ScreenMode.APP_RUNNING) {
            
            // Home is drawn as a base while the app animates.
            if (currentMode != ScreenMode.APP_RUNNING) {
                renderHomeScreen(ctx, screenX2, screenY2, screenW2, screenH2, localMX, localMY, false);
            }
            
            if (currentApp != null) {
                float alpha = class_3532.method_15363(transitionProgress, 0f, 1f);
                // Zoom grows from 0.17 to 1 with progress; for example, 0.5 gives 0.17 + 0.415 =
                // 0.585. The alpha passed through the shader colour fades the app in with the same
                // progress, and the colour is reset to opaque right after the app draws.
                float zoom = 0.17f + (transitionProgress * 0.83f); // Min Scale 0.17
                
                // Pivot on the launch origin, or the screen center
                int pivotX = (lastClickX > 0) ? lastClickX : screenX2 + (screenW2 / 2);
                int pivotY = (lastClickY > 0) ? lastClickY : screenY2 + (screenH2 / 2);
                
                // Matrix Zoom
                ctx.method_51448().method_22903();
                ctx.method_51448().method_46416(pivotX, pivotY, 0);
                ctx.method_51448().method_22905(zoom, zoom, 1f);
                ctx.method_51448().method_46416(-pivotX, -pivotY, 0);
                
                RenderSystem.setShaderColor(1f, 1f, 1f, alpha);
                
                // Render App (clipped by scissor)
                renderRunningApp(ctx, screenX2, screenY2, screenW2, screenH2, localMX, localMY, clickForApp);
                
                RenderSystem.setShaderColor(1f, 1f, 1f, 1f); 
                ctx.method_51448().method_22909();
            }
        } else {
            renderCurrentScreen(ctx, screenX2, screenY2, screenW2, screenH2, localMX, localMY, clickForApp);
        }

        // Pops the glass clip before the overlays, the brightness veil and the home bar are drawn.
        disableScissorSafe(ctx);

        renderOverlays(ctx, screenX2, screenY2, screenW2, screenH2, localMX, localMY, clickForOverlay);
        // Brightness 0..100 becomes a black veil over the glass with alpha (100 - brightness) ×
        // 1.5, capped at 150. Brightness 40 gives 90, brightness 0 gives 150, and 100 draws
        // nothing.
        int phoneBrightness = class_3532.method_15340(PhoneDataManager.getState().brightness, 0, 100);
        if (phoneBrightness < 100) {
            int phoneDimAlpha = Math.min(150, Math.round((100 - phoneBrightness) * 1.5f));
            ctx.method_25294(screenX2, screenY2, screenX2 + screenW2, screenY2 + screenH2, phoneDimAlpha << 24);
        }

        // 5. Home Indicator
        renderHomeIndicator(ctx, 0, 0, localMX, localMY);

        renderPhoneScreenshotFlash(ctx);

        ctx.method_51448().method_22909(); // Pop Matrix (End of Phone3D chassis)
        
        ctx.method_51448().method_22909(); // Pop Matrix (Background context)

        // The capture runs after both matrix pops, at the end of the frame in which the phone was
        // drawn, and only when no earlier capture is still being written.
        if (phoneScreenshotPending && !phoneScreenshotBusy) {
            capturePhoneScreenshot(centerX, centerY, scale);
        }

        RenderSystem.setShaderColor(1f, 1f, 1f, 1f);
        // A tap that no draw code handled in this frame is discarded here, so a press outside
        // every target does not linger into a later frame.
        clickPending = false;
    }


    /**
     * Enables a scissor for a rectangle given in phone-local coordinates.
     */
    public static void enableLocalScissor(class_332 ctx, int x, int y, int w, int h) {
        // ScreenX = CenterX + (LocalX - 100) * Scale
        // ScreenY = CenterY + (LocalY - 200) * Scale
        
        if (w <= 0 || h <= 0) {
             return;
        }
        
        // Example: lastCenter (320, 180), lastScale 0.5 and the local rectangle (4, 30, 192, 355)
        // give screen x 320 + (4 - 100) × 0.5 = 272, y 180 + (30 - 200) × 0.5 = 95, and a size of
        // 96 × 177. Each successful push must be balanced by disableScissorSafe; renderRunningApp
        // pops any clip an app leaves behind.
        int scissorX = (int) (lastCenterX + (x - 100) * lastScale);
        int scissorY = (int) (lastCenterY + (y - 200) * lastScale);
        int scissorW = (int) (w * lastScale);
        int scissorH = (int) (h * lastScale);
        
        // A rectangle that truncates to zero pixels at a small scale is skipped without touching
        // the counter.
        if (scissorW <= 0 || scissorH <= 0) return;
        
        ctx.method_44379(scissorX, scissorY, scissorX + scissorW, scissorY + scissorH);
        scissorStackDepth++;
    }

    /**
     * Pops one clip only when the counter shows one is open, so calls without a matching push do
     * nothing.
     */
    public static void disableScissorSafe(class_332 ctx) {
        if (scissorStackDepth > 0) {
            ctx.method_44380();
            scissorStackDepth--;
        }
    }

    /**
     * Forgets every counted clip without popping any. method_25394 does the same at the start of
     * each frame.
     */
    public static void resetScissorTracking() {
        scissorStackDepth = 0;
    }

    // --- Chassis ---
    private void renderPhoneChassis(class_332 ctx, int x, int y) {
        // Body
        ModernRenderer.drawRoundedRect(ctx, x, y, PHONE_W, PHONE_H, CORNER_RADIUS, ModernRenderer.addAlpha(0xFF1A1A1A, 255)); 
        // Rim
        ModernRenderer.drawRoundedRect(ctx, x+2, y+2, PHONE_W-4, PHONE_H-4, CORNER_RADIUS-2, ModernRenderer.addAlpha(0xFF0A0A0A, 255)); 
        // Screen: Deep dark background
        ModernRenderer.drawRoundedRect(ctx, x+SCREEN_PADDING, y+SCREEN_PADDING+26, PHONE_W-SCREEN_PADDING*2, 355, 16, PhoneTheme.bgDeep());
        
        // Notch / Dynamic Island
        renderDynamicIsland(ctx, x + PHONE_W / 2, y + SCREEN_PADDING + 4);
        
        // Reflections (subtle)
        int reflectionColor = ModernRenderer.addAlpha(0xFFFFFFFF, 10);
        // A 1-unit highlight at local y 30, along the top edge of the glass, inset 14 units from
        // each side.
        ctx.method_25294(x + SCREEN_PADDING + 10, y + 30, x + PHONE_W - SCREEN_PADDING -10, y + 31, reflectionColor);
    }

    /**
     * When the island is disabled, a fixed 60 × 15 pill is drawn. Otherwise width and height
     * animate toward 100 × 40 when expanded or 60 × 15 when collapsed, and the corner radius is
     * half the current height so the ends stay round.
     */
    private void renderDynamicIsland(class_332 ctx, int cx, int y) {
        PhoneState state = PhoneDataManager.getState();
        if (!state.dynamicIslandEnabled) {
            // Draw inactive/small notch if disabled
             ModernRenderer.drawRoundedRect(ctx, cx - 30, y, 60, 15, 7, 0xFF000000);
             return;
        }

        int targetW = dynamicIslandExpanded ? 100 : 60;
        int targetH = dynamicIslandExpanded ? 40 : 15;
        
        animator.animateTo("island_width", (float)targetW, (float)targetW);
        animator.animateTo("island_height", (float)targetH, (float)targetH);
        
        int w = (int) animator.getValue("island_width", (float)targetW);
        int h = (int) animator.getValue("island_height", (float)targetH);

        // Shape
        ModernRenderer.drawRoundedRect(ctx, cx - w/2, y, w, h, h/2, 0xFF000000);

        // Dynamic Content (only if expanded)
        if (dynamicIslandExpanded) {
             String content = "♫ Now Playing";
             ctx.method_51433(this.field_22793, content, cx - this.field_22793.method_1727(content)/2, y + h/2 - 4, PhoneTheme.textSecondary(), false);
        }
    }

    // --- Mode Renderers ---

    private void renderCurrentScreen(class_332 ctx, int x, int y, int w, int h, int mx, int my, boolean clicked) {
        // dt is measured from bootStartTime, which both the constructor and finishSetup set, so
        // the splash restarts whenever they run. Modes without a case draw nothing here;
        // LOCK_UNLOCKING and the app modes are drawn by method_25394 directly.
        long now = System.currentTimeMillis();
        long dt = now - bootStartTime;

        switch (currentMode) {
            case BOOT:
                renderBootScreen(ctx, x, y, w, h, dt);
                if (dt > BOOT_DURATION) transitionToNextMode();
                break;
            case LOCK:
                renderLockScreen(ctx, x, y, w, h, mx, my);
                break;
            case PIN_ENTRY:
            case PIN_RECOVERY:
                renderPinEntry(ctx, x, y, w, h, mx, my, clicked);
                break;
            case SETUP:
                renderSetup(ctx, x, y, w, h, mx, my, clicked);
                break;
            case HOME:
                renderHomeScreen(ctx, x, y, w, h, mx, my, clicked);
                break;
            case APP_OPENING:
            case APP_RUNNING:
            case APP_CLOSING:
                renderRunningApp(ctx, x, y, w, h, mx, my, clicked);
                break;
            case APP_SWITCHER:
                renderAppSwitcher(ctx, x, y, w, h);
                break;
        }
    }

    /**
     * Progress is elapsed / 2000, capped at 1, and it also becomes the alpha. At 1000 ms the bar
     * is half full and the brand label has alpha 127.
     */
    private void renderBootScreen(class_332 ctx, int x, int y, int w, int h, long time) {
        float progress = Math.min(1.0f, (float)time / BOOT_DURATION);
        int alpha = (int)(progress * 255);
        
        int logoSize = 48;
        int lx = x + (w - logoSize) / 2;
        int ly = y + (h - logoSize) / 2 - 30;
        
        boolean darkMode = PhoneTheme.isDark();
        try {
            // In light mode the logo is tinted dark with the fading alpha, and the colour is reset
            // right after so that later draws are not tinted. In dark mode the logo is drawn
            // untinted at full opacity.
            if (!darkMode) RenderSystem.setShaderColor(0.12f, 0.16f, 0.23f, alpha / 255f);
            ctx.method_25293(texMasterball, lx, ly, logoSize, logoSize, 0, 0, logoSize, logoSize, logoSize, logoSize); 
            if (!darkMode) RenderSystem.setShaderColor(1f, 1f, 1f, 1f);
        } catch (Exception e) {
            ModernRenderer.drawCircle(ctx, lx+logoSize/2, ly+logoSize/2, logoSize/2, ModernRenderer.addAlpha(PhoneTheme.accent(), alpha));
        }

        String brand = "Poké-Phone";
        int tw = this.field_22793.method_1727(brand);
        ctx.method_51433(this.field_22793, brand, x + (w - tw) / 2, ly + logoSize + 20, ModernRenderer.addAlpha(PhoneTheme.textPrimary(), alpha), false);

        int barW = 120;
        int barX = x + (w - barW) / 2;
        int barY = y + h - 60;
        int barFg = darkMode ? 0xFFFFFFFF : 0xFF1E293B;
        int barBg = darkMode ? 0x33FFFFFF : 0x331E293B;
        ModernRenderer.drawProgressBar(ctx, barX, barY, barW, 4, progress, barFg, barBg);
    }

    /**
     * Layers, back to front: the gradient; the clock scaled 2.2 times about the centre line; the
     * localised date; up to two unread notification cards when previews are allowed while locked;
     * the hint; and two corner glyphs. No buttons are drawn here; unlocking starts from
     * method_25402.
     */
    private void renderLockScreen(class_332 ctx, int x, int y, int w, int h, int mx, int my) {
        ModernRenderer.drawVerticalGradient(ctx, x, y, w, h, ModernRenderer.addAlpha(0xFF1A237E, 255), ModernRenderer.addAlpha(0xFF000000, 255));
        
        if (this.field_22787 != null) {
            boolean en = LanguageUtil.isEnglish();
            String time = DisplayTimeZone.format(System.currentTimeMillis(), "HH:mm", en);
            ctx.method_51448().method_22903();
            ctx.method_51448().method_22904(x + w / 2.0, y + 60, 0);
            ctx.method_51448().method_22905(2.2f, 2.2f, 1f);
            int tw = this.field_22793.method_1727(time);
            ctx.method_51433(this.field_22793, time, -tw / 2, 0, PhoneTheme.textPrimary(), true);
            ctx.method_51448().method_22909();

            DateTimeFormatter dtf = DateTimeFormatter.ofPattern(en ? "EEEE, MMMM d" : "EEEE d MMMM", en ? Locale.ENGLISH : Locale.FRENCH);
            ZonedDateTime now = ZonedDateTime.now(DisplayTimeZone.zone());
            String date = now.format(dtf);
            int dw = this.field_22793.method_1727(date);
            ctx.method_51433(this.field_22793, date, x + (w - dw) / 2, y + 90, PhoneTheme.textSecondary(), false);
        }

        PhoneState state = PhoneDataManager.getState();
        if (!state.notifications.isEmpty() && state.showPreviewsLocked) {
            renderLockScreenNotifications(ctx, x, y + 150, w);
        }
        
        // Swipe Hint
        String hint = "Swipe up to unlock";
        int hw = this.field_22793.method_1727(hint);
        ctx.method_51433(this.field_22793, hint, x + (w - hw) / 2, y + h - 40, ModernRenderer.addAlpha(PhoneTheme.textTertiary(), 170), false);
        
        // Torch & Camera
        ctx.method_51433(this.field_22793, "🔦", x + 20, y + h - 40, PhoneTheme.textTertiary(), false);
        ctx.method_51433(this.field_22793, "📷", x + w - 30, y + h - 40, PhoneTheme.textTertiary(), false);
    }
    
    /**
     * Walks the notifications in list order and skips read ones until two cards are drawn, each 60
     * units high with an 8-unit gap. remaining subtracts only the drawn cards from the full list
     * size, so read notifications are included in the "and N more" count. For example, five
     * entries with two unread give "and 3 more...".
     */
    private void renderLockScreenNotifications(class_332 ctx, int x, int y, int w) {
        PhoneState state = PhoneDataManager.getState();
        int py = y;
        int max = 2;
        int count = 0;
        for (PhoneState.PhoneNotification n : state.notifications) {
            if (count >= max) break;
            if (n.read) continue;
            
            int h = 60;
            ModernRenderer.drawGlassRect(ctx, x + 10, py, w - 20, h, 12, ModernRenderer.addAlpha(PhoneTheme.bgElevated(), 204));
            ctx.method_51433(this.field_22793, n.icon, x + 20, py + 10, PhoneTheme.textPrimary(), false);
            ctx.method_51433(this.field_22793, n.appName, x + 40, py + 10, PhoneTheme.textPrimary(), false);
            // A message longer than 30 characters keeps its first 30 and gains "...", so it stays
            // on one line of the card.
            String msg = n.message.length() > 30 ? n.message.substring(0, 30) + "..." : n.message;
            ctx.method_51433(this.field_22793, msg, x + 40, py + 24, PhoneTheme.textSecondary(), false);
            
            py += h + 8;
            count++;
        }
        int remaining = state.notifications.size() - count;
        if (remaining > 0) {
             String more = "and " + remaining + " more...";
             int mw = this.field_22793.method_1727(more);
             ctx.method_51433(this.field_22793, more, x + (w - mw) / 2, py + 5, PhoneTheme.textTertiary(), false);
        }
    }

    /**
     * Shared by PIN_ENTRY and PIN_RECOVERY. The title depends on which mode is active and, for
     * normal entry, on isSetupComplete. The pad area starts 130 units down and is h - 170 high,
     * which is 185 units on the 355-unit glass.
     */
    private void renderPinEntry(class_332 ctx, int x, int y, int w, int h, int mx, int my, boolean clicked) {
        ctx.method_25294(x, y, x+w, y+h, PhoneTheme.bgPrimary()); 
        
        boolean recovery = currentMode == ScreenMode.PIN_RECOVERY;
        String title = recovery ? (LanguageUtil.isEnglish() ? "Set New Passcode" : "Nouveau code PIN") : (PhoneDataManager.getState().isSetupComplete ? "Enter Passcode" : "Complete Setup");
        int tw = this.field_22793.method_1727(title);
        ctx.method_51433(this.field_22793, title, x + (w - tw) / 2, y + 60, PhoneTheme.textPrimary(), false);

        // Lock icon
        ctx.method_51433(this.field_22793, "🔒", x + (w - 12) / 2, y + 40, 0xFFFFFFFF, false);

        renderPinDots(ctx, x + w / 2, y + 90);
        
        renderNumberPad(ctx, x, y + 130, w, h - 170, mx, my, clicked);
    }
    
    /**
     * Four fixed dots, 14 units wide with 24 between them, span 4 × 14 + 3 × 24 = 128 units
     * centred on cx. One dot is filled per digit typed: recovery shows setupNumber and entry shows
     * enteredPin. For 1000 ms after a wrong PIN, both rings and fills turn red.
     */
    private void renderPinDots(class_332 ctx, int cx, int y) {
        int size = 14;
        int spacing = 24;
        int totalW = 4 * size + 3 * spacing;
        int startX = cx - totalW / 2;
        
        boolean error = (System.currentTimeMillis() - pinErrorStartTime) < 1000;
        String visiblePin = currentMode == ScreenMode.PIN_RECOVERY ? setupNumber : enteredPin;

        for (int i = 0; i < 4; i++) {
            int dx = startX + i * (size + spacing);
            boolean filled = i < visiblePin.length();
            
            ModernRenderer.drawRoundedRectWithBorder(ctx, dx, y, size, size, size / 2, 0, ModernRenderer.addAlpha(error ? 0xFFFF3B30 : PhoneTheme.textSecondary(), 170), 1);
            if (filled) {
                ModernRenderer.drawCircle(ctx, dx + size / 2, y + size / 2, size / 2 - 2, error ? 0xFFFF3B30 : PhoneTheme.textPrimary());
            }
        }
    }
    
    /**
     * Lays out a 3 × 4 grid from the label index i, with row i / 3 and column i % 3. "0" at index
     * 10 sits bottom middle, "Del" at 11 bottom right, and the empty index 9 is skipped. Buttons
     * scale with the pad height: for h = 185 the size is (int)(185 × 0.22) = 40 and the gap
     * (int)(185 × 0.06) = 11, giving a 142 × 193 block centred in the area.
     */
    private void renderNumberPad(class_332 ctx, int x, int y, int w, int h, int mx, int my, boolean clicked) {
        int btnSize = (int)(h * 0.22f);
        int gap = (int)(h * 0.06f);
        int totalW = 3 * btnSize + 2 * gap;
        int totalH = 4 * btnSize + 3 * gap; 
        int startX = x + (w - totalW) / 2;
        int startY = y + (h - totalH) / 2; // Centered vertically in the pad area
        
        String[] labels = {"1","2","3","4","5","6","7","8","9","", "0","Del"};

        // Setup and recovery type into setupNumber, and every other mode types into enteredPin.
        // The fourth digit calls finishSetup or checkPin in the same frame.
        boolean settingUp = currentMode == ScreenMode.SETUP || currentMode == ScreenMode.PIN_RECOVERY;
        
        for (int i=0; i<labels.length; i++) {
            if (labels[i].isEmpty()) continue;
            int r = i / 3;
            int c = i % 3;
            int bx = startX + c * (btnSize + gap);
            int by = startY + r * (btnSize + gap);
            
            boolean isFaceID = labels[i].equals("FaceID");
            boolean isDel = labels[i].equals("Del");
            
            boolean hover = mx >= bx && mx <= bx + btnSize && my >= by && my <= by + btnSize;
            
            // Background
            int col = hover ? ModernRenderer.addAlpha(PhoneTheme.bgElevated(), 238) : ModernRenderer.addAlpha(PhoneTheme.bgSecondary(), 85);
            ModernRenderer.drawGlassRect(ctx, bx, by, btnSize, btnSize, btnSize/2, col);
            
            // Content
            String content = isFaceID ? "👤" : (isDel ? "⌫" : labels[i]);
            int fontW = this.field_22793.method_1727(content);
            
            // Label scaled to the button size
            ctx.method_51448().method_22903();
            ctx.method_51448().method_22904(bx + btnSize/2.0, by+btnSize/2.0, 0);
            // Text scale follows the button size: a 40-unit button scales its label by 40 / 65 ×
            // 1.8 ≈ 1.11.
            float scale = (float)btnSize/65f * (isFaceID ? 2.0f : 1.8f);
            ctx.method_51448().method_22905(scale, scale, 1f);
            ctx.method_51433(this.field_22793, content, -fontW/2, isFaceID ? -4 : -4, 0xFFFFFFFF, false);
            ctx.method_51448().method_22909();

            // Interaction
            if (clicked && hover) {
                if (isFaceID) {
                    // Auto login with the stored pin
                    enteredPin = PhoneDataManager.getState().pinCode;
                    if (enteredPin != null && !enteredPin.isEmpty()) checkPin();
                    else { currentMode = ScreenMode.LOCK_UNLOCKING; animator.animateToBouncy("lock_unlock", 1f, 0.5f); }
                } else if (isDel) {
                    // Del removes the last digit of the active buffer and does nothing when that
                    // buffer is empty.
                    if (settingUp) { if (!setupNumber.isEmpty()) setupNumber = setupNumber.substring(0, setupNumber.length()-1); }
                    else { if (!enteredPin.isEmpty()) enteredPin = enteredPin.substring(0, enteredPin.length()-1); }
                } else {
                    if (settingUp) {
                        // Digits beyond four are ignored. The length check before appending keeps
                        // both buffers at four characters or fewer, which renderSetup relies on.
                        if (setupNumber.length() < 4) { setupNumber += labels[i]; if (setupNumber.length() == 4) finishSetup(); }
                    } else {
                        if (enteredPin.length() < 4) { enteredPin += labels[i]; if (enteredPin.length() == 4) checkPin(); }
                    }
                }
            }
        }
    }

    /**
     * There are two outcomes. In PIN_RECOVERY the new PIN is stored, the session marked unlocked,
     * both buffers cleared, and the phone goes straight to HOME. Otherwise first-run setup is
     * marked complete, the PIN is enabled, onboarding_step is set to 5, and the boot splash
     * restarts so that transitionToNextMode chooses the next screen.
     */
    private void finishSetup() {
        PhoneState state = PhoneDataManager.getState();
        if (currentMode == ScreenMode.PIN_RECOVERY) {
            PhoneSecurity.setPin(state, setupNumber);
            PhoneDataManager.isSessionUnlocked = true;
            setupNumber = "";
            enteredPin = "";
            PhoneDataManager.saveAsync();
            currentMode = ScreenMode.HOME;
            homeLabelsVisible = true;
            return;
        }
        state.isSetupComplete = true;
        // Garde uniquement un numéro déjà connu au format 067XXXXXXX ; sinon il est vidé.
        if (state.phoneNumber != null && !state.phoneNumber.replaceAll("\\D", "").matches("067\\d{7}")) {
            state.phoneNumber = "";
        }
        PhoneSecurity.setPin(state, setupNumber);
        state.pinEnabled = true;
        state.onboarding_step = 5;
        PhoneDataManager.saveAsync();
        bootStartTime = System.currentTimeMillis();
        currentMode = ScreenMode.BOOT; 
    }

    /**
     * On a match the session is marked unlocked and lock_unlock restarts from 0 toward 1;
     * method_25394 watches that value to reach HOME. On a mismatch the error time starts the red
     * dots and the shake, and the rotation is zeroed so the shake starts from level. Either way
     * the buffer is emptied for the next try.
     */
    private void checkPin() {
        PhoneState state = PhoneDataManager.getState();
        if (PhoneSecurity.verify(state, enteredPin)) {
            PhoneDataManager.isSessionUnlocked = true;
            currentMode = ScreenMode.LOCK_UNLOCKING; 
            animator.setValue("lock_unlock", 0f);
            animator.animateToBouncy("lock_unlock", 1f, 0.5f);
            enteredPin = "";
        } else {
            pinErrorStartTime = System.currentTimeMillis();
            animator.setValue("phone_rotation", 0f);
            enteredPin = "";
        }
    }

    /**
     * Adds up to ±6 degrees of rotation, fading with the square of the remaining share of 450 ms.
     * For example, at 225 ms the decay is (1 - 0.5)² = 0.25, so the swing is at most 1.5 degrees.
     * Before any error, after 450 ms, or when the clock reads earlier than the error time, it adds
     * 0.
     */
    private float getPinErrorShake() {
        if (pinErrorStartTime <= 0) return 0f;
        long elapsed = System.currentTimeMillis() - pinErrorStartTime;
        if (elapsed < 0 || elapsed >= 450) return 0f;
        float normalized = elapsed / 450F;
        float decay = (1f - normalized) * (1f - normalized);
        return (float) (Math.sin(elapsed * 0.04189) * 6.0 * decay);
    }

    private void renderSetup(class_332 ctx, int x, int y, int w, int h, int mx, int my, boolean clicked) {
        ctx.method_25294(x, y, x+w, y+h, PhoneTheme.bgPrimary());
        String title = LanguageUtil.isEnglish() ? "Welcome to Poké-Phone" : "Bienvenue sur le PokéPhone";
        int tw = this.field_22793.method_1727(title);
        ctx.method_51433(this.field_22793, title, x + (w - tw) / 2, y + 40, PhoneTheme.textPrimary(), false);
        
        String sub = LanguageUtil.isEnglish() ? "Set your PIN (4 digits)" : "Définissez votre PIN (4 chiffres)";
        int sw = this.field_22793.method_1727(sub);
        ctx.method_51433(this.field_22793, sub, x + (w - sw) / 2, y + 60, PhoneTheme.textSecondary(), false);
        
        // The typed digits are padded with underscores to four characters, so "12" shows as
        // "12__". This substring needs setupNumber to stay at four characters or fewer.
        String dots = setupNumber + "____".substring(setupNumber.length());
        int dw = this.field_22793.method_1727(dots);
        ctx.method_51433(this.field_22793, dots, x + (w - dw) / 2, y + 90, PhoneTheme.accent(), false);
        
        renderNumberPad(ctx, x, y + 130, w, h - 170, mx, my, clicked);
    }

    // --- Home Screen ---
    private void renderHomeScreen(class_332 ctx, int x, int y, int w, int h, int mx, int my, boolean clicked) {
        // Draw order sets the layering: wallpaper or gradient, status bar, clock widget at y + 35,
        // app grid from y + 100 with height h - 150, dock near the bottom, and page dots at the
        // very bottom. The grid and dock positions here must match homeHit, which tests presses
        // against the same layout.
        PhoneState state = PhoneDataManager.getState();
        String wp = state.homeWallpaper; // Read dynamically
        
        boolean hasWallpaper = false;
        if (wp != null && !wp.isEmpty()) {
            File f = new File(wp);
            if (!f.isAbsolute()) {
                // Relative paths are resolved against the screenshots folder of the game directory
                File dir = new File(this.field_22787.field_1697, "screenshots");
                f = new File(dir, wp);
            }
            class_2960 tid = PhoneTextureManager.getOrLoadScreenshot(f);
            
            // A null texture id means the image could not be loaded, and the gradient below is
            // drawn instead.
            if (tid != null) {
                ctx.method_25293(tid, x, y, w, h, 0, 0, w, h, w, h);
                // Subtle darkening
                ctx.method_25294(x, y, x + w, y + h, 0x66000000);
                hasWallpaper = true;
            }
        }

        if (!hasWallpaper) {
            if (PhoneTheme.isDark()) {
                ModernRenderer.drawVerticalGradient(ctx, x, y, w, h, ModernRenderer.addAlpha(0xFF0A0E1A, 255), ModernRenderer.addAlpha(0xFF000000, 255));
            } else {
                // Light Theme Ambience - Soft Airy Gradient
                ModernRenderer.drawVerticalGradient(ctx, x, y, w, h, ModernRenderer.addAlpha(0xFFF1F5F9, 255), ModernRenderer.addAlpha(0xFFE2E8F0, 255));
            }
        }
        
        // Status Bar
        renderStatusBar(ctx, x, y, w);

        // Premium Widget
        renderPremiumHomeWidget(ctx, x + 12, y + 35, w - 24);

        // App Grid
        renderAppGrid(ctx, x, y + 100, w, h - 150, mx, my, clicked);
        
        // Dock
        renderDock(ctx, x, y + h - 55, w, mx, my, clicked);
        
        // Page Indicator
        renderPageIndicator(ctx, x, y + h - 5, w);
    }

    /**
     * A 55-unit glass card with the clock scaled 1.8 times at the top left and, at 0.9 scale, the
     * date on the left and a day-phase and weather line aligned right. The language is French when
     * set to FR, or when set to AUTO and the value from method_1526().method_4669() starts with
     * "fr"; otherwise it is English.
     */
    private void renderPremiumHomeWidget(class_332 ctx, int x, int y, int w) {
        if (this.field_22787 == null) return;
        PhoneState state = PhoneDataManager.getState();
        boolean fr = state.language.equals("FR") || (state.language.equals("AUTO") && this.field_22787.method_1526() != null && this.field_22787.method_1526().method_4669().startsWith("fr"));
        
        String time = DisplayTimeZone.format(System.currentTimeMillis(), "HH:mm", !fr);
        int widgetBg = PhoneTheme.isDark() ? 0x15FFFFFF : 0x15000000;
        ModernRenderer.drawGlassRect(ctx, x, y, w, 55, 14, widgetBg);
        
        // 1. BIG TIME (Top Left)
        ctx.method_51448().method_22903();
        ctx.method_51448().method_46416(x + 15, y + 12, 0);
        ctx.method_51448().method_22905(1.8f, 1.8f, 1f);
        ctx.method_51433(this.field_22793, time, 0, 0, PhoneTheme.textPrimary(), false);
        ctx.method_51448().method_22909();
        
        // 2. DYNAMIC INFO ROW (Bottom)
        ctx.method_51448().method_22903();
        ctx.method_51448().method_46416(x + 15, y + 36, 0);
        ctx.method_51448().method_22905(0.9f, 0.9f, 1f);
        
        // Weather detection
        boolean isRaining = this.field_22787.field_1687 != null && this.field_22787.field_1687.method_8419();
        boolean isThundering = this.field_22787.field_1687 != null && this.field_22787.field_1687.method_8546();
        String weatherIcon = isThundering ? "⛈" : (isRaining ? "🌧" : "☀");
        weatherIcon = weatherIcon.replace("\uFE0F", ""); // Strip the emoji variation selector
        String weather = isThundering ? (fr ? "Orage" : "Thunder") : (isRaining ? (fr ? "Pluie" : "Rain") : (fr ? "Clair" : "Clear"));
        
        // Day Cycle detection
        long time2 = this.field_22787.field_1687 != null ? this.field_22787.field_1687.method_8532() % 24000 : 6000;
        String[] timesFR = {"Nuit", "Aube", "Jour", "Crépuscule", "Nuit"};
        String[] timesEN = {"Night", "Dawn", "Day", "Dusk", "Night"};
        String[] icons  = {"🌙", "🌅", "☀", "🌇", "🌙"};
        // The +1000 shift moves each band of 6000 ticks to start 1000 ticks earlier. For example,
        // time 17000 gives 18000 / 6000 = 3, which is Dusk; 23500 wraps to 500 and gives 0, which
        // is Night.
        int idx = (int)((time2 + 1000) % 24000) / 6000;
        if (idx >= icons.length) idx = icons.length - 1;
        
        String timeIcon = icons[idx].replace("\uFE0F", ""); // Strip the emoji variation selector
        String tPhase = fr ? timesFR[idx] : timesEN[idx];
        
        // Avoid double sun icon if clear
        if (timeIcon.equals("☀") && weatherIcon.equals("☀")) weatherIcon = "|";
        
        // Date
        ZonedDateTime now = ZonedDateTime.now(DisplayTimeZone.zone());
        DateTimeFormatter dtf = DateTimeFormatter.ofPattern(fr ? "d MMM" : "MMM d", fr ? Locale.FRENCH : Locale.ENGLISH);
        String dateStr = now.format(dtf);
        
        // DYNAMIQUE DE LARGEUR (46 pixels max par mot)
        // On réduit la taille du texte "Clair/Jour" etc. pour éviter l'overlap avec la date
        int maxW1 = 46; 
        
        String phaseText = tPhase;
        // A word wider than 46 pixels is cut by method_27523 to leave room for "..", which is then
        // appended.
        if (this.field_22793.method_1727(phaseText) > maxW1) phaseText = this.field_22793.method_27523(phaseText, maxW1 - this.field_22793.method_1727("..")) + "..";
        String weatherText = weather;
        if (this.field_22793.method_1727(weatherText) > maxW1) weatherText = this.field_22793.method_27523(weatherText, maxW1 - this.field_22793.method_1727("..")) + "..";
        
        // Draw Date (Left)
        ctx.method_51433(this.field_22793, dateStr, 0, 0, PhoneTheme.textSecondary(), false);
        
        // Draw Info Combined Right
        String combinedInfo = timeIcon + phaseText + "  " + weatherIcon + weatherText;
        int infoW = this.field_22793.method_1727(combinedInfo);
        
        // On calcule la marge droite interne (30px avec un padding de 15px)
        // Comme on a scale la matrice à 0.9f, il faut compenser en divisant la largeur
        float scaledRight = (w - 30) / 0.9f; 
        int startX = (int)(scaledRight - infoW); 
        
        ctx.method_51433(this.field_22793, combinedInfo, startX, 0, PhoneTheme.textSecondary(), false);
        
        ctx.method_51448().method_22909();
    }

    /**
     * A 22-unit strip across the top of the glass. It shows the time on the left and places glyphs
     * right to left from x + w - 10. The ▣ glyph centred at local x 100 sits where method_25402
     * places the screenshot button, at local x 90..110 and y 30..52.
     */
    private void renderStatusBar(class_332 ctx, int x, int y, int w) {
        PhoneState state = PhoneDataManager.getState();
        boolean darkMode = PhoneTheme.isDark();

        // Dynamic Island height handled separately, but this is the top strip
        int h = 22;
        int color = darkMode ? 0xFF000000 : 0x10000000;
        ModernRenderer.drawGlassRect(ctx, x, y, w, h, 0, color);
        
        int textColor = PhoneTheme.textPrimary();
        
        // Only Time on Left.
        boolean fr = state.language.equals("FR") || (state.language.equals("AUTO") && this.field_22787 != null && this.field_22787.method_1526() != null && this.field_22787.method_1526().method_4669().startsWith("fr"));
        String time = DisplayTimeZone.format(System.currentTimeMillis(), "HH:mm", !fr);
        ctx.method_51433(this.field_22793, time, x + 10, y + 7, textColor, false);
        
        // Right side (Battery + Wifi)
        int rightX = x + w - 10;
        // rightX walks leftward, with each drawn item subtracting its width plus a gap. Turning
        // the percentage off shifts the remaining glyphs to the right edge.
        if (state.showBatteryPercent) {
            String pct = "100%";
            rightX -= this.field_22793.method_1727(pct);
            ctx.method_51433(this.field_22793, pct, rightX, y + 7, textColor, false);
            rightX -= 4;
        }
        ctx.method_51433(this.field_22793, "\uD83D\uDD0B", rightX - 12, y+7, textColor, false);
        rightX -= 18;

        if (state.wifiEnabled) {
            ctx.method_51433(this.field_22793, "\uD83D\uDCF6", rightX - 12, y+7, textColor, false);
        }
        
        // Center Island Icon
        ctx.method_25300(this.field_22793, "▣", x + w/2, y + 7, darkMode ? 0xFFCAD6E6 : 0xFF475569);
        ctx.method_25294(x, y + h, x + w, y + h + 1, darkMode ? 0x40FFFFFF : 0x20000000);
    }


    /**
     * Draws every page side by side, with eight slots per page in four columns and two rows 66
     * units apart, shifted by the animated page position plus any live swipe offset. Icons more
     * than 20 units off the glass are skipped. Empty slots show a "+" only in edit mode on the
     * current page. The dragged icon is left out of its slot and drawn at the pointer instead,
     * lifted to z 400.
     */
    private void renderAppGrid(class_332 ctx, int x, int y, int w, int h, int mx, int my, boolean clicked) {
        PhoneHomeLayoutManager layouts = PhoneHomeLayoutManager.get();
        PhoneState state = PhoneDataManager.getState();
        int pageCount = layouts.pageCount();
        // Keeps currentPage within 0..pageCount - 1; a count of 0 or 1 leaves it at 0.
        currentPage = Math.max(0, Math.min(currentPage, pageCount - 1));
        // A press held for 450 ms turns into edit mode with the pressed icon dragging, even when
        // no drag event has arrived.
        if (homePressedApp != null && !homeDragging && System.currentTimeMillis() - homePressedAt >= 450L) { homeEditing = true; homeDragging = true; }
        if (homeDragging) updateHomeEdgePage(mx, w);
        float targetPageX = currentPage * w;
        animator.animateTo("home_page_x", targetPageX, 0f);
        float pageX = animator.getValue("home_page_x", 0f); 
        // A non-finite animated value is replaced by the target, then the position is clamped to
        // the range of valid pages.
        if (Float.isNaN(pageX) || Float.isInfinite(pageX)) { pageX = targetPageX; animator.setValue("home_page_x", targetPageX); }
        pageX = class_3532.method_15363(pageX, 0f, Math.max(0, (pageCount - 1) * w));
        float scrollOffsetX = -pageX + swipeHorizontalOffset;
        // The spacing splits the leftover width into five gaps: (192 - 136) / 5 = 11.2, so columns
        // start at local x 15.2, 60.4, 105.6 and 150.8.
        float spacing = (w - (APP_ICON_SIZE * 4)) / 5f; 
        float startX = x + spacing;
        int startY = y + 10;
        for (int p = 0; p < pageCount; p++) { List<String> ids = layouts.page(p); for (int s = 0; s < 8; s++) {
            String id = s < ids.size() ? ids.get(s) : null; AppType app = appType(id); if (app == null) { if (homeEditing && p == currentPage) renderHomeEmptySlot(ctx, (int)(startX + (s % 4) * (APP_ICON_SIZE + spacing)), startY + (s / 4) * 66); continue; }
            int col = s % 4; int row = s / 4; float relX = (startX + col * (APP_ICON_SIZE + spacing)) + scrollOffsetX + (p * w); int relY = startY + row * 66;
            if (relX + APP_ICON_SIZE < x - 20 || relX > x + w + 20) continue; 
            // Icons shrink with distance from the glass centre at local x 100: scale = 1 - 0.5 ×
            // distance / 192, and never below 0.6. The first column's centre at 32.2 is 67.8 away,
            // giving about 0.82; icons a full page away hit the 0.6 floor.
            float iconCenterX = relX + APP_ICON_SIZE / 2f; float screenCenterX = x + w / 2f; float dist = Math.abs(iconCenterX - screenCenterX); float maxDist = w; float scale = 1.0f - 0.5f * (dist / maxDist); scale = Math.max(0.6f, scale);
            // Hover is suppressed once a swipe has moved 10 units, so a swipe does not highlight
            // the icons it passes over.
            boolean hover = mx >= relX && mx <= relX + APP_ICON_SIZE && my >= relY && my <= relY + APP_ICON_SIZE && Math.abs(swipeHorizontalOffset) < 10;
            ctx.method_51448().method_22903(); ctx.method_51448().method_46416(relX + APP_ICON_SIZE / 2f, relY + APP_ICON_SIZE / 2f, 0); ctx.method_51448().method_22905(scale, scale, 1f); ctx.method_51448().method_46416(-(relX + APP_ICON_SIZE / 2f), -(relY + APP_ICON_SIZE / 2f), 0);
            
            if (!homeDragging || !app.name().equals(homePressedApp)) {
                // In edit mode each icon bobs by up to 0.7 units, with its slot index as phase, so
                // neighbouring icons move out of step.
                if (homeEditing) ctx.method_51448().method_46416(0, (float)Math.sin(System.currentTimeMillis() / 85.0 + s) * 0.7f, 0);
                renderAppIcon(ctx, app, (int)relX, relY, APP_ICON_SIZE, hover); }
            String label = app.getDisplayName(); 
            float UNIFORM_LABEL_SCALE = 0.65f; 
            // Labels are drawn at 0.65 scale and may take the icon width plus one gap minus 2,
            // which is 34 + 11.2 - 2 = 43.2 units. That is 66 raw font pixels before "…" is added.
            float targetWidth = APP_ICON_SIZE + spacing - 2.0f;
            int maxRawWidth = (int)(targetWidth / UNIFORM_LABEL_SCALE);
            
            if (this.field_22793.method_1727(label) > maxRawWidth) { label = this.field_22793.method_27523(label, maxRawWidth - this.field_22793.method_1727("…")) + "…"; } 
            
            int rawWidth = this.field_22793.method_1727(label);
            float labelX = relX + APP_ICON_SIZE / 2f;
            float labelY = relY + APP_ICON_SIZE + 4.0f; 
            
            // Labels visibility check
            if (homeLabelsVisible) {
                ctx.method_51448().method_22903(); 
                ctx.method_51448().method_46416(labelX, labelY, 0); 
                ctx.method_51448().method_22905(UNIFORM_LABEL_SCALE, UNIFORM_LABEL_SCALE, 1); 
                ctx.method_51433(this.field_22793, label, -rawWidth/2, 0, PhoneTheme.textPrimary(), PhoneTheme.isDark()); 
                ctx.method_51448().method_22909(); 
            }
            
            ctx.method_51448().method_22909(); // End of icon scale Matrix
            
            // Badge, scaled like its icon
            int notifCount = 0; for (PhoneState.PhoneNotification n : state.notifications) { if (!n.read && (n.appName.equals(app.displayName) || n.appName.equals(app.getDisplayName()))) notifCount++; } 
            if (notifCount > 0) { 
                 ctx.method_51448().method_22903();
                 ctx.method_51448().method_46416(relX + APP_ICON_SIZE/2f, relY + APP_ICON_SIZE/2f, 0);
                 ctx.method_51448().method_22905(scale, scale, 1f);
                 ctx.method_51448().method_46416(-(relX + APP_ICON_SIZE/2f), -(relY + APP_ICON_SIZE/2f), 0);
                 ModernRenderer.drawNotificationBadge(ctx, this.field_22793, (int)(relX + APP_ICON_SIZE - 6), relY - 6, notifCount); 
                 ctx.method_51448().method_22909();
            }
        }}
        // The Done pill spans local x 138..188 and y 60..78 (the grid top of 130 minus 70), the
        // same box that overHomeDone tests.
        if (homeEditing) { ModernRenderer.drawRoundedRect(ctx, x + w - 58, y - 70, 50, 18, 9, 0xE62C3445); ctx.method_25300(this.field_22793, LanguageUtil.isEnglish() ? "Done" : "Terminé", x + w - 33, y - 65, 0xffffffff); }
        if (homeDragging && homePressedApp != null) { AppType ghost = appType(homePressedApp); if (ghost != null) { ctx.method_51448().method_22903(); ctx.method_51448().method_46416(0, 0, 400f); renderAppIcon(ctx, ghost, homePointerX - APP_ICON_SIZE/2, homePointerY - APP_ICON_SIZE/2, APP_ICON_SIZE, true); ctx.method_51448().method_22909(); } }
    }

    /**
     * The texture path comes from the lower-cased enum name, so ARENA_MY_ARENAS loads
     * textures/phone/icons/arena_my_arenas.png. Blending and an opaque white shader colour are set
     * before drawing.
     */
    private void renderAppIcon(class_332 ctx, AppType app, int x, int y, int size, boolean hover) {
        class_2960 icon = class_2960.method_60655(
                "velneza",
                "textures/phone/icons/" + app.name().toLowerCase(Locale.ROOT) + ".png");

        RenderSystem.enableBlend();
        RenderSystem.defaultBlendFunc();
        RenderSystem.setShaderColor(1f, 1f, 1f, 1f);
        ctx.method_25290(icon, x, y, 0, 0, size, size, size, size);
        
        // SMS fermés : voile sombre translucide sur l'icône
        if (app == AppType.SMS && !PhoneSocialClient.get().isSmsOpen()) {
             ModernRenderer.drawRoundedRect(ctx, x, y, size, size, 7, 0xAA111827);
        }

        if (hover) ModernRenderer.drawRoundedRect(ctx, x, y, size, size, 7, 0x30FFFFFF);
    }


    /**
     * Four fixed slots sit inside a glass bar inset 8 units from each side, with integer spacing
     * (176 - 136) / 5 = 8. The slots fall at local x 20, 62, 104 and 146, and the icons at y 334
     * when the dock is drawn at y + h - 55 on the 355-unit glass. homeHit repeats these numbers.
     */
    private void renderDock(class_332 ctx, int x, int y, int w, int mx, int my, boolean clicked) {
        int dockW = w - 16;
        int dockH = 50;
        int dx = x + 8;
        int dy = y - 4;
        ModernRenderer.drawShadow(ctx, dx, dy, dockW, dockH, 6, ModernRenderer.addAlpha(0x000000, 96));
        ModernRenderer.drawGlassDock(ctx, dx, dy, dockW, dockH);

        List<String> ids = PhoneHomeLayoutManager.get().dock();
        int spacing = (dockW - (APP_ICON_SIZE * 4)) / 5;
        int startX = dx + spacing;
        for (int i = 0; i < 4; i++) {
            AppType app = i < ids.size() ? appType(ids.get(i)) : null;
            int itemX = startX + i * (APP_ICON_SIZE + spacing);
            int itemY = dy + (dockH - APP_ICON_SIZE) / 2;
            if (app == null) { if (homeEditing) renderHomeEmptySlot(ctx, itemX, itemY); continue; }
            boolean hover = mx >= itemX && mx <= itemX + APP_ICON_SIZE && my >= itemY && my <= itemY + APP_ICON_SIZE;
            if (!homeDragging || !app.name().equals(homePressedApp)) renderAppIcon(ctx, app, itemX, itemY, APP_ICON_SIZE, hover);
            int notifCount = 0; for (PhoneState.PhoneNotification n : PhoneDataManager.getState().notifications) if (!n.read && (n.appName.equals(app.displayName) || n.appName.equals(app.getDisplayName()))) notifCount++;
            if (notifCount > 0) ModernRenderer.drawNotificationBadge(ctx, this.field_22793, itemX + APP_ICON_SIZE - 6, itemY - 6, notifCount);
        }
    }
    
    /**
     * Dots brighten as the animated position nears them: visualIndex = pageX / w, and brightness =
     * 1 - distance, never below 0.3. Halfway between pages 0 and 1, both dots sit at 0.5. Nothing
     * is drawn for a single page.
     */
    private void renderPageIndicator(class_332 ctx, int x, int y, int w) {
        int pageCount = PhoneHomeLayoutManager.get().pageCount();
        if (pageCount <= 1) return;
        float pageX = animator.getValue("home_page_x", 0f);
        float visualIndex = pageX / w;
        int dotSize = 6;
        int dotSpacing = 8;
        int totalW = pageCount * dotSize + (pageCount - 1) * dotSpacing;
        int cx = x + (w - totalW) / 2;
        for (int i = 0; i < pageCount; i++) {
            int dx = cx + i * (dotSize + dotSpacing);
            float dist = Math.abs(i - visualIndex);
            float bright = Math.max(0.3f, 1.0f - Math.min(1.0f, dist));
            int color = ModernRenderer.addAlpha(PhoneTheme.textPrimary(), (int)(bright * 255));
            ModernRenderer.drawCircle(ctx, dx + dotSize/2, y + dotSize/2, dotSize/2, color);
        }
    }

    /**
     * Turns a stored id back into an enum constant. Null, blank or unknown ids give null, which
     * callers treat as an empty slot.
     */
    private static AppType appType(String id) { if (id == null || id.isBlank()) return null; try { return AppType.valueOf(id); } catch (IllegalArgumentException ignored) { return null; } }
    private void renderHomeEmptySlot(class_332 ctx, int x, int y) { ModernRenderer.drawRoundedRect(ctx, x, y, APP_ICON_SIZE, APP_ICON_SIZE, 8, 0x244F6075); ctx.method_25300(this.field_22793, "+", x + APP_ICON_SIZE/2, y + 12, 0x708FA4BC); }
    /**
     * Turns pages while an icon is dragged against a side. The pointer must stay within 16 units
     * of the phone's left or right edge for 500 ms, and the timer restarts after each turn, so
     * holding keeps moving one page every 500 ms. Moving to the other side restarts the wait.
     * Pages stop at index 15, and ensurePage is called for the target page before switching.
     */
    private void updateHomeEdgePage(int localX, int pageW) {
        int dir = localX < 16 ? -1 : localX > PHONE_W - 16 ? 1 : 0; if (dir == 0) { homeEdgeDirection = 0; homeEdgeSince = 0; return; }
        long now = System.currentTimeMillis(); if (dir != homeEdgeDirection) { homeEdgeDirection = dir; homeEdgeSince = now; return; }
        if (now - homeEdgeSince < 500L) return; int next = currentPage + dir; if (next < 0 || next >= 16) return;
        PhoneHomeLayoutManager.get().ensurePage(next); currentPage = next; animator.animateTo("home_page_x", currentPage * pageW, 0f); homeEdgeSince = now;
    }
    /**
     * Maps a local point to a grid slot on the current page or to a dock slot, rebuilding the
     * layout of renderHomeScreen from literals: grid top at 140, columns at 15.2 + 45.2 × column,
     * rows 66 apart, and dock icons at y 334. It returns null when the point hits no slot.
     */
    private HomeHit homeHit(double lx, double ly) {
        int sx = SCREEN_PADDING, sy = SCREEN_PADDING + 26, sw = PHONE_W - SCREEN_PADDING * 2;
        int gy = sy + 100, startY = gy + 10; float spacing = (sw - APP_ICON_SIZE * 4) / 5f, startX = sx + spacing;
        List<String> page = PhoneHomeLayoutManager.get().page(currentPage);
        for (int s = 0; s < 8; s++) { int x = (int)(startX + (s % 4) * (APP_ICON_SIZE + spacing)), y = startY + (s / 4) * 66; if (lx >= x && lx <= x + APP_ICON_SIZE && ly >= y && ly <= y + APP_ICON_SIZE) return new HomeHit(s < page.size() ? page.get(s) : null, false, currentPage, s, x + APP_ICON_SIZE/2, y + APP_ICON_SIZE/2); }
        int dw = sw - 16, dx = sx + 8, dy = 326, dsp = (dw - APP_ICON_SIZE*4)/5, dstart = dx + dsp; List<String> dock = PhoneHomeLayoutManager.get().dock();
        for (int s = 0; s < 4; s++) { int x = dstart + s * (APP_ICON_SIZE + dsp), y = dy + 8; if (lx >= x && lx <= x + APP_ICON_SIZE && ly >= y && ly <= y + APP_ICON_SIZE) return new HomeHit(s < dock.size() ? dock.get(s) : null, true, 0, s, x + APP_ICON_SIZE/2, y + APP_ICON_SIZE/2); }
        return null;
    }
    private boolean overHomeDone(double lx, double ly) { int sx = SCREEN_PADDING, sy = SCREEN_PADDING + 26 + 100, sw = PHONE_W - SCREEN_PADDING * 2; return lx >= sx + sw - 58 && lx <= sx + sw - 8 && ly >= sy - 70 && ly <= sy - 52; }
    /**
     * Leaves edit mode and drops the press, drag and edge-paging state in one step.
     */
    private void finishHomeEditing() { homeEditing = false; homeDragging = false; homePressedApp = null; homeEdgeDirection = 0; homeEdgeSince = 0; }
    /**
     * app is the stored id, or null for an empty slot. page is 0 for dock hits, and
     * centerX/centerY is the slot centre in local units.
     */
    private record HomeHit(String app, boolean dock, int page, int slot, int centerX, int centerY) {}

    /**
     * Paints an opaque backing over the content area, calls ensureAppInitialized so that an app
     * field set back to null elsewhere is rebuilt before use, and hands the app the area below a
     * 23-unit top strip. The four arena entries share one instance.
     */
    private void renderRunningApp(class_332 ctx, int x, int y, int w, int h, int mx, int my, boolean clicked) {
        int contentY = y + 23;
        int contentH = h - 23;
        
        // Background for app area to prevent transparency issues
        ctx.method_25294(x, contentY, x + w, contentY + contentH, -16777216); 
        
        int localMx = mx;
        int localMy = my;
        
        // The clip depth before the app draws. Any clip the app pushes and does not pop is popped
        // below, so it does not carry into the status bar or the overlays.
        int appInitialDepth = scissorStackDepth;

        if (currentApp != null) {
            ensureAppInitialized(currentApp);
            switch (currentApp) {
                case SETTINGS -> settingsApp.render(ctx, this.field_22793, x, contentY, w, contentH, localMx, localMy, clicked);
                case ONYX -> onyxApp.render(ctx, this.field_22793, x, contentY, w, contentH, localMx, localMy, clicked);
                case WIKI -> wikiApp.render(ctx, this.field_22793, x, contentY, w, contentH, localMx, localMy, clicked);
                case GALLERY -> galleryApp.render(ctx, this.field_22793, x, contentY, w, contentH, localMx, localMy, clicked);
                case SMS -> smsApp.render(ctx, this.field_22793, x, contentY, w, contentH, localMx, localMy, clicked);
                case PHONE -> phoneApp.render(ctx, this.field_22793, x, contentY, w, contentH, localMx, localMy, clicked);
                case MAIL -> mailApp.render(ctx, this.field_22793, x, contentY, w, contentH, localMx, localMy, clicked);
                case MUSIC -> musicApp.render(ctx, this.field_22793, x, contentY, w, contentH, localMx, localMy, clicked);
                case NOTES -> notesApp.render(ctx, this.field_22793, x, contentY, w, contentH, localMx, localMy, clicked);
                case CALENDAR -> calendarApp.render(ctx, this.field_22793, x, contentY, w, contentH, localMx, localMy, clicked);
                case MAPS -> mapsApp.render(ctx, this.field_22793, x, contentY, w, contentH, localMx, localMy, clicked);
                case SCHOOL -> schoolApp.render(ctx, this.field_22793, x, contentY, w, contentH, localMx, localMy, clicked);
                case TWITTER -> xApp.render(ctx, this.field_22793, x, contentY, w, contentH, localMx, localMy, clicked);
                case CRYPTO -> pokeCryptoApp.renderPhone(ctx, this.field_22793, x, contentY, w, contentH, localMx, localMy, clicked);
                case PORTAL_TEAMS -> portalTeamsApp.render(ctx, this.field_22793, x, contentY, w, contentH, localMx, localMy, clicked);
                case POKE_APPS -> pokeAppsApp.render(ctx, this.field_22793, x, contentY, w, contentH, localMx, localMy, clicked);
                case COMMUNITY -> communityApp.render(ctx, this.field_22793, x, contentY, w, contentH, localMx, localMy, clicked);
                case DONJONS_HELPER -> donjonsHelperApp.render(ctx, this.field_22793, x, contentY, w, contentH, localMx, localMy, clicked);
                case SIGNAL_DETECTOR -> signalDetectorApp.render(ctx, this.field_22793, x, contentY, w, contentH, localMx, localMy, clicked);
                case ARENAS_STRUCTURES, ARENA_OFFICIAL, ARENA_COMMUNITY, ARENA_MY_ARENAS -> arenasStructuresApp.render(ctx, this.field_22793, x, contentY, w, contentH, localMx, localMy, clicked);
                case SHINY_HUNT -> shinyHuntApp.render(ctx, this.field_22793, x, contentY, w, contentH, localMx, localMy, clicked);
                default -> ctx.method_25294(x, contentY, x + w, contentY + contentH, 0xAA000000);
            }
        }
        
        // Restore if leftover
        while(scissorStackDepth > appInitialDepth) disableScissorSafe(ctx);

        // Draw Status Bar LAST to always be on top, but only if fully open
        float t = animator.getValue("app_transition", 0);
        // The status bar is drawn over the app only in APP_RUNNING, once the zoom has reached 95%
        // progress.
        boolean isFullOpen = (currentMode == ScreenMode.APP_RUNNING) && (t >= 0.95f);

        if (isFullOpen) {
             renderStatusBar(ctx, x, y, w);
        }

        // Checks achievements / unlocks
        checkAppUnlocks();
    }

    /**
     * Unlocks MUSIC when the player holds cheeser_chip and PORTAL_TEAMS when they hold teams_chip,
     * but only when a status entry exists and is still locked. renderRunningApp calls this every
     * frame, and a save is queued only when something changed.
     */
    private void checkAppUnlocks() {
        PhoneState state = PhoneDataManager.getState();
        ItemManager im = ItemManager.get();
        boolean changed = false;
        if (state.appStates.containsKey("MUSIC") && !state.appStates.get("MUSIC").unlocked && im.hasItem("cheeser_chip")) {
            state.appStates.get("MUSIC").unlocked = true;
            changed = true;
        }
        if (state.appStates.containsKey("PORTAL_TEAMS") && !state.appStates.get("PORTAL_TEAMS").unlocked && im.hasItem("teams_chip")) {
            state.appStates.get("PORTAL_TEAMS").unlocked = true;
            changed = true;
        }
        if (changed) PhoneDataManager.saveAsync();
    }

    /**
     * In any app mode the wheel goes to the open app, mostly as a change of 40 units per notch:
     * verticalAmount 1 lowers the offset by 40. WIKI and PORTAL_TEAMS receive the raw amount,
     * SCHOOL the scaled speed, and MAPS the amount plus the pointer in local units. On HOME the
     * wheel is swallowed.
     */
    @Override
    public boolean method_25401(double mouseX, double mouseY, double horizontalAmount, double verticalAmount) {
        if (currentMode == ScreenMode.APP_RUNNING || currentMode == ScreenMode.APP_OPENING || currentMode == ScreenMode.APP_CLOSING) {
            float speed = (float) (verticalAmount * 40); // Scroll speed
            if (currentApp == AppType.ONYX) {
                onyxApp.setScrollOffset(onyxApp.getScrollOffset() - speed);
                return true;
            }
            if (currentApp == AppType.WIKI) {
                 wikiApp.mouseScrolled(verticalAmount);
                 return true;
            }
            if (currentApp == AppType.SETTINGS) {
                settingsApp.setScrollOffset(settingsApp.getScrollOffset() - speed);
                return true;
            }
            if (currentApp == AppType.PHONE) {
                phoneApp.setScrollOffset(phoneApp.getScrollOffset() - speed);
                return true;
            }
            if (currentApp == AppType.MAIL) {
                mailApp.setScrollOffset(mailApp.getScrollOffset() - speed);
                return true;
            }
            if (currentApp == AppType.TWITTER) {
                // While a modal is open, the wheel is consumed without scrolling the content
                // underneath.
                if (xApp.hasModalOpen()) return true;
                xApp.setScrollOffset(xApp.getScrollOffset() - speed);
                return true;
            }
            if (currentApp == AppType.NOTES) {
                notesApp.setScrollOffset(notesApp.getScrollOffset() - speed);
                return true;
            }
            if (currentApp == AppType.CALENDAR) {
                calendarApp.setScrollOffset(calendarApp.getScrollOffset() - speed);
                return true;
            }
            if (currentApp == AppType.SMS) {
                smsApp.setScrollOffset(smsApp.getScrollOffset() - speed);
                return true;
            }
            if (currentApp == AppType.GALLERY) {
                galleryApp.setScrollOffset(galleryApp.getScrollOffset() - speed);
                return true;
            }
            if (currentApp == AppType.COMMUNITY && communityApp != null) {
                communityApp.setScrollOffset(communityApp.getScrollOffset() - speed);
                return true;
            }
            if (currentApp == AppType.MUSIC) {
                musicApp.setScrollOffset(musicApp.getScrollOffset() - speed);
                return true;
            }
            if (currentApp == AppType.SCHOOL) {
                schoolApp.mouseScrolled(speed);
                return true;
            }
            if (currentApp == AppType.SHINY_HUNT && shinyHuntApp != null) {
                shinyHuntApp.setScrollOffset(shinyHuntApp.getScrollOffset() - speed);
                return true;
            }
            if (currentApp == AppType.CRYPTO) {
                pokeCryptoApp.setScrollOffset(pokeCryptoApp.getScrollOffset() - speed);
                return true;
            }
            if (currentApp == AppType.POKE_APPS) {
                pokeAppsApp.setScrollOffset(pokeAppsApp.getScrollOffset() - speed);
                return true;
            }
            if (currentApp == AppType.PORTAL_TEAMS) {
                portalTeamsApp.onMouseScroll(verticalAmount);
                return true;
            }
            if (currentApp == AppType.MAPS) {
                // A non-positive or tiny last scale falls back to 1, so the division cannot blow
                // up before the first frame has set it.
                float scaleValue = lastScale > 0.001f ? lastScale : 1f;
                int localMx = (int) Math.round((mouseX - lastCenterX) / scaleValue + PHONE_W / 2.0);
                int localMy = (int) Math.round((mouseY - lastCenterY) / scaleValue + PHONE_H / 2.0);
                mapsApp.mouseScrolled(verticalAmount, localMx, localMy);
                return true;
            }
            if (currentApp == AppType.ARENAS_STRUCTURES) {
                arenasStructuresApp.setScrollOffset(arenasStructuresApp.getScrollOffset() - speed);
                return true;
            }
            if (currentApp == AppType.ARENA_OFFICIAL) {
                arenasStructuresApp.setScrollOffset(arenasStructuresApp.getScrollOffset() - speed);
                return true;
            }
            if (currentApp == AppType.ARENA_COMMUNITY) {
                arenasStructuresApp.setScrollOffset(arenasStructuresApp.getScrollOffset() - speed);
                return true;
            }
            if (currentApp == AppType.ARENA_MY_ARENAS) {
                arenasStructuresApp.setScrollOffset(arenasStructuresApp.getScrollOffset() - speed);
                return true;
            }
        }
        if (currentMode == ScreenMode.HOME) return true;
        return super.method_25401(mouseX, mouseY, horizontalAmount, verticalAmount);
    }

    /**
     * A panel is drawn while it is flagged visible or while its offset is still above 0.5, so it
     * keeps drawing as it slides closed.
     */
    private void renderOverlays(class_332 ctx, int x, int y, int w, int h, int mx, int my, boolean clicked) {
        if (controlCenterVisible || controlCenterOffset > 0.5f) {
            renderControlCenter(ctx, x, y, w, h);
        }
        if (notificationCenterVisible || notificationCenterOffset > 0.5f) {
            // Push notification center in from the top like iOS.
            renderNotificationCenter(ctx, x, y, w, h, mx, my, clicked);
        }
    }

    /**
     * The panel slides down from above the glass: its top is y - 200 + offset, so offset 0 hides
     * it and 200 brings its top to the top of the glass. Two toggle tiles sit 10 units down, and
     * the brightness and volume bars at 70 and 120, the same bands that method_25402 tests.
     */
    private void renderControlCenter(class_332 ctx, int x, int y, int w, int h) {
        int centerHeight = Math.min(CONTROL_CENTER_HEIGHT, h);
        int centerY = y - centerHeight + Math.round(Math.min(centerHeight, controlCenterOffset));
        
        // Blurred Background Overlay
        ModernRenderer.drawBlurredBackground(ctx, x, centerY, w, centerHeight);

        // Grabber
        ModernRenderer.drawRoundedRect(ctx, x + w/2 - 20, centerY + 4, 40, 3, 2, 0x88FFFFFF);

        PhoneState state = PhoneDataManager.getState();
        int mw = (w - 30) / 2; // Module Width
        int mh = 50; // Module Height
        int gap = 10;
        
        // Draw Modules
        // Row 1
        renderCCModule(ctx, x + 10, centerY + 10, mw, mh, "VelneZa", "◉", SessionManager.isValidated());
        renderCCModule(ctx, x + 10 + mw + gap, centerY + 10, mw, mh, "DND", "☾", state.doNotDisturbEnabled);
        
        // Sliders
        renderCCSlider(ctx, x + 10, centerY + 70, w - 20, true, "☀", state.brightness);
        renderCCSlider(ctx, x + 10, centerY + 120, w - 20, false, "🔊", state.volume);
    }

    /**
     * Draws one tile. On a pending click inside it, the tile calls handleCCModuleClick with the
     * opposite of its current state and then uses up the click.
     */
    private void renderCCModule(class_332 ctx, int x, int y, int w, int h, String label, String icon, boolean active) {
        int bg = active ? ModernRenderer.addAlpha(PhoneTheme.accent(), 204) : ModernRenderer.addAlpha(PhoneTheme.bgTertiary(), 204);
        ModernRenderer.drawGlassRect(ctx, x, y, w, h, 12, bg);
        
        ctx.method_51433(this.field_22793, icon, x + 10, y + 10, 0xFFFFFFFF, false);
        ctx.method_51433(this.field_22793, label, x + 10, y + h - 18, 0xFFFFFFFF, false);
        boolean clicked = mouseX >= x && mouseX <= x + w && mouseY >= y && mouseY <= y + h && clickPending;
        if (clicked) {
            handleCCModuleClick(label, !active);
            clickPending = false;
        }
    }

    /**
     * Maps the click position along the bar to 0..100, so a click at the middle of the bar gives
     * 50. The value is stored on PhoneState, a save is queued, and the click is used up.
     */
    private void renderCCSlider(class_332 ctx, int x, int y, int w, boolean bright, String icon, int val) {
        int h = 40;
        ModernRenderer.drawGlassRect(ctx, x, y, w, h, 12, ModernRenderer.addAlpha(PhoneTheme.bgTertiary(), 204));
        
        // Icon
        ctx.method_51433(this.field_22793, icon, x + 10, y + (h - 8) / 2, 0xFFFFFFFF, false);
        
        // Value Text
        String pct = val + "%";
        int pw = this.field_22793.method_1727(pct);
        ctx.method_51433(this.field_22793, pct, x + w - 10 - pw, y + 7, 0xFFCBD5E1, false);

        // Slider Bar
        int bx = x + 30;
        int bw = w - 40;
        int by = y + h / 2 - 2;
        ModernRenderer.drawProgressBar(ctx, bx, by, bw, 4, val / 100f, PhoneTheme.accent(), PhoneTheme.separator());
        
        // Interaction
        if (clickPending && mouseX >= bx && mouseX <= bx + bw && mouseY >= y && mouseY <= y + h) {
            int next = class_3532.method_15340((int) Math.round((mouseX - bx) * 100.0 / bw), 0, 100);
            if (bright) PhoneDataManager.getState().brightness = next;
            else PhoneDataManager.getState().volume = next;
            PhoneDataManager.saveAsync();
            clickPending = false;
        }
    }

    /**
     * VelneZa returns before saving, since its tile only shows the session state. DND informs
     * the ringtone manager before the save; any other label only saves.
     */
    private void handleCCModuleClick(String label, boolean active) {
        PhoneState state = PhoneDataManager.getState();
        switch (label) {
            case "DND" -> {
                state.doNotDisturbEnabled = active;
                PhoneRingtoneManager.get().onDoNotDisturbChanged(active);
            }
            case "VelneZa" -> {
                // Active status reflects the validated VelneZa session. Keep the badge read-only.
                return;
            }
            default -> {
            }
        }
        PhoneDataManager.saveAsync();
    }

    /**
     * The panel is half the glass height, 177 units, and slides down like the control centre.
     * Cards are 60 high, placed 68 units apart, and stop once the next card would pass 60 units
     * above the panel bottom. Only notifications with action open_sms_thread and a non-blank
     * target react: hover underlines the message, and a tap marks it read, prepares the SMS
     * thread, closes the panel, saves and opens SMS.
     */
    private void renderNotificationCenter(class_332 ctx, int x, int y, int w, int h, int mx, int my, boolean clicked) {
        int centerHeight = h / 2;
        int centerY = y - centerHeight + Math.round(Math.min(centerHeight, notificationCenterOffset));

        ModernRenderer.drawBlurredBackground(ctx, x, centerY, w, centerHeight);
        
        PhoneState state = PhoneDataManager.getState();
        if (!state.notifications.isEmpty()) {
            int ny = centerY + 10;
            for (PhoneState.PhoneNotification n : state.notifications) {
                if (ny > centerY + centerHeight - 60) break;
                ModernRenderer.drawModernCard(ctx, x + 10, ny, w - 20, 60, 0xDD);
                ctx.method_51433(this.field_22793, n.icon, x + 20, ny + 10, 0xFFFFFFFF, false);
                ctx.method_51433(this.field_22793, n.appName, x + 40, ny + 10, PhoneTheme.textPrimary(), false);
                ctx.method_51433(this.field_22793, n.message, x + 40, ny + 25, PhoneTheme.textSecondary(), false);
                boolean actionable = "open_sms_thread".equals(n.actionType) && n.actionTarget != null && !n.actionTarget.isBlank();
                boolean hot = actionable && mx >= x + 38 && mx <= x + w - 14 && my >= ny + 5 && my <= ny + 42;
                if (hot) ctx.method_25294(x + 38, ny + 20, x + 40 + this.field_22793.method_1727(n.message), ny + 21, 0xFF38BDF8);
                if (clicked && hot) {
                    n.read = true;
                    SMSApp.prepareThread(n.actionTarget, n.actionPeerUuid, n.message);
                    notificationCenterVisible = false;
                    notificationCenterOffset = 0f;
                    PhoneDataManager.saveAsync();
                    openApp(AppType.SMS);
                    return;
                }
                ny += 68;
            }
        } else {
            String empty = "No Notifications";
            int ew = this.field_22793.method_1727(empty);
            ctx.method_51433(this.field_22793, empty, x + (w - ew) / 2, centerY + centerHeight / 2, PhoneTheme.textSecondary(), false);
        }
    }

    private void renderAppSwitcher(class_332 ctx, int x, int y, int w, int h) {
        ctx.method_25294(x, y, x+w, y+h, ModernRenderer.addAlpha(0xFF000000, 240)); // Dark dim
        
        String msg = "App Switcher (Coming Soon)";
        int mw = this.field_22793.method_1727(msg);
        ctx.method_51433(this.field_22793, msg, x + (w-mw)/2, y + h/2, PhoneTheme.textPrimary(), false);
    }

    /**
     * The bar is 80 × 3 at local (60, 388). Its hit box adds 4 units above and 6 below, plus the
     * whole strip from y 386 down. A pending click there closes the app in APP_RUNNING or
     * APP_OPENING unless the wiki refuses to close, and in both cases the click is used up.
     */
    private void renderHomeIndicator(class_332 ctx, int x, int y, int mx, int my) {
        int barW = 80;
        int barH = 3;
        int barX = x + (PHONE_W - barW) / 2;
        int barY = y + PHONE_H - 12;
        
        // Interaction Zone: Bottom edge
        // Generous hitbox since the handle is thin
        boolean inBar = (mx >= barX && mx <= barX + barW && my >= barY - 4 && my <= barY + barH + 6);
        inBar = inBar || (my >= y + PHONE_H - 14);
        
        ModernRenderer.drawRoundedRect(ctx, barX, barY, barW, barH, barH/2, inBar ? 0xFFFFFFFF : ModernRenderer.addAlpha(0xFFFFFFFF, 170));
        
        // Handle Click -> Close App
        if (inBar && clickPending && (currentMode == ScreenMode.APP_RUNNING || currentMode == ScreenMode.APP_OPENING)) {
             if (currentApp == AppType.WIKI && wikiApp != null && !wikiApp.canClose()) {
                 clickPending = false;
                 return;
             }
             closeApp();
             clickPending = false;
        }
    }

    /**
     * The order matters: unfinished setup comes first, then a pending admin reset, then the PIN
     * page when a PIN is enabled and either alwaysLock is on or the session is not yet unlocked;
     * otherwise the phone goes straight to HOME.
     */
    private void transitionToNextMode() {
        PhoneState state = PhoneDataManager.getState();
        if (!state.isSetupComplete) {
            currentMode = ScreenMode.SETUP;
        } else if (PhoneSecurity.requiresAdminResetEnrollment(state)) {
            currentMode = ScreenMode.PIN_RECOVERY;
        } else if (state.pinEnabled && (state.alwaysLock || !PhoneDataManager.isSessionUnlocked)) {
            currentMode = ScreenMode.PIN_ENTRY;
        } else {
            currentMode = ScreenMode.HOME;
        }
    }

    /**
     * Clears the PIN buffers and the error time first. Only if the reset needs a new PIN does it
     * stop music, gallery and Poké-Snap video audio, drop the open app, close both panels and
     * switch to PIN_RECOVERY.
     */
    public void onAdminPinReset() {
        enteredPin = "";
        pinErrorStartTime = 0L;
        setupNumber = "";
        if (!PhoneSecurity.requiresAdminResetEnrollment(PhoneDataManager.getState())) return;
        // Release running apps and audio before forcing the recovery page.
        if (musicApp != null) musicApp.onClose();
        if (galleryApp != null) galleryApp.onClose();
        PhoneSocialClient.get().stopXVideoAudio();
        currentApp = null;
        currentMode = ScreenMode.PIN_RECOVERY;
        homeLabelsVisible = true;
        controlCenterVisible = false;
        notificationCenterVisible = false;
        controlCenterOffset = 0f;
        notificationCenterOffset = 0f;
        clickPending = false;
    }

    /**
     * Disposes the Poké-Snap app and sets its field to null, so ensureAppInitialized builds a
     * fresh one next time. If that app was open, the phone returns to HOME.
     */
    public void onPokeSnapUnavailable() {
        if (xApp != null) {
            xApp.dispose();
            xApp = null;
        }
        if (currentApp == AppType.TWITTER) {
            currentApp = null;
            currentMode = ScreenMode.HOME;
            homeLabelsVisible = true;
            clickPending = false;
        }
    }

    /**
     * Works like onPokeSnapUnavailable for SMS, but it only switches to HOME from an app mode and
     * also tells the player in chat.
     */
    public void onSmsUnavailable() {
        if (smsApp != null) { smsApp.dispose(); smsApp = null; }
        if (currentApp == AppType.SMS) {
            currentApp = null;
            if (currentMode == ScreenMode.APP_RUNNING || currentMode == ScreenMode.APP_OPENING || currentMode == ScreenMode.APP_CLOSING) currentMode = ScreenMode.HOME;
            homeLabelsVisible = true;
            clickPending = false;
            if (field_22787 != null && field_22787.field_1724 != null) field_22787.field_1724.method_7353(class_2561.method_43470(LanguageUtil.isEnglish() ? "§eSMS is temporarily unavailable." : "§eLes SMS sont temporairement indisponibles."), false);
        }
    }

    public void onGlobalPhoneReset() {
        // Closing the screen releases the app resources.
        if (field_22787 != null) method_25419();
    }

    /**
     * Refuses to open, with a chat message when a player exists, if SMS or Poké-Snap are closed by
     * the social client or the app's status says it is not installed or not unlocked; an app with
     * no status entry is allowed. Otherwise it sets APP_OPENING and animates app_transition from 0
     * to 1, and method_25394 switches to APP_RUNNING when that value rests.
     */
    public void openApp(AppType app) {
        if (app == AppType.SMS && !PhoneSocialClient.get().isSmsOpen()) {
            String reason = PhoneSocialClient.get().smsClosedReason();
            if (field_22787 != null && field_22787.field_1724 != null) {
                field_22787.field_1724.method_7353(class_2561.method_43470((LanguageUtil.isEnglish() ? "§eSMS is temporarily unavailable." : "§eLes SMS sont temporairement indisponibles.") + (reason.isBlank() ? "" : " §7— " + reason)), false);
            }
            return;
        }
        if (app == AppType.TWITTER && !PhoneSocialClient.get().isPokeSnapOpen()) {
            if (field_22787 != null && field_22787.field_1724 != null) {
                String reason = PhoneSocialClient.get().pokeSnapClosedReason();
                field_22787.field_1724.method_7353(class_2561.method_43470((LanguageUtil.isEnglish() ? "§ePoké-Snap is temporarily unavailable." + (reason.isBlank() ? "" : " §7(" + reason + ")") : "§ePoké-Snap est temporairement indisponible." + (reason.isBlank() ? "" : " §7(" + reason + ")"))), false);
            }
            return;
        }
        PhoneState.AppStatus status = PhoneDataManager
                .getState().appStates.get(app.name());

        if (status != null && (!status.installed || !status.unlocked)) {
            if (field_22787 != null && field_22787.field_1724 != null) {
                field_22787.field_1724.method_7353(class_2561.method_43470(LanguageUtil.isEnglish()
                        ? "§cThis application is not installed or unlocked."
                        : "§cCette application n'est pas installée ou déverrouillée."), false);
            }
            return; // Stop open !
        }

        // Fermer la galerie si on ouvre une autre app
        if (currentApp == AppType.GALLERY && app != AppType.GALLERY && galleryApp != null) {
            galleryApp.onClose();
        }

        // Launching an app ends edit mode and hides the grid labels while the app zooms in.
        homeLabelsVisible = false; homeEditing = false; 
        ensureAppInitialized(app);
        
        currentApp = app;
        currentMode = ScreenMode.APP_OPENING;
        clickPending = false;
        
        if (app == AppType.CRYPTO) {
            ItemBackendClient.get().fetchWallet();
            ItemBackendClient.get().fetchMarket("24h");
            ItemBackendClient.get().fetchHistory();
        }

        // Init Val
        animator.setValue("app_transition", 0f);
        
        // Target Val & Speed
        animator.animateTo("app_transition", 1f, 1.0f);
    }

    /**
     * Creates each app only on first need. For the three arena filters, the shared instance also
     * gets applyLegacyFilter on every call, and renderRunningApp calls this every frame, so the
     * filter is reapplied on each frame that view is open. ARENAS_STRUCTURES itself applies no
     * filter.
     */
    private void ensureAppInitialized(AppType app) {
        switch (app) {
            case SETTINGS -> { if(settingsApp==null) settingsApp = new SettingsApp(); }
            case ONYX -> { if(onyxApp==null) onyxApp = new OnyxApp(); }
            case WIKI -> { if(wikiApp==null) wikiApp = new WikiApp(); }
            case GALLERY -> { if(galleryApp==null) galleryApp = new GalleryApp(); }
            case SMS -> { if(smsApp==null) smsApp = new SMSApp(); }
            case PHONE -> { if(phoneApp==null) phoneApp = new PhoneApp(); }
            case MAIL -> { if(mailApp==null) mailApp = new MailApp(); }
            case MUSIC -> { if(musicApp==null) musicApp = new MusicApp(); }
            case NOTES -> { if(notesApp==null) notesApp = new NotesApp(); }
            case CALENDAR -> { if(calendarApp==null) calendarApp = new CalendarApp(); }
            case MAPS -> { if(mapsApp==null) mapsApp = new MapsApp(); }
            case SCHOOL -> { if(schoolApp==null) schoolApp = new SchoolApp(); }
            case TWITTER -> { if(xApp==null) xApp = new XApp(); }
            case CRYPTO -> { if(pokeCryptoApp==null) pokeCryptoApp = new PokeCryptoApp(); }
            case PORTAL_TEAMS -> { if(portalTeamsApp==null) portalTeamsApp = new PortalTeamsApp(); }
            case POKE_APPS -> { if(pokeAppsApp==null) pokeAppsApp = new PokeAppsApp(); }
            case COMMUNITY -> { if(communityApp==null) communityApp = new CommunityApp(); }
            case DONJONS_HELPER -> { if(donjonsHelperApp==null) donjonsHelperApp = new DonjonsHelperApp(); }
            case SIGNAL_DETECTOR -> { if(signalDetectorApp==null) signalDetectorApp = new SignalDetectorApp(); }
            case ARENAS_STRUCTURES, ARENA_OFFICIAL, ARENA_COMMUNITY, ARENA_MY_ARENAS -> {
                if(arenasStructuresApp==null) arenasStructuresApp = new ArenasStructuresApp();
                if (app != AppType.ARENAS_STRUCTURES) arenasStructuresApp.applyLegacyFilter(app);
            }
            case SHINY_HUNT -> { if(shinyHuntApp==null) shinyHuntApp = new ShinyHuntApp(); }
        }
    }

    /**
     * Starts the shrink: app_transition animates from 1 to 0, and method_25394 switches to HOME,
     * clears currentApp and resets the value once it rests. The gallery is closed at once, not at
     * the end of the animation.
     */
    private void closeApp() {
        if (currentApp == AppType.GALLERY && galleryApp != null) {
            galleryApp.onClose();
        }
        
        currentMode = ScreenMode.APP_CLOSING;
        // animation: 1 -> 0 (Shrink)
        animator.animateTo("app_transition", 0f, 1.2f); 
        clickPending = false;
    }

    /**
     * Converts a screen point with the transform saved in the last frame. phoneLocalX and
     * phoneLocalY pass the centre for the axis they do not need.
     */
    private PhoneSystemGesturePolicy.Point phoneLocal(double screenX, double screenY) {
        return PhoneSystemGesturePolicy.toLocal(screenX, screenY, lastCenterX, lastCenterY, lastScale, PHONE_W, PHONE_H);
    }

    private double phoneLocalX(double screenX) {
        return phoneLocal(screenX, lastCenterY).x();
    }

    private double phoneLocalY(double screenY) {
        return phoneLocal(lastCenterX, screenY).y();
    }

    /**
     * Top-edge pulls are allowed only on HOME and in APP_RUNNING or APP_OPENING, never on the
     * lock, PIN or setup pages.
     */
    private boolean systemGesturesAllowed() {
        return currentMode == ScreenMode.HOME || currentMode == ScreenMode.APP_RUNNING || currentMode == ScreenMode.APP_OPENING;
    }

    /**
     * The bar starts at local x 44 and is 132 wide, the same bar that renderCCSlider draws (x + 10
     * + 30, and 172 - 40). The value is stored on every move, and the save is queued only when the
     * gesture ends in method_25406.
     */
    private void updateSystemSlider(double localX, boolean brightness) {
        int x = SCREEN_PADDING;
        int w = PHONE_W - SCREEN_PADDING * 2;
        int barX = x + 40;
        int barW = w - 60;
        int next = PhoneSystemGesturePolicy.sliderValue(localX, barX, barW);
        if (brightness) PhoneDataManager.getState().brightness = next;
        else PhoneDataManager.getState().volume = next;
    }

    /**
     * A left press is checked in this order: control-centre panel, notification panel, top-edge
     * pull, screenshot button, home icons, SMS forwarding, and then the generic tap that sets
     * clickPending and, on LOCK, unlocks or shows the PIN page. Stages that claim the press return
     * early. SMS forwarding does not return, so a press in SMS also sets clickPending.
     */
    @Override
    public boolean method_25402(double mx, double my, int button) {
        if (button == 0 && currentMode != ScreenMode.BOOT) {
            double lx = phoneLocalX(mx);
            double ly = phoneLocalY(my);
            int x = SCREEN_PADDING;
            int y = SCREEN_PADDING + 26;
            int w = PHONE_W - SCREEN_PADDING * 2;
            int h = 355;
            if (controlCenterVisible || controlCenterOffset > 0.5f) {
                int ch = Math.min(CONTROL_CENTER_HEIGHT, h);
                // The same panel position as renderControlCenter; the top 18 units of the panel
                // are the grab strip.
                int centerY = y - ch + Math.round(Math.min(ch, controlCenterOffset));
                int mw = (w - 30) / 2;
                if (ly >= centerY && ly <= centerY + 18) {
                    systemGesture = SystemGesture.CONTROL_REVEAL; systemGestureStartY = (float) ly; systemGestureInitialReveal = controlCenterOffset; return true;
                }
                // Right-hand module column. x + 10 + mw + 10 with mw = (192 - 30) / 2 = 81 gives
                // local x 95 to 176, and the rows run from centerY + 10 to centerY + 60, matching
                // the DND module. The left VelneZa module has no press handling.
                if (lx >= x + 10 + mw + 10 && lx <= x + 10 + mw + 10 + mw && ly >= centerY + 10 && ly <= centerY + 60) { handleCCModuleClick("DND", !PhoneDataManager.getState().doNotDisturbEnabled); return true; }
                // The slider rows at 70..110 and 120..160 below the panel top start a slider
                // gesture and set the value at once.
                if (ly >= centerY + 70 && ly <= centerY + 110) { systemGesture = SystemGesture.BRIGHTNESS; updateSystemSlider(lx, true); return true; }
                if (ly >= centerY + 120 && ly <= centerY + 160) { systemGesture = SystemGesture.VOLUME; updateSystemSlider(lx, false); return true; }
                // A press below the panel or outside the glass closes it. Any other press inside
                // the panel is swallowed, so it never reaches the app.
                if (ly > centerY + ch || lx < x || lx > x + w) controlCenterVisible = false;
                return true;
            }
            if (notificationCenterVisible || notificationCenterOffset > 0.5f) {
                int ch = h / 2;
                int centerY = y - ch + Math.round(Math.min(ch, notificationCenterOffset));
                // Inside the panel, the press becomes clickPending, which renderNotificationCenter
                // uses to handle notification taps.
                if (ly >= centerY && ly <= centerY + 18) { systemGesture = SystemGesture.NOTIFICATION_REVEAL; systemGestureStartY = (float) ly; systemGestureInitialReveal = notificationCenterOffset; return true; }
                if (ly > centerY + ch || lx < x || lx > x + w) { notificationCenterVisible = false; return true; }
                clickPending = true;
                return true;
            }
            // The right half of the glass (lx > 100) pulls the control centre and the left half
            // pulls notifications. Both panels are closed and the press stops being a tap.
            boolean top = systemGesturesAllowed() && PhoneSystemGesturePolicy.isTopEdge(lx, ly, x, y, w, CONTROL_CENTER_HEIGHT, 60);
            if (top) {
                systemGesture = lx > PHONE_W / 2.0 ? SystemGesture.CONTROL_REVEAL : SystemGesture.NOTIFICATION_REVEAL;
                systemGestureStartY = (float) ly; systemGestureInitialReveal = 0f; controlCenterVisible = false; notificationCenterVisible = false; isDragging = true; clickPending = false; return true;
            }
        }
        if (button == 0 && currentMode != ScreenMode.BOOT) {
            double scale = Math.max(0.01, lastScale);
            double lx = (mx - lastCenterX) / scale + PHONE_W / 2.0;
            double ly = (my - lastCenterY) / scale + PHONE_H / 2.0;
            // Bouton photo dans la status bar (coords locales). Tap -> capture + flash.
            if (lx >= PHONE_W / 2.0 - 10 && lx <= PHONE_W / 2.0 + 10 && ly >= 30 && ly <= 52) { phoneScreenshotPending = true; return true; }
        }

        if (button == 0 && currentMode == ScreenMode.HOME) {
            double scale = Math.max(0.01, lastScale);
            double lx = (mx - lastCenterX) / scale + PHONE_W / 2.0;
            double ly = (my - lastCenterY) / scale + PHONE_H / 2.0;
            // In edit mode, Done ends editing. A press on an icon is recorded for a tap, long
            // press or drag. A press on empty space in edit mode also ends editing.
            if (homeEditing && overHomeDone(lx, ly)) { finishHomeEditing(); return true; }
            HomeHit hit = homeHit(lx, ly);
            if (hit != null && hit.app() != null) {
                homePressedApp = hit.app(); homePressedAt = System.currentTimeMillis();
                homePressedX = mx; homePressedY = my;
                homePointerX = (int)lx; homePointerY = (int)ly;
                // When editing is already on, the press drags at once; otherwise dragging starts
                // only after the 450 ms hold.
                homeDragging = homeEditing;
                swipeStartX = (float)mx; swipeStartY = (float)my; swipeHorizontalOffset = 0f;
                isDragging = false;
                return true;
            }
            if (homeEditing) { finishHomeEditing(); return true; }
        }

        // Translate coordinates for the SMS app
        if (currentApp == AppType.SMS && currentMode == ScreenMode.APP_RUNNING) {
            if (smsApp != null) {
                 double scale = Math.max(0.01, lastScale);
                 double lx = (mx - lastCenterX) / scale + PHONE_W / 2.0;
                 double ly = (my - lastCenterY) / scale + PHONE_H / 2.0;
                 smsApp.mousePressed(lx, ly, button);
            }
        }

        clickPending = true;
        swipeStartX = (float)mx;
        swipeStartY = (float)my;
        swipeHorizontalOffset = 0f;
        isDragging = false;

        // Any tap on the lock screen moves it on: to the PIN page when a PIN is enabled, otherwise
        // straight into the unlock slide.
        if (currentMode == ScreenMode.LOCK) {
            PhoneState state = PhoneDataManager.getState();
            if (state.pinEnabled) {
                currentMode = ScreenMode.PIN_ENTRY;
            } else {
                currentMode = ScreenMode.LOCK_UNLOCKING;
                animator.setValue("lock_unlock", 0f);
                animator.animateTo("lock_unlock", 1f, 0.0f);
            }
            return true;
        }

        return super.method_25402(mx, my, button);
    }

    /**
     * Drags are checked in this order: a live system gesture, a home icon press, scrolling of the
     * open app in local units, and finally a home page swipe.
     */
    @Override
    public boolean method_25403(double mx, double my, int button, double dx, double dy) {
        if (button == 0 && systemGesture != SystemGesture.NONE) {
            double lx = phoneLocalX(mx);
            double ly = phoneLocalY(my);
            if (systemGesture == SystemGesture.CONTROL_REVEAL) {
                controlCenterOffset = PhoneSystemGesturePolicy.reveal(systemGestureInitialReveal, systemGestureStartY, ly, CONTROL_CENTER_HEIGHT);
                return true;
            }
            if (systemGesture == SystemGesture.NOTIFICATION_REVEAL) {
                int max = 177;
                notificationCenterOffset = PhoneSystemGesturePolicy.reveal(systemGestureInitialReveal, systemGestureStartY, ly, max);
                return true;
            }
            if (systemGesture == SystemGesture.BRIGHTNESS) { updateSystemSlider(lx, true); return true; }
            if (systemGesture == SystemGesture.VOLUME) { updateSystemSlider(lx, false); return true; }
        }
        if (button == 0 && currentMode == ScreenMode.HOME && homePressedApp != null) {
            double scale = Math.max(0.01, lastScale);
            homePointerX = (int)((mx - lastCenterX) / scale + PHONE_W / 2.0);
            homePointerY = (int)((my - lastCenterY) / scale + PHONE_H / 2.0);
            double travel = Math.hypot(mx - homePressedX, my - homePressedY);
            // Once the hold reaches 450 ms, or editing is on, movement drags the icon. A move of
            // more than 7 screen pixels before that cancels the press and turns it into a page
            // swipe that starts at the original press point.
            if (homeEditing || homeDragging || System.currentTimeMillis() - homePressedAt >= 450L) { homeEditing = true; homeDragging = true; return true; }
            if (travel > 7.0) { homePressedApp = null; homeDragging = false; swipeStartX = (float)homePressedX; swipeStartY = (float)homePressedY; }
        }
        isDragging = true;

        // dy is divided by the last scale, so content tracks the pointer at phone scale; for
        // example, dy 10 at scale 0.5 moves an app's offset by 20 local units.
        if (currentMode == ScreenMode.APP_RUNNING || currentMode == ScreenMode.APP_OPENING) {
             // Drag distance converted to phone-local units
             float localDy = (float) (dy / Math.max(0.01, lastScale));
             
             if (currentApp == AppType.MAPS) {
                 return mapsApp.mouseDragged(dx / Math.max(0.01, lastScale), dy / Math.max(0.01, lastScale));
             }
             if (currentApp == AppType.SCHOOL) { schoolApp.mouseDragged(localDy); return true; }
             if (currentApp == AppType.SMS) { smsApp.setScrollOffset(smsApp.getScrollOffset() - localDy); return true; }
             if (currentApp == AppType.PHONE) { phoneApp.setScrollOffset(phoneApp.getScrollOffset() - localDy); return true; }
             if (currentApp == AppType.MAIL) { mailApp.setScrollOffset(mailApp.getScrollOffset() - localDy); return true; }
             if (currentApp == AppType.TWITTER) {
                 if (xApp.hasModalOpen()) return true;
                 xApp.setScrollOffset(xApp.getScrollOffset() - localDy);
                 return true;
             }
             if (currentApp == AppType.GALLERY) { galleryApp.setScrollOffset(galleryApp.getScrollOffset() - localDy); return true; }
             if (currentApp == AppType.MUSIC) { musicApp.setScrollOffset(musicApp.getScrollOffset() - localDy); return true; }
             if (currentApp == AppType.ONYX) { onyxApp.setScrollOffset(onyxApp.getScrollOffset() - localDy); return true; }
             if (currentApp == AppType.WIKI) { wikiApp.setScrollOffset(wikiApp.getScrollOffset() - localDy); return true; }
             if (currentApp == AppType.SETTINGS) { settingsApp.setScrollOffset(settingsApp.getScrollOffset() - localDy); return true; }
             if (currentApp == AppType.NOTES) { notesApp.setScrollOffset(notesApp.getScrollOffset() - localDy); return true; }
             if (currentApp == AppType.CALENDAR) { calendarApp.setScrollOffset(calendarApp.getScrollOffset() - localDy); return true; }
             if (currentApp == AppType.CRYPTO) { pokeCryptoApp.setScrollOffset(pokeCryptoApp.getScrollOffset() - localDy); return true; }
             if (currentApp == AppType.POKE_APPS) { pokeAppsApp.setScrollOffset(pokeAppsApp.getScrollOffset() - localDy); return true; }
             if (currentApp == AppType.SHINY_HUNT && shinyHuntApp != null) { shinyHuntApp.setScrollOffset(shinyHuntApp.getScrollOffset() - localDy); return true; }
             if (currentApp == AppType.ARENAS_STRUCTURES || currentApp == AppType.ARENA_OFFICIAL||
                 currentApp == AppType.ARENA_COMMUNITY   || currentApp == AppType.ARENA_MY_ARENAS) {
                 arenasStructuresApp.setScrollOffset(arenasStructuresApp.getScrollOffset() - localDy);
                 return true;
             }
             // Portal Teams gets one step per drag event, whatever its size: 1.0 when localDy is
             // positive and -1.0 otherwise.
             if (currentApp == AppType.PORTAL_TEAMS) { portalTeamsApp.onMouseScroll(localDy > 0 ? 1.0 : -1.0); return true; }
        }
        
        float diffY = (float) (my - swipeStartY);
        float diffX = (float) (mx - swipeStartX);

        if (currentMode == ScreenMode.HOME) {
            // A drag on HOME that is mostly horizontal becomes the live page offset, and
            // method_25406 decides whether it turns the page.
            if (Math.abs(diffX) > Math.abs(diffY)) {
                swipeHorizontalOffset = diffX;
                return true;
            }
        }

        return super.method_25403(mx, my, button, dx, dy);
    }

    /**
     * A release ends whatever the press started. A system gesture settles its panel open or
     * closed, and sliders queue their save here. A home press drops the icon into the slot under
     * the pointer, or opens the app on a quick tap. A page swipe of more than 40 pixels moves one
     * page.
     */
    @Override
    public boolean method_25406(double mx, double my, int button) {
        if (button == 0 && systemGesture != SystemGesture.NONE) {
            if (systemGesture == SystemGesture.CONTROL_REVEAL) {
                // shouldOpen decides from how far the panel was pulled, and opening one panel
                // closes the other.
                controlCenterVisible = PhoneSystemGesturePolicy.shouldOpen(controlCenterOffset, CONTROL_CENTER_HEIGHT);
                if (controlCenterVisible) notificationCenterVisible = false;
            } else if (systemGesture == SystemGesture.NOTIFICATION_REVEAL) {
                int max = 177;
                notificationCenterVisible = PhoneSystemGesturePolicy.shouldOpen(notificationCenterOffset, max);
                if (notificationCenterVisible) controlCenterVisible = false;
            } else {
                PhoneDataManager.saveAsync();
            }
            systemGesture = SystemGesture.NONE;
            clickPending = false; swipeHorizontalOffset = 0f; isDragging = false;
            return true;
        }
        if (button == 0 && currentMode == ScreenMode.HOME && homePressedApp != null) {
            String dragged = homePressedApp;
            double scale = Math.max(0.01, lastScale);
            double lx = (mx - lastCenterX) / scale + PHONE_W / 2.0;
            double ly = (my - lastCenterY) / scale + PHONE_H / 2.0;
            if (homeDragging) {
                HomeHit target = homeHit(lx, ly);
                if (target != null) PhoneHomeLayoutManager.get().move(dragged, target.dock(), target.page(), target.slot());
            } else if (System.currentTimeMillis() - homePressedAt < 450L) {
                // A tap released within 450 ms opens the app with the pointer as the zoom pivot.
                AppType app = appType(dragged); if (app != null) { lastClickX = homePointerX; lastClickY = homePointerY; openApp(app); }
            }
            homePressedApp = null; homeDragging = false; homeEdgeDirection = 0; homeEdgeSince = 0;
            swipeHorizontalOffset = 0f; isDragging = false;
            return true;
        }

        // A move of more than 5 screen pixels on either axis since the press cancels the tap, so a
        // drag never counts as a click.
        if (Math.abs(mx - swipeStartX) > 5 || Math.abs(my - swipeStartY) > 5) {
             clickPending = false;
        }

        if (currentApp == AppType.SMS && currentMode == ScreenMode.APP_RUNNING && smsApp != null) {
            double scale = Math.max(0.01, lastScale);
            double lx = (mx - lastCenterX) / scale + PHONE_W / 2.0;
            double ly = (my - lastCenterY) / scale + PHONE_H / 2.0;
            if (smsApp.mouseReleased(lx, ly, button)) {
                // When the SMS app handles the release itself, the page-swipe handling below is
                // skipped.
                swipeHorizontalOffset = 0f;
                isDragging = false;
                return true;
            }
        }

        if (isDragging && currentMode == ScreenMode.HOME) {
            // Example: releasing after a 60-pixel swipe to the left (offset -60) goes to the next
            // page if one exists, while a 30-pixel swipe does nothing.
            if (Math.abs(swipeHorizontalOffset) > 40) {
                int pageCount = PhoneHomeLayoutManager.get().pageCount();
                if (swipeHorizontalOffset < -40 && currentPage < pageCount - 1) currentPage++;
                else if (swipeHorizontalOffset > 40 && currentPage > 0) currentPage--;
            }
        }
        
        swipeHorizontalOffset = 0f;
        isDragging = false;
        return super.method_25406(mx, my, button);
    }

    /**
     * ESC closes the whole phone unless the wiki refuses. Other keys go to the open app only in
     * APP_RUNNING. Music takes every key; the other apps pass unhandled keys on to the parent
     * method.
     */
    @Override
    public boolean method_25404(int keyCode, int scanCode, int modifiers) {
        if (keyCode == 256) { // ESC
            if (currentApp == AppType.WIKI && wikiApp != null) {
                if (!wikiApp.canClose()) return true; // Block ESC while the wiki refuses to close
            }
            method_25419();
            return true;
        }
        
        if (currentApp == AppType.MUSIC && currentMode == ScreenMode.APP_RUNNING) {
            musicApp.keyPressed(keyCode, scanCode, modifiers);
            return true;
        }
        if (currentApp == AppType.PHONE && currentMode == ScreenMode.APP_RUNNING) {
            if (phoneApp.keyPressed(keyCode, scanCode, modifiers)) return true;
        }
        if (currentApp == AppType.SMS && currentMode == ScreenMode.APP_RUNNING) {
            if (smsApp.keyPressed(keyCode, scanCode, modifiers)) return true;
        }
        if (currentApp == AppType.NOTES && currentMode == ScreenMode.APP_RUNNING) {
            if (notesApp.keyPressed(keyCode, scanCode, modifiers)) return true;
        }
        if (currentApp == AppType.MAIL && currentMode == ScreenMode.APP_RUNNING) {
            if (mailApp.keyPressed(keyCode, scanCode, modifiers)) return true;
        }
        if (currentApp == AppType.TWITTER && currentMode == ScreenMode.APP_RUNNING) {
            if (xApp.keyPressed(keyCode, scanCode, modifiers)) return true;
        }
        if (currentApp == AppType.GALLERY && currentMode == ScreenMode.APP_RUNNING) {
            if (galleryApp.keyPressed(keyCode)) return true;
        }
        if (currentApp == AppType.COMMUNITY && currentMode == ScreenMode.APP_RUNNING) {
            if (communityApp.keyPressed(keyCode, scanCode, modifiers)) return true;
        }
        if (currentApp == AppType.SETTINGS && currentMode == ScreenMode.APP_RUNNING) {
            if (settingsApp.keyPressed(keyCode, scanCode, modifiers)) return true;
        }
        if (currentApp == AppType.MAPS && currentMode == ScreenMode.APP_RUNNING) {
            if (mapsApp.keyPressed(keyCode, scanCode, modifiers)) return true;
        }
        if (currentApp == AppType.WIKI && currentMode == ScreenMode.APP_RUNNING) {
            if (wikiApp.keyPressed(keyCode, scanCode, modifiers)) return true;
        }
        if (currentApp == AppType.SHINY_HUNT && currentMode == ScreenMode.APP_RUNNING && shinyHuntApp != null) {
            if (shinyHuntApp.keyPressed(keyCode, scanCode, modifiers)) return true;
        }
        
        return super.method_25404(keyCode, scanCode, modifiers);
    }
    
    /**
     * Routed the same way as key presses: while running, music takes every character, and the
     * other apps take only the ones they handle.
     */
    @Override
    public boolean method_25400(char codePoint, int modifiers) {
        if (currentApp == AppType.MUSIC && currentMode == ScreenMode.APP_RUNNING) {
            musicApp.charTyped(codePoint, modifiers);
            return true;
        }
        if (currentApp == AppType.PHONE && currentMode == ScreenMode.APP_RUNNING) {
            if (phoneApp.charTyped(codePoint, modifiers)) return true;
        }
        if (currentApp == AppType.SMS && currentMode == ScreenMode.APP_RUNNING) {
            if (smsApp.charTyped(codePoint, modifiers)) return true;
        }
        if (currentApp == AppType.NOTES && currentMode == ScreenMode.APP_RUNNING) {
            if (notesApp.charTyped(codePoint, modifiers)) return true;
        }
        if (currentApp == AppType.MAIL && currentMode == ScreenMode.APP_RUNNING) {
            if (mailApp.charTyped(codePoint, modifiers)) return true;
        }
        if (currentApp == AppType.TWITTER && currentMode == ScreenMode.APP_RUNNING) {
            if (xApp.charTyped(codePoint, modifiers)) return true;
        }
        if (currentApp == AppType.GALLERY && currentMode == ScreenMode.APP_RUNNING) {
            if (galleryApp.charTyped(codePoint)) return true;
        }
        if (currentApp == AppType.COMMUNITY && currentMode == ScreenMode.APP_RUNNING) {
            if (communityApp.charTyped(codePoint, modifiers)) return true;
        }
        if (currentApp == AppType.MAPS && currentMode == ScreenMode.APP_RUNNING) {
            if (mapsApp.charTyped(codePoint, modifiers)) return true;
        }
        if (currentApp == AppType.WIKI && currentMode == ScreenMode.APP_RUNNING) {
            if (wikiApp.charTyped(codePoint, modifiers)) return true;
        }
        if (currentApp == AppType.SHINY_HUNT && currentMode == ScreenMode.APP_RUNNING && shinyHuntApp != null) {
            if (shinyHuntApp.charTyped(codePoint, modifiers)) return true;
        }
        return super.method_25400(codePoint, modifiers);
    }
    
    @Override
    public boolean method_25421() {
        return false;
    }
    /**
     * A white overlay over the whole body, fading linearly from alpha 210 to 0 over 240 ms, for
     * example 105 at 120 ms. When the fade ends, the start time goes back to 0.
     */
    private void renderPhoneScreenshotFlash(class_332 ctx) { if (phoneScreenshotFlashAt <= 0) return; long elapsed = System.currentTimeMillis() - phoneScreenshotFlashAt; if (elapsed >= 240L) { phoneScreenshotFlashAt = 0L; return; } int alpha = Math.max(0, (int)(210.0 * (1.0 - elapsed / 240.0))); ModernRenderer.drawRoundedRect(ctx, 0, 0, PHONE_W, PHONE_H, CORNER_RADIUS, alpha << 24 | 0xFFFFFF); }

    // Capture du chassis du téléphone depuis le framebuffer, recadrée puis enregistrée dans la galerie.
    private void capturePhoneScreenshot(float centerX, float centerY, float scale) {
        // Grabs the whole framebuffer on the calling thread. If that throws, the busy flag is
        // released and nothing else happens.
        phoneScreenshotPending = false; phoneScreenshotBusy = true; class_1011 full;
        try { full = class_318.method_1663(field_22787.method_1522()); } catch (Exception e) { phoneScreenshotBusy=false; return; }
        // Converts the phone's bounding box from GUI units to framebuffer pixels using the fw / gw
        // and fh / gh ratios, clamping the origin inside the image and the size to what remains.
        // Example: gw 480, fw 960, centre x 240 and scale 0.762 turn a width of 152.4 GUI units
        // into 305 pixels starting at x floor((240 - 76.2) × 2) = 327.
        int gw=Math.max(1,field_22789), gh=Math.max(1,field_22790), fw=full.method_4307(), fh=full.method_4323();
        int sx=class_3532.method_15340((int)Math.floor((centerX-PHONE_W*scale/2f)*fw/gw),0,Math.max(0,fw-1));
        int sy=class_3532.method_15340((int)Math.floor((centerY-PHONE_H*scale/2f)*fh/gh),0,Math.max(0,fh-1));
        int sw=class_3532.method_15340((int)Math.ceil(PHONE_W*scale*fw/gw),1,fw-sx), sh=class_3532.method_15340((int)Math.ceil(PHONE_H*scale*fh/gh),1,fh-sy);
        File dir = PhoneGalleryIndex.root();
        // The file name carries the local time to the millisecond, so captures taken in the same
        // second get distinct names.
        File output = new File(dir, "VelneZa_PokePhone_" + LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyy-MM-dd_HH.mm.ss.SSS")) + ".png");
        // Writing and indexing run on HttpExecutor. The try-with-resources closes both images
        // whether or not writing succeeds, and any failure, including a refused gallery
        // registration, deletes the partial file. Completion goes back through
        // field_22787.execute, which clears the busy flag and starts the flash and shutter sound
        // only when the file exists.
        CompletableFuture.runAsync(() -> {
            try {
                Files.createDirectories(dir.toPath());
                try (full; class_1011 cropped=new class_1011(sw,sh,false)) { full.method_4300(sx,sy,sw,sh,cropped); cropped.method_4314(output.toPath()); }
                if (!PhoneGalleryIndex.register(output, PhoneGalleryIndex.Source.PHONE_SCREENSHOT, null)) throw new IllegalStateException("gallery_index_failed");
            } catch (Exception e) {
                try { Files.deleteIfExists(output.toPath()); } catch (Exception ignored) {}
            }
        }, HttpExecutor.INSTANCE).whenComplete((v, e) -> field_22787.execute(() -> { phoneScreenshotBusy=false; if(e==null&&output.isFile()){phoneScreenshotFlashAt=System.currentTimeMillis(); PhoneCameraScreen.playCameraShutter(1.0F);} }));
    }
    /**
     * Releases the ten apps that have onClose or dispose and queues a final save before the parent
     * method runs. Apps never built are skipped by the null checks.
     */
    @Override
    public void method_25432() { if (musicApp != null) { musicApp.onClose(); } if (communityApp != null) { communityApp.dispose(); } if (phoneApp != null) { phoneApp.dispose(); } if (smsApp != null) { smsApp.dispose(); } if (mailApp != null) { mailApp.dispose(); } if (xApp != null) { xApp.dispose(); } if (galleryApp != null) galleryApp.onClose(); if (calendarApp != null) calendarApp.dispose(); if (mapsApp != null) { mapsApp.dispose(); } if (wikiApp != null) { wikiApp.dispose(); } PhoneDataManager.saveAsync(); super.method_25432(); }

    /**
     * Draws nothing; method_25394 paints its own full-screen dim.
     */
    @Override
    public void method_25420(class_332 ctx, int mouseX, int mouseY, float delta) {}

    }
