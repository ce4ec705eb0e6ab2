/*
 * Keeps a per-connection cache of entities keyed by UUID, filled by entity load and unload events
 * and by a sweep of the client world's entity list every ten ticks, and turns it into sorted
 * snapshots, group counts, a heat map of 8-block cells, cached stats and a JSON export file. All
 * shared cache state is guarded by synchronizing on ENTRIES, which also guards GLOW_MATCHES, and
 * readers copy values out under that lock. Tracking, heat map, glow and freecam all depend on
 * enableTracking, which needs global admin permission; each client tick resets everything once
 * that permission, the world or the player is gone. Freecam keeps the player's real position as an
 * anchor that is sent on start, on stop and every 20 tickNetwork calls, and tickNetwork compares
 * the player's position with the one postTickNetwork last recorded.
 */
package net.velneza.client.debug;

import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientEntityEvents;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents;
import net.fabricmc.fabric.api.client.rendering.v1.HudRenderCallback;
import net.fabricmc.loader.api.FabricLoader;
import net.velneza.VelneZaMod;
import net.velneza.arena.StructureEditMode;
import net.velneza.client.permissions.ClientAdminPermissions;
import net.velneza.parcours.ParcoursEditMode;
import net.velneza.portalteams.PortalTeamsDevTool;
import net.velneza.util.HttpExecutor;
import net.velneza.util.LanguageUtil;
import net.minecraft.class_1297;
import net.minecraft.class_1309;
import net.minecraft.class_1533;
import net.minecraft.class_1542;
import net.minecraft.class_1657;
import net.minecraft.class_1799;
import net.minecraft.class_243;
import net.minecraft.class_2561;
import net.minecraft.class_2828;
import net.minecraft.class_310;
import net.minecraft.class_332;
import net.minecraft.class_746;
import net.minecraft.class_7923;
import net.minecraft.class_8113;
import net.minecraft.class_9779;

/**
 * Registry of entities observed by the current client connection.
 *
 * <p>It records entities as they arrive through world-entity events and can
 * export that cache to a JSON file. It also owns Entity Look freecam state so
 * the state survives closing the Swiss Tool screen.</p>
 */
public final class EntityLookManager {
    /**
     * How snapshots are bucketed by groupKey and which entry field the heat and glow filter
     * compares against.
     */
    public enum GroupMode { CATEGORY, TYPE, ITEM }

    /**
     * Immutable copy of one cache entry; distance is measured from the camera or player when
     * snapshots is called, so it is stale as soon as either moves.
     */
    public record EntitySnapshot(UUID uuid, int networkId, String name, String typeId,
                                 String category, String itemId, boolean loaded,
                                 double x, double y, double z, long firstSeenMs,
                                 long lastSeenMs, double distance) {}
    /**
     * rendered and clientTotal stay -1 when the renderer's debug string could not be parsed;
     * recentlyUnloaded is retained minus loaded.
     */
    public record Stats(int loaded, int rendered, int clientTotal, int retained, long observedTotal,
                        int recentlyUnloaded, int retentionLimit, String worldKey) {}
    public record GroupCount(String key, int loaded, int retained) {}
    /**
     * intensity runs from 0 for a single entity to 1 at 16 or more entities in the cell.
     */
    public record HeatCell(int cellX, int cellZ, double averageY, int count, float intensity) {}

    /**
     * Soft cap on cache size; only unloaded entries are evicted, so loaded entries can push the
     * map past it.
     */
    private static final int MAX_RETAINED = 8192;
    /**
     * Reconcile runs every 10 ticks, and prune every 100 ticks, counted on the same tickCounter.
     */
    private static final int RECONCILE_TICKS = 10;
    /**
     * Number of tickNetwork calls between position-only anchor packets while freecam is on.
     */
    private static final int HEARTBEAT_TICKS = 20;
    private static final int HEAT_CELL_SIZE = 8;
    /**
     * Only the most populated cells are kept, so sparse cells vanish first when more than this
     * many exist.
     */
    private static final int MAX_HEAT_CELLS = 512;
    /** Extracts the "rendered/total" pair from the world renderer's entity debug string. */
    private static final Pattern ENTITY_DEBUG_PATTERN = Pattern.compile(".*?(\\d+)\\s*/\\s*(\\d+).*");

    /**
     * Access-ordered map: every get or put moves an entry to the tail, so iteration starts at the
     * least recently touched entry, which is the order enforceLimit evicts in; it is also the lock
     * object for this cache and GLOW_MATCHES.
     */
    private static final LinkedHashMap<UUID, Entry> ENTRIES = new LinkedHashMap<>(1024, 0.75F, true);
    /**
     * Scratch set reused by reconcile to hold the UUIDs present in the world during one sweep.
     */
    private static final HashSet<UUID> RECONCILE_SEEN = new HashSet<>(1024);
    /**
     * UUIDs that shouldForceGlow reports as glowing; only loaded entries matching the current heat
     * filter are added, and only while glow is on.
     */
    private static final HashSet<UUID> GLOW_MATCHES = new HashSet<>(1024);
    /**
     * Makes initialize register the event hooks at most once, even if called repeatedly.
     */
    private static final AtomicBoolean INITIALIZED = new AtomicBoolean();

