/*
 * Holds the client's Pokevent game state as static fields, so every part of the client reads and
 * writes one shared copy instead of passing an object around. Game flags, local-player permissions
 * and lists of world objects (merchants, points of interest, vaults, doors, quests, smoke clouds)
 * sit side by side, and the nested classes are plain holders with public fields. A few of them
 * derive values when built: DeathDrop computes its expiry, ItemSpawnData builds its label, and
 * MerchantData reads quest data from its dialogue JSON. Every list except randomSpawnpoints is a
 * CopyOnWriteArrayList, so a loop over it sees a snapshot even if another thread changes it
 * meanwhile. clear() puts most of the game state back to its defaults, and the last methods use
 * deadPlayers with the join and admin flags to decide which game messages and chat lines the local
 * player sees.
 */
package net.velneza.pokevent;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.HashSet;
import java.util.Set;

import net.velneza.world.VirtualDoorIndex;

/**
 * Every member is static, so there is one shared copy of this state per client; a reader always
 * sees whatever the last writer stored.
 */
public class PokeventState {
    // --- ÉTAT GLOBAL DU SERVEUR ---
    public static String gameState = "WAITING";
    public static String lobbyWarp = "lobby";
    /**
     * -1 is both the starting value and what clear() restores.
     */
    public static int lobbyCountdown = -1;
    public static boolean pvpActive = false;
    public static long pvpStartTime = 0;
    /**
     * clear() restores this same literal 2700, so the initializer and the reset must be changed
     * together.
     */
    public static int pvpStartDelay = 2700; // Délai avant début PvP
    /**
     * The empty string is the default here and after clear().
     */
    public static String alphaPlayer = "";
    
    // Système pour les annonces personnalisées
    public static String customAnnounceTitle = null;
    public static String customAnnounceSubtitle = null;
    /**
     * Stamped from VelneZaTime.serverNowMillis() by showCustomAnnouncement, not from the local
     * system clock.
     */
    public static long customAnnounceTime = 0;
    /**
     * Milliseconds; read together with customAnnounceTime.
     */
    public static int customAnnounceDuration = 0;
    
    /**
     * Sets all four announcement fields together. The start comes from the same server clock that
     * DeathDrop and isVisionActive use, so the announcement ends at customAnnounceTime +
     * durationMs on that clock; for example, a start at 10000 with durationMs 3000 ends at 13000.
     * clear() resets all four fields.
     */
    public static void showCustomAnnouncement(String title, String subtitle, int durationMs) {
        PokeventState.customAnnounceTitle = title;
        PokeventState.customAnnounceSubtitle = subtitle;
        PokeventState.customAnnounceTime = net.velneza.util.VelneZaTime.serverNowMillis();
        PokeventState.customAnnounceDuration = durationMs;
    }

    // --- ÉTAT DU JOUEUR LOCAL ---
    public static int balance = 0;
    /**
     * This flag and the three permission flags below are not touched by clear(), so they survive a
     * game reset.
     */
    public static boolean isAdmin = false; // Permission Admin Pokévent (ou Global Admin)
    public static boolean isGlobalAdmin = false; // Permission Global Admin Serveur
    public static boolean isModoParcours = false; // Permission Modérateur Quêtes
    public static boolean isEventMaker = false;   // Permission Événement Visuel

    // Index de l'action Sneak sélectionnée par le joueur
    // Sauvegardé dans VelneZaConfig pour persistance entre sessions
    public static int getSneakActionIndex() {
        // Reads the config singleton on every call; no copy of the index is kept in this class.
        return net.velneza.config.VelneZaConfig.get().selectedSneakActionIndex;
    }

    /**
     * The in-memory config is changed first and then written to disk. If the save throws, only an
     * error line is logged and the new index stays in memory, so getSneakActionIndex returns it
     * for the rest of the session even though it was not saved.
     */
    public static void setSneakActionIndex(int index) {
        net.velneza.config.VelneZaConfig config =
            net.velneza.config.VelneZaConfig.get();
        config.selectedSneakActionIndex = index;
        try {
            // The field must already be set when save() runs, or the file would store the previous
            // index.
            me.shedaniel.autoconfig.AutoConfig.getConfigHolder(
                net.velneza.config.VelneZaConfig.class).save();
        } catch (Exception e) {
            net.velneza.util.VelneZaDiagnostics.error(
                "[Pokevent] Failed to save sneak action index: " + e.getMessage());
        }
    }

