/*
 * Caches three kinds of backend data for the casino crates: the list of active crates, the items
 * of each crate (its lootpool), and each player's tokens and category keys. Each cache is read
 * through a fetch method that answers at once from fresh data, or else queues the caller's
 * callbacks and sends a request only if none is already marked in flight for that key. When the
 * response arrives, every queued callback gets the same result. After a failed request, success
 * callbacks still receive older cached data if any exists, and only otherwise are error callbacks
 * run. Crate-list replacement, invalidation, unique-drop marking and clearSessionState notify the
 * registered invalidation listeners.
 */
package net.velneza.pokevent;

import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Consumer;

import net.velneza.network.BackendSync;
import net.velneza.util.VelneZaDiagnostics;

public class PokeventCrateCache {

    /**
     * Used only to parse the crate-list response body into an array of CrateInfo.
     */
    private static final Gson GSON = new Gson();

    // ── Listener d'invalidation ───────────────────────────────────────
    // Déclenché quand le cache crates/lootpool est mis à jour, invalidé ou vidé.
    private static final java.util.List<Runnable> INVALIDATION_LISTENERS =
        new java.util.concurrent.CopyOnWriteArrayList<>();

    /**
     * Null listeners are ignored. Nothing in this class removes a listener, so once added it runs
     * on every later invalidation.
     */
    public static void addInvalidationListener(Runnable listener) {
        if (listener != null) INVALIDATION_LISTENERS.add(listener);
    }

    /**
     * Listeners run on the calling thread, which for a fetch is whichever thread delivers the
     * response. Exceptions are swallowed so one failing listener neither stops the rest nor
     * reaches the caller. The copy-on-write list lets a listener register another during
     * iteration; the new one is not run in this pass.
     */
    private static void fireInvalidation() {
        for (Runnable r : INVALIDATION_LISTENERS) {
            try { r.run(); } catch (Exception ignored) {}
        }
    }

    // ──────────────────────────────────────────────────────────────────
    // 1. Crates list
    // ──────────────────────────────────────────────────────────────────

    private static final List<BackendSync.CrateInfo> CACHED_CRATES = new CopyOnWriteArrayList<>();
    /**
     * Epoch milliseconds after which the crate list counts as stale. A value of 0 makes it stale
     * at once, which is how invalidateCrates and clearSessionState force a refetch. It is volatile
     * so a write from the response callback is seen by other threads.
     */
    private static volatile long cratesExpiryTime = 0;
    private static final long CRATES_CACHE_DURATION = TimeUnit.MINUTES.toMillis(10);
    /**
     * Only the caller whose compareAndSet flips this from false to true sends the request; every
     * other caller just queues its callbacks.
     */
    private static final AtomicBoolean CRATES_IN_FLIGHT = new AtomicBoolean(false);
    /**
     * Callbacks waiting for the pending request. They are shared by all callers and are not tied
     * to any particular request.
     */
    private static final List<Consumer<List<BackendSync.CrateInfo>>> CRATES_WAITERS = new CopyOnWriteArrayList<>();
    private static final List<Consumer<String>> CRATES_ERROR_WAITERS = new CopyOnWriteArrayList<>();

    public static boolean hasCachedCrates() {
        return !CACHED_CRATES.isEmpty();
    }

    /**
     * The comparison is strict, so the list is still fresh at exactly the expiry millisecond.
     */
    public static boolean isCratesExpired() {
        return System.currentTimeMillis() > cratesExpiryTime;
    }

    /**
     * A copy is returned so a later replacement of the cache does not change a list the caller
     * holds. The CrateInfo objects themselves are shared.
     */
    public static List<BackendSync.CrateInfo> getCachedCrates() {
        return Collections.unmodifiableList(new ArrayList<>(CACHED_CRATES));
    }

