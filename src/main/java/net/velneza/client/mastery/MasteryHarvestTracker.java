/*
 * Counts the local player's harvests per kind and reports each completed batch as a mastery event.
 * observeBreak and observeInteract lazily register an end-of-tick handler and load the saved
 * counters. An observation of a ready block records a Candidate snapshot of relevant inventory,
 * nearby drop entity ids and per-item counts, keyed by dimension plus packed position. Each tick
 * re-reads the candidate's block and credits one unit when the block changed or stopped being
 * ready while a relevant drop appeared, or discards the candidate after the correlation window.
 * Placement guards in RECENTLY_PLACED, cycled through GROWTH_GUARD_QUEUE, keep freshly placed,
 * refilled or just-credited positions from counting until regrowth is confirmed. Counters are
 * copied into snapshots and written on another thread.
 */
package net.velneza.client.mastery;

import com.google.gson.JsonObject;

import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayDeque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.velneza.client.debug.MasteryHookGuard;
import net.velneza.client.quest.EphemeralActivityTracker;
import net.velneza.util.HttpExecutor;
import net.velneza.util.VelneZaTime;
import net.minecraft.class_1268;
import net.minecraft.class_1542;
import net.minecraft.class_1747;
import net.minecraft.class_1792;
import net.minecraft.class_1799;
import net.minecraft.class_1802;
import net.minecraft.class_2248;
import net.minecraft.class_2302;
import net.minecraft.class_2338;
import net.minecraft.class_238;
import net.minecraft.class_2680;
import net.minecraft.class_2758;
import net.minecraft.class_2769;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_3965;
import net.minecraft.class_4481;
import net.minecraft.class_6862;
import net.minecraft.class_746;
import net.minecraft.class_7923;
import net.minecraft.class_7924;

/**
 * Local client-side "Farmer" progression: observe a player-initiated break or interaction,
 * wait a few client ticks for the block to change and a relevant drop to appear, then count one
 * unit. Each counter increments immediately for UI feedback; a full batch (crops 32, honey 4,
 * berries/apricorns/tumblestones 16) is reported as a mastery event.
 * Counters persist across launches so no partial progress is lost when Minecraft is closed.
 */
public final class MasteryHarvestTracker {
    /**
     * Block tags resolve in the cobblemon namespace through blockTag. harvestKind tests APRICORNS
     * before BERRIES and CROPS after the explicit id sets, so a block matching several gets the
     * first kind reached.
     */
    private static final class_6862<class_2248> CROPS = blockTag("crops");
    private static final class_6862<class_2248> BERRIES = blockTag("berries");
    private static final class_6862<class_2248> APRICORNS = blockTag("apricorns");
    /**
     * Item tags used by isRelevantDrop to decide which stacks count as apricorn, berry or mint
     * drops.
     */
    private static final class_6862<class_1792> BERRY_ITEMS = itemTag("berries");
    private static final class_6862<class_1792> APRICORN_ITEMS = itemTag("apricorns");
    private static final class_6862<class_1792> MINT_ITEMS = itemTag("mints");
    /**
     * Sent unchanged with every batch event under harvest_catalog_version.
     */
    private static final int HARVEST_CATALOG_VERSION = 7;

    /**
     * Maps a crop id to the only item ids accepted as its drop. When blockId is a key here,
     * isRelevantDrop returns this set's answer and skips the name-matching fallback; being a key
     * also makes harvestKind return "crops".
     */
    private static final Map<String, Set<String>> FARMERS_DELIGHT_CROP_DROPS = Map.of(
            "farmersdelight:cabbages", Set.of("farmersdelight:cabbage", "farmersdelight:cabbage_seeds"),
            "farmersdelight:onions", Set.of("farmersdelight:onion"),
            "farmersdelight:tomatoes", Set.of("farmersdelight:tomato", "farmersdelight:tomato_seeds"),
            "farmersdelight:tomatoes_on_rope", Set.of("farmersdelight:tomato", "farmersdelight:tomato_seeds"),
            "farmersdelight:rice_panicles", Set.of("farmersdelight:rice_panicle", "farmersdelight:rice"));

