/*
 * Keeps the client-side state of a timed capture hunt in one shared instance and keeps it in step
 * with a server. The hunt state covers targets, rotation, scores, rival and HUD favorites. Events
 * passed to onWsEvent (registered by initialize) patch claims, rerolls, starts and endings.
 * refreshActiveEvent reloads the whole resolved event, and syncHudState/checkAutoSync poll a
 * lighter HUD state. Captures arrive through onPokemonCaptured or onTrustedCaptureSignal, are
 * moved onto the thread behind class_310.execute, and are checked against the target list and
 * instance type. Each is then claimed at most once at a time per event, rotation and species.
 * Responses are ignored when the event id or rotation changed while they were pending, and up to
 * six favorites are saved to a JSON file tied to that event and rotation.
 */
package net.velneza.safarihunt;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.nio.charset.StandardCharsets;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;

import net.fabricmc.loader.api.FabricLoader;
import net.velneza.arena.gui.DsBattleSpriteRepository;
import net.velneza.client.gui.ActionBarNotificationQueue;
import net.velneza.client.session.SessionManager;
import net.velneza.community.CommunityManager;
import net.velneza.community.CommunityWebSocketClient;
import net.velneza.community.model.CommunityData;
import net.velneza.headevent.HeadEventApi;
import net.velneza.util.LanguageUtil;
import net.velneza.util.VelneZaDiagnostics;
import net.minecraft.class_2561;
import net.minecraft.class_310;
import net.minecraft.class_3417;

/**
 * get() returns the single instance, created when the class loads. State is held in plain fields
 * without locking; capture entry points are moved through runOnClientThread, and the API callbacks
 * below write the same fields.
 */
public class SafariHuntManager {
    private static final SafariHuntManager INSTANCE = new SafariHuntManager();

    public static SafariHuntManager get() { return INSTANCE; }

    /**
     * checkAutoSync polls only when more than 12 000 ms have passed since the last HUD request;
     * with a request at t=0, the first call after t=12 000 triggers the next one.
     */
    private static final long HUD_SYNC_INTERVAL_MS = 12_000L;
    /**
     * A non-forced syncHudState arriving within 1 000 ms of the previous request is dropped;
     * forced calls skip this guard.
     */
    private static final long HUD_SYNC_BURST_GUARD_MS = 1_000L;
    /**
     * Delay before a trusted capture signal is submitted; a newer signal for the same key within
     * this window supersedes the older one.
     */
    private static final long TRUSTED_CAPTURE_COALESCE_MS = 300L;

    // ── Classes embarquées ─────────────────────────────────────────────────────

    public static class TargetPokemon {
        /**
         * Instances are mutated in place by claim events and capture responses, and rebuilt on
         * every refresh or reroll; the defaults (5 points, NORMAL, ORDINARY, multiplier 1.0) stand
         * when the server omits a field.
         */
        public final String species;
        public boolean claimed;
        public String claimedBy = "";
        public String communityName = "";
        public String form = "NORMAL";
        public int points = 5;
        public String targetClass = "ORDINARY";
        public double rewardMultiplier = 1.0;

        public TargetPokemon(String species) {
            this.species = species;
            this.claimed = false;
        }
    }

    // ── État Safari Hunt ───────────────────────────────────────────────────────

    private boolean active = false;
    /**
     * Empty until an event is loaded; hasActiveEvent requires it non-blank, and captureKey, the
     * preference restore and every stale-response check compare against it.
     */
    private String eventId = "";
    private String title = "";
    private String titleEn = "";
    private String mode = "SOLO";
    private String huntType = "SAFARI"; // SAFARI or WILD
    private String winMode = "TIME_ATTACK";
    private int battleTarget = 0;
    /**
     * 0 means no end time; otherwise hasActiveEvent turns false once the wall clock reaches it,
     * even while active stays true.
     */
    private long endTimeMs = 0L;
    private int totalPokemon = 0;
    private boolean rerollEnabled = false;
    /**
     * Only rises through accepted rerolls or server values; claims and capture responses for
     * another rotation are ignored, and favorites are cleared when it changes.
     */
    private int rotationIndex = 0;
    private long rotationStartedAtMs = 0L;
    private long nextRerollAtMs = 0L;
    private int myRotationItemsCount = 0;
    /**
     * Starts at 1 and a refresh falls back to 1, while a reroll without the field keeps the
     * previous value.
     */
    private int currentList = 1;
    private int maxLists = 0;
    /**
     * Copy-on-write, so iterating it never throws ConcurrentModificationException while a refresh
     * clears and refills it; a reader may still see it empty or partly filled.
     */
    private final List<TargetPokemon> targetPokemon = new CopyOnWriteArrayList<>();
    private boolean hudRightEnabled = true; // Affiche l'encadré HUD Safari Hunt en haut à droite
    /**
     * Cleaned species names, capped at six by toggleFavorite and loadPreferences, saved together
     * with eventId and rotationIndex.
     */
    private final List<String> favoriteSpecies = new CopyOnWriteArrayList<>();

    // Ma session / score
    private int myScore = 0;
    private int myItemsCount = 0;
    private int myRank = 0;
    private int totalParticipants = 0;
    private boolean isCommunityMode = false;
    private String communityTag = "";
    private String communityColor = "";
    private String communityBannerData = "";
    private String communityName = "";
    /**
     * Set by HUD sync or by the local leaderboard row; applyLeaderboardSnapshot tries it first to
     * locate the local participant.
     */
    private String participantId = "";
    private String participantName = "";

    // Battle specific
    private int leaderScore = 0;
    private int runnerUpScore = 0;
    private boolean isLeader = false;

    // Face-to-face opponent
    private int opponentScore = 0;
    private int opponentItems = 0;
    private boolean hasOpponent = false;
    private String opponentId = "";
    private String opponentName = "";
    private int opponentRank = 0;
    private boolean opponentCommunity = false;
    private String opponentCommunityTag = "";
    private String opponentCommunityColor = "";
    private String opponentBannerData = "";

    // Sync state
    private long lastHudSyncRequestMs = 0L;
    /**
     * At most one HUD request runs; forced calls arriving meanwhile set forceHudSyncPending, and
     * the callback then issues a single forced rerun however many arrived.
     */
    private boolean hudSyncInFlight = false;
    private boolean forceHudSyncPending = false;
    /**
     * Bumped by each started refresh and by EVENT_COMPLETED; a fetch whose captured generation no
     * longer matches leaves state untouched.
     */
    private long activeRefreshGeneration = 0L;
    private boolean activeRefreshInFlight = false;
    /**
     * Set when refreshActiveEvent is called during a fetch; the callback then starts one more
     * fetch instead of completing the waiters.
     */
    private boolean activeRefreshPending = false;
    /**
     * Futures from refreshActiveEventAsync, completed by the first refresh that finishes without a
     * queued rerun.
     */
    private final List<CompletableFuture<Boolean>> activeRefreshWaiters = new ArrayList<>();
    private String lastActiveRefreshError = "";
    /**
     * Keyed by captureKey; holds the merged trusted signal per species that has not been submitted
     * yet.
     */
    private final Map<String, PendingCapture> trustedCaptureSignals = new HashMap<>();
    /**
     * Keys with a claim request outstanding; another capture of the same species, event and
     * rotation is dropped until that response arrives.
     */
    private final Set<String> captureClaimsInFlight = new HashSet<>();
    /**
     * Each queued signal takes the next value, so only the delayed task holding the latest token
     * for a key may submit.
     */
    private long trustedCaptureToken = 0L;

    /**
     * Records the event and rotation current when the signal was queued, so a change of either
     * before the delay ends cancels the submission.
     */
    private record PendingCapture(
        String eventId,
        int rotationIndex,
        String species,
        boolean shiny,
        boolean radiant,
        long token
    ) {}

    private SafariHuntManager() {
    }

    // ── Initialisation ────────────────────────────────────────────────────────

    public void initialize() {
        // Preferences are read before listening; when called before any refresh, favorites come
        // back only if they were saved with an empty eventId and rotation 0.
        loadPreferences();
        // S'abonne aux messages WebSocket globaux
        CommunityWebSocketClient.get().onEvent(this::onWsEvent);
    }

    // ── Favoris & Préférences HUD ──────────────────────────────────────────────

