/*
 * Tracks coin gains and losses and first openings of loot containers on the client, and reports
 * them as mastery events through EphemeralActivityTracker. Callers feed it clicks, block
 * interactions and inventory, slot and pickup packets. Each packet observation projects the coin
 * totals of the active handler and folds them into one pending transition that keeps the
 * per-denomination peak. The tick hook settles that transition after a quiet gap and reports peak
 * minus current as removed coins, less any credits already reported from ground items.
 * Interactions arm pending container records that the tick confirms once a new handler appears.
 * All shared state is static and guarded by the class monitor.
 */
package net.velneza.client.mastery;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.HexFormat;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicBoolean;

import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientEntityEvents;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents;
import net.velneza.client.debug.CobblemonScreenSafety;
import net.velneza.client.debug.MasteryHookGuard;
import net.velneza.client.quest.EphemeralActivityTracker;
import net.velneza.client.session.SessionManager;
import net.velneza.util.VelneZaTime;
import net.minecraft.class_1263;
import net.minecraft.class_1297;
import net.minecraft.class_1542;
import net.minecraft.class_1703;
import net.minecraft.class_1713;
import net.minecraft.class_1735;
import net.minecraft.class_1799;
import net.minecraft.class_2248;
import net.minecraft.class_2338;
import net.minecraft.class_2586;
import net.minecraft.class_2649;
import net.minecraft.class_2653;
import net.minecraft.class_2680;
import net.minecraft.class_2775;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_3965;
import net.minecraft.class_6862;
import net.minecraft.class_746;
import net.minecraft.class_7923;
import net.minecraft.class_7924;

public final class MasteryExplorerLootTracker {
    /**
     * Snapshot of a coin item entity kept in GROUND. The tick refreshes counts and distance while
     * the entity is loaded, so onEntityUnload can report it without a pickup packet.
     */
    private static final class TrackedGroundCoin {
        final int entityId;
        final UUID uuid;
        CoinCounts counts;
        /**
         * Squared distance to the player. It starts at Double.MAX_VALUE when no player exists at
         * load, which blocks the unload fallback until a tick refreshes it.
         */
        double lastDistanceSquared;
        TrackedGroundCoin(int id, UUID uuid, CoinCounts counts, double distance) { this.entityId = id; this.uuid = uuid; this.counts = counts; this.lastDistanceSquared = distance; }
    }

    /**
     * One settling coin transition per handler. peak only grows, lastSignalAt moves with every new
     * signal, and sequence is a random UUID that makes each transition's source key distinct.
     */
    private static final class PendingSlotTransition {
        final class_1703 handler; CoinCounts peak; long lastSignalAt; final String sequence;
        PendingSlotTransition(class_1703 handler, CoinCounts peak, long at, String sequence) { this.handler = handler; this.peak = peak; this.lastSignalAt = at; this.sequence = sequence; }
    }

    /**
     * Armed by any container-like interaction. It records the handler active at click time so the
     * tick can spot when a different one opens, until expiresAt.
     */
    private record PendingCoinContainer(String blockId, class_1703 previousHandler, long expiresAt) {}

    /**
     * Armed only for unopened Lootr containers or gilded chests in a dungeon. It becomes a
     * container event once a new handler opens before expiresAt.
     */
    private record PendingContainer(class_2338 pos, String blockId, String kind, String infoUuid,
                                    class_1703 previousHandler, long armedAt, long expiresAt) {}
    /**
     * Immutable coin tally per denomination. Every arithmetic method returns a new instance.
     */
    record CoinCounts(int bronze, int silver, int gold) {
        static final CoinCounts ZERO = new CoinCounts(0, 0, 0);
        CoinCounts plus(CoinCounts o) { return new CoinCounts(bronze + o.bronze, silver + o.silver, gold + o.gold); }
        /**
         * Subtracts per denomination with a floor of zero, so taking 5 from 3 bronze yields 0,
         * never -2.
         */
        CoinCounts minus(CoinCounts o) { return new CoinCounts(Math.max(0, bronze - o.bronze), Math.max(0, silver - o.silver), Math.max(0, gold - o.gold)); }
        CoinCounts max(CoinCounts o) { return new CoinCounts(Math.max(bronze, o.bronze), Math.max(silver, o.silver), Math.max(gold, o.gold)); }
        /**
         * Same floored subtraction as minus. verifiedRemoval uses it to turn peak and current into
         * removed coins.
         */
        CoinCounts positiveDifference(CoinCounts o) { return new CoinCounts(Math.max(0, bronze - o.bronze), Math.max(0, silver - o.silver), Math.max(0, gold - o.gold)); }
        /**
         * True only when no denomination is positive.
         */
        boolean empty() { return bronze <= 0 && silver <= 0 && gold <= 0; }
        int totalCount() { return bronze + silver + gold; }
        /**
         * Weighted value: a silver is 100 credits and a gold is 10,000. For example, (3, 2, 1)
         * gives 3 + 200 + 10,000 = 10,203.
         */
        long credits() { return bronze + silver * 100L + gold * 10_000L; }
        /**
         * Keeps at most count coins, taking gold first, then silver, then bronze. For example, (5,
         * 3, 2).limit(4) takes 2 gold, then 2 silver, then 0 bronze, giving (0, 2, 2).
         */
        CoinCounts limit(int count) { int left = count; int g = Math.min(gold, left); left -= g; int s = Math.min(silver, left); left -= s; int b = Math.min(bronze, left); return new CoinCounts(b, s, g); }
        void addJson(JsonArray array) { add(array, BRONZE, bronze); add(array, SILVER, silver); add(array, GOLD, gold); }
        /**
         * Writes one item_id/quantity row per denomination. Zero or negative counts are skipped,
         * so the array may be empty.
         */
        private static void add(JsonArray array, class_2960 id, int count) { if (count <= 0) return; JsonObject row = new JsonObject(); row.addProperty("item_id", id.toString()); row.addProperty("quantity", count); array.add(row); }
    }