    /**
     * Used only for guard eligibility in isTrackedGrowthBlock. It adds intermediate ids such as
     * budding_tomatoes and rice, which harvestKind never turns into a kind.
     */
    private static final Set<String> FARMERS_DELIGHT_GROWTH_BLOCKS = Set.of(
            "farmersdelight:cabbages", "farmersdelight:onions", "farmersdelight:budding_tomatoes",
            "farmersdelight:tomatoes", "farmersdelight:tomatoes_on_rope", "farmersdelight:rice",
            "farmersdelight:rice_panicles");
    // Pumpkin and melon blocks never count as a harvest.
    private static final Set<String> EXCLUDED_GOURD_BLOCKS = Set.of(
            "minecraft:pumpkin", "minecraft:carved_pumpkin", "minecraft:jack_o_lantern", "minecraft:pumpkin_stem",
            "minecraft:attached_pumpkin_stem", "minecraft:melon", "minecraft:melon_stem", "minecraft:attached_melon_stem");
    /**
     * A cluster is its own ready state: isHarvestReady for tumblestones only tests membership
     * here, so breaking a budding stage never counts.
     */
    private static final Set<String> TUMBLESTONE_CLUSTERS = Set.of("cobblemon:tumblestone_cluster", "cobblemon:black_tumblestone_cluster", "cobblemon:sky_tumblestone_cluster");
    private static final String HEARTY_GRAINS_BLOCK = "cobblemon:hearty_grains";
    private static final Set<String> MINT_BLOCKS = Set.of(
            "cobblemon:red_mint", "cobblemon:blue_mint", "cobblemon:cyan_mint", "cobblemon:pink_mint", "cobblemon:green_mint", "cobblemon:white_mint");
    private static final Set<String> MINT_DROP_ITEMS = Set.of(
            "cobblemon:red_mint_leaf", "cobblemon:blue_mint_leaf", "cobblemon:cyan_mint_leaf", "cobblemon:pink_mint_leaf", "cobblemon:green_mint_leaf", "cobblemon:white_mint_leaf");
    private static final String SACCHARINE_LEAVES_BLOCK = "cobblemon:saccharine_leaves";
    private static final Set<String> HONEY_BLOCKS = Set.of(
            "minecraft:beehive", "minecraft:bee_nest", "cobblemon:saccharine_leaves");
    /**
     * A candidate is discarded on its 61st tick without a matching drop, about three seconds at
     * the usual 20 ticks per second.
     */
    private static final int MAX_CORRELATION_TICKS = 60;
    /**
     * Observations beyond this cap are dropped, not queued.
     */
    private static final int MAX_PENDING_CANDIDATES = 128;
    /**
     * putGrowthGuard enforces this cap by evicting keys from the head of GROWTH_GUARD_QUEUE.
     */
    private static final int MAX_GROWTH_GUARDS = 2048;
    /**
     * Spreads guard checks over ticks. With the full 2048 guards at 48 per tick, each guard is
     * revisited roughly every 43 ticks, which stretches the one-second confirmations below.
     */
    private static final int MAX_GROWTH_CHECKS_PER_TICK = 48;
    /**
     * How long a guarded block must stay not ready, or for saccharine stay at age 1, before the
     * guard reacts.
     */
    private static final long IMMATURE_CONFIRM_MS = 1000L;
    /**
     * Ten minutes for ordinary guards. It also caps saccharine_full_observed_ms in batch metadata.
     */
    private static final long PLACEMENT_GUARD_TTL_MS = 10 * 60 * 1000L;
    private static final long SACCHARINE_GUARD_TTL_MS = 24 * 60 * 60 * 1000L;
    /**
     * An unguarded full saccharine block is flagged as preexisting only when its chunk has been
     * watched continuously for less than 30 seconds.
     */
    private static final long SACCHARINE_UNKNOWN_FULL_ACCEPT_MS = 30_000L;
    /**
     * Insertion order of the LinkedHashMap lets observeNearbyChunks evict the earliest inserted
     * keys first.
     */
    private static final int MAX_OBSERVED_CHUNKS = 256;

    /**
     * Keyed by worldKey, so each position has at most one candidate waiting.
     */
    private static final Map<String, Candidate> PENDING = new HashMap<>();
    /**
     * Keyed like worldKey. A guard at a position makes observe ignore it, and makes observeHoney
     * ignore it except for a saccharine natural cycle.
     */
    private static final Map<String, PlacementGuard> RECENTLY_PLACED = new HashMap<>();
    private static final Map<String, ChunkObservation> OBSERVED_CHUNKS = new LinkedHashMap<>();
    /**
     * Round-robin list of guard keys. putGrowthGuard enqueues a key only when it creates a new
     * guard, and tickPlacementGuards re-appends only the keys whose guards it keeps.
     */
    private static final ArrayDeque<String> GROWTH_GUARD_QUEUE = new ArrayDeque<>();
    /**
     * Partial counts keyed by ownerScope plus ":" plus kind, stored as decimal strings;
     * saveCounters copies it while holding its lock.
     */
    private static final Properties COUNTERS = new Properties();
    /**
     * Holds the newest unwritten snapshot. The writer takes and clears it, so snapshots replaced
     * before a write are never written.
     */
    private static final AtomicReference<Properties> LATEST_COUNTER_SNAPSHOT =
            new AtomicReference<>();
    /**
     * True while a write task is scheduled or running, so new saves only swap the snapshot instead
     * of starting another task.
     */
    private static final AtomicBoolean COUNTER_SAVE_PENDING = new AtomicBoolean();
    private static boolean registered;
    private static boolean countersLoaded;
    /**
     * Counts handler ticks; every 20th tick refreshes chunk observations.
     */
    private static int chunkObservationTicks;

    private MasteryHarvestTracker() {
    }

    /**
     * Same as register, and safe to call repeatedly.
     */
    public static void initialize() {
        register();
    }

    /**
     * Registers if needed, then creates a candidate only when observe finds a ready, unguarded,
     * harvestable block.
     */
    public static void observeBreak(class_2338 pos) {
        register();
        observe(pos);
    }

    /**
     * Checks run in a fixed order: guard a placed growth block, then handle a direct refill of
     * saccharine leaves and return, then route a honey collection to observeHoney and return, and
     * otherwise observe the hit position. A null player or hit returns after registering.
     */
    public static void observeInteract(class_746 player, class_1268 hand, class_3965 hit) {
        register();
        if (player == null || hit == null) return;
        // Guard growable blocks the player places, so a fresh planting is not credited as a harvest.
        class_1799 held = player.method_5998(hand);
        if (held.method_7909() instanceof class_1747 blockItem) {
            class_2338 target = hit.method_17777().method_10093(hit.method_17780()).method_10062();
            // The default state of the held block item decides eligibility. The guard is put on
            // target, not on the hit position that the final observe call reads.
            class_2680 placedState = blockItem.method_7711().method_9564();
            String placedId = class_7923.field_41175.method_10221(placedState.method_26204()).toString();
            if (isTrackedGrowthBlock(placedState, placedId)) putGrowthGuard(target, currentDimension(), VelneZaTime.monotonicMillis(), "cobblemon:saccharine_leaves".equals(placedId));
        }
        // Using a honey bottle on Saccharine Leaves refills them directly; mark the guard so that
        // refill is never credited.
        class_2680 clicked = player.method_37908().method_8320(hit.method_17777());
        String clickedId = class_7923.field_41175.method_10221(clicked.method_26204()).toString();
        if ("cobblemon:saccharine_leaves".equals(clickedId) && held.method_31574(class_1802.field_20417)) {
            putGrowthGuard(hit.method_17777(), currentDimension(), VelneZaTime.monotonicMillis(), true);
            // putGrowthGuard has just replaced any earlier guard here, which also clears its
            // middle-stage progress; the refill flag lands on the new guard.
            PlacementGuard guard = RECENTLY_PLACED.get(worldKey(hit.method_17777()));
            if (guard != null) guard.saccharineDirectRefillObserved = true;
            return;
        }
        // A matching held item on a ready honey block goes to observeHoney. harvestKind has no
        // honey case, so honey is never counted through observe.
        if (held.method_31574(class_1802.field_8469)
                && HONEY_BLOCKS.contains(clickedId)
                && isHoneyReady(clicked, clickedId)) {
            observeHoney(hit.method_17777(), clicked, clickedId);
            return;
        }
        observe(hit.method_17777());
    }

