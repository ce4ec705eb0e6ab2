/*
 * Keeps a client-side cache of other players' cosmetic equipment and fetches it from the backend
 * in batches. A lookup through get or scheduleLoad queues a UUID in PENDING. A single delayed
 * flush runs on the client thread, claims up to 64 of those UUIDs in IN_FLIGHT and POSTs them.
 * handleBatchResponse then stores the parsed results or records failures with per-player and
 * global backoff. Entries expire after five minutes but stay readable while they reload, and gc
 * removes them ten minutes later; backend events shorten or clear expiry. All state is static and
 * shared across threads through concurrent maps and atomics.
 */
package net.velneza.dressing;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.net.URI;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;

import net.velneza.config.VelneZaConfig;
import net.velneza.dressing.data.DressingCategory;
import net.velneza.items.ItemBackendClient;
import net.velneza.network.BackendSync;
import net.velneza.util.LanguageUtil;
import net.velneza.util.VelneZaDiagnostics;
import net.velneza.util.VelneZaHttpRequests;
import net.velneza.util.LimitedBodyHandler;
import net.velneza.util.SharedHttpClient;
import net.minecraft.class_310;

public final class RemoteDressingCache {

    /**
     * After TTL an entry counts as expired and triggers a reload, but it stays in CACHE until
     * evictAt (TTL plus STALE_RETENTION_MS, fifteen minutes after loading), so callers keep
     * getting the last known equipment.
     */
    private static final long TTL_MS = 5 * 60 * 1000L;
    /**
     * Also used by gc as the age after which retry timestamps of players that are neither cached
     * nor pending are dropped.
     */
    private static final long STALE_RETENTION_MS = 10 * 60 * 1000L;
    private static final long UNLOAD_TTL_MS = 30_000L;
    /**
     * Short wait so that lookups made close together are merged into one request.
     */
    private static final long BATCH_DELAY_MS = 150L;
    private static final int MAX_BATCH_SIZE = 64;
    /**
     * Enforced in putEquipment by evicting the entry with the smallest loadedAt.
     */
    private static final int MAX_CACHE_ENTRIES = 2048;

    private static final ConcurrentHashMap<UUID, RemoteEquipment> CACHE = new ConcurrentHashMap<>();
    /**
     * Maps each claimed UUID to its request start time; this code only checks whether a key is
     * present and how many there are, and never reads the value.
     */
    private static final ConcurrentHashMap<UUID, Long> IN_FLIGHT = new ConcurrentHashMap<>();
    /**
     * When this many players are outstanding, scheduleLoad drops new requests instead of queueing
     * them, so a later get call has to ask again.
     */
    private static final int MAX_IN_FLIGHT = 64;
    /**
     * Earliest time at which a player that failed may be requested again; cleared on success,
     * invalidate, backend update or reset.
     */
    private static final ConcurrentHashMap<UUID, Long> NEXT_RETRY_AT = new ConcurrentHashMap<>();
    private static final ConcurrentHashMap<UUID, Integer> FAILURES = new ConcurrentHashMap<>();
    private static final Set<UUID> PENDING = ConcurrentHashMap.newKeySet();
    /**
     * Guarantees at most one pending flush timer at a time.
     */
    private static final AtomicBoolean FLUSH_SCHEDULED = new AtomicBoolean();
    /**
     * Set only from a 429 response; while it is in the future, no player is requested.
     */
    private static volatile long globalBackoffUntil;

    private RemoteDressingCache() {}

    /**
     * Returns null when disconnected or when nothing is cached (a load is queued in that case); an
     * expired entry is still returned while its refresh is queued.
     */
    public static RemoteEquipment get(UUID uuid) {
        if (!ItemBackendClient.get().isConnected()) return null;
        RemoteEquipment entry = CACHE.get(uuid);
        if (entry == null) {
            scheduleLoad(uuid);
            return null;
        }
        if (entry.isExpired()) {
            scheduleLoad(uuid);
        }
        return entry;
    }

