/*
 * Keeps the client-side state of one werewolf (Loup-Garou) game in static fields, plus an
 * immutable GameSnapshot that readers fetch once to get fields that agree with each other.
 * parseGameDetails is the main writer. It takes a polled game JSON and rebuilds the player list,
 * the lookup map and this client's own role, house, partner and infection data. It then publishes
 * a new snapshot, copies the values back into the static fields, and fires narrator, sound, HUD
 * and screen effects when something changed. setInGame, updateMyRole and clearGame also rebuild
 * the snapshot, while checkResync chains backend calls into setInGame and parseGameDetails.
 * Derived rules such as isBlindMode, isMovementBlocked and canUseSolitaryClaw combine the
 * snapshot's phase with the role and alive fields; chat bubbles, profile caching and role display
 * tables are helpers sharing the same static scope.
 */
package net.velneza.loupgarou;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import net.minecraft.class_2338;

public class LoupGarouState {
    /**
     * Game id kept outside the snapshot. setInGame compares it with the incoming id to decide
     * whether to wipe state, and parseGameDetails replaces it when the backend reports another id;
     * isInGame reads the snapshot's copy instead.
     */
    private static volatile String currentGameId = null;

    // Public No-Wolf Reveal
    private static volatile String publicRevealRole    = null;
    /**
     * Epoch milliseconds at which the current public reveal started; 0 when none. Together with
     * the duration below it bounds the reveal window.
     */
    private static volatile long   publicRevealAt      = 0L;
    /**
     * Length of the reveal window: a reveal triggered at t stays active until just before t + 8000
     * ms.
     */
    private static final long PUBLIC_REVEAL_DURATION_MS = 8000L;
    /** Rayon de protection de la maison — synchronisé depuis house_coords */
    public static double HOUSE_RADIUS = 10.0;
    /** Rayon de mort instantanée (hors maison) — rayon de la maison + 8 */
    public static double DEATH_RADIUS = 18.0;
    /**
     * Stores the role and restarts the window from now, so a second call during an active reveal
     * replaces the role and gives it a fresh 8 seconds.
     */
    public static void triggerPublicReveal(String roleNameOrId) {
        publicRevealRole = roleNameOrId;
        publicRevealAt   = System.currentTimeMillis();
    }
    public static String getPublicRevealRole() { return publicRevealRole; }
    /**
     * Active only when a role is set and fewer than 8000 ms have passed. Example: triggered at
     * 1000 ms, a check at 8999 ms is active and one at 9000 ms is not, because the comparison is
     * strict.
     */
    public static boolean isPublicRevealActive() {
        return publicRevealRole != null && (System.currentTimeMillis() - publicRevealAt) < PUBLIC_REVEAL_DURATION_MS;
    }
    private static volatile String roleImage = "";
    private static volatile String itemId = null;
    private static volatile int wolfPoints = 0;
    private static volatile boolean isAlive = true;
    private static volatile boolean isMayor = false;
    private static volatile boolean isHost = false;
    /**
     * Backend game status string; starts as "waiting", setInGame forces "waiting", clearGame
     * empties it, and parseGameDetails keeps the previous value when the response has no status.
     */
    private static volatile String status = "waiting";
    private static volatile String winner = null;
    /**
     * Epoch milliseconds of the first poll that saw status "finished"; 0 otherwise. It anchors the
     * 7 second window during which the winner stays shown before the client leaves.
     */
    private static volatile long finishedAt = 0L;
    /**
     * Consecutive polls whose response had no game object while a game id was set; reset by any
     * response that has one, and ten in a row trigger clearGame.
     */
    private static volatile int missingGameCount = 0;
    /**
     * Whether this client was found in the last parsed player list; setInGame sets it to true, and
     * a false value makes the next setInGame wipe state even for the same game id.
     */
    private static volatile boolean isParticipantCached = false;
    private static volatile String partnerNameCached = null;
    /**
     * List of living players copied from the last non-empty parse; replaced whole, never edited in
     * place.
     */
    private static volatile List<GamePlayer> alivePlayersCached = new ArrayList<>();
    private static String myCleanUuid = "";
    /**
     * Time of the last updateMyRole call. For 5000 ms after it, parseGameDetails keeps the local
     * role and image instead of the backend's.
     */
    private static long lastManualRoleUpdateTime = 0L;

    /**
     * Reads the snapshot, so it is true only after setInGame or after a parse that found this
     * client's uuid in the player list.
     */
    public static boolean isParticipant() { return getSnapshot().isParticipant(); }

    /**
     * Both checks read the snapshot, so a vote is allowed only for a participant whose own entry
     * was alive in the last published state.
     */
    public static boolean canVote() {
        return isParticipant() && isAlive();
    }

    /**
     * Day number as last reported by the backend; it keys the night-screen guard and the solitary
     * claw cooldown.
     */
    private static volatile int dayCount = 0;
    /**
     * Day on which the shield was last used; -1 means never, and clearGame restores -1.
     */
    private static volatile int lastShieldUseDay = -1;
    private static volatile String inLoveWith = null;
    private static volatile boolean isInfected = false;
    private static volatile String houseCoords = "";
    /**
     * House coordinates parsed by parseBlockPos; null when there is no house or the string could
     * not be parsed.
     */
    private static volatile class_2338 housePosCached = null;
    private static volatile String houseName = "";
    /**
     * The HUD and player list toggles are not touched by clearGame or setInGame, so they persist
     * from one game to the next.
     */
    private static boolean hudEnabled = true;
    private static boolean playerListEnabled = true;

    /**
     * Set by registerManualLeave and clearGame, zeroed by setInGame. While recent, it makes
     * shouldAutoResync false (10 s) and wasRecentlyLeft true (5 s).
     */
    private static long lastManualLeaveTime = 0;

    /**
     * Set only through setWerewolfAdminFromPermissions. At night a player with this flag keeps an
     * open chat screen when parseGameDetails would otherwise close it.
     */
    private static volatile boolean isWerewolfAdmin = false;
    private static volatile boolean werewolfAdminChecked = false;
    
    public static boolean isWerewolfAdmin() {
        return isWerewolfAdmin;
    }

    /**
     * Stores the permission result and marks that a check has completed.
     */
    public static void setWerewolfAdminFromPermissions(boolean allowed) {
        isWerewolfAdmin = allowed;
        werewolfAdminChecked = true;
    }

    /**
     * Only asks ClientAdminPermissions to refresh; the admin flag here changes only when
     * setWerewolfAdminFromPermissions is called. parseGameDetails calls this whenever it adopts a
     * new game id.
     */
    public static void checkWerewolfAdmin() {
        net.velneza.client.permissions.ClientAdminPermissions.refreshNow();
    }

    private static final Map<String, GamePlayer> INITIAL_PLAYERS = new HashMap<>();
    
    // Chat Bubble state
    public static class ChatBubble {
        public final String text;
        public final long expirationTime;
        public final List<String> wrappedLines;

        public ChatBubble(String text, long expirationTime) {
            this.text = text;
            this.expirationTime = expirationTime;
            this.wrappedLines = wrapBubble(text);
        }
    }
    /**
     * One bubble per lowercased username, so a new message replaces the previous bubble. Expired
     * entries are removed lazily, only when getChatBubble reads them.
     */
    private static final Map<String, ChatBubble> activeBubbles = new ConcurrentHashMap<>();
    
    /**
     * Display time is 2000 ms plus 50 ms per character, capped at 5000 ms. Example: 20 characters
     * give 3000 ms, and 60 or more give 5000 ms. Username and text must be non-null.
     */
    public static void addChatBubble(String username, String text) {
        long duration = Math.min(5000L, 2000L + (text.length() * 50L));
        activeBubbles.put(username.toLowerCase(), new ChatBubble(text, System.currentTimeMillis() + duration));
    }

    // Wraps the bubble text into lines of at most 30 characters (word boundaries)
    private static List<String> wrapBubble(String text) {
        if (text == null || text.isBlank()) return List.of();
        List<String> lines = new ArrayList<>();
        StringBuilder line = new StringBuilder();
        for (String word : text.split(" ")) {
            if (!line.isEmpty() && line.length() + 1 + word.length() > 30) {
                lines.add(line.toString());
                line.setLength(0);
            }
            if (!line.isEmpty()) line.append(' ');
            line.append(word);
        }
        if (!line.isEmpty()) lines.add(line.toString());
        return List.copyOf(lines);
    }
    
    /**
     * Returns null for an unknown user and for an expired bubble, which is removed at the same
     * time; lookup is case-insensitive through the lowercased key.
     */
    public static ChatBubble getChatBubble(String username) {
        ChatBubble bubble = activeBubbles.get(username.toLowerCase());
        if (bubble != null && System.currentTimeMillis() > bubble.expirationTime) {
            activeBubbles.remove(username.toLowerCase());
            return null;
        }
        return bubble;
    }
    
    /**
     * Role configuration merged by updateRolesConfig; keys are never removed, and getRolesConfig
     * hands out this live map.
     */
    private static final Map<String, String> ROLES_CONFIG = new java.util.concurrent.ConcurrentHashMap<>();
    /**
     * Copied from the backend's wolf_claw_used on this client's entry during parsing, or set
     * directly through setWolfClawUsed.
     */
    private static volatile boolean wolfClawUsed = false;
    /**
     * Day number of the last solitary claw use; 0 or below means never used. It feeds
     * canUseSolitaryClaw.
     */
    private static volatile int loupBlancClawLastUse = 0;

    
    // ============================================
    //  IMMUTABLE GAME SNAPSHOT
    // ============================================
    // Single volatile reference ensures all game state fields are consistent
    // (no torn reads across fields like isInGame + isParticipant + alivePlayers).
    public record GameSnapshot(
        // === Game metadata ===
        String currentGameId,
        String status,
        PhaseInfo phaseInfo,
        // === My identity ===
        String playerRole,
        String roleImage,
        String itemId,
        int wolfPoints,
        boolean isAlive,
        boolean isMayor,
        boolean isInfected,
        String inLoveWith,
        int dayCount,
        String houseCoords,
        String houseName,
        String villageCenter,
        // === Player lists (immutable) ===
        List<GamePlayer> players,
        boolean isParticipant,
        List<GamePlayer> alivePlayers,
        String partnerName,
        // === Game result ===
        String winner,
        long finishedAt,
        // === Lookup ===
        Map<String, GamePlayer> playerLookup
    ) {}

    /**
     * Empty starting state. setInGame and clearGame publish the same literal, except that their
     * status is "" instead of "waiting". The reference is replaced whole, never edited, so a
     * reader should call getSnapshot once and take every field from that one object.
     */
    private static volatile GameSnapshot currentSnapshot = new GameSnapshot(
        null, "waiting", new PhaseInfo("", "", 0),
        "unknown", "", null, 0, true, false, false, null, 0, "", "", "",
        Collections.emptyList(), false, Collections.emptyList(), null, null, 0L, Collections.emptyMap()
    );

    /**
     * Returns the current reference; two calls may return different snapshots if a parse happens
     * in between.
     */
    public static GameSnapshot getSnapshot() {
        return currentSnapshot;
    }

    /**
     * Immutable phase, sub-phase and timer as sent by the backend. Changes always build a new
     * instance.
     */
    public static class PhaseInfo {
        public final String phase;
        public final String subPhase;
        public final int timer;
        public PhaseInfo(String p, String s, int t) {
            this.phase = p;
            this.subPhase = s;
            this.timer = t;
        }
    }
    
