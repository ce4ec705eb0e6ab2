/*
 * Detects three kinds of local player activity on the client: fishing catches, dungeon loot, and
 * dungeon Pokémon defeats. A fishing catch is a Pokémon that appears near the player's Poké-rod
 * bobber, or an item that appears near a vanilla bobber or lands in the inventory. Dungeon loot
 * comes from interacted stands, and a defeat counts only for an unowned dungeon Pokémon the local
 * player hit shortly before. Entity load and unload events, attack and use callbacks, and the
 * end-of-tick handler update static maps and deques, each capped and trimmed oldest-first. Results
 * go out as JSON metadata through EphemeralActivityTracker.reportMasteryEvent, and normal dungeon
 * defeats also advance a batch of four, saved per player and server to a JSON file written
 * off-thread. initialize must run once, and transient state is cleared on disconnect, when the
 * player or world is absent, and, for dungeon state, when not in a dungeon.
 */
package net.velneza.client.mastery;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.security.MessageDigest;
import java.text.Normalizer;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.HexFormat;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientEntityEvents;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents;
import net.fabricmc.fabric.api.event.player.AttackEntityCallback;
import net.fabricmc.fabric.api.event.player.UseEntityCallback;
import net.velneza.client.quest.EphemeralActivityTracker;
import net.velneza.client.session.SessionManager;
import net.velneza.mixin.BossBarHudAccessor;
import net.velneza.util.HttpExecutor;
import net.velneza.util.VelneZaTime;
import net.minecraft.class_1269;
import net.minecraft.class_1297;
import net.minecraft.class_1304;
import net.minecraft.class_1309;
import net.minecraft.class_1531;
import net.minecraft.class_1536;
import net.minecraft.class_1542;
import net.minecraft.class_1661;
import net.minecraft.class_1792;
import net.minecraft.class_1799;
import net.minecraft.class_238;
import net.minecraft.class_243;
import net.minecraft.class_2561;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_345;
import net.minecraft.class_6862;
import net.minecraft.class_7923;
import net.minecraft.class_7924;

/**
 * Static-only tracker; every field and method is static and the private constructor keeps it from
 * being instantiated.
 */
public final class MasteryFishingDungeonTracker {
    /**
     * Upper bounds for the tracking collections; trimFirst or a removeFirst loop drops the oldest
     * entries once one of these sizes is exceeded.
     */
    private static final int MAX_BOBBERS = 16;
    private static final int MAX_PENDING_LOOT = 16;
    private static final int MAX_DUNGEON_POKEMON = 256;
    private static final int MAX_PENDING_FISHED_POKEMON = 64;
    private static final int MAX_LOCAL_DUNGEON_ATTACKS = 128;
    /**
     * How long a recently unloaded bobber, or a Pokémon waiting for a bobber, stays eligible for
     * fishing correlation.
     */
    private static final long FISH_CORRELATION_MS = 5_000L;
    /**
     * A defeat is credited only if the local player's last recorded hit on that entity is at most
     * this old; also used to prune LOCAL_DUNGEON_ATTACKS and by recentlyAttacked.
     */
    private static final long DUNGEON_KILL_ATTRIBUTION_MS = 2_500L;
    /**
     * Delay before a boss-bar alpha's defeat is reported, so that a final boss message arriving
     * meanwhile can withdraw it.
     */
    private static final long BOSS_BAR_ALPHA_SETTLE_MS = 4_000L;
    /**
     * Length of the window opened by a final boss message; boss-bar alpha defeats inside it are
     * dropped, and the same span is handed to finalBossCandidate.
     */
    private static final long FINAL_BOSS_MESSAGE_CORRELATION_MS = 4_000L;
    /**
     * Item tag under the cobblemon "poke_balls" id; displayedBallId checks a stand's equipment
     * against it.
     */
    private static final class_6862<class_1792> POKE_BALLS = class_6862.method_40092(class_7924.field_41197,
            class_2960.method_60655("cobblemon", "poke_balls"));

    /**
     * Live bobbers keyed by entity UUID; insertion order lets trimFirst drop the oldest.
     */
    private static final Map<UUID, BobberState> BOBBERS = new LinkedHashMap<>();
    /**
     * Bobbers that unloaded while ours and unreported, kept until FISH_CORRELATION_MS after unload
     * so a late catch can still be matched.
     */
    private static final ArrayDeque<RecentBobber> RECENT_BOBBERS = new ArrayDeque<>();
    /**
     * Loot interactions keyed by stand UUID, waiting for the stand to vanish so the reward can be
     * measured.
     */
    private static final Map<UUID, PendingLoot> PENDING_LOOT = new LinkedHashMap<>();
    /**
     * Unowned Pokémon that loaded in a fishing context without a bobber match, retried each tick
     * until their deadline.
     */
    private static final Map<UUID, PendingFishedPokemon> PENDING_FISHED_POKEMON = new LinkedHashMap<>();
    /**
     * Unowned Pokémon seen in the current dungeon, keyed by entity UUID, with their last health
     * and alpha/boss evidence.
     */
    private static final Map<UUID, DungeonPokemon> DUNGEON_POKEMON = new LinkedHashMap<>();
    /**
     * Latest local hit per entity UUID; an entry is consumed when a defeat is handled and pruned
     * once older than the attribution window.
     */
    private static final Map<UUID, LocalDungeonAttack> LOCAL_DUNGEON_ATTACKS = new LinkedHashMap<>();
    /**
     * Boss-bar alpha defeats held until their settle time; capped at eight, oldest dropped first.
     */
    private static final ArrayDeque<PendingDungeonDefeat> PENDING_DUNGEON_DEFEATS = new ArrayDeque<>();
    /**
     * Entity UUIDs whose defeat was already handled, so the tick path and the unload path never
     * both report the same entity.
     */
    private static final Set<UUID> REPORTED_FAINTS = new HashSet<>();
    /**
     * Entity UUIDs already reported as fished, kept to at most twice MAX_PENDING_FISHED_POKEMON
     * entries.
     */
    private static final Set<UUID> FISHED_POKEMON = new HashSet<>();
    /**
     * Dash-less Pokémon UUIDs counted in the current unfinished batch; persisted as at most three
     * entries.
     */
    private static final List<String> DUNGEON_BATCH_IDS = new ArrayList<>(4);
    /**
     * INITIALIZED makes initialize run once; SAVE_PENDING is set while a background writer is
     * active; LATEST_SAVE holds the newest JSON not yet written, or null.
     */
    private static final AtomicBoolean INITIALIZED = new AtomicBoolean();
    private static final AtomicBoolean SAVE_PENDING = new AtomicBoolean();
    private static final AtomicReference<String> LATEST_SAVE = new AtomicReference<>();
    /**
     * Persistence key "playerUuid:hexHash" for the current player and server; empty until the
     * first tick calls ensureOwner.
     */
    private static String ownerScope = "";
    /**
     * Normal dungeon defeats in the current batch, kept between 0 and 3 after each rollover.
     */
    private static int normalDungeonDefeats;
    /**
     * Tick counter driving the every-20-ticks discovery scan and the every-other-tick dungeon
     * health check.
     */
    private static int ticks;
    /**
     * Monotonic time until which boss-bar alpha defeats are dropped after a final boss message; 0
     * means no window.
     */
    private static long finalBossMessageUntilMs;

    private MasteryFishingDungeonTracker() {}