    public static void scheduleLoad(UUID uuid) {
        if (uuid == null) return;
        if (!ItemBackendClient.get().isConnected()) return;

        RemoteEquipment existing = CACHE.get(uuid);
        if (existing != null && !existing.isExpired()) return;

        long now = System.currentTimeMillis();
        // Both the global backoff and this player's own retry time must have passed before the
        // player is queued again.
        if (now < globalBackoffUntil || now < NEXT_RETRY_AT.getOrDefault(uuid, 0L)) return;
        if (IN_FLIGHT.containsKey(uuid) || IN_FLIGHT.size() >= MAX_IN_FLIGHT) return;
        PENDING.add(uuid);

        scheduleFlush(BATCH_DELAY_MS);
    }

    private static void scheduleFlush(long delayMs) {
        // Any extra calls made while a timer is armed are absorbed by that timer's flush.
        if (!FLUSH_SCHEDULED.compareAndSet(false, true)) return;

        // Wait off-thread, then run the flush on the client thread
        CompletableFuture.delayedExecutor(Math.max(1L, delayMs), TimeUnit.MILLISECONDS)
            .execute(() -> {
                class_310 mc = class_310.method_1551();
                mc.execute(() -> {
                    // The flag is cleared before flushing so that flushPending can arm a follow-up
                    // flush for leftovers or for the end of the backoff.
                    FLUSH_SCHEDULED.set(false);
                    flushPending();
                });
            });
    }

    private static void flushPending() {

        // Queued players are dropped while disconnected; any IN_FLIGHT claims are released by
        // their responses.
        if (!ItemBackendClient.get().isConnected()) {
            PENDING.clear();
            return;
        }

        long now = System.currentTimeMillis();
        if (now < globalBackoffUntil) {
            // Re-arms the flush for the moment the global backoff ends; this works because
            // FLUSH_SCHEDULED was just reset.
            scheduleFlush(globalBackoffUntil - now);
            return;
        }
        List<UUID> batch = new ArrayList<>(MAX_BATCH_SIZE);
        // Iterates over a snapshot so the loop can remove from PENDING; players still waiting on a
        // retry delay stay queued.
        for (UUID uuid : new LinkedHashSet<>(PENDING)) {
            if (batch.size() >= MAX_BATCH_SIZE || IN_FLIGHT.size() >= MAX_IN_FLIGHT) break;
            if (now < NEXT_RETRY_AT.getOrDefault(uuid, 0L)) continue;
            // putIfAbsent claims the player atomically; a player that is already in flight is
            // skipped but stays in PENDING.
            if (IN_FLIGHT.putIfAbsent(uuid, now) != null) continue;
            PENDING.remove(uuid);
            batch.add(uuid);
        }
        if (batch.isEmpty()) return;

        JsonObject body = new JsonObject();
        JsonArray ids = new JsonArray();
        // Sent in compact form, e.g. 123e4567-e89b-12d3-a456-426614174000 becomes
        // 123e4567e89b12d3a456426614174000.
        for (UUID uuid : batch) ids.add(compact(uuid));
        body.add("uuids", ids);

        // Removes one trailing slash so the path join does not produce a double slash.
        String baseUrl = VelneZaConfig.getResolvedBackendUrl().replaceAll("/$", "");
        HttpRequest.Builder builder = VelneZaHttpRequests.newBuilder()
            .uri(URI.create(baseUrl + "/api/dressing/public/cosmetics/batch"))
            .header("Content-Type", "application/json")
            .POST(HttpRequest.BodyPublishers.ofString(body.toString()))
            .timeout(Duration.ofSeconds(8));

        class_310 mc = class_310.method_1551();
        // When mc.field_1724 is set, the compact form of its method_5667 UUID goes out as
        // X-Player-Uuid.
        if (mc.field_1724 != null) {
            builder.header("X-Player-Uuid", compact(mc.field_1724.method_5667()));
        }
        String session = BackendSync.getActiveSessionKey();
        if (session != null && !session.isBlank()) {
            builder.header("X-Session-Key", session);
        }

        // The response body is limited to 4 MiB, and handling runs asynchronously, off the client
        // thread.
        SharedHttpClient.INSTANCE
            .sendAsync(builder.build(), new LimitedBodyHandler(4 * 1024 * 1024))
            .thenAccept(response -> handleBatchResponse(batch, response))
            .exceptionally(error -> {
                long failedAt = System.currentTimeMillis();
                for (UUID uuid : batch) {
                    IN_FLIGHT.remove(uuid);
                    markFailure(uuid, failedAt, 0);
                }
                VelneZaDiagnostics.debug("[RemoteDressingCache] Batch load error: {}", error.getMessage());
                return null;
            });
        // Leftovers (over the batch size, over the cap or still waiting on a retry) get another
        // flush. A player whose retry time is still in the future keeps re-arming this every 150
        // ms until it can be sent.
        if (!PENDING.isEmpty()) scheduleFlush(BATCH_DELAY_MS);
    }