    /**
     * Fetches the active crate list from the public casino endpoint.
     * Handles waiters, deduplication, and error propagation.
     */
    public static void fetchActiveCrates(boolean forceRefresh,
                                         Consumer<List<BackendSync.CrateInfo>> onSuccess,
                                         Consumer<String> onError) {
        // The cache-hit path calls onSuccess synchronously. An empty list always counts as a miss,
        // so a backend that reports no active crates is asked again on every call.
        if (!forceRefresh && !CACHED_CRATES.isEmpty() && !isCratesExpired()) {
            if (onSuccess != null) onSuccess.accept(getCachedCrates());
            return;
        }

        // Callbacks are queued before the compareAndSet, so a call that loses the race is still
        // served by the winning request's response.
        if (onSuccess != null) CRATES_WAITERS.add(onSuccess);
        if (onError != null) CRATES_ERROR_WAITERS.add(onError);

        if (CRATES_IN_FLIGHT.compareAndSet(false, true)) {
            BackendSync.sendPublicGetRequest("/api/casino/crates/list", body -> {
                try {
                    BackendSync.CrateInfo[] arr = GSON.fromJson(body, BackendSync.CrateInfo[].class);
                    List<BackendSync.CrateInfo> activeList = new ArrayList<>();
                    // A null parse result leaves activeList empty, which then empties the cache.
                    if (arr != null) {
                        for (BackendSync.CrateInfo c : arr) {
                            // Only entries with active == 1 are kept; for example, three crates
                            // with active 1, 0, 1 cache two.
                            if (c != null && c.active == 1) {
                                activeList.add(c);
                            }
                        }
                    }
                    CACHED_CRATES.clear();
                    CACHED_CRATES.addAll(activeList);
                    // The ten minutes are counted from the arrival of the response, not from when
                    // the request was sent.
                    cratesExpiryTime = System.currentTimeMillis() + CRATES_CACHE_DURATION;
                    fireInvalidation();
                } catch (Exception ex) {
                    VelneZaDiagnostics.exception("Failed to parse casino crates list", ex);
                } finally {
                    // The flag is cleared in finally so a parse failure does not block later
                    // fetches. Success waiters are always called here, even after a parse failure,
                    // and then receive the previous cached list. Error waiters are removed without
                    // being called.
                    CRATES_IN_FLIGHT.set(false);
                    // Waiters are copied and only the copied ones are removed, so callbacks
                    // registered during delivery belong to the next request.
                    List<Consumer<List<BackendSync.CrateInfo>>> waiters = new ArrayList<>(CRATES_WAITERS);
                    List<Consumer<String>> errWaiters = new ArrayList<>(CRATES_ERROR_WAITERS);
                    waiters.forEach(CRATES_WAITERS::remove);
                    errWaiters.forEach(CRATES_ERROR_WAITERS::remove);
                    List<BackendSync.CrateInfo> snapshot = getCachedCrates();
                    for (Consumer<List<BackendSync.CrateInfo>> w : waiters) {
                        try { w.accept(snapshot); } catch (Exception ignore) {}
                    }
                }
            }, err -> {
                // The flag is cleared first, so a waiter that fetches again from its callback can
                // start a new request.
                CRATES_IN_FLIGHT.set(false);
                List<Consumer<String>> errWaiters = new ArrayList<>(CRATES_ERROR_WAITERS);
                List<Consumer<List<BackendSync.CrateInfo>>> successWaiters = new ArrayList<>(CRATES_WAITERS);
                errWaiters.forEach(CRATES_ERROR_WAITERS::remove);
                successWaiters.forEach(CRATES_WAITERS::remove);
                
                // Any cached list is served whatever its age. Only with an empty cache do the
                // error waiters receive err, and in that case the success waiters are dropped
                // without a call.
                if (!CACHED_CRATES.isEmpty()) {
                    List<BackendSync.CrateInfo> snapshot = getCachedCrates();
                    for (Consumer<List<BackendSync.CrateInfo>> w : successWaiters) {
                        try { w.accept(snapshot); } catch (Exception ignore) {}
                    }
                } else {
                    for (Consumer<String> ew : errWaiters) {
                        try { ew.accept(err); } catch (Exception ignore) {}
                    }
                }
            });
        }
    }

    /**
     * This only expires the list. The cached crates are kept, so hasCachedCrates stays true and a
     * failed refetch can still serve them.
     */
    public static void invalidateCrates() {
        cratesExpiryTime = 0;
        fireInvalidation();
    }

    // ──────────────────────────────────────────────────────────────────
    // 2. Lootpools (items inside crates)
    // ──────────────────────────────────────────────────────────────────