    /**
     * Registers entity load and unload, end-of-tick, disconnect, attack and use callbacks;
     * compareAndSet turns every later call into a no-op so no handler is registered twice.
     */
    public static void initialize() {
        if (!INITIALIZED.compareAndSet(false, true)) return;
        ClientEntityEvents.ENTITY_LOAD.register((entity, world) -> onEntityLoad(entity));
        ClientEntityEvents.ENTITY_UNLOAD.register((entity, world) -> onEntityUnload(entity));
        ClientTickEvents.END_CLIENT_TICK.register(MasteryFishingDungeonTracker::tick);
        ClientPlayConnectionEvents.DISCONNECT.register((handler, client) -> resetTransient());
        // Records a local hit only when the world check passes, a dungeon context is active and
        // the target is a Cobblemon Pokémon entity.
        AttackEntityCallback.EVENT.register((player, world, hand, entity, hit) -> {
            if (world.method_8608() && inDungeon() && isPokemonEntity(entity)) {
                class_310 client = class_310.method_1551();
                Object pokemon = call(entity, "getPokemon");
                // The attacker must be the local player and the Pokémon unowned, so hits by others
                // and hits on owned Pokémon are ignored.
                if (client != null && client.field_1724 != null
                        && player.method_5667().equals(client.field_1724.method_5667())
                        && !hasPokemonOwner(pokemon)) {
                    // Uses the Pokémon's own UUID when getUuid yields one, otherwise the entity
                    // UUID; onDungeonPokemonDefeated later requires this to equal the tracked
                    // pokemonUuid.
                    UUID pokemonUuid = uuidValue(call(pokemon, "getUuid"), entity.method_5667());
                    // A newer hit on the same entity replaces the older one; health before the hit
                    // is floored at 1, so a reading of 0 is stored as 1.
                    LOCAL_DUNGEON_ATTACKS.put(entity.method_5667(), new LocalDungeonAttack(
                            pokemonUuid, VelneZaTime.monotonicMillis(), Math.max(1, observedHealth(entity, pokemon))));
                    trimFirst(LOCAL_DUNGEON_ATTACKS, MAX_LOCAL_DUNGEON_ATTACKS);
                }
            }
            return class_1269.field_5811;
        });
        // Interacting with an entity of the stand type starts a loot check, with the current
        // inventory as the baseline.
        UseEntityCallback.EVENT.register((player, world, hand, entity, hit) -> {
            if (world.method_8608() && entity instanceof class_1531 stand) {
                beginDungeonLoot(stand, player.method_31548());
            }
            return class_1269.field_5811;
        });
    }

    /**
     * Routes a newly loaded entity by kind: bobbers are registered, Pokémon are matched to fishing
     * and tracked for the dungeon, and item entities are matched to vanilla fishing.
     */
    private static void onEntityLoad(class_1297 entity) {
        class_310 client = class_310.method_1551();
        if (client == null || client.field_1724 == null) return;
        if (isFishingBobber(entity)) {
            class_1297 owner = ownerOf(entity);
            // Ownership is decided by comparing the owner's UUID with the local player's; tick may
            // still flip ours to true if the owner resolves later.
            boolean ours = owner != null && owner.method_5667().equals(client.field_1724.method_5667());
            BobberState state = new BobberState(entity.method_5628(), entity.method_19538(), isPokeRodBobber(entity),
                    ours, rodId(entity));
            // The inventory baseline is taken at cast time for our own bobbers only, so a later
            // increase can be credited as a catch.
            if (ours) state.captureInventory(client.field_1724.method_31548());
            BOBBERS.put(entity.method_5667(), state);
            trimFirst(BOBBERS, MAX_BOBBERS);
            return;
        }
        if (isPokemonEntity(entity)) {
            // When no bobber matches yet and a fishing context exists, the unowned Pokémon is
            // queued so tickPendingFishedPokemon can retry for five seconds.
            if (!correlateFishedPokemon(entity)) {
                if (!fishingPokemonContext().isBlank() && !hasPokemonOwner(call(entity, "getPokemon"))) {
                    PENDING_FISHED_POKEMON.put(entity.method_5667(), new PendingFishedPokemon(
                            entity.method_5628(), VelneZaTime.monotonicMillis() + FISH_CORRELATION_MS));
                    trimFirst(PENDING_FISHED_POKEMON, MAX_PENDING_FISHED_POKEMON);
                }
            }
            // Runs even after a fishing match; trackDungeonPokemon itself returns outside a
            // dungeon and for owned Pokémon.
            trackDungeonPokemon(entity);
            return;
        }
        // Any other entity of the item type may be a vanilla catch.
        if (entity instanceof class_1542 item) correlateVanillaFishing(item);
    }

    /**
     * A bobber leaving is moved to the recent list; a tracked dungeon Pokémon leaving may count as
     * a defeat if its health was still positive last time it was seen.
     */
    private static void onEntityUnload(class_1297 entity) {
        if (isFishingBobber(entity)) {
            BobberState state = BOBBERS.remove(entity.method_5667());
            rememberRecentBobber(state, VelneZaTime.monotonicMillis());
            return;
        }
        DungeonPokemon pokemon = DUNGEON_POKEMON.remove(entity.method_5667());
        // Requires a positive last health so a Pokémon already handled at 0 HP by
        // tickDungeonPokemon is not counted again, plus a REPORTED_FAINTS check.
        if (pokemon != null && inDungeon() && pokemon.lastHp > 0 && !REPORTED_FAINTS.contains(entity.method_5667())) {
            Object rawPokemon = call(entity, "getPokemon");
            // Classification is refreshed first so alpha and boss flags reflect the entity's final
            // state before the defeat is handled.
            refreshDungeonClassification(entity, rawPokemon, pokemon);
            int hp = observedHealth(entity, rawPokemon);
            String reason = String.valueOf(entity.method_35049());
            // Counts as a defeat when health now reads 0 or the entity's removal reason text
            // contains "KILLED"; a Pokémon that merely leaves view with health left is not
            // counted.
            if (hp <= 0 || reason.contains("KILLED")) {
                REPORTED_FAINTS.add(entity.method_5667());
                onDungeonPokemonDefeated(pokemon);
            }
        }
    }

    /**
     * Per-tick driver; the order matters: settled defeats are flushed, stale hits pruned, bobbers
     * refreshed, fishing correlations retried, dungeon Pokémon checked, then loot measured.
     */
    private static void tick(class_310 client) {
        // Without a player or world all transient state is cleared, so nothing carries across
        // world changes.
        if (client == null || client.field_1724 == null || client.field_1687 == null) {
            resetTransient();
            return;
        }
        // Loads persisted batch progress whenever the player or server changes.
        ensureOwner(client);
        long now = VelneZaTime.monotonicMillis();
        flushPendingDungeonDefeats(now);
        // Example: a hit recorded at 10,000 ms is removed at 12,600 ms because 2,600 exceeds the
        // 2,500 ms window.
        LOCAL_DUNGEON_ATTACKS.entrySet().removeIf(entry -> now - entry.getValue().attackedAtMs > DUNGEON_KILL_ATTRIBUTION_MS);
        // Bobbers are looked up by numeric entity id; one that is gone or no longer a bobber moves
        // to the recent list so late catches can still match it.
        for (Iterator<Map.Entry<UUID, BobberState>> iterator = BOBBERS.entrySet().iterator();
             iterator.hasNext(); ) {
            var row = iterator.next();
            class_1297 entity = client.field_1687.method_8469(row.getValue().entityId);
            if (!isFishingBobber(entity)) {
                rememberRecentBobber(row.getValue(), now);
                iterator.remove();
            } else {
                // Tracks the bobber's current position so distance checks use where it floats now,
                // not where it loaded.
                row.getValue().pos = entity.method_19538();
                class_1297 owner = ownerOf(entity);
                if (owner != null && owner.method_5667().equals(client.field_1724.method_5667())) {
                    // Ownership may only resolve after load, so it is rechecked every tick;
                    // captureInventory only takes the baseline the first time.
                    row.getValue().ours = true;
                    row.getValue().captureInventory(client.field_1724.method_31548());
                }
            }
        }
        tickRecentBobbers(client, now);
        tickPendingFishedPokemon(client, now);
        // ticks is read before the increment below: at ticks 0, 20, 40, … discovery runs, while
        // the health check runs on the ticks where the incremented value is even.
        if (ticks % 20 == 0 && inDungeon()) discoverDungeonPokemon(client);
        if (++ticks % 2 == 0) tickDungeonPokemon(client);
        tickPendingLoot(client, now);
        // Leaving the dungeon context drops all dungeon and loot state; fishing state and batch
        // progress are kept.
        if (!inDungeon()) {
            DUNGEON_POKEMON.clear();
            LOCAL_DUNGEON_ATTACKS.clear();
            PENDING_DUNGEON_DEFEATS.clear();
            REPORTED_FAINTS.clear();
            PENDING_LOOT.clear();
        }
    }

