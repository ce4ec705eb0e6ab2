/*
 * Decides whether a fixed set of targeted entity and block-entity types can skip rendering because
 * they are occluded from the camera. Query callers use shouldCull, which registers a first-seen
 * target into a per-kind state map and round-robin queue, then answers from that target's cached
 * CullState. The end-of-tick handler advances clientTick, resets on a world change, and spends a
 * small count and time budget tracing queued targets with the shared tracer, alternating between
 * the two queues. A target is hidden only after repeated occluded results, and a hide is ignored
 * once it is stale or the camera or target has moved. All state is static and shared by the tick
 * and query paths without locking.
 */
package net.velneza.client.culling;

import it.unimi.dsi.fastutil.ints.Int2ObjectOpenHashMap;
import it.unimi.dsi.fastutil.longs.Long2ObjectOpenHashMap;

import java.util.ArrayDeque;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicBoolean;

import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientLifecycleEvents;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents;
import net.velneza.client.debug.EntityLookManager;
import net.velneza.config.VelneZaConfig;
import net.velneza.util.ClientPerfTelemetry;
import net.velneza.util.VelneZaDiagnostics;
import net.minecraft.class_1297;
import net.minecraft.class_1299;
import net.minecraft.class_2248;
import net.minecraft.class_2338;
import net.minecraft.class_238;
import net.minecraft.class_243;
import net.minecraft.class_2586;
import net.minecraft.class_2591;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_638;
import net.minecraft.class_7923;

/**
 * VelneZa's occlusion culler. It only evaluates a fixed set of expensive
 * entity/block-entity types, tracing a small budgeted number of them each tick.
 */
public final class TargetedEntityCullingManager {
	/**
	 * Targets whose box is farther than this from the camera are recorded visible without tracing;
	 * the check compares squared distance (9216) to avoid square roots.
	 */
	private static final int TRACE_DISTANCE = 96;
	private static final double TRACE_DISTANCE_SQUARED = TRACE_DISTANCE * (double) TRACE_DISTANCE;
	private static final int MAX_TRACKED_ENTITIES = 4096;
	private static final int MAX_TRACKED_BLOCK_ENTITIES = 4096;
	private static final int MAX_CHECKS_PER_TICK = 8;
	/**
	 * 250_000 ns is 0.25 ms of wall-clock work per tick, also passed to the tracer as its
	 * deadline.
	 */
	private static final long MAX_WORK_NANOS_PER_TICK = 250_000L;
	private static final long RESULT_MAX_AGE_NANOS = 5_000_000_000L;
	/**
	 * An occluded streak must span at least 40 ms before the target is hidden.
	 */
	private static final long MIN_HIDE_CONFIRMATION_NANOS = 40_000_000L;
	/**
	 * Squared limits: the camera may drift up to 2 blocks and the target centre up to 1 block from
	 * where a hidden result was recorded before shouldHide stops trusting it.
	 */
	private static final double MAX_RESULT_CAMERA_DRIFT_SQUARED = 4.0;
	private static final double MAX_RESULT_TARGET_DRIFT_SQUARED = 1.0;
	/**
	 * Hidden targets are rechecked every 10 ticks and visible ones every 20, so a target that
	 * comes into view reappears sooner.
	 */
	private static final int VISIBLE_RECHECK_TICKS = 20;
	private static final int HIDDEN_RECHECK_TICKS = 10;
	/**
	 * Entries not seen by a query or observe call for more than 100 ticks are dropped at the next
	 * cleanup.
	 */
	private static final int TRACKED_TTL_TICKS = 20 * 5;
	private static final int CLEANUP_INTERVAL_TICKS = 20;
	/**
	 * Resolved against the entity-type registry in buildTargetCaches; ids with no registered entry
	 * are skipped by ifPresent.
	 */
	private static final Set<class_2960> ENTITY_TARGET_IDS = Set.of(
			class_2960.method_60655("minecraft", "item_frame"),
			class_2960.method_60655("minecraft", "glow_item_frame"),
			class_2960.method_60655("cobblemon", "pokemon"),
			class_2960.method_60655("minecraft", "interaction"),
			class_2960.method_60655("minecraft", "item_display"),
			class_2960.method_60655("xercapaint", "canvas"),
			class_2960.method_60655("connectiblechains", "chain_knot"),
			class_2960.method_60655("connectiblechains", "chain_collision")
	);
	/**
	 * Identity sets compare by reference, matching the registry instances added in
	 * buildTargetCaches.
	 */
	private static final Set<class_1299<?>> ENTITY_TARGET_TYPES = Collections.newSetFromMap(new IdentityHashMap<>());
	private static final Set<class_2591<?>> BLOCK_ENTITY_TARGET_TYPES = Collections.newSetFromMap(new IdentityHashMap<>());
	private static final Set<class_2248> BLOCK_ENTITY_TARGET_BLOCKS = Collections.newSetFromMap(new IdentityHashMap<>());