    private static final class_2960 BRONZE = class_2960.method_60655("cobblemon", "bronze_coin");
    private static final class_2960 SILVER = class_2960.method_60655("cobblemon", "silver_coin");
    private static final class_2960 GOLD = class_2960.method_60655("cobblemon", "gold_coin");
    private static final class_2960 GILDED = class_2960.method_60655("cobblemon", "gilded_chest");
    /**
     * Lootr block ids matched by exact string. LOOTR_CONTAINERS is checked as an alternative in
     * observeInteract.
     */
    private static final Set<String> LOOTR_BLOCKS = Set.of(
            "lootr:lootr_chest",
            "lootr:lootr_trapped_chest",
            "lootr:lootr_barrel",
            "lootr:lootr_inventory",
            "lootr:lootr_shulker"
    );
    private static final class_6862<class_2248> LOOTR_CONTAINERS =
            class_6862.method_40092(class_7924.field_41254, class_2960.method_60655("lootr", "containers"));
    /**
     * A pending slot transition is settled only after this long with no new signal for its
     * handler.
     */
    private static final long SLOT_QUIET_MS = 350L;
    /**
     * Lifetime of both pending container records after an interaction.
     */
    private static final long OPEN_TTL_MS = 10_000L;
    /**
     * Window after a ground report during which settled slot removals are offset by
     * groundSuppressionCredits.
     */
    private static final long GROUND_SUPPRESSION_MS = 2_000L;

    private static final AtomicBoolean INITIALIZED = new AtomicBoolean();
    /**
     * Tracked coin items keyed by entity id. It is filled on load, drained on unload and cleared
     * on scope change or reset.
     */
    private static final Map<Integer, TrackedGroundCoin> GROUND = new HashMap<>();
    /**
     * Entity ids for which a pickup packet arrived. onEntityUnload removes the id and skips the
     * fallback report for it.
     */
    private static final Set<Integer> PICKUP_CONFIRMED = new HashSet<>();
    /**
     * Gilded chest positions already reported in the current scope. Adding a position is the
     * dedupe test.
     */
    private static final Set<class_2338> DUNGEON_OPENED = new HashSet<>();
    private static PendingSlotTransition slotTransition;
    private static PendingContainer container;
    private static PendingCoinContainer coinContainer;
    /**
     * Handler promoted from coinContainer by the tick. A transition on this handler is reported as
     * CONTAINER with openedCoinBlockId.
     */
    private static class_1703 openedCoinHandler;
    private static String openedCoinBlockId = "";
    /**
     * Monotonic deadline. While now is at or before it, verifiedRemoval returns zero.
     */
    private static long manualDropUntilMs;
    private static long groundSuppressionUntilMs;
    /**
     * Credits still to be offset against slot removals. They reset to zero once
     * groundSuppressionUntilMs passes.
     */
    private static long groundSuppressionCredits;
    private static String worldScope = "";
    /**
     * Replaced with a hash of the scope and a random UUID on each scope change. This makes dungeon
     * chest keys differ per visit.
     */
    private static String dungeonSessionKey = UUID.randomUUID().toString();
    private static String lastOpenedBlockId = "";
    private static long lastOpenedAtMs;

    private MasteryExplorerLootTracker() {}

    /**
     * Registers the tick, entity load/unload and disconnect hooks. compareAndSet makes every call
     * after the first a no-op, so the hooks are never registered twice.
     */
    public static void initialize() {
        if (!INITIALIZED.compareAndSet(false, true)) return;
        ClientTickEvents.END_CLIENT_TICK.register(client -> MasteryHookGuard.run("explorer_tick", () -> tick(client)));
        ClientEntityEvents.ENTITY_LOAD.register((entity, world) -> onEntityLoad(entity));
        ClientEntityEvents.ENTITY_UNLOAD.register((entity, world) -> onEntityUnload(entity));
        ClientPlayConnectionEvents.DISCONNECT.register((handler, client) -> reset());
    }