    /**
     * Read by shouldShowGameMessages; a player who has not joined gets no game messages unless
     * isAdmin is set.
     */
    public static boolean hasJoined = false;
    /**
     * volatile makes a write from one thread visible to reads on other threads. clear() does not
     * reset it.
     */
    public static volatile boolean isPokeventDisabled = false;
    public static boolean isEventOpen = false;
    public static boolean voiceMutedByAdmin = false; // Muté de force par un admin
    /**
     * Reset to 0 by clear().
     */
    public static long gameStartTime = 0;
    
    // --- DONNÉES DU JEU ---
    public static class DeathDrop {
        /**
         * Identifies the drop among the entries of activeDeathDrops.
         */
        public String id;
        public String victim;
        public String killer;
        public double x, y, z;
        public String dimension;
        public long createdAt;
        public long expireAt; // expire 5 minutes après création
        /**
         * expireAt is createdAt plus 5 * 60 * 1000 = 300000 ms. For example, createdAt 1000000
         * gives expireAt 1300000. The product fits in an int and is widened to long by the
         * addition.
         */
        public DeathDrop(String id, String victim, String killer,
                         double x, double y, double z, String dimension, long createdAt) {
            this.id = id;
            this.victim = victim;
            this.killer = killer;
            this.x = x; this.y = y; this.z = z;
            this.dimension = dimension;
            this.createdAt = createdAt;
            this.expireAt = createdAt + 5 * 60 * 1000;
        }
        /**
         * Uses >=, so a drop counts as expired at exactly expireAt. The test is only meaningful if
         * createdAt was taken from the same VelneZaTime server clock.
         */
        public boolean isExpired() {
            return net.velneza.util.VelneZaTime.serverNowMillis() >= expireAt;
        }
    }

    /**
     * The field is final, so clear() empties this list in place instead of replacing it.
     */
    public static final java.util.List<DeathDrop> activeDeathDrops = new java.util.concurrent.CopyOnWriteArrayList<>();

    /**
     * Null means no pending request; clear() resets it together with pendingTpaTime.
     */
    public static String pendingTpaSender = null;
    public static long pendingTpaTime = 0;
    /**
     * This count and deadCount both return to 0 in clear().
     */
    public static int aliveCount = 0;
    public static int deadCount = 0;

    // --- MANCHES & JALONS ---
    public static int kills = 0;
    public static int credits = 0;
    /**
     * The three reward labels default to the empty string and clear() restores them.
     */
    public static String reward1st = "";
    public static String reward2nd = "";
    public static String reward3rd = "";
    /**
     * A plain ArrayList, the only list here that is not copy-on-write; clear() empties it in
     * place.
     */
    public static java.util.List<net.minecraft.class_2338> randomSpawnpoints = new java.util.ArrayList<>();
    
    // --- NPC MERCHANTS ---
    public static class MerchantData {
        public String id;
        public String name;
        public String questName = "";      // Nom de la quête FR stockée dans le JSON
        public String questNameEn = "";    // Nom de la quête EN stockée dans le JSON
        public double questX = 0, questY = 0, questZ = 0; // Position de la quête stockée dans le JSON
        public double x, y, z;
        public boolean isActive = true; // Par défaut actif
        public String skinName;
        public String interactionType; // shop/quest
        public String interactionTarget; // shop_id / quest_id
        /**
         * A null passed to the constructor becomes "Commun".
         */
        public String questRarity;
        public int rewardDollars;
        public int rewardCredits;
        public String dialogueJson; // JSON de dialogue (tableau ou objet)
        /**
         * getDialogueList overwrites this on every call. It stays false unless the dialogue JSON
         * is an object with a "givesQuest" key.
         */
        public boolean givesQuest = false;

        /**
         * Passes a null dialogueJson, so getDialogueList returns its single French fallback line
         * and the quest fields keep their defaults.
         */
        public MerchantData(String id, String name, double x, double y, double z, String skinName, String interactionType, String interactionTarget, String questRarity, int rewardDollars, int rewardCredits) {
            this(id, name, x, y, z, skinName, interactionType, interactionTarget, questRarity, rewardDollars, rewardCredits, null);
        }

        /**
         * Only interactionType, interactionTarget and questRarity get replacements for null
         * ("shop", "shop_pokevent", "Commun"). name, skinName and dialogueJson are stored as
         * given, even when null.
         */
        public MerchantData(String id, String name, double x, double y, double z, String skinName, String interactionType, String interactionTarget, String questRarity, int rewardDollars, int rewardCredits, String dialogueJson) {
            this.id = id;
            this.name = name;
            this.x = x;
            this.y = y;
            this.z = z;
            this.skinName = skinName;
            this.interactionType = interactionType != null ? interactionType : "shop";
            this.interactionTarget = interactionTarget != null ? interactionTarget : "shop_pokevent";
            this.questRarity = questRarity != null ? questRarity : "Commun";
            this.rewardDollars = rewardDollars;
            this.rewardCredits = rewardCredits;
            this.dialogueJson = dialogueJson;
            // This call fills givesQuest, questName, questNameEn and the quest coordinates from
            // dialogueJson. The returned list is thrown away.
            this.getDialogueList(); // Initialiser les valeurs de questName au chargement
        }

