/*
 * Keeps the phone's per-account state in one static PhoneState, which it loads from JSON files
 * under the run directory's config folder and writes back either at once (save) or through a
 * merging background writer (saveAsync). ensureAccount switches writes to a file keyed by the
 * normalized UUID, and seeds a new account from the legacy file with its progression wiped.
 * onDisconnect saves, then returns to the legacy file with a fresh state. Backend data enters
 * through syncWithBackend (a timed pull driven by tick), applyProgressionSnapshot (pushed JSON)
 * and the admin-reset and boost setters; each changes the shared state and then queues an async
 * save. tick also counts boosts down each second, and validateAppStates enforces app defaults and
 * one-shot migrations after every load.
 */
package net.velneza.client.phone;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;

import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.CompletableFuture;

import net.velneza.client.phone.util.PhoneGalleryIndex;
import net.velneza.client.session.SessionManager;
import net.velneza.util.HttpExecutor;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Every member is static, so the client process holds one active phone state at a time. The
 * progression and snapshot handlers change it inside execute callbacks on the
 * class_310.method_1551() instance, while queued file writes run on HttpExecutor.INSTANCE.
 */
public class PhoneDataManager {
    private static final Logger LOGGER = LoggerFactory.getLogger("PhoneDataManager");
    /**
     * One pretty-printing Gson instance serves every read and write path; Gson instances are
     * thread-safe, so the background writer can share it.
     */
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();

    /**
     * Replaced outright by load, ensureAccount, onDisconnect and setState, so a caller that kept
     * an older reference from getState will not see later replacements.
     */
    private static PhoneState state = new PhoneState();
    /**
     * Cleared on every account switch and on disconnect; the two admin reset handlers set it.
     */
    public static boolean isSessionUnlocked = false;
    /**
     * Target of every write; after init it is the legacy file, after ensureAccount the account's
     * own file, and after onDisconnect the legacy file again.
     */
    private static File configFile;
    /**
     * Set once by init to config/velneza_phone.json. save and saveAsync also mirror each snapshot
     * into it whenever it differs from configFile, so it always holds the last state written for
     * any account.
     */
    private static File legacyConfigFile;
    /**
     * Kept in normalizeUuid form (no dashes, lower case), or null while no account is active.
     */
    private static String activeAccountUuid = null;

    public static String getActiveAccountUuid() {
        return activeAccountUuid;
    }

    /**
     * Removes dashes and lower-cases with the root locale, so "3F2A-9B" becomes "3f2a9b"; null or
     * blank input gives "", which callers treat as "no account". Surrounding whitespace is not
     * trimmed.
     */
    public static String normalizeUuid(String uuid) {
        if (uuid == null || uuid.isBlank()) return "";
        return uuid.replace("-", "").toLowerCase(Locale.ROOT);
    }

    /**
     * Falls back to the current working directory when the client or its field_1697 is null, so
     * every config path still resolves to something.
     */
    private static java.nio.file.Path getRunDirectoryPath() {
        net.minecraft.class_310 client = net.minecraft.class_310.method_1551();
        File runDir = (client != null && client.field_1697 != null) ? client.field_1697 : new File(".");
        return runDir.toPath();
    }

    /**
     * Picks the file for an account in this order: an empty normalized UUID gives the legacy file
     * (or phone_default.json if init has not run), then an existing phone_<normalized>.json, then
     * an existing dashed-name file. If neither file exists it returns the normalized path, which
     * the caller creates on its first save.
     */
    public static File getAccountConfigFile(String rawUuid) {
        String normalized = normalizeUuid(rawUuid);
        java.nio.file.Path phoneDir = getRunDirectoryPath().resolve("config").resolve("velneza").resolve("phone");
        if (normalized.isEmpty()) {
            return legacyConfigFile != null ? legacyConfigFile : phoneDir.resolve("phone_default.json").toFile();
        }
        File normalizedFile = phoneDir.resolve("phone_" + normalized + ".json").toFile();
        // For a raw UUID "AB-CD", phone_abcd.json is checked first and phone_ab-cd.json second.
        if (normalizedFile.exists()) return normalizedFile;
        // Fall back to a file named with the dashed UUID if one exists.
        if (rawUuid != null && rawUuid.contains("-")) {
            File dashedFile = phoneDir.resolve("phone_" + rawUuid.toLowerCase(Locale.ROOT) + ".json").toFile();
            if (dashedFile.exists()) return dashedFile;
        }
        return normalizedFile;
    }

    /**
     * Starts on the legacy file; configFile and legacyConfigFile point at the same path until
     * ensureAccount runs. After loading, the gallery index is told the highest global-reset
     * revision already applied, and then the app table is brought up to date.
     */
    public static void init() {
        java.nio.file.Path configPath = getRunDirectoryPath()
                .resolve("config")
                .resolve("velneza_phone.json");
        legacyConfigFile = configPath.toFile();
        configFile = legacyConfigFile;
        load();
        if (state.appliedGlobalPhoneResetRevisions != null) {
            // Takes the highest revision over every actor key and skips null values: {a:3, b:7}
            // gives 7, and an empty map gives 0.
            long revision = state.appliedGlobalPhoneResetRevisions.values().stream()
                .filter(Objects::nonNull)
                .mapToLong(Long::longValue)
                .max()
                .orElse(0L);
            PhoneGalleryIndex.acknowledgeGlobalReset(revision);
        }
        validateAppStates();
    }

    /**
     * A missing file produces a fresh state and writes it at once so the file exists from then on.
     * An unreadable or empty file (Gson returns null for empty input) also produces a fresh state
     * but writes nothing. PhoneSecurity.migrate runs on whichever state results.
     */
    public static void load() {
        if (configFile == null || !configFile.exists()) {
            state = new PhoneState();
            save();
        } else {
            try (FileReader reader = new FileReader(configFile)) {
                state = GSON.fromJson(reader, PhoneState.class);
                if (state == null) state = new PhoneState();
            } catch (Exception e) {
                state = new PhoneState();
            }
        }
        PhoneSecurity.migrate(state);
    }

    /**
     * Writes to a sibling ".tmp" file first, then moves it over the target so the target never
     * holds a half-written document. Any failure is logged rather than thrown, which means callers
     * cannot tell that a write failed.
     */
    private static void writeJsonToFile(File file, String json) {
        if (file == null) return;
        try {
            File parent = file.getParentFile();
            // If parent is null, new File(null, name) resolves the temporary file against the
            // working directory, just as the target name does.
            if (parent != null && !parent.exists()) parent.mkdirs();
            File temporary = new File(parent, file.getName() + ".tmp");
            try (FileWriter writer = new FileWriter(temporary)) {
                writer.write(json);
            }
            try {
                // An atomic replace is tried first; filesystems that reject ATOMIC_MOVE fall back
                // to an ordinary replacing move.
                Files.move(temporary.toPath(), file.toPath(),
                    StandardCopyOption.REPLACE_EXISTING,
                    StandardCopyOption.ATOMIC_MOVE);
            } catch (AtomicMoveNotSupportedException ignored) {
                Files.move(temporary.toPath(), file.toPath(), StandardCopyOption.REPLACE_EXISTING);
            }
        } catch (Exception e) {
            LOGGER.error("[PhoneDataManager] Failed to write file {}: {}", file.getAbsolutePath(), e.getMessage());
        }
    }

    /**
     * Runs on the caller's thread and writes the same JSON to configFile and, when it is a
     * different path, to the legacy file. ensureAccount and onDisconnect rely on this finishing
     * before they change configFile.
     */
    public static void save() {
        if (state == null) return;
        try {
            String jsonContent = GSON.toJson(state);
            if (configFile != null) {
                writeJsonToFile(configFile, jsonContent);
            }
            if (legacyConfigFile != null && !legacyConfigFile.equals(configFile)) {
                writeJsonToFile(legacyConfigFile, jsonContent);
            }
        } catch (Exception e) {
            LOGGER.error("[PhoneDataManager] Failed to save config: {}", e.getMessage());
        }
    }

