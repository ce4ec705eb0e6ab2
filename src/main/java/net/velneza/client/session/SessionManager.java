/*
 * Keeps one client-wide session with the backend. It tracks whether the player is validated,
 * whether progression is allowed, the session key, and the current instance as a type plus number,
 * read from tab-list text and the dimension identifier. tick runs repeatedly: it follows world
 * changes, passes tab-list readings through a 750 ms debouncer, and calls sync under cooldowns
 * when a feature needs the session. startSessionSync sends a BackendSync request, and its
 * callbacks write the shared static state; a generation counter under SESSION_SYNC_LOCK voids
 * results of superseded syncs. reset wipes everything.
 */
package net.velneza.client.session;

import java.text.Normalizer;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CompletableFuture;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.velneza.arena.AuthoritativeBattleClient;
import net.velneza.auction.AuctionManager;
import net.velneza.backpack.BackpackDataManager;
import net.velneza.client.onyx.OnyxAccessPolicy;
import net.velneza.client.phone.PhoneDataManager;
import net.velneza.client.phone.QuestManager;
import net.velneza.client.phone.social.PhoneSocialClient;
import net.velneza.client.phone.util.PhoneTextureManager;
import net.velneza.client.progression.OnyxProgressionStore;
import net.velneza.client.quest.EphemeralActivityTracker;
import net.velneza.community.CommunityCache;
import net.velneza.dressing.DressingCategoryPolicy;
import net.velneza.dressing.gui.DressingScreen;
import net.velneza.loupgarou.LoupGarouState;
import net.velneza.network.BackendSync;
import net.velneza.npc.NpcAnimationManager;
import net.velneza.npc.NpcRenderer;
import net.velneza.npc.PlayerVisibilityManager;
import net.velneza.pokemap.PokeMapClient;
import net.velneza.pokevent.PokeventMainMenuScreen;
import net.velneza.pokevent.PokeventState;
import net.velneza.portalteams.GroupSessionManager;
import net.velneza.portalteams.PortalTeamsDevTool;
import net.velneza.safari.SafariNpcClient;
import net.velneza.speaker.SpeakerPlaybackManager;
import net.velneza.util.VelneZaDiagnostics;
import net.velneza.util.VelneZaTime;
import net.velneza.util.ReconnectCoordinator;
import net.velneza.world.WorldObjectRenderer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Every field and method is static, so all callers share one session and one instance context.
 */
public class SessionManager {
        private static final Logger LOGGER = LoggerFactory.getLogger("SessionManager");
        /**
         * Used with find(), so the phrase may sit inside longer text; group 1 holds the digits,
         * for example "Wild Channel 3" gives 3.
         */
        private static final Pattern WILD_PATTERN = Pattern.compile("Wild Channel (\\d+)", Pattern.CASE_INSENSITIVE);
        private static final Pattern SPAWN_PATTERN = Pattern.compile("Spawn World (\\d+)", Pattern.CASE_INSENSITIVE);
        /**
         * Matched with matches() against the whole cleaned name: at least one character,
         * whitespace, "Community", whitespace, then "Server" or "Sever". "Kanto Community Server"
         * matches, while a bare "Community Server" does not, because nothing precedes the
         * whitespace before "Community".
         */
        private static final Pattern COMMUNITY_SERVER_PATTERN =
                        Pattern.compile("^.+\\s+Community\\s+Se(?:rv|v)er$", Pattern.CASE_INSENSITIVE);
        /**
         * Group 1 is the keyword and group 2 the number, with an optional qualifier word and "#"
         * before the digits. parseInstance has already turned "#" into a space, so "Raid Zone #12"
         * arrives as "Raid Zone 12" and yields Raid and 12.
         */
        private static final Pattern NUMBERED_INSTANCE_PATTERN =
                        Pattern.compile("\\b(Wild|Spawn|Safari|Safarie|Hideout|Raid|Dungeon|Donjon|Portal|Portail|PortalFarm)(?:\\s+(?:Channel|World|Instance|Zone))?\\s+#?(\\d+)\\b",
                                        Pattern.CASE_INSENSITIVE);

        /**
         * Raw flag from the last sync response. isValidated also requires an official connection,
         * so readers should go through that method rather than this field.
         */
        private static volatile boolean validated = false;
        /**
         * Set only when the response allows it, the request was flagged as on the official server,
         * and the response validated the session; error callbacks other than backoff clear it.
         */
        private static volatile boolean progressionAllowed = false;
        private static volatile boolean devMode = false;
        /**
         * The same value is copied into PhoneDataManager's state as securitySecret by the success
         * callback.
         */
        private static volatile String sessionKey = null;
        private static volatile String authenticatedPlayerUuid = null;
        /**
         * Empty string rather than null when the backend sends no proof, so readers need no null
         * check.
         */
        private static volatile String questObservationProof = "";
        /**
         * Highest quest revision seen this session; only a strictly larger response value triggers
         * a quest refresh, and reset returns it to 0.
         */
        private static volatile long questRevision = 0L;
        /**
         * Guards the claim and release of a sync: syncInProgress, activeSessionSync and
         * sessionSyncGeneration change together under it.
         */
        private static final Object SESSION_SYNC_LOCK = new Object();
        /**
         * Future of the sync in flight. Concurrent callers of startSessionSync get this same
         * future instead of sending a second request.
         */
        private static volatile CompletableFuture<Boolean> activeSessionSync;
        /**
         * Bumped by every started sync and by reset, and only read or written under
         * SESSION_SYNC_LOCK. Each callback compares its captured value to the current one and
         * drops its result on mismatch.
         */
        private static long sessionSyncGeneration;
        /**
         * Monotonic deadline before which startSessionSync sends nothing; 0 means no backoff. The
         * error callback sets it, and a successful response clears it.
         */
        private static volatile long sessionSyncBackoffUntil;

        /**
         * Monotonic time of the last sync start or scheduled retry; 0 means none. It drives the
         * 3-second debounce in startSessionSync and the periodic cooldowns in tick.
         */
        private static long lastSyncTime = 0;
        /**
         * Set only when the debouncer confirms a tab-list instance change, which pauses further
         * tab-list checks for 5 seconds afterwards.
         */
        private static long lastInstanceSyncTime = 0;
        /**
         * Cooldowns in milliseconds: 45 s normally, 30 s while presence matters, and a 4-minute
         * maintenance heartbeat for a validated session.
         */
        private static final long SYNC_COOLDOWN = 45000;
        private static final long PRESENCE_SYNC_COOLDOWN = 30000;
        private static final long SESSION_MAINTENANCE_INTERVAL = 240000;
        /**
         * True from the moment a sync is claimed until finishSessionSync or reset releases it.
         * tick reads it without the lock to avoid queuing work.
         */
        private static volatile boolean syncInProgress = false;

        /**
         * Selects the warning text in showWarning; the error callback forces "CONNECTION_FAILED"
         * for failures that are not a backoff.
         */
        private static volatile String failureReason = null;
        private static volatile String requiredVersion = null;
        /**
         * Shown in the wrong-version warning. Each response replaces it with its own value, or
         * with the fallback "VelneZa" when it has none.
         */
        private static volatile String modName = "VelneZa : Werewolf Beta";
        /**
         * Sent as request.version in every sync request.
         */
        private static final String MOD_VERSION = "0.6.3";

