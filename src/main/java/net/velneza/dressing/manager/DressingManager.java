package net.velneza.dressing.manager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import net.velneza.dressing.DressingCategoryPolicy;
import net.velneza.dressing.RemoteDressingCache;
import net.velneza.dressing.api.DressingApiClient;
import net.velneza.dressing.command.DressingCommand;
import net.velneza.dressing.data.DressingCategory;
import net.velneza.dressing.data.DressingItem;
import net.velneza.dressing.data.PlayerData;
import net.velneza.util.LanguageUtil;
import net.velneza.util.VelneZaDiagnostics;
import net.minecraft.class_310;
import net.minecraft.class_742;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Gère l'état du dressing côté client.
 *
 * Centralise :
 *   - Le chargement des données joueur depuis le backend
 *   - La liste des items disponibles par catégorie
 *   - L'équipement / déséquipement de cosmétiques
 *
 * Singleton accessible via DressingManager.getInstance().
 */
public class DressingManager {

    private static final Logger LOGGER = LoggerFactory.getLogger("DressingManager");
    private static final DressingManager INSTANCE = new DressingManager();

    public static DressingManager getInstance() {
        return INSTANCE;
    }

    // ── État interne ──────────────────────────────────────────────────────
    private PlayerData playerData;
    private String     lastUsername;  // mémorisé pour les rafraîchissements
    private final Map<DressingCategory, List<DressingItem>> itemCache = new EnumMap<>(DressingCategory.class);
    private final Map<DressingCategory, Boolean>           loadingState = new EnumMap<>(DressingCategory.class);
    private final List<Runnable>                           onDataReady  = new ArrayList<>();
    private boolean initialized   = false;
    private long    lastSyncTime  = 0;
    private boolean syncInFlight  = false;   // évite les syncs concurrents
    private static final long   SYNC_COOLDOWN_MS = 10_000; // 10s entre deux syncs

    /** Mutations d'équipement en cours (local appliqué, serveur pas encore répondu). */
    private int pendingMutations = 0;

    /** Incrémenté à chaque équipement/déséquipement. Permet à toute sync
     *  de détecter qu'elle a été dépassée par une mutation et de se réémettre. */
    private long mutationGeneration = 0L;

    /** Vrai si une sync a été voulue pendant une mutation : relancée à la
     *  stabilisation via resyncIfSettled(). */
    private boolean resyncAfterMutations = false;

    private DressingManager() {
        for (DressingCategory cat : DressingCategory.values()) {
            itemCache.put(cat, new ArrayList<>());
            loadingState.put(cat, false);
        }
    }

    // ── Initialisation ────────────────────────────────────────────────────

    /**
     * Charge les données du joueur depuis le backend.
     */
    public void initialize(String playerUuid, String username, String authToken, Runnable onReady) {
        // Stored before the fetch because later syncs, refreshes and equip/unequip requests reuse
        // it.
        this.lastUsername = username;
        DressingApiClient.getInstance().setAuthToken(authToken);
        DressingApiClient.getInstance().fetchPlayerData(playerUuid, username)
            .thenAccept(data -> class_310.method_1551().execute(() -> {
                if (this.lastUsername != username) return;
                if (data != null) {
                    this.playerData = data;
                    this.initialized = true;
                    class_310.method_1551().execute(() -> {
                        if (onReady != null) onReady.run();
                        // Registered callbacks run only when the backend returned data; the
                        // offline branch runs onReady alone. Callbacks are never removed, so they
                        // run again on each successful initialize.
                        onDataReady.forEach(Runnable::run);
                    });
                } else {
                    // Backend offline ou player inconnu
                    // On initialise quand même avec des données vides
                    LOGGER.warn("[Dressing] Backend inaccessible, mode hors-ligne activé.");
                    // An empty profile with both numeric fields at 0 lets the UI work offline.
                    // Setting initialized still allows later syncs to reach the backend.
                    this.playerData = new PlayerData(playerUuid, 0, 0);
                    this.initialized = true;
                    class_310.method_1551().execute(() -> {
                        if (onReady != null) onReady.run();
                    });
                }
            }));
    }