    /**
     * Scans every loaded entity every 20 ticks to pick up Pokémon that loaded before the dungeon
     * context became active; stops once the map is full.
     */
    private static void discoverDungeonPokemon(class_310 client) {
        if (client == null || client.field_1687 == null) return;
        for (class_1297 entity : client.field_1687.method_18112()) {
            if (DUNGEON_POKEMON.size() >= MAX_DUNGEON_POKEMON) break;
            if (!isPokemonEntity(entity) || DUNGEON_POKEMON.containsKey(entity.method_5667())) continue;
            trackDungeonPokemon(entity);
        }
    }

    /**
     * Starts tracking an unowned Pokémon in a dungeon, snapshotting its name, species, health and
     * initial alpha/boss evidence; already-tracked entities are left untouched.
     */
    private static void trackDungeonPokemon(class_1297 entity) {
        if (!inDungeon() || !isPokemonEntity(entity) || DUNGEON_POKEMON.containsKey(entity.method_5667())) return;
        Object pokemon = call(entity, "getPokemon");
        if (hasPokemonOwner(pokemon)) return;
        Set<String> aspects = pokemonAspects(entity, pokemon);
        String name = entity.method_5477().getString();
        // At this point alpha comes only from aspects; boss-bar evidence is added later by
        // correlateDungeonBossBars.
        boolean alpha = DungeonAlphaEvidenceMatcher.hasAlphaAspect(aspects);
        boolean boss = DungeonAlphaEvidenceMatcher.hasExplicitBossMarker(name, aspects);
        int hp = observedHealth(entity, pokemon);
        UUID pokemonUuid = uuidValue(call(pokemon, "getUuid"), entity.method_5667());
        DUNGEON_POKEMON.put(entity.method_5667(), new DungeonPokemon(entity.method_5628(), entity.method_5667(), pokemonUuid,
                hp, observedMaxHealth(entity, pokemon), name, pokemonSpeciesName(pokemon), alpha, boss));
        trimFirst(DUNGEON_POKEMON, MAX_DUNGEON_POKEMON);
    }

    /**
     * Returns true after reporting the entity as a fished Pokémon; requires a fishing context, a
     * Pokémon object, no owner, and no earlier report for this entity.
     */
    private static boolean correlateFishedPokemon(class_1297 entity) {
        Object pokemon = call(entity, "getPokemon");
        String context = fishingPokemonContext();
        if (context.isBlank() || pokemon == null || hasPokemonOwner(pokemon)
                || FISHED_POKEMON.contains(entity.method_5667())) {
            return false;
        }
        // Live bobbers are tried first and must be ours, a Poké rod and unreported, within the
        // 64.0 distance limit; each bobber credits at most one Pokémon.
        for (BobberState bobber : BOBBERS.values()) {
            if (bobber.reported || !bobber.ours || !bobber.pokeRod
                    || bobber.pos.method_1025(entity.method_19538()) > 64.0) continue;
            reportFishedPokemon(entity, pokemon, bobber.rodId, context);
            bobber.reported = true;
            return true;
        }
        // Recent bobbers need no ownership check because rememberRecentBobber only keeps our own.
        for (RecentBobber bobber : RECENT_BOBBERS) {
            if (bobber.reported || !bobber.pokeRod
                    || bobber.pos.method_1025(entity.method_19538()) > 64.0) continue;
            reportFishedPokemon(entity, pokemon, bobber.rodId, context);
            bobber.reported = true;
            return true;
        }
        return false;
    }

    /**
     * Credits a non-empty item entity to the first unreported own vanilla bobber within the 25.0
     * distance limit, preferring live bobbers over recent ones; the item entity's string id
     * becomes the event id.
     */
    private static void correlateVanillaFishing(class_1542 item) {
        class_310 client = class_310.method_1551();
        if (client == null || client.field_1724 == null || item.method_6983().method_7960()) return;
        BobberState match = null;
        for (BobberState bobber : BOBBERS.values()) {
            if (!bobber.reported && bobber.ours && !bobber.pokeRod && bobber.pos.method_1025(item.method_19538()) <= 25.0) {
                match = bobber;
                break;
            }
        }
        if (match != null) {
            // Marking the bobber reported stops tickRecentBobbers from also reporting an inventory
            // gain for the same cast.
            match.reported = true;
            reportVanillaFishing(class_7923.field_41178.method_10221(item.method_6983().method_7909()).toString(), match.rodId, item.method_5845());
            return;
        }
        for (RecentBobber bobber : RECENT_BOBBERS) {
            if (bobber.reported || bobber.pokeRod
                    || bobber.pos.method_1025(item.method_19538()) > 25.0) continue;
            bobber.reported = true;
            reportVanillaFishing(class_7923.field_41178.method_10221(item.method_6983().method_7909()).toString(), bobber.rodId, item.method_5845());
            return;
        }
    }

    /**
     * Only stands whose folded name starts with a dungeon layout prefix are tracked, and only
     * while fewer than 16 are pending.
     */
    private static void beginDungeonLoot(class_1531 stand, class_1661 inventory) {
        if (!inDungeon() || !isDungeonLootName(stand.method_5477().getString())
                || PENDING_LOOT.size() >= MAX_PENDING_LOOT) return;
        // putIfAbsent keeps the first baseline when the same stand is used again; the entry
        // expires 8,000 ms after the interaction.
        PENDING_LOOT.putIfAbsent(stand.method_5667(), new PendingLoot(stand.method_5628(), stand.method_5667(),
                normalizedLootName(stand.method_5477().getString()), displayedBallId(stand),
                inventoryCounts(inventory), nearbyItemEntities(stand.method_19538()),
                stand.method_19538(), VelneZaTime.monotonicMillis() + 8_000L));
    }

    /**
     * Once a stand has disappeared, compares inventory and nearby item entities with the baselines
     * and reports the first gain found; entries with no gain stay until they expire.
     */
    private static void tickPendingLoot(class_310 client, long now) {
        for (Iterator<Map.Entry<UUID, PendingLoot>> iterator = PENDING_LOOT.entrySet().iterator();
             iterator.hasNext(); ) {
            PendingLoot pending = iterator.next().getValue();
            if (now > pending.expiresAt) { iterator.remove(); continue; }
            // Wait until the loot stand has disappeared before measuring the reward.
            if (client.field_1687.method_8469(pending.entityId) != null) continue;
            Map<String, Integer> after = inventoryCounts(client.field_1724.method_31548());
            String gained = "";
            int delta = 0;
            // delta sums every increase while gained keeps the first increased item met; example:
            // before {a:2}, after {a:5, b:1} gives delta 4.
            for (Map.Entry<String, Integer> row : after.entrySet()) {
                int increase = row.getValue() - pending.before.getOrDefault(row.getKey(), 0);
                if (increase > 0) {
                    delta += increase;
                    if (gained.isBlank()) gained = row.getKey();
                }
            }
            // If the inventory did not change, a new item entity within three blocks of the stand
            // counts as the reward with a delta of 1.
            if (gained.isBlank()) {
                for (Map.Entry<UUID, String> row : nearbyItemEntities(pending.pos).entrySet()) {
                    if (!pending.nearbyItemsBefore.containsKey(row.getKey())) {
                        gained = row.getValue();
                        delta = 1;
                        break;
                    }
                }
            }
            // With no gain yet the entry stays pending, since the reward may arrive on a later
            // tick before the deadline.
            if (gained.isBlank() || delta <= 0) continue;
            JsonObject metadata = new JsonObject();
            metadata.addProperty("kind", "pokeloot");
            metadata.addProperty("entity_uuid", pending.uuid.toString().replace("-", ""));
            metadata.addProperty("entity_variant", pending.entityVariant);
            metadata.addProperty("visual_ball_id", pending.visualBallId);
            metadata.addProperty("reward_item_id", gained);
            metadata.addProperty("inventory_delta", delta);
            metadata.addProperty("pokeloot_catalog_version", 2);
            EphemeralActivityTracker.reportMasteryEvent("mastery_dungeon", pending.uuid.toString(), metadata);
            iterator.remove();
        }
    }