    /**
     * Example: unguarded saccharine leaves whose chunk was watched for 12 000 ms give
     * stableUnknownFullMs 12000 and preexistingSaccharineFull true. A guarded saccharine block
     * counts only with a confirmed middle stage and no refill; any other guarded honey block is
     * ignored. Null client, player or world returns without a candidate.
     */
    private static void observeHoney(class_2338 pos, class_2680 state, String blockId) {
        class_310 client = class_310.method_1551();
        if (client == null || client.field_1724 == null || client.field_1687 == null) return;
        // Guarded Saccharine Leaves count only after a natural regrowth without a direct refill;
        // other guarded honey blocks never count.
        String key = worldKey(pos);
        boolean naturalSaccharineCycle = false;
        long stableUnknownFullMs = 0L;
        boolean preexistingSaccharineFull = false;
        PlacementGuard guard = RECENTLY_PLACED.get(key);
        if ("cobblemon:saccharine_leaves".equals(blockId)) {
            if (guard == null) {
                // observedChunkDuration starts a fresh observation and returns 0 when the chunk is
                // unknown or stale.
                stableUnknownFullMs = observedChunkDuration(pos, VelneZaTime.monotonicMillis());
                preexistingSaccharineFull = stableUnknownFullMs < SACCHARINE_UNKNOWN_FULL_ACCEPT_MS;
            } else if (guard.saccharineDirectRefillObserved || !guard.saccharineMiddleStageObserved) {
                return;
            } else {
                naturalSaccharineCycle = true;
            }
        } else if (guard != null) {
            return;
        }
        // The candidate starts at 0 ticks; tick increments before comparing against the window.
        putCandidate(key, new Candidate(pos.method_10062(), state, blockId, "honey",
                relevantInventory(client.field_1724, "honey", blockId),
                nearbyRelevantEntities(client, pos, "honey", blockId), 0, naturalSaccharineCycle,
                stableUnknownFullMs, preexistingSaccharineFull));
    }

    /**
     * A blank kind covers excluded gourds and unrecognised blocks. A guarded position returns
     * without a candidate until its guard is removed after confirmed regrowth, by TTL, or by
     * eviction.
     */
    private static void observe(class_2338 pos) {
        class_310 client = class_310.method_1551();
        if (client == null || client.field_1724 == null || client.field_1687 == null || pos == null) return;
        class_2680 state = client.field_1687.method_8320(pos);
        String blockId = class_7923.field_41175.method_10221(state.method_26204()).toString();
        String kind = harvestKind(state, blockId);
        if (kind.isBlank() || !isHarvestReady(state, kind)) return;
        String key = worldKey(pos);
        PlacementGuard placementGuard = RECENTLY_PLACED.get(key);
        if (placementGuard != null) return;
        putCandidate(key, new Candidate(pos.method_10062(), state, blockId, kind,
                relevantInventory(client.field_1724, kind, blockId),
                nearbyRelevantEntities(client, pos, kind, blockId), 0, false, 0L, false));
    }

    /**
     * Loads counters before the handler exists, so the first credit adds to persisted counts. The
     * handler body runs through MasteryHookGuard.run under the "harvest_tick" label.
     */
    private static void register() {
        if (registered) return;
        registered = true;
        loadCounters();
        ClientTickEvents.END_CLIENT_TICK.register(client -> MasteryHookGuard.run("harvest_tick", () -> tick(client)));
    }

    /**
     * With no client, player or world, all transient maps are cleared while COUNTERS is kept, so
     * candidates and guards never carry into another world.
     */
    private static void tick(class_310 client) {
        if (client == null || client.field_1724 == null || client.field_1687 == null) {
            PENDING.clear();
            RECENTLY_PLACED.clear();
            GROWTH_GUARD_QUEUE.clear();
            OBSERVED_CHUNKS.clear();
            return;
        }
        long now = VelneZaTime.monotonicMillis();
        if (++chunkObservationTicks % 20 == 0) observeNearbyChunks(client, now);
        // Guards are updated before candidates are checked in the same tick.
        tickPlacementGuards(client, now);
        Iterator<Map.Entry<String, Candidate>> iterator = PENDING.entrySet().iterator();
        while (iterator.hasNext()) {
            Candidate candidate = iterator.next().getValue();
            candidate.ticks++;
            class_2680 current = client.field_1687.method_8320(candidate.pos);
            // Example: mature wheat observed with 10 relevant items, which next reads as a younger
            // age while inventory shows 11, is harvested and gained a drop, so one unit is
            // credited. A changed block whose drops never reach the inventory or the 3-block box
            // expires after the window.
            boolean harvested = current.method_26204() != candidate.before.method_26204()
                    || !isHarvestReady(current, candidate.kind);
            int inventoryAfter = relevantInventory(client.field_1724, candidate.kind, candidate.blockId);
            boolean relevantDropAppeared = nearbyRelevantEntities(client, candidate.pos, candidate.kind, candidate.blockId).stream()
                    .anyMatch(id -> !candidate.nearbyEntitiesBefore.contains(id));
            if (harvested && (inventoryAfter > candidate.inventoryBefore || relevantDropAppeared)) {
                iterator.remove();
                creditUnit(client, candidate, current);
                // Guards the credited spot so it is not credited again until a not-ready state
                // there is confirmed. For saccharine leaves the next honey cycle must show a
                // natural middle stage.
                putGrowthGuard(candidate.pos, currentDimension(), now, "cobblemon:saccharine_leaves".equals(candidate.blockId));
            } else if (candidate.ticks > MAX_CORRELATION_TICKS) {
                // No relevant drop arrived within the correlation window.
                iterator.remove();
            }
        }
    }

