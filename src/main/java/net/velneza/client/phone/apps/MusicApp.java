/*
 * Runs the music app of the in-game phone: render draws one page, a mini player and a navigation
 * bar each frame, and sends a click only to the area under the mouse. Library, releases, artists
 * and playlists are fetched asynchronously when an instance is built, and HTTP replies reach
 * fields through onClient. Playback lives in the static PLAYER, shared by every instance. Async
 * callbacks compare a captured playbackGeneration or speakerConnectionGeneration to drop stale
 * replies. With a speaker connected, play, pause, resume, volume and range go to SpeakerApi
 * according to speakerTargetKind, and server state is applied through syncSpeakerState or
 * syncSpeakerGroupState; otherwise SoundManager or CheezyTransportEngine plays the sound locally.
 */
package net.velneza.client.phone.apps;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

import net.velneza.backpack.BackpackDataManager;
import net.velneza.cheezy.CheezyApi;
import net.velneza.cheezy.CheezyProject;
import net.velneza.cheezy.CheezyTransportEngine;
import net.velneza.client.phone.rendering.AppRenderHost;
import net.velneza.client.phone.rendering.ModernRenderer;
import net.velneza.client.session.SessionManager;
import net.velneza.config.VelneZaConfig;
import net.velneza.items.ItemBackendClient;
import net.velneza.items.SpeakerItemHandler;
import net.velneza.social.SocialPlayerSkinResolver;
import net.velneza.sound.SoundManager;
import net.velneza.speaker.SpeakerApi;
import net.velneza.speaker.SpeakerPlaybackManager;
import net.velneza.util.LanguageUtil;
import net.velneza.util.VelneZaHttpRequests;
import net.velneza.util.SharedHttpClient;
import net.minecraft.class_1113;
import net.minecraft.class_2338;
import net.minecraft.class_239;
import net.minecraft.class_2561;
import net.minecraft.class_310;
import net.minecraft.class_327;
import net.minecraft.class_332;
import net.minecraft.class_3965;
import net.minecraft.class_8685;

/**
 * State is split in two. Navigation, loaded lists, the queue, the toast and the form fields belong
 * to each instance. PLAYER, activeSoundInstance and the group-refresh throttle fields are static,
 * so a second MusicApp sees the same playback and speaker connection. The static speaker methods
 * can also be called without any instance, for example from access events.
 */
public class MusicApp {

    // ── Styles Modernes ─────────────────────────────────────────────────
    private static final int C_BG        = 0xFF0D0D0D;  // #0D0D0D
    private static final int C_SURFACE   = 0xFF141414;  // #141414
    private static final int C_CARD      = 0xFF1E1E1E;  // #1E1E1E
    private static final int C_CARD_HOVER = 0xFF282828; // #282828 (lighter)
    private static final int C_ACCENT    = 0xFF1DB954;  // Spotify Green
    private static final int C_ACCENT_HOV= 0xFF22C55E;  // #22C55E
    private static final int C_CHEEZER   = 0xFFFC3C44;  // #FC3C44
    private static final int C_CHEEZER_HOV= 0xFFFF555D; // #FF555D
    private static final int C_CYAN      = 0xFF38BDF8;  // Cian moderne
    private static final int C_TEXT1     = 0xFFFFFFFF;  // #FFFFFF
    private static final int C_TEXT2     = 0xFFB3B3B3;  // #B3B3B3
    private static final int C_TEXT3     = 0xFF6B7280;  // #6B7280
    private static final int C_BT_BLUE   = 0xFF2563EB;  // #2563EB (Bluetooth)

    /**
     * Removes at most one trailing slash before appending the music path, so a base of "base/" and
     * a base of "base" both give "base/api/music". A base ending in two slashes keeps one of them.
     */
    private static String getBackendHttp() {
        String base = VelneZaConfig.getResolvedBackendUrl();
        if (base.endsWith("/")) base = base.substring(0, base.length() - 1);
        return base + "/api/music";
    }

    /**
     * The player uuid is null when there is no client or no player object yet. It is passed
     * unchanged, together with the session key, to VelneZaHttpRequests.authenticatedBuilder, which
     * builds every personal playlist request in this class.
     */
    private static HttpRequest.Builder authenticatedMusicRequest(String url) {
        class_310 client = class_310.method_1551();
        String uuid = client != null && client.field_1724 != null ? client.field_1724.method_5845() : null;
        String sessionKey = SessionManager.getSessionKey();
        return VelneZaHttpRequests.authenticatedBuilder(URI.create(url), uuid, sessionKey);
    }

    /**
     * Runs the action inline when client.method_18854() is true and otherwise queues it with
     * client.execute. HTTP completions arrive on other threads, so every field write from
     * sendAsync callbacks goes through here. A null client or a null action is dropped silently,
     * with no error and no retry.
     */
    private static void onClient(Runnable action) {
        class_310 client = class_310.method_1551();
        if (client != null && action != null) {
            if (client.method_18854()) {
                action.run();
            } else {
                client.execute(action);
            }
        }
    }

    // ── Modèles ─────────────────────────────────────────────────────────

    public static class SoundEntry {
        /**
         * Equality and hashCode use id only, so two instances with the same id count as one track.
         * contains, remove and removeIf rely on this to merge public releases into the home list
         * and the create-playlist list, to toggle selections and to avoid listing a release twice
         * under an artist. Two entries with null ids are also equal.
         */
        public String id, name, author, duration, resourcePath;
        public int durationSeconds;
        public String sourceType, sourceId, ownerUuid;
        public int plays, likes;
        public boolean liked, isPublic;
        public CheezyProject project;

        /**
         * Shortest form: the source type becomes "TRACK" and sourceId falls back to id through the
         * full constructor. The owner is empty, plays and likes are 0, isPublic is false and there
         * is no project.
         */
        public SoundEntry(String id, String name, String author, String duration, int durSec, String path) {
            this(id, name, author, duration, durSec, path, "TRACK", id, "", 0, 0, false, null);
        }

        public SoundEntry(String id, String name, String author, String duration, int durSec, String path,
                String sourceType, String sourceId) {
            this(id, name, author, duration, durSec, path, sourceType, sourceId, "", 0, 0, false, null);
        }

        /**
         * Normalizes its inputs. A null or blank sourceType becomes "TRACK", a null or blank
         * sourceId becomes id, and a null ownerUuid becomes "". Other code can therefore call
         * equalsIgnoreCase and isEmpty on these three fields without null checks. The liked flag
         * is not set by any constructor and starts false.
         */
        public SoundEntry(String id, String name, String author, String duration, int durSec, String path,
                String sourceType, String sourceId, String ownerUuid, int plays, int likes, boolean isPublic, CheezyProject project) {
            this.id           = id;
            this.name         = name;
            this.author       = author;
            this.duration     = duration;
            this.durationSeconds = durSec;
            this.resourcePath = path;
            this.sourceType   = sourceType == null || sourceType.isBlank() ? "TRACK" : sourceType;
            this.sourceId     = sourceId == null || sourceId.isBlank() ? id : sourceId;
            this.ownerUuid    = ownerUuid == null ? "" : ownerUuid;
            this.plays        = plays;
            this.likes        = likes;
            this.isPublic     = isPublic;
            this.project      = project;
        }

        @Override public boolean equals(Object o) {
            if (this == o) return true;
            if (!(o instanceof SoundEntry that)) return false;
            return Objects.equals(id, that.id);
        }
        @Override public int hashCode() { return Objects.hashCode(id); }
    }

    /**
     * Holds one playlist as parsed from the backend. parsePlaylists replaces tracks with a freshly
     * parsed list. color is used directly as the fill of the cover square on cards and on the
     * detail header. ownerUuid is compared case-insensitively with the player uuid to decide
     * whether Delete or Add is offered.
     */
    public static class Playlist {
        public String id, name, ownerName, ownerUuid;
        public boolean isPublic;
        public List<SoundEntry> tracks = new ArrayList<>();
        public int color;
        public Playlist(String id, String name, String ownerName, String ownerUuid, boolean pub, int color) {
            this.id = id; this.name = name; this.ownerName = ownerName;
            this.ownerUuid = ownerUuid; this.isPublic = pub; this.color = color;
        }
    }

    /**
     * Holds one artist. rebuildArtists refills tracks, playlists and the two totals from
     * publicReleases and communityPlaylists, and copies uuid from the first release that carries
     * an owner uuid. That uuid is passed to the skin resolver when the avatar is drawn.
     */
    public static class ArtistInfo {
        public String username;
        public String uuid         = "";
        public boolean verified    = true;
        public List<SoundEntry> tracks = new ArrayList<>();
        public List<Playlist> playlists = new ArrayList<>();
        public int totalPlays = 0, totalLikes = 0;
        public ArtistInfo(String username) {
            this.username = username;
        }
    }

    /** État global du lecteur interne — partagé entre toutes les instances de l'app */
    public static class PlayerState {
        /**
         * Time model: while playing, the elapsed time equals offsetMs plus the time since
         * startTimeMs. A pause folds that difference into offsetMs and stops the clock, so
         * resuming only resets startTimeMs. currentTrack being non-null is what makes render
         * reserve space for the mini player.
         */
        public SoundEntry currentTrack   = null;
        public boolean    playing        = false;
        public float      progress       = 0f;
        public float      volume         = 0.8f;
        public long       startTimeMs    = 0;    // Moment du début de lecture
        public long       offsetMs       = 0;    // Décalage (cumul des pauses)
        public long       completedAtMs  = 0;
        /**
         * Raised by play, restart, pause, resume, natural end and speaker connect or disconnect.
         * Callbacks capture the value before an async call and do nothing if it has changed by the
         * time they run.
         */
        public long       playbackGeneration = 0;
        public boolean    speakerConnected = false;
        public SpeakerTargetKind speakerTargetKind = SpeakerTargetKind.PERSONAL;
        /**
         * speakerConnectionGeneration invalidates state and refresh callbacks from an earlier
         * connection. speakerStateRevision starts at -1, so the first group state, even one with
         * revision 0, is accepted.
         */
        public long speakerConnectionGeneration;
        public long speakerStateRevision = -1;

        // Paramètres spécifiques à l'enceinte Onyx
        public String     speakerInstanceId = null;
        public String speakerCommunityId = null;
        public int speakerCommunitySlot = 0;
        public String     speakerOwnerUuid = null;
        public boolean speakerCanControl = false;
        public boolean speakerCanConfigure = false;
        public boolean speakerCanManage = false;
        public String speakerAccessScope = "NONE";
        /**
         * Kept between 6 and 35 by updateRange, which maps slider position v to 6 + 29·v. A server
         * state can still set any other value through syncSpeakerState.
         */
        public float      speakerRange   = 35.0f;
        public boolean    hudVisible     = true;

        /** Calcule le temps écoulé en secondes. */
        public int elapsed() {
            // Example: offsetMs 5000, playing, started 3200 ms ago. The total is 8200 ms and the
            // method returns 8, which formatTime shows as "0:08". Without a track it returns 0.
            if (currentTrack == null) return 0;
            long total = offsetMs;
            if (playing && startTimeMs > 0) {
                total += (System.currentTimeMillis() - startTimeMs);
            }
            // Speaker playback is treated as looping. With a 180 s track and 190 000 ms of total
            // time, floorMod gives 10 000 ms, so the clock shows 0:10 instead of running past the
            // duration. Local playback is never wrapped here.
            if (speakerConnected && currentTrack.durationSeconds > 0) {
                total = Math.floorMod(total, currentTrack.durationSeconds * 1000L);
            }
            return (int)(total / 1000);
        }

        /**
         * Detects that local playback has run past the track length, using the same
         * offset-plus-clock sum as elapsed with negative clock differences clamped to 0. Connected
         * speakers, a missing track, a paused player and tracks with no known length are skipped,
         * because nothing here can tell when they end.
         */
        public boolean reconcileNaturalEnd(long nowMs) {
            if (speakerConnected || currentTrack == null || !playing
                    || currentTrack.durationSeconds <= 0) {
                return false;
            }
            long elapsedMs = offsetMs + (startTimeMs > 0
                    ? Math.max(0, nowMs - startTimeMs) : 0);
            long durationMs = currentTrack.durationSeconds * 1000L;
            if (elapsedMs < durationMs) return false;
            // Pins the offset at exactly the duration, so the mini player shows the full length
            // and a full progress bar. It also records completedAtMs, which makes togglePlayPause
            // restart from zero and lets clearCompletedAfter release the track later. Example: a
            // 120 s track with 121 500 ms elapsed stores offset 120 000.
            offsetMs = durationMs;
            startTimeMs = 0;
            playing = false;
            completedAtMs = nowMs;
            playbackGeneration++;
            return true;
        }

        /**
         * Does nothing until a completion has been recorded and graceMs have passed since it.
         * Example: completed at 10 000 ms with grace 5000 keeps the track until now reaches 15
         * 000, then clears it and resets the offsets. playing is already false after a natural
         * end, so it is left alone.
         */
        public void clearCompletedAfter(long nowMs, long graceMs) {
            if (completedAtMs <= 0 || nowMs - completedAtMs < graceMs) {
                return;
            }
            currentTrack = null;
            offsetMs = 0;
            startTimeMs = 0;
            completedAtMs = 0;
        }

        public String elapsedStr()  { return formatTime(elapsed()); }
        public String totalStr()    { 
            return currentTrack != null ? currentTrack.duration : "0:00";
        }
        
        /**
         * Minutes are not capped and seconds are zero-padded, so 125 gives "2:05" and 3725 gives
         * "62:05".
         */
        public static String formatTime(int s) {
            return String.format("%d:%02d", s / 60, s % 60);
        }
    }

    /** Instance globale du lecteur */
    public static final PlayerState PLAYER = new PlayerState();

    // ── Navigation ───────────────────────────────────────────────────────
    public enum Page { HOME, LIBRARY, COMMUNITY, PLAYLIST_DETAIL, ARTIST_PROFILE, CREATE_PLAYLIST }
    public enum LibraryTab { MY_MUSIC, MY_PLAYLISTS, MY_RELEASES }

    /** Mode de contrôle d'une enceinte Onyx connectée par l'application Musique. */
    public enum SpeakerTargetKind { PERSONAL, WORLD, WORLD_GROUP, COMMUNITY }

    /**
     * Detail pages return here with their back arrow. The navigation bar also uses it to highlight
     * the tab a detail page was opened from.
     */
    private Page currentPage = Page.HOME;
    private Page prevPage    = Page.HOME;
    private LibraryTab currentLibTab = LibraryTab.MY_MUSIC;

    // ── Données ──────────────────────────────────────────────────────────
    private List<SoundEntry>   allSounds       = new ArrayList<>();
    /**
     * A copy of allSounds made on every library load. The create-playlist page offers these tracks
     * first and then adds public releases that are not already present.
     */
    private List<SoundEntry>   backpackSounds  = new ArrayList<>();
    private List<SoundEntry>   battleSounds    = new ArrayList<>();
    /**
     * Every owned sound whose author is neither "Battle" nor "Route", ignoring case. This list
     * backs the "Music" category filter.
     */
    private List<SoundEntry>   musicSounds     = new ArrayList<>();
    private List<SoundEntry>   roadSounds      = new ArrayList<>();
    private List<SoundEntry>   publicReleases  = new ArrayList<>();
    private List<SoundEntry>   myReleases      = new ArrayList<>();
    private List<ArtistInfo>   artistList      = new ArrayList<>();
    /**
     * Holds each owned sound's id, its sourceId and its name. isTrackAvailable checks all three,
     * so a track can match by its display name alone.
     */
    private Set<String>        ownedTrackIds   = new HashSet<>();

    private List<Playlist>     communityPlaylists = new ArrayList<>();
    private List<Playlist>     myPlaylists      = new ArrayList<>();

    // ── Détail ───────────────────────────────────────────────────────────
    private Playlist  detailPlaylist = null;
    private ArtistInfo detailArtist  = null;

    // ── File d'attente active ────────────────────────────────────────────
    private List<SoundEntry>  currentQueue      = new ArrayList<>();
    /**
     * -1 means the current track has no queue position. The queue itself is always a copy, so
     * later changes to the list it was built from do not move playback.
     */
    private int               currentQueueIndex = -1;
    /**
     * render only auto-advances to the next track after a natural end when this is non-null and
     * the index is 0 or more. Queues started with a null playlist stop at the end of each track.
     */
    private Playlist          queuePlaylist     = null;

    /**
     * A second click on the previous button within this many milliseconds, on the same track,
     * counts as a double click and goes back one track. A single click restarts the current track
     * once this delay has passed without a second click.
     */
    private static final long PREVIOUS_DOUBLE_CLICK_MS = 320;
    private long lastPreviousClickMs;
    private String lastPreviousTrackKey = "";
    /**
     * Raised by every transport action and by the double-click branch. A pending single-click
     * restart runs only if the counter still holds the value it captured.
     */
    private long previousControlGeneration;

    // ── Toast ───────────────────────────────────────────────────────────
    private String toastMessage   = "";
    /**
     * The toast is drawn while the current time is before this value. showToast sets it 3000 ms
     * ahead, and a new message replaces the old one.
     */
    private long   toastUntilMs   = 0;

    // ── Formulaire création ────────────────────────────────────────────
    private String  newPlaylistName      = "";
    private boolean newPlaylistPublic    = false;
    private boolean nameFocused          = false;
    private boolean savePlaylistPending  = false; // empêche la double sauvegarde
    private List<SoundEntry> newPlaylistTracks = new ArrayList<>();
    private String  createPlaylistSearchQuery   = "";
    private boolean createPlaylistSearchFocused = false;

    // ── Scroll ──────────────────────────────────────────────────────────
    private float  scrollOffset  = 0f;
    /**
     * Compared by exact string with the category labels in renderLibrary and
     * getFilteredLibraryTracks. Any other value, including the default "All", selects allSounds.
     */
    private String activeCategory = "All";
    private String searchQuery    = "";
    private boolean searchFocused = false;

    // Son local en cours
    private static class_1113 activeSoundInstance = null;