    /**
     * Two passes: the first drops entries whose entity is gone and refreshes classification, then
     * boss bars are matched, and the second detects health crossing to zero.
     */
    private static void tickDungeonPokemon(class_310 client) {
        if (!inDungeon()) return;
        List<DungeonPokemon> live = new ArrayList<>();
        for (Iterator<Map.Entry<UUID, DungeonPokemon>> iterator = DUNGEON_POKEMON.entrySet().iterator();
             iterator.hasNext(); ) {
            DungeonPokemon tracked = iterator.next().getValue();
            class_1297 entity = client.field_1687.method_8469(tracked.entityId);
            if (!isPokemonEntity(entity)) { iterator.remove(); continue; }
            Object pokemon = call(entity, "getPokemon");
            refreshDungeonClassification(entity, pokemon, tracked);
            live.add(tracked);
        }
        // Runs before defeat detection so alpha flags from boss bars are set before a defeat is
        // reported.
        correlateDungeonBossBars(client, live, VelneZaTime.monotonicMillis());
        for (DungeonPokemon tracked : live) {
            class_1297 entity = client.field_1687.method_8469(tracked.entityId);
            if (!isPokemonEntity(entity)) continue;
            Object pokemon = call(entity, "getPokemon");
            int hp = observedHealth(entity, pokemon);
            // A defeat is a drop from positive health to 0; REPORTED_FAINTS.add returns false for
            // an entity already handled, so each entity is reported at most once.
            if (tracked.lastHp > 0 && hp <= 0 && REPORTED_FAINTS.add(tracked.entityUuid)) {
                onDungeonPokemonDefeated(tracked);
            }
            // Stored so the next check, or onEntityUnload, compares against the latest reading.
            tracked.lastHp = hp;
        }
    }

    /**
     * Flags only move from false to true: once an alpha aspect or boss marker has been seen it
     * stays set, and maxHp only grows.
     */
    private static void refreshDungeonClassification(class_1297 entity, Object pokemon, DungeonPokemon tracked) {
        Set<String> aspects = pokemonAspects(entity, pokemon);
        if (DungeonAlphaEvidenceMatcher.hasAlphaAspect(aspects)) tracked.aspectAlpha = true;
        if (DungeonAlphaEvidenceMatcher.hasExplicitBossMarker(entity.method_5477().getString(), aspects)) {
            tracked.boss = true;
        }
        // alpha combines both evidence sources, so a boss-bar match is not lost when aspects are
        // refreshed.
        tracked.alpha = tracked.aspectAlpha || tracked.bossBarAlpha;
        tracked.entityName = entity.method_5477().getString();
        String species = pokemonSpeciesName(pokemon);
        if (!species.isBlank()) tracked.speciesName = species;
        tracked.maxHp = Math.max(tracked.maxHp, observedMaxHealth(entity, pokemon));
    }

    /**
     * Ties boss bars on the HUD to tracked non-boss Pokémon; a matched Pokémon becomes a boss-bar
     * alpha.
     */
    private static void correlateDungeonBossBars(class_310 client, List<DungeonPokemon> live, long now) {
        List<BossBarSnapshot> bars = activeBossBars(client);
        if (bars.isEmpty() || live.isEmpty()) return;
        // Already-associated Pokémon first get their bar's current progress, which
        // onDungeonFinalBossMessage later compares.
        for (DungeonPokemon pokemon : live) {
            if (pokemon.bossBarUuid == null) continue;
            for (BossBarSnapshot bar : bars) {
                if (!pokemon.bossBarUuid.equals(bar.uuid)) continue;
                pokemon.lastBossBarProgress = bar.progress;
                break;
            }
        }
        // Pokémon already marked boss are never paired with a bar.
        List<DungeonPokemon> eligible = live.stream().filter(pokemon -> !pokemon.boss).toList();
        for (BossBarSnapshot bar : bars) {
            List<DungeonPokemon> named = eligible.stream().filter(pokemon ->
                    DungeonAlphaEvidenceMatcher.bossBarMatches(bar.title, pokemon.entityName,
                            pokemon.speciesName, bar.progress, pokemon.healthRatio(), false, false)).toList();
            // A bar is tied by name only when exactly one candidate matches; two or more matches
            // leave it unassociated.
            if (named.size() == 1) {
                associateBossBar(named.getFirst(), bar, "NAME");
                continue;
            }
            // Without a name match, fall back to the single recently hit Pokémon when only one bar is shown.
            if (!named.isEmpty() || bars.size() != 1) continue;
            // Example: one bar, no name match, and exactly one candidate hit within the last 2,500
            // ms; that candidate is checked again with both trailing flags true.
            List<DungeonPokemon> recent = eligible.stream()
                    .filter(pokemon -> recentlyAttacked(pokemon.entityUuid, now)).toList();
            if (recent.size() != 1) continue;
            DungeonPokemon candidate = recent.getFirst();
            if (DungeonAlphaEvidenceMatcher.bossBarMatches(bar.title, candidate.entityName,
                    candidate.speciesName, bar.progress, candidate.healthRatio(), true, true)) {
                associateBossBar(candidate, bar, "HEALTH_UNIQUE");
            }
        }
    }

    private static void associateBossBar(DungeonPokemon pokemon, BossBarSnapshot bar, String match) {
        pokemon.bossBarAlpha = true;
        pokemon.alpha = true;
        pokemon.bossBarUuid = bar.uuid;
        pokemon.lastBossBarProgress = bar.progress;
        pokemon.bossBarMatch = match;
    }

    private record BossBarSnapshot(UUID uuid, String title, float progress) {}

    /**
     * Reads up to 16 boss bars through the mixin accessor as UUID, plain title and progress; any
     * failure, or a HUD without the accessor, yields an empty list.
     */
    private static List<BossBarSnapshot> activeBossBars(class_310 client) {
        if (client == null || client.field_1705 == null) return List.of();
        try {
            Object hud = client.field_1705.method_1740();
            if (!(hud instanceof BossBarHudAccessor accessor)) return List.of();
            List<BossBarSnapshot> result = new ArrayList<>(16);
            int count = 0;
            for (Map.Entry<UUID, class_345> row : accessor.velneza$getBossBars().entrySet()) {
                if (count++ >= 16) break;
                class_345 bar = row.getValue();
                if (bar == null) continue;
                result.add(new BossBarSnapshot(row.getKey(), bar.method_5414().getString(), bar.method_5412()));
            }
            return result;
        } catch (Throwable ignored) {
            return List.of();
        }
    }

    /**
     * True only when a hit is recorded and no more than 2,500 ms old; now >= attackedAtMs rejects
     * a timestamp later than now.
     */
    private static boolean recentlyAttacked(UUID entityUuid, long now) {
        LocalDungeonAttack attack = LOCAL_DUNGEON_ATTACKS.get(entityUuid);
        return attack != null && now >= attack.attackedAtMs
                && now - attack.attackedAtMs <= DUNGEON_KILL_ATTRIBUTION_MS;
    }

    /**
     * Merges aspects reported by the entity and by its Pokémon object; a null or unsupported
     * result adds nothing.
     */
    private static Set<String> pokemonAspects(class_1297 entity, Object pokemon) {
        Set<String> aspects = new HashSet<>();
        addAspects(aspects, call(entity, "getAspects"));
        addAspects(aspects, call(pokemon, "getAspects"));
        return aspects;
    }

    private static void addAspects(Set<String> destination, Object raw) {
        // Accepts any Iterable or Object array and stores each element's string form.
        if (raw instanceof Iterable<?> values) {
            for (Object value : values) destination.add(String.valueOf(value));
        } else if (raw instanceof Object[] array) {
            for (Object value : array) destination.add(String.valueOf(value));
        }
    }

    /**
     * Tries several name sources in order and returns the first usable one, with any namespace
     * before the last colon removed; example: "cobblemon:eevee" becomes "eevee".
     */
    private static String pokemonSpeciesName(Object pokemon) {
        Object species = call(pokemon, "getSpecies");
        for (Object value : new Object[]{call(species, "getTranslatedName"), call(pokemon, "getDisplayName"),
                call(species, "getName"), call(species, "getResourceIdentifier"), call(species, "getIdentifier")}) {
            String text = textValue(value);
            int namespace = text.lastIndexOf(':');
            if (namespace >= 0) text = text.substring(namespace + 1);
            // Skips blank results and the literal "null" produced by String.valueOf on a null
            // value.
            if (!text.isBlank() && !text.equalsIgnoreCase("null")) return text;
        }
        return "";
    }

