/*
 * Holds the phone's client-side state as one mutable object of public fields. It covers setup and
 * PIN flags, appearance, notifications, control toggles, global and per-domain progression, quest,
 * arena and Pokédex counters, notes, shiny-hunt counters, wallet history and app layouts. Callers
 * read and write the fields directly. The few accessors derive values through fallbacks, such as
 * getTotalQuestsCompleted falling back to getEphemeralQuestsCompleted and getArenaWins taking the
 * larger of two counts. The nested classes are plain data holders: their no-arg constructors keep
 * the field defaults, and their other constructors stamp ids, times or flags.
 */
package net.velneza.client.phone;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.velneza.network.BackendSync;
import net.velneza.util.LanguageUtil;

public class PhoneState {

    public String ownerUuid = "";
    public boolean isSetupComplete = false;
    public String phoneNumber = "";
    /**
     * pinCode and pinSalt are stored side by side; nothing in this class computes or checks either
     * value.
     */
    public String pinCode = "";
    public String pinSalt = "";
    public boolean pinEnabled = false;
    public boolean pinResetRequired = false;
    /** PIN reset revisions already consumed by this phone document. */
    public Map<String, Long> appliedPinResetRevisions = new HashMap<>();
    /** Global phone reset revisions already consumed by this phone document. */
    public Map<String, Long> appliedGlobalPhoneResetRevisions = new HashMap<>();
    public transient String securitySecret = ""; // session-only, not persisted
    public boolean alwaysLock = false;
    public boolean biometricEnabled = false;

    // Wallpapers
    public String homeWallpaper = "default_home";
    public String lockWallpaper = "default_lock";
    public String pcWallpaper = "default_home";

    // Theme Engine
    public String themeMode = "DARK";
    public int accentColor = 0xFF0A84FF; // #0A84FF
    public boolean dynamicIslandEnabled = true;
    public boolean showBatteryPercent = true;

    // Language
    public String language = "AUTO";

    // Notifications
    public List<PhoneNotification> notifications = new ArrayList<>();
    public boolean notificationsEnabled = true;
    public boolean showPreviewsLocked = true;

    /**
     * Kept apart from notifications, so nothing here makes the badge count match the number of
     * unread entries in the list.
     */
    public int notificationBadgeCount = 0;

    // Control Center
    public boolean wifiEnabled = true;
    public boolean bluetoothEnabled = false;
    public boolean airplaneModeEnabled = false;
    public boolean doNotDisturbEnabled = false;
    /**
     * Plain ints with no bounds enforced in this class.
     */
    public int brightness = 75;
    public int volume = 50;

    // Ringtone
    public String ringtoneSourceType = "BUILTIN";
    /**
     * Source id and display name are separate fields, so changing ringtoneSourceId leaves
     * ringtoneDisplayName unchanged unless the caller updates it too.
     */
    public String ringtoneSourceId = "classic";
    public String ringtoneDisplayName = "Classique";
    public int ringtoneVolume = 70;

    /** Local progression revision (not persisted). */
    public transient long progressionRevision = 0;

    // Global progression
    public int globalLevel = 1;
    /**
     * Progression values are stored as given; nothing here recomputes globalXpPercent from
     * globalXp and globalXpRequired, or levels up when globalXp reaches the requirement.
     */
    public int globalXp = 0;
    public int globalXpRequired = 200;
    public int globalXpTotal = 0;
    public int globalXpBanked = 0;
    public double globalXpPercent = 0.0; // 0..100
    public String rankName = "Apprenti Dresseur";
    public String bioEpopee = "";
    public int streakDays = 0;
    public double streakBonusMultiplier = 1.0;
    public double xpMultiplier = 1.0;
    public double xpMultiplierTotal = 1.0;
    public double xpMultServer = 1.0;
    public double xpMultStreak = 1.0;
    public double xpMultGrade = 1.0;
    public double xpMultPersonalChip = 1.0;
    /**
     * Defaults to 0.0, while the other factors default to 1.0; no code in this class combines the
     * factors into xpMultiplier or xpMultiplierTotal.
     */
    public double xpMultGlobalBonus = 0.0;
    public double xpMultPortalTeam = 1.0;
    public int xpToday = 0;
    public int xpThisWeek = 0;
    /**
     * selectedTitle and selectedTitles are kept independently; setting one does not update the
     * other.
     */
    public String selectedTitle = "";
    public List<String> selectedTitles = new ArrayList<>();
    /**
     * Null when no boost is set, so readers must null-check activeBoost and globalBoost.
     */
    public BackendSync.XpBoost activeBoost = null;