    /**
     * All instances share one HttpClient. Every request is sent asynchronously, so the render
     * thread never waits on the network.
     */
    private final HttpClient http = SharedHttpClient.INSTANCE;
    private final AppRenderHost renderHost;

    public MusicApp() { this(AppRenderHost.PHONE); }

    /**
     * A null host falls back to the phone host. Building the app starts every load at once, so all
     * lists stay empty until their responses arrive.
     */
    public MusicApp(AppRenderHost renderHost) {
        this.renderHost = renderHost == null ? AppRenderHost.PHONE : renderHost;
        reloadAll();
    }
    /**
     * Each load is async and replaces its own list, so the order here does not set the order in
     * which results arrive. parseSounds takes a missing Cheezy project from publicReleases only if
     * the public releases have already loaded when the library response is parsed.
     */
    public void reloadAll() {
        loadOwnedMusic();
        loadPublicReleases(); loadMyReleases();
        loadArtists();
        loadCommunityPlaylists(); loadMyPlaylists();
    }

    /**
     * Cancels any delayed single-click restart, so closing the app does not restart a track 320 ms
     * later.
     */
    public void onClose() { cancelPendingPreviousControl(); }

    // ── Rendu principal ──────────────────────────────────────────────────
    public void render(class_332 ctx, class_327 tr, int x, int y, int w, int h,
                       double mx, double my, boolean click) {

        // Frame order matters: the scroll offset is clamped first, then a natural end may start
        // the next track, then the page is drawn, then the mini player, the toast and the
        // navigation bar. The toast and the bar are drawn last so they appear above the content.
        ctx.method_25294(x, y, x + w, y + h, C_BG); 

        // Empêcher d'aller trop bas
        scrollOffset = Math.max(0, Math.min(scrollOffset, estimateMaxScroll(h)));

        long realTimeNow = System.currentTimeMillis();
        // A natural end is checked on every frame, so auto-advance only happens while the app is
        // being rendered. It continues only for queues tied to a playlist, and playNextInQueue
        // wraps to the start of the queue.
        if (PLAYER.reconcileNaturalEnd(realTimeNow)
                && queuePlaylist != null && currentQueueIndex >= 0) {
            playNextInQueue();
        }

        final int NAV_H    = 28;
        final int PLAYER_H = 50;
        
        // The bottom 28 px hold the navigation bar and, while a track is loaded, the 50 px above
        // them hold the mini player. Example: y 0 and h 240 give the bar at 212, the player at 162
        // and content up to 162; with no track, content runs down to 212.
        int naturalNavY    = y + h - NAV_H;
        int naturalPlayerY = (PLAYER.currentTrack != null) ? naturalNavY - PLAYER_H : naturalNavY;

        int contentBottom  = naturalPlayerY;

        // Clic exclusif des layouts (prioritaire sur le contenu)
        boolean isOverNav    = my >= naturalNavY && my <= y+h
                               && inBounds(mx,my,x,naturalNavY,w,NAV_H);
        // The hit areas are exclusive. A click over the bar or the player never reaches the page,
        // and contentClick also requires the mouse to be above contentBottom, so rows scrolled
        // under the player cannot be clicked through it.
        boolean isOverPlayer = PLAYER.currentTrack != null && my >= naturalPlayerY && my < naturalNavY
                               && inBounds(mx,my,x,naturalPlayerY,w,PLAYER_H);

        boolean navClick    = click && isOverNav;
        boolean playerClick = click && isOverPlayer;
        boolean contentClick = click && !isOverNav && !isOverPlayer && my < contentBottom;

        // Contenu
        int appY = y + 6;
        // Kept at 1 or more so the page methods and the clip they push never get a zero or
        // negative height on a very small screen.
        int appH = Math.max(1, contentBottom - appY);
        
        // Passer contentClick et les limites de clipping pour empêcher les clics fantômes
        switch (currentPage) {
            case HOME -> renderHome(ctx, tr, x, appY, w, appH, mx, my, contentClick, appY, contentBottom);
            case LIBRARY -> renderLibrary(ctx, tr, x, appY, w, appH, mx, my, contentClick, appY, contentBottom);
            case COMMUNITY -> renderCommunity(ctx, tr, x, appY, w, appH, mx, my, contentClick, appY, contentBottom);
            case PLAYLIST_DETAIL -> renderPlaylistDetail(ctx, tr, x, appY, w, appH, mx, my, contentClick, appY, contentBottom);
            case ARTIST_PROFILE -> renderArtistProfile(ctx, tr, x, appY, w, appH, mx, my, contentClick, appY, contentBottom);
            case CREATE_PLAYLIST -> renderCreatePlaylist(ctx, tr, x, appY, w, appH, mx, my, contentClick, appY, contentBottom);
        }

        // Mini lecteur interne
        if (PLAYER.currentTrack != null) {
            renderInternalPlayer(ctx, tr, x, naturalPlayerY, w, PLAYER_H, mx, my, playerClick);
        }

        // Toast
        if (!toastMessage.isBlank() && System.currentTimeMillis() < toastUntilMs) {
            // The toast is as wide as its text plus 18 px, at most w − 20, centred, and placed 24
            // px above the player or bar. Example: w 200 and text 120 px wide give tw 138 and tx =
            // x + 31.
            int tw = Math.min(w - 20, tr.method_1727(toastMessage) + 18), tx = x + (w - tw) / 2;
            int ty = naturalPlayerY - 24;
            ModernRenderer.drawRoundedRect(ctx, tx, ty, tw, 20, 8, 0xEE1E293B);
            ctx.method_25300(tr, toastMessage, tx + tw / 2, ty + 6, 0xFFF1F5F9);
        }

        // Navbar
        renderNavbar(ctx, tr, x, naturalNavY, w, NAV_H, mx, my, navClick);
    }

    // ── ACCUEIL ──────────────────────────────────────────────────────────
    private void renderHome(class_332 ctx, class_327 tr, int x, int y, int w, int h,
                            double mx, double my, boolean click, int clipTop, int clipBottom) {
        // Draws the header, the optional speaker placement button, a search bar and then three
        // scrolling sections: up to 6 tracks, 3 playlists and 4 artists. The scrolling sections
        // are drawn inside a clip from below the search bar down to clipBottom.
        boolean isEn = LanguageUtil.isEnglish();
        int iy = y;

        // Header
        ctx.method_51433(tr,"§lCHEEZER",x+12,iy+2,C_ACCENT,false);
        String greeting = isEn ? "Good music, good vibes" : "Explorez, écoutez, créez";
        ctx.method_51433(tr, greeting, x + 12, iy + 14, C_TEXT3, false);

        // Bouton poser Onyx
        if (!PLAYER.speakerConnected && hasAvailableBackpackSpeaker()) {
            // Offered only when no speaker is connected and the backpack holds an unlocked
            // "onyx_speaker" entry. The button is pinned to the header's right edge.
            int pbW=64, pbH=20, pbX=x+w-pbW-12, pbY=iy;
            boolean pbHover = inBounds(mx, my, pbX, pbY, pbW, pbH);
            ModernRenderer.drawRoundedRect(ctx, pbX, pbY, pbW, pbH, 7, pbHover ? C_ACCENT_HOV : 0xCC2563EB);
            ctx.method_25300(tr, isEn ? "🔵 Place" : "🔵 Poser", pbX+pbW/2, pbY+6, 0xFFFFFFFF);
            // Returns at once after placing. This is before any clip is pushed, so no popClip is
            // needed, and the rest of the page is not drawn or clicked in this frame.
            if (click && pbHover) { placeOwnedSpeakerFromMusic(); return; }
        }
        iy += 28;

        // Search bar
        int sbarX=x+12, sbarW=w-24, sbarH=22, sbarY=iy;
        boolean sbarHov = inBounds(mx, my, sbarX, sbarY, sbarW, sbarH);
        ModernRenderer.drawRoundedRect(ctx, sbarX, sbarY, sbarW, sbarH, 11, 0xFF1F1F1F);
        String ds = searchQuery;
        // currentTimeMillis / 500 changes every half second, so the caret appears for 500 ms and
        // disappears for 500 ms. It is added only to the displayed copy, never to searchQuery
        // itself.
        if (searchFocused && System.currentTimeMillis()/500%2==0) ds += "|";
        ctx.method_51433(tr, (searchQuery.isEmpty()&&!searchFocused)
            ? (isEn?"Search music or artists…":"Rechercher titres, artistes…") : ds, sbarX+8, sbarY+7, (searchQuery.isEmpty()&&!searchFocused)?C_TEXT3:C_TEXT1, false);
        // Any click inside the bar focuses it and any other page click removes focus, so
        // keyPressed and charTyped stop writing to the query.
        if (click&&sbarHov) searchFocused=true; else if (click&&!sbarHov) searchFocused=false;
        iy += sbarH + 8;

        int clipH = Math.max(1, clipBottom - iy);
        renderHost.pushClip(ctx, x, iy, w, clipH);

        // Content is shifted up by the scroll offset and drawn from this line down. The clip hides
        // anything above iy, and the rows receive iy and clipBottom so hidden rows ignore hover
        // and clicks.
        int sy = iy - (int)scrollOffset;

        // Top Tracks
        ctx.method_51433(tr,(isEn?"🔥 Popular Tracks":"🔥 Morceaux Populaires"),x+12,sy,0xFFFFFFFF,true);
        sy += 16;
        List<SoundEntry> fl = getFilteredHomeTracks();
        if (fl.isEmpty()) {
            ctx.method_51433(tr,(isEn?"No tracks available":"Aucun morceau disponible"),x+14,sy+6,C_TEXT3,false);
            sy+=24;
        } else {
            // Shows at most six matches in 46 px steps (42 px rows with a 4 px gap).
            // estimateMaxScroll counts the same six when it limits scrolling.
            int count = Math.min(6, fl.size());
            for (int i=0;i<count;i++) {
                SoundEntry s=fl.get(i);
                renderSoundRow(ctx,tr,x+8,sy,w-16,s,mx,my,click,iy,clipBottom,fl,i);
                sy+=46;
            }
        }

        // Playlists en vedette
        sy += 10;
        ctx.method_51433(tr,(isEn?"✨ Featured Playlists":"✨ Playlists en Vedette"),x+12,sy,0xFFFFFFFF,true);
        sy += 16;
        // Shows community playlists, or the player's own playlists when there are no community
        // playlists, capped at three cards 58 px apart.
        List<Playlist> showPl = communityPlaylists.isEmpty()
            ? myPlaylists : communityPlaylists;
        if (showPl.isEmpty()) {
            ctx.method_51433(tr,(isEn?"No playlists yet":"Aucune playlist pour le moment"),x+14,sy+6,C_TEXT3,false); sy+=24;
        } else {
            int pCount = Math.min(3, showPl.size());
            for (int i = 0; i < pCount; i++) {
                Playlist p = showPl.get(i);
                renderPlaylistCard(ctx,tr,x+8,sy,w-16,p,mx,my,click,iy,clipBottom); sy+=58;
            }
        }

        // Artists list
        sy += 10;
        ctx.method_51433(tr,(isEn?"🌟 Featured Artists":"🌟 Artistes en Vedette"),x+12,sy,0xFFFFFFFF,true);
        sy += 16;
        if (artistList.isEmpty()) {
            ctx.method_51433(tr,(isEn?"No approved artists found":"Aucun artiste approuvé"),x+14,sy+6,C_TEXT3,false);
            sy += 24;
        } else {
            // Up to four artists in one row, with 36 px avatars at a 52 px step, so the row needs
            // x + 12 + 4·52 px. Names are cut to 48 px. Each hit box covers the avatar plus 16 px
            // of label.
            int avatarSize = 36, stepX = 52, artistsStartX = x + 12;
            for (int i = 0; i < Math.min(4, artistList.size()); i++) {
                ArtistInfo a = artistList.get(i);
                int ax = artistsStartX + i * stepX;
                boolean hov = inBounds(mx,my,ax,sy,avatarSize,avatarSize+16);
                
                renderArtistAvatar(ctx, tr, ax, sy, avatarSize, a.uuid, a.username);
                
                String aName = trim(tr, a.username, stepX - 4);
                ctx.method_25300(tr,aName,ax+avatarSize/2,sy+avatarSize+3,hov?C_ACCENT:C_TEXT2);
                if (click && hov) openArtistProfile(a);
            }
            sy += avatarSize + 22;
        }

        renderHost.popClip(ctx);
    }

    /**
     * Public releases come first and then library sounds not already listed, with duplicates found
     * by id through SoundEntry.equals. The query matches name or author as a case-insensitive
     * substring, and an empty query keeps everything. A null name or author on a matching
     * candidate would throw here.
     */
    private List<SoundEntry> getFilteredHomeTracks() {
        List<SoundEntry> l = new ArrayList<>();
        for (SoundEntry s : publicReleases)
            if (searchQuery.isEmpty()||s.name.toLowerCase().contains(searchQuery.toLowerCase())||s.author.toLowerCase().contains(searchQuery.toLowerCase())) l.add(s);
        for (SoundEntry s : allSounds)
            if (!l.contains(s)&&(searchQuery.isEmpty()||s.name.toLowerCase().contains(searchQuery.toLowerCase())||s.author.toLowerCase().contains(searchQuery.toLowerCase()))) l.add(s);
        return l;
    }

    // ── BIBLIOTHÈQUE ─────────────────────────────────────────────────────
    private void renderLibrary(class_332 ctx, class_327 tr, int x, int y, int w, int h,
                               double mx, double my, boolean click, int clipTop, int clipBottom) {
        // Draws a header, a search bar and three tabs, then the content of the selected tab inside
        // a clip. Switching tab resets the scroll, because the three lists have unrelated heights.
        boolean isEn = LanguageUtil.isEnglish();
        int iy = y;
        ctx.method_51433(tr,(isEn?"My Library":"Ma Bibliothèque"),x+12,iy+2,0xFFFFFFFF,true);
        iy += 18;

        // Search bar
        int sbX=x+12, sbW=w-24, sbH=20, sbY=iy;
        boolean sbHov = inBounds(mx, my, sbX, sbY, sbW, sbH);
        ModernRenderer.drawRoundedRect(ctx,sbX,sbY,sbW,sbH,10,0xFF1F1F1F);
        String ds=searchQuery;
        if (searchFocused&&System.currentTimeMillis()/500%2==0) ds+="|";
        ctx.method_51433(tr,(searchQuery.isEmpty()&&!searchFocused)?(isEn?"Search in library…":"Rechercher…"):ds,sbX+8,sbY+6,(searchQuery.isEmpty()&&!searchFocused)?C_TEXT3:C_TEXT1,false);
        if (click&&sbHov) searchFocused=true; else if (click&&!sbHov) searchFocused=false;
        iy += sbH + 8;

        // Onglets
        int tabW=(w-32)/3;
        // Three equal tabs with 4 px gaps. Example: w 200 gives tabW 56 and tabs at x + 12, x + 72
        // and x + 132, ending at x + 188 to leave a 12 px margin.
        int t1X=x+12, t2X=x+16+tabW, t3X=x+20+tabW*2;
        int tabH=20, tabY=iy;
        boolean t1Sel = currentLibTab==LibraryTab.MY_MUSIC;
        boolean t2Sel = currentLibTab==LibraryTab.MY_PLAYLISTS;
        boolean t3Sel = currentLibTab==LibraryTab.MY_RELEASES;
        
        // Tab 1
        ModernRenderer.drawRoundedRect(ctx,t1X,tabY,tabW,tabH,6,t1Sel?C_ACCENT:0xFF222222);
        ctx.method_25300(tr,(isEn?"🎵 My Music":"🎵 Morceaux"),t1X+tabW/2,tabY+6,t1Sel?C_BG:C_TEXT2);
        if (click&&inBounds(mx,my,t1X,tabY,tabW,tabH)) { currentLibTab=LibraryTab.MY_MUSIC; scrollOffset=0; }
        
        // Tab 2
        ModernRenderer.drawRoundedRect(ctx,t2X,tabY,tabW,tabH,6,t2Sel?C_ACCENT:0xFF222222);
        ctx.method_25300(tr,(isEn?"📂 Playlists":"📂 Playlists"),t2X+tabW/2,tabY+6,t2Sel?C_BG:C_TEXT2);
        if (click&&inBounds(mx,my,t2X,tabY,tabW,tabH)) { currentLibTab=LibraryTab.MY_PLAYLISTS; scrollOffset=0; }
        
        // Tab 3
        ModernRenderer.drawRoundedRect(ctx,t3X,tabY,tabW,tabH,6,t3Sel?C_ACCENT:0xFF222222);
        ctx.method_25300(tr,(isEn?"⬆ Releases":"⬆ Sorties"),t3X+tabW/2,tabY+6,t3Sel?C_BG:C_TEXT2);
        if (click&&inBounds(mx,my,t3X,tabY,tabW,tabH)) { currentLibTab=LibraryTab.MY_RELEASES; scrollOffset=0; }
        iy += tabH + 8;

        int clipH = Math.max(1, clipBottom - iy);
        renderHost.pushClip(ctx, x, iy, w, clipH);

        int sy = iy - (int)scrollOffset;

        if (currentLibTab==LibraryTab.MY_MUSIC) {
            // Filtres catégories
            String[] cats={"All","Battle","Music","Route","Cheezy"};
            // Five category chips share w − 24 px, each drawn 2 px narrower to leave a gap.
            // Example: w 200 gives catW 35 and 33 px chips.
            int catW=(w-24)/5;
            for (int i=0;i<cats.length;i++) {
                int cx=x+12+i*catW; boolean sel=activeCategory.equals(cats[i]);
                ModernRenderer.drawRoundedRect(ctx,cx,sy,catW-2,16,8,sel?C_ACCENT:0xFF1F1F1F);
                ctx.method_25300(tr,cats[i],cx+(catW-2)/2,sy+4,sel?C_BG:C_TEXT2);
                if (click&&inBounds(mx,my,cx,sy,catW-2,16)) { activeCategory=cats[i]; scrollOffset=0; }
            }
            sy += 22;

            // Panel enceinte connectée
            if (PLAYER.speakerConnected) {
                // The 58 px speaker panel plus an 8 px gap pushes the track list down by 66 px. It
                // appears only on the My Music tab while a speaker is connected.
                renderSpeakerPanel(ctx,tr,x+12,sy,w-24,mx,my,click); sy+=66;
            }

            List<SoundEntry> tracks = getFilteredLibraryTracks();
            if (tracks.isEmpty()) {
                ctx.method_51433(tr,(isEn?"No music available":"Aucun morceau disponible"),x+14,sy+10,C_TEXT3,false);
            } else {
                for (int i = 0; i < tracks.size(); i++) {
                    SoundEntry s = tracks.get(i);
                    renderSoundRow(ctx,tr,x+8,sy,w-16,s,mx,my,click,iy,clipBottom,tracks,i);
                    sy += 46;
                }
            }
        } else if (currentLibTab==LibraryTab.MY_PLAYLISTS) {
            // Bouton Créer
            int nbW=w-24, nbH=24;
            boolean newHov = inBounds(mx,my,x+12,sy,nbW,nbH);
            ModernRenderer.drawRoundedRect(ctx,x+12,sy,nbW,nbH,8,newHov?C_CHEEZER_HOV:C_CHEEZER);
            ctx.method_25300(tr,(isEn?"+ Create Playlist":"+ Créer une Playlist"),x+12+nbW/2,sy+8,0xFFFFFFFF);
            // Opening the form clears every field and the pending-save flag, so a playlist that
            // was started but not saved does not carry over. The same form is reused by
            // clonePlaylistToMyPlaylists.
            if (click&&newHov) { 
                currentPage=Page.CREATE_PLAYLIST; 
                newPlaylistTracks.clear(); 
                newPlaylistName=""; 
                newPlaylistPublic=false; 
                createPlaylistSearchQuery=""; 
                createPlaylistSearchFocused=false; 
                nameFocused=false; 
                savePlaylistPending=false; 
                scrollOffset=0; 
            }
            sy += nbH + 10;

            if (myPlaylists.isEmpty()) {
                ctx.method_51433(tr,(isEn?"No personal playlists created":"Aucune playlist personnelle"),x+14,sy+10,C_TEXT3,false);
            } else {
                for (Playlist p:myPlaylists) { 
                    renderPlaylistCard(ctx,tr,x+8,sy,w-16,p,mx,my,click,iy,clipBottom); 
                    sy+=58; 
                }
            }
        } else {
            // Onglet Releases (Sorties Cheezy publiées)
            if (myReleases.isEmpty()) {
                ctx.method_51433(tr,(isEn?"No published Cheezy release":"Aucune sortie Cheezy publiée"),x+14,sy+10,C_TEXT3,false);
            } else {
                for (int i=0;i<myReleases.size();i++) {
                    SoundEntry r=myReleases.get(i);
                    renderSoundRow(ctx,tr,x+8,sy,w-16,r,mx,my,click,iy,clipBottom,myReleases,i);
                    sy+=46;
                }
            }
        }

        renderHost.popClip(ctx);
    }