    private static String textValue(Object value) {
        if (value instanceof class_2561 text) return text.getString();
        return value == null ? "" : String.valueOf(value);
    }

    /**
     * Prefers the Pokémon's getMaxHealth when positive; otherwise uses the living entity's max
     * health rounded up, e.g. 19.2 becomes 20, or current health; the result is always at least 1.
     */
    private static int observedMaxHealth(class_1297 entity, Object pokemon) {
        int value = Math.max(0, intValue(call(pokemon, "getMaxHealth")));
        if (value > 0) return value;
        return entity instanceof class_1309 living
                ? Math.max(1, (int) Math.ceil(living.method_6063()))
                : Math.max(1, observedHealth(entity, pokemon));
    }

    /**
     * Credits a defeat only if the local player's hit is at most 2,500 ms old and was recorded for
     * the same Pokémon UUID; the hit is consumed either way.
     */
    private static void onDungeonPokemonDefeated(DungeonPokemon pokemon) {
        LocalDungeonAttack attack = LOCAL_DUNGEON_ATTACKS.remove(pokemon.entityUuid);
        long hitAge = attack == null ? Long.MAX_VALUE
                : VelneZaTime.monotonicMillis() - attack.attackedAtMs;
        // Example: hit at 5,000 ms, defeat at 7,000 ms gives hitAge 2,000 and is credited; at
        // 8,000 ms, hitAge 3,000 is ignored.
        if (attack == null || hitAge < 0L || hitAge > DUNGEON_KILL_ATTRIBUTION_MS
                || !attack.pokemonUuid.equals(pokemon.pokemonUuid)) {
            return;
        }
        // Bosses are never reported as defeats.
        if (pokemon.boss) return;
        long now = VelneZaTime.monotonicMillis();
        // Boss-bar alphas are dropped inside the final-boss window, otherwise queued for
        // BOSS_BAR_ALPHA_SETTLE_MS; flushPendingDungeonDefeats reports them later.
        if (pokemon.bossBarAlpha) {
            // Boss-bar alphas are held back briefly in case a final boss message identifies them.
            if (now <= finalBossMessageUntilMs) return;
            PENDING_DUNGEON_DEFEATS.addLast(new PendingDungeonDefeat(
                    pokemon, attack, hitAge, now, now + BOSS_BAR_ALPHA_SETTLE_MS));
            while (PENDING_DUNGEON_DEFEATS.size() > 8) PENDING_DUNGEON_DEFEATS.removeFirst();
            return;
        }
        // Pokémon without boss-bar evidence are reported immediately.
        reportDungeonPokemonDefeated(pokemon, attack, hitAge);
    }

    /**
     * Sends the defeat event with its alpha evidence and boss-bar details, then advances the batch
     * of four for counted defeats and persists progress.
     */
    private static void reportDungeonPokemonDefeated(DungeonPokemon pokemon, LocalDungeonAttack attack, long hitAge) {
        JsonObject metadata = new JsonObject();
        metadata.addProperty("kind", "pokemon_defeat");
        metadata.addProperty("entity_uuid", pokemon.entityUuid.toString().replace("-", ""));
        metadata.addProperty("pokemon_uuid", pokemon.pokemonUuid.toString().replace("-", ""));
        metadata.addProperty("alpha", pokemon.alpha);
        metadata.addProperty("boss", pokemon.boss);
        metadata.addProperty("local_hit_confirmed", true);
        metadata.addProperty("last_hit_age_ms", hitAge);
        metadata.addProperty("health_before_hit", attack.healthBefore);
        metadata.addProperty("dungeon_kill_catalog_version", 3);
        metadata.addProperty("alpha_evidence", pokemon.alphaEvidence());
        metadata.addProperty("boss_bar_correlated", pokemon.bossBarAlpha);
        if (pokemon.bossBarUuid != null) {
            // Only a SHA-256 hex prefix of 32 characters of the bar UUID is sent, not the UUID
            // itself.
            metadata.addProperty("boss_bar_id_hash", sha256(pokemon.bossBarUuid.toString()).substring(0, 32));
            metadata.addProperty("boss_bar_progress", pokemon.lastBossBarProgress);
            metadata.addProperty("boss_bar_match", pokemon.bossBarMatch);
        }
        EphemeralActivityTracker.reportMasteryEvent("mastery_dungeon",
                "dungeon-kill:" + pokemon.pokemonUuid, metadata);
        // Alphas not marked boss end here and do not count toward the batch.
        if (pokemon.alpha && !pokemon.boss) return;
        DUNGEON_BATCH_IDS.add(pokemon.pokemonUuid.toString().replace("-", ""));
        normalDungeonDefeats++;
        // Example: at a count of 3 a fourth defeat reports 4/4, subtracts 4 back to 0 and clears
        // the ids; otherwise the current count out of 4 is reported.
        if (normalDungeonDefeats >= 4) {
            MasteryClientState.onLocalBatchProgress("explorateur", "dungeon_pokemon_batch",
                    "Vaincre 4 Pokémon en Donjon", "Defeat 4 Dungeon Pokémon", 4, 4);
            normalDungeonDefeats -= 4;
            DUNGEON_BATCH_IDS.clear();
        } else {
            MasteryClientState.onLocalBatchProgress("explorateur", "dungeon_pokemon_batch",
                    "Vaincre 4 Pokémon en Donjon", "Defeat 4 Dungeon Pokémon", normalDungeonDefeats, 4);
        }
        // Saves after every counted defeat so progress survives a restart.
        savePartial();
    }

    /**
     * Called with a final boss message; opens the correlation window, withdraws the matching
     * queued defeat, and marks the most damaged recently hit boss-bar alpha as boss.
     */
    public static void onDungeonFinalBossMessage(String message) {
        long now = VelneZaTime.monotonicMillis();
        finalBossMessageUntilMs = now + FINAL_BOSS_MESSAGE_CORRELATION_MS;
        // A list copy is taken so the index returned by finalBossCandidate maps to a queue
        // element; a negative index means no match.
        List<PendingDungeonDefeat> pendingRows = List.copyOf(PENDING_DUNGEON_DEFEATS);
        int finalIndex = DungeonAlphaEvidenceMatcher.finalBossCandidate(pendingRows.stream().map(pending ->
                new DungeonAlphaEvidenceMatcher.DefeatCandidate(
                        pending.pokemon.entityName, pending.pokemon.speciesName, pending.observedAtMs)).toList(),
                message, now, FINAL_BOSS_MESSAGE_CORRELATION_MS);
        // The matched defeat is removed so it is never reported.
        if (finalIndex >= 0) PENDING_DUNGEON_DEFEATS.remove(pendingRows.get(finalIndex));
        DungeonPokemon best = null;
        float progress = Float.MAX_VALUE;
        // Among boss-bar alphas hit within the last 2,500 ms, the one with the lowest bar progress
        // wins; marking it boss makes onDungeonPokemonDefeated skip it.
        for (DungeonPokemon pokemon : DUNGEON_POKEMON.values()) {
            if (!pokemon.bossBarAlpha || !recentlyAttacked(pokemon.entityUuid, now)) continue;
            if (pokemon.lastBossBarProgress < progress) {
                best = pokemon;
                progress = pokemon.lastBossBarProgress;
            }
        }
        if (best != null) best.boss = true;
    }

    /**
     * Reports each queued defeat whose settle time has passed; one that settles outside a dungeon
     * is dropped without a report.
     */
    private static void flushPendingDungeonDefeats(long now) {
        for (Iterator<PendingDungeonDefeat> iterator = PENDING_DUNGEON_DEFEATS.iterator();
             iterator.hasNext(); ) {
            PendingDungeonDefeat pending = iterator.next();
            if (now < pending.settleAtMs) continue;
            iterator.remove();
            if (!inDungeon()) continue;
            reportDungeonPokemonDefeated(pending.pokemon, pending.attack, pending.hitAge);
        }
    }