    public boolean isHudRightEnabled() { return hudRightEnabled; }
    /**
     * Each change writes the whole preferences file in the background, current favorites included.
     */
    public void setHudRightEnabled(boolean enabled) {
        this.hudRightEnabled = enabled;
        savePreferencesAsync();
    }

    public List<String> getFavoriteSpecies() {
        return Collections.unmodifiableList(favoriteSpecies);
    }

    /**
     * Trims, lowercases under Locale.ROOT, then strips the namespace prefix; lowercasing first
     * means an upper-case prefix is stripped too. " Eevee " becomes "eevee", and null becomes "".
     */
    public static String cleanSpeciesName(String species) {
        return species != null ? species.trim().toLowerCase(Locale.ROOT).replace("cobblemon:", "") : "";
    }

    /**
     * Compares after cleaning and ignoring case, so "EEVEE" and "eevee" count as the same
     * favorite.
     */
    public boolean isFavorite(String species) {
        if (species == null || species.isBlank()) return false;
        String clean = cleanSpeciesName(species);
        for (String fav : favoriteSpecies) {
            if (fav.equalsIgnoreCase(clean)) return true;
        }
        return false;
    }

    /**
     * Returns the resulting state: false after a removal, true after an add, and false with no
     * change and no save for a blank species or when six favorites are already held.
     */
    public boolean toggleFavorite(String species) {
        if (species == null || species.isBlank()) return false;
        String clean = cleanSpeciesName(species);
        if (isFavorite(clean)) {
            favoriteSpecies.removeIf(s -> s.equalsIgnoreCase(clean));
            savePreferencesAsync();
            return false;
        } else {
            if (favoriteSpecies.size() >= 6) return false; // Maximum 6 favoris
            favoriteSpecies.add(clean);
            savePreferencesAsync();
            return true;
        }
    }

    /**
     * HUD tracking is always forgotten, while the preferences file is written only when there were
     * favorites to remove.
     */
    public void clearFavorites() {
        hudTrackedSpecies.clear();
        if (!favoriteSpecies.isEmpty()) {
            favoriteSpecies.clear();
            savePreferencesAsync();
        }
    }

    /**
     * Cleaned names picked by the last HUD selection, kept so the same species stay listed across
     * recomputations.
     */
    private final List<String> hudTrackedSpecies = new ArrayList<>();
    /**
     * Last HUD selection and the signature it was built for; Long.MIN_VALUE marks an empty cache.
     */
    private List<TargetPokemon> displayedHudCache = List.of();
    private long displayedHudSignature = Long.MIN_VALUE;
    /**
     * When non-null, getConfigPath returns it instead of the loader's config directory.
     */
    private static Path configPathOverride = null;

    public static void setConfigPathOverride(Path override) {
        configPathOverride = override;
    }

    /**
     * Picks up to six distinct species in four passes: favorites, species shown last time,
     * unclaimed targets, then any remaining target, each pass in target-list order. Example:
     * favorites [a], previously shown [b, c], targets [c claimed, d, e, a, b, f, g] give a, b, c,
     * d, e, f. The result is cached until the signature changes.
     */
    public List<TargetPokemon> getDisplayedPokemonForHud() {
        // Read once so all four passes walk the same list instance.
        List<TargetPokemon> allTargets = this.targetPokemon;
        if (allTargets == null || allTargets.isEmpty()) {
            displayedHudCache = List.of();
            displayedHudSignature = Long.MIN_VALUE;
            return displayedHudCache;
        }
        long signature = hudSelectionSignature(allTargets);
        // Same favorites, same target objects in the same order and same rotation return the
        // cached list unchanged.
        if (signature == displayedHudSignature) return displayedHudCache;

        List<TargetPokemon> result = new ArrayList<>();
        List<String> currentSelected = new ArrayList<>();

        // 1. Ajouter les favoris toujours affichés
        for (String fav : favoriteSpecies) {
            // Six is the display cap; every pass stops as soon as it is reached.
            if (currentSelected.size() >= 6) break;
            for (TargetPokemon tp : allTargets) {
                String clean = cleanSpeciesName(tp.species);
                if (clean.equalsIgnoreCase(fav) && !currentSelected.contains(clean)) {
                    currentSelected.add(clean);
                    result.add(tp);
                    break;
                }
            }
        }

        // 2. Conserver les espèces déjà affichées précédemment
        for (String tracked : hudTrackedSpecies) {
            // Previously shown species stay whether claimed or not, so entries that are still
            // targets do not reshuffle when the signature changes.
            if (currentSelected.size() >= 6) break;
            if (currentSelected.contains(tracked)) continue;

            for (TargetPokemon tp : allTargets) {
                String clean = cleanSpeciesName(tp.species);
                if (clean.equalsIgnoreCase(tracked) && !currentSelected.contains(clean)) {
                    currentSelected.add(clean);
                    result.add(tp);
                    break;
                }
            }
        }

        // 3. Compléter si nécessaire avec d'autres targets non capturés
        for (TargetPokemon tp : allTargets) {
            if (currentSelected.size() >= 6) break;
            String clean = cleanSpeciesName(tp.species);
            // Free slots prefer unclaimed targets; claimed ones only fill what is left in the next
            // pass.
            if (!tp.claimed && !currentSelected.contains(clean)) {
                currentSelected.add(clean);
                result.add(tp);
            }
        }

        // 4. Compléter jusqu'à 6 Pokémon avec les targets restants
        for (TargetPokemon tp : allTargets) {
            if (currentSelected.size() >= 6) break;
            String clean = cleanSpeciesName(tp.species);
            if (!currentSelected.contains(clean)) {
                currentSelected.add(clean);
                result.add(tp);
            }
        }

        // Saved as the input of the second pass on the next recomputation.
        hudTrackedSpecies.clear();
        hudTrackedSpecies.addAll(currentSelected);
        displayedHudSignature = signature;
        displayedHudCache = List.copyOf(result);
        return displayedHudCache;
    }

    /**
     * Favorites only, in favorite order, skipping those absent from the current targets; rebuilt
     * on every call, with no cache.
     */
    public List<TargetPokemon> getFavoritePokemonForHud() {
        List<TargetPokemon> allTargets = this.targetPokemon;
        if (allTargets == null || allTargets.isEmpty() || favoriteSpecies.isEmpty()) return List.of();
        List<TargetPokemon> result = new ArrayList<>();
        List<String> added = new ArrayList<>();
        for (String fav : favoriteSpecies) {
            if (result.size() >= 6) break;
            for (TargetPokemon tp : allTargets) {
                String clean = cleanSpeciesName(tp.species);
                if (clean.equalsIgnoreCase(fav) && !added.contains(clean)) {
                    added.add(clean);
                    result.add(tp);
                    break;
                }
            }
        }
        return List.copyOf(result);
    }

    /**
     * The next getDisplayedPokemonForHud call rebuilds from favorites and targets alone.
     */
    public void resetHudTracking() {
        hudTrackedSpecies.clear();
        displayedHudCache = List.of();
        displayedHudSignature = Long.MIN_VALUE;
    }

    /**
     * Mixes each favorite's cleaned name, a fixed separator, each target's cleaned name and
     * identity hash, then the rotation, by xor and multiply. The identity hash makes a refreshed
     * list of equal species count as new, since refresh and reroll create new TargetPokemon
     * objects.
     */
    private long hudSelectionSignature(List<TargetPokemon> targets) {
        long hash = 0xcbf29ce484222325L;
        for (String favorite : favoriteSpecies) {
            hash ^= cleanSpeciesName(favorite).hashCode();
            hash *= 0x100000001b3L;
        }
        hash ^= 0x9e3779b97f4a7c15L;
        for (TargetPokemon target : targets) {
            hash ^= cleanSpeciesName(target == null ? "" : target.species).hashCode();
            hash *= 0x100000001b3L;
            hash ^= System.identityHashCode(target);
            hash *= 0x100000001b3L;
        }
        hash ^= rotationIndex;
        return hash;
    }

    /**
     * The override comes first; if FabricLoader throws anything, the same file name in
     * java.io.tmpdir is used.
     */
    private static Path getConfigPath() {
        if (configPathOverride != null) {
            return configPathOverride;
        }
        try {
            return FabricLoader.getInstance().getConfigDir().resolve("velneza-safari-hud.json");
        } catch (Throwable ignored) {
            return Path.of(System.getProperty("java.io.tmpdir"), "velneza-safari-hud.json");
        }
    }