        /**
         * Validation state after the previous response, kept so a warning is shown only when the
         * session goes from validated to not validated.
         */
        private static volatile boolean lastValidatedState = false;
        /**
         * When true, tick always wants a sync and uses the shorter 30 s cooldown. It is only set
         * when progression is allowed.
         */
        private static volatile boolean presenceHeartbeatRequired = false;
        private static volatile String currentInstanceType = null;
        private static volatile Integer currentInstanceNumber = null;
        /**
         * Monotonic deadline for one extra sync about 20.5 s after entering a safari instance; 0
         * means no sync is scheduled.
         */
        private static volatile long safariValidationSyncAtMs = 0;
        /**
         * True between a locally detected context change and the next response or failure.
         * Meanwhile isContextReady is false, while canRenderCachedWorldData can stay true.
         */
        private static volatile boolean contextTransitionPending = false;
        /**
         * Confirms a tab-list instance candidate only after it has held steady for 750 ms, so
         * flickering tab text does not trigger syncs.
         */
        private static final InstanceTransitionDebouncer INSTANCE_TRANSITION_DEBOUNCER =
                        new InstanceTransitionDebouncer();

        /**
         * Last raw instance name that was neither blank nor "Unknown". It is compared with new
         * names to tell community servers apart, and getCurrentInstanceName exposes it.
         */
        private static String lastInstanceName = null;

        /**
         * The fields from here on are per-world bookkeeping; tick resets them whenever the world
         * identifier string changes.
         */
        private static long lastWorldJoinTime = 0;
        private static String lastWorldName = null;
        /**
         * Counts failed syncs only when mc.method_1542() is true. At 3 failures,
         * permanentDisabledInWorld stops automatic syncing.
         */
        private static int failedSyncAttempts = 0;
        private static volatile boolean permanentDisabledInWorld = false;
        private static int warningsShownThisWorld = 0;
        /**
         * Starts at class load time, so the first recovery interval counts from then until reset
         * or a world change restarts it.
         */
        private static long lastRecoveryAttempt = VelneZaTime.monotonicMillis();
        private static final long RECOVERY_INTERVAL = 300000;
        /**
         * Counts syncs actually started in this world, incremented in startSessionSync; while
         * below 3, tick treats a sync as needed.
         */
        private static int initialSyncCountForWorld = 0;
        /**
         * Accepts either spelling in any case; null gives false.
         */
        public static boolean isSafariInstance(String type) {
                return type != null && (type.equalsIgnoreCase("safari") || type.equalsIgnoreCase("safarie"));
        }

        /**
         * Maps a raw type to the canonical lower-case form used in comparisons. Null and the
         * wildcards "tous", "all" and "*" give "", which the change checks read as "no type".
         * Example: " Donjon " becomes "donjon" and then "dungeon".
         */
        public static String normalizeInstanceType(String type) {
                if (type == null) return "";
                String normalized = type.trim().toLowerCase(Locale.ROOT);
                if (normalized.equals("tous") || normalized.equals("all") || normalized.equals("*")) return "";
                if (normalized.equals("safarie")) return "safari";
                if (normalized.equals("donjon")) return "dungeon";
                if (normalized.equals("portail") || normalized.equals("portalfarm")) return "portal";
                return normalized;
        }

        /**
         * Upper-cases the value and turns hyphens and spaces into underscores before comparing, so
         * "community-server" and "Community Sever" both end up matching. Lower-case normalized
         * values work too.
         */
        public static boolean isCommunityServer(String type) {
                if (type == null) return false;
                String normalized = type.trim()
                        .toUpperCase(Locale.ROOT)
                        .replace('-', '_')
                        .replace(' ', '_');
                return "COMMUNITY_SERVER".equals(normalized)
                                || "COMMUNITY_SEVER".equals(normalized)
                                || "COMMUNITYSERVER".equals(normalized);
        }

        /**
         * Builds a comparison key for community server names. Colour codes are stripped before
         * other punctuation so their letter does not survive as a word. Example:
         * "§aKanto-Community Sever!" becomes "Kanto-Community Sever!", then "Kanto Community
         * Sever", then "kanto community sever", and finally "kanto community server".
         */
        public static String cleanCommunityServerName(String raw) {
                if (raw == null) return "";
                String cleaned = Normalizer.normalize(raw, Normalizer.Form.NFC)
                        .replaceAll("§[0-9a-fk-or]", "")
                        .replaceAll("[^\\p{L}\\p{N} ]", " ")
                        .trim()
                        .replaceAll("\\s+", " ")
                        .toLowerCase(Locale.ROOT);
                return cleaned.replaceAll("\\bsever\\b", "server");
        }

        /**
         * Two nulls count as the same server. A single null, a blank value or "Unknown" counts as
         * different, and so does a name that cleans to empty, so "!!!" and "???" are not treated
         * as one server.
         */
        public static boolean isSameCommunityServer(String raw1, String raw2) {
                if (raw1 == null && raw2 == null) return true;
                if (raw1 == null || raw2 == null) return false;
                if (raw1.isBlank() || raw2.isBlank()) return false;
                if (raw1.equalsIgnoreCase("Unknown") || raw2.equalsIgnoreCase("Unknown")) return false;
                String c1 = cleanCommunityServerName(raw1);
                String c2 = cleanCommunityServerName(raw2);
                return !c1.isEmpty() && c1.equals(c2);
        }

        /**
         * An unknown candidate never counts as a change, so a missing tab reading cannot flip the
         * context. A known candidate with no current type always counts. Spelling variants compare
         * equal: "Safarie" against "safari" is no change.
         */
        public static boolean isInstanceTypeChanged(String candidateType, String currentType) {
                String c = normalizeInstanceType(candidateType);
                if (c.isEmpty()) return false;
                String cur = normalizeInstanceType(currentType);
                if (cur.isEmpty()) return true;
                return !c.equalsIgnoreCase(cur);
        }

        /**
         * Decides whether the number differs within the instance context. The raw names are used
         * only when both sides are community servers, since those carry no number in the tab text.
         */
        public static boolean isInstanceNumberChanged(String candidateType, Integer candidateNumber, String currentType, Integer currentNumber, String candidateRawName, String lastRawName) {
                String cType = normalizeInstanceType(candidateType);
                if (cType.isEmpty()) return false;
                String curType = normalizeInstanceType(currentType);
                // Leaving a context that had no type counts only when the new number is non-zero;
                // for example a candidate "Wild" 3 from no type is a change.
                if (curType.isEmpty()) return candidateNumber != null && candidateNumber != 0;
                
                // Real names settle the question first. If either name is missing, the numbers
                // decide, but only when both are non-zero; otherwise the server is treated as
                // unchanged.
                if (isCommunityServer(cType) && isCommunityServer(curType)) {
                        boolean hasValidCandidate = candidateRawName != null && !candidateRawName.isBlank() && !candidateRawName.equalsIgnoreCase("Unknown");
                        boolean hasValidLast = lastRawName != null && !lastRawName.isBlank() && !lastRawName.equalsIgnoreCase("Unknown");
                        if (hasValidCandidate && hasValidLast) {
                                return !isSameCommunityServer(candidateRawName, lastRawName);
                        }
                        if (candidateNumber != null && currentNumber != null && candidateNumber != 0 && currentNumber != 0) {
                                return !candidateNumber.equals(currentNumber);
                        }
                        return false;
                }
                
                // Null and 0 are treated alike, so null against 0 is no change, while Wild 3
                // against a stored null is a change because 3 differs from 0.
                int cand = (candidateNumber == null ? 0 : candidateNumber);
                int cur = (currentNumber == null ? 0 : currentNumber);
                return cand != cur;
        }