    /**
     * Removes reported or expired recent bobbers; for vanilla casts with a baseline, the first
     * item whose count rose is reported as the catch.
     */
    private static void tickRecentBobbers(class_310 client, long now) {
        for (Iterator<RecentBobber> iterator = RECENT_BOBBERS.iterator(); iterator.hasNext(); ) {
            RecentBobber bobber = iterator.next();
            if (bobber.reported || now > bobber.expiresAt) {
                iterator.remove();
                continue;
            }
            // Poké-rod casts are credited through Pokémon loads instead, and without a baseline
            // there is nothing to compare.
            if (bobber.pokeRod || !bobber.inventoryCaptured) continue;
            String gained = firstInventoryGain(bobber.inventoryBefore,
                    inventoryCounts(client.field_1724.method_31548()));
            if (gained.isBlank()) continue;
            // The bobber's random eventId keys the report, since no item entity is available here.
            bobber.reported = true;
            reportVanillaFishing(gained, bobber.rodId, bobber.eventId);
            iterator.remove();
        }
    }

    /**
     * Keeps only our own unreported bobbers, with a deadline FISH_CORRELATION_MS after unload;
     * null input is ignored.
     */
    private static void rememberRecentBobber(BobberState state, long now) {
        if (state == null || !state.ours || state.reported) return;
        RECENT_BOBBERS.addLast(new RecentBobber(state.pos, now + FISH_CORRELATION_MS,
                state.rodId, state.pokeRod, state.inventoryBefore, state.inventoryCaptured));
        while (RECENT_BOBBERS.size() > MAX_BOBBERS) RECENT_BOBBERS.removeFirst();
    }

    /**
     * Retries fishing correlation for queued Pokémon each tick, dropping entries that expired or
     * whose entity is gone.
     */
    private static void tickPendingFishedPokemon(class_310 client, long now) {
        for (Iterator<Map.Entry<UUID, PendingFishedPokemon>> iterator = PENDING_FISHED_POKEMON.entrySet().iterator();
             iterator.hasNext(); ) {
            var row = iterator.next();
            if (now > row.getValue().expiresAt) {
                iterator.remove();
                continue;
            }
            // Looked up by numeric id, since the same entity may have been replaced or unloaded.
            class_1297 entity = client.field_1687.method_8469(row.getValue().entityId);
            if (!isPokemonEntity(entity)) {
                iterator.remove();
                continue;
            }
            if (correlateFishedPokemon(entity)) iterator.remove();
        }
    }

    /**
     * Marks the entity as fished, then reports it with its Pokémon UUID, a normalized Poké-rod id
     * and the fishing context.
     */
    private static void reportFishedPokemon(class_1297 entity, Object pokemon, String rodId, String context) {
        FISHED_POKEMON.add(entity.method_5667());
        while (FISHED_POKEMON.size() > MAX_PENDING_FISHED_POKEMON * 2) FISHED_POKEMON.remove(FISHED_POKEMON.iterator().next());
        // Falls back to the entity UUID when the Pokémon object yields no UUID.
        UUID pokemonUuid = uuidValue(call(pokemon, "getUuid"), entity.method_5667());
        JsonObject metadata = new JsonObject();
        metadata.addProperty("kind", "pokemon");
        metadata.addProperty("pokemon_uuid", pokemonUuid.toString().replace("-", ""));
        metadata.addProperty("rod_id", normalizeRodId(rodId, true));
        metadata.addProperty("context", context);
        EphemeralActivityTracker.reportMasteryEvent("mastery_fishing", pokemonUuid.toString(), metadata);
    }

    /**
     * Reports a vanilla catch; normalizeRodId with false always yields the vanilla rod id.
     */
    private static void reportVanillaFishing(String itemId, String rodId, String eventId) {
        JsonObject metadata = new JsonObject();
        metadata.addProperty("kind", "vanilla");
        metadata.addProperty("item_id", itemId);
        metadata.addProperty("rod_id", normalizeRodId(rodId, false));
        EphemeralActivityTracker.reportMasteryEvent("mastery_fishing", eventId, metadata);
    }

    /**
     * Sums stack counts per item registry id across every slot, so the same item in several slots
     * becomes one total.
     */
    private static Map<String, Integer> inventoryCounts(class_1661 inventory) {
        Map<String, Integer> result = new HashMap<>();
        for (int slot = 0; slot < inventory.method_5439(); slot++) {
            class_1799 stack = inventory.method_5438(slot);
            if (!stack.method_7960()) result.merge(class_7923.field_41178.method_10221(stack.method_7909()).toString(), stack.method_7947(), Integer::sum);
        }
        return result;
    }

    /**
     * Returns the first item, in the map's iteration order, whose count exceeds its baseline,
     * treating a missing baseline as 0; returns an empty string when nothing rose.
     */
    private static String firstInventoryGain(Map<String, Integer> before, Map<String, Integer> after) {
        for (Map.Entry<String, Integer> row : after.entrySet()) {
            if (row.getValue() > before.getOrDefault(row.getKey(), 0)) return row.getKey();
        }
        return "";
    }

    /**
     * Collects non-empty item entities in a box extending 3.0 on each axis around the position,
     * keyed by entity UUID; a null position or missing world gives an empty map.
     */
    private static Map<UUID, String> nearbyItemEntities(class_243 pos) {
        Map<UUID, String> result = new HashMap<>();
        class_310 client = class_310.method_1551();
        if (client == null || client.field_1687 == null || pos == null) return result;
        for (class_1542 item : client.field_1687.method_8390(class_1542.class,
                new class_238(pos.method_1023(3.0, 3.0, 3.0), pos.method_1031(3.0, 3.0, 3.0)),
                entity -> !entity.method_6983().method_7960())) {
            result.put(item.method_5667(), class_7923.field_41178.method_10221(item.method_6983().method_7909()).toString());
        }
        return result;
    }

    /**
     * Returns the id of the first equipped stack that is in the Poké Ball tag or is a cobblemon
     * item ending in "_ball"; since && binds tighter than ||, either test alone suffices.
     */
    private static String displayedBallId(class_1531 stand) {
        for (class_1304 slot : class_1304.values()) {
            class_1799 stack = stand.method_6118(slot);
            if (stack.method_7960()) continue;
            String id = class_7923.field_41178.method_10221(stack.method_7909()).toString();
            if (stack.method_31573(POKE_BALLS) || id.startsWith("cobblemon:") && id.endsWith("_ball")) return id;
        }
        return "";
    }

    // Scopes persisted batch progress to the current player and server.
    private static void ensureOwner(class_310 client) {
        // The scope key joins the dash-less player UUID with the hex hashCode of the server
        // entry's field_3761, or of "singleplayer" when no server entry exists.
        String next = client.field_1724.method_5845().replace("-", "") + ":"
                + Integer.toHexString((client.method_1558() == null ? "singleplayer"
                : client.method_1558().field_3761).hashCode());
        if (next.equals(ownerScope)) return;
        // Progress is reset before loading, so a missing file, missing row or read error leaves
        // the new scope at zero.
        ownerScope = next; normalDungeonDefeats = 0; DUNGEON_BATCH_IDS.clear();
        try {
            if (Files.isRegularFile(statePath())) {
                JsonObject root = JsonParser.parseString(Files.readString(statePath())).getAsJsonObject();
                JsonObject row = root.has(next) ? root.getAsJsonObject(next) : null;
                if (row != null) {
                    // A stored count is clamped to 0 through 3; example: 7 is read as 3.
                    normalDungeonDefeats = Math.max(0, Math.min(3, row.get("count").getAsInt()));
                    if (row.has("ids")) for (JsonElement value : row.getAsJsonArray("ids")) DUNGEON_BATCH_IDS.add(value.getAsString());
                }
            }
        } catch (Exception ignored) { }
    }