    /**
     * Maps the category chip to its list, with "Cheezy" meaning public releases. When the query is
     * empty the list itself is returned, not a copy. Otherwise matches are names or authors
     * containing the query, ignoring case.
     */
    private List<SoundEntry> getFilteredLibraryTracks() {
        List<SoundEntry> base = switch (activeCategory) {
            case "Battle" -> battleSounds;
            case "Route" -> roadSounds;
            case "Music" -> musicSounds;
            case "Cheezy" -> publicReleases;
            default -> allSounds;
        };
        if (searchQuery.isEmpty()) return base;
        List<SoundEntry> f = new ArrayList<>();
        for (SoundEntry s:base) if (s.name.toLowerCase().contains(searchQuery.toLowerCase())||s.author.toLowerCase().contains(searchQuery.toLowerCase())) f.add(s);
        return f;
    }

    // ── ARTISTES ─────────────────────────────────────────────────────────
    private void renderArtists(class_332 ctx, class_327 tr, int x, int y, int w, int h,
                               double mx, double my, boolean click, int clipTop, int clipBottom) {
        // Lays artists out as cards in a grid of one to four columns, with one column per 150 px
        // of width, and skips cards outside the clip. The clip is popped in a finally block so an
        // exception while drawing cannot leave it pushed.
        boolean isEn = LanguageUtil.isEnglish();
        ctx.method_51433(tr,(isEn?"Artists":"Artistes"),x+12,y+2,0xFFFFFFFF,true);
        ctx.method_51433(tr,(isEn?"Approved Cheezer creators":"Créateurs Cheezer approuvés"),x+12,y+15,C_TEXT3,false);
        
        int top = y + 32;
        int clipH = Math.max(1, clipBottom - top);
        renderHost.pushClip(ctx, x, top, w, clipH);
        try {
            // Example: w 320 gives 2 columns and cardW = (320 − 24 − 8) / 2 = 144. w 100 gives 1
            // column, and the width is raised to the 86 px minimum if needed.
            int columns = Math.max(1, Math.min(4, w / 150));
            int gap = 8;
            int cardW = Math.max(86, (w - 24 - gap * (columns - 1)) / columns);
            int cardH = 88;

            for (int i = 0; i < artistList.size(); i++) {
                ArtistInfo a = artistList.get(i);
                int col = i % columns;
                int row = i / columns;
                int ax = x + 12 + col * (cardW + gap);
                int ay = top + row * (cardH + gap) - (int) scrollOffset;
                // Cards entirely above the clip top or below clipBottom are skipped. They would be
                // hidden anyway, and skipping them also keeps off-screen cards from taking clicks.
                if (ay + cardH < top || ay > clipBottom) continue;

                boolean hov = inBounds(mx, my, ax, ay, cardW, cardH);
                ModernRenderer.drawRoundedRectWithBorder(ctx, ax, ay, cardW, cardH, 9,
                    hov ? C_CARD_HOVER : C_CARD, hov ? C_ACCENT : 0xFF343434, 1);

                renderArtistAvatar(ctx, tr, ax + (cardW - 38) / 2, ay + 8, 38, a.uuid, a.username);
                ctx.method_25300(tr, trim(tr, a.username, cardW - 10), ax + cardW / 2, ay + 51, 0xFFFFFFFF);
                String stats = a.tracks.size() + (isEn ? " tracks" : " titres")
                    + " · " + a.totalPlays + " ▶";
                ctx.method_25300(tr, trim(tr, stats, cardW - 8), ax + cardW / 2, ay + 68, C_TEXT3);

                if (click && hov) openArtistProfile(a);
            }

            if (artistList.isEmpty()) {
                ctx.method_25300(tr, isEn ? "No approved artist" : "Aucun artiste approuvé",
                    x + w / 2, top + 30, C_TEXT3);
            }
        } finally {
            renderHost.popClip(ctx);
        }
    }

    // ── PROFIL ARTISTE ───────────────────────────────────────────────────
    private void renderArtistProfile(class_332 ctx, class_327 tr, int x, int y, int w, int h,
                                     double mx, double my, boolean click, int clipTop, int clipBottom) {
        // If the artist is missing, the page falls back to HOME for the next frame instead of
        // drawing empty content.
        if (detailArtist == null) { currentPage = Page.HOME; return; }
        boolean isEn = LanguageUtil.isEnglish();
        int iy = y;

        // Bouton retour
        boolean bhov = inBounds(mx,my,x+10,iy,20,20);
        ctx.method_51433(tr,"←",x+12,iy+4,bhov?C_ACCENT:0xFFFFFFFF,false);
        // The back arrow returns before the clip is pushed, so there is no popClip to balance.
        if (click&&bhov) { currentPage=prevPage; scrollOffset=0; return; }
        iy += 22;

        int clipH = Math.max(1, clipBottom - iy);
        renderHost.pushClip(ctx, x, iy, w, clipH);

        int sy = iy - (int)scrollOffset;

        // En-tête Artiste
        ModernRenderer.drawRoundedRect(ctx,x+8,sy,w-16,72,10,0xFF181818);
        ModernRenderer.drawRoundedRectWithBorder(ctx,x+8,sy,w-16,72,10,0,C_CARD_HOVER,1);
        
        renderArtistAvatar(ctx, tr, x+16, sy+14, 44, detailArtist.uuid, detailArtist.username);
        
        int textX = x + 68;
        ctx.method_51433(tr,"§l"+trim(tr,detailArtist.username,w-85),textX,sy+12,0xFFFFFFFF,false);
        ctx.method_51433(tr,(isEn?"✓ Verified Artist":"✓ Artiste Officiel"),textX,sy+26,C_ACCENT,false);
        
        String stats = detailArtist.tracks.size()+(isEn?" tracks":" morceaux")+" · "+detailArtist.totalPlays+" ▶";
        ctx.method_51433(tr,stats,textX,sy+40,C_TEXT3,false);
        sy += 78;

        // Boutons Play All
        if (!detailArtist.tracks.isEmpty()) {
            int rw = w-24, rh=22;
            boolean playHov = inBounds(mx,my,x+12,sy,rw,rh);
            ModernRenderer.drawRoundedRect(ctx,x+12,sy,rw,rh,8,playHov?C_ACCENT_HOV:C_ACCENT);
            ctx.method_25300(tr,(isEn?"▶ Play All Songs":"▶ Tout Écouter"),x+12+rw/2,sy+7,C_BG);
            // Starts the queue with a null playlist, so render's natural-end check will not move
            // on to the next track. The ⏭ button still moves through the queue.
            if (click&&playHov) playPlaylistQueue(detailArtist.tracks, null, 0);
            sy += rh + 10;
        }

        // Liste des chansons
        ctx.method_51433(tr,(isEn?"Tracks by "+detailArtist.username:"Morceaux de "+detailArtist.username),x+12,sy,0xFFFFFFFF,true);
        sy += 16;
        if (detailArtist.tracks.isEmpty()) {
            ctx.method_51433(tr,(isEn?"No public tracks found":"Aucun morceau publié"),x+14,sy+6,C_TEXT3,false);
            sy+=24;
        } else {
            for (int i=0;i<detailArtist.tracks.size();i++) {
                SoundEntry s=detailArtist.tracks.get(i);
                renderSoundRow(ctx,tr,x+8,sy,w-16,s,mx,my,click,iy,clipBottom,detailArtist.tracks,i);
                sy+=46;
            }
        }

        if (!detailArtist.playlists.isEmpty()) {
            sy += 10;
            ctx.method_51433(tr,(isEn?"Playlists":"Playlists"),x+12,sy,0xFFFFFFFF,true);
            sy += 16;
            for (Playlist p:detailArtist.playlists) {
                renderPlaylistCard(ctx,tr,x+8,sy,w-16,p,mx,my,click,iy,clipBottom);
                sy+=58;
            }
        }
        
        renderHost.popClip(ctx);
    }

    private void openArtistProfile(ArtistInfo a) {
        detailArtist=a;
        prevPage=currentPage;
        currentPage=Page.ARTIST_PROFILE;
        scrollOffset=0;
    }

    // ── DÉTAIL PLAYLIST ──────────────────────────────────────────────────
    private void renderPlaylistDetail(class_332 ctx, class_327 tr, int x, int y, int w, int h,
                                      double mx, double my, boolean click, int clipTop, int clipBottom) {
        // Same fallback as the artist page: with no playlist selected, HOME is shown from the next
        // frame.
        if (detailPlaylist==null) { currentPage=Page.HOME; return; }
        boolean isEn = LanguageUtil.isEnglish();
        int iy = y;
        boolean backHov = inBounds(mx,my,x+10,iy,20,20);
        ctx.method_51433(tr,"←",x+12,iy+4,backHov?C_ACCENT:0xFFFFFFFF,false);
        if (click&&backHov) { currentPage=prevPage; scrollOffset=0; return; }
        iy += 22;

        int clipH = Math.max(1, clipBottom - iy);
        renderHost.pushClip(ctx, x, iy, w, clipH);
        int sy = iy - (int)scrollOffset;

        ModernRenderer.drawRoundedRect(ctx,x+8,sy,w-16,68,10,0xFF181818);
        ModernRenderer.drawRoundedRect(ctx,x+16,sy+10,48,48,8,detailPlaylist.color);
        ctx.method_25300(tr,"📂",x+40,sy+28,0xFFFFFFFF);
        
        int textX = x + 72;
        ctx.method_51433(tr,"§l"+trim(tr,detailPlaylist.name,w-85),textX,sy+12,0xFFFFFFFF,false);
        ctx.method_51433(tr,(isEn?"by ":"par ")+detailPlaylist.ownerName,textX,sy+26,C_TEXT2,false);
        
        String badge = (detailPlaylist.isPublic?"🌐 "+(isEn?"Public":"Publique"):"🔒 "+(isEn?"Private":"Privée"))
            +" · "+detailPlaylist.tracks.size()+(isEn?" tracks":" titres");
        ctx.method_51433(tr,badge,textX,sy+40,C_TEXT3,false);
        sy += 74;

        int rbtnW=(w-28)/2;
        // Compared ignoring case with the current player's uuid. When there is no player,
        // getPlayerUuid returns "", which never matches a non-empty owner, so the Add button is
        // shown.
        boolean isMine = detailPlaylist.ownerUuid!=null
            && detailPlaylist.ownerUuid.equalsIgnoreCase(getPlayerUuid());

        boolean playHov = inBounds(mx,my,x+12,sy,rbtnW,22);
        ModernRenderer.drawRoundedRect(ctx,x+12,sy,rbtnW,22,7,playHov?C_ACCENT_HOV:C_ACCENT);
        ctx.method_25300(tr,(isEn?"▶ Play":"▶ Écouter"),x+12+rbtnW/2,sy+7,C_BG);
        // The button is drawn even for an empty playlist, but a click only starts a queue when
        // there is at least one track.
        if (click&&playHov && !detailPlaylist.tracks.isEmpty()) playPlaylistQueue(detailPlaylist.tracks, detailPlaylist, 0);

        if (isMine) {
            boolean delHov = inBounds(mx,my,x+16+rbtnW,sy,rbtnW,22);
            ModernRenderer.drawRoundedRect(ctx,x+16+rbtnW,sy,rbtnW,22,7,delHov?0xFFDC2626:0xFF7F1D1D);
            ctx.method_25300(tr,(isEn?"🗑 Delete":"🗑 Supprimer"),x+16+rbtnW+rbtnW/2,sy+7,0xFFFEE2E2);
            if (click&&delHov) deletePlaylist(detailPlaylist);
        } else {
            boolean cloneHov = inBounds(mx,my,x+16+rbtnW,sy,rbtnW,22);
            ModernRenderer.drawRoundedRect(ctx,x+16+rbtnW,sy,rbtnW,22,7,cloneHov?0xFF334155:0xFF1E293B);
            ctx.method_25300(tr,(isEn?"❤ Add":"❤ Ajouter"),x+16+rbtnW+rbtnW/2,sy+7,0xFFFFFFFF);
            if (click&&cloneHov) clonePlaylistToMyPlaylists(detailPlaylist);
        }
        sy += 30;

        if (detailPlaylist.tracks.isEmpty()) {
            ctx.method_51433(tr,(isEn?"No tracks in this playlist":"Cette playlist est vide"),x+14,sy+10,C_TEXT3,false);
        } else {
            for (int i=0;i<detailPlaylist.tracks.size();i++) {
                SoundEntry s=detailPlaylist.tracks.get(i);
                renderSoundRow(ctx,tr,x+8,sy,w-16,s,mx,my,click,iy,clipBottom,detailPlaylist.tracks,i);
                sy+=46;
            }
        }
        renderHost.popClip(ctx);
    }

    /** Supprime une playlist personnelle via l'API REST. */
    private void deletePlaylist(Playlist p) {
        // Nothing is sent unless the session is validated and the playlist belongs to the current
        // player. The same ownership rule decides whether the Delete button is shown.
        if (p==null||p.id==null||!SessionManager.isValidated()) return;
        if (p.ownerUuid==null||!p.ownerUuid.equalsIgnoreCase(getPlayerUuid())) return;
        HttpRequest req = authenticatedMusicRequest(getBackendHttp() + "/playlists/personal/" + getPlayerUuid() + "/" + p.id)
            .DELETE().build();
        // Only status 200 counts as success. Local lists are pruned first so the card disappears
        // at once, then both lists are fetched again to match the server. Any other status and any
        // network exception become a toast with no local change.
        http.sendAsync(req,HttpResponse.BodyHandlers.ofString())
            .thenAccept(r -> onClient(() -> {
                if (r.statusCode()==200) {
                    myPlaylists.removeIf(pl->pl.id.equals(p.id));
                    if (p.isPublic) communityPlaylists.removeIf(pl->pl.id.equals(p.id));
                    currentPage=Page.LIBRARY; currentLibTab=LibraryTab.MY_PLAYLISTS; scrollOffset=0;
                    showToast((LanguageUtil.isEnglish()?"Playlist deleted!":"Playlist supprimée !"));
                    loadMyPlaylists();
                    if (p.isPublic) loadCommunityPlaylists();
                } else showToast((LanguageUtil.isEnglish()?"Delete failed ("+r.statusCode()+")":"Échec de suppression ("+r.statusCode()+")"));
            }))
            .exceptionally(ex -> { onClient(() -> showToast((LanguageUtil.isEnglish()?"Network error":"Erreur réseau"))); return null; });
    }

    /** Clone une playlist dans "Mes Playlists" de l'utilisateur. */
    private void clonePlaylistToMyPlaylists(Playlist p) {
        // Copies the name and tracks into the creation form, forces the copy to private and saves
        // at once without opening the form. The toast appears right away, before the save
        // completes.
        if (p==null) return;
        newPlaylistName   = p.name;
        newPlaylistPublic = false;
        newPlaylistTracks.clear();
        newPlaylistTracks.addAll(p.tracks);
        saveNewPlaylist();
        showToast((LanguageUtil.isEnglish()?"Playlist added to library!":"Playlist ajoutée à votre bibliothèque !"));
    }

