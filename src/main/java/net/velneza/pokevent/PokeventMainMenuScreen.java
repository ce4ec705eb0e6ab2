package net.velneza.pokevent;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.authlib.GameProfile;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;

import net.velneza.client.phone.rendering.ModernRenderer;
import net.velneza.client.session.SessionManager;
import net.velneza.config.VelneZaConfig;
import net.velneza.util.HttpExecutor;
import net.velneza.util.VelneZaHttpRequests;
import net.velneza.util.SharedHttpClient;
import net.minecraft.class_2561;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_332;
import net.minecraft.class_3417;
import net.minecraft.class_437;
import net.minecraft.class_8685;

/**
 * State is split in two. Static fields outlive any single instance and back both the four-second
 * cache and the map view. Instance fields start fresh for each opening and are written by fetch
 * callbacks that run on HttpExecutor threads rather than the thread that renders.
 */
public class PokeventMainMenuScreen extends class_437 {

    /**
     * Every fetch calls send on this client inside CompletableFuture.runAsync. The blocking wait
     * for a response therefore happens on the executor and not in the render or input handlers.
     */
    private static final HttpClient HTTP_CLIENT = SharedHttpClient.INSTANCE;

    /**
     * Every tab layout and every click hit-box is derived from FRAME_W and FRAME_H. For example,
     * the content card width is FRAME_W - 32 = 418 and its height is FRAME_H - 120 = 140. Render
     * and click code must keep using the same expressions so they stay aligned.
     */
    private static int FRAME_W = 450;
    private static int FRAME_H = 260;

    /**
     * Zoom factor for the fullscreen map, kept between 1.0 and 8.0 by the scroll handler. Because
     * it is static, the zoom survives closing and reopening the screen.
     */
    private static double mapZoom = 1.0;
    /**
     * The pan values shift the view centre as a fraction of the whole map width, with 0 meaning
     * centred. The scroll and drag handlers clamp them to plus or minus (0.5 - 0.5 / mapZoom). At
     * zoom 2 the limit is ±0.25, which keeps the visible window inside the texture; at zoom 1 the
     * limit is 0.
     */
    private static double mapPanX = 0.0;
    private static double mapPanZ = 0.0;

    /**
     * The fullscreen view samples this texture as a 10000-unit square region. The small Plans-tab
     * map draws it as a 1x1 region of a 1x1 texture, so the whole image is stretched into 100
     * pixels.
     */
    private static final class_2960 UHC_MAP_TEXTURE = class_2960.method_60655("velneza", "textures/gui/pokevent/uhc_map.jpg");

    /**
     * The render and click code dispatch on this value. Before the player has joined, and outside
     * a running game, only JOIN is shown.
     */
    private enum Tab {
        JOIN, PARTICIPANTS, QUESTS, ABILITIES, HISTORY, PLANS
    }

    /**
     * Several places overwrite this: the constructor, openOnAbilitiesTab, the fetchStats callback
     * and the render method, which forces JOIN on any frame where no quest tabs apply.
     */
    private Tab activeTab = Tab.JOIN;

    /**
     * The screen is built inside mc.execute. ABILITIES is set after the constructor has made its
     * own tab choice, and only then is the screen passed to method_1507. The render method can
     * still switch back to JOIN if neither the quest-tab condition nor the in-game condition
     * holds.
     */
    public static void openOnAbilitiesTab() {
        class_310 mc = class_310.method_1551();
        mc.execute(() -> {
            PokeventMainMenuScreen screen = new PokeventMainMenuScreen();
            screen.activeTab = Tab.ABILITIES;
            mc.method_1507(screen);
        });
    }

    // Caches
    public static long lastFetchTime = 0;
    /**
     * Static cache group, reset by clearCache. When lastFetchTime is under 4000 ms old, the
     * constructor copies the admin flags, leaderboard and stats from here instead of fetching. A
     * lastFetchTime of 0 means nothing has been fetched, which makes method_25393 start every
     * fetch.
     */
    public static boolean cachedIsAdmin = false;
    public static boolean cachedIsGlobalAdmin = false;
    /**
     * Holds its own copy of the last parsed leaderboard, and the constructor copies it again.
     * Clearing the instance list in fetchLeaderboard therefore never empties the cache.
     */
    private static java.util.List<LeaderboardRow> cachedLeaderboard = new ArrayList<>();
    private static PlayerStats cachedStats = null;
    /**
     * Taken from the config field "state", defaulting to "WAITING". It is compared
     * case-insensitively against "INGAME" and "WAITING" to choose the tab set, the join area and
     * the timer.
     */
    private static String serverState = "WAITING";
    /**
     * Epoch seconds, normalised in fetchGlobalState. A value of 0 hides the timer and shows the
     * waiting line instead. durationLimit is in seconds and defaults to one hour.
     */
    private static long startTime = 0;
    private static long durationLimit = 3600;
    /**
     * fetchParticipants replaces this list wholesale with a fully built, sorted list rather than
     * mutating it. Renderers therefore never see a half-filled list. The two counts below are
     * published right after it.
     */
    public static List<Participant> participants = new ArrayList<>();
    public static int participantsAliveCount = 0;
    public static int participantsTotalCount = 0;

    /**
     * isAdmin feeds checkScreenLock. The two Finished flags gate that check until both the admin
     * request and the config request have completed, whatever their outcome.
     */
    private boolean isAdmin = false;
    private boolean isGlobalAdmin = false;
    private boolean adminCheckFinished = false;
    private boolean stateCheckFinished = false;
    /**
     * Starts empty for each instance. It is cleared when fetchLeaderboard begins and replaced by
     * the parsed list only on a 200 response.
     */
    private java.util.List<LeaderboardRow> leaderboard = new java.util.ArrayList<>();
    private PlayerStats stats = null;
    private boolean loadingStats = false;
    private boolean loadingLeaderboard = false;
    /**
     * Each scroll offset is the index of the first visible row. The participants card shows 8 rows
     * and the join card 5; the quest and history counts come from their render methods.
     */
    private int participantScrollOffset = 0;
    private int joinTabScrollOffset = 0;
    private int questScrollOffset = 0;
    private int historyScrollOffset = 0;
    /**
     * Newest entry first. It is filled by fetchQuestHistory, which runs when the History tab is
     * clicked.
     */
    private java.util.List<HistoryEntry> questHistory = new java.util.ArrayList<>();
    private boolean loadingHistory = false;

    /**
     * While this is true, the render method draws only the map overlay and returns early. The
     * click, scroll and drag handlers also handle input for the map before anything else.
     */
    private boolean mapFullscreen = false;

    /**
     * A label pinned to a marker's screen position. Instances are collected during one frame and
     * discarded at the start of the next.
     */
    private static class Tooltip {
        final int x, y;
        final String text;
        Tooltip(int x, int y, String text) { this.x = x; this.y = y; this.text = text; }
    }
    /**
     * Cleared at the top of each render call. drawPointOnMap fills it when the cursor is within 5
     * pixels of a marker. Only the entry nearest the cursor is drawn, so overlapping markers show
     * a single label.
     */
    private final java.util.List<Tooltip> tooltipsToDraw = new java.util.ArrayList<>();

    /**
     * Resets every static cache to the same value as its initializer. With lastFetchTime at 0, the
     * next tick of an open screen on a validated session fetches everything again. Instance fields
     * and the map zoom and pan are left untouched.
     */
    public static void clearCache() {
        lastFetchTime = 0;
        cachedIsAdmin = false;
        cachedIsGlobalAdmin = false;
        cachedLeaderboard.clear();
        cachedStats = null;
        serverState = "WAITING";
        startTime = 0;
        durationLimit = 3600;
        participants.clear();
        participantsAliveCount = 0;
        participantsTotalCount = 0;
    }

    /**
     * Starts the websocket client and asks it for a sync, chooses the first tab, and then either
     * restores cached data or starts the five fetches.
     */
    public PokeventMainMenuScreen() {
        super(class_2561.method_43470("Pokévent Premium Lobby"));
        PokeventWebSocketClient.init();
        PokeventWebSocketClient.requestSync();

        // JOIN is chosen only when the player has not joined and neither serverState nor
        // PokeventState.gameState equals "INGAME". For example, hasJoined false, serverState
        // "STARTING" and gameState "WAITING" give JOIN; gameState "ingame" gives PARTICIPANTS.
        if (!PokeventState.hasJoined && !"INGAME".equalsIgnoreCase(serverState) && !"INGAME".equalsIgnoreCase(PokeventState.gameState)) {
            this.activeTab = Tab.JOIN;
        } else {
            this.activeTab = Tab.PARTICIPANTS;
        }

        // Nothing is fetched without a validated session. lastFetchTime is zeroed instead, so
        // method_25393 starts the fetches once the session becomes valid while this screen is
        // open.
        if (SessionManager.isValidated()) {
            // Example: lastFetchTime 10000 and a current time of 13500 give 3500 < 4000, so the
            // cache is reused; at 14000 the difference is 4000, which is not less than 4000, so
            // everything is fetched again. The > 0 test stops a just-cleared cache from counting
            // as fresh.
            boolean skipFetch = System.currentTimeMillis() - lastFetchTime < 4000 && lastFetchTime > 0;
            if (skipFetch) {
                // Cached values go both into this instance and into PokeventState, matching what
                // the fetch callbacks write on success.
                this.isAdmin = cachedIsAdmin;
                net.velneza.pokevent.PokeventState.isAdmin = cachedIsAdmin;
                this.isGlobalAdmin = cachedIsGlobalAdmin;
                net.velneza.pokevent.PokeventState.isGlobalAdmin = cachedIsGlobalAdmin;
                this.leaderboard = new ArrayList<>(cachedLeaderboard);
                this.stats = cachedStats;
                // Both flags are set at once so checkScreenLock can decide straight away, using
                // the PokeventState.isEventOpen value left by the last config fetch.
                this.adminCheckFinished = true;
                this.stateCheckFinished = true;
                net.velneza.util.VelneZaDiagnostics.info("[Pokevent-Menu] Restored from memory cache.");
                // At this point the new screen has not been handed to method_1507, so field_1755
                // cannot equal it and nothing closes yet. method_25393 runs the same check on each
                // tick.
                checkScreenLock();
            } else {
                // The timestamp is taken before any response arrives. A screen opened within the
                // next four seconds therefore restores whatever the caches hold at that moment,
                // even if requests are still in flight.
                lastFetchTime = System.currentTimeMillis();
                fetchAdminsAndCheckRole();
                fetchLeaderboard();
                fetchStats();
                fetchGlobalState();
                fetchParticipants();
            }
        } else {
            lastFetchTime = 0;
        }
    }

    /**
     * One leaderboard entry, built from the JSON keys username, score, kills and captures_count,
     * with "Inconnu" and 0 as defaults.
     */
    private static class LeaderboardRow {
        String username;
        int score, kills, captures;
        LeaderboardRow(String u, int s, int k, int c) { username = u; score = s; kills = k; captures = c; }
    }

    /**
     * The local player's numbers from the stats endpoint. Its status string also decides whether
     * the player counts as joined.
     */
    private static class PlayerStats {
        int kills, captures, survivalTime, balance, credits;
        String starter, status;
        PlayerStats(int k, int c, int s, String st, String stat, int b, int cr) {
            kills = k; captures = c; survivalTime = s; starter = st; status = stat; balance = b; credits = cr;
        }
    }

    /**
     * One finished or failed quest from the history endpoint. completedAt is kept as the raw
     * string and reformatted only when drawn.
     */
    private static class HistoryEntry {
        String title, questType, status, completedAt;
        int rewardDollars, rewardCredits;
        HistoryEntry(String t, String qt, String s, int rd, int rc, String ca) {
            title = t; questType = qt; status = s; rewardDollars = rd; rewardCredits = rc; completedAt = ca;
        }
    }

    /**
     * A row of the participants list. The profile for the head icon is looked up through
     * LoupGarouState.getProfile when the row is built, which happens on the fetch thread.
     */
    public static class Participant {
        String uuid, username, status, starterId;
        int kills, captures, balance, deathRank, credits;
        GameProfile profile;
        Participant(String uuid, String u, String s, String st, int k, int c, int b, int dr, int cred) {
            this.uuid = uuid; username = u; status = s; starterId = st; kills = k; captures = c; balance = b; deathRank = dr; credits = cred;
            this.profile = net.velneza.loupgarou.LoupGarouState.getProfile(uuid, u);
        }
        /**
         * Ranking score: each kill is worth 100 and each credit 0.3. For example, 3 kills and 250
         * credits give 300 + 75 = 375.0, and 1 kill with 5 credits gives 101.5.
         */
        public double getScore() {
            return (kills * 100) + (this.credits * 0.3);
        }
    }

    /**
     * Asks the backend whether the current player is an event admin or a global admin. The result
     * is written to three places, and the check is then marked finished. If field_1724 is null,
     * nothing is requested and adminCheckFinished is not set here.
     */
    private void fetchAdminsAndCheckRole() {
        class_310 mc = class_310.method_1551();
        if (mc.field_1724 == null) return;
        // The UUID has its dashes removed and is lowercased, the same normal form
        // fetchParticipants uses for de-duplication.
        String uuid = mc.field_1724.method_5845().replace("-", "").toLowerCase();

        // Every fetch resolves the base URL the same way: the configured backendUrl, a built-in
        // default when it is null or empty, and at most one trailing slash removed. For example,
        // "host/" becomes "host", while "host//" keeps one slash.
        String rawBaseUrl = VelneZaConfig.get().backendUrl;
        if (rawBaseUrl == null || rawBaseUrl.isEmpty()) rawBaseUrl = "https://api.backend.example";
        if (rawBaseUrl.endsWith("/")) rawBaseUrl = rawBaseUrl.substring(0, rawBaseUrl.length() - 1);
        final String finalUrl = rawBaseUrl + "/api/pokevent/admin/check-session/" + uuid;

        // The request runs on HttpExecutor.INSTANCE. Everything in this lambda, including the
        // finally block, runs off the thread that renders.
        CompletableFuture.runAsync(() -> {
            try {
                HttpRequest request = VelneZaHttpRequests.newBuilder()
                        .uri(URI.create(finalUrl))
                        .GET()
                        .build();
                // Any status other than 200 is treated as "not an admin" by the else branch below.
                HttpResponse<String> response = HTTP_CLIENT.send(request, HttpResponse.BodyHandlers.ofString());
                if (response.statusCode() == 200) {
                    JsonObject checkObj = JsonParser.parseString(response.body()).getAsJsonObject();
                    // A missing loggedIn counts as false. When isPokeventAdmin is absent, loggedIn
                    // stands in for it, so a body with only loggedIn true still grants the admin
                    // view.
                    boolean loggedIn = checkObj.has("loggedIn") && checkObj.get("loggedIn").getAsBoolean();
                    boolean isGlobal = checkObj.has("isGlobalAdmin") && checkObj.get("isGlobalAdmin").getAsBoolean();
                    boolean isPokevent = checkObj.has("isPokeventAdmin") ? checkObj.get("isPokeventAdmin").getAsBoolean() : loggedIn;

                    // The instance flag drives this screen's lock check, the static copy feeds the
                    // four-second cache, and PokeventState exposes the role to other code.
                    this.isAdmin = isPokevent;
                    cachedIsAdmin = isPokevent;
                    net.velneza.pokevent.PokeventState.isAdmin = isPokevent;

                    this.isGlobalAdmin = isGlobal;
                    cachedIsGlobalAdmin = isGlobal;
                    net.velneza.pokevent.PokeventState.isGlobalAdmin = isGlobal;
                } else {
                    // A non-200 reply clears both roles in all three places, so an earlier admin
                    // result is not kept.
                    this.isAdmin = false;
                    cachedIsAdmin = false;
                    net.velneza.pokevent.PokeventState.isAdmin = false;
                    this.isGlobalAdmin = false;
                    cachedIsGlobalAdmin = false;
                    net.velneza.pokevent.PokeventState.isGlobalAdmin = false;
                }
            } catch (Exception e) {
                // Network errors, malformed JSON and a body that is not an object all end here and
                // clear both roles, in the same way as a non-200 reply.
                net.velneza.util.VelneZaDiagnostics.error("[Pokevent-Menu] Failed to check active session: " + e.getMessage());
                this.isAdmin = false;
                cachedIsAdmin = false;
                net.velneza.pokevent.PokeventState.isAdmin = false;
                this.isGlobalAdmin = false;
                cachedIsGlobalAdmin = false;
                net.velneza.pokevent.PokeventState.isGlobalAdmin = false;
            } finally {
                // Runs for every outcome, so the lock decision is never left waiting on a failed
                // request. The actual closing is pushed to the client thread by checkScreenLock
                // through mc.execute.
                this.adminCheckFinished = true;
                checkScreenLock();
            }
        }, HttpExecutor.INSTANCE);
    }