        public static String getCurrentInstanceType() {
                return currentInstanceType;
        }

        public static String getSessionKey() {
                return sessionKey;
        }

        public static String getAuthenticatedPlayerUuid() {
                return authenticatedPlayerUuid;
        }

        public static String getQuestObservationProof() {
                return questObservationProof;
        }

        public static Integer getCurrentInstanceNumber() {
                return currentInstanceNumber;
        }

        /**
         * Returns the last accepted raw name, not the parsed type or number.
         */
        public static String getCurrentInstanceName() {
                return lastInstanceName;
        }

        /**
         * Ends the session for a disconnect or restart. The lock section releases any waiter and
         * makes the in-flight callback drop its result, and the rest clears every field and the
         * session data of several client managers.
         */
        public static void reset() {
                synchronized (SESSION_SYNC_LOCK) {
                        // Bumping the generation makes the pending callback's comparison fail, so
                        // a late response cannot bring back validation after reset.
                        sessionSyncGeneration++;
                        if (activeSessionSync != null && !activeSessionSync.isDone()) {
                                // Completing the future with false here releases anyone waiting on
                                // it; the callback's own later complete call then has no effect.
                                activeSessionSync.complete(false);
                        }
                        activeSessionSync = null;
                        syncInProgress = false;
                        sessionSyncBackoffUntil = 0L;
                }
                validated = false;
                progressionAllowed = false;
                devMode = false;
                sessionKey = null;
                authenticatedPlayerUuid = null;
                questObservationProof = "";
                VelneZaTime.resetServerTime();
                questRevision = 0L;
                lastSyncTime = 0;
                lastInstanceSyncTime = 0;
                failureReason = null;
                requiredVersion = null;
                lastValidatedState = false;
                presenceHeartbeatRequired = false;
                currentInstanceType = null;
                currentInstanceNumber = null;
                safariValidationSyncAtMs = 0L;
                contextTransitionPending = false;
                resetInstanceCandidate();
                lastInstanceName = null;
                lastWorldJoinTime = 0;
                lastWorldName = null;
                failedSyncAttempts = 0;
                permanentDisabledInWorld = false;
                warningsShownThisWorld = 0;
                // Set to the current time rather than 0, so the 5-minute recovery interval starts
                // counting from the reset.
                lastRecoveryAttempt = VelneZaTime.monotonicMillis();
                initialSyncCountForWorld = 0;
                PokeMapClient.get().resetSession();
                OnyxProgressionStore.get().resetSession();
                SafariNpcClient.get().reset();
                AuctionManager.clear();
                OnyxAccessPolicy.clear();
                PhoneDataManager.onDisconnect();
                VelneZaDiagnostics.info("[Session] SessionManager state reset successfully.");
        }

        /**
         * Per-tick driver. It returns early without a world or player, follows world changes,
         * honours the singleplayer disable, checks the tab list for instance changes, and finally
         * decides whether a periodic sync is needed and due.
         */
        public static void tick() {
                net.minecraft.class_310 mc = net.minecraft.class_310.method_1551();
                
                // If not in-game or not connected, clear world tracking back to reset state
                if (mc.field_1687 == null || mc.field_1724 == null) {
                        // Clearing the world name makes the next world seen count as a first load,
                        // which skips the immediate world-change sync.
                        lastWorldName = null;
                        return;
                }

                long now = VelneZaTime.monotonicMillis();

                // Track world change for delayed join
                String currentWorld = mc.field_1687.method_27983().method_29177().toString();
                // The world identifier string changed, so all per-world counters and the instance
                // context start over, including the debouncer and the tab-list tool's state.
                if (!currentWorld.equals(lastWorldName)) {
                        boolean isFirstLoad = (lastWorldName == null);
                        lastWorldName = currentWorld;
                        lastWorldJoinTime = now;
                        failedSyncAttempts = 0;
                        permanentDisabledInWorld = false;
                        warningsShownThisWorld = 0;
                        lastRecoveryAttempt = now;
                        initialSyncCountForWorld = 0;
                        lastInstanceName = null;
                        currentInstanceType = null;
                        currentInstanceNumber = null;
                        safariValidationSyncAtMs = 0L;
                        contextTransitionPending = false;
                        resetInstanceCandidate();
                        PortalTeamsDevTool.clear();

                        if (!isFirstLoad) {
                                VelneZaDiagnostics.info("[Session] World changed to {}, synchronizing activity context immediately...", currentWorld);
                                // Zeroing lastSyncTime lets the following sync pass the 3-second
                                // debounce in startSessionSync, which only applies when
                                // lastSyncTime is positive.
                                lastSyncTime = 0;
                                sync();
                        } else {
                                VelneZaDiagnostics.info("[Session] Initial world load to {}, stabilization cooldown active...", currentWorld);
                        }
                }
                // While disabled in this world, only attempt a recovery ping once per recovery interval
                if (permanentDisabledInWorld) {
                        // After 300000 ms (5 minutes) of being disabled, the counter and the flag
                        // are cleared and one sync is tried. The early return below skips the rest
                        // of this tick either way.
                        if (now - lastRecoveryAttempt > RECOVERY_INTERVAL) {
                                lastRecoveryAttempt = now;
                                failedSyncAttempts = 0;
                                permanentDisabledInWorld = false;
                                VelneZaDiagnostics.info("[Session] Attempting recovery ping after permanent disable.");
                                sync();
                        }
                        return;
                }

                // The tab list is read only when no sync is in flight, at least 2 s after joining
                // the world, and at least 5 s after the last confirmed transition. Because
                // lastInstanceSyncTime changes only on confirmation, the check otherwise runs
                // every tick.
                if (!syncInProgress && now - lastWorldJoinTime > 2000 && now - lastInstanceSyncTime > 5000) {
                        PortalTeamsDevTool.updateInstanceFromTabList();
                        String currentTabInstance = PortalTeamsDevTool.getLastInstanceName();
                        if (currentTabInstance != null && !currentTabInstance.equals("Unknown")) {
                                ParsedInstance parsed = parseInstance(currentTabInstance);
                                boolean typeChanged = isInstanceTypeChanged(parsed.type, currentInstanceType);
                                boolean numChanged = isInstanceNumberChanged(parsed.type, parsed.number, currentInstanceType, currentInstanceNumber, currentTabInstance, lastInstanceName);
                                
                                if (typeChanged || numChanged) {
                                        // A change only causes a sync once the same candidate has
                                        // been seen for 750 ms; until then each tick only feeds
                                        // the debouncer.
                                        if (observeStableInstanceCandidate(parsed, currentTabInstance, now)) {
                                                lastInstanceSyncTime = now;
                                                sync();
                                                lastSyncTime = now;
                                        }
                                } else {
                                        // The reading matches the current context again, so any
                                        // half-observed candidate is dropped and must start its
                                        // 750 ms over.
                                        resetInstanceCandidate();
                                }
                        }
                }

                // Only sync automatically if a tracked GUI is open, if cosmetics/backpack items or
                // tracked activities need it, or when a heartbeat is due
                boolean isMenuOpen = false;
                // getName returns the fully qualified name, so package segments such as
                // "portalteams" can match as well as class names.
                if (mc.field_1755 != null) {
                        String className = mc.field_1755.getClass().getName();
                        if (className.contains("LoupGarou") || className.contains("Pokevent") || className.contains("Dressing") || className.contains("Backpack") || className.contains("portalteams") || className.contains("PokeCrypto")) {
                                isMenuOpen = true;
                        }
                }

                // Each probe below is wrapped so that an exception from one manager counts as
                // false and does not stop the tick.
                boolean isPokeCryptoBanker = false;
                try {
                        isPokeCryptoBanker = net.velneza.items.ItemManager.get().isBanker();
                } catch (Exception ignored) {
                }

                boolean hasCosmetics = false;
                try {
                        hasCosmetics = net.velneza.dressing.manager.DressingManager.getInstance().hasAnyCosmeticEquipped();
                } catch (Exception ignored) {
                }

                boolean hasBackpack = false;
                try {
                        hasBackpack = net.velneza.backpack.BackpackDataManager.getInstance().getAll().stream().anyMatch(item -> item.isEquippedCosmetic() || item.getQuantity() > 0);
                } catch (Exception ignored) {
                }

                boolean inWerewolfGame = false;
                try {
                        inWerewolfGame = net.velneza.loupgarou.LoupGarouState.isInGame();
                } catch (Exception ignored) {
                }

                boolean inPokeventGame = false;
                try {
                        inPokeventGame = net.velneza.pokevent.PokeventState.hasJoined;
                } catch (Exception ignored) {
                }

                boolean inPokeventAdmin = false;
                try {
                        inPokeventAdmin = net.velneza.pokevent.PokeventState.isAdmin;
                } catch (Exception ignored) {
                }

                // Substring checks on the lower-cased stored type also catch "portail" and
                // "donjon" spellings in case a server-provided canonical type keeps them.
                String trackedType = currentInstanceType == null
                                ? ""
                                : currentInstanceType.toLowerCase(Locale.ROOT);
                boolean inTrackedQuestInstance = trackedType.contains("hideout")
                                || trackedType.contains("raid")
                                || trackedType.contains("portal")
                                || trackedType.contains("portail")
                                || trackedType.contains("dungeon")
                                || trackedType.contains("donjon")
                                || trackedType.contains("safari");
                boolean hasActivePresenceQuest = QuestManager.hasActiveOnlineTimeQuest();

                // A validated session that has synced at least once gets a heartbeat every 240000
                // ms even when nothing else needs one.
                boolean maintenanceHeartbeatDue = isValidated()
                                && lastSyncTime > 0
                                && now - lastSyncTime >= SESSION_MAINTENANCE_INTERVAL;
                boolean safariValidationDue = isSafariInstance(currentInstanceType)
                                && safariValidationSyncAtMs > 0
                                && now >= safariValidationSyncAtMs;
                // Any one reason suffices; the first three started syncs in each world always
                // count as needed.
                boolean needsSync = (initialSyncCountForWorld < 3)
                                || isMenuOpen
                                || inWerewolfGame
                                || inPokeventGame
                                || inPokeventAdmin
                                || hasCosmetics
                                || hasBackpack
                                || inTrackedQuestInstance
                                || hasActivePresenceQuest
                                || presenceHeartbeatRequired
                                || isPokeCryptoBanker
                                || maintenanceHeartbeatDue
                                || safariValidationDue;

                if (!needsSync) {
                        return;
                }

                // Outside a safari any deadline is dropped. Inside one, the deadline fires once,
                // for example entering at 50000 ms gives a sync at or after 70500 ms. The deadline
                // is cleared even if startSessionSync then skips sending because of backoff or the
                // 3-second debounce.
                if (!isSafariInstance(currentInstanceType)) {
                        safariValidationSyncAtMs = 0;
                } else if (safariValidationSyncAtMs > 0 && now >= safariValidationSyncAtMs && !syncInProgress) {
                        safariValidationSyncAtMs = 0;
                        VelneZaDiagnostics.info("[Session] Safari validation timer reached (20.5s), triggering validation sync.");
                        sync();
                        lastSyncTime = now;
                }

                // Example: with an online-time quest active and the last sync at 100000 ms, the
                // next sync here fires once now exceeds 130000 ms; without any presence reason it
                // waits until after 145000 ms.
                long effectiveSyncCooldown = (hasActivePresenceQuest || presenceHeartbeatRequired || isPokeCryptoBanker)
                                ? PRESENCE_SYNC_COOLDOWN
                                : SYNC_COOLDOWN;
                if (!syncInProgress && (lastSyncTime <= 0 || now - lastSyncTime > effectiveSyncCooldown)) {
                        sync();
                        lastSyncTime = now;
                }
        }