	private static final AtomicBoolean INITIALIZED = new AtomicBoolean();
	/**
	 * Keyed by the entity's int id from method_5628; the UUID kept in CullState detects an id now
	 * used by a different entity.
	 */
	private static final Int2ObjectOpenHashMap<CullState> ENTITY_STATES = new Int2ObjectOpenHashMap<>();
	/**
	 * Round-robin order of keys to trace; a polled key that is still valid is appended again, and
	 * keys missing from the map are skipped or pruned.
	 */
	private static final ArrayDeque<Integer> ENTITY_QUEUE = new ArrayDeque<>();
	/**
	 * Keyed by the packed block position from method_10063, unpacked again with method_10092.
	 */
	private static final Long2ObjectOpenHashMap<CullState> BLOCK_ENTITY_STATES = new Long2ObjectOpenHashMap<>();
	private static final ArrayDeque<Long> BLOCK_ENTITY_QUEUE = new ArrayDeque<>();
	private static final VelneZaOcclusionTracer TRACER = new VelneZaOcclusionTracer();

	/**
	 * World the tracked state belongs to; the tick resets everything when the client's world
	 * differs.
	 */
	private static class_638 activeWorld;
	private static boolean enabledFlag;
	/**
	 * Only ever increases, and is never reset on a world change.
	 */
	private static long clientTick;
	/**
	 * Null disables the camera-jump check for the next tick.
	 */
	private static class_243 previousCamera;
	/**
	 * Toggled every loop attempt so neither queue always gets the first try.
	 */
	private static boolean processBlockEntityNext;

	private TargetedEntityCullingManager() {}

	public static void register() {
		// compareAndSet makes every later call a no-op.
		if (!INITIALIZED.compareAndSet(false, true)) {
			return;
		}

		// Target sets are filled only here, so they reflect the registries as they are at this
		// call.
		buildTargetCaches();
		enabledFlag = VelneZaConfig.get().entityCullingEnabled;

		ClientTickEvents.END_CLIENT_TICK.register(TargetedEntityCullingManager::tick);
		ClientPlayConnectionEvents.DISCONNECT.register((handler, client) -> resetWorld(null));
		ClientLifecycleEvents.CLIENT_STOPPING.register(client -> resetWorld(null));

		VelneZaDiagnostics.info(
				"[Entity Culling] VelneZa internal culler initialized ({} entity types, {} block-entity types, {} blocks).",
				ENTITY_TARGET_TYPES.size(),
				BLOCK_ENTITY_TARGET_TYPES.size(),
				BLOCK_ENTITY_TARGET_BLOCKS.size()
		);
	}

	public static boolean isEffectivelyEnabled() {
		return enabledFlag;
	}

	public static boolean isTargeted(class_1299<?> type) {
		return type != null && ENTITY_TARGET_TYPES.contains(type);
	}

	public static boolean isTargeted(class_2586 blockEntity) {
		if (blockEntity == null) {
			return false;
		}

		return BLOCK_ENTITY_TARGET_TYPES.contains(blockEntity.method_11017())
				|| BLOCK_ENTITY_TARGET_BLOCKS.contains(blockEntity.method_11010().method_26204());
	}

	/**
	 * Disabling drops all tracked state so nothing stays hidden; enabling clears previousCamera so
	 * the first tick does not compare against an old position.
	 */
	public static void onConfigChanged() {
		enabledFlag = VelneZaConfig.get().entityCullingEnabled;
		if (!enabledFlag) {
			clearTracked();
		} else {
			previousCamera = null;
		}
	}