    /**
     * Field copy of the phase. parseGameDetails compares incoming data against it to detect
     * changes and uses it as the fallback when the response omits phase, sub_phase or timer.
     * setPhase writes only this field, while getPhase reads the snapshot.
     */
    private static volatile PhaseInfo phaseInfo = new PhaseInfo("", "", 0);
    
    /**
     * Profiles for players not found in the online list, keyed by the dash-free lowercased uuid;
     * emptied whole once it holds more than 200 entries.
     */
    private static final Map<String, com.mojang.authlib.GameProfile> PROFILE_CACHE = new ConcurrentHashMap<>();
    
    /**
     * The online player list is checked first, so a player who is online gets that profile even
     * when an older cached one exists. Otherwise the cache is used, or a new profile is built and
     * cached. A new profile also starts a background skin fetch, and the method returns without
     * waiting for it.
     */
    public static com.mojang.authlib.GameProfile getProfile(String uuidStr, String name) {
        // Normaliser (sans tirets)
        String clean = uuidStr != null ? uuidStr.replace("-", "").toLowerCase() : "";

        // Joueurs en ligne : profil réel depuis la liste des joueurs Minecraft (recherche par UUID)
        try {
            // The handler is null when not connected. Any exception in this lookup is swallowed so
            // the offline path still runs.
            net.minecraft.class_634 handler = net.minecraft.class_310.method_1551().method_1562();
            if (handler != null) {
                for (net.minecraft.class_640 entry : handler.method_2880()) {
                    // Compares ids with dashes stripped and in lower case, the same form as the
                    // cache key.
                    String entryUuid = entry.method_2966().getId().toString().replace("-", "").toLowerCase();
                    if (entryUuid.equals(clean)) {
                        return entry.method_2966();
                    }
                }
            }
        } catch (Exception ignored) {}

        if (PROFILE_CACHE.containsKey(clean)) {
            return PROFILE_CACHE.get(clean);
        }
        
        // Joueur absent de la liste : profil minimal construit à partir de l'UUID et du pseudo.
        java.util.UUID uuid;
        try {
            // A 32-character id is re-split 8-4-4-4-12 into the dashed form that UUID.fromString
            // needs. Any other length is passed unchanged, so a malformed id makes fromString
            // throw.
            String fmt = clean.length() == 32 
                ? clean.substring(0,8)+"-"+clean.substring(8,12)+"-"+clean.substring(12,16)+"-"+clean.substring(16,20)+"-"+clean.substring(20) 
                : uuidStr;
            uuid = java.util.UUID.fromString(fmt);
        } catch (Exception e) {
            // Fallback id derived from "bot:" plus the name, so the same name always yields the
            // same UUID across calls.
            uuid = java.util.UUID.nameUUIDFromBytes(("bot:" + name).getBytes());
        }
        com.mojang.authlib.GameProfile profile = new com.mojang.authlib.GameProfile(uuid, name);
        
        // Limit cache size to prevent memory leaks from numerous bot players
        if (PROFILE_CACHE.size() > 200) PROFILE_CACHE.clear();
        PROFILE_CACHE.put(clean, profile);

        // Hors ligne : récupérer la tête en arrière-plan
        java.util.concurrent.CompletableFuture.runAsync(() -> {
            // Runs on HttpExecutor's threads; failures are ignored, so the profile stays usable
            // without a fetched skin.
            try { 
                net.minecraft.class_310.method_1551().method_1582().method_52863(profile);
            } catch(Exception ignored) {}
        }, net.velneza.util.HttpExecutor.INSTANCE);

        // Returned immediately; the background fetch may still be running.
        return profile;
    }
    
    // Vérifie si l'Ancien est mort (d'après la liste des joueurs)
    public static boolean isElderDead() {
        // Scans the snapshot's players; the role match ignores case, and the result is false when
        // roles are unknown or no player has role "ancien".
        return getSnapshot().players().stream().anyMatch(p -> "ancien".equalsIgnoreCase(p.role) && !p.isAlive);
    }
    
    public static boolean isHudEnabled() { return hudEnabled; }
    public static void setHudEnabled(boolean enabled) { hudEnabled = enabled; }
    
    public static boolean isPlayerListEnabled() { return playerListEnabled; }
    public static void setPlayerListEnabled(boolean enabled) { playerListEnabled = enabled; }
    
    /**
     * Off by default; like the other toggles, clearGame leaves it unchanged.
     */
    private static boolean narratorChatEnabled = false;
    public static boolean isNarratorChatEnabled() { return narratorChatEnabled; }
    public static void setNarratorChatEnabled(boolean enabled) { narratorChatEnabled = enabled; }

    // Déconnexion / reconnexion : on mémorise quand le client a perdu la connexion.
    private static long lastDisconnectTime = 0L;

    /** À appeler à la perte de connexion. */
    public static void recordDisconnect() {
        // Records wall-clock time; clearGame does not reset it.
        lastDisconnectTime = System.currentTimeMillis();
    }

    /** Durée (secondes) écoulée depuis la dernière déconnexion, 0 si aucune. */
    public static long getDisconnectDurationSeconds() {
        // Whole seconds since the last recorded disconnect, rounded down. Example: 2500 ms ago
        // gives 2. It keeps counting after a reconnect until the next disconnect.
        if (lastDisconnectTime <= 0L) return 0L;
        return (System.currentTimeMillis() - lastDisconnectTime) / 1000L;
    }
    
    /**
     * Raw village center string from settings_json. parseGameDetails recomputes the cached
     * position only when it writes this field, so writing the public field from elsewhere leaves
     * the position stale.
     */
    public static volatile String villageCenter = "";
    private static volatile class_2338 villageCenterPosCached = null;
    /**
     * Lookup by dash-free lowercased uuid, copied from the last non-empty parse. The snapshot
     * holds its own map from the same parse.
     */
    private static volatile Map<String, GamePlayer> playerLookupCached = Collections.emptyMap();
    /**
     * Local role id; parseGameDetails may hold it against the backend for 5 s after updateMyRole.
     */
    private static volatile String playerRole = "unknown"; // unknown, villager, loup, voyante, sorciere, chasseur
    private static volatile String playerRoleName = "Villageois";

    /**
     * Phase getters read the snapshot, so they change only when a snapshot is published, not when
     * setPhase runs.
     */
    public static PhaseInfo getPhaseInfo() { return currentSnapshot.phaseInfo(); }

    /**
     * Stamped at the start of each parse that is not skipped by the manual-leave window, even when
     * that response has no game object.
     */
    public static long getLastPlayersUpdate() {
        return lastPlayersUpdate;
    }

    public static String getPhase() { return currentSnapshot.phaseInfo().phase; }
    /**
     * Night covers every night sub-phase except "wakeup"; outside a game it is always false.
     */
    public static boolean isNight() {
        if (!isInGame()) return false;
        String p = getPhase();
        String s = getSubPhase();
        return "night".equals(p) && !"wakeup".equals(s);
    }

    /**
     * Wolf camp means the roles loup, loup_blanc and infect_pere, or infection of any role. It
     * reads the role and infection fields, not the snapshot.
     */
    public static boolean isWolf() {
        String role = getPlayerRole();
        return (role != null && (role.equals("loup") || role.equals("loup_blanc") || role.equals("infect_pere"))) || isInfected();
    }

    /**
     * Checks run in this order: valid participant context and alive, distance to the village
     * center, night, then role. The first check that settles the answer returns, so a player far
     * from the center is never blind even at night.
     */
    public static boolean isBlindMode() {
        if (!hasAuthoritativeParticipantContext() || !isAlive()) return false;

        // Period restriction: Only blind within 120 blocks of the village center
        if (villageCenterPosCached != null) {
            // When the center is known but the player entity is not, the distance check is skipped
            // and the night rules decide.
            net.minecraft.class_310 mc = net.minecraft.class_310.method_1551();
            if (mc != null && mc.field_1724 != null) {
                double dx = mc.field_1724.method_23317() - villageCenterPosCached.method_10263();
                double dy = mc.field_1724.method_23318() - villageCenterPosCached.method_10264();
                double dz = mc.field_1724.method_23321() - villageCenterPosCached.method_10260();
                // Squared 3D distance to the center block, compared with 120² = 14400 to avoid a
                // square root. Example: the player at (130, 64, 0) and the center at (0, 64, 0)
                // give 16900 > 14400, so the player stays sighted.
                double distSq = dx*dx + dy*dy + dz*dz;
                if (distSq > 120.0 * 120.0) {
                    return false; // Too far from village center, remain sighted.
                }
            }
        }

        if (!isNight()) return false;
        String role = getPlayerRole();
        boolean isPetiteFille = "petite_fille".equals(role);
        boolean isWolf = isWolf();
        String sub = getSubPhase();

        // Petite Fille stays sighted during most night turns (including the wolf turn);
        // she is only blind during intro, wakeup and the early-night roles listed below.
        if (isPetiteFille) {
            // Petite Fille is blind when the sub-phase is null, empty or in the list below, and
            // sighted in any other sub-phase. Example: "loups" leaves her sighted, while "cupidon"
            // blinds her.
            if (sub != null && !sub.isEmpty()
                    && !"intro".equals(sub)
                    && !"voleur".equals(sub)
                    && !"tireur_de_carte".equals(sub)
                    && !"cupidon".equals(sub)
                    && !"corbeau".equals(sub)
                    && !"joueur_flute".equals(sub)
                    && !"wakeup".equals(sub)) {
                return false;
            }
            return true;
        }

        // Wolves stay sighted during their collective wolf turn (choosing who to kill).
        boolean isWolfTurn = (isWolf && "loups".equals(sub))
                || ("infect_pere".equals(sub) && "infect_pere".equals(role));

        // In ALL other night phases, everyone (wolves included) is in eyeless mode.
        return !isWolfTurn;
    }
    /**
     * Reads the snapshot's phase info, like the other phase getters.
     */
    public static String getSubPhase() { return currentSnapshot.phaseInfo().subPhase; }
    public static int getTimer() { return currentSnapshot.phaseInfo().timer; }

    /**
     * Key "day:subPhase" of the last night action screen opened, so tryOpenNightActionScreen opens
     * each screen once per day and sub-phase. It is cleared on phase, sub-phase, role or day
     * change, on a new game id, and by clearGame.
     */
    private static String lastOpenedNightScreen = "";
    /**
     * Cleared at the same points as the night screen key.
     */
    private static boolean dayVoteScreenOpened = false;
    private static volatile boolean hasSeenNight = false;
    /**
     * Taken from corbeau_target_uuid on each game parse; null when the field is absent or JSON
     * null.
     */
    private static volatile String corbeauTargetUuid = null;
    
    /**
     * One participant as parsed from the backend. The uuid is kept as given, plus a dash-free
     * lowercased cleanUuid that every lookup map uses as its key. Building one calls getProfile,
     * which may read the online player list and start a background skin fetch.
     */
    public static class GamePlayer {
        public final String uuid;
        public final java.util.UUID uuidObj;
        public final String username;
        public final boolean isAlive;
        public final boolean isHost;
        public boolean isReady = false;
        public boolean isMayor = false;
        public String role = "unknown";
        public boolean isInfected = false;
        public boolean isCharmed = false;
        public final com.mojang.authlib.GameProfile profile;
        /**
         * Filled on the first getSkinTextures call and reused afterwards.
         */
        private net.minecraft.class_8685 skinTextures = null;
        public final String cleanUuid;