    /**
     * Batch sizes are crops 32, honey 4 and every other kind 16. Example: crops stored as 31
     * become 32, so the progress UI gets 32/32, an event is reported and "0" is stored. Stored as
     * 5, crops become 6, and the UI gets 6/32.
     */
    private static void creditUnit(class_310 client, Candidate candidate, class_2680 afterState) {
        String kind = candidate.kind;
        String blockId = candidate.blockId;
        int batchSize = "crops".equals(kind) ? 32 : "honey".equals(kind) ? 4 : 16;
        String counterKey = ownerScope(client) + ":" + kind;
        // integer turns a missing, malformed or negative stored value into 0 before adding one.
        int count = integer(COUNTERS.getProperty(counterKey)) + 1;
        String activity = switch (kind) {
            case "apricorns" -> "harvest_apricorns";
            case "berries" -> "harvest_berries";
            case "tumblestones" -> "harvest_tumblestone";
            case "honey" -> "harvest_honey_bottle";
            default -> "harvest_crops";
        };
        // French and English display names are both passed to MasteryClientState with the activity
        // id.
        String nameFr = switch (kind) {
            case "apricorns" -> "Apricorns";
            case "berries" -> "Baies Cobblemon";
            case "tumblestones" -> "Galets";
            case "honey" -> "Miel";
            default -> "Cultures matures";
        };
        String nameEn = switch (kind) {
            case "apricorns" -> "Apricorns";
            case "berries" -> "Cobblemon berries";
            case "tumblestones" -> "Tumblestones";
            case "honey" -> "Honey";
            default -> "Mature crops";
        };
        if (count >= batchSize) {
            MasteryClientState.onLocalBatchProgress("farmer", activity, nameFr, nameEn, batchSize, batchSize);
            JsonObject metadata = new JsonObject();
            metadata.addProperty("kind", kind);
            // Each event reports quantity 1, with observed_blocks set to the batch size.
            metadata.addProperty("quantity", 1);
            metadata.addProperty("observed_blocks", batchSize);
            metadata.addProperty("block_id", blockId);
            if ("honey".equals(kind)) {
                metadata.addProperty("held_item_id", "minecraft:glass_bottle");
                metadata.addProperty("result_item_id", relevantResultId(client.field_1724, candidate));
                // The before level comes from the candidate's snapshot and the after level from
                // the state read in the crediting tick; for saccharine leaves both are age values.
                int beforeLevel = honeySourceLevel(candidate.before, blockId);
                int afterLevel = honeySourceLevel(afterState, blockId);
                metadata.addProperty("source_level_before", beforeLevel);
                metadata.addProperty("source_level_after", afterLevel);
                metadata.addProperty("honey_level_before", beforeLevel);
                metadata.addProperty("honey_level_after", afterLevel);
                if ("cobblemon:saccharine_leaves".equals(blockId)) {
                    metadata.addProperty("saccharine_middle_stage_observed", candidate.saccharineNaturalCycleObserved);
                    metadata.addProperty("saccharine_preexisting_full_observed", candidate.saccharinePreexistingFullObserved);
                    // Clamped to 0..600000 ms. Example: 45000 is sent as is, while 900000 is sent
                    // as 600000.
                    metadata.addProperty("saccharine_full_observed_ms", Math.max(0L, Math.min(PLACEMENT_GUARD_TTL_MS, candidate.saccharineStableFullObservedMs)));
                    metadata.addProperty("saccharine_direct_refill_observed", false);
                }
            } else if ("tumblestones".equals(kind)) {
                metadata.addProperty("result_item_id", relevantResultId(client.field_1724, candidate));
            }
            metadata.addProperty("harvest_catalog_version", HARVEST_CATALOG_VERSION);
            // Each event gets a new random UUID as its id.
            EphemeralActivityTracker.reportMasteryEvent("mastery_harvest", UUID.randomUUID().toString(), metadata);
            count -= batchSize;
        } else {
            MasteryClientState.onLocalBatchProgress("farmer", activity, nameFr, nameEn, count, batchSize);
        }
        // The counter is stored and saved on every credit, not only at batch boundaries.
        COUNTERS.setProperty(counterKey, String.valueOf(count));
        saveCounters();
    }

    /**
     * The first match wins, and excluded gourds are rejected before any tag test. Example: a block
     * tagged as both apricorns and berries becomes "apricorns"; mint blocks and hearty grains
     * become "crops".
     */
    private static String harvestKind(class_2680 state, String id) {
        if (EXCLUDED_GOURD_BLOCKS.contains(id)) return "";
        if (TUMBLESTONE_CLUSTERS.contains(id)) return "tumblestones";
        if (state.method_26164(APRICORNS)) return "apricorns";
        if (state.method_26164(BERRIES)) return "berries";
        if (HEARTY_GRAINS_BLOCK.equals(id)) return "crops";
        if (MINT_BLOCKS.contains(id)) return "crops";
        if (state.method_26164(CROPS)
                || isSupportedVanillaCrop(id, state)
                || FARMERS_DELIGHT_CROP_DROPS.containsKey(id)) return "crops";
        return "";
    }

    /**
     * Called in tick with the candidate's kind on the current state. A tumblestone spot that no
     * longer holds a cluster therefore reads as not ready, which counts as harvested.
     */
    private static boolean isHarvestReady(class_2680 state, String kind) {
        if ("tumblestones".equals(kind)) {
            return TUMBLESTONE_CLUSTERS.contains(class_7923.field_41175.method_10221(state.method_26204()).toString());
        }
        if ("honey".equals(kind)) {
            return isHoneyReady(state, class_7923.field_41175.method_10221(state.method_26204()).toString());
        }
        return isMature(state);
    }

    /**
     * Example: a beehive at level 5 or saccharine leaves at age 2 are ready. A missing property
     * gives -1, which is never ready.
     */
    private static boolean isHoneyReady(class_2680 state, String blockId) {
        int level = honeySourceLevel(state, blockId);
        return SACCHARINE_LEAVES_BLOCK.equals(blockId) ? level == 2 : level == 5;
    }