        /**
         * Accepts two JSON shapes. A bare array of strings gives dialogue lines only. An object
         * gives its "dialogues" array plus optional givesQuest, questName, questNameEn and
         * questX/Y/Z. Any other JSON value adds nothing. The result is never empty, because an
         * empty list gets one fallback line.
         */
        public java.util.List<String> getDialogueList() {
            java.util.List<String> list = new java.util.ArrayList<>();
            // Resets the quest fields before parsing. Without this, keys missing from a newer
            // dialogueJson would keep values from an earlier parse.
            this.givesQuest = false; this.questName = ""; this.questNameEn = "";
            this.questX = 0; this.questY = 0; this.questZ = 0;
            if (dialogueJson != null && !dialogueJson.trim().isEmpty()) {
                // Parse and type errors are swallowed, and work done before the error is kept. For
                // {"dialogues":["Hi",{}],"givesQuest":true}, "Hi" is added, the {} element throws,
                // and givesQuest is never read, so it stays false.
                try {
                    JsonElement parsed = JsonParser.parseString(dialogueJson);
                    if (parsed.isJsonArray()) {
                        JsonArray arr = parsed.getAsJsonArray();
                        for (JsonElement el : arr) list.add(el.getAsString());
                    } else if (parsed.isJsonObject()) {
                        JsonObject obj = parsed.getAsJsonObject();
                        // A "dialogues" key whose value is not an array is ignored and no lines
                        // come from it.
                        if (obj.has("dialogues") && obj.get("dialogues").isJsonArray()) {
                            JsonArray arr = obj.getAsJsonArray("dialogues");
                            for (JsonElement el : arr) list.add(el.getAsString());
                        }
                        if (obj.has("givesQuest")) this.givesQuest = obj.get("givesQuest").getAsBoolean();
                        if (obj.has("questName")) this.questName = obj.get("questName").getAsString();
                        if (obj.has("questNameEn")) this.questNameEn = obj.get("questNameEn").getAsString();
                        // Each coordinate is read on its own; a missing key leaves that axis at 0
                        // from the reset above.
                        if (obj.has("questX")) this.questX = obj.get("questX").getAsDouble();
                        if (obj.has("questY")) this.questY = obj.get("questY").getAsDouble();
                        if (obj.has("questZ")) this.questZ = obj.get("questZ").getAsDouble();
                    }
                } catch (Exception ignored) {}
            }
            // Ensures callers always get at least one line, even for null, blank or unreadable
            // JSON.
            if (list.isEmpty()) list.add("§fBonjour aventurier ! J'ai un défi de taille pour toi.");
            return list;
        }

        /** Retourne les dialogues anglais; liste vide si non disponible. */
        public java.util.List<String> getDialogueListEn() {
            java.util.List<String> list = new java.util.ArrayList<>();
            if (dialogueJson == null || dialogueJson.trim().isEmpty()) return list;
            try {
                com.google.gson.JsonElement parsed = com.google.gson.JsonParser.parseString(dialogueJson);
                if (parsed.isJsonObject()) {
                    com.google.gson.JsonObject obj = parsed.getAsJsonObject();
                    if (obj.has("dialoguesEn") && obj.get("dialoguesEn").isJsonArray()) {
                        com.google.gson.JsonArray arr = obj.getAsJsonArray("dialoguesEn");
                        for (com.google.gson.JsonElement el : arr) list.add(el.getAsString());
                    }
                }
            } catch (Exception ignored) {}
            return list;
        }
    }
    /**
     * Emptied in place by clear().
     */
    public static java.util.List<MerchantData> merchants = new java.util.concurrent.CopyOnWriteArrayList<>();
    
    // --- POINTS D'INTÉRÊT & ZONES ---
    public static class PoiData {
        public String name;
        public double x, y, z;
        public double radius;
        public String color;
        public boolean isZone;
        /**
         * Values are stored as given; radius and isZone are not checked.
         */
        public PoiData(String name, double x, double y, double z, double radius, String color, boolean isZone) {
            this.name = name; this.x = x; this.y = y; this.z = z; this.radius = radius; this.color = color; this.isZone = isZone;
        }
    }
    public static java.util.List<PoiData> pois = new java.util.concurrent.CopyOnWriteArrayList<>();
    public static boolean circleVisibility = true; // False = Cacher
    /**
     * Not reset by clear(), unlike circleVisibility.
     */
    public static boolean adminCircleVisibilityOverride = true;