    public BackendSync.XpBoost globalBoost = null;

    // Trainer Chip boosts (one global, one personal).
    public static class TrainerBoost {
        public String scope = "ALL";
        public double multiplier = 1.0;
        public int seconds_left = 0;
        public int duration_seconds = 0;
        public String activation_id = "";
        public String activated_by = "";
        public String source_type = "";
    }
    /**
     * Both trainer boosts start as null rather than as a neutral TrainerBoost.
     */
    public TrainerBoost trainerGlobalBoost = null;
    public TrainerBoost trainerPersonalBoost = null;
    public List<BackendSync.TitleData> unlockedTitles = new ArrayList<>();

    /** Progression state of a single expertise domain. */
    public static class ExpertiseState {
        public String domain = "";
        public int level = 1;
        public int xpCurrent = 0;
        public int xpRequired = 100;
        public int xpTotal = 0;
        public int xpBanked = 0;
        public double xpPercent = 0.0;
        public String titleCurrent = "Novice";
        public String titleNext = "";
        public int titleNextAtLevel = 0;
        public boolean isMaxed = false;
        public int prestigeCount = 0;

        /**
         * Leaves every default in place, so xpPercent stays 0.0 and isMaxed stays false unless set
         * directly.
         */
        public ExpertiseState() {}

        /**
         * Derives xpPercent and isMaxed from the arguments; xpBanked is not a parameter and stays
         * 0.
         */
        public ExpertiseState(String domain, int level, int xpCurrent, int xpRequired, int xpTotal,
                               String titleCurrent, String titleNext, int titleNextAtLevel, int prestigeCount) {
            this.domain = domain;
            this.level = level;
            this.xpCurrent = xpCurrent;
            this.xpRequired = xpRequired;
            this.xpTotal = xpTotal;
            // Example: xpCurrent 45 with xpRequired 180 gives 25.0. A zero or negative xpRequired
            // yields 100.0 instead of dividing by zero.
            this.xpPercent = xpRequired > 0 ? (double) xpCurrent / xpRequired * 100.0 : 100.0;
            this.titleCurrent = titleCurrent;
            this.titleNext = titleNext;
            this.titleNextAtLevel = titleNextAtLevel;
            // True for level 100 and any higher value, so a level past 100 still counts as maxed.
            this.isMaxed = level >= 100;
            this.prestigeCount = prestigeCount;
        }
    }

    public List<ExpertiseState> expertises = new ArrayList<>();

    public int winsTotal = 0;
    public int skillStreak = 0;
    public double winRate = 0.0;

    // Pokédex
    public int pokedexCount = 0;
    public int pokedexTotal = 0;
    /**
     * Stored as received; not derived here from pokedexCount and pokedexTotal.
     */
    public double pokedexPercentage = 0.0;

    // Tokens + events
    public int tokens = 0;
    public int eventsParticipated = 0;
    public int eventsTotalScore = 0;

    // Arenas
    public int arenaWins = 0;
    // Never reports fewer wins than the number of won arenas known locally.
    public int getArenaWins() {
        // A null wonArenas list counts as zero. Example: arenaWins 3 with 5 entries in wonArenas
        // returns 5.
        int wonCount = (wonArenas != null) ? wonArenas.size() : 0;
        return Math.max(this.arenaWins, wonCount);
    }
    public int arenaAttemptsOnyx = 0;
    public int arenaAttemptsTotal = 0;

    // Parcours
    public int parcoursCompleted = 0;
    public int parcoursAvailable = 0;
    public int parcoursFinished = 0;
    public int parcoursAttempts = 0;
    public int parcoursScore = 0;

    public int pokekartQuickCups = 0;
    public int pokekartRankedCups = 0;

    public int carddexObtained = 0;
    public int carddexSeen = 0;
    public int carddexGraded = 0;
    public double carddexAverageGrade = 0.0;