	/**
	 * Returns true only when the cached state is hidden, the client world is the active one, the
	 * entity is not the one returned by method_1560, its box is valid, the hide is still fresh,
	 * and nothing forces it visible. A first sighting registers the entity, but a new state is not
	 * hidden, so it is never culled on that call.
	 */
	public static boolean shouldCull(class_1297 entity) {
		if (entity == null || !enabledFlag) {
			return false;
		}

		// A UUID mismatch means the id now belongs to another entity, so observeEntity replaces
		// the old state.
		CullState state = ENTITY_STATES.get(entity.method_5628());
		if (state == null || !state.identity.equals(entity.method_5667())) {
			if (!isTargeted(entity.method_5864())) {
				return false;
			}

			state = observeEntity(entity);
			if (state == null) {
				return false;
			}
		}

		// Recording the query keeps the entry traceable: processing only traces entries queried
		// within the last 2 ticks, and cleanup drops those idle for more than 100.
		state.lastObservedTick = clientTick;
		if (!state.hidden) {
			return false;
		}

		class_310 client = class_310.method_1551();
		if (client.field_1687 == null || client.field_1687 != activeWorld || entity == client.method_1560()) {
			return false;
		}

		class_238 box = entity.method_5830();
		if (!validBox(box)
				|| !state.shouldHide(client.field_1773.method_19418().method_19326(), box, System.nanoTime())) {
			return false;
		}

		return !mustRemainVisible(client, entity);
	}

	/**
	 * Block-entity variant; the first sighting registers the position and always returns false.
	 */
	public static boolean shouldCull(class_2586 blockEntity) {
		if (blockEntity == null || !enabledFlag) {
			return false;
		}

		long key = blockEntity.method_11016().method_10063();
		CullState state = BLOCK_ENTITY_STATES.get(key);
		if (state == null) {
			if (!isTargeted(blockEntity)) {
				return false;
			}

			state = observeBlockEntity(blockEntity);
			return false;
		}

		state.lastObservedTick = clientTick;
		if (!state.hidden) {
			return false;
		}

		class_310 client = class_310.method_1551();
		// The block entity's own world (method_10997) must also be the active one.
		if (client.field_1687 == null || client.field_1687 != activeWorld || blockEntity.method_10997() != activeWorld) {
			return false;
		}

		// Block entities are treated as the full unit cube of their position.
		class_238 box = unitBox(blockEntity.method_11016());
		if (!state.shouldHide(client.field_1773.method_19418().method_19326(), box, System.nanoTime())) {
			return false;
		}

		return !mustRemainVisible(client);
	}

	/**
	 * Order matters: the world reset runs before the config check and budget, so tracing never
	 * mixes states from two worlds.
	 */
	private static void tick(class_310 client) {
		clientTick++;
		class_638 world = client.field_1687;
		if (world != activeWorld) {
			resetWorld(world);
		}

		boolean configured = VelneZaConfig.get().entityCullingEnabled;
		if (configured != enabledFlag) {
			onConfigChanged();
		}

		if (!enabledFlag || world == null || client.field_1773 == null) {
			return;
		}

		class_243 camera = client.field_1773.method_19418().method_19326();
		// A non-finite camera skips the whole tick, cleanup included.
		if (!finite(camera.field_1352) || !finite(camera.field_1351) || !finite(camera.field_1350)) {
			return;
		}

		// A camera jump of more than 8 blocks invalidates every cached occlusion result.
		if (previousCamera != null && camera.method_1025(previousCamera) > 64.0) {
			// Entries stay tracked; only their results are cleared. For example, a 9-block move
			// gives 81 > 64 and triggers this.
			makeAllVisible();
		}
		// Updated every tick, so the jump is measured between consecutive ticks.
		previousCamera = camera;

		processBudget(client, world, camera);
		if (clientTick % CLEANUP_INTERVAL_TICKS == 0L) {
			cleanupStale(world);
		}
	}