    // ── Re-sync niveau/XP ────────────────────────────────────────────────────

    /**
     * Force une re-synchronisation des données joueur depuis le backend,
     * en ignorant le cooldown anti-spam.
     */
    public void forceSyncPlayerData() {
        if (!initialized) return;
        // With lastSyncTime at 0, now - 0 is always at least the 10 s cooldown, so the cooldown
        // check passes.
        lastSyncTime = 0;
        syncPlayerData();
    }

    /**
     * Re-synchronise niveau et XP du joueur depuis le backend.
     * Cooldown de 10s entre deux syncs pour limiter les appels API.
     */
    public void syncPlayerData() {
        if (!initialized) return;
        // Only one fetch runs at a time. forceSyncPlayerData clears the cooldown but not this
        // flag, so a forced call made while a fetch is running returns without queueing anything.
        if (syncInFlight) return;
        long now = System.currentTimeMillis();
        // Example: last sync at t=1000 ms and a call at t=9000 ms gives 8000 < 10000, so it
        // returns.
        if (now - lastSyncTime < SYNC_COOLDOWN_MS) return;
        // The timestamp is taken before the null check and the dispatch. A call that returns at
        // the next check still starts a new 10 s window.
        lastSyncTime = now;

        if (playerData == null) return;
        String uuid = playerData.getPlayerUuid();
        String username = lastUsername;
        syncInFlight = true;

        VelneZaDiagnostics.info("[DressingManager] Re-sync niveau/XP joueur: {}", uuid);
        // Captured before dispatch. beginMutation and endMutation both increment
        // mutationGeneration, so any equip or unequip that overlaps the fetch makes the comparison
        // below fail.
        long generationAtDispatch = mutationGeneration;
        DressingApiClient.getInstance().fetchPlayerData(uuid, username)
            .thenAccept(data -> class_310.method_1551().execute(() -> {
                // This is cleared first, before any branch, so the resync requested below is not
                // rejected by the in-flight guard.
                syncInFlight = false;
                // Course : si une mutation a commencé pendant le fetch, cet
                // instantané peut ne pas refléter le nouvel état serveur
                // (échec serveur possible). Réémettre une sync plus tard
                // plutôt que d'écraser le cache local.
                if (data != null && (pendingMutations > 0 || mutationGeneration != generationAtDispatch)) {
                    resyncAfterMutations = true;
                    // If mutations are still pending, this only leaves the flag set, and the last
                    // endMutation triggers the sync. If none are pending, it forces a new sync
                    // right away. That works because syncInFlight was cleared just above.
                    resyncIfSettled();
                } else if (data != null) {
                    this.playerData = data;
                    VelneZaDiagnostics.info("[DressingManager] Sync OK — Nv.{} | {}/{} XP",
                        data.getGlobalLevel(), data.getGlobalXp(), data.getGlobalXpRequired());
                } else {
                    LOGGER.warn("[DressingManager] Sync échouée, données conservées en cache.");
                }
            }))
            .exceptionally(ex -> {
                // On failure the flag is reset through the same execute queue as the success path.
                // Returning null only completes the chain.
                class_310.method_1551().execute(() -> syncInFlight = false);
                return null;
            });
    }

    public boolean isInitialized() { return initialized; }

    /**
     * Remet à zéro les données locales (déconnexion, changement de compte).
     * Purge aussi l'item-cache et le loading-state.
     */
    public void reset() {
        // mutationGeneration is not reset. It is only compared for equality against a captured
        // value. Registered onDataReady callbacks are also kept.
        this.initialized = false;
        this.playerData = null;
        this.lastUsername = null;
        this.lastSyncTime = 0;
        this.syncInFlight = false;
        this.pendingMutations = 0;
        this.resyncAfterMutations = false;
        for (DressingCategory cat : DressingCategory.values()) {
            List<DressingItem> list = itemCache.get(cat);
            if (list != null) list.clear();
            loadingState.put(cat, false);
        }
    }