    private static int honeySourceLevel(class_2680 state, String blockId) {
        if (state == null) return -1;
        // Saccharine Leaves expose a 0-2 age rather than the 0-5 honey level.
        if (SACCHARINE_LEAVES_BLOCK.equals(blockId)) return intProperty(state, "age");
        return honeyLevel(state);
    }

    /**
     * Returns -1 when the state lacks the checked property or the lookup throws.
     */
    private static int honeyLevel(class_2680 state) {
        try {
            return state.method_28498(class_4481.field_20420)
                    ? state.method_11654(class_4481.field_20420) : -1;
        } catch (RuntimeException ignored) {
            return -1;
        }
    }

    /**
     * Handles at most min(48, queue size) keys per call. Kept keys go back to the tail and dropped
     * keys are not re-added, so every live guard is revisited in turn.
     */
    private static void tickPlacementGuards(class_310 client, long now) {
        String dimension = currentDimension();
        int checks = Math.min(MAX_GROWTH_CHECKS_PER_TICK, GROWTH_GUARD_QUEUE.size());
        while (checks-- > 0) {
            String key = GROWTH_GUARD_QUEUE.pollFirst();
            if (key == null) break;
            PlacementGuard guard = RECENTLY_PLACED.get(key);
            if (guard == null) continue;
            // Saccharine guards live longer than other placement guards.
            long guardTtl = guard.saccharine ? SACCHARINE_GUARD_TTL_MS : PLACEMENT_GUARD_TTL_MS;
            if (now - guard.createdAtMs > guardTtl) {
                RECENTLY_PLACED.remove(key, guard);
                continue;
            }
            // Guards from another dimension are requeued untouched; while the player is elsewhere
            // they end only by TTL.
            if (!guard.dimension.equals(dimension)) {
                GROWTH_GUARD_QUEUE.addLast(key);
                continue;
            }
            class_2680 state = client.field_1687.method_8320(guard.pos);
            String id = class_7923.field_41175.method_10221(state.method_26204()).toString();
            // An untracked block, such as an emptied spot, resets the timer and saccharine
            // progress but keeps the guard, so the spot stays guarded until TTL or eviction unless
            // a tracked block there is confirmed not ready.
            if (!isTrackedGrowthBlock(state, id)) {
                guard.immatureSinceMs = 0L;
                if (guard.saccharine) guard.saccharineMiddleStageObserved = false;
                GROWTH_GUARD_QUEUE.addLast(key);
                continue;
            }
            if (guard.saccharine) {
                // The middle stage (age 1) must hold for a second before a later full state counts;
                // any other stage except full resets it.
                if (!SACCHARINE_LEAVES_BLOCK.equals(id)) {
                    guard.saccharineMiddleStageObserved = false;
                    guard.immatureSinceMs = 0L;
                } else {
                    // Example: age 1 seen at t=0 starts the timer, and age 1 again at t=1200
                    // confirms the middle stage. Age 2 changes nothing, so a confirmed middle
                    // stage survives into full. Saccharine guards are never removed here except by
                    // TTL.
                    int age = honeySourceLevel(state, id);
                    if (age == 1) {
                        if (guard.immatureSinceMs == 0L) guard.immatureSinceMs = now;
                        else if (now - guard.immatureSinceMs >= IMMATURE_CONFIRM_MS) guard.saccharineMiddleStageObserved = true;
                    } else if (age == 0) {
                        guard.saccharineMiddleStageObserved = false;
                        guard.immatureSinceMs = 0L;
                    } else if (age != 2) {
                        guard.saccharineMiddleStageObserved = false;
                        guard.immatureSinceMs = 0L;
                    }
                }
                GROWTH_GUARD_QUEUE.addLast(key);
                continue;
            }
            // Readiness follows the block family: cluster membership for tumblestone growth, honey
            // readiness for honey blocks, and maturity for everything else.
            boolean ready = isTumblestoneGrowth(id)
                    ? TUMBLESTONE_CLUSTERS.contains(id)
                    : HONEY_BLOCKS.contains(id) ? isHoneyReady(state, id) : isMature(state);
            // A block that stays not ready for a second has regrown from scratch; drop its guard.
            if (!ready) {
                // Example: wheat replanted at t=0 reads young, which starts the timer, and a visit
                // at t=1050 removes the guard. A ready reading on any visit in between sets the
                // timer back to 0.
                if (guard.immatureSinceMs == 0L) guard.immatureSinceMs = now;
                else if (now - guard.immatureSinceMs >= IMMATURE_CONFIRM_MS) {
                    RECENTLY_PLACED.remove(key, guard);
                    continue;
                }
            } else {
                guard.immatureSinceMs = 0L;
            }
            GROWTH_GUARD_QUEUE.addLast(key);
        }
    }

    /**
     * An existing candidate at the key wins, so repeated clicks inside the window keep the first
     * snapshot as the baseline.
     */
    private static void putCandidate(String key, Candidate candidate) {
        if (PENDING.containsKey(key)) return;
        // Bound the number of candidates waiting for correlation.
        if (PENDING.size() >= MAX_PENDING_CANDIDATES) return;
        PENDING.put(key, candidate);
    }

    /**
     * The key format matches worldKey, so observe and observeHoney find guards created here.
     * Replacing a guard keeps its queue slot but resets createdAtMs and every flag. Eviction pops
     * the queue head, which is the least recently checked key rather than the earliest created.
     */
    private static void putGrowthGuard(class_2338 pos, String dimension, long now, boolean saccharine) {
        String key = dimension + ":" + pos.method_10063();
        PlacementGuard replacement = new PlacementGuard(pos.method_10062(), dimension, now, saccharine);
        if (RECENTLY_PLACED.put(key, replacement) == null) GROWTH_GUARD_QUEUE.addLast(key);
        while (RECENTLY_PLACED.size() > MAX_GROWTH_GUARDS) {
            String oldest = GROWTH_GUARD_QUEUE.pollFirst();
            if (oldest == null) break;
            RECENTLY_PLACED.remove(oldest);
        }
    }