    public int questsCompletedTotal = 0;
    public int ephemeralQuestsCompleted = 0;
    // Falls back to the daily/weekly/monthly counters when no unified count is set.
    public int getEphemeralQuestsCompleted() {
        // Only a positive value counts as set; 0 or a negative value falls through to the summed
        // counters.
        if (this.ephemeralQuestsCompleted > 0) {
            return this.ephemeralQuestsCompleted;
        }
        // Dailies and weeklies come from their count fields, and monthlies from the size of
        // monthlyQuestsCompleted. Example: 2 daily, 1 weekly and 3 monthly ids give 6.
        return this.dailyQuestsCompletedCount + this.weeklyQuestsCompletedCount
               + (this.monthlyQuestsCompleted != null ? this.monthlyQuestsCompleted.size() : 0);
    }
    /**
     * Chained fallback: a positive questsCompletedTotal wins; otherwise the result comes from
     * getEphemeralQuestsCompleted, which may itself fall back to the summed counters.
     */
    public int getTotalQuestsCompleted() {
        if (questsCompletedTotal > 0) return questsCompletedTotal;
        return getEphemeralQuestsCompleted();
    }
    public double storyProgressMain = 0.0;
    public double storyProgressSecondary = 0.0;
    /**
     * Stored on its own; it is not computed from the main and secondary values.
     */
    public double storyProgressTotal = 0.0;

    public int roleIndex = 0;
    public int battlePassXp = 0;

    // Battle Pass state
    public List<BackendSync.BattlePassReward> bpRewards = new ArrayList<>();
    public List<BackendSync.BPClaim> bpClaims = new ArrayList<>();
    public List<BackendSync.TitleMilestone> titleMilestones = new ArrayList<>();

    // Daily/Monthly Tasks
    public List<String> dailyQuestsCompleted = new ArrayList<>();
    public List<String> monthlyQuestsCompleted = new ArrayList<>();
    public long lastDailyReset = 0; // Timestamp
    public long lastMonthlyReset = 0; // Timestamp

    public int dailyQuestsCompletedCount = 0;
    /**
     * Default totals are 4 daily and 3 weekly quests; the count fields beside them are not capped
     * at these totals here.
     */
    public int dailyQuestsTotal = 4;
    public int weeklyQuestsCompletedCount = 0;
    public int weeklyQuestsTotal = 3;

    // Badges
    public int badgesObtained = 0;
    public int badgesTotal = 8;
    /**
     * The array length matches the default badgesTotal of 8, but changing badgesTotal does not
     * resize the array.
     */
    public int[] badges = new int[8];

    public int c4GracePeriod = 0;
    public String c4RegisteredTeam = "";

    // Onyx App Store Progression
    public boolean onyx_os_initialized = false;
    public boolean onyx_initialized_without_quest = false;
    public boolean onyx_tour_completed = false;
    public String gender = "";
    public String trainer_sprite = "unknown.png";

    // Desktop Tour state
    public int onboarding_step = -1; // -1: not started

    // Arenas Colosseum
    public List<BackendSync.OfficialArenaInfo> officialArenas = new ArrayList<>();
    /**
     * Read by getArenaWins, so adding entries here can raise the reported win count above
     * arenaWins.
     */
    public List<BackendSync.WonArenaInfo> wonArenas = new ArrayList<>();
    public List<String> allowedArenas = new ArrayList<>();
    public java.util.Map<String, String> arenaRequestStatuses = new HashMap<>();

    public boolean onboardingCompleted = false;
    public int acceptedRulesVersion = 0;

    public boolean hideWelcomeScreen = false;

    public boolean tutorialCompleted = false;

    /**
     * Accessors over the public tutorialCompleted field; direct field writes and
     * setTutorialCompleted reach the same value.
     */
    public boolean isTutorialCompleted() { return tutorialCompleted; }
    public void setTutorialCompleted(boolean v) { this.tutorialCompleted = v; }

    // Backend sync
    public long lastBackendSync = 0;
    public boolean backendConnected = false;

    // App Manager
    public Map<String, Boolean> appPermissions = new HashMap<>();
    public List<String> favoriteApps = new ArrayList<>();
    public List<String> hiddenApps = new ArrayList<>();
    