    /**
     * The instance list is cleared and loadingLeaderboard set synchronously, before the request
     * starts. The parsed rows are built in a temporary list and swapped in as a whole. On failure
     * the instance list stays empty and the static cache keeps its previous contents.
     */
    private void fetchLeaderboard() {
        loadingLeaderboard = true;
        this.leaderboard.clear();
        String baseUrl = VelneZaConfig.get().backendUrl;
        if (baseUrl == null || baseUrl.isEmpty()) baseUrl = "https://api.backend.example";
        if (baseUrl.endsWith("/")) baseUrl = baseUrl.substring(0, baseUrl.length() - 1);
        final String finalUrl = baseUrl + "/api/pokevent/leaderboard";

        CompletableFuture.runAsync(() -> {
            try {
                HttpRequest request = VelneZaHttpRequests.newBuilder()
                        .uri(URI.create(finalUrl))
                        .GET()
                        .build();
                HttpResponse<String> response = HTTP_CLIENT.send(request, HttpResponse.BodyHandlers.ofString());
                if (response.statusCode() == 200) {
                    JsonArray rows = JsonParser.parseString(response.body()).getAsJsonArray();
                    java.util.List<LeaderboardRow> temp = new java.util.ArrayList<>();
                    // Each row gets a default for any missing or JSON-null field: "Inconnu" for
                    // the name and 0 for the numbers. One bad row type, such as a non-object,
                    // throws and abandons the whole list.
                    for (int i = 0; i < rows.size(); i++) {
                        JsonObject r = rows.get(i).getAsJsonObject();
                        temp.add(new LeaderboardRow(
                                r.has("username") && !r.get("username").isJsonNull() ? r.get("username").getAsString() : "Inconnu",
                                r.has("score") && !r.get("score").isJsonNull() ? r.get("score").getAsInt() : 0,
                                r.has("kills") && !r.get("kills").isJsonNull() ? r.get("kills").getAsInt() : 0,
                                r.has("captures_count") && !r.get("captures_count").isJsonNull() ? r.get("captures_count").getAsInt() : 0
                        ));
                    }
                    this.leaderboard = temp;
                    // The cache receives its own copy, so later changes to the instance list do
                    // not reach it.
                    cachedLeaderboard = new ArrayList<>(temp);
                }
            } catch (Exception e) {
                net.velneza.util.VelneZaDiagnostics.error("[Pokevent-Menu] Failed to load leaderboard: " + e.getMessage());
            } finally {
                // The flag is reset in every outcome, including parse failures.
                loadingLeaderboard = false;
            }
        }, HttpExecutor.INSTANCE);
    }

    /**
     * Loads the player's own stats, addressed by the name from method_5477 rather than by UUID.
     * The status in the reply decides hasJoined and may switch the active tab. Nothing is
     * requested when field_1724 is null, and in that case loadingStats is not raised.
     */
    private void fetchStats() {
        class_310 mc = class_310.method_1551();
        if (mc.field_1724 == null) return;
        loadingStats = true;
        String baseUrl = VelneZaConfig.get().backendUrl;
        if (baseUrl == null || baseUrl.isEmpty()) baseUrl = "https://api.backend.example";
        if (baseUrl.endsWith("/")) baseUrl = baseUrl.substring(0, baseUrl.length() - 1);
        final String finalUrl = baseUrl + "/api/pokevent/stats/" + mc.field_1724.method_5477().getString();

        CompletableFuture.runAsync(() -> {
            try {
                HttpRequest request = VelneZaHttpRequests.newBuilder()
                        .uri(URI.create(finalUrl))
                        .GET()
                        .build();
                HttpResponse<String> response = HTTP_CLIENT.send(request, HttpResponse.BodyHandlers.ofString());
                if (response.statusCode() == 200) {
                    JsonObject r = JsonParser.parseString(response.body()).getAsJsonObject();
                    // Missing or null fields fall back to 0, "Aucun" for the starter and "unknown"
                    // for the status.
                    stats = new PlayerStats(
                            r.has("kills") && !r.get("kills").isJsonNull() ? r.get("kills").getAsInt() : 0,
                            r.has("captures_count") && !r.get("captures_count").isJsonNull() ? r.get("captures_count").getAsInt() : 0,
                            r.has("survival_time_sec") && !r.get("survival_time_sec").isJsonNull() ? r.get("survival_time_sec").getAsInt() : 0,
                            r.has("starter_id") && !r.get("starter_id").isJsonNull() ? r.get("starter_id").getAsString() : "Aucun",
                            r.has("status") && !r.get("status").isJsonNull() ? r.get("status").getAsString() : "unknown",
                            r.has("balance") && !r.get("balance").isJsonNull() ? r.get("balance").getAsInt() : 0,
                            r.has("credits") && !r.get("credits").isJsonNull() ? r.get("credits").getAsInt() : 0
                    );
                    // The cache and the instance share this one object; they are separated only
                    // when the not-joined branches set both to null.
                    cachedStats = stats;

                    // Joined means the status is non-empty and, ignoring case, is neither
                    // "INCONNU" nor "none". For example, "ALIVE" and "DEAD" count as joined, while
                    // "NONE" and "" do not.
                    boolean joined = !"INCONNU".equalsIgnoreCase(stats.status) && !"none".equalsIgnoreCase(stats.status) && !stats.status.isEmpty();
                    if (joined) {
                        PokeventState.hasJoined = true;
                        // A joined player is moved off JOIN to PARTICIPANTS. Any other selected
                        // tab stays as it is.
                        if (activeTab == Tab.JOIN) activeTab = Tab.PARTICIPANTS;
                    } else {
                        // When not joined, the stats are dropped. Only the participants, quests
                        // and history tabs are sent back to JOIN; ABILITIES and PLANS stay
                        // selected.
                        PokeventState.hasJoined = false;
                        stats = null;
                        cachedStats = null;
                        if (activeTab == Tab.PARTICIPANTS || activeTab == Tab.QUESTS || activeTab == Tab.HISTORY) {
                            activeTab = Tab.JOIN;
                        }
                    }
                } else {
                    // A non-200 reply is handled exactly like a not-joined status.
                    PokeventState.hasJoined = false;
                    stats = null;
                    cachedStats = null;
                    if (activeTab == Tab.PARTICIPANTS || activeTab == Tab.QUESTS || activeTab == Tab.HISTORY) {
                        activeTab = Tab.JOIN;
                    }
                }
            } catch (Exception e) {
                // A failed request or parse is also treated as not joined, so the quest tabs
                // disappear until a later fetch succeeds.
                net.velneza.util.VelneZaDiagnostics.error("[Pokevent-Menu] Failed to load player stats: " + e.getMessage());
                PokeventState.hasJoined = false;
                stats = null;
                cachedStats = null;
                if (activeTab == Tab.PARTICIPANTS || activeTab == Tab.QUESTS || activeTab == Tab.HISTORY) {
                    activeTab = Tab.JOIN;
                }
            } finally {
                loadingStats = false;
            }
        }, HttpExecutor.INSTANCE);
    }

    /**
     * Closes this screen only after both the admin check and the config fetch have finished. Three
     * more conditions must hold: the event is not open, the player is not an admin, and this
     * object is still the current screen (field_1755), so a screen that was already closed or
     * replaced is left alone. Closing and the chat notice are queued with mc.execute, and
     * LanguageUtil picks the English or French text.
     */
    private void checkScreenLock() {
        if (this.adminCheckFinished && this.stateCheckFinished) {
            class_310 mc = class_310.method_1551();
            if (!net.velneza.pokevent.PokeventState.isEventOpen && !this.isAdmin && mc.field_1755 == this) {
                mc.execute(() -> {
                    mc.method_1507(null);
                    if (mc.field_1724 != null) {
                        boolean isEn = net.velneza.util.LanguageUtil.isEnglish();
                        mc.field_1724.method_7353(class_2561.method_43470(isEn ?
                                "§8[§6Pokévent§8] §cThe Pokévent is currently §l§cCLOSED§r§c! Wait for the opening announcement." :
                                "§8[§6Pokévent§8] §cLe Pokévent est actuellement §l§cFERMÉ §r§c! Attendez l'annonce d'ouverture."), false);
                    }
                });
            }
        }
    }

    /**
     * Reads the event config object. It updates serverState, the timer values, the open flag and
     * the reward texts, and mirrors the state and open flag into PokeventState. When the reply has
     * no "config" object, all of them keep their previous values, but stateCheckFinished is still
     * set.
     */
    private void fetchGlobalState() {
        String baseUrl = VelneZaConfig.get().backendUrl;
        if (baseUrl == null || baseUrl.isEmpty()) baseUrl = "https://api.backend.example";
        if (baseUrl.endsWith("/")) baseUrl = baseUrl.substring(0, baseUrl.length() - 1);
        final String finalUrl = baseUrl + "/api/pokevent/config";

        CompletableFuture.runAsync(() -> {
            try {
                HttpRequest request = VelneZaHttpRequests.newBuilder()
                        .uri(URI.create(finalUrl))
                        .GET()
                        .build();
                HttpResponse<String> response = HTTP_CLIENT.send(request, HttpResponse.BodyHandlers.ofString());
                if (response.statusCode() == 200) {
                    JsonObject r = JsonParser.parseString(response.body()).getAsJsonObject();
                    if (r.has("config") && !r.get("config").isJsonNull()) {
                        JsonObject config = r.getAsJsonObject("config");
                        // Both the static serverState and, below, PokeventState.gameState receive
                        // this value. It defaults to "WAITING" when the key is missing or null.
                        serverState = config.has("state") && !config.get("state").isJsonNull() ? config.get("state").getAsString() : "WAITING";
                        long val = config.has("start_time") && !config.get("start_time").isJsonNull() ? config.get("start_time").getAsLong() : 0;
                        // Values above ten digits are taken as milliseconds and turned into
                        // seconds. For example, 12000000000 becomes 12000000, while 1200000000 is
                        // kept as seconds.
                        if (val > 9999999999L) {
                            val /= 1000L;
                        }
                        startTime = val;
                        // Seconds of allowed game time, defaulting to 3600, from which
                        // renderTimingHeader derives the remaining time.
                        durationLimit = config.has("duration_limit") && !config.get("duration_limit").isJsonNull() ? config.get("duration_limit").getAsLong() : 3600;

                        net.velneza.pokevent.PokeventState.gameState = serverState;
                        boolean isOpen = false;
                        // The open flag comes from the first key present out of isEventOpen,
                        // is_open and lobby_open. With none of them, the event counts as open only
                        // in state STARTING or INGAME. For example, state "WAITING" with no flag
                        // keys makes the event closed, and checkScreenLock then closes the screen
                        // for non-admins.
                        if (config.has("isEventOpen") && !config.get("isEventOpen").isJsonNull()) {
                            isOpen = config.get("isEventOpen").getAsBoolean();
                        } else if (config.has("is_open") && !config.get("is_open").isJsonNull()) {
                            isOpen = config.get("is_open").getAsBoolean();
                        } else if (config.has("lobby_open") && !config.get("lobby_open").isJsonNull()) {
                            isOpen = config.get("lobby_open").getAsBoolean();
                        } else {
                            isOpen = "STARTING".equalsIgnoreCase(serverState) || "INGAME".equalsIgnoreCase(serverState);
                        }
                        net.velneza.pokevent.PokeventState.isEventOpen = isOpen;

                        // A missing reward becomes an empty string. renderJoinTab then shows the
                        // translated podium placeholder instead.
                        net.velneza.pokevent.PokeventState.reward1st = config.has("reward_1st") && !config.get("reward_1st").isJsonNull() ? config.get("reward_1st").getAsString() : "";
                        net.velneza.pokevent.PokeventState.reward2nd = config.has("reward_2nd") && !config.get("reward_2nd").isJsonNull() ? config.get("reward_2nd").getAsString() : "";
                        net.velneza.pokevent.PokeventState.reward3rd = config.has("reward_3rd") && !config.get("reward_3rd").isJsonNull() ? config.get("reward_3rd").getAsString() : "";
                    }
                }
            } catch (Exception e) {
                net.velneza.util.VelneZaDiagnostics.error("[Pokevent-Menu] Failed to fetch global state: " + e.getMessage());
            } finally {
                // Set in every outcome, including failures, so a broken config request does not
                // block the lock check forever. In that case PokeventState.isEventOpen keeps
                // whatever value it had.
                this.stateCheckFinished = true;
                checkScreenLock();
            }
        }, HttpExecutor.INSTANCE);
    }

    /**
     * Builds the participant list: it skips entries with an empty UUID and repeated UUIDs, counts
     * living players, sorts, and publishes the result to the statics and to PokeventState. On any
     * failure, the previous list and counts stay in place. No loading flag is used, so the tabs
     * show the old list until the new one is swapped in.
     */
    private void fetchParticipants() {
        String baseUrl = VelneZaConfig.get().backendUrl;
        if (baseUrl == null || baseUrl.isEmpty()) baseUrl = "https://api.backend.example";
        if (baseUrl.endsWith("/")) baseUrl = baseUrl.substring(0, baseUrl.length() - 1);
        final String finalUrl = baseUrl + "/api/pokevent/players";

        CompletableFuture.runAsync(() -> {
            try {
                HttpRequest request = VelneZaHttpRequests.newBuilder()
                        .uri(URI.create(finalUrl))
                        .GET()
                        .build();
                HttpResponse<String> response = HTTP_CLIENT.send(request, HttpResponse.BodyHandlers.ofString());
                if (response.statusCode() == 200) {
                    JsonArray arr = JsonParser.parseString(response.body()).getAsJsonArray();
                    java.util.List<Participant> temp = new java.util.ArrayList<>();
                    java.util.Set<String> seenUuids = new java.util.HashSet<>();
                    int alive = 0;
                    for (int i = 0; i < arr.size(); i++) {
                        JsonObject obj = arr.get(i).getAsJsonObject();
                        String uuid = obj.has("player_uuid") && !obj.get("player_uuid").isJsonNull() ? obj.get("player_uuid").getAsString() : "";
                        String cleanUuid = uuid.replace("-", "").toLowerCase();
                        // UUIDs are compared in the same dash-free lowercase form, so "AB-12" and
                        // "ab12" are treated as the same player and only the first occurrence is
                        // kept. The Participant itself still receives the UUID as the server sent
                        // it.
                        if (cleanUuid.isEmpty() || seenUuids.contains(cleanUuid)) continue;
                        seenUuids.add(cleanUuid);

                        String status = obj.has("status") && !obj.get("status").isJsonNull() ? obj.get("status").getAsString() : "waiting";
                        // A missing status defaults to "waiting". WAITING and STARTING count as
                        // alive together with ALIVE. For example, statuses ALIVE, waiting and DEAD
                        // give alive = 2 out of 3.
                        if ("ALIVE".equalsIgnoreCase(status) || "WAITING".equalsIgnoreCase(status) || "STARTING".equalsIgnoreCase(status)) alive++;

                        int dr = obj.has("death_rank") && !obj.get("death_rank").isJsonNull() ? obj.get("death_rank").getAsInt() : 0;

                        temp.add(new Participant(
                                uuid,
                                obj.has("username") && !obj.get("username").isJsonNull() ? obj.get("username").getAsString() : "Inconnu",
                                status,
                                obj.has("starter_id") && !obj.get("starter_id").isJsonNull() ? obj.get("starter_id").getAsString() : "Aucun",
                                obj.has("kills") && !obj.get("kills").isJsonNull() ? obj.get("kills").getAsInt() : 0,
                                obj.has("captures_count") && !obj.get("captures_count").isJsonNull() ? obj.get("captures_count").getAsInt() : 0,
                                obj.has("balance") && !obj.get("balance").isJsonNull() ? obj.get("balance").getAsInt() : 0,
                                dr,
                                obj.has("credits") && !obj.get("credits").isJsonNull() ? obj.get("credits").getAsInt() : 0
                        ));
                    }

                    // Living players come before dead ones. Dead players are ordered by deathRank
                    // ascending and living ones by getScore descending. For example: A alive with
                    // 2 kills and 0 credits (200), B alive with 1 kill and 250 credits (175), C
                    // dead with rank 3, and D dead with rank 1 are ordered A, B, D, C.
                    temp.sort((p1, p2) -> {
                        boolean d1 = "DEAD".equalsIgnoreCase(p1.status);
                        boolean d2 = "DEAD".equalsIgnoreCase(p2.status);
                        if (d1 != d2) return d1 ? 1 : -1;
                        if (d1) {
                            return Integer.compare(p1.deathRank, p2.deathRank);
                        } else {
                            return Double.compare(p2.getScore(), p1.getScore());
                        }
                    });

                    // The sorted list is published before the counts, and each assignment replaces
                    // a reference rather than changing a list in place.
                    participants = temp;
                    participantsAliveCount = alive;
                    participantsTotalCount = temp.size();

                    // Any status outside the three alive values counts as dead here. For example,
                    // 5 kept rows with 2 alive give deadCount 3.
                    PokeventState.aliveCount = alive;
                    PokeventState.deadCount = temp.size() - alive;
                }
            } catch (Exception e) {
                net.velneza.util.VelneZaDiagnostics.error("[Pokevent-Menu] Failed to fetch participants list: " + e.getMessage());
            }
        }, HttpExecutor.INSTANCE);
    }

    /**
     * Loads the player's quest history when the History tab is clicked. A reply without a
     * "history" key gives an empty list. Nothing is requested when field_1724 is null.
     */
    private void fetchQuestHistory() {
        class_310 mc = class_310.method_1551();
        if (mc.field_1724 == null) return;
        String uuid = mc.field_1724.method_5845().replace("-", "").toLowerCase();
        loadingHistory = true;
        String baseUrl = VelneZaConfig.get().backendUrl;
        if (baseUrl == null || baseUrl.isEmpty()) baseUrl = "https://api.backend.example";
        if (baseUrl.endsWith("/")) baseUrl = baseUrl.substring(0, baseUrl.length() - 1);
        final String finalUrl = baseUrl + "/api/pokevent/my-quests/" + uuid;
        CompletableFuture.runAsync(() -> {
            try {
                HttpRequest request = VelneZaHttpRequests.newBuilder()
                        .uri(URI.create(finalUrl))
                        .GET()
                        .build();
                HttpResponse<String> response = HTTP_CLIENT.send(request, HttpResponse.BodyHandlers.ofString());
                if (response.statusCode() == 200) {
                    JsonObject r = JsonParser.parseString(response.body()).getAsJsonObject();
                    JsonArray arr = r.has("history") ? r.getAsJsonArray("history") : new JsonArray();
                    java.util.List<HistoryEntry> temp = new java.util.ArrayList<>();
                    for (int i = 0; i < arr.size(); i++) {
                        JsonObject e = arr.get(i).getAsJsonObject();
                        temp.add(new HistoryEntry(
                                e.has("title") && !e.get("title").isJsonNull() ? e.get("title").getAsString() : "Quête",
                                e.has("questType") && !e.get("questType").isJsonNull() ? e.get("questType").getAsString() : "",
                                e.has("status") && !e.get("status").isJsonNull() ? e.get("status").getAsString() : "COMPLETED",
                                e.has("rewardDollars") && !e.get("rewardDollars").isJsonNull() ? e.get("rewardDollars").getAsInt() : 0,
                                e.has("rewardCredits") && !e.get("rewardCredits").isJsonNull() ? e.get("rewardCredits").getAsInt() : 0,
                                e.has("completedAt") && !e.get("completedAt").isJsonNull() ? e.get("completedAt").getAsString() : ""
                        ));
                    }
                    // Reversed so the last entry of the reply is shown at the top, matching the
                    // "newest at top" caption in renderHistoryTab.
                    java.util.Collections.reverse(temp);
                    questHistory = temp;
                }
            } catch (Exception e) {
                net.velneza.util.VelneZaDiagnostics.error("[Pokevent-Menu] Failed to load quest history: " + e.getMessage());
            } finally {
                loadingHistory = false;
            }
        }, HttpExecutor.INSTANCE);
    }

