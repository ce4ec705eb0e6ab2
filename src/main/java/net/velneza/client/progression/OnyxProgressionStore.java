/*
 * Client-side store for the local player's mastery data, with read-through access to phone
 * progression state and quest lists filtered by section. The hub and each normalised mastery
 * domain are fetched through MasteryClientState at most once at a time. The first caller starts
 * the request, later callers join a waiter list, and the result is fanned out to every waiter. All
 * cached responses and waiters belong to one player UUID; when the local UUID changes, everything
 * is dropped and callbacks from the older player's requests are ignored. When a cached response
 * already exists, the cache keeps whichever response has the higher revision.
 */
package net.velneza.client.progression;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.function.Consumer;

import net.velneza.client.mastery.MasteryClientState;
import net.velneza.client.phone.PhoneDataManager;
import net.velneza.client.phone.PhoneState;
import net.velneza.client.phone.QuestManager;
import net.velneza.network.BackendSync;
import net.minecraft.class_310;

public final class OnyxProgressionStore {
    public enum QuestSection { STORY, SECONDARY, DAILY, WEEKLY, MONTHLY, HISTORY }

    private static final OnyxProgressionStore INSTANCE = new OnyxProgressionStore();

    /**
     * Keyed by the normalised domain name; the two waiter maps use the same keys and are filled
     * and emptied together.
     */
    private final Map<String, BackendSync.MasteryResponse> masteryDomains = new HashMap<>();
    private final Map<String, List<Consumer<BackendSync.MasteryResponse>>> domainWaiters = new HashMap<>();
    private final List<Consumer<BackendSync.MasteryHubResponse>> hubWaiters = new ArrayList<>();
    private final Map<String, List<Consumer<String>>> domainFailureWaiters = new HashMap<>();
    private final List<Consumer<String>> hubFailureWaiters = new ArrayList<>();

    private BackendSync.MasteryHubResponse masteryHub;
    private boolean hubLoading;
    /**
     * An empty string means no player is bound, which is also the state after resetSession.
     */
    private String masteryPlayerUuid = "";

    private OnyxProgressionStore() {
    }

    public static OnyxProgressionStore get() {
        return INSTANCE;
    }

    public PhoneState progression() {
        return PhoneDataManager.getState();
    }

    public long progressionRevision() {
        return progression().progressionRevision;
    }

    /**
     * Even plain reads rebind to the current player first, so a read after the player changes
     * returns null rather than another player's data.
     */
    public synchronized BackendSync.MasteryHubResponse masteryHub() {
        ensurePlayerLocked(localUuid());
        return masteryHub;
    }

    public synchronized BackendSync.MasteryResponse mastery(String domain) {
        ensurePlayerLocked(localUuid());
        return masteryDomains.get(normalize(domain));
    }

    public List<QuestManager.Quest> quests(QuestSection section) {
        List<QuestManager.Quest> result = new ArrayList<>();
        for (QuestManager.Quest quest : QuestManager.getAllQuests()) {
            // STORY and SECONDARY leave out claimed quests, but DAILY, WEEKLY and MONTHLY keep
            // them, so a claimed daily quest shows in both DAILY and HISTORY.
            boolean include = switch (section) {
                case STORY -> "main".equalsIgnoreCase(quest.questType) && !quest.claimed;
                case SECONDARY -> ("secondary".equalsIgnoreCase(quest.questType)
                        || "special".equalsIgnoreCase(quest.questType)) && !quest.claimed;
                case DAILY -> "daily".equalsIgnoreCase(quest.questType);
                case WEEKLY -> "weekly".equalsIgnoreCase(quest.questType);
                case MONTHLY -> "monthly".equalsIgnoreCase(quest.questType);
                case HISTORY -> quest.claimed;
            };
            if (include) {
                result.add(quest);
            }
        }
        return List.copyOf(result);
    }

    public void loadMasteryHub(Consumer<BackendSync.MasteryHubResponse> success,
                               Consumer<String> failure) {
        String requestPlayer = localUuid();
        // With no local player, the failure callback gets the fixed code
        // "mastery_session_required" on the client thread and nothing is fetched.
        if (requestPlayer.isBlank()) {
            dispatch(() -> failure.accept("mastery_session_required"));
            return;
        }

        synchronized (this) {
            ensurePlayerLocked(requestPlayer);
            if (masteryHub != null) {
                dispatch(() -> success.accept(masteryHub));
                return;
            }
            hubWaiters.add(success);
            hubFailureWaiters.add(failure);
            // The waiters are already queued, so a caller arriving while a fetch is in flight just
            // waits for that fetch's result.
            if (hubLoading) return;
            hubLoading = true;
        }

        MasteryClientState.fetchHub(requestPlayer, response -> {
            List<Consumer<BackendSync.MasteryHubResponse>> waiters;
            synchronized (OnyxProgressionStore.this) {
                // A response for a player no longer bound is dropped; the waiters for that player
                // were already cleared when the binding changed.
                if (!masteryPlayerUuid.equals(requestPlayer)) return;
                // If the cache holds revision 5 and revision 4 arrives, the cache keeps 5, yet the
                // waiters below still receive the revision 4 response.
                if (masteryHub == null || response.revision >= masteryHub.revision) {
                    masteryHub = response;
                }
                hubLoading = false;
                // The list is copied so the callbacks can run after the lock is released. They run
                // on the thread MasteryClientState calls back on, not through dispatch.
                waiters = List.copyOf(hubWaiters);
                hubWaiters.clear();
                // Each caller registered one success and one failure callback, so both lists are
                // cleared together.
                hubFailureWaiters.clear();
            }
            for (Consumer<BackendSync.MasteryHubResponse> waiter : waiters) {
                waiter.accept(response);
            }
        }, error -> {
            List<Consumer<String>> failures;
            synchronized (OnyxProgressionStore.this) {
                if (!masteryPlayerUuid.equals(requestPlayer)) return;
                hubLoading = false;
                failures = List.copyOf(hubFailureWaiters);
                hubWaiters.clear();
                hubFailureWaiters.clear();
            }
            for (Consumer<String> waiter : failures) {
                waiter.accept(error);
            }
        });
    }