    /**
     * Indique si le joueur a au moins un cosmétique équipé dans n'importe quelle
     * catégorie activée. Recalculé à chaque appel via un scan frais des slots.
     */
    public boolean hasAnyCosmeticEquipped() {
        if (playerData == null) return false;
        for (DressingCategory cat : DressingCategory.values()) {
            int slots = getActiveSlots(cat);
            for (int i = 0; i < slots; i++) {
                if (getEquippedItem(cat, i) != null) return true;
            }
        }
        return false;
    }

    // ── Données joueur ────────────────────────────────────────────────────

    public int  getPlayerGlobalLevel()       { return playerData != null ? playerData.getGlobalLevel() : 1; }
    public int  getPlayerGlobalXp()          { return playerData != null ? playerData.getGlobalXp() : 0; }
    public int  getPlayerGlobalXpRequired()  { return playerData != null ? playerData.getGlobalXpRequired() : 100; }
    public double getPlayerGlobalXpPercent() { return playerData != null ? playerData.getGlobalXpPercent() : 0.0; }
    public int  getPlayerExpertiseLevel()    { return playerData != null ? playerData.getExpertiseLevel() : 0; }

    public boolean isCategoryUnlocked(DressingCategory category) {
        return playerData != null && playerData.isCategoryUnlocked(category);
    }

    public int getActiveSlots(DressingCategory category) {
        // Before data arrives, the slot count falls back to the category's base slots.
        return playerData != null ? playerData.getActiveSlots(category) : category.baseSlots;
    }

    /** Item équipé pour un slot donné (null si vide ou catégorie désactivée). */
    public DressingItem getEquippedItem(DressingCategory category, int slot) {
        if (!DressingCategoryPolicy.isEnabled(category)) return null;
        return getStoredEquippedItem(category, slot);
    }

    /**
     * Lecture brute du slot, sans tenir compte des catégories désactivées.
     */
    public DressingItem getStoredEquippedItem(DressingCategory category, int slot) {
        return playerData != null ? playerData.getEquipped(category, slot) : null;
    }

    /**
     * Index de slot de l'item donné dans sa catégorie, ou -1.
     */
    public int findEquippedSlot(DressingItem item) {
        if (playerData == null || item == null) return -1;
        return playerData.findEquippedSlot(item.getCategory(), item.getItemId());
    }

    /**
     * Vrai si l'item est équipé dans un slot de sa catégorie.
     */
    public boolean isItemEquipped(DressingItem item) {
        return findEquippedSlot(item) >= 0;
    }

    public boolean isAuraRow(DressingCategory category) {
        // Only PARTICULES stands for the aura row. TRAINER items are merged into its list and
        // slots.
        return category == DressingCategory.PARTICULES;
    }

    /**
     * Rangée Auras unifiée : particules + sillages, selon les catégories activées.
     */
    public int getAuraRowSlots() {
        boolean particles = DressingCategoryPolicy.isEnabled(DressingCategory.PARTICULES);
        boolean trails = DressingCategoryPolicy.isEnabled(DressingCategory.TRAINER);
        if (playerData == null) {
            // With no player data, this is the sum of the base slots of each enabled category.
            // With both disabled it is 0.
            return (particles ? DressingCategory.PARTICULES.baseSlots : 0)
                + (trails ? DressingCategory.TRAINER.baseSlots : 0);
        }
        return playerData.getAuraRowSlots(particles, trails);
    }

    public int getAuraRowMaxSlots() {
        return (DressingCategoryPolicy.isEnabled(DressingCategory.PARTICULES) ? DressingCategory.PARTICULES.maxSlots : 0)
            + (DressingCategoryPolicy.isEnabled(DressingCategory.TRAINER) ? DressingCategory.TRAINER.maxSlots : 0);
    }

    /** La case affichée {@code index} (ou null si vide). */
    public PlayerData.AuraSlot getAuraRowCell(int index) {
        if (playerData == null) return null;
        List<PlayerData.AuraSlot> row = playerData.getAuraRow(
            DressingCategoryPolicy.isEnabled(DressingCategory.PARTICULES),
            DressingCategoryPolicy.isEnabled(DressingCategory.TRAINER));
        // An out-of-range index gives null, the same as an empty cell.
        return index >= 0 && index < row.size() ? row.get(index) : null;
    }