    /**
     * A linear scan that ignores case. When two entries differ only in case, the first in list
     * order wins. A null name, or no match, returns null, and entries whose own name is null are
     * skipped.
     */
    public static PoiData getPoiByName(String name) {
        if (name == null) return null;
        for (PoiData p : pois) {
            if (p.name != null && p.name.equalsIgnoreCase(name)) return p;
        }
        return null;
    }

    // --- QUÊTES & OBJECTIFS ---
    public static String activeQuestName = null;
    /**
     * Null when there is no active quest position; clear() sets it back to null.
     */
    public static net.minecraft.class_2338 activeQuestPos = null;
    public static long activeQuestEndTime = 0;
    /**
     * Null means no panic target; clear() resets it together with activePanicEndTime.
     */
    public static String activePanicTarget = null;
    public static long activePanicEndTime = 0;

    // --- SYSTÈME DE CREDITS & POUVOIRS ---
    public static boolean hasAbilitySlow = false;
    public static boolean hasAbilityVision = false;
    public static boolean hasAbilityTp = false;
    
    /**
     * clear() zeroes this cooldown and the two below.
     */
    public static long slowCooldown = 0;
    public static long visionCooldown = 0;
    public static long tpCooldown = 0;
    public static long visionActiveUntil = 0;
    public static long hermesTpTime = 0;
    public static String hermesTpTarget = null;

    /**
     * Strict <, so the vision stops counting as active at exactly visionActiveUntil. With until =
     * 5000, a time of 4999 gives true and 5000 gives false. The default 0 reads as inactive.
     */
    public static boolean isVisionActive() {
        return net.velneza.util.VelneZaTime.serverNowMillis() < visionActiveUntil;
    }

    /**
     * clear() restores the same centre (0, 64, 0), radius 1000 and visual radius -1 as these
     * initializers.
     */
    public static double safezoneCenterX = 0;
    public static double safezoneCenterY = 64;
    public static double safezoneCenterZ = 0;
    public static double safezoneRadius = 1000;
    /**
     * -1 is the starting and reset value.
     */
    public static double visualSafezoneRadius = -1;

    public static String targetName = null;
    public static double targetX = 0, targetZ = 0;
    /**
     * clear() resets this flag together with trackerCount.
     */
    public static boolean beingTracked = false;
    public static int trackerCount = 0;

    // --- CARNET DE QUÊTES / BALISES DE RADAR ---
    public static class BeaconData {
        public String name;
        public double x, y, z;
        public String difficulty;
        public String color;
        /**
         * name and difficulty are uppercased, and null becomes the empty string, so "easy" is
         * stored as "EASY". color is stored as given.
         */
        public BeaconData(String name, double x, double y, double z, String difficulty, String color) {
            this.name = name != null ? name.toUpperCase() : "";
            this.x = x; this.y = y; this.z = z;
            this.difficulty = difficulty != null ? difficulty.toUpperCase() : "";
            this.color = color;
        }
    }
    public static java.util.List<BeaconData> beacons = new java.util.concurrent.CopyOnWriteArrayList<>();

    // --- COFFRES LOOT ---
    public static class ChestData {
        public String id;
        public double x, y, z;
        public String rarity;
        public String lootName;
        /**
         * Values are stored as given, with no defaults for null.
         */
        public ChestData(String id, double x, double y, double z, String rarity, String lootName) {
            this.id = id; this.x = x; this.y = y; this.z = z; this.rarity = rarity; this.lootName = lootName;
        }
    }
    public static java.util.List<ChestData> activeChests = new java.util.concurrent.CopyOnWriteArrayList<>();

    // Carte Interactive Débloquée
    public static boolean hasMapUnlocked = false;

    public static class ItemSpawnData {
        public String id;
        public String poiName;
        public double x, y, z;
        public net.minecraft.class_2561 cachedLabel; // Cache pour éviter la re-génération à chaque frame
        /**
         * A null poiName becomes "". The label is built once, here: "§8[Spawn]" when poiName is
         * empty, otherwise "§b" plus the name, so "Lac" gives "§bLac". Changing poiName later does
         * not rebuild cachedLabel.
         */
        public ItemSpawnData(String id, String poiName, double x, double y, double z) {
            this.id = id; this.poiName = poiName != null ? poiName : ""; this.x = x; this.y = y; this.z = z;
            String labelText = this.poiName.isEmpty() ? "§8[Spawn]" : "§b" + this.poiName;
            this.cachedLabel = net.minecraft.class_2561.method_43470(labelText);
        }
    }
    public static java.util.List<ItemSpawnData> itemSpawnPoints = new java.util.concurrent.CopyOnWriteArrayList<>();