    /**
     * Builds the new state from the file's current content so rows for other scopes are kept, then
     * hands it to a single background writer.
     */
    private static void savePartial() {
        JsonObject root = new JsonObject();
        try { if (Files.isRegularFile(statePath())) root = JsonParser.parseString(Files.readString(statePath())).getAsJsonObject(); } catch (Exception ignored) { }
        JsonObject row = new JsonObject();
        // Stores at most three ids and a count of 0 to 3, matching what ensureOwner reads back.
        row.addProperty("count", Math.max(0, Math.min(3, normalDungeonDefeats)));
        JsonArray ids = new JsonArray(); DUNGEON_BATCH_IDS.stream().limit(3).forEach(ids::add); row.add("ids", ids);
        root.add(ownerScope, row);
        // Only the newest snapshot matters; an unwritten older one is replaced.
        LATEST_SAVE.set(root.toString());
        // Only one writer runs at a time; it keeps writing the newest snapshot until none is left.
        if (!SAVE_PENDING.compareAndSet(false, true)) return;
        CompletableFuture.runAsync(() -> {
            try {
                String next;
                // Writes to a temporary sibling file and moves it over the target, so the state
                // file is replaced in one step rather than written in place.
                while ((next = LATEST_SAVE.getAndSet(null)) != null) {
                    Files.createDirectories(statePath().getParent());
                    Path tmp = statePath().resolveSibling(statePath().getFileName() + ".tmp");
                    Files.writeString(tmp, next); Files.move(tmp, statePath(), StandardCopyOption.REPLACE_EXISTING);
                }
            } catch (Exception ignored) { } finally {
                // Releasing the flag and then rechecking LATEST_SAVE starts another writer if a
                // snapshot arrived after the loop ended.
                SAVE_PENDING.set(false);
                if (LATEST_SAVE.get() != null) savePartial();
            }
        }, HttpExecutor.INSTANCE);
    }

    /**
     * State lives under the game directory's config folder.
     */
    private static Path statePath() { return class_310.method_1551().field_1697.toPath().resolve("config").resolve("velneza_mastery_dungeon.properties.json"); }

    /**
     * Delegates to DungeonAlphaEvidenceMatcher with the world's dimension id, or an empty string
     * without a world, and the session context.
     */
    private static boolean inDungeon() {
        class_310 client = class_310.method_1551();
        String dimension = client != null && client.field_1687 != null ? client.field_1687.method_27983().method_29177().toString() : "";
        return DungeonAlphaEvidenceMatcher.isDungeonContext(dimension,
                SessionManager.getCurrentInstanceType(), SessionManager.isContextReady());
    }

    /**
     * Returns "safari" when instance type or name mentions it, "wild" for wild-equivalent or
     * wild-named instances, "safari" for a safari dimension, and an empty string otherwise,
     * meaning no fishing context.
     */
    private static String fishingPokemonContext() {
        String raw = (SessionManager.getCurrentInstanceType() + " "
                + SessionManager.getCurrentInstanceName()).trim().toLowerCase(java.util.Locale.ROOT);
        if (raw.contains("safari") || raw.contains("safarie")) return "safari";
        if (SessionManager.isWildEquivalent(SessionManager.getCurrentInstanceType())
                || raw.contains("wild")) return "wild";
        class_310 client = class_310.method_1551();
        String dimension = client != null && client.field_1687 != null
                ? client.field_1687.method_27983().method_29177().toString().toLowerCase(java.util.Locale.ROOT) : "";
        return dimension.contains("safari") ? "safari" : "";
    }
    /**
     * Example: "Oasis Layout 3" folds and strips to "oasislayout3", which matches the first
     * prefix.
     */
    private static boolean isDungeonLootName(String value) { String s = normalizedLootName(value); return s.startsWith("oasislayout") || s.startsWith("covelayout") || s.startsWith("moltenlayout"); }
    /**
     * Keeps only lowercase letters, digits, underscore, colon and hyphen after folding, so spaces
     * and formatting characters are removed.
     */
    private static String normalizedLootName(String value) { return fold(value).replaceAll("[^a-z0-9_:-]", ""); }
    /**
     * Matches by the entity type's registry id.
     */
    private static boolean isPokemonEntity(class_1297 entity) { return entity != null && "cobblemon:pokemon".equals(class_7923.field_41177.method_10221(entity.method_5864()).toString()); }
    /**
     * Recognizes the vanilla bobber type directly and modded bobbers by substrings in the class
     * name or entity type id.
     */
    private static boolean isFishingBobber(class_1297 entity) {
        if (entity == null) return false;
        if (entity instanceof class_1536) return true;
        String type = class_7923.field_41177.method_10221(entity.method_5864()).toString().toLowerCase(java.util.Locale.ROOT);
        String name = entity.getClass().getName().toLowerCase(java.util.Locale.ROOT);
        return name.contains("fishingbobber") || name.contains("fishing_bobber")
                || name.contains("pokerod") || name.contains("poke_rod")
                || type.contains("fishing_bobber") || type.contains("fishingbobber")
                || type.contains("poke_rod");
    }

    /**
     * Treats a class name mentioning a Poké rod, or a cobblemon type id containing "bobber" or
     * "fishing", as a Poké-rod bobber.
     */
    private static boolean isPokeRodBobber(class_1297 entity) {
        if (entity == null) return false;
        String type = class_7923.field_41177.method_10221(entity.method_5864())
                .toString().toLowerCase(java.util.Locale.ROOT);
        String name = entity.getClass().getName().toLowerCase(java.util.Locale.ROOT);
        return name.contains("pokerod") || name.contains("poke_rod")
                || type.startsWith("cobblemon:") && (type.contains("bobber")
                || type.contains("fishing"));
    }
    /**
     * Resolves a bobber's owner through the vanilla accessor, reflective getters, and finally an
     * owner UUID compared with the local player's.
     */
    private static class_1297 ownerOf(class_1297 entity) {
        if (entity instanceof class_1536 bobber) return bobber.method_24921();
        for (String getter : new String[]{"getOwner", "getPlayerOwner", "getPlayer"}) {
            Object value = call(entity, getter);
            if (value instanceof class_1297 owner) return owner;
        }
        // A UUID match can only return the local player; any other owner UUID gives null.
        Object rawUuid = call(entity, "getOwnerUUID");
        class_310 client = class_310.method_1551();
        if (client != null && client.field_1724 != null && rawUuid != null
                && client.field_1724.method_5845().replace("-", "")
                .equalsIgnoreCase(String.valueOf(rawUuid).replace("-", ""))) {
            return client.field_1724;
        }
        return null;
    }
    /**
     * Finds the rod id from reflective getters on the bobber, then from the local player's two
     * held stacks, then a default for the rod kind.
     */
    private static String rodId(class_1297 entity) {
        boolean poke = isPokeRodBobber(entity);
        for (String getter : new String[]{"getUsedRod", "getRodStack", "getFishingRod", "getRod"}) {
            String id = registryItemId(call(entity, getter));
            if (!id.isBlank()) return normalizeRodId(id, poke);
        }
        class_310 client = class_310.method_1551();
        if (client != null && client.field_1724 != null) {
            for (class_1799 stack : new class_1799[]{client.field_1724.method_6047(),
                    client.field_1724.method_6079()}) {
                String id = registryItemId(stack);
                // A held stack counts only if it fits the bobber kind: a cobblemon id ending in
                // "rod" for Poké rods, the vanilla rod otherwise.
                if (poke && id.startsWith("cobblemon:") && id.endsWith("rod")) return id;
                if (!poke && id.equals("minecraft:fishing_rod")) return id;
            }
        }
        return poke ? "cobblemon:poke_rod" : "minecraft:fishing_rod";
    }

    /**
     * Converts a stack, item or identifier to its registry id; anything else is lowercased and the
     * first namespace:path token in its text is returned, or an empty string.
     */
    private static String registryItemId(Object value) {
        if (value instanceof class_1799 stack && !stack.method_7960()) {
            return class_7923.field_41178.method_10221(stack.method_7909()).toString();
        }
        if (value instanceof class_1792 item) return class_7923.field_41178.method_10221(item).toString();
        if (value instanceof class_2960 identifier) return identifier.toString();
        // Example: a value whose text is "Rod[cobblemon:poke_rod]" yields "cobblemon:poke_rod".
        String raw = String.valueOf(value == null ? "" : value).toLowerCase(java.util.Locale.ROOT);
        Matcher matcher = Pattern.compile("[a-z0-9_.-]+:[a-z0-9_./-]+").matcher(raw);
        return matcher.find() ? matcher.group() : "";
    }

