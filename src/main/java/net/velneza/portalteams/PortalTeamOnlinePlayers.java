/*
 * Keeps a short-lived cache of online player names fetched through GroupApiService and merges it
 * with the names in the client's own player list to feed name suggestions. refreshIfNeeded starts
 * a fetch only when the cache is at least ten seconds old and the REFRESHING flag can be claimed;
 * both callbacks set a new timestamp and release the flag. onlineSnapshotNames and suggestions
 * merge their sources ignoring case, keep the first spelling seen, and return names sorted without
 * regard to case. reset empties the cache and zeroes the timestamp, so the next refreshIfNeeded
 * fetches again.
 */
package net.velneza.portalteams;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import net.minecraft.class_310;

public final class PortalTeamOnlinePlayers {
    /**
     * Cache age in milliseconds after which the next refreshIfNeeded call fetches again.
     */
    private static final long CACHE_TTL_MS = 10_000L;
    /**
     * Claimed with compareAndSet so a call made while a fetch is pending does not start another;
     * both callbacks and reset clear it.
     */
    private static final AtomicBoolean REFRESHING = new AtomicBoolean(false);

    /**
     * Replaced as a whole and never changed in place; List.copyOf in the success callback makes
     * each stored list unmodifiable.
     */
    private static volatile List<GroupApiService.OnlinePlayer> cached = List.of();
    private static volatile long refreshedAtMs;

    private PortalTeamOnlinePlayers() {
    }

    public static void refreshIfNeeded() {
        long now = System.currentTimeMillis();
        // The age test runs first, so a fresh cache returns without touching the flag. With
        // refreshedAtMs at 0 (at start or after reset) the difference is always over 10 000 and a
        // fetch starts.
        if (now - refreshedAtMs < CACHE_TTL_MS || !REFRESHING.compareAndSet(false, true))
            return;

        GroupApiService.get().fetchOnlinePlayers(response -> {
            // A null response or a null player list empties the cache instead of keeping the old
            // names. Null entries and entries with invalid names are dropped.
            List<GroupApiService.OnlinePlayer> next = response == null || response.players == null
                    ? List.of()
                    : response.players.stream()
                            .filter(player -> player != null && validName(player.name))
                            .toList();
            cached = List.copyOf(next);
            refreshedAtMs = System.currentTimeMillis();
            REFRESHING.set(false);
        }, error -> {
            // Stores a timestamp half a TTL in the past, so after an error the next fetch waits
            // about 5 seconds instead of 10. An error at 100 000 stores 95 000: a call at 104 999
            // sees 9 999 and skips, while a call at 105 000 fetches.
            refreshedAtMs = System.currentTimeMillis() - CACHE_TTL_MS / 2L;
            REFRESHING.set(false);
        });
    }

    /**
     * Online names go into the map first, so their spelling wins over the spelling in a pending
     * join request for the same name in another case. Requesting players appear even when they are
     * not online; null requests are skipped.
     */
    public static List<String> suggestions() {
        List<String> result = new ArrayList<>(onlineSnapshotNames());
        Map<String, String> names = new LinkedHashMap<>();
        result.forEach(name -> add(names, name));
        GroupSessionManager manager = GroupSessionManager.get();
        for (GroupListing.JoinRequestNotification request : manager.getPendingRequests()) {
            if (request != null) add(names, request.playerName);
        }
        result = new ArrayList<>(names.values());
        result.sort(Comparator.comparing(value -> value.toLowerCase(Locale.ROOT)));
        return result;
    }

    /**
     * Calls refreshIfNeeded but reads the cache right away, so names from a fetch started by this
     * call show up only on a later call. Cached names are added before the names from the client's
     * network handler list, so on a case clash the cached spelling is kept.
     */
    public static List<String> onlineSnapshotNames() {
        refreshIfNeeded();
        Map<String, String> names = new LinkedHashMap<>();
        for (GroupApiService.OnlinePlayer player : cached)
            add(names, player.name);
        var minecraft = class_310.method_1551();
        if (minecraft != null && minecraft.method_1562() != null) {
            minecraft.method_1562().method_2880().forEach(entry -> add(names, entry.method_2966().getName()));
        }
        List<String> result = new ArrayList<>(names.values());
        result.sort(Comparator.comparing(value -> value.toLowerCase(Locale.ROOT)));
        return result;
    }

    public static void reset() {
        cached = List.of();
        refreshedAtMs = 0L;
        REFRESHING.set(false);
    }

    /**
     * The key is the lowercase name and putIfAbsent keeps the first spelling: adding "Steve" then
     * "steve" keeps "Steve".
     */
    private static void add(Map<String, String> names, String name) {
        if (validName(name))
            names.putIfAbsent(name.toLowerCase(Locale.ROOT), name);
    }

    /**
     * Accepts 1 to 16 ASCII letters, digits or underscores; null, empty strings, spaces and other
     * symbols are rejected.
     */
    private static boolean validName(String name) {
        return name != null && name.matches("[A-Za-z0-9_]{1,16}");
    }
}