    private static boolean tracking;
    private static boolean heatmap;
    private static boolean showRecent = true;
    private static boolean glowing;
    private static boolean freecam;
    /**
     * Counts distinct UUIDs added to the cache since the last reset or world change; it is not
     * lowered by eviction.
     */
    private static long observedTotal;
    /**
     * Bumped on resets, world changes, new entries and load state changes so consumers can detect
     * that the cache changed; position updates alone do not bump it.
     */
    private static long revision;
    /**
     * Counts ticks while any feature is on; drives the reconcile and prune cadence.
     */
    private static int tickCounter;
    /**
     * Empty until the first active tick, which lets tick tell the first world apart from a world
     * change.
     */
    private static String worldKey = "";

    private static GroupMode heatFilterMode = GroupMode.CATEGORY;
    private static String heatFilter = "";
    private static List<HeatCell> heatCache = List.of();
    /**
     * Zero forces heatCells to rebuild on its next call; setHeatFilter and reset rely on this.
     */
    private static long heatCacheAtMs;

    /**
     * Initial value reports rendering figures as unknown with -1; statsCacheAtMs of zero makes the
     * first stats call rebuild it.
     */
    private static Stats statsCache = new Stats(0, -1, -1, 0, 0, 0, MAX_RETAINED, "");
    private static long statsCacheAtMs;
    /**
     * Throttles the permission warning in enableTracking to one chat message every three seconds.
     */
    private static long lastPermissionWarningMs;

    /**
     * Real player position that the server is told about while freecam is on; null when freecam is
     * off.
     */
    private static class_243 anchorPos;
    private static float anchorYaw;
    private static float anchorPitch;
    private static boolean anchorGround;
    /**
     * Flight flags captured when freecam starts so disableFreecam can put them back.
     */
    private static boolean originalAllowFlying;
    private static boolean originalFlying;
    /**
     * Position recorded by postTickNetwork; tickNetwork treats any change from it as a move to
     * adopt as the new anchor.
     */
    private static class_243 lastFreecamPos;
    private static int heartbeat;
    /**
     * Limits the anchor-send failure log to one line per freecam session.
     */
    private static boolean networkErrorLogged;

    private EntityLookManager() {}

    public static void initialize() {
        // compareAndSet makes a second call return without adding duplicate listeners.
        if (!INITIALIZED.compareAndSet(false, true)) return;
        ClientEntityEvents.ENTITY_LOAD.register((entity, world) -> onLoad(entity));
        ClientEntityEvents.ENTITY_UNLOAD.register((entity, world) -> onUnload(entity));
        ClientTickEvents.END_CLIENT_TICK.register(EntityLookManager::tick);
        // A disconnect wipes the cache and restores freecam, so nothing carries over to the next
        // connection.
        ClientPlayConnectionEvents.DISCONNECT.register((handler, client) -> reset());
        HudRenderCallback.EVENT.register(EntityLookManager::renderHud);
        EntityLookRenderer.register();
    }

    public static boolean enableTracking() {
        // Already tracking skips the permission check, so a later loss of permission is left to
        // tick.
        if (tracking) return true;
        if (!ClientAdminPermissions.canGlobalAdmin()) {
            long now = System.currentTimeMillis();
            if (now - lastPermissionWarningMs > 3_000L) {
                lastPermissionWarningMs = now;
                warn(false, "Entity Look is restricted to global administrators.",
                        "Entity Look est réservé aux administrateurs globaux.");
            }
            return false;
        }
        tracking = true;
        // Fills the cache right away from the current world instead of waiting for the next
        // 10-tick sweep.
        reconcile(class_310.method_1551());
        return true;
    }

    public static boolean isTracking() { return tracking; }
    public static boolean isHeatmapEnabled() { return heatmap; }
    public static boolean isShowRecent() { return showRecent; }
    public static boolean isGlowingEnabled() { return glowing; }
    public static boolean isFreecamActive() { return freecam; }
    public static long revision() { return revision; }
    public static int heatCellSize() { return HEAT_CELL_SIZE; }

    public static boolean toggleHeatmap() {
        // Turning the heat map on or off both require tracking; on refusal the result is false
        // whatever the current state.
        if (!enableTracking()) return false;
        heatmap = !heatmap;
        return heatmap;
    }

    /**
     * Unlike the other toggles this needs no permission; it only affects what callers ask
     * snapshots to include.
     */
    public static boolean toggleRecent() {
        showRecent = !showRecent;
        return showRecent;
    }

    public static boolean toggleGlowing() {
        if (!enableTracking()) return false;
        glowing = !glowing;
        // Rebuilt on every toggle: filled from loaded, matching entries when turned on, emptied
        // when turned off.
        rebuildGlowMatches();
        return glowing;
    }

