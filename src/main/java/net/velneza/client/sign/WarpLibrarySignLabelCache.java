/*
 * Supplies library sign labels without blocking the caller: resolve answers from the cache or with
 * a placeholder, and starts a WarpLibraryApi fetch, with complete as its callback, only when none
 * is pending for that owner and row key. complete caches the fetched name for five minutes, or
 * sets a thirty-second retry on failure. On success it clears the WarpSignRender cache so signs
 * pick up the new label. The three concurrent maps share one key format, and a periodic sweep
 * bounds each map to MAX_ENTRIES.
 */
package net.velneza.client.sign;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.Comparator;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import net.velneza.client.session.SessionManager;
import net.velneza.ranks.WarpLibraryApi;

/** Small, bounded, non-blocking label cache for WarpLibrary signs. */
final class WarpLibrarySignLabelCache {
    private static final long CACHE_MS = 5L * 60_000L;
    private static final long RETRY_MS = 30L * 1_000L;
    private static final long CLEANUP_MS = 30L * 1_000L;
    private static final int MAX_ENTRIES = 512;
    private static final Map<String, Label> LABELS = new ConcurrentHashMap<>();
    private static final Map<String, Long> RETRY_AT = new ConcurrentHashMap<>();
    private static final Set<String> IN_FLIGHT = ConcurrentHashMap.newKeySet();
    private static volatile long nextCleanupAtMs;

    record Label(String libraryName, String ownerName, boolean resolved, long expiresAtMs) {
    }

    private WarpLibrarySignLabelCache() {
    }

    static Label resolve(WarpSignMarkerParser.Marker marker) {
        String markerOwner = marker.libraryUsername();
        int row = marker.libraryRow();
        // Owner case is ignored, e.g. owner "AbC" with row 2 gives key "abc:2".
        String key = markerOwner.toLowerCase(Locale.ROOT) + ':' + row;
        long now = System.currentTimeMillis();
        cleanupIfNeeded(now);

        Label cached = LABELS.get(key);
        if (cached != null && cached.expiresAtMs() > now) {
            return cached;
        }
        if (cached != null) {
            // Conditional removal keeps a fresh label that complete stored after the lookup.
            LABELS.remove(key, cached);
        }

        boolean validated = SessionManager.isValidated();
        long retryAt = RETRY_AT.getOrDefault(key, 0L);
        // IN_FLIGHT.add succeeds for one caller only, so concurrent renders start a single fetch
        // per key.
        if (validated && now >= retryAt && IN_FLIGHT.add(key)) {
            WarpLibraryApi.fetch(markerOwner, row, json -> complete(key, markerOwner, row, json));
        }
        // Placeholder lifetime: 1 s before validation, 13 s while a fetch is pending, otherwise
        // the retry time but at least 1 s ahead, e.g. now 10000 and retryAt 25000 give 25000.
        long nextCheck = !validated ? now + 1_000L : IN_FLIGHT.contains(key) ? now + 13_000L : Math.max(now + 1_000L, retryAt);
        return new Label(fallbackName(row), markerOwner, false, nextCheck);
    }

    private static void cleanupIfNeeded(long now) {
        // Sweeps at most every 30 s, unless a map already exceeds MAX_ENTRIES.
        if (now < nextCleanupAtMs && LABELS.size() <= MAX_ENTRIES && RETRY_AT.size() <= MAX_ENTRIES) return;
        nextCleanupAtMs = now + CLEANUP_MS;
        LABELS.entrySet().removeIf(entry -> entry.getValue().expiresAtMs() <= now);
        // Retry times are forgotten 30 s after they fall due.
        RETRY_AT.entrySet().removeIf(entry -> entry.getValue() + CLEANUP_MS <= now);
        trimOldestLabels();
        trimOldestRetries();
    }

    private static void trimOldestLabels() {
        while (LABELS.size() > MAX_ENTRIES) {
            // Evicts the label nearest expiry, scanning the whole map for each removal; a lost
            // conditional removal ends the loop.
            Map.Entry<String, Label> oldest = LABELS.entrySet().stream()
                    .min(Map.Entry.comparingByValue(Comparator.comparingLong(Label::expiresAtMs)))
                    .orElse(null);
            if (oldest == null || !LABELS.remove(oldest.getKey(), oldest.getValue())) break;
        }
    }

    private static void trimOldestRetries() {
        while (RETRY_AT.size() > MAX_ENTRIES) {
            Map.Entry<String, Long> oldest = RETRY_AT.entrySet().stream()
                    .min(Map.Entry.comparingByValue())
                    .orElse(null);
            if (oldest == null || !RETRY_AT.remove(oldest.getKey(), oldest.getValue())) break;
        }
    }

    private static void complete(String key, String markerOwner, int row, JsonObject json) {
        long now = System.currentTimeMillis();
        // Cleared before the outcome check, so a later resolve can fetch again once the retry time
        // passes.
        IN_FLIGHT.remove(key);
        if (json == null || !json.has("success") || !json.get("success").getAsBoolean()) {
            RETRY_AT.put(key, now + RETRY_MS);
            return;
        }
        String owner = string(json, "owner_name", markerOwner);
        String name = fallbackName(row);
        // Row 0 keeps "All Warps"; otherwise the first rows object whose row_index equals the row
        // supplies display_name.
        if (row > 0 && json.has("rows") && json.get("rows").isJsonArray()) {
            for (JsonElement element : json.getAsJsonArray("rows")) {
                if (!element.isJsonObject()) continue;
                JsonObject candidate = element.getAsJsonObject();
                if (integer(candidate, "row_index", -1) != row) continue;
                name = string(candidate, "display_name", name);
                break;
            }
        }
        LABELS.put(key, new Label(name, owner, true, now + CACHE_MS));
        RETRY_AT.remove(key);
        // Cached renders may still show the placeholder, so they are dropped.
        WarpSignRender.invalidateCache();
    }

    private static String fallbackName(int row) {
        return row <= 0 ? "All Warps" : "Line " + row;
    }

    private static String string(JsonObject object, String key, String fallback) {
        if (!object.has(key) || object.get(key).isJsonNull()) return fallback;
        String value = object.get(key).getAsString().trim();
        return value.isBlank() ? fallback : value;
    }

    private static int integer(JsonObject object, String key, int fallback) {
        try {
            return object.has(key) && !object.get(key).isJsonNull() ? object.get(key).getAsInt() : fallback;
        } catch (RuntimeException ignored) {
            return fallback;
        }
    }
}