	/**
	 * Stops after 8 counted checks, after as many attempts as entries queued at the start (at
	 * least 1), or after 0.25 ms. With 3 entities and 2 block entities queued there are at most 5
	 * attempts, each of which may poll one entry from each queue.
	 */
	private static void processBudget(class_310 client, class_638 world, class_243 camera) {
		long started = System.nanoTime();
		long deadline = started + MAX_WORK_NANOS_PER_TICK;
		int checked = 0;
		int attemptsRemaining = Math.max(1, ENTITY_QUEUE.size() + BLOCK_ENTITY_QUEUE.size());

		// Time is checked only before each attempt, so one trace can run past the budget; the
		// tracer gets the same deadline.
		while (checked < MAX_CHECKS_PER_TICK && attemptsRemaining-- > 0 && System.nanoTime() - started < MAX_WORK_NANOS_PER_TICK) {
			boolean checkedOne;
			if (processBlockEntityNext) {
				checkedOne = processNextBlockEntity(client, world, camera, deadline);
				if (!checkedOne) {
					checkedOne = processNextEntity(client, world, camera, deadline);
				}
			} else {
				checkedOne = processNextEntity(client, world, camera, deadline);
				if (!checkedOne) {
					checkedOne = processNextBlockEntity(client, world, camera, deadline);
				}
			}
			processBlockEntityNext = !processBlockEntityNext;

			// An UNKNOWN result also counts here, since it still consumed a trace.
			if (checkedOne) {
				checked++;
			}
		}
		ClientPerfTelemetry.end("tick.occlusion", started, checked);
	}

	/**
	 * Returns true only when a trace ran. Invalid entries are removed without being requeued;
	 * valid ones go back to the tail before the due check, so skipped entries keep their turn in
	 * the rotation.
	 */
	private static boolean processNextEntity(class_310 client, class_638 world, class_243 camera, long deadline) {
		Integer id = ENTITY_QUEUE.pollFirst();
		if (id == null) {
			return false;
		}

		CullState state = ENTITY_STATES.get(id);
		if (state == null) {
			return false;
		}

		class_1297 entity = world.method_8469(id);
		if (entity == null || !state.identity.equals(entity.method_5667()) || !isTargeted(entity.method_5864())) {
			ENTITY_STATES.remove(id);
			return false;
		}

		ENTITY_QUEUE.offerLast(id);
		// An entry queried at tick 100 stays eligible through tick 102.
		boolean recentlyRendered = clientTick - state.lastObservedTick <= 2;
		if (!recentlyRendered || !state.isDue(clientTick)) {
			return false;
		}

		boolean forcedVisible = mustRemainVisible(client, entity);
		if (forcedVisible) {
			// forceVisible also clears lastCheckedTick, so the entry is due again on its next
			// turn.
			state.forceVisible();
			return false;
		}

		class_238 box = entity.method_5830();
		// An invalid box or one beyond trace range is recorded as VISIBLE, which also resets the
		// occluded streak.
		boolean outsideTraceRange = validBox(box) && distanceSquared(camera, box) > TRACE_DISTANCE_SQUARED;
		VelneZaOcclusionTracer.Result result = !validBox(box) || outsideTraceRange
				? VelneZaOcclusionTracer.Result.VISIBLE
				: TRACER.traceBox(world, camera, box, deadline);
		// The state is left untouched and lastCheckedTick is not advanced, so the entry stays due.
		if (result == VelneZaOcclusionTracer.Result.UNKNOWN) {
			return true;
		}

		boolean visible = result == VelneZaOcclusionTracer.Result.VISIBLE;
		state.record(visible, camera, box, clientTick, System.nanoTime());
		return true;
	}

	/**
	 * Entries are removed when their chunk is not loaded or no targeted block entity remains at
	 * the position.
	 */
	private static boolean processNextBlockEntity(class_310 client, class_638 world, class_243 camera, long deadline) {
		Long key = BLOCK_ENTITY_QUEUE.pollFirst();
		if (key == null) {
			return false;
		}

		CullState state = BLOCK_ENTITY_STATES.get(key);
		if (state == null) {
			return false;
		}

		class_2338 pos = class_2338.method_10092(key);
		// Shifting right by 4 floors block x and z to chunk coordinates: x = 17 gives 1, x = -1
		// gives -1.
		if (!world.method_8393(pos.method_10263() >> 4, pos.method_10260() >> 4)) {
			BLOCK_ENTITY_STATES.remove(key);
			return false;
		}

		class_2586 blockEntity = world.method_8321(pos);
		if (blockEntity == null || !isTargeted(blockEntity)) {
			BLOCK_ENTITY_STATES.remove(key);
			return false;
		}

		BLOCK_ENTITY_QUEUE.offerLast(key);
		boolean recentlyRendered = clientTick - state.lastObservedTick <= 2;
		if (!recentlyRendered || !state.isDue(clientTick)) {
			return false;
		}

		boolean forcedVisible = mustRemainVisible(client);
		if (forcedVisible) {
			state.forceVisible();
			return false;
		}

		class_238 box = unitBox(pos);
		VelneZaOcclusionTracer.Result result = distanceSquared(camera, box) > TRACE_DISTANCE_SQUARED
				? VelneZaOcclusionTracer.Result.VISIBLE
				: TRACER.traceBox(world, camera, box, deadline);
		if (result == VelneZaOcclusionTracer.Result.UNKNOWN) {
			return true;
		}

		boolean visible = result == VelneZaOcclusionTracer.Result.VISIBLE;
		state.record(visible, camera, box, clientTick, System.nanoTime());
		return true;
	}