    // ── CRÉATION PLAYLIST ────────────────────────────────────────────────
    private void renderCreatePlaylist(class_332 ctx, class_327 tr, int x, int y, int w, int h,
                                      double mx, double my, boolean click, int clipTop, int clipBottom) {
        // Draws a name field, a private/public toggle, a search box, a scrolling checklist of
        // selectable tracks and a save button fixed above clipBottom. Only the checklist scrolls.
        // Clicking the name field or the search box focuses that one and unfocuses the other.
        boolean isEn = LanguageUtil.isEnglish();
        int iy = y;

        // Header retour
        boolean backHov = inBounds(mx,my,x+10,iy,20,20);
        ctx.method_51433(tr,"←",x+12,iy+4,backHov?C_CHEEZER:0xFFFFFFFF,false);
        // Leaving clears the search and focus state but keeps the name and selected tracks. The
        // Create button in the library resets those.
        if (click&&backHov) { 
            currentPage=Page.LIBRARY; 
            currentLibTab=LibraryTab.MY_PLAYLISTS; 
            createPlaylistSearchQuery = ""; 
            createPlaylistSearchFocused = false; 
            nameFocused = false;
            scrollOffset=0; 
            return; 
        }
        ctx.method_51433(tr,(isEn?"New Playlist":"Nouvelle Playlist"),x+36,iy+4,0xFFFFFFFF,true);
        iy += 24;

        // Champ Nom
        boolean nHov = inBounds(mx, my, x+12, iy, w-24, 22);
        int nColor = nameFocused ? C_CHEEZER : nHov ? 0xFF3E3E3E : 0xFF282828;
        ModernRenderer.drawRoundedRectWithBorder(ctx,x+12,iy,w-24,22,6,0xFF181818,nColor,1);
        String dname=newPlaylistName;
        if (nameFocused&&System.currentTimeMillis()/500%2==0) dname+="|";
        ctx.method_51433(tr,(newPlaylistName.isEmpty()&&!nameFocused)?(isEn?"Playlist title…":"Titre de la playlist…"):truncate(tr, dname, w - 48),x+18,iy+7,(newPlaylistName.isEmpty()&&!nameFocused)?C_TEXT3:C_TEXT1,false);
        if (click && nHov) {
            nameFocused = true;
            createPlaylistSearchFocused = false;
        } else if (click && !nHov) {
            nameFocused = false;
        }
        iy += 28;

        // Public / Privé toggle
        int hw=(w-28)/2;
        ModernRenderer.drawRoundedRect(ctx,x+12,iy,hw,20,6,!newPlaylistPublic?C_CHEEZER:0xFF222222);
        ctx.method_25300(tr,(isEn?"🔒 Private":"🔒 Privée"),x+12+hw/2,iy+6,!newPlaylistPublic?0xFFFFFFFF:C_TEXT2);
        if (click&&inBounds(mx,my,x+12,iy,hw,20)) newPlaylistPublic=false;

        ModernRenderer.drawRoundedRect(ctx,x+16+hw,iy,hw,20,6,newPlaylistPublic?C_CYAN:0xFF222222);
        ctx.method_25300(tr,(isEn?"🌐 Public":"🌐 Publique"),x+16+hw+hw/2,iy+6,newPlaylistPublic?C_BG:C_TEXT2);
        if (click&&inBounds(mx,my,x+16+hw,iy,hw,20)) newPlaylistPublic=true;
        iy += 26;

        // Barre de recherche de sons
        int sbW = w - 24, sbH=22, sbX=x+12;
        boolean sHov = inBounds(mx, my, sbX, iy, sbW, sbH);
        int sborder = createPlaylistSearchFocused ? C_CHEEZER : sHov ? 0xFF3E3E3E : 0xFF282828;
        ModernRenderer.drawRoundedRectWithBorder(ctx, sbX, iy, sbW, sbH, 6, 0xFF181818, sborder, 1);
        ctx.method_51433(tr, "🔍", sbX+6, iy+6, createPlaylistSearchFocused ? C_CHEEZER : C_TEXT3, false);
        String dsearch = createPlaylistSearchQuery;
        if (createPlaylistSearchFocused && System.currentTimeMillis() / 500 % 2 == 0) dsearch += "|";
        boolean emptySearch = createPlaylistSearchQuery.isEmpty();
        String ph = isEn ? "Search tracks…" : "Rechercher un titre…";
        // The text area is 32 px narrower than the box when the query is empty and 46 px narrower
        // when it is not, which leaves room for the ✕ clear control at the right.
        int textMaxW = sbW - (emptySearch ? 32 : 46);
        ctx.method_51433(tr, (emptySearch && !createPlaylistSearchFocused) ? ph : truncate(tr, dsearch, textMaxW),
            sbX+22, iy+6, (emptySearch && !createPlaylistSearchFocused) ? C_TEXT3 : C_TEXT1, false);
        
        if (!emptySearch) {
            boolean clrH = inBounds(mx, my, sbX + sbW - 18, iy+3, 16, 16);
            ctx.method_51433(tr, "✕", sbX+sbW-14, iy+6, clrH ? 0xFFFF5555 : C_TEXT3, false);
            if (click && clrH) { createPlaylistSearchQuery = ""; scrollOffset = 0; }
        }
        if (click && sHov) { createPlaylistSearchFocused = true; nameFocused = false; }
        else if (click && !sHov) { createPlaylistSearchFocused = false; }
        iy += 26;

        // Liste filtrée des chansons sélectionnables
        List<SoundEntry> selectable = new ArrayList<>();
        // Selectable tracks are the owned library sounds followed by public releases whose id is
        // not already present. A release that is also owned appears once, in its library form.
        selectable.addAll(backpackSounds);
        for (SoundEntry pub : publicReleases) {
            if (!selectable.contains(pub)) selectable.add(pub);
        }

        List<SoundEntry> filteredSelectable = new ArrayList<>();
        // The query is trimmed and lowercased. A track is kept if either its name or its author
        // contains it, and null names or authors count as no match.
        String q = createPlaylistSearchQuery.trim().toLowerCase();
        for (SoundEntry s : selectable) {
            if (!q.isEmpty() && (s.name == null || !s.name.toLowerCase().contains(q)) 
                         && (s.author == null || !s.author.toLowerCase().contains(q))) continue;
            filteredSelectable.add(s);
        }

        String headerTracks;
        if (q.isEmpty()) {
            headerTracks = (isEn?"Select tracks (":"Sélectionnez des titres (") + newPlaylistTracks.size() + ")";
        } else {
            headerTracks = (isEn?"Tracks (":"Titres (") + newPlaylistTracks.size()
                + (isEn?" sel. · ":" sél. · ") + filteredSelectable.size() + (isEn?" found)":" trouvés)");
        }
        ctx.method_51433(tr, headerTracks, x+14, iy, C_TEXT3, false);
        iy += 12;

        // The checklist ends 32 px above clipBottom, which leaves room for the save button drawn
        // at clipBottom − 26.
        int slistH = Math.max(1, clipBottom - iy - 32);
        renderHost.pushClip(ctx, x, iy, w, slistH);

        int sy = iy - (int)scrollOffset;
        if (filteredSelectable.isEmpty()) {
            ctx.method_25300(tr,(isEn?"No matching tracks":"Aucun titre correspondant"), x+w/2, sy+14, C_TEXT3);
        } else {
            for (SoundEntry s : filteredSelectable) {
                boolean added = newPlaylistTracks.contains(s);
                int rowH = 32;
                // A row reacts only when it overlaps the list viewport and the mouse is inside it,
                // so rows hidden under the header or the save button cannot be toggled.
                boolean inVp = (sy + rowH > iy && sy < iy + slistH) && (my >= iy && my <= iy+slistH);
                boolean rowHov = inVp && inBounds(mx, my, x+8, sy, w-16, rowH);
                ModernRenderer.drawRoundedRect(ctx, x+8, sy, w-16, rowH, 6, added ? 0x33FC3C44 : (rowHov ? C_CARD_HOVER : C_CARD));
                
                ctx.method_51433(tr, added?"☑":"☐", x+14, sy+11, added ? C_CHEEZER : C_TEXT3, false);
                ctx.method_51433(tr, trim(tr, s.name, w-80), x+30, sy+7, 0xFFFFFFFF, false);
                ctx.method_51433(tr, s.duration, x+w-40, sy+11, C_TEXT3, false);
                
                if (click && rowHov) {
                    // Toggles membership by id through SoundEntry.equals. Selection order is the
                    // click order, and that order is sent when the playlist is saved.
                    if (added) newPlaylistTracks.remove(s); else newPlaylistTracks.add(s);
                }
                sy += rowH + 4;
            }
        }
        renderHost.popClip(ctx);

        // Bouton sauvegarder stick au bas
        int sbtnY = clipBottom - 26;
        // The save button is greyed out and ignores clicks while a save is in flight, and
        // saveNewPlaylist checks the same flag again.
        int sbtnW = w - 24, sbtnH = 22, sbtnX = x + 12;
        boolean saveHov = inBounds(mx, my, sbtnX, sbtnY, sbtnW, sbtnH);
        
        // Bloquer visuellement pendant la sauvegarde
        int saveBtnBg = savePlaylistPending ? 0xFF4B5563 : (saveHov ? C_CHEEZER_HOV : C_CHEEZER);
        ModernRenderer.drawRoundedRect(ctx, sbtnX, sbtnY, sbtnW, sbtnH, 8, saveBtnBg);
        String saveLabel = savePlaylistPending
            ? (isEn ? "⌛ Saving..." : "⌛ Enregistrement...")
            : (isEn ? "💾 Save Playlist" : "💾 Enregistrer la Playlist");
        ctx.method_25300(tr, saveLabel, sbtnX + sbtnW/2, sbtnY+7, 0xFFFFFFFF);

        if (click && saveHov && !savePlaylistPending) saveNewPlaylist();
    }

    // ── COMMUNAUTÉ ──────────────────────────────────────────────────────
    private void renderCommunity(class_332 ctx, class_327 tr, int x, int y, int w, int h,
                                 double mx, double my, boolean click, int clipTop, int clipBottom) {
        // Lists every community playlist as a 58 px card inside a clip, with no search or filter.
        boolean isEn = LanguageUtil.isEnglish();
        int iy = y;
        ctx.method_51433(tr,(isEn?"Community Playlists":"Playlists Communautaires"),x+12,iy+2,0xFFFFFFFF,true);
        iy += 18;
        
        int clipH = Math.max(1, clipBottom - iy);
        renderHost.pushClip(ctx, x, iy, w, clipH);
        int sy = iy - (int)scrollOffset;
        
        if (communityPlaylists.isEmpty()) {
            ctx.method_51433(tr,(isEn?"No community playlists shared yet":"Aucune playlist communautaire"),x+14,sy+10,C_TEXT3,false);
        } else {
            for (Playlist p:communityPlaylists) { 
                renderPlaylistCard(ctx,tr,x+8,sy,w-16,p,mx,my,click,iy,clipBottom); 
                sy+=58; 
            }
        }
        renderHost.popClip(ctx);
    }

    // ── UTILITAIRES DE RENDU COMMUN ──────────────────────────────────────

    private void renderArtistAvatar(class_332 ctx, class_327 tr, int ax, int ay, int size, String uuid, String username) {
        // With a resolved skin, draws two 8×8 regions of the 64×64 skin texture (u 8 and u 40, v
        // 8) scaled to size, the second over the first, on a faint rounded backing. Otherwise it
        // draws a grey circle with a person glyph.
        class_310 client = class_310.method_1551();
        class_8685 skin = SocialPlayerSkinResolver.resolve(client, uuid, username);
        
        if (skin != null) {
            ModernRenderer.drawRoundedRect(ctx,ax-1,ay-1,size+2,size+2,size/2,0x334DD0E1); 
            ctx.method_25293(skin.comp_1626(), ax, ay, size, size, 8.0F, 8.0F, 8, 8, 64, 64);
            ctx.method_25293(skin.comp_1626(), ax, ay, size, size, 40.0F, 8.0F, 8, 8, 64, 64);
        } else {
            ModernRenderer.drawCircle(ctx, ax + size/2, ay + size/2, size/2, 0xFF334155);
            ctx.method_25300(tr, "👤", ax + size/2, ay + size/2 - 4, 0xFFFFFFFF);
        }
    }

    private void renderSoundRow(class_332 ctx, class_327 tr, int x, int y, int w, SoundEntry s,
                                double mx, double my, boolean click, int clipTop, int clipBottom, List<SoundEntry> queue, int index) {
        // Each track row is 42 px high and is drawn for every list. A click plays the track with
        // the given list as queue and index as position, keeping whichever queuePlaylist is
        // already set.
        int h=42;
        
        // Limite de clipping pour dessin partiel
        boolean inViewport = (y + h > clipTop && y < clipBottom) && (my >= clipTop && my <= clipBottom);
        
        boolean hov = inViewport && inBounds(mx,my,x,y,w,h);
        // A row is highlighted when PLAYER holds the same instance or an entry with the same id.
        // Entries rebuilt from server state in syncSpeakerState are new objects, so the id check
        // is what matches them.
        boolean active = PLAYER.currentTrack!=null&&(PLAYER.currentTrack==s||PLAYER.currentTrack.id.equals(s.id));
        boolean available = isTrackAvailable(s);
        ModernRenderer.drawRoundedRect(ctx,x,y,w,h,8,active?0x221DB954:(hov?C_CARD_HOVER:C_CARD));
        boolean isCheezyProject = "CHEEZY_PROJECT".equalsIgnoreCase(s.sourceType);
        // Cheezy projects always get the green icon background. Other tracks get it only when they
        // are public.
        boolean isCheezerTrack = !isCheezyProject ? s.isPublic : true;
        int iconBg = isCheezerTrack ? 0xFF064E3B : 0xFF1F2937;
        ModernRenderer.drawRoundedRect(ctx,x+6,y+7,28,28,6,iconBg);
        // The play glyph for the active, playing row comes first. Then a lock for tracks that are
        // not available, then ✦ for projects and a note for everything else.
        String noteIcon = (active&&PLAYER.playing)?"▶" : (!available ? "🔒" : (isCheezyProject?"✦":"🎵"));
        int iconColor = (!available ? C_TEXT3 : (active?C_ACCENT:(isCheezyProject?C_CYAN:C_ACCENT_HOV)));
        ctx.method_25300(tr,noteIcon,x+20,y+16,iconColor);
        
        int tx = x+38;
        int nameTextWidth = w-85;
        renderScrollingText(ctx, tr, s.name, tx, y+8, nameTextWidth, (active?C_ACCENT:(available?0xFFFFFFFF:C_TEXT3)), active||hov);
        
        String sub=s.author+(s.plays>0?" · "+s.plays+" ▶":"")+(!available?" · "+(LanguageUtil.isEnglish()?"Not owned":"Non possédé"):"");
        ctx.method_51433(tr,trim(tr,sub,nameTextWidth),tx,y+22,C_TEXT3,false);
        ctx.method_51433(tr,s.duration,x+w-34,y+16,C_TEXT3,false);
        
        // A click goes through playTrack, which does the ownership check. Rows for tracks that are
        // not available stay clickable and produce a toast or a skip.
        if (click&&hov) playTrack(s,queuePlaylist,queue,index);
    }

    private void renderPlaylistCard(class_332 ctx, class_327 tr, int x, int y, int w,
                                    Playlist p, double mx, double my, boolean click, int clipTop, int clipBottom) {
        // Same viewport rule as sound rows. A click opens the detail page and records the current
        // page as prevPage for the back arrow.
        int h=52;
        boolean inViewport = (y + h > clipTop && y < clipBottom) && (my >= clipTop && my <= clipBottom);
        boolean hov = inViewport && inBounds(mx,my,x,y,w,h);
        
        ModernRenderer.drawRoundedRect(ctx,x,y,w,h,8,hov?C_CARD_HOVER:C_CARD);
        ModernRenderer.drawRoundedRect(ctx,x+6,y+6,40,40,6,p.color);
        ctx.method_25300(tr,"📂",x+26,y+21,0xFFFFFFFF);
        
        ctx.method_51433(tr,"§l"+trim(tr,p.name,w-60),x+52,y+10,0xFFFFFFFF,false);
        ctx.method_51433(tr,(LanguageUtil.isEnglish()?"by ":"par ")+p.ownerName,x+52,y+23,C_TEXT2,false);
        String badge=(p.isPublic?"🌐 ":"🔒 ")+p.tracks.size()+(LanguageUtil.isEnglish()?" tracks":" titres");
        ctx.method_51433(tr,badge,x+52,y+35,C_TEXT3,false);
        if (click&&hov) { 
            detailPlaylist=p; 
            prevPage=currentPage; 
            currentPage=Page.PLAYLIST_DETAIL; 
            scrollOffset=0; 
        }
    }