    public static boolean shouldForceGlow(class_1297 entity) {
        // Permission is checked on each call, so losing it hides the glow at once, before the next
        // tick resets state.
        if (!glowing || entity == null || !ClientAdminPermissions.canGlobalAdmin()) return false;
        synchronized (ENTRIES) {
            return GLOW_MATCHES.contains(entity.method_5667());
        }
    }

    public static void setHeatFilter(GroupMode mode, String value) {
        // A null mode falls back to CATEGORY and a null value to an empty filter, which matches
        // every entry.
        heatFilterMode = mode == null ? GroupMode.CATEGORY : mode;
        heatFilter = value == null ? "" : value;
        heatCacheAtMs = 0L;
        // Glow uses the same filter as the heat map, so its match set is rebuilt for the new
        // filter.
        rebuildGlowMatches();
    }

    public static boolean toggleFreecam() {
        class_310 client = class_310.method_1551();
        class_746 player = client.field_1724;
        if (player == null) return false;
        // A second toggle always turns freecam off and returns false, with no permission check
        // needed.
        if (freecam) {
            disableFreecam(true);
            return false;
        }
        if (!enableTracking()) return false;
        // Freecam is refused while either edit mode is active so the two do not both drive the
        // player.
        if (ParcoursEditMode.isActive() || StructureEditMode.isActive()) {
            warn(false, "Exit Parcours edit mode before starting Entity Look freecam.",
                    "Quittez le mode édition Parcours avant la freecam Entity Look.");
            return false;
        }

        // Position, facing and ground flag are captured before flight is forced, so the anchor is
        // the real standing state.
        anchorPos = player.method_19538();
        anchorYaw = player.method_36454();
        anchorPitch = player.method_36455();
        anchorGround = player.method_24828();
        originalAllowFlying = player.method_31549().field_7478;
        originalFlying = player.method_31549().field_7479;
        lastFreecamPos = anchorPos;
        heartbeat = 0;
        networkErrorLogged = false;
        freecam = true;
        // Starting freecam also turns the heat map on; stopping it does not turn it back off.
        heatmap = true;
        // The full anchor packet, with yaw and pitch, goes out before the player starts moving
        // freely.
        sendAnchor(player, true);
        player.field_5960 = true;
        player.method_31549().field_7478 = true;
        player.method_31549().field_7479 = true;
        warn(true, "Entity Look freecam enabled. Press P to reopen Swiss Tool.",
                "Freecam Entity Look activée. Appuyez sur P pour rouvrir Swiss Tool.");
        return true;
    }

    public static void disableFreecam(boolean notify) {
        if (!freecam) return;
        class_310 client = class_310.method_1551();
        class_746 player = client.field_1724;
        // Cleared before the player is touched so tickNetwork stops acting on this player right
        // away.
        freecam = false;
        if (player != null) {
            player.field_5960 = false;
            player.method_31549().field_7478 = originalAllowFlying;
            player.method_31549().field_7479 = originalFlying;
            if (anchorPos != null) {
                // Velocity is zeroed before the move back so no leftover motion carries the player
                // away from the anchor.
                player.method_18800(0, 0, 0);
                player.method_5808(anchorPos.field_1352, anchorPos.field_1351, anchorPos.field_1350, anchorYaw, anchorPitch);
                player.method_24830(anchorGround);
                // The server gets the full anchor again so its view matches where the player was
                // put back.
                sendAnchor(player, true);
            }
        }
        // Anchor state is cleared even without a player, so a later toggle captures fresh values.
        anchorPos = null;
        lastFreecamPos = null;
        heartbeat = 0;
        if (notify) {
            warn(true, "Entity Look freecam disabled; position restored.",
                    "Freecam Entity Look désactivée ; position restaurée.");
        }
    }

    public static void tickNetwork(class_746 player) {
        if (!freecam || anchorPos == null) return;
        // Losing admin rights during freecam restores the player silently on the next call.
        if (!ClientAdminPermissions.canGlobalAdmin()) {
            disableFreecam(false);
            return;
        }
        // The flight flags are reapplied on every call, so changes made to them elsewhere during
        // freecam do not last.
        player.field_5960 = true;
        player.method_31549().field_7478 = true;
        player.method_31549().field_7479 = true;
        if (lastFreecamPos != null) {
            class_243 current = player.method_19538();
            // The reference test skips the distance check when the vector is the one
            // postTickNetwork stored; otherwise a change above the 0.0001 threshold counts as a
            // move.
            if (current != lastFreecamPos && current.method_1025(lastFreecamPos) > 0.0001) {
                // The new position becomes the anchor, while the player is moved back to the
                // recorded position with zero velocity, so the freecam view stays put and the
                // heartbeat restarts.
                anchorPos = current;
                anchorYaw = player.method_36454();
                anchorPitch = player.method_36455();
                anchorGround = player.method_24828();
                player.method_18800(0, 0, 0);
                player.method_33574(lastFreecamPos);
                heartbeat = 0;
            }
        }
        // With HEARTBEAT_TICKS at 20 the position-only anchor goes out on every 20th call, counted
        // from the last reset of heartbeat.
        if (++heartbeat >= HEARTBEAT_TICKS) {
            heartbeat = 0;
            sendAnchor(player, false);
        }
    }