    private static void handleBatchResponse(List<UUID> batch, HttpResponse<byte[]> response) {
        long now = System.currentTimeMillis();
        try {
            if (response.statusCode() == 200) {
                JsonObject root = JsonParser.parseString(
                    new String(response.body(), StandardCharsets.UTF_8)).getAsJsonObject();
                Map<UUID, RemoteEquipment> loaded = new HashMap<>();
                // A response without a players array leaves loaded empty, so every player in the
                // batch is recorded as a failure below.
                if (root.has("players") && root.get("players").isJsonArray()) {
                    for (JsonElement element : root.getAsJsonArray("players")) {
                        if (!element.isJsonObject()) continue;
                        JsonObject player = element.getAsJsonObject();
                        // A missing or malformed uuid turns into null through parseCompactUuid,
                        // and that element is skipped.
                        UUID uuid = parseCompactUuid(player.has("uuid") ? player.get("uuid").getAsString() : "");
                        RemoteEquipment equipment = uuid == null ? null : parse(player);
                        if (uuid != null && equipment != null) loaded.put(uuid, equipment);
                    }
                }
                // Results are matched against the requested batch, so players the server left out,
                // or that could not be parsed, are retried with backoff.
                for (UUID uuid : batch) {
                    RemoteEquipment equipment = loaded.get(uuid);
                    if (equipment != null) {
                        putEquipment(uuid, equipment);
                        FAILURES.remove(uuid);
                        NEXT_RETRY_AT.remove(uuid);
                    } else markFailure(uuid, now, 0);
                }
            } else {
                // On 429, Retry-After seconds are converted by retryHeaderMs, and a missing header
                // means 30 s. Any other non-200 status gives no server delay, only per-player
                // backoff.
                long serverRetry = response.statusCode() == 429
                    ? response.headers().firstValue("Retry-After")
                        .map(RemoteDressingCache::retryHeaderMs).orElse(30_000L)
                    : 0L;
                // Math.max keeps a shorter Retry-After from cutting an existing global backoff
                // short.
                if (response.statusCode() == 429) globalBackoffUntil = Math.max(globalBackoffUntil, now + serverRetry);
                for (UUID uuid : batch) markFailure(uuid, now, serverRetry);
                VelneZaDiagnostics.debug("[RemoteDressingCache] Batch HTTP {} ({} players)",
                    response.statusCode(), batch.size());
            }
        } catch (RuntimeException error) {
            // Covers malformed bodies, such as a top level that is not a JSON object.
            for (UUID uuid : batch) markFailure(uuid, now, 0);
            VelneZaDiagnostics.debug("[RemoteDressingCache] Invalid batch: {}", error.getMessage());
        } finally {
            // Claims are released whatever the outcome, after any failures were recorded. A player
            // removed by onPlayerUnload during the request is still stored above if present in the
            // response.
            for (UUID uuid : batch) IN_FLIGHT.remove(uuid);
            if (!PENDING.isEmpty()) scheduleFlush(BATCH_DELAY_MS);
        }
    }

    private static String compact(UUID uuid) {
        return uuid.toString().replace("-", "").toLowerCase(Locale.ROOT);
    }