    /**
     * True from the moment a writer task is scheduled until it finishes, so the compareAndSet in
     * saveAsync lets at most one writer run at a time.
     */
    private static final java.util.concurrent.atomic.AtomicBoolean SAVE_PENDING = new java.util.concurrent.atomic.AtomicBoolean(false);
    /**
     * Holds only the newest snapshot that has not yet been taken, so snapshots queued behind a
     * running write merge into one. Three saveAsync calls during one write lead to just the third
     * being written next.
     */
    private static final java.util.concurrent.atomic.AtomicReference<String> LATEST_SAVE_JSON = new java.util.concurrent.atomic.AtomicReference<>();
    /**
     * The target and mirror files for the queued snapshot, guarded by the LATEST_SAVE_JSON monitor.
     */
    private static File[] latestSaveTargets;

    /**
     * Serializes on the caller's thread, so the snapshot reflects the state at the moment of the
     * call, then hands it to the single background writer. The writer keeps draining the slot
     * until it finds it empty. Its finally block clears the flag and checks again, because a
     * snapshot published after the loop saw null but before the flag was cleared would otherwise
     * be left unwritten: that producer's compareAndSet failed, so the recheck restarts the writer
     * for it.
     */
    public static void saveAsync() {
        if (state == null) return;
        String jsonContent;
        try {
            jsonContent = GSON.toJson(state);
        } catch (Exception e) {
            LOGGER.error("[PhoneDataManager] Failed to serialize state: {}", e.getMessage());
            return;
        }
        // The files are captured with each snapshot, so a snapshot is always written to the files
        // that were active when it was taken.
        final File target = configFile;
        final File mirror = legacyConfigFile;

        // The JSON and its file pair are set under the same monitor that the writer reads them
        // under, so a snapshot is never paired with another snapshot's files.
        synchronized (LATEST_SAVE_JSON) {
            LATEST_SAVE_JSON.set(jsonContent);
            latestSaveTargets = new File[]{target, mirror};
        }

        if (SAVE_PENDING.compareAndSet(false, true)) {
            CompletableFuture.runAsync(() -> {
                try {
                    String next;
                    File[] files;
                    while (true) {
                        synchronized (LATEST_SAVE_JSON) {
                            next = LATEST_SAVE_JSON.getAndSet(null);
                            files = latestSaveTargets;
                        }
                        // null means no newer snapshot arrived since the last one taken, so the
                        // writer stops.
                        if (next == null) break;
                        File saveTarget = files[0];
                        File saveMirror = files[1];
                        if (saveTarget != null) {
                            writeJsonToFile(saveTarget, next);
                        }
                        // The mirror is skipped when it is the same path as the target, which
                        // avoids writing the file twice.
                        if (saveMirror != null && !saveMirror.equals(saveTarget)) {
                            writeJsonToFile(saveMirror, next);
                        }
                    }
                } catch (Exception e) {
                    LOGGER.error("[PhoneDataManager] Failed to save config async: {}", e.getMessage());
                } finally {
                    // The flag is cleared before the recheck so that the recursive saveAsync call
                    // can win its compareAndSet and start a new writer.
                    SAVE_PENDING.set(false);
                    if (LATEST_SAVE_JSON.get() != null) {
                        saveAsync();
                    }
                }
            }, HttpExecutor.INSTANCE);
        }
    }

    /**
     * Returns progression and backend-derived fields to their starting values: level 1, 200 XP
     * required, 8 badge slots, onboarding step -1, empty lists. Settings such as the PIN,
     * wallpapers, contacts and appStates are left untouched. A null argument does nothing.
     */
    public static void resetProgression(PhoneState s) {
        if (s == null) return;
        // Revision 0 means the next backend response, whose revision is at least 0, passes the
        // progression guard in syncWithBackend.
        s.progressionRevision = 0L;
        s.globalLevel = 1;
        s.globalXp = 0;
        s.globalXpRequired = 200;
        s.globalXpTotal = 0;
        s.globalXpBanked = 0;
        s.globalXpPercent = 0.0;
        s.rankName = "Apprenti Dresseur";
        s.bioEpopee = "";
        s.streakDays = 0;
        s.streakBonusMultiplier = 1.0;
        s.xpMultiplier = 1.0;
        s.xpMultiplierTotal = 1.0;
        s.xpMultServer = 1.0;
        s.xpMultStreak = 1.0;
        s.xpMultGrade = 1.0;
        s.xpMultPersonalChip = 1.0;
        s.xpMultGlobalBonus = 0.0;
        s.xpMultPortalTeam = 1.0;
        s.xpToday = 0;
        s.xpThisWeek = 0;
        s.selectedTitle = "";
        s.selectedTitles = new ArrayList<>();
        s.activeBoost = null;
        s.globalBoost = null;
        s.trainerGlobalBoost = null;
        s.trainerPersonalBoost = null;
        s.unlockedTitles = new ArrayList<>();
        s.expertises = new ArrayList<>();
        s.winsTotal = 0;
        s.skillStreak = 0;
        s.winRate = 0.0;
        s.pokedexCount = 0;
        s.pokedexTotal = 0;
        s.pokedexPercentage = 0.0;
        s.tokens = 0;
        s.eventsParticipated = 0;
        s.eventsTotalScore = 0;
        s.arenaWins = 0;
        s.arenaAttemptsOnyx = 0;
        s.arenaAttemptsTotal = 0;
        s.parcoursCompleted = 0;
        s.parcoursAvailable = 0;
        s.parcoursFinished = 0;
        s.parcoursAttempts = 0;
        s.parcoursScore = 0;
        s.pokekartQuickCups = 0;
        s.pokekartRankedCups = 0;
        s.carddexObtained = 0;
        s.carddexSeen = 0;
        s.carddexGraded = 0;
        s.carddexAverageGrade = 0.0;
        s.questsCompletedTotal = 0;
        s.ephemeralQuestsCompleted = 0;
        s.storyProgressMain = 0.0;
        s.storyProgressSecondary = 0.0;
        s.storyProgressTotal = 0.0;
        s.roleIndex = 0;
        s.battlePassXp = 0;
        s.bpRewards = new ArrayList<>();
        s.bpClaims = new ArrayList<>();
        s.titleMilestones = new ArrayList<>();
        s.dailyQuestsCompleted = new ArrayList<>();
        s.monthlyQuestsCompleted = new ArrayList<>();
        s.lastDailyReset = 0L;
        s.lastMonthlyReset = 0L;
        s.dailyQuestsCompletedCount = 0;
        s.dailyQuestsTotal = 4;
        s.weeklyQuestsCompletedCount = 0;
        s.weeklyQuestsTotal = 3;
        s.badgesObtained = 0;
        s.badgesTotal = 8;
        // The array length matches badgesTotal just above, so each of the 8 slots has an entry.
        s.badges = new int[8];
        s.c4GracePeriod = 0;
        s.c4RegisteredTeam = "";
        s.onyx_os_initialized = false;
        s.onyx_initialized_without_quest = false;
        s.onyx_tour_completed = false;
        s.gender = "";
        s.trainer_sprite = "unknown.png";
        // -1 lies below every backend step, so the forward-only rule in syncWithBackend accepts
        // the first step the server reports.
        s.onboarding_step = -1;
        s.officialArenas = new ArrayList<>();
        s.wonArenas = new ArrayList<>();
        s.allowedArenas = new ArrayList<>();
        s.arenaRequestStatuses = new HashMap<>();
        s.onboardingCompleted = false;
        s.acceptedRulesVersion = 0;
        s.hideWelcomeScreen = false;
        s.lastBackendSync = 0L;
        s.backendConnected = false;
    }