	/**
	 * Returns null once 4096 entities are tracked, so shouldCull never culls an untracked entity.
	 */
	private static CullState observeEntity(class_1297 entity) {
		CullState existing = ENTITY_STATES.get(entity.method_5628());
		if (existing != null && existing.identity.equals(entity.method_5667())) {
			existing.lastObservedTick = clientTick;
			return existing;
		}

		if (existing != null) {
			ENTITY_STATES.remove(entity.method_5628());
			// The replaced id's stale queue slot is removed by a linear scan before the new state
			// is queued.
			ENTITY_QUEUE.remove(Integer.valueOf(entity.method_5628()));
		}

		if (ENTITY_STATES.size() >= MAX_TRACKED_ENTITIES) {
			return null;
		}

		CullState state = new CullState(entity.method_5667(), clientTick);
		ENTITY_STATES.put(entity.method_5628(), state);
		ENTITY_QUEUE.offerLast(entity.method_5628());
		return state;
	}

	/**
	 * Unlike entities, the position key alone identifies the entry; no identity comparison is
	 * made.
	 */
	private static CullState observeBlockEntity(class_2586 blockEntity) {
		long key = blockEntity.method_11016().method_10063();
		CullState state = BLOCK_ENTITY_STATES.get(key);
		if (state != null) {
			state.lastObservedTick = clientTick;
			return state;
		}

		if (BLOCK_ENTITY_STATES.size() >= MAX_TRACKED_BLOCK_ENTITIES) {
			return null;
		}
		// Block entities have no UUID; derive a stable identity from the packed position.
		state = new CullState(new UUID(key, ~key), clientTick);
		BLOCK_ENTITY_STATES.put(key, state);
		BLOCK_ENTITY_QUEUE.offerLast(key);
		return state;
	}

	/**
	 * Runs every 20 ticks. Entities are dropped when idle too long, gone, or replaced under the
	 * same id; block entities when idle, when their chunk is unloaded, or when no block entity of
	 * any kind is present. Queues are then pruned to the surviving map keys.
	 */
	private static void cleanupStale(class_638 world) {
		ENTITY_STATES.int2ObjectEntrySet().removeIf(entry -> {
			CullState state = entry.getValue();
			class_1297 entity = world.method_8469(entry.getIntKey());
			return clientTick - state.lastObservedTick > TRACKED_TTL_TICKS
					|| entity == null
					|| !state.identity.equals(entity.method_5667());
		});

		BLOCK_ENTITY_STATES.long2ObjectEntrySet().removeIf(entry -> {
			CullState state = entry.getValue();
			class_2338 pos = class_2338.method_10092(entry.getLongKey());
			return clientTick - state.lastObservedTick > TRACKED_TTL_TICKS
					|| !world.method_8393(pos.method_10263() >> 4, pos.method_10260() >> 4)
					|| world.method_8321(pos) == null;
		});

		ENTITY_QUEUE.removeIf(id -> !ENTITY_STATES.containsKey(id.intValue()));
		BLOCK_ENTITY_QUEUE.removeIf(pos -> !BLOCK_ENTITY_STATES.containsKey(pos.longValue()));
	}

	/**
	 * Besides the global conditions, method_5851 on the entity or client.method_27022 for it keeps
	 * the entity rendered; any runtime exception is treated as must-stay-visible.
	 */
	private static boolean mustRemainVisible(class_310 client, class_1297 entity) {
		try {
			return entity.method_5851() || client.method_27022(entity) || mustRemainVisible(client);
		} catch (RuntimeException ignored) {
			return true;
		}
	}