        /**
         * Result of parseInstance. Both fields stay null when nothing is recognized; type is
         * "COMMUNITY_SERVER", "Wild", "Spawn" or a lower-case canonical name, and number is null
         * for generic matches.
         */
        public static class ParsedInstance {
                public String type = null;
                public Integer number = null;
        }

        /**
         * Tries the patterns from most to least specific: community server, then Wild Channel,
         * then Spawn World, then any numbered keyword, then a bare keyword with no number. The
         * first match returns.
         */
        public static ParsedInstance parseInstance(String raw) {
                ParsedInstance res = new ParsedInstance();
                if (raw == null || raw.isEmpty() || raw.equals("Unknown")) return res;

                // Unlike cleanCommunityServerName, this keeps only ASCII letters and digits, so
                // accented letters also become spaces before matching.
                String name = raw.replaceAll("§[0-9a-fk-or]", "").replaceAll("[^a-zA-Z0-9 ]", " ").trim().replaceAll("\\s+", " ");
                // Community servers get no number here; callers fill one in from context or a name
                // hash.
                if (COMMUNITY_SERVER_PATTERN.matcher(name).matches()) {
                        res.type = "COMMUNITY_SERVER";
                        return res;
                }

                Matcher mWild = WILD_PATTERN.matcher(name);
                if (mWild.find()) {
                        res.type = "Wild";
                        res.number = Integer.parseInt(mWild.group(1));
                        return res;
                }

                Matcher mSpawn = SPAWN_PATTERN.matcher(name);
                if (mSpawn.find()) {
                        res.type = "Spawn";
                        res.number = Integer.parseInt(mSpawn.group(1));
                        return res;
                }

                // Spelling variants are folded to canonical types. Example: "Portail #7" is
                // cleaned to "Portail 7", giving "portal" with number 7.
                Matcher numbered = NUMBERED_INSTANCE_PATTERN.matcher(name);
                if (numbered.find()) {
                        String type = numbered.group(1).toLowerCase(Locale.ROOT);
                        if (type.equals("safarie")) type = "safari";
                        if (type.equals("donjon")) type = "dungeon";
                        if (type.equals("portail") || type.equals("portalfarm")) type = "portal";
                        res.type = switch (type) {
                                case "wild" -> "Wild";
                                case "spawn" -> "Spawn";
                                default -> type;
                        };
                        res.number = Integer.parseInt(numbered.group(2));
                        return res;
                }

                // Last resort: a keyword found anywhere gives a type with no number. The order
                // decides ties, so a name containing both "safari" and "dungeon" is parsed as
                // dungeon.
                if (name.toLowerCase().contains("dungeon")) res.type = "dungeon";
                else if (name.toLowerCase().contains("safari")) res.type = "safari";
                else if (name.toLowerCase().contains("hideout")) res.type = "hideout";
                else if (name.toLowerCase().contains("raid")) res.type = "raid";
                else if (name.toLowerCase().contains("portal") || name.toLowerCase().contains("portail")) res.type = "portal";
                else if (name.toLowerCase().contains("spawn")) res.type = "Spawn";
                else if (name.toLowerCase().contains("wild")) res.type = "Wild";

                return res;
        }