    // --- RADAR AUTO-TRACK ---
    public static String trackerTargetName = null;
    public static String trackerTargetUuid = null;
    /**
     * clear() resets this with trackerTargetName and trackerTargetUuid.
     */
    public static long trackerEndTime = 0;

    public static class TrackerEntry {
        public String name;
        public long endTime;
        /**
         * endTime is stored exactly as passed in.
         */
        public TrackerEntry(String name, long endTime) {
            this.name = name;
            this.endTime = endTime;
        }
    }
    public static java.util.List<TrackerEntry> trackerEntries = new java.util.concurrent.CopyOnWriteArrayList<>();

    // --- TRACK TARGETS ---
    public static class TrackTargetEntry {
        public String name;
        public double x, z;
        public long endTime;
        public boolean inBattle;
        /**
         * inBattle always starts false and is not a constructor argument.
         */
        public TrackTargetEntry(String name, double x, double z, long endTime) {
            this.name = name; this.x = x; this.z = z; this.endTime = endTime; this.inBattle = false;
        }
    }
    public static java.util.List<TrackTargetEntry> trackTargets = new java.util.concurrent.CopyOnWriteArrayList<>();

    // --- ÉVÉNEMENT DE ZONE (ALÉATOIRE) ---
    public static class ZoneCaptureEvent {
        public String poiName;
        public String rarity;
        public double x, y, z;
        public double radius;
        public long activatedAt;
        /**
         * activatedAt is taken from the server clock when the object is built, not passed in.
         */
        public ZoneCaptureEvent(String poiName, String rarity, double x, double y, double z, double radius) {
            this.poiName = poiName; this.rarity = rarity; this.x = x; this.y = y; this.z = z; this.radius = radius;
            this.activatedAt = net.velneza.util.VelneZaTime.serverNowMillis();
        }
    }
    /**
     * Null when no zone event is running; clear() also resets the three fields below.
     */
    public static ZoneCaptureEvent activeZoneCaptureEvent = null;
    public static long zoneCaptureStartTime = 0;
    public static boolean zoneCaptured = false;
    public static boolean isZoneContested = false;

    // --- POKÉMON STEAL FROM VICTIM ---
    public static java.util.List<String> pendingPokemonSteal = null;
    public static java.util.List<String> pendingPokemonStealDisplay = null;
    /**
     * Null when no steal is pending; clear() nulls it together with the two lists above.
     */
    public static String pendingPokemonStealVictim = null;

    /**
     * These three sets are plain HashSets emptied in place by clear().
     */
    public static Set<String> exploredPois = new HashSet<>();
    /**
     * isSelfDead and shouldShowGameMessages look up the local name in lowercase, so an entry
     * stored with capitals never matches.
     */
    public static Set<String> deadPlayers = new HashSet<>();
    public static Set<String> pokeventAdmins = new HashSet<>();

    // --- QUÊTE  ---
    public static class ActiveQuest {
        public String id;
        public String title;
        public String description;
        public String type;
        public int progress;
        public int target;
        public String extra;
        public int rewardDollars;
        public int rewardCredits;
        public boolean completed;
        
        // Coordonnées de la cible (null si aucune)
        public Double x = null;
        public Double y = null;
        public Double z = null;

        /**
         * progress starts at 0 and completed at false; the x, y, z target stays null.
         */
        public ActiveQuest(String id, String title, String description, String type, int target, String extra, int rewardDollars, int rewardCredits) {
            this.id = id;
            this.title = title;
            this.description = description;
            this.type = type;
            this.progress = 0;
            this.target = target;
            this.extra = extra;
            this.rewardDollars = rewardDollars;
            this.rewardCredits = rewardCredits;
            this.completed = false;
        }
    }
    public static java.util.List<ActiveQuest> activeQuestsList = new java.util.concurrent.CopyOnWriteArrayList<>();
    public static String followedQuestId = null; // ID de la quête actuellement traquée sur le radar
    public static Set<String> completedQuestIds = new HashSet<>(); // Quêtes terminées (côté client)