    /**
     * Synchronized so that two switches cannot interleave their saves and loads. It does nothing
     * for a blank UUID, or when the same account is already active with a loaded state.
     */
    public static synchronized void ensureAccount(String playerUuid) {
        if (playerUuid == null || playerUuid.isBlank()) return;
        String normalized = normalizeUuid(playerUuid);
        if (normalized.isEmpty()) return;

        // activeAccountUuid is stored normalized, so this compares two normalized forms.
        if (activeAccountUuid != null && activeAccountUuid.equalsIgnoreCase(normalized) && state != null) {
            return;
        }

        LOGGER.info("[PhoneDataManager] Switching active phone account to UUID: {}", normalized);
        // This save must come before configFile is reassigned below; otherwise the outgoing
        // account's state would be written into the incoming account's file.
        if (activeAccountUuid != null && state != null) {
            save();
        }

        activeAccountUuid = normalized;
        File accountFile = getAccountConfigFile(normalized);
        configFile = accountFile;

        // A file that exists but cannot be parsed, or parses to null, gives a fresh state; nothing
        // is written until the next save.
        if (accountFile.exists()) {
            try (FileReader reader = new FileReader(accountFile)) {
                state = GSON.fromJson(reader, PhoneState.class);
            } catch (Exception e) {
                LOGGER.error("[PhoneDataManager] Failed to load account config from {}: {}", accountFile.getName(), e.getMessage());
                state = null;
            }

            if (state == null) {
                state = new PhoneState();
            }
        } else {
            // First time this account is seen on this device.
            // Inherit settings from the legacy file if present, with progression reset.
            if (legacyConfigFile != null && legacyConfigFile.exists()) {
                LOGGER.info("[PhoneDataManager] Migrating phone preferences from legacy config for account: {}", normalized);
                try (FileReader reader = new FileReader(legacyConfigFile)) {
                    state = GSON.fromJson(reader, PhoneState.class);
                } catch (Exception e) {
                    LOGGER.error("[PhoneDataManager] Failed to read legacy config: {}", e.getMessage());
                    state = null;
                }
                if (state == null) {
                    state = new PhoneState();
                } else {
                    resetProgression(state);
                    // Do not keep an old profile's PIN for a different active Minecraft account.
                    if (state.ownerUuid != null
                            && !state.ownerUuid.isBlank()
                            && !state.ownerUuid.equalsIgnoreCase(normalized)) {
                        PhoneSecurity.clearForAdminReset(state);
                        state.isSetupComplete = false;
                        state.tutorialCompleted = false;
                        state.pinCode = "";
                        state.pinSalt = "";
                        state.pinEnabled = false;
                        state.pinResetRequired = false;
                    }
                }
            } else {
                state = new PhoneState();
            }
            // configFile already points at the account file here, so this creates that file and
            // also mirrors into the legacy file.
            save(); // write inherited (or default) config to the account-specific file
        }
    
        // Runs for both the loaded and the seeded path: it stamps the owner, zeroes the revision
        // so the next backend response is accepted even if the stored one was higher, and empties
        // securitySecret before PhoneSecurity.migrate sees the state.
        state.ownerUuid = normalized;
        state.progressionRevision = 0L;
        state.securitySecret = "";
        PhoneSecurity.migrate(state);
        if (state.appliedGlobalPhoneResetRevisions != null) {
            long revision = state.appliedGlobalPhoneResetRevisions.values().stream()
                .filter(Objects::nonNull)
                .mapToLong(Long::longValue)
                .max()
                .orElse(0L);
            PhoneGalleryIndex.acknowledgeGlobalReset(revision);
        }
        validateAppStates();
        isSessionUnlocked = false;
        // Zeroing both timers lets the next sync pass fetch at once, because now minus 0 exceeds
        // the 5-minute interval.
        lastSync = 0L;
        lastForceSync = 0L;
        // Clearing the pending flag allows a fresh fetch for the new account; any response still
        // in flight for the old UUID is dropped by the account check in its callback.
        PROGRESSION_SYNC_PENDING.set(false);
    }
    /**
     * securitySecret is emptied before the save, so the file written for this account never holds
     * it. After that, every timer, counter and warning flag is reset, and writes go back to the
     * legacy file with an unsaved fresh state.
     */
    public static synchronized void onDisconnect() {
        LOGGER.info("[PhoneDataManager] Disconnecting phone session for active account: {}", activeAccountUuid);
        if (activeAccountUuid != null && state != null) {
            state.securitySecret = "";
            save();
        }
        isSessionUnlocked = false;
        lastSync = 0L;
        lastForceSync = 0L;
        nextPokedollarSyncAt = 0L;
        lastImmediatePokedollarSync = 0L;
        hasWarned8Badges = false;
        PROGRESSION_SYNC_PENDING.set(false);
        tickCounter = 0;
        syncTickCounter = 0;
        activeAccountUuid = null;
        state = new PhoneState();
        if (legacyConfigFile != null) {
            configFile = legacyConfigFile;
        }

        try {
            // Catches Throwable so that a failure in the layout manager cannot interrupt a
            // disconnect whose state reset has already finished.
            net.velneza.client.phone.PhoneHomeLayoutManager.get().resetSession();
        } catch (Throwable t) {
            LOGGER.error("[PhoneDataManager] Error resetting PhoneHomeLayoutManager session: {}", t.getMessage());
        }
    }

    /**
     * Returns the live object, so changes a caller makes to it are what the next save writes.
     */
    public static PhoneState getState() { return state; }

    public static void setState(PhoneState newState) {
        state = newState;
    }

    /**
     * The caught count is clamped to at least 0, and the total never shrinks or falls below the
     * caught count. With a stored total of 1025, caught 30 and total 0, the total stays 1025 and
     * the percentage is about 2.93. With caught 50, total 40 and a stored total of 0, the total
     * becomes 50 and the percentage 100.
     */
    static void applyPokedexSnapshot(int caught, int total) {
        if (state == null) state = new PhoneState();
        state.pokedexCount = Math.max(0, caught);
        if (total > 0) {
            state.pokedexTotal = Math.max(state.pokedexTotal, Math.max(state.pokedexCount, total));
        } else {
            state.pokedexTotal = Math.max(state.pokedexTotal, state.pokedexCount);
        }
        state.pokedexPercentage = state.pokedexTotal > 0 ? Math.min(100.0, state.pokedexCount * 100.0 / state.pokedexTotal) : 0.0;
    }

    /**
     * Applies each admin PIN reset revision at most once for each authenticated actor. With a
     * stored 3, revision 3 returns false and 4 clears the PIN. The session unlocks unless
     * PhoneSecurity.clearForAdminReset left pinResetRequired set, and an open
     * ModernLeaguePhoneScreen in field_1755 is told about the reset. Returns true only when the
     * reset was applied.
     */
    public static boolean applyAdminPinReset(long revision) {
        String actor = SessionManager.getAuthenticatedPlayerUuid();
        if (actor == null || actor.isBlank() || revision <= 0L) return false;
        // Built the same way as normalizeUuid, so the keys match the form of activeAccountUuid.
        String key = actor.replace("-", "").toLowerCase(Locale.ROOT);
        if (state.appliedPinResetRevisions == null) state.appliedPinResetRevisions = new HashMap<>();
        long applied = state.appliedPinResetRevisions.getOrDefault(key, 0L);
        if (revision <= applied) return false;
        PhoneSecurity.clearForAdminReset(state);
        state.appliedPinResetRevisions.put(key, revision);
        isSessionUnlocked = !state.pinResetRequired;
        saveAsync();
        net.minecraft.class_310 client = net.minecraft.class_310.method_1551();
        if (client != null && client.field_1755 instanceof net.velneza.client.phone.gui.ModernLeaguePhoneScreen phone) {
            phone.onAdminPinReset();
        }
        return true;
    }