    /**
     * Runs checkScreenLock on every call, which retries a decision that could not apply yet, such
     * as the one made in the constructor. It also starts all five fetches when lastFetchTime is 0,
     * for example after clearCache or when the session became valid after the screen opened.
     * Without a validated session it returns before doing either.
     */
    @Override
    public void method_25393() {
        super.method_25393();
        if (!SessionManager.isValidated()) return;

        checkScreenLock();

        if (lastFetchTime == 0) {
            lastFetchTime = System.currentTimeMillis();
            fetchAdminsAndCheckRole();
            fetchLeaderboard();
            fetchStats();
            fetchGlobalState();
            fetchParticipants();
        }
    }


    @Override
    public void method_25394(class_332 ctx, int mouseX, int mouseY, float delta) {
        // Cleared first, so tooltips gathered during this frame never mix with those from the
        // previous frame.
        tooltipsToDraw.clear();

        // The fullscreen map replaces the whole frame: a dark backdrop, the zoomed texture, grid,
        // safe-zone circle, route line, markers, close button and tooltip, followed by an early
        // return.
        if (mapFullscreen) {
            boolean isFr = PokeventTranslation.isFrench();
            ctx.method_25294(0, 0, this.field_22789, this.field_22790, 0xDD000000);
            // The map is a square of 80% of the smaller screen side, centred. For example, an
            // 854x480 screen gives fullSize 384, fullX (854 - 384) / 2 = 235 and fullY (480 - 384)
            // / 2 = 48.
            int fullSize = (int) (Math.min(this.field_22789, this.field_22790) * 0.8);
            int fullX = (this.field_22789 - fullSize) / 2;
            int fullY = (this.field_22790 - fullSize) / 2;

            // The texture is treated as a 10000-unit square. The visible region is 10000 / zoom
            // units, centred at the panned point and clamped to the texture. For example, zoom 2
            // with panX 0.1 gives region 5000, a centre of 6000 and u = 3500; the clamp keeps u
            // between 0 and 5000.
            int textureSize = 10000;
            int regionSize = (int) (textureSize / mapZoom);
            double centerTextureX = textureSize * (0.5 + mapPanX);
            double centerTextureY = textureSize * (0.5 + mapPanZ);
            int u = (int) (centerTextureX - regionSize / 2.0);
            int v = (int) (centerTextureY - regionSize / 2.0);
            u = Math.max(0, Math.min(textureSize - regionSize, u));
            v = Math.max(0, Math.min(textureSize - regionSize, v));

            // The selected region is scaled into the fullSize square, so zooming in enlarges a
            // smaller part of the same image.
            ctx.method_25293(UHC_MAP_TEXTURE, fullX, fullY, fullSize, fullSize, u, v, regionSize, regionSize, textureSize, textureSize);
            ctx.method_49601(fullX - 2, fullY - 2, fullSize + 4, fullSize + 4, 0xFFFF9F0A);

            // Grid
            drawGrid(ctx, fullX, fullY, fullSize, true, mapZoom);

            // The circle is drawn only when PokeventState asks for it and the radius is positive;
            // a radius of 0 draws nothing.
            if (PokeventState.circleVisibility && PokeventState.safezoneRadius > 0) {
                drawSafezoneCircle(ctx, fullX, fullY, fullSize, 0xAAFF3B30, mapZoom, mapPanX, mapPanZ);
            }

            class_310 mc = class_310.method_1551();

            // Dashed line path
            if (mc.field_1724 != null && PokeventState.mapMarkerX != null && PokeventState.mapMarkerZ != null) {
                double px = mc.field_1724.method_23317();
                double pz = mc.field_1724.method_23321();
                // Player and marker positions go through the same zoom and pan transform as the
                // markers. drawDashedLine then plots only the pixels that fall inside the map
                // square.
                double[] pCoords = getPointScreenCoords(px, pz, fullX, fullY, fullSize, mapZoom, mapPanX, mapPanZ);
                double[] mCoords = getPointScreenCoords(PokeventState.mapMarkerX, PokeventState.mapMarkerZ, fullX, fullY, fullSize, mapZoom, mapPanX, mapPanZ);
                drawDashedLine(ctx, (int)pCoords[0], (int)pCoords[1], (int)mCoords[0], (int)mCoords[1], 0xFF64D2FF, 4, 4, fullX, fullY, fullSize);
            }

            // Marker colour: black for names containing "bunker" in any case, cyan for zones, and
            // otherwise the POI's own colour through parsePoiColor with orange as the fallback.
            for (PokeventState.PoiData poi : PokeventState.pois) {
                boolean isBunker = poi.name != null && poi.name.toLowerCase(java.util.Locale.ROOT).contains("bunker");
                int color = isBunker ? 0xFF000000 : (poi.isZone ? 0xFF64D2FF : parsePoiColor(poi.color, 0xFFFF9F0A));
                drawPointOnMap(ctx, poi.x, poi.z, fullX, fullY, fullSize, color, poi.name, mouseX, mouseY, mapZoom, null);
            }

            // Only active merchants whose interactionTarget or interactionType contains "shop" or
            // "troubadour" are drawn. The match is case-sensitive. Troubadours are cyan and shops
            // red, and both use the "$" symbol instead of a diamond.
            for (PokeventState.MerchantData m : PokeventState.merchants) {
                if (!m.isActive) continue;
                boolean isShopOrTroubadour = (m.interactionTarget != null && (m.interactionTarget.contains("shop") || m.interactionTarget.contains("troubadour"))) ||
                        (m.interactionType != null && (m.interactionType.contains("shop") || m.interactionType.contains("troubadour")));
                if (!isShopOrTroubadour) continue;

                boolean isTroubadour = (m.interactionTarget != null && m.interactionTarget.contains("troubadour")) ||
                        (m.interactionType != null && m.interactionType.contains("troubadour"));
                int color = isTroubadour ? 0xFF64D2FF : 0xFFFF3B30;
                drawPointOnMap(ctx, m.x, m.z, fullX, fullY, fullSize, color, m.name, mouseX, mouseY, mapZoom, "$");
            }

            // The marker is drawn after POIs and merchants so it sits on top of them, and its
            // label gets the ❖ prefix.
            if (PokeventState.mapMarkerX != null && PokeventState.mapMarkerZ != null) {
                drawPointOnMap(ctx, PokeventState.mapMarkerX, PokeventState.mapMarkerZ, fullX, fullY, fullSize, 0xFFFF2D55, "§c❖ " + PokeventState.mapMarkerLabel, mouseX, mouseY, mapZoom, null);
            }

            if (mc.field_1724 != null) {
                double px = mc.field_1724.method_23317();
                double pz = mc.field_1724.method_23321();
                // Alternates every 400 ms between cyan and white. For example, at 1200 ms the
                // quotient is 3, which is odd, so white is used.
                int flashColor = (System.currentTimeMillis() / 400) % 2 == 0 ? 0xFF00FFFF : 0xFFFFFFFF;

                double[] coords = getPointScreenCoords(px, pz, fullX, fullY, fullSize, mapZoom, mapPanX, mapPanZ);
                double zoomedPctX = coords[2];
                double zoomedPctZ = coords[3];

                // The heading arrow is drawn only when the player lies inside the visible window.
                // Yaw in degrees gives a direction of (-sin, cos) in screen space, where down is
                // +Z. For example, yaw 0 points 8 pixels straight down and yaw 90 points 8 pixels
                // left.
                if (zoomedPctX >= 0 && zoomedPctX <= 1 && zoomedPctZ >= 0 && zoomedPctZ <= 1) {
                    int pScreenX = (int) coords[0];
                    int pScreenY = (int) coords[1];
                    double yawRad = mc.field_1724.method_36454() * Math.PI / 180.0;
                    double dirX = -Math.sin(yawRad);
                    double dirZ = Math.cos(yawRad);
                    int pTargetX = (int) (pScreenX + dirX * 8);
                    int pTargetY = (int) (pScreenY + dirZ * 8);
                    drawLine(ctx, pScreenX, pScreenY, pTargetX, pTargetY, 0xFF00FFFF);
                }
                // The player's point is drawn after all others, so it covers them and its tooltip
                // is the last one added.
                drawPointOnMap(ctx, px, pz, fullX, fullY, fullSize, flashColor, isFr ? "§b§lVous" : "§b§lYou", mouseX, mouseY, mapZoom, null);
            }

            // A 12x12 close box in the top-right corner of the map. The click handler tests the
            // same rectangle and, unlike a click outside the map, keeps the marker when this box
            // is used.
            int closeBtnX = fullX + fullSize - 16;
            int closeBtnY = fullY + 4;
            int closeBtnW = 12;
            int closeBtnH = 12;
            ctx.method_25294(closeBtnX, closeBtnY, closeBtnX + closeBtnW, closeBtnY + closeBtnH, 0xFFFF453A);
            ctx.method_49601(closeBtnX, closeBtnY, closeBtnW, closeBtnH, 0xFFFFFFFF);
            ctx.method_51439(this.field_22793, class_2561.method_43470("§l✕"), closeBtnX + 3, closeBtnY + 2, 0xFFFFFFFF, false);

            // The hint is centred horizontally using its measured width and placed 24 pixels above
            // the bottom edge.
            String closeHint = isFr ? "§7(Cliquez en dehors de la carte pour fermer)" : "§7(Click outside the map to close)";
            ctx.method_51439(this.field_22793, class_2561.method_43470(closeHint), (this.field_22789 - this.field_22793.method_1727(closeHint)) / 2, this.field_22790 - 24, 0xFFFFFFFF, false);

            // Tooltip popup
            if (!tooltipsToDraw.isEmpty()) {
                // The tooltip nearest the cursor by straight-line distance wins. On equal
                // distances, the earlier one added is kept because the comparison is strict.
                Tooltip best = tooltipsToDraw.get(0);
                double bestDist = Double.MAX_VALUE;
                for (Tooltip t : tooltipsToDraw) {
                    double d = Math.hypot(t.x - mouseX, t.y - mouseY);
                    if (d < bestDist) {
                        bestDist = d;
                        best = t;
                    }
                }
                java.util.List<class_2561> lines = new java.util.ArrayList<>();
                lines.add(class_2561.method_43470(best.text));
                ctx.method_51434(this.field_22793, lines, best.x, best.y);
            }

            // Returning here skips the normal frame, its tabs and its own tooltip pass.
            return;
        }

        // The frame is centred on the screen. For example, an 854x480 screen gives fx = 427 - 225
        // = 202 and fy = 240 - 130 = 110.
        int centerX = this.field_22789 / 2;
        int centerY = this.field_22790 / 2;
        int fx = centerX - FRAME_W / 2;
        int fy = centerY - FRAME_H / 2;

        // Drawing order matters: the rounded frame first, then the header gradient and glass layer
        // over its top 42 pixels, and finally a one-pixel separator under the header.
        ModernRenderer.drawRoundedRectWithBorder(ctx, fx, fy, FRAME_W, FRAME_H, 10, 0xF20A0D18, 0xFF24344D, 1);
        ModernRenderer.drawVerticalGradient(ctx, fx + 1, fy + 1, FRAME_W - 2, 42, 9, 0xFF141F36, 0xFF0E1626);
        ModernRenderer.drawGlassRect(ctx, fx + 1, fy + 1, FRAME_W - 2, 42, 9, 0x15FFFFFF);
        ctx.method_25294(fx + 14, fy + 42, fx + FRAME_W - 14, fy + 43, 0x4038BDF8);

        boolean isFr = PokeventTranslation.isFrench();
        ctx.method_25303(this.field_22793, "✦ " + (isFr ? "POKÉVENT UHC & BATTLE ROYALE" : "POKÉVENT UHC & BATTLE ROYALE"), fx + 16, fy + 10, 0xFFFFB830);
        ctx.method_51439(this.field_22793, class_2561.method_43470(isFr ? "Compétition Cobblemon officielle de Northwind" : "Official Northwind Cobblemon competition"), fx + 16, fy + 24, 0xFF94A3B8, false);

        // The timing block is anchored 160 pixels in from the frame's right edge, leaving room for
        // the status line and two timer lines.
        renderTimingHeader(ctx, fx + FRAME_W - 160, fy + 8);

        int tabY = fy + 50;

        // The quest tabs appear once the player has joined, has any active quest, or has a stats
        // status of ALIVE, STARTING or DEAD. When neither this nor the in-game test holds, JOIN is
        // forced on every frame, so a tab chosen elsewhere is undone on the next draw.
        boolean showQuestTabs = PokeventState.hasJoined || !PokeventState.activeQuestsList.isEmpty() || (stats != null && ("ALIVE".equalsIgnoreCase(stats.status) || "STARTING".equalsIgnoreCase(stats.status) || "DEAD".equalsIgnoreCase(stats.status)));
        boolean inGame = "INGAME".equalsIgnoreCase(serverState) || "INGAME".equalsIgnoreCase(PokeventState.gameState);
        if (!showQuestTabs && !inGame) {
            this.activeTab = Tab.JOIN;
        }

        // Each tab is its label width plus 12 pixels, followed by a 6-pixel gap, so the next x
        // moves by width + 18. method_25402 repeats this arithmetic to find which tab was clicked.
        if (!showQuestTabs && !inGame) {
            int currentX = fx + 16;
            String labelJoin = PokeventTranslation.get("tab.join");
            drawCategoryTab(ctx, currentX, tabY, labelJoin, this.activeTab == Tab.JOIN, mouseX, mouseY);
        } else {
            int currentX = fx + 16;
            String labelPart = PokeventTranslation.get("tab.participants");
            drawCategoryTab(ctx, currentX, tabY, labelPart, this.activeTab == Tab.PARTICIPANTS, mouseX, mouseY);
            currentX += this.field_22793.method_1727(labelPart) + 12 + 6;
            String labelAbil = PokeventTranslation.get("tab.abilities");
            drawCategoryTab(ctx, currentX, tabY, labelAbil, this.activeTab == Tab.ABILITIES, mouseX, mouseY);
            currentX += this.field_22793.method_1727(labelAbil) + 12 + 6;
            String labelQuests = PokeventTranslation.get("tab.quests");
            drawCategoryTab(ctx, currentX, tabY, labelQuests, this.activeTab == Tab.QUESTS, mouseX, mouseY);
            currentX += this.field_22793.method_1727(labelQuests) + 12 + 6;
            String labelHist = PokeventTranslation.get("tab.history");
            drawCategoryTab(ctx, currentX, tabY, labelHist, this.activeTab == Tab.HISTORY, mouseX, mouseY);
            currentX += this.field_22793.method_1727(labelHist) + 12 + 6;
            String labelPlans = PokeventTranslation.get("tab.plans");
            drawCategoryTab(ctx, currentX, tabY, labelPlans, this.activeTab == Tab.PLANS, mouseX, mouseY);
        }

        ctx.method_25294(fx + 16, tabY + 18, fx + FRAME_W - 16, tabY + 19, 0x2238BDF8);

        int contentY = tabY + 24;

        // Only the content of the active tab is drawn. Every renderer receives the same origin, 16
        // pixels inside the frame and 24 below the tab row.
        if (this.activeTab == Tab.JOIN) {
            renderJoinTab(ctx, fx + 16, contentY, mouseX, mouseY);
        } else if (this.activeTab == Tab.PARTICIPANTS) {
            renderParticipantsTab(ctx, fx + 16, contentY, mouseX, mouseY);
        } else if (this.activeTab == Tab.QUESTS) {
            renderQuestsTab(ctx, fx + 16, contentY, mouseX, mouseY);
        } else if (this.activeTab == Tab.ABILITIES) {
            renderAbilitiesTab(ctx, fx + 16, contentY);
        } else if (this.activeTab == Tab.HISTORY) {
            renderHistoryTab(ctx, fx + 16, contentY);
        } else if (this.activeTab == Tab.PLANS) {
            renderPlansTab(ctx, fx + 16, contentY, mouseX, mouseY);
        }

        // A 60x14 close button at the bottom-left. The click handler tests fx + 16 to fx + 76 and
        // btnY to btnY + 14.
        int btnY = fy + FRAME_H - 20;
        drawActionButton(ctx, fx + 16, btnY, 60, 14, PokeventTranslation.get("btn.close"), 0x44FFFFFF, mouseX, mouseY);

        // Final tooltip popup
        if (!tooltipsToDraw.isEmpty()) {
            // Tooltips added by the Plans tab's small map are resolved here, with the same
            // nearest-to-cursor choice as in fullscreen mode.
            Tooltip best = tooltipsToDraw.get(0);
            double bestDist = Double.MAX_VALUE;
            for (Tooltip t : tooltipsToDraw) {
                double d = Math.hypot(t.x - mouseX, t.y - mouseY);
                if (d < bestDist) {
                    bestDist = d;
                    best = t;
                }
            }
            java.util.List<class_2561> lines = new java.util.ArrayList<>();
            lines.add(class_2561.method_43470(best.text));
            ctx.method_51434(this.field_22793, lines, best.x, best.y);
        }
    }

