/*
 * Credits brewing output only once a bottle taken from a bottle slot of a class_1708 handler
 * actually shows up in the player's items. Each client tick snapshots slots 0–3 of that handler,
 * and a bottle-slot change that MasteryBrewingRecipes maps to a recipe becomes a ReadyBrew.
 * beforeClick and afterClick turn a click on such a slot into a PendingRemoval, and later ticks
 * confirm it by comparing owned counts. Confirmed takes are grouped per recipe into a BrewBatch,
 * which is reported as a mastery_brew_output event once that recipe has gone a few ticks without
 * new credit. All state is static and is cleared whenever there is no player.
 */
package net.velneza.client.mastery;

import com.google.gson.JsonObject;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.Iterator;
import java.util.Map;
import java.util.UUID;

import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.velneza.client.debug.CobblemonScreenSafety;
import net.velneza.client.debug.MasteryHookGuard;
import net.velneza.client.quest.EphemeralActivityTracker;
import net.minecraft.class_1657;
import net.minecraft.class_1703;
import net.minecraft.class_1708;
import net.minecraft.class_1713;
import net.minecraft.class_1792;
import net.minecraft.class_1799;
import net.minecraft.class_310;
import net.minecraft.class_7923;

/**
 * Counts only actual bottles accepted out of a brewing stand. Opening or closing the
 * UI does not create progress, and a vanished bottle is ignored when no ready recipe
 * matches it.
 */
public final class MasteryBrewingTracker {
	/**
	 * Lifetime of a ready output: 20 × 60 × 20 = 24,000 ticks, which is twenty minutes at 20 ticks
	 * per second.
	 */
	private static final int READY_TTL_TICKS = 20 * 60 * 20;
	/**
	 * Outputs seen to finish brewing but not yet taken; detectBrews caps this at 12 and drops the
	 * oldest first.
	 */
	private static final Deque<ReadyBrew> READY = new ArrayDeque<>();
	/**
	 * Clicks waiting for confirmation; afterClick caps this at 12.
	 */
	private static final Deque<PendingRemoval> PENDING = new ArrayDeque<>();
	/**
	 * Confirmed takes grouped by recipe id until they are reported.
	 */
	private static final Map<String, BrewBatch> COMPLETED = new HashMap<>();
	/**
	 * Last snapshot of the open handler; it is compared with the next one only if both share a
	 * syncId.
	 */
	private static Snapshot previous;
	/**
	 * Set by beforeClick and consumed by afterClick, so the two must be called as a pair around
	 * one click.
	 */
	private static PendingRemoval prepared;
	private static boolean initialized;

	private MasteryBrewingTracker() {}

	/**
	 * The initialized flag makes repeated calls register only one tick listener.
	 */
	public static void initialize() {
		if (initialized) return;
		initialized = true;
		ClientTickEvents.END_CLIENT_TICK.register(client -> MasteryHookGuard.run("brew_tick", () -> tick(client)));
	}

	/**
	 * Prepares credit for a click on bottle slot 0, 1 or 2 of the open class_1708 handler and
	 * records how many of the clicked item the player owned before the click. Any other syncId,
	 * slot or action type leaves prepared null, so afterClick then does nothing.
	 */
	public static void beforeClick(int syncId, int slotId, class_1713 actionType, class_1657 player) {
		// This tracker only observes vanilla brewing stands, never Pokémon storage.
		if (player != null && CobblemonScreenSafety.isPokemonStorageHandler(player.field_7512)) return;
		// Cleared first so that afterClick can't promote a stale preparation from an earlier
		// click.
		prepared = null;
		if (player == null || !(player.field_7512 instanceof class_1708 handler)
			|| handler.field_7763 != syncId || slotId < 0 || slotId > 2
			|| (actionType != class_1713.field_7790 && actionType != class_1713.field_7794)) return;
		final String result = id(handler.method_7611(slotId).method_7677());
		// An exact match on syncId, slot and result that is still within its lifetime is
		// preferred.
		ReadyBrew ready = READY.stream()
			.filter(r -> r.syncId == syncId && r.slot == slotId && r.resultId.equals(result) && r.ageTicks <= READY_TTL_TICKS)
			.findFirst()
			.orElse(null);
		if (ready == null) {
			// Fall back to any observed ready output with the same result; it is
			// re-keyed to the clicked slot below.
			ready = READY.stream()
				.filter(r -> r.resultId.equals(result) && r.ageTicks <= READY_TTL_TICKS)
				.findFirst()
				.orElse(null);
		}
		if (ready == null) return;
		// The entry is replaced rather than edited because syncId and slot are final; the copy's
		// age starts again at zero.
		if (ready.syncId != syncId || ready.slot != slotId) {
			READY.remove(ready);
			ready = new ReadyBrew(
				syncId,
				slotId,
				ready.bottleId,
				ready.resultId,
				ready.inputId,
				ready.recipeId
			);
			READY.addLast(ready);
		}
		// ownedBefore comes from countOwned, which includes the cursor stack; a take counts later
		// only if the total rises above this value.
		final var stack = handler.method_7611(slotId).method_7677();
		prepared = new PendingRemoval(
			ready,
			stack.method_7909(),
			countOwned(player, stack.method_7909()),
			handler
		);
	}