        public GamePlayer(String uuid, String username, boolean isAlive, boolean isHost, boolean isReady) {
            this.uuid = uuid;
            this.cleanUuid = uuid != null ? uuid.replace("-", "").toLowerCase() : "";
            this.username = username;
            this.isAlive = isAlive;
            // Passes the cleaned id; getProfile re-adds dashes when it has 32 characters, so a
            // well-formed uuid keeps its own value.
            this.profile = LoupGarouState.getProfile(this.cleanUuid, username);
            // Taken from the profile, so it is the name-derived fallback when the given uuid could
            // not be parsed.
            this.uuidObj = profile.getId();
            this.isHost = isHost;
            this.isReady = isReady;
        }

        /**
         * Lazy and not synchronized; two threads may both fetch once, and a null result is fetched
         * again on the next call.
         */
        public net.minecraft.class_8685 getSkinTextures() {
            if (skinTextures == null) {
                skinTextures = net.minecraft.class_310.method_1551().method_1582().method_52862(profile);
            }
            return skinTextures;
        }
    }
    
    // Global Stats (Session only)
    public static class GlobalStats {
        /**
         * Session-wide totals. The three win-rate strings stay "N/A" until a caller fills them.
         */
        public int totalGames = 0;
        public int totalWins = 0;
        public int totalLosses = 0;
        public double winRate = 0.0;
        public String villageWinrate = "N/A";
        public String wolfWinrate = "N/A";
        public String specialWinrate = "N/A";
        public List<RoleStat> topRoles = new ArrayList<>();
        public List<RecentGame> recentGames = new ArrayList<>();
        
        /**
         * Per-role counts: games played and games won with that role.
         */
        public static class RoleStat {
            public final String roleId;
            public final int played;
            public final int won;
            public RoleStat(String id, int p, int w) { this.roleId = id; this.played = p; this.won = w; }
        }
        /**
         * One history row: date string, role id and whether it was won.
         */
        public static class RecentGame {
            public final String date;
            public final String role;
            public final boolean won;
            public RecentGame(String d, String r, boolean w) { this.date = d; this.role = r; this.won = w; }
        }
    }

    /**
     * Null until setGlobalStats is first called.
     */
    private static volatile GlobalStats cachedGlobalStats = null;
    private static volatile long lastStatsFetchTime = 0L;

    public static GlobalStats getGlobalStats() { return cachedGlobalStats; }
    /**
     * Stamps the fetch time with the object, so callers can compare getLastStatsFetchTime to
     * decide whether to refetch.
     */
    public static void setGlobalStats(GlobalStats s) { 
        cachedGlobalStats = s;
        lastStatsFetchTime = System.currentTimeMillis();
    }
    public static long getLastStatsFetchTime() { return lastStatsFetchTime; }

    /**
     * One joinable game row built by parseWaitingGames, which supplies defaults for any field
     * missing from the JSON.
     */
    public static class WaitingGame {
        public final String id;
        public final String hostUsername;
        public final int playerCount;
        public final int maxPlayers;
        public final String createdAt;
        public final String status;

        public WaitingGame(String id, String hostUsername, int playerCount, int maxPlayers, String createdAt, String status) {
            this.id = id;
            this.hostUsername = hostUsername;
            this.playerCount = playerCount;
            this.maxPlayers = maxPlayers;
            this.createdAt = createdAt;
            this.status = status;
        }
    }

    /**
     * Per-player counters filled by parseStats; any counter whose key is absent from the response
     * stays 0.
     */
    public static class PlayerStats {
        public int gamesPlayed = 0;
        public int gamesWon = 0;
        public int gamesWonVillage = 0;
        public int gamesWonLoups = 0;
        public int timesLoup = 0;
        public int timesVillager = 0;
        public int timesVoyante = 0;
        public int timesSorciere = 0;
        public int timesChasseur = 0;
        public int timesCupidon = 0;
        public int timesVoleur = 0;
        public int timesPetiteFille = 0;
        public int timesLoupBlanc = 0;
        public int timesInfectPere = 0;
        public int timesRenard = 0;
        public int timesAncien = 0;
        public int timesCorbeau = 0;
    } 

    // Volatile fields for list swapping
    private static volatile List<GamePlayer> players = new CopyOnWriteArrayList<>();
    /**
     * Replaced by an unmodifiable list on each parseWaitingGames call.
     */
    private static volatile List<WaitingGame> waitingGames = Collections.emptyList();
    /**
     * Null until a response with a "stats" object has been parsed.
     */
    private static PlayerStats stats = null;

    // === Getters ===
    public static boolean isInGame() { return getSnapshot().currentGameId() != null; }

    /**
     * True once 10 seconds have passed since the last manual leave or clearGame. While the stamp
     * is 0 (after setInGame) it is always true. Example: left at t, a poll at t + 4 s is ignored,
     * one at t + 10.001 s is handled.
     */
    public static boolean shouldAutoResync() {
        return (System.currentTimeMillis() - lastManualLeaveTime) > 10000;
    }

    /**
     * These getters read the static fields, which parseGameDetails updates after it publishes the
     * snapshot.
     */
    public static boolean isMayor() { return isMayor; }
    public static String getCurrentGameId() { return currentGameId; }
    public static String getPlayerRole() { return playerRole; }
    public static String getRoleImage() { return roleImage; }

    /**
     * Finds the first player whose French display name equals nameFr, ignoring case. It returns
     * this client's own roleImage only when that player's role is this client's role, and ""
     * otherwise. Example: "voyante" matches role voyante through "Voyante", giving the own image
     * only to a voyante.
     */
    public static String getRoleImageForName(String nameFr) {
        return players.stream().filter(p -> p.role != null && getRoleDisplayName(p.role, false).equalsIgnoreCase(nameFr)).map(p -> p.role).findFirst().map(r -> r.equals(playerRole) ? roleImage : "").orElse("");
    }

    public static String getItemId() { return itemId; }
    public static int getWolfPoints() { return wolfPoints; }
    public static boolean isWolfClawUsed() { return wolfClawUsed; }
    public static void setWolfClawUsed(boolean used) { wolfClawUsed = used; }

    /**
     * Griffe solitaire : disponible à partir du jour 2, puis au plus une fois tous les 2 jours.
     */
    public static boolean canUseSolitaryClaw() {
        if (dayCount < 2) {
            return false;
        }
        if (loupBlancClawLastUse <= 0) {
            return true;
        }
        return (dayCount - loupBlancClawLastUse) >= 2;
    }
    public static String getHouseCoords() { return houseCoords; }
    /**
     * Prefers the parsed house name, falls back to the raw coordinates, and returns "" when both
     * are null or empty.
     */
    public static String getHouseName() { return houseName != null && !houseName.isEmpty() ? houseName : (houseCoords != null && !houseCoords.isEmpty() ? houseCoords : "");
    }
    public static String getVillageCenter() { return villageCenter; }
    public static boolean isAlive() {
        // Reads the snapshot, so it reflects the last parse or setInGame, not setAlive, which
        // writes only the field.
        return getSnapshot().isAlive();
    }

    /**
     * Returns whether a specific player is alive based on the cached game state.
     */
    public static boolean isAlive(String uuid) {
        // Looks up the snapshot map by dash-free lowercased id; null and unknown ids both give
        // false.
        if (uuid == null) return false;
        String clean = uuid.replace("-", "").toLowerCase();
        GamePlayer p = getSnapshot().playerLookup().get(clean);
        return p != null && p.isAlive;
    }

    /**
     * UUID-based alive check.
     */
    public static boolean isAlive(java.util.UUID uuid) {
        // Same lookup as the string overload, from UUID.toString.
        if (uuid == null) return false;
        String clean = uuid.toString().replace("-", "").toLowerCase();
        GamePlayer p = getSnapshot().playerLookup().get(clean);
        return p != null && p.isAlive;
    }

    /**
     * Returns true if the player is part of the current game participants.
     */
    public static boolean isParticipant(String uuid) {
        // Membership in the snapshot lookup, regardless of alive state; null gives false.
        if (uuid == null) return false;
        String clean = uuid.replace("-", "").toLowerCase();
        return getSnapshot().playerLookup().containsKey(clean);
    }

    /**
     * Returns true if the player is part of the current game participants by their Username.
     */
    public static boolean isParticipantByName(String name) {
        // Linear scan over the snapshot players with a case-insensitive name compare; null or
        // empty names give false.
        if (name == null || name.isEmpty()) return false;
        String lower = name.toLowerCase();
        for (GamePlayer p : getSnapshot().players()) {
            if (p.username.toLowerCase().equals(lower)) return true;
        }
        return false;
    }

    /**
     * UUID-based participant check.
     */
    public static boolean isParticipant(java.util.UUID uuid) {
        // Same check as the string overload, from UUID.toString.
        if (uuid == null) return false;
        String clean = uuid.toString().replace("-", "").toLowerCase();
        return getSnapshot().playerLookup().containsKey(clean);
    }
    public static boolean isHost() { return isHost; }
    public static int getDayCount() { return dayCount; }
    public static int getLastShieldUseDay() { return lastShieldUseDay; }
    public static void setLastShieldUseDay(int day) { lastShieldUseDay = day; }
    public static String getInLoveWith() { return inLoveWith; }
    /**
     * Set only when the partner's uuid was present in the last non-empty player list; null
     * otherwise.
     */
    public static String getInLovePartnerName() { return partnerNameCached; }
    public static boolean isInfected() { return isInfected; }
    /**
     * Returns the live list field; a later parse swaps in a new list instead of changing this one.
     */
    public static List<GamePlayer> getPlayers() { return players; }
    public static List<GamePlayer> getAlivePlayers() { return alivePlayersCached; }
    public static List<WaitingGame> getWaitingGames() { return waitingGames; }
    public static PlayerStats getStats() { return stats; }
    public static String getWinner() { return winner; } 
    public static long getFinishedAt() { return finishedAt; }

    public static class_2338 getHousePos() { return housePosCached; }
    public static class_2338 getVillageCenterPos() { return villageCenterPosCached; }
    public static Map<String, GamePlayer> getPlayerLookup() { return playerLookupCached; }
    public static String getGameStatus() { return status; }

    /**
     * Returns true if movement should be blocked
     * (night, outside the player's own wolf turn).
     */
    public static boolean isMovementBlocked() {
        // Reads the alive and role fields, not the snapshot. Unlike isBlindMode it has no
        // village-distance limit, Petite Fille may move in every night sub-phase, and the
        // infect_pere sub-phase does not free the infect_pere. Outside night, movement is never
        // blocked here.
        if (!hasAuthoritativeParticipantContext() || !isAlive) return false;
        boolean isNight = "night".equals(getPhase()) && !"wakeup".equals(getSubPhase());
        if (isNight) {
            // Petite Fille can walk during Night (espionage)
            boolean isPetiteFille = "petite_fille".equals(playerRole);
            // Wolves (any wolf-camp role) can move during THEIR collective wolf turn
            boolean isWolf = (playerRole != null && (playerRole.equals("loup") || playerRole.equals("loup_blanc") || playerRole.equals("infect_pere"))) || isInfected;
            boolean isWolfTurn = isWolf && "loups".equals(getSubPhase());
            return !isPetiteFille && !isWolfTurn;
        }
        return false;
    }

    // ============================================
    //  AUTHORITATIVE MUTATION METHODS
    // ============================================
    // These centralize state mutation outside of the HTTP polling pipeline.