    /**
     * method_25420 is overridden with an empty body, so the inherited behaviour of that call does
     * nothing for this screen.
     */
    @Override
    public void method_25420(class_332 ctx, int mouseX, int mouseY, float delta) {
    }

    /**
     * A tab is the label width plus 12 pixels wide and 16 high. Hover uses inclusive edges.
     * Colours go by priority: active first, then hovered, then idle.
     */
    private void drawCategoryTab(class_332 ctx, int x, int y, String label, boolean active, int mouseX, int mouseY) {
        int w = this.field_22793.method_1727(label) + 12;
        boolean hovered = mouseX >= x && mouseX <= x + w && mouseY >= y && mouseY <= y + 16;
        int bg = active ? 0xFF1E2D44 : (hovered ? 0xFF151D2E : 0xFF0F172A);
        int border = active ? 0xFF38BDF8 : (hovered ? 0xFF2F405E : 0xFF24344D);
        ModernRenderer.drawRoundedRectWithBorder(ctx, x, y, w, 16, 5, bg, border, 1);
        int textColor = active ? 0xFFFFFFFF : (hovered ? 0xFFCBD5E1 : 0xFF94A3B8);
        ctx.method_51439(this.field_22793, class_2561.method_43470(label), x + 6, y + 4, textColor, false);
    }

    /**
     * Shows the state and, in a running game with a known start time, the elapsed and remaining
     * time as minutes:seconds. Minutes do not wrap into hours. For example, 3725 s elapsed shows
     * "62:05", and with a 3600 s limit the remaining time is max(0, -125), shown as "00:00". A
     * start time in the future is clamped to 0 elapsed.
     */
    private void renderTimingHeader(class_332 ctx, int x, int y) {
        boolean isFr = net.velneza.pokevent.PokeventTranslation.isFrench();
        String stateLabel = (isFr ? "§7Statut: §d" : "§7Status: §d") + serverState;
        ctx.method_51439(this.field_22793, class_2561.method_43470(stateLabel), x, y, 0xFFFFFFFF, false);

        if ("INGAME".equalsIgnoreCase(serverState) && startTime > 0) {
            long current = System.currentTimeMillis() / 1000L;
            long elapsed = Math.max(0L, current - startTime);
            long remaining = Math.max(0L, durationLimit - elapsed);

            String elapsedStr = String.format("%02d:%02d", elapsed / 60, elapsed % 60);
            String remainingStr = String.format("%02d:%02d", remaining / 60, remaining % 60);

            ctx.method_51439(this.field_22793, class_2561.method_43470(isFr ? "§7Temps Écoulé: §e" + elapsedStr : "§7Elapsed Time: §e" + elapsedStr), x, y + 10, 0xFFFFFFFF, false);
            ctx.method_51439(this.field_22793, class_2561.method_43470(isFr ? "§7Temps Restant: §a" + remainingStr : "§7Time Remaining: §a" + remainingStr), x, y + 20, 0xFFFFFFFF, false);
        } else {
            ctx.method_51439(this.field_22793, class_2561.method_43470(isFr ? "§7Lancement: §6En attente" : "§7Launch: §6Waiting"), x, y + 10, 0xFFFFFFFF, false);
        }
    }

    /**
     * Draws two 8x8 areas of a 64x64 skin texture at the requested size: the face at (8, 8), then
     * the overlay layer at (40, 8) on top of it. Any exception during the lookup or drawing leaves
     * a grey square instead.
     */
    private void drawPlayerHead(class_332 context, GameProfile profile, int x, int y, int size) {
        try {
            class_8685 skin = class_310.method_1551().method_1582().method_52862(profile);
            class_2960 tex = skin.comp_1626();
            context.method_25293(tex, x, y, size, size, 8.0f, 8.0f, 8, 8, 64, 64);
            context.method_25293(tex, x, y, size, size, 40.0f, 8.0f, 8, 8, 64, 64);
        } catch (Exception e) {
            context.method_25294(x, y, x + size, y + size, 0xFF555555);
        }
    }

    private void renderJoinTab(class_332 ctx, int x, int y, int mouseX, int mouseY) {
        boolean isFr = net.velneza.pokevent.PokeventTranslation.isFrench();
        ctx.method_51439(this.field_22793, class_2561.method_43470(PokeventTranslation.get("join.title")), x, y, 0xFFFFFFFF, true);
        ctx.method_51439(this.field_22793, class_2561.method_43470(PokeventTranslation.get("join.subtitle")), x, y + 14, 0xFFFFFFFF, false);

        // With no stats yet, the starter shows the localised "none" word. A server value of
        // "Aucun" is also shown as "None" to non-French players.
        String currentStarter = stats != null ? stats.starter : (PokeventTranslation.isFrench() ? "Aucun" : "None");
        if (stats != null && currentStarter.equalsIgnoreCase("Aucun") && !PokeventTranslation.isFrench()) {
            currentStarter = "None";
        }

        String currentStatus = stats != null ? stats.status : (PokeventTranslation.isFrench() ? "INCONNU" : "UNKNOWN");
        ctx.method_51439(this.field_22793, class_2561.method_43470(PokeventTranslation.get("join.starter") + currentStarter.toUpperCase()), x, y + 36, 0xFFFFFFFF, false);
        ctx.method_51439(this.field_22793, class_2561.method_43470(PokeventTranslation.get("join.status") + currentStatus), x, y + 48, 0xFFFFFFFF, false);

        // The join area depends on serverState: INGAME shows a notice and one link button; WAITING
        // shows "registration closed" and the link; any other state shows either the registered
        // notice or the join and link buttons. method_25402 rebuilds these button positions from
        // fy for each case.
        int joinBtnY = y + 70;
        if ("INGAME".equalsIgnoreCase(serverState)) {
            ctx.method_51439(this.field_22793, class_2561.method_43470(PokeventTranslation.get("join.already_running")), x, joinBtnY, 0xFFFFFFFF, true);
            drawActionButton(ctx, x, joinBtnY + 16, 160, 20, PokeventTranslation.get("join.twitch"), 0xFF9146FF, mouseX, mouseY);
        } else if ("WAITING".equalsIgnoreCase(serverState)) {
            ctx.method_51439(this.field_22793, class_2561.method_43470(isFr ? "§c§lINSCRIPTIONS FERMÉES" : "§c§lREGISTRATION CLOSED"), x, joinBtnY, 0xFFFFFFFF, true);
            ctx.method_51439(this.field_22793, class_2561.method_43470(isFr ? "§7En attente d'ouverture par le staff." : "§7Waiting for staff to open registration."), x, joinBtnY + 12, 0xFFFFFFFF, false);
            drawActionButton(ctx, x, joinBtnY + 28, 160, 20, PokeventTranslation.get("join.twitch"), 0xFF9146FF, mouseX, mouseY);
        } else {
            // Unlike the tab logic, this compares the status case-sensitively, so "alive" does not
            // count as registered here.
            boolean alreadyJoined = stats != null && ("ALIVE".equals(stats.status) || "STARTING".equals(stats.status) || "DEAD".equals(stats.status));
            if (alreadyJoined) {
                ctx.method_51439(this.field_22793, class_2561.method_43470(PokeventTranslation.get("join.registered")), x, joinBtnY, 0xFFFFFFFF, true);
                ctx.method_51439(this.field_22793, class_2561.method_43470(PokeventTranslation.get("join.will_start")), x, joinBtnY + 12, 0xFFFFFFFF, false);
                drawActionButton(ctx, x, joinBtnY + 28, 160, 20, PokeventTranslation.get("join.twitch"), 0xFF9146FF, mouseX, mouseY);
            } else {
                drawActionButton(ctx, x, joinBtnY + 16, 160, 20, PokeventTranslation.get("join.button"), 0xFFFF9F0A, mouseX, mouseY);
                drawActionButton(ctx, x, joinBtnY + 40, 160, 20, PokeventTranslation.get("join.twitch"), 0xFF9146FF, mouseX, mouseY);
            }
        }

        // Right-hand card: cash prizes and participants preview
        int cardW = 180;
        // Places the card so its right edge lands at fx + FRAME_W - 16, since x is fx + 16. This
        // mirrors the left margin.
        int cardX = x + FRAME_W - 32 - cardW;
        int cardY = y - 8;
        int cardH = 150;

        ctx.method_25294(cardX, cardY, cardX + cardW, cardY + cardH, 0xEE080808);
        ctx.method_49601(cardX, cardY, cardW, cardH, 0xFFFF9F0A);
        ctx.method_25294(cardX + 2, cardY + 2, cardX + cardW - 2, cardY + 16, 0x33FF9F0A);

        // Push, translate, then scale to 0.8. The text drawn at y 20 and 32 therefore lands 16 and
        // about 26 pixels below the card's top inset. The pop after the rewards must match this
        // push.
        ctx.method_51448().method_22903();
        ctx.method_51448().method_46416(cardX + 4, cardY + 5, 0);
        ctx.method_51448().method_22905(0.8f, 0.8f, 1f);
        ctx.method_51439(this.field_22793, class_2561.method_43470(PokeventTranslation.get("quests.cashprize")), 0, 0, 0xFFFFFFFF, false);
        
        // The first and second prizes share a line, and the second is appended only when the first
        // exists. Each missing prize falls back to its translated podium placeholder.
        if (net.velneza.pokevent.PokeventState.reward1st != null && !net.velneza.pokevent.PokeventState.reward1st.isEmpty()) {
            String tier1_2 = "🥇 1er: " + net.velneza.pokevent.PokeventState.reward1st;
            if (net.velneza.pokevent.PokeventState.reward2nd != null && !net.velneza.pokevent.PokeventState.reward2nd.isEmpty()) {
                tier1_2 += " §7| §f🥈 2e: " + net.velneza.pokevent.PokeventState.reward2nd;
            }
            ctx.method_51439(this.field_22793, class_2561.method_43470(tier1_2), 0, 20, 0xFFFFFFFF, false);
        } else {
            ctx.method_51439(this.field_22793, class_2561.method_43470(PokeventTranslation.get("podium.1st")), 0, 20, 0xFFFFFFFF, false);
        }
        if (net.velneza.pokevent.PokeventState.reward3rd != null && !net.velneza.pokevent.PokeventState.reward3rd.isEmpty()) {
            ctx.method_51439(this.field_22793, class_2561.method_43470("§c🥉 3e: " + net.velneza.pokevent.PokeventState.reward3rd), 0, 32, 0xFFFFFFFF, false);
        } else {
            ctx.method_51439(this.field_22793, class_2561.method_43470(PokeventTranslation.get("podium.3rd")), 0, 32, 0xFFFFFFFF, false);
        }
        ctx.method_51448().method_22909();



        ctx.method_25294(cardX + 8, cardY + 46, cardX + cardW - 8, cardY + 47, 0x22FFFFFF);
        int listY = cardY + 52;
        ctx.method_51439(this.field_22793, class_2561.method_43470(PokeventTranslation.get("participants.list") + participantsTotalCount + ")"), cardX + 8, listY, 0xFFFFFFFF, false);
        
        int listRowsY = listY + 12;
        // Up to five rows starting at joinTabScrollOffset. The scroll handler keeps that offset at
        // most participants.size() - 5.
        int maxRows = 5;
        if (!participants.isEmpty()) {
            for (int i = 0; i < maxRows; i++) {
                int idx = joinTabScrollOffset + i;
                if (idx >= participants.size()) break;
                Participant p = participants.get(idx);
                int rowY = listRowsY + i * 14;
                drawPlayerHead(ctx, p.profile, cardX + 8, rowY, 10);
                // Colour code by status: green for ALIVE, red for DEAD, and yellow for anything
                // else, such as waiting or starting.
                String statusColor = "ALIVE".equalsIgnoreCase(p.status) ? "§a" : ("DEAD".equalsIgnoreCase(p.status) ? "§c" : "§e");
                ctx.method_51439(this.field_22793, class_2561.method_43470(statusColor + p.username), cardX + 22, rowY + 1, 0xFFFFFFFF, false);
            }
        } else {
            ctx.method_51439(this.field_22793, class_2561.method_43470(PokeventTranslation.get("participants.none_listed")), cardX + 8, listRowsY, 0xFFFFFFFF, false);
        }
    }

    /**
     * Left card: up to eight ranked rows. Right panel: the local player's stats. The "/50" in the
     * title is a fixed figure shown next to the count.
     */
    private void renderParticipantsTab(class_332 ctx, int x, int y, int mouseX, int mouseY) {
        boolean isFr = net.velneza.pokevent.PokeventTranslation.isFrench();
        String title = isFr ? "§6§l👥 LISTE DES PARTICIPANTS (" + participantsTotalCount + "/50)" : "§6§l👥 PARTICIPANTS LIST (" + participantsTotalCount + "/50)";
        ctx.method_51439(this.field_22793, class_2561.method_43470(title), x, y, 0xFFFFFFFF, true);
        
        String desc = isFr ? "§7En vie: §a" + participantsAliveCount + " §7| Éliminés: §c" + (participantsTotalCount - participantsAliveCount) : "§7Alive: §a" + participantsAliveCount + " §7| Eliminated: §c" + (participantsTotalCount - participantsAliveCount);
        ctx.method_51439(this.field_22793, class_2561.method_43470(desc), x, y + 12, 0xFFFFFFFF, false);

        int cardX = x;
        int cardY = y + 26;
        // With the current frame, the list card is 418 / 2 + 20 = 229 wide and 140 high, which
        // leaves 418 - 229 - 8 = 181 pixels for the stats panel.
        int cardW = (FRAME_W - 32) / 2 + 20;
        int cardH = FRAME_H - 120;

        ctx.method_25294(cardX, cardY, cardX + cardW, cardY + cardH, 0xEE080808);
        ctx.method_49601(cardX, cardY, cardW, cardH, 0x33FFFFFF);

        if (!participants.isEmpty()) {
            int listRowsY = cardY + 6;
            int maxRows = 8;
            for (int i = 0; i < maxRows; i++) {
                int idx = participantScrollOffset + i;
                if (idx >= participants.size()) break;
                Participant p = participants.get(idx);
                int rowY = listRowsY + i * 16;

                if (i % 2 == 0) {
                    ctx.method_25294(cardX + 2, rowY - 2, cardX + cardW - 2, rowY + 12, 0x11FFFFFF);
                }

                drawPlayerHead(ctx, p.profile, cardX + 4, rowY, 10);

                // The crown appears only when exactly one player is counted alive, more than one
                // is listed, and this row is not DEAD.
                boolean isWinner = participantsAliveCount == 1 && !"DEAD".equalsIgnoreCase(p.status) && participantsTotalCount > 1;

                if ("DEAD".equalsIgnoreCase(p.status)) {
                    // A dead row starts with its death rank instead of a list position, and its
                    // name is drawn struck through.
                    String topBadge = "§7[#" + p.deathRank + "] ";
                    ctx.method_51439(this.field_22793, class_2561.method_43470(topBadge), cardX + 16, rowY + 1, 0xFFFFFFFF, false);
                    int topBadgeW = this.field_22793.method_1727(topBadge);

                    double score = p.getScore();
                    // Whole scores print without decimals and others with one, using the root
                    // locale so the separator is a dot. For example, 375.0 gives "375" and 101.5
                    // gives "101.5".
                    String scoreStr = score == (int) score ? String.valueOf((int) score) : String.format(java.util.Locale.ROOT, "%.1f", score);
                    String statsStr = "§e" + p.kills + " Kills §7| §a$" + p.credits + " §7| §d★ " + scoreStr;
                    int textW = this.field_22793.method_1727(statsStr);
                    ctx.method_51439(this.field_22793, class_2561.method_43470(statsStr), cardX + cardW - textW - 6, rowY + 1, 0xFFFFFFFF, false);

                    String nameText = p.username;
                    // The space left for the name is the card width minus the head, the badge and
                    // the right-aligned stats. When the name is too wide, method_27523 cuts it to
                    // leave room for "..." and the ellipsis is appended.
                    int maxNameW = cardW - 28 - topBadgeW - textW;
                    if (this.field_22793.method_1727(nameText) > maxNameW) {
                        nameText = this.field_22793.method_27523(nameText, maxNameW - this.field_22793.method_1727("...")) + "...";
                    }
                    ctx.method_51439(this.field_22793, class_2561.method_43470("§4§m" + nameText), cardX + 16 + topBadgeW, rowY + 1, 0xFFFFFFFF, false);
                } else {
                    // The rank is the absolute list index plus one, so scrolling does not renumber
                    // the rows.
                    String rankPrefix = "§6#" + (idx + 1) + " ";
                    int rankW = this.field_22793.method_1727(rankPrefix);

                    double score = p.getScore();
                    String scoreStr = score == (int) score ? String.valueOf((int) score) : String.format(java.util.Locale.ROOT, "%.1f", score);
                    String kStr = "§e⚔ " + p.kills + " §7| §6$" + p.balance + " §7| §a$" + p.credits + " §7| §d★ " + scoreStr;
                    int textW = this.field_22793.method_1727(kStr);
                    ctx.method_51439(this.field_22793, class_2561.method_43470(kStr), cardX + cardW - textW - 6, rowY + 1, 0xFFFFFFFF, false);

                    if (isWinner) {
                        ctx.method_25294(cardX + 2, rowY - 2, cardX + cardW - 2, rowY + 12, 0x22FFAA00);
                        ctx.method_51439(this.field_22793, class_2561.method_43470("§6👑 "), cardX + 16, rowY + 1, 0xFFFFFFFF, false);

                        String nameText = p.username;
                        // The winner row gives 14 pixels to the crown instead of a rank prefix
                        // when computing the name width.
                        int maxNameW = cardW - 42 - textW;
                        if (this.field_22793.method_1727(nameText) > maxNameW) {
                            nameText = this.field_22793.method_27523(nameText, maxNameW - this.field_22793.method_1727("...")) + "...";
                        }
                        ctx.method_51439(this.field_22793, class_2561.method_43470("§6§l§n" + nameText), cardX + 16 + 14, rowY + 1, 0xFFFFFFFF, false);
                    } else {
                        ctx.method_51439(this.field_22793, class_2561.method_43470(rankPrefix), cardX + 16, rowY + 1, 0xFFFFFFFF, false);
                        
                        String nameText = p.username;
                        int maxNameW = cardW - 28 - rankW - textW;
                        if (this.field_22793.method_1727(nameText) > maxNameW) {
                            nameText = this.field_22793.method_27523(nameText, maxNameW - this.field_22793.method_1727("...")) + "...";
                        }
                        ctx.method_51439(this.field_22793, class_2561.method_43470("§a§l" + nameText), cardX + 16 + rankW, rowY + 1, 0xFFFFFFFF, false);
                    }
                }
            }
        } else {
            String noneListed = isFr ? "§7Aucun joueur inscrit." : "§7No registered players.";
            ctx.method_51439(this.field_22793, class_2561.method_43470(noneListed), cardX + 12, cardY + 12, 0xFFFFFFFF, false);
        }

        int statsX = cardX + cardW + 8;
        int statsW = (FRAME_W - 32) - cardW - 8;

        ctx.method_25294(statsX, cardY, statsX + statsW, cardY + cardH, 0xEE080808);
        ctx.method_49601(statsX, cardY, statsW, cardH, 0xFFFF9F0A);
        ctx.method_25294(statsX + 1, cardY + 1, statsX + statsW - 1, cardY + 14, 0x33FF9F0A);
        ctx.method_51439(this.field_22793, class_2561.method_43470(isFr ? "§6§lSTATISTIQUES" : "§6§lSTATISTICS"), statsX + 6, cardY + 4, 0xFFFFFFFF, true);

        // While stats are loading, the panel shows only a loading line and no zeros.
        if (loadingStats) {
            ctx.method_51439(this.field_22793, class_2561.method_43470(isFr ? "§eChargement..." : "§eLoading..."), statsX + 6, cardY + 20, 0xFFFFFFFF, false);
        } else {
            String killsStr = stats != null ? String.valueOf(stats.kills) : "0";
            String capturesStr = stats != null ? String.valueOf(stats.captures) : "0";
            // Seconds become minutes and remaining seconds. For example, 125 gives "2m 5s".
            String survivalTimeStr = stats != null ? (stats.survivalTime / 60) + "m " + (stats.survivalTime % 60) + "s" : "0m 0s";
            String balanceStr = stats != null ? stats.balance + " $" : "0 $";
            String creditsStr = stats != null ? String.valueOf(stats.credits) : "0";
            // Uses the same formula as Participant.getScore, so this panel agrees with the list.
            double score = stats != null ? (stats.kills * 100) + (stats.credits * 0.3) : 0.0;
            String scoreStr = score == (int) score ? String.valueOf((int) score) : String.format(java.util.Locale.ROOT, "%.1f", score);

            ctx.method_51439(this.field_22793, class_2561.method_43470(isFr ? "§7Kills: §e" + killsStr : "§7Kills: §e" + killsStr), statsX + 6, cardY + 22, 0xFFFFFFFF, false);
            ctx.method_51439(this.field_22793, class_2561.method_43470(isFr ? "§7Captures: §e" + capturesStr : "§7Captures: §e" + capturesStr), statsX + 6, cardY + 36, 0xFFFFFFFF, false);
            ctx.method_51439(this.field_22793, class_2561.method_43470(isFr ? "§7Temps Survie: §b" + survivalTimeStr : "§7Survival Time: §b" + survivalTimeStr), statsX + 6, cardY + 50, 0xFFFFFFFF, false);
            ctx.method_51439(this.field_22793, class_2561.method_43470(isFr ? "§7Pokévent Dollar: §6" + balanceStr : "§7Pokévent Dollar: §6" + balanceStr), statsX + 6, cardY + 64, 0xFFFFFFFF, false);
            ctx.method_51439(this.field_22793, class_2561.method_43470(isFr ? "§7PokéCrypto: §a" + creditsStr : "§7PokéCrypto: §a" + creditsStr), statsX + 6, cardY + 78, 0xFFFFFFFF, false);
            ctx.method_51439(this.field_22793, class_2561.method_43470(isFr ? "§7Score Pokévent: §d" + scoreStr : "§7Pokévent Score: §d" + scoreStr), statsX + 6, cardY + 92, 0xFFFFFFFF, false);
        }
    }