    /**
     * Poké-rod ids are kept only when they are cobblemon ids ending in "rod", otherwise the
     * default Poké rod; every vanilla rod becomes "minecraft:fishing_rod".
     */
    private static String normalizeRodId(String value, boolean poke) {
        String id = registryItemId(value);
        if (id.isBlank() && value != null && value.matches("[a-z0-9_.-]+:[a-z0-9_./-]+")) id = value;
        if (poke) return id.startsWith("cobblemon:") && id.endsWith("rod") ? id : "cobblemon:poke_rod";
        return "minecraft:fishing_rod";
    }
    /**
     * A Pokémon counts as owned when getOwnerUUID returns a present Optional or any text other
     * than blank, "null" or "none"; null means unowned.
     */
    private static boolean hasPokemonOwner(Object pokemon) {
        Object owner = call(pokemon, "getOwnerUUID");
        if (owner instanceof Optional<?> optional) return optional.isPresent();
        if (owner == null) return false;
        String value = String.valueOf(owner).trim();
        return !value.isBlank() && !value.equalsIgnoreCase("null") && !value.equalsIgnoreCase("none");
    }
    // Invokes a no-argument method reflectively; returns null when absent or failing.
    private static Object call(Object target, String method) { if (target == null) return null; try { return target.getClass().getMethod(method).invoke(target); } catch (Throwable ignored) { return null; } }
    /**
     * Non-numeric or null values read as 0.
     */
    private static int intValue(Object value) { return value instanceof Number n ? n.intValue() : 0; }

    /**
     * Takes the Pokémon's current health, clamped to at least 0, but returns 0 whenever the living
     * entity's health is at or below zero; a null Pokémon reads as 0.
     */
    private static int observedHealth(class_1297 entity, Object pokemon) {
        int pokemonHp = Math.max(0, intValue(call(pokemon, "getCurrentHealth")));
        if (entity instanceof class_1309 living && living.method_6032() <= 0.0f) return 0;
        return pokemonHp;
    }
    private static UUID uuidValue(Object value, UUID fallback) { return value instanceof UUID id ? id : fallback; }
    /**
     * Decomposes accented characters, strips combining marks and lowercases; example: "Éclair"
     * becomes "eclair".
     */
    private static String fold(String value) { return Normalizer.normalize(String.valueOf(value), Normalizer.Form.NFD).replaceAll("\\p{M}+", "").toLowerCase(java.util.Locale.ROOT); }
    /**
     * Returns the lowercase hex SHA-256 digest of the value's UTF-8 bytes.
     */
    private static String sha256(String value) { try { byte[] digest = MessageDigest.getInstance("SHA-256").digest(String.valueOf(value).getBytes(StandardCharsets.UTF_8)); return HexFormat.of().formatHex(digest); } catch (Exception ignored) { return "00000000000000000000000000000000"; } }
    /**
     * Removes keys from the front of the iteration order until the size fits; with the
     * LinkedHashMaps used here that is the earliest inserted.
     */
    private static <K, V> void trimFirst(Map<K, V> map, int maximum) { while (map.size() > maximum) map.remove(map.keySet().iterator().next()); }
    /**
     * Clears transient tracking only; batch count, batch ids, ownerScope and ticks are kept.
     */
    private static void resetTransient() { BOBBERS.clear(); RECENT_BOBBERS.clear(); PENDING_LOOT.clear(); PENDING_FISHED_POKEMON.clear(); DUNGEON_POKEMON.clear(); LOCAL_DUNGEON_ATTACKS.clear(); PENDING_DUNGEON_DEFEATS.clear(); REPORTED_FAINTS.clear(); FISHED_POKEMON.clear(); finalBossMessageUntilMs = 0L; }

    /**
     * Per-cast state for a live bobber; rodId and the pokeRod kind are fixed at load, while
     * position, ownership and the reported flag change over time.
     */
    private static final class BobberState {
        final int entityId; class_243 pos; final boolean pokeRod; boolean ours; boolean reported; boolean inventoryCaptured;
        final String rodId; Map<String, Integer> inventoryBefore = Map.of();
        BobberState(int id, class_243 pos, boolean poke, boolean ours, String rod) { this.entityId=id; this.pos=pos; this.pokeRod=poke; this.ours=ours; this.rodId=rod; }

        /**
         * Takes the inventory baseline only once per bobber, so a later call cannot move the
         * baseline past a catch.
         */
        void captureInventory(class_1661 inventory) {
            if (inventoryCaptured) return;
            inventoryBefore = Map.copyOf(inventoryCounts(inventory));
            inventoryCaptured = true;
        }
    }

    /**
     * Snapshot of an unloaded own bobber, kept for late correlation until expiresAt.
     */
    private static final class RecentBobber {
        final class_243 pos; final long expiresAt; final String rodId; final boolean pokeRod;
        final boolean inventoryCaptured; final Map<String, Integer> inventoryBefore;
        /**
         * A random id per recent bobber serves as the event id for inventory-gain reports.
         */
        final String eventId = UUID.randomUUID().toString(); boolean reported;

        RecentBobber(class_243 pos, long expiresAt, String rodId, boolean pokeRod,
                     Map<String, Integer> inventoryBefore, boolean inventoryCaptured) {
            this.pos = pos; this.expiresAt = expiresAt; this.rodId = rodId;
            this.pokeRod = pokeRod; this.inventoryBefore = Map.copyOf(inventoryBefore);
            this.inventoryCaptured = inventoryCaptured;
        }
    }
    /**
     * Queued Pokémon awaiting a bobber match: numeric entity id and monotonic deadline.
     */
    private record PendingFishedPokemon(int entityId, long expiresAt) {}
    /**
     * Baselines taken when a loot stand is used: inventory counts, nearby item entities and the
     * stand position, plus its name and displayed ball.
     */
    private record PendingLoot(int entityId, UUID uuid, String entityVariant, String visualBallId,
                               Map<String, Integer> before, Map<UUID, String> nearbyItemsBefore,
                               class_243 pos, long expiresAt) {}
    /**
     * One local hit: the Pokémon UUID seen at hit time, monotonic hit time and health before the
     * hit.
     */
    private record LocalDungeonAttack(UUID pokemonUuid, long attackedAtMs, int healthBefore) {}
    /**
     * A boss-bar alpha defeat waiting until settleAtMs; observedAtMs is passed to
     * finalBossCandidate.
     */
    private record PendingDungeonDefeat(DungeonPokemon pokemon, LocalDungeonAttack attack,
                                        long hitAge, long observedAtMs, long settleAtMs) {}
    /**
     * Live tracking state for one dungeon Pokémon; evidence flags only become true, and alpha is
     * kept as aspectAlpha or bossBarAlpha.
     */
    private static final class DungeonPokemon {
        final int entityId; final UUID entityUuid; final UUID pokemonUuid; int lastHp; int maxHp;
        String entityName; String speciesName; String bossBarMatch = "NONE";
        boolean aspectAlpha; boolean bossBarAlpha; boolean alpha; boolean boss;
        /**
         * Progress starts at 1.0 so a Pokémon whose bar was never read ranks last when the lowest
         * progress is chosen.
         */
        UUID bossBarUuid; float lastBossBarProgress = 1.0F;
        DungeonPokemon(int entityId, UUID entityUuid, UUID pokemonUuid, int hp, int maxHp,
                       String entityName, String speciesName, boolean alpha, boolean boss) {
            this.entityId = entityId; this.entityUuid = entityUuid; this.pokemonUuid = pokemonUuid;
            this.lastHp = hp; this.maxHp = Math.max(1, maxHp); this.entityName = entityName;
            this.speciesName = speciesName; this.aspectAlpha = alpha; this.alpha = alpha; this.boss = boss;
        }

        /**
         * Current over max health clamped to 0 through 1; example: lastHp 30 and maxHp 120 give
         * 0.25.
         */
        float healthRatio() {
            return Math.max(0.0f, Math.min(1.0f,
                    (float) Math.max(0, lastHp) / Math.max(1, maxHp)));
        }

        /**
         * Names which alpha evidence was seen, checking the combined case first.
         */
        String alphaEvidence() {
            if (aspectAlpha && bossBarAlpha) return "ASPECT_AND_BOSS_BAR";
            if (aspectAlpha) return "ASPECT";
            if (bossBarAlpha) return "BOSS_BAR";
            return "NONE";
        }
    }
}