    public static void postTickNetwork(class_746 player) {
        // Stores the position after the player's tick; the next tickNetwork compares against it.
        if (freecam) lastFreecamPos = player.method_19538();
    }

    public static Stats stats() {
        long now = System.currentTimeMillis();
        // Calls within 200 ms get the same object, which keeps HUD rendering from recounting every
        // frame.
        if (now - statsCacheAtMs < 200L) return statsCache;
        int loaded;
        int retained;
        int rendered = -1;
        int clientTotal = -1;
        synchronized (ENTRIES) {
            loaded = 0;
            for (Entry e : ENTRIES.values()) if (e.loaded) loaded++;
            retained = ENTRIES.size();
        }
        try {
            // Any failure while reading or parsing the debug string leaves rendered and
            // clientTotal at -1.
            String debug = class_310.method_1551().field_1769.method_3272();
            Matcher matcher = ENTITY_DEBUG_PATTERN.matcher(debug);
            // The lazy prefix stops at the first number pair: for "E: 12/340, B: 5" rendered is 12
            // and clientTotal is 340.
            if (matcher.matches()) {
                rendered = Integer.parseInt(matcher.group(1));
                clientTotal = Integer.parseInt(matcher.group(2));
            }
        } catch (Throwable ignored) {
        }
        statsCache = new Stats(loaded, rendered, clientTotal, retained,
                observedTotal, retained - loaded, MAX_RETAINED, worldKey);
        statsCacheAtMs = now;
        return statsCache;
    }

    public static List<EntitySnapshot> snapshots(boolean includeRecent) {
        class_310 client = class_310.method_1551();
        // Distance origin is the camera position when a camera exists, else the player's position,
        // else the fixed fallback vector.
        class_243 origin = client.field_1773 != null && client.field_1773.method_19418() != null
                ? client.field_1773.method_19418().method_19326()
                : (client.field_1724 != null ? client.field_1724.method_19538() : class_243.field_1353);
        List<EntitySnapshot> out = new ArrayList<>();
        synchronized (ENTRIES) {
            for (Entry e : ENTRIES.values()) {
                // With includeRecent false, entries marked unloaded are skipped.
                if (!includeRecent && !e.loaded) continue;
                double dx = e.x - origin.field_1352;
                double dy = e.y - origin.field_1351;
                double dz = e.z - origin.field_1350;
                out.add(e.snapshot(Math.sqrt(dx * dx + dy * dy + dz * dz)));
            }
        }
        // Loaded entries come first because the boolean order is reversed, then nearest first,
        // then by type id.
        out.sort(Comparator.comparing(EntitySnapshot::loaded).reversed()
                .thenComparingDouble(EntitySnapshot::distance)
                .thenComparing(EntitySnapshot::typeId));
        return out;
    }

    public static List<GroupCount> groupCounts(GroupMode mode, boolean includeRecent) {
        Map<String, int[]> counts = new HashMap<>();
        for (EntitySnapshot e : snapshots(includeRecent)) {
            String key = groupKey(e, mode);
            // Slot 0 counts loaded entries and slot 1 counts every entry in the group.
            int[] count = counts.computeIfAbsent(key, ignored -> new int[2]);
            if (e.loaded()) count[0]++;
            count[1]++;
        }
        List<GroupCount> out = new ArrayList<>(counts.size());
        counts.forEach((key, value) -> out.add(new GroupCount(key, value[0], value[1])));
        // Largest groups first; ties are broken by key so the order is stable from call to call.
        out.sort(Comparator.comparingInt(GroupCount::retained).reversed().thenComparing(GroupCount::key));
        return out;
    }

    public static String groupKey(EntitySnapshot e, GroupMode mode) {
        return switch (mode == null ? GroupMode.CATEGORY : mode) {
            case CATEGORY -> e.category();
            case TYPE -> e.typeId();
            // Blank item ids are grouped under "(no item)" instead of an empty key.
            case ITEM -> e.itemId().isBlank() ? "(no item)" : e.itemId();
        };
    }