    /**
     * Marks the loaded chunks in the 3x3 area around the player, with chunk coordinates from >> 4
     * (x=-1 gives -1, x=35 gives 2). Refreshing every 20 ticks keeps gaps under 2.5 seconds, so
     * firstSeenAtMs survives while the player stays nearby.
     */
    private static void observeNearbyChunks(class_310 client, long now) {
        if (client.field_1724 == null || client.field_1687 == null) return;
        int centerX = client.field_1724.method_31477() >> 4;
        int centerZ = client.field_1724.method_31479() >> 4;
        String dimension = currentDimension();
        for (int dx = -1; dx <= 1; dx++) for (int dz = -1; dz <= 1; dz++) {
            int chunkX = centerX + dx;
            int chunkZ = centerZ + dz;
            if (!client.field_1687.method_8393(chunkX, chunkZ)) continue;
            String key = dimension + ":" + chunkX + ":" + chunkZ;
            ChunkObservation observation = OBSERVED_CHUNKS.get(key);
            // A gap longer than 2.5 seconds breaks continuity.
            if (observation == null || now - observation.lastSeenAtMs > 2_500L) {
                OBSERVED_CHUNKS.put(key, new ChunkObservation(now, now));
            } else {
                observation.lastSeenAtMs = now;
            }
        }
        while (OBSERVED_CHUNKS.size() > MAX_OBSERVED_CHUNKS) {
            OBSERVED_CHUNKS.remove(OBSERVED_CHUNKS.keySet().iterator().next());
        }
    }

    /**
     * Returns how long the block's chunk has been watched continuously. Example: first seen at
     * t=5000 and refreshed at t=20000, a call at t=21000 returns 16000.
     */
    private static long observedChunkDuration(class_2338 pos, long now) {
        String key = currentDimension() + ":" + (pos.method_10263() >> 4) + ":" + (pos.method_10260() >> 4);
        ChunkObservation observation = OBSERVED_CHUNKS.get(key);
        if (observation == null || now - observation.lastSeenAtMs > 2_500L) {
            OBSERVED_CHUNKS.put(key, new ChunkObservation(now, now));
            return 0L;
        }
        return Math.max(0L, now - observation.firstSeenAtMs);
    }

    /**
     * Broader than harvestKind: honey blocks, budding tumblestone stages and the farmersdelight
     * growth ids can be guarded even though some never produce a kind.
     */
    private static boolean isTrackedGrowthBlock(class_2680 state, String id) {
        if (EXCLUDED_GOURD_BLOCKS.contains(id)) return false;
        return isTumblestoneGrowth(id)
                || HONEY_BLOCKS.contains(id)
                || HEARTY_GRAINS_BLOCK.equals(id)
                || MINT_BLOCKS.contains(id)
                || state.method_26164(CROPS)
                || isSupportedVanillaCrop(id, state)
                || FARMERS_DELIGHT_GROWTH_BLOCKS.contains(id);
    }

    /**
     * Cluster ids end in _cluster, so they match only through the set, never through the pattern.
     */
    private static boolean isTumblestoneGrowth(String id) {
        // Budding tumblestone blocks are matched by their name pattern.
        return TUMBLESTONE_CLUSTERS.contains(id)
                || id.startsWith("cobblemon:") && id.contains("budding_") && id.endsWith("tumblestone");
    }

    /**
     * Both the class test and the id list must pass; nether_wart and cocoa skip the class test by
     * id. A block of that class with any other id returns false here but may still match the CROPS
     * tag.
     */
    private static boolean isSupportedVanillaCrop(String id, class_2680 state) {
        if (!(state.method_26204() instanceof class_2302) && !id.equals("minecraft:nether_wart")
                && !id.equals("minecraft:cocoa")) return false;
        return Set.of("minecraft:wheat", "minecraft:carrots", "minecraft:potatoes",
                "minecraft:beetroots", "minecraft:nether_wart", "minecraft:cocoa").contains(id);
    }

    /**
     * Instances of class_2302 answer through their own method. Other states are scanned for
     * integer properties named age, or containing stage or growth, and are mature when one is at
     * its largest allowed value. Example: age with values 0..3 at 3 returns true; no such property
     * returns false.
     */
    private static boolean isMature(class_2680 state) {
        if (state.method_26204() instanceof class_2302 crop) return crop.method_9825(state);
        for (class_2769 property : state.method_28501()) {
            if (property instanceof class_2758 intProperty) {
                String name = property.method_11899().toLowerCase(Locale.ROOT);
                if (!name.equals("age") && !name.contains("stage") && !name.contains("growth")) continue;
                Integer current = state.method_11654(intProperty);
                int max = intProperty.method_11898().stream().mapToInt(Integer::intValue).max().orElse(Integer.MAX_VALUE);
                if (current != null && current >= max) return true;
            }
        }
        return false;
    }

    /**
     * Returns the first integer property whose name matches case-insensitively, or -1 when none
     * does.
     */
    private static int intProperty(class_2680 state, String expectedName) {
        for (class_2769 property : state.method_28501()) {
            if (property instanceof class_2758 intProperty && property.method_11899().equalsIgnoreCase(expectedName)) {
                Integer value = state.method_11654(intProperty);
                return value == null ? -1 : value;
            }
        }
        return -1;
    }

    /**
     * The sum of relevant stack counts over every inventory slot, used both as the observation
     * baseline and as the after-count in tick.
     */
    private static int relevantInventory(class_746 player, String kind, String blockId) {
        int total = 0;
        for (int i = 0; i < player.method_31548().method_5439(); i++) {
            class_1799 stack = player.method_31548().method_5438(i);
            if (!isRelevantDrop(stack, kind, blockId)) continue;
            total += stack.method_7947();
        }
        return total;
    }