    public static boolean hasAuthoritativeParticipantContext() {
        // True only when the session is validated, the client, its player and its network handler
        // exist, and the snapshot names a game in which this client is a participant.
        net.minecraft.class_310 client = net.minecraft.class_310.method_1551();
        GameSnapshot snapshot = getSnapshot();
        return net.velneza.client.session.SessionManager.isValidated()
                && client != null
                && client.field_1724 != null
                && client.method_1562() != null
                && snapshot.currentGameId() != null
                && snapshot.isParticipant();
    }

    public static void setInGame(String gameId) {
        // State is wiped when there is no current game, the id differs, or this client was not
        // found in the last parse. Example: calling twice with the same id while found keeps the
        // role and player list.
        boolean enteringNewSession = currentGameId == null || !java.util.Objects.equals(currentGameId, gameId) || !isParticipantCached;
        if (enteringNewSession) {
            // The reset stops narrator and sounds first, then clears this client's role data and
            // publishes an empty snapshot, so the copy below starts from empty values.
            LoupGarouNarrator.clear();
            net.velneza.loupgarou.LoupGarouSoundManager.stopAll();
            publicRevealRole = null;
            publicRevealAt = 0L;
            playerRole = "unknown";
            roleImage = "";
            itemId = null;
            isAlive = true;
            isMayor = false;
            isInfected = false;
            inLoveWith = null;
            players = new CopyOnWriteArrayList<>();
            alivePlayersCached = new ArrayList<>();
            playerLookupCached = Collections.emptyMap();
            currentSnapshot = new GameSnapshot(
                null, "", new PhaseInfo("", "", 0),
                "unknown", "", null, 0, true, false, false, null, 0, "", "", "",
                Collections.emptyList(), false, Collections.emptyList(), null, null, 0L, Collections.emptyMap()
            );
        }

        // Marks this client as a participant before any player list arrives, so isParticipant() is
        // true straight away.
        currentGameId = gameId;
        isParticipantCached = true;
        // Zeroing the leave stamp lets the next poll through shouldAutoResync at once.
        lastManualLeaveTime = 0;
        PhaseInfo waitingPhase = new PhaseInfo("waiting", "", 0);
        phaseInfo = waitingPhase;
        status = "waiting";
        // Always rebuilt with phase "waiting" and participant true, carrying every other field
        // from the current snapshot (empty after a reset). The next parseGameDetails brings the
        // real phase.
        currentSnapshot = new GameSnapshot(
            gameId, "waiting", waitingPhase,
            currentSnapshot.playerRole(), currentSnapshot.roleImage(), currentSnapshot.itemId(),
            currentSnapshot.wolfPoints(), currentSnapshot.isAlive(), currentSnapshot.isMayor(),
            currentSnapshot.isInfected(), currentSnapshot.inLoveWith(), currentSnapshot.dayCount(),
            currentSnapshot.houseCoords(), currentSnapshot.houseName(), currentSnapshot.villageCenter(),
            currentSnapshot.players(), true, currentSnapshot.alivePlayers(),
            currentSnapshot.partnerName(), currentSnapshot.winner(), currentSnapshot.finishedAt(),
            currentSnapshot.playerLookup()
        );
    }

    /**
     * Clear the players list without wiping the full state.
     */
    public static void clearPlayers() {
        // Replaces only the list field; the snapshot, the lookup map and the living-player cache
        // keep their previous contents.
        players = new CopyOnWriteArrayList<>();
    }

    /**
     * Also the state a response without "games" leaves after parseWaitingGames.
     */
    public static void clearWaitingGames() {
        waitingGames = Collections.emptyList();
    }

    /**
     * Writes only the field. Unlike updateMyRole it neither rebuilds the snapshot nor starts the 5
     * s hold against backend roles.
     */
    public static void setPlayerRole(String role) { playerRole = role; }
    /**
     * Writes only the field; isAlive() reads the snapshot and keeps the old value until the next
     * parse.
     */
    public static void setAlive(boolean alive) { isAlive = alive; }
    public static void setHost(boolean host) { isHost = host; }
    /**
     * Keeps the current sub-phase and timer and touches only the field copy.
     */
    public static void setPhase(String newPhase) { phaseInfo = new PhaseInfo(newPhase, phaseInfo.subPhase, phaseInfo.timer); }
    
    public static void setDayCount(int count) { dayCount = count; }
    public static void registerManualLeave() { lastManualLeaveTime = System.currentTimeMillis(); }
    /**
     * A 5 second window, shorter than the 10 seconds of shouldAutoResync. Example: 7 s after
     * leaving this is false while polls are still being ignored.
     */
    public static boolean wasRecentlyLeft() { return (System.currentTimeMillis() - lastManualLeaveTime) < 5000; }
    public static Map<String, String> getRolesConfig() { return ROLES_CONFIG; }
    /**
     * Merges into the existing map; keys missing from newConfig keep their old values.
     */
    public static void updateRolesConfig(Map<String, String> newConfig) { ROLES_CONFIG.putAll(newConfig); }
    public static void setInLoveWith(String uuid) { inLoveWith = uuid; }

    /**
     * A null or empty image keeps the previous image. The timestamp makes parseGameDetails ignore
     * the backend role and image for the next 5000 ms. The snapshot is rebuilt before the HUD and
     * narrator calls, so anything they read through getSnapshot already sees the new role.
     */
    public static void updateMyRole(String newRole, String newImage) {
        playerRole = newRole;
        if (newImage != null && !newImage.isEmpty()) {
            roleImage = newImage;
        }
        lastManualRoleUpdateTime = System.currentTimeMillis();
        // Update snapshot immediately
        currentSnapshot = new GameSnapshot(
            currentSnapshot.currentGameId(), currentSnapshot.status(), currentSnapshot.phaseInfo(),
            newRole, roleImage, currentSnapshot.itemId(), currentSnapshot.wolfPoints(),
            currentSnapshot.isAlive(), currentSnapshot.isMayor(), currentSnapshot.isInfected(),
            currentSnapshot.inLoveWith(), currentSnapshot.dayCount(), currentSnapshot.houseCoords(), currentSnapshot.houseName(), currentSnapshot.villageCenter(),
            currentSnapshot.players(), currentSnapshot.isParticipant(), currentSnapshot.alivePlayers(),
            currentSnapshot.partnerName(), currentSnapshot.winner(), currentSnapshot.finishedAt(),
            currentSnapshot.playerLookup()
        );
        
        net.velneza.loupgarou.LoupGarouHud.triggerRoleReveal();
        LoupGarouNarrator.pollEvents();
    }

    /**
     * Writes only the field; the snapshot's item id changes at the next parse.
     */
    public static void updateMyItem(String newItemId) {
        itemId = newItemId;
    }

    /**
     * Also stamps the leave time, so parseGameDetails ignores responses for the next 10 seconds,
     * including any that would rejoin. Settings toggles, the roles config, stats, waiting games,
     * chat bubbles and the house radii are not reset.
     */
    public static void clearGame() {
        currentGameId = null;
        lastManualLeaveTime = System.currentTimeMillis(); // Mark leave time
        status = "";
        playerRole = "unknown";
        roleImage = "";
        itemId = null;
        wolfPoints = 0;
        isAlive = true;
        isMayor = false;
        isHost = false;
        winner = null;
        finishedAt = 0;
        publicRevealRole = null;
        publicRevealAt = 0L;
        missingGameCount = 0;
        dayCount = 0;
        lastShieldUseDay = -1;
        inLoveWith = null;
        isInfected = false;
        houseCoords = "";
        housePosCached = null;
        houseName = "";
        villageCenter = "";
        villageCenterPosCached = null;
        playerLookupCached = Collections.emptyMap();
        lastOpenedNightScreen = "";
        dayVoteScreenOpened = false;
        hasSeenNight = false;
        corbeauTargetUuid = null;
        wolfClawUsed = false;
        loupBlancClawLastUse = 0;
        phaseInfo = new PhaseInfo("", "", 0);
        players = new CopyOnWriteArrayList<>();
        alivePlayersCached = new ArrayList<>();
        isParticipantCached = false;
        partnerNameCached = null;
        
        // Reset static helper states
        LoupGarouChatHandler.clearGameChatHistory();
        // Helper modules are reset before the snapshot so their own game state is gone once the
        // empty snapshot is published.
        LoupGarouHud.reset();
        net.velneza.loupgarou.LoupGarouNightBlindness.forceRestoreAudio();
        LoupGarouNarrator.clear();
        LoupGarouItemSpawn.clearItem();
        
        LoupGarouChatHandler.setChatIsolation(false);

        // Reset the unified immutable snapshot
        currentSnapshot = new GameSnapshot(
            null, "", new PhaseInfo("", "", 0),
            "unknown", "", null, 0, true, false, false, null, 0, "", "", "",
            Collections.emptyList(), false, Collections.emptyList(), null, null, 0L, Collections.emptyMap()
        );
        
        // Ensure on main thread for GUI changes
        net.minecraft.class_310 client = net.minecraft.class_310.method_1551();
        if (client != null) {
            // Screen changes are posted to the client thread because clearGame can be reached from
            // background callbacks. Only the night action and game screens are closed.
            client.execute(() -> {
                if (client.field_1755 instanceof LoupGarouNightActionScreen || client.field_1755 instanceof LoupGarouGameScreen) {
                    client.method_1507(null);
                }
            });
        }
        
        net.velneza.loupgarou.LoupGarouSoundManager.stopAll();
        // Sounds, the poison filter and cached textures are released last, after the state they
        // depend on is cleared.
        net.velneza.client.PoisonFilter.INSTANCE.destroy();
        LoupGarouTextureCache.clear();
    }

    public static void checkResync() {
        // Does nothing while the session is not validated or the backend is marked unreachable.
        // When the response reports no game, nothing is cleared.
        if (!net.velneza.client.session.SessionManager.isValidated() || LoupGarouClient.isBackendUnreachable()) return;
        net.minecraft.class_310 client = net.minecraft.class_310.method_1551();
        if (client.field_1724 == null) return;
        // Captures the player uuid, the network handler and the session key now, so each
        // asynchronous step can check that they still belong to the same connection.
        String uuid = client.field_1724.method_5667().toString();
        Object networkHandler = client.method_1562();
        String sessionKey = net.velneza.client.session.SessionManager.getSessionKey();

        LoupGarouClient.getPlayerGame(uuid).thenAccept(resp -> {
            // Re-checked on every hop: after the backend reply, on the client thread, and again
            // after the game details arrive. A disconnect or account change in between drops the
            // result.
            if (!isSameConnection(client, networkHandler, sessionKey, uuid)) return;
            if (resp != null && resp.has("success") && resp.get("success").getAsBoolean()) {
                if (resp.has("gameId") && !resp.get("gameId").isJsonNull()) {
                    String gameId = resp.get("gameId").getAsString();
                    net.minecraft.class_310.method_1551().execute(() -> {
                        if (!isSameConnection(client, networkHandler, sessionKey, uuid)) return;
                        setInGame(gameId);
                        // Also fetch game details immediately
                        LoupGarouClient.getGame(gameId).thenAccept(gameDetails -> {
                            net.minecraft.class_310.method_1551().execute(() -> {
                                // Game details are applied only if this game is still the current
                                // one, so a later switch to another game is not overwritten by
                                // this older reply.
                                if (!isSameConnection(client, networkHandler, sessionKey, uuid) || !gameId.equals(getCurrentGameId())) {
                                    return;
                                }
                                parseGameDetails(gameDetails);
                            });
                        });
                    });
                }
            }
        });
    }