	/**
	 * The EntityLookManager glowing flag or method_3958 on the client's method_1561 result keeps
	 * every target rendered; exceptions again resolve to visible.
	 */
	private static boolean mustRemainVisible(class_310 client) {
		try {
			return EntityLookManager.isGlowingEnabled() || client.method_1561().method_3958();
		} catch (RuntimeException ignored) {
			return true;
		}
	}

	private static void resetWorld(class_638 world) {
		activeWorld = world;
		previousCamera = null;
		clearTracked();
	}

	private static void clearTracked() {
		ENTITY_STATES.clear();
		ENTITY_QUEUE.clear();
		BLOCK_ENTITY_STATES.clear();
		BLOCK_ENTITY_QUEUE.clear();
	}

	/**
	 * Keeps entries and queue order; only results are cleared, so each entry is due on its next
	 * turn.
	 */
	private static void makeAllVisible() {
		ENTITY_STATES.values().forEach(CullState::forceVisible);
		BLOCK_ENTITY_STATES.values().forEach(CullState::forceVisible);
	}

	/**
	 * Adds every block-entity type and block registered in the "templates" namespace, plus up to
	 * 24 sophisticatedstorage barrel ids (6 tiers × 4 slot counts, for example
	 * "limited_iron_barrel_3"), each added only if it is registered.
	 */
	private static void buildTargetCaches() {
		ENTITY_TARGET_TYPES.clear();
		BLOCK_ENTITY_TARGET_TYPES.clear();
		BLOCK_ENTITY_TARGET_BLOCKS.clear();

		for (class_2960 id : ENTITY_TARGET_IDS) {
			class_7923.field_41177.method_17966(id).ifPresent(ENTITY_TARGET_TYPES::add);
		}
		for (class_2591<?> type : class_7923.field_41181) {
			if ("templates".equals(class_7923.field_41181.method_10221(type).method_12836())) {
				BLOCK_ENTITY_TARGET_TYPES.add(type);
			}
		}
		for (class_2248 block : class_7923.field_41175) {
			if ("templates".equals(class_7923.field_41175.method_10221(block).method_12836())) {
				BLOCK_ENTITY_TARGET_BLOCKS.add(block);
			}
		}

		String[] tiers = {"", "copper_", "iron_", "gold_", "diamond_", "netherite_"};
		for (String tier : tiers) {
			for (int slots = 1; slots <= 4; slots++) {
				class_7923.field_41175
						.method_17966(class_2960.method_60655("sophisticatedstorage", "limited_" + tier + "barrel_" + slots))
						.ifPresent(BLOCK_ENTITY_TARGET_BLOCKS::add);
			}
		}
	}

	private static class_238 unitBox(class_2338 pos) {
		return new class_238(pos.method_10263(), pos.method_10264(), pos.method_10260(),
				pos.method_10263() + 1.0, pos.method_10264() + 1.0, pos.method_10260() + 1.0);
	}

	/**
	 * Clamps the point onto the box to find its nearest point, so the result is 0 when the point
	 * is inside. A camera at (0,0,0) and a box spanning x 10..11, y 0..1, z 0..1 give nearest
	 * point (10,0,0) and 100.
	 */
	private static double distanceSquared(class_243 point, class_238 box) {
		double x = clamp(point.field_1352, box.field_1323, box.field_1320);
		double y = clamp(point.field_1351, box.field_1322, box.field_1325);
		double z = clamp(point.field_1350, box.field_1321, box.field_1324);
		double dx = point.field_1352 - x;
		double dy = point.field_1351 - y;
		double dz = point.field_1350 - z;
		return dx * dx + dy * dy + dz * dz;
	}

	private static double clamp(double value, double min, double max) {
		return Math.max(min, Math.min(max, value));
	}

	/**
	 * Rejects null, non-finite or inverted boxes, and any box whose method_17939, method_17940 or
	 * method_17941 value exceeds 50. In shouldCull an invalid box means no cull; in tracing it is
	 * recorded visible.
	 */
	private static boolean validBox(class_238 box) {
		if (box == null) {
			return false;
		}
		return finite(box.field_1323) && finite(box.field_1322) && finite(box.field_1321)
				&& finite(box.field_1320) && finite(box.field_1325) && finite(box.field_1324)
				&& box.field_1320 >= box.field_1323 && box.field_1325 >= box.field_1322 && box.field_1324 >= box.field_1321
				&& box.method_17939() <= 50.0 && box.method_17940() <= 50.0 && box.method_17941() <= 50.0;
	}