    /**
     * Runs before a container click. It opens a 750 ms window in which coin losses are not
     * reported, for action field_7795, or field_7790 with a negative slot id. Pokemon storage and
     * cooking pot handlers are ignored.
     */
    public static synchronized void beforeClick(int syncId, int slotId, class_1713 actionType) {
        class_310 client = class_310.method_1551();
        if (client.field_1724 != null && (CobblemonScreenSafety.isPokemonStorageHandler(client.field_1724.field_7512)
                || CobblemonScreenSafety.isCookingPotHandler(client.field_1724.field_7512))) return;
        if (actionType == class_1713.field_7795
                || (actionType == class_1713.field_7790 && slotId < 0)) {
            manualDropUntilMs = VelneZaTime.monotonicMillis() + 750L;
        }
    }
    /**
     * Called for a block interaction. It may arm coinContainer for coin tracking and,
     * independently, container for a loot-container event. Both capture the currently active
     * handler as the one to compare against.
     */
    public static synchronized void observeInteract(class_746 player, class_3965 hit) {
        class_310 client = class_310.method_1551();
        if (player == null || client.field_1687 == null || hit == null) return;
        class_2338 pos = hit.method_17777().method_10062();
        class_2680 state = client.field_1687.method_8320(pos);
        String blockId = class_7923.field_41175.method_10221(state.method_26204()).toString();
        // A cooking pot clears all coin-container state and pending transitions, and nothing is
        // armed.
        if (CobblemonScreenSafety.isCookingPotBlockId(blockId)) {
            coinContainer = null;
            openedCoinHandler = null;
            openedCoinBlockId = "";
            slotTransition = null;
            return;
        }
        boolean lootr = LOOTR_BLOCKS.contains(blockId) || state.method_26164(LOOTR_CONTAINERS);
        // Gilded chests count only while inDungeon reports a dungeon instance.
        boolean dungeon = GILDED.toString().equals(blockId) && inDungeon();
        class_2586 blockEntity = client.field_1687.method_8321(pos);
        // Any block whose entity implements class_1263, or whose id looks like a container, arms
        // coin tracking, even if it is neither Lootr nor dungeon.
        if (blockEntity instanceof class_1263 || isLikelyContainerBlock(blockId)) {
            coinContainer = new PendingCoinContainer(blockId,
                    client.field_1724.field_7512, VelneZaTime.monotonicMillis() + OPEN_TTL_MS);
        }
        if (!lootr && !dungeon) return;
        // A dungeon chest already reported in this scope is not re-armed.
        if (dungeon && DUNGEON_OPENED.contains(pos)) return;
        Optional<Boolean> opened = lootr ? lootrOpenedForPlayer(blockEntity, player.method_5667())
                : Optional.of(false);
        // For Lootr, an unknown opened state (empty Optional) or an already-opened container skips
        // arming. Only containers known to be unopened get through.
        if (lootr && (opened.isEmpty() || opened.get())) return;
        String infoUuid = lootrInfoUuid(blockEntity);
        container = new PendingContainer(pos, blockId,
                lootr ? "lootr" : "dungeon_chest", infoUuid, client.field_1724.field_7512,
                VelneZaTime.monotonicMillis(), VelneZaTime.monotonicMillis() + OPEN_TTL_MS);
    }

    /**
     * Handles a full contents packet for the active handler. The packet's sync id must match the
     * handler's, and both handler and packet size must pass the safety checks.
     */
    public static synchronized void observeInventoryPacket(class_2649 packet) {
        class_310 client = class_310.method_1551();
        if (client.field_1724 == null || packet == null) return;
        class_1703 handler = client.field_1724.field_7512;
        if (handler == null || packet.method_11440() != handler.field_7763 || !safeHandler(handler) ||
                !CobblemonScreenSafety.sizeAllowed(packet.method_11441().size())) return;
        boolean armed = shouldObserve(handler);
        // Coins in the packet's stacks or in method_37437 force observation even when the handler
        // is not armed.
        boolean containsCoin = packet.method_11441().stream().anyMatch(stack -> !stackCounts(stack).empty())
                || !stackCounts(packet.method_37437()).empty();
        if (!armed && !containsCoin) return;
        // Projected totals come straight from the packet's stacks plus the method_37437 stack,
        // replacing the handler's current view.
        CoinCounts projected = counts(packet.method_11441(), packet.method_37437());
        schedule(handler, projected);
    }