    /**
     * Slot serveur où placer {@code item} dans la rangée Auras, ou -1.
     */
    public int auraTargetSlot(DressingItem item, int selectedCell) {
        if (playerData == null) return -1;
        return playerData.auraTargetSlot(item, selectedCell,
            DressingCategoryPolicy.isEnabled(DressingCategory.PARTICULES),
            DressingCategoryPolicy.isEnabled(DressingCategory.TRAINER));
    }

    // ── Items disponibles ─────────────────────────────────────────────────

    /**
     * Charge la liste des items disponibles pour une catégorie (asynchrone).
     * Appelle onComplete sur le thread client une fois les données reçues.
     */
    public void loadItemsForCategory(DressingCategory category, Runnable onComplete) {
        loadItemsForCategory(category, onComplete, false);
    }

    /**
     * Charge la liste des items disponibles pour une catégorie (asynchrone).
     * @param forceReload Si true, recharge même si un chargement est en cours.
     */
    public void loadItemsForCategory(DressingCategory category, Runnable onComplete, boolean forceReload) {
        if (playerData == null) return;
        if (!DressingCategoryPolicy.isEnabled(category)) {
            loadingState.put(category, false);
            // onComplete still runs for a disabled category, so callers waiting on it are not left
            // hanging.
            if (onComplete != null) class_310.method_1551().execute(onComplete);
            return;
        }
        // While a load is in progress, repeat calls return without running onComplete unless
        // forceReload is set.
        if (!forceReload && Boolean.TRUE.equals(loadingState.getOrDefault(category, false))) return;
        loadingState.put(category, true);

        String uuid = playerData.getPlayerUuid();
        // Pour la rangée Auras, fusionner particules + sillages (si les sillages sont activés)
        if (category == DressingCategory.PARTICULES) {
            // Both fetches start at once. TRAINER is fetched even when disabled but only appended
            // if enabled when the results combine. The merged list is cached under PARTICULES
            // only.
            DressingApiClient.getInstance().fetchItems(uuid, DressingCategory.PARTICULES)
                .thenCombine(DressingApiClient.getInstance().fetchItems(uuid, DressingCategory.TRAINER),
                    (particleItems, trainerItems) -> {
                        List<DressingItem> combined = new ArrayList<>(particleItems);
                        if (DressingCategoryPolicy.isEnabled(DressingCategory.TRAINER)) {
                            combined.addAll(trainerItems);
                        }
                        return combined;
                    })
                .thenAccept(items -> class_310.method_1551().execute(() -> {
                    itemCache.put(DressingCategory.PARTICULES, items);
                    loadingState.put(DressingCategory.PARTICULES, false);
                    if (onComplete != null) onComplete.run();
                }));
        } else {
            DressingApiClient.getInstance().fetchItems(uuid, category)
                .thenAccept(items -> class_310.method_1551().execute(() -> {
                    itemCache.put(category, items);
                    loadingState.put(category, false);
                    if (onComplete != null) onComplete.run();
                }));
        }
    }

    /** Items disponibles pour une catégorie (depuis le cache). Peut être vide si pas encore chargé. */
    public List<DressingItem> getAvailableItems(DressingCategory category) {
        if (!DressingCategoryPolicy.isEnabled(category)) return List.of();
        // Items are filtered again by their own category, since the PARTICULES list can hold
        // TRAINER items whose category was disabled after loading.
        List<DressingItem> filtered = itemCache
            .getOrDefault(category, new ArrayList<>())
            .stream()
            .filter(item -> DressingCategoryPolicy.isEnabled(item.getCategory()))
            .toList();
        return Collections.unmodifiableList(filtered);
    }

    public boolean isLoadingItems(DressingCategory category) {
        // Every category gets an entry in the constructor, and reset only writes false, so this
        // lookup never yields null.
        return loadingState.get(category).booleanValue();
    }