    private void renderInternalPlayer(class_332 ctx, class_327 tr, int x, int y, int w, int h,
                                      double mx, double my, boolean click) {
        // Only called while PLAYER.currentTrack is non-null, so the fields of currentTrack are
        // read without checks. The title scrolls only while playing. The ⏮, ⏭ and play/pause
        // buttons sit at the right edge, 18 and 22 px apart.
        ModernRenderer.drawRoundedRect(ctx,x+4,y+2,w-8,h-2,8,0xFA181818);
        ModernRenderer.drawRoundedRectWithBorder(ctx,x+4,y+2,w-8,h-2,8,0,0xFF2A2A2A,1);
        
        ModernRenderer.drawRoundedRect(ctx,x+8,y+8,32,32,5,0xFF242424);
        ctx.method_25300(tr,"🎵",x+24,y+19,C_ACCENT);
        
        int tx = x+44;
        int maxNameWidth = w - 106; 
        renderScrollingText(ctx, tr, PLAYER.currentTrack.name, tx, y+8, maxNameWidth, 0xFFFFFFFF, PLAYER.playing);
        
        boolean ahov = inBounds(mx,my,tx,y+19,tr.method_1727(PLAYER.currentTrack.author),10);
        ctx.method_51433(tr,truncate(tr,PLAYER.currentTrack.author,maxNameWidth),tx,y+19,ahov?C_ACCENT:C_TEXT2,false);
        // Clicking the author opens a profile only for real artist names. The built-in category
        // authors "Music", "Battle" and "Route" are excluded, and names not found in artistList do
        // nothing.
        if (click&&ahov&&!PLAYER.currentTrack.author.equalsIgnoreCase("Music")
                &&!PLAYER.currentTrack.author.equalsIgnoreCase("Battle")&&!PLAYER.currentTrack.author.equalsIgnoreCase("Route")) {
            ArtistInfo a=findArtist(PLAYER.currentTrack.author);
            if (a!=null) openArtistProfile(a);
        }
        
        String timeStr=PlayerState.formatTime(PLAYER.elapsed())+" / "+PLAYER.currentTrack.duration;
        ctx.method_51433(tr,timeStr,tx,y+30,C_TEXT3,false);
        
        // Progress is elapsed divided by the length, capped at 1, with the divisor at least 1.
        // Example: 45 s of a 180 s track fills a quarter of the w − 16 bar. A length of 0 gives a
        // full bar after 1 s.
        float prog=Math.min(1f,(float)PLAYER.elapsed()/Math.max(1,PLAYER.currentTrack.durationSeconds));
        ctx.method_25294(x+8,y+h-5,x+8+(int)((w-16)*prog),y+h-3,C_ACCENT);
        int bY=y+13;
        
        // The buttons are placed from the right: play/pause 32 px from the edge, next 22 px left
        // of it and previous 18 px further left. The title width w − 106 keeps text clear of them.
        int ppX=x+w-32;
        boolean ppHov=inBounds(mx,my,ppX,bY,22,22);
        ModernRenderer.drawCircle(ctx,ppX+11,bY+11,10,C_ACCENT);
        ctx.method_25300(tr,PLAYER.playing?"⏸":"▶",ppX+11,bY+6,C_BG);
        if (click&&ppHov) togglePlayPause();
        
        int nX=ppX-22;
        boolean nHov=inBounds(mx,my,nX,bY,18,22);
        ctx.method_25300(tr,"⏭",nX+9,bY+6,nHov?C_TEXT1:C_TEXT3);
        if (click&&nHov) playNextInQueue();

        int pX = nX-18;
        boolean pHov = inBounds(mx,my,pX,bY,18,22);
        ctx.method_25300(tr,"⏮",pX+9,bY+6,pHov?C_TEXT1:C_TEXT3);
        if (click&&pHov) handlePreviousControlClick();
    }

    private void renderNavbar(class_332 ctx, class_327 tr, int x, int y, int w, int h,
                              double mx, double my, boolean click) {
        // Three equal tabs. The library tab stays highlighted on the create page, and a detail
        // page highlights the tab it was opened from. Clicking a tab always resets the scroll,
        // even when it is already selected.
        ctx.method_25294(x,y,x+w,y+h,C_SURFACE);
        
        String[] icons={"🏠","📚","🌐"};
        Page[] pages={Page.HOME,Page.LIBRARY,Page.COMMUNITY};
        int tabW=w/pages.length;
        
        for (int i=0;i<pages.length;i++) {
            int tx=x+i*tabW;
            // Detail pages have no tab of their own, so prevPage decides which icon is
            // highlighted.
            boolean active=currentPage==pages[i]||(currentPage==Page.CREATE_PLAYLIST&&pages[i]==Page.LIBRARY)
                ||(currentPage==Page.PLAYLIST_DETAIL&&prevPage==pages[i])||(currentPage==Page.ARTIST_PROFILE&&prevPage==pages[i]);
            boolean hov=inBounds(mx,my,tx,y,tabW,h);
            int col=active?C_ACCENT:(hov?C_TEXT1:C_TEXT3);
            ctx.method_25300(tr,icons[i],tx+tabW/2,y+(h-9)/2,col);
            if (active) ctx.method_25294(tx+tabW/2-8,y+h-3,tx+tabW/2+8,y+h-1,C_ACCENT);
            if (click&&hov) { 
                currentPage=pages[i]; 
                scrollOffset=0; 
            }
        }
    }

    // ── Panel Bluetooth ────────────────────────────────────────────────────
    private void renderSpeakerPanel(class_332 ctx, class_327 tr, int x, int y, int w,
                                    double mx, double my, boolean click) {
        // Draws volume and distance sliders plus a disconnect button. The sliders only react when
        // the connection allows configuration, while disconnect is always possible.
        ModernRenderer.drawRoundedRect(ctx,x,y,w,58,8,0x222563EB);
        ModernRenderer.drawRoundedRectWithBorder(ctx,x,y,w,58,8,0,0x882563EB,1);
        
        ctx.method_51433(tr,"🔵 Onyx Connected",x+8,y+8,0xFFFFFFFF,false);
        
        // Volume
        renderSlider(ctx,tr,x+28,y+20,50,5,PLAYER.volume,C_ACCENT,mx,my,click&&PLAYER.speakerCanConfigure,"vol_spk");
        ctx.method_51433(tr,"Vol",x+8,y+20,C_TEXT3,false);
        
        // Range control
        float rwRatio=( PLAYER.speakerRange-6.0f)/29.0f;
        // Maps range 6–35 onto slider position 0–1. Example: 20.5 m gives 0.5 and 35 m gives 1.
        // The label truncates, so 20.5 is shown as "20m".
        renderSlider(ctx,tr,x+28,y+34,50,5,rwRatio,0xFFFBBF24,mx,my,click&&PLAYER.speakerCanConfigure,"range_spk");
        ctx.method_51433(tr,"Dist",x+8,y+34,C_TEXT3,false);
        ctx.method_51433(tr,(int)PLAYER.speakerRange+"m",x+82,y+34,C_TEXT2,false);
        
        // Déconnexion
        int btnX=x+w-24, btnY=y+6;
        boolean btnHov=inBounds(mx,my,btnX,btnY,18,18);
        ModernRenderer.drawCircle(ctx,btnX+9,btnY+9,8,btnHov?C_BT_BLUE:0xAA2563EB);
        ctx.method_25300(tr,"✕",btnX+9,btnY+5,0xFFFFFFFF);
        if (click&&btnHov) disconnectSpeaker();
    }

    private void renderSlider(class_332 ctx, class_327 tr, int x, int y, int w, int h, float val,
                              int accent, double mx, double my, boolean click, String id) {
        // Fills the track grey, then the part from x to w·val in the accent colour. The hit box is
        // 4 px taller above and below the bar so thin sliders are easier to click.
        ctx.method_25294(x,y,x+w,y+h,C_TEXT3);
        ctx.method_25294(x,y,x+(int)(w*val),y+h,accent);
        if (click&&inBounds(mx,my,x,y-4,w,h+8)) {
            // The click position becomes a 0–1 fraction. Example: w 50 and a click 20 px in give
            // 0.4. The id prefix chooses volume or range.
            float n=Math.max(0,Math.min(1,(float)(mx-x)/w));
            if (id.startsWith("vol"))   setVolume(n);
            if (id.startsWith("range")) updateRange(n);
        }
    }

    // ── Logique Musique & API ─────────────────────────────────────────────

    public boolean isTrackAvailable(SoundEntry s) {
        // When connected to a world speaker group, only owned tracks count, even public ones or
        // Cheezy projects. Otherwise public tracks and Cheezy projects are always available, and
        // other tracks need their id, sourceId or name in ownedTrackIds.
        if (s == null) return false;
        if (PLAYER.speakerConnected && PLAYER.speakerTargetKind == SpeakerTargetKind.WORLD_GROUP) {
            return ownedTrackIds.contains(s.id) || ownedTrackIds.contains(s.sourceId);
        }
        // Les morceaux publics Cheezer et les projets sont toujours accessibles
        if ("CHEEZY_PROJECT".equalsIgnoreCase(s.sourceType) || s.isPublic) return true;

        // Vérifier si on possède la puce ou le morceau
        return ownedTrackIds.contains(s.id) || ownedTrackIds.contains(s.sourceId)
                || ownedTrackIds.contains(s.name);
    }

    /**
     * Replaces the queue with a copy and plays from startIndex. A track that is not available
     * there is skipped through the same search that ⏭ uses.
     */
    public void playPlaylistQueue(List<SoundEntry> tracks, Playlist pl, int startIndex) {
        cancelPendingPreviousControl();
        currentQueue = new ArrayList<>(tracks);
        queuePlaylist = pl;
        currentQueueIndex = startIndex;
        playTrackAtQueueIndex(startIndex);
    }

    /**
     * With a list, the queue becomes a copy of it positioned at idx. With null, the queue is
     * emptied and the index set to -1, so ⏭ and ⏮ have nothing to move through.
     */
    public void playTrack(SoundEntry s, Playlist pl, List<SoundEntry> q, int idx) {
        cancelPendingPreviousControl();
        if (q != null) {
            currentQueue = new ArrayList<>(q);
            queuePlaylist = pl;
            currentQueueIndex = idx;
        } else {
            currentQueue.clear();
            queuePlaylist = pl;
            currentQueueIndex = -1;
        }
        
        // Vérifier si le morceau est possédé
        if (!isTrackAvailable(s)) {
            // With a queue, a track that is not available is skipped: playNextInQueue starts the
            // search at idx + 1 and wraps. Without a queue there is nothing to skip to, so only
            // the ownership toast is shown.
            if (currentQueue != null && !currentQueue.isEmpty()) {
                showToast(LanguageUtil.isEnglish() ? "Unowned track skipped" : "Piste non possédée ignorée");
                playNextInQueue();
            } else {
                showToast(LanguageUtil.isEnglish()
                    ? "You don't own this Music Chip"
                    : "Vous ne possédez pas cette Music Chip");
            }
            return;
        }
        
        executePlay(s);
    }

    /**
     * The single-argument form searches forward.
     */
    private void playTrackAtQueueIndex(int index) {
        playTrackAtQueueIndex(index, 1);
    }

    private void playTrackAtQueueIndex(int index, int direction) {
        if (currentQueue == null || currentQueue.isEmpty()) return;
        int size = currentQueue.size();
        // Asks MusicTransportControls for a position starting at index in the given direction
        // whose track passes isTrackAvailable. A negative result is treated as no playable track,
        // which shows a toast and stops playback.
        int targetIndex = MusicTransportControls.availableIndex(
            size,
            index,
            direction,
            candidate -> isTrackAvailable(currentQueue.get(candidate))
        );

        if (targetIndex >= 0) {
            currentQueueIndex = targetIndex;
            // Moving through the queue always starts the chosen track at offset 0. The resume
            // offset in executePlay is used only by direct playTrack calls.
            executePlay(currentQueue.get(targetIndex), 0L);
        } else {
            showToast(LanguageUtil.isEnglish() ? "No available track" : "Aucun morceau disponible");
            stopPlayback();
        }
    }

    public void playNextInQueue() {
        cancelPendingPreviousControl();
        if (currentQueue == null || currentQueue.isEmpty()) return;
        // Wraps to the first track after the last one. Example: size 5, index 4 gives 0.
        int nextIdx = currentQueueIndex + 1;
        if (nextIdx >= currentQueue.size()) {
            nextIdx = 0; // Boucle
        }
        playTrackAtQueueIndex(nextIdx);
    }

    public void playPrevInQueue() {
        if (currentQueue == null || currentQueue.isEmpty()) return;
        // An index of -1 is treated as 0, so the search starts at -1 going backwards. What that
        // position maps to is decided by availableIndex.
        int prevIdx = currentQueueIndex >= 0 ? currentQueueIndex : 0;
        playTrackAtQueueIndex(prevIdx - 1, -1);
    }

    /**
     * Previous follows the usual player convention: one click restarts the current track, two
     * quick clicks on the same track go back. The decision comes from
     * MusicTransportControls.previousClick, using the stored time and key of the last click.
     */
    private void handlePreviousControlClick() {
        if (PLAYER.currentTrack == null) return;
        long now = System.currentTimeMillis();
        // The key is sourceType and sourceId, so a click after the track has changed is not paired
        // with a click on the earlier track.
        String trackKey = PLAYER.currentTrack.sourceType + ":" + PLAYER.currentTrack.sourceId;
        MusicTransportControls.PreviousDecision decision = MusicTransportControls.previousClick(
            lastPreviousClickMs,
            lastPreviousTrackKey,
            now,
            trackKey,
            PREVIOUS_DOUBLE_CLICK_MS
        );
        // The stored click time and key are replaced by the values the decision returns, so the
        // next click is judged against them.
        lastPreviousClickMs = decision.nextClickAtMs();
        lastPreviousTrackKey = decision.nextTrackKey();

        if (decision.action() == MusicTransportControls.PreviousAction.PLAY_PREVIOUS) {
            // Raising the counter cancels the restart the first click scheduled. Otherwise the
            // double click would go back a track and then restart that new track.
            ++previousControlGeneration;
            if (currentQueue == null || currentQueue.isEmpty() || currentQueueIndex < 0) {
                showToast(LanguageUtil.isEnglish() ? "No previous track" : "Aucun morceau précédent");
                return;
            }
            playPrevInQueue();
            return;
        }

        // Clic simple : redémarre le morceau si aucun second clic n'arrive dans le délai
        long generation = ++previousControlGeneration;
        // The restart runs after the delay on a background executor and is passed to
        // client.execute. It is abandoned if another action has raised the counter, if nothing is
        // playing, or if a different track is now current.
        String expectedTrackKey = trackKey;
        CompletableFuture.delayedExecutor(PREVIOUS_DOUBLE_CLICK_MS, TimeUnit.MILLISECONDS)
            .execute(() -> {
                class_310 client = class_310.method_1551();
                if (client == null) return;
                client.execute(() -> {
                    if (generation != previousControlGeneration || PLAYER.currentTrack == null) return;
                    String currentKey = PLAYER.currentTrack.sourceType + ":" + PLAYER.currentTrack.sourceId;
                    if (!expectedTrackKey.equals(currentKey)) return;
                    restartCurrentFromBeginning();
                });
            });
    }

    /**
     * Resetting the stored click time and key also means the next ⏮ click can never be paired with
     * one made before a play, pause or skip.
     */
    private void cancelPendingPreviousControl() {
        ++previousControlGeneration;
        lastPreviousClickMs = 0;
        lastPreviousTrackKey = "";
    }

    /**
     * Resets the offset and clock first so the mini player jumps to 0:00 at once. With a speaker,
     * a refusal or failed response sets playing back to false and reports the error. Local
     * playback restarts from the beginning.
     */
    private void restartCurrentFromBeginning() {
        SoundEntry track = PLAYER.currentTrack;
        if (track == null) return;

        long generation = ++PLAYER.playbackGeneration;
        PLAYER.offsetMs = 0;
        PLAYER.completedAtMs = 0;
        PLAYER.currentTrack = track;
        PLAYER.playing = true;
        PLAYER.startTimeMs = System.currentTimeMillis();
        stopLocalAudio();

        // Without control permission the restart is refused locally and the speaker is left alone.
        // With permission, the backend receives offset 0.
        if (PLAYER.speakerConnected) {
            if (!PLAYER.speakerCanControl) {
                PLAYER.playing = false;
                notifySpeakerError(null);
                return;
            }
            sendPlayToBackend(track, 0, response -> {
                if (generation != PLAYER.playbackGeneration) return;
                if (response == null || !response.has("success") || !response.get("success").getAsBoolean()) {
                    PLAYER.playing = false;
                    notifySpeakerError(response);
                    return;
                }
                SpeakerPlaybackManager.applyAuthoritativeResponse(response);
                if (response.has("speaker") && response.get("speaker").isJsonObject()) {
                    syncSpeakerState(response.getAsJsonObject("speaker"));
                }
            });
        } else {
            playClientSide(track);
        }
    }

    /**
     * Plays with no forced offset, so replaying the current track resumes where it was.
     */
    private void executePlay(SoundEntry track) {
        executePlay(track, null);
    }

    private void executePlay(SoundEntry track, Long forcedOffsetMs) {
        // Resumes only if track is the very same instance as the current one. Example: pausing at
        // 42 s and clicking the same row continues from 42 000 ms, while any other entry, or a
        // forced offset, starts at the given point.
        long targetOffset = forcedOffsetMs == null
            ? (PLAYER.currentTrack == track ? PLAYER.offsetMs : 0)
            : Math.max(0, forcedOffsetMs);
        long generation = ++PLAYER.playbackGeneration;
        PLAYER.completedAtMs = 0;
        stopLocalAudio();
        // For speakers, local audio is already stopped and the backend decides. The state comes
        // from the response's speaker object when present, otherwise it is set from the requested
        // track and offset. A response arriving after a newer action is ignored.
        if (PLAYER.speakerConnected) {
            if (!PLAYER.speakerCanControl) {
                notifySpeakerError(null);
                return;
            }
            // File-based tracks are first passed to SoundManager.resolveForPlayback. Cheezy
            // projects and entries without a resource path skip this.
            if (!"CHEEZY_PROJECT".equalsIgnoreCase(track.sourceType)
                    && track.resourcePath != null && !track.resourcePath.isBlank()) {
                SoundManager.resolveForPlayback(track.resourcePath);
            }
            // Évite toute double voix : seul le serveur autorisé peut démarrer après ACK.
            PLAYER.playing = false;
            sendPlayToBackend(track, targetOffset, response -> {
                if (generation != PLAYER.playbackGeneration) return;
                if (response == null || !response.has("success") || !response.get("success").getAsBoolean()) {
                    notifySpeakerError(response);
                    return;
                }
                SpeakerPlaybackManager.applyAuthoritativeResponse(response);
                if (response.has("speaker") && response.get("speaker").isJsonObject()) {
                    syncSpeakerState(response.getAsJsonObject("speaker"));
                } else {
                    // Used when the backend confirms success without a speaker object. The clock
                    // starts on confirmation, not on request.
                    PLAYER.currentTrack = track;
                    PLAYER.offsetMs = targetOffset;
                    PLAYER.startTimeMs = System.currentTimeMillis();
                    PLAYER.playing = true;
                }
            });
        } else {
            PLAYER.currentTrack = track;
            PLAYER.offsetMs = targetOffset;
            PLAYER.playing = true;
            PLAYER.startTimeMs = System.currentTimeMillis();
            playClientSide(track);
        }
        // CheezyApi.played is called for every Cheezy project start, on both paths. For speakers
        // this happens right after the request is sent, before the response.
        if ("CHEEZY_PROJECT".equalsIgnoreCase(track.sourceType) && track.id != null) {
            CheezyApi.played(track.id);
        }
    }