    private static boolean isSameConnection(
            net.minecraft.class_310 client,
            Object networkHandler,
            String sessionKey,
            String playerUuid
    ) {
        // The network handler is compared by identity, the uuid ignoring case, and the session key
        // with Objects.equals, so two null keys count as equal.
        if (client == null || client.field_1724 == null) return false;
        if (client.method_1562() != networkHandler) return false;
        if (!net.velneza.client.session.SessionManager.isValidated()) return false;
        String currentUuid = client.field_1724.method_5667().toString();
        return currentUuid.equalsIgnoreCase(playerUuid) && java.util.Objects.equals(sessionKey, net.velneza.client.session.SessionManager.getSessionKey());
    }

    public static void parseWaitingGames(com.google.gson.JsonObject response) {
        // Built in full before being assigned, so an entry that is not a JSON object throws and
        // leaves the previous list in place.
        List<WaitingGame> newList = new ArrayList<>();
        if (response.has("games") && response.get("games").isJsonArray()) {
            com.google.gson.JsonArray games = response.getAsJsonArray("games");
            for (com.google.gson.JsonElement elem : games) {
                com.google.gson.JsonObject game = elem.getAsJsonObject();
                String id = game.has("id") ? game.get("id").getAsString() : "";
                String host = game.has("host_username") ? game.get("host_username").getAsString() : "???";
                int count = game.has("player_count") ? game.get("player_count").getAsInt() : 0;
                // Missing fields default to id "", host "???", 0 players, a limit of 12, created
                // "" and status "waiting".
                int max = game.has("max_players") ? game.get("max_players").getAsInt() : 12;
                String created = game.has("created_at") ? game.get("created_at").getAsString() : "";
                String status = game.has("status") ? game.get("status").getAsString() : "waiting";
                newList.add(new WaitingGame(id, host, count, max, created, status));
            }
        }
        waitingGames = Collections.unmodifiableList(newList);
    }

    /**
     * Living players derived from the players field; null means not yet computed, and
     * parseGameDetails nulls it on each parse.
     */
    private static volatile List<GamePlayer> cachedLivingPlayers = null;

    /**
     * Computed on the first call after a parse and reused until the next one; toList returns an
     * unmodifiable list.
     */
    public static List<GamePlayer> getLivingPlayers() {
        List<GamePlayer> current = cachedLivingPlayers;
        if (current == null) {
            current = players.stream().filter(p -> p.isAlive).toList();
            cachedLivingPlayers = current;
        }
        return current;
    }

    /**
     * Time of the last parse that passed the manual-leave guard.
     */
    private static long lastPlayersUpdate = 0L;