    /**
     * Guarded by the same once-per-revision rule, but keyed in a separate map. It wipes security,
     * appearance, sound, notification, app and personal-data settings while leaving progression
     * alone, and leaves the session unlocked because no PIN remains. appStates is emptied and then
     * rebuilt by validateAppStates.
     */
    public static boolean applyAdminGlobalPhoneReset(long revision) {
        String actor = SessionManager.getAuthenticatedPlayerUuid();
        if (actor == null || actor.isBlank() || revision <= 0L) return false;
        String key = actor.replace("-", "").toLowerCase(Locale.ROOT);
        if (state.appliedGlobalPhoneResetRevisions == null) state.appliedGlobalPhoneResetRevisions = new HashMap<>();
        long applied = state.appliedGlobalPhoneResetRevisions.getOrDefault(key, 0L);
        if (revision <= applied) return false;

        state.isSetupComplete = false;
        state.pinCode = "";
        state.pinSalt = "";
        state.pinEnabled = false;
        state.pinResetRequired = false;
        state.alwaysLock = false;
        state.biometricEnabled = false;
        state.homeWallpaper = "default_home";
        state.lockWallpaper = "default_lock";
        state.themeMode = "DARK";
        state.accentColor = 0xFF0A84FF;
        state.dynamicIslandEnabled = true;
        state.showBatteryPercent = true;
        state.notifications = new ArrayList<>();
        state.notificationsEnabled = true;
        state.showPreviewsLocked = true;
        state.notificationBadgeCount = 0;
        state.wifiEnabled = true;
        state.bluetoothEnabled = false;
        state.airplaneModeEnabled = false;
        state.doNotDisturbEnabled = false;
        state.brightness = 75;
        state.volume = 50;
        state.ringtoneSourceType = "BUILTIN";
        state.ringtoneSourceId = "classic";
        state.ringtoneDisplayName = "Classique";
        state.ringtoneVolume = 70;
        state.appPermissions = new HashMap<>();
        state.favoriteApps = new ArrayList<>();
        state.hiddenApps = new ArrayList<>();
        state.contacts = new ArrayList<>();
        state.localNotes = new ArrayList<>();
        state.foundNotes = new ArrayList<>();
        state.currentSong = "";
        state.musicPlaying = false;
        state.musicVolume = 70;
        state.cryptoBalances = new HashMap<>();
        state.cryptoHistory = new ArrayList<>();
        state.appStates = new HashMap<>();
        state.homeLayout = new PhoneState.HomeLayout();
        // Recorded after the wipe, so a repeat of this revision returns false and changes nothing.
        state.appliedGlobalPhoneResetRevisions.put(key, revision);
        isSessionUnlocked = true;
        validateAppStates();
        saveAsync();
        return true;
    }

    /**
     * The multiplier is floored at 1.0 and the seconds at 0, and a zero duration clears the boost:
     * (0.5, 30) stores 1.0 for 30 s, and (2.0, 0) stores null. Zeroing tickCounter gives the new
     * boost a full 20-tick interval before its first decrement.
     */
    public static void applyActiveBoost(double multiplier, int secondsLeft) {
        if (state == null) state = new PhoneState();
        net.velneza.network.BackendSync.XpBoost boost = new net.velneza.network.BackendSync.XpBoost();
        boost.multiplier = Math.max(1.0, multiplier);
        boost.seconds_left = Math.max(0, secondsLeft);
        state.activeBoost = boost.seconds_left > 0 ? boost : null;
        tickCounter = 0;
        saveAsync();
    }

    /**
     * Same clamping as applyActiveBoost, with a null activatedBy stored as "".
     */
    public static void applyGlobalBoost(double multiplier, int secondsLeft, String activatedBy) {
        if (state == null) state = new PhoneState();
        net.velneza.network.BackendSync.XpBoost boost = new net.velneza.network.BackendSync.XpBoost();
        boost.multiplier = Math.max(1.0, multiplier);
        boost.seconds_left = Math.max(0, secondsLeft);
        boost.activated_by = activatedBy != null ? activatedBy : "";
        state.globalBoost = boost.seconds_left > 0 ? boost : null;
        tickCounter = 0;
        saveAsync();
    }

    /**
     * A null or inactive payload clears the boost, because trainerBoost returns null for it.
     */
    public static void applyTrainerGlobalBoost(JsonObject payload) {
        if (state == null) state = new PhoneState();
        state.trainerGlobalBoost = trainerBoost(payload);
        tickCounter = 0;
        saveAsync();
    }

    public static void applyTrainerPersonalBoost(JsonObject payload) {
        if (state == null) state = new PhoneState();
        state.trainerPersonalBoost = trainerBoost(payload);
        tickCounter = 0;
        saveAsync();
    }

    /**
     * A missing "active" key counts as active; "active": false, or a missing or non-positive
     * seconds_left, gives null. Scope defaults to "ALL" and duration to seconds_left. The
     * multiplier and duration are taken as sent, whereas the typed overload below clamps them.
     */
    private static PhoneState.TrainerBoost trainerBoost(JsonObject payload) {
        if (payload == null) return null;
        if (payload.has("active") && !payload.get("active").getAsBoolean()) return null;
        int secondsLeft = intValue(payload, "seconds_left", 0);
        if (secondsLeft <= 0) return null;
        PhoneState.TrainerBoost boost = new PhoneState.TrainerBoost();
        boost.scope = stringValue(payload, "scope", "ALL");
        boost.multiplier = doubleValue(payload, "multiplier", 1.0);
        boost.seconds_left = secondsLeft;
        boost.duration_seconds = intValue(payload, "duration_seconds", secondsLeft);
        boost.activation_id = stringValue(payload, "activation_id", "");
        boost.activated_by = stringValue(payload, "activated_by", "");
        boost.source_type = stringValue(payload, "source_type", "");
        return boost;
    }

    /**
     * Needs an active payload with positive seconds. The multiplier is floored at 1.0 and the
     * duration raised to at least seconds_left, so seconds 120 with duration 60 stores a duration
     * of 120.
     */
    private static PhoneState.TrainerBoost trainerBoost(net.velneza.network.BackendSync.TrainerBoost payload) {
        if (payload == null || !payload.active || payload.seconds_left <= 0) return null;
        PhoneState.TrainerBoost boost = new PhoneState.TrainerBoost();
        boost.scope = payload.scope != null ? payload.scope : "ALL";
        boost.multiplier = Math.max(1.0, payload.multiplier);
        boost.seconds_left = Math.max(0, payload.seconds_left);
        boost.duration_seconds = Math.max(boost.seconds_left, payload.duration_seconds);
        boost.activation_id = payload.activation_id != null ? payload.activation_id : "";
        boost.activated_by = payload.activated_by != null ? payload.activated_by : "";
        boost.source_type = payload.source_type != null ? payload.source_type : "";
        return boost;
    }
    /**
     * Wall-clock milliseconds at which the last timed progression fetch was attempted; 0 lets the
     * next check pass at once.
     */
    private static long lastSync = 0;
    private static final long SYNC_INTERVAL = 300000; // 5 minutes
    private static final long POKEDOLLAR_SYNC_INTERVAL = 300000; // 5 minutes
    private static final long POKEDOLLAR_BUSY_RETRY = 15000; // retry soon if the balance request could not start
    /**
     * Volatile wall-clock deadline before which the passive PokéDollar sync does nothing; 0 lets
     * it run on the next pass.
     */
    private static volatile long nextPokedollarSyncAt = 0;
    /**
     * Stops the 8-badge chat message from repeating on every sync; it is cleared when badges fall
     * below 8 and on disconnect.
     */
    public static boolean hasWarned8Badges = false;

    private static long lastForceSync = 0;
    private static final long FORCE_SYNC_COOLDOWN = 2000; // 2 seconds cooldown

    /**
     * Allows at most one progression fetch in flight. It is cleared by both fetch callbacks, on
     * account switch and on disconnect.
     */
    private static final java.util.concurrent.atomic.AtomicBoolean PROGRESSION_SYNC_PENDING = new java.util.concurrent.atomic.AtomicBoolean(false);