    public static List<HeatCell> heatCells() {
        long now = System.currentTimeMillis();
        // Cached for 250 ms; setHeatFilter and reset clear the timestamp to force a rebuild.
        if (now - heatCacheAtMs < 250L) return heatCache;
        Map<Long, CellAccumulator> cells = new HashMap<>();
        synchronized (ENTRIES) {
            for (Entry e : ENTRIES.values()) {
                if (!e.loaded || !matchesHeatFilter(e)) continue;
                // Floor then floorDiv keeps negative coordinates in the right cell: x = -3.5
                // floors to -4, and floorDiv(-4, 8) gives cell -1, while x = 17.2 gives cell 2.
                int cellX = Math.floorDiv((int) Math.floor(e.x), HEAT_CELL_SIZE);
                int cellZ = Math.floorDiv((int) Math.floor(e.z), HEAT_CELL_SIZE);
                // Packs cellX into the high 32 bits and cellZ into the low 32; masking cellZ keeps
                // a negative Z from filling the high bits with ones.
                long key = (((long) cellX) << 32) ^ (cellZ & 0xffffffffL);
                CellAccumulator cell = cells.computeIfAbsent(key, ignored -> new CellAccumulator(cellX, cellZ));
                cell.count++;
                cell.sumY += e.y;
            }
        }
        // Cells are ordered by count, cut to MAX_HEAT_CELLS, and given an intensity of (count - 1)
        // / 15 clamped to 0..1, so 9 entities give 8 / 15 ≈ 0.53.
        heatCache = cells.values().stream()
                .sorted(Comparator.comparingInt((CellAccumulator c) -> c.count).reversed())
                .limit(MAX_HEAT_CELLS)
                .map(c -> new HeatCell(c.cellX, c.cellZ, c.sumY / c.count, c.count,
                        Math.max(0.0F, Math.min(1.0F, (c.count - 1) / 15.0F))))
                .toList();
        heatCacheAtMs = now;
        return heatCache;
    }

    public static CompletableFuture<Path> exportSnapshot() {
        // Entities and stats are read on the calling thread before the async step, so the
        // background work never touches the cache or the client.
        List<EntitySnapshot> entities = snapshots(true);
        Stats stats = stats();
        return CompletableFuture.supplyAsync(() -> {
            try {
                Path dir = FabricLoader.getInstance().getGameDir()
                        .resolve("velneza-debug").resolve("entity-look");
                Files.createDirectories(dir);
                // Names have second precision, so two exports in the same second resolve to the
                // same path and Files.writeString replaces the earlier file.
                String stamp = DateTimeFormatter.ofPattern("yyyy-MM-dd_HH-mm-ss", Locale.ROOT)
                        .withZone(ZoneId.systemDefault())
                        .format(Instant.now());
                Path file = dir.resolve("entity-look-" + stamp + ".json");
                JsonObject root = new JsonObject();
                root.addProperty("created_at", Instant.now().toString());
                root.addProperty("world", stats.worldKey());
                root.addProperty("loaded", stats.loaded());
                root.addProperty("rendered", stats.rendered());
                root.addProperty("client_total", stats.clientTotal());
                root.addProperty("retained", stats.retained());
                root.addProperty("observed_total", stats.observedTotal());
                root.addProperty("notice", "Only entities observed by this Minecraft client are included.");
                JsonArray rows = new JsonArray();
                for (EntitySnapshot e : entities) {
                    JsonObject row = new JsonObject();
                    row.addProperty("uuid", e.uuid().toString());
                    row.addProperty("network_id", e.networkId());
                    row.addProperty("loaded", e.loaded());
                    row.addProperty("name", e.name());
                    row.addProperty("type", e.typeId());
                    row.addProperty("category", e.category());
                    // The item key is written only when an item id is known.
                    if (!e.itemId().isBlank()) row.addProperty("item", e.itemId());
                    row.addProperty("x", e.x());
                    row.addProperty("y", e.y());
                    row.addProperty("z", e.z());
                    row.addProperty("first_seen_ms", e.firstSeenMs());
                    row.addProperty("last_seen_ms", e.lastSeenMs());
                    rows.add(row);
                }
                root.add("entities", rows);
                Files.writeString(file, new GsonBuilder().setPrettyPrinting().create().toJson(root),
                        StandardCharsets.UTF_8);
                return file;
            } catch (Exception e) {
                // Wrapping in an unchecked exception makes the future complete exceptionally,
                // which whenComplete reports below.
                throw new IllegalStateException(e);
            }
        }, HttpExecutor.INSTANCE).whenComplete((file, error) -> {
            class_310 client = class_310.method_1551();
            // The result message is posted to the client thread; nothing is shown if the player
            // has left by then.
            client.execute(() -> {
                if (client.field_1724 == null) return;
                if (error == null) {
                    client.field_1724.method_7353(class_2561.method_43470("§b[Swiss Tool] §f"
                            + (LanguageUtil.isEnglish() ? "Entity snapshot exported: " : "Instantané des entités exporté : ")
                            + "§7" + file.toAbsolutePath()), false);
                } else {
                    client.field_1724.method_7353(class_2561.method_43470("§c[Swiss Tool] "
                            + (LanguageUtil.isEnglish() ? "Export failed." : "Échec de l’export.")), false);
                }
            });
        });
    }