    /**
     * Gson shape of the preferences file; fields missing from the JSON keep these initial values.
     */
    private static class HudPreferences {
        boolean hudRightEnabled = true;
        String eventId = "";
        int rotationIndex = 0;
        List<String> favorites = new ArrayList<>();
    }

    /**
     * A missing file returns at once, and any read or parse error is swallowed, leaving current
     * values. hudRightEnabled is always applied; favorites only when the saved eventId and
     * rotationIndex equal the current ones, with blanks skipped, names cleaned and the list cut at
     * six.
     */
    public void loadPreferences() {
        try {
            Path path = getConfigPath();
            if (!Files.isRegularFile(path)) return;
            Gson gson = new Gson();
            String raw = Files.readString(path, StandardCharsets.UTF_8);
            HudPreferences prefs = gson.fromJson(raw, HudPreferences.class);
            if (prefs != null) {
                this.hudRightEnabled = prefs.hudRightEnabled;
                // On restaure les favoris UNIQUEMENT si l'ID de l'événement et la rotation correspondent au sauvegardé
                if (this.eventId.equals(prefs.eventId) && this.rotationIndex == prefs.rotationIndex) {
                    if (prefs.favorites != null) {
                        favoriteSpecies.clear();
                        for (String f : prefs.favorites) {
                            if (f != null && !f.isBlank() && favoriteSpecies.size() < 6) {
                                favoriteSpecies.add(cleanSpeciesName(f));
                            }
                        }
                    }
                }
            }
        } catch (Throwable ignored) {}
    }