    /**
     * Accepts dashed or compact form; null becomes "null" through String.valueOf, fails the
     * pattern and returns null.
     */
    private static UUID parseCompactUuid(String value) {
        String clean = String.valueOf(value).replace("-", "").trim();
        if (!clean.matches("[0-9a-fA-F]{32}")) return null;
        return UUID.fromString(clean.substring(0, 8) + "-" + clean.substring(8, 12) + "-"
            + clean.substring(12, 16) + "-" + clean.substring(16, 20) + "-" + clean.substring(20));
    }

    // Exponential backoff capped at two minutes, with a per-player jitter
    static long retryDelayMs(int failures, UUID uuid) {
        // failures 1 gives 5000, 2 gives 10000, 3 gives 20000, 4 gives 40000, and 5 or more give
        // 5000<<4 = 80000; values of 0 or below count as 1.
        long base = Math.min(120_000L, 5_000L << Math.min(4, Math.max(0, failures - 1)));
        // Jitter is 0 to 1000 ms taken from the UUID hash, so the same player always gets the same
        // offset; the sum is capped at 120000.
        return Math.min(120_000L, base + Math.floorMod(uuid.hashCode(), 1_001));
    }

    private static long retryHeaderMs(String value) {
        // "5" gives 5000, "0" is raised to 1000, "600" is capped at 120000, and a non-numeric
        // value such as a date gives 30000.
        try { return Math.max(1_000, Math.min(120_000, Long.parseLong(value.trim()) * 1_000)); }
        catch (RuntimeException ignored) { return 30_000; }
    }

    private static void markFailure(UUID uuid, long now, long serverRetryMs) {
        // The count starts at 1 on the first failure and grows on each later one until success or
        // a clear.
        int failures = FAILURES.merge(uuid, 1, Integer::sum);
        // The later of the server delay and the local backoff wins, e.g. serverRetry 30000 against
        // a local 5400 waits 30000.
        NEXT_RETRY_AT.put(uuid, now + Math.max(serverRetryMs, retryDelayMs(failures, uuid)));
    }

    private static void putEquipment(UUID uuid, RemoteEquipment equipment) {
        CACHE.put(uuid, equipment);
        // Evict the oldest loaded entries until the cache is back within its limit
        while (CACHE.size() > MAX_CACHE_ENTRIES) {
            UUID oldest = null;
            RemoteEquipment oldestEquipment = null;
            long oldestAt = Long.MAX_VALUE;
            for (Map.Entry<UUID, RemoteEquipment> entry : CACHE.entrySet()) {
                if (entry.getValue().loadedAt < oldestAt) {
                    oldestAt = entry.getValue().loadedAt;
                    oldest = entry.getKey();
                    oldestEquipment = entry.getValue();
                }
            }
            // The two-argument remove deletes only if the entry is unchanged; if another thread
            // replaced it, eviction stops instead of spinning.
            if (oldest == null || oldestEquipment == null || !CACHE.remove(oldest, oldestEquipment)) break;
        }
    }

    /**
     * Shortens the player's cached life to 30 s and drops queued and in-flight claims, so the
     * player is not requested again until the next lookup.
     */
    public static void onPlayerUnload(UUID uuid) {
        RemoteEquipment entry = CACHE.get(uuid);
        if (entry != null) entry.scheduleExpiry(UNLOAD_TTL_MS);
        IN_FLIGHT.remove(uuid);
        PENDING.remove(uuid);
    }

    /**
     * Forgets the player completely, including backoff, so the next get fetches right away.
     */
    public static void invalidate(UUID uuid) {
        CACHE.remove(uuid);
        IN_FLIGHT.remove(uuid);
        PENDING.remove(uuid);
        NEXT_RETRY_AT.remove(uuid);
        FAILURES.remove(uuid);
    }

    /**
     * Only players already known (cached, queued or in flight) are refreshed. If a request is in
     * flight, scheduleLoad returns early and that response is what gets stored.
     */
    public static void onBackendUpdated(JsonObject payload) {
        if (payload == null || !payload.has("player_uuid")) return;
        UUID uuid = parseCompactUuid(payload.get("player_uuid").getAsString());
        if (uuid == null) return;
        RemoteEquipment current = CACHE.get(uuid);
        if (current == null && !PENDING.contains(uuid) && !IN_FLIGHT.containsKey(uuid)) return;
        if (current != null) current.expireNow();
        NEXT_RETRY_AT.remove(uuid);
        FAILURES.remove(uuid);
        scheduleLoad(uuid);
    }