    public void loadMastery(String domain,
                            Consumer<BackendSync.MasteryResponse> success,
                            Consumer<String> failure) {
        String key = normalize(domain);
        String requestPlayer = localUuid();
        if (requestPlayer.isBlank()) {
            dispatch(() -> failure.accept("mastery_session_required"));
            return;
        }

        synchronized (this) {
            ensurePlayerLocked(requestPlayer);
            BackendSync.MasteryResponse cached = masteryDomains.get(key);
            if (cached != null) {
                dispatch(() -> success.accept(cached));
                return;
            }
            List<Consumer<BackendSync.MasteryResponse>> waiters =
                    domainWaiters.computeIfAbsent(key, ignored -> new ArrayList<>());
            waiters.add(success);
            domainFailureWaiters.computeIfAbsent(key, ignored -> new ArrayList<>()).add(failure);
            // A list longer than one means a fetch for this key is already running. Because both
            // lists are removed when the fetch ends, the next call starts a new request.
            if (waiters.size() > 1) return;
        }

        MasteryClientState.fetch(requestPlayer, key, response -> {
            List<Consumer<BackendSync.MasteryResponse>> waiters;
            synchronized (OnyxProgressionStore.this) {
                if (!masteryPlayerUuid.equals(requestPlayer)) return;
                BackendSync.MasteryResponse old = masteryDomains.get(key);
                if (old == null || response.revision >= old.revision) {
                    masteryDomains.put(key, response);
                }
                waiters = List.copyOf(domainWaiters.getOrDefault(key, List.of()));
                domainWaiters.remove(key);
                domainFailureWaiters.remove(key);
            }
            for (Consumer<BackendSync.MasteryResponse> waiter : waiters) {
                waiter.accept(response);
            }
        }, error -> {
            List<Consumer<String>> failures;
            synchronized (OnyxProgressionStore.this) {
                if (!masteryPlayerUuid.equals(requestPlayer)) return;
                domainWaiters.remove(key);
                failures = List.copyOf(domainFailureWaiters.getOrDefault(key, List.of()));
                domainFailureWaiters.remove(key);
            }
            for (Consumer<String> waiter : failures) {
                waiter.accept(error);
            }
        });
    }

    /**
     * The hub is dropped on every call, whichever domain is given. A fetch already in flight still
     * completes and can put its response back into the cache.
     */
    public synchronized void invalidateMasteries(String domain) {
        ensurePlayerLocked(localUuid());
        masteryHub = null;
        if (domain == null || domain.isBlank()) {
            masteryDomains.clear();
        } else {
            masteryDomains.remove(normalize(domain));
        }
        MasteryClientState.invalidate(domain);
    }

    public synchronized void resetSession() {
        masteryPlayerUuid = "";
        masteryHub = null;
        masteryDomains.clear();
        hubWaiters.clear();
        domainWaiters.clear();
        hubFailureWaiters.clear();
        domainFailureWaiters.clear();
        hubLoading = false;
        MasteryClientState.invalidate(null);
    }

    private void ensurePlayerLocked(String playerUuid) {
        // A null UUID is treated as the empty, unbound player.
        String canonical = playerUuid == null ? "" : playerUuid;
        if (canonical.equals(masteryPlayerUuid)) return;
        masteryPlayerUuid = canonical;
        masteryHub = null;
        masteryDomains.clear();
        hubWaiters.clear();
        domainWaiters.clear();
        hubFailureWaiters.clear();
        domainFailureWaiters.clear();
        hubLoading = false;
        MasteryClientState.invalidate(null);
    }

    private static String normalize(String value) {
        // Trimming and lower-casing with the root locale make " Farmer" and "farmer" share one
        // cache entry.
        return String.valueOf(value == null ? "" : value).trim().toLowerCase(Locale.ROOT);
    }

    private static String localUuid() {
        class_310 client = class_310.method_1551();
        // The UUID is written as 32 lowercase hex digits without dashes, or as an empty string
        // when there is no local player.
        return client.field_1724 == null
                ? ""
                : client.field_1724.method_5667().toString().replace("-", "").toLowerCase(Locale.ROOT);
    }

    private static void dispatch(Runnable action) {
        class_310 client = class_310.method_1551();
        // The action is queued on the client's executor; without a client instance it is silently
        // dropped.
        if (client != null) client.execute(action);
    }
}