    // ── Équipement ────────────────────────────────────────────────────────

    /**
     * Équipe un item dans le 1er slot libre de sa catégorie.
     * @param onSuccess Callback succès (thread client)
     * @param onError   Callback erreur avec message
     */
    public void equipItem(DressingItem item, Runnable onSuccess, Consumer<String> onError) {
        equipItem(item, -1, onSuccess, onError);
    }

    /**
     * Stratégie d'équipement :
     * - Si le targetSlot est valide et vide, on l'utilise.
     * - Sinon le premier slot libre, s'il y en a un.
     * - Sinon on remplace le targetSlot (ou slot 0).
     * - Mise à jour optimiste locale pour un feedback instantané.
     *
     * @param targetSlot index de slot demandé par l'UI, ou -1 pour auto
     */
    public void equipItem(DressingItem item, int targetSlot, Runnable onSuccess, Consumer<String> onError) {
        if (playerData == null) return;
        DressingCategory cat = item.getCategory();
        // Garde de sécurité : une catégorie désactivée ne doit jamais envoyer
        // d'équipement au backend ni muter le cache PlayerData.
        if (!DressingCategoryPolicy.isEnabled(cat)) {
            boolean isEn = LanguageUtil.isEnglish();
            if (onError != null) onError.accept(isEn
                ? "This cosmetic category is disabled by VelneZa."
                : "Cette catégorie cosmétique est désactivée par VelneZa.");
            return;
        }
        int totalSlots = getActiveSlots(cat);

        // This returns before any local change or mutation count. It also ensures slot 0 below is
        // within range.
        if (totalSlots <= 0) {
            boolean isEn = LanguageUtil.isEnglish();
            if (onError != null) onError.accept(isEn
                ? "No slots available for " + cat.getDisplayName()
                : "Aucun slot disponible pour " + cat.getDisplayName());
            return;
        }

        // Priorité au targetSlot s'il est libre, puis au premier slot libre.
        // Sinon on écrase explicitement, défaut slot 0.
        int freeSlot = playerData.nextFreeSlot(cat);
        int slot;
        // Example with 3 active slots where slot 1 is taken: targetSlot 2 uses 2; targetSlot 1
        // falls back to the slot from nextFreeSlot. If all 3 are taken, targetSlot 1 replaces slot
        // 1 and targetSlot -1 replaces slot 0.
        if (targetSlot >= 0 && targetSlot < totalSlots && playerData.getEquipped(cat, targetSlot) == null) {
            // targetSlot est libre : l'utiliser directement
            slot = targetSlot;
        } else if (freeSlot >= 0 && freeSlot < totalSlots) {
            slot = freeSlot;
        } else if (targetSlot >= 0 && targetSlot < totalSlots) {
            // Tous les slots sont occupés ET targetSlot demandé : remplacement explicite
            slot = targetSlot;
        } else {
            // Reached only when no free slot is in range and targetSlot is -1 or out of range.
            // Whatever is in slot 0 gets replaced.
            slot = 0; // défaut de sécurité
        }

        final int finalSlot = slot;
        // Read before the optimistic equip overwrites the slot, so a refusal can restore the item
        // that was there. If it is null, the rollback leaves the slot empty.
        final DressingItem previousItem = playerData.getEquipped(cat, finalSlot);
        // Snapshot du joueur ciblé : si playerData est remplacé pendant l'équipement
        // (sync concurrente), le rollback ne doit pas toucher au nouvel état.
        final PlayerData target = playerData;
        // Mise à jour optimiste locale
        target.equip(cat, finalSlot, item);
        // Counted only after the local change. Any sync landing from here on sees pendingMutations
        // > 0 and does not overwrite the optimistic slot.
        beginMutation();

        DressingApiClient.getInstance()
            .equipItemDetailed(target.getPlayerUuid(), lastUsername, item.getItemId(), cat.id, finalSlot)
            .thenAccept(result -> class_310.method_1551().execute(() -> {
                // Incertitude réseau (status 0) : l'issue côté serveur est inconnue.
                // N'annoncer ni succès ni refus définitif, et ne PAS inverser
                // l'état optimiste : une sync devra trancher.
                boolean uncertainOutcome = !result.success && result.status == 0;
                // A failure with status 0 means the server's outcome is unknown. The optimistic
                // state is kept, and endMutation is told to request a resync.
                if (uncertainOutcome) {
                    if (onError != null) onError.accept(slowNetworkMessage());
                } else if (!result.success) {
                    // Annuler la mise à jour optimiste uniquement si rien d'autre
                    // n'a remplacé playerData entre-temps.
                    if (playerData == target) {
                        // Rollback runs only when playerData is still the object that was mutated.
                        // Otherwise the newer snapshot stands, and a resync is requested below.
                        target.unequip(cat, finalSlot);
                        if (previousItem != null) target.equip(cat, finalSlot, previousItem);
                    }
                    if (onError != null) {
                        boolean isEn = LanguageUtil.isEnglish();
                        String msg;
                        switch (result.code) {
                            case "item_not_owned":
                                msg = isEn ? "This cosmetic is not unlocked."
                                    : "Ce cosmétique n'est pas déverrouillé.";
                                break;
                            case "slot_locked":
                                msg = isEn ? "This cosmetic slot is locked for your level."
                                    : "Cet emplacement est verrouillé pour votre niveau.";
                                break;
                            case "category_mismatch":
                                msg = isEn ? "This cosmetic has an invalid category."
                                    : "La catégorie de ce cosmétique est invalide.";
                                break;
                            case "dressing_category_disabled":
                                msg = isEn ? "This cosmetic category is disabled by VelneZa."
                                    : "Cette catégorie cosmétique est désactivée par VelneZa.";
                                break;
                            case "session_required":
                                msg = isEn ? "Your VelneZa session is not validated."
                                    : "Votre session VelneZa n'est pas validée.";
                                break;
                            default:
                                msg = result.error != null && !result.error.isBlank() ? result.error
                                    : isEn ? "The server refused this cosmetic."
                                        : "Le serveur a refusé ce cosmétique.";
                                break;
                        }
                        onError.accept(msg);
                    }
                } else if (onSuccess != null) {
                    onSuccess.run();
                }
                // Runs exactly once per beginMutation, after the callbacks. A resync is requested
                // when the outcome is unknown or when playerData was replaced mid-request, because
                // then the rollback was skipped.
                endMutation(uncertainOutcome || playerData != target);
            }));
    }