    public static void onBackendReset() {
        NEXT_RETRY_AT.clear();
        FAILURES.clear();
        globalBackoffUntil = 0L;
        // Cached data stays visible but expired, so every player refetches on the next lookup with
        // no backoff.
        for (RemoteEquipment equipment : CACHE.values()) equipment.expireNow();
    }

    /**
     * Nothing here schedules this; entries leave CACHE only through it, through putEquipment's cap
     * or through invalidate and clear.
     */
    public static void gc() {
        long now = System.currentTimeMillis();
        CACHE.entrySet().removeIf(e -> e.getValue().isEvictable(now));

        NEXT_RETRY_AT.entrySet().removeIf(e -> !CACHE.containsKey(e.getKey()) && !PENDING.contains(e.getKey())
            && now - e.getValue() > STALE_RETENTION_MS);
        // Failure counts are kept only while their player still has a retry time.
        FAILURES.keySet().removeIf(uuid -> !NEXT_RETRY_AT.containsKey(uuid));
    }

    private static RemoteEquipment parse(String json) {
        try {
            return parse(JsonParser.parseString(json).getAsJsonObject());
        } catch (Exception e) {
            VelneZaDiagnostics.debug("[RemoteDressingCache] Parse error: {}", e.getMessage());
            return null;
        }
    }

    /**
     * A missing or null custom_skin gives null, and a missing equipped gives empty maps. Any
     * exception returns null, which the batch handler counts as a failure.
     */
    private static RemoteEquipment parse(JsonObject root) {
        try {
            String customSkin = root.has("custom_skin") && !root.get("custom_skin").isJsonNull()
                ? root.get("custom_skin").getAsString() : null;
            if (!root.has("equipped")) return new RemoteEquipment(Collections.emptyMap(), Collections.emptyMap(), customSkin);

            JsonObject equippedObj = root.getAsJsonObject("equipped");
            Map<String, Map<Integer, String>> data = new HashMap<>();
            Map<String, String> itemNames = new HashMap<>();

            for (Map.Entry<String, JsonElement> catEntry : equippedObj.entrySet()) {
                String category = catEntry.getKey();
                Map<Integer, String> slots = new HashMap<>();

                if (catEntry.getValue().isJsonArray()) {
                    JsonArray arr = catEntry.getValue().getAsJsonArray();
                    for (JsonElement el : arr) {
                        if (el.isJsonObject()) {
                            JsonObject slotObj = el.getAsJsonObject();
                            // A missing slot defaults to 0; a repeated slot keeps the last itemId.
                            int slot = slotObj.has("slot") ? slotObj.get("slot").getAsInt() : 0;
                            String itemId = slotObj.has("itemId") ? slotObj.get("itemId").getAsString() : null;
                            if (itemId != null && !itemId.isEmpty()) {
                                slots.put(slot, itemId);
                                String name = slotObj.has("name") && !slotObj.get("name").isJsonNull()
                                    ? slotObj.get("name").getAsString() : "";
                                // In English, a non-blank name_en replaces name; otherwise name,
                                // or "", is used.
                                if (LanguageUtil.isEnglish()
                                    && slotObj.has("name_en") && !slotObj.get("name_en").isJsonNull()) {
                                    String en = slotObj.get("name_en").getAsString();
                                    if (!en.isBlank()) name = en;
                                }
                                // Names are keyed by itemId alone, so the same item in two
                                // categories shares one name and the last one wins.
                                itemNames.put(itemId, name);
                            }
                        }
                    }
                }
                // Categories with no usable slots are left out, so hasCategory reports false for
                // them.
                if (!slots.isEmpty()) {
                    data.put(category, slots);
                }
            }
            return new RemoteEquipment(data, itemNames, customSkin);
        } catch (Exception e) {
            VelneZaDiagnostics.debug("[RemoteDressingCache] Parse error: {}", e.getMessage());
            return null;
        }
    }