    /**
     * Returns at once when a speaker is connected, so local sound never plays alongside a speaker.
     * Cheezy projects are played by CheezyTransportEngine, fetching the project first if needed.
     * Other tracks go to SoundManager.playById, which starts at the stored offset.
     */
    private void playClientSide(SoundEntry track) {
        if (PLAYER.speakerConnected) return;
        if ("CHEEZY_PROJECT".equalsIgnoreCase(track.sourceType)) {
            if (track.project != null && track.project.lengthTicks() > 0) {
                // The offset becomes a tick: ms × bpm × ppq / 60000. Example: 30 000 ms at 120 bpm
                // and ppq 96 gives 5760, clamped to lengthTicks − 1 so a resume near the end stays
                // inside the project.
                int startTick = (int) Math.max(0,
                    Math.min(track.project.lengthTicks() - 1,
                        Math.round(PLAYER.offsetMs * track.project.bpm * track.project.ppq / 60000.0)));
                CheezyTransportEngine.playOnce(track.project, startTick, PLAYER.volume);
                return;
            }
            // The project is loaded on demand and cached on the entry. The callback starts
            // playback only if no newer action has happened, the player is still playing and the
            // same entry is still current.
            long generation = PLAYER.playbackGeneration;
            CheezyApi.load(track.sourceId, response -> {
                if (generation != PLAYER.playbackGeneration || !PLAYER.playing || PLAYER.currentTrack != track) return;
                if (response.has("success") && response.get("success").getAsBoolean()
                    && response.has("entry") && response.get("entry").isJsonObject()) {
                    JsonObject entry = response.getAsJsonObject("entry");
                    if (entry.has("project") && entry.get("project").isJsonObject()) {
                        CheezyProject project = CheezyProject.fromJson(entry.getAsJsonObject("project"));
                        track.project = project;
                        int startTick = (int) Math.max(0,
                            Math.min(project.lengthTicks() - 1,
                                Math.round(PLAYER.offsetMs * project.bpm * project.ppq / 60000.0)));
                        CheezyTransportEngine.playOnce(project, startTick, PLAYER.volume);
                    }
                }
            });
            return;
        }
        // No local sound starts when method_1483 returns null.
        class_310 mc = class_310.method_1551();
        if (mc.method_1483()==null) return;
        // The offset is passed in seconds, so a resume continues at the paused position. The
        // returned instance is kept so stopLocalAudio can stop it later.
        float offsetSec = PLAYER.offsetMs / 1000f;
        activeSoundInstance = SoundManager.playById(
            track.resourcePath, PLAYER.volume, "ONE_SHOT", 0f, offsetSec);
    }

    /**
     * Pausing folds the running time into offsetMs. Resuming restarts the clock and, with a
     * speaker, sends resume to the backend; otherwise it starts local audio again from offsetMs.
     * Both branches raise the playback generation so older callbacks are ignored.
     */
    public void togglePlayPause() {
        cancelPendingPreviousControl();
        if (PLAYER.speakerConnected && !PLAYER.speakerCanControl) {
            notifySpeakerError(null);
            return;
        }
        if (PLAYER.playing) {
            // Example: offset 10 000 and started 5000 ms ago leave offsetMs at 15 000, which is
            // where a resume continues.
            PLAYER.offsetMs += (System.currentTimeMillis() - PLAYER.startTimeMs);
            PLAYER.playing = false;
            PLAYER.completedAtMs = 0;
            PLAYER.playbackGeneration++;
            if (PLAYER.speakerConnected) sendPauseToBackend();
            else stopLocalAudio();
        } else if (PLAYER.currentTrack != null) {
            PLAYER.playbackGeneration++;
            // A track that ran to its end starts again from the beginning.
            if (PLAYER.completedAtMs > 0) PLAYER.offsetMs = 0;
            PLAYER.completedAtMs = 0;
            PLAYER.playing = true;
            PLAYER.startTimeMs = System.currentTimeMillis();
            if (PLAYER.speakerConnected) sendResumeToBackend();
            else playClientSide(PLAYER.currentTrack);
        }
    }

    /**
     * Stops both local sources: the stored sound instance, passed to method_4870 and cleared, and
     * the Cheezy engine. Calling it when nothing plays is harmless.
     */
    private void stopLocalAudio() {
        if (activeSoundInstance!=null) {
            class_310.method_1551().method_1483().method_4870(activeSoundInstance);
            activeSoundInstance=null;
        }
        CheezyTransportEngine.stop();
    }

    /**
     * Stops without raising playbackGeneration and keeps currentTrack, so the mini player stays
     * visible in a paused state.
     */
    private void stopPlayback() {
        PLAYER.playing = false;
        PLAYER.completedAtMs = 0;
        stopLocalAudio();
    }

    /**
     * The value is clamped to 0–1 and stored even with no track. A connected speaker receives it
     * through sendVolumeToBackend. Locally, only Cheezy project playback gets the new gain at
     * once, and other sounds pick up PLAYER.volume on their next start.
     */
    public void setVolume(float v) {
        if (PLAYER.speakerConnected && !PLAYER.speakerCanConfigure) return;
        PLAYER.volume=Math.max(0,Math.min(1,v));
        if (PLAYER.speakerConnected) sendVolumeToBackend(PLAYER.volume);
        else if (PLAYER.currentTrack != null && PLAYER.playing
                && "CHEEZY_PROJECT".equalsIgnoreCase(PLAYER.currentTrack.sourceType)) {
            CheezyTransportEngine.setOutputGain(PLAYER.volume);
        }
    }

    private void updateRange(float v) {
        if (PLAYER.speakerConnected && !PLAYER.speakerCanConfigure) return;
        // Example: slider 0.5 gives 20.5 m and slider 0 gives 6 m. Without a connected speaker the
        // value is only stored.
        PLAYER.speakerRange=6.0f+v*29.0f;
        if (PLAYER.speakerConnected) {
            // Every configure reply is handled by applySpeakerControlResponse, which applies
            // success and on failure reports it and forces a group refresh.
            Consumer<JsonObject> applied = MusicApp::applySpeakerControlResponse;
            if (PLAYER.speakerTargetKind == SpeakerTargetKind.WORLD_GROUP) {
                SpeakerApi.configureGroupAudio(PLAYER.speakerInstanceId, PLAYER.volume,
                    PLAYER.speakerRange, applied);
            } else if (PLAYER.speakerTargetKind == SpeakerTargetKind.WORLD) {
                SpeakerApi.configureWorld(PLAYER.speakerInstanceId, PLAYER.volume, PLAYER.speakerRange,
                    applied);
            } else if (PLAYER.speakerTargetKind == SpeakerTargetKind.COMMUNITY) {
                SpeakerApi.communityConfigure(PLAYER.speakerCommunityId,
                    PLAYER.speakerCommunitySlot, PLAYER.volume, PLAYER.speakerRange, applied);
            } else {
                SpeakerApi.configure(PLAYER.speakerInstanceId, PLAYER.volume, PLAYER.speakerRange,
                    applied);
            }
        }
    }

    /**
     * Each call replaces the previous toast and shows it for 3 s.
     */
    private void showToast(String msg) {
        toastMessage=msg; 
        toastUntilMs=System.currentTimeMillis()+3000;
    }

    /**
     * True when the backpack holds at least one "onyx_speaker" entry that is not locked, matched
     * ignoring case.
     */
    private boolean hasAvailableBackpackSpeaker() {
        return BackpackDataManager.getInstance().getAll().stream()
            .anyMatch(entry -> "onyx_speaker".equalsIgnoreCase(entry.getTemplateId()) && !entry.isLocked());
    }

    /**
     * Places at the player's own block position by default. When field_1765 is a class_3965 of
     * type field_1332, it tries the block next to the hit face, then the block above the hit
     * block, and uses the first that passes method_45474.
     */
    private void placeOwnedSpeakerFromMusic() {
        class_310 mc = class_310.method_1551();
        if (mc.field_1724 == null || mc.field_1687 == null) return;
        class_2338 position = mc.field_1724.method_24515();
        if (mc.field_1765 instanceof class_3965 hit
                && mc.field_1765.method_17783() == class_239.class_240.field_1332) {
            class_2338 side = hit.method_17777().method_10093(hit.method_17780());
            if (!mc.field_1687.method_8320(side).method_45474()) side = hit.method_17777().method_10084();
            if (mc.field_1687.method_8320(side).method_45474()) position = side;
        }
        SpeakerItemHandler.placeSpeaker(mc.field_1724, position);
    }

    // ── Connexion / Déconnexion Onyx ──────────────────────────────────────

    public static void connectSpeaker(String id) { connectSpeaker(id, false); }

    /**
     * The boolean form maps true to WORLD and false to PERSONAL.
     */
    public static void connectSpeaker(String id, boolean worldAdmin) {
        connectSpeaker(id, worldAdmin ? SpeakerTargetKind.WORLD : SpeakerTargetKind.PERSONAL);
    }

    public static void connectSpeakerGroup(String groupId) {
        connectSpeaker(groupId, SpeakerTargetKind.WORLD_GROUP);
    }

    public static void connectCommunitySpeaker(String speakerId, String communityId, int slot) {
        PLAYER.speakerCommunityId = communityId;
        // Slots are clamped to 1 or 2, so 0 becomes 1 and 5 becomes 2. The community id and slot
        // are set before connecting because the state request reads them from PLAYER.
        PLAYER.speakerCommunitySlot = Math.max(1, Math.min(2, slot));
        connectSpeaker(speakerId, SpeakerTargetKind.COMMUNITY);
    }

    private static void connectSpeaker(String id, SpeakerTargetKind targetKind) {
        // Ignores blank ids. The realtime connection is ensured before the duplicate check, so it
        // is requested on every attempt.
        if (id == null || id.isBlank()) return;
        ItemBackendClient.get().ensureRealtimeConnection();
        // Reconnecting to the same id with the same kind changes nothing, so the current speaker
        // state is kept.
        if (PLAYER.speakerConnected && id.equals(PLAYER.speakerInstanceId)
                && PLAYER.speakerTargetKind == targetKind) return;
        // Raising both generations drops any in-flight replies from the previous connection or
        // playback. The first group refresh is put off by 5 s because the initial state request
        // follows right away.
        long generation = ++PLAYER.speakerConnectionGeneration;
        PLAYER.speakerStateRevision = -1;
        PLAYER.playbackGeneration++;
        nextGroupControlRefreshAt = System.currentTimeMillis() + 5_000L;
        groupControlRefreshPending = false;
        // Local playback is paused by folding its time into offsetMs, so the position is kept but
        // no local and speaker sound play together.
        if (PLAYER.playing) {
            PLAYER.offsetMs += (System.currentTimeMillis() - PLAYER.startTimeMs);
            PLAYER.playing = false;
            PLAYER.completedAtMs = 0;
            PLAYER.playbackGeneration++;
        }
        PLAYER.speakerConnected = true;
        PLAYER.speakerInstanceId = id;
        PLAYER.speakerTargetKind = targetKind;
        // Before the server answers, WORLD connections are given full admin rights and COMMUNITY
        // connections full community rights. PERSONAL and WORLD_GROUP start with none until a
        // state reply grants them.
        boolean worldAdmin = targetKind == SpeakerTargetKind.WORLD;
        PLAYER.speakerCanControl = worldAdmin;
        PLAYER.speakerCanConfigure = worldAdmin;
        PLAYER.speakerCanManage = worldAdmin;
        PLAYER.speakerAccessScope = worldAdmin ? "ADMIN" : "NONE";
        if (targetKind != SpeakerTargetKind.COMMUNITY) {
            PLAYER.speakerCommunityId = null;
            PLAYER.speakerCommunitySlot = 0;
        } else {
            PLAYER.speakerCanControl = true;
            PLAYER.speakerCanConfigure = true;
            PLAYER.speakerCanManage = true;
            PLAYER.speakerAccessScope = "COMMUNITY";
        }
        SpeakerPlaybackManager.refreshActive();
        // Each kind fetches its own state. A failure reports the error and disconnects, unless a
        // newer connection has replaced this one. WORLD connections request no state and keep the
        // locally granted rights.
        if (targetKind == SpeakerTargetKind.WORLD_GROUP) {
            SpeakerApi.groupControlState(id, response -> {
                if (generation != PLAYER.speakerConnectionGeneration) return;
                if (response.has("success")
                    && response.get("success").getAsBoolean() && response.has("group")) {
                    syncSpeakerGroupState(response.getAsJsonObject("group"));
                } else {
                    notifySpeakerError(response);
                    disconnectSpeaker();
                }
            });
        } else if (targetKind == SpeakerTargetKind.COMMUNITY) {
            SpeakerApi.communityState(PLAYER.speakerCommunityId, PLAYER.speakerCommunitySlot, response -> {
                if (generation != PLAYER.speakerConnectionGeneration) return;
                if (response.has("success")
                    && response.get("success").getAsBoolean() && response.has("speaker")) {
                    syncSpeakerState(response.getAsJsonObject("speaker"));
                } else {
                    notifySpeakerError(response);
                    disconnectSpeaker();
                }
            });
        } else if (!worldAdmin) {
            SpeakerApi.state(id, response -> {
                if (generation != PLAYER.speakerConnectionGeneration) return;
                if (response.has("success")
                    && response.get("success").getAsBoolean() && response.has("speaker")) {
                    syncSpeakerState(response.getAsJsonObject("speaker"));
                } else {
                    notifySpeakerError(response);
                    disconnectSpeaker();
                }
            });
        }
        // A sound left over from local playback is stopped on the client thread, because this
        // static method may be called from elsewhere.
        if (activeSoundInstance != null) {
            class_310.method_1551().execute(() -> {
                class_310.method_1551().method_1483().method_4870(activeSoundInstance);
                activeSoundInstance = null;
            });
        }
    }

    /**
     * Clears every speaker field and raises both generations, so pending replies are ignored.
     * currentTrack and the playback fields are left as they are, so the mini player keeps showing
     * the last track.
     */
    public static void disconnectSpeaker() {
        PLAYER.speakerConnectionGeneration++;
        PLAYER.playbackGeneration++;
        PLAYER.speakerStateRevision = -1;
        groupControlRefreshPending = false;
        nextGroupControlRefreshAt = 0;
        PLAYER.speakerConnected = false;
        PLAYER.speakerInstanceId = null;
        PLAYER.speakerCommunityId = null;
        PLAYER.speakerCommunitySlot = 0;
        PLAYER.speakerTargetKind = SpeakerTargetKind.PERSONAL;
        PLAYER.speakerOwnerUuid = null;
        PLAYER.speakerCanControl = false;
        PLAYER.speakerCanConfigure = false;
        PLAYER.speakerCanManage = false;
        PLAYER.speakerAccessScope = "NONE";
    }

    /**
     * Returns the id for a speaker connection, not a group. Groups and disconnected states give
     * null.
     */
    public static String connectedSpeakerId() {
        return PLAYER.speakerConnected && PLAYER.speakerTargetKind != SpeakerTargetKind.WORLD_GROUP
            ? PLAYER.speakerInstanceId : null;
    }

    /**
     * Earliest time for the next group refresh. Setting it to 0 makes the next call run at once.
     */
    private static long nextGroupControlRefreshAt;

    /**
     * Allows only one group refresh at a time. Connect and disconnect reset it, because a reply
     * from an earlier connection returns before clearing it.
     */
    private static boolean groupControlRefreshPending;

    /**
     * Refreshes only for a validated, connected WORLD_GROUP, with nothing in flight and at least 5
     * s since the last attempt. Success applies the group state, and only the two access errors
     * disconnect. Other failures wait for the next attempt.
     */
    public static void refreshSpeakerGroupControls() {
        if (!PLAYER.speakerConnected || PLAYER.speakerTargetKind != SpeakerTargetKind.WORLD_GROUP
                || !SessionManager.isValidated() || groupControlRefreshPending
                || System.currentTimeMillis() < nextGroupControlRefreshAt) return;
        long generation = PLAYER.speakerConnectionGeneration;
        nextGroupControlRefreshAt = System.currentTimeMillis() + 5_000L;
        groupControlRefreshPending = true;
        SpeakerApi.groupControlState(PLAYER.speakerInstanceId, response -> {
            if (generation != PLAYER.speakerConnectionGeneration) return;
            groupControlRefreshPending = false;
            if (response != null && response.has("success") && response.get("success").getAsBoolean()
                    && response.has("group")) {
                syncSpeakerGroupState(response.getAsJsonObject("group"));
            } else if (response != null && response.has("error")) {
                String error = response.get("error").getAsString();
                if ("SPEAKER_GROUP_CONTROL_REQUIRED".equals(error)
                        || "SPEAKER_GROUP_NOT_FOUND".equals(error)) {
                    notifySpeakerError(response);
                    disconnectSpeaker();
                }
            }
        });
    }

    /**
     * Success hands the reply to SpeakerPlaybackManager. Failure reports it, then clears the
     * throttle and refreshes at once, which only does something for WORLD_GROUP connections.
     */
    private static void applySpeakerControlResponse(JsonObject response) {
        if (response != null && response.has("success") && response.get("success").getAsBoolean()) {
            SpeakerPlaybackManager.applyAuthoritativeResponse(response);
        } else {
            notifySpeakerError(response);
            nextGroupControlRefreshAt = 0;
            refreshSpeakerGroupControls();
        }
    }