    // Contacts
    public List<PhoneContact> contacts = new ArrayList<>();

    // Notes
    public List<PhoneNote> localNotes = new ArrayList<>();
    /**
     * localNotes and foundNotes are separate lists; nothing here moves a note from one to the
     * other.
     */
    public List<PhoneNote> foundNotes = new ArrayList<>();
    public String structureNotesOwner = "";

    // Shiny hunting
    public ShinyHuntData shinyHunt = new ShinyHuntData();

    /**
     * A hunt's counter sits in activeHunts or historyHunts only as callers place it.
     * favoriteHuntIds holds ShinyHuntCounter.id values, with nothing checking that they exist.
     */
    public static class ShinyHuntData {
        public List<ShinyHuntCounter> activeHunts = new ArrayList<>();
        public List<ShinyHuntCounter> historyHunts = new ArrayList<>();
        public List<String> favoriteHuntIds = new ArrayList<>();
        public boolean hudEnabled = true;
        /**
         * A new ShinyHuntCounter does not read this value; its own baseRate field has a separate
         * default.
         */
        public int defaultBaseRate = 4096;
    }

    public static class ShinyHuntCounter {
        /**
         * Field initializers give each counter created with new a fresh random id and a creation
         * time taken at construction.
         */
        public String id = UUID.randomUUID().toString();
        public String species = "";
        public String targetForm = "SHINY";
        public int count = 0;
        public int shiniesEncountered = 0;
        public int radiantsEncountered = 0;
        public long createdAtMs = System.currentTimeMillis();
        /**
         * completedAtMs and completed are not linked here; a caller must set both when finishing a
         * hunt.
         */
        public long completedAtMs = 0L;
        public long playTimeSeconds = 0L;
        public boolean completed = false;
        public int baseRate = 4096;
        public List<EncounterLogEntry> encounterLogs = new ArrayList<>();
    }

    public static class EncounterLogEntry {
        public String id = UUID.randomUUID().toString();
        public String species = "";
        public boolean isShiny = false;
        public boolean isRadiant = false;
        public boolean isTarget = false;
        /**
         * Records the counter's count at the time of the encounter; it is not updated when the
         * counter changes later.
         */
        public int countAtEncounter = 0;
        public long timestampMs = System.currentTimeMillis();
    }

    public static class PhoneNote {
        public String id = UUID.randomUUID().toString();
        public String title = "";
        public String content = "";
        public long updatedAt = System.currentTimeMillis();
        public String author = "";
        public String category = "";
        public boolean locked = false;
        public String sourceKey = "";
        public String structureId = "";
        /** Localized variants; the display helpers fall back to the plain fields when empty. */
        public String titleFr = "";
        public String titleEn = "";
        public String dateFr = "";
        public String dateEn = "";
        public String contentFr = "";
        public String contentEn = "";
        public String tagFr = "";
        public String tagEn = "";
        /**
         * Starts at 1 for every note; nothing in this class increments it.
         */
        public int sourceRevision = 1;

        public PhoneNote() {
        }

        /**
         * Unlike the no-arg constructor, this one marks the note locked. It re-stamps updatedAt,
         * and the id comes from the field initializer.
         */
        public PhoneNote(String title, String content, String author, String category) {
            this.title = title;
            this.content = content;
            this.updatedAt = System.currentTimeMillis();
            this.author = author;
            this.category = category;
            this.locked = true;
        }

        /** Returns the title in the active language, falling back to the plain title. */
        public String displayTitle() {
            // LanguageUtil.isEnglish selects the English or French variant; a null or blank
            // variant falls back to the plain title.
            String loc = LanguageUtil.isEnglish() ? titleEn : titleFr;
            return (loc != null && !loc.isBlank()) ? loc : title;
        }

        /**
         * Same fallback rule as displayTitle, applied to content.
         */
        public String displayContent() {
            String loc = LanguageUtil.isEnglish() ? contentEn : contentFr;
            return (loc != null && !loc.isBlank()) ? loc : content;
        }

        /**
         * No plain-field fallback here: a null variant gives an empty string, and a blank variant
         * is returned as is rather than replaced.
         */
        public String displayDate() {
            String loc = LanguageUtil.isEnglish() ? dateEn : dateFr;
            return (loc != null) ? loc : "";
        }