    public static void parseGameDetails(com.google.gson.JsonObject response) {
        // Within 10 seconds of a manual leave or clearGame the whole response is dropped,
        // including the missing-game count.
        if (!shouldAutoResync()) return; // Skip update if we just manually left

        long now = System.currentTimeMillis();
        
        lastPlayersUpdate = now;
        cachedLivingPlayers = null; 
        
        // Values before this parse; they are compared at the end to detect role, infection, love,
        // death and day changes.
        String oldPlayerRole = (playerRole != null) ? playerRole : "unknown";
        boolean oldIsInfected = isInfected;
        String oldInLoveWith = inLoveWith;
        int oldDayCount = dayCount;
        boolean oldIsAlive = isAlive;

        // Capturer l'état précédent pour détecter les changements
        Map<String, GamePlayer> prevPlayersMap = new HashMap<>();
        // Previous players by clean uuid; the death announcements compare each new entry with its
        // previous alive state.
        for (GamePlayer gp : players) {
            prevPlayersMap.put(gp.cleanUuid, gp);
        }

        // Any response with a game object ends a run of missing-game polls.
        if (response.has("game") && !response.get("game").isJsonNull()) {
            missingGameCount = 0;
        }
        if (response.has("game") && !response.get("game").isJsonNull()) {
            com.google.gson.JsonObject game = response.getAsJsonObject("game");
            
            // Update currentGameId from the API response if present
            String newGameId = game.has("id") ? game.get("id").getAsString() : null;
            // Phase before this parse. phaseInfo is replaced only near the end, so every
            // comparison in between still sees the old values.
            PhaseInfo oldInfo = phaseInfo;
            String oldStatus = status;
            // Status is kept when absent; statusChanged later forces a second sound update.
            if (game.has("status")) status = game.get("status").getAsString();
            boolean statusChanged = !status.equals(oldStatus);
            // A different backend id switches games. UI guards and the HUD reset only when a game
            // was already set, while chat isolation and the admin refresh run for any new id.
            if (newGameId != null && !newGameId.equals(currentGameId)) {
                boolean hadGame = currentGameId != null;
                currentGameId = newGameId;
                // Reset transient UI guards on each new game so the action
                // menu / HUD can re-trigger.
                if (hadGame) {
                    lastOpenedNightScreen = "";
                    dayVoteScreenOpened = false;
                    net.velneza.loupgarou.LoupGarouHud.reset();
                }
                if (currentGameId != null) {
                    LoupGarouChatHandler.setChatIsolation(true);
                    net.velneza.loupgarou.LoupGarouState.checkWerewolfAdmin();
                }
            }
            
            // Case: Finished Game Cleanup (winner stays displayed for 7 seconds)
            if ("finished".equals(status)) {
                // Only the first poll that sees "finished" stamps the time and reads the winner
                // ("???" when missing or null); later polls keep both.
                if (finishedAt <= 0) {
                    finishedAt = System.currentTimeMillis();
                    // Safe winner parsing
                    winner = (game.has("winner") && game.get("winner") != null && !game.get("winner").isJsonNull()) 
                        ? game.get("winner").getAsString() : "???";
                }
                
                // Example: finished at t, a poll at t + 6 s keeps showing the winner, and one at t
                // + 8 s leaves and clears. The return skips all the parsing below.
                if (System.currentTimeMillis() - finishedAt > 7000) {
                    LoupGarouClient.leaveGameIfInGame(net.minecraft.class_310.method_1551());
                    clearGame();
                    return;
                }
            } else {
                // Any other status clears the finish stamp and the winner, so a later finish
                // starts a fresh 7 second window.
                finishedAt = 0;
                winner = null;
            }
            // Guard against corrupt responses with missing or null fields:
            // resolve the day value from the response, falling back to the current one.
            int incomingDayCount = (game.has("day_count") && game.get("day_count") != null && !game.get("day_count").isJsonNull()) 
                ? game.get("day_count").getAsInt() : dayCount;
            
            // Wolf points change only when present and non-null; otherwise the previous value
            // stays.
            if (game.has("wolf_points") && game.get("wolf_points") != null && !game.get("wolf_points").isJsonNull()) {
                wolfPoints = game.get("wolf_points").getAsInt();
            }
            // Preserve previous phase/sub_phase if backend returns null
            String newPhase = (game.has("phase") && game.get("phase") != null && !game.get("phase").isJsonNull()) 
                ? game.get("phase").getAsString() : (phaseInfo.phase != null ? phaseInfo.phase : "");
            // A missing or null sub_phase or timer keeps the previous value, just as a missing
            // phase does.
            String newSub = (game.has("sub_phase") && game.get("sub_phase") != null && !game.get("sub_phase").isJsonNull()) 
                ? game.get("sub_phase").getAsString() : (phaseInfo.subPhase != null ? phaseInfo.subPhase : "");
            int newTimer = (game.has("timer") && game.get("timer") != null && !game.get("timer").isJsonNull()) 
                ? game.get("timer").getAsInt() : phaseInfo.timer;
            
            // Built now but stored in phaseInfo only after the players block, so change checks
            // compare against the old phase until then.
            PhaseInfo newPhaseInfo = new PhaseInfo(newPhase, newSub, newTimer);

            // The HUD timer is pushed only when the backend value differs from the previous timer,
            // not on every poll.
            if (game.has("timer") && game.get("timer") != null && !game.get("timer").isJsonNull()) {
                int newT = game.get("timer").getAsInt();
                if (newT != phaseInfo.timer) {
                    net.velneza.loupgarou.LoupGarouHud.updateServerTimer(newT);
                }
            }


            // Absent and JSON null both clear the target.
            if (game.has("corbeau_target_uuid")) {
                corbeauTargetUuid = game.get("corbeau_target_uuid").isJsonNull() ? null : game.get("corbeau_target_uuid").getAsString();
            } else {
                corbeauTargetUuid = null;
            }

            // Parse village_center from settings_json
            if (game.has("settings_json") && game.get("settings_json") != null && !game.get("settings_json").isJsonNull()) {
                // settings_json holds JSON text inside a string field, so it is parsed a second
                // time. A parse error is ignored and the previous center stays.
                try {
                    com.google.gson.JsonObject settings = com.google.gson.JsonParser.parseString(game.get("settings_json").getAsString()).getAsJsonObject();
                    if (settings.has("village_center")) {
                        String newCenter = (settings.get("village_center") != null && !settings.get("village_center").isJsonNull()) 
                            ? settings.get("village_center").getAsString() : "";
                        // The block position is re-parsed only when the center string changes.
                        if (!newCenter.equals(villageCenter)) {
                            villageCenter = newCenter;
                            villageCenterPosCached = parseBlockPos(villageCenter);
                        }
                    }
                } catch (Exception ignored) {}
            }

            // Effects here fire only on a phase or sub-phase transition, so repeated polls of the
            // same phase do not replay narration or sounds.
            if (!newPhase.equals(oldInfo.phase) || !newSub.equals(oldInfo.subPhase)) {
                // Narrator triggers
                LoupGarouNarrator.onSubPhaseChange(newPhase, newSub);
                
                // Sound Effects triggers
                if (newPhase.equals("starting")) {
                    // Stops any playing audio before the intro. With "auto", French is chosen when
                    // the client language code starts with "fr" or "Fr"; otherwise only a
                    // configured "fr" picks French.
                    LoupGarouSoundManager.stopAll();
                    // Resolve language to play the correct intro
                    String configLang = net.velneza.config.VelneZaConfig.get().audioLanguage;
                    boolean isFr = false;
                    if ("auto".equalsIgnoreCase(configLang)) {
                        try {
                            String clientLang = net.minecraft.class_310.method_1551().method_1526().method_4669();
                            isFr = (clientLang != null && (clientLang.startsWith("fr") || clientLang.startsWith("Fr")));
                        } catch (Exception e) {}
                    } else {
                        isFr = "fr".equalsIgnoreCase(configLang);
                    }
                    LoupGarouSoundManager.playIntro(isFr);
                }
                
                // Set on any transition that lands in night and never cleared here; clearGame
                // resets it.
                if (newPhase.equals("night")) {
                    hasSeenNight = true;
                }

                // Fires only when entering night from another phase, not on changes between night
                // sub-phases.
                if (newPhase.equals("night") && !oldInfo.phase.equals("night")) {
                    LoupGarouSoundManager.playNightStart();
                }
                
                // Fires when the pair becomes day/wakeup from any other pair.
                if (newPhase.equals("day") && "wakeup".equals(newSub) && (!"day".equals(oldInfo.phase) || !"wakeup".equals(oldInfo.subPhase))) {
                    LoupGarouSoundManager.playRooster();
                }

                // Play step sound on any sub-phase change (immediate echo) - ONLY at night
                if (newPhase.equals("night")) {
                    // Every change of night sub-phase plays a step sound keyed by the new
                    // sub-phase.
                    LoupGarouSoundManager.playStepSound(newSub);
                }
                
                // Goat horn cues: sunset start, meal time, and night start warning
                if ("sunset".equals(newSub) || "repas".equals(newSub) || ("night".equals(newPhase) && newTimer <= 25 && newTimer > 20)) {
                    // The timer condition is checked only on a transition. Example: entering a
                    // night sub-phase with timer 23 plays the horn; with timer 30 it does not.
                    LoupGarouSoundManager.playGoatHornDream();
                }
            }

            // Always update background sounds (wolves/night ambiance) based on current state
            LoupGarouSoundManager.updateSounds(status, newPhase, newSub);

            // ENFORCE ISOLATION: If in game and game NOT finished, ensure isolation is ON
            if (isInGame() && !"finished".equals(status)) {
                // Isolation is turned on in both branches while a game id is set; it is turned off
                // only in clearGame.
                LoupGarouChatHandler.setChatIsolation(true);
            } else if (isInGame() && "finished".equals(status)) {
                // Also ensure isolation is ON for the finished screen ("chat for room")
                LoupGarouChatHandler.setChatIsolation(true);
            }
            // Staging starts from the current fields, so any value missing from the response, or
            // this client's absence from the list, leaves the previous value.
            List<GamePlayer> tempPlayers = new ArrayList<>();
            String newRoleImage = roleImage;
            String newPlayerRole = playerRole;
            String newItemId = itemId;
            boolean newIsAlive = isAlive;
            boolean newIsMayor = isMayor;
            String newInLoveWith = inLoveWith;
            boolean newIsInfected = isInfected;
            String newHouseCoords = houseCoords;
            String newHouseName = houseName;
            // Empty when there is no player entity; then no entry matches and this client counts
            // as not found.
            String currentMyUuid = (net.minecraft.class_310.method_1551().field_1724 != null) ? net.minecraft.class_310.method_1551().field_1724.method_5667().toString() : "";
            // Strip dashes and lowercase for comparison
            currentMyUuid = currentMyUuid.replace("-", "").toLowerCase();
            boolean foundMe = false;

            if (game.has("players") && game.get("players").isJsonArray()) {
                com.google.gson.JsonArray playersArray = game.getAsJsonArray("players");
                // The first entry for each clean uuid wins; later duplicates and entries with an
                // empty uuid are skipped.
                Set<String> seenUuids = new HashSet<>();
                
                for (com.google.gson.JsonElement elem : playersArray) {
                    com.google.gson.JsonObject p = elem.getAsJsonObject();
                    // A missing uuid becomes "", which the duplicate check below treats as an
                    // entry to skip.
                    String uuid = (p.has("player_uuid") && p.get("player_uuid") != null && !p.get("player_uuid").isJsonNull()) 
                        ? p.get("player_uuid").getAsString() : "";
                    String username = (p.has("player_username") && p.get("player_username") != null && !p.get("player_username").isJsonNull()) 
                        ? p.get("player_username").getAsString() : "???";
                    String cleanUuid = uuid.replace("-", "").toLowerCase();
                    if (!cleanUuid.isEmpty() && !seenUuids.contains(cleanUuid)) {
                        seenUuids.add(cleanUuid);
                        if (cleanUuid.equals(currentMyUuid)) {
                            foundMe = true;
                        }
                        
                        // Parse boolean values safely (0/1 or true/false)
                        boolean alive = true;
                        // Flags accept a JSON boolean or a number where only 1 means true.
                        // Example: is_alive 2 gives false, and the string "1" is neither, so the
                        // default stays.
                        if (p.has("is_alive")) {
                            com.google.gson.JsonElement al = p.get("is_alive");
                            if (al.isJsonPrimitive()) {
                                if (al.getAsJsonPrimitive().isBoolean()) alive = al.getAsBoolean();
                                else if (al.getAsJsonPrimitive().isNumber()) alive = al.getAsInt() == 1;
                            }
                        }
                        
                        boolean host = false;
                        if (p.has("is_host")) {
                            com.google.gson.JsonElement ho = p.get("is_host");
                            if (ho.isJsonPrimitive()) {
                                if (ho.getAsJsonPrimitive().isBoolean()) host = ho.getAsBoolean();
                                else if (ho.getAsJsonPrimitive().isNumber()) host = ho.getAsInt() == 1;
                            }
                        }
                        
                        boolean ready = false;
                        if (p.has("is_ready")) {
                            com.google.gson.JsonElement re = p.get("is_ready");
                            if (re.isJsonPrimitive()) {
                                if (re.getAsJsonPrimitive().isBoolean()) ready = re.getAsBoolean();
                                else if (re.getAsJsonPrimitive().isNumber()) ready = re.getAsInt() == 1;
                            }
                        }
                        
                        // One bad entry is logged and skipped without stopping the loop over the
                        // other players.
                        try {
                            GamePlayer gp = new GamePlayer(uuid, username, alive, host, ready);
                            if (p.has("role") && p.get("role") != null && !p.get("role").isJsonNull()) gp.role = p.get("role").getAsString();
                            if (p.has("is_infected")) {
                                com.google.gson.JsonElement inf = p.get("is_infected");
                                if (inf.isJsonPrimitive()) {
                                    if (inf.getAsJsonPrimitive().isBoolean()) gp.isInfected = inf.getAsBoolean();
                                    else if (inf.getAsJsonPrimitive().isNumber()) gp.isInfected = inf.getAsInt() == 1;
                                }
                            }
                            if (p.has("is_mayor")) {
                                com.google.gson.JsonElement may = p.get("is_mayor");
                                if (may.isJsonPrimitive()) {
                                    if (may.getAsJsonPrimitive().isBoolean()) gp.isMayor = may.getAsBoolean();
                                    else if (may.getAsJsonPrimitive().isNumber()) gp.isMayor = may.getAsInt() == 1;
                                }
                            }
                            if (p.has("is_charmed")) {
                                com.google.gson.JsonElement cha = p.get("is_charmed");
                                if (cha.isJsonPrimitive()) {
                                    if (cha.getAsJsonPrimitive().isBoolean()) gp.isCharmed = cha.getAsBoolean();
                                    else if (cha.getAsJsonPrimitive().isNumber()) gp.isCharmed = cha.getAsInt() == 1;
                                }
                            }
                            // This client's own entry also feeds the staged personal values in the
                            // same pass.
                            if (uuid.replace("-", "").toLowerCase().equals(currentMyUuid)) {
                                // Update local "me" data in the same pass
                                if (p.has("house_coords")) {
                                    String rawHouse = (p.get("house_coords") != null && !p.get("house_coords").isJsonNull()) ? p.get("house_coords").getAsString() : "";
                                    
                                    // SAFETY: If in WAITING phase, there is NO house yet
                                    if ("waiting".equals(newPhase) || rawHouse.isEmpty()) {
                                        newHouseName = "";
                                        newHouseCoords = "";
                                        housePosCached = null;
                                        HOUSE_RADIUS = 10.0;
                                        DEATH_RADIUS = 18.0;
                                    } else {
                                        String cleanCoords = rawHouse;
                                        double parsedRadius = 10.0;
                                        String parsedName = "";
                                        // house_coords is either plain "x,y,z" or a JSON object
                                        // with name, radius and either coords or x, y and z.
                                        // Example: {"x":10,"y":64,"z":-5,"radius":12} gives
                                        // "10,64,-5", a house radius of 12 and a death radius of
                                        // 20. If parsing fails, the raw string is used unchanged.
                                        if (rawHouse.startsWith("{")) {
                                            try {
                                                com.google.gson.JsonObject hObj = com.google.gson.JsonParser.parseString(rawHouse).getAsJsonObject();
                                                if (hObj.has("name")) parsedName = hObj.get("name").getAsString();
                                                if (hObj.has("radius")) parsedRadius = hObj.get("radius").getAsDouble();
                                                if (hObj.has("coords")) {
                                                    cleanCoords = hObj.get("coords").getAsString();
                                                } else if (hObj.has("x") && hObj.has("y") && hObj.has("z")) {
                                                    cleanCoords = hObj.get("x").getAsString() + "," + hObj.get("y").getAsString() + "," + hObj.get("z").getAsString();
                                                }
                                            } catch (Exception e) {
                                                // Parsing fail, fallback to raw string
                                            }
                                        }
                                        newHouseName = parsedName;
                                        // Rayons : valeur du JSON, 10.0 par défaut ; la mort est à rayon + 8
                                        HOUSE_RADIUS = parsedRadius;
                                        DEATH_RADIUS = parsedRadius + 8.0;
                                        
                                        // Compared with the staged (previous) coordinates, so the
                                        // block position is re-parsed only when the house moves.
                                        if (!cleanCoords.equals(newHouseCoords)) {
                                            newHouseCoords = cleanCoords;
                                            housePosCached = parseBlockPos(newHouseCoords);
                                        }
                                    }
                                }

                                // Only update role details if not recently manually updated (within last 5s)
                                // This prevents flicker/back-revert when manual select screen updates
                                boolean useBackendRole = (System.currentTimeMillis() - lastManualRoleUpdateTime) > 5000;

                                // Waiting or starting clears the image; an empty backend image
                                // otherwise keeps the previous one.
                                if (p.has("role_image") && useBackendRole) {
                                    String backendImg = (p.get("role_image") != null && !p.get("role_image").isJsonNull()) ? p.get("role_image").getAsString() : "";
                                    // SAFETY: Clear role image if in WAITING or STARTING phase
                                    if ("waiting".equals(newPhase) || "starting".equals(newPhase)) {
                                        newRoleImage = "";
                                    } else if (!backendImg.isEmpty()) {
                                        newRoleImage = backendImg;
                                    }
                                }
                                // Waiting or starting resets the role to "unknown"; an empty or
                                // "unknown" backend role otherwise keeps the previous one.
                                if (p.has("role") && useBackendRole) {
                                    String backendRole = (p.get("role") != null && !p.get("role").isJsonNull()) ? p.get("role").getAsString() : "";
                                    // SAFETY: Clear role if in WAITING or STARTING phase
                                    if ("waiting".equals(newPhase) || "starting".equals(newPhase)) {
                                        newPlayerRole = "unknown";
                                    } else if (backendRole != null && !backendRole.isEmpty() && !backendRole.equals("unknown")) {
                                        newPlayerRole = backendRole;
                                    }
                                }
                                // If not reverting to backend yet, keep the current local ones
                                if (!useBackendRole) {
                                    // During the hold after updateMyRole, the local values are
                                    // restored over anything staged above.
                                    newRoleImage = roleImage;
                                    newPlayerRole = playerRole;
                                }
                                // An absent or null item_id keeps the previous item, so the
                                // backend cannot clear it through this field.
                                if (p.has("item_id") && p.get("item_id") != null && !p.get("item_id").isJsonNull()) newItemId = p.get("item_id").getAsString();
                                newIsAlive = alive;
                                if (p.has("is_mayor")) {
                                    com.google.gson.JsonElement may = p.get("is_mayor");
                                    if (may.isJsonPrimitive()) {
                                        if (may.getAsJsonPrimitive().isBoolean()) newIsMayor = may.getAsBoolean();
                                        else if (may.getAsJsonPrimitive().isNumber()) newIsMayor = may.getAsInt() == 1;
                                    }
                                }
                                // An explicit JSON null clears the partner, while an absent key
                                // keeps the previous one.
                                if (p.has("in_love_with")) {
                                    newInLoveWith = p.get("in_love_with").isJsonNull() ? null : p.get("in_love_with").getAsString();
                                }
                                if (p.has("is_infected")) {
                                    com.google.gson.JsonElement inf = p.get("is_infected");
                                    if (inf.isJsonPrimitive()) {
                                        if (inf.getAsJsonPrimitive().isBoolean()) newIsInfected = inf.getAsBoolean();
                                        else if (inf.getAsJsonPrimitive().isNumber()) newIsInfected = inf.getAsInt() == 1;
                                    }
                                }
                                if (p.has("wolf_claw_used")) {
                                    com.google.gson.JsonElement wc = p.get("wolf_claw_used");
                                    if (wc.isJsonPrimitive()) {
                                        // Written straight to the field rather than staged, so it
                                        // changes even if the snapshot is not rebuilt; numbers
                                        // other than 1 give false.
                                        wolfClawUsed = wc.getAsJsonPrimitive().isBoolean() ? wc.getAsBoolean() : (wc.getAsInt() == 1);
                                    }
                                }
                                if (p.has("loup_blanc_claw_last_use")) {
                                    // An explicit null becomes 0, which canUseSolitaryClaw reads
                                    // as never used.
                                    loupBlancClawLastUse = (p.get("loup_blanc_claw_last_use") != null && !p.get("loup_blanc_claw_last_use").isJsonNull())
                                            ? p.get("loup_blanc_claw_last_use").getAsInt() : 0;
                                }
                            }
                            
                            tempPlayers.add(gp);
                        } catch (Exception playerEx) {
                            net.velneza.VelneZaMod.LOGGER.warn("[LoupGarouState] Error parsing player (uuid={}, name={}): {}", uuid, username, playerEx.getMessage());
                        }
                    }
                }
                // An empty or unusable list skips everything below: no snapshot, no death
                // messages, no field promotion. Phase and day still advance after this block.
                if (!tempPlayers.isEmpty()) {
                    List<GamePlayer> alive = new ArrayList<>();
                    String pName = null;
                    // Recomputed from the entries that parsed, so an entry dropped by an exception
                    // no longer counts as found.
                    foundMe = false; // Recomputed from the parsed players below
                    Map<String, GamePlayer> newLookup = new HashMap<>(tempPlayers.size() * 2);
                    for (GamePlayer gp : tempPlayers) {
                        if (gp.isAlive) alive.add(gp);
                        String cleanP = gp.cleanUuid;
                        newLookup.put(cleanP, gp);
                        
                        if (cleanP.equals(currentMyUuid)) {
                            foundMe = true;
                        }
                        // Check for partner
                        if (newInLoveWith != null && cleanP.equals(newInLoveWith.replace("-", "").toLowerCase())) {
                            pName = gp.username;
                        }
                    }

                    // Whether this client was a participant before this parse; used by the
                    // auto-leave check below.
                    boolean wasParticipant = currentSnapshot != null && currentSnapshot.isParticipant();
                    // Published before the side effects and before the fields are updated. It
                    // carries the day count from before this parse, because the incoming value
                    // reaches the field only at the end.
                    currentSnapshot = new GameSnapshot(
                        newGameId != null ? newGameId : currentGameId, status, newPhaseInfo,
                        newPlayerRole, newRoleImage, newItemId, wolfPoints, newIsAlive, newIsMayor,
                        newIsInfected, newInLoveWith, dayCount, newHouseCoords, newHouseName, villageCenter,
                        Collections.unmodifiableList(tempPlayers), foundMe, Collections.unmodifiableList(alive), pName, 
                        winner, finishedAt, Collections.unmodifiableMap(newLookup)
                    );
                    
                    // STABILITY LOGIC: Auto-leave check
                    if (wasParticipant && !foundMe && currentGameId != null) {
                        // Only a client that was a participant and is now missing is removed; a
                        // client never found is left alone. The return skips field promotion and
                        // the phase update, and clearGame runs on the client thread.
                        net.velneza.util.VelneZaDiagnostics.info("[LoupGarouState] Current player not in game players list, auto-leaving.");
                        net.minecraft.class_310 mc = net.minecraft.class_310.method_1551();
                        mc.execute(() -> {
                            clearGame();
                            if (mc.field_1755 instanceof LoupGarouNightActionScreen ||
                                mc.field_1755 instanceof LoupGarouLauncherScreen ||
                                mc.field_1755 instanceof LoupGarouMenuScreen ||
                                mc.field_1755 instanceof LoupGarouDayVoteScreen) {
                                mc.method_1507(null);
                            }
                        });
                        return;
                    }

                    // --- DEATH ANNOUNCEMENTS ---
                    for (GamePlayer gp : tempPlayers) {
                        // Deaths are found by comparing with the previous list; players new to the
                        // list are never announced.
                        GamePlayer prev = prevPlayersMap.get(gp.cleanUuid);
                        if (prev != null && prev.isAlive && !gp.isAlive) {
                            // STRICT GUARD: If it's currently "night", we never print deaths into chat.
                            if (!"night".equals(newPhase)) {
                                boolean isFr = net.velneza.util.LanguageUtil.isFrench();
                                // The display language follows LanguageUtil, and the role name
                                // falls back to "unknown" when the role is null.
                                String roleDisp = getRoleDisplayName(gp.role != null ? gp.role : "unknown", !isFr);
                                String infectedTag = gp.isInfected ? (isFr ? " §c(Infecté)" : " §c(Infected)") : "";
                                String deathMsg = isFr 
                                    ? String.format("§e%s §fest mort. Son rôle était : §a%s%s", gp.username, roleDisp, infectedTag)
                                    : String.format("§e%s §fhas died. Their role was: §a%s%s", gp.username, roleDisp, infectedTag);
                                LoupGarouNarrator.pushMessage(deathMsg, true, "local");
                            }
                        }
                    }

                    // Déclencher l'effet de mort si je viens de mourir
                    if (oldIsAlive && !newIsAlive) {
                        // Déterminer la raison de la mort
                        String deathReason = "normal";
                        
                        // Vérifier si c'était une mort par amour
                        boolean wasInLove = oldInLoveWith != null && !oldInLoveWith.isEmpty() && !oldInLoveWith.equals("none") && !oldInLoveWith.equals("null");
                        // The cause is picked in this order: "amour" when the old partner is now
                        // dead, then "froid" when a frost death was sent locally, then "night"
                        // during night, else "village". The strings "none" and "null" count as no
                        // partner.
                        if (wasInLove) {
                            String partnerCleanUuid = oldInLoveWith.replace("-", "").toLowerCase();
                            GamePlayer partner = newLookup.get(partnerCleanUuid);
                            if (partner != null && !partner.isAlive) {
                                deathReason = "amour";
                            }
                        }
                        
                        // Si pas par amour : mort de froid, de nuit ou par le village
                        if ("normal".equals(deathReason)) {
                            // Check if the frost death was sent locally, or if we are night
                            if (LoupGarouNightBlindness.isDeathSentLocal()) {
                                deathReason = "froid";
                            } else if ("night".equals(newPhase)) {
                                deathReason = "night"; 
                            } else {
                                // C'est le village qui m'a tué pendant la journée
                                deathReason = "village";
                            }
                        }
                        
                        // Fires once per transition, from alive in the old field to dead in the
                        // new entry.
                        net.velneza.loupgarou.LoupGarouHud.triggerMyDeath(deathReason);
                    }

                    // Afficher la révélation si le joueur vient de tomber amoureux
                    boolean startedInLove = (oldInLoveWith == null || oldInLoveWith.isEmpty() || oldInLoveWith.equals("none") || oldInLoveWith.equals("null")) && 
                                          (newInLoveWith != null && !newInLoveWith.isEmpty() && !newInLoveWith.equals("none") && !newInLoveWith.equals("null"));
                    
                    // Fires only on a change from no partner to a partner, so a partner replaced
                    // by another does not trigger it.
                    if (startedInLove) {
                        net.velneza.loupgarou.LoupGarouHud.triggerLoveReveal();
                    }
                    
                    // Afficher la révélation si le joueur vient d'être infecté
                    boolean startedInInfection = !oldIsInfected && newIsInfected;
                    if (startedInInfection) {
                        net.velneza.loupgarou.LoupGarouHud.triggerInfectionReveal();
                    }
                    // Promote local temp variables to class fields
                    playerLookupCached = Collections.unmodifiableMap(newLookup);
                    players = new CopyOnWriteArrayList<>(tempPlayers);
                    isParticipantCached = foundMe;
                    alivePlayersCached = alive;
                    partnerNameCached = pName;
                    roleImage = newRoleImage;
                    playerRole = newPlayerRole;
                    itemId = newItemId;
                    isAlive = newIsAlive;
                    isMayor = newIsMayor;
                    inLoveWith = newInLoveWith;
                    isInfected = newIsInfected;
                    // The position is re-parsed when the coordinates changed, or when none was
                    // cached yet for non-empty coordinates.
                    if (newHouseCoords != null && !newHouseCoords.equals(houseCoords)) {
                        // Coordonnées de maison changées : recalculer la position
                        housePosCached = parseBlockPos(newHouseCoords);
                    } else if (housePosCached == null && newHouseCoords != null && !newHouseCoords.isEmpty()) {
                        // fallback à l'init au premier contact
                        housePosCached = parseBlockPos(newHouseCoords);
                    }
                    houseCoords = newHouseCoords;
                    houseName = newHouseName;
                    // Records the id used for matching in this parse.
                    myCleanUuid = currentMyUuid;
                }
            }
        
            // Stored even when the player list was empty, so phase getters based on this field
            // move on regardless.
            phaseInfo = newPhaseInfo;
            
            // FORCE audio update when true status/phase/subphase changes
            if (!newPhase.equals(oldInfo.phase) || !newSub.equals(oldInfo.subPhase) || statusChanged) {
                // A second sound update when status, phase or sub-phase changed, in addition to
                // the one that runs each parse.
                LoupGarouSoundManager.updateSounds(status, newPhase, newSub);
            }
            
            if (newGameId != null) currentGameId = newGameId;
            boolean phaseChanged = !newPhase.equals(oldInfo.phase);
            boolean subPhaseChanged = !newSub.equals(oldInfo.subPhase);
            boolean roleChanged = !newPlayerRole.equals(oldPlayerRole);
            boolean infectionChanged = (newIsInfected != oldIsInfected);
            boolean inLoveChanged = (newInLoveWith == null) ? (oldInLoveWith != null) : (!newInLoveWith.equals(oldInLoveWith));
            // dayCount may be absent from the response ⇒ incomingDayCount == oldDayCount.
            boolean dayProgression = game.has("day_count") && incomingDayCount != oldDayCount;

            // Any of these changes re-arms the night screen and day vote guards and clears the
            // local death flag for the next phase.
            if (phaseChanged || subPhaseChanged || roleChanged || dayProgression) {
                lastOpenedNightScreen = ""; 
                dayVoteScreenOpened = false;
                net.velneza.loupgarou.LoupGarouNightBlindness.resetDeathSent();
            }
            
            // Set before tryOpenNightActionScreen so its screen key uses the new day. Example: day
            // 3 to 4 turns "3:voyante" into "4:voyante".
            dayCount = incomingDayCount;
            
            // Determine if we need to open the night action screen
            if ("night".equals(newPhase) && isAlive) {
                // Uses the promoted alive field; a player who just died gets no action screen.
                tryOpenNightActionScreen(newSub);
                // Outside the player's own wolf turn, close an open chat screen at night
                if (!"wakeup".equals(newSub)) {
                    // At night, outside wakeup, an open chat screen is closed unless it is this
                    // client's wolf turn or the client is a werewolf admin.
                    if (net.minecraft.class_310.method_1551().field_1755 instanceof net.minecraft.class_408) {
                        // Les admins loup-garou peuvent garder le chat ouvert.
                        boolean isAdminOrGamemaster = isWerewolfAdmin;
                        
                        // The wolf camp test matches isWolf but uses the values staged in this
                        // parse.
                        boolean isWolfCamp = "loup".equals(newPlayerRole) || "loup_blanc".equals(newPlayerRole) || "infect_pere".equals(newPlayerRole) || newIsInfected;
                        boolean isWolfTurn = (isWolfCamp && "loups".equals(newSub)) || ("infect_pere".equals(newSub) && "infect_pere".equals(newPlayerRole));
                        if (!isWolfTurn && !isAdminOrGamemaster) {
                            net.minecraft.class_310.method_1551().execute(() -> net.minecraft.class_310.method_1551().method_1507(null));
                        }
                    }
                }
            }
        } else {
            // Counts only while a game id is set. Ten responses in a row without a game object
            // clear the game, and any response that has one resets the count.
            if (currentGameId != null) {
                missingGameCount++;
                if (missingGameCount >= 10) { 
                    net.velneza.util.VelneZaDiagnostics.info("[LoupGarouState] Game missing for 10 polls, clearing.");
                    clearGame(); 
                }
            }
        }
    }
    