    /**
     * Fetches progression at most once every 5 minutes for a validated session, then applies the
     * response on the client's execute queue. lastSync is advanced before the player check, so a
     * pass with no player also waits out the full interval.
     */
    public static void syncWithBackend() {
        if (!SessionManager.isValidated()) return;
        long now = System.currentTimeMillis();
        if (now - lastSync < SYNC_INTERVAL) return;
        lastSync = now;

        net.minecraft.class_310 mc = net.minecraft.class_310.method_1551();
        if (mc.field_1724 == null) return;
        // Produces the same dashless lower-case shape as activeAccountUuid, so the comparisons
        // below line up.
        String uuid = mc.field_1724.method_5667().toString().replace("-", "").toLowerCase();

        // Switches account before fetching, so the response is written to the file of the player
        // who is online.
        if (activeAccountUuid == null || !activeAccountUuid.equalsIgnoreCase(uuid)) {
            ensureAccount(uuid);
        }

        // A fetch is already running, so this pass returns; lastSync has already moved forward, so
        // the next attempt waits for the interval or a forceSync.
        if (!PROGRESSION_SYNC_PENDING.compareAndSet(false, true)) {
            return;
        }

        net.velneza.network.BackendSync.fetchProgressionAsync(uuid, (response) -> {
            // Cleared as soon as the callback runs, before the state update is queued, so a new
            // fetch may start while this one is still being applied.
            PROGRESSION_SYNC_PENDING.set(false);
            if (response == null) return;
            net.minecraft.class_310.method_1551().execute(() -> {
                // The account can change between request and reply, so data for any UUID other
                // than the active one is thrown away.
                if (activeAccountUuid == null || !activeAccountUuid.equalsIgnoreCase(uuid)) {
                    LOGGER.warn("[PhoneDataManager] Dropping stale progression response for UUID {}, active account is {}", uuid, activeAccountUuid);
                    return;
                }
                // Equal revisions are accepted. With a stored 12 and a response of 11, the global
                // and expertise blocks are skipped, while titles, quests, badges, arenas and
                // onboarding data below are still applied, because those blocks are not guarded by
                // revision.
                boolean applyProgression = response.progression_revision >= state.progressionRevision;
                if (applyProgression) state.progressionRevision = response.progression_revision;
                // Global
                if (applyProgression && response.global != null) {
                    state.globalLevel = response.global.level;
                    state.globalXp = response.global.xp_current;
                    state.globalXpRequired = response.global.xp_required;
                    state.globalXpTotal = response.global.xp_total;
                    state.globalXpBanked = response.global.banked_xp;
                    state.globalXpPercent = response.global.xp_percent;
                    state.rankName = response.global.rank != null ? response.global.rank : "Citoyen";
                    // An empty bio in the response does not erase a stored one; only a null stored
                    // bio becomes "".
                    if (response.global.bio_epopee != null && !response.global.bio_epopee.isEmpty()) {
                        state.bioEpopee = response.global.bio_epopee;
                    } else if (state.bioEpopee == null || state.bioEpopee.isEmpty()) {
                        state.bioEpopee = "";
                    }
                    state.streakDays = response.global.streak_days;
                    state.streakBonusMultiplier = response.global.streak_bonus_multiplier;
                    state.xpMultiplier = response.global.xp_multiplier;
                    net.velneza.network.BackendSync.XpMultiplierBreakdown parts = response.global.xp_multiplier_breakdown;
                    // Without a breakdown, the previous component values are kept and feed the
                    // computed total below.
                    if (parts != null) {
                        state.xpMultServer = parts.server;
                        state.xpMultStreak = parts.streak;
                        state.xpMultGrade = parts.grade;
                        state.xpMultPersonalChip = parts.personal_chip;
                        state.xpMultGlobalBonus = parts.global_bonus;
                        state.xpMultPortalTeam = parts.portal_team;
                    }
                    // A positive total from the server wins. Otherwise the total is computed from
                    // five components, and xpMultPortalTeam is not one of them.
                    state.xpMultiplierTotal = response.global.xp_multiplier_total > 0
                        ? response.global.xp_multiplier_total
                        : net.velneza.util.XpMultiplierFormat.total(
                            state.xpMultServer,
                            state.xpMultStreak,
                            state.xpMultGrade,
                            state.xpMultPersonalChip,
                            state.xpMultGlobalBonus);
                    state.xpToday = response.global.xp_today;
                    state.xpThisWeek = response.global.xp_this_week;
                    state.winsTotal = response.global.total_wins;
                    state.skillStreak = response.global.win_streak;
                    state.winRate = response.global.winrate;
                    // Counts pass through the coordinator's merge first, then applyPokedexSnapshot
                    // keeps the total from shrinking.
                    PokedexSyncState.Snapshot pokedex = PokedexSyncCoordinator.mergeBackendSnapshot(
                        response.global.pokedex_count,
                        response.global.pokedex_total);
                    applyPokedexSnapshot(pokedex.caught(), pokedex.total());
                    state.tokens = response.global.tokens;
                    state.selectedTitle = response.global.selected_title != null ? response.global.selected_title : "";
                    state.selectedTitles = response.global.selected_titles != null ? response.global.selected_titles : new ArrayList<>();
                    state.activeBoost = response.global.active_boost;
                    state.globalBoost = response.global.global_boost;
                    // The typed overload drops inactive or expired trainer boosts and clamps the
                    // multiplier and duration.
                    state.trainerGlobalBoost = trainerBoost(response.global.trainer_global_boost);
                    state.trainerPersonalBoost = trainerBoost(response.global.trainer_personal_boost);
                    state.eventsParticipated = response.global.events_participated;
                    state.eventsTotalScore = response.global.events_total_score;
                    state.arenaWins = response.global.arena_wins;
                    state.arenaAttemptsOnyx = response.global.arena_attempts_onyx;
                    state.arenaAttemptsTotal = response.global.arena_attempts_total;
                    state.questsCompletedTotal = response.global.quests_completed_total;
                    state.ephemeralQuestsCompleted = response.global.ephemeral_quests_completed;
                    state.storyProgressMain = response.global.story_progress_main;
                    state.storyProgressSecondary = response.global.story_progress_secondary;
                    state.storyProgressTotal = response.global.story_progress_total;
                    state.parcoursCompleted = response.global.parcours_completed;
                    state.parcoursAvailable = response.global.parcours_available;
                    state.parcoursFinished = response.global.parcours_finished;
                    state.parcoursAttempts = response.global.parcours_attempts;
                    state.parcoursScore = response.global.parcours_score;
                    state.pokekartQuickCups = response.global.pokekart_quick_cups;
                    state.pokekartRankedCups = response.global.pokekart_ranked_cups;
                    state.carddexObtained = response.global.carddex_obtained;
                    state.carddexSeen = response.global.carddex_seen;
                    state.carddexGraded = response.global.carddex_graded;
                    state.carddexAverageGrade = response.global.carddex_average_grade;
                }
                // Titles
                if (response.unlocked_titles != null) {
                    // Copied into a new list so that later edits to state do not touch the
                    // response array.
                    state.unlockedTitles = new ArrayList<>(Arrays.asList(response.unlocked_titles));
                }
                // Expertise
                if (applyProgression && response.expertise != null) {
                    state.expertises = new ArrayList<>();
                    for (net.velneza.network.BackendSync.ExpertiseData e : response.expertise) {
                        PhoneState.ExpertiseState es = new PhoneState.ExpertiseState(
                            e.domain, e.level, e.xp_current, e.xp_required, e.xp_total, e.title_current,
                            e.title_next != null ? e.title_next : "",
                            e.title_next_at_level != null ? e.title_next_at_level : 0,
                            e.prestige_count
                        );
                        es.xpBanked = e.banked_xp;
                        state.expertises.add(es);
                    }
                }
                if (response.quests != null) {
                    net.velneza.client.phone.QuestManager.updateFromResponse(response);
                }
                if (response.progression != null) {
                    // Captured before the overwrite, so that crossing the 8-badge line can be
                    // detected.
                    int oldBadges = state.badgesObtained;
                    state.dailyQuestsCompletedCount = response.progression.daily_quests_completed;
                    state.dailyQuestsTotal = response.progression.daily_quests_total;
                    state.weeklyQuestsCompletedCount = response.progression.weekly_quests_completed;
                    state.weeklyQuestsTotal = response.progression.weekly_quests_total;
                    state.badgesObtained = response.progression.badges_obtained;
                    state.badgesTotal = response.progression.badges_total;
                    if (response.progression.badges != null) {
                        state.badges = response.progression.badges;
                    }
                    state.c4GracePeriod = response.progression.c4_grace_period;
                    state.c4RegisteredTeam = response.progression.c4_registered_team != null ? response.progression.c4_registered_team : "";

                    boolean was8 = (oldBadges >= 8);
                    boolean is8 = (state.badgesObtained >= 8);
                    // The message fires when the count reaches 8 from below, or when it is at 8 or
                    // more but has not yet been shown since the last reset. Going 7 then 8 then 8
                    // gives one message; dropping to 7 clears the flag. The flag is set even when
                    // no player is present, so a missed message is not retried.
                    if (is8 && (!was8 || !hasWarned8Badges)) {
                        hasWarned8Badges = true;
                        net.minecraft.class_310 client = net.minecraft.class_310.method_1551();
                        if (client != null && client.field_1724 != null) {
                            boolean isEn = net.velneza.util.LanguageUtil.isEnglish();
                            String msg = isEn ?
                                "\u00a78[\u00a76Onyx\u00a78] \u00a7aYou have reached the required 8/8 badges! You can now challenge the Elite 4 and conquer the Onyx League! Run \u00a7e/velneza\u00a7a to teleport to the league and talk to \u00a7eArenaKeeper_ \u00a7a!" :
                                "\u00a78[\u00a76Onyx\u00a78] \u00a7aVous avez atteint 8/8 badges requis ! Vous pouvez d\u00e9sormais d\u00e9fier le Conseil 4 et tenter de conqu\u00e9rir la Ligue Onyx ! Faites \u00a7e/velneza\u00a7a pour vous t\u00e9l\u00e9porter \u00e0 la ligue et aller parler \u00e0 \u00a7eArenaKeeper_ \u00a7a!";
                            client.field_1724.method_7353(net.minecraft.class_2561.method_43470(msg), false);
                        }
                    } else if (!is8) {
                        hasWarned8Badges = false;
                    }
                }
                if (response.official_arenas != null) {
                    state.officialArenas = new ArrayList<>(Arrays.asList(response.official_arenas));
                }
                if (response.won_arenas != null) {
                    state.wonArenas = new ArrayList<>(Arrays.asList(response.won_arenas));
                }
                if (response.allowed_arenas != null) {
                    state.allowedArenas = new ArrayList<>(Arrays.asList(response.allowed_arenas));
                }
                if (response.arena_request_statuses != null) {
                    // Compares each new status with the stored one: only an ACCEPTED entry turning
                    // EXPIRED notifies the player. The arena name comes from official_arenas, with
                    // "Arène" as fallback. No notice is sent when no earlier map exists or no
                    // player is present.
                    if (state.arenaRequestStatuses != null && mc.field_1724 != null) {
                        for (String arenaId : response.arena_request_statuses.keySet()) {
                            String newStatus = response.arena_request_statuses.get(arenaId);
                            String oldStatus = state.arenaRequestStatuses.get(arenaId);
                            if ("EXPIRED".equalsIgnoreCase(newStatus) && "ACCEPTED".equalsIgnoreCase(oldStatus)) {
                                String arenaName = "Arène";
                                if (response.official_arenas != null) {
                                    for (net.velneza.network.BackendSync.OfficialArenaInfo oai : response.official_arenas) {
                                        if (arenaId.equalsIgnoreCase(oai.arena_id)) {
                                            arenaName = oai.display_name;
                                            break;
                                        }
                                    }
                                }
                                boolean isEn = net.velneza.util.LanguageUtil.isEnglish();
                                String msg = isEn ? 
                                    "§d[Poke-Phone] §cYour entry window for the gym \"" + arenaName + "\" has expired." :
                                    "§d[Poke-Phone] §cVotre fenêtre d'entrée pour l'arène \"" + arenaName + "\" a expiré.";
                                mc.field_1724.method_7353(net.minecraft.class_2561.method_43470(msg), false);
                                mc.field_1724.method_5783(net.minecraft.class_3417.field_14624.comp_349(), 1.0f, 1.0f);
                            }
                        }
                    }
                    // The whole map is then replaced, so entries missing from the response are
                    // dropped.
                    state.arenaRequestStatuses = response.arena_request_statuses;
                }
                if (response.battle_pass_rewards != null) {
                    state.bpRewards = new ArrayList<>(Arrays.asList(response.battle_pass_rewards));
                }
                if (response.title_milestones != null) {
                    state.titleMilestones = new ArrayList<>(Arrays.asList(response.title_milestones));
                }
                if (response.bp_claims != null) {
                    state.bpClaims = new ArrayList<>(Arrays.asList(response.bp_claims));
                }
                // These onboarding and profile fields are overwritten on every response, whatever
                // its revision, with "" and "unknown.png" as fallbacks.
                state.onyx_os_initialized = response.onyx_os_initialized;
                state.onyx_initialized_without_quest = response.onyx_initialized_without_quest;
                state.onyx_tour_completed = response.onyx_tour_completed;
                state.gender = response.gender != null ? response.gender : "";
                state.trainer_sprite = response.trainer_sprite != null ? response.trainer_sprite : "unknown.png";
                // The stored step only moves forward: with a stored 3, a response of 2 keeps 3 and
                // a response of 7 sets 7.
                if (response.onboarding_step > state.onboarding_step || (response.onboarding_step >= 6 && state.onboarding_step < 6)) {
                    state.onboarding_step = response.onboarding_step;
                }

                state.backendConnected = true;
                state.lastBackendSync = System.currentTimeMillis();
                // The cached community is cleared first, so a failed or null lookup leaves it
                // empty rather than stale; errors from the lookup are ignored.
                net.velneza.community.CommunityCache.updatePlayerCommunity(uuid, null); // Clear cached community to force a fresh fetch
                net.velneza.network.BackendSync.fetchMyCommunityAsync(uuid, 
                    (communityId) -> net.minecraft.class_310.method_1551().execute(() -> {
                        if (communityId != null) {
                            net.velneza.community.CommunityCache.updatePlayerCommunity(uuid, communityId);
                        }
                    }),
                    (err) -> {}
                );
                    // One async save covers every change made in this update.
                    saveAsync();
            });
        }, (err) -> {
            PROGRESSION_SYNC_PENDING.set(false);
            net.minecraft.class_310.method_1551().execute(() -> {
                // Setting lastSync to now - 300000 + 5000 makes the interval check pass again 5
                // seconds from now.
                state.backendConnected = false;
                // Retry after 5 seconds
                lastSync = System.currentTimeMillis() - SYNC_INTERVAL + 5000;
            });
        });
    }