        /**
         * String.valueOf turns null into "null", which matches neither case, so null gives false.
         * "wild" and "community server" both give true.
         */
        public static boolean isWildEquivalent(String type) {
                String value = String.valueOf(type).trim().toUpperCase(Locale.ROOT)
                                .replace('-', '_')
                                .replace(' ', '_');
                return "WILD".equals(value) || isCommunityServer(value);
        }

        /**
         * Fills the request's instance fields. The dimension identifier outranks the tab text, and
         * a community server with no number keeps the current number while it is the same server
         * as lastInstanceName.
         */
        private static void parseInstance(String raw, BackendSync.SessionSyncRequest req) {
                ParsedInstance parsed = parseInstance(raw);
                if (isCommunityServer(parsed.type)
                                && parsed.number == null
                                && isCommunityServer(currentInstanceType)
                                && isSameCommunityServer(raw, lastInstanceName)) {
                        parsed.number = currentInstanceNumber;
                }

                // When the dimension identifier names an instance kind, it becomes the type; a
                // number read from the tab is kept only if the tab gave that same type.
                String dimensionType = currentDimensionInstanceType();
                if (dimensionType != null) {
                        boolean tabMatchesDimension = parsed.type != null
                                        && dimensionType.equalsIgnoreCase(parsed.type);
                        if (!tabMatchesDimension) {
                                parsed.number = null;
                        }
                        parsed.type = dimensionType;
                        // With no number yet, the request's instance name is parsed again, and its
                        // number is accepted only when its type equals the dimension type.
                        if (parsed.number == null && req.instance_name != null) {
                                ParsedInstance numbered = parseInstance(req.instance_name);
                                if (dimensionType.equalsIgnoreCase(numbered.type)) {
                                        parsed.number = numbered.number;
                                }
                        }
                        // If the tab disagreed with the dimension or no usable name exists, the
                        // name sent becomes "Dimension " plus the identifier. Example: a dungeon
                        // dimension with "Wild Channel 2" on the tab is sent as type dungeon, no
                        // number, and that dimension name.
                        if (!tabMatchesDimension || req.instance_name == null || req.instance_name.isBlank()
                                        || req.instance_name.equalsIgnoreCase("Unknown")) {
                                net.minecraft.class_310 mc = net.minecraft.class_310.method_1551();
                                if (mc.field_1687 != null) {
                                        req.instance_name = "Dimension " + mc.field_1687.method_27983().method_29177();
                                }
                        }
                }

                req.instance_type = parsed.type;
                req.instance_number = parsed.number;
                
                if (parsed.type != null) {
                        if (parsed.number != null) {
                                VelneZaDiagnostics.info("Instance Detected: {} #{}", parsed.type, parsed.number);
                        } else {
                                VelneZaDiagnostics.info("Instance Detected: {} (Generic)", parsed.type);
                        }
                }
        }

        /**
         * Maps the dimension identifier to a type by substring, in a fixed order; the first hit
         * wins, so an identifier containing both "safari" and "raid" maps to safari. It returns
         * null when no keyword matches or mc.field_1687 is null.
         */
        private static String currentDimensionInstanceType() {
                net.minecraft.class_310 mc = net.minecraft.class_310.method_1551();
                if (mc.field_1687 == null) return null;
                String id = mc.field_1687.method_27983().method_29177().toString().toLowerCase(Locale.ROOT);
                if (id.equals("hideouts:hideouts") || id.contains("hideout")) return "hideout";
                if (id.equals("dungeons:dungeons") || id.contains("dungeon") || id.contains("donjon")) return "dungeon";
                if (id.contains("safari")) return "safari";
                if (id.contains("raid")) return "raid";
                if (id.contains("portal") || id.contains("portail")) return "portal";
                return null;
        }

        /**
         * Dev mode still needs an official connection, so neither flag alone validates a session
         * elsewhere.
         */
        public static boolean isValidated() {
                net.minecraft.class_310 mc = net.minecraft.class_310.method_1551();
                return OfficialServerPolicy.isOfficialConnection(mc) && (validated || devMode);
        }

        /**
         * Requires every condition of isValidated as well as the progression flag and a non-blank
         * session key.
         */
        public static boolean isProgressionAllowed() {
                net.minecraft.class_310 mc = net.minecraft.class_310.method_1551();
                return progressionAllowed
                                && OfficialServerPolicy.isOfficialConnection(mc)
                                && (validated || devMode)
                                && sessionKey != null
                                && !sessionKey.isBlank();
        }

        public static boolean isDevMode() {
                return devMode;
        }

        /**
         * True when the session is validated, or while a context transition is pending
         * and a session key is still held.
         */
        public static boolean canRenderCachedWorldData() {
                // During a pending transition, the session key stands in for validated, because
                // startSessionSync clears validated as soon as it detects a context change.
                return isValidated()
                                || (contextTransitionPending && sessionKey != null && !sessionKey.isBlank());
        }

        /** True only after the authenticated context has been canonically resolved. */
        public static boolean isContextReady() {
                return isValidated() && !contextTransitionPending;
        }

        /**
         * Community servers have no number, so the cleaned name's hash code stands in for one;
         * moving between two differently named community servers then produces a new candidate.
         * The debouncer needs 750 ms of the same pair.
         */
        private static boolean observeStableInstanceCandidate(ParsedInstance parsed, String rawName, long now) {
                String type = parsed == null ? null : parsed.type;
                Integer num = parsed == null ? null : parsed.number;
                if (isCommunityServer(type) && rawName != null) {
                        num = cleanCommunityServerName(rawName).hashCode();
                }
                return INSTANCE_TRANSITION_DEBOUNCER.observe(type, num, now, 750L);
        }

        /**
         * Passes no raw name, so a community server candidate keeps its parsed null number.
         */
        private static boolean observeStableInstanceCandidate(ParsedInstance parsed, long now) {
                return observeStableInstanceCandidate(parsed, null, now);
        }

        private static void resetInstanceCandidate() {
                INSTANCE_TRANSITION_DEBOUNCER.reset();
        }

        /**
         * Returns the same answer as isValidated and shows a rate-limited chat warning when that
         * answer is false.
         */
        public static boolean checkAndWarn() {
                if (!isValidated()) {
                        showWarning();
                        return false;
                }
                return true;
        }