    private static final Map<String, List<BackendSync.CrateItem>> CACHED_LOOTPOOLS = new ConcurrentHashMap<>();
    /**
     * Per-crate expiry in epoch milliseconds. A missing entry counts as expired.
     */
    private static final Map<String, Long> LOOTPOOL_EXPIRY = new ConcurrentHashMap<>();
    private static final long LOOTPOOL_CACHE_DURATION = TimeUnit.MINUTES.toMillis(5);
    /**
     * Crate ids with a pending request. Set.add returns true only for the first caller, which is
     * the one that sends it.
     */
    private static final Set<String> LOOTPOOLS_IN_FLIGHT = ConcurrentHashMap.newKeySet();
    /**
     * Waiter lists are created per crate id on demand and removed whole when that crate's response
     * arrives.
     */
    private static final Map<String, List<Consumer<List<BackendSync.CrateItem>>>> LOOTPOOL_WAITERS = new ConcurrentHashMap<>();
    private static final Map<String, List<Consumer<String>>> LOOTPOOL_ERROR_WAITERS = new ConcurrentHashMap<>();

    /**
     * Ids are normalized, so a null, blank or padded id refers to the same entry as its trimmed or
     * default form.
     */
    public static boolean hasCachedLootpool(String crateId) {
        String cid = normalizeCrateId(crateId);
        return CACHED_LOOTPOOLS.containsKey(cid);
    }

    public static boolean isLootpoolExpired(String crateId) {
        String cid = normalizeCrateId(crateId);
        Long exp = LOOTPOOL_EXPIRY.get(cid);
        return exp == null || System.currentTimeMillis() > exp;
    }

    /**
     * Returns an empty list for an unknown crate, which cannot be told apart from a crate whose
     * lootpool is empty.
     */
    public static List<BackendSync.CrateItem> getCachedLootpool(String crateId) {
        String cid = normalizeCrateId(crateId);
        List<BackendSync.CrateItem> items = CACHED_LOOTPOOLS.get(cid);
        if (items == null) return Collections.emptyList();
        return Collections.unmodifiableList(new ArrayList<>(items));
    }

    public static void fetchLootpool(String crateId,
                                     boolean forceRefresh,
                                     Consumer<List<BackendSync.CrateItem>> onSuccess,
                                     Consumer<String> onError) {
        String cid = normalizeCrateId(crateId);
        // Unlike the crate list, an empty cached lootpool counts as a hit here.
        if (!forceRefresh && hasCachedLootpool(cid) && !isLootpoolExpired(cid)) {
            if (onSuccess != null) onSuccess.accept(getCachedLootpool(cid));
            return;
        }

        if (onSuccess != null) {
            LOOTPOOL_WAITERS.computeIfAbsent(cid, k -> new CopyOnWriteArrayList<>()).add(onSuccess);
        }
        if (onError != null) {
            LOOTPOOL_ERROR_WAITERS.computeIfAbsent(cid, k -> new CopyOnWriteArrayList<>()).add(onError);
        }

        if (LOOTPOOLS_IN_FLIGHT.add(cid)) {
            BackendSync.fetchCrateLootpoolAsync(cid, items -> {
                // Items are sorted before storing, so getCachedLootpool always returns display
                // order. No invalidation is fired on this path.
                List<BackendSync.CrateItem> sorted = sortLootpool(items);
                CACHED_LOOTPOOLS.put(cid, sorted);
                LOOTPOOL_EXPIRY.put(cid, System.currentTimeMillis() + LOOTPOOL_CACHE_DURATION);
                LOOTPOOLS_IN_FLIGHT.remove(cid);

                List<Consumer<List<BackendSync.CrateItem>>> waiters = LOOTPOOL_WAITERS.remove(cid);
                // Error waiters for this crate are discarded unused on success.
                LOOTPOOL_ERROR_WAITERS.remove(cid);
                if (waiters != null) {
                    List<BackendSync.CrateItem> snapshot = Collections.unmodifiableList(new ArrayList<>(sorted));
                    for (Consumer<List<BackendSync.CrateItem>> w : waiters) {
                        try { w.accept(snapshot); } catch (Exception ignore) {}
                    }
                }
            }, err -> {
                LOOTPOOLS_IN_FLIGHT.remove(cid);
                List<Consumer<String>> errWaiters = LOOTPOOL_ERROR_WAITERS.remove(cid);
                List<Consumer<List<BackendSync.CrateItem>>> successWaiters = LOOTPOOL_WAITERS.remove(cid);
                List<BackendSync.CrateItem> existing = CACHED_LOOTPOOLS.get(cid);
                // Stale items are served only if the cached list is non-empty and success waiters
                // exist. An empty cached lootpool sends the error to the error waiters instead.
                if (existing != null && !existing.isEmpty() && successWaiters != null) {
                    List<BackendSync.CrateItem> snapshot = Collections.unmodifiableList(new ArrayList<>(existing));
                    for (Consumer<List<BackendSync.CrateItem>> sw : successWaiters) {
                        try { sw.accept(snapshot); } catch (Exception ignore) {}
                    }
                } else if (errWaiters != null) {
                    for (Consumer<String> ew : errWaiters) {
                        try { ew.accept(err); } catch (Exception ignore) {}
                    }
                }
            });
        }
    }