    /**
     * Applies a pushed progression JSON on the execute queue. It is rejected when no account is
     * active, when the player's method_5845 value or the payload's uuid or player_uuid does not
     * match, or when its revision is older than the stored one. A payload without
     * progression_revision counts as 0, so it is accepted only while the stored revision is 0;
     * with a stored 5 it is ignored.
     */
    public static void applyProgressionSnapshot(JsonObject payload) {
        if (payload == null) return;
        net.minecraft.class_310 mc = net.minecraft.class_310.method_1551();
        if (mc == null) return;
        mc.execute(() -> {
            if (state == null) state = new PhoneState();
            if (activeAccountUuid == null) return;
            if (mc.field_1724 != null) {
                String playerUuid = normalizeUuid(mc.field_1724.method_5845());
                if (!activeAccountUuid.equalsIgnoreCase(playerUuid)) return;
            }
            if (payload.has("uuid")) {
                String targetUuid = normalizeUuid(payload.get("uuid").getAsString());
                if (!activeAccountUuid.equalsIgnoreCase(targetUuid)) return;
            }
            if (payload.has("player_uuid")) {
                String targetUuid = normalizeUuid(payload.get("player_uuid").getAsString());
                if (!activeAccountUuid.equalsIgnoreCase(targetUuid)) return;
            }

            long revision = longValue(payload, "progression_revision", 0L);
            if (revision < state.progressionRevision) return;
            state.progressionRevision = revision;

            JsonObject global = object(payload, "global");
            if (global != null) {
                // Each field falls back to its current value, so a partial "global" object changes
                // only the keys it contains.
                state.globalLevel = intValue(global, "level", state.globalLevel);
                state.globalXp = intValue(global, "xp_current", state.globalXp);
                state.globalXpRequired = intValue(global, "xp_required", state.globalXpRequired);
                state.globalXpTotal = intValue(global, "xp_total", state.globalXpTotal);
                state.globalXpBanked = intValue(global, "banked_xp", state.globalXpBanked);
                state.globalXpPercent = doubleValue(global, "xp_percent", state.globalXpPercent);
                state.rankName = stringValue(global, "rank", state.rankName);
                state.streakDays = intValue(global, "streak_days", state.streakDays);
                state.xpToday = intValue(global, "xp_today", state.xpToday);
                state.xpThisWeek = intValue(global, "xp_this_week", state.xpThisWeek);
            }

            JsonObject multipliers = object(payload, "multipliers");
            if (multipliers != null) {
                state.streakBonusMultiplier = doubleValue(multipliers, "streak", state.streakBonusMultiplier);
                // The streak is left out of this product: server 1.5 and grade 1.2 give 1.8, and
                // either one missing counts as 1.0.
                state.xpMultiplier = doubleValue(multipliers, "server", 1.0) * doubleValue(multipliers, "grade", 1.0);
                state.xpMultServer = doubleValue(multipliers, "server", 1.0);
                state.xpMultStreak = doubleValue(multipliers, "streak", state.xpMultStreak);
                state.xpMultGrade = doubleValue(multipliers, "grade", 1.0);
                state.xpMultPersonalChip = doubleValue(multipliers, "personal_chip", 1.0);
                // Stored as the excess over 1: global 1.25 gives 0.25, and a value below 1 or a
                // missing key gives 0.
                state.xpMultGlobalBonus = Math.max(0.0, doubleValue(multipliers, "global", 1.0) - 1.0);
                state.xpMultiplierTotal = doubleValue(multipliers, "total",
                    net.velneza.util.XpMultiplierFormat.total(
                        state.xpMultServer,
                        state.xpMultStreak,
                        state.xpMultGrade,
                        state.xpMultPersonalChip,
                        state.xpMultGlobalBonus));
            }

            // Merges rows by domain: known domains are updated field by field, unknown ones are
            // appended, rows with a blank domain are skipped, and local domains missing from the
            // payload are kept.
            if (payload.has("expertise") && payload.get("expertise").isJsonArray()) {
                Map<String, PhoneState.ExpertiseState> existing = new HashMap<>();
                for (PhoneState.ExpertiseState value : state.expertises) existing.put(value.domain, value);
                for (com.google.gson.JsonElement element : payload.getAsJsonArray("expertise")) {
                    if (!element.isJsonObject()) continue;
                    JsonObject row = element.getAsJsonObject();
                    String domain = stringValue(row, "domain", "");
                    if (domain.isBlank()) continue;
                    // A newly created entry is added to both the lookup map and state.expertises,
                    // so a later row for the same domain updates that same object.
                    PhoneState.ExpertiseState value = existing.computeIfAbsent(domain, ignored -> {
                        PhoneState.ExpertiseState created = new PhoneState.ExpertiseState();
                        created.domain = domain;
                        state.expertises.add(created);
                        return created;
                    });
                    value.level = intValue(row, "level", value.level);
                    value.xpCurrent = intValue(row, "xp_current", value.xpCurrent);
                    value.xpRequired = intValue(row, "xp_required", value.xpRequired);
                    value.xpTotal = intValue(row, "xp_total", value.xpTotal);
                    value.xpBanked = intValue(row, "banked_xp", value.xpBanked);
                    value.xpPercent = doubleValue(row, "xp_percent", value.xpPercent);
                    value.prestigeCount = intValue(row, "prestige_count", value.prestigeCount);
                    // The default is computed after level was updated, so level 100 without
                    // is_maxed gives true.
                    value.isMaxed = boolValue(row, "is_maxed", value.level >= 100);
                }
            }

            state.backendConnected = true;
            state.lastBackendSync = System.currentTimeMillis();
            saveAsync();
        });
    }