    /**
     * Handles a single-slot packet by computing how the handler's coin total would change. Sync -1
     * replaces the handler's method_34255 stack, sync -2 a player inventory slot, and a matching
     * sync id a handler slot.
     */
    public static synchronized void observeSlotPacket(class_2653 packet) {
        class_310 client = class_310.method_1551();
        if (client.field_1724 == null || packet == null) return;
        class_1703 handler = client.field_1724.field_7512;
        if (handler == null) return;
        if (!safeHandler(handler)) return;
        int sync = packet.method_11452();
        if (sync != handler.field_7763 && sync != -2 && sync != -1) return;
        class_1799 previous = class_1799.field_8037;
        if (sync == -1) previous = handler.method_34255();
        else if (sync == -2) {
            int inventorySlot = packet.method_11450();
            // An out-of-range index drops the packet instead of risking an index error. The same
            // applies to handler slots below.
            if (inventorySlot < 0 || inventorySlot >= client.field_1724.method_31548().method_5439()) return;
            previous = client.field_1724.method_31548().method_5438(inventorySlot);
        } else {
            if (packet.method_11450() < 0 || packet.method_11450() >= handler.field_7761.size()) return;
            previous = handler.method_7611(packet.method_11450()).method_7677();
        }
        CoinCounts before = stackCounts(previous);
        CoinCounts after = stackCounts(packet.method_11449());
        // With nothing armed and no coins on either side, the change cannot affect coin totals.
        if (!shouldObserve(handler) && before.empty() && after.empty()) return;
        // For example, a handler holding 10 bronze whose slot changes from 4 bronze to empty
        // projects 10 − 4 + 0 = 6 bronze.
        CoinCounts projected = currentCounts(handler).minus(before).plus(after);
        schedule(handler, projected);
    }

    /**
     * Reports coins picked up by the local player straight from a pickup packet, using the item
     * entity still in the world.
     */
    public static synchronized void observePickupPacket(class_2775 packet) {
        class_310 client = class_310.method_1551();
        if (client.field_1724 == null || client.field_1687 == null || packet == null) return;
        // Recorded before the collector check, so an item picked up by anyone skips the unload
        // fallback.
        PICKUP_CONFIRMED.add(packet.method_11915());
        if (packet.method_11912() != client.field_1724.method_5628()) return;
        class_1297 entity = client.field_1687.method_8469(packet.method_11915());
        if (!(entity instanceof class_1542 item)) return;
        CoinCounts available = stackCounts(item.method_6983());
        if (available.empty()) return;
        // The reported amount is capped by both the packet's count and the coins in the stack.
        // limit then chooses which denominations those are.
        int amount = Math.min(packet.method_11913(), available.totalCount());
        if (amount <= 0) return;
        CoinCounts collected = available.limit(amount);
        // The key depends only on owner, scope and item UUID, so the same item entity yields the
        // same key.
        reportCoins("GROUND", collected, sha256("ground|" + owner() + "|" + scope(client) + "|" + item.method_5845()),
                0, 0, "", item.method_5845(), true, false);
        // Credits reported here offset slot removals settled in the next 2 seconds.
        groundSuppressionCredits += collected.credits();
        groundSuppressionUntilMs = VelneZaTime.monotonicMillis() + GROUND_SUPPRESSION_MS;
    }