    /**
     * Shows the active quests from PokeventState in rows of 28 pixels. Some rows have a follow
     * button, and a range hint appears when not all rows fit.
     */
    private void renderQuestsTab(class_332 ctx, int x, int y, int mouseX, int mouseY) {
        boolean isFr = net.velneza.pokevent.PokeventTranslation.isFrench();
        ctx.method_51439(this.field_22793, class_2561.method_43470(isFr ? "§e§lQUÊTES ACTIVES" : "§e§lACTIVE QUESTS"), x, y, 0xFFFFFFFF, true);
        ctx.method_51439(this.field_22793, class_2561.method_43470(isFr ? "§7Gagnez des Pokévent Dollars additionnels pendant la partie !" : "§7Earn additional Pokévent Dollars during the match!"), x, y + 12, 0xFFFFFFFF, false);

        int cardX = x;
        int cardY = y + 26;
        int cardW = FRAME_W - 32;
        int cardH = FRAME_H - 120;

        ctx.method_25294(cardX, cardY, cardX + cardW, cardY + cardH, 0xEE080808);
        ctx.method_49601(cardX, cardY, cardW, cardH, 0xFFFF9F0A);

        int questStartY = cardY + 12;
        if (PokeventState.activeQuestsList.isEmpty()) {
            ctx.method_51439(this.field_22793, class_2561.method_43470(isFr ? "§7§oAucune quête active pour le moment." : "§7§oNo active quests at the moment."), cardX + 12, questStartY, 0xFFFFFFFF, false);
            ctx.method_51439(this.field_22793, class_2561.method_43470(isFr ? "§7Parlez à un PNJ Quête sur la carte pour en commencer une." : "§7Talk to a Quest NPC on the map to start one."), cardX + 12, questStartY + 14, 0x88FFFFFF, false);
        } else {
            // With a card height of 140, maxRows is (140 - 18) / 28 = 4. The offset is re-clamped
            // every frame so a shrinking quest list cannot leave it past the end.
            int maxRows = Math.max(1, (cardH - 18) / 28);
            questScrollOffset = Math.max(0, Math.min(questScrollOffset, Math.max(0, PokeventState.activeQuestsList.size() - maxRows)));
            int i = questScrollOffset;
            for (int offset = 0; i < PokeventState.activeQuestsList.size() && offset < maxRows; offset++, i++) {
                PokeventState.ActiveQuest q = PokeventState.activeQuestsList.get(i);
                String titleColor = q.completed ? "§a" : "§b";
                String progressStr = q.progress + "/" + q.target;
                // Survival quests show whole minutes. For example, progress 150 of target 600
                // shows "2m/10m".
                if ("SURVIVAL".equalsIgnoreCase(q.type)) {
                    progressStr = (q.progress / 60) + "m/" + (q.target / 60) + "m";
                }
                String translatedTitle = net.velneza.pokevent.PokeventTranslation.translateServerString(q.title);
                String titleStr = titleColor + (i + 1) + ". " + translatedTitle + " §7(" + progressStr + ")";
                if (q.completed) {
                    titleStr += isFr ? " §a[ACCOMPLIE ✓]" : " §a[COMPLETED ✓]";
                }

                // Quests with a null type, or of type TRACK or NPC_TrackAGuys in any case, get no
                // follow button and a wider progress bar.
                boolean canFollow = q.type != null && !q.type.equalsIgnoreCase("TRACK") && !q.type.equalsIgnoreCase("NPC_TrackAGuys");
                
                int barW = cardW - 28;
                if (canFollow) {
                    barW = cardW - 90;
                }
                
                // A target of 0 gives an empty bar, and overshoot is capped at full. For example,
                // 3 of 4 on a 390-pixel bar fills 292 pixels.
                float pct = q.target > 0 ? (float) q.progress / q.target : 0;
                pct = Math.min(1.0f, pct);
                int fillW = (int) (barW * pct);
                int barY = questStartY + offset * 28 + 20;
                ctx.method_25294(cardX + 12, barY, cardX + 12 + barW, barY + 3, 0x44FFFFFF);
                ctx.method_25294(cardX + 12, barY, cardX + 12 + fillW, barY + 3, q.completed ? 0xFF30D158 : 0xFF5AC8FA);

                ctx.method_51439(this.field_22793, class_2561.method_43470(titleStr), cardX + 12, questStartY + offset * 28, 0xFFFFFFFF, false);
                String translatedDesc = net.velneza.pokevent.PokeventTranslation.translateServerString(q.description);
                ctx.method_51439(this.field_22793, class_2561.method_43470("§7  " + translatedDesc + "  §6+" + q.rewardDollars + " $  §b+" + q.rewardCredits + " C."), cardX + 12, questStartY + 10 + offset * 28, 0x88FFFFFF, false);

                if (canFollow) {
                    int btnX = cardX + cardW - 74;
                    int btnY = questStartY + offset * 28 + 2;
                    int btnW = 62;
                    int btnH = 14;
                    // The followed state comes from PokeventState.followedQuestId. The click
                    // handler toggles it using the same button rectangle.
                    boolean isFollowed = q.id.equals(PokeventState.followedQuestId);
                    boolean isHovered = mouseX >= btnX && mouseX <= btnX + btnW && mouseY >= btnY && mouseY <= btnY + btnH;

                    int borderColor = isFollowed ? 0xFF30D158 : (isHovered ? 0xFFFFFFFF : 0x55FFFFFF);
                    int bgColor = isFollowed ? 0x4430D158 : (isHovered ? 0x22FFFFFF : 0x11FFFFFF);

                    String btnText = isFollowed ? (isFr ? "§a§lSUIVIE" : "§a§lFOLLOWED") : (isFr ? "§7Suivre" : "§7Follow");

                    ctx.method_25294(btnX, btnY, btnX + btnW, btnY + btnH, bgColor);
                    ctx.method_49601(btnX, btnY, btnW, btnH, borderColor);
                    int textWidth = this.field_22793.method_1727(btnText);
                    ctx.method_51439(this.field_22793, class_2561.method_43470(btnText), btnX + (btnW - textWidth) / 2, btnY + (btnH - 8) / 2, 0xFFFFFFFF, false);
                }
            }
            // The hint shows the 1-based range on screen. For example, offset 2 with 4 rows out of
            // 7 quests shows "3-6/7".
            if (PokeventState.activeQuestsList.size() > maxRows) {
                String hint = "§7▲▼ " + (questScrollOffset + 1) + "-" + Math.min(PokeventState.activeQuestsList.size(), questScrollOffset + maxRows) + "/" + PokeventState.activeQuestsList.size();
                ctx.method_51439(this.field_22793, class_2561.method_43470(hint), cardX + cardW - this.field_22793.method_1727(hint) - 8, cardY + cardH - 12, 0xFFFFFFFF, false);
            }
        }
    }

    /**
     * Lists the quest history in 26-pixel rows. With a card height of 140, (140 - 16) / 26 gives 4
     * visible rows. While loading or when empty, it shows a single line and returns.
     */
    private void renderHistoryTab(class_332 ctx, int x, int y) {
        boolean isFr = net.velneza.pokevent.PokeventTranslation.isFrench();
        ctx.method_51439(this.field_22793, class_2561.method_43470(isFr ? "§e§l📜 HISTORIQUE DES QUÊTES" : "§e§l📜 QUEST HISTORY"), x, y, 0xFFFFFFFF, true);
        ctx.method_51439(this.field_22793, class_2561.method_43470(isFr ? "§7Quêtes accomplies (plus récentes en haut)" : "§7Completed quests (newest at top)"), x, y + 12, 0xFFFFFFFF, false);

        int cardX = x;
        int cardY = y + 26;
        int cardW = FRAME_W - 32;
        int cardH = FRAME_H - 120;

        ctx.method_25294(cardX, cardY, cardX + cardW, cardY + cardH, 0xEE080808);
        ctx.method_49601(cardX, cardY, cardW, cardH, 0xFFFF9F0A);

        if (loadingHistory) {
            ctx.method_51439(this.field_22793, class_2561.method_43470(isFr ? "§eChargement de l'historique..." : "§eLoading history..."), cardX + 12, cardY + 12, 0xFFFFFFFF, false);
            return;
        }

        if (questHistory.isEmpty()) {
            ctx.method_51439(this.field_22793, class_2561.method_43470(isFr ? "§7§oAucune quête terminée pour le moment." : "§7§oNo completed quests yet."), cardX + 12, cardY + 12, 0xFFFFFFFF, false);
            return;
        }

        int rowH = 26;
        int maxRows = Math.max(1, (cardH - 16) / rowH);
        historyScrollOffset = Math.max(0, Math.min(historyScrollOffset, Math.max(0, questHistory.size() - maxRows)));
        for (int i = 0; i < maxRows; i++) {
            int idx = historyScrollOffset + i;
            if (idx >= questHistory.size()) break;
            HistoryEntry entry = questHistory.get(idx);
            int rowY = cardY + 8 + i * rowH;

            if (i % 2 == 0) {
                ctx.method_25294(cardX + 2, rowY - 1, cardX + cardW - 2, rowY + rowH - 4, 0x11FFFFFF);
            }

            // Only a COMPLETED status, in any case, gets the green check. Every other status gets
            // a red cross and a red title.
            boolean completed = "COMPLETED".equalsIgnoreCase(entry.status);
            String statusIcon = completed ? "§a✓" : "§c✗";
            String titleColor = completed ? "§f" : "§c";
            String translatedTitle = net.velneza.pokevent.PokeventTranslation.translateServerString(entry.title);
            ctx.method_51439(this.field_22793, class_2561.method_43470(statusIcon + " " + titleColor + translatedTitle), cardX + 10, rowY + 2, 0xFFFFFFFF, false);

            String rewardStr = "§6+" + entry.rewardDollars + "$ §b+" + entry.rewardCredits + "C";
            int rewardW = this.field_22793.method_1727(rewardStr);
            ctx.method_51439(this.field_22793, class_2561.method_43470(rewardStr), cardX + cardW - rewardW - 8, rowY + 2, 0xFFFFFFFF, false);

            if (entry.completedAt != null && !entry.completedAt.isEmpty()) {
                // The ISO "T" separator becomes a space. The text is then cut to 26 characters,
                // which includes the two-character colour prefix, leaving 24 visible characters.
                String dateStr = "§8" + entry.completedAt.replace("T", " ");
                if (dateStr.length() > 26) dateStr = dateStr.substring(0, 26);
                ctx.method_51439(this.field_22793, class_2561.method_43470(dateStr), cardX + 20, rowY + 13, 0xFFFFFFFF, false);
            }
        }
        if (questHistory.size() > maxRows) {
            String hint = "§7▲▼ " + (historyScrollOffset + 1) + "-" + Math.min(questHistory.size(), historyScrollOffset + maxRows) + "/" + questHistory.size();
            ctx.method_51439(this.field_22793, class_2561.method_43470(hint), cardX + cardW - this.field_22793.method_1727(hint) - 8, cardY + cardH - 12, 0xFFFFFFFF, false);
        }
    }

    /**
     * Three equal cards: with the current frame each is (418 - 20) / 3 = 132 wide and 130 high,
     * with 10-pixel gaps. The click handler in method_25402 uses the same geometry, ids and slot
     * order.
     */
    private void renderAbilitiesTab(class_332 ctx, int x, int y) {
        boolean isFr = net.velneza.pokevent.PokeventTranslation.isFrench();
        ctx.method_51439(this.field_22793, class_2561.method_43470(isFr ? "§6§l✨ CAPACITÉS POKÉVENT" : "§6§l✨ POKÉVENT ABILITIES"), x, y, 0xFFFFFFFF, true);
        ctx.method_51439(this.field_22793, class_2561.method_43470(isFr ? "§7Appuyez sur [1, 2, 3] ou Cliquez pour utiliser un pouvoir possédé" : "§7Press [1, 2, 3] or Click to use an owned power"), x, y + 12, 0xFFFFFFFF, false);

        int cardW = FRAME_W - 32;
        int cardH = FRAME_H - 120;

        int cardX = x;
        int cardY = y + 26;
        int abilityCardW = (cardW - 20) / 3;
        int abilityCardH = cardH - 10;

        // 1. Slow
        renderAbilityCard(ctx, cardX, cardY, abilityCardW, abilityCardH,
                "SLOW",
                isFr ? "💥 Onde de Choc" : "💥 Shockwave",
                isFr ? "Ralentit et aveugle\ntous les joueurs\ndans un rayon de\n15 blocs pendant\n5 secondes." : "Slows and blinds\nall players\nin a 15 blocks radius\nfor 5 seconds.",
                net.velneza.pokevent.PokeventState.hasAbilitySlow,
                net.velneza.pokevent.PokeventState.slowCooldown,
                0xFFFF453A, 1);

        // 2. Vision
        renderAbilityCard(ctx, cardX + abilityCardW + 10, cardY, abilityCardW, abilityCardH,
                "VISION",
                isFr ? "👁 Vision Divine" : "👁 Divine Vision",
                isFr ? "Révèle tous les\njoueurs à travers\nles murs pendant\n15 secondes." : "Reveals all players\nthrough walls\nfor 15 seconds.",
                net.velneza.pokevent.PokeventState.hasAbilityVision,
                net.velneza.pokevent.PokeventState.visionCooldown,
                0xFF5AC8FA, 2);

        // 3. TP
        renderAbilityCard(ctx, cardX + 2 * (abilityCardW + 10), cardY, abilityCardW, abilityCardH,
                "TP",
                isFr ? "🌌 Brume d'Éclipse" : "🌌 Eclipse Mist",
                isFr ? "Crée un écran de\nfumée de 9x9 (30s)\net vous octroie\nSpeed II pendant 15s\npour vous enfuir." : "Creates a 9x9 smoke\nscreen (30s) and\ngrants you Speed II\nfor 15s to escape.",
                net.velneza.pokevent.PokeventState.hasAbilityTp,
                net.velneza.pokevent.PokeventState.tpCooldown,
                0xFFBF5AF2, 3);
    }