    /**
     * A null or blank id clears every crate, unlike normalizeCrateId, which maps blank to the
     * default crate. Entries are removed rather than expired, so hasCachedLootpool becomes false.
     */
    public static void invalidateLootpool(String crateId) {
        if (crateId == null || crateId.isBlank()) {
            CACHED_LOOTPOOLS.clear();
            LOOTPOOL_EXPIRY.clear();
        } else {
            String cid = normalizeCrateId(crateId);
            CACHED_LOOTPOOLS.remove(cid);
            LOOTPOOL_EXPIRY.remove(cid);
        }
        fireInvalidation();
    }

    /**
     * Marks a unique item as dropped in the cached lootpool (no HTTP refetch).
     */
    public static void markUniqueItemDropped(String crateId, int itemId) {
        // Without a crate id, the item is marked in every cached lootpool.
        if (crateId != null && !crateId.isBlank()) {
            markUniqueInCrate(normalizeCrateId(crateId), itemId);
        } else {
            for (String cid : CACHED_LOOTPOOLS.keySet()) {
                markUniqueInCrate(cid, itemId);
            }
        }
    }

    /**
     * An item matches by numeric id or by an item_id string equal to the decimal form, so itemId
     * 42 matches id == 42 or item_id "42". Items are edited in place, so lists handed out earlier
     * by getCachedLootpool, which share the same item objects, show the change too. Expiry is left
     * untouched.
     */
    private static void markUniqueInCrate(String cid, int itemId) {
        List<BackendSync.CrateItem> list = CACHED_LOOTPOOLS.get(cid);
        if (list == null || list.isEmpty()) return;
        
        boolean changed = false;
        for (BackendSync.CrateItem it : list) {
            if (it != null && (it.id == itemId || String.valueOf(itemId).equals(it.item_id))) {
                it.is_dropped = 1;
                changed = true;
            }
        }
        if (changed) {
            // Re-sorting moves the matched item to the end only if its is_unique is 1.
            CACHED_LOOTPOOLS.put(cid, sortLootpool(list));
            fireInvalidation();
        }
    }

    // ──────────────────────────────────────────────────────────────────
    // 3. Lootpool logic (Sorting, tier checking, etc.)
    // ──────────────────────────────────────────────────────────────────

    public static int getTierValue(String tier) {
        // A null tier ranks lowest, the same as an unrecognized one.
        if (tier == null) return 1;
        String t = tier.toLowerCase();
        // Checks run from highest tier down and match substrings, so "Legendary Rare" gets 5 and
        // any other text containing "rare" gets 3. Lowercasing makes "Épique" match "épique" and
        // return 4.
        if (t.contains("mythic") || t.contains("mythique") || t.contains("ancient")) return 6;
        if (t.contains("legendary") || t.contains("légendaire") || t.contains("legendaire")) return 5;
        if (t.contains("epic") || t.contains("épique") || t.contains("epique")) return 4;
        if (t.contains("rare")) return 3;
        if (t.contains("uncommon") || t.contains("peu commun")) return 2;
        return 1;
    }