    /**
     * Tick driver. It resets on missing client state, tracks scope changes, promotes
     * coinContainer, refreshes ground items, settles a quiet slot transition and confirms a
     * pending loot container, in that order.
     */
    private static synchronized void tick(class_310 client) {
        if (client == null || client.field_1724 == null || client.field_1687 == null) {
            reset();
            return;
        }
        // A Pokemon storage handler clears coin state and ends the tick early, so no transition
        // settles and no container is confirmed on that tick.
        if (CobblemonScreenSafety.isPokemonStorageHandler(client.field_1724.field_7512)) {
            slotTransition = null;
            openedCoinHandler = null;
            openedCoinBlockId = "";
            coinContainer = null;
            return;
        }
        // A cooking pot clears the same state but, unlike storage, lets the tick continue.
        if (CobblemonScreenSafety.isCookingPotHandler(client.field_1724.field_7512)) {
            slotTransition = null;
            openedCoinHandler = null;
            openedCoinBlockId = "";
            coinContainer = null;
        }
        // scope includes the world object's identity hash, so a new world object counts as a
        // change even on the same server and dimension. After reset, worldScope is empty and never
        // equals a scope, so the first tick always takes this branch.
        String next = scope(client);
        if (!next.equals(worldScope)) {
            worldScope = next;
            DUNGEON_OPENED.clear();
            dungeonSessionKey = sha256(next + "|" + UUID.randomUUID());
            container = null;
            coinContainer = null;
            openedCoinHandler = null;
            openedCoinBlockId = "";
            slotTransition = null;
            GROUND.clear();
            PICKUP_CONFIRMED.clear();
        }
        long now = VelneZaTime.monotonicMillis();
        if (coinContainer != null) {
            if (now > coinContainer.expiresAt) {
                coinContainer = null;
            } else if (client.field_1724.field_7512 != coinContainer.previousHandler
                    && client.field_1724.field_7512 != client.field_1724.field_7498) {
                openedCoinHandler = client.field_1724.field_7512;
                openedCoinBlockId = coinContainer.blockId;
                coinContainer = null;
            }
        }

        // Refresh distance and coin counts of tracked ground items while they are still loaded.
        for (TrackedGroundCoin tracked : GROUND.values()) {
            class_1297 entity = client.field_1687.method_8469(tracked.entityId);
            if (entity instanceof class_1542 item) {
                tracked.lastDistanceSquared = item.method_5858(client.field_1724);
                CoinCounts latest = stackCounts(item.method_6983());
                // Only non-empty counts are stored, so a stack that empties before unload still
                // reports its last coins.
                if (!latest.empty()) tracked.counts = latest;
            }
        }
        // Settles only after SLOT_QUIET_MS with no new signal. A transition whose handler is no
        // longer active is dropped without a report.
        if (slotTransition != null && now - slotTransition.lastSignalAt >= SLOT_QUIET_MS) {
            PendingSlotTransition pending = slotTransition;
            slotTransition = null;
            if (client.field_1724.field_7512 == pending.handler) {
                CoinCounts current = currentCounts(pending.handler);
                // For example, a peak of 10 bronze and a current count of 6 bronze give 4 bronze
                // removed.
                CoinCounts removed = verifiedRemoval(pending.peak, current, true, now <= manualDropUntilMs);
                if (!removed.empty()) {
                    // Ground-reported credits are subtracted first, so the same coins are not
                    // reported twice.
                    removed = suppressGroundDuplicate(removed, now);
                    if (!removed.empty()) {
                        boolean playerOnly = pending.handler == client.field_1724.field_7498;
                        // The pending loot container's block id wins. Otherwise the id from the
                        // promoted coin handler is used. Removals on any other non-player handler
                        // have an empty id and are not reported.
                        String blockId = container != null ? container.blockId : pending.handler == openedCoinHandler ? openedCoinBlockId : "";
                        if (playerOnly || !blockId.isBlank()) {
                            reportCoins(playerOnly ? "PLAYER_INVENTORY" : "CONTAINER", removed,
                                    sha256("slots|" + owner() + "|" + worldScope + "|" + pending.handler.field_7763
                                    + "|" + pending.sequence), pending.peak.totalCount(), current.totalCount(),
                                    blockId, "", false, false);
                        }
                    }
                }
            }
        }
        if (container != null) {
            PendingContainer pending = container;
            if (now > pending.expiresAt) {
                container = null;
            } else if (client.field_1724.field_7512 != pending.previousHandler
                    && client.field_1724.field_7512 != client.field_1724.field_7498) {
                // A Lootr container is confirmed only once it reads as opened. Until then it is
                // retried each tick until expiry.
                if ("lootr".equals(pending.kind)) {
                    Optional<Boolean> after = lootrOpenedForPlayer(
                            client.field_1687.method_8321(pending.pos), client.field_1724.method_5667());
                    if (after.orElse(false)) {
                        rememberOpened(pending);
                        reportContainer(pending, true);
                        container = null;
                    }
                } else if (inDungeon() && DUNGEON_OPENED.add(pending.pos)) {
                    rememberOpened(pending);
                    reportContainer(pending, true);
                    container = null;
                }
            }
        }
    }

    /**
     * Builds and sends the container event. Only openedAfter varies, and the tick always passes
     * true.
     */
    private static void reportContainer(PendingContainer pending, boolean openedAfter) {
        class_310 client = class_310.method_1551();
        // The Lootr key uses stableLocationScope and the info UUID, or the position when that is
        // blank, so it is stable across reconnects. The dungeon key is tied to dungeonSessionKey
        // and changes per scope.
        String sourceKey = "lootr".equals(pending.kind)
                ? sha256(owner() + "|LOOTR|" + stableLocationScope(client) + "|"
                    + (pending.infoUuid.isBlank() ? pending.pos.method_23854() : pending.infoUuid))
                : sha256(owner() + "|DUNGEON|" + dungeonSessionKey + "|" + pending.pos.method_23854());
        JsonObject metadata = new JsonObject();
        metadata.addProperty("kind", pending.kind);
        metadata.addProperty("source_key", sourceKey);
        metadata.addProperty("block_id", pending.blockId);
        metadata.addProperty("block_container", true);
        metadata.addProperty("screen_open_confirmed", true);
        metadata.addProperty("opened_before", false);
        metadata.addProperty("opened_after", openedAfter);
        metadata.addProperty("minecart", false);
        metadata.addProperty("lootr_info_uuid", pending.infoUuid);
        metadata.addProperty("first_in_session", true);
        metadata.addProperty("dungeon_session_key", dungeonSessionKey);
        JsonObject position = new JsonObject();
        position.addProperty("x", pending.pos.method_10263());
        position.addProperty("y", pending.pos.method_10264());
        position.addProperty("z", pending.pos.method_10260());
        metadata.add("position", position);
        // A SHA-256 hex key is 64 characters, so the first 32 always exist.
        String eventId = "explorer-container-" + sourceKey.substring(0, 32);
        EphemeralActivityTracker.reportMasteryEvent("mastery_explorer_container", eventId, metadata);
    }