    public static void parseRole(com.google.gson.JsonObject response) {
        // Writes only the fields, never the snapshot. An empty inLoveWith becomes null, meaning no
        // partner.
        if (response.has("role")) playerRole = response.get("role").getAsString();
        if (response.has("role_image")) roleImage = response.get("role_image").getAsString();
        if (response.has("item_id")) itemId = response.get("item_id").getAsString();
        if (response.has("isAlive")) isAlive = response.get("isAlive").getAsBoolean();
        if (response.has("inLoveWith")) {
            inLoveWith = response.get("inLoveWith").getAsString();
            if (inLoveWith.isEmpty()) inLoveWith = null;
        }
    }

    /**
     * A response without "stats" keeps the previous object; otherwise a fresh one replaces it and
     * any missing counter is 0.
     */
    public static void parseStats(com.google.gson.JsonObject response) {
        if (!response.has("stats")) return;
        com.google.gson.JsonObject s = response.getAsJsonObject("stats");
        stats = new PlayerStats();
        if (s.has("games_played")) stats.gamesPlayed = s.get("games_played").getAsInt();
        if (s.has("games_won")) stats.gamesWon = s.get("games_won").getAsInt();
        if (s.has("games_won_village")) stats.gamesWonVillage = s.get("games_won_village").getAsInt();
        if (s.has("games_won_loups")) stats.gamesWonLoups = s.get("games_won_loups").getAsInt();
        if (s.has("times_loup")) stats.timesLoup = s.get("times_loup").getAsInt();
        if (s.has("times_villager")) stats.timesVillager = s.get("times_villager").getAsInt();
        if (s.has("times_voyante")) stats.timesVoyante = s.get("times_voyante").getAsInt();
        if (s.has("times_sorciere")) stats.timesSorciere = s.get("times_sorciere").getAsInt();
        if (s.has("times_chasseur")) stats.timesChasseur = s.get("times_chasseur").getAsInt();
        if (s.has("times_cupidon")) stats.timesCupidon = s.get("times_cupidon").getAsInt();
        if (s.has("times_voleur")) stats.timesVoleur = s.get("times_voleur").getAsInt();
        if (s.has("times_petite_fille")) stats.timesPetiteFille = s.get("times_petite_fille").getAsInt();
        if (s.has("times_loup_blanc")) stats.timesLoupBlanc = s.get("times_loup_blanc").getAsInt();
        if (s.has("times_infect_pere")) stats.timesInfectPere = s.get("times_infect_pere").getAsInt();
        if (s.has("times_renard")) stats.timesRenard = s.get("times_renard").getAsInt();
        if (s.has("times_ancien")) stats.timesAncien = s.get("times_ancien").getAsInt();
        if (s.has("times_corbeau")) stats.timesCorbeau = s.get("times_corbeau").getAsInt();
    }