    // --- EFFET VISUELS & MARQUEURS RADAR ---
    public static long slowEffectExpiresAt = 0; // Timestamp d'expiration de l'hologramme de ralenti

    // Balisage radar dynamique
    public static Double tempMarkerX = null;
    /**
     * The three marker coordinates are null while no marker is set, and clear() nulls them again.
     */
    public static Double tempMarkerY = null;
    public static Double tempMarkerZ = null;
    public static long tempMarkerEndTime = 0;
    /**
     * clear() restores this same default label.
     */
    public static String tempMarkerLabel = "§e📦 LOOT/DROP";

    // Marqueur persistant sur la carte (Vue de carte)
    public static Double mapMarkerX = null;
    /**
     * Null together with mapMarkerX when no marker is placed.
     */
    public static Double mapMarkerZ = null;
    public static String mapMarkerLabel = "";

    // --- BLOCS INTERACTIFS POKÉVENT ---
    public static class VaultData {
        public String poiName;
        public double x, y, z;
        public float yaw;
        public String rarity;
        public boolean isOpened;
        public String code;
        /**
         * Values are stored as given, with no defaults for null.
         */
        public VaultData(String poiName, double x, double y, double z, float yaw, String rarity, boolean isOpened, String code) {
            this.poiName = poiName; this.x = x; this.y = y; this.z = z;
            this.yaw = yaw; this.rarity = rarity; this.isOpened = isOpened; this.code = code;
        }
    }
    public static java.util.List<VaultData> activeVaults = new java.util.concurrent.CopyOnWriteArrayList<>();

    public static class PcData {
        public String poiName;
        public double x, y, z;
        public float yaw;
        public String gameType;
        public boolean isResolved;
        public String code;
        /**
         * clear() empties activePcs, so lockoutUntil values do not survive a reset.
         */
        public long lockoutUntil = 0;
        public PcData(String poiName, double x, double y, double z, float yaw, String gameType, boolean isResolved, String code, long lockoutUntil) {
            this.poiName = poiName; this.x = x; this.y = y; this.z = z;
            this.yaw = yaw; this.gameType = gameType; this.isResolved = isResolved; this.code = code;
            this.lockoutUntil = lockoutUntil;
        }
    }
    public static java.util.List<PcData> activePcs = new java.util.concurrent.CopyOnWriteArrayList<>();
    
    // Cartes collectibles
    public static class CardData {
        public int id;
        public String accessId;
        public double x, y, z;
        public boolean isCollected;
        /**
         * isCollected comes from the caller; nothing here changes it.
         */
        public CardData(int id, String accessId, double x, double y, double z, boolean isCollected) {
            this.id = id; this.accessId = accessId; this.x = x; this.y = y; this.z = z; this.isCollected = isCollected;
        }
    }
    public static java.util.List<CardData> activeCards = new java.util.concurrent.CopyOnWriteArrayList<>();

    // Lecteurs de cartes (Card Readers)
    public static class ReaderData {
        public String poiName;
        public String accessId;
        public double x, y, z;
        public float yaw;

        /**
         * accessId is stored as given, with no defaults.
         */
        public ReaderData(String poiName, String accessId, double x, double y, double z, float yaw) {
            this.poiName = poiName; this.accessId = accessId; this.x = x; this.y = y; this.z = z; this.yaw = yaw;
        }
    }
    public static java.util.List<ReaderData> activeReaders = new java.util.concurrent.CopyOnWriteArrayList<>();

    // Mini-Jeux / PC contrôlant des portes
    public static class DoorPcData {
        public String poiName;
        public String accessId;
        public double x, y, z;
        public float yaw;
        public String gameType;
        public long lockoutUntil;

        /**
         * lockoutUntil is required here, while PcData also starts its field at 0.
         */
        public DoorPcData(String poiName, String accessId, double x, double y, double z, float yaw, String gameType, long lockoutUntil) {
            this.poiName = poiName; this.accessId = accessId; this.x = x; this.y = y; this.z = z; this.yaw = yaw; this.gameType = gameType;
            this.lockoutUntil = lockoutUntil;
        }
    }
    public static java.util.List<DoorPcData> activeDoorPcs = new java.util.concurrent.CopyOnWriteArrayList<>();

    // Portes
    public static class DoorData {
        public int id;
        public String poiName;
        public String accessId;
        public double x, y, z;
        public float yaw;
        public boolean isOpen;

        /**
         * isOpen comes from the caller; clear() empties the whole door list.
         */
        public DoorData(int id, String poiName, String accessId, double x, double y, double z, float yaw, boolean isOpen) {
            this.id = id; this.poiName = poiName; this.accessId = accessId; this.x = x; this.y = y; this.z = z; this.yaw = yaw; this.isOpen = isOpen;
        }
    }
    public static java.util.List<DoorData> activeDoors = new java.util.concurrent.CopyOnWriteArrayList<>();