	private static boolean finite(double value) {
		return Double.isFinite(value);
	}

	/**
	 * Cached occlusion result for one target, plus the camera and target centre it was measured
	 * from.
	 */
	private static final class CullState {
		private final UUID identity;
		private boolean hidden;
		/**
		 * Capped at 3, so repeated occluded results never overflow it.
		 */
		private int occludedConfirmations;
		private long firstOccludedAtNanos;
		private long lastTestAtNanos;
		/**
		 * Long.MIN_VALUE marks never checked, which makes isDue true at once.
		 */
		private long lastCheckedTick = Long.MIN_VALUE;
		private long lastObservedTick;
		private double cameraX;
		private double cameraY;
		private double cameraZ;
		private double targetX;
		private double targetY;
		private double targetZ;

		private CullState(UUID identity, long observedTick) {
			this.identity = identity;
			this.lastObservedTick = observedTick;
		}

		/**
		 * Checked at tick 40, a visible entry is due at tick 60 and a hidden one at tick 50.
		 */
		private boolean isDue(long tick) {
			int interval = hidden ? HIDDEN_RECHECK_TICKS : VISIBLE_RECHECK_TICKS;
			return lastCheckedTick == Long.MIN_VALUE || tick - lastCheckedTick >= interval;
		}

		/**
		 * A visible result clears the streak. Occluded results at 0 ms and 50 ms give 2
		 * confirmations over 50 ms ≥ 40 ms, so the target hides; if the second came at 20 ms, it
		 * waits for a later occluded result at least 40 ms after the first.
		 */
		private void record(boolean visible, class_243 camera, class_238 box, long tick, long now) {
			if (visible) {
				hidden = false;
				occludedConfirmations = 0;
				firstOccludedAtNanos = 0L;
			} else {
				if (occludedConfirmations == 0) {
					firstOccludedAtNanos = now;
				}
				// Hide only after repeated occluded results spread over a minimum time span.
				occludedConfirmations = Math.min(3, occludedConfirmations + 1);
				if (occludedConfirmations >= 2 && now - firstOccludedAtNanos >= MIN_HIDE_CONFIRMATION_NANOS) {
					hidden = true;
				}
			}

			// Stored for both outcomes, so isDue and the drift checks always use the latest trace.
			lastCheckedTick = tick;
			lastTestAtNanos = now;
			cameraX = camera.field_1352;
			cameraY = camera.field_1351;
			cameraZ = camera.field_1350;
			targetX = (box.field_1323 + box.field_1320) * 0.5;
			targetY = (box.field_1322 + box.field_1325) * 0.5;
			targetZ = (box.field_1321 + box.field_1324) * 0.5;
		}

		/**
		 * A lastTestAtNanos of 0 is the value set by forceVisible, so a reset state never hides
		 * until a new trace records it.
		 */
		private boolean shouldHide(class_243 camera, class_238 box, long now) {
			if (!hidden || lastTestAtNanos == 0L || now - lastTestAtNanos > RESULT_MAX_AGE_NANOS) {
				return false;
			}
			double cameraDx = camera.field_1352 - cameraX;
			double cameraDy = camera.field_1351 - cameraY;
			double cameraDz = camera.field_1350 - cameraZ;
			if (cameraDx * cameraDx + cameraDy * cameraDy + cameraDz * cameraDz > MAX_RESULT_CAMERA_DRIFT_SQUARED) {
				return false;
			}

			double centerX = (box.field_1323 + box.field_1320) * 0.5;
			double centerY = (box.field_1322 + box.field_1325) * 0.5;
			double centerZ = (box.field_1321 + box.field_1324) * 0.5;
			double targetDx = centerX - targetX;
			double targetDy = centerY - targetY;
			double targetDz = centerZ - targetZ;
			return targetDx * targetDx + targetDy * targetDy + targetDz * targetDz <= MAX_RESULT_TARGET_DRIFT_SQUARED;
		}

		private void forceVisible() {
			hidden = false;
			occludedConfirmations = 0;
			firstOccludedAtNanos = 0L;
			lastTestAtNanos = 0L;
			lastCheckedTick = Long.MIN_VALUE;
		}
	}
}