    /**
     * Access update events refresh active speakers whether or not this client is connected.
     * Revocations disconnect only when they match the current group, the current speaker id, or
     * the wildcard "*" for the current speaker's owner.
     */
    public static void handleSpeakerAccessEvent(String type, JsonObject data) {
        if (data == null) return;
        if ("SPEAKER_ACCESS_UPDATE".equals(type) || "SPEAKER_GROUP_ACCESS_UPDATE".equals(type)) {
            SpeakerPlaybackManager.refreshActive();
            return;
        }
        if (!PLAYER.speakerConnected) return;
        if ("SPEAKER_GROUP_ACCESS_REVOKED".equals(type)) {
            String groupId = data.has("group_id") ? data.get("group_id").getAsString() : "";
            if (PLAYER.speakerTargetKind == SpeakerTargetKind.WORLD_GROUP
                    && groupId.equals(PLAYER.speakerInstanceId)) disconnectSpeaker();
            return;
        }
        String speakerId = data.has("speaker_id") ? data.get("speaker_id").getAsString() : "";
        String ownerUuid = data.has("owner_uuid") ? data.get("owner_uuid").getAsString() : "";
        if (speakerId.equals(PLAYER.speakerInstanceId)
            || ("*".equals(speakerId) && ownerUuid.equalsIgnoreCase(String.valueOf(PLAYER.speakerOwnerUuid)))) {
            disconnectSpeaker();
        }
    }

    /**
     * Applique l'état authoritative renvoyé par le serveur pour l'enceinte connectée.
     */
    public static void syncSpeakerState(JsonObject ss) {
        // Ignores states for any speaker other than the connected one. speakerInstanceId is set
        // whenever speakerConnected is true, so the equals call has a receiver.
        if (!PLAYER.speakerConnected || ss == null) return;
        if (!ss.has("speaker_id") || !PLAYER.speakerInstanceId.equals(ss.get("speaker_id").getAsString())) return;

        String status = ss.has("status") ? ss.get("status").getAsString() : "STOPPED";
        PLAYER.speakerOwnerUuid = ss.has("owner_uuid") ? ss.get("owner_uuid").getAsString() : null;
        // Capabilities are replaced only when the object is present, and each missing flag inside
        // it becomes false.
        if (ss.has("capabilities") && ss.get("capabilities").isJsonObject()) {
            JsonObject capabilities = ss.getAsJsonObject("capabilities");
            PLAYER.speakerCanControl = capabilities.has("can_control_playback")
                && capabilities.get("can_control_playback").getAsBoolean();
            PLAYER.speakerCanConfigure = capabilities.has("can_configure")
                && capabilities.get("can_configure").getAsBoolean();
            PLAYER.speakerCanManage = capabilities.has("can_manage")
                && capabilities.get("can_manage").getAsBoolean();
            PLAYER.speakerAccessScope = capabilities.has("access_scope")
                ? capabilities.get("access_scope").getAsString() : "NONE";
        }
        PLAYER.playing = "PLAYING".equalsIgnoreCase(status);
        PLAYER.completedAtMs = 0;
        PLAYER.volume = ss.has("volume") ? ss.get("volume").getAsFloat() : PLAYER.volume;
        PLAYER.speakerRange = ss.has("range") ? ss.get("range").getAsFloat() : PLAYER.speakerRange;
        // Missing volume and range keep their current values, but a missing offset becomes 0.
        PLAYER.offsetMs = ss.has("offset_ms") ? ss.get("offset_ms").getAsLong() : 0;

        long serverNow = ss.has("server_now_ms") ? ss.get("server_now_ms").getAsLong() : System.currentTimeMillis();
        long startedAt = ss.has("started_at_ms") ? ss.get("started_at_ms").getAsLong() : serverNow;
        // Only the server's own difference between its clock and the start is used, so a skew
        // between client and server clocks does not move the position. Example: started 4000 ms
        // before server_now, so the local clock starts 4000 ms in the past and elapsed adds 4 s to
        // offsetMs.
        PLAYER.startTimeMs = PLAYER.playing ? System.currentTimeMillis() - Math.max(0, serverNow - startedAt) : 0;

        String sourceId = ss.has("source_id") && !ss.get("source_id").isJsonNull() ? ss.get("source_id").getAsString() : "";
        // With no source the previous currentTrack is kept. The group variant clears it instead.
        if (sourceId.isBlank()) return;
        String sourceType = ss.has("source_type") ? ss.get("source_type").getAsString() : "TRACK";
        String name = ss.has("source_name") && !ss.get("source_name").isJsonNull() ? ss.get("source_name").getAsString() : sourceId;
        int durationSeconds = ss.has("duration_ms") ? Math.max(0, ss.get("duration_ms").getAsInt() / 1000) : 0;
        String duration = PlayerState.formatTime(durationSeconds);
        String resourcePath = ss.has("resource_path") && !ss.get("resource_path").isJsonNull() ? ss.get("resource_path").getAsString() : "";
        // A new entry is built from the state each time, with "Cheezy Loops" or "Music" as author.
        // Example: duration_ms 95 500 gives 95 s shown as "1:35".
        PLAYER.currentTrack = new SoundEntry(
            sourceId, name, "CHEEZY_PROJECT".equalsIgnoreCase(sourceType) ? "Cheezy Loops" : "Music",
            duration, durationSeconds, resourcePath, sourceType, sourceId);
    }

    /**
     * Accepts only states for the connected group, read from group_id or else sync_group_id. A
     * revision lower than the last one seen is dropped and an equal one is applied again. The same
     * clock arithmetic as syncSpeakerState is used, with different capability keys.
     */
    public static void syncSpeakerGroupState(JsonObject state) {
        if (!PLAYER.speakerConnected || PLAYER.speakerTargetKind != SpeakerTargetKind.WORLD_GROUP
                || state == null) return;
        String groupId = state.has("group_id") && !state.get("group_id").isJsonNull()
            ? state.get("group_id").getAsString()
            : state.has("sync_group_id") && !state.get("sync_group_id").isJsonNull()
            ? state.get("sync_group_id").getAsString() : "";
        if (!PLAYER.speakerInstanceId.equals(groupId)) return;
        long revision = state.has("revision") ? state.get("revision").getAsLong() : 0L;
        // Example: after revision 7, a late reply with 6 is ignored and one with 7 or 8 is
        // applied. A state without a revision reads as 0 and is accepted only before any positive
        // revision.
        if (revision < PLAYER.speakerStateRevision) return;
        PLAYER.speakerStateRevision = revision;
        String status = state.has("status") ? state.get("status").getAsString() : "STOPPED";
        if (state.has("capabilities") && state.get("capabilities").isJsonObject()) {
            JsonObject capabilities = state.getAsJsonObject("capabilities");
            PLAYER.speakerCanControl = capabilities.has("can_control_playback")
                && capabilities.get("can_control_playback").getAsBoolean();
            PLAYER.speakerCanConfigure = capabilities.has("can_configure_audio")
                && capabilities.get("can_configure_audio").getAsBoolean();
            PLAYER.speakerCanManage = capabilities.has("can_manage_group")
                && capabilities.get("can_manage_group").getAsBoolean();
            PLAYER.speakerAccessScope = capabilities.has("access_scope")
                ? capabilities.get("access_scope").getAsString() : "NONE";
        }
        PLAYER.playing = "PLAYING".equalsIgnoreCase(status);
        PLAYER.completedAtMs = 0;
        PLAYER.volume = state.has("volume") ? state.get("volume").getAsFloat() : PLAYER.volume;
        PLAYER.speakerRange = state.has("range") ? state.get("range").getAsFloat() : PLAYER.speakerRange;
        PLAYER.offsetMs = state.has("offset_ms") ? state.get("offset_ms").getAsLong() : 0L;
        long serverNow = state.has("server_now_ms") ? state.get("server_now_ms").getAsLong()
            : System.currentTimeMillis();
        long startedAt = state.has("started_at_ms") ? state.get("started_at_ms").getAsLong() : serverNow;
        PLAYER.startTimeMs = PLAYER.playing ? System.currentTimeMillis()
            - Math.max(0L, serverNow - startedAt) : 0L;
        String sourceId = state.has("source_id") && !state.get("source_id").isJsonNull()
            ? state.get("source_id").getAsString() : "";
        // An empty group clears the track, which also removes the mini player on the next frame.
        if (sourceId.isBlank()) {
            PLAYER.currentTrack = null;
            return;
        }
        String sourceType = state.has("source_type") ? state.get("source_type").getAsString() : "TRACK";
        String name = state.has("source_name") && !state.get("source_name").isJsonNull()
            ? state.get("source_name").getAsString() : sourceId;
        int durationSeconds = state.has("duration_ms")
            ? Math.max(0, state.get("duration_ms").getAsInt() / 1000) : 0;
        String resourcePath = state.has("resource_path") && !state.get("resource_path").isJsonNull()
            ? state.get("resource_path").getAsString() : "";
        PLAYER.currentTrack = new SoundEntry(sourceId, name,
            "CHEEZY_PROJECT".equalsIgnoreCase(sourceType) ? "Cheezy Loops" : "Music",
            PlayerState.formatTime(durationSeconds), durationSeconds, resourcePath,
            sourceType, sourceId);
    }

    // ── API Backend ──────────────────────────────────────────────────────

    private void sendPlayToBackend(SoundEntry track, long startOffsetMs, Consumer<JsonObject> resultHandler) {
        // Without a validated session the handler gets null at once, which every caller treats as
        // a failure and reports as a network error. Negative offsets are sent as 0.
        if (!SessionManager.isValidated()) {
            resultHandler.accept(null);
            return;
        }
        if (PLAYER.speakerTargetKind == SpeakerTargetKind.WORLD_GROUP) {
            SpeakerApi.playGroup(PLAYER.speakerInstanceId, track.sourceType, track.sourceId,
                Math.max(0, startOffsetMs), PLAYER.volume, PLAYER.speakerRange, resultHandler);
        } else if (PLAYER.speakerTargetKind == SpeakerTargetKind.WORLD) {
            SpeakerApi.playWorld(PLAYER.speakerInstanceId, track.sourceType, track.sourceId,
                Math.max(0, startOffsetMs), PLAYER.volume, PLAYER.speakerRange, resultHandler);
        } else if (PLAYER.speakerTargetKind == SpeakerTargetKind.COMMUNITY) {
            SpeakerApi.communityPlay(PLAYER.speakerCommunityId, PLAYER.speakerCommunitySlot,
                track.sourceType, track.sourceId, Math.max(0, startOffsetMs), PLAYER.volume,
                PLAYER.speakerRange, resultHandler);
        } else {
            SpeakerApi.play(PLAYER.speakerInstanceId, track.sourceType, track.sourceId,
                Math.max(0, startOffsetMs), PLAYER.volume, PLAYER.speakerRange, resultHandler);
        }
    }

    /**
     * Known codes become readable text, a missing response or error becomes the network message,
     * and any other code is shown as it is. Nothing is shown while there is no player object.
     */
    private static void notifySpeakerError(JsonObject response) {
        String error = response != null && response.has("error")
            ? response.get("error").getAsString() : "NETWORK_ERROR";
        class_310 client = class_310.method_1551();
        if (client.field_1724 == null) return;
        String detail = switch (error) {
            case "SPEAKER_GROUP_CONTROL_REQUIRED" -> LanguageUtil.isEnglish()
                ? "you are not authorized for this World Speaker group"
                : "vous n’êtes pas autorisé pour ce groupe World Speaker";
            case "SPEAKER_GROUP_NOT_FOUND" -> LanguageUtil.isEnglish()
                ? "World Speaker group not found"
                : "groupe World Speaker introuvable";
            case "SPEAKER_GROUP_EMPTY" -> LanguageUtil.isEnglish()
                ? "this group contains no speaker"
                : "ce groupe ne contient aucune enceinte";
            case "SPEAKER_TRACK_NOT_OWNED", "SPEAKER_PROJECT_NOT_OWNED" ->
                LanguageUtil.isEnglish()
                    ? "this source is not in your library"
                    : "cette source n’est pas dans votre bibliothèque";
            case "NETWORK_ERROR" -> LanguageUtil.isEnglish()
                ? "network unavailable; try again"
                : "réseau indisponible ; réessayez";
            default -> error;
        };
        client.field_1724.method_7353(class_2561.method_43470(LanguageUtil.isEnglish()
            ? "§5[§fVelneZa§5] §cThe speaker could not start: §f" + detail
            : "§5[§fVelneZa§5] §cL'enceinte n'a pas pu démarrer : §f" + detail), false);
    }

    /**
     * Sends pause for the current kind, with replies handled by applySpeakerControlResponse. It is
     * skipped without a validated session, while the local state has already been paused.
     */
    private void sendPauseToBackend() {
        if (!SessionManager.isValidated()) return;
        Consumer<JsonObject> applied = MusicApp::applySpeakerControlResponse;
        if (PLAYER.speakerTargetKind == SpeakerTargetKind.WORLD_GROUP) {
            SpeakerApi.pauseGroup(PLAYER.speakerInstanceId, applied);
        } else if (PLAYER.speakerTargetKind == SpeakerTargetKind.WORLD) {
            SpeakerApi.pauseWorld(PLAYER.speakerInstanceId, applied);
        } else if (PLAYER.speakerTargetKind == SpeakerTargetKind.COMMUNITY) {
            SpeakerApi.communityPause(PLAYER.speakerCommunityId, PLAYER.speakerCommunitySlot, applied);
        } else {
            SpeakerApi.pause(PLAYER.speakerInstanceId, applied);
        }
    }

    /**
     * Resume requires a connected speaker and a current track.
     */
    private void sendResumeToBackend() {
        if (PLAYER.currentTrack == null || !PLAYER.speakerConnected) return;
        Consumer<JsonObject> applied = MusicApp::applySpeakerControlResponse;
        if (PLAYER.speakerTargetKind == SpeakerTargetKind.WORLD_GROUP) {
            SpeakerApi.resumeGroup(PLAYER.speakerInstanceId, applied);
        } else if (PLAYER.speakerTargetKind == SpeakerTargetKind.WORLD) {
            SpeakerApi.resumeWorld(PLAYER.speakerInstanceId, applied);
        } else if (PLAYER.speakerTargetKind == SpeakerTargetKind.COMMUNITY) {
            SpeakerApi.communityResume(PLAYER.speakerCommunityId, PLAYER.speakerCommunitySlot, applied);
        } else {
            SpeakerApi.resume(PLAYER.speakerInstanceId, applied);
        }
    }

    /**
     * Sends the given volume together with the current range, because each configure call takes
     * both.
     */
    private void sendVolumeToBackend(float vol) {
        if (!SessionManager.isValidated()) return;
        Consumer<JsonObject> applied = MusicApp::applySpeakerControlResponse;
        if (PLAYER.speakerTargetKind == SpeakerTargetKind.WORLD_GROUP) {
            SpeakerApi.configureGroupAudio(PLAYER.speakerInstanceId, vol, PLAYER.speakerRange, applied);
        } else if (PLAYER.speakerTargetKind == SpeakerTargetKind.WORLD) {
            SpeakerApi.configureWorld(PLAYER.speakerInstanceId, vol, PLAYER.speakerRange, applied);
        } else if (PLAYER.speakerTargetKind == SpeakerTargetKind.COMMUNITY) {
            SpeakerApi.communityConfigure(PLAYER.speakerCommunityId, PLAYER.speakerCommunitySlot,
                vol, PLAYER.speakerRange, applied);
        } else {
            SpeakerApi.configure(PLAYER.speakerInstanceId, vol, PLAYER.speakerRange, applied);
        }
    }

    /**
     * Replaces the whole library on success: allSounds, the backpack copy, the owned-id set and
     * the three category lists. A failed response keeps the previous data.
     */
    private void loadOwnedMusic() {
        if (!SessionManager.isValidated()) return;
        SpeakerApi.library(data -> {
            if (!data.has("success") || !data.get("success").getAsBoolean()) return;
            allSounds = data.has("all") ? parseSounds(data.getAsJsonArray("all")) : new ArrayList<>();
            backpackSounds = new ArrayList<>(allSounds);
            ownedTrackIds.clear();
            // Each sound adds its id, its sourceId and its name, so isTrackAvailable can match a
            // release or an entry renamed on the server.
            for (SoundEntry sound : allSounds) {
                ownedTrackIds.add(sound.id);
                if (sound.sourceId != null) ownedTrackIds.add(sound.sourceId);
                if (sound.name != null) ownedTrackIds.add(sound.name);
            }
            // Battle and Route are matched by author ignoring case. Music takes everything else,
            // so each sound falls into exactly one of the three lists.
            battleSounds = allSounds.stream().filter(sound -> "Battle".equalsIgnoreCase(sound.author)).toList();
            roadSounds = allSounds.stream().filter(sound -> "Route".equalsIgnoreCase(sound.author)).toList();
            musicSounds = allSounds.stream().filter(sound ->
                !"Battle".equalsIgnoreCase(sound.author) && !"Route".equalsIgnoreCase(sound.author)).toList();
        });
    }

    /**
     * Every public release becomes a public CHEEZY_PROJECT entry whose sourceId is its release id.
     * A missing project becomes CheezyProject.empty(). Artists are rebuilt afterwards so their
     * tracks and totals follow the new list.
     */
    private void loadPublicReleases() {
        CheezyApi.releases("PUBLIC", "", response -> {
            if (!response.has("success") || !response.get("success").getAsBoolean()) return;
            JsonArray arr = response.has("releases") && response.get("releases").isJsonArray()
                ? response.getAsJsonArray("releases") : new JsonArray();
            List<SoundEntry> rels = new ArrayList<>();
            for (JsonElement el : arr) {
                if (!el.isJsonObject()) continue;
                JsonObject o = el.getAsJsonObject();
                String relId   = str(o,"release_id"), title  = str(o,"title");
                String owner   = str(o,"owner_name"), ownerUuid = str(o,"owner_uuid");
                int    durMs   = integer(o,"duration_ms"), plays = integer(o,"plays"), likes = integer(o,"likes");
                CheezyProject project = o.has("project") && o.get("project").isJsonObject()
                    ? CheezyProject.fromJson(o.getAsJsonObject("project")) : CheezyProject.empty();
                // Durations are given in ms and truncated to whole seconds. Example: 95 500 ms
                // gives 95 s and "1:35".
                SoundEntry entry = new SoundEntry(relId, title, owner,
                    PlayerState.formatTime(durMs/1000), durMs/1000, "",
                    "CHEEZY_PROJECT", relId, ownerUuid, plays, likes, true, project);

                rels.add(entry);
            }
            publicReleases = rels;
            rebuildArtists();
        });
    }