    /**
     * Returns null unless the key holds a JSON object, so callers can test a section with a single
     * null check.
     */
    private static JsonObject object(JsonObject parent, String key) {
        try { return parent.has(key) && parent.get(key).isJsonObject() ? parent.getAsJsonObject(key) : null; } catch (Exception ignored) { return null; }
    }

    /**
     * A missing key gives the fallback, and so does a value Gson cannot convert (JSON null, or a
     * non-numeric string such as "abc"), since the exception is swallowed. The long, double and
     * boolean readers below follow the same rule.
     */
    private static int intValue(JsonObject parent, String key, int fallback) {
        try { return parent.has(key) ? parent.get(key).getAsInt() : fallback; } catch (Exception ignored) { return fallback; }
    }

    private static long longValue(JsonObject parent, String key, long fallback) {
        try { return parent.has(key) ? parent.get(key).getAsLong() : fallback; } catch (Exception ignored) { return fallback; }
    }

    private static double doubleValue(JsonObject parent, String key, double fallback) {
        try { return parent.has(key) ? parent.get(key).getAsDouble() : fallback; } catch (Exception ignored) { return fallback; }
    }

    private static boolean boolValue(JsonObject parent, String key, boolean fallback) {
        try { return parent.has(key) ? parent.get(key).getAsBoolean() : fallback; } catch (Exception ignored) { return fallback; }
    }

    /**
     * JSON null is treated like a missing key and gives the fallback instead of throwing.
     */
    private static String stringValue(JsonObject parent, String key, String fallback) {
        try { return parent.has(key) && !parent.get(key).isJsonNull() ? parent.get(key).getAsString() : fallback; } catch (Exception ignored) { return fallback; }
    }

    /**
     * Counts only the calls that reach the boost section; it is reset to 0 whenever a boost is
     * applied.
     */
    private static int tickCounter = 0;
    private static int syncTickCounter = 0;

    /**
     * Every 20th call runs the progression and PokéDollar checks, each with its own time gate.
     * Boost countdown runs only while some boost exists. A boost at 0 is removed on the decrement
     * pass after reaching it, so one with 1 second left goes 1, then 0, then null. The countdown
     * changes are not saved here.
     */
    public static void tick() {
        if (++syncTickCounter >= 20) {
            syncTickCounter = 0;
            syncWithBackend();
            syncPassivePokedollarIfDue();
        }
        if (state == null || (state.activeBoost == null && state.globalBoost == null
                && state.trainerGlobalBoost == null && state.trainerPersonalBoost == null)) return;

        if (++tickCounter % 20 == 0) { // Decrement every 1 second (20 ticks)
            if (state.activeBoost != null) {
                if (state.activeBoost.seconds_left > 0) {
                    state.activeBoost.seconds_left--;
                } else {
                    state.activeBoost = null;
                }
            }
            if (state.globalBoost != null) {
                if (state.globalBoost.seconds_left > 0) {
                    state.globalBoost.seconds_left--;
                } else {
                    state.globalBoost = null;
                }
            }
            if (state.trainerGlobalBoost != null) {
                if (state.trainerGlobalBoost.seconds_left > 0) state.trainerGlobalBoost.seconds_left--;
                else state.trainerGlobalBoost = null;
            }
            if (state.trainerPersonalBoost != null) {
                if (state.trainerPersonalBoost.seconds_left > 0) state.trainerPersonalBoost.seconds_left--;
                else state.trainerPersonalBoost = null;
            }
        }
    }

    /**
     * requestDisplayBalance reports whether a balance request began. The next attempt follows 5
     * minutes after one that started, or 15 seconds after one that did not. Non-finite or negative
     * balances are ignored, and the item cache and wallet refresh only after the backend accepts
     * the value.
     */
    private static void syncPassivePokedollarIfDue() {
        if (!SessionManager.isValidated()) return;
        net.minecraft.class_310 mc = net.minecraft.class_310.method_1551();
        if (mc == null || mc.field_1724 == null || mc.method_1562() == null) return;
        long now = System.currentTimeMillis();
        if (now < nextPokedollarSyncAt) return;

        String uuid = mc.field_1724.method_5667().toString().replace("-", "").toLowerCase();
        boolean started = net.velneza.client.pokecrypto.BankChatScraper.requestDisplayBalance(balance -> {
            if (!Double.isFinite(balance) || balance < 0) return;
            net.velneza.network.BackendSync.syncPokedollarBalanceAsync(uuid, balance, success -> {
                if (!success) return;
                net.velneza.items.ItemManager.get().updateCachedPokdollarBalance(balance);
                net.velneza.items.ItemBackendClient.get().fetchWallet(true);
                net.velneza.util.VelneZaDiagnostics.info("[PhoneDataManager] Passive server PokéDollar balance synced: {}", balance);
            });
        });
        // At now = 1,000,000 a started request sets 1,300,000; a request that did not start sets
        // 1,015,000.
        nextPokedollarSyncAt = now + (started ? POKEDOLLAR_SYNC_INTERVAL : POKEDOLLAR_BUSY_RETRY);
    }

    private static long lastImmediatePokedollarSync = 0;
    private static final long IMMEDIATE_SYNC_COOLDOWN = 2500; // 2.5 seconds cooldown