    /**
     * Returns a new list and leaves the input unchanged. A null input gives an empty mutable list.
     */
    public static List<BackendSync.CrateItem> sortLootpool(List<BackendSync.CrateItem> items) {
        if (items == null) return new ArrayList<>();
        List<BackendSync.CrateItem> sorted = new ArrayList<>(items);
        sorted.sort((a, b) -> {
            // A unique item that has already dropped sorts after every other item, whatever its
            // tier.
            boolean aOut = a.is_unique == 1 && a.is_dropped == 1;
            boolean bOut = b.is_unique == 1 && b.is_dropped == 1;
            if (aOut != bOut) {
                return aOut ? 1 : -1;
            }
            int aTier = getTierValue(a.tier);
            int bTier = getTierValue(b.tier);
            if (aTier != bTier) {
                return Integer.compare(bTier, aTier); // Descending order
            }
            // For example, two Epic items weighing 5.0 and 1.0 put the 1.0 item first.
            if (Double.compare(a.weight, b.weight) != 0) {
                return Double.compare(a.weight, b.weight); // Ascending order
            }
            // Null names compare as empty strings, so they come first among otherwise equal items.
            String aName = a.name != null ? a.name : "";
            String bName = b.name != null ? b.name : "";
            return aName.compareToIgnoreCase(bName);
        });
        return sorted;
    }

    // ──────────────────────────────────────────────────────────────────
    // 4. Player balance logic (tokens, category keys)
    // ──────────────────────────────────────────────────────────────────

    public static class PlayerBalance {
        public final int tokens;
        public final Map<String, Integer> categoryKeys;
        /**
         * Epoch milliseconds after which the balance counts as stale.
         */
        public final long expiry;

        /**
         * Gives a two-minute lifetime counted from construction.
         */
        public PlayerBalance(int tokens, Map<String, Integer> categoryKeys) {
            this(tokens, categoryKeys, System.currentTimeMillis() + TimeUnit.MINUTES.toMillis(2));
        }

        public PlayerBalance(int tokens, Map<String, Integer> categoryKeys, long expiry) {
            this.tokens = tokens;
            // The map is copied so later changes to the caller's map do not show here; null
            // becomes an empty map. ConcurrentHashMap rejects null keys and values, so a source
            // map containing either throws NullPointerException.
            this.categoryKeys = categoryKeys != null ? new ConcurrentHashMap<>(categoryKeys) : new ConcurrentHashMap<>();
            this.expiry = expiry;
        }

        public boolean isExpired() {
            return System.currentTimeMillis() > expiry;
        }
    }

    /**
     * Keyed by the normalized UUID. Expired entries stay stored and serve as the fallback after a
     * failed fetch.
     */
    private static final Map<String, PlayerBalance> PLAYER_BALANCES = new ConcurrentHashMap<>();
    private static final Set<String> BALANCES_IN_FLIGHT = ConcurrentHashMap.newKeySet();
    private static final Map<String, List<Consumer<PlayerBalance>>> BALANCE_WAITERS = new ConcurrentHashMap<>();
    private static final Map<String, List<Consumer<String>>> BALANCE_ERROR_WAITERS = new ConcurrentHashMap<>();

    /**
     * For example, "AB-cd" becomes "abcd". A null input throws, which is why every caller checks
     * for null first.
     */
    private static String normalizeUuid(String uuid) {
        return uuid.replace("-", "").toLowerCase();
    }

    public static PlayerBalance getPlayerBalance(String uuid) {
        if (uuid == null) return null;
        return PLAYER_BALANCES.get(normalizeUuid(uuid));
    }

    public static boolean isBalanceExpired(String uuid) {
        if (uuid == null) return true;
        PlayerBalance bal = PLAYER_BALANCES.get(normalizeUuid(uuid));
        return bal == null || bal.isExpired();
    }

    /**
     * Overwrites any entry with a fresh two-minute balance. It does not touch a pending request,
     * whose response will overwrite this value when it lands.
     */
    public static void updatePlayerBalance(String uuid, int tokens, Map<String, Integer> categoryKeys) {
        if (uuid == null) return;
        PLAYER_BALANCES.put(normalizeUuid(uuid), new PlayerBalance(tokens, categoryKeys));
    }