    // Hôtels
    public static class HotelData {
        public String id;
        public double x, y, z;
        public String poiName;

        /**
         * Values are stored as given.
         */
        public HotelData(String id, double x, double y, double z, String poiName) {
            this.id = id; this.x = x; this.y = y; this.z = z; this.poiName = poiName;
        }
    }
    public static java.util.List<HotelData> activeHotels = new java.util.concurrent.CopyOnWriteArrayList<>();
    
    // Trials
    public static class TrialData {
        public String id;
        public String name;     // Nom affiché
        public double x, y, z;  // Position du centre
        public String dimension;
        /**
         * A null dimension becomes "minecraft:overworld"; name is kept even when null.
         */
        public TrialData(String id, String name, double x, double y, double z, String dimension) {
            this.id = id; this.name = name; this.x = x; this.y = y; this.z = z;
            this.dimension = dimension != null ? dimension : "minecraft:overworld";
        }
    }
    public static java.util.List<TrialData> trials = new java.util.concurrent.CopyOnWriteArrayList<>();

    // Réinitialise tout l'état de la partie côté client
    public static void clear() {
        // Empties or resets the game fields in place. It leaves lobbyWarp, the four permission
        // flags, isPokeventDisabled, adminCircleVisibilityOverride, the two volatile claim
        // timestamps and the saved sneak index untouched.
        gameState = "WAITING";
        lobbyCountdown = -1;
        voiceMutedByAdmin = false;
        pvpActive = false;
        pvpStartTime = 0;
        customAnnounceTitle = null;
        customAnnounceSubtitle = null;
        customAnnounceTime = 0;
        customAnnounceDuration = 0;
        balance = 0;
        activeVaults.clear();
        activePcs.clear();
        activeCards.clear();
        activeReaders.clear();
        activeDoorPcs.clear();
        activeDoors.clear();
        // Flags VirtualDoorIndex right after activeDoors is emptied. No other list cleared here is
        // paired with such a call.
        VirtualDoorIndex.markDirty();
        activeHotels.clear();
        trials.clear();
        pendingTpaSender = null;
        pendingTpaTime = 0;
        credits = 0;
        randomSpawnpoints.clear();
        merchants.clear();
        pois.clear();
        circleVisibility = true;
        activeQuestName = null;
        activeQuestPos = null;
        activeQuestEndTime = 0;
        activePanicTarget = null;
        activePanicEndTime = 0;
        hasJoined = false;
        isEventOpen = false;
        gameStartTime = 0;
        alphaPlayer = "";
        // Uses the same literal as the field initializer; change both together.
        pvpStartDelay = 2700;
        aliveCount = 0;
        deadCount = 0;
        kills = 0;
        hasAbilitySlow = false;
        hasAbilityVision = false;
        hasAbilityTp = false;
        slowCooldown = 0;
        visionCooldown = 0;
        tpCooldown = 0;
        visionActiveUntil = 0;
        hermesTpTime = 0;
        hermesTpTarget = null;
        safezoneCenterX = 0;
        safezoneCenterY = 64;
        safezoneCenterZ = 0;
        safezoneRadius = 1000;
        visualSafezoneRadius = -1;
        targetName = null;
        targetX = 0;
        targetZ = 0;
        beingTracked = false;
        trackerCount = 0;
        beacons.clear();
        activeChests.clear();
        hasMapUnlocked = false;
        itemSpawnPoints.clear();
        trackerTargetName = null;
        trackerTargetUuid = null;
        trackerEndTime = 0;
        trackerEntries.clear();
        trackTargets.clear();
        activeZoneCaptureEvent = null;
        zoneCaptureStartTime = 0;
        zoneCaptured = false;
        isZoneContested = false;
        pendingPokemonSteal = null;
        pendingPokemonStealDisplay = null;
        pendingPokemonStealVictim = null;
        reward1st = "";
        reward2nd = "";
        reward3rd = "";
        exploredPois.clear();
        deadPlayers.clear();
        pokeventAdmins.clear();
        activeQuestsList.clear();
        followedQuestId = null;
        completedQuestIds.clear();
        slowEffectExpiresAt = 0;
        tempMarkerX = null;
        tempMarkerY = null;
        tempMarkerZ = null;
        tempMarkerEndTime = 0;
        tempMarkerLabel = "§e📦 LOOT/DROP";
        mapMarkerX = null;
        mapMarkerZ = null;
        mapMarkerLabel = "";
        // activeSmokeClouds is declared below this method, but static initializers run when the
        // class loads, before any call, so the list is never null here.
        activeSmokeClouds.clear();
        activeDeathDrops.clear();
    }