        /**
         * A missing or blank localized tag falls back to category, not to a plain tag field.
         */
        public String displayTag() {
            String loc = LanguageUtil.isEnglish() ? tagEn : tagFr;
            return (loc != null && !loc.isBlank()) ? loc : category;
        }
    }

    public String currentSong = "";
    public boolean musicPlaying = false;
    public int musicVolume = 70;

    // Crypto/Wallet
    public java.util.Map<String, Double> cryptoBalances = new HashMap<>();
    public List<CryptoTransaction> cryptoHistory = new ArrayList<>();

    /**
     * The no-arg constructor leaves every field null or 0. The four-argument constructor stamps
     * timestamp with the current time.
     */
    public static class CryptoTransaction {
        public String type;
        public String cryptoId;
        public double amount;
        public String fromTo;
        public long timestamp;

        public CryptoTransaction() {
        }

        public CryptoTransaction(String type, String cryptoId, double amount, String fromTo) {
            this.type = type;
            this.cryptoId = cryptoId;
            this.amount = amount;
            this.fromTo = fromTo;
            this.timestamp = System.currentTimeMillis();
        }
    }

    /**
     * Only the four-argument constructor assigns a random id and a timestamp; the no-arg form
     * leaves id null and timestamp 0. The action fields stay null unless set.
     */
    public static class PhoneNotification {
        public String id;
        public String appName;
        public String title;
        public String message;
        public String icon;
        public long timestamp;
        public boolean read = false;
        public String actionType;
        public String actionTarget;
        public String actionPeerUuid;

        public PhoneNotification() {
        }

        public PhoneNotification(String appName, String title, String message, String icon) {
            this.id = UUID.randomUUID().toString();
            this.appName = appName;
            this.title = title;
            this.message = message;
            this.icon = icon;
            this.timestamp = System.currentTimeMillis();
        }
    }

    /**
     * Only the two-argument constructor sets an avatar; the no-arg form leaves avatar, name and
     * number null.
     */
    public static class PhoneContact {
        public String name;
        public String phoneNumber;
        public String avatar;
        public boolean favorite = false;

        public PhoneContact() {
        }

        public PhoneContact(String name, String phoneNumber) {
            this.name = name;
            this.phoneNumber = phoneNumber;
            this.avatar = "👤";
        }
    }

    public Map<String, AppStatus> appStates = new HashMap<>();

    /**
     * These migration counters start at 0; this class only stores them and runs no migration.
     */
    public int lockedPhoneAppsMigrationVersion = 0;

    public int wikiPhoneLockMigrationVersion = 0;

    public int defaultDockAppsMigrationVersion = 0;

    public HomeLayout homeLayout = new HomeLayout();

    public OnyxDesktopLayout onyxDesktopLayout = new OnyxDesktopLayout();

    /**
     * revision, updatedAtMs and dirty are plain values; nothing here bumps them when dock or pages
     * change. Each entry in pages is one page's list of strings.
     */
    public static class HomeLayout {
        public int schemaVersion = 1;
        public long revision = 0;
        public long updatedAtMs = 0;
        public List<String> dock = new ArrayList<>();
        public List<List<String>> pages = new ArrayList<>();
        public boolean dirty = false;

        public HomeLayout() {}
    }

    /**
     * Same shape as HomeLayout, with desktopPages in place of pages, and tracked with its own
     * revision and dirty flag.
     */
    public static class OnyxDesktopLayout {
        public int schemaVersion = 1;
        public long revision = 0;
        public long updatedAtMs = 0;
        public List<String> dock = new ArrayList<>();
        public List<List<String>> desktopPages = new ArrayList<>();
        public boolean dirty = false;

        public OnyxDesktopLayout() {}
    }

    /**
     * unlocked and installed are independent flags, so an app can be installed while still locked.
     */
    public static class AppStatus {
        public boolean unlocked = false;
        public boolean installed = false;

        public AppStatus() {
        }

        public AppStatus(boolean unlocked, boolean installed) {
            this.unlocked = unlocked;
            this.installed = installed;
        }
    }
}