    public void unequipSlot(DressingCategory category, int slot, Runnable onSuccess, Consumer<String> onError) {
        if (playerData == null) return;
        DressingItem item = playerData.getEquipped(category, slot);
        // The UI pointed at a slot the local data shows as empty. No server call is made and no
        // mutation is counted; a forced sync realigns the local state.
        if (item == null) {
            // Local périmé : informer et resynchroniser.
            boolean isEn = LanguageUtil.isEnglish();
            if (onError != null) onError.accept(isEn
                ? "This cosmetic is no longer equipped here."
                : "Ce cosmétique n'est plus équipé ici.");
            forceSyncPlayerData();
            return;
        }
        final PlayerData target = playerData;
        // Mise à jour optimiste
        target.unequip(category, slot);
        // Same ordering as in equipItem: the slot is already empty locally when the mutation is
        // counted.
        beginMutation();

        DressingApiClient.getInstance()
            .unequipItemDetailed(target.getPlayerUuid(), lastUsername, category.id, slot)
            .thenAccept(result -> class_310.method_1551().execute(() -> {
                // Issue inconnue : conserver l'état optimiste et
                // laisser la réconciliation serveur trancher ensuite.
                boolean uncertainOutcome = !result.success && result.status == 0;
                if (uncertainOutcome) {
                    if (onError != null) onError.accept(slowNetworkMessage());
                } else if (!result.success) {
                    // Restores the same item object in the same slot, but only if playerData was
                    // not replaced while the request was out.
                    if (playerData == target) target.equip(category, slot, item); // Rollback
                    boolean isEn = LanguageUtil.isEnglish();
                    if (onError != null) onError.accept(isEn
                        ? "Server error: unable to unequip."
                        : "Erreur serveur : impossible de déséquiper.");
                } else {
                    if (onSuccess != null) onSuccess.run();
                }
                // Mirrors equipItem: one endMutation per beginMutation, with a resync when the
                // outcome is unknown or the data object changed.
                endMutation(uncertainOutcome || playerData != target);
            }));
    }