    /**
     * Has its own 2.5-second cooldown, separate from the passive schedule. It applies the same
     * balance checks and then pushes the passive sync 5 minutes out, whether or not the request
     * began.
     */
    public static void requestImmediatePokedollarSync() {
        if (!SessionManager.isValidated()) return;
        net.minecraft.class_310 mc = net.minecraft.class_310.method_1551();
        if (mc == null || mc.field_1724 == null || mc.method_1562() == null) return;
        long now = System.currentTimeMillis();
        if (now - lastImmediatePokedollarSync < IMMEDIATE_SYNC_COOLDOWN) return;
        lastImmediatePokedollarSync = now;

        String uuid = mc.field_1724.method_5667().toString().replace("-", "").toLowerCase();
        net.velneza.client.pokecrypto.BankChatScraper.requestDisplayBalance(balance -> {
            if (!Double.isFinite(balance) || balance < 0) return;
            net.velneza.network.BackendSync.syncPokedollarBalanceAsync(uuid, balance, success -> {
                if (!success) return;
                net.velneza.items.ItemManager.get().updateCachedPokdollarBalance(balance);
                net.velneza.items.ItemBackendClient.get().fetchWallet(true);
                net.velneza.util.VelneZaDiagnostics.info("[PhoneDataManager] Immediate PokéDollar balance synced: {}", balance);
            });
        });
        // Schedule the standard passive sync to be delayed
        nextPokedollarSyncAt = now + POKEDOLLAR_SYNC_INTERVAL;
    }

    /**
     * Lets the next 20-call pass in tick run the passive sync at once.
     */
    public static void resetPassivePokedollarSync() {
        nextPokedollarSyncAt = 0;
    }

    public static void forceSync() {
        forceSync(false);
    }

    /**
     * Without validation it only logs. PokedexSyncCoordinator.onSessionValidated runs before the
     * cooldown check, so a throttled call still triggers it. Otherwise it zeroes lastSync so the
     * 5-minute gate passes, though a fetch already in flight still blocks a new one.
     */
    public static void forceSync(boolean bypassCooldown) {
        if (!SessionManager.isValidated()) {
            net.velneza.util.VelneZaDiagnostics.debug("[PhoneDataManager] forceSync deferred until session validation");
            return;
        }
        PokedexSyncCoordinator.onSessionValidated();
        long now = System.currentTimeMillis();
        if (!bypassCooldown && now - lastForceSync < FORCE_SYNC_COOLDOWN) {
            net.velneza.util.VelneZaDiagnostics.debug("[PhoneDataManager] forceSync throttled (cooldown active)");
            return;
        }
        lastForceSync = now;
        lastSync = 0; // Reset sync on demand
        syncWithBackend();
    }

    /**
     * Ensures the app table and layout exist and applies the fixed rules below on every call;
     * init, ensureAccount and the global reset all run it. It ends by reconciling the home layout
     * and queuing an async save.
     */
    public static void validateAppStates() {
        if (state == null) return;
        if (state.appStates == null) state.appStates = new HashMap<>();
        if (state.homeLayout == null) state.homeLayout = new PhoneState.HomeLayout();

        String[] system = {"SETTINGS", "ONYX", "GALLERY", "SMS", "PHONE", "MAIL", "CRYPTO", "POKE_APPS", "MAPS"};
        // Overwritten with a fresh AppStatus(true, true) on every call, so no stored status for
        // these apps survives.
        for (String app : system) {
            state.appStates.put(app, new PhoneState.AppStatus(true, true));
        }
        // Legacy arena app entries
        for (String legacy : new String[]{"ARENA_OFFICIAL", "ARENA_COMMUNITY", "ARENA_MY_ARENAS"}) {
            state.appStates.put(legacy, new PhoneState.AppStatus(true, false));
        }
        String[] defaultInstalled = {"SCHOOL", "CALENDAR", "TWITTER"};
        for (String app : defaultInstalled) {
            // A missing entry is created; an existing locked one gets both flags set; an existing
            // unlocked one is left as it is.
            PhoneState.AppStatus s = state.appStates.get(app);
            if (s == null) {
                state.appStates.put(app, new PhoneState.AppStatus(true, true));
            } else if (!s.unlocked) {
                s.unlocked = true;
                s.installed = true;
            }
        }
        // Only unlocked is forced for an existing entry; its installed flag is kept.
        PhoneState.AppStatus notesStatus = state.appStates.get("NOTES");
        if (notesStatus == null) {
            state.appStates.put("NOTES", new PhoneState.AppStatus(true, false));
        } else {
            notesStatus.unlocked = true;
        }

        // Initialize ShinyHuntData if necessary
        if (state.shinyHunt == null) {
            state.shinyHunt = new PhoneState.ShinyHuntData();
        }
        if (state.shinyHunt.activeHunts == null) {
            state.shinyHunt.activeHunts = new ArrayList<>();
        }
        if (state.shinyHunt.historyHunts == null) {
            state.shinyHunt.historyHunts = new ArrayList<>();
        }
        if (state.shinyHunt.favoriteHuntIds == null) {
            state.shinyHunt.favoriteHuntIds = new ArrayList<>();
        }

        // Shiny Hunt app is always unlocked
        PhoneState.AppStatus shinyHuntStatus = state.appStates.get("SHINY_HUNT");
        if (shinyHuntStatus == null) {
            state.appStates.put("SHINY_HUNT", new PhoneState.AppStatus(true, false));
        } else {
            shinyHuntStatus.unlocked = true;
        }
        String[] unlockable = {"MUSIC", "PORTAL_TEAMS", "DONJONS_HELPER", "SIGNAL_DETECTOR", "ARENAS_STRUCTURES", "SHOP"};
        // Added only when absent, so an unlock the player already earned is kept.
        for (String app : unlockable) {
            if (!state.appStates.containsKey(app)) {
                state.appStates.put(app, new PhoneState.AppStatus(false, false));
            }
        }
        // Re-locks these two apps once; raising the version to 1 stops later calls from undoing
        // new unlocks.
        if (state.lockedPhoneAppsMigrationVersion < 1) {
            for (String app : new String[]{"ARENAS_STRUCTURES", "SIGNAL_DETECTOR"}) {
                state.appStates.put(app, new PhoneState.AppStatus(false, false));
            }
            state.lockedPhoneAppsMigrationVersion = 1;
        }

        PhoneState.AppStatus communityStatus = state.appStates.get("COMMUNITY");
        if (communityStatus == null) {
            state.appStates.put("COMMUNITY", new PhoneState.AppStatus(false, false));
        } else {
            // An existing COMMUNITY entry counts as unlocked exactly when it is installed.
            communityStatus.unlocked = communityStatus.installed;
        }
        // Resets WIKI once for any state whose migration version is below 4.
        if (state.wikiPhoneLockMigrationVersion < 4) {
            state.appStates.put("WIKI", new PhoneState.AppStatus(true, false));
            state.wikiPhoneLockMigrationVersion = 4;
        }

        // Sets the default dock once and marks the layout as dirty; the version bump keeps later
        // calls from overwriting a dock the player arranged.
        if (state.defaultDockAppsMigrationVersion < 1) {
            state.defaultDockAppsMigrationVersion = 1;
            if (state.homeLayout != null) {
                state.homeLayout.dock = new ArrayList<>(List.of("SMS", "PHONE", "TWITTER", "MAPS"));
                state.homeLayout.dirty = true;
            }
        }

        net.velneza.client.phone.PhoneHomeLayoutManager.get().reconcileNow();
        saveAsync();
    }

    /**
     * The twelve ids refused here are the system and legacy arena apps that validateAppStates
     * forces on every call. A null name throws NullPointerException.
     */
    public static boolean isAppRemovable(String appName) {
        return !appName.equals("SETTINGS") && !appName.equals("ONYX") && !appName.equals("GALLERY") &&
               !appName.equals("SMS") && !appName.equals("PHONE") && !appName.equals("MAIL") &&
               !appName.equals("CRYPTO") && !appName.equals("POKE_APPS") && !appName.equals("MAPS") &&
               !appName.equals("ARENA_OFFICIAL") && !appName.equals("ARENA_COMMUNITY") && !appName.equals("ARENA_MY_ARENAS");
    }
}