	public static void afterClick() {
		if (prepared == null) return;
		// Do not credit immediately; the tick confirms the bottle actually reached the inventory.
		READY.remove(prepared.ready);
		PENDING.addLast(prepared);
		prepared = null;
		while (PENDING.size() > 12) PENDING.removeFirst();
	}

	private static void tick(class_310 client) {
		// Without a player all tracking is reset, so nothing carries over once the player is gone.
		if (client == null || client.field_1724 == null) {
			previous = null;
			READY.clear();
			PENDING.clear();
			COMPLETED.clear();
			return;
		}
		var raw = client.field_1724.field_7512;
		if (raw instanceof class_1708 handler) {
			Snapshot now = Snapshot.of(handler);
			// A snapshot that follows a different syncId is only stored, so the contents seen when
			// a handler opens are never compared with anything.
			if (previous != null && previous.syncId == now.syncId) detectBrews(previous, now);
			previous = now;
		} else previous = null;
		var current = client.field_1724.field_7512;
		Iterator<ReadyBrew> ready = READY.iterator();
		while (ready.hasNext()) {
			ReadyBrew r = ready.next();
			r.ageTicks++;
			boolean valid = r.ageTicks <= READY_TTL_TICKS;
			// While the same handler is open, an entry also expires as soon as its slot no longer
			// holds the result, for example when the bottle is taken or replaced.
			if (valid && current instanceof class_1708 h && h.field_7763 == r.syncId) {
				valid = id(h.method_7611(r.slot).method_7677()).equals(r.resultId);
			}
			if (!valid) ready.remove();
		}
		// The size is read once, so entries re-queued during this tick are not checked again until
		// the next tick.
		int count = PENDING.size();
		while (count-- > 0 && !PENDING.isEmpty()) {
			PendingRemoval pending = PENDING.removeFirst();
			pending.ticks++;
			int after = countOwned(client.field_1724, pending.item);
			// Leaving the handler counts as a slot change, because the old slot can no longer be
			// compared.
			boolean slotChanged = pending.handler != client.field_1724.field_7512
				|| !id(pending.handler.method_7611(pending.ready.slot).method_7677()).equals(pending.ready.resultId);
			// Both conditions are needed: the owned count must rise, and the slot must no longer
			// show the result. Each click is checked on up to 10 ticks: ticks 1 through 9 re-queue
			// it, and tick 10 drops it unconfirmed.
			if (after > pending.ownedBefore && slotChanged) {
				// Batches are keyed by recipe id only, so takes of one recipe from different slots
				// merge into one batch. The batch keeps the data of its first ReadyBrew, and its
				// quantity stops at 3.
				BrewBatch batch = COMPLETED.computeIfAbsent(pending.ready.recipeId, ignored -> new BrewBatch(pending.ready));
				batch.quantity = Math.min(3, batch.quantity + 1);
				batch.idleTicks = 0;
			} else if (pending.ticks < 10) PENDING.addLast(pending);
		}
		Iterator<BrewBatch> completed = COMPLETED.values().iterator();
		while (completed.hasNext()) {
			BrewBatch batch = completed.next();
			// A batch created or extended this tick reaches 1 after this increment, so it is
			// reported on the seventh tick after its last credit.
			if (++batch.idleTicks < 8) continue;
			JsonObject metadata = new JsonObject();
			metadata.addProperty("handler_kind", "brewing_stand");
			metadata.addProperty("item_id", batch.ready.resultId);
			metadata.addProperty("recipe_id", batch.ready.recipeId);
			metadata.addProperty("input_item_id", batch.ready.inputId);
			metadata.addProperty("bottle_item_id", batch.ready.bottleId);
			metadata.addProperty("quantity", batch.quantity);
			// proof_hash is the SHA-256 hex of syncId, input, bottle, result and quantity, joined
			// by '|'.
			metadata.addProperty("proof_hash", hash(batch.ready.syncId + "|" + batch.ready.inputId + "|"
				+ batch.ready.bottleId + "|" + batch.ready.resultId + "|" + batch.quantity));
			// batch.eventId is a random UUID made per batch, so each report carries its own id.
			EphemeralActivityTracker.reportMasteryEvent("mastery_brew_output", batch.eventId, metadata);
			completed.remove();
		}
	}