    // --- NUAGES DE FUMÉE ---
    public static class ActiveSmokeCloud {
        public double x, y, z;
        public long endTime;
        /**
         * endTime is stored as passed; no clock is read here.
         */
        public ActiveSmokeCloud(double x, double y, double z, long endTime) {
            this.x = x; this.y = y; this.z = z; this.endTime = endTime;
        }
    }
    public static final java.util.List<ActiveSmokeCloud> activeSmokeClouds = new java.util.concurrent.CopyOnWriteArrayList<>();

    // --- MÉTHODES D'ÉTAT DU JOUEUR LOCAL ---

    public static boolean isSelfDead() {
        // Returns false when there is no local player name. Otherwise it checks deadPlayers for
        // the name in lowercase.
        String name = net.velneza.util.ClientAccessHelper.getPlayerName();
        return name != null && deadPlayers.contains(name.toLowerCase());
    }

    public static boolean shouldShowGameMessages() {
        // Checks run in order: no local name gives true; isAdmin gives true; not joined gives
        // false; a dead player gives false; anything else gives true. A joined "Ash" with "ash" in
        // deadPlayers gets false, unless isAdmin is set.
        String name = net.velneza.util.ClientAccessHelper.getPlayerName();
        if (name == null) return true;
        
        // Les admins Pokévent reçoivent toujours les messages de jeu
        if (isAdmin) return true; 

        // Joueur non inscrit à la partie
        if (!hasJoined) return false;
        
        if (deadPlayers.contains(name.toLowerCase())) return false; // Joueur éliminé
        
        return true;
    }

    /**
     * volatile, so a write from one thread is seen by the others; clear() does not reset either
     * field.
     */
    public static volatile long lastChestHarvestTime = 0;
    public static volatile long lastDeathDropClaimTime = 0;

    /**
     * Retourne true si le message de chat doit être masqué pour un joueur qui ne suit pas la partie.
     */
    public static boolean shouldBlockChat(String cleanText) {
        // Null or empty text is never blocked.
        if (cleanText == null || cleanText.isEmpty()) return false;

        // Les joueurs qui suivent la partie voient tout
        if (shouldShowGameMessages()) return false;

        // Anyone shouldShowGameMessages accepts sees every line. The lowercase copy makes all
        // later matches ignore case, and the tag check covers both spellings, with and without the
        // accent.
        String lower = cleanText.toLowerCase();
        if (lower.contains("[pokévent]") || lower.contains("[pokevent]")) {
            // Les annonces d'ouverture / d'aide restent visibles
            boolean isOpening = lower.contains("inscriptions ouvertes") || lower.contains("registration open")
                             || lower.contains("rejoindre lobby") || lower.contains("join lobby")
                             || lower.contains("/pokevent") || lower.contains("rules") || lower.contains("règles")
                             || lower.contains("tuto") || lower.contains("tutorial") || lower.contains("help") || lower.contains("aide");
            // Tagged lines pass only when they contain one of the opening or help words as a
            // substring. "[Pokévent] Tape /pokevent pour l'aide" contains "/pokevent", so it stays
            // visible.
            if (isOpening) return false;
            return true;
        }
        if (lower.contains("[duel]") || lower.contains("[quête]") || lower.contains("[quest]")
            || lower.contains("[staff log]") || lower.contains("[staff alert]") || lower.contains("[onyx staff]")) {
            // Lines with these tags are hidden with no exceptions, unlike the opening messages
            // above.
            return true;
        }
        // Masquer les messages de combat / zone / élimination / fin de partie
        if (lower.contains("a défié") || lower.contains("challenged")
            || lower.contains("la zone se réduit") || lower.contains("la zone se reduit")
            || lower.contains("safezone is shrinking") || lower.contains("zone is shrinking")
            || lower.contains("safezone will shrink") || lower.contains("zone se réduira")
            || lower.contains("a été éliminé") || lower.contains("was eliminated")
            || lower.contains("a remporté le pokévent") || lower.contains("won the pokévent") || lower.contains("won the pokevent") || lower.contains("a gagné le pokevent")) {
            // These phrases match anywhere in the line, tagged or not. "Red was eliminated by
            // Blue" is hidden from a player who does not follow the game.
            return true;
        }

        // Any line that matched none of the rules above is shown.
        return false;
    }
}