    public static void reset() {
        // Freecam is undone first, while anchorPos is still set, so the player is moved back
        // before the anchor is dropped.
        if (freecam) disableFreecam(false);
        tracking = false;
        heatmap = false;
        showRecent = true;
        glowing = false;
        worldKey = "";
        observedTotal = 0L;
        // Bumped instead of zeroed so a revision seen before the reset never equals one seen after
        // it.
        revision++;
        tickCounter = 0;
        synchronized (ENTRIES) { ENTRIES.clear(); }
        // These two sets are cleared outside the ENTRIES lock.
        RECONCILE_SEEN.clear();
        GLOW_MATCHES.clear();
        heatCache = List.of();
        heatCacheAtMs = 0L;
        statsCacheAtMs = 0L;
        anchorPos = null;
        lastFreecamPos = null;
    }

    private static void tick(class_310 client) {
        // With no feature on, the tick does nothing, not even the permission check.
        if (!tracking && !freecam && !heatmap) return;
        // Missing world, missing player or lost permission wipes all state, including stopping
        // freecam.
        if (client.field_1687 == null || client.field_1724 == null || !ClientAdminPermissions.canGlobalAdmin()) {
            reset();
            return;
        }
        String nextWorld = contextKey(client);
        // Skips the very first tick, when worldKey is still empty; afterwards a different
        // dimension or instance key empties the cache.
        if (!worldKey.isEmpty() && !worldKey.equals(nextWorld)) {
            if (freecam) disableFreecam(false);
            synchronized (ENTRIES) { ENTRIES.clear(); }
            GLOW_MATCHES.clear();
            observedTotal = 0L;
            revision++;
        }
        worldKey = nextWorld;
        // tickCounter is advanced before the modulo, so reconcile runs on ticks 10, 20, 30 and
        // prune on 100, 200.
        if (++tickCounter % RECONCILE_TICKS == 0) reconcile(client);
        if (tickCounter % 100 == 0) prune();
    }

    private static String contextKey(class_310 client) {
        String dimension = client.field_1687 == null ? "" : client.field_1687.method_27983().method_29177().toString();
        String instance = PortalTeamsDevTool.getLastInstanceName();
        // Blank, "unknown" or "none" instance names leave just the dimension id, so these names
        // never count as a distinct context.
        if (instance == null || instance.isBlank()
                || "unknown".equalsIgnoreCase(instance)
                || "none".equalsIgnoreCase(instance)) {
            return dimension;
        }
        // Example: the same dimension under two instance names gives two keys, which tick treats
        // as a world change.
        return dimension + " | " + instance;
    }

    /** Syncs entries with the world's current entities and marks missing ones as unloaded. */
    private static void reconcile(class_310 client) {
        // Does nothing while tracking is off, even when called from enableTracking's path before
        // the flag is set.
        if (!tracking || client.field_1687 == null) return;
        long now = System.currentTimeMillis();
        // The seen set is filled outside the lock; upsert takes the lock for each entity.
        RECONCILE_SEEN.clear();
        for (class_1297 entity : client.field_1687.method_18112()) {
            RECONCILE_SEEN.add(entity.method_5667());
            upsert(entity, now);
        }
        synchronized (ENTRIES) {
            for (Entry entry : ENTRIES.values()) {
                // Only entries that flip from loaded to unloaded change lastSeenMs and revision,
                // so repeated sweeps leave stale entries alone.
                if (entry.loaded && !RECONCILE_SEEN.contains(entry.uuid)) {
                    entry.loaded = false;
                    entry.lastSeenMs = now;
                    revision++;
                }
            }
            // Entries just marked unloaded drop out of the glow set here, still under the lock.
            rebuildGlowMatchesLocked();
        }
    }

    private static void onLoad(class_1297 entity) {
        // Load events are ignored until tracking starts; reconcile picks up entities that were
        // already present.
        if (!tracking || !ClientAdminPermissions.canGlobalAdmin()) return;
        upsert(entity, System.currentTimeMillis());
    }

    private static void onUnload(class_1297 entity) {
        if (!tracking) return;
        long now = System.currentTimeMillis();
        synchronized (ENTRIES) {
            Entry e = ENTRIES.get(entity.method_5667());
            // An entity first seen as it unloads is still recorded, as unloaded, and counted as
            // observed.
            if (e == null) {
                e = createEntry(entity, now);
                ENTRIES.put(e.uuid, e);
                observedTotal++;
            }
            e.loaded = false;
            GLOW_MATCHES.remove(e.uuid);
            e.lastSeenMs = now;
            e.x = entity.method_23317();
            e.y = entity.method_23318();
            e.z = entity.method_23321();
            revision++;
            // Eviction runs after this entry is marked unloaded, so it can be removed at once if
            // the cache is over the limit.
            enforceLimit();
        }
    }

    private static void upsert(class_1297 entity, long now) {
        synchronized (ENTRIES) {
            Entry e = ENTRIES.get(entity.method_5667());
            if (e == null) {
                e = createEntry(entity, now);
                ENTRIES.put(e.uuid, e);
                observedTotal++;
                // Revision changes only for new entries; updates to known entries do not bump it.
                revision++;
            }
            e.networkId = entity.method_5628();
            e.loaded = true;
            e.lastSeenMs = now;
            e.x = entity.method_23317();
            e.y = entity.method_23318();
            e.z = entity.method_23321();
            String name = safeName(entity);
            // Blank names and item ids never overwrite a known value, so the last non-blank one is
            // kept.
            if (!name.isBlank()) e.name = name;
            String item = extractItem(entity);
            if (!item.isBlank()) e.itemId = item;
            // Glow matches are only added here; removal happens on unload, in reconcile and in
            // rebuilds.
            if (glowing && matchesHeatFilter(e)) GLOW_MATCHES.add(e.uuid);
            enforceLimit();
        }
    }