    private static void rememberOpened(PendingContainer pending) {
        lastOpenedBlockId = pending.blockId;
        lastOpenedAtMs = VelneZaTime.monotonicMillis();
    }

    /**
     * Merges a projection into the pending transition. The same handler raises the peak and
     * restarts the quiet timer. A different handler replaces the pending transition without
     * reporting it.
     */
    private static void schedule(class_1703 handler, CoinCounts projected) {
        if (!safeHandler(handler)) return;
        long now = VelneZaTime.monotonicMillis();
        if (slotTransition != null && slotTransition.handler == handler) {
            slotTransition.peak = slotTransition.peak.max(projected);
            slotTransition.lastSignalAt = now;
        } else {
            slotTransition = new PendingSlotTransition(handler, currentCounts(handler).max(projected),
                    now, UUID.randomUUID().toString());
        }
    }

    /**
     * Removes up to groundSuppressionCredits worth of coins from removed and consumes the pool. An
     * expired window zeroes the pool and returns removed unchanged.
     */
    private static CoinCounts suppressGroundDuplicate(CoinCounts removed, long now) {
        if (now > groundSuppressionUntilMs) {
            groundSuppressionCredits = 0L;
            return removed;
        }
        long credits = removed.credits();
        if (groundSuppressionCredits <= 0L || credits <= 0L) return removed;
        if (groundSuppressionCredits >= credits) {
            groundSuppressionCredits -= credits;
            return CoinCounts.ZERO;
        }
        // Partial offset uses bronze first, then silver, then gold. For example, a pool of 150
        // against (120, 2, 0) takes 120 bronze, leaving 30, which covers no silver, so (0, 2, 0)
        // remains.
        long pool = groundSuppressionCredits;
        groundSuppressionCredits = 0L;
        int b = (int) Math.min(removed.bronze(), pool); pool -= b;
        int s = (int) Math.min(removed.silver(), pool / 100L); pool -= s * 100L;
        int g = (int) Math.min(removed.gold(), pool / 10_000L);
        return removed.minus(new CoinCounts(b, s, g));
    }

    /**
     * Splits a report into chunks of at most 4096 coins, each sent as its own event. The chunk
     * count is the ceiling of total / 4096. For example, 10,000 coins give (10,000 + 4095) / 4096
     * = 3 chunks of 4096, 4096 and 1808.
     */
    private static void reportCoins(String source, CoinCounts removed, String sourceKey,
                                    int before, int after, String blockId, String entityUuid,
                                    boolean pickup, boolean fallback) {
        if (removed.empty()) return;
        CoinCounts remaining = removed;
        int chunkIndex = 0;
        int transitionTotal = removed.totalCount();
        while (!remaining.empty()) {
            CoinCounts chunk = remaining.limit(4096);
            remaining = remaining.minus(chunk);
            // A single-chunk report keeps the caller's key. Multi-chunk reports derive one per
            // chunk so their event ids differ.
            String chunkKey = chunkIndex == 0 && remaining.empty()
                    ? sourceKey
                    : sha256(sourceKey + "|chunk|" + chunkIndex);
            reportCoinChunk(source, chunk, chunkKey, before, after, transitionTotal,
                    chunkIndex, (transitionTotal + 4095) / 4096, blockId, entityUuid,
                    pickup, fallback);
            chunkIndex++;
        }
    }

    /**
     * Sends one coin chunk. Only GROUND reports are marked as not from the same sync id.
     */
    private static void reportCoinChunk(String source, CoinCounts removed, String sourceKey,
                                        int before, int after, int transitionTotal,
                                        int chunkIndex, int chunkCount, String blockId,
                                        String entityUuid, boolean pickup, boolean fallback) {
        JsonObject metadata = new JsonObject();
        metadata.addProperty("source", source);
        metadata.addProperty("source_key", sourceKey);
        metadata.addProperty("removed_quantity", removed.totalCount());
        metadata.addProperty("transition_removed_total", transitionTotal);
        metadata.addProperty("chunk_index", chunkIndex);
        metadata.addProperty("chunk_count", chunkCount);
        metadata.addProperty("before_total", before);
        metadata.addProperty("after_total", after);
        metadata.addProperty("same_sync_id", !"GROUND".equals(source));
        metadata.addProperty("handler_changed", false);
        metadata.addProperty("transition_confirmed", true);
        metadata.addProperty("block_id", blockId);
        metadata.addProperty("entity_uuid", entityUuid.replace("-", ""));
        metadata.addProperty("pickup_packet_confirmed", pickup);
        metadata.addProperty("proximity_unload_confirmed", fallback);
        JsonArray coins = new JsonArray();
        removed.addJson(coins);
        metadata.add("coins", coins);
        EphemeralActivityTracker.reportMasteryEvent("mastery_explorer_coins", "explorer-coins-" + sourceKey.substring(0, 32), metadata);
    }