        /**
         * The counter rises before the field check, so attempts made while mc.field_1705 is null
         * still use up one of the 3 warnings allowed per world.
         */
        private static void showWarning() {
                // Limit to 3 warnings per world join
                if (warningsShownThisWorld >= 3) return;
                warningsShownThisWorld++;

                // Show a warning in the chat (limited to 3 times)
                net.minecraft.class_310 mc = net.minecraft.class_310.method_1551();
                if (mc.field_1705 != null) {
                        // French text is chosen when the string from
                        // mc.method_1526().method_4669() starts with "fr"; a null string selects
                        // English.
                        boolean isFrench = mc.method_1526().method_4669() != null && mc.method_1526().method_4669().startsWith("fr");
                        String message;

                        // The text is chosen by failureReason; null or any unlisted reason falls
                        // through to the last, generic message.
                        if ("WRONG_VERSION".equals(failureReason)) {
                                message = isFrench ? 
                                        "§c[Onyx League-Way] §7Mod désactivé. La version §6" + modName + " " + (requiredVersion != null ? requiredVersion : "") + " §7est disponible ! Veuillez mettre votre mod à jour." :
                                        "§c[Onyx League-Way] §7Mod disabled. Version §6" + modName + " " + (requiredVersion != null ? requiredVersion : "") + " §7is available! Please update your mod.";
                        } else if ("CONNECTION_FAILED".equals(failureReason)) {
                                message = isFrench ? 
                                        "§c[Onyx League-Way] §7Connexion impossible au serveur d'authentification. Veuillez vérifier le statut des serveurs sur Discord." :
                                        "§c[Onyx League-Way] §7Unable to connect to the authentication server. Please check the server status on Discord.";
                        } else if ("UNAUTHORIZED_ACCESS".equals(failureReason)) {
                                message = isFrench ? 
                                        "§c[Onyx League-Way] §7Accès non autorisé. Veuillez vous connecter avec un compte Premium non cracké sur le serveur officiel." :
                                        "§c[Onyx League-Way] §7Unauthorized access. Please connect with a Premium account on the official server.";
                        } else {
                                message = isFrench ? 
                                        "§c[Onyx League-Way] §7Mod désactivé. Veuillez vous connecter sur §bCobblemon Academy 2.0 §7pour pouvoir profiter du mod !" :
                                        "§c[Onyx League-Way] §7Mod disabled. Please connect to §bCobblemon Academy 2.0 §7to enjoy the mod!";
                        }
                        mc.field_1705.method_1743().method_1812(net.minecraft.class_2561.method_43470(message));
                }
        }

        /**
         * Non-forced sync: subject to the 3-second debounce, and during backoff it reports the
         * current validation instead of false.
         */
        public static CompletableFuture<Boolean> sync() {
                return startSessionSync(false);
        }