    private void savePreferencesAsync() {
        // Fields are copied on the calling thread so the background write works on one snapshot.
        final boolean enabled = this.hudRightEnabled;
        final String currentEvt = this.eventId;
        final int currentRot = this.rotationIndex;
        final List<String> favs = new ArrayList<>(this.favoriteSpecies);

        CompletableFuture.runAsync(() -> {
            try {
                Path path = getConfigPath();
                if (path.getParent() != null) {
                    Files.createDirectories(path.getParent());
                }
                HudPreferences prefs = new HudPreferences();
                prefs.hudRightEnabled = enabled;
                prefs.eventId = currentEvt;
                prefs.rotationIndex = currentRot;
                prefs.favorites = favs;
                Gson gson = new GsonBuilder().setPrettyPrinting().create();
                // Written to a ".tmp" sibling first and moved over the target, atomically where
                // the file system supports it, otherwise with a plain replacing move; all errors
                // are swallowed.
                Path tmp = path.resolveSibling(path.getFileName() + ".tmp");
                Files.writeString(tmp, gson.toJson(prefs), StandardCharsets.UTF_8);
                try {
                    Files.move(tmp, path, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
                } catch (AtomicMoveNotSupportedException ignored) {
                    Files.move(tmp, path, StandardCopyOption.REPLACE_EXISTING);
                }
            } catch (Throwable ignored) {}
        });
    }


    // ── Getters ──────────────────────────────────────────────────────────────

    public boolean hasActiveEvent() {
        // True only with the active flag set, a non-blank id, and either no end time (0) or one
        // still in the future.
        return active && !eventId.isBlank() && (endTimeMs == 0 || System.currentTimeMillis() < endTimeMs);
    }

    public String getEventId() { return eventId; }
    public String getTitle() { return title; }
    public String getTitleEn() { return titleEn; }
    public String getMode() { return mode; }
    public String getHuntType() { return huntType; }
    public String getWinMode() { return winMode; }
    public int getBattleTarget() { return battleTarget; }
    public long getEndTimeMs() { return endTimeMs; }
    public int getTotalPokemon() { return totalPokemon; }
    public boolean isRerollEnabled() { return rerollEnabled; }
    public int getRotationIndex() { return rotationIndex; }
    public long getRotationStartedAtMs() { return rotationStartedAtMs; }
    public long getNextRerollAtMs() { return nextRerollAtMs; }
    public int getMyRotationItemsCount() { return myRotationItemsCount; }
    public int getCurrentList() { return currentList; }
    public int getMaxLists() { return maxLists; }
    /**
     * Returns the live list, so callers see later clears and refills.
     */
    public List<TargetPokemon> getTargetPokemon() { return targetPokemon; }
    
    public int getMyScore() { return myScore; }
    public int getMyItemsCount() { return myItemsCount; }
    public int getMyRank() { return myRank; }
    public int getTotalParticipants() { return totalParticipants; }
    public boolean isCommunityMode() { return isCommunityMode; }
    public String getCommunityTag() { return communityTag; }
    public String getCommunityColor() { return communityColor; }
    public String getCommunityBannerData() { return communityBannerData; }
    public String getCommunityName() { return communityName; }
    public String getParticipantId() { return participantId; }
    public String getParticipantName() { return participantName; }
    public boolean isActiveRefreshInFlight() { return activeRefreshInFlight; }
    public String getLastActiveRefreshError() { return lastActiveRefreshError; }
    
    public int getLeaderScore() { return leaderScore; }
    public int getRunnerUpScore() { return runnerUpScore; }
    public boolean isLeader() { return isLeader; }

    public int getOpponentScore() { return opponentScore; }
    public int getOpponentItems() { return opponentItems; }
    public boolean hasOpponent() { return hasOpponent; }
    public String getOpponentId() { return opponentId; }
    public String getOpponentName() { return opponentName; }
    public int getOpponentRank() { return opponentRank; }
    public boolean isOpponentCommunity() { return opponentCommunity; }
    public String getOpponentCommunityTag() { return opponentCommunityTag; }
    public String getOpponentCommunityColor() { return opponentCommunityColor; }
    public String getOpponentBannerData() { return opponentBannerData; }

    // ── WebSocket listener ──────────────────────────────────────────────────

    public void onWsEvent(JsonObject json) {
        // Events without an "event" field are ignored; fields come from "payload" when present,
        // otherwise from the top-level object.
        if (json == null || !json.has("event")) return;
        String ev = json.get("event").getAsString();
        JsonObject payload = json.has("payload") ? json.getAsJsonObject("payload") : json;

        if ("EVENT_GLOBAL_ANNOUNCE".equals(ev)) {
            String type = payload.has("event_type") ? payload.get("event_type").getAsString() : "";
            // A new hunt announcement drops the old favorites, prints the start notice and reloads
            // the event; an in-flight refresh is followed by one more fetch.
            if ("safari_hunt".equalsIgnoreCase(type)) {
                // Affiche l'annonce dans le chat local du joueur (avec son)
                clearFavorites();
                displayStartAnnouncement(payload);
                // Force le rafraîchissement complet
                refreshActiveEvent();
            }
        } else if ("SAFARI_POKEMON_CLAIMED".equals(ev)) {
            String targetEvtId = payload.has("event_id") ? payload.get("event_id").getAsString() : "";
            // Claims for another event or rotation are ignored, so a late claim from a replaced
            // list does not mark the new one.
            if (eventId.equals(targetEvtId)) {
                int claimRotation = payload.has("rotation_index") ? payload.get("rotation_index").getAsInt() : 0;
                if (claimRotation != rotationIndex) return;
                String species = payload.has("species") ? payload.get("species").getAsString() : "";
                String form = payload.has("form") ? payload.get("form").getAsString() : "NORMAL";
                int points = payload.has("points") ? payload.get("points").getAsInt() : 5;
                String playerName = payload.has("player_name") ? payload.get("player_name").getAsString() : "";
                String commuName = (payload.has("community_name") && !payload.get("community_name").isJsonNull()) ? payload.get("community_name").getAsString() : "";
                String claimMode = payload.has("mode") ? payload.get("mode").getAsString() : "SOLO";

                // Only the first target whose raw species matches, ignoring case, is marked.
                for (TargetPokemon t : targetPokemon) {
                    if (t.species.equalsIgnoreCase(species)) {
                        t.claimed = true;
                        t.claimedBy = playerName;
                        t.communityName = commuName;
                        t.form = form;
                        t.points = points;
                        break;
                    }
                }
                // Affiche l'annonce de capture dans le chat (utilise les noms localisés)
                displayClaimChatAnnouncement(species, form, points, playerName, commuName, "COMMUNITY".equalsIgnoreCase(claimMode));
                // Applique en direct le nouveau classement renvoyé par le serveur
                applyLeaderboardSnapshot(payload);
                // A forced HUD sync follows so rank and totals also come from the server.
                syncHudState(true);
            }
        } else if ("SAFARI_HUNT_REROLLED".equals(ev)) {
            String targetEvtId = payload.has("event_id") ? payload.get("event_id").getAsString() : "";
            int incomingRotation = payload.has("rotation_index") ? payload.get("rotation_index").getAsInt() : -1;
            // Only a strictly newer rotation of the current event is applied; a missing
            // rotation_index reads as -1 and is never newer than rotation 0 or above.
            if (shouldApplyRotation(eventId, rotationIndex, targetEvtId, incomingRotation)) {
                clearFavorites();
                rotationIndex = incomingRotation;
                // A missing start time falls back to the local clock; missing list counters keep
                // their old values, while total_pokemon drops to 0 and the rotation item count
                // restarts at 0.
                rotationStartedAtMs = payload.has("rotation_started_at_ms") ? payload.get("rotation_started_at_ms").getAsLong() : System.currentTimeMillis();
                nextRerollAtMs = payload.has("next_reroll_at_ms") ? payload.get("next_reroll_at_ms").getAsLong() : 0L;
                totalPokemon = payload.has("total_pokemon") ? payload.get("total_pokemon").getAsInt() : 0;
                currentList = payload.has("current_list") ? payload.get("current_list").getAsInt() : currentList;
                maxLists = payload.has("max_lists") ? payload.get("max_lists").getAsInt() : maxLists;
                myRotationItemsCount = 0;

                // "target_species" yields plain entries; when "targets" is also sent, it replaces
                // them with entries carrying target_class and reward_multiplier.
                targetPokemon.clear();
                if (payload.has("target_species") && payload.get("target_species").isJsonArray()) {
                    for (JsonElement element : payload.getAsJsonArray("target_species")) {
                        if (element.isJsonPrimitive()) targetPokemon.add(new TargetPokemon(element.getAsString()));
                    }
                }
                if (payload.has("targets") && payload.get("targets").isJsonArray()) {
                    targetPokemon.clear();
                    for (JsonElement element : payload.getAsJsonArray("targets")) {
                        if (!element.isJsonObject()) continue;
                        JsonObject value = element.getAsJsonObject();
                        TargetPokemon target = new TargetPokemon(string(value, "species"));
                        target.targetClass = string(value, "target_class");
                        target.rewardMultiplier = value.has("reward_multiplier") ? value.get("reward_multiplier").getAsDouble() : 1.0;
                        targetPokemon.add(target);
                    }
                }

                // Labels depend on the huntType from the last refresh; anything other than WILD
                // shows the Safari wording.
                String frLabel = "WILD".equalsIgnoreCase(huntType) ? "Chasse Wild" : "Safari Hunt";
                String enLabel = "WILD".equalsIgnoreCase(huntType) ? "Wild Hunt" : "Safari Hunt";
                ActionBarNotificationQueue.enqueue(
                        "safari_hunt_reroll",
                        "§a↻ §f" + frLabel + " §7: §anouvelle liste disponible !",
                        "§a↻ §f" + enLabel + " §7: §anew target list available!");

                // Counts as a fresh request, so checkAutoSync waits a full interval and non-forced
                // syncs wait out the burst guard.
                lastHudSyncRequestMs = System.currentTimeMillis();
            }
        } else if ("EVENT_COMPLETED".equals(ev)) {
            String targetEvtId = payload.has("event_id") ? payload.get("event_id").getAsString() : "";
            String type = payload.has("event_type") ? payload.get("event_type").getAsString() : "";
            // Matches any safari_hunt completion or one carrying the current id; the announcement
            // shows either way, but local state is torn down only for the current id.
            if ("safari_hunt".equalsIgnoreCase(type) || (eventId != null && !eventId.isEmpty() && eventId.equals(targetEvtId))) {
                // Invalidates an in-flight refresh and drops its queued rerun, so a response
                // fetched before completion cannot reactivate the event.
                activeRefreshGeneration++;
                activeRefreshPending = false;
                displayCompletionAnnouncement(payload);
                if (eventId != null && eventId.equals(targetEvtId)) {
                    active = false;
                    targetPokemon.clear();
                    clearFavorites();
                    rerollEnabled = false;
                    nextRerollAtMs = 0L;
                }
            }
        } else if ("COMMUNITY_SHARE_REWARD_RECEIVED".equals(ev)) {
            String type = payload.has("event_type") ? payload.get("event_type").getAsString() : "";
            if ("safari_hunt".equalsIgnoreCase(type)) {
                // Joueur a reçu une part de récompense communautaire
                net.minecraft.class_310 mc = net.minecraft.class_310.method_1551();
                // Nothing is shown without a "pokedollars" field or when field_1724 is null; %,d
                // under Locale.ROOT prints 12345 as "12,345".
                if (mc.field_1724 != null && payload.has("pokedollars")) {
                    long pDollar = payload.get("pokedollars").getAsLong();
                    boolean en = LanguageUtil.isEnglish();
                    String msg = en ? String.format(Locale.ROOT, "§d[Community Share] §a+%,d PokéDollars §7(converted to §eLWRC§7) from your active community hunt!", pDollar) : String.format(Locale.ROOT, "§d[Partage Communauté] §a+%,d PokéDollars §7(convertis en §eLWRC§7) grâce à la capture de votre communauté !", pDollar);
                    mc.field_1724.method_7353(class_2561.method_43470(msg), false);
                }
            }
        }
    }

    // ── Envoi d'une capture ───────────────────────────────────────────────────

    public void onPokemonCaptured(String species, boolean shiny, boolean radiant, String uuid) {
        // Both entry points move onto the thread used by runOnClientThread before touching capture
        // state.
        runOnClientThread(() -> submitCapture(species, shiny, radiant, uuid));
    }

    public void onTrustedCaptureSignal(String species, boolean shiny, boolean radiant) {
        runOnClientThread(() -> queueTrustedCaptureSignal(species, shiny, radiant));
    }

    /**
     * Merges repeated signals: each call stores a PendingCapture with a new token and the OR of
     * its shiny/radiant flags with any pending one, then checks again after 300 ms. Example: shiny
     * at t=0 and plain at t=100 leave token 2 with shiny=true; the task at t=300 sees a token
     * mismatch and returns, the task at t=400 submits a shiny claim.
     */
    private void queueTrustedCaptureSignal(String species, boolean shiny, boolean radiant) {
        String cleanSpecies = cleanSpeciesName(species);
        if (!eligibleLocalCapture(cleanSpecies)) return;
        String key = captureKey(cleanSpecies);
        PendingCapture existing = trustedCaptureSignals.get(key);
        long token = ++trustedCaptureToken;
        PendingCapture pending = new PendingCapture(
            eventId,
            rotationIndex,
            cleanSpecies,
            shiny || (existing != null && existing.shiny()),
            radiant || (existing != null && existing.radiant()),
            token);
        trustedCaptureSignals.put(key, pending);

        /*
         * Repeated signals for the same species within the delay are merged (shiny/radiant flags combined)
         * and only the latest one submits a claim.
         */
        class_310 mc = class_310.method_1551();
        java.util.concurrent.CompletableFuture.delayedExecutor(
            TRUSTED_CAPTURE_COALESCE_MS, java.util.concurrent.TimeUnit.MILLISECONDS)
            .execute(() -> {
                // The check is handed to mc.execute, so the maps are read on the same thread as
                // the rest of the capture code.
                if (mc == null) return;
                mc.execute(() -> {
                    PendingCapture current = trustedCaptureSignals.get(key);
                    // Skips when a direct capture already took the entry, a newer signal replaced
                    // it, or the event or rotation moved on since queuing.
                    if (current == null
                        || current.token() != token
                        || !eventId.equals(current.eventId())
                        || rotationIndex != current.rotationIndex()) {
                        return;
                    }
                    trustedCaptureSignals.remove(key);
                    // Trusted signals carry no uuid, so the claim is sent with null.
                    submitCapture(current.species(), current.shiny(), current.radiant(), null);
                });
            });
    }

    /**
     * Rechecks eligibility, removes any pending trusted signal for the species so one capture is
     * not claimed twice, and allows one outstanding claim per captureKey. Success marks the
     * target, updates counters from the response or by increments, and forces a HUD sync; any
     * other outcome triggers a full refresh.
     */
    private void submitCapture(String species, boolean shiny, boolean radiant, String pokemonUuid) {
        String cleanSpecies = cleanSpeciesName(species);
        if (!eligibleLocalCapture(cleanSpecies)) return;
        String key = captureKey(cleanSpecies);
        trustedCaptureSignals.remove(key);
        // add returns false when a claim for this key is still outstanding.
        if (!captureClaimsInFlight.add(key)) return;

            // Captured before the call so the callback can tell whether the event or rotation
            // changed while waiting.
            String requestedEvent = eventId;
            int requestedRotation = rotationIndex;
            String currentInstance = SessionManager.getCurrentInstanceType();
            SafariHuntApi.claimPokemon(requestedEvent, cleanSpecies, shiny, radiant, pokemonUuid, currentInstance, resp -> {
                // Released before the stale check, so the key frees up even when the response is
                // then ignored.
                captureClaimsInFlight.remove(key);
                if (!requestedEvent.equals(eventId) || requestedRotation != rotationIndex) return;
                if (resp != null && resp.has("success") && resp.get("success").getAsBoolean()) {
                    TargetPokemon target = findTarget(cleanSpecies);
                    // Fallback when the response has no points: radiant 30, else shiny 15, else 5;
                    // radiant is tested first, so a radiant shiny gives 30.
                    int pts = resp.has("points") ? resp.get("points").getAsInt()
                            : radiant ? 30 : shiny ? 15 : 5;
                    if (target != null) {
                        target.claimed = true;
                        class_310 mc = class_310.method_1551();
                        target.claimedBy = mc.field_1724 == null ? "" : mc.field_1724.method_5477().getString();
                        // The local form label follows the same order: RADIANT before SHINY before
                        // NORMAL.
                        target.form = radiant ? "RADIANT" : shiny ? "SHINY" : "NORMAL";
                        target.points = pts;
                    }
                    // Server totals win; otherwise increments apply, e.g. score 40 plus 15 points
                    // gives 55 and items 3 gives 4.
                    myScore = resp.has("score") ? resp.get("score").getAsInt() : myScore + pts;
                    myItemsCount = resp.has("items_count") ? resp.get("items_count").getAsInt() : myItemsCount + 1;
                    myRotationItemsCount = resp.has("rotation_items_count") ? resp.get("rotation_items_count").getAsInt() : myRotationItemsCount + 1;
                    // A leaderboard in the response then overrides score, items and rank from the
                    // local row.
                    applyLeaderboardSnapshot(resp);
                    String displayName = DsBattleSpriteRepository.speciesName(cleanSpecies);
                    // The +50% tag appears for any multiplier above 1.0, whatever its exact value.
                    String bonus = resp.has("reward_multiplier") && resp.get("reward_multiplier").getAsDouble() > 1.0
                            ? " §6✦ +50%" : "";
                    String frMsg = "§6✦ §f" + displayName + " §7· §a+" + pts + " Pts" + bonus;
                    // The same text is queued for both language variants.
                    ActionBarNotificationQueue.enqueue("safari_claim", frMsg, frMsg);
                    
                    // AFFICHAGE DES RÉCOMPENSES EN POKÉDOLLARS ET LWRC
                    net.minecraft.class_310 mc = net.minecraft.class_310.method_1551();
                    if (mc.field_1724 != null && resp.has("reward_pokedollars")) {
                        long pokedollars = resp.get("reward_pokedollars").getAsLong();
                        double lwrc = resp.has("reward_lwrc") ? resp.get("reward_lwrc").getAsDouble() : 0.0;
                        boolean en = LanguageUtil.isEnglish();
                        String tag = "WILD".equalsIgnoreCase(huntType)
                                ? (en ? "[Wild Hunt]" : "[Chasse Wild]")
                                : "[Safari Hunt]";
                        String formTag = radiant ? " §d(Radiant)" : (shiny ? " §e(Shiny)" : "");
                        String rewardMsg;
                        // A positive lwrc amount prints with six decimals, so 0.5 shows as
                        // 0.500000; zero or absent uses the "converted directly" wording.
                        if (lwrc > 0.0) {
                            rewardMsg = en ? String.format(Locale.ROOT, "§6%s §a+%,d PokéDollars%s §7(converted to §e%.6f LWRC§7)!", tag, pokedollars, formTag, lwrc) : String.format(Locale.ROOT, "§6%s §a+%,d PokéDollars%s §7(convertis en §e%.6f LWRC§7) !", tag, pokedollars, formTag, lwrc);
                        } else {
                            rewardMsg = en ? String.format(Locale.ROOT, "§6%s §a+%,d PokéDollars%s §7(converted directly to §eLWRC§7)!", tag, pokedollars, formTag) : String.format(Locale.ROOT, "§6%s §a+%,d PokéDollars%s §7(convertis directement en §eLWRC§7) !", tag, pokedollars, formTag);
                        }
                        mc.field_1724.method_7353(class_2561.method_43470(rewardMsg), false);
                    }
                    
                    syncHudState(true);
                } else {
                    // A null, failed or unsuccessful response reloads the full event so claimed
                    // flags and scores match the server again.
                    refreshActiveEvent();
                }
            });
    }

    /**
     * Eligible only during an active event, for a non-blank species, and for a target present and
     * unclaimed. The instance must also match huntType: SAFARI needs isSafariInstance, WILD needs
     * isWildEquivalent, and other hunt types skip the instance check.
     */
    private boolean eligibleLocalCapture(String cleanSpecies) {
        if (!hasActiveEvent() || cleanSpecies.isBlank()) return false;
        String currentInstance = SessionManager.getCurrentInstanceType();
        if ("SAFARI".equalsIgnoreCase(huntType) && !SessionManager.isSafariInstance(currentInstance)) return false;
        if ("WILD".equalsIgnoreCase(huntType) && !SessionManager.isWildEquivalent(currentInstance)) return false;
        TargetPokemon target = findTarget(cleanSpecies);
        return target != null && !target.claimed;
    }

    /**
     * Linear search ignoring case on the raw species; returns the first match or null.
     */
    private TargetPokemon findTarget(String species) {
        for (TargetPokemon target : targetPokemon) {
            if (target.species.equalsIgnoreCase(species)) return target;
        }
        return null;
    }

    /**
     * With event "e1" and rotation 2 the key is "e1:2:eevee", so the same species can be claimed
     * again after a reroll.
     */
    private String captureKey(String species) {
        return eventId + ":" + rotationIndex + ":" + cleanSpeciesName(species);
    }

    /**
     * Runs inline when method_18854() returns true, otherwise queues through mc.execute; a null
     * task or null instance is dropped.
     */
    private static void runOnClientThread(Runnable task) {
        class_310 mc = class_310.method_1551();
        if (mc == null || task == null) return;
        if (mc.method_18854()) task.run();
        else mc.execute(task);
    }

    // ── Application du classement live ────────────────────────────────────────

    private void applyLeaderboardSnapshot(JsonObject payload) {
        // Payloads without a leaderboard array leave all leaderboard state unchanged.
        if (payload == null || !payload.has("leaderboard") || !payload.get("leaderboard").isJsonArray()) return;
        JsonArray rows = payload.getAsJsonArray("leaderboard");
        // The local id is participantId, else the active community's id in community mode, else
        // the authenticated player uuid. Ids are compared without hyphens and lowercased, so
        // "AB-12" matches "ab12".
        String local = participantId;
        if (local.isBlank()) {
            if (isCommunityMode) {
                CommunityData community = CommunityManager.get().getActiveCommunity();
                local = community != null && community.id != null ? community.id : "";
            } else local = SessionManager.getAuthenticatedPlayerUuid();
        }
        local = local == null ? "" : local.replace("-", "").toLowerCase(Locale.ROOT);
        // Row 0 counts as leader and row 1 as runner-up; their scores become 0 when a row is
        // absent.
        JsonObject leader = rows.size() > 0 ? rows.get(0).getAsJsonObject() : null;
        JsonObject runner = rows.size() > 1 ? rows.get(1).getAsJsonObject() : null;
        int localRank = 0;
        for (int i = 0; i < rows.size(); i++) {
            JsonObject row = rows.get(i).getAsJsonObject();
            String id = string(row, "participant_id").replace("-", "").toLowerCase(Locale.ROOT);
            // The matching row overwrites local score, items, identity and community look; its
            // rank is the 1-based position.
            if (!local.isBlank() && local.equals(id)) {
                localRank = i + 1;
                myScore = integer(row, "score");
                myItemsCount = integer(row, "items_count");
                participantId = string(row, "participant_id");
                participantName = string(row, "participant_name");
                communityTag = string(row, "community_tag");
                communityColor = string(row, "community_color");
                communityBannerData = string(row, "banner_data");
            }
        }
        // When the local participant is not listed, the rank from earlier syncs is kept.
        if (localRank > 0) myRank = localRank;
        leaderScore = integer(leader, "score");
        runnerUpScore = integer(runner, "score");
        isLeader = localRank == 1;

        // The rival is the runner-up when leading, otherwise the leader. Example: rows [X, me, Y]
        // give rank 2, isLeader false, opponent X with rank 1. No opponent when the rival row has
        // no id or is the local participant.
        JsonObject rival = isLeader ? runner : leader;
        hasOpponent = rival != null && !string(rival, "participant_id").isBlank() && !string(rival, "participant_id").equalsIgnoreCase(participantId);
        opponentRank = hasOpponent ? (isLeader ? 2 : 1) : 0;
        opponentId = hasOpponent ? string(rival, "participant_id") : "";
        opponentName = hasOpponent ? string(rival, "participant_name") : "";
        opponentScore = hasOpponent ? integer(rival, "score") : 0;
        opponentItems = hasOpponent ? integer(rival, "items_count") : 0;
        opponentCommunity = hasOpponent && integer(rival, "is_community") != 0;
        opponentCommunityTag = hasOpponent ? string(rival, "community_tag") : "";
        opponentCommunityColor = hasOpponent ? string(rival, "community_color") : "";
        opponentBannerData = hasOpponent ? string(rival, "banner_data") : "";
    }

    /**
     * Returns "" for a null object, a missing or JSON-null key, or a value getAsString cannot
     * convert.
     */
    private static String string(JsonObject value, String key) {
        try { return value != null && value.has(key) && !value.get(key).isJsonNull() ? value.get(key).getAsString() : ""; } catch (Exception ignored) { return ""; }
    }

    /**
     * Returns 0 for a null object, a missing key or any conversion failure.
     */
    private static int integer(JsonObject value, String key) {
        try { return value != null && value.has(key) ? value.get(key).getAsInt() : 0; } catch (Exception ignored) { return 0; }
    }

    // ── Chargement de l'état résolu Safari/Wild ────────────────────────────────

    public void refreshActiveEvent() { requestActiveRefresh(true); }

    /**
     * Completes with whether an event is active, or exceptionally with the refresh error. Joining
     * an in-flight fetch queues no extra fetch; the future then takes that fetch's outcome.
     */
    public CompletableFuture<Boolean> refreshActiveEventAsync() {
        CompletableFuture<Boolean> future = new CompletableFuture<>();
        activeRefreshWaiters.add(future);
        requestActiveRefresh(false);
        return future;
    }

    /**
     * Only one fetch runs, identified by the generation captured at start. Every branch of the
     * callback either starts the single queued rerun or completes the waiters, so waiters stay
     * pending through reruns until a fetch ends without one.
     */
    private void requestActiveRefresh(boolean queueRerun) {
        if (activeRefreshInFlight) {
            if (queueRerun) activeRefreshPending = true;
            return;
        }
        activeRefreshInFlight = true;
        long refreshGeneration = ++activeRefreshGeneration;
        SafariHuntApi.fetchActiveEvent(json -> {
            activeRefreshInFlight = false;
            boolean rerun = activeRefreshPending;
            activeRefreshPending = false;
            // Generation moved on because of a newer refresh or EVENT_COMPLETED: state stays
            // untouched and waiters get the current hasActiveEvent value.
            if (refreshGeneration != activeRefreshGeneration) {
                if (rerun) refreshActiveEvent();
                else completeActiveRefreshWaiters(hasActiveEvent(), null);
                return;
            }
            // Request failure: records the server error or a generic reason, logs at most once per
            // 30 000 ms, keeps existing state and fails the waiters.
            if (json == null || (json.has("_request_failed") && json.get("_request_failed").getAsBoolean())) {
                String reason = json != null && json.has("error") && !json.get("error").isJsonNull()
                    ? json.get("error").getAsString() : "invalid_active_event_response";
                lastActiveRefreshError = reason;
                VelneZaDiagnostics.warnRateLimited(
                    "safari-hunt-active-refresh", 30_000L,
                    "[Safari Hunt] Active-event refresh failed: {}", reason);
                if (rerun) refreshActiveEvent();
                else completeActiveRefreshWaiters(hasActiveEvent(), reason);
                return;
            }
            // A response without "active" is treated as invalid and also keeps existing state.
            if (!json.has("active")) {
                String reason = "invalid_active_event_response";
                lastActiveRefreshError = reason;
                if (rerun) refreshActiveEvent();
                else completeActiveRefreshWaiters(hasActiveEvent(), reason);
                return;
            }
            lastActiveRefreshError = "";
            try {
                // No event on the server: targets, favorites, pending HUD rerun and reroll state
                // are cleared; waiters get false.
                if (!json.get("active").getAsBoolean()) {
                    active = false;
                    targetPokemon.clear();
                    clearFavorites();
                    forceHudSyncPending = false;
                    rerollEnabled = false;
                    nextRerollAtMs = 0L;
                    if (rerun) refreshActiveEvent();
                    else completeActiveRefreshWaiters(false, null);
                    return;
                }
                active = true;
                JsonObject evObj = json.getAsJsonObject("event");
                String refreshedEventId = evObj.get("id").getAsString();
                // Moving to a different event resets every score, rival and pending-capture field
                // before the new values are read.
                if (!eventId.equals(refreshedEventId)) {
                    resetEventStats(); clearFavorites();
                }
                eventId = refreshedEventId;
                title = evObj.has("title") ? evObj.get("title").getAsString() : "Safari Hunt";
                // titleEn falls back to title, which itself falls back to "Safari Hunt".
                titleEn = evObj.has("title_en") ? evObj.get("title_en").getAsString() : title;

                // A missing config falls back to SOLO, SAFARI, TIME_ATTACK, no end time and reroll
                // off.
                JsonObject cfg = evObj.has("config") ? evObj.getAsJsonObject("config") : new JsonObject();
                mode = cfg.has("mode") ? cfg.get("mode").getAsString() : "SOLO";
                isCommunityMode = "COMMUNITY".equalsIgnoreCase(mode);
                huntType = cfg.has("hunt_type") ? cfg.get("hunt_type").getAsString() : "SAFARI";
                winMode = cfg.has("win_mode") ? cfg.get("win_mode").getAsString() : "TIME_ATTACK";
                battleTarget = cfg.has("battle_target") ? cfg.get("battle_target").getAsInt() : 0;
                endTimeMs = cfg.has("end_time_ms") ? cfg.get("end_time_ms").getAsLong() : 0L;
                totalPokemon = cfg.has("total_pokemon") ? cfg.get("total_pokemon").getAsInt() : 0;
                rerollEnabled = cfg.has("reroll_enabled") && cfg.get("reroll_enabled").getAsBoolean();
                int incomingRot = cfg.has("rotation_index") ? cfg.get("rotation_index").getAsInt() : 0;
                // A rotation change drops favorites, which belong to one target list.
                if (incomingRot != rotationIndex) { clearFavorites(); }
                rotationIndex = incomingRot;
                rotationStartedAtMs = cfg.has("rotation_started_at_ms") ? cfg.get("rotation_started_at_ms").getAsLong() : 0L;
                nextRerollAtMs = cfg.has("next_reroll_at_ms") ? cfg.get("next_reroll_at_ms").getAsLong() : 0L;
                currentList = cfg.has("current_list") ? cfg.get("current_list").getAsInt() : 1;
                maxLists = cfg.has("max_lists") ? cfg.get("max_lists").getAsInt() : 0;

                // Targets are rebuilt from scratch; an entry that is not an object or lacks
                // "species" throws and ends in the catch below.
                targetPokemon.clear();
                if (json.has("targets")) {
                    JsonArray arr = json.getAsJsonArray("targets");
                    for (JsonElement el : arr) {
                        JsonObject t = el.getAsJsonObject();
                        TargetPokemon tp = new TargetPokemon(t.get("species").getAsString());
                        tp.claimed = t.has("claimed") && t.get("claimed").getAsBoolean();
                        tp.claimedBy = string(t, "claimed_by");
                        tp.communityName = string(t, "community_name");
                        tp.form = t.has("form") ? t.get("form").getAsString() : "NORMAL";
                        tp.points = t.has("points") ? t.get("points").getAsInt() : 5;
                        tp.targetClass = t.has("target_class") ? t.get("target_class").getAsString() : "ORDINARY";
                        tp.rewardMultiplier = t.has("reward_multiplier") ? t.get("reward_multiplier").getAsDouble() : 1.0;
                        targetPokemon.add(tp);
                    }
                }

                // Now that eventId and rotation are set, favorites saved for this event and
                // rotation can be restored.
                if (favoriteSpecies.isEmpty()) loadPreferences();

                // Extraire mes stats si présentes
                if (json.has("my_stats") && !json.get("my_stats").isJsonNull()) {
                    JsonObject s = json.getAsJsonObject("my_stats");
                    myScore = s.has("score") ? s.get("score").getAsInt() : 0;
                    myItemsCount = s.has("items_count") ? s.get("items_count").getAsInt() : 0;
                    communityTag = s.has("community_tag") ? s.get("community_tag").getAsString() : "";
                    communityColor = s.has("community_color") ? s.get("community_color").getAsString() : "";
                    communityBannerData = s.has("banner_data") ? s.get("banner_data").getAsString() : "";
                }
                myRotationItemsCount = json.has("my_rotation_items_count") ? json.get("my_rotation_items_count").getAsInt() : 0;
                // A forced HUD sync fills rank, rival and totals, which this method does not read.
                syncHudState(true);
                if (rerun) refreshActiveEvent();
                else completeActiveRefreshWaiters(true, null);
            } catch (RuntimeException malformed) {
                String reason = "invalid_active_event_payload: " + malformed.getClass().getSimpleName();
                lastActiveRefreshError = reason;
                VelneZaDiagnostics.warnRateLimited(
                    "safari-hunt-active-payload", 30_000L,
                    "[Safari Hunt] Invalid active-event payload: {}", malformed.getMessage());
                if (rerun) refreshActiveEvent();
                else completeActiveRefreshWaiters(hasActiveEvent(), reason);
            }
        });
    }

    /**
     * Copies the list and removes exactly those futures, so one added by a completion callback
     * waits for the next refresh. A non-blank error completes each with IllegalStateException,
     * otherwise with result.
     */
    private void completeActiveRefreshWaiters(boolean result, String error) {
        if (activeRefreshWaiters.isEmpty()) return;
        List<CompletableFuture<Boolean>> waiters = List.copyOf(activeRefreshWaiters);
        activeRefreshWaiters.removeAll(waiters);
        for (CompletableFuture<Boolean> waiter : waiters) {
            if (error != null && !error.isBlank()) waiter.completeExceptionally(new IllegalStateException(error));
            else waiter.complete(result);
        }
    }

    public void syncHudState() { syncHudState(false); }

    /**
     * Does nothing without an active event. A forced call during a request queues one forced
     * rerun; a non-forced call within 1 000 ms of the last request is dropped.
     */
    private void syncHudState(boolean force) {
        if (!hasActiveEvent()) return;
        long now = System.currentTimeMillis();
        if (hudSyncInFlight) {
            if (force) forceHudSyncPending = true;
            return;
        }
        if (!force && now - lastHudSyncRequestMs < HUD_SYNC_BURST_GUARD_MS) return;
        hudSyncInFlight = true;
        lastHudSyncRequestMs = now;
        // Captured so a response for an older event is ignored.
        String requestedEventId = eventId;
        String inst = SessionManager.getCurrentInstanceType();
        HeadEventApi.fetchHudState(inst, json -> {
            hudSyncInFlight = false;
            boolean runPendingForce = forceHudSyncPending;
            forceHudSyncPending = false;
            // Applied only for an active safari_hunt response with the requested id, while that id
            // is still current and the event still active.
            if (json != null
                && json.has("active") && json.get("active").getAsBoolean()
                && json.has("event_type") && "safari_hunt".equalsIgnoreCase(json.get("event_type").getAsString())
                && json.has("event_id") && requestedEventId.equals(json.get("event_id").getAsString())
                && requestedEventId.equals(eventId) && hasActiveEvent()) {
                // Own counters and identity keep their prior values when absent, while leader and
                // rival fields fall back to 0, "" or false.
                myScore = json.has("my_score") ? json.get("my_score").getAsInt() : myScore;
                myItemsCount = json.has("my_items_count") ? json.get("my_items_count").getAsInt() : myItemsCount;
                myRotationItemsCount = json.has("my_rotation_items_count") ? json.get("my_rotation_items_count").getAsInt() : myRotationItemsCount;
                myRank = json.has("my_rank") ? json.get("my_rank").getAsInt() : myRank;
                totalParticipants = json.has("total_participants") ? json.get("total_participants").getAsInt() : totalParticipants;
                communityTag = json.has("community_tag") ? json.get("community_tag").getAsString() : communityTag;
                communityColor = json.has("community_color") ? json.get("community_color").getAsString() : communityColor;
                communityBannerData = json.has("banner_data") ? json.get("banner_data").getAsString() : communityBannerData;
                participantId = json.has("participant_id") ? json.get("participant_id").getAsString() : participantId;
                participantName = json.has("participant_name") ? json.get("participant_name").getAsString() : participantName;
                leaderScore = json.has("leader_score") ? json.get("leader_score").getAsInt() : 0;
                runnerUpScore = json.has("runner_up_score") ? json.get("runner_up_score").getAsInt() : 0;
                isLeader = json.has("is_leader") && json.get("is_leader").getAsBoolean();

                opponentScore = json.has("opponent_score") ? json.get("opponent_score").getAsInt() : 0;
                opponentItems = json.has("opponent_items") ? json.get("opponent_items").getAsInt() : 0;
                hasOpponent = json.has("has_opponent") && json.get("has_opponent").getAsBoolean();
                opponentId = json.has("opponent_id") ? json.get("opponent_id").getAsString() : "";
                opponentName = json.has("opponent_name") ? json.get("opponent_name").getAsString() : "";
                opponentRank = json.has("opponent_rank") ? json.get("opponent_rank").getAsInt() : 0;
                opponentCommunity = json.has("opponent_is_community") && json.get("opponent_is_community").getAsBoolean();
                opponentCommunityTag = json.has("opponent_community_tag") ? json.get("opponent_community_tag").getAsString() : "";
                opponentCommunityColor = json.has("opponent_community_color") ? json.get("opponent_community_color").getAsString() : "";
                opponentBannerData = json.has("opponent_banner_data") ? json.get("opponent_banner_data").getAsString() : "";
                rerollEnabled = json.has("reroll_enabled") && json.get("reroll_enabled").getAsBoolean();
                // Rotation fields are taken as sent; targets are not reloaded here.
                rotationIndex = json.has("rotation_index") ? json.get("rotation_index").getAsInt() : rotationIndex;
                rotationStartedAtMs = json.has("rotation_started_at_ms") ? json.get("rotation_started_at_ms").getAsLong() : rotationStartedAtMs;
                nextRerollAtMs = json.has("next_reroll_at_ms") ? json.get("next_reroll_at_ms").getAsLong() : nextRerollAtMs;
            }
            // One queued forced request runs after this one finishes, provided the event is still
            // active.
            if (runPendingForce && hasActiveEvent()) syncHudState(true);
        });
    }

    /**
     * Only compares timestamps, so it can be called often; it issues a non-forced sync once more
     * than 12 000 ms have passed.
     */
    public void checkAutoSync() {
        if (!hasActiveEvent()) return;
        long now = System.currentTimeMillis();
        if (now - lastHudSyncRequestMs > HUD_SYNC_INTERVAL_MS) syncHudState();
    }

    /**
     * Also clears pending trusted signals and outstanding claim keys, so old-event captures are
     * neither submitted nor able to block new claims.
     */
    private void resetEventStats() {
        myScore = 0; myItemsCount = 0; myRotationItemsCount = 0; myRank = 0; totalParticipants = 0;
        leaderScore = 0; runnerUpScore = 0; isLeader = false;
        opponentScore = 0; opponentItems = 0; communityTag = ""; communityColor = ""; communityBannerData = "";
        communityName = "";
        participantId = ""; participantName = "";
        hasOpponent = false; opponentId = ""; opponentName = ""; opponentRank = 0; opponentCommunity = false;
        opponentCommunityTag = ""; opponentCommunityColor = ""; opponentBannerData = "";
        trustedCaptureSignals.clear();
        captureClaimsInFlight.clear();
    }

    /**
     * Pure function of its arguments. ("e1", 2, "e1", 3) gives true; ("e1", 3, "e1", 3) and ("e1",
     * 2, "e2", 5) give false, as does a null id.
     */
    static boolean shouldApplyRotation(
        String currentEventId, int currentRotation, String incomingEventId, int incomingRotation
    ) {
        return currentEventId != null && incomingEventId != null
            && currentEventId.equals(incomingEventId) && incomingRotation > currentRotation;
    }

    // ── Affichages Chat ───────────────────────────────────────────────────────

    private void displayClaimChatAnnouncement(String species, String form, int points, String playerName, String commuName, boolean isCommu) {
        class_310 mc = class_310.method_1551();
        // Neither sound nor message is produced when field_1724 is null.
        if (mc.field_1724 == null) return;
        mc.field_1724.method_5783(class_3417.field_14709, 1.0f, 1.2f);
        boolean en = LanguageUtil.isEnglish();
        String speciesDisplayName = DsBattleSpriteRepository.speciesName(species);
        String formStr = "RADIANT".equalsIgnoreCase(form) ? "§dRadiant" : "SHINY".equalsIgnoreCase(form) ? "§eShiny" : "§7Normal";
        // Any hunt type other than SAFARI gets the Wild tag.
        String tag = "SAFARI".equalsIgnoreCase(huntType) ? "[Safari Hunt]" : "[Wild Hunt]";
        String capturedVerb = en ? "has caught" : "a capturé";

        // The community name appears only for community-mode claims that carry a non-blank name.
        if (isCommu && !commuName.isBlank()) {
            mc.field_1724.method_7353(class_2561.method_43470(String.format(Locale.ROOT, "§6%s §f%s §7(§d%s§7) §a%s §e%s §7(%s) §7· §a+%d Pts !", tag, playerName, commuName, capturedVerb, speciesDisplayName, formStr, points)), false);
        } else {
            mc.field_1724.method_7353(class_2561.method_43470(String.format(Locale.ROOT, "§6%s §f%s §a%s §e%s §7(%s) §7· §a+%d Pts !", tag, playerName, capturedVerb, speciesDisplayName, formStr, points)), false);
        }

    }

    private void displayStartAnnouncement(JsonObject p) {
        class_310 mc = class_310.method_1551();
        if (mc.field_1724 == null) return;
        boolean en = LanguageUtil.isEnglish();
        // English title and rules are used only when present; otherwise "title" and "rules_fr" are
        // read.
        String evTitle = en && p.has("title_en") ? p.get("title_en").getAsString() : p.get("title").getAsString();
        String m = p.has("mode") ? p.get("mode").getAsString() : "SOLO";
        String loc = p.has("location") ? p.get("location").getAsString() : "Safari";
        int durSec = p.has("duration_seconds") ? p.get("duration_seconds").getAsInt() : 1800;
        // Whole minutes by integer division: 1800 s gives "30 min", 90 s gives "1 min".
        String durStr = (durSec / 60) + " min";
        String rules = en && p.has("rules_en") ? p.get("rules_en").getAsString() : p.get("rules_fr").getAsString();
        mc.field_1724.method_5783(class_3417.field_15195, 1.0f, 1.0f);
        mc.field_1724.method_7353(class_2561.method_43470((en ? "§8[§bVelneZa§8] §a§l✦ SAFARI / WILD HUNT STARTED §8· §f" : "§8[§bVelneZa§8] §a§l✦ CHASSE SAFARI / WILD LANCÉE §8· §f") + evTitle), false);
        mc.field_1724.method_7353(class_2561.method_43470((en ? "§7Mode §8· §a" : "§7Mode §8· §a") + m + (en ? " §8  Location §8· §b" : " §8  Lieu §8· §b") + loc + (en ? " §8  Duration §8· §f" : " §8  Durée §8· §f") + durStr), false);
        mc.field_1724.method_7353(class_2561.method_43470((en ? "§eObjective §8· §f" : "§eObjectif §8· §f") + rules), false);
        mc.field_1724.method_7353(class_2561.method_43470(en
                ? "§7Targets and live score: §e/velneza safari-hunt §8· §e/velneza event-info"
                : "§7Cibles et score en direct : §e/velneza safari-hunt §8· §e/velneza event-info"), false);
    }

    private void displayCompletionAnnouncement(JsonObject p) {
        class_310 mc = class_310.method_1551();
        if (mc.field_1724 == null) return;
        boolean en = LanguageUtil.isEnglish();
        // A cancelled event prints only the cancellation line, with no podium or winner.
        boolean cancelled = p.has("cancelled") && p.get("cancelled").getAsBoolean();
        mc.field_1724.method_5783(class_3417.field_15195, 1.0f, 1.2f);
        if (cancelled) {
            mc.field_1724.method_7353(class_2561.method_43470(en ? "§8[§bVelneZa§8] §c§l✦ SAFARI / WILD HUNT CANCELLED" : "§8[§bVelneZa§8] §c§l✦ CHASSE SAFARI / WILD ANNULÉE"), false);
        } else {
            String title = en ? "§8[§bVelneZa§8] §c§l🏁 SAFARI / WILD HUNT ENDED" : "§8[§bVelneZa§8] §c§l🏁 CHASSE SAFARI / WILD TERMINÉE";
            mc.field_1724.method_7353(class_2561.method_43470(title), false);
            // With a top3 array the podium follows array order; otherwise a single winner line
            // appears when winner_name is non-blank.
            if (p.has("top3") && p.get("top3").isJsonArray()) {
                JsonArray top3 = p.getAsJsonArray("top3");
                mc.field_1724.method_7353(class_2561.method_43470(en ? "§6🏆 Podium:" : "§6🏆 Podium :"), false);
                for (int i = 0; i < top3.size(); i++) {
                    JsonObject entry = top3.get(i).getAsJsonObject();
                    String name = entry.has("name") ? entry.get("name").getAsString() : (en ? "Unknown" : "Inconnu");
                    int sc = entry.has("score") ? entry.get("score").getAsInt() : 0;
                    int items = entry.has("items_count") ? entry.get("items_count").getAsInt() : 0;
                    // Index 0 and 1 get the first two labels; every later index gets the third.
                    String medal = i == 0 ? "§6🥇 1." : (i == 1 ? "§7🥈 2." : "§c🥉 3.");
                    mc.field_1724.method_7353(class_2561.method_43470(String.format(Locale.ROOT, "  %s §f%s §7— §a%d Pts §7(%d captures)", medal, name, sc, items)), false);
                }
                mc.field_1724.method_7353(class_2561.method_43470(en ? "§7Thanks to everyone who took part!" : "§7Merci à toutes et à tous pour votre participation !"), false);
            } else {
                String winner = p.has("winner_name") ? p.get("winner_name").getAsString() : "";
                int score = p.has("winner_score") ? p.get("winner_score").getAsInt() : 0;
                if (!winner.isBlank()) {
                    mc.field_1724.method_7353(class_2561.method_43470((en ? "§eWinner: §f" : "§eVainqueur : §f") + winner + " §7(§a" + score + " Pts§7)"), false);
                }
            }
        }
    }
}