	/**
	 * For each bottle slot, the old and new item ids and the ingredient from the earlier snapshot
	 * go to MasteryBrewingRecipes. A non-blank recipe id makes that slot a ready output.
	 */
	private static void detectBrews(Snapshot before, Snapshot after) {
		for (int slot = 0; slot < 3; slot++) {
			String from = before.bottles[slot], to = after.bottles[slot];
			String recipe = MasteryBrewingRecipes.recipeId(before.ingredient, from, to);
			if (!recipe.isBlank()) READY.addLast(new ReadyBrew(after.syncId, slot, from, to, before.ingredient, recipe));
		}
		while (READY.size() > 12) READY.removeFirst();
	}

	/**
	 * Adds up the sizes of matching stacks across the player's inventory, plus the stack held on
	 * the cursor of the open handler.
	 */
	private static int countOwned(class_1657 player, class_1792 item) {
		int count = 0;
		for (int i = 0; i < player.method_31548().method_5439(); i++) {
			var stack = player.method_31548().method_5438(i);
			if (stack.method_31574(item)) count += stack.method_7947();
		}
		var cursor = player.field_7512.method_34255();
		if (cursor.method_31574(item)) count += cursor.method_7947();
		return count;
	}

	/**
	 * Returns the registry id string of the stack's item, or an empty string for a null or empty
	 * stack.
	 */
	private static String id(class_1799 stack) {
		return stack == null || stack.method_7960() ? "" : class_7923.field_41178.method_10221(stack.method_7909()).toString();
	}

	/**
	 * If SHA-256 can't be obtained, falls back to the hex of String.hashCode, so a value is always
	 * returned.
	 */
	private static String hash(String value) {
		try {
			return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256")
				.digest(value.getBytes(StandardCharsets.UTF_8)));
		} catch (Exception ignored) {
			return Integer.toHexString(value.hashCode());
		}
	}

	/**
	 * Item ids of bottle slots 0–2 and of slot 3, which is used as the brewing ingredient, for one
	 * handler at one tick.
	 */
	private record Snapshot(int syncId, String[] bottles, String ingredient) {
		static Snapshot of(class_1708 handler) {
			return new Snapshot(handler.field_7763, new String[]{
				id(handler.method_7611(0).method_7677()), id(handler.method_7611(1).method_7677()),
				id(handler.method_7611(2).method_7677())
			}, id(handler.method_7611(3).method_7677()));
		}
	}

	private static final class ReadyBrew {
		final int syncId, slot;
		final String bottleId, resultId, inputId, recipeId;
		/**
		 * Incremented once per tick and compared with READY_TTL_TICKS.
		 */
		int ageTicks;
		ReadyBrew(int syncId, int slot, String bottleId, String resultId, String inputId, String recipeId) {
			this.syncId = syncId; this.slot = slot; this.bottleId = bottleId;
			this.resultId = resultId; this.inputId = inputId; this.recipeId = recipeId;
		}
	}

	private static final class PendingRemoval {
		final ReadyBrew ready;
		final class_1792 item;
		final int ownedBefore;
		final class_1703 handler;
		/**
		 * Number of ticks on which this click has been checked.
		 */
		int ticks;
		PendingRemoval(ReadyBrew ready, class_1792 item, int ownedBefore, class_1703 handler) {
			this.ready = ready; this.item = item; this.ownedBefore = ownedBefore; this.handler = handler;
		}
	}

	private static final class BrewBatch {
		final ReadyBrew ready;
		final String eventId = UUID.randomUUID().toString();
		/**
		 * quantity is the number of bottles credited so far, at most 3; idleTicks counts ticks
		 * since the last credit.
		 */
		int quantity, idleTicks;
		BrewBatch(ReadyBrew ready) { this.ready = ready; }
	}
}