        /**
         * Claims the sync slot under the lock, builds the request and compares it with the stored
         * context. On a change it clears the caches before sending, then sends asynchronously.
         * Exactly one callback later writes the state and completes the returned future through
         * finishSessionSync.
         */
        private static CompletableFuture<Boolean> startSessionSync(boolean force) {
                long now = VelneZaTime.monotonicMillis();
                net.minecraft.class_310 mc = net.minecraft.class_310.method_1551();
                // With no player nothing is claimed or changed, and the caller gets false at once.
                if (mc.field_1724 == null) {
                        return CompletableFuture.completedFuture(false);
                }

                // Captured before any change so the error path can restore it and the success path
                // can tell a first validation from a heartbeat.
                boolean validatedBeforeRequest = validated;
                long generation;
                CompletableFuture<Boolean> syncFuture;
                synchronized (SESSION_SYNC_LOCK) {
                        // Joining the running sync keeps one request in flight; the caller shares
                        // its result.
                        if (syncInProgress && activeSessionSync != null) {
                                return activeSessionSync;
                        }
                        if (now < sessionSyncBackoffUntil) {
                                // Forced callers are told false during backoff, while others get
                                // the current validation state.
                                return CompletableFuture.completedFuture(force ? false : isValidated());
                        }
                        // Non-forced calls within 3000 ms of the last start return the current
                        // state; a zero lastSyncTime bypasses this.
                        if (!force && lastSyncTime > 0 && now - lastSyncTime < 3000) {
                                return CompletableFuture.completedFuture(isValidated());
                        }
                        // Claiming the slot: the new generation invalidates any older callback,
                        // and lastSyncTime marks this start for the debounce and cooldowns.
                        syncInProgress = true;
                        lastSyncTime = now;
                        initialSyncCountForWorld++;
                        generation = ++sessionSyncGeneration;
                        syncFuture = new CompletableFuture<>();
                        activeSessionSync = syncFuture;
                }
                BackendSync.SessionSyncRequest request = new BackendSync.SessionSyncRequest();
                // The UUID is sent without dashes and in lower case; the same string is later
                // stored as authenticatedPlayerUuid and passed to the managers.
                request.uuid = mc.field_1724.method_5667().toString().replace("-", "").toLowerCase();
                request.username = mc.field_1724.method_5477().getString();
                request.version = MOD_VERSION;
                request.dimension = mc.field_1687 == null ? "minecraft:overworld" : mc.field_1687.method_27983().method_29177().toString();
                
                // Instance detection via PortalTeamsDevTool
                String instanceTypeBeforeRequest = currentInstanceType;
                Integer instanceNumberBeforeRequest = currentInstanceNumber;
                String rawInstance = PortalTeamsDevTool.getLastInstanceName();
                request.instance_name = rawInstance;
                request.player_count = PortalTeamsDevTool.getTrainerCount();

                parseInstance(rawInstance, request);
                // If neither the tab nor the dimension identified anything, the stored context is
                // resent, with the last good name when the current one is missing.
                if (request.instance_type == null && currentInstanceType != null) {
                        request.instance_type = currentInstanceType;
                        request.instance_number = currentInstanceNumber;
                        if (request.instance_name == null || request.instance_name.isBlank() || request.instance_name.equalsIgnoreCase("Unknown")) {
                                request.instance_name = lastInstanceName;
                        }
                }

                boolean typeChanged = isInstanceTypeChanged(request.instance_type, currentInstanceType);
                boolean numChanged = isInstanceNumberChanged(request.instance_type, request.instance_number, currentInstanceType, currentInstanceNumber, request.instance_name, lastInstanceName);

                if (typeChanged || numChanged) {
                        // Context changed — immediate reset + cache clear

                        validated = false;
                        contextTransitionPending = true;

                        boolean wasSafari = isSafariInstance(currentInstanceType);
                        boolean isSafari = isSafariInstance(request.instance_type);

                        currentInstanceType = request.instance_type;
                        currentInstanceNumber = request.instance_number;

                        // A safari check is scheduled when entering a safari or switching safari
                        // number, for example entering at 50000 ms gives 70500 ms. A repeat sync
                        // inside the same safari leaves any pending deadline alone.
                        if (isSafari && (!wasSafari || numChanged)) {
                                safariValidationSyncAtMs = now + 20500;
                                VelneZaDiagnostics.info("[Session] Transitioned into Safari, validation sync scheduled at +20.5s");
                        } else if (!isSafari) {
                                safariValidationSyncAtMs = 0;
                        }

                        // Caches tied to the old context are cleared before the request goes out,
                        // so data from the previous instance is not shown while waiting.
                        net.velneza.npc.NpcAnimationManager.clearState();
                        net.velneza.auction.AuctionManager.clear();
                        net.velneza.npc.NpcCache.beginContextTransition();
                        net.velneza.world.WorldObjectCache.beginContextTransition();
                        net.velneza.npc.NpcRenderer.forceCacheRefresh();
                        net.velneza.world.WorldObjectRenderer.forceLocalCacheRefresh();
                        CommunityCache.clear();
                        DressingScreen.clear();
                        LoupGarouState.clearGame();
                        PokeventState.clear();
                        PhoneTextureManager.clearCache();
                        net.velneza.cheezy.CheezySpeakerLiveClient.onTransportLost();
                        PokeventMainMenuScreen.clearCache();
                        BackpackDataManager.getInstance().reset();
                        net.velneza.npc.NpcRenderer.clearRendererCache();
                } 
                
                // Updated only after both change checks above have used the previous name, and
                // only with a meaningful name.
                if (request.instance_name != null && !request.instance_name.isBlank() && !request.instance_name.equalsIgnoreCase("Unknown")) {
                        lastInstanceName = request.instance_name;
                }
                
                request.is_cracked = mc.method_1548().method_35718() == net.minecraft.class_320.class_321.field_1990;
                request.is_on_server = OfficialServerPolicy.isOfficialConnection(mc);
                request.connection_kind = OfficialServerPolicy.connectionKind(mc);
                // The send and receive nanoTime pair brackets the round trip for
                // VelneZaTime.observeServerTime.
                long clockProbeSentNano = System.nanoTime();

                BackendSync.syncSessionAsync(request, response -> {
                        long clockProbeReceivedNano = System.nanoTime();
                        // A response for a superseded generation only completes its own future
                        // with false and changes nothing else.
                        synchronized (SESSION_SYNC_LOCK) {
                            if (generation != sessionSyncGeneration) {
                                syncFuture.complete(false);
                                return;
                            }
                        }
                        if (response != null && response.server_time_ms > 0) {
                            VelneZaTime.observeServerTime(
                                    response.server_time_ms,
                                    clockProbeSentNano,
                                    clockProbeReceivedNano);
                        }
                        validated = response.validated;
                        // Boolean.TRUE.equals treats a missing value as false; progression also
                        // needs the request flagged as on the official server and a validated
                        // response.
                        progressionAllowed =
                                Boolean.TRUE.equals(response.progression_allowed)
                                        && request.is_on_server
                                        && response.validated;
                        // Compared against the context as possibly already updated by the local
                        // check above, so these flags only report changes the server adds.
                        boolean serverTypeChanged = response.canonical_instance_type != null && !response.canonical_instance_type.isBlank() && isInstanceTypeChanged(response.canonical_instance_type, currentInstanceType);
                        boolean serverNumChanged = response.canonical_instance_type != null && !response.canonical_instance_type.isBlank() && isInstanceNumberChanged(response.canonical_instance_type, response.canonical_instance_number, currentInstanceType, currentInstanceNumber, request.instance_name, lastInstanceName);
                        boolean serverContextChanged = serverTypeChanged || serverNumChanged;

                        // A non-blank canonical type from the backend replaces the locally
                        // detected type and number.
                        if (response.canonical_instance_type != null && !response.canonical_instance_type.isBlank()) {
                                boolean wasSafari = isSafariInstance(currentInstanceType);
                                boolean isSafari = isSafariInstance(response.canonical_instance_type);

                                currentInstanceType = response.canonical_instance_type;
                                currentInstanceNumber = response.canonical_instance_number;

                                if (isSafari && (!wasSafari || serverNumChanged)) {
                                        // An existing deadline is kept, so a locally scheduled
                                        // safari check is not pushed further away.
                                        if (safariValidationSyncAtMs == 0) {
                                                safariValidationSyncAtMs = VelneZaTime.monotonicMillis() + 20500;
                                        }
                                } else if (!isSafari) {
                                        safariValidationSyncAtMs = 0;
                                }
                        }
                        // The response settles the context, so the pending transition and any
                        // half-observed tab candidate end here.
                        contextTransitionPending = false;
                        resetInstanceCandidate();
                        // A missing quest_accounting_ok counts as fine; only an explicit false
                        // requires presence heartbeats.
                        boolean questAccountingFailed =
                                        response.quest_accounting_ok != null && !response.quest_accounting_ok;
                        presenceHeartbeatRequired =
                                        progressionAllowed
                                                && (response.presence_heartbeat_required
                                                                || questAccountingFailed);
                        // A successful answer ends any backoff left from earlier failures.
                        sessionSyncBackoffUntil = 0;
                        devMode = response.is_dev_mode;
                        sessionKey = response.session_key;
                        // Set only together with allowed progression and a non-blank key;
                        // otherwise it is null.
                        authenticatedPlayerUuid =
                                        progressionAllowed
                                                        && response.session_key != null
                                                        && !response.session_key.isBlank()
                                                        ? request.uuid
                                                        : null;
                        questObservationProof =
                                        response.quest_observation_proof == null
                                                        ? ""
                                                        : response.quest_observation_proof;
                        // An empty secret is written when no key arrives, so the phone state never
                        // keeps a key from an earlier response.
                        if (response.session_key != null && !response.session_key.isEmpty()) {
                                PhoneDataManager.ensureAccount(request.uuid);
                                PhoneDataManager.getState().securitySecret = response.session_key;
                        } else {
                                PhoneDataManager.getState().securitySecret = "";
                        }

                        // Update failure info
                        failureReason = response.failure_reason;
                        requiredVersion = response.required_version;
                        // Falls back to "VelneZa" rather than keeping the previous name.
                        modName = response.mod_name != null ? response.mod_name : "VelneZa";

                        // The updates are copied before being handed to mc.execute, so the
                        // deferred task does not depend on the response's list.
                        if (response.quest_updates != null && !response.quest_updates.isEmpty()) {
                                List<BackendSync.EphemeralQuestUpdate> questUpdates =
                                                List.copyOf(response.quest_updates);
                                mc.execute(() ->
                                        QuestManager.applyEphemeralUpdates(
                                                request.uuid, questUpdates));
                        }
                        // Only a higher revision triggers a refresh; equal or lower values are
                        // ignored.
                        if (response.quest_revision > questRevision) {
                                questRevision = response.quest_revision;
                                mc.execute(() -> QuestManager.refreshAfterEphemeralEvent(request.uuid));
                        }

                        // The session key is logged only as present or missing.
                        VelneZaDiagnostics.info("[Session] Sync response: playerSessionValidated={}, devMode={}, failureReason={}, requiredVersion={}, sessionKey={}, questAccountingOk={}, presenceHeartbeatRequired={}, instanceType={}, instanceNumber={}", 
                                response.validated, response.is_dev_mode, response.failure_reason, response.required_version, 
                                response.session_key != null ? "PRESENT" : "NULL",
                                response.quest_accounting_ok, presenceHeartbeatRequired,
                                currentInstanceType, currentInstanceNumber);

                        // Start visibility fetcher
                        PlayerVisibilityManager.fetch(request.uuid);

                        boolean currentState = isValidated();
                        if (!currentState) {
                                // A failed validation counts only under the mc.method_1542()
                                // check; the third failure sets the disable flag that makes tick
                                // stop syncing until the recovery interval passes.
                                if (mc.method_1542()) { // Singleplayer
                                        failedSyncAttempts++;
                                        if (failedSyncAttempts >= 3) {
                                                permanentDisabledInWorld = true;
                                                lastRecoveryAttempt = VelneZaTime.monotonicMillis();
                                                VelneZaDiagnostics.info("[Session] VelneZa disabled after 3 failed attempts in singleplayer world. No further network calls will be made.");
                                        }
                                }
                        } else {
                                // Success resets the failure count and queues the post-validation
                                // work on the client thread with mc.execute.
                                failedSyncAttempts = 0; // Reset on success
                                mc.execute(EphemeralActivityTracker::onSessionValidated);
                                mc.execute(net.velneza.arena.StructureNoteDiscoveryClient::sync);

                                // Only force a full context refresh when the context truly changed;
                                // plain heartbeats only refresh when the session was not validated before.
                                mc.execute(() -> {
                                        ReconnectCoordinator.onSessionValidated(request.uuid);
                                        GroupSessionManager.get().refresh();
                                        AuthoritativeBattleClient.get().onSessionValidated();
                                        net.velneza.arena.StructureAttemptRecovery.onSessionValidated();
                                        PhoneSocialClient.get().onSessionValidated();
                                        net.velneza.client.tickets.SupportTicketClient.onSessionValidated();
                                        OnyxAccessPolicy.refresh(null, null);
                                        DressingCategoryPolicy.refresh(null, null);
                                        // Init le cache de la communauté pour le joueur local
                                        net.velneza.community.CommunityManager.get().init(request.uuid);
                                        // A context change, local or from the server, gets the
                                        // full context refresh. A session that was not validated
                                        // before gets the lighter refresh. A heartbeat with an
                                        // unchanged context on an already validated session skips
                                        // both.
                                        if (typeChanged || numChanged || serverContextChanged) {
                                                NpcAnimationManager.forceContextRefresh(mc);
                                                WorldObjectRenderer.forceContextRefresh();
                                                SpeakerPlaybackManager.refreshActive();
                                                AuctionManager.onSessionValidated();
                                        } else if (!validatedBeforeRequest) {
                                                NpcAnimationManager.refreshNpcCache(mc);
                                                WorldObjectRenderer.forceRefresh();
                                                SpeakerPlaybackManager.refreshActive();
                                                AuctionManager.onSessionValidated();
                                        }
                                        net.velneza.instrument.InstrumentEquipmentClient.refreshLocal();

                                        // Always sync Pokevent admin status on heartbeat
                                        net.velneza.client.VelneZaClient.checkPokeventAdminStatus(mc, request.uuid);
                                        // Make sure the phone account exists, then force a phone data sync
                                        net.velneza.client.phone.PhoneDataManager.ensureAccount(request.uuid);
                                        net.velneza.client.phone.PhoneDataManager.forceSync();
                                });
                        }

                        // The warning is queued only on a drop from validated to not validated,
                        // not on every failed check.
                        if (lastValidatedState && !currentState) {
                                mc.execute(SessionManager::showWarning);
                        }
                        lastValidatedState = currentState;
                        // Releasing the slot and completing the future come last, after all state
                        // above is written.
                        finishSessionSync(syncFuture, generation, currentState);
                }, error -> {
                        // As in the success path, a superseded generation only completes its own
                        // future with false.
                        synchronized (SESSION_SYNC_LOCK) {
                            if (generation != sessionSyncGeneration) {
                                syncFuture.complete(false);
                                return;
                            }
                        }
                        LOGGER.error("[Session] Sync failed with error: {}", error);

                        // Rate limits and backend restarts are not auth failures: back off and
                        // keep the previous validation state.
                        if (error != null && (error.contains("rate limit") || error.contains("Rate limit")
                                        || error.contains("429") || error.contains("server_starting")
                                        || error.contains("server_not_ready")
                                        || error.contains("velneza_http_retry_after")
                                        || error.contains("503"))) {
                                // Start-up and retry-after errors get a wave delay based on the
                                // player's UUID; plain rate limits wait a flat 35000 ms.
                                boolean starting =
                                                error.contains("server_starting")
                                                                || error.contains("server_not_ready")
                                                                || error.contains("velneza_http_retry_after")
                                                                || error.contains("503");
                                // Example: a "429" error gives 35000 ms; a "503" error gives 10000
                                // ms plus the wave delay from ReconnectCoordinator.
                                long delay = starting
                                        ? 10_000L + ReconnectCoordinator.restartWaveDelayMillis(request.uuid, 0.5)
                                                : 35_000L;
                                LOGGER.warn("[Session] Backend asked for backoff — retrying in {}s without revoking the session.", delay / 1000);
                                long retryFrom = VelneZaTime.monotonicMillis();
                                // Setting lastSyncTime as well keeps tick's cooldown from firing
                                // again before the backoff ends.
                                lastSyncTime = retryFrom;
                                sessionSyncBackoffUntil = retryFrom + delay;
                                if (starting) {
                                        ReconnectCoordinator.transportLost(
                                                        ReconnectCoordinator.Transport.ITEMS, 0);
                                }
                                // A backoff keeps the earlier validation, undoing the clearing
                                // done when a context change was detected.
                                validated = validatedBeforeRequest;
                                // The context change is undone and the renderer caches refreshed,
                                // so the next sync can detect the change again.
                                if (typeChanged || numChanged) {
                                        currentInstanceType = instanceTypeBeforeRequest;
                                        currentInstanceNumber = instanceNumberBeforeRequest;
                                        if (!isSafariInstance(currentInstanceType)) safariValidationSyncAtMs = 0;
                                        contextTransitionPending = false;
                                        mc.execute(() -> {
                                                NpcRenderer.forceCacheRefresh();
                                                WorldObjectRenderer.forceLocalCacheRefresh();
                                        });
                                }
                                // Forced callers get false; others get the restored validation
                                // state.
                                finishSessionSync(syncFuture, generation, force ? false : isValidated());
                                return;
                        }
                        // Other failures back off for at least 5000 ms or the wave delay,
                        // whichever is longer.
                        long retryFrom = VelneZaTime.monotonicMillis();
                        sessionSyncBackoffUntil = retryFrom + Math.max(
                                        5_000L,
                                        ReconnectCoordinator.restartWaveDelayMillis(request.uuid, 0.5));
                        ReconnectCoordinator.transportLost(ReconnectCoordinator.Transport.ITEMS, 0);
                        // Any other failure revokes the session state and restores the previous instance context.
                        validated = false;
                        progressionAllowed = false;
                        // Restores the snapshot only if this request changed the context; the
                        // pending flag is cleared in every case.
                        if (typeChanged || numChanged) {
                                currentInstanceType = instanceTypeBeforeRequest;
                                currentInstanceNumber = instanceNumberBeforeRequest;
                                if (!isSafariInstance(currentInstanceType)) safariValidationSyncAtMs = 0;
                        }
                        contextTransitionPending = false;
                        authenticatedPlayerUuid = null;
                        presenceHeartbeatRequired = false;
                        failureReason = "CONNECTION_FAILED";
                        boolean currentState = isValidated();
                        // Counted only under the mc.method_1542() check, with the same 3-failure
                        // disable as the success path.
                        if (!currentState && mc.method_1542()) {
                                failedSyncAttempts++;
                                if (failedSyncAttempts >= 3) {
                                        permanentDisabledInWorld = true;
                                        lastRecoveryAttempt = VelneZaTime.monotonicMillis();
                                        VelneZaDiagnostics.info("[Session] VelneZa disabled after 3 failed connection attempts in singleplayer world. No further network calls will be made.");
                                }
                        }
                        // Warns only on a drop from validated to not validated.
                        if (lastValidatedState && !currentState) mc.execute(SessionManager::showWarning);
                        lastValidatedState = currentState;
                        finishSessionSync(syncFuture, generation, currentState);
                });
                // The caller gets the future at once; it completes later on whichever thread runs
                // the BackendSync callback.
                return syncFuture;
        }

        /**
         * syncInProgress is cleared only when this future is still the active one of the current
         * generation, so a late completion cannot unlock a newer sync. The future is completed in
         * every case so no waiter is left hanging, after the lock is released: its callbacks take
         * other locks (EphemeralActivityTracker's), whose holders may be waiting for this one.
         */
        private static void finishSessionSync(CompletableFuture<Boolean> future, long generation, boolean result) {
                synchronized (SESSION_SYNC_LOCK) {
                        if (generation == sessionSyncGeneration && activeSessionSync == future) {
                                syncInProgress = false;
                        }
                }
                future.complete(result);
        }

        /**
         * Forced sync: skips the 3-second debounce, and during backoff it returns false instead of
         * the current validation state.
         */
        public static CompletableFuture<Boolean> syncSessionFuture() {
                return startSessionSync(true);
        }

}