    /**
     * Ids rather than counts are compared in tick, so only item entities absent from the
     * observation snapshot count as new drops.
     */
    private static Set<UUID> nearbyRelevantEntities(class_310 client, class_2338 pos, String kind, String blockId) {
        Set<UUID> ids = new HashSet<>();
        if (client.field_1687 == null) return ids;
        // Look for relevant dropped items within three blocks of the harvested block.
        class_238 area = new class_238(pos).method_1014(3.0D);
        for (class_1542 entity : client.field_1687.method_8390(class_1542.class, area,
                droppedEntity -> isRelevantDrop(droppedEntity.method_6983(), kind, blockId))) {
            ids.add(entity.method_5667());
        }
        return ids;
    }

    /**
     * Apricorn, berry, honey and tumblestone kinds return their own test directly. Crops go on to
     * the mint tag, mint leaves, the exact farmersdelight drop map, then name matching. Example:
     * carrots with item minecraft:carrot fail the path comparisons ("carrot" vs "carrots") but
     * pass through the fixed name set.
     */
    private static boolean isRelevantDrop(class_1799 stack, String kind, String blockId) {
        if (stack == null || stack.method_7960()) return false;
        if ("apricorns".equals(kind)) return stack.method_31573(APRICORN_ITEMS);
        if ("berries".equals(kind)) return stack.method_31573(BERRY_ITEMS);
        String itemId = class_7923.field_41178.method_10221(stack.method_7909()).toString();
        if ("honey".equals(kind)) return itemId.equals("minecraft:honey_bottle");
        if ("tumblestones".equals(kind)) {
            return Set.of("cobblemon:tumblestone", "cobblemon:black_tumblestone", "cobblemon:sky_tumblestone",
                    "cobblemon:tumblestone_cluster", "cobblemon:black_tumblestone_cluster",
                    "cobblemon:sky_tumblestone_cluster").contains(itemId);
        }
        if (stack.method_31573(MINT_ITEMS)) return true;
        if (MINT_BLOCKS.contains(blockId) && MINT_DROP_ITEMS.contains(itemId)) return true;
        Set<String> exactDrops = FARMERS_DELIGHT_CROP_DROPS.get(blockId);
        if (exactDrops != null) return exactDrops.contains(itemId);
        String path = itemId.substring(itemId.indexOf(':') + 1).toLowerCase(Locale.ROOT);
        String blockPath = blockId.substring(blockId.indexOf(':') + 1).toLowerCase(Locale.ROOT);
        return itemId.equals(blockId) || path.equals(blockPath) || path.equals(blockPath.replace("_seeds", ""))
                || Set.of("wheat", "wheat_seeds", "carrot", "potato", "beetroot", "beetroot_seeds", "nether_wart",
                "cocoa_beans", "revival_herb", "vivichoke", "vivichoke_seeds", "medicinal_leek",
                "hearty_grains").contains(path);
    }

    /**
     * Returns the first relevant inventory item whose stack count now exceeds its pre-observation
     * total. Otherwise it returns the id of the first new relevant item entity near the block, or
     * "" when neither exists.
     */
    private static String relevantResultId(class_746 player, Candidate candidate) {
        for (int i = 0; i < player.method_31548().method_5439(); i++) {
            class_1799 stack = player.method_31548().method_5438(i);
            if (!isRelevantDrop(stack, candidate.kind, candidate.blockId)) continue;
            String itemId = class_7923.field_41178.method_10221(stack.method_7909()).toString();
            int before = candidate.itemCountsBefore.getOrDefault(itemId, 0);
            if (stack.method_7947() > before) return itemId;
        }
        class_310 client = class_310.method_1551();
        if (client == null || client.field_1687 == null) return "";
        // Fall back to a relevant dropped item that appeared near the block after the observation.
        for (class_1542 entity : client.field_1687.method_8390(class_1542.class,
                new class_238(candidate.pos).method_1014(3.0D),
                droppedEntity -> isRelevantDrop(droppedEntity.method_6983(), candidate.kind, candidate.blockId))) {
            if (!candidate.nearbyEntitiesBefore.contains(entity.method_5667())) {
                return class_7923.field_41178.method_10221(entity.method_6983().method_7909()).toString();
            }
        }
        return "";
    }

    /**
     * Totals per item id, merged across all stacks of that item.
     */
    private static Map<String, Integer> relevantItemCounts(class_746 player, String kind, String blockId) {
        Map<String, Integer> counts = new HashMap<>();
        for (int i = 0; i < player.method_31548().method_5439(); i++) {
            class_1799 stack = player.method_31548().method_5438(i);
            if (isRelevantDrop(stack, kind, blockId)) {
                counts.merge(class_7923.field_41178.method_10221(stack.method_7909()).toString(),
                        stack.method_7947(), Integer::sum);
            }
        }
        return counts;
    }

    private static class_6862<class_2248> blockTag(String path) {
        return class_6862.method_40092(class_7924.field_41254, class_2960.method_60655("cobblemon", path));
    }

    private static class_6862<class_1792> itemTag(String path) {
        return class_6862.method_40092(class_7924.field_41197, class_2960.method_60655("cobblemon", path));
    }

    /**
     * The dimension id plus the packed position; "none" replaces the dimension when no world is
     * loaded.
     */
    private static String worldKey(class_2338 pos) {
        return currentDimension() + ":" + pos.method_10063();
    }

    private static String currentDimension() {
        class_310 client = class_310.method_1551();
        return client == null || client.field_1687 == null ? "none"
                : client.field_1687.method_27983().method_29177().toString();
    }

    /**
     * Scopes counters per player and server: the dashless UUID plus the hex hash of the lowercased
     * server entry's value, or of "singleplayer" when there is none.
     */
    private static String ownerScope(class_310 client) {
        String uuid = client.field_1724 == null ? "none" : client.field_1724.method_5667().toString().replace("-", "");
        String server = client.method_1558() == null ? "singleplayer" : client.method_1558().field_3761.toLowerCase(Locale.ROOT);
        return uuid + ":" + Integer.toHexString(server.hashCode());
    }

    /**
     * Resolves config/velneza_mastery_harvest.properties under the client's directory, or under
     * the working directory when no client exists.
     */
    private static Path countersPath() {
        class_310 client = class_310.method_1551();
        Path root = client == null ? Path.of(".") : client.field_1697.toPath();
        return root.resolve("config").resolve("velneza_mastery_harvest.properties");
    }