    /**
     * cooldownMs is the epoch time in milliseconds when the ability becomes usable again, not a
     * duration. The card counts as on cooldown while that time is in the future.
     */
    private void renderAbilityCard(class_332 ctx, int x, int y, int w, int h, String abilityId, String name, String desc, boolean owned, long cooldownMs, int accentColor, int slot) {
        long now = System.currentTimeMillis();
        boolean onCooldown = cooldownMs > now;
        long remainMs = Math.max(0, cooldownMs - now);

        // Background by state: dim when not owned, grey while cooling down, dark blue when ready.
        // Only owned cards get the accent border.
        int bg = owned ? (onCooldown ? 0xAA111111 : 0xCC080820) : 0x55080808;
        ctx.method_25294(x, y, x + w, y + h, bg);
        ctx.method_49601(x, y, w, h, owned ? accentColor : 0x44FFFFFF);

        // Slot keybind indication
        ctx.method_51439(this.field_22793, class_2561.method_43470("§7[" + slot + "]"), x + 4, y + 4, 0xFFFFFFFF, false);

        // Title
        // Formatting codes are stripped from the name before the bold white prefix is added, so it
        // is both measured and drawn without its own colours.
        ctx.method_51439(this.field_22793, class_2561.method_43470("§f§l" + name.replaceAll("§.", "")), x + (w - this.field_22793.method_1727("§f§l" + name.replaceAll("§.", ""))) / 2, y + 18, owned ? 0xFFFFFFFF : 0x66FFFFFF, true);

        // Description
        String[] descLines = desc.split("\n");
        // Description lines are split on "\n", centred one by one, and spaced 9 pixels apart, so
        // the card height limits how many lines fit.
        int lineY = y + 32;
        for (String line : descLines) {
            int lw = this.field_22793.method_1727("§7" + line);
            ctx.method_51439(this.field_22793, class_2561.method_43470("§7" + line), x + (w - lw) / 2, lineY, 0xFFFFFFFF, false);
            lineY += 9;
        }

        boolean isFr = net.velneza.pokevent.PokeventTranslation.isFrench();
        if (!owned) {
            String notOwnedStr = isFr ? "§cNon possédé" : "§cNot owned";
            ctx.method_51439(this.field_22793, class_2561.method_43470(notOwnedStr), x + (w - this.field_22793.method_1727(notOwnedStr)) / 2, y + h - 18, 0xFFFFFFFF, false);
        } else if (onCooldown) {
            // Remaining time with one decimal. For example, 12345 ms shows "12.3s".
            String cdStr = "§eCooldown: " + String.format("%.1fs", remainMs / 1000.0);
            ctx.method_51439(this.field_22793, class_2561.method_43470(cdStr), x + (w - this.field_22793.method_1727(cdStr)) / 2, y + h - 18, 0xFFFFFFFF, true);
        } else {
            String readyStr = isFr ? "§a§lPRÊT" : "§a§lREADY";
            ctx.method_51439(this.field_22793, class_2561.method_43470(readyStr), x + (w - this.field_22793.method_1727(readyStr)) / 2, y + h - 18, 0xFFFFFFFF, true);
        }
    }

    /**
     * The colour 0x44FFFFFF selects a neutral grey style. Any other colour keeps its RGB for the
     * border and gets alpha 0xCC for the fill; for example, 0xFF9146FF fills as 0xCC9146FF.
     * Hovering overrides both with the highlight colours.
     */
    private void drawActionButton(class_332 ctx, int x, int y, int w, int h, String text, int color, int mouseX, int mouseY) {
        boolean hovered = mouseX >= x && mouseX <= x + w && mouseY >= y && mouseY <= y + h;
        int borderColor = hovered ? 0xFF38BDF8 : (color == 0x44FFFFFF ? 0xFF24344D : color);
        int bgColor = hovered ? 0xFF1E2D44 : (color == 0x44FFFFFF ? 0xFF151D2E : (0xCC000000 | (color & 0x00FFFFFF)));
        ModernRenderer.drawRoundedRectWithBorder(ctx, x, y, w, h, 6, bgColor, borderColor, 1);
        int textColor = hovered ? 0xFFFFFFFF : (color == 0x44FFFFFF ? 0xFFCBD5E1 : 0xFFFFFFFF);
        ctx.method_25300(this.field_22793, text, x + w / 2, y + (h - 8) / 2, textColor);
    }

    /**
     * In fullscreen, each scroll step changes the zoom by 0.2 within 1 to 8, and the pan is
     * re-clamped so zooming out pulls the view inward. For example, zoom 2 with pan 0.25 becomes
     * zoom 1.8, whose limit is 0.5 - 0.2778 = 0.2222, so the pan drops to 0.2222. Fullscreen
     * consumes every scroll.
     */
    @Override
    public boolean method_25401(double mouseX, double mouseY, double horizontalAmount, double verticalAmount) {
        if (mapFullscreen) {
            if (verticalAmount > 0) {
                mapZoom = Math.min(8.0, mapZoom + 0.2);
            } else if (verticalAmount < 0) {
                mapZoom = Math.max(1.0, mapZoom - 0.2);
            }
            double maxPan = 0.5 - 0.5 / mapZoom;
            double minPan = -maxPan;
            mapPanX = Math.max(minPan, Math.min(maxPan, mapPanX));
            mapPanZ = Math.max(minPan, Math.min(maxPan, mapPanZ));
            return true;
        }

        // The participant list moves one row at a time with eight rows visible. The event is
        // consumed only when the offset actually changes; otherwise it goes to the superclass.
        if (this.activeTab == Tab.PARTICIPANTS && !participants.isEmpty()) {
            if (verticalAmount > 0) {
                if (participantScrollOffset > 0) {
                    participantScrollOffset--;
                    playClickSound();
                    return true;
                }
            } else if (verticalAmount < 0) {
                if (participantScrollOffset + 8 < participants.size()) {
                    participantScrollOffset++;
                    playClickSound();
                    return true;
                }
            }
        } else if (this.activeTab == Tab.QUESTS && !PokeventState.activeQuestsList.isEmpty()) {
            // The fixed value of 4 visible rows equals the maxRows that renderQuestsTab and
            // renderHistoryTab compute for FRAME_H 260. Changing the frame height means these
            // values must be kept in step.
            int visibleRows = 4;
            int maxOffset = Math.max(0, PokeventState.activeQuestsList.size() - visibleRows);
            int next = questScrollOffset + (verticalAmount > 0 ? -1 : 1);
            next = Math.max(0, Math.min(maxOffset, next));
            if (next != questScrollOffset) {
                questScrollOffset = next;
                playClickSound();
                return true;
            }
        } else if (this.activeTab == Tab.HISTORY && !questHistory.isEmpty()) {
            int visibleRows = 4;
            int maxOffset = Math.max(0, questHistory.size() - visibleRows);
            int next = historyScrollOffset + (verticalAmount > 0 ? -1 : 1);
            next = Math.max(0, Math.min(maxOffset, next));
            if (next != historyScrollOffset) {
                historyScrollOffset = next;
                playClickSound();
                return true;
            }
        } else if (this.activeTab == Tab.JOIN && !participants.isEmpty()) {
            if (verticalAmount > 0) {
                if (joinTabScrollOffset > 0) {
                    joinTabScrollOffset--;
                    playClickSound();
                    return true;
                }
            } else if (verticalAmount < 0) {
                if (joinTabScrollOffset + 5 < participants.size()) {
                    joinTabScrollOffset++;
                    playClickSound();
                    return true;
                }
            }
        }
        return super.method_25401(mouseX, mouseY, horizontalAmount, verticalAmount);
    }

    /**
     * Dragging pans the map only in fullscreen while zoomed in. Moving the mouse right shifts the
     * view left by deltaX / fullSize / zoom. For example, a 96-pixel drag on a 384-pixel map at
     * zoom 2 lowers panX by 0.125. At zoom 1, drags go to the superclass.
     */
    @Override
    public boolean method_25403(double mouseX, double mouseY, int button, double deltaX, double deltaY) {
        if (mapFullscreen && mapZoom > 1.0) {
            int fullSize = (int) (Math.min(this.field_22789, this.field_22790) * 0.8);
            if (fullSize > 0) {
                double panDeltaX = deltaX / fullSize / mapZoom;
                double panDeltaZ = deltaY / fullSize / mapZoom;
                mapPanX -= panDeltaX;
                mapPanZ -= panDeltaZ;
                double maxPanX = 0.5 - 0.5 / mapZoom;
                double minPanX = -maxPanX;
                mapPanX = Math.max(minPanX, Math.min(maxPanX, mapPanX));
                mapPanZ = Math.max(minPanX, Math.min(maxPanX, mapPanZ));
            }
            return true;
        }
        return super.method_25403(mouseX, mouseY, button, deltaX, deltaY);
    }

    /**
     * The inverse of getPointScreenCoords. The map spans 6000 blocks (radius 3000) around the
     * safe-zone centre plus the configured map offset. For example, a click in the exact centre at
     * zoom 1 with no pan gives pct 0.5 and returns that centre.
     */
    private static double[] screenToWorld(double sx, double sy, double mapX, double mapY, double mapSize, double zoom, double panX, double panZ) {
        double mapRadius = 3000.0;
        double zoomedPctX = (sx - mapX) / mapSize;
        double zoomedPctZ = (sy - mapY) / mapSize;
        double pctX = (zoomedPctX - 0.5) / zoom + 0.5 + panX;
        double pctZ = (zoomedPctZ - 0.5) / zoom + 0.5 + panZ;
        double mapCenterX = PokeventState.safezoneCenterX + VelneZaConfig.get().mapOffsetX;
        double mapCenterZ = PokeventState.safezoneCenterZ + VelneZaConfig.get().mapOffsetZ;
        double worldX = mapCenterX + (pctX * 2.0 * mapRadius - mapRadius);
        double worldZ = mapCenterZ + (pctZ * 2.0 * mapRadius - mapRadius);
        return new double[]{worldX, worldZ};
    }

    /**
     * Returns x, z and name as strings for the nearest POI or qualifying active merchant. Only
     * points inside the visible window and strictly closer than hitRadius pixels count. POIs are
     * checked first, so on an exact tie a POI wins over a merchant.
     */
    private static String[] findClosestPointOnMap(double sx, double sy, double mapX, double mapY, double mapSize, int hitRadius, double zoom, double panX, double panZ) {
        double bestDist = (double) hitRadius;
        String bestLabel = null;
        double[] bestWorld = null;

        for (PokeventState.PoiData poi : PokeventState.pois) {
            double[] coords = getPointScreenCoords(poi.x, poi.z, mapX, mapY, mapSize, zoom, panX, panZ);
            double zoomedPctX = coords[2];
            double zoomedPctZ = coords[3];
            if (!(zoomedPctX < 0 || zoomedPctX > 1 || zoomedPctZ < 0 || zoomedPctZ > 1)) {
                int px = (int) coords[0];
                int py = (int) coords[1];
                double dist = Math.hypot(sx - px, sy - py);
                if (dist < bestDist) {
                    bestDist = dist;
                    bestLabel = poi.name;
                    bestWorld = new double[]{poi.x, poi.z};
                }
            }
        }
        for (PokeventState.MerchantData m : PokeventState.merchants) {
            if (!m.isActive) continue;
            boolean ok = (m.interactionTarget != null && (m.interactionTarget.contains("shop") || m.interactionTarget.contains("troubadour")))
                    || (m.interactionType != null && (m.interactionType.contains("shop") || m.interactionType.contains("troubadour")));
            if (!ok) continue;
            double[] coords = getPointScreenCoords(m.x, m.z, mapX, mapY, mapSize, zoom, panX, panZ);
            double zoomedPctX = coords[2];
            double zoomedPctZ = coords[3];
            if (!(zoomedPctX < 0 || zoomedPctX > 1 || zoomedPctZ < 0 || zoomedPctZ > 1)) {
                int px = (int) coords[0];
                int py = (int) coords[1];
                double dist = Math.hypot(sx - px, sy - py);
                if (dist < bestDist) {
                    bestDist = dist;
                    bestLabel = m.name;
                    bestWorld = new double[]{m.x, m.z};
                }
            }
        }
        // If the nearest point has a null name, null is returned. The click then places a free
        // marker at the cursor instead.
        if (bestWorld != null && bestLabel != null) {
            return new String[]{String.valueOf(bestWorld[0]), String.valueOf(bestWorld[1]), bestLabel};
        }
        return null;
    }