    /**
     * Starts tracking coin items as they load. Non-coin items are ignored. The count and distance
     * are read before taking the lock.
     */
    private static void onEntityLoad(class_1297 entity) {
        if (!(entity instanceof class_1542 item)) return;
        CoinCounts coins = stackCounts(item.method_6983());
        if (coins.empty()) return;
        class_310 client = class_310.method_1551();
        double distance = client.field_1724 == null ? Double.MAX_VALUE : item.method_5858(client.field_1724);
        synchronized (MasteryExplorerLootTracker.class) {
            GROUND.put(item.method_5628(), new TrackedGroundCoin(
                    item.method_5628(), item.method_5667(), coins, distance));
        }
    }

    /**
     * On unload without a pickup packet, reports a tracked item only if the player exists, the
     * session context is ready, the last squared distance is at most 5.0625, and the removal
     * reason text contains DISCARDED or KILLED.
     */
    private static void onEntityUnload(class_1297 entity) {
        if (!(entity instanceof class_1542)) return;
        synchronized (MasteryExplorerLootTracker.class) {
            TrackedGroundCoin tracked = GROUND.remove(entity.method_5628());
            if (tracked == null) return;
            if (PICKUP_CONFIRMED.remove(entity.method_5628())) return;
            // Without a pickup packet, only nearby items that were discarded or killed are reported.
            class_310 client = class_310.method_1551();
            String reason = String.valueOf(entity.method_35049()).toUpperCase(Locale.ROOT);
            if (client.field_1724 == null || !SessionManager.isContextReady()
                    || tracked.lastDistanceSquared > 5.0625D
                    || (!reason.contains("DISCARDED") && !reason.contains("KILLED"))) return;
            // Uses a different prefix from the pickup key, so fallback and pickup events for one
            // item get different keys.
            String key = sha256("ground-fallback|" + owner() + "|" + worldScope + "|" + tracked.uuid);
            reportCoins("GROUND", tracked.counts, key, 0, 0, "", tracked.uuid.toString(), false, true);
            groundSuppressionCredits += tracked.counts.credits();
            groundSuppressionUntilMs = VelneZaTime.monotonicMillis() + GROUND_SUPPRESSION_MS;
        }
    }

    /**
     * A handler is usable only if it is non-null, is neither Pokemon storage nor a cooking pot,
     * and has an allowed slot count.
     */
    private static boolean safeHandler(class_1703 handler) {
        return handler != null && !CobblemonScreenSafety.isPokemonStorageHandler(handler)
                && !CobblemonScreenSafety.isCookingPotHandler(handler)
                && CobblemonScreenSafety.sizeAllowed(handler.field_7761.size());
    }

    /**
     * True for field_7498, the promoted coin handler, any handler while coinContainer is armed, or
     * the handler of the pending transition.
     */
    private static boolean shouldObserve(class_1703 handler) {
        class_310 client = class_310.method_1551();
        return client.field_1724 != null && (handler == client.field_1724.field_7498
                || handler == openedCoinHandler
                || coinContainer != null
                || (slotTransition != null && slotTransition.handler == handler));
    }

    /**
     * Totals coins over every slot plus the method_34255 stack. An unusable handler counts as
     * zero.
     */
    private static CoinCounts currentCounts(class_1703 handler) {
        if (!safeHandler(handler)) return CoinCounts.ZERO;
        List<class_1799> stacks = new ArrayList<>(handler.field_7761.size());
        for (class_1735 slot : handler.field_7761) stacks.add(slot.method_7677());
        return counts(stacks, handler.method_34255());
    }

    /**
     * Returns peak minus current only for the same handler outside a manual-drop window. Otherwise
     * it returns zero.
     */
    static CoinCounts verifiedRemoval(CoinCounts peak, CoinCounts current,
                                      boolean sameHandler, boolean manualDrop) {
        return sameHandler && !manualDrop && peak != null && current != null
                ? peak.positiveDifference(current)
                : CoinCounts.ZERO;
    }

    /**
     * A null list or a disallowed size yields zero, as does the empty cursor.
     */
    private static CoinCounts counts(List<class_1799> stacks, class_1799 cursor) {
        if (stacks == null || !CobblemonScreenSafety.sizeAllowed(stacks.size())) return CoinCounts.ZERO;
        CoinCounts result = CoinCounts.ZERO;
        for (class_1799 stack : stacks) result = result.plus(stackCounts(stack));
        return result.plus(stackCounts(cursor));
    }

    /**
     * Only the three coin ids count. Any other item, an empty stack or a null stack gives zero.
     */
    private static CoinCounts stackCounts(class_1799 stack) {
        if (stack == null || stack.method_7960()) return CoinCounts.ZERO;
        class_2960 id = class_7923.field_41178.method_10221(stack.method_7909());
        int count = Math.max(0, stack.method_7947());
        return id.equals(BRONZE) ? new CoinCounts(count, 0, 0)
                : id.equals(SILVER) ? new CoinCounts(0, count, 0)
                    : id.equals(GOLD) ? new CoinCounts(0, 0, count) : CoinCounts.ZERO;
    }