    /**
     * Runs once because of the flag. A missing file leaves COUNTERS empty.
     */
    private static synchronized void loadCounters() {
        if (countersLoaded) return;
        countersLoaded = true;
        try {
            if (Files.isRegularFile(countersPath())) {
                try (InputStream input = Files.newInputStream(countersPath())) { COUNTERS.load(input); }
            }
        } catch (Exception ignored) {
            // Persistence only keeps partial batches; a broken file must not affect gameplay.
        }
    }

    /**
     * Each call publishes a fresh copy, then at most one task on HttpExecutor.INSTANCE drains
     * snapshots. Each one is written to a .tmp sibling and moved over the target, atomically when
     * the file system supports it.
     */
    private static void saveCounters() {
        // Persist only the latest snapshot, off the client thread.
        Properties snapshot = new Properties();
        synchronized (COUNTERS) { snapshot.putAll(COUNTERS); }
        LATEST_COUNTER_SNAPSHOT.set(snapshot);
        // Example: three quick credits make the first call schedule the task, while the second and
        // third only replace the snapshot, which the running loop then writes.
        if (!COUNTER_SAVE_PENDING.compareAndSet(false, true)) return;
        CompletableFuture.runAsync(() -> {
            try {
                Properties next;
                while ((next = LATEST_COUNTER_SNAPSHOT.getAndSet(null)) != null) {
                    Path target = countersPath();
                    Files.createDirectories(target.getParent());
                    Path temporary = target.resolveSibling(target.getFileName() + ".tmp");
                    try (OutputStream output = Files.newOutputStream(temporary)) {
                        next.store(output, "VelneZa Mastery harvest partial batches");
                    }
                    try {
                        Files.move(temporary, target,
                                StandardCopyOption.REPLACE_EXISTING,
                                StandardCopyOption.ATOMIC_MOVE);
                    } catch (AtomicMoveNotSupportedException ignored) {
                        Files.move(temporary, target, StandardCopyOption.REPLACE_EXISTING);
                    }
                }
            } catch (Exception ignored) {
                // A failed persistence write must not alter gameplay.
            } finally {
                COUNTER_SAVE_PENDING.set(false);
                // Covers a snapshot published after the loop saw null but before the flag was
                // cleared; the new call copies COUNTERS again.
                if (LATEST_COUNTER_SNAPSHOT.get() != null) saveCounters();
            }
        }, HttpExecutor.INSTANCE);
    }

    /**
     * Returns 0 for null or non-numeric text because parseInt throws, and clamps negatives.
     * Example: "-5" gives 0 and "12" gives 12.
     */
    private static int integer(String value) {
        try { return Math.max(0, Integer.parseInt(value)); } catch (Exception ignored) { return 0; }
    }

    /**
     * Snapshot taken when the block was observed. tick compares against it and creditUnit and
     * relevantResultId read it.
     */
    private static final class Candidate {
        final class_2338 pos;
        final class_2680 before;
        final String blockId;
        final String kind;
        final int inventoryBefore;
        final Set<UUID> nearbyEntitiesBefore;
        final Map<String, Integer> itemCountsBefore;
        final boolean saccharineNaturalCycleObserved;
        final long saccharineStableFullObservedMs;
        final boolean saccharinePreexistingFullObserved;
        int ticks;

        Candidate(class_2338 pos, class_2680 before, String blockId, String kind, int inventoryBefore,
                  Set<UUID> nearbyEntitiesBefore, int ticks,
                  boolean saccharineNaturalCycleObserved, long saccharineStableFullObservedMs,
                  boolean saccharinePreexistingFullObserved) {
            this.pos = pos;
            this.before = before;
            this.blockId = blockId;
            this.kind = kind;
            this.inventoryBefore = inventoryBefore;
            // The copy keeps the baseline fixed even if the caller's set changes later.
            this.nearbyEntitiesBefore = Set.copyOf(nearbyEntitiesBefore);
            this.saccharineNaturalCycleObserved = saccharineNaturalCycleObserved;
            this.saccharineStableFullObservedMs = saccharineStableFullObservedMs;
            this.saccharinePreexistingFullObserved = saccharinePreexistingFullObserved;
            // Counts come from the current client player, not a parameter. With no player the map
            // is empty, so any relevant stack then exceeds its baseline in relevantResultId.
            class_310 client = class_310.method_1551();
            this.itemCountsBefore = client == null || client.field_1724 == null
                    ? Map.of() : Map.copyOf(relevantItemCounts(client.field_1724, kind, blockId));
            this.ticks = ticks;
        }
    }

    /**
     * Mutable per-position state. tickPlacementGuards updates it, observeHoney reads it, and
     * observeInteract sets the refill flag.
     */
    private static final class PlacementGuard {
        final class_2338 pos;
        final String dimension;
        final long createdAtMs;
        final boolean saccharine;
        /**
         * 0 means no not-ready streak is being timed.
         */
        long immatureSinceMs;
        boolean saccharineMiddleStageObserved;
        /**
         * Set only when observeInteract sees a direct refill. Any later honey collection at that
         * spot is then ignored for as long as this guard lasts.
         */
        boolean saccharineDirectRefillObserved;

        PlacementGuard(class_2338 pos, String dimension, long createdAtMs, boolean saccharine) {
            this.pos = pos;
            this.dimension = dimension;
            this.createdAtMs = createdAtMs;
            this.saccharine = saccharine;
        }
    }

    // Tracks how long a chunk has been continuously observed in the current session.
    private static final class ChunkObservation {
        /**
         * firstSeenAtMs stays fixed for a continuous run while lastSeenAtMs is refreshed; a gap
         * over 2.5 seconds replaces the whole observation.
         */
        final long firstSeenAtMs;
        long lastSeenAtMs;

        ChunkObservation(long firstSeenAtMs, long lastSeenAtMs) {
            this.firstSeenAtMs = firstSeenAtMs;
            this.lastSeenAtMs = lastSeenAtMs;
        }
    }
}