    /**
     * In fullscreen, a click inside the map sets the marker, either snapped to a point within 8
     * pixels or at the raw world position, and the view stays open. A click outside the map clears
     * the marker and closes the view; the close box closes it but keeps the marker.
     */
    @Override
    public boolean method_25402(double mouseX, double mouseY, int button) {
        if (mapFullscreen) {
            int fullSize = (int) (Math.min(this.field_22789, this.field_22790) * 0.8);
            int fullX = (this.field_22789 - fullSize) / 2;
            int fullY = (this.field_22790 - fullSize) / 2;

            int closeBtnX = fullX + fullSize - 16;
            int closeBtnY = fullY + 4;
            boolean closeClicked = mouseX >= closeBtnX && mouseX <= closeBtnX + 12 && mouseY >= closeBtnY && mouseY <= closeBtnY + 12;

            boolean inMap = mouseX >= fullX && mouseX <= fullX + fullSize && mouseY >= fullY && mouseY <= fullY + fullSize;
            if (inMap && !closeClicked) {
                String[] hit = findClosestPointOnMap(mouseX, mouseY, fullX, fullY, fullSize, 8, mapZoom, mapPanX, mapPanZ);
                if (hit != null) {
                    PokeventState.mapMarkerX = Double.parseDouble(hit[0]);
                    PokeventState.mapMarkerZ = Double.parseDouble(hit[1]);
                    PokeventState.mapMarkerLabel = hit[2];
                    playClickSound();
                } else {
                    double[] world = screenToWorld(mouseX, mouseY, fullX, fullY, fullSize, mapZoom, mapPanX, mapPanZ);
                    PokeventState.mapMarkerX = world[0];
                    PokeventState.mapMarkerZ = world[1];
                    PokeventState.mapMarkerLabel = net.velneza.pokevent.PokeventTranslation.isFrench() ? "Marqueur" : "Marker";
                    playClickSound();
                }
                return true;
            }

            if (PokeventState.mapMarkerX != null && !closeClicked) {
                PokeventState.mapMarkerX = null;
                PokeventState.mapMarkerZ = null;
                PokeventState.mapMarkerLabel = "";
            }

            mapFullscreen = false;
            playClickSound();
            return true;
        }

        int centerX = this.field_22789 / 2;
        int centerY = this.field_22790 / 2;
        int fx = centerX - FRAME_W / 2;
        int fy = centerY - FRAME_H / 2;

        // Tab hit-testing uses a 14-pixel tall band. The chosen tab set and the label-width
        // arithmetic are the same as in the render method, so each label's box matches its drawn
        // tab.
        int tabY = fy + 52;
        if (mouseY >= tabY && mouseY <= tabY + 14) {
            boolean showQuestTabs = PokeventState.hasJoined || !PokeventState.activeQuestsList.isEmpty() || (stats != null && ("ALIVE".equalsIgnoreCase(stats.status) || "STARTING".equalsIgnoreCase(stats.status) || "DEAD".equalsIgnoreCase(stats.status)));
            if (!showQuestTabs && !"INGAME".equalsIgnoreCase(serverState) && !"INGAME".equalsIgnoreCase(PokeventState.gameState)) {
                int currentX = fx + 16;
                String labelJoin = PokeventTranslation.get("tab.join");
                int wJoin = this.field_22793.method_1727(labelJoin) + 12;
                if (mouseX >= currentX && mouseX <= currentX + wJoin) {
                    this.activeTab = Tab.JOIN;
                    playClickSound();
                    return true;
                }
            } else {
                int currentX = fx + 16;
                String labelPart = PokeventTranslation.get("tab.participants");
                int wPart = this.field_22793.method_1727(labelPart) + 12;
                if (mouseX >= currentX && mouseX <= currentX + wPart) {
                    this.activeTab = Tab.PARTICIPANTS;
                    playClickSound();
                    // Opening Participants refreshes both the list and the player's stats and
                    // scrolls back to the top.
                    fetchParticipants();
                    fetchStats();
                    participantScrollOffset = 0;
                    return true;
                }
                currentX += wPart + 6;
                String labelAbil = PokeventTranslation.get("tab.abilities");
                int wAbil = this.field_22793.method_1727(labelAbil) + 12;
                if (mouseX >= currentX && mouseX <= currentX + wAbil) {
                    this.activeTab = Tab.ABILITIES;
                    playClickSound();
                    return true;
                }
                currentX += wAbil + 6;
                String labelQuests = PokeventTranslation.get("tab.quests");
                int wQuests = this.field_22793.method_1727(labelQuests) + 12;
                if (mouseX >= currentX && mouseX <= currentX + wQuests) {
                    this.activeTab = Tab.QUESTS;
                    playClickSound();
                    return true;
                }
                currentX += wQuests + 6;
                String labelHist = PokeventTranslation.get("tab.history");
                int wHist = this.field_22793.method_1727(labelHist) + 12;
                if (mouseX >= currentX && mouseX <= currentX + wHist) {
                    this.activeTab = Tab.HISTORY;
                    playClickSound();
                    historyScrollOffset = 0;
                    // History is fetched each time its tab is opened, and the list restarts at the
                    // first row.
                    fetchQuestHistory();
                    return true;
                }
                currentX += wHist + 6;
                String labelPlans = PokeventTranslation.get("tab.plans");
                int wPlans = this.field_22793.method_1727(labelPlans) + 12;
                if (mouseX >= currentX && mouseX <= currentX + wPlans) {
                    this.activeTab = Tab.PLANS;
                    playClickSound();
                    return true;
                }
            }
        }

        int btnY = fy + FRAME_H - 20;
        if (mouseX >= fx + 16 && mouseX <= fx + 76 && mouseY >= btnY && mouseY <= btnY + 14) {
            playClickSound();
            this.method_25419();
            return true;
        }

        // joinBtnY is rebuilt from fy and the button offsets for each serverState branch,
        // mirroring renderJoinTab. Every 160x20 link button passes the same fixed link to
        // method_670.
        if (this.activeTab == Tab.JOIN) {
            int joinBtnY = fy + 52 + 24 + 70;
            boolean alreadyJoined = stats != null && ("ALIVE".equals(stats.status) || "STARTING".equals(stats.status) || "DEAD".equals(stats.status));
            if ("INGAME".equalsIgnoreCase(serverState)) {
                if (mouseX >= fx + 16 && mouseX <= fx + 176 && mouseY >= joinBtnY + 16 && mouseY <= joinBtnY + 36) {
                    playClickSound();
                    net.minecraft.class_156.method_668().method_670("https://twitch.tv/example_channel");
                    return true;
                }
            } else if ("WAITING".equalsIgnoreCase(serverState)) {
                if (mouseX >= fx + 16 && mouseX <= fx + 176 && mouseY >= joinBtnY + 28 && mouseY <= joinBtnY + 48) {
                    playClickSound();
                    net.minecraft.class_156.method_668().method_670("https://twitch.tv/example_channel");
                    return true;
                }
            } else if (alreadyJoined) {
                if (mouseX >= fx + 16 && mouseX <= fx + 176 && mouseY >= joinBtnY + 28 && mouseY <= joinBtnY + 48) {
                    playClickSound();
                    net.minecraft.class_156.method_668().method_670("https://twitch.tv/example_channel");
                    return true;
                }
            } else {
                if (mouseX >= fx + 16 && mouseX <= fx + 176 && mouseY >= joinBtnY + 16 && mouseY <= joinBtnY + 36) {
                    playClickSound();
                    class_310 mc = class_310.method_1551();
                    // Joining is refused while PokeventTranslation.hasItemsOrPokemonOrBackpack
                    // reports anything carried. The player gets a chat notice and the click is
                    // still consumed.
                    if (net.velneza.pokevent.PokeventTranslation.hasItemsOrPokemonOrBackpack(mc.field_1724)) {
                        boolean isFr = net.velneza.pokevent.PokeventTranslation.isFrench();
                        String msg = isFr ? "§c[Pokevent] Vous devez n'avoir aucun Pokémon, item, backpack ou carnet de cartes sur vous ou équipé !" : "§c[Pokevent] You must have no Pokémon, items, backpack, or card folder on you or equipped!";
                        if (mc.field_1724 != null) {
                            mc.field_1724.method_7353(class_2561.method_43470(msg), false);
                        }
                        return true;
                    }
                    // The starter selection screen is opened through mc.execute, the same way
                    // openOnAbilitiesTab opens this screen.
                    mc.execute(() -> mc.method_1507(new PokeventStarterSelectScreen()));
                    return true;
                }
                if (mouseX >= fx + 16 && mouseX <= fx + 176 && mouseY >= joinBtnY + 40 && mouseY <= joinBtnY + 60) {
                    playClickSound();
                    net.minecraft.class_156.method_668().method_670("https://twitch.tv/example_channel");
                    return true;
                }
            }
        }

        // Quest follow button toggle
        if (this.activeTab == Tab.QUESTS && !PokeventState.activeQuestsList.isEmpty()) {
            int cardW = FRAME_W - 32;
            int cardH = FRAME_H - 120;
            int cardX = fx + 16;
            int cardY = fy + 52 + 24 + 26;
            int questStartY = cardY + 12;
            int maxRows = Math.max(1, (cardH - 18) / 28);
            questScrollOffset = Math.max(0, Math.min(questScrollOffset, Math.max(0, PokeventState.activeQuestsList.size() - maxRows)));
            int i = questScrollOffset;
            for (int offset = 0; i < PokeventState.activeQuestsList.size() && offset < maxRows; offset++, i++) {
                PokeventState.ActiveQuest q = PokeventState.activeQuestsList.get(i);
                boolean canFollow = q.type != null && !q.type.equalsIgnoreCase("TRACK") && !q.type.equalsIgnoreCase("NPC_TrackAGuys");
                if (canFollow) {
                    int btnX = cardX + cardW - 74;
                    int btnY2 = questStartY + offset * 28 + 2;
                    int btnW = 62;
                    int btnH = 14;
                    if (mouseX >= btnX && mouseX <= btnX + btnW && mouseY >= btnY2 && mouseY <= btnY2 + btnH) {
                        playClickSound();
                        if (q.id.equals(PokeventState.followedQuestId)) {
                            PokeventState.followedQuestId = null;
                        } else {
                            PokeventState.followedQuestId = q.id;
                        }
                        return true;
                    }
                }
            }
        }

        if (this.activeTab == Tab.ABILITIES) {
            int tabY2 = fy + 52;
            int contentY2 = tabY2 + 24;
            int cardW2 = FRAME_W - 32;
            int cardH2 = FRAME_H - 120;
            int abilityCardW = (cardW2 - 20) / 3;
            int abilityCardH = cardH2 - 10;
            int cardX2 = fx + 16;
            int cardY2 = contentY2 + 26;

            String[] ids = {"SLOW", "VISION", "TP"};
            boolean[] owned = {
                    net.velneza.pokevent.PokeventState.hasAbilitySlow,
                    net.velneza.pokevent.PokeventState.hasAbilityVision,
                    net.velneza.pokevent.PokeventState.hasAbilityTp
            };
            long[] cooldowns = {
                    net.velneza.pokevent.PokeventState.slowCooldown,
                    net.velneza.pokevent.PokeventState.visionCooldown,
                    net.velneza.pokevent.PokeventState.tpCooldown
            };

            // A click on a card fires the ability only if it is owned and its cooldown time has
            // been reached (>=). Otherwise a click and a second sound play, and the click is
            // consumed either way.
            for (int i = 0; i < 3; i++) {
                int cx = cardX2 + i * (abilityCardW + 10);
                if (mouseX >= cx && mouseX <= cx + abilityCardW && mouseY >= cardY2 && mouseY <= cardY2 + abilityCardH) {
                    if (owned[i] && System.currentTimeMillis() >= cooldowns[i]) {
                        fireAbilityFromMenu(ids[i]);
                    } else {
                        playClickSound();
                        class_310.method_1551().field_1724.method_5783(class_3417.field_15008, 1.0f, 1.0f); // error sound
                    }
                    return true;
                }
            }
        }

        // With the map unlocked, either the 100-pixel preview or the button below it opens
        // fullscreen. The geometry repeats renderPlansTab.
        if (this.activeTab == Tab.PLANS && net.velneza.pokevent.PokeventState.hasMapUnlocked) {
            int cardW = FRAME_W - 32;
            int areaX = fx + 16;
            int areaY = fy + 52 + 24;
            int mapSize = 100;
            int mapY = areaY + 12;
            int mapX = areaX + (cardW - mapSize) / 2;
            
            int btnWidth = 90;
            int btnHeight = 13;
            int btnX = areaX + (cardW - btnWidth) / 2;
            int btnY2 = mapY + mapSize + 5;
            
            if ((mouseX >= btnX && mouseX <= btnX + btnWidth && mouseY >= btnY2 && mouseY <= btnY2 + btnHeight) ||
                (mouseX >= mapX && mouseX <= mapX + mapSize && mouseY >= mapY && mouseY <= mapY + mapSize)) {
                mapFullscreen = true;
                playClickSound();
                return true;
            }
        }

        return super.method_25402(mouseX, mouseY, button);
    }

    /**
     * Requires a websocket connection; without one, a chat error and a sound are shown. Otherwise
     * it sends the ability and starts a local cooldown: 120 s for SLOW, 90 s for VISION plus 15 s
     * of vision, and 180 s for TP. For example, firing SLOW at 1000000 ms makes it ready at
     * 1120000.
     */
    private void fireAbilityFromMenu(String id) {
        class_310 mc = class_310.method_1551();
        if (mc.field_1724 == null) return;

        if (!PokeventWebSocketClient.isConnected()) {
            boolean isEn = net.velneza.util.LanguageUtil.isEnglish();
            mc.field_1724.method_7353(class_2561.method_43470(isEn ?
                            "§c§l[Pokévent] §cError: Unable to trigger ability. You are not connected to the Pokévent server!" :
                            "§c§l[Pokévent] §cErreur : Impossible de déclencher la capacité. Vous n'êtes pas connecté au serveur Pokévent !"),
                    false);
            mc.field_1724.method_5783(class_3417.field_15008, 1.0f, 1.0f);
            return;
        }

        PokeventWebSocketClient.sendUseAbility(id);
        mc.field_1724.method_5783(class_3417.field_14709, 1.0f, 1.2f);

        long now = System.currentTimeMillis();
        switch (id) {
            case "SLOW": net.velneza.pokevent.PokeventState.slowCooldown = now + 120_000; break;
            case "VISION":
                net.velneza.pokevent.PokeventState.visionCooldown = now + 90_000;
                net.velneza.pokevent.PokeventState.visionActiveUntil = now + 15_000;
                break;
            case "TP": net.velneza.pokevent.PokeventState.tpCooldown = now + 180_000; break;
        }

        boolean isEn = net.velneza.util.LanguageUtil.isEnglish();
        // Any id other than SLOW or VISION is shown with the TP name.
        String displayName;
        if (isEn) {
            displayName = "SLOW".equals(id) ? "Shockwave" : "VISION".equals(id) ? "Divine Vision" : "Eclipse Mist";
        } else {
            displayName = "SLOW".equals(id) ? "Onde de Choc" : "VISION".equals(id) ? "Vision Divine" : "Brume d'Éclipse";
        }

        mc.field_1724.method_7353(class_2561.method_43470(isEn ?
                        "§8[§6Pokévent§8] §aAbility §f" + displayName + " §atriggered!" :
                        "§8[§6Pokévent§8] §aCapacité §f" + displayName + " §adéclenchée !"),
                false);
    }

    /**
     * Shows either a locked notice or a 100-pixel map preview with grid, circle, markers, the
     * player arrow and a fullscreen button, depending on PokeventState.hasMapUnlocked.
     */
    private void renderPlansTab(class_332 ctx, int x, int y, int mouseX, int mouseY) {
        int cardW = FRAME_W - 32;
        int cardH = FRAME_H - 120;
        int areaX = x;
        int areaY = y;

        boolean isFr = net.velneza.pokevent.PokeventTranslation.isFrench();
        if (!net.velneza.pokevent.PokeventState.hasMapUnlocked) {
            int cardWidth = 280;
            int cardHeight = 120;
            int cardX = areaX + (cardW - cardWidth) / 2;
            int cardY = areaY + (cardH - cardHeight) / 2 - 10;

            ctx.method_25294(cardX, cardY, cardX + cardWidth, cardY + cardHeight, 0xDD0C0C14);
            ctx.method_49601(cardX, cardY, cardWidth, cardHeight, 0x88FF9F0A);

            String lockTitle = isFr ? "§c§l🔒 PLAN DE L'ARÈNE VERROUILLÉ" : "§c§l🔒 ARENA PLAN LOCKED";
            ctx.method_51439(this.field_22793, class_2561.method_43470(lockTitle), cardX + (cardWidth - this.field_22793.method_1727(lockTitle)) / 2, cardY + 20, 0xFFFFFFFF, true);

            String line1 = isFr ? "§7Trouvez le plan de l'arène dans les loots" : "§7Find the arena plan in loot chests";
            String line2 = isFr ? "§7ou au shop afin de débloquer la map." : "§7or at the shop to unlock the map.";
            String line3 = isFr ? "§8(Le plan est valable pour cette partie uniquement)" : "§8(The plan is valid for this game only)";

            ctx.method_51439(this.field_22793, class_2561.method_43470(line1), cardX + (cardWidth - this.field_22793.method_1727(line1)) / 2, cardY + 50, 0xFFFFFFFF, false);
            ctx.method_51439(this.field_22793, class_2561.method_43470(line2), cardX + (cardWidth - this.field_22793.method_1727(line2)) / 2, cardY + 63, 0xFFFFFFFF, false);
            ctx.method_51439(this.field_22793, class_2561.method_43470(line3), cardX + (cardWidth - this.field_22793.method_1727(line3)) / 2, cardY + 80, 0xFFFFFFFF, false);

        } else {
            String mapTitle = isFr ? "§6§l🗺 CARTE DE L'ARÈNE (DÉBLOQUÉE)" : "§6§l🗺 ARENA MAP (UNLOCKED)";
            ctx.method_51439(this.field_22793, class_2561.method_43470(mapTitle), areaX + (cardW - this.field_22793.method_1727(mapTitle)) / 2, areaY, 0xFFFFFFFF, true);

            int mapSize = 100;
            int mapX = areaX + (cardW - mapSize) / 2;
            int mapY = areaY + 12;

            // A 1x1 region of a 1x1 texture stretches the whole image into the 100-pixel square,
            // independent of the fullscreen zoom.
            ctx.method_25293(UHC_MAP_TEXTURE, mapX, mapY, mapSize, mapSize, 0.0f, 0.0f, 1, 1, 1, 1);
            ctx.method_49601(mapX - 1, mapY - 1, mapSize + 2, mapSize + 2, 0xFFFF9F0A);

            drawGrid(ctx, mapX, mapY, mapSize, false, 1.0);

            if (net.velneza.pokevent.PokeventState.circleVisibility && net.velneza.pokevent.PokeventState.safezoneRadius > 0) {
                drawSafezoneCircle(ctx, mapX, mapY, mapSize, 0xAAFF3B30, 1.0);
            }

            // Points of interest, merchants and marker on the small map
            for (net.velneza.pokevent.PokeventState.PoiData poi : net.velneza.pokevent.PokeventState.pois) {
                boolean isBunker = poi.name != null && poi.name.toLowerCase(java.util.Locale.ROOT).contains("bunker");
                int color = isBunker ? 0xFF000000 : (poi.isZone ? 0xFF64D2FF : parsePoiColor(poi.color, 0xFFFF9F0A));
                // A zoom of 1.0 makes drawPointOnMap use no pan, so the preview always shows the
                // whole map.
                drawPointOnMap(ctx, poi.x, poi.z, mapX, mapY, mapSize, color, poi.name, mouseX, mouseY, 1.0);
            }

            for (net.velneza.pokevent.PokeventState.MerchantData m : net.velneza.pokevent.PokeventState.merchants) {
                boolean isShopOrTroubadour = (m.interactionTarget != null && (m.interactionTarget.contains("shop") || m.interactionTarget.contains("troubadour"))) ||
                        (m.interactionType != null && (m.interactionType.contains("shop") || m.interactionType.contains("troubadour")));
                if (!isShopOrTroubadour) continue;

                boolean isTroubadour = (m.interactionTarget != null && m.interactionTarget.contains("troubadour")) ||
                        (m.interactionType != null && m.interactionType.contains("troubadour"));
                int color = isTroubadour ? 0xFF64D2FF : 0xFFFF3B30;
                drawPointOnMap(ctx, m.x, m.z, mapX, mapY, mapSize, color, m.name, mouseX, mouseY, 1.0, "$");
            }

            if (net.velneza.pokevent.PokeventState.mapMarkerX != null && net.velneza.pokevent.PokeventState.mapMarkerZ != null) {
                drawPointOnMap(ctx, net.velneza.pokevent.PokeventState.mapMarkerX, net.velneza.pokevent.PokeventState.mapMarkerZ, mapX, mapY, mapSize, 0xFFFF2D55, "§c❖ " + net.velneza.pokevent.PokeventState.mapMarkerLabel, mouseX, mouseY, 1.0);
            }

            class_310 mc = class_310.method_1551();
            if (mc.field_1724 != null) {
                double px = mc.field_1724.method_23317();
                double pz = mc.field_1724.method_23321();
                int flashColor = (System.currentTimeMillis() / 400) % 2 == 0 ? 0xFF00FFFF : 0xFFFFFFFF;

                // The same world-to-map mapping as getPointScreenCoords at zoom 1 with no pan,
                // done inline. The arrow here is 6 pixels long instead of 8.
                double mapCenterX = net.velneza.pokevent.PokeventState.safezoneCenterX + VelneZaConfig.get().mapOffsetX;
                double mapCenterZ = net.velneza.pokevent.PokeventState.safezoneCenterZ + VelneZaConfig.get().mapOffsetZ;
                double dx = px - mapCenterX;
                double dz = pz - mapCenterZ;
                double mapRadius = 3000.0;

                double pctX = (dx + mapRadius) / (2 * mapRadius);
                double pctZ = (dz + mapRadius) / (2 * mapRadius);

                if (pctX >= 0 && pctX <= 1 && pctZ >= 0 && pctZ <= 1) {
                    int pScreenX = (int) (mapX + pctX * mapSize);
                    int pScreenY = (int) (mapY + pctZ * mapSize);

                    double yawRad = mc.field_1724.method_36454() * Math.PI / 180.0;
                    double dirX = -Math.sin(yawRad);
                    double dirZ = Math.cos(yawRad);

                    int pTargetX = (int) (pScreenX + dirX * 6);
                    int pTargetY = (int) (pScreenY + dirZ * 6);
                    drawLine(ctx, pScreenX, pScreenY, pTargetX, pTargetY, 0xFF00FFFF);
                }

                drawPointOnMap(ctx, px, pz, mapX, mapY, mapSize, flashColor, isFr ? "§b§lVous" : "§b§lYou", mouseX, mouseY, 1.0);
            }

            // The click handler rebuilds this button rectangle from the same offsets to open
            // fullscreen.
            int btnWidth = 90;
            int btnHeight = 13;
            int btnX = areaX + (cardW - btnWidth) / 2;
            int btnY = mapY + mapSize + 5;
            String btnText = isFr ? "🔍 Agrandir" : "🔍 Fullscreen";
            drawActionButton(ctx, btnX, btnY, btnWidth, btnHeight, btnText, 0xFFFF9F0A, mouseX, mouseY);

            String successMsg = isFr ? "§a✔ Plan actif pour cette partie" : "§a✔ Plan active for this game";
            ctx.method_51439(this.field_22793, class_2561.method_43470(successMsg), areaX + (cardW - this.field_22793.method_1727(successMsg)) / 2, btnY + btnHeight + 6, 0xFFFFFFFF, false);
        }
    }