    /**
     * Queries the Lootr block entity by reflection: first hasClientOpened(UUID), then
     * isClientOpened(). Empty means neither returned a Boolean or the call threw.
     */
    static Optional<Boolean> lootrOpenedForPlayer(Object entity, UUID playerUuid) {
        if (entity == null || playerUuid == null) return Optional.empty();
        try {
            Object value = entity.getClass().getMethod("hasClientOpened", UUID.class)
                    .invoke(entity, playerUuid);
            if (value instanceof Boolean bool) return Optional.of(bool);
        } catch (Throwable ignored) { }
        try {
            Object value = entity.getClass().getMethod("isClientOpened").invoke(entity);
            if (value instanceof Boolean bool) return Optional.of(bool);
        } catch (Throwable ignored) { }
        return Optional.empty();
    }

    /**
     * Reflective getInfoUUID, without dashes. Any failure or non-UUID result gives an empty
     * string.
     */
    private static String lootrInfoUuid(class_2586 entity) {
        if (entity == null) return "";
        try {
            Object value = entity.getClass().getMethod("getInfoUUID").invoke(entity);
            return value instanceof UUID uuid ? uuid.toString().replace("-", "") : "";
        } catch (Throwable ignored) {
            return "";
        }
    }

    /**
     * Matches "dungeon" or "donjon" anywhere in the lowercased instance type and name, and only
     * when the session context is ready.
     */
    private static boolean inDungeon() {
        String raw = (SessionManager.getCurrentInstanceType() + " "
                + SessionManager.getCurrentInstanceName()).toLowerCase(Locale.ROOT);
        return SessionManager.isContextReady() && (raw.contains("dungeon") || raw.contains("donjon"));
    }

    /**
     * Prefers the authenticated UUID, then falls back to the player's method_5845, and returns an
     * empty string if neither exists. The result is normalised without dashes and in lowercase.
     */
    private static String owner() {
        String value = SessionManager.getAuthenticatedPlayerUuid();
        class_310 client = class_310.method_1551();
        if (value == null || value.isBlank()) value = client.field_1724 == null ? "" : client.field_1724.method_5845();
        return value.replace("-", "").toLowerCase(Locale.ROOT);
    }

    /**
     * Changes with server, world object, dimension and instance type, number and name. It drives
     * the tick's reset of per-scope state.
     */
    private static String scope(class_310 client) {
        String server = client.method_1558() == null ? "singleplayer" : client.method_1558().field_3761;
        String dimension = client.field_1687 == null ? "" : client.field_1687.method_27983().method_29177().toString();
        return server + "|" + System.identityHashCode(client.field_1687) + "|" + dimension
                + "|" + SessionManager.getCurrentInstanceType() + "|"
                + SessionManager.getCurrentInstanceNumber() + "|"
                + SessionManager.getCurrentInstanceName();
    }

    /**
     * Keeps only the server and dimension, so it survives world reloads and instance changes.
     */
    private static String stableLocationScope(class_310 client) {
        String server = client.method_1558() == null ? "singleplayer" : client.method_1558().field_3761;
        String dimension = client.field_1687 == null ? ""
                : client.field_1687.method_27983().method_29177().toString();
        return server.trim().toLowerCase(Locale.ROOT) + "|" + dimension;
    }

    /**
     * Substring match over the whole id, including the namespace. A null id becomes "null" and
     * matches nothing.
     */
    private static boolean isLikelyContainerBlock(String id) {
        String path = String.valueOf(id).toLowerCase(Locale.ROOT);
        return path.contains("chest") || path.contains("barrel") || path.contains("shulker")
                || path.contains("inventory") || path.contains("crate") || path.contains("vault");
    }
    private static String sha256(String value) {
        try { return HexFormat.of().formatHex(MessageDigest
                .getInstance("SHA-256").digest(value.getBytes(StandardCharsets.UTF_8))); }
        catch (Exception ignored) { return "0".repeat(64); }
    }

    /**
     * Runs on disconnect and whenever the tick finds no client, player or world. It clears all
     * tracking state and draws a fresh dungeon session key.
     */
    private static synchronized void reset() {
        GROUND.clear(); PICKUP_CONFIRMED.clear(); DUNGEON_OPENED.clear(); slotTransition = null;
        container = null; coinContainer = null; openedCoinHandler = null; openedCoinBlockId = "";
        lastOpenedAtMs = 0L;
        groundSuppressionCredits = 0L; groundSuppressionUntilMs = 0L; manualDropUntilMs = 0L;
        lastOpenedBlockId = ""; worldScope = ""; dungeonSessionKey = UUID.randomUUID().toString();
    }
}