    public static String getRoleDisplayName(String role, boolean isEnglish) {
        // Null gives "???", and an unlisted role id is returned unchanged, so new roles show their
        // raw id.
        if (role == null) return "???";
        return switch (role) {
            case "loup" -> isEnglish ? "Werewolf" : "Loup-Garou";
            case "loup_blanc" -> isEnglish ? "White Werewolf" : "Loup Blanc";
            case "villager", "villageois" -> isEnglish ? "Villager" : "Villageois";
            case "voyante" -> isEnglish ? "Seer" : "Voyante";
            case "sorciere" -> isEnglish ? "Witch" : "Sorcière";
            case "chasseur" -> isEnglish ? "Hunter" : "Chasseur";
            case "cupidon" -> isEnglish ? "Cupid" : "Cupidon";
            case "tireur_de_carte" -> isEnglish ? "Card Dealer" : "Tireur de Carte";
            case "voleur" -> isEnglish ? "Thief" : "Voleur";
            case "petite_fille" -> isEnglish ? "Little Girl" : "Petite Fille";
            case "joueur_flute" -> isEnglish ? "Flute Player" : "Joueur de Flûte";
            case "infect_pere" -> isEnglish ? "Infect Wolf Father" : "Infect Père des Loups";
            case "renard" -> isEnglish ? "Fox" : "Renard";
            case "ancien" -> isEnglish ? "Elder" : "Ancien";
            case "corbeau" -> isEnglish ? "Crow" : "Corbeau";
            case "montreur_ours" -> isEnglish ? "Bear Tamer" : "Montreur d'Ours";
            case "ange" -> isEnglish ? "Angel" : "Ange";
            case "salvateur" -> isEnglish ? "Salvator" : "Salvateur";
            default -> role;
        };
    }

    public static String getRoleColorCode(String role) {
        // A single formatting code character for use after "§", as in the death messages; null and
        // unknown roles give "f".
        if (role == null) return "f";
        return switch (role) {
            case "loup" -> "4";             // Dark Red
            case "loup_blanc" -> "f";       // White
            case "villager", "villageois" -> "a"; // Green
            case "voyante" -> "9";          // Blue
            case "sorciere" -> "5";         // Purple
            case "chasseur" -> "6";         // Gold
            case "cupidon" -> "d";          // Light Purple / Pink
            case "tireur_de_carte" -> "6";  // Gold
            case "voleur" -> "7";           // Gray
            case "petite_fille" -> "e";     // Yellow
            case "joueur_flute" -> "d";     // Pink
            case "infect_pere" -> "4";      // Dark Red
            case "renard" -> "6";           // Gold
            case "ancien" -> "3";           // Dark Aqua
            case "corbeau" -> "d";          // Pink
            case "montreur_ours" -> "6";    // Gold
            case "ange" -> "6";             // Gold
            case "salvateur" -> "9";        // Blue
            default -> "f";
        };
    }

    /** RGB (0xRRGGBB) associated with the role. */
    public static int getRoleColor(String role) {
        // Each role's RGB value matches its letter in getRoleColorCode; null and unknown roles
        // give white.
        if (role == null) return 0xFFFFFF;
        return switch (role) {
            case "loup" -> 0xAA0000;            // Dark red
            case "loup_blanc" -> 0xFFFFFF;      // White
            case "villager", "villageois" -> 0x55FF55; // Green
            case "voyante" -> 0x5555FF;         // Blue
            case "sorciere" -> 0xAA00AA;        // Purple
            case "chasseur" -> 0xFFAA00;        // Gold
            case "cupidon" -> 0xFF55FF;         // Pink
            case "tireur_de_carte" -> 0xFFAA00; // Gold
            case "voleur" -> 0xAAAAAA;          // Gray
            case "petite_fille" -> 0xFFFF55;    // Yellow
            case "joueur_flute" -> 0xFF55FF;    // Pink
            case "infect_pere" -> 0xAA0000;     // Dark red
            case "renard" -> 0xFFAA00;          // Gold
            case "ancien" -> 0x00AAAA;          // Aqua
            case "corbeau" -> 0xFF55FF;         // Pink
            case "montreur_ours" -> 0xFFAA00;   // Gold
            case "ange" -> 0xFFAA00;            // Gold
            case "salvateur" -> 0x5555FF;       // Blue
            default -> 0xFFFFFF;
        };
    }

    /**
     * Null when the backend reported no target in the last parse.
     */
    public static String getCorbeauTargetUuid() { return corbeauTargetUuid; }



    private static void tryOpenNightActionScreen(String nightSubPhase) {
        // A null or empty sub-phase opens nothing and leaves the guard key unchanged.
        if (nightSubPhase == null || nightSubPhase.isEmpty()) return;
        
        // Anti-spam : clé jour:sous-phase
        String screenKey = dayCount + ":" + nightSubPhase;
        // Example: on day 3 the sub-phase "voyante" gives "3:voyante"; later polls with the same
        // key return here, so the screen opens only once.
        if (screenKey.equals(lastOpenedNightScreen)) {
            return;
        }

        // Pas d'écran d'action après la mort
        if (!isAlive) {
            return;
        }

        // Vérifier si le rôle du joueur correspond à l'action nocturne demandée
        // ("loups" n'ouvre pas d'écran)
        boolean shouldOpen = switch (nightSubPhase) {
            // A screen opens only when the sub-phase names this client's own role. "loups" and any
            // unlisted sub-phase never open one.
            case "voleur" -> "voleur".equals(playerRole);
            case "cupidon" -> "cupidon".equals(playerRole);
            case "tireur_de_carte" -> "tireur_de_carte".equals(playerRole);
            case "joueur_flute" -> "joueur_flute".equals(playerRole);
            case "corbeau" -> "corbeau".equals(playerRole);
            case "renard" -> "renard".equals(playerRole);
            case "loups" -> false;
            case "voyante" -> "voyante".equals(playerRole);
            case "infect_pere" -> "infect_pere".equals(playerRole);
            case "sorciere" -> "sorciere".equals(playerRole);
            default -> false;
        };

        if (shouldOpen) {
            // The key is recorded only when a screen actually opens. The role is captured first so
            // the screen gets the role current at this moment.
            lastOpenedNightScreen = screenKey;
            final String role = playerRole;
            // Run on main thread
            net.minecraft.class_310.method_1551().execute(() -> {
                net.minecraft.class_310.method_1551().method_1507(new LoupGarouNightActionScreen(role));
            });
        }
    }

    private static class_2338 parseBlockPos(String coords) {
        // Splits on commas and truncates each part toward zero. Example: "12.7,64,-3.9" gives (12,
        // 64, -3). Parts beyond the third are ignored; fewer than three parts or a non-number give
        // null.
        if (coords == null || coords.isEmpty()) return null;
        try {
            String[] split = coords.split(",");
            if (split.length < 3) return null;
            return new class_2338((int) Double.parseDouble(split[0]), (int) Double.parseDouble(split[1]), (int) Double.parseDouble(split[2]));
        } catch (Exception e) {
            return null;
        }
    }
}