    /** Une mutation optimiste est désormais visible localement mais pas
     *  confirmée par le serveur : aucune sync ne doit écraser le cache. */
    private void beginMutation() {
        pendingMutations++;
        mutationGeneration++;
    }

    private void endMutation(boolean needsResync) {
        // Clamped so a response arriving after reset(), which zeroes the counter, cannot push it
        // to -1.
        pendingMutations = Math.max(0, pendingMutations - 1);
        // Bumped on completion too, so a sync dispatched between begin and end is also discarded.
        mutationGeneration++;
        if (needsResync) resyncAfterMutations = true;
        resyncIfSettled();
    }

    /** Relance une synchronisation une seule fois quand toutes les mutations
     *  en cours sont terminées. */
    private void resyncIfSettled() {
        // Fires only when nothing is pending and a resync was asked for. The flag is cleared
        // before the call, so it triggers one sync. The forced sync still returns early if not
        // initialized or a fetch is in flight.
        if (pendingMutations != 0 || !resyncAfterMutations) return;
        resyncAfterMutations = false;
        forceSyncPlayerData();
    }

    private static String slowNetworkMessage() {
        return LanguageUtil.isEnglish()
            ? "Slow connection — checking your cosmetics…"
            : "Connexion lente — vérification de vos cosmétiques…";
    }

    /**
     * Toggle (case à cocher dressing) :
     * - Si l'item est DÉJÀ équipé quelque part → déséquiper (le retirer du slot)
     * - Sinon → équiper via equipItem (premier slot libre / remplacement)
     */
    public void toggleItem(DressingItem item, Runnable onSuccess, Consumer<String> onError) {
        toggleItem(item, -1, onSuccess, onError);
    }

    /**
     * Toggle avec slot cible pour la rangée Auras.
     * @param targetSlot index de slot demandé par l'UI, -1 = auto
     */
    public void toggleItem(DressingItem item, int targetSlot, Runnable onSuccess, Consumer<String> onError) {
        // Any equipped slot of the item's category wins. targetSlot only matters when equipping.
        int equippedSlot = findEquippedSlot(item);
        if (equippedSlot >= 0) {
            unequipSlot(item.getCategory(), equippedSlot, onSuccess, onError);
        } else {
            equipItem(item, targetSlot, onSuccess, onError);
        }
    }

    // ── Callback données prêtes ───────────────────────────────────────────

    public void onDataReady(Runnable callback) {
        onDataReady.add(callback);
    }

    // ── Rafraîchissement ─────────────────────────────────────────────────

    /** Recharge les données joueur depuis le backend. */
    public void refresh(Runnable onComplete) {
        if (playerData == null) return;
        String uuid = playerData.getPlayerUuid();
        DressingApiClient.getInstance().fetchPlayerData(uuid, lastUsername)
            .thenAccept(data -> class_310.method_1551().execute(() -> {
                if (data != null) {
                    this.playerData = data;
                }
                if (onComplete != null) onComplete.run();
            }));
    }

    // ── Utilitaire id→nom ─────────────────────────────────────────────────