    /**
     * The flush flag is reset, but a timer already armed still fires and runs flushPending.
     */
    public static void clear() {
        CACHE.clear();
        IN_FLIGHT.clear();
        PENDING.clear();
        NEXT_RETRY_AT.clear();
        FAILURES.clear();
        globalBackoffUntil = 0;
        FLUSH_SCHEDULED.set(false);
    }

    /**
     * An immutable snapshot of one player's equipment; only its two expiry timestamps change after
     * construction.
     */
    public static final class RemoteEquipment {
        private final Map<String, Map<Integer, String>> data;
        private final Map<String, String> itemNames;
        private final String customSkin;
        private final long loadedAt;
        /**
         * After construction both timestamps are only ever lowered, through expireNow or the
         * Math.min in scheduleExpiry.
         */
        private final AtomicLong expiresAt;
        private final AtomicLong evictAt;

        RemoteEquipment(Map<String, Map<Integer, String>> data, Map<String, String> itemNames,
                        String customSkin) {
            this.data = data;
            this.itemNames = itemNames;
            this.customSkin = customSkin;
            long now = System.currentTimeMillis();
            this.loadedAt = now;
            this.expiresAt = new AtomicLong(now + TTL_MS);
            this.evictAt = new AtomicLong(now + TTL_MS + STALE_RETENTION_MS);
        }

        public String getCustomSkin() {
            // The skin is hidden whenever the policy reports SKIN as not visible for remote
            // players.
            return DressingCategoryPolicy.isRemoteVisible(DressingCategory.SKIN) ? customSkin : null;
        }

        public String getItemName(String itemId) {
            return itemNames.getOrDefault(itemId, "");
        }

        /**
         * The category is looked up exactly, then in upper case, then in lower case, then by a
         * case-insensitive scan. The result is null when it is hidden by policy, absent, or has no
         * item in that slot.
         */
        public String getItemId(String category, int slot) {
            if (category == null) return null;
            if (!DressingCategoryPolicy.isRemoteVisible(category)) return null;
            Map<Integer, String> slots = data.get(category);
            if (slots == null) slots = data.get(category.toUpperCase());
            if (slots == null) slots = data.get(category.toLowerCase());
            if (slots == null) {
                for (var entry : data.entrySet()) {
                    if (entry.getKey().equalsIgnoreCase(category)) {
                        slots = entry.getValue();
                        break;
                    }
                }
            }
            if (slots == null) return null;
            return slots.get(slot);
        }

        public String getItemId(String category) {
            return getItemId(category, 0);
        }

        public boolean isExpired() {
            return System.currentTimeMillis() > expiresAt.get();
        }

        public boolean isEvictable(long now) {
            return now > evictAt.get();
        }

        /**
         * Only expiresAt is touched, so the entry keeps being served by get until gc passes
         * evictAt.
         */
        private void expireNow() {
            expiresAt.set(0L);
        }

        /**
         * Only ever shortens life. For example, an entry loaded four minutes ago with a 30000 ms
         * delay gets both expiresAt and evictAt set to now + 30 s, so gc removes it soon after.
         */
        public void scheduleExpiry(long delayMs) {
            long newExpiry = System.currentTimeMillis() + delayMs;
            expiresAt.set(Math.min(expiresAt.get(), newExpiry));
            evictAt.set(Math.min(evictAt.get(), newExpiry));
        }

        /**
         * Uses the same case-tolerant lookup and policy check as getItemId.
         */
        public boolean hasCategory(String category) {
            if (category == null) return false;
            if (!DressingCategoryPolicy.isRemoteVisible(category)) return false;
            Map<Integer, String> slots = data.get(category);
            if (slots == null) slots = data.get(category.toUpperCase());
            if (slots == null) slots = data.get(category.toLowerCase());
            if (slots == null) {
                for (var entry : data.entrySet()) {
                    if (entry.getKey().equalsIgnoreCase(category)) {
                        slots = entry.getValue();
                        break;
                    }
                }
            }
            return slots != null && !slots.isEmpty();
        }
    }
}