    /**
     * Fetches balance with callback async.  Handles deduplication and waiter pattern.
     */
    public static void fetchBalance(String uuid,
                                    String username,
                                    boolean forceRefresh,
                                    Consumer<PlayerBalance> onSuccess,
                                    Consumer<String> onError) {
        // A null UUID is reported synchronously to onError, and nothing is queued.
        if (uuid == null) {
            if (onError != null) onError.accept("UUID is null");
            return;
        }
        String normUuid = normalizeUuid(uuid);
        PlayerBalance existing = PLAYER_BALANCES.get(normUuid);

        if (!forceRefresh && existing != null && !existing.isExpired()) {
            if (onSuccess != null) onSuccess.accept(existing);
            return;
        }

        if (onSuccess != null) {
            BALANCE_WAITERS.computeIfAbsent(normUuid, k -> new CopyOnWriteArrayList<>()).add(onSuccess);
        }
        if (onError != null) {
            BALANCE_ERROR_WAITERS.computeIfAbsent(normUuid, k -> new CopyOnWriteArrayList<>()).add(onError);
        }

        if (BALANCES_IN_FLIGHT.add(normUuid)) {
            // The normalized UUID is sent; the username is passed through unchanged.
            BackendSync.fetchBalanceAsync(normUuid, username, res -> {
                PlayerBalance pb = new PlayerBalance(res.tokens, res.category_keys);
                PLAYER_BALANCES.put(normUuid, pb);
                BALANCES_IN_FLIGHT.remove(normUuid);

                List<Consumer<PlayerBalance>> waiters = BALANCE_WAITERS.remove(normUuid);
                BALANCE_ERROR_WAITERS.remove(normUuid);
                if (waiters != null) {
                    for (Consumer<PlayerBalance> w : waiters) {
                        try { w.accept(pb); } catch (Exception ignore) {}
                    }
                }
            }, err -> {
                BALANCES_IN_FLIGHT.remove(normUuid);
                List<Consumer<String>> errWaiters = BALANCE_ERROR_WAITERS.remove(normUuid);
                List<Consumer<PlayerBalance>> successWaiters = BALANCE_WAITERS.remove(normUuid);
                PlayerBalance stale = PLAYER_BALANCES.get(normUuid);
                // The stored balance is served whatever its age, but only when success waiters
                // exist; otherwise the error waiters get err.
                if (stale != null && successWaiters != null) {
                    for (Consumer<PlayerBalance> sw : successWaiters) {
                        try { sw.accept(stale); } catch (Exception ignore) {}
                    }
                } else if (errWaiters != null) {
                    for (Consumer<String> ew : errWaiters) {
                        try { ew.accept(err); } catch (Exception ignore) {}
                    }
                }
            });
        }
    }

    /**
     * Preloads crates + the default lootpool in background.
     * Balance is fetched per-UUID via fetchBalance().
     */
    public static void preload() {
        // The default lootpool is fetched only once the crate callback runs, which does not happen
        // when the crate request fails with an empty cache. Passing null callbacks registers no
        // waiters, so the call only warms the cache.
        fetchActiveCrates(false, crates -> {
            fetchLootpool("crate_pokevent", false, null, null);
        }, null);
    }

    /** Clears all session caches and pending waiters. */
    public static void clearSessionState() {
        // Requests already sent are not cancelled, and their responses still store results.
        // Clearing the in-flight sets lets the next fetch for a key send a new request while the
        // old one is still pending.
        PLAYER_BALANCES.clear();
        BALANCES_IN_FLIGHT.clear();
        BALANCE_WAITERS.clear();
        BALANCE_ERROR_WAITERS.clear();

        // CRATES_IN_FLIGHT is not reset here, so during a pending crate request a new fetch only
        // queues its callbacks and is answered by that request.
        CACHED_CRATES.clear();
        cratesExpiryTime = 0;
        CRATES_WAITERS.clear();
        CRATES_ERROR_WAITERS.clear();

        CACHED_LOOTPOOLS.clear();
        LOOTPOOL_EXPIRY.clear();
        LOOTPOOLS_IN_FLIGHT.clear();
        LOOTPOOL_WAITERS.clear();
        LOOTPOOL_ERROR_WAITERS.clear();

        fireInvalidation();
    }

    private static String normalizeCrateId(String crateId) {
        // A null or blank id maps to the default crate; any other id is trimmed, so " crate_x "
        // becomes "crate_x".
        if (crateId == null || crateId.isBlank()) return "crate_pokevent";
        return crateId.trim();
    }
}