    /**
     * Récupère le nom d'affichage d'un cosmétique depuis son itemId.
     *
     * Cherche d'abord dans le cache de DressingCommand, puis dans
     * RemoteDressingCache pour ce joueur. Le fallback sur les items équipés
     * localement n'est utilisé que pour le joueur local, car l'itemId d'un
     * autre joueur peut collider avec un item local.
     *
     * @param player Joueur concerné — utilisé pour décider local vs remote.
     * @param itemId ID à résoudre (peut être null/vide)
     * @return Nom affichable, ou chaîne vide si non trouvé
     */
    public static String getCosmeticName(class_742 player, String itemId) {
        if (itemId == null || itemId.isEmpty()) return "";

        // 1. Chercher dans le cache partagé de DressingCommand
        String name = DressingCommand.getCosmeticName(itemId);
        if (name != null && !name.isEmpty()) return name;

        // 2a. Cache des équipements distants pour ce joueur
        if (player != null) {
            RemoteDressingCache.RemoteEquipment eq = RemoteDressingCache.get(player.method_5667());
            if (eq != null) {
                name = eq.getItemName(itemId);
                if (name != null && !name.isEmpty()) return name;
            }
        }

        // 2b. Joueur local uniquement → fallback manager local.
        if (player == null) return "";
        // If there is no local player, equals(null) is false and the player is treated as remote.
        boolean isLocal = player.method_5667().equals(
            class_310.method_1551().field_1724 != null
                ? class_310.method_1551().field_1724.method_5667() : null);
        if (!isLocal) return "";   // étranger non trouvé → ne PAS mismatcher

        DressingManager mgr = DressingManager.getInstance();
        // Scans only enabled categories and active slots, because getEquippedItem returns null for
        // disabled ones.
        for (DressingCategory cat : DressingCategory.values()) {
            int slots = mgr.getActiveSlots(cat);
            for (int i = 0; i < slots; i++) {
                DressingItem equipped = mgr.getEquippedItem(cat, i);
                if (equipped != null && itemId.equals(equipped.getItemId())) {
                    return equipped.getDisplayName();
                }
            }
        }
        return "";
    }

    /**
     * Vérifie si un nom de cosmétique correspond à un type d'arme spécifique.
     *
     * @param cosmeticName Nom du cosmétique (localisé FR ou EN)
     * @param isSword      true si l'arme visée est une épée/dague
     * @param isAxe        true si l'arme est une hache
     * @param isPickaxe    true si l'arme est une pioche
     * @param isShovel     true si l'arme est une pelle
     * @param isHoe        true si l'arme est une houe
     * @param isBow        true si l'arme est un arc
     * @param isShield     true si c'est un bouclier
     * @return true si le cosmétique correspond au type d'arme indiqué
     */
    public static boolean matchesToolType(String cosmeticName,
                                           boolean isSword, boolean isAxe, boolean isPickaxe,
                                           boolean isShovel, boolean isHoe, boolean isBow, boolean isShield) {
        if (cosmeticName == null || cosmeticName.isEmpty()) return false;
        // Matching is plain substring search on the lowercased name. Each requested flag is
        // checked on its own, so one name can match several types.
        String nameLower = cosmeticName.toLowerCase();

        boolean isSwordCosmetic = nameLower.contains("épée") || nameLower.contains("epee")
                || nameLower.contains("sword") || nameLower.contains("dague")
                || nameLower.contains("dagger") || nameLower.contains("spear")
                || nameLower.contains("staff") || nameLower.contains("hammer")
                || nameLower.contains("scythe");
        boolean isAxeCosmetic = nameLower.contains("hache") || nameLower.replace("pickaxe", "").contains("axe");
        boolean isPickaxeCosmetic = nameLower.contains("pioche") || nameLower.contains("pickaxe");
        boolean isShovelCosmetic = nameLower.contains("pelle") || nameLower.contains("shovel");
        boolean isHoeCosmetic = nameLower.contains("houe") || nameLower.contains("hoe");
        boolean isBowCosmetic = nameLower.contains("arc") || nameLower.contains("bow");
        boolean isShieldCosmetic = nameLower.contains("shield") || nameLower.contains("bouclier");

        // Ne matcher que si le type d'arme ET le type de cosmétique correspondent
        if (isSword && isSwordCosmetic) return true;
        if (isAxe && isAxeCosmetic) return true;
        if (isPickaxe && isPickaxeCosmetic) return true;
        if (isShovel && isShovelCosmetic) return true;
        if (isHoe && isHoeCosmetic) return true;
        if (isBow && isBowCosmetic) return true;
        if (isShield && isShieldCosmetic) return true;

        return false;
    }
}