    private static Entry createEntry(class_1297 entity, long now) {
        String typeId;
        // Type id comes from the registry lookup; if that throws, the type object's toString is
        // used.
        try { typeId = class_7923.field_41177.method_10221(entity.method_5864()).toString(); }
        catch (Throwable ignored) { typeId = entity.method_5864().toString(); }
        String itemId = extractItem(entity);
        // Category is fixed at creation from the type and first item id, and later item changes do
        // not reclassify it.
        return new Entry(entity.method_5667(), entity.method_5628(), safeName(entity), typeId,
                classify(entity, typeId, itemId), itemId, true,
                entity.method_23317(), entity.method_23318(), entity.method_23321(), now, now);
    }

    /**
     * Any failure while reading the name gives an empty string, which callers treat as no name.
     */
    private static String safeName(class_1297 entity) {
        try { return entity.method_5477().getString(); }
        catch (Throwable ignored) { return ""; }
    }

    private static String extractItem(class_1297 entity) {
        // Starts from the empty-stack constant, so entities of other kinds yield "".
        class_1799 stack = class_1799.field_8037;
        try {
            if (entity instanceof class_1542 item) stack = item.method_6983();
            else if (entity instanceof class_1533 frame) stack = frame.method_6940();
            else if (entity instanceof class_8113.class_8122 display) {
                stack = display.method_48900();
            }
        } catch (Throwable ignored) {}
        // A null or empty stack, or a failed registry lookup, returns "" instead of an id.
        if (stack == null || stack.method_7960()) return "";
        try { return class_7923.field_41178.method_10221(stack.method_7909()).toString(); }
        catch (Throwable ignored) { return ""; }
    }

    /**
     * Checks run in order and the first match wins: a dropped item whose type or item id contains
     * "plush" lands in "plushies", not "dropped_items".
     */
    private static String classify(class_1297 entity, String type, String itemId) {
        String id = type.toLowerCase(Locale.ROOT);
        if (entity instanceof class_1657) return "players";
        String item = itemId == null ? "" : itemId.toLowerCase(Locale.ROOT);
        // Both the type id and the item id are searched, so a frame or display holding such an
        // item is also grouped here.
        if (id.contains("plush") || id.contains("peluche")
                || item.contains("plush") || item.contains("peluche")) return "plushies";
        if (entity instanceof class_1533 || id.contains("item_frame")) return "item_frames";
        if (entity instanceof class_1542) return "dropped_items";
        if (id.contains("npc") || id.contains("trainer") || id.contains("merchant")) return "npcs";
        if (id.contains("pokemon") || id.contains("pokémon")) return "pokemon";
        if (id.contains("armor_stand")) return "armor_stands";
        if (id.contains("display")) return "displays";
        if (id.contains("projectile") || id.contains("arrow") || id.contains("snowball")
                || id.contains("fireball") || id.contains("trident")) return "projectiles";
        if (id.contains("boat") || id.contains("minecart") || id.contains("vehicle")) return "vehicles";
        // Reached only when no earlier instance or substring test matched.
        if (entity instanceof class_1309) return "living_entities";
        return "other";
    }

    private static boolean matchesHeatFilter(Entry e) {
        // A blank filter matches every entry regardless of mode.
        if (heatFilter.isBlank()) return true;
        return switch (heatFilterMode) {
            case CATEGORY -> heatFilter.equals(e.category);
            case TYPE -> heatFilter.equals(e.typeId);
            case ITEM -> heatFilter.equals(e.itemId);
        };
    }

    /**
     * Takes the lock for callers that do not already hold it.
     */
    private static void rebuildGlowMatches() {
        synchronized (ENTRIES) { rebuildGlowMatchesLocked(); }
    }

    /**
     * Must be called with the ENTRIES lock held.
     */
    private static void rebuildGlowMatchesLocked() {
        GLOW_MATCHES.clear();
        if (!glowing) return;
        for (Entry entry : ENTRIES.values()) {
            if (entry.loaded && matchesHeatFilter(entry)) GLOW_MATCHES.add(entry.uuid);
        }
    }

    private static void prune() {
        synchronized (ENTRIES) { enforceLimit(); }
    }

    private static void enforceLimit() {
        // Walks in access order, removing unloaded entries until the size is back at MAX_RETAINED
        // or the iterator ends.
        if (ENTRIES.size() <= MAX_RETAINED) return;
        Iterator<Map.Entry<UUID, Entry>> it = ENTRIES.entrySet().iterator();
        while (ENTRIES.size() > MAX_RETAINED && it.hasNext()) {
            if (!it.next().getValue().loaded) it.remove();
        }
    }