    /**
     * Draws one-pixel lines at world coordinates that are multiples of 500 between -3000 and 3000,
     * thirteen per axis, placed relative to the map centre and scaled around the middle by zoom.
     * For example, with centre 0, the line at 500 has pct 0.5833, which becomes 0.6667 at zoom 2,
     * or pixel 256 of 384. Labels are drawn at 0.6 scale and kept at least 2 pixels from the
     * screen edge.
     */
    private void drawGrid(class_332 ctx, double mapX, double mapY, double mapSize, boolean drawText, double zoom) {
        double mapRadius = 3000.0;
        int gridSpacing = 500;

        double mapCenterX = net.velneza.pokevent.PokeventState.safezoneCenterX + VelneZaConfig.get().mapOffsetX;
        double mapCenterZ = net.velneza.pokevent.PokeventState.safezoneCenterZ + VelneZaConfig.get().mapOffsetZ;

        for (int coord = -3000; coord <= 3000; coord += gridSpacing) {
            double pctX = (coord - mapCenterX + mapRadius) / (2 * mapRadius);
            double zoomedPctX = 0.5 + (pctX - 0.5) * zoom;
            if (zoomedPctX >= 0 && zoomedPctX <= 1) {
                int pos = (int) (zoomedPctX * mapSize);
                ctx.method_25294((int)(mapX + pos), (int)mapY, (int)(mapX + pos + 1), (int)(mapY + mapSize), 0x33FFFFFF);
                if (drawText) {
                    int lx = Math.max(2, (int)(mapX + pos - 10));
                    int ly = Math.max(2, (int)(mapY - 8));
                    // Each label gets its own push and pop, so the scale never carries over to the
                    // next line or to later drawing.
                    ctx.method_51448().method_22903();
                    ctx.method_51448().method_46416(lx, ly, 0);
                    ctx.method_51448().method_22905(0.6f, 0.6f, 1.0f);
                    ctx.method_51433(this.field_22793, String.valueOf(coord), 0, 0, 0x88FFFFFF, false);
                    ctx.method_51448().method_22909();
                }
            }
        }
        for (int coord = -3000; coord <= 3000; coord += gridSpacing) {
            double pctZ = (coord - mapCenterZ + mapRadius) / (2 * mapRadius);
            double zoomedPctZ = 0.5 + (pctZ - 0.5) * zoom;
            if (zoomedPctZ >= 0 && zoomedPctZ <= 1) {
                int pos = (int) (zoomedPctZ * mapSize);
                ctx.method_25294((int)mapX, (int)(mapY + pos), (int)(mapX + mapSize), (int)(mapY + pos + 1), 0x33FFFFFF);
                if (drawText) {
                    int rx = Math.max(2, (int)(mapX - 18));
                    int ry = Math.max(2, (int)(mapY + pos - 3));
                    ctx.method_51448().method_22903();
                    ctx.method_51448().method_46416(rx, ry, 0);
                    ctx.method_51448().method_22905(0.6f, 0.6f, 1.0f);
                    ctx.method_51433(this.field_22793, String.valueOf(coord), 0, 0, 0x88FFFFFF, false);
                    ctx.method_51448().method_22909();
                }
            }
        }
    }

    /**
     * Returns screen x, screen y and the two zoomed fractions. Callers treat fractions between 0
     * and 1 as visible. For example, with centre 0, the point (1500, -1500) at zoom 1 with no pan
     * on a map at (235, 48) of size 384 gives fractions 0.75 and 0.25 and the screen point (523,
     * 144).
     */
    private static double[] getPointScreenCoords(double worldX, double worldZ, double mapX, double mapY, double mapSize, double zoom, double panX, double panZ) {
        double mapRadius = 3000.0;
        double mapCenterX = net.velneza.pokevent.PokeventState.safezoneCenterX + VelneZaConfig.get().mapOffsetX;
        double mapCenterZ = net.velneza.pokevent.PokeventState.safezoneCenterZ + VelneZaConfig.get().mapOffsetZ;
        
        double pctX = (worldX - mapCenterX + mapRadius) / (2 * mapRadius);
        double pctZ = (worldZ - mapCenterZ + mapRadius) / (2 * mapRadius);
        
        double zoomedPctX = 0.5 + (pctX - 0.5 - panX) * zoom;
        double zoomedPctZ = 0.5 + (pctZ - 0.5 - panZ) * zoom;
        
        double screenX = mapX + zoomedPctX * mapSize;
        double screenY = mapY + zoomedPctZ * mapSize;
        
        return new double[]{screenX, screenY, zoomedPctX, zoomedPctZ};
    }

    /**
     * Steps along the line pixel by pixel and adds up the distance travelled, counting a diagonal
     * step as about 1.414. Pixels are drawn while that distance modulo dash + gap is below
     * dashLength, so with 4 and 4 the distance 0 to under 4 is drawn and 4 to under 8 is skipped.
     * Leaving the map square or entering a gap flushes the current run.
     */
    private void drawDashedLine(class_332 ctx, int x0, int y0, int x1, int y1, int color, int dashLength, int gapLength, int mapX, int mapY, int mapSize) {
        int dx = Math.abs(x1 - x0);
        int dy = Math.abs(y1 - y0);
        int sx = x0 < x1 ? 1 : -1;
        int sy = y0 < y1 ? 1 : -1;
        int err = dx - dy;

        double accumulatedDistance = 0.0;
        int period = dashLength + gapLength;
        net.velneza.util.PixelRunBatcher batcher = new net.velneza.util.PixelRunBatcher();

        while (true) {
            if (x0 >= mapX && x0 <= mapX + mapSize && y0 >= mapY && y0 <= mapY + mapSize) {
                double progress = accumulatedDistance % period;
                if (progress < dashLength) {
                    batcher.push(ctx, x0, y0, color);
                } else {
                    batcher.flush(ctx, color);
                }
            } else {
                batcher.flush(ctx, color);
            }

            // The end test comes after the pixel is handled, so the endpoint itself is drawn and
            // the final run is flushed before the loop stops.
            if (x0 == x1 && y0 == y1) {
                batcher.flush(ctx, color);
                break;
            }

            int e2 = 2 * err;
            int nextX = x0;
            int nextY = y0;
            if (e2 > -dy) {
                err -= dy;
                nextX += sx;
            }
            if (e2 < dx) {
                err += dx;
                nextY += sy;
            }

            accumulatedDistance += Math.hypot(nextX - x0, nextY - y0);
            x0 = nextX;
            y0 = nextY;
        }
    }

    private void drawPointOnMap(class_332 ctx, double worldX, double worldZ, double mapX, double mapY, double mapSize, int color, String label, int mouseX, int mouseY, double zoom) {
        drawPointOnMap(ctx, worldX, worldZ, mapX, mapY, mapSize, color, label, mouseX, mouseY, zoom, null);
    }

    /**
     * At zoom above 1, the static pan is applied. At 1 or below, the point is placed with no zoom
     * or pan, which matches fullscreen at zoom 1 because the clamp keeps pan at 0 there. Nothing
     * is drawn or hoverable outside the visible window.
     */
    private void drawPointOnMap(class_332 ctx, double worldX, double worldZ, double mapX, double mapY, double mapSize, int color, String label, int mouseX, int mouseY, double zoom, String symbol) {
        double pxVal, pyVal, zoomedPctX, zoomedPctZ;
        
        if (zoom > 1.0) {
            double[] coords = getPointScreenCoords(worldX, worldZ, mapX, mapY, mapSize, zoom, mapPanX, mapPanZ);
            pxVal = coords[0];
            pyVal = coords[1];
            zoomedPctX = coords[2];
            zoomedPctZ = coords[3];
        } else {
            double[] coords = getPointScreenCoords(worldX, worldZ, mapX, mapY, mapSize, 1.0, 0.0, 0.0);
            pxVal = coords[0];
            pyVal = coords[1];
            zoomedPctX = coords[2];
            zoomedPctZ = coords[3];
        }

        if (zoomedPctX >= 0 && zoomedPctX <= 1 && zoomedPctZ >= 0 && zoomedPctZ <= 1) {
            int px = (int) pxVal;
            int py = (int) pyVal;

            // The symbol is drawn four times in black, offset by one pixel in each direction, and
            // then once in colour on top, which gives it an outline.
            if (symbol != null) {
                ctx.method_51433(this.field_22793, symbol, px - this.field_22793.method_1727(symbol) / 2 - 1, py - 4, 0xFF000000, false);
                ctx.method_51433(this.field_22793, symbol, px - this.field_22793.method_1727(symbol) / 2 + 1, py - 4, 0xFF000000, false);
                ctx.method_51433(this.field_22793, symbol, px - this.field_22793.method_1727(symbol) / 2, py - 4 - 1, 0xFF000000, false);
                ctx.method_51433(this.field_22793, symbol, px - this.field_22793.method_1727(symbol) / 2, py - 4 + 1, 0xFF000000, false);
                ctx.method_51433(this.field_22793, symbol, px - this.field_22793.method_1727(symbol) / 2, py - 4, color, false);
            } else {
                // A black or fully transparent fill gets a white outline so it stays visible,
                // which is the case for bunker markers. The outline is a 7-row diamond and the
                // fill a 5-row diamond inside it.
                int outlineColor = (color == 0xFF000000 || color == 0) ? 0xFFFFFFFF : 0xFF000000;

                // 1-pixel diamond outline
                ctx.method_25294(px, py - 3, px + 1, py - 2, outlineColor); // Top
                ctx.method_25294(px - 1, py - 2, px + 2, py - 1, outlineColor);
                ctx.method_25294(px - 2, py - 1, px + 3, py, outlineColor);
                ctx.method_25294(px - 3, py, px + 4, py + 1, outlineColor); // Middle widest
                ctx.method_25294(px - 2, py + 1, px + 3, py + 2, outlineColor);
                ctx.method_25294(px - 1, py + 2, px + 2, py + 3, outlineColor);
                ctx.method_25294(px, py + 3, px + 1, py + 4, outlineColor); // Bottom

                // Inner filling
                ctx.method_25294(px, py - 2, px + 1, py - 1, color);
                ctx.method_25294(px - 1, py - 1, px + 2, py, color);
                ctx.method_25294(px - 2, py, px + 3, py + 1, color);
                ctx.method_25294(px - 1, py + 1, px + 2, py + 2, color);
                ctx.method_25294(px, py + 2, px + 1, py + 3, color);
            }
            
            // The hover area is the 11x11 square around the point, and only labels that are
            // non-null and non-empty are queued.
            boolean isHovered = mouseX >= px - 5 && mouseX <= px + 5 && mouseY >= py - 5 && mouseY <= py + 5;
            if (isHovered && label != null && !label.isEmpty()) {
                tooltipsToDraw.add(new Tooltip(px, py, label));
            }
        }
    }

    /**
     * Integer line stepping that includes both endpoints. For example, (0, 0) to (3, 1) plots (0,
     * 0), (1, 0), (2, 1) and (3, 1), with the runs gathered in a PixelRunBatcher and flushed at
     * the end.
     */
    private void drawLine(class_332 ctx, int x0, int y0, int x1, int y1, int color) {
        int dx = Math.abs(x1 - x0);
        int dy = Math.abs(y1 - y0);
        int sx = x0 < x1 ? 1 : -1;
        int sy = y0 < y1 ? 1 : -1;
        int err = dx - dy;
        net.velneza.util.PixelRunBatcher batcher = new net.velneza.util.PixelRunBatcher();
        while (true) {
            batcher.push(ctx, x0, y0, color);
            if (x0 == x1 && y0 == y1) {
                batcher.flush(ctx, color);
                break;
            }
            int e2 = 2 * err;
            if (e2 > -dy) {
                err -= dy;
                x0 += sx;
            }
            if (e2 < dx) {
                err += dx;
                y0 += sy;
            }
        }
    }

    private void drawSafezoneCircle(class_332 ctx, double mapX, double mapY, double mapSize, int color, double zoom) {
        drawSafezoneCircle(ctx, mapX, mapY, mapSize, color, zoom, 0.0, 0.0);
    }

    /**
     * Samples 65 points, from i = 0 to 64, where the last equals the first and closes the ring.
     * Offsets are measured from the map centre, so the ring is centred there. A segment is drawn
     * when either end is inside the map, with both ends clamped to its edges. For example, a
     * radius of 1500 at zoom 1 spans fractions 0.25 to 0.75, half the map width.
     */
    private void drawSafezoneCircle(class_332 ctx, double mapX, double mapY, double mapSize, int color, double zoom, double panX, double panZ) {
        double mapRadius = 3000.0;
        double safeRad = net.velneza.pokevent.PokeventState.safezoneRadius;
        int numSegments = 64;

        int prevPx = 0, prevPy = 0;
        int firstPx = 0, firstPy = 0;

        for (int i = 0; i <= numSegments; i++) {
            double angle = (double) i / numSegments * 2.0 * Math.PI;
            double dx = safeRad * Math.cos(angle);
            double dz = safeRad * Math.sin(angle);

            double pctX = (dx + mapRadius) / (2 * mapRadius);
            double pctZ = (dz + mapRadius) / (2 * mapRadius);

            double zoomedPctX = 0.5 + (pctX - 0.5 - panX) * zoom;
            double zoomedPctZ = 0.5 + (pctZ - 0.5 - panZ) * zoom;

            int px = (int) (mapX + zoomedPctX * mapSize);
            int py = (int) (mapY + zoomedPctZ * mapSize);

            if (i > 0) {
                // Clamp points to the map rectangle
                int x0 = Math.max((int) mapX, Math.min((int) (mapX + mapSize), prevPx));
                int y0 = Math.max((int) mapY, Math.min((int) (mapY + mapSize), prevPy));
                int x1 = Math.max((int) mapX, Math.min((int) (mapX + mapSize), px));
                int y1 = Math.max((int) mapY, Math.min((int) (mapY + mapSize), py));

                // Only draw if either of the original points was inside the map
                boolean prevInMap = prevPx >= mapX && prevPx <= mapX + mapSize && prevPy >= mapY && prevPy <= mapY + mapSize;
                boolean currInMap = px >= mapX && px <= mapX + mapSize && py >= mapY && py <= mapY + mapSize;

                if (prevInMap || currInMap) {
                    drawLine(ctx, x0, y0, x1, y1, color);
                }
            } else {
                firstPx = px;
                firstPy = py;
            }
            prevPx = px;
            prevPy = py;
        }
    }

    /**
     * Accepts "#RRGGBB", which is made fully opaque, and "#AARRGGBB", which is parsed as a long
     * and narrowed. For example, "#80FF0000" gives 0x80FF0000. English and French colour names in
     * any case are also accepted. Any other length, unknown name or parse error returns the
     * fallback.
     */
    private int parsePoiColor(String colorStr, int fallback) {
        if (colorStr == null || colorStr.isEmpty()) return fallback;
        try {
            if (colorStr.startsWith("#")) {
                if (colorStr.length() == 7) return 0xFF000000 | Integer.parseInt(colorStr.substring(1), 16);
                if (colorStr.length() == 9) return (int) Long.parseLong(colorStr.substring(1), 16);
            }
            String lower = colorStr.toLowerCase(java.util.Locale.ROOT);
            if (lower.equals("red") || lower.equals("rouge")) return 0xFFFF3B30;
            if (lower.equals("green") || lower.equals("vert")) return 0xFF30D158;
            if (lower.equals("blue") || lower.equals("bleu")) return 0xFF007AFF;
            if (lower.equals("yellow") || lower.equals("jaune")) return 0xFFFFCC00;
            if (lower.equals("orange")) return 0xFFFF9F0A;
            if (lower.equals("purple") || lower.equals("violet")) return 0xFFBF5AF2;
            if (lower.equals("pink") || lower.equals("rose")) return 0xFFFF375F;
            if (lower.equals("cyan") || lower.equals("bleu_clair") || lower.equals("bleu clair")) return 0xFF64D2FF;
        } catch (Exception ignored) {}
        return fallback;
    }

    /**
     * Plays nothing when field_1724 is null, so clicks handled while no player exists stay silent.
     */
    private void playClickSound() {
        class_310 mc = class_310.method_1551();
        if (mc.field_1724 != null) {
            mc.field_1724.method_5783(net.minecraft.class_3417.field_15015.comp_349(), 1.0f, 1.0f);
        }
    }

    /**
     * Fixed to false for every instance of this screen.
     */
    @Override
    public boolean method_25421() { return false; }
}