    private void loadMyReleases() {
        CheezyApi.releases("MINE", "", response -> {
            if (!response.has("success") || !response.get("success").getAsBoolean()) return;
            JsonArray arr = response.has("releases") && response.get("releases").isJsonArray()
                ? response.getAsJsonArray("releases") : new JsonArray();
            List<SoundEntry> releases = new ArrayList<>();
            for (JsonElement element : arr) {
                if (!element.isJsonObject()) continue;
                JsonObject o = element.getAsJsonObject();
                String id = str(o, "release_id");
                int durationMs = integer(o, "duration_ms");
                CheezyProject project = o.has("project") && o.get("project").isJsonObject()
                    ? CheezyProject.fromJson(o.getAsJsonObject("project")) : CheezyProject.empty();
                // A release with no "published" field counts as public.
                releases.add(new SoundEntry(id, str(o, "title"), str(o, "owner_name"),
                    PlayerState.formatTime(durationMs / 1000), durationMs / 1000, "",
                    "CHEEZY_PROJECT", id, str(o, "owner_uuid"), integer(o, "plays"),
                    integer(o, "likes"), !o.has("published") || o.get("published").getAsBoolean(), project));
            }
            myReleases = releases;
        });
    }

    /**
     * Adds every listed player name as an artist, ignoring case for duplicates, then rebuilds
     * artists. Artists already in the list are never removed.
     */
    private void loadArtists() {
        CheezyApi.artists(false, response -> {
            if (!response.has("success") || !response.get("success").getAsBoolean()) return;
            JsonArray arr = response.has("artists") && response.get("artists").isJsonArray()
                ? response.getAsJsonArray("artists") : new JsonArray();
            for (JsonElement el : arr) {
                if (!el.isJsonObject()) continue;
                JsonObject row = el.getAsJsonObject();
                String player = str(row, "player");
                findOrAddArtist(player);
            }
            rebuildArtists();
        });
    }

    /**
     * Matches usernames ignoring case and appends a new artist if none matches. Blank or null ids
     * return null.
     */
    private ArtistInfo findOrAddArtist(String id) {
        if (id==null||id.isBlank()) return null;
        for (ArtistInfo a : artistList) if (a.username.equalsIgnoreCase(id)) return a;
        ArtistInfo fresh = new ArtistInfo(id);
        artistList.add(fresh); 
        return fresh;
    }

    private ArtistInfo findArtist(String name) {
        for (ArtistInfo a : artistList) if (a.username.equalsIgnoreCase(name)) return a;
        return null;
    }

    /**
     * Clears and recomputes every artist's tracks, playlists and totals. Release authors missing
     * from artistList are added, while playlists are only attached to existing artists whose name
     * matches the owner name.
     */
    private void rebuildArtists() {
        for (ArtistInfo a : artistList) { a.tracks.clear(); a.playlists.clear(); a.totalPlays=0; a.totalLikes=0; }
        for (SoundEntry rel : publicReleases) {
            if (rel.author==null||rel.author.isBlank()) continue;
            ArtistInfo a = findOrAddArtist(rel.author);
            if (a!=null) { 
                // The uuid is taken from the first release that has an owner uuid and is not
                // overwritten later.
                if (a.uuid.isEmpty()&&!rel.ownerUuid.isEmpty()) a.uuid=rel.ownerUuid; 
                if (!a.tracks.contains(rel)) { 
                    a.tracks.add(rel); 
                    a.totalPlays+=rel.plays; 
                    a.totalLikes+=rel.likes; 
                } 
            }
        }
        for (Playlist p : communityPlaylists) {
            if (p.ownerName==null||p.ownerName.isBlank()) continue;
            ArtistInfo a = findArtist(p.ownerName);
            if (a!=null&&!a.playlists.contains(p)) a.playlists.add(p);
        }
    }

    private void loadCommunityPlaylists() {
        if (!SessionManager.isValidated()) return;
        // Only status 200 replaces the list, and the JSON is parsed on the HTTP thread before
        // onClient runs. Other statuses keep the old list.
        HttpRequest req = VelneZaHttpRequests.newBuilder().uri(URI.create(getBackendHttp() + "/playlists/community")).GET().build();
        http.sendAsync(req,HttpResponse.BodyHandlers.ofString())
            .thenApply(r->r.statusCode()==200?parsePlaylists(r.body()):null)
            .thenAccept(l->{ 
                if (l!=null) {
                    onClient(()->{ 
                        communityPlaylists=l; 
                        rebuildArtists(); 
                    });
                }
            });
    }

    /**
     * Replaces myPlaylists on status 200 and keeps the old list otherwise.
     */
    private void loadMyPlaylists() {
        if (!SessionManager.isValidated()) return;
        HttpRequest req = authenticatedMusicRequest(getBackendHttp() + "/playlists/personal/"+getPlayerUuid()).GET().build();
        http.sendAsync(req,HttpResponse.BodyHandlers.ofString())
            .thenApply(r->r.statusCode()==200?parsePlaylists(r.body()):null)
            .thenAccept(l->{ 
                if (l!=null) onClient(()->myPlaylists=l); 
            });
    }

    /**
     * Posts the form as a new personal playlist. The pending flag blocks a second save until a
     * reply or an error arrives. On success the app returns to the playlist tab and reloads,
     * adding the community list when the playlist is public.
     */
    private void saveNewPlaylist() {
        if (!SessionManager.isValidated()) {
            showToast(LanguageUtil.isEnglish() ? "Session not validated" : "Session non validée");
            return;
        }
        if (savePlaylistPending) return;
        savePlaylistPending = true;

        JsonObject body = new JsonObject();
        // A blank name becomes "My Playlist" or "Ma Playlist" depending on language. Other names
        // are trimmed.
        String name = newPlaylistName.isBlank() ? (LanguageUtil.isEnglish()?"My Playlist":"Ma Playlist") : newPlaylistName.trim();
        body.addProperty("name", name);
        body.addProperty("ownerUuid", getPlayerUuid());
        
        // Les deux variantes du champ public
        body.addProperty("is_public", newPlaylistPublic ? 1 : 0);
        // The public flag is sent both as 1/0 and as a boolean, under two names.
        body.addProperty("isPublic", newPlaylistPublic);
        body.addProperty("color", C_CHEEZER);
        
        if (class_310.method_1551().field_1724 != null) {
            body.addProperty("ownerName", class_310.method_1551().field_1724.method_5477().getString());
        }
        
        JsonArray ts = new JsonArray(); 
        // Only ids are sent, in selection order.
        newPlaylistTracks.forEach(s -> ts.add(s.id)); 
        body.add("tracks", ts);

        HttpRequest req = authenticatedMusicRequest(getBackendHttp() + "/playlists/personal/" + getPlayerUuid())
            .POST(HttpRequest.BodyPublishers.ofString(new Gson().toJson(body)))
            .header("Content-Type","application/json").build();

        http.sendAsync(req, HttpResponse.BodyHandlers.ofString())
            .thenAccept(r -> onClient(() -> {
                // The pending flag is cleared on the client thread on every path, including
                // network errors.
                savePlaylistPending = false;
                if (r.statusCode()==200) {
                    currentPage=Page.LIBRARY; 
                    currentLibTab=LibraryTab.MY_PLAYLISTS; 
                    scrollOffset=0;
                    createPlaylistSearchQuery = "";
                    createPlaylistSearchFocused = false;
                    loadMyPlaylists();
                    // Reads the form's public flag when the reply arrives. A toggle changed in the
                    // meantime decides whether the community list is reloaded.
                    if (newPlaylistPublic) loadCommunityPlaylists();
                    showToast(LanguageUtil.isEnglish()?"Playlist saved!":"Playlist enregistrée !");
                } else {
                    showToast(LanguageUtil.isEnglish()?"Error ("+r.statusCode()+")":"Erreur ("+r.statusCode()+")");
                }
            }))
            .exceptionally(ex -> { 
                onClient(() -> {
                    savePlaylistPending = false;
                    showToast(LanguageUtil.isEnglish()?"Network error":"Erreur réseau"); 
                });
                return null; 
            });
    }

    // Parse helpers robustes
    private List<SoundEntry> parseSounds(JsonArray arr) {
        // Returns an empty list for null. Each entry is parsed in its own try, so a malformed
        // entry is skipped and the rest are kept.
        List<SoundEntry> list = new ArrayList<>(); if (arr==null) return list;
        try {
            for (JsonElement e : arr) {
                try {
                    JsonObject o = e.getAsJsonObject();
                    String id  = str(o,"id");     String name = str(o,"name");
                    String author=str(o,"author"); String durS = str(o,"duration");
                    int durSec = integer(o,"durationSeconds");
                    String path= str(o,"resourcePath");
                    String sourceType = str(o,"sourceType");
                    String sourceId = str(o,"sourceId");
                    String ownerUuid = str(o,"ownerUuid");
                    int plays = integer(o,"plays");
                    int likes = integer(o,"likes");
                    // Public if is_public is 1 or isPublic is true.
                    boolean isPub = integer(o,"is_public")==1 || (o.has("isPublic")&&o.get("isPublic").getAsBoolean());
                    CheezyProject project = null;
                    if (o.has("project") && o.get("project").isJsonObject()) {
                        project = CheezyProject.fromJson(o.getAsJsonObject("project"));
                    }
                    // A Cheezy entry without a project borrows one from publicReleases, matched on
                    // id or sourceId. If the releases have not loaded yet, project stays null and
                    // playClientSide fetches it later.
                    if (project == null && "CHEEZY_PROJECT".equalsIgnoreCase(sourceType)) {
                        for (SoundEntry release : publicReleases) {
                            if (release.id.equals(id) || release.id.equals(sourceId)) {
                                project = release.project;
                                break;
                            }
                        }
                    }
                    list.add(new SoundEntry(id,name,author,durS,durSec,path, sourceType, sourceId, ownerUuid, plays, likes, isPub, project));
                } catch (Exception ignored) {}
            }
        } catch (Exception ignored) {}
        return list;
    }

    /**
     * Expects a top-level JSON array. One try surrounds the whole loop, so a bad entry ends
     * parsing, keeps the playlists before it and drops those after it. An invalid body gives an
     * empty list. A missing color uses the default accent.
     */
    private List<Playlist> parsePlaylists(String json) {
        List<Playlist> list = new ArrayList<>();
        try {
            JsonArray arr = JsonParser.parseString(json).getAsJsonArray();
            for (JsonElement e : arr) {
                JsonObject o = e.getAsJsonObject();
                Playlist p = new Playlist(str(o,"id"),str(o,"name"),str(o,"ownerName"),
                    str(o,"ownerUuid"),integer(o,"is_public")==1,
                    o.has("color")?integer(o,"color"):C_CHEEZER);
                if (o.has("tracks")) p.tracks=parseSounds(o.get("tracks").getAsJsonArray());
                list.add(p);
            }
        } catch (Exception ignored) {}
        return list;
    }

    // ── Utilitaires ───────────────────────────────────────────────────────

    private void renderScrollingText(class_332 ctx, class_327 tr, String text, int x, int y, int maxW, int color, boolean active) {
        // Text that fits is drawn as is. Longer text is drawn twice, 40 px apart, and shifted 1 px
        // every 40 ms (25 px/s) while active. Example: 150 px of text cycles every 190 px, and the
        // second copy moves in as the first leaves. Inactive text stays still and is clipped.
        if (text == null) return;
        int textW = tr.method_1727(text);
        if (textW <= maxW) {
            ctx.method_51433(tr, text, x, y, color, false);
        } else {
            // Boucle de défilement (Marquee)
            long time = active ? (System.currentTimeMillis() / 40) : 0;
            int gap = 40;
            int totalW = textW + gap;
            int offset = (int) (time % totalW);
            
            renderHost.pushClip(ctx, x, y - 2, maxW, 14);
            ctx.method_51433(tr, text, x - offset, y, color, false);
            ctx.method_51433(tr, text, x - offset + totalW, y, color, false); // Duplicate for seamless loop
            renderHost.popClip(ctx);
        }
    }

    /**
     * A missing key or JSON null gives "" or 0, so parsers never see null strings or missing ints.
     * Other wrong types still throw.
     */
    private static String str(JsonObject o, String k) { return o.has(k)&&!o.get(k).isJsonNull()?o.get(k).getAsString():""; }
    private static int integer(JsonObject o, String k) { return o.has(k)&&!o.get(k).isJsonNull()?o.get(k).getAsInt():0; }
    /**
     * Returns "" when there is no player object, which still ends up inside request paths.
     */
    private String getPlayerUuid() { return class_310.method_1551().field_1724!=null?class_310.method_1551().field_1724.method_5845():""; }
    /**
     * Both edges are inclusive, so a 20 px box responds over 21 pixels in each direction.
     */
    private boolean inBounds(double mx,double my,int x,int y,int w,int h) { return mx>=x&&mx<=x+w&&my>=y&&my<=y+h; }
    /**
     * Returns the text unchanged when it fits. Otherwise it removes characters from the end until
     * the text plus "…" fits, which can leave just "…".
     */
    private String truncate(class_327 tr, String t, int maxW) { 
        if (t==null) return "";
        if (tr.method_1727(t)<=maxW) return t; 
        String r=t; 
        while (!r.isEmpty()&&tr.method_1727(r+"…")>maxW) r=r.substring(0,r.length()-1); 
        return r+"…"; 
    }

    /**
     * Null becomes "", and the width is at least 1, before calling tr.method_27523.
     */
    private static String trim(class_327 tr, String value, int width) {
        return tr.method_27523(value == null ? "" : value, Math.max(1, width));
    }
    
    /**
     * Only the lower bound is applied here. render clamps the upper bound on the next frame.
     */
    public void setScrollOffset(float o) { this.scrollOffset = Math.max(0, o); }
    public float getScrollOffset() { return scrollOffset; }
    
    /**
     * Clamped to 0 through estimateMaxScroll for the current page, so scrolling stops near the end
     * of the content.
     */
    public void scrollBy(float s, int visH) { 
        scrollOffset=Math.max(0,Math.min(estimateMaxScroll(visH),scrollOffset+s)); 
    }
    
    /**
     * Approximates content height per page. The create page uses 36 px per matching track against
     * visH − 166 for the fixed header and footer. Example: 10 matches and visH 300 give 360 − 134
     * = 226.
     */
    private float estimateMaxScroll(int visH) {
        if (currentPage == Page.CREATE_PLAYLIST) {
            List<SoundEntry> sel = new ArrayList<>();
            sel.addAll(backpackSounds);
            for (SoundEntry pub : publicReleases) if (!sel.contains(pub)) sel.add(pub);
            String q = createPlaylistSearchQuery.trim().toLowerCase();
            int count = 0;
            for (SoundEntry s : sel) {
                if (!q.isEmpty() && (s.name == null || !s.name.toLowerCase().contains(q))
                             && (s.author == null || !s.author.toLowerCase().contains(q))) continue;
                count++;
            }
            float totalH = count * 36f;
            float availH = Math.max(1, visH - 166);
            return Math.max(0, totalH - availH);
        }
        // Other pages count rows, including headers, at 58 px each. Example: HOME with 6 tracks, 3
        // playlists and artists gives 11 rows.
        int rows = switch (currentPage) {
            case HOME -> Math.min(6,getFilteredHomeTracks().size())
                +Math.min(3,communityPlaylists.size())+(artistList.isEmpty()?1:2);
            case LIBRARY -> switch (currentLibTab) {
                case MY_MUSIC -> getFilteredLibraryTracks().size()+2;
                case MY_PLAYLISTS -> myPlaylists.size()+2;
                case MY_RELEASES -> myReleases.size()+1;
            };
            case COMMUNITY -> communityPlaylists.size()+publicReleases.size()+2;
            case PLAYLIST_DETAIL -> (detailPlaylist==null?1:detailPlaylist.tracks.size()+3);
            case ARTIST_PROFILE -> (detailArtist==null?1:detailArtist.tracks.size()+detailArtist.playlists.size()+4);
            case CREATE_PLAYLIST -> 0;
        };
        // Example: 11 rows give 638 px, and with visH 300 the limit is 638 − 208 = 430.
        return Math.max(0,rows*58f-Math.max(1,visH-92));
    }
    
    /**
     * Only one field takes keys, checked in this order: playlist search, main search, playlist
     * name. Key 259 removes the last character, and 256 or 257 remove focus. Editing the playlist
     * search also resets scrolling, since the list changes.
     */
    public void keyPressed(int keyCode, int scanCode, int modifiers) {
        if (createPlaylistSearchFocused) {
            if (keyCode==259&&!createPlaylistSearchQuery.isEmpty()) { 
                createPlaylistSearchQuery=createPlaylistSearchQuery.substring(0,createPlaylistSearchQuery.length()-1); 
                scrollOffset=0; 
            }
            if (keyCode==256||keyCode==257) createPlaylistSearchFocused=false;
            return;
        }
        
        if (searchFocused) {
            if (keyCode==259&&!searchQuery.isEmpty()) searchQuery=searchQuery.substring(0,searchQuery.length()-1);
            if (keyCode==256||keyCode==257) searchFocused=false;
            return;
        }
        
        if (nameFocused) {
            if (keyCode==259&&!newPlaylistName.isEmpty()) newPlaylistName=newPlaylistName.substring(0,newPlaylistName.length()-1);
            if (keyCode==256||keyCode==257) nameFocused=false;
        }
    }
    
    /**
     * Characters below space are ignored. The playlist search takes at most 50 characters and
     * returns early. The main search and the name field each append when focused, so both grow if
     * both are focused.
     */
    public void charTyped(char chr, int modifiers) {
        if (createPlaylistSearchFocused&&chr>=' ') { 
            if (createPlaylistSearchQuery.length() < 50) {
                createPlaylistSearchQuery+=chr; 
                scrollOffset=0; 
            }
            return; 
        }
        if (searchFocused&&chr>=' ') searchQuery+=chr;
        if (nameFocused&&chr>=' ') newPlaylistName+=chr;
    }
}