    private static void sendAnchor(class_746 player, boolean full) {
        // Nothing is sent without an anchor, so calls after freecam stops do nothing.
        if (anchorPos == null) return;
        try {
            // The full packet carries position, yaw, pitch and ground flag; the heartbeat sends
            // only position and ground flag.
            if (full) {
                player.field_3944.method_52787(new class_2828.class_2830(
                        anchorPos.field_1352, anchorPos.field_1351, anchorPos.field_1350,
                        anchorYaw, anchorPitch, anchorGround));
            } else {
                player.field_3944.method_52787(new class_2828.class_2829(
                        anchorPos.field_1352, anchorPos.field_1351, anchorPos.field_1350, anchorGround));
            }
        } catch (Throwable error) {
            // Send failures are swallowed so freecam keeps running; only the first one per session
            // is logged.
            if (!networkErrorLogged) {
                networkErrorLogged = true;
                VelneZaMod.LOGGER.warn("[EntityLook] Unable to send anchor heartbeat: {}", error.toString());
            }
        }
    }

    private static void renderHud(class_332 ctx, class_9779 tickCounter) {
        if (!freecam) return;
        class_310 mc = class_310.method_1551();
        // Hidden when that options flag is set or when there is no player.
        if (mc.field_1690.field_1842 || mc.field_1724 == null) return;
        Stats s = stats();
        boolean en = LanguageUtil.isEnglish();
        String line1 = "§b§lENTITY LOOK §f· " + (en ? "FREECAM" : "FREECAM");
        // Falls back to the loaded count when the debug string could not be parsed, shown by -1
        // values.
        String liveCount = s.rendered() >= 0 && s.clientTotal() >= 0
                ? s.rendered() + "/" + s.clientTotal()
                : String.valueOf(s.loaded());
        String line2 = "§a" + liveCount + " §f"
                + (en ? "rendered/loaded" : "rendues/chargées")
                + " §7/ §e" + s.observedTotal() + " §f"
                + (en ? "observed" : "observées")
                + " §7· P " + (en ? "menu" : "menu");
        // Box is 12 px wider than the longer line and sits 8 px from the right edge; both
        // rectangles span y 8 to 35, the second being a 3 px wide left bar.
        int width = Math.max(mc.field_1772.method_1727(line1), mc.field_1772.method_1727(line2)) + 12;
        int left = mc.method_22683().method_4486() - width - 8;
        ctx.method_25294(left, 8, left + width, 35, 0xB8101722);
        ctx.method_25294(left, 8, left + 3, 35, 0xFF22D3EE);
        ctx.method_25303(mc.field_1772, line1, left + 7, 12, -1);
        ctx.method_25303(mc.field_1772, line2, left + 7, 23, -1);
    }

    /**
     * actionBar is passed through to the player message call, which chooses where the text
     * appears.
     */
    private static void warn(boolean actionBar, String english, String french) {
        class_310 client = class_310.method_1551();
        if (client.field_1724 != null) {
            client.field_1724.method_7353(class_2561.method_43470("§b[Swiss Tool] §f"
                    + (LanguageUtil.isEnglish() ? english : french)), actionBar);
        }
    }

    /**
     * Mutable cache row; uuid, typeId, category and firstSeenMs are fixed at creation, and every
     * other field is updated by upsert, onUnload or reconcile while the ENTRIES lock is held.
     */
    private static final class Entry {
        final UUID uuid;
        int networkId;
        String name;
        final String typeId;
        final String category;
        String itemId;
        boolean loaded;
        double x;
        double y;
        double z;
        final long firstSeenMs;
        long lastSeenMs;

        Entry(UUID uuid, int networkId, String name, String typeId, String category, String itemId,
              boolean loaded, double x, double y, double z, long firstSeenMs, long lastSeenMs) {
            this.uuid = uuid;
            this.networkId = networkId;
            this.name = name;
            this.typeId = typeId;
            this.category = category;
            this.itemId = itemId;
            this.loaded = loaded;
            this.x = x;
            this.y = y;
            this.z = z;
            this.firstSeenMs = firstSeenMs;
            this.lastSeenMs = lastSeenMs;
        }

        /**
         * Copies the current field values into an immutable record; called only under the ENTRIES
         * lock.
         */
        EntitySnapshot snapshot(double distance) {
            return new EntitySnapshot(uuid, networkId, name, typeId, category, itemId,
                    loaded, x, y, z, firstSeenMs, lastSeenMs, distance);
        }
    }

    /**
     * Running count and sum of heights for one heat cell; the average height is sumY divided by
     * count.
     */
    private static final class CellAccumulator {
        final int cellX;
        final int cellZ;
        int count;
        double sumY;

        CellAccumulator(int cellX, int cellZ) {
            this.cellX = cellX;
            this.cellZ = cellZ;
        }
    }
}
